/*
 * Drives the menu screens: the sound prompt, splash, press-any-key, main menu, pause menu,
 * settings, instructions and about screens. GameManager builds one instance per screen switch and
 * calls onShow. It then calls onUpdate each frame, onRender to draw and onKey for input, and each
 * of these branches on the manager's current scene index. The shared tick counter animates
 * blinking text and bobbing arrows. selected holds the highlighted entry or the first visible line
 * of a scrolling list, and redraw lets the about and instructions screens skip repainting their
 * static parts. Menu actions work by calling setState and then setScreen on the manager.
 */
package unnamed;

import data.GameText;

import javax.microedition.lcdui.Canvas;

public final class MenuScreen implements GameListener {

    private GameManager game;
    private SpriteFont font;

    // Used for animation
    private int tick = 0;

    // Currently-selected item in the menu
    private int selected;

    // Currently pressed key (for key repeat)
    private int pendingKey;

    // Key repeat timer
    private int keyTimer;

    // Current instructions page
    public int page;

    // Screen title
    private String title;

    private Assets assets;

    private final String[] QUALITY_NAMES = { "", "Normal", "High" };

    /**
     * Quality level being edited. onShow copies it from Assets.quality, and it is written back
     * only when the settings screen is confirmed with the right soft key.
     */
    private int quality;

    private int pageHeight = 0;
    /**
     * Number of wrapped text lines that fit in the scrolling list, computed in onShow from the
     * height of the plain font.
     */
    private int itemsPerPage;
    private int screenWidth = 0;
    /**
     * Entries of the current screen: menu labels, settings labels, or wrapped lines of
     * instructions or about text. onShow fills it for each screen, so a screen whose case skips it
     * leaves it null.
     */
    private String[] items;

    /**
     * Each SpriteFont pairs an image sheet number with a width table, a byte parameter and a
     * character table from Assets. valueFont reuses the arrow tables but reads sheet 123 instead
     * of 23.
     */
    private SpriteFont titleFont = new SpriteFont((short) 28, Assets.headerWidths, (byte) 5, Assets.headerChars);
    private SpriteFont itemFont = new SpriteFont((short) 24, Assets.textWidths, (byte) 8, Assets.textChars);
    private SpriteFont arrowFont = new SpriteFont((short) 23, Assets.arrowWidths, (byte) 9, Assets.arrowChars);
    private SpriteFont valueFont = new SpriteFont((short) 123, Assets.arrowWidths, (byte) 9, Assets.arrowChars);

    private SpriteFont hintFont = new SpriteFont((short) 22, Assets.largeWidths, (byte) 7, Assets.largeChars);
    /**
     * Set by onShow, onRestore and every key on the about screen. paintInstructions and paintAbout
     * draw their static parts only while it is true, then clear it.
     */
    private boolean redraw;

    public MenuScreen(GameManager game, Assets assets) {
        // Runs in the constructor, before any frame is rendered, so sheet 123 read by valueFont is
        // prepared before paintInstructions first uses it.
        game.getPainter().loadRecoloredImage(23, 123, new int[]{ 0xCCFFFF, 0x353E47 }, new int[]{ 0xFFFFFE, 0x000001 });

        this.game = game;
        this.assets = assets;
    }

