/*
 * Holds static lookup tables for sprites, piece groups, animated actors, glyphs and tile layers,
 * and draws them onto an ImageSheet. loadData fills the sprite, group, actor and image-size tables
 * from one binary resource, and loadTileMap fills the glyph and layer tables from another; both
 * read records strictly in stream order. Variable-length lists are flattened into single arrays,
 * with a start table per owner whose extra last entry closes the final range. advanceActor and
 * advanceActorWithRange store each actor's current frame and tick count, and every drawActor
 * overload draws whatever frame was stored last. Each draw is first culled against the view
 * rectangle through isOffscreen.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Every member is static, so the tables and animation state are shared across all callers.
 */
public final class TileMapRenderer {

    /************************************
     * Sprite Constants
     ************************************/
    // image width and height
    public static final short[] imageWidth = new short[115];
    /**
     * Indexed by image id, paired with imageWidth; read last in loadData and used as the full size
     * of type-0 pieces and parts.
     */
    public static final short[] imageHeight = new short[115];

    // sprite coords
    public static final byte[] spriteImage = new byte[475];
    /**
     * Which image a sheet sprite is cut from; drawSpriteAt, drawSpriteFlags and sprite parts draw
     * from this image.
     */
    public static final byte[] spriteFrameCount = new byte[475];
    /**
     * Source origin of the sprite's rectangle inside its image, passed as the clip x/y to
     * drawImageClipped and drawImageFlipped.
     */
    public static final short[] spriteOffsetX = new short[475];
    public static final short[] spriteOffsetY = new short[475];
    public static final short[] spriteWidth = new short[475];
    /**
     * Stored as a signed byte, so sprite heights range up to 127.
     */
    public static final byte[] spriteHeight = new byte[475];

    // assembly data
    public static final short[] groupOffsetX = new short[9];
    public static final short[] groupOffsetY = new short[9];
    /**
     * Group g owns pieces groupStart[g] up to, but not including, groupStart[g + 1]; the tenth
     * entry closes group 8.
     */
    public static final short[] groupStart = new short[10];
    /**
     * 0 means pieceSprite is an image id; 1 means it is a sheet sprite id. drawPieces skips any
     * other value.
     */
    public static final byte[] pieceType = new byte[25];
    public static final short[] pieceSprite = new short[25];
    public static final short[] pieceDx = new short[25];
    public static final short[] pieceDy = new short[25];
    /**
     * Flip flags for the piece; for images, a nonzero value switches to the flipped draw call.
     */
    public static final byte[] pieceFlag = new byte[25];

    // actor information
    public static final short[] actorSheetX = new short[95];
    public static final short[] actorWidth = new short[95];
    public static final short[] actorHeight = new short[95];
    /**
     * One more entry than there are actors, so actor a's frames are actorFrameStart[a] to
     * actorFrameStart[a + 1] - 1 in the global frame tables.
     */
    public static final short[] actorFrameStart = new short[96];
    /**
     * Indexed by global frame; entry f + 1 ends frame f's part range, and entry 337 closes the
     * last frame.
     */
    public static final short[] frameStart = new short[338];
    /**
     * Ticks a frame stays on screen before advanceActorWithRange moves on.
     */
    public static final byte[] frameDuration = new byte[337];
    public static final byte[] actorAnchorX = new byte[95];
    public static final byte[] actorAnchorY = new byte[95];
    /**
     * 0 means partSprite is an image id drawn whole; any other value means a sheet sprite cut by
     * its rectangle.
     */
    public static final byte[] partType = new byte[1603];
    public static final short[] partSprite = new short[1603];
    public static final short[] partX = new short[1603];
    public static final short[] partY = new short[1603];
    /**
     * XORed with the draw-time mirror value, so a part already flipped is flipped back when the
     * actor is mirrored the same way.
     */
    public static final byte[] partFlags = new byte[1603];

    /************************************
     * Animation Constants
     ************************************/
    public static final int[] portraitSprites = {30, 31, 32, 33, 36, 35, 34, 37, 38, 30, 30};

    /**
     * Eleven rows; each row has the same length as the matching row of animTracks.
     */
    public static final int[][] animSequences = {
            {8, 9, 10, 12, 11},
            {7, 2, 3, 6, 4, 6, 7, 7, 3, 5, 5, 5, 5, 5, 5, 5, 5},
            {16, 17, 18, 19, 15, 20, 22, 23, 24, 25, 21, 26},
            {76, 77, 78, 79, 80, 81, 82, 80, 80},
            {40, 41, 42, 43, 45, 44, 46, 44, 43},
            {58, 59, 60, 62, 63, 61, 61, 63, 64, 65, 66, 68, 69, 67, 67, 69},
            {88, 89, 90, 91, 92, 93, 94, 92},
            {47, 48, 52, 51, 49, 50, 49, 51, 53, 54, 57, 56, 55, 55, 56},
            {35, 34, 37, 39, 38},
            {70, 71, 72, 73, 74, 75, 73},
            {84}
    };

