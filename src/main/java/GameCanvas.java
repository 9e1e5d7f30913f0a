/*
 * Plays frame-strip animations for one sprite. The constructor loads the image through Engine's
 * cache, and setAction or play choose the row and reset the frame. draw shows the current frame
 * centred on the stored position plus an offset, and advance steps one frame per call. For a 96 by
 * 32 image the side is 32, so advance cycles three frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite (not MIDP's GameCanvas): the image "/name.png" holds square frames side by
 * side, one row per action; the frame side is the smaller of the image's width and height.
 */
public class GameCanvas {
    private final String path;
    private Image image;
    private int action;
    private int frame;
    private boolean loop;
    private boolean mirrorX;
    private boolean mirrorY;
    private boolean visible = true;
    private int x;
    private int y;

    public GameCanvas(String name, int action, boolean loop) {
        path = "/" + name + ".png";
        image = Engine.loadImage(path);
        setAction(action, loop);
    }

    /** Starts an action from its first frame. */
    public void setAction(int action, boolean loop) {
        this.action = action;
        this.loop = loop;
        frame = 0;
    }

    /** Starts an action and places the sprite's centre at (x, y). */
    public void play(int action, boolean loop, boolean mirrorX, boolean visible, boolean mirrorY, int x, int y) {
        setAction(action, loop);
        this.mirrorX = mirrorX;
        this.visible = visible;
        this.mirrorY = mirrorY;
        this.x = x;
        this.y = y;
    }

    public void draw(Graphics g, int dx, int dy) {
        if (!visible || image == null)
            return;
        int side = side();
        // The source square is column frame and row action of the grid; the mirror flags become a
        // sprite transform.
        g.drawRegion(image, frame * side, action * side, side, side, KeyInput.getTransform(mirrorX, mirrorY), x + dx, y + dy,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Next frame; at the end a looping action starts again and any other stays on its last frame. */
    public void advance() {
        if (image == null)
            return;
        int frames = image.getWidth() / side();
        // Example with three frames: a looping action goes 0, 1, 2, 0, while a non-looping one
        // stops at 2.
        if (++frame >= frames)
            frame = loop ? 0 : frames - 1;
    }

    private int side() {
        return Math.min(image.getWidth(), image.getHeight());
    }

    public void release() {
        // Removes the shared cache entry, so the next load of this path decodes it again; this
        // sprite then draws and advances nothing.
        Engine.images.remove(path);
        image = null;
    }
}
