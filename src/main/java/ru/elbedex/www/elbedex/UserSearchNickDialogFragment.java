/*
 * Shows a themed dialog for picking a user by nickname. On first start it fetches the current
 * user's friend list, sorts it by nick ignoring case and shows it. Once at least two characters
 * are typed, each edit restarts a one-second timer whose task, run on the UI thread, starts a
 * paged nickname search that fills the same list the adapter displays. Scrolling to the bottom
 * asks for the next page while the server reports more, and mLoading keeps requests from
 * overlapping. A row's button passes its nick to the listener and closes the dialog, while tapping
 * the row opens that user's profile.
 */
package ru.elbedex.www.elbedex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;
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
import ru.elbedex.www.elbedex.utils.ChangeTheme;

class UserSearchNickDialogFragment extends Dialog {

    /**
     * Text currently in the input field. A search is sent only when it has at least two
     * characters, and each search reply is checked against it to drop stale results.
     */
    private String mQuery;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * List the adapter displays; the adapter holds this same object, so clearing or adding here
     * shows after a notifyDataSetChanged call. It holds either the friends or the search results
     * gathered over the pages loaded so far.
     */
    private ArrayList<User> mUserList;
    /**
     * Sorted friend list kept apart so that a query shorter than two characters can restore it
     * without a new request.
     */
    private ArrayList<User> mUserListFriends;

    /**
     * Page number sent with each search: reset to 1 by the timer task and raised by one on each
     * bottom-of-list load.
     */
    private int mPage;
    /**
     * True only when the last search reply carried "more": true.
     */
    private Boolean more;

    /**
     * Supplies the activity used for the dialog context, the layout manager, keyboard hiding and
     * running timer work on the UI thread, and receives the chosen nick.
     */
    private final UserSearchNickDialogFragmentListener mfr;

    /**
     * Debounce timer, replaced on every edit that is long enough to search.
     */
    private Timer mTimer;
    /**
     * Set while a friend-list or search request is in flight; the request callbacks clear it when
     * a reply or error arrives.
     */
    private Boolean mLoading = false;


    private ProgressBar mPB;
    /**
     * Set on the first onStart so the friend list is requested once per dialog instance.
     */
    @SuppressWarnings("CanBeFinal")
    private boolean loaded = false;


    /**
     * Implemented by whoever opens the dialog: it provides the host activity and receives the nick
     * of the chosen user.
     */
    public interface UserSearchNickDialogFragmentListener {
        void onChooseNick(String nick);
        Activity getActivity();
    }


    /**
     * requireNonNull throws if the listener has no activity yet. The content view is set here,
     * before onCreate runs, so the findViewById calls there find the layout's views.
     */
    public UserSearchNickDialogFragment(UserSearchNickDialogFragmentListener fragment) {
        super(Objects.requireNonNull(fragment.getActivity()), ChangeTheme.getStyles());

        mfr = fragment;
        mQuery = "";

        this.setContentView(R.layout.fragment_nick_search);
    }

