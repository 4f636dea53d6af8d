/*
 * Shows a DatePicker bounded by today and a date MAX_AGE years back, fills it from the three date
 * extras when all are positive, and on submit posts the picked date to change_dtb.php with the
 * client's auth cookie. The extras and the params use months 1 to 12, while the picker uses 0 to
 * 11, so the month is shifted on the way in and on the way out. Submit disables its button until
 * either callback runs; an "ok" reply sets RESULT_OK and finishes, any other reply shows the
 * server's text and leaves the screen open.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;


import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

/**
 * Edits the user's birth date, from today back MAX_AGE years; the date goes to the server as
 * separate day, month (1 to 12) and year params, and RESULT_OK is returned only when the server
 * answers "ok".
 */
public class UserInfoEditorDtbActivity extends AppActivity
{
    /**
     * Day of month, 1 to 31; the request uses the same literal names as these three keys for its
     * params.
     */
    public static final String DTBD = "dtbd";
    /**
     * Month 1 to 12, as sent to the server.
     */
    public static final String DTBM = "dtbm";
    public static final String DTBY = "dtby";

    /**
     * Years taken off today for the earliest selectable date; for example, the min date is today's
     * day and month one hundred years earlier.
     */
    private static final int MAX_AGE = 100;

    private DatePicker mDp;

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_user_info_editor_dtb);
        setTitle (getString (R.string.title_user_dtb));

        Calendar calender = Calendar.getInstance();
        mDp = (DatePicker) findViewById (R.id.datePicker);
        // The max date is set from the current instant before the calendar is moved back, since
        // add changes the same Calendar in place; swapping the two steps would give both bounds
        // the old date.
        mDp.setMaxDate (calender.getTimeInMillis());
        calender.add (Calendar.YEAR, -MAX_AGE);
        mDp.setMinDate (calender.getTimeInMillis());

        // 0 or absent leaves the picker on today's date.
        int day = getIntent().getIntExtra (DTBD, 0);
        int month = getIntent().getIntExtra (DTBM, 0);
        int year = getIntent().getIntExtra (DTBY, 0);
        // All three must be positive; a partial date, such as a day and month with year 0, is
        // ignored and the picker stays on today.
        if (day > 0 && month > 0 && year > 0)
        {
            // DatePicker months run 0 to 11, the extra 1 to 12.
            mDp.updateDate (year, month - 1, day);
        }
        // - cancel
        Button btn_cancel = findViewById (R.id.btn_cancel);
        btn_cancel.setOnClickListener (c ->
        {
            finish ();
        });
        //  - submit
        Button btn_submit = findViewById (R.id.btn_submit);
        btn_submit.setOnClickListener (c ->
        {
            Client client = Client.getInstance (getApplicationContext ());
            //  url_request
            final int dtbd = mDp.getDayOfMonth();
            // Picking 5 March gives getMonth 2, which is sent as dtbm=3.
            final int dtbm = mDp.getMonth() + 1;
            final int dtby = mDp.getYear();
            UrlRequest request = new UrlRequest ("/api/user/action/change_dtb.php", true, client.getAuthCookie ());
            // The values are sent as decimal strings built by concatenation with an empty string.
            request.addUrlParam ("dtbd", ""+dtbd);
            request.addUrlParam ("dtbm", ""+dtbm);
            request.addUrlParam ("dtby", ""+dtby);
            request.addEventHandler (new IRequestEvent()
            {
                @Override public void onComplete (JSONObject data)
                {
                    // Re-enables the submit button before parsing, so a missing or non-ok reply
                    // still allows another tap.
                    c.setClickable (true);
                    if (data != null)
                    {
                        try
                        {
                            String result = data.getString ("result");
                            if (result.equals ("ok"))
                            {
                                String uate_ok_text = getString (R.string.msg_saved);
                                Toast tst_ok = Toast.makeText (getApplicationContext(), uate_ok_text, Toast.LENGTH_LONG);
                                tst_ok.setGravity (Gravity.CENTER, 0, 0);
                                tst_ok.show();
                                Intent resultIntent = new Intent();
                                setResult (Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                            else
                            {
                                // On a non-ok result the server's text is shown and the picked
                                // date stays on the picker for another try.
                                String error_text = data.getString ("text");
                                Toast tst_ok = Toast.makeText (getApplicationContext(), error_text, Toast.LENGTH_LONG);
                                tst_ok.setGravity (Gravity.CENTER, 0, 0);
                                tst_ok.show();
                            }
                        }
                        catch (JSONException | NullPointerException | IllegalStateException e) {}
                    }
                }
                // A connection failure shows the generic connection message, not the error code,
                // and keeps the screen open.
                @Override public void onError (Integer error_code)
                {
                    try
                    {
                        c.setClickable (true);
                        String error_text = getString (R.string.msg_error_connection);
                        Toast tst_ok = Toast.makeText (getApplicationContext(), error_text, Toast.LENGTH_LONG);
                        tst_ok.setGravity (Gravity.CENTER, 0, 0);
                        tst_ok.show();
                    }
                    catch (NullPointerException | IllegalStateException e) {}
                }
            });
            // Disabled just before exec, so a second tap cannot send a duplicate request while
            // this one is pending.
            c.setClickable (false);
            request.exec();
        });
        // - actionBar
        setUpToolbar ();
    }
}
