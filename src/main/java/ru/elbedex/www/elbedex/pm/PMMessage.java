/*
 * Parses one private message from a JSON object into ids, text, media fields, a millisecond
 * timestamp and an attachment list. It also classifies the message as simple or GIF-only. Several
 * getters pass the same timestamp to different HumanDate formatters for display.
 */
package ru.elbedex.www.elbedex.pm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.utils.HumanDate;

public class PMMessage {

    public final static int
            TYPE_SIMPLE = 0,
            TYPE_GIF = 1;

    /**
     * mAnswerForId stays 0 when the message replies to nothing.
     */
    private int     mMsgId = 0,
                    mAnswerForId = 0,
                    mMsgUid = 0,
            mVideoSize = 0;

    private boolean mMsgReaded = false;

    private String  mMsgText = "",
                    mVideo = "",
                    mRecord = "",
                    mContactNick = "";

    private long    mMsgTime = 0;

    /**
     * Final and filled only by the constructor. getAttaches returns this same list object.
     */
    private final ArrayList<String> mAttaches = new ArrayList<>();

    /**
     * Starts as TYPE_SIMPLE and changes only through the GIF rule in the constructor.
     */
    private int mType = TYPE_SIMPLE;

    public PMMessage (JSONObject item) {

        // Only JSONException is caught, so a NumberFormatException from the parse calls reaches
        // the caller. A JSON failure leaves later fields at their defaults.
        try {
            
            mMsgId = Integer.parseInt(item.getString("id"));
            mMsgUid = Integer.parseInt(item.getString("owner_uid"));
            mAnswerForId = item.has("answer_for_id") ? item.getInt("answer_for_id") : 0;
            // Read counts as true for any number above zero.
            mMsgReaded = Integer.parseInt(item.getString("readed")) > 0;
            mMsgText = item.getString("txt");
            mVideo = item.has("video") ? item.getString("video") : "";
            mVideoSize = item.has("video_size") ? item.getInt("video_size") : 0;
            // The server sends seconds, so the value is multiplied by 1000; "60" becomes 60000.
            mMsgTime = Long.parseLong(item.getString("dt")) * 1000L;
            mRecord = item.has("record") ? item.getString("record") : "";
            mContactNick = item.has("contact_nick") ? item.getString("contact_nick") : "";

            // A missing attaches key throws here, leaving no attachments and the type SIMPLE.
            JSONArray attaches = item.getJSONArray("attaches");

            if (attaches.length() > 0) {

                for (int e = 0; e < attaches.length(); e++) {

                    // A rejected element is skipped on its own, without stopping the loop.
                    try {

                        mAttaches.add(attaches.getString(e));

                    } catch (JSONException ignored) {

                    }
                }

                // GIF only when exactly one attachment is kept, its name contains ".gif" and the
                // text is empty. For example, ["a.gif"] with "" gives GIF, while ["a.gif",
                // "b.jpg"] or any text stays SIMPLE.
                if (mAttaches.size() == 1
                        && mAttaches.get(0).contains(".gif")
                            && mMsgText.equals("")) {

                    mType = TYPE_GIF;
                }
            }

        } catch (JSONException ignored) {

        }
    }

    public ArrayList<String> getAttaches () {

        return mAttaches;
    }

    public int getMsgId() {

        return mMsgId;
    }

    public int getAnswerForId () {

        return mAnswerForId;
    }

    public int getMsgUid() {

        return mMsgUid;
    }

    public boolean getMsgReaded() {

        return mMsgReaded;
    }

    public void setMsgReaded() {

        mMsgReaded = true;
    }

    public long getMsgTime() {

        return mMsgTime;
    }

    public String getMsgDate() {

        return HumanDate.get(mMsgTime);
    }

    public String getCreateTimeShortFormated() {

        return HumanDate.getShort(mMsgTime);
    }

    /**
     * getCreateTimeDay and the formatted variants below all hand the same millisecond time to
     * different HumanDate methods.
     */
    public int getCreateTimeDay() {

        return HumanDate.getDayInt(mMsgTime);
    }

    public String getCreateTimeDayFormated() {

        return HumanDate.getDay(mMsgTime);
    }

    public String getCreateTimeDay2Formated() {

        return HumanDate.getDay2(mMsgTime);
    }

    public String getRecord () {

        return mRecord;
    }

    public String getMsgText() {

        return mMsgText;
    }

    public String getContactNick () {

        return mContactNick;
    }

    public int getType () {

        return mType;
    }

    public String getVideo() {

        return mVideo;
    }

    public int getVideoSize() {

        return mVideoSize;
    }
}
