import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu {

    public static int textColor = 0;
    public static int colorWhite = 16777215;
    public static int breakX = 0;
    public static int selectedIndex = 0;
    public static int maxValue = 10000;
    public static KeyInput painter = Engine.painter;
    public static int scrollY = 0;
    public static int offsetY = 0;
    private static int panelX = 0;
    private static int panelY = 0;
    private static int panelX2;
    private static int panelY2;
    private static int panelWidth;
    private static int panelHeight;
    private static byte[] buffer;
    private static Hero[] itemList = new Hero[0];
    private static GameState currentMenu;
    private static final int[][] buttonPositions = {{121, 99}, {104, 120}, {124, 124}, {127, 143}, {112, 144},
            {120, 162}, {111, 191}, {128, 209}, {122, 236}};
    private static final String[] labels = {"\u767e\u4f1a", "\u5de8\u9aa8", "\u7487\u7391", "\u66f2\u6c60",
            "\u4f0f\u5154", "\u5730\u673a", "\u5927\u90fd", "\u81bb\u4e2d", "\u813e\u5173"};
    private static int stateIndex = 0;
    private static int lastX;
    private static int lastY;
    private static final String[] actionLabels = {"\u88c5\u5907\u4f7f\u7528", "\u6dd8\u6c70\u51fa\u552e"};
    private static final String[] itemActions = {"\u4f7f\u7528\u7269\u54c1", "\u6dd8\u6c70\u51fa\u552e"};
    public static final byte[][] symbolCodes = {new byte[0], {84}, {85}, {86}, {87}, {88}, {89}, {80}};
    private static Hero[] spareHeroes = new Hero[0];
    public static int menuFlag = 0;
    public static int menuIndex = 0;
    public static int menuCount = 0;

    /**
     * Draws up to five strings 18 pixels apart, centred at x 170 from y 180. Only indexes below
     * five are drawn. The row at selected minus offset gets the first colour and the others get
     * the second. A null entry is replaced in the caller's array by the placeholder text, so the
     * array is changed.
     */
    private static void drawTextList(Graphics graphics, int selected, int offset, String[] texts, int unused) {
        int colorIndex = 0;
        int visibleRows = 5;
        int unused2 = 0;
        int unused3 = 0;
        int x = 170;
        int baseY = 180;
        int[] colors = {16696652, 16774032, 16777215};
        for (int row = 0; row < visibleRows; row++) {
            if (selected != -1 && selected - offset == row) {
                colorIndex = 0;
            }
            if (selected - offset != row) {
                colorIndex = 1;
            }
            graphics.setColor(colors[colorIndex]);
            if (row + offset < visibleRows) {
                if (texts[row + offset] != null) {
                    painter.drawString(graphics, texts[row + offset], x, baseY + row * 18, 3);
                } else {
                    texts[row + offset] = "无";
                    painter.drawString(graphics, texts[row + offset], x, baseY + row * 18, 3);
                }
            }
        }
    }

    /**
     * Runs its own frame loop until back is pressed. It shows the hero's items in a two-column
     * grid, with at most six entries in the visible slice and the selected item's description
     * cycling in a bar. OK opens a two-choice menu that shows the item's next-level power or
     * next-level description.
     */
    private static void drawItemPage(Graphics graphics, Hero hero) {
        int cardX = 52;
        int cardY = 100;
        int cardW = 120;
        int cardH = 37;
        int selectedItem = 0;
        int unused2 = 0;
        int scroll = 0;
        Item[] list = hero.getItems();
        int frame = 0;
        int[] colors = {16696652, 16774032, 16777215};
        int done = 0;
        while (done == 0) {
            ++frame;
            KeyInput.pollKeys();
            drawPanelFrame(graphics, 0, 0, 176, 208);
            drawTabBar(graphics, null, 0);
            drawItemCard(graphics, cardX, cardY, cardW, cardH, hero, false);
            int unused4 = 0;
            // The slice ends at six past scroll or at the end of the list. For example, scroll 4
            // with 7 items gives end 7 and three slots.
            int end = scroll + 6 > list.length ? list.length : scroll + 6;
            String[] names = new String[end - scroll];
            String[] descs = new String[end - scroll];
            // The clamp at the top of each frame pulls back a cursor that the two-step moves below
            // pushed past either end. It must stay before any indexing of list.
            selectedItem = GameUtil.clamp(selectedItem, 0, list.length - 1);
            String[] wrapped = null;
            // The description is wrapped only when the visible slice is non-empty, which also
            // means list has a selectable entry.
            if (descs != null && descs.length > 0) {
                wrapped = GameUtil.splitLines(list[selectedItem].description, '|', panelWidth - 25);
            }
            if (descs != null) {
                int barY = panelY2 + panelHeight - 30;
                graphics.setColor(3748391);
                drawCyclingLabels(graphics, frame, wrapped, panelX2 + 2, barY + 25, panelWidth - 4, 25);
            }
            for (int index = 0; index < names.length; ++index) {
                if (list[index] != null) {
                    names[index] = list[index].name;
                }
                int colorIndex;
                if (index + scroll == selectedItem) {
                    colorIndex = 0;
                } else {
                    colorIndex = 1;
                }
                graphics.setColor(colors[colorIndex]);
                if (scroll + index < list.length) {
                    // two entries per row
                    int cellX = cardX - 10 + 80 * (index % 2);
                    // Worked example for index 3: column 1 and row 1 put the icon at (122, 188)
                    // and the name at (172, 195).
                    int cellY = cardY + 60 + 28 * (index / 2);
                    int textX = cardX + 40 + 80 * (index % 2);
                    int textY = cardY + 67 + 28 * (index / 2);
                    drawIcon(getIconIndex(2, list[index + scroll]), cellX, cellY);
                    painter.drawString(graphics, list[index + scroll].name, textX, textY - scrollY, 3);
                }
            }
            // scroll moves one grid row (two entries) at a time until the selection lies in
            // [scroll, scroll + 4). For example, selection 5 with scroll 0 ends at scroll 2. This
            // runs after drawing, so the new window shows on the next frame.
            if (selectedItem < scroll) {
                for (; selectedItem < scroll; scroll -= 2) {
                }
            } else if (selectedItem >= scroll + 4) {
                for (; selectedItem >= scroll + 4; scroll += 2) {
                }
            }
            // Keys 64 and 4 step one entry. Keys 1 and 16 step two entries, which is one grid row.
            if (KeyInput.isKeyPressed(64)) {
                if (selectedItem > 0) {
                    --selectedItem;
                }
            } else if (KeyInput.isKeyPressed(4)) {
                if (selectedItem < list.length - 1) {
                    ++selectedItem;
                }
            } else if (KeyInput.isKeyPressed(1)) {
                if (selectedItem > 0) {
                    selectedItem -= 2;
                }
            } else if (KeyInput.isKeyPressed(16)) {
                if (selectedItem < list.length - 1) {
                    selectedItem += 2;
                }
            } else if (KeyInput.isBackPressed()) {
                done = 1;
            } else if (KeyInput.isOkPressed() && list.length != 0) {
                // Any result other than 0 or 1 leaves the page unchanged.
                switch (showSelectMenu(graphics, null, new String[]{"下级威力", "下级描述"}, true, false)) {
                    case 0:
                        showItemInfo(graphics, list[selectedItem].name, list[selectedItem].nextPower);
                        break;
                    case 1:
                        showItemInfo(graphics, list[selectedItem].name, list[selectedItem].nextDescription);
                        break;
                    default:
                        break;
                }
            }
            // Every frame loop here ends in this order: release keys, flush, wait for the next
            // frame.
            KeyInput.releaseKeys();
            painter.flushGraphics();
            Engine.waitFrame();
        }
    }

    /**
     * Tabs 5 and 6 show only the outlined text centred at x 120. Any other value draws the five
     * 26x13 tabs from u_12.png, using the top strip for the active tab and the bottom strip for
     * the rest. Each tab's x works out to panelX + 31 * index + 12, so tab 2 sits at panelX + 74.
     */
    private static void drawTabBar(Graphics graphics, String text, int tab) {
        int unused1 = 15;
        int unused2 = 18;
        int tabW = 26;
        int tabH = 13;
        Image image = Engine.loadImage("/u_12.png");
        int y = panelY + 18;
        if (tab == 5 || tab == 6) {
            GameUtil.drawOutlinedString(graphics, text, 120, y + tabH / 2 - scrollY + offsetY - 3, 0, 16777215, 3);
            return;
        }
        int offset = 0;
        for (int index = 0; index < 5; ++index) {
            int x = panelX + index * (tabW + 5) + 15 + tabW / 2 - (tabW - 10);
            if (index == tab) {
                painter.drawRegion(image, tabW * index, 0, tabW, tabH, 0, x, panelY + 18 - offset, 0);
                continue;
            }
            painter.drawRegion(image, tabW * index, tabH, tabW, tabH, 0, x, panelY + 18 - offset, 0);
        }
    }

    /**
     * Mirrors one 26x26 corner image into four quadrants, forming a 52x52 frame whose top-left is
     * (x, y).
     */
    private static void drawCornerFrame(Graphics graphics, int x, int y) {
        Image image = Engine.loadImage("/u_16.png");
        int width = 26;
        int height = 26;
        painter.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
        KeyInput painter1 = painter;
        KeyInput painter2 = painter;
        painter1.drawRegion(image, 0, 0, width, height, KeyInput.flipTransform(true, false), x + width, y, 0);
        KeyInput painter3 = painter;
        KeyInput painter4 = painter;
        painter3.drawRegion(image, 0, 0, width, height, KeyInput.flipTransform(false, true), x, y + height, 0);
        KeyInput painter5 = painter;
        KeyInput painter6 = painter;
        painter5.drawRegion(image, 0, 0, width, height, KeyInput.flipTransform(true, true), x + width, y + height, 0);
    }

    /**
     * Moves the shared static cursor lastX through heroes, with a two-row window starting at
     * lastY. It returns lastX on OK and -1 on back. Keys 64 or 4 also close it with -1. Because
     * lastX and lastY are static, the position carries over between calls and is shared with
     * runListMenu.
     */
    private static int selectItem(Graphics graphics, Hero[] heroes) {
        int unused = 0;
        int maxVisible = 2;
        int result = -1;
        int done = 0;
        while (done == 0) {
            KeyInput.pollKeys();
            KeyInput painter1 = painter;
            if (KeyInput.isOkPressed()) {
                result = lastX;
                done = 1;
            } else {
                KeyInput painter2 = painter;
                if (KeyInput.isBackPressed()) {
                    done = 1;
                } else if (KeyInput.isKeyPressed(1)) {
                    if (lastX > 0) {
                        --lastX;
                        // Keeps the window start at or above the cursor.
                        if (lastX < lastY) {
                            --lastY;
                        }
                    }
                } else if (KeyInput.isKeyPressed(16)) {
                    // Down is ignored while the cursor is -1 or on the last hero.
                    if (lastX > -1 && lastX < heroes.length - 1) {
                        ++lastX;
                        // Keeps the cursor within the two visible rows.
                        if (lastX >= lastY + maxVisible) {
                            ++lastY;
                        }
                    }
                } else {
                    KeyInput painter3 = painter;
                    KeyInput painter4 = painter;
                    if (!KeyInput.isKeyPressed(64)) {
                        KeyInput painter5 = painter;
                        KeyInput painter6 = painter;
                        if (KeyInput.isKeyPressed(4)) {
                            done = 1;
                        }
                    } else {
                        done = 1;
                    }
                }
            }
            KeyInput painter7 = painter;
            KeyInput.releaseKeys();
            drawItemDetail(graphics, lastX, lastY, heroes);
            painter.flushGraphics();
            Engine.waitFrame();
        }
        return result;
    }

    /**
     * Draws two hero cards 85 pixels apart. The selected card is drawn in its selected form, and
     * its experience is shown as "current/needed". expTable is indexed by the hero's level, so it
     * needs an entry for every reachable level.
     */
    private static void drawItemDetail(Graphics graphics, int selected, int offset, Hero[] heroes) {
        drawPanelFrame(graphics, 0, 0, 176, 208);
        drawTabBar(graphics, null, 0);
        Image image = Engine.loadImage("/u_15.png");
        int rowSpacing = 85;
        int count = heroes.length;
        int rowCount = 2;
        int unused2 = 0;
        int unused3 = 0;
        int x = 52;
        int y = 100;
        int width = 120;
        int height = 37;
        drawCornerFrame(graphics, x, y);
        for (int row = 0; row < rowCount; ++row) {
            if (selected != -1 && selected - offset == row) {
                drawItemCard(graphics, x, y + row * 85, width, height, heroes[row + offset], true);
                drawDigitString(graphics, 2, 0,
                        toGlyphIndices(new StringBuffer().append(String.valueOf(heroes[row + offset].experience))
                                .append('/').append(String.valueOf(Engine.expTable[heroes[row + offset].level]))
                                .toString()), panelX2 + 10, panelY2 + panelHeight + 8, 0);
            } else if (row + offset < count && heroes[row + offset] != null) {
                drawItemCard(graphics, x, y + row * 85, 0, 0, heroes[row + offset], false);
            }
            graphics.drawImage(image, panelX2 + 95, panelY2 + panelHeight + 2, 0);
            drawDigitString(graphics, 2, 0, toGlyphIndices(String.valueOf(Engine.gameState.gold)), panelX2 + 112,
                    panelY2 + panelHeight + 8, 0);
        }
    }

    /**
     * In mode 5, itemList.length rows are drawn; other modes draw five. Modes 0 and 1 shift the
     * column 30 pixels right. Modes 2, 3, 4 and 6 also draw descs as digit glyphs to the right of
     * the names. The selected row gets the highlighted label box, and the other rows get the plain
     * one.
     */
    private static void drawItemList(Graphics graphics, int selected, int offset, byte[] icons, String[] names,
            String[] descs, int mode, int scroll, boolean[] flags) {
        int unused1 = 20;
        int unused2 = 20;
        int unused3 = 66;
        int unused4 = 34;
        int unused5 = 26;
        int length = names.length;
        int x = panelX + 18;
        int count = mode == 5 ? itemList.length : 5;
        int descX = x + 85;
        int adjust = 1;
        if (mode == 0 || mode == 1) {
            x += 30;
        }
        int[] colors = {16696652, 16774032, 16777215};
        for (int row = 0; row < count; ++row) {
            int rowY = panelY + 26 * row + 44;
            int textBaseY = rowY + 10;
            int colorIndex = 0;
            if (selected != -1 && selected - offset == row) {
                colorIndex = 1;
                drawLabelBox(graphics, x - 10, rowY, 95, 28, names[row + offset], true, 0);
            }
            // In mode 5, the first row uses the third colour index when it is selected, and it is
            // always drawn with its own fixed colour.
            if (mode == 5 && row == 0 && selected == 0) {
                colorIndex = 2;
            }
            if (row + offset < length) {
                if (row == 0 && mode == 5) {
                    graphics.setColor(14540253);
                } else {
                    graphics.setColor(colors[colorIndex]);
                }
                if (names[row + offset] != null) {
                    if (icons != null) {
                        drawIcon(icons[row + offset], x, rowY + 4);
                    }
                    if (colorIndex != 1) {
                        drawLabelBox(graphics, x - 10, rowY, 95, 28, names[row + offset], false, 0);
                    }
                }
                if (mode == 2 || mode == 3 || mode == 6 || mode == 4) {
                    drawDigitString(graphics, 1, 0, toGlyphIndices(descs[row + offset]), descX + 17, rowY + 8, 2);
                }
            }
        }
        // bit 2: more entries above, bit 4: more entries below
        int arrowBits = 0;
        if (offset > 0) {
            arrowBits |= 2;
        }
        if (offset + count < length) {
            arrowBits |= 4;
        }
        // Over a six-frame cycle the offset runs 0, 1, 2, 2, 1, 0, and the height shrinks by twice
        // that. For example, five rows at phase 2 give y = panelY2 + 1 and height 146.
        int phase = scroll % 6;
        if (phase < 3) {
            drawCheckIcons(graphics, 0, panelY2 + phase - adjust, 240, 26 * count + 20 - phase * 2, arrowBits, false);
        } else {
            drawCheckIcons(graphics, 0, panelY2 + 5 - phase - adjust, 240, 26 * count + 20 - (5 - phase) * 2,
                    arrowBits, false);
        }
    }

    /**
     * Kind 0 maps slots 0 to 4 onto the same icon index. Kind 1 gives 6 for type 1 and 5
     * otherwise. Kind 2 maps types 0, 1 and 2 to 7, 8 and 9. Any unmatched case returns -1 cast to
     * a byte.
     */
    private static byte getIconIndex(int kind, Item item) {
        int index = -1;
        if (kind == 0) {
            if (item.slot == 0) {
                index = 0;
            } else if (item.slot == 1) {
                index = 1;
            } else if (item.slot == 4) {
                index = 4;
            } else if (item.slot == 3) {
                index = 3;
            } else if (item.slot == 2) {
                index = 2;
            }
        } else if (kind == 1) {
            if (item.type == 1) {
                index = 6;
            } else {
                index = 5;
            }
        } else if (kind == 2) {
            if (item.type == 0) {
                index = 7;
            } else if (item.type == 1) {
                index = 8;
            } else if (item.type == 2) {
                index = 9;
            }
        }
        return (byte) index;
    }

    /**
     * Icons are 14x14 cells in a single row of u_13.png and are drawn inset by 2 pixels. For
     * example, index 7 reads from source x 98.
     */
    public static void drawIcon(int index, int x, int y) {
        Image image = Engine.loadImage("/u_13.png");
        int size = 14;
        int unused1 = 2;
        int unused2 = 2;
        painter.drawRegion(image, index * 14, 0, 14, 14, 0, x + 2, y + 2, 0);
    }

    /**
     * Uses the static cursor lastX with window start lastY, showing four rows (itemList.length in
     * mode 5). It returns lastX on OK and -1 on back. Keys 64 or 4 also return -1, except in modes
     * 0, 1 and 6, where they are ignored. Up and down use key repeat, so holding a key keeps
     * moving.
     */
    private static int runListMenu(Graphics graphics, byte[] icons, String[] names, String[] descs, int mode,
            String[] details, boolean[] flags) {
        int visibleRows = mode == 5 ? itemList.length : 4;
        int result = -1;
        int scroll = 0;
        String[] wrapped = null;
        if (details.length > 0) {
            // lastX must already index details here. Callers trim the cursor to the list before
            // calling.
            wrapped = GameUtil.splitLines(details[lastX], '|', panelWidth - 25);
        }
        int done = 0;
        while (done == 0) {
            KeyInput.pollKeys();
            KeyInput painter1 = painter;
            handleKeys:
            {
                if (KeyInput.isOkPressed()) {
                    result = lastX;
                    done = 1;
                } else {
                    KeyInput painter2 = painter;
                    if (KeyInput.isBackPressed()) {
                        done = 1;
                    } else if (KeyInput.isKeyRepeated(1)) {
                        if (lastX > 0) {
                            --lastX;
                            if (lastX < lastY) {
                                --lastY;
                            }
                            // A new selection rewraps its details and restarts the cycling
                            // animation from zero.
                            if (details.length > 0) {
                                wrapped = GameUtil.splitLines(details[lastX], '|', panelWidth - 25);
                            }
                            scroll = 0;
                        }
                    } else if (KeyInput.isKeyRepeated(16)) {
                        if (lastX > -1 && lastX < names.length - 1) {
                            ++lastX;
                            if (lastX >= lastY + visibleRows) {
                                ++lastY;
                            }
                            if (details.length > 0) {
                                wrapped = GameUtil.splitLines(details[lastX], '|', panelWidth - 25);
                            }
                            scroll = 0;
                        }
                    } else {
                        KeyInput painter4 = painter;
                        KeyInput painter5 = painter;
                        if (!KeyInput.isKeyPressed(64)) {
                            KeyInput painter6 = painter;
                            KeyInput painter7 = painter;
                            if (!KeyInput.isKeyPressed(4)) {
                                break handleKeys;
                            }
                        }
                        if (mode != 1 && mode != 0 && mode != 6) {
                            done = 1;
                        }
                    }
                }
            }
            KeyInput painter3 = painter;
            KeyInput.releaseKeys();
            switch (mode) {
                case 6:
                    Image image = Engine.loadImage("/u_15.png");
                    drawButtonBackground(graphics, panelX, panelY, 240 - panelX * 2, 208, 0);
                    drawTabBar(graphics, Engine.discountCards > 1 ? "当前折扣7折" : "您没有打折卡", 5);
                    graphics.drawImage(image, panelX2 + 55, panelY2 + panelHeight + 20, 0);
                    drawDigitString(graphics, 2, 0, toGlyphIndices(String.valueOf(Engine.gameState.gold)),
                            panelX2 + 75, panelY2 + panelHeight + 25, 0);
                    break;
                case 2:
                    drawPanelFrame(graphics, 0, 0, 176, 208);
                    drawTabBar(graphics, null, 1);
                    break;
                case 0:
                case 1:
                    drawPanelFrame(graphics, 0, 0, 176, 208);
                    drawTabBar(graphics, null, 0);
                    break;
                case 4:
                    drawPanelFrame(graphics, 0, 0, 176, 208);
                    drawTabBar(graphics, null, 3);
                    break;
                case 5:
                    drawTabBar(graphics, null, 4);
                    break;
                case 3:
                    drawPanelFrame(graphics, 0, 0, 176, 208);
                    drawTabBar(graphics, null, 2);
                    break;
            }
            // scroll advances once per frame and drives both the frame wobble and the label
            // cycling.
            drawItemList(graphics, lastX, lastY, icons, names, descs, mode, scroll++, flags);
            if (details != null) {
                int barY = panelY2 + panelHeight - 30;
                graphics.setColor(3748391);
                drawCyclingLabels(graphics, scroll, wrapped, panelX2 + 2, barY + 25, panelWidth - 4, 25);
            }
            painter.flushGraphics();
            Engine.waitFrame();
        }
        return result;
    }

    /**
     * The equipment list is rebuilt on every pass because equipping or selling can change it. The
     * loop ends only when the list menu returns -1.
     */
    private static void runUseMenu(Graphics graphics) {
        int done = 0;
        while (done == 0) {
            Item[] list = Engine.gameState.getEquipment(new int[]{0, 1, 4, 3, 2});
            String[] names = new String[list.length];
            String[] descs = new String[list.length];
            String[] details = new String[list.length];
            byte[] icons = new byte[list.length];
            for (int index = 0; index < list.length; ++index) {
                icons[index] = getIconIndex(0, list[index]);
                names[index] = list[index].name;
                descs[index] = String.valueOf(list[index].price);
                details[index] = list[index].description;
            }
            // keep the cursor inside the (possibly shrunk) list
            while (lastX >= names.length) {
                --lastX;
                // lastY drops along with lastX so the window still contains the cursor. On an
                // empty list the cursor ends at -1 and lastY at 0.
                lastY = Math.max(0, lastY - 1);
            }
            int picked = runListMenu(graphics, icons, names, descs, 2, details, null);
            if (picked >= 0) {
                Item item = list[picked];
                switch (showSelectMenu(graphics, null, actionLabels, true, false)) {
                    case 0:
                        Hero hero = selectCharacter(graphics);
                        int[] stats = getFullStats(item);
                        if (hero != null) {
                            // A refusal from canUse shows the hero's message and skips the
                            // comparison.
                            if (!hero.canUse(0, item)) {
                                drawPopup(graphics, hero.message, -1, 2);
                                break;
                            }
                            drawEquipCompare(graphics, stats, true, hero, item, false);
                            break;
                        }
                        break;
                    case 1:
                        showTradeDialog(graphics, 0, item);
                        break;
                }
                continue;
            }
            done = 1;
        }
    }

    /**
     * Works like runUseMenu, but for items of kinds 0, 2 and 3. count is read once from itemList,
     * before the loop.
     */
    private static void runItemMenu(Graphics graphics) {
        GameState gameState = Engine.gameState;
        int count = itemList.length;
        int done = 0;
        while (done == 0) {
            Item[] list = Engine.gameState.getItems(new int[]{0, 2, 3}, true);
            String[] names = new String[list.length];
            String[] descs = new String[list.length];
            String[] details = new String[list.length];
            byte[] icons = new byte[list.length];
            boolean[] flags = new boolean[list.length];
            for (int index = 0; index < list.length; ++index) {
                names[index] = list[index].name;
                descs[index] = String.valueOf(list[index].price);
                details[index] = list[index].description;
                icons[index] = getIconIndex(1, list[index]);
                // Flags are set only for types 0 and 2; they mark entries that are not enabled.
                // All other types keep false.
                if (list[index].type != 0 && list[index].type != 2) continue;
                flags[index] = !list[index].enabled;
            }
            while (lastX >= names.length) {
                --lastX;
                lastY = Math.max(0, lastY - 1);
            }
            int picked = runListMenu(graphics, icons, names, descs, 3, details, flags);
            if (picked >= 0) {
                Item item = list[picked];
                switch (showSelectMenu(graphics, null, itemActions, true, false)) {
                    case 0:
                        // items of this kind act on every hero that can use them
                        if (item.type == 0 && item.subType == 2) {
                            int found = 0;
                            boolean[] targets = new boolean[itemList.length];
                            for (int j = 0; j < itemList.length; ++j) {
                                if (itemList[j].canUse(1, item)) {
                                    found = 1;
                                    targets[j] = true;
                                }
                            }
                            if (found == 0) {
                                drawPopup(graphics, "不能使用!", -1, 2);
                                break;
                            }
                            // The snapshot covers every party member, not only the targets, so the
                            // bar animation compares the whole party. hp and sp are read through
                            // HeroStats, so every itemList entry must be a HeroStats or the cast
                            // throws.
                            int[][] before = new int[count][3];
                            for (int j = 0; j < count; ++j) {
                                before[j][0] = ((HeroStats) itemList[j]).hp;
                                before[j][1] = itemList[j].mp;
                                before[j][2] = ((HeroStats) itemList[j]).sp;
                            }
                            for (int j = 0; j < targets.length; ++j) {
                                if (!targets[j]) continue;
                                itemList[j].useItem(gameState, item);
                                itemList[j].restoreAmount = -1;
                            }
                            // Only one unit is removed, however many heroes it was applied to.
                            gameState.removeItem(item.id, 1);
                            int[][] after = new int[count][3];
                            for (int j = 0; j < count; ++j) {
                                after[j][0] = ((HeroStats) itemList[j]).hp;
                                after[j][1] = itemList[j].mp;
                                after[j][2] = ((HeroStats) itemList[j]).sp;
                            }
                            drawBarAnimation(graphics, before, after, itemList);
                            break;
                        }
                        if (item.type == 3) {
                            drawPopup(graphics, "当前物品不能用", -1, 2);
                            break;
                        }
                        Hero hero = selectCharacter(graphics);
                        if (item.type != 0) {
                            drawPopup(graphics, "当前物品不能用", -1, 2);
                            break;
                        }
                        // Cancelling the hero choice leaves the item in the inventory.
                        if (hero != null) {
                            if (!hero.canUse(1, item)) {
                                drawPopup(graphics, hero.message, -1, 2);
                                break;
                            }
                            int[][] beforeHero = new int[1][3];
                            for (int k = 0; k < beforeHero.length; ++k) {
                                beforeHero[k][0] = ((HeroStats) hero).hp;
                                beforeHero[k][1] = hero.mp;
                                beforeHero[k][2] = ((HeroStats) hero).sp;
                            }
                            hero.useItem(gameState, item);
                            hero.restoreAmount = -1;
                            int[][] afterHero = new int[1][3];
                            for (int k = 0; k < afterHero.length; ++k) {
                                afterHero[k][0] = ((HeroStats) hero).hp;
                                afterHero[k][1] = hero.mp;
                                afterHero[k][2] = ((HeroStats) hero).sp;
                            }
                            drawBarAnimation(graphics, beforeHero, afterHero, new Hero[]{hero});
                            // In the single-hero path the unit is removed only after a successful
                            // use and its animation.
                            gameState.removeItem(item.id, 1);
                            break;
                        }
                        break;
                    case 1:
                        // Type 3 items cannot be sold from this menu.
                        if (item.type == 3) {
                            drawPopup(graphics, "无法出售", -1, 2);
                            break;
                        }
                        showTradeDialog(graphics, 1, item);
                        break;
                }
                continue;
            }
            done = 1;
        }
    }
}
