package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.esafirm.imagepicker.model.Image;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.adapters.RecyclerNickAdapter;
import ru.elbedex.www.elbedex.forum.ForumMessage;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.richcontentedittext.RichContentEditText;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.ChangeTheme;

public class ForumTopicFragment extends Fragment implements ForumMessageCitDialogFragment.ForumMessageCitDialogFragmentListener, UserSearchNickDialogFragment.UserSearchNickDialogFragmentListener {
    public RecyclerView myRecyclerNickView;
    public RecyclerNickAdapter mRecyclerNickViewAdapter;
    public LinearLayoutManager mLlm;

    public ArrayList<String> mNickList;
    public ArrayList<ForumMessage> mMessageList;
    private ImageView mBackgroundMyView;

    public Boolean mSubscribe;
    private Menu mMenu;
    private int mSubscribeChange;
    private String mSearchText;
    private int mCitId;
    private String mCitText;
    private View mCitCont;
    public int mTopicId;
    public int mLastReadMsg;
    private int mNewMsgs;
    private Timer mTimerUpdates;
    private View mSubmitLoader;
    private ImageView mSubmitButton;
    private ImageView mRecordButton;
    private View mBtnDown;
    private TextView mBtnDownText;
    private TextView mDateBlock;
    public RichContentEditText emojiconEditText;
    private ArrayList<Image> mImages;
    private String mVideoAttach;
    private Uri mAudioAttach;
    private Timer mTimerDate;

    public Topic mTopic;
    private SparseArray<String> mAUserNick;

    private void showUserSearchButton(){
        mNickList.clear();
        mNickList.add("Поиск");
        mNickList.addAll(Client.getInstance(getContext()).getNickCache());
        // The list is rebuilt from scratch each call. "Поиск" always comes first, and a second one
        // is added at the end once the list exceeds 10 entries. For example, 12 cached nicks give
        // 14 entries.
        if (mNickList.size()>10){
            mNickList.add("Поиск");
        }
        mRecyclerNickViewAdapter.notifyDataSetChanged();
        myRecyclerNickView.setVisibility(View.VISIBLE);
    }

    private void hideUserSearchButton(){
        if (myRecyclerNickView.getVisibility() == View.VISIBLE){
            myRecyclerNickView.setVisibility(View.GONE);
        }
    }

    private void updateBtnDown(){
        try {
            if (mMessageList ==null || mMessageList.size()<=0){
                return;
            }

            int lastVisiblePosition = mLlm.findLastVisibleItemPosition();

            // This also returns on -1, which RecyclerView reports when no item is visible, and on
            // position 0.
            if (lastVisiblePosition<=0){
                return;
            }

            int visibleN = mMessageList.get(lastVisiblePosition).getN();
            if (visibleN > mLastReadMsg) mLastReadMsg = visibleN;

            // mLastReadMsg only moves forward, so the count is the last loaded message number
            // minus the highest number seen. For example, a last message of 120 with 115 read
            // shows 5. Zero or a negative value hides the badge.
            int newMsgs = mMessageList.get(mMessageList.size()-1).getN() - mLastReadMsg;
            // Views are touched only when the count changes, so repeated scroll callbacks with the
            // same count do nothing.
            if (newMsgs != mNewMsgs) {
                mNewMsgs = newMsgs;
                if (newMsgs > 0) {
                    mBtnDown.setVisibility(View.VISIBLE);
                    mBtnDownText.setVisibility(View.VISIBLE);
                    mBtnDownText.setText(mNewMsgs+"");
                } else {
                    mBtnDown.setVisibility(View.GONE);
                    mBtnDownText.setVisibility(View.GONE);
                }
            }

        } catch (NullPointerException | IllegalStateException | IndexOutOfBoundsException ignored) { }
    }

