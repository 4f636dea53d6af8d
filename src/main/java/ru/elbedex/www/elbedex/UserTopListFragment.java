/*
 * Shows a ranked list of users fetched from the server's top-list endpoint, plus a final row whose
 * button lets the signed-in client take themselves out of the ranking or back into it. onStart
 * calls update, which sends the request and, on a good reply, refills mUserList in place and
 * notifies the adapter. The adapter reads that same list object, so the fragment and the adapter
 * share it. The "removed" flag from each reply is kept in mUserRemoved and decides the label of
 * the last row. Pressing that button posts a toggle request and, once it succeeds, calls update
 * again to reload the ranking.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;

public class UserTopListFragment extends Fragment implements ForumFragment.ForumTabSelected {

    /**
     * Created once in onCreate and handed by reference to each adapter built in onCreateView, so
     * refilling it here changes what the adapter shows.
     */
    private ArrayList<User> mUserList;
    /**
     * True while a top-list request is in flight; update returns early instead of starting a
     * second request, and both reply handlers clear it.
     */
    private boolean mLoading;
    private ProgressBar mIvLoader;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Taken from the "removed" field of server replies; when it is above zero the last row offers
     * the add-me label, otherwise the remove-me label.
     */
    private boolean mUserRemoved = false;

    /*  Обязательный пустой конструктор */
    public UserTopListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserList = new ArrayList<>();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_list, container,false);
        RecyclerView viewList = view.findViewById(R.id.recycler_view);
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mUserList);
        viewList.setLayoutManager(new LinearLayoutManager(getActivity()));
        viewList.setAdapter(mRecyclerViewAdapter);
        mIvLoader = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads every time the fragment starts, so coming back to it refreshes the ranking
        // unless a load is already running.
        update();
    }

    /**
     * Fetches the top list and rebuilds mUserList; calls made while mLoading is true are dropped,
     * for example a second onStart before the first reply has arrived.
     */
    private void update() {
        if(mLoading)
            return;
        mLoading = true;
        mIvLoader.setVisibility(View.VISIBLE);

        UrlRequest request = new UrlRequest("/api/user/top_list.php",
                false, Client.getInstance(getContext()).getAuthCookie());
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject data) {
                mIvLoader.setVisibility(View.GONE); // выключить в любом случае progressbar

                if(data != null){
                    try{
                        // The list is touched only when result is "ok" and an "adata" array is
                        // present; any other reply shows its "text" field instead. A missing
                        // "removed" field throws JSONException, caught below, and leaves the list
                        // unchanged.
                        if(data.getString("result").equals("ok") && data.has("adata")){
                            mUserRemoved = data.getInt("removed") > 0;

                            final JSONArray tmp_array = data.optJSONArray("adata");
                            // An empty array leaves the previous list in place rather than
                            // clearing it.
                            if (tmp_array.length()>0)
                            {
                                // Clearing first replaces the old ranking instead of appending to
                                // it; the adapter sees the change only after notifyDataSetChanged.
                                mUserList.clear();
                                for (int i=0; i<data.optJSONArray("adata").length(); i++) {
                                    JSONObject userJson = data.optJSONArray("adata").getJSONObject(i);

                                    final User user = new User();
                                    user.initJson(userJson);
                                    mUserList.add(user);
                                }
                                // One more User, built without JSON, goes after the ranked users;
                                // getItemViewType gives any row whose uid is not above zero the
                                // remove-row layout, and this entry is meant to carry the
                                // add/remove button.
                                final User dumb_user = new User();
                                mUserList.add(dumb_user);
                                // Rebinds every row, including the last one, whose label depends
                                // on the mUserRemoved value set above.
                                mRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        }else{
                            // Errors while reading the reply or showing the toast, for example
                            // after the fragment has left its activity, are swallowed so that
                            // mLoading is still reset below.
                            try{
                                String toastText = data.getString("text");
                                Toast toast = Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }catch(JSONException | NullPointerException | java.lang.IllegalStateException ignored){
                            }
                        }
                    }catch(JSONException | NullPointerException | java.lang.IllegalStateException ignored){
                    }
                }

                // Reset on every path that reaches here, so the next update can go ahead.
                mLoading = false;
            }

            @Override
            public void onError(Integer errNo) {
                // getString throws IllegalStateException when the fragment is not attached; this
                // catch absorbs it so that mLoading is still cleared.
                try {
                    mIvLoader.setVisibility(View.GONE); // выключить в любом случае progresbara
                    String toastText = getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch(NullPointerException | java.lang.IllegalStateException ignored){
                }

                mLoading = false;
            }
        });

        request.exec();
    }

    /* для таба форума */
    @Override
    public void tabSelected() {
    }

    @Override
    public void tabDeselected() {
    }

    /* адаптер для ресайклера */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        final private Context mContext;
        /**
         * The fragment's own list object, held by reference, so both classes see the same items.
         */
        final private ArrayList<User> mUserList;

        /**
         * View types returned by getItemViewType: 0 for ranked users, 1 for the trailing
         * add/remove row.
         */
        final int TYPE_SIMPLE = 0;
        final int TYPE_REMOVE = 1;

        RecyclerViewAdapter(Context context, ArrayList<User> userList) {
            this.mContext = context;
            this.mUserList = userList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_SIMPLE){
                View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_user_top_list, parent, false);
                return new MyViewHolder(view);
            }else if (viewType == TYPE_REMOVE){
                View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_user_top_list_remove, parent, false);
                return new MyViewHolderRemove(view);
            }
            // getItemViewType returns only the two types above, so this is reached only if a new
            // type is added without a matching layout.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

        @Override
        public int getItemViewType(int position) {
            User item = getItem(position);
            // For example, a user with uid 42 gets the ranked layout, while a uid of 0 gets the
            // remove layout.
            if (item.getUid() > 0) {
                return TYPE_SIMPLE;
            } else {
                return TYPE_REMOVE;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if(holder instanceof  MyViewHolder) {
                MyViewHolder item = (MyViewHolder) holder;

                final User user = getItem(position);

                // Скачать аватарку
                if (item.ava != null &&
                        (item.ava.getTag() == null ||
                                !item.ava.getTag().equals(user.getUid() + user.getAvaTime()))) {
                    // The tag holds the key of the avatar last loaded into this recycled
                    // ImageView; when it matches, the reload is skipped, otherwise any pending
                    // Glide load is cleared first so that an older image cannot land in the view
                    // after the new one.
                    Glide.with(getContext()).clear(item.ava);
                    Glide.with(getContext())
                            .load(UrlRequest.DOMAIN + User.avaUrl(user.getUid(), user.getAvaTime(), 100))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(item.ava);
                    item.ava.setTag(user.getUid() + user.getAvaTime());
                }
                // Ranks are one-based: position 0 shows "1", and position 9 shows "10".
                item.place.setText(String.valueOf(position+1));
                item.score.setText(user.getPs());
                item.nick.setText(user.getNick());
            }else{
                MyViewHolderRemove item = (MyViewHolderRemove)holder;
                // The label follows mUserRemoved: a removed client is offered to be added back,
                // otherwise to be removed.
                item.remove_text.setText(getString((mUserRemoved ? R.string.top_add_me : R.string.top_remove_me)));
            }
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }

        /**
         * Position-indexed access into the shared list, used both for binding and for click
         * handling.
         */
        User getItem(int position){
            return mUserList.get(position);
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            final TextView place;
            final TextView score;
            final TextView nick;
            final ImageView ava;

            MyViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);

                place = view.findViewById(R.id.place);
                score = view.findViewById(R.id.score);
                nick  = view.findViewById(R.id.nick);
                ava   = view.findViewById(R.id.ava);
            }

            @Override
            public void onClick(View view) {
                int adapterPosition = getAdapterPosition();
                // A row being rebound has no position.
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                // Looks the user up at click time, so the item matches the current list rather
                // than the list as it was at bind time.
                final User user = mRecyclerViewAdapter.getItem(adapterPosition);
                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                // UserInfoActivity receives the clicked user's id under the "uid" extra.
                intent.putExtra("uid", user.getUid());
                startActivity(intent);
            }
        }

        class MyViewHolderRemove extends RecyclerView.ViewHolder implements View.OnClickListener{
            final Button remove_text;

            MyViewHolderRemove(View view) {
                super(view);
                remove_text = view.findViewById(R.id.remove_text);
                // Only the button reacts to clicks here, not the whole row as in MyViewHolder.
                remove_text.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // запрос go
                final Client user = Client.getInstance(getContext());

                // Posts to the toggle endpoint with the client's auth cookie; the reply says
                // whether the client is now removed.
                final UrlRequest request = new UrlRequest("/api/forum/action/top_user_remove.php", true,
                        user.getAuthCookie());

                request.addEventHandler(new IRequestEvent() {
                    @Override
                    public void onComplete(JSONObject data) {
                        if(data != null){
                            try{
                                if(data.getString("result").equals("ok")){
                                    // mUserRemoved is updated from this reply at once, and update
                                    // then reloads the list so that notifyDataSetChanged rebinds
                                    // the button label.
                                    mUserRemoved = data.getInt("removed") > 0;
                                    String toast_text = getString(R.string.msg_saved);
                                    Toast toast = Toast.makeText(getContext(), toast_text, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    update();
                                }else{
                                    // Refusals come back with a result other than "ok" and a
                                    // "text" message, which is shown to the user.
                                    String toastText = data.getString("text");
                                    Toast toast = Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }catch(JSONException | NullPointerException | java.lang.IllegalStateException ignored){
                            }
                        }
                    }

                    @Override
                    public void onError(Integer errNo) {
                        try {
                            // A network failure leaves mUserRemoved and the list as they were.
                            String toastText = getString(R.string.msg_error_connection);
                            Toast toast = Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (NullPointerException | java.lang.IllegalStateException ignored) {
                        }
                    }

                });
                // выполнить запрос
                request.exec();
            }
        }

    }
}
