/*
 * Turns one forum post JSON object into typed fields in the constructor and exposes them through
 * getters. Fields are read in a fixed order inside one try block, so the first missing required
 * key or bad number stops parsing, and every later field keeps its default. For example, a missing
 * "ava_time" leaves anonym, kids, caption, video, lock state and attachments unset. The JSONObject
 * is kept so that setRemoved can write the change back into it. Times are stored in milliseconds
 * and formatted on demand through HumanDate.
 */
package ru.elbedex.www.elbedex.forum;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.utils.HumanDate;

public class ForumMessage {

    /**
     * Values for mType. TYPE_GIF marks a post that consists of a single GIF attachment.
     */
    public static final int TYPE_SIMPLE = 0;
    public static final int TYPE_GIF = 1;

    private int mN = 0;
    private int mFor = 0;
    private long mTimeCreate = 0;
    private long mTimeEdit = 0;
    /**
     * 0 means a normal post, 1 means removed (isRemoved) and 2 means super-ignored
     * (isSuperIgnored).
     */
    private int mRem = 0;
    private String mVideo = "";
    private int mVideoSize = 0;
    private String mRecord = "";
    private final ArrayList<String> mAttaches = new ArrayList<>();
    private String mText = "";
    private String mCit = "";
    private String mUserKids = "";
    private boolean mIsAutor = false;
    private boolean mIsLocked = false;
    private boolean mIsMine = false;
    private String mUserNick = "";
    /**
     * Kept when the server sends no positive nick_color.
     */
    private int mUserNickColor = 0xFF666666;
    private String mUserAvaTime = "";
    private int mUserUid = 0;
    private boolean mUserAnonym = false;
    private int mUserCaptionId = 0;
    private String mUserCaption = "";
    private int mType = TYPE_SIMPLE;

    private final JSONObject json;

    public ForumMessage(JSONObject jsonM) {
        json = jsonM;

        try {
            // "n" and "for" arrive as strings and are parsed to int. A missing key gives 0.
            mN = json.has("n") ? Integer.parseInt(json.getString("n")) : 0;
            mFor = json.has("for") ? Integer.parseInt(json.getString("for")) : 0;
            // "dtc" is required, and a missing value aborts the rest of parsing. Seconds become
            // milliseconds, so 1500 becomes 1500000.
            mTimeCreate = (Long.parseLong(json.getString("dtc"))) * 1000;
            mTimeEdit = json.has("dtm") ? (Long.parseLong(json.getString("dtm"))) * 1000 : 0;
            mRem = json.has("rem") ? json.getInt("rem") : 0;
            mText = json.getString("txt");
            mCit = json.has("cit") ? json.getString("cit") : "";

            mUserUid = Integer.parseInt(json.getJSONObject("user").getString("uid"));
            // "is_autor" is optional and only the string "true" (in any case) sets it. "mine" on
            // the next line is required.
            mIsAutor = json.getJSONObject("user").has("is_autor") && Boolean.parseBoolean(json.getJSONObject("user").getString("is_autor"));
            mIsMine = Boolean.parseBoolean(json.getJSONObject("user").getString("mine"));
            mUserNick = json.getJSONObject("user").getString("nick");
            // The server sends RGB without alpha. Subtracting 0x1000000 from, say, 0xFF0000 gives
            // -0x10000, which as an int is 0xFFFF0000: the same color, fully opaque.
            mUserNickColor = (json.getJSONObject("user").has("nick_color") && json.getJSONObject("user").getInt("nick_color") > 0) ? json.getJSONObject("user").getInt("nick_color") - 0x1000000 : mUserNickColor;
            mUserAvaTime = json.getJSONObject("user").getString("ava_time");
            // Only the value 1 counts as anonymous.
            mUserAnonym = Integer.parseInt(json.getJSONObject("user").getString("anonym")) == 1;
            mUserKids = json.getJSONObject("user").getString("kids");
            mUserCaptionId = json.getJSONObject("user").getInt("caption_id");
            mUserCaption = json.getJSONObject("user").has("caption") ? json.getJSONObject("user").getString("caption") : "";

            mVideo = json.has("video") ? json.getString("video") : "";
            mVideoSize = json.has("video_size") ? json.getInt("video_size") : 0;
            mRecord = json.has("record") ? json.getString("record") : "";
            // Any "locked" value above 0 means locked. A missing key means unlocked.
            mIsLocked = json.has("locked") && Integer.parseInt(json.getString("locked")) > 0;

            // "attaches" is required. Because it comes before the mN check, a post without it
            // keeps mIsAutor as parsed, even when mN is 0.
            JSONArray jsonArray = json.getJSONArray("attaches");

            // A post numbered 0 is always flagged as the author's, whatever "is_autor" said.
            if (mN == 0) {
                mIsAutor = true;
            }

            if (jsonArray.length() > 0) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    // Elements that cannot be read as strings are skipped one by one without
                    // stopping the loop.
                    try {
                        mAttaches.add(jsonArray.getString(j));
                    } catch (JSONException ignored) {
                    }
                }

                // Counts as a GIF post only when mN is above 0 and there is exactly one attachment
                // containing ".gif", with empty text and no video.
                if (mN > 0 && mAttaches.size() == 1 && mAttaches.get(0).contains(".gif") && mText.equals("") && mVideo.equals("")) {
                    mType = TYPE_GIF;
                }
            }
        } catch (JSONException | NumberFormatException ignored) {
        }
    }

    public int getN() {
        return mN;
    }

    public int getFor() {
        return mFor;
    }

    public int getUserUid() {
        return mUserUid;
    }

    public String getText() {
        return mText;
    }

    public String getCit() {
        return mCit;
    }

    public String getNick() {
        return mUserNick;
    }

    public int getNickColor() {
        return mUserNickColor;
    }

    public boolean getUserAnonym() {
        return mUserAnonym;
    }

    public boolean isAutor() {
        return mIsAutor;
    }

    public boolean isMine() {
        return mIsMine;
    }

    public boolean isSuperIgnored() {
        return mRem == 2;
    }

    public boolean isRemoved() {
        return mRem == 1;
    }

    public void setRemoved(boolean flag) {
        // Both the field and the stored JSON are updated, so anything reading the JSONObject later
        // sees the new state.
        mRem = flag ? 1 : 0;

        try {
            json.put("rem", flag ? 1 : 0);
        } catch (JSONException | NumberFormatException ignored) {
        }
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public long getCreateTimeEdit() {
        return mTimeEdit;
    }

    public String getCreateTimeFormated() {
        return HumanDate.get(mTimeCreate);
    }

    public String getCreateTimeShortFormated() {
        return HumanDate.getShort(mTimeCreate);
    }

    public int getCreateTimeDay() {
        return HumanDate.getDayInt(mTimeCreate);
    }

    public String getCreateTimeDayFormated() {
        return HumanDate.getDay(mTimeCreate);
    }

    public String getCreateTimeDay2Formated() {
        return HumanDate.getDay2(mTimeCreate);
    }

    public String getVideo() {
        return mVideo;
    }

    public int getVideoSize() {
        return mVideoSize;
    }

    public String getRecord() {
        return mRecord;
    }

    public ArrayList<String> getAttaches() {
        // The internal list itself is returned, so callers that change it change this message.
        return mAttaches;
    }

    public String getUserAvaTime() {
        return mUserAvaTime;
    }

    public String getKids() {
        return mUserKids;
    }

    public String getUserCaption() {
        return mUserCaption;
    }

    public int getType() {
        return mType;
    }
}
