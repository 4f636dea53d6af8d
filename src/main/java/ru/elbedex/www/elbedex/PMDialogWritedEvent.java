/*
 * Carries the uid from a pm_write push posted by RemoteMsgHandler.
 */
package ru.elbedex.www.elbedex;

public class PMDialogWritedEvent {
    public final int mContactUid;
    public PMDialogWritedEvent(int contact_uid)
    {
        mContactUid = contact_uid;
    }
}
