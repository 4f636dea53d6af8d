package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

/**
 * The start screen: four pages (forum, private messages, notifications, menu) under a bottom bar.
 * A page is made when first opened and then switched with hide/show, so it keeps its state and
 * learns of the switch in onHiddenChanged. Extra PAGE_NUM opens a page; extra NOTICE clears the
 * shown notifications. Login and logout restart it, so the pages are made anew for the new state.
 * When logged in it loads the own profile into Client, sends the push token and starts showing
 * notifications.
 */
public class MainActivity extends AppActivity {
    public static final String PAGE_NUM = "page_num";
    public static final String NOTICE = "notice";

    public static final int PAGE_FORUM = 0;
    public static final int PAGE_PM = 1;
    public static final int PAGE_NOTES = 2;
    public static final int PAGE_MENU = 3;

    private static final String STATE_PAGE = "page";
    private static final int[] sNavIds = {R.id.nav_forum, R.id.nav_pm, R.id.nav_notes, R.id.nav_menu};

    private final Fragment[] mPages = new Fragment[sNavIds.length];
    private int mPage = PAGE_FORUM;
    /** The session the push token was last sent with. */
    private static String sTokenSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Client keeps the first Context it is given for the whole process.
        Client.getInstance(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        for (int i = 0; i < sNavIds.length; i++) {
            final int page = i;
            findViewById(sNavIds[i]).setOnClickListener(v -> selectPage(page));
            // pages restored after recreation
            mPages[i] = getSupportFragmentManager().findFragmentByTag(tag(i));
        }
        if (savedInstanceState != null) {
            mPage = savedInstanceState.getInt(STATE_PAGE, PAGE_FORUM);
            markNav();
        } else {
            selectPage(getIntent().getIntExtra(PAGE_NUM, PAGE_FORUM));
        }
        checkNotice(getIntent());

        Client client = Client.getInstance(getApplicationContext());
        if (client.isAuthed()) {
            loadProfile(client);
            sendPushToken(client);
            MyNotification.getInstance(getApplication());
        }
    }

    /**
     * The own User object, which the menu and the editors read from Client.
     */
    private void loadProfile(Client client) {
        UrlRequest request = new UrlRequest("/api/user/info121.php", false, client.getAuthCookie());
        request.addUrlParam("uid", "" + client.getUid());
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                try {
                    if (result.getString("result").equals("ok")) {
                        client.setUserDataJson(result.getJSONObject("adata"));
                        if (mPages[PAGE_MENU] instanceof MenuProfile) ((MenuProfile) mPages[PAGE_MENU]).update();
                    }
                } catch (JSONException | NullPointerException ignored) {
                }
            }

            @Override
            public void onError(Integer code) {
            }
        });
        request.exec();
    }

    /**
     * Sends the device's push token with the session: at once for a new session, then at most once
     * in five minutes. The token the app already knows, else the one FCM gives.
     */
    private void sendPushToken(Client client) {
        if (MyFirebaseInstanceIDService.isLocked() && client.getAuthCookie().equals(sTokenSession)) return;
        sTokenSession = client.getAuthCookie();
        MyFirebaseInstanceIDService.setLastUpdateTime();
        if (client.getPushToken() != null) {
            MyFirebaseInstanceIDService.updateServerToken(getApplicationContext(), client.getPushToken(), "google");
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    MyFirebaseInstanceIDService.updateServerToken(getApplicationContext(), token, "google"));
        } catch (IllegalStateException ignored) {
            // no Firebase app on this device
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(PAGE_NUM)) selectPage(intent.getIntExtra(PAGE_NUM, PAGE_FORUM));
        checkNotice(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, mPage);
    }

    private void checkNotice(Intent intent) {
        if (intent.getBooleanExtra(NOTICE, false)) {
            EventBus.getDefault().post(new NotificationClearEvent());
        }
    }

    /**
     * Hides the open page and shows the chosen one, making it on its first opening. A page number
     * out of range opens the forum.
     */
    private void selectPage(int page) {
        if (page < 0 || page >= sNavIds.length) page = PAGE_FORUM;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (page != mPage && mPages[mPage] != null) ft.hide(mPages[mPage]);
        if (mPages[page] == null) {
            mPages[page] = createPage(page);
            if (mPages[page] != null) ft.add(R.id.frame_container, mPages[page], tag(page));
        } else {
            ft.show(mPages[page]);
        }
        ft.commit();
        mPage = page;
        markNav();
    }

    /**
     * The fragment of a page. Messages and notifications ask a guest to log in.
     */
    private Fragment createPage(int page) {
        boolean authed = Client.getInstance(getApplicationContext()).isAuthed();
        switch (page) {
            case PAGE_PM:
                return authed ? new PMContactListFragment() : noAuth(R.string.title_pm_contact_list);
            case PAGE_NOTES:
                return authed ? new NoteListFragment() : noAuth(R.string.title_note);
            case PAGE_MENU:
                return new MenuProfile();
            default:
                return new ForumFragment();
        }
    }

    private static Fragment noAuth(int titleId) {
        UserNoAuthFragment fragment = new UserNoAuthFragment();
        fragment.mTitleId = titleId;
        return fragment;
    }

    private void markNav() {
        for (int i = 0; i < sNavIds.length; i++) {
            findViewById(sNavIds[i]).setSelected(i == mPage);
        }
    }

    private static String tag(int page) {
        return "page" + page;
    }
}
