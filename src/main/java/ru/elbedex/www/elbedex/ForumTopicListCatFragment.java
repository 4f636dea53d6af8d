/*
 * Lists the forum topics of one category. onCreate builds a request to /api/forum/cat.php with a
 * single "cat" parameter taken from the arguments, and sets the parent list's display flags.
 * onActivityCreated then starts the query.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class ForumTopicListCatFragment extends ForumTopicListFragment {

    public static final String CAT = "cat";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments give category 0, which is sent as "0".
        final int catId = getArguments() != null ?
                getArguments().getInt(CAT, 0) : 0;

        mUrl = "/api/forum/cat.php";
        mUrlParam = new String[1][2];
        mUrlParam[0][0] = "cat";
        mUrlParam[0][1] = ""+catId;

        mShowLastMsg = true;
        mShowHidden = true;
        mSelected = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        execQuery();
    }

    @Override
    protected void onTopicListChanged() {
        super.onTopicListChanged();
    }

}
