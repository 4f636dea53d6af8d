/*
 * Builds one forum topic or diary entry from a server JSON object and holds it as mutable state.
 * The constructor reads everything in a single pass. Numeric strings become ints, longs or flags,
 * second-based timestamps become milliseconds, and the author, last message and attachment list
 * come from nested JSON. Getters expose the values, and a few setters update counters and flags
 * locally without parsing again. A missing required key or a malformed number ends parsing at that
 * point, so fields after it keep their defaults.
 */
package ru.elbedex.www.elbedex.forum;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.utils.HumanDate;

public class Topic {

    /**
     * mType is compared only against TYPE_DIARY in isDiary; any other value is stored and returned
     * unchanged.
     */
    public final static int
            TYPE_TOPIC = 0,
            TYPE_DIARY = 4;
            
    /**
     * mRem holds two states: 1 is reported by isRem and 2 by isSuperignor, and any other value
     * reports neither. mUnic keeps 0 only if parsing stops before it is reached; otherwise it
     * becomes -1 when the key is absent.
     */
    private int mId = 0,
                mN = 0,
                mType = 0,
                mRem = 0,
                mCatId = 0,
                mAccess = 0,
                mVideoSize = 0,
                mSubscribeCt = 0,
                mUserUid = 0,
                mUnic = 0;

    /**
     * mSubscribe has no initializer and starts as false by Java default.
     */
    private boolean mHidden = false,
                    mShowN = false,
                    mMine = false,
                    mWarning = false,
                    mSetAnonym = false,
                    mLikeActive = false,
                    mLastMsg = false,
                    mSubscribe;

    /**
     * Boxed, and backgroundExists returns it boxed.
     */
    private Boolean mBackground = false;
    
    /**
     * All time fields hold milliseconds after construction.
     */
    private long    mTimeCreate = 0,
                    mTimeModify = 0,
                    mTimeEdit = 0,
                    mCtv = 0,
                    mCtm = 0,
                    mCtmReaded = 0,
                    mLikeCt = 0,
                    mLastMsgUid = 0;

    private String  mAccessText = "",
                    mTitle = "",
                    mCatTitle = "",
                    mText = "",
                    mVideo= "",
                    mUserNick = "",
                    mUserAvaTime = "",
                    mUserKids = "",
                    mUserCaption = "",
                    mLastMsgText = "",
                    mLastMsgNick = "",
                    mLastMsgAvaTime = "",
                    mAttachesPath = "";

    /**
     * The constructor replaces this with a fresh list only once the attaches array has been read
     * successfully.
     */
    private ArrayList<String> mAttaches = new ArrayList<>();

