/*
 * Lists the topics fetched from the hidden-topics endpoint, reusing the list machinery of
 * ForumTopicListFragment. After each list change it toggles an empty-state panel whose button
 * opens the new-topic screen. updateChanged merges the edits collected by
 * ForumFragment.getAchengedLast into the loaded rows, removing deleted topics and copying counters
 * and subscription state into the others.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;

import ru.elbedex.www.elbedex.forum.Topic;

public class ForumTopicListHiddenFragment extends ForumTopicListFragment {
    public ForumTopicListHiddenFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned after super.onCreate so these values override anything the base class sets
        // there.
        mSelected = true;
        mUrl = "/api/forum/hiddentopics.php";
    }

    @Override
    protected void onTopicListChanged(){
        super.onTopicListChanged();

        try {
            if (getView() != null) {
                NestedScrollView noTopicContainer = (NestedScrollView) getView().findViewById(R.id.no_last_topic_cont);

                // An empty list shows the panel and wires its add-topic button; the listener is
                // set again on every change, replacing the previous one.
                if (mTopicList.size() == 0) {
                    noTopicContainer.setVisibility(View.VISIBLE);
                    Button btnAddTopic = (Button) noTopicContainer.findViewById(R.id.btn_add_topic);
                    btnAddTopic.setOnClickListener(view -> startActivity(new Intent(getActivity(), ForumNewTopicActivity.class)));
                } else {
                    noTopicContainer.setVisibility(View.GONE);
                }
            }
        }catch (NullPointerException ignored){}
    }

    @Override
    protected void updateChanged(){
        ArrayList<Topic> changedLast = ForumFragment.getAchengedLast();
        if((mTopicList == null) || (mTopicList.size() == 0)
                || (changedLast == null) || (changedLast.size() == 0)) return;

        // mLoading stays true only while rows are patched; the early return above leaves it
        // untouched when either list is empty.
        mLoading = true;
        for(int i=0; i<changedLast.size(); i++){
            for(int j=0; j<mTopicList.size(); j++){
                // Only the first row with a matching id is handled, and the break also ends the
                // inner loop right after a remove, so indexes never shift under it.
                if(mTopicList.get(j).getId() == changedLast.get(i).getId()){
                    // Unlike the last-topics list, a change in hidden state does not drop the row
                    // here; only deleted topics are removed.
                    if(changedLast.get(i).isRem()){
                        mTopicList.remove(j);
                        // When a top-button layout is set, one extra row precedes the topics, so
                        // list index 2 becomes adapter position 3.
                        mRecyclerViewAdapter.notifyItemRemoved(j + ((mTopBtnResource>0)?1:0));
                    }else {
                        mTopicList.get(j).setCtm((int) changedLast.get(i).getCtm());
                        mTopicList.get(j).setCtmReaded((int) changedLast.get(i).getCtmReaded());
                        mTopicList.get(j).setSubscribed(changedLast.get(i).isSubscribed());
                        mRecyclerViewAdapter.notifyItemChanged(j + ((mTopBtnResource>0)?1:0));
                    }
                    break;
                }
            }
        }
        mLoading = false;
    }
}
