/*
 * Provides a form for one child entry: a name field, three gender radio buttons and a birth date
 * picker limited to the last 80 years. The fields are prefilled from the intent extras "id",
 * "name", "gender" and "dtbt" when these are present. Submit sends all the fields and the id to
 * the kids endpoint. An "ok" reply sets RESULT_OK and finishes, which makes the calling screen
 * reload. Cancel, the up arrow and an error reply leave without a result.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class UserInfoEditorKidsEditActivity extends AppActivity {
    /**
     * Used as the oldest allowed birth date, counted in years back from today.
     */
    private static final int MAX_AGE = 80;

    /**
     * Defaults to 0 when no "id" extra is given, and is sent unchanged with the other fields.
     */
    private int mId;
    private DatePicker mDp;
    /**
     * Holds 0, 1 or 2; it is set from the extra and then changed by the radio listener, and the
     * value is sent as "gender".
     */
    private int mGender;
    private EditText mEdNick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_editor_kids_edit);
        setTitle(getString(R.string.title_kids));

        mDp = findViewById(R.id.datePicker);
        Calendar calendar = Calendar.getInstance();
        // Birth dates later than the current moment cannot be picked.
        mDp.setMaxDate(calendar.getTimeInMillis());

        // The same calendar is moved back 80 years for the minimum date and is later overwritten
        // if a birth date was passed in.
        calendar.add(Calendar.YEAR, -MAX_AGE);
        mDp.setMinDate(calendar.getTimeInMillis());

        //предзаполняем
        mId = getIntent().getIntExtra("id", 0);
        String name = getIntent().getStringExtra("name");
        mGender = getIntent().getIntExtra("gender", 0);

        final long time = getIntent().getLongExtra("dtbt", 0);
        // Only a positive "dtbt" moves the picker; otherwise it keeps its default date.
        if (time > 0){
            calendar.setTime(new Date(time));
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH and DatePicker.updateDate both count months from 0, so the value is
            // passed on as it is.
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            mDp.updateDate(year, month ,day);
        }

        mEdNick = findViewById(R.id.kids_name);
        if(name != null){
            mEdNick.setText(name);
        }

        //пол
        if(mGender == 0){
            ((RadioButton) findViewById(R.id.radio_gender_0)).setChecked(true);
        }
        if(mGender == 1){
            ((RadioButton) findViewById(R.id.radio_gender_1)).setChecked(true);
        }
        if(mGender == 2){
            ((RadioButton) findViewById(R.id.radio_gender_2)).setChecked(true);
        }
        RadioGroup radioGroupSelectGender = findViewById(R.id.radioGroupSetectGender);
        // This listener is registered after the preselection, so the initial setChecked calls do
        // not go through it; mGender already holds the extra's value.
        radioGroupSelectGender.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId)
            {
                case R.id.radio_gender_0:
                    mGender = 0;
                    break;
                case R.id.radio_gender_1:
                    mGender = 1;
                    break;
                case R.id.radio_gender_2:
                    mGender = 2;
                    break;
            }
        });

        //кнопка отмены
        Button cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(v -> {
            finish();
        });

        //кнопка отсылки
        Button submit = findViewById(R.id.btn_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Client client = Client.getInstance(getApplicationContext());

                final int dtbd = mDp.getDayOfMonth();
                // DatePicker months count from 0, so 1 is added to send them as 1 to 12.
                final int dtbm = mDp.getMonth() + 1;
                final int dtby = mDp.getYear();

                UrlRequest urlRequest = new UrlRequest("/api/user/action/kids.php", true,client.getAuthCookie());
                urlRequest.addUrlParam("id", mId+"");
                urlRequest.addUrlParam("dtbd", dtbd+"");
                urlRequest.addUrlParam("dtbm", dtbm+"");
                urlRequest.addUrlParam("dtby", dtby+"");
                urlRequest.addUrlParam("name", mEdNick.getText().toString());
                urlRequest.addUrlParam("gender", mGender+"");

                urlRequest.addEventHandler(new IRequestEvent(){
                    @Override
                    public void onComplete(JSONObject data) {
                        // The button is enabled again on every completion, whatever the reply.
                        v.setClickable(true);
                        if(data != null) {
                            try {
                                if(data.getString("result").equals("ok")){
                                    String text = getString(R.string.msg_saved);

                                    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    Intent intent = new Intent();
                                    // RESULT_OK is what makes the caller run its reload.
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }else{
                                    //отображаем ошибку которую прислал сервер
                                    String message = data.getString("text");
                                    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            } catch (JSONException | NullPointerException | IllegalStateException e) {}
                        }

                    }

                    @Override
                    public void onError(Integer errorCode) {
                        try {
                            v.setClickable(true);
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (NullPointerException | IllegalStateException e) {}
                    }
                });
                // The button is disabled before the request starts, so repeated taps cannot send
                // duplicate requests until one of the callbacks enables it again.
                v.setClickable(false);
                urlRequest.exec();
            }
        });

        //инициализация тулбара
        setSupportActionBar(findViewById(R.id.toolbar_actionbar));
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }
    //загрузка главного меню app bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //respond to menu item selection
        if(id == android.R.id.home) {
            // The up arrow acts like back, and no result is set on this path.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
