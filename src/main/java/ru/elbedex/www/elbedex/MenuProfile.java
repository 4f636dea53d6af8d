/*
 * Drives the profile menu fragment, whose rows open other activities and whose content switches
 * between a signed-in and a signed-out layout. onCreateView stores the rows and toggle icons in
 * fields, onViewCreated attaches the click handlers that never change, and update() reads Client
 * and ChangeTheme to set row visibility, nick, avatar, the friend-request badge and the theme and
 * sound toggles. update runs from onStart, whenever the fragment is shown again, when the
 * friend-request count is set and after each sound toggle. It uses the stored fields, so it relies
 * on onCreateView having run.
 */
package ru.elbedex.www.elbedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import ru.elbedex.www.elbedex.net.UrlRequest;

public class MenuProfile extends Fragment {

    private LinearLayout mMyLikesCont;
    private LinearLayout mMyBookmarksCont;
    private LinearLayout mProfileCont;
    private LinearLayout mFriendsCont;
    private LinearLayout mUserSearchCont;
    private LinearLayout mSettingsCont;
    private LinearLayout mSharreCont;
    private LinearLayout mBugCont;
    private LinearLayout mAboutCont;
    private LinearLayout mRulesCont;

    /**
     * Pending friend-request count shown as a badge by update; 0 keeps the badge hidden. Set only
     * through setFriendsRequestCt.
     */
    private int mFriendsRequestCt = 0;

    /**
     * Only one icon of each pair is visible at a time; update picks which one from the current
     * setting.
     */
    private ImageView mBtnSoundOn;
    private ImageView mBtnSoundOff;

    private ImageView mBtnNight;
    private ImageView mBtnDay;

