/*
 * Holds one user's profile, filled from a server JSON object by initJson and then read through
 * getters. initJson copies the scalar fields, turns the day/month/year objects into Dates, and
 * builds the kid and photo lists through UserChildren and PhotoUser. Online status and pregnancy
 * week are not stored; they are worked out on each call from the parsed fields and the current
 * clock. Three setters change the friend, follow and ignore flags afterwards, and they touch only
 * this object.
 */
package ru.elbedex.www.elbedex.user;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.utils.HumanDate;

public class User
{
    private int mUid = 0;
    private String mNick = "";
    private int mNickColor = 0x666666;
    private String mName = "";
    private String mAvaTime = "";
	private String mCaption = "";
	private String mPs = "";
	private String mAbout = "";
    private Date mDtb = null;
	private String mCityName = "";
	private String mCountryCode = "";
    /**
     * Last-seen time in milliseconds; 0 means not known, which getOnlineLastDate shows as an empty
     * string.
     */
    private long mOnlineLast = 0;
    private int mTopicsCt = 0;
	private String mHashtags = "";
	private String mDtreg = "";
	private String mRating = "";
    private int mFrinedsCt = 0;
	private int mSubscribesCt = 0;
	private int mLikeType = 0;

    private Date mPregDate = null;
    /**
     * Kids and photos only grow: initJson appends without clearing, and the getters hand out these
     * same lists, so changes made by callers show up here.
     */
    private final ArrayList<UserChildren> mAKids = new ArrayList<>();

    private final ArrayList<PhotoUser> mAPhoto = new ArrayList<>();

	private boolean mIsFriend = false;
    private boolean mIsIgnor = false;
    private boolean mIsFollow = false;
    private boolean mIsAllowPMUnfriend = false;
    private boolean mFriendsRequestSended = false;

	private int mTZ = 0;

	public static String avaUrl(final long uid, final String time, final int zoom) {
        return avaUrl(uid, time, zoom, true);
    }

    /**
     * Builds a relative avatar path with time as a query value. Example: uid 42, time "x", zoom
     * 100, crop true gives /static/ava/100xc100/42.jpg?t=x; crop false drops the c; zoom 0 or
     * below gives /static/ava/42.jpg?t=x.
     */
    public static String avaUrl(final long uid, final String time, final int zoom, final boolean crop)
	{
		return (zoom > 0 ? "/static/ava/"+zoom+"x"+(crop ? "c" : "")+zoom+"/" : "/static/ava/")+uid+".jpg?t="+time;
	}

	/**
	 * Reads the fields in order inside one try block, so the first missing required key or
	 * non-numeric date part stops parsing there. Fields set before it keep their new values, the
	 * rest keep what they had, and the exception is only printed. Keys read with getX are
	 * required; those checked with has fall back to defaults.
	 */
	public void initJson(JSONObject data)
    {
        try
        {
            mUid = data.getInt("uid");
            mNick = data.getString("nick");
            mNickColor = data.has("nick_color") ? data.getInt("nick_color") : 0x666666;
            mName = data.getString("name");
            mAvaTime = data.getString("ava_time");
			mCaption = data.getString("caption");
            mCityName = data.getString("city_name");
			// Stored lowercase whatever case the server sends.
			mCountryCode = data.getString("country_code").toLowerCase();
			mPs = data.getString("ps");
			mAbout = data.has("about") ? data.getString("about") : "";
            mIsFriend = data.getInt("is_friend") == 1;
            mIsIgnor = data.has("is_ignor") && data.getInt("is_ignor") == 1;
            mIsFollow = data.has("is_follow") && data.getInt("is_follow") == 1;
            mIsAllowPMUnfriend = data.has("allow_pm_unfriend") && data.getInt("allow_pm_unfriend") == 1;
            mFriendsRequestSended = data.has("friend_request_sended") && data.getInt("friend_request_sended") == 1;
            // The JSON sends seconds; multiplying by 1000 gives milliseconds to compare with
            // Calendar time.
            mOnlineLast = data.getLong("online_last")*1000;
			mLikeType = data.has("like_type") ? data.getInt("like_type") : 0;
            // 100000000 stands for a time zone that was not sent
            mTZ = data.has("tz") ? data.getInt("tz") : 100000000;

            mFrinedsCt = data.getInt("friends_ct");
			mTopicsCt = data.getInt("topics_ct");
			mHashtags = data.has("hashtags") ? data.getString("hashtags") : "";
			mDtreg = data.has("dtreg") ? data.getString("dtreg") : "";
			mRating = data.has("rating") ? data.getString("rating") : "";

			mSubscribesCt = data.getInt("subscribes_ct");

			// Date parts arrive as strings, and d, m and y are all needed and above 0, otherwise
			// mPregDate stays null. m is 1-based: m "3" becomes Calendar month 2, March. Only the
			// date is set, so the result carries the current time of day.
			JSONObject jPreg = data.getJSONObject("dt_preg");
			if (jPreg.has("d"))
			{
				int d = Integer.parseInt(jPreg.getString("d"));
				if (jPreg.has("m"))
				{
					int m = Integer.parseInt(jPreg.getString("m"));
					if (jPreg.has("y"))
					{
						int y = Integer.parseInt(jPreg.getString("y"));
						if (y > 0 && m > 0 && d > 0)
						{
							Calendar calendar = Calendar.getInstance();
							calendar.set(y, m - 1, d);
							mPregDate = calendar.getTime();
						}
					}
				}
			}

			// The birth date follows the same rules as dt_preg above.
			JSONObject jDtb = data.getJSONObject("dtb");
            if (jDtb.has("d"))
            {
                int d = Integer.parseInt(jDtb.getString("d"));
                if (jDtb.has("m"))
                {
                    int m = Integer.parseInt(jDtb.getString("m"));
                    if (jDtb.has("y"))
                    {
                        int y = Integer.parseInt(jDtb.getString("y"));
                        if (y > 0 && m > 0 && d > 0)
						{
							Calendar calendar = Calendar.getInstance();
							calendar.set(y, m - 1, d);
                            mDtb = calendar.getTime();
                        }
                    }
                }
            }


            // Each kid object is parsed by UserChildren.initJson, which catches its own errors.
            if (data.has("kids") && data.optJSONArray("kids").length() > 0) {
                for (int i = 0; i < data.optJSONArray("kids").length(); i++) {
                    final UserChildren uc = new UserChildren();
                    uc.initJson(data.optJSONArray("kids").getJSONObject(i));
                    mAKids.add(uc);
                }
            }
            // Each photo needs id, path and fname; one missing key ends the loop, with earlier
            // photos already added.
            if (data.has("aphoto") && data.optJSONArray("aphoto").length() > 0) {
                for (int i = 0; i < data.optJSONArray("aphoto").length(); i++) {
                    final PhotoUser pu = new PhotoUser(
                            data.optJSONArray("aphoto").getJSONObject(i).getInt("id"),
                            data.optJSONArray("aphoto").getJSONObject(i).getString("path"),
                            data.optJSONArray("aphoto").getJSONObject(i).getString("fname")
                    );
                    mAPhoto.add(pu);
                }
            }
        } catch (JSONException | NumberFormatException je) {
            je.printStackTrace();
        }
    }

