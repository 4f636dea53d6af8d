/*
 * Turns every broadcast it receives into a NotificationClearEvent on the default EventBus,
 * ignoring the intent's contents.
 */
package ru.elbedex.www.elbedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

public class NotificationDeleteReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		EventBus.getDefault().post(new NotificationClearEvent());
	}
}
