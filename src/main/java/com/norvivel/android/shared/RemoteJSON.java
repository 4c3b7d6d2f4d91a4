/*
 * Serializable holder for one payload string, fixed at construction and returned unchanged by its
 * getter.
 */
package com.norvivel.android.shared;

import java.io.Serializable;

public class RemoteJSON implements Serializable {

    private static final long serialVersionUID = 4654897646L;
    private final String payload;

    public RemoteJSON(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
