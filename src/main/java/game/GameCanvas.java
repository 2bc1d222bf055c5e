/*
 * Runs the game's full-screen canvas on one background thread. About every 77 ms, `run` copies the
 * latest key into `currentKey`, advances the current state and then repaints and waits for the
 * paint to finish. The states are: 0 and 1 animate startup sprites, with 1 also letting a key
 * switch sound on or off; 2 plays a skippable animation; 3 runs a `Session`; 4 hands keys and
 * drawing to the `GameScreen` menu. `setState` runs per-state leave and enter hooks, which create
 * and free sprites and start a `LoadTask` thread. While that loader runs, `loading` is true, so
 * update and paint show only an eased progress bar and a random tip.
 */
package game;

import app.anim.GameContext;
import app.anim.Sprite;
import app.image.Callback;
import app.image.DataReader;
import app.image.ResourcePack;
import app.image.SoundPlayer;
import app.script.Handler;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Handler, Callback, CommandListener2, Runnable {
    MainMidlet midlet = null;
    /**
     * Current state, 0 to 4, read by both `run` and `paint`. It normally changes through
     * `setState` so the hooks run; the state-2 update assigns it directly and so skips them.
     */
    public static int state = -1;
    /**
     * State left by the last `setState`. Entering 4 reads it to tell a return from a game (3)
     * apart from other arrivals.
     */
    private static int prevState = -1;
    public static GameScreen menu = null;
    private static Session raceScreen = null;
    /**
     * Target frame length in milliseconds. The loop sleeps off whatever part of it the frame's
     * work did not use, which allows at most about 13 frames a second (1000 / 77).
     */
    private static int frameDelay = 77;
    private static Sprite introSprite = null;
    private static Sprite spareSprite = null;
    private static int animFrame = 0;
    private static String[] messages = null;
    public static ResourcePack resourceBundle = null;
    /**
     * `splashStart` is stamped once, on the first paint after `logoSprite` reaches its end. State
     * 0 then waits until `splashNow` is more than 2000 ms past it.
     */
    private boolean firstTick = true;
    private long splashStart = 0L;
    private long splashNow = 0L;
    private static Sprite soundPrompt = null;
    private static Sprite logoSprite = null;
    public static Sprite skipSprite = null;
    private static Image bgImage1 = null;
    private static Image bgImage2 = null;
    private static Image bgImage3 = null;
    public static Image hudImage = null;
    public static Image numberImage = null;
    private static String pressConfirmText = "\u8bf7\u6309\u786e\u8ba4\u952e\u7ee7\u7eed\u6e38\u620f";
    private static String confirmLabel = "\u786e\u8ba4";
    public static boolean active = true;
    public static boolean paused = false;
    private static Thread thread = null;
    private boolean visible = true;
    /**
     * Frames counted in the current one-second window. It restarts at zero each time `timeLeft`
     * runs out.
     */
    private int frameCount = 0;
    private static long lastTime = 0L;
    private static long now = 0L;
    /**
     * Counts down a one-second window using the measured frame times.
     */
    private static long timeLeft = 1000L;
    /**
     * Duration of the whole previous frame, work plus sleep, in milliseconds. It is zero on the
     * first tick because `now` and `lastTime` both start at zero.
     */
    public static long elapsedMillis;
    /**
     * `pendingKey` is written by the key callbacks on the UI thread, and each tick copies it into
     * `currentKey`. A held key is therefore seen on every tick until it is released or `resetKeys`
     * consumes it.
     */
    public static int currentKey = -1;
    private static int pendingKey = -1;
    private static boolean keyHeld = false;
    /**
     * These fields are shared with the `LoadTask` thread. `loadPercent` is the loader's real
     * progress and `displayedPercent` is the eased value the screen shows. `loading` stays true
     * until `displayedPercent` has reached 100.
     */
    public static boolean loading = false;
    private static int barWidth = 0;
    public static int loadPercent = 0;
    public static int displayedPercent = -1;
    private static int lastPercent = -1;
    /**
     * Set when the canvas is shown again or the app resumes.
     */
    private static boolean resumed = false;
    /**
     * Handler the current `LoadTask` drives. Its type decides which part of the screen is
     * repainted during a load.
     */
    private static Handler currentScreen = null;
    private boolean soundChoiceDone = false;
    private boolean spareFlag = false;
    /**
     * One entry is picked at random for each loading screen. `drawTips` splits it on '|'.
     */
    private static String[] tips = new String[]{"\u6e38\u620f\u662f\u81ea\u52a8\u5b58\u6863\u7684", "\u5728\u8f66\u5e93\u753b\u9762\u4e2d\u53ef\u4ee5\u66f4\u6362\u5f53\u524d\u7528\u8f66", "\u53ea\u6709\u6355\u83b7\u7f8e\u5973\u7684\u82b3\u5fc3\u624d\u80fd\u83b7\u5f97\u66f4\u60ca\u8273\u7684\u7b2c\u4e8c\u5f20\u7167\u7247", "\u5408\u7406\u5229\u7528\u9053\u5177\u53ef\u4ee5\u4fdd\u6301\u4e0d\u8d25\u4e4b\u5730", "\u591a\u591a\u6d82\u88c5\u662f\u5438\u5f15\u5e0c\u8389\u5a05\u7684\u91cd\u8981\u624b\u6bb5", "\u65f6\u5e38\u5173\u6ce8\u90ae\u4ef6\u4f1a\u6709\u610f\u60f3\u4e0d\u5230\u7684\u6536\u83b7", "\u9762\u5bf9\u9ad8\u50b2\u7684\u4f69\u5fb7\u62c9\uff0c\u8981\u61c2\u5f97\u9009\u4e00\u8f86\u597d\u8f66", "\u60f3\u6210\u4e3a\u7126\u70b9,\u593a\u51a0\u662f\u4e2a\u4e0d\u9519\u7684\u65b9\u5f0f", "\u8dd1\u7684\u6700\u5feb\u7684\u4eba\uff0c\u5f80\u5f80\u662f\u6700\u5012\u9709\u7684", "\u5c0f\u5fc3\u8def\u4e0a\u7684\u6cb9\u6876\u4f1a\u8ba9\u4f60\u5931\u53bb\u65b9\u5411", "\u8e0f\u677f\u4f1a\u7ed9\u4f60\u5e26\u6765\u98de\u7fd4\u7684\u611f\u89c9", "\u5982\u679c\u5730\u96f7\u591a\u7684\u65e0\u6cd5\u8eb2\u907f\uff0c\u90a3\u6700\u597d\u5c31\u522b\u51b2\u5728\u6700\u524d\u9762", "\u4e0d\u8981\u653e\u8fc7\u4efb\u4f55\u4e00\u4e2a\u9053\u5177", "\u843d\u5728\u6700\u540e\u4e5f\u4e0d\u8981\u7070\u5fc3\uff0c\u4e00\u4e2a\u6da1\u8f6e\u55b7\u5c04\u5668\u5c31\u53ef\u4ee5\u9006\u8f6c\u6218\u5c40", "\u6ca1\u6709\u8d5b\u9053\u7684\u533a\u57df\u662f\u4f1a\u51cf\u901f\u7684\u3002", "\u5c3d\u91cf\u907f\u514d\u51b2\u649e\uff0c\u5f97\u4e0d\u507f\u5931\u7684\u6c38\u8fdc\u662f\u4f60", "\u5982\u679c\u624b\u5934\u592a\u7d27\u7684\u8bdd\uff0c\u4e0d\u59a8\u53bb\u8d4c\u573a\u78b0\u78b0\u8fd0\u6c14", "\u4efb\u4f55\u653b\u51fb\u90fd\u80fd\u6253\u65ad\u52a0\u901f\u72b6\u6001\uff0c\u6240\u4ee5\u52a0\u901f\u65f6\u6700\u597d\u5907\u4e00\u4e2a\u80fd\u91cf\u7f69", "\u8ffd\u4e0d\u4e0a\u522b\u4eba\u7684\u65f6\u5019\uff0c\u9700\u8981\u7528\u6d6e\u6e38\u5bfc\u5f39\u6765\u5e72\u6270\u4e0b\u522b\u4eba", "\u591a\u591a\u53bb\u5149\u987e\u5e97\u94fa\uff0c\u5bf9\u63d0\u5347\u7075\u5e0c\u7684\u597d\u611f\u6709\u5f88\u5927\u5e2e\u52a9", "\u5c0f\u841d\u8389\u4f1a\u8ba9\u4f60\u6ca1\u8f99\u7684\uff0c\u4e56\u4e56\u7167\u7740\u5979\u7684\u8bdd\u505a\u5c31\u5bf9\u4e86", "\u7b2c\u4e00\u540d\u7684\u65f6\u5019\u4f7f\u7528\u536b\u661f\u4fe1\u53f7\u5f39\u662f\u4f1a\u70b8\u81ea\u5df1\u7684\uff0c\u6240\u4ee5\u8fd8\u662f\u4e56\u4e56\u7684\u7559\u7ed9\u8d85\u4f60\u8f66\u7684\u5012\u9709\u86cb\u5427", "\u8d77\u8dd1\u7684\u65f6\u5019\u6309\u4e0a\u53ef\u4ee5\u8fdb\u884c\u8d77\u8dd1\u51b2\u523a", "\u8d2d\u4e70\u7684\u9053\u5177\u4ec5\u9650\u4e0b\u4e00\u573a\u6bd4\u8d5b\u4e2d\u4f7f\u7528\uff0c\u672a\u4f7f\u7528\u7684\u9053\u5177\u4e0d\u4f1a\u88ab\u4fdd\u5b58"};
    private static String currentTip = null;
    /**
     * While true, `paint` draws nothing at all.
     */
    public static boolean suspended;

    static {
        String[] orientationWarning = {"\u5e94\u7528\u7a0b\u5e8f\u4e0d\u652f\u6301", "\u8be5\u753b\u9762\u65b9\u5411\u663e\u793a", "\uff0c\u8bf7\u8c03\u6574\u60a8\u7684\u624b", "\u673a\u81f3\u6b63\u786e\u65b9\u5411"};
        String[] soundOptions = {"\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", "\u5173\u95ed\u97f3\u4e50\u53ef\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545", "\u662f\u5426\u5f00\u542f\u97f3\u6548"};
    }

    /**
     * `MainMidlet.instance` must already be set, because the canvas keeps it and passes it to
     * `DataReader.init` along with the sizes 240 and 320.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        this.midlet = MainMidlet.instance;
        DataReader.init(this.midlet, this, 240, 320);
        resourceBundle = new ResourcePack("other", active);
        KeyCodes.setKeyCodes();
    }

    /**
     * Starts the game-loop thread only once. The guard is a static field, so later calls do
     * nothing, even on another `GameCanvas` instance.
     */
    public final void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public final void run() {
        // Saved progress is loaded before the first state is entered. State 1 then builds the menu
        // object and the startup sprites.
        Session.loadProgress();
        this.setState(1);

        // The outer loop restarts the frame loop after any exception, which is only printed, so
        // one failing frame does not end the thread. The timing fields keep their values across
        // the restart.
        while(true) {
            try {
                while(true) {
                    elapsedMillis = now - lastTime;
                    lastTime = System.currentTimeMillis();
                    // Example: with `timeLeft` at 30 and a 77 ms frame it drops to -47, becomes
                    // 953 after a second is added back, and `frameCount` restarts. Only a single
                    // frame longer than a second leaves it negative, in which case it is reset to
                    // 1000.
                    if ((timeLeft -= elapsedMillis) < 0L) {
                        if ((timeLeft += 1000L) < 0L) {
                            timeLeft = 1000L;
                        }

                        this.frameCount = 0;
                    } else {
                        ++this.frameCount;
                    }

                    // Nothing is updated or painted while the canvas is hidden, but the loop still
                    // sleeps frame by frame.
                    if (this.visible) {
                        currentKey = pendingKey;
                        // Breaking out of this block skips the state logic but still repaints, so
                        // the pause screen keeps being drawn.
                        update: {
                            if (this.visible) {
                                // while paused, only the confirm keys resume the game
                                if (DataReader.appPaused) {
                                    if (currentKey != 4 && currentKey != 5) {
                                        break update;
                                    }

                                    // The flag is cleared and the keys are reset, so the press
                                    // that ended the pause is not also handed to the current
                                    // state.
                                    DataReader.appPaused = false;
                                    if (!GameScreen.musicMuted) {
                                        SoundPlayer.resume();
                                    }

                                    resetKeys();
                                }

                                // Eases `displayedPercent` toward `loadPercent` by a fifth of the
                                // gap, at least 1 per tick. If more than 10 is still missing after
                                // that step, it jumps straight to `loadPercent`, and it is capped
                                // at 100. Example: shown 10 and loaded 60 steps to 20, then snaps
                                // to 60. Shown 52 and loaded 60 steps by 1 to 53. Starting from -1
                                // with nothing loaded gives a step of 1, so the bar shows 0.
                                if (loading) {
                                    if (displayedPercent < loadPercent) {
                                        int progressStep;
                                        if ((progressStep = (loadPercent - displayedPercent) / 5) <= 0) {
                                            progressStep = 1;
                                        }

                                        displayedPercent += progressStep;
                                    }

                                    if (displayedPercent < loadPercent - 10) {
                                        displayedPercent = loadPercent;
                                    }

                                    if (displayedPercent > 100) {
                                        displayedPercent = 100;
                                    }
                                } else {
                                    // States advance only while no load is in progress.
                                    switch(state) {
                                        case 0:
                                            // This is the same end-of-splash test that `paint`
                                            // makes, and `paint` is where `splashStart` and
                                            // `splashNow` are stamped. Whichever of the two sees
                                            // it first leaves state 0.
                                            if (logoSprite.isAtEnd() && this.splashNow - this.splashStart > 2000L) {
                                                this.setState(2);
                                            }
                                            break;
                                        case 1:
                                            // Keys 4 and 5 turn sound on, queue sound.mid and set
                                            // the volume to 50, unless sound is already on. Key 6
                                            // turns sound off. Only the first choice changes
                                            // anything, and `paint` moves on once
                                            // `soundChoiceDone` is set.
                                            switch(currentKey) {
                                                case 4:
                                                case 5:
                                                    if (!this.soundChoiceDone && !GameScreen.soundOn) {
                                                        GameScreen.soundOn = true;
                                                        SoundPlayer.queue("sound.mid", 1);
                                                        SoundPlayer.enabled = true;
                                                        SoundPlayer.setVolume(50);
                                                    }

                                                    this.soundChoiceDone = true;
                                                    break;
                                                case 6:
                                                    if (!this.soundChoiceDone) {
                                                        GameScreen.soundOn = false;
                                                    }

                                                    this.soundChoiceDone = true;
                                            }

                                            // Keys are consumed on every tick in this state, so
                                            // each press is handled once.
                                            resetKeys();
                                            break;
                                        case 2:
                                            // The menu is entered either when the skip animation
                                            // ends or on key 4 or 5. Because `state` is assigned
                                            // directly, the leave-2 and enter-4 hooks do not run,
                                            // so the menu page reset and the skip-sprite release
                                            // are done here by hand.
                                            if (skipSprite.isAtEnd()) {
                                                state = 4;
                                                menu.setMenuState((byte)0);
                                                releaseSkip();
                                            }

                                            if (currentKey == 5 || currentKey == 4) {
                                                state = 4;
                                                menu.setMenuState((byte)0);
                                                releaseSkip();
                                            }

                                            resetKeys();
                                            resetKeys();
                                            break;
                                        case 3:
                                            // Once the `Session` reports it is no longer running,
                                            // `setState(4)` disposes it. Because `prevState` then
                                            // becomes 3, the menu is reloaded and reopened at
                                            // `Session.exitMenuState`.
                                            if (raceScreen != null) {
                                                raceScreen.updateGame(currentKey);
                                                if (!Session.isRunning) {
                                                    this.setState(4);
                                                }
                                            }
                                            break;
                                        case 4:
                                            menu.handleKey(currentKey);
                                    }

                                    // Runs on every tick without a load, after the state update.
                                    SoundPlayer.refresh();
                                }
                            }
                        }

                        // During a `Session` load, only part of the screen is repainted, chosen by
                        // `animFrame`. In every other case the whole canvas is repainted.
                        if (loading && currentScreen instanceof Session) {
                            if (lastPercent < 0 || resumed) {
                                this.repaint();
                            } else if (animFrame < 340) {
                                this.repaint(0, 129, DataReader.screenWidth, 65);
                            } else if (animFrame != 340) {
                                this.repaint(39, 189, 161, 5);
                            } else {
                                this.repaint();
                            }
                        } else {
                            this.repaint();
                        }

                        // Waits for the paint to finish, so the next update never starts while
                        // this frame is still being drawn.
                        this.serviceRepaints();
                    }

                    // Sleeps only for the rest of `frameDelay`; a frame that already took longer
                    // goes straight on. `now` is read again after the sleep so the next
                    // `elapsedMillis` covers the whole frame.
                    now = System.currentTimeMillis();
                    if (now - lastTime < frameDelay) {
                        Thread.sleep(frameDelay - (now - lastTime));
                    }

                    now = System.currentTimeMillis();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The leave hook of the old state runs first, then `prevState` is recorded, then the enter
     * hook of the new state runs. This order lets the enter hook read where the game came from.
     */
    public final void setState(int newState) {
        this.onStateChange(state, false);
        prevState = state;
        state = newState;
        this.onStateChange(state, true);
    }

    /**
     * The switch is on `oldState`, which with `entering` true is the state being entered. Negative
     * states are skipped, so the first call, from -1, runs only the enter hook. Leaving 0 or 1 and
     * entering 0 do nothing.
     */
    private void onStateChange(int oldState, boolean entering) {
        if (oldState >= 0) {
            switch(oldState) {
                case 0:
                    if (entering) {
                        return;
                    }
                    break;
                case 1:
                    if (entering) {
                        if (menu == null) {
                            menu = new GameScreen(this);
                        }

                        // Menu resources are loaded once and then shared. The two startup sprites
                        // used in states 0 and 1 are cut from them.
                        if (GameScreen.gameResources == null) {
                            GameScreen.gameResources = new GameContext("menu.bin", false);
                        }

                        soundPrompt = new Sprite(GameScreen.gameResources, (short)67);
                        soundPrompt.setFrame(0);
                        logoSprite = new Sprite(GameScreen.gameResources, (short)68);
                        logoSprite.setFrame(0);
                        return;
                    }
                    break;
                case 2:
                    if (entering) {
                        // Entering state 2 picks a tip and starts loading the menu in the
                        // background. `introSprite` must exist here because `drawTips` paints it
                        // during the load.
                        currentTip = tips[DataReader.randomInt(0, tips.length)];
                        introSprite = new Sprite(GameScreen.gameResources, (short)45);
                        introSprite.setFrame(0);
                        startLoading(menu);
                        return;
                    }

                    if (introSprite != null) {
                        introSprite.release();
                        introSprite = null;
                    }
                    break;
                case 3:
                    if (entering) {
                        // A `Session` is created if none exists and then loaded in the background.
                        // Leaving state 3 disposes it and clears the field, so the next game
                        // starts from a new object.
                        if (raceScreen == null) {
                            raceScreen = new Session();
                        }

                        currentTip = tips[DataReader.randomInt(0, tips.length)];
                        startLoading(raceScreen);
                        return;
                    }

                    if (raceScreen != null) {
                        raceScreen.dispose();
                        raceScreen = null;
                    }
                    break;
                case 4:
                    if (entering) {
                        // The reload is skipped when the previous state was 2, because entering 2
                        // already started the menu load. A return from a game also restores the
                        // menu page the `Session` left in `exitMenuState`.
                        if (prevState != 2) {
                            currentTip = tips[DataReader.randomInt(0, tips.length)];
                            startLoading(menu);
                            if (prevState == 3) {
                                menu.setMenuState(Session.exitMenuState);
                            }
                        }
                    } else if (menu != null) {
                        // Leaving the menu frees the skip sprite and the menu's sprites and lists.
                        releaseSkip();
                        menu.releaseSprites();
                        menu.releaseLists();
                    }
            }
        }

    }

    /**
     * Hiding the canvas pauses sound and sets `appPaused`. `showNotify` does not clear it: the
     * game stays paused until the loop reads key 4 or 5.
     */
    protected final void hideNotify() {
        this.visible = false;
        SoundPlayer.pause();
        DataReader.appPaused = true;
        System.out.println("hideNotify");
    }

    protected final void showNotify() {
        System.out.println("showNotify");
        this.visible = true;
        resumed = true;
        if (!GameScreen.musicMuted) {
            SoundPlayer.resume();
        }
    }

    /**
     * Only the latest press is kept, so a second press before the next tick replaces the first.
     */
    public final void keyPressed(int keyCode) {
        keyCode = DataReader.mapKey(keyCode);
        pendingKey = keyCode;
    }

    public final void keyReleased(int keyCode) {
        // Any release clears the pending key, even while another key is still held down.
        pendingKey = -1;
    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * Consumes input by clearing both the pending and the current key. Later handlers in the same
     * tick, and the next tick, see no key until a new press arrives.
     */
    public static void resetKeys() {
        pendingKey = -1;
        currentKey = -1;
        keyHeld = false;
    }

    /**
     * Resets the progress display and starts a `LoadTask` thread for the given screen. The bar
     * width is two thirds of the screen width, for example 160 on a 240-wide screen.
     */
    private static void startLoading(Handler screen) {
        currentScreen = screen;
        barWidth = DataReader.screenWidth * 2 / 3;
        loading = true;
        displayedPercent = -1;
        lastPercent = -1;
        animFrame = 0;
        new Thread(new LoadTask(screen)).start();
    }

    /**
     * Paints frame 0 of `introSprite` as the backdrop, then one frame-1 segment per 5 displayed
     * percent, 9 pixels apart from x 35. Example: 47 percent draws 9 segments and 100 draws 20. A
     * value of -1 draws none, because integer division truncates toward zero.
     */
    private static void drawTips(Graphics g) {
        introSprite.setFrame(0);
        introSprite.paintAt(g, GameScreen.screenX, GameScreen.screenY, null);
        introSprite.setFrame(1);

        int i;
        for(i = 0; i < displayedPercent / 5; ++i) {
            introSprite.paintAt(g, 35 + i * 9, 286, null);
        }

        String[] lines = DataReader.splitText(currentTip, '|', 200);

        for(i = lines.length - 1; i >= 0; --i) {
            DataReader.drawText(g, lines[i], DataReader.screenWidth / 2, 250 - (lines.length - 1 - i) * 20, 16777215, 17);
        }

    }

    /**
     * Does nothing when there is no skip sprite, so callers need not check first.
     */
    private static void releaseSkip() {
        if (skipSprite != null) {
            skipSprite.release();
            skipSprite = null;
        }
    }

    /**
     * Draws two 28-by-21 pieces of `hudImage`, from source x 0 and source x 28, at the bottom-left
     * and bottom-right of the game area.
     */
    public static void drawHud(Graphics g) {
        DataReader.drawImageRegion(g, hudImage, 0, DataReader.gameHeight - 21, 0, 0, 28, 21, 0);
        DataReader.drawImageRegion(g, hudImage, DataReader.screenWidth - 28, DataReader.gameHeight - 21, 28, 0, 28, 21, 0);
    }

    public static void drawHudRight(Graphics g) {
        DataReader.drawImageRegion(g, hudImage, DataReader.screenWidth - 28, DataReader.screenHeight - 21, 28, 0, 28, 21, 0);
    }

    /**
     * Painting is checked in priority order: suspended draws nothing, then the paused prompt, then
     * the loading screen, and only then the current state.
     */
    public final void paint(Graphics g) {
        if (suspended) {
            return;
        }

        if (DataReader.appPaused) {
            DataReader.fillRect(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight, 0);
            DataReader.drawText(g, pressConfirmText, DataReader.screenWidth >> 1, DataReader.screenHeight >> 1, 16777215, 3);
            DataReader.drawText(g, confirmLabel, 0, DataReader.screenHeight, 16777215, 36);
            return;
        }

        // The bar here uses the loader's raw `loadPercent`, while the tip segments use the eased
        // `displayedPercent`. Example: a 240-wide screen gives a bar at x 60, 120 pixels wide,
        // filled 60 pixels at 50 percent.
        if (loading) {
            DataReader.fillRect(g, 0, 0, DataReader.gameWidth, DataReader.gameHeight, 0);
            drawProgressBar(g, DataReader.screenWidth / 4, DataReader.screenHeight * 3 / 4, DataReader.screenWidth / 2, DataReader.screenWidth / 2 * loadPercent / 100);
            drawTips(g);
            return;
        }

        if (loading && currentScreen instanceof Session || loading && prevState == 3) {
            if (currentScreen != null) {
                if (currentScreen instanceof Session) {
                    if (lastPercent < 0) {
                        DataReader.fillRect(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight, 0);
                        drawTips(g);
                        drawProgressBar(g, (DataReader.screenWidth - barWidth) / 2, 190, barWidth, barWidth * displayedPercent / 100);
                        lastPercent = 0;
                        return;
                    }

                    if (animFrame < 340) {
                        if (resumed) {
                            DataReader.fillRect(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight, 0);
                        } else {
                            DataReader.fillRect(g, 0, 129, DataReader.screenWidth, 56, 0);
                        }

                        drawTips(g);
                        drawProgressBar(g, (DataReader.screenWidth - barWidth) / 2, 190, barWidth, barWidth * displayedPercent / 100);
                        return;
                    }

                    if (animFrame == 340) {
                        DataReader.fillRect(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight, 0);
                        drawProgressBar(g, (DataReader.screenWidth - barWidth) / 2, 190, barWidth, barWidth * displayedPercent / 100);
                        if (resumed && introSprite != null) {
                            introSprite.paintAt(g, DataReader.screenWidth / 2, 280, null);
                        }

                        lastPercent = displayedPercent;
                        animFrame += 10;
                        return;
                    }

                    if (lastPercent != displayedPercent) {
                        if (resumed) {
                            DataReader.fillRect(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight, 0);
                            if (introSprite != null) {
                                introSprite.paintAt(g, DataReader.screenWidth / 2, 280, null);
                            }
                        }

                        drawProgressBar(g, (DataReader.screenWidth - barWidth) / 2, 190, barWidth, barWidth * displayedPercent / 100);
                        lastPercent = displayedPercent;
                        return;
                    }
                } else if (currentScreen instanceof GameScreen && prevState == 3) {
                    DataReader.fillRect(g, 0, 0, DataReader.gameWidth, DataReader.gameHeight, 0);
                    drawProgressBar(g, (DataReader.screenWidth - barWidth) / 2, 300, barWidth, barWidth * displayedPercent / 100);
                    return;
                }
            }
        } else {
            // A `Session` in state 3 draws its own full frame, so only the other states clear the
            // screen first.
            if (state != 3) {
                DataReader.fillRect(g, 0, 0, this.getWidth(), this.getHeight(), 0);
            }

            switch(state) {
                case 0:
                    // The logo animates until its last frame and stays there. After 2000 ms on
                    // that frame it switches to state 2 and queues op.mid.
                    if (!logoSprite.isAtEnd()) {
                        logoSprite.advance(true);
                    }

                    logoSprite.paintAt(g, 120, 160, null);
                    if (logoSprite.isAtEnd() && this.firstTick) {
                        this.splashStart = System.currentTimeMillis();
                        this.firstTick = false;
                    }

                    this.splashNow = System.currentTimeMillis();
                    if (logoSprite.isAtEnd() && this.splashNow - this.splashStart > 2000L) {
                        this.setState(2);
                        SoundPlayer.queue("op.mid", -1);
                    }
                    break;
                case 1:
                    // Until a sound choice is made, the prompt sprite animates to its end and then
                    // the question text is drawn under it. After the choice, the logo plays, and
                    // once `advance` returns true, both sprites are freed and state 2 is entered.
                    if (!this.soundChoiceDone) {
                        if (soundPrompt != null) {
                            soundPrompt.paintAt(g, GameScreen.screenX, GameScreen.screenY, null);
                            if (!soundPrompt.isAtEnd()) {
                                soundPrompt.advance(true);
                                return;
                            }

                            // The clip is reset to the whole game area so that any clip left on
                            // `g` cannot cut off the text. Anchor 17 is `HCENTER | TOP`.
                            g.setClip(0, 0, DataReader.gameWidth, DataReader.gameHeight);
                            g.setColor(-11579764);
                            g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548", DataReader.gameWidth / 2, 260, 17);
                        }

                        return;
                    }

                    logoSprite.paintAt(g, GameScreen.screenX, GameScreen.screenY, null);
                    if (logoSprite.advance(true)) {
                        soundPrompt.release();
                        soundPrompt = null;
                        logoSprite.release();
                        logoSprite = null;
                        this.setState(2);
                    }
                    break;
                case 2:
                    // `skipSprite` is created by `handle` on event 40, so it may still be null
                    // here.
                    if (skipSprite != null) {
                        skipSprite.advance(true);
                        skipSprite.paintAt(g, 120, 160, null);
                        DataReader.drawString(g, "\u8df3\u8fc7", 5, 300, -1, 0);
                    }
                    break;
                case 3:
                    if (raceScreen != null) {
                        raceScreen.paint(g);
                    }
                    break;
                case 4:
                    menu.paint(g);
            }

        }
    }

    /**
     * `fillPercent` is a width in pixels, not a percentage. Callers pass `width * percent / 100`.
     * The bar is a 5-pixel-high frame one pixel outside a 3-pixel track, filled with a 1-pixel top
     * line and a 2-pixel body.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int width, int fillPercent) {
        DataReader.fillRect(g, x - 1, y - 1, width + 2, 5, 3356793);
        DataReader.fillRect(g, x, y, width, 3, 20133);
        DataReader.fillRect(g, x, y, fillPercent, 1, 65535);
        DataReader.fillRect(g, x, y + 1, fillPercent, 2, 46813);
    }

    /**
     * Does the same as `hideNotify`: the game stays paused until key 4 or 5 is read.
     */
    public final void pauseApp() {
        DataReader.appPaused = true;
        this.visible = false;
        SoundPlayer.pause();
        System.out.println("pauseAppEvent");
    }

    /**
     * Sound resumes only if music is not muted. The pause prompt remains until a confirm key is
     * read.
     */
    public final void resumeApp() {
        this.visible = true;
        resumed = true;
        if (!GameScreen.musicMuted) {
            SoundPlayer.resume();
        }
        System.out.println("resumeAppEvent");
    }

    /**
     * Called with a progress step. Only 10, 40, 80 and 99 do work, each one loading or freeing one
     * group of resources; every other value is ignored.
     */
    @Override
    public final void handle(int event) {
        switch (event) {
            case 20:
            case 60:
            default:
                break;
            case 10:
                GameScreen.gameResources.level.preloadAds();
                break;
            case 40:
                skipSprite = new Sprite(GameScreen.gameResources, (short)66);
                skipSprite.setFrame(0);
                break;
            case 80:
                numberImage = DataReader.loadImage("m_numbers", resourceBundle);
                break;
            case 99:
                GameScreen.gameResources.level.releaseUnusedActors();
                break;
        }

    }

}