    public int getUid() {
        return mUid;
    }

    public String getNick() {
        return mNick;
    }

    public int getNickColor() {
        return mNickColor;
    }

    public String getName() {
        return mName;
    }

    public String getAvaTime() {
        return mAvaTime;
    }

    public Date getDtb() {
        return mDtb;
    }

	public String getCaption() {
		return mCaption;
	}

	public String getPs() {
		return mPs;
	}

	public String getAbout() {
		return mAbout;
	}

	public String getCityName() {
		return mCityName;
	}

	public int getTZ() {
		return mTZ;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	/**
	 * Online means last seen within five minutes (300000 ms) of now, in either direction; with
	 * mOnlineLast at 0 this is false.
	 */
	public boolean isOnline() {
        return Math.abs(Calendar.getInstance().getTimeInMillis()- mOnlineLast) < 1000*60*5;
    }

    public String getOnlineLastDate() {
        return mOnlineLast > 0 ? HumanDate.get(mOnlineLast) : "";
    }

    public Long getOnlineLast() {
        return mOnlineLast;
    }

    public int getTopicsCt() {
        return mTopicsCt;
    }

	public String getHashtags() {
		return mHashtags;
	}

	public String getDtreg() {
		return mDtreg;
	}

	public String getRating() {
		return  mRating;
	}

    public int getFrinedsCt() {
        return mFrinedsCt;
    }

    public boolean getFrinedsRequestSended() {
        return mFriendsRequestSended;
    }

    public int getSubscribesCt() {
        return mSubscribesCt;
    }

	public int getLikeType() {
		return mLikeType;
	}


    public Date getPregDate() {
	    return mPregDate;
    }


    public ArrayList<UserChildren> getAKids() {
        return mAKids;
    }

    public ArrayList<PhotoUser> getAPhoto() {
        return mAPhoto;
    }

    public int getPhotoCt() {
        return mAPhoto.size();
    }

    public int getKidsCt() {
        return mAKids.size();
    }

    /**
     * Counts whole weeks since the pregnancy date, starting at week 1 and capped at 44, or 0 with
     * no date. Example: 10 days ago gives floor(10/7)+1 = 2; 320 days ago gives 45+1 = 46, cut to
     * 44; a date 3 days ahead gives floor(-0.43)+1 = 0.
     */
    public int getPregWeek()
    {
        if (getPregDate() != null)
        {
            int week = (int) Math.floor((Calendar.getInstance().getTime().getTime() - getPregDate().getTime()) / (7 * 24 * 60 * 60 * 1000.0)) + 1;
            return week > 44 ? 44 : week;
        }
        return 0;
    }

    public boolean isFriend() {
        return mIsFriend;
    }

	/**
	 * Changes only the local flag; nothing is sent anywhere.
	 */
	public void setFriend(boolean friend) {
		this.mIsFriend = friend;
	}

	public boolean isIgnor() {
        return mIsIgnor;
    }

    public boolean isFollow() {
        return mIsFollow;
    }

    public void setFollow(boolean follow) {
        this.mIsFollow = follow;
    }

    public boolean isAllowPMUnfriend() {
        return mIsAllowPMUnfriend;
    }

    public void setIgnored(boolean ignored) {
        this.mIsIgnor = ignored;
    }
}
