/*
 * Dialog that lists the users subscribed to a forum item whose id arrives as the fragment argument
 * "id". onCreate reads the id and starts the request, onCreateView builds the list and its
 * adapter, and the request callback refills that shared list and notifies the adapter. Tapping a
 * row opens UserInfoActivity for that user, and the cancel button dismisses the dialog. Server
 * messages and connection errors appear as centered long toasts.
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
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.User;

public class ForumSubscribersUserList extends DialogFragment {
    /**
     * Backing list shared by the adapter and the download callback; it is created in onCreateView,
     * so it stays null until the view exists.
     */
    private ArrayList<User> mUserList;
    private UserListAdapter mAdapter;
    private int mId;

    /**
     * Storing the id in the arguments is what lets onCreate start the download; a dialog built
     * without arguments never loads anything and keeps mId at 0.
     */
    public static ForumSubscribersUserList newInstance(int id) {
        ForumSubscribersUserList fragment = new ForumSubscribersUserList();
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.forum_like_user_list, container);

        mUserList = new ArrayList<>();
        mAdapter = new UserListAdapter(getContext(), mUserList);
        ListView listView = v.findViewById(R.id.list);

        listView.setAdapter(mAdapter);

        // The row position indexes straight into the adapter's list. Nothing opens when the dialog
        // is no longer attached to an activity.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            User user = (User) mAdapter.getItem(i);

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                intent.putExtra("uid", user.getUid());
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * The callback writes into mUserList and mAdapter, so it relies on onCreateView having run; a
     * NullPointerException from either is swallowed by the catch.
     */
    private void download() {
        UrlRequest request = new UrlRequest("/api/forum/subscribers_user_list.php", false);
        request.addUrlParam("id", "" + mId);

        request.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject object) {
                if(object != null) {
                    // JSON errors and null or state failures in the handling below are dropped
                    // silently, and the list then keeps its previous contents.
                    try {
                        // A missing "result" key throws JSONException. Success also needs an
                        // "adata" key; otherwise the server's "text" message is toasted.
                        if (object.getString("result").equals("ok") && object.has("adata")) {
                            // An "adata" value that is not an array becomes a NullPointerException
                            // here, which the catch swallows.
                            Objects.requireNonNull(object.optJSONArray("adata"));

                            // An empty array leaves the current list as it is instead of clearing
                            // it.
                            if (object.optJSONArray("adata").length() > 0) {
                                mUserList.clear();

                                for (int i = 0; i < object.optJSONArray("adata").length(); i++) {
                                    JSONObject row = object.optJSONArray("adata").getJSONObject(i);

                                    User user = new User();
                                    user.initJson(row);


                                    mUserList.add(user);
                                }
                                mAdapter.notifyDataSetChanged();

                            }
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
                try {
                    // getString throws IllegalStateException once the fragment is detached; the
                    // catch absorbs that along with a null context.
                    String text = getString(R.string.msg_error_connection);
                    Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch(NullPointerException | IllegalStateException ignored ){}
            }
        });

        request.exec();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> dismiss());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getInt("id");
            download();
        }
    }

    /**
     * Caches a row's views in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView nick;
        ImageView ava;

    }

    private class UserListAdapter extends BaseAdapter {
        /**
         * Same list object as mUserList, so notifyDataSetChanged shows the callback's changes;
         * entries are cast to User when read.
         */
        private final ArrayList listData;
        private final LayoutInflater layoutInflater;

        UserListAdapter(Context context, ArrayList<User> listData) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means there is no row to recycle, so a new one is inflated with a
            // new holder; otherwise the holder stored in its tag is reused.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.forum_like_user_list_element, parent, false);
                holder = new ViewHolder();
                holder.nick = convertView.findViewById(R.id.nick);
                holder.ava = convertView.findViewById(R.id.ava);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            User user = (User) listData.get(position);

            // The avatar address is the request domain followed by the path User.avaUrl builds
            // from the uid, the avatar time and 100. A row layout without the ava view skips image
            // loading.
            if(holder.ava != null)
                Glide.with(getContext())
                        .load(UrlRequest.DOMAIN + User.avaUrl(user.getUid(), user.getAvaTime(), 100))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.ava);

            holder.nick.setText(user.getNick());

            return convertView;
        }
    }
}
