/*
 * Carries no data; posted on the event bus only as a signal.
 */
package ru.elbedex.www.elbedex;

class NotificationClearEvent
{
	public NotificationClearEvent()
	{

	}
}
