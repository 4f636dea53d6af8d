/*
 * Sends one text field of the profile to change_<mField>.php and closes with RESULT_OK once the
 * server replies with result "ok". onCreate reads mLayoutId, mInputId and mTitleId to build the
 * screen, prefills the input from the extra named by mField, and wires cancel and submit; a
 * subclass picks another field by setting these fields in its constructor, which runs before
 * onCreate reads them. Submit disables its own button until either request callback runs, and a
 * non-ok reply shows the server's text and leaves the screen open for another try.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;


import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

/**
 * Edits the user's "about me" text and returns RESULT_OK only when the server answers "ok". A
 * subclass edits another text field of the profile by setting the fields below.
 */
public class UserInfoEditorAboutActivity extends AppActivity
{
    /**
     * The default field name, giving the extra "about", the param "about" and the path
     * /api/user/action/change_about.php.
     */
    public static final String ABOUT = "about";

    /** The field edited: the extra, the param and change_<field>.php; its layout, input and title. */
    protected String mField = ABOUT;
    protected int mLayoutId = R.layout.activity_user_info_editor_about;
    protected int mInputId = R.id.about;
    protected int mTitleId = R.string.title_user_about;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // The layout comes from mLayoutId, so a subclass's constructor values are already in place
        // here; mInputId must name an EditText inside that layout.
        setContentView (mLayoutId);

        String about_text = getIntent().getStringExtra (mField);
        setTitle (getString (mTitleId));

        EditText text_about = findViewById (mInputId);
        // An absent extra leaves the field empty.
        if (about_text != null)
        {
            text_about.setText (about_text);
            // Puts the cursor after the prefilled text.
            text_about.setSelection (about_text.length());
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
            UrlRequest request = new UrlRequest ("/api/user/action/change_" + mField + ".php", true, client.getAuthCookie ());
            // The param name equals the field, so the server gets about=<text>, or caption=<text>
            // from the caption subclass; the text is read at tap time, not when the screen opened.
            request.addUrlParam (mField, text_about.getText().toString ());
            request.addEventHandler (new IRequestEvent()
            {
                @Override public void onComplete (JSONObject data)
                {
                    // Re-enables the submit button before parsing, so a missing or non-ok reply
                    // still lets the user tap again.
                    c.setClickable (true);
                    if (data != null)
                    {
                        try
                        {
                            String result = data.getString ("result");
                            // Any result other than "ok" counts as a failure whose message is read
                            // from the "text" key.
                            if (result.equals ("ok"))
                            {
                                String uate_ok_text = getString (R.string.msg_saved);
                                Toast tst_ok = Toast.makeText (getApplicationContext(), uate_ok_text, Toast.LENGTH_LONG);
                                tst_ok.setGravity (Gravity.CENTER, 0, 0);
                                tst_ok.show();
                                Intent resultIntent = new Intent();
                                // The result intent carries no data; RESULT_OK alone is what tells
                                // the editor's fragment to reload the profile.
                                setResult (Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                            else
                            {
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
                // and keeps the typed text on screen.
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
