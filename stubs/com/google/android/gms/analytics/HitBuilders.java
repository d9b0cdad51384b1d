// Stands in for Google Analytics v4's HitBuilders: a hit is the map of the fields set on it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        protected final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder() {
            // Keys here are plain words, while the library's hits use measurement-protocol keys
            // such as "&t".
            hit.put("type", "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder extends ScreenViewBuilder {
        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }
    }
}
