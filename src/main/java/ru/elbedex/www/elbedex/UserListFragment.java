/*
 * Shows one of three server-side user lists, chosen by the "type" argument (friends, black list or
 * hidden list), optionally for the user given by "uid". onCreate reads the arguments and creates
 * the lists, and onCreateView hands the shown list to the adapter. onStart fetches the users,
 * fills both lists sorted by nick, and the search box then narrows the shown list out of the full
 * one. On black and hidden lists each row has a button that asks the server to drop that user and,
 * on success, removes the user from both lists; tapping a row opens that user's info screen.
 */
package ru.elbedex.www.elbedex;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;

public class UserListFragment extends Fragment {
    /**
     * Argument keys; onCreate reads the same literal strings "uid" and "type", so these must stay
     * equal to them.
     */
    public static final String UID = "uid";
    public static final String TYPE = "type";
    /**
     * Any other type value, including 0 when no arguments are given, makes onStart send nothing
     * and leaves the row buttons hidden.
     */
    private static final int TYPE_FRIENDS = 1;
    private static final int TYPE_BLACK_LIST = 2;
    private static final int TYPE_HIDDEN_LIST = 3;

    /**
     * The filtered list the adapter shows; the adapter holds this same object, so it is cleared
     * and refilled, never reassigned.
     */
    private ArrayList<User> mUserList;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    private ProgressBar mIvLoader;
    private ScrollView mNoUserCont;
    /**
     * Kept lower-cased; an empty string means every user matches.
     */
    private String mSearchText = "";
    /**
     * Every loaded user in nick order, the source that searchNew filters from.
     */
    private ArrayList<User> mUserListFull;

    /**
     * 0 means no "uid" parameter is sent with the list request.
     */
    int mUid = 0;
    int mType = 0;

