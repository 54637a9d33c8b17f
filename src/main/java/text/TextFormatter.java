/*
 * Three ways to put two strings end to end.
 */
package text;

/** String joins shared by the screens. */
public final class TextFormatter {
    private TextFormatter() {
    }

    public static String join(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second) {
        return first.concat(second);
    }

    /**
     * Returns everything the builder now holds, including any text it had before, not only first
     * and second.
     */
    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
