/*
 * Part of the site's replacement server (stubs/server): the forum's data (categories, topics and
 * their messages) and the topic lists the app pages through.
 */
package site;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

public class Forum {
    public static final int PAGE = 20;

    public static class Cat {
        public final int id;
        public final String title;
        public final Cat parent;
        public final List<Cat> sub = new ArrayList<>();

        Cat(int id, String title, Cat parent) {
            this.id = id;
            this.title = title;
            this.parent = parent;
            if (parent != null) parent.sub.add(this);
        }
    }

    /** A message of a topic; number 0 is the topic's own post. */
    public static class Msg {
        public final int n;
        public final int uid;
        public String txt;
        public int forN;
        public final long dtc;
        public long dtm;
        public int rem;
        public List<String> attaches = new ArrayList<>();
        public String video = "";
        public int videoSize;
        public String record = "";
        /** uid to reaction 1..6 */
        public final Map<Integer, Integer> likes = new LinkedHashMap<>();
        /** users who bookmarked this message */
        public final Set<Integer> bookmarks = new HashSet<>();

        Msg(int n, int uid, String txt) {
            this.n = n;
            this.uid = uid;
            this.txt = txt;
            this.dtc = SiteServer.stamp();
            this.dtm = dtc;
        }
    }

    public static class Topic {
        public final int id;
        public final Cat cat;
        public String title;
        public final int uid;
        public boolean anonym;
        public boolean warning;
        public boolean background;
        public final long dtc;
        /** last change of the topic or of any of its messages: the lists' updates_for */
        public long dt;
        public int rem;
        public int cv;
        public final List<Msg> msgs = new ArrayList<>();
        public final Set<Integer> subscribers = new HashSet<>();
        public final Set<Integer> hiddenBy = new HashSet<>();
        /** uid to the number of messages seen when last opened */
        public final Map<Integer, Integer> readCt = new HashMap<>();
        public final Set<Integer> locked = new HashSet<>();

        Topic(int id, Cat cat, int uid, String title, String txt) {
            this.id = id;
            this.cat = cat;
            this.uid = uid;
            this.title = title;
            msgs.add(new Msg(0, uid, txt));
            this.dtc = post().dtc;
            this.dt = dtc;
        }

        public Msg post() {
            return msgs.get(0);
        }

        /** Messages after the post, removed ones included (they keep their numbers). */
        public int cm() {
            return msgs.size() - 1;
        }

        public Msg lastMsg() {
            for (int i = msgs.size() - 1; i > 0; i--) if (msgs.get(i).rem == 0) return msgs.get(i);
            return null;
        }

        public void touch() {
            dt = SiteServer.stamp();
        }
    }

    /** A topic that left a list at a time: the lists' "arem". */
    static class Gone {
        final int id;
        final int uid;
        final long time;

        Gone(int id, int uid, long time) {
            this.id = id;
            this.uid = uid;
            this.time = time;
        }
    }

    private final SiteServer mSite;
    public final Map<Integer, Cat> cats = new LinkedHashMap<>();
    public final List<Cat> topCats = new ArrayList<>();
    public final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final List<Gone> gone = new ArrayList<>();
    /** reports to the moderators: "uid: topic#n" */
    public final List<String> reports = new ArrayList<>();

