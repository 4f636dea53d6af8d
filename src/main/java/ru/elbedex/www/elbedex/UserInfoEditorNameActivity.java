/*
 * Lets the user edit a name passed in through the NAME extra and send it to the server's
 * change-name endpoint. onCreate fills the EditText, wires Cancel to close the screen, and wires
 * Submit to build an authenticated UrlRequest. That request's callbacks show a toast and, on an
 * "ok" result, return RESULT_OK to the caller and close. The submit button stays unclickable while
 * a request is in flight and either callback makes it clickable again.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class UserInfoEditorNameActivity extends AppActivity
{
    /**
     * Intent extra key for the starting name; its value is read with length() below to place the
     * cursor.
     */
    public static final String NAME = "name";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_user_info_editor_name);
        setTitle (getString (R.string.title_name));

        String name = getIntent().getStringExtra (NAME);
        EditText text_name = findViewById (R.id.name);
        text_name.setText (name);
        // Puts the cursor after the last character, e.g. at index 4 for "Anna", so typing appends
        // to the name.
        text_name.setSelection (name.length());
        // - cancel
        Button btn_cancel = findViewById (R.id.btn_cancel);
        // Closing without setResult leaves the caller with the default canceled result.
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
            UrlRequest request = new UrlRequest ("/api/user/action/change_name.php", true, client.getAuthCookie ());
            // The field is read at click time, so the edited text is sent rather than the starting
            // name.
            request.addUrlParam ("name", text_name.getText().toString ());
            // Handlers are registered before exec() below, so they are in place when the request
            // runs.
            request.addEventHandler (new IRequestEvent()
            {
                @Override public void onComplete (JSONObject data)
                {
                    // Made clickable first so the user can retry whatever the response holds; a
                    // null data only does this.
                    c.setClickable (true);
                    if (data != null)
                    {
                        try
                        {
                            // A response without "result" throws JSONException, which the catch
                            // below ends quietly with no toast.
                            String result = data.getString ("result");
                            if (result.equals ("ok"))
                            {
                                String uate_ok_text = getString (R.string.msg_saved);
                                Toast tst_ok = Toast.makeText (getApplicationContext(), uate_ok_text, Toast.LENGTH_LONG);
                                tst_ok.setGravity (Gravity.CENTER, 0, 0);
                                tst_ok.show();
                                // An empty Intent with RESULT_OK tells the starting activity the
                                // save succeeded; the new name is not passed back.
                                Intent resultIntent = new Intent();
                                setResult (Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                            else
                            {
                                // Any result other than "ok" shows the server's "text" field as
                                // the message.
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
