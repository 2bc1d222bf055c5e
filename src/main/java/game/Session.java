/*
 * Runs one race screen on top of TrackRenderer: it loads level resources, places the cars, steps
 * the race and tutorial each frame, paints the scene and HUD, and saves or loads player progress.
 * handle(marker) is a staged loader, and several stages depend on earlier ones: case 5 fills
 * sceneFile and sharedSceneFile, case 45 builds heroes, and cases 55, 65 and later use them.
 * updateGame passes each key to updateFrame, which moves the cars, runs the countdown, tutorial,
 * drag offset and fireworks, ranks the cars and handles the finish; it then calls followTarget to
 * queue visible sprites for paint. Most state lives in static fields here and in GameScreen.
 * saveProgress and loadProgress write and read GameScreen fields in the same fixed order under one
 * storage key.
 */
package game;

import app.anim.GameContext;
import app.anim.Constants;
import app.anim.Sprite;
import app.game.AnimatedSprite;
import app.game.Camera;
import app.game.FixedVector3;
import app.game.ListNode;
import app.game.SceneNode;
import app.game.TrackRenderer;
import app.game.Vector2;
import app.image.Callback;
import app.image.DataReader;
import app.image.GeometryUtil;
import app.image.ResourcePack;
import app.image.SoundPlayer;
import app.script.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Session extends TrackRenderer implements Handler, Callback, GameConfig {

    /**
     * Gate for updateGame and followTarget; the constructor sets it and exitGame clears it.
     */
    public static boolean isRunning = true;
    /**
     * Set to 4 by exitGame and back to -1 by the constructor.
     */
    public static byte exitMenuState = -1;
    public static boolean isPaused = false;
    /**
     * Loaded on first use by handle(5) from "scene.bin"; most sprites built here read from it, and
     * dispose clears it and sets it to null.
     */
    public static GameContext sceneFile = null;
    /**
     * Taken from GameScreen.gameResources on the first handle(5); handle(81) releases its unused
     * actors and unloads its image packs.
     */
    private static GameContext sharedSceneFile = null;
    public static Vector actors = new Vector();		 	// 场景摆设物，有群组
    /**
     * Animated sprites that are advanced each raced frame and queued for drawing when near the
     * eye; dispose resets each one and empties the list.
     */
    public static Vector cars = new Vector();
    /**
     * One car per racer, built by resetPlayState: one car outside story mode, six in story mode.
     * playerIndex selects the one the camera follows.
     */
    public static RacerCar[] heroes;
    /**
     * Entry i holds the sprite whose id findSlot maps i to, built by handle(70) with localized
     * images.
     */
    public static Sprite[] tileSprites;
    /**
     * Sprites released and emptied by dispose.
     */
    private static Vector cachedSprites = new Vector();
    /**
     * Frame follows the player's rank; its sub-frame animates with frameCount.
     */
    private static Sprite rankSprite;
    private static int phase = 0;		 		// 0-跑圈，1-结束
    public static int levelIndex = 0;				// 当前关卡
    /**
     * Zeroed by resetPlayState at the start of each play.
     */
    public static int resetCount = 0;
    public static int playCount = 0;
    /**
     * Item slot ids taken from GameScreen.equippedItems at reset, or -1 for an empty slot; they
     * are handed to the player's car once it exists.
     */
    private static int[] startItems = {-1, -1};
    /**
     * Current tutorial step. It starts at -1 and goes up by one each time tutorialDelay counts
     * down to zero.
     */
    private static int menuIndex = -1;
    /**
     * Frames before the next tutorial step. At zero the step advances; one frame later it goes to
     * -1, and while it is negative the step's completion test runs. A finished step sets it to
     * 100, so the next hint shows 100 frames later.
     */
    private static int tutorialDelay = 10;
    public static boolean introDone = false;
    /**
     * Option codes the current key-press step still needs; each one gets 5 added when its key is
     * seen, so any value of 5 or more counts as done.
     */
    private static int[] menuOptions = null;
    /**
     * Frame countdown for the timed tutorial steps 2, 3 and 7; the key steps and step 5 reload it
     * to 100.
     */
    private static int menuCountdown = 0;
    private Sprite hudFrameSprite;
    private Sprite lapSprite;
    private Sprite speedSprite;
    private Image fuelBarImage;
    /**
     * Framed hint box for the current tutorial step; paint shows it only while tutorialDelay is
     * zero or below.
     */
    private Image tutorialHintImage = null;
    /**
     * Right shift that turns world X/Z into minimap pixels; buildMinimap loads it per level from
     * GameConfig.minimapShifts.
     */
    private static int zoomShift = 17;
    private Image minimap = null;
    private Image mapBackground = null;
    /**
     * Side in pixels of the start-line square drawn into the minimap.
     */
    private int markerSize = 8;
    /**
     * Midpoint of the track's X range; with mapCenterY (the Z midpoint) it maps to the centre of
     * the minimap image.
     */
    private long mapCenterX;
    private long mapCenterY;
    /**
     * Minimap image size in pixels: the bounding box span shifted by zoomShift, plus 2.
     */
    private int minimapWidth;
    private int minimapHeight;
    /**
     * Eight item icons, indexed by item slot id (0-7).
     */
    private Sprite[] iconSprites;
    /**
     * Start countdown animation; set to null once it has played out.
     */
    private Sprite countdownSprite;
    private boolean inputEnabled = true;
    private boolean raceStarted = false;// start game or not
    /**
     * Set when the countdown animation ends; after that the countdown is neither advanced nor
     * drawn.
     */
    private boolean popupDone = false;
    private boolean startKeyPressed = false; // pressed a key or not
    /**
     * While true, race keys go to the dialog instead of the car, and paint draws the dialog.
     */
    public static boolean showHelp = false;
    /**
     * In the result phase, the first confirm press after payout sets this to open the dialog;
     * later presses advance it.
     */
    public static boolean showDialog = false;
    /**
     * Speed-line effect: particleCount lines, each stored as four ints in particleData (inner x,
     * inner y, outer x, outer y). The lines are rebuilt every particleInterval frames using inner
     * radii 80-120 and outer radii 250-400.
     */
    private int particleCount = 20;
    private int particleMinRadiusX = 80;
    private int particleMaxRadiusX = 120;
    private int particleMinRadiusY = 250;
    private int particleMaxRadiusY = 400;
    private int particleColor = 15658734;
    private int[] particleData;
    private int particleInterval = 4;
    /**
     * Screen origin for the speed lines; paint adds shakeX to x and subtracts y from shakeY.
     */
    public static int shakeX;
    public static int shakeY;
    /**
     * Last seen lap count of the followed car; the race finishes once it reaches 3.
     */
    private static int lastLap = 0;
    private boolean hasBonus = false;
    /**
     * Sum of frame times, counting only frames shorter than 1000 ms, so a long stall adds nothing.
     */
    private static long elapsedTime = 0L;
    public static long frameCount = 0L;
    /**
     * Counts every updateGame call that passes the running check.
     */
    public static long inputCount = 0L;
    public static Image skyImage = null;
    public static Image groundImage = null;
    /**
     * Scale applied to viewTilt when placing the horizon; the sky uses twice the tilt term.
     */
    private static int scrollScale = 600;
    /**
     * Per-level colours from GameConfig, set by handle(20); skyColor fills the area below the
     * horizon line in paint.
     */
    private static int skyColor = 4639237;
    private static int groundColor = 3275263;
    /**
     * When 0 or more, paint fills the whole background with this value instead of drawing the sky
     * and ground images.
     */
    public static int fadeIndex = -1;
    /**
     * Advances by the followed car's speed shifted right by 15 and wraps to 0 once it passes
     * scrollLimit.
     */
    private static int scrollPhase = 0;
    private static int scrollLimit = 10;
    private Image hintImage = null;
    private String skipLabel = "跳过";
    /**
     * Resource pack passed to loadLocalizedImages when handle(70) builds the tile sprites.
     */
    private ResourcePack file = new ResourcePack("zoom", GameCanvas.active);
    public static int playerIndex = 0;
    private static int heroCount = 6;
    /**
     * When positive, updateCarPositions sorts the start order by startGrid row 3.
     */
    private static int drumPosition = -1;
    /**
     * Row 3 gives the sort key for each of the six grid places.
     */
    private static int[][] startGrid = new int[4][6];
    /**
     * Titles indexed by mail index; addMail and checkMilestones append the chosen one to the
     * dialog.
     */
    private static String[] mailTitles = {"资格认证函 ", "南非邀请函", "上海邀请函", "美国邀请函", "日本邀请函", "埃及邀请函", "荷兰邀请函", "法国邀请函", "赌场邀请函", "致亲爱的", "爱死你了", "来吧，来吧 ", "谢谢惠顾  ", "给你", "不错", "你的想法是", "再来一次么", "还记得我么", "请注意 ", "加油"};
    /**
     * Tutorial step 5 waits for hasKey and step 6 waits for hasToken.
     */
    public static boolean hasKey = false;
    public static boolean hasToken = false;
    private int spawnDelay = 12;
    /**
     * Scratch edge points reused by buildMinimap so that no vectors are allocated per segment.
     */
    private static FixedVector3 edgeLeft = new FixedVector3();
    private static FixedVector3 edgeRight = new FixedVector3();
    private static FixedVector3 nextLeft = new FixedVector3();
    private static FixedVector3 nextRight = new FixedVector3();
    /**
     * Pairs of {item slot id, sprite id}; resetPlayState matches equipped sprite ids against the
     * second column, and handle(75) builds icons from it.
     */
    private static short[][] itemIcons = {{0, 24}, {1, 25}, {2, 26}, {3, 27}, {4, 28}, {5, 29}, {6, 30}, {7, 31}};
    /**
     * Clip rectangle {x, y, width, height} reused for the scrolling item icons.
     */
    private static short[] heroSlotBounds = new short[4];
    /**
     * Pairs of {key, sprite id} searched by findSlot.
     */
    private static short[][] slotTable = {{0, 11}, {1, 12}, {2, 14}, {3, 15}, {4, 8}, {5, 10}, {6, 13}, {7, 16}, {8, 8}, {9, 10}, {10, 17}, {11, 17}, {12, 10}, {13, 13}, {14, 9}};
    /**
     * Per-car race progress, replaced in place by ranks each frame.
     */
    private static int[] heroRanks = null;
    private static int[] heroRankCache = null;
    /**
     * Frames of firework effect left; startFireworks sets it to 120, and while it is positive
     * paint draws particles on black.
     */
    private static int effectTimer = 0;
    /**
     * 400 particle slots of seven ints. [0] is the age (0 means free), [1] and [2] are the
     * position in 1/256 pixel, [3] and [4] are the movement per update, [5] is set at spawn and
     * [6] is the colour.
     */
    private static int[][] particles = new int[400][7];
    /**
     * Spawn centre in screen pixels with y counted upward; updateFrame moves it to the camera
     * focus.
     */
    private static int particleOriginX = 120;
    private static int particleOriginY = 160;
    /**
     * Ring cursor where the search for a free particle slot starts.
     */
    private static int particleHead = 0;
    private static int particleColorIndex = 0;
    /**
     * Sixteen colours, four of each value; the index advances once per spawn call, so the colour
     * changes every fourth burst.
     */
    private static int[] particleColors = {16711680, 16711680, 16711680, 16711680, 65280, 65280, 65280, 65280, 65535, 65535, 65535, 65535, 255, 255, 255, 255};
    private static final Random random = new Random();
    /**
     * Camera shake offsets: each frame the value flips sign and shrinks by |value|/decay (at least
     * 1), and it is zeroed below 256.
     */
    private static long dragX = 0L;
    private static long dragY = 0L;
    private static long dragDecayX = 0L;
    private static long dragDecayY = 0L;
    /**
     * Per-slot counter animation frame, with 0 meaning idle; paint advances a non-zero entry until
     * it wraps back to 0.
     */
    public static int[] animTicks = {0, 0, 0, 0};
    private static Sprite resultSprite;
    private static Sprite resultRankSprite;
    private static Sprite resultPanelSprite;
    private static Sprite counterSprite;
    /**
     * Set once the result money has been added, or when there is nothing to pay.
     */
    private static boolean prizePaid = false;

    /**
     * Clears the run flags left by a previous race and sets the camera height, ball radius,
     * downward view tilt (one twentieth of GeometryUtil.period, negated) and render resolution.
     */
    public Session() {
        isRunning = true;
        exitMenuState = -1;
        isPaused = false;
        TrackRenderer.cameraHeight = 65536L;
        ballRadius = 163840L;
        viewTilt = -GeometryUtil.period / 20;
        TrackRenderer.applyResolution(170);
    }

    /**
     * Loading stage handler called with a marker code. Each case builds one part of the race, and
     * later cases rely on objects from earlier ones. Any marker above 81 just runs followTarget,
     * so the scene keeps rendering after loading.
     */
    public final void handle(int marker) {
        switch (marker) {
            case 5:
                // The scene file is created only once and is reused until dispose nulls it.
                if (sceneFile == null) {
                    sceneFile = new GameContext("scene.bin", GameCanvas.active);
                    sceneFile.level.preloadAds();
                    sceneFile.imagePack.loadPacks();
                }

                if (sharedSceneFile == null) {
                    sharedSceneFile = GameScreen.gameResources;
                    return;
                }
                break;
            case 10:
                // Sprite for the counter animation played on HUD slots in paint.
                counterSprite = new Sprite(sceneFile, (short) 58);
                return;
            case 20:
                loadLevel(levelIndex);
                // Background images are named by level, e.g. "bgC_3" and "bgF_3" for level 3;
                // levelIndex must be a valid row in every GameConfig table read below.
                skyImage = DataReader.loadImage("bgC_" + levelIndex, GameCanvas.resourceBundle);
                groundImage = DataReader.loadImage("bgF_" + levelIndex, GameCanvas.resourceBundle);
                TrackRenderer.evenSegmentColor = GameConfig.segmentColors[levelIndex][0];
                TrackRenderer.oddSegmentColor = GameConfig.segmentColors[levelIndex][1];
                TrackRenderer.evenFillColor = GameConfig.fillColors[levelIndex][0];
                TrackRenderer.oddFillColor = GameConfig.fillColors[levelIndex][1];
                TrackRenderer.evenLineColor = GameConfig.lineColors[levelIndex][0];
                TrackRenderer.oddLineColor = GameConfig.lineColors[levelIndex][1];
                skyColor = GameConfig.skyColors[levelIndex];
                groundColor = GameConfig.groundColors[levelIndex];
                fadeIndex = -1;
                return;
            case 25:
                // Fixed race constants for the scene nodes and renderer, set before the sprites
                // are scaled in later stages.
                SceneNode.countdownStart = 200;
                TrackRenderer.followEnabled = true;
                SceneNode.sizeSteps = GameConfig.speedSteps;
                SceneNode.shadowOffset = 10;
                TrackRenderer.shiftA = 12;
                TrackRenderer.shiftB = 13;
                RacerCar.steerOffset = 0;
                RacerCar.steerCount = 0;
                return;
            case 30:
                Camera.setFocal(35L);
                prepareFrame();
                return;
            case 35: {
                // nodes with the same tag share one sprite
                ListNode p = nodes.head;
                Hashtable spritesByTag = new Hashtable();
                do {
                    SceneNode node;
                    if ((node = p.data).index >= 0) {
                        Short tag = new Short(node.index);
                        if (spritesByTag.containsKey(tag)) {
                            ((AnimatedSprite) node).animation = (Sprite) spritesByTag.get(tag);
                        } else {
                            Sprite sprite = new Sprite(sceneFile, node.index);
                            ((AnimatedSprite) node).animation = sprite;
                            // Nodes with index 10 also start on animation sequence 1.
                            if (node.index == 10) {
                                ((AnimatedSprite) node).sequence = 1;
                            }

                            spritesByTag.put(tag, sprite);
                            // Scaling runs once per distinct tag, because later nodes with that
                            // tag take the cached sprite.
                            sceneFile.level.scaleImages(sprite, SceneNode.sizeSteps);
                        }
                    }
                } while (!(p = p.getNext()).equals(nodes.head));

                spritesByTag.clear();
                return;
            }
            case 40: {
                actors.removeAllElements();
                ListNode p = nodes.head;
                do {
                    SceneNode node;
                    // Only node types 0-5 become actors, which are the nodes that setGroupVisible
                    // and the reactivation loop in updateFrame act on.
                    if ((node = p.data).type >= 0 && node.type < 6) {
                        actors.addElement(node);
                    }
                } while (!(p = p.getNext()).equals(nodes.head));

                return;
            }
            case 45:
                resetPlayState();
                return;
            case 50: {
                ListNode p = nodes.head;
                do {
                    SceneNode node;
                    AnimatedSprite animated;
                    short mapIndex;
                    // Only type-6 animated nodes that have more than one frame and a non-negative
                    // track index in state are oriented.
                    if ((node = p.data).type == 6 && node instanceof AnimatedSprite && (animated = (AnimatedSprite) node).animation != null && animated.animation.getFrameCount() > 1 && (mapIndex = animated.state) >= 0) {
                        sceneMap.getPoint(mapIndex, TrackRenderer.carPos);
                        sceneMap.getPoint(mapIndex + 1, TrackRenderer.carAhead);
                        TrackRenderer.carDelta.copyFrom(TrackRenderer.carAhead.subtract(TrackRenderer.carPos));
                        TrackRenderer.aheadPos.copyFrom(node.position.subtract(TrackRenderer.carPos));
                        // Track and node vectors are flattened to 2D as (x, -z). A positive cross
                        // product picks sequence 0, anything else picks 1; e.g. track (1,0) and
                        // node (0,1) give 1*1 - 0*0 = 1, so sequence 0.
                        TrackRenderer.positionA.set(TrackRenderer.carDelta.coordX, -TrackRenderer.carDelta.coordZ);
                        TrackRenderer.positionB.set(TrackRenderer.aheadPos.coordX, -TrackRenderer.aheadPos.coordZ);
                        Vector2 trackDir = TrackRenderer.positionA;
                        Vector2 nodeDir = TrackRenderer.positionB;
                        // side of the track the node stands on
                        if (((trackDir.coordX * nodeDir.coordY) - (nodeDir.coordX * trackDir.coordY)) > 0L) {
                            animated.sequence = 0;
                        } else {
                            animated.sequence = 1;
                        }
                    }
                } while (!(p = p.getNext()).equals(nodes.head));
                return;
            }
            case 55:
                // Only the other cars' sprites are scaled into size steps; the player's car is
                // left as loaded.
                for (int i = 0; i < heroes.length; ++i) {
                    if (i != playerIndex) {
                        sceneFile.level.scaleImages(heroes[i].frontSprite, SceneNode.sizeSteps);
                        sceneFile.level.scaleImages(heroes[i].rearSprite, SceneNode.sizeSteps);
                        sceneFile.level.scaleImages(heroes[i].smokeSprite, SceneNode.sizeSteps);
                        sceneFile.level.scaleImages(heroes[i].sparkSprite, SceneNode.sizeSteps);
                    }
                }

                return;
            case 60:
                buildMinimap();
                // Frame drawn behind the minimap window in paint.
                mapBackground = DataReader.loadImage("m_mapmaze", GameCanvas.resourceBundle);
                return;
            case 65:
                updateCarPositions();
                return;
            case 70:
                // One entry per slotTable row; an entry stays null if findSlot finds no sprite for
                // that index.
                tileSprites = new Sprite[slotTable.length];

                for (int i = 0; i < tileSprites.length; ++i) {
                    short spriteId;
                    if ((spriteId = findSlot((short) i)) >= 0) {
                        tileSprites[i] = new Sprite(sceneFile, spriteId);
                        tileSprites[i].setFrame(0);
                        sceneFile.level.loadLocalizedImages(tileSprites[i], SceneNode.sizeSteps, file);
                    }
                }

                // Rank indicator whose frame is set from the player's rank each painted frame.
                rankSprite = new Sprite(sceneFile, (short) 35);
                rankSprite.setFrame(0);
                return;
            case 75: {
                hintImage = DataReader.loadImage("gmenu", GameCanvas.resourceBundle);
                hudFrameSprite = new Sprite(sceneFile, (short) 22);
                lapSprite = new Sprite(sceneFile, (short) 36);
                speedSprite = new Sprite(sceneFile, (short) 23);
                hudFrameSprite.setFrameQuiet(0);
                Sprite frame = hudFrameSprite;
                // screenWidth << 7 is half the width in the sprite's 1/256-pixel position units,
                // since positions are shifted right by 8 when bounds are computed.
                int posX = DataReader.screenWidth << 7;
                int posY = DataReader.screenHeight << 7;
                // move the frame to the screen centre, repainting its old and new areas
                if (frame.posX != posX || frame.posY != posY) {
                    Constants.intersects((frame.posX >> 8) + frame.boundLeft, (frame.posY >> 8) + frame.boundTop, (frame.posX >> 8) + frame.boundRight, (frame.posY >> 8) + frame.boundBottom);
                    frame.posX = posX;
                    frame.posY = posY;
                    Constants.intersects((frame.posX >> 8) + frame.boundLeft, (frame.posY >> 8) + frame.boundTop, (frame.posX >> 8) + frame.boundRight, (frame.posY >> 8) + frame.boundBottom);
                }
                fuelBarImage = DataReader.loadImage("m_raceif2", GameCanvas.resourceBundle);
                // Four ints per speed line, e.g. 80 ints for the default 20 lines.
                particleData = new int[particleCount << 2];
                iconSprites = new Sprite[8];

                for (int i = 0; i < 8; ++i) {
                    iconSprites[i] = new Sprite(sceneFile, itemIcons[i][1]);
                    iconSprites[i].setFrame(0);
                }

                return;
            }
            case 80:
                // New countdown animation, with both start flags cleared so that updateFrame runs
                // the countdown again.
                countdownSprite = new Sprite(sceneFile, (short) 41);
                countdownSprite.setFrame(0);
                popupDone = false;
                startKeyPressed = false;
                return;
            case 81:
                // The shared resources are trimmed only now that the race assets exist.
                sharedSceneFile.level.releaseUnusedActors();
                sharedSceneFile.imagePack.unloadPacks();
                if (GameScreen.soundOn) {
                    // Music is picked per group of four levels and looped, e.g. level 5 plays
                    // "bgm2.mid".
                    SoundPlayer.queue("bgm" + (1 + levelIndex / 4) + ".mid", -1);
                    return;
                }
                break;
            default:
                if (marker > 81) {
                    followTarget();
                }
                break;
        }

    }

    /**
     * Draws the track outline once into a small image, then turns its background transparent. The
     * bounding box of both edges of every segment gives the centre and size, and each segment is
     * filled as two triangles up to the next segment.
     */
    private void buildMinimap() {
        zoomShift = GameConfig.minimapShifts[levelIndex];
        // Bounds start at zero, so the box always contains the world origin as well as the track.
        long minX = 0L;
        long maxX = 0L;
        long minZ = 0L;
        long maxZ = 0L;

        for (int i = 0; i < TrackRenderer.sceneMap.pointCount(); ++i) {
            sceneMap.getSegment(i, edgeRight, edgeLeft);
            if (edgeLeft.coordX < minX) {
                minX = edgeLeft.coordX;
            }

            if (edgeLeft.coordX > maxX) {
                maxX = edgeLeft.coordX;
            }

            if (edgeLeft.coordZ < minZ) {
                minZ = edgeLeft.coordZ;
            }

            if (edgeLeft.coordZ > maxZ) {
                maxZ = edgeLeft.coordZ;
            }

            if (edgeRight.coordX < minX) {
                minX = edgeRight.coordX;
            }

            if (edgeRight.coordX > maxX) {
                maxX = edgeRight.coordX;
            }

            if (edgeRight.coordZ < minZ) {
                minZ = edgeRight.coordZ;
            }

            if (edgeRight.coordZ > maxZ) {
                maxZ = edgeRight.coordZ;
            }
        }

        mapCenterX = (minX + maxX) / 2L;
        mapCenterY = (minZ + maxZ) / 2L;
        // E.g. an X span of 1,000,000 with shift 17 gives 1,000,000 >> 17 = 7, plus 2, so the
        // image is 9 pixels wide.
        minimapWidth = (int) ((maxX - minX) >> zoomShift) + 2;
        minimapHeight = (int) ((maxZ - minZ) >> zoomShift) + 2;
        minimap = Image.createImage(minimapWidth, minimapHeight);
        Graphics g = minimap.getGraphics();
        g.setClip(0, 0, minimapWidth, minimapHeight);
        g.setColor(724048);
        g.fillRect(0, 0, minimapWidth, minimapHeight);
        // Edge points are read in the reverse argument order from the bounds loop; the two
        // triangles and two border lines below are built from this pairing.
        sceneMap.getSegment(0, edgeLeft, edgeRight);

        for (int i = 0; i < TrackRenderer.sceneMap.pointCount(); ++i) {
            sceneMap.getSegment(i + 1, nextLeft, nextRight);
            g.setColor(16777215);
            // World point to pixel: subtract the map centre, shift by zoomShift, then add half the
            // image size.
            g.fillTriangle((int) (((edgeLeft.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((edgeLeft.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2), (int) (((edgeRight.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((edgeRight.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2), (int) (((nextRight.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((nextRight.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2));
            g.fillTriangle((int) (((edgeLeft.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((edgeLeft.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2), (int) (((nextRight.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((nextRight.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2), (int) (((nextLeft.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((nextLeft.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2));
            g.setColor(0);
            g.drawLine((int) (((edgeLeft.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((edgeLeft.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2), (int) (((nextLeft.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((nextLeft.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2));
            g.drawLine((int) (((edgeRight.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((edgeRight.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2), (int) (((nextRight.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2), (int) (((nextRight.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2));
            // The next segment's edges become the current ones, so each segment's edges are read
            // only once.
            edgeLeft.copyFrom(nextLeft);
            edgeRight.copyFrom(nextRight);
        }

        // Start-line marker: a black square of markerSize with a white square two pixels smaller
        // inside it.
        sceneMap.getPoint(0, edgeLeft);
        int startX = (int) (((edgeLeft.coordX - mapCenterX) >> zoomShift) + minimapWidth / 2);
        int startY = (int) (((edgeLeft.coordZ - mapCenterY) >> zoomShift) + minimapHeight / 2);
        g.setColor(0);
        int outerSize = markerSize;
        g.fillRect(startX - outerSize / 2, startY - outerSize / 2, outerSize, outerSize);
        g.setColor(16777215);
        int innerSize = markerSize - 2;
        g.fillRect(startX - innerSize / 2, startY - innerSize / 2, innerSize, innerSize);
        // The pixels are read back so that colours can be remapped with alpha and the image
        // rebuilt with createRGBImage.
        int[] data = new int[minimapWidth * minimapHeight];
        minimap.getRGB(data, 0, minimapWidth, 0, 0, minimapWidth, minimapHeight);
        minimap = null;

        // background becomes transparent, the road half-transparent white
        for (int i = 0; i < data.length; ++i) {
            int rgb;
            // getRGB fills in the alpha, so only the low 24 bits are compared. The white inner
            // start marker also gets the fixed ARGB value, while black stays opaque.
            if ((rgb = data[i] & 16777215) == 724048) {
                data[i] = 0;
            } else if (rgb == 16777215) {
                data[i] = 1694498815;
            }
        }

        minimap = Image.createRGBImage(data, minimapWidth, minimapHeight, true);
    }

    /**
     * Starts a play: clears the counters, bets and effects, turns equipped items into start slots,
     * builds the cars and makes the player's car the camera target. The player's car must exist
     * before the start items are added to it.
     */
    private void resetPlayState() {
        prizePaid = false;
        animTicks = new int[]{0, 0, 0, 0};
        GameScreen.lastBet = 0;
        GameScreen.betAmount = 0;
        phase = 0;
        resetCount = 0;
        playCount = 0;
        lastLap = 0;
        elapsedTime = 0L;
        frameCount = 0L;
        effectTimer = 0;
        particleHead = 0;
        particleColorIndex = 0;
        dragX = 0L;
        dragY = 0L;
        dragDecayX = 0L;
        dragDecayY = 0L;
        // Outside story mode, groups 0-2 are hidden here, and the tutorial shows them again at
        // steps 3 (group 0), 5 (group 1) and 0 (group 2).
        if (!GameScreen.storyMode) {
            setGroupVisible(0, false);
            setGroupVisible(1, false);
            setGroupVisible(2, false);
        }

        // Each equipped sprite id is looked up in itemIcons' second column and stored as its slot
        // id, or -1 if nothing matches. The equipped entry is then cleared, so each item is used
        // once.
        for (int i = 0; i < GameScreen.equippedItems.length; i++) {
            if (GameScreen.equippedItems[i] >= 0) {
                short item = GameScreen.equippedItems[i];
                short slot = -1;
                for (int k = 0; k < itemIcons.length; k++) {
                    if (itemIcons[k][1] == item) {
                        slot = itemIcons[k][0];
                        break;
                    }
                }
                startItems[i] = slot;
            } else {
                startItems[i] = -1;
            }
            GameScreen.equippedItems[i] = -1;
        }

        if (!GameScreen.storyMode) {
            heroCount = 1;
        } else {
            heroCount = 6;
        }

        heroes = new RacerCar[heroCount];
        heroRanks = new int[heroCount];
        heroRankCache = new int[heroCount];
        playerIndex = GameScreen.joinCarIndex;
        // Every car starts at TrackRenderer.carPos, with its body sprite taken from joinCarStats;
        // handle(65) spreads them out later.
        for (int i = 0; i < heroes.length; i++) {
            short heroId = GameScreen.joinCarStats[i][0];
            heroes[i] = new RacerCar(new FixedVector3(TrackRenderer.carPos.coordX, TrackRenderer.carPos.coordY, TrackRenderer.carPos.coordZ), i);
            Sprite sprite = new Sprite(sceneFile, (int) heroId);
            heroes[i].setBodySprite(sprite);
            heroes[i].initSlots(2);
            if (i != playerIndex) {
                // Each computer car looks further ahead, e.g. car 3 gets 3*10+20 = 50.
                heroes[i].setLookAhead(i * 10 + 20);
            }
            System.out.println("################################");
            System.out.println("heroIDi=" + heroId);
        }

        // Group 5 is hidden in every mode.
        setGroupVisible(5, false);
        TrackRenderer.setTarget(heroes[playerIndex]);
        for (int i = 0; i < startItems.length; i++) {
            if (startItems[i] >= 0) {
                ((RacerCar) target).addItem((short) startItems[i], false);
            }
        }
    }

    /**
     * Places the cars on the grid. A lone car is pushed 4096 units along the camera vector: the
     * vector is shifted left by 12 and divided by its length. Otherwise cars fill the three
     * segments ahead in pairs, following the grid order.
     */
    private void updateCarPositions() {
        long followLength = cameraMatrix.length();
        if (heroes.length == 1) {
            heroes[playerIndex].position.translate((cameraMatrix.coordX << 12) / followLength, (cameraMatrix.coordY << 12) / followLength, (cameraMatrix.coordZ << 12) / followLength);
            heroes[playerIndex].setVelocity(cameraMatrix);
            heroes[playerIndex].trackIndex = TrackRenderer.currentSegment;
            return;
        }

        updateCamera(-1);
        // Each row is {car index, grid key}, sorted by key only when drumPosition is positive.
        int[][] order = new int[6][2];

        for (int i = 0; i < 6; ++i) {
            order[i][0] = i;
            order[i][1] = startGrid[3][i];
        }

        if (drumPosition > 0) {
            DataReader.sort(order, 1);
        }

        // two cars side by side on each of the next three segments
        for (int i = 0; i < 3; ++i) {
            int segment = TrackRenderer.currentSegment + i;
            sceneMap.getPoint(segment, TrackRenderer.carAhead);
            sceneMap.getSegment(segment, TrackRenderer.carPos, TrackRenderer.carDelta);
            sceneMap.getPoint(segment + 1, TrackRenderer.sidePos);
            // sideDelta spans the segment from one edge to the other, and aheadPos runs from this
            // track point to the next one.
            TrackRenderer.sideDelta.copyFrom(TrackRenderer.carPos.subtract(TrackRenderer.carDelta));
            TrackRenderer.aheadPos.copyFrom(TrackRenderer.sidePos.subtract(TrackRenderer.carAhead));
            // Order places 2i and 2i+1 share segment i; a pair is skipped if either index is
            // beyond the car count.
            int left = order[i << 1][0];
            int right = order[(i << 1) + 1][0];
            if (left < heroes.length && right < heroes.length) {
                heroes[left].position.copyFrom(TrackRenderer.carAhead);
                heroes[right].position.copyFrom(TrackRenderer.carAhead);
                long aheadLength = TrackRenderer.aheadPos.length();
                // Both cars move half of the way to the next point and then a sixth of the segment
                // width to opposite sides.
                long halfAhead = aheadLength / 2L;
                heroes[left].position.translate(TrackRenderer.aheadPos.coordX * halfAhead / aheadLength, TrackRenderer.aheadPos.coordY * halfAhead / aheadLength, TrackRenderer.aheadPos.coordZ * halfAhead / aheadLength);
                heroes[right].position.translate(TrackRenderer.aheadPos.coordX * halfAhead / aheadLength, TrackRenderer.aheadPos.coordY * halfAhead / aheadLength, TrackRenderer.aheadPos.coordZ * halfAhead / aheadLength);
                long sideLength = TrackRenderer.sideDelta.length();
                long sideStep = sideLength / 6L;
                heroes[left].position.translate(TrackRenderer.sideDelta.coordX * sideStep / sideLength, TrackRenderer.sideDelta.coordY * sideStep / sideLength, TrackRenderer.sideDelta.coordZ * sideStep / sideLength);
                heroes[right].position.translate(-TrackRenderer.sideDelta.coordX * sideStep / sideLength, -TrackRenderer.sideDelta.coordY * sideStep / sideLength, -TrackRenderer.sideDelta.coordZ * sideStep / sideLength);
                heroes[left].trackIndex = segment;
                heroes[right].trackIndex = segment;
                // Both cars head along the track, using the same (x, -z) 2D form as the node
                // orientation.
                heroes[left].velocity.set(TrackRenderer.aheadPos.coordX, -TrackRenderer.aheadPos.coordZ);
                heroes[right].velocity.set(TrackRenderer.aheadPos.coordX, -TrackRenderer.aheadPos.coordZ);
            }
        }

    }


    /**
     * Sets visibility on actors in one group; a negative groupId applies to every actor.
     */
    private static void setGroupVisible(int groupId, boolean visible) {
        for (int i = 0; i < actors.size(); i++) {
            SceneNode s;
            if (((s = (SceneNode) actors.elementAt(i)).group == groupId) || groupId < 0) {
                s.visible = visible;
            }
        }
    }

    /**
     * Handles one input tick while the race screen is active: phase 0 runs the race, phase 1
     * handles payout and result dialogs, and followTarget then queues the visible sprites.
     */
    public final void updateGame(int keyCode) {
        if (GameCanvas.state != 3 || !isRunning) {
            return;
        }

        ++inputCount;
        switch (phase) {
            case 0:
                if (showHelp) {
                    // With help open, key 4 advances the dialog; all keys are cleared so none
                    // reach the car.
                    if (keyCode == 4) {
                        GameScreen.advanceDialog(GameScreen.stageKey, GameScreen.stageIndex);
                    }

                    GameCanvas.resetKeys();
                    break;
                }

                updateFrame(keyCode);
                break;
            case 1:
                if (GameCanvas.currentKey == 4) {
                    // The first confirm press in the result phase adds both winnings to money and
                    // returns without rendering; this happens once, guarded by prizePaid.
                    if (!prizePaid) {
                        GameScreen.money = GameScreen.money + GameScreen.lastBet + GameScreen.betAmount;
                        GameScreen.lastBet = 0;
                        GameScreen.betAmount = 0;
                        prizePaid = true;
                        GameCanvas.resetKeys();
                        return;
                    }

                    if (!showDialog) {
                        showDialog = true;
                    } else {
                        GameScreen.advanceDialog(GameScreen.stageKey, GameScreen.stageIndex);
                    }
                }

                GameCanvas.resetKeys();
                updateFrame(GameCanvas.currentKey);
                break;
            default:
                break;
        }

        followTarget();
    }

    /**
     * Updates career counters after a race. A first place (rank 0) adds to overtakeTotal and may
     * unlock placement 5; a rank above 2 adds to overtakeBonus. Rival races may send mail 14 and
     * unlock placement 6 after three wins over the named car.
     */
    private static void updateRaceStats() {
        if (((RacerCar) target).rank == 0) {
            // Placement 5 unlocks for a win on level 5 with car ids 15-19, once only.
            if (levelIndex == 5 && GameScreen.selectedCarId >= 15 && GameScreen.selectedCarId <= 19 && GameScreen.carPlacements[5] != 1) {
                GameScreen.carPlacements[5] = 1;
                GameScreen.unlockedList.addElement(new Short((short) 5));
            }

            GameScreen.overtakeTotal++;
        } else if (((RacerCar) target).rank > 2) {
            GameScreen.overtakeBonus++;
        }

        if (GameScreen.rivalId == 3) {
            GameScreen.rival3RaceCount++;

            for (int i = 0; i < heroes.length; ++i) {
                // rivalBeatenCount goes up each time the car with this name finishes behind the
                // player, and mail 14 is sent only when the count becomes 1.
                if (GameScreen.joinCarNames[i].equals("晴子") && heroes[i].rank > heroes[GameScreen.joinCarIndex].rank && ++GameScreen.rivalBeatenCount == 1) {
                    addMail(14);
                }
            }
        }

        if (GameScreen.rivalBeatenCount >= 3 && GameScreen.carPlacements[6] != 1) {
            GameScreen.carPlacements[6] = 1;
            GameScreen.unlockedList.addElement(new Short((short) 6));
        }
    }

    /**
     * Sends a mail once. The first 50 ownedCounts entries store mail index + 1, so 0 marks a free
     * entry; e.g. mail 14 is stored as 15. The scan stops at the first free entry or a match, and
     * the method returns true when the mail was already there.
     */
    public static boolean addMail(int mailIndex) {
        int freeSlot = 0;
        boolean received = false;

        for (int i = 0; i < 50; ++i) {
            if (GameScreen.ownedCounts[i] == 0) {
                freeSlot = i;
                break;
            }

            if (GameScreen.ownedCounts[i] == mailIndex + 1) {
                received = true;
                break;
            }
        }

        if (!received) {
            GameScreen.ownedCounts[freeSlot] = (short) (mailIndex + 1);
            GameScreen.unreadMailList.addElement(new Short((short) mailIndex));
            GameScreen.dialogOpen = true;
            GameScreen.appendDialog("您收到新邮件:" + mailTitles[mailIndex]);
        }

        return received;
    }

    /**
     * Rewards a top-three finish on any level except 7 with that level's invitation mail. Its
     * index is level + 1, stored as level + 2; e.g. finishing level 2 sends mail 3, stored as 4,
     * and unlocks stage 3.
     */
    private static void checkMilestones(int level) {
        if (((RacerCar) target).rank < 3 && level != 7) {
            int freeSlot = 0;
            boolean received = false;

            for (int i = 0; i < 50; ++i) {
                if (GameScreen.ownedCounts[i] == 0) {
                    freeSlot = i;
                    break;
                }

                if (GameScreen.ownedCounts[i] == level + 2) {
                    received = true;
                    break;
                }
            }

            if (!received) {
                GameScreen.ownedCounts[freeSlot] = (short) (level + 2);
                GameScreen.unreadMailList.addElement(new Short((short) (level + 1)));
                GameScreen.dialogOpen = true;
                GameScreen.appendDialog("您收到新邮件:" + mailTitles[level + 1]);
                if (level + 1 > 0 && level + 1 <= 7) {
                    GameScreen.highlightedStage = GameScreen.unlockedStage = (byte) (level + 1);
                }

                // Unlocking stage 3 also sends mail 9.
                if (level + 1 == 3) {
                    addMail(9);
                }

                // Unlocking stage 4 grants achievement 0 and sets pendingReward to 3, once only.
                if (level + 1 == 4 && GameScreen.achievementsDone[0] != 1) {
                    GameScreen.pendingReward = 3;
                    GameScreen.achievementsDone[0] = 1;
                    GameScreen.achievementList.addElement(new Short((short) 0));
                    GameScreen.dialogOpen = true;
                    GameScreen.appendDialog("恭喜你获得成就：" + GameScreen.achievementNames[0]);
                }
            }
        }

        // Mail 15 is offered after more than ten rival races once placement 6 is unlocked and
        // placement 7 is not; addMail stops repeats.
        if (GameScreen.carPlacements[6] == 1 && GameScreen.carPlacements[7] != 1 && GameScreen.rival3RaceCount > 10) {
            addMail(15);
        }

    }

    /**
     * Stops the race loop, sets the exit menu state to 4 and stops the sound; reason is not read
     * here.
     */
    public static void exitGame(byte reason) {
        isRunning = false;
        exitMenuState = 4;
        GameScreen.musicMuted = false;
        SoundPlayer.stop();
    }

    /**
     * Runs one race frame: countdown, pause and item keys, tutorial, finish check, car updates,
     * actor reactivation, camera shake, fireworks, ranking and the speed lines. Cars move only
     * once raceStarted is true; ranking and speed lines run every frame.
     */
    private void updateFrame(int keyCode) {
        if (inputEnabled && !popupDone) {
            try {
                // Slows the loop by 10 ms per frame while the countdown is still showing.
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }

        if (inputEnabled && !popupDone && countdownSprite != null) {
            if (countdownSprite.advance(true)) {
                countdownSprite.release();
                countdownSprite = null;
                popupDone = true;
            } else if (!startKeyPressed && countdownSprite != null && countdownSprite.subIndex >= 9) {
                this.raceStarted = true;
                // At sub-frame 11 every other car boosts, on each frame that sub-frame is shown.
                if (countdownSprite.subIndex == 11) {
                    for (int i = 0; i < heroes.length; ++i) {
                        if (heroes[i] != null && !heroes[i].equals(target)) {
                            heroes[i].startBoost();
                        }
                    }
                }
                if (keyCode == 0 || keyCode == 12) {
                    startKeyPressed = true;
                    ((RacerCar) target).startBoost();
                    GameCanvas.resetKeys();
                }
            }
        }

        if (this.raceStarted) {
            // While the pause menu is open, keys go only to the menu and the race is frozen.
            if (GameScreen.musicMuted) {
                GameCanvas.menu.handleKey(keyCode);
                return;
            }

            // Key 5 opens the pause menu (state 14) and pauses the sound.
            if (keyCode == 5) {
                GameCanvas.resetKeys();
                GameScreen.musicMuted = true;
                GameCanvas.menu.setMenuState((byte) 14);
                SoundPlayer.pause();
                return;
            }

            // Keys 11 and 13 rotate the item slots in opposite directions.
            if (keyCode == 11 || keyCode == 13) {
                ((RacerCar) target).rotateSlots(keyCode == 11);
                GameCanvas.resetKeys();
            }

            if (GameCanvas.elapsedMillis < 1000L) {
                elapsedTime += GameCanvas.elapsedMillis;
            }

            ++frameCount;

            if (target.lapCount != lastLap) {
                lastLap = target.lapCount;
            }

            // tutorial steps
            if (!GameScreen.storyMode) {
                // Runs only outside story mode. Counting tutorialDelay to zero advances menuIndex,
                // clears the old options and hint, and builds the new hint from helpTexts; a null
                // text leaves no hint.
                if (tutorialDelay >= 0 && --tutorialDelay == 0) {
                    ++menuIndex;
                    menuOptions = null;
                    this.tutorialHintImage = null;
                    GameCanvas.resetKeys();
                    if (menuIndex >= 0 && menuIndex < GameConfig.helpTexts.length) {
                        String text = GameConfig.helpTexts[menuIndex];
                        Image image;
                        if (text == null) {
                            image = null;
                        } else {
                            // framed box holding the wrapped hint text
                            String[] lines = DataReader.splitLines(text, '|', 148);
                            int boxHeight = DataReader.lineHeight * lines.length + 8;
                            int maxWidth = 0;
                            for (int i = 0; i < lines.length; i++) {
                                int stringWidth;
                                if ((stringWidth = DataReader.font.stringWidth(lines[i])) > maxWidth) {
                                    maxWidth = stringWidth;
                                }
                            }
                            // Centres the widest line in the 156-pixel box, e.g. a 100-pixel line
                            // gives 4 + (156 - 108) / 2 = 28.
                            int textX = 4 + (156 - (maxWidth + 8)) / 2;
                            Image box = Image.createImage(156, boxHeight);
                            Graphics bg = box.getGraphics();
                            bg.setFont(DataReader.font);
                            bg.setColor(0);
                            bg.drawRect(0, 0, 155, boxHeight - 1);
                            bg.setColor(24006);
                            bg.drawLine(1, 1, 154, 1);
                            bg.drawLine(1, 1, 1, boxHeight - 2);
                            bg.drawLine(3, boxHeight - 4, 152, boxHeight - 4);
                            bg.drawLine(152, 3, 152, boxHeight - 4);
                            bg.setColor(279717);
                            bg.drawLine(1, boxHeight - 2, 154, boxHeight - 2);
                            bg.drawLine(154, 1, 154, boxHeight - 2);
                            bg.drawLine(3, 3, 152, 3);
                            bg.drawLine(3, 3, 3, boxHeight - 4);
                            bg.setColor(724048);
                            bg.drawRect(2, 2, 151, boxHeight - 5);
                            int innerHeight;
                            if ((innerHeight = boxHeight - 8) > 0) {
                                // Fills the interior one row at a time with the colour computed
                                // for that row.
                                for (int row = 0; row < innerHeight; row++) {
                                    bg.setColor(11 + row * 0 / innerHeight << 16 | 12 + row * 0 / innerHeight << 8 | 80 + row * 0 / innerHeight);
                                    bg.drawLine(4, row + 4, 151, row + 4);
                                }
                            }
                            bg.setColor(9623547);
                            for (int i = 0; i < lines.length; i++) {
                                bg.drawString(lines[i], textX, 4 + i * DataReader.lineHeight, 0);
                            }
                            // The finished box is made translucent (level 200) before it is
                            // stored.
                            image = DataReader.translucent(box, 200);
                        }
                        this.tutorialHintImage = image;
                    }

                    // Sets each step's required option codes and shows the scenery groups that the
                    // step introduces.
                    switch (menuIndex) {
                        case 0:
                            menuOptions = new int[]{3, 1};
                            setGroupVisible(2, true);
                            break;
                        case 1:
                            menuOptions = new int[]{2};
                            break;
                        case 3:
                            setGroupVisible(0, true);
                            introDone = false;
                            break;
                        case 4:
                            menuOptions = new int[]{0};
                            break;
                        case 5:
                            menuCountdown = 100;
                            setGroupVisible(3, true);
                            setGroupVisible(4, true);
                            setGroupVisible(1, true);
                            break;
                        case 7:
                        case 8:
                            menuOptions = new int[]{4};
                            break;
                        default:
                            break;
                    }
                }

                if (tutorialDelay < 0) {
                    boolean stepDone = false;
                    switch (menuIndex) {
                        case 0:
                        case 1:
                        case 4:
                        case 8: {
                            // Maps the second key code of each pair onto the option codes used in
                            // menuOptions: 12→0, 16→1, 18→2, 14→3, 15→4.
                            int key = GameCanvas.currentKey;
                            if (key == 12) {
                                key = 0;
                            } else if (key == 18) {
                                key = 2;
                            } else if (key == 14) {
                                key = 3;
                            } else if (key == 16) {
                                key = 1;
                            } else if (key == 15) {
                                key = 4;
                            }

                            // a pressed option is marked done by adding 5
                            for (int i = 0; i < menuOptions.length; ++i) {
                                if (key == menuOptions[i]) {
                                    menuOptions[i] += 5;
                                }
                            }

                            stepDone = true;
                            // Key steps also reload menuCountdown every frame, so the next timed
                            // step always starts with 100 frames.
                            menuCountdown = 100;

                            for (int i = 0; i < menuOptions.length; ++i) {
                                if (menuOptions[i] < 5) {
                                    stepDone = false;
                                }
                            }
                            break;
                        }
                        case 2:
                            if (menuCountdown > 0) {
                                --menuCountdown;
                                break;
                            }
                            stepDone = true;
                            menuCountdown = 100;
                            break;
                        case 3:
                            if (menuCountdown > 0) {
                                --menuCountdown;
                                break;
                            }
                            stepDone = true;
                            break;
                        case 5:
                            if (hasKey) {
                                stepDone = true;
                            }
                            break;
                        case 6:
                            if (hasToken) {
                                stepDone = true;
                            }
                            break;
                        case 7:
                            if (menuCountdown > 0) {
                                --menuCountdown;
                                break;
                            }
                            stepDone = true;
                            break;
                        default:
                            break;
                    }

                    if (stepDone) {
                        GameCanvas.resetKeys();
                        tutorialDelay = 100;
                        // Finishing step 8 ends the tutorial: story mode is switched on and saved,
                        // the story dialog starts, and the race exits.
                        if (menuIndex == 8) {
                            GameScreen.storyMode = true;
                            saveProgress();
                            GameScreen.sceneBusy = true;
                            GameScreen.sentenceCursor = 0;
                            GameScreen.startDialogSequence(0, 8, 0);
                            exitGame((byte) 4);
                        }
                    }
                }
            }

            // Three laps finish the race. The best finish for the level is kept as rank + 1, where
            // lower is better, and it is saved only when it improves.
            if (lastLap >= 3 && !GameScreen.inMainMenu) {
                if ((short) ((RacerCar) target).rank + 1 < GameScreen.carLevels[levelIndex]) {
                    GameScreen.carLevels[levelIndex] = (short) (((RacerCar) target).rank + 1);
                    if (levelIndex == 5 && ((RacerCar) target).rank == 0) {
                        GameScreen.bonusUnlocked = true;
                    }
                    saveProgress();
                }

                // The phase switch runs once; afterwards this block only clears keys each frame.
                if (1 != phase) {
                    onLevelComplete(phase, false);
                    onLevelComplete(1, true);
                    phase = 1;
                }
                GameCanvas.resetKeys();
                System.out.println("OVER");
            }

            for (int i = 0; i < heroes.length; ++i) {
                heroes[i].update(keyCode);
            }

            for (int i = 0; i < actors.size(); ++i) {
                SceneNode actor;
                // Inactive actors count down and become active again when the countdown reaches
                // zero.
                if ((actor = (SceneNode) actors.elementAt(i)).type >= 0 && !actor.active) {
                    --actor.countdown;
                    if (actor.countdown <= 0) {
                        actor.active = true;
                    }
                }
            }

            for (int i = 0; i < cars.size(); ++i) {
                ((AnimatedSprite) cars.elementAt(i)).advanceFrame();
            }

            boolean wasDragging = dragX != 0L || dragY != 0L;
            // the offset alternates in sign every frame
            if (Math.abs(dragY) > 0L && dragDecayY > 0L) {
                TrackRenderer.offsetY = dragY;
                long step;
                if (Math.abs(step = Math.abs(dragY) / dragDecayY) < 1L) {
                    step = 1L;
                }

                if (Math.abs(dragY = (dragY > 0L ? -1 : 1) * (Math.abs(dragY) - step)) < 256L) {
                    dragY = 0L;
                    TrackRenderer.offsetY = 0L;
                }
            }

            if (Math.abs(dragX) > 0L && dragDecayX > 0L) {
                TrackRenderer.offsetX = dragX;
                long step;
                if (Math.abs(step = Math.abs(dragX) / dragDecayX) < 1L) {
                    step = 1L;
                }

                if (Math.abs(dragX = (dragX > 0L ? -1 : 1) * (Math.abs(dragX) - step)) < 256L) {
                    dragX = 0L;
                    TrackRenderer.offsetX = 0L;
                }
            }

            TrackRenderer.offsetZ = TrackRenderer.offsetY;
            // Vibration stops on the frame when both offsets reach zero.
            if (wasDragging && dragX == 0L && dragY == 0L) {
                DataReader.stopVibration();
            }

            particleOriginX = TrackRenderer.focusX;
            // Particles use y counted upward, so the focus y is flipped against the screen height.
            particleOriginY = DataReader.screenHeight - TrackRenderer.focusY;
            if (effectTimer > 0) {
                --effectTimer;
            }

            if (effectTimer > 0) {
                updateParticles();
                spawnParticles(10);
            }
        }

        for (int i = 0; i < heroRanks.length; i++) {
            // Progress is lap * track length + segment, e.g. lap 2 on segment 15 of 100 gives 215.
            // replaceWithRanks rewrites the array in place, and each car takes its rank from it.
            heroRanks[i] = heroes[i].lapCount * sceneMap.pointCount() + heroes[i].trackIndex;
        }

        DataReader.replaceWithRanks(heroRanks);
        for (int i = 0; i < heroRankCache.length; i++) {
            heroes[i].rank = heroRanks[i];
        }

        // During boost (acceleration 1500) or an oil, reverse or lock effect, the speed lines are
        // rebuilt every particleInterval frames.
        if ((target.acceleration == 1500L || ((RacerCar) target).oilTicks > 0 || ((RacerCar) target).reverseTicks > 0 || ((RacerCar) target).lockTicks > 0) && frameCount % particleInterval == 0L) {
            int index = 0;

            for (int i = 0; i < particleCount; ++i) {
                // A random degree value is turned into GeometryUtil's angle units with period /
                // 180; the sin and cos results are shifted right by 16 after scaling.
                long angle = DataReader.randomInt(360) * GeometryUtil.period / 180L;
                long sinAngle = GeometryUtil.sin(angle);
                long cosAngle = GeometryUtil.cos(angle);
                int radiusX = DataReader.randomRange(particleMinRadiusX, particleMaxRadiusX);
                int radiusY = DataReader.randomRange(particleMinRadiusY, particleMaxRadiusY);
                particleData[index++] = (int) (radiusX * sinAngle >> 16);
                particleData[index++] = (int) (radiusX * cosAngle >> 16);
                particleData[index++] = (int) (radiusY * sinAngle >> 16);
                particleData[index++] = (int) (radiusY * cosAngle >> 16);
            }
        }

    }

    /**
     * Renders the track, with the firework flag when effectTimer is positive. Cars whose squared
     * distance from the eye is under Camera.focalSq are marked active and queued; the queue is
     * then depth-sorted.
     */
    public final void followTarget() {
        if (GameCanvas.state == 3 && isRunning) {
            super.followTarget();
            renderTrack(effectTimer > 0);

            for (int i = 0; i < heroes.length; ++i) {
                if (FixedVector3.distanceSquared(heroes[i].position, TrackRenderer.rasterizer.eye) < Camera.focalSq) {
                    heroes[i].active = true;
                    addSprite(heroes[i]);
                } else {
                    heroes[i].active = false;
                }
            }

            for (int i = 0; i < cars.size(); ++i) {
                AnimatedSprite car;
                if (FixedVector3.distanceSquared((car = (AnimatedSprite) cars.elementAt(i)).position, TrackRenderer.rasterizer.eye) < Camera.focalSq) {
                    addSprite(car);
                }
            }

            TrackRenderer.sortPrimitives();
        }
    }

    /**
     * Runs phase changes; only entering phase 1 (results) does work. It builds the result sprites,
     * works out race and bet winnings, updates career stats, mail and achievements, starts the
     * result dialogs, and saves.
     */
    private void onLevelComplete(int mode, boolean entering) {
        if (mode < 0) {
            return;
        }
        switch (mode) {
            case 0:
                if (entering) {
                    return;
                }
                break;
            case 1:
                if (entering) {
                    // Finishing level 3 sets reservedFlag, and finishing level 7 shows the
                    // completion message once, guarded by GameCanvas.paused.
                    if (levelIndex == 3) {
                        GameScreen.reservedFlag = true;
                    }

                    if (levelIndex == 7 && !GameCanvas.paused) {
                        GameCanvas.paused = true;
                        GameScreen.dialogOpen = true;
                        GameScreen.appendDialog("游戏通关！玩家可以继续挑战！");
                    }

                    if (GameScreen.soundOn) {
                        SoundPlayer.queue("win.mid", 1);
                    }

                    resultSprite = new Sprite(GameScreen.gameResources, (short) 35);
                    resultRankSprite = new Sprite(GameScreen.gameResources, (short) 36);
                    int raceRank = ((RacerCar) target).rank;
                    resultRankSprite.setFrame(raceRank);
                    resultPanelSprite = new Sprite(GameScreen.gameResources, (short) 37);
                    // Only the top three ranks (0-2) earn the stage prize from stageCostList.
                    if (raceRank <= 2) {
                        GameScreen.lastBet = GameScreen.stageCostList[raceRank];
                    }

                    if (GameScreen.betOpen && heroes[GameScreen.betCarIndex].rank == 0) {
                        // A winning bet pays stake + stake * slip[1] / slip[0], e.g. slip {2, 3,
                        // 100} pays 100 + 300/2 = 250.
                        GameScreen.betAmount = GameScreen.betSlip[2] + GameScreen.betSlip[2] * GameScreen.betSlip[1] / GameScreen.betSlip[0];
                        GameScreen.betOpen = false;
                    }

                    // With nothing won, payout is marked done so that the confirm key goes
                    // straight to the dialogs.
                    if (GameScreen.lastBet == 0 && GameScreen.betAmount == 0) {
                        prizePaid = true;
                    }

                    if (GameScreen.betCarLabel != null && GameScreen.betCarLabel.equals("晴子") && heroes[GameScreen.betCarIndex].rank == 1 && GameScreen.rivalId == 3 && GameScreen.carPlacements[7] != 1) {
                        GameScreen.carPlacements[7] = 1;
                        GameScreen.unlockedList.addElement(new Short((short) 7));
                    }

                    updateRaceStats();
                    checkMilestones(levelIndex);
                    int finalRank = ((RacerCar) target).rank;
                    GameScreen.sentenceCursor = 0;
                    // The result dialog depends on rival and rank, e.g. rival 1 with rank 3 plays
                    // sequence 3 + 1 = 4.
                    GameScreen.startDialogSequence(1, GameScreen.rivalId * 3 + finalRank / 2, 0);
                    if (GameScreen.achievementFlags[4] == -1 && levelIndex == 5 && GameScreen.carPlacements[5] == 1) {
                        GameScreen.sentenceCursor = 0;
                        GameScreen.startDialogSequence(3, 4, 0);
                        GameScreen.achievementFlags[4] = 1;
                    }

                    if (GameScreen.achievementFlags[6] == -1 && GameScreen.rivalId == 3 && GameScreen.carPlacements[6] == 1) {
                        GameScreen.sentenceCursor = 0;
                        showDialog = true;
                        GameScreen.achievementFlags[6] = 1;
                        GameScreen.startDialogSequence(3, 6, 0);
                    }

                    if (GameScreen.achievementFlags[7] == -1 && GameScreen.rivalId == 3 && GameScreen.carPlacements[7] == 1) {
                        GameScreen.sentenceCursor = 0;
                        showDialog = true;
                        GameScreen.achievementFlags[7] = 1;
                        GameScreen.startDialogSequence(3, 7, 0);
                    }

                    GameScreen.raceCount++;
                    unlockShopCar();
                    if (GameScreen.carOrderIndex != -1 && GameScreen.carOrderIndex == levelIndex) {
                        GameScreen.carOrderIndex = -1;
                    }

                    saveProgress();
                }
                break;
            default:
                break;
        }
    }

    /**
     * When no shop car is pending, each race adds to shopCounter. From the fourth race on, the
     * first empty car slot (1-5) picks the next shop car and announces it; an empty slot 0 stops
     * the search without picking one.
     */
    private static void unlockShopCar() {
        if (GameScreen.shopCarId == -1) {
            ++GameScreen.shopCounter;
            if (GameScreen.shopCounter > 3) {
                for (int i = 0; i < GameScreen.carSlots.length; i++) {
                    if (GameScreen.carSlots[i] == -1) {
                        switch (i) {
                            case 1:
                                GameScreen.shopCarId = 6;
                                GameScreen.dialogOpen = true;
                                GameScreen.appendDialog("商店有新车了");
                                GameScreen.carShopVisited = false;
                                break;
                            case 2:
                                GameScreen.shopCarId = 13;
                                GameScreen.dialogOpen = true;
                                GameScreen.appendDialog("商店有新车了");
                                GameScreen.carShopVisited = false;
                                break;
                            case 3:
                                GameScreen.shopCarId = 20;
                                GameScreen.dialogOpen = true;
                                GameScreen.appendDialog("商店有新车了");
                                GameScreen.carShopVisited = false;
                                break;
                            case 4:
                                GameScreen.shopCarId = 22;
                                GameScreen.dialogOpen = true;
                                GameScreen.appendDialog("商店有新车了");
                                GameScreen.carShopVisited = false;
                                break;
                            case 5:
                                GameScreen.shopCarId = 29;
                                GameScreen.dialogOpen = true;
                                GameScreen.appendDialog("商店有新车了");
                                GameScreen.carShopVisited = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Draws one frame in this order: background (fireworks, fade or scrolling images), track
     * primitives, speed lines, the HUD in phase 0, minimap, countdown, tutorial hint, pause menu,
     * results panel in phase 1, then the dialog.
     */
    public final boolean paint(Graphics g) {
        if (effectTimer > 0) {
            DataReader.fillRect(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight, 0);
            g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);

            for (int i = 0; i < particles.length; ++i) {
                int age;
                if ((age = particles[i][0]) > 0) {
                    g.setColor(particles[i][6]);
                    // Each particle is a streak from its position along its velocity, scaled by
                    // (age + 4) / 10, so older particles draw longer; y is flipped against 320.
                    g.drawLine(particles[i][1] >> 8, 320 - (particles[i][2] >> 8), (particles[i][1] + particles[i][3] * (age + 4) / 10) >> 8, 320 - ((particles[i][2] + particles[i][4] * (age + 4) / 10) >> 8));
                }
            }
        }

        if (effectTimer <= 0) {
            if (fadeIndex >= 0) {
                DataReader.fillArea(g, 0, 0, DataReader.screenWidth, DataReader.screenHeight, fadeIndex, null);
            } else {
                int horizon = (int) (horizonOffset + scrollScale * viewTilt / GeometryUtil.period);
                if (groundImage != null && skyImage != null) {
                    int width = groundImage.getWidth();
                    int groundTop;
                    if ((groundTop = horizon - groundImage.getHeight()) > 0) {
                        groundTop = 0;
                    }

                    int offset;
                    // Wraps the scroll offset into (-width, 0], so that the tiles cover the screen
                    // from the left edge: e.g. width 240 and offset 500 give -220, and offset -500
                    // gives -20.
                    if ((offset = (int) (width * cameraAngle / GeometryUtil.period)) < 0) {
                        offset += -offset / width * width;
                    } else if (offset > 0) {
                        offset -= (offset / width + 1) * width;
                    }

                    int x = offset;
                    if (groundTop > 0) {
                        DataReader.fillArea(g, 0, 0, DataReader.screenWidth, groundTop, groundColor, null);
                    }

                    // Levels 4 and 7 draw their backgrounds without scrolling.
                    if (levelIndex == 4 || levelIndex == 7) {
                        x = 0;
                    }

                    for (; x < DataReader.screenWidth; x += width) {
                        DataReader.drawImage(g, groundImage, x, groundTop, 0);
                    }

                    // The sky uses twice the tilt and twice the angle, so it moves twice as fast
                    // as the ground layer.
                    horizon = (int) (horizonOffset + (scrollScale * viewTilt << 1) / GeometryUtil.period);
                    int skyOffset = (int) ((width * cameraAngle << 1) / GeometryUtil.period);
                    int skyWidth = skyImage.getWidth();
                    if (skyOffset < 0) {
                        skyOffset += -skyOffset / skyWidth * skyWidth;
                    } else if (skyOffset > 0) {
                        skyOffset -= (skyOffset / skyWidth + 1) * skyWidth;
                    }

                    int skyX = skyOffset;
                    if (levelIndex == 4 || levelIndex == 7) {
                        skyX = 0;
                    }

                    for (; skyX < DataReader.screenWidth; skyX += skyWidth) {
                        DataReader.drawImage(g, skyImage, skyX, horizon - skyImage.getHeight(), 0);
                    }
                }

                // The horizon never goes below the nearest drawn track depth; the area from the
                // horizon down is filled with skyColor.
                if (horizon > nearestDepth) {
                    horizon = nearestDepth;
                }

                if ((scrollPhase = (int) (scrollPhase + (target.moveSpeed >> 15))) > scrollLimit) {
                    scrollPhase = 0;
                }

                DataReader.fillArea(g, 0, horizon, DataReader.screenWidth, DataReader.screenHeight - horizon, skyColor, null);
            }
        }
        TrackRenderer.drawPrimitives(g);

        if (target.acceleration == 1500L || ((RacerCar) target).oilTicks > 0 || ((RacerCar) target).reverseTicks > 0 || ((RacerCar) target).lockTicks > 0) {
            g.setClip(0, 0, DataReader.screenWidth, DataReader.screenHeight);
            g.setColor(DataReader.toColor(particleColor));
            int index = 0;

            for (int i = 0; i < particleCount; ++i) {
                g.drawLine(particleData[index] + shakeX, shakeY - particleData[index + 1], particleData[index + 2] + shakeX, shakeY - particleData[index + 3]);
                index += 4;
            }
        }

        if (phase == 0) {
            rankSprite.setFrame(((RacerCar) target).rank);
            // Each rank sub-frame is held for two frames, cycling through the sprite's sub-frames.
            rankSprite.setSubFrame((int) (frameCount % (rankSprite.getCurrentSubFrameCount() << 1)) / 2);
            rankSprite.paintAt(g, DataReader.screenWidth >> 1, DataReader.screenHeight >> 1, (short[]) null);
            hudFrameSprite.setFrameQuiet(0);
            hudFrameSprite.paint(g);
            if (GameScreen.storyMode) {
                lapSprite.setFrame(DataReader.digitAt(target.lapCount, 0, 2));
                lapSprite.paintAt(g, DataReader.screenWidth >> 1, DataReader.screenHeight >> 1, (short[]) null);
            }

            int speedStep = 0;

            // Picks the last step whose percentage threshold is at or below the speed as a
            // percentage of 130000, e.g. 65000 gives 50.
            for (int i = 0; i < GameConfig.percentSteps.length; ++i) {
                if ((int) heroes[playerIndex].moveSpeed * 100 / 130000L >= GameConfig.percentSteps[i]) {
                    speedStep = i;
                }
            }
            speedSprite.setFrameQuiet(speedStep);
            speedSprite.paintAt(g, 30, 300, (short[]) null);

            if (GameScreen.idleFlag) {
                ((RacerCar) target).fuel = 84000;
            }

            // Full fuel (84000) gives 84 pixels, drawn as 21-pixel cells spaced 27 apart. E.g.
            // fuel 50000 gives 50 pixels: cells at x 75 and 102, then an 8-pixel cell at 129.
            int fuelWidth = ((RacerCar) target).fuel * 84 / 84000;

            for (int i = 0; i < fuelWidth / 21; ++i) {
                DataReader.drawRegion(g, fuelBarImage, 75 + i * 27, 304, 0, 0, fuelBarImage.getWidth(), fuelBarImage.getHeight(), 0, null);
            }

            if (fuelWidth % 21 != 0) {
                DataReader.drawRegion(g, fuelBarImage, 75 + fuelWidth / 21 * 27, 304, 0, 0, fuelWidth % 21, fuelBarImage.getHeight(), 0, null);
            }

            for (int i = 0; i < animTicks.length; ++i) {
                // The counter animation is painted before its sub-frame moves on, and it stops
                // after the last sub-frame.
                if (animTicks[i] != 0) {
                    counterSprite.paintAt(g, 84 + i * 27, 308, (short[]) null);
                    ++animTicks[i];
                    if (animTicks[i] >= counterSprite.getSubFrameCount(0)) {
                        animTicks[i] = 0;
                    }

                    counterSprite.setSubFrame(animTicks[i]);
                }
            }

            // item slots; a non-zero second value scrolls the icon in
            for (int i = 0; i < ((RacerCar) target).slots.length; ++i) {
                short slotId = ((RacerCar) target).slots[i][0];
                short scroll = ((RacerCar) target).slots[i][1];
                int x = 196 + i * 28;
                if (slotId < 0) {
                    break;
                }

                if (scroll > 0) {
                    heroSlotBounds[0] = (short) (x - 13);
                    heroSlotBounds[1] = 291;
                    heroSlotBounds[2] = 27;
                    heroSlotBounds[3] = 27;
                    // Whole steps of 27 pick which icon is shown, and the remainder slides it,
                    // with the previous icon 27 pixels above. Both are clipped to the 27×27 slot.
                    // E.g. scroll 54 shows icon slotId - 2 with no shift, and then drops by 54/10
                    // = 5 to 49.
                    int turns = scroll / 27;
                    int shift;
                    if ((shift = scroll % 27) != 0) {
                        int previous = (slotId - turns - 1 + 8) % 8;
                        iconSprites[previous].paintAt(g, x, shift + 304 - 27, heroSlotBounds);
                    }

                    int current = (slotId - turns + 8) % 8;
                    iconSprites[current].paintAt(g, x, shift + 304, heroSlotBounds);
                    int step;
                    if ((step = scroll / 10) <= 0) {
                        step = 1;
                    }

                    int remaining;
                    // Each frame removes a tenth of the remaining scroll, at least 1, so the
                    // animation slows as it ends.
                    if ((remaining = scroll - step) <= 0) {
                        remaining = 0;
                    }

                    ((RacerCar) target).slots[i][1] = (short) remaining;
                } else {
                    iconSprites[slotId].paintAt(g, x, 304, (short[]) null);
                }
            }
        }

        int mapX = 0;
        int mapY = 75;
        DataReader.drawImage(g, mapBackground, 0, 72, 0);
        // Player position in minimap pixels; the -2 centres a 4-pixel marker.
        int playerX = (int) ((heroes[playerIndex].position.coordX - mapCenterX >> zoomShift) + (long) (minimapWidth >> 1)) - 2;
        int playerY = (int) ((heroes[playerIndex].position.coordZ - mapCenterY >> zoomShift) + (long) (minimapHeight >> 1)) - 2;
        // keep the player at the centre of the minimap window
        if (playerX > 25) {
            mapX = 0 - (playerX - 25);
        } else if (playerX < 25) {
            mapX = 0 + (25 - playerX);
        }

        if (playerY > 25) {
            mapY = 75 - (playerY - 25);
        } else if (playerY < 25) {
            mapY = 75 + (25 - playerY);
        }

        int originY = mapY;
        int originX = mapX + 4;
        if (minimap != null) {
            int markerX = (int) ((heroes[playerIndex].position.coordX - mapCenterX >> zoomShift) + (long) (minimapWidth >> 1)) - 2;
            int markerY = (int) ((heroes[playerIndex].position.coordZ - mapCenterY >> zoomShift) + (long) (minimapHeight >> 1)) - 2;
            // Clips drawing to a 51×51 window around the player marker.
            g.setClip(originX + markerX - 25, originY + markerY - 25, 51, 51);
            g.drawImage(minimap, originX, originY, 0);
            if (TrackRenderer.sceneMap != null) {
                // Other cars are drawn in one marker colour, and the player is drawn last in the
                // other so that it stays on top.
                for (int i = 0; i < heroes.length; ++i) {
                    if (i != playerIndex) {
                        g.setColor(GameConfig.markerColors[1]);
                        g.fillRect((int) ((heroes[i].position.coordX - mapCenterX >> zoomShift) + (long) (minimapWidth >> 1)) - 2 + originX, (int) ((heroes[i].position.coordZ - mapCenterY >> zoomShift) + (long) (minimapHeight >> 1)) - 2 + originY, 4, 4);
                    }
                }

                g.setColor(GameConfig.markerColors[0]);
                g.fillRect(originX + markerX, originY + markerY, 4, 4);
            }
        }

        if (countdownSprite != null && !popupDone && inputEnabled) {
            countdownSprite.paintAt(g, DataReader.screenWidth >> 1, DataReader.screenHeight >> 1, (short[]) null);
        }

        if (!GameScreen.storyMode && tutorialHintImage != null && tutorialDelay <= 0) {
            DataReader.drawImage(g, tutorialHintImage, 82, 2, 0);
        }

        if (GameScreen.musicMuted) {
            GameCanvas.menu.paint(g);
        }
        switch (phase) {
            case 0:
                if (!inputEnabled) {
                    // With input off, only the skip label is drawn; otherwise the key hint bar is
                    // shown unless the pause menu is open.
                    DataReader.drawText(g, skipLabel, 0, DataReader.screenHeight, 0, 16777215, 36);
                    break;
                }

                if (!GameScreen.musicMuted) {
                    DataReader.drawRegionPlain(g, hintImage, 0, DataReader.screenHeight - hintImage.getHeight(), 0, 0, hintImage.getWidth(), hintImage.getHeight(), 0);
                }
                break;
            case 1:
                if (!showDialog) {
                    resultSprite.paintAt(g, DataReader.screenWidth >> 1, DataReader.screenHeight >> 1, (short[]) null);
                    resultRankSprite.paintAt(g, DataReader.screenWidth >> 1, DataReader.screenHeight >> 1, (short[]) null);
                    resultPanelSprite.paintAt(g, DataReader.screenWidth >> 1, DataReader.screenHeight >> 1, (short[]) null);
                    // Result figures in order: stage prize, bet winnings, money.
                    DataReader.drawDigits(g, 184, 116, 0, 0, GameCanvas.numberImage, 7, 9, GameScreen.lastBet, 0, 2, 8);
                    DataReader.drawDigits(g, 184, 143, 0, 0, GameCanvas.numberImage, 7, 9, GameScreen.betAmount, 0, 2, 8);
                    DataReader.drawDigits(g, 184, 168, 0, 9, GameCanvas.numberImage, 7, 9, GameScreen.money, 0, 2, 8);
                }
                break;
            default:
                break;
        }

        if (showHelp || showDialog) {
            GameScreen.drawDialog(g);
        }

        return true;
    }

    /**
     * Skips drawing a segment whose reference lies in the level's first range pair from
     * segmentBounds, unless the player's lock effect is active.
     */
    protected final void renderSegment(int segmentRef) {
        boolean slow = false;
        if (((RacerCar) target).lockTicks <= 0) {
            for (int i = 0; i < GameConfig.segmentBounds[levelIndex].length; ++i) {
                if (DataReader.inRange(segmentRef, GameConfig.segmentBounds[levelIndex][0], GameConfig.segmentBounds[levelIndex][1])) {
                    slow = true;
                    break;
                }
            }
        }

        if (!slow) {
            super.renderSegment(segmentRef);
        }

    }

    /**
     * Returns the sprite id paired with the key in slotTable, or -1 when the key is absent.
     */
    public static short findSlot(short slot) {
        for (int i = 0; i < slotTable.length; i++) {
            if (slotTable[i][0] == slot) {
                return slotTable[i][1];
            }
        }
        return -1;
    }

    /**
     * Reads the "MMCarMemory" record into GameScreen in the same order saveProgress writes it; any
     * change to the order must be made in both methods. No record leaves everything unchanged. An
     * exception stops reading and keeps whatever was read before it.
     */
    public static void loadProgress() {
        byte[] data;
        if ((data = DataReader.readBytes("MMCarMemory")) == null) {
            return;
        }

        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(byteInput);
            GameScreen.reservedFlag = DataReader.readBoolean(dataInput);
            GameScreen.spareFlag = DataReader.readBoolean(dataInput);
            GameScreen.idleFlag = DataReader.readBoolean(dataInput);
            GameScreen.equippedItems = DataReader.readArray(GameScreen.equippedItems, dataInput);
            GameScreen.freshStart = DataReader.readBoolean(dataInput);
            GameScreen.unlockedStage = DataReader.readByte(dataInput);
            GameScreen.carOrderIndex = DataReader.readByte(dataInput);
            GameScreen.ownedItemCounts = DataReader.readArray(GameScreen.ownedItemCounts, dataInput);
            GameScreen.ownedItemLevels = DataReader.readArray(GameScreen.ownedItemLevels, dataInput);
            GameScreen.carPlacements = DataReader.readArray(GameScreen.carPlacements, dataInput);
            GameScreen.money = DataReader.readInt(dataInput);
            GameScreen.ownedCounts = DataReader.readArray(GameScreen.ownedCounts, dataInput);
            GameScreen.raceCount = DataReader.readInt(dataInput);
            GameScreen.paintJobCount = DataReader.readInt(dataInput);
            GameScreen.pendingReward = DataReader.readInt(dataInput);
            GameScreen.achievementsDone = DataReader.readArray(GameScreen.achievementsDone, dataInput);
            GameScreen.carLevels = DataReader.readArray(GameScreen.carLevels, dataInput);
            GameScreen.bonusUnlocked = DataReader.readBoolean(dataInput);
            byte[] name = DataReader.readArray((byte[]) null, dataInput);
            // An empty byte array stands for no owner name.
            GameScreen.ownerName = name.length > 0 ? new String(name) : null;
            GameScreen.carSlots = DataReader.readArray(GameScreen.carSlots, dataInput);
            GameScreen.selectedCarId = DataReader.readShort(dataInput);
            GameScreen.totalPurchases = DataReader.readInt(dataInput);
            GameScreen.rivalBeatenCount = DataReader.readInt(dataInput);
            GameScreen.rival3RaceCount = DataReader.readInt(dataInput);
            GameScreen.tutorialDone = DataReader.readBoolean(dataInput);
            GameScreen.overtakeTotal = DataReader.readInt(dataInput);
            GameScreen.overtakeBonus = DataReader.readInt(dataInput);
            GameScreen.lastRaceCount = DataReader.readInt(dataInput);
            GameScreen.dialogCount = DataReader.readInt(dataInput);
            GameScreen.achievementFlags = DataReader.readArray(GameScreen.achievementFlags, dataInput);
            GameScreen.casinoFirstVisit = DataReader.readBoolean(dataInput);
            GameScreen.joinCarIds = DataReader.readArray(GameScreen.joinCarIds, dataInput);
            GameScreen.shopCarId = DataReader.readShort(dataInput);
            GameScreen.shopCounter = DataReader.readInt(dataInput);
            GameScreen.highlightedStage = DataReader.readByte(dataInput);
            GameScreen.unlockedList = DataReader.readVector(dataInput);
            GameScreen.achievementList = DataReader.readVector(dataInput);
            GameScreen.unreadMailList = DataReader.readVector(dataInput);
            GameCanvas.paused = DataReader.readBoolean(dataInput);
            dataInput.close();
            byteInput.close();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Writes GameScreen progress to "MMCarMemory". It is skipped while freshStart is set, and if
     * building the data throws, nothing is stored.
     */
    public static void saveProgress() {
        byte[] data = null;
        if (GameScreen.freshStart) {
            return;
        }

        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            DataReader.writeBoolean(GameScreen.reservedFlag, dataOutput);
            DataReader.writeBoolean(GameScreen.spareFlag, dataOutput);
            DataReader.writeBoolean(GameScreen.idleFlag, dataOutput);
            DataReader.writeArray(GameScreen.equippedItems, dataOutput);
            DataReader.writeBoolean(GameScreen.freshStart, dataOutput);
            DataReader.writeByte(GameScreen.unlockedStage, dataOutput);
            DataReader.writeByte(GameScreen.carOrderIndex, dataOutput);
            DataReader.writeArray(GameScreen.ownedItemCounts, dataOutput);
            DataReader.writeArray(GameScreen.ownedItemLevels, dataOutput);
            DataReader.writeArray(GameScreen.carPlacements, dataOutput);
            DataReader.writeInt(GameScreen.money, dataOutput);
            DataReader.writeArray(GameScreen.ownedCounts, dataOutput);
            DataReader.writeInt(GameScreen.raceCount, dataOutput);
            DataReader.writeInt(GameScreen.paintJobCount, dataOutput);
            DataReader.writeInt(GameScreen.pendingReward, dataOutput);
            DataReader.writeArray(GameScreen.achievementsDone, dataOutput);
            DataReader.writeArray(GameScreen.carLevels, dataOutput);
            DataReader.writeBoolean(GameScreen.bonusUnlocked, dataOutput);
            // A null owner name is written as an empty array, which loadProgress reads back as
            // null.
            if (GameScreen.ownerName != null) {
                DataReader.writeArray(GameScreen.ownerName.getBytes(), dataOutput);
            } else {
                DataReader.writeArray(new byte[0], dataOutput);
            }

            DataReader.writeArray(GameScreen.carSlots, dataOutput);
            DataReader.writeShort(GameScreen.selectedCarId, dataOutput);
            DataReader.writeInt(GameScreen.totalPurchases, dataOutput);
            DataReader.writeInt(GameScreen.rivalBeatenCount, dataOutput);
            DataReader.writeInt(GameScreen.rival3RaceCount, dataOutput);
            DataReader.writeBoolean(GameScreen.tutorialDone, dataOutput);
            DataReader.writeInt(GameScreen.overtakeTotal, dataOutput);
            DataReader.writeInt(GameScreen.overtakeBonus, dataOutput);
            DataReader.writeInt(GameScreen.lastRaceCount, dataOutput);
            DataReader.writeInt(GameScreen.dialogCount, dataOutput);
            DataReader.writeArray(GameScreen.achievementFlags, dataOutput);
            DataReader.writeBoolean(GameScreen.casinoFirstVisit, dataOutput);
            DataReader.writeArray(GameScreen.joinCarIds, dataOutput);
            DataReader.writeShort(GameScreen.shopCarId, dataOutput);
            DataReader.writeInt(GameScreen.shopCounter, dataOutput);
            DataReader.writeByte(GameScreen.highlightedStage, dataOutput);
            DataReader.writeVector(GameScreen.unlockedList, dataOutput);
            DataReader.writeVector(GameScreen.achievementList, dataOutput);
            DataReader.writeVector(GameScreen.unreadMailList, dataOutput);
            DataReader.writeBoolean(GameCanvas.paused, dataOutput);
            data = byteOutput.toByteArray();
            dataOutput.close();
            byteOutput.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (data != null) {
            DataReader.writeBytes("MMCarMemory", data);
        }

    }

    /**
     * Releases the race's sprites, images, cars and scene data and empties the shared lists, so
     * the next race loads everything again through handle.
     */
    public final void dispose() {
        super.dispose();
        actors.removeAllElements();

        for (int i = 0; i < cars.size(); ++i) {
            ((AnimatedSprite) cars.elementAt(i)).reset();
        }

        cars.removeAllElements();
        if (heroes != null) {
            for (int i = 0; i < heroes.length; ++i) {
                heroes[i].reset();
                heroes[i] = null;
            }

            heroes = null;
        }

        if (tileSprites != null) {
            for (int i = 0; i < tileSprites.length; ++i) {
                if (tileSprites[i] != null) {
                    tileSprites[i].release();
                    tileSprites[i] = null;
                }
            }

            tileSprites = null;
        }

        if (iconSprites != null) {
            for (int i = 0; i < iconSprites.length; ++i) {
                if (iconSprites[i] != null) {
                    iconSprites[i].release();
                    iconSprites[i] = null;
                }
            }

            iconSprites = null;
        }

        if (countdownSprite != null) {
            countdownSprite.release();
            countdownSprite = null;
        }

        if (speedSprite != null) {
            speedSprite.release();
            speedSprite = null;
        }

        if (lapSprite != null) {
            lapSprite.release();
            lapSprite = null;
        }

        if (hudFrameSprite != null) {
            hudFrameSprite.release();
            hudFrameSprite = null;
        }

        if (rankSprite != null) {
            rankSprite.release();
            rankSprite = null;
        }

        particleData = null;
        skyImage = null;
        groundImage = null;

        if (cachedSprites != null) {
            for (int i = 0; i < cachedSprites.size(); ++i) {
                ((Sprite) cachedSprites.elementAt(i)).release();
            }

            cachedSprites.removeAllElements();
        }

        if (resultSprite != null) {
            resultSprite.release();
            resultSprite = null;
        }

        if (resultRankSprite != null) {
            resultRankSprite.release();
            resultRankSprite = null;
        }

        if (resultPanelSprite != null) {
            resultPanelSprite.release();
            resultPanelSprite = null;
        }

        if (counterSprite != null) {
            counterSprite.release();
            counterSprite = null;
        }

        if (sceneFile != null) {
            sceneFile.level.clear();
            sceneFile.texts.clearTexts();
            sceneFile.scripts.clear();
            sceneFile.properties.clear();
            sceneFile = null;
        }

        minimap = null;
        hintImage = null;
    }

    /**
     * Starts a 120-frame firework show. All particles are cleared, and 30 rounds of update and
     * spawn run at once, so the show opens with up to 300 particles spread out.
     */
    static void startFireworks(int kind) {
        effectTimer = 120;

        for (int i = 0; i < 400; ++i) {
            particles[i][0] = 0;
        }

        particleHead = 0;
        for (int i = 0; i < 30; ++i) {
            updateParticles();
            spawnParticles(10);
        }
    }

    /**
     * Adds a fan of ten particles round the origin. The first angle is π/2 plus a random part of
     * up to 0.1π, and each next particle turns a further 0.1π, so the fan spans about a half turn.
     */
    private static void spawnParticles(int amount) {
        double angle = 1.5707963267948966 + (Math.abs(random.nextInt()) % 100) * 0.3141592653589793 / 100.0;

        for (int i = 0; i < 10; ++i) {
            boolean found = false;

            // Searches the ring from particleHead for a free slot; if every slot is taken,
            // spawning stops for this call.
            for (int k = 0; k < 400; ++k) {
                if (particles[(particleHead + k) % 400][0] == 0) {
                    found = true;
                    particleHead = (particleHead + k) % 400;
                    break;
                }
            }

            if (!found) {
                System.out.println("not enough particle buffer");
                break;
            }

            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            particles[particleHead][0] = 1;
            int distance = DataReader.randomRange(20, 50);
            // Particles start 20-50 pixels out from the origin and move 30 pixels per update, both
            // in 1/256-pixel units.
            particles[particleHead][1] = (particleOriginX << 8) + (int) (sin * distance * 256.0);
            particles[particleHead][2] = (particleOriginY << 8) - (int) (cos * distance * 256.0);
            particles[particleHead][3] = (int) (sin * 30.0 * 256.0);
            particles[particleHead][4] = -((int) (cos * 30.0 * 256.0));
            particles[particleHead][5] = 7680;
            particles[particleHead][6] = particleColors[particleColorIndex % particleColors.length];
            // The cursor moves past the slot just used, so the next search starts after it.
            particleHead = ++particleHead % 400;
            angle += 0.3141592653589793;
        }

        ++particleColorIndex;
    }

    /**
     * Moves every live particle one step and ages it; a particle more than 500 pixels from the
     * origin (250000 squared) is freed.
     */
    private static void updateParticles() {
        for (int i = 0; i < particles.length; ++i) {
            if (particles[i][0] > 0) {
                int dx = (particles[i][1] >> 8) - particleOriginX;
                int dy = (particles[i][2] >> 8) - particleOriginY;
                if (dx * dx + dy * dy > 250000) {
                    particles[i][0] = 0;
                } else {
                    ++particles[i][0];
                    particles[i][1] += particles[i][3];
                    particles[i][2] += particles[i][4];
                }
            }
        }

    }


    /**
     * Starts a camera shake with these offsets and decay divisors, applies the offsets now, and
     * vibrates for 5000 when either offset is non-zero; updateFrame then decays it.
     */
    public static void setDragVector(long x, long y, long decayX, long decayY) {
        dragX = x;
        dragDecayX = decayX;
        dragY = y;
        dragDecayY = decayY;
        TrackRenderer.offsetX = dragX;
        TrackRenderer.offsetY = dragY;
        if (dragX != 0L || dragY != 0L) {
            DataReader.vibrate(5000);
        }

    }

    /**
     * True while any renderer offset is non-zero.
     */
    public static boolean isDragging() {
        if (TrackRenderer.offsetX == 0L && TrackRenderer.offsetY == 0L && TrackRenderer.offsetZ == 0L) {
            return false;
        }
        return true;
    }


    /**
     * Maps the sprite's index to a car type in blocks of five: 0-4 → 0, 15-19 → 4, 20-24 → 5,
     * 25-29 → 2, 30-34 → 3, 35-39 → 1, and any other index → 0.
     */
    public static int carTypeOf(Sprite sprite) {
        int key = sprite.findIndex();
        if (key >= 0 && key <= 4) {
            return 0;
        } else if (15 <= key && key <= 19) {
            return 4;
        } else if (20 <= key && key <= 24) {
            return 5;
        } else if (25 <= key && key <= 29) {
            return 2;
        } else if (30 <= key && key <= 34) {
            return 3;
        } else if (35 <= key && key <= 39) {
            return 1;
        } else {
            return 0;
        }
    }
}
