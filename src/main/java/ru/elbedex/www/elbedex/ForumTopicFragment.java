/*
 * Displays one forum topic as a scrolling list of messages and lets a signed-in user answer it
 * with text, keyboard stickers, photos, video, an audio file or a voice recording. execQueryUpdate
 * fetches the topic, rebuilds mTopic and merges the returned messages into mMessageList, where a
 * message's index is its number N minus the first held N; findPositionForN, search, likes, the
 * audio player and the adapter all rely on that mapping. onStart requests data, and the reply
 * calls updateList, which subscribes to EventBus; bus events then ask for incremental updates,
 * while onStop unsubscribes and keeps the draft. Every send and every topic or message action is a
 * UrlRequest whose callbacks touch views, so each reply handler swallows the exceptions a detached
 * fragment would throw. Sending needs mTopic, which exists only after the first successful load.
 */
package ru.elbedex.www.elbedex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.esafirm.imagepicker.model.Image;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import ru.elbedex.www.elbedex.adapters.RecyclerNickAdapter;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.ImageResize;
import ru.elbedex.www.elbedex.forum.InputDraw;
import ru.elbedex.www.elbedex.forum.LikeBtn;
import ru.elbedex.www.elbedex.forum.LikeState;
import ru.elbedex.www.elbedex.forum.SwipeReply;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.note.NoticeData;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import ru.elbedex.www.elbedex.utils.SaveFileToDownloads;

/**
 * Shows one forum topic as a list of messages and handles the callbacks from the quote dialog and
 * the nick search dialog.
 * Shows one forum topic and handles its actions: search, subscribe, remove, block, and disabling
 * anonymity. Each action sends a request and reports the server's "text" in a centred toast.
 */
public class ForumTopicFragment extends Fragment implements ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener, UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {

    /**
     * Keys of the result Intent handed back to the calling activity. onBackPress, the topic
     * removal flows and violationSend write these same strings as literals instead of using the
     * constants, so renaming a value here means changing those literals too, or the caller will
     * stop finding the extras.
     */
    public final static String RESULT_TOPIC_CHANGED = "topic_changed";
    public final static String RESULT_TOPIC_CHANGED_CTM = "topic_changed_ctm";
    public final static String RESULT_TOPIC_REMOVED = "topic_removed";
    public final static String RESULT_TOPIC_CHANGED_SUBSCRIBE = "topic_changed_subscribe";

    /**
     * Argument keys read once in onCreate. TOPIC_ID selects the topic that every request sends as
     * "id"; MSG_N names a message number to scroll to after the first load.
     */
    public final static String TOPIC_ID = "topic_id";
    public final static String MSG_N = "msg_n";

    /**
     * Stays 0 when the fragment has no arguments; every request then asks for topic 0, and the
     * draft key becomes "topic0".
     */
    public int mTopicId = 0;
    /**
     * -1 means no requested message. When arguments exist but lack MSG_N, getInt returns 0, which
     * the first load treats as a request with nothing to scroll to, so the unread-based scroll
     * target is skipped as well.
     */
    public int mMsgN = -1;
    /**
     * Subscription state. Taken from the topic on the first load and afterwards only from
     * subscribe replies, so later topic refreshes do not overwrite it.
     */
    public Boolean mSubscribe = false;

    /**
     * Number of the first unread message, set on the first load when some messages are unread; the
     * row whose N equals it shows the new-messages marker. 0 means no marker.
     */
    private int mNewP = 0;
    /**
     * Set by the keyboard visibility listener. The recycler's touch listener uses it to let a tap
     * close the keyboard, and onResume uses it to reopen the keyboard.
     */
    private boolean mKeyboardOpened = false;
    /**
     * Blocks a second topic request while one is in flight. Both reply callbacks clear it at their
     * end, including after a parse failure.
     */
    public boolean mLoading = false;

    /**
     * Quote target sent with each message as "cit" and "forn". Reply gestures set mCitId to the
     * quoted N and mCitText to empty; a successful send or the cancel button resets both.
     */
    private String mCitText = "";
    private int mCitId = 0;

    /**
     * True from construction and again after every onStop. It makes the next onStart refresh, and
     * while it is true updateList will not register on EventBus.
     */
    private boolean needUpdateOnStart = true;

    /**
     * True until the first successful topic reply. That reply sets the title, the diary form, the
     * hint, the background and the initial scroll position, then clears it.
     */
    public boolean mFirst = true;

    /**
     * Highest message number already given the slide-in animation. The first load sets it to the
     * topic's message count so the initial rows do not animate; later rows animate once each.
     */
    public int mLastAnimated = 0;
    /**
     * Highest message number the user has scrolled past. It only grows, and it is the baseline for
     * the unread count on the down arrow.
     */
    public int mLastReadMsg = 0;

    /**
     * Lower-cased search query; empty means no search. Rows highlight it and searchUp/searchDown
     * match it against lower-cased text and nicks.
     */
    private String mSearchText = "";

    /**
     * True between onStop and onStart. While set, the scroll listener skips the arrow logic and
     * new messages do not auto-scroll the list.
     */
    private boolean frozen = false;

    public RichContentEditText emojiconEditText;


    private TextView mDateBlock;

    /**
     * mTimerUpdates fires a deferred refresh 500 ms later; mTimerDate hides the floating date one
     * second after the last scroll update. Each is cancelled and replaced rather than reused.
     */
    private Timer mTimerUpdates;
    private Timer mTimerDate;

    private ImageView mSubmitButton;
    private ImageView mAttachBtn;
    private ImageView mRecordButton;
    /**
     * User ids reported online by the last topic reply; rows show the online dot when their
     * author's uid is in this list.
     */
    private ArrayList<Integer> mAUserOnline;
    /**
     * Images picked for the next message. It is replaced by the picker's list on return, cleared
     * after a reply to a send, and also keeps the submit button visible while the text is empty.
     */
    private ArrayList<Image> mImages;
    /**
     * File path of a picked video, set from the picker result and cleared after a reply to a send.
     */
    private String mVideoAttach;
    public Topic mTopic;

    /**
     * Request codes for startActivityForResult. Photo, video and audio results are posted at once
     * by clicking submit; an edit result is consumed without further action.
     */
    private final static int REQUEST_CODE_PHOTO = 1;
    private final static int REQUEST_CODE_VIDEO = 2;
    private final static int REQUEST_CODE_AUDIO = 3;
    private final static int REQUEST_CODE_EDIT = 4;

    /**
     * Draft text. Loaded from InputDraw in onCreate, refreshed in onStop and on submit, written
     * back in onDestroy, and used by a failed send to restore the input field.
     */
    private String mInput;

    public LinearLayoutManager mLlm;

    private ImageView mBackgroundView;
    private ImageView mBackgroundMyView;

    private LinearLayout mFormMainCont;
    private RelativeLayout mFormDiary;

    /**
     * Message author uid to nick, filled while merging messages. showWrite uses it to name who is
     * typing; anonymous authors (uid 0) are never added.
     */
    private SparseArray<String> mAUserNick;
    /**
     * Like state per message number. Filled from each topic reply, created lazily as all-zero by
     * getLikeState, and changed optimistically by likeHandler.
     */
    private SparseArray<LikeState> mALikes;

    /**
     * The same list instance is handed to the adapter, so every change made here must be followed
     * by a notify call for the recycler to show it.
     */
    public ArrayList<ForumMessage> mMessageList;
    /**
     * Entries of the horizontal nick bar under the input. showUserSearchButton rebuilds it from
     * the client's nick cache each time '@' is typed.
     */
    public ArrayList<String> mNickList;

    public RecyclerView myRecyclerView;
    public RecyclerNickAdapter mRecyclerNickViewAdapter;
    public RecyclerView myRecyclerNickView;
    public RecyclerViewAdapter mRecyclerViewAdapter;
    private Unregistrar mUnregistrar;

    private TextView mWrittingBlock;
    private View mCitCont;
    private TextView mCitTextInp;

    /**
     * Limits typing notifications to one per 20 seconds; afterTextChanged sets it and a delayed
     * Handler post clears it.
     */
    private boolean mWriteLock;

    private View mSubmitLoader;
    private View mBtnUp;
    private View mBtnDown;
    private TextView mBtnDownText;
    private RelativeLayout mAudioPanel;
    private ImageView mAudioCloseBtn;
    private ImageView mAudioPlayBtn;
    private ImageView mAudioPauseBtn;
    private View mAudioLoader;
    private SeekBar mAudioProgressBar;
    private TextView mAudioLablel;
    private Uri mAudioAttach;
    private Button mAudioSpeedBtn;

    private Menu mMenu;

    /**
     * Static, so it holds the path of the last recording of any instance; startRecord always sets
     * it to the same file in the app's files directory.
     */
    private static String mRecordFileName;
    private Button mBtnRecordCancel;
    private TextView mRecordStatusTV;
    private ImageView mBtnRecordImg;
    private Animation mRecordAnim;
    /**
     * True from the start of a recording until cancelRecord. stopRecord does not clear it, so the
     * submit path relies on the reply handler's cancelRecord to reset it.
     */
    private Boolean mRecord = false;

    private MediaPlayer mPlayer = null;
    /**
     * Number of the message whose audio is loaded into mPlayer, or -1. The progress runnable stops
     * once it is negative, and rows compare it with their N to pick the play or pause icon.
     */
    private int mPlayerId = -1;
    private MediaRecorder mRecorder = null;

    /**
     * Net subscribe changes made here, +1 per subscribe and -1 per unsubscribe, returned to the
     * caller by onBackPress.
     */
    private int mSubscribeChange = 0;

    /**
     * Full display width in pixels; a message bubble with attachments is made 70% of it wide.
     */
    private int mScreenWidth = 0;

    /**
     * Highest message number seen in bus events, keyed by topic id. get returns 0 for a missing
     * key, so the first event with N above 0 always passes.
     */
    private final SparseIntArray mForumLastMsg = new SparseIntArray();

    /**
     * Bound to the looper of the thread that creates the fragment; the audio progress runnable
     * reposts itself through it every second.
     */
    private final Handler mHandler = new Handler();

    /**
     * Whether a topic background is shown. setBackground compares it with the topic's flag to
     * decide whether to load or clear, and a true value makes a new image cross-fade.
     */
    private boolean mTopicBgEnabled = false;

    /**
     * Time of the last topic request start, in milliseconds; non-forced refreshes within 500 ms of
     * it are deferred.
     */
    private long mLastCheck = 0L;

    /**
     * Index of the current search hit; searchNew sets it to the list size so that the first
     * searchUp checks the last message first.
     */
    private int mSearchLastIndex = 0;

    /**
     * Scroll position estimate at the last counted move; -1 means no baseline, and the next scroll
     * event only records one.
     */
    private long lasty =-1L;
    /**
     * Scroll direction counter clamped to -3..3: positive after moves toward the end, negative
     * after moves toward the start. Values beyond ±1 switch the arrows.
     */
    private long scrollst = 0;

    /**
     * Count shown on the down arrow: last held N minus mLastReadMsg. updateBtnDown keeps it and
     * the scroll listener keeps the arrow visible while it is positive.
     */
    private int mNewMsgs = 0;

    public ForumTopicFragment() {
        // Required empty public constructor
    }


    /**
     * Returns whether the input method hid a keyboard, and false when no input method manager is
     * available. When nothing has focus, a new unattached View supplies the window token argument.
     * The recycler's touch listener consumes the touch only when this returns true.
     */
    private static boolean hideKeyboard(Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View v = activity.getCurrentFocus();
            if (v == null) {
                v = new View(activity);
            }
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables onCreateOptionsMenu, which builds search and the topic actions.
        setHasOptionsMenu(true);

        // Collections are created here, before onCreateView, because the adapter and the listeners
        // there capture these references.
        mMessageList = new ArrayList<>();
        mNickList = new ArrayList<>();
        mAUserOnline = new ArrayList<>();
        mAUserNick = new SparseArray<>();
        mALikes = new SparseArray<>();

        mAudioAttach = null;

        mImages = new ArrayList<>();
        mVideoAttach = null;

        if (getArguments() != null) {
            mTopicId = getArguments().getInt(TOPIC_ID);
            // getInt gives 0 for a missing key, so an argument bundle without MSG_N turns the
            // default -1 into 0.
            mMsgN = getArguments().getInt(MSG_N);
        }

        // The draft key is "topic" plus the id; onDestroy saves under the same key, so each topic
        // keeps its own unsent text.
        mInput = InputDraw.get(getContext(), "topic" + mTopicId);
    }


