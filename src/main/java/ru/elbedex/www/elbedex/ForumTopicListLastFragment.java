/*
 * Lists the latest forum topics, loading on start with last-message previews and a top button row
 * from fragment_topic_list_button_add. After each list change it shows or hides an empty-state
 * panel with settings and refresh buttons, and registers itself on the default EventBus; onStop
 * unregisters it, so events arrive only between a list change and the next stop. A forum response
 * or subscribe event whose message number is higher than the one stored for its content id
 * triggers a reload, while updateChanged patches rows from ForumFragment's change list.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.elbedex.www.elbedex.forum.Topic;

public class ForumTopicListLastFragment extends ForumTopicListFragment {
    public ForumTopicListLastFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUrl = "/api/forum/last.php";
        mUrlParam = null;
        mShowLastMsg = true;
        mShowHidden = false;
        // A positive layout id here makes updateChanged offset adapter positions by one for the
        // extra top row.
        mTopBtnResource = R.layout.fragment_topic_list_button_add;
        mLoadOnStart = true;
    }

    @Override
    protected void updateChanged(){
        ArrayList<Topic> changedLast = ForumFragment.getAchengedLast();
        if((mTopicList == null) || (mTopicList.size() == 0)
                || (changedLast == null) || (changedLast.size() == 0)) return;

        mLoading = true;
        for(int i=0; i<changedLast.size(); i++){
            for(int j=0; j<mTopicList.size(); j++){
                if(mTopicList.get(j).getId() == changedLast.get(i).getId()){
                    // Hidden topics are dropped as well as deleted ones, because this list is
                    // configured with mShowHidden false.
                    if(changedLast.get(i).isRem() || changedLast.get(i).isHidden()){
                        mTopicList.remove(j);
                        // With the top row present, list index 0 maps to adapter position 1.
                        mRecyclerViewAdapter.notifyItemRemoved(j + ((mTopBtnResource>0)?1:0));
                    }else {
                        mTopicList.get(j).setCtm((int) changedLast.get(i).getCtm());
                        mTopicList.get(j).setCtmReaded((int) changedLast.get(i).getCtmReaded());
                        mTopicList.get(j).setSubscribed(changedLast.get(i).isSubscribed());
                        mRecyclerViewAdapter.notifyItemChanged(j + ((mTopBtnResource>0)?1:0));
                    }
                    // Stops at the first match so a just-removed index is not revisited with
                    // shifted elements.
                    break;
                }
            }
        }
        mLoading = false;
    }

    @Override
    protected void onTopicListChanged(){
        super.onTopicListChanged();

        try {
            if (getView() != null) {
                NestedScrollView noTopicContainer = (NestedScrollView) getView().findViewById(R.id.no_last_topic_cont);

                if (mTopicList.size() == 0) {
                    noTopicContainer.setVisibility(View.VISIBLE);
                    Button settings = (Button) noTopicContainer.findViewById(R.id.btn_forum_settings);
                    settings.setVisibility(View.VISIBLE);
                    settings.setOnClickListener(view -> startActivity(new Intent(getActivity(), ForumTopicListSettingsActivity.class)));

                    Button update = (Button) noTopicContainer.findViewById(R.id.btn_last_topics_update);
                    // Lets the user rerun the query directly instead of waiting for an event to
                    // trigger it.
                    update.setOnClickListener(view -> execQueryUpdate());
                } else {
                    noTopicContainer.setVisibility(View.GONE);
                }
            }
        }catch (NullPointerException ignored){}
        // Registration happens here rather than in onStart, so no event is handled before a list
        // has been delivered; the isRegistered check avoids EventBus rejecting a duplicate
        // registration on later changes.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        super.onStop();

        // Guarded because the fragment may stop before any list change has registered it.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so updating mForumLastMsg and starting a reload run alongside
     * the UI without extra synchronization.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NoteEvent event) {
        if(event.mCanceled)return;

        if(event.getType() == NoteEvent.TYPE_FORUM_RESPONSE || event.getType() == NoteEvent.TYPE_FORUM_SUBSCRIBE){
            // Only a strictly higher number reloads: with 5 stored, an event carrying 6 records 6
            // and reloads, while a repeated 6 is ignored.
            if(event.mTopicMsgN > mForumLastMsg.get(event.mContentId)){
                mForumLastMsg.put(event.mContentId, event.mTopicMsgN);

                execQueryUpdate();
            }
        }
    }
}
