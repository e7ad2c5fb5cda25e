/*
 * Builds a map from KeyValue pairs; a repeated key keeps its first position but takes the later
 * value.
 */
package support;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    // 按给定顺序组成 Map
    public static Map<String, Object> of(KeyValue[] entries) {
        // Twice the entry count keeps the size under the 0.75 load factor, so filling never
        // resizes.
        Map<String, Object> map = new LinkedHashMap<>(entries.length * 2);
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }

        return map;
    }
}
