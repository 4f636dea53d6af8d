/*
 * Shows a bug-report form and, on submit, posts the entered text and email to the server through
 * UrlRequest, sending the client's auth cookie. The email field is hidden for authenticated
 * clients, but its text is still read and sent as the "email" parameter. An empty report is
 * rejected locally with a centred toast. The submit button is made unclickable just before exec
 * and re-enabled by both callbacks. A reply whose "result" is "ok" closes the host activity; any
 * other reply only shows the server's "text" message.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class BugReportFragment extends Fragment {
// переопределения метода отрисовки макета
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bug_report, container, false);

		final EditText text = (EditText) view.findViewById(R.id.text);
		final EditText email = (EditText) view.findViewById(R.id.email);
		
		// Hiding only removes the field from the layout; the submit handler still reads it, so an
		// authenticated client normally sends an empty email.
		if ((Client.getInstance(this.getContext())).isAuthed()) email.setVisibility(View.GONE);
		
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(v -> {
			if (getActivity()!=null) getActivity().finish();
		});
		
		
		Button submit = (Button) view.findViewById(R.id.btn_submit);
		submit.setOnClickListener(v -> {
			String txt = text.getText().toString();
			String eml = email.getText().toString();
			
			final Client mClient = Client.getInstance(getContext());
			
			// Only a zero-length report is refused; text made only of spaces has a non-zero length
			// and is sent.
			if (txt.length()==0) {
				Toast toast = Toast.makeText(getActivity(), R.string.msg_error_empty, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
				return;
			}

			UrlRequest request = new UrlRequest("/api/user/action/bug.php", true, mClient.getAuthCookie());
			request.addUrlParam("txt", txt);
			request.addUrlParam("email", eml);
			request.addEventHandler(new IRequestEvent() {
				@Override
				public void onComplete(JSONObject jsonObject) {
					submit.setClickable(true);
					try {
						// getActivity() is null once the fragment is detached while the request
						// runs, and then no toast or finish happens. A missing "result" or "text"
						// key throws JSONException, which is swallowed, so nothing is shown.
						if (jsonObject!=null && getActivity()!=null) {
							String result = jsonObject.getString("result");
							String text = jsonObject.getString("text");
							Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);		
							toast.show();
							if (result.equals("ok")) {
								getActivity().finish();
							}
						}
					} catch (JSONException | NullPointerException e) {}
				}
				@Override
				public void onError(Integer code){
					try {
						submit.setClickable(true);
						String text = getString(R.string.msg_error_connection);
						Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);		
						toast.show();
					} catch (NullPointerException | IllegalStateException e) {}
				}
			});
			// Disabled before exec so repeated taps cannot send duplicate reports while one is
			// pending; onComplete and onError both restore it.
			submit.setClickable(false);
			request.exec();
		});
		
	//  возвращаем собранный макет
		return view;
	}
}
