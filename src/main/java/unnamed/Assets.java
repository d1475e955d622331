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
    public static final byte[] fontSheet = widths(7);
    public static final char[] fontOffsets = CHARS;

    // image 21, height 7
    public static final byte[] fontSmallImage = widths(5);
    public static final char[] fontSmallWidths = CHARS;

    // image 22, height 7
    public static final byte[] fontLargeImage = widths(6);
    public static final char[] fontLargeWidths = CHARS;

    // image 23 (123 recoloured), height 9
    public static final byte[] arrowImage = widths(7);
    public static final char[] arrowWidths = CHARS;

    // image 24 (124 recoloured), height 8
    public static final byte[] textImage = widths(5);
    public static final char[] textWidths = CHARS;

    // image 27, height 7
    public static final byte[] stageImage = widths(6);
    public static final char[] stageWidths = CHARS;

    // image 28, height 5
    public static final byte[] headerImage = widths(5);
    public static final char[] headerWidths = CHARS;

    // image 32, height 5
    public static final byte[] missionImage = widths(5);
    public static final char[] missionWidths = CHARS;

    // Graphics quality chosen on the settings screen
    public static int quality;

    // Nothing in the game draws by quality yet
    public static void applyQuality() {
    }

    private static byte[] widths(int width) {
        byte[] widths = new byte[CHARS.length];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = (byte) width;
        }
        return widths;
    }
}
