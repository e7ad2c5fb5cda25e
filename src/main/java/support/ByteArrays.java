/*
 * Concatenates the text a caller's Transform gives for each byte, in array order; an empty array
 * yields an empty string.
 */
package support;

public final class ByteArrays {

    private ByteArrays() {
    }

    public interface Transform {
        CharSequence apply(byte b);
    }

    public static String join(byte[] bytes, Transform transform) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(transform.apply(b));
        }

        return builder.toString();
    }
}
