/*
 * Holds one shared, immutable, empty string-keyed map for callers to reuse.
 */
package support;

import java.util.Collections;
import java.util.Map;

public final class EmptyEntries {

    public static final Map<String, Object> INSTANCE = Collections.emptyMap();

    private EmptyEntries() {
    }
}
