/*
 * Carries a contact uid and an array of ids from a pm_read push.
 */
package ru.elbedex.www.elbedex;

public class PMDialogReadEvent {
    public final int mContactUid;
    public final int[] mAid;
    public PMDialogReadEvent(int contact_uid, int[] aid)
    {
        mContactUid = contact_uid;
        mAid = aid;
    }
}