    @Override
    public void onDestroy() {

        // Stops and deletes any recording in progress before the fragment goes away, and clears
        // the keep-screen-on flag.
        cancelRecord();

        // The draft is written back only once the topic has loaded, so a fragment destroyed before
        // its first successful reply leaves the stored draft as it was. The player is released
        // inside the same guard.
        if (mTopic != null) {
            try {
                InputDraw.save(getContext(), "topic" + mTopicId, mInput);
                if (mPlayer != null) {
                    mPlayer.release();
                }
            } catch (NullPointerException e) {
            } catch (IllegalStateException e) {
            } catch (OutOfMemoryError e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {

        // Events are not received while stopped; the next onStart refresh reaches updateList,
        // which registers again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Forces a full refresh on the next onStart, and until then stops updateList from
        // registering on EventBus, even if a reply arrives while stopped.
        needUpdateOnStart = true;

        frozen = true;

        // The field's current text becomes the draft that onDestroy persists.
        mInput = (emojiconEditText.getText() == null) ?
                "" : emojiconEditText.getText().toString();


        // Drops the keyboard listener registered in onStart, so each start registers exactly one.
        if (mUnregistrar != null) {
            mUnregistrar.unregister();
        }

        try {
            // A playing message is paused, not released: the panel keeps the player and the row is
            // rebound with the "player" payload to show the play icon.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
                mAudioPauseBtn.setVisibility(View.GONE);
                mAudioPlayBtn.setVisibility(View.VISIBLE);

                int position = findPositionForN(mPlayerId);
                if (position >= 0) {
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                }
            }
        } catch (IllegalStateException e) {
        }

        super.onStop();
    }

    @Override
    public void onStart() {

        super.onStart();

        frozen = false;

        // Both branches issue the same forced refresh; together they refresh on the first start
        // and after any stop. needUpdateOnStart starts true, so mFirst adds no further case.
        if (mFirst) {
            execQueryUpdate(true);
        } else {
            if (needUpdateOnStart) {
                execQueryUpdate(true);
            }
        }

        // Cleared after the request is issued but before its reply arrives, so updateList, called
        // from the reply, sees false and registers on EventBus.
        needUpdateOnStart = false;

        // Posts events for other subscribers: one socket check and one ClearOneNoteEvent per
        // notice type for this topic (response, subscription, mention).
        EventBus.getDefault().post(new SocketCheckEvent());

        EventBus.getDefault().post(new ClearOneNoteEvent(mTopicId, NoticeData.TYPE_NEW_RESPONSE));
        EventBus.getDefault().post(new ClearOneNoteEvent(mTopicId, NoticeData.TYPE_NEW_SUBSCRIBE));
        EventBus.getDefault().post(new ClearOneNoteEvent(mTopicId, NoticeData.TYPE_FORUM_MENTION));

        if (getActivity() != null) {
            // The listener only records the state; the else branch always leaves mKeyboardOpened
            // false.
            mUnregistrar = KeyboardVisibilityEvent.registerEventListener(
                getActivity(),
                isOpen -> {
                    if (isOpen) {
                        mKeyboardOpened = true;
                    } else {
                        if (mKeyboardOpened) {
                            mKeyboardOpened = false;
                        }
                    }
                }
            );
        }

        // For guests mAudioPanel was never bound and the NullPointerException is swallowed;
        // otherwise a panel without a player is hidden.
        try {
            if (mPlayer == null) {
                mAudioPanel.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the keyboard 100 ms after resuming if it was open at the last visibility change,
        // giving the view time to be focusable again.
        if (mKeyboardOpened) {
            emojiconEditText.postDelayed(this::openKeyboard, 100);
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {


        View rootView = inflater.inflate(
                R.layout.fragment_message_list,
                parent,
                false);

        // Resources.getSystem() gives the metrics of the whole display, not of this window; the
        // width sets the bubble width of rows with attachments.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;

        myRecyclerView = rootView.findViewById(R.id.recycler_view);
        // The adapter wraps mMessageList itself, so appending to that list and notifying the
        // adapter is how rows are added.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mMessageList);

        mDateBlock = rootView.findViewById(R.id.date_block);

        mLlm = new LinearLayoutManager(getActivity());
        myRecyclerView.setLayoutManager(mLlm);
        // While the keyboard is open, a touch on the list first tries to hide it; if that worked
        // the touch is consumed, otherwise it is treated as a click and passed on. With the
        // keyboard closed, touches always pass on.
        myRecyclerView.setOnTouchListener((v, event) -> {
            if (getActivity() != null && mKeyboardOpened) {
                boolean keyboardHidden = hideKeyboard(getActivity());
                if (!keyboardHidden) {
                    v.performClick();
                }
                return keyboardHidden;
            } else {
                v.performClick();
                return false;
            }
        });
        // When the list's bottom edge moves up, for example as the keyboard opens, the content is
        // scrolled by the same amount to keep the lowest rows in view. Example: bottom 1800
        // becoming 1100 gives change 700 and scrollBy(0, 700). A growing list gives a negative
        // change, which is ignored.
        myRecyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

            int change = oldBottom - bottom;
            if (Math.abs(change) > 0) {
                myRecyclerView.post(() -> {
                    // if keyboard show
                    if(change > 0) myRecyclerView.scrollBy(0, change);
                });
            }
        });
        myRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The date block updates while dragging, while settling only if it is already
                // visible, or after sustained scrolling toward the start (counter below -1).
                if (myRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING ||
                        (myRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING && mDateBlock.getVisibility() == View.VISIBLE) ||
                        scrollst < -1)
                    updateDate();

                // Every scroll, even while frozen, lets updateBtnDown advance the last-read mark
                // and the unread count.
                updateBtnDown();

                if (frozen) return;

                if (mRecyclerViewAdapter.getItemCount() == 0) return;
                // The arrow logic runs only for lists of 16 or more rows, or lists whose first row
                // is not the opening post (N 0).
                if (!(mRecyclerViewAdapter.getItemCount() >= 16 ||
                        mRecyclerViewAdapter.getItem(0).getN() != 0)) return;

                int first = mLlm.findFirstVisibleItemPosition();
                View firstView = myRecyclerView.getChildAt(0);
                if (firstView == null) return;

                int last = mLlm.findLastVisibleItemPosition();

                // Within two items of either end, both arrows are hidden and the direction counter
                // and its baseline reset. The down arrow stays if there are unseen new messages.
                if (first < 2 || mRecyclerViewAdapter.getItemCount() - 1 - last < 2) {
                    if (mNewMsgs == 0) mBtnDown.setVisibility(View.GONE);
                    mBtnUp.setVisibility(View.GONE);
                    scrollst = 0;
                    lasty = -1;

                } else {
                    // A rough scroll position: the first row's hidden part plus padding plus the
                    // last visible index times the first row's height. Only differences matter.
                    // Example: top -40, padding 0, last 20, height 150 gives 40 + 3000 = 3040.
                    long top = -firstView.getTop() + mLlm.getPaddingTop() + (long) last * firstView.getHeight();

                    // The first qualifying event only records the baseline, so direction is judged
                    // from the second event on.
                    if (lasty == -1) {
                        lasty = top;
                        return;
                    }

                    // Moves under 50 px return before the baseline is updated, so slow scrolling
                    // adds up until it crosses 50 px and then counts as one step.
                    if (Math.abs(top - lasty) < 50) return;

                    // Each counted move shifts the counter one step toward its direction; the
                    // clamp means at most a few steps are needed to reverse it. Example: from 3,
                    // three moves toward the start reach 0 and then -1, and a fourth makes -2 and
                    // switches the arrows.
                    scrollst += top - lasty > 0 ? 1 : -1;

                    if (scrollst > 3) scrollst = 3;
                    if (scrollst < -3) scrollst = -3;

                    // Moving toward the end: the up arrow hides, and the down arrow shows only
                    // when more than four rows lie below the last visible one. Moving toward the
                    // start: the up arrow shows once the first visible row is past index 2, and
                    // the down arrow hides.
                    if (scrollst > 1) {
                        mBtnUp.setVisibility(View.GONE);
                        if (last < mRecyclerViewAdapter.getItemCount() - 5) {
                            mBtnDown.setVisibility(View.VISIBLE);
                        } else mBtnDown.setVisibility(View.GONE);
                    } else if (scrollst < -1) {
                        if (first > 2) mBtnUp.setVisibility(View.VISIBLE);
                        else mBtnUp.setVisibility(View.GONE);
                        mBtnDown.setVisibility(View.GONE);
                    }
                    // Unseen new messages override the hiding above and keep the down arrow
                    // visible.
                    if (mNewMsgs > 0) mBtnDown.setVisibility(View.VISIBLE);

                    lasty = top;
                }
            }
        });
        myRecyclerView.setAdapter(mRecyclerViewAdapter);

        // Swiping a row opens the keyboard and, for any message other than the opening post, sets
        // that message as the quote target and shows its author's nick in the quote bar. mCitText
        // is emptied, so no quoted text is sent as "cit".
        SwipeReply swipeHandler = new SwipeReply(getActivity(), position -> {
            openKeyboard();
            if (mMessageList.size() > 0 && mMessageList.get(position).getN() > 0) {
                mCitId = mMessageList.get(position).getN();
                mCitText = "";

                mCitCont.setVisibility(View.VISIBLE);
                mCitTextInp.setText(mMessageList.get(position).getNick());
            }
        });

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(myRecyclerView);

        myRecyclerNickView = rootView.findViewById(R.id.recycler_nick_view);
        myRecyclerNickView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        // Choosing the literal entry that showUserSearchButton puts first (and last when the list
        // is long) opens the nick search dialog; any other nick is added to the client's cache and
        // inserted at the caret with a trailing space.
        mRecyclerNickViewAdapter = new RecyclerNickAdapter(getContext(), mNickList, nick -> {
            if (nick.equals("Поиск")) {
                UserSearchNickDialogFragment dialog = new UserSearchNickDialogFragment(this);
                dialog.show();
            } else {
                Client.getInstance(getContext()).addNickCache(nick);
                insertAtCarret(nick + " ");
            }
        });
        myRecyclerNickView.setAdapter(mRecyclerNickViewAdapter);

        mRecordButton = rootView.findViewById(R.id.record_btn);
        mRecordStatusTV = rootView.findViewById(R.id.record_status);
        mBtnRecordImg = rootView.findViewById(R.id.record_img);
        mBtnRecordCancel = rootView.findViewById(R.id.btn_record_cancel);

        mAttachBtn = rootView.findViewById(R.id.btn_camera);
        mAttachBtn.setOnClickListener(v -> {

            // Without read permission the button does nothing; getReadPermissions decides whether
            // to ask.
            if(!AppPermissions.getReadPermissions(getActivity())) return;

            BottomSheetDialog attachMenu = new BottomSheetDialog(getContext());
            attachMenu.setContentView(R.layout.fragment_attach_context_menu);
            attachMenu.setCanceledOnTouchOutside(true);

            LinearLayout llButVideo = attachMenu.findViewById(R.id.ll_video);
            LinearLayout llButPhoto = attachMenu.findViewById(R.id.ll_photo);
            LinearLayout llButAudio = attachMenu.findViewById(R.id.ll_audio);

            // The menu is only wired and shown when the photo and video rows are found. Photo and
            // video also carry the current draft as "msg".
            if (llButPhoto != null && llButVideo != null) {
                llButVideo.setOnClickListener(v1 -> {
                    attachMenu.dismiss();
                    Intent i = new Intent(getActivity(), ChooseVideoActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("msg", emojiconEditText.getText().toString());
                    i.putExtras(extras);

                    startActivityForResult(i, REQUEST_CODE_VIDEO);
                });

                llButPhoto.setOnClickListener(v1 -> {
                    attachMenu.dismiss();

                    Intent i = new Intent(getActivity(), ChoosePhotoActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("msg", emojiconEditText.getText().toString());
                    i.putExtras(extras);

                    startActivityForResult(i, REQUEST_CODE_PHOTO);
                });

                // The audio picker gets no draft and returns only a Uri, so the audio is sent with
                // whatever text is in the field at return time.
                llButAudio.setOnClickListener(v1 -> {
                    attachMenu.dismiss();

                    Intent i = new Intent(getActivity(), ChooseAudioActivity.class);
                    startActivityForResult(i, REQUEST_CODE_AUDIO);
                });

                attachMenu.show();
            }
        });

        mWrittingBlock = rootView.findViewById(R.id.writting_block);
        mBtnUp = rootView.findViewById(R.id.btn_up);
        mBtnUp.setVisibility(View.GONE);
        mBtnUp.setOnClickListener(v -> {
            try {
                // Index 0 is the opening post. The catch covers a list changed underneath the
                // scroll.
                myRecyclerView.scrollToPosition(0);
            } catch (IndexOutOfBoundsException ignored) {
            }
        });
        mBtnDownText = rootView.findViewById(R.id.btn_down_text);

        mBtnDown = rootView.findViewById(R.id.btn_down);
        mBtnDown.setVisibility(View.GONE);
        mBtnDown.setOnClickListener(v -> {
            // Jumps to the message after the last read one when there is one, otherwise to the
            // last read. Example: mLastReadMsg 40 at position 40 in a 50-row list scrolls to 41;
            // at position 49 it stays 49. A last-read number not in the list does nothing.
            int pos = findPositionForN(mLastReadMsg);
            if (pos >= 0) {
                if (mMessageList.size() - 1 > pos) pos++;
                myRecyclerView.scrollToPosition(pos);
                updateBtnDown();
            }
        });

        emojiconEditText = rootView.findViewById(R.id.emojicon_edit_text);
        mBackgroundView = rootView.findViewById(R.id.background);
        mBackgroundMyView = rootView.findViewById(R.id.background_my);
        // Applies the user's own background before the topic's background, which setBackground
        // loads after the first reply.
        setMyBackground();

        mSubmitLoader = rootView.findViewById(R.id.submit_loader);
        mFormDiary = rootView.findViewById(R.id.form_message_diary);
        mFormMainCont = rootView.findViewById(R.id.form_message_main_cont);

        mCitCont = rootView.findViewById(R.id.form_message_cit_cont);
        mCitTextInp = rootView.findViewById(R.id.form_message_cit_text);

        // Users who are not logged in get a read-only view. Every listener and field set below
        // stays unset for them, including the submit, record and audio views.
        // The attach button's listener, set above, is taken back: a pick is sent by submit.
        if (!Client.getInstance(getContext()).isAuthed()) mAttachBtn.setOnClickListener(null);
        // Guests leave here, so for them mSubmitButton, the audio views and the record listeners
        // stay unset; code reached later must tolerate those nulls.
        if (!Client.getInstance(getContext()).isAuthed()) return rootView;
        // The callback defers sending through a Handler on the main looper, so submitSticker,
        // which touches views, runs on the UI thread.
        emojiconEditText.setOnRichContentListener((uri, description) -> {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> submitSticker(uri, description));
        });
        emojiconEditText.allowImageInsertion();

        mAudioPanel = rootView.findViewById(R.id.audio_panel);
        mAudioPlayBtn = rootView.findViewById(R.id.audio_play_btn);
        mAudioSpeedBtn = rootView.findViewById(R.id.audio_speed_btn);
        mAudioPauseBtn = rootView.findViewById(R.id.audio_pause_btn);
        mAudioCloseBtn = rootView.findViewById(R.id.audio_close_btn);
        mAudioProgressBar = rootView.findViewById(R.id.audio_progress_bar);
        mAudioLablel = rootView.findViewById(R.id.audio_label);
        mAudioLoader = rootView.findViewById(R.id.audio_loader);

        mSubmitButton = rootView.findViewById(R.id.submit_btn);

        View citCancel = rootView.findViewById(R.id.form_message_cit_cancel_btn);
        // Cancelling the quote clears both fields, so the next message goes out with forn 0 and an
        // empty cit.
        citCancel.setOnClickListener(v -> {
            mCitId = 0;
            mCitText = "";
            mCitCont.setVisibility(View.GONE);
        });

        // Restores the saved draft with the caret at its end.
        if (mInput != null && mInput.length() > 0 && emojiconEditText.getText() != null) {
            emojiconEditText.setText(mInput);
            emojiconEditText.setSelection(emojiconEditText.getText().length());
        }

        // Record and submit buttons swap: an empty field shows record, any text shows submit.
        // afterTextChanged keeps the same rule and also counts pending images.
        if (emojiconEditText.length() > 0) {
            mRecordButton.setVisibility(View.GONE);
            mSubmitButton.setVisibility(View.VISIBLE);
        } else {
            mRecordButton.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.GONE);
        }

        emojiconEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The nick bar hides on every change and reappears only when the character at the
                // change's start is '@'. A deletion at the end leaves no character at start and
                // throws IndexOutOfBoundsException, which is swallowed, so the bar stays hidden.
                try {
                    hideUserSearchButton();
                    if (s.charAt(start) == '@') showUserSearchButton();
                } catch (IllegalStateException | IndexOutOfBoundsException ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (emojiconEditText.length() > 0 || mImages.size() > 0) {
                    mRecordButton.setVisibility(View.GONE);
                    mSubmitButton.setVisibility(View.VISIBLE);
                } else {
                    mRecordButton.setVisibility(View.VISIBLE);
                    mSubmitButton.setVisibility(View.GONE);
                }

                // Typing notifications go out at most once per 20 seconds. The lock is set before
                // the topic check, so an edit before the first load still starts the 20-second
                // window without sending.
                if (mWriteLock) return;

                mWriteLock = true;
                new Handler().postDelayed(() -> mWriteLock = false, 20000);

                if (mTopic == null) return;

                Client client = Client.getInstance(getContext());
                UrlRequest urlRequest = new UrlRequest("/api/forum/action/write.php", true, client.getAuthCookie());
                urlRequest.addUrlParam("id", mTopicId + "");
                // Anonymous topics report uid 0 so the typing notice does not name the writer.
                urlRequest.addUrlParam("uid", "" + (mTopic.isSetAnonym() ? "0" : Client.getInstance(getContext()).getUid()));
                // Replies to the typing notice are ignored either way.
                urlRequest.addEventHandler(new IRequestEvent() {
                    @Override
                    public void onComplete(JSONObject json) {
                    }

                    @Override
                    public void onError(Integer responseCode) {
                    }
                });
                urlRequest.exec();
            }
        });

        mRecordButton.setOnClickListener(v -> startRecord());

        mBtnRecordCancel.setOnClickListener(v -> cancelRecord());

