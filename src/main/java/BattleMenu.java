/*
 * Static screens and drawing helpers for menus, dialogs, shops, the party panel and the battle
 * overlay, all painted through the shared painter onto a fixed 240x320 layout. Most screens are
 * blocking loops of the same shape: poll keys, react, clear keys, draw, flush the painter and
 * advance one frame with Engine.nextFrame, returning only when confirm or back ends them. Shared
 * static state ties the pieces together: text routines leave textColor, remainingWidth and
 * remainingHeight behind, the party tabs share listCursor and listTop, and partyMembers exists
 * only between copyParty and releaseParty. initLayout must run before the panel screens and the
 * main menu, and initBattle before any battle drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu {
    /**
     * Current drawing colour for tagged text. parseColorTag overwrites it whenever it parses a
     * '#RRGGBB' tag, even while only measuring, and drawPopup and drawSpeechBubble reset it to
     * black before they draw.
     */
    public static int textColor = 0;
    /**
     * 0xFFFFFF written in decimal; used as the one-pixel shadow drawn behind typed characters and
     * as the outline colour of highlighted labels.
     */
    public static int colorWhite = 16777215;
    /**
     * Pixels left on the current line of a text box. drawSpeechBubble and drawWrappedText set it
     * and count it down, and parseColorTag lowers it to just under one character on '|' to force a
     * wrap.
     */
    public static int remainingWidth = 0;
    /**
     * Pixels left in the current text box vertically, or in the current column for vertical text
     * in drawWrappedText. A '|' parsed in mode 1 drops it below one cell height.
     */
    public static int remainingHeight = 0;
    /**
     * Delay handed to Engine.pause when a speech bubble page is full. drawSpeechBubble sets it to
     * dispSpeed * 70 before using it, so a speed of 3 gives 210.
     */
    public static int pauseTime = 10000;
    /**
     * Copied from Engine.painter when this class is initialised, so a later reassignment of
     * Engine.painter is not seen here; moveCursorOrbit is the one place that flushes
     * Engine.painter directly.
     */
    public static KeyInput painter = Engine.painter;
    /**
     * Global vertical text offsets: most text positions subtract scrollY and add offsetY, so
     * changing them moves labels without moving the frames drawn around them.
     */
    public static int scrollY = 0;
    public static int offsetY = 0;

    /**
     * Panel geometry. All six values are 0 until initLayout runs; after that drawTabBar,
     * drawItemList, drawHeroCards and the shop and skill pages place their content from them.
     */
    private static int panelX = 0;
    private static int panelY = 0;
    private static int panelX2;
    private static int panelY2;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Main menu order: entry n is the action run when row n is confirmed and also the frame row
     * drawn from u_menu1.png. It stays null until initLayout.
     */
    private static byte[] menuActions;
    private static final String[] mainMenuLabels = {"初入江湖", "旧的回忆", "犹抱琵琶", "疑难杂症", "武林宝典", "QQ游戏中心", "退隐江湖", "精品游戏", "更多游戏", "更多精彩", "x6俱乐部"};
    /**
     * System menu rows; a row's index is exactly the case number handled in showSystemMenu.
     */
    private static final String[] optionLabels = {"双倍经验", "购买金钱", "打折卡片", "音乐开关", "即时存档", "读取游戏", "退出游戏"};
    /**
     * Party snapshot used by the panel and shop screens. copyParty fills it and releaseParty sets
     * it to null, so every reader must run between the two calls.
     */
    private static Hero[] partyMembers = new Hero[0];
    // acupointPositions, acupointNames and acupointManuals are parallel: entry i of each describes
    // the same one of the nine acupoints.
    private static final int[][] acupointPositions = {{121, 99}, {104, 120}, {124, 124}, {127, 143}, {112, 144}, {120, 162}, {111, 191}, {128, 209}, {122, 236}};
    private static final String[] acupointNames = {"百会", "巨骨", "璇玑", "曲池", "伏兔", "地机", "大都", "膻中", "脾关"};
    /**
     * Item ids of the manual that opens each acupoint; showUnlockMenu builds category 1 items from
     * them and matches owned items against them by id.
     */
    private static final short[] acupointManuals = {101, 102, 103, 104, 105, 106, 107, 108, 109};
    /**
     * Cursor and first visible row of selectMenuItem's five-row list.
     */
    private static int menuCursor = 0;
    private static int menuScroll = 0;
    private static int marginSmall = 2;
    private static int rowHeight = 18;
    private static int gapSize = 5;
    private static int maxWidth = 128 - rowHeight - 4 - 13;
    private static boolean dirty = false;
    /**
     * Cursor and first visible row shared by selectHero, runListMenu and the tab menus that trim
     * them to their list. runPanelLoop and runShop reset both to 0.
     */
    private static int listCursor;
    private static int listTop;
    /**
     * Options for a selected equipment entry in runEquipmentMenu: index 0 equips it on a hero,
     * index 1 sells it.
     */
    private static final String[] actionLabels = {"装备使用", "淘汰出售"};
    /**
     * Options for items and manuals: index 0 uses the entry, index 1 sells it.
     */
    private static final String[] itemActions = {"使用物品", "淘汰出售"};
    private static final String[] shopActionLabels = {"购买商品", "鉴赏神器", "退出商店"};
    // 装备编号按装备类型分组（下标即装备类型）
    public static final byte[][] equipmentTypes = {{}, {84}, {85}, {86}, {87}, {88}, {89}, {80}};
    /**
     * Created in initBattle and nulled in releaseBattle. selectBattleAction uses it, so it only
     * works between those two calls.
     */
    private static GameCanvas battleSprite;
    /**
     * Up to four active members chosen by initBattle and drawn as status slots by drawPartyBars.
     */
    private static Hero[] battleParty = new Hero[0];
    /**
     * Battle backdrop loaded by initBattle and tiled across the width by drawBackground, which
     * needs it to be non-null.
     */
    private static Image background;
    public static int coins = 0;
    /**
     * Text shown in the battle status strip by drawStatusMessage; set through showStatusMessage.
     */
    private static String statusMessage;
    /**
     * Six animation frames for one ring step: column 0 is the ring radius, column 1 an angle
     * offset that moveCursorOrbit multiplies by the step direction.
     */
    private static final short[][] orbitOffsets = {{26, 10}, {20, 30}, {15, 40}, {20, 0}, {26, -5}, {25, 0}};
    /**
     * Radius and start angle of the battle icon ring, in pixels and degrees. moveCursorOrbit
     * leaves them at its last frame's values, radius 25 and angle 90.
     */
    public static int ringRadius = 45;
    public static int ringAngle = 90;
    /**
     * Ring slot picked in selectBattleAction; it persists between calls.
     */
    public static int ringCursor = 0;
    private static final byte[][] gridOrder = {{4, 3, 1, 2}, {4, 3, 2, 0}, {4, 3, 0, 1}, {0, 4, 1, 2}, {3, 0, 1, 2}};
    // Sine of 0..90 degrees, scaled by 4096
    private static final short[] sineTable = {0, 72, 143, 215, 286, 357, 429, 500, 571, 641, 712, 782, 852, 922, 991, 1061, 1130, 1198, 1266, 1334, 1401, 1468, 1535, 1601, 1666, 1732, 1796, 1860, 1923, 1986, 2048, 2110, 2171, 2231, 2291, 2350, 2408, 2466, 2522, 2578, 2633, 2688, 2741, 2794, 2846, 2897, 2947, 2996, 3044, 3092, 3138, 3184, 3228, 3272, 3314, 3356, 3396, 3436, 3474, 3511, 3548, 3583, 3617, 3650, 3682, 3713, 3742, 3771, 3798, 3824, 3849, 3873, 3896, 3918, 3938, 3957, 3975, 3992, 4007, 4021, 4034, 4046, 4057, 4066, 4074, 4081, 4087, 4091, 4094, 4096, 4096};
    private static boolean isPaused = false;
    /**
     * Shake axes set by setShakeMode and read by drawBackground.
     */
    private static boolean shakeVertical = false;
    private static boolean shakeHorizontal = false;
    /**
     * Frames left in a flash: startFlash sets it to twice the flash count and drawBackground
     * decrements it once per call.
     */
    private static int flashTimer = 0;
    private static int flashColor = 0;
    private static final int[][] layoutTable = {{10, 22, -100, 84, 30, 4, 6}, {40, 50, 240, 44, -30, 16, 5}, {62, 74, 240, 256, -30, -20, 5}, {82, 84, 70, 74, 0, 0, 6}, {84, 87, 70, 74, 0, 0, 5}, {87, 89, 70, 74, 0, 0, 5}, {89, 500, 70, 74, 0, 0, 0}};

    /**
     * One row per particle holding x, y, x step and y step as shorts. initParticles allocates it
     * and clearParticles drops it.
     */
    private static short[][] particles;
    /**
     * Number of live particles; updateParticles loops this many times, so it must match the array
     * built by initParticles.
     */
    private static int particleCount = 20;
    private static int particleType = 0;
    /**
     * Pixel offset of the particle's 10x10 cell inside u_lizi.png.
     */
    private static int particleCellX = 0;
    private static int particleCellY = 0;
    private static int lineSpacing = 2;
    private static int contentHeight = 18 + 2;

    /**
     * Returns the pixel width of text as drawn with drawChar plus mode extra pixels after each
     * glyph, leaving out tag characters. For example 'ab' with glyph widths 6 and 7 and mode 1
     * gives 7 + 8 = 15, and '#FF0000a' counts only the 'a'. drawPopup passes mode 1 because it
     * advances X by charWidth + 1.
     */
    public static int measureText(Graphics graphics, String text, int mode) {
        // A null text measures 0 rather than failing, so callers can centre on it.
        if (text == null)
            return 0;
        int lineHeight = graphics.getFont().getHeight() + 2;
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            int charWidth = graphics.getFont().charWidth(text.charAt(i));
            // Measuring has side effects. A '|' sets remainingWidth to charWidth-1 and a '#' tag
            // changes textColor, exactly as during drawing.
            int consumed = parseColorTag(text, 0, charWidth, lineHeight, i);
            if (consumed != 0) {
                // The loop's own i++ supplies the last step, so a 7-character colour tag advances
                // i by 7 in total.
                i += consumed - 1;
            } else {
                total += charWidth + mode;
            }
        }
        return total;
    }

    // '|' forces a break, '#RRGGBB' sets the text color; returns the number of characters consumed
    private static int parseColorTag(String text, int mode, int charWidth, int lineHeight, int pos) {
        // Returns 0 for an ordinary character, 1 for '|' and 7 for a colour tag, so callers skip
        // that many characters and draw nothing for them.
        int consumed = 0;
        char ch = text.charAt(pos);
        if (ch == '|') {
            // In mode 0 the line is left less room than one more character needs, so the next one
            // starts a new line; otherwise the column is left less room than one more line.
            if (mode == 0) {
                remainingWidth = charWidth - 1;
            } else
                remainingHeight = lineHeight - 1;
            consumed = 1;
        } else if (ch == '#') {
            // The six characters after '#' are read as a hex colour, so '#00FF00' sets 0x00FF00. A
            // '#' fewer than seven characters from the end of the text throws
            // StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
            textColor = Integer.parseInt(text.substring(pos + 1, pos + 7), 16);
            consumed = 7;
        }
        return consumed;
    }

    /**
     * Turns text into frame indices of a digit glyph strip for drawDigitString: space is frame 0,
     * '0'..'9' are frames 1..10, '/' is 11, '+' 12, '-' 13, and three CJK characters are frames 14
     * to 16. '12/5' becomes {2, 3, 11, 6}. Any other character goes through the default
     * arithmetic, so text passed here should hold only these characters.
     */
    public static byte[] toGlyphIndices(String text) {
        byte[] glyphs = new byte[text.length()];
        for (int index = 0; index < glyphs.length; index++) {
            char ch = text.charAt(index);
            switch (ch) {
                case ' ':
                    glyphs[index] = 0;
                    break;
                case '+':
                    glyphs[index] = 12;
                    break;
                case '-':
                    glyphs[index] = 13;
                    break;
                case '/':
                    glyphs[index] = 11;
                    break;
                case '和':
                    glyphs[index] = 15;
                    break;
                case '避':
                    glyphs[index] = 16;
                    break;
                case '闪':
                    glyphs[index] = 14;
                    break;
                default:
                    // Digits map to ch - '0' + 1, so '0' is frame 1 and '9' is frame 10.
                    glyphs[index] = (byte) (ch - '0' + 1);
                    break;
            }
        }
        return glyphs;
    }


    /**
     * Draws the large panel used by the party tabs: nested colour rectangles, then a tiled header
     * strip and footer strip cut from u_1.png. Because screenWidth is fixed at 240, the 176 branch
     * is skipped and the position is always replaced by (15, 40) with a 210-pixel header span,
     * whatever x and y the caller passes.
     */
    private static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
        int screenWidth = 240;
        int screenHeight = 320;
        if (screenWidth == 176) {
            x = -17;
            y = -27;
        }
        if (screenWidth > 176) {
            screenWidth = 210;
            x = 15;
            y = 40;
        }
        // Five fills from the outer border inward, starting at (x + 17, y + 26), each smaller than
        // the one before so a stepped border remains.
        graphics.setColor(3489584);
        graphics.fillRect(x + 17, y + 26, width, height + 2);
        graphics.setColor(10395518);
        graphics.fillRect(x + 18, y + 28, width - 2, height - 2);
        graphics.setColor(9339758);
        graphics.fillRect(x + 22, y + 29, width - 10, height - 4);
        graphics.setColor(11184010);
        graphics.fillRect(x + 23, y + 30, width - 12, height - 6);
        graphics.setColor(9339758);
        graphics.fillRect(x + 24, y + 31, width - 14, height - 8);
        if (screenWidth > 176) {
            // Header: a left cap at (x, y), a mirrored right cap placed at x + screenWidth, and 79
            // two-pixel strips covering x + 26 to x + 184 between them.
            Image image = Engine.loadImage("/u_1.png");
            painter.drawRegion(image, 0, 0, 26, 28, KeyInput.getTransform(false, false), x, y, 20);
            painter.drawRegion(image, 0, 0, 26, 28, KeyInput.getTransform(true, false), x + screenWidth, y, 24);
            for (int k = 0; k < 79; k++) {
                painter.drawRegion(image, 26, 0, 2, 28, KeyInput.getTransform(false, false), x + 26 + 2 * k, y, 20);
            }
            // Footer at y + 223: two mirrored 22x13 caps and 23 seven-pixel strips starting at x +
            // 24.
            painter.drawRegion(image, 3, 83, 22, 13, KeyInput.getTransform(false, false), x + 3, y + 223, 20);
            painter.drawRegion(image, 3, 83, 22, 13, KeyInput.getTransform(true, false), x - 3 + screenWidth, y + 223, 24);
            for (int k = 0; k < 23; k++) {
                painter.drawRegion(image, 33, 83, 7, 13, KeyInput.getTransform(false, false), x + 3 + 21 + k * 7, y + 223, 20);
            }
        }
    }

    /**
     * Fills a box with the style 1 background and a two-pixel outline: the whole 240x320 screen,
     * or the inset 210x260 box at (15, 40) when scaled. fill adds the corner ornaments four pixels
     * inside the outline.
     */
    private static void drawBorderBox(Graphics graphics, boolean fill, boolean scaled) {
        int x = 0;
        int y = 0;
        int width = 240;
        int height = 320;
        if (scaled && width > 176) {
            x = 15;
            y = 40;
            width = 210;
            height = 260;
        }
        drawButtonBackground(graphics, x, y, width, height, 1);
        graphics.setColor(7612435);
        graphics.drawRect(x + 0, y + 0, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        if (fill)
            drawCornerDecor(graphics, x + 4, y + 4, width - 8, height - 8, true, true, true);
    }

    /**
     * Draws a panel background in one of three styles: 0 is a nine-slice from u_11.png with 12x14
     * corners and 4-pixel edges, 1 a nine-slice from u_6.png with 7x7 corners and 3-pixel edges,
     * and 2 four nested flat rectangles. Any other style draws nothing. Edges are tiled one pixel
     * at a time, so the number of drawRegion calls grows with width plus height.
     */
    public static void drawButtonBackground(Graphics graphics, int x, int y, int width, int height, int style) {
        switch (style) {
            case 0: {
                Image image = Engine.loadImage("/u_11.png");
                int cornerW = 12;
                int cornerH = 14;
                graphics.setColor(10653806);
                // The flat interior is filled first so the corners and edges drawn afterwards
                // overlap its border.
                graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, 0, x, y, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(true, false), x + width - cornerW, y, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(false, true), x, y + height - cornerH, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(true, true), x + width - cornerW, y + height - cornerH, 0);
                // Top and bottom edges span the width minus both corners; a width under 24 draws
                // no edge strips at all.
                for (int k = 0; k < width - cornerW * 2; k++) {
                    painter.drawRegion(image, 12, 0, 1, 4, 0, x + cornerW + k, y, 0);
                    painter.drawRegion(image, 12, 0, 1, 4, KeyInput.getTransform(false, true), x + cornerW + k, y + height - 4, 0);
                }
                for (int k = 0; k < height - cornerH * 2; k++) {
                    painter.drawRegion(image, 0, 14, 4, 1, 0, x, y + cornerH + k, 0);
                    painter.drawRegion(image, 0, 14, 4, 1, KeyInput.getTransform(true, false), x + width - 4, y + cornerH + k, 0);
                }
                break;
            }
            case 1: {
                Image image = Engine.loadImage("/u_6.png");
                int cornerW = 7;
                int cornerH = 7;
                graphics.setColor(16378543);
                graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, 0, x, y, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(true, false), x + width - cornerH, y, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(false, true), x, y + height - cornerH, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(true, true), x + width - cornerW, y + height - cornerH, 0);
                for (int k = 0; k < width - cornerW * 2; k++) {
                    painter.drawRegion(image, 7, 0, 1, 3, 0, x + cornerW + k, y, 0);
                    painter.drawRegion(image, 7, 0, 1, 3, KeyInput.getTransform(false, true), x + cornerW + k, y + height - 3, 0);
                }
                for (int k = 0; k < height - cornerH * 2; k++) {
                    painter.drawRegion(image, 0, 7, 3, 1, 0, x, y + cornerH + k, 0);
                    painter.drawRegion(image, 0, 7, 3, 1, KeyInput.getTransform(true, false), x + width - 3, y + cornerH + k, 0);
                }
                break;
            }
            // Each rectangle of style 2 is inset one pixel per side, leaving a three-pixel border
            // around the innermost fill.
            case 2:
                graphics.setColor(2899729);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(16569530);
                graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
                graphics.setColor(15512971);
                graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
                graphics.setColor(12751410);
                graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                break;
        }
    }

    /**
     * Draws nested rounded outlines, one per colour, with colors[0] outermost at inset 0 and the
     * last colour innermost. With fill set, the inside is filled with the last colour from inset
     * colors.length, so three colours leave a 3-pixel border; runEquipmentPanel passes ten.
     */
    private static void drawRoundedFrame(Graphics graphics, int x, int y, int width, int height, int[] colors, boolean fill) {
        for (int k = colors.length - 1; k >= 0; k--) {
            graphics.setColor(colors[k]);
            // Outlines are drawn from the innermost outward, and the single-pixel drawLine calls
            // fill the notch in each rounded corner.
            graphics.drawRoundRect(x + k, y + k, width - k * 2 - 1, height - k * 2 - 1, 2, 2);
            graphics.drawLine(x + k + 1, y + k + 1, x + k + 1, y + k + 1);
            graphics.drawLine(x - k + width - 2, y + k + 1, x - k + width - 2, y + k + 1);
            graphics.drawLine(x + k + 1, y - k + height - 2, x + k + 1, y - k + height - 2);
            graphics.drawLine(x - k + width - 2, y - k + height - 2, x - k + width - 2, y - k + height - 2);
        }
        if (fill) {
            graphics.setColor(colors[colors.length - 1]);
            graphics.fillRect(x + colors.length, y + colors.length, width - colors.length * 2, height - colors.length * 2);
        }
    }

    /**
     * Draws the left and/or right half of u_14.png in the bottom corners of the given box, 3
     * pixels in from the side and the bottom.
     */
    public static void drawCornerDecor(Graphics graphics, int x, int y, int width, int height, boolean left, boolean right, boolean middle) {
        Image image = Engine.loadImage("/u_14.png");
        int halfWidth = image.getWidth() / 2;
        int imageHeight = image.getHeight();
        if (left)
            painter.drawRegion(image, 0, 0, halfWidth, imageHeight, KeyInput.getTransform(false, false), x + 3, y - 3 + height - imageHeight, 0);
        if (right)
            painter.drawRegion(image, halfWidth, 0, halfWidth, imageHeight, 0, x - 3 + width - halfWidth, y - 3 + height - imageHeight, 0);
    }

    /**
     * Draws both halves of u_14.png along the box's bottom, on the given graphics rather than
     * through painter. For the 128x128 dialog at (56, 96) the pieces land at (70, 201) and (156,
     * 201).
     */
    public static void drawSideArrows(Graphics graphics, int x, int y, int width, int height) {
        Image image = Engine.loadImage("/u_14.png");
        int halfWidth = image.getWidth() / 2;
        int imageHeight = image.getHeight();
        int inset = 14;
        x += inset;
        width -= 42;
        height -= 23;
        graphics.drawRegion(image, 0, 0, halfWidth, imageHeight, 0, x, y + height, 0);
        graphics.drawRegion(image, halfWidth, 0, halfWidth, imageHeight, 0, x + width, y + height, 0);
    }

    /**
     * Draws scroll hints chosen by flag bits: 2 up, 4 down, 8 left, 16 right. A height of 0 places
     * the up and down arrows inline beside a value, as in the trade dialog's count; otherwise they
     * are centred on the top and bottom edges of the box.
     */
    private static void drawScrollArrows(Graphics graphics, int x, int y, int width, int height, int flags, boolean alt) {
        Image image;
        if (alt)
            image = Engine.loadImage("/u_17.png");
        else
            image = Engine.loadImage("/u_17.png");
        int halfWidth = image.getWidth() / 2;
        int imageHeight = image.getHeight();
        if ((flags & 2) != 0)
            if (height == 0)
                painter.drawRegion(image, 0, 0, halfWidth, imageHeight, KeyInput.getTransform(false, false), x, y - 2, 0);
            else
                painter.drawRegion(image, 0, 0, halfWidth, imageHeight, KeyInput.getTransform(false, false), x + (width - 9) / 2, y, 0);
        if ((flags & 4) != 0)
            if (height == 0)
                painter.drawRegion(image, 0, 0, halfWidth, halfWidth, KeyInput.getTransform(false, true), x + width, y + 2, 0);
            else
                painter.drawRegion(image, 0, 0, halfWidth, halfWidth, KeyInput.getTransform(false, true), x + (width - 9) / 2, y + height - 11, 0);
        if ((flags & 8) != 0) {
            // The left arrow draws the whole image mirrored and clips it to an 11x11 square so
            // only one arrow shows.
            KeyInput.setClip(graphics, x + 2 + 11 - 11, y + (height - 11) / 2, 11, 11);
            painter.drawImage(image, x + 2 - 11, y + (height - 11) / 2, KeyInput.getTransform(true, false), 0);
            KeyInput.resetClip(graphics);
        }
        if ((flags & 16) != 0)
            painter.drawRegion(image, 0, 0, 8, 11, KeyInput.getTransform(false, false), x + width - 8 - 2, y + (height - 11) / 2, 0);
    }

    /**
     * Draws a horizontal bar filled to percent of its track. Style 0 is a fixed 8-pixel-high
     * rounded green bar that ignores height, filled to percent * (width - 2) / 100, so width 102
     * at 40 percent fills 40 pixels. Other styles draw a bevelled grey box of the given height
     * with a green bevelled fill over it.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int percent, int style) {
        if (style == 0) {
            graphics.setColor(65, 206, 75);
            graphics.drawRoundRect(x, y, width - 1, 7, 4, 4);
            int trackWidth = width - 2;
            graphics.setColor(234, 245, 239);
            graphics.drawLine(x + 1, y + 1, x + trackWidth, y + 1);
            graphics.setColor(223, 239, 229);
            graphics.drawLine(x + 1, y + 2, x + trackWidth, y + 2);
            graphics.setColor(217, 234, 216);
            graphics.drawLine(x + 1, y + 3, x + trackWidth, y + 3);
            graphics.setColor(181, 226, 183);
            graphics.drawLine(x + 1, y + 4, x + trackWidth, y + 4);
            graphics.setColor(193, 231, 192);
            graphics.drawLine(x + 1, y + 5, x + trackWidth, y + 5);
            graphics.setColor(203, 236, 205);
            graphics.drawLine(x + 1, y + 6, x + trackWidth, y + 6);
            int fillWidth = percent * trackWidth / 100;
            graphics.setColor(214, 249, 216);
            graphics.drawLine(x + 1, y + 1, x + fillWidth, y + 1);
            graphics.setColor(176, 247, 181);
            graphics.drawLine(x + 1, y + 2, x + fillWidth, y + 2);
            graphics.setColor(144, 238, 150);
            graphics.drawLine(x + 1, y + 3, x + fillWidth, y + 3);
            graphics.setColor(57, 202, 71);
            graphics.drawLine(x + 1, y + 4, x + fillWidth, y + 4);
            graphics.setColor(110, 217, 121);
            graphics.drawLine(x + 1, y + 5, x + fillWidth, y + 5);
            graphics.setColor(149, 226, 154);
            graphics.drawLine(x + 1, y + 6, x + fillWidth, y + 6);
        } else {
            int trackWidth = width - 1;
            graphics.setColor(191, 191, 191);
            graphics.drawLine(x, y, x, y + height);
            graphics.drawLine(x, y, x + trackWidth, y);
            graphics.setColor(37, 37, 37);
            graphics.drawLine(x + trackWidth, y, x + trackWidth, y + height);
            graphics.drawLine(x, y + height, x + trackWidth, y + height);
            graphics.setColor(144, 144, 144);
            graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
            graphics.drawLine(x + 1, y + 1, x + trackWidth - 2, y + 1);
            graphics.setColor(85, 85, 85);
            graphics.drawLine(x + trackWidth - 1, y + 1, x + trackWidth - 1, y + height - 1);
            graphics.drawLine(x + 1, y + height - 1, x + trackWidth - 2, y + height - 1);
            graphics.setColor(128, 128, 128);
            graphics.fillRect(x + 2, y + 2, trackWidth - 3, height - 3);
            int fillWidth = percent * trackWidth / 100;
            graphics.setColor(96, 255, 96);
            graphics.drawLine(x, y, x, y + height);
            graphics.drawLine(x, y, x + fillWidth, y);
            graphics.setColor(0, 55, 0);
            graphics.drawLine(x, y + height, x + fillWidth, y + height);
            graphics.setColor(0, 232, 0);
            graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
            graphics.drawLine(x + 1, y + 1, x + fillWidth, y + 1);
            graphics.setColor(0, 128, 0);
            graphics.drawLine(x + 1, y + height - 1, x + fillWidth, y + height - 1);
            graphics.setColor(0, 192, 0);
            graphics.fillRect(x + 2, y + 2, fillWidth - 1, height - 3);
        }
    }

    /**
     * Draws glyph frames from toGlyphIndices using the strip loadIconImage returns for kind. The
     * total width is (glyphW + spacing) * n - spacing; align 1 ends the string at x, align 2
     * centres it on x, other values start at x. Example: kind 1, spacing 0, three digits are 21
     * wide, so align 2 starts at x - 10.
     */
    public static void drawDigitString(Graphics graphics, int kind, int spacing, byte[] digits, int x, int y, int align) {
        if (digits == null)
            return;
        if (digits.length == 0)
            return;
        // Kinds outside 0..4 leave the glyph size at 0 and loadIconImage returns null for them, so
        // only these five kinds draw.
        int glyphW = 0;
        int glyphH = 0;
        switch (kind) {
            case 0:
                glyphW = 7;
                glyphH = 9;
                break;
            case 1:
                glyphW = 7;
                glyphH = 10;
                break;
            case 2:
                glyphW = 6;
                glyphH = 7;
                break;
            case 3:
                glyphW = 12;
                glyphH = 16;
                break;
            case 4:
                glyphW = 7;
                glyphH = 10;
                break;
        }
        switch (align) {
            case 1:
                x -= ((glyphW + spacing) * digits.length - spacing);
                break;
            case 2:
                x -= ((glyphW + spacing) * digits.length - spacing) / 2;
                break;
        }
        // Glyph k is cut from its strip at digits[k] * glyphW and placed at x + k * (glyphW +
        // spacing).
        for (int k = 0; k < digits.length; k++)
            painter.drawRegion(loadIconImage(kind), digits[k] * glyphW, 0, glyphW, glyphH, 0, x + k * glyphW + spacing * k, y, 0);
    }


	/**
	 * Shows labels one at a time in a box, cycling every 22 ticks: a label holds still for ticks
	 * 0..10, then it and the next label slide up 2 pixels a tick. By the period's last tick the
	 * pair has moved 22 pixels, so the next label takes over 2 pixels below the home line. Example
	 * with 3 labels at tick 15: idx 0, offset 15, both moved up 10 pixels.
	 */
	private static void drawCyclingLabels(Graphics g, int tick, String[] labels, int x, int y, int width, int height)
	{
		int period = 22;
		int holdTicks = 10;
		int lineGap = 24;
		int baseY = y + height / 2;
		
		// The box is drawn before the null check, so a null label array still leaves an empty box.
		// A non-null array must not be empty, because its length is part of the modulus below.
		drawButtonBackground(g, x, y, width, height, 1);
		
		if (labels == null) {
			return;
		}
		
		int phase = tick % (period * labels.length);
		int idx = phase / period;
		int offset = phase % period;
		
		g.setColor(0xFF0000);
		// The clip keeps the sliding labels inside the box, two pixels in from its top and bottom.
		KeyInput.setClip(g, x, y + 2, width, height - 4);
		
		// after the hold time both labels slide up together
		if (offset > holdTicks && labels.length > 1) {
			baseY -= (offset - holdTicks) * 2;
			// After the last label the following one is labels[0], so the cycle wraps around.
			int nextIdx = (idx + 1 < labels.length) ? idx + 1 : 0;
			painter.drawString(g, labels[nextIdx], x + width / 2, baseY + lineGap - scrollY + offsetY, 3);
		}
		
		painter.drawString(g, labels[idx], x + width / 2, baseY - scrollY + offsetY, 3);
		KeyInput.resetClip(g);
	}

	/**
	 * Draws text one character per 20-pixel row, top to bottom. With clipLine the column scrolls
	 * upward 5 pixels per tick, starting just below the box and looping; without it the characters
	 * stay fixed from y.
	 */
	private static void drawVerticalText(Graphics g, int tick, String text, int x, int y, int width, int height, boolean clipLine)
	{
		int fontH = 20;
		int speed = 5;

		if (text == null) {
			return;
		}
		
		int totalH = text.length() * fontH + height;
		// offset runs from -height up through the text's height in 5-pixel steps. Example: 4
		// characters in a 100-pixel box give totalH 180 and a loop of 36 ticks; tick 0 puts the
		// first character at y + 100, the box's bottom edge.
		int offset = (tick % (totalH / speed) * speed) - height;
		KeyInput.setClip(g, x, y, width, height);
		
		for (int i = 0; i < text.length(); i++) {
			if (clipLine) {
				// Only characters within 10 pixels of the visible band are drawn; the clip trims
				// the rest.
				if ((i * fontH - offset > -10) && (i * fontH - offset < height + 10)) {
					g.setColor(0xFFFF00);
					g.drawChar(text.charAt(i), x, y - offset + i * fontH, 0);
				}
			} else {
				g.setColor(0xFFFF00);
				g.drawChar(text.charAt(i), x, y + i * fontH, 0);
			}
		}
		KeyInput.resetClip(g);
	}

	/**
	 * Scrolls a list of lines upward through the box, each centred and outlined, 23 pixels apart.
	 */
	private static void drawScrollingItems(Graphics g, int tick, String[] items, int x, int y, int width, int height, int textColor, int bgColor)
	{
		int step = 23;
		int speed = 1;

		if (items == null) {
			return;
		}
		
		int totalH = items.length * step + height;
		// speed is 1 here, so the list rises 1px per tick and loops after items.length * 23 +
		// height ticks.
		int offset = (tick % (totalH / speed) * speed) - height;
		KeyInput.setClip(g, x, y, width, height);
		
		for (int i = 0; i < items.length; i++) {
			// Rows up to 11 pixels, about half a row, outside the box are still drawn, so they
			// slide in and out under the clip.
			if ((i * step - offset > -11) && (i * step - offset < height + 11)) {
				GameUtil.drawBorderedString(g, items[i], x + width / 2, y - offset + i * step, textColor, bgColor, 3);
			}
		}
		
		KeyInput.resetClip(g);
	}
	
	/**
	 * Paints a full-screen loading frame, flushes it and then sleeps 50 through Engine.sleep.
	 * u_loading.png holds two equal halves side by side; the left half is drawn whole, then the
	 * right half is shifted into place and clipped to its bottom fillH rows. Example: barH 40 at
	 * 25 percent reveals the bottom 10 rows.
	 */
	public static void showLoadingProgress(int percent)
	{
		Graphics g = Engine.screenGraphics;
		
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		
		Image barImg = Engine.loadImage("/u_loading.png");
		int barW = barImg.getWidth() / 2;
		int barH = barImg.getHeight();
		
		int barX = (240 - barW) / 2;
		int barY = (320 - barH) / 2;
		
		int fillH = barH * percent / 100;
		
		g.setColor(0xFFFFFF);
		KeyInput.setClip(g, barX, barY, barW, barH);
		g.drawImage(barImg, barX, barY, 0);
		
		// the filled half of the image is revealed from the bottom up
		KeyInput.setClip(g, barX, barY + barH - fillH, barW, fillH);
		
		// Drawing at barX - barW puts the image's right half over the bar rectangle.
		g.drawImage(barImg, barX - barW, barY, 0);
		
		KeyInput.setClip(g, 0, 0, 240, 320);
		
		String pct = new StringBuffer().append(String.valueOf(percent)).append('%').toString();
		GameUtil.drawBorderedString(g, pct, 240 / 2, (barY + barH) + 10, 0x551704, 0xFA941B, 3);
		
		// Engine.tipIndex must index Engine.loadingTips.
		String info = Engine.loadingTips[Engine.tipIndex];
		GameUtil.drawBorderedString(g, info, 240 / 2, (barY + barH) + 35, 0x551704, 0xFA941B, 3);
		
		painter.flush();
		Engine.sleep(50L);
	}
	
	/**
	 * Blocks until confirm (returns true) or back (false). It draws nothing, so the caller must
	 * have flushed its screen before calling.
	 */
	private static boolean waitForKey(boolean usePaged)
	{
		boolean confirmed = false;
		boolean done = false;
		
		while (!done)
		{
			KeyInput.pollKeys();
			
			if (KeyInput.isConfirmPressed()) {
				confirmed = true;
				done = true;
			} else if (KeyInput.isBackPressed()) {
				confirmed = false;
				done = true;
			}
			
			Engine.nextFrame();
			KeyInput.clearKeys();
		}
		
		return confirmed;
	}
	
	/**
	 * Shows wrapped text on a full-screen bordered box and blocks until confirm (true) or back
	 * (false). Text that fits is drawn at a fixed spot each frame; text longer than a screen
	 * scrolls with held keys and redraws its background.
	 */
	private static boolean showMessageDialog(Graphics g, String text, boolean centered)
	{
		drawBorderBox(g, true, false);
		
		String[] lines = GameUtil.splitLines(text, '|', 195);
		// maxLines is how many font rows fit in 320 pixels, e.g. 16 rows at a font height of 20.
		int maxLines = 320 / KeyInput.fontHeight;
		
		int startLine = 0;
		boolean exit = false;
		boolean confirmed = false;
		
		while (!exit)
		{
			KeyInput.pollKeys();
			g.setColor(textColor);
			
			int startY;
			
			if (lines.length < maxLines)
			{
				// Short text starts lower the fewer lines it has: with maxLines 16 and 6 lines,
				// (16 - 6) / 5 = 2, so startY is 6 + 2 * fontHeight.
				startY = 6 + (maxLines - lines.length) / 5 * KeyInput.fontHeight;
				
				for (int i = 0; i < lines.length; i++)
				{
					if (centered) {
						painter.drawString(g, lines[i], 120, startY + i * KeyInput.fontHeight, 17);
					} else {
						painter.drawString(g, lines[i], 18, startY + i * KeyInput.fontHeight, 0);
					}
				}
			}
			else
			{
				// The window moves, so the background is drawn again under it every frame.
				drawBorderBox(g, true, false);
				startY = 6;
				
				for (int i = 0; i < maxLines; i++)
				{
					if (centered) {
						painter.drawString(g, lines[startLine + i], 120, startY + i * KeyInput.fontHeight, 17);
					} else {
						painter.drawString(g, lines[startLine + i], 18, startY + i * KeyInput.fontHeight, 0);
					}
				}
				
				drawScrollArrows(g, 10, 7, 220, 318, 2, false);
				
				// Held key 1 scrolls back and held key 16 forward; startLine stays within
				// 0..lines.length - maxLines, so every index drawn exists.
				if (KeyInput.isHeld(1) && startLine > 0) {
					startLine--;
				}
				
				drawScrollArrows(g, 10, 7, 220, 318, 4, false);
				
				if (KeyInput.isHeld(16) && startLine < lines.length - maxLines) {
					startLine++;
				}
			}
			
			if (KeyInput.isConfirmPressed()) {
				confirmed = true;
				exit = true;
			} else if (KeyInput.isBackPressed()) {
				confirmed = false;
				exit = true;
			}
			
			KeyInput.clearKeys();
			painter.flush();
			Engine.nextFrame();
		}
		
		return confirmed;
	}
	
	/**
	 * Runs the buy or sell quantity dialog for one item and applies the trade to Engine.gameState
	 * on confirm. It returns true when a trade happened and false on back or when buying is not
	 * possible. Mode 5 uses the shop colours and popup style; other modes use the menu style and
	 * repaint the scene after a purchase.
	 */
	private static boolean showTradeDialog(Graphics g, int mode, Item item)
	{
		GameState st = Engine.gameState;
		int dlgW = 128;
		int dlgH = 128;
		int mainX = 56;
		int mainY = 96;
		
		int[] boxColors = {0xCB9641, 0x3A1A06, 0x742813};
		int[] primaryColors = {0x717171, 0xB6B6B6};
		
		boolean confirmed;
		boolean finished;
		boolean selling;
		String title;
		int price;
		int count;
		int store;
		int limit;
		int money;
		byte[] priceDigits;
		byte[] limitDigits;
		byte[] totalDigits;
		byte[] moneyDigits;
		
		selling = false;
		
		// Modes 0 and 1 sell. Modes 0, 2 and 4 use store 1, the equipment store; other modes use
		// store 0, the plain item store. Mode 5 draws the shop style.
		if ((mode == 0) || (mode == 1)) {
			selling = true;
		}
		
		store = 0;
		if ((mode == 2) || (mode == 0) || (mode == 4)) {
			store = 1;
		}
		
		title = new StringBuffer().append(selling ? "出售" : (mode == 4 ? "收藏" : "购买")).append(item.name).toString();
		// Buying takes 30 percent off when discountCards is exactly 2, with integer division: a
		// price of 95 becomes 665 / 10 = 66. Selling always uses sellPrice.
		price = selling ? item.sellPrice : item.price * (Engine.discountCards == 2 ? 7 : 10) / 10;
		// limit caps the count; when buying, a limit of 0 or less means nothing more can be held,
		// so the dialog closes at once with a popup.
		limit = st.getTradeLimit(item.id, store, selling);
		
		if (!selling && limit <= 0) {
			drawPopup(g, "已经达到最大数量", 10, (mode == 5) ? 3 : 2);
			return false;
		}
		
		// count moves between 1 and limit with keys 1 and 16, and the digit strings are rebuilt
		// only when it changes.
		count = 1;
		confirmed = false;
		finished = false;
		money = st.money;
		
		priceDigits = toGlyphIndices(String.valueOf(price));
		limitDigits = toGlyphIndices(new StringBuffer().append("").append(count).append("/").append(limit).toString());
		totalDigits = toGlyphIndices(String.valueOf(price * count));
		// moneyDigits is taken once from st.money on entry and is not updated inside the loop.
		moneyDigits = toGlyphIndices(String.valueOf(money));
		
		while (!finished)
		{
			KeyInput.pollKeys();
			
			if (KeyInput.isKeyPressed(1)) {
				if (count > 1) {
					count--;
					limitDigits = toGlyphIndices(new StringBuffer().append("").append(count).append('/').append(limit).toString());
					totalDigits = toGlyphIndices(new StringBuffer().append("").append(price * count).toString());
				}
			}
			else if (KeyInput.isKeyPressed(16)) {
				if (count < limit) {
					count++;
					limitDigits = toGlyphIndices(new StringBuffer().append("").append(count).append('/').append(limit).toString());
					totalDigits = toGlyphIndices(new StringBuffer().append("").append(price * count).toString());
				}
			}
			else if (KeyInput.isConfirmPressed()) {
				if (selling) {
					// Selling pays price * count and removes the same count from the store chosen
					// by mode.
					st.money += price * count;
					
					if (store == 0) {
						st.removeItem(item.id, count);
					} else {
						st.removeEquipment(item.id, count);
					}
				} else {
					// When money is short the player is offered a money purchase through
					// sendPurchase; the trade goes ahead only if the money now covers the total,
					// otherwise the dialog returns false with nothing changed.
					if (st.money < price * count) {
						drawPopup(g, "您的钱不够!", 10, (mode == 5) ? 3 : 2);
						sendPurchase(g, 1);
						if (st.money < price * count) {
							return false;
						}
					}
					if (store == 0) {
						st.addItem(item.id, count);
					} else {
						st.addEquipment(item.id, count);
					}
					st.money -= price * count;
					
					limit = st.getTradeLimit(item.id, store, selling);
					
					drawPopup(g, "交易成功!", 10, (mode == 5) ? 3 : 2);
					if (mode != 5) {
						Engine.scene.paint(g);
					}
				}
				
				confirmed = true;
				finished = true;
			}
			else if (KeyInput.isBackPressed()) {
				confirmed = false;
				finished = true;
			}
			
			// Drawing comes after key handling, so the frame that ends the dialog is still drawn
			// once before the loop exits.
			KeyInput.clearKeys();
			
			if (mode == 5)
				drawDialogFrame(g, null, true, true);
			else
				drawDialogFrame(g, null, true, false);
						
			drawSideArrows(g, mainX, mainY, dlgW, dlgH);
			
			if (mode == 5) {
				g.setColor(0xFF, 0xFF, 0xFF);
				painter.drawString(g, title, mainX + dlgW / 2, mainY + 19, 3);
			} else {
				GameUtil.drawShadowedString(g, title, mainX + dlgW / 2, mainY + 19, 0x990000, 0xFFFFFF, 3);
			}
			
			if (count > 1) {
				drawScrollArrows(g, mainX + 18, mainY + 36, 50, 0, 2, mode == 5);
			}
			if (count < limit) {
				drawScrollArrows(g, mainX + 18, mainY + 36, 50, 0, 4, mode == 5);
			}
			
			// The count shows as 'n/limit' centred at mainX + 48, and the unit price sits in the
			// small rounded box to its right.
			drawDigitString(g, 1, 0, limitDigits, mainX + 48, mainY + 37, 2);
			
			drawRoundedFrame(g, mainX + 83, mainY + 35, 32, 14, mode == 5?primaryColors:boxColors, true);
			
			drawDigitString(g, 1, 0, priceDigits, mainX + 99, mainY + 37, 2);
			
			if (mode == 5) {
				g.setColor(0xFF, 0xFF, 0xFF);
				painter.drawString(g, "花费:", mainX + 14, mainY + 63, 0 + 6);
			} else {
				GameUtil.drawShadowedString(g, "花费:", mainX + 14, mainY + 63, 0x990000, 0xFFFFFF, 0 + 6);
			}
			drawDigitString(g, 1, 0, totalDigits, mainX + 110, mainY + 59, 1);
			
			if (mode == 5) {
				g.setColor(0xFF, 0xFF, 0xFF);
				painter.drawString(g, "金钱:", mainX + 14, mainY + 85, 0 + 6);
			} else {
				GameUtil.drawShadowedString(g, "金钱:", mainX + 14, mainY + 85, 0x990000, 0xFFFFFF, 0 + 6);
			}
			drawDigitString(g, 1, 0, moneyDigits, mainX + 120, mainY + 81, 1);
			
			painter.flush();
			Engine.nextFrame();
		}
		
		return confirmed;
	}

	/**
	 * Draws the shared 128x128 dialog box at (56, 96), style 2 for shops and style 0 otherwise,
	 * with the message wrapped at 103 pixels on 22-pixel lines starting 20 pixels down. A null
	 * message draws only the box.
	 */
	private static void drawDialogFrame(Graphics g, String message, boolean centered, boolean isShop)
	{
		int mainX = 56;
		int mainY = 96;
		int dlgW = 128;
		int dlgH = 128;
		int lineH = 22;
		
		if (isShop)
			drawButtonBackground(g, mainX, mainY, dlgW, dlgH, 2);
		else
			drawButtonBackground(g, mainX, mainY, dlgW, dlgH, 0);
		
		if (message != null) {
			g.setColor(0);
			
			String[] lines = GameUtil.splitLines(message, '|', 103);
			
			for (int i=0; i<lines.length; i++) {
				if (centered)
					painter.drawString(g, lines[i], mainX + dlgW / 2, mainY + 20 + i * lineH, 3);
				else
					painter.drawString(g, lines[i], mainX + 10, mainY + 20 + i * lineH, 6);
			}
		}
	}

	/**
	 * Shows a yes/no prompt in the dialog box and returns true on confirm, false on back.
	 */
	public static boolean showAlert(Graphics g, String message)
	{
		drawDialogFrame(g, message, false, false);
		
		drawSideArrows(g, 56, 96, 128, 128);
		
		painter.flush();
		
		return waitForKey(false);
	}
	
	/**
	 * Shows the lock text plus text entry 2 and, only if the player confirms, sends the purchase
	 * message for id; the result is true only when both succeed. The && keeps a back press from
	 * sending anything.
	 */
	public static boolean isUnlocked(String lockText, int id)
	{
		boolean result = false;
		
		if (showMessageDialog(Engine.screenGraphics, new StringBuffer().append(lockText).append(GameUtil.getText((byte)2)).toString(), false)
				&& GameUtil.sendPurchaseMessage(id))
		{
			result = true;
		}
		
		return result;
	}

	/**
	 * Shows text in a centred box up to four lines tall and blocks until confirm or back; longer
	 * text scrolls one line per repeated key 1 or 16. Example: 6 lines give pageSize 4, height 24
	 * * 4 + 40 = 136 and dialogY (320 - 136) / 2 = 92. Text that splits into no lines returns
	 * without drawing.
	 */
	public static void showPagedMessage(Graphics g, String title, String text, boolean shouldRun)
	{
		int dialogWidth = 160;
		int lineHeight = 24;
		
		String[] lines = GameUtil.splitLines(text, '|', dialogWidth);
		
		if (lines.length <= 0) {
			return;
		}
		
		int pageSize = Math.min(4, lines.length);
		
		int dialogHeight = lineHeight * pageSize + 40;
		int dialogX = 40;
		int dialogY = (320 - dialogHeight) >> 1;
		
		int viewStart = 0;
		boolean running = true;
		
		while (running)
		{
			drawButtonBackground(g, dialogX, dialogY - 4, dialogWidth, dialogHeight + 8, 2);
			
			if ((title != null) && (title.length() > 0)) {
				GameUtil.drawBorderedString(g, title, 120, dialogY + 6, 0xEEEEEE, 0x363126, 17);
			}
			
			for (int i = 0; i < pageSize; i++) {
				painter.drawString(g, lines[viewStart + i], 120, dialogY + lineHeight * i + 40, 3);
			}
			
			// Bits 2 and 4 ask drawScrollArrows for the up and down hints when lines exist above
			// or below the page.
			int keyFlags = 1;
			
			if (viewStart > 0) {
				keyFlags |= 2;
			}
			
			if (viewStart + pageSize < lines.length) {
				keyFlags |= 4;
			}
			
			drawScrollArrows(g, dialogX, dialogY + 20, dialogWidth, dialogHeight - 20, keyFlags, true);
			
			painter.flush();
			
			KeyInput.pollKeys();
			
			if (KeyInput.isKeyRepeated(1)) {
				if (viewStart > 0) {
					viewStart--;
				}
			}
			else if (KeyInput.isKeyRepeated(16)) {
				if (viewStart + pageSize < lines.length) {
					viewStart++;
				}
			}
			else if (KeyInput.isConfirmPressed()) {
				running = false;
			}
			else if (KeyInput.isBackPressed()) {
				running = false;
			}
			
			KeyInput.clearKeys();
			Engine.nextFrame();
		}
	}
	
	/**
	 * Modal list with up to four visible options; returns the confirmed index, or -1 on back when
	 * cancellable. The window follows the selection one row at a time and the selection does not
	 * wrap.
	 */
	public static int showSelectMenu(Graphics g, String title, String[] options, boolean cancellable, boolean flag)
	{
		int rowHeight = 28;
		int selected = 0;
		int startY = 40;
		int visTop = 0;
		int shift = 0;
		boolean running = true;
		
		int w = 0;
		
		for (int i=0; i<options.length; i++)
			w = Math.max(w, measureText(g, options[i], 0));
		// The menu is 176px wide when the widest option is wider than the reference string, and
		// 150px otherwise. options must be non-empty.
		if (w > measureText(g, "真爱无敌", 0))
			w = 176;
		else
			w = 150;
		
		int maxVisible = Math.min(4, options.length);
		// Height is 28 per visible row plus 80 with a title or 20 without. Example: three options
		// and no title give 104, so dialogY is 108 and rows are placed from titleY 88.
		int dialogHeight = rowHeight * maxVisible + (title != null ? 80 : 20);
		
		int dialogX = (240 - w) >> 1;
		int dialogY = (320 - dialogHeight) >> 1;
		int titleY = (title == null) ? dialogY - 20 : dialogY;
		
		while (running)
		{
			KeyInput.pollKeys();
			
			if (KeyInput.isKeyRepeated(1)) {
				// The pre-decrement both moves the selection and tests it, so the window scrolls
				// only when the selection leaves its top.
				if (selected > 0 && --selected < visTop) {
					visTop--;
				}
			}
			else if (KeyInput.isKeyRepeated(16)) {
				if (selected < options.length - 1) {
					selected++;
					if (selected >= visTop + maxVisible) {
						visTop++;
					}
				}
			}
			else if (KeyInput.isConfirmPressed()) {
				running = false;
			}
			else if (cancellable && KeyInput.isBackPressed()) {
				return -1;
			}
			
			drawButtonBackground(g, dialogX, dialogY, w, dialogHeight, 1);
			
			if (title != null) {
				drawButtonBackground(g, dialogX, dialogY, w, dialogHeight, 1);
				GameUtil.drawShadowedString(g, title, dialogX + w / 2, titleY + 10, 0xF4C67C, 0x363126, 17);
				if (cancellable) {
					drawSideArrows(g, dialogX, dialogY, w, dialogHeight);
				} else {
					drawCornerDecor(g, dialogX, dialogY, w, dialogHeight, true, false, false);
				}
				// shift pushes the rows 15 pixels down to make room for the title.
				shift = 15;
			}
						
			for (int j = 0; j < maxVisible; j++) {
				int idx = j + visTop;
				// The selected row is drawn as the wide focused button, 3 pixels in; the others
				// are narrower and inset 18 pixels.
				if (selected == idx) {
					drawButton(g, dialogX + 3, titleY + rowHeight * j + startY - 10 + shift, w - 5, rowHeight, options[idx], true);
				} else {
					drawButton(g, dialogX + 18, titleY + rowHeight * j + startY - 10 + shift, w - 37, rowHeight, options[idx], false);
				}
			}
			
			KeyInput.clearKeys();
			
			painter.flush();
			Engine.nextFrame();
		}
		
		return selected;
	}

	/**
	 * Draws a one-line button: focused uses u_10.png with 40x27 caps and outlined text, unfocused
	 * u_9.png with 23x25 caps and black text. The middle is tiled one pixel per column, so a width
	 * under twice the cap width draws no middle and the caps overlap.
	 */
	private static void drawButton(Graphics g, int x, int y, int w, int h, String text, boolean focused)
	{
		if (focused)
		{
			Image img = Engine.loadImage("/u_10.png");
			int capW = 40;
			int capH = 27;
			
			painter.drawRegion(img, 0, 0, capW, capH, 0, x, y, 0);
			painter.drawRegion(img, 0, 0, capW, capH, KeyInput.getTransform(true, false), x + w - capW, y, 0);
			for (int i=0; i<w-capW*2; i++)
				painter.drawRegion(img, 40, 4, 1, 19, 0, x+capW+i, y+4, 0);
			
			GameUtil.drawBorderedString(g, text, x + w/2, y + h/2 - scrollY + offsetY, 0x732712, colorWhite, 3);
		}
		else
		{
			Image img = Engine.loadImage("/u_9.png");
			int capW = 23;
			int capH = 25;
			
			painter.drawRegion(img, 0, 0, capW, capH, 0, x, y, 0);
			for (int i=0; i<w-capW*2; i++)
				painter.drawRegion(img, 23, 3, 1, 19, 0, x+capW+i, y+3, 0);
			painter.drawRegion(img, 0, 0, capW, capH, KeyInput.getTransform(true, false), x + w - capW, y, 0);
			
			g.setColor(0);
			painter.drawString(g, text, x + w/2, y + h/2 - scrollY + offsetY, 3);
		}
	}
	
	/**
	 * Draws a label box 23 + w + 41 pixels wide: left cap, w one-pixel middle strips, and the
	 * right cap from x 56 of u_5.png. Unfocused boxes draw only the text in the current colour.
	 * align 1 shifts the text 10 pixels right.
	 */
	private static void drawLabelBox(Graphics g, int x, int y, int w, int h, String text, boolean focused, int align)
	{
		int capW = 23;
		int capH = 27;
		int capW2 = 41;
		int capH2 = 27;
		
		int rx = 0;
		if (align == 1)
			rx = 10;
		
		if (focused)
		{
			Image img = Engine.loadImage("/u_5.png");
			painter.drawRegion(img, 0, 0, capW, capH, 0, x, y, 0);
			painter.drawRegion(img, 56, 0, capW2, capH2, 0, x + capW + w, y, 0);
			for (int i=0; i<w; i++)
				painter.drawRegion(img, 23, 0, 1, capH, 0, x+capW+i, y, 0);
			
			GameUtil.drawBorderedString(g, text, x + capW + w/2 + rx, y + h/2 - scrollY + offsetY, 0x732712, colorWhite, 3);
		}
		else
		{
			painter.drawString(g, text, x + capW + w/2 + rx, y + h/2 - scrollY + offsetY, 3);
		}
	}

	/**
	 * Draws a hero summary card: corner frame, portrait, a side strip picked by heroIndex, HP and
	 * MP bars with 'value/max' digits, and the level. w and h only place the selection corners, so
	 * callers drawing an unselected card can pass 0 for them.
	 */
	private static void drawHeroCard(Graphics g, int x, int y, int w, int h, Hero hero, boolean selected)
	{
		Image img_ui_h = Engine.loadImage("/u_20.png");
		Image img_ui_h_mp = Engine.loadImage("/u_21.png");
		Image img_progress = Engine.loadImage("/u_18.png");
		Image img_hero_head = loadTitleImage(hero.heroIndex + 1);
		Image img_cursor = Engine.loadImage("/u_23.png");
		
		int off = 9;
		
		if (selected)
		{
			int capW = 32, capH = 32;
			
			drawCornerFrame(g, x, y);
			
			painter.drawRegion(img_cursor, 0, 0, capW, capH, 0, x-off, y-off, 0);
			// The second cursor corner is the first one rotated, placed at the card's far corner
			// (x - 9 + w, y - 9 + h).
			painter.drawRegion(img_cursor, 0, 0, capW, capH, KeyInput.getTransform(true, true), x-off+w, y-off+h, 0);
		}
		else
		{
			drawCornerFrame(g, x, y);
		}
		
		g.drawImage(img_hero_head, x+4, y+4, 0);
		
		int capW = 18, capH = 52;
		int num_h = 1;
		for (int i=0; i<num_h; i++)
		{
			painter.drawRegion(img_ui_h_mp, capW*hero.heroIndex, 0, capW, capH, 0, x+53, y+i*100, 0);
		}
		
		int barCapW = 9;
		int barCapH = 7;
		int barX = 72;
		int barY = 25;
		int trackW = 40;
		
		// HP bar
		painter.drawRegion(img_progress, 0, 0, barCapW, barCapH, 0, x+barX, y+barY, 0);
		painter.drawRegion(img_progress, 0, 0, barCapW, barCapH, KeyInput.getTransform(true, false), x+barX+barCapW+trackW, y+barY, 0);
		for(int i=0; i<trackW; i++)
		{
			painter.drawRegion(img_progress, barCapW, 0, 1, barCapH, 0, x+barX+barCapW+i, y+barY, 0);
		}
		// A zero maximum skips the fill so nothing divides by zero. The fill is hp * 40 / maxHp +
		// 2 one-pixel columns starting one pixel left of the track, so 50 of 100 gives 22 columns.
		if (hero.maxHp != 0)
		{
			for(int i=0; i<hero.hp * trackW / hero.maxHp + 2; i++)
			{
				painter.drawRegion(img_progress, barCapW, 16, 1, 3, 0, x+barX+barCapW+i-1, y+barY+2, 0);
			}
		}
		drawDigitString(g, 2, 1, toGlyphIndices(new StringBuffer().append(String.valueOf(hero.hp)).append('/').append(String.valueOf(hero.maxHp)).toString()), x + 100, y + 18, 2);
		
		barX = 72;
		barY = 40;
		
		// MP bar
		painter.drawRegion(img_progress, 0, 0, barCapW, barCapH, 0, x+barX, y+barY, 0);
		painter.drawRegion(img_progress, 0, 0, barCapW, barCapH, KeyInput.getTransform(true, false), x+barX+barCapW+trackW, y+barY, 0);
		for(int i=0; i<trackW; i++)
		{
			painter.drawRegion(img_progress, barCapW, 0, 1, barCapH, 0, x+barX+barCapW+i, y+barY, 0);
		}
		if (hero.maxMp != 0)
		{
			for(int i=0; i<hero.mp * trackW / hero.maxMp + 2; i++)
			{
				painter.drawRegion(img_progress, barCapW, 9, 1, 3, 0, x+barX+barCapW+i-1, y+barY+2, 0);
			}
		}
		drawDigitString(g, 2, 0, toGlyphIndices(new StringBuffer().append(String.valueOf(hero.mp)).append('/').append(String.valueOf(hero.maxMp)).toString()), x + 100, y + 33, 2);
		
		g.drawRegion(img_ui_h, 105, 0, 26, 13, 0, x + 75, y, 0);
		drawDigitString(g, 2, 0, toGlyphIndices(String.valueOf(hero.level)), x + 105, y + 2, 0);
	}

  //Draw a dialogue box with title and text
  public static void showDialog(Graphics graphics,String title, String text) {
    // A 176x150 box centred horizontally at y 68; title and text both wrap at 140 pixels on
    // 20-pixel lines. It draws once and then blocks until confirm or back, so nothing changes on
    // screen while it waits.
    final int BOX_W = 176, BOX_H = 150, BOX_X = (240-BOX_W)/2, BOX_Y = 68;
    final int SPACE_Y = 20;

    String[] titleLines = GameUtil.splitLines(title,'|', BOX_W-36);
    String[] lines = GameUtil.splitLines(text,'|', BOX_W-36);
   
    drawButtonBackground(graphics,BOX_X,BOX_Y, BOX_W,BOX_H, 1);
 
    //Draw the title and text
    if (title != null) {     
      graphics.setColor(0xff0000);
      for (int i=0; i<titleLines.length; i++) {
        painter.drawString(graphics, titleLines[i], 120, BOX_Y+7+i*SPACE_Y, 17);
      }
    }
    if (text != null) {
      graphics.setColor(0x000000);
      for (int i=0; i<lines.length; i++) {
        // Body lines start 35 pixels into the box, below one title line.
        painter.drawString(graphics, lines[i], BOX_X+10, BOX_Y+25+i*SPACE_Y+10, 6);
      }
    }
    painter.flush();

    while (true) { 
      KeyInput.pollKeys();
      if (KeyInput.isConfirmPressed() || KeyInput.isBackPressed()) break;
      KeyInput.clearKeys();  Engine.nextFrame();
    }    
  }

  /**
   * Picks a replacement for the equipment in slot type. texts[0] is the unequip entry and texts[i]
   * names equipments[i - 1]; the result is that index, or -1 on back when cancel is set. Up to
   * three rows show at once, and each frame prints the stat changes between the slot's current
   * item and the highlighted choice.
   */
  private static int selectEquipment(Graphics graphics,String title, Item[] equipments,Hero hero,
                                 String[] texts,boolean cancel,int type) {
    final int WIDTH = 80, lineSpace = 24;
    final int lines = (texts.length>3? 3: texts.length);
    final int HEIGHT = 85;
    final int X = 123, Y = 170, SUB_X = 52, SUB_Y = 97+3, SUB_W = 120, SUB_H = 34+3;

    // Rows start at y 150 without a title and at 170 with one.
    int top = title==null? 150: 170;
    int currentLine = 0;
    int top_idx = 0;
    int key = 0;
    
    while (key == 0) {
      KeyInput.pollKeys();
      if (KeyInput.isKeyPressed(1)) {
        if (currentLine > 0) {
          currentLine--;
          if (currentLine < top_idx) top_idx--;
        }
      }
      else if (KeyInput.isKeyPressed(16)) {
        if (currentLine < texts.length-1) {
          currentLine++;
          if (currentLine >= top_idx+lines) top_idx++;
        }
      }
      else if (KeyInput.isConfirmPressed()) key = 1;
      else if (cancel && KeyInput.isBackPressed()) return -1;
     
      drawStatPanel(graphics,SUB_X,SUB_Y,SUB_W,SUB_H,hero);
      drawButtonBackground(graphics,X,Y,WIDTH,HEIGHT, 1);
   
      if (title != null) {    
        drawButtonBackground(graphics,X,Y,WIDTH,HEIGHT, 1);
        GameUtil.drawShadowedString(graphics,title,X+WIDTH/2,top+10,16041596,0x363126,17);
      }
      for (int i=0; i<lines; i++) {
        int idx = top_idx+i;
        if (currentLine == idx) {
          GameUtil.drawBorderedString(graphics,texts[idx],X+WIDTH/2,top+lineSpace*i+40-10,7546642,colorWhite,3);
        }
        else {
          graphics.setColor(textColor);
          painter.drawString(graphics,texts[idx],X+WIDTH/2,top+lineSpace*i+40-10,3);            
        }
      }

      currentLine = GameUtil.clamp(currentLine,0,texts.length);
      
      // print out equipment differences.
      Item E_old = hero.getEquipment(type);  // old equipment
      // The sign shows the change from old to new: old 10 and new 14 give old - new = -4, printed
      // as '+4'; a higher old value prints '-'. Stats that are equal are not printed.
      if (currentLine != 0) {
        if (E_old != null) {
          for (int i=0; i<getBasicStats(E_old).length; i++) {
            if (getBasicStats(E_old)[i] - getBasicStats(equipments[currentLine-1])[i] != 0) {
              drawDigitString(graphics,2,0,toGlyphIndices("" + (getBasicStats(E_old)[i] - getBasicStats(equipments[currentLine-1])[i] > 0 ? '-' : '+') + Math.abs(getBasicStats(E_old)[i] - getBasicStats(equipments[currentLine-1])[i])),SUB_X+36+23, 79+SUB_Y+13*i, 2);
            }
          }
        }
        else {
          for (int i=0; i<getBasicStats(equipments[currentLine-1]).length; i++) {
            if (getBasicStats(equipments[currentLine-1])[i] != 0) {
              drawDigitString(graphics,2,0,toGlyphIndices("" + (getBasicStats(equipments[currentLine-1])[i] < 0 ? '-' : '+') + Math.abs(getBasicStats(equipments[currentLine-1])[i])),SUB_X+36+23, 79+SUB_Y+13*i, 2);
            }
          }
        }
      }
      else {  //Unequip. Show removed stats.
        // On the unequip row every non-zero stat of the worn item is shown negated, since taking
        // it off loses those points.
        Item E_cur = hero.getEquipment(type);  // currently worn equipment
        if (E_cur != null) {
          for (int i=0; i<getBasicStats(E_cur).length; i++) {
            if (getBasicStats(E_cur)[i] != 0) {
              drawDigitString(graphics,2,0,toGlyphIndices("" + (getBasicStats(E_cur)[i] > 0 ? '-' : '+') + Math.abs(getBasicStats(E_cur)[i])),SUB_X+36+23, 79+SUB_Y+13*i, 2);
            }
          }
        }
      }
    
      KeyInput.clearKeys();
      painter.flush();
      Engine.nextFrame();
    }
   
    return currentLine;
  }

  /**
   * Shows text in a small box one wrapped line at a time, each for time frames. A negative time
   * waits for confirm; a positive time can be cut short by confirm only after 5 frames; time 0
   * shows each line for a single flush. type 1 repaints the scene first, type 3 draws in battle
   * style over the battle backdrop, and other types draw style 0 over whatever is on screen.
   */
  public static void drawPopup(Graphics graphics,String text,int time,int type) {
	if (text == null || text.length() == 0) return;
	  
    final int BOX_W = 176,BOX_H = 30, BOX_X=(240-BOX_W)/2, BOX_Y=116;

    String[] lines = GameUtil.splitLines(text,'|', BOX_W-36);

    //Draw the expand box
    if (type == 1) Engine.scene.paint(graphics);
    else if (type == 3) {
      if (background != null) renderFrames(0);
    }
    

    // A three-frame opening animation: boxes 44x7, 88x14 and 132x21 centred horizontally two
    // fifths down the screen, e.g. i = 2 gives 88x14 at (76, 122).
    for (int i=1; i<4; i++) {
      if (type == 3) { 
        drawBackground(graphics,true);
        drawButtonBackground(graphics,(240-44*i)/2,(320-7*i)*2/5,44*i,7*i,2);
      }
      else drawButtonBackground(graphics,(240-44*i)/2,(320-7*i)*2/5,44*i,7*i,0);
      painter.flush();
      Engine.nextFrame();
    }
    
    for (int i=0; i<lines.length; i++) {
      int cnt = 0;
      
      if (type == 3) drawButtonBackground(graphics,BOX_X,BOX_Y,BOX_W,BOX_H, 2);
      else drawButtonBackground(graphics,BOX_X,BOX_Y,BOX_W,BOX_H, 0);
      
    //Draw the text
      textColor = 0x000000;
      int X = 0;
      int lineHeight = graphics.getFont().getHeight()+2;
      // The line is centred with measureText in mode 1 because each character advances by
      // charWidth + 1 below. The colour resets to black per line, but a '#' tag in the line can
      // change it.
      int startX = BOX_X+(BOX_W-measureText(graphics,lines[i],1))/2;
      X = startX;
      for (int j=0; j<lines[i].length(); j++) {
        int charWidth = graphics.getFont().charWidth(lines[i].charAt(j));
        int colorChanged = parseColorTag(lines[i], 0, charWidth, lineHeight, j);
        if (colorChanged != 0) {
          j += colorChanged-1;
          continue;
        }
        
        graphics.setColor(textColor);
        // Every line is drawn at y 123, so each line replaces the previous one inside a freshly
        // drawn box.
        graphics.drawChar(lines[i].charAt(j),X,123-scrollY+offsetY,0);
        X += charWidth+1;
      }
      painter.flush();
    
      while (cnt++ < time || time < 0) {
        KeyInput.pollKeys();
        if ( KeyInput.isConfirmPressed() && (time <= 0 || cnt>5)) break;
        KeyInput.clearKeys();  Engine.nextFrame();
      }
    }
  }
  
  /**
   * Types text into a bubble one character at a time, wrapping at the box edges and pausing when
   * the box is full before starting a fresh page. Key mask 256 during typing switches the rest of
   * the current page to instant drawing. It returns after the last page's pause, and draws nothing
   * when the text is empty or the box is smaller than one character.
   */
  public static void drawSpeechBubble(Graphics graphics,String Title,String text,int dispSpeed,int X,int Y,int BOX_W,int BOX_H, boolean leftRight) {
    if (text == null) return;
    if (text.length() == 0) return;  
    if (BOX_H < graphics.getFont().getHeight()) return;
    if (BOX_W < graphics.getFont().charWidth(text.charAt(0))) return;
      
    final int DELTA_Y = 2;
    final int MARGIN = 6;
  
    textColor = 0x000000;
    pauseTime = dispSpeed * 70;
    
    //Draw the window
    drawButtonBackground(graphics,X,Y,BOX_W,BOX_H, 1);

    //Draw the Character name
    if (Title != null) {
      Image npcHead = Engine.loadImage("/u_26.png");
   
      graphics.setColor(0x000000);
      // The portrait is anchored by its bottom-right corner at x = BOX_W when leftRight, otherwise
      // by its bottom-left corner at x 0, and the speaker name is centred over it.
      if (leftRight) {
        graphics.drawImage(npcHead, BOX_W , Y-1, 40);
        painter.drawString(graphics,Title,BOX_W -npcHead.getWidth()/2,Y-npcHead.getHeight()/2-2-scrollY+offsetY,3);
      }
      else {
        graphics.drawImage(npcHead, 0, Y-1, 36);
        painter.drawString(graphics,Title,npcHead.getWidth()/2,Y-npcHead.getHeight()/2-2-scrollY+offsetY,3);
      }
    }
    
    // remainingWidth and remainingHeight are the room left in the box, so callers reading these
    // public fields afterwards see what this call left.
    remainingWidth = BOX_W -MARGIN*2;
    remainingHeight = BOX_H -MARGIN*2;
    
    int lineHeight = graphics.getFont().getHeight();
    int baseX = X+MARGIN+2;
    int baseY = Y+MARGIN+2;
    int fastThisBox = 0;
    
    for (int i=0; i<text.length(); i++) {        
      KeyInput.pollKeys();
      if (KeyInput.isKeyPressed(256)) fastThisBox = 1;
      int charWidth = graphics.getFont().charWidth(text.charAt(i));  

      int colorChanged = parseColorTag(text, 0, charWidth, lineHeight, i);
      if(colorChanged != 0) {
        i += colorChanged-1;
        continue;
      }
            
      //going to draw outside of textbox
      if (remainingWidth < charWidth) { 
        // A character that does not fit starts a new line lineHeight + 2 lower. After a '|'
        // remainingWidth is one less than the bar's own width, so the next character wraps
        // whenever it is at least as wide as '|'.
        remainingHeight -= (lineHeight+DELTA_Y);
        remainingWidth = BOX_W -MARGIN*2;
        baseX = X+MARGIN+2;
        baseY += (lineHeight+DELTA_Y);
      }

      if (remainingHeight <= lineHeight){ //Box is full: wait, then redraw the window

        // A full page turns fast mode off, so each page starts typing slowly again.
        fastThisBox = 0;
        painter.flush();
        Engine.pause(pauseTime,0x100);

        drawButtonBackground(graphics,X,Y,BOX_W,BOX_H, 1);
        
        remainingHeight = BOX_H -MARGIN*2;
        remainingWidth = BOX_W -MARGIN*2;
        baseX = X+MARGIN+2;
        baseY = Y+MARGIN+2;
      }
      
      if(fastThisBox == 0) {
        // Slow mode draws each character three times under a growing clip, a third, a half and
        // then all of the cell, for a reveal effect. With a 12-pixel character and line height 16
        // the clips are 4x6, 7x9 and 14x18.
        for (int sx=3; sx>0; sx--) {
          KeyInput.setClip(graphics,baseX,baseY,(charWidth+DELTA_Y)/sx,(lineHeight+DELTA_Y)/sx);
          graphics.setColor(colorWhite);
          graphics.drawChar(text.charAt(i),baseX+1,baseY+1,0);
          graphics.setColor(textColor);
          graphics.drawChar(text.charAt(i),baseX,baseY,0);
          KeyInput.resetClip(graphics); //restore the clip
          painter.flush();
        }
        Engine.sleep(70);
      }
      else {
        graphics.setColor(colorWhite);
        graphics.drawChar(text.charAt(i),baseX+1,baseY+1,0);
        graphics.setColor(textColor);
        graphics.drawChar(text.charAt(i),baseX,baseY,0);
      }

      baseX += charWidth+DELTA_Y;
      remainingWidth -= (charWidth+DELTA_Y);
    }

    painter.flush();
    Engine.pause(pauseTime,0x100);
  }
  
  /**
   * Draws text into a grid of fixed segmentWidth x segmentHeight cells with a reveal effect and
   * 120 ms per character. mode 0 fills rows left to right; mode 1 fills columns top to bottom,
   * starting at the right edge and moving left. When the area is full it waits for confirm,
   * repaints page and starts over at the top; it waits for confirm again after the last character.
   */
  public static void drawWrappedText(Page page,Graphics graphics,String text,int align, int mode,int baseX,int baseY, 
                                     int availableWidth, int availableHeight,int segmentWidth,int segmentHeight) {
    if (text == null) return;
    if (availableHeight < graphics.getFont().getHeight()) {
      System.out.println("Error: not enough HEIGHT to draw."); return;
    }
    if (availableWidth < graphics.getFont().charWidth(text.charAt(0))) {
      System.out.println("Error: not enough WIDTH to draw."); return;
    }
    
  
    final int alignment = mode;
    int curX, curY;
    
    boolean fastmode = false;
    
    remainingWidth = availableWidth;
    remainingHeight = availableHeight;
    
    curX = baseX;
    curY = baseY;
    if (alignment == 1) {
      // Vertical text starts in the rightmost column: with availableWidth 100 and cells 20 wide
      // the first column is at baseX + 80 and the next at baseX + 60.
      curX += (availableWidth - segmentWidth);
    }
    

    for (int i=0; i<text.length(); i++) {       
      // parseColorTag receives the mode, so '|' ends the row in mode 0 and the column in mode 1 by
      // leaving less than one cell of room.
      int colorChanged = parseColorTag(text, mode, segmentWidth, segmentHeight, i);
      if(colorChanged != 0) {
        i += colorChanged-1;
        continue;
      }
      
      //going to draw outside of textbox
      
      if (alignment == 0) {
        if (remainingWidth < segmentWidth) {
          remainingHeight -= segmentHeight;
          remainingWidth = availableWidth;
          curX = baseX;
          curY += segmentHeight;          
        }
  	    if (remainingHeight < segmentHeight) {  //Redraw the page
      
          fastmode = false;
          painter.flush();
          
          Engine.waitForConfirm();
          page.paint(graphics);
     
          remainingHeight = availableHeight;
          remainingWidth = availableWidth;
          curX = baseX;
          curY = baseY;
        }
      }
      else {
        if (remainingHeight < segmentHeight) { 
          remainingWidth -= segmentWidth;
          remainingHeight = availableHeight;
          curY = baseY;
          curX -= segmentWidth;
        }
  	    if (remainingWidth < segmentWidth) {  //Redraw the page
      
          fastmode = false;
          painter.flush();
          
          Engine.waitForConfirm();
          page.paint(graphics);
     
          remainingHeight = availableHeight;
          remainingWidth = availableWidth;
          curX = baseX + (availableWidth - segmentWidth);
          curY = baseY;
        }
      }
      if (fastmode == false) {
        for(int sx=3; sx>0; sx--) {
          KeyInput.setClip(graphics,curX,curY,(segmentWidth+2)/sx,(segmentHeight+2)/sx);
          graphics.setColor(colorWhite);
          graphics.drawChar(text.charAt(i),curX+1,curY,0);
          graphics.setColor(textColor);
          graphics.drawChar(text.charAt(i),curX,curY,0);
          KeyInput.resetClip(graphics); //restore the clip
          painter.flush();
        }
        Engine.sleep(2*60);
      }
      else {
        graphics.setColor(colorWhite);
        graphics.drawChar(text.charAt(i),curX+1,curY,0);
        graphics.setColor(textColor);
        graphics.drawChar(text.charAt(i),curX,curY,0);
      }
      if (alignment == 0) {
        curX += segmentWidth;
        remainingWidth -= segmentWidth;
      }
      else {
        curY += segmentHeight;
        remainingHeight -= segmentHeight;
      }
    }

    painter.flush();
    Engine.waitForConfirm();
  }
  
  //Draw lines of text in a scrollable list.
  public static void showScrollableText(Graphics graphics,String str,boolean centered) {
	// Shows a full-screen read-only text page; lines wrap at 215 pixels and held keys 1 and 16
	// scroll one line per 60 ms.
	graphics.setFont(KeyInput.font);
    String[] lines = GameUtil.splitLines(str,'|', 215);
    // Visible rows are 304 / fontHeight, e.g. 19 at a font height of 16; topLine stays within
    // 0..lines.length - LINES.
    int LINES = (320-16)/KeyInput.fontHeight;
    int topLine = 0;
    
    boolean end = false;    
    while (!end) {
      KeyInput.pollKeys();
      
      drawButtonBackground(graphics,0,0,240,320,1);
   
      graphics.setColor(0x000000);
      for (int i=0; i<LINES&&topLine+i<lines.length; i++) {
        if (centered) painter.drawString(graphics,lines[topLine+i],240/2,10+i*KeyInput.fontHeight,1);
        else painter.drawString(graphics,lines[topLine+i],10,10+i*KeyInput.fontHeight,0);
      }      
      drawCornerDecor(graphics,0,0,240,320,false,true,false);
      
      if (KeyInput.isHeld(1)) {
        if (topLine > 0) topLine--;
      }
      // Back is tested in the else branch of the down test, so it closes the page only on a frame
      // where key 16 is not held.
      if (KeyInput.isHeld(16)) {
        if (topLine+LINES < lines.length) topLine++;
      }
      else if (KeyInput.isBackPressed()) {
        end = true;
      }
      KeyInput.clearKeys(); painter.flush();
      Engine.sleep(60);
    }
  }  

  /**
   * Must run before the panel screens and the main menu: until then the panel fields are 0 and
   * menuActions is null.
   */
  public static void initLayout() {

    panelX=32;
    panelY=56;
    // Gives panelX2 40, panelWidth 160, panelY2 88 and panelHeight 152.
    panelX2 = panelX + 8;
    panelWidth = 240 - panelX2 * 2;
    panelY2 = panelY + 32;
    panelHeight = 208 - panelY2 - 24+panelY;
    // The alternate layout puts action 10 in the fifth slot instead of 4; since the action is also
    // the frame row of u_menu1.png, a different label image is shown there too.
    if (GameUtil.useAlternateMenu()){
        menuActions = new byte[]{0, 1, 2, 3, 10, 6};
      } else {
        menuActions = new byte[]{0, 1, 2, 3, 4, 6};
      }
  }

  /**
   * Builds the prompt from the purchase text, the item's name and text entry 2, asks for
   * confirmation, then sends the purchase message. Only a successful send calls Engine.onPurchase
   * and returns true; a failed send and a declined prompt each show their own popup, which waits
   * for confirm.
   */
  public static boolean sendPurchase(Graphics g, int item) {
    StringBuffer pn = new StringBuffer();
    pn.append(GameUtil.purchasePrompt);
    pn.append(GameUtil.purchaseNames[item]);
    pn.append(GameUtil.getText((byte)2));
    if( showMessageDialog(g, pn.toString(), true) ) {
      boolean sendResult = GameUtil.sendPurchaseMessage(item);
      if(sendResult){
        Engine.onPurchase(item);
        drawPopup(g, GameUtil.purchaseSuccessTexts[item], -1, 2);
        return true;
      } else {
        drawPopup(g, "信息发送失败", -1, 2);
      }
    }else{
      drawPopup(g, "没有进行付费操作", -1, 2);
    }
    
    return false;
  }

  // Draw comparison and stats of an equipment object.
  public static void drawEquipCompare(Graphics g, int[] B_new, boolean plus, Hero hero, Item wearing, boolean bg_trans) {
    // wearing.slot chooses which worn item to compare with, and with nothing worn the current
    // stats are all zero. B_new must have the eight-entry layout of getFullStats.
    if (hero == null) return;
    Engine.loadImage("/u_8.png");
    Image statIcons = Engine.loadImage("/u_20.png");
    Item equipped = hero.getEquipment(wearing.slot);
    
    int[] B_current = new int[B_new.length];
    if (equipped == null) for (int i=0; i<B_new.length; i++) B_current[i] = 0;
    else B_current = getFullStats(equipped);
    
    String[] strings = new String[B_new.length];
    for (int i=0; i<B_new.length; i++) {
      // With plus, positive differences get '+' and others a space, which toGlyphIndices draws as
      // the blank frame.
      if (plus) strings[i] = ((B_new[i] - B_current[i] > 0) ? '+' : ' ') + "" + (B_new[i] - B_current[i]);
      else strings[i] = "" + (B_new[i] - B_current[i]);
    }
    
    final int SUB_W = 128-15, SUB_H = 130, SUB_X = 56, SUB_Y = 95;
    final int offset = 15;
    final byte[][] ICONS = new byte[][] 
      { { 6 }, { 7 }, { 8 }, { 9 }, 
        { 3 }, { 1 }, { 2 } };
    final int rows = 7; // the number of stat rows
    final int width = 26; // stat icon width
    final int left = 61; // icons x value
    final int top = 100; // icons y value
    final int iconHeight = statIcons.getHeight(); // stat icon height
    final int lineSpace = 15;

    boolean end = false;
    int color;
    int xp; // x - position
    int yp; // y - position
    while (!end) {
      KeyInput.pollKeys();
      
      // Draw the panel
      if (!bg_trans) 
        drawButtonBackground(g,SUB_X,SUB_Y,SUB_W+offset,SUB_H, 0);
        
      drawSideArrows(g,SUB_X,SUB_Y,SUB_W+offset,SUB_H);
      
      // Draw the stat icons.
      for (int i=0; i<rows; i++) {
        color = 1; 
        yp = top + lineSpace*i;
        for (int j=0; j<ICONS[i].length; j++) {
          xp = left + j*width;
          painter.drawRegion(statIcons, ICONS[i][j]*width, 0, width, iconHeight, 0, xp, yp, 0);
        }
        // Row 0 shows attack as 'min/max' from entries 0 and 1; row i above 0 shows entry i + 1,
        // so seven rows cover all eight stats.
        if (i==0) {
          if ((B_new[0]-B_current[0]!=0)||(B_new[1]-B_current[1]!=0)) 
            if (bg_trans) color = 1;
            else color = 2;
          drawDigitString(g,color,0,toGlyphIndices(strings[0] + '/' + strings[1]),179, yp+2, 1);
        }
        else {
          if ((B_new[i+1]-B_current[i+1])!=0) 
            if (bg_trans) color = 1;
            else color = 2;
          drawDigitString(g,color,0,toGlyphIndices(strings[i+1]),179, yp+2, 1);
        } 
      }
      
      // Handle the key press.
      if (KeyInput.isBackPressed()) {
        end = true;
      }
      else if (KeyInput.isConfirmPressed()) {
        end = true;
        // Confirm ends the loop either way; equipping happens only when canEquip allows it,
        // otherwise the hero's message explains why.
        if (hero.canEquip(0,wearing)) {
          hero.equip(wearing.slot,wearing);
          drawPopup(g,"装备成功",-1,2);
          drawSideArrows(g,SUB_X,SUB_Y,SUB_W+offset,SUB_H);
        }
        else {
          drawPopup(g,hero.message,-1,2);
        }
      }
      KeyInput.clearKeys();
      painter.flush();
      Engine.nextFrame();
    }
  }
  
  // Draw a stat panel; the last two values are divided by 100 before drawing.
  public static void drawStatBars(Graphics g, int[] stats, boolean plus, int gender, boolean alternatePanel) {
    
    // The division changes the caller's array in place, so passing the same array twice divides
    // those values twice. stats needs at least seven entries: row 0 shows entries 0 and 1 as
    // 'a/b', rows 1..5 show entries 2..6.
    stats[stats.length-2] /= 100; stats[stats.length-1] /= 100;
    Image statWindow = Engine.loadImage("/u_8.png");
    Image statIcons = Engine.loadImage("/u_20.png");
    String[] strings = new String[stats.length];
    for (int i=0; i<stats.length; i++) {
      if (plus && stats[i] >= 0) strings[i] = '+' + "" + stats[i];
      else strings[i] = "" + stats[i];
    }
    final int SUB_W = 128, SUB_H = 128, SUB_X = 56, SUB_Y = 96;
    final int offset = 10;
    final byte[][] ICONS = new byte[][] 
      { { 6 }, { 1 }, { 2 }, 
        { 7 }, { 8 }, { 9 } };
    final int rows = 6;
    final int width = 26;
    final int left = 66;
    final int top = 96 + offset;
    final int iconHeight = statIcons.getHeight();
    final int lineSpace = 15;

    int xp, yp;
    int color;
    if (alternatePanel) drawButtonBackground(g,SUB_X,SUB_Y,SUB_W,SUB_H, 2);
    else drawButtonBackground(g,SUB_X,SUB_Y,SUB_W,SUB_H, 1);

    // u_8.png holds four title strips stacked vertically, and gender picks which one is shown.
    int TITLE_Y = (statWindow.getHeight()/4);
    painter.drawRegion(statWindow,0,gender*TITLE_Y,statWindow.getWidth(),TITLE_Y,0, SUB_X+(SUB_W-statWindow.getWidth())/2, SUB_Y+offset, 0);

    // Draw stats.
    for (int i=0; i<rows; i++) {
      color = 1;
      yp = top + lineSpace * i + 20;
      for (int j=0; j<ICONS[i].length; j++) {
        xp = left + j*width;
        painter.drawRegion(statIcons, ICONS[i][j]*width, 0, width, iconHeight,0, xp, yp, 0);
      }
      if (i==0) {
        if (((stats[i] != 0) || (stats[i+1] != 0)) && !alternatePanel) color = 0;
        drawDigitString(g,color,0,toGlyphIndices(strings[i] + '/' + strings[i+1]),174, yp+2, 1);
      }
      else {
        if (stats[i+1] != 0 && !alternatePanel) color = 2;
        drawDigitString(g,color,0,toGlyphIndices(strings[i+1]),174, yp+2, 1);
      } 
    }

    // It draws once, flushes, then blocks in waitForKey until confirm or back.
    painter.flush();
    waitForKey(false);
  }

  // Return the stats of an equipment item shown in the equipment list.
  private static int[] getBasicStats(Item E) {
    // Six stats for the equipment list: attack min and max, defence, hit and dodge divided by 100,
    // and agility. A hitRate of 850 shows as 8.
    return new int[] {E.attackMin, E.attackMax, E.defence, E.hitRate/100, E.dodgeRate/100, E.agility};
  }
  
  /**
   * The same six stats followed by magic attack and magic defence, the eight entries
   * drawEquipCompare expects.
   */
  private static int[] getFullStats(Item E) {
    return new int[] {E.attackMin, E.attackMax, E.defence, E.hitRate/100, E.dodgeRate/100, E.agility, E.magicAttack, E.magicDefence};
  }
  

    /**
     * Draws the hero details page: panel and tab bar, the hero card at (x, y), six stat icons with
     * the hero.getStats() values beside them, an acupoint progress strip, and a column of five
     * small icons at x + 72.
     */
    private static void drawStatPanel(Graphics graphics, int x, int y, int w, int h, Hero hero) {
        Image image = Engine.loadImage("/u_20.png");
        Image iconImage = Engine.loadImage("/u_13.png");
        drawPanelFrame(graphics, 0, 0, 240 - 64, 208);
        drawTabBar(graphics, null, 0);
        drawHeroCard(graphics, x, y, w, h, hero, false);
        graphics.setColor(0xffffcc);
        byte[][] frames = { { 6 }, { 0 }, { 7 }, { 8 }, { 9 }, { 3 } };
        int rowCount = 6;
        int cellWidth = 26;
        int height = image.getHeight();
        for (int row = 0; row < rowCount; row++)
            for (int col = 0; col < frames[row].length; col++)
                painter.drawRegion(image, frames[row][col] * cellWidth, 0, cellWidth, height, 0, x, y + 75 + 14 * row, 0);
        for (int row = 0; row < hero.getStats().length; row++)
            drawDigitString(graphics, 2, 1, toGlyphIndices(String.valueOf(hero.getStats()[row])), x + 38, y + 78 + 14 * row,
                    2);
        Image statBar = Engine.loadImage("/u_22.png");
        // The bar strip is picked by thirds of maxAcupoints, using integer division. With 10 the
        // limits are 3 and 6: 0..3 opened draws the strip at y 26, 4..6 the strip at y 13, and
        // anything above 6 or below 0 the strip at y 0.
        if (hero.openedAcupoints <= hero.maxAcupoints / 3 && hero.openedAcupoints >= 0) {
            painter.drawRegion(statBar, 0, 26, 112, 13, 0, x + 8, y + 55, 0);
        } else if (hero.openedAcupoints <= hero.maxAcupoints * 2 / 3
                && hero.openedAcupoints > hero.maxAcupoints / 3) {
            painter.drawRegion(statBar, 0, 13, 112, 13, 0, x + 8, y + 55, 0);
        } else {
            painter.drawRegion(statBar, 0, 0, 112, 13, 0, x + 8, y + 55, 0);
        }
        image = iconImage;
        frames = new byte[][] { { 0 }, { 1 }, { 2 }, { 3 }, { 4 } };
        rowCount = 5;
        cellWidth = 14;
        int cellHeight = 14;
        for (int row = 0; row < rowCount; row++)
            for (int col = 0; col < frames[row].length; col++)
                painter.drawRegion(image, frames[row][col] * cellWidth, 0, cellWidth, cellHeight, 0, x + 72, y + 75 + 18 * row,
                        0);
    }

    /**
     * Loops over slot choice and item choice until back is pressed in the slot list. The slot list
     * names the items worn in slots 0..4; selectEquipment then returns 0 to unequip, i above 0 to
     * wear choice i - 1, or -1 to leave the slot as it is.
     */
    private static void showEquipmentMenu(Graphics graphics, Hero hero, boolean flag) {
        int x = 52;
        int y = 100;
        int w = 120;
        int h = 37;
        int[] stats = hero.getStats();
        boolean stop = false;
        String[] statStrings = new String[stats.length];
        while (!stop) {
            // Convert stat array to strings
            for (int i = 0; i < stats.length; i++) {
                if (flag) {
                    statStrings[i] = (stats[i] < 0 ? '-' : '+') + String.valueOf(stats[i]);
                } else {
                    statStrings[i] = String.valueOf(stats[i]);
                }
            }
            drawStatPanel(graphics, x, y, w, h, hero);
            // Empty slots stay null here; drawTextList fills them with a fixed label.
            String[] equipmentNames = new String[5];
            for (int i = 0; i < equipmentNames.length; i++) {
                Item equipment = hero.getEquipment(i);
                if (equipment != null) {
                    equipmentNames[i] = equipment.name;
                }
            }
            // selectMenuItem keeps its cursor in static fields, so after each change the slot list
            // reopens on the same slot.
            int selectedSlot = selectMenuItem(graphics, equipmentNames, (byte) 0);
            if (selectedSlot < 0) {
                break;
            }
            Item[] equipmentArray = hero.getEquipmentChoices(hero.getEquipment(selectedSlot), selectedSlot);
            String[] options = new String[equipmentArray.length + 1];
            options[0] = "卸下装备";
            int j;
            for (j = 0; j < equipmentArray.length; j++) {
                options[j + 1] = equipmentArray[j].name;
            }
            j = selectEquipment(graphics, null, equipmentArray, hero, options, true, selectedSlot);
            if (j > 0) {
                hero.setEquipment(selectedSlot, equipmentArray[j - 1]);
                equipmentNames[selectedSlot] = equipmentArray[j - 1].name;
            } else if (j == 0) {
                hero.setEquipment(selectedSlot, null);
            }
        }
    }

    /**
     * Intro animation: u_cover3.png slides right 30 pixels a frame over u_cover2.png, and once it
     * reaches x 240 the cover u_cover1.png opens outward from its middle row by 13 pixels a frame
     * in both directions. When offsetY reaches 160 the whole cover is drawn and the loop ends.
     */
    private static void playCoverAnimation(Graphics graphics) {
        Image backImage = Engine.loadImage("/u_cover2.png");
        Image coverImage = Engine.loadImage("/u_cover1.png");
        Image slideImage = Engine.loadImage("/u_cover3.png");
        int x = 0;
        int offsetY = 0;
        boolean done = false;
        while (!done) {
            x += 30;
            painter.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 0, 0, 0);
            graphics.drawImage(slideImage, x, (320 - slideImage.getHeight()) / 2, 0);
            // The top half's rows just above the middle are drawn ending at y 160 and the bottom
            // half's rows starting at y 160, so at offsetY 26 the band from y 134 to 186 is
            // visible.
            painter.drawRegion(coverImage, 0, coverImage.getHeight() / 2 - offsetY, coverImage.getWidth(), offsetY, 0, 0,
                    160 - offsetY, 0);
            painter.drawRegion(coverImage, 0, coverImage.getHeight() / 2, coverImage.getWidth(), offsetY, 0, 0, 160, 0);
            if (x >= 240) {
                x = 241;
                offsetY += 13;
            }
            if (offsetY >= 160) {
                offsetY = 160;
                painter.drawRegion(coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), 0, 0, 0, 0);
                done = true;
            }
            painter.flush();
            Engine.nextFrame();
        }
    }

    /**
     * Runs the title screen: music, cover animation, then a one-row menu stepped with arrow keys
     * and confirmed to run an action. Moving sets tick to 0, which restarts the two-pixel bobbing
     * of the star markers on each side. The loop ends when an action sets done, and afterwards
     * mode 0 and the play phase are always set.
     */
    public static void showMainMenu(Graphics graphics) {
        
        GameUtil.playMusic(0, true);

        int selected = 0;
        Image starImage = Engine.loadImage("/u_17.png");
        Image coverImage = Engine.loadImage("/u_cover1.png");
        boolean done = false;
        int tick = 0;
        playCoverAnimation(graphics);
        Image menuImage = Engine.loadImage("/u_menu1.png");
        int itemWidth = menuImage.getWidth();
        // u_menu1.png stacks 11 label rows; the row drawn is the selected entry's action code.
        int itemHeight = menuImage.getHeight() / 11;
        int menuX = (240 - itemWidth) / 2;
        int menuY = 320 - itemHeight - 20;
        while (true) {
            if (done) {
                break;
            }
            KeyInput.pollKeys();
            ++tick;
            int action;
            if (KeyInput.isConfirmPressed()) {
                // 按菜单顺序表取出选中项对应的动作
                action = menuActions[selected];
                // Each case ends with continue, which skips the drawing below for that frame and
                // returns to polling.
                switch (action) {
                    case 0:
                        Engine.startNewGame();
                        done = true;
                        continue;
                    case 1:
                        // A failed load shows a popup and keeps the menu open.
                        if (Engine.loadGame()) {
                            done = true;
                            continue;
                        }
                        drawPopup(graphics, "没有游戏记录!", 10, 2);
                        continue;
                    case 2:
                        Engine.showHelp();
                        continue;
                    case 3:
                        showScrollableText(graphics, GameUtil.getText((byte) 0), false);
                        continue;
                    case 4:
                        showScrollableText(graphics, GameUtil.getText((byte) 1), true);
                        continue;
                    case 5:
                        done = GameUtil.openUrl(GameUtil.getText((byte) 20), true);
                        Engine.exitGame();
                        continue;
                    case 6:
                        done = true;
                        Engine.exitGame();
                        if (GameUtil.canOpenUrl()
                                && showMessageDialog(graphics,
                                        "更多游戏心得，|百万经典大作|尽在wap.portal.example|是否跳转星云官网？",
                                        true)) {
                            GameUtil.openUrl(GameUtil.getText((byte) 21), true);
                        }
                        continue;
                    case 10:
                        done = GameUtil.openUrl(GameUtil.getText((byte) 21), true);
                        if (done) {
                            Engine.exitGame();
                        }
                        continue;
                    default:
                        continue;
                }
            } else if (KeyInput.isKeyRepeated(65)) {
                // Mask 65 combines keys 1 and 64 and mask 20 combines keys 4 and 16, so either key
                // of each pair steps the selection, wrapping at both ends.
                tick = 0;
                if (selected > 0)
                    --selected;
                else
                    selected = menuActions.length - 1;
            } else if (KeyInput.isKeyRepeated(20)) {
                tick = 0;
                if (selected < menuActions.length - 1)
                    ++selected;
                else
                    selected = 0;
            }
            KeyInput.clearKeys();
            painter.drawRegion(coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), 0, 0, 0, 0);
            painter.drawRegion(menuImage, 0, menuActions[selected] * itemHeight, itemWidth, itemHeight, 0, menuX, menuY, 0);
            painter.drawRegion(starImage, starImage.getWidth() / 2, 0, starImage.getWidth() / 2, starImage.getHeight(), 0,
                    menuX - starImage.getWidth() / 2 - 3 + ((tick % 2 == 0) ? 0 : -2), menuY + 5, 0);
            painter.drawRegion(starImage, starImage.getWidth() / 2, 0, starImage.getWidth() / 2, starImage.getHeight(), KeyInput.getTransform(true, false),
                    menuX + itemWidth + 5 + ((tick % 2 == 0) ? -2 : 0), menuY + 5, 0);
            painter.flush();
            Engine.nextFrame();
        }
        // This runs after any choice that set done.
        Engine.setMode(0);
        Engine.setPhase(Engine.PHASE_PLAY);
    }

    /**
     * System menu drawn over the current scene: purchases, music toggle, save, load and return to
     * title, chosen from optionLabels. Purchases and declined prompts keep it open; the music
     * toggle and a confirmed save, load or return to title close it, as does back.
     */
    public static void showSystemMenu(Graphics graphics, Page page) {
        int height = panelHeight + 48;
        int lineHeight = 23;
        // With initLayout's values height is 200 and (200 - 23) / 23 = 7 rows fit, so all seven
        // options are visible.
        int visibleItems = Math.min((height - lineHeight) / lineHeight, optionLabels.length);
        int startY = panelY2 + 17 - 15;
        int topIndex = 0;
        // 当前选中的菜单项
        int selected = 0;
        // 闪烁周期（帧）
        int blinkPeriod = 14;
        // colorTable gets seven entries. count % 14 below 7 reads it forward and above reads it
        // backward, so the highlight fades out and back; count 10 reads index 3.
        int colorCount = (blinkPeriod / 2);
        // 闪烁颜色表
        int[] colorTable = GameUtil.makeColorTable(colorCount, 0xffff, 0x000000);
        // 是否退出菜单
        boolean exit = false;
        // 记录描画循环的执行次数
        int count = 0;
        while (!exit) {
            KeyInput.pollKeys();
            ++count;
            if (KeyInput.isConfirmPressed()) {
                switch (selected) {
                    case 0:
                        // 判断双倍经验是否已经开启过了
                        if (Engine.expRate > 1) {
                            drawPopup(graphics, "双倍经验已经开启|不能重复购买", 10, 2);
                            break;
                        }
                        sendPurchase(graphics, 0);
                        break;
                    case 1:
                        sendPurchase(graphics, 1);
                        break;
                    case 2:
                        // 判断七折优惠是否已经触发过了
                        if (Engine.discountCards > 1) {
                            drawPopup(graphics, "当前折扣7折|不能重复购买", 10, 2);
                            break;
                        }
                        sendPurchase(graphics, 9);
                        break;
                    case 3:
                        if (GameUtil.musicOn) {
                            GameUtil.musicOn = false;
                            // 停止播放音乐
                            GameUtil.stopMusic();
                            drawPopup(graphics, "已经关闭音乐!", 10, 2);
                        } else {
                            GameUtil.musicOn = true;
                            // 播放音乐
                            GameUtil.playMusic(GameUtil.musicId, true);
                            drawPopup(graphics, "已经打开音乐!", 10, 2);
                        }
                        exit = true;
                        break;
                    case 4:
                        // These four scene ids refuse saving.
                        if (Engine.sceneId == 8 || Engine.sceneId == 51 || Engine.sceneId == 50 || Engine.sceneId == 49) {
                            drawPopup(graphics, "此处无法存档", 10, 2);
                            break;
                        }

                        if (showAlert(graphics, "是否确定要存档?")) {
                            Engine.saveGame(1);
                            drawPopup(graphics, "存档完成!", 10, 2);
                            exit = true;
                        }
                        break;
                    case 5:
                        if (showAlert(graphics, "是否确定要读取游戏记录?")) {
                            Engine.loadGame();
                            Engine.reloadScene();
                            exit = true;
                        }
                        break;
                    case 6:
                        if (showAlert(graphics, "是否确定要退回主菜单?")) {
                            Engine.changeScene(0, -1, -1, -1);
                            exit = true;
                        }
                        break;
                }
            } else {
                // Back leaves through continue, skipping this frame's drawing and clearKeys.
                if (KeyInput.isBackPressed()) {
                    exit = true;
                    continue;
                }
                if (KeyInput.isKeyPressed(1)) {
                    count = 0;
                    if (selected > 0) {
                        --selected;
                        if (selected < topIndex)
                            --topIndex;
                    } else {
                        // Moving up from the first row wraps to the last; topIndex is left alone,
                        // and with all seven rows visible it stays 0.
                        selected = optionLabels.length - 1;
                    }
                } else if (KeyInput.isKeyPressed(16)) {
                    count = 0;
                    if (selected < optionLabels.length - 1) {
                        ++selected;
                        if (selected > topIndex + visibleItems - 1)
                            ++topIndex;
                    } else {
                        selected = 0;
                    }
                }
            }
            Engine.scene.paint(graphics);
            drawButtonBackground(graphics, panelX, panelY, 240 - panelX * 2, 208, 0);
            for (int n = 0; n < visibleItems; n++) {
                if (selected == n + topIndex) { // 当前选中的项高亮
                    if (count % blinkPeriod < blinkPeriod / 2) {
                        GameUtil.drawBorderedString(graphics, optionLabels[selected], 
                                120, startY + n * lineHeight,
                                colorTable[count % blinkPeriod],
                                0xffffff, 17);
                    } else {
                        GameUtil.drawBorderedString(graphics, optionLabels[selected], 
                                120, startY + n * lineHeight,
                                colorTable[blinkPeriod - 1 - count % blinkPeriod],
                                0xffffff, 17);
                    }
                } else { // 当前并未选中的项，普通描画
                    GameUtil.drawShadowedString(graphics, optionLabels[n + topIndex], 
                            120, startY + n * lineHeight,
                            0x990000, 0xffffff, 17);
                }
            }
            KeyInput.clearKeys();
            painter.flush();
            Engine.nextFrame();
        }
        // This releases partyMembers and sets the play phase.
        releaseParty(true);
    }

    /**
     * 按序号加载标题图片
     * 
     * @param index 图片序号
     * @return 返回加载好的Image
     */
    public static Image loadTitleImage(int index) {
        // drawHeroCard passes the hero index plus 1, so hero 0 loads /u_t1.png.
        String fileName = new StringBuffer().append("/u_t").append(index).append(".png").toString();
        return Engine.loadImage(fileName);
    }

    /**
     * 根据下标加载图标图像
     */
    public static Image loadIconImage(int index) {
        // Kinds 0..4 are the digit strips used by drawDigitString; any other kind returns null.
        switch (index) {
            case 0:
                return Engine.loadImage("/u_12.png");
            case 1:
                return Engine.loadImage("/u_27.png");
            case 2:
                return Engine.loadImage("/u_19.png");
            case 3:
                return Engine.loadImage("/u_39.png");
            case 4:
                return Engine.loadImage("/u_b11.png");
        }
        return null;
    }

    public static void copyParty(boolean flag) {
        // Copies references to the first memberCount heroes, so changes made through partyMembers
        // change the game state's own heroes.
        partyMembers = new Hero[Engine.gameState.memberCount];
        for (int i = 0; i < partyMembers.length; i++)
            partyMembers[i] = Engine.gameState.members[i];
    }

    public static void releaseParty(boolean flag) {
        // After this call partyMembers is null until copyParty fills it again.
        GameUtil.releaseHeroes(partyMembers);
        partyMembers = null;
        Engine.setPhase(Engine.PHASE_PLAY);
    }

    /**
     * Runs the five-tab party panel (heroes, equipment, items, manuals, quests) until back. Each
     * tab handler blocks until it returns; the loop then reads keys 64 and 4 to wrap to the
     * neighbouring tab.
     */
    public static void runPanelLoop(Graphics graphics, Page page) {
        copyParty(true);
        int tab = 0;
        for (boolean done = false; !done; painter.flush(), Engine.nextFrame()) {
            KeyInput.pollKeys();
            // The shared list cursor is reset each time a tab is entered, so every tab opens on
            // its first row.
            listCursor = 0;
            listTop = 0;
            switch (tab) {
                case 0:
                    showHeroMenu(graphics);
                    break;
                case 1:
                    runEquipmentMenu(graphics);
                    break;
                case 2:
                    runItemMenu(graphics);
                    break;
                case 3:
                    runManualMenu(graphics);
                    break;
                case 4:
                    runQuestMenu(graphics, page);
            }
            // Keys are read after the tab handler returns. showHeroMenu returns before its own
            // resetKeys, so the press that ended it is still visible here.
            if (KeyInput.isBackPressed()) {
                done = true;
                dirty = false;
            } else if (KeyInput.isKeyPressed(64)) {
                tab = GameUtil.wrap(tab - 1, 0, 4);
            } else if (KeyInput.isKeyPressed(4)) {
                tab = GameUtil.wrap(tab + 1, 0, 4);
            }
            KeyInput.clearKeys();
        }
        releaseParty(true);
    }
    private static void showHeroMenu(Graphics graphics) {
        boolean finished = false;
        while (!finished) {
            KeyInput.pollKeys();
            // A result of -1 leaves the hero menu.
            int choice = selectHero(graphics, partyMembers);
            if (choice == -1) {
                return;
            }
            // This pulls the remembered cursor back inside the list. Each step lowers listTop by
            // one, but never below 0. With 3 items and listCursor 5, listCursor ends at 2 and
            // listTop drops by 3.
            for (; listCursor >= partyMembers.length; listCursor--) {
                listTop = Math.max(0, listTop - 1);
            }
            Hero hero = partyMembers[choice];
            // The three choices open the details page, the acupoint page and the skill page; back
            // (-1) falls through and the hero list shows again.
            choice = showSelectMenu(graphics, null, new String[] { "详细属性", "输气通穴", "查看技能" }, true, false);
            switch (choice) {
                case 0:
                    showEquipmentMenu(graphics, hero, false);
                    break;
                case 1:
                    showUnlockMenu(graphics, hero);
                    break;
                case 2:
                    drawSkillPage(graphics, hero);
            }
            KeyInput.clearKeys();
            painter.flush();
            Engine.nextFrame();
        }
    }



    /**
     * Acupoint page: keys 16 and 1 pick one of nine acupoints, confirm offers opening it or
     * showing what it needs, back leaves. An acupoint counts as open when the hero has learned its
     * manual's skill, and flags mirrors that for drawing.
     */
    private static void showUnlockMenu(Graphics graphics, Hero hero) {
        int x = 50;
        int y = 148;
        boolean[] flags = { false, false, false, false, false, false, false, false, false };
        // 文字滚动计数
        int frameCount = 0;
        Item[] manuals = new Item[acupointNames.length];
        // All 100 skills are built up front so each frame can show the selected manual's skill
        // description by skillId.
        Item[] skills = new Item[100];
        // Owned manuals are read once on entry, and this array is not refreshed after a manual is
        // used.
        Item[] ownedManuals = Engine.gameState.getItems(new int[] { 1 }, false);
        for (int i = 0; i < skills.length; i++)
            skills[i] = ItemFactory.create(2, i);
        for (int i = 0; i < 9; i++)
            manuals[i] = ItemFactory.create(1, acupointManuals[i]);

        drawPanelFrame(graphics, 0, 0, 176, 208);
        drawTabBar(graphics, null, 0);
        Image gridImage = Engine.loadImage("/u_24.png");
        int selectedHole = 0;
        boolean done = false;
        while (!done) {
            KeyInput.pollKeys();
            int choice;
            if (KeyInput.isBackPressed()) {
                done = true;
            } else if (KeyInput.isKeyPressed(16)) {
                selectedHole++;
                frameCount = 0;
            } else if (KeyInput.isKeyPressed(1)) {
                selectedHole--;
                frameCount = 0;
            } else if (KeyInput.isConfirmPressed()) {
                choice = showSelectMenu(graphics, null, new String[] { "打通穴位", "打通条件" }, true, false);
                switch (choice) {
                    case 0:
                        if (ownedManuals.length == 0) {
                            drawPopup(graphics, "没有秘籍供你学习", -1, 2);
                            break;
                        } else if (GameUtil.contains(manuals[selectedHole].skillId, hero.learnedSkills)) {
                            drawPopup(graphics, "此秘籍已经领悟", -1, 2);
                            break;
                        }
                        // Only the owned manual whose id matches this acupoint's manual counts. If
                        // channeling is not unlocked yet, the player is offered the unlock and the
                        // game is saved on success, but the acupoint is not opened in that same
                        // step.
                        boolean found = false;
                        for (int j = 0; j < ownedManuals.length; j++) {
                            if (ownedManuals[j].id == acupointManuals[selectedHole]) {
                                found = true;
                                if (Engine.channelingOpen) {
                                    tryOpenPassage(graphics, hero, ownedManuals[j], selectedHole);
                                    flags[selectedHole] = GameUtil.contains(manuals[selectedHole].skillId, hero.learnedSkills);
                                    break;
                                } else {
                                    // 判断输气通穴是否已经开启
                                    if (isUnlocked(GameUtil.unlockConditions[12], 12)) {
                                        Engine.channelingOpen = true;
                                        drawPopup(Engine.screenGraphics, GameUtil.unlockMessages[12], 20, 2);
                                        Engine.saveGame(2);
                                    } else {
                                        drawPopup(Engine.screenGraphics, "没有打开输气通穴", 20, 2);
                                    }
                                    Engine.scene.paint(graphics);
                                }
                            }
                        }
                        if (!found) {
                            drawPopup(graphics, "没有此秘籍", -1, 2);
                        }
                        break;
                    case 1:
                        // 显示打开此穴位需要的道具的名称
                        showDialog(graphics, new StringBuffer().append("需要获得").append(manuals[selectedHole].name).toString(),
                                "");
                        break;
                }
            }
            for (int k = 0; k < flags.length; k++) {
                if (GameUtil.contains(manuals[k].skillId, hero.learnedSkills)) {
                    flags[k] = true;
                }
            }
            // Up/down move selectedHole without bounds and it is clamped here, so it never wraps.
            // Up/down and fire are exclusive branches, so when fire reads manuals[selectedHole] the
            // index was already clamped on the previous frame.
            selectedHole = GameUtil.clamp(selectedHole, 0, acupointPositions.length - 1);
            // 画穴位图
            drawUnlockGrid(graphics, hero, gridImage, acupointPositions[selectedHole][0], acupointPositions[selectedHole][1],
                    selectedHole, true, flags);
            drawVerticalText(graphics, 0, acupointNames[selectedHole], x, y, 20, 40, false);
            // frameCount is passed and then incremented, so the description starts scrolling from
            // 0 after each hole change. The skillId indexes skills, so it must lie in 0..99.
            drawVerticalText(graphics, frameCount++, skills[manuals[selectedHole].skillId].description,
                    x + 20, y - 38, 20, 100, true);
            KeyInput.clearKeys();
            painter.flush();
            Engine.nextFrame();
        }
    }

    /**
     * 画穴位图的九个点
     * 
     * @param selectedIndex 当前选中的穴位点的下标
     * @param drawLine      是否画选中标记
     * @param flags         各穴位是否已打通
     */
    private static void drawUnlockGrid(Graphics graphics, Hero hero, Image image, int currentX, int currentY,
            int selectedIndex, boolean drawLine, boolean[] flags) {

        drawPanelFrame(graphics, 0, 0, 176, 208);
        drawTabBar(graphics, null, 0);

        // 画穴位图底图
        painter.drawRegion(image, 0, 0, 65, 176, 0, 90, 87, 0);
        // 画选中标记
        if (drawLine) {
            painter.drawRegion(image, 64, 32, 16, 14, 0, currentX, currentY - 8, 0);
        }

        // flags must not be longer than acupointPositions, which has nine entries.
        for (int i = 0; i < flags.length; i++) {
            if (!flags[i]) { // 穴位未打通
                // Closed points show a 6x6 dot; open points a 12x12 mark shifted 3 pixels up and
                // left so it centres on the same spot.
                painter.drawRegion(image, 69, 22, 6, 6, 0, acupointPositions[i][0], acupointPositions[i][1], 0);
            } else { // 穴位已经打通
                painter.drawRegion(image, 66, 3, 12, 12, 0, acupointPositions[i][0] - 3, acupointPositions[i][1] - 3, 0);
            }
        }
    }

    /**
     * 尝试打开穴位
     * 
     * @param graphics  画笔
     * @param hero      英雄
     * @param item      道具
     * @param selectedHole 选择穴位下标
     */
    private static void tryOpenPassage(Graphics graphics, Hero hero, Item item, int selectedHole) {
        // Only type 1 items (manuals) are handled; any other item or a null hero does nothing and
        // shows nothing. The manual is removed only after the hero learns it.
        if (item.type == 1 && hero != null) {
            if (hero.canLearn(1, item)) {
                hero.learn(Engine.gameState, item);
                // 消耗秘籍
                Engine.gameState.removeItem(item.id, 1);
                // 打通穴位，打印提示信息
                drawPopup(graphics, "穴位打通成功", -1, 2);
            } else {
                drawPopup(graphics, hero.message, -1, 2);
            }
        }
    }

    /**
     * Five-row list that returns the confirmed row, or -1 on back. Down stops at the last entry
     * and up stops at 0.
     */
    private static int selectMenuItem(Graphics graphics, String[] texts, byte style) {
        int result = -1;
        int h = 5;
        
        boolean stop = false;
        while (!stop) {
            KeyInput.pollKeys();
            if (KeyInput.isConfirmPressed()) {
                // menuCursor and menuScroll are static, so the cursor and scroll position carry
                // over to the next call. Back resets menuCursor to 0 but leaves menuScroll as it
                // is.
                result = menuCursor;
                stop = true;
            } else if (KeyInput.isBackPressed()) {
                stop = true;
                menuCursor = 0;
            } else if (KeyInput.isKeyPressed(1)) {
                if (menuCursor > 0) {
                    menuCursor--;
                    if (menuCursor < menuScroll) {
                        menuScroll--;
                    }
                }
            } else if (KeyInput.isKeyPressed(16) && menuCursor > -1 && menuCursor < texts.length - 1) {
                menuCursor++;
                if (menuCursor >= menuScroll + h) {
                    menuScroll++;
                }
            }
            KeyInput.clearKeys();
            
            drawTextList(graphics, menuCursor, menuScroll, texts, style);
            
            painter.flush();
            Engine.nextFrame();
        }
        return result;
    }


    /**
     * Draws up to five rows at x 170 from y 180, 18 pixels apart, the selected row in the first
     * colour and the others in the second. A null entry is replaced in the caller's array by a
     * fixed label before drawing, so the array changes.
     */
    private static void drawTextList(Graphics graphics, int selected, int offset, String[] texts, int style) {
        int colorIndex = 0;
        int visibleRows = 5;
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
            // Rows are drawn only while row + offset is below 5, the five slots this list is used
            // for.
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
     * Skill page for one hero: icons and names in two columns, the selected skill's wrapped
     * description cycling at the bottom, and confirm opening the next-level power or description.
     * Keys 64 and 4 move by one, keys 1 and 16 by two, and scroll moves in steps of two to keep
     * the selection within four entries of it.
     */
    private static void drawSkillPage(Graphics graphics, Hero hero) {
        int cardX = 52;
        int cardY = 100;
        int cardW = 120;
        int cardH = 37;
        int selectedItem = 0;
        int scroll = 0;
        Item[] list = hero.getSkills();
        int frame = 0;
        int[] colors = {16696652, 16774032, 16777215};
        int done = 0;
        while (done == 0) {
            ++frame;
            KeyInput.pollKeys();
            drawPanelFrame(graphics, 0, 0, 176, 208);
            drawTabBar(graphics, null, 0);
            drawHeroCard(graphics, cardX, cardY, cardW, cardH, hero, false);
            // At most six names are prepared per frame, counted from scroll.
            int end = scroll + 6 > list.length ? list.length : scroll + 6;
            String[] names = new String[end - scroll];
            String[] descs = new String[end - scroll];
            selectedItem = GameUtil.clamp(selectedItem, 0, list.length - 1);
            String[] wrapped = null;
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
                    int cellY = cardY + 60 + 28 * (index / 2);
                    int textX = cardX + 40 + 80 * (index % 2);
                    int textY = cardY + 67 + 28 * (index / 2);
                    drawIcon(getIconIndex(2, list[index + scroll]), cellX, cellY);
                    painter.drawString(graphics, list[index + scroll].name, textX, textY - scrollY, 3);
                }
            }
            // These adjustments run before this frame's keys are read, so a move shows on the next
            // frame.
            if (selectedItem < scroll) {
                for (; selectedItem < scroll; scroll -= 2) {
                }
            } else if (selectedItem >= scroll + 4) {
                for (; selectedItem >= scroll + 4; scroll += 2) {
                }
            }
            if (KeyInput.isKeyPressed(64)) {
                if (selectedItem > 0) {
                    --selectedItem;
                }
            } else if (KeyInput.isKeyPressed(4)) {
                if (selectedItem < list.length - 1) {
                    ++selectedItem;
                }
            } else if (KeyInput.isKeyPressed(1)) {
                // Keys 1 and 16 step by two, one row of two columns; the clamp at the top of the
                // next frame pulls a step past either end back into range.
                if (selectedItem > 0) {
                    selectedItem -= 2;
                }
            } else if (KeyInput.isKeyPressed(16)) {
                if (selectedItem < list.length - 1) {
                    selectedItem += 2;
                }
            } else if (KeyInput.isBackPressed()) {
                done = 1;
            } else if (KeyInput.isConfirmPressed() && list.length != 0) {
                switch (showSelectMenu(graphics, null, new String[]{"下级威力", "下级描述"}, true, false)) {
                    case 0:
                        showDialog(graphics, list[selectedItem].name, list[selectedItem].nextPower);
                        break;
                    case 1:
                        showDialog(graphics, list[selectedItem].name, list[selectedItem].nextDescription);
                        break;
                    default:
                        break;
                }
            }
            KeyInput.clearKeys();
            painter.flush();
            Engine.nextFrame();
        }
    }

    /**
     * Draws the five-tab header at y panelY + 18, or for tab 5 or 6 a centred title text instead.
     * Tab i sits at panelX + 31 * i + 12, so with panelX 32 tab 0 is at x 44 and tab 4 at 168. The
     * active tab uses the top row of u_12.png and the rest the bottom row.
     */
    private static void drawTabBar(Graphics graphics, String text, int tab) {
        int tabW = 26;
        int tabH = 13;
        Image image = Engine.loadImage("/u_12.png");
        int y = panelY + 18;
        if (tab == 5 || tab == 6) {
            GameUtil.drawShadowedString(graphics, text, 120, y + tabH / 2 - scrollY + offsetY - 3, 0, 16777215, 3);
            return;
        }
        for (int index = 0; index < 5; ++index) {
            int x = panelX + index * (tabW + 5) + 15 + tabW / 2 - (tabW - 10);
            if (index == tab) {
                painter.drawRegion(image, tabW * index, 0, tabW, tabH, 0, x, y, 0);
                continue;
            }
            painter.drawRegion(image, tabW * index, tabH, tabW, tabH, 0, x, y, 0);
        }
    }

    /**
     * Builds a 52x52 frame from one 26x26 corner piece mirrored into all four quadrants.
     */
    private static void drawCornerFrame(Graphics graphics, int x, int y) {
        Image image = Engine.loadImage("/u_16.png");
        int width = 26;
        int height = 26;
        painter.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
        painter.drawRegion(image, 0, 0, width, height, KeyInput.getTransform(true, false), x + width, y, 0);
        painter.drawRegion(image, 0, 0, width, height, KeyInput.getTransform(false, true), x, y + height, 0);
        painter.drawRegion(image, 0, 0, width, height, KeyInput.getTransform(true, true), x + width, y + height, 0);
    }

    /**
     * Moves the shared static cursor listCursor through heroes, with a two-row window starting at
     * listTop. It returns listCursor on OK and -1 on back. Keys 64 or 4 also close it with -1.
     * Because listCursor and listTop are static, the position carries over between calls and is
     * shared with runListMenu.
     */
    private static int selectHero(Graphics graphics, Hero[] heroes) {
        int maxVisible = 2;
        int result = -1;
        int done = 0;
        while (done == 0) {
            KeyInput.pollKeys();
            if (KeyInput.isConfirmPressed()) {
                result = listCursor;
                done = 1;
            } else {
                if (KeyInput.isBackPressed()) {
                    done = 1;
                } else if (KeyInput.isKeyPressed(1)) {
                    if (listCursor > 0) {
                        --listCursor;
                        if (listCursor < listTop) {
                            --listTop;
                        }
                    }
                } else if (KeyInput.isKeyPressed(16)) {
                    // Down stops at the last hero, and listTop follows so the cursor stays inside
                    // the two visible rows.
                    if (listCursor > -1 && listCursor < heroes.length - 1) {
                        ++listCursor;
                        if (listCursor >= listTop + maxVisible) {
                            ++listTop;
                        }
                    }
                } else {
                    if (!KeyInput.isKeyPressed(64)) {
                        if (KeyInput.isKeyPressed(4)) {
                            done = 1;
                        }
                    } else {
                        done = 1;
                    }
                }
            }
            KeyInput.clearKeys();
            drawHeroCards(graphics, listCursor, listTop, heroes);
            painter.flush();
            Engine.nextFrame();
        }
        return result;
    }

    /**
     * Draws the hero list page: two cards 85 pixels apart from (52, 100), the selected one with
     * cursor corners and its 'experience/next level' digits under the panel, plus the party's
     * money. selected must index heroes, because the selected card is drawn without a bounds
     * check.
     */
    private static void drawHeroCards(Graphics graphics, int selected, int offset, Hero[] heroes) {
        drawPanelFrame(graphics, 0, 0, 176, 208);
        drawTabBar(graphics, null, 0);
        Image image = Engine.loadImage("/u_15.png");
        int rowSpacing = 85;
        int count = heroes.length;
        int rowCount = 2;
        int x = 52;
        int y = 100;
        int width = 120;
        int height = 37;
        drawCornerFrame(graphics, x, y);
        for (int row = 0; row < rowCount; ++row) {
            if (selected != -1 && selected - offset == row) {
                drawHeroCard(graphics, x, y + row * rowSpacing, width, height, heroes[row + offset], true);
                // The next-level requirement is read from Engine.expTable at the hero's current
                // level.
                drawDigitString(graphics, 2, 0,
                        toGlyphIndices(new StringBuffer().append(String.valueOf(heroes[row + offset].experience))
                                .append('/').append(String.valueOf(Engine.expTable[heroes[row + offset].level]))
                                .toString()), panelX2 + 10, panelY2 + panelHeight + 8, 0);
            } else if (row + offset < count && heroes[row + offset] != null) {
                drawHeroCard(graphics, x, y + row * rowSpacing, 0, 0, heroes[row + offset], false);
            }
            graphics.drawImage(image, panelX2 + 95, panelY2 + panelHeight + 2, 0);
            drawDigitString(graphics, 2, 0, toGlyphIndices(String.valueOf(Engine.gameState.money)), panelX2 + 112,
                    panelY2 + panelHeight + 8, 0);
        }
    }

    /**
     * In mode 5, partyMembers.length rows are drawn; other modes draw five. Modes 0 and 1 shift the
     * column 30 pixels right. Modes 2, 3, 4 and 6 also draw descs as digit glyphs to the right of
     * the names. The selected row gets the highlighted label box, and the other rows get the plain
     * one.
     */
    private static void drawItemList(Graphics graphics, int selected, int offset, byte[] icons, String[] names,
            String[] descs, int mode, int scroll, boolean[] flags) {
        int length = names.length;
        int x = panelX + 18;
        int count = mode == 5 ? partyMembers.length : 5;
        int descX = x + 85;
        int adjust = 1;
        if (mode == 0 || mode == 1) {
            x += 30;
        }
        int[] colors = {16696652, 16774032, 16777215};
        for (int row = 0; row < count; ++row) {
            // Rows are 26 pixels apart, starting at panelY + 44.
            int rowY = panelY + 26 * row + 44;
            int textBaseY = rowY + 10;
            int colorIndex = 0;
            // The selected row gets the focused box here, and colorIndex 1 keeps the plain box
            // from being drawn over it further down.
            if (selected != -1 && selected - offset == row) {
                colorIndex = 1;
                drawLabelBox(graphics, x - 10, rowY, 95, 28, names[row + offset], true, 0);
            }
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
        // phase bobs the arrows: phases 0, 1, 2 shift them 0 to 2 pixels inward and 3, 4, 5 shift
        // them back 2 to 0, so scroll 10 gives phase 4 and a 1-pixel shift.
        int phase = scroll % 6;
        if (phase < 3) {
            drawScrollArrows(graphics, 0, panelY2 + phase - adjust, 240, 26 * count + 20 - phase * 2, arrowBits, false);
        } else {
            drawScrollArrows(graphics, 0, panelY2 + 5 - phase - adjust, 240, 26 * count + 20 - (5 - phase) * 2,
                    arrowBits, false);
        }
    }

    /**
     * Chooses an icon frame in u_13.png: kind 0 maps equipment slots 0..4 to frames 0..4, kind 1
     * gives 6 for manuals (type 1) and 5 for other items, kind 2 gives 7, 8 or 9 for skill types
     * 0, 1 or 2. Any other case returns -1.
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
     * Draws frame index of the 14x14 icon strip, 2 pixels inside (x, y).
     */
    public static void drawIcon(int index, int x, int y) {
        Image image = Engine.loadImage("/u_13.png");
        int size = 14;
        painter.drawRegion(image, index * size, 0, size, size, 0, x + 2, y + 2, 0);
    }

    /**
     * Uses the static cursor listCursor with window start listTop, showing four rows
     * (partyMembers.length in mode 5). It returns listCursor on OK and -1 on back. Keys 64 or 4
     * also return -1, except in modes 0, 1 and 6, where they are ignored. Up and down use key
     * repeat, so holding a key keeps moving.
     */
    private static int runListMenu(Graphics graphics, byte[] icons, String[] names, String[] descs, int mode,
            String[] details, boolean[] flags) {
        // Mode 5 shows the whole party at once; every other mode shows four rows.
        int visibleRows = mode == 5 ? partyMembers.length : 4;
        int result = -1;
        // scroll counts frames since the cursor last moved. It drives the arrow bobbing and the
        // description cycle, and is reset on each move so the new description starts on its first
        // line.
        int scroll = 0;
        String[] wrapped = null;
        if (details.length > 0) {
            // listCursor must already index details here. Callers trim the cursor to the list
            // before calling.
            wrapped = GameUtil.splitLines(details[listCursor], '|', panelWidth - 25);
        }
        int done = 0;
        while (done == 0) {
            KeyInput.pollKeys();
            handleKeys:
            {
                if (KeyInput.isConfirmPressed()) {
                    result = listCursor;
                    done = 1;
                } else {
                    if (KeyInput.isBackPressed()) {
                        done = 1;
                    } else if (KeyInput.isKeyRepeated(1)) {
                        if (listCursor > 0) {
                            --listCursor;
                            if (listCursor < listTop) {
                                --listTop;
                            }
                            if (details.length > 0) {
                                wrapped = GameUtil.splitLines(details[listCursor], '|', panelWidth - 25);
                            }
                            scroll = 0;
                        }
                    } else if (KeyInput.isKeyRepeated(16)) {
                        if (listCursor > -1 && listCursor < names.length - 1) {
                            ++listCursor;
                            if (listCursor >= listTop + visibleRows) {
                                ++listTop;
                            }
                            if (details.length > 0) {
                                wrapped = GameUtil.splitLines(details[listCursor], '|', panelWidth - 25);
                            }
                            scroll = 0;
                        }
                    } else {
                        if (!KeyInput.isKeyPressed(64)) {
                            if (!KeyInput.isKeyPressed(4)) {
                                // When neither key 64 nor key 4 is pressed, the labelled break
                                // skips the mode check below.
                                break handleKeys;
                            }
                        }
                        if (mode != 1 && mode != 0 && mode != 6) {
                            done = 1;
                        }
                    }
                }
            }
            KeyInput.clearKeys();
            // Header per mode: 6 is the shop with discount text and money; modes 2, 0 and 1, 4,
            // and 3 draw the panel with tabs 1, 0, 3 and 2; mode 5 draws only tab 4.
            switch (mode) {
                case 6:
                    Image image = Engine.loadImage("/u_15.png");
                    drawButtonBackground(graphics, panelX, panelY, 240 - panelX * 2, 208, 0);
                    drawTabBar(graphics, Engine.discountCards > 1 ? "当前折扣7折" : "您没有打折卡", 5);
                    graphics.drawImage(image, panelX2 + 55, panelY2 + panelHeight + 20, 0);
                    drawDigitString(graphics, 2, 0, toGlyphIndices(String.valueOf(Engine.gameState.money)),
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
            drawItemList(graphics, listCursor, listTop, icons, names, descs, mode, scroll++, flags);
            if (details != null) {
                int barY = panelY2 + panelHeight - 30;
                graphics.setColor(3748391);
                drawCyclingLabels(graphics, scroll, wrapped, panelX2 + 2, barY + 25, panelWidth - 4, 25);
            }
            painter.flush();
            Engine.nextFrame();
        }
        return result;
    }

    /**
     * Equipment tab: lists owned equipment, then either equips the chosen piece on a hero through
     * the comparison screen or sells it. The list is rebuilt on every pass, so a sold piece is
     * gone on return. Back in the list ends the tab.
     */
    private static void runEquipmentMenu(Graphics graphics) {
        int done = 0;
        while (done == 0) {
            // Slots are listed in the order 0, 1, 4, 3, 2.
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
            while (listCursor >= names.length) {
                --listCursor;
                // listTop drops along with listCursor so the window still contains the cursor. On
                // an empty list the cursor ends at -1 and listTop at 0.
                listTop = Math.max(0, listTop - 1);
            }
            int picked = runListMenu(graphics, icons, names, descs, 2, details, null);
            if (picked >= 0) {
                Item item = list[picked];
                switch (showSelectMenu(graphics, null, actionLabels, true, false)) {
                    case 0:
                        Hero hero = selectCharacter(graphics);
                        int[] stats = getFullStats(item);
                        if (hero != null) {
                            // canUse is checked with kind 0 first; the actual equip happens inside
                            // drawEquipCompare on confirm.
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
     * Works like runEquipmentMenu, but for items of kinds 0, 2 and 3. count is read once from
     * partyMembers, before the loop.
     */
    private static void runItemMenu(Graphics graphics) {
        GameState gameState = Engine.gameState;
        int count = partyMembers.length;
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
                // Only types 0 and 2 get a flag, set when the item is not enabled; other types
                // keep false.
                if (list[index].type != 0 && list[index].type != 2) continue;
                flags[index] = !list[index].enabled;
            }
            while (listCursor >= names.length) {
                --listCursor;
                listTop = Math.max(0, listTop - 1);
            }
            int picked = runListMenu(graphics, icons, names, descs, 3, details, flags);
            if (picked >= 0) {
                Item item = list[picked];
                switch (showSelectMenu(graphics, null, itemActions, true, false)) {
                    case 0:
                        // items of this kind act on every hero that can use them
                        if (item.type == 0 && item.subType == 2) {
                            int found = 0;
                            boolean[] targets = new boolean[partyMembers.length];
                            for (int j = 0; j < partyMembers.length; ++j) {
                                if (partyMembers[j].canUse(1, item)) {
                                    found = 1;
                                    targets[j] = true;
                                }
                            }
                            if (found == 0) {
                                drawPopup(graphics, "不能使用!", -1, 2);
                                break;
                            }
                            // The snapshot covers every party member, not only the targets, so the
                            // bar animation compares the whole party.
                            int[][] before = new int[count][3];
                            for (int j = 0; j < count; ++j) {
                                before[j][0] = partyMembers[j].hp;
                                before[j][1] = partyMembers[j].mp;
                                before[j][2] = partyMembers[j].sp;
                            }
                            for (int j = 0; j < targets.length; ++j) {
                                if (!targets[j]) continue;
                                partyMembers[j].useItem(gameState, item);
                                // restoreAmount is set to -1 after each use.
                                partyMembers[j].restoreAmount = -1;
                            }
                            gameState.removeItem(item.id, 1);
                            int[][] after = new int[count][3];
                            for (int j = 0; j < count; ++j) {
                                after[j][0] = partyMembers[j].hp;
                                after[j][1] = partyMembers[j].mp;
                                after[j][2] = partyMembers[j].sp;
                            }
                            drawBarAnimation(graphics, before, after, partyMembers);
                            break;
                        }
                        if (item.type == 3) {
                            drawPopup(graphics, "当前物品不能用", -1, 2);
                            break;
                        }
                        // The hero is picked before the type check, so for an item other than type
                        // 0 the player chooses a hero and then sees the popup.
                        Hero hero = selectCharacter(graphics);
                        if (item.type != 0) {
                            drawPopup(graphics, "当前物品不能用", -1, 2);
                            break;
                        }
                        if (hero != null) {
                            if (!hero.canUse(1, item)) {
                                drawPopup(graphics, hero.message, -1, 2);
                                break;
                            }
                            int[][] beforeHero = new int[1][3];
                            for (int k = 0; k < beforeHero.length; ++k) {
                                beforeHero[k][0] = hero.hp;
                                beforeHero[k][1] = hero.mp;
                                beforeHero[k][2] = hero.sp;
                            }
                            hero.useItem(gameState, item);
                            hero.restoreAmount = -1;
                            int[][] afterHero = new int[1][3];
                            for (int k = 0; k < afterHero.length; ++k) {
                                afterHero[k][0] = hero.hp;
                                afterHero[k][1] = hero.mp;
                                afterHero[k][2] = hero.sp;
                            }
                            drawBarAnimation(graphics, beforeHero, afterHero, new Hero[]{hero});
                            // For one hero the item is removed after the bar animation; for
                            // party-wide items it was removed before it.
                            gameState.removeItem(item.id, 1);
                            break;
                        }
                        break;
                    case 1:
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

    private static void runManualMenu(Graphics g) {
        GameState gameState = Engine.gameState;
        boolean exit = false;
        while (!exit) {
            // 查询
            Item[] list = Engine.gameState.getItems(new int[]{1}, true);
            String[] names = new String[list.length];
            String[] counts = new String[list.length];
            String[] details = new String[list.length];
            byte[] icons = new byte[list.length];
            boolean[] flags = new boolean[list.length];
            for (int i = 0; i < list.length; i++) {
                names[i] = list[i].name;
                counts[i] = String.valueOf(list[i].count);
                details[i] = list[i].description;
                icons[i] = getIconIndex(1, list[i]);
                flags[i] = !list[i].locked;
            }
            // 物品减少后把光标收回到列表范围内
            while (listCursor >= names.length) {
                listCursor--;
                listTop = Math.max(0, listTop - 1);
            }
            int selected = runListMenu(g, icons, names, counts, 4, details, flags);
            if (selected >= 0) {
                Item targetItem = list[selected];
                int type = targetItem.type;
                switch (showSelectMenu(g, null, itemActions, true, false)) {
                    case 0:
                        // 使用物品
                        Hero hero;
                        hero = selectCharacter(g);
                        // Only type 1 items can be used. Its skillId is looked up as a skill
                        // (category 2) to see whether channeling must be open first.
                        if (type == 1) {
                            if (hero != null) {
                                Item skill;
                                skill = ItemFactory.create(2, targetItem.skillId);
                                if (skill.type == 2) {
                                    if (!Engine.channelingOpen) {
                                        if (isUnlocked(GameUtil.unlockConditions[12], 12)) {
                                            Engine.channelingOpen = true;
                                            drawPopup(Engine.screenGraphics, GameUtil.unlockMessages[12], 20, 2);
                                            Engine.saveGame(2);
                                        } else {
                                            drawPopup(Engine.screenGraphics, "没有打开输气通穴", 20, 2);
                                        }
                                        Engine.scene.paint(g);
                                        // Leaves the switch without consuming the item when the
                                        // channeling gate applies, whether or not it was just
                                        // unlocked.
                                        break;
                                    }
                                }
                                if (hero.canUse(1, targetItem)) {
                                    hero.useItem(gameState, targetItem);
                                    gameState.removeItem(targetItem.id, 1);
                                }
                                // The hero's message is shown whether or not the manual was used;
                                // a null hero, from back in the selection, skips all of it.
                                drawPopup(g, hero.message, -1, 2);
                            }
                        } else {
                            drawPopup(g, "当前物品不能用", -1, 2);
                        }
                        break;
                    case 1:
                        // 淘汰出售
                        showTradeDialog(g, 1, targetItem);
                        break;
                }
            } else {
                exit = true;
            }
        }
    }

    /**
     * 任务列表
     */
    private static void runQuestMenu(Graphics g, Page page) {
        int frame = 0;
        int listX = 55;
        int listY = 106;
        int frameWidth = 64;
        int visibleRows = 4;
        int selected = 0;
        int top = 0;
        // The header wraps at 120 pixels and is drawn at listX above the list, with lines
        // fontHeight - 4 apart.
        String[] headerLines = GameUtil.splitLines(Engine.questHeader, '|', 120);
        drawPanelFrame(g, 0, 0, 176, 208);
        drawTabBar(g, null, 4);
        boolean done = false;
        while (!done) {
            KeyInput.pollKeys();
            frame++;
            drawPanelFrame(g, 0, 0, 176, 208);
            drawTabBar(g, null, 4);
            drawMirroredImage(g, listX, listY + 20, frameWidth, 0);
            for (int row = 0; row < headerLines.length; row++) {
                g.setColor(16777164);
                g.drawString(headerLines[row], listX, listY + row * (KeyInput.fontHeight - 4) - 15 - (scrollY + 3), 0);
            }
            // The quest list always has all 15 of Page.questSlots, whatever is filled. The top
            // index can reach 11, so row 3 reads slot 14.
            selected = GameUtil.clamp(selected, 0, Page.questSlots.length - 1);
            for (int row = 0; row < visibleRows; row++) {
                // A filled slot holds {text index, status}, and its title is
                // questTexts[slot[0]][0]; empty slots show a fixed label.
                if (Page.questSlots[row + top] != null) {
                    g.setColor(16777164);
                    // 已完成的任务显示为灰色
                    if (Page.questSlots[row + top][1] == 3) {
                        g.setColor(10066329);
                    }
                    if (selected == row + top) {
                        g.setColor(16777215);
                    }
                    drawLabelBox(g, panelX + 8, listY + 60 + row * 26 - 25, 95, 28,
                            Page.questTexts[Page.questSlots[row + top][0]][0], selected == row + top, 1);
                } else {
                    g.setColor(13421772);
                    if (selected == row + top) {
                        g.setColor(16777215);
                    }
                    drawLabelBox(g, panelX + 8, listY + 60 + row * 26 - 25, 95, 28, "未接任务",
                            selected == row + top, 1);
                }
            }
            if (KeyInput.isKeyRepeated(16)) {
                if (selected < Page.questSlots.length - 1) {
                    selected++;
                    if (selected >= top + visibleRows) {
                        top++;
                    }
                }
            } else if (KeyInput.isKeyRepeated(1)) {
                if (selected > 0 && --selected < top) {
                    top--;
                }
            } else if (KeyInput.isKeyPressed(68)) {
                done = true;
            } else if (KeyInput.isBackPressed()) {
                done = true;
            } else if (KeyInput.isConfirmPressed()) {
                int arrows = 0;
                if (top > 0) {
                    arrows |= 2;
                }
                if (top + 3 < Page.questSlots.length - 1) {
                    arrows |= 4;
                }
                frame %= 6;
                if (frame < 3) {
                    drawScrollArrows(g, 113, panelY2 + 2 + frame + 40, 20, 130 - frame * 2, arrows, false);
                } else {
                    drawScrollArrows(g, 113, panelY2 + 2 + (6 - frame) + 40, 20, 130 - (6 - frame) * 2, arrows, false);
                }
                // Confirm opens the slot's description, with a completion suffix when its status
                // is 3; empty slots do nothing.
                if (Page.questSlots[selected] != null) {
                    showDialog(g, Page.questTexts[Page.questSlots[selected][0]][0],
                            Page.questTexts[Page.questSlots[selected][0]][1]
                            + (Page.questSlots[selected][1] == 3 ? "（已完成）" : ""));
                }
            }
            int arrows = 0;
            if (top > 0) {
                arrows |= 2;
            }
            if (top + 3 < Page.questSlots.length - 1) {
                arrows |= 4;
            }
            frame %= 6;
            if (frame < 3) {
                drawScrollArrows(g, 113, panelY2 + 2 + frame + 40, 20, 130 - frame * 2, arrows, false);
            } else {
                drawScrollArrows(g, 113, panelY2 + 2 + (6 - frame) + 40, 20, 130 - (6 - frame) * 2, arrows, false);
            }
            KeyInput.clearKeys();
            painter.flush();
            Engine.nextFrame();
        }
    }

    /**
     * 画一张图，并在偏移处画它的水平镜像
     */
    private static void drawMirroredImage(Graphics g, int x, int y, int dx, int dy) {
        Image image = Engine.loadImage("/u_25.png");
        int width = image.getWidth();
        int height = image.getHeight();
        painter.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
        painter.drawRegion(image, 0, 0, width, height, KeyInput.getTransform(true, false), x + dx, y + dy, 0);
    }

    /**
     * 角色选择
     *
     * @return 选中的 Hero，或 null
     */
    private static Hero selectCharacter(Graphics g) {
        // partyMembers must have been filled by copyParty; the menu lists each hero's name, and
        // back returns null.
        String[] names = new String[partyMembers.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = partyMembers[i].name;
        }
        int sel = showSelectMenu(g, "选择人物", names, true, false);
        if (sel == -1) {
            return null;
        }
        return partyMembers[sel];
    }


    /**
     * 购买系统
     */
    public static void runShop(Graphics g, int shopType, Page page) {
        // Paired with releaseParty(false) after the loop. Every exit path goes through that
        // release.
        copyParty(false);

        // The option indices start at -2, a value showSelectMenu never returns, so an option not
        // offered never matches and back (-1) falls through to exit.
        int idxBuy = -2;
        int idxArtifact = -2;
        int idxUpgrade = -2;

        // The second number of the shop's first row is an equipment id; when positive the artifact
        // view is offered for it. hasUpgrade stays false here, so only the artifact menu or the
        // plain menu is built.
        boolean hasArtifact = Engine.shopTable[shopType][0][1] > 0;
        boolean hasUpgrade = false;

        String[] options;
        idxBuy = 0;
        if (hasArtifact) {
            options = new String[]{"购买商品", "鉴赏神器", "退出商店"};
            idxArtifact = 1;
        } else if (hasUpgrade) {
            options = new String[]{"购买商品", "武器强化", "退出商店"};
            idxUpgrade = 1;
        } else {
            options = new String[]{"购买商品", "退出商店"};
        }

        listCursor = 0;
        listTop = 0;

        boolean exit = false;
        while (!exit) {
            // The page is repainted before each menu so closed sub-screens do not leave their
            // drawing behind.
            page.paint(g);

            int choice = showSelectMenu(g, "欢迎光临", options, true, false);

            if (choice == idxBuy) {
                runGoodsMenu(g, shopType);
            } else if (choice == idxArtifact) {
                runEquipmentPanel(Engine.shopTable[shopType][0][1], true);
            } else if (choice == idxUpgrade) {
                drawPlaceholder(g, shopType);
            } else {
                exit = true;
            }
        }
        releaseParty(false);
    }

    /**
     * 商品购买列表
     */
    private static void runGoodsMenu(Graphics g, int shopType) {
        // Row 0 of the shop table holds the item category and row 1 the item ids, rebuilt into
        // Items on each pass.
        short category = Engine.shopTable[shopType][0][0];

        boolean exit = false;
        while (!exit) {
            Item[] items = ItemFactory.createList(category, Engine.shopTable[shopType][1]);

            String[] names = new String[items.length];
            String[] goodsPrice = new String[items.length];
            String[] goodsDescriptions = new String[items.length];
            byte[] icons = new byte[items.length];

            for (int i = 0; i < items.length; i++) {
                icons[i] = getIconIndex(category, items[i]);
                names[i] = items[i].name;
                goodsPrice[i] = String.valueOf(items[i].price);
                goodsDescriptions[i] = items[i].description;
            }

            int selected = runListMenu(g, icons, names, goodsPrice, 6, goodsDescriptions, null);

            if (selected >= 0) {
                // Category 0 buys into the equipment store (mode 2); any other category buys plain
                // items (mode 3).
                if (category == 0) {
                    showTradeDialog(g, 2, items[selected]);
                } else {
                    showTradeDialog(g, 3, items[selected]);
                }
            } else {
                exit = true;
            }
        }
    }

    /**
     * Showcase for one equipment: its picture, scrolling description and a particle effect inside
     * a rounded frame coloured by its type. Confirm buys it through the trade dialog when canBuy
     * and closes; back closes. Particles are created on entry and cleared on exit, and ids not
     * listed in equipmentTypes return at once.
     */
    private static void runEquipmentPanel(int equipId, boolean canBuy) {
        Graphics g = Engine.screenGraphics;

        int equipmentType = getEquipmentType(equipId);
        if (equipmentType <= 0) {
            return;
        }

        // 各装备类型的特效参数与主色
        int[][] equipInfo = {
            {}, {7, 1, 20, 25115}, {2, 4, 21, 10888211}, {3, 3, 20, 10763839},
            {8, 5, 20, 2651650}, {5, 3, 20, 10178700}, {4, 4, 20, 4693916}, 
            {5, 1, 20, 10106647}, {6, 3, 20, 7541642}, {6, 2, 20, 8466114},
            {7, 3, 20, 1729302}, {0, 5, 20, 6890270}, {7, 1, 20, 747837},
        };

        // equipInfo columns are: particle sheet cell (style), particle type, particle count, and
        // the base colour for the gradient.
        int style     = equipInfo[equipmentType][0];
        int type      = equipInfo[equipmentType][1];
        // A ten-step gradient from the type's base colour; the last entry is forced to 0 so the
        // frame's inner fill is black.
        int[] colors  = GameUtil.makeColorTable(10, equipInfo[equipmentType][3], 0);
        colors[colors.length - 1] = 0x0000;

        initParticles(type, style, equipInfo[equipmentType][2],
            new int[]{panelX2, panelY2, panelWidth, panelHeight});

        Item equipment = ItemFactory.create(0, equipId);
        Image equipImg = Engine.loadImage("/u_hv" + equipmentType + ".png");

        String[] descLines = GameUtil.splitLines(equipment.description, '|', panelWidth - 20);
        int scrollPixel = 0;

        drawBorderBox(g, true, true);
        drawTabBar(g, equipment.name, 6);
        boolean exit = false;
        while (!exit) {
            // The frame is redrawn each frame, and its fill wipes the previous picture and
            // particles.
            drawRoundedFrame(g, panelX2, panelY2, panelWidth, panelHeight, colors, true);
            //装备图
            g.drawImage(equipImg, panelX2 + panelWidth / 2, panelY2 + 9, Graphics.HCENTER | Graphics.TOP);
            // scrollPixel drives both the description scroll and the particle animation.
            drawScrollingItems(g, scrollPixel++, descLines,
                panelX2, panelY2 + 94,
                panelWidth, 50, colors[0], 16777215);

            updateParticles(g, scrollPixel);
            KeyInput.pollKeys();
            if (KeyInput.isConfirmPressed()) {
                if (canBuy) {
                    showTradeDialog(g, 2, equipment);
                }
                exit = true;
            } else if (KeyInput.isBackPressed()) {
                exit = true;
            }
            KeyInput.clearKeys();
            painter.flush();
            Engine.nextFrame();
        }
        clearParticles();
    }

    /**
     * 按装备编号查找装备类型，找不到返回 -1
     */
    private static int getEquipmentType(int equipId) {
        // Row 0 of equipmentTypes is empty and the search starts at 1, so 0 is never returned.
        // Example: id 86 is in row 3 and returns 3.
        int equipmentType = -1;
        for (int e = 1; e < equipmentTypes.length; e++) {
            for (int k = 0; k < equipmentTypes[e].length; k++) {
                if (equipId == equipmentTypes[e][k]) {
                    equipmentType = e;
                    break;
                }
            }
            if (equipmentType > 0) {
                return equipmentType;
            }
        }
        return equipmentType;
    }

    /** 功能占位页 */
    private static void drawPlaceholder(Graphics g, int shopType) {
    }

    /**
     * Prepares battle drawing: takes up to four active members into battleParty, creates the
     * action sprite, and loads the backdrop chosen by Engine.stageIndex. Call it before
     * drawBackground, drawPartyBars or selectBattleAction.
     */
    public static void initBattle() {
        GameState gs = Engine.gameState;
        int count = 0;
        // display only first 4 active members
        for (int i = 0; i < gs.memberCount; i++) {
            // count <= 3 is tested before the increment, so at most four members are counted; the
            // second pass uses the same test and fills exactly count slots.
            if (Engine.gameState.members[i].active && count <= 3) {
                count++;
            }
        }

        battleParty = new Hero[count];
        int filled = 0;
        for (int i = 0; i < gs.memberCount; i++) {
            if (Engine.gameState.members[i].active && filled <= 3) {
                battleParty[filled++] = Engine.gameState.members[i];
            }
        }

        // Backdrop number per stage: Engine.stageIndex must index this table, and the value picks
        // /battle_N.png.
        final byte[] backgrounds = new byte[]{
            1, 1, 2, 1, 3, 1,
            3, 3, 4, 2, 4, 4,
            2, 2, 3, 3, 4, 1,
            4, 2, 3, 2, 3, 4,
            3, 2, 3, 3, 4, 4,
            1, 4, 2, 1, 3, 2,
            2, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 2, 2,
            2, 4, 4, 4};

        background = null;
        //创建一个精灵类
        battleSprite = new GameCanvas("u_b12", 0, true);
        //创建图片
        background = Engine.loadImage("/battle_" + backgrounds[Engine.stageIndex] + ".png");
    }

    public static void releaseBattle() {
        // Requires a prior initBattle. Otherwise battleSprite is null here.
        battleSprite.release();
        // The fields are cleared so the sprite and image can be collected before
        // Engine.freeResources(2) runs.
        battleSprite = null;
        background = null;
        //内存回收
        Engine.freeResources(2);
    }

    /**
     * 在顶部状态栏显示一条文字
     */
    public static void showStatusMessage(String text) {
        // The 30-pixel top strip is cleared to black before the text is drawn, so earlier text is
        // erased at once; drawBackground draws statusMessage again on later frames.
        statusMessage = text;
        Graphics g = Engine.screenGraphics;
        g.setColor(0);
        g.fillRect(0, 0, 240, 30);
        drawStatusMessage(g);
    }

    private static void drawStatusMessage(Graphics g) {
        if (statusMessage != null && statusMessage != "") {
            int textX = 16;
            g.setColor(16777215);
            painter.drawString(g, statusMessage, textX, 19 - scrollY, 2);
            return;
        }
    }

    /**
     * 多目标选择界面
     * @return 选中的目标数组；取消时返回 null
     */
    public static HeroStats[] selectTargets(HeroStats[] targets, int maxSelect, boolean canBack, boolean drawTargetBar) {
        // No targets or a maxSelect of 0 returns an empty array without showing anything.
        if (targets.length == 0 || maxSelect == 0) {
            return new HeroStats[0];
        }
        Graphics g = Engine.screenGraphics;
        KeyInput.clearKeys();
        // No more targets than exist can be selected.
        int selectCount = Math.min(maxSelect, targets.length);
        Vector chosen = new Vector();
        int cursor = 0;
        showStatusMessage(targets[cursor].name);

        boolean done = false;
        while (!done) {
            KeyInput.pollKeys();
            // Keys 1 and 16 move the cursor one target, wrapping at both ends, and show the new
            // target's name in the status strip.
            if (KeyInput.isKeyPressed(1)) {
                cursor--;
                if (cursor < 0) {
                    cursor += targets.length;
                }
                showStatusMessage(targets[cursor].name);
            } else if (KeyInput.isKeyPressed(16)) {
                cursor = (cursor + 1) % targets.length;
                showStatusMessage(targets[cursor].name);
            } else if (KeyInput.isConfirmPressed()) {
                // Confirm collects the flags set at the end of the previous frame; the cursor did
                // not move in this frame.
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i].selected) {
                        chosen.addElement(targets[i]);
                    }
                }
                done = true;
            } else if (canBack && KeyInput.isBackPressed()) {
                for (int i = 0; i < targets.length; i++) {
                    targets[i].selected = false;
                }
                KeyInput.clearKeys();
                return null;
            }
            KeyInput.clearKeys();
            // 从当前目标起连续选中 selectCount 个（越界时从头绕回）
            for (int i = 0; i < targets.length; i++) {
                // Selects selectCount targets in a row from cursor, wrapping past the end. For
                // example, with 5 targets, cursor 3 and selectCount 3, the threshold is
                // 3-(5-3)=1, so indices 1 and 2 are cleared and 3, 4 and 0 are selected.
                if (i >= selectCount - (targets.length - cursor) && (i < cursor || i >= cursor + selectCount)) {
                    targets[i].selected = false;
                } else {
                    targets[i].sprite.setAction(0, false);
                    targets[i].selected = true;
                }
            }

            // The static target makes drawBackground draw this target's HP gauge.
            if (targets[cursor] instanceof Hero) {
                target = (Hero) targets[cursor];
            }
            drawBackground(g, true);
            if (drawTargetBar) {
                Image portraits = Engine.loadImage("/u_b14.png");
                painter.drawRegion(portraits, targets[cursor].portraitIndex * 52, 0, 52, 52, 0, 94, 134, 0);
                drawRing(g, 26, ringAngle, 0, 5, 68, 67, false);
                drawTargetHp(targets[cursor]);
            }
            painter.flush();
            Engine.nextFrame();
        }

        // Flags are cleared on the way out so later frames do not show the old selection.
        for (int i = 0; i < targets.length; i++) {
            targets[i].selected = false;
        }
        HeroStats[] result = new HeroStats[chosen.size()];
        for (int i = 0; i < chosen.size(); i++) {
            result[i] = (HeroStats) chosen.elementAt(i);
        }

        return result;
    }

    /**
     * Draws a 34x36 vertical HP gauge at (206, 0): the empty frame, then the full frame cut to its
     * bottom 36 * hp / maxHp rows. Example: 30 of 120 HP shows 9 rows. maxHp must not be 0.
     */
    public static void drawTargetHp(HeroStats unit) {
        //画血
        Image redBarImg = Engine.loadImage("/u_b4.png");
        painter.drawRegion(redBarImg, 34, 0, 34, 36, 0, 206, 0, 0);
        int fill = 36 * unit.hp / unit.maxHp;
        painter.drawRegion(redBarImg, 0, 36 - fill, 34, fill, 0, 206, 36 - fill, 0);
        drawDigitString(Engine.screenGraphics, 2, 0, toGlyphIndices(String.valueOf(unit.hp)), 223, 25, 2);
    }


    /** 选择要对目标执行的操作，取消时返回 -1 */
    public static int selectBattleAction(Hero hero) {
        // The action sprite loops at (120, 137) while choosing; keys 64 and 4 rotate the ring one
        // slot through moveCursorOrbit.
        battleSprite.play(0, true, false, true, false, 120, 137);

        Graphics g = Engine.screenGraphics;
        boolean done = false;
        while (!done) {
            KeyInput.pollKeys();
            if (KeyInput.isKeyPressed(64)) {
                ringCursor = moveCursorOrbit(g, ringCursor, -1, hero);
            } else if (KeyInput.isKeyPressed(4)) {
                ringCursor = moveCursorOrbit(g, ringCursor, 1, hero);
            } else if (KeyInput.isConfirmPressed()) {
                done = true;
            } else if (KeyInput.isBackPressed()) {
                // ringCursor is static and persists between calls. Only backing out resets it to 0;
                // confirm returns the ring index it was left at.
                ringCursor = 0;
                return -1;
            }
            KeyInput.clearKeys();
            drawBackground(g, true);
            drawTargetHp(hero);
            Image portraits = Engine.loadImage("/u_b14.png");
            painter.drawRegion(portraits, hero.portraitIndex * 52, 0, 52, 52, 0, 94, 134, 0);
            battleSprite.draw(g, 0, 0);
            battleSprite.advance();
            drawRing(g, 26, ringAngle, ringCursor, 5, 68, 67, true);
            painter.flush();
            Engine.nextFrame();
        }
        return ringCursor;
    }


    // 播放图标环转动一格的动画，返回新的光标位置
    private static int moveCursorOrbit(Graphics g, int cursor, int direction, Hero hero) {
        // Animates one ring step over six frames from orbitOffsets: the ring changes radius and
        // swings by the direction, and at frame 4 the slot index moves, wrapping modulo 5.
        // Example: cursor 0 with direction -1 gives pos -1 + 5 = 4. ringRadius and ringAngle keep
        // the last frame's values, 25 and 90.
        int pos = 0;
        int idx = cursor;
        int moveCount = 0;
        while (moveCount < orbitOffsets.length) {
            if (moveCount == 4) {
                // The empty loop adds 5 until pos is not negative, so % 5 gives 0..4.
                for (pos = idx + direction; pos < 0; pos += 5) {
                }
                idx = pos % 5;
            }
            ringRadius = orbitOffsets[moveCount][0];
            ringAngle = 90 + orbitOffsets[moveCount][1] * direction;

            drawBackground(g, true);
            Image portraits = Engine.loadImage("/u_b14.png");
            painter.drawRegion(portraits, hero.portraitIndex * 52, 0, 52, 52, 0, 94, 134, 0);
            drawTargetHp(hero);
            drawRing(g, ringRadius, ringAngle, idx, 5, 68, 67, true);
            moveCount++;
            Engine.painter.flush();
            Engine.nextFrame();
        }
        return idx;
    }

    private static void drawRing(Graphics g, int radius, int startAngle, int cursor, int count, int width, int height,
            boolean active) {
        // The ring is centred at (88, 133) plus half of width and height.
        drawRingAt(88, 133, radius, startAngle, cursor, count, width, height, active);
    }

    // 以 (centerX, centerY) 为圆心画一圈图标，坐标用 4096 倍定点数计算
    private static void drawRingAt(int centerX, int centerY, int radius, int startAngle, int cursor, int count,
            int width, int height, boolean active) {
        // Positions use sin and cos scaled by 4096, and width * 2048 adds half the width in the
        // same scale. Slot k sits at angle k * (360 / count) - startAngle and shows frame (cursor
        // + k) % count. With startAngle 90, slot 0 is at -90 degrees, straight up, so the cursor's
        // icon is on top; drawing k downward paints it last, over the others.
        Image image;
        if (!active) {
            // The inactive ring uses image variant 5 of the same strip.
            image = Engine.loadImageVariant("/u_b3.png", 5);
        } else {
            image = Engine.loadImage("/u_b3.png");
        }
        int step = 360 / count;
        for (int k = count - 1; k >= 0; k--) {
            int px = (centerX * 4096 + radius * cos(-startAngle + k * step) + width * 2048) / 4096;
            int py = (centerY * 4096 + radius * sin(-startAngle + k * step) + height * 2048) / 4096;
            painter.drawRegion(image, 22 * ((cursor + k) % count), 0, 22, 22, 0, px - 13, py - 13, 0);
        }
    }

    // 查表求余弦（角度制）
    private static int cos(int angle) {
        // Returns the cosine scaled by 4096 for any whole degree: negative angles are raised by
        // 360 until not negative, then each quadrant maps onto the 0..90 table. Example: cos(270)
        // reads sineTable[0], which is 0.
        for (; angle < 0; angle += 360) {
        }
        int deg = angle % 360;
        int value;
        if (deg >= 0 && deg < 90) {
            // At 0 degrees this reads sineTable[90], so the table must hold at least 91 entries,
            // covering 0..90.
            value = sineTable[90 - deg];
        } else if (deg >= 90 && deg < 180) {
            value = -sineTable[deg - 90];
        } else if (deg >= 180 && deg < 270) {
            value = -sineTable[270 - deg];
        } else {
            value = sineTable[deg - 270];
        }
        return value;
    }

    // 查表求正弦（角度制）
    private static int sin(int angle) {
        // Sine scaled by 4096, using the same reduction. Example: sin(-90) becomes sin(270) and
        // returns -sineTable[90], the lowest value.
        for (; angle < 0; angle += 360) {
        }
        int deg = angle % 360;
        int value;
        if (deg >= 0 && deg < 90) {
            value = sineTable[deg];
        } else if (deg >= 90 && deg < 180) {
            value = sineTable[180 - deg];
        } else if (deg >= 180 && deg < 270) {
            value = -sineTable[deg - 180];
        } else {
            value = -sineTable[360 - deg];
        }
        return value;
    }

   /**
    * Unit whose HP gauge drawBackground draws each frame; selectTargets sets it when the cursor is
    * on a Hero.
    */
   public static Hero target;
   /**
    * drawBackground calls since the last setShakeMode; the shake table is applied only during the
    * first seven.
    */
   private static int shakeStep = 0;
   /**
    * Screen rectangle {x, y, width, height} that the particles live in, set by initParticles.
    */
   private static int[] particleArea = null;

   /**
    * Shows a centred panel with each hero's portrait strip and HP, MP and energy bars, grows the
    * bars toward their new lengths, then waits for confirm or back. before and after hold {hp, mp,
    * sp} per hero in party order, and every maximum must be non-zero.
    */
   private static void drawBarAnimation(Graphics g, int[][] before, int[][] after, Hero[] party) {
      Image portraitImg = Engine.loadImage("/u_8.png");
      int stripHeight = portraitImg.getHeight() / 4;
      int size = party.length;
      int outW = 130;
      // Height grows with the party: 30, plus one portrait strip per hero, plus 10 between heroes.
      int outH = 30 + stripHeight * party.length + (size - 1) * 10;
      int dx = 240 - outW >> 1;
      int dy = 320 - outH >> 1;
      int frame = 1;
      int steps = 20;
      drawButtonBackground(g, dx, dy, outW, outH, 1);
      int[][] changed = new int[size][3];
      boolean[][] changedBool = new boolean[size][3];

      for(int i = 0; i < after.length; ++i) {
         changed[i][0] = after[i][0] - before[i][0];
         if (changed[i][0] != 0) {
            changedBool[i][0] = true;
         }

         changed[i][1] = after[i][1] - before[i][1];
         if (changed[i][1] != 0) {
            changedBool[i][1] = true;
         }

         changed[i][2] = after[i][2] - before[i][2];
         if (changed[i][2] != 0) {
            changedBool[i][2] = true;
         }
      }

      int changedCnt = 0;
      int doneCnt = 0;

      for(int i = 0; i < after.length; ++i) {
         for(int j = 0; j < 3; ++j) {
            if (changedBool[i][j]) {
               ++changedCnt;
            }
         }
      }

      // bar lengths are scaled to 50 pixels
      int[][] old = new int[size][3];

      for(int i = 0; i < after.length; ++i) {
         // Bar lengths are scaled to 50 pixels, so 240 of 480 HP gives 25.
         old[i][0] = before[i][0] * 50 / party[i].maxHp;
         old[i][1] = before[i][1] * 50 / party[i].maxMp;
         old[i][2] = before[i][2] * 50 / party[i].maxEnergy;
      }

      int[][] goal = new int[after.length][3];

      for(int i = 0; i < after.length; ++i) {
         goal[i][0] = after[i][0] * 50 / party[i].maxHp;
         goal[i][1] = after[i][1] * 50 / party[i].maxMp;
         goal[i][2] = after[i][2] * 50 / party[i].maxEnergy;
      }

      int[][] step = new int[after.length][3];

      for(int i = 0; i < after.length; ++i) {
         // Per-frame growth: the change split over 20 frames, scaled to 50 pixels, plus 1 so it is
         // never 0. Example: +200 HP with maxHp 500 gives 10 * 50 / 500 + 1 = 2 pixels a frame.
         step[i][0] = changed[i][0] / steps * 50 / party[i].maxHp + 1;
         step[i][1] = changed[i][1] / steps * 50 / party[i].maxMp + 1;
         step[i][2] = changed[i][2] / steps * 50 / party[i].maxEnergy + 1;
      }

      boolean isAnimOver = false;
      while(!isAnimOver) {
         for(int j = 0; j < after.length; ++j) {
            painter.drawRegion(portraitImg, 0, party[j].portrait * stripHeight, portraitImg.getWidth(), stripHeight, 0, dx + 15, dy + 15 + 25 * j, 0);
         }

         for(int j = 0; j < after.length; ++j) {
            g.setColor(0);
            g.drawRect(dx + 8 + portraitImg.getWidth() + 7, dy + 8 + 25 * j + 5, 51, 3);
            g.drawRect(dx + 8 + portraitImg.getWidth() + 7, dy + 15 + 25 * j + 5, 51, 3);
            g.drawRect(dx + 8 + portraitImg.getWidth() + 7, dy + 22 + 25 * j + 5, 51, 3);
            g.setColor(16711680);
            // Each bar grows from its old length by step px per frame and is capped at the new
            // length, so a shrinking bar jumps straight to its new length.
            g.fillRect(dx + 8 + portraitImg.getWidth() + 8, dy + 9 + 25 * j + 5, old[j][0] + step[j][0] * frame < goal[j][0] ? old[j][0] + step[j][0] * frame : goal[j][0], 2);
            g.setColor(49149);
            g.fillRect(dx + 8 + portraitImg.getWidth() + 8, dy + 16 + 25 * j + 5, old[j][1] + step[j][1] * frame < goal[j][1] ? old[j][1] + step[j][1] * frame : goal[j][1], 2);
            g.setColor(16774656);
            g.fillRect(dx + 8 + portraitImg.getWidth() + 8, dy + 23 + 25 * j + 5, old[j][2] + step[j][2] * frame < goal[j][2] ? old[j][2] + step[j][2] * frame : goal[j][2], 2);
         }

         painter.flush();
         Engine.sleep(60L);
         // With no changed values changedCnt equals doneCnt, both 0, and the animation stops after
         // one frame; otherwise it runs until frame reaches 20, 60 ms per frame.
         if (++frame >= steps || changedCnt == doneCnt) {
            isAnimOver = true;
         }
      }

      waitForKey(false);
   }

   /**
    * Draws a status slot per battle member along the bottom: portrait cell, HP and MP bars, and
    * 'value/max' digits. Slots are 45 wide with 26-pixel gaps, so slot i starts at 26 + 71 * i.
    * With showBars false nothing is drawn.
    */
   public static void drawPartyBars(Graphics g, boolean showBars) {
      int itemWidth = 45;
      int itemHeight = 22;
      int itemX = (240 - itemWidth * 3) / 4;
      int itemY = 260;
      Image bgImgItem = Engine.loadImage("/u_b13.png");
      Image barbg = Engine.loadImage("/u_b5.png");

      for(int i = 0; i < battleParty.length; ++i) {
         int x = itemX + (itemX + itemWidth) * i;
         if (showBars) {
            painter.drawRegion(bgImgItem, battleParty[i].portrait * 45, 0, itemWidth, itemHeight, 0, x, itemY, 0);
            painter.drawRegion(barbg, 0, 8, 2, 4, 0, x + 1, itemY + 29 + 2, 0);
            painter.drawRegion(barbg, 36, 8, 2, 4, 0, x + 1 + itemWidth - 4, itemY + 29 + 2, 0);

            for(int j = 0; j < itemWidth - 6; ++j) {
               painter.drawRegion(barbg, 36, 8, 2, 4, 0, x + 1 + j + 2, itemY + 29 + 2, 0);
            }

            // The fill is hp * 41 / maxHp pixels, so 60 of 120 HP fills 20.
            int filledHp = battleParty[i].hp * (itemWidth - 4) / battleParty[i].maxHp;

            for(int j = 0; j < filledHp; ++j) {
               painter.drawRegion(barbg, 1, 1, 1, 2, 0, x + 1 + j + 1, itemY + 30 + 2, 0);
            }

            drawDigitString(g, 2, 0, toGlyphIndices(battleParty[i].hp + "/" + battleParty[i].maxHp), x + 22, itemY + 22 + 1, 2);
            painter.drawRegion(barbg, 0, 8, 2, 4, 0, x + 1, itemY + 40 + 4, 0);
            painter.drawRegion(barbg, 36, 8, 2, 4, 0, x + 1 + itemWidth - 4, itemY + 40 + 4, 0);

            for(int j = 0; j < itemWidth - 6; ++j) {
               painter.drawRegion(barbg, 36, 8, 2, 4, 0, x + 1 + j + 2, itemY + 40 + 4, 0);
            }

            int filledMp = battleParty[i].mp * (itemWidth - 4) / battleParty[i].maxMp;

            for(int j = 0; j < filledMp; ++j) {
               painter.drawRegion(barbg, 1, 5, 1, 2, 0, x + 1 + j + 1, itemY + 40 + 2 + 3, 0);
            }

            drawDigitString(g, 2, 0, toGlyphIndices(battleParty[i].mp + "/" + battleParty[i].maxMp), x + 22, itemY + 33 + 3, 2);
         }
      }

   }

   /**
    * Battle item or skill picker: a 2x2 page of icons and names at the bottom of the screen, with
    * the selected entry's description in the status strip. kind picks the icon mapping and the
    * cost shown. Confirm returns the entry when user.canUse allows it, otherwise it shows why and
    * stays; back returns null.
    */
   public static Item selectItem(Item[] list, Hero user, int kind) {
      Item target = null;
      Graphics g = Engine.screenGraphics;
      int selected = 0;
      int beginIndex = 0;
      boolean needExit = false;
      int timer = 0;

      while(!needExit) {
         ++timer;
         KeyInput.pollKeys();
         if (list.length > 0) {
            showStatusMessage(list[selected].description);
         }

         // keep the selection inside the visible page of two rows
         if (selected < beginIndex) {
            // beginIndex moves two at a time, one row, until the selection lies within the four
            // shown entries.
            for(; selected < beginIndex; beginIndex -= 2) {
               ;
            }
         } else if (selected >= beginIndex + 4) {
            for(; selected >= beginIndex + 4; beginIndex += 2) {
               ;
            }
         }

         int endIndex = beginIndex + 4 > list.length ? list.length : beginIndex + 4;
         String[] page = new String[endIndex - beginIndex];
         if (KeyInput.isKeyPressed(64)) {
            if (selected > 0) {
               --selected;
            }
         } else if (KeyInput.isKeyPressed(4)) {
            if (selected < list.length - 1) {
               ++selected;
            }
         } else if (KeyInput.isKeyPressed(1)) {
            if (selected > 0) {
               selected -= 2;
            }
         } else if (KeyInput.isKeyPressed(16)) {
            if (selected < list.length - 1) {
               selected += 2;
            }
         } else if (KeyInput.isConfirmPressed()) {
            if (list.length == 0) {
               continue;
            }

            target = list[selected];
            if (!user.canUse(kind, target)) {
               drawPopup(g, user.message, -1, 3);
            } else {
               needExit = true;
            }
         } else if (KeyInput.isBackPressed()) {
            target = null;
            needExit = true;
         }

         KeyInput.clearKeys();
         drawPanels(Engine.screenGraphics);
         drawBackground(g, false);
         // The clamp pulls the selection back into range after a two-step move past either end.
         selected = GameUtil.clamp(selected, 0, list.length - 1);

         for(int i = 0; i < page.length; ++i) {
            int color;
            if (i + beginIndex != selected) {
               color = 10066329;
            } else {
               color = 16776960;
            }

            g.setColor(color);
            if (beginIndex + i < list.length) {
               int iconX = 20 + 110 * (i % 2);
               int iconY = 260 + 30 * (i / 2);
               int textX = 73 + 110 * (i % 2);
               int textY = 268 + 30 * (i / 2);
               drawIcon(getIconIndex(kind, list[i + beginIndex]), iconX, iconY);
               painter.drawString(g, list[beginIndex + i].name, textX, textY - scrollY, 3);
            }
         }

         drawTargetHp(user);
         if (list.length > 0) {
            Image goldImg = Engine.loadImage("/u_b9.png");
            int goldImgWidth = 13;
            g.setColor(255, 255, 255);
            if (kind == 2) {
               // Skill costs are a percentage of the user's maximum plus a flat bonus, so 10
               // percent of 200 MP plus 5 costs 25.
               int mpCost = list[selected].mpPercent * user.maxMp / 100 + list[selected].mpBonus;
               int energyCost = list[selected].energyPercent * user.maxEnergy / 100 + list[selected].energyBonus;
               painter.drawRegion(goldImg, 26, 0, goldImgWidth, goldImg.getHeight(), 0, 206, 235, 0);
               drawDigitString(g, 4, 0, toGlyphIndices(String.valueOf(Math.abs(mpCost))), 182, 236, 0);
               painter.drawRegion(goldImg, 13, 0, goldImgWidth, goldImg.getHeight(), 0, 168, 235, 0);
               drawDigitString(g, 4, 0, toGlyphIndices(String.valueOf(Math.abs(energyCost))), 219, 236, 0);
            } else if (kind == 1) {
               painter.drawRegion(goldImg, 52, 0, goldImgWidth, goldImg.getHeight(), 0, 206, 235, 0);
               drawDigitString(g, 4, 0, toGlyphIndices(String.valueOf(list[selected].power)), 221, 237, 0);
            }
         }

         int arrows = 0;
         if (beginIndex > 0) {
            arrows |= 2;
         }

         if (beginIndex + 3 < list.length - 1) {
            arrows |= 4;
         }

         timer %= 6;
         if (timer < 3) {
            drawScrollArrows(g, 116, 260 - timer, 0, 50 + timer * 2, arrows, true);
         } else {
            drawScrollArrows(g, 116, 260 - (6 - timer), 0, 50 + (6 - timer) * 2, arrows, true);
         }

         painter.flush();
         Engine.nextFrame();
      }

      return target;
   }

   /**
    * Shop list opened from battle: up to eight rows with names and prices, the selected item's
    * wrapped description cycling at the bottom, and confirm opening the shop-style trade dialog
    * (mode 5). The list stays open after a trade until back.
    */
   public static void showDiscountList(Hero hero, Item[] goods) {
      if (Engine.discountCards > 1) {
         showStatusMessage("当前折扣7折");
      } else {
         showStatusMessage("未购买打折卡");
      }

      Graphics g = Engine.screenGraphics;
      int timer = 0;
      int scrollTimer = 0;
      String[] items = new String[goods.length];
      String[] prices = new String[goods.length];
      String[][] strings = new String[goods.length][];

      for(int i = 0; i < goods.length; ++i) {
         items[i] = goods[i].name;
         prices[i] = goods[i].price + "两";
         strings[i] = GameUtil.splitLines(goods[i].description, '|', 152);
      }

      int selected = 0;
      int page = 0;
      boolean needExit = false;

      while(!needExit) {
         KeyInput.pollKeys();
         if (KeyInput.isConfirmPressed()) {
            showTradeDialog(g, 5, goods[selected]);
         } else if (KeyInput.isBackPressed()) {
            needExit = true;
         } else if (KeyInput.isHeld(1)) {
            if (selected > 0) {
               scrollTimer = 0;
               --selected;
               if (selected < page) {
                  --page;
               }
            }
         } else if (KeyInput.isHeld(16) && selected < items.length - 1) {
            scrollTimer = 0;
            ++selected;
            // The window scrolls once the selection is more than seven rows below its top, keeping
            // eight rows visible.
            if (selected - page > 7 && page < items.length - 1) {
               ++page;
            }
         }

         KeyInput.clearKeys();
         drawBackground(g, true);
         drawButtonBackground(g, 30, 35, 180, 265, 2);
         ++timer;
         g.setColor(16777215);
         drawCyclingLabels(g, scrollTimer++, strings[selected], 37, 270, 166, 23);
         timer %= 6;
         if (timer < 3) {
            drawScrollArrows(g, 30, 35 + timer, 180, -timer * 2 + 192 + 30 - 2, 6, true);
         } else {
            drawScrollArrows(g, 30, 35 + (6 - timer), 180, -(6 - timer) * 2 + 192 + 30 - 2, 6, true);
         }

         for(int j = 0; j < 8; ++j) {
            if (selected != page + j) {
               g.setColor(5592405);
            } else {
               g.setColor(16777045);
            }

            g.drawRect(37, 50 + j * 24, 165, 21);
            if (page + j < items.length) {
               painter.drawString(g, items[page + j], 44, 50 + j * 24 + 11, 6);
               painter.drawString(g, prices[page + j], 196, 50 + j * 24 + 11, 10);
            }
         }

         painter.flush();
         Engine.nextFrame();
      }

   }

   /**
    * Draws count battle frames one after another; count 0 draws nothing.
    */
   public static void renderFrames(int count) {
      for(int i = 0; i < count; ++i) {
         drawBackground(Engine.screenGraphics, true);
         painter.flush();
         Engine.nextFrame();
      }

   }

   /**
    * Draws one battle frame: the backdrop or a full-screen flash colour, the battle field, panels,
    * party bars, the target's HP gauge and the status text. It needs initBattle to have loaded
    * background.
    */
   public static void drawBackground(Graphics g, boolean showBars) {
      int[] BATTLE_MENU_SHAKE_ARRAY = new int[]{15, 0, -9, 0, 6, 0, -3};
      // while flashing, every other frame is filled with the flash color
      if (flashTimer-- > 0 && flashTimer % 2 == 0) {
         // The test uses the value after the decrement: startFlash(2, c) sets 4, and the flash
         // shows on the second and fourth calls only.
         g.setColor(flashColor);
         g.fillRect(0, 0, 240, 320);
      } else {
         int shakeX = 0;
         int shakeY = 0;
         // shakeStep is compared before and read after its increment, so the seven calls after
         // setShakeMode use entries 1 to 6 and then entry 0, giving 0, -9, 0, 6, 0, -3, 15.
         if (shakeStep++ < BATTLE_MENU_SHAKE_ARRAY.length) {
            // The offset moves the tiled background horizontally; shakeY gets the same value but is
            // not used for drawing.
            if (shakeHorizontal) {
               shakeX += BATTLE_MENU_SHAKE_ARRAY[shakeStep % BATTLE_MENU_SHAKE_ARRAY.length];
            }

            if (shakeVertical) {
               shakeY += BATTLE_MENU_SHAKE_ARRAY[shakeStep % BATTLE_MENU_SHAKE_ARRAY.length];
            }
         }

         int iBackWidth = background.getWidth();
         // Tiles are placed at shakeX + i * width, 240 / width of them.
         for(int i = 0; i < 240 / iBackWidth; ++i) {
            g.drawImage(background, shakeX + i * iBackWidth, 0, 0);
         }
      }

      BattleField.instance.draw();
      drawPanels(Engine.screenGraphics);
      drawPartyBars(Engine.screenGraphics, showBars);
      if (target != null) {
         drawTargetHp(target);
      }

      drawStatusMessage(g);
   }

   /**
    * Draws the top bar as four mirrored 120x18 quarters of u_b10.png, 240x36 in all, and the
    * bottom bar as four mirrored 120x36 quarters of u_b1.png from y 248.
    */
   public static void drawPanels(Graphics g) {
      Image imgTopBg = Engine.loadImage("/u_b10.png");
      g.drawImage(imgTopBg, 0, 0, 0);
      painter.drawRegion(imgTopBg, 0, 0, 120, 18, KeyInput.getTransform(true, false), 120, 0, 0);
      painter.drawRegion(imgTopBg, 0, 0, 120, 18, KeyInput.getTransform(false, true), 0, 18, 0);
      painter.drawRegion(imgTopBg, 0, 0, 120, 18, KeyInput.getTransform(true, true), 120, 18, 0);
      Image imgBottomBg = Engine.loadImage("/u_b1.png");
      int w = 120;
      int h = 36;
      painter.drawRegion(imgBottomBg, 0, 0, w, h, KeyInput.getTransform(false, false), 0, 320 - h * 2, 0);
      painter.drawRegion(imgBottomBg, 0, 0, w, h, KeyInput.getTransform(true, false), w, 320 - h * 2, 0);
      painter.drawRegion(imgBottomBg, 0, 0, w, h, KeyInput.getTransform(false, true), 0, 320 - h, 0);
      painter.drawRegion(imgBottomBg, 0, 0, w, h, KeyInput.getTransform(true, true), w, 320 - h, 0);
   }

   public static void setPaused(boolean pause) {
      isPaused = pause;
   }

   /**
    * Starts a new shake by restarting shakeStep, and vibrates through GameUtil.vibrate(500).
    */
   public static void setShakeMode(boolean horizontal, boolean vertical) {
      GameUtil.vibrate(500);
      shakeStep = 0;
      shakeVertical = vertical;
      shakeHorizontal = horizontal;
   }

   /**
    * Each flash takes two drawBackground calls, one normal and one filled.
    */
   public static void startFlash(int count, int color) {
      flashColor = color;
      flashTimer = count * 2;
   }

   /**
    * Respawns particle i for the current type. Types 0 to 2 get a random x across the area and an
    * x step from randomRange(-1, 1); type 0 starts in the band above the area stepping down, types
    * 1 and 2 in the band below it stepping up. Type 3 starts at the area's centre with a random
    * step and sign on each axis. Types 4 and 5 are placed by updateParticles instead.
    */
   private static void resetParticle(int i) {
      switch(particleType) {
      case 0:
      case 1:
      case 2:
         particles[i][0] = (short)(particleArea[0] + GameUtil.random(particleArea[2]));
         particles[i][2] = (short)GameUtil.randomRange(-1, 1);
         if (particleType == 0) {
            particles[i][1] = (short)(particleArea[1] - particleArea[3] + GameUtil.random(particleArea[3]));
            particles[i][3] = (short)GameUtil.randomRange(1, 2);
         } else {
            particles[i][1] = (short)(particleArea[1] + particleArea[3] + GameUtil.random(particleArea[3]));
            particles[i][3] = (short)GameUtil.randomRange(-1, -2);
         }
         break;
      case 3:
         particles[i][0] = (short)(particleArea[0] + particleArea[2] / 2);
         particles[i][1] = (short)(particleArea[1] + particleArea[3] / 2);
         particles[i][2] = (short)(GameUtil.randomRange(1, 4) * (GameUtil.random(1) > 0 ? 1 : -1));
         particles[i][3] = (short)(GameUtil.randomRange(1, 4) * (GameUtil.random(1) > 0 ? 1 : -1));
         break;
      default:
         break;
      }

   }

   /**
    * Every particle is spawned through resetParticle right away, so the array is complete before
    * the first update.
    */
   public static void initParticles(int type, int style, int count, int[] area) {
      particleType = type;
      // particleCellX and particleCellY are the sheet cell, e.g. style 4 gives x 10, y 10.
      particleCount = count;
      particleArea = area;
      // style selects a 10x10 cell of the particle sheet, three per row
      particleCellX = style % 3 * 10;
      particleCellY = style / 3 * 10;
      particles = new short[particleCount][4];

      for(int i = 0; i < particleCount; ++i) {
         resetParticle(i);
      }

   }

   public static void clearParticles() {
      particleArea = null;
      particles = null;
   }

   /**
    * Moves and draws every particle once per call. Inside the switch, continue skips drawing this
    * particle and goes on to the next, while break leaves the switch and draws it.
    */
   public static void updateParticles(Graphics g, int tick) {
      Image img = Engine.loadImage("/u_lizi.png");

      for(int i = 0; i < particleCount; ++i) {
         switch(particleType) {
         case 0:
         case 1:
         case 2:
            particles[i][0] += particles[i][2];
            // Type 2 climbs 3 pixels a frame while below the area's middle and uses its own step
            // above it.
            if (2 == particleType && particles[i][1] > particleArea[1] + particleArea[3] / 2) {
               particles[i][1] -= 3;
            } else {
               particles[i][1] += particles[i][3];
            }

            // Within the area's width: above the top, types 1 and 2 respawn while type 0 stays
            // hidden as it falls in; below the bottom, type 0 respawns while types 1 and 2 stay
            // hidden as they rise in. Leaving through a side respawns any of them.
            if (particles[i][0] >= particleArea[0] && particles[i][0] + 10 <= particleArea[0] + particleArea[2]) {
               if (particles[i][1] < particleArea[1]) {
                  if (particleType != 1 && particleType != 2) {
                     continue;
                  }

                  resetParticle(i);
                  continue;
               }

               if (particles[i][1] + 10 > particleArea[1] + particleArea[3]) {
                  if (particleType == 0) {
                     resetParticle(i);
                  }
                  continue;
               }
               break;
            }

            resetParticle(i);
            continue;
         case 3:
            particles[i][0] += particles[i][2];
            particles[i][1] += particles[i][3];
            // Type 3 bursts outward and respawns at the centre as soon as any edge of its 10x10
            // cell leaves the area.
            if (particles[i][0] >= particleArea[0] && particles[i][1] >= particleArea[1] && particles[i][0] + 10 <= particleArea[0] + particleArea[2] && particles[i][1] + 10 <= particleArea[1] + particleArea[3]) {
               break;
            }

            resetParticle(i);
            continue;
         case 4: {
            // ring of particles with gaps, every seventh pair is skipped
            int x = GameUtil.cos(tick + i * 72 / particleCount) / 6;
            int y = GameUtil.sin(tick + i * 72 / particleCount) / 6;
            if (i % 7 < 2) {
               continue;
            }

            particles[i][0] = (short)(x + 120);
            particles[i][1] = (short)(y + panelY2 + 44);
            break;
         }
         case 5: {
            // spiral around the screen centre
            int x = i * 3;
            // Type 5 spirals: particle i sits at radius 80 - 3i from (120, 160), so with 20
            // particles the radius runs from 80 down to 23, all turning with tick.
            particles[i][0] = (short)((GameUtil.cos(tick + x) * (80 - x) >> 8) + 120);
            particles[i][1] = (short)((GameUtil.sin(tick + x) * (80 - x) >> 8) + 160);
            break;
         }
         default:
            break;
         }

         // Even-numbered type 0 particles draw only the top half of their cell, 10x5.
         if (particleType == 0 && i % 2 == 0) {
            painter.drawRegion(img, particleCellX, particleCellY, 10, 5, 0, particles[i][0], particles[i][1], 0);
         } else {
            painter.drawRegion(img, particleCellX, particleCellY, 10, 10, 0, particles[i][0], particles[i][1], 0);
         }
      }

   }
}
