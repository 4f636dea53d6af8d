/*
 * Shows one forum user's profile and the viewer's actions on it. onCreateView reads the uid and
 * nick arguments, onViewCreated binds every view, and onStart calls loadUserInfo, which asks the
 * server for the profile, turns the "adata" object into mUser, adopts its uid and hands off to
 * updateUserInfo to fill or hide each section. The friend, ignore, follow and violation actions
 * each send their own request; the friend handler patches the buttons directly, while the ignore
 * and follow handlers change mUser and redraw through updateUserInfo and updateMenu. mUser, mUid
 * and mMenu are the state these paths share.
 */
package ru.elbedex.www.elbedex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.danlew.android.joda.JodaTimeAndroid;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.forum.ImageResize;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.note.NoticeData;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.PhotoUser;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.user.UserChildren;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import ru.elbedex.www.elbedex.utils.CountryFlag;

/**
 * Профиль пользователя
 */
public class UserInfoFragment extends Fragment {
    /**
     * Argument keys read in onCreateView; a caller may pass the uid, the nick or both, and
     * loadUserInfo sends both values, with 0 and an empty string for whichever is missing.
     */
    public static final String NICK = "nick";
    public static final String UID = "uid";

    /**
     * Menu kept from onCreateOptionsMenu so updateMenu can adjust items after the profile arrives;
     * while it is null, updateMenu returns at once.
     */
    private Menu mMenu;
    private RecyclerView mHorizontalRecyclerView;
    /**
     * Backing list for the photo strip. The adapter keeps this same list object, and
     * updateUserInfo clears and refills it only when the photo count changes.
     */
    private ArrayList<PhotoUser> mPhotoData;
    /**
     * Loaded profile, null until a reply with result "ok" arrives. The action handlers and redraws
     * read and change it, and each show dialog method returns early while it is null.
     */
    private User mUser;
    private ImageResize mAva;
    private RelativeLayout mAvaCont;
    private TextView mNicktv;
    private TextView mCaption;
    private View mOnlinePoint, mOfflinePoint;
    private TextView mOnlineText;
    private LinearLayout mPsCont;
    private TextView mPs;
    private TextView mAbout;
    private LinearLayout mAboutCont;
    private TextView mAge;
    private LinearLayout mAgeCont;
    private TextView mPregnancy;
    private LinearLayout mPregnancyCont;
    private LinearLayout mKidsCont;
    private LinearLayout mKidsList;
    private ProgressBar mProgressBar;
    private LinearLayout mCityCont;
    private TextView mImageFlag;
    private TextView mInputGeo;
    private LinearLayout mTimeCont;
    private TextView mInputUserTime;
    private LinearLayout mFriendsCont;
    private TextView mFriends;
    private LinearLayout mTopicsCont;
    private TextView mTopics;
    private TextView mSubscribes;
    private LinearLayout mDtregCont;
    private TextView mDtreg;
    private LinearLayout mRatingCont;
    private TextView mRating;
    private LinearLayout mHashtagCont;
    private TextView mHashtags;
    private LinearLayout mSubscribesCont;
    /**
     * Lookup keys from the arguments. After a successful load mUid is overwritten with the
     * server's uid, so a profile opened by nick alone ends with a numeric uid that the later
     * action requests and menu checks use.
     */
    private String mNick = "";
    private int mUid = 0;

    private Button mBtnProfileEdit;
    private Button mBtnProfileFriend;
    private Button mBtnProfileIgnore;
    private TextView mAddFriendResult;
    private View mBtnActionCont;
    private Button mPmSendBtn;
    private LinearLayout mPhotoBlock;
    private ImageView mBtnAddPhoto, mBtnEditPhoto;
    private Button mBtnToModer;
    private TextView mTvPhotoCt;

    //id ActivityForResult
    private static final int REQUES_CODE_EDIT = 1;

    /**
     * Turns on the options menu so onCreateOptionsMenu runs, puts a generic title that
     * updateUserInfo later replaces with the nick, and creates the photo list before any adapter
     * can be built on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() != null)
            getActivity().setTitle(getString(R.string.title_profile));

        mPhotoData = new ArrayList<>();
    }

    /**
     * Reloads the profile each time the fragment starts, so coming back from the editor or photo
     * screens shows fresh data. By then onCreateView and onViewCreated have set the arguments and
     * bound the views that the load uses.
     */
    @Override
    public void onStart() {
        super.onStart();

        loadUserInfo();
    }

