package ru.elbedex.www.elbedex;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifImageView;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.ImageResize;
import ru.elbedex.www.elbedex.forum.LikeBtn;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.net.UrlRequest;

/**
 * Shows one forum topic as a list of messages and handles the callbacks from the quote dialog and
 * the nick search dialog.
 */
public class ForumTopicFragment extends Fragment implements ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener, UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {

    public RecyclerView myRecyclerView;

    public Topic mTopic;
    private String mSearchText;
    private TextView mDateBlock;
    private MediaPlayer mPlayer;
    private int mPlayerId;

    public ArrayList<ForumMessage> mMessageList;


    /**
     * Binds messages to two row layouts. getItemViewType decides whether a row uses the full
     * holder or the GIF holder.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final Context mContext;
        final ArrayList<ForumMessage> mMessageList;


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

        class MyViewHolderGif extends MyViewHolderBase {
            final GifImageView image_gif;
            /**
             * This field hides the base class's image_cont. Both look up R.id.image_cont in the
             * same view, so they point to the same container.
             */
            final RelativeLayout image_cont;
            final View imageLoaderGif;

            MyViewHolderGif(View view) {
                super(view);
                image_cont = view.findViewById(R.id.image_cont);
                image_gif = view.findViewById(R.id.imageViewGif);
                imageLoaderGif = view.findViewById(R.id.imageLoaderGif);
            }
        }

        RecyclerViewAdapter(Context context, ArrayList<ForumMessage> list) {
            mContext = context;
            mMessageList = list;
        }

        ForumMessage getItem(int pos) {
            return mMessageList.get(pos);
        }

        @Override
        public int getItemViewType(int position) {
            // The message's own type is the view type, so each type value must match the holder
            // class created for it.
            return getItem(position).getType();
        }

        @Override
        public int getItemCount() {
            return mMessageList.size();
        }

        public void onBindViewHolderFull(RecyclerView.ViewHolder holder, int position) {
            Client mClient = Client.getInstance(getContext());
            final ForumMessage m = getItem(position);
            final MyViewHolderFull h = (MyViewHolderFull) holder;

            // Message 0 is the topic's opening post and gets the full list width. Replies are
            // capped at 80%, e.g. a 1000 px list gives 800 px.
            if (m.getN() == 0) {
                h.message_text.setMaxWidth(myRecyclerView.getWidth());
            } else {
                h.message_text.setMaxWidth((int)(myRecyclerView.getWidth()*0.8));
            }

            // Text is shown if there is no record, if the user auto-shows voice text, or if the
            // record is an mp3. Otherwise it is the transcript of a voice record, which stays
            // hidden until toggled.
            if (m.getText().length() > 0 && (m.getRecord().length() == 0 || mClient.getAutoShowVoiceMessageText() || m.getRecord().contains(".mp3"))) {
                // mSearchText must be non-null here; an empty string means no highlighting.
                if (mSearchText.equals("")) {
                    h.message_text.setText(m.getText());
                } else {
                    int colorActive;
                    int res = R.color.colorActive;

                    // The theme's colorActive attribute replaces the default colour resource when
                    // it can be resolved.
                    try {
                        TypedValue typedValue = new TypedValue();
                        getActivity().getTheme().resolveAttribute(R.attr.colorActive, typedValue, true);
                        res = typedValue.resourceId;
                    } catch (Resources.NotFoundException e) {
                        ///ignore
                    }
                    colorActive = ContextCompat.getColor(mContext, res);

                    SpannableString s = new SpannableString(m.getText());
                    SpannableString s2 = new SpannableString(m.getText().toLowerCase());

                    // highlight every occurrence of the search text
                    if (s.length() > 0) {
                        int indStart = -1;
                        while (true) {
                            // Matching runs on a lowercased copy, so the search text is compared
                            // as it is stored. The offsets are then applied to the original text,
                            // which only lines up while lowercasing keeps the length. Restarting
                            // at indStart+1 also marks overlapping matches.
                            indStart = TextUtils.indexOf(s2, mSearchText, indStart+1);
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
            // URLs are linked first, then @nicks and #tags, and each pass adds to the links
            // already present.
            Pattern patternLinks = Pattern.compile("https?://[^\\s/$.?#].[^\\s]*");
            Linkify.addLinks(h.message_text, patternLinks, "");
            Pattern patternUser = Pattern.compile("@([a-zA-Zа-яА-ЯёЁ0-9_]+)");
            // The link gets only the captured group, without the sign. "@ivan" links to
            // ...nick=ivan, and "#cats" links to ...phrase=%23cats, where %23 is an encoded '#'.
            Linkify.TransformFilter filter = (match, url) -> match.group(1);
            Linkify.addLinks(h.message_text, patternUser, UrlRequest.DOMAIN + "/user/profile/index.php?nick=", null, filter);
            Pattern patternTags = Pattern.compile("#([0-9a-zA-Zа-яА-ЯёЁ_]+)");
            Linkify.addLinks(h.message_text, patternTags, UrlRequest.DOMAIN + "/forum/search.php?" + "&phrase=%23", null, filter);

            boolean haveRecord = m.getRecord().length() > 0;

            if (haveRecord) {
                h.audio_cont.setVisibility(View.VISIBLE);

                if (m.getRecord().contains(".mp3")) {
                    h.audio_text.setText(R.string.btn_audio_text);

                    h.audio_speech_to_text.setVisibility(View.GONE);
                } else {
                    h.audio_text.setText(R.string.btn_record_text);

                    if (m.getText().length() > 0) {
                        h.audio_speech_to_text.setVisibility(View.VISIBLE);

                        // Tapping toggles the voice transcript: non-empty text is cleared, empty
                        // text is filled with the formatted transcript.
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
                    // The player is addressed by message number, not by list position.
                    playAudio(m.getN());
                });

                // The pause button appears only while the player exists, belongs to this message
                // and is playing. Rebinding a row therefore always reflects the current player
                // state.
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
            // The tag holds the attachment list as a string. Rebinding the same message skips
            // reloading, while a recycled row showing other attachments reloads. If the tag
            // matches, nothing in the container is touched.
            if (h.image_cont.getTag() == null || h.image_cont.getTag().equals(attaches.toString()) == false) {
                h.image_cont.setTag(attaches.toString());

                if (attaches.size() > 0) {
                    // Clearing the pending request keeps an image meant for the row's previous
                    // message from landing here.
                    Glide.with(getContext()).clear(h.image_preview);
                    // The counter appears only for several images, e.g. "3 фото". One image shows
                    // no label.
                    h.image_ct.setText(attaches.size() > 1 ? attaches.size() + " фото" : "");
                    h.image_ct.setVisibility(attaches.size() > 1 ? View.VISIBLE : View.GONE);
                    h.image_cont.setVisibility(View.VISIBLE);
                    h.image_preview_loader.setVisibility(View.VISIBLE);

                    Glide.with(getContext())
                            .load(UrlRequest.DOMAIN + mTopic.getAttachesPath() + "-x600/" + attaches.get(0) + (attaches.get(0).contains(".gif") ? ".jpg" : ""))
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(h.image_preview);

                    h.image_preview.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                        // The viewer gets full-size URLs without the "-x600" part and always opens
                        // at the first image.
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

            // As with images, the video name in the tag prevents reloading when the same message
            // is bound again.
            if (h.video_cont.getTag() == null || h.video_cont.getTag().equals(m.getVideo()) == false) {
                h.video_size.setText("");
                h.video_cont.setTag(m.getVideo());

                if (m.getVideo().equals("") == false) {
                    // Bytes to megabytes, e.g. 5242880 gives 5.0.
                    h.video_size.setText(mContext.getString(R.string.size_mb, (float)m.getVideoSize()/1024/1024));
                    h.video_cont.setVisibility(View.VISIBLE);

                    Glide.with(getContext()).clear(h.video_preview);

                    h.video_cont.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                        // Unlike the image URLs, the video path is passed without the host.
                        intent.putExtra("fp", mTopic.getAttachesPath() + m.getVideo());
                        startActivity(intent);
                    });

                    // The video thumbnail is a JPEG named after the video in the "-x600/" folder.
                    Glide.with(getContext())
                            .load(UrlRequest.DOMAIN + mTopic.getAttachesPath() + "-x600/" + m.getVideo() + ".jpg")
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(h.video_preview);
                } else {
                    h.video_cont.setVisibility(View.GONE);
                }
            }

            // Only the opening post carries the topic title, category and, for signed-in users,
            // the uniqueness score.
            if (m.getN() == 0) {
                if (mClient.isAuthed()) {
                    h.unic_cont.setVisibility(View.VISIBLE);
                    h.unic_img_green.setVisibility(View.GONE);
                    h.unic_img_yallow.setVisibility(View.GONE);
                    h.unic_img_gray.setVisibility(View.GONE);
                    // A negative score sets no text, but the grey icon below is still shown.
                    if (mTopic.getUnic() >= 0) {
                        h.unic_text.setText(getString(R.string.topic_unic_text, mTopic.getUnic()));
                    }
                    // Score bands: 90 and up is green, 60 to 89 is yellow, below 60 is grey.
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
                // The access text is appended to the category only when it is not empty.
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

        /**
         * GIF rows play the first attachment as an animation instead of a static preview.
         */
        public void onBindViewHolderGif(RecyclerView.ViewHolder holder, int position) {
            ForumMessage m = getItem(position);
            MyViewHolderGif h = (MyViewHolderGif) holder;

            ArrayList<String> attaches = m.getAttaches();
            if (h.image_cont.getTag() == null || h.image_cont.getTag().equals(attaches.toString()) == false) {
                h.image_cont.setTag(attaches.toString());

                // The same tag check as full rows, so an unchanged attachment list is not
                // reloaded.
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
                                    // Returning false lets Glide handle the failure itself.
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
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
                                    // Returning false lets Glide put the drawable into the view.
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
     */
    class MyTimerUpdateTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            // false is passed to execQueryUpdate for every timer refresh.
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
