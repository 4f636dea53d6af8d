/*
 * Hosts the forum's swipeable tabs and keeps the tab strip and the page pager in step, telling
 * each page through ForumTabSelected when it is shown or left. Which pages exist depends on
 * whether the client is logged in, and tabs and pages are added in the same order so a tab
 * position doubles as a page index. It also keeps three static lists of changed topics: addChanged
 * puts a topic into all three, and each getter hands back its list once and then empties it. Those
 * lists are null until onCreate runs, and a later onCreate replaces them, dropping anything still
 * pending.
 */
package ru.elbedex.www.elbedex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.elbedex.www.elbedex.adapters.MainFragmentPagerAdapter;
import ru.elbedex.www.elbedex.forum.Topic;
import ru.elbedex.www.elbedex.user.Client;

public class ForumFragment extends Fragment{

    /**
     * Each list holds at most one entry per topic id as long as topics arrive only through
     * addChanged.
     */
    public static ArrayList<Topic> achengedNews;
    public static ArrayList<Topic> achengedSubs;
    public static ArrayList<Topic> achengedLast;
    private ViewPager mViewPager;

    public ForumFragment() {
        super();
    }

    /**
     * Drops the first earlier entry with the same id from each list, then appends the new topic,
     * so the latest copy sits at the end.
     */
    public static void addChanged(Topic topic){
        try {
            for (int i = 0; i< achengedNews.size(); i++){
                if (achengedNews.get(i).getId() == topic.getId()) {
                    achengedNews.remove(i);
                    break;
                }
            }

            for (int i = 0; i< achengedSubs.size(); i++){
                if (achengedSubs.get(i).getId() == topic.getId()) {
                    achengedSubs.remove(i);
                    break;
                }
            }

            for (int i = 0; i< achengedLast.size(); i++){
                if (achengedLast.get(i).getId() == topic.getId()) {
                    achengedLast.remove(i);
                    break;
                }
            }

            achengedNews.add(topic);
            achengedSubs.add(topic);
            achengedLast.add(topic);
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Returns a copy and clears the stored list, so each change is handed out only once.
     */
    public static ArrayList<Topic> getAchengedNews(){
        try{
            ArrayList<Topic> tmp = new ArrayList<>(achengedNews);
            achengedNews.clear();
            return tmp;
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    public static ArrayList<Topic> getAchengedSubs(){
        try{
            ArrayList<Topic> tmp = new ArrayList<>(achengedSubs);
            achengedSubs.clear();
            return tmp;
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Unlike the other two getters, this one also returns null when the list has not been created
     * yet.
     */
    public static ArrayList<Topic> getAchengedLast(){
        try{
            ArrayList<Topic> tmp = new ArrayList<>(achengedLast);
            achengedLast.clear();
            return tmp;
        } catch (NullPointerException | IllegalStateException ignored) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        achengedNews = new ArrayList<>();
        achengedSubs = new ArrayList<>();
        achengedLast = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_forum, container, false);

        TabLayout tabLayout = v.findViewById(R.id.tab_layout);

        // Tabs are only built here; one is shown only when addTab runs below, alongside the page
        // it stands for.
        TabLayout.Tab tabSubscribe = tabLayout.newTab();
        tabSubscribe.setCustomView(R.layout.tab_custom_view);
        if(tabSubscribe.getCustomView() != null) {
            TextView titleSubscribe = tabSubscribe.getCustomView().findViewById(R.id.title);
            titleSubscribe.setText(R.string.tab_subscribe);
        }

        TabLayout.Tab tabAll = tabLayout.newTab();
        tabAll.setCustomView(R.layout.tab_custom_view);
        if(tabAll.getCustomView() != null) {
            TextView titleAll = tabAll.getCustomView().findViewById(R.id.title);
            titleAll.setText(R.string.tab_all);
        }

        TabLayout.Tab tabNews = tabLayout.newTab();
        tabNews.setCustomView(R.layout.tab_custom_view);
        if(tabNews.getCustomView() != null) {
            TextView titleNews = tabNews.getCustomView().findViewById(R.id.title);
            titleNews.setText(R.string.tab_news);
        }

        TabLayout.Tab tabSearch = tabLayout.newTab();
        tabSearch.setCustomView(R.layout.tab_custom_view);
        if(tabSearch.getCustomView() != null) {
            TextView titleSearch = tabSearch.getCustomView().findViewById(R.id.title);
            titleSearch.setText(R.string.tab_search);
        }

        TabLayout.Tab tabCat = tabLayout.newTab();
        tabCat.setCustomView(R.layout.tab_custom_view);
        if(tabCat.getCustomView() != null) {
            TextView titleCat = tabCat.getCustomView().findViewById(R.id.title);
            titleCat.setText(R.string.tab_cat);
        }

        TabLayout.Tab tabMy = tabLayout.newTab();
        tabMy.setCustomView(R.layout.tab_custom_view);
        if(tabMy.getCustomView() != null) {
            TextView titleMy = tabMy.getCustomView().findViewById(R.id.title);
            titleMy.setText(R.string.tab_my);
        }

        TabLayout.Tab tabTopUsers = tabLayout.newTab();
        tabTopUsers.setCustomView(R.layout.tab_custom_view);
        if(tabTopUsers.getCustomView() != null) {
            TextView titleTopUsers = tabTopUsers.getCustomView().findViewById(R.id.title);
            titleTopUsers.setText(R.string.tab_top_users);
        }



        // Create an adapter that knows which fragment should be shown on each page
        mViewPager = v.findViewById(R.id.view_pager);
        // Keeps one page on each side of the current page alive.
        mViewPager.setOffscreenPageLimit(1);
        List<Fragment> fragments = new ArrayList<>();

        Client c = Client.getInstance(getContext());

        // A logged-in client gets seven pages: news, subscriptions, all, search, my topics,
        // categories, top users. A guest gets four: all, search, categories, top users.
        if(c.isAuthed()) {
            NewsFragment newsFragment = new NewsFragment();
            // Whichever page lands at position 0 is flagged as selected, since no tab selection
            // event announces the first page.
            newsFragment.mSelected = true;
            fragments.add(newsFragment);
            tabLayout.addTab(tabNews);
        }
        if(c.isAuthed()) {
            tabLayout.addTab(tabSubscribe);
            fragments.add(new ForumTopicListUpdatesFragment());
        }
        ForumTopicListLastFragment ltrf = new ForumTopicListLastFragment();
        if(!c.isAuthed()) ltrf.mSelected = true;
        fragments.add(ltrf);
        tabLayout.addTab(tabAll);
        fragments.add(new ForumTopicListSearchFragment());
        tabLayout.addTab(tabSearch);
        if(c.isAuthed()) {
            ForumTopicListUserFragment ftluf = new ForumTopicListUserFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("uid", c.getUid());
            bundle.putInt("show_top_btn_resource", R.layout.fragment_topic_list_button_add);
            ftluf.setArguments(bundle);
            fragments.add(ftluf);
            tabLayout.addTab(tabMy);
        }
        fragments.add(new ForumCatFragment());
        tabLayout.addTab(tabCat);
        fragments.add(new UserTopListFragment());
        tabLayout.addTab(tabTopUsers);

        // Every page in this list is later cast to ForumTabSelected, so each must implement it.
        MainFragmentPagerAdapter adapter = new MainFragmentPagerAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Swipes move the tab indicator, and the tab listener below moves the pager when a tab is
        // tapped.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());

                // The pager has already moved; only the page notification is skipped once the
                // activity is gone.
                if (getActivity() == null) return;

                MainFragmentPagerAdapter adapter = (MainFragmentPagerAdapter) mViewPager.getAdapter();
                if(adapter != null) {
                    ForumTabSelected fragment = (ForumTabSelected) adapter.getItem(tab.getPosition());
                    fragment.tabSelected();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                MainFragmentPagerAdapter adapter = (MainFragmentPagerAdapter) mViewPager.getAdapter();
                if(adapter != null){
                    ForumTabSelected fragment = (ForumTabSelected) adapter.getItem(tab.getPosition());
                    fragment.tabDeselected();
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //not used
            }
        });
        mViewPager.setCurrentItem(0);

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        MainFragmentPagerAdapter adapter = (MainFragmentPagerAdapter) mViewPager.getAdapter();

        if(adapter != null) {
            if (hidden) {
                ForumTabSelected fragment = (ForumTabSelected) adapter.getItem(mViewPager.getCurrentItem());
                fragment.tabDeselected();
            } else {
                ForumTabSelected fragment = (ForumTabSelected) adapter.getItem(mViewPager.getCurrentItem());
                fragment.tabSelected();
            }
        }
    }

    /**
     * Callbacks a forum page receives when its tab becomes current or stops being current,
     * including when the forum itself is hidden or shown.
     */
    public interface ForumTabSelected{
        void tabSelected();
        void tabDeselected();
    }
}
