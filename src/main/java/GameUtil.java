/*
 * Collects stateless helpers for text layout, drawing, colours, ranges and random numbers, plus
 * thin wrappers over platform services. These cover MMAPI music through one shared Player,
 * vibration, platformRequest links and SMS purchases. The texts table is filled partly in the
 * static block and partly by Engine.start from application properties. The text helpers draw
 * through Engine.painter and measure with KeyInput.font, so the canvas must exist before they are
 * used.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Text, colour, random and number helpers, and the services: music, vibration, links and purchases. */
public class GameUtil {
    public static boolean musicOn = true;
    public static int musicId;
    /** Build setting (the MIDlet property Alternate-Menu: true): the title menu's fifth entry is the x6 link. */
    public static boolean alternateMenu;
    /** Where purchase messages go (the carrier's billing short code). */
    public static final String BILLING_ADDRESS = "sms://10661234";
    public static final String purchasePrompt = "本次操作将";
    /**
     * Indexed by purchase item number, matching Engine.onPurchase; entries 2 to 8 are null.
     */
    public static final String[] purchaseNames = {"开启双倍经验", "购买10000两金钱", null, null, null, null, null, null, null, "购买七折打折卡"};
    public static final String[] purchaseSuccessTexts = {"双倍经验已经开启!", "获得10000两金钱!", null, null, null, null, null, null, null, "获得七折打折卡!"};
    /**
     * Only index 12 is filled, in the static block.
     */
    public static final String[] unlockConditions = new String[13];
    public static final String[] unlockMessages = new String[13];
    /** 0 and 1 the title menu's two texts, 2 the ending of a pay prompt, 20 and 21 the links (set at start). */
    static final String[] texts = new String[22];
    private static final Random random = new Random();
    private static Player player;

    static {
        unlockConditions[12] = "开启输气通穴";
        unlockMessages[12] = "输气通穴已经打开!";
        texts[0] = "疑难杂症|问:怎样打开系统菜单?|答:在场景中按左软键。|问:怎样查看队伍?|答:在场景中按右软键。|问:怎样与人交谈、购物和战斗?|答:在场景中按确定键。|问:输气通穴是什么?|答:用穴位秘籍打通穴位,可领悟绝学。";
        texts[1] = "武林宝典|气血为零则倒下,全队倒下则战斗失败。|内力与体力用于施展武功。|打折卡可让商品七折出售。|双倍经验开启后战斗所得经验加倍。";
        texts[2] = "|需发送一条短信|信息费2元|是否确定?";
    }

    public static String getText(byte index) {
        return texts[index];
    }

    /** Sends the purchase message for this purchase; true when it was paid. */
    public static boolean sendPurchaseMessage(int item) {
        // The message body is PAY followed by the item number; the result is whatever
        // SmsBilling.send reports.
        return SmsBilling.send(BILLING_ADDRESS, "PAY" + item);
    }

    public static boolean useAlternateMenu() {
        return alternateMenu;
    }

    public static boolean canOpenUrl() {
        // Only the second link property is checked.
        return texts[21] != null;
    }

