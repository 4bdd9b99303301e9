/*
 * Wraps one or more profile status records in an array for serialization, and gives each record a
 * JSON string form.
 */
package com.draberen.iot.crashreport.data;

import com.google.gson.JsonObject;

import java.util.List;

public class ConfirmData {
    public ProfileData[] data;

    public ConfirmData(ProfileData item) {
        this.data = new ProfileData[1];
        this.data[0] = item;
    }

    public ConfirmData(List<ProfileData> items) {
        this.data = new ProfileData[items.size()];
        // Fills the presized array in list order; a null list throws NullPointerException.
        items.toArray(data);
    }

    public static class ProfileData {
        public String gid;
        public int status;
        public JsonObject extra = new JsonObject();

        public String toString() {
            JsonObject tmp = new JsonObject();
            tmp.addProperty("gid", gid);
            tmp.addProperty("status", status);
            // extra is stored as its JSON text, so an empty extra becomes the string "{}" rather
            // than a nested object.
            tmp.addProperty("extra", extra.toString());
            return tmp.toString();
        }
    }
}