    public final void onShow() {
        redraw = true;
        // Captured on every show so that the settings screen can tell on exit whether sound was
        // switched on or off while it was open.
        soundWasOn = SoundPlayer.isSoundEnabled();
        font = new SpriteFont((short) 16, Assets.fontWidths, (byte) 9, Assets.fontChars);
        
        screenWidth = 176;
        // Worked example: with a font height of 10, pageHeight is 208 - 20 - 8 = 180 and
        // itemsPerPage is (180 - 8) / 12 = 14 lines.
        pageHeight = 208 - font.getHeight() * 2 - 8;
        itemsPerPage = (pageHeight - 8)/(font.getHeight() + 2);

        switch (game.getSceneIndex()) {
           case GameManager.SCREEN_SELECT:
                if (game.getState() == GameManager.STATE_IN_PROGRESS) {
                    // The extra RESUME GAME entry appears when the state is STATE_IN_PROGRESS, as
                    // set by the pause menu's back-to-title choice.
                    items = new String[] {"RESUME GAME", "NEW GAME", "LOAD GAME", "CONTINUE",
                            "SETTINGS", "INSTRUCTIONS", "ABOUT"};
                } else {
                    items = new String[] {"NEW GAME", "LOAD GAME", "CONTINUE",
                            "SETTINGS", "INSTRUCTIONS", "ABOUT"};
                }

                // Clip 6 is skipped when arriving from the press-key screen, whose onShow already
                // asked for it, and when returning from settings, about or instructions.
                if (GameManager.previousScreen != GameManager.SCREEN_PRESS_KEY &&
                    GameManager.previousScreen != GameManager.SCREEN_SETTINGS &&
                    GameManager.previousScreen != GameManager.SCREEN_ABOUT &&
                    GameManager.previousScreen != GameManager.SCREEN_INSTRUCTIONS) {
                    SoundPlayer.play(6, false);
                }
                break;
            case GameManager.SCREEN_PAUSE:
                items = new String[] {"Resume Game", "Settings", "Back to Title"};
                title = "Paused";
                break;
            case GameManager.SCREEN_PRESS_KEY:
                SoundPlayer.play(6, false);
                break;
            case GameManager.SCREEN_INSTRUCTIONS:
                page = 0;
                // Page text is wrapped to 134 pixels. onKey rewraps it whenever the left or right
                // key is pressed.
                items = itemFont.wrapText(GameText.entries[0].toCharArray(), 134);
                title = "INSTRUCTIONS";
                break;
            case GameManager.SCREEN_SETTINGS:
            case GameManager.SCREEN_PAUSE_SETTINGS:
                items = new String[] { "Sound", "Vibration" };
                // The label carries the pending sound choice. onKey toggles only this text, and
                // the right soft key later compares it with SoundPlayer to apply the change.
                items[0] = "Sound" + (SoundPlayer.isSoundEnabled() ? "" : " Off");
                items[1] = "Vibration";
                quality = Assets.quality;
                title = "SETTINGS";
                break;
            case GameManager.SCREEN_ABOUT:
                StringBuffer about;
                (about = new StringBuffer()).append("Acme Studio\nHeart of Mechanics\n");
                about.append(this.getVersionText() + "\n");
                about.append("\nProgram by Acme Studio.\n(c) Acme Studio 2007.\nAll Rights Reserved.\nhttp://www.acmestudio.example");
                // These lines use the plain font at 161 pixels, but paintAbout rebuilds items with
                // itemFont at 134 pixels on each redraw. The scroll bound in onKey therefore uses
                // whichever list was built last.
                items = font.wrapText(about.toString().toCharArray(), screenWidth - 15);
                title = "ABOUT";
        }
    }

    public final void onHide() {
        SoundPlayer.stopSound();
    }

    public final void onRestore() {
        redraw = true;
    }

    public final void onUpdate() {

        switch (game.getSceneIndex()) {
            case GameManager.SCREEN_SPLASH:
                // The splash lasts 21 updates. Ticks 0 to 9 animate the wave in paintSplash, and
                // after that the image holds still until the switch.
                if (++tick > 20) {
                    game.setScreen(GameManager.SCREEN_PRESS_KEY);
                }
                break;
            case GameManager.SCREEN_PRESS_KEY:
                // Cycles 0 to 9. paintPressAnyKey shows the prompt for ticks 0 to 6, giving a
                // blink of 7 updates on and 3 off.
                tick = ++tick % 10;
                break;
            case GameManager.SCREEN_SELECT:
            case GameManager.SCREEN_SETTINGS:
            case GameManager.SCREEN_PAUSE_SETTINGS:
            case GameManager.SCREEN_PAUSE:
                // These screens read only tick % 3, for the arrow bob, so the wrap at 10000 just
                // keeps the counter bounded.
                tick = ++tick % 10000;
                break;
            case GameManager.SCREEN_ABOUT:
            case GameManager.SCREEN_INSTRUCTIONS:

                // Increase with wrapping to prevent overflow
                tick = ++tick % 1000;
 
                // Key repeat
                if (pendingKey != -9999 && keyTimer > 0 && --keyTimer == 0) {
                    // pendingKey is -9999 after a release. Otherwise a held key fires again
                    // whenever keyTimer counts down to zero, and since onKey resets the timer to
                    // 5, the key repeats every 5 updates.
                    onKey(pendingKey);
                }
                break;
        }
    }

