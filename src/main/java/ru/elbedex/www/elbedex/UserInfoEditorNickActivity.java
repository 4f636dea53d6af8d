/*
 * Lets the user pick a nick color from a fixed palette and send it to the server's change-nick
 * endpoint. The color arrives in the NICK_COLOR extra as a 24-bit RGB int without alpha and is
 * kept in mNickColor. The picker dialog updates both that field and the preview view. Submit sends
 * mNickColor in decimal with an authenticated UrlRequest. On "ok" it clears the shared Client's
 * user data, shows a toast, returns RESULT_OK and closes; otherwise it shows the server's text or
 * a connection message.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class UserInfoEditorNickActivity extends AppActivity
{
    /**
     * Intent extra key for the starting color as 0xRRGGBB; a missing extra gives 0, i.e. black.
     */
    public static final String NICK_COLOR = "nick_color";

    /**
     * Current color as 0xRRGGBB with no alpha byte, shared by the picker callback, the preview and
     * the submit handler.
     */
    private int mNickColor;
    private boolean mNickColorChange = false;

    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_user_info_editor_nick);
        setTitle (getString (R.string.title_nick_color));

        mNickColor = getIntent().getIntExtra (NICK_COLOR, 0);
        // - nick color (stored without alpha, made opaque for display)
        final View nick_color_view = findViewById (R.id.nick_color_view);
        // Subtracting 0x1000000 wraps a value in 0..0xFFFFFF to 0xFFRRGGBB, e.g. 0xd32f2f becomes
        // 0xFFd32f2f; passing 0xd32f2f as is would have alpha 0 and draw nothing.
        nick_color_view.setBackgroundColor (mNickColor - 0x1000000);
        findViewById (R.id.nick_color_cont).setVisibility (View.VISIBLE);
        findViewById (R.id.nick_color_cont).setOnClickListener (c ->
        {
            // Palette offered by the dialog; the list is rebuilt on each tap of the color
            // container.
            List <String> colors = Arrays.asList (
                "#d32f2f",
                "#C2185B",
                "#7B1FA2",
                "#512DA8",
                "#303F9F",
                "#1976D2",
                "#0288D1",
                "#0097A7",
                "#00796B",
                "#388E3C",
                "#689F38",
                "#AFB42B",
                "#FBC02D",
                "#FFA000",
                "#F57C00",
                "#E64A19",
                "#5D4037",
                "#666666",
                "#455A64"
            );
            new MaterialColorPickerDialog.Builder (this, "",
                getApplication().getString (R.string.save_btn_text),
                getApplication().getString (R.string.cancel_btn_text),
                (color, colorHex) ->
                {
                    // Drops the leading '#' and parses the rest as base 16, e.g. "#d32f2f" gives
                    // 13840175 (0xd32f2f), matching the alpha-free form of mNickColor.
                    int color_int = Integer.valueOf (colorHex.substring (1), 16);
                    // Picking the color already held changes nothing.
                    if (color_int != mNickColor)
                    {
                        mNickColor = color_int;
                        mNickColorChange = true;
                        nick_color_view.setBackgroundColor (mNickColor - 0x1000000);
                    }
                },
                String.format ("#%06x", mNickColor),
                ColorSwatch._900,
                ColorShape.SQAURE,
                colors)
                .show();
        });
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
            UrlRequest request = new UrlRequest ("/api/user/action/change_nick.php", true, client.getAuthCookie ());
            // Sent as a decimal string of the alpha-free value, e.g. "13840175" for #d32f2f.
            request.addUrlParam ("nick_color", ""+mNickColor);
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
                                // Sets the shared Client's user data JSON to null before the
                                // success toast and result.
                                Client.getInstance (getApplicationContext()).setUserDataJson (null);

                                String uate_ok_text = getString (R.string.msg_nick_saved);
                                Toast tst_ok = Toast.makeText (getApplicationContext(), uate_ok_text, Toast.LENGTH_LONG);
                                tst_ok.setGravity (Gravity.CENTER, 0, 0);
                                tst_ok.show();
                                // An empty Intent with RESULT_OK tells the starting activity the
                                // save succeeded; the color is not passed back.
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
                                tst_ok.setGravity (Gravity.CENTER, 0, 0);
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
                        tst_ok.setGravity (Gravity.CENTER, 0, 0);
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
