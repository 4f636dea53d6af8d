/*
 * Shows the forum's category list as one flat scrolling list, each top category followed by its
 * subcategories, and opens a topic list for the tapped row. The list is fetched once per fragment
 * instance, on its first onStart, and the request callback refills the list in place. The fragment
 * and its adapter share one list object, so a refill followed by notifyDataSetChanged redraws the
 * rows. A row's click handler reads the shared adapter field to find its item and builds the
 * launch intent from it.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

public class ForumCatFragment extends Fragment implements ForumFragment.ForumTabSelected {

    /**
     * One list row: a top category has cat 0 and topCat set to its own id, while a subcategory has
     * cat set to its own id and topCat set to its parent's id.
     */
    private class CatItem{
        int cat_img;
        int cat;
        String title;
        int topCat;
    }

    /**
     * Maps server category ids to icon drawables; an id with no entry yields icon 0.
     */
    private SparseIntArray mCatIcon;
    /**
     * Created once in onCreate and handed by reference to the adapter, so it must be changed in
     * place, never reassigned.
     */
    private ArrayList<CatItem> mCatList;

    private RecyclerViewAdapter mRecyclerViewAdapter;
    /**
     * Set while a request is in flight so that a second execQuery call returns at once.
     */
    private Boolean mLoading = false;
    /**
     * Stays true after the first onStart, so coming back to the fragment later does not refetch.
     */
    private boolean mFirstLoading = false;
    private ProgressBar iv_loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCatList = new ArrayList<>();

        mCatIcon = new SparseIntArray();
        mCatIcon.put(118, R.drawable.category_pregnancy); //118 - беременность
        mCatIcon.put(1, R.drawable.category_children); //1 - мамы и дети
        mCatIcon.put(205, R.drawable.category_family); //205 -- семейный очаг
        mCatIcon.put(235, R.drawable.category_housekeeping); //235 - домашнее хозяйство
        mCatIcon.put(229, R.drawable.category_women_world); // 229 - женский мир
        mCatIcon.put(14, R.drawable.category_handicrafting); // 14 - рукоделие
        mCatIcon.put(193, R.drawable.category_entertainment); // 193 - развлечения
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so iv_loader is already set when execQuery shows it.
        if (!mFirstLoading) execQuery();
        mFirstLoading = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forum_cat_list, container, false);

        final RecyclerView mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mCatList);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        iv_loader = v.findViewById(R.id.progress_bar);

        return v;
    }

    /**
     * Requests the category tree with the client's auth cookie and rebuilds mCatList from the
     * reply; callbacks hide the loader and clear mLoading whether the request succeeds or fails.
     */
    private void execQuery(){
        if(mLoading) return;
        mLoading = true;
        iv_loader.setVisibility(View.VISIBLE);
        UrlRequest r = new UrlRequest("/api/forum/cat_list.php", false, Client.getInstance(getContext()).getAuthCookie());
        r.addEventHandler(new IRequestEvent() {
            @Override
            public void onComplete(JSONObject result) {
                mLoading = false;
                iv_loader.setVisibility(View.GONE);
                // A null result only clears the loading state; the list is left as it was.
                if(result != null){
                    try {
                        if(result.getString("result").equals("ok")){
                            JSONArray catList = result.getJSONObject("adata").getJSONArray("cat_list");
                            // The old rows are dropped only after a reply of ok arrives, so a
                            // failed reply keeps the previous list on screen.
                            mCatList.clear();
                            // Flattens the tree: a top category with id 1 and subs 7 and 9 becomes
                            // three rows, (cat 0, topCat 1), (cat 7, topCat 1), (cat 9, topCat 1).
                            for(int i = 0; i < catList.length(); i++){
                                int id = catList.getJSONObject(i).getInt("id");
                                CatItem item = new CatItem();
                                item.cat_img = mCatIcon.get(id, 0);
                                item.cat = 0;
                                item.title = catList.getJSONObject(i).getString("title");
                                item.topCat = id;

                                mCatList.add(item);

                                JSONArray subCat = catList.getJSONObject(i).getJSONArray("sub");
                                for(int j = 0; j < subCat.length(); j++){
                                    int subId = subCat.getJSONObject(j).getInt("id");
                                    item = new CatItem();
                                    item.cat_img = 0;
                                    item.cat = subId;
                                    item.title = subCat.getJSONObject(j).getString("title");
                                    item.topCat = id;

                                    mCatList.add(item);
                                }
                            }
                            mRecyclerViewAdapter.notifyDataSetChanged();
                        }else{
                            String text = result.getString("text");
                            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException | NullPointerException | IllegalStateException ignored) {
                    }
                }
            }
            @Override
            public void onError(Integer code){
                // getString and getContext fail on a fragment no longer attached, hence the catch.
                try {
                    mLoading = false;
                    iv_loader.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getString(R.string.msg_error_connection), Toast.LENGTH_LONG).show();
                } catch (NullPointerException | IllegalStateException ignored){
                }
            }
        });
        r.exec();
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final ImageView cat_img;
        final TextView title;
        final TextView title_sub;

        MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            cat_img = view.findViewById(R.id.cat_img);
            title = view.findViewById(R.id.title);
            title_sub = view.findViewById(R.id.title_sub);
        }

        @Override
        public void onClick(View view)
        {
            int position = getAbsoluteAdapterPosition();
            CatItem item = mRecyclerViewAdapter.getItem(position);
            Intent intent = new Intent(getActivity(), ForumTopicListActivity.class);
            intent.putExtra("type", ForumTopicListActivity.TYPE_CAT);
            // A subcategory row opens its own id and a top row opens its topCat, e.g. the row (cat
            // 7, topCat 1) sends 7 and the row (cat 0, topCat 1) sends 1.
            intent.putExtra("cat", (item.cat > 0) ? item.cat : item.topCat);
            intent.putExtra("title", item.title);
            startActivity(intent);
        }
    }

    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final Context mContext;
        final ArrayList<CatItem> mCatList;

        RecyclerViewAdapter(Context context, ArrayList<CatItem> catList){
            this.mContext = context;
            this.mCatList = catList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_forum_cat_list_element, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseHolder, int p) {
            MyViewHolder holder = (MyViewHolder) baseHolder;
            CatItem item = getItem(p);

            // Both branches set every view's visibility because holders are recycled between top
            // rows and sub rows; sub rows show no icon.
            if(item.cat > 0){
                holder.title.setVisibility(View.GONE);
                holder.title_sub.setVisibility(View.VISIBLE);
                holder.title_sub.setText(item.title);
                holder.cat_img.setVisibility(View.GONE);
            }else {
                holder.title_sub.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(item.title);
                holder.cat_img.setImageResource(item.cat_img);
                holder.cat_img.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mCatList.size();
        }

        CatItem getItem(int p){
            return mCatList.get(p);
        }

    }

    /**
     * Tab switches trigger no work here; loading depends only on onStart.
     */
    @Override
    public void tabSelected() {
    }

    @Override
    public void tabDeselected() {
    }
}
