/*
 * Part of the site's replacement server (stubs/server): a user's account settings, that is who may
 * see what of the profile and who may write to the user (privacy), the password and the e-mail,
 * which changes only after a code mailed to the new address comes back.
 */
package site;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Settings {
    /** An e-mail change waiting for its code. */
    private static class EmailChange {
        final String email;
        final String code;

        EmailChange(String email, String code) {
            this.email = email;
            this.code = code;
        }
    }

    private final SiteServer mSite;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Integer, EmailChange> mEmailChanges = new HashMap<>();

    Settings(SiteServer site) {
        mSite = site;
        site.route("/api/user/settings_private.php", this::privacy);
        site.route("/api/user/action/settings_private.php", this::setPrivacy);
        site.route("/api/user/action/change_password.php", this::changePassword);
        site.route("/api/user/action/change_email.php", this::changeEmail);
    }

    /** Each setting: 0 everyone, 1 friends, 2 only the user; allow_pm: 0 everyone, 1 friends. */
    private JSONObject privacy(Req r) throws Exception {
        Account a = r.user;
        if (a == null) return SiteServer.error("Нужна авторизация");
        return SiteServer.ok()
                .put("show_friends", a.showFriends)
                .put("show_favs", a.showFavs)
                .put("show_topics", a.showTopics)
                .put("show_hashtags", a.showHashtags)
                .put("show_photos", a.showPhotos)
                .put("allow_pm", a.allowPmUnfriend ? 0 : 1);
    }

    /** One setting a call, as the app sends it. */
    private JSONObject setPrivacy(Req r) {
        Account a = r.user;
        if (a == null) return SiteServer.error("Нужна авторизация");
        if (r.has("allow_pm")) {
            int v = r.num("allow_pm", -1);
            if (v < 0 || v > 1) return SiteServer.error("Неверное значение");
            a.allowPmUnfriend = v == 0;
            return SiteServer.ok();
        }
        for (String name : new String[]{"show_friends", "show_favs", "show_topics", "show_hashtags", "show_photos"}) {
            if (!r.has(name)) continue;
            int v = r.num(name, -1);
            if (v < 0 || v > 2) return SiteServer.error("Неверное значение");
            switch (name) {
                case "show_friends": a.showFriends = v; break;
                case "show_favs": a.showFavs = v; break;
                case "show_topics": a.showTopics = v; break;
                case "show_hashtags": a.showHashtags = v; break;
                default: a.showPhotos = v; break;
            }
            return SiteServer.ok();
        }
        return SiteServer.error("Нет такой настройки");
    }

    /** The other sessions of the user end; the app gets a new one. */
    private JSONObject changePassword(Req r) throws Exception {
        Account a = r.user;
        if (a == null) return SiteServer.error("Нужна авторизация");
        if (!a.password.equals(r.str("pass"))) return SiteServer.error("Неверный пароль");
        if (r.str("pass_new").length() < 4) return SiteServer.error("Пароль слишком короткий");
        a.password = r.str("pass_new");
        mSite.accounts.endSessions(a);
        return SiteServer.ok().put("uid", String.valueOf(a.uid)).put("cookie", mSite.accounts.newSession(a));
    }

    /**
     * Without a code: checks the new address and mails it a code. With the code: the address
     * becomes the account's.
     */
    private JSONObject changeEmail(Req r) throws Exception {
        Account a = r.user;
        if (a == null) return SiteServer.error("Нужна авторизация");
        String email = r.str("email").trim().toLowerCase(java.util.Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return SiteServer.result("email_is_not_valid");
        if (mSite.accounts.byEmail(email) != null) return SiteServer.result("email_is_busy");
        if (!r.has("code")) {
            String code = String.valueOf(100000 + mRandom.nextInt(900000));
            mEmailChanges.put(a.uid, new EmailChange(email, code));
            mSite.mail(email, "Код для смены e-mail: " + code);
            return SiteServer.result("email_is_free");
        }
        EmailChange change = mEmailChanges.get(a.uid);
        if (change == null || !change.email.equals(email) || !change.code.equals(r.str("code").trim())) {
            return SiteServer.result("code_is_not_valid");
        }
        mEmailChanges.remove(a.uid);
        a.email = email;
        return SiteServer.ok();
    }
}
