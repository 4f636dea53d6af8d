/*
 * Part of the site's replacement server (stubs/server): one request as the handlers see it.
 * Query and form params are read alike; the "u" cookie names the session.
 */
package site;

import java.util.LinkedHashMap;
import java.util.Map;

public class Req {
    public final String method;
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** multipart parts: field name to bytes */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** the logged-in account, or null */
    public final Account user;

    Req(String method, String path, Account user) {
        this.method = method;
        this.path = path;
        this.user = user;
    }

    public String str(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    public int num(String name) {
        return num(name, 0);
    }

    public int num(String name, int def) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Values of name[0], name[1], … in index order; a gap ends the list. */
    public java.util.List<String> list(String name) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; params.containsKey(name + "[" + i + "]"); i++) out.add(params.get(name + "[" + i + "]"));
        return out;
    }
}