    /**
     * Hides the soft keyboard using the window token of the focused view, or of a fresh view when
     * nothing has focus.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(getWindow() != null) {
            // Dims the screen behind the dialog with black at alpha 100 of 255.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
        }

        setCancelable(true);

        // Paging starts at page 1 with no further pages known.
        mPage = 1;
        more = false;

        // Both lists are created before the adapter below receives mUserList, so later updates
        // reach it by reference.
        mUserList = new ArrayList<User>();
        mUserListFriends = new ArrayList<User>();

        final Button btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(v -> dismiss());

        mPB = findViewById(R.id.progressBar);

        final View parent = findViewById(R.id.parent_dialog);

        // The dialog body fades in from fully transparent over 100 ms.
        parent.setAlpha(0.0f);

        // Start the animation
        parent.animate()
                .alpha(1.0f)
                .setDuration(100)
                .start();

        // Set up the recycler view
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        mRecyclerViewAdapter = new RecyclerViewAdapter(this.getContext(), mUserList);

        recyclerView.setLayoutManager(new LinearLayoutManager(mfr.getActivity()));

        //прячем клаву при скроле
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (mfr.getActivity() != null) {
                    hideKeyboard(mfr.getActivity());
                }
            }
            @SuppressLint("SyntheticAccessor")
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: after page 1 arrives with more true, reaching the bottom sets more to
                // false, raises mPage to 2 and appends page 2. Clearing more first means further
                // scroll events at the bottom cannot request the same page again.
                super.onScrolled(recyclerView, dx, dy);

                // если скрол внизу списка
                if (!recyclerView.canScrollVertically(1) && !mLoading && more) {
                    more = false;
                    mPage++;
                    execQuery();

                }
            }
        });

        recyclerView.setAdapter(mRecyclerViewAdapter);

        final EditText editText = findViewById(R.id.input_name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                // Every edit, deletions included, goes through newQuery, which handles both short
                // and searchable text.
                mQuery = s.toString();
                newQuery();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onStart() {
        // Loads the friend list shown before anything is typed.
        super.onStart();
        if (mLoading) {
            return;
        }
        mLoading = true;

        if (loaded) {
            return;
        }
        loaded = true;

        mPB.setVisibility(View.VISIBLE);

        // The request carries the auth cookie and the current user's uid.
        final UrlRequest query = new UrlRequest("/api/user/friend_list.php", false, Client.getInstance(getContext()).getAuthCookie());
        query.addUrlParam("uid", ""+Client.getInstance(getContext()).getUid());
        query.addEventHandler(new IRequestEvent() {
            @SuppressLint({"NotifyDataSetChanged", "SyntheticAccessor"})
            @Override
            public void onComplete(JSONObject result) {
                mPB.setVisibility(View.GONE);
                // в случае успеха:
                if (result == null) {
                    mLoading = false;
                    return;
                }
                try {
                    if (result.getString("result").equals("ok") && result.has("adata")) {
                        // формируем полученные данные в массив
                        JSONArray jsonArray = Objects.requireNonNull(result.optJSONArray("adata"));
                        // если получили не пустой массив
                        if (jsonArray.length() > 0) {
                            // Lists are cleared only when a non-empty array arrives; an empty
                            // array keeps whatever was shown.
                            mUserList.clear();
                            mUserListFriends.clear();
                            // новые данные добавляем в массив
                            for(int idx=0; idx < Objects.requireNonNull(result.optJSONArray("adata")).length(); idx++) {
                                JSONObject res = Objects.requireNonNull(result.optJSONArray("adata")).getJSONObject(idx);
                                User u = new User();
                                u.initJson(res);
                                mUserList.add(u);
                                // Both lists hold the same User objects.
                                mUserListFriends.add(u);
                            }
                            // Case-insensitive order: for example, "bob" and "Alice" are shown as
                            // "Alice", "bob".
                            Collections.sort(mUserList, (u1, u2) -> u1.getNick().compareToIgnoreCase(u2.getNick()));
                            Collections.sort(mUserListFriends, (u1, u2) -> u1.getNick().compareToIgnoreCase(u2.getNick()));
                            mRecyclerViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A reply that is not ok carries its message in "text", shown as a
                        // centered toast.
                        String msg = result.getString("text");
                        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (JSONException | NullPointerException | IllegalStateException e) {
                    // пока тихо отваливаемся
                }
                mLoading = false;
                // A search typed while the friends loaded was dropped: it runs now, in place of
                // the friends.
                if (mQuery.length() >= 2) newQuery();
            }

            @Override
            public void onError(Integer code) {
                // A connection failure shows a generic error toast; the list stays as it was.
                try {
                    mPB.setVisibility(View.GONE);
                    String msg = getContext().getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException e) {
                }
                mLoading = false;
            }
        });
        query.exec();
    }


    @SuppressLint("NotifyDataSetChanged")
    private void newQuery() {
        if(mTimer != null) {
            mTimer.cancel();
        }
        mUserList.clear();
        if (mQuery.length() < 2) {
            if (mUserListFriends.size() > 0) {
                mUserList.addAll(mUserListFriends);
            }
            mRecyclerViewAdapter.notifyDataSetChanged();
            mPB.setVisibility(View.GONE);
            return;
        }
        mRecyclerViewAdapter.notifyDataSetChanged();
        mPB.setVisibility(View.VISIBLE);
        // A cancelled java.util.Timer cannot schedule again, so a new one is made each time.
        mTimer = new Timer();
        MyTimerTask tt = new MyTimerTask();
        mTimer.schedule(tt, 1000);
    }

    // поиск пользователей по нику
    private void execQuery() {
        // Only one request runs at a time; a call made while one is in flight returns without
        // sending anything, and the reply in flight searches the newer text.
        if (mLoading) {
            return;
        }
        // Text shorter than two characters is never sent, even when a page load is triggered by
        // scrolling.
        if (mQuery.length() < 2) {
            return;
        }
        mLoading = true;

        final Client client = Client.getInstance(getContext());
        // Captured so the reply can be compared with the text current at that moment.
        final String nick = mQuery;
        final UrlRequest query = new UrlRequest("/api/user/search_nick.php", false,  client.getAuthCookie());
        query.addUrlParam("nick", nick);
        query.addUrlParam("page", ""+mPage);
        query.addEventHandler(new IRequestEvent() {
            @SuppressLint({"NotifyDataSetChanged", "SyntheticAccessor"})
            @Override
            public void onComplete(JSONObject result) {
                // The text changed meanwhile: this reply is dropped and the new text searched.
                if (!nick.equals(mQuery)) {
                    mLoading = false;
                    newQuery();
                    return;
                }
                try {
                    // The progress bar is hidden only for a reply that matches the current text.
                    mPB.setVisibility(View.GONE);
                    // в случае успеха:
                    if (result == null) {
                        mLoading = false;
                        return;
                    }
                    // On success the "more" flag, false when missing, decides whether reaching the
                    // bottom loads another page. Results are appended: newQuery emptied the list,
                    // so page 1 starts it and later pages extend it.
                    if (result.getString("result").equals("ok") && result.has("adata")) {
                        // формируем полученные данные в массив
                        more = result.has("more") && result.getBoolean("more");
                        JSONArray jsonArray = Objects.requireNonNull(result.optJSONArray("adata"));
                        // если получили не пустой массив
                        if (jsonArray.length() > 0) {
                            // новые данные добавляем в массив
                            for(int idx=0; idx < Objects.requireNonNull(result.optJSONArray("adata")).length(); idx++) {
                                JSONObject res = Objects.requireNonNull(result.optJSONArray("adata")).getJSONObject(idx);
                                User u = new User();
                                u.initJson(res);
                                mUserList.add(u);
                            }
                        }
                    } else {
                        String msg = result.getString("text");
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }

                    // The adapter is refreshed after both success and server error replies.
                    mRecyclerViewAdapter.notifyDataSetChanged();
                } catch (JSONException | NullPointerException | IllegalStateException e) {
                }

                mLoading = false;
            }

            @Override
            public void onError(Integer code) {
                // On a connection failure the loading flag is cleared before the toast, so later
                // searches can still run.
                try {
                    mPB.setVisibility(View.GONE);
                    mLoading = false;
                    String msg = getContext().getString(R.string.msg_error_connection);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                } catch (NullPointerException | IllegalStateException e) {
                }

            }
        });
        query.exec();
    }

    /**
     * Класс адаптер для отображения списка пользователей
     */
    @SuppressLint("SyntheticAccessor")
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The context used to inflate rows.
         */
        private final Context mContext;
        /**
         * The dialog's own list object passed to the constructor, which shadows the dialog field
         * of the same name.
         */
        private final ArrayList<User> mUserList;

