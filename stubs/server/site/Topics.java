/*
 * Part of the site's replacement server (stubs/server): one topic as its screen uses it: the
 * messages and their updates, writing, editing and removing, the author's rights over the topic,
 * the subscribers' list, and the pushes and notes that tell others of a change. (Who reacted to a
 * message is ForumLists' like_user_list.php.)
 */
package site;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Topics {
    /** a mention in a message's text, as the app links it */
    private static final Pattern MENTION = Pattern.compile("@([a-zA-Zа-яА-ЯёЁ0-9_]+)");

    private final SiteServer mSite;
    /** requests to the moderators to remove a topic with answers: "uid: topic" */
    public final List<String> removeRequests = new ArrayList<>();

    Topics(SiteServer site) {
        mSite = site;
        site.route("/api/forum/topic.php", this::topic);
        site.route("/api/forum/action/create_msg.php", r -> mSite.forum.withTopic(r, t -> {
            if (t.locked.contains(r.user.uid)) return SiteServer.error("Автор темы запретил вам писать в этой теме");
            for (String name : r.list("aimg")) if (!mSite.files.containsKey(SiteServer.FILES + name)) return SiteServer.error("Файл не найден");
            Forum.Msg m = add(t, r.user, r.str("txt"), r.num("forn"), r.list("aimg"), r.str("video"), r.str("record"));
            if (m == null) return SiteServer.error("Напишите сообщение");
            return SiteServer.ok().put("data_msg", msgJson(t, m, r.user));
        }));
        site.route("/api/forum/action/write.php", r -> mSite.forum.withTopic(r, t -> {
            JSONObject data = new JSONObject().put("uid", r.num("uid") == 0 ? 0 : r.user.uid).put("id", t.id);
            for (int uid : t.subscribers) if (uid != r.user.uid) mSite.push(uid, "f_write", data);
            return SiteServer.ok();
        }));
        site.route("/api/forum/action/edit_msg_v125.php", r -> mSite.forum.withMsg(r, (t, m) -> {
            if (m.uid != r.user.uid) return SiteServer.error("Это не ваше сообщение");
            List<String> attaches = r.list("aimg_loaded");
            attaches.addAll(r.list("aimg"));
            // what create_msg.php refuses: no text and nothing attached
            if (r.str("txt").trim().isEmpty() && attaches.isEmpty() && (r.has("video") ? r.str("video") : m.video).isEmpty() && m.record.isEmpty()) {
                return SiteServer.error("Напишите сообщение");
            }
            m.txt = r.str("txt");
            m.attaches = attaches;
            if (r.has("video")) setVideo(m, r.str("video"));
            changed(t, m);
            pushEdit(t, r.user);
            return SiteServer.ok().put("data", msgJson(t, m, r.user));
        }));
        site.route("/api/forum/action/edit_topic.php", r -> mSite.forum.withTopic(r, t -> {
            if (!Forum.isMine(t, r.user)) return SiteServer.error("Это не ваша тема");
            if (r.str("title").trim().isEmpty()) return SiteServer.error("Введите заголовок темы");
            t.title = r.str("title").trim();
            t.warning = r.num("warning") > 0;
            String bg = SiteServer.FILES + t.id + "_background.jpg";
            if (r.num("background") == 1 && !r.list("aimg").isEmpty()) {
                byte[] b = mSite.files.get(SiteServer.FILES + r.list("aimg").get(0));
                if (b == null) return SiteServer.error("Файл не найден");
                mSite.files.put(bg, b);
                t.background = true;
            } else if (r.num("background") == 2) {
                mSite.files.remove(bg);
                t.background = false;
            }
            changed(t, t.post());
            pushEdit(t, r.user);
            return SiteServer.ok().put("data", mSite.forum.topicJson(t, r.user));
        }));
        site.route("/api/forum/action/delete.php", r -> mSite.forum.withMsg(r, (t, m) -> {
            if (m.uid != r.user.uid) return SiteServer.error("Это не ваше сообщение");
            if (m.n == 0) {
                remove(t);
                return SiteServer.ok().put("text", "Тема удалена").put("id", t.id).put("n", 0);
            }
            m.rem = 1;
            changed(t, m);
            pushEdit(t, r.user);
            return SiteServer.ok().put("text", "Сообщение удалено").put("id", t.id).put("n", m.n);
        }));
        site.route("/api/forum/action/topic_remove_request.php", r -> mSite.forum.withTopic(r, t -> {
            if (!Forum.isMine(t, r.user)) return SiteServer.error("Это не ваша тема");
            boolean answered = false;
            for (Forum.Msg m : t.msgs) if (m.rem == 0 && m.uid != t.uid) answered = true;
            // a diary, or a topic no one answered, goes at once; otherwise a moderator decides
            if (t.cat.id == 1532 || !answered) {
                remove(t);
                return SiteServer.ok().put("text", "Тема удалена").put("deleted", 1);
            }
            removeRequests.add(r.user.uid + ": " + t.id);
            return SiteServer.ok().put("text", "Запрос на удаление отправлен модератору").put("deleted", 0);
        }));
        site.route("/api/forum/action/lock_topic.php", r -> mSite.forum.withMsg(r, (t, m) -> {
            if (!Forum.isMine(t, r.user)) return SiteServer.error("Это не ваша тема");
            if (m.uid == t.uid) return SiteServer.error("Нельзя заблокировать себя");
            boolean lock = r.num("lock") == 1;
            if (lock) t.locked.add(m.uid);
            else t.locked.remove(m.uid);
            // the author's messages show the new state
            for (Forum.Msg x : t.msgs) if (x.uid == m.uid) changed(t, x);
            pushEdit(t, r.user);
            return SiteServer.ok().put("text", lock ? "Пользователь заблокирован в теме" : "Пользователь разблокирован в теме");
        }));
        site.route("/api/forum/action/anonym_disable.php", r -> mSite.forum.withTopic(r, t -> {
            if (!Forum.isMine(t, r.user)) return SiteServer.error("Это не ваша тема");
            if (!t.anonym) return SiteServer.error("Тема не анонимна");
            t.anonym = false;
            for (Forum.Msg x : t.msgs) if (x.uid == t.uid) changed(t, x);
            pushEdit(t, r.user);
            return SiteServer.ok().put("text", "Теперь тема открыта от вашего имени");
        }));
        site.route("/api/forum/subscribers_user_list.php", r -> {
            Forum.Topic t = mSite.forum.topics.get(r.num("id"));
            if (t == null || t.rem != 0) return SiteServer.error("Тема не найдена");
            return SiteServer.ok().put("adata", mSite.users.users(t.subscribers, r.user));
        });
    }

    /**
     * A new message in a topic, as create_msg.php makes it, or null when it holds nothing. The
     * subscribers are pushed f_msg_new, and notes go out: to the quoted author (an answer), to
     * the users named with @ (a mention), to the topic's author (news in my topic) and to the
     * other subscribers (a new message); one each.
     */
    public Forum.Msg add(Forum.Topic t, Account user, String txt, int forN, List<String> aimg, String video, String record) throws JSONException {
        if (txt.trim().isEmpty() && aimg.isEmpty() && video.isEmpty() && record.isEmpty()) return null;
        Forum.Msg m = new Forum.Msg(t.msgs.size(), user.uid, txt);
        m.forN = forN > 0 && forN < t.msgs.size() ? forN : 0;
        m.attaches = new ArrayList<>(aimg);
        setVideo(m, video);
        m.record = record;
        t.msgs.add(m);
        t.touch();
        boolean anon = anonym(t, m);
        Account from = anon ? null : user;
        String title = t.title;
        String text = txt.isEmpty() ? "Вложение" : txt;
        Set<Integer> told = new LinkedHashSet<>();
        told.add(user.uid);
        if (m.forN > 0 && t.msgs.get(m.forN).rem == 0 && told.add(t.msgs.get(m.forN).uid)) {
            mSite.notes.add(t.msgs.get(m.forN).uid, Notes.FORUM_RESPONSE, title, text, from, t.id, m.n);
        }
        Matcher mention = MENTION.matcher(txt);
        while (mention.find()) {
            Account a = mSite.accounts.byNick(mention.group(1));
            if (a != null && told.add(a.uid)) mSite.notes.add(a.uid, Notes.FORUM_MENTION, title, text, from, t.id, m.n);
        }
        if (told.add(t.uid)) mSite.notes.add(t.uid, Notes.FORUM_NEW_MSG_IN_MY_TOPIC, title, text, from, t.id, m.n);
        for (int uid : t.subscribers) {
            if (uid != user.uid) mSite.push(uid, "f_msg_new", new JSONObject().put("id", t.id).put("n", m.n));
            if (told.add(uid)) mSite.notes.add(uid, Notes.FORUM_SUBSCRIBE, title, text, from, t.id, m.n);
        }
        return m;
    }

    /** A change to a message: its new time brings it in the next updates. */
    private void changed(Forum.Topic t, Forum.Msg m) {
        m.dtm = SiteServer.stamp();
        t.touch();
    }

    /** The other subscribers hear of a change to the topic. */
    private void pushEdit(Forum.Topic t, Account by) throws JSONException {
        for (int uid : t.subscribers) if (uid != by.uid) mSite.push(uid, "f_msg_edit", new JSONObject().put("id", t.id));
    }

    private void remove(Forum.Topic t) {
        t.rem = 1;
        t.touch();
        mSite.forum.leave(t, 0);
    }

    private void setVideo(Forum.Msg m, String video) {
        byte[] b = video.isEmpty() ? null : mSite.files.get(SiteServer.FILES + video);
        m.video = b == null ? "" : video;
        m.videoSize = b == null ? 0 : b.length;
    }

    /** The author's messages in an anonymous topic carry no name. */
    static boolean anonym(Forum.Topic t, Forum.Msg m) {
        return t.anonym && m.uid == t.uid;
    }

    JSONObject msgJson(Forum.Topic t, Forum.Msg m, Account viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("n", m.n);
        o.put("for", m.forN);
        o.put("dtc", m.dtc);
        o.put("dtm", m.dtm);
        o.put("rem", m.rem);
        o.put("txt", m.rem == 0 ? m.txt : "");
        o.put("user", mSite.forum.userJson(m.uid, anonym(t, m), viewer, m.uid == t.uid));
        o.put("video", m.rem == 0 ? m.video : "");
        o.put("video_size", m.rem == 0 ? m.videoSize : 0);
        o.put("record", m.rem == 0 ? m.record : "");
        o.put("locked", t.locked.contains(m.uid) ? 1 : 0);
        o.put("attaches", new JSONArray(m.rem == 0 ? m.attaches : new ArrayList<String>()));
        return o;
    }

    /**
     * The topic with its messages: all of them on the first load; with updates_for the ones after
     * that number and those changed since updates_for_time. The viewer has then read them all.
     */
    private JSONObject topic(Req r) throws JSONException {
        Forum.Topic t = mSite.forum.topics.get(r.num("id"));
        if (t == null || (t.rem != 0 && !r.has("updates_for_time"))) return SiteServer.error("Тема не найдена");
        boolean update = r.has("updates_for_time");
        if (!update) t.cv++;
        long since = update ? Long.parseLong(r.str("updates_for_time").trim()) : 0;
        int after = r.num("updates_for", 0);
        JSONObject topic = mSite.forum.topicJson(t, r.user);
        topic.put("n", 0).put("show_n", 1).put("setanonym", t.anonym && Forum.isMine(t, r.user) ? 1 : 0);
        JSONArray msgs = new JSONArray();
        JSONArray likes = new JSONArray();
        Set<Integer> online = new LinkedHashSet<>();
        long now = System.currentTimeMillis() / 1000;
        for (Forum.Msg m : t.msgs) {
            if (t.rem == 0 && m.n > 0 && (!update || m.n > after || m.dtm > since)) msgs.put(msgJson(t, m, r.user));
            if (!m.likes.isEmpty()) {
                JSONObject l = new JSONObject().put("n", m.n);
                Integer mine = r.user == null ? null : m.likes.get(r.user.uid);
                l.put("state_multi", mine == null ? 0 : mine);
                for (int like : m.likes.values()) l.put("ct" + like, l.optInt("ct" + like) + 1);
                likes.put(l);
            }
            Account a = mSite.accounts.byUid.get(m.uid);
            if (a != null && !anonym(t, m) && now - a.onlineLast < 300) online.add(a.uid);
        }
        if (r.user != null) t.readCt.put(r.user.uid, t.cm());
        return SiteServer.ok().put("adata_topic", topic).put("adata_like", likes)
                .put("users_online", new JSONArray(online)).put("adata_msg", msgs);
    }
}