        mSubmitButton.setOnClickListener(v -> {
            try {
                // Nothing can be sent before the topic has loaded: the user is told so.
                if (mTopic == null) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_error_connection, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // The text is captured before the field is cleared, so onError can put it back.
                mInput = emojiconEditText.getText() == null ? "" : emojiconEditText.getText().toString();
                Client client = Client.getInstance(getContext());

                final UrlRequest urlRequest = new UrlRequest("/api/forum/action/create_msg.php", true, client.getAuthCookie());

                // One attachment kind per message, by priority: picked images and/or video, else a
                // running recording, else an audio file, else the text must be non-empty. Text
                // still goes along as "txt" in every case.
                if (mImages.size() > 0 || mVideoAttach != null) {
                    if (mImages.size() > 0) urlRequest.addImgAttachesImage(getContext(), mImages);
                    if (mVideoAttach != null) urlRequest.addVideoAttach(mVideoAttach);
                } else if (mRecord) {
                    // stopRecord returns false when no recording file exists; the send is then
                    // dropped, with the record UI already reset by stopRecord.
                    if (!stopRecord()) return;
                    urlRequest.addRecord(mRecordFileName);
                } else if (mAudioAttach != null) {
                    urlRequest.addAudioAttach(getContext(), mAudioAttach);
                } else if (mInput.length() == 0) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_error_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                urlRequest.addUrlParam("id", mTopicId + "");
                urlRequest.addUrlParam("forn", mCitId + "");
                urlRequest.addUrlParam("cit", mCitText + "");
                urlRequest.addUrlParam("anonym", mTopic.isSetAnonym() ? "1" : "0");
                urlRequest.addUrlParam("txt", mInput);

                // Cleared immediately so the user sees the send start; the text survives in mInput
                // for onError.
                emojiconEditText.setText("");
                urlRequest.addEventHandler(new IRequestEvent() {
                    @Override
                    public void onComplete(JSONObject json) {
                        // Any reply, ok or not, clears the input, the attachments, the recording
                        // and the quote; only a reply with "data_msg" also refreshes the topic.
                        try {
                            emojiconEditText.getText().clear();
                            mSubmitLoader.setVisibility(View.GONE);
                            mSubmitButton.setVisibility(View.GONE);
                            mRecordButton.setVisibility(View.VISIBLE);
                            mSubmitButton.setClickable(true);
                            cancelRecord();
                            mImages.clear();
                            mVideoAttach = null;
                            mAudioAttach = null;

                            mCitId = 0;
                            mCitText = "";
                            mCitCont.setVisibility(View.GONE);

                            if (json != null) {
                                if (json.getString("result").equals("ok")) {
                                    if (json.has("data_msg")) {
                                        execQueryUpdate(true);
                                        // When auto-subscribe is on and the user is not yet
                                        // subscribed, a send also subscribes; subscribeHandler
                                        // toggles, so the mSubscribe check keeps it from
                                        // unsubscribing.
                                        if (!mSubscribe && Client.getInstance(getContext()).getAutoSubscribe()) subscribeHandler();
                                    }
                                } else {
                                    String errorText = json.getString("text");

                                    Toast toast = Toast.makeText(getContext(), errorText, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                            //drop json response
                        }
                    }

                    @Override
                    public void onError(Integer errorCode) {
                        // Attachments and the quote survive a network error, so pressing submit
                        // again resends them. Restoring the text fires afterTextChanged, which
                        // shows submit again when the text or mImages is non-empty.
                        try {
                            mSubmitLoader.setVisibility(View.GONE);
                            mSubmitButton.setVisibility(View.GONE);
                            mRecordButton.setVisibility(View.VISIBLE);
                            mSubmitButton.setClickable(true);
                            String errorText = getString(R.string.msg_error_connection);

                            Toast toast = Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            emojiconEditText.setText(mInput);

                        } catch (NullPointerException | IllegalStateException ignored) {
                        }
                    }
                });

                // The loader replaces both buttons and submit stops taking clicks until one of the
                // callbacks runs.
                mSubmitLoader.setVisibility(View.VISIBLE);
                mSubmitButton.setVisibility(View.GONE);
                mRecordButton.setVisibility(View.GONE);
                mSubmitButton.setClickable(false);

                urlRequest.exec();

            } catch (NullPointerException ignored) {
            }
        });

        return rootView;
    }

    private void showUserSearchButton(){
        // Rebuilt each time: the literal search entry, then the cached nicks, then the search
        // entry again when the total exceeds ten. Example: 12 cached nicks give 13 entries, so a
        // 14th is added.
        mNickList.clear();
        mNickList.add("Поиск");
        mNickList.addAll(Client.getInstance(getContext()).getNickCache());
        if (mNickList.size()>10){
            mNickList.add("Поиск");
        }
        mRecyclerNickViewAdapter.notifyDataSetChanged();
        myRecyclerNickView.setVisibility(View.VISIBLE);
    }

    private void hideUserSearchButton(){
        // Hides the nick bar without clearing mNickList; showUserSearchButton rebuilds it anyway.
        if (myRecyclerNickView.getVisibility() == View.VISIBLE){
            myRecyclerNickView.setVisibility(View.GONE);
        }
    }

    private void updateBtnDown(){
        try {
            if (mMessageList ==null || mMessageList.size()<=0){
                return;
            }

            // findLastVisibleItemPosition returns -1 when nothing is laid out, which the check
            // below treats like position 0 and skips.
            int lastVisiblePosition = mLlm.findLastVisibleItemPosition();

            if (lastVisiblePosition<=0){
                return;
            }

            // mLastReadMsg rises to the last visible message's N and never falls, so scrolling
            // back does not restore the unread count.
            int visibleN = mMessageList.get(lastVisiblePosition).getN();
            if (visibleN > mLastReadMsg) mLastReadMsg = visibleN;

            // Unread count = last held N minus the last read N. Example: last N 120, read 110
            // gives 10 on the down arrow. The views change only when the count changes.
            int newMsgs = mMessageList.get(mMessageList.size()-1).getN() - mLastReadMsg;
            if (newMsgs != mNewMsgs) {
                mNewMsgs = newMsgs;
                if (newMsgs > 0) {
                    mBtnDown.setVisibility(View.VISIBLE);
                    mBtnDownText.setVisibility(View.VISIBLE);
                    mBtnDownText.setText(mNewMsgs+"");
                } else {
                    mBtnDown.setVisibility(View.GONE);
                    mBtnDownText.setVisibility(View.GONE);
                }
            }

        } catch (NullPointerException | IllegalStateException | IndexOutOfBoundsException ignored) { }
    }

    private void updateDate(){
        try {
            if (mMessageList ==null || mDateBlock==null || mMessageList.size()<=0){
                return;
            }

            // Shows the day of the first visible message; a message with an empty day text hides
            // the block instead.
            int firstVisiblePosition = mLlm.findFirstVisibleItemPosition();
            ForumMessage message = mMessageList.get(firstVisiblePosition);
            String dateText = message.getCreateTimeDay2Formated();
            if (dateText.length()>0){
                mDateBlock.setText(dateText);
                mDateBlock.setVisibility(View.VISIBLE);
                // Each update cancels the pending hide and schedules a new one on a new Timer, so
                // the block stays visible while scrolling continues and hides one second after it
                // stops.
                if (mTimerDate!=null) {
                    mTimerDate.cancel();
                }
                mTimerDate = new Timer();
                MyTimerDateTask mMyTimerTask = new MyTimerDateTask();
                mTimerDate.schedule(mMyTimerTask, 1000);
            } else {
                mDateBlock.setVisibility(View.GONE);
            }
        } catch (NullPointerException | IllegalStateException ignored) { }
    }

    private void submitSticker(Uri uri, ClipDescription description){

        // Nothing can be sent before the topic has loaded: the user is told so.
        if (mTopic == null) {
            Toast toast = Toast.makeText(getActivity(), R.string.msg_error_connection, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // A description without any MIME type sends nothing and gives no feedback.
        if (description.getMimeTypeCount() > 0) {
            int imgTypeId = UrlRequest.TYPE_JPG;

            Client mClient = Client.getInstance(getContext());
            UrlRequest request = new UrlRequest("/api/forum/action/create_msg.php", true, mClient.getAuthCookie());

            // The type is matched on the description's text form. Because the png check comes
            // after gif, a description mentioning both gives TYPE_PNG, and one mentioning neither
            // keeps TYPE_JPG.
            if (description.toString().contains("gif")) imgTypeId = UrlRequest.TYPE_GIF;
            if (description.toString().contains("png")) imgTypeId = UrlRequest.TYPE_PNG;

            request.addImgAttachesImageUri(getContext(), uri, imgTypeId);
            request.addUrlParam("id", mTopicId+"");
            request.addUrlParam("forn", mCitId+"");
            String anonym = (mTopic.isSetAnonym()) ? "1" : "0";
            request.addUrlParam("anonym", anonym);
            request.addUrlParam("txt", "");

            IRequestEvent lRequestEvent = new IRequestEvent() {
                @Override
                public void onComplete(JSONObject json){

                    try {
                        mSubmitLoader.setVisibility(View.GONE);
                        mSubmitButton.setVisibility(View.GONE);
                        mRecordButton.setVisibility(View.VISIBLE);
                        mSubmitButton.setClickable(true);
                        mCitId = 0;
                        mCitText = "";
                        mCitCont.setVisibility(View.GONE);

                        if (json!=null) {

                            if (json.getString("result").equals("ok")) {


                                // The posted-message check matches the text send path: refresh,
                                // and auto-subscribe when it applies.
                                if (json.has("data_msg")) {

                                    // A message is counted as posted only when the reply holds
                                    // data_msg. The topic is then refreshed and, if not yet
                                    // subscribed and auto-subscribe is on, a subscribe is sent.
                                    execQueryUpdate(true);

                                    if (!mSubscribe && Client.getInstance(getContext()).getAutoSubscribe()) subscribeHandler();
                                }

                            } else {

                                String result = json.getString("text");
                                Toast toast = Toast.makeText(getContext(), result, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                            }

                        }

                    } catch (JSONException | NullPointerException | IllegalStateException ignored) { }

                }

                @Override
                public void onError(Integer errorCode) {

                    try {
                        mSubmitLoader.setVisibility(View.GONE);
                        // Unlike the text path's error handler, this one brings the submit button
                        // back and leaves the record button hidden, whatever the field holds.
                        mSubmitButton.setVisibility(View.VISIBLE);
                        mSubmitButton.setClickable(true);

                        String result = getString(R.string.msg_error_connection);
                        Toast toast = Toast.makeText(getContext(), result, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    } catch (NullPointerException | IllegalStateException ignored) { }

                }

            };

            request.addEventHandler(lRequestEvent);
            mSubmitLoader.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.GONE);
            mRecordButton.setVisibility(View.GONE);
            mSubmitButton.setClickable(false);
            request.exec();

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu resource is inflated before the activity check, so the items exist even when
        // the search setup below is skipped.
        inflater.inflate(R.menu.menu_topic, menu);

        if (getActivity() == null) return;

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        Client mClient = Client.getInstance(getContext());

        // Search is wired only for signed-in users with a search service; otherwise the search and
        // subscribers items are hidden.
        if (mClient.isAuthed() && searchManager != null) {

            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Each keystroke restarts the search from the last message; lower-casing here
                // pairs with the lower-cased message text and nicks in searchUp and searchDown.
                public boolean onQueryTextChange(String query) {
                    mSearchText = query.toLowerCase();
                    searchNew();
                    return false;
                }

                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });

            // Expanding search swaps the topic actions for the up/down search arrows. With no
            // messages it returns false, and the menu item does not expand.
            menu.findItem(R.id.action_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    if (mMessageList != null && mMessageList.size() > 0) {

                        menu.findItem(R.id.action_bookmarks).setVisible(false);
                        menu.findItem(R.id.action_anonym).setVisible(false);
                        menu.findItem(R.id.action_link_topic).setVisible(false);
                        menu.findItem(R.id.action_remove_topic).setVisible(false);
                        menu.findItem(R.id.action_edit).setVisible(false);
                        menu.findItem(R.id.action_subscribe).setVisible(false);
                        menu.findItem(R.id.action_unsubscribe).setVisible(false);
                        menu.findItem(R.id.action_subscribers).setVisible(false);

                        menu.findItem(R.id.action_search_up).setVisible(true);
                        menu.findItem(R.id.action_search_down).setVisible(true);

                        return true;

                    }
                    return false;

                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    // Collapsing restores the action items from the current topic and subscription
                    // state; clearing the query through searchNew then rebinds all rows without
                    // highlights and scrolls to the last message.
                    updateSubscribe(mMenu);

                    if (mTopic != null) {
                        if (mTopic.isMine()) {

                            menu.findItem(R.id.action_remove_topic).setVisible(true);
                            menu.findItem(R.id.action_edit).setVisible(true);
                            if (!mTopic.isSetAnonym()) {
                                menu.findItem(R.id.action_subscribers).setVisible(true);
                            }


                        }

                        if (mTopic.isSetAnonym())
                            menu.findItem(R.id.action_anonym).setVisible(true);
                    }

                    menu.findItem(R.id.action_bookmarks).setVisible(true);
                    menu.findItem(R.id.action_link_topic).setVisible(true);
                    menu.findItem(R.id.action_search_up).setVisible(false);
                    menu.findItem(R.id.action_search_down).setVisible(false);

                    mSearchText = "";
                    searchNew();

                    return true;

                }
            });


        } else {

            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_subscribers).setVisible(false);
        }

        // Kept so updateSubscribe can refresh visibility later, from the first-load thread,
        // subscribe replies and collapse.
        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Before the first successful load every item, the home button included, is consumed
        // without action.
        if (mTopic == null) return true;

        int id = item.getItemId();

        switch (id) {

            case R.id.action_edit:
                if (mTopic != null) {
                Intent intentMainEdit = new Intent(getActivity(), ForumTopicMainEditorActivity.class);
                intentMainEdit.putExtra("topic_id", mTopic.getId());
                intentMainEdit.putExtra("topic_type", mTopic.getType());
                intentMainEdit.putExtra("topic_access", mTopic.getAccess());
                String topicBg = (mTopic.backgroundExists()) ? mTopic.getBackgroundSrc() : "";
                intentMainEdit.putExtra("topic_background", topicBg);
                intentMainEdit.putExtra("topic_title", mTopic.getTitle());
                intentMainEdit.putExtra("warning", mTopic.isWarning());
                startActivityForResult(intentMainEdit, REQUEST_CODE_EDIT);
            }
            return true;

            case R.id.action_anonym:
                if (mTopic != null) {
                if (mTopic.isSetAnonym())
                    showAnonymDialog();
            }
            return true;

            case R.id.action_remove_topic:
                if (mTopic != null) {
                showRemoveDialog();
            }
            return true;

            case R.id.action_search_up:
                searchUp();
                return true;

            case R.id.action_search_down:
                searchDown();
                return true;

            case R.id.action_link_topic:

                if (getContext()!=null) {

                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Shares the topic's public address; message links from the row menu add an
                    // anchor.
                    ClipData clip = ClipData.newPlainText("elbedex_link", UrlRequest.DOMAIN + "/forum/topic.php?id=" + mTopic.getId());
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }

                    String result = getString(R.string.msg_copied_biffer);
                    Toast toast = Toast.makeText(getContext(), result, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            return true;

            case R.id.action_subscribe:
            case R.id.action_unsubscribe:
                // Both items call the same toggle; the reply's "subscribe" value decides which
                // item shows next.
                subscribeHandler();
            return true;

            case R.id.action_bookmarks:
                if (mTopic != null) {
                    // Message number 0 bookmarks the topic's opening post; the row menu passes a
                    // message's own N.
                    addBookmark(0);
                }
            return true;

            case R.id.action_subscribers:
                subscribersHandler();
            return true;

            case android.R.id.home:

                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }

            return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            // The picker's extras replace mImages and the draft, and submit is clicked at once, so
            // the photos go out immediately with that text. Without extras, mImages is left empty
            // and submit sends whatever the field holds.
            if (requestCode==REQUEST_CODE_PHOTO){
                mImages.clear();

                if (data != null){
                    Bundle bundle = data.getExtras();
                    if (bundle!=null) {
                        try {
                            mImages = bundle.getParcelableArrayList("aimg");
                            String text = bundle.getString("msg");
                            emojiconEditText.setText(text);

                        } catch (NullPointerException ignored){ }
                    }
                }

                mSubmitButton.callOnClick();

                return;
            }

            if (requestCode==REQUEST_CODE_VIDEO){

                mVideoAttach = null;
                // The path and text come from the video picker's extras; submit then posts the
                // video at once.
                mVideoAttach = data.getStringExtra("path");
                String text = data.getStringExtra("msg");
                emojiconEditText.setText(text);

                mSubmitButton.callOnClick();

                return;
            }

            if (requestCode==REQUEST_CODE_AUDIO){

                mAudioAttach = null;
                // The picked audio Uri is sent right away through the submit button's click
                // handler.
                mAudioAttach = data.getData();
                mSubmitButton.callOnClick();

                return;
            }

            if (requestCode==REQUEST_CODE_EDIT){

                // Returns without calling super and without a local refresh.
                return;
            }


        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    void onBackPress() {

        if (getActivity() != null) {
            // The result tells the caller which topic was viewed, the net subscribe change, and
            // the topic's message count cast to int.
            Intent intent = new Intent();
            intent.putExtra("topic_changed", mTopicId);
            intent.putExtra("topic_changed_subscribe", mSubscribeChange);

            if (mTopic!=null) {
                try {
                    intent.putExtra("topic_changed_ctm", (int) mTopic.getCtm());
                } catch (IllegalStateException| NullPointerException ignored){ }
            }

            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

    }

    public void addNickCache(int ID, String nick){
        // Anonymous authors (uid 0) are skipped; a later nick for the same uid overwrites the
        // earlier one.
        if (ID>0){
            mAUserNick.put(ID, nick);
        }
    }

    private void setUpdateTimer() {

        try {

            // Replacing any pending timer collapses a burst of deferred refreshes into one, 500 ms
            // after the last of them.
            if (mTimerUpdates != null) {
                mTimerUpdates.cancel();
                mTimerUpdates = null;
            }

            mTimerUpdates = new Timer();
            MyTimerUpdateTask mMyTimerTask = new MyTimerUpdateTask();
            mTimerUpdates.schedule(mMyTimerTask, 500);

        } catch (NullPointerException | IllegalStateException ignored) { }
    }

    private void setMyBackground(){

        // Runs only when the user enabled their own background; the image comes from the file
        // ChangeTheme keeps.
        if (!Client.getInstance(getContext()).getEnabledMyBackground()) return;

        if (ChangeTheme.getTheme() == ChangeTheme.THEME_DARK) {
            // In the dark theme the matrix darkens and slightly mixes the channels: each output is
            // 0.4 of its own channel plus 0.1 of each other. White 255,255,255 becomes
            // 153,153,153; pure red 255,0,0 becomes about 102,25,25.
            ColorMatrix matrix = new ColorMatrix(
                    new float[] {
                            0.4f, 0.1f, 0.1f, 0, 0,
                            0.1f, 0.4f, 0.1f, 0, 0,
                            0.1f, 0.1f, 0.4f, 0, 0,
                            0, 0, 0, 1, 0 });

            mBackgroundMyView.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        final Uri imageUri = Uri.fromFile(ChangeTheme.getBackgroundFile(getContext()));
        mBackgroundMyView.setImageURI(imageUri);
    }

  public void setBackground(boolean first) {
    // Users who disabled topic backgrounds never get one, not even a clear.
    if (Client.getInstance(getContext()).getDisableUserBackground()) {
      return;
    }
    // Loads only on a forced call or when the topic's background presence differs from what is
    // shown. Example: the first load passes false; with a background, true differs from the
    // initial false and it loads; without one, nothing happens.
    if (first || mTopicBgEnabled != mTopic.backgroundExists()) {
      if (mTopic.backgroundExists()) {
        if (ChangeTheme.getTheme() == ChangeTheme.THEME_DARK) {
          // The same darkening matrix as setMyBackground, applied to the topic image in the dark
          // theme.
          mBackgroundView
              .setColorFilter(new ColorMatrixColorFilter(new float[] { 0.4f, 0.1f, 0.1f, 0, 0,
                  0.1f, 0.4f, 0.1f, 0, 0,
                  0.1f, 0.1f, 0.4f, 0, 0,
                  0, 0, 0, 1f, 0 }));
        }
        Glide.with(getContext()).asBitmap().load(UrlRequest.DOMAIN + mTopic.getBackgroundSrc())
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(new CustomTarget<Bitmap>() {
              @Override
              public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                // When a background is already shown, the old one fades out over 290 ms and the
                // new one fades in after a 300 ms delay, so the two fades never overlap; the first
                // image just fades in over 700 ms.
                if (mTopicBgEnabled) {
                  ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mBackgroundView, "alpha", 1f, 0f);
                  fadeOut.setDuration(290);
                  fadeOut.start();
                }
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mBackgroundView, "alpha", 0f, 1f);
                fadeIn.addListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationStart(Animator animation) {
                    // The bitmap is swapped when the fade-in starts, after the delay, so the old
                    // image stays during its fade-out.
                    mBackgroundView.setImageBitmap(resource);
                  }
                });
                if (mTopicBgEnabled) {
                  fadeIn.setStartDelay(300L);
                }
                fadeIn.setDuration(700);
                fadeIn.start();
                mTopicBgEnabled = true;
              }

              @Override
              public void onLoadCleared(Drawable placeholder) {
              }
            });
      } else {
        // A topic without a background clears the view and marks none shown, so a later one fades
        // in without a fade-out.
        mBackgroundView.setImageBitmap(null);
        mTopicBgEnabled = false;
      }
    }
  }

