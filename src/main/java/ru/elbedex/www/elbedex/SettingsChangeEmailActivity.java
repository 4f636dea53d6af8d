/*
 * Changes the signed-in user's e-mail in two rounds through one submit button. The first submit
 * sends only the address. When the server answers email_is_free, the address field is hidden and
 * the code field is shown, so the next submit sends the address again together with the typed
 * code. The server's result string picks either a toast or a change to the form, and ok closes the
 * activity. The button is made unclickable while a request is out and is made clickable again in
 * either callback.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class SettingsChangeEmailActivity extends AppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_change_email);

        // ed_email keeps its text after it is hidden, which is what lets the second round resend
        // the same address.
        EditText ed_email = findViewById(R.id.input_email);
        EditText ed_code = findViewById(R.id.input_code);

        TextView tv_email = findViewById(R.id.tv_email);
        TextView tv_code = findViewById(R.id.tv_code);
        TextView tv_code2 = findViewById(R.id.tv_code2);

        Button btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(v -> {
            Client client = Client.getInstance(getApplicationContext());
            // Each tap builds a new request carrying the client's auth cookie, so nothing from an
            // earlier tap is reused.
            UrlRequest request = new UrlRequest("/api/user/action/change_email.php", true, client.getAuthCookie());
            request.addUrlParam("email", ed_email.getText().toString());
            // The code is added only when it is non-empty. On the first round the field is empty,
            // so that request carries the address alone.
            if (ed_code.getText().toString().length() > 0) {
                request.addUrlParam("code", ed_code.getText().toString());
            }
            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject result) {
                    // The button is re-enabled before the null check, so a missing result does not
                    // leave it stuck.
                    v.setClickable(true);
                    if (result == null) return;
                    try {
                        Context app_context = getApplicationContext();
                        // Result values other than those listed match no case and leave the screen
                        // as it is. A missing result key throws JSONException, which is swallowed
                        // below.
                        switch (result.getString("result")) {
                            case "email_is_busy":
                                Toast emailIsBusyMessage = Toast.makeText(app_context, getString(R.string.msg_email_busy), Toast.LENGTH_LONG);
                                emailIsBusyMessage.setGravity(Gravity.CENTER, 0, 0);
                                emailIsBusyMessage.show();
                                break;
                            case "email_is_not_valid":
                                Toast emailIsNotValidMessage = Toast.makeText(app_context, getString(R.string.msg_incorrect_email), Toast.LENGTH_LONG);
                                emailIsNotValidMessage.setGravity(Gravity.CENTER, 0, 0);
                                emailIsNotValidMessage.show();
                                break;
                            // Switches the form to the code step: the address row is hidden, both
                            // code labels appear, and the keyboard is requested for the code
                            // field.
                            case "email_is_free":
                                ed_email.setVisibility(View.GONE);
                                ed_code.setVisibility(View.VISIBLE);

                                tv_email.setVisibility(View.GONE);
                                tv_code.setVisibility(View.VISIBLE);
                                tv_code2.setVisibility(View.VISIBLE);

                                // Focus is requested before showSoftInput because the keyboard is
                                // shown for the focused view. getSystemService may return null,
                                // hence the check.
                                ed_code.setFocusableInTouchMode(true);
                                ed_code.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(ed_code, InputMethodManager.SHOW_IMPLICIT);
                                }
                                break;
                            case "code_is_not_valid":
                                Toast codeIsNotValid = Toast.makeText(app_context, getString(R.string.msg_incorrect_code), Toast.LENGTH_LONG);
                                codeIsNotValid.setGravity(Gravity.CENTER, 0, 0);
                                codeIsNotValid.show();
                                break;
                            case "ok":
                                Toast ok = Toast.makeText(app_context, getString(R.string.msg_saved_email), Toast.LENGTH_LONG);
                                ok.setGravity(Gravity.CENTER, 0, 0);
                                ok.show();
                                finish();
                                break;
                            // For error, the message comes from the server's text field rather
                            // than from a string resource.
                            case "error":
                                Toast error = Toast.makeText(app_context, result.getString("text"), Toast.LENGTH_LONG);
                                error.setGravity(Gravity.CENTER, 0, 0);
                                error.show();
                                break;
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException ignored) { }
                }

                @Override
                public void onError(Integer errorCode) {
                    try {
                        v.setClickable(true);
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (NullPointerException | IllegalStateException ignored) { }
                }
            });
            // The button is disabled before exec so a second tap cannot send a parallel request
            // while this one is pending.
            v.setClickable(false);
            request.exec();
        });

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(getString(R.string.title_settings));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_empty, menu);
        return true;
    }

    /**
     * Same up-arrow handling as the other settings screens: home acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
