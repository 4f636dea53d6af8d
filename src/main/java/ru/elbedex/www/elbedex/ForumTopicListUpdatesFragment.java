/*
 * Sets up the shared topic list for the updates feed, which loads on start and shows hidden
 * topics, more-loading, the subscribe menu action and an add button on top. After each list change
 * it switches between an empty placeholder and the swipe list, and registers for EventBus events,
 * which onStop removes. updateChanged merges queued topic changes from ForumFragment into the
 * shown rows. Forum response and subscribe events re-run the query only when they carry a higher
 * message number.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.user.Client;

public class ForumTopicListUpdatesFragment extends ForumTopicListFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);    // Ne perimesat

    mUrl = "/api/forum/updates2.php";
    mUrlParam = null;
    mShowLastMsg = true;
    mShowMore = true;
    mShowHidden = true;
    mShowSubscribeContextMenuAction = true;
    mTopBtnResource = R.layout.fragment_topic_list_button_add;
    mLoadOnStart = true;

  }

  @Override
  protected void onTopicListChanged() {

    super.onTopicListChanged();

    try {
      if (getView() != null) {
        NestedScrollView llNoSubTopic = getView().findViewById(R.id.no_subs_topic_cont);
        // An empty list shows the placeholder, whose button re-runs the update query; the
        // NullPointerException catch covers a layout without that placeholder.
        if (mTopicList.size() == 0) {
          llNoSubTopic.setVisibility(View.VISIBLE);
          ((Button) llNoSubTopic.findViewById(R.id.btn_sub_update)).setOnClickListener(v -> execQueryUpdate());
        } else {
          llNoSubTopic.setVisibility(View.GONE);
        }
      }
    } catch (NullPointerException ignore) {
    }

    try {
      if (mTopicList.size() == 0) {
        mSwipeRefreshLayout.setVisibility(View.GONE);
      } else {
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
      }
    } catch (NullPointerException ignore) {
    }
    // Registration happens here rather than in onStart, so after each start, events are received
    // only once the list has changed at least once.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

  }

  @Override
  protected void updateChanged() {

    ArrayList<Topic> mTopicListN = ForumFragment.getAchengedSubs();

    // Merging is skipped when either list is null or empty; mLoading is true while rows are
    // changed.
    if (mTopicList != null && mTopicList.size() != 0 && mTopicListN != null && mTopicListN.size() != 0) {
      mLoading = true;

      Client.getInstance(getContext());
      try {    // index errors while the list changes are ignored

        int i, k;
        for (k = 0; k < mTopicListN.size(); k++) {
          if (mTopicListN.get(k).isHidden() && !mShowHidden) {
            continue;
          }
          for (i = 0; i < mTopicList.size(); i++) {

            if (mTopicList.get(i).getId() == mTopicListN.get(k).getId()) {

              // A topic still subscribed and not removed gets its counters copied; otherwise its
              // row is dropped. Adapter positions are shifted by one when a top button layout is
              // set.
              if (mTopicListN.get(k).isSubscribed() && !mTopicListN.get(k).isRem()) {
                mTopicList.get(i).setCtm((int) mTopicListN.get(k).getCtm());
                mTopicList.get(i).setCtmReaded((int) mTopicListN.get(k).getCtmReaded());
                mRecyclerViewAdapter.notifyItemChanged(i + (mTopBtnResource > 0 ? 1 : 0));
              } else {
                mTopicList.remove(i);
                mRecyclerViewAdapter.notifyItemRemoved(i + (mTopBtnResource > 0 ? 1 : 0));
              }

              break;
            }

          }    // for 2

          // When i equals the list size after the inner loop, as it does when no id matched, a
          // subscribed topic is inserted as the first row below any top button.
          if ((i == mTopicList.size()) && mTopicListN.get(k).isSubscribed()) {

            mTopicList.add(0, mTopicListN.get(k));
            mRecyclerViewAdapter.notifyItemInserted(mTopBtnResource > 0 ? 1 : 0);

          }


        }   // for k
      } catch (IndexOutOfBoundsException ignore) {
      }
      // Also reached after an IndexOutOfBoundsException, so mLoading never stays true.
      mLoading = false;
    }   // mTopicList != null END

  }

  @Override
  public void onStop() {

    super.onStop();

    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }

  }

  /**
   * Delivered on the main thread; only events whose message number exceeds the stored one for that
   * content id update the store and re-query, so repeated or older events are ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(NoteEvent event) {
    if (!event.mCanceled) {
      if (event.getType() == NoteEvent.TYPE_FORUM_RESPONSE || event.getType() == NoteEvent.TYPE_FORUM_SUBSCRIBE) {  // update
        if (event.mTopicMsgN > mForumLastMsg.get(event.mContentId)) {
          mForumLastMsg.put(event.mContentId, event.mTopicMsgN);
          execQueryUpdate();
        }
      }
    }

  }

}
