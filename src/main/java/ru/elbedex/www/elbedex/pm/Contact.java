/*
 * Parses one private-message contact from a JSON object and keeps its uid, nick, avatar time,
 * new-message count and last message text and time. The setters let a caller overwrite the count,
 * text and time without parsing again.
 */
package ru.elbedex.www.elbedex.pm;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.utils.HumanDate;

public class Contact {

    private int     mContactUid = 0;

    private String  mContactNick = "",
                    mContactAvaTime = "";

    private long    mCMNew = 0,
                    mMsgTime = 0;

    private String  mMsgText = "";

    public Contact (JSONObject item) {

        // Only JSONException is caught, and only after the stack trace is printed. A
        // NumberFormatException from the parse calls propagates to the caller.
        try {
            
            mContactUid = Integer.parseInt(item.getString("contact_uid"));
            // Nick and avatar time are optional and default to empty strings; the other keys are
            // required.
            mContactNick = item.has("contact_nick") ? item.getString("contact_nick") : "";
            mContactAvaTime = item.has("contact_ava_time") ? item.getString("contact_ava_time") : "";
            
            mCMNew = Long.parseLong(item.getString("cm_new"));
            mMsgText = item.getString("txt");
            // Converts server seconds to milliseconds, the unit getMsgDate passes on to HumanDate.
            mMsgTime = Long.parseLong(item.getString("dt")) * 1000L;
            
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    public int getContactUid () {

        return mContactUid;
    }

    public String getContactNick() {

        return mContactNick;
    }

    public String getContactAvaTime() {

        return mContactAvaTime;
    }

    public long getCmNew () {

        return mCMNew;
    }

    public void setCmNew (long cmNew) {

        mCMNew = cmNew;
    }

    public long getMsgTime() {

        return mMsgTime;
    }

    public void setMsgTime(long dt) {

        mMsgTime = dt;
    }

    public String getMsgDate() {

        return HumanDate.get(mMsgTime);
    }

    public String getMsgText() {

        return mMsgText;
    }

    public void setMsgText (String msg) {

        mMsgText = msg;
    }
}
