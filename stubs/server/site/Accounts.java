/*
 * Part of the site's replacement server (stubs/server): accounts, sessions, registration by
 * e-mail code, access recovery, cities and bug reports.
 */
package site;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Accounts {
    /** A registration between its e-mail step and its completion. */
    static class Pending {
        final String email;
        final String code;
        boolean confirmed;

        Pending(String email, String code) {
            this.email = email;
            this.code = code;
        }
    }

    final SiteServer site;
    private final SecureRandom mRandom = new SecureRandom();
    final Map<Integer, Account> byUid = new LinkedHashMap<>();
    private final Map<String, Integer> mSessions = new HashMap<>();
    private final List<Pending> mPending = new ArrayList<>();
    private final Map<Integer, City> mCities = new LinkedHashMap<>();
    public final List<String> bugReports = new ArrayList<>();
    /** uids are never given twice, a deleted account's included */
    private int mLastUid = 0;

    Accounts(SiteServer site) {
        this.site = site;
        String[][] cities = {
                {"Москва", "Москва", "ru"}, {"Санкт-Петербург", "Санкт-Петербург", "ru"},
                {"Казань", "Татарстан", "ru"}, {"Новосибирск", "Новосибирская область", "ru"},
                {"Екатеринбург", "Свердловская область", "ru"}, {"Нижний Новгород", "Нижегородская область", "ru"},
                {"Самара", "Самарская область", "ru"}, {"Краснодар", "Краснодарский край", "ru"},
                {"Минск", "", "by"}, {"Алматы", "", "kz"}, {"Ереван", "", "am"}, {"Рига", "", "lv"}};
        for (int i = 0; i < cities.length; i++) {
            mCities.put(i + 1, new City(i + 1, cities[i][0], cities[i][1], cities[i][2]));
        }

        site.route("/api/user/login.php", this::login);
        site.route("/api/user/recovery.php", this::recovery);
        site.route("/api/user/reg_check_email.php", this::regCheckEmail);
        site.route("/api/user/reg_confirm_email.php", this::regConfirmEmail);
        site.route("/api/user/reg_check_nick.php", this::regCheckNick);
        site.route("/api/user/reg_complete.php", this::regComplete);
        site.route("/api/user/reg_city_list.php", this::cityList);
        site.route("/api/user/action/change_city.php", this::changeCity);
        site.route("/api/user/action/bug.php", this::bug);
        site.route("/api/user/info121.php", this::info);
        site.route("/api/user/top_list.php", this::topList);
        site.route("/api/forum/action/top_user_remove.php", this::topUserRemove);
    }

    Account bySession(String cookie) {
        Integer uid = cookie == null ? null : mSessions.get(cookie);
        return uid == null ? null : byUid.get(uid);
    }

    public Account byEmail(String email) {
        for (Account a : byUid.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    public Account byNick(String nick) {
        for (Account a : byUid.values()) if (a.nick.equalsIgnoreCase(nick.trim())) return a;
        return null;
    }

    City city(int id) {
        return mCities.get(id);
    }

    /** A new session for the account: its cookie. */
    public String newSession(Account a) {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        mSessions.put(sb.toString(), a.uid);
        return sb.toString();
    }

    /** Ends every session of the account (a new password). */
    void endSessions(Account a) {
        mSessions.values().removeIf(uid -> uid == a.uid);
    }

    /** Creates an account directly (the same as finishing the registration). */
    public Account create(String email, String password, String nick) {
        Account a = new Account(++mLastUid, email.trim().toLowerCase(Locale.ROOT), password, nick.trim());
        byUid.put(a.uid, a);
        return a;
    }

    private JSONObject session(Account a) throws Exception {
        a.onlineLast = System.currentTimeMillis() / 1000;
        return SiteServer.ok().put("uid", String.valueOf(a.uid)).put("cookie", newSession(a));
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private JSONObject login(Req r) throws Exception {
        Account a = byEmail(r.str("email"));
        if (a == null || !a.password.equals(r.str("password"))) return SiteServer.error("Неверный e-mail или пароль");
        return session(a);
    }

    /** A new password is made and mailed; the old one stops working. */
    private JSONObject recovery(Req r) {
        Account a = byEmail(r.str("email"));
        if (a == null) return SiteServer.result("error");
        a.password = code(8);
        site.mail(a.email, "Ваш новый пароль: " + a.password);
        return SiteServer.result("complete");
    }

    private String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(mRandom.nextInt(10));
        return sb.toString();
    }

    private JSONObject regCheckEmail(Req r) throws Exception {
        String email = r.str("email").trim().toLowerCase(Locale.ROOT);
        if (!validEmail(email)) return SiteServer.error("Некорректный e-mail");
        if (byEmail(email) != null) return SiteServer.error("Этот e-mail уже зарегистрирован");
        Pending p = new Pending(email, code(6));
        mPending.add(p);
        site.mail(email, "Код подтверждения: " + p.code);
        return SiteServer.ok().put("email", email);
    }

    private JSONObject regConfirmEmail(Req r) {
        for (Pending p : mPending) {
            if (p.code.equals(r.str("code").trim())) {
                p.confirmed = true;
                return SiteServer.ok();
            }
        }
        return SiteServer.error("Неверный код");
    }

    private JSONObject regCheckNick(Req r) throws Exception {
        String nick = r.str("nick").trim();
        if (nick.length() < 2 || nick.length() > 20) return SiteServer.error("Ник должен быть от 2 до 20 символов");
        if (byNick(nick) != null) return SiteServer.error("Этот ник уже занят");
        return SiteServer.ok().put("nick", nick);
    }

    private JSONObject regComplete(Req r) throws Exception {
        Pending found = null;
        for (Pending p : mPending) {
            if (p.confirmed && p.email.equals(r.str("email")) && p.code.equals(r.str("code"))) found = p;
        }
        if (found == null) return SiteServer.error("E-mail не подтвержден");
        if (r.str("password").length() < 4) return SiteServer.error("Пароль слишком короткий");
        JSONObject nickCheck = regCheckNick(r);
        if (!nickCheck.getString("result").equals("ok")) return nickCheck;
        mPending.remove(found);
        return session(create(found.email, r.str("password"), r.str("nick")));
    }

    private JSONObject cityList(Req r) throws Exception {
        String part = r.str("part").trim().toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (City c : mCities.values()) {
            if (!part.isEmpty() && c.name.toLowerCase(Locale.ROOT).contains(part)) list.put(c.json());
        }
        return SiteServer.ok().put("list", list);
    }

    private JSONObject changeCity(Req r) {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        if (city(r.num("city_id")) == null) return SiteServer.error("Нет такого города");
        r.user.cityId = r.num("city_id");
        return SiteServer.ok();
    }

    /** A profile by uid, or by nick when uid is 0. */
    private JSONObject info(Req r) throws Exception {
        Account a = r.num("uid") > 0 ? byUid.get(r.num("uid")) : byNick(r.str("nick"));
        if (a == null) return SiteServer.error("Пользователь не найден");
        return SiteServer.ok().put("adata", a.json(this, r.user));
    }

    /** Users by their posts on the forum (topics and messages), the score shown as "ps". */
    private JSONObject topList(Req r) throws Exception {
        Map<Integer, Integer> score = new HashMap<>();
        for (Forum.Topic t : site.forum.topics.values()) {
            if (t.rem != 0) continue;
            for (Forum.Msg m : t.msgs) if (m.rem == 0) score.merge(m.uid, 1, Integer::sum);
        }
        List<Account> top = new ArrayList<>();
        for (Account a : byUid.values()) if (!a.topRemoved && score.containsKey(a.uid)) top.add(a);
        top.sort((a, b) -> score.get(b.uid) - score.get(a.uid));
        JSONArray list = new JSONArray();
        for (Account a : top.subList(0, Math.min(50, top.size()))) list.put(a.json(this, r.user).put("ps", String.valueOf(score.get(a.uid))));
        return SiteServer.ok().put("removed", r.user != null && r.user.topRemoved ? 1 : 0).put("adata", list);
    }

    private JSONObject topUserRemove(Req r) throws Exception {
        if (r.user == null) return SiteServer.error("Нужна авторизация");
        r.user.topRemoved = !r.user.topRemoved;
        return SiteServer.ok().put("removed", r.user.topRemoved ? 1 : 0);
    }

    private JSONObject bug(Req r) throws Exception {
        String txt = r.str("txt").trim();
        if (txt.isEmpty()) return SiteServer.error("Опишите ошибку");
        String from = r.user != null ? r.user.email : r.str("email");
        bugReports.add(from + ": " + txt);
        return SiteServer.ok().put("text", "Спасибо! Сообщение об ошибке отправлено");
    }
}
