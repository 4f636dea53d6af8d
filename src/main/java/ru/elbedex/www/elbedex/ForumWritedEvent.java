/*
 * Immutable event pairing a contact's user id with a forum topic id.
 */
package ru.elbedex.www.elbedex;

public class ForumWritedEvent {

    public final int mContactUid;
    public final int mTopicId;

    public ForumWritedEvent(int contactUid, int topicId) {
        this.mContactUid = contactUid;
        this.mTopicId = topicId;
    }
}
