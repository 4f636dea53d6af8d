/*
 * Runs the city step of the new-topic flow: typing in the city field starts a delayed server
 * search whose results fill a list, and tapping a row asks the server to change the user's city
 * and then moves on. Text of two or more characters starts a one-second timer, and when it fires
 * execQuery runs on the UI thread, with mLoading allowing only one search request at a time. The
 * list is created in onCreate and shared by reference with the adapter, so rows update by clearing
 * or filling mList and then calling notifyDataSetChanged. Both buttons and a successful city
 * change talk to the hosting activity through INewTopicNextStepEvent.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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

public class ForumNewTopicGeoFragment extends Fragment {
    /**
     * Created in onCreate and handed to the adapter by reference; it must stay the same object,
     * because the adapter keeps its own final reference to it.
     */
    private ArrayList<JSONObject> mList;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Latest text of the city field, written on every edit and read both when a query is scheduled
     * and when a reply arrives.
     */
    private String search_str = "";
    private ProgressBar mPB;
    /**
     * True while a city-list request is in flight; execQuery returns early while it is set, and
     * both request callbacks reset it.
     */
    private Boolean mLoading = false;
    /**
     * Pending delay timer; each edit cancels the previous one, so only an edit followed by a full
     * second without typing leads to a query.
     */
    private Timer mTimer;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_topic_geo, container, false);

        Button btnNext = (Button) view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(v -> {
            // Ignores taps that arrive after the view or activity is gone.
            if(getView() == null || getActivity() == null) return;

            Client client = Client.getInstance(getActivity());
            // A city id of 0 means no city is chosen yet, so the user gets a centered toast
            // instead of moving on.
            if(client.getCityId() == 0)
            {
                String msg = getString(R.string.msg_error_need_city);
                Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else ((INewTopicNextStepEvent)getActivity()).gotoNextPage(2);
        });
        Button btnBack = (Button) view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            // The hosting activity must implement INewTopicNextStepEvent, or this cast throws
            // ClassCastException.
            if(getActivity() != null) ((INewTopicNextStepEvent)getActivity()).gotoPrevPage();
        });

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads mList directly, so onCreate must already have created it.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mList);
        recyclerView.setAdapter(mRecyclerViewAdapter);

        EditText mInputCity = view.findViewById(R.id.input_city);

        mPB = view.findViewById(R.id.progressBar);

        mInputCity.addTextChangedListener(new TextWatcher() {
            public void	afterTextChanged(Editable s) {
                // afterTextChanged runs after every edit, so each keystroke restarts the delay in
                // newSearch.
                search_str = s.toString();
                newSearch();

            }
            public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void	onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        return view;
    }

    private void newSearch()
    {
        // Cancelling drops the task scheduled by the previous keystroke; a cancelled Timer cannot
        // schedule again, which is why a new one is made below.
        if(mTimer != null) mTimer.cancel();

        // Text under two characters clears the results and hides the spinner without querying; for
        // example, deleting back to "a" empties the list at once.
        if(search_str.length() < 2)
        {
            mList.clear();
            mRecyclerViewAdapter.notifyDataSetChanged();
            mPB.setVisibility(View.GONE);
            return;
        }

        mPB.setVisibility(View.VISIBLE);

        // Debounce: query only after the input has been idle for a second
        mTimer = new Timer();
        // The task waits 1000 ms on the Timer's background thread before handing off to the UI
        // thread.
        MyTimerTask mMyTimerTask = new ForumNewTopicGeoFragment.MyTimerTask();
        mTimer.schedule(mMyTimerTask,1000);
    }

    /**
     * Fires on the Timer's own thread, so it must switch to the UI thread before execQuery touches
     * views and mLoading.
     */
    class MyTimerTask extends TimerTask {

        public void run() {
            try {
        // The fragment can detach between the getActivity check and requireActivity, which then
        // throws IllegalStateException; the catch absorbs that case.
        if(getActivity() != null) requireActivity().runOnUiThread(() -> execQuery());
            }
            catch (NullPointerException | IllegalStateException ignored) {
            }
        }
    }

    /**
     * Sends search_str as it stands when the timer fires, so it always uses the newest text. While
     * one request is in flight, further calls return without querying; the text typed meanwhile is
     * queried when the reply comes, and that reply, made for older text, is not shown.
     */
    private void execQuery()
    {
        if(mLoading) return;
        mLoading = true;
        // Snapshot of the text being sent; onComplete compares it with search_str, so typing "Mos"
        // while "Mo" is in flight drops the "Mo" reply and queries "Mos".
        final String part = search_str;
        UrlRequest request = new UrlRequest("/api/user/reg_city_list.php", false);
        request.addUrlParam("part", part);
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                mLoading = false;
                if(!part.equals(search_str)) {
                    // Text shorter than two characters has already cleared the list.
                    if(search_str.length() >= 2) execQuery();
                    return;
                }
                // The spinner is hidden only for a reply that matches the current text; a stale
                // reply leaves it visible for the follow-up query.
                mPB.setVisibility(View.GONE);

                // The old rows are cleared before parsing, so a result other than "ok" leaves the
                // list empty.
                mList.clear();
                try {
                    if(json.getString("result").equals("ok")) {
                        // optJSONArray returns null when "list" is absent, so requireNonNull
                        // throws NullPointerException, which the catch below absorbs.
                        for (int i = 0; i < Objects.requireNonNull(json.optJSONArray("list")).length(); i++) {
                            mList.add(Objects.requireNonNull(json.optJSONArray("list")).getJSONObject(i));
                        }
                    }
                    mRecyclerViewAdapter.notifyDataSetChanged();
                } catch (JSONException | NullPointerException | IllegalStateException e) {

                }
            }

            @Override
            public void onError(Integer err_code) {
                try{
                    // Reset first so that a failed request does not block every later search.
                    mLoading = false;
                    mPB.setVisibility(View.GONE);
                    // getString throws IllegalStateException once the fragment is detached; the
                    // catch covers that.
                    String msg = getString(R.string.msg_error_connection);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();

                }
                catch (NullPointerException | IllegalStateException ignored) {
                }
            }
        });
        request.exec();
    }

    /**
     * An inner class, so its holders can reach the fragment's getActivity, getContext and mPB.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected final Context mContext;
        final ArrayList<JSONObject> mList;


        RecyclerViewAdapter(Context context, ArrayList<JSONObject> list) {

            this.mContext = context;
            this.mList = list;
        }


        @Override
        public int getItemCount() {
            return mList.size();
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view =  LayoutInflater.from(this.mContext).inflate(R.layout.fragment_choose_city_element, parent, false);
            return new MyViewHolder(view);
        }

        JSONObject getItem(int position) {
            return this.mList.get(position);
        }

        /**
         * Binds one city row and, when the row is tapped, sends the city change for that row's
         * city_id.
         */
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView ava;
            final TextView city_text;

            MyViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                ava = itemView.findViewById(R.id.country_flag);
                city_text = itemView.findViewById(R.id.city_text);
            }

            @Override
            public void onClick(View v) {
                int adapterPosition = this.getAdapterPosition();
                JSONObject item;
                try {
                    // A row tapped while the list changes has no position.
                    if(getActivity() == null || adapterPosition == RecyclerView.NO_POSITION) return;

                    item = getItem(adapterPosition);
                    // A row without an integer city_id throws JSONException, caught at the end, so
                    // the tap does nothing.
                    final int city_id = item.getInt("city_id");

                        Client client = Client.getInstance(getContext());
                        // The change is sent with the client's auth cookie, unlike the city
                        // search.
                        UrlRequest request = new UrlRequest("/api/user/action/change_city.php", true, client.getAuthCookie());

                        request.addUrlParam("city_id", ""+city_id);
                        request.addEventHandler(new IRequestEvent() {
                            @Override
                            public void onComplete(JSONObject json) {
                                try {

                                    // The reply is handled only while the fragment is still
                                    // attached.
                                    if(json == null || getActivity() == null) return;

                                    // On "ok" the new city id is stored locally before advancing,
                                    // so the next button's check passes later; otherwise the
                                    // server's "text" field is shown.
                                    if(json.getString("result").equals("ok")) {
                                        Client client = Client.getInstance(getContext());
                                        client.setCityId(city_id);
                                        ((INewTopicNextStepEvent)getActivity()).gotoNextPage(2);
                                    } else {
                                        String msg = json.getString("text");

                                        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();

                                    }
                                } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                                }
                            }

                            @Override
                            public void onError(Integer err_code) {
                                try{
                                    if(getActivity() == null) return;

                                    // Hides the search spinner as well when the city change fails
                                    // to reach the server.
                                    mPB.setVisibility(View.GONE);
                                    String msg = getString(R.string.msg_error_connection);
                                    Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                }
                                catch (NullPointerException | IllegalStateException ignored) {
                                }
                            }
                        });
                        request.exec();

                } catch (JSONException ignored) {}
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // onCreateViewHolder only creates MyViewHolder, so this cast holds.
            MyViewHolder myViewHolder = (MyViewHolder) holder;

            JSONObject item = null;
            try {
                item = this.getItem(position);
                if(item != null) {
                    // The first view shows the text CountryFlag.get returns for the item's
                    // country_code.
                    myViewHolder.ava.setText(CountryFlag.get(item.getString("country_code")));
                    String city = item.getString("city");
                    // A non-empty region is appended, so city "Kazan" with region "Tatarstan"
                    // shows "Kazan, Tatarstan"; an empty region shows just "Kazan". A missing key
                    // throws JSONException and skips the rest of the binding.
                    if(item.getString("region").length() > 0) city += ", " + item.getString("region");
                    myViewHolder.city_text.setText(city);
                }

            } catch (JSONException ignored) {
            }

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the list exists when the adapter is built. It also
        // outlives view recreation of the same instance.
        mList = new ArrayList<>();
    }
}
