package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.LikeState;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;
import ru.elbedex.www.elbedex.user.Client;

public class ForumTopicFragment extends Fragment implements ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener,
        UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {
    public int mTopicId;
    public Topic mTopic;
    public RecyclerViewAdapter mRecyclerViewAdapter;
    public ArrayList<ForumMessage> mMessageList;
    public RichContentEditText emojiconEditText;
    private MediaPlayer mPlayer;
    private int mPlayerId;
    private SparseArray<LikeState> mALikes;
    private ArrayList<Integer> mAUserOnline;
    /**
     * Reports a violation for message number n in topic tid. An n of 0 stands for the topic
     * itself: on success the activity closes and returns the topic id under "topic_removed". Any
     * other n marks the matching message as removed in the list.
     */
    public void violationSend(int tid, final int n) {
        final Client client = Client.getInstance(getContext());
        UrlRequest request = new UrlRequest("/api/forum/action/violation.php", true, client.getAuthCookie());
        request.addUrlParam("id", tid + "");
        request.addUrlParam("n", n + "");
        request.addUrlParam("violation", "0");
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                if (result != null) {
                    try {
                        String text = result.getString("text");
                        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // A 0 here refers to the whole topic rather than a single message, so the
                        // screen closes instead of one row updating.
                        if (n == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("topic_removed", mTopicId);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        } else {
                            int position = findPositionForN(n);
                            // A negative position means the message is not in the loaded list, so
                            // there is no row to refresh.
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
                    // The reply can arrive after the fragment has left its activity. getActivity()
                    // then returns null, and the exception is swallowed so no toast is shown.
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
        Client.getInstance(getContext()).addNickCache(nick);
        // The trailing space keeps the next typed word from joining the nick.
        insertAtCarret(nick.concat(" "));
    }

    private void insertAtCarret(String nick) {
        // A selection index of -1 (no cursor) is clamped to 0. Start may also lie after end when
        // the selection was made backwards, so min/max order them. For example, start 7 and end 3
        // replace the range 3..7.
        int start = Math.max(emojiconEditText.getSelectionStart(), 0);
        int end = Math.max(emojiconEditText.getSelectionEnd(), 0);
        emojiconEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                nick, 0, nick.length());
    }

    /**
     * true adds FLAG_KEEP_SCREEN_ON and false clears it. It does nothing while the fragment has no
     * activity or window.
     */
    private void unsleepScreen(boolean sleep) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (sleep) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Converts 30dp and 10dp to pixels using the system density. At density 2.0 these are 60
         * and 20 px.
         */
        private final int MARGIN_30 = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
        private final int MARGIN_10 = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
        final Context mContext;
        final ArrayList<ForumMessage> mMessageList;


        class MyViewHolderGif extends MyViewHolderBase {

            final RelativeLayout image_cont;
            final GifImageView image_gif;
            final View imageLoaderGif;

            MyViewHolderGif(View itemView) {
                super(itemView);
                image_cont = (RelativeLayout) itemView.findViewById(R.id.image_cont);
                image_gif = (GifImageView) itemView.findViewById(R.id.imageViewGif);
                imageLoaderGif = itemView.findViewById(R.id.imageLoaderGif);
            }
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        RecyclerViewAdapter(Context context, ArrayList<ForumMessage> messageList) {
            mContext = context;
            mMessageList = messageList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new views
            if (viewType == 0) {
                View v = LayoutInflater.from(mContext)
                        .inflate(R.layout.fragment_message_list_element, parent, false);
                return new MyViewHolderFull(v);
            } else if (viewType == 1) {
                View v = LayoutInflater.from(mContext)
                        .inflate(R.layout.fragment_message_list_gif, parent, false);
                return new MyViewHolderGif(v);
            } else {
                throw new RuntimeException("there is no type that matches the type " +
                        viewType + " + make sure your using types correctly");
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            // Non-empty payloads carry partial updates named "likes", "player" or "cit", and only
            // those parts are rebound. An empty list falls through to super, which performs a full
            // bind.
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
                            // Pause is shown only when the player exists, belongs to this
                            // message's n and is playing. Every other row shows play.
                            if (mPlayer != null && mPlayerId == msg.getN() && mPlayer.isPlaying()) {
                                mvh.audio_pause_btn.setVisibility(View.VISIBLE);
                                mvh.audio_play_btn.setVisibility(View.GONE);
                            } else {
                                mvh.audio_pause_btn.setVisibility(View.GONE);
                                mvh.audio_play_btn.setVisibility(View.VISIBLE);
                            }
                        } else  if (payloads.get(i).equals("cit")) {
                            Client client = Client.getInstance(getContext());
                            if (msg.getFor() > 0 || msg.getCit().length() > 0) {

                                String citText = "";

                                if (msg.getFor() > 0) {
                                    //quote
                                    int sourcePos = msg.getFor();
                                    // getFor() holds a message n. It is first tried as a list
                                    // index, which works when positions match n. The size check
                                    // must come before getItem to avoid an out-of-range access.
                                    // Only when the index misses or holds another n is the list
                                    // searched. For example, getFor()=5 with item 5 having n 5 is
                                    // used directly.
                                    if (mRecyclerViewAdapter.getItemCount() <= sourcePos || sourcePos != mRecyclerViewAdapter.getItem(sourcePos).getN()) {
                                        sourcePos = findPositionForN(sourcePos);
                                    }
                                    if (sourcePos >= 0) {
                                        ForumMessage m = mRecyclerViewAdapter.getItem(sourcePos);
                                        // "#n" is shown only when the topic displays message
                                        // numbers. A message's own cit text takes priority over
                                        // the quoted message's full text.
                                        citText = m.getNick() + (mTopic.showN() ? ("#" + msg.getFor()) : "") + ": " +
                                                (msg.getCit().length() > 0 ? msg.getCit() : m.getText());
                                    }
                                } else {
                                    // A cit with no source message is attributed to the topic
                                    // author.
                                    citText = mTopic.getNick() + ": " + msg.getCit();
                                }

                                mvh.message_cit_text.setText(citText);

                                mvh.message_cit_cont.setVisibility(View.VISIBLE);

                                if (msg.getFor() > 0) {
                                    // The listener is set on every rebind, and cleared in the else
                                    // branch, so a recycled holder never keeps a click target from
                                    // another message.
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
                    // Any holder that is not full is treated as gif. The gif layout has no audio
                    // controls, so "player" payloads are ignored here.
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
                            Client client = Client.getInstance(getContext());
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
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The shared views are bound first, then the parts specific to the holder type.
            onBindViewHolderBase(holder, position);
            if (holder instanceof MyViewHolderFull) {
                onBindViewHolderFull(holder, position);
            } else if (holder instanceof MyViewHolderGif) {
                onBindViewHolderGif(holder, position);
            }
        }

    }

}
