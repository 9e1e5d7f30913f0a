/*
 * Drives the whole game from one thread. start, called by the MIDlet, sets up the canvas and the
 * paid options and starts run. run first loads the title images, then loops between the title menu
 * (scene 0) and scene frames until running is cleared. Frame pacing goes through nextFrame and
 * sleep, which also turn destruction of the MIDlet into a Stopped exception that unwinds the
 * thread. Scene changes rebuild the Page from sceneId; each save slot keeps one record, and
 * loadPaid restores purchases on every start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game thread: loading, then the current scene, scene 0 being the title menu; and the shared state, images,
 * frame timing and saves (RMS stores "game1" for saveGame(1), "game2" for what was paid for).
 */
public class Engine implements Runnable {
    public static final int PHASE_LOADING = 1;
    public static final int PHASE_PLAY = 2;
    /** Milliseconds a frame lasts. */
    public static final int FRAME_MS = 50;
    public static GameMIDlet midlet;
    public static KeyInput painter;
    public static Graphics screenGraphics;
    public static GameState gameState;
    public static Page scene;
    public static int sceneId;
    public static int stageIndex;
    public static int expRate = 1;
    /** 1 no card, 2 the 70 % card. */
    public static int discountCards = 1;
    public static boolean channelingOpen;
    public static int tipIndex;
    /**
     * tipIndex picks one of these at random during loading.
     */
    public static final String[] loadingTips = {"提示:左软键打开系统菜单", "提示:右软键查看队伍", "提示:确定键与人交谈"};
    /** Experience needed to leave each level. */
    public static final int[] expTable = {0, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200, 4000};
    public static final String questHeader = "江湖任务|完成可得奖励";
    /** Per shop: {{item category, artifact equipment id or 0}, goods ids}. */
    public static final short[][][] shopTable = {{{1, 84}, {1, 2, 3, 101, 102, 103, 110}}};
    /**
     * Keyed by resource path, or path#shade for dimmed copies; GameCanvas and GameUtil also remove
     * entries from it.
     */
    static final Hashtable images = new Hashtable();
    static int phase = PHASE_LOADING;
    /** False once the game is to end. */
    static boolean running;
    /** False once the MIDlet is destroyed: the thread then unwinds at its next frame. */
    static volatile boolean alive;
    /**
     * Set by startNewGame so the first scene frame shows the opening story once.
     */
    private static boolean storyPending;
    /**
     * When the last frame finished; nextFrame paces frames from it.
     */
    private static long lastFrame;
    private static final String STORY = "天下大乱,山贼横行。少年韩定远与陆青岚结伴离开云溪镇,欲寻访高人,习得绝世武功,为百姓除害。";
    private static final String HELP = "方向键选择,确定键或左软键确认,右软键返回。|在场景中:左软键打开系统菜单,右软键查看队伍,确定键与人交谈、购物或战斗。";
    private static final String[] TITLE_IMAGES = {"/u_cover1.png", "/u_cover2.png", "/u_cover3.png", "/u_menu1.png", "/u_17.png"};

    /** Called by the MIDlet: makes the canvas current and starts the game thread. */
    public static Thread start(GameMIDlet m) {
        midlet = m;
        // One canvas for the whole run: BattleMenu keeps the first one it sees.
        if (painter == null)
            painter = new KeyInput();
        screenGraphics = painter.getBuffer();
        Display.getDisplay(m).setCurrent(painter);
        // Build options come from application properties; a missing link property leaves texts[20]
        // or texts[21] null, which openUrl and canOpenUrl treat as no link.
        GameUtil.alternateMenu = "true".equals(m.getAppProperty("Alternate-Menu"));
        GameUtil.texts[20] = m.getAppProperty("Link-Game-Center");
        GameUtil.texts[21] = m.getAppProperty("Link-Club");
        // Paid options are restored before the thread starts, so the title menu already sees them.
        loadPaid();
        running = true;
        alive = true;
        phase = PHASE_LOADING;
        sceneId = 0;
        Thread t = new Thread(new Engine());
        t.start();
        return t;
    }

    public void run() {
        try {
            // Clearing running ends this loop and notifies the platform; a Stopped exception skips
            // notifyDestroyed, since the MIDlet is already being destroyed.
            while (running) {
                if (phase == PHASE_LOADING)
                    load();
                else if (sceneId == 0)
                    BattleMenu.showMainMenu(screenGraphics);
                else
                    sceneFrame();
            }
            midlet.notifyDestroyed();
        } catch (Stopped e) {
            // the MIDlet was destroyed
        }
    }

