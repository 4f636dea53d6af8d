/*
 * Turns a push message given as a JSON string into an EventBus event chosen by its type field,
 * with fields of the data object as the event's arguments. Nothing is posted for messages that
 * have no type, have an unknown type, fail JSON parsing or lack an expected key. The static
 * mLastUpdatePM is shared by every call and filters out repeated pm_new pushes.
 */
package ru.elbedex.www.elbedex;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMsgHandler {
    /**
     * Highest pm_new id posted so far in this process; it starts at 0, so ids of 0 or below are
     * never posted.
     */
    private static int mLastUpdatePM = 0;

    public static void json(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            if (!obj.has("type")) {
                return;
            }

            switch (obj.getString("type")) {
                case "pm_new":
                    // The id arrives as a string and is parsed. Only ids above the last posted one
                    // pass: after 7, both 7 and 5 are dropped and 8 is posted.
                    int last_id = Integer.parseInt(obj.getJSONObject("data").getString("id"));
                    if (last_id <= mLastUpdatePM) {
                        return;
                    }
                    mLastUpdatePM = last_id;

                    // The data object itself, not the whole message, goes into the event for
                    // subscribers to parse.
                    PMDialogEvent eventPMDialog = new PMDialogEvent(obj.getJSONObject("data"));
                    EventBus.getDefault().post(eventPMDialog);
                    break;
                case "pm_write":
                    PMDialogWritedEvent eventPMDialogWrited = new PMDialogWritedEvent(obj.getJSONObject("data").getInt("uid"));
                    EventBus.getDefault().post(eventPMDialogWrited);
                    break;
                case "pm_read":
                    // Copies the aid array into an int array of the same length.
                    int[] aid = new int[obj.getJSONObject("data").getJSONArray("aid").length()];
                    for (int i = 0; i < obj.getJSONObject("data").getJSONArray("aid").length(); i++) {
                        aid[i] = obj.getJSONObject("data").getJSONArray("aid").getInt(i);
                    }
                    PMDialogReadEvent eventPMDialogRead = new PMDialogReadEvent(obj.getJSONObject("data").getInt("contact_uid"), aid);
                    EventBus.getDefault().post(eventPMDialogRead);
                    break;
                case "f_msg_edit":
                    ForumTopicEditMessageEvent eventEdit = new ForumTopicEditMessageEvent(obj.getJSONObject("data").getInt("id"));
                    EventBus.getDefault().post(eventEdit);
                    break;
                case "f_msg_new":
                    int f_topic_id = obj.getJSONObject("data").getInt("id");
                    int f_new = obj.getJSONObject("data").getInt("n");
                    ForumTopicNewMessageEvent eventForum = new ForumTopicNewMessageEvent(f_topic_id, f_new);
                    EventBus.getDefault().post(eventForum);
                    break;
                case "f_write":
                    ForumWritedEvent wevent = new ForumWritedEvent(obj.getJSONObject("data").getInt("uid"), obj.getJSONObject("data").getInt("id"));
                    EventBus.getDefault().post(wevent);
                    break;
                case "news_add":
                    NewsAddEvent eventNew = new NewsAddEvent();
                    EventBus.getDefault().post(eventNew);
                    break;
                case "note":
                    NoteEvent nevent = new NoteEvent(obj.getJSONObject("data"));
                    EventBus.getDefault().post(nevent);
                    break;
                default:
                    break;
            }
        } catch (JSONException ignored) {
        }
    }
}