    Forum(SiteServer site) {
        mSite = site;
        String[][] tree = {
                {"118", "Беременность", "119", "Планирование", "120", "Беременность по неделям", "121", "Роды"},
                {"1", "Мамы и дети", "2", "Малыши до года", "3", "Дошкольники", "4", "Школьники"},
                {"205", "Семейный очаг", "206", "Муж и жена", "207", "Родственники"},
                {"235", "Домашнее хозяйство", "236", "Кулинария", "237", "Ремонт и уют"},
                {"229", "Женский мир", "230", "Красота и здоровье", "1532", "Дневники"},
                {"14", "Рукоделие", "15", "Вязание", "16", "Шитье"},
                {"193", "Развлечения", "194", "Кино и книги", "195", "Путешествия"}};
        for (String[] top : tree) {
            Cat t = new Cat(Integer.parseInt(top[0]), top[1], null);
            topCats.add(t);
            cats.put(t.id, t);
            for (int i = 2; i < top.length; i += 2) {
                Cat s = new Cat(Integer.parseInt(top[i]), top[i + 1], t);
                cats.put(s.id, s);
            }
        }

        site.route("/api/forum/cat_list.php", r -> SiteServer.ok().put("adata", new JSONObject().put("cat_list", catList())));
        site.route("/api/forum/last.php", r -> list(r, t -> !isHidden(t, r.user) && mSite.lists.shows(t, r.user)));
        site.route("/api/forum/updates2.php", r -> list(r, t -> r.user != null && t.subscribers.contains(r.user.uid)));
        site.route("/api/forum/user.php", r -> list(r, t -> t.uid == r.num("uid") && (!t.anonym || isMine(t, r.user)) && shows(r, a -> a.showTopics)));
        site.route("/api/forum/user_subscribes.php", r -> list(r, t -> subscribed(t, r.num("uid"), r.user) && shows(r, a -> a.showFavs)));
        site.route("/api/forum/cat.php", r -> list(r, t -> (t.cat.id == r.num("cat") || t.cat.parent.id == r.num("cat")) && !mSite.lists.authorHidden(t, r.user)));
        site.route("/api/forum/hiddentopics.php", r -> list(r, t -> r.user != null && t.hiddenBy.contains(r.user.uid)));
        site.route("/api/forum/news.php", this::news);

        site.route("/api/forum/action/subscribe.php", r -> withTopic(r, t -> {
            boolean add = r.has("add") ? r.num("add") > 0 : !t.subscribers.contains(r.user.uid);
            if (add) t.subscribers.add(r.user.uid);
            else t.subscribers.remove(r.user.uid);
            return SiteServer.ok().put("subscribe", add ? 1 : 0);
        }));
        site.route("/api/forum/action/hide.php", r -> withTopic(r, t -> {
            if (r.num("hide") > 0) {
                t.hiddenBy.add(r.user.uid);
                leave(t, r.user.uid);
            } else {
                t.hiddenBy.remove(r.user.uid);
                t.touch();
            }
            return SiteServer.ok();
        }));
        site.route("/api/forum/action/violation.php", r -> withMsg(r, (t, m) -> {
            reports.add(r.user.uid + ": " + t.id + "#" + m.n);
            return SiteServer.ok().put("text", "Жалоба отправлена модератору");
        }));
        site.route("/api/forum/action/like.php", r -> withMsg(r, (t, m) -> like(m, r.user, r.num("like") > 0 ? 1 : 0)));
        site.route("/api/forum/action/likemulti.php", r -> withMsg(r, (t, m) -> like(m, r.user, r.num("like"))));
        site.route("/api/forum/action/bookmark.php", r -> withMsg(r, (t, m) -> {
            if (r.num("add") > 0) m.bookmarks.add(r.user.uid);
            else m.bookmarks.remove(r.user.uid);
            return SiteServer.ok();
        }));
    }

    interface TopicAction {
        JSONObject run(Topic t) throws Exception;
    }

    interface MsgAction {
        JSONObject run(Topic t, Msg m) throws Exception;
    }

    /** An action of a logged-in user on the topic "id". */
    JSONObject withTopic(Req r, TopicAction action) throws Exception {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Topic t = topics.get(r.num("id"));
        if (t == null || t.rem != 0) return SiteServer.error("Тема не найдена");
        return action.run(t);
    }

    /** An action of a logged-in user on message "n" of the topic "id" (0: its post). */
    JSONObject withMsg(Req r, MsgAction action) throws Exception {
        return withTopic(r, t -> {
            int n = r.num("n");
            if (n < 0 || n >= t.msgs.size() || t.msgs.get(n).rem != 0) return SiteServer.error("Сообщение не найдено");
            return action.run(t, t.msgs.get(n));
        });
    }

