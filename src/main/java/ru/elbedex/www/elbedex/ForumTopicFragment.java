package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.esafirm.imagepicker.model.Image;
import java.util.ArrayList;
import java.util.Timer;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.greenrobot.eventbus.EventBus;

import ru.elbedex.www.elbedex.adapters.RecyclerNickAdapter;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.InputDraw;
import ru.elbedex.www.elbedex.forum.LikeState;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;

public class ForumTopicFragment extends Fragment implements ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener, UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {

    public final static String RESULT_TOPIC_CHANGED = "topic_changed";
    public final static String RESULT_TOPIC_CHANGED_CTM = "topic_changed_ctm";
    public final static String RESULT_TOPIC_REMOVED = "topic_removed";
    public final static String RESULT_TOPIC_CHANGED_SUBSCRIBE = "topic_changed_subscribe";

    public final static String TOPIC_ID = "topic_id";
    public final static String MSG_N = "msg_n";

    public int mTopicId = 0;
    public int mMsgN = -1;
    public Boolean mSubscribe = false;

    private int mNewP = 0;
    private boolean mKeyboardOpened = false;
    public boolean mLoading = false;

    private String mCitText = "";
    private int mCitId = 0;

    private boolean needUpdateOnStart = true;

    public boolean mFirst = true;

    public int mLastAnimated = 0;
    public int mLastReadMsg = 0;

    private String mSearchText = "";

    private boolean frozen = false;

    public RichContentEditText emojiconEditText;


    private TextView mDateBlock;

    private Timer mTimerUpdates;
    private Timer mTimerDate;

    private ImageView mSubmitButton;
    private ImageView mAttachBtn;
    private ImageView mRecordButton;
    private ArrayList<Integer> mAUserOnline;
    private ArrayList<Image> mImages;
    private String mVideoAttach;
    public Topic mTopic;

    private final static int REQUEST_CODE_PHOTO = 1;
    private final static int REQUEST_CODE_VIDEO = 2;
    private final static int REQUEST_CODE_AUDIO = 3;
    private final static int REQUEST_CODE_EDIT = 4;

    private String mInput;

    public LinearLayoutManager mLlm;

    private ImageView mBackgroundView;
    private ImageView mBackgroundMyView;

    private LinearLayout mFormMainCont;
    private RelativeLayout mFormDiary;

    private SparseArray<String> mAUserNick;
    private SparseArray<LikeState> mALikes;

    public ArrayList<ForumMessage> mMessageList;
    public ArrayList<String> mNickList;

    public RecyclerView myRecyclerView;
    public RecyclerNickAdapter mRecyclerNickViewAdapter;
    public RecyclerView myRecyclerNickView;
    public RecyclerViewAdapter mRecyclerViewAdapter;
    private Unregistrar mUnregistrar;

    private TextView mWrittingBlock;
    private View mCitCont;
    private TextView mCitTextInp;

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

    private static String mRecordFileName;
    private Button mBtnRecordCancel;
    private TextView mRecordStatusTV;
    private ImageView mBtnRecordImg;
    private Animation mRecordAnim;
    private Boolean mRecord = false;

    private MediaPlayer mPlayer = null;
    private int mPlayerId = -1;
    private MediaRecorder mRecorder = null;

    private int mSubscribeChange = 0;

    private int mScreenWidth = 0;

    private final SparseIntArray mForumLastMsg = new SparseIntArray();

    private final Handler mHandler = new Handler();

    private boolean mTopicBgEnabled = false;

    private long mLastCheck = 0L;

    private int mSearchLastIndex = 0;

    private long lasty =-1L;
    private long scrollst = 0;

    private int mNewMsgs = 0;

    public ForumTopicFragment() {
        // Required empty public constructor
    }


    /**
     * Hides the soft keyboard for the activity's window. Returns false when no input method
     * service is available; with no focused view, a new unattached View stands in so there is
     * always a view to take a window token from.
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
        setHasOptionsMenu(true);

        mMessageList = new ArrayList<>();
        mNickList = new ArrayList<>();
        mAUserOnline = new ArrayList<>();
        mAUserNick = new SparseArray<>();
        mALikes = new SparseArray<>();

        mAudioAttach = null;

        mImages = new ArrayList<>();
        mVideoAttach = null;

        // With no arguments, mMsgN keeps -1; with arguments lacking MSG_N, Bundle.getInt yields 0
        // instead.
        if (getArguments() != null) {
            mTopicId = getArguments().getInt(TOPIC_ID);
            mMsgN = getArguments().getInt(MSG_N);
        }

        // The draft is keyed per topic, so this key must match the one used when saving in
        // onDestroy.
        mInput = InputDraw.get(getContext(), "topic" + mTopicId);
    }


    @Override
    public void onDestroy() {

        // Recording is cancelled first so nothing is still writing while the draft is saved and
        // the player released.
        cancelRecord();

        // The draft is saved only once a topic has been loaded. mInput holds the text captured in
        // onStop, which runs before onDestroy.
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

        // Guarded because unregistering an object that is not registered makes EventBus throw.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Forces a refresh on the next onStart after the fragment has been stopped.
        needUpdateOnStart = true;

        frozen = true;

        // Captures the editor text while the views still exist; a null Editable is stored as an
        // empty draft.
        mInput = (emojiconEditText.getText() == null) ?
                "" : emojiconEditText.getText().toString();


        // Pairs with the registration in onStart, so each start leaves exactly one listener.
        if (mUnregistrar != null) {
            mUnregistrar.unregister();
        }

        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
                mAudioPauseBtn.setVisibility(View.GONE);
                mAudioPlayBtn.setVisibility(View.VISIBLE);

                // A negative position means the playing message is not in the current list, so no
                // row is refreshed.
                int position = findPositionForN(mPlayerId);
                if (position >= 0) {
                    // The "player" payload lets the adapter update only the player controls of
                    // that row.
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

        // Refreshes on the first start and on any start that follows onStop.
        if (mFirst) {
            execQueryUpdate(true);
        } else {
            if (needUpdateOnStart) {
                execQueryUpdate(true);
            }
        }

        needUpdateOnStart = false;

        EventBus.getDefault().post(new SocketCheckEvent());

        // Clears notes of three kinds for this topic while it is on screen.
        EventBus.getDefault().post(new ClearOneNoteEvent(mTopicId, 2));
        EventBus.getDefault().post(new ClearOneNoteEvent(mTopicId, 4));
        EventBus.getDefault().post(new ClearOneNoteEvent(mTopicId, 7));

        if (getActivity() != null) {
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

        try {
            // The panel may not be bound yet, hence the caught NullPointerException.
            if (mPlayer == null) {
                mAudioPanel.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mKeyboardOpened) {
            // Delayed 100 ms so the editor can regain focus before the keyboard is requested.
            emojiconEditText.postDelayed(this::openKeyboard, 100);
        }
    }


}