    /**
     * Set on the first onStart, so later starts skip the request; a failed request clears it. The
     * black list ignores it.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_friend_list,
                container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // onCreate runs before onCreateView, so mUserList already exists here and the adapter
        // shares it.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mUserList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mRecyclerViewAdapter);

        mIvLoader = view.findViewById(R.id.progress_bar);
        mNoUserCont = view.findViewById(R.id.no_user_cont);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Setting loaded before the request means a restart while a request is still pending sends
        // no second request, except for the black list.
        if(loaded && mType != TYPE_BLACK_LIST) return;
        loaded = true;

        String url = "";
        switch (mType) {
            case TYPE_FRIENDS:
                url = "/api/user/friend_list.php";
                break;
            case TYPE_BLACK_LIST:
                url = "/api/user/black_list.php";
                break;
            case TYPE_HIDDEN_LIST:
                url = "/api/user/hidden_user_list.php";
                break;
            default:
                // loaded is already true at this point, so an unknown type never retries.
                return;
        }

        mIvLoader.setVisibility(View.VISIBLE);
        UrlRequest urlRequest = new UrlRequest(url, false, Client.getInstance(getContext()).getAuthCookie());
        // Only positive ids are sent; with mUid 0 the server gets no "uid" parameter.
        if (mUid > 0) urlRequest.addUrlParam("uid", ""+mUid);

        urlRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                mIvLoader.setVisibility(View.GONE);
                // Parse errors and failures to reach the views are swallowed, leaving the lists in
                // whatever state they had reached.
                try {
                    if (json != null) {
                        // Success needs result "ok" and an "adata" array; "ok" without "adata"
                        // also falls to the else branch, which shows the server's "text".
                        if (json.getString("result").equals("ok") && json.has("adata")) {
                            // An empty "adata" clears the lists and shows the no-users
                            // placeholder.
                            if (json.optJSONArray("adata").length() > 0) {
                                mNoUserCont.setVisibility(View.GONE);
                                // Both lists are cleared first so a reload does not duplicate
                                // users; mUserList is refilled unfiltered, whatever mSearchText
                                // holds.
                                mUserList.clear();
                                mUserListFull.clear();
                                for (int i = 0; i < json.optJSONArray("adata").length(); i++) {
                                    JSONObject jdata = json.optJSONArray("adata").getJSONObject(i);
                                    User friend = new User();
                                    friend.initJson(jdata);
                                    mUserList.add(friend);
                                    mUserListFull.add(friend);
                                }
                                // Case-insensitive order by nick, for example "alice", "Bob",
                                // "carl"; searchNew keeps this order because it walks
                                // mUserListFull front to back.
                                Collections.sort(mUserList, (u1, u2) -> u1.getNick().compareToIgnoreCase(u2.getNick()));
                                Collections.sort(mUserListFull, (u1, u2) -> u1.getNick().compareToIgnoreCase(u2.getNick()));
                                mRecyclerViewAdapter.notifyDataSetChanged();
                            } else {
                                mUserList.clear();
                                mUserListFull.clear();
                                mRecyclerViewAdapter.notifyDataSetChanged();
                                mNoUserCont.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String result = json.getString("text");
                            Toast toast = Toast.makeText(getContext(), result, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                }
            }

            @Override
            public void onError(Integer code) {
                // The next start tries again.
                loaded = false;
                try {
                    mIvLoader.setVisibility(View.GONE);
                    // Fragment.getString throws IllegalStateException when the fragment is
                    // detached, which the catch absorbs.
                    String result = getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), result, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignored) {
                }
            }
        });
        urlRequest.exec();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initializing variables
        mUserList = new ArrayList<>();
        mUserListFull = new ArrayList<>();
        // Without this the fragment's onCreateOptionsMenu is not called and no search box appears.
        setHasOptionsMenu(true);
        mUid = 0;
        mType = 0;
        if (getArguments() != null) {
            mUid = getArguments().getInt("uid");
            mType = getArguments().getInt("type");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_user_list, menu);

        // The menu is inflated before this check, so the search item still shows even when no
        // activity is attached, just with no search behaviour.
        if (getActivity() == null) return;

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // Assumes menu_user_list has an action_search item whose action view is a SearchView.
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering happens on each keystroke; a cleared box gives "" and brings back
                    // every user.
                    mSearchText = newText.toLowerCase();
                    searchNew();
                    // Returning false leaves the SearchView's default handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        }
    }

    /**
     * Rebuilds the shown list from the full one, keeping users whose lower-cased nick contains the
     * query; for example "an" keeps "Anna" and "Ivan" but not "Olga". With no users loaded yet, it
     * does nothing and the query is only stored.
     */
    private void searchNew() {
        if (mUserListFull.size() > 0) {
            mUserList.clear();
            for (int mUserListI = 0; mUserListI < mUserListFull.size(); mUserListI++) {
                if (mSearchText.equals("") || mUserListFull.get(mUserListI).getNick().toLowerCase().contains(mSearchText)) {
                    mUserList.add(mUserListFull.get(mUserListI));
                }
            }
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a "del" action for uid to the endpoint that matches mType; friends and any other type
     * send nothing. On "ok" every entry with that uid is dropped from both lists.
     */
    private void removeUser(int uid){
        if(getActivity() == null) return;

        String url = "";
        Client client = Client.getInstance(getActivity());
        switch (mType) {
            case TYPE_BLACK_LIST:
                url = "/api/user/action/add_ignor_toggle.php";
                break;
            case TYPE_HIDDEN_LIST:
                url = "/api/user/action/hide_users_topics.php";
                break;
            default:
                return;
        }

        UrlRequest restRequest = new UrlRequest(url, true, client.getAuthCookie());
        restRequest.addUrlParam("uid", ""+uid);
        restRequest.addUrlParam("action", "del");

        restRequest.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                if (json != null)
                    try {
                        if (json.getString("result").equals("ok")) {
                            // Walking backwards keeps the indices of unchecked items valid after a
                            // removal.
                            for(int i = mUserListFull.size()-1; i >= 0; i--){
                                if(mUserListFull.get(i).getUid() == uid){
                                    mUserListFull.remove(i);
                                }
                            }
                            for(int i = mUserList.size()-1; i >= 0; i--){
                                if(mUserList.get(i).getUid() == uid){
                                    mUserList.remove(i);
                                    // Positions refer to mUserList, the adapter's list, so each
                                    // removed row gets an animated removal rather than a full
                                    // refresh.
                                    mRecyclerViewAdapter.notifyItemRemoved(i);
                                }
                            }
                        } else {
                            String result = json.getString("text");
                            // A null activity here throws NullPointerException, which the catch
                            // absorbs.
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                    }
            }

            @Override
            public void onError(Integer code) {
                try {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.msg_error_connection), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignored) {
                }
            }
        });
        restRequest.exec();
    }

    /*
    ADAPTER
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {
        /**
         * Same object as the fragment's mUserList, so the fragment's clear, add and remove calls
         * are what the adapter displays after a notify call.
         */
        final ArrayList<User> mUserList;
        final Context mContext;

        RecyclerViewAdapter(Context context, ArrayList<User> userList) {
            this.mContext = context;
            this.mUserList = userList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_user_list_element_simple_with_button, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MyViewHolder viewHolder = (MyViewHolder) holder;
            User user = mUserList.get(position);

            // The avatar view is optional in the row layout, so loading is skipped when it is
            // absent.
            if(viewHolder.ava != null){
                // Cancels any load still pending for this recycled view so a previous user's
                // avatar cannot land on this row.
                Glide.with(getContext()).clear(viewHolder.ava);
                Glide.with(getContext())
                        .load(UrlRequest.DOMAIN + User.avaUrl(user.getUid(), user.getAvaTime(), 100))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(viewHolder.ava);
            }

            viewHolder.nick.setText(user.getNick());

            // Three states: online; getOnlineLast of 0 shows no status at all; otherwise the
            // last-seen date.
            if (user.isOnline()) {
                viewHolder.img_online.setVisibility(View.VISIBLE);
                viewHolder.img_offline.setVisibility(View.GONE);
                viewHolder.text_online.setText(R.string.label_online_text);
            } else if (user.getOnlineLast() == 0){
                viewHolder.img_online.setVisibility(View.GONE);
                viewHolder.img_offline.setVisibility(View.GONE);
                viewHolder.text_online.setText("");
            } else {
                viewHolder.img_online.setVisibility(View.GONE);
                viewHolder.img_offline.setVisibility(View.VISIBLE);
                viewHolder.text_online.setText(getContext().getString(R.string.label_online_time_text, user.getOnlineLastDate()));
            }

            // The button is only set up for black and hidden lists; for friends it keeps its
            // visibility from the layout.
            if(mType == TYPE_BLACK_LIST || mType == TYPE_HIDDEN_LIST){
                viewHolder.btn.setVisibility(View.VISIBLE);
                viewHolder.btn.setText(getContext().getText(R.string.btn_rem_user_text));
                viewHolder.btn.setOnClickListener((v) -> {
                    // The listener captures this binding's user and is replaced on each rebind, so
                    // a recycled row removes the user it now shows.
                    removeUser(user.getUid());
                });
            }
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }

        User getItem(int id) {
            return mUserList.get(id);
        }

        /**
         * The whole row is clickable and opens the info screen of the user at the row's current
         * position.
         */
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView nick;
            final ImageView img_online;
            final ImageView img_offline;
            final TextView text_online;
            final ImageView ava;
            final Button btn;

            MyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                nick = itemView.findViewById(R.id.nick);
                img_online = itemView.findViewById(R.id.img_online);
                img_offline = itemView.findViewById(R.id.img_offline);
                text_online = itemView.findViewById(R.id.text_online);
                ava = itemView.findViewById(R.id.ava);
                btn = itemView.findViewById(R.id.btn);
            }

            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                // A row being removed or rebound has no position.
                if (position == RecyclerView.NO_POSITION) return;
                // Looks the user up by the current adapter position rather than the position at
                // bind time, so clicks stay correct after removals.
                User user = mRecyclerViewAdapter.getItem(position);
                Intent intent = new Intent(getContext(), UserInfoActivity.class);
                intent.putExtra("uid", user.getUid());
                getContext().startActivity(intent);
            }
        }
    }
}
