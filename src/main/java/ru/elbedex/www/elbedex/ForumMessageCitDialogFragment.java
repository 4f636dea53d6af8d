/*
 * Shows one forum message from a topic in a full-screen dialog, for looking at a quoted message
 * without leaving the list. The constructor stores the shared message list and a private deep copy
 * of the like states, onCreate looks up the views, and updateView fills them for the message at
 * index mN. Tapping the quote block sets mN to the quoted message and calls updateView again, so
 * the same views are refilled; view tags stop images from reloading when the data has not changed.
 * Reply, audio and a successful like are passed back to the host fragment through
 * ForumMessageCitDialogFragmentListener, so the host must implement it.
 */
package ru.elbedex.www.elbedex;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.ImageResize;
import ru.elbedex.www.elbedex.forum.LikeBtn;
import ru.elbedex.www.elbedex.forum.LikeState;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import ru.elbedex.www.elbedex.utils.CustomClick;
import ru.elbedex.www.elbedex.utils.ScrollViewSwipe;

class ForumMessageCitDialogFragment extends Dialog {

    /**
     * Host fragment. It supplies the activity for intents, strings and the fragment manager, and
     * it is cast to ForumMessageCitDialogFragmentListener for callbacks, so a host that does not
     * implement it throws ClassCastException on reply, audio or a successful like.
     */
    final private Fragment mfr;

    // fields
    public final int mId;
    /**
     * Index into mMessageList of the message now shown. Tapping the quote changes it, and the
     * value 0 makes updateView return without drawing anything.
     */
    public int mN;
    /**
     * Indexed by message number: updateView reads both get(mN) and get(message.getFor()), so
     * position n must hold message n. The caller's list is used directly, not copied.
     */
    private final ArrayList<ForumMessage> mMessageList;
    /**
     * Like state per message number. This is the dialog's own copy, so likes changed here stay out
     * of the caller's map until onCitDialogLike reports them.
     */
    final private SparseArray<LikeState> mALikes;

    // views
    public ScrollViewSwipe mScrollView;
    private ImageView mAva;
    private LinearLayout mBackground;
    private TextView mMessage_text;
    private TextView mMessage_n;
    private TextView mMessage_cit_text;
    private TextView mMessage_date;
    private View mMessage_cit_cont;
    private TextView mUser_nick;
    private TextView mUser_caption;
    private UserKidsView mUser_kids_star;
    private View mUser_info_cont;
    private RelativeLayout mImage_cont;
    private TextView mImage_ct;
    private ImageResize mImage_preview;
    private RelativeLayout mVideo_cont;
    private ImageView mVideo_preview;
    private TextView mVideo_size;
    private ImageView mVideo_play_btn;
    private LikeBtn mLike_btn;
    private View mReply_btn;
    private RelativeLayout mAudio_cont;
    private TextView mAudio_text;
    private Button mCloseBtn;
    // data
    public Topic mTopic;


