/*
 * Keeps a five-minute lock timestamp and sends a device push token with its server name to the
 * backend, saving the token in Client first.
 */
package ru.elbedex.www.elbedex;

import android.content.Context;

import ru.elbedex.www.elbedex.net.UrlRequest;
import ru.elbedex.www.elbedex.user.Client;

class MyFirebaseInstanceIDService {
    private static long last_update = 0;
    public static void setLastUpdateTime() {
        last_update = System.currentTimeMillis();
    }

    /**
     * True only within five minutes of setLastUpdateTime; for example, four minutes after it gives
     * true and six minutes after gives false. It is false before the first call.
     */
    public static Boolean isLocked() {
        return ( last_update!=0 && (System.currentTimeMillis()-last_update) < 5*1000*60 );
    }

    public static void updateServerToken(Context cont, String token, String server) {
        Client client = Client.getInstance(cont);
        client.setPushToken(token);

        UrlRequest req = new UrlRequest("/api/user/action/set_push_token.php", true, client.getAuthCookie());
        // String concatenation turns a null token or server into the text "null".
        req.addUrlParam("token", ""+token );
        req.addUrlParam("server", ""+server );
        req.exec();
    }
}
