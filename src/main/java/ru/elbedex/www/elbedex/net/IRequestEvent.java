/*
 * Callback for a request: a JSON result on success, or an Integer error code.
 */
package ru.elbedex.www.elbedex.net;

import org.json.JSONObject;

public interface IRequestEvent {

    void onComplete(JSONObject result);
    void onError(Integer code);
}
