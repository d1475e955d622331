package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handlerklasse til indeksteret grafik.
 */
public final class ImageSheet {

    /** Array til at holde de individuelle billeder */
    protected Image[] images;
    /** Holder navnet på indeksfilen */
    private static final String INDEX_FILE = "/image.dat";
    /** Array til at holde starten af hvert billede */
    private int[] offsets;
    /** Strøm til indlæsning af indeksfilen */
    private static DataInputStream indexStream;
    /** Array til at holde alle billeder */
    private byte[] sheetData;
    /** Reference til grafik-klassen */
    private Graphics graphics;
    /** Reference til Nokias spejlvendingsklasse */
    private DirectGraphics directGraphics;
    /** Holder CRC-tabellen */
    private int[] crcTable;
    /** Kopi af den oprindelige palette, så den kan gendannes */
    private byte paletteBackup[];
    /** Boolean-array til at holde styr på hvilke billeder der er omfarvede */
    private boolean[] fromPalette;
    
    /** Offset for palette */
    private int paletteOffset = -1;
    /** Længde på palette */
    private int paletteLength;

    /**
     * numImages sets the valid range of idx for images and for the recolored slots.
     */
    protected ImageSheet(short numImages) {
        images = new Image[numImages];
        fromPalette = new boolean[numImages];
        loadIndex();
    }

    /** Læser indeksfilen ind*/
    private void loadIndex() {
        try {
            indexStream = RecordHelper.openResource(INDEX_FILE);
            if (indexStream != null) {
                // The file stores one less than the number of offsets. Entry idx + 1 minus entry
                // idx is the byte length of image idx, and the last entry is the total size of the
                // data.
                int count = indexStream.readInt() + 1;
                offsets = new int[count];
                for (int j = 0; j < count; j++) {
                    offsets[j] = indexStream.readInt();
                }
                indexStream.close();
            }
        } catch (Exception e) {
        }
    }

    /** Loader et billede ind og placerer det på sin plads i billedearrayet */
    public final void loadImage(int idx) {
        // Falls back to a separate "/idx.png" resource when there is no index, when idx is beyond
        // the last indexed image, or when the entry is empty. Load errors are swallowed and leave
        // the slot unchanged.
        if ((offsets == null) || (idx >= offsets.length - 1) || ((offsets[idx + 1] - offsets[idx]) <= 0)) {
            try {
                if (images[idx] == null || fromPalette[idx]) {
                    images[idx] = Image.createImage("/".concat(String.valueOf(idx).concat(".png")));
                    fromPalette[idx] = false;
                }
            } catch (Exception e) {
            }
        } else {
            loadSheet();
            if (images[idx] == null || fromPalette[idx]) {
                images[idx] = Image.createImage(sheetData, offsets[idx], offsets[idx + 1] - offsets[idx]);
                fromPalette[idx] = false;
            }
        }
    }

    private Image getImage(int idx) {
        if (images[idx] == null) {
            loadImage(idx);
        }
        return images[idx];
    }
    
    /** Henter billeders bredde */
    public final int getImageWidth(int idx) {
        return getImage(idx).getWidth();
    }

    /** Henter billeders højde */
    public final int getImageHeight(int idx) {
        return getImage(idx).getHeight();
    }

