package ru.elbedex.www.elbedex;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.esafirm.imagepicker.model.Image;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.adapters.RecyclerNickAdapter;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.SwipeReply;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;
import ru.elbedex.www.elbedex.user.Client;

public class ForumTopicFragment extends Fragment implements ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener,
        UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {


    public int mTopicId;
    public Boolean mSubscribe;
    public int mLastReadMsg;
    public ArrayList<ForumMessage> mMessageList;
    public ArrayList<String> mNickList;
    public RichContentEditText emojiconEditText;
    public Topic mTopic;

    private Boolean mRecord;
    public LinearLayoutManager mLlm;
    public RecyclerViewAdapter mRecyclerViewAdapter;

    private ImageView mRecordButton, mAttachBtn;
    private TextView mRecordStatusTV, mWrittingBlock;
    private TextView mCitTextInp;
    private Button mBtnRecordCancel;
    private ImageView mBtnRecordImg;
    private ImageView mSubmitButton;
    private Uri mAudioAttach;

    private SeekBar mAudioProgressBar;
    private RelativeLayout mAudioPanel;
    private ImageView mAudioPlayBtn;
    private Button mAudioSpeedBtn;
    private ImageView mAudioPauseBtn;
    private ImageView mAudioCloseBtn;
    private View mAudioLoader;
    private TextView mAudioLablel;

    private String mVideoAttach;

    private long scrollst;
    private long lasty;

    private ImageView mBackgroundView;
    private ImageView mBackgroundMyView;
    private View mCitCont;

    private LinearLayout mFormMainCont;
    private RelativeLayout mFormDiary;
    private View mSubmitLoader;

    private String mInput;
    private String mCitText;
    private int mCitId;

    private boolean mWriteLock;
    private TextView mDateBlock;

    private boolean mKeyboardOpened;
    private int mNewMsgs;
    private View mBtnUp, mBtnDown;
    private TextView mBtnDownText;
    public RecyclerView myRecyclerView;
    public RecyclerView myRecyclerNickView;

    public RecyclerNickAdapter mRecyclerNickViewAdapter;

    private ArrayList<Image> mImages;
    /**
     * Static, so the recording file name is shared by every instance of this fragment.
     */
    private static String mRecordFileName;

    private int mScreenWidth;

    private boolean frozen;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {


        View rootView = inflater.inflate(
                R.layout.fragment_message_list,
                parent,
                false);

        // System metrics give the full display width, not the width of this window.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;

        myRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mMessageList);

        mDateBlock = rootView.findViewById(R.id.date_block);

        mLlm = new LinearLayoutManager(getActivity());
        myRecyclerView.setLayoutManager(mLlm);
        // While the keyboard is open, the result of hideKeyboard is returned. When it is true the
        // touch is consumed, so the tap only closes the keyboard. performClick keeps click
        // accessibility events firing.
        myRecyclerView.setOnTouchListener((v, event) -> {
            if (getActivity() != null && mKeyboardOpened) {
                boolean keyboardEnabled = hideKeyboard(getActivity());
                if (!keyboardEnabled) {
                    v.performClick();
                }
                return keyboardEnabled;
            } else {
                v.performClick();
                return false;
            }
        });
        myRecyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

            // A positive change means the list's bottom moved up, for example when the keyboard
            // opens. Going from bottom 1800 to 1100 scrolls the content by 700 so the last rows
            // stay in view. The scroll is posted so it runs after this layout pass.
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

                // The date block is refreshed while the user drags, while a fling settles with the
                // block already shown, or while the counter says the list is moving toward the
                // top.
                if (myRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING ||
                        (myRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING && mDateBlock.getVisibility() == View.VISIBLE) ||
                        scrollst < -1)
                    updateDate();

                updateBtnDown();

                // While frozen, only the date and down button are updated; the arrow logic below
                // is skipped.
                if (frozen) return;

                if (mRecyclerViewAdapter.getItemCount() == 0) return;
                // Arrow handling only runs when there are at least 16 items or the first item's N
                // is not 0. Shorter lists whose first item has N 0 never show the arrows.
                if (!(mRecyclerViewAdapter.getItemCount() >= 16 ||
                        mRecyclerViewAdapter.getItem(0).getN() != 0)) return;

                int first = mLlm.findFirstVisibleItemPosition();
                View firstView = myRecyclerView.getChildAt(0);
                if (firstView == null) return;

                int last = mLlm.findLastVisibleItemPosition();

                // Within two items of either end, both arrows are hidden and the direction counter
                // resets. The down arrow stays if there are unseen new messages.
                if (first < 2 || mRecyclerViewAdapter.getItemCount() - 1 - last < 2) {
                    if (mNewMsgs == 0) mBtnDown.setVisibility(View.GONE);
                    mBtnUp.setVisibility(View.GONE);
                    scrollst = 0;

                } else {
                    // Rough scroll offset of the list end, assuming every row is as tall as the
                    // first visible one. For example, a first view at top -30 with padding 0, last
                    // = 10 and height 200 gives 30 + 0 + 10 * 200 = 2030.
                    long top = -firstView.getTop() + mLlm.getPaddingTop() + (long) last * firstView.getHeight();

                    // A value of -1 means no sample has been taken yet. The first pass only
                    // records the baseline and changes no buttons.
                    if (lasty == -1) {
                        lasty = top;
                        return;
                    }

                    // Moves under 50 px are ignored and lasty is left as it was, so small moves
                    // add up until they pass 50 px and jitter does not count as a direction
                    // change.
                    if (Math.abs(top - lasty) < 50) return;

                    // scrollst counts recent scroll direction and is clamped to [-3, 3]. It takes
                    // two steps in one direction from 0 to pass ±1, and five opposite steps to
                    // swing from 3 to -2, so one stray step never flips the buttons.
                    scrollst += top - lasty > 0 ? 1 : -1;

                    if (scrollst > 3) scrollst = 3;
                    if (scrollst < -3) scrollst = -3;

                    if (scrollst > 1) {
                        mBtnUp.setVisibility(View.GONE);
                        // The down arrow only appears when more than five items remain below the
                        // last visible one.
                        if (last < mRecyclerViewAdapter.getItemCount() - 5) {
                            mBtnDown.setVisibility(View.VISIBLE);
                        } else mBtnDown.setVisibility(View.GONE);
                    } else if (scrollst < -1) {
                        if (first > 2) mBtnUp.setVisibility(View.VISIBLE);
                        else mBtnUp.setVisibility(View.GONE);
                        mBtnDown.setVisibility(View.GONE);
                    }
                    // Unseen new messages keep the down arrow visible whatever the scroll
                    // direction.
                    if (mNewMsgs > 0) mBtnDown.setVisibility(View.VISIBLE);

                    lasty = top;
                }
            }
        });
        myRecyclerView.setAdapter(mRecyclerViewAdapter);

        // Only messages with N > 0 can be quoted. A swipe reply quotes by id only, so the quote
        // text is cleared and just the nick is shown.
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
        mRecyclerNickViewAdapter = new RecyclerNickAdapter(getContext(), mNickList, nick -> {
            // The "Поиск" chip opens the nick search dialog. Any other nick is added to the cache
            // and inserted with a trailing space.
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

            if(!AppPermissions.getReadPermissions(getActivity())) return;

            BottomSheetDialog attachMenu = new BottomSheetDialog(getContext());
            attachMenu.setContentView(R.layout.fragment_attach_context_menu);
            attachMenu.setCanceledOnTouchOutside(true);

            LinearLayout llButVideo = attachMenu.findViewById(R.id.ll_video);
            LinearLayout llButPhoto = attachMenu.findViewById(R.id.ll_photo);
            LinearLayout llButAudio = attachMenu.findViewById(R.id.ll_audio);

            // The menu is only wired and shown when the photo and video rows are found. Request
            // codes are 1 for photo, 2 for video and 3 for audio. Photo and video also carry the
            // current draft as "msg".
            if (llButPhoto != null && llButVideo != null) {
                llButVideo.setOnClickListener(v1 -> {
                    attachMenu.dismiss();
                    Intent i = new Intent(getActivity(), ChooseVideoActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("msg", emojiconEditText.getText().toString());
                    i.putExtras(extras);

                    startActivityForResult(i, 2);
                });

                llButPhoto.setOnClickListener(v12 -> {
                    attachMenu.dismiss();

                    Intent i = new Intent(getActivity(), ChoosePhotoActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("msg", emojiconEditText.getText().toString());
                    i.putExtras(extras);

                    startActivityForResult(i, 1);
                });

                llButAudio.setOnClickListener(v13 -> {
                    attachMenu.dismiss();

                    Intent i = new Intent(getActivity(), ChooseAudioActivity.class);
                    startActivityForResult(i, 3);
                });

                attachMenu.show();
            }
        });

        mWrittingBlock = rootView.findViewById(R.id.writting_block);
        mBtnUp = rootView.findViewById(R.id.btn_up);
        mBtnUp.setVisibility(View.GONE);
        mBtnUp.setOnClickListener(v -> {
            try {
                myRecyclerView.scrollToPosition(0);
            } catch (IndexOutOfBoundsException ignored) {
            }
        });
        mBtnDownText = rootView.findViewById(R.id.btn_down_text);

        mBtnDown = rootView.findViewById(R.id.btn_down);
        mBtnDown.setVisibility(View.GONE);
        mBtnDown.setOnClickListener(v -> {
            // Jumps to the message after the last read one, or to the last read one if it is the
            // final item. Nothing happens if it is not in the list.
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
        setMyBackground();

        mSubmitLoader = rootView.findViewById(R.id.submit_loader);
        mFormDiary = rootView.findViewById(R.id.form_message_diary);
        mFormMainCont = rootView.findViewById(R.id.form_message_main_cont);

        mCitCont = rootView.findViewById(R.id.form_message_cit_cont);
        mCitTextInp = rootView.findViewById(R.id.form_message_cit_text);

        // Users who are not logged in get a read-only view. Every listener and field set below
        // stays unset for them, including the submit, record and audio views.
        if (!Client.getInstance(getContext()).isAuthed()) return rootView;
        // Posting to the main looper runs submitSticker on the UI thread, whichever thread
        // delivers the rich content.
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
        citCancel.setOnClickListener(v -> {
            mCitId = 0;
            mCitText = "";
            mCitCont.setVisibility(View.GONE);
        });

        // Restores the saved draft when the view is recreated and puts the cursor at the end.
        if (mInput != null && mInput.length() > 0 && emojiconEditText.getText() != null) {
            emojiconEditText.setText(mInput);
            emojiconEditText.setSelection(emojiconEditText.getText().length());
        }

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
                // The search button is only shown when the character at start is '@'. On deletions
                // start can be past the text end, and that exception is ignored.
                try {
                    hideUserSearchButton();
                    if (s.charAt(start) == '@') showUserSearchButton();
                } catch (IllegalStateException | IndexOutOfBoundsException ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Attached images alone are enough to show the submit button.
                if (emojiconEditText.length() > 0 || mImages.size() > 0) {
                    mRecordButton.setVisibility(View.GONE);
                    mSubmitButton.setVisibility(View.VISIBLE);
                } else {
                    mRecordButton.setVisibility(View.VISIBLE);
                    mSubmitButton.setVisibility(View.GONE);
                }

                // Sends at most one "writing" notice per 20 s. The lock is taken before the topic
                // check, so it applies even when no notice is sent. Responses are ignored.
                if (mWriteLock) return;

                mWriteLock = true;
                new Handler().postDelayed(() -> mWriteLock = false, 20000);

                if (mTopic == null) return;

                Client client = Client.getInstance(getContext());
                UrlRequest urlRequest = new UrlRequest("/api/forum/action/write.php", true, client.getAuthCookie());
                urlRequest.addUrlParam("id", mTopicId + "");
                // An anonymous topic reports uid "0" instead of the user's id.
                urlRequest.addUrlParam("uid", "" + (mTopic.isSetAnonym() ? "0" : Client.getInstance(getContext()).getUid()));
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
                // The draft is kept in mInput before the field is cleared so onError can put it
                // back.
                mInput = emojiconEditText.getText() == null ? "" : emojiconEditText.getText().toString();
                Client client = Client.getInstance(getContext());

                final UrlRequest urlRequest = new UrlRequest("/api/forum/action/create_msg.php", true, client.getAuthCookie());

                // Only one kind of content is attached: images and/or video first, then a live
                // recording, then an audio file. Plain text must be non-empty only when nothing is
                // attached. If stopRecord fails, nothing is sent.
                if (mImages.size() > 0 || mVideoAttach != null) {
                    if (mImages.size() > 0) urlRequest.addImgAttachesImage(getContext(), mImages);
                    if (mVideoAttach != null) urlRequest.addVideoAttach(mVideoAttach);
                } else if (mRecord) {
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
                // forn is the quoted message id, 0 when there is no quote.
                urlRequest.addUrlParam("forn", mCitId + "");
                urlRequest.addUrlParam("cit", mCitText + "");
                urlRequest.addUrlParam("anonym", mTopic.isSetAnonym() ? "1" : "0");
                urlRequest.addUrlParam("txt", mInput);

                emojiconEditText.setText("");
                urlRequest.addEventHandler(new IRequestEvent() {
                    @Override
                    public void onComplete(JSONObject json) {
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

                            // A null response only resets the form. On "ok" with data_msg, the
                            // list refreshes and the user may be auto-subscribed. Any other result
                            // shows the server's "text".
                            if (json != null) {
                                if (json.getString("result").equals("ok")) {
                                    if (json.has("data_msg")) {
                                        execQueryUpdate(true);
                                        Client client1 = Client.getInstance(getContext());
                                        if (!mSubscribe && client1.getAutoSubscribe()) subscribeHandler();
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

                // The loader stays visible and submit stays unclickable until onComplete or
                // onError restores them, which blocks a second send.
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
}
