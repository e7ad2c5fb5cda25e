/*
 * An unchecked exception type carrying no message or cause of its own.
 */
package support;

public final class UnreachableException extends RuntimeException {
}
