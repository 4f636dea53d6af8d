/*
 * Part of the site's replacement server (stubs/server): one user of the site and the User object
 * the app reads (keys in the order the app parses them).
 */
package site;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Account {
    public final int uid;
    public String email;
    public String password;
    public String nick;
    public String name = "";
    public int nickColor = 0x666666;
    public long avaTime = 0;
    public String caption = "";
    public int cityId = 0;
    public String ps = "";
    public String about = "";
    public long onlineLast;
    public final long dtReg;
    public String pushToken;
    /** left the top users' list */
    public boolean topRemoved;
    public final Set<Integer> friends = new LinkedHashSet<>();
    /** users who asked to be this one's friends */
    public final Set<Integer> friendRequests = new LinkedHashSet<>();
    /** the black list */
    public final Set<Integer> ignored = new LinkedHashSet<>();
    /** authors whose new topics this one follows */
    public final Set<Integer> follows = new LinkedHashSet<>();
    /** authors whose topics this one hid from the lists */
    public final Set<Integer> hiddenAuthors = new LinkedHashSet<>();
    /** others may write to this one without being friends */
    public boolean allowPmUnfriend = true;
    /** privacy: who sees this one's friends, favourites, topics, hashtags, photos (0 all, 1 friends, 2 only this one) */
    public int showFriends, showFavs, showTopics, showHashtags, showPhotos;
    /** the birth date and the day the pregnancy began, or null */
    public LocalDate dtb, dtPreg;
    public final List<Profiles.Kid> kids = new ArrayList<>();
    public final List<Profiles.Photo> photos = new ArrayList<>();

    Account(int uid, String email, String password, String nick) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        this.nick = nick;
        this.dtReg = System.currentTimeMillis() / 1000;
        this.onlineLast = dtReg;
    }

    /** The viewer (may be null) may see a part of this profile that a privacy setting keeps. */
    boolean shows(int setting, Account viewer) {
        return setting == 0 || viewer != null && (viewer.uid == uid || setting == 1 && friends.contains(viewer.uid));
    }

    /** The User object as another user (viewer, may be null) sees it: hidden parts count none. */
    JSONObject json(Accounts accounts, Account viewer) throws JSONException {
        City city = accounts.city(cityId);
        int topics = 0;
        int subscribes = 0;
        for (Forum.Topic t : accounts.site.forum.topics.values()) {
            if (t.rem != 0) continue;
            if (t.uid == uid && !t.anonym) topics++;
            if (Forum.subscribed(t, uid, viewer)) subscribes++;
        }
        JSONObject o = new JSONObject();
        o.put("uid", uid);
        o.put("nick", nick);
        o.put("nick_color", nickColor);
        o.put("name", name);
        o.put("ava_time", String.valueOf(avaTime));
        o.put("caption", caption);
        o.put("city_name", city == null ? "" : city.name);
        o.put("country_code", city == null ? "" : city.country);
        o.put("ps", ps);
        o.put("about", about);
        o.put("is_friend", viewer != null && friends.contains(viewer.uid) ? 1 : 0);
        o.put("is_ignor", viewer != null && viewer.ignored.contains(uid) ? 1 : 0);
        o.put("is_follow", viewer != null && viewer.follows.contains(uid) ? 1 : 0);
        o.put("allow_pm_unfriend", allowPmUnfriend ? 1 : 0);
        o.put("friend_request_sended", viewer != null && friendRequests.contains(viewer.uid) ? 1 : 0);
        o.put("online_last", onlineLast);
        o.put("friends_ct", shows(showFriends, viewer) ? friends.size() : 0);
        o.put("topics_ct", shows(showTopics, viewer) ? topics : 0);
        o.put("subscribes_ct", shows(showFavs, viewer) ? subscribes : 0);
        o.put("dt_preg", Profiles.json(dtPreg));
        o.put("dtb", Profiles.json(dtb));
        o.put("kids", Profiles.kidsJson(this));
        o.put("aphoto", shows(showPhotos, viewer) ? Profiles.photosJson(this) : new JSONArray());
        return o;
    }
}
