/*
 * Confirmation screen for deleting the user's own profile. The delete button sends one request and
 * blocks further clicks until it answers. On "ok" it clears the stored client auth data and goes
 * back to MainActivity. Any other result shows the auth error message, and Cancel or Up simply
 * closes the screen.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class UserProfileDeleteActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_delete);

        setTitle(getString(R.string.title_profile_delete));

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener((v) -> finish());

        Button btnProfileDelete = findViewById(R.id.btn_profile_delete);
        btnProfileDelete.setOnClickListener((View v) -> {

            // The request is built fresh on each tap, so a retry after an error sends a new
            // request.
            Client client = Client.getInstance(getApplicationContext());
            UrlRequest restRequest = new UrlRequest(
                    "/api/user/action/profile_delete.php",
                    true,
                    client.getAuthCookie()
            );

            restRequest.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject json) {
                    // Clicks are allowed again on any response, before the result is checked.
                    v.setClickable(true);
                    if (json != null) {
                        try {
                            if (json.getString("result").equals("ok")) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_profile_delete_complete), Toast.LENGTH_LONG).show();
                                // Delete client auth data
                                Client.getInstance(getApplicationContext()).setClientData(null, 0);
                                // Return to MainActivity (no auth)
                                Intent intent = new Intent(getApplication(), MainActivity.class);
                                // With CLEAR_TOP, if MainActivity is already in the task, the
                                // activities above it, this one included, are finished.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent); } else {
                                // Any result other than "ok" shows the auth error message; the
                                // server's own "text" is not shown here.
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_error_auth), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                        }
                    }
                }

                @Override
                public void onError(Integer code) {
                    try {
                        v.setClickable(true);
                        Toast.makeText(getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_LONG).show();
                    }catch (NullPointerException | IllegalStateException ignored){}
                }
            });

            // Clicks are blocked before exec so a second tap cannot send a duplicate delete; both
            // callbacks unblock it.
            v.setClickable(false);
            restRequest.exec();
        });

        // TITLE
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    // тут меню панели ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    // тут обработчик нажатий из панели ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The Up arrow behaves exactly like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
