/*
 * Collects pending notices from event-bus events (new private messages and friend, birthday and
 * forum notes), drops the kinds the user has switched off in the Client settings, and redraws one
 * system notification under the fixed id 326598 from the whole list. One notice gives its own
 * title, text and a tap target for that item. Several give inbox lines, a summary of counts per
 * kind and a shared target when all point to one contact or topic. Clear events empty the list or
 * remove matching notices, and an empty list cancels the app's notifications. All handlers run on
 * the main thread, so the list is only touched there.
 */
package ru.elbedex.www.elbedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.elbedex.www.elbedex.note.NoticeData;
import ru.elbedex.www.elbedex.pm.PMMessage;
import ru.elbedex.www.elbedex.user.Client;
import ru.elbedex.www.elbedex.utils.NotifySound;

public class MyNotification {

	private final Context mC;
	/**
	 * Pending notices in display order: PM notices are put at the front, other notes at the end,
	 * and the list only shrinks on a clear event.
	 */
	private final ArrayList<NoticeData> mANotice;
	/**
	 * Fetched lazily on the first redraw that has notices, then reused.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * Wall-clock ms of the last redraw pass; starting at 0 means the first notice is never forced
	 * silent by the 5000 ms rule.
	 */
	private long mLastNote;

	private MyNotification(Context context) {
		mC = context;
		mANotice = new ArrayList<>();
		mLastNote = 0;
		// Registering here is what makes the instance receive the events handled below.
		EventBus.getDefault().register(this);
	}

	private static MyNotification sInstance = null;

	/**
	 * Creates the single instance on the first call only; later calls ignore their context, and
	 * nothing is returned, so the call only starts listening.
	 */
	public static void getInstance(Context context) {
		if (sInstance == null)
			sInstance = new MyNotification(context);
	}

