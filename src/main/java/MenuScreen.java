/*
 * Runs the title menu scene: it loads menu art and two text entries from a package, builds a root
 * menu and one submenu from saved records, and advances a small state machine once per update.
 * State 0 handles input, 3 unfolds the current item list and then moves the cursor, 4 folds the
 * list and then switches menu, 5 is a level picker, and 1 and 2 show a text popup inside a frame.
 * Inside update, state changes go through nextState, so refreshPopup sets up the new state's
 * popup, title or cursor target on the next update before that state's logic runs. The current
 * menu and selected index are static, so they outlive one instance, and a new instance starts by
 * unfolding when a submenu was open. paint draws by the same state value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Scene
{
    /**
     * Centre of the drawing area, where the blinking pointer is drawn while the root menu is
     * shown.
     */
    private static final int centerX = Resources.originX + (Resources.width >> 1);
    private static final int centerY = Resources.originY + (Resources.height >> 1);
    private static final int itemX = Resources.originX + (Resources.width >> 1);
    /**
     * 10 pixels below the bottom of the drawing area. Items stack upward from here: item i sits at
     * itemBaseY - itemSpacing * (length - i), so with a spacing of 0 every item collapses onto
     * this line.
     */
    private static final int itemBaseY = Resources.originY + Resources.height + 10;
    // item id that opens each menu; the root menu has none
    private byte[] openerItems;
    /**
     * Indexed by menu id. Each entry is an item id, which paint uses as a label frame, the open
     * logic in update matches against openerItems, and runCommand takes as a command number.
     */
    private byte[][] menus;
    private ImageStrip arrowStrip;
    private ImageStrip softKeyStrip;
    private ImageStrip labelStrip;
    private ImageStrip frameStrip;
    private ImageStrip decorStrip;
    private ImageStrip buttonStrip;
    private String[] texts;
    private Popup popup = null;
    /**
     * Static so the open menu and selection persist when the scene is recreated. The constructor
     * reads currentMenu to pick its first state.
     */
    private static byte currentMenu = 0;
    private static byte selectedIndex = 0;
    private Image background;
    private Graphics backgroundGraphics;
    private byte state = 0;
    /**
     * Pending state. update copies it into state and calls refreshPopup when it differs, so a
     * change takes effect on the following update.
     */
    private byte nextState = 0;
    /**
     * Destination menu and index chosen before a fold. State 4 applies them only once the fold has
     * finished.
     */
    private byte targetMenu;
    private byte targetIndex;
    /**
     * Vertical gap between stacked items, animated between 0 (folded) and 36 (unfolded).
     */
    private int itemSpacing;
    /**
     * Level picker index. Values above 9 map to world 1, and level % 10 gives the stage.
     */
    public byte level = 0;
    /**
     * Current and target y of the arrows. animateScroll moves cursorY toward targetCursorY.
     */
    private int cursorY;
    private int targetCursorY;
    private boolean stopPending;
    private String title;
    
    /**
     * Builds the item lists from saved records. Record 2 adds item 3, and record 3 or 4 being
     * positive adds item 2 in front, where it becomes index 0. Example: record 2 = 1, record 3 =
     * 0, record 4 = 2 gives {2, 1, 3, 4, 5, 6}, and without record 2 but with record 4 > 0 the
     * result is {2, 1, 4, 5, 6}. menus[0] holds the single item 0, which equals openerItems[1], so
     * the root item opens menu 1.
     */
    private void buildMenuTree() {
        this.menus[0] = new byte[1];
        final byte[] items;
        if (Input.getRecord(2) > 0) {
            if (Input.getRecord(3) > 0 || Input.getRecord(4) > 0) {
                items = new byte[] { 2, 1, 3, 4, 5, 6 };
            }
            else {
                items = new byte[] { 1, 3, 4, 5, 6 };
            }
        }
        else if (Input.getRecord(4) > 0) {
            items = new byte[] { 2, 1, 4, 5, 6 };
        }
        else {
            items = new byte[] { 1, 4, 5, 6 };
        }
        this.menus[1] = items;
    }
    
    /**
     * Item 1 starts a new game at world 0, stage 0 with 3 lives and 4 extras. Item 2 resumes from
     * the saved world, stage and stats. Items 3, 4 and 5 switch to menu states 5, 1 and 2.
     */
    private static void runCommand(final int item) {
        switch (item) {
            case 1: {
                GameScreen.worldIndex = 0;
                GameScreen.stageIndex = 0;
                GameScreen.lives = 3;
                GameScreen.extras = 4;
                GameScreen.coins = 0;
                Input.setScreen(6);
                break;
            }
            case 6: {
                Input.setScreen(0);
                break;
            }
            case 2: {
                // resume from the saved progress
                GameScreen.worldIndex = (byte)Input.getRecord(3);
                GameScreen.stageIndex = (byte)Input.getRecord(4);
                GameScreen.lives = Input.getSavedStat(0);
                GameScreen.extras = Input.getSavedStat(1);
                GameScreen.coins = Input.getSavedStat(2);
                Input.setScreen(6);
                break;
            }
            case 3: {
                Input.setMenuState(5);
                break;
            }
            case 4: {
                Input.setMenuState(1);
                break;
            }
            case 5: {
                Input.setMenuState(2);
                break;
            }
        }
    }
    
    /**
     * Draws label frame 0 60 pixels below the given point. paint uses it only for the root menu.
     */
    private void drawPointer(final Graphics graphics, final int x, final int y) {
        // blinks: visible for 7 of every 10 ticks
        if (Input.getTick() % 10 < 7) {
            this.labelStrip.draw(graphics, 0, x, y + 60, 0, 0, 0, 3);
        }
    }
    
    private void drawItem(final Graphics graphics, final int frame, final int x, final int y) {
        this.buttonStrip.draw(graphics, 0, x, y, 0, 0, 0, 3);
        this.labelStrip.draw(graphics, frame, x, y, 0, 0, 0, 3);
    }
    
    private void drawArrows(final Graphics graphics, final int x, final int y) {
        // Both arrows sit just outside the button's half-width. The same sine term is added on the
        // left and subtracted on the right, so the two arrows move toward and away from the button
        // in mirror image as the tick advances.
        this.arrowStrip.draw(graphics, 0, x - (this.buttonStrip.getWidth(0) >> 1) - this.arrowStrip.getWidth(0) + (FixedMath.sin(Input.getTick() * 30 << 6) * 3 >> 6), y, 0, 0, 0, 6);
        this.arrowStrip.draw(graphics, 0, x + (this.buttonStrip.getWidth(0) >> 1) + this.arrowStrip.getWidth(0) - (FixedMath.sin(Input.getTick() * 30 << 6) * 3 >> 6), y, 0, 0, 2, 10);
    }
    
    private void loadResources() {
        // Every loadImage and readEntry call below reads from this package, so they must stay
        // between openPackage and closePackage.
        Resources.openPackage("/menu.pak");
        this.arrowStrip = new ImageStrip();
        this.arrowStrip.addFrame(Resources.loadImage(16));
        this.labelStrip = new ImageStrip();
        for (int i = 0; i < 11; ++i) {
            this.labelStrip.addFrame(Resources.loadImage(5 + i));
        }
        this.buttonStrip = new ImageStrip();
        this.buttonStrip.addFrame(Resources.loadImage(17));
        this.frameStrip = new ImageStrip();
        for (int j = 0; j < 4; ++j) {
            this.frameStrip.addFrame(Resources.loadImage(3 + j));
        }
        this.decorStrip = new ImageStrip();
        this.decorStrip.addFrame(Resources.loadImage(0));
        this.softKeyStrip = new ImageStrip();
        this.softKeyStrip.addFrame(Resources.loadImage(20));
        this.softKeyStrip.addFrame(Resources.loadImage(1));
        // The background is composed once here: image 2 is centred, and image 19 is centred
        // horizontally and aligned to the bottom edge. Subtraction binds tighter than >>, so each
        // offset is half the leftover space. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        this.background = Image.createImage(Resources.width, Resources.height);
        this.backgroundGraphics = this.background.getGraphics();
        final Image centerImage = Resources.loadImage(2);
        this.backgroundGraphics.drawImage(centerImage, this.background.getWidth() - centerImage.getWidth() >> 1, this.background.getHeight() - centerImage.getHeight() >> 1, 20);
        final Image bottomImage = Resources.loadImage(19);
        this.backgroundGraphics.drawImage(bottomImage, this.background.getWidth() - bottomImage.getWidth() >> 1, this.background.getHeight() - bottomImage.getHeight(), 20);
        // texts[0] comes from entry 22 and feeds the state 1 popup. texts[1] comes from entry 21
        // and feeds the state 2 popup.
        this.texts = new String[] { Resources.decodeText(Resources.readEntry(22)), Resources.decodeText(Resources.readEntry(21)) };
        Resources.closePackage();
    }
    
    /**
     * The steps run in a set order: loadResources must come before refreshPopup, which reads
     * frameStrip and texts. menus is sized from openerItems (two rows) before buildMenuTree fills
     * it. Starting in state 3 when a submenu is open replays the unfold and leaves the cursor on
     * the saved selection.
     */
    public MenuScreen() {
        this.openerItems = new byte[] { -1, 0 };
        this.background = null;
        this.backgroundGraphics = null;
        this.targetMenu = 0;
        this.targetIndex = 0;
        this.itemSpacing = 0;
        this.cursorY = MenuScreen.itemBaseY;
        this.targetCursorY = MenuScreen.itemBaseY;
        this.stopPending = false;
        this.loadResources();
        this.menus = new byte[this.openerItems.length][];
        this.buildMenuTree();
        this.state = (byte)((MenuScreen.currentMenu == 0) ? 0 : 3);
        this.nextState = this.state;
        this.refreshPopup();
    }
    
    /**
     * Sets both fields, so update sees no pending change and does not call refreshPopup. A caller
     * that needs the popup, title or cursor target for the new state must call refreshPopup
     * itself.
     */
    public final void setState(final int newState) {
        this.state = (byte)newState;
        this.nextState = this.state;
    }
    
    /**
     * Clears popup and title first, so states 0, 3, 4 and 5 end with both null. Only states 1 and
     * 2, whose update and paint dereference the popup, create one. The popup height is the tall
     * frame height minus twice the frame 0 height, minus the 30-pixel title band that
     * drawMenuFrame reserves.
     */
    public final void refreshPopup() {
        this.popup = null;
        this.title = null;
        switch (this.state) {
            case 0: {
                break;
            }
            case 1:
            case 2: {
                if (this.state == 1) {
                    this.title = "\u5e2e\u52a9";
                    this.popup = new Popup(0, this.frameStrip.getWidth(0), this.frameStrip.getHeight(1) - (this.frameStrip.getHeight(0) << 1) - 30, -67139, -16777216, -13554908, 0);
                    this.popup.fontSize = 8;
                    this.popup.setText(this.texts[0]);
                }
                else {
                    this.title = "\u5173\u4e8e";
                    this.popup = new Popup(2, this.frameStrip.getWidth(0), this.frameStrip.getHeight(1) - (this.frameStrip.getHeight(0) << 1) - 30, -67139, -16777216, -13554908, 0);
                    this.popup.fontSize = 8;
                    this.popup.setText(this.texts[1]);
                    this.popup.anchor = 3;
                }
                this.popup.borderColor = -6165127;
                this.popup.highlightColor = -67139;
                break;
            }
            case 3: {
                if (MenuScreen.currentMenu != 0) {
                    // Row of the selected item when spacing is 36. Example: 5 items with selection
                    // 0 gives itemBaseY - 180, the top row. Resetting cursorY and itemSpacing
                    // below makes the unfold start from the folded position.
                    this.targetCursorY = MenuScreen.itemBaseY - (this.menus[MenuScreen.currentMenu].length - MenuScreen.selectedIndex) * 36;
                }
                else {
                    this.targetCursorY = MenuScreen.itemBaseY;
                }
                this.cursorY = MenuScreen.itemBaseY;
                this.itemSpacing = 0;
                break;
            }
            case 4: {
                // The cursor slides down to the base line together with the folding items.
                this.targetCursorY = MenuScreen.itemBaseY;
                break;
            }
            case 5: {
                break;
            }
        }
    }
    
    /**
     * Each call moves by clamp(distance * 21, 384, 3200) / 64, which is 6 to 50 pixels, or about a
     * third of the gap. Example: distance 100 gives 2100 / 64 = 32. Distance 10 gives 210, raised
     * to 384, for a step of 6. Distance 3 would overshoot, so the result is clamped to the target.
     */
    private void animateScroll() {
        if (this.cursorY > this.targetCursorY) {
            this.cursorY -= Math.min(Math.max((this.cursorY - this.targetCursorY) * 21, 384), 3200) / 64;
            if (this.cursorY < this.targetCursorY) {
                this.cursorY = this.targetCursorY;
            }
        }
        else if (this.cursorY < this.targetCursorY) {
            this.cursorY += Math.min(Math.max((this.targetCursorY - this.cursorY) * 21, 384), 3200) / 64;
            if (this.cursorY > this.targetCursorY) {
                this.cursorY = this.targetCursorY;
            }
        }
    }
    
    public final void update() {
        // Restarts track 5 whenever nothing is playing, including after the back path below stops
        // the music.
        if (!Input.isMusicPlaying()) {
            Input.playMusic(5);
        }
        if (this.state != this.nextState) {
            this.state = this.nextState;
            this.refreshPopup();
        }
        switch (this.state) {
            case 0: {
                // Back only applies inside a submenu: the back key, or confirm while item 7 is
                // selected.
                if (MenuScreen.currentMenu != 0 && (Input.isPressed(131072) || (this.menus[MenuScreen.currentMenu][MenuScreen.selectedIndex] == 7 && Input.isPressed(327712)))) {
                    if (this.stopPending) {
                        this.stopPending = false;
                        Input.stopMusic();
                    }
                    // go back: find the menu and item that opened the current menu
                    boolean found = false;
                    byte menu = 0;
                    // Scans every menu for the item that opens currentMenu. For menu 1 the opener
                    // is 0, found in menus[0] at index 0. If nothing matches, targetMenu and
                    // targetIndex keep their previous values.
                    while (menu < this.menus.length) {
                        if (this.menus[menu] != null) {
                            for (byte item = 0; item < this.menus[menu].length; ++item) {
                                if (this.menus[menu][item] == this.openerItems[MenuScreen.currentMenu]) {
                                    this.targetMenu = menu;
                                    this.targetIndex = item;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found) {
                            break;
                        }
                        ++menu;
                    }
                    // Folds first; state 4 switches to the target once the fold is complete.
                    this.nextState = 4;
                }
                else if (Input.isPressed(327712) || (MenuScreen.currentMenu == 0 && Input.isPressed(-1))) {
                    // open the submenu behind the selected item, if any
                    boolean found = false;
                    // openerItems[0] is -1 and matches no item built by buildMenuTree. Item ids 1
                    // to 6 match no opener either, so they fall through to runCommand.
                    for (byte menu = 0; menu < this.openerItems.length; ++menu) {
                        if (this.menus[MenuScreen.currentMenu][MenuScreen.selectedIndex] == this.openerItems[menu] && this.menus[menu] != null) {
                            this.targetMenu = menu;
                            this.targetIndex = 0;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // A submenu target goes through the fold and unfold. A root target
                        // switches at once and only re-runs the state 3 setup.
                        if (this.targetMenu != 0) {
                            this.nextState = 4;
                        }
                        else {
                            MenuScreen.selectedIndex = this.targetIndex;
                            MenuScreen.currentMenu = this.targetMenu;
                            this.nextState = 3;
                        }
                    }
                    else {
                        runCommand(this.menus[MenuScreen.currentMenu][MenuScreen.selectedIndex]);
                    }
                }
                else if (Input.isPressed(4100)) {
                    // Moves the selection with wraparound. Example: 5 items, pressing up from
                    // index 0 selects index 4, giving a target of itemBaseY - 36, the lowest row.
                    --MenuScreen.selectedIndex;
                    if (MenuScreen.selectedIndex < 0) {
                        MenuScreen.selectedIndex = (byte)(this.menus[MenuScreen.currentMenu].length - 1);
                    }
                    this.targetCursorY = MenuScreen.itemBaseY - (this.menus[MenuScreen.currentMenu].length - MenuScreen.selectedIndex) * 36;
                }
                else if (Input.isPressed(8448)) {
                    ++MenuScreen.selectedIndex;
                    if (MenuScreen.selectedIndex >= this.menus[MenuScreen.currentMenu].length) {
                        MenuScreen.selectedIndex = 0;
                    }
                    this.targetCursorY = MenuScreen.itemBaseY - (this.menus[MenuScreen.currentMenu].length - MenuScreen.selectedIndex) * 36;
                }
                this.animateScroll();
                break;
            }
            case 3: {
                // unfold the item list, then let the cursor settle
                if (this.itemSpacing != 36) {
                    // The step is clamp((36 - spacing) * 21, 192, 1280) / 64. From 0 this gives
                    // 11, 19, 24, 27, 30, 33, 36: the step shrinks until it reaches the 3-pixel
                    // floor. Each branch breaks, so the cursor does not move until the unfold is
                    // done, and state 0 begins on the tick after both have settled.
                    this.itemSpacing += Math.min(Math.max((36 - this.itemSpacing) * 21, 192), 1280) / 64;
                    if (this.itemSpacing > 36) {
                        this.itemSpacing = 36;
                        break;
                    }
                    break;
                }
                else if (this.cursorY != this.targetCursorY) {
                    this.animateScroll();
                    break;
                }
                else {
                    this.nextState = 0;
                    break;
                }
            }
            case 4: {
                // fold the item list, then switch to the target menu
                if (this.itemSpacing == 0 && this.cursorY == this.targetCursorY) {
                    MenuScreen.selectedIndex = this.targetIndex;
                    MenuScreen.currentMenu = this.targetMenu;
                    // A submenu target unfolds again through state 3. The root menu has no list to
                    // unfold, so it returns straight to state 0.
                    if (MenuScreen.currentMenu != 0) {
                        this.nextState = 3;
                    }
                    else {
                        this.nextState = 0;
                    }
                }
                else {
                    // Folding shrinks the spacing 20 pixels per tick (36, 16, 0) while
                    // animateScroll below runs alongside it, so the switch waits for whichever
                    // finishes last.
                    this.itemSpacing -= 20;
                    if (this.itemSpacing < 0) {
                        this.itemSpacing = 0;
                    }
                }
                this.animateScroll();
                break;
            }
            case 5: {
                if (Input.isPressed(20500)) {
                    --this.level;
                    if (this.level < 0) {
                        // The range is 0 to 19 when record 2 exceeds 1, otherwise 0 to 10,
                        // wrapping at both ends. In the smaller range, level 10 still reaches
                        // world 1, stage 0.
                        this.level = (byte)((Input.getRecord(2) > 1) ? 19 : 10);
                    }
                }
                else if (Input.isPressed(41280)) {
                    ++this.level;
                    if ((Input.getRecord(2) > 1) ? (this.level > 19) : (this.level > 10)) {
                        this.level = 0;
                    }
                }
                if (Input.isPressed(327712)) {
                    // Example: level 12 gives world 1, stage 2. Level 7 gives world 0, stage 7.
                    GameScreen.worldIndex = (byte)((this.level > 9) ? 1 : 0);
                    GameScreen.stageIndex = (byte)(this.level % 10);
                    GameScreen.lives = 3;
                    GameScreen.extras = 4;
                    GameScreen.coins = 0;
                    Input.setScreen(6);
                    break;
                }
                if (Input.isPressed(131072)) {
                    Input.setMenuState(3);
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                // The popup advances every tick. The back key leaves through setMenuState(3).
                this.popup.update();
                if (Input.isPressed(131072)) {
                    Input.setMenuState(3);
                    break;
                }
                break;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 5: {
                Input.clearScreen(graphics, -16777216);
                // Level picker layout, stacked around the vertical centre: label frame 3, a world
                // label (frame 9 above level 9, otherwise 8), and a button with the stage number
                // level % 10 + 1 drawn on it.
                this.drawItem(graphics, 3, MenuScreen.itemX, Resources.originY + (Resources.height >> 1) - (this.buttonStrip.getHeight(0) << 1) - 8);
                this.drawItem(graphics, (this.level > 9) ? 9 : 8, MenuScreen.itemX, Resources.originY + (Resources.height >> 1) - this.buttonStrip.getHeight(0));
                this.buttonStrip.draw(graphics, 0, MenuScreen.itemX, Resources.originY + (Resources.height >> 1) + 8, 0, 0, 0, 3);
                Resources.setFontSize(16);
                Resources.drawText(graphics, String.valueOf(this.level % 10 + 1), -16777216, -1, MenuScreen.itemX, Resources.originY + (Resources.height >> 1) + 8, 0, 0, 0, 3);
                this.softKeyStrip.draw(graphics, 0, Resources.originX, Resources.originY, Resources.width, Resources.height, 0, 36);
                this.softKeyStrip.draw(graphics, 1, Resources.originX, Resources.originY, Resources.width, Resources.height, 0, 40);
                break;
            }
            case 1:
            case 2: {
                this.drawMenuFrame(graphics);
                break;
            }
            case 0:
            case 3:
            case 4: {
                graphics.drawImage(this.background, Resources.originX, Resources.originY, 20);
                if (MenuScreen.currentMenu != 0) {
                    // Drawn from the last item up to the first, so higher items paint over lower
                    // ones while the spacing is small.
                    for (int i = this.menus[MenuScreen.currentMenu].length - 1; i >= 0; --i) {
                        this.drawItem(graphics, this.menus[MenuScreen.currentMenu][i], MenuScreen.itemX, MenuScreen.itemBaseY - this.itemSpacing * (this.menus[MenuScreen.currentMenu].length - i));
                    }
                    this.drawArrows(graphics, MenuScreen.itemX, this.cursorY);
                    break;
                }
                // The root menu shows only the blinking pointer, with no item list or arrows.
                this.drawPointer(graphics, MenuScreen.centerX, MenuScreen.centerY);
                break;
            }
        }
    }
    
    /**
     * The title fills a 30-pixel band at the top of the frame's inner area. The popup is centred
     * in the space below that band, and the frame pieces are drawn after it so they cover its
     * edges. The decoration bobs vertically by the same sine term the arrows use.
     */
    private final void drawMenuFrame(final Graphics graphics) {
        Input.clearScreen(graphics, -13554908);
        Resources.setFontSize(16);
        Resources.drawText(graphics, this.title, -11141376, -16755201, Resources.originX, Resources.originY + (Resources.height - this.frameStrip.getHeight(1) + (this.frameStrip.getHeight(0) << 1) >> 1), Resources.width, 30, 256, 3);
        this.popup.paint(graphics, Resources.originX + (Resources.width - this.popup.width >> 1), Resources.originY + (Resources.height - this.popup.height - 30 >> 1) + 30);
        this.frameStrip.draw(graphics, 0, Resources.originX + (Resources.width - this.frameStrip.getWidth(0) >> 1), Resources.originY + (Resources.height - this.frameStrip.getHeight(1) >> 1), this.frameStrip.getWidth(0), this.frameStrip.getHeight(1), 0, 20);
        this.frameStrip.draw(graphics, 0, Resources.originX + (Resources.width - this.frameStrip.getWidth(0) >> 1), Resources.originY + (Resources.height - this.frameStrip.getHeight(1) >> 1), this.frameStrip.getWidth(0), this.frameStrip.getHeight(1), 1, 36);
        this.frameStrip.draw(graphics, 1, Resources.originX + (Resources.width - this.frameStrip.getWidth(0) - (this.frameStrip.getWidth(1) << 1) >> 1), Resources.originY + (Resources.height - this.frameStrip.getHeight(1) >> 1), this.frameStrip.getWidth(0) + (this.frameStrip.getWidth(1) << 1), this.frameStrip.getHeight(1), 0, 6);
        this.frameStrip.draw(graphics, 1, Resources.originX + (Resources.width - this.frameStrip.getWidth(0) - (this.frameStrip.getWidth(1) << 1) >> 1), Resources.originY + (Resources.height - this.frameStrip.getHeight(1) >> 1), this.frameStrip.getWidth(0) + (this.frameStrip.getWidth(1) << 1), this.frameStrip.getHeight(1), 0, 10);
        this.decorStrip.draw(graphics, 0, Resources.originX + 3, Resources.originY + 5 + (FixedMath.sin(Input.getTick() * 30 << 6) * 3 >> 6), Resources.width - 6, Resources.height - 10, 0, 40);
    }
    
    /**
     * Unused. All animation in this scene advances in update, one step per call.
     */
    public final void onFrame(final int deltaMs) {
    }
    
    public final void hideNotify() {
    }
    
    public final void showNotify() {
    }
}
