/*
 * Wraps one cloud backup entry: its top-level identifier, which delete uses, and its nested root
 * object, which holds the sync date, a display name and the data that restore reads.
 */
package com.bridarix.smartreminder;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreObject {
    public String backupName;
    public String identifier;
    public String syncDate;
    public JSONObject root;
    public JSONObject jsonObject;

    /**
     * If a key is missing, the exception is printed and every field after the failing one stays
     * null.
     */
    public RestoreObject(JSONObject root) {
        this.jsonObject = root;
        try {
            this.identifier = root.getString("identifier");
            this.root = root.getJSONObject("root");
            this.syncDate= this.root.getString("syncDate");
            this.backupName = this.root.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
