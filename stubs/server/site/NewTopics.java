/*
 * Part of the site's replacement server (stubs/server): the new-topic wizard's categories and the
 * making of a topic with its attachments (photos, a background, a video, an audio file).
 */
package site;

import org.json.JSONObject;

import java.util.List;

public class NewTopics {
    private final SiteServer mSite;

    NewTopics(SiteServer site) {
        mSite = site;
        site.route("/api/forum/cat_list_new_topic.php", r -> SiteServer.ok().put("adata",
                new JSONObject().put("cat_list", site.forum.catList()).put("anonym_possible", true)));
        site.route("/api/forum/action/create_topic_v173.php", this::create);
    }

    private JSONObject create(Req r) throws Exception {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        String title = r.str("title").trim();
        if (title.length() < 3) return SiteServer.error("Слишком короткий заголовок");
        Forum.Cat cat = mSite.forum.cats.get(r.num("cat"));
        if (cat == null || cat.parent == null) return SiteServer.error("Выберите раздел");
        List<String> images = r.list("aimg");
        boolean background = r.num("background") > 0 && !images.isEmpty();

        Forum.Topic t = mSite.forum.create(r.user, cat.id, title, r.str("txt"));
        t.anonym = r.num("anonym") > 0;
        t.warning = r.num("warning") > 0;
        Forum.Msg post = t.post();
        if (background) {
            // the last image is the topic's background, served as <attaches_path><id>_background.jpg
            String name = images.remove(images.size() - 1);
            mSite.files.put(SiteServer.FILES + t.id + "_background.jpg", mSite.files.get(SiteServer.FILES + name));
            t.background = true;
        }
        post.attaches.addAll(images);
        if (r.has("video")) {
            byte[] video = mSite.files.get(SiteServer.FILES + r.str("video"));
            post.video = r.str("video");
            post.videoSize = video == null ? 0 : video.length;
        }
        post.record = r.str("record");

        if (!t.anonym) {
            for (Account a : mSite.accounts.byUid.values()) {
                if (a.follows.contains(r.user.uid)) {
                    mSite.notes.add(a.uid, Notes.FORUM_NEW_TOPIC_FOLLOW, "Новая тема", title, r.user, t.id, 0);
                    mSite.push(a.uid, "news_add", new JSONObject());
                }
            }
        }
        return SiteServer.ok().put("id", t.id);
    }
}
