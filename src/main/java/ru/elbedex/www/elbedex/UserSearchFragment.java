/*
 * Searches users by nickname as the user types and shows the matches in a paged list. Each edit
 * clears the list and, once the text has at least two characters, arms a one-second timer whose
 * task runs execQuery on the UI thread. Scrolling to the bottom requests the next page only when
 * the last reply set more. The text watcher, scroll listener, timer task and request callbacks all
 * share mUserList, mLoading, mQuery, mPage and more. Tapping a row opens UserInfoActivity with
 * that user's uid.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;

public class UserSearchFragment extends Fragment {

    /**
     * The adapter is given this same list object, so it is cleared and appended in place and never
     * replaced.
     */
    private ArrayList<User> mUserList;
    /**
     * True from the start of execQuery until its reply or error has been handled.
     */
    private Boolean mLoading = false;
    private String mQuery = "";
    /**
     * One-based page number sent as the "page" parameter; reset to 1 for each new search text.
     */
    private int mPage;
    /**
     * Copied from the reply's "more" flag and cleared before a next-page request, so reaching the
     * bottom once fetches one page.
     */
    private Boolean more;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Cancelled and replaced on every edit, so only the task from the last edit fires.
     */
    private Timer mTimer;

    /**
     * When nothing has focus, a new View built on the activity stands in, so
     * hideSoftInputFromWindow still has a view to take a window token from.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            View v = activity.getCurrentFocus();
            if (v == null) {
                v = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Paging state and the list are set here rather than in onCreateView, so they persist when
     * only the view is rebuilt.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = 1;
        more = false;
        mUserList = new ArrayList<>();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_search, container, false);
        final RecyclerView mRecyclerView = view.findViewById(R.id.recycler_view);
        // The adapter holds mUserList itself, so list changes followed by notifyDataSetChanged
        // show up without re-creating the adapter.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mUserList);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any change of scroll state hides the keyboard.
                super.onScrollStateChanged(recyclerView, newState);
                if (getActivity() != null) {
                    hideKeyboard(getActivity());
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the bottom is reached. For example, if page
                // 1 replied with more=true, reaching the end sets more=false and mPage=2, then
                // requests page 2.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!mLoading && more) {
                        more = false;
                        mPage++;
                        execQuery();
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        EditText inputName = view.findViewById(R.id.input_name);
        inputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including a deletion, goes through newQuery, which empties the
                // current results.
                mQuery = s.toString();
                newQuery();
            }
        });
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs the search with the current mQuery, which is empty on first display, and does not
        // apply the two-character minimum used by newQuery.
        execQuery();
    }

    /**
     * Resets the list and paging, then debounces. For "a" the list is cleared and any pending
     * timer is cancelled, with no request. For "ab" a request is scheduled 1000 ms later.
     */
    private void newQuery() {
        mUserList.clear();
        mRecyclerViewAdapter.notifyDataSetChanged();
        mPage = 1;
        more = false;
        if (mQuery.length() < 2) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            return;
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Start the search one second after the last edit
        mTimer = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        mTimer.schedule(myTimerTask, 1000);
    }

    private void execQuery() {
        // Only one request is in flight at a time; a call made meanwhile is ignored, not queued:
        // the reply in flight searches the newer text.
        if (mLoading) {
            return;
        }
        mLoading = true;

        Client client = Client.getInstance(getContext());

        // The text is captured so onComplete can tell whether mQuery changed while the request was
        // running.
        final String query = mQuery;
        UrlRequest req = new UrlRequest("/api/user/search_full.php", false, client.getAuthCookie());
        req.addUrlParam("nick", query);
        req.addUrlParam("page", "" + mPage);
        req.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                // The text changed meanwhile: this reply is dropped and the new text searched.
                if (!query.equals(mQuery)) {
                    // mLoading is cleared before newQuery so that the request it schedules is not
                    // ignored.
                    mLoading = false;
                    newQuery();
                    return;
                }
                if (result != null) {
                    try {
                        // A reply counts as success only with result "ok" and an "adata" array. A
                        // missing "more" counts as false. Any other reply shows its "text" field
                        // as a toast.
                        if (result.getString("result").equals("ok") && result.has("adata")) {
                            more = (result.has("more") && result.getBoolean("more"));
                            JSONArray adata = result.optJSONArray("adata");
                            Objects.requireNonNull(adata);
                            // Rows are appended after the existing ones, so page 2 follows page 1
                            // in the same list.
                            if (adata.length() > 0) {
                                for (int ix = 0; ix < Objects.requireNonNull(result.optJSONArray("adata")).length(); ix++) {
                                    JSONObject item = Objects.requireNonNull(result.optJSONArray("adata")).getJSONObject(ix);
                                    User user = new User();
                                    user.initJson(item);
                                    mUserList.add(user);
                                }
                            }
                        } else {
                            String text = result.getString("text");
                            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                        }
                        // If parsing throws, this refresh is skipped, but mLoading is still
                        // cleared below.
                        mRecyclerViewAdapter.notifyDataSetChanged();
                    } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                    }
                }
                // Also reached when result is null, so a missing body does not leave searches
                // blocked.
                mLoading = false;
            }

            @Override
            public void onError(Integer code) {
                try {
                    // mLoading is cleared first, before getString could throw on a detached
                    // fragment.
                    mLoading = false;
                    String text = getString(R.string.msg_error_connection);
                    Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                } catch (NullPointerException | IllegalStateException ignored) {
                }
            }
        });
        req.exec();
    }

    /**
     * Runs on the Timer's background thread, so it posts the search to the UI thread and does
     * nothing once the fragment has no activity.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            try {
                if (getActivity() != null) {
                    Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                        mPage = 1;
                        more = false;
                        execQuery();
                    });
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Has header support through mResHeaderId, but the constructor sets it to 0. Every row is
     * therefore an item and each adapter position maps directly to an index in mUserList.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        final Context mContext;
        final ArrayList<User> mUserList;
        private final int mResHeaderId;

        RecyclerViewAdapter(Context context, ArrayList<User> data) {
            this.mContext = context;
            this.mUserList = data;
            this.mResHeaderId = 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && mResHeaderId > 0) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both view types inflate the same row layout.
            View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_user_list_element_simple_with_button, parent, false);
            return new MyViewHolder(view);
        }

        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder_, int position) {
            MyViewHolder holder = (MyViewHolder) holder_;
            // Indexes mUserList directly by position, which holds only while there is no header.
            final User user = mUserList.get(position);
            if (holder.ava != null) {
                // Clearing first stops a recycled row from showing the previous user's avatar
                // while the new one loads.
                Glide.with(getContext()).clear(holder.ava);
                Glide.with(getContext()).load(UrlRequest.DOMAIN + User.avaUrl(user.getUid(), user.getAvaTime(), 100)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.ava);
            }
            holder.nick.setText(user.getNick());
            // Three states: online, never seen (getOnlineLast of 0, with both icons hidden and
            // empty text), or offline with the last-seen date.
            if (user.isOnline()) {
                holder.img_online.setVisibility(View.VISIBLE);
                holder.img_offline.setVisibility(View.GONE);
                holder.text_online.setText(R.string.label_online_text);
            } else if (user.getOnlineLast() == 0) {
                holder.img_online.setVisibility(View.GONE);
                holder.img_offline.setVisibility(View.GONE);
                holder.text_online.setText("");
            } else {
                holder.img_online.setVisibility(View.GONE);
                holder.img_offline.setVisibility(View.VISIBLE);
                holder.text_online.setText(getContext().getString(R.string.label_online_time_text, user.getOnlineLastDate()));
            }
        }

        public int getItemCount() {
            // One extra row is counted only when a header resource is set.
            return mUserList.size() + (mResHeaderId > 0 ? 1 : 0);
        }

        User getItem(int position) {
            // Shifts past the header row when there is one. With no header, position 3 maps to
            // mUserList index 3.
            position -= (mResHeaderId > 0 ? 1 : 0);
            return mUserList.get(position);
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView img_online;
            final ImageView img_offline;
            final TextView text_online;
            final ImageView ava;
            final TextView nick;

            MyViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                nick = view.findViewById(R.id.nick);
                img_online = view.findViewById(R.id.img_online);
                img_offline = view.findViewById(R.id.img_offline);
                text_online = view.findViewById(R.id.text_online);
                ava = view.findViewById(R.id.ava);
            }

            @Override
            public void onClick(View view) {
                int pos = getAdapterPosition();
                // A row being rebound has no position.
                if (pos == RecyclerView.NO_POSITION) return;
                // getItem applies the header offset, unlike onBindViewHolder.
                User user = getItem(pos);
                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                intent.putExtra("uid", user.getUid());
                startActivity(intent);
            }
        }
    }
}
