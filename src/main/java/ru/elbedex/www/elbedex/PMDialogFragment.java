/*
 * Shows one private-message conversation with a single contact and lets the user send text,
 * photos, video, audio files, pasted stickers and voice recordings to it. Messages come from the
 * server API into mMessageList, and the inner RecyclerViewAdapter reads that same list object
 * directly, so every add or remove is followed by an adapter notification. The first refresh fills
 * the list, the nicknames and the unread marker mNewP. Later refreshes, EventBus events, loading
 * older messages, and deletes all edit the same list, and mNewP is shifted whenever rows above it
 * come or go. onStart triggers a refresh and onStop unregisters from EventBus and keeps the draft,
 * which onDestroy saves. One MediaPlayer and one MediaRecorder are owned by the fragment and are
 * driven from the audio panel and the record controls.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.esafirm.imagepicker.model.Image;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import ru.elbedex.www.elbedex.adapters.RecyclerNickAdapter;
import ru.elbedex.www.elbedex.forum.ImageResize;
import ru.elbedex.www.elbedex.forum.InputDraw;
import ru.elbedex.www.elbedex.forum.SwipeReply;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.note.NoticeData;
import ru.elbedex.www.elbedex.pm.PMMessage;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

/**
 * Implements the nick-search listener so that UserSearchNickDialogFragment can hand a chosen
 * nickname back through onChooseNick, which inserts it at the cursor.
 */
public class PMDialogFragment extends Fragment implements UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {
    /**
     * Argument key under which callers must put the contact's user id; onCreate reads it with
     * getInt, so a missing key leaves mContactUid at 0.
     */
    public final static String CONTACT_UID = "topic_id";
    public LinearLayoutManager mLlm;
    public RecyclerView myRecyclerNickView;
    /**
     * Backing list for the horizontal nick bar; showUserSearchButton rebuilds it each time an '@'
     * is typed, and the adapter reads it by reference.
     */
    public ArrayList<String> mNickList;
    public RecyclerNickAdapter mRecyclerNickViewAdapter;
    /**
     * List index of the first unread contact message; -1 means none.
     */
    int mNewP = -1;
    /**
     * Set before a dialog refresh or an older-messages request is sent and cleared in its
     * callbacks, so at most one of these list-changing requests is in flight at a time.
     */
    boolean mLoading;
    /**
     * Starts true so older messages cannot be requested before the first refresh has filled and
     * scrolled the list; the first refresh clears it, and an empty more.php reply sets it again
     * for good.
     */
    boolean mLoadingAll = true;
    ArrayList<PMMessage> mMessageList;
    RecyclerView myRecyclerView;
    RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Contact id sent with every request as contact_uid; it stays 0 without arguments, and
     * onDestroy then skips saving the draft.
     */
    int mContactUid = 0;
    boolean mContactOnline;
    /**
     * Id of the message being replied to, sent as answer_for_id; 0 means no reply, and both the
     * cancel button and a finished send reset it.
     */
    private int mCitId;
    private View mCitCont;
    private TextView mCitTextInp;
    /**
     * While true, typing sends no further "is writing" notifications; afterTextChanged sets it and
     * a delayed callback clears it 20 seconds later.
     */
    private boolean mWriteLock;
    private View mWrittingBlock;
    private TextView mDateBlock;
    private Timer mTimerDate;
    /**
     * When true, rows show checkboxes, links and media clicks are not wired, and the options menu
     * shows copy and remove-selected instead of remove and spam.
     */
    private boolean mSelectMode = false;
    private View mSubmitLoader;
    private final static int REQUEST_CODE_PHOTO = 1;
    private final static int REQUEST_CODE_VIDEO = 2;
    private final static int REQUEST_CODE_AUDIO = 3;
    /**
     * Pending photo attachments; together with mVideoAttach, mAudioAttach and a running recording
     * they form the outgoing attachment, of which the submit handler sends only the first kind
     * present.
     */
    private ArrayList<Image> mImages;
    private String mVideoAttach;
    private Uri mAudioAttach;
    private ImageView mAttachBtn;
    private ImageView mBackgroundView;
    private boolean mKeyboardOpened;
    /**
     * Message ids (not list positions) chosen in selection mode; the copy and delete actions match
     * list rows against these ids.
     */
    private ArrayList<Integer> mSelected;
    /**
     * Blocks a second delete request while one is running; both callbacks of the delete request
     * clear it.
     */
    private Boolean mRemoveLock = false;
    private Unregistrar mUnregistrar;
    private RichContentEditText emojiconEditText;
    /**
     * Draft text of the input box; loaded in onCreate, refreshed from the editor in onStop and
     * written back in onDestroy.
     */
    private String mInput;
    private ImageView mSubmitButton;
    private ImageView mRecordButton;
    private TextView mRecordStatusTV;
    private ImageView mBtnRecordImg;
    private Button mBtnRecordCancel;
    private RelativeLayout mAudioPanel;
    private ImageView mAudioPlayBtn;
    private Button mAudioSpeedBtn;
    private ImageView mAudioPauseBtn;
    private ImageView mAudioCloseBtn;
    private TextView mAudioLablel;
    private SeekBar mAudioProgressBar;
    private View mAudioLoader;
    private Animation mRecordAnim;
    private String mContactNick = "";
    private String mContactAvaTime = "";
    private String mClientNick = "";
    private String mClientAvaTime = "";
    /**
     * Id of the quoted message currently highlighted after the user tapped a quote; 0 means no
     * highlight.
     */
    private int mCitSelectID = 0;
    /**
     * Thirty and ten density-independent pixels converted to raw pixels with the system density;
     * on a density of 3.0 these give 90 and 30 pixels for the bubble side margins.
     */
    private static final int MARGIN_30 = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
    private static final int MARGIN_10 = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * Final and fixed at 0, so getCmNew always returns 0.
     */
    private final int mNewMsgCount = 0;
    /**
     * True from the start of a voice recording until cancelRecord; while set, the submit handler
     * sends the recording file.
     */
    private boolean mRecord = false;
    /**
     * Set in onStop and cleared in onStart; while set, scrolling near the top does not request
     * older messages.
     */
    private boolean frozen = false;
    /**
     * Static path of the single voice-recording file; each new recording deletes and overwrites
     * the same file.
     */
    private static String mRecordFileName;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * List position of the row whose audio the player holds, or -1; the progress updater and the
     * prepared callback stop acting once it is -1.
     */
    private int mPlayerId = -1;
    /**
     * True initially and after each onStop, so the next onStart runs a refresh exactly once.
     */
    private boolean needUpdateOnStart = true;
    private int mScreenWidth = 0;
    /**
     * Main-thread handler used to repost the playback progress updater every second.
     */
    private final Handler mHandler = new Handler();
    /**
     * Options menu saved in onCreateOptionsMenu; the selection-mode code toggles its items and
     * needs it to be set first.
     */
    private Menu mMenu;

    /**
     * Hides the soft keyboard from the focused view, or from a fresh unattached view when nothing
     * has focus; the result is what the list's touch listener returns to say the touch was
     * consumed.
     */
    private static boolean hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return false;
        View v = activity.getCurrentFocus();
        if (v == null) v = new View(activity);
        return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        mSelected = new ArrayList<>();
        mMessageList = new ArrayList<>();
        mVideoAttach = null;
        mAudioAttach = null;
        mImages = new ArrayList<>();
        mNickList = new ArrayList<>();

        // Without arguments the fragment keeps contact id 0 and requests go out with
        // contact_uid=0.
        if (getArguments() != null) {
            mContactUid = getArguments().getInt(CONTACT_UID);
        }

        // The draft is stored per contact under "dialog" plus the id, so contact 42 uses the key
        // "dialog42".
        mInput = InputDraw.get(getContext(), "dialog" + mContactUid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);

        // Full display width in pixels, used by the adapter to size bubbles that carry
        // attachments.
        mScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        mBackgroundView = view.findViewById(R.id.background);

        // Runs before the list is set up and may tint and load the user's own background image
        // into the background view.
        setMyBackground();
        mLlm = new LinearLayoutManager(getActivity());

        mDateBlock = view.findViewById(R.id.date_block);

        myRecyclerView = view.findViewById(R.id.recycler_view);
        // The adapter receives the fragment's own list object, so changes made here are seen by
        // the adapter as soon as it is notified.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mMessageList);
        myRecyclerView.setLayoutManager(mLlm);
        // While the keyboard is open, a touch on the list hides it; returning the hide result
        // consumes that touch when hiding worked.
        myRecyclerView.setOnTouchListener((v, event) -> {
            if (getActivity() != null) {
                if (mKeyboardOpened) return hideKeyboard(getActivity());
            }
            return false;
        });

