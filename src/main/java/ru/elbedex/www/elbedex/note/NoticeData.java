/*
 * Holds one notice as seven public final fields, set once by the constructor and read directly
 * with no getters. The TYPE_ constants name values for mType; 6 and 8 have no constant here.
 */
package ru.elbedex.www.elbedex.note;

public class NoticeData {

    public static final String  NOTICE = "notice";

    public final static int
            TYPE_NEW_FRIEND = 1,
            TYPE_NEW_RESPONSE = 2,
            TYPE_NEW_PM = 3,
            TYPE_NEW_SUBSCRIBE = 4,
            TYPE_USER_BIRTHDAY = 5,
            TYPE_FORUM_MENTION = 7,
            TYPE_FORUM_NEW_TOPIC_FOLLOW = 9;

    public final int
            mType,
            mId,
            mN,
            mUid;

    public final String
            mNick,
            mTitle,
            mText;

    public NoticeData(int type,
                      int id,
                      int n,
                      int uid,
                      String nick,
                      String title,
                      String text
    ){

        mType = type;
        mId = id;
        mN = n;
        mUid = uid;
        mNick = nick;
        mTitle = title;
        mText = text;
    }
}
