package ru.elbedex.www.elbedex;

/**
 * Event about edit message
 */
public class ForumTopicEditMessageEvent {
    /**
     * Id of the message being edited, fixed at construction.
     */
    public final int mId;

    /**
     * Constructor
     *
     * @param id
     *         Edit message id
     */
    public ForumTopicEditMessageEvent(int id) {
        mId = id;
    }
}
