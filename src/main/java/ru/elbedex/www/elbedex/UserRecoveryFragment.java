/*
 * Sends an access-recovery request for the email typed into the form and switches the screen
 * according to the server's answer. When the "result" field is "complete", the keyboard is closed,
 * the form panel and the next button are hidden, and the completion panel and close button are
 * shown. Any other result leaves the form in place and shows a centred toast, and a network
 * failure shows a connection-error toast. The next button is made unclickable while a request is
 * in flight and made clickable again in both callbacks; the close button finishes the host
 * activity.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;

/**
 * Форма восстановления доступа пользователя
 */
public class UserRecoveryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_recovery, container, false);

        // These two panels are swapped when recovery succeeds: the form is hidden and the
        // completion panel shown.
        final View ll_form       = view.findViewById(R.id.recovery_form);
        final View ll_result     = view.findViewById(R.id.recovery_complete);

        final Button btn_close = view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(v -> {
            if(getActivity()!=null) {
                getActivity().finish();
            }
        });

        final Button btn = view.findViewById(R.id.btn_registration_next);
        btn.setOnClickListener(nextView -> {
            // getView is null once the fragment's view has been destroyed, so the click is ignored
            // then.
            if(getView() == null){
                return;
            }

            EditText email     = getView().findViewById(R.id.input_email);

            // The text is sent as typed, with no trimming or format check; an empty field is sent
            // as an empty email.
            String _email = email.getText().toString();

            UrlRequest request = new UrlRequest("/api/user/recovery.php", true);
            request.addUrlParam("email"    , _email);
            request.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(JSONObject result) {
                    try{
                        // Re-enabled first so the user can retry even if parsing the reply throws
                        // below.
                        nextView.setClickable(true);

                        if(result != null ){
                            // A reply without a "result" field throws JSONException, which is
                            // swallowed, so no message is shown.
                            String code = result.getString("result");
                            // Stays empty for any code other than "complete" or "error", so such
                            // replies produce a toast with no text.
                            String msg = "";
                            if(code.equals("complete")){

                                // Если клавиатура открыта, закрываем ее.
                                if(getActivity()!=null) {
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        // Hides the keyboard using the decor view's window token,
                                        // which works whichever field currently has focus.
                                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                                    }
                                }

                                ll_form.setVisibility(View.GONE);
                                ll_result.setVisibility(View.VISIBLE);
                                btn.setVisibility(View.GONE);
                                btn_close.setVisibility(View.VISIBLE);

                            }
                            else {
                                if(code.equals("error")) {
                                    msg = getString(R.string.msg_email_not_registered);
                                }

                                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }

                    } catch (JSONException e) {
                    } catch (NullPointerException e) {
                    } catch (IllegalStateException e) {
                    }
                }

                @Override
                public void onError(Integer errorCode) {
                    try {
                        nextView.setClickable(true);
                        // The error code is ignored; every failure shows the same connection
                        // message.
                        String msg = getString(R.string.msg_error_connection);
                        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (NullPointerException e) {
                    } catch (IllegalStateException e) {
                    }
                }
            });

            // Disabled before exec so repeated taps cannot send duplicate requests until one of
            // the callbacks runs.
            nextView.setClickable(false);
            request.exec();
        });

        return view;
    }

}
