/*
 * A paged forum search screen whose query controls live in the first row of its own list. Editing
 * the phrase, or choosing the index or sort option in that header, updates mQuery, mIndex and
 * mSort and calls newQuery. newQuery clears the list and, one second after the last such change, a
 * timer task calls execQuery on the UI thread. execQuery sends the page number and the three
 * options to the search endpoint, appends the returned topics to the list the adapter shows, and
 * stores words from the reply that the adapter highlights in titles and texts. Scrolling to the
 * bottom while the reply said there is more asks for the next page.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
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
 * The forum tab callbacks are implemented with empty bodies. The fields below are shared by the
 * scroll listener, the timer task, the request handlers and the adapter's header listeners, all of
 * which run on the UI thread.
 */
public class ForumTopicListSearchFragment extends Fragment implements ForumFragment.ForumTabSelected{

    /**
     * Argument key for a starting phrase. A phrase whose first character is '#' also makes
     * onCreate select the title index and newest-first sort.
     */
    public static final String PHRASE = "phrase";
    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * This same list instance is handed to the adapter, so clearing it in newQuery or appending to
     * it in onComplete changes what the adapter shows once it is notified.
     */
    private ArrayList<Topic> mTopicList;
    /**
     * Holds the server's "more" flag from the last reply. The scroll listener sets it to false
     * before asking for the next page, so repeated scroll events trigger one page request per
     * reply.
     */
    private Boolean more;
    /**
     * True from the start of execQuery until onComplete or onError finishes; while it is set,
     * execQuery returns without sending.
     */
    private boolean mLoading;
    /**
     * 1-based page number sent as "page". onComplete compares it with the page captured when the
     * request was sent.
     */
    private int mPage;
    private String mQuery = "";
    /**
     * Search options sent with each request. The header radio groups set mIndex to 0 (all), 1
     * (title) or 2 (answer), and mSort to 0 (relevance), 1 (newest) or 2 (oldest).
     */
    private int mIndex = 0;
    private int mSort = 0;
    private String mUrl;
    /**
     * Three name/value pairs: phrase, index, sort. execQuery fills in the values just before
     * sending, so they also record what the pending request asked for, and onComplete compares
     * them with the current fields.
     */
    private String[][] mUrlParam;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Running sum of vertical scroll deltas in pixels, used to show the up button; only the up
     * button resets it.
     */
    private int mTotalScrolled = 0;
    private View mBtnUp;
    /**
     * Debounce timer, replaced by every newQuery that has a phrase and cancelled by one without.
     */
    private Timer mTimer;
    /**
     * Lowercased words from the last successful reply that the adapter highlights; replaced on
     * every reply that is not stale.
     */
    private ArrayList<String> mWords;
    private RecyclerView myRecyclerView;

    /**
     * Pull-to-refresh handler: restarts from page 1 with the current phrase and options through
     * the same debounce.
     */
    private void refreshItems() {
        newQuery();
    }