    private static void load() {
        // setCurrent takes effect later, on the display's event thread
        while (Display.getDisplay(midlet).getCurrent() != painter)
            sleep(FRAME_MS);
        BattleMenu.initLayout();
        // random(length - 1) yields 0..length-1, always a valid tip index.
        tipIndex = GameUtil.random(loadingTips.length - 1);
        for (int i = 0; i < TITLE_IMAGES.length; i++) {
            // Progress is shown before each image: with five images it reads 0, 20, 40, 60, 80,
            // then 100 once all are cached.
            BattleMenu.showLoadingProgress(i * 100 / TITLE_IMAGES.length);
            loadImage(TITLE_IMAGES[i]);
        }
        BattleMenu.showLoadingProgress(100);
        phase = PHASE_PLAY;
    }

    /** One frame of the game scene: the left soft key opens the system menu, the right one the party, fire the scene's menu. */
    private static void sceneFrame() {
        Graphics g = screenGraphics;
        if (storyPending) {
            // Cleared before drawing, so the story appears only on the first frame of a new game.
            storyPending = false;
            scene.paint(g);
            BattleMenu.drawWrappedText(scene, g, STORY, 0, 1, 20, 30, 200, 260, 20, 20);
        }
        scene.paint(g);
        // Keys are read after the frame is shown and cleared at the end, so a press is handled by
        // at most one of the three branches and only in this frame.
        painter.flush();
        KeyInput.pollKeys();
        if (KeyInput.isKeyPressed(KeyInput.LEFT_SOFT))
            BattleMenu.showSystemMenu(g, scene);
        else if (KeyInput.isKeyPressed(KeyInput.RIGHT_SOFT))
            BattleMenu.runPanelLoop(g, scene);
        else if (KeyInput.isKeyPressed(256))
            scene.choose(g);
        KeyInput.clearKeys();
        nextFrame();
    }

    /** Thrown by nextFrame and sleep once the MIDlet is destroyed. */
    static class Stopped extends RuntimeException {
    }

    /** Waits until the current frame's time is up. */
    public static void nextFrame() {
        // Example: if the last frame ended 20 ms ago the wait is 30 ms; if it ended 70 ms ago the
        // wait is negative and only 1 ms is slept, so a slow frame is not made up.
        long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
        sleep(wait > 0 ? wait : 1);
        // Taken after sleeping, so the next frame is timed from now.
        lastFrame = System.currentTimeMillis();
    }