    /**
     * Dispatches on the same scene index as onUpdate. The battle and results indexes draw nothing
     * here.
     */
    public final void onRender(ImageSheet g) {
        switch (game.getSceneIndex()) {
            case GameManager.SCREEN_SPLASH:
                paintSplash(g);
                break;
            case GameManager.SCREEN_PRESS_KEY:
                paintPressAnyKey(g);
                break;
            case GameManager.SCREEN_SELECT:
                paintSelect(g);
                break;
            case GameManager.SCREEN_SETTINGS:
            case GameManager.SCREEN_PAUSE_SETTINGS:
                paintSettings(g);
                break;
            case GameManager.SCREEN_PAUSE:
                paintPause(g);
                break;
            case GameManager.SCREEN_INSTRUCTIONS:
                paintInstructions(g);
                break;
            case GameManager.SCREEN_ABOUT:
                paintAbout(g);
                break;
            case GameManager.SCREEN_SOUND:
                paintEnableSound(g);
                break;
        }
    }

    private void paintEnableSound(ImageSheet g) {
        TileMapRenderer.drawActor(g, 30, 0, 0, 0);
        hintFont.drawAligned(g, 88, 104 - hintFont.getHeight(), "Enable Sound?", (byte) 1);
        BattleScreen.drawSoftKeys(g, "Yes", "");
    }

    private void paintSplash(ImageSheet g) {
        // Wave the splash image in during the first ticks
        
        g.setColorRgb(0xFF, 0xFF, 0xFF);
        g.fillRect(0, 0, 176, 208);
        // Centres image 14 on the 176 by 208 screen, with the shift halving the leftover space on
        // each axis.
        int x = (176 - g.getImageWidth(14)) >> 1;
        int y = (208 - g.getImageHeight(14)) >> 1;
        if (tick < 10) {
            // For ticks 0 to 9 the angle runs from 0 to 324 degrees. offset follows sin(angle /
            // 2), so the wave amplitude grows from 0 to 8 pixels at tick 5 (sin 90 = 1024, and 8 *
            // 1024 >> 10 = 8), then shrinks to 2 at tick 9 (sin 162 = 316).
            int angle = 360 * tick / 10;
            int offset = 8 * sin(angle >> 1) >> 10;
            for (int row = 0; row < TileMapRenderer.imageHeight[14]; row++) {
                // Each row gets a phase proportional to its position, so one sine period spans the
                // image height. Adding angle makes the wave travel as tick grows, and each row is
                // drawn one pixel high, shifted sideways by dx.
                int rowOffset = 360 * row / TileMapRenderer.imageHeight[14];
                int dx = offset * sin(rowOffset + angle) >> 10;
                g.drawImageClipped(14, x + dx, y + row,
                        TileMapRenderer.imageWidth[14], 1, 0, -row);
            }
        } else {
            g.drawImageAt(14, x, y);
        }

    }

    private void paintPressAnyKey(ImageSheet g) {

        // Draw background image
        g.drawImageAt(15, 0, 0);

        // Draw decorations
        TileMapRenderer.drawSpriteAt(g, 134, 0, 161);
        TileMapRenderer.drawSpriteFlags(g, 134, 176 - TileMapRenderer.spriteWidth[134], 161, 1);
        TileMapRenderer.drawSpriteAt(g, 128, (176 - TileMapRenderer.spriteWidth[128]) / 2,
                208 - TileMapRenderer.spriteHeight[128]);
        BattleScreen.drawSoftKeys(g, "", "");

        if (tick <= 6) {
            titleFont.drawAligned(g, 88, 166, "PRESS ANY KEY", (byte) 1);
        }
    }

