/*
 * Part of the site's replacement server (stubs/server): lists of users (friends, the black list,
 * hidden authors) and the user searches.
 */
package site;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class Users {
    public static final int PAGE = 20;

    private final SiteServer mSite;

    Users(SiteServer site) {
        mSite = site;
        site.route("/api/user/friend_list.php", r -> {
            Account of = r.num("uid") > 0 ? site.accounts.byUid.get(r.num("uid")) : r.user;
            if (of == null) return SiteServer.error("Пользователь не найден");
            return SiteServer.ok().put("adata", users(of.shows(of.showFriends, r.user) ? of.friends : List.of(), r.user));
        });
        site.route("/api/user/black_list.php", r -> r.user == null ? SiteServer.error("Нужна авторизация")
                : SiteServer.ok().put("adata", users(r.user.ignored, r.user)));
        site.route("/api/user/hidden_user_list.php", r -> r.user == null ? SiteServer.error("Нужна авторизация")
                : SiteServer.ok().put("adata", users(r.user.hiddenAuthors, r.user)));
        site.route("/api/user/search_full.php", r -> page(r, matching(r.str("nick"))));
        site.route("/api/user/search_nick.php", r -> page(r, matching(r.str("nick"))));
        site.route("/api/user/search.php", r -> {
            List<Account> found = matching(r.str("nick"));
            return SiteServer.ok().put("adata", users(found.subList(0, Math.min(PAGE, found.size())), r.user));
        });
        site.route("/api/user/ainfo.php", r -> {
            List<Account> list = new ArrayList<>();
            for (String uid : r.list("auid")) {
                Account a = site.accounts.byUid.get(Integer.parseInt(uid));
                if (a != null) list.add(a);
            }
            return SiteServer.ok().put("adata", users(list, r.user));
        });
    }

    JSONArray users(Collection<?> uidsOrAccounts, Account viewer) throws JSONException {
        JSONArray out = new JSONArray();
        for (Object o : uidsOrAccounts) {
            Account a = o instanceof Account ? (Account) o : mSite.accounts.byUid.get((Integer) o);
            if (a != null) out.put(a.json(mSite.accounts, viewer));
        }
        return out;
    }

    /** Users whose nick holds the text, by nick; every user for an empty text. */
    List<Account> matching(String text) {
        String part = text.trim().toLowerCase(Locale.ROOT);
        List<Account> found = new ArrayList<>();
        for (Account a : mSite.accounts.byUid.values()) {
            if (a.nick.toLowerCase(Locale.ROOT).contains(part)) found.add(a);
        }
        found.sort((a, b) -> a.nick.compareToIgnoreCase(b.nick));
        return found;
    }

    private JSONObject page(Req r, List<Account> found) throws JSONException {
        int page = Math.max(1, r.num("page", 1));
        List<Account> slice = found.subList(Math.min(found.size(), (page - 1) * PAGE), Math.min(found.size(), page * PAGE));
        return SiteServer.ok().put("adata", users(slice, r.user)).put("more", found.size() > page * PAGE);
    }
}
