/*
 * Shows a paged forum topic list that is loaded as JSON, can be pulled to refresh and is kept
 * current by incremental update requests. execQuery appends one page to mTopicList, and
 * execQueryUpdate asks only for topics changed since mMaxTime, moving each one to the top or
 * dropping it. The fragment and its RecyclerViewAdapter share the same mTopicList object, and
 * every adapter position is the list index plus one when a header layout (mTopBtnResource) is set.
 * Row menu actions and the report call change the list locally, pass the topic to
 * ForumFragment.addChanged where the shown code calls it, and then send a request. Loading starts
 * from onStart or tabSelected, whichever comes second, because both the started and the selected
 * flags must be set.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.TextUtils;

/**
 * Receives tab selection callbacks from ForumFragment through ForumTabSelected, and those
 * callbacks decide when this list loads or refreshes.
 */
public class ForumTopicListFragment extends Fragment implements ForumFragment.ForumTabSelected {

    /**
     * Request code for opening ForumTopicActivity; onActivityResult acts only on results that
     * carry this code and RESULT_OK.
     */
    private static final int REQUES_CODE_TOPIC=2;
    /**
     * mLoadOnStart lets onStart load the list. mLoading is true while a list or update request is
     * in flight, and it blocks new page, refresh and update requests.
     */
    protected boolean mLoadOnStart, mLoading;
    protected ArrayList<Topic> mTopicList;
    protected RecyclerView myRecyclerView;
    /**
     * Built in onCreateView around mTopicList, so the list object must stay the same; the code
     * empties it with clear() and never replaces it.
     */
    protected RecyclerViewAdapter mRecyclerViewAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private View mBtnUp;
    /**
     * Layout resource for the header row; 0 means no header. The adapter copies it when it is
     * built in onCreateView, so any change must happen before then.
     */
    int mTopBtnResource=0;
    /**
     * Endpoint for both page loads and update requests. Each mUrlParam entry is a {name, value}
     * pair added to both kinds of request.
     */
    String mUrl;
    String[][] mUrlParam;
    /**
     * mShowLastMsg makes rows show the last message's nick, text and avatar instead of the topic
     * author's. mShowMore adds the page parameter, so with it off every load asks for the same
     * list.
     */
    boolean mShowLastMsg, mShowMore;
    /**
     * 1-based page number. It goes up by one each time scrolling reaches the bottom while the
     * server reported more, and a refresh or retry sets it back to 1.
     */
    private int mPage;
    /**
     * When true, subscribed topics get the row menu, which offers the unsubscribe action.
     */
    boolean mShowSubscribeContextMenuAction;
    /**
     * When true, hidden topics stay in the list and get the row menu with the show action. When
     * false, both execQuery and execQueryUpdate filter hidden topics out.
     */
    boolean mShowHidden;
    /**
     * The server's "more" flag from the last page. It is cleared before the next page is
     * requested, so further scroll events at the bottom do nothing until a reply sets it again.
     */
    private Boolean more;
    // Pulls to refresh so far; a reply to a request sent before the latest pull is dropped.
    private int mRefreshes;
    protected SparseIntArray mForumLastMsg=new SparseIntArray();

    /**
     * Pull-to-refresh handler. It empties the list and tells the adapter before the new request,
     * so the RecyclerView never binds rows that were already removed.
     */
    private void refreshItems() {
        mPage=1;
        more=false;
        mTopicList.clear();
        mRecyclerViewAdapter.notifyDataSetChanged();
        // A request still loading was for the list just emptied: page 1 is asked for at once.
        mRefreshes++;
        mLoading=false;
        execQuery();
    }