    public static void sleep(long ms) {
        // Checked before every sleep, so any waiting loop stops within one frame after the MIDlet
        // is destroyed.
        if (!alive)
            throw new Stopped();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt is treated the same as destruction.
            throw new Stopped();
        }
    }

    /** Waits ms milliseconds, or less when a key of keyMask is pressed. */
    public static void pause(int ms, int keyMask) {
        // Polls once per frame and clears keys on every pass, so a press seen here is not handled
        // again elsewhere.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            KeyInput.pollKeys();
            boolean hit = KeyInput.isKeyPressed(keyMask);
            KeyInput.clearKeys();
            if (hit)
                return;
            nextFrame();
        }
    }

    public static void waitForConfirm() {
        while (true) {
            KeyInput.pollKeys();
            // Like pause, but with no time limit: only a confirm key ends it.
            boolean ok = KeyInput.isConfirmPressed();
            KeyInput.clearKeys();
            if (ok)
                return;
            nextFrame();
        }
    }

    public static Image loadImage(String path) {
        // Each path is decoded once and then served from the cache until freeResources or a
        // release removes it.
        Image img = (Image) images.get(path);
        if (img == null) {
            try {
                img = Image.createImage(path);
            } catch (IOException e) {
                // A missing resource becomes an unchecked error rather than a null image.
                throw new RuntimeException("missing image " + path);
            }
            images.put(path, img);
        }
        return img;
    }

    /** The image with its colours dimmed to shade tenths. */
    public static Image loadImageVariant(String path, int shade) {
        String key = path + "#" + shade;
        Image img = (Image) images.get(key);
        if (img == null) {
            Image src = loadImage(path);
            int w = src.getWidth();
            int h = src.getHeight();
            int[] rgb = new int[w * h];
            src.getRGB(rgb, 0, w, 0, 0, w, h);
            // Each colour channel is scaled by shade/10 and alpha is kept: with shade 5 a red of
            // 200 becomes 100, while shade 10 leaves colours unchanged.
            for (int i = 0; i < rgb.length; i++) {
                int c = rgb[i];
                rgb[i] = (c & 0xff000000) | (((c >> 16) & 255) * shade / 10 << 16) | (((c >> 8) & 255) * shade / 10 << 8) | ((c & 255) * shade / 10);
            }
            img = Image.createRGBImage(rgb, w, h, true);
            images.put(key, img);
        }
        return img;
    }

    /** Drops the cached images; they load again when next needed. */
    public static void freeResources(int level) {
        // level is not read; every cached image is dropped.
        images.clear();
    }

    public static void setPhase(int p) {
        phase = p;
    }

    /** 0 exploring, 1 fighting; each has its music. */
    public static void setMode(int m) {
        // Mode m plays music track m+1, looping.
        GameUtil.playMusic(m + 1, true);
    }

    public static void exitGame() {
        running = false;
    }

    public static void showHelp() {
        BattleMenu.showPagedMessage(screenGraphics, "犹抱琵琶", HELP, true);
    }

    public static void startNewGame() {
        gameState = GameState.newGame();
        // Fifteen empty quest slots; saveGame and loadGame use the same count.
        Page.questSlots = new byte[15][];
        changeScene(1, -1, -1, -1);
        // Set after changeScene has built the new scene, so that scene's first frame shows the
        // story.
        storyPending = true;
    }

    /** Scene 0 is the title menu. The position arguments are unused: scenes have no map. */
    public static void changeScene(int id, int x, int y, int facing) {
        sceneId = id;
        reloadScene();
    }

    public static void reloadScene() {
        scene = new Page(sceneId);
    }

    /** What a paid purchase gives: 0 double experience, 1 money, 9 the 70 % card. */
    public static void onPurchase(int item) {
        if (item == 0)
            expRate = 2;
        else if (item == 1)
            gameState.money += 10000;
        else if (item == 9)
            discountCards = 2;
        // Purchases are stored at once in slot 2, apart from the game save.
        saveGame(2);
    }

    /** 1 the game, 2 what was paid for. */
    public static void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Slot 1 layout: scene id, the game state, then for each of the 15 quest slots a
            // presence flag followed by its bytes.
            if (slot == 1) {
                out.writeInt(sceneId);
                gameState.write(out);
                for (int i = 0; i < Page.questSlots.length; i++) {
                    out.writeBoolean(Page.questSlots[i] != null);
                    if (Page.questSlots[i] != null)
                        out.write(Page.questSlots[i]);
                }
            } else {
                out.writeInt(expRate);
                out.writeInt(discountCards);
                out.writeBoolean(channelingOpen);
            }
            byte[] data = bytes.toByteArray();
            // The store is created when absent. It holds a single record: added the first time,
            // then overwritten as record 1, since RMS record ids start at 1.
            RecordStore rs = RecordStore.openRecordStore("game" + slot, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any RMS or stream failure becomes an unchecked error, so a failed save does not pass
            // silently.
            throw new RuntimeException("save failed: " + e);
        }
    }

    private static DataInputStream openSave(int slot) {
        try {
            // With false, a store that does not exist fails to open, and any failure returns null,
            // meaning there is no save.
            RecordStore rs = RecordStore.openRecordStore("game" + slot, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /** False when there is no saved game. */
    public static boolean loadGame() {
        DataInputStream in = openSave(1);
        if (in == null)
            return false;
        try {
            sceneId = in.readInt();
            gameState = GameState.read(in);
            // Each present slot is read back as exactly two bytes.
            Page.questSlots = new byte[15][];
            for (int i = 0; i < Page.questSlots.length; i++)
                if (in.readBoolean()) {
                    Page.questSlots[i] = new byte[2];
                    in.readFully(Page.questSlots[i]);
                }
        } catch (IOException e) {
            return false;
        }
        // The scene is rebuilt only after the whole save has been read.
        reloadScene();
        return true;
    }

    private static void loadPaid() {
        DataInputStream in = openSave(2);
        if (in == null)
            return;
        try {
            // Read in the order saveGame(2) writes them.
            expRate = in.readInt();
            discountCards = in.readInt();
            channelingOpen = in.readBoolean();
        } catch (IOException e) {
            // a damaged store pays for nothing
        }
    }
}
