/*
 * A value produced on demand; SyncLazy caches it after the first call.
 */
package support;

public interface LazyValue {

    Object value();
}