        // When the list's bottom edge moves up, as when the keyboard opens, the content is
        // scrolled by the same amount so the last visible message stays in view; oldBottom 1800
        // and bottom 1100 give diff 700 and scrollBy(0, 700), while growth is ignored.
        myRecyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            final int diff = oldBottom - bottom;
            if (Math.abs(diff) > 0)
                myRecyclerView.post(() -> {
                    if (diff > 0) {
                        myRecyclerView.scrollBy(0, diff);
                    }
                });
        });

        // Shows the floating date while the user drags and requests older messages when the top of
        // a full first page comes near.
        myRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (myRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING)
                    updateDate();

                if (frozen) return;
                // The trigger only fires while the adapter holds exactly 20 rows and one of the
                // first four is visible; once older rows are inserted the count no longer equals
                // 20.
                if (mRecyclerViewAdapter.getItemCount() == 20 && mLlm.findFirstVisibleItemPosition() <= 3) {
                    execQueryLoadAll();
                }
            }
        });
        myRecyclerView.setAdapter(mRecyclerViewAdapter);

        mCitCont = view.findViewById(R.id.form_message_cit_cont);
        mCitTextInp = view.findViewById(R.id.form_message_cit_text);

        //запуск свайпа "ответить на сообщение"
        SwipeReply touchCallback = new SwipeReply(getActivity(), position -> {
            openKeyboard();
            // A swipe only starts a reply when the row holds a message with a positive id; the
            // label names its author, contact or client, by comparing the author id with
            // mContactUid.
            if (mMessageList.size() > 0 && mMessageList.get(position).getMsgId() > 0) {
                mCitId = mMessageList.get(position).getMsgId();
                mCitCont.setVisibility(View.VISIBLE);
                mCitTextInp.setText(mMessageList.get(position).getMsgUid() == mContactUid ? mContactNick : mClientNick);
            }
        });
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(myRecyclerView);

        //кнока закрыть ответ на сообщение
        view.findViewById(R.id.form_message_cit_cancel_btn).setOnClickListener(v -> {
            // Clearing mCitId makes the next send go out with answer_for_id=0.
            mCitId = 0;
            mCitCont.setVisibility(View.GONE);
        });

        //кнопка меню
        mAttachBtn = view.findViewById(R.id.btn_camera);
        mAttachBtn.setOnClickListener(v -> {
            // The attach sheet only opens when AppPermissions reports read permission; otherwise
            // the tap does nothing here.
            if (!AppPermissions.getReadPermissions(getActivity())) return;

            final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
            dialog.setContentView(R.layout.fragment_attach_context_menu);
            dialog.setCanceledOnTouchOutside(true);

            LinearLayout ll_video = dialog.findViewById(R.id.ll_video);
            LinearLayout ll_photo = dialog.findViewById(R.id.ll_photo);
            LinearLayout ll_audio = dialog.findViewById(R.id.ll_audio);


            // Any missing option row in the inflated sheet aborts before the sheet is shown.
            if (ll_photo == null || ll_video == null || ll_audio == null) return;
            ll_video.setOnClickListener(v1 -> {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), ChooseVideoActivity.class);
                Bundle extras = new Bundle();
                // The current text is handed to the chooser as "msg"; onActivityResult puts the
                // returned text back into the editor before sending.
                extras.putString("msg", emojiconEditText.getText().toString());
                intent.putExtras(extras);
                startActivityForResult(intent, REQUEST_CODE_VIDEO);
            });

            ll_photo.setOnClickListener(v12 -> {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), ChoosePhotoActivity.class);
                Bundle extras = new Bundle();
                extras.putString("msg", emojiconEditText.getText().toString());
                intent.putExtras(extras);
                startActivityForResult(intent, REQUEST_CODE_PHOTO);
            });

            // The audio chooser gets no text, and its result is sent with whatever text is still
            // in the editor.
            ll_audio.setOnClickListener(v13 -> {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), ChooseAudioActivity.class);
                startActivityForResult(intent, REQUEST_CODE_AUDIO);
            });

            dialog.show();
        });

        //audio
        mAudioPanel = view.findViewById(R.id.audio_panel);
        mAudioPlayBtn = view.findViewById(R.id.audio_play_btn);
        mAudioSpeedBtn = view.findViewById(R.id.audio_speed_btn);
        mAudioPauseBtn = view.findViewById(R.id.audio_pause_btn);
        mAudioCloseBtn = view.findViewById(R.id.audio_close_btn);
        mAudioProgressBar = view.findViewById(R.id.audio_progress_bar);
        mAudioLablel = view.findViewById(R.id.audio_label);
        mAudioLoader = view.findViewById(R.id.audio_loader);

        emojiconEditText = view.findViewById(R.id.emojicon_edit_text);
        mSubmitLoader = view.findViewById(R.id.submit_loader);
        mSubmitButton = view.findViewById(R.id.submit_btn);

        mRecordButton = view.findViewById(R.id.record_btn);
        mRecordStatusTV = view.findViewById(R.id.record_status);
        mBtnRecordImg = view.findViewById(R.id.record_img);
        mBtnRecordCancel = view.findViewById(R.id.btn_record_cancel);

        mWrittingBlock = view.findViewById(R.id.writting_block);

        myRecyclerNickView = view.findViewById(R.id.recycler_nick_view);
        // Pasted rich content such as keyboard stickers is posted to the main looper and sent at
        // once by submitSticker, bypassing the text box.
        emojiconEditText.setOnRichContentListener((finalUri, clipDescription) -> new Handler(Looper.getMainLooper()).post(() -> submitSticker(finalUri, clipDescription)));
        emojiconEditText.allowImageInsertion();

        // Restores the saved draft and places the cursor at its end.
        if (mInput != null && mInput.length() > 0) {
            emojiconEditText.setText(mInput);
            if (emojiconEditText.getText() != null)
                emojiconEditText.setSelection(emojiconEditText.getText().length());
        }

        // Shows the send button when the editor already has text and the record button when it is
        // empty.
        if (emojiconEditText.length() > 0) {
            mRecordButton.setVisibility(View.GONE);
            mSubmitButton.setVisibility(View.VISIBLE);
        } else {
            mRecordButton.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.GONE);
        }

        emojiconEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any '@' typed at the change start reopens the nick bar; typing "hi @" gives
                // start 3 and shows it, while on deletion start can equal the new length and the
                // thrown IndexOutOfBoundsException is swallowed with the bar left hidden.
                try {
                    hideUserSearchButton();

                    if (s.charAt(start) == '@') {
                        showUserSearchButton();
                    }
                } catch (IllegalStateException | IndexOutOfBoundsException e) {

                }
            }

            public void afterTextChanged(Editable s) {
                // Send is offered when there is text or a pending photo list, otherwise the record
                // button is shown.
                if (emojiconEditText.length() <= 0 && mImages.size() <= 0) {
                    mRecordButton.setVisibility(View.VISIBLE);
                    mSubmitButton.setVisibility(View.GONE);
                } else {
                    mRecordButton.setVisibility(View.GONE);
                    mSubmitButton.setVisibility(View.VISIBLE);
                }

                //запросм "пишет"
                if (mWriteLock) return;
                mWriteLock = true;
                Handler mHandler = new Handler();
                // At most one "is writing" request is sent per 20 000 ms; with typing at t=0 s, 5
                // s and 21 s, requests go out at 0 s and 21 s.
                mHandler.postDelayed(() -> mWriteLock = false, 20000);

                Client client = Client.getInstance(getContext());

                // Notifies the server that the client is typing to this contact; both results are
                // ignored.
                UrlRequest request = new UrlRequest("/api/pm/action/write.php", true, client.getAuthCookie());
                request.addUrlParam("id", "" + mContactUid);
                request.addEventHandler(new IRequestEvent() {
                    @Override
                    public void onComplete(JSONObject json) {

                    }

                    @Override
                    public void onError(Integer error) {

                    }
                });
                request.exec();
            }
        });

        //Recycler номиков
        myRecyclerNickView = view.findViewById(R.id.recycler_nick_view);
        myRecyclerNickView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        // A tap on the search entry opens the nick search dialog; any other entry is cached as
        // recently used and inserted at the cursor with a trailing space.
        mRecyclerNickViewAdapter = new RecyclerNickAdapter(getContext(), mNickList, value -> {
            if (value.equals("Поиск")) {
                UserSearchNickDialogFragment userSearchNickDialogFragment = new UserSearchNickDialogFragment(this);
                userSearchNickDialogFragment.show();
            } else {
                Client client = Client.getInstance(getContext());
                client.addNickCache(value);
                insertAtCarret(value + " ");
            }
        });
        myRecyclerNickView.setAdapter(mRecyclerNickViewAdapter);

        //кнопка записи звука
        mRecordButton.setOnClickListener(v -> startRecord());
        mBtnRecordCancel.setOnClickListener(v -> cancelRecord());

        //кнопка отправить
        mSubmitButton.setOnClickListener(v -> {

            String msg;
            if (emojiconEditText.getText() == null) {
                msg = "";
            } else {
                msg = emojiconEditText.getText().toString();
            }

            Client client = Client.getInstance(getContext());

            UrlRequest request = new UrlRequest("/api/pm/action/send.php", true, client.getAuthCookie());

            // Only one attachment kind is sent, checked in this order: photos, then a running
            // recording, then a video path, then an audio Uri; plain text is sent only when none
            // is pending.
            if (mImages.size() > 0) {
                request.addImgAttachesImage(getContext(), mImages);
            } else if (mRecord) {
                // stopRecord ends the recording and returns whether the file exists; without a
                // file nothing is sent.
                if (!stopRecord()) return;
                request.addRecord(mRecordFileName);
            } else if (mVideoAttach != null) {
                request.addVideoAttach(mVideoAttach);
            } else if (mAudioAttach != null) {
                request.addAudioAttach(getContext(), mAudioAttach);
            } else {
                // Only a text-only message with empty text is rejected; attachments may be sent
                // with an empty text.
                if (msg.length() == 0) {
                    final Toast toast = Toast.makeText(getContext(), R.string.msg_error_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
            }

            request.addUrlParam("contact_uid", mContactUid + "");
            request.addUrlParam("answer_for_id", mCitId + "");
            // The text goes along with every kind of send, so photo or video captions travel in
            // the same request.
            request.addUrlParam("txt", msg);
            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject json) {
                    // Any completed reply, even a server error, resets the form: the reply quote,
                    // text, and every pending attachment are cleared and the recording file is
                    // deleted.
                    mSubmitLoader.setVisibility(View.GONE);
                    mSubmitButton.setVisibility(View.GONE);
                    mRecordButton.setVisibility(View.VISIBLE);

                    mSubmitButton.setClickable(true);
                    mCitId = 0;
                    mCitCont.setVisibility(View.GONE);
                    emojiconEditText.getText().clear();
                    mImages.clear();
                    mVideoAttach = null;
                    mAudioAttach = null;
                    // The recording was already uploaded from the file, so cancelRecord now clears
                    // mRecord and deletes it.
                    cancelRecord();

                    if (json != null) {
                        try {
                            // On success the dialog is refreshed so the sent message arrives
                            // through the normal update path.
                            if (json.getString("result").equals("ok")) {
                                execQueryUpdate();
                            } else {
                                String error_txt = json.getString("text");
                                final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } catch (JSONException | NullPointerException | IllegalStateException e) {
                            //эсключение при разорванном соединении
                        }
                    }
                }

                @Override
                public void onError(Integer error) {
                    // A failed connection restores the send button but keeps the text and
                    // attachments; mRecord also stays set, so the next tap resends the same
                    // recording file.
                    try {
                        mSubmitLoader.setVisibility(View.GONE);
                        mSubmitButton.setVisibility(View.VISIBLE);
                        mSubmitButton.setClickable(true);
                        String error_txt = getString(R.string.msg_error_connection); //ошибка соединения
                        Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (NullPointerException | IllegalStateException e) {
                        //исключение при разорванном соединении
                    }
                }
            });

            // Hides both buttons and disables send until a callback runs, which keeps a second tap
            // from sending the message twice.
            mSubmitLoader.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.GONE);
            mRecordButton.setVisibility(View.GONE);
            mSubmitButton.setClickable(false);

            request.exec();
        });

        return view;
    }

    //добавление имяни в сообщение
    @Override
    public void onChooseNick(String value) {
        // Called back by the nick search dialog; the chosen name goes into the recent-nick cache
        // and is inserted like a tap in the nick bar.
        Client client = Client.getInstance(getContext());
        client.addNickCache(value);
        insertAtCarret(value + " ");
    }

    //вставка имени в EditText в текущей позиции каретки
    private void insertAtCarret(String val) {
        // Replaces the current selection with the text; -1 positions become 0 and the bounds are
        // sorted, so a selection from 5 back to 2 replaces the range 2 to 5, and a collapsed
        // cursor simply inserts.
        int selectionStart = Math.max(emojiconEditText.getSelectionStart(), 0);
        int selectionEnd = Math.max(emojiconEditText.getSelectionEnd(), 0);
        emojiconEditText.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), val, 0, val.length());
    }

    //показать кнопку поиска участника для добавления ника в сообщение
    private void showUserSearchButton() {
        // The bar is rebuilt each time: the search entry first, then the cached nicknames.
        mNickList.clear();
        mNickList.add("Поиск");

        Client client = Client.getInstance(getContext());
        mNickList.addAll(client.getNickCache());

        // With more than ten entries a second search entry is appended at the end; twelve cached
        // nicks give 13 entries, then 14.
        if (mNickList.size() > 10) mNickList.add("Поиск");
        mRecyclerNickViewAdapter.notifyDataSetChanged();
        myRecyclerNickView.setVisibility(View.VISIBLE);
    }

    //скрыть кнопку поиска участника
    private void hideUserSearchButton() {
        // Called on every text change, so the bar closes as soon as the user types past the '@'.
        if (myRecyclerNickView.getVisibility() == View.VISIBLE)
            myRecyclerNickView.setVisibility(View.GONE);
    }

    //установить дату, всплыв сообщение с датой сообщения
    private void updateDate() {
        try {
            // Shows the day of the first visible message in the floating date block and hides it
            // one second after the last drag.
            if (mMessageList == null || mDateBlock == null) return;
            if (mMessageList.size() <= 0) return;

            int pos = mLlm.findFirstVisibleItemPosition();

            String date = mMessageList.get(pos).getCreateTimeDay2Formated();
            if (date.length() > 0) {
                mDateBlock.setText(date);
                mDateBlock.setVisibility(View.VISIBLE);
                // Each call cancels the previous timer, so while dragging continues the block
                // stays visible and the hide happens 1000 ms after the last update.
                if (mTimerDate != null) mTimerDate.cancel();
                mTimerDate = new Timer();
                MyTimerDateTask mMyTimerTask = new MyTimerDateTask();
                mTimerDate.schedule(mMyTimerTask, 1000);
            }
        } catch (NullPointerException | IllegalStateException e) {
            //эсключение при разорванном соединении
        }
    }

    private void submitSticker(Uri contentUri, ClipDescription clipDescription) {
        // Sends pasted rich content as a single image attachment, unless the clip has no MIME
        // type.
        if (clipDescription.getMimeTypeCount() > 0) {
            Client client = Client.getInstance(getContext());
            UrlRequest request = new UrlRequest("/api/pm/action/send.php", true, client.getAuthCookie());
            int type = UrlRequest.TYPE_JPG;
            // The type is picked by searching the description's string form; JPG is the default,
            // and "png" is checked after "gif", so PNG wins if both appear.
            if (clipDescription.toString().contains("gif")) type = UrlRequest.TYPE_GIF;
            if (clipDescription.toString().contains("png")) type = UrlRequest.TYPE_PNG;
            request.addImgAttachesImageUri(getContext(), contentUri, type);

            request.addUrlParam("contact_uid", mContactUid + "");
            request.addUrlParam("answer_for_id", mCitId + "");
            // A sticker is sent with empty text and with any pending reply quote, leaving the
            // typed text in the editor.
            request.addUrlParam("txt", "");
            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject json) {
                    // Unlike the normal send, completion keeps the editor text and pending
                    // attachments and only resets the buttons and the reply quote.
                    mSubmitLoader.setVisibility(View.GONE);
                    mSubmitButton.setVisibility(View.GONE);
                    mRecordButton.setVisibility(View.VISIBLE);
                    mSubmitButton.setClickable(true);
                    mCitId = 0;
                    mCitCont.setVisibility(View.GONE);

                    if (json != null) {
                        try {
                            if (json.getString("result").equals("ok")) {
                                execQueryUpdate();
                            } else {
                                String error_txt = json.getString("text");
                                final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } catch (JSONException | NullPointerException | IllegalStateException e) {
                            //эсключение при разорванном соединении
                        }
                    }
                }

                @Override
                public void onError(Integer error) {
                    try {
                        mSubmitLoader.setVisibility(View.GONE);
                        mSubmitButton.setVisibility(View.GONE);
                        mRecordButton.setVisibility(View.VISIBLE);
                        mSubmitButton.setClickable(true);
                        String error_txt = getString(R.string.msg_error_connection); //ошибка соединения
                        Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (NullPointerException | IllegalStateException e) {
                        //исключение при разорванном соединении
                    }
                }
            });

            mSubmitLoader.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.GONE);
            mRecordButton.setVisibility(View.GONE);
            mSubmitButton.setClickable(false);
            request.exec();
        }
    }

    @Override
    public void onDestroy() {
        // A recording still running when the fragment dies is stopped and its file deleted.
        cancelRecord();

        if (mContactUid > 0) {
            try {
                // Saves the draft captured in onStop under the per-contact key; the player is
                // released here as well, but only for a nonzero contact id.
                InputDraw.save(getContext(), "dialog" + mContactUid, mInput);
                if (mPlayer != null) mPlayer.release();
            } catch (NullPointerException | IllegalStateException e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // The fragment stops receiving dialog events while stopped; the next refresh in onStart
        // registers it again through updateList.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);

        // Makes the next onStart refresh the dialog and blocks loading older messages while the
        // fragment is stopped.
        needUpdateOnStart = true;
        frozen = true;

        // Keeps the current text as the draft for onDestroy to save.
        if (emojiconEditText.getText() != null) mInput = emojiconEditText.getText().toString();
        if (mUnregistrar != null) mUnregistrar.unregister();
        try {
            if (mPlayer != null) {
                // Playing audio is paused, not released, so the player and the panel survive a
                // return to the fragment.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mAudioPauseBtn.setVisibility(View.GONE);
                    mAudioPlayBtn.setVisibility(View.VISIBLE);
                    mRecyclerViewAdapter.notifyItemChanged(mPlayerId);
                }
            }
        } catch (IllegalStateException ignored) {

        }

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes once after creation and once after each stop, then clears the flag so the next
        // start does not repeat it without a stop.
        if (needUpdateOnStart) execQueryUpdate();
        needUpdateOnStart = false;
        frozen = false;

        // Posts a socket check and asks for this contact's new-message notice to be cleared; the
        // receivers of both events are outside this class.
        EventBus.getDefault().post(new SocketCheckEvent());
        EventBus.getDefault().post(new ClearOneNoteEvent(mContactUid, NoticeData.TYPE_NEW_PM));


        if (getActivity() != null) {
            // Tracks the keyboard state so that list touches and onResume know whether it was
            // open; onStop unregisters the listener.
            mUnregistrar = KeyboardVisibilityEvent.registerEventListener(getActivity(), isOpen -> {
                if (isOpen) {
                    mKeyboardOpened = true;
                } else if (mKeyboardOpened) {
                    mKeyboardOpened = false;
                }
            });
        }
        //audio
        if (mPlayer == null) mAudioPanel.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the keyboard 100 ms after resume when it was open, letting the view settle
        // first.
        if (mKeyboardOpened) emojiconEditText.postDelayed(this::openKeyboard, 100);
    }

    //обновить список сообщений
    private void execQueryUpdate() {
        // Fetches new messages for the dialog; the first call loads the latest page, and later
        // calls request only messages after the last one held.
        if (mLoading) return;
        mLoading = true;

        Client client = Client.getInstance(getContext());
        UrlRequest request = new UrlRequest("/api/pm/dialog.php", false, client.getAuthCookie());
        request.addUrlParam("contact_uid", mContactUid + "");
        // updates_for is the id of the newest message in the list; with an empty list it is
        // omitted and the server returns the initial page.
        if (mMessageList.size() > 0) {
            request.addUrlParam("updates_for", mMessageList.get(mMessageList.size() - 1).getMsgId() + "");
        }
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                if (json != null) {
                    try {
                        if (json.getString("result").equals("ok")) {
                            boolean push = false;
                            // An empty client nick marks the first reply, which also carries both
                            // nicknames and avatar times and sets the activity title.
                            if (mClientNick.length() == 0) {
                                push = true;
                                mClientNick = json.getString("client_nick");
                                mContactNick = json.getString("contact_nick");
                                mClientAvaTime = json.getString("client_ava_time");
                                mContactAvaTime = json.getString("contact_ava_time");
                                if (getActivity() != null) {
                                    getActivity().setTitle(mContactNick);
                                }
                            }

                            // The contact's online state is refreshed on every reply and read by
                            // the adapter when rows are bound.
                            mContactOnline = json.getBoolean("contact_online");

                            // A reply without adata throws NullPointerException inside
                            // requireNonNull; the catch below swallows it, so nothing is added and
                            // mLoading is still cleared.
                            for (int i = 0, sizei = Objects.requireNonNull(json.optJSONArray("adata")).length(); i < sizei; i++) {

                                JSONObject j = Objects.requireNonNull(json.optJSONArray("adata")).getJSONObject(i);
                                PMMessage message = new PMMessage(j);

                                if (push) { //добавляем
                                    // mNewP becomes the list index of the first unread message
                                    // from the contact. It is set only while still -1, which
                                    // means no marker.
                                    if (message.getMsgUid() == mContactUid && !message.getMsgReaded() && mNewP < 0) {
                                        mNewP = mMessageList.size();
                                    }
                                    mMessageList.add(message);
                                } else {
                                    addMsg(message);
                                }
                            }

                            // Registers the fragment on EventBus after the list has data, so read
                            // and new-message events find rows to work on.
                            updateList();

                            // The first page is added without per-row notifications, so one full
                            // refresh follows and the list is scrolled to the first unread row, or
                            // to the last row when there is none.
                            if (push) {
                                mRecyclerViewAdapter.notifyDataSetChanged();

                                myRecyclerView.post(() -> {
                                    try {
                                        if (mNewP >= 0) {
                                            myRecyclerView.scrollToPosition(mNewP);
                                        } else {
                                            myRecyclerView.scrollToPosition(mRecyclerViewAdapter.getItemCount() - 1);
                                        }
                                    } catch (IllegalStateException ignored) {
                                    }
                                    // Older messages may only load after this scroll has run,
                                    // which keeps the top-of-list trigger from firing on the
                                    // initial layout.
                                    mLoadingAll = false;
                                });
                            }
                        } else {
                            // An error reply to a refresh closes the whole activity after showing
                            // the server text.
                            String error_txt = json.getString("text");
                            final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException e) {
                        //эсключение при разорванном соединении
                    }
                }
                // Cleared after every completed reply, parsed or not, so the next refresh can
                // start.
                mLoading = false;
            }

            @Override
            public void onError(Integer error) {
                try {
                    mLoading = false;
                    String error_txt = getString(R.string.msg_error_connection); //ошибка соединения
                    Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException e) {
                    //исключение при разорванном соединении
                }
            }
        });
        request.exec();
    }

    //загрузим старые сообщения
    private void execQueryLoadAll() {
        // Loads the older messages once; it is skipped while any request runs and after the server
        // has reported that there are no more.
        if (mLoading || mLoadingAll) return;
        mLoading = true;

        Client client = Client.getInstance(getContext());
        // Only contact_uid is sent, with no offset, and each returned item is placed above the
        // current rows.
        UrlRequest request = new UrlRequest("/api/pm/more.php", false, client.getAuthCookie());
        request.addUrlParam("contact_uid", mContactUid + "");

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                if (json != null) {
                    try {
                        if (json.getString("result").equals("ok")) {

                            for (int i = 0, sizei = Objects.requireNonNull(json.optJSONArray("adata")).length(); i < sizei; i++) {
                                JSONObject j = json.optJSONArray("adata").getJSONObject(i);
                                PMMessage message = new PMMessage(j);
                                // Each item is inserted at position 0. The last element of adata
                                // therefore ends up at the top of the list, and the new-messages
                                // divider moves down with its row.
                                mMessageList.add(0, message);
                                // Each insertion at the top moves the unread divider down one row;
                                // three older messages turn mNewP 5 into 8, and -1 stays -1.
                                if (mNewP >= 0) mNewP++;
                                mRecyclerViewAdapter.notifyItemInserted(0);
                                // updateList runs for every item except the last, so the EventBus
                                // registration happens after the first insertion at the latest.
                                if (i + 1 < json.optJSONArray("adata").length()) updateList();
                            }
                            // An empty batch sets mLoadingAll, which blocks any further request
                            // for older messages.
                            if (json.optJSONArray("adata").length() <= 0) mLoadingAll = true;

                        } else {
                            String error_txt = json.getString("text");
                            final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException e) {
                        //эсключение при разорванном соединении
                    }

                }
                mLoading = false;
            }

            @Override
            public void onError(Integer error) {
                try {
                    mLoading = false;
                    String error_txt = getString(R.string.msg_error_connection); //ошибка соединения
                    Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException e) {
                    //исключение при разорванном соединении
                }
            }
        });
        request.exec();

    }

    @Subscribe(priority = 3, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PMDialogEvent event) {
        // Runs at priority 3, ahead of the priority-1 subscribers here; a new message from this
        // contact hides the typing indicator and triggers a refresh.
        PMMessage message = new PMMessage(event.mJson);

        if (message.getMsgUid() == mContactUid) {
            // Marks the event as handled by this open dialog by setting mCanceled on it.
            event.mCanceled = true;
            hideWrite();
            execQueryUpdate();
        }
    }

    //помечаем прочитанные сообщения
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PMDialogReadEvent event) {
        // Marks the listed messages as read by the contact, which switches own rows from the sent
        // icon to the read icon.
        if (mMessageList.size() == 0) return;

        if (event.mContactUid == mContactUid) {
            for (int aid : event.mAid) {
                // Each id is searched from the newest row backwards and only its first match is
                // marked.
                for (int isize = mMessageList.size() - 1; isize >= 0; isize--) {
                    if (mMessageList.get(isize).getMsgId() == aid) {
                        mMessageList.get(isize).setMsgReaded();
                        break;
                    }
                }
            }
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PMDialogWritedEvent event) {
        // Typing events from any other contact are ignored.
        if (event.mContactUid == mContactUid) {
            showWrite();
        }
    }

    //пишет
    private void showWrite() {
        // Shows the typing indicator and schedules its hide 3000 ms later; each event posts its
        // own hide.
        if (mWrittingBlock != null) {
            mWrittingBlock.setVisibility(View.VISIBLE);
            mWrittingBlock.postDelayed(() -> mWrittingBlock.setVisibility(View.GONE), 3000);
        }
    }

    private void hideWrite() {
        if (mWrittingBlock != null) mWrittingBlock.setVisibility(View.GONE);
    }

    //добавить сообщение в список
    private void addMsg(PMMessage message) {
        // Adds one message from a later refresh and notifies only the new last row.
        mMessageList.add(message);
        mRecyclerViewAdapter.notifyItemInserted(mMessageList.size() - 1);

        // Scrolls along only when the list was already at its bottom, so a user reading older
        // messages keeps their place.
        if (!myRecyclerView.canScrollVertically(RecyclerView.FOCUS_DOWN)) {
            myRecyclerView.post(() -> myRecyclerView.smoothScrollToPosition(mRecyclerViewAdapter.getItemCount()));
        }
    }

    //подтягиваем свой фон
    private void setMyBackground() {
        Client client = Client.getInstance(getContext());

        // Does nothing unless the user enabled their own background, and then loads it from the
        // file that ChangeTheme provides.
        if (!client.getEnabledMyBackground()) return;

        //приглушаем цвета фона
        if (ChangeTheme.getTheme() == ChangeTheme.THEME_DARK) {
            // In the dark theme each colour channel becomes 0.4 of itself plus 0.1 of each other
            // channel, alpha unchanged; white 255,255,255 becomes 153,153,153 and pure red becomes
            // about 102,25,25.
            float m = 0.4f;
            float p = 0.1f;
            float[] mat = new float[]{
                    m, p, p, 0, 0,
                    p, m, p, 0, 0,
                    p, p, m, 0, 0,
                    0, 0, 0, 1, 0
            };
            final ColorMatrix colorMatrix = new ColorMatrix(mat);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            mBackgroundView.setColorFilter(filter);
        }

        Uri myBack = Uri.fromFile(ChangeTheme.getBackgroundFile(getContext()));
        mBackgroundView.setImageURI(myBack);
    }

    /**
     * Time of the newest message, or 0 when the list is empty or not yet created.
     */
    public long getLastTime() {
        if (mMessageList != null && mMessageList.size() > 0) {
            return mMessageList.get(mMessageList.size() - 1).getMsgTime();
        } else {
            return 0;
        }
    }

    /**
     * Returns the final field mNewMsgCount, which is 0.
     */
    public int getCmNew() {
        return mNewMsgCount;
    }

    /**
     * Text of the newest message, or an empty string when there is none.
     */
    public String getLastTxt() {
        if (mMessageList != null && mMessageList.size() > 0) {
            return mMessageList.get(mMessageList.size() - 1).getMsgText();
        } else {
            return "";
        }
    }

    /**
     * Leaves selection mode: clears the chosen ids, redraws every row, restores the contact nick
     * as title, and swaps the menu items back.
     */
    private void stopSelectMode() {
        mSelectMode = false;
        mSelected.clear();
        mRecyclerViewAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            getActivity().setTitle(mContactNick);
        }
        // mMenu must already be set by onCreateOptionsMenu before this runs.
        mMenu.findItem(R.id.action_dialog_remove_selected).setVisible(false);
        mMenu.findItem(R.id.action_dialog_copy).setVisible(false);
        mMenu.findItem(R.id.action_dialog_remove).setVisible(true);
        mMenu.findItem(R.id.action_dialog_spam).setVisible(true);
    }

    //нажатие на назад
    public Boolean onBack() {
        // Returns false when Back was used to leave selection mode, and true when the caller may
        // handle Back itself.
        if (mSelectMode) {
            stopSelectMode();
            return false;
        } else {
            return true;
        }
    }

    //удаляем выделенные сообщения или весь диалог
    public void onFinishRemoveDialog() {
        // Deletes the selected messages in selection mode, or the whole dialog otherwise, through
        // the same endpoint.
        if (mRemoveLock) return;
        mRemoveLock = true;

        Client client = Client.getInstance(getContext());
        UrlRequest request = new UrlRequest("/api/pm/action/del_selected.php", true, client.getAuthCookie());
        request.addUrlParam("contact_uid", mContactUid + "");
        // Each chosen id is sent as an indexed field, aid[0], aid[1] and so on; outside selection
        // mode the list is empty and only contact_uid is sent.
        for (int i = 0; i < mSelected.size(); i++) {
            request.addUrlParam("aid[" + i + "]", mSelected.get(i) + "");
        }
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                if (json != null) {
                    try {
                        if (json.getString("result").equals("ok")) {
                            // In selection mode the matching rows are removed from the newest
                            // backwards, each matched id is dropped from mSelected, and mNewP
                            // moves up for each row removed above it.
                            if (mSelectMode) {
                                for (int i = mMessageList.size() - 1; i >= 0; i--) {
                                    for (int j = 0; j < mSelected.size(); j++) {
                                        if (mMessageList.get(i).getMsgId() == mSelected.get(j)) {
                                            mMessageList.remove(i);
                                            if (i < mNewP) mNewP--;
                                            mSelected.remove(j);
                                            break;
                                        }
                                    }
                                }
                                // stopSelectMode clears mSelected and redraws the list, which also
                                // covers the removed rows.
                                stopSelectMode();
                            } else {
                                // Outside selection mode the whole dialog was removed, so the
                                // activity is closed after the toast.
                                String error_txt = getString(R.string.msg_contact_removed);
                                final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                if (getActivity() != null) getActivity().finish();
                            }
                        } else {
                            // A server error reply closes the activity after showing its text.
                            String error_txt = json.getString("text");
                            final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            if (getActivity() != null) getActivity().finish();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException e) {
                        //эсключение при разорванном соединении
                    }
                }
                // The lock is released after any completed reply so another delete can run.
                mRemoveLock = false;
            }

            @Override
            public void onError(Integer error) {
                mRemoveLock = false;
                try {
                    String error_txt = getString(R.string.msg_error_connection); //ошибка соединения
                    Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException e) {
                    //исключение при разорванном соединении
                }
            }
        });
        request.exec();
    }

    //создаем меню диалога
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_pm_dialog, menu);

        // Keeps the menu for the selection-mode code, which shows and hides its items.
        mMenu = menu;
    }

    //нажатие на пункт меню диалога
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null) return false;

        Client client = Client.getInstance(getContext());
        Context context = getContext();

        switch (item.getItemId()) {
            case R.id.action_dialog_spam:
                // Sends a spam report on the whole dialog without waiting for the reply; the toast
                // appears at once.
                UrlRequest request = new UrlRequest("/api/pm/action/spam.php", true, client.getAuthCookie());
                request.addUrlParam("contact_uid", mContactUid + "");
                request.exec();

                final Toast toast = Toast.makeText(context, getString(R.string.msg_send_to_moder), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return true;
            case R.id.action_dialog_copy:
                String msg = "";
                // Copies the selected messages in list order, not selection order, each formatted
                // from pm_dialog_copy_text with nick, text and date.
                for (int i = 0; i < mMessageList.size(); i++) {
                    for (int j = 0; j < mSelected.size(); j++) {
                        if (mMessageList.get(i).getMsgId() == mSelected.get(j)) {
                            // The nick is chosen by comparing the author with the logged-in user's
                            // uid.
                            String nick = (mMessageList.get(i).getMsgUid() == client.getUid()) ? mClientNick : mContactNick;
                            msg += getString(R.string.pm_dialog_copy_text, nick, mMessageList.get(i).getMsgText(), mMessageList.get(i).getMsgDate());
                        }
                    }
                }

                if (getActivity() != null) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied text is placed on the clipboard as plain text with the label
                    // "forum_link".
                    if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("forum_link", msg));
                }
                Toast toast2 = Toast.makeText(context, getString(R.string.msg_copied_biffer), Toast.LENGTH_SHORT);
                toast2.setGravity(Gravity.CENTER, 0, 0);
                toast2.show();
                return true;
            // Both remove items first ask for confirmation, and onFinishRemoveDialog decides from
            // mSelectMode what is removed.
            case R.id.action_dialog_remove_selected:
            case R.id.action_dialog_remove:
                showRemoveDialog();
                return true;
            // The home button is consumed here with no action; AppActivity takes it as Back first.
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //диалог подтверждения удаления
    private void showRemoveDialog() {
        if (getActivity() == null) return;

        // Asks for confirmation before removing; only the positive button calls
        // onFinishRemoveDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
        builder.setTitle(R.string.remove_pm_confirm_title);
        builder.setMessage(R.string.remove_pm_confirm_msg);
        builder.setPositiveButton(R.string.remove_topic_confirm_yes, (dialog, id) -> {
            onFinishRemoveDialog();
        });

        builder.setNegativeButton(R.string.remove_topic_confirm_cancel, (dialog, id) -> {
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> {
        });
        builder.show();
    }

    //поиск позиции сообщения по id
    private int findPositionByID(int id) {
        // Linear search from the oldest row; returns the list position of the message with this
        // id, or -1 when it is not loaded.
        for (int i = 0; i < mMessageList.size(); i++) {
            if (mMessageList.get(i).getMsgId() == id) return i;
        }
        return -1;
    }

    private void playAudio(int position) {
        // Plays the voice or audio attachment of the row at this position, opening the audio panel
        // first if it is hidden.
        if (mAudioPanel.getVisibility() != View.VISIBLE) showAudio();

        // A tap on the row that owns the player toggles between pause and play and keeps the
        // screen awake only while playing.
        if (mPlayer != null && mPlayerId == position) {
            //слушаем, но нажали повторно = пауза
            if (mPlayer.isPlaying()) {
                mAudioPauseBtn.setVisibility(View.GONE);
                mAudioPlayBtn.setVisibility(View.VISIBLE);

                mPlayer.pause();
                unsleepScreen(false);
                mRecyclerViewAdapter.notifyItemChanged(mPlayerId);
            } else {    //пауза
                mAudioPauseBtn.setVisibility(View.VISIBLE);
                mAudioPlayBtn.setVisibility(View.GONE);

                mPlayer.start();
                unsleepScreen(true);
                mRecyclerViewAdapter.notifyItemChanged(mPlayerId);
            }
            return;
        } else if (mPlayer != null) {
            //сначало отпускаем старый
            mRecyclerViewAdapter.notifyItemChanged(mPlayerId);

            // A tap on another row releases the old player after redrawing the old row, and a new
            // player is built for the new row.
            mPlayer.release();
            mPlayer = null;
        }

        // Until preparation ends, the panel shows only the loader, with neither play nor pause.
        mPlayerId = position;
        mAudioLoader.setVisibility(View.VISIBLE);
        mAudioPauseBtn.setVisibility(View.GONE);
        mAudioPlayBtn.setVisibility(View.GONE);
        try {

            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener((mp) -> {
                if (getActivity() == null || mPlayer == null) return;

                hideAudio();
            });

            // Returning true marks errors as handled, so the MediaPlayer does not call the
            // completion listener and the panel stays open.
            mPlayer.setOnErrorListener((mp, what, extra) -> true);

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    try {
                        // The prepared player only starts when the panel is still open and the row
                        // id still set; otherwise hideAudio ran meanwhile and the player is
                        // stopped and released.
                        if (mAudioPanel.getVisibility() == View.VISIBLE && mPlayerId >= 0) {
                            mPlayer.start();

                            mAudioLoader.setVisibility(View.GONE);
                            mAudioPauseBtn.setVisibility(View.VISIBLE);
                            mAudioPlayBtn.setVisibility(View.GONE);

                            mAudioProgressBar.setMax(mPlayer.getDuration());
                            unsleepScreen(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Playback speed needs API 23 and above, and is applied from the
                                // stored preference after start.
                                mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(Client.getInstance(getContext()).getAudioSpeed()));
                            }

                            mRecyclerViewAdapter.notifyItemChanged(mPlayerId);

                            // Refreshes the seek bar and remaining time every 1000 ms by reposting
                            // itself on mHandler, and stops once the player is gone or mPlayerId
                            // is -1.
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (mPlayer != null && mPlayerId >= 0) {
                                            int currentPosition = mPlayer.getCurrentPosition();
                                            mAudioProgressBar.setProgress(currentPosition);
                                            // Remaining whole seconds are (duration minus
                                            // position) / 1000; with 95 000 ms total at 20 000 ms
                                            // that is 75, shown as 1 minute 15 seconds.
                                            mAudioLablel.setText(getTimeAudio((mPlayer.getDuration() - mPlayer.getCurrentPosition()) / 1000));
                                            mHandler.postDelayed(this, 1000);
                                        }
                                    } catch (IllegalStateException | NullPointerException e) {
                                        mPlayerId = -1;
                                    }
                                }
                            });
                        } else {
                            if (mPlayer != null) {
                                try {
                                    mPlayer.stop();
                                    mPlayer.release();
                                    mPlayer = null;
                                } catch (IllegalStateException ignored) {
                                }
                                mPlayer = null;
                            }
                        }
                    } catch (NullPointerException | IllegalStateException e) {
                        mPlayerId = -1;
                    }
                }
            });
            // The record path is appended to the API domain, and preparation runs asynchronously
            // into the listener above.
            mPlayer.setDataSource(UrlRequest.DOMAIN + mMessageList.get(position).getRecord());
            mPlayer.prepareAsync();
        } catch (IOException | IllegalStateException | NullPointerException e) {
            mPlayerId = -1;
        }
    }

    private void audioSpeedBtnTextUpdate() {
        //делаем кнопку с текстом скорости воспроизведения
        Client client = Client.getInstance(getActivity());
        // Shows the current speed label from the audio_speed array; an index past the array's end
        // leaves the old text.
        String[] array = getResources().getStringArray(R.array.audio_speed);
        if (client.getAudioSpeedN() <= array.length - 1) mAudioSpeedBtn.setText(array[client.getAudioSpeedN()]);
    }

    private void showAudio() {
        // Slides the audio panel in and wires its controls; hideAudio removes the play, pause,
        // close and seek listeners again.
        mAudioPanel.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.top_bottom);
        mAudioPanel.startAnimation(animation);

        audioSpeedBtnTextUpdate();

        // Play and pause here act on the current player and redraw its row so the row icon
        // matches.
        mAudioPlayBtn.setOnClickListener(v -> {
            try {
                if (mPlayer != null && !mPlayer.isPlaying()) {
                    mAudioPauseBtn.setVisibility(View.VISIBLE);
                    mAudioPlayBtn.setVisibility(View.GONE);

                    mPlayer.start();
                    mRecyclerViewAdapter.notifyItemChanged(mPlayerId);
                }
            } catch (NullPointerException | IllegalStateException e) {
            }
        });
        mAudioPauseBtn.setOnClickListener(v -> {
            try {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mAudioPauseBtn.setVisibility(View.GONE);
                    mAudioPlayBtn.setVisibility(View.VISIBLE);

                    mPlayer.pause();
                    mRecyclerViewAdapter.notifyItemChanged(mPlayerId);
                }
            } catch (NullPointerException | IllegalStateException e) {
            }
        });
        mAudioCloseBtn.setOnClickListener(v -> hideAudio());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each tap moves to the next stored speed and applies it to the player at once.
            mAudioSpeedBtn.setOnClickListener(v -> {
                Client client = Client.getInstance(getContext());
                client.setAudioSpeedNext();

                audioSpeedBtnTextUpdate();

                if (mPlayer != null) {
                    boolean pause_mode = !mPlayer.isPlaying();
                    mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(client.getAudioSpeed()));
                    // setPlaybackParams with a non-zero speed starts a paused player, so the pause
                    // is put back when playback was paused.
                    if (pause_mode) mPlayer.pause();
                }
            });
        } else {
            mAudioSpeedBtn.setVisibility(View.GONE);
        }
        //disable click
        mAudioPanel.setOnClickListener(v -> {
        });

        mAudioProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the updater's own setProgress calls arrive with fromUser
                // false and do nothing.
                if (mPlayer != null && fromUser) mPlayer.seekTo(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void hideAudio() {
        // Closes the audio panel, pausing but keeping the player, and lets the screen sleep again.
        unsleepScreen(false);

        mAudioPlayBtn.setOnClickListener(null);
        mAudioPauseBtn.setOnClickListener(null);
        mAudioCloseBtn.setOnClickListener(null);

        try {
            int oldPlayerId = mPlayerId;
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_top);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationEnd(Animation animation) {
                    // The panel is hidden only after the slide-out animation ends and only while
                    // the fragment is still attached.
                    if (getActivity() != null) mAudioPanel.setVisibility(View.GONE);
                }
            });
            mAudioPanel.startAnimation(animation);

            // The player is only paused; the next playAudio call releases it because mPlayerId no
            // longer matches any row.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
            if (oldPlayerId >= 0) mRecyclerViewAdapter.notifyItemChanged(oldPlayerId);
        } catch (NullPointerException | IllegalStateException e) {
            // нет такого View
        }
        // Setting -1 stops the progress updater and makes a still-preparing player release itself
        // instead of starting.
        mPlayerId = -1;
        mAudioProgressBar.setOnSeekBarChangeListener(null);
    }

    final void updateList() {
        // Registers the fragment on the default EventBus if it is not yet registered; repeated
        // calls have no effect.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the choosers started from the attach sheet; only RESULT_OK with data is used,
        // and each kind is sent at once by clicking the send button in code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_PHOTO) {
                // The previous photos are dropped and replaced by the "aimg" list the chooser
                // returned, together with its text.
                mImages.clear();

                //получаем массив адрессов фотографий
                final Bundle extras = data.getExtras();
                if (extras != null) {
                    mImages = extras.getParcelableArrayList("aimg"); //это массив адрессов
                    String msg = extras.getString("msg");           // текст сообщения
                    emojiconEditText.setText(msg);
                }

                //вызываем нажатие на кнопку "отправить"
                mSubmitButton.callOnClick();
                return;
            } else if (requestCode == REQUEST_CODE_VIDEO) {
                // The chosen video path and its text are stored, and the send handler picks them
                // up because no photos or recording are pending.
                mVideoAttach = null;
                mVideoAttach = data.getStringExtra("path");
                String msg = data.getStringExtra("msg");
                emojiconEditText.setText(msg);

                //вызываем нажатие на кнопку "отправить"
                mSubmitButton.callOnClick();
                return;
            } else if (requestCode == REQUEST_CODE_AUDIO) {
                mAudioAttach = null;
                // The chosen audio Uri is sent with whatever text the editor holds.
                mAudioAttach = data.getData();

                //вызываем нажатие на кнопку "отправить"
                mSubmitButton.callOnClick();
                return;
            }
        }
        // Other results, or cancelled ones, go to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //поставим фокус на EditText и откроем клавиатуру
    private void openKeyboard() {
        try {
            // Focuses the editor and asks for the keyboard with SHOW_IMPLICIT; a missing view is
            // ignored.
            emojiconEditText.setFocusableInTouchMode(true);
            emojiconEditText.requestFocus();
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } catch (NullPointerException e) {
            //нет View
        }
    }

    private void sendRead(int aid) {
        // Reports one message as read to the server and ignores the reply.
        Client client = Client.getInstance(getActivity());
        UrlRequest request = new UrlRequest("/api/pm/action/read.php", true, client.getAuthCookie());
        request.addUrlParam("contact_uid", mContactUid + "");
        request.addUrlParam("aid[]", aid + "");
        request.exec();
    }

    private String getTimeAudio(int time) {
        // Splits seconds into minutes and seconds; 75 gives m=1 and s=15, formatted through the
        // time_audio string.
        int s = time % 60;
        int m = time / 60;
        String text = "";
        try {
            // getString throws IllegalStateException when the fragment is detached; the method
            // then returns an empty string.
            text = getString(R.string.time_audio, m, s);
        } catch (IllegalStateException ignored) {
        }
        return text;
    }

    //начать запись голосового сообщения
    private void startRecord() {
        // Starts a voice recording; it does nothing without an activity or without microphone
        // permission from AppPermissions.
        if (getActivity() == null) return;
        if (!AppPermissions.getMicPermissions(getActivity())) return;

        File file = null;
        try {
            unsleepScreen(true);
            // mRecord is set before setup, so the catch below must clear it if the recorder fails.
            mRecord = true;

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Records mono AAC in an MPEG-4 container at 96 000 bits per second and 44 100 samples
            // per second.
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setAudioChannels(1);

            // The recording always uses the same file in the app's files directory, and an old
            // file is deleted first.
            mRecordFileName = getActivity().getFilesDir() + "/audiorecord";
            file = new File(mRecordFileName);
            if (file.exists()) file.delete();

            mRecorder.setOutputFile(mRecordFileName);
            mRecorder.prepare();
            mRecorder.start();

            // The record controls replace the editor and the attach button, and the send button
            // appears so the recording can be sent.
            mBtnRecordImg.setVisibility(View.VISIBLE);
            mRecordAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_cycle);
            mBtnRecordImg.startAnimation(mRecordAnim);
            mBtnRecordCancel.setVisibility(View.VISIBLE);
            mRecordStatusTV.setVisibility(View.VISIBLE);
            mRecordButton.setVisibility(View.GONE);
            mSubmitButton.setVisibility(View.VISIBLE);
            mAttachBtn.setVisibility(View.GONE);
            emojiconEditText.setVisibility(View.GONE);
            mRecordStatusTV.setText("Идет запись");
        } catch (IOException | RuntimeException e) {
            // On a failed setup the recording flag is cleared and any partly created file removed.
            mRecord = false;
            if (file != null && file.exists()) file.delete();
        }
    }

    //отменить запись и удалить файл
    private void cancelRecord() {
        try {
            // Stops and deletes a running recording, and always clears the keep-awake flag.
            if (mRecord) {
                stopRecord();
                mRecord = false;
                File file = new File(mRecordFileName);
                if (file.exists()) file.delete();
            }
            unsleepScreen(false);
        } catch (NullPointerException | IllegalStateException e) {
        }
    }

    //остановить запись, вернуть наличие файла записи
    private Boolean stopRecord() {
        // Returns false at once when no recording is running; otherwise it restores the input
        // controls and ends the recorder.
        if (!mRecord) return false;

        // The UI goes back to the editor, record button and attach button before the recorder is
        // stopped.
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
        } catch (NullPointerException ignored) {
        }

        if (mRecorder != null) {
            try {
                // stop() throws RuntimeException when nothing valid was captured. The recorder is
                // then released all the same, and the return value depends only on whether the
                // file exists.
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            } catch (RuntimeException ignored) {
                mRecorder.release();
                mRecorder = null;
            }
        }
        // The result depends only on whether the recording file exists, and mRecord stays set
        // until cancelRecord.
        return new File(mRecordFileName).exists();
    }

    //не давать экрану гаснуть
    private void unsleepScreen(boolean on) {
        // Adds or clears FLAG_KEEP_SCREEN_ON on the activity window; without an activity or window
        // nothing happens.
        if (getActivity() == null || getActivity().getWindow() == null) return;

        if (on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    class MyTimerDateTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, so the date block is hidden through runOnUiThread.
         */
        public void run() {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            mDateBlock.setVisibility(View.GONE);
                        } catch (NullPointerException | IllegalStateException ignored) {
                        }
                    });
                }
            } catch (NullPointerException | IllegalStateException ignored) {
            }
        }
    }

    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Context mContext;
        final ArrayList<PMMessage> mMessageList;

        /**
         * Keeps the list it is given; the fragment passes its own mMessageList, so both names
         * refer to the same rows.
         */
        RecyclerViewAdapter(Context context, ArrayList<PMMessage> messageList) {
            mContext = context;
            mMessageList = messageList;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the message's own type, and only TYPE_SIMPLE and TYPE_GIF have
            // layouts.
            return getItem(position).getType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any other type throws, so PMMessage must yield one of these two.
            if (viewType == PMMessage.TYPE_SIMPLE) {
                View convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_pm_dialog_element, parent, false);
                return new MyViewHolder(convertView);
            } else if (viewType == PMMessage.TYPE_GIF) {
                View convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_pm_dialog_element_gif, parent, false);
                return new MyViewHolderGif(convertView);
            } else {
                throw new RuntimeException("there is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PMMessage message = getItem(position);
            // The cast holds for both types because MyViewHolderGif extends MyViewHolder.
            final MyViewHolder myHolder = (MyViewHolder) holder;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) myHolder.background.getLayoutParams();

            // Bubbles with attachments get a fixed width of 70 percent of the screen; 1080 pixels
            // give 756.
            if (message.getAttaches().size() > 0) {
                layoutParams.width = (int) (mScreenWidth * 0.7);
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            String temp_ava_time = "";
            Client client = Client.getInstance(getActivity());
            // Own messages sit at the end side with the wider margin on the start side and show
            // the sent or read tick.
            if (message.getMsgUid() == client.getUid()) {
                myHolder.background.setBackgroundResource(R.drawable.message_list_background_my);
                layoutParams.setMargins(MARGIN_30, layoutParams.topMargin, MARGIN_10, layoutParams.bottomMargin);
                layoutParams.gravity = Gravity.END;
                temp_ava_time = mClientAvaTime;

                if (message.getMsgReaded()) {
                    myHolder.readed.setVisibility(View.VISIBLE);
                    myHolder.sended.setVisibility(View.GONE);
                } else {
                    myHolder.sended.setVisibility(View.VISIBLE);
                    myHolder.readed.setVisibility(View.GONE);
                }
            } else {
                myHolder.sended.setVisibility(View.GONE);
                myHolder.readed.setVisibility(View.GONE);
                myHolder.background.setBackgroundResource(R.drawable.message_list_background);
                layoutParams.setMargins(MARGIN_10, layoutParams.topMargin, MARGIN_30, layoutParams.bottomMargin);
                layoutParams.gravity = Gravity.START;
                temp_ava_time = mContactAvaTime;

                // An unread contact message is reported as read and marked locally the first time
                // its row is bound, and that row slides in.
                if (!message.getMsgReaded()) {
                    sendRead(message.getMsgId());
                    message.setMsgReaded();

                    Animation animation = AnimationUtils.makeInAnimation(mContext, true);
                    myHolder.itemView.startAnimation(animation);
                }
            }
            myHolder.background.setLayoutParams(layoutParams);

            // The avatar is reloaded only when the uid-plus-avatar-time tag differs, which avoids
            // reloading on every bind and picks up a changed avatar time.
            if (myHolder.ava != null && (myHolder.ava.getTag() == null || !myHolder.ava.getTag().equals(message.getMsgUid() + temp_ava_time))) {
                try {
                    Glide.with(getContext()).clear(myHolder.ava);
                    Glide
                            .with(getContext())
                            .load(UrlRequest.DOMAIN + User.avaUrl(message.getMsgUid(), temp_ava_time, 100))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(myHolder.ava);
                    myHolder.ava.setTag(message.getMsgUid() + temp_ava_time);
                } catch (IllegalStateException | NullPointerException ignored) {

                }
            }
            // The new-messages divider appears on row mNewP. mNewP of -1 shows none.
            if (mNewP >= 0 && position == mNewP) {
                myHolder.new_msg_block.setVisibility(View.VISIBLE);
            } else {
                myHolder.new_msg_block.setVisibility(View.GONE);
            }

            if (message.getAnswerForId() > 0) {
                // A quote is shown only when the quoted message is in the loaded list; otherwise
                // the quote block is hidden.
                int position_cit = findPositionByID(message.getAnswerForId());
                if (position_cit >= 0) {
                    PMMessage message_cit = mRecyclerViewAdapter.getItem(position_cit);
                    String text_cit = message_cit.getMsgUid() == mContactUid ? mContactNick : mClientNick;
                    text_cit += ": " + message_cit.getMsgText();
                    myHolder.message_cit_text.setText(text_cit);
                    myHolder.message_cit_cont.setVisibility(View.VISIBLE);
                    if (!mSelectMode) {
                        // Tapping the quote removes the highlight from the previously quoted row,
                        // highlights the quoted row through mCitSelectID, and scrolls to it.
                        myHolder.message_cit_cont.setOnClickListener(v -> {
                            if (mCitSelectID > 0) {
                                int position_old = findPositionByID(mCitSelectID);
                                if (position_old >= 0) {
                                    mCitSelectID = 0;
                                    mRecyclerViewAdapter.notifyItemChanged(position_old);
                                }
                            }

                            int my_position = findPositionByID(message.getAnswerForId());
                            if (my_position >= 0) {
                                mCitSelectID = message_cit.getMsgId();
                                mRecyclerViewAdapter.notifyItemChanged(my_position);
                                myRecyclerView.scrollToPosition(my_position);
                            }

                        });
                    } else {
                        myHolder.message_cit_cont.setOnClickListener(null);
                    }
                } else {
                    myHolder.message_cit_cont.setVisibility(View.GONE);
                }
            } else {
                myHolder.message_cit_cont.setVisibility(View.GONE);
            }

            myHolder.message_text.setVisibility(View.VISIBLE);
            myHolder.message_text.setText(message.getMsgText());
            // Text width is capped at 80 percent of the list width; a 1000-pixel list caps it at
            // 800.
            myHolder.message_text.setMaxWidth((int) (myRecyclerView.getWidth() * 0.8));

            if (!mSelectMode) {

                // Outside selection mode, web and ftp addresses become links.
                Pattern patternUrl = Pattern.compile("(https?|ftp)://[^\\s/$.?#].[^\\s]*");
                Linkify.addLinks(myHolder.message_text, patternUrl, "");

                Pattern patternName = Pattern.compile("@([a-zA-Zа-яА-Я0-9ёЁ_]+)");
                Linkify.TransformFilter filterLinkName = (match, s) -> match.group(1);
                // @name becomes a profile link, and the filter keeps only the captured name
                // without the '@'.
                Linkify.addLinks(myHolder.message_text, patternName, UrlRequest.DOMAIN + "/user/profile/index.php?nick=", null, filterLinkName);

                Pattern patternTag = Pattern.compile("#([0-9a-zA-Zа-яА-ЯёЁ_]+)");
                // #tag becomes a forum search link; %23 is the URL encoding of '#', and the same
                // filter drops the leading '#'.
                Linkify.addLinks(myHolder.message_text, patternTag, UrlRequest.DOMAIN + "/forum/search.php?phrase=%23", null, filterLinkName);
            }

            //запись голосового сообщения
            if (message.getRecord().length() > 0) {
                myHolder.audio_cont.setVisibility(View.VISIBLE);
                myHolder.audio_cont.setOnLongClickListener(v -> false);
                // The click reads the row's current position, since rows inserted or removed above
                // move it without a new bind; playAudio uses it as the row id.
                myHolder.audio_cont.setOnClickListener(v -> {
                    // A row no longer in the adapter returns NO_POSITION and the tap is ignored.
                    int p = myHolder.getAdapterPosition();
                    if (p != RecyclerView.NO_POSITION) playAudio(p);
                });

                // The row shows pause only when it owns the player and the player is playing;
                // otherwise it shows play.
                if (mPlayer != null && mPlayerId == position && mPlayer.isPlaying()) {
                    myHolder.audio_pause_btn.setVisibility(View.VISIBLE);
                    myHolder.audio_play_btn.setVisibility(View.GONE);
                } else {
                    myHolder.audio_pause_btn.setVisibility(View.GONE);
                    myHolder.audio_play_btn.setVisibility(View.VISIBLE);
                }
                // Records whose path contains ".mp3" are labelled with btn_audio_text, all others
                // with btn_record_text.
                if (message.getRecord().contains(".mp3")) {
                    myHolder.audio_text.setText(R.string.btn_audio_text);
                } else {
                    myHolder.audio_text.setText(R.string.btn_record_text);
                }

            }else{
                myHolder.audio_cont.setVisibility(View.GONE);
            }

            if (message.getMsgUid() == client.getUid()) {
                myHolder.user_nick.setText(mClientNick);
                myHolder.user_online.setVisibility(View.GONE);
            } else {
                myHolder.user_nick.setText(mContactNick);

                // Only contact rows can show the online marker, taken from the last refresh.
                if (mContactOnline) {
                    myHolder.user_online.setVisibility(View.VISIBLE);
                } else {
                    myHolder.user_online.setVisibility(View.GONE);
                }
            }

            if (!mSelectMode) {
                // Outside selection mode a tap on the author area opens that user's info screen.
                myHolder.user_info_cont.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    intent.putExtra("uid", message.getMsgUid());
                    startActivity(intent);
                });
                myHolder.user_info_cont.setOnLongClickListener(v -> false);
            }

            // Each row's menu button opens a sheet of per-message actions: spam report, copy text,
            // select, delete, and download for .mp3 records.
            myHolder.msg_context_menu_btn.setOnClickListener(v -> {
                final BottomSheetDialog dialog = new BottomSheetDialog(mContext);
                dialog.setContentView(R.layout.fragment_pm_dialog_context_menu);
                dialog.setCanceledOnTouchOutside(true);

                LinearLayout ll_spam = dialog.findViewById(R.id.ll_spam);
                LinearLayout ll_copy_text = dialog.findViewById(R.id.ll_copy_text);
                LinearLayout ll_select = dialog.findViewById(R.id.ll_select);
                LinearLayout ll_rem = dialog.findViewById(R.id.ll_rem);
                LinearLayout ll_download_file = dialog.findViewById(R.id.ll_download_file);

                if (ll_spam != null) {
                    ll_spam.setOnClickListener(v1 -> {
                        dialog.dismiss();
                        if (getActivity() != null) {
                            Client client1 = Client.getInstance(getContext());
                            // The per-message spam report adds msg_id and does not wait for the
                            // reply.
                            UrlRequest request = new UrlRequest("/api/pm/action/spam.php", true, client1.getAuthCookie());
                            request.addUrlParam("contact_uid", mContactUid + "");
                            request.addUrlParam("msg_id", message.getMsgId() + "");
                            request.exec();

                            String error_txt = getString(R.string.msg_send_to_moder);
                            final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }

                if (ll_copy_text != null) {
                    ll_copy_text.setOnClickListener(v21 -> {
                        dialog.dismiss();

                        if (getActivity() != null) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null)
                                clipboard.setPrimaryClip(ClipData.newPlainText("forum_link", message.getMsgText()));
                        }
                        String error_txt = getString(R.string.msg_copied_biffer);
                        final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    });
                }

                if (ll_select != null) {
                    ll_select.setOnClickListener(v2 -> {
                        dialog.dismiss();
                        // Choosing select starts selection mode with this message and swaps the
                        // menu items.
                        mSelected.add(message.getMsgId());
                        mSelectMode = true;
                        mRecyclerViewAdapter.notifyDataSetChanged();
                        if (getActivity() != null)
                            getActivity().setTitle(getString(R.string.cancel_btn_text));
                        mMenu.findItem(R.id.action_dialog_remove_selected).setVisible(true);
                        mMenu.findItem(R.id.action_dialog_copy).setVisible(true);
                        mMenu.findItem(R.id.action_dialog_remove).setVisible(false);
                        mMenu.findItem(R.id.action_dialog_spam).setVisible(false);
                    });
                }

                if (ll_rem != null) {
                    ll_rem.setOnClickListener(v2 -> {
                        dialog.dismiss();

                        Client client1 = Client.getInstance(getContext());
                        UrlRequest request = new UrlRequest("/api/pm/action/del.php", true, client1.getAuthCookie());
                        request.addUrlParam("id", message.getMsgId() + "");
                        request.addEventHandler(new IRequestEvent() {
                            @Override
                            public void onComplete(JSONObject json) {
                                if (json != null) {
                                    try {
                                        if (json.getString("result").equals("ok")) {
                                            // After a confirmed delete the row is searched from
                                            // the newest, removed, mNewP is shifted if the row lay
                                            // above it, and only that row is notified.
                                            for (int i = mMessageList.size() - 1; i >= 0; i--) {
                                                if (mMessageList.get(i).getMsgId() == message.getMsgId()) {
                                                    mMessageList.remove(i);
                                                    if (i < mNewP) mNewP--;
                                                    updateList();
                                                    mRecyclerViewAdapter.notifyItemRemoved(i);
                                                    String error_txt = getString(R.string.remove_complete);
                                                    final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                    return;
                                                }
                                            }
                                        } else {
                                            String error_txt = json.getString("text");
                                            final Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            // A server error reply closes the activity.
                                            if (getActivity() != null) getActivity().finish();
                                        }
                                    } catch (JSONException | NullPointerException | IllegalStateException e) {
                                        //эсключение при разорванном соединении
                                    }
                                }
                            }

                            @Override
                            public void onError(Integer error) {
                                try {
                                    String error_txt = getString(R.string.msg_error_connection); //ошибка соединения
                                    Toast toast = Toast.makeText(getContext(), error_txt, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } catch (NullPointerException | IllegalStateException e) {
                                    //исключение при разорванном соединении
                                }
                            }
                        });
                        request.exec();
                    });
                }

                if (ll_download_file != null) {
                    // The download action is shown only for records whose path contains ".mp3".
                    if (message.getRecord().length() > 0 && message.getRecord().contains(".mp3")) {
                        ll_download_file.setVisibility(View.VISIBLE);
                        ll_download_file.setOnClickListener(v22 -> {
                            dialog.dismiss();
                            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            Uri uri = Uri.parse(UrlRequest.DOMAIN + message.getRecord());
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The file goes to the public Downloads folder named contact id,
                            // underscore, message id; contact 42 and message 1001 give
                            // "42_1001.mp3".
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mContactUid + "_" + message.getMsgId() + ".mp3");
                            downloadManager.enqueue(request);

                        });
                    }
                }

                dialog.show();
            });

            myHolder.message_date.setText(message.getCreateTimeShortFormated());
            // A day header appears on the first row and on each row whose day differs from the row
            // above it.
            if (position == 0 || (position > 0 && getItem(position - 1).getCreateTimeDay() != message.getCreateTimeDay())) {
                myHolder.date_day_msg_block.setText(message.getCreateTimeDayFormated());
                myHolder.date_day_msg_block.setVisibility(View.VISIBLE);
            } else {
                myHolder.date_day_msg_block.setVisibility(View.GONE);
            }

            myHolder.select_box.setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
            // In selection mode the checkbox area toggles this message's id, and removing the last
            // selected id leaves selection mode.
            myHolder.select_box.setOnClickListener(v -> {
                if (mSelectMode) {
                    if (mSelected.contains(message.getMsgId())) {
                        // The cast to Integer selects remove(Object), so the id is removed by
                        // value; without it remove(int) would treat id 57 as list index 57.
                        mSelected.remove((Integer) message.getMsgId());
                        if (mSelected.size() == 0) {
                            stopSelectMode();
                            return;
                        }
                    } else {
                        mSelected.add(message.getMsgId());
                    }
                    mRecyclerViewAdapter.notifyDataSetChanged();
                }
            });

            // Selected rows and the quoted row highlighted by mCitSelectID get the highlight
            // colour and a checked box; all others are reset, as rows are recycled.
            if ((mSelectMode && mSelected.contains(message.getMsgId())) || mCitSelectID == message.getMsgId()) {
                myHolder.main_cont.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTopicTop));
                myHolder.select_chbox.setChecked(true);
            } else {
                myHolder.main_cont.setBackgroundColor(Color.TRANSPARENT);
                myHolder.select_chbox.setChecked(false);
            }

            //загрузка gif
            if (holder instanceof MyViewHolderGif) {
                final MyViewHolderGif holder_gif = (MyViewHolderGif) holder;
                final ArrayList<String> attaches = message.getAttaches();

                // The GIF is reloaded only when the attachment list's string differs from the
                // stored tag; it loads the first attachment as an animated GIF.
                if (myHolder.image_cont.getTag() == null || !myHolder.image_cont.getTag().equals(attaches.toString())) {
                    myHolder.image_cont.setTag(attaches.toString());
                    Glide.with(getContext()).clear(holder_gif.image_gif);
                    holder_gif.image_cont.setVisibility(View.VISIBLE);

                    //анимация загрузки
                    holder_gif.imageLoaderGif.setVisibility(View.VISIBLE);

                    Glide
                            .with(getContext())
                            .asGif()
                            .load(UrlRequest.DOMAIN + attaches.get(0))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .listener(new RequestListener<GifDrawable>() {
                                // A failed load returns false so Glide handles the error normally;
                                // the loader stays visible.
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                // The viewer click is wired only after the GIF is ready, and opens
                                // all attachments starting at the first.
                                @Override
                                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                    //убираем анимацию загрузки
                                    holder_gif.imageLoaderGif.setVisibility(View.GONE);

                                    //открытие изображения в просмотровщике
                                    holder_gif.image_gif.setOnClickListener(v -> {
                                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                                        final String[] im = new String[attaches.size()];
                                        for (int i = 0; i < attaches.size(); i++)
                                            im[i] = (UrlRequest.DOMAIN + attaches.get(i));

                                        intent.putExtra("fp", im);
                                        intent.putExtra("n", 0);
                                        startActivity(intent);
                                    });

                                    return false;
                                }
                            })
                            .into(holder_gif.image_gif);
                }

            } else {
                final ArrayList<String> attaches = message.getAttaches();

                // Image previews are rebuilt only when the attachment list's string changes; an
                // empty list hides the image block.
                if (myHolder.image_cont.getTag() == null || !myHolder.image_cont.getTag().equals(attaches.toString())) {
                    myHolder.image_cont.setTag(attaches.toString());

                    if (attaches.size() > 0) {
                        Glide.with(getContext()).clear(myHolder.image_preview);
                        // The count label appears only when there is more than one photo.
                        myHolder.image_ct.setText(attaches.size() > 1 ? attaches.size() + " фото" : "");
                        myHolder.image_ct.setVisibility(attaches.size() > 1 ? View.VISIBLE : View.GONE);
                        myHolder.image_cont.setVisibility(View.VISIBLE);

                        // The preview URL takes the first 22 characters of the first path, then
                        // "-x600/", then the rest; a rest containing ".gif" also gets ".jpg"
                        // appended.
                        String img_n1 = attaches.get(0).substring(0, 22);
                        String img_n2 = attaches.get(0).substring(22);
                        img_n2 += img_n2.contains(".gif") ? ".jpg" : "";

                        Glide
                                .with(getContext())
                                .load(UrlRequest.DOMAIN + img_n1 + "-x600/" + img_n2)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(myHolder.image_preview);

                        //открытие изображения в просмотровщике
                        if (!mSelectMode) {
                            myHolder.image_preview.setOnClickListener(v -> {
                                Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                                final String[] im = new String[attaches.size()];
                                for (int i = 0; i < attaches.size(); i++)
                                    im[i] = (UrlRequest.DOMAIN + attaches.get(i));

                                intent.putExtra("fp", im);
                                intent.putExtra("n", 0);
                                startActivity(intent);
                            });
                            myHolder.image_preview.setOnLongClickListener(v -> false);
                        }
                    } else {
                        myHolder.image_cont.setVisibility(View.GONE);
                    }
                }

                // The video block is rebuilt only when the video path differs from the stored tag;
                // an empty path hides it.
                if (myHolder.video_cont.getTag() == null || !myHolder.video_cont.getTag().equals(message.getVideo())) {
                    myHolder.video_size.setText("");
                    myHolder.video_cont.setTag(message.getVideo());

                    if (!message.getVideo().equals("")) {
                        // The size is shown in megabytes as bytes divided by 1 048 576; 5 242 880
                        // bytes show as 5.0.
                        myHolder.video_size.setText(mContext.getString(R.string.size_mb, ((float) message.getVideoSize()) / ((float) (1024 * 1024))));
                        myHolder.video_cont.setVisibility(View.VISIBLE);
                        Glide.with(getContext()).clear(myHolder.video_preview);

                        if (!mSelectMode) {
                            myHolder.video_play_btn.setOnClickListener(v -> {
                                Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                                intent.putExtra("fp", message.getVideo());
                                startActivity(intent);
                            });
                        }

                        // The thumbnail URL splits the video path the same way as photos and
                        // always appends ".jpg".
                        String img_n1 = message.getVideo().substring(0, 22);
                        String img_n2 = message.getVideo().substring(22);

                        Glide
                                .with(getContext())
                                .load(UrlRequest.DOMAIN + img_n1 + "-x600/" + img_n2 + ".jpg")
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(myHolder.video_preview);
                    } else {
                        myHolder.video_cont.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // The row count is the size of the shared message list.
            return mMessageList.size();
        }

        /**
         * Returns the message at a list position; callers must pass a valid index.
         */
        PMMessage getItem(int position) {
            return mMessageList.get(position);
        }

        /**
         * Holds the views of one message row for both layouts; some lookups can be null when a
         * layout lacks that view, as the avatar check allows for.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            final LinearLayout main_cont;
            final LinearLayout background;
            final TextView date_day_msg_block;
            final View select_box;
            final CheckBox select_chbox;
            final View sended;
            final View readed;
            final ImageView ava;
            final View new_msg_block;
            final View message_cit_cont;
            final TextView message_cit_text;
            final TextView message_text;
            final TextView user_nick;
            final View user_online;
            final View user_info_cont;
            final View msg_context_menu_btn;
            final TextView message_date;
            final RelativeLayout image_cont;
            final RelativeLayout video_cont;
            final RelativeLayout audio_cont;
            final ImageView video_preview;
            final ImageView video_play_btn;
            final ImageView audio_play_btn;
            final ImageView audio_pause_btn;
            final ImageResize image_preview;
            final TextView video_size;
            final TextView audio_size;
            final TextView image_ct;
            final TextView audio_text;
            final SeekBar progress_bar_audio;

            MyViewHolder(final View view) {
                super(view);

                main_cont = view.findViewById(R.id.rroott);
                background = view.findViewById(R.id.background);
                date_day_msg_block = view.findViewById(R.id.date_day_msg_block);
                select_box = view.findViewById(R.id.select_box);
                select_chbox = view.findViewById(R.id.select_chbox);
                sended = view.findViewById(R.id.sended);
                readed = view.findViewById(R.id.readed);
                ava = view.findViewById(R.id.ava);
                new_msg_block = view.findViewById(R.id.new_msg_block);
                message_cit_text = view.findViewById(R.id.message_cit_text);
                message_cit_cont = view.findViewById(R.id.message_cit_cont);
                message_text = view.findViewById(R.id.message_text);

                user_nick = view.findViewById(R.id.user_nick);
                user_online = view.findViewById(R.id.user_online);
                user_info_cont = view.findViewById(R.id.user_info_cont);

                msg_context_menu_btn = view.findViewById(R.id.cont_context_menu);

                message_date = view.findViewById(R.id.message_date);

                image_cont = view.findViewById(R.id.image_cont);
                video_cont = view.findViewById(R.id.video_cont);
                video_preview = view.findViewById(R.id.video_preview);
                video_play_btn = view.findViewById(R.id.video_play_btn);
                video_size = view.findViewById(R.id.video_size);
                image_ct = view.findViewById(R.id.image_ct);
                image_preview = view.findViewById(R.id.image_preview);

                audio_cont = view.findViewById(R.id.audio_cont);
                audio_play_btn = view.findViewById(R.id.audio_play_btn);
                audio_pause_btn = view.findViewById(R.id.audio_pause_btn);
                audio_size = view.findViewById(R.id.audio_size);
                audio_text = view.findViewById(R.id.audio_text);
                progress_bar_audio = view.findViewById(R.id.progress_bar_audio);
            }
        }

        /**
         * Adds the GIF view and its loader for TYPE_GIF rows, while inheriting every other row
         * view.
         */
        class MyViewHolderGif extends MyViewHolder {
            final View imageLoaderGif;
            final GifImageView image_gif;

            MyViewHolderGif(View view) {
                super(view);

                image_gif = view.findViewById(R.id.imageViewGif);
                imageLoaderGif = view.findViewById(R.id.imageLoaderGif);
            }
        }
    }
}