    /** Sets a user's reaction (1..6) on a message; 0 or less takes it back. */
    private JSONObject like(Msg m, Account user, int like) {
        if (like > 6) return SiteServer.error("Нет такой реакции");
        if (like <= 0) m.likes.remove(user.uid);
        else m.likes.put(user.uid, like);
        return SiteServer.ok();
    }

    public Topic create(Account author, int catId, String title, String txt) {
        Topic t = new Topic(topics.size() + 1, cats.get(catId), author.uid, title, txt);
        topics.put(t.id, t);
        t.subscribers.add(author.uid);
        return t;
    }

    JSONArray catList() throws JSONException {
        JSONArray list = new JSONArray();
        for (Cat top : topCats) {
            JSONArray sub = new JSONArray();
            for (Cat s : top.sub) sub.put(new JSONObject().put("id", s.id).put("title", s.title));
            list.put(new JSONObject().put("id", top.id).put("title", top.title).put("sub", sub));
        }
        return list;
    }

    static boolean isMine(Topic t, Account viewer) {
        return viewer != null && viewer.uid == t.uid;
    }

    /** The user follows the topic, as the viewer may know it: an own anonymous one only the user himself. */
    static boolean subscribed(Topic t, int uid, Account viewer) {
        return t.subscribers.contains(uid) && (!t.anonym || t.uid != uid || isMine(t, viewer));
    }

    /** The user "uid" lets the viewer see the part of the profile that setting keeps. */
    private boolean shows(Req r, ToIntFunction<Account> setting) {
        Account a = mSite.accounts.byUid.get(r.num("uid"));
        return a == null || a.shows(setting.applyAsInt(a), r.user);
    }

    /** Hidden from the viewer's general lists: a topic or an author the viewer hid. */
    boolean isHidden(Topic t, Account viewer) {
        return viewer != null && (t.hiddenBy.contains(viewer.uid) || mSite.lists.authorHidden(t, viewer));
    }

    /** Records that a topic left the lists (removed, or hidden by one user when uid > 0). */
    void leave(Topic t, int uid) {
        gone.add(new Gone(t.id, uid, SiteServer.stamp()));
    }

    /**
     * A topic list: a page of the topics that pass, newest change first, or with updates_for the
     * ones changed since then and in "arem" the ids that left the list since then.
     */
    JSONObject list(Req r, Predicate<Topic> in) throws JSONException {
        List<Topic> all = new ArrayList<>();
        for (Topic t : topics.values()) if (t.rem == 0 && in.test(t)) all.add(t);
        all.sort((a, b) -> Long.compare(b.dt, a.dt));
        JSONArray out = new JSONArray();
        JSONArray arem = new JSONArray();
        boolean more = false;
        if (r.has("updates_for")) {
            long since = Long.parseLong(r.str("updates_for").trim());
            for (Topic t : all) if (t.dt > since) out.put(topicJson(t, r.user));
            Set<Integer> listed = new HashSet<>();
            for (Topic t : all) listed.add(t.id);
            for (Gone g : gone) {
                if (g.time > since && !listed.contains(g.id) && (g.uid == 0 || (r.user != null && g.uid == r.user.uid))) arem.put(g.id);
            }
        } else {
            int page = Math.max(1, r.num("page", 1));
            for (int i = (page - 1) * PAGE; i < all.size() && i < page * PAGE; i++) out.put(topicJson(all.get(i), r.user));
            more = all.size() > page * PAGE;
        }
        return new JSONObject().put("tl", new JSONObject().put("more", more).put("atopic_data", out).put("arem", arem));
    }

