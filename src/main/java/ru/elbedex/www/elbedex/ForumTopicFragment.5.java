package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

/**
 * Shows one forum topic and handles its actions: search, subscribe, remove, block, and disabling
 * anonymity. Each action sends a request and reports the server's "text" in a centred toast.
 */
public class ForumTopicFragment extends Fragment implements
  ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener,
  UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener
{
  public Topic mTopic;
  public RecyclerViewAdapter mRecyclerViewAdapter;
  public int mTopicId;
  /**
   * Position of the current search match, from 0 up to the size of mMessageList; it equals the
   * size only between searchNew and the first searchUp.
   */
  private int mSearchLastIndex;
  private String mSearchText;
  public Boolean mSubscribe;
  /**
   * Net subscriber count change made on this screen and not yet reloaded from the server.
   */
  private int mSubscribeChange;
  public ArrayList<ForumMessage> mMessageList;

  public RichContentEditText emojiconEditText;

  private Menu mMenu;
  private TextView mWrittingBlock;
  /**
   * Maps a user id to a nick, for the typing notice in showWrite.
   */
  private SparseArray<String> mAUserNick;
  public RecyclerView myRecyclerView;

  private void showWrite(int uid) {
    if (mWrittingBlock != null) {
      // A uid of 0 or below, or one without a known nick, shows the anonymous text.
      if (uid > 0 && mAUserNick.get(uid) != null) {
        mWrittingBlock.setText(getString(R.string.topic_write_text, mAUserNick.get(uid)));
      } else {
        mWrittingBlock.setText(getString(R.string.topic_write_anonym_text));
      }
      mWrittingBlock.setVisibility(View.VISIBLE);

      // Every call posts its own hide after 3000 ms, and nothing cancels an earlier one.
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
    // The dialog builder needs an activity; the click handler checks again because the fragment
    // can be detached while the dialog is open.
    if (getActivity() == null) return;

    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
    alert_confirm.setTitle(R.string.anonym_confirm_title);
    alert_confirm.setMessage(R.string.anonym_confirm_msg);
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

          // The fragment may have been detached by the time the reply arrives; getActivity() then
          // gives null and getString throws IllegalStateException, and both are swallowed here.
          try {
            if (resp.getString("result").equals("ok")) {
              String msg = resp.getString("text");
              Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
              // mMenu must be set by now; a null menu throws inside the try after the topic flag
              // is already cleared, so the hint reset and the refresh are skipped.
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
    // Category 1532 gets the plain confirmation text; every other category gets the
    // removal-request text.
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

                // Only a positive "deleted" closes the screen; otherwise only the toast is shown
                // and the topic stays open.
                boolean deleted = resp.getInt("deleted") > 0;

                if (deleted) {
                  // unregist evebtbus
                  if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                  }
                  // close me
                  mTopic.setSubscribed(false);
                  // The caller receives the removed topic's id under "topic_removed" with
                  // RESULT_OK.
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
    // lock == 1 selects the block texts and any other value selects the unblock texts; lock itself
    // is sent to the server unchanged.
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
    // n == 0 stands for the whole topic and any other n for a single message, in both the texts
    // and the reply handling.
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
                // This n is the value the server echoes back and shadows the dialog's argument;
                // the branches below go by the server's n and id, not by what was asked for.
                int n = resp.getInt("n");

                // remove msg? or topic?
                if (topic == mTopicId) {
                  if (n > 0) {
                    // remove just a msg
                    int idx = findPositionForN(n);
                    // A negative index means the message is not in the loaded list, and nothing is
                    // redrawn.
                    if (idx >= 0) {
                      // isfound
                      mMessageList.get(idx).setRemoved(true);

                      mRecyclerViewAdapter.notifyItemChanged(idx);
                    }
                  } else {
                    // remove a topic
                    // unregist evebtbus
                    if (EventBus.getDefault().isRegistered(this)) {
                      EventBus.getDefault().unregister(this);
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
    mSearchLastIndex = 0;
    // The index is reset and the list is redrawn before any new match is looked for.
    mRecyclerViewAdapter.notifyDataSetChanged();
    // mSearchText must not be null here. An empty text ends the search and returns to the last
    // message.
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
        // Starting one past the end makes searchUp begin at the newest message. For example, with
        // 10 messages the index is set to 10 and the scan starts at 9.
        mSearchLastIndex = mMessageList.size();
        searchUp();
      }
    }
  }

  private void searchUp() {
    // At index 0 there is nothing above, so the search stops. With no match, mSearchLastIndex
    // keeps its old value.
    if (mMessageList == null || mMessageList.size() <= 0 || mSearchLastIndex <= 0) return;

    String nick;
    if (!mSearchText.equals("")) {
      for (int i = mSearchLastIndex - 1; i >= 0; i--) {
        nick = (mMessageList.get(i).isAutor() ?
          getString(R.string.topic_autor_placeholder, mMessageList.get(i).getNick()) : mMessageList.get(i).getNick());
        // Only the message text and the nick are lower-cased, so mSearchText must already be
        // lower-case for the match to ignore case. Author nicks are matched in the same wrapped
        // form the placeholder string gives them.
        if (mMessageList.get(i).getText().toLowerCase().contains(mSearchText) || nick.toLowerCase().contains(mSearchText)) {
          // found
          mSearchLastIndex = i;
          try {
            // Posted so the scroll runs after the pending layout; the lambda reads
            // mSearchLastIndex when it runs, not when it is posted.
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
    // At the last index there is nothing below. For example, with 10 messages and the index at 9,
    // nothing happens.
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
    if (menu != null && mTopic != null && Client.getInstance(getContext()).isAuthed()) {
      // mSubscribe is unboxed here, so it must be non-null once mTopic is set. Exactly one of
      // subscribe or unsubscribe is shown.
      if (mSubscribe) {
        menu.findItem(R.id.action_subscribe).setVisible(false);
        menu.findItem(R.id.action_unsubscribe).setVisible(true);
      } else {
        menu.findItem(R.id.action_subscribe).setVisible(true);
        menu.findItem(R.id.action_unsubscribe).setVisible(false);
      }
      if (Client.getInstance(getContext()).isAuthed())
        menu.findItem(R.id.action_link_topic).setVisible(true);
      // Items are only ever made visible here; nothing hides remove, edit or anonym again. The
      // subscribers list is offered only to the owner of a non-anonymous topic.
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
    ForumSubscribersUserList userListDialogFragment = ForumSubscribersUserList.newInstance(mTopicId);
    // Request code 300 is the code under which the subscribers dialog reports back to this
    // fragment.
    userListDialogFragment.setTargetFragment(this, 300);
    userListDialogFragment.show(fragmentManager, "fragment_subscribers_list");
  }

  private void subscribeHandler() {
    Client client = Client.getInstance(getContext());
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
            // On unsubscribe, onBackPress runs before the toast is built.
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
}