    /**
     * Row for row the same lengths as animSequences, so one row and position index both tables.
     */
    public static final int[][] animTracks = {
            {31, 32, 33, 0, 1},
            {31, 33, 0, 2, 6, 7, 17, 18, 13, 105, 107, 74, 76, 81, 91, 92, 87},
            {31, 32, 33, 0, 1, 6, 105, 106, 107, 74, 75, 80},
            {31, 32, 33, 0, 1, 9, 14, 8, 7},
            {31, 32, 33, 0, 5, 1, 17, 8, 11},
            {31, 32, 33, 0, 1, 3, 9, 8, 105, 106, 107, 74, 75, 77, 83, 82},
            {31, 32, 33, 0, 1, 6, 18, 8},
            {31, 32, 33, 0, 2, 6, 7, 13, 105, 106, 107, 74, 76, 81, 87},
            {31, 0, 3, 6, 14},
            {31, 32, 33, 0, 1, 6, 11},
            {31}
    };

    /**
     * Indexed by layer, giving grid slot 2i for layer i; drawGlyph accepts this or terrainGrids as
     * its gridIndices.
     */
    public static final int[] objectGrids = {0, 2, 4, 6, 8, 10, 12, 14};
    /**
     * Indexed by layer, giving grid slot 2i + 1; classifyTile reads tiles only through this table.
     */
    public static final int[] terrainGrids = {1, 3, 5, 7, 9, 11, 13, 15};

    // stage markers on the world map, relative to the map image
    public static final int[] mapX = {10, 24, 42, 60, 82, 100, 116, 128};
    /**
     * Eight entries, matched by index with mapX.
     */
    public static final int[] mapY = {40, 14, 52, 26, 44, 18, 40, 12};

    /************************************
     * Glyph Constants
     ************************************/
    public static final short[] glyphStart = new short[56];
    /**
     * Like glyphStart, one entry per glyph group plus a closing entry, here pointing into
     * glyphAltX/glyphAltY.
     */
    public static final short[] glyphAltStart = new short[56];
    /**
     * Indexed by glyph id; drawGlyph uses these when a tile's kind is 9, replacing the kind with
     * glyphType.
     */
    public static final byte[] glyphType = new byte[55];
    public static final short[] glyphSprite = new short[55];
    public static final byte[] glyphOffsetX = new byte[55];
    public static final byte[] glyphOffsetY = new byte[55];
    public static final byte[] glyphBaseX = new byte[55];
    public static final byte[] glyphBaseY = new byte[55];
    public static final byte[] glyphAltX = new byte[104];
    public static final byte[] glyphAltY = new byte[104];

    /************************************
     * Map Constants
     ************************************/
    public static final short[] paletteStart = new short[8];
    /**
     * Number of palette entries a layer contributed; paletteStart gives where they begin in
     * tileType, tileFlag and tileSprite.
     */
    public static final byte[] paletteCount = new byte[8];

    // special tiles
    public static final byte[] tileType = new byte[16];
    public static final boolean[] tileFlag = new boolean[16];
    /**
     * For a type-0 entry with tileFlag set, this is the grid slot (0 to 15) that tileKinds,
     * tileValues and tileMap are filled at.
     */
    public static final short[] tileSprite = new short[16];
    public static final short[][] tileValues = new short[16][];
    /**
     * Per grid slot, the kind of each palette entry; 0 and 1 are ranged in classifyTile, and
     * drawGlyph draws 0, 1 and 3, with 9 redirecting through the glyph tables.
     */
    public static final byte[][] tileKinds = new byte[16][];
    /**
     * Per grid slot, row-major cells holding a palette index into tileKinds/tileValues, or -1 for
     * an empty cell.
     */
    public static final byte[][] tileMap = new byte[16][];

    // layers
    public static final byte[] layerId = new byte[8];
    /**
     * Width and height in cells; their product is the cell count of the layer's grid.
     */
    public static final short[] layerWidth = new short[8];
    public static final short[] layerHeight = new short[8];
    public static final short[] layerOffsetX = new short[8];
    public static final short[] layerOffsetY = new short[8];
    public static final byte[] layerMode = new byte[8];
    public static final short[] layerParam = new short[8];