    /**
     * Missing arguments leave uid at 0 and the nick empty. A present argument bundle without a
     * nick gives an empty nick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the profile layout only; the views inside it are bound into fields later in
        // onViewCreated.
        View view = inflater.inflate(R.layout.fragment_user_info_simple, container, false);

        if (getArguments() != null) {
            mUid = getArguments().getInt(UID, 0);
            mNick = getArguments().getString(NICK, "");
        }
        return view;
    }

    /**
     * Binds every view into fields once; loadUserInfo and updateUserInfo use them without null
     * checks, so they must be bound before onStart.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mAva = (ImageResize) view.findViewById(R.id.ava);
        mAvaCont = (RelativeLayout) view.findViewById(R.id.ava_cont);
        mNicktv = (TextView) view.findViewById(R.id.nick);
        mCaption = (TextView) view.findViewById(R.id.caption);
        mOnlinePoint = view.findViewById(R.id.online_point);
        mOfflinePoint = view.findViewById(R.id.offline_point);
        mOnlineText = (TextView) view.findViewById(R.id.online_text);
        mPsCont = (LinearLayout) view.findViewById(R.id.ps_cont);
        mPs = (TextView) view.findViewById(R.id.ps);
        mAboutCont = (LinearLayout) view.findViewById(R.id.about_cont);
        mAbout = (TextView) view.findViewById(R.id.about);
        mAgeCont = (LinearLayout) view.findViewById(R.id.age_cont);
        mAge = (TextView) view.findViewById(R.id.age);
        mPregnancyCont = (LinearLayout) view.findViewById(R.id.pregnancy_cont);
        mPregnancy = (TextView) view.findViewById(R.id.pregnancy);
        mKidsCont = (LinearLayout) view.findViewById(R.id.kids_cont);
        mKidsList = (LinearLayout) view.findViewById(R.id.kids_list);
        mCityCont = (LinearLayout) view.findViewById(R.id.city_cont);
        mInputGeo = (TextView) view.findViewById(R.id.input_geo);
        mImageFlag = (TextView) view.findViewById(R.id.image_flag);
        mTimeCont = (LinearLayout) view.findViewById(R.id.time_cont);
        mInputUserTime = (TextView) view.findViewById(R.id.input_user_time);
        mFriendsCont = (LinearLayout) view.findViewById(R.id.friends_cont);
        mFriends = (TextView) view.findViewById(R.id.friends);
        mTopicsCont = (LinearLayout) view.findViewById(R.id.topics_cont);
        mHashtagCont = (LinearLayout) view.findViewById(R.id.hashtag_cont);
        mHashtags = (TextView) view.findViewById(R.id.hashtags);
        mDtregCont = (LinearLayout) view.findViewById(R.id.dtreg_cont);
        mDtreg = (TextView) view.findViewById(R.id.dtreg);
        mRatingCont = (LinearLayout) view.findViewById(R.id.rating_cont);
        mRating = (TextView) view.findViewById(R.id.rating);
        mTopics = (TextView) view.findViewById(R.id.topics);
        mSubscribesCont = (LinearLayout) view.findViewById(R.id.subscribes_cont);
        mSubscribes = (TextView) view.findViewById(R.id.subscribes);
        mBtnProfileEdit = (Button) view.findViewById(R.id.btn_profile_edit);
        mBtnProfileIgnore = (Button) view.findViewById(R.id.btn_profile_ignore);
        mAddFriendResult = (TextView) view.findViewById(R.id.add_friend_result);
        mBtnActionCont = view.findViewById(R.id.btn_action_cont);
        mBtnProfileFriend = (Button) view.findViewById(R.id.btn_profile_friend);
        mPmSendBtn = (Button) view.findViewById(R.id.btn_send_pm);
        mPhotoBlock = (LinearLayout) view.findViewById(R.id.photo_block);
        mBtnAddPhoto = (ImageView) view.findViewById(R.id.btn_add_photo);
        mBtnEditPhoto = (ImageView) view.findViewById(R.id.btn_edit_photo);
        mBtnToModer = (Button) view.findViewById(R.id.btn_to_moder);
        mTvPhotoCt = (TextView) view.findViewById(R.id.tv_photo_ct);

        mHorizontalRecyclerView = (RecyclerView) view.findViewById(R.id.horizontal_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    /**
     * Загружаем информацию профиля
     */
    private void loadUserInfo() {
        // With neither a positive uid nor a nick, no request is sent and updateUserInfo draws the
        // anonymous placeholder because mUid is still 0.
        if ((mUid > 0) || (mNick.length() > 0)) {
            final Client user = Client.getInstance(getActivity());
            UrlRequest urlRequest = new UrlRequest("/api/user/info121.php", false, user.getAuthCookie());
            // Both parameters always go out; a missing uid is sent as "0" and a missing nick as an
            // empty value.
            urlRequest.addUrlParam("uid", "" + mUid);
            urlRequest.addUrlParam("nick", "" + mNick);
            urlRequest.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(@Nullable JSONObject data) {
                    // The reply can arrive after the fragment was detached; JSON errors and the
                    // NullPointerException or IllegalStateException raised by a missing context
                    // are swallowed with no message.
                    try {
                        mProgressBar.setVisibility(View.GONE);
                        if (data != null) {
                            // Only an "ok" result builds a new User. Any other reply leaves mUser
                            // as it was, yet updateUserInfo still runs: with mUid still 0 it draws
                            // the not-found placeholder, with a positive uid and no User it
                            // changes nothing.
                            if (data.getString("result").equals("ok")) {

                                JSONObject arr = data.getJSONObject("adata");
                                mUser = new User();
                                mUser.initJson(arr);
                                // Adopts the server's uid, which the later requests, the ownership
                                // checks and the menu all compare against.
                                mUid = mUser.getUid();
                            }
                        }
                        updateUserInfo();
                    } catch (JSONException | NullPointerException | IllegalStateException err) {
                    }

                }

                @Override
                public void onError(Integer errorCode) {
                    // Network failure hides the spinner and shows a centred connection-error
                    // toast; the profile views keep whatever they showed before.
                    try {
                        mProgressBar.setVisibility(View.GONE);
                        String msg = getString(R.string.msg_error_connection);
                        Toast t = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    } catch (NullPointerException | IllegalStateException err) {
                        //нет контекста, фрагмент вне активити
                    }
                }
            });

