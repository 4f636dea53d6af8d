/*
 * Lets the user switch a pregnancy flag and choose a start date within the last year, then sends
 * both to the server's change-pregnancy endpoint. The starting value comes in the PREGNANCY_TIME
 * extra as epoch milliseconds. If that date is less than a year old, the checkbox is ticked and
 * the DatePicker set to it. The checkbox listener keeps mChecked and the date container's
 * visibility in step. Submit always sends the flag with day, month and year, and handles the
 * response like the other editor screens.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class UserInfoEditorPregnancyActivity extends AppActivity
{
    /**
     * Intent extra key for the stored start time in epoch milliseconds; 0 or a missing extra means
     * none.
     */
    public static final String PREGNANCY_TIME = "pregnancy_time";

    private DatePicker mDp;
    /**
     * Mirrors the checkbox; written only by its listener and read at submit as "1" or "0".
     */
    private boolean mChecked;

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_user_info_editor_pregnancy);
        setTitle (getString (R.string.title_pregnancy));

        long pregnancy_time = getIntent().getLongExtra (PREGNANCY_TIME, 0);

        LinearLayout pregnancy_dt_cont = findViewById (R.id.pregnancy_dt_cont);
        CheckBox checkbox_pregnancy = findViewById (R.id.checkbox_pregnancy);
        // Registered before the checkbox is set below, so setChecked(true) also shows the date
        // container and sets mChecked.
        checkbox_pregnancy.setOnCheckedChangeListener ((buttonView, isChecked) ->
        {
            if (isChecked){ pregnancy_dt_cont.setVisibility (View.VISIBLE); mChecked = true;}
            else { pregnancy_dt_cont.setVisibility (View.GONE); mChecked = false; }
        });
        Calendar calender = Calendar.getInstance();
        mDp = (DatePicker) findViewById (R.id.datePicker);
        mDp.setMaxDate (calender.getTimeInMillis());
        // The L makes the arithmetic long: 365*24*60*60*1000 is 31,536,000,000, which would
        // overflow int. The picker thus spans the last 365 days up to now.
        mDp.setMinDate (calender.getTimeInMillis() - 365L*24*60*60 *1000);

        // Only a stored time within the past 365 days restores the form; e.g. a time 400 days old
        // leaves the box unticked and the picker at today.
        if (pregnancy_time > 0 && calender.getTime().getTime() < pregnancy_time + 365L*24*60*60 *1000)
        {
            checkbox_pregnancy.setChecked (true);
            // The calendar is moved only after the picker limits were taken from the current time.
            calender.setTimeInMillis (pregnancy_time);

            int day  = calender.get ((Calendar.DAY_OF_MONTH));
            // Calendar.MONTH is zero-based, and updateDate expects the same, so no adjustment is
            // needed here.
            int month = calender.get ((Calendar.MONTH));
            int year = calender.get ((Calendar.YEAR));
            mDp.updateDate (year, month, day);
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
            final int day = mDp.getDayOfMonth();
            // DatePicker months are zero-based, so 1 is added for the server, e.g. March gives 2
            // and is sent as "3".
            final int month = mDp.getMonth() + 1;
            final int year = mDp.getYear();
            UrlRequest request = new UrlRequest ("/api/user/action/change_pregnancy.php", true, client.getAuthCookie ());
            // The date fields are sent even when the flag is "0".
            request.addUrlParam ("preg", mChecked ? "1" : "0");
            request.addUrlParam ("dt_preg_d", ""+day);
            request.addUrlParam ("dt_preg_m", ""+month);
            request.addUrlParam ("dt_preg_y", ""+year);
            request.addEventHandler (new IRequestEvent()
            {
                @Override public void onComplete (JSONObject data)
                {
                    // Made clickable first so the user can retry; a null data only does this.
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
                                // Unlike the other editors, these toasts keep the default
                                // position.
                                tst_ok.show();
                                // An empty Intent with RESULT_OK tells the starting activity the
                                // save succeeded.
                                Intent resultIntent = new Intent();
                                setResult (Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                            else
                            {
                                // Any result other than "ok" shows the server's "text" field; a
                                // missing field ends in the catch below with no toast.
                                String error_text = data.getString ("text");
                                Toast tst_ok = Toast.makeText (getApplicationContext(), error_text, Toast.LENGTH_LONG);
                                tst_ok.show();
                            }
                        }
                        catch (JSONException | NullPointerException | IllegalStateException e) {}
                    }
                }
                @Override public void onError (Integer error_code)
                {
                    try
                    {
                        c.setClickable (true);
                        // The same connection message is shown whatever error_code holds.
                        String error_text = getString (R.string.msg_error_connection);
                        Toast tst_ok = Toast.makeText (getApplicationContext(), error_text, Toast.LENGTH_LONG);
                        tst_ok.show();
                    }
                    catch (NullPointerException | IllegalStateException e) {}
                }
            });
            // Made unclickable just before exec so a second tap cannot send another request until
            // a callback runs.
            c.setClickable (false);
            request.exec();
        });
        // - actionBar
        Toolbar toolbar_actionbar = (Toolbar) findViewById (R.id.toolbar_actionbar);
        setSupportActionBar (toolbar_actionbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled (true);
            getSupportActionBar().setDisplayShowHomeEnabled (true);
        }
    }


    @Override public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate (R.menu.menu_empty, menu); //empty section menu
        return true;
    }
    @Override public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId (); // Handle action bar item clicks here
        // The toolbar up arrow is handled as a back press; other items go to the superclass.
        if (id == android.R.id.home) { onBackPressed(); return true; }
        return super.onOptionsItemSelected (item);
    }
}
