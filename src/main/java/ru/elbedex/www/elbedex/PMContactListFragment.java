/*
 * Shows the signed-in user's private-message contacts in a pull-to-refresh list. The list is
 * loaded from /api/pm/contact_list.php into mContactList, and the fragment and its adapter share
 * that one list. Each load ends in onContactListChanged, which registers for EventBus, shows or
 * hides the empty-state view and redraws. From then until the fragment stops or is hidden,
 * incoming PMDialogEvent pushes update or add contacts in place. Tapping a row opens
 * PMDialogActivity for a result that updates that row, and a long press offers removal through a
 * confirm dialog and /api/pm/action/del_selected.php.
 */
package ru.elbedex.www.elbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.pm.Contact;
import ru.elbedex.www.elbedex.pm.PMMessage;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;
import ru.elbedex.www.elbedex.utils.ChangeTheme;
import ru.elbedex.www.elbedex.utils.TextUtils;

public class PMContactListFragment extends Fragment {
    private RecyclerViewAdapter mRecyclerViewAdapter;
    private ArrayList<Contact> mContactList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True when the next onStart should reload; onStop sets it back, so each return to the
     * foreground reloads once, provided the fragment is not hidden.
     */
    private boolean needUpdateOnStart = true;
    /**
     * Guards execQuery against overlapping requests: it is set when a request is sent and cleared
     * in that request's callbacks.
     */
    private boolean mLoading;
    private static final int REQUEST_CODE_DIALOG = 1;
    private static final int CONTEXT_REMOVE = 1;
    /**
     * Uid of the contact chosen for removal, not its list index; it carries the choice from the
     * context menu to the dialog's positive button.
     */
    private int mContactSelected = 0;

    /**
     * Empty-state view, shown whenever the list has no contacts after a change and hidden
     * otherwise.
     */
    ScrollView mNoMsgPmCont;

    /**
     * Swipe-to-refresh callback; execQuery drops the call while a load is already running.
     */
    private void refreshItems() {
        // Load items
        execQuery();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoading = false;
        // Created here, before onCreateView, so the adapter built there wraps this same instance;
        // later code changes its contents and never replaces it.
        mContactList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pm_contact_list, container, false);

