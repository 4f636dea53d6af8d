/*
 * Immutable event carrying a forum topic id and a message number.
 */
package ru.elbedex.www.elbedex;

public class ForumTopicNewMessageEvent {

    public final int mTid;
    public final int mN;

    public ForumTopicNewMessageEvent(int topic_id, int n) {
        this.mTid = topic_id;
        this.mN = n;
    }
}