    public Topic (JSONObject item) {

        // JSONException and NumberFormatException are both swallowed. Whatever was assigned before
        // the failing key stays, and every later field keeps its initializer.
        try {

            mId = Integer.parseInt(item.getString("id"));
            mN = item.has("n") ? Integer.parseInt(item.getString("n")) : 0;
            mType = Integer.parseInt(item.getString("type"));
            mRem = item.has("rem") ? Integer.parseInt(item.getString("rem")) : 0;
            // A flag is true only when its key is present and parses to a number above zero:
            // absent or "0" gives false, "2" gives true.
            mHidden = item.has("hidden") && Integer.parseInt(item.getString("hidden")) > 0;
            mShowN = item.has("show_n") && Integer.parseInt(item.getString("show_n")) > 0;
            mCatId = Integer.parseInt(item.getString("cat_id"));
            mCatTitle = item.getString("cat_title");
            mAccess = Integer.parseInt(item.getString("access"));
            mAccessText = item.getString("access_text");
            // The server sends seconds, so the value is multiplied by 1000; for example "1500"
            // becomes 1500000.
            mTimeCreate = Long.parseLong(item.getString("dtc")) * 1000L;
            mTimeModify = Long.parseLong(item.getString("dt")) * 1000L;
            // When dtm is absent, the edit time falls back to the modify time already parsed on
            // the line above. That is why the order of these two lines matters.
            mTimeEdit = item.has("dtm") ? Long.parseLong(item.getString("dtm")) * 1000L : mTimeModify;
            mTitle = item.getString("title");
            mText = item.getString("txt");
            mWarning = item.has("warning") && Integer.parseInt(item.getString("warning")) > 0;
            mSetAnonym = item.has("setanonym") && Integer.parseInt(item.getString("setanonym")) > 0;
            mVideo = item.has("video") ? item.getString("video") : "";
            mVideoSize = item.has("video_size") ? item.getInt("video_size") : 0;

            if (item.has("record")) {

                item.getString("record");
            }

            // Unlike the other flags, background is read with getInt rather than by parsing a
            // string.
            mBackground = item.has("background") && item.getInt("background") > 0;
            mAttachesPath = item.getString("attaches_path");
            mUserUid = Integer.parseInt(item.getJSONObject("user").getString("uid"));
            // Boolean.parseBoolean yields true only for the string "true", ignoring case; anything
            // else gives false.
            mMine = Boolean.parseBoolean(item.getJSONObject("user").getString("mine"));
            mUserNick = item.getJSONObject("user").getString("nick");
            mUserAvaTime = item.getJSONObject("user").getString("ava_time");

            int mAnonym = Integer.parseInt(item.getJSONObject("user").getString("anonym"));

            mUserKids = item.getJSONObject("user").getString("kids");

            int mCaptionId = item.getJSONObject("user").getInt("caption_id");

            mUserCaption = item.getJSONObject("user").has("caption")
                    ? item.getJSONObject("user").getString("caption") : "";
            mCtv = Long.parseLong(item.getString("cv"));
            mCtm = Long.parseLong(item.getString("cm"));
            mCtmReaded = Long.parseLong(item.getString("cm_readed"));
            mLikeCt = Long.parseLong(item.getString("like_ct"));
            // These three keys are required, and they are read as ints directly.
            mSubscribe = item.getInt("subscribe") > 0;
            mSubscribeCt = item.getInt("subscribe_ct");
            mLikeActive = item.getInt("like_active") > 0;
            // Presence of last_msg drives the flag and the four fields below. Each field checks
            // again and falls back to 0 or an empty string when the key is missing.
            mLastMsg = item.has("last_msg");

            mLastMsgUid = item.has("last_msg")
                    ? Long.parseLong(item.getJSONObject("last_msg").getString("uid"))
                    : 0;

            mLastMsgText = item.has("last_msg")
                    ? item.getJSONObject("last_msg").getString("txt")
                    : "";

            mLastMsgNick = item.has("last_msg")
                    ? item.getJSONObject("last_msg").getString("nick")
                    : "";

            mLastMsgAvaTime = item.has("last_msg")
                    ? item.getJSONObject("last_msg").getString("ava_time")
                    : "";

            // -1 marks an absent unic key, distinct from a parsed 0.
            mUnic = item.has("unic")
                    ? Integer.parseInt(item.getString("unic"))
                    : -1;

            // A missing attaches key throws here, leaving the original empty list in place.
            JSONArray jsonArray = item.getJSONArray("attaches");

            mAttaches = new ArrayList<>();

            if (jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    // Each element is tried on its own, so one rejected entry is skipped and the
                    // rest still load.
                    try {

                        mAttaches.add(jsonArray.getString(i));

                    } catch (JSONException ignored) {

                    }
                }
            }

        } catch (JSONException | NumberFormatException ignored) {

        }
    }

    public int getId () {

        return mId;
    }

    public int getN () {

        return mN;
    }

    public int getType () {

        return mType;
    }

    /**
     * True only for the value 1; a value of 2 counts as superignor, not rem.
     */
    public boolean isRem () {

        return mRem == 1;
    }

    /**
     * Writing 0 also clears a superignor value of 2, and true replaces 2 with 1.
     */
    public void setRem (boolean rem) {

        mRem = rem ? 1 : 0;
    }

    public boolean isHidden() {

        return mHidden;
    }

    public boolean showN() {

        return mShowN;
    }

    public boolean isSuperignor () {

        return mRem == 2;
    }

    public int getAccess () {

        return mAccess;
    }

    public String getAccessText () {

        return mAccessText;
    }

    public int getUserUid () {

        return mUserUid;
    }

    public String getTitle() {

        return mTitle;
    }

    public String getText() {

        return mText;
    }

    public String getAttachesPath () {

        return mAttachesPath;
    }

    public String getVideo() {

        return mVideo;
    }

    public int getVideoSize() {

        return mVideoSize;
    }

    public Boolean backgroundExists () {

        return mBackground;
    }

    /**
     * Builds a cache-busted URL from the edit time; for example, path "p/", id 42 and mTimeEdit
     * 5000 give "p/42_background.jpg?t=5000".
     */
    public String getBackgroundSrc () {

        return getAttachesPath() + getId() + "_background.jpg?t=" + mTimeEdit;
    }

    public ArrayList<String> getAttaches () {

        return mAttaches;
    }

    public String getCatTitle () {

        return mCatTitle;
    }

    public int getCatId () {

        return mCatId;
    }

    public boolean isWarning () {

        return mWarning;
    }

    public boolean isSetAnonym () {

        return mSetAnonym;
    }

    public void setSetAnonym (boolean setAnonym) {

        mSetAnonym = setAnonym;
    }

    public boolean isDiary () {

        return mType == TYPE_DIARY;
    }

    public long getCreateTime() {

        return mTimeCreate;
    }

    public long getModifyTime() {

        return mTimeModify;
    }

    public long getCtv () {

        return mCtv;
    }

    public long getCtm () {

        return mCtm;
    }

    /**
     * The int argument is widened into the long counter.
     */
    public void setCtm (int ctm) {

        mCtm = ctm;
    }

    public long getCtmReaded () {

        return mCtmReaded;
    }

    public void setCtmReaded (int ctmReaded) {

        mCtmReaded = ctmReaded;
    }

    /**
     * Marks every message as read by copying the current message count into the read count.
     */
    public void setCtmReaded() {

        mCtmReaded = mCtm;
    }

    public long getLikeCt () {

        return mLikeCt;
    }

    public boolean getLikeActive () {

        return mLikeActive;
    }

    /**
     * Overwrites both like values together, so the count and the active flag stay in step with
     * what the caller passes.
     */
    public void setLikes (boolean active, int ct) {

        mLikeCt = ct;
        mLikeActive = active;
    }

    public String getCreateTimeFormated () {

        return HumanDate.get(mTimeCreate);
    }

    public String getModifyTimeFormated () {

        return HumanDate.get(mTimeModify);
    }

    public String getNick () {

        return mUserNick;
    }

    public String getUserAvaTime () {

        return mUserAvaTime;
    }

    public String getUserCaption () {

        return mUserCaption;
    }

    public boolean isMine () {

        return mMine;
    }

    public boolean isSubscribed () {

        return mSubscribe;
    }

    /**
     * The count moves one step per call, whatever the previous flag was. Calling it twice with
     * true therefore adds two.
     */
    public void setSubscribed (boolean subscribe) {

        mSubscribe = subscribe;

        if (subscribe) {

            mSubscribeCt++;

        } else {

            mSubscribeCt--;
        }
    }

    public int getSubscribeCt () {

        return mSubscribeCt;
    }

    public String getKids () {

        return mUserKids;
    }

    /**
     * True when the JSON carried a last_msg object; otherwise the last-message getters return 0 or
     * empty strings.
     */
    public boolean lastMsg () {

        return mLastMsg;
    }

    public String getLastMsgText () {

        return mLastMsgText;
    }

    public long getLastMsgUid () {

        return mLastMsgUid;
    }

    public String getLastMsgNick () {

        return mLastMsgNick;
    }

    public String getLastMsgAvaTime () {

        return mLastMsgAvaTime;
    }

    public int getUnic () {

        return mUnic;
    }
}