    /**
     * Returns early when the input method service is unavailable.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs on the Timer's own thread and hands execQuery to the UI thread, because execQuery
     * touches views and the fields shared with the UI. It does nothing once the fragment is
     * detached from its activity.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            if (getActivity()==null) return;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    execQuery();
                }

            });
        }
    }

    /**
     * Sets the paging state and reads the starting phrase. For example, PHRASE "#news" gives
     * mIndex 1 and mSort 1, matching the radio buttons the header checks on its first bind.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = 1;
        more = false;
        mLoading = false;
        mTopicList = new ArrayList<>();
        if (getArguments()!=null){
            mQuery = getArguments().getString(PHRASE, "");
            if (mQuery.length()>0 && mQuery.charAt(0)=='#') {
                mIndex = 1;
                mSort = 1;
            }
        }
        mUrl = "/api/forum/search_full.php";
        // The parameter values stay empty until execQuery copies the current phrase, index and
        // sort into them.
        mUrlParam = new String[3][2];
        mUrlParam[0][0] = "phrase";
        mUrlParam[0][1] = "";
        mUrlParam[1][0] = "index";
        mUrlParam[1][1] = "";
        mUrlParam[2][0] = "sort";
        mUrlParam[2][1] = "";
        setHasOptionsMenu(true);
    }

    /**
     * Builds the list around mTopicList. The adapter adds the header row itself, so the list is
     * never empty on screen, even before the first reply.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list_search, container, false);
        myRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mTopicList);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        myRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when scrolling down, so the sum tracks the distance from the top.
                mTotalScrolled += dy;
                // canScrollVertically(1) is false at the bottom, and also when the list is too
                // short to scroll. A next page is requested only when no request is running and
                // the last reply reported more. Clearing more first stops the next scroll event
                // from moving mPage again before the reply arrives.
                if(!recyclerView.canScrollVertically(1)){
                    if (!mLoading && more){
                        more = false;
                        mPage++;
                        execQuery();
                    }
                }
                // The up button is shown once more than 500 px have been scrolled down in total.
                if (mTotalScrolled > 500){
                    mBtnUp.setVisibility(View.VISIBLE);
                }else{
                    mBtnUp.setVisibility(View.GONE);
                }
            }
        });
        myRecyclerView.setAdapter(mRecyclerViewAdapter);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshItems);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mBtnUp is looked up here rather than in onCreateView; the scroll listener above reads
        // it.
        mBtnUp = view.findViewById(R.id.btn_up);
        mBtnUp.setOnClickListener(v -> {
            // With no results there is nothing to scroll to, so the button does nothing.
            if (mTopicList==null || mTopicList.size()<=0) return;
            myRecyclerView.scrollToPosition(0);
            mTotalScrolled = 0;
            mBtnUp.setVisibility(View.GONE);
        });
        // A phrase from the arguments is searched at once, without the one-second debounce.
        if (mQuery.length()>0) execQuery();
    }

    /**
     * Resets to page 1 and empties the list. With an empty phrase it stops there: any pending
     * timer is cancelled and the spinner is turned off. Otherwise it shows the spinner and
     * schedules execQuery 1000 ms later. Each call cancels the previous timer, so typing "abc"
     * quickly makes three calls but only the last one sends a request.
     */
    private void newQuery(){
        mPage = 1;
        more = false;
        mTopicList.clear();
        // Without this the adapter would keep showing rows that were just removed; afterwards only
        // the header remains.
        mRecyclerViewAdapter.notifyDataSetChanged();

        if (mQuery.equals("")) {
            // Cancelling here keeps a search scheduled for an earlier, non-empty phrase from
            // running after the field was cleared.
            if (mTimer!=null) mTimer.cancel();
            if (mSwipeRefreshLayout.isRefreshing()){
                // The spinner change is posted to the view's message queue rather than made
                // directly.
                mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(false));
            }
            return;
        }

        if (!mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
        }