    /** The feed: newest topics first, ten a page below the anchor id. */
    private JSONObject news(Req r) throws JSONException {
        List<Topic> all = new ArrayList<>();
        for (Topic t : topics.values()) if (t.rem == 0 && !isHidden(t, r.user) && mSite.lists.shows(t, r.user)) all.add(t);
        all.sort((a, b) -> Integer.compare(b.id, a.id));
        JSONArray out = new JSONArray();
        JSONArray arem = new JSONArray();
        if (r.has("updates_for")) {
            long since = Long.parseLong(r.str("updates_for").trim());
            for (Topic t : all) if (t.dt > since) out.put(topicJson(t, r.user));
            for (Gone g : gone) if (g.time > since && (g.uid == 0 || (r.user != null && g.uid == r.user.uid))) arem.put(g.id);
        } else {
            int anchor = r.num("id", Integer.MAX_VALUE);
            for (Topic t : all) if (t.id < anchor && out.length() < 10) out.put(topicJson(t, r.user));
        }
        return new JSONObject().put("tl", new JSONObject().put("atopic_data", out).put("arem", arem));
    }

    /** The author as the app shows him: nothing of him for an anonymous post. */
    JSONObject userJson(int uid, boolean anonym, Account viewer, boolean autor) throws JSONException {
        Account a = mSite.accounts.byUid.get(uid);
        JSONObject u = new JSONObject();
        u.put("uid", anonym ? 0 : uid);
        u.put("is_autor", autor);
        u.put("mine", viewer != null && viewer.uid == uid);
        u.put("nick", anonym || a == null ? "Аноним" : a.nick);
        if (!anonym && a != null) u.put("nick_color", a.nickColor);
        u.put("ava_time", anonym || a == null ? "0" : String.valueOf(a.avaTime));
        u.put("anonym", anonym ? 1 : 0);
        // one character a child, as the badge draws them: "1" a son, "0" a daughter or not told
        u.put("kids", anonym || a == null ? "" : a.kids.stream().map(k -> k.gender == 1 ? "1" : "0").collect(Collectors.joining()));
        u.put("caption_id", 0);
        u.put("caption", anonym || a == null ? "" : a.caption);
        return u;
    }

    int likeCt(Msg m) {
        return m.likes.size();
    }

    /** The Topic object (and its post as a ForumMessage) for a viewer. */
    JSONObject topicJson(Topic t, Account viewer) throws JSONException {
        Msg post = t.post();
        JSONObject o = new JSONObject();
        o.put("id", t.id);
        o.put("type", 0);
        o.put("rem", t.rem);
        o.put("hidden", viewer != null && t.hiddenBy.contains(viewer.uid) ? 1 : 0);
        o.put("cat_id", t.cat.id);
        o.put("cat_title", t.cat.title);
        o.put("access", 0);
        o.put("access_text", ""); // every topic is open to all: no access text
        o.put("dtc", t.dtc);
        o.put("dt", t.dt);
        o.put("dtm", post.dtm);
        o.put("title", t.title);
        o.put("txt", post.txt);
        o.put("warning", t.warning ? 1 : 0);
        o.put("setanonym", t.anonym ? 1 : 0);
        o.put("video", post.video);
        o.put("video_size", post.videoSize);
        o.put("record", post.record);
        o.put("background", t.background ? 1 : 0);
        o.put("attaches_path", SiteServer.FILES);
        o.put("user", userJson(t.uid, t.anonym, viewer, true));
        o.put("cv", t.cv);
        o.put("cm", t.cm());
        Integer read = viewer == null ? null : t.readCt.get(viewer.uid);
        o.put("cm_readed", read == null ? -1 : read);
        o.put("like_ct", likeCt(post));
        o.put("subscribe", viewer != null && t.subscribers.contains(viewer.uid) ? 1 : 0);
        o.put("subscribe_ct", t.subscribers.size());
        Integer like = viewer == null ? null : post.likes.get(viewer.uid);
        o.put("like_active", like == null ? 0 : like);
        Msg last = t.lastMsg();
        if (last != null) {
            boolean anon = t.anonym && last.uid == t.uid;
            JSONObject u = userJson(last.uid, anon, viewer, false);
            o.put("last_msg", new JSONObject().put("uid", u.get("uid")).put("txt", last.txt).put("nick", u.get("nick")).put("ava_time", u.get("ava_time")));
        }
        o.put("attaches", new JSONArray(post.attaches));
        return o;
    }
}