  public void execQueryUpdate(boolean start) {

    // A forced call skips the throttle and drops any deferred refresh, since this request
    // supersedes it.
    if (start) {
      if (mTimerUpdates != null) {
        mTimerUpdates.cancel();
        mTimerUpdates = null;
      }
    } else {
      // Throttle: checks closer than 500 ms apart are deferred to the update timer
      if (System.currentTimeMillis() - mLastCheck < 500) {
        // Within the throttle window, when the last held message is the user's own, the call is
        // dropped rather than deferred.
        if (mMessageList.size() > 0) {
          if (mMessageList.get(mMessageList.size() - 1).isMine()) {
            return;
          }
        }
        setUpdateTimer();
        return;
      }
    }

    // Stamped before the in-flight check, so a call skipped because a request is running still
    // restarts the 500 ms window.
    mLastCheck = System.currentTimeMillis();

    if (mLoading) {
      return;
    } else {
      mLoading = true;
    }

    Client client = Client.getInstance(getContext());

    UrlRequest r = new UrlRequest("/api/forum/topic.php", false, client.getAuthCookie());
    r.addUrlParam("id", "" + mTopicId);

    // The first load hides the list behind the progress bar. Later loads send the topic's modify
    // time in seconds and the last held N as update markers.
    if (mTopic == null) {
      try {
        myRecyclerView.setVisibility(View.GONE);
        if (getView() != null) {
          getView().findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }
      } catch (final IllegalStateException | NullPointerException e) {
      }
    } else {
      r.addUrlParam("updates_for_time", "" + (mTopic.getModifyTime() / 1000));
      if (mMessageList.size() > 0) {
        r.addUrlParam("updates_for", "" + mMessageList.get(mMessageList.size() - 1).getN());
      }
    }
    r.addEventHandler(new IRequestEvent() {
      @Override
      public void onComplete(JSONObject responce) {
        try {
          // Shown again on every reply, whatever its content.
          myRecyclerView.setVisibility(View.VISIBLE);
          if (getView() != null) {
            getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
          }
        } catch (final IllegalStateException | NullPointerException e) {
        }

        if (responce != null) {
          try {
            if (responce.getString("result").equals("ok")) {
              JSONObject jo_topic = responce.getJSONObject("adata_topic");
              // The topic is rebuilt from each reply, so flags such as anonymity and read counts
              // come fresh every time; the client's anonym-disable setting then overrides
              // anonymity.
              mTopic = new Topic(jo_topic);
              if (Client.getInstance(getContext()).getAnonymDisable()) {
                mTopic.setSetAnonym(false);
              }
              int last_message_position_with_force = 0;
              int last_bottom;
              int content_bottom;

              boolean force_scroll_to_bottom = false;
              // Measured before the new rows go in: force_scroll_to_bottom is true when the list
              // cannot scroll further down or less than 100 px remain below the viewport. Example:
              // range 5000, offset plus extent 4950 leaves 50, so new rows will be scrolled into
              // view.
              last_bottom = myRecyclerView.computeVerticalScrollRange();
              content_bottom = myRecyclerView.computeVerticalScrollOffset() + myRecyclerView.computeVerticalScrollExtent();
              if (!(myRecyclerView.canScrollVertically(1) && last_bottom - content_bottom >= 100)) {
                force_scroll_to_bottom = true;
              }
              if (mFirst) {

                if (getActivity() != null) {
                  getActivity().setTitle(mTopic.getTitle());
                }

                // In someone else's diary a signed-in user gets the diary form instead of the
                // input, and the field stops taking focus.
                if (mTopic.isDiary() && client.isAuthed() && !mTopic.isMine()) {
                  mFormMainCont.setVisibility(View.GONE);
                  emojiconEditText.setFocusable(false);
                  mCitCont.setVisibility(View.GONE);
                  mFormDiary.setVisibility(View.VISIBLE);
                }

                mSubscribe = mTopic.isSubscribed();

                // Messages held before the first success count as already read, and their count
                // bounds the likes refresh below.
                if (mMessageList.size() > 0) {
                  mLastReadMsg = mMessageList.get(mMessageList.size() - 1).getN();
                  last_message_position_with_force = mMessageList.size();
                }
              }

              if (!mTopic.isRem()) {
                // The topic object itself becomes the opening post at index 0.
                ForumMessage added_msg = new ForumMessage(jo_topic);


                if (mMessageList.size() == 0) {

                  mMessageList.add(added_msg);

                  addNickCache(added_msg.getUserUid(), added_msg.getNick());

                } else if (mMessageList.get(0).getN() == 0) {

                  long createTimeEdit = mMessageList.get(0).getCreateTimeEdit();
                  mMessageList.set(0, added_msg);
                  if (createTimeEdit < added_msg.getCreateTimeEdit()) {
                    mRecyclerViewAdapter.notifyItemChanged(0);
                    getActivity().setTitle(mTopic.getTitle());

                    setBackground(true);
                  }
                }

                // Each like entry sets that message's state; counts the entry omits default to 0,
                // and an existing state is replaced, not merged.
                for (int i = 0; i < responce.optJSONArray("adata_like").length(); i++) {
                  JSONArray data_like = responce.optJSONArray("adata_like");
                  JSONObject e = data_like.getJSONObject(i);

                  int state_multi = 0;
                  if (e.has("state_multi")) {
                    state_multi = e.getInt("state_multi");
                  }

                  int like_ct1 = 0;
                  int like_ct2 = 0;
                  int like_ct3 = 0;
                  int like_ct4 = 0;
                  int like_ct5 = 0;
                  int like_ct6 = 0;

                  if (e.has("ct1")) {
                    like_ct1 = e.getInt("ct1");
                  }
                  if (e.has("ct2")) {
                    like_ct2 = e.getInt("ct2");
                  }
                  if (e.has("ct3")) {
                    like_ct3 = e.getInt("ct3");
                  }
                  if (e.has("ct4")) {
                    like_ct4 = e.getInt("ct4");
                  }
                  if (e.has("ct5")) {
                    like_ct5 = e.getInt("ct5");
                  }
                  if (e.has("ct6")) {
                    like_ct6 = e.getInt("ct6");
                  }

                  LikeState ls = new LikeState(state_multi, like_ct1, like_ct2, like_ct3, like_ct4, like_ct5, like_ct6);

                  mALikes.put(e.getInt("n"), ls);
                }

                mAUserOnline.clear();
                // Rebuilt from scratch on each reply; the ids arrive as strings and are parsed to
                // Integer so rows can test membership by uid.
                for (int i = 0; i < responce.optJSONArray("users_online").length(); i++) {
                  mAUserOnline.add(Integer.valueOf(responce.optJSONArray("users_online").getString(i)));
                }

                int first_new_index = 0;
                for (int i = 0; i < responce.optJSONArray("adata_msg").length(); i++) {
                  JSONArray data_msg = responce.optJSONArray("adata_msg");
                  JSONObject e = data_msg.getJSONObject(i);

                  ForumMessage m_in = new ForumMessage(e);
                  // Index = N minus the first held N, which assumes messages are numbered without
                  // gaps. Example: first N 0 and incoming N 57 give index 57. A negative index, a
                  // message older than the held range, is skipped.
                  int list_num = m_in.getN() - mMessageList.get(0).getN();

                  if (list_num < 0) {
                    continue;
                  }

                  addNickCache(m_in.getUserUid(), m_in.getNick());

                  // A message already held is replaced only when its edit time is later, so
                  // repeated replies do not rebind unchanged rows.
                  if (mMessageList.size() > list_num) {

                    if (mMessageList.get(list_num).getCreateTimeEdit() < m_in.getCreateTimeEdit()) {
                      mMessageList.set(list_num, m_in);
                      mRecyclerViewAdapter.notifyItemChanged(list_num);
                    }

                  } else {
                    mMessageList.add(m_in);
                    // Records the index of the first appended message only. For example, with 10
                    // messages held and 3 appended, first_new_index is 10, and the insert below
                    // covers indexes 10 to 12.
                    if (first_new_index == 0) {
                      first_new_index = mMessageList.size() - 1;
                    }
                  }
                }
                // Subscribes to EventBus once the first data has arrived, unless the fragment
                // stopped meanwhile.
                updateList();

                int message_offset = 0;
                // Index 0 always holds the opening post here, so an appended message never sits at
                // 0 and a positive first_new_index means something was appended.
                if (first_new_index > 0) {
                  message_offset = mMessageList.size() - first_new_index;
                  mRecyclerViewAdapter.notifyItemRangeInserted(first_new_index, message_offset);
                }

                if (mFirst) {
                  setBackground(false);

                  if (mTopic.isSetAnonym()) {
                    emojiconEditText.setHint(R.string.hint_write_anonym_msg);
                  } else {
                    emojiconEditText.setHint(R.string.hint_write_msg);
                  }


                  // On a first load with messages already held, the "likes" payload refreshes the
                  // newest up to eight rows held before this reply. Example: 50 rows after 3 were
                  // appended give positions 42 to 46.
                  if (message_offset < 8 && last_message_position_with_force > 0) {
                    if (mMessageList.size() > 8) {
                      mRecyclerViewAdapter.notifyItemRangeChanged(mMessageList.size() - 8, 8 - message_offset, "likes");
                    } else {
                      mRecyclerViewAdapter.notifyItemRangeChanged(0, mMessageList.size() - message_offset, "likes");
                    }
                  }

                  if (mMessageList.size() > 0) {
                    mLastReadMsg = mMessageList.get(mMessageList.size() - 1).getN();
                  }
                  // Marks the first unread message. Example: read 30 of 45 gives mNewP 31; all
                  // read leaves it 0.
                  if (mTopic.getCtmReaded() > 0 && mTopic.getCtmReaded() < mTopic.getCtm()) {
                    mNewP = (int) mTopic.getCtmReaded() + 1;
                  }

                  mFirst = false;
                  mLastAnimated = (int) mTopic.getCtm();

                  // Scroll target: an explicit message number wins; otherwise the first unread
                  // message, or the last read when everything is read; read counts of 0 or 1
                  // scroll nowhere. Example: read 30 of 45 gives 31. The value is a message number
                  // used as a position, which relies on position equalling N.
                  int force_visible;
                  if (mMsgN >= 0) {
                    force_visible = mMsgN;
                  } else if (mTopic.getCtmReaded() > 1) {
                    if (mTopic.getCtmReaded() < mTopic.getCtm()) {
                      force_visible = (int) mTopic.getCtmReaded() + 1;
                    } else {
                      force_visible = (int) mTopic.getCtmReaded();
                    }
                  } else {
                    force_visible = 0;
                  }

                  if (force_visible > 0) {
                    try {
                      myRecyclerView.scrollToPosition(force_visible);
                    } catch (IllegalStateException ignored) {
                    }
                  }

                  // Waits 200 ms off the UI thread, then updates the menu on it, giving
                  // onCreateOptionsMenu time to store mMenu; updateSubscribe ignores a null menu.
                  new Thread(() -> {
                    SystemClock.sleep(200);
                    try {
                      if (getActivity() == null) {
                        return;
                      }
                      getActivity().runOnUiThread(() -> {
                        updateSubscribe(mMenu);
                      });
                    } catch (NullPointerException ignored) {
                    }

                  }).start();
                } else {
                  // On later loads the topic's message count follows the last held N. New rows are
                  // scrolled to only when the user was near the bottom, rows were appended and the
                  // fragment is not stopped; otherwise only the unread count changes.
                  mTopic.setCtm(mMessageList.get(mMessageList.size() - 1).getN());
                  if (force_scroll_to_bottom && first_new_index > 0 && !frozen) {
                    final int first_new_position = first_new_index;
                    myRecyclerView.post(() -> myRecyclerView.scrollToPosition(first_new_position));
                  } else {
                    updateBtnDown();
                  }
                }
              } else {
                // A removed topic empties the list, leaving no rows and no opening post.
                mMessageList.clear();
                updateList();
                mRecyclerViewAdapter.notifyDataSetChanged();
              }
            } else {
              // A rejected reply shows the server's text and closes the activity, so a topic the
              // user cannot view is left.
              if (getActivity() != null) {
                String msg = responce.getString("text");
                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                getActivity().finish();
              }
            }
          } catch (JSONException | NullPointerException | IllegalStateException ignored) {
          }
        }
        // Reached after parse failures too, since the catch above swallows them; the next refresh
        // can therefore run.
        mLoading = false;
      }

      @Override
      public void onError(final Integer httpCode) {
        try {
          myRecyclerView.setVisibility(View.VISIBLE);
          if (getView() != null) {
            getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
          }

          String msg = getString(R.string.msg_error_connection);
          Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        } catch (NullPointerException | IllegalStateException ignored) {
        }
        mLoading = false;
      }
    });
    r.exec();
  }