    public ForumMessageCitDialogFragment(Fragment mfr, int id, int n, Topic topic,
                                         ArrayList<ForumMessage> messageList, SparseArray<LikeState> aLikes) {
        // Needs mfr.getActivity() to be non-null at construction, because the dialog is built on
        // that activity with the app's current theme style.
        super(mfr.getActivity(), ChangeTheme.getStyles());

        this.mfr = mfr;
        this.mId = id;
        this.mN = n;

        // clone copies the keys but shares the LikeState values. The loop replaces each value with
        // myClone; put on a key that already exists keeps the size and order, so indexing by i
        // stays valid.
        this.mALikes = aLikes.clone();

        // clone all objects to avoid links
        for (int i = 0; i < mALikes.size(); i++) {
            int key = mALikes.keyAt(i);
            mALikes.put(key, mALikes.get(key).myClone());
        }

        this.mTopic = topic;
        this.mMessageList = messageList;

        // The layout is set here so that findViewById in onCreate finds the views.
        setContentView(R.layout.forum_message_cit_dialog_fragment);
    }



    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Translucent black backdrop with alpha 100 of 255 behind the dialog content.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));

        setCancelable(true);

        // views
        mCloseBtn = findViewById(R.id.btn_close);
        mScrollView = findViewById(R.id.scroll_view);
        mBackground = findViewById(R.id.background);
        mAva = findViewById(R.id.ava);
        mMessage_text = findViewById(R.id.message_text);
        mUser_nick = findViewById(R.id.user_nick);
        mUser_caption = findViewById(R.id.user_caption);
        mUser_kids_star = findViewById(R.id.user_kids_star);
        mUser_info_cont = findViewById(R.id.user_info_cont);
        mMessage_n = findViewById(R.id.message_n);
        mMessage_cit_text = findViewById(R.id.message_cit_text);
        mMessage_cit_cont = findViewById(R.id.message_cit_cont);
        mMessage_date = findViewById(R.id.message_date);
        mImage_cont = findViewById(R.id.image_cont);
        mImage_ct = findViewById(R.id.image_ct);
        mImage_preview = findViewById(R.id.image_preview);
        mVideo_cont = findViewById(R.id.video_cont);
        mVideo_preview = findViewById(R.id.video_preview);
        mVideo_play_btn = findViewById(R.id.video_play_btn);
        mVideo_size = findViewById(R.id.video_size);
        mLike_btn = findViewById(R.id.like_btn);
        mReply_btn = findViewById(R.id.reply_btn);

        View parent_dialog = findViewById(R.id.parent_dialog);

        mAudio_cont = findViewById(R.id.audio_cont);
        mAudio_text = findViewById(R.id.audio_text);


        // plain show animation
        parent_dialog.setAlpha(0);
        // Fades the content from fully transparent to opaque over 100 ms.
        parent_dialog.animate().alpha(1f).setDuration(100).start();

        // swipe closes the dialog
        mScrollView.setOnSwipeListener(this::dismiss);

        // First fill of the views. Later fills come from tapping the quote.
        updateView();
    }

    /**
     * Creates and stores an all-zero LikeState the first time message n is asked for, so every
     * later call returns that same object and changes made to it persist.
     */
    private LikeState getLikeState(int n) {
        if (mALikes.get(n) == null) {
            // нет состояния для сообщения - создаём пустое
            LikeState likeState = new LikeState(0,0,0,0,0,0,0);
            mALikes.put(n, likeState);
        }
        return mALikes.get(n);
    }

    public void updateView() {

        // Message number 0 is never drawn. If mN is at or past the list size, get throws.
        if (mN == 0){
            return;
        }

        final ForumMessage message = mMessageList.get(mN);

        // задаем фон в зав-ти от типа юзера
        if (message.isMine()) {
            mBackground.setVisibility(View.VISIBLE);
            mBackground.setBackgroundResource(R.drawable.message_list_background_my);
        }
        else {
            mBackground.setBackgroundResource(R.drawable.message_list_background);
        }


        mCloseBtn.setOnClickListener(v -> {
            ForumMessageCitDialogFragment.this.dismiss();
        });


        // The tag holds the uid and avatar time of the image loaded last. Glide loads again only
        // when they differ, so moving between messages by the same user keeps the current avatar.
        if (mAva != null && (mAva.getTag() == null || !mAva.getTag().equals(message.getUserUid() + message.getUserAvaTime()))) {
            // unset previous image and set empty bitmap to remove animation on image changed
            mAva.setImageBitmap(null);

            Glide.with(getContext())
                    .load(UrlRequest.DOMAIN + User.avaUrl(message.getUserUid(), message.getUserAvaTime(), 100))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(mAva);

            mAva.setTag(message.getUserUid() + message.getUserAvaTime());
        }



        // отображаем тело сообщения, если есть
        if (message.getText().length() > 0) {
            mMessage_text.setText(message.getText());
        }
        else {
            mMessage_text.setText("");
        }

        // preparing links
        mMessage_text.setLinksClickable(true);
        // Matches http or https, then one character that is not whitespace, "/", "$", ".", "?" or
        // "#", then any single character, then a run of non-whitespace. With an empty scheme
        // prefix, Linkify uses the matched text as the URL.
        String regex = "https?://[^\\s/$.?#].[^\\s]*";
        Pattern webURL = Pattern.compile(regex);
        Linkify.addLinks(mMessage_text, webURL, "");

        // nick
        String nick;
        int nick_color;


        if (message.isAutor())
            nick = message.getNick() + " - автор темы";
        else
            nick = message.getNick();

        mUser_nick.setText(nick);
        nick_color = message.getNickColor();
        // In the dark theme the nick colour is moved 40% toward white. For example, 0xFF0000FF
        // blue becomes 0xFF6666FF, since each of red and green goes from 0 to 0.6*0 + 0.4*255 =
        // 102.
        if (ChangeTheme.getTheme() == ChangeTheme.THEME_DARK) nick_color = ColorUtils.blendARGB(nick_color, Color.WHITE, 0.4f);
        mUser_nick.setTextColor(nick_color);


        // kids
        if (mUser_kids_star.getTag() == null || !mUser_kids_star.getTag().equals(message.getKids())) {
            mUser_kids_star.setKids(message.getKids());
        }


        // подпись пользователя
        mUser_caption.setText(message.getUserCaption());



        // анонимный пользователь
        if (!message.getUserAnonym()) {
            // Only users who are not anonymous get a tap that opens UserInfoActivity with the
            // "uid" extra.
            mUser_info_cont.setOnTouchListener(new CustomClick(mScrollView, new CustomClick.onClickListener() {
                @Override
                public void onClick() {
                    if (mfr.getActivity() != null) {
                        Intent intent = new Intent(mfr.getActivity(), UserInfoActivity.class);
                        intent.putExtra("uid", message.getUserUid());
                        mfr.getActivity().startActivity(intent);
                    }
                }

                @Override
                public void onLongClick() {
                }
            }));
        } else {
            // The listener is removed so that a handler set for an earlier, non-anonymous message
            // does not stay on this reused view.
            mUser_info_cont.setOnTouchListener(null);
        }


        // номер ответа
        if (message.getN() > 0) {
            if (mfr.getActivity() != null && mTopic.showN()) {
                mMessage_n.setText(mfr.getActivity().getString(R.string.topic_msg_n, message.getN()));
            }
        }
        else {
            mMessage_n.setText("");
        }

        // Builds the quote line from the quoted message's nick, then "#n" when the topic shows
        // numbers, then the stored excerpt, or the quoted message's full text if the excerpt is
        // empty. For example, for=3, nick Ann, showN true and an empty excerpt gives "Ann#3: "
        // followed by message 3's text.
        if (message.getFor() > 0) {
            String msg_cit = mMessageList.get(message.getFor()).getNick() +
                    (mTopic.showN() ? "#" + message.getFor() : "") +
                    ": ";
            msg_cit += (message.getCit().length() > 0) ? message.getCit() : mMessageList.get(message.getFor()).getText();

            mMessage_cit_text.setText(msg_cit);
            mMessage_cit_cont.setVisibility(View.VISIBLE);
            mMessage_cit_cont.setOnTouchListener(new CustomClick(mScrollView, new CustomClick.onClickListener() {
                @Override
                public void onClick() {
                    // Switches the dialog to the quoted message and redraws in place, so quotes
                    // can be followed back one step at a time.
                    mN = message.getFor();
                    updateView();
                }

                @Override
                public void onLongClick() {

                }
            }));

        }
        else {
            mMessage_cit_cont.setVisibility(View.GONE);
        }

        // дата
        mMessage_date.setText(message.getCreateTimeFormated());

        // аттачи, для изображений их может быть несколько
        final ArrayList<String> attaches = message.getAttaches();

            // The tag is the list's string form, for example "[a.jpg, b.png]". It is set before
            // the branch, so the images load only when the attachment set changes, and an empty
            // list gets the tag "[]" and hides the container.
            if (mImage_cont.getTag() == null || !mImage_cont.getTag().equals(attaches.toString())) {
            // set tag before change boolean check and run operations
            mImage_cont.setTag(attaches.toString());

            if (attaches.size() > 0) {

                // unset previous image and set empty bitmap to remove animation on image changed
                mImage_preview.setImageBitmap(null);

                // The count label appears only for more than one attachment: 3 attachments give "3
                // фото", and 1 gives an empty label.
                mImage_ct.setText(attaches.size() > 1 ? (attaches.size() + " фото") : "");

                mImage_cont.setVisibility(View.VISIBLE);

                // The preview comes from the "-x600/" folder and shows only the first attachment.
                // Names containing ".gif" get ".jpg" appended to the URL.
                Glide.with(getContext())
                        .load(UrlRequest.DOMAIN + mTopic.getAttachesPath() + "-x600/" + attaches.get(0)
                                + (attaches.get(0).contains(".gif") ? ".jpg" : ""))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(mImage_preview);



                mImage_preview.setOnTouchListener(new CustomClick(mScrollView, new CustomClick.onClickListener() {
                    @Override
                    public void onClick() {
                        // The photo viewer gets full URLs for every attachment, without "-x600/",
                        // and opens at index 0.
                        Intent intent = new Intent(mfr.getActivity(), PhotoViewActivity.class);
                        String[] fp = new String[attaches.size()];
                        for (int i = 0; i < attaches.size(); i++) {
                            fp[i] = UrlRequest.DOMAIN + mTopic.getAttachesPath() + attaches.get(i);
                        }
                        intent.putExtra("fp", fp);
                        intent.putExtra("n", 0);
                        if (mfr.getActivity() != null)
                            mfr.getActivity().startActivity(intent);
                    }

                    @Override
                    public void onLongClick() {

                    }
                }));
            } else {
                mImage_cont.setVisibility(View.GONE);
            }
        }



        // видео
        if (mVideo_cont.getTag() == null || !mVideo_cont.getTag().equals(message.getVideo())) {
            mVideo_size.setText("");
            mVideo_cont.setTag(message.getVideo()); // set tag before change boolean check and run operations
            // есть видео
            if (!message.getVideo().equals("")) {
                // Bytes are converted to MiB before formatting; for example, 5242880 bytes passes
                // 5.0 to size_mb.
                mVideo_size.setText(getContext().getString(R.string.size_mb, (float) message.getVideoSize() / (1024f * 1024f)));
                mVideo_cont.setVisibility(View.VISIBLE);
                // кнопка play
                mVideo_play_btn.setOnTouchListener(new CustomClick(mScrollView, new CustomClick.onClickListener() {
                    @Override
                    public void onClick() {
                        if (mfr.getActivity() != null) {
                            Intent intent = new Intent(mfr.getActivity(), VideoViewActivity.class);
                            // The "fp" extra here is the attachment path and file name without
                            // UrlRequest.DOMAIN, unlike the photo viewer's full URLs.
                            intent.putExtra("fp", mTopic.getAttachesPath() + message.getVideo());
                            mfr.getActivity().startActivity(intent);
                        }
                    }

                    @Override
                    public void onLongClick() {

                    }
                }));

                // The video preview is the file name with ".jpg" appended, taken from the "-x600/"
                // folder.
                Glide.with(getContext())
                        .load(UrlRequest.DOMAIN + mTopic.getAttachesPath() + "-x600/" + message.getVideo() + ".jpg")
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .fitCenter()
                        .into(mVideo_preview);
            } else {
                mVideo_cont.setVisibility(View.GONE);
            }
        }

        // audio
        if (message.getRecord().length() > 0) {
            mAudio_cont.setVisibility(View.VISIBLE);

            // Returns false, so a long press is not consumed.
            mAudio_cont.setOnLongClickListener(v -> false);

            // для голосовой записи (не mp3) текст сообщения оформляется отдельной строкой
            if (!message.getRecord().contains(".mp3") && message.getText().length() > 0) {
                mMessage_text.setText(getContext().getString(R.string.forum_voice_text, message.getText()));
            }
            // настройка текста аудио-кнопки
            if (message.getRecord().contains(".mp3")) {
                mAudio_text.setText(R.string.btn_audio_text);
            } else {
                mAudio_text.setText(R.string.btn_record_text);
            }

            // Dismisses first, then hands the host mN. After quote navigation that is the message
            // now shown, not the one the dialog opened with.
            mAudio_cont.setOnClickListener(v -> {
                ForumMessageCitDialogFragment.this.dismiss();
                ((ForumMessageCitDialogFragmentListener)mfr).onCitAudio(mN);
            });
        } else {
            mAudio_cont.setVisibility(View.GONE);
        }

        // лайки
        if (Client.getInstance(getContext()).isAuthed()) {
            // Keyed by message.getN(), which matches mN because of how the list is indexed.
            LikeState likeState = getLikeState(message.getN());
            mLike_btn.setLikes(likeState);
            mLike_btn.setLikeListener(like -> {
                likeHandler(message.getN(), like);
            });
            // The list of users who liked is opened only for a message that is not anonymous, with
            // at least one like, while the activity exists. Results go to the host's own target
            // fragment with request code 300.
            mLike_btn.setShowListener(allLikeNum -> {
                if (!message.getUserAnonym() && allLikeNum > 0 && mfr.getActivity() != null) {
                    FragmentManager fm = mfr.getActivity().getSupportFragmentManager();
                    LikeUserListDialog likeDialog = LikeUserListDialog.newInstance(mTopic.getId(), message.getN());
                    likeDialog.setTargetFragment(mfr.getTargetFragment(), 300);
                    likeDialog.show(fm, "fragment_like_list");
                }

            });
        } else {
            mLike_btn.setVisibility(View.GONE);
            mReply_btn.setVisibility(View.GONE);
        }
        // кнопка reply
        mReply_btn.setOnTouchListener(new CustomClick(mScrollView, new CustomClick.onClickListener() {
            @Override
            public void onClick() {
                ForumMessageCitDialogFragmentListener frListener;
                frListener = (ForumMessageCitDialogFragmentListener) mfr;
                ForumMessageCitDialogFragment.this.dismiss();
                // Passes the shown message's index and nick after dismissing the dialog.
                frListener.onCitDialogReply(mN, message.getNick());
            }

            @Override
            public void onLongClick() {

            }
        }));

        // set content description
        if (message.getN() > 0) {
            // The reply button's content description carries the message number only when that
            // number is positive.
            mReply_btn.setContentDescription(getContext().getString(R.string.topic_message_reply_num, message.getN()));
        }
    }

    /**
     * Sends one like change for message n of topic mId. The button is updated before the reply
     * arrives; if the server answers anything other than "ok", or the request fails, refuse() is
     * applied to the same LikeState and a toast explains why.
     */
    private void likeHandler(int n, int like) {
        Client client = Client.getInstance(getContext());
        UrlRequest mReq = new UrlRequest("/api/forum/action/likemulti.php", true, client.getAuthCookie());

        // Every parameter is sent as a string built by concatenation.
        mReq.addUrlParam("id", "" + mId);
        mReq.addUrlParam("n", "" + n);
        mReq.addUrlParam("like", "" + like);

        // состояние лайка меняем в интерфейсе сразу, до ответа сервера
        LikeState likeState = getLikeState(n);
        likeState.setState(like);
        mLike_btn.updateLikes(likeState);

        mReq.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject data) {
                // A null response changes nothing, so the state set before sending stays in place.
                if (data != null) {
                    try {
                        if (data.getString("result").equals("ok")) {
                            ((ForumMessageCitDialogFragmentListener) mfr).onCitDialogLike(n, like);
                        } else {
                            // корректируем отображение в интерфейсе
                            LikeState likeState = getLikeState(n);
                            likeState.refuse();
                            mLike_btn.updateLikes(likeState);

                            // пишем ошибку от сервера
                            String text = data.getString("text");
                            Toast toast = Toast.makeText(getContext(),
                                    text, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException ignored) { }
                }
            }

            @Override
            public void onError(Integer errorCode) {
                // On a transport error the like is rolled back and a generic connection message is
                // shown. The catch covers an activity that is already gone.
                try {
                    // корректируем отображение в интерфейсе
                    LikeState likeState = getLikeState(n);
                    likeState.refuse();
                    mLike_btn.updateLikes(likeState);

                    String message = mfr.getActivity().getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(),
                            message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignored) {
                }
            }
        });

        // Sent only after the handler is registered and the button has been updated.
        mReq.exec();
    }

    /**
     * Callbacks the host fragment must implement. messageN is the message number, which equals its
     * list index.
     */
    public interface ForumMessageCitDialogFragmentListener {
        void onCitDialogLike(int messageN, int likeState);
        void onCitAudio(int messageN);
        void onCitDialogReply(int messageN, String userNick);
    }
}