    /**
     * Sets defaults for a plain topic list. A subclass that calls super.onCreate first can then
     * change any of these flags, the URL or the header before the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here. The adapter keeps this same reference, so later code empties it and
        // never assigns a new list.
        mTopicList=new ArrayList<>();
        mPage=1;
        more=false;
        mTopBtnResource=0;
        mLoading=false;
        mShowLastMsg =false;
        mShowMore=true;
        mLoadOnStart=true;
        mShowHidden=true;
        mShowSubscribeContextMenuAction=false;
        mUrl=null;
        mUrlParam=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_topic_list, container, false);
        myRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The header resource is passed by value, so the adapter counts a header row only if
        // mTopBtnResource was non-zero at this point.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mTopicList, mTopBtnResource);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        myRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // mTotalScrolled is the sum of every vertical delta, which gives the offset from
                // the top. For example, scrolling down 600 and then up 200 leaves 400, which hides
                // the up button again.
                mTotalScrolled=mTotalScrolled+dy;
                // canScrollVertically(1) is false once the last row is fully shown. Together with
                // no load in flight and more set, this asks for the next page, for example page 2
                // after the first reply.
                if (!recyclerView.canScrollVertically(1) && !mLoading) {
                    if (more){
                        more=false;
                        mPage++;
                        execQuery();
                    }
                }
                // The up button shows only past 500 pixels of downward scroll.
                if (mTotalScrolled>500){
                    mBtnUp.setVisibility(View.VISIBLE);
                }else{
                    mBtnUp.setVisibility(View.GONE);
                }
            }
        });
        myRecyclerView.setAdapter(mRecyclerViewAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull goes to refreshItems, which drops any request in flight and reloads from page 1.
        mSwipeRefreshLayout.setOnRefreshListener( this::refreshItems );

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnUp=view.findViewById(R.id.btn_up);
        mBtnUp.setVisibility(View.GONE);
        // Jumping to the top also resets the summed scroll offset, because no scroll deltas are
        // relied on to bring it back to 0. An empty list ignores the tap.
        mBtnUp.setOnClickListener((View clickedView)->{
            if (mTopicList!=null && mTopicList.size()>0) {
                myRecyclerView.scrollToPosition(0);
                mTotalScrolled = 0;
                mBtnUp.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Summed vertical scroll offset that drives the up button. It is reset whenever the list is
     * jumped to the top.
     */
    private int mTotalScrolled=0;
    private boolean mStarted=false;
    /**
     * Set only by the tab callbacks. Besides gating loads, it stops row menu actions from running
     * while this tab is not the selected one.
     */
    public boolean mSelected=false;
    @Override
    public void onStart() {
        super.onStart();
        mStarted=true;
        // The first load needs the fragment to be both started and selected. If the tab was
        // selected before start, this is where loading begins.
        if (mLoadOnStart && mSelected) {
            execQueryUpdate();
        }
    }

    @Override
    public void onStop() {
        mStarted=false;
        super.onStop();
    }

    @Override
    public void tabSelected() {
        mSelected=true;
        if (mStarted){
            myRecyclerView.scrollToPosition(0);
            mTotalScrolled=0;
            execQueryUpdate();
        }
    }

    @Override
    public void tabDeselected() {
        mSelected=false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies what ForumTopicActivity reported about the topic it showed. A positive
        // "topic_removed" id marks that topic rem. A positive "topic_changed" id copies the
        // message count and read marker, and a subscribe extra changes the subscription only when
        // it is non-zero: above 0 means subscribed, below 0 means not.
        if (resultCode== Activity.RESULT_OK && requestCode==REQUES_CODE_TOPIC){
            int tremoved_id=data.getIntExtra("topic_removed", 0);
            if (tremoved_id>0){
                int i=0;
                while (i<mTopicList.size()){
                    if (mTopicList.get(i).getId()==tremoved_id){
                        mTopicList.get(i).setRem(true);
                        try {
                            ForumFragment.addChanged(mTopicList.get(i));
                        }catch (NullPointerException e){
                        }
                        break;
                    }
                    i++;
                }
                // Removal wins: when a removed id is present, any change extras in the same result
                // are not read.
                return;
            }
            int tchanged_id=data.getIntExtra("topic_changed", 0);
            if (tchanged_id>0){
                int ct_subscribe=data.getIntExtra("topic_changed_subscribe", 0);
                int ct_ctm=data.getIntExtra("topic_changed_ctm", 0);
                int i=0;
                while (i<mTopicList.size()){
                    if (mTopicList.get(i).getId()==tchanged_id){
                        mTopicList.get(i).setCtm(ct_ctm);
                        mTopicList.get(i).setCtmReaded();
                        if (ct_subscribe!=0) mTopicList.get(i).setSubscribed(ct_subscribe>0);
                        // Only the updates and last-topics lists forward a changed topic to
                        // ForumFragment. A NullPointerException from addChanged is swallowed, so
                        // the local change still stands.
                        if (this instanceof ForumTopicListUpdatesFragment || this instanceof ForumTopicListLastFragment) {
                            try {
                                ForumFragment.addChanged(mTopicList.get(i));
                            } catch (NullPointerException e) {
                            }
                        }
                        break;
                    }
                    i++;
                }
                return;
            }
        }
    }

    /**
     * Hook called just before each update request is sent; it is empty here.
     */
    protected void updateChanged() {
    }

