/*
 * Keeps the signed-in client's session (cookie, uid, push token, cached user JSON) and its theme,
 * audio, notification and forum settings in one process-wide object backed by the "CLIENT_DATA"
 * shared preferences file. getInstance builds it once and fills it through loadClientData. Each
 * setter updates its field first and then writes its own key with apply(), so getters see the
 * change at once while the disk write runs in the background. setClientData handles login and
 * logout: it stores cookie and uid and then reloads, and stored settings are read back only while
 * uid is positive. A nick list is kept most-recent-first and capped at 50 entries.
 */
package ru.elbedex.www.elbedex.user;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Client {
    /**
     * Key names in the "CLIENT_DATA" preferences file; changing one orphans the values already
     * saved under the old key, so those settings fall back to their defaults.
     */
    private static final String PREF_THEME = "THEME";
    private static final String PREF_THEME_MAIN = "THEME_MAIN";
    private static final String PREF_CITY_ID = "city_id";
    private static final String PREF_SCREENSHOT_ENABLE = "screenshot_enable";

    // настройки аудио
    private static final String PREF_AUDIO_SPEED = "AUDIO_SPEED";

    // настройки уведомлений
    private static final String PREF_NOTICE_SOUND_NUM = "notice_sound_num";

    // настройки форума
    private static final String PREF_FORUM_AUTO_SUBSCRIBE = "forum_auto_subscribe";
    private static final String PREF_FORUM_ANONYM_DISABLE = "forum_anonym_disable";
    private static final String PREF_FORUM_AUTO_SHOW_VOICE_MESSAGE_TEXT = "forum_auto_show_voice_message_text";
    private static final String PREF_FORUM_DISABLE_USER_BACKGROUND = "forum_disable_user_background";
    private static final String PREF_FORUM_ENABLED_MY_BACKGROUND = "forum_enabled_my_background";

    /**
     * Key under which addNickCache stores the whole nick list as one JSON array string, newest
     * first.
     */
    private static final String PREF_NICK_CACHE_LIST = "nick_cache_list";

    /**
     * Session keys: cookie and uid are written by setClientData, the push token by setPushToken,
     * and the user JSON by setUserDataJson; the user JSON key is removed when uid becomes 0.
     */
    private static final String PREF_COOKIE = "COOKIE";
    private static final String PREF_PUSH_TOKEN = "PUSH_TOKEN";
    private static final String PREF_UID = "UID";
    private static final String PREF_USER_DATA_JSON = "USER_DATA_JSON";

    /**
     * Notification switches; loadClientData reads each back with the same default the constructor
     * uses, which is true for all but vibration and not-repeat.
     */
    private static final String PREF_NOTICE_ENABLED = "notice_enabled";
    private static final String PREF_NOTICE_PM_ENABLED = "notice_pm_enabled";
    private static final String PREF_NOTICE_RESPONSE_ENABLED = "notice_response_enabled";
    private static final String PREF_NOTICE_NEW_TOPICS_ENABLED = "notice_new_topics_enabled";
    private static final String PREF_NOTICE_SUBSCRIBE_ENABLED = "notice_subscribe_enabled";
    private static final String PREF_NOTICE_MENTION_ENABLED = "notice_mention_enabled";
    private static final String PREF_NOTICE_FRIEND_ENABLED = "notice_friend_enabled";
    private static final String PREF_NOTICE_BIRTHDAYS_ENABLED = "notice_birthdays_enabled";
    private static final String PREF_NOTICE_SOUND_ENABLED = "notice_sound_enabled";
    private static final String PREF_NOTICE_VIBR_ENABLED = "notice_vibr_enabled";
    private static final String PREF_NOTICE_NOT_REPEAT_ENABLED = "notice_not_repeat_enabled";


    /**
     * Created lazily by getInstance; the Context given on that first call is kept for the life of
     * the process, and Context arguments to later calls are ignored.
     */
    private static Client sInstance = null;

    /**
     * Used only to open the "CLIENT_DATA" preferences file.
     */
    private final Context mC;

    /**
     * 0 means nobody is signed in; isAuthed and loadClientData treat only values above 0 as a
     * signed-in account.
     */
    private int mUid = 0;
    /**
     * Replaced by a new User on every loadClientData call, so a reference taken earlier from
     * getUser can go stale after login, logout or reload.
     */
    private User mUser;
    private ArrayList<Integer> mIgnorList;
    private ArrayList<String> mNickCacheList;
    private String mPushToken;
    /**
     * Raw JSON text of the user record; loadClientData parses it into mUser when the account is
     * signed in.
     */
    private String mUserDataJson;

    /**
     * Active theme index; setThemeNight can set it to 1 while mThemeMain keeps the theme chosen
     * through setTheme.
     */
    private int mTheme;
    private int mThemeMain;
    private int mCityId;
    private boolean mScreenshotEnable;

    /**
     * Speed step from 0 to 4 as cycled by setAudioSpeedNext; getAudioSpeed turns it into a
     * playback multiplier.
     */
    private int mAudioSpeed;

    /**
     * Starts at 0 here, but loadClientData defaults it to 7 when a signed-in account has nothing
     * stored.
     */
    private int mNoticeSoundNum;

    private String mCookie;

    private boolean mNoticeEnabled;
    private boolean mNoticePMEnabled;
    private boolean mNoticeResponseEnabled;
    private boolean mNoticeNewTopicsEnabled;
    private boolean mNoticeSubscribeEnabled;
    private boolean mNoticeMentionEnabled;
    private boolean mNoticeFriendEnabled;
    private boolean mNoticeBirthdaysEnabled;
    private boolean mNoticeSoundEnabled;
    private boolean mNoticeVibrEnabled;
    private boolean mNoticeNotRepeatEnabled;

    // настройки форума
    private boolean mAutoSubscribe;
    /**
     * Forum switches; loadClientData reads them with the same defaults as the constructor:
     * auto-subscribe true, the others false.
     */
    private boolean mAnonymDisable;
    private boolean mAutoShowVoiceMessageText;
    private boolean mDisableUserBackground;
    private boolean mEnabledMyBackground;



    /**
     * Sets the fallback values that remain in effect while no account is signed in, because
     * loadClientData reads stored settings only for a positive uid.
     */
    private Client(Context c){
        this.mUid = 0;
        this.mUserDataJson = null;
        this.mUser = null;
        this.mPushToken = null;

        this.mTheme = 0;
        this.mThemeMain = 0;
        this.mCityId = 0;
        this.mScreenshotEnable = false;

        this.mAudioSpeed = 0;

        this.mNoticeSoundNum = 0;

        this.mCookie = null;

        this.mNoticeEnabled = true;
        this.mNoticePMEnabled = true;
        this.mNoticeResponseEnabled = true;
        this.mNoticeNewTopicsEnabled = true;
        this.mNoticeSubscribeEnabled = true;
        this.mNoticeMentionEnabled = true;
        this.mNoticeFriendEnabled = true;
        this.mNoticeBirthdaysEnabled = true;
        this.mNoticeSoundEnabled = true;
        this.mNoticeVibrEnabled = false;
        this.mNoticeNotRepeatEnabled = false;

        this.mAutoSubscribe = true;
        this.mAnonymDisable = false;
        this.mAutoShowVoiceMessageText = false;
        this.mDisableUserBackground = false;
        this.mEnabledMyBackground = false;

        this.mC = c;
    }

    public static Client getInstance(Context c){
        // Only the first call builds and loads the instance; later calls return it unchanged and
        // do not reload from disk.
        if(null == sInstance){
            sInstance = new Client(c);
            sInstance.loadClientData();
        }
        return sInstance;
    }

    // сохранение Client Data при авторизации или разавторизации клиента
    public void setClientData(String cookie, int uid){
        // Fields are set first, then saved, then everything is reloaded so one call brings the
        // whole object into the new signed-in or signed-out state.
        mCookie = cookie;
        mUid = uid;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_COOKIE,   mCookie);
        editor.putInt   (PREF_UID,      mUid);
        // On logout (uid 0) the cached user JSON is removed, so a later sign-in does not rebuild
        // the previous account's User from disk.
        if(mUid == 0){
            editor.remove(PREF_USER_DATA_JSON);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the loadClientData call below already sees the new cookie and uid.
        editor.apply();

        loadClientData();
    }

    // загрузка данных Client Data при инициализации или сохранении
    public void loadClientData(){
        // The user and both lists are replaced before anything is read, so a call with uid 0 ends
        // with a blank User and empty lists while the other settings keep their current field
        // values.
        mUser = new User();
        mIgnorList = new ArrayList<>();
        mNickCacheList = new ArrayList<>();

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        mCookie = preferences.getString(PREF_COOKIE, null);
        mUid    = preferences.getInt(PREF_UID, 0);
        // Settings are read only for a signed-in account; for uid 0 the fields keep what the
        // constructor or an earlier load set.
        if (mUid > 0){
            mPushToken          = preferences.getString (PREF_PUSH_TOKEN, null);
            mUserDataJson       = preferences.getString (PREF_USER_DATA_JSON, null);
            mTheme              = preferences.getInt    (PREF_THEME, 0);
            mThemeMain          = preferences.getInt    (PREF_THEME_MAIN, 0);
            mCityId             = preferences.getInt    (PREF_CITY_ID, 0);
            mScreenshotEnable   = preferences.getBoolean(PREF_SCREENSHOT_ENABLE, false);

            mAudioSpeed         = preferences.getInt    (PREF_AUDIO_SPEED, 0);

            // The default 7 applies when no sound number has ever been saved.
            mNoticeSoundNum = preferences.getInt(PREF_NOTICE_SOUND_NUM, 7);

            mNoticeEnabled          = preferences.getBoolean(PREF_NOTICE_ENABLED, true);
            mNoticePMEnabled        = preferences.getBoolean(PREF_NOTICE_PM_ENABLED, true);
            mNoticeResponseEnabled  = preferences.getBoolean(PREF_NOTICE_RESPONSE_ENABLED, true);
            mNoticeSubscribeEnabled = preferences.getBoolean(PREF_NOTICE_SUBSCRIBE_ENABLED, true);
            mNoticeNewTopicsEnabled = preferences.getBoolean(PREF_NOTICE_NEW_TOPICS_ENABLED, true);
            mNoticeMentionEnabled   = preferences.getBoolean(PREF_NOTICE_MENTION_ENABLED, true);
            mNoticeFriendEnabled    = preferences.getBoolean(PREF_NOTICE_FRIEND_ENABLED, true);
            mNoticeBirthdaysEnabled = preferences.getBoolean(PREF_NOTICE_BIRTHDAYS_ENABLED, true);
            mNoticeSoundEnabled     = preferences.getBoolean(PREF_NOTICE_SOUND_ENABLED, true);
            mNoticeVibrEnabled      = preferences.getBoolean(PREF_NOTICE_VIBR_ENABLED, false);
            mNoticeNotRepeatEnabled = preferences.getBoolean(PREF_NOTICE_NOT_REPEAT_ENABLED, false);

            mAutoSubscribe              = preferences.getBoolean(PREF_FORUM_AUTO_SUBSCRIBE, true);
            mAnonymDisable              = preferences.getBoolean(PREF_FORUM_ANONYM_DISABLE, false);
            mAutoShowVoiceMessageText   = preferences.getBoolean(PREF_FORUM_AUTO_SHOW_VOICE_MESSAGE_TEXT, false);
            mDisableUserBackground      = preferences.getBoolean(PREF_FORUM_DISABLE_USER_BACKGROUND, false);
            mEnabledMyBackground        = preferences.getBoolean(PREF_FORUM_ENABLED_MY_BACKGROUND, false);

            String strJSON = preferences.getString(PREF_NICK_CACHE_LIST, null);
            // A null or empty string leaves the nick list empty; a parse error is only logged,
            // keeping whatever entries were added before it.
            if ((strJSON != null) && (strJSON.length() > 0)){
                try{
                    JSONArray jsonArray = new JSONArray(strJSON);
                    for (int i = 0; i < jsonArray.length(); ++i){
                        mNickCacheList.add(jsonArray.getString(i));
                    }
                }catch(org.json.JSONException e){
                    e.printStackTrace();
                }
            }

            // A malformed user JSON is ignored silently, leaving mUser as the blank User created
            // above.
            if (mUserDataJson != null){
                try {
                    JSONObject json = new JSONObject(mUserDataJson);
                    mUser.initJson(json);
                } catch(org.json.JSONException e){}
            }
        }
    }

    // получение данных с аккаунта клиента
    public String getAuthCookie(){
        // Null until a cookie is stored through setClientData or found in preferences.
        return mCookie;
    }

    public boolean isAuthed(){
        return mUid > 0;
    }

    public int getUid(){
        return mUid;
    }

    public User getUser(){
        return mUser;
    }

    public String getPushToken(){
        return mPushToken;
    }

    public void setPushToken(String pt){
        // The token is saved even while signed out, but loadClientData reads it back only when uid
        // is positive.
        mPushToken = pt;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PUSH_TOKEN, mPushToken);
        editor.apply();
    }


    // настройки клиента
    public int getTheme() {
        return mTheme;
    }

    public void setTheme(int theme) {
        // Both the active and the main theme take the value, so a later setThemeNight(false)
        // returns to this theme.
        mTheme = theme;
        mThemeMain = theme;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_THEME,       mTheme);
        editor.putInt(PREF_THEME_MAIN,  mThemeMain);
        editor.apply();
    }

    public int getThemeMain() {
        return mThemeMain;
    }

    public int getCityId() {
        return mCityId;
    }

    public void setCityId(int cityId) {
        mCityId = cityId;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_CITY_ID, mCityId);
        editor.apply();
    }

    public boolean getScreenshotEnable() {
        return mScreenshotEnable;
    }

    public void setScreenshotEnable(boolean screenshotEnable) {
        mScreenshotEnable = screenshotEnable;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SCREENSHOT_ENABLE, mScreenshotEnable);
        editor.apply();
    }

    public int getAudioSpeedN() {
        return mAudioSpeed;
    }

    public float getAudioSpeed() {
        // Each step adds a quarter: step 0 gives 1.0, step 2 gives 1 + 2 × 0.25 = 1.5, step 4
        // gives 2.0.
        return (float) (1 + (mAudioSpeed * 0.25));
    }

    public boolean getNoticeEnabled() {
        return mNoticeEnabled;
    }

    public void setNoticeEnabled(boolean noticeEnabled) {
        // Like the other notice and forum setters below, this updates the field first so getters
        // see the change at once, then saves only its own key with apply().
        mNoticeEnabled = noticeEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_ENABLED, mNoticeEnabled);
        editor.apply();
    }

    public boolean getNoticePMEnabled() {
        return mNoticePMEnabled;
    }

    public void setNoticePMEnabled(boolean noticePMEnabled) {
        mNoticePMEnabled = noticePMEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_PM_ENABLED, mNoticePMEnabled);
        editor.apply();
    }

    public boolean getNoticeResponseEnabled() {
        return mNoticeResponseEnabled;
    }

    public void setNoticeResponseEnabled(boolean noticeResponseEnabled) {
        mNoticeResponseEnabled = noticeResponseEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_RESPONSE_ENABLED, mNoticeResponseEnabled);
        editor.apply();
    }

    public boolean getNoticeSubscribeEnabled() {
        return mNoticeSubscribeEnabled;
    }

    public void setNoticeSubscribeEnabled(boolean noticeSubscribeEnabled) {
        mNoticeSubscribeEnabled = noticeSubscribeEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_SUBSCRIBE_ENABLED, mNoticeSubscribeEnabled);
        editor.apply();
    }

    public boolean getNoticeNewTopicsEnabled() {
        return mNoticeNewTopicsEnabled;
    }

    public void setNoticeNewTopicsEnabled(boolean noticeNewTopicsEnabled) {
        mNoticeNewTopicsEnabled = noticeNewTopicsEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_NEW_TOPICS_ENABLED, mNoticeNewTopicsEnabled);
        editor.apply();
    }

    public boolean getNoticeMentionEnabled() {
        return mNoticeMentionEnabled;
    }

    public void setNoticeMentionEnabled(boolean noticeMentionEnabled) {
        mNoticeMentionEnabled = noticeMentionEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_MENTION_ENABLED, mNoticeMentionEnabled);
        editor.apply();
    }

    public boolean getNoticeBirthdaysEnabled() {
        return mNoticeBirthdaysEnabled;
    }

    public void setNoticeBirthdaysEnabled(boolean noticeBirthdaysEnabled) {
        mNoticeBirthdaysEnabled = noticeBirthdaysEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_BIRTHDAYS_ENABLED, mNoticeBirthdaysEnabled);
        editor.apply();
    }

    public boolean getNoticeFriendEnabled() {
        return mNoticeFriendEnabled;
    }

    public void setNoticeFriendEnabled(boolean noticeFriendEnabled) {
        mNoticeFriendEnabled = noticeFriendEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_FRIEND_ENABLED, mNoticeFriendEnabled);
        editor.apply();
    }

    public boolean getNoticeSoundEnabled() {
        return mNoticeSoundEnabled;
    }

    public void setNoticeSoundEnabled(boolean noticeSoundEnabled) {
        mNoticeSoundEnabled = noticeSoundEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_SOUND_ENABLED, mNoticeSoundEnabled);
        editor.apply();
    }


    public int getNoticeSoundNum(){
        return mNoticeSoundNum;
    }

    public void setNoticeSoundNum(int num){
        // The number is stored as given; no range is checked here.
        mNoticeSoundNum = num;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_NOTICE_SOUND_NUM, mNoticeSoundNum);
        editor.apply();
    }


    public boolean getNoticeVibrEnabled() {
        return mNoticeVibrEnabled;
    }

    public void setNoticeVibrEnabled(boolean noticeVibrEnabled) {
        mNoticeVibrEnabled = noticeVibrEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_VIBR_ENABLED, mNoticeVibrEnabled);
        editor.apply();
    }

    public boolean getNoticeNotRepeatEnabled() {
        return mNoticeNotRepeatEnabled;
    }

    public void setNoticeNotRepeatEnabled(boolean noticeNotRepeatEnabled) {
        mNoticeNotRepeatEnabled = noticeNotRepeatEnabled;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_NOTICE_NOT_REPEAT_ENABLED, mNoticeNotRepeatEnabled);
        editor.apply();
    }


    public void setUserDataJson(JSONObject userDataJson) {
        // Null removes the stored JSON and replaces mUser with a blank User; otherwise the JSON
        // text is saved and applied to the existing mUser through initJson, so references handed
        // out earlier by getUser see the update.
        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (userDataJson == null) {
            editor.remove(PREF_USER_DATA_JSON);
            mUser = new User();
        }else{
            mUserDataJson = userDataJson.toString();
            editor.putString(PREF_USER_DATA_JSON, mUserDataJson);
            mUser.initJson(userDataJson);
        }
        editor.apply();
    }

    public void setAudioSpeedNext() {
        // Cycles 0→1→2→3→4→0; any value of 4 or more wraps to 0 on the next call.
        mAudioSpeed = (mAudioSpeed < 4) ? (mAudioSpeed + 1) : 0;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_AUDIO_SPEED, mAudioSpeed);
        editor.apply();
    }

    public void setThemeNight(boolean themeNight){
        // Night mode forces theme 1; turning it off restores mThemeMain. Only the active theme key
        // is written, so the main theme stays as setTheme saved it.
        mTheme = themeNight ? 1 : getThemeMain();

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_THEME, mTheme);
        editor.apply();
    }


    public boolean getAutoSubscribe() {
        return mAutoSubscribe;
    }

    public void setAutoSubscribe(boolean autoSubscribe) {
        mAutoSubscribe = autoSubscribe;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FORUM_AUTO_SUBSCRIBE, mAutoSubscribe);
        editor.apply();
    }

    public boolean getAnonymDisable() {
        return mAnonymDisable;
    }

    public void setAnonymDisable(boolean anonymDisable) {
        mAnonymDisable = anonymDisable;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FORUM_ANONYM_DISABLE, mAnonymDisable);
        editor.apply();
    }

    public boolean getAutoShowVoiceMessageText() {
        return mAutoShowVoiceMessageText;
    }

    public void setAutoShowVoiceMessageText(boolean autoShowVoiceMessageText) {
        mAutoShowVoiceMessageText = autoShowVoiceMessageText;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FORUM_AUTO_SHOW_VOICE_MESSAGE_TEXT, mAutoShowVoiceMessageText);
        editor.apply();
    }

    public boolean getDisableUserBackground() {
        return mDisableUserBackground;
    }

    public void setDisableUserBackground(boolean disableUserBackground) {
        mDisableUserBackground = disableUserBackground;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FORUM_DISABLE_USER_BACKGROUND, mDisableUserBackground);
        editor.apply();
    }

    public boolean getEnabledMyBackground() {
        return mEnabledMyBackground;
    }

    public void setEnabledMyBackground(boolean enabledMyBackground) {
        mEnabledMyBackground = enabledMyBackground;

        SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FORUM_ENABLED_MY_BACKGROUND, mEnabledMyBackground);
        editor.apply();
    }

    public void addNickCache(String nick){
        try {
            // Walks backwards so removing an element does not shift the indexes still to be
            // checked; every earlier copy of the nick is removed.
            for (int i = mNickCacheList.size() - 1; i >= 0; --i) {
                if (mNickCacheList.get(i).equals(nick)) {
                    mNickCacheList.remove(i);
                }
            }

            // The newest nick goes to the front, keeping the list ordered most-recent-first.
            mNickCacheList.add(0, nick);
            // With 50 entries and a new nick, the size becomes 51 and index 50, the oldest, is
            // dropped; only one element is removed per call.
            if (mNickCacheList.size() > 50) {
                mNickCacheList.remove(50);
            }

            SharedPreferences preferences = mC.getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The whole list is rewritten as a JSON array string each time.
            editor.putString(PREF_NICK_CACHE_LIST, new JSONArray(mNickCacheList).toString());
            editor.apply();
        } catch (IllegalStateException e){};
    }

    public ArrayList<String> getNickCache(){
        // Returns the live list, not a copy; a caller's edits change the in-memory cache but reach
        // disk only on the next addNickCache.
        return mNickCacheList;
    }
}
