/*
 * Sends the current and new password along with the user's auth cookie. On success it stores the
 * user id and cookie returned by the server and closes with RESULT_OK. Any other result shows the
 * server's text field as a toast and keeps the form open. The submit button is disabled while the
 * request is pending and re-enabled in both callbacks.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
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

public class SettingsChangePasswordActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_change_password);

        EditText passwordInput = findViewById(R.id.input_password);
        EditText newPasswordInput = findViewById(R.id.input_password_new);

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            finish();
        });

        Button btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(v -> {
            Client client = Client.getInstance(getApplicationContext());
            UrlRequest request = new UrlRequest("/api/user/action/change_password.php", true, client.getAuthCookie());
            // Both fields are sent as typed, including empty strings; nothing is checked on the
            // device first.
            request.addUrlParam("pass", passwordInput.getText().toString());
            request.addUrlParam("pass_new", newPasswordInput.getText().toString());
            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject result) {
                    v.setClickable(true);
                    if (result == null) return;
                    try {
                        // Only the exact string ok counts as success. Every other value takes the
                        // else branch and shows the server's text.
                        if (result.getString("result").equals("ok")) {

                            // uid comes back as a string, for example "42", and is parsed to the
                            // int 42 before being stored with the returned cookie.
                            int client_id = Integer.parseInt(result.getString("uid"));
                            String key = result.getString("cookie");
                            Client curClient = Client.getInstance(getApplicationContext());
                            // The client record is updated with the returned key and id before the
                            // result is set and the screen closes.
                            curClient.setClientData(key, client_id);

                            String msg = getString(R.string.msg_saved);
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // An empty intent with RESULT_OK tells a caller that used
                            // startActivityForResult that the change went through.
                            // SettingsActivity opens this screen with startActivity, so on that
                            // path no result is delivered.
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            String msg = result.getString("text");
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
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
            // Disabling the button before exec stops a second tap from sending the passwords again
            // while the first request is pending.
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