    /************************************
     * Actor Animation Variables
     ************************************/
    private static int[] actorFrameTick = new int[95];
    /**
     * Current frame, relative to the actor's first frame; read by every drawActor overload.
     */
    private static final int[] actorFrameIndex = new int[95];
    private static final boolean[] actorFinished = new boolean[95];
    /**
     * Looping actors wrap around at either end and never make advanceActorWithRange return false.
     */
    private static final boolean[] actorLooping = new boolean[95];
    /**
     * Counts jumps back to the range start; reset to 0 when a non-looping actor reaches its end.
     */
    private static final int[] actorRepeatCount = new int[95];
    /**
     * Ticks added per advance call.
     */
    private static int tickStep = 1;

    /************************************
     * Map Variables */
    public static int viewMaxX = 176;
    public static int viewMaxY = 208;
    public static int viewMinX = 0;
    public static int viewMinY = 0;


    /**
     * Must run before any sprite, group or actor draw; the resource is read as one stream, so
     * records must appear in exactly this order: sprites, groups, actors, image widths, image
     * heights. A read or index failure stops loading silently, leaving the remaining tables as
     * they were (zero on a first load).
     */
    public static void loadData() {
        // Every flag is cleared first, so a repeated call leaves exactly the nine actors below
        // looping.
        for (int i = 0; i < 95; i++) {
            actorLooping[i] = false;
        }
        actorLooping[86] = true;
        actorLooping[87] = true;
        actorLooping[0] = true;
        actorLooping[14] = true;
        actorLooping[2] = true;
        actorLooping[85] = true;
        actorLooping[27] = true;
        actorLooping[52] = true;
        actorLooping[90] = true;

        // DataInputStream reads big-endian values; each sprite record is 1 + 1 + 2 + 2 + 2 + 1 = 9
        // bytes, so the sprite block is 4275 bytes.
        DataInputStream in = RecordHelper.openResource("/x.dat");
        try {
            int i;
            for (i = 0; i < 475; ++i) {
                spriteImage[i] = in.readByte();
                spriteFrameCount[i] = in.readByte();
                spriteOffsetX[i] = in.readShort();
                spriteOffsetY[i] = in.readShort();
                spriteWidth[i] = in.readShort();
                spriteHeight[i] = in.readByte();
            }

            // Running total of pieces read so far; with 3 pieces in group 0 and 2 in group 1,
            // groupStart begins 0, 3, 5.
            int offset = 0;
            for (i = 0; i < 9; ++i) {
                groupOffsetX[i] = in.readShort();
                groupOffsetY[i] = in.readShort();
                groupStart[i] = (short) offset;
                // Each piece record is 8 bytes: type, sprite, dx, dy, flag.
                int pieceCount = in.readShort();

                for (int j = 0; j < pieceCount; ++j) {
                    pieceType[offset + j] = in.readByte();
                    pieceSprite[offset + j] = in.readShort();
                    pieceDx[offset + j] = in.readShort();
                    pieceDy[offset + j] = in.readShort();
                    pieceFlag[offset + j] = in.readByte();
                }

                offset += pieceCount;
            }
            groupStart[9] = (short) offset;

            // Two running totals: offset counts frames across all actors, partOffset counts parts
            // across all frames; the tables hold 337 frames and 1603 parts in total.
            int partOffset = 0;
            offset = 0;
            for (i = 0; i < 95; ++i) {
                actorSheetX[i] = in.readShort();
                actorWidth[i] = in.readShort();
                actorHeight[i] = in.readShort();
                actorAnchorX[i] = in.readByte();
                actorAnchorY[i] = in.readByte();
                int frameCount = in.readShort();
                actorFrameStart[i] = (short) offset;

                for (int j = 0; j < frameCount; ++j) {
                    frameDuration[offset + j] = in.readByte();
                    // Each part record is 8 bytes: type, sprite, x, y, flags.
                    short partCount = in.readShort();
                    frameStart[offset + j] = (short) partOffset;

                    for (int k = 0; k < partCount; ++k) {
                        partType[partOffset + k] = in.readByte();
                        partSprite[partOffset + k] = in.readShort();
                        partX[partOffset + k] = in.readShort();
                        partY[partOffset + k] = in.readShort();
                        partFlags[partOffset + k] = in.readByte();
                    }

                    partOffset += partCount;
                }

                offset += frameCount;
            }

            // These closing entries let the last actor and last frame use the same
            // start/next-start lookup as the others.
            actorFrameStart[95] = (short) offset;
            frameStart[337] = (short) partOffset;

            for (i = 0; i < 115; ++i) {
                imageWidth[i] = in.readShort();
            }

            for (i = 0; i < 115; ++i) {
                imageHeight[i] = in.readShort();
            }

            in.close();
        } catch (Exception ignored) {
        }

    }

