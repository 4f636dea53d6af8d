/*
 * Part of the site's replacement server (stubs/server): each user's notifications (friend
 * requests, answers, mentions, new topics of followed authors …), the six switches that choose
 * which are made, and the push token each note is pushed to.
 */
package site;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Notes {
    public static final int NEW_FRIEND = 1;
    public static final int FORUM_RESPONSE = 2;
    public static final int FORUM_SUBSCRIBE = 4;
    public static final int USER_BIRTHDAY = 5;
    public static final int FORUM_LIKE = 6;
    public static final int FORUM_MENTION = 7;
    public static final int FORUM_NEW_MSG_IN_MY_TOPIC = 8;
    public static final int FORUM_NEW_TOPIC_FOLLOW = 9;
    public static final int FORUM_VIOLATION = 10;

    /** the switches of notes.php and the note types each one turns on or off */
    static final String[] SETTINGS = {"friend_requests", "birthdays", "new_topics", "responses", "mentions", "news_in_my_topic"};
    private static final int[] SETTING_TYPE = {NEW_FRIEND, USER_BIRTHDAY, FORUM_NEW_TOPIC_FOLLOW, FORUM_RESPONSE, FORUM_MENTION, FORUM_NEW_MSG_IN_MY_TOPIC};

    private final SiteServer mSite;
    private final Map<Integer, List<JSONObject>> mNotes = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> mSettings = new HashMap<>();
    /** birthdays noted: "uid friend year" */
    private final Set<String> mBirthdays = new HashSet<>();

    Notes(SiteServer site) {
        mSite = site;
        site.route("/api/notes/notes.php", this::list);
        site.route("/api/notes/action/settings.php", this::settings);
        site.route("/api/notes/action/clear.php", this::clear);
        site.route("/api/user/action/set_push_token.php", this::setPushToken);
    }

    private Map<String, Integer> settingsOf(int uid) {
        return mSettings.computeIfAbsent(uid, k -> {
            Map<String, Integer> m = new LinkedHashMap<>();
            for (String s : SETTINGS) m.put(s, 1);
            return m;
        });
    }

    /**
     * Makes a note for a user about another (from) and pushes it, unless the user switched that
     * kind of note off. id is the topic, or the other user for types 1 and 5.
     */
    public void add(int toUid, int type, String title, String text, Account from, int id, int topicMsgN) {
        if (from != null && from.uid == toUid) return;
        for (int i = 0; i < SETTINGS.length; i++) {
            if (SETTING_TYPE[i] == type && settingsOf(toUid).get(SETTINGS[i]) == 0) return;
        }
        try {
            JSONObject note = new JSONObject()
                    .put("type", type)
                    .put("title", title)
                    .put("text", text)
                    .put("nick", from == null ? "" : from.nick)
                    .put("uid", from == null ? 0 : from.uid)
                    .put("ava_time", from == null ? "0" : String.valueOf(from.avaTime))
                    .put("new", 1)
                    .put("id", id)
                    .put("time", SiteServer.stamp())
                    .put("topic_msg_n", topicMsgN);
            mNotes.computeIfAbsent(toUid, k -> new ArrayList<>()).add(0, note);
            mSite.push(toUid, "note", note);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user's notes, newest first. */
    public List<JSONObject> of(int uid) {
        return mNotes.getOrDefault(uid, new ArrayList<>());
    }

    private JSONObject list(Req r) throws JSONException {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        // a friend's birthday is noted once, on the day
        for (int uid : r.user.friends) {
            Account f = mSite.accounts.byUid.get(uid);
            if (f != null && f.dtb != null && MonthDay.from(f.dtb).equals(MonthDay.now()) && mBirthdays.add(r.user.uid + " " + uid + " " + LocalDate.now().getYear())) {
                add(r.user.uid, USER_BIRTHDAY, "День рождения", f.nick + " празднует день рождения", f, uid, 0);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject n : mNotes.getOrDefault(r.user.uid, new ArrayList<>())) out.put(new JSONObject(n.toString()));
        // shown once: the next list has them as seen
        for (JSONObject n : mNotes.getOrDefault(r.user.uid, new ArrayList<>())) n.put("new", 0);
        JSONObject answer = SiteServer.ok().put("adata", out);
        for (Map.Entry<String, Integer> e : settingsOf(r.user.uid).entrySet()) answer.put(e.getKey(), e.getValue());
        return answer;
    }

    private JSONObject settings(Req r) {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        for (String s : SETTINGS) {
            if (r.has(s)) {
                settingsOf(r.user.uid).put(s, r.num(s) > 0 ? 1 : 0);
                return SiteServer.ok();
            }
        }
        return SiteServer.error("Нет такой настройки");
    }

    private JSONObject clear(Req r) {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        mNotes.remove(r.user.uid);
        return SiteServer.ok();
    }

    /** A device's token; before login it is kept for no one. */
    private JSONObject setPushToken(Req r) {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        r.user.pushToken = r.str("token");
        return SiteServer.ok();
    }
}
