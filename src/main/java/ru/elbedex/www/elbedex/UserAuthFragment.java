/*
 * Login form for email and password. Submit sends both to the login endpoint and disables the
 * button until a callback runs. On "ok", the returned cookie and user id are stored in Client,
 * MainActivity is opened, and a success toast is shown. Otherwise the server's "text" is shown.
 * Two other buttons open the registration and recovery screens.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

@SuppressWarnings("FieldCanBeLocal")
public class UserAuthFragment extends Fragment {
    private EditText mPasswordText;
    private EditText mEmailText;

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_auth, parent, false);

        mEmailText = v.findViewById(R.id.input_email);
        mPasswordText = v.findViewById(R.id.input_password);

        Button registrationButton = v.findViewById(R.id.btn_go_to_registration);
        registrationButton.setOnClickListener(view -> {
            if(getActivity() != null) {
                Intent i = new Intent(getActivity(), UserRegistrationActivity.class);
                startActivity(i);
            }
        });

        Button recoveryButton = v.findViewById(R.id.btn_go_to_recovery);
        recoveryButton.setOnClickListener(view -> {
            if(getActivity() != null) {
                Intent i = new Intent(getActivity(), UserRecoveryActivity.class);
                startActivity(i);
            }
        });

        Button submitButton = v.findViewById(R.id.auth_submit);
        submitButton.setOnClickListener(view -> {
            // Both fields are read at tap time and sent as typed; no local check is made for empty
            // input.
            String email = mEmailText.getText().toString();
            String password = mPasswordText.getText().toString();

            UrlRequest urlRequest = new UrlRequest("/api/user/login.php", true);
            urlRequest.addUrlParam("email", email);
            urlRequest.addUrlParam("password", password);
            urlRequest.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject result) {
                    // The button is re-enabled before the reply is parsed, so a reply that fails
                    // to parse still leaves the form usable.
                    submitButton.setClickable(true);
                    if(result != null) {
                        try {
                            if(result.getString("result").equals("ok")) {
                                // uid arrives as a string and is parsed to an int; for example,
                                // "42" becomes 42.
                                int userId = Integer.parseInt(result.getString("uid"));
                                String cookie = result.getString("cookie");

                                Client client = Client.getInstance(getContext());
                                client.setClientData(cookie, userId);

                                Intent i = new Intent(getActivity(), MainActivity.class);
                                // If MainActivity is already in the back stack, the activities
                                // above it are closed and it comes to the front.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);

                                String text = getString(R.string.msg_lucky_auth);
                                Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                // A non-ok reply shows the server's message. If "text" is missing,
                                // the JSONException is dropped and nothing is shown.
                                String reason = result.getString("text");
                                Toast error = Toast.makeText(getContext(), reason, Toast.LENGTH_LONG);
                                error.setGravity(Gravity.CENTER, 0, 0);
                                error.show();
                            }
                        } catch (JSONException |NullPointerException |IllegalStateException ignore) {}
                    }
                }

                @Override
                public void onError(Integer code) {
                    try {
                        // A failed connection also makes the button clickable again before the
                        // error toast is shown.
                        submitButton.setClickable(true);
                        String errorText = getString(R.string.msg_error_connection);
                        Toast error = Toast.makeText(getContext(), errorText, Toast.LENGTH_LONG);
                        error.setGravity(Gravity.CENTER, 0, 0);
                        error.show();
                    } catch (NullPointerException |IllegalStateException ignore) {}

                }
            });
            // Disabled before exec so further taps do nothing while the request is running. Both
            // callbacks re-enable the button.
            submitButton.setClickable(false);
            urlRequest.exec();
        });

        return v;
    }
}
