package unnamed;

/**
 * Font tables for SpriteFont: for each font the glyph widths (byte[]) and the
 * characters (char[]), in the order of the glyphs on its image.
 */
public final class Assets {

    // Characters of every font: printable ASCII
    private static final char[] CHARS = (" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~").toCharArray();

    // image 16, height 9
    public static final byte[] fontWidths = widths(7);
    /**
     * Every font shares this one CHARS array, not a copy, so writing into the chars of one font
     * changes the chars of all of them.
     */
    public static final char[] fontChars = CHARS;

    // image 21, height 7
    public static final byte[] smallWidths = widths(5);
    public static final char[] smallChars = CHARS;

    // image 22, height 7
    public static final byte[] largeWidths = widths(6);
    public static final char[] largeChars = CHARS;

    // image 23 (123 recoloured), height 9
    public static final byte[] arrowWidths = widths(7);
    public static final char[] arrowChars = CHARS;

    // image 24 (124 recoloured), height 8
    public static final byte[] textWidths = widths(5);
    public static final char[] textChars = CHARS;

    // image 27, height 7
    public static final byte[] stageWidths = widths(6);
    public static final char[] stageChars = CHARS;

    // image 28, height 5
    public static final byte[] headerWidths = widths(5);
    public static final char[] headerChars = CHARS;

    // image 32, height 5
    public static final byte[] missionWidths = widths(5);
    public static final char[] missionChars = CHARS;

    // Graphics quality chosen on the settings screen
    public static int quality;

    // Nothing in the game draws by quality yet
    public static void applyQuality() {
    }

    /**
     * Gives each of the 95 characters of CHARS the same width, so a font's widths line up with its
     * chars by index.
     */
    private static byte[] widths(int width) {
        byte[] widths = new byte[CHARS.length];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = (byte) width;
        }
        return widths;
    }
}
