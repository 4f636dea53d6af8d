/*
 * Shows the signed-in user's liked or bookmarked forum messages in a paged, pull-to-refresh list.
 * The TYPE argument picks which one and, through it, the server endpoint. The first onStart runs
 * the first query. Scrolling to the bottom asks for the next page while the server reports more. A
 * pull to refresh empties the list and starts again at page 1. execQuery appends each reply's
 * topics to mTopicList, the one list the fragment and its adapter share. In the likes view a row's
 * like button is toggled at once and rolled back if the server refuses; in the bookmarks view a
 * row is removed only after the server confirms.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.forum.ImageResize;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;

public class ForumTopicListMyLikesFragment extends Fragment {
    /**
     * Key of the int argument read in onCreate. With no arguments, or with arguments lacking this
     * key (getInt then returns 0), the fragment shows likes.
     */
    public static final String TYPE = "type";
    public static final int TYPE_LIKES = 0; // типы запросов (лайки / избранное)
    public static final int TYPE_BOOKMARKS = 1;

    /**
     * Set only in onCreate. It picks the endpoint and whether rows show like controls or a
     * bookmark button, so a recycled row never has to switch between the two modes.
     */
    private int mType = TYPE_LIKES;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView myRecyclerView;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * The same list object is handed to the adapter in onCreateView, so it must be cleared and
     * appended to in place, never replaced.
     */
    private ArrayList<Topic> mTopicList;
    /**
     * One-based page number sent as the "page" parameter. The scroll listener increments it before
     * a query, and refreshItems resets it.
     */
    private int mPage;
    /**
     * Filled from the reply's tl.more flag. It is boxed, so onCreate gives it false before the
     * scroll listener can unbox it.
     */
    private Boolean more;
    /**
     * True while a list request is out; execQuery returns early while it is set, so only one page
     * request runs at a time.
     */
    private boolean mLoading;
    private View mBtnUp;
    /**
     * Running sum of vertical scroll deltas in pixels; the up button shows once it passes 500.
     */
    private int mTotalScrolled = 0;
    private String mUrl;

    /**
     * Set by the first onStart and by refreshItems, so a later onStart leaves the current list
     * alone.
     */
    private boolean mLoaded = false;

    /**
     * Pulls to refresh so far. A reply to a request sent before the latest pull is dropped.
     */
    private int mRefreshes = 0;

    public ForumTopicListMyLikesFragment() {}

    /**
     * Resets to page 1 and empties the list before querying, because execQuery appends results
     * rather than replacing them. A request still loading was for the list just emptied, so page 1
     * is asked for at once. The refresh loads the list itself, so a later start keeps it.
     */
    private void refreshItems() {
        mLoaded = true;
        mPage = 1;
        mTopicList.clear();
        mRecyclerViewAdapter.notifyDataSetChanged();
        // Handlers of requests already sent captured the old count. For example, a page 3 reply
        // arriving after the pull returns early instead of appending to the new page 1 list.
        mRefreshes++;
        mLoading = false;
        this.execQuery();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mPage = 1;
        this.more = false;
        this.mLoading = false;
        this.mTopicList = new ArrayList<>();
        // Arguments are optional; without them mType keeps its TYPE_LIKES default.
        if (getArguments() != null) {
            this.mType = getArguments().getInt(TYPE);
        }
        // Defaults to the likes endpoint; only TYPE_BOOKMARKS switches it, so any other int value
        // also gets the likes list.
        mUrl = "/api/forum/like_list.php";
        if (this.mType == TYPE_BOOKMARKS) {
            mUrl = "/api/forum/bookmark_list.php";
        }

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list_likes, container, false);
        this.mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        this.mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        this.mSwipeRefreshLayout.setOnRefreshListener(this::refreshItems);
        this.myRecyclerView = view.findViewById(R.id.recycler_view);
        // The adapter gets the fragment's own mTopicList, so every change execQuery makes shows
        // after a notify call.
        this.mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), this.mTopicList);
        this.myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // подгрузка следующей страницы при прокрутке до конца списка
        this.myRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // общая прокрутка списка (для отображения кнопки "вверх")
                mTotalScrolled += dy;
                // canScrollVertically(1) is false once the last row is fully shown. Requiring
                // !mLoading and more stops page requests while one is running or after the server
                // said there are no more.
                if (
                        !recyclerView.canScrollVertically(1) && // если уперлись в конец списка
                                !mLoading &&
                                more
                ) {
                    // Cleared before the query so further scroll events at the bottom don't ask
                    // for the same page again. Only a successful reply sets it back, so after a
                    // failed page load a pull to refresh is what loads again.
                    more = false;
                    mPage++; // грузим следующую страницу
                    execQuery();
                }
                // Evaluated on every scroll event, so the button hides again once the user scrolls
                // back within 500 px of the top.
                if (mTotalScrolled > 500) {
                    mBtnUp.setVisibility(View.VISIBLE);
                } else {
                    mBtnUp.setVisibility(View.GONE);
                }
            }
        });
        this.myRecyclerView.setAdapter(this.mRecyclerViewAdapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // кнопка "вверх" (перемотка списка в самый верх)
        this.mBtnUp = view.findViewById(R.id.btn_up);
        // Starts hidden because mTotalScrolled is 0 until the list is scrolled.
        this.mBtnUp.setVisibility(View.GONE);
        // An empty list has nothing to jump to, so the tap is ignored.
        this.mBtnUp.setOnClickListener(v -> {
            if (mTopicList != null && mTopicList.size() > 0) {
                myRecyclerView.scrollToPosition(0);
                // The jump to position 0 isn't counted through dy, so the counter is reset here to
                // keep it in line with the real offset.
                mTotalScrolled = 0;
                mBtnUp.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Later starts keep the current list. Only the first start runs the query.
        if (this.mLoaded) {
            return;
        }

        // Set before querying so that a start arriving while this first request is still out
        // doesn't send a second one.
        this.mLoaded = true;

        this.execQuery();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates menu_empty, which adds nothing shown here; onOptionsItemSelected only handles
        // the toolbar home item.
        inflater.inflate(R.menu.menu_empty, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow acts like the back button; the null check covers a fragment
            // no longer attached to an activity.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one request for page mPage of mUrl with the user's auth cookie and appends the reply
     * to mTopicList. The refresh count captured at send time lets both handlers drop a reply that
     * a later pull to refresh made stale.
     */
    private void execQuery() {
        // Keeps a scroll event and onStart, or two scroll events, from both sending a request
        // while one is out.
        if (this.mLoading) {
            return;
        }
        this.mLoading = true;
        final int refreshes = mRefreshes;
        // The swipe spinner doubles as the progress indicator for page loads, not just for pull to
        // refresh.
        mSwipeRefreshLayout.setRefreshing(true);
        Client client = Client.getInstance(getContext());
        UrlRequest request = new UrlRequest(mUrl, false, client.getAuthCookie());
        request.addUrlParam("page", "" + this.mPage);

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                // This is checked before mLoading is touched. A newer refresh has already cleared
                // mLoading and started its own request, and resetting the flag here would let a
                // third request start alongside it.
                if (refreshes != mRefreshes) {
                    return;
                }
                mLoading = false;
                try {
                    // A null layout means onCreateView never ran, so there is no view to update.
                    if (mSwipeRefreshLayout == null) { // если вышли уже из фрагмента
                        return;
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (result == null) {
                        return;
                    }
                    Client client = Client.getInstance(getContext());
                    // Absent "more" counts as false, so the last page stops further scroll loads.
                    more = result.getJSONObject("tl").has("more") && result.getJSONObject("tl").getBoolean("more");

                    // The "not found" toast fires only for an empty first page; an empty later
                    // page just adds nothing.
                    if ((mPage == 1) && result.getJSONObject("tl").getDouble("ct") == 0) {
                        String text = getString(R.string.msg_not_found);
                        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    // Topics are appended after those already held. For example, if page 1 gave 20
                    // topics, page 2's land at indices 20 and up. A missing atopic_data array
                    // gives null here, and the resulting NullPointerException ends up in the catch
                    // below.
                    for (int i = 0; i < result.getJSONObject("tl").optJSONArray("atopic_data").length(); i ++) {
                        JSONObject o = result.getJSONObject("tl").optJSONArray("atopic_data").getJSONObject(i);
                        Topic t = new Topic(o);
                        mTopicList.add(t);
                    }

                    // обновляем список
                    if (mRecyclerViewAdapter != null) {
                        mRecyclerViewAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignore) {
                }
            }

            @Override
            public void onError(Integer code) {
                // Same staleness rule as onComplete, so an error from an old request shows no
                // toast after a refresh.
                if (refreshes != mRefreshes) {
                    return;
                }
                try {
                    if (mSwipeRefreshLayout == null) { // если вышли уже из фрагмента
                        return;
                    }
                    mSwipeRefreshLayout.setRefreshing(false);

                    mLoading = false;

                    // getString throws IllegalStateException once the fragment is detached; the
                    // catch below swallows it.
                    String errMsg = getString(R.string.msg_error_connection);
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
                } catch (NullPointerException | IllegalStateException ignore) {
                }
            }
        });

        request.exec();
    }

    /**
     * Sets or clears the user's like on message n of topic id. The row changes at once, before the
     * server answers, and is restored if the request fails.
     */
    private void likeHandler(int id, int n, boolean like) {
        Client client = Client.getInstance(getContext());
        UrlRequest request = new UrlRequest("/api/forum/action/like.php", true, client.getAuthCookie());
        request.addUrlParam("id", "" + id);
        request.addUrlParam("n", "" + n);
        request.addUrlParam("like", like ? "1" : "0");

        // находим сообщение, по которому был клик
        int pos = -1;
        // The loop has no break, so if the same id and n appear twice the last match is the one
        // changed.
        if(mTopicList != null && mTopicList.size() > 0) {
            for (int i = 0; i < mTopicList.size(); i ++) {
                if (
                        mTopicList.get(i).getN() == n &&
                                mTopicList.get(i).getId() == id
                ) {
                    pos = i;
                }
            }
        }
        // на всякий пожарный, если сообщение в списке не нашлось
        if (pos < 0) {
            return;
        }

        // The Topic object itself is captured, not its index, so the rollback in the handlers hits
        // this same object even if the list changes before the reply.
        final Topic likedTopic = mTopicList.get(pos);

        long lc = likedTopic.getLikeCt();
        // For example, a count of 4 becomes 5 when liking and 3 when unliking; it is then narrowed
        // to int for setLikes.
        if (like) lc ++; else lc --;
        likedTopic.setLikes(like, (int) lc);

        // обновляем локальный кэш и отображение
        mRecyclerViewAdapter.notifyDataSetChanged();

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                try {
                    if (result == null) {
                        return;
                    }
                    // Any result other than "ok" undoes the change. A like that took 4 to 5 is set
                    // back to inactive with 5 - 1 = 4, and the server's "text" is shown.
                    if (!result.getString("result").equals("ok")) {
                        // запрос не прошел, возвращяем обратно
                        likedTopic.setLikes(!like, (int) (like ? likedTopic.getLikeCt() - 1 : likedTopic.getLikeCt() + 1));
                        mRecyclerViewAdapter.notifyDataSetChanged();
                        String errMsg = result.getString("text");
                        Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignore) {
                }
            }

            @Override
            public void onError(Integer code) {
                try {
                    // возвращяем на предидущее место
                    likedTopic.setLikes(!like, (int) (like ? likedTopic.getLikeCt() - 1 : likedTopic.getLikeCt() + 1));
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    String errMsg = getString(R.string.msg_error_connection);
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
                } catch (NullPointerException | IllegalStateException ignore1) {
                }
            }
        });

        request.exec();
    }

    // позиция сообщения в списке по id темы и номеру сообщения
    public int findPositionForN (int id, int n) {
        int position = -1;
        if(mTopicList != null && mTopicList.size() > 0) {
            for (int i = 0; i < mTopicList.size(); i ++) {
                if (
                        mTopicList.get(i).getId() == id &&
                                mTopicList.get(i).getN() == n
                ) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Removes message n of topic tid from the bookmarks. Unlike likeHandler, the list is left
     * unchanged until the server confirms.
     */
    private void bookmarkRemove (int tid, int n) {
        Client client = Client.getInstance(getContext());
        UrlRequest request = new UrlRequest("/api/forum/action/bookmark.php", true, client.getAuthCookie());
        request.addUrlParam("id", "" + tid);
        request.addUrlParam("n", "" + n);

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                try {
                    if (result == null) {
                        return;
                    }
                    if (result.getString("result").equals("ok")) {
                        // The index is looked up when the reply arrives, not when the request is
                        // sent, because other removals or a refresh may have shifted rows
                        // meanwhile.
                        int position = findPositionForN (tid, n);
                        if (position >= 0) {
                            mTopicList.remove(position);
                            // notifyItemRemoved updates only that row, so the rows below slide up
                            // without rebinding the whole list.
                            mRecyclerViewAdapter.notifyItemRemoved(position);
                        }
                    }
                    else {
                        // A refused removal keeps the row and shows the server's "text" centered
                        // on screen.
                        String errMsg = result.getString("text");
                        Toast toast = Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignore) {
                }
            }

            @Override
            public void onError(Integer code) {
                try {
                    String errMsg = getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignore1) {
                }
            }
        });

        request.exec();
    }


    /**
     * Внутренний класс - адаптер списка обсуждений
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * mResHeaderId is final and set to 0 in the only constructor, so no header offset is ever
         * added and every row is TYPE_ITEM.
         */
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        /**
         * Shadows the fragment's field but holds the very list passed in from onCreateView.
         */
        final ArrayList<Topic> mTopicList;
        final Context mContext;
        private final int mResHeaderId;

        RecyclerViewAdapter (Context context, ArrayList<Topic> topicList) {
            this.mContext = context;
            this.mTopicList = topicList;
            this.mResHeaderId = 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same layout whatever viewType is, since no header row is ever
            // produced.
            View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_topic_list_element_like, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            MyViewHolder myHolder = (MyViewHolder) holder;
            final Topic topic = getItem(position);

            // The background is set on every bind, so recycled rows all look the same.
            myHolder.background.setBackgroundResource(R.drawable.message_list_background);

            // название темы
            if (topic.getTitle().length() > 0) {
                myHolder.topic_title.setText(topic.getTitle());
            } else {
                myHolder.topic_title.setText("");
            }

            // категория / канал
            if (topic.getAccessText().length() > 0) {
                myHolder.topic_cat.setText(getString(R.string.topic_cat_text, topic.getCatTitle(), topic.getAccessText()));
            } else {
                myHolder.topic_cat.setText(topic.getCatTitle());
            }

            // ник пользователя
            myHolder.user_nick.setText(topic.getNick());

            // значок детей пользователя
            if (
                    (myHolder.user_kids_star.getTag() == null) ||
                            (!myHolder.user_kids_star.getTag().equals(topic.getKids()))
            ) {
                myHolder.user_kids_star.setKids(topic.getKids());
            }

            // подпись пользователя
            myHolder.user_caption.setText(topic.getUserCaption());

            // текст сообщения
            if (topic.getText().length() > 0) {
                myHolder.msg_text.setText(topic.getText());
            } else {
                myHolder.msg_text.setText("");
            }

            // аватарка пользователя
            if (
                    (myHolder.ava.getTag() == null || !myHolder.ava.getTag().equals(topic.getUserUid() + topic.getUserAvaTime()))
            ) {
                // Cancels any load still running for this view's previous row, so it cannot land
                // after the new avatar.
                Glide.with(getContext()).clear(myHolder.ava);
                myHolder.ava.setTag(topic.getUserUid() + topic.getUserAvaTime());
                Glide
                        .with(getContext())
                        .load(UrlRequest.DOMAIN + User.avaUrl(topic.getUserUid(), topic.getUserAvaTime(), 100))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(myHolder.ava);
            }

            // изображения в сообщении
            final ArrayList<String> attaches = topic.getAttaches();
            // The tag is the attachment list's string form, so equal lists on a recycled view skip
            // both the visibility changes and the reload.
            if (
                    (myHolder.image_cont.getTag() == null) ||
                            (!myHolder.image_cont.getTag().equals(attaches.toString()))
            ) {
                myHolder.image_cont.setTag(attaches.toString());
                if (attaches.size() > 0) {
                    Glide.with(getContext()).clear(myHolder.image_preview);
                    // The count label shows only for more than one attachment, e.g. 3 gives "3
                    // фото" made visible, while 1 hides it.
                    myHolder.image_ct.setText(attaches.size() > 1 ? attaches.size() + " фото" : "");
                    myHolder.image_ct.setVisibility(attaches.size() > 1 ? View.VISIBLE : View.GONE);
                    myHolder.image_cont.setVisibility(View.VISIBLE);
                    Glide
                            .with(getContext())
                            .load(UrlRequest.DOMAIN + topic.getAttachesPath() + "-x600/" + attaches.get(0) + (attaches.get(0).contains(".gif") ? ".jpg" : ""))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(myHolder.image_preview);
                } else {
                    myHolder.image_cont.setVisibility(View.GONE);
                }
            }

            // видео
            if (
                    (myHolder.video_cont.getTag() == null) ||
                            (!myHolder.video_cont.getTag().equals(topic.getVideo()))
            ) {
                // The size label is cleared first so an empty video string leaves no old size
                // behind on a recycled row.
                myHolder.video_size.setText("");
                myHolder.video_cont.setTag(topic.getVideo());
                if (!topic.getVideo().equals("")) {
                    Glide.with(getContext()).clear(myHolder.video_preview);
                    // Bytes are divided by 1024 * 1024 as a float, e.g. 5242880 gives 5.0 for the
                    // size_mb format.
                    myHolder.video_size.setText(mContext.getString(R.string.size_mb, topic.getVideoSize() / (1024 * 1024f)));
                    myHolder.video_cont.setVisibility(View.VISIBLE);
                    Glide
                            .with(getContext())
                            .load(UrlRequest.DOMAIN + topic.getAttachesPath() + "-x600/" + topic.getVideo() + ".jpg")
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(myHolder.video_preview);
                } else {
                    myHolder.video_cont.setVisibility(View.GONE);
                }
            }

            // A message number of 0 or less leaves the label blank.
            if (topic.getN() > 0) {
                myHolder.message_n.setText(getString(R.string.topic_msg_n, topic.getN()));
            } else {
                myHolder.message_n.setText("");
            }
            myHolder.date.setText(topic.getModifyTimeFormated());

            // лайками помечены
            if (mType == TYPE_LIKES) {
                myHolder.like_cont.setVisibility(View.VISIBLE);
                if (topic.getLikeActive()) {
                    myHolder.like_btn.setVisibility(View.GONE);
                    myHolder.like_btn_active.setVisibility(View.VISIBLE);
                    // Tapping an active like removes it; tapping the inactive button below adds
                    // one.
                    myHolder.like_btn_active.setOnClickListener(v -> {
                        likeHandler(topic.getId(), topic.getN(), false);
                    });
                    // A long press opens the list of users who liked this message only when the
                    // count is above 0. It always returns true, so no plain click follows.
                    myHolder.like_btn_active.setOnLongClickListener(v -> {
                        // диалоговое окно со списком пользователей, которые поставили лайк
                        if (topic.getLikeCt() > 0 && getActivity() != null) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            LikeUserListDialog dialogFragment = LikeUserListDialog.newInstance(topic.getId(), topic.getN());
                            dialogFragment.setTargetFragment(ForumTopicListMyLikesFragment.this, 300);
                            dialogFragment.show(fm, "fragment_like_list");
                        }
                        return true;
                    });
                } else {
                    myHolder.like_btn.setVisibility(View.VISIBLE);
                    myHolder.like_btn_active.setVisibility(View.GONE);
                    myHolder.like_btn.setOnClickListener(v -> {
                        likeHandler(topic.getId(), topic.getN(), true);
                    });
                    myHolder.like_btn.setOnLongClickListener(v -> {
                        // диалоговое окно со списком пользователей, которые поставили лайк
                        if (topic.getLikeCt() > 0 && getActivity() != null) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            LikeUserListDialog dialogFragment = LikeUserListDialog.newInstance(topic.getId(), topic.getN());
                            dialogFragment.setTargetFragment(ForumTopicListMyLikesFragment.this, 300);
                            dialogFragment.show(fm, "fragment_like_list");
                        }
                        return true;
                    });
                }
                // A count of 0 shows nothing rather than "0".
                if (topic.getLikeCt() > 0) {
                    myHolder.like_ct_text.setText(String.valueOf(topic.getLikeCt()));
                } else {
                    myHolder.like_ct_text.setText("");
                }
            }

            // избранное
            else {
                // The bookmark button asks the server to drop this message; the row goes away only
                // after it confirms.
                myHolder.bookmarks_cont.setVisibility(View.VISIBLE);
                myHolder.bookmark_btn.setOnClickListener(v -> {
                    bookmarkRemove(topic.getId(), topic.getN());
                });
            }
        }

        @Override
        public int getItemCount() { return mTopicList.size() + (mResHeaderId > 0 ? 1 : 0);}

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && mResHeaderId > 0) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        /**
         * Maps a row position to a list index; with no header the two are the same.
         */
        Topic getItem(int position) { return mTopicList.get(position - (mResHeaderId > 0 ? 1 : 0)); }

        /**
         * Holds one row's views, found once in the constructor so binding doesn't search the
         * layout again. A tap anywhere on the row opens the message.
         */
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final LinearLayout background;
            final ImageView ava;
            final TextView message_n;
            final RelativeLayout image_cont;
            final TextView image_ct;
            final ImageResize image_preview;
            final RelativeLayout video_cont;
            final ImageView video_preview;
            final TextView video_size;
            final TextView topic_title;
            final TextView topic_cat;
            final TextView msg_text;
            final TextView date;
            final TextView user_nick;
            final TextView user_caption;
            final UserKidsView user_kids_star;
            final View like_btn;
            final View like_btn_active;
            final TextView like_ct_text;
            final LinearLayout like_cont;
            final View bookmark_btn;
            final LinearLayout bookmarks_cont;

            MyViewHolder(View itemView) {
                super(itemView);
                // Tapping the row outside the like and bookmark buttons, which have their own
                // listeners, calls onClick below.
                itemView.setOnClickListener(this);

                this.background = itemView.findViewById(R.id.background);
                this.ava = itemView.findViewById(R.id.ava);
                this.message_n = itemView.findViewById(R.id.message_n);
                this.image_cont = itemView.findViewById(R.id.image_cont);
                this.image_ct = itemView.findViewById(R.id.image_ct);
                this.image_preview = itemView.findViewById(R.id.image_preview);
                this.video_cont = itemView.findViewById(R.id.video_cont);
                this.video_preview = itemView.findViewById(R.id.video_preview);
                this.video_size = itemView.findViewById(R.id.video_size);
                this.topic_title = itemView.findViewById(R.id.topic_title);
                this.topic_cat = itemView.findViewById(R.id.topic_cat);
                this.msg_text = itemView.findViewById(R.id.message_text);
                this.date = itemView.findViewById(R.id.date);
                this.user_nick = itemView.findViewById(R.id.user_nick);
                this.user_caption = itemView.findViewById(R.id.user_caption);
                this.user_kids_star = itemView.findViewById(R.id.user_kids_star);
                this.like_btn = itemView.findViewById(R.id.like_btn);
                this.like_btn_active = itemView.findViewById(R.id.like_btn_active);
                this.like_ct_text = itemView.findViewById(R.id.like_ct_text);
                this.like_cont = itemView.findViewById(R.id.like_cont);
                this.bookmark_btn = itemView.findViewById(R.id.bookmark_btn);
                this.bookmarks_cont = itemView.findViewById(R.id.bookmarks_cont);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // A row being removed or animated has no position.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Goes through the adapter's getItem so any header offset is applied the same way
                // as when binding.
                Topic topic = mRecyclerViewAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), ForumTopicActivity.class);
                // ForumTopicActivity gets the topic id and message number, the same pair used to
                // find rows in this list.
                intent.putExtra("id", topic.getId());
                intent.putExtra("n", topic.getN());
                startActivity(intent);
            }
        }
    }
}
