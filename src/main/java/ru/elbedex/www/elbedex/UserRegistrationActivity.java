/*
 * Runs a multi-step sign-up screen in which six step views are shown one at a time. The Next
 * button sends the current step's input to a server endpoint and advances only when the reply's
 * "result" is "ok". The email, code and nick accepted on the early steps are saved to the
 * CLIENT_DATA preferences and read back by the final registration request, which passes the
 * returned cookie and uid to Client. A city search field queries the server after a one-second
 * pause in typing and fills a list; tapping a row sends that city and moves on. mLock,
 * mSelectedPage and the shared progress bar tie the step requests, page animations and back
 * handling together.
 */
package ru.elbedex.www.elbedex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.CountryFlag;

public class UserRegistrationActivity extends AppActivity {
    /**
     * Keys in the CLIENT_DATA preferences file where the first three steps leave their accepted
     * values for stepPasswordCheckAndRegistration to read back.
     */
    public final static String PREF_USER_REG_EMAIL="pref_user_ref_email";
    public final static String PREF_USER_REG_CODE="pref_user_ref_code";
    public final static String PREF_USER_REG_NICK="pref_user_ref_nick";


    /**
     * True while a step request is in flight. The Next button, gotoNextPage and gotoPrevPage all
     * return early while it is set, and each reply handler clears it before calling gotoNextPage,
     * which would otherwise refuse to move.
     */
    private boolean mLock= false;
    private EditText mEDEmailCode;
    /**
     * Holds a reference to mCityList itself, so clearing or filling that list and then calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    private RecyclerViewAdapter mRecyclerViewAdapter;

    /**
     * Shown both by the step requests and by the city search, and hidden by each of them when its
     * own reply or error arrives.
     */
    private ProgressBar mPB;
    private EditText mEDEmail;
    private EditText mEDNick;
    private EditText mEDPassword;
    private TextView mAppearance;
    private View mBtnCont;



    /**
     * -1 before the first page is shown, 0 to 5 as an index into mListStep, and 6 once
     * gotoNextPage has left for MainActivity.
     */
    private int mSelectedPage;
    /**
     * Step views in page order; index i is shown when mSelectedPage equals i.
     */
    private final ArrayList<View> mListStep= new ArrayList<>();
    /**
     * Rows from the most recent city reply whose query still matched the typed text.
     */
    private final ArrayList<JSONObject> mCityList= new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mBtnCont= findViewById(R.id.btns);

        mPB= findViewById(R.id.progressBar);

        mEDEmail= findViewById(R.id.input_email);
        mEDEmailCode= findViewById(R.id.input_email_code);
        mEDNick= findViewById(R.id.input_nick);
        mEDPassword= findViewById(R.id.input_password);

        mAppearance= findViewById(R.id.tv_appearance);


        // The order of these six adds fixes which step each switch case in the Next handler
        // belongs to.
        mListStep.add(findViewById(R.id.step1));
        mListStep.add(findViewById(R.id.step2));
        mListStep.add(findViewById(R.id.step3));
        mListStep.add(findViewById(R.id.step4));
        mListStep.add(findViewById(R.id.step5));
        mListStep.add(findViewById(R.id.step6));


        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        recyclerView.setAdapter(mRecyclerViewAdapter= new RecyclerViewAdapter(this.getApplicationContext(), mCityList));

        ((EditText) findViewById(R.id.input_city)).addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit records the new text and restarts the delayed search, so only the
                // text left after a pause is queried.
                mSearchStr= editable.toString();
                newSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        Toolbar myToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(myToolbar);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        findViewById(R.id.btn_next).setOnClickListener(view -> {
            // A step request still in flight takes no second one.
            if(mLock) return;
            // Pages 0 to 3 send a request and advance only from its "ok" reply; pages 4 and 5 move
            // on with no request.
            switch (mSelectedPage) {
                case 0:
                    stepEmailCheck();
                    break;
                case 1:
                    stepEmailCodeCheck();
                    break;
                case 2:
                    stepNickCheck();
                    break;
                case 3:
                    stepPasswordCheckAndRegistration();
                    break;
                case 4:
                case 5:
                    gotoNextPage();
                    break;

            }
        });

