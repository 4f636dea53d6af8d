package ru.elbedex.www.elbedex;

/**
 * Asks MyNotification to drop the shown notes of one kind about one object: a user (type 1), a
 * dialog (type 3) or a topic (types 2, 4, 7).
 */
public class ClearOneNoteEvent {
    public final int mId;
    public final int mType;

    public ClearOneNoteEvent(int id, int type) {
        this.mId = id;
        this.mType = type;
    }
}
