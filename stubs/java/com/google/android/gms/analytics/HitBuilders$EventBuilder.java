// Stand-in for the Google Analytics library, which isn't available here.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Named as GAManager imports it, as a top-level class.
 */
public class HitBuilders$EventBuilder {

    private final Map<String, String> hit = new HashMap<String, String>();

    public HitBuilders$EventBuilder setCategory(String category) {
        hit.put("category", category);
        return this;
    }

    public HitBuilders$EventBuilder setAction(String action) {
        hit.put("action", action);
        return this;
    }

    public HitBuilders$EventBuilder setLabel(String label) {
        hit.put("label", label);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(hit);
    }
}