    /** Asks the phone to open url; true when the game should end (quit asked and the request taken). */
    public static boolean openUrl(String url, boolean quit) {
        if (url == null)
            return false;
        try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // is served. The result is true in that case or whenever quit is set; a refused
            // connection gives false.
            return Engine.midlet.platformRequest(url) || quit;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    public static void playMusic(int id, boolean loop) {
        // Stored before the musicOn check, so musicId holds the latest requested track even while
        // music is off.
        musicId = id;
        if (!musicOn)
            return;
        // Only one Player exists at a time; the previous one is closed first.
        stopMusic();
        try {
            InputStream in = GameUtil.class.getResourceAsStream("/music" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 repeats indefinitely in MMAPI.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // A missing or unplayable file leaves the game silent instead of failing.
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null)
            player.close();
        player = null;
    }

    public static void vibrate(int ms) {
        Display.getDisplay(Engine.midlet).vibrate(ms);
    }

    /** Drops the face images of these heroes from the image cache. */
    public static void releaseHeroes(Hero[] heroes) {
        if (heroes == null)
            return;
        for (int i = 0; i < heroes.length; i++)
            if (heroes[i] != null)
                Engine.images.remove("/u_t" + (heroes[i].heroIndex + 1) + ".png");
    }

    /**
     * Splits text at sep and wraps each part to lines no wider than width pixels in the game's
     * font; '#RRGGBB' colour tags take no width. Null or empty text gives no lines.
     */
    public static String[] splitLines(String text, char sep, int width) {
        Vector lines = new Vector();
        if (text == null || text.length() == 0)
            return new String[0];
        Font font = KeyInput.font;
        int start = 0;
        int w = 0;
        // Runs one past the end so the last part is always added, even an empty one after a
        // trailing separator: "ab|" gives "ab" and "".
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == sep) {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                w = 0;
                continue;
            }
            // A '#' with at least six characters after it skips itself and those six (i += 6 plus
            // the loop's i++), adding no width.
            if (text.charAt(i) == '#' && i + 7 <= text.length()) {
                i += 6;
                continue;
            }
            int cw = font.charWidth(text.charAt(i));
            // Breaks before the character that would overflow; i > start keeps at least one
            // character per line, even one wider than width.
            if (w + cw > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                w = 0;
            }
            w += cw;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Text in textColor with a one-pixel border in borderColor. */
    public static void drawBorderedString(Graphics g, String s, int x, int y, int textColor, int borderColor, int anchor) {
        g.setColor(borderColor);
        // Four one-pixel offsets form the border, then the text is drawn on top.
        Engine.painter.drawString(g, s, x - 1, y, anchor);
        Engine.painter.drawString(g, s, x + 1, y, anchor);
        Engine.painter.drawString(g, s, x, y - 1, anchor);
        Engine.painter.drawString(g, s, x, y + 1, anchor);
        g.setColor(textColor);
        Engine.painter.drawString(g, s, x, y, anchor);
    }

    /** Text in textColor over a shadow in shadowColor one pixel down and right. */
    public static void drawShadowedString(Graphics g, String s, int x, int y, int textColor, int shadowColor, int anchor) {
        g.setColor(shadowColor);
        Engine.painter.drawString(g, s, x + 1, y + 1, anchor);
        g.setColor(textColor);
        Engine.painter.drawString(g, s, x, y, anchor);
    }

    /** n colours running evenly from one RGB colour to the other. */
    public static int[] makeColorTable(int n, int from, int to) {
        int[] table = new int[n];
        for (int i = 0; i < n; i++) {
            // Dividing by n-1 makes the first entry from and the last to; n of 1 divides by 1
            // instead of 0 and gives only from.
            int d = n > 1 ? n - 1 : 1;
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 255;
                int b = (to >> shift) & 255;
                // Blue, green and red are interpolated separately and the top byte stays 0.
                // Example: three colours from 0x000000 to 0x0000FF give blue 0, 127 and 255.
                c |= (a + (b - a) * i / d) << shift;
            }
            table[i] = c;
        }
        return table;
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Past either bound the value comes round to the other one. */
    public static int wrap(int v, int min, int max) {
        // Any overshoot jumps to the opposite bound: wrap(5, 0, 4) and wrap(9, 0, 4) both give 0,
        // and wrap(-1, 0, 4) gives 4.
        return v < min ? max : (v > max ? min : v);
    }

    public static boolean contains(int v, int[] list) {
        // A null list contains nothing.
        for (int i = 0; list != null && i < list.length; i++)
            if (list[i] == v)
                return true;
        return false;
    }

    /** 0..n, both ends included. */
    public static int random(int n) {
        // nextInt(n + 1) covers 0..n; n of 0 or below always gives 0.
        return n <= 0 ? 0 : random.nextInt(n + 1);
    }

    /** Between a and b, both included, in either order. */
    public static int randomRange(int a, int b) {
        // Example: randomRange(7, 3) is 3 + random(4), so it yields 3..7.
        return Math.min(a, b) + random(Math.abs(b - a));
    }

    /** Cosine of degrees, times 256. */
    public static int cos(int degrees) {
        // Truncated toward zero: cos(60) gives 128 and cos(90) gives 0.
        return (int) (Math.cos(Math.toRadians(degrees)) * 256);
    }

    /** Sine of degrees, times 256. */
    public static int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 256);
    }
}
