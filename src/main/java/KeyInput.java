/*
 * Turns platform key callbacks into one key per game frame and offers drawing helpers. Callbacks
 * on the platform's event thread map key codes to bit masks and append them to a shared queue
 * under its lock. The game thread calls pollKeys at a frame's start, reads the key through
 * isKeyPressed, isKeyRepeated and isHeld, and calls clearKeys at its end. The drawing helpers fix
 * anchor, clip and transform conventions for a 240 by 320 screen and draw through
 * Engine.screenGraphics.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's canvas. Key state is static: the canvas queues every press, and each pollKeys takes
 * the next one as this frame's key, so no press between two frames is lost. Drawing goes through
 * the instance onto the off-screen buffer, which flush shows.
 */
public class KeyInput extends javax.microedition.lcdui.game.GameCanvas {
    // Key masks: 1 up, 4 right, 16 down, 64 left, 256 fire, 512 left soft key, 1024 right soft key.
    public static final int LEFT_SOFT = 512;
    public static final int RIGHT_SOFT = 1024;
    /**
     * Read once when the class loads; fontHeight is cached from it then.
     */
    public static Font font = Font.getDefaultFont();
    public static int fontHeight = font.getHeight();

    // Each entry is {mask, repeat}: a press (repeat 0) or a repeat of a held key (repeat 1).
    private static final Vector queue = new Vector();
    /**
     * Mask of this frame's key only when it was a fresh press.
     */
    private static int pressed;
    /**
     * Mask of this frame's key for a press or a repeat, so isKeyRepeated is also true on a press.
     */
    private static int repeated;
    /**
     * Keys currently down, kept by the press and release callbacks; repeats do not touch it.
     */
    private static int held;
    /** How many queued keys pollKeys has taken so far. */
    static int taken;

    public KeyInput() {
        super(false);
        setFullScreenMode(true);
    }

    /** The off-screen buffer, taken again after full-screen mode re-created it. */
    public Graphics getBuffer() {
        return getGraphics();
    }

    private int maskOf(int keyCode) {
        // Soft keys are matched by raw code before getGameAction. A key with no match maps to 0
        // and is still queued, using up a frame with no key.
        switch (keyCode) {
            case -6:
                return LEFT_SOFT;
            case -7:
            case -8:
                return RIGHT_SOFT;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case RIGHT:
                return 4;
            case DOWN:
                return 16;
            case LEFT:
                return 64;
            case FIRE:
                return 256;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        synchronized (queue) {
            // held is set under the same lock as the queue entry, so a poll never sees the press
            // without it.
            held |= mask;
            queue.addElement(new int[] {mask, 0});
        }
    }

    protected void keyRepeated(int keyCode) {
        synchronized (queue) {
            queue.addElement(new int[] {maskOf(keyCode), 1});
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (queue) {
            // Only held is cleared; a press already queued stays, so a quick tap between two
            // frames is still read once.
            held &= ~maskOf(keyCode);
        }
    }

    /** Starts a frame: the next queued press (or repeat) becomes this frame's key. */
    public static void pollKeys() {
        synchronized (queue) {
            // Both masks are cleared first, so a frame with an empty queue reads no key.
            pressed = 0;
            repeated = 0;
            if (queue.size() > 0) {
                int[] e = (int[]) queue.elementAt(0);
                queue.removeElementAt(0);
                // Counts every entry taken; GameDriver.press waits for it to change.
                taken++;
                repeated = e[0];
                if (e[1] == 0)
                    pressed = e[0];
            }
        }
    }

    /**
     * Ends a frame: repeats of a held key that piled up while the frame was busy are dropped, so
     * a list does not run on after the key is let go. Presses stay queued, and this frame's key
     * stays readable until the next pollKeys.
     */
    public static void clearKeys() {
        synchronized (queue) {
            // Walks backwards so removing an entry does not shift ones not yet visited.
            for (int i = queue.size() - 1; i >= 0; i--)
                if (((int[]) queue.elementAt(i))[1] == 1)
                    queue.removeElementAt(i);
        }
    }

    /** True while presses are waiting to be read. */
    public static boolean hasPendingKeys() {
        // Counts queued repeats as well as presses.
        return queue.size() > 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyRepeated(int mask) {
        return (repeated & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        // Also true while this frame's key is a repeat, even after the release cleared held.
        return ((held | repeated) & mask) != 0;
    }

    public static boolean isConfirmPressed() {
        // Fire or the left soft key, on a fresh press only; a repeat never confirms.
        return isKeyPressed(256 | LEFT_SOFT);
    }

    public static boolean isBackPressed() {
        return isKeyPressed(RIGHT_SOFT);
    }

    public static int getTransform(boolean mirrorX, boolean mirrorY) {
        // Mirroring both ways is a half turn; mirrorY alone is a mirror plus a half turn, which
        // flips top to bottom.
        if (mirrorX && mirrorY)
            return Sprite.TRANS_ROT180;
        if (mirrorX)
            return Sprite.TRANS_MIRROR;
        if (mirrorY)
            return Sprite.TRANS_MIRROR_ROT180;
        return Sprite.TRANS_NONE;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        // The whole 240 by 320 screen.
        g.setClip(0, 0, 240, 320);
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // Always draws on Engine.screenGraphics, whichever canvas it is called on; anchor 0 means
        // top-left.
        Engine.screenGraphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawImage(Image img, int x, int y, int transform, int anchor) {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Like Graphics.drawString, but also takes VCENTER (2), placing the text's middle at y. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null)
            return;
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        // Graphics.drawString rejects VCENTER, so the top is moved up half a font height and TOP
        // is used: y 160 with a 16-pixel font draws from 152.
        if ((anchor & Graphics.VCENTER) != 0)
            y -= g.getFont().getHeight() / 2;
        g.drawString(s, x, y, (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v));
    }

    public void flush() {
        flushGraphics();
    }
}