        // RecyclerView
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mContactList));
        // SwipeRefresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshItems);

        mNoMsgPmCont = (ScrollView) v.findViewById(R.id.no_msg_pm_cont);

        Toolbar bar = (Toolbar) v.findViewById(R.id.toolbar_actionbar);
        bar.setTitle(getString(R.string.title_pm_contact_list));

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A hidden fragment skips this load, because onHiddenChanged reloads when it is shown
        // again.
        if (needUpdateOnStart && !isHidden()) {
            execQuery();
            needUpdateOnStart = false;
        }
    }

    @Override
    public void onStop() {
        // While stopped, pushes are not applied; the reload on the next onStart brings the list up
        // to date instead.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        needUpdateOnStart = true;
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } else {
            // Showing the fragment again always reloads, and that load's completion registers for
            // EventBus again.
            execQuery();
        }
    }

    /**
     * Priority 2 makes EventBus deliver to this subscriber before lower-priority ones, which then
     * receive the same object with mCanceled already set.
     */
    @Subscribe(priority = 2, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PMDialogEvent event) {
        event.mCanceled = true;
        if (mContactList == null) {
            return;
        }
        PMMessage message = new PMMessage(event.mJson);
        // Сообщение в уже известный контакт
        for (int i = 0; i < mContactList.size(); i++) {
            // A message belongs to a known contact when its msg uid equals the contact uid. That
            // contact's unread count goes up by one, it takes the new text and time, and then it
            // moves up in the list.
            if (message.getMsgUid() == mContactList.get(i).getContactUid()) {
                mContactList.get(i).setCmNew(mContactList.get(i).getCmNew() + 1);
                mContactList.get(i).setMsgText(message.getMsgText());
                mContactList.get(i).setMsgTime(message.getMsgTime());
                contactChangePosition(i);
                mRecyclerViewAdapter.notifyDataSetChanged();

                return;
            }
        }
        // Новый контакт
        Contact contact = new Contact(event.mJson);
        mContactList.add(0, contact);
        onContactListChanged();
    }

    /**
     * Sends the removal request for mContactSelected. On an ok reply, the first contact with that
     * uid is dropped and a toast confirms it. Any other reply shows its text and finishes the host
     * activity. Exceptions thrown by a detached fragment when the reply arrives are swallowed.
     */
    public void onFinishRemoveDialog() {
        Client client = Client.getInstance(getActivity());
        UrlRequest request = new UrlRequest("/api/pm/action/del_selected.php", true, client.getAuthCookie());
        request.addUrlParam("contact_uid", "" + mContactSelected);
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    // A null reply changes nothing and shows nothing.
                    if (json != null) {
                        if (json.getString("result").equals("ok")) {
                            for (int i = 0; i < mContactList.size(); i++) {
                                if (mContactList.get(i).getContactUid() == mContactSelected) {
                                    mContactList.remove(i);
                                    break;
                                }
                            }
                            String strErr = getString(R.string.msg_contact_removed);
                            Toast tst = Toast.makeText(getContext(), strErr, Toast.LENGTH_SHORT);
                            tst.setGravity(Gravity.CENTER, 0, 0);
                            tst.show();

                            onContactListChanged();
                        } else {
                            String strError = json.getString("text");
                            Toast tst = Toast.makeText(getContext(), strError, Toast.LENGTH_SHORT);
                            tst.setGravity(Gravity.CENTER, 0, 0);
                            tst.show();

                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }
                } catch (JSONException ignored) {
                } catch (NullPointerException ignored) {
                } catch (IllegalStateException ignored) {
                }
            }

            @Override
            public void onError(Integer error) {
                try {
                    String strErr = getString(R.string.msg_error_connection);
                    Toast tst = Toast.makeText(getContext(), strErr, Toast.LENGTH_SHORT);
                    tst.setGravity(Gravity.CENTER, 0, 0);
                    tst.show();
                } catch (NullPointerException ignored) {
                } catch (IllegalStateException ignored) {
                }
            }
        });
        request.exec();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row comes from the position the holder stored when it built the menu, not from the
        // MenuItem.
        int index = mRecyclerViewAdapter.getPosition();
        Contact contact = mRecyclerViewAdapter.getItem(index);
        if (contact == null) {
            return false;
        }
        // CONTEXT_REMOVE is the only item the holder adds.
        if (item.getItemId() == CONTEXT_REMOVE && getActivity() != null) {
            mContactSelected = contact.getContactUid();
            // Показываем диалог
            showRemoveDialog();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showRemoveDialog() {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ChangeTheme.getStylesDialog());
        builder.setTitle(R.string.remove_pm_cl_confirm_title);
        builder.setMessage(R.string.remove_pm_cl_confirm_msg);
        // Only the positive button does anything. Cancel and the negative button do nothing, so
        // mContactSelected simply waits for the next choice.
        builder.setPositiveButton(R.string.remove_topic_confirm_yes, (dialog, which) -> onFinishRemoveDialog());
        builder.setNegativeButton(R.string.remove_topic_confirm_cancel, (dialog, which) -> {
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> {
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_DIALOG) {
            if (resultCode == Activity.RESULT_OK) {
                // These keys match the extras that PMDialogActivity.onBackPressed puts, and that
                // activity sets RESULT_OK only after its fragment agrees to close.
                int contact_uid = intent.getIntExtra("contatc_uid", 0);
                int cm_new = intent.getIntExtra("cm_new", 0);
                long last_t = intent.getLongExtra("t", 0);
                String last_txt = intent.getStringExtra("txt");
                // Ищем диалог
                for (int i = 0; i < mContactList.size(); i++) {
                    if (mContactList.get(i).getContactUid() == contact_uid) {
                        // The unread count is replaced with the dialog's value rather than added
                        // to, and the row is moved if its time changed.
                        mContactList.get(i).setCmNew(cm_new);
                        mContactList.get(i).setMsgText(last_txt);
                        mContactList.get(i).setMsgTime(last_t);
                        contactChangePosition(i);
                        mRecyclerViewAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Moves contact n to the first index whose time is not newer than its own, which keeps a
     * newest-first list in order. Take times [50, 40, 30] with index 2 updated to 45: index 0
     * fails (50 > 45), index 1 matches (40 <= 45), so the contact moves to index 1, giving [50,
     * 45, 40]. The loop always stops by i == n, where the times are equal, so i never exceeds n.
     */
    private void contactChangePosition(int n) {
        Contact curc = mContactList.get(n);
        for (int i = 0; i < mContactList.size(); i++) {
            if (mContactList.get(i).getMsgTime() <= curc.getMsgTime()) {
                if (n == i) {
                    break;
                }
                // remove(n) runs before add(i); since i < n here, the removal leaves index i
                // unchanged.
                mContactList.add(i, mContactList.remove(n));
                break;
            }
        }
    }

    /**
     * Reloads the whole list. On an ok reply the list is cleared and refilled from adata in the
     * order the server sends.
     */
    private void execQuery() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        // The spinner is already on when the user started this load by pulling.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        Client client = Client.getInstance(getContext());
        // Получаем список контактов
        UrlRequest request = new UrlRequest("/api/pm/contact_list.php", false, client.getAuthCookie());
        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject json) {
                try {
                    // Cleared first, so the next query can still run if something later in this
                    // callback throws.
                    mLoading = false;
                    if (json != null) {
                        if (json.getString("result").equals("ok")) {
                            mContactList.clear();
                            for (int i = 0; i < json.getJSONArray("adata").length(); i++) {
                                JSONObject contact_data = json.getJSONArray("adata").getJSONObject(i);
                                Contact contact = new Contact(contact_data);
                                mContactList.add(contact);
                            }
                        } else {
                            // A non-ok reply keeps the current rows and shows the server's text.
                            String strError = json.getString("text");
                            Toast tst = Toast.makeText(getContext(), strError, Toast.LENGTH_SHORT);
                            tst.setGravity(Gravity.CENTER, 0, 0);
                            tst.show();
                        }
                    }
                    // Also runs after null and non-ok replies, and this is what first registers
                    // for EventBus once a load has finished.
                    onContactListChanged();

                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e) {
                    // A malformed reply ends the load as an empty one does.
                    onContactListChanged();
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (IllegalStateException ignored) {
                } catch (NullPointerException ignored) {
                }
            }

            @Override
            public void onError(Integer error) {
                try {
                    mSwipeRefreshLayout.setRefreshing(false);

                    onContactListChanged();
                    mLoading = false;

                    String strErr = getString(R.string.msg_error_connection);
                    Toast tst = Toast.makeText(getContext(), strErr, Toast.LENGTH_SHORT);
                    tst.setGravity(Gravity.CENTER, 0, 0);
                    tst.show();
                } catch (IllegalStateException ignored) {
                } catch (NullPointerException ignored) {
                }
            }
        });
        request.exec();
    }

    /**
     * Ends every list update. Because registration happens here rather than in onStart, pushes are
     * applied only after a load has finished or the list has otherwise changed.
     */
    private void onContactListChanged() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mContactList.size() == 0) {
            mNoMsgPmCont.setVisibility(View.VISIBLE);
        } else {
            mNoMsgPmCont.setVisibility(View.GONE);
        }
        mRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Renders the shared contact list and handles taps and long presses. The position field holds
     * the row last long-pressed, which onContextItemSelected reads back.
     */
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Context mContext;
        final ArrayList<Contact> mContacntList;
        int position;

        int getPosition() {
            return position;
        }

        void setPosition(int position) {
            this.position = position;
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, View.OnClickListener {
            final ImageView ava;
            final TextView contact_nick;
            final TextView msg_text;
            final TextView cm_text;
            final TextView msg_date;

            MyViewHolder(View v) {
                super(v);

                v.setOnCreateContextMenuListener(this);
                v.setOnClickListener(this);

                ava = (ImageView) v.findViewById(R.id.img);
                contact_nick = (TextView) v.findViewById(R.id.title);
                msg_text = (TextView) v.findViewById(R.id.text);
                cm_text = (TextView) v.findViewById(R.id.note_new);
                msg_date = (TextView) v.findViewById(R.id.date);
            }

            /**
             * Only signed-in clients get the remove item, and only then is the pressed row
             * recorded.
             */
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                Client client = Client.getInstance(getContext());
                if (client.isAuthed()) {
                    int index = getLayoutPosition();
                    setPosition(index);
                    menu.add(0, CONTEXT_REMOVE, 0, R.string.menu_remove_contact);
                }
            }

            @Override
            public void onClick(View v) {
                // The position can be -1 while the adapter is updating; getItem then returns null
                // and the tap is dropped.
                int index = getAdapterPosition();
                Contact contact = mRecyclerViewAdapter.getItem(index);
                if (contact == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), PMDialogActivity.class);
                intent.putExtra(PMDialogActivity.CONTACT_UID, contact.getContactUid());
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult under REQUEST_CODE_DIALOG.
                startActivityForResult(intent, REQUEST_CODE_DIALOG);
            }
        }

        RecyclerViewAdapter(Context context, ArrayList<Contact> contacntList) {
            mContext = context;
            mContacntList = contacntList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_note_list_element, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MyViewHolder holder = (MyViewHolder) viewHolder;
            Contact contact = getItem(position);
            if (contact == null) {
                return;
            }

            holder.contact_nick.setText(contact.getContactNick());
            holder.msg_text.setText(contact.getMsgText());
            // The tag records which contact and avatar time this view last loaded, so rebinding a
            // recycled view to the same avatar skips a new Glide request.
            if (holder.ava != null && (holder.ava.getTag() == null || !holder.ava.getTag().equals(contact.getContactUid() + contact.getContactAvaTime()))) {
                try {
                    // Clearing first cancels any load still running for the contact this view
                    // showed before.
                    Glide.with(getContext()).clear(holder.ava);
                    RequestBuilder<Drawable> glideRequest = Glide.with(getContext())
                            .load(UrlRequest.DOMAIN + User.avaUrl(contact.getContactUid(), contact.getContactAvaTime(), 100))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                    glideRequest.into(holder.ava);
                    holder.ava.setTag(contact.getContactUid() + contact.getContactAvaTime());
                } catch (IllegalStateException ignored) {
                }
            }
            // INVISIBLE rather than GONE keeps the badge's space in the layout when there are no
            // unread messages.
            if (contact.getCmNew() > 0) {
                holder.cm_text.setVisibility(View.VISIBLE);
                holder.cm_text.setText(TextUtils.humanNum(contact.getCmNew()));
            } else {
                holder.cm_text.setVisibility(View.INVISIBLE);
            }
            holder.msg_date.setText(contact.getMsgDate());
        }

        @Override
        public int getItemCount() {
            return mContacntList.size();
        }

        /**
         * Returns null instead of throwing for any index outside the list, such as -1 from a row
         * that is still being laid out.
         */
        Contact getItem(int index) {
            Contact contact;
            try {
                contact = mContacntList.get(index);
            } catch (IndexOutOfBoundsException ignored) {
                return null;
            }
            return contact;
        }
    }
}
