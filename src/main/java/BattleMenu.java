import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu {
    public static int textColor = 0;
    public static int colorWhite = 16777215;
    public static int breakX = 0;
    public static int selectedIndex = 0;
    public static int maxValue = 10000;
    /**
     * Holds whatever Engine.painter was when this class was initialised.
     */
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
    private static final String[] mainMenuLabels = {"初入江湖", "旧的回忆", "犹抱琵琶", "疑难杂症", "武林宝典", "QQ游戏中心", "退隐江湖", "精品游戏", "更多游戏", "更多精彩", "x6俱乐部"};
    private static final String[] optionLabels = {"双倍经验", "购买金钱", "打折卡片", "音乐开关", "即时存档", "读取游戏", "退出游戏"};
    private static Hero[] itemList = new Hero[0];
    private static GameState currentMenu;
    private static final int[][] buttonPositions = {{121, 99}, {104, 120}, {124, 124}, {127, 143}, {112, 144}, {120, 162}, {111, 191}, {128, 209}, {122, 236}};
    private static final String[] labels = {"百会", "巨骨", "璇玑", "曲池", "伏兔", "地机", "大都", "膻中", "脾关"};
    private static final short[] digitKeys = {101, 102, 103, 104, 105, 106, 107, 108, 109};
    private static int mode = 0;
    private static int menuScroll = 0;
    private static int marginSmall = 2;
    private static int rowHeight = 18;
    private static int gapSize = 5;
    /**
     * Evaluates to 93. It relies on rowHeight being declared above, because static fields
     * initialise in source order.
     */
    private static int maxWidth = 128 - rowHeight - 4 - 13;
    private static boolean dirty = false;
    private static int lastX;
    private static int lastY;
    private static final String[] actionLabels = {"装备使用", "淘汰出售"};
    private static final String[] itemActions = {"使用物品", "淘汰出售"};
    private static final String[] shopActionLabels = {"购买商品", "鉴赏神器", "退出商店"};
    public static final byte[][] equipmentTypes = {{}, {84}, {85}, {86}, {87}, {88}, {89}, {80}};
    private static GameCanvas battleSprite;
    private static Hero[] items = new Hero[0];
    private static Image background;
    public static int coins = 0;
    private static String statusMessage;
    private static final short[][] orbitOffsets = {{26, 10}, {20, 30}, {15, 40}, {20, 0}, {26, -5}, {25, 0}};
    public static int flagCount = 0;
    public static int menuWidth = 45;
    public static int menuHeight = 90;
    public static int counter = 0;
    private static final byte[][] gridOrder = {{4, 3, 1, 2}, {4, 3, 2, 0}, {4, 3, 0, 1}, {0, 4, 1, 2}, {3, 0, 1, 2}};
    // Sine of 0..90 degrees, scaled by 4096
    private static final short[] sineTable = {0, 72, 143, 215, 286, 357, 429, 500, 571, 641, 712, 782, 852, 922, 991, 1061, 1130, 1198, 1266, 1334, 1401, 1468, 1535, 1601, 1666, 1732, 1796, 1860, 1923, 1986, 2048, 2110, 2171, 2231, 2291, 2350, 2408, 2466, 2522, 2578, 2633, 2688, 2741, 2794, 2846, 2897, 2947, 2996, 3044, 3092, 3138, 3184, 3228, 3272, 3314, 3356, 3396, 3436, 3474, 3511, 3548, 3583, 3617, 3650, 3682, 3713, 3742, 3771, 3798, 3824, 3849, 3873, 3896, 3918, 3938, 3957, 3975, 3992, 4007, 4021, 4034, 4046, 4057, 4066, 4074, 4081, 4087, 4091, 4094, 4096, 4096};
    public static Hero lastSelected;
    private static boolean isPaused = false;
    private static int hoverIndex = 0;
    private static boolean isLocked = false;
    private static boolean isActive = false;
    private static int flashTimer = 0;
    private static int flashColor = 0;
    private static final int[][] layoutTable = {{10, 22, -100, 84, 30, 4, 6}, {40, 50, 240, 44, -30, 16, 5}, {62, 74, 240, 256, -30, -20, 5}, {82, 84, 70, 74, 0, 0, 6}, {84, 87, 70, 74, 0, 0, 5}, {87, 89, 70, 74, 0, 0, 5}, {89, 500, 70, 74, 0, 0, 0}};

    private static int[] valueCache = null;
    private static short[][] mapTiles;
    private static int listItemHeight = 20;
    private static int particleType = 0;
    private static int progressMax = 0;
    private static int animationStep = 0;
    private static int lineSpacing = 2;
    private static int contentHeight = 18 + 2;

    /**
     * Returns the summed width of the visible characters, with mode added after each as extra
     * spacing. Tags add no width. For example, "a#FF0000b" with 6-pixel glyphs and mode 1 measures
     * 14. Null text measures 0.
     */
    public static int measureText(Graphics graphics, String text, int mode) {
        if (text == null)
            return 0;
        int width = 0;
        int lineHeight = graphics.getFont().getHeight() + 2;
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            int charWidth = graphics.getFont().charWidth(text.charAt(i));
            // Measuring has side effects. A '|' sets breakX to charWidth-1 and a '#' tag changes
            // textColor, exactly as during drawing.
            int consumed = parseColorTag(text, 0, charWidth, lineHeight, i);
            if (consumed != 0) {
                // The loop adds 1 itself, so this skips the whole tag: 1 character for '|', 7 for
                // '#RRGGBB'.
                i += consumed - 1;
            } else {
                total += charWidth + mode;
            }
        }
        return total;
    }

    // '|' marks a break position, '#RRGGBB' sets the text color; returns the number of characters consumed
    private static int parseColorTag(String text, int mode, int charWidth, int lineHeight, int pos) {
        int consumed = 0;
        char ch = text.charAt(pos);
        if (ch == '|') {
            // In mode 0 the break position comes from charWidth; otherwise lineHeight is stored
            // into selectedIndex.
            if (mode == 0) {
                breakX = charWidth - 1;
            } else
                selectedIndex = lineHeight - 1;
            consumed = 1;
        } else if (ch == '#') {
            // The six characters after '#' must exist and be hex digits. Otherwise substring or
            // parseInt throws.
            textColor = Integer.parseInt(text.substring(pos + 1, pos + 7), 16);
            consumed = 7;
        }
        return consumed;
    }

    /**
     * Maps text to indices in the digit strip used by drawDigitString. Space is 0, '0'..'9' are
     * 1..10, '/' '+' '-' are 11..13, and the three listed characters are 14..16. Any other
     * character goes through the digit formula, so callers should pass only these. For example,
     * "12" becomes {2, 3}.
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
                    glyphs[index] = (byte) (ch - '0' + 1);
                    break;
            }
        }
        return glyphs;
    }


    private static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
        Object placeholder = null;
        int screenWidth = 240;
        int screenHeight = 320;
        // screenWidth is fixed at 240, so this branch never runs, and the next one always replaces
        // the caller's x and y with 15 and 40.
        if (screenWidth == 176) {
            x = -17;
            y = -27;
        }
        if (screenWidth > 176) {
            screenWidth = 210;
            int scaledHeight = 300;
            x = 15;
            y = 40;
        }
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
            Image image = Engine.loadImage("/u_1.png");
            // 20 and 24 are the MIDP anchor values for TOP|LEFT and TOP|RIGHT, so the mirrored
            // corner hangs left of its x.
            painter.drawRegion(image, 0, 0, 26, 28, KeyInput.getTransform(false, false), x, y, 20);
            painter.drawRegion(image, 0, 0, 26, 28, KeyInput.getTransform(true, false), x + screenWidth, y, 24);
            // The top edge is 79 two-pixel tiles from x+26, ending at x+184. That is exactly where
            // the mirrored right corner starts (x+210 minus 26), so the tile count is tied to the
            // 210 width.
            for (int k = 0; k < 79; k++) {
                painter.drawRegion(image, 26, 0, 2, 28, KeyInput.getTransform(false, false), x + 26 + 2 * k, y, 20);
            }
            painter.drawRegion(image, 3, 83, 22, 13, KeyInput.getTransform(false, false), x + 3, y + 223, 20);
            painter.drawRegion(image, 3, 83, 22, 13, KeyInput.getTransform(true, false), x - 3 + screenWidth, y + 223, 24);
            // The bottom strip is 23 seven-pixel tiles from x+24, ending at x+185. That is where
            // the mirrored right piece starts (x+207 minus 22). Changing the width means
            // recomputing both counts.
            for (int k = 0; k < 23; k++) {
                painter.drawRegion(image, 33, 83, 7, 13, KeyInput.getTransform(false, false), x + 3 + 21 + k * 7, y + 223, 20);
            }
        }
    }

    private static void drawBorderBox(Graphics graphics, boolean fill, boolean scaled) {
        int x = 0;
        int y = 0;
        int width = 240;
        int height = 320;
        // width is always 240 here, so only scaled decides between full screen and the 210x260 box
        // at (15,40).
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
        // The corner decoration sits 4 px inside the double outline.
        if (fill)
            drawCornerDecor(graphics, x + 4, y + 4, width - 8, height - 8, true, true, true);
    }

    /**
     * Style 0 uses 12x14 corners with 4-pixel edges, and style 1 uses 7x7 corners with 3-pixel
     * edges. Corners are mirrored through transforms and edges are tiled one pixel at a time. Any
     * other style draws nothing.
     */
    public static void drawButtonBackground(Graphics graphics, int x, int y, int width, int height, int style) {
        switch (style) {
            case 0: {
                Image image = Engine.loadImage("/u_11.png");
                int cornerW = 12;
                int cornerH = 14;
                graphics.setColor(10653806);
                graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, 0, x, y, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(true, false), x + width - cornerW, y, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(false, true), x, y + height - cornerH, 0);
                painter.drawRegion(image, 0, 0, cornerW, cornerH, KeyInput.getTransform(true, true), x + width - cornerW, y + height - cornerH, 0);
                // When the width is less than twice the corner width, no edge tiles are drawn.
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
            // Four filled rectangles, each inset one pixel from the previous one, give a bevelled
            // look.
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
     * colors[0] is the outermost ring and each later colour is inset one more pixel. Rings are
     * drawn from the inside out. With fill set, colors must not be empty, because the last colour
     * fills the interior.
     */
    private static void drawRoundedFrame(Graphics graphics, int x, int y, int width, int height, int[] colors, boolean fill) {
        for (int k = colors.length - 1; k >= 0; k--) {
            graphics.setColor(colors[k]);
            graphics.drawRoundRect(x + k, y + k, width - k * 2 - 1, height - k * 2 - 1, 2, 2);
            // Each of these plots one pixel to square off the inner corners of the ring just
            // drawn.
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
     * The image holds two halves, left and right. Each is placed 3 px inside its bottom corner.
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

    public static void drawSideArrows(Graphics graphics, int x, int y, int width, int height) {
        Image image = Engine.loadImage("/u_14.png");
        int halfWidth = image.getWidth() / 2;
        int imageHeight = image.getHeight();
        int inset = 14;
        // For a 240-wide area the left piece is at x+14 and the right piece at x+212.
        x += 14;
        width -= 42;
        height -= 23;
        graphics.drawRegion(image, 0, 0, halfWidth, imageHeight, 0, x, y + height, 0);
        graphics.drawRegion(image, 16, 0, halfWidth, imageHeight, 0, x + width, y + height, 0);
    }

    private static void drawCheckIcons(Graphics graphics, int x, int y, int width, int height, int flags, boolean alt) {
        Object placeholder = null;
        Image image;
        if (alt)
            image = Engine.loadImage("/u_17.png");
        else
            image = Engine.loadImage("/u_17.png");
        int halfWidth = image.getWidth() / 2;
        int imageHeight = image.getHeight();
        // Each flag bit selects one icon. With height 0 the icons are placed beside the point
        // instead of centred in the box.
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
            // The clip is an 11x11 window at x+2, and the mirrored image is drawn 11 px further
            // left, so only part of it shows. resetClip must follow before anything else is drawn.
            KeyInput.setClip(graphics, x + 2 + 11 - 11, y + (height - 11) / 2, 11, 11);
            painter.drawImage(image, x + 2 - 11, y + (height - 11) / 2, KeyInput.getTransform(true, false), 0);
            KeyInput.resetClip(graphics);
        }
        if ((flags & 16) != 0)
            painter.drawRegion(image, 0, 0, 8, 11, KeyInput.getTransform(false, false), x + width - 8 - 2, y + (height - 11) / 2, 0);
    }

    /**
     * percent is scaled to the track and not clamped, so only 0..100 stays inside the bar. For
     * example, style 0 at width 102 and 37 percent fills 37 of the 100 track pixels.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int percent, int style) {
        // Style 0 is always 8 px tall and ignores height.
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
     * Draws each index as one cell of the strip from loadIconImage(kind), taken at column
     * index*glyphW. Null or empty input draws nothing.
     */
    public static void drawDigitString(Graphics graphics, int kind, int spacing, byte[] digits, int x, int y, int align) {
        if (digits == null)
            return;
        if (digits.length == 0)
            return;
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
        // Align 1 makes x the right edge and 2 makes it the centre; any other value keeps x as the
        // left edge. For example, three kind-0 glyphs with spacing 1 span 7*3+2 = 23 px, so
        // centring moves x left by 11.
        switch (align) {
            case 1:
                x -= ((glyphW + spacing) * digits.length - spacing);
                break;
            case 2:
                x -= ((glyphW + spacing) * digits.length - spacing) / 2;
                break;
        }
        for (int k = 0; k < digits.length; k++)
            painter.drawRegion(loadIconImage(kind), digits[k] * glyphW, 0, glyphW, glyphH, 0, x + k * glyphW + spacing * k, y, 0);
    }

}
