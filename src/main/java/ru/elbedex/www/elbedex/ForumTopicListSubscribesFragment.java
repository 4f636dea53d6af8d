/*
 * Sets up the shared topic list to load a user's subscriptions from the subscribes endpoint. It
 * passes the uid argument, or 0 when there are no arguments, and shows last messages.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;

public class ForumTopicListSubscribesFragment extends ForumTopicListFragment {

  public final static String UID = "uid";
  public final static String SELECTED = "selected";

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);    // NE PEREMESHAT!!!

    int uid = 0;
    if (getArguments() != null) {
      uid = getArguments().getInt(UID);
      // When no arguments are given, mSelected keeps the value left by the base class.
      mSelected = getArguments().getBoolean(SELECTED, false);
    }

    mUrl = "/api/forum/user_subscribes.php";
    mUrlParam = new String[1][2];
    mUrlParam[0][0] = UID;
    mUrlParam[0][1] = "" + uid;
    mShowLastMsg = true;

  }

  @Override
  protected void onTopicListChanged() {

    super.onTopicListChanged();

  }

}
