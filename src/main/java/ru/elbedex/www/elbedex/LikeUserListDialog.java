/*
 * The dialog is built by newInstance, which stores the topic id and message number as arguments.
 * onCreate reads them and sends the request at once, so the reply may arrive before or after the
 * view exists. The request handler and the adapter share one list: the handler refills it, and the
 * adapter, created in onCreateView, reads it. Because of this, the list must exist before
 * download() runs, and the adapter is notified only once it exists. Arguments survive recreation,
 * so a recreated dialog reads them again and loads a fresh list.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.forum.LikeBtn;
import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;

/**
 * Dialog listing who reacted to message n of topic id (n = 0 is the topic itself) and with which
 * reaction, shown as the LikeBtn emoji. Loading starts in onCreate; a row opens the user's profile.
 * Callers set a target fragment, but nothing is reported back, so the dialog works without one.
 */
public class LikeUserListDialog extends DialogFragment {
    /**
     * Argument keys. They are written by newInstance and read back in onCreate.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_N = "n";

    /**
     * This single instance is cleared and refilled by download() and read by UserListAdapter; it
     * is never replaced.
     */
    private ArrayList<LikeUser> mUserList;
    private UserListAdapter mAdapter;
    /**
     * The topic id and message number. Both stay 0 when the dialog has no arguments.
     */
    private int mId;
    private int mN;

    /**
     * The values go through arguments rather than fields, so they are still there after the
     * framework recreates the fragment.
     */
    public static LikeUserListDialog newInstance(int topicId, int n) {
        LikeUserListDialog fragment = new LikeUserListDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, topicId);
        args.putInt(ARG_N, n);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list exists before the request, since the reply may come back before the view.
        mUserList = new ArrayList<>();
        // Without arguments no request is sent, and the dialog shows an empty list.
        if (getArguments() != null) {
            mId = getArguments().getInt(ARG_ID);
            mN = getArguments().getInt(ARG_N);
            download();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.forum_like_user_list, container, false);

        // The adapter gets the same list object. A reply that came before the view is shown at
        // once; a later one appears through notifyDataSetChanged.
        mAdapter = new UserListAdapter(getContext(), mUserList);
        ListView listView = v.findViewById(R.id.list);
        listView.setAdapter(mAdapter);

        // The ListView has no header rows, so i is the index into mUserList. Once the dialog is
        // detached, getActivity() is null and the click is ignored.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            LikeUser item = (LikeUser) mAdapter.getItem(i);

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                intent.putExtra("uid", item.user.getUid());
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> dismiss());
    }

    /**
     * On "ok" the list is replaced by "adata"; any other result shows the server's "text".
     */
    private void download() {
        Client client = Client.getInstance(getContext());
        // The auth cookie is sent so the server can answer for the logged-in client.
        UrlRequest request = new UrlRequest("/api/forum/like_user_list.php", false, client.getAuthCookie());
        // Numbers are sent as text. For example, topic 42 with n = 0 gives id=42 and n=0.
        request.addUrlParam("id", "" + mId);
        request.addUrlParam("n", "" + mN);

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject object) {
                if (object != null) {
                    try {
                        // A reply without "result" throws JSONException, which is caught below, so
                        // nothing is shown. An "ok" reply without "adata" goes to the toast
                        // branch.
                        if (object.getString("result").equals("ok") && object.has("adata")) {
                            JSONArray adata = object.getJSONArray("adata");

                            // Clearing first makes a reply replace the list instead of adding to
                            // it.
                            mUserList.clear();
                            for (int i = 0; i < adata.length(); i++) {
                                JSONObject row = adata.getJSONObject(i);

                                User user = new User();
                                user.initJson(row);

                                // The reaction comes as "like_type", which User keeps; "like" is
                                // read as well.
                                int like = row.has("like") ? row.getInt("like") : user.getLikeType();
                                // For example, a row with "like": 3 stores 3; a row without "like"
                                // stores whatever User read from "like_type".
                                mUserList.add(new LikeUser(user, like));
                            }
                            // mAdapter is still null when the reply beats onCreateView. The filled
                            // list is then picked up when the adapter is created.
                            if (mAdapter != null) mAdapter.notifyDataSetChanged();
                        } else {
                            String text = object.getString("text");

                            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException ignored) {}
                }
            }

            @Override
            public void onError(Integer code) {
                // A late reply after the dialog is gone throws here and is ignored.
                try {
                    String text = getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (NullPointerException | IllegalStateException ignored) {}
            }
        });

        // The handler is attached before exec, so the reply always has a listener.
        request.exec();
    }

    /**
     * One row: the user and the reaction, 1 to 6 as in LikeBtn.
     */
    private static class LikeUser {
        final User user;
        final int like;

        LikeUser(User user, int like) {
            this.user = user;
            this.like = like;
        }
    }

    /**
     * Caches a row's three views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView nick;
        ImageView ava;
        TextView like;
    }

    private class UserListAdapter extends BaseAdapter {
        /**
         * The same list instance as mUserList, so download() shows up after notifyDataSetChanged.
         */
        private final ArrayList<LikeUser> listData;
        private final LayoutInflater layoutInflater;

        /**
         * The adapter keeps the caller's list reference rather than a copy; this is what lets
         * download() changes show.
         */
        UserListAdapter(Context context, ArrayList<LikeUser> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and tagged only when there is no view to recycle; otherwise
            // the holder comes back from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.forum_like_user_list_element, parent, false);
                holder = new ViewHolder();
                holder.nick = convertView.findViewById(R.id.nick);
                holder.ava = convertView.findViewById(R.id.ava);
                holder.like = convertView.findViewById(R.id.like);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every view is set each time, because a recycled row still shows the previous user's
            // avatar, nick and reaction.
            LikeUser item = listData.get(position);

            // The avatar view may be missing from the row layout. Its URL is DOMAIN plus the path
            // User.avaUrl builds from uid and avatar time.
            if (holder.ava != null)
                Glide.with(parent.getContext())
                        .load(UrlRequest.DOMAIN + User.avaUrl(item.user.getUid(), item.user.getAvaTime(), 100))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.ava);

            holder.nick.setText(item.user.getNick());

            // An unknown reaction shows nothing.
            if (holder.like != null)
                holder.like.setText(item.like > 0 && item.like < LikeBtn.sAlikes.length ? LikeBtn.sAlikes[item.like] : "");

            return convertView;
        }
    }
}
