package ru.elbedex.www.elbedex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import java.util.ArrayList;
import java.util.Timer;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.LikeState;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

public class ForumTopicFragment extends Fragment
        implements ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener,
        UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {

  public RichContentEditText emojiconEditText;

  public ArrayList<ForumMessage> mMessageList;

  private SparseArray<LikeState> mALikes;
  private ArrayList<Integer> mAUserOnline;

  public Topic mTopic;
  public int mMsgN;

  public Boolean mSubscribe;

  private boolean mTopicBgEnabled;

  private ImageView mBackgroundView;
  private View mCitCont;
  private RelativeLayout mFormDiary;
  private LinearLayout mFormMainCont;
  private Menu mMenu;
  private long mLastCheck;

  public void setBackground(boolean first) {
    if (Client.getInstance(getContext()).getDisableUserBackground()) {
      return;
    }
    // The image is reloaded only on the first call or when the topic's background presence differs
    // from what is shown.
    if (first || mTopicBgEnabled != mTopic.backgroundExists()) {
      if (mTopic.backgroundExists()) {
        if (ChangeTheme.getTheme() == 1) {
          // Under theme 1 each colour channel becomes 0.4 of itself plus 0.1 of each other
          // channel. White therefore drops to 0.6 brightness, and alpha is unchanged.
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
                // When an image is already shown, it fades out over 290 ms. The fade-in below
                // starts 300 ms later, so the swap happens after the old image is gone.
                if (mTopicBgEnabled) {
                  ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mBackgroundView, "alpha", 1f, 0f);
                  fadeOut.setDuration(290);
                  fadeOut.start();
                }
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mBackgroundView, "alpha", 0f, 1f);
                fadeIn.addListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationStart(Animator animation) {
                    // The bitmap is set when the fade-in starts, which is after any start delay,
                    // not when it loads.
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
        mBackgroundView.setImageBitmap(null);
        mTopicBgEnabled = false;
      }
    }
  }

  private Timer mTimerUpdates;

  public RecyclerViewAdapter mRecyclerViewAdapter;

  public RecyclerView myRecyclerView;
  public int mLastAnimated;

  public boolean mLoading;
  private int mNewP;

  private final SparseIntArray mForumLastMsg;

  public int mLastReadMsg;

  public int mTopicId;

  public boolean mFirst;

  private boolean frozen;

  public void execQueryUpdate(boolean start) {

    if (start) {
      // A forced update cancels any pending timer so it does not fire a second request.
      if (mTimerUpdates != null) {
        mTimerUpdates.cancel();
        mTimerUpdates = null;
      }
    } else {
      // Throttle: checks closer than 500 ms apart are deferred to the update timer
      if (System.currentTimeMillis() - mLastCheck < 500) {
        // When the newest message is the user's own, a throttled call is dropped instead of
        // scheduling the timer.
        if (mMessageList.size() > 0) {
          if (mMessageList.get(mMessageList.size() - 1).isMine()) {
            return;
          }
        }
        setUpdateTimer();
        return;
      }
    }

    mLastCheck = System.currentTimeMillis();

    // Allows only one request in flight. The flag is cleared at the end of onComplete, including
    // for a null or unparsable response, and in onError.
    if (mLoading) {
      return;
    } else {
      mLoading = true;
    }

    Client client = Client.getInstance(getContext());

    UrlRequest r = new UrlRequest("/api/forum/topic.php", false, client.getAuthCookie());
    r.addUrlParam("id", "" + mTopicId);

    if (mTopic == null) {
      try {
        myRecyclerView.setVisibility(View.GONE);
        if (getView() != null) {
          getView().findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }
      } catch (final IllegalStateException | NullPointerException e) {
      }
    } else {
      // The modify time is divided by 1000 before sending. For example, 1700000000123 is sent as
      // 1700000000.
      r.addUrlParam("updates_for_time", "" + (mTopic.getModifyTime() / 1000));
      if (mMessageList.size() > 0) {
        r.addUrlParam("updates_for", "" + mMessageList.get(mMessageList.size() - 1).getN());
      }
    }
    r.addEventHandler(new IRequestEvent() {
      @Override
      public void onComplete(JSONObject responce) {
        try {
          // The progress bar is hidden before parsing. View errors are ignored because the
          // fragment may no longer have a view.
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
              mTopic = new Topic(jo_topic);
              if (Client.getInstance(getContext()).getAnonymDisable()) {
                mTopic.setSetAnonym(false);
              }
              int last_message_position_with_force = 0;
              int last_bottom;
              int content_bottom;

              boolean force_scroll_to_bottom = false;
              last_bottom = myRecyclerView.computeVerticalScrollRange();
              content_bottom = myRecyclerView.computeVerticalScrollOffset() + myRecyclerView.computeVerticalScrollExtent();
              // Measured before the list changes. This is true when the view cannot scroll down or
              // sits less than 100 px from the bottom, and it decides whether new messages pull
              // the view down.
              if (!(myRecyclerView.canScrollVertically(1) && last_bottom - content_bottom >= 100)) {
                force_scroll_to_bottom = true;
              }
              if (mFirst) {

                if (getActivity() != null) {
                  getActivity().setTitle(mTopic.getTitle());
                }

                if (mTopic.isDiary() && client.isAuthed() && !mTopic.isMine()) {
                  mFormMainCont.setVisibility(View.GONE);
                  emojiconEditText.setFocusable(false);
                  mCitCont.setVisibility(View.GONE);
                  mFormDiary.setVisibility(View.VISIBLE);
                }

                mSubscribe = mTopic.isSubscribed();

                // Taken from messages held before this response. The previous size marks whether
                // the first-load like refresh applies.
                if (mMessageList.size() > 0) {
                  mLastReadMsg = mMessageList.get(mMessageList.size() - 1).getN();
                  last_message_position_with_force = mMessageList.size();
                }
              }

              if (!mTopic.isRem()) {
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

                // Like entries are stored by message n. Missing counters or state default to 0.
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

                // The online list is replaced on every response, not merged.
                mAUserOnline.clear();
                for (int i = 0; i < responce.optJSONArray("users_online").length(); i++) {
                  mAUserOnline.add(Integer.valueOf(responce.optJSONArray("users_online").getString(i)));
                }

                int max_n = 0;
                for (int i = 0; i < responce.optJSONArray("adata_msg").length(); i++) {
                  JSONArray data_msg = responce.optJSONArray("adata_msg");
                  JSONObject e = data_msg.getJSONObject(i);

                  ForumMessage m_in = new ForumMessage(e);
                  // Messages are indexed by their N relative to the first held message, so the
                  // list must hold consecutive N values. For example, with a first N of 0, N=5
                  // maps to index 5. A negative index means the message is older than the list
                  // start, and it is skipped.
                  int list_num = m_in.getN() - mMessageList.get(0).getN();

                  if (list_num < 0) {
                    continue;
                  }

                  addNickCache(m_in.getUserUid(), m_in.getNick());

                  if (mMessageList.size() > list_num) {

                    // Replaces a held message only when its edit time is newer, so repeated or
                    // unchanged messages cause no rebind.
                    if (mMessageList.get(list_num).getCreateTimeEdit() < m_in.getCreateTimeEdit()) {
                      mMessageList.set(list_num, m_in);
                      mRecyclerViewAdapter.notifyItemChanged(list_num);
                    }

                  } else {
                    mMessageList.add(m_in);
                    // Records the index of the first appended message only. For example, with 10
                    // messages held and 3 appended, max_n is 10, and the insert below covers
                    // indexes 10 to 12.
                    if (max_n == 0) {
                      max_n = mMessageList.size() - 1;
                    }
                  }
                }
                updateList();

                int message_offset = 0;
                if (max_n > 0) {
                  message_offset = mMessageList.size() - max_n;
                  mRecyclerViewAdapter.notifyItemRangeInserted(max_n, message_offset);
                }

                if (mFirst) {
                  setBackground(false);

                  if (mTopic.isSetAnonym()) {
                    emojiconEditText.setHint(R.string.hint_write_anonym_msg);
                  } else {
                    emojiconEditText.setHint(R.string.hint_write_msg);
                  }


                  // On first load, rebinds the older messages among the last 8 with a "likes"
                  // payload so they show this response's like counts. With 20 messages and 3 new
                  // ones, indexes 12 to 16 are rebound.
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
                  // First unread position is set only when the topic is partly read. For example,
                  // 4 read of 9 gives 5.
                  if (mTopic.getCtmReaded() > 0 && mTopic.getCtmReaded() < mTopic.getCtm()) {
                    mNewP = (int) mTopic.getCtmReaded() + 1;
                  }

                  mFirst = false;
                  mLastAnimated = (int) mTopic.getCtm();

                  int force_visible;
                  // An explicit message number wins. Otherwise the view jumps to the first unread
                  // message when some are unread, or to the last read one. Values of 1 or less do
                  // not scroll.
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

                  // The menu update waits 200 ms off the main thread and then returns to it.
                  // Getting the activity again covers a fragment that detached meanwhile.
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
                  // The topic's count becomes the last held N, so later reads compare against the
                  // loaded list.
                  mTopic.setCtm(mMessageList.get(mMessageList.size() - 1).getN());
                  if (force_scroll_to_bottom && max_n > 0 && !frozen) {
                    final int first_new_position = max_n;
                    // Posted so the scroll runs after the adapter has handled the range insert.
                    myRecyclerView.post(() -> myRecyclerView.scrollToPosition(first_new_position));
                  } else {
                    updateBtnDown();
                  }
                }
              } else {
                // A removed topic empties the list and redraws it entirely.
                mMessageList.clear();
                updateList();
                mRecyclerViewAdapter.notifyDataSetChanged();
              }
            } else {
              // Any result other than "ok" shows the server's text and closes the activity.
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

          mLoading = false;
        } catch (NullPointerException | IllegalStateException ignored) {
        }
      }
    });
    r.exec();
  }

  @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final ForumTopicNewMessageEvent event) {
    // A message number is acted on only when it exceeds the last one seen. SparseIntArray returns
    // 0 for a topic not yet stored.
    if (event.mTid == mTopicId && event.mN > mForumLastMsg.get(mTopicId)) {
      mForumLastMsg.put(mTopicId, event.mN);
      execQueryUpdate(false);
    }
  }

  @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final ForumTopicEditMessageEvent event) {
    if (event.mId == mTopicId) {
      // Edits pass start=true, which skips the 500 ms throttle.
      execQueryUpdate(true);
    }
  }


  @Subscribe(priority = 3, threadMode = ThreadMode.MAIN)
  public void onMessageEvent(final NoteEvent event) {
    if (mTopic == null) {
      return;
    }
    if (event.getContentId() == mTopicId) {
      execQueryUpdate(false);
      // The second update call usually lands within 500 ms of the first and so goes through the
      // throttle. mCanceled is set here because this handler has priority 3 and runs before
      // lower-priority subscribers.
      if (event.getType() == 2 || event.getType() == 4) {
        event.mCanceled = true;
        if (event.mTopicMsgN > mForumLastMsg.get(mTopicId)) {
          mForumLastMsg.put(mTopicId, event.mTopicMsgN);
          execQueryUpdate(false);
        }
        hideWrite();
      }
      if (event.getType() == 7) {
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
}
