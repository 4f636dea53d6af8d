/*
 * Part of the site's replacement server (stubs/server): the forum's lists beside Forum's topic
 * lists — the full-text search of topics and messages, the messages a user liked or bookmarked,
 * who reacted to a message — and what a user keeps out of the lists: the filters of All and the
 * feed (anonymous topics, region, language, categories) and the authors whose topics are hidden.
 */
package site;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ForumLists {
    public static final int PAGE = 20;
    /** language ids of the filter: 0 lets every topic through */
    static final String[] LANGUAGES = {"Все языки", "Русский", "Українська", "English"};

    /** One user's filters of the general topic lists. */
    public static class Filter {
        public boolean anonymStop;
        /** 0 everywhere, 1 my country, 2 my region, 3 my city */
        public int geoRadius;
        public int language;
        /** subcategories left out */
        public final Set<Integer> excludedCats = new HashSet<>();
    }

    /** A message found or listed, with the topic it belongs to. */
    private static class Hit {
        final Forum.Topic topic;
        final Forum.Msg msg;
        final int score;

        Hit(Forum.Topic topic, Forum.Msg msg, int score) {
            this.topic = topic;
            this.msg = msg;
            this.score = score;
        }
    }

    private final SiteServer mSite;
    final Map<Integer, Filter> filters = new HashMap<>();

    ForumLists(SiteServer site) {
        mSite = site;
        site.route("/api/forum/search_full.php", this::search);
        site.route("/api/forum/like_list.php", r -> messages(r, m -> r.user != null && m.likes.containsKey(r.user.uid)));
        site.route("/api/forum/bookmark_list.php", r -> messages(r, m -> r.user != null && m.bookmarks.contains(r.user.uid)));
        site.route("/api/forum/like_user_list.php", this::likeUsers);
        site.route("/api/forum/filter_settings.php", this::filterSettings);
        site.route("/api/forum/action/filter_settings_anonym.php", r -> withFilter(r, f -> {
            f.anonymStop = r.num("anonym_stop") > 0;
            return true;
        }));
        site.route("/api/forum/action/filter_settings_geo_radius.php", r -> withFilter(r, f -> {
            int radius = r.num("geo_radius", -1);
            if (radius < 0 || radius > 3) return false;
            f.geoRadius = radius;
            return true;
        }));
        site.route("/api/forum/action/filter_settings_language.php", r -> withFilter(r, f -> {
            int language = r.num("language", -1);
            if (language < 0 || language >= LANGUAGES.length) return false;
            f.language = language;
            return true;
        }));
        site.route("/api/forum/action/filter_settings_cat.php", r -> withFilter(r, f -> {
            Forum.Cat cat = mSite.forum.cats.get(r.num("cat"));
            if (cat == null || cat.parent == null) return false;
            if (r.num("val") > 0) f.excludedCats.add(cat.id);
            else f.excludedCats.remove(cat.id);
            return true;
        }));
    }

    public Filter filter(Account a) {
        return filters.computeIfAbsent(a.uid, k -> new Filter());
    }

    /** The viewer hid the topic's author (an anonymous topic shows no author to hide). */
    boolean authorHidden(Forum.Topic t, Account viewer) {
        return viewer != null && !t.anonym && viewer.hiddenAuthors.contains(t.uid);
    }

    /** The topic passes the viewer's filters. */
    boolean shows(Forum.Topic t, Account viewer) {
        Filter f = viewer == null ? null : filters.get(viewer.uid);
        if (f == null) return true;
        if (f.anonymStop && t.anonym) return false;
        if (f.excludedCats.contains(t.cat.id)) return false;
        if (f.language > 0 && language(t.title + " " + t.post().txt) != f.language) return false;
        City mine = mSite.accounts.city(viewer.cityId);
        if (f.geoRadius == 0 || mine == null) return true;
        Account author = mSite.accounts.byUid.get(t.uid);
        City theirs = author == null ? null : mSite.accounts.city(author.cityId);
        if (theirs == null || !theirs.country.equals(mine.country)) return false;
        if (f.geoRadius == 1) return true;
        if (f.geoRadius == 2 && !mine.region.isEmpty()) return mine.region.equals(theirs.region);
        return mine.id == theirs.id;
    }

    /** The language of a text by its letters: 2 Ukrainian, 1 Russian, 3 English. */
    static int language(String text) {
        if (text.matches("(?s).*[іїєґІЇЄҐ].*")) return 2;
        if (text.matches("(?s).*[а-яА-ЯёЁ].*")) return 1;
        return text.matches("(?s).*[a-zA-Z].*") ? 3 : 1;
    }

    interface FilterChange {
        boolean apply(Filter f);
    }

    private JSONObject withFilter(Req r, FilterChange change) {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        return change.apply(filter(r.user)) ? SiteServer.ok() : SiteServer.error("Неверное значение");
    }

    private JSONObject filterSettings(Req r) throws JSONException {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Filter f = filter(r.user);
        JSONArray languages = new JSONArray();
        for (int i = 0; i < LANGUAGES.length; i++) languages.put(new JSONObject().put("id", i).put("title", LANGUAGES[i]));
        JSONArray cats = mSite.forum.catList();
        for (int i = 0; i < cats.length(); i++) {
            JSONArray sub = cats.getJSONObject(i).getJSONArray("sub");
            for (int j = 0; j < sub.length(); j++) {
                sub.getJSONObject(j).put("checked", f.excludedCats.contains(sub.getJSONObject(j).getInt("id")));
            }
        }
        return SiteServer.ok().put("adata", new JSONObject()
                .put("anonym_stop", f.anonymStop)
                .put("geo_radius", f.geoRadius)
                .put("language", f.language)
                .put("alanguage", languages)
                .put("cat_list", cats));
    }

    /** Hides every topic of an author from a user's lists (hide_users_topics.php, action=add). */
    JSONObject hideAuthor(Account me, Account author) {
        if (me.hiddenAuthors.add(author.uid)) {
            for (Forum.Topic t : mSite.forum.topics.values()) {
                if (t.uid == author.uid && !t.anonym) mSite.forum.leave(t, me.uid);
            }
        }
        return SiteServer.ok();
    }

    /** The words of a phrase, lower case. */
    private static List<String> words(String phrase) {
        List<String> out = new ArrayList<>();
        for (String w : phrase.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** How often the words occur in the text; 0 unless each of them does. */
    private static int score(String text, List<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        int score = 0;
        for (String w : words) {
            int n = 0;
            for (int i = lower.indexOf(w); i >= 0; i = lower.indexOf(w, i + 1)) n++;
            if (n == 0) return 0;
            score += n;
        }
        return score;
    }

    /**
     * Topics and messages holding every word of "phrase". index 0 searches both, 1 the topics
     * (title and opening post), 2 the answers; sort 0 by relevance, 1 newest first, 2 oldest first.
     */
    private JSONObject search(Req r) throws JSONException {
        List<String> words = words(r.str("phrase"));
        int index = r.num("index");
        List<Hit> hits = new ArrayList<>();
        for (Forum.Topic t : mSite.forum.topics.values()) {
            if (words.isEmpty() || t.rem != 0 || mSite.forum.isHidden(t, r.user)) continue;
            for (Forum.Msg m : t.msgs) {
                if (m.rem != 0 || (index == 1 && m.n > 0) || (index == 2 && m.n == 0)) continue;
                int score = score(m.n == 0 ? t.title + " " + m.txt : m.txt, words);
                if (score > 0) hits.add(new Hit(t, m, score));
            }
        }
        int sort = r.num("sort");
        hits.sort((a, b) -> sort == 2 ? Long.compare(a.msg.dtc, b.msg.dtc)
                : sort == 0 && a.score != b.score ? b.score - a.score : Long.compare(b.msg.dtc, a.msg.dtc));
        JSONObject tl = page(r, hits);
        return new JSONObject().put("tl", tl.put("words", new JSONArray(words)));
    }

    interface MsgTest {
        boolean test(Forum.Msg m);
    }

    /** The messages of all topics that pass, newest first, as topic rows. */
    private JSONObject messages(Req r, MsgTest in) throws JSONException {
        List<Hit> hits = new ArrayList<>();
        for (Forum.Topic t : mSite.forum.topics.values()) {
            if (t.rem != 0) continue;
            for (Forum.Msg m : t.msgs) if (m.rem == 0 && in.test(m)) hits.add(new Hit(t, m, 0));
        }
        hits.sort((a, b) -> Long.compare(b.msg.dtc, a.msg.dtc));
        JSONObject out = new JSONObject().put("tl", page(r, hits));
        return r.user == null ? out.put("result", "error").put("text", "Нужна авторизация") : out;
    }

    private JSONObject page(Req r, List<Hit> hits) throws JSONException {
        int page = Math.max(1, r.num("page", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE; i < hits.size() && i < page * PAGE; i++) out.put(msgJson(hits.get(i).topic, hits.get(i).msg, r.user));
        return new JSONObject().put("more", hits.size() > page * PAGE).put("ct", hits.size()).put("atopic_data", out);
    }

    /** A message as a Topic row: the topic's fields with the message's number, text, author and likes. */
    JSONObject msgJson(Forum.Topic t, Forum.Msg m, Account viewer) throws JSONException {
        JSONObject o = mSite.forum.topicJson(t, viewer);
        o.put("n", m.n);
        o.put("dt", m.dtc);
        o.put("dtm", m.dtm);
        o.put("txt", m.txt);
        o.put("video", m.video);
        o.put("video_size", m.videoSize);
        o.put("record", m.record);
        if (m.n > 0) o.put("background", 0);
        o.put("user", mSite.forum.userJson(m.uid, t.anonym && m.uid == t.uid, viewer, m.uid == t.uid));
        o.put("like_ct", mSite.forum.likeCt(m));
        Integer like = viewer == null ? null : m.likes.get(viewer.uid);
        o.put("like_active", like == null ? 0 : like);
        o.put("attaches", new JSONArray(m.attaches));
        return o;
    }

    /** Who reacted to message "n" of topic "id", each with "like_type". */
    private JSONObject likeUsers(Req r) throws JSONException {
        Forum.Topic t = mSite.forum.topics.get(r.num("id"));
        int n = r.num("n");
        if (t == null || t.rem != 0 || n < 0 || n >= t.msgs.size() || t.msgs.get(n).rem != 0) {
            return SiteServer.error("Сообщение не найдено");
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Integer> like : t.msgs.get(n).likes.entrySet()) {
            Account a = mSite.accounts.byUid.get(like.getKey());
            if (a != null) list.put(a.json(mSite.accounts, r.user).put("like_type", like.getValue()));
        }
        return SiteServer.ok().put("adata", list);
    }
}