    private void paintSelect(ImageSheet g) {

        // Draw background image
        g.drawImageAt(15, 0, 0);

        // Draw decorations
        TileMapRenderer.drawSpriteAt(g, 134, 0, 161);
        TileMapRenderer.drawSpriteFlags(g, 134, 176 - TileMapRenderer.spriteWidth[134], 161, 1);
        TileMapRenderer.drawSpriteAt(g, 128, (176 - TileMapRenderer.spriteWidth[128]) / 2,
                208 - TileMapRenderer.spriteHeight[128]);

        // Only the highlighted label is drawn; the left and right keys step through items. Arrow
        // image 59 appears on a side only when there is another entry that way, and it bobs by
        // tick % 3 pixels.
        titleFont.drawAligned(g, 88, 166, items[selected], (byte) 1);
        if (selected != 0) {
            g.drawImageTransformed(59, 33 - tick % 3, 165, 1);
        }

        if (selected != items.length - 1) {
            g.drawImageAt(59, 137 + tick % 3, 165);
        }

        BattleScreen.drawSoftKeys(g, "SELECT", "EXIT");
   
    }

    private void paintSettings(ImageSheet g) {
        TileMapRenderer.drawActor(g, 30, 0, 0, 0);
        TileMapRenderer.drawActor(g, 31, 0, 0, 0);
        TileMapRenderer.drawActor(g, 29, 14, 22, 0);
        titleFont.drawAligned(g, 90, 5, "SETTINGS", (byte) 1);
        // The bar and the labels share a row pitch of the font height plus 10, with the bar drawn
        // 2 pixels above its label.
        BattleScreen.drawSelectionBar(g, 43, 84 + selected * (itemFont.getHeight() + 10), 90);

        for (int i = 0; i < 2; i++) {
            itemFont.drawAligned(g, 88, 86 + i * (itemFont.getHeight() + 10), items[i], (byte) 1);
        }

        if (selected != 0) {
            // The '^' glyph is drawn above the bar unless the first row is selected, and '@' below
            // it unless the second row is. Both bob with tick % 3.
            arrowFont.drawAligned(g, 88, 84 + selected * (itemFont.getHeight() + 10) - 4 - tick % 3, "^", (byte) 1);
        }
        
        if (selected != 1) {
            arrowFont.drawAligned(g, 88, 84 + selected * (itemFont.getHeight() + 10) + 9 + tick % 3, "@", (byte) 1);
        }

        BattleScreen.drawSoftKeys(g, "SELECT", "CONFIRM");
    }

    private void paintPause(ImageSheet g) {
        TileMapRenderer.drawActor(g, 30, 0, 0, 0);
        TileMapRenderer.drawActor(g, 31, 0, 0, 0);
        TileMapRenderer.drawActor(g, 29, 14, 22, 0);
        titleFont.drawAligned(g, 90, 5, "PAUSED", (byte) 1);
        // Same layout as settings, but with three rows at the font height plus 14 and labels
        // left-aligned at x 38.
        BattleScreen.drawSelectionBar(g, 28, 68 + selected * (itemFont.getHeight() + 14), 90);

        for (int i = 0; i < 3; i++) {
            itemFont.drawString(g, 38, 70 + i * (itemFont.getHeight() + 14), items[i]);
        }

        if (selected != 0) {
            arrowFont.drawString(g, 61, 68 + selected * (itemFont.getHeight() + 14) - 4 - (tick) % 3, "^");
        }
        
        if (selected != 2) {
            arrowFont.drawString(g, 61, 68 + selected * (itemFont.getHeight() + 14) + 9 + tick % 3, "@");
        }

        BattleScreen.drawSoftKeys(g, "SELECT", "");
    }

    private void paintInstructions(ImageSheet g) {
        // Background, soft keys and title are drawn only on redraw. The panel, page counter and
        // text below are drawn on every frame.
        if (redraw) {
            TileMapRenderer.drawActor(g, 30, 0, 0, 0);
            TileMapRenderer.drawActor(g, 31, 0, 0, 0);
            BattleScreen.drawSoftKeys(g, "", "BACK");
            titleFont.drawAligned(g, 90, 5, title, (byte) 1);
            redraw = false;
        }

        // Draw panel
        TileMapRenderer.drawActor(g, 29, 14, 22, 0);

        // Draw page number and arrows
        valueFont.drawAligned(g, 88, 41, (page + 1) + "/" + 7, (byte) 1);
        if (page > 0) {
            arrowFont.drawString(g, 56 - tick % 3, 41, "<");
        }

        if (page < 6) {
            arrowFont.drawString(g, 120 + tick % 3, 41, ">");
        }

        // Draw text for current page 
        paintList(g, 22, 52, 90);
    }

