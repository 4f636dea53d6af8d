/*
 * Shows the signed-in user's profile for editing and keeps it in sync with the server. updateView
 * requests the profile, builds a User from the reply's "adata" object, fills every section and
 * wires each section to its own editor activity. Editors are started with startActivityForResult,
 * and any RESULT_OK makes onActivityResult call updateView again, so the screen is refreshed by
 * reloading the whole profile rather than by patching single fields. The city is the exception:
 * the chosen city id comes back here, is posted to the server from this fragment, and is then
 * saved into the shared Client before the reload. Logout clears the Client's stored data and push
 * token and returns to MainActivity.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.user.UserChildren;
import ru.elbedex.www.elbedex.utils.CountryFlag;

public class UserInfoEditorFragment extends Fragment {

    /**
     * Every editor except avatar and city shares REQUEST_CHANGE_OPTIONS, because a successful
     * result only triggers a full reload and needs no per-field handling.
     */
    private static final int REQUEST_CHANGE_OPTIONS = 1;
    private static final int REQUEST_GEO = 2;
    private static final int REQUEST_CHANGE_AVA = 3;

    /**
     * Inflated once in onCreateView; updateView and its network callbacks look up child views
     * through it, so updateView must not run before onCreateView has set it.
     */
    private View mView;
    /**
     * Replaced on each successful load; click listeners read it when they are clicked, not when
     * they are attached, so editors always receive the most recently loaded values.
     */
    private User mUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation has to come first because updateView finds the progress bar and all other
        // views through mView.
        mView = inflater.inflate(R.layout.fragment_user_info_editor, container, false);
        updateView();

        return mView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled editors change nothing and cause no reload.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode){
                case REQUEST_CHANGE_AVA:
                    updateView();
                    break;
                case REQUEST_CHANGE_OPTIONS:
                    updateView();
                    break;
                case REQUEST_GEO:
                    // Defaults to 0 when the chooser returned no "city_id" extra, and that 0 is
                    // still sent to the server.
                    int location_id = data.getIntExtra("city_id", 0);

                    Client client = Client.getInstance(getContext());
                    UrlRequest urlRequest = new UrlRequest("/api/user/action/change_city.php", true, client.getAuthCookie());
                    urlRequest.addUrlParam("city_id", ""+location_id);

                    urlRequest.addEventHandler(new IRequestEvent(){
                        @Override
                        public void onComplete(JSONObject data) {
                            // A null reply shows nothing and leaves the stored city as it was.
                            if(data!=null){
                                try {
                                    if(data.getString("result").equals("ok")){
                                        String message = getString(R.string.msg_city_saved);
                                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                        // The locally cached city id is changed only after the
                                        // server answers "ok", then the profile is reloaded so the
                                        // new city name and flag appear.
                                        client.setCityId(location_id);
                                        updateView();
                                    } else {
                                        // On any result other than "ok" the server's "text" field
                                        // is shown as the message.
                                        String message = data.getString("text");
                                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException | NullPointerException | IllegalStateException e) {}
                            }
                        }

                        @Override
                        public void onError(Integer errorCode) {
                            try {
                                // Fragment.getString throws IllegalStateException when the
                                // fragment is no longer attached, which is why this call sits
                                // inside the try.
                                String message = getString(R.string.msg_error_connection);
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            } catch (NullPointerException | IllegalStateException e) {}
                        }
                    });
                    urlRequest.exec();
                    break;
            }
        }
    }

    /**
     * Shows the spinner, then requests the profile for the stored uid and fills the screen in the
     * callback; when the uid is 0 or negative no request is made and no listeners are attached.
     */
    private void updateView(){
        //инициализируем Joda
        JodaTimeAndroid.init(getContext());

        //показываем загрузку
        ProgressBar progressBar = mView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        Client client = Client.getInstance(getActivity());

        final int uid = client.getUid();
        if (uid > 0){
            //нажатие на аву
            RelativeLayout ava_cont = mView.findViewById(R.id.ava_cont);
            // The avatar listener is attached before the request, so the avatar editor can be
            // opened while the profile is still loading.
            ava_cont.setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), UserInfoEditorAvaActivity.class), REQUEST_CHANGE_AVA));

            //Создание запроса на информацию по юзеру
            UrlRequest urlRequest = new UrlRequest("/api/user/info121.php", false, client.getAuthCookie());
            urlRequest.addUrlParam("uid", uid+"");

            urlRequest.addEventHandler(new IRequestEvent(){
                @Override
                public void onComplete(JSONObject data) {

                    //статус загрузки
                    ProgressBar progressBar = mView.findViewById(R.id.progress_bar);
                    progressBar.setVisibility(View.GONE);

                    if(data!=null){
                        try {
                            if(data.getString("result").equals("ok")){
                                JSONObject adata = data.getJSONObject("adata");
                                mUser = new User();
                                // All later fields on the screen are read from this freshly built
                                // User.
                                mUser.initJson(adata);

                                //заполняем вывод
                                ImageView imageView = mView.findViewById(R.id.ava);
                                // The avatar URL is built by User.avaUrl from the uid, the avatar
                                // time and the size 800, and is prefixed with the request domain.
                                Glide.with(getContext())
                                        .load(UrlRequest.DOMAIN + User.avaUrl(uid, mUser.getAvaTime(), 800))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .into(imageView);

                                //ник
                                LinearLayout nickCont = mView.findViewById(R.id.nick_cont);
                                // The nick section appears and becomes clickable only for a nick
                                // colour above 0; otherwise the whole container is hidden.
                                if (mUser.getNickColor() > 0){
                                    nickCont.setVisibility(View.VISIBLE);
                                    nickCont.setOnClickListener(v -> {
                                        Intent intent = new Intent(getActivity(), UserInfoEditorNickActivity.class);
                                        intent.putExtra("nick_color", mUser.getNickColor());
                                        startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                    });
                                } else {
                                    nickCont.setVisibility(View.GONE);
                                }

                                //имя
                                TextView name = mView.findViewById(R.id.name);
                                name.setText(mUser.getName());
                                //событие
                                LinearLayout nameCont = mView.findViewById(R.id.name_cont);
                                nameCont.setOnClickListener(v -> {
                                    Intent intent = new Intent(getActivity(), UserInfoEditorNameActivity.class);
                                    intent.putExtra("name", mUser.getName());
                                    startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                });

                                //подпись
                                TextView caption = mView.findViewById(R.id.caption);
                                caption.setText(mUser.getCaption());
                                //событие
                                LinearLayout captionCont = mView.findViewById(R.id.caption_cont);
                                captionCont.setOnClickListener(v -> {
                                    Intent intent = new Intent(getActivity(), UserInfoEditorCaptionActivity.class);
                                    intent.putExtra("caption", mUser.getCaption());
                                    startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                });

                                //неделя беременности
                                TextView pregnancy = mView.findViewById(R.id.pregnancy);
                                // The week line is hidden when the week is 0 or less, but its
                                // container keeps its click listener, so the pregnancy editor can
                                // still be opened.
                                if (mUser.getPregWeek() > 0){
                                    pregnancy.setVisibility(View.VISIBLE);
                                    pregnancy.setText(getString(R.string.week_pregnancy, mUser.getPregWeek()));
                                } else {
                                    pregnancy.setVisibility(View.GONE);
                                }
                                //событие
                                LinearLayout pregnancyCont = mView.findViewById(R.id.pregnancy_cont);
                                pregnancyCont.setOnClickListener(v -> {
                                    Intent intent = new Intent(getActivity(), UserInfoEditorPregnancyActivity.class);
                                    // Sends the pregnancy date as epoch milliseconds, or 0 when no
                                    // date is set.
                                    intent.putExtra("pregnancy_time", mUser.getPregDate() == null ? 0 : mUser.getPregDate().getTime());
                                    startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                });

                                //день рождения
                                Date dtb = mUser.getDtb();
                                // Stays empty when there is no birthday, so the field is cleared
                                // on a reload.
                                String dtbText = "";
                                if (dtb != null){
                                    dtbText = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(dtb);

                                    Calendar calendarDtb = Calendar.getInstance();
                                    calendarDtb.setTime(dtb);

                                    //возраст в годах
                                    Years age = Years.yearsBetween(new DateTime(dtb), DateTime.now());
                                    int ageLength = age.getYears();
                                    if (ageLength > 0){
                                        dtbText += " ("+ getResources().getQuantityString(R.plurals.plurals_age_year, ageLength, ageLength) +")";
                                    }
                                }
                                TextView dtbTV = mView.findViewById(R.id.dtb);
                                dtbTV.setText(dtbText);
                                //событие
                                LinearLayout dtbCont = mView.findViewById(R.id.dtb_cont);
                                dtbCont.setOnClickListener(v -> {
                                    // With no birthday the calendar keeps the current date, so the
                                    // editor is opened on today.
                                    Calendar calendar = Calendar.getInstance();
                                    if(mUser.getDtb() != null){
                                        calendar.setTime(mUser.getDtb());
                                    }

                                    Intent intent = new Intent(getActivity(), UserInfoEditorDtbActivity.class);
                                    intent.putExtra("dtbd", calendar.get(Calendar.DAY_OF_MONTH));
                                    // Calendar.MONTH counts from 0, so 1 is added to send months
                                    // as 1 to 12.
                                    intent.putExtra("dtbm",calendar.get(Calendar.MONTH)+1);
                                    intent.putExtra("dtby", calendar.get(Calendar.YEAR));
                                    startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                });

                                //гео информация
                                TextView inputGeo = mView.findViewById(R.id.input_geo);
                                inputGeo.setText(mUser.getCityName());
                                //флаг
                                TextView imageFlag = mView.findViewById(R.id.image_flag);
                                // The flag is set only while the fragment still has a context.
                                if(getContext() != null){
                                    imageFlag.setText(CountryFlag.get(mUser.getCountryCode()));
                                }
                                //событие
                                LinearLayout geoCont = mView.findViewById(R.id.geo_cont);
                                geoCont.setOnClickListener(v -> {
                                    Intent intent = new Intent(getActivity(), ChooseCityActivity.class);
                                    startActivityForResult(intent, REQUEST_GEO);
                                });

                                //постскриптум
                                TextView ps = mView.findViewById(R.id.ps);
                                ps.setText(mUser.getPs());
                                //событие
                                LinearLayout pstCont = mView.findViewById(R.id.ps_cont);
                                pstCont.setOnClickListener(v -> {
                                    Intent intent = new Intent(getActivity(), UserInfoEditorPsActivity.class);
                                    intent.putExtra("ps", mUser.getPs());
                                    startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                });

                                //о себе
                                TextView about = mView.findViewById(R.id.about);
                                about.setText(mUser.getAbout());
                                //событие
                                LinearLayout aboutCont = mView.findViewById(R.id.about_cont);
                                aboutCont.setOnClickListener(v -> {
                                    Intent intent = new Intent(getActivity(), UserInfoEditorAboutActivity.class);
                                    intent.putExtra("about", mUser.getAbout());
                                    startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                });

                                //дети
                                LinearLayout kidsCont = mView.findViewById(R.id.kids_cont);
                                // Existing child rows are removed first so that each reload does
                                // not add duplicate rows.
                                kidsCont.removeAllViews();
                                //дочищаем старые представления
                                if (mUser.getKidsCt() > 0){
                                    // Rows are built only when the kids count is above 0, and each
                                    // row comes from one entry of getAKids.
                                    ArrayList<UserChildren> kids = mUser.getAKids();
                                    for(int index=0; index < kids.size(); index++){
                                        View view = View.inflate(getContext(), R.layout.fragment_user_info_children, null);

                                        UserChildren kid = kids.get(index);
                                        final int kidId = kid.getId();
                                        final int kidGender = kid.getGender();
                                        final String kidName = kid.getName();
                                        final Date kidDtb = kid.getDtb();
                                        //возраст
                                        String ageString = "";

                                        Calendar calendarDtb = Calendar.getInstance();
                                        calendarDtb.setTime(kidDtb);
                                        DateTime dt = new DateTime(kidDtb);
                                        DateTime pt = DateTime.now();
                                        Years ageYears;
                                        int ageL;

                                        // The age text depends on the whole years: at 1 or 2 years
                                        // the remaining months are added, from 3 years only the
                                        // years are shown, and under a year the text falls back to
                                        // months and then to days.
                                        ageYears = Years.yearsBetween(dt, pt);
                                        ageL = ageYears.getYears();

                                        if (ageL  > 0){
                                            ageString = getResources().getQuantityString(R.plurals.plurals_age_year, ageL, ageL);
                                            //только если меньше 3 лет
                                            if (ageL < 3){
                                                Months ageMonths = Months.monthsBetween(dt, pt);
                                                // Gives the months left over after the whole years:
                                                // at 1 year and 5 months, monthsBetween returns 17,
                                                // and 17 - 12 = 5 gives the years text, " и ", and 5
                                                // months.
                                                ageL = ageMonths.getMonths() - 12 * ageYears.getYears();
                                                if (ageL > 0){
                                                    ageString += " и " + getResources().getQuantityString(R.plurals.plurals_age_month, ageL, ageL);
                                                }
                                            }
                                        } else {
                                            Months ageMonths = Months.monthsBetween(dt, pt);
                                            if (ageMonths.getMonths() > 0){
                                                // Used for under one year, for example 7 whole
                                                // months.
                                                ageString = getResources().getQuantityString(R.plurals.plurals_age_month, ageMonths.getMonths(), ageMonths.getMonths());
                                            } else {
                                                Days ageDays = Days.daysBetween(dt, pt);
                                                // Used when not even one full month has passed, for
                                                // example 12 days.
                                                ageString = getResources().getQuantityString(R.plurals.day_length_list, ageDays.getDays(), ageDays.getDays());
                                            }
                                        }

                                        //вывод
                                        TextView title = view.findViewById(R.id.title);
                                        // The row title is formatted from the child's name and the
                                        // computed age text.
                                        title.setText(getString(R.string.label_kids_title_text, kidName, ageString));

                                        //пол
                                        if (kidGender == 1){
                                            view.findViewById(R.id.image_gender_boy).setVisibility(View.VISIBLE);
                                        }
                                        if (kidGender == 2){
                                            view.findViewById(R.id.image_gender_girl).setVisibility(View.VISIBLE);
                                        }

                                        //кнопка редактирования
                                        view.findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);

                                        //вставляем
                                        kidsCont.addView(view);

                                        //редактирование
                                        view.setOnClickListener(v -> {
                                            // The editor is prefilled with the child's id, gender,
                                            // name and birth date, which is sent as epoch
                                            // milliseconds under "dtbt".
                                            Intent intent = new Intent(getActivity(), UserInfoEditorKidsEditActivity.class);
                                            intent.putExtra("id", kidId);
                                            intent.putExtra("gender", kidGender);
                                            intent.putExtra("name", kidName);
                                            intent.putExtra("dtbt", kidDtb.getTime());
                                            startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                        });
                                    }
                                }
                                Button addKids = mView.findViewById(R.id.add_kids);
                                addKids.setOnClickListener(v -> {
                                    // Started with no extras, so the editor sees id 0, an empty
                                    // name, gender 0 and its default date.
                                    Intent intent = new Intent(getActivity(), UserInfoEditorKidsEditActivity.class);
                                    startActivityForResult(intent, REQUEST_CHANGE_OPTIONS);
                                });

                                //удаление
                                View btnProfileDelete = mView.findViewById(R.id.btn_profile_delete);
                                btnProfileDelete.setOnClickListener(v -> {
                                    Intent intent = new Intent(getActivity(), UserProfileDeleteActivity.class);
                                    // Started without a request code, so returning from it does
                                    // not trigger a reload.
                                    startActivity(intent);
                                });

                                //выйти
                                View btnProfileLogout = mView.findViewById(R.id.btn_profile_logout);
                                btnProfileLogout.setOnClickListener(v -> {
                                    //очищаем клиент
                                    Client client = Client.getInstance(getContext());
                                    // The stored client data and push token are cleared before
                                    // leaving, so the Client no longer holds the old login.
                                    client.setClientData(null, 0);
                                    client.setPushToken(null);

                                    // The Firebase token is deleted on a separate thread, and any
                                    // exception is only printed, so logout continues anyway.
                                    new Thread(()->{
                                        try {
                                            FirebaseMessaging.getInstance().deleteToken();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }).start();

                                    //переходим на главную
                                    Intent intent = new Intent(getContext(), MainActivity.class);
                                    // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an
                                    // existing MainActivity in the task, including the one hosting
                                    // this fragment.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                });
                            } else {
                                // A reply other than "ok" shows the server's "text" field and
                                // leaves the screen unfilled.
                                String message = data.getString("text");
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException | NullPointerException | IllegalStateException e) {}
                    }
                }

                @Override
                public void onError(Integer errorCode) {
                    try {
                        //статус загрузки
                        ProgressBar progressBar = mView.findViewById(R.id.progress_bar);
                        // On a connection error the spinner is hidden and a generic connection
                        // message is shown.
                        progressBar.setVisibility(View.GONE);

                        String message = getString(R.string.msg_error_connection);
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    } catch (NullPointerException | IllegalStateException e) {}
                }
            });
            urlRequest.exec();
        }
    }
}
