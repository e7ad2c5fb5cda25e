/*
 * Mutable long holder, writable from a lambda through an effectively final reference.
 */
package support;

public final class LongBox {

    public long value;
}