    // Draws the actor's current frame with the given image
    public static void drawActor(ImageSheet g, int img, int actor, int x, int y, int mirror) {
        // frame = actorFrameIndex[actor]
        drawActorFrame(g, false, img, actor, actorFrameIndex[actor], x, y, mirror);
    }

    // Draws the actor's current frame with each part's own image
    public static void drawActor(ImageSheet g, int actor, int x, int y, int mirror) {
        // frame = actorFrameIndex[actor]
        drawActorFrame(g, false, -1, actor, actorFrameIndex[actor], x, y, mirror);
    }

    /**
     * Draws the stored current frame; clipBottom trims parts that would reach past y 168.
     */
    public static void drawActor(ImageSheet g, boolean clipBottom, int actor, int x, int y, int mirror) {
        // frame = actorFrameIndex[actor]
        drawActorFrame(g, clipBottom, -1, actor, actorFrameIndex[actor], x, y, mirror);
    }

    /**
     * Combines both options: one image for all parts and trimming at y 168.
     */
    public static void drawActor(ImageSheet g, boolean clipBottom, int img, int actor, int x, int y, int mirror) {
        drawActorFrame(g, clipBottom, img, actor, actorFrameIndex[actor], x, y, mirror);
    }

    /**
     * group must be 0 to 8, since groupStart[group + 1] closes the range; each piece is drawn at
     * (x, y) plus its own offset.
     */
    public static void drawPieces(ImageSheet g, int group, int x, int y) {
        short pieceStartIndex = groupStart[group];
        short pieceEndIndex = groupStart[group + 1];

        for (int i = pieceStartIndex; i < pieceEndIndex; ++i) {
            int pieceX = pieceDx[i] + x;
            int pieceY = pieceDy[i] + y;
            int id = pieceSprite[i];

            switch (pieceType[i]) {
                case 0: // image
                    short imageW = imageWidth[id];
                    short imageH = imageHeight[id];

                    // Cull using the image's full size before any clip or draw call.
                    if (isOffscreen(pieceX, pieceY, imageW, imageH)) {
                        break;
                    }

                    // Flipped images are drawn from source origin (0, 0) with their full size;
                    // unflipped ones get a clip set to the image's own rectangle before the plain
                    // draw.
                    if (pieceFlag[i] != 0) {
                        g.drawImageFlipped(id, pieceX, pieceY, imageW, imageH, 0, 0, pieceFlag[i]);
                    } else {
                        g.setClipRect(pieceX, pieceY, imageW, imageH);
                        g.drawImageAt(id, pieceX, pieceY);
                    }
                    break;
                case 1: // sheet sprite
                    // Sprite pieces use the sprite's rectangle size for culling and draw from the
                    // sprite's own image with the piece's flip flags.
                    if (isOffscreen(pieceX, pieceY, spriteWidth[id], spriteHeight[id])) {
                        break;
                    }

                    drawSpriteFlags(g, id, pieceX, pieceY, pieceFlag[i]);
            }
        }
    }

    /**
     * Puts the actor at its first frame, or at its last frame when reverse is true so backward
     * playback starts from the end; an actor owning frames 10 to 14 has frameCount 5 and starts
     * reversed at index 4.
     */
    public static void resetActor(int actor, boolean reverse) {
        int frameCount = actorFrameStart[actor + 1] - actorFrameStart[actor];
        actorFrameTick[actor] = 0;
        actorRepeatCount[actor] = 0;
        if (!reverse) {
            actorFrameIndex[actor] = 0;
        } else {
            actorFrameIndex[actor] = frameCount - 1;
        }
        actorFinished[actor] = false;
    }