	@Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NotificationClearEvent event) {
		// Only forgets the notices; the shown notification stays until the next redraw.
		mANotice.clear();
	}

	@Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PMDialogEvent pmEvent) {
		PowerManager powerManager = (PowerManager) mC.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elbedex::PMDialogEvent");
		// The 500 ms timeout releases the lock even on paths that return without calling release.
		wakeLock.acquire(500);

		// Canceled events are dropped before any parsing.
		if (pmEvent.mCanceled) return;

		PMMessage message = new PMMessage(pmEvent.mJson);

		//Check user enable note type
		if (!Client.getInstance(mC).getNoticePMEnabled()) {
			wakeLock.release();
			return;
		}

		NoticeData data = new NoticeData(NoticeData.TYPE_NEW_PM,
				message.getMsgUid(), 0,
				message.getMsgUid(),
				message.getContactNick(),
				message.getContactNick(),
				message.getMsgText());
		// PM notices go to the front, so in a mixed list the newest PM is first and supplies the
		// uid that showNotes compares the others against.
		mANotice.add(0, data);
		showNotes(false);
	}

	@Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NoteEvent noteEvent) {
		PowerManager powerManager = (PowerManager) mC.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elbedex::NoteEvent");
		wakeLock.acquire(500);

		if (noteEvent.mCanceled) return;

		//Filter disabled note types
		if (noteEvent.getType() == NoteEvent.TYPE_FORUM_RESPONSE && !Client.getInstance(mC).getNoticeResponseEnabled()) {
			wakeLock.release();
			return;
		}
		if (noteEvent.getType() == NoteEvent.TYPE_FORUM_SUBSCRIBE && !Client.getInstance(mC).getNoticeSubscribeEnabled()) {
			wakeLock.release();
			return;
		}
		if (noteEvent.getType() == NoteEvent.TYPE_FORUM_MENTION && !Client.getInstance(mC).getNoticeMentionEnabled()) {
			wakeLock.release();
			return;
		}
		if (noteEvent.getType() == NoteEvent.TYPE_NEW_FRIEND && !Client.getInstance(mC).getNoticeFriendEnabled()) {
			wakeLock.release();
			return;
		}
		if (noteEvent.getType() == NoteEvent.TYPE_USER_BIRTHDAY && !Client.getInstance(mC).getNoticeBirthdaysEnabled()) {
			wakeLock.release();
			return;
		}
		if (noteEvent.getType() == NoteEvent.TYPE_FORUM_NEW_TOPIC_FOLLOW && !Client.getInstance(mC).getNoticeNewTopicsEnabled()) {
			wakeLock.release();
			return;
		}

		//Note types share the event type numbers; 0 = not shown
		int type = 0;
		if (noteEvent.getType() == NoteEvent.TYPE_NEW_FRIEND) type = NoticeData.TYPE_NEW_FRIEND;
		if (noteEvent.getType() == NoteEvent.TYPE_USER_BIRTHDAY) type = NoticeData.TYPE_USER_BIRTHDAY;
		if (noteEvent.getType() == NoteEvent.TYPE_FORUM_RESPONSE) type = NoticeData.TYPE_NEW_RESPONSE;
		if (noteEvent.getType() == NoteEvent.TYPE_FORUM_SUBSCRIBE) type = NoticeData.TYPE_NEW_SUBSCRIBE;
		if (noteEvent.getType() == NoteEvent.TYPE_FORUM_MENTION) type = NoticeData.TYPE_FORUM_MENTION;
		if (noteEvent.getType() == NoteEvent.TYPE_FORUM_NEW_TOPIC_FOLLOW) type = NoticeData.TYPE_FORUM_NEW_TOPIC_FOLLOW;

		// Event types with no mapping (likes, new messages in own topic, violations) stop here.
		if (type == 0) return;

		// Only responses, subscriptions and mentions carry a topic message number; the others pass
		// 0.
		NoticeData data = new NoticeData(type,
				noteEvent.getContentId(),
				(noteEvent.getType() == NoteEvent.TYPE_FORUM_RESPONSE ||
						noteEvent.getType() == NoteEvent.TYPE_FORUM_SUBSCRIBE ||
						noteEvent.getType() == NoteEvent.TYPE_FORUM_MENTION) ? noteEvent.getTopicMsgN() : 0,
				noteEvent.getUid(),
				noteEvent.getNick(),
				noteEvent.getTitle(),
				noteEvent.getText());
		// Other notes are appended, so the oldest stays first.
		mANotice.add(data);
		showNotes(false);
	}

	@Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ClearOneNoteEvent event) {
		boolean canceled = false;
		if (mANotice.size() > 0) {
			// Walking backwards keeps the indices still to visit valid after a removal, and every
			// notice with the same type and id is removed, not just the first.
			for (int i = mANotice.size() - 1; i >= 0; i--) {
				NoticeData data = mANotice.get(i);
				if (data.mType == event.mType && data.mId == event.mId) {
					mANotice.remove(i);
					canceled = true;
				}
			}
			if (canceled) {
				// Redraws silently; if this emptied the list, showNotes cancels the notifications
				// instead.
				showNotes(true);
			}
		}
	}

	//Notes within 5000 ms of the previous one are shown silently
	private void showNotes(boolean silent) {
		// With notices disabled nothing is drawn or cancelled, and mLastNote is left unchanged.
		if (!Client.getInstance(mC).getNoticeEnabled()) return;

		long currentTime = System.currentTimeMillis();
		// For example, redraws at 0 ms and 3000 ms make the second silent, while one at 9000 ms is
		// 6000 ms after the last and may sound; silent redraws from clearing also reset this
		// clock.
		if (currentTime - mLastNote < 5000) {
			silent = true;
		}
		mLastNote = currentTime;
		if (mANotice.size() > 0) {
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			String note_contentText = "";
			String note_contentTitle;
			Intent notifyIntent;
			// With the no-repeat setting on, only a list of one notice can sound.
			if (mANotice.size() > 1 && Client.getInstance(mC).getNoticeNotRepeatEnabled()) {
				silent = true;
			}

			//Default
			notifyIntent = new Intent(mC, MainActivity.class);

			if (mANotice.size() == 1) {
				//Single note events
				NoticeData data = mANotice.get(0);
				switch (data.mType) {
					case NoticeData.TYPE_NEW_FRIEND:
						notifyIntent.putExtra("page_num", MainActivity.PAGE_MENU);
						// Each summary is the kind's label followed by the count 1.
						inboxStyle.setSummaryText(mC.getString(R.string.notice_title_friends) + "1");
						break;
					case NoticeData.TYPE_USER_BIRTHDAY:
						notifyIntent = new Intent(mC, UserInfoActivity.class);
						notifyIntent.putExtra("uid", data.mUid);
						inboxStyle.setSummaryText(mC.getString(R.string.notice_title_user_birthday) + "1");
						break;
					case NoticeData.TYPE_NEW_RESPONSE:
						notifyIntent = new Intent(mC, ForumTopicActivity.class);
						notifyIntent.putExtra("id", data.mId);
						notifyIntent.putExtra("n", data.mN);
						inboxStyle.setSummaryText(mC.getString(R.string.notice_title_responses) + "1");
						break;
					case NoticeData.TYPE_NEW_SUBSCRIBE:
						notifyIntent = new Intent(mC, ForumTopicActivity.class);
						notifyIntent.putExtra("id", data.mId);
						notifyIntent.putExtra("n", data.mN);
						inboxStyle.setSummaryText(mC.getString(R.string.notice_title_subscribes) + "1");
						break;
					case NoticeData.TYPE_NEW_PM:
						notifyIntent = new Intent(mC, PMDialogActivity.class);
						notifyIntent.putExtra("contact_uid", data.mUid);
						inboxStyle.setSummaryText(mC.getString(R.string.notice_title_pm) + "1");
						break;
					case NoticeData.TYPE_FORUM_MENTION:
						notifyIntent = new Intent(mC, ForumTopicActivity.class);
						notifyIntent.putExtra("id", data.mId);
						notifyIntent.putExtra("n", data.mN);
						inboxStyle.setSummaryText(mC.getString(R.string.notice_title_mention) + "1");
						break;
					case NoticeData.TYPE_FORUM_NEW_TOPIC_FOLLOW:
						notifyIntent = new Intent(mC, ForumTopicActivity.class);
						notifyIntent.putExtra("id", data.mId);
						notifyIntent.putExtra("n", 0);
						inboxStyle.setSummaryText(mC.getString(R.string.notice_title_new_topic_follow) + "1");
						break;
				}
				// The single notice fills both the collapsed text and the one inbox line.
				inboxStyle.addLine(data.mText);
				note_contentTitle = data.mTitle;
				note_contentText = data.mText;
				inboxStyle.setBigContentTitle(data.mTitle);

			} else {
				//Multiple all events
				int cUid = 0;
				int cId = 0, cF = 0, cB = 0, cR = 0, cS = 0, cP = 0, cM = 0, cT = 0;
				boolean isCUid = true;
				boolean isCId = true;
				for (int i = 0; i < mANotice.size(); i++) {
					NoticeData data = mANotice.get(i);
					if (i == 0) {
						cUid = data.mUid;
					} else {
						if (cUid != data.mUid) isCUid = false;
					}
					if (data.mType == NoticeData.TYPE_NEW_FRIEND) cF++;
					if (data.mType == NoticeData.TYPE_NEW_RESPONSE) {
						cR++;
						// A stored id of 0 never marks a mismatch: ids 5, 5, 7 clear isCId, but 0,
						// 5 do not.
						if (cId != 0 && cId != data.mId) isCId = false;
						cId = data.mId;
					}
					if (data.mType == NoticeData.TYPE_NEW_SUBSCRIBE) {
						cS++;
						if (cId != 0 && cId != data.mId) isCId = false;
						cId = data.mId;
					}
					if (data.mType == NoticeData.TYPE_NEW_PM) cP++;
					if (data.mType == NoticeData.TYPE_USER_BIRTHDAY) cB++;
					if (data.mType == NoticeData.TYPE_FORUM_MENTION) {
						cM++;
						if (cId != 0 && cId != data.mId) isCId = false;
						cId = data.mId;
					}
					if (data.mType == NoticeData.TYPE_FORUM_NEW_TOPIC_FOLLOW) {
						cT++;
						if (cId != 0 && cId != data.mId) isCId = false;
						cId = data.mId;
					}
					// Each line reads "nick: text" with only the nick in bold; an empty nick gives
					// an empty span.
					SpannableString content = new SpannableString(data.mNick + ": " + data.mText);
					content.setSpan(new StyleSpan(Typeface.BOLD), 0, data.mNick.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					inboxStyle.addLine(content);
				}

				// Counts join in a fixed order (birthdays, friends, responses, subscriptions, PMs,
				// mentions, new topics) with " | "; for 1 response and 2 PMs the text is the
				// responses label with 1, then " | ", then the PM label with 2.
				if (cB > 0) {
					note_contentText += mC.getString(R.string.notice_title_user_birthday) + cB;
				}
				if (cF > 0) {
					if (note_contentText.length() > 0) note_contentText += " | ";
					note_contentText += mC.getString(R.string.notice_title_friends) + cF;
				}
				if (cR > 0) {
					if (note_contentText.length() > 0) note_contentText += " | ";
					note_contentText += mC.getString(R.string.notice_title_responses) + cR;
				}
				if (cS > 0) {
					if (note_contentText.length() > 0) note_contentText += " | ";
					note_contentText += mC.getString(R.string.notice_title_subscribes) + cS;
				}
				if (cP > 0) {
					if (note_contentText.length() > 0) note_contentText += " | ";
					note_contentText += mC.getString(R.string.notice_title_pm) + cP;
				}
				if (cM > 0) {
					if (note_contentText.length() > 0) note_contentText += " | ";
					note_contentText += mC.getString(R.string.notice_title_mention) + cM;
				}
				if (cT > 0) {
					if (note_contentText.length() > 0) note_contentText += " | ";
					note_contentText += mC.getString(R.string.notice_title_new_topic_follow) + cT;
				}

				inboxStyle.setSummaryText(note_contentText);
				note_contentTitle = mC.getString(R.string.note_title);
				inboxStyle.setBigContentTitle(note_contentTitle);
				// Any friend or birthday notice keeps the plain MainActivity target.
				if (cF == 0 && cB == 0) {
					// PMs with no responses or subscriptions open the contact's dialog when every
					// notice shares a uid, otherwise the main PM page.
					if (cP > 0 && cR == 0 && cS == 0) {
						if (isCUid) {
							notifyIntent = new Intent(mC, PMDialogActivity.class);
							notifyIntent.putExtra("contact_uid", cUid);
						} else {
							notifyIntent.putExtra("page_num", MainActivity.PAGE_PM);
						}
					} else {
						// Forum-only lists open the shared topic without a message number, or the
						// main screen when topics differ; PMs mixed with responses or
						// subscriptions keep the plain MainActivity target.
						if ((cR > 0 || cS > 0 || cM > 0 || cT > 0) && cP == 0) {
							notifyIntent = new Intent(mC, ForumTopicActivity.class);
							if (isCId) {
								notifyIntent.putExtra("id", cId);
							} else {
								notifyIntent = new Intent(mC, MainActivity.class);
							}
						}
					}
				}

			}
			// Every target gets this flag, whichever screen was chosen.
			notifyIntent.putExtra("notice", true);

			PendingIntent intentNotice;
			// Builds the pending intent with the target's parent stack; the branch for versions
			// before 26 posts with it.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mC);
			stackBuilder.addNextIntentWithParentStack(notifyIntent);
			intentNotice = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			if (mNotificationManager == null)
				mNotificationManager = (NotificationManager) mC.getSystemService(Context.NOTIFICATION_SERVICE);


			// Vibration is in the defaults while the user's vibration setting is on. The system
			// sound is added only for sound number 0; other numbers use a bundled resource.
			int defaults = Client.getInstance(mC).getNoticeVibrEnabled() ? Notification.DEFAULT_VIBRATE : 0;

			if (Client.getInstance(mC).getNoticeSoundEnabled() && Client.getInstance(mC).getNoticeSoundNum() == 0)
				defaults |= Notification.DEFAULT_SOUND;

			// A channel's sound and vibration can't be changed after it is created, so the id
			// encodes them. For example, sound 2 with vibration gives
			// "elbedex_channel_note2_vibr", and silent without vibration gives
			// "elbedex_channel_note_updatenovibr".
			String channelId = "elbedex_channel_note" +
					(silent || !Client.getInstance(mC).getNoticeSoundEnabled() ? "_update" : Client.getInstance(mC).getNoticeSoundNum()) +
					(Client.getInstance(mC).getNoticeVibrEnabled() ? "_vibr" : "novibr");
			// The list is not changed in this block, so a failed redraw is tried again with the
			// same notices on the next event.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					//Create channel if missing
					if (mNotificationManager.getNotificationChannel(channelId) == null) {
						NotificationChannel channel = new NotificationChannel(channelId,
								"elbedex",
								NotificationManager.IMPORTANCE_DEFAULT);
						// Silent and sound-off channels get neither sound nor vibration, even with
						// vibration enabled in the settings.
						if (silent || !Client.getInstance(mC).getNoticeSoundEnabled()) {
							channel.enableVibration(false);
							channel.setSound(null, null);
						} else {
							channel.enableVibration(Client.getInstance(mC).getNoticeVibrEnabled());
							AudioAttributes audioAttributes = new AudioAttributes.Builder()
									.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
									.setUsage(AudioAttributes.USAGE_NOTIFICATION)
									.build();
							// Sound 0 uses the system notification sound; other numbers name a
							// bundled resource through NotifySound.get.
							channel.setSound(
									Client.getInstance(mC).getNoticeSoundNum() == 0 ? android.provider.Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse("android.resource://" + mC.getPackageName() + "/" +
											NotifySound.get(Client.getInstance(mC).getNoticeSoundNum())), audioAttributes);
						}
						mNotificationManager.createNotificationChannel(channel);
					}
					// This branch posts with a plain activity intent built here, not the
					// stack-built one.
					PendingIntent resultPendingIntent = PendingIntent.getActivity(mC, 0, notifyIntent, 0);
					NotificationCompat.Builder builder;
					// The two builders differ only in their defaults; on these versions the
					// channel decides the actual sound.
					if (silent) {
						builder = new NotificationCompat.Builder(mC, channelId);
						builder.setContentTitle(note_contentTitle)
								.setSmallIcon(R.drawable.icon_bar)
								.setLargeIcon(BitmapFactory.decodeResource(mC.getResources(), R.drawable.logo_img))
								.setColor(ContextCompat.getColor(mC, R.color.colorPrimary))
								.setContentText(note_contentText)
								.setDefaults(0)
								.setAutoCancel(true)
								.setContentIntent(resultPendingIntent)
								.setTicker(note_contentText)
								.setStyle(inboxStyle);
					} else {
						builder = new NotificationCompat.Builder(mC, channelId);
						builder.setContentTitle(note_contentTitle)
								.setSmallIcon(R.drawable.icon_bar)
								.setLargeIcon(BitmapFactory.decodeResource(mC.getResources(), R.drawable.logo_img))
								.setColor(ContextCompat.getColor(mC, R.color.colorPrimary))
								.setContentText(note_contentText)
								.setDefaults(defaults)
								.setAutoCancel(true)
								.setContentIntent(resultPendingIntent)
								.setTicker(note_contentText)
								.setStyle(inboxStyle);
					}
					//Build and notify
					builder.setNumber(mANotice.size());

					Notification n = builder.build();
					Intent deleteIntent = new Intent(mC, NotificationDeleteReceiver.class);
					// The delete intent sends a broadcast to NotificationDeleteReceiver when the
					// user dismisses the notification.
					n.deleteIntent = PendingIntent.getBroadcast(mC, 0, deleteIntent, 0);
					// The fixed id makes each redraw replace the previous notification instead of
					// adding one.
					mNotificationManager.notify(326598, n);
				} else {
					//До SDK 26
					NotificationCompat.Builder builder = new NotificationCompat.Builder(mC, channelId);
					// Without channels each notification sets its own sound: silent ones clear
					// defaults and sound, sound-on ones get the defaults plus a bundled sound when
					// the number is above 0.
					if (silent) {
						builder.setContentIntent(intentNotice)
								.setSmallIcon(R.drawable.icon_bar)
								.setColor(ContextCompat.getColor(mC, R.color.colorPrimary))
								.setLargeIcon(BitmapFactory.decodeResource(mC.getResources(), R.drawable.logo_img))
								.setAutoCancel(true)
								.setDefaults(0)
								.setContentTitle(note_contentTitle)
								.setContentText(note_contentText)
								.setPriority(NotificationCompat.PRIORITY_HIGH)
								.setStyle(inboxStyle)
								.setSound(null);
					} else {
						builder.setContentIntent(intentNotice)
								.setSmallIcon(R.drawable.icon_bar)
								.setColor(ContextCompat.getColor(mC, R.color.colorPrimary))
								.setLargeIcon(BitmapFactory.decodeResource(mC.getResources(), R.drawable.logo_img))
								.setAutoCancel(true)
								.setDefaults(defaults)
								.setContentTitle(note_contentTitle)
								.setContentText(note_contentText)
								.setPriority(NotificationCompat.PRIORITY_HIGH)
								.setStyle(inboxStyle);

						if (Client.getInstance(mC).getNoticeSoundEnabled() && Client.getInstance(mC).getNoticeSoundNum() > 0) {
							builder.setSound(Uri.parse(
									"android.resource://" + mC.getPackageName() + "/" + NotifySound.get(Client.getInstance(mC).getNoticeSoundNum())));
						}
					}
					//Build and notify
					builder.setNumber(mANotice.size());
					Notification n = builder.build();
					Intent deleteIntent = new Intent(mC, NotificationDeleteReceiver.class);
					n.deleteIntent = PendingIntent.getBroadcast(mC, 0, deleteIntent, 0);
					mNotificationManager.notify(326598, n);
				}
			} catch (Exception e) {
				//Notification errors are ignored
			}

		} else {
			// An empty list cancels every notification this app has posted, not just id 326598.
			NotificationManager nMgr = (NotificationManager) mC.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) {
				nMgr.cancelAll();
			}
		}

	}

}
