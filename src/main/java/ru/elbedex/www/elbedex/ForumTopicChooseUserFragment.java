/*
 * Lets the user pick a set of forum users and hands the chosen uids back to the calling activity.
 * The starting uids come from the intent extra "auid"; their full records are fetched once through
 * execQueryChoosed. Typing a nick of two or more characters starts a one-second debounce
 * (newQuery, then MyTimerTask, then execQuery) before a server search. Results are shown with add
 * or remove buttons that keep mUserListChoosed and mUserUidListChoosed in step. An empty query
 * shows the chosen users instead. mUserList is shared by reference with the adapter, and mLoading
 * lets only one request run at a time.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.CountryFlag;

public class ForumTopicChooseUserFragment extends Fragment {
    /**
     * This is the same ArrayList instance handed to the adapter in onViewCreated. It is cleared
     * and refilled in place; assigning a new list here would leave the adapter showing the old
     * one.
     */
    private ArrayList<User>         mUserList;
    /**
     * Full records of the chosen users. They are filled by execQueryChoosed or addUser and shown
     * whenever the query is empty.
     */
    private ArrayList<User>         mUserListChoosed;
    /**
     * Uids of the chosen users, read from and returned under the "auid" extra. The adapter checks
     * membership here to show either the add or the remove button.
     */
    private ArrayList<Integer>      mUserUidListChoosed;
    /**
     * Current text of the nick field; a search is only sent once it is at least two characters
     * long.
     */
    private String                  mQuery = "";
    private RecyclerViewAdapter     mRecyclerViewAdapter;
    private EditText                mEd;
    private RecyclerView            myRecyclerView;
    private SwipeRefreshLayout      mSwipeRefreshLayout;
    private NestedScrollView        mEmptyListCont;
    /**
     * Debounce timer. It is cancelled and replaced on every text change, so only the last change
     * within one second leads to a search.
     */
    private Timer                   mTimer;
    /**
     * True while a search or a chosen-users request is outstanding. Both exec methods return early
     * while it is set, and each onComplete or onError resets it.
     */
    private boolean                 mLoading;


    /**
     * Uses the window token of the focused view. When nothing has focus, a new View built on the
     * activity stands in so there is still a view to ask for a token.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Находим текущий фокус и получаем Window Token
        View view = activity.getCurrentFocus();
        //Если фокус находится не на View
        if (view == null) {
            //Получаем новый View
            view = new View(activity);
        }
        //Закрываем клавиатуру
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Pull-to-refresh handler. It reruns the current text through newQuery, which for a query
     * under two characters only stops the spinner.
     */
    private void refreshItems() {
        newQuery();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The lists are created here rather than in onViewCreated, so they outlive a recreated view.
     * onViewCreated then reloads chosen records only when they are missing.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserList = new ArrayList<>();
        mUserListChoosed = new ArrayList<>();
        mUserUidListChoosed = new ArrayList<>();

        try {
            // getIntegerArrayListExtra returns null when the extra is absent, so the next line
            // swaps in an empty list to keep later size() calls working.
            if (getActivity() != null) mUserUidListChoosed = getActivity().getIntent().getIntegerArrayListExtra("auid");
            if (mUserUidListChoosed == null) mUserUidListChoosed = new ArrayList<>();
        } catch (NullPointerException ex) {
            mUserUidListChoosed = new ArrayList<>();
        }

        mLoading = false;
    }


    /**
     * Hides the keyboard the same way hideKeyboard does, then returns the current uid list as
     * RESULT_OK and finishes the activity. For example, starting from [5] and adding user 7
     * returns [5, 7].
     */
    void onBackPress() {
        if (getActivity() == null) return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Находим текущий фокус и получаем Window Token
        View view = getActivity().getCurrentFocus();
        //Если фокус находится не на View
        if (view == null) {
            //Получаем новый View
            view = new View(getActivity());
        }
        //Закрываем клавиатуру
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        final Intent intent = new Intent();
        intent.putIntegerArrayListExtra("auid", mUserUidListChoosed);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topic_choose_user, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        myRecyclerView = view.findViewById(R.id.recycler_view);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives mUserList itself, not a copy, so every change made here must be
        // followed by a notify call.
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mUserList);
        myRecyclerView.setAdapter(mRecyclerViewAdapter);
        // Any scroll state change, including the start of a drag, hides the keyboard.
        myRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //Скрываем клавиатуру при скролле
                if (getActivity() != null) hideKeyboard(getActivity());
            }
        });

        mEd = view.findViewById(R.id.input_nick);
        mEmptyListCont = view.findViewById(R.id.empty_cont);


        // кнопка очистки введенного ника
        view.findViewById(R.id.btn_clear).setOnClickListener((clickedView) -> {
            // setText fires the TextWatcher below, so clearing also runs newQuery with an empty
            // query and the chosen users reappear.
            mQuery = "";
            mEd.setText(mQuery);
        });

        // кнопка подтверждения выбора
        view.findViewById(R.id.btn_submit).setOnClickListener((clickedView) -> onBackPress());

        // обновление списка
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(
            this::refreshItems
        );

        // Every edit goes through afterTextChanged; the other two callbacks do nothing.
        mEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mQuery = s.toString();
                newQuery();
            }
        });

        // The soft keyboard is forced visible only when the nick field actually took focus.
        if (getActivity() != null &&  mEd.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // Chosen records are fetched only when uids are known but records are not. For example, on
        // first creation from an "auid" extra of [3, 8] a request is sent, while a recreated view
        // keeps its records and sends none.
        if (mUserUidListChoosed.size() > 0 && mUserListChoosed.size() == 0) execQueryChoosed();
        updateList();
    }


    /**
     * With an empty query, the list shows the chosen users, or the placeholder when none are
     * chosen. With a query, the list is left to execQuery and only the placeholder is hidden.
     * Afterwards the title shows the chosen count, for example btn_choosed_users_text formatted
     * with 2 when two users are picked.
     */
    private void updateList() {
        if (mQuery.length() == 0) {
            if (mUserListChoosed.size() == 0) {
                mUserList.clear();
                mRecyclerViewAdapter.notifyDataSetChanged();
                mEmptyListCont.setVisibility(View.VISIBLE);
            } else {
                mUserList.clear();
                for (int i = 0; i < mUserListChoosed.size(); i++) {
                    mUserList.add(mUserListChoosed.get(i));
                    mRecyclerViewAdapter.notifyDataSetChanged();
                }
                mEmptyListCont.setVisibility(View.GONE);
            }
        } else {
            mEmptyListCont.setVisibility(View.GONE);
        }

        if (getActivity() != null) {
            if (mUserListChoosed.size() > 0) {
                getActivity().setTitle(getString(R.string.btn_choosed_users_text, mUserListChoosed.size()));
            } else {
                getActivity().setTitle(getString(R.string.title_choose_topic_users));
            }
        }
    }


    /**
     * Clears the list first so results for the previous text disappear, and updateList refills it
     * with the chosen users when the query is empty. Under two characters, any pending timer is
     * cancelled and no search is sent. Otherwise the spinner starts and a one-second timer is
     * armed. Typing "ab" and then "abc" within a second cancels the first timer, so only "abc" is
     * searched.
     */
    private void newQuery() {
        mUserList.clear();
        mRecyclerViewAdapter.notifyDataSetChanged();
        updateList();

        if (mQuery.length() < 2) {
            if (mTimer != null) mTimer.cancel();
            // setRefreshing(false) is posted to the view's message queue instead of being called
            // directly.
            if (mSwipeRefreshLayout.isRefreshing()) myRecyclerView.post(() -> mSwipeRefreshLayout.setRefreshing(false));
            return;
        }
        if (!mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(true);

        // сброс таймера
        if (mTimer != null) mTimer.cancel();
        // таймер задержки между нажатиями
        mTimer = new Timer();
        MyTimerTask timerTask = new MyTimerTask();
        // The task runs on the Timer's own thread; MyTimerTask moves execQuery back to the UI
        // thread.
        mTimer.schedule(timerTask, 1000L);
    }


    /**
     * Sends a nick search for the current text and fills mUserList from the reply. It cooperates
     * with onComplete, which compares the text sent against the latest text.
     */
    private void execQuery() {
        // Returns without a request while another one is loading; that one searches again when it
        // returns if the text changed meanwhile.
        if (mLoading) return;
        if (mQuery.length() < 2) return;

        mLoading = true;

        if (!mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(true);

        final Client client = Client.getInstance(getContext());

        // Snapshot of the text sent, compared with mQuery when the reply arrives.
        final String query = mQuery;
        final UrlRequest req = new UrlRequest("/api/user/search.php", false, client.getAuthCookie());
        req.addUrlParam("nick", mQuery);
        req.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                // The text changed while this search ran: its results are dropped and the newest
                // text is searched.
                if (!query.equals(mQuery)) {
                    mLoading = false;
                    execQuery();
                    return;
                }
                try {
                    if (mSwipeRefreshLayout.isRefreshing()) myRecyclerView.post(() -> mSwipeRefreshLayout.setRefreshing(false));

                    if (json != null) {
                        // On result "ok" with "adata", the list is rebuilt from each element of
                        // that array. Any other reply shows the server's "text" in a centered
                        // toast.
                        if (json.getString("result").equals("ok") && json.has("adata")) {
                            mUserList.clear();

                            for (int i = 0; i < json.optJSONArray("adata").length(); i++) {
                                JSONObject jsonData = json.optJSONArray("adata").getJSONObject(i);

                                User usr = new User();
                                usr.initJson(jsonData);
                                mUserList.add(usr);
                            }
                        } else {  // есть ошибка
                            final String errText = json.getString("text");
                            Toast toast = Toast.makeText(getContext(), errText, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        mRecyclerViewAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                }

                // With a non-empty query this only hides the placeholder and updates the title;
                // the search results stay in the list.
                updateList();
                mLoading = false;
            }

            // Stops the spinner, clears mLoading so the next search can run, and shows a
            // connection-error toast. Exceptions thrown while doing this are swallowed.
            public void onError(Integer httpCode) {
                try {
                    if (mSwipeRefreshLayout.isRefreshing()) myRecyclerView.post(() -> mSwipeRefreshLayout.setRefreshing(false));
                    mLoading = false;
                    final String errText = getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), errText, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignored) {
                }
            }
        });

        req.exec();
    }


    /**
     * Fetches full records for the uids passed in through "auid". It shares mLoading with
     * execQuery, so a search started while this runs returns without sending.
     */
    private void execQueryChoosed() {
        if (mLoading) return;

        mLoading = true;
        if (!mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(true);

        final Client client = Client.getInstance(getContext());

        final UrlRequest req = new UrlRequest("/api/user/ainfo.php", true, client.getAuthCookie());
        // Uids go out as indexed parameters; [3, 8] becomes auid[0]=3 and auid[1]=8.
        for (int i = 0; i < mUserUidListChoosed.size(); i++) {
            req.addUrlParam("auid[" + i + "]", ""+mUserUidListChoosed.get(i));
        }

        req.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    if (mSwipeRefreshLayout.isRefreshing()) myRecyclerView.post(() -> mSwipeRefreshLayout.setRefreshing(false));

                    if (json != null) {
                        if (json.getString("result").equals("ok") && json.has("adata")) {
                            // The server's list replaces the chosen records, and updateList then
                            // shows them if the query is empty.
                            mUserListChoosed.clear();

                            for (int i = 0; i < json.optJSONArray("adata").length(); i++) {
                                JSONObject jsonData = json.optJSONArray("adata").getJSONObject(i);

                                User usr = new User();
                                usr.initJson(jsonData);
                                mUserListChoosed.add(usr);
                            }
                        } else {  // есть ошибка
                            final String errText = json.getString("text");
                            Toast toast = Toast.makeText(getContext(), errText, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                }
                updateList();
                mLoading = false;
            }


            public void onError(Integer httpCode) {
                try {
                    if (mSwipeRefreshLayout.isRefreshing()) myRecyclerView.post(() -> mSwipeRefreshLayout.setRefreshing(false));
                    mLoading = false;
                    final String errText = getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), errText, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignored) {
                }
            }
        });

        req.exec();
    }


    /**
     * Appends the user to both chosen lists, then clears the text. setText fires the watcher, so
     * newQuery and updateList switch the list back to the chosen users and raise the count in the
     * title. Once a uid is in the list, the adapter shows the remove button for that user instead
     * of add.
     */
    private void addUser(final User usr) {
        mUserListChoosed.add(usr);
        mUserUidListChoosed.add(usr.getUid());
        mRecyclerViewAdapter.notifyDataSetChanged();

        mQuery = "";
        mEd.setText(mQuery);
    }


    /**
     * removeIf drops every record with that uid. Integer.valueOf makes remove match the value
     * rather than an index: for [3, 8], remove(3) by index would be out of range, while the boxed
     * 3 removes the first element. During a search the user stays visible, now with the add
     * button.
     */
    private void remUser(final User usr) {
        mUserListChoosed.removeIf(u -> u.getUid() == usr.getUid());
        mUserUidListChoosed.remove(Integer.valueOf(usr.getUid()));
        mRecyclerViewAdapter.notifyDataSetChanged();
        updateList();
    }


    /**
     * Runs on the Timer thread and posts execQuery to the UI thread only while the fragment is
     * attached to an activity.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (getActivity() != null) getActivity().runOnUiThread(() -> execQuery());
            } catch (NullPointerException ignored) {}
        }
    }


    /**
     * Reads the fragment's list by reference and its chosen uid list to decide which button each
     * row shows.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Context               mContext;
        final ArrayList<User>       mUserList;

        RecyclerViewAdapter(Context context, ArrayList<User> userList) {
            this.mContext = context;
            this.mUserList = userList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_topic_choose_user_list_element, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, int pos) {
            final RecyclerViewAdapter.MyViewHolder myViewHolder = (RecyclerViewAdapter.MyViewHolder) holder;
            final User usr = getItem(pos);

            if (myViewHolder.ava != null) {
                // set image ava
                Glide.with(getContext()).clear(myViewHolder.ava);
                final String strImage = UrlRequest.DOMAIN + User.avaUrl(usr.getUid(), usr.getAvaTime(), 100);
                Glide.with(getContext()).load(strImage).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(myViewHolder.ava);
            }

            myViewHolder.nick.setText(usr.getNick());
            // City and flag are shown only when the country code is non-empty; otherwise the whole
            // city container is hidden.
            if (usr.getCountryCode().length() > 0) {
                myViewHolder.city.setText(usr.getCityName());
                myViewHolder.flag.setText(CountryFlag.get(usr.getCountryCode()));
                myViewHolder.city_cont.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.city_cont.setVisibility(View.GONE);
            }

            // The int uid is boxed and compared with equals against the chosen Integer list.
            if (mUserUidListChoosed.contains(usr.getUid())) {
                myViewHolder.btnAdd.setVisibility(View.GONE);
                myViewHolder.btnRem.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.btnAdd.setVisibility(View.VISIBLE);
                myViewHolder.btnRem.setVisibility(View.GONE);
            }

            // Listeners are reset on every bind, so each row acts on the user it currently shows.
            myViewHolder.btnAdd.setOnClickListener((View view) -> addUser(usr));
            myViewHolder.btnRem.setOnClickListener((View view) -> remUser(usr));
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }

        User getItem(int id) {
            return mUserList.get(id);
        }


        /**
         * A tap on the row outside the buttons opens UserInfoActivity for that user.
         */
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView   nick;
            final TextView   city;
            final ImageView  ava;
            final TextView   flag;
            final Button     btnAdd;
            final Button     btnRem;
            final LinearLayout city_cont;

            MyViewHolder(View v) {
                super(v);

                v.setOnClickListener(this);

                nick = v.findViewById(R.id.nick);
                city = v.findViewById(R.id.input_geo);
                city_cont = v.findViewById(R.id.city_cont);
                ava = v.findViewById(R.id.ava);
                flag = v.findViewById(R.id.image_flag);
                btnAdd = v.findViewById(R.id.btn_add);
                btnRem = v.findViewById(R.id.btn_rem);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition gives the row's current position in the adapter, which is
                // used to look up the user.
                int mClickId = getAdapterPosition();
                final User usr = getItem(mClickId);

                final Intent in = new Intent(getActivity(), UserInfoActivity.class);
                in.putExtra("uid", usr.getUid());
                startActivity(in);
            }
        }
    }
}