    private void paintAbout(ImageSheet g) {
        // The whole about screen is drawn only on redraw, which onShow, onRestore and every key
        // press on this screen set.
        if (redraw) {
            TileMapRenderer.drawActor(g, 30, 0, 0, 0);
            TileMapRenderer.drawActor(g, 31, 0, 0, 0);
            TileMapRenderer.drawActor(g, 29, 14, 22, 0);
            BattleScreen.drawSoftKeys(g, "", "BACK");

            StringBuffer about;
            (about = new StringBuffer()).append("Acme Studio\nHeart of Mechanics\n");
            about.append(this.getVersionText() + "\n");
            about.append("\nProgram by Acme Studio.\n(c) Acme Studio 2007.\nAll Rights Reserved.\nhttp://www.acmestudio.example");
            // This rewrap replaces onShow's 161-pixel lines, so from the first frame on the list
            // holds 134-pixel lines drawn in itemFont.
            items = itemFont.wrapText(about.toString().toCharArray(), 134);
            paintList(g, 22, 58, 90);
            titleFont.drawAligned(g, 90, 5, title, (byte) 1);
            redraw = false;
        }
    }

    /**
     * Draws up to itemsPerPage lines starting at index selected, spaced the font height plus 2
     * apart and inset 4 pixels. When the list is longer than a page, image 18 marks text above
     * once scrolled, and image 17 marks text below until selected reaches items.length -
     * itemsPerPage; with 20 lines and 14 per page, that is selected 6.
     */
    private void paintList(ImageSheet g, int x, int y, int listHeight) {
            for (int i = selected; i < selected + itemsPerPage && i < items.length; i++) {
               itemFont.drawString(g, x + 4, y + 4 + (i - selected) * (itemFont.getHeight() + 2), items[i]);
            }

            if (items.length > itemsPerPage) {
               if (selected != 0) {
                  g.drawImageAt(18, 166, y + 2);
               }

               if (selected != items.length - itemsPerPage) {
                  g.drawImageAt(17, 166, y + listHeight - 10);
               }

            }
    }

    /**
     * -9999 is the no-key marker that stops key repeat in onUpdate.
     */
    public final void onKeyReleased() { pendingKey = -9999; }

