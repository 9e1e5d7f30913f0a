/*
 * Starts the game thread on the first startApp and ends it by clearing Engine.alive on destroy.
 */
import javax.microedition.midlet.MIDlet;

/** The start: creates the canvas, makes it current and starts the game thread. */
public class GameMIDlet extends MIDlet {
    Thread thread;

    protected void startApp() {
        // startApp can run again after a pause; the null check keeps a single game thread.
        if (thread == null)
            thread = Engine.start(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Engine.alive = false;
    }
}