    /**
     * Render Actor Frame
     *
     * @param g          target graphics
     * @param clipBottom limits part heights to the 168 pixel view
     * @param img        image to draw with, or -1 to use each part's own
     * @param actorId    actor
     * @param frameId    frame within the actor
     * @param x          anchor x
     * @param y          anchor y
     * @param mirror     0 none, 1 horizontal, 2 vertical
     */
    private static void drawActorFrame(ImageSheet g, boolean clipBottom, int img, int actorId, int frameId, int x, int y, int mirror) {
        short w = actorWidth[actorId];
        short h = actorHeight[actorId];
        int partX = 0;
        int partY = 0;
        int anchorX = actorAnchorX[actorId];
        int anchorY = actorAnchorY[actorId];

        // Mirroring measures the anchor from the opposite edge: width 30 with anchor x 10 becomes
        // 20.
        if (mirror == 1) {
            anchorX = w - anchorX;
        } else if (mirror == 2) {
            anchorY = h - anchorY;
        }

        // Get first frame id
        // Get first frame part start/end
        short firstFrame = actorFrameStart[actorId];
        // frameId is relative to the actor, so the global frame is firstFrame + frameId, and its
        // parts run up to the next frame's start.
        short partEnd = frameStart[firstFrame + frameId + 1];
        short partStart = frameStart[firstFrame + frameId];

        // draw parts
        for (int i = partStart; i < partEnd; ++i) {
            // sprId is an image id for type-0 parts and a sprite id otherwise; when img is -1 the
            // draw uses that image id or spriteImage[sprId], and the part's flags are XORed with
            // mirror, so flag 1 under mirror 1 draws unflipped.
            int sprId = partSprite[i];

            // set part Width/Height
            short partW;
            short partH;
            short clipX = 0;
            short clipY = 0;
            // Image parts use the whole image from origin (0, 0); sprite parts use their rectangle
            // and source origin.
            if (partType[i] == 0) {
                partW = imageWidth[sprId];
                partH = imageHeight[sprId];
            } else {
                partW = spriteWidth[sprId];
                partH = spriteHeight[sprId];
                clipX = spriteOffsetX[sprId];
                clipY = spriteOffsetY[sprId];
            }

            // Mirroring reflects the part inside the actor box: with width 30, part x 4 and part
            // width 10, mirror 1 places it at 30 - 4 - 10 = 16.
            if (mirror == 0) {
                partX = TileMapRenderer.partX[i];
                partY = TileMapRenderer.partY[i];
            } else if (mirror == 1) {
                partX = w - TileMapRenderer.partX[i] - partW;
                partY = TileMapRenderer.partY[i];
            } else if (mirror == 2) {
                partX = TileMapRenderer.partX[i];
                partY = h - TileMapRenderer.partY[i] - partH;
            }

            // Subtracting the anchor makes (x, y) the point where the anchor lands rather than the
            // box's top-left.
            int oX = -anchorX;
            int oY = -anchorY;
            if (isOffscreen(partX + oX + x, partY + oY + y, partW, partH)) {
                continue;
            }

            // A part whose top is at 160 with height 20 is cut to 168 - 160 = 8 rows.
            if (clipBottom) {
                if (partH + partY + oY + y > 168) {
                    partH = (short) (168 - (partY + oY + y));
                }
            }

            // select image and draw part
            g.drawImageFlipped(
                    img == -1 ?
                            partType[i] == 0 ? sprId : spriteImage[sprId]
                            : img,
                    partX + oX + x,
                    partY + oY + y,
                    partW,
                    partH,
                    clipX,
                    clipY,
                    partFlags[i] ^ mirror);
        }
    }

    /**
     * Plain playback with no range repeats, since a repeatCount of 0 never passes the repeat test.
     */
    public static boolean advanceActor(int actor, boolean reverse) {
        return advanceActorWithRange(actor, reverse, 0, 0, 0);
    }

    /**
     * Adds tickStep to the tick count; once it reaches the current frame's duration, the duration
     * is subtracted and the frame moves one step. Non-looping actors jump back to the range start
     * up to repeatCount times, then run to the end. With 6 frames, range 2 to 4 and repeatCount 2,
     * frames go 0,1,2,3,4,2,3,4,2,3,4,5, and the next step returns false. On false, neither frame
     * nor tick is stored, so the actor stays on its last frame and the repeat count is reset.
     */
    public static boolean advanceActorWithRange(int actor, boolean reverse, int repeatCount, int rangeFirstFrame, int rangeLastFrame) {
        int frameIndex = actorFrameIndex[actor];
        int frameTicks = actorFrameTick[actor];
        short firstFrame = actorFrameStart[actor];
        short totalFrames = (short) (actorFrameStart[actor + 1] - firstFrame);
        // The duration of the frame being left decides the step, so a frame of duration 2 at
        // tickStep 1 stays for two calls.
        byte ticksPerFrame = frameDuration[firstFrame + frameIndex];
        frameTicks += tickStep;

        if (!reverse) {
            if (frameTicks >= ticksPerFrame) {
                frameTicks -= ticksPerFrame;
                if (actorLooping[actor]) {
                    frameIndex = (frameIndex + 1) % totalFrames;
                } else if (frameIndex >= rangeLastFrame && actorRepeatCount[actor] < repeatCount) {
                    actorRepeatCount[actor]++;
                    frameIndex = rangeFirstFrame;
                } else if (frameIndex >= totalFrames - 1) {
                    actorRepeatCount[actor] = 0;
                    return false;
                } else {
                    frameIndex++;
                }
            }

        } else if (frameTicks >= ticksPerFrame) {
            frameTicks -= ticksPerFrame;
            if (actorLooping[actor]) {
                // Adding totalFrames keeps the result non-negative when stepping back from frame
                // 0.
                frameIndex = (frameIndex - 1 + totalFrames) % totalFrames;
            } else if (frameIndex <= rangeFirstFrame && actorRepeatCount[actor] < repeatCount) {
                actorRepeatCount[actor]++;
                frameIndex = rangeLastFrame;
            } else if (frameIndex <= 0) {
                actorRepeatCount[actor] = 0;
                return false;
            } else {
                frameIndex--;
            }
        }

        actorFrameIndex[actor] = frameIndex;
        actorFrameTick[actor] = frameTicks;
        return true;
    }