    public final void onKey(int keyCode) {
        // For key repeat
        pendingKey = keyCode;
        // Stored for every key on every screen, but only the about and instructions screens repeat
        // it in onUpdate.
        keyTimer = 5;

        // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key
        switch (game.getSceneIndex()) {
            case GameManager.SCREEN_SPLASH:
                break;
            case GameManager.SCREEN_PRESS_KEY:
                // Any key leaves the press-key screen.
                game.setScreen(GameManager.SCREEN_SELECT);
                break;
            case GameManager.SCREEN_SELECT:
                switch (keyCode) {
                case -3:
                case Canvas.KEY_NUM4:
                    if (selected > 0) {
                        selected--;
                    }
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    if (selected < items.length - 1) {
                        selected++;
                    }
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    // Actions are chosen by label text, so these strings must match the labels set
                    // in onShow.
                    String item = items[selected];
                    if (item.equals("RESUME GAME")) {
                        // Resume existing progress
                        game.setState(GameManager.STATE_PAUSED);
                        BattleScreen.introPending = false;
                        game.setScreen(GameManager.SCREEN_BATTLE);
                    } else if (item.equals("NEW GAME")) {
                        // Start a new game
                        game.setState(GameManager.STATE_NEW_GAME);
                        BattleScreen.introPending = true;
                        game.setScreen(GameManager.SCREEN_BATTLE);
                    } else if (item.equals("CONTINUE")) {
                        // Continues only when the first byte of record 1 in store "s" is 1;
                        // otherwise the key does nothing.
                        if (RecordHelper.readRecord("s", 1)[0] == 1) {
                            // Continue from saved progress
                            BattleScreen.introPending = false;
                            game.setScreen(GameManager.SCREEN_BATTLE);
                            // Set after setScreen, so the new BattleScreen's constructor and
                            // onShow have already run when this flag becomes true.
                            BattleScreen.loadGamePending = true;
                        }
                    } else if (item.equals("LOAD GAME")) {
                        // Same check against record 1 of store "i", and again the compact-load
                        // flag is set only after the switch.
                        if (RecordHelper.readRecord("i", 1)[0] == 1) {
                            BattleScreen.introPending = false;
                            game.setScreen(GameManager.SCREEN_BATTLE);
                            BattleScreen.loadCompactGamePending = true;
                        }
                    } else if (item.equals("SETTINGS")) {
                        game.setScreen(GameManager.SCREEN_SETTINGS);
                    } else if (item.equals("INSTRUCTIONS")) {
                        game.setScreen(GameManager.SCREEN_INSTRUCTIONS);
                    } else if (item.equals("ABOUT")) {
                        game.setScreen(GameManager.SCREEN_ABOUT);
                    }
                    break;
                case -7:
                    // On the main menu, the right soft key calls the manager's stop.
                    game.stop();
                    break;
                default:
                    break;
                }
                break;
            case GameManager.SCREEN_BATTLE:
                break;
            case GameManager.SCREEN_PAUSE:
                switch (keyCode) {
                case -1:
                case Canvas.KEY_NUM2:
                    if (selected > 0) {
                        selected--;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (selected < items.length - 1) {
                        selected++;
                    }
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    if (selected == 0) {
                        // Resume the battle
                        game.setState(GameManager.STATE_PAUSED);
                        game.setScreen(GameManager.SCREEN_BATTLE);
                    } else if (selected == 1) {
                        game.setScreen(GameManager.SCREEN_PAUSE_SETTINGS);
                    } else if (selected == 2) {
                        // Back to the title, keeping the game to resume later
                        game.setState(GameManager.STATE_IN_PROGRESS);
                        game.setScreen(GameManager.SCREEN_SELECT);
                    } 
                    break;
                default:
                }
                break;
            case GameManager.SCREEN_ABOUT:
                switch (keyCode) {
                case -1:
                case Canvas.KEY_NUM2:
                    if (selected > 0) {
                        selected--;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // Scrolling stops once the last line is in view, using the list most recently
                    // built by paintAbout.
                    if (selected < items.length - itemsPerPage) {
                        selected++;
                    }
                    break;
                case -7:
                    game.setScreen(GameManager.SCREEN_SELECT);
                    break;
                default:
                }
                // Any key, even an unhandled one, makes paintAbout repaint on the next frame.
                redraw = true;
                break;
            case GameManager.SCREEN_INSTRUCTIONS:
                switch (keyCode) {
                case -3:
                case Canvas.KEY_NUM4:
                    if (page > 0) {
                        page--;
                    }
                    // The page is rewrapped even when it was already at a limit and did not
                    // change.
                    items = itemFont.wrapText(GameText.entries[page].toCharArray(), 134);
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    if (page < 6) {
                        page++;
                    }
                    items = itemFont.wrapText(GameText.entries[page].toCharArray(), 134);
                    break;
                case -7:
                    game.setScreen(GameManager.SCREEN_SELECT);
                    break;
                default:
                    break;
                }
               

                break;
            case GameManager.SCREEN_SETTINGS:
            case GameManager.SCREEN_PAUSE_SETTINGS:
                switch (keyCode) {
                case -1:
                case Canvas.KEY_NUM2:
                    if (selected > 0) {
                        --selected;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (selected < items.length - 1) {
                        ++selected;
                    }
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    if (selected == 0) {
                        // Only the label flips between Sound On and Sound Off here. Nothing
                        // reaches SoundPlayer until the right soft key is pressed.
                        if (items[0].endsWith(" Off")) {
                            items[0] = "Sound On";
                        } else {
                            items[0] = "Sound Off";
                        }
                        break;
                    }

                    if (selected == 1) {
                        break;
                    }
                    
                    if (selected == 2) {
                        // (quality + 1) % 3 cycles through 0, 1, 2 and back to 0.
                        quality = (quality + 1) % QUALITY_NAMES.length;
                        items[2] = "Quality " + QUALITY_NAMES[quality];
                        break;
                    }
                    break;
                case -7:
                    boolean soundOn;

                    // The label is applied only when it disagrees with the current setting, so
                    // setSoundEnabled, which writes the record store, runs only on an actual
                    // change.
                    if (!(soundOn = SoundPlayer.isSoundEnabled()) && !items[0].endsWith(" Off")) {
                        SoundPlayer.setSoundEnabled(true);
                    } else if (soundOn && items[0].endsWith(" Off")) {
                        SoundPlayer.setSoundEnabled(false);
                    }
                    Assets.quality = quality;
                    // Quality is written back and applied on every confirm, whether or not it
                    // changed.
                    Assets.applyQuality();
                    

                    switch (game.getSceneIndex()) {
                        case GameManager.SCREEN_SETTINGS:
                            // A difference from soundWasOn means sound was toggled while this
                            // screen was open. Turning it on plays clip 6, and the main menu then
                            // skips its own clip because previousScreen is settings.
                            if (soundWasOn != SoundPlayer.isSoundEnabled()) {
                                if (SoundPlayer.isSoundEnabled()) {
                                    SoundPlayer.play(6, false);
                                } else {
                                    SoundPlayer.stopSound();
                                }
                            }
        
                            game.setScreen(GameManager.SCREEN_SELECT);
                            break;
                        case GameManager.SCREEN_PAUSE_SETTINGS:
                            if (soundWasOn != SoundPlayer.isSoundEnabled()) {
                                if (SoundPlayer.isSoundEnabled()) {
                                    // From the pause settings, turning sound on restarts the
                                    // battle music instead, before returning to the pause menu.
                                    BattleScreen.playBattleMusic();
                                } else {
                                    SoundPlayer.stopSound();
                                }
                            }
        
                            game.setScreen(GameManager.SCREEN_PAUSE);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
                }
               
                break;
            case GameManager.SCREEN_RESULTS:
                break;
            case GameManager.SCREEN_SOUND:

                boolean sound;

                // The left soft key answers yes and the right soft key no. Any other key returns
                // without leaving the prompt.
                switch (keyCode) {
                case -6:
                    sound = true;
                    break;
                case -7:
                    sound = false;
                    break;
                default:
                   return;
                }

            SoundPlayer.setSoundEnabled(sound);
            game.setScreen(GameManager.SCREEN_SPLASH);
        break;
         default:
                break;
        }
    }

  private boolean soundWasOn;

    /**
     * Fixed-point sine in degrees, scaled so that 1024 stands for 1.0. The angle is folded into
     * the range 0 to 360, then mirrored into the first-quadrant table. For example, sin(150) reads
     * SIN_TABLE[30] = 512, and sin(210) returns -SIN_TABLE[30] = -512. An angle of exactly 360
     * falls through to the last case and returns -SIN_TABLE[0] = 0.
     */
    private static int sin(int angle) {
        while (angle > 360) {
            angle -= 360;
        }
        
        while (angle < 0) {
            angle += 360;
        }
        
        if (angle < 90) {
            return SIN_TABLE[angle];
        }
        
        if (angle < 180) {
            return SIN_TABLE[180 - angle];
        }
        
        if (angle < 270) {
            return -SIN_TABLE[angle - 180];
        }
        
        return -SIN_TABLE[360 - angle];
    }

    /**
     * 91 entries for 0 to 90 degrees; the second and last cases of sin reach index 90 at 90 and
     * 270 degrees.
     */
    public static final short[] SIN_TABLE = {
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213,
            230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433,
            449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630,
            644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796,
            807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920,
            928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998,
            1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
    };

    /**
     * Returns the MIDlet-Version attribute only when it is non-blank and its second character is a
     * dot; otherwise it returns an empty string. For example, "1.2.0" is kept, while "12.0" or a
     * missing attribute gives "".
     */
    private String getVersionText() {
       String version;
       return (version = this.game.readProperty("MIDlet-Version")) != null && !version.trim().equals("") ? (version.length() >= 2 && version.charAt(1) == '.' ? version : "") : "";
    }
}
