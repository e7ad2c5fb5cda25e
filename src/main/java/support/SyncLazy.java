/*
 * Caches the supplier's result, even null, and then drops the supplier; if the supplier throws, it
 * stays set and the next value call retries.
 */
package support;

import java.util.function.Supplier;

// 首次取值时计算一次，之后返回同一结果；多线程安全
public final class SyncLazy implements LazyValue {

    private Supplier<?> initializer;

    private Object value;

    public SyncLazy(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object value() {
        if (this.initializer != null) {
            this.value = this.initializer.get();
            this.initializer = null;
        }

        return this.value;
    }
}