        // Debounce: the query runs one second after the last change
        if (mTimer!=null) mTimer.cancel();
        // A cancelled java.util.Timer cannot schedule again, so each debounce needs a new Timer.
        mTimer = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        mTimer.schedule(myTimerTask, 1000);
    }

    private void execQuery(){
         // Only one request runs at a time. A call made while a request is still loading returns
         // without sending anything, and that includes a debounced query from newQuery: the reply
         // then finds its values changed and starts newQuery again.
         if (mLoading) return;
         mLoading = true;
         // The page is captured when the request is sent, so the reply can tell whether mPage
         // moved on meanwhile.
         final int page = mPage;

        if (!mSwipeRefreshLayout.isRefreshing()){
            mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
        }

         Client client = Client.getInstance(getContext());
         // The request carries the auth cookie that the Client singleton holds.
         UrlRequest urlRequest = new UrlRequest(mUrl, false, client.getAuthCookie());

         // Parameters are added in the order page, phrase, index, sort.
         urlRequest.addUrlParam("page", ""+mPage);
         // Writing the current values here is what lets onComplete detect that the phrase or
         // options changed while the request was in flight.
         mUrlParam[0][1] = mQuery;
         mUrlParam[1][1] = ""+mIndex;
         mUrlParam[2][1] = ""+mSort;
         for (String[] urlPair: mUrlParam){
             urlRequest.addUrlParam(urlPair[0], urlPair[1]);
         }
         urlRequest.addEventHandler(new IRequestEvent() {
             @Override
             public void onComplete(JSONObject json) {
                 try {

                     // The spinner is stopped even for a stale reply; newQuery turns it on again.
                     mSwipeRefreshLayout.setRefreshing(false);

                     // A reply to a phrase, option or page changed since it was sent is dropped,
                     // and the current ones are asked for.
                     if (page != mPage || !mUrlParam[0][1].equals(mQuery) || !mUrlParam[1][1].equals(""+mIndex) || !mUrlParam[2][1].equals(""+mSort)){
                         // newQuery only schedules its query one second ahead. By then mLoading
                         // has been cleared at the end of this handler, so the rescheduled request
                         // is not blocked by the guard in execQuery.
                         newQuery();
                     }else if (json!=null){
                         Client client = Client.getInstance(getContext());
                         // more is true only when the key is present and holds true; otherwise
                         // scrolling to the bottom requests nothing more.
                         more = json.getJSONObject("tl").has("more") && json.getJSONObject("tl").getBoolean("more");

                         // The not-found message is shown only for the first page, and only when
                         // the count is 0 and no topics came back. An empty later page shows
                         // nothing.
                         if (mPage==1 &&
                                 json.getJSONObject("tl").getInt("ct")==0 &&
                                 json.getJSONObject("tl").optJSONArray("atopic_data").length()==0 ){
                             String msg = getString(R.string.msg_not_found);
                             Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                             toast.setGravity(Gravity.CENTER, 0, 0);
                             toast.show();
                         }

                         // Topics are appended after the existing rows, so pages accumulate until
                         // newQuery clears the list.
                         for (int i = 0; i< json.getJSONObject("tl").optJSONArray("atopic_data").length(); i++ ){
                             JSONObject jsonData = json.getJSONObject("tl").optJSONArray("atopic_data").getJSONObject(i);
                             Topic item = new Topic(jsonData);
                             mTopicList.add(item);
                         }

                         // Words are lowercased because the adapter searches a lowercased copy of
                         // each title and text.
                         mWords = new ArrayList<>();
                         if (json.getJSONObject("tl").has("words")){
                             JSONArray jsonWords = json.getJSONObject("tl").getJSONArray("words");
                             for (int i=0; i<jsonWords.length(); i++){
                                 try {
                                     // An entry that cannot be read as a string is skipped; the
                                     // rest are kept.
                                     mWords.add(jsonWords.getString(i).toLowerCase());
                                 } catch (JSONException e) { }
                             }
                         }

                         mRecyclerViewAdapter.notifyDataSetChanged();
                     }
                 }catch (JSONException | NullPointerException | IllegalStateException e){
                 }
                 // Kept outside the try so the next request is allowed whatever happened while
                 // parsing.
                 mLoading = false;
             }
             @Override
             public void onError(Integer code) {
                 try {
                     mSwipeRefreshLayout.setRefreshing(false);
                     mLoading = false;
                     String msg = getString(R.string.msg_error_connection);
                     Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                     toast.setGravity(Gravity.CENTER, 0, 0);
                     toast.show();
                 }catch (NullPointerException | IllegalStateException e){
                 }
             }
         });
         urlRequest.exec();
    }

    @Override
    public void tabSelected() {

    }

    @Override
    public void tabDeselected() {

    }

    /**
     * Row 0 is always the search header, and row n for n ≥ 1 shows mTopicList element n − 1. Its
     * mTopicList field is the fragment's list, passed in the constructor.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final Context mContext;
        final ArrayList<Topic> mTopicList;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_HEADER = 0;
        /**
         * The header checks in getItemCount, getItemViewType and getItem test this id for > 0; the
         * constructor sets it to the header layout.
         */
        private final int mResHeaderId;

        /**
         * A single search result row; tapping it opens the topic.
         */
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView ava;
            final TextView message_n;
            final RelativeLayout image_cont;
            final TextView image_ct;
            final ImageResize image_preview;
            final TextView topic_title;
            final TextView topic_cat;
            final TextView msg_text;
            final TextView date;
            final TextView user_nick;
            final UserKidsView user_kids_star;
            final TextView user_caption;


            MyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                ava = itemView.findViewById(R.id.ava);
                message_n = itemView.findViewById(R.id.message_n);
                image_cont = itemView.findViewById(R.id.image_cont);
                image_ct = itemView.findViewById(R.id.image_ct);
                image_preview = itemView.findViewById(R.id.image_preview);
                topic_title = itemView.findViewById(R.id.topic_title);
                topic_cat = itemView.findViewById(R.id.topic_cat);
                msg_text = itemView.findViewById(R.id.message_text);
                date = itemView.findViewById(R.id.date);
                user_nick = itemView.findViewById(R.id.user_nick);
                user_caption = itemView.findViewById(R.id.user_caption);
                user_kids_star = itemView.findViewById(R.id.user_kids_star);
            }

            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                // A row being removed or animated has no position.
                if (position == RecyclerView.NO_POSITION) return;
                // getItem removes the header offset, so adapter position 1 opens the first topic.
                Topic item = mRecyclerViewAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), ForumTopicActivity.class);
                // The topic activity receives the topic id and its message count as extras "id"
                // and "n".
                intent.putExtra("id", item.getId());
                intent.putExtra("n", item.getN());
                startActivity(intent);
            }
        }

        /**
         * Holds the search field, the filter toggle and the option panel with its two radio
         * groups.
         */
        class MyViewHolderHeader extends RecyclerView.ViewHolder {
            final Button search_options_close;
            final EditText edit_search_text;
            final ImageView btn_filter;
            final RadioGroup radioGroupSelectIndex;
            final RadioGroup radioGroupSelectSort;
            final LinearLayout search_options;

            MyViewHolderHeader(View headerView) {
                super(headerView);
                search_options = headerView.findViewById(R.id.search_options);
                search_options_close = headerView.findViewById(R.id.search_options_close);
                edit_search_text = headerView.findViewById(R.id.edit_search_text);
                btn_filter = headerView.findViewById(R.id.btn_filter);
                radioGroupSelectIndex = headerView.findViewById(R.id.radioGroupSelectIndex);
                radioGroupSelectSort = headerView.findViewById(R.id.radioGroupSelectSort);
            }
        }

        RecyclerViewAdapter(Context context, ArrayList<Topic> data) {
            this.mContext = context;
            this.mTopicList = data;
            this.mResHeaderId = R.layout.fragment_topic_list_search_header;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view;
            if (viewType == TYPE_ITEM)
            {
                view = LayoutInflater.from(mContext).inflate(R.layout.fragment_topic_list_element_search, parent, false);
                return new MyViewHolder(view);

            }
            else if (viewType == TYPE_HEADER) {
                view = LayoutInflater.from(mContext).inflate(mResHeaderId, parent, false);
                return new MyViewHolderHeader(view);
            }

            // Only the two types returned by getItemViewType are inflated; any other type throws.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        @SuppressWarnings({"SpellCheckingInspection", "ConstantConditions"})
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // Result rows are filled from their Topic. The header branch below only wires
            // listeners and, when the field is empty, copies in the starting phrase.
            if (viewHolder instanceof MyViewHolder) {

                final MyViewHolder holder = (MyViewHolder) viewHolder;
                final Topic item = getItem(position);

                //Topic Title
                if (item.getTitle().length() > 0){
                    holder.topic_title.setVisibility(View.VISIBLE);
                    // With no words to highlight, the HTML title is shown as plain text.
                    if (mWords.size()==0){
                        holder.topic_title.setText(TextUtils.fromHtml(item.getTitle()).toString());
                    }else{
                        // The highlight color comes from the theme's colorActive attribute, with
                        // R.color.colorActive as the fallback when lookup throws.
                        int colorLink;
                        try{
                            TypedValue typedValue = new TypedValue();
                            Resources.Theme theme = getActivity().getTheme();
                            theme.resolveAttribute(R.attr.colorActive, typedValue, true);
                            colorLink = typedValue.resourceId;
                        }catch (Resources.NotFoundException e){
                            // Color resource could not be found so use a different one
                            colorLink = R.color.colorActive;
                        }
                        int color = ContextCompat.getColor(mContext, colorLink);

                        // The title is parsed twice: once as shown and once lowercased. Matches
                        // are found in the lowercase copy and their offsets applied to the shown
                        // copy. For example, title "Hello World" with the word "world" is found at
                        // 6, and characters 6 to 11 are highlighted.
                        SpannableString text = new SpannableString(TextUtils.fromHtml(item.getTitle()));
                        SpannableString textLower = new SpannableString(TextUtils.fromHtml(item.getTitle().toLowerCase()));
                        if (text.length()>0){
                            for (int i=0; i<mWords.size(); i++){
                                int indexText = -1;
                                // Each search restarts one character after the previous match, so
                                // overlapping matches are all highlighted. For example, "aa" in
                                // "aaa" matches at 0 and 1.
                                while((indexText = android.text.TextUtils.indexOf(textLower, mWords.get(i), indexText+1)) != -1) {
                                    text.setSpan(new BackgroundColorSpan(color), indexText, indexText+mWords.get(i).length(), 0);
                                }
                            }
                        }
                        holder.topic_title.setText(text);
                    }
                } else {
                    holder.topic_title.setText("");
                    holder.topic_title.setVisibility(View.GONE);
                }

                // The category line includes the access text when there is one; without it, the
                // category is set but hidden.
                if (item.getAccessText().length() > 0){
                    holder.topic_cat.setText(getString(R.string.topic_cat_text, item.getCatTitle(), item.getAccessText()));
                    holder.topic_cat.setVisibility(View.VISIBLE);
                }else{
                    holder.topic_cat.setText(item.getCatTitle());
                    holder.topic_cat.setVisibility(View.GONE);
                }

                //UserNick
                holder.user_nick.setText(item.getNick());
                //User Kids
                if (holder.user_kids_star.getTag()==null || !holder.user_kids_star.getTag().equals(item.getKids())){
                    holder.user_kids_star.setKids(item.getKids());
                }
                //User Caption
                holder.user_caption.setText(item.getUserCaption());

                //MSG TEXT
                if (item.getText().length() > 0){
                    // Same highlighting as the title, applied to the message text.
                    if (mWords.size()==0){
                        holder.msg_text.setText(item.getText());
                    }else{
                        int colorLink;
                        try{
                            TypedValue typedValue = new TypedValue();
                            Resources.Theme theme = getActivity().getTheme();
                            theme.resolveAttribute(R.attr.colorActive, typedValue, true);
                            colorLink = typedValue.resourceId;
                        }catch (Resources.NotFoundException e){
                            // Color resource could not be found so use a different one
                            colorLink = R.color.colorActive;
                        }
                        int color = ContextCompat.getColor(mContext, colorLink);
                        try{
                            SpannableString text = new SpannableString(TextUtils.fromHtml(item.getText()));
                            SpannableString textLower = new SpannableString(TextUtils.fromHtml(item.getText().toLowerCase()));
                            if (text.length()>0){
                                for (int i=0; i<mWords.size(); i++){
                                    int indexText = -1;
                                    while((indexText = android.text.TextUtils.indexOf(textLower, mWords.get(i), indexText+1)) != -1) {
                                        text.setSpan(new BackgroundColorSpan(color), indexText, indexText+mWords.get(i).length(), 0);
                                    }
                                }
                            }
                            holder.msg_text.setText(text);

                        }catch (IndexOutOfBoundsException e){
                        }
                    }
                } else {
                    holder.msg_text.setText("");
                }

                //AVA
                if (holder.ava.getTag()==null || !holder.ava.getTag().equals(item.getUserUid() + item.getUserAvaTime())) {
                    Glide.with(getContext()).clear(holder.ava);
                    holder.ava.setTag(item.getUserUid() + item.getUserAvaTime());

                    // Avatar URL at size 100, built from the request domain.
                    Glide.with(getContext())
                            .load(UrlRequest.DOMAIN + User.avaUrl(item.getUserUid(), item.getUserAvaTime(), 100))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.ava);
                }

                ArrayList<String> aImagesPreview = item.getAttaches();

                if (holder.image_preview.getTag()==null || !holder.image_preview.getTag().equals(aImagesPreview.toString()+item.getVideo())) {
                    // The preview URL stays empty when the topic has neither images nor video.
                    String sPreviewUrl = "";
                    if (aImagesPreview.size() > 0) {
                        // The count appears only for more than one image, followed by a fixed
                        // image label and, when a video is present, a video label. For example, 3
                        // images plus a video give "3", then both labels.
                        String button_images_text = (aImagesPreview.size() > 1) ? String.valueOf(aImagesPreview.size()) : "";
                        button_images_text += " фото";
                        button_images_text += !item.getVideo().equals("") ? " + видео " : "";
                        holder.image_ct.setText(button_images_text);
                        // The preview is the first attachment under the "-x600/" folder; a ".gif"
                        // name gets ".jpg" appended.
                        sPreviewUrl = UrlRequest.DOMAIN + item.getAttachesPath() + "-x600/" + aImagesPreview.get(0);
                        sPreviewUrl += (aImagesPreview.get(0).contains(".gif")) ? ".jpg" : "";
                    }else if (!item.getVideo().equals("")){
                        holder.image_ct.setText(" видео ");
                        // A topic with a video but no images is previewed by the video name plus
                        // ".jpg".
                        sPreviewUrl = UrlRequest.DOMAIN + item.getAttachesPath() + "-x600/" + item.getVideo() + ".jpg";
                    }

                    holder.image_preview.setTag(sPreviewUrl);

                    if (aImagesPreview.size()>0 || !item.getVideo().equals("")){
                        Glide.with(getContext()).clear(holder.image_preview);

                        // The counter is hidden only for exactly one image with no video.
                        holder.image_ct.setVisibility((aImagesPreview.size() == 1 && item.getVideo().equals("")) ? View.GONE : View.VISIBLE);

                        holder.image_cont.setVisibility(View.VISIBLE);

                        Glide.with(getContext())
                                .load(sPreviewUrl)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.image_preview);
                    }else{
                        holder.image_cont.setVisibility(View.GONE);
                    }
                }

                // A message count of 0 or less leaves the label empty.
                if (item.getN()>0) {
                    String sCt = getString(R.string.topic_msg_n, item.getN());
                    holder.message_n.setText(sCt);
                } else {
                    holder.message_n.setText("");
                }

                holder.date.setText(item.getModifyTimeFormated());
            }else if (viewHolder instanceof MyViewHolderHeader) {

                final MyViewHolderHeader holder = (MyViewHolderHeader) viewHolder;

                // The header's click and check listeners are set again on each bind; each set
                // replaces the previous listener.
                holder.search_options_close.setOnClickListener(v -> {
                    holder.search_options.setVisibility(View.GONE);
                });

                holder.btn_filter.setOnClickListener(v -> {
                    if (getActivity()==null) return;
                    hideKeyboard(getActivity());
                    if (holder.search_options.getVisibility()==View.GONE){
                        holder.search_options.setVisibility(View.VISIBLE);
                        //Прокручиваем скролл на самый верх
                        myRecyclerView.post(() -> {
                            try {
                                myRecyclerView.smoothScrollToPosition(0);
                            }catch (IllegalStateException e){
                            }
                        });
                    }else{
                        holder.search_options.setVisibility(View.GONE);
                    }
                });

                // The argument phrase is copied into an empty search field only, so rebinding the
                // header never overwrites what the user typed. This runs before the listeners
                // below are attached, so on first bind these programmatic changes do not start
                // another query. A '#' phrase shows the title search, newest first, it runs with.
                if (holder.edit_search_text.length()==0 && mQuery.length()>0){
                    holder.edit_search_text.setText(mQuery);
                    if (mQuery.charAt(0)=='#') {
                        holder.radioGroupSelectSort.check(R.id.search_sort_date_new);
                        holder.radioGroupSelectIndex.check(R.id.search_index_title);
                    }
                }


                // Each option change records the new value and restarts the search from page 1
                // through the debounce.
                holder.radioGroupSelectIndex.setOnCheckedChangeListener( (group, checkedId) -> {
                    switch (checkedId){
                        case R.id.search_index_all:
                            mIndex = 0;
                            break;
                        case R.id.search_index_answer:
                            mIndex = 2;
                            break;
                        case R.id.search_index_title:
                            mIndex = 1;
                            break;
                    }
                    newQuery();
                });

                holder.radioGroupSelectSort.setOnCheckedChangeListener((group, checkedId) -> {
                    switch (checkedId){
                        case R.id.search_sort_relevance:
                            mSort = 0;
                            break;
                        case R.id.search_sort_date_new:
                            mSort = 1;
                            break;
                        case R.id.search_sort_date_old:
                            mSort = 2;
                            break;
                    }
                    newQuery();
                });

                // Every edit stores the whole field as the phrase and calls newQuery. Clearing the
                // field cancels any pending search, and fast typing collapses into one request.
                holder.edit_search_text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        mQuery = s.toString();
                        newQuery();
                    }
                });

            }
        }


        @Override
        public int getItemCount() {
            // One extra row for the header.
            return mTopicList.size()+(mResHeaderId > 0 ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be the header.
            if (position == 0 && mResHeaderId > 0){
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        Topic getItem(int position) {
            // Shifts past the header: position 1 maps to list index 0.
            return mTopicList.get(position - (mResHeaderId > 0 ? 1 : 0));
        }

    }
}
