/*
 * Runs a three-step wizard for posting a new forum topic: a message page, a category page and a
 * location page, which all sit in one container and are shown one at a time. Each fragment moves
 * the wizard by calling gotoNextPage or gotoPrevPage on this activity. mSelectedPage tracks the
 * visible page. The "NEW_TOPIC" shared preferences are a store shared with the fragments.
 * create_topic reads the text and flags back from that store, adds the attachments kept from the
 * message page, and sends one request. While the request runs, mLock blocks all page changes.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class ForumNewTopicActivity extends AppActivity implements INewTopicNextStepEvent {
    public final static String PREF_NEW_TOPIC_TITLE = "new_topic_title";
    public final static String PREF_NEW_TOPIC_MSG = "new_topic_msg";
    public final static String PREF_NEW_TOPIC_TYPE = "new_topic_type";
    public final static String PREF_NEW_TOPIC_ANONYM = "new_topic_anonym";
    public final static String PREF_NEW_TOPIC_DIARY = "new_topic_diary";
    public final static String PREF_NEW_TOPIC_WARNING = "new_topic_warning";
    public final static String PREF_NEW_TOPIC_CAT = "new_topic_cat";

    /**
     * Pages in wizard order: message, category, location. An index into this list is a value of
     * mSelectedPage.
     */
    private List<Fragment> mListFragments;
    /**
     * Index of the visible page. It goes below 0 only in gotoPrevPage, just before the activity is
     * closed.
     */
    private int mSelectedPage = 0;
    private ForumNewTopicMsgFragment mFmsg;
    private ForumNewTopicCatFragment mFcat;
    private FrameLayout mContainer;
    /**
     * True from the moment the create request starts until its response or error arrives. Next,
     * previous, back and the up button do nothing while it is set.
     */
    private boolean mLock = false;

    /**
     * Defaults for a topic that never reaches the later pages. The category, anonym and warning
     * values are strings because they are sent as URL parameters.
     */
    private String mTitle, mMsg, mCat, mAnonym, mWarning, mVideo = "", mBackground="";
    private Uri mAudio = null;
    private ArrayList<Image> mAttaches = new ArrayList<Image>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_new);

        mTitle = "";
        mMsg = "";
        mCat = "0";
        mAnonym = "0";
        mWarning = "0";

        mContainer = findViewById(R.id.frame_container);
        mContainer.removeAllViews();

        ForumNewTopicGeoFragment fgeo;
        fgeo = new ForumNewTopicGeoFragment();

        mFmsg = new ForumNewTopicMsgFragment();
        mFcat = new ForumNewTopicCatFragment();

        mListFragments = new ArrayList<>();
        mListFragments.add(mFmsg);
        mListFragments.add(mFcat);
        mListFragments.add(fgeo);

        // All three fragments are attached once and hidden. Paging later only shows and hides
        // them, so each fragment keeps its views and input when the user moves away and back.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, mFmsg)
                .hide(mFmsg)
                .add(R.id.frame_container, mFcat)
                .hide(mFcat)
                .add(R.id.frame_container, fgeo)
                .hide(fgeo)
                .commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(getString(R.string.title_new_topic));

        // mSelectedPage is 0 here, so this reveals the message page. No previous page exists to
        // hide.
        showFragment(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow steps back one page, the same as the back key, and does not leave
        // the activity directly.
        if (id == android.R.id.home) {
            gotoPrevPage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back steps through the wizard pages. The activity finishes only when stepping back from the
     * first page.
     */
    @Override
    public void onBackPressed() {
        gotoPrevPage();
    }

    /**
     * fromPage is the page that asked to advance: 0 for the message page, 1 for the category page.
     * Values from that page are copied into fields before the next page is chosen.
     */
    @Override
    public void gotoNextPage(int fromPage){
        if (mLock) return;
        switch (fromPage){
            case 0: mTitle = mFmsg.getTitle();
                    mMsg = mFmsg.getMsg();
                    mAttaches = mFmsg.getAttaches();
                    mVideo =  mFmsg.getVideo();
                    mBackground = mFmsg.getmBackground();
                    mAudio =  mFmsg.getAudio();
                    break;
            // Case 1 falls through into the empty default. The category id and the warning flag
            // are turned into strings for the request.
            case 1: mCat = ""+mFcat.getCat();
                    mAnonym = mFcat.getAnonym() ? "1" : "0";
                    mFcat.getDiary();
                    mWarning = ""+mFcat.getWarning();
            default: break;
        }
        // Past the last page, or past the category page when the client already has a city id,
        // nothing more is shown and the topic is sent. Example: from the category page, 1 + 1 = 2.
        // With a city id of 5, the check below drops the index back to 1 and posts. With no city
        // id, the location page at index 2 is shown. From that page, 2 + 1 = 3 always posts.
        mSelectedPage = fromPage + 1;

        Client cl = Client.getInstance(getApplication());
        // The decrement keeps mSelectedPage on a real page, the one now hidden behind the loader.
        // Back then works from a valid index if the request fails.
        if (mSelectedPage == 3 ||  (mSelectedPage == 2  && cl.getCityId() > 0)) { //POST MESSAGE
             mSelectedPage--;
             create_topic();
        } else {
            // Leaving the message page for the category page closes the soft keyboard, which the
            // text fields may have left open.
            if(mSelectedPage == 1) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }
            showFragment(true);
        }
    }

    @Override
    public void gotoPrevPage(){
        if (mLock) return;
        mSelectedPage--;
        // At -1 the user has backed out of the first page, so the default back action finishes the
        // activity.
        if (mSelectedPage >= 0) {
            showFragment(false);
        } else
            super.onBackPressed();
    }

    /**
     * is_next picks the slide direction and which neighbour to hide. Going forward hides the page
     * before the new one. Going back hides the page after it, which is skipped when the new page
     * is the last one.
     */
    private void showFragment(boolean is_next){
        FragmentManager manager = getSupportFragmentManager();
        Fragment newFragment =  mListFragments.get(mSelectedPage);
        FragmentTransaction transaction = manager.beginTransaction();

        if (is_next) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
            transaction.show(newFragment);
            if (mSelectedPage > 0) transaction.hide(mListFragments.get(mSelectedPage-1));
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
            transaction.show(newFragment);
            if (mSelectedPage < 2) transaction.hide(mListFragments.get(mSelectedPage+1));
        }

        transaction.commit();
    }

    /**
     * Title, text, category, anonym and warning are sent from the "NEW_TOPIC" preferences, not
     * from the fields set in gotoNextPage. Attachments, video, audio and background still come
     * from the fields.
     */
    private void create_topic(){
        Client cl = Client.getInstance(getApplication());

        UrlRequest urlReq = new UrlRequest("/api/forum/action/create_topic_v173.php", true, cl.getAuthCookie() );

        // The category is stored as an int. A missing key yields the same "0" default that
        // onCreate sets.
        SharedPreferences sh_pref = getSharedPreferences("NEW_TOPIC",MODE_PRIVATE);
        mTitle = sh_pref.getString(PREF_NEW_TOPIC_TITLE, "");
        mMsg = sh_pref.getString(PREF_NEW_TOPIC_MSG, "");
        mCat = ""+sh_pref.getInt(PREF_NEW_TOPIC_CAT, 0);
        mAnonym = sh_pref.getBoolean(PREF_NEW_TOPIC_ANONYM, false) ? "1" : "0";
        mWarning = sh_pref.getBoolean(PREF_NEW_TOPIC_WARNING, false) ? "1" : "0";

        // mBackground is a file name relative to the app's private files directory. It is sent as
        // an extra image attachment with a "background" flag. An empty name sends neither.
        urlReq.addImgAttachesImage(getApplicationContext(), mAttaches);
        if (!mBackground.equals("")) {
            Uri file = Uri.fromFile(new File(getApplicationContext().getFilesDir() + "/" + mBackground));
            urlReq.addImgAttachesImageUri(getApplicationContext(), file);
            urlReq.addUrlParam("background", "1");
        }
        urlReq.addVideoAttach(mVideo);
        urlReq.addAudioAttach(getApplicationContext(), mAudio);
        urlReq.addUrlParam("title", mTitle);
        urlReq.addUrlParam("txt", mMsg);
        urlReq.addUrlParam("cat", ""+mCat);
        urlReq.addUrlParam("anonym", mAnonym);
        urlReq.addUrlParam("warning", mWarning);

        final View submit_loader = findViewById(R.id.submit_loader);

        urlReq.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                // The lock is released on any response. A null response is shown as an error,
                // with the form back.
                mLock = false;
                if (json == null) {
                    onError(0);
                    return;
                }
                try
                {
                    // Any result other than "ok" is taken as a server refusal with a readable
                    // "text" message.
                    if (json.getString("result").equals("ok"))
                    {
                        SharedPreferences sh_pref = getApplication().getSharedPreferences("NEW_TOPIC",MODE_PRIVATE);
                        // The saved draft is deleted only after a successful post, so a failed or
                        // cancelled attempt keeps it for the next visit.
                        sh_pref.edit().remove(PREF_NEW_TOPIC_TITLE).apply();
                        sh_pref.edit().remove(PREF_NEW_TOPIC_MSG).apply();
                        sh_pref.edit().remove(PREF_NEW_TOPIC_TYPE).apply();
                        sh_pref.edit().remove(PREF_NEW_TOPIC_ANONYM).apply();
                        sh_pref.edit().remove(PREF_NEW_TOPIC_DIARY).apply();
                        sh_pref.edit().remove(PREF_NEW_TOPIC_WARNING).apply();
                        sh_pref.edit().remove(PREF_NEW_TOPIC_CAT).apply();

                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_topic_is_added), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        // CLEAR_TOP brings back an existing MainActivity and closes the activities
                        // above it, including this wizard.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    else {
                        // On refusal the form comes back over the loader. mLock is already
                        // cleared, so the user can edit and send again.
                        mContainer.setVisibility(View.VISIBLE);
                        submit_loader.setVisibility(View.GONE);
                        String text = json.getString("text");
                        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                catch (JSONException | NullPointerException | IllegalStateException ignored) {}
            }
            @Override
            public void onError(Integer err) {
                try {
                    submit_loader.setVisibility(View.GONE);
                    mContainer.setVisibility(View.VISIBLE);
                    mLock = false;
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignored) {}
            }
        });

        // The form is hidden behind the loader until a handler above restores it or the app moves
        // to MainActivity.
        submit_loader.setVisibility(View.VISIBLE);
        mContainer.setVisibility(View.GONE);

        // The lock is set before exec, so a tap made while the request starts cannot move pages or
        // send a second request.
        mLock = true;
        urlReq.exec();
    }
}
