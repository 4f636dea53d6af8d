/*
 * Part of the site's replacement server (stubs/server): private messages between two users, the
 * contact list, the dialog with its paging and updates, sending with photos, a video or an audio
 * file, "is writing" and read receipts (pushed to the other side), removal and spam reports.
 */
package site;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Pm {
    /** the first load of a dialog: its newest messages */
    public static final int PAGE = 20;
    /**
     * Where a message's files are served from: the app cuts its paths after 22 characters to put a
     * size folder ("-x600/") in, so the folder is exactly that long.
     */
    public static final String FILES = SiteServer.FILES + "pmfiles/";

    public static class Msg {
        public final int id;
        public final int from;
        public final int to;
        public final String txt;
        public final long dt;
        public final int answerForId;
        public boolean readed;
        public final List<String> attaches = new ArrayList<>();
        public String video = "";
        public int videoSize;
        public String record = "";
        /** users who removed it from their side of the dialog */
        public final Set<Integer> removedBy = new HashSet<>();

        Msg(int id, int from, int to, String txt, int answerForId) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.txt = txt;
            this.answerForId = answerForId;
            this.dt = SiteServer.stamp();
        }

        /** Between these two users and not removed by the first. */
        boolean in(int viewer, int contact) {
            return !removedBy.contains(viewer) && (from == viewer && to == contact || from == contact && to == viewer);
        }

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("owner_uid", from)
                    .put("answer_for_id", answerForId)
                    .put("readed", readed ? 1 : 0)
                    .put("txt", txt)
                    .put("dt", dt)
                    .put("attaches", new JSONArray(attaches))
                    .put("video", video)
                    .put("video_size", videoSize)
                    .put("record", record);
        }
    }

    private final SiteServer mSite;
    /** every message, oldest first */
    public final List<Msg> msgs = new ArrayList<>();
    /** reports sent to the moderators: "uid: contact_uid msg_id" */
    public final List<String> spam = Collections.synchronizedList(new ArrayList<>());

    Pm(SiteServer site) {
        mSite = site;
        site.route("/api/pm/contact_list.php", this::contactList);
        site.route("/api/pm/dialog.php", this::dialog);
        site.route("/api/pm/more.php", this::more);
        site.route("/api/pm/action/send.php", this::send);
        site.route("/api/pm/action/write.php", this::write);
        site.route("/api/pm/action/read.php", this::read);
        site.route("/api/pm/action/del.php", this::del);
        site.route("/api/pm/action/del_selected.php", this::delSelected);
        site.route("/api/pm/action/spam.php", this::spam);
    }

    /** The dialog of viewer with contact as viewer sees it, oldest first. */
    public List<Msg> dialog(int viewer, int contact) {
        List<Msg> out = new ArrayList<>();
        synchronized (mSite) {
            for (Msg m : msgs) if (m.in(viewer, contact)) out.add(m);
        }
        return out;
    }

    /** A text message sent and pushed as send.php does it; null when the recipient does not take it. */
    public Msg send(Account from, Account to, String txt) throws JSONException {
        synchronized (mSite) {
            Msg m = add(from, to, txt, 0, null);
            if (m != null) pushNew(m);
            return m;
        }
    }

    /** Stores a message; null with the refusal's text in error[0] when the recipient does not take it. */
    private Msg add(Account from, Account to, String txt, int answerForId, String[] error) {
        if (to.uid == from.uid) return refuse(error, "Нельзя написать самому себе");
        if (to.ignored.contains(from.uid)) return refuse(error, "Пользователь ограничил круг лиц, которые могут ему писать");
        if (!to.allowPmUnfriend && !to.friends.contains(from.uid)) return refuse(error, "Пользователь принимает сообщения только от друзей");
        boolean answer = false;
        for (Msg m : dialog(from.uid, to.uid)) answer |= m.id == answerForId;
        Msg m = new Msg(msgs.size() + 1, from.uid, to.uid, txt, answer ? answerForId : 0);
        msgs.add(m);
        return m;
    }

    private static Msg refuse(String[] error, String text) {
        if (error != null) error[0] = text;
        return null;
    }

    /** pm_new: the stored message and the sender as the recipient's contact. */
    void pushNew(Msg m) throws JSONException {
        Account from = mSite.accounts.byUid.get(m.from);
        mSite.push(m.to, "pm_new", m.json()
                .put("contact_uid", from.uid)
                .put("cm_new", 1)
                .put("contact_nick", from.nick)
                .put("contact_ava_time", String.valueOf(from.avaTime)));
    }

    private Account contact(Req r, String param) {
        return mSite.accounts.byUid.get(r.num(param));
    }

    private JSONObject contactList(Req r) throws JSONException {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Map<Integer, Msg> last = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new LinkedHashMap<>();
        for (Msg m : msgs) {
            if (m.removedBy.contains(r.user.uid) || (m.from != r.user.uid && m.to != r.user.uid)) continue;
            int contact = m.from == r.user.uid ? m.to : m.from;
            last.put(contact, m);
            unread.merge(contact, m.to == r.user.uid && !m.readed ? 1 : 0, Integer::sum);
        }
        List<Msg> order = new ArrayList<>(last.values());
        order.sort((a, b) -> b.id - a.id);
        JSONArray list = new JSONArray();
        for (Msg m : order) {
            Account c = mSite.accounts.byUid.get(m.from == r.user.uid ? m.to : m.from);
            if (c == null) continue; // a deleted account: no contact any more
            list.put(new JSONObject()
                    .put("contact_uid", c.uid)
                    .put("contact_nick", c.nick)
                    .put("contact_ava_time", String.valueOf(c.avaTime))
                    .put("cm_new", unread.get(c.uid))
                    .put("txt", m.txt)
                    .put("dt", m.dt));
        }
        return SiteServer.ok().put("adata", list);
    }

    /** The newest PAGE messages, or those after updates_for; oldest first. */
    private JSONObject dialog(Req r) throws JSONException {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Account c = contact(r, "contact_uid");
        if (c == null) return SiteServer.error("Пользователь не найден");
        List<Msg> list = dialog(r.user.uid, c.uid);
        JSONArray out = new JSONArray();
        for (int i = r.has("updates_for") ? 0 : Math.max(0, list.size() - PAGE); i < list.size(); i++) {
            if (list.get(i).id > r.num("updates_for")) out.put(list.get(i).json());
        }
        return SiteServer.ok()
                .put("client_nick", r.user.nick)
                .put("contact_nick", c.nick)
                .put("client_ava_time", String.valueOf(r.user.avaTime))
                .put("contact_ava_time", String.valueOf(c.avaTime))
                .put("contact_online", System.currentTimeMillis() / 1000 - c.onlineLast < 300)
                .put("adata", out);
    }

    /** Every message older than the newest PAGE, newest first. */
    private JSONObject more(Req r) throws JSONException {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Account c = contact(r, "contact_uid");
        if (c == null) return SiteServer.error("Пользователь не найден");
        List<Msg> list = dialog(r.user.uid, c.uid);
        JSONArray out = new JSONArray();
        for (int i = list.size() - PAGE - 1; i >= 0; i--) out.put(list.get(i).json());
        return SiteServer.ok().put("adata", out);
    }

    /** Text with photos (aimg[i]), a video or a record/audio file, each an uploaded file's name. */
    private JSONObject send(Req r) throws JSONException {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Account c = contact(r, "contact_uid");
        if (c == null) return SiteServer.error("Пользователь не найден");
        List<String> aimg = r.list("aimg");
        for (String name : aimg) if (mSite.files.get(SiteServer.FILES + name) == null) return SiteServer.error("Файл не найден");
        byte[] video = r.str("video").isEmpty() ? null : mSite.files.get(SiteServer.FILES + r.str("video"));
        byte[] record = r.str("record").isEmpty() ? null : mSite.files.get(SiteServer.FILES + r.str("record"));
        if (r.has("video") && video == null || r.has("record") && record == null) return SiteServer.error("Файл не найден");
        if (r.str("txt").trim().isEmpty() && aimg.isEmpty() && video == null && record == null) {
            return SiteServer.error("Пустое сообщение");
        }
        String[] error = new String[1];
        Msg m = add(r.user, c, r.str("txt").trim(), r.num("answer_for_id"), error);
        if (m == null) return SiteServer.error(error[0]);
        for (String name : aimg) m.attaches.add(keep(name, mSite.files.get(SiteServer.FILES + name)));
        if (video != null) {
            m.video = keep(r.str("video"), video);
            m.videoSize = video.length;
        }
        if (record != null) m.record = keep(r.str("record"), record);
        pushNew(m);
        return SiteServer.ok().put("id", m.id);
    }

    /** An upload becomes a file of the messages' folder: its full site path. */
    private String keep(String name, byte[] bytes) {
        mSite.files.put(FILES + name, bytes);
        return FILES + name;
    }

    /** "Is writing": pushed to the contact. */
    private JSONObject write(Req r) throws JSONException {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Account c = contact(r, "id");
        if (c == null) return SiteServer.error("Пользователь не найден");
        mSite.push(c.uid, "pm_write", new JSONObject().put("uid", r.user.uid));
        return SiteServer.ok();
    }

    /** The contact's messages (aid[]) are read: the contact learns it by a push. */
    private JSONObject read(Req r) throws JSONException {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Account c = contact(r, "contact_uid");
        if (c == null) return SiteServer.error("Пользователь не найден");
        List<String> ids = new ArrayList<>(r.list("aid"));
        if (r.has("aid[]")) ids.add(r.str("aid[]"));
        JSONArray read = new JSONArray();
        for (Msg m : dialog(r.user.uid, c.uid)) {
            if (m.from == c.uid && !m.readed && ids.contains(String.valueOf(m.id))) {
                m.readed = true;
                read.put(m.id);
            }
        }
        if (read.length() > 0) mSite.push(c.uid, "pm_read", new JSONObject().put("contact_uid", r.user.uid).put("aid", read));
        return SiteServer.ok();
    }

    /** Removes one message from the user's side of its dialog. */
    private JSONObject del(Req r) {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        for (Msg m : msgs) {
            if (m.id == r.num("id") && !m.removedBy.contains(r.user.uid) && (m.from == r.user.uid || m.to == r.user.uid)) {
                m.removedBy.add(r.user.uid);
                return SiteServer.ok();
            }
        }
        return SiteServer.error("Сообщение не найдено");
    }

    /** The messages aid[0], aid[1] … of a dialog, or without aid the whole dialog, from the user's side. */
    private JSONObject delSelected(Req r) {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        Account c = contact(r, "contact_uid");
        if (c == null) return SiteServer.error("Пользователь не найден");
        List<String> aid = r.list("aid");
        int removed = 0;
        for (Msg m : dialog(r.user.uid, c.uid)) {
            if (aid.isEmpty() || aid.contains(String.valueOf(m.id))) {
                m.removedBy.add(r.user.uid);
                removed++;
            }
        }
        if (!aid.isEmpty() && removed == 0) return SiteServer.error("Сообщения не найдены");
        return SiteServer.ok();
    }

    private JSONObject spam(Req r) {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        if (contact(r, "contact_uid") == null) return SiteServer.error("Пользователь не найден");
        spam.add(r.user.uid + ": " + r.num("contact_uid") + " " + r.num("msg_id"));
        return SiteServer.ok();
    }
}
