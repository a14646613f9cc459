/*
 * Builds the JSON bodies shared by the host, the viewer and the servers: the hello that opens a
 * relay or rendezvous connection, the ping response and the error frame.
 */
package com.drareto.ozekidesk.android;

import org.json.JSONObject;

public final class Protocol {
    private Protocol() {
    }

    /** The hello of type 1; Role 0 is a host, viewers overwrite it with 1. */
    public static JSONObject helloHost(String id) {
        JSONObject hello = new JSONObject();
        try {
            hello.put("Id", id == null ? "" : id);
            hello.put("Role", 0);
            hello.put("Version", "1.6.0");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return hello;
    }

    /** The body of a type 16 frame, echoing the ping's Ticks. */
    public static JSONObject pingResponse(long ticks) {
        JSONObject response = new JSONObject();
        try {
            response.put("Ticks", ticks);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return response;
    }

    /** The body of a type 18 frame. */
    public static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("Message", message == null ? "" : message);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return error;
    }
}
