/*
 * Shows a paged feed of forum news topics in a RecyclerView whose first row is a fixed header, and
 * keeps it current while the fragment's tab is selected. execQuery either reloads the first page
 * or fetches the next older page, using the id of the last loaded topic as the cursor. It runs on
 * pull-to-refresh, when the list is scrolled to its end, and on restart after a long stop.
 * execQueryUpdate asks only for topics modified since mMaxTime and merges them: it removes rows,
 * prepends newer topics and replaces edited ones in place. The flag mLoading lets one request run
 * at a time, and mRefreshes stamps each request so replies to requests made before the latest
 * pull-to-refresh are ignored. Edits made in other screens arrive through ForumFragment's shared
 * changed-topic list and through topic activity results, and this fragment reports its own edits
 * back with ForumFragment.addChanged.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.forum.ImageResize;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.TextUtils;

/**
 * ForumFragment notifies this fragment when its tab is selected or left; mSelected and mStarted
 * together decide whether onStart or tabSelected starts a load.
 */
public class NewsFragment extends Fragment implements ForumFragment.ForumTabSelected {


    /**
     * Request code for opening a topic; onActivityResult only acts on results that carry it
     * together with RESULT_OK.
     */
    private static final  int REQUES_CODE_TOPIC = 2;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * The adapter keeps this same list reference, so every add or remove here must be followed by
     * a notify call whose position is shifted by one for the header row.
     */
    private ArrayList<Topic>    mTopicList;
    private RecyclerView        myRecyclerView;
    /**
     * Paging cursor last sent as the id parameter; 0 means no older page has been requested yet. A
     * next-page request is skipped when its cursor is not below this value, which stops repeated
     * requests for the same page.
     */
    private int                 mLastLoadId = 0;
    /**
     * Id of the last topic in the latest page reply, counting topics that were filtered out of the
     * list; it becomes the cursor when it is smaller than the id of the last listed topic.
     */
    private int                 mLessLoadId = 0;
    private SwipeRefreshLayout  mSwipeRefreshLayout;
    /**
     * Set while a page or update request is outstanding; both execQuery and execQueryUpdate return
     * early while it is true.
     */
    private boolean             mLoading;
    /**
     * Panel with a retry button, shown when a page request fails.
     */
    private NestedScrollView    mNoInternetCont;
    /**
     * Panel shown instead of the list when no topics are left after a merge.
     */
    private NestedScrollView    mNoNewsCont;
    /**
     * Scroll-to-top button, shown once the accumulated scroll passes 500 pixels.
     */
    private View                mBtnUp;
    /**
     * Largest modify time seen in any loaded topic, hidden ones included, in milliseconds; update
     * requests send it in seconds so that they only return later changes.
     */
    private long                mMaxTime;
    /**
     * Wall-clock time of the last onStop; stays 0 until the fragment has been stopped once.
     */
    private long                mTimeStop = 0;
    /**
     * Running sum of vertical scroll deltas since the list was last reset to the top, used only to
     * decide whether the up button shows.
     */
    private int                 mTotalScrolled = 0;
    /**
     * Set by tabSelected and cleared by tabDeselected; the row menu also ignores clicks while it
     * is false.
     */
    public  boolean             mSelected = false;
    /**
     * True from the end of onStart until onStop; tabSelected only reloads while it is set.
     */
    private boolean             mStarted  = false;
    // pulls to refresh so far; a reply to a request sent before the latest pull is dropped
    private int                 mRefreshes = 0;