    void execQuery(){
        // Only one list request at a time: scroll paging, pull-to-refresh and retry all pass
        // through here, a pull dropping the request that is loading. mLoading is cleared in both
        // callbacks outside their try blocks, so a parse failure does not leave it stuck.
        if (mLoading) return;
        mLoading=true;
        final int refreshes=mRefreshes;
        mSwipeRefreshLayout.setRefreshing(true);
        Client client=Client.getInstance(getContext());
        UrlRequest request=new UrlRequest(mUrl,false, client.getAuthCookie());
        // With mShowMore the request carries the current page, for example page=3 after two scroll
        // loads. Without it, no page parameter is added.
        if (mShowMore) request.addUrlParam("page", ""+mPage);
        if (mUrlParam!=null){
            for ( String[] vv: mUrlParam) {
                request.addUrlParam(vv[0], vv[1]);
            }
        }
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                if (refreshes!=mRefreshes) return;
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                if (json!=null) {
                    // rcount is the size before appending, so the insert range covers only the new
                    // rows. For example, with a header, 20 rows and 15 topics kept, the call is
                    // notifyItemRangeInserted(21, 15).
                    int rcount=mTopicList.size();
                    Client client=Client.getInstance(getContext());
                    // A reply without a "tl" object throws JSONException here, so nothing is added
                    // and the catch below skips the rest.
                    more = json.getJSONObject("tl").has("more") && json.getJSONObject("tl").getBoolean("more");
                    // org.json's optJSONArray returns null when "atopic_data" is missing, and the
                    // length() call then throws a NullPointerException that the catch below
                    // absorbs.
                    for (int i=0; i<json.getJSONObject("tl").optJSONArray("atopic_data").length(); i++){
                        JSONObject one_topic=json.getJSONObject("tl").optJSONArray("atopic_data").getJSONObject(i);
                        Topic topic=new Topic(one_topic);
                        // mMaxTime follows the newest modify time of every topic received,
                        // including those filtered out below, and it becomes the base for the next
                        // update request.
                        if (topic.getModifyTime()>mMaxTime) mMaxTime=topic.getModifyTime();
                        // A topic is kept when it is not hidden (or hidden topics are shown), is
                        // not rem, and is not superignor unless it is the user's own. For example,
                        // a hidden topic with mShowHidden false is dropped.
                        if (!topic.isHidden() || mShowHidden) {
                            if (!topic.isRem()) {
                                if (!topic.isSuperignor() || topic.isMine()) {
                                    mTopicList.add(topic);
                                }
                            }
                        }
                    }
                    if (rcount!=mTopicList.size()){
                        mRecyclerViewAdapter.notifyItemRangeInserted((mTopBtnResource>0?1:0)+rcount, mTopicList.size()-rcount);
                    }
                    // Subclass hook, run after each successful page and after each failed one.
                    onTopicListChanged();
                }
                } catch (JSONException | NullPointerException | IllegalStateException ignore) {
                }
                mLoading=false;
            }

            @Override
            public void onError(Integer code) {
                if (refreshes!=mRefreshes) return;
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    onTopicListChanged();
                    // getView() is null once the view is destroyed, and then the panel is skipped.
                    if (getView()!=null) {
                        NestedScrollView mNoInternetCont = getView().findViewById(R.id.no_internet_cont);
                        mNoInternetCont.setVisibility(View.VISIBLE);
                        Button btn = mNoInternetCont.findViewById(R.id.btn_repeat);
                        btn.setOnClickListener((View clickedView) -> {
                            mNoInternetCont.setVisibility(View.GONE);
                            mPage=1;
                            more=false;
                            mTopicList.clear();
                            mRecyclerViewAdapter.notifyDataSetChanged();
                            execQuery();
                        });
                    }
                } catch (NullPointerException | IllegalStateException ignore) {
                }
                mLoading=false;
            }
        });
        request.exec();
    }

    /**
     * Empty hook for subclasses, called after list loads, failed loads and applied updates.
     */
    void onTopicListChanged(){

    }

    /**
     * Brings an already loaded list up to date without paging. An empty list falls back to a full
     * page load, and the spinner that execQuery turns on is turned off again at once, so this path
     * shows no spinner.
     */
    void execQueryUpdate() {
        if (mTopicList==null) return;
        if (mTopicList.size()==0){
            execQuery();
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        // An update never queues behind a running request; it is simply skipped and the spinner is
        // hidden.
        if (mLoading){
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        updateChanged();
        mLoading=true;
        final int refreshes=mRefreshes;
        Client client=Client.getInstance(getContext());
        // Unlike execQuery, no page parameter is sent and the spinner is not turned on, so updates
        // run without a visible refresh.
        UrlRequest request=new UrlRequest(mUrl,false, client.getAuthCookie());
        if (mUrlParam!=null){
            for ( String[] vv: mUrlParam) {
                request.addUrlParam(vv[0], vv[1]);
            }
        }
        // only topics changed after the newest known modify time, in seconds
        request.addUrlParam("updates_for", ""+(mMaxTime/1000));
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                if (refreshes!=mRefreshes) return;
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (json!=null) {
                        Client client = Client.getInstance(getContext());
                        // "arem" lists ids the server removed. Each id found in the list is
                        // removed with its header-shifted position, and ids that are not listed
                        // are ignored.
                        if (json.has("tl") && json.getJSONObject("tl").has("arem")) {
                            for (int i = json.getJSONObject("tl").optJSONArray("arem").length() - 1; i >= 0; i--) {
                                try {
                                    int id = json.getJSONObject("tl").optJSONArray("arem").getInt(i);

                                    int j = 0;
                                    while (j < mTopicList.size()) {
                                        if (mTopicList.get(j).getId() == id) {
                                            mTopicList.remove(j);
                                            mRecyclerViewAdapter.notifyItemRemoved(j + (mTopBtnResource > 0 ? 1 : 0));
                                            break;
                                        }
                                        j++;
                                    }
                                } catch (NullPointerException ignored) {
                                }
                            }
                        }
                        // Walks the changed topics from last to first, putting each one at index
                        // 0, so they end up in server order at the top. For example, [A, B]
                        // inserts B first, then A above it, giving A, B.
                        for (int i = json.getJSONObject("tl").optJSONArray("atopic_data").length()-1; i>=0; i--) {
                            JSONObject one_topic = json.getJSONObject("tl").optJSONArray("atopic_data").getJSONObject(i);
                            Topic topic = new Topic(one_topic);
                            if (topic.getModifyTime() > mMaxTime) mMaxTime = topic.getModifyTime();
                            // Any existing copy is removed first, and its index is kept so the
                            // adapter can be told about a move rather than an insert.
                            int j = 0;
                            int position = -1;
                            while (j < mTopicList.size()) {
                                if (mTopicList.get(j).getId() == topic.getId()) {
                                    mTopicList.remove(j);
                                    position = j;
                                    break;
                                }
                                j++;
                            }
                            // The same filter as in execQuery decides whether the fresh topic
                            // stays. A kept topic goes to the top: in place it is just changed,
                            // from elsewhere it is moved and then changed, and if it is new it is
                            // inserted.
                            if ((!topic.isHidden() || mShowHidden)  && !topic.isRem()){
                                if ((!topic.isSuperignor() || topic.isMine())) {
                                    mTopicList.add(0, topic);
                                    if (position>=0) {
                                        if (position==0){
                                            mRecyclerViewAdapter.notifyItemChanged(mTopBtnResource > 0 ? 1 : 0);
                                        }else{
                                            // Positions are shifted for the header. For example,
                                            // with a header, a topic found at index 4 is moved
                                            // from adapter position 5 to 1.
                                            mRecyclerViewAdapter.notifyItemMoved(mTopBtnResource > 0 ? (position + 1) : position, mTopBtnResource > 0 ? 1 : 0);
                                            mRecyclerViewAdapter.notifyItemChanged(mTopBtnResource > 0 ? 1 : 0);
                                        }
                                    }else {
                                        mRecyclerViewAdapter.notifyItemInserted(mTopBtnResource > 0 ? 1 : 0);
                                    }
                                }
                            }else{
                                // A listed topic that no longer passes the filter was already
                                // removed from mTopicList above, so only the adapter is told. A
                                // topic that was never listed needs no call.
                                if (position>=0) {
                                    mRecyclerViewAdapter.notifyItemRemoved(mTopBtnResource > 0 ? (position + 1) : position);
                                }
                            }
                        }
                        onTopicListChanged();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignore) {
                }
                mLoading=false;
            }

            @Override
            public void onError(Integer code) {
                if (refreshes!=mRefreshes) return;
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    String t=getString(R.string.msg_error_connection)+".";
                    Toast.makeText(getContext(), t, Toast.LENGTH_SHORT).show();
                } catch (NullPointerException | IllegalStateException ignore) {
                }
                mLoading=false;
            }
        });
        request.exec();
    }

    /**
     * Newest topic modify time seen, in milliseconds. An update sends it divided by 1000, so for
     * example 1234567999 becomes updates_for=1234567.
     */
    private long mMaxTime;

    /**
     * Linear search that returns the first index in mTopicList whose topic has this id, with no
     * header offset. It returns -1 when the id is not found or the list is null or empty.
     */
    private int getPositionById(final int id) {
        int position=-1;
        if (mTopicList!=null && mTopicList.size()>0){
            int i=0;
            while(i<mTopicList.size()){
                if (mTopicList.get(i).getId()==id) {
                    position = i;
                    break;
                }
                i++;
            }
        }
        return position;
    }

    /**
     * Sends a subscribe (add=1) or unsubscribe (add=0) request. On an "ok" reply it applies the
     * server's own "subscribe" value rather than the requested one. Any other result shows the
     * server's "text".
     */
    private void subscribe(final int id, final boolean subscribe) {
        Client client = Client.getInstance(getContext());
        UrlRequest request = new UrlRequest("/api/forum/action/subscribe.php", true, client.getAuthCookie());
        request.addUrlParam("id", "" + id);
        request.addUrlParam("add", subscribe ? "1" : "0");
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                if (json != null) {
                    try {
                        if (json.getString("result").equals("ok")) {
                            // The position is looked up again when the reply arrives, because rows
                            // may have moved or gone meanwhile. A topic no longer in the list is
                            // skipped with no toast.
                            int position = getPositionById(id);
                            if (position==-1) return;
                            Topic topic=mRecyclerViewAdapter.getItem(position + (mTopBtnResource > 0 ? 1 : 0));
                            if (topic==null)return;
                            boolean subscribe = json.getInt("subscribe")>0;
                            topic.setSubscribed(subscribe);
                            // In the updates list an unsubscribed topic leaves the list at once;
                            // every other list just redraws the row.
                            if ((ForumTopicListFragment.this instanceof ForumTopicListUpdatesFragment) && !subscribe) {
                                mTopicList.remove(position);
                                mRecyclerViewAdapter.notifyItemRemoved(position + (mTopBtnResource > 0 ? 1 : 0));
                            }else {
                                mRecyclerViewAdapter.notifyItemChanged(position + (mTopBtnResource > 0 ? 1 : 0));
                            }
                            try {
                                ForumFragment.addChanged(topic);
                            }catch (NullPointerException ignore){
                            }
                            String t=getString(subscribe?R.string.msg_topic_subscribed:R.string.msg_topic_unsubscribed);
                            Toast.makeText(getContext(), t, Toast.LENGTH_SHORT).show();
                        }else {
                                String text = json.getString("text");
                                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException ignore) {
                    }
                }
            }

            @Override
            public void onError(Integer code) {
                try {
                String t = getString(R.string.msg_error_connection);
                Toast.makeText(getContext(), t, Toast.LENGTH_SHORT).show();
                } catch (NullPointerException | IllegalStateException ignore) {
                }
            }
        });
        request.exec();
    }

    /**
     * Changes the list before asking the server. Hiding removes the row, marks the topic rem and
     * reports it to ForumFragment. Showing removes the row only from the hidden-topics list and
     * shows the saved toast right away. A reply that is not "ok" only shows the server's text.
     */
    private void hideTopic(int id, boolean hide) {
        int position=getPositionById(id);
        if (position==-1) return;
        // getItem takes an adapter position, so the header offset is added back to the list index
        // returned by getPositionById.
        Topic one_topic=mRecyclerViewAdapter.getItem(position+(mTopBtnResource>0?1:0));
        if (one_topic==null) return;
        Client client=Client.getInstance(getContext());
        try {
            if (hide){
                mTopicList.remove(position);
                mRecyclerViewAdapter.notifyItemRemoved(position + (mTopBtnResource > 0 ? 1 : 0));
                one_topic.setRem(true);
                ForumFragment.addChanged(one_topic);
            }else {
                if (this instanceof ForumTopicListHiddenFragment) {
                    mTopicList.remove(position);
                    mRecyclerViewAdapter.notifyItemRemoved(position + (mTopBtnResource > 0 ? 1 : 0));
                }
                String t=getString(R.string.msg_saved);
                Toast.makeText(getContext(), t, Toast.LENGTH_SHORT).show();
            }
            UrlRequest request = new UrlRequest("/api/forum/action/hide.php", true, client.getAuthCookie());
            request.addUrlParam("id", "" + id);
            request.addUrlParam("hide", hide ? "1" : "0");
            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject json) {
                    try {
                    if (json != null) {
                        if (!json.getString("result").equals("ok")) {
                                String text = json.getString("text");
                                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                        }
                    }
                    } catch (JSONException | NullPointerException | IllegalStateException ignore) {
                    }
                }

                @Override
                public void onError(Integer code) {
                    try {
                    String t = getString(R.string.msg_error_connection);
                    Toast.makeText(getContext(), t, Toast.LENGTH_SHORT).show();
                    } catch (NullPointerException | IllegalStateException ignore) {
                    }
                }
            });
            request.exec();
        }catch (ArrayIndexOutOfBoundsException | NullPointerException e){
        }
    }

    /**
     * Reports a topic and drops it from the list before the request is sent, marking it rem and
     * passing it to ForumFragment. The request carries fixed n and violation values of 0. Whatever
     * the result, the reply's "text" is shown as a long, centred toast.
     */
    public void violationSend(int id) {
        int position=getPositionById(id);
        if (position==-1) return;
        Topic one_topic=mRecyclerViewAdapter.getItem(position+(mTopBtnResource>0?1:0));
        if (one_topic==null) return;
        Client client=Client.getInstance(getContext());
        try {
                mTopicList.remove(position);
                mRecyclerViewAdapter.notifyItemRemoved(position + (mTopBtnResource > 0 ? 1 : 0));
                one_topic.setRem(true);
                ForumFragment.addChanged(one_topic);
            UrlRequest request = new UrlRequest("/api/forum/action/violation.php", true, client.getAuthCookie());
            request.addUrlParam("id", "" + id);
            request.addUrlParam("n", "0");
            request.addUrlParam("violation", "0");
            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject json) {
                    if (json != null) {
                        try {
                                String text = json.getString("text");
                                Toast toast=Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                        } catch (JSONException | NullPointerException | IllegalStateException ignore) {
                        }
                    }
                }

                @Override
                public void onError(Integer code) {
                    try {
                        // getActivity() is null once the fragment is detached; the resulting
                        // NullPointerException is caught and no toast is shown.
                        String t = getActivity().getString(R.string.msg_error_connection);
                        Toast toast=Toast.makeText(getContext(), t, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    } catch (NullPointerException | IllegalStateException ignore) {
                    }
                }
            });
            request.exec();
        }catch (ArrayIndexOutOfBoundsException | NullPointerException e){
        }
    }

    /**
     * Adapter over the fragment's own topic list. When mResHeaderId is non-zero, position 0 is the
     * header row and topic i sits at position i + 1.
     */
    protected class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final Context mContext;
        final ArrayList<Topic> mTopicList;
        private final int mResHeaderId;
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        // id of the topic whose context menu was opened last
        int position;

        /**
         * Returns the stored topic id, not an adapter position; the menu handler passes it to
         * getPositionById.
         */
        int getPosition(){
            return position;
        }

        void setPosition(int position) {
            this.position = position;
        }

        RecyclerViewAdapter(Context context, ArrayList<Topic> list, int header) {
            this.mContext = context;
            this.mTopicList=list;
            this.mResHeaderId=header;
        }

        /**
         * Holds the views of one topic row. A click on the whole row opens that topic.
         */
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView ava;
            final View subs_active;
            final View subs;
            final TextView topic_subs_text;
            final TextView topic_title;
            final TextView topic_cat;
            final TextView topic_warning;
            final TextView msg_text;
            final ImageView img_ctm;
            final ImageView img_ctm_new;
            final TextView topic_ctm_text;
            final TextView topic_ctv_text;
            final TextView topic_date;
            final LinearLayout comment_cont;
            final ImageView img_context_menu;

            MyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                ava = (ImageView) itemView.findViewById(R.id.ava);
                subs_active = itemView.findViewById(R.id.subs_active);
                subs = itemView.findViewById(R.id.subs);
                topic_subs_text = (TextView) itemView.findViewById(R.id.topic_subs_text);
                topic_title = (TextView) itemView.findViewById(R.id.topic_title);
                topic_cat = (TextView) itemView.findViewById(R.id.topic_cat);
                topic_warning = (TextView) itemView.findViewById(R.id.topic_warning);
                msg_text = (TextView) itemView.findViewById(R.id.msg_text);
                img_ctm = (ImageView) itemView.findViewById(R.id.ctm_icon);
                img_ctm_new = (ImageView) itemView.findViewById(R.id.ctm_icon_new);
                topic_ctm_text = (TextView) itemView.findViewById(R.id.topic_ctm_text);
                topic_ctv_text = (TextView) itemView.findViewById(R.id.topic_ctv_text);
                topic_date = (TextView) itemView.findViewById(R.id.topic_date);
                comment_cont = itemView.findViewById(R.id.comment_cont);
                img_context_menu = (ImageView) itemView.findViewById(R.id.img_context_menu);
            }


            @Override
            public void onClick(View itemView) {
                try {
                    // The adapter position includes the header, and getItem removes it. The topic
                    // is marked read before ForumTopicActivity opens for a result, and
                    // onActivityResult then applies what that screen reports.
                    int pos = this.getAdapterPosition();
                    Topic t = mRecyclerViewAdapter.getItem(pos);
                    t.setCtmReaded();
                    Intent topic_intent = new Intent(getActivity(), ForumTopicActivity.class);
                    topic_intent.putExtra("id", t.getId());
                    startActivityForResult(topic_intent, REQUES_CODE_TOPIC);
                }catch (NullPointerException e){
                }
            }
        }

        /**
         * Header row with buttons that open the new-topic screen and the list settings screen.
         */
        class MyViewHolderHeader extends RecyclerView.ViewHolder{
            final Button btn_add;
            final ImageView btn_filter;

            MyViewHolderHeader(View header) {
                super(header);
                btn_add = (Button)header.findViewById(R.id.btn_add);
                btn_filter = (ImageView) header.findViewById(R.id.btn_filter);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType==TYPE_ITEM) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.fragment_topic_list_element, parent, false);
                return new MyViewHolder(v);
            }else if (viewType == TYPE_HEADER) {
                View header = LayoutInflater.from(mContext).inflate(mResHeaderId, parent, false);
                return new MyViewHolderHeader(header);
            }
            // Only TYPE_ITEM and TYPE_HEADER come from getItemViewType, so any other type fails
            // fast.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof MyViewHolder){
                MyViewHolder h=(MyViewHolder)holder;
                Topic current = getItem(position);
                Client client=Client.getInstance(getContext());
                h.topic_title.setText(current.getTitle());
                // The access text is appended through the topic_cat_text format only when it is
                // non-empty; otherwise the category title is shown alone.
                if (current.getAccessText().length()>0) {
                    h.topic_cat.setText(getString(R.string.topic_cat_text, current.getCatTitle(), current.getAccessText()));
                }else{
                    h.topic_cat.setText(current.getCatTitle());
                }

                if (current.isWarning()) {
                    h.topic_warning.setVisibility(View.VISIBLE);
                }else{
                    h.topic_warning.setVisibility(View.GONE);
                }

                // A negative read marker means the topic was never opened, and the title is bold.
                // Otherwise the title is bold while fewer messages were read than exist, for
                // example 9 read out of 12.
                if (current.getCtmReaded()>=0) {
                    if (current.getCtmReaded() < current.getCtm()) {
                        h.topic_title.setTypeface(null, Typeface.BOLD);
                    } else {
                        h.topic_title.setTypeface(null, Typeface.NORMAL);
                    }
                }else{
                    h.topic_title.setTypeface(null, Typeface.BOLD);
                }

                if (mShowLastMsg && current.lastMsg()){
                    h.msg_text.setText(getString(R.string.topic_nick_msg_text, current.getLastMsgNick(), current.getLastMsgText()));
                    // The tag stores the uid and avatar-time value used for the last load. Glide
                    // clears and reloads only when it differs, so rebinding a row for the same
                    // author keeps its image.
                    if (h.ava.getTag()==null || !h.ava.getTag().equals(current.getLastMsgUid()+current.getLastMsgAvaTime())) {
                        Glide.with(getContext()).clear(h.ava);
                        h.ava.setTag(current.getLastMsgUid()+current.getLastMsgAvaTime());
                        Glide.with(getContext())
                                .load(UrlRequest.DOMAIN+User.avaUrl(current.getLastMsgUid(), current.getLastMsgAvaTime(), 100))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(h.ava);
                    }
                }else{
                    h.msg_text.setText(getString(R.string.topic_nick_msg_text, current.getNick(), current.getText()));
                    if (h.ava.getTag()==null || !h.ava.getTag().equals(current.getUserUid()+current.getUserAvaTime())) {
                        Glide.with(getContext()).clear(h.ava);
                        h.ava.setTag(current.getUserUid() + current.getUserAvaTime());
                        Glide.with(getContext())
                                .load(UrlRequest.DOMAIN + User.avaUrl(current.getUserUid(), current.getUserAvaTime(), 100))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(h.ava);
                    }
                }
                // Subscription marks, counters and the row menu are set only for a signed-in
                // client. Signed-out users get the counter container hidden.
                if (client.isAuthed()) {
                    if (current.isSubscribed()){
                        h.subs_active.setVisibility(View.VISIBLE);
                        h.subs.setVisibility(View.GONE);
                    }else{
                        h.subs_active.setVisibility(View.GONE);
                        h.subs.setVisibility(View.VISIBLE);
                    }

                    // The menu icon appears for subscribed topics when
                    // mShowSubscribeContextMenuAction is set, or for hidden topics when
                    // mShowHidden is set.
                    if ((mShowSubscribeContextMenuAction && current.isSubscribed()) || (mShowHidden && current.isHidden())){
                        h.img_context_menu.setVisibility(View.VISIBLE);
                        h.img_context_menu.setOnClickListener((view)->{
                            PopupMenu popupMenu=new PopupMenu(getContext(), view);
                            popupMenu.setOnMenuItemClickListener((MenuItem item)->{
                                // The menu acts only while this tab is selected and attached. It
                                // finds the topic again by the id stored in the adapter, so a row
                                // that was removed while the menu was open makes the action a
                                // no-op.
                                if (mSelected && getActivity()!=null) {
                                    int topicPosition=getPositionById(getPosition());
                                    if (topicPosition==-1) return false;
                                    Topic topic= mRecyclerViewAdapter.getItem(topicPosition + (mTopBtnResource > 0 ? 1 : 0));
                                    if (topic==null)return false;
                                    switch (item.getItemId()){
                                        case R.id.action_unsubscribe:
                                            subscribe(topic.getId(), false);
                                            return true;
                                        case R.id.action_hide_topic:
                                            hideTopic(topic.getId(), true);
                                            return true;
                                        case R.id.action_show_topic:
                                            hideTopic(topic.getId(), false);
                                            return true;
                                    }
                                }
                            return false;
                            });
                            popupMenu.inflate(R.menu.menu_topic_list);
                            Client client1=Client.getInstance(getContext());
                            // Unsubscribe is made visible only for subscribed topics, and show
                            // only for hidden topics in a list that shows them.
                            if (current.isSubscribed()) {
                                popupMenu.getMenu().findItem(R.id.action_unsubscribe).setVisible(true);
                            }
                            if (mShowHidden && current.isHidden()) {
                                popupMenu.getMenu().findItem(R.id.action_show_topic).setVisible(true);
                            }
                            // A single adapter field serves every row, so it is set just before
                            // the menu opens. The most recently opened menu decides which topic
                            // the actions use.
                            mRecyclerViewAdapter.setPosition(current.getId());
                            popupMenu.show();
                        });
                    } else h.img_context_menu.setVisibility(View.GONE);
                    h.topic_subs_text.setText(TextUtils.humanNum(current.getSubscribeCt()));
                    // Unread messages are shown as a new-count badge in the theme's colorPrimary,
                    // falling back to R.color.colorPrimary if the theme lookup throws.
                    if (current.getCtmReaded()>=0 && current.getCtmReaded() < current.getCtm()) {
                        int colorPrimaryId=R.color.colorPrimary;
                        try {
                            TypedValue typedValue = new TypedValue();
                            Resources.Theme theme = getActivity().getTheme();
                            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
                            colorPrimaryId=typedValue.resourceId;
                        }catch (Resources.NotFoundException ignore){
                        }
                        h.img_ctm.setVisibility(View.GONE);
                        h.img_ctm_new.setVisibility(View.VISIBLE);
                        // The badge shows only the unread difference, for example 12 messages with
                        // 9 read shows 3.
                        h.topic_ctm_text.setText(getString(R.string.topic_cm_text, TextUtils.humanNum(current.getCtm()-current.getCtmReaded())));
                        h.topic_ctm_text.setTextColor(ContextCompat.getColor(mContext, colorPrimaryId));
                        h.topic_ctm_text.setTypeface(null, Typeface.BOLD);
                    }else {
                        h.img_ctm.setVisibility(View.VISIBLE);
                        h.img_ctm_new.setVisibility(View.GONE);
                        // With nothing unread, the plain total is shown in grey with a normal
                        // weight, undoing any bold or colour left by an earlier binding of this
                        // reused view.
                        h.topic_ctm_text.setText(TextUtils.humanNum(current.getCtm()));
                        h.topic_ctm_text.setTextColor(ContextCompat.getColor(mContext, R.color.colorGrey6));
                        h.topic_ctm_text.setTypeface(null, Typeface.NORMAL);

                    }
                    h.topic_ctv_text.setText(TextUtils.humanNum(current.getCtv()));
                    // The content descriptions use plural resources so screen readers hear the
                    // count with the right word form. The counts are cast to int for
                    // getQuantityString.
                    h.topic_ctm_text.setContentDescription(ForumTopicListFragment.this.getResources().getQuantityString(R.plurals.messages_desc_list, (int)current.getCtm(), (int)current.getCtm()));
                    h.topic_ctv_text.setContentDescription(ForumTopicListFragment.this.getResources().getQuantityString(R.plurals.view_desc_list, (int)current.getCtv(), (int)current.getCtv()));
                    h.topic_subs_text.setContentDescription(ForumTopicListFragment.this.getResources().getQuantityString(R.plurals.subscribe_desc_list, current.getSubscribeCt(), current.getSubscribeCt()));
                }else{
                    h.comment_cont.setVisibility(View.GONE);
                }
                h.topic_date.setText(current.getModifyTimeFormated());
            }else if(holder instanceof MyViewHolderHeader){
                MyViewHolderHeader h=(MyViewHolderHeader)holder;
                h.btn_add.setOnClickListener((View clickedView)->{
                    Intent topic_intent =new Intent(getActivity(), ForumNewTopicActivity.class);
                    startActivity(topic_intent);
                });
                h.btn_filter.setOnClickListener((View clickedView)->{
                    Intent topic_intent =new Intent(getActivity(), ForumTopicListSettingsActivity.class);
                    startActivity(topic_intent);
                });
            }
        }

        @Override
        public int getItemCount() {
            return mTopicList.size()+(mResHeaderId>0?1:0);
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header only when a header layout was given; otherwise every
            // position is a topic.
            if(position==0 && mResHeaderId>0){
                return TYPE_HEADER;
            }else {
                return TYPE_ITEM;
            }
        }

        /**
         * Maps an adapter position to a list index by removing the header offset. For example,
         * with a header, position 1 is mTopicList index 0.
         */
        Topic getItem(int position){
            try {
                return mTopicList.get(position-(mResHeaderId>0?1:0));
            }catch (ArrayIndexOutOfBoundsException e){
                return null;
            }
        }
    }
}
