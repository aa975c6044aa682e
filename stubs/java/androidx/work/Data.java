// Stand-in for androidx.work's Data (the AAR is not on Maven Central): the key/value input handed to a worker.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, Object> mValues;

    Data(Map<String, Object> values) {
        mValues = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static final class Builder {
        private final Map<String, Object> mValues = new HashMap<>();

        public Builder putString(String key, String value) {
            mValues.put(key, value);
            return this;
        }

        public Data build() {
            return new Data(mValues);
        }
    }
}