    @Override
    public void onStart() {
        super.onStart();

        update();
    }
    /**
     * A fragment switched with hide/show does not get onStart again, so the menu is refreshed here
     * each time it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            update();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is added to the container by the
        // fragment framework, not by the inflater.
        View rootView = inflater.inflate(R.layout.fragment_menu_profile, container, false);

        mMyLikesCont      = rootView.findViewById(R.id.my_likes_cont);
        mMyBookmarksCont  = rootView.findViewById(R.id.my_bookmarks_cont);
        mProfileCont      = rootView.findViewById(R.id.profile_cont);
        mFriendsCont      = rootView.findViewById(R.id.friends_cont);
        mUserSearchCont   = rootView.findViewById(R.id.user_search_cont);
        mSettingsCont     = rootView.findViewById(R.id.settings_cont);
        mSharreCont       = rootView.findViewById(R.id.sharre_cont);
        mBugCont          = rootView.findViewById(R.id.bug_cont);
        mAboutCont        = rootView.findViewById(R.id.about_cont);
        mRulesCont        = rootView.findViewById(R.id.rules_cont);

        mBtnSoundOn       = rootView.findViewById(R.id.btn_sound_on);
        mBtnSoundOff      = rootView.findViewById(R.id.btn_sound_off);
        mBtnNight         = rootView.findViewById(R.id.btn_night);
        mBtnDay           = rootView.findViewById(R.id.btn_day);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Профиль
        view.findViewById(R.id.profile_btn).setOnClickListener(v -> {
            // A signed-in user opens their own profile by uid; otherwise the tap leads to the
            // sign-in screen.
            if (Client.getInstance(getContext()).isAuthed()) {
                Intent intent = new Intent(getContext(), UserInfoActivity.class);
                intent.putExtra("uid", Client.getInstance(getContext()).getUid());
                startActivity(intent);
            } else {
                startActivity(new Intent(getContext(), UserAuthActivity.class));
            }
        });

        //Мои лайки
        mMyLikesCont.setOnClickListener(v -> startActivity(new Intent(getContext(), ForumTopicListMyLikesActivity.class)));
        //Мои закладки
        mMyBookmarksCont.setOnClickListener(v -> startActivity(new Intent(getContext(), ForumTopicListMyBookmarksActivity.class)));
        //Друзья
        mFriendsCont.setOnClickListener(v -> {
            // Opens the friends list for the signed-in user's uid; update hides this row when
            // nobody is signed in.
            Intent intent = new Intent(getActivity(), UserListActivity.class);
            intent.putExtra("type", UserListActivity.TYPE_FRIENDS);
            intent.putExtra("uid", Client.getInstance(getContext()).getUid());

            startActivity(intent);
        });
        //Поиск пользователей
        mUserSearchCont.setOnClickListener(v -> startActivity(new Intent(getContext(), UserSearchActivity.class)));
        //Настройки
        mSettingsCont.setOnClickListener(v -> startActivity(new Intent(getContext(), SettingsActivity.class)));
        //Поделиться
        mSharreCont.setOnClickListener(v -> {
            // Hands plain text to any app that accepts ACTION_SEND, letting the user pick one
            // through a chooser titled with msg_share.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Приложение Девчули в Google Play: https://play.google.com/store/apps/details?id=ru.elbedex.www.elbedex \n\nAppStore: https://itunes.apple.com/us/app/%D0%B4%D0%B5%D0%B2%D1%87%D1%83%D0%BB%D0%B8/id1339281885 ");
            startActivity(Intent.createChooser(sendIntent, getString( R.string.msg_share )));
        });
        //Сообщить о ошибке
        mBugCont.setOnClickListener(v -> startActivity(new Intent(getContext(), BugReportActivity.class)));
        //О сайте
        mAboutCont.setOnClickListener(v -> startActivity(new Intent(getContext(), AboutActivity.class)));
        //Правила сайта
        mRulesCont.setOnClickListener(v -> startActivity(new Intent(getContext(), RulesActivity.class)));
    }

    /**
     * Re-applies Client state to the view. It returns early when there is no view yet or any more,
     * so a count passed to setFriendsRequestCt at that point is kept in the field and shown on the
     * next call.
     */
    void update() {
        Client client = Client.getInstance(getContext());
        View rootView = getView();
        if (rootView == null) return;

        if (client.isAuthed()) {
            mSettingsCont.setVisibility(View.VISIBLE);
            mUserSearchCont.setVisibility(View.VISIBLE);
            mProfileCont.setVisibility(View.VISIBLE);
            mFriendsCont.setVisibility(View.VISIBLE);
            mMyLikesCont.setVisibility(View.VISIBLE);
            mMyBookmarksCont.setVisibility(View.VISIBLE);
            mSharreCont.setVisibility(View.VISIBLE);

            // Being signed in does not guarantee a loaded user object; when it is null, nick and
            // avatar keep whatever they showed before.
            if (client.getUser() != null) {
                ((TextView) rootView.findViewById(R.id.nick)).setText(client.getUser().getNick());

                // The avatar address is UrlRequest.DOMAIN followed by the path User.avaUrl builds
                // from uid, avatar time and the size 100.
                Glide.with(getContext())
                        .load(UrlRequest.DOMAIN + User.avaUrl(client.getUid(), client.getUser().getAvaTime(), 100))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(((ImageView) rootView.findViewById(R.id.ava)));
            }

            rootView.findViewById(R.id.open_profile_txt).setVisibility(View.VISIBLE);

            // For example, a count of 3 shows the badge with menu_friend_ct formatted with 3,
            // while 0 or a negative count hides it.
            if (mFriendsRequestCt > 0) {
                rootView.findViewById(R.id.friends_ct).setVisibility(View.VISIBLE);

                ((TextView) rootView.findViewById(R.id.friends_ct)).setText(getString(R.string.menu_friend_ct, mFriendsRequestCt));
            } else {
                rootView.findViewById(R.id.friends_ct).setVisibility(View.GONE);
            }

            //Включение ночного/дневного режима
            mBtnNight.setVisibility(ChangeTheme.getTheme() == ChangeTheme.THEME_DARK ? View.GONE : View.VISIBLE);
            // In the dark theme only the day icon shows, otherwise only the night icon, so a tap
            // always switches to the other theme.
            mBtnDay.setVisibility(ChangeTheme.getTheme() == ChangeTheme.THEME_DARK ? View.VISIBLE : View.GONE);
            // These listeners are set again on every update, each one replacing the previous one.
            mBtnNight.setOnClickListener(v -> ChangeTheme.changeNight(getActivity(), true));
            mBtnDay.setOnClickListener(v -> ChangeTheme.changeNight(getActivity(), false));

            //Включить/Выключить звуковые уведомления
            mBtnSoundOn.setVisibility(client.getNoticeSoundEnabled() ? View.VISIBLE : View.GONE);
            mBtnSoundOff.setVisibility(!client.getNoticeSoundEnabled() ? View.VISIBLE : View.GONE);

            // The sound-on icon turns sound off. The call to update swaps which icon is visible
            // right after the setting changes.
            mBtnSoundOn.setOnClickListener(v -> {
                client.setNoticeSoundEnabled(false);
                String sReport = getString(R.string.msg_sound_off);
                Toast.makeText(getContext(), sReport, Toast.LENGTH_SHORT).show();
                update();
            });
            mBtnSoundOff.setOnClickListener(v -> {
                client.setNoticeSoundEnabled(true);
                String sReport = getString(R.string.msg_sound_on);
                Toast.makeText(getContext(), sReport, Toast.LENGTH_SHORT).show();
                update();
            });
        } else {
            // Signed-out branch: mProfileCont is not among the hidden rows, and the badge, profile
            // text and toggle icons keep their previous visibility.
            mSettingsCont.setVisibility(View.GONE);
            mUserSearchCont.setVisibility(View.GONE);
            mFriendsCont.setVisibility(View.GONE);
            mMyLikesCont.setVisibility(View.GONE);
            mMyBookmarksCont.setVisibility(View.GONE);
            mSharreCont.setVisibility(View.GONE);

            ((TextView) rootView.findViewById(R.id.nick)).setText( R.string.msg_you_no_auth );

            ((ImageView) rootView.findViewById(R.id.ava)).setImageResource( R.drawable.logo_img );
        }
    }

    /**
     * Stores the count and redraws right away; the value also survives until the view exists, see
     * update.
     */
    public void setFriendsRequestCt(int mFriendsRequestCt) {
        this.mFriendsRequestCt = mFriendsRequestCt;

        update();
    }
}