        /**
         * Конструктор адаптера
         *
         * @param context  контекст
         * @param userList лист с пользователями
         */
        RecyclerViewAdapter(Context context, ArrayList<User> userList) {
            this.mContext = context;
            this.mUserList = userList;
        }

        /**
         * Возвращает пользователя по позиции в массиве
         *
         * @param position позиция в массиве
         * @return User
         */
        User getItem(int position) {
            // Throws IndexOutOfBoundsException for a position outside the list.
            return mUserList.get(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent; RecyclerView adds the row itself.
            final View view = LayoutInflater.from(this.mContext).inflate(R.layout.fragment_user_list_element_simple_with_button, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only MyViewHolder.
            MyViewHolder vh = (MyViewHolder)holder;
            final User item = this.mUserList.get(position);

            if (vh.ava != null) {
                // Clearing first stops a recycled row from showing the avatar of the user it held
                // before.
                Glide.with(getContext()).clear(vh.ava);
                Glide
                        .with(getContext())
                        .load(UrlRequest.DOMAIN + User.avaUrl(item.getUid(), item.getAvaTime(), 100))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(vh.ava);
            }

            vh.nick.setText(item.getNick());
            // Three states: online shows the online icon and label; a last-online value of 0 hides
            // both icons and the text; otherwise the offline icon and the last-online date are
            // shown.
            if (item.isOnline()) {
                vh.img_online.setVisibility(View.VISIBLE);
                vh.img_offline.setVisibility(View.GONE);
                vh.text_online.setText(R.string.label_online_text);
            } else if (item.getOnlineLast() == 0) {
                vh.img_online.setVisibility(View.GONE);
                vh.img_offline.setVisibility(View.GONE);
                vh.text_online.setText("");
            } else {
                vh.img_online.setVisibility(View.GONE);
                vh.img_offline.setVisibility(View.VISIBLE);
                vh.text_online.setText(getContext().getString(R.string.label_online_time_text, item.getOnlineLastDate()));
            }

            // The choose button sends the row's nick to the listener and then closes the dialog.
            vh.btn.setVisibility(View.VISIBLE);
            vh.btn.setText(getContext().getText(R.string.btn_choose_text));
            vh.btn.setOnClickListener(v -> {
                mfr.onChooseNick(item.getNick());
                dismiss();
            });
        } // -- onBindViewHolder()

        @Override
        public int getItemCount() {
            // Follows the shared list, so it changes whenever the dialog adds to or clears the
            // list.
            return mUserList.size();
        }


        /**
         * Класс для отображения ячейки списка
         */
        @SuppressLint("SyntheticAccessor")
        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Views looked up once per row and reused on every bind.
             */
            final TextView nick;
            final ImageView img_online;
            final ImageView img_offline;
            final TextView text_online;
            final ImageView ava;
            final Button btn;

            /**
             * Конструктор класса
             *
             * @param itemView View
             */
            MyViewHolder(View itemView) {
                super(itemView);
                // Tapping the row itself, outside the button, is handled by onClick below.
                itemView.setOnClickListener(this);

                nick        = itemView.findViewById(R.id.nick);
                img_online  = itemView.findViewById(R.id.img_online);
                img_offline = itemView.findViewById(R.id.img_offline);
                text_online = itemView.findViewById(R.id.text_online);
                ava         = itemView.findViewById(R.id.ava);
                btn         = itemView.findViewById(R.id.btn);
            }

            /**
             * Обрабатываем событие нажатия на ячейку
             *
             * @param v View
             */
            public void onClick(View v) {
                // NO_POSITION is returned while the row is being rebound, so such a tap is
                // ignored.
                int position = this.getAdapterPosition();
                // A row being rebound has no position.
                if (position == RecyclerView.NO_POSITION) return;
                // Reads through the dialog's adapter, which is the same adapter that owns this
                // holder.
                @SuppressWarnings("SyntheticAccessor") final User user = mRecyclerViewAdapter.getItem(position);

                final Intent intent = new Intent(getContext(), UserInfoActivity.class);
                // The profile screen receives the user's uid under the key "uid".
                intent.putExtra("uid", user.getUid());
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Runs on the Timer's background thread when the debounce delay ends. It hands the work to the
     * activity's UI thread, where the search restarts at page 1 with more cleared. Exceptions
     * thrown while reaching the activity are swallowed, so a missing activity simply skips the
     * search.
     */
    class MyTimerTask extends TimerTask {
        @SuppressWarnings("SyntheticAccessor")
        @Override
        public void run() {
            // фоновый поток
            try {
                if (mfr.getActivity() != null) {
                    mfr.getActivity().runOnUiThread(() -> {
                        // основной поток
                        mPage = 1;
                        more = false;
                        execQuery();
                    });
                }
            } catch (NullPointerException | IllegalStateException e) {
            }
        }
    }

}
