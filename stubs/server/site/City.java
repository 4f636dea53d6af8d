/*
 * Part of the site's replacement server (stubs/server): a city of the seeded reference list.
 */
package site;

import org.json.JSONException;
import org.json.JSONObject;

public class City {
    public final int id;
    public final String name;
    public final String region;
    public final String country;

    City(int id, String name, String region, String country) {
        this.id = id;
        this.name = name;
        this.region = region;
        this.country = country;
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("city_id", id).put("city", name).put("region", region).put("country_code", country);
    }
}
