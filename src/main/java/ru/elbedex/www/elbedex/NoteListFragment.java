/*
 * Loads the user's notes from the notes API into a RecyclerView, lets the user edit notification
 * settings with switches and clear all notes on the server, and inserts live notes posted on the
 * default EventBus. The fragment and its adapter share one list object, mNoteList, so every change
 * to it appears on screen once the adapter is notified. Each load goes through execQuery, which
 * the mLoading flag keeps to one request at a time. Event bus registration begins only in
 * onNoteListChanged, after a load or clear reply. It ends in onStop or when the fragment is
 * hidden. The view must exist first, since onStart and the callbacks use the views found in
 * onCreateView.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.net.IRequestEvent;
import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.user.User;

public class NoteListFragment extends Fragment
{
	/**
	 * The same instance is handed to the adapter in onCreateView, so adds and clears here change
	 * what the RecyclerView shows once it is notified.
	 */
	private ArrayList<NoteEvent> mNoteList;
	/**
	 * True while a notes request is outstanding, which makes execQuery return at once; both
	 * request callbacks reset it.
	 */
	private boolean mLoading;
	private RecyclerViewAdapter mRecyclerViewAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private LinearLayout mSettingsCont;
	private SwitchCompat mNotice_friends_enabled;
	private SwitchCompat mNotice_birthdays_enabled;
	private SwitchCompat mNotice_new_topics_enabled;
	private SwitchCompat mNotice_responses_enabled;
	private SwitchCompat mNotice_mentions_enabled;
	private SwitchCompat mNotice_news_in_my_topics_enabled;
	private ScrollView mNoMsgNoteCont;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);

		mLoading = false;
		mNoteList = new ArrayList<>();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A hidden fragment skips the load here; onHiddenChanged(false) performs it when the
		// fragment is shown.
		if(!this.isHidden()) {
			mSettingsCont.setVisibility(View.GONE);
			execQuery();
		}
	}

	@Override
	public void onStop()
	{
		// Registration only happens in onNoteListChanged after a reply, so the fragment may not be
		// registered yet when it stops.
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_note_list, container, false);

		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		// The adapter receives mNoteList itself, not a copy, so both refer to the same data.
		recyclerView.setAdapter(mRecyclerViewAdapter = new RecyclerViewAdapter(getContext(), mNoteList));
		mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
		mSwipeRefreshLayout.setOnRefreshListener(() -> refreshItems());
		mSettingsCont = (LinearLayout)view.findViewById(R.id.settings_cont);
		// Closing the settings panel empties the list on screen and reloads it from the server.
		view.findViewById(R.id.btn_close).setOnClickListener((v) -> {
			mSettingsCont.setVisibility(View.GONE);
			mNoteList.clear();
			mRecyclerViewAdapter.notifyDataSetChanged();
			execQuery();
		});
		mNotice_friends_enabled = (SwitchCompat)view.findViewById(R.id.notice_friends_enabled);
		mNotice_birthdays_enabled = (SwitchCompat)view.findViewById(R.id.notice_birthdays_enabled);
		mNotice_new_topics_enabled = (SwitchCompat)view.findViewById(R.id.notice_new_topics_enabled);
		mNotice_responses_enabled = (SwitchCompat)view.findViewById(R.id.notice_responses_enabled);
		mNotice_mentions_enabled = (SwitchCompat)view.findViewById(R.id.notice_mentions_enabled);
		mNotice_news_in_my_topics_enabled = (SwitchCompat)view.findViewById(R.id.notice_news_in_my_topics_enabled);
		mNoMsgNoteCont = (ScrollView)view.findViewById(R.id.no_msg_note_cont);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_actionbar);
		toolbar.setTitle(getString(R.string.title_note));
		AppCompatActivity act = (AppCompatActivity) getActivity();
		if(act != null) {
			act.setSupportActionBar(toolbar);
		}

		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if(hidden) {
			if(EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}
		}
		else {
			mSettingsCont.setVisibility(View.GONE);
			execQuery();
		}
	}

	@Subscribe(priority = 2, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NoteEvent event)
	{
		// Another subscriber already consumed this event, so it is ignored.
		if(event.mCanceled) {
			return;
		}
		// The event is marked consumed before the checks below, so subscribers that test mCanceled
		// skip it even when this fragment then drops it.
		event.mCanceled = true;
		if(mNoteList == null) {
			return;
		}
		// A new NoteEvent is built from the event's JSON instead of storing the posted object.
		NoteEvent newEvent = new NoteEvent(event.mJson);
		// Forum subscription notes are not inserted live; they appear only when the list is
		// reloaded from the server.
		if(newEvent.getType() == NoteEvent.TYPE_FORUM_SUBSCRIBE) {
			return;
		}
		// Index 0 puts the newest note at the top of the list.
		mNoteList.add(0, newEvent);
		onNoteListChanged();
	}

	private void refreshItems()
	{
		mNoteList.clear();
		mRecyclerViewAdapter.notifyDataSetChanged();
		execQuery();
	}

	private void execQuery()
	{
		// A call made while a request is running is dropped, not queued.
		if(mLoading) {
			return;
		}
		mLoading = true;
		// A swipe gesture has already turned the spinner on, so this only matters for loads
		// started from code.
		if(!mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		Client client = Client.getInstance(getActivity());
		UrlRequest ur = new UrlRequest("/api/notes/notes.php", false, client.getAuthCookie());
		ur.addEventHandler(new IRequestEvent() {
			@Override
			public void onComplete(JSONObject j)
			{
				// Reset first, so a JSON exception thrown later cannot leave loading stuck and
				// block every later execQuery.
				mLoading = false;
				try {
					if(j != null) {
						// A "result" of "ok" means success; any other value shows the server's
						// "text" in a toast.
						boolean success = j.getString("result").equals("ok");
						if(success) {
							// The list is cleared again here, so the server's "adata" array
							// replaces any notes inserted live while the request was running.
							mNoteList.clear();
							for(int i = 0; i < j.getJSONArray("adata").length(); ++i) {
								JSONObject jObj = j.getJSONArray("adata").getJSONObject(i);
								NoteEvent newEvent = new NoteEvent(jObj);
								mNoteList.add(newEvent);
							}
							// Listeners are detached while the switches are set from the reply, so
							// filling them in does not call save and send each value back; they
							// are attached again afterwards.
							settingsDeinitListeners();
							// A switch is on only when its key is present with a positive integer;
							// for example "birthdays": 0, or no "birthdays" key, leaves it off.
							mNotice_friends_enabled.setChecked(j.has("friend_requests") && j.getInt("friend_requests") > 0);
							mNotice_birthdays_enabled.setChecked(j.has("birthdays") && j.getInt("birthdays") > 0);
							mNotice_new_topics_enabled.setChecked(j.has("new_topics") && j.getInt("new_topics") > 0);
							mNotice_responses_enabled.setChecked(j.has("responses") && j.getInt("responses") > 0);
							mNotice_mentions_enabled.setChecked(j.has("mentions") && j.getInt("mentions") > 0);
							mNotice_news_in_my_topics_enabled.setChecked(j.has("news_in_my_topic") && j.getInt("news_in_my_topic") > 0);
							settingsInitListeners();
						}
						else {
							String text = j.getString("text");
							Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
					}
					// This also runs when j is null, which registers for events and updates the
					// empty-state view using the current list.
					onNoteListChanged();
					mSwipeRefreshLayout.setRefreshing(false);
				}
				catch(JSONException | NullPointerException | IllegalStateException ignored) {}
			}
			@Override
			public void onError(Integer code)
			{
				try {
					// mLoading is reset before getString, which throws IllegalStateException once
					// the fragment is detached, so a later load can still start.
					mSwipeRefreshLayout.setRefreshing(false);
					onNoteListChanged();
					mLoading = false;
					String text = getString(R.string.msg_error_connection);
					Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				catch(NullPointerException | IllegalStateException ignored) {}
			}
		});
		ur.exec();
	}

	private void onNoteListChanged()
	{
		// Live notes are accepted only from this point on, after the first reply to a load or
		// clear.
		if(!EventBus.getDefault().isRegistered(NoteListFragment.this)) {
			EventBus.getDefault().register(NoteListFragment.this);
		}
		// An empty list shows the no-notes container in place of the list.
		if(mNoteList.size() == 0) {
			mNoMsgNoteCont.setVisibility(View.VISIBLE);
		}
		else {
			mNoMsgNoteCont.setVisibility(View.GONE);
		}
		mRecyclerViewAdapter.notifyDataSetChanged();
	}

	private void settingsInitListeners()
	{
		// Each switch saves under the same key that execQuery read its state from.
		mNotice_friends_enabled.setOnCheckedChangeListener((v, c) -> save("friend_requests", c));
		mNotice_birthdays_enabled.setOnCheckedChangeListener((v, c) -> save("birthdays", c));
		mNotice_new_topics_enabled.setOnCheckedChangeListener((v, c) -> save("new_topics", c));
		mNotice_responses_enabled.setOnCheckedChangeListener((v, c) -> save("responses", c));
		mNotice_mentions_enabled.setOnCheckedChangeListener((v, c) -> save("mentions", c));
		mNotice_news_in_my_topics_enabled.setOnCheckedChangeListener((v, c) -> save("news_in_my_topic", c));
	}

	private void settingsDeinitListeners()
	{
		mNotice_friends_enabled.setOnCheckedChangeListener(null);
		mNotice_birthdays_enabled.setOnCheckedChangeListener(null);
		mNotice_new_topics_enabled.setOnCheckedChangeListener(null);
		mNotice_responses_enabled.setOnCheckedChangeListener(null);
		mNotice_mentions_enabled.setOnCheckedChangeListener(null);
		mNotice_news_in_my_topics_enabled.setOnCheckedChangeListener(null);
	}

	/**
	 * Sends a single setting to the server as "1" or "0". A short toast reports the outcome; the
	 * switch keeps its new state whatever the reply.
	 */
	private void save(String key, boolean value)
	{
		Client client = Client.getInstance(getContext());
		UrlRequest ur = new UrlRequest("/api/notes/action/settings.php", true, client.getAuthCookie());
		ur.addUrlParam(key, value ? "1" : "0");
		ur.addEventHandler(new IRequestEvent() {
			@Override
			public void onComplete(JSONObject j) {
				if(j != null) {
					try {
						boolean success = j.getString("result").equals("ok");
						if(success) {
							String text = getString(R.string.msg_saved);
							Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
						else {
							String text = j.getString("text");
							Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
					}
					catch(JSONException | NullPointerException | IllegalStateException ignored) {}
				}
			}
			@Override
			public void onError(Integer code) {
				try {
					String text = getString(R.string.msg_error_connection);
					Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				catch(NullPointerException | IllegalStateException ignored) {}
			}
		});
		ur.exec();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_note, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id) {
			// The toolbar's home button acts as a back press on the hosting activity.
			case android.R.id.home: {
				if(getActivity() != null) {
					getActivity().onBackPressed();
				}
				return true;
			}
			case R.id.action_clear: {
				clearNotes();
				return true;
			}
			case R.id.action_settings: {
				// When the panel is already open, hiding it also reloads the notes, as the close
				// button does.
				if(mSettingsCont.getVisibility() == View.VISIBLE) {
					mSettingsCont.setVisibility(View.GONE);
					mNoteList.clear();
					execQuery();
				}
				else {
					mSettingsCont.setVisibility(View.VISIBLE);
				}
				return true;
			}
			default: return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Asks the server to delete all notes. The local list is emptied only after an "ok" reply, and
	 * it is left unchanged on an error.
	 */
	private void clearNotes()
	{
		if(getActivity() == null) {
			return;
		}
		Client client = Client.getInstance(getActivity());
		UrlRequest ur = new UrlRequest("/api/notes/action/clear.php", false, client.getAuthCookie());
		ur.addEventHandler(new IRequestEvent() {
			@Override
			public void onComplete(JSONObject j) {
				try {
					if(j != null) {
						boolean success = j.getString("result").equals("ok");
						if(success) {
							mNoteList.clear();
							Toast toast = Toast.makeText(getContext(), "Уведомления удалены", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
						else {
							String text = j.getString("text");
							Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						}
					}
					// Runs for success, failure and a null reply alike, refreshing the list and
					// the empty-state view.
					onNoteListChanged();
				}
				catch(JSONException | NullPointerException | IllegalStateException ignored) {}
			}
			@Override
			public void onError(Integer code) {
				try {
					onNoteListChanged();
					String text = getString(R.string.msg_error_connection);
					Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				catch(NullPointerException | IllegalStateException ignored) {}
			}
		});
		ur.exec();
	}

	/**
	 * Binds each NoteEvent in the shared list to one row of the note element layout.
	 */
	class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		final Context mContext;
		final ArrayList<NoteEvent> mNoteList;

		RecyclerViewAdapter(Context context, ArrayList<NoteEvent> objects)
		{
			mContext = context;
			mNoteList = objects;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.fragment_note_list_element, parent, false);
			return new MyViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			final MyViewHolder viewHolder = (MyViewHolder) holder;
			NoteEvent noteEvent = getItem(position);
			// getItem returns null for an out-of-range position, so the row is left unbound.
			if(noteEvent == null) {
				return;
			}

			viewHolder.title.setText(noteEvent.getTitle());
			viewHolder.text.setText(noteEvent.getText());
			if(noteEvent.getNew()) {
				viewHolder.note_new.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.note_new.setVisibility(View.GONE);
			}
			viewHolder.date.setText(noteEvent.getDate());
			// Reload the avatar only when the user or avatar version differs from the one already shown
			if(viewHolder.ava != null && (viewHolder.ava.getTag() == null ||
				!viewHolder.ava.getTag().equals(noteEvent.getUid() + noteEvent.getAvaTime())))
			{
				// Clearing first cancels any earlier load still pending for this recycled view
				// before the new one starts.
				Glide.with(getContext()).clear(viewHolder.ava);
				Glide.with(getContext())
					.load(UrlRequest.DOMAIN + User.avaUrl(noteEvent.getUid(), noteEvent.getAvaTime(), 100))
					.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
					.into(viewHolder.ava);
				viewHolder.ava.setTag(noteEvent.getUid() + noteEvent.getAvaTime());
			}
		}

		@Override
		public int getItemCount()
		{
			return mNoteList.size();
		}

		/**
		 * Returns null, not an exception, for positions outside the list, for example
		 * RecyclerView.NO_POSITION (-1).
		 */
		NoteEvent getItem(int position)
		{
			try {
				return mNoteList.get(position);
			}
			catch(IndexOutOfBoundsException e) {
				return null;
			}
		}

		class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{
			final ImageView ava;
			final TextView title;
			final TextView text;
			final View note_new;
			final TextView date;

			MyViewHolder(View v)
			{
				super(v);
				// The whole row handles clicks, through onClick below.
				v.setOnClickListener(this);
				ava = (ImageView)v.findViewById(R.id.img);
				title = (TextView)v.findViewById(R.id.title);
				text = (TextView)v.findViewById(R.id.text);
				note_new = v.findViewById(R.id.note_new);
				date = (TextView)v.findViewById(R.id.date);
			}

			@Override
			public void onClick(View v)
			{
				if(getActivity() == null) {
					return;
				}
				// After a data change this can be NO_POSITION; getItem then returns null and the
				// click is ignored.
				int position = getAdapterPosition();
				NoteEvent noteEvent = mRecyclerViewAdapter.getItem(position);
				if(noteEvent == null) {
					return;
				}

				// Friend and birthday notes open the user's profile by content id, and all forum
				// types open the topic; any other type does nothing.
				switch(noteEvent.getType()) {
					case NoteEvent.TYPE_NEW_FRIEND:
					case NoteEvent.TYPE_USER_BIRTHDAY: {
						Intent intent = new Intent(getActivity(), UserInfoActivity.class);
						intent.putExtra("uid", noteEvent.getContentId());
						startActivity(intent);
					}
					break;
					case NoteEvent.TYPE_FORUM_RESPONSE:
					case NoteEvent.TYPE_FORUM_SUBSCRIBE:
					case NoteEvent.TYPE_FORUM_LIKE:
					case NoteEvent.TYPE_FORUM_MENTION:
					case NoteEvent.TYPE_FORUM_NEW_TOPIC_FOLLOW:
					case NoteEvent.TYPE_FORUM_NEW_MSG_IN_MY_TOPIC:
					case NoteEvent.TYPE_FORUM_VIOLATION: {
						Intent intent = new Intent(getActivity(), ForumTopicActivity.class);
						intent.putExtra("id", noteEvent.getContentId());
						// The topic activity also receives the value of getTopicMsgN, under the
						// key "n".
						intent.putExtra("n", noteEvent.getTopicMsgN());
						startActivity(intent);
					}
					break;
					default: break;
				}
			}
		}
	}
}
