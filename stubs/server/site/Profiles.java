/*
 * Part of the site's replacement server (stubs/server): what a user does to another's profile
 * (friends, black list, following, hidden authors, reports) and to the own one (nick colour,
 * name, caption, birth date, about, "ps", pregnancy, children, photos, avatar, deletion).
 */
package site;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Profiles {
    /** a child on a profile */
    public static class Kid {
        public final int id;
        public String name;
        public int gender;
        public LocalDate dtb;

        Kid(int id) {
            this.id = id;
        }
    }

    /** a photo on a profile: an uploaded file */
    public static class Photo {
        public final int id;
        public final String fname;

        Photo(int id, String fname) {
            this.id = id;
            this.fname = fname;
        }
    }

    interface MyAction {
        JSONObject run(Account me) throws Exception;
    }

    interface Action {
        JSONObject run(Account me, Account other) throws Exception;
    }

    private final SiteServer mSite;
    /** reports on users: "from: about" */
    public final List<String> reports = new ArrayList<>();
    private int mLastId = 0;

    Profiles(SiteServer site) {
        mSite = site;
        site.route("/api/user/action/add_friend_toggle.php", r -> withUser(r, this::friendToggle));
        site.route("/api/user/action/add_ignor_toggle.php", r -> withUser(r, (me, other) -> {
            if (!me.ignored.remove(other.uid) && !r.str("action").equals("del")) me.ignored.add(other.uid);
            return SiteServer.ok();
        }));
        site.route("/api/user/action/add_follow.php", r -> withUser(r, (me, other) -> {
            if (me.follows.remove(other.uid)) return SiteServer.ok().put("action", "remove");
            me.follows.add(other.uid);
            return SiteServer.ok().put("action", "add");
        }));
        // action=del from the hidden authors' list; action=add (from the news feed) hides them
        // with the forum lists (ForumLists.hideAuthor)
        site.route("/api/user/action/hide_users_topics.php", r -> withUser(r, (me, other) -> {
            if (r.str("action").equals("add")) return mSite.lists.hideAuthor(me, other);
            if (!r.str("action").equals("del")) return SiteServer.error("Неизвестное действие");
            me.hiddenAuthors.remove(other.uid);
            return SiteServer.ok();
        }));
        site.route("/api/user/action/violation.php", r -> withUser(r, (me, other) -> {
            reports.add(me.uid + ": " + other.uid);
            return new JSONObject().put("text", "Жалоба отправлена модератору");
        }));

        site.route("/api/user/action/change_nick.php", r -> withMe(r, me -> {
            int color = r.num("nick_color", -1);
            if (color < 0 || color > 0xFFFFFF) return SiteServer.error("Неверный цвет");
            me.nickColor = color;
            return SiteServer.ok();
        }));
        site.route("/api/user/action/change_name.php", r -> withMe(r, me -> {
            if (r.str("name").trim().isEmpty()) return SiteServer.error("Введите имя");
            me.name = r.str("name").trim();
            return SiteServer.ok();
        }));
        site.route("/api/user/action/change_caption.php", r -> withMe(r, me -> {
            me.caption = r.str("caption").trim();
            return SiteServer.ok();
        }));
        site.route("/api/user/action/change_ps.php", r -> withMe(r, me -> {
            me.ps = r.str("ps").trim();
            return SiteServer.ok();
        }));
        site.route("/api/user/action/change_about.php", r -> withMe(r, me -> {
            me.about = r.str("about").trim();
            return SiteServer.ok();
        }));
        site.route("/api/user/action/change_dtb.php", r -> withMe(r, me -> {
            LocalDate d = date(r, "dtbd", "dtbm", "dtby");
            if (d == null) return SiteServer.error("Неверная дата");
            me.dtb = d;
            return SiteServer.ok();
        }));
        site.route("/api/user/action/change_pregnancy.php", r -> withMe(r, me -> {
            LocalDate d = date(r, "dt_preg_d", "dt_preg_m", "dt_preg_y");
            if (r.num("preg") > 0 && d == null) return SiteServer.error("Неверная дата");
            me.dtPreg = r.num("preg") > 0 ? d : null;
            return SiteServer.ok();
        }));
        site.route("/api/user/action/kids.php", r -> withMe(r, me -> kid(r, me)));
        site.route("/api/user/action/add_photos.php", r -> withMe(r, me -> {
            List<String> names = r.list("aimg");
            if (names.isEmpty()) return SiteServer.error("Выберите фото");
            for (String name : names) if (!site.files.containsKey(SiteServer.FILES + name)) return SiteServer.error("Фото не загружено");
            for (String name : names) me.photos.add(new Photo(++mLastId, name));
            return SiteServer.ok();
        }));
        site.route("/api/user/action/rem_photos.php", r -> withMe(r, me ->
                me.photos.removeIf(p -> p.id == r.num("pid")) ? SiteServer.ok() : SiteServer.error("Фото не найдено")));
        site.route("/api/user/action/change_ava.php", r -> withMe(r, me -> {
            byte[] img = r.list("aimg").isEmpty() ? null : site.files.get(SiteServer.FILES + r.list("aimg").get(0));
            if (img == null) return SiteServer.error("Фото не загружено");
            site.files.put("/static/ava/" + me.uid + ".jpg", img);
            me.avaTime = SiteServer.stamp();
            return SiteServer.ok();
        }));
        site.route("/api/user/action/profile_delete.php", r -> withMe(r, me -> {
            site.accounts.byUid.remove(me.uid);
            site.files.remove("/static/ava/" + me.uid + ".jpg");
            for (Account a : site.accounts.byUid.values()) {
                for (Set<Integer> users : List.of(a.friends, a.friendRequests, a.ignored, a.follows, a.hiddenAuthors)) users.remove(me.uid);
            }
            return SiteServer.ok();
        }));
    }

    private static JSONObject withMe(Req r, MyAction action) throws Exception {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        return action.run(r.user);
    }

    /** An action of a logged-in user on another user, "uid". */
    private JSONObject withUser(Req r, Action action) throws Exception {
        return withMe(r, me -> {
            Account other = mSite.accounts.byUid.get(r.num("uid"));
            if (other == null) return SiteServer.error("Пользователь не найден");
            if (other == me) return SiteServer.error("Это ваш профиль");
            return action.run(me, other);
        });
    }

    /**
     * Friends are made by a request that the other accepts by asking back; the request makes a
     * note for the other. Asking again while the request waits changes nothing.
     */
    private JSONObject friendToggle(Account me, Account other) throws JSONException {
        if (me.friends.contains(other.uid)) {
            me.friends.remove(other.uid);
            other.friends.remove(me.uid);
            return SiteServer.ok().put("action", "remove");
        }
        if (me.friendRequests.remove(other.uid)) {
            me.friends.add(other.uid);
            other.friends.add(me.uid);
            return SiteServer.ok().put("action", "add");
        }
        if (other.ignored.contains(me.uid)) return SiteServer.error("Пользователь ограничил общение с вами");
        if (other.friendRequests.add(me.uid)) {
            mSite.notes.add(other.uid, Notes.NEW_FRIEND, "Заявка в друзья", me.nick + " хочет добавить вас в друзья", me, me.uid, 0);
        }
        return SiteServer.ok().put("action", "request");
    }

    /** Adds a child (id 0) or changes one of mine. */
    private JSONObject kid(Req r, Account me) {
        LocalDate dtb = date(r, "dtbd", "dtbm", "dtby");
        if (dtb == null) return SiteServer.error("Неверная дата рождения");
        if (r.num("gender", -1) < 0 || r.num("gender") > 2) return SiteServer.error("Неверный пол");
        Kid kid = null;
        for (Kid k : me.kids) if (k.id == r.num("id")) kid = k;
        if (kid == null && r.num("id") != 0) return SiteServer.error("Ребенок не найден");
        if (kid == null) me.kids.add(kid = new Kid(++mLastId));
        kid.name = r.str("name").trim();
        kid.gender = r.num("gender");
        kid.dtb = dtb;
        return SiteServer.ok();
    }

    /** A date from day, month (1-12) and year params, or null if there is none such. */
    private static LocalDate date(Req r, String d, String m, String y) {
        try {
            LocalDate date = LocalDate.of(r.num(y), r.num(m), r.num(d));
            return date.isAfter(LocalDate.now()) || date.getYear() < 1900 ? null : date;
        } catch (DateTimeException e) {
            return null;
        }
    }

    /** A date as the app reads it: {"d","m","y"} strings, {} when unset. */
    static JSONObject json(LocalDate d) throws JSONException {
        if (d == null) return new JSONObject();
        return new JSONObject().put("d", String.valueOf(d.getDayOfMonth())).put("m", String.valueOf(d.getMonthValue())).put("y", String.valueOf(d.getYear()));
    }

    static JSONArray kidsJson(Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (Kid k : a.kids) out.put(new JSONObject().put("id", k.id).put("name", k.name).put("gender", k.gender).put("dtb", k.dtb.toString()));
        return out;
    }

    static JSONArray photosJson(Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (Photo p : a.photos) out.put(new JSONObject().put("id", p.id).put("path", SiteServer.FILES).put("fname", p.fname));
        return out;
    }
}