  @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final ForumTopicNewMessageEvent event) {
    // Only events for this topic with a number above the highest seen start a refresh, so
    // duplicate or late events do nothing; the refresh is throttled.
    if (event.mTid == mTopicId && event.mN > mForumLastMsg.get(mTopicId)) {
      mForumLastMsg.put(mTopicId, event.mN);
      execQueryUpdate(false);
    }
  }

  @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final ForumTopicEditMessageEvent event) {
    if (event.mId == mTopicId) {
      // An edit event refreshes at once, skipping the throttle, so the edited copy with its later
      // edit time replaces the held one.
      execQueryUpdate(true);
    }
  }


  @Subscribe(priority = 3, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final NoteEvent event) {
    if (mTopic == null) {
      return;
    }
    if (event.getContentId() == mTopicId) {
      // When the event also carries a new message number, a second refresh follows within the
      // throttle window; it is deferred to the update timer unless the last held message is the
      // user's own.
      execQueryUpdate(false);
      if (event.getType() == NoteEvent.TYPE_FORUM_RESPONSE || event.getType() == NoteEvent.TYPE_FORUM_SUBSCRIBE) {
        event.mCanceled = true;
        if (event.mTopicMsgN > mForumLastMsg.get(mTopicId)) {
          mForumLastMsg.put(mTopicId, event.mTopicMsgN);
          execQueryUpdate(false);
        }
        // A posted message or subscription notice means the writer finished, so the typing line
        // hides at once.
        hideWrite();
      }
      if (event.getType() == NoteEvent.TYPE_FORUM_MENTION) {
        event.mCanceled = true;
      }
    }
  }

  @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final ForumWritedEvent event) {
    if (event.mTopicId == mTopicId) {
      showWrite(event.mContactUid);
    }
  }

  private void showWrite(int uid) {
    // Names the writer when their nick is cached, otherwise uses the anonymous text. Each call
    // posts its own hide after three seconds, so an older post can hide a newer notice early.
    if (mWrittingBlock != null) {
      if (uid > 0 && mAUserNick.get(uid) != null) {
        mWrittingBlock.setText(getString(R.string.topic_write_text, mAUserNick.get(uid)));
      } else {
        mWrittingBlock.setText(getString(R.string.topic_write_anonym_text));
      }
      mWrittingBlock.setVisibility(View.VISIBLE);

      mWrittingBlock.postDelayed(new Runnable() {
        public void run() {
          mWrittingBlock.setVisibility(View.GONE);
        }
      }, 3000);
    }
  }

  private void hideWrite() {
    if (mWrittingBlock != null) {
      mWrittingBlock.setVisibility(View.GONE);
    }
  }

  private void showAnonymDialog() {
    if (getActivity() == null) return;

    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
    alert_confirm.setTitle(R.string.anonym_confirm_title);
    alert_confirm.setMessage(R.string.anonym_confirm_msg);
    // Confirming sends the anonymity-off request. Success updates the local topic flag, hides the
    // menu item, switches the hint and refreshes the topic; any other result only shows the
    // server's text.
    alert_confirm.setPositiveButton(R.string.anonym_confirm_yes, (dialog, which) -> {
      //"ok" - pressed
      if (getActivity() == null) return;

      Client client = Client.getInstance(getActivity());
      UrlRequest urlRequest = new UrlRequest("/api/forum/action/anonym_disable.php", true, client.getAuthCookie());
      urlRequest.addUrlParam("id", "" + mTopicId);

      urlRequest.addEventHandler(new IRequestEvent() {
        @Override
        public void onComplete(JSONObject resp) {
          if (resp == null) return;

          try {
            if (resp.getString("result").equals("ok")) {
              String msg = resp.getString("text");
              Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
              mTopic.setSetAnonym(false);
              mMenu.findItem(R.id.action_anonym).setVisible(false);
              emojiconEditText.setHint(R.string.hint_write_msg);

              // refresh
              execQueryUpdate(true);

            } else {
              String msg = resp.getString("text");
              Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
            }

          } catch (JSONException | NullPointerException | IllegalStateException ignored) {
          }
        }
        @Override
        public void onError(Integer errorCode) {
          try {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
              getString(R.string.msg_error_connection), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

          } catch (NullPointerException | IllegalStateException ignored) {
          }
        }
      });

      urlRequest.exec();
    });
    alert_confirm.setNegativeButton(R.string.anonym_confirm_cancel, (dialog, which) -> {});
    alert_confirm.setCancelable(true);
    alert_confirm.setOnCancelListener(dialog -> {});
    alert_confirm.show();
  }

  private void showRemoveDialog() {
    if (getActivity() == null) return;

    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
    alert_confirm.setTitle(R.string.remove_topic_confirm_title);
    // The confirmation text depends only on whether the category id equals 1532.
    if (mTopic.getCatId() == 1532) {
      alert_confirm.setMessage(R.string.remove_topic_confirm_msg);
    } else {
      alert_confirm.setMessage(R.string.remove_topic_request_confirm_msg);
    }
    alert_confirm.setPositiveButton(R.string.remove_topic_confirm_yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        //"ok" - pressed

        if (getActivity() == null) return;

        Client client = Client.getInstance(getActivity());
        UrlRequest urlRequest = new UrlRequest(
          "/api/forum/action/topic_remove_request.php",
          true,
          client.getAuthCookie()
        );
        urlRequest.addUrlParam("id", "" + mTopicId);

        urlRequest.addEventHandler(new IRequestEvent() {
          @Override
          public void onComplete(JSONObject resp) {
            if (resp == null) return;
            try {
              if (resp.getString("result").equals("ok")) {
                String msg = resp.getString("text");
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // A reply without "deleted" ends in the JSON catch after the toast, leaving the
                // screen open. When deleted, the fragment leaves the bus before finishing so no
                // event arrives while closing.
                boolean deleted = resp.getInt("deleted") > 0;

                if (deleted) {
                  // unregist evebtbus
                  if (EventBus.getDefault().isRegistered(ForumTopicFragment.this)) {
                    EventBus.getDefault().unregister(ForumTopicFragment.this);
                  }
                  // close me
                  mTopic.setSubscribed(false);
                  Intent returnIntent = new Intent();
                  returnIntent.putExtra("topic_removed", mTopicId);
                  getActivity().setResult(Activity.RESULT_OK, returnIntent);
                  getActivity().finish();
                }

              } else {
                String msg = resp.getString("text");
                Toast toast = Toast.makeText(
                  getActivity().getApplicationContext()
                  , msg
                  , Toast.LENGTH_SHORT
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
              }

            } catch (JSONException | NullPointerException | IllegalStateException ignored) {
            }
          }

          @Override
          public void onError(Integer errorCode) {
            try {
              Toast toast = Toast.makeText(
                getActivity().getApplicationContext()
                , getString(R.string.msg_error_connection)
                , Toast.LENGTH_SHORT
              );
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();

            } catch (NullPointerException | IllegalStateException ignored) {
            }
          }
        });
        urlRequest.exec();
      }
    });
    alert_confirm.setNegativeButton(R.string.remove_topic_confirm_cancel, (dialog, which) -> {});
    alert_confirm.setCancelable(true);
    alert_confirm.setOnCancelListener(dialog -> {});
    alert_confirm.show();
  }

  private void showBlockUserDialog(int n, int lock) {
    if (getActivity() == null) return;

    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
    // lock 1 chooses the block wording and sends lock=1; any other value chooses the unblock
    // wording. n is the number of a message by the target user, which identifies them.
    alert_confirm.setTitle(lock == 1 ?
      R.string.block_user_topic_confirm_title : R.string.unblock_user_topic_confirm_title);
    alert_confirm.setMessage(lock == 1 ?
      R.string.block_user_topic_confirm_msg : R.string.unblock_user_topic_confirm_msg);
    alert_confirm.setPositiveButton(lock == 1 ?
      R.string.block_user_topic_confirm_yes : R.string.unblock_user_topic_confirm_yes, (dialog, which) -> {
        //"ok" - pressed
        if (getActivity() == null) return;

        Client client = Client.getInstance(getActivity());
        UrlRequest urlRequest = new UrlRequest("/api/forum/action/lock_topic.php", true, client.getAuthCookie());
        urlRequest.addUrlParam("id", "" + mTopicId);
        urlRequest.addUrlParam("n", "" + n);
        urlRequest.addUrlParam("lock", "" + lock);

      urlRequest.addEventHandler(new IRequestEvent() {
        @Override
        public void onComplete(JSONObject resp) {
          if (resp == null) return;

          try {
            if (resp.getString("result").equals("ok")) {
              String msg = resp.getString("text");
              Toast toast = Toast.makeText(
                getActivity().getApplicationContext()
                , msg
                , Toast.LENGTH_SHORT
              );
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();

              // refresh
              execQueryUpdate(true);

            } else {
              String msg = resp.getString("text");
              Toast toast = Toast.makeText(
                getActivity().getApplicationContext()
                , msg
                , Toast.LENGTH_SHORT
              );
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
            }

          } catch (JSONException | NullPointerException | IllegalStateException ignored) {
          }
        }
        @Override
        public void onError(Integer errorCode) {
          try {
            Toast toast = Toast.makeText(
              getActivity().getApplicationContext()
              , getString(R.string.msg_error_connection)
              , Toast.LENGTH_SHORT
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

          } catch (NullPointerException | IllegalStateException ignored) {
          }
        }
      });

      urlRequest.exec();
    });
    alert_confirm.setNegativeButton(R.string.remove_topic_confirm_cancel, (dialog, which) -> {});
    alert_confirm.setCancelable(true);
    alert_confirm.setOnCancelListener(dialog -> {});
    alert_confirm.show();
  }

  private void showRemoveMsgDialog(int n) {
    if (getActivity() == null) return;

    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
    // n 0 means the topic itself, and the dialog uses the topic wording; other values remove one
    // message.
    alert_confirm.setTitle((n == 0 ? R.string.remove_topic_confirm_title : R.string.remove_msg_confirm_title));
    alert_confirm.setMessage((n == 0 ? R.string.remove_topic_confirm_msg : R.string.remove_msg_confirm_msg));
    alert_confirm.setPositiveButton(R.string.remove_topic_confirm_yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        //"ok" - pressed
        Client client = Client.getInstance(getContext());
        UrlRequest urlRequest = new UrlRequest("/api/forum/action/delete.php", true, client.getAuthCookie());
        urlRequest.addUrlParam("id", "" + mTopicId);
        urlRequest.addUrlParam("n", "" + n);

        urlRequest.addEventHandler(new IRequestEvent() {
          @Override
          public void onComplete(JSONObject resp) {
            if (resp == null) return;

            try {
              if (resp.getString("result").equals("ok")) {
                if (getActivity() == null) return;

                String msg = resp.getString("text");
                Toast toast = Toast.makeText(
                  getActivity().getApplicationContext()
                  , msg
                  , Toast.LENGTH_SHORT
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                int topic = resp.getInt("id");
                // Uses the id and n echoed by the server, not the dialog's own values. Only
                // replies for this topic act: a positive n marks that row removed, and n 0 closes
                // the screen with a removed result.
                int n = resp.getInt("n");

                // remove msg? or topic?
                if (topic == mTopicId) {
                  if (n > 0) {
                    // remove just a msg
                    int idx = findPositionForN(n);
                    if (idx >= 0) {
                      // isfound
                      mMessageList.get(idx).setRemoved(true);

                      mRecyclerViewAdapter.notifyItemChanged(idx);
                    }
                  } else {
                    // remove a topic
                    // unregist evebtbus
                    if (EventBus.getDefault().isRegistered(ForumTopicFragment.this)) {
                      EventBus.getDefault().unregister(ForumTopicFragment.this);
                    }
                    // close me
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("topic_removed", mTopicId);
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                  }
                }
              } else {
                String msg = resp.getString("text");
                Toast toast = Toast.makeText(
                    getContext()
                  , msg
                  , Toast.LENGTH_SHORT
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
              }

            } catch (JSONException | NullPointerException | IllegalStateException ignored) {
            }
          }

          @Override
          public void onError(Integer errorCode) {
            try {
              String msg = getString(R.string.msg_error_connection);
              Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();

            } catch (NullPointerException | IllegalStateException ignored) {
            }
          }
        });

        urlRequest.exec();
      }
    });
    alert_confirm.setNegativeButton(R.string.remove_topic_confirm_cancel, (dialog, which) -> {});
    alert_confirm.setCancelable(true);
    alert_confirm.setOnCancelListener(dialog -> {});
    alert_confirm.show();
  }

  private void searchNew() {
    // Rebinding every row applies or removes the highlight in the nick and text.
    mSearchLastIndex = 0;
    mRecyclerViewAdapter.notifyDataSetChanged();
    if (mSearchText.equals("")) {
      // clear search
      try {
        myRecyclerView.post(() -> {
          try {
            myRecyclerView.scrollToPosition(mMessageList.size() - 1);

          } catch (IllegalStateException ignored) {
          }
        });

      } catch (IllegalStateException ignored) {
      }

    } else {
      // search from last
      if (mMessageList != null && mMessageList.size() > 0) {
        // Starting at the list size makes the first searchUp check the last message.
        mSearchLastIndex = mMessageList.size();
        searchUp();
      }
    }
  }

  private void searchUp() {
    if (mMessageList == null || mMessageList.size() <= 0 || mSearchLastIndex <= 0) return;

    String nick;
    if (!mSearchText.equals("")) {
      // Scans backward from just before the current hit; the author's nick is matched in its
      // placeholder form. Without a match, the index and scroll stay unchanged.
      for (int i = mSearchLastIndex - 1; i >= 0; i--) {
        nick = (mMessageList.get(i).isAutor() ?
          getString(R.string.topic_autor_placeholder, mMessageList.get(i).getNick()) : mMessageList.get(i).getNick());
        if (mMessageList.get(i).getText().toLowerCase().contains(mSearchText) || nick.toLowerCase().contains(mSearchText)) {
          // found
          mSearchLastIndex = i;
          try {
            myRecyclerView.post(() -> {
              try {
                myRecyclerView.scrollToPosition(mSearchLastIndex);

              } catch (IllegalStateException ignored) {
              }
            });

          } catch (IllegalStateException ignored) {
          }
          break;
        }
      }
    }
  }

  private void searchDown() {
    // The guard stops at the last row; the scan goes forward from just after the current hit with
    // the same matching as searchUp.
    if (mMessageList == null || mMessageList.size() <= 0 || mSearchLastIndex >= mMessageList.size() - 1) return;

    String nick;
    if (!mSearchText.equals("")) {
      for (int i = mSearchLastIndex + 1; i < mMessageList.size(); i++) {
        nick = (mMessageList.get(i).isAutor() ?
          getString(R.string.topic_autor_placeholder, mMessageList.get(i).getNick()) : mMessageList.get(i).getNick());
        if (mMessageList.get(i).getText().toLowerCase().contains(mSearchText) || nick.toLowerCase().contains(mSearchText)) {
          // found
          mSearchLastIndex = i;
          try {
            myRecyclerView.post(() -> {
              try {
                myRecyclerView.scrollToPosition(mSearchLastIndex);

              } catch (IllegalStateException ignored) {
              }
            });

          } catch (IllegalStateException ignored) {
          }
          break;
        }
      }
    }
  }

  public void updateSubscribe(Menu menu) {
    // Acts only with a menu, a loaded topic and a signed-in user. Items are only shown here, never
    // hidden, apart from the subscribe/unsubscribe pair.
    if (menu != null && mTopic != null && Client.getInstance(getContext()).isAuthed()) {
      if (mSubscribe) {
        menu.findItem(R.id.action_subscribe).setVisible(false);
        menu.findItem(R.id.action_unsubscribe).setVisible(true);
      } else {
        menu.findItem(R.id.action_subscribe).setVisible(true);
        menu.findItem(R.id.action_unsubscribe).setVisible(false);
      }
      if (Client.getInstance(getContext()).isAuthed())
        menu.findItem(R.id.action_link_topic).setVisible(true);
      if (mTopic.isMine()) {
        menu.findItem(R.id.action_remove_topic).setVisible(true);
        menu.findItem(R.id.action_edit).setVisible(true);
        if (!mTopic.isSetAnonym())
          menu.findItem(R.id.action_subscribers).setVisible(true);
      }
      if (mTopic.isSetAnonym())
        menu.findItem(R.id.action_anonym).setVisible(true);
    }
  }

  private void subscribersHandler() {
    if (getActivity() == null) return;

    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    // Request code 300 is set on the target fragment; the dialog gets only the topic id.
    ForumSubscribersUserList userListDialogFragment = ForumSubscribersUserList.newInstance(mTopicId);
    userListDialogFragment.setTargetFragment(this, 300);
    userListDialogFragment.show(fragmentManager, "fragment_subscribers_list");
  }

  private void subscribeHandler() {
    Client client = Client.getInstance(getContext());
    // The same request subscribes or unsubscribes; the reply's "subscribe" value is the new state.
    UrlRequest urlRequest = new UrlRequest("/api/forum/action/subscribe.php", true, client.getAuthCookie());
    urlRequest.addUrlParam("id", "" + mTopicId);

    urlRequest.addEventHandler(new IRequestEvent() {
      @Override
      public void onComplete(JSONObject resp) {
        if (resp == null) return;

        try {
          if (resp.getString("result").equals("ok")) {
            mSubscribe = resp.getInt("subscribe") > 0;
            // change count subscribers temp
            mSubscribeChange += (!mSubscribe ? -1 : 1);
            // set forum subscribed
            mTopic.setSubscribed(mSubscribe);
            // refresh state menu
            updateSubscribe(mMenu);
            String msg = mSubscribe ? getString(R.string.msg_topic_subscribed) :
              getString(R.string.msg_topic_unsubscribed);
            // Unsubscribing closes the screen through onBackPress before the toast is shown.
            if (!mSubscribe) onBackPress();
            Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          } else {
            String msg = resp.getString("text");
            Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          }

        } catch (JSONException | NullPointerException | IllegalStateException ignored) {
        }
      }

      @Override
      public void onError(Integer errorCode) {
        try {
          String msg = getString(R.string.msg_error_connection);
          Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();

        } catch (NullPointerException | IllegalStateException ignored) {
        }
      }
    });
    urlRequest.exec();
  }

    // Добавить закладку для сообщения с номером n
    private void addBookmark(int n) {

        // add=1 always adds; n 0 targets the opening post.
        Client client = Client.getInstance(getContext());
        UrlRequest req = new UrlRequest("/api/forum/action/bookmark.php", true, client.getAuthCookie());
        req.addUrlParam("id", "" + mTopicId);
        req.addUrlParam("n", "" + n);
        req.addUrlParam("add", "1");

        req.addEventHandler(new IRequestEvent() {

            @Override
            public void onComplete(JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("ok")) {
                            String text = getString(R.string.msg_saved);
                            Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0); // по центру
                            t.show();
                            return;
                        }

                        String message = response.getString("text");
                        Toast t = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0); // по центру
                        t.show();
                    } catch (JSONException | NullPointerException | IllegalStateException e) {
                        // ошибка формата json ответа или NullPointerException
                    }
                }
            }

            @Override
            public void onError(Integer errorCode) {
                try {
                    String text = getString(R.string.msg_error_connection);
                    Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0); // по центру
                    t.show();
                } catch (NullPointerException | IllegalStateException e) {
                    // ошибка, потеря фрагментом активити (просмотр только сохраненной страницы)
                }
            }
        });
        req.exec();
    }

    private void updateList()
    {
        // Skipped while needUpdateOnStart is true, that is from onStop until the next onStart, so
        // a reply arriving while stopped does not resubscribe.
        if (needUpdateOnStart)
            return;
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private String getTimeAudio(int timeSay)
    {
        // Seconds to minutes and seconds. Example: 125 gives 2 and 5. When the fragment has lost
        // its activity, the result is empty.
        int second = timeSay % 60;
        int minute = (timeSay / 60);
        String strRet = "";

        try {
            strRet = getString(R.string.time_audio, minute, second);
        } catch (IllegalStateException e) {
            // потеря фрагментом активити (просмотр только сохраненной страницы)
        }
        return strRet;
    }

    private void startRecord() {

        if (getActivity() == null)
            return;

        // Проверка прав
        if (!AppPermissions.getMicPermissions(getActivity()))
            return;

        // Set before the recorder is prepared; any failure resets it and deletes the partial file,
        // leaving the record UI unchanged.
        mRecord = true;
        File recordFile = null;
        try {
            // The screen stays on for the duration; cancelRecord clears the flag.
            unsleepScreen(true);
            mRecorder = new MediaRecorder();
            // The recorder takes the microphone into an MPEG-4 container with AAC, mono, 44.1 kHz,
            // 96 kbit/s. The order matters: source and format must be set before the encoder and
            // output file.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setAudioChannels(1);

            // Путь к файлу
            mRecordFileName = getActivity().getFilesDir() + "/audiorecord";
            recordFile = new File(mRecordFileName);
            // The same file name is used every time, so a new recording replaces the previous one.
            if (recordFile.exists())
                recordFile.delete();
            mRecorder.setOutputFile(mRecordFileName);

            mRecorder.prepare();
            mRecorder.start();

            // The input row swaps to the recording state: blinking icon, cancel button and status
            // text, with submit shown to send the recording.
            mBtnRecordImg.setVisibility(View.VISIBLE);
            mRecordAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_cycle);
            mBtnRecordImg.startAnimation(mRecordAnim);
            mBtnRecordCancel.setVisibility(View.VISIBLE);
            mRecordStatusTV.setVisibility(View.VISIBLE);
            mRecordButton.setVisibility(View.GONE);
            mSubmitButton.setVisibility(View.VISIBLE);
            mAttachBtn.setVisibility(View.GONE);

            emojiconEditText.setVisibility(View.GONE);
            emojiconEditText.setFocusable(false);
            mRecordStatusTV.setText("Идет запись");
        } catch (IOException | RuntimeException e) {
            mRecord = false;
            if (recordFile != null) {
                if (recordFile.exists())
                    recordFile.delete();
            }
        }
    }

    private void cancelRecord() {
        try {
            // A recording in progress is stopped, flagged off and its file deleted; this also runs
            // after each reply to a send, so the uploaded recording is deleted then.
            if (mRecord) {
                stopRecord();
                mRecord = false;
                File recordFile = new File(mRecordFileName);
                if (recordFile.exists())
                    recordFile.delete();
            }

            // Runs even without a recording, so it also ends the keep-screen-on set by the player.
            unsleepScreen(false);
        } catch (NullPointerException | IllegalStateException | OutOfMemoryError e) {
            // потеря фрагментом активити (просмотр только сохраненной страницы)
        }
    }

    private Boolean stopRecord() {

        if (mRecord) {

            // Resets the input row to normal whether the stop succeeds or not; mRecord stays true
            // for cancelRecord to clear.
            mBtnRecordImg.setVisibility(View.GONE);
            mBtnRecordCancel.setVisibility(View.GONE);
            mRecordStatusTV.setVisibility(View.GONE);
            mRecordButton.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.GONE);
            mAttachBtn.setVisibility(View.VISIBLE);
            emojiconEditText.setVisibility(View.VISIBLE);
            emojiconEditText.setFocusable(true);
            emojiconEditText.setFocusableInTouchMode(true);

            mBtnRecordImg.clearAnimation();
            try {
                mRecordAnim.cancel();
                mRecordAnim.reset();
            } catch (NullPointerException e) {
                // смена фрагмента
            }
            if (mRecorder != null) {
                try {
                    // A recording stopped too soon after starting can throw; the exception is
                    // swallowed and the file check below decides success.
                    mRecorder.stop();
                } catch (RuntimeException ignored){
                } finally {
                    // The recorder is freed whether or not stop succeeded.
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
            }

            // Удачно если файл существует
            return new File(mRecordFileName).exists();
        }

        return false;
    }

    private void openKeyboard() {
        try {

            // Without an activity there is no input method manager to ask.
            if (getActivity() == null)
                return;

            // Включить поле сообщений
            emojiconEditText.setFocusableInTouchMode(true);
            emojiconEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
        } catch (NullPointerException e) {
            //getActivity() == null
        }
    }

    // Плеер /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void playAudio(int n)
    {
        // Guests have no audio panel (onCreateView returns before binding it): nothing to play
        if (mAudioPanel == null) return;
        // Проверить правильность номера
        int position = findPositionForN(n);
        // A message number not in the list does nothing.
        if (position < 0)
            return;

        // Показываем аудио плеер
        if (mAudioPanel.getVisibility() != View.VISIBLE)
            showAudio();

        // Если некоторый плеер играет
        if (mPlayer != null) {

            // Если показываемый плеер равен играющему
            if (mPlayerId == n) {

                // A second press on the playing message toggles pause and resume and keeps or
                // drops the screen-on flag to match.
                if (mPlayer.isPlaying()) {
                    mAudioPauseBtn.setVisibility(View.GONE);
                    mAudioPlayBtn.setVisibility(View.VISIBLE);
                    mPlayer.pause();

                    unsleepScreen(false);

                    // Чтобы сделать анимацию кнопки
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                } else {
                    mAudioPauseBtn.setVisibility(View.VISIBLE);
                    mAudioPlayBtn.setVisibility(View.GONE);
                    mPlayer.start();

                    unsleepScreen(true);

                    // Чтобы сделать анимацию кнопки
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                }

                // Выходим
                return;
            }

            // Если у плеера была позиция
            int oldPosition = findPositionForN(mPlayerId);
            // Switching to another message rebinds the old row with the play icon before its
            // player is released.
            if (oldPosition >= 0) {
                mRecyclerViewAdapter.notifyItemChanged(oldPosition, "player");
            }

            // Освободим плеер
            mPlayer.release();
            mPlayer = null;
        }

        // The loader stands in for both buttons until the new player is prepared.
        mPlayerId = n;
        mAudioLoader.setVisibility(View.VISIBLE);
        mAudioPauseBtn.setVisibility(View.GONE);
        mAudioPlayBtn.setVisibility(View.GONE);

        try {
            // Текущий плеер
            mPlayer = new MediaPlayer();

            // At the end of playback the panel closes and the player is released through
            // hideAudio.
            mPlayer.setOnCompletionListener(mediaPlayer -> {
                if (getActivity() == null || mPlayer == null) {
                    return;
                }

                hideAudio();
            });

            // Returning true marks errors as handled, so MediaPlayer does not then call the
            // completion listener; the loader simply stays.
            mPlayer.setOnErrorListener((mp, what, extra) -> true);

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    // Если панель не видна или плеер не задан
                    if (mAudioPanel.getVisibility() != View.VISIBLE || mPlayerId < 0) {
                        // The panel was closed or the id reset while preparing, so the prepared
                        // player is discarded instead of played.
                        try {
                            if (mPlayer != null) {
                                mPlayer.stop();
                                mPlayer.release();
                                mPlayer = null;
                            }
                        } catch (IllegalStateException e) {
                            // плеер уже в неверном состоянии
                        }
                        mPlayer = null;
                        return;
                    }

                    // Запускаем
                    mediaPlayer.start();

                    mAudioLoader.setVisibility(View.GONE);
                    mAudioPauseBtn.setVisibility(View.VISIBLE);
                    mAudioPlayBtn.setVisibility(View.GONE);
                    // The seek bar works in milliseconds, matching getCurrentPosition and seekTo.
                    mAudioProgressBar.setMax(mPlayer.getDuration());

                    // Установка скорости воспроизведения из настроек клиента
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(Client.getInstance(getContext()).getAudioSpeed()));

                    // Чтобы сделать анимацию кнопки
                    getActivity().runOnUiThread(() -> {
                        mRecyclerViewAdapter.notifyItemChanged(position, "player");
                    });

                    // Отображение прогресса
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                if (mPlayer != null && mPlayerId >= 0) {

                                    int mCurrentPosition = mPlayer.getCurrentPosition();
                                    mAudioProgressBar.setProgress(mCurrentPosition);

                                    // Обновление лейбла
                                    int time = (mPlayer.getDuration() - mPlayer.getCurrentPosition()) / 1000;
                                    mAudioLablel.setText(getTimeAudio(time));

                                    // Обновка через...
                                    mHandler.postDelayed(this, 1000);
                                }
                            } catch (IllegalStateException | NullPointerException e) {
                                mPlayerId = -1;
                                // Состояние не позволяет делать текущую позицию
                                // Во время загрузки была смена плеера
                            }
                        }
                    });
                }
            });

            // Путь к записи сообщения
            String url = UrlRequest.DOMAIN + mTopic.getAttachesPath() + mMessageList.get(position).getRecord();
            // The address is the domain plus the topic's attachment path plus the message's record
            // name; preparation is asynchronous, so onPrepared starts playback.
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
            unsleepScreen(true);

        } catch (IOException | IllegalStateException | NullPointerException e) {
            mPlayerId = -1;
            // IOException неправильный путь или ошибка при подготовке плеера
            // IllegalStateException неправильный текущий плеер
            // NullPointerException смена плеера пока загружался этот
        }
    }

    // Обновить кнопку скорости воспроизведения
    private void audioSpeedBtnTextUpdate()
    {
        // Клиент
        Client client = Client.getInstance(getActivity());

        // Получаем массив доступных скоростей
        String[] items = getResources().getStringArray(R.array.audio_speed);

        // Добавим доступные поля
        if (client.getAudioSpeedN() <= items.length - 1)
            mAudioSpeedBtn.setText(items[client.getAudioSpeedN()]);
    }

    // Отобразить аудио плеер
    private void showAudio()
    {
        // Показываем аудио
        mAudioPanel.setVisibility(View.VISIBLE);
        // The panel appears with a slide animation; the speed text is read from the client
        // settings each time it opens.
        Animation slideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.top_bottom);
        mAudioPanel.startAnimation(slideAnim);

        // Текст на кнопке скорости
        audioSpeedBtnTextUpdate();

        // Кнопка play
        mAudioPlayBtn.setOnClickListener(view -> {
            try {
                // Play does nothing without a player or while it is already playing; the row is
                // rebound so its icon matches.
                if (mPlayer == null || mPlayer.isPlaying())
                    return;

                mAudioPauseBtn.setVisibility(View.VISIBLE);
                mAudioPlayBtn.setVisibility(View.GONE);
                mPlayer.start();

                // Сделать анимацию
                int position = findPositionForN(mPlayerId);
                if (position >= 0) {
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                }
            }
            catch (NullPointerException|IllegalStateException e) {

            }
        });

        // Кнопка пауза
        mAudioPauseBtn.setOnClickListener(view -> {

            try {
                // Mirror of the play button: it acts only while playing.
                if (mPlayer == null || !mPlayer.isPlaying())
                    return;

                mAudioPauseBtn.setVisibility(View.GONE);
                mAudioPlayBtn.setVisibility(View.VISIBLE);
                mPlayer.pause();

                // Сделать анимацию
                int position = findPositionForN(mPlayerId);
                if (position >= 0) {
                    mRecyclerViewAdapter.notifyItemChanged(position, "player");
                }
            }
            catch (NullPointerException|IllegalStateException e) {

            }
        });

        // Кнопка закрыть
        mAudioCloseBtn.setOnClickListener(view -> {
            hideAudio();
        });

        // Кнопка скорость
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each press moves to the next speed in the client settings. Setting playback params
            // on a paused player resumes it, so the earlier paused state is restored right after.
            mAudioSpeedBtn.setOnClickListener(view -> {
                // Клиент
                Client client = Client.getInstance(getContext());

                // Установим следующую скорость
                client.setAudioSpeedNext();

                // Обновляем на кнопке
                audioSpeedBtnTextUpdate();

                // устанавливаем скорость для плеера, если он был на паузе - возвращаем паузу
                if (mPlayer != null) {
                    boolean wasPaused = !mPlayer.isPlaying();
                    mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(client.getAudioSpeed()));
                    if (wasPaused)
                        mPlayer.pause();
                }
            });
        } else {
            // Before API 23 MediaPlayer has no speed control, so the button is hidden.
            mAudioSpeedBtn.setVisibility(View.GONE);
        }

        // An empty click listener makes the panel consume taps, so they do not reach the list
        // under it.
        mAudioPanel.setOnClickListener(view -> {

        });

        mAudioProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the progress runnable's own setProgress calls
                // report fromUser false.
                if (mPlayer != null && fromUser) {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // Убрать аудио плеер
    private void hideAudio()
    {
        // Listeners are removed first so a tap during the closing animation cannot act on a player
        // being released.
        unsleepScreen(false);

        // Кнопка play
        mAudioPlayBtn.setOnClickListener(null);

        // Кнопка пауза
        mAudioPauseBtn.setOnClickListener(null);

        // Кнопка закрыть
        mAudioCloseBtn.setOnClickListener(null);

        try {
            int position = findPositionForN(mPlayerId);

            // Анимация исчезновения
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_top);
            // The panel is hidden only when the animation ends, and only while an activity is
            // still attached.
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (getActivity() == null) {
                        return;
                    }

                    mAudioPanel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mAudioPanel.startAnimation(anim);

            if (mPlayer != null) {

                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                // Released whether it played, was paused or had finished.
                mPlayer.release();
                mPlayer = null;
            }

            // В любом случае сделаем анимацию
            if (position >= 0) {
                mRecyclerViewAdapter.notifyItemChanged(position, "player");
            }

        } catch (NullPointerException | IllegalStateException e) {
            // Состояние плеера не позволяет остановку
        }

        // Resetting the id also stops the progress runnable and makes rows show the play icon on
        // their next bind.
        mPlayerId = -1;
        mAudioProgressBar.setOnSeekBarChangeListener(null);
    }

    // Найти позицию для номера n или -1
    public int findPositionForN(int n) {

        // Direct lookup: index = n minus the first held N, accepted only when that row really has
        // number n. Example: first N 0 and n 57 return 57 if row 57 holds 57; a gap in numbering
        // yields -1 instead of a scan.
        if (mMessageList == null || mMessageList.size() <= 0)
            return -1;

        // Получим разность между первым
        int diff = n - mMessageList.get(0).getN();
        if (diff >= 0 && mMessageList.size() > diff) {
            if(mMessageList.get(diff).getN() == n)
                return diff;
        }

        // Позиция не найдена
        return -1;
    }

    // Задает состояние лайков или создать его
    private LikeState getLikeState(int n)
    {
        // Creates an all-zero state on first access, so binding and like clicks always get an
        // object and later changes land in the map.
        if (mALikes.get(n) == null)
        {
            LikeState likeState = new LikeState(0,0,0,0,0,0,0);
            mALikes.put(n, likeState);
        }

        return mALikes.get(n);
    }

    // Обработать "не нравится" / "нравится"
    private void likeHandler(int n, int like)
    {
        // Клиент
        Client client = Client.getInstance(getContext());

        // Новый запрос
        UrlRequest req = new UrlRequest("/api/forum/action/likemulti.php", true, client.getAuthCookie());

        // Параметры
        req.addUrlParam("id", "" + mTopicId);
        req.addUrlParam("n", "" + n);
        req.addUrlParam("like", "" + like);

        // Сообщение должно быть в списке
        int position = findPositionForN(n);
        // A message not in the list sends nothing: the request was built but is never executed.
        if (position < 0)
            return;

        // Меняем для отображения состояние
        getLikeState(n).setState(like);
        // The new state shows before the server answers; a rejection or network error calls
        // refuse() on it and rebinds the row.
        mRecyclerViewAdapter.notifyItemChanged(position, "likes");

        req.addEventHandler(new IRequestEvent() {

            @Override
            public void onComplete(JSONObject response) {

                try {
                    if (response != null) {
                        if (response.getString("result").equals("ok")) {
                            return;
                        }

                        // Обновляем для отображения состояние
                        int position = findPositionForN(n);
                        if (position < 0)
                            return;
                        getLikeState(n).refuse();
                        mRecyclerViewAdapter.notifyItemChanged(position, "likes");

                        String text = response.getString("text");
                        Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0); // по центру
                        t.show();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException e) {
                    // ошибка формата json ответа или NullPointerException
                }
            }

            @Override
            public void onError(Integer errorCode) {

                try {

                    // Обновляем для отображения состояние
                    int position = findPositionForN(n);
                    if (position < 0)
                        return;
                    getLikeState(n).refuse();
                    mRecyclerViewAdapter.notifyItemChanged(position, "likes");

                    String text = getString(R.string.msg_error_connection);
                    Toast t = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0); // по центру
                    t.show();
                } catch (NullPointerException | IllegalStateException e) {
                    // ошибка, потеря фрагментом активити (просмотр только сохраненной страницы)
                }

            }
        });

        req.exec();
    }

    // Нажали лайки в диалоге
    @Override
    public void onCitDialogLike(int n, int like) {

        // Only mirrors the dialog's like in the list row; no request is sent here.
        int position = findPositionForN(n);
        if (position < 0)
            return;

        getLikeState(n).setState(like);
        mRecyclerViewAdapter.notifyItemChanged(position, "likes");
    }

    // Нажали "ответить" в диалоге цитаты
    @Override
    public void onCitDialogReply(int id, String text) {

        // Если это сообщение, то оно цитируется в ответе
        if (id > 0) {
            // Only a positive id sets a quote; the keyboard opens either way, 100 ms later so the
            // dialog has time to close.
            mCitId = id;
            mCitText = "";
            mCitCont.setVisibility(View.VISIBLE);
            mCitTextInp.setText(text);
        }

        try {
            myRecyclerView.postDelayed(this::openKeyboard, 100);
        } catch (IllegalStateException ignored) {}
    }

    // Воспроизвести аудио сообщения из диалога
    @Override
    public void onCitAudio(int n) {
        playAudio(n);
    }

    public void violationSend(int tid, final int n) {
        final Client client = Client.getInstance(getContext());
        // Reports a message to moderators; violation is always 0.
        UrlRequest request = new UrlRequest("/api/forum/action/violation.php", true, client.getAuthCookie());
        request.addUrlParam("id", tid + "");
        request.addUrlParam("n", n + "");
        request.addUrlParam("violation", "0");
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                // Acts on any non-null reply whatever its result field: the server text is shown,
                // n 0 closes the screen with a removed result, and other numbers mark that row
                // removed.
                if (result != null) {
                    try {
                        String text = result.getString("text");
                        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        if (n == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("topic_removed", mTopicId);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        } else {
                            int position = findPositionForN(n);
                            if (position >= 0) {
                                mMessageList.get(position).setRemoved(true);
                                mRecyclerViewAdapter.notifyItemChanged(position);
                            }
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException e) {
                    }
                }
            }

            @Override
            public void onError(Integer error) {
                try {
                    String text = getActivity().getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException e) {
                    //no init ui
                }
            }
        });
        request.exec();
    }

    @Override
    public void onChooseNick(String nick) {
        // The chosen nick joins the client cache, so it appears in the nick bar next time.
        Client.getInstance(getContext()).addNickCache(nick);
        insertAtCarret(nick.concat(" "));
    }

    private void insertAtCarret(String nick) {
        // A negative selection is clamped to 0, and min/max handle a backwards selection, so the
        // nick replaces the selected text or is inserted at the caret.
        int start = Math.max(emojiconEditText.getSelectionStart(), 0);
        int end = Math.max(emojiconEditText.getSelectionEnd(), 0);
        emojiconEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                nick, 0, nick.length());
    }

    private void unsleepScreen(boolean unsleep) {
        // Adds or clears FLAG_KEEP_SCREEN_ON on the activity window; recording and playback each
        // set and clear it.
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (unsleep) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Binds messages to two row layouts. getItemViewType decides whether a row uses the full
     * holder or the GIF holder.
     * Adapter over the topic's messages. For the positions handled here, position is expected to
     * match the message number N.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Context mContext;
        /**
         * The fragment's own message list, shadowed here under the same name; both refer to one
         * object.
         */
        final ArrayList<ForumMessage> mMessageList;

        /**
         * Converts 30dp and 10dp to pixels using the system density. At density 2.0 these are 60
         * and 20 px.
         * Dimensions come from the system display density and are truncated to whole pixels.
         */
        private final int MARGIN_30 = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
        private final int MARGIN_10 = (int) (10 * Resources.getSystem().getDisplayMetrics().density);

        /**
         * Views common to both row layouts. Lookups run once per holder, and a row layout lacking
         * an id leaves that field null.
         */
        class MyViewHolderBase extends RecyclerView.ViewHolder {
            final LinearLayout background;
            final ImageView ava;
            final TextView date_day_msg_block;
            final View new_msg_block;
            final TextView user_nick;
            final TextView user_caption;
            final UserKidsView user_kids_star;
            final View user_online;
            final View user_info_cont;
            final View msg_context_menu_btn;
            final TextView message_n;
            final TextView message_cit_text;
            final View message_cit_cont;
            final RelativeLayout image_cont;
            final TextView message_date;
            final LikeBtn like_btn;
            final View reply_btn;

            MyViewHolderBase(View view) {
                super(view);
                background = view.findViewById(R.id.background);
                ava = view.findViewById(R.id.ava);
                date_day_msg_block = view.findViewById(R.id.date_day_msg_block);
                new_msg_block = view.findViewById(R.id.new_msg_block);
                user_nick = view.findViewById(R.id.user_nick);
                user_caption = view.findViewById(R.id.user_caption);
                user_kids_star = view.findViewById(R.id.user_kids_star);
                user_online = view.findViewById(R.id.user_online);
                user_info_cont = view.findViewById(R.id.user_info_cont);
                msg_context_menu_btn = view.findViewById(R.id.cont_context_menu);
                message_n = view.findViewById(R.id.message_n);
                message_cit_text = view.findViewById(R.id.message_cit_text);
                message_cit_cont = view.findViewById(R.id.message_cit_cont);
                image_cont = view.findViewById(R.id.image_cont);
                message_date = view.findViewById(R.id.message_date);
                like_btn = view.findViewById(R.id.like_btn);
                reply_btn = view.findViewById(R.id.reply_btn);
            }
        }

        /**
         * Views found only in the text, image, video and audio row layout.
         */
        class MyViewHolderFull extends MyViewHolderBase {
            final TextView message_text;
            final TextView image_ct;
            final ImageResize image_preview;
            final View image_preview_loader;
            final RelativeLayout video_cont;
            final ImageView video_preview;
            final TextView video_size;
            final LinearLayout audio_cont;
            final LinearLayout audio_cont_play;
            final ImageView audio_play_btn;
            final ImageView audio_pause_btn;
            final ImageView audio_speech_to_text;
            final TextView audio_text;
            final TextView topic_title;
            final TextView topic_cat;
            final ImageView unic_img_gray;
            final ImageView unic_img_green;
            final ImageView unic_img_yallow;
            final View unic_cont;
            final TextView unic_text;

            MyViewHolderFull(View view) {
                super(view);
                message_text = view.findViewById(R.id.message_text);
                image_ct = view.findViewById(R.id.image_ct);
                image_preview = view.findViewById(R.id.image_preview);
                image_preview_loader = view.findViewById(R.id.image_preview_loader);
                video_cont = view.findViewById(R.id.video_cont);
                video_preview = view.findViewById(R.id.video_preview);
                video_size = view.findViewById(R.id.video_size);
                audio_cont = view.findViewById(R.id.audio_cont);
                audio_cont_play = view.findViewById(R.id.audio_cont_play);
                audio_play_btn = view.findViewById(R.id.audio_play_btn);
                audio_pause_btn = view.findViewById(R.id.audio_pause_btn);
                audio_speech_to_text = view.findViewById(R.id.audio_speech_to_text);
                audio_text = view.findViewById(R.id.audio_text);
                topic_title = view.findViewById(R.id.topic_title);
                topic_cat = view.findViewById(R.id.topic_cat);
                unic_img_gray = view.findViewById(R.id.unic_img_gray);
                unic_img_green = view.findViewById(R.id.unic_img_green);
                unic_img_yallow = view.findViewById(R.id.unic_img_yallow);
                unic_cont = view.findViewById(R.id.unic_cont);
                unic_text = view.findViewById(R.id.unic_text);
            }
        }

        /**
         * Declares its own image_cont over the base one; both look up the same id, so they refer
         * to the same view.
         */
        class MyViewHolderGif extends MyViewHolderBase {
            final GifImageView image_gif;
            final RelativeLayout image_cont;
            final View imageLoaderGif;

            MyViewHolderGif(View view) {
                super(view);
                image_cont = view.findViewById(R.id.image_cont);
                image_gif = view.findViewById(R.id.imageViewGif);
                imageLoaderGif = view.findViewById(R.id.imageLoaderGif);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        RecyclerViewAdapter(Context context, ArrayList<ForumMessage> messageList) {
            mContext = context;
            mMessageList = messageList;
        }

        ForumMessage getItem(int pos) {
            return mMessageList.get(pos);
        }

        @Override
        public int getItemViewType(int position) {
            // The message's own type chooses the layout; only the simple and GIF types are
            // handled.
            return getItem(position).getType();
        }

        @Override
        public int getItemCount() {
            return mMessageList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new views
            if (viewType == ForumMessage.TYPE_SIMPLE) {
                View v = LayoutInflater.from(mContext)
                        .inflate(R.layout.fragment_message_list_element, parent, false);
                return new MyViewHolderFull(v);
            } else if (viewType == ForumMessage.TYPE_GIF) {
                View v = LayoutInflater.from(mContext)
                        .inflate(R.layout.fragment_message_list_gif, parent, false);
                return new MyViewHolderGif(v);
            } else {
                // Any other type stops with an exception rather than showing a blank row.
                throw new RuntimeException("there is no type that matches the type " +
                        viewType + " + make sure your using types correctly");
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            // Payload binds patch part of a row: "likes" updates likes and the online dot,
            // "player" the play/pause icons, "cit" the quote. GIF rows have no audio views and
            // ignore "player".
            if (!payloads.isEmpty()) {
                ForumMessage msg = getItem(position);
                if (holder instanceof MyViewHolderFull) {
                    MyViewHolderFull mvh = (MyViewHolderFull) holder;
                    for(int i=0;i<payloads.size();i++) {
                        if (payloads.get(i).equals("likes")) {
                            LikeState ls = getLikeState(msg.getN());
                            mvh.like_btn.updateLikes(ls);
                            if (mAUserOnline.contains(msg.getUserUid())) {
                                mvh.user_online.setVisibility(View.VISIBLE);
                            } else {
                                mvh.user_online.setVisibility(View.GONE);
                            }
                        } else  if (payloads.get(i).equals("player")) {
                            mvh.audio_cont.setVisibility(View.VISIBLE);
                            if (mPlayer != null && mPlayerId == msg.getN() && mPlayer.isPlaying()) {
                                mvh.audio_pause_btn.setVisibility(View.VISIBLE);
                                mvh.audio_play_btn.setVisibility(View.GONE);
                            } else {
                                mvh.audio_pause_btn.setVisibility(View.GONE);
                                mvh.audio_play_btn.setVisibility(View.VISIBLE);
                            }
                        } else  if (payloads.get(i).equals("cit")) {
                            if (msg.getFor() > 0 || msg.getCit().length() > 0) {

                                String citText = "";

                                if (msg.getFor() > 0) {
                                    //quote
                                    int sourcePos = msg.getFor();
                                    // Tries the message number as an index first and falls back to
                                    // findPositionForN when that row has a different number.
                                    if (mRecyclerViewAdapter.getItemCount() <= sourcePos || sourcePos != mRecyclerViewAdapter.getItem(sourcePos).getN()) {
                                        sourcePos = findPositionForN(sourcePos);
                                    }
                                    if (sourcePos >= 0) {
                                        ForumMessage m = mRecyclerViewAdapter.getItem(sourcePos);
                                        citText = m.getNick() + (mTopic.showN() ? ("#" + msg.getFor()) : "") + ": " +
                                                (msg.getCit().length() > 0 ? msg.getCit() : m.getText());
                                    }
                                } else {
                                    citText = mTopic.getNick() + ": " + msg.getCit();
                                }

                                mvh.message_cit_text.setText(citText);

                                mvh.message_cit_cont.setVisibility(View.VISIBLE);

                                if (msg.getFor() > 0) {
                                    mvh.message_cit_cont.setOnClickListener(v -> {
                                        ForumMessageCitDialogFragment dialogFragment = new ForumMessageCitDialogFragment(ForumTopicFragment.this,
                                                mTopicId, msg.getFor(), mTopic, mMessageList, mALikes);
                                        dialogFragment.show();
                                    });
                                } else {
                                    mvh.message_cit_cont.setOnClickListener(null);
                                }
                            } else {
                                mvh.message_cit_cont.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    MyViewHolderGif mvh = (MyViewHolderGif) holder;
                    for(int i=0;i<payloads.size();i++) {
                        if (payloads.get(i).equals("likes")) {
                            LikeState ls = getLikeState(msg.getN());
                            mvh.like_btn.updateLikes(ls);
                            if (mAUserOnline.contains(msg.getUserUid())) {
                                mvh.user_online.setVisibility(View.VISIBLE);
                            } else {
                                mvh.user_online.setVisibility(View.GONE);
                            }
                        } else  if (payloads.get(i).equals("cit")) {
                            if (msg.getFor() > 0 || msg.getCit().length() > 0) {

                                String citText = "";

                                if (msg.getFor() > 0) {
                                    //quote
                                    int sourcePos = msg.getFor();
                                    if (mRecyclerViewAdapter.getItemCount() <= sourcePos || sourcePos != mRecyclerViewAdapter.getItem(sourcePos).getN()) {
                                        sourcePos = findPositionForN(sourcePos);
                                    }
                                    if (sourcePos >= 0) {
                                        ForumMessage m = mRecyclerViewAdapter.getItem(sourcePos);
                                        citText = m.getNick() + (mTopic.showN() ? ("#" + msg.getFor()) : "") + ": " +
                                                (msg.getCit().length() > 0 ? msg.getCit() : m.getText());
                                    }
                                } else {
                                    citText = mTopic.getNick() + ": " + msg.getCit();
                                }

                                mvh.message_cit_text.setText(citText);

                                mvh.message_cit_cont.setVisibility(View.VISIBLE);

                                if (msg.getFor() > 0) {
                                    mvh.message_cit_cont.setOnClickListener(v -> {
                                        ForumMessageCitDialogFragment dialogFragment = new ForumMessageCitDialogFragment(ForumTopicFragment.this,
                                                mTopicId, msg.getFor(), mTopic, mMessageList, mALikes);
                                        dialogFragment.show();
                                    });
                                } else {
                                    mvh.message_cit_cont.setOnClickListener(null);
                                }
                            } else {
                                mvh.message_cit_cont.setVisibility(View.GONE);
                            }
                        }
                    }

                }
            } else {
                // An empty payload list goes to the full bind below.
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The base bind runs for both holder kinds, then the layout-specific part.
            onBindViewHolderBase(holder, position);
            if (holder instanceof MyViewHolderFull) {
                onBindViewHolderFull(holder, position);
            } else if (holder instanceof MyViewHolderGif) {
                onBindViewHolderGif(holder, position);
            }
        }

        public void onBindViewHolderBase(final RecyclerView.ViewHolder holder, final int position) {
            ForumMessage item;

            Client client = Client.getInstance(getContext());
            item = getItem(position);
            MyViewHolderBase holderBase = (MyViewHolderBase) holder;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holderBase.background.getLayoutParams();
            // Установка ширины и отступов
            if(item.getN() == 0)
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            else if(item.getAttaches().size()>0) {
                layoutParams.width = (int)(mScreenWidth*0.7);
            } else
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Removed or super-ignored messages hide the bubble. Own messages sit at the end and
            // others at the start, with a 30 dp margin on the far side for replies and 10 dp for
            // the opening post. Example at density 2: an own reply gets left 60 px and right 20
            // px.
            if(!item.isSuperIgnored() && !item.isRemoved()) {
                if (item.isMine()) {
                    holderBase.background.setVisibility(View.VISIBLE);
                    holderBase.background.setBackgroundResource(R.drawable.message_list_background_my);
                    layoutParams.setMargins((item.getN()>0?MARGIN_30:MARGIN_10),layoutParams.topMargin,MARGIN_10,layoutParams.bottomMargin);
                    layoutParams.gravity = Gravity.END;
                    // Клик по собственному сообщению убираем
                    holderBase.message_cit_cont.setOnClickListener(null);
                } else {
                    holderBase.background.setVisibility(View.VISIBLE);
                    holderBase.background.setBackgroundResource(R.drawable.message_list_background);
                    layoutParams.setMargins(MARGIN_10,layoutParams.topMargin,(item.getN()>0?MARGIN_30:MARGIN_10),layoutParams.bottomMargin);
                    layoutParams.gravity = Gravity.START;
                }
            } else {
                holderBase.background.setVisibility(View.GONE);
            }
            // Применяем изменения
            holderBase.background.setLayoutParams(layoutParams);
            // The avatar reloads only when the tag computed from uid and avatar time changes, so
            // rebinds of the same author skip Glide.
            if(holderBase.ava!=null && (holderBase.ava.getTag() == null || !holderBase.ava.getTag().equals(item.getUserUid()+item.getUserAvaTime()))) {
                Glide.with(getContext()).clear(holderBase.ava);
                Glide
                        .with(getContext())
                        .load(UrlRequest.DOMAIN+ User.avaUrl(item.getUserUid(), item.getUserAvaTime(), 100))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holderBase.ava);
                holderBase.ava.setTag(item.getUserUid()+item.getUserAvaTime());
            }

            // Only the row numbered mNewP shows the new-messages marker.
            if(mNewP>0 && item.getN()==mNewP) {
                holderBase.new_msg_block.setVisibility(View.VISIBLE);
            } else {
                holderBase.new_msg_block.setVisibility(View.GONE);
            }

            // Binding a row raises the topic's read counter to that row's number, so anything
            // displayed counts as read.
            if(mTopic.getCtmReaded()<item.getN())
                mTopic.setCtmReaded(item.getN());

            String nick = item.getNick();
            if(mSearchText.equals("")) {
                holderBase.user_nick.setText(nick);
                int color = item.getNickColor();
                // In the dark theme the nick colour is mixed 40% toward white to stay readable.
                if(ChangeTheme.getTheme() == ChangeTheme.THEME_DARK) {
                    color = ColorUtils.blendARGB(color, 0xFFFFFFFF, 0.4f );
                }
                holderBase.user_nick.setTextColor(color);
            } else {
                // Highlight search matches in the nick
                int attrColor = R.color.colorActive;
                try {
                    final TypedValue typedValue = new TypedValue();
                    // Resolves the theme's colorActive attribute and falls back to the plain
                    // colour resource when it is missing.
                    getActivity().getTheme().resolveAttribute(R.attr.colorActive, typedValue, true);
                    attrColor = typedValue.resourceId;
                } catch (Resources.NotFoundException e) {
                }
                final int accent = ContextCompat.getColor(mContext, attrColor);
                SpannableString spannableString = new SpannableString(nick);
                SpannableString spannableStrSearch = new SpannableString(nick.toLowerCase());
                if(spannableString.length()>0) {
                    int index = -1;
                    // Starting one past the previous hit marks overlapping matches too. Example:
                    // "aaa" with query "aa" highlights from 0 and from 1.
                    while ((index = TextUtils.indexOf(spannableStrSearch,mSearchText, index+1)) != -1) {
                        spannableString.setSpan(new BackgroundColorSpan(accent), index,index + mSearchText.length(),
                                0);
                    }

                }
                holderBase.user_nick.setText(spannableString);
            }

            // The kids view is rebound only when its tag differs from the message's value.
            if(holderBase.user_kids_star.getTag() == null || !holderBase.user_kids_star.getTag().equals(item.getKids())) {
                holderBase.user_kids_star.setKids(item.getKids());
            }
            holderBase.user_caption.setText(item.getUserCaption());

            if(mAUserOnline.contains(item.getUserUid())) {
                holderBase.user_online.setVisibility(View.VISIBLE);
            } else {
                holderBase.user_online.setVisibility(View.GONE);
            }
            // The accessibility text names the message number and nick; after detaching, getString
            // throws and the description is skipped.
            try{
                holderBase.user_info_cont.setContentDescription(getString(R.string.msg_profile_hint, item.getN(), item.getNick()));
            } catch (IllegalStateException e) {
            }
            // Guests get no profile click and no context menu button. Anonymous messages have no
            // profile to open.
            if(client.isAuthed()) {
                if(!item.getUserAnonym()) {
                    holderBase.user_info_cont.setOnClickListener(v -> {
                        Intent intent = new Intent(mContext, UserInfoActivity.class);
                        intent.putExtra("uid", item.getUserUid());
                        startActivity(intent);
                    });
                } else {
                    holderBase.user_info_cont.setOnClickListener(null);
                }
                // The bottom sheet is built on each tap, and only the options that fit this
                // message and user are shown.
                holderBase.msg_context_menu_btn.setOnClickListener(view -> {
                    BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext);
                    mBottomSheetDialog.setContentView(R.layout.fragment_message_list_context_menu);
                    mBottomSheetDialog.setCanceledOnTouchOutside(true);

                    LinearLayout ll_to_moder = mBottomSheetDialog.findViewById(R.id.ll_to_moder);
                    LinearLayout ll_copy_text = mBottomSheetDialog.findViewById(R.id.ll_copy_text);
                    LinearLayout ll_copy_link = mBottomSheetDialog.findViewById(R.id.ll_copy_link);
                    LinearLayout ll_bookmark = mBottomSheetDialog.findViewById(R.id.ll_bookmark);
                    LinearLayout ll_edit = mBottomSheetDialog.findViewById(R.id.ll_edit);
                    LinearLayout ll_rem_topic = mBottomSheetDialog.findViewById(R.id.ll_rem_topic);
                    LinearLayout ll_rem_msg = mBottomSheetDialog.findViewById(R.id.ll_rem_msg);
                    LinearLayout ll_block_user = mBottomSheetDialog.findViewById(R.id.ll_block_user);
                    LinearLayout ll_unblock_user = mBottomSheetDialog.findViewById(R.id.ll_unblock_user);

                    LinearLayout ll_download_audio  = mBottomSheetDialog.findViewById(R.id.ll_download_audio);
                    LinearLayout ll_download_video  = mBottomSheetDialog.findViewById(R.id.ll_download_video);

                    if(ll_copy_text!=null) {
                        ll_copy_text.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                ClipData clipData = ClipData.newPlainText("forum_link", item.getText());
                                clipboard.setPrimaryClip(clipData);

                                String msg = getString(R.string.msg_copied_biffer);
                                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                    if(ll_copy_link!=null) {
                        ll_copy_link.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();

                            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                String link = UrlRequest.DOMAIN + "/forum/topic.php?id="+mTopic.getId();
                                // Messages past position 0 get an anchor with their number, so the
                                // link opens at that message.
                                if(position>0)
                                    link += "&anchor=" + item.getN();
                                ClipData clipData = ClipData.newPlainText("forum_link", link);
                                clipboard.setPrimaryClip(clipData);

                                String msg = getString(R.string.msg_copied_biffer);
                                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                    if(ll_bookmark!=null) {
                        ll_bookmark.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            addBookmark(item.getN());
                        });
                    }
                    // Reporting is offered only for other people's messages.
                    if(ll_to_moder!=null && !item.isMine()) {
                        ll_to_moder.setVisibility(View.VISIBLE);
                        ll_to_moder.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            violationSend(mTopicId, item.getN());
                        });
                    }
                    if(ll_edit!=null && item.isMine()) {
                        ll_edit.setVisibility(View.VISIBLE);
                        ll_edit.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();

                            Intent intent = new Intent(getContext(), ForumTopicMessageEditorActivity.class);
                            intent.putExtra("topic_id", mTopic.getId());
                            intent.putExtra("topic_type", mTopic.getType());
                            intent.putExtra("topic_access", mTopic.getAccess());
                            intent.putExtra("topic_title", mTopic.getTitle());
                            intent.putExtra("warning", mTopic.isWarning());
                            intent.putExtra("msg_txt", item.getText());
                            intent.putExtra("msg_anonym", item.getUserUid()==0);
                            intent.putExtra("msg_n", item.getN());
                            intent.putExtra("attaches_path", mTopic.getAttachesPath());

                            intent.putExtra("attaches", item.getAttaches());
                            intent.putExtra("video", item.getVideo());

                            startActivityForResult(intent, REQUEST_CODE_EDIT);
                        });
                    }
                    // Own messages can be removed, except the opening post, which is removed
                    // through the topic option below.
                    if(ll_rem_msg!=null && item.isMine()) {
                        if(item.getN()>0) {
                            ll_rem_msg.setVisibility(View.VISIBLE);
                            ll_rem_msg.setOnClickListener(view1 -> {
                                mBottomSheetDialog.dismiss();
                                showRemoveMsgDialog(item.getN());
                            });
                        }
                    }
                    if(ll_rem_topic!=null && mTopic.isMine() && item.getN()==0) {
                        ll_rem_topic.setVisibility(View.VISIBLE);
                        ll_rem_topic.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            showRemoveDialog();
                        });
                    }
                    // Only the topic owner may block or unblock, only for other people's messages,
                    // and the item's locked flag chooses which one is shown.
                    if(ll_block_user!=null && mTopic.isMine() && !item.isMine() && !item.isLocked()) {
                        ll_block_user.setVisibility(View.VISIBLE);
                        ll_block_user.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            showBlockUserDialog(item.getN(), 1);
                        });
                    }
                    if(ll_unblock_user!=null && mTopic.isMine() && !item.isMine() && item.isLocked()) {
                        ll_unblock_user.setVisibility(View.VISIBLE);
                        ll_unblock_user.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            showBlockUserDialog(item.getN(), 0);
                        });
                    }
                    // Downloads
                    if(ll_download_audio!=null && item.getRecord().length()>0 && item.getRecord().contains(".mp3")) {
                        ll_download_audio.setVisibility(View.VISIBLE);
                        ll_download_audio.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            SaveFileToDownloads.save(getActivity(), UrlRequest.DOMAIN + mTopic.getAttachesPath() + item.getRecord());
                        });
                    }
                    if(ll_download_video!=null && item.getVideoSize()>0) {
                        ll_download_video.setVisibility(View.VISIBLE);
                        ll_download_video.setOnClickListener(view1 -> {
                            mBottomSheetDialog.dismiss();
                            SaveFileToDownloads.save(getActivity(), UrlRequest.DOMAIN + mTopic.getAttachesPath() + item.getVideo());
                        });
                    }
                    mBottomSheetDialog.show();
                });
            } else {
                holderBase.msg_context_menu_btn.setVisibility(View.GONE);
            }
            // Numbers are shown only for replies and only when the topic enables them.
            if(item.getN()>0 && mTopic.showN()) {
                holderBase.message_n.setText(getString(R.string.topic_msg_n, item.getN()));
            } else {
                holderBase.message_n.setText("");
            }
            String cit_txt = "";
            // The quote shows the quoted author, the number when enabled, and the explicit cit
            // text or else the quoted message's full text. A cit without forn is attributed to the
            // topic's own nick.
            if(item.getFor()>0 || item.getCit().length()>0) {

                int p = item.getFor();
                if(p>0) {
                    if (mRecyclerViewAdapter.getItemCount() <= p || p!=mRecyclerViewAdapter.getItem(p).getN()) {
                        p = findPositionForN(p);
                    }
                    if(p>=0) {
                        ForumMessage cit_item = mRecyclerViewAdapter.getItem(p);
                        cit_txt = cit_item.getNick()+(mTopic.showN()?"#"+item.getFor():"")+": "+(item.getCit().length()>0? item.getCit():cit_item.getText());
                    }
                } else {
                    cit_txt = mTopic.getNick()+": "+item.getCit();
                }
                holderBase.message_cit_text.setText(cit_txt);

                holderBase.message_cit_cont.setVisibility(View.VISIBLE);
                if(item.getFor()>0)
                    holderBase.message_cit_cont.setOnClickListener(view -> (new ForumMessageCitDialogFragment(ForumTopicFragment.this, mTopicId, item.getFor(), mTopic, mMessageList, mALikes)).show());
                else
                    holderBase.message_cit_cont.setOnClickListener(null);
            } else {
                holderBase.message_cit_cont.setVisibility(View.GONE);
            }
            // The opening post shows the full date and no day separator. Other messages show the
            // short form.
            if(item.getN()==0) {
                holderBase.message_date.setText(item.getCreateTimeFormated());
                holderBase.date_day_msg_block.setVisibility(View.GONE);
            } else {
                holderBase.message_date.setText(item.getCreateTimeShortFormated());

                if(position>0 && !item.isRemoved() && !item.isSuperIgnored()) {
                    ForumMessage forumMessageLast = getItem(position-1);
                    if (forumMessageLast.getCreateTimeDay() != item.getCreateTimeDay()) {
                        holderBase.date_day_msg_block.setText(item.getCreateTimeDayFormated());
                        holderBase.date_day_msg_block.setVisibility(View.VISIBLE);
                    } else {
                        holderBase.date_day_msg_block.setVisibility(View.GONE);
                    }
                } else {
                    holderBase.date_day_msg_block.setVisibility(View.GONE);
                }
            }

            // Likes come from the shared map, so a payload refresh and a full bind show the same
            // state.
            LikeState currentLikes = getLikeState(item.getN());
            // Set likes views
            holderBase.like_btn.setLikes(currentLikes);
            holderBase.like_btn.setLikeListener(likeStatus -> likeHandler(item.getN(), likeStatus));

            // Показ людей лайкнувших данное сообщение
            holderBase.like_btn.setShowListener(count -> {
                // The likers list opens only for named authors and a positive count.
                if(!item.getUserAnonym() && count>0 && getActivity()!=null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    LikeUserListDialog frUserList = LikeUserListDialog.newInstance(mTopic.getId(), item.getN());
                    frUserList.setTargetFragment(ForumTopicFragment.this, 300);
                    frUserList.show(fragmentManager, "fragment_like_list");
                }
            });

            // Reply quotes this message's number and shows its (possibly highlighted) nick; the
            // opening post only opens the keyboard.
            holderBase.reply_btn.setOnClickListener(view -> {

                openKeyboard();
                if(item.getN()>0) {
                    mCitId = item.getN();
                    mCitText = "";
                    mCitCont.setVisibility(View.VISIBLE);

                    mCitTextInp.setText(nick);
                }
            });
            if(item.getN()>0)
                holderBase.reply_btn.setContentDescription(ForumTopicFragment.this.getString(R.string.topic_message_reply_num, item.getN()));


            // A message animates in the first time a number beyond mLastAnimated is bound;
            // rebinding the same row does not animate again.
            if (mLastAnimated < item.getN()) {
                mLastAnimated = item.getN();
                Animation in = AnimationUtils.makeInAnimation(mContext, true);
                holderBase.itemView.startAnimation(in);
            }
        }

        public void onBindViewHolderFull(RecyclerView.ViewHolder holder, int position) {
            Client mClient = Client.getInstance(getContext());
            final ForumMessage m = getItem(position);
            final MyViewHolderFull h = (MyViewHolderFull) holder;

            if (m.getN() == 0) {
                // The opening post may use the full list width, replies 80% of it; the width is
                // read at bind time and is 0 before the list is laid out.
                h.message_text.setMaxWidth(myRecyclerView.getWidth());
            } else {
                h.message_text.setMaxWidth((int)(myRecyclerView.getWidth()*0.8));
            }

            // Text shows when present and the message has no record, or the client always shows
            // voice text, or the record is an mp3 file. Voice recordings otherwise keep their text
            // behind the speech-to-text toggle.
            if (m.getText().length() > 0 && (m.getRecord().length() == 0 || mClient.getAutoShowVoiceMessageText() || m.getRecord().contains(".mp3"))) {
                if (mSearchText.equals("")) {
                    h.message_text.setText(m.getText());
                } else {
                    int colorActive;
                    int res = R.color.colorActive;

                    try {
                        TypedValue typedValue = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.colorActive, typedValue, true);
                        res = typedValue.resourceId;
                    } catch (Resources.NotFoundException e) {
                        ///ignore
                    }
                    colorActive = ContextCompat.getColor(mContext, res);

                    SpannableString s = new SpannableString(m.getText());
                    SpannableString sLower = new SpannableString(m.getText().toLowerCase());

                    // highlight every occurrence of the search text
                    if (s.length() > 0) {
                        int indStart = -1;
                        while (true) {
                            indStart = TextUtils.indexOf(sLower, mSearchText, indStart+1);
                            if (indStart == -1) {
                                break;
                            } else {
                                s.setSpan(new BackgroundColorSpan(colorActive), indStart, indStart + mSearchText.length(), 0);
                            }
                        }
                    }
                    h.message_text.setText(s);
                }
            } else {
                h.message_text.setText("");
            }
            h.message_text.setLinksClickable(true);
            // Adds three kinds of links: web addresses as they are, @nick to the profile page and
            // #tag to forum search. The filter keeps only the captured name, without @ or #; "%23"
            // is an encoded '#'.
            Pattern patternLinks = Pattern.compile("https?://[^\\s/$.?#].[^\\s]*");
            Linkify.addLinks(h.message_text, patternLinks, "");
            Pattern patternUser = Pattern.compile("@([a-zA-Zа-яА-ЯёЁ0-9_]+)");
            Linkify.TransformFilter filter = (match, url) -> match.group(1);
            Linkify.addLinks(h.message_text, patternUser, UrlRequest.DOMAIN + "/user/profile/index.php?nick=", null, filter);
            Pattern patternTags = Pattern.compile("#([0-9a-zA-Zа-яА-ЯёЁ_]+)");
            Linkify.addLinks(h.message_text, patternTags, UrlRequest.DOMAIN + "/forum/search.php?" + "&phrase=%23", null, filter);

            boolean haveRecord = m.getRecord().length() > 0;

            if (haveRecord) {
                h.audio_cont.setVisibility(View.VISIBLE);

                // mp3 records are audio files and get no transcript toggle; other records are
                // voice messages, with a toggle when they carry text.
                if (m.getRecord().contains(".mp3")) {
                    h.audio_text.setText(R.string.btn_audio_text);

                    h.audio_speech_to_text.setVisibility(View.GONE);
                } else {
                    h.audio_text.setText(R.string.btn_record_text);

                    if (m.getText().length() > 0) {
                        h.audio_speech_to_text.setVisibility(View.VISIBLE);

                        // The toggle clears the text when shown and otherwise fills it from the
                        // message's transcript.
                        h.audio_speech_to_text.setOnClickListener(v -> {
                            if (h.message_text.getText().length() > 0) {
                                h.message_text.setText("");
                            } else {
                                h.message_text.setText(getString(R.string.forum_voice_text, m.getText()));
                            }
                        });
                    } else {
                        h.audio_speech_to_text.setVisibility(View.GONE);
                    }
                }
                h.audio_cont_play.setOnClickListener(v -> {
                    playAudio(m.getN());
                });

                // The pause icon shows only for the row whose message is loaded in a playing
                // player.
                if (mPlayer == null || mPlayerId != m.getN() || mPlayer.isPlaying() == false) {
                    h.audio_pause_btn.setVisibility(View.GONE);
                    h.audio_play_btn.setVisibility(View.VISIBLE);
                } else {
                    h.audio_pause_btn.setVisibility(View.VISIBLE);
                    h.audio_play_btn.setVisibility(View.GONE);
                }
            } else {
                h.audio_cont.setVisibility(View.GONE);
            }

            ArrayList<String> attaches = m.getAttaches();
            // The tag holds the attachment list's string form, so a recycled holder skips
            // reloading when it shows the same attachments.
            if (h.image_cont.getTag() == null || h.image_cont.getTag().equals(attaches.toString()) == false) {
                h.image_cont.setTag(attaches.toString());

                if (attaches.size() > 0) {
                    Glide.with(getContext()).clear(h.image_preview);
                    // A count label appears for two or more images; only the first is previewed,
                    // from the "-x600/" variant, with ".jpg" appended to the path for a .gif name.
                    h.image_ct.setText(attaches.size() > 1 ? attaches.size() + " фото" : "");
                    h.image_ct.setVisibility(attaches.size() > 1 ? View.VISIBLE : View.GONE);
                    h.image_cont.setVisibility(View.VISIBLE);
                    h.image_preview_loader.setVisibility(View.VISIBLE);

                    Glide.with(getContext())
                            .load(UrlRequest.DOMAIN + mTopic.getAttachesPath() + "-x600/" + attaches.get(0) + (attaches.get(0).contains(".gif") ? ".jpg" : ""))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(h.image_preview);

                    // Tapping opens all of the message's images at index 0.
                    h.image_preview.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                        String[] arr = new String[attaches.size()];

                        for (int i = 0; i < attaches.size(); i++) {
                            arr[i] = UrlRequest.DOMAIN + mTopic.getAttachesPath() + attaches.get(i);
                        }
                        intent.putExtra("fp", arr);
                        intent.putExtra("n", 0);
                        startActivity(intent);
                    });
                } else {
                    h.image_cont.setVisibility(View.GONE);
                }
            }

            // Keyed by the video name the same way as images; an empty name hides the block.
            if (h.video_cont.getTag() == null || h.video_cont.getTag().equals(m.getVideo()) == false) {
                h.video_size.setText("");
                h.video_cont.setTag(m.getVideo());

                if (m.getVideo().equals("") == false) {
                    // Bytes to megabytes. Example: 5,242,880 bytes show as 5.0.
                    h.video_size.setText(mContext.getString(R.string.size_mb, (float)m.getVideoSize()/1024/1024));
                    h.video_cont.setVisibility(View.VISIBLE);

                    Glide.with(getContext()).clear(h.video_preview);

                    h.video_cont.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                        intent.putExtra("fp", mTopic.getAttachesPath() + m.getVideo());
                        startActivity(intent);
                    });

                    Glide.with(getContext())
                            .load(UrlRequest.DOMAIN + mTopic.getAttachesPath() + "-x600/" + m.getVideo() + ".jpg")
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(h.video_preview);
                } else {
                    h.video_cont.setVisibility(View.GONE);
                }
            }

            if (m.getN() == 0) {
                if (mClient.isAuthed()) {
                    h.unic_cont.setVisibility(View.VISIBLE);
                    h.unic_img_green.setVisibility(View.GONE);
                    h.unic_img_yallow.setVisibility(View.GONE);
                    h.unic_img_gray.setVisibility(View.GONE);
                    // The rating text is set only when it is not negative. Colours: 90 and above
                    // green, 60 to 89 yellow, the rest gray, so 75 shows yellow.
                    if (mTopic.getUnic() >= 0) {
                        h.unic_text.setText(getString(R.string.topic_unic_text, mTopic.getUnic()));
                    }
                    if (mTopic.getUnic() >= 90) {
                        h.unic_img_green.setVisibility(View.VISIBLE);
                        h.unic_text.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    } else if (mTopic.getUnic() >= 60) {
                        h.unic_img_yallow.setVisibility(View.VISIBLE);
                        h.unic_text.setTextColor(ContextCompat.getColor(mContext, R.color.colorActiveDark));
                    } else {
                        h.unic_img_gray.setVisibility(View.VISIBLE);
                        h.unic_text.setTextColor(getResources().getColor(R.color.colorGrey6));
                    }
                    h.unic_cont.setOnClickListener(v -> {
                        String text = getString(R.string.unic_text_hint);
                        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    });
                }
                h.topic_title.setVisibility(View.VISIBLE);
                h.topic_title.setText(mTopic.getTitle());
                h.topic_cat.setVisibility(View.VISIBLE);
                // The category line appends the access text when there is one.
                if (mTopic.getAccessText().length() > 0) {
                    h.topic_cat.setText(getString(R.string.topic_cat_text, mTopic.getCatTitle(), mTopic.getAccessText()));
                } else {
                    h.topic_cat.setText(mTopic.getCatTitle());
                }
            } else {
                h.topic_title.setVisibility(View.GONE);
                h.topic_cat.setVisibility(View.GONE);
                h.unic_cont.setVisibility(View.GONE);
            }
        }

        public void onBindViewHolderGif(RecyclerView.ViewHolder holder, int position) {
            ForumMessage m = getItem(position);
            MyViewHolderGif h = (MyViewHolderGif) holder;

            ArrayList<String> attaches = m.getAttaches();
            // The same attachment tag check as in the full bind, so GIFs are not reloaded on
            // rebind.
            if (h.image_cont.getTag() == null || h.image_cont.getTag().equals(attaches.toString()) == false) {
                h.image_cont.setTag(attaches.toString());

                if (attaches.size() > 0) {
                    h.image_cont.setVisibility(View.VISIBLE);
                    h.imageLoaderGif.setVisibility(View.VISIBLE);
                    Glide.with(getContext()).clear(h.image_gif);
                    Glide.with(getContext())
                            .asGif()
                            .load(UrlRequest.DOMAIN + mTopic.getAttachesPath() + attaches.get(0))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .listener(new RequestListener<GifDrawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                    // Returning false lets Glide handle the failure itself; the
                                    // loader stays visible.
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // The click to open the full view is attached only once the
                                    // GIF has loaded.
                                    h.imageLoaderGif.setVisibility(View.GONE);

                                    h.image_gif.setOnClickListener(v -> {
                                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                                        String[] arr = new String[attaches.size()];

                                        for (int i = 0; i < attaches.size(); i++) {
                                            arr[i] = UrlRequest.DOMAIN + mTopic.getAttachesPath() + attaches.get(i);
                                        }
                                        intent.putExtra("fp", arr);
                                        intent.putExtra("n", 0);
                                        startActivity(intent);
                                    });
                                    return false;
                                }
                            })
                            .into(h.image_gif);
                } else {
                    h.image_cont.setVisibility(View.GONE);
                    h.imageLoaderGif.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on the timer thread and moves the refresh onto the UI thread. getActivity() is null
     * once the fragment is detached, and detaching between the check and the run throws, which is
     * swallowed.
     * The refresh is posted to the UI thread, since the Timer thread must not touch views.
     */
    class MyTimerUpdateTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            // Timer scheduled 500 ms after a throttled call, so the throttle
                            // window has passed when this runs and the refresh goes through,
                            // unless another request started meanwhile.
                            execQueryUpdate(false);
                        } catch (NullPointerException | IllegalStateException exception) {
                            ///ignore
                        }
                    });
                }

            } catch (NullPointerException | IllegalStateException exception) {
                ///ignore
            }
        }
    }

    /**
     * Hides the floating date block after a delay. The same detach handling applies as in the
     * update task.
     * This runs on the Timer's own thread, so the view change is posted to the UI thread.
     * getActivity() is null once the fragment is detached, and then nothing happens.
     */
    class MyTimerDateTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            mDateBlock.setVisibility(View.GONE);
                        } catch (NullPointerException | IllegalStateException exception) {
                            ///ignore
                        }
                    });
                }

            } catch (NullPointerException | IllegalStateException exception) {
                ///ignore
            }
        }
    }
}
