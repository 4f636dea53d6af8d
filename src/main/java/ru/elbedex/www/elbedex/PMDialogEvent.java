/*
 * Carries one incoming private-message JSON payload and a flag subscribers can set.
 */
package ru.elbedex.www.elbedex;

import org.json.JSONObject;

public class PMDialogEvent {
    public boolean mCanceled = false;
    public final JSONObject mJson;
    public PMDialogEvent(JSONObject json)
    {
        mJson = json;
    }
}