        // The appearance text opens RulesActivity on top of the sign-up flow.
        mAppearance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent= new Intent(getApplicationContext(), RulesActivity.class);
                startActivity(intent);
            }
        });




        findViewById(R.id.btn_back).setOnClickListener(view -> gotoPrevPage());
        // This button advances without any check; gotoNextPage still refuses while mLock is set.
        findViewById(R.id.btn_registration_next).setOnClickListener(view -> gotoNextPage());
        setTitle(getString(R.string.title_registration));

        // Starting at -1 lets the same gotoNextPage call show step one. The views are not laid out
        // yet, so getWidth returns 0 and the first page appears in place without sliding.
        mSelectedPage=-1;
        gotoNextPage();

    }

    /**
     * Sends the typed email, with no local check, to reg_check_email. On "ok" it saves the email
     * the server sends back, not the typed text, and advances; any other result shows the server's
     * "text" as a centered toast and leaves the page as it is.
     */
    private void stepEmailCheck() {
        mLock=true;
        final String email= mEDEmail.getText().toString();
        // Root of the activity layout. It is made non-clickable until one of the two callbacks
        // makes it clickable again.
        ViewGroup v= (ViewGroup) ((ViewGroup)
                findViewById(android.R.id.content)).getChildAt(0);

        UrlRequest urlRequest= new UrlRequest("/api/user/reg_check_email.php", true);
        urlRequest.addUrlParam("email",email);
        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject data) {
                // The lock is cleared first because gotoNextPage returns early while it is still
                // set.
                mLock= false;
                v.setClickable(true);
                mPB.setVisibility(View.GONE);
                if(data!=null) {
                    try {
                        String result= data.getString("result");
                        if(result.equals("ok")) {
                            String e= data.getString("email");

                            SharedPreferences sharedPref = getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed= sharedPref.edit();
                            ed.putString(PREF_USER_REG_EMAIL, e);
                            ed.apply();
                            gotoNextPage();
                        }
                        else {
                            String msg= data.getString("text");
                            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (final JSONException | NullPointerException | IllegalStateException e) {

                    }
                }
            }

            @Override
            public void onError(Integer errCode) {
                // Connection failure: the screen is restored and a generic message shown. The lock
                // is cleared after the try, so it is released even if building the toast throws.
                try {
                    v.setClickable(true);
                    mPB.setVisibility(View.GONE);
                    final String msg= getString(R.string.msg_error_connection);
                    final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                catch (final NullPointerException | IllegalStateException tex) {

                }
                mLock= false;
            }
        });
        // The screen is blocked before the request starts, and the progress bar is shown right
        // after exec.
        v.setClickable(false);
        urlRequest.exec();
        mPB.setVisibility(View.VISIBLE);

    }

    /**
     * Sends the typed confirmation code to reg_confirm_email. On "ok" it stores that typed code,
     * since the reply's code is not read, and advances; otherwise it toasts the server's "text".
     */
    private void stepEmailCodeCheck() {
        mLock=true;
        final String code= mEDEmailCode.getText().toString();
        ViewGroup v= (ViewGroup) ((ViewGroup)
                findViewById(android.R.id.content)).getChildAt(0);

        UrlRequest urlRequest= new UrlRequest("/api/user/reg_confirm_email.php", true);
        urlRequest.addUrlParam("code",code);
        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject data) {
                mLock= false;
                v.setClickable(true);
                mPB.setVisibility(View.GONE);
                if(data!=null) {
                    try {
                        String result= data.getString("result");
                        if(result.equals("ok")) {

                            SharedPreferences sharedPref = getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed= sharedPref.edit();
                            ed.putString(PREF_USER_REG_CODE, code);
                            ed.apply();

                            gotoNextPage();
                        }
                        else {
                            String msg= data.getString("text");
                            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (final JSONException | NullPointerException | IllegalStateException e) {

                    }
                }
            }

            @Override
            public void onError(Integer errCode) {
                try {
                    v.setClickable(true);
                    mPB.setVisibility(View.GONE);
                    final String msg= getString(R.string.msg_error_connection);
                    final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                catch (final NullPointerException | IllegalStateException tex) {

                }
                mLock= false;
            }
        });
        v.setClickable(false);
        urlRequest.exec();
        mPB.setVisibility(View.VISIBLE);
    }

    /**
     * The nick must be 2 to 20 characters, both ends included. "a" is rejected locally with no
     * request, "ab" is sent, and a 21-character nick is rejected. The lock is released before
     * returning so Next keeps working.
     */
    private void stepNickCheck() {
        mLock= true;
        final String nick= mEDNick.getText().toString();
        if(nick.length() < 2 || nick.length() > 20){
            mLock= false;
            final String msg= getString(R.string.msg_error_nick_length);
            final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        ViewGroup v= (ViewGroup) ((ViewGroup)
                findViewById(android.R.id.content)).getChildAt(0);

        UrlRequest urlRequest= new UrlRequest("/api/user/reg_check_nick.php", true);
        urlRequest.addUrlParam("nick",nick);
        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject data) {
                mLock= false;
                v.setClickable(true);
                mPB.setVisibility(View.GONE);
                if(data!=null){
                    try {
                        String result = data.getString("result");
                        if (result.equals("ok")) {
                            // The nick stored is the one in the server reply, not the typed field.
                            String n= data.getString("nick");
                            //- OK
                            SharedPreferences sharedPref = getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);
                            SharedPreferences.Editor ed= sharedPref.edit();
                            ed.putString(PREF_USER_REG_NICK, n);
                            ed.apply();

                            gotoNextPage();

                        } else {
                            //- ошибка
                            String msg = data.getString("text");

                            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    catch (final JSONException | NullPointerException | IllegalStateException e) {

                    }
                }
            }

            @Override
            public void onError(Integer errCode) {
                try {
                    v.setClickable(true);
                    mPB.setVisibility(View.GONE);
                    final String msg = getString(R.string.msg_error_connection);
                    final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                catch (final NullPointerException | IllegalStateException tex) {

                }
                mLock= false;
            }
        });
        v.setClickable(false);
        urlRequest.exec();
        mPB.setVisibility(View.VISIBLE);
    }


    /**
     * Requires a password of at least 4 characters: "abc" is rejected locally and "abcd" is sent.
     * The password is not stored; it goes out together with the three saved values, and any value
     * missing from the preferences is sent as "".
     */
    private void stepPasswordCheckAndRegistration() {
        mLock=true;
        final String password= mEDPassword.getText().toString();
        if(password.length() < 4){
            mLock= false;
            final String msg= getString(R.string.msg_error_password_length);
            final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        ViewGroup v= (ViewGroup) ((ViewGroup)
                findViewById(android.R.id.content)).getChildAt(0);

        // Completes the registration with everything collected on the earlier steps.
        UrlRequest urlRequest= new UrlRequest("/api/user/reg_complete.php", true);

        SharedPreferences sharedPref = getSharedPreferences("CLIENT_DATA", Context.MODE_PRIVATE);

        urlRequest.addUrlParam("password",password);
        urlRequest.addUrlParam("email",sharedPref.getString(PREF_USER_REG_EMAIL, ""));
        urlRequest.addUrlParam("code",sharedPref.getString(PREF_USER_REG_CODE, ""));
        urlRequest.addUrlParam("nick",sharedPref.getString(PREF_USER_REG_NICK, ""));

        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject data) {
                mLock= false;
                v.setClickable(true);
                mPB.setVisibility(View.GONE);

                if(data!=null) {
                    try {
                        //- Разбираем ответ
                        String result= data.getString("result");
                        if(result.equals("ok")) {
                            //- ok

                            int uid= Integer.parseInt(data.getString("uid"));
                            // The uid arrives as a string and is parsed to int. The cookie and uid
                            // are handed to Client before the page advances.
                            String cookie= data.getString("cookie");

                            Client.getInstance(getApplicationContext()).setClientData(cookie,uid);
                            gotoNextPage();
                        }
                        else {
                            String msg= data.getString("text");
                            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (final JSONException | NullPointerException | IllegalStateException e) {

                    }
                }
            }

            @Override
            public void onError(Integer errCode) {
                try {
                    v.setClickable(true);
                    mPB.setVisibility(View.GONE);
                    final String msg= getString(R.string.msg_error_connection);
                    final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                catch (final NullPointerException | IllegalStateException tex) {

                }
                mLock= false;
            }
        });
        v.setClickable(false);
        urlRequest.exec();
        mPB.setVisibility(View.VISIBLE);
    }


    /*
     * переход на следюущую страницу
     * */
    public void gotoNextPage() {
        // The new page is shifted one width to the right and slid back to translation 0 over 200
        // ms, while the previous page slides left by its own width and is set GONE when its
        // animation ends.
        if(mLock) return;
        mSelectedPage++;
        // On reaching the last page the keyboard is closed and the button container hidden, so
        // from here only btn_registration_next or back can leave the screen.
        if(mSelectedPage==5) {
            //- скрываем кнопки Далее , Назад
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if(inputMethodManager!=null) inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
            mBtnCont.setVisibility(View.GONE);
        }

        // Past the last page (mSelectedPage 6) the app goes to MainActivity with CLEAR_TOP, and
        // mListStep is not indexed, which avoids reading beyond its six entries.
        if(mSelectedPage>5){
            Intent intent= new Intent(this.getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {

            View f;
            //- Новая страница
            f = mListStep.get(mSelectedPage);
            f.setVisibility(View.VISIBLE);

            //- принудительно поменяем координаты
            f.setX(f.getWidth());
            // Each view keeps one ViewPropertyAnimator, and a listener set on it stays attached.
            // Clearing it stops a GONE listener left from when this view slid out as the old page
            // from hiding it again at the end of this slide-in.
            f.animate().translationX(0).setListener(null).setDuration(200);


            if (mSelectedPage > 0) {
                //- старая страница
                final View f_old = mListStep.get(mSelectedPage - 1);
                // Hiding the old page only when its animation ends keeps it visible while it
                // slides out.
                f_old.animate().translationX(-f_old.getWidth()).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        f_old.setVisibility(View.GONE);
                    }
                });

            }
        }
    }

    /*
    * переход на предыдущую страницу
    * */
    public void gotoPrevPage() {
        if(mLock) return;
        // Back on the final page leaves for MainActivity instead of stepping back.
        if(mSelectedPage==5) {
            //- Выход на главную
            Intent intent= new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        // Back from page 4 moves forward to page 5, never back to the password step that has
        // already registered the account.
        if(mSelectedPage==4){
            gotoNextPage();
            return;
        }
        // Falling to -1 means back was pressed on the first page, which is handed to the default
        // back handling below.
        mSelectedPage--;
        if(mSelectedPage>=0) {

            //- Новая страница
            View f= mListStep.get(mSelectedPage);
            f.setVisibility(View.VISIBLE);

            //- принудительно поменяем координаты
            f.setX(-f.getWidth());
            f.animate().translationX(0).setListener(null).setDuration(200);



            if (mSelectedPage < mListStep.size() - 1) {
                //- старая страница
                final View f_old = mListStep.get(mSelectedPage + 1);
                f_old.animate().translationX(f_old.getWidth()).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        f_old.setVisibility(View.GONE);
                    }
                });

            }
        }
        else {
            // super is required here, because this class's onBackPressed calls gotoPrevPage and
            // would loop.
            super.onBackPressed();
        }
    }

    /*
     *
     *  Поиск
     *
     * */
    private Timer mTimer;
    /**
     * True while a city query is in flight; execQueryCity sends nothing while it is set.
     */
    private Boolean mLoading= false;
    /**
     * Latest text of the city field, compared against each reply to detect stale results.
     */
    private String mSearchStr= "";



    /**
     * Debounces the city search. Typing "Mo" then "Mos" within a second cancels the first timer,
     * so only "Mos" is queried 1000 ms after the last edit. Text shorter than 2 characters clears
     * the list and sends nothing.
     */
    private void newSearch() {
        if(mTimer!=null) mTimer.cancel();

        //- Очищаем текущий список
        if(mSearchStr.length() < 2) {

            mCityList.clear();
            mRecyclerViewAdapter.notifyDataSetChanged();
            mPB.setVisibility(View.GONE);

            return;
        }

        mPB.setVisibility(View.VISIBLE);

        // A fresh Timer is needed each time because a cancelled java.util.Timer cannot schedule
        // again.
        mTimer = new Timer();
        MyTimerTask myTimerTask= new MyTimerTask();
        mTimer.schedule(myTimerTask, 1000);

    }

    private void execQueryCity() {
        // A timer that fires while a query is still loading does nothing; the reply searches the
        // newer text.
        if(mLoading) return;
        mLoading= true;


        // The queried text is captured so the reply can be checked against whatever the user has
        // typed since.
        final String part= mSearchStr;
        UrlRequest urlRequest = new UrlRequest("/api/user/reg_city_list.php", false);
        urlRequest.addUrlParam("part",part);
        urlRequest.addEventHandler(new IRequestEvent() {

            @Override
            public void onComplete(JSONObject data) {
                mPB.setVisibility(View.GONE);
                mLoading= false;
                // The text changed meanwhile: this reply is dropped and the new text searched.
                if(!part.equals(mSearchStr)) {
                    // newSearch waits another second before querying the current text.
                    newSearch();
                    return;
                }
                // The list is cleared before parsing, so a non-"ok" reply or a malformed one
                // leaves it empty.
                mCityList.clear();
                try {
                    //- Разбираем ответ
                    String result = data.getString("result");
                    if (result.equals("ok")) {
                        // Entries of "list" are appended in the order the server sends them.
                        for (int i = 0; i < Objects.requireNonNull(data.optJSONArray("list")).length(); i++) {
                            JSONObject o = Objects.requireNonNull(data.optJSONArray("list")).getJSONObject(i);
                            mCityList.add(o);
                        }
                    }
                    mRecyclerViewAdapter.notifyDataSetChanged();

                }
                catch (final JSONException | NullPointerException | IllegalStateException e) {
                    // A null reply throws NullPointerException on getString and ends here, so the
                    // adapter still redraws the now empty list.
                    mRecyclerViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Integer errCode) {
                // On failure mLoading is released so the next edit can query again, and the
                // previous rows stay on screen.
                try {
                    mLoading = false;
                    mPB.setVisibility(View.GONE);
                    final String msg= getString(R.string.msg_error_connection);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
                catch (final NullPointerException | IllegalStateException tex) {

                }
            }
        });
        urlRequest.exec();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_empty, which gives the toolbar a menu.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The toolbar's up arrow behaves exactly like back, page by page.
            case android.R.id.home:
                gotoPrevPage();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // System back is routed through the step logic instead of closing the activity directly.
        gotoPrevPage();
    }


    /**
     * Runs on the Timer's background thread, so the query is posted to the UI thread, where the
     * views and fields it touches are used.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            try {
                runOnUiThread(() -> execQueryCity());
            }
            catch (final NullPointerException | IllegalStateException tex) {

            }

        }
    }

    /**
     * Binds the rows of mCityList to fragment_choose_city_element views; each row is clickable
     * through its holder.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Context mContext;
        final ArrayList<JSONObject> mList;

        RecyclerViewAdapter(final Context context, final ArrayList<JSONObject> list) {
            mContext = context;
            mList= list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(mContext).inflate(R.layout.fragment_choose_city_element, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Shows the flag produced by CountryFlag.get for "country_code", and the city name
            // followed by the region if it is not empty: city "Tver" with region "" gives "Tver",
            // with region "R" gives "Tver, R". A missing key ends the bind early, and a recycled
            // holder then keeps its earlier text.
            final MyViewHolder mHolder= (MyViewHolder)holder;
            try {
                final JSONObject item = getItem(position);
                if(item != null){
                    mHolder.ava.setText(CountryFlag.get(item.getString("country_code")));
                    String city= item.getString("city");
                    if(item.getString("region").length() > 0) city+= ", " + item.getString("region");
                    mHolder.city_text.setText(city);

                }
            } catch (JSONException ignored) {

            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        JSONObject getItem(int position){ return mList.get(position); }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView ava;
            final TextView city_text;

            MyViewHolder(View view) {
                super(view);
                // The holder itself handles the row tap, using its adapter position to find the
                // item.
                view.setOnClickListener(this);
                ava= view.findViewById(R.id.country_flag);
                city_text= view.findViewById(R.id.city_text);
            }

            @Override
            public void onClick(View view) {
                int pos= getAdapterPosition();
                // A row being rebound has no position.
                if(pos == RecyclerView.NO_POSITION) return;
                try {
                    // Sends the chosen city_id to change_city with Client's auth cookie. Client
                    // records the city only from an "ok" reply, and an error reply is ignored.
                    int city_id= getItem(pos).getInt("city_id");
                    //- Производим установку
                    Client client = Client.getInstance(getApplicationContext());
                    final UrlRequest urlRequest = new UrlRequest("/api/user/action/change_city.php", true, client.getAuthCookie());
                    urlRequest.addUrlParam("city_id", city_id + "");
                    urlRequest.addEventHandler(new IRequestEvent() {
                        @Override
                        public void onComplete(JSONObject data) {
                            if (data != null && data.optString("result").equals("ok")) client.setCityId(city_id);
                        }

                        @Override
                        public void onError(Integer errCode) {
                            //- TODO Обработка ошибок ???
                        }
                    });
                    urlRequest.exec();

                    // The page advances at once without waiting for the change_city reply, so a
                    // failed request still moves the user on, with the city not recorded locally.
                    gotoNextPage();

                } catch (JSONException ignored) {
                }
            }
        }



    }

}
