/*
 * Small text helpers. isBlank is true for an empty or all-whitespace sequence, and contains can
 * ignore case by lower-casing both strings under the root locale, so results do not depend on the
 * device language.
 */
package support;

import java.util.Locale;

public final class Texts {

    private Texts() {
    }

    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); ++i) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public static CharSequence trim(String text) {
        return text.trim();
    }

    public static boolean contains(String text, String part, boolean ignoreCase) {
        if (ignoreCase) {
            return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
        }

        return text.contains(part);
    }
}