            // The spinner goes on before the request starts; both onComplete and onError hide it
            // again.
            mProgressBar.setVisibility(View.VISIBLE);
            urlRequest.exec();
        } else {
            updateUserInfo();
        }
    }

    /**
     * Заполняем данные о пользователе
     */
    private void updateUserInfo() {

        Client client;
        // JodaTimeAndroid.init sets up the time-zone data used by the Joda date and age
        // calculations below. If getting the client or this setup throws one of the caught
        // exceptions, the method returns before touching any view.
        try {
            client = Client.getInstance(getContext());

            JodaTimeAndroid.init(getContext());

        } catch (IllegalStateException | IllegalArgumentException err) {
            return;
        }

        // The full profile is drawn only when a uid is known and a User is loaded; otherwise the
        // else branch draws the placeholder, and only when mUid is 0.
        if (mUid > 0 && mUser != null) {
            // Posts a ClearOneNoteEvent for this uid and NoticeData.TYPE_NEW_FRIEND on the default
            // EventBus each time the profile is drawn.
            EventBus.getDefault().post(new ClearOneNoteEvent(mUid, NoticeData.TYPE_NEW_FRIEND));

            mAvaCont.setVisibility(View.VISIBLE);
            // The avatar view's tag holds a key made from the uid and avatar time; the image is
            // fetched again only when that key differs, so the redraws after each onStart or
            // action do not reload an unchanged avatar.
            if (mAva.getTag() == null || !mAva.getTag().equals(mUser.getUid() + mUser.getAvaTime())) {
                // Clears the old bitmap first so an earlier avatar is not shown while Glide loads
                // the new one.
                mAva.setImageBitmap(null);
                Glide.with(getContext())
                        .load(UrlRequest.DOMAIN + User.avaUrl(mUid, mUser.getAvaTime(), 800, false))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(mAva);
                mAva.setTag(mUser.getUid() + mUser.getAvaTime());
            }

            mAva.setOnClickListener(
                    view -> {
                        // Opens the viewer with a one-item array holding the same 800-size avatar
                        // URL that was loaded above.
                        Intent i = new Intent(getActivity(), PhotoViewActivity.class);
                        i.putExtra("fp", new String[]{UrlRequest.DOMAIN + User.avaUrl(mUid, mUser.getAvaTime(), 800, false)});
                        startActivity(i);
                    }
            );

            // The large label shows getName, while the activity title just below is set from
            // getNick.
            mNicktv.setText(mUser.getName());

            if (getActivity() != null)
                getActivity().setTitle(mUser.getNick());

            // A non-empty caption is shown; when it is empty its visibility is left as it already
            // was.
            if (mUser.getCaption().length() > 0) {
                mCaption.setText(mUser.getCaption());
                mCaption.setVisibility(View.VISIBLE);
            }

            // Three presence states: online shows the online point and text; an offline user whose
            // last-online value is 0 gets neither point and empty text; any other offline user
            // gets the offline point and the last-online date in the label.
            if (mUser.isOnline()) {
                mOnlinePoint.setVisibility(View.VISIBLE);
                mOfflinePoint.setVisibility(View.GONE);
                mOnlineText.setText(R.string.label_online_text);
            } else {

                if (mUser.getOnlineLast() == 0) {
                    mOnlinePoint.setVisibility(View.GONE);
                    mOfflinePoint.setVisibility(View.GONE);
                    mOnlineText.setText("");
                } else {
                    mOnlinePoint.setVisibility(View.GONE);
                    mOfflinePoint.setVisibility(View.VISIBLE);
                    mOnlineText.setText(
                            getContext().getString(R.string.label_online_time_text, mUser.getOnlineLastDate()));
                }
            }

            if (mUser.getPs().length() > 0) {
                mPs.setText(mUser.getPs());
                mPsCont.setVisibility(View.VISIBLE);
            } else {
                mPsCont.setVisibility(View.GONE);
            }

            if (mUser.getAbout().length() > 0) {
                mAbout.setText(mUser.getAbout());
                mAboutCont.setVisibility(View.VISIBLE);
            } else {
                mAboutCont.setVisibility(View.GONE);
            }

            // The birth date is printed as dd.MM.yyyy and followed by full years from Joda when at
            // least one year has passed. For a birth date of 15.03.1990 viewed on 10.03.2024,
            // yearsBetween gives 33 because the birthday has not come yet, so the row reads
            // 15.03.1990 (33 with the plural word from the resource).
            Date dtb = mUser.getDtb();
            if (dtb != null) {
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                String sAge = df.format(dtb);
                Calendar cldDtb = Calendar.getInstance();
                cldDtb.setTime(dtb);
                int age = Years.yearsBetween(new DateTime(dtb), DateTime.now()).getYears();
                if (age > 0)
                    sAge += " (" + getResources().getQuantityString(R.plurals.plurals_age_year, age, age) + ")";
                mAge.setText(sAge);
                mAgeCont.setVisibility(View.VISIBLE);
            } else {
                mAgeCont.setVisibility(View.GONE);
            }

            // The pregnancy row appears only for a positive week number, formatted through the
            // week_pregnancy string.
            if (mUser.getPregWeek() > 0) {
                mPregnancy.setVisibility(View.VISIBLE);
                mPregnancy.setText(getString(R.string.week_pregnancy, mUser.getPregWeek()));
                mPregnancyCont.setVisibility(View.VISIBLE);
            } else {
                mPregnancyCont.setVisibility(View.GONE);
            }

            // Clears earlier kid rows first, since this method runs on every start and after
            // actions and would otherwise add duplicates.
            mKidsList.removeAllViews();
            if (mUser.getKidsCt() > 0) {
                mKidsCont.setVisibility(View.VISIBLE);
                ArrayList<UserChildren> aKids = mUser.getAKids();
                for (int i = 0; i < aKids.size(); i++) {
                    View v = View.inflate(getContext(), R.layout.fragment_user_info_children, null);
                    UserChildren kid = aKids.get(i);

                    int gender = kid.getGender();
                    String name = kid.getName();
                    Date dtKBirst = kid.getDtb();

                    Calendar cldDtb = Calendar.getInstance();
                    cldDtb.setTime(dtKBirst);
                    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    DateTime dtKBirstR = new DateTime(dtKBirst);
                    DateTime dtNow = DateTime.now();

                    String sAge = "";
                    // Picks the largest unit that is at least one: years, then months, then days,
                    // and " кроха" when less than a day has passed. Under three years the months
                    // beyond full years are added. Example: born 10.01.2022, viewed 20.06.2023
                    // gives 1 year, then 17 months minus 12 = 5, so one year и five months in
                    // resource plurals, then the birth date in parentheses.
                    int age = Years.yearsBetween(dtKBirstR, dtNow).getYears();
                    if (age > 0) {
                        sAge += getResources().getQuantityString(R.plurals.plurals_age_year, age, age);
                        if (age < 3) {
                            //если меньше 3 лет, то добавляем месяцы сверх полных лет
                            int m = Months.monthsBetween(dtKBirstR, dtNow).getMonths() - (age * 12);
                            if (m > 0)
                                sAge += " и " + getResources().getQuantityString(R.plurals.plurals_age_month, m, m);
                        }
                    } else {
                        age = Months.monthsBetween(dtKBirstR, dtNow).getMonths();
                        if (age > 0) {
                            sAge += getResources().getQuantityString(R.plurals.plurals_age_month, age, age);
                        } else {
                            age = Days.daysBetween(dtKBirstR, dtNow).getDays();
                            if (age > 0)
                                sAge += getResources().getQuantityString(R.plurals.day_length_list, age, age);
                            else
                                sAge += " кроха";
                        }
                    }
                    sAge += " (" + df.format(dtKBirst) + ")";

                    TextView tv = (TextView) v.findViewById(R.id.title);
                    // With a name the row uses the label_kids_title_text template with name and
                    // age; an empty name shows the age text alone.
                    if (name.length() > 0) {
                        tv.setText(getString(R.string.label_kids_title_text, name, sAge));
                    } else {
                        tv.setText(sAge);
                    }

                    // Gender 1 shows the boy icon and 2 the girl icon; any other value leaves both
                    // icons as the layout set them.
                    if (gender == 1)
                        v.findViewById(R.id.image_gender_boy).setVisibility(View.VISIBLE);

                    if (gender == 2)
                        v.findViewById(R.id.image_gender_girl).setVisibility(View.VISIBLE);

                    mKidsList.addView(v);
                }
            } else {
                mKidsCont.setVisibility(View.GONE);
            }

            // The city row depends on the country code, not the city name; the flag comes from
            // CountryFlag.get and is set as text on a TextView.
            if (mUser.getCountryCode().length() > 0) {
                mInputGeo.setText(mUser.getCityName());
                mImageFlag.setText(CountryFlag.get(mUser.getCountryCode()));
                mCityCont.setVisibility(View.VISIBLE);
            } else {
                mCityCont.setVisibility(View.GONE);
            }

            // Any value other than 100000000 is taken as a UTC offset in milliseconds, and the
            // user's current clock time is shown as HH:mm. For an offset of 10800000 (three hours)
            // at 12:00 UTC the row shows 15:00. The time is computed once per redraw and does not
            // tick.
            if (mUser.getTZ() != 100000000) {
                DateTimeZone zone = DateTimeZone.forOffsetMillis(mUser.getTZ());
                DateTime now = new DateTime(zone);
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("HH:mm");
                mInputUserTime.setText(dateTimeFormatter.print(now.toLocalTime()));
                mTimeCont.setVisibility(View.VISIBLE);
            } else {
                mTimeCont.setVisibility(View.GONE);
            }

            // The friend count row opens the friend list for this user, passing nick, uid and the
            // friends list type; its text comes from label_friends with the count.
            if (mUser.getFrinedsCt() > 0) {
                mFriendsCont.setVisibility(View.VISIBLE);
                mFriendsCont.setOnClickListener(
                        view -> {
                            Intent intent = new Intent(getActivity(), UserListActivity.class);
                            intent.putExtra("nick", mUser.getNick());
                            intent.putExtra("type", UserListActivity.TYPE_FRIENDS);
                            intent.putExtra("uid", mUser.getUid());
                            startActivity(intent);
                        }
                );
                mFriends.setText(getString(R.string.label_friends, mUser.getFrinedsCt()));
            } else {
                mFriendsCont.setVisibility(View.GONE);
            }

            // The topics row opens the topic list filtered by this user's uid, with a title built
            // from the nick.
            if (mUser.getTopicsCt() > 0) {
                mTopicsCont.setVisibility(View.VISIBLE);
                mTopicsCont.setOnClickListener(
                        view -> {
                            Intent intent = new Intent(getActivity(), ForumTopicListActivity.class);
                            intent.putExtra("type", ForumTopicListActivity.TYPE_USER);
                            intent.putExtra("uid", mUid);
                            intent.putExtra("title", "Темы - " + mUser.getNick());
                            startActivity(intent);
                        }
                );
                mTopics.setText(getString(R.string.label_topics_user, mUser.getTopicsCt()));
            } else {
                mTopicsCont.setVisibility(View.GONE);
            }

            // Hashtags are linked to the forum search. A tag must start the text or follow
            // whitespace and may hold digits, Latin or Cyrillic letters and underscores; the
            // transform filter passes only group 1, the tag without '#', which is appended after
            // the encoded '%23'. For "#мама" the link becomes DOMAIN +
            // "/forum/search.php?&phrase=%23мама".
            if (!mUser.getHashtags().equals("")) {
                mHashtagCont.setVisibility(View.VISIBLE);
                mHashtags.setText(mUser.getHashtags());
                Linkify.TransformFilter transformFilter = (match, url) -> {
                    return match.group(1);
                };

                Pattern pattern = Pattern.compile("(?:^|\\s)#([0-9a-zA-Zа-яА-ЯёЁ_]+)");
                Linkify.addLinks(mHashtags, pattern, UrlRequest.DOMAIN + "/forum/search.php?&phrase=%23", null, transformFilter);
            } else {
                mHashtagCont.setVisibility(View.GONE);
            }

            // Registration date and rating are server strings shown as given, each row hidden when
            // its string is empty.
            if (!mUser.getDtreg().equals("")) {
                mDtregCont.setVisibility(View.VISIBLE);
                mDtreg.setText(mUser.getDtreg());
            } else {
                mDtregCont.setVisibility(View.GONE);
            }

            if (!mUser.getRating().equals("")) {
                mRatingCont.setVisibility(View.VISIBLE);
                mRating.setText(mUser.getRating());
            } else {
                mRatingCont.setVisibility(View.GONE);
            }

            // The favourites row opens the subscription topic list for this uid, titled with the
            // nick.
            if (mUser.getSubscribesCt() > 0) {
                mSubscribesCont.setVisibility(View.VISIBLE);
                mSubscribesCont.setOnClickListener(
                        view -> {
                            Intent intent = new Intent(getActivity(), ForumTopicListActivity.class);
                            intent.putExtra("type", ForumTopicListActivity.TYPE_SUBSCRIBE);
                            intent.putExtra("uid", mUid);
                            intent.putExtra("title", "Избранное - " + mUser.getNick());
                            startActivity(intent);
                        }
                );
                mSubscribes.setText(getString(R.string.label_subs_user_topics, mUser.getSubscribesCt()));

            } else {
                mSubscribesCont.setVisibility(View.GONE);
            }

            // Own profile: a logged-in viewer whose uid matches sees the edit button, which opens
            // the editor with REQUES_CODE_EDIT. This branch only shows the button and never hides
            // it.
            if (client.getUid() > 0 && mUid == client.getUid()) {
                mBtnProfileEdit.setVisibility(View.VISIBLE);
                mBtnProfileEdit.setOnClickListener(
                        view -> {
                            Intent intentEdit = new Intent(getActivity(), UserInfoEditorActivity.class);
                            startActivityForResult(intentEdit, REQUES_CODE_EDIT);
                        }
                );
            }

            // Another user's profile seen by a logged-in viewer. The friend state is set first: a
            // friend gets a remove button and no ignore button; a pending request dims and
            // disables the friend button and shows the sent notice; otherwise the ignore button is
            // shown except for uid 1. The ignore state, applied after, decides whether the friend
            // button is visible at all.
            if (client.getUid() > 0 && client.getUid() != mUid) {
                mAddFriendResult.setVisibility(View.GONE);
                mBtnActionCont.setVisibility(View.VISIBLE);
                if (mUser.isFriend()) {
                    mBtnProfileFriend.setText(getString(R.string.btn_rem_friend_text));
                    mBtnProfileIgnore.setVisibility(View.GONE);
                } else {
                    if (mUser.getFrinedsRequestSended()) {
                        mAddFriendResult.setText(R.string.msg_request_friends);
                        mAddFriendResult.setVisibility(View.VISIBLE);
                        mBtnProfileFriend.setAlpha(0.5f);
                        mBtnProfileFriend.setClickable(false);
                        mBtnProfileFriend.setText(R.string.content_sended_text);
                        mBtnProfileIgnore.setVisibility(View.VISIBLE);
                        mBtnToModer.setVisibility(View.VISIBLE);
                    } else {
                        if (mUser.getUid() != 1) //исключение для системы
                            mBtnProfileIgnore.setVisibility(View.VISIBLE);
                        mBtnToModer.setVisibility(View.VISIBLE);
                    }
                }
                if (mUser.isIgnor()) {
                    mBtnProfileIgnore.setText(R.string.btn_add_unignor_text);
                    mBtnProfileFriend.setVisibility(View.GONE);
                } else {
                    mBtnProfileIgnore.setText(R.string.btn_add_ignor_text);
                    mBtnProfileFriend.setVisibility(View.VISIBLE);
                }

                // The ignore button goes through showAddIgnoreDialog, which asks for confirmation
                // only when adding to the ignore list.
                mBtnProfileIgnore.setOnClickListener(
                        view -> {
                            showAddIgnoreDialog();
                        }
                );
                // The friend button goes through showRemoveFriendDialog, which confirms only a
                // removal and toggles at once otherwise.
                mBtnProfileFriend.setOnClickListener(
                        view -> {
                            showRemoveFriendDialog();
                        }
                );
                // setOnClickListener makes the button clickable again; a pending request keeps it
                // off.
                mBtnProfileFriend.setClickable(mUser.isFriend() || !mUser.getFrinedsRequestSended());
                mBtnToModer.setOnClickListener(
                        view -> {
                            showViolationDialog();
                        }
                );

                // Refreshes the follow items now that mUser is known, since the menu may have been
                // created before the reply arrived.
                updateMenu();

                mPmSendBtn.setOnClickListener(
                        view -> {
                            Intent intentPm = new Intent(getActivity(), PMDialogActivity.class);
                            intentPm.putExtra("contact_uid", mUid);
                            startActivity(intentPm);
                        }
                );

                // Private messages are allowed to friends, to uid 1 and to users who accept
                // messages from non-friends; otherwise the button is hidden and made unclickable.
                if (mUser.isFriend() || (mUser.getUid() == 1) || mUser.isAllowPMUnfriend()) {
                    mPmSendBtn.setVisibility(View.VISIBLE);
                    mPmSendBtn.setClickable(true);
                } else {
                    mPmSendBtn.setVisibility(View.GONE);
                    mPmSendBtn.setClickable(false);
                }
            }


            // The photo block's tag holds the last photo count it was built for; the strip is
            // rebuilt only when the loaded count differs, including the first time when the tag is
            // null.
            if (mPhotoBlock.getTag() == null || !mPhotoBlock.getTag().equals(mUser.getPhotoCt())) {

                mPhotoData.clear();

                mPhotoBlock.setTag(mUser.getPhotoCt());
                // The block shows when the user has photos or when a logged-in viewer looks at
                // their own profile, so the owner can reach the add button even with no photos.
                // The add and edit buttons show only for the owner, edit only when photos exist.
                if (mUser.getPhotoCt() > 0 || (client.getUid() > 0 && mUid == client.getUid())) {
                    if (mUid == client.getUid()) {
                        mBtnAddPhoto.setVisibility(View.VISIBLE);
                        mBtnEditPhoto.setVisibility(mUser.getPhotoCt() > 0 ? View.VISIBLE : View.GONE);

                        mBtnAddPhoto.setOnClickListener(
                                view -> {
                                    Intent intent = new Intent(getActivity(), UserProfileAddPhotoActivity.class);
                                    startActivity(intent);
                                }
                        );

                        mBtnEditPhoto.setOnClickListener(
                                view -> {
                                    Intent intent = new Intent(getActivity(), UserProfileEditPhotoActivity.class);
                                    Bundle bundle = new Bundle();
                                    // Hands the editor the user's photo list as a Serializable
                                    // extra under "attaches".
                                    bundle.putSerializable("attaches", mUser.getAPhoto());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                        );
                    } else {
                        mBtnAddPhoto.setVisibility(View.GONE);
                        mBtnEditPhoto.setVisibility(View.GONE);
                    }

                    mPhotoData.addAll(mUser.getAPhoto());

                    // A new adapter and horizontal layout manager are set on each rebuild; the
                    // adapter wraps mPhotoData itself.
                    RecyclerViewPhotoAdapter horizontalAdapter = new RecyclerViewPhotoAdapter(mPhotoData);
                    LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                    mHorizontalRecyclerView.setLayoutManager(horizontalLayoutManager);
                    mHorizontalRecyclerView.setAdapter(horizontalAdapter);

                    mPhotoBlock.setVisibility(View.VISIBLE);
                    // The count label uses the size of the list just filled, not getPhotoCt.
                    mTvPhotoCt.setText(getString(R.string.label_photos, mPhotoData.size()));
                    horizontalAdapter.notifyDataSetChanged();
                } else {
                    mPhotoBlock.setVisibility(View.GONE);
                }
            }
        } else {
            // Placeholder for an unresolved profile, reached when no arguments were given or when
            // a lookup left mUid at 0. The default avatar URL uses uid 0 and avatar time "0"; the
            // label says the user does not exist if a nick was asked for, and shows the anonymous
            // text otherwise.
            if (mUid == 0) {
                //зпрос отработал, нет такого пользователя
                mAva.setImageBitmap(null);
                mAvaCont.setVisibility(View.VISIBLE);
                Glide.with(getContext())
                        .load(UrlRequest.DOMAIN + User.avaUrl(0, "0", 800, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(mAva);

                if (mNick.length() > 0) {
                    mNicktv.setText(R.string.user_not_exists);
                } else {
                    mNicktv.setText(R.string.anonym);
                }
            }
        }
    }

    /**
     * Адаптер фоток пользователя
     */
    public class RecyclerViewPhotoAdapter extends RecyclerView.Adapter<RecyclerViewPhotoAdapter.MyViewHolder> {
        /**
         * The list passed in is stored as is, so with the fragment's call this is mPhotoData
         * itself.
         */
        final List<PhotoUser> horizontalList;

        public RecyclerViewPhotoAdapter(List<PhotoUser> horizontalList) {
            this.horizontalList = horizontalList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_user_info_photo_el, parent, false);

            return new MyViewHolder(itemView);
        }

        /**
         * Loads a thumbnail for this position as a Bitmap into a CustomTarget that sets it on the
         * holder's image. For a photo with path P and name N the thumbnail URL is DOMAIN + P +
         * "-x200/" + N, while the viewer below uses P + "800x800/" + N.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            Glide.with(getContext())
                    .asBitmap()
                    .load(UrlRequest.DOMAIN + horizontalList.get(position).path + "-x200/" + horizontalList.get(position).name)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            holder.imageView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });

            // A click builds the 800x800 URLs of every photo and passes the holder's position at
            // click time as "n", so the viewer opens on the tapped photo within the full set.
            holder.imageView.setOnClickListener(
                    view -> {
                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                        String[] fp = new String[horizontalList.size()];
                        for (int i = 0; i < horizontalList.size(); i++) {
                            fp[i] = UrlRequest.DOMAIN + horizontalList.get(i).path + "800x800/" + horizontalList.get(i).name;
                        }
                        intent.putExtra("fp", fp);
                        intent.putExtra("n", holder.getAdapterPosition());
                        startActivity(intent);
                    }
            );
        }

        @Override
        public int getItemCount() {
            return horizontalList.size();
        }

        /**
         * The holder keeps only the image view from the photo item layout.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;

            public MyViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.img);
            }
        }
    }

    /**
     * Добавляем в друзья или удаляем из друзей
     */
    private void addFriendToggle() {
        // Sends the friend toggle for mUid with the viewer's auth cookie; the reply's "action"
        // field says what happened, and the handler updates the buttons and mUser to match.
        final Client client = Client.getInstance(getActivity());
        UrlRequest urlRequest = new UrlRequest("/api/user/action/add_friend_toggle.php", true, client.getAuthCookie());
        urlRequest.addUrlParam("uid", "" + mUid);
        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(@Nullable JSONObject data) {
                if (data != null) {
                    try {
                        if (data.getString("result").equals("ok")) {
                            // Views are updated only while the fragment still has a view; the
                            // friend button and result text are looked up from the root view,
                            // while the ignore and PM buttons come from the fields.
                            if (UserInfoFragment.this.getView() != null) {
                                View rootView = UserInfoFragment.this.getView();
                                Button btnAddFriend = (Button) rootView.findViewById(R.id.btn_profile_friend);
                                TextView tvResult = (TextView) rootView.findViewById(R.id.add_friend_result);
                                String msg = null;
                                String action = data.getString("action");

                                // "add" means now friends, so the button offers removal, ignore
                                // hides and PM opens. "request" means a request is pending, shown
                                // like the pending state in updateUserInfo. Any other action
                                // counts as removal: PM stays only if the user accepts messages
                                // from non-friends, and ignore shows again. The default label sits
                                // before "request", but switch matching does not depend on label
                                // order.
                                switch (action) {
                                    case "add":
                                        btnAddFriend.setText(UserInfoFragment.this.getString(R.string.btn_rem_friend_text));
                                        msg = UserInfoFragment.this.getString(R.string.msg_added_to_friends);
                                        mBtnProfileIgnore.setVisibility(View.GONE);
                                        mPmSendBtn.setVisibility(View.VISIBLE);
                                        mPmSendBtn.setClickable(true);
                                        mUser.setFriend(true);
                                        break;
                                    default:
                                        btnAddFriend.setText(UserInfoFragment.this.getString(R.string.btn_add_friend_text));
                                        msg = UserInfoFragment.this.getString(R.string.msg_remover_from_friends);
                                        mUser.setFriend(false);
                                        if (!mUser.isAllowPMUnfriend()) {
                                            mPmSendBtn.setVisibility(View.GONE);
                                            mPmSendBtn.setClickable(false);
                                        }
                                        mBtnProfileIgnore.setVisibility(View.VISIBLE);
                                        break;
                                    case "request":
                                        tvResult.setText(R.string.msg_request_friends);
                                        btnAddFriend.setAlpha(0.5f);
                                        btnAddFriend.setClickable(false);
                                        btnAddFriend.setText(R.string.content_sended_text);
                                        tvResult.setVisibility(View.VISIBLE);
                                        break;
                                }

                                // msg stays null in the "request" case, where the result text view
                                // carries the notice instead of a toast.
                                if (msg != null) {
                                    Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                                    t.setGravity(Gravity.CENTER, 0, 0);
                                    t.show();
                                }
                            }
                        } else {
                            // A non-ok reply shows the server's "text" message; if that field is
                            // missing the JSONException is swallowed and nothing is shown.
                            String msg = data.getString("text");
                            Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException err) {
                    }
                }
            }

            // A connection failure only produces a toast; the buttons and mUser keep their
            // previous state.
            @Override
            public void onError(Integer errorCode) {
                try {
                    String msg = UserInfoFragment.this.getString(R.string.msg_error_connection);
                    Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                } catch (NullPointerException | IllegalStateException err) {
                }
            }
        });
        urlRequest.exec();
    }

    /**
     * Добавляем пользователя в изгнанники или убираем оттуда
     */
    private void addIgnorToggle() {
        // Sends the ignore toggle for mUid; the request carries no direction, and on success the
        // handler flips the local flag to match.
        final Client client = Client.getInstance(getActivity());
        UrlRequest urlRequest = new UrlRequest("/api/user/action/add_ignor_toggle.php", true, client.getAuthCookie());
        urlRequest.addUrlParam("uid", "" + mUid);
        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(@Nullable JSONObject data) {
                if (data != null) {
                    try {
                        if (data.getString("result").equals("ok")) {

                            String msg = UserInfoFragment.this.getString(R.string.msg_saved);
                            // The toggle flips the ignore flag; the screen and menu are redrawn
                            // from it.
                            mUser.setIgnored(!mUser.isIgnor());
                            updateUserInfo();
                            updateMenu();

                            Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        } else {
                            // On a non-ok reply the screen is redrawn from the unchanged mUser and
                            // the server's text is shown.
                            updateUserInfo();
                            String msg = data.getString("text");
                            Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException err) {
                    }
                }
            }

            @Override
            public void onError(Integer errorCode) {
                try {
                    String msg = UserInfoFragment.this.getString(R.string.msg_error_connection);
                    Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                } catch (NullPointerException | IllegalStateException err) {
                }
            }
        });
        urlRequest.exec();
    }

    /**
     * Follow toggle for mUid, reached from both follow menu items. The reply's "action" is "add"
     * for enabling, and any other value is treated as disabling with the matching message; mUser
     * is updated, then the screen and menu are redrawn so the visible menu item swaps.
     */
    private void addFollowToggle() {
        final Client client = Client.getInstance(getActivity());
        UrlRequest urlRequest = new UrlRequest("/api/user/action/add_follow.php", true, client.getAuthCookie());
        urlRequest.addUrlParam("uid", "" + mUid);
        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(@Nullable JSONObject data) {
                if (data != null) {
                    try {
                        if (data.getString("result").equals("ok")) {
                            String msg = UserInfoFragment.this.getString(R.string.msg_follow_enable_saved);
                            String action = data.getString("action");

                            if (action.equals("add")) {
                                mUser.setFollow(true);
                            } else {
                                msg = UserInfoFragment.this.getString(R.string.msg_follow_disable_saved);
                                mUser.setFollow(false);
                            }

                            updateUserInfo();
                            updateMenu();

                            Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        } else {
                            updateUserInfo();
                            String msg = data.getString("text");
                            Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException err) {
                    }
                }
            }

            @Override
            public void onError(Integer errorCode) {
                try {
                    String msg = UserInfoFragment.this.getString(R.string.msg_error_connection);
                    Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                } catch (NullPointerException | IllegalStateException err) {
                }
            }
        });
        urlRequest.exec();
    }


    /**
     * Keeps the menu and applies the profile-dependent visibility. If the profile has not loaded
     * yet the follow items are left alone here and set later through updateUserInfo.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_profile, menu);

        mMenu = menu;

        updateMenu();
    }


    /**
     * Follow items are touched only when the viewer is logged in, looks at another positive uid
     * and mUser is loaded; then exactly one of enable and disable is visible, matching isFollow.
     * The copy-link item is shown for any logged-in viewer on a positive uid, including their own
     * profile; this method never hides it.
     */
    private void updateMenu() {

        if (mMenu == null)
            return;

        Client user = Client.getInstance(getContext());
        if (user.getUid() > 0 && mUid > 0 && mUid != (Client.getInstance(getContext()).getUid())) {
            if (mUser != null) {
                if (mUser.isFollow()) {
                    mMenu.findItem(R.id.action_profile_follow_enb).setVisible(false);
                    mMenu.findItem(R.id.action_profile_follow_dsb).setVisible(true);
                } else {
                    mMenu.findItem(R.id.action_profile_follow_enb).setVisible(true);
                    mMenu.findItem(R.id.action_profile_follow_dsb).setVisible(false);
                }
            }
        }

        if (user.getUid() > 0 && mUid > 0) {
            mMenu.findItem(R.id.action_profile_link).setVisible(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Both follow items lead to the same toggle, so which one was tapped does not matter; the
        // server reply sets the new state.
        switch (menuItem.getItemId()) {

            case R.id.action_profile_follow_enb:
            case R.id.action_profile_follow_dsb:
                showAddFollowDialog();
                return true;

            case R.id.action_profile_link:
                // The nick is known only once the profile has loaded.
                if (getContext() != null && mUser != null) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // The clip is '@' followed by the nick; the char joins the String by
                        // concatenation, so the nick anna gives "@anna".
                        ClipData clip = ClipData.newPlainText("elbedex_link_profile", '@' + mUser.getNick());
                        clipboard.setPrimaryClip(clip);

                        String msg = getString(R.string.msg_nick_copied_biffer);
                        Toast t = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                }
                return true;

            // The toolbar home item acts as the back button of the hosting activity.
            case android.R.id.home:
                if (getActivity() != null)
                    getActivity().onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Диалог удаления или добавления в друзья
     */
    private void showRemoveFriendDialog() {
        // A user who is not a friend is toggled at once with no confirmation; only removal of an
        // existing friend asks first. The dialog uses the theme from ChangeTheme.getStylesDialog,
        // and the cancel button and dismissal do nothing.
        if (mUser == null) return;
        if (!mUser.isFriend()) {
            addFriendToggle();
            return;
        }

        if (getActivity() == null)
            return;

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
        adb.setTitle(R.string.remove_friend_confirm_title);
        adb.setMessage(R.string.remove_friend_confirm_msg);
        adb.setPositiveButton(R.string.remove_friend_confirm_yes, (d, i) -> {
            addFriendToggle();
        });
        adb.setNegativeButton(R.string.remove_friend_confirm_cancel, (d, i) -> {
        });
        adb.setCancelable(true);
        adb.setOnCancelListener(d -> {
        });
        adb.show();
    }

    /**
     * Диалог нарушения пользователя
     */
    private void showViolationDialog() {
        // The dialog has a title and yes or cancel buttons but no message; cancelling does
        // nothing.
        if (mUser == null) return;

        if (getActivity() == null)
            return;

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
        adb.setTitle(R.string.user_violation_confirm_title);
        // Yes sends the violation request for mUid; any reply with a "text" field is toasted and
        // the hosting activity is finished, whatever the result value. A reply without "text" is
        // swallowed and the screen stays.
        adb.setPositiveButton(R.string.user_violation_confirm_yes, (d, i) -> {
            final Client client = Client.getInstance(getActivity());
            UrlRequest urlRequest = new UrlRequest("/api/user/action/violation.php", true, client.getAuthCookie());
            urlRequest.addUrlParam("uid", "" + mUid);
            urlRequest.addEventHandler(new IRequestEvent() {
                @Override
                public void onComplete(@Nullable JSONObject data) {
                    if (data != null) {
                        try {
                            String msg = data.getString("text");
                            Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();

                            UserInfoFragment.this.getActivity().finish();

                        } catch (JSONException | NullPointerException | IllegalStateException err) {
                        }
                    }
                }

                @Override
                public void onError(Integer errorCode) {
                    try {
                        String msg = UserInfoFragment.this.getString(R.string.msg_error_connection);
                        Toast t = Toast.makeText(UserInfoFragment.this.getContext(), msg, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    } catch (NullPointerException | IllegalStateException err) {
                    }
                }
            });
            urlRequest.exec();
        });
        adb.setNegativeButton(R.string.user_violation_confirm_cancel, (d, i) -> {
        });
        adb.setCancelable(true);
        adb.setOnCancelListener(d -> {
        });
        adb.show();
    }

    /**
     * Диалоговое окно для добавления пользователя в ганоры
     */
    private void showAddIgnoreDialog() {
        // Removing someone from the ignore list happens at once; only adding asks for
        // confirmation.
        if (mUser == null) return;

        if (mUser.isIgnor()) {
            addIgnorToggle();
            return;
        }

        if (getActivity() == null) return;

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
        adb.setTitle(R.string.add_ignore_confirm_title);
        adb.setMessage(R.string.add_ignore_confirm_msg);
        adb.setPositiveButton(R.string.add_ignore_confirm_yes, (d, i) -> {
            addIgnorToggle();
        });
        adb.setNegativeButton(R.string.add_ignore_confirm_cancel, (d, i) -> {
        });
        adb.setCancelable(true);
        adb.setOnCancelListener(d -> {
        });
        adb.show();
    }

    /**
     * Подписка на пользователя или отписка от него
     */
    private void showAddFollowDialog() {
        // No dialog is shown here: with a loaded profile the follow toggle is sent directly.
        if (mUser == null) return;
        addFollowToggle();
    }

}