    /** Instansierer graphics og direct graphics */
    protected final void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
    }

    /** Tegner billede på displayet */
    public final void drawImageAt(int idx, int x, int y) {
        graphics.drawImage(getImage(idx), x, y, 0);
    }

    /** Tegner et billede beskåret til et område */
    public final void drawImageClipped(int idx, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
        setClipRect(clipX, clipY, clipWidth, clipHeight);
        drawImageAt(idx, clipX + x, clipY + y);
    }
    
    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }
    
    public final void fillRect(int x, int y, int width, int height) {
       graphics.fillRect(x, y, width, height);
    }

    /** Sætter hvilken del af skærmen der er tegneområde */
    public final void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);
    }

    /** Nulstiller tegneområdet */
    public final void resetClip() {
        // The 1000 x 1000 area is relative to the current translation.
        graphics.setClip(0, 0, 1000, 1000);
    }

    /** Sæt tegnefarven */
    public final void setColorRgb(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    /** Sæt tegnefarven */
    public final void setColorValue(int color) {
        graphics.setColor(color);
    }

    /** Tegner en streg */
    public final void drawLine(int x1, int y1, int x2, int y2) {
       graphics.drawLine(x1, y1, x2, y2);
    }
    
    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    /** Tegner en spejlvendt udgave af billedet. Den eneste forskel er koordinatet
     * og roteringskonstanten */
    public final void drawImageFlipped(int idx, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, int flip) {
        setClipRect(clipX, clipY, clipWidth, clipHeight);
        switch (flip) {
            case 1:
                // Mirrors x inside the clip area, measuring it from the clip's right edge. For
                // example, clipX 10, clipWidth 50, image width 20 and x 5 draw at 35, so the right
                // edge lands at 55.
                directGraphics.drawImage(getImage(idx), clipX - x - getImage(idx).getWidth() + clipWidth, clipY + y, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 0:
                drawImageAt(idx, clipX + x, clipY + y);
                break;
            case 2:
                // Mirrors y the same way, measuring it from the bottom edge of the clip.
                directGraphics.drawImage(getImage(idx), clipX + x, clipY - y - getImage(idx).getHeight() + clipHeight, 0, DirectGraphics.FLIP_VERTICAL);
                break;
            default:
        }
    }

    /** Tegner et transformeret billede uden beskæring */
    public final void drawImageTransformed(int idx, int x, int y, int flip) {
        // Saves the current clip so it can be restored after drawing with the large reset clip.
        int clip[] = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        resetClip();
        switch (flip) {
            case 1:
                directGraphics.drawImage(getImage(idx), x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 2:
                directGraphics.drawImage(getImage(idx), x, y, 0, DirectGraphics.FLIP_VERTICAL);
                break;
            case 0:
                drawImageAt(idx, x, y);
                break;
        }
        setClipRect(clip[0], clip[1], clip[2], clip[3]);
    }

    /** Loader alle billeddata fra indeksfilen */
    private void loadSheet() {
        if (sheetData == null) {
            try {
                indexStream = RecordHelper.openResource(INDEX_FILE);
                int count = indexStream.readInt() + 1;
                offsets = new int[count];
                for (int j = 0; j < count; j++) {
                    offsets[j] = indexStream.readInt();
                }
                // Offsets are positions within the data that follows the offset table, so the last
                // offset gives the size to read. This runs only once; later calls reuse sheetData.
                sheetData = new byte[offsets[count - 1]];
                indexStream.readFully(sheetData);
            } catch (Exception e) {
            }
            // This is kept in its own try so that close still runs after a failed read.
            try {
                indexStream.close();
            } catch (Exception e) {
            }
        }
    }

    /** Loader et billede med udskiftede palettefarver */
    public final void loadRecoloredImage(int idx, int recoloredIdx, int[] oldColor, int[] newColor) {
        loadSheet();
        int offset = offsets[idx];
        int len;
        // A zero-length entry has no image data, so the target slot is left as it is.
        if ((len = offsets[idx + 1] - offsets[idx]) == 0) {
            return;
        }

        findPalette(offset, len);

        replacePaletteColors(oldColor, newColor);
        
        try {
            images[recoloredIdx] = Image.createImage(sheetData, offset, len);
            // Marks the slot so that loadImage decodes it again from the unmodified data instead
            // of keeping the recolored version.
            fromPalette[recoloredIdx] = true;
        } catch (Exception e) {
        }
        
        // Writes the backed-up palette chunk back, so sheetData again holds the unmodified PNG for
        // later loads and recolorings.
        if (paletteOffset != -1) {
            System.arraycopy(paletteBackup, 0, sheetData, paletteOffset, paletteLength + 8);
        }
        paletteBackup = null;
    }

    /**
     * Loader et tintet billede ind i memory. Hver RGB-komponent i paletten
     * blandes med den givne farve, vægtet med tint procent.
     * @param idx index på billedet man vil tinte
     * @param recoloredIdx index hvor man vil gemme det tintede billede
     * @param tint tintets styrke i procent
     * @param r rød komponent (0-255)
     * @param g grøn komponent (0-255)
     * @param b blå komponent (0-255)
     */
    public final void loadTintedImage(int idx, int recoloredIdx, int tint, int r, int g, int b) {
        loadSheet();
        int offset = offsets[idx];
        int len;
        if ((len = offsets[idx + 1] - offsets[idx]) == 0) {
            return;
        }
        findPalette(offset, len);
        applyTint(tint, r, g, b);
        try {
            images[recoloredIdx] = Image.createImage(sheetData, offset, len);
            fromPalette[recoloredIdx] = true;
        } catch (Exception e) {
        }
        if (paletteOffset != -1) {
            System.arraycopy(paletteBackup, 0, sheetData, paletteOffset, paletteLength + 8);
        }
        paletteBackup = null;
        
    }

    /** Tinter et billede. Tjek funktionen loadTintedImage for mere dokumentation */
    private void applyTint(int tint, int r, int g, int b) {
        if (paletteOffset != -1) {
            int rAdd = tint * r;
            int gAdd = tint * g;
            int bAdd = tint * b;
            // Palette entries start after the four type bytes and are three bytes each, in R, G, B
            // order.
            for (int i = paletteOffset + 4; i < paletteLength + paletteOffset + 4; i += 3) {
                int sr = (sheetData[i] & 0xFF);
                int sg = (sheetData[i + 1] & 0xFF);
                int sb = (sheetData[i + 2] & 0xFF);
                // Linear blend weighted by tint percent. For example, tint 25, sr 200 and r 0 give
                // (75 * 200 + 0) / 100 = 150. Results above 255 are clamped.
                sr = (((100 - tint) * sr) + rAdd) / 100;
                sg = (((100 - tint) * sg) + gAdd) / 100;
                sb = (((100 - tint) * sb) + bAdd) / 100;
                sheetData[i] = (sr > 0xFF) ? (byte) 0xFF : (byte) sr;
                sheetData[i + 1] = (sg > 0xFF) ? (byte) 0xFF : (byte) sg;
                sheetData[i + 2] = (sb > 0xFF) ? (byte) 0xFF : (byte) sb;
            }
            // The PNG CRC covers the chunk type and its data but not the length field, hence
            // paletteOffset with paletteLength + 4.
            updateCrc(sheetData, paletteOffset, paletteLength + 4);
        }

    }

    private void replacePaletteColors(int[] oldColor, int[] newColor) {
        if (paletteOffset != -1) {
            int len = oldColor.length;
            for (int p = 0; p < len; p++) {
                for (int i = paletteOffset + 4; i < paletteLength + paletteOffset + 4; i += 3) {
                    // Colors are packed as 0xRRGGBB. Only the first palette entry that matches
                    // each oldColor is changed, because of the break. newColor must be at least as
                    // long as oldColor.
                    if (((sheetData[i] & 0xFF) == ((oldColor[p] >> 16) & 0xFF))
                            && ((sheetData[i + 1] & 0xFF) == ((oldColor[p] >> 8) & 0xFF))
                            && ((sheetData[i + 2] & 0xFF) == (oldColor[p] & 0xFF))) {
                        
                        sheetData[i] = (byte) ((newColor[p] >> 16) & 0xFF);
                        sheetData[i + 1] = (byte) ((newColor[p] >> 8) & 0xFF);
                        sheetData[i + 2] = (byte) (newColor[p] & 0xFF);
                        break;
                    }
                }
            }
            updateCrc(sheetData, paletteOffset, paletteLength + 4);
        }
    }

    /**
     * Finds the PLTE chunk type inside this image's bytes. paletteOffset points at the type, so
     * the four bytes before it hold the chunk length. The backup covers type, data and trailing
     * CRC, which is length + 8 bytes.
     */
    private void findPalette(int offset, int len) {
        byte[] plte = {80, 76, 84, 69 /* PLTE */};
        paletteOffset = findBytes(sheetData, offset, len, plte);
        if (paletteOffset != -1) {
            paletteLength = RecordHelper.bytesToInt(sheetData[paletteOffset - 4], sheetData[paletteOffset - 3],
                    sheetData[paletteOffset - 2], sheetData[paletteOffset - 1]);
            paletteBackup = new byte[paletteLength + 8];
            System.arraycopy(sheetData, paletteOffset, paletteBackup, 0, paletteLength + 8);
        }

    }

    /** Beregner CRC for et udsnit og skriver den lige efter udsnittet */
    private void updateCrc(byte[] array, int start, int len) {
        if (crcTable == null) {
            int poly;
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                int k = 8;
                while (--k >= 0) {
                    if ((c & 1) != 0) {
                        poly = 0xedb88320;
                    } else {
                        poly = 0;
                    }
                    c = poly ^ (c >>> 1);
                }
                crcTable[n] = c;
            }
        }
        int c = 0xffffffff;
        while (--len >= 0) {
            c = crcTable[(c ^ array[start++]) & 0xff] ^ (c >>> 8);
        }
        // The loop leaves start advanced by the original len and len at -1, so start + len + 1 is
        // the first byte after the span, where the PNG chunk CRC sits. For example, start 100 and
        // len 52 write the CRC at 152.
        System.arraycopy(RecordHelper.intToBytes(~c), 0, array, start + len + 1, 4);
    }

    /** Finder bytes i en array */
    private static int findBytes(byte[] array, int start, int len, byte[] search) {
        // Only the first four bytes of search are compared. The method returns -1 when there is no
        // match.
        int end = (start + len) - search.length;
        for (int i = start; i < end; i++) {
            if (array[i] == search[0] && array[i + 1] == search[1]
                    && array[i + 2] == search[2] && array[i + 3] == search[3]) {
                return i;
            }
        }
        return -1;
    }
}
