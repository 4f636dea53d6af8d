/*
 * Parses one note from a JSON object into read-only values, keeping the source JSON and a public
 * canceled flag that handlers check before acting. The type constants are the values of the JSON
 * "type" field.
 */
package ru.elbedex.www.elbedex;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.utils.HumanDate;

public class NoteEvent {

	/**
	 * No type 3 is defined here.
	 */
	public static final int TYPE_NEW_FRIEND = 1;
	public static final int TYPE_FORUM_RESPONSE = 2;
	public static final int TYPE_FORUM_SUBSCRIBE = 4;
	public static final int TYPE_USER_BIRTHDAY = 5;
	public static final int TYPE_FORUM_LIKE = 6;
	public static final int TYPE_FORUM_MENTION = 7;
	public static final int TYPE_FORUM_NEW_MSG_IN_MY_TOPIC = 8;
	public static final int TYPE_FORUM_NEW_TOPIC_FOLLOW = 9;
	public static final int TYPE_FORUM_VIOLATION = 10;

	private int mType;
	private String mTitle;
	private int mUid;
	private String mAvaTime;
	private String mText;
	private String mNick;
	private boolean mNew;
	public int mContentId;
	public int mTopicMsgN;
	private long mTime;
	public boolean mCanceled;
	public final JSONObject mJson;

	public NoteEvent(JSONObject json) {
		mType = 0;
		mTitle = "";
		mUid = 0;
		mAvaTime = "";
		mText = "";
		mNick = "";
		mNew = false;
		mContentId = 0;
		mTopicMsgN = 0;
		mTime = 0;
		mCanceled = false;
		mJson = json;

		// Keys are read in this order and a failure stops the rest: a missing "uid" leaves uid,
		// ava_time, new, id, time and topic number at their defaults while type, title and text
		// keep their parsed values. Only "nick" and "topic_msg_n" are optional.
		try {
			mType = json.getInt("type");
			mTitle = json.getString("title");
			mText = json.getString("text");
			mNick = json.has("nick") ? json.getString("nick") : "";
			mUid = json.getInt("uid");
			mAvaTime = json.getString("ava_time");
			mNew = json.getInt("new") > 0;
			mContentId = json.getInt("id");
			// The JSON time is in seconds and is stored in ms, so 1500 becomes 1500000.
			mTime = json.getLong("time") * 1000;
			mTopicMsgN = json.has("topic_msg_n") ? json.getInt("topic_msg_n") : 0;
		} catch (JSONException ignored) {
		}

	}

	public int getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean getNew() {
		return mNew;
	}

	public String getText() {
		return mText;
	}

	public int getUid() {
		return mUid;
	}

	public String getAvaTime() {
		return mAvaTime;
	}

	public int getContentId() {
		return mContentId;
	}

	public int getTopicMsgN() {
		return mTopicMsgN;
	}

	/**
	 * Formats the stored ms time through HumanDate; the time is 0 when parsing stopped before
	 * "time".
	 */
	public String getDate() {
		return HumanDate.get(mTime);
	}

	public String getNick() {
		return mNick;
	}
}
