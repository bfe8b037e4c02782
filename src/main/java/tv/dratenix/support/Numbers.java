package tv.dratenix.support;

public final class Numbers {

    private Numbers() {
    }

    /**
     * The decimal number in the text, or null where the text is null or not a number.
     */
    public static Integer tryParseInt(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A leading sign is accepted. Spaces, decimals or values beyond the int range give
            // null.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long tryParseLong(String text) {
        if (text == null) {
            return null;
        }
        // Same rules within the long range.
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
