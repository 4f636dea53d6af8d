/*
 * Searches cities as the user types and returns the tapped city to the host activity. Each text
 * change cancels any pending Timer. For two or more characters it schedules a query one second
 * later, whose task hops to the UI thread and calls execQuery. The reply's "list" array refills
 * mList, which the adapter holds by reference, so rows change through clear/add followed by
 * notifyDataSetChanged. mLoading and search_str are shared between typing and the reply handler,
 * and a stale reply triggers a fresh search. Tapping a row puts city_id, city, region and
 * country_code into the result intent and finishes the activity.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import ru.elbedex.www.elbedex.utils.CountryFlag;

public class ChooseCityFragment extends Fragment
{
	/**
	 * Read and written only on the UI thread, because the timer task posts execQuery there.
	 */
	private	Boolean mLoading = false;
	/**
	 * Built in onCreate, not in onCreateView, so results survive a view rebuild. Each new adapter
	 * is handed this same list.
	 */
	private ArrayList<JSONObject> mList;
	private RecyclerViewAdapter mRecyclerViewAdapter;
	private String search_str = "";
	private Timer mTimer;
	private ProgressBar mPB;
	
	@Override
	public void onCreate(final Bundle saved) {
		super.onCreate(saved);
		
		mList = new ArrayList<>();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle saved) {
		View v = inflater.inflate(R.layout.fragment_choose_city, container, false);
		
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mList);
        recyclerView.setAdapter(mRecyclerViewAdapter);
		
		final EditText input_city = v.findViewById(R.id.input_city);
		mPB = v.findViewById(R.id.progressBar);
		
		input_city.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search_str = s.toString();
				newSearch();
			}
		});
		
		return v;
	}
	
	private void newSearch() {
		// Cancelling drops the scheduled task. Typing "M", "Mo", "Mos" within a second therefore
		// sends one query for "Mos", one second after the last key.
		if (mTimer!=null)
			mTimer.cancel();
			
		// Below two characters the results are cleared at once. A reply still pending for older
		// text will see the mismatch and call newSearch, which clears again.
		if (search_str.length() < 2) {
			mList.clear();
			mRecyclerViewAdapter.notifyDataSetChanged();
			mPB.setVisibility(View.GONE);
			return;
		}

		mPB.setVisibility(View.VISIBLE);
		// A cancelled Timer cannot schedule again, so each search needs a new one.
		mTimer = new Timer();
		MyTimerTask myTimerTask = new MyTimerTask();

		mTimer.schedule(myTimerTask, 1000);
	}
	
	private void execQuery() {
		// Only one request can be in flight. A timer that fires while one is pending is dropped;
		// the pending reply searches the newer text.
		if (mLoading) return;
		mLoading = true;
					
		UrlRequest request = new UrlRequest("/api/user/reg_city_list.php", false);
		
		// Captured so the reply can be matched with the text it was asked for.
		final String part = search_str;
		request.addUrlParam("part", part);
		
		request.addEventHandler(new IRequestEvent() {
		@Override
		public void onComplete(JSONObject jsonObject) {
				mPB.setVisibility(View.GONE);
				mLoading = false;
				// The text changed meanwhile: this reply is dropped and the new text searched.
				if (!part.equals(search_str)) {
					newSearch();
					return;
				}
				// When "result" is not "ok", the list stays empty after this clear and no rows
				// show.
				mList.clear();
				int i;
				try {
					if (jsonObject.getString("result").equals("ok")) {
							// optJSONArray returns null when "list" is missing. requireNonNull
							// turns that into a NullPointerException, caught below, where the
							// emptied list is still redrawn.
							for (i=0; i<Objects.requireNonNull(jsonObject.optJSONArray("list")).length(); i++) {
								JSONObject mAnk = Objects.requireNonNull(jsonObject.optJSONArray("list")).getJSONObject(i);
								mList.add(mAnk);
						}
					}
					mRecyclerViewAdapter.notifyDataSetChanged();
				} catch (JSONException | NullPointerException | IllegalStateException e) {
					mRecyclerViewAdapter.notifyDataSetChanged();
				}
			}
		@Override
			public void onError(final Integer code){
			try {
					mLoading = false;
					mPB.setVisibility(View.GONE);
					
				String text = getString(R.string.msg_error_connection);
				Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
				toast.show();
			} catch (NullPointerException | IllegalStateException e) {}
			}
		});
		request.exec();
		
	}
	
	
	
	
	
	/**
	 * Runs on the Timer's own thread. It only posts execQuery to the UI thread, because views and
	 * mList are touched there. When the fragment has no activity, the tick does nothing.
	 */
	class MyTimerTask extends TimerTask{
		@Override
		public void run() {
			
			try {
				if (getActivity()!=null) {
					getActivity().runOnUiThread(() -> {
					execQuery();
					});
				}    
			
			} catch (NullPointerException | IllegalStateException e) {}
		}
	}
	
	
	/**
	 * Shares the fragment's ArrayList rather than copying it, so the fragment's clear/add calls
	 * are what the RecyclerView shows.
	 */
	class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final ArrayList<JSONObject> mList;
    final Context mContext;

    RecyclerViewAdapter(final Context context, final ArrayList<JSONObject> list) {
        mContext = context;   
        mList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_choose_city_element, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final MyViewHolder viewHolder = (MyViewHolder) holder;
		try {
			final JSONObject mAnk = getItem(position);
			if (mAnk!=null) {
				
				viewHolder.ava.setText(CountryFlag.get(mAnk.getString("country_code")));
				
				String txt = mAnk.getString("city");
				
				// The region is appended only when non-empty. City "Kazan" with region "Tatarstan"
				// shows "Kazan, Tatarstan"; with an empty region it shows "Kazan". A missing key
				// throws JSONException, and the recycled row keeps its old text.
				if (mAnk.getString("region").length()>0) {
					txt += ", " + mAnk.getString("region");
				}
				viewHolder.city_text.setText(txt);
				
			}
		} catch (JSONException e){}	
	}

    @Override
    public int getItemCount() {
        return mList.size();
    }

    JSONObject getItem(int position) {
        return mList.get(position);
    }
	
	
    /**
     * ViewHolder class
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			
			final TextView ava;
			final TextView city_text;
			
			MyViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            ava = itemView.findViewById(R.id.country_flag);
            city_text = itemView.findViewById(R.id.city_text);
			}

			@Override
        public void onClick(final View v) {
            final int selPosition = getAbsoluteAdapterPosition();
            // A row being rebound has no position.
            if (selPosition == RecyclerView.NO_POSITION) return;
            try {
				if (getActivity()!=null) {
					final JSONObject jsonVal = getItem(selPosition);

					Intent intent = new Intent();
						// city_id must be an integer in the reply. If any of the four keys is
						// missing, JSONException stops the handler before setResult, and the
						// activity stays open.
						intent.putExtra("city_id", jsonVal.getInt("city_id"));
						intent.putExtra("city", jsonVal.getString("city"));
						intent.putExtra("region", jsonVal.getString("region"));
						intent.putExtra("country_code", jsonVal.getString("country_code"));
					getActivity().setResult(android.app.Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			} catch (JSONException e){}
				
        }
    }
	}
	
	
	
}
