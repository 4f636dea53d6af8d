/*
 * Sets up the shared topic list for one user's topics, with an optional top button layout passed
 * in the arguments. An empty list shows a placeholder whose button opens ForumNewTopicActivity.
 * updateChanged copies ForumFragment.achengedLast and applies each change by topic id: removed
 * topics lose their row, and others get their counters and subscribed flag. Unlike the updates
 * list, topics that are not already shown are never added here.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;

import ru.elbedex.www.elbedex.forum.Topic;

public class ForumTopicListUserFragment extends ForumTopicListFragment {

  public final static String UID = "uid";
  public final static String SELECTED = "selected";
  public final static String SHOW_TOP_BTN_RESOURCE = "show_top_btn_resource";

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);    // NE PEREMESHAT!!!

    int uid = 0;
    if (getArguments() != null) {
      uid = getArguments().getInt(UID);
      // The default 0 means no top button, so adapter positions equal list indexes.
      mTopBtnResource = getArguments().getInt(SHOW_TOP_BTN_RESOURCE, 0);
      mSelected = getArguments().getBoolean(SELECTED, false);
    }
    mUrl = "/api/forum/user.php";
    mUrlParam = new String[1][2];
    mUrlParam[0][0] = UID;
    mUrlParam[0][1] = "" + uid;
    mShowLastMsg = true;

  }

  @Override
  protected void onTopicListChanged() {

    super.onTopicListChanged();

    try {
      if (getView() != null) {

        // The NullPointerException catch covers a layout without this placeholder or its button.
        NestedScrollView llNoMyTopic = getView().findViewById(R.id.no_my_topic_cont);
        if (mTopicList.size() == 0) {
          llNoMyTopic.setVisibility(View.VISIBLE);
          ((Button) llNoMyTopic.findViewById(R.id.btn_add_topic)).setOnClickListener(
                  v -> startActivity(new Intent(getActivity(), ForumNewTopicActivity.class))
          );
        } else {
          llNoMyTopic.setVisibility(View.GONE);
        }

      }
    } catch (NullPointerException ignore) {
    }

  }

  @Override
  protected void updateChanged() {

    // read without emptying: the queue is the All list's
    ArrayList<Topic> mTopicListN = ForumFragment.achengedLast == null ? null : new ArrayList<>(ForumFragment.achengedLast);

    if (mTopicList != null && mTopicList.size() != 0 && mTopicListN != null && mTopicListN.size() != 0) {
      mLoading = true;

      for (int k = 0; k < mTopicListN.size(); k++) {
        for (int i = 0; i < mTopicList.size(); i++) {

          // The inner loop breaks after the first row with a matching id, so only that row is
          // updated or removed.
          if (mTopicList.get(i).getId() == mTopicListN.get(k).getId()) {

            if (mTopicListN.get(k).isRem()) {
              mTopicList.remove(i);
              mRecyclerViewAdapter.notifyItemRemoved(i + (mTopBtnResource > 0 ? 1 : 0));
            } else {
              mTopicList.get(i).setCtm((int) mTopicListN.get(k).getCtm());
              mTopicList.get(i).setCtmReaded((int) mTopicListN.get(k).getCtmReaded());
              mTopicList.get(i).setSubscribed(mTopicListN.get(k).isSubscribed());
              mRecyclerViewAdapter.notifyItemChanged(i + (mTopBtnResource > 0 ? 1 : 0));
            }

            break;
          }

        }    // for

      }   // for
      // Cleared after the loops; unlike the updates list, there is no IndexOutOfBoundsException
      // catch here.
      mLoading = false;
    }   // mTopicList != null END

  }

}