    // Initialization of the variables needed for the list processing
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is created once per fragment instance and handed to the adapter in
        // onCreateView, so loaded topics outlive a recreated view.
        mTopicList = new ArrayList<>();
        mLastLoadId = 0;
        mLessLoadId = 0;
        mLoading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_topic_list, container, false);

        myRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // The adapter receives the fragment's own list, not a copy, so changes made here are what
        // the adapter binds.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mTopicList);

        myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        myRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // accumulate vertical scroll offset
                mTotalScrolled += dy;
                // check for the end of the scroll and start downloading new page
                if (!recyclerView.canScrollVertically(1) && !mLoading)   {
                    // Asks for the next older page; because mLoading is set at once, further
                    // scroll events at the bottom send nothing until the reply arrives.
                    execQuery(false);
                }
                // show or hide up arrow if top position not reached
                if(mTotalScrolled > 500) {
                    // The 500-pixel threshold is measured against the summed dy, so the button
                    // hides again once the user scrolls back up within that distance.
                    mBtnUp.setVisibility(View.VISIBLE);
                } else {
                    mBtnUp.setVisibility(View.GONE);
                }
            }
        });
        myRecyclerView.setAdapter(mRecyclerViewAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh clears the list and reloads the first page through refreshItems.
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshItems);
        mNoInternetCont = (NestedScrollView) rootView.findViewById(R.id.no_internet_cont);
        mNoNewsCont = (NestedScrollView) rootView.findViewById(R.id.no_news_cont);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnUp = view.findViewById(R.id.btn_up);
        mBtnUp.setVisibility(View.GONE);
        mBtnUp.setOnClickListener(v -> {
            // Nothing happens on an empty list. Otherwise the scroll total is reset as well, so
            // the button stays hidden until the user scrolls 500 pixels down again.
            if(mTopicList != null && mTopicList.size() > 0) {
                myRecyclerView.scrollToPosition(0);
                mTotalScrolled = 0;
                mBtnUp.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

        // Loads only while the tab is selected. After a stop of more than 600000 ms (10 * 60 *
        // 1000) the list is reloaded from the first page. Otherwise only updates are requested,
        // which covers the first start because mTimeStop is still 0 then; on an empty list
        // execQueryUpdate falls back to a full load.
        if(mSelected) {
            if(mTimeStop > 0 && System.currentTimeMillis() - mTimeStop > 10 * 60 * 1000) {
                mTotalScrolled = 0;
                execQuery(true);
            } else execQueryUpdate();
        }
        // Set after the query, so a tabSelected call that arrives before onStart only records
        // mSelected and leaves the load to onStart.
        mStarted = true;
    }


    @Override
    public void tabSelected() {
        mSelected = true;
        // When the fragment is not started yet, the jump to the top and the update are left to
        // onStart.
        if(mStarted) {

            myRecyclerView.scrollToPosition(0);
            mTotalScrolled = 0;
            execQueryUpdate();
        }
    }


    @Override
    public void tabDeselected() {
        // A later onStart will not load while the tab is deselected.
        mSelected = false;
    }


    @Override
    public void onStop() {
        // Registration happens in onTopicListChanged after a reply has been merged, so
        // NewsAddEvent updates reach this fragment only from then until the next stop.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // onStart compares this time with the current time to choose between a full reload and an
        // update.
        mTimeStop = System.currentTimeMillis();
        mStarted  = false;
        super.onStop();
    }


    /**
     * Drops all rows and loads the first page again, as triggered by pull-to-refresh.
     */
    private void refreshItems() {
        mLastLoadId = 0;
        mLessLoadId = 0;
        mTopicList.clear();
        // A whole-set change is signalled because every row, except the header that stays, is gone
        // at once.
        mRecyclerViewAdapter.notifyDataSetChanged();
        // a request still loading was for the list just emptied: the first page is asked for at once
        mRefreshes++;
        // Clearing the flag lets execQuery run even though the older request has not answered;
        // that reply is later dropped by the mRefreshes check.
        mLoading = false;
        execQuery(true);
    }


    /**
     * Runs after each merged reply: it registers for NewsAddEvent and switches between the
     * empty-state panel and the list.
     */
    private void onTopicListChanged() {
        // The check matters because EventBus throws if the same subscriber is registered twice,
        // and this method runs after every reply.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        try {
            if(mTopicList.size() == 0) {
                // When the list is empty the panel offers a button to the feed settings and a
                // button to retry.
                mNoNewsCont.setVisibility(View.VISIBLE);

                Button btn_sctn = mNoNewsCont.findViewById(R.id.btn_news_settings);
                btn_sctn.setVisibility(View.VISIBLE);
                btn_sctn.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), ForumTopicListSettingsActivity.class);
                    startActivity(intent);
                });

                // On an empty list execQueryUpdate turns into a first-page load, so this button
                // effectively reloads.
                mNoNewsCont.findViewById(R.id.btn_news_update).setOnClickListener(v -> execQueryUpdate());
            } else {
                mNoNewsCont.setVisibility(View.GONE);
            }

        } catch (NullPointerException ignored) {}

        // The swipe layout is hidden while the list is empty so that only the empty-state panel is
        // shown.
        try {if(mTopicList.size() == 0)         mSwipeRefreshLayout.setVisibility(View.GONE);
        else             mSwipeRefreshLayout.setVisibility(View.VISIBLE);}
        catch (NullPointerException ignored) {}
    }


    /**
     * Applies topic edits collected in ForumFragment's shared list to matching rows by id. Removed
     * or hidden topics lose their row; others copy the comment count, the read count and the
     * subscription. execQueryUpdate calls it before every update request.
     */
    private void updateChanged() {

        ArrayList<Topic> changedNews = ForumFragment.getAchengedNews();

        // Nothing to do when either list is null or empty.
        if(mTopicList == null || mTopicList.size() == 0 || changedNews == null || changedNews.size() == 0) return;

        // The flag stays true for the loop and is cleared afterwards; execQueryUpdate sets it
        // again right after this returns.
        mLoading = true;
        for(int ii = 0; ii < changedNews.size(); ii++) {
            for(int jj = 0; jj < mTopicList.size(); jj++) {
                // The inner loop stops at the first matching id, so each changed topic affects at
                // most one row.
                if(mTopicList.get(jj).getId() == changedNews.get(ii).getId()) {
                    if(changedNews.get(ii).isRem() || changedNews.get(ii).isHidden()) {
                        mTopicList.remove(jj);
                        // The adapter position is the list index plus one for the header; for
                        // example list index 0 is adapter row 1.
                        mRecyclerViewAdapter.notifyItemRemoved(jj + 1);
                    } else {
                        // The counts are narrowed to int to fit the setters.
                        mTopicList.get(jj).setCtm((int) changedNews.get(ii).getCtm());
                        mTopicList.get(jj).setCtmReaded((int) changedNews.get(ii).getCtmReaded());
                        mTopicList.get(jj).setSubscribed(changedNews.get(ii).isSubscribed());
                        mRecyclerViewAdapter.notifyItemChanged(jj + 1);
                    }
                    break;
                }
            }
        }
        mLoading = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the reply from ForumTopicActivity opened by a row click; other request codes and
        // cancelled results are ignored.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUES_CODE_TOPIC) {
            // A missing extra reads as 0, which means no topic was removed.
            int topic_removed = data.getIntExtra("topic_removed", 0);
            if(topic_removed > 0) {
                for(int ii = 0; ii < mTopicList.size(); ii++) {
                    if(mTopicList.get(ii).getId() == topic_removed) {
                        // The row is only flagged here, not removed; updateChanged removes topics
                        // whose entry in the changed list is flagged removed. The method returns
                        // without looking at topic_changed.
                        mTopicList.get(ii).setRem(true);
                        try { ForumFragment.addChanged(mTopicList.get(ii)); } catch (NullPointerException ignored) {}
                        break;
                    }
                }
                return;
            }
            int topic_changed = data.getIntExtra("topic_changed", 0);
            if(topic_changed > 0) {
                // The sign carries the subscription: positive subscribes, negative unsubscribes
                // and 0 leaves it unchanged; for example -1 gives setSubscribed(false).
                int topic_subscribe = data.getIntExtra("topic_changed_subscribe", 0);
                int topic_ctm = data.getIntExtra("topic_changed_ctm", 0);
                for(int ii = 0; ii < mTopicList.size(); ii++) {
                    if(mTopicList.get(ii).getId() == topic_changed) {
                        mTopicList.get(ii).setCtm(topic_ctm);
                        mTopicList.get(ii).setCtmReaded();
                        if(topic_subscribe != 0) {
                            boolean subscribed = topic_subscribe > 0;
                            mTopicList.get(ii).setSubscribed(subscribed);
                        }
                        // Shares the edit with ForumFragment so other lists see it; a
                        // NullPointerException thrown there is swallowed.
                        try { ForumFragment.addChanged(mTopicList.get(ii)); } catch (NullPointerException ignored) {}
                        break;
                    }
                }
            }
        }
    }


    /**
     * Each NewsAddEvent triggers an update request on the main thread; subscribers with a higher
     * priority for the same event receive it earlier.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewsAddEvent eventData) {
        execQueryUpdate();
    }



    /**
     * Asks the server to hide every topic of the given user. The caller has already pruned the
     * list before the reply arrives, so the reply only shows a toast with its "text" field when
     * "result" is not "ok".
     */
    private void hideAllTopics(int uid) {

        Client client = Client.getInstance(getContext());
        // request hiding all topics of the user
        UrlRequest request = new UrlRequest("/api/user/action/hide_users_topics.php", true, client.getAuthCookie());
        request.addUrlParam("uid", "" + uid);
        request.addUrlParam("action", "add");
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject object) {
                // toast result
                try { if (object != null && !object.getString("result").equals("ok")) {
                        Toast.makeText(getContext(), object.getString("text"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignored) {}
            }

            @Override
            public void onError(Integer errorCode) {
                // on error show toast
                try { Toast.makeText(getContext(), getString(R.string.msg_error_connection), Toast.LENGTH_SHORT).show();}
                catch (NullPointerException | IllegalStateException ignored) {}
            }
        });
        request.exec();
    }


    /**
     * Asks the server to hide one topic (hide=1); like hideAllTopics, the reply only produces a
     * toast when the result is not "ok".
     */
    private void hideTopic(int id) {

        Client client = Client.getInstance(getContext());
        // request hiding the topic
        UrlRequest request = new UrlRequest("/api/forum/action/hide.php", true, client.getAuthCookie());
        request.addUrlParam("id", "" + id);
        request.addUrlParam("hide", "1");
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject object) {
                // toast result
                try { if (object != null && !object.getString("result").equals("ok")) {
                        Toast.makeText(getContext(), object.getString("text"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignored) {}
            }

            @Override
            public void onError(Integer errorCode) {
                // on error show toast
                try { Toast.makeText(getContext(), getString(R.string.msg_error_connection), Toast.LENGTH_SHORT).show();}
                catch (NullPointerException | IllegalStateException ignored) {}

            }
        });
        request.exec();
    }


    /**
     * Reports a topic to the moderators with n and violation both set to 0. Unlike the hide
     * requests, any reply that carries "text" is shown as a long toast in the center of the
     * screen.
     */
    public void violationSend(int id) {

        Client client = Client.getInstance(getContext());
        try {
            // request sending the topic to moderators
            UrlRequest request = new UrlRequest("/api/forum/action/violation.php", true, client.getAuthCookie());
            request.addUrlParam("id", "" + id);
            request.addUrlParam("n", "0");
            request.addUrlParam("violation", "0");

            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject object) {

                    if (object != null) try {
                        String text = object.getString("text");
                        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (JSONException  | NullPointerException | IllegalStateException ignored) {}
                }

                @Override
                public void onError(Integer errorCode) {
                    try {
                        // getActivity returns null after the fragment is detached; the
                        // NullPointerException that follows is caught below.
                        String msg = getActivity().getString(R.string.msg_error_connection);
                        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (NullPointerException | IllegalStateException ignored) {}
                }
            });
            request.exec();
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {}
    }

    /**
     * Requests only the changes since mMaxTime and merges them into the current list. An empty
     * list gets a full first-page load instead, and a busy fragment only stops the spinner.
     */
    private void execQueryUpdate() {

        if(mTopicList == null) return;
        if(mTopicList.size() == 0) {
            execQuery(true);
            // If the spinner was not showing, execQuery posted a call to show it, which runs after
            // this line, so the spinner still appears during the load.
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        if(mLoading) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        // Local edits are applied before the request while mLoading is still false, because
        // updateChanged sets and clears that flag itself.
        updateChanged();
        mLoading = true;
        // A reply counts only if no pull-to-refresh has happened since this request was made.
        final int refreshes = mRefreshes;
        Client client = Client.getInstance(getContext());
        // request news updates
        UrlRequest request = new UrlRequest("/api/forum/news.php", false, client.getAuthCookie());
        // set date from
        request.addUrlParam("updates_for", ""+mMaxTime/1000L);

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject object) {
                // A stale reply leaves mLoading alone, because refreshItems already cleared it for
                // the newer request.
                if(refreshes != mRefreshes) return;
                int loaded = 0;
                mLoading = false;
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (object != null) {
                        // removed
                        if(object.has("tl") && object.getJSONObject("tl").has("arem"))
                        for(int ii = object.getJSONObject("tl").optJSONArray("arem").length() - 1; ii >= 0 ; ii--) {
                            try {
                                int id = object.getJSONObject("tl").optJSONArray("arem").getInt(ii);
                                for(int jj = 0; jj < mTopicList.size(); jj++) {
                                    if(mTopicList.get(jj).getId() == id) {
                                        mTopicList.remove(jj);
                                        mRecyclerViewAdapter.notifyItemRemoved(jj + 1);
                                        break;
                                    }
                                }
                            } catch (NullPointerException ignored) {}
                        }
                        // new data
                        for(int ii = object.getJSONObject("tl").optJSONArray("atopic_data").length() - 1; ii >= 0 ; ii--) {
                            JSONObject topicJson = object.getJSONObject("tl").optJSONArray("atopic_data").getJSONObject(ii);
                            Topic topic = new Topic(topicJson);
                            // mMaxTime also advances for hidden topics, so later updates do not
                            // return them again.
                            if (topic.getModifyTime() > mMaxTime) mMaxTime = topic.getModifyTime();

                            if(!topic.isHidden()) {
                                // add new messages before first ( if time of messages more newer from first)
                                if(mTopicList.size() <= 0 || mTopicList.get(0).getCreateTime() < topic.getCreateTime())   {
                                    loaded++;
                                    mTopicList.add(0, topic);
                                }
                                // update existing messages
                                else for(int jj = 0; jj < mTopicList.size(); jj++) {
                                    if(mTopicList.get(jj).getId() == topic.getId()) {
                                        // The row is replaced when the topic is neither removed
                                        // nor super-ignored, or when it is super-ignored but the
                                        // user's own; otherwise the row is removed.
                                        if (!topic.isRem() && (!topic.isSuperignor() || topic.isMine())) {
                                            mTopicList.set(jj, topic);
                                            mRecyclerViewAdapter.notifyItemChanged(jj + 1);
                                        } else {
                                            mTopicList.remove(jj);
                                            mRecyclerViewAdapter.notifyItemRemoved(jj + 1);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // The prepended rows sit at adapter positions 1 to loaded, right after the
                        // header, so they are announced with one range call.
                        if(loaded > 0) mRecyclerViewAdapter.notifyItemRangeInserted(1, loaded);
                        // after adding news process tasks needed for checking news count
                        onTopicListChanged();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignored) {}
            }

            @Override
            public void onError(Integer errorCode) {
                // Errors for requests made before the latest pull-to-refresh are ignored just like
                // stale replies.
                if(refreshes != mRefreshes) return;
                try { mLoading = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    String str = getString(R.string.msg_error_connection) + "....";
                    Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
                } catch (NullPointerException | IllegalStateException ignored) {}
            }
        });
        request.exec();
    }

    /**
     * With offsetZero the list is cleared and the first page is requested without an id; otherwise
     * the next older page is requested with the cursor id. For example, if the list ends at id 950
     * and mLessLoadId is 940 because the reply's last topic was filtered out, the cursor is 940.
     * If mLastLoadId is already 940, nothing is sent.
     */
    private void execQuery(boolean offsetZero) {

        // Only one request at a time: scroll-end calls made while a request is out are dropped,
        // not queued.
        if(mLoading) return;
        mLoading = true;
        final int refreshes = mRefreshes;
        Client client = Client.getInstance(getContext());
        // request news list
        UrlRequest request = new UrlRequest("/api/forum/news.php", false,
                client.getAuthCookie());
        // set offset
        if(offsetZero) {
            mLastLoadId = 0;
            mLessLoadId = 0;
            mTopicList.clear();
            mRecyclerViewAdapter.notifyDataSetChanged();
        } else {
            // When the list is empty and offsetZero is false, no id is sent, so the first page is
            // requested without clearing anything.
            if(mTopicList.size() > 0) {
                int idLoad = mTopicList.get(mTopicList.size() - 1).getId();
                if(mLessLoadId > 0 && idLoad > mLessLoadId) idLoad = mLessLoadId;
                // Besides stopping duplicate requests, this skip releases the loading flag at once
                // because no reply will come to clear it.
                if(mLastLoadId != 0 && idLoad >= mLastLoadId) {
                    mLoading = false;
                    return;
                }
                mLastLoadId = idLoad;
                request.addUrlParam("id", ""+idLoad);
            }
        }
        // The spinner is switched on through post, so the call runs after the current one returns;
        // if a pull-to-refresh already shows it, nothing is posted.
        if(!mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject object) {
                // A stale reply keeps mLoading as it is, because refreshItems already cleared it
                // for the request that replaced this one.
                if(refreshes != mRefreshes) return;
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (object != null) {
                        // Rows added by this reply start at this index; the header shifts them by
                        // one on screen.
                        int startSize = mTopicList.size();
                        // A missing atopic_data array makes requireNonNull throw; the exception is
                        // caught below, so the list stays unchanged while mLoading is still
                        // cleared.
                        for(int ii=0; ii < Objects.requireNonNull(object.getJSONObject("tl").optJSONArray("atopic_data")).length(); ii++) {
                            Topic topic = new Topic(object.getJSONObject("tl").optJSONArray("atopic_data").getJSONObject(ii));
                            if (topic.getModifyTime() > mMaxTime) mMaxTime = topic.getModifyTime();
                            // The last topic of the reply sets the cursor even when it is filtered
                            // out, so the next page starts after it.
                            mLessLoadId = topic.getId();
                            // The page filter matches the update merge but also drops hidden
                            // topics.
                            if(!topic.isRem() && (!topic.isSuperignor() || topic.isMine()) && !topic.isHidden()) mTopicList.add(topic);
                        }
                        // For example, 20 rows before and 15 kept gives
                        // notifyItemRangeInserted(21, 15).
                        if(mTopicList.size() > startSize) mRecyclerViewAdapter.notifyItemRangeInserted(startSize + 1, mTopicList.size() - startSize);
                        // after adding news process tasks needed for checking news count
                        onTopicListChanged();
                    }
                } catch (JSONException  | NullPointerException | IllegalStateException ignored) {}
                // The flag is cleared outside the try, so a parse failure does not block later
                // loads.
                mLoading = false;
            }

            @Override
            public void onError(Integer errorCode) {
                if(refreshes != mRefreshes) return;
                try { mSwipeRefreshLayout.setRefreshing(false);
                    mLoading = false;
                    // The retry button hides the panel and reloads the first page.
                    mNoInternetCont.setVisibility(View.VISIBLE);
                    mNoInternetCont.findViewById(R.id.btn_repeat).setOnClickListener(view_ -> {
                        mNoInternetCont.setVisibility(View.GONE);
                        execQuery(true);
                    });
                } catch (NullPointerException | IllegalStateException ignored) {}
            }
        });
        request.exec();
    }

    /**
     * Adapter over the fragment's topic list. Since mResHeaderId is a layout resource id, which is
     * positive, row 0 is always the header with the add and filter buttons, and rows 1 to n are
     * the topics.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final Context               mContext;
        final ArrayList<Topic>      mTopicList;
        private final static int    TYPE_HEADER = 0;
        private final static int    TYPE_ITEM   = 1;
        private final int           mResHeaderId;
        /**
         * Holds the id of the topic whose menu was opened last, not an adapter position; the
         * menu's click handler reads it to find the row.
         */
        int position;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        RecyclerViewAdapter(Context context, ArrayList<Topic> list) {
            this.mContext = context;
            this.mTopicList = list;
            // set header layout for topic list, don't show it if no available
            mResHeaderId = R.layout.fragment_topic_list_button_add;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Any view type other than the two defined ones throws at once.
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_wall_list_element, parent, false);
                return new MyViewHolder(view);
            } else if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(mContext).inflate(mResHeaderId, parent, false);
                return new MyViewHolderHeader(view);
            } else throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof MyViewHolder) {
                MyViewHolder topicViewHolder = (MyViewHolder) holder;
                // elem info
                Topic elem = getItem(position);
                // elem view
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topicViewHolder.background.getLayoutParams();
                // get client
                Client client = Client.getInstance(getContext());
                boolean mine = elem.getUserUid() == client.getUid();
                topicViewHolder.background.setLayoutParams(layoutParams);

                // set user avatar
                if (topicViewHolder.ava != null && (topicViewHolder.ava.getTag() == null || !topicViewHolder.ava.getTag().equals(elem.getUserUid() + elem.getUserAvaTime()))) {
                    // Any earlier Glide request on this recycled view is cancelled so its image
                    // cannot arrive after the new one.
                    Glide.with(getContext()).clear(topicViewHolder.ava);
                    Glide.with(getContext())
                            .load(UrlRequest.DOMAIN + User.avaUrl(elem.getUserUid(), elem.getUserAvaTime(), 100))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(topicViewHolder.ava);
                    topicViewHolder.ava.setTag(elem.getUserUid() + elem.getUserAvaTime());
                }

                // A topic without text hides the message view rather than leaving empty space.
                if(elem.getText().length() > 0) {
                    topicViewHolder.message_text.setText(elem.getText());
                    topicViewHolder.message_text.setVisibility(View.VISIBLE);
                } else {
                    topicViewHolder.message_text.setText("");
                    topicViewHolder.message_text.setVisibility(View.GONE);
                }
                // set user nick
                String nick = elem.getNick();
                topicViewHolder.user_nick.setText(nick);

                // When access text exists, the category line is formatted from the topic_cat_text
                // string with both values; otherwise it shows the category title alone.
                if(elem.getAccessText().length() > 0) topicViewHolder.topic_cat.setText(getString(R.string.topic_cat_text, elem.getCatTitle(), elem.getAccessText()));
                else                                  topicViewHolder.topic_cat.setText(elem.getCatTitle());

                // Only type 0 shows a title; the warning label follows isWarning for every type.
                if(elem.getType() == 0) {
                    topicViewHolder.topic_title.setVisibility(View.VISIBLE);
                    topicViewHolder.topic_title.setText(elem.getTitle());
                    topicViewHolder.topic_warning.setVisibility(elem.isWarning() ? View.VISIBLE : View.GONE);
                }
                else {
                    topicViewHolder.topic_title.setVisibility(View.GONE);
                    topicViewHolder.topic_warning.setVisibility(elem.isWarning() ? View.VISIBLE : View.GONE);
                }

                topicViewHolder.img_context_menu.setOnClickListener(view -> {
                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    // menu listener
                    popupMenu.setOnMenuItemClickListener(item -> {
                        // Menu clicks do nothing while the tab is not selected or the fragment is
                        // detached.
                        if(!mSelected || getActivity() == null) return false;
                        // find position of the selected topic
                        int posAll = -1;
                        for(int ii = 0; ii < mTopicList.size(); ii++) {
                            if(mTopicList.get(ii).getId() == getPosition()) {
                                posAll = ii;
                                break;
                            }
                        }
                        if(posAll == -1) return false;
                        // posAll is a list index; adding one turns it into the adapter position
                        // that getItem expects.
                        Topic element = mRecyclerViewAdapter.getItem(posAll + 1);
                        if (element == null) return false;
                        // hide topic
                        if (item.getItemId() == R.id.action_hide_topic) try {
                            // The row is removed locally before the server answers, then flagged
                            // removed and reported through ForumFragment.
                            hideTopic(element.getId());
                            mTopicList.remove(posAll);
                            mRecyclerViewAdapter.notifyItemRemoved(posAll + 1);
                            element.setRem(true);
                            try { ForumFragment.addChanged(element); } catch (NullPointerException ignored) {}

                        } catch (ArrayIndexOutOfBoundsException ignored) {}
                        // hide all topics of the user
                        if (item.getItemId() == R.id.action_hide_all_topics) try {
                            hideAllTopics(element.getUserUid());

                            // The loop runs backwards so that removing a row does not skip the
                            // next one; for example, with rows at indices 1 and 2 from the same
                            // user, index 2 is removed first and index 1 stays valid.
                            for(int ii = mTopicList.size() - 1; ii >= 0; ii--) {
                                if(mTopicList.get(ii).getUserUid() == element.getUserUid()) {
                                    mTopicList.get(ii).setRem(true);
                                    try { ForumFragment.addChanged(mTopicList.get(ii)); } catch (NullPointerException ignored) {}
                                    mTopicList.remove(ii);
                                    mRecyclerViewAdapter.notifyItemRemoved(ii + 1);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException ignored) {}
                        // to moder
                        if (item.getItemId() == R.id.action_to_moder) try {
                            // A reported topic leaves the list at once, in the same way as a
                            // hidden one.
                            violationSend(element.getId());
                            // remove row
                            mTopicList.remove(posAll);
                            mRecyclerViewAdapter.notifyItemRemoved(posAll + 1);
                            element.setRem(true);
                            try { ForumFragment.addChanged(element); } catch (NullPointerException ignored) {}
                        } catch (ArrayIndexOutOfBoundsException ignored) {}

                        // False is returned in every case, including after an action has run.
                        return false;
                    });
                    // inflate menu
                    popupMenu.inflate(R.menu.menu_topic_list);

                    popupMenu.getMenu().findItem(R.id.action_hide_topic).setVisible(true);
                    // Reporting is offered only for other users' topics, and hiding all of a
                    // user's topics only when the author uid is positive and not the current user.
                    popupMenu.getMenu().findItem(R.id.action_to_moder).setVisible(elem.getUserUid() != client.getUid());
                    popupMenu.getMenu().findItem(R.id.action_hide_all_topics).setVisible(elem.getUserUid() > 0 && elem.getUserUid() != client.getUid());
                    // set position before show menu
                    mRecyclerViewAdapter.setPosition(elem.getId());
                    // show menu
                    popupMenu.show();
                });
                // date
                topicViewHolder.message_date.setText(elem.getCreateTimeFormated());
                // if data changed
                ArrayList<String> attaches = elem.getAttaches();

                if(topicViewHolder.image_preview.getTag() == null || !topicViewHolder.image_preview.getTag().equals(attaches.toString() + elem.getVideo())) {

                    boolean available = false;
                    String preview = "";
                    // find first image
                    if(attaches.size() > 0) {
                        // The label shows the photo count only when there is more than one; for
                        // example 3 photos plus a video give "3 фото + видео ".
                        topicViewHolder.image_ct.setText((attaches.size() > 1 ? attaches.size() + "" : "") + " фото" + (!elem.getVideo().equals("") ? " + видео " : ""));
                        // The preview is the 600-pixel variant of the first attachment, with
                        // ".jpg" appended to gif names; for example "a.gif" becomes "a.gif.jpg".
                        preview = UrlRequest.DOMAIN +   elem.getAttachesPath() + "-x600/" +
                                attaches.get(0) + (attaches.get(0).contains(".gif") ? ".jpg" : "");
                        available = true;
                    }
                    // find video
                    if(!elem.getVideo().equals("")) {
                        // A video preview is used only when there is no photo.
                        if(!available) {
                            topicViewHolder.image_ct.setText(" видео ");
                            preview = UrlRequest.DOMAIN +   elem.getAttachesPath() + "-x600/" +
                                    elem.getVideo() + ".jpg";
                        }
                        available = true;
                    }
                    topicViewHolder.image_preview.setTag(preview);
                    // attaches view
                    if(attaches.size() <= 0 && elem.getVideo().equals("")){

                        topicViewHolder.image_cont.setVisibility(View.GONE);
                    } else {
                        Glide.with(getContext()).clear(topicViewHolder.image_preview);
                        // The count label is shown only for more than one photo or when there is a
                        // video.
                        topicViewHolder.image_ct.setVisibility((attaches.size() > 1 || !elem.getVideo().equals("") ? View.VISIBLE : View.GONE));
                        topicViewHolder.image_cont.setVisibility(View.VISIBLE);
                        Glide.with(getContext()).load(preview).fitCenter().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(topicViewHolder.image_preview);
                    }
                }

                // A negative read count, or one at or above the total, shows the total in grey.
                // Otherwise the unread count is shown in bold; for example 12 comments with 9 read
                // show 3 through topic_cm_text.
                if(elem.getCtmReaded() < 0 || elem.getCtmReaded() >= elem.getCtm()) {
                    topicViewHolder.msg_img.setVisibility(View.VISIBLE);
                    topicViewHolder.msg_img_new.setVisibility(View.GONE);
                    topicViewHolder.msg_ct_text.setText(TextUtils.humanNum(elem.getCtm()));
                    topicViewHolder.msg_ct_text.setTextColor(ContextCompat.getColor(mContext, R.color.colorGrey6));
                    topicViewHolder.msg_ct_text.setTypeface(null, Typeface.NORMAL);
                } else {
                    // The highlight color is the theme's colorPrimary, with the app's colorPrimary
                    // resource kept as the fallback.
                    int color = R.color.colorPrimary;
                    try {
                        TypedValue typedValue = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                        color = typedValue.resourceId;
                    } catch (Resources.NotFoundException err) {}

                    topicViewHolder.msg_img.setVisibility(View.GONE);
                    topicViewHolder.msg_img_new.setVisibility(View.VISIBLE);
                    topicViewHolder.msg_ct_text.setText(getString(R.string.topic_cm_text, TextUtils.humanNum(elem.getCtm() - elem.getCtmReaded())));
                    topicViewHolder.msg_ct_text.setTextColor(ContextCompat.getColor(mContext, color));
                    topicViewHolder.msg_ct_text.setTypeface(null, Typeface.BOLD);
                }

                // The view count is shown in the same human-readable number form as the comment
                // count.
                topicViewHolder.topic_ctv_text.setText(TextUtils.humanNum(elem.getCtv()));

            } else if (holder instanceof MyViewHolderHeader) {
                MyViewHolderHeader viewHolderHeader = (MyViewHolderHeader) holder;

                // add topic button
                viewHolderHeader.btn_add.setOnClickListener(view -> {
                    // Both header buttons open activities without expecting a result.
                    Intent intent = new Intent(getActivity(), ForumNewTopicActivity.class);
                    startActivity(intent);
                });

                // filter topic button
                viewHolderHeader.btn_filter.setOnClickListener(view -> {
                    Intent intent = new Intent(getActivity(), ForumTopicListSettingsActivity.class);
                    startActivity(intent);
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count is the number of topics plus one header row.
            return mTopicList.size() + (mResHeaderId > 0 ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && mResHeaderId > 0) {
                return TYPE_HEADER;
            } else
                return TYPE_ITEM;
        }

        /**
         * Callers pass adapter positions; for example position 1 maps to list index 0.
         */
        Topic getItem(int position) {
            return mTopicList.get(position - (mResHeaderId > 0 ? 1 : 0));
        }

        class MyViewHolderHeader extends RecyclerView.ViewHolder {
            final Button btn_add;
            final ImageView btn_filter;

            MyViewHolderHeader(View itemView) {
                super(itemView);
                btn_add = (Button) itemView.findViewById(R.id.btn_add);
                btn_filter = (ImageView) itemView.findViewById(R.id.btn_filter);
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final LinearLayout background;
            final ImageView ava;
            final ImageView img_context_menu;
            final TextView message_text;
            final TextView topic_title;
            final TextView topic_warning;
            final TextView topic_cat;
            final TextView user_nick;
            final TextView message_date;
            final RelativeLayout image_cont;
            final TextView image_ct;
            final ImageResize image_preview;
            final View msg_img;
            final View msg_img_new;
            final TextView msg_ct_text;
            final TextView topic_ctv_text;

            MyViewHolder(View itemView) {
                super(itemView);
                // A click anywhere on a topic row opens that topic.
                itemView.setOnClickListener(this);

                background = (LinearLayout) itemView.findViewById(R.id.background);
                ava              = (ImageView) itemView.findViewById(R.id.ava);
                img_context_menu = (ImageView) itemView.findViewById(R.id.img_context_menu);
                message_text     = (TextView) itemView.findViewById(R.id.message_text);
                topic_title      = (TextView) itemView.findViewById(R.id.topic_title);
                topic_warning    = (TextView) itemView.findViewById(R.id.topic_warning);
                topic_cat        = (TextView) itemView.findViewById(R.id.topic_cat);
                user_nick        = (TextView) itemView.findViewById(R.id.user_nick);
                message_date     = (TextView) itemView.findViewById(R.id.message_date);
                image_cont       = (RelativeLayout) itemView.findViewById(R.id.image_cont);
                image_ct         = (TextView) itemView.findViewById(R.id.image_ct);
                image_preview    = (ImageResize) itemView.findViewById(R.id.image_preview);
                msg_img          = itemView.findViewById(R.id.msg_img);
                msg_img_new      = itemView.findViewById(R.id.msg_new_img);
                msg_ct_text   = (TextView) itemView.findViewById(R.id.msg_ct_text);
                topic_ctv_text   = (TextView) itemView.findViewById(R.id.topic_ctv_text);
            }

            @Override
            public void onClick(View view) {
                try {
                    int position = getAdapterPosition();
                    // The header uses the other holder type, so the position here always belongs
                    // to a topic row.
                    Topic topic = mRecyclerViewAdapter.getItem(position);
                    // The topic is marked read before it opens, so the row shows it as read when
                    // the list is drawn again.
                    topic.setCtmReaded();
                    // open topic stream
                    Intent intent = new Intent(getActivity(), ForumTopicActivity.class);
                    intent.putExtra("id", topic.getId());
                    // It is started for a result so that onActivityResult can apply removals,
                    // comment counts and subscription changes made in the topic screen.
                    startActivityForResult(intent, REQUES_CODE_TOPIC);
                } catch (ArrayIndexOutOfBoundsException ignored) {}
            }
        }
    }
}