    /**
     * Header is an unused int, the glyph block size and eight layer byte sizes, which let unwanted
     * blocks be skipped. layerToLoad -1 loads every layer; otherwise only that layer is read and
     * loading stops after it. Must run before classifyTile or drawGlyph reads the grid slots.
     * Failures stop loading silently.
     */
    public static void loadTileMap(int layerToLoad, boolean loadGlyphs) {
        DataInputStream in = RecordHelper.openResource("/x.map");

        try {
            in.readInt();
            int glyphBlockSize = in.readInt();
            int[] layerSizes = new int[8];

            for (int i = 0; i < 8; i++) {
                layerSizes[i] = in.readInt();
            }

            if (!loadGlyphs) {
                in.skip(glyphBlockSize);

            } else {
                // Running totals, as in loadData, fill glyphStart and glyphAltStart; each glyph
                // record is 5 bytes and each alt record 2 bytes.
                int totalGlyphs = 0;
                int totalAltGlyphs = 0;

                for (int i = 0; i < 55; ++i) {
                    glyphBaseX[i] = in.readByte();
                    glyphBaseY[i] = in.readByte();
                    glyphStart[i] = (short) totalGlyphs;
                    glyphAltStart[i] = (short) totalAltGlyphs;
                    // Glyph sprites
                    int glyphs = in.readShort();
                    for (int j = 0; j < glyphs; ++j) {
                        glyphType[totalGlyphs + j] = in.readByte();
                        glyphSprite[totalGlyphs + j] = in.readShort();
                        glyphOffsetX[totalGlyphs + j] = in.readByte();
                        glyphOffsetY[totalGlyphs + j] = in.readByte();
                    }
                    totalGlyphs += glyphs;
                    // Alt Glyph Sprites
                    int altGlyphs = in.readShort();
                    for (int j = 0; j < altGlyphs; ++j) {
                        glyphAltX[totalAltGlyphs + j] = in.readByte();
                        glyphAltY[totalAltGlyphs + j] = in.readByte();
                    }
                    totalAltGlyphs += altGlyphs;
                }

                // Closing entries are set to the table sizes, 104 and 55, rather than the running
                // totals.
                glyphAltStart[55] = 104;
                glyphStart[55] = 55;
            }

            // Counts only entries of layers actually read, so when one layer is loaded alone its
            // palette starts at 0.
            int paletteIndex = 0;

            for (int i = 0; i < 8; ++i) {
                if (layerToLoad != -1 && layerToLoad != i) {
                    in.skip(layerSizes[i]);

                } else {
                    layerId[i] = in.readByte();
                    layerWidth[i] = in.readShort();
                    layerHeight[i] = in.readShort();
                    layerOffsetX[i] = in.readShort();
                    layerOffsetY[i] = in.readShort();
                    layerMode[i] = in.readByte();
                    layerParam[i] = in.readShort();
                    int mapSize = layerWidth[i] * layerHeight[i];

                    byte runValue;
                    paletteStart[i] = (short) paletteIndex;
                    int palettes = in.readShort();
                    paletteCount[i] = (byte) palettes;

                    // Layer entries
                    for (int j = 0; j < palettes; ++j) {
                        // Each entry's fields are both stored and kept locally to decide whether a
                        // grid follows.
                        byte tType = tileType[paletteIndex + j] = in.readByte();
                        boolean flag = tileFlag[paletteIndex + j] = in.readByte() == 1;
                        short tileIndex = tileSprite[paletteIndex + j] = in.readShort();

                        // Tile grid with its own palette
                        if (tType == 0 && flag) {
                            int itemCount = in.readShort();
                            tileKinds[tileIndex] = new byte[itemCount];
                            tileValues[tileIndex] = new short[itemCount];

                            // Store (kind, id) pairs of the palette
                            for (int k = 0; k < itemCount; ++k) {
                                tileKinds[tileIndex][k] = in.readByte();
                                tileValues[tileIndex][k] = in.readShort();
                            }

                            int cell = 0;
                            // Run-length encoded palette indices, -1 for empty cells
                            tileMap[tileIndex] = new byte[mapSize];

                            // Tokens: a negative byte -n gives n empty cells; a positive byte n
                            // gives one cell with index n - 1; a zero is followed by a count and a
                            // value v, giving count cells of index v - 1. For example -3 gives
                            // three empties, 5 one cell of index 4, and 0,4,2 four cells of index
                            // 1. Decoding stops once every cell is filled.
                            while (true) {
                                int repeat;
                                if ((repeat = in.readByte()) < 0) {
                                    int emptyCount = repeat * -1;

                                    for (int z = 0; z < emptyCount; ++z) {
                                        tileMap[tileIndex][cell] = -1;
                                        ++cell;
                                    }
                                } else {
                                    if (repeat > 0) {
                                        tileMap[tileIndex][cell] = (byte) (repeat - 1);
                                        ++cell;
                                    } else {
                                        int runLength = in.readByte();

                                        for (runValue = (byte) (in.readByte() - 1); runLength > 0; --runLength) {
                                            tileMap[tileIndex][cell] = runValue;
                                            ++cell;
                                        }
                                    }
                                }

                                if (cell >= mapSize) {
                                    break;
                                }
                            }
                        }
                    }

                    paletteIndex += palettes;
                    // With one layer requested, later layers are never read, so their size entries
                    // go unused.
                    if (i == layerToLoad) {
                        break;
                    }
                }
            }

            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks up the palette entry of cell (tileX, tileY) in the layer's terrain grid, row-major by
     * layerWidth, and maps its value to a code by kind: kind 1 value 250 gives 2, kind 0 value 113
     * gives 1. Empty cells, other kinds and unlisted values give -1.
     */
    public static byte classifyTile(int layer, int tileX, int tileY) {
        if (tileMap[terrainGrids[layer]][tileY * layerWidth[layer] + tileX] != -1) {
            short value;
            if (tileKinds[terrainGrids[layer]][tileMap[terrainGrids[layer]][tileY * layerWidth[layer] + tileX]] == 1) {
                value = tileValues[terrainGrids[layer]][tileMap[terrainGrids[layer]][tileY * layerWidth[layer] + tileX]];

                if (value >= 218 && value <= 240) {
                    return 0;
                }

                if (value >= 241 && value <= 258) {
                    return 2;
                }

                if (value >= 260 && value <= 261) {
                    return 3;
                }

                if (value >= 259 && value <= 259) {
                    return 1;
                }

                if (value >= 262 && value <= 267) {
                    return 4;
                }
            } else if (tileKinds[terrainGrids[layer]][tileMap[terrainGrids[layer]][tileY * layerWidth[layer] + tileX]] == 0) {
                value = tileValues[terrainGrids[layer]][tileMap[terrainGrids[layer]][tileY * layerWidth[layer] + tileX]];
                if (value >= 102 && value <= 110) {
                    return 0;
                }

                if (value >= 111 && value <= 111) {
                    return 2;
                }

                if (value >= 114 && value <= 114) {
                    return 3;
                }

                if (value >= 112 && value <= 113) {
                    return 1;
                }
            }
        }

        return -1;
    }

    /**
     * Cells are 25 pixels wide and 24 high, shifted left by offsetX: tileX 3, offsetX 10 and glyph
     * x 2 draw at 75 - 10 + 2 = 67. Kind 9 redirects through the glyph tables, replacing kind,
     * sprite and offsets. Kinds other than 0, 1 and 3 draw nothing.
     */
    public static void drawGlyph(ImageSheet g, int layer, int[] gridIndices, int offsetX, int tileX, int tileY) {
        int ind = gridIndices[layer];
        if (tileMap[ind][tileY * layerWidth[layer] + tileX] != -1) {
            // Get glyph
            byte glyphIndex = tileKinds[ind][tileMap[ind][tileY * layerWidth[layer] + tileX]];
            short glyphSpriteId = tileValues[ind][tileMap[ind][tileY * layerWidth[layer] + tileX]];
            byte glyphX = 0;
            byte glyphY = 0;

            if (glyphIndex == 9) {
                glyphIndex = glyphType[glyphSpriteId];
                glyphX = glyphOffsetX[glyphSpriteId];
                glyphY = glyphOffsetY[glyphSpriteId];
                glyphSpriteId = glyphSprite[glyphSpriteId];
            }

            switch (glyphIndex) {
                case 0: // Image
                    if (!isOffscreen(
                            tileX * 25 - offsetX + 0 + glyphX,
                            tileY * 24 + 0 + glyphY,
                            g.getImageWidth(glyphSpriteId),
                            g.getImageHeight(glyphSpriteId))) {
                        // The clip is reset to the 176 by 168 view before drawing, so an earlier
                        // clip cannot cut the image.
                        g.setClipRect(0, 0, 176, 168);
                        g.drawImageAt(glyphSpriteId, tileX * 25 - offsetX + 0 + glyphX, tileY * 24 + 0 + glyphY);
                    }
                    break;
                case 3: // Actor
                    if (!isOffscreen(tileX * 25 - offsetX + 0 + glyphX, tileY * 24 + 0 + glyphY, actorWidth[glyphSpriteId], actorHeight[glyphSpriteId])) {
                        // Actors draw their stored current frame, unmirrored.
                        drawActor(g, glyphSpriteId, tileX * 25 + -offsetX + 0 + glyphX, tileY * 24 + 0 + glyphY, 0);
                    }
                    break;
                case 1: // Sheet sprite
                    if (!isOffscreen(tileX * 25 - offsetX + 0 + glyphX, tileY * 24 + 0 + glyphY, spriteWidth[glyphSpriteId], spriteHeight[glyphSpriteId])) {
                        int height = spriteHeight[glyphSpriteId];
                        // Sheet sprites are trimmed at y 168, like drawActor with clipBottom.
                        if (tileY * 24 + 0 + glyphY + height > 168) {
                            height = 168 - (tileY * 24 + 0 + glyphY);
                        }

                        g.drawImageClipped(
                                spriteImage[glyphSpriteId],
                                tileX * 25 - offsetX + 0 + glyphX,
                                tileY * 24 + 0 + glyphY,
                                spriteWidth[glyphSpriteId],
                                height,
                                spriteOffsetX[glyphSpriteId],
                                spriteOffsetY[glyphSpriteId]);
                    }
            }
        }
    }

    /**
     * Uses the image the sprite is cut from.
     */
    public static void drawSpriteAt(ImageSheet g, int sprite, int x, int y) {
        drawSprite(g, spriteImage[sprite], sprite, x, y);
    }

    /**
     * Cuts the sprite's rectangle from the given image, so the same rectangle can be taken from a
     * different image.
     */
    public static void drawSprite(ImageSheet g, int image, int sprite, int x, int y) {
        if (!isOffscreen(x, y, spriteWidth[sprite], spriteHeight[sprite])) {
            g.drawImageClipped(image, x, y, spriteWidth[sprite], spriteHeight[sprite], spriteOffsetX[sprite], spriteOffsetY[sprite]);
        }
    }

    public static void drawSpriteFlags(ImageSheet g, int sprite, int x, int y, int flags) {
        if (!isOffscreen(x, y, spriteWidth[sprite], spriteHeight[sprite])) {
            g.drawImageFlipped(spriteImage[sprite], x, y, spriteWidth[sprite], spriteHeight[sprite], spriteOffsetX[sprite], spriteOffsetY[sprite], flags);
        }
    }

    /**
     * Draws a left cap with sprite 46, a horizontally flipped cap at the right end, and sprite 47
     * segments between. With cap width 8, segment width 10 and frameWidth 50, segments go at x+8,
     * x+18 and x+28, since the next would end past 50 - 8. The last segment at x+32 overlaps the
     * fill to close the gap before the right cap at x+42.
     */
    public static void drawFrameBorder(ImageSheet g, int x, int y, int frameWidth) {
        drawSpriteAt(g, 46, x, y);
        drawSpriteFlags(g, 46, x + frameWidth - spriteWidth[46], y, 1);

        for (int segment = 0; 2 * spriteWidth[46] + (segment + 1) * spriteWidth[47] < frameWidth; ++segment) {
            drawSpriteAt(g, 47, x + spriteWidth[46] + segment * spriteWidth[47], y);
        }

        drawSpriteAt(g, 47, x + frameWidth - spriteWidth[46] - spriteWidth[47], y);
    }

    // Draws an image centred on (x, y)
    public static void drawCentered(ImageSheet g, int image, int x, int y) {
        // Halving uses integer division, so a 21-pixel-wide image starts at x - 10.
        g.resetClip();
        g.drawImageAt(image, x - g.getImageWidth(image) / 2, y - g.getImageHeight(image) / 2);
    }

    /**
     * Inclusive on both sides, so a 20-pixel-wide box at x = -20 just touching viewMinX 0 counts
     * as on screen and is drawn.
     */
    public static boolean isOffscreen(int x, int y, int width, int height) {
        return !(x <= viewMaxX && y <= viewMaxY && x + width >= viewMinX && y + height >= viewMinY);
    }
}