    private void updateDate(){
        try {
            if (mMessageList ==null || mDateBlock==null || mMessageList.size()<=0){
                return;
            }

            int firstVisiblePosition = mLlm.findFirstVisibleItemPosition();
            ForumMessage object = mMessageList.get(firstVisiblePosition);
            String dateText = object.getCreateTimeDay2Formated();
            if (dateText.length()>0){
                mDateBlock.setText(dateText);
                mDateBlock.setVisibility(View.VISIBLE);
                // Cancelling the previous Timer drops its pending hide, so the date stays up for
                // one second after the latest scroll rather than the first.
                if (mTimerDate!=null) {
                    mTimerDate.cancel();
                }
                mTimerDate = new Timer();
                MyTimerDateTask mMyTimerTask = new MyTimerDateTask();
                mTimerDate.schedule(mMyTimerTask, 1000);
            } else {
                mDateBlock.setVisibility(View.GONE);
            }
        } catch (NullPointerException | IllegalStateException ignored) { }
    }

    /**
     * This runs on the Timer's own thread, so the view change is posted to the UI thread.
     * getActivity() is null once the fragment is detached, and then nothing happens.
     */
    class MyTimerDateTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (getActivity()!=null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            mDateBlock.setVisibility(View.GONE);
                        } catch (NullPointerException | IllegalStateException ignored) { }
                    });
                }
            } catch (NullPointerException | IllegalStateException ignored) { }
        }
    }

    private void submitSticker(Uri uri, ClipDescription description){

        if (description.getMimeTypeCount() > 0) {
            int imgTypeId = 0;

            Client mClient = Client.getInstance(getContext());
            UrlRequest request = new UrlRequest("/api/forum/action/create_msg.php", true, mClient.getAuthCookie());

            // The type is matched on the description's text form. Because the png check comes
            // after gif, a description mentioning both gives 2, and one mentioning neither keeps
            // 0.
            if (description.toString().contains("gif")) imgTypeId = 1;
            if (description.toString().contains("png")) imgTypeId = 2;

            request.addImgAttachesImageUri(getContext(), uri, imgTypeId);
            request.addUrlParam("id", mTopicId+"");
            // mCitId is the quoted message, reset to 0 after every completed send, whatever the
            // server answered.
            request.addUrlParam("forn", mCitId+"");
            String anonym = (mTopic.isSetAnonym()) ? "1" : "0";
            request.addUrlParam("anonym", anonym);
            request.addUrlParam("txt", "");

            IRequestEvent lRequestEvent = new IRequestEvent() {
                @Override
                public void onComplete(JSONObject object){

                    try {
                        mSubmitLoader.setVisibility(View.GONE);
                        mSubmitButton.setVisibility(View.GONE);
                        mRecordButton.setVisibility(View.VISIBLE);
                        mSubmitButton.setClickable(true);
                        // The quote is cleared even when the server rejects the message. onError
                        // leaves it in place, so a retry still carries it.
                        mCitId = 0;
                        mCitText = "";
                        mCitCont.setVisibility(View.GONE);

                        if (object!=null) {

                            if (object.getString("result").equals("ok")) {


                                if (object.has("data_msg")) {

                                    // A message is counted as posted only when the reply holds
                                    // data_msg. The topic is then refreshed and, if not yet
                                    // subscribed, a subscribe is sent.
                                    execQueryUpdate(true);

                                    if (!mSubscribe) subscribeHandler();
                                }

                            } else {

                                String result = object.getString("text");
                                Toast toast = Toast.makeText(getContext(), result, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                            }

                        }

                    } catch (JSONException | NullPointerException | IllegalStateException ignored) { }

                }

                @Override
                public void onError(Integer errorCode) {

                    try {
                        mSubmitLoader.setVisibility(View.GONE);
                        mSubmitButton.setVisibility(View.VISIBLE);
                        mSubmitButton.setClickable(true);

                        String result = getString(R.string.msg_error_connection);
                        Toast toast = Toast.makeText(getContext(), result, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    } catch (NullPointerException | IllegalStateException ignored) { }

                }

            };

            // The handler is attached and the submit button disabled before exec, so a second tap
            // cannot send the same sticker twice while the request runs.
            request.addEventHandler(lRequestEvent);
            mSubmitLoader.setVisibility(View.VISIBLE);
            mSubmitButton.setVisibility(View.GONE);
            mRecordButton.setVisibility(View.GONE);
            mSubmitButton.setClickable(false);
            request.exec();

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is inflated before the activity check, so items exist even when the rest of the
        // setup is skipped.
        inflater.inflate(R.menu.menu_topic, menu);

        if (getActivity() == null) return;

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        Client mClient = Client.getInstance(getContext());

        if (mClient.isAuthed() && searchManager != null) {

            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String query) {
                    mSearchText = query.toLowerCase();
                    searchNew();
                    // Returning false leaves the SearchView to its default handling of the query.
                    return false;
                }

                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });

            menu.findItem(R.id.action_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    // Returning false keeps the search view collapsed when there are no messages
                    // to search. Otherwise the topic actions are swapped for the up/down search
                    // arrows.
                    if (mMessageList != null && mMessageList.size() > 0) {

                        menu.findItem(R.id.action_bookmarks).setVisible(false);
                        menu.findItem(R.id.action_anonym).setVisible(false);
                        menu.findItem(R.id.action_link_topic).setVisible(false);
                        menu.findItem(R.id.action_remove_topic).setVisible(false);
                        menu.findItem(R.id.action_edit).setVisible(false);
                        menu.findItem(R.id.action_subscribe).setVisible(false);
                        menu.findItem(R.id.action_unsubscribe).setVisible(false);
                        menu.findItem(R.id.action_subscribers).setVisible(false);

                        menu.findItem(R.id.action_search_up).setVisible(true);
                        menu.findItem(R.id.action_search_down).setVisible(true);

                        return true;

                    }
                    return false;

                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    // updateSubscribe gets mMenu, the menu stored at the end of
                    // onCreateOptionsMenu. Edit and remove come back only for the user's own
                    // topic, and subscribers only when that topic is not anonymous.
                    updateSubscribe(mMenu);

                    if (mTopic != null) {
                        if (mTopic.isMine()) {

                            menu.findItem(R.id.action_remove_topic).setVisible(true);
                            menu.findItem(R.id.action_edit).setVisible(true);
                            if (!mTopic.isSetAnonym()) {
                                menu.findItem(R.id.action_subscribers).setVisible(true);
                            }


                        }

                        if (mTopic.isSetAnonym())
                            menu.findItem(R.id.action_anonym).setVisible(true);
                    }

                    menu.findItem(R.id.action_link_topic).setVisible(true);
                    menu.findItem(R.id.action_search_up).setVisible(false);
                    menu.findItem(R.id.action_search_down).setVisible(false);

                    // Clearing the text and searching again resets any search state left from the
                    // expanded view.
                    mSearchText = "";
                    searchNew();

                    return true;

                }
            });


        } else {

            // Without auth or a SearchManager, search and the subscribers list are hidden for good
            // on this menu.
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_subscribers).setVisible(false);
        }

        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With no topic loaded, every item, including home, is consumed and does nothing.
        if (mTopic == null) return true;

        int id = item.getItemId();

        switch (id) {

            case R.id.action_edit:
                if (mTopic != null) {
                Intent intentMainEdit = new Intent(getActivity(), ForumTopicMainEditorActivity.class);
                intentMainEdit.putExtra("topic_id", mTopic.getId());
                intentMainEdit.putExtra("topic_type", mTopic.getType());
                intentMainEdit.putExtra("topic_access", mTopic.getAccess());
                String topicBg = (mTopic.backgroundExists()) ? mTopic.getBackgroundSrc() : "";
                intentMainEdit.putExtra("topic_background", topicBg);
                intentMainEdit.putExtra("topic_title", mTopic.getTitle());
                intentMainEdit.putExtra("warning", mTopic.isWarning());
                startActivityForResult(intentMainEdit, 4);
            }
            return true;

            case R.id.action_anonym:
                if (mTopic != null) {
                if (mTopic.isSetAnonym())
                    showAnonymDialog();
            }
            return true;

            case R.id.action_remove_topic:
                if (mTopic != null) {
                showRemoveDialog();
            }
            return true;

            case R.id.action_search_up:
                searchUp();
                return true;

            case R.id.action_search_down:
                searchDown();
                return true;

            case R.id.action_link_topic:

                if (getContext()!=null) {

                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("elbedex_link", UrlRequest.DOMAIN + "/forum/topic.php?id=" + mTopic.getId());
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }

                    String result = getString(R.string.msg_copied_biffer);
                    Toast toast = Toast.makeText(getContext(), result, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            return true;

            case R.id.action_subscribe:
            case R.id.action_unsubscribe:
                subscribeHandler();
            return true;

            case R.id.action_bookmarks:
                if (mTopic != null) {
                    addBookmark(0);
                }
            return true;

            case R.id.action_subscribers:
                subscribersHandler();
            return true;

            case android.R.id.home:

                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }

            return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results are handled here. Each attachment result fires the submit
        // button's click handler, which sends the attachment with the returned text. Results with
        // codes 1 to 4 never reach super.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode==1){
                // The old selection is cleared before the picker's list replaces it.
                mImages.clear();

                if (data != null){
                    Bundle bundle = data.getExtras();
                    if (bundle!=null) {
                        try {
                            mImages = bundle.getParcelableArrayList("aimg");
                            String text = bundle.getString("msg");
                            emojiconEditText.setText(text);

                        } catch (NullPointerException ignored){ }
                    }
                }

                mSubmitButton.callOnClick();

                return;
            }

            if (requestCode==2){

                mVideoAttach = null;
                mVideoAttach = data.getStringExtra("path");
                String text = data.getStringExtra("msg");
                emojiconEditText.setText(text);

                mSubmitButton.callOnClick();

                return;
            }

            if (requestCode==3){

                mAudioAttach = null;
                mAudioAttach = data.getData();
                mSubmitButton.callOnClick();

                return;
            }

            // Code 4 is the editor started from action_edit, and its result needs no work here.
            if (requestCode==4){

                return;
            }


        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The caller gets the topic id, the subscription change and the topic's ctm, and the activity
     * finishes here rather than through the back stack.
     */
    void onBackPress() {

        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("topic_changed", mTopicId);
            intent.putExtra("topic_changed_subscribe", mSubscribeChange);

            if (mTopic!=null) {
                try {
                    intent.putExtra("topic_changed_ctm", (int) mTopic.getCtm());
                } catch (IllegalStateException| NullPointerException ignored){ }
            }

            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

    }

    public void addNickCache(int ID, String nick){
        // Ids of 0 or below are ignored, and a later nick for the same id replaces the earlier
        // one.
        if (ID>0){
            mAUserNick.put(ID, nick);
        }
    }

    /**
     * The refresh is posted to the UI thread, since the Timer thread must not touch views.
     */
    class MyTimerUpdateTask extends TimerTask {
        @Override
        public void run() {

            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            execQueryUpdate(false);

                        } catch (NullPointerException | IllegalStateException ignored) { }
                    });
                }
            } catch (NullPointerException | IllegalStateException ignored) { }

        }
    }

    private void setUpdateTimer() {

        try {

            // Only one update may be pending. The old Timer is cancelled before a new one-shot
            // task is scheduled 500 ms ahead, so each call yields exactly one refresh.
            if (mTimerUpdates != null) {
                mTimerUpdates.cancel();
                mTimerUpdates = null;
            }

            mTimerUpdates = new Timer();
            MyTimerUpdateTask mMyTimerTask = new MyTimerUpdateTask();
            mTimerUpdates.schedule(mMyTimerTask, 500);

        } catch (NullPointerException | IllegalStateException ignored) { }
    }

    private void setMyBackground(){

        if (!Client.getInstance(getContext()).getEnabledMyBackground()) return;

        if (ChangeTheme.getTheme()==1) {
            // Each output channel is 0.4 of itself plus 0.1 of each other channel, and alpha is
            // kept, so white (255,255,255) becomes (153,153,153) and pure red becomes about
            // (102,26,26). The filter is set only when the theme is 1 and is never cleared here.
            ColorMatrix matrix = new ColorMatrix(
                    new float[] {
                            0.4f, 0.1f, 0.1f, 0, 0,
                            0.1f, 0.4f, 0.1f, 0, 0,
                            0.1f, 0.1f, 0.4f, 0, 0,
                            0, 0, 0, 1, 0 });

            mBackgroundMyView.setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // The color filter stays on the ImageView regardless of which image is set.
        final Uri imageUri = Uri.fromFile(ChangeTheme.getBackgroundFile(getContext()));
        mBackgroundMyView.setImageURI(imageUri);
    }

}
