/*
 * Holds one child entry from a user profile: id, name, gender and a birth date parsed from a
 * yyyy-MM-dd string. A bad date leaves mDtb null but keeps the other fields, while a missing key
 * stops parsing at that point and the error is only printed.
 */
package ru.elbedex.www.elbedex.user;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserChildren
{
    private int mId = 0;
    private String mName = "";
    private Date mDtb = null;
    private int mGender = 0;

    public void initJson(JSONObject data)
    {
        try
        {
            mId = data.getInt("id");
            mName = data.getString("name");
            mGender = data.getInt("gender");
            String dtb = data.getString("dtb");
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	        try {
		        mDtb = sdf.parse(dtb);
	        } catch (Exception ex ) {ex.printStackTrace();}

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getGender() {
        return mGender;
    }

    public Date getDtb() {
        return mDtb;
    }
}
