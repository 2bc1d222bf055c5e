/*
 * Runs every screen of a racing game outside the race itself: title, help, settings, about, world
 * map, paint garage, item shop, car shop, mail, gallery, car file, achievement record, race lobby,
 * casino, pause menu, store overlay and closing screen. One static menuState picks the screen.
 * setMenuState calls applyMenuState to tear down the old screen's sprites and build the new one's,
 * and handleKey and paint both switch on the same state to route input and drawing. Progress lives
 * in public static fields such as money, carSlots, carPlacements, achievementsDone and the marker
 * vectors, and Session.saveProgress persists it. Scripted dialogue runs through
 * startDialogSequence, advanceDialog and drawDialog while sceneBusy is set, and pop-up messages
 * run through dialogOpen, setDialogText, appendDialog and drawMessageBox. handle(int step) loads
 * shared resources at numbered steps, and gameResources must be assigned before any of this runs.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.anim.GameContext;
import app.anim.Sprite;
import app.image.Callback;
import app.image.DataReader;
import app.image.SoundPlayer;
import app.script.Handler;
import app.script.ScriptBlock;

/**
 * Input arrives through handleKey and drawing through paint, and both switch on menuState; handle
 * is the numbered loading callback. Per-screen cursors are instance fields. Progress and dialogue
 * state are static so the static helpers at the bottom (startDialogSequence, advanceDialog,
 * drawDialog, setDialogText, drawMessageBox, appendDialog) can use them without an instance.
 */
public final class GameScreen implements Handler, Callback, CommandListener2 {
    public GameCanvas canvas = null;
    /**
     * Current screen number, 0 to 16, matching the cases of applyMenuState, handleKey and paint.
     * It starts at -1, which no case matches, so the first setMenuState call has nothing to tear
     * down.
     */
    private static byte menuState = -1;
    /**
     * State left by the last setMenuState call. Back keys return here, so only one level of
     * history is kept: a screen entered from the pause menu and then left goes back to the pause
     * menu and no further.
     */
    private static byte previousMenuState = -1;

    /**
     * Resource context that every screen sprite, script block and property table is read from. It
     * must be assigned before handle runs or any screen is entered, since none of these uses tests
     * it for null.
     */
    public static GameContext gameResources = null;
    /**
     * Created fresh each time state 15 is entered and drawn through paintShop; leaving that state
     * does not clear the reference.
     */
    private ShopScreen overlay = null;

    /**
     * Per-screen images: the stat bar strip for states 5 and 7, four digit strips for the casino
     * stake panel, and the closing picture for state 16. releaseSprites drops the first five
     * references whenever a screen is left.
     */
    private Image energyLineImage = null;
    private Image numbersImage1 = null;
    private Image numbersImage2 = null;
    private Image betNumbersImage3 = null;
    private Image betNumbersImage4 = null;
    private Image exitImage = null;

    /**
     * Sprite slots shared by all screens; each applyMenuState entry fills the slots it needs with
     * its own sprite ids, so what a slot shows depends on menuState. releaseSprites empties them
     * all except backgroundSprite, stageSprite and starSprite, which belong to the dialogue box
     * and the new-item markers and outlive screen changes.
     */
    private static Sprite mainSprite = null;
    private static Sprite subSprite = null;
    private static Sprite detailSprite = null;
    private static Sprite sideSprite = null;
    private static Sprite auxSprite = null;
    private static Sprite extraSprite = null;
    private static Sprite carSprite = null;
    private static Sprite markerSprite = null;
    private static Sprite numberSprite = null;
    private static Sprite itemSprite = null;
    /**
     * Built by handle step 80 together with starSprite; drawDialog and every star marker assume
     * that step has run.
     */
    private static Sprite backgroundSprite = null;
    /**
     * Speaker frame for the running dialogue, rebuilt by startDialogSequence from
     * stageBackgroundIds.
     */
    private static Sprite stageSprite = null;
    private static Sprite starSprite = null;

    /**
     * Anchor for full-screen sprites: the middle of the 240 by 320 area that the closing screen
     * clears.
     */
    public static int screenX = 120;
    public static int screenY = 160;
    /**
     * Stat bars per car group, with the row chosen by groupOfCar or by the garage slot index.
     * Paint draws columns 0, 1 and 3 as bar widths in pixels (multiplying by 100 and dividing by
     * 100 leaves the value unchanged), so row 3, {52, 71, 41, 100}, gives bars 52, 71 and 100
     * wide.
     */
    public static int[][] carGauge = {{48, 42, 93, 50}, {61, 52, 56, 56},
            {76, 70, 72, 64}, {52, 71, 41, 100}, {84, 82, 79, 82},
            {100, 100, 84, 90}}; // 汽车信息
    /**
     * releaseLists calls release on each Sprite held here.
     */
    private Vector spriteList = new Vector();

    /**
     * While true, paint draws the message box over the current screen, and most key handlers spend
     * the next fire or back key on closing it before doing anything else.
     */
    public static boolean dialogOpen = false; // 信息框开关
    private static boolean unusedFlag = false;

    /**
     * Text of the open message box. appendDialog joins new text onto it with '|', so several
     * messages raised during one screen entry share a box. Handlers set it back to null when the
     * box closes, so the next message starts a new box.
     */
    private static String dialogText = null;
    /**
     * Value rolled for each of the six racers in randomizeJoinCars. For computer racers it is also
     * copied into joinCarStats[i][1], and it decides betStatus.
     */
    private static int[] rollValues = {0, 0, 0, 0, 0, 0};
    /**
     * Raw text of the current script action before wrapping.
     */
    private static String sentenceText = null;
    /**
     * Speaker index read from value 0 of the current script action. -1 means no speaker frame; any
     * other value indexes stageBackgroundIds, which has five entries.
     */
    private static int dialogVoice = 0;
    /**
     * True while a scripted dialogue is on screen; advanceDialog clears it after the last page of
     * the last sentence. Many key paths test it so that input waits until the dialogue is done.
     */
    public static boolean sceneBusy = false;
    /**
     * Stage number of the sequence most recently started. During the guided first run it decides
     * which map entry may open and where the pointer is drawn. advanceDialog sets it to 7 for the
     * training-drive prompt, and declining that prompt sets it to 10.
     */
    private static int currentStageKey = 0;
    public static boolean musicMuted = false;

    /**
     * True during the guided first run. It is set on a fresh start and cleared when sequence 0/10
     * ends, when the training-drive prompt is declined, or by the pause menu's quit confirm. While
     * it is set, many handlers allow only the step that the current sequence asks for.
     */
    public static boolean inMainMenu = true;
    /**
     * False until the guided run ends. While false, the map list uses cursor values 5 to 8 and
     * shows its fourth row as ???.
     */
    public static boolean storyMode = false;
    /**
     * Special entrant chosen in the race lobby. Values 1, 2 and 3 start the pre-race sequences
     * 2/0, 2/1 and 2/2 when the race begins.
     */
    public static short rivalId = 0;
    /**
     * Scene and stage of the running sequence, kept so that fire keys can call
     * advanceDialog(stageKey, stageIndex) without knowing which sequence started.
     */
    public static int stageKey = 0;
    public static int stageIndex = 0;
    /**
     * Indexed by carOrderIndex to replace '%' in mail code 9.
     */
    private String[] provinceNames = {"意大利", "南非", "中国", "美国", "日本",
            "埃及", "荷兰", "法国"}; // 国家名
    /**
     * Sprite ids for the speaker frame, indexed by dialogVoice.
     */
    private static short[] stageBackgroundIds = {58, 59, 60, 61, 62};
    /**
     * Sprite ids for the gallery entries, two per garage index (2g and 2g + 1, matching
     * carPlacements); updateMailIcon and the item shop reuse some of them as icons.
     */
    private static short[] menuIconIds = {48, 49, 50, 51, 52, 53, 54,
            55, 56, 57};
    private BackgroundLayer scrollerA = null;
    private BackgroundLayer scrollerB = null;
    private BackgroundLayer scrollerC = null;
    /**
     * Mail codes in display order, rebuilt newest first each time the mail screen opens. Each code
     * is one more than the property row it reads, and 0 marks an empty row.
     */
    private short[] mailCodes = {1, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    /**
     * Markers for new content, stored as Short values and each shown as a star until viewed:
     * unlockedList holds carPlacements indices, achievementList holds achievement indices and
     * unreadMailList holds mail codes minus one. Short.equals compares values, so a new Short with
     * the same number finds and removes an entry.
     */
    public static Vector unlockedList = new Vector();
    public static Vector achievementList = new Vector(); // 成就列表
    public static Vector unreadMailList = new Vector();
    /**
     * Two equipped item slots, each holding an id from 24 to 31 out of itemIdList, or -1 when
     * empty.
     */
    public static short[] equippedItems = {-1, -1}; // 已装备好的道具

    /**
     * True until the guided run ends; the title menu's start option uses it to choose between the
     * guided run and the story.
     */
    public static boolean freshStart = true;

    /**
     * Stage index whose map cell carries the animated detail sprite; -1 hides it, and starting a
     * race on that stage sets it to -1.
     */
    public static byte highlightedStage = 0;
    /**
     * Highest stage id open on the map: a cell is drawn and reachable only when its carCellIds
     * entry is not above this value.
     */
    public static byte unlockedStage = 0;
    /**
     * Index into carCellOrder of the stage hosting the current random event, or -1 when there is
     * none. While it is set, that cell shows the event marker, its lobby offers the casino, and
     * mail code 9 names its country.
     */
    public static byte carOrderIndex = -1;
    /**
     * Paint cans held per colour, indexed like colorLabels. Item-shop cursors 8 to 12 buy into
     * indices 0 to 4, capped at 9 each.
     */
    public static short[] ownedItemCounts = {0, 0, 0, 0, 0, 0};
    /**
     * Colour index last applied to each garage slot, indexed by carIndex.
     */
    public static short[] ownedItemLevels = {0, 0, 0, 0, 0, 0};
    /**
     * Gallery unlock flags, two per garage index: 1 is unlocked and -1 locked. Each unlock also
     * adds the index to unlockedList for the star marker.
     */
    public static short[] carPlacements = {1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1};
    /**
     * Player funds; every shop, bet and repaint path compares against it before subtracting.
     */
    public static int money = 20000;
    public static boolean reservedFlag = false;
    public static boolean spareFlag = false;
    public static boolean idleFlag = false;
    /**
     * Set when the car shop is first opened, which hides the car-shop star while shopCarId is set.
     */
    public static boolean carShopVisited = false;
    /**
     * Mail inbox as codes in arrival order, ended by the first 0; the mail screen reverses it into
     * mailCodes. Code 9 is the event mail, which the map and casino entries remove by shifting the
     * later codes left.
     */
    public static short[] ownedCounts = {1, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0};
    /**
     * Race counter. Achievement thresholds run from 10 to 500 races, and comparing it with
     * lastSeenRaceCount decides whether the event roll happens.
     */
    public static int raceCount = 0;
    /**
     * Incremented once for each repaint in the paint garage; it drives achievements 8 to 11.
     */
    public static int paintJobCount = 0;
    /**
     * Reward of the achievement earned most recently. Each award overwrites it, so only the last
     * one earned in a screen entry remains; the record screen prints it.
     */
    public static int pendingReward = 0;
    /**
     * Achievement flags, one per entry of achievementNames, set to 1 once earned so each award
     * happens at most once.
     */
    public static short[] achievementsDone = {0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0}; // 是否已经达到相应的成就
    public static boolean soundOn = false; // 声音的开关
    /**
     * Per-stage values for the eight stages; achievements 1 and 2 check that the listed stages
     * hold 1.
     */
    public static short[] carLevels = {7, 7, 7, 7, 7, 7, 7, 7};
    public static boolean bonusUnlocked = false;
    /**
     * Asked for once, on the first game start, and used as the player's racer name.
     */
    public static String ownerName = null; // 拥有者的名字

    /**
     * Garage of six slots holding car ids, -1 when empty; slot 0 starts filled. Purchases fill the
     * first empty slot, and the paint garage uses the slot index as the row of carColorIdsByGroup
     * when repainting.
     */
    public static short[] carSlots = {0, -1, -1, -1, -1, -1};

    /**
     * Model id of the car driven in races, taken from carColorIdTable. This numbering differs from
     * the car ids in carSlots; modelIdOf and carIdOf convert between them by matching table
     * positions.
     */
    public static short selectedCarId = 0; // 被选中的汽车

    /**
     * Running total spent in the item and car shops. Passing 20,000,000 unlocks gallery placement
     * 1, and checkMilestones queues mails at 15 and 20 million.
     */
    public static int totalPurchases = 0;
    public static int rivalBeatenCount = 0;
    public static int rival3RaceCount = 0;
    /**
     * Set on the first casino visit; afterwards special entrant 4 joins races.
     */
    public static boolean tutorialDone = false;
    /**
     * Compared with raceCount as a percentage for achievements 19 to 22; above 30 or 50 it also
     * unlocks mails and placement 3.
     */
    public static int overtakeTotal = 0;
    public static int overtakeBonus = 0;
    /**
     * raceCount when the current event was placed. Once more than three races pass after it, the
     * map entry clears the event. The casino entry resets it to 0.
     */
    public static int lastRaceCount = 0;
    /**
     * Casino visits; more than five while placement 8 is locked queues mail 18.
     */
    public static int dialogCount = 0;
    /**
     * One-time story flags, -1 until the matching scene 3 sequence has run (the flag index equals
     * the stage number), then 1.
     */
    public static short[] achievementFlags = {-1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1};
    /**
     * Set with tutorialDone on the first casino visit so that sequence 3/8 can run once.
     */
    public static boolean casinoFirstVisit = false;
    /**
     * Entrant list: slot 0 holds 0, and slots 1 to 4 receive special entrants through addJoinCar,
     * -1 when free.
     */
    public static short[] joinCarIds = {0, -1, -1, -1, -1};
    /**
     * Car id currently offered by the car shop, or -1 when none. While it is -1, the car-shop line
     * is greyed and the shop chooser cursor skips it. Buying sets it back to -1.
     */
    public static short shopCarId = -1; // 商店中车辆的id
    public static int shopCounter = 0;
    public static String[] achievementNames = {"新秀车手", "曙光飞车手", "全球第一",
            "大众情人", "爱神丘比特", "双车行", "车界伯乐", "收藏家", "艺术的起步", "个性车手",
            "色彩达人", "艺术家", "死亡车手", "死亡车侠", "死亡车魂", "死亡车神", "车神", "死神",
            "世态炎凉", "霉运连连", "常胜车霸", "无敌车王", "独孤求败", "百万富豪", "千万富豪"}; // 成就名称

    /**
     * Index of the script action shown in the running sequence; callers set it to 0 before
     * starting a new sequence.
     */
    public static int sentenceCursor = 0;
    /**
     * Per racer: [0] is the model id and [1] the rolled value. The player's slot at joinCarIndex
     * gets selectedCarId and 0.
     */
    public static short[][] joinCarStats = new short[6][2]; // 参加比赛的车辆信息
    public static String[] joinCarNames = {"", "", "", "", "", ""}; // 车手名称
    /**
     * Player's position among the six racers, drawn again on each randomizeJoinCars call.
     */
    public static int joinCarIndex = 0;
    /**
     * True once a bet is placed for the coming race. It blocks a second bet, makes the lobby's
     * back key ask before abandoning the bet, and keeps the race set-up when the lobby is entered
     * again.
     */
    public static boolean betOpen = false;
    public static int betAmount = 0;

    /**
     * Placed bet: [0] and [1] are the odds pair shown as [0]:[1], [2] is the stake, and [3] is the
     * racer number counted from 1.
     */
    public static int[] betSlip = {1, 1, 0, 0};
    public static int lastBet = 0;
    /**
     * Three amounts for the coming race, copied from stageCosts or, on stage 7, derived from a
     * random base.
     */
    public static int[] stageCostList = {0, 0, 0};
    public static String betCarLabel = null;
    public static int betCarIndex = 0;
    /**
     * raceCount at the last map entry or game start; the event roll happens only when races have
     * been run since then.
     */
    private int lastSeenRaceCount = 0;
    private String websiteUrl = "http://games.example/go/more"; // 点击跳转的网址
    /**
     * Action the title screen's confirm box performs on fire: 0 saves and shows the closing
     * screen, 1 opens the link and quits.
     */
    private int dialogButtonIndex = -1;
    /**
     * Title menu option, also used as the frame of sprite 34; left and right wrap over that
     * sprite's frame count.
     */
    private byte menuFocusState = 0;
    /**
     * False until the first key on the title screen; that key only reveals the menu.
     */
    private boolean pressAnyKeyShown = false;

    /**
     * Help page with '|' marking forced line breaks; it is wrapped to 200 pixels when the help
     * screen opens.
     */
    private String helpText = "游戏基本操作:|赛车行驶是自动的，无需操作。|"
            + "方向键上/数字键2:使用星能加速|方向键下/数字键8:刹车减速"
            + "|方向键左/数字键4:赛车左转|方向键右/数字键6:赛车右转"
            + "|确定键/数字键5:使用道具格中最左格的道具|氮气系统:|"
            + "游戏中所有的车辆都可以利用的氮气加速。|游戏下方的氮气槽会显示当前储存的氮气，氮气槽分为四格，"
            + "至少满足一格氮气槽的时候才能开启氮气加速，赛车加速的时候，氮气槽内的氮气也会快速减少，当氮气槽为空"
            + "的时候，会结束赛车加速状态。|氮气的累积有以下几个途径|1.随着时间，氮气槽会缓慢的汇聚氮气。"
            + "|2.获取赛道上的氮气瓶会增加氮气。|3.获得或者使用氮气罐可以瞬间增加一格氮气。|"
            + "地面设施与障碍|非赛道地段:赛车经过的时候会一直减速，直到离开为止。|"
            + "跳板：赛车被弹跳到空中，可以获得空中道具以及躲避路面障碍。|"
            + "压力雷:在路面上，碰到的赛车会被炸飞。|"
            + "道具的获得与使用:|途径路上的科技晶片可以随机获得道具。|"
            + "浮游导弹:可以让前方所有的赛车都减速。|卫星信号弹:直接炸飞第一名。|"
            + "机枪:让前方可见的赛车手立刻减速。|能量罩:保护自己不受任何不利因素的影响。"
            + "|氮气罐:立刻获得一格氮气。|压力雷:丢在路面上，碰到的赛车会被炸飞。"
            + "|油桶:丢在路面上，碰到的赛车会因为车轮打滑很难控制。|涡轮喷射器:让赛车瞬间加速，并维持一段时间。";

    private String contactText = "星辰无线代理发行|客服EMAIL: |support@publisher.example|客服电话：|4000000000";
    /**
     * Wrapped lines of the help or about text, set on entry to state 1 or 3.
     */
    private String[] scrollLines = null;
    /**
     * Help scroll position in pixels. handleScrollKey moves it 12 at a time and resets it when the
     * screen is left.
     */
    private int scrollOffset = 0;
    /**
     * Number of help lines that fit, recomputed by paint as scrollHeight divided by the line pitch
     * of lineHeight + 2.
     */
    private int scrollMaxVisible = 0;
    /**
     * Height that handleScrollKey uses to stop scrolling once the last line has come into view.
     */
    private int scrollViewHeight = 240;
    private int helpX = 40;
    private int helpY = 9;
    private int scrollX = 20;
    private int scrollY = 50;
    private int scrollWidth = 200;
    private int scrollHeight = 240;
    private int scrollColor = 0xffffff;
    /**
     * Whether the option list over the map is open. While it is, up and down move menuCursor and
     * fire opens the chosen entry.
     */
    private boolean mapOpen = false;
    /**
     * Selected entry of the option list, also used as the frame of the list sprite. Story mode
     * uses 0 to 4; the guided run uses 5 to 8, which paint maps back onto rows 0 to 4.
     */
    private byte menuCursor = 0;

    /**
     * Horizontal shift of the whole map, set from carCell in state 4: 40 for cell 0, -40 for cells
     * 6 and 7, and 0 otherwise, so that edge cells stay on screen.
     */
    private int sceneOffsetX = 40;
    /**
     * Offsets from the screen anchor for the eight map cells; cell c uses entries 2c and 2c + 1.
     * Cell 3 at (11, -98) is drawn at x = 120 + sceneOffsetX + 11, y = 62.
     */
    private int[] carCellCoords = {-117, -88, -13, -106, 3, -115, 11, -98,
            19, -80, 11, -16, 115, -88, 132, -98}; // 座标数组
    /**
     * Maps stage index to map cell; carCellIds is its inverse (cell to stage id). Stage 0 lies in
     * cell 3, because carCellOrder[0] is 3 and carCellIds[3] is 0.
     */
    private byte[] carCellOrder = {3, 5, 6, 0, 7, 4, 2, 1};
    private byte[] carCellIds = {3, 7, 6, 0, 5, 1, 2, 4};
    /**
     * Map cell under the player's marker; it starts on cell 3, which holds stage 0.
     */
    private byte carCell = 3;
    private String[] menuLabels = {"我的车库", "商店", "邮件", "图鉴", "履历"};
    /**
     * Whether the shop chooser over the map is open; cursorOption picks 0 for the item shop, 1 for
     * the car shop and 2 for the store.
     */
    private boolean subMenu = false; // 二级目录
    private byte cursorOption = 0;
    /**
     * Dialogue paging: sentenceLines is the wrapped text, shown two lines per page; sentencePage
     * is the page on screen and sentenceHalfCount the page count rounded up, so five lines make
     * three pages.
     */
    private static byte sentencePage = 0;
    private static String[] sentenceLines;
    private static int sentenceHalfCount = 0;
    /**
     * Colour names, indexed like the columns of the two car tables and like the paint cans.
     */
    private String[] colorLabels = {"红", "蓝", "黄", "黑", "白"};

    /**
     * Car ids by group (row, as returned by groupOfCar) and colour (column, in colorLabels order).
     * carColorIdTable holds the model id at the same row and column, which is how modelIdOf and
     * carIdOf convert: car 8 at [1][1] pairs with model 37.
     */
    private byte[][] carColorIdsByGroup = {{0, 2, 3, 5, 4}, {6, 8, 7, 9, 10},
            {11, 13, 12, 14, 15}, {16, 18, 17, 19, 20}, {21, 23, 22, 24, 25},
            {26, 28, 27, 29, 30}};

    private short[][] carColorIdTable = {{0, 1, 2, 3, 4}, {35, 37, 39, 36, 38},
            {27, 25, 29, 26, 28}, {33, 32, 34, 31, 30},
            {18, 17, 15, 16, 19}, {20, 22, 24, 21, 23}};

    /**
     * Paint-can cursor in the garage, clamped to 0..4.
     */
    private short shopCursor = 0;
    /**
     * Garage slot on display in the paint screen. It picks the stat row, the brand name and the
     * slot that a repaint changes.
     */
    private byte carIndex = 0;
    /**
     * True while the paint-can bar is open in the paint screen; fire then repaints instead of
     * choosing the car.
     */
    private boolean shopFlag = false;

    /**
     * Indexed by garage slot when a car is chosen for racing.
     */
    private String[] carBrandNames = {"米尼酷派", "欧帝", "幻影战神", "飞驰越野",
            "蓝波野牛", "布帝威龙"};// 车子的品牌
    /**
     * Set once more than one garage slot is filled. It turns on the switch arrows in the paint
     * screen and in the car-change panel; nothing here clears it.
     */
    private boolean multiCarOwned = false;
    /**
     * Item shop grid cursor, 0 to 12, four cells per row: 0 to 7 are equippable items and 8 to 12
     * are paint cans.
     */
    private byte itemCursor = 0;
    /**
     * Which equipped slot is selected while onEquippedSlots is true.
     */
    private byte equippedSlot = 0;
    private boolean onEquippedSlots = false;
    /**
     * Name, price and description of the selected entry, read from property table 2 by
     * updateSelection.
     */
    private String itemName = null;
    private int itemCost = 0;
    private String itemDesc = null;
    /**
     * Item id for grid cursors 0 to 7; itemSlotOf maps an id back to its position.
     */
    private short[] itemIdList = {24, 25, 26, 27, 28, 29, 30, 31};
    // 道具的ID

    private boolean scrollReset = true;
    /**
     * Timers for the mail body scroll. The pause at the bottom before jumping back uses
     * scrollStartMillis and scrollNowMillis; the initial 4 second wait uses mailScrollStart and
     * mailScrollNow.
     */
    private long scrollStartMillis = 0L;
    private long scrollNowMillis = 0L;
    /**
     * Highlighted row (0 to 4) among the five visible mail rows. mailPageOffset is how far the
     * list window has moved down, so the selected mail is mailCodes[mailPage + mailPageOffset].
     */
    private byte mailPage = 0;
    private String mailBody = null;
    private String[] mailLineList = null;
    private long mailScrollStart = 0L;
    private long mailScrollNow = 0L;

    /**
     * x, y, width and height of the mail body area; its height of 114 decides how many body lines
     * fit.
     */
    private short[] clipRect = {0, 188, 240, 114};//裁剪
    /**
     * Mail body scroll position in pixels.
     */
    private int mailScrollOffset = 0;
    private byte mailPageOffset = 0;
    private boolean mailActive = false;
    /**
     * Gallery index under consideration while moving; garageIndex changes to it only when that
     * entry has a placement.
     */
    private int nextGarageIndex = 0;
    /**
     * Gallery entry 0 to 4 selected in states 9 and 10, also used as the frame of the gallery
     * sprites.
     */
    private byte garageIndex = 0;
    /**
     * Five '|'-separated fields per gallery entry, laid out by paintGallery.
     */
    private String[] carInfoTexts = {
            "年龄:18|身高:1.65M|体重:44KG|三围:87 50 91|性格:可爱、温顺、柔弱",
            "年龄:14|身高:1.48M|体重:38KG|三围:75 46 72|性格:调皮、娇小、主动",
            "年龄:23|身高:1.68M|体重:50KG|三围:90 55 93|性格:高傲、强势、任性",
            "年龄:20|身高:1.63M|体重:42KG|三围:86 51 89|性格:沉默、认真、坚毅",
            "年龄:26|身高:1.72M|体重:47KG|三围:89 52 93|性格:热情、奔放、迷糊"}; // 车手信息
    /**
     * Which of the current gallery entry's two placements is shown: 0 for 2g, 1 for 2g + 1.
     */
    private byte carSubIndex = 0;
    /**
     * Selected achievement, 0 to 24, on the record screen; its header, cost and body come from
     * property table 1.
     */
    private byte resumeIndex = 0;
    private String resumeHeader = null;
    private int resumeCost = 0;
    private String resumeBody = null;
    private String[] resumeLines = null;
    /**
     * Lobby selection. 0 and 2 start the race, 1 and 4 leave, 3 opens the casino, and 5 and 6 open
     * the car-change panel. Values 2 to 5 are used on the event cell, and 0, 1 and 6 elsewhere.
     */
    private byte raceMode = 0;
    /**
     * Garage slot of the car chosen in the lobby's car-change panel.
     */
    private byte raceCarIndex = 0;
    private String[] garageMenuLabels = {"赛  场", "赌  场", "离  开", "换  车"};

    /**
     * Racer 0 to 5 chosen in the casino, also used as the frame of the choice sprite.
     */
    private byte betChoice = 0;
    /**
     * Three names per racer slot: randomizeJoinCars draws slot i's name with randomInt(i * 3, i *
     * 3 + 3).
     */
    private String[] driverNames = {"舒骡赫", "藤原脱水", "黑崎", "普罗网斯",
            "高桥凉粉", "晴子", "塞纳德", "中里毅", "奥巴马", "尼尔松", "小柏魁", "漩涡名人",
            "伯格", "二宫大成", "凤姐", "达蒙", "川井一郎", "刚刚"};
    /**
     * True while the stake tier is being chosen after picking a racer; the next fire then pays.
     */
    private boolean betConfirmed = false;
    /**
     * Stake tier 0 to 3, a column of betCosts for the current stage.
     */
    private byte betLevel = 0;
    /**
     * Odds bounds per racer: the pair at 2i and 2i + 1 gives the two arguments of the random draw.
     * betOddsRaw holds the drawn odds, and betStatus holds the display frame 0 to 2 taken from the
     * racer's roll.
     */
    private int[] betOdds = {3, 10, 2, 3, 1, 2, 1, 2, 2, 3, 4, 5};
    private int[] betOddsRaw = {0, 0, 0, 0, 0, 0};
    private int[] betStatus = {0, 0, 0, 0, 0, 0};
    /**
     * True while the stake panel is drawn.
     */
    private boolean betPanelOpen = false;
    /**
     * Stakes per stage (row = Session.levelIndex) and tier. Row 7 is rewritten each time a stage 7
     * race is set up.
     */
    private int[][] betCosts = {{2000, 5000, 10000, 20000},
            {5000, 8000, 15000, 40000}, {10000, 20000, 50000, 80000},
            {20000, 40000, 60000, 100000}, {30000, 60000, 100000, 140000},
            {40000, 90000, 130000, 160000}, {100000, 120000, 150000, 200000},
            {0, 0, 0, 0}};
    // 每个关卡赌场的赌注

    private int[][] stageCosts = {{50000, 20000, 10000},
            {100000, 60000, 30000}, {200000, 140000, 80000},
            {280000, 160000, 120000}, {350000, 220000, 160000},
            {450000, 250000, 180000}, {500000, 320000, 240000}, {0, 0, 0}};
    /**
     * Pause menu option 0 to 3, also the frame of its sprite.
     */
    private byte menuIndex = 0;
    /**
     * Width in pixels that dialogue text is wrapped to.
     */
    private static int dialogWrapWidth = 210;
    /**
     * Auto-scroll state for the item description box: a tick counter, the text last shown, and the
     * pixel offset that drawWrappedText applies.
     */
    private int textScrollTicks = 0;
    private String lastTextKey = null;
    private int textScrollOffset = 0;

    //	Message box
    private static String[] messageLines = null;
    /**
     * Number of message lines shown at once, and index of the first one shown.
     */
    private static int messageVisibleCount = 0;
    private static int messageScroll = 0;
    /**
     * Border colours, outermost first. Their count sets the border thickness of the message box,
     * and drawFrame uses the same three values.
     */
    private static final int[] messageFrameColors = {12949, 279717, 24006};

    /**
     * 初始化游戏界面
     * @param canvas
     */
    public GameScreen(GameCanvas canvas) {
        // The canvas is kept for the name prompt and for switching canvas state when a race
        // starts.
        this.canvas = canvas;
    }

    /**
     * Switches screens: the old state's teardown runs before the fields change, then the new
     * state's setup runs. Calling it with the current state rebuilds that screen, since both
     * teardown and setup run.
     */
    public final void setMenuState(byte newState) {
        applyMenuState(menuState, false);
        // Recorded after the teardown so that back keys can return to the screen just left.
        previousMenuState = menuState;
        menuState = newState;
        applyMenuState(menuState, true);
    }

    /**
     * Builds or tears down the sprites and data of one screen. Every case's teardown calls
     * releaseSprites (state 16 also drops exitImage), so the state only matters on entry; values
     * without a case, such as -1, do nothing.
     */
    private void applyMenuState(int state, boolean entering) {
        switch (state) {
            case 0: // MainTitle
                // Title: sprite 66 frame 1 as the background, and sprite 34 showing the menu
                // option kept in menuFocusState.
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 66);
                    mainSprite.setFrame(1);

                    subSprite = new Sprite(gameResources, (short) 34);
                    subSprite.setFrame(menuFocusState);
                } else {
                    releaseSprites();
                }
                break;

            case 1: // Help
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 30);
                    mainSprite.setFrame(0);
                    scrollLines = DataReader.wrapText(helpText, '|', 200);
                } else {
                    releaseSprites();
                }
                break;

            case 2: // GameMenu
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 31);
                    mainSprite.setFrame(0);

                    subSprite = new Sprite(gameResources, (short) 31);
                    // Uses the same sprite as the background; frame 2 shows sound on and frame 1
                    // sound off.
                    if (soundOn) {
                        subSprite.setFrame(2);
                    } else {
                        subSprite.setFrame(1);
                    }
                } else {
                    releaseSprites();
                }
                break;

            case 3: // Contact
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 41);
                    mainSprite.setFrame(0);
                    scrollLines = DataReader.wrapText(contactText, '|', 200);
                } else {
                    releaseSprites();
                }
                break;

            case 4: // Game
                // Map entry runs the achievement checks, the event roll and the milestone mails
                // before building the map sprites, so results of the last race apply as soon as
                // the player returns.
                if (entering) {
                    // Every award below follows one pattern: skip if already earned, set
                    // pendingReward, mark the flag, queue the star marker and append a line to the
                    // message box. Several awards in one entry therefore stack in one box, and
                    // pendingReward keeps the last.
                    if (carLevels[3] == 1 && carLevels[4] == 1
                            && carLevels[5] == 1
                            && achievementsDone[1] != 1) {
                        pendingReward = 5;
                        achievementsDone[1] = 1;
                        achievementList.addElement(new Short((short) 1));
                        dialogOpen = true;
                        appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                .append(achievementNames[1]).toString());
                    }
                    int countCarPlacements = 0;
                    // Counts the odd placements 1, 3, 5, 7 and 9; three of them give achievement
                    // 3, and all five give achievement 4.
                    for (int i = 1; i < 10; i += 2) {
                        if (carPlacements[i] == 1) {
                            countCarPlacements++;
                        }
                    }
                    if (countCarPlacements >= 3) {
                        if (achievementsDone[3] != 1) {
                            pendingReward = 20;
                            achievementsDone[3] = 1;
                            achievementList.addElement(new Short((short) 3));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[3]).toString());
                        }
                    }
                    if (countCarPlacements == 5) {
                        if (achievementsDone[4] != 1) {
                            pendingReward = 52;
                            achievementsDone[4] = 1;
                            achievementList.addElement(new Short((short) 4));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[4]).toString());
                        }
                    }
                    // Repaint thresholds of 1, 10, 50 and 100 are tested in turn, so a player
                    // passing several at once gets every award not yet held.
                    if (paintJobCount > 0) {
                        if (achievementsDone[8] != 1) {
                            pendingReward = 2;
                            achievementsDone[8] = 1;
                            achievementList.addElement(new Short((short) 8));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[8]).toString());
                        }
                    }
                    if (paintJobCount >= 10) {
                        if (achievementsDone[9] != 1) {
                            pendingReward = 5;
                            achievementsDone[9] = 1;
                            achievementList.addElement(new Short((short) 9));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[9]).toString());
                        }
                    }
                    if (paintJobCount >= 50) {
                        if (achievementsDone[10] != 1) {
                            pendingReward = 15;
                            achievementsDone[10] = 1;
                            achievementList.addElement(new Short((short) 10));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[10]).toString());
                        }
                    }
                    if (paintJobCount >= 100) {
                        if (achievementsDone[11] != 1) {
                            pendingReward = 30;
                            achievementsDone[11] = 1;
                            achievementList.addElement(new Short((short) 11));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[11]).toString());
                        }
                    }
                    // Purchases fill the first empty slot, so slots 1, 3 and 5 being filled mark
                    // two, four and six cars owned.
                    if (carSlots[1] != -1) {
                        if (achievementsDone[5] != 1) {
                            pendingReward = 8;
                            achievementsDone[5] = 1;
                            achievementList.addElement(new Short((short) 5));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[5]).toString());
                        }
                    }
                    if (carSlots[3] != -1) {
                        if (achievementsDone[6] != 1) {
                            pendingReward = 18;
                            achievementsDone[6] = 1;
                            achievementList.addElement(new Short((short) 6));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[6]).toString());
                        }
                    }
                    if (carSlots[5] != -1) {
                        if (achievementsDone[7] != 1) {
                            pendingReward = 40;
                            achievementsDone[7] = 1;
                            achievementList.addElement(new Short((short) 7));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[7]).toString());
                        }
                    }
                    // Funds awards at one million and ten million.
                    if (money >= 1000000) {
                        if (achievementsDone[23] != 1) {
                            pendingReward = 10;
                            achievementsDone[23] = 1;
                            achievementList.addElement(new Short((short) 23));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[23]).toString());
                        }
                    }
                    if (money >= 10000000) {
                        if (achievementsDone[24] != 1) {
                            pendingReward = 30;
                            achievementsDone[24] = 1;
                            achievementList.addElement(new Short((short) 24));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[24]).toString());
                        }
                    }
                    // random event on one of the unlocked stages
                    if (achievementsDone[0] == 1 && raceCount > lastSeenRaceCount
                            && DataReader.randomInt(1, 100) < 25 && !Session.addMail(8)) {
                        lastRaceCount = raceCount;
                        int eventStage = DataReader.randomInt(0, unlockedStage);
                        // The list cursor and the event index both come from the drawn stage: the
                        // cursor takes its map cell, and carOrderIndex takes the stage itself.
                        menuCursor = carCellOrder[eventStage];
                        carOrderIndex = (byte) eventStage;
                    }
                    // Recorded after the roll, so entering the map again without racing cannot
                    // roll again.
                    lastSeenRaceCount = raceCount;
                    // More than three races since the event was placed expire it: the event index
                    // is cleared and mail code 9 leaves the inbox. Example: an event placed at
                    // race 12 expires on the first map entry at race 16 or later.
                    if (raceCount - lastRaceCount > 3) {
                        carOrderIndex = -1;
                        // Walks the inbox up to its ending 0. At a 9 it shifts every later code
                        // left by one, writes 0 into the last entry, and drops the unread marker 8
                        // (code 9 minus one).
                        for (int i = 0; i < ownedCounts.length; i++) {
                            if (ownedCounts[i] == 0) {
                                break;
                            }
                            if (ownedCounts[i] == 9) {
                                for (int j = i; j < ownedCounts.length - 1; j++) {
                                    ownedCounts[j] = ownedCounts[j + 1];
                                }
                                ownedCounts[ownedCounts.length - 1] = 0;
                                unreadMailList.removeElement(new Short((short) 8));
                            }
                        }
                    }
                    // All eight stage values at 1 give achievement 2. If entrant 4 has not yet
                    // joined and story flag 11 is unset, sequence 3/11 starts, and placement 8 is
                    // unlocked.
                    if (carLevels[0] == 1 && carLevels[1] == 1
                            && carLevels[2] == 1 && carLevels[3] == 1
                            && carLevels[4] == 1 && carLevels[5] == 1
                            && carLevels[6] == 1 && carLevels[7] == 1
                            && achievementsDone[2] != 1) {
                        pendingReward = 10;
                        achievementsDone[2] = 1;
                        achievementList.addElement(new Short((short) 2));
                        boolean flag = false;
                        for (int j = 0; j < joinCarIds.length; j++) {
                            if (joinCarIds[j] == 4) {
                                flag = true;
                            }
                        }
                        if (!flag && achievementFlags[11] == -1) {
                            sentenceCursor = 0;
                            sceneBusy = true;
                            achievementFlags[11] = 1;
                            GameScreen.startDialogSequence(3, 11, 0);
                        }
                        if (carPlacements[8] != 1) {
                            carPlacements[8] = 1;
                            unlockedList.addElement(new Short((short) 8));
                        }
                        dialogOpen = true;
                        appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                .append(achievementNames[2]).toString());
                    }
                    // Race-count awards at 10, 30, 50, 100, 200 and 500 races.
                    if (raceCount >= 10) {
                        if (achievementsDone[12] != 1) {
                            pendingReward = 3;
                            achievementsDone[12] = 1;
                            achievementList.addElement(new Short((short) 12));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[12]).toString());
                        }
                    }
                    if (raceCount >= 30) {
                        if (achievementsDone[13] != 1) {
                            pendingReward = 5;
                            achievementsDone[13] = 1;
                            achievementList.addElement(new Short((short) 13));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[13]).toString());
                        }
                    }
                    if (raceCount >= 50) {
                        if (achievementsDone[14] != 1) {
                            pendingReward = 10;
                            achievementsDone[14] = 1;
                            achievementList.addElement(new Short((short) 14));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[14]).toString());
                        }
                    }
                    if (raceCount >= 100) {
                        if (achievementsDone[15] != 1) {
                            pendingReward = 30;
                            achievementsDone[15] = 1;
                            achievementList.addElement(new Short((short) 15));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[15]).toString());
                        }
                    }
                    if (raceCount >= 200) {
                        if (achievementsDone[16] != 1) {
                            pendingReward = 50;
                            achievementsDone[16] = 1;
                            achievementList.addElement(new Short((short) 16));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[16]).toString());
                        }
                    }
                    if (raceCount >= 500) {
                        if (achievementsDone[17] != 1) {
                            pendingReward = 100;
                            achievementsDone[17] = 1;
                            achievementList.addElement(new Short((short) 17));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[17]).toString());
                        }
                    }
                    // Needs both counters above 50.
                    if (overtakeTotal > 50 && overtakeBonus > 50) {
                        if (achievementsDone[18] != 1) {
                            pendingReward = 20;
                            achievementsDone[18] = 1;
                            achievementList.addElement(new Short((short) 18));
                            dialogOpen = true;
                            appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                    .append(achievementNames[18]).toString());
                        }
                    }
                    // Percentages of overtakeTotal over raceCount. The && stops before the
                    // division unless achievement 12 is held, which this code sets only at 10
                    // races or more. Example: 36 over 40 races is 90, giving achievements 20 and
                    // 21 but not 22; 12 over 40 is 30, giving 19.
                    if (achievementsDone[12] == 1 && overtakeTotal * 100 / raceCount < 40
                            && achievementsDone[19] != 1) {
                        pendingReward = -5;
                        achievementsDone[19] = 1;
                        achievementList.addElement(new Short((short) 19));
                        dialogOpen = true;
                        appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                .append(achievementNames[19]).toString());
                    }
                    if (achievementsDone[12] == 1 && overtakeTotal * 100 / raceCount >= 75
                            && achievementsDone[20] != 1) {
                        pendingReward = 15;
                        achievementsDone[20] = 1;
                        achievementList.addElement(new Short((short) 20));
                        dialogOpen = true;
                        appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                .append(achievementNames[20]).toString());
                    }
                    if (achievementsDone[12] == 1 && overtakeTotal * 100 / raceCount >= 90
                            && achievementsDone[21] != 1) {
                        pendingReward = 60;
                        achievementsDone[21] = 1;
                        achievementList.addElement(new Short((short) 21));
                        dialogOpen = true;
                        appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                .append(achievementNames[21]).toString());
                    }
                    if (achievementsDone[12] == 1 && overtakeTotal * 100 / raceCount >= 100
                            && achievementsDone[22] != 1) {
                        pendingReward = 200;
                        achievementsDone[22] = 1;
                        achievementList.addElement(new Short((short) 22));
                        dialogOpen = true;
                        appendDialog(new StringBuffer().append("恭喜你获得成就：")
                                .append(achievementNames[22]).toString());
                    }
                    // Milestone mails are queued, then progress is saved before the map sprites
                    // are built.
                    checkMilestones();
                    Session.saveProgress();
                    mainSprite = new Sprite(gameResources, (short) 0);
                    mainSprite.setFrame(0);
                    subSprite = new Sprite(gameResources, (short) 5);
                    subSprite.setFrame(0);
                    detailSprite = new Sprite(gameResources, (short) 2);
                    detailSprite.setFrame(0);
                    sideSprite = new Sprite(gameResources, (short) 3);
                    sideSprite.setFrame(0);
                    auxSprite = new Sprite(gameResources, (short) 4);
                    auxSprite.setFrame(0);
                    extraSprite = new Sprite(gameResources, (short) 6);
                    extraSprite.setFrame(0);
                    // The list sprite shows menuCursor, which the event roll may have just
                    // changed; the number under the marker shows the stage id of carCell.
                    carSprite = new Sprite(gameResources, (short) 9);
                    carSprite.setFrame(menuCursor);
                    markerSprite = new Sprite(gameResources, (short) 63);
                    markerSprite.setFrame(0);
                    itemSprite = new Sprite(gameResources, (short) 19);
                    itemSprite.setFrame(1);
                    // Fresh scrollers for the map; handleKey advances all three and paint draws
                    // them.
                    scrollerA = new BackgroundLayer();
                    scrollerB = new BackgroundLayer();
                    scrollerC = new BackgroundLayer();
                    numberSprite = new Sprite(gameResources, (short) 39);
                    numberSprite.setFrame(carCellIds[carCell]);
                    // Covers the case where entrant 4 had already joined when achievement 2 was
                    // earned: placement 8 is unlocked here instead.
                    for (int i = 0; i < joinCarIds.length; i++) {
                        if (joinCarIds[i] == 4 && achievementsDone[2] == 1 && carPlacements[8] != 1) {
                            carPlacements[8] = 1;
                            unlockedList.addElement(new Short((short) 8));
                        }
                    }
                    // Sequence 3/9 runs once, after placement 8 unlocks, provided sequence 3/11
                    // never ran.
                    if (achievementFlags[11] == -1 && achievementFlags[9] == -1 && carPlacements[8] == 1) {
                        sentenceCursor = 0;
                        sceneBusy = true;
                        achievementFlags[9] = 1;
                        GameScreen.startDialogSequence(3, 9, 0);
                    }
                } else {
                    releaseSprites();
                }
                break;

            case 5: // Ms
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 8);
                    mainSprite.setFrame(0);

                    subSprite = new Sprite(gameResources, (short) 10);
                    subSprite.setFrame(0);

                    detailSprite = new Sprite(gameResources, (short) 11);
                    detailSprite.setFrame(0);

                    sideSprite = new Sprite(gameResources, (short) 12);
                    sideSprite.setFrame(0);

                    auxSprite = new Sprite(gameResources, (short) 12);
                    auxSprite.setFrame(1);

                    // Finds the car id at the same table position as selectedCarId, which is a
                    // model id; it stays 0 if no entry matches.
                    short currentCarId = 0;
                    for (int j = 0; j < carColorIdTable.length; j++) {
                        for (int k = 0; k < carColorIdTable[j].length; k++) {
                            if (carColorIdTable[j][k] == selectedCarId) {
                                currentCarId = (short) carColorIdsByGroup[j][k];
                            }
                        }
                    }
                    extraSprite = new Sprite(gameResources, (short) 13);
                    // The brand plate frame follows the car's group.
                    extraSprite.setFrame(GameScreen.groupOfCar(currentCarId));

                    // If that group's garage slot now holds another colour, the slot's car is
                    // shown and selectedCarId moves to its model. Example: model 35 is car 6 in
                    // group 1; if carSlots[1] is 8, car 8 is shown and selectedCarId becomes 37.
                    if (currentCarId != carSlots[GameScreen.groupOfCar(currentCarId)]) {
                        currentCarId = carSlots[GameScreen.groupOfCar(currentCarId)];
                        for (int ti = 0; ti < carColorIdsByGroup.length; ti++) {
                            for (int tj = 0; tj < carColorIdsByGroup[ti].length; tj++) {
                                if (carColorIdsByGroup[ti][tj] == currentCarId) {
                                    selectedCarId = carColorIdTable[ti][tj];
                                }
                            }
                        }
                    }
                    // Car ids double as sprite ids.
                    carSprite = new Sprite(gameResources, (int) currentCarId);
                    carSprite.setFrame(GameScreen.groupOfCar(currentCarId));
                    markerSprite = new Sprite(gameResources, (short) 16);
                    markerSprite.setFrame(0);
                    energyLineImage = DataReader.loadImage("energyline", GameCanvas.resourceBundle);

                    // 载入车的信息
                    for (int i = 0; i < carSlots.length; i++) {
                        if (carSlots[i] == currentCarId) {
                            carIndex = (byte) i;
                        }
                    }
                } else {
                    releaseSprites();
                }
                break;

            case 6:
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 15);
                    mainSprite.setFrame(0);

                    subSprite = new Sprite(gameResources, (short) 17);
                    subSprite.setFrame(0);

                    detailSprite = new Sprite(gameResources, (short) 16);
                    detailSprite.setFrame(0);

                    sideSprite = new Sprite(gameResources, menuIconIds[0]);
                    sideSprite.setFrame(0);

                    // Equipped items are drawn from the scene file, with the item id used as the
                    // sprite id.
                    if (equippedItems[0] != -1) {
                        auxSprite = new Sprite(Session.sceneFile, equippedItems[0]);
                        auxSprite.setFrame(0);
                    }

                    if (equippedItems[1] != -1) {
                        extraSprite = new Sprite(Session.sceneFile, equippedItems[1]);
                        extraSprite.setFrame(1);
                    }

                    // Loads name, price and description for the current cursor.
                    updateSelection();
                } else {
                    releaseSprites();
                }
                break;

            case 7: // Buy
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 8);
                    mainSprite.setFrame(0);

                    subSprite = new Sprite(gameResources, (short) 43);
                    subSprite.setFrame(0);

                    // Plate and car follow shopCarId. The shop chooser only reaches this state
                    // through entry 1, which its cursor skips when no car is offered.
                    extraSprite = new Sprite(gameResources, (short) 13);
                    extraSprite.setFrame(GameScreen.groupOfCar(shopCarId));

                    carSprite = new Sprite(gameResources, (int) shopCarId);
                    carSprite.setFrame(GameScreen.groupOfCar(shopCarId));

                    energyLineImage = DataReader.loadImage("energyline", GameCanvas.resourceBundle);

                    carShopVisited = true;
                } else {
                    releaseSprites();
                }
                break;

            case 8: // Mail
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 18);
                    mainSprite.setFrame(0);

                    subSprite = new Sprite(gameResources, (short) 19);
                    subSprite.setFrame(0);

                    sideSprite = new Sprite(gameResources, (short) 19);
                    sideSprite.setFrame(4);

                    auxSprite = new Sprite(gameResources, (short) 19);
                    auxSprite.setFrame(3);

                    // Inbox length is the index of the first 0 code.
                    int mailCount = 0;
                    for (int m = 0; m < ownedCounts.length; m++) {
                        if (ownedCounts[m] == 0) {
                            mailCount = m;
                            break;
                        }
                    }
                    // newest mail first
                    for (int n = 0; n < mailCodes.length; n++) {
                        if (mailCount - 1 - n >= 0) {
                            mailCodes[n] = ownedCounts[mailCount - 1 - n];
                        } else {
                            mailCodes[n] = 0;
                        }
                    }
                    // The body is field 2 of property table 0 at row code minus one.
                    mailBody = gameResources.properties.getProperty(0, mailCodes[mailPage] - 1).getString(2);

                    // The event mail names the event's country in place of '%'.
                    if (mailCodes[mailPage] == 9 && carOrderIndex != -1) {
                        mailBody = DataReader.replaceText(mailBody, "%", provinceNames[carOrderIndex]);
                    }
                    mailLineList = DataReader.wrapText(mailBody, '|', 200);
                    // Marks when this body appeared; auto-scroll waits 4 seconds from here.
                    mailScrollStart = System.currentTimeMillis();
                    // Picks the icon for the selected mail.
                    updateMailIcon();
                } else {
                    releaseSprites();
                }
                break;

            case 9: // Garage
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 7);
                    mainSprite.setFrame(garageIndex);

                    subSprite = new Sprite(gameResources, (short) 20);
                    subSprite.setFrame(0);

                    detailSprite = new Sprite(gameResources, (short) 26);
                    detailSprite.setFrame(0);
                } else {
                    releaseSprites();
                }
                break;

            case 10: // CarFile
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 32);
                    mainSprite.setFrame(garageIndex);
                    // Shows the entry's even placement if it is unlocked, otherwise the odd one;
                    // carSubIndex records which.
                    if (carPlacements[garageIndex << 1] == 1) {
                        subSprite = new Sprite(gameResources, menuIconIds[garageIndex << 1]);
                        carSubIndex = 0;
                    } else {
                        subSprite = new Sprite(gameResources, menuIconIds[(garageIndex << 1) + 1]);
                        carSubIndex = 1;
                    }
                    subSprite.setFrame(0);

                    detailSprite = new Sprite(gameResources, (short) 33);
                    detailSprite.setFrame(0);

                    sideSprite = new Sprite(gameResources, (short) 12);
                    sideSprite.setFrame(0);

                    auxSprite = new Sprite(gameResources, (short) 12);
                    auxSprite.setFrame(1);
                } else {
                    releaseSprites();
                }
                break;

            case 11: // Resume
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 21);
                    mainSprite.setFrame(0);

                    subSprite = new Sprite(gameResources, (short) 22);
                    subSprite.setFrame(0);

                    detailSprite = new Sprite(gameResources, (short) 16);
                    detailSprite.setFrame(0);
                    loadResume();
                } else {
                    releaseSprites();
                }
                break;

            case 12://Race
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 23);
                    mainSprite.setFrame(0);

                    subSprite = new Sprite(gameResources, (short) 24);
                    // On the event cell the lobby starts on entry 2, elsewhere on entry 0,
                    // whatever raceMode held before.
                    if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                        raceMode = 2;
                    } else {
                        raceMode = 0;
                    }
                    subSprite.setFrame(raceMode);

                    carSprite = new Sprite(gameResources, (short) 19);
                    carSprite.setFrame(4);
                    markerSprite = new Sprite(gameResources, (short) 19);
                    markerSprite.setFrame(3);
                    numberSprite = new Sprite(gameResources, (short) 65);
                    numberSprite.setFrame(3);
                    scrollerA = new BackgroundLayer();
                    scrollerB = new BackgroundLayer();

                    sideSprite = new Sprite(gameResources, (short) 40);
                    sideSprite.setFrame(0);
                    // Preview of the selected model from the scene file, frame 9.
                    auxSprite = new Sprite(Session.sceneFile, (int) selectedCarId);
                    auxSprite.setFrame(9);
                    // raceCarIndex becomes the slot holding the car of selectedCarId.
                    for (int k = 0; k < carSlots.length; k++) {
                        if (carSlots[k] == carIdOf(selectedCarId)) {
                            raceCarIndex = (byte) k;
                        }
                    }
                    // Track backdrops for the chosen stage, named by its index.
                    Session.groundImage = DataReader.loadImage(new StringBuffer().append("bgF_").append(Session.levelIndex)
                            .toString(), GameCanvas.resourceBundle);
                    Session.skyImage = DataReader.loadImage(new StringBuffer().append("bgC_").append(Session.levelIndex)
                            .toString(), GameCanvas.resourceBundle);
                    // Race set-up runs only when arriving from the map with no bet placed. Coming
                    // back from the casino, or entering again with a bet, keeps the same entrants,
                    // odds and amounts.
                    if (previousMenuState == 4 && !betOpen) {
                        if (Session.levelIndex == 7) {
                            // Stage 7 derives its amounts from a random base in units of 10,000.
                            // Example: a draw of 60 gives 600,000, 450,000 and 300,000, and stakes
                            // of 150,000, 200,000, 240,000 and 300,000.
                            stageCostList[0] = DataReader.randomInt(40, 80) * 10000;
                            stageCostList[1] = stageCostList[0] * 3 / 4;
                            stageCostList[2] = stageCostList[0] / 2;
                            betCosts[7][0] = stageCostList[0] / 4;
                            betCosts[7][1] = stageCostList[0] / 3;
                            betCosts[7][2] = (stageCostList[0] << 1) / 5;
                            betCosts[7][3] = stageCostList[0] / 2;
                        } else {
                            stageCostList[0] = stageCosts[Session.levelIndex][0];
                            stageCostList[1] = stageCosts[Session.levelIndex][1];
                            stageCostList[2] = stageCosts[Session.levelIndex][2];
                        }
                        // Stages 3 and 5 fix the rival and make sure that entrant joins.
                        if (Session.levelIndex == 3) {
                            rivalId = 1;
                            addJoinCar((short) 1);
                        } else if (Session.levelIndex == 5) {
                            rivalId = 2;
                            addJoinCar((short) 2);
                        }
                        // More entrants join once achievement 0 is held and after the first casino
                        // visit.
                        if (achievementsDone[0] == 1) {
                            addJoinCar((short) 3);
                        }
                        if (tutorialDone) {
                            addJoinCar((short) 4);
                        }
                        System.out.println("setjoincar");
                        // Draws names, rolls, odds and cars for all six racers.
                        randomizeJoinCars();
                        System.out.println("endsetjoincar");
                        // When entrant 3 has not joined, the racer carrying the name at
                        // driverNames[5] gets another name drawn with randomInt(3, 5). The ==
                        // tests match because equal string literals are the same interned object.
                        boolean flag = false;
                        for (int k = 0; k < joinCarIds.length; k++) {
                            if (joinCarIds[k] == 3) {
                                flag = true;
                            }
                        }
                        if (!flag) {
                            for (int k = 0; k < joinCarNames.length; k++) {
                                if (joinCarNames[k] == "晴子") {
                                    joinCarNames[k] = driverNames[DataReader.randomInt(3, 5)];
                                    break;
                                }
                            }
                        }
                        // Other stages draw the rival from the entrant list. Choosing 3 needs a
                        // racer named from driverNames[3] to [5]; that racer is renamed to
                        // driverNames[5], otherwise the previous list entry becomes the rival. Any
                        // racer left with the driverNames[5] name then makes the rival 3.
                        if (Session.levelIndex != 3 && Session.levelIndex != 5) {
                            Vector vi = new Vector();
                            for (int k = 0; k < joinCarIds.length; k++) {
                                if (joinCarIds[k] != -1) {
                                    vi.addElement(new Short(joinCarIds[k]));
                                }
                            }
                            int pick = DataReader.randomInt(0, vi.size());
                            rivalId = ((Short) vi.elementAt(pick)).shortValue();
                            if (rivalId == 3) {
                                boolean found = false;
                                int foundIndex = 0;
                                for (int k = 0; k < joinCarNames.length; k++) {
                                    if (joinCarNames[k] == "普罗网斯" || joinCarNames[k] == "高桥凉粉" || joinCarNames[k] == "晴子") {
                                        found = true;
                                        foundIndex = k;
                                    }
                                }
                                if (found) {
                                    joinCarNames[foundIndex] = "晴子";
                                } else {
                                    rivalId = ((Short) vi.elementAt(pick - 1)).shortValue();
                                }
                            }
                            for (int k = 0; k < joinCarNames.length; k++) {
                                if (joinCarNames[k] == "晴子") {
                                    rivalId = 3;
                                }
                            }
                        }
                    }
                } else {
                    releaseSprites();
                }
                break;

            case 13: // Bet
                if (entering) {
                    // The first casino visit sets both flags.
                    if (!tutorialDone) {
                        tutorialDone = true;
                        casinoFirstVisit = true;
                    }
                    mainSprite = new Sprite(gameResources, (short) 25);
                    mainSprite.setFrame(0);

                    subSprite = new Sprite(gameResources, (short) 28);
                    subSprite.setFrame(betChoice);

                    detailSprite = new Sprite(gameResources, (short) 44);
                    detailSprite.setFrame(0);

                    sideSprite = new Sprite(gameResources, (short) 29);
                    sideSprite.setFrame(0);

                    auxSprite = new Sprite(gameResources, (short) 47);
                    auxSprite.setFrame(0);

                    // Digit strips used to draw the four stake amounts in the panel.
                    numbersImage1 = DataReader.loadImage("m_numbers1", GameCanvas.resourceBundle);
                    numbersImage2 = DataReader.loadImage("m_numbers2", GameCanvas.resourceBundle);
                    betNumbersImage3 = DataReader.loadImage("betnumber3", GameCanvas.resourceBundle);
                    betNumbersImage4 = DataReader.loadImage("betnumber4", GameCanvas.resourceBundle);

                    // Achievements 15 and 10 together unlock placement 9.
                    byte v = 0;
                    if (achievementsDone[15] == 1) {
                        v = 1;
                    }
                    if (achievementsDone[10] == 1) {
                        v++;
                    }
                    if (v == 2 && carPlacements[9] != 1) {
                        carPlacements[9] = 1;
                        unlockedList.addElement(new Short((short) 9));
                    }
                    // Resets the race count stored for the event.
                    lastRaceCount = 0;
                    dialogCount++;
                    // Sequence 3/8 runs on the first casino visit unless 3/11 has run, and 3/10
                    // runs once placement 9 is open. Both may start, in which case the later call
                    // replaces the sequence state.
                    if (achievementFlags[11] == -1 && achievementFlags[8] == -1 && casinoFirstVisit) {
                        casinoFirstVisit = false;
                        sceneBusy = true;
                        achievementFlags[8] = 1;
                        GameScreen.startDialogSequence(3, 8, 0);
                    }
                    if (achievementFlags[10] == -1 && carPlacements[9] == 1) {
                        casinoFirstVisit = false;
                        sceneBusy = true;
                        achievementFlags[10] = 1;
                        GameScreen.startDialogSequence(3, 10, 0);
                    }
                    // Removes the event mail the same way as the map entry does: later codes shift
                    // left past each 9, and its unread marker is dropped.
                    for (int k = 0; k < ownedCounts.length; k++) {
                        if (ownedCounts[k] == 0) {
                            break;
                        }
                        if (ownedCounts[k] == 9) {
                            for (int d = k; d < ownedCounts.length - 1; d++) {
                                ownedCounts[d] = ownedCounts[d + 1];
                            }
                            ownedCounts[ownedCounts.length - 1] = 0;
                            unreadMailList.removeElement(new Short((short) 8));
                        }
                    }
                } else {
                    releaseSprites();
                }
                break;

            case 14: // Loading
                if (entering) {
                    mainSprite = new Sprite(gameResources, (short) 35);
                    mainSprite.setFrame(0);

                    // The pause menu option sprite shows menuIndex.
                    subSprite = new Sprite(gameResources, (short) 38);
                    subSprite.setFrame(menuIndex);
                } else {
                    releaseSprites();
                }
                break;
            case 15:
                if (entering) {
                    overlay = new ShopScreen();
                } else {
                    releaseSprites();
                }
                break;

            case 16: // Exit
                if (entering) {
                    exitImage = DataReader.loadImage("last", GameCanvas.resourceBundle);
                } else {
                    exitImage = null;
                    releaseSprites();
                }
                break;
        }
    }

    /**
     * Returns the row of carColorIdsByGroup for a car id: 0 to 5 give 0, 6 to 10 give 1, and so on
     * in blocks of five up to 26 to 30, which give 5; anything else gives -1. The ranges do not
     * overlap, so the order of the tests does not change the result.
     */
    private static int groupOfCar(short carId) {
        if ((carId >= 0) && (carId <= 5)) {
            return 0;
        }
        if ((carId >= 6) && (carId <= 10)) {
            return 1;
        }
        if ((carId >= 26) && (carId <= 30)) {
            return 5;
        }
        if ((carId >= 11) && (carId <= 15)) {
            return 2;
        }
        if ((carId >= 16) && (carId <= 20)) {
            return 3;
        }
        if ((carId >= 21) && (carId <= 25)) {
            return 4;
        }
        return -1;
    }

    /**
     * Puts an entrant into slots 1 to 4 unless it is already there. The scan stops at a match;
     * otherwise it remembers the last free slot seen, so {0, -1, -1, -1, -1} plus 3 gives {0, -1,
     * -1, -1, 3}, and adding 4 next fills slot 3.
     */
    private static void addJoinCar(short carId) {
        boolean alreadyJoined = false;
        int freeSlot = 0;
        for (int k = 1; k < 5; k++) {
            if (joinCarIds[k] == carId) {
                alreadyJoined = true;
                break;
            }
            if (joinCarIds[k] == -1) {
                freeSlot = k;
                alreadyJoined = false;
            }
        }
        if (!alreadyJoined) {
            joinCarIds[freeSlot] = carId;
        }
    }

    /**
     * Queues story mails for reached thresholds. It runs on every map entry, so each test runs
     * again for as long as its condition holds.
     */
    private static void checkMilestones() {
        if (carPlacements[2] == 1 && overtakeTotal > 30) {
            Session.addMail(10);
        }
        if (carPlacements[2] == 1 && overtakeTotal > 50) {
            Session.addMail(11);
        }
        if (totalPurchases > 15000000) {
            Session.addMail(12);
        }
        if (totalPurchases > 20000000) {
            Session.addMail(13);
        }
        if (bonusUnlocked) {
            Session.addMail(16);
        }
        // Any garage slot holding car 22 queues mail 17.
        for (int i = 0; i < 6; i++) {
            if (carSlots[i] == 22) {
                Session.addMail(17);
            }
        }
        // Mail 18 after more than five casino visits while placement 8 is locked; mail 19 once
        // placement 8 is open, placement 9 is locked and achievement 12 is held.
        if (carPlacements[8] != 1 && dialogCount > 5) {
            Session.addMail(18);
        }
        if (carPlacements[8] == 1 && carPlacements[9] != 1 && achievementsDone[12] == 1) {
            Session.addMail(19);
        }
    }

    /**
     * Rolls the six racers for a new race: the player's position, then odds, status and name for
     * each racer, plus one car model shared by all computer racers, taken from two rows of
     * carColorIdTable chosen by stage and a coin flip.
     */
    private void randomizeJoinCars() {
        joinCarIndex = DataReader.randomInt(0, 6);
        int colorTmp1 = DataReader.randomInt(0, 5);
        int colorTmp2 = DataReader.randomInt(0, 5);
        boolean flag1 = false;
        // An even draw picks the second table row for the stage.
        if (DataReader.randomInt(0, 5) % 2 == 0) {
            flag1 = true;
        }
        int randomGroup = DataReader.randomInt(0, 6);
        for (int i = 0; i < 6; i++) {
            // Odds drawn between the racer's two bounds in betOdds.
            betOddsRaw[i] = DataReader.randomInt(betOdds[i << 1], betOdds[i << 1] + 1);
            if (joinCarIndex != i) {
                // Racers 0 and 1 roll between 90 - 10i and 100 - 10i; racers 2 to 5 roll between
                // 60 - 20(i - 2) and 80 - 20(i - 2). Status comes from the roll's position in its
                // range, in thousandths: above 666 gives 2, below 333 gives 1, and anything else
                // 0. Example: racer 3 rolling 55 in 40 to 60 gives 750, so status 2.
                if (i <= 1) {
                    rollValues[i] = DataReader.randomInt(90 - i * 10,
                            100 - i * 10);
                    if ((rollValues[i] - (90 - i * 10)) * 1000 / 10 > 666) {
                        betStatus[i] = 2;
                    } else if ((rollValues[i] - (90 - i * 10)) * 1000 / 10 < 333) {
                        betStatus[i] = 1;
                    } else {
                        betStatus[i] = 0;
                    }
                } else {
                    rollValues[i] = DataReader.randomInt(60 - (i - 2) * 20,
                            80 - (i - 2) * 20);
                    if ((rollValues[i] - (60 - (i - 2) * 20)) * 1000 / 20 > 666) {
                        betStatus[i] = 2;
                    } else if ((rollValues[i] - (60 - (i - 2) * 20)) * 1000 / 20 < 333) {
                        betStatus[i] = 1;
                    } else {
                        betStatus[i] = 0;
                    }
                }
                // The name comes from the racer's own three entries of driverNames.
                joinCarNames[i] = driverNames[DataReader.randomInt(i * 3,
                        i * 3 + 3)];
                joinCarStats[i][1] = (short) rollValues[i];
                System.out.println(new StringBuffer().append("Scene.currentStage").append(Session.levelIndex)
                        .append(flag1).toString());
                System.out.println(new StringBuffer().append("anteTypeCarName[0][colorTmp1]=").append(carColorIdTable[0][colorTmp1])
                        .append(" 2=").append(carColorIdTable[0][colorTmp2]).toString());
                // The stage picks the table rows: stage 0 uses rows 0 and 1, stages 1 to 5 use
                // rows s - 1 and s, stage 6 uses rows 3 and 5, and stage 7 uses a random row or
                // row 2. The colour column comes from colorTmp1 or colorTmp2, fixed for the whole
                // call.
                switch (Session.levelIndex) {
                    case 0:
                        if (!flag1) {
                            joinCarStats[i][0] = carColorIdTable[0][colorTmp1];
                        } else {
                            joinCarStats[i][0] = carColorIdTable[1][colorTmp1];
                        }
                        break;
                    case 1:
                        if (!flag1) {
                            joinCarStats[i][0] = carColorIdTable[0][colorTmp2];
                        } else {
                            joinCarStats[i][0] = carColorIdTable[1][colorTmp1];
                        }
                        break;
                    case 2:
                        if (!flag1) {
                            joinCarStats[i][0] = carColorIdTable[1][colorTmp2];
                        } else {
                            joinCarStats[i][0] = carColorIdTable[2][colorTmp1];
                        }
                        break;
                    case 3:
                        if (!flag1) {
                            joinCarStats[i][0] = carColorIdTable[2][colorTmp2];
                        } else {
                            joinCarStats[i][0] = carColorIdTable[3][colorTmp1];
                        }
                        break;
                    case 4:
                        if (!flag1) {
                            joinCarStats[i][0] = carColorIdTable[3][colorTmp2];
                        } else {
                            joinCarStats[i][0] = carColorIdTable[4][colorTmp1];
                        }
                        break;
                    case 5:
                        if (!flag1) {
                            joinCarStats[i][0] = carColorIdTable[4][colorTmp2];
                        } else {
                            joinCarStats[i][0] = carColorIdTable[5][colorTmp1];
                        }
                        break;
                    case 6:
                        if (!flag1) {
                            joinCarStats[i][0] = carColorIdTable[3][colorTmp2];
                        } else {
                            joinCarStats[i][0] = carColorIdTable[5][colorTmp1];
                        }
                        break;
                    case 7:
                        if (!flag1) {
                            joinCarStats[i][0] = carColorIdTable[randomGroup][colorTmp2];
                        } else {
                            joinCarStats[i][0] = carColorIdTable[2][colorTmp1];
                        }
                        break;
                }
            } else {
                // Player's slot: the roll between 30 and 70 only sets the status frame; the slot
                // also gets the selected model, stat 0 and the owner's name.
                rollValues[i] = DataReader.randomInt(30, 70);
                joinCarStats[i][0] = selectedCarId;
                joinCarStats[i][1] = 0;
                joinCarNames[i] = ownerName;
                if ((rollValues[i] - 30) * 1000 / 40 > 666) {
                    betStatus[i] = 2;
                } else if ((rollValues[i] - 30) * 1000 / 40 < 333) {
                    betStatus[i] = 1;
                } else {
                    betStatus[i] = 0;
                }
            }
            System.out.println(new StringBuffer().append("joinCarName[i][0]=").append(joinCarStats[i][0])
                    .toString());
        }
    }

    /**
     * Releases the per-screen sprite slots and drops the per-screen images. backgroundSprite,
     * stageSprite and starSprite are left alone because dialogue and markers use them on every
     * screen. The scrollers are disposed but their references kept; states 4 and 12 create new
     * ones on entry.
     */
    public final void releaseSprites() {
        if (subSprite != null) {
            subSprite.release();
            subSprite = null;
        }
        if (detailSprite != null) {
            detailSprite.release();
            detailSprite = null;
        }
        if (sideSprite != null) {
            sideSprite.release();
            sideSprite = null;
        }
        if (auxSprite != null) {
            auxSprite.release();
            auxSprite = null;
        }
        if (extraSprite != null) {
            extraSprite.release();
            extraSprite = null;
        }
        if (carSprite != null) {
            carSprite.release();
            carSprite = null;
        }
        if (markerSprite != null) {
            markerSprite.release();
            markerSprite = null;
        }
        if (numberSprite != null) {
            numberSprite.release();
            numberSprite = null;
        }

        if (itemSprite != null) {
            itemSprite.release();
            itemSprite = null;
        }

        if (mainSprite != null) {
            mainSprite.release();
            mainSprite = null;
        }

        if (energyLineImage != null) {
            energyLineImage = null;
        }
        if (numbersImage1 != null) {
            numbersImage1 = null;
        }
        if (numbersImage2 != null) {
            numbersImage2 = null;
        }
        if (betNumbersImage3 != null) {
            betNumbersImage3 = null;
        }
        if (betNumbersImage4 != null) {
            betNumbersImage4 = null;
        }

        if (scrollerA != null) {
            scrollerA.dispose();
        }
        if (scrollerB != null) {
            scrollerB.dispose();
        }
        if (scrollerC != null) {
            scrollerC.dispose();
        }
    }

    /**
     * Runs the current screen's input for one action. Codes not mapped below pass through
     * unchanged, so 5 and the back key 6 reach the handlers as they are. States 6 and 8 also run
     * their timed scrolling here on every call.
     */
    public final void handleKey(int key) {
        // map keypad and game key codes to actions: 0 up, 1 right, 2 down, 3 left, 4 fire
        int action = key;
        if (key == 12 || key == 0) {
            action = 0;
        } else if (key == 14 || key == 3) {
            action = 3;
        } else if (key == 16 || key == 1) {
            action = 1;
        } else if (key == 18 || key == 2) {
            action = 2;
        } else if (key == 15 || key == 4) {
            action = 4;
        }

        switch (menuState) {
            case 0:
                // On the title screen, any action other than -1 is spent revealing the menu the
                // first time.
                if (action != -1 && !pressAnyKeyShown) {
                    pressAnyKeyShown = true;
                    break;
                }
                switch (action) {
                    case 1: // Right
                        if (!dialogOpen) {
                            // Pre-increments the option, then wraps to 0 past the sprite's last
                            // frame.
                            menuFocusState = ++menuFocusState > (byte) (subSprite.getFrameCount() - 1) ? (byte) 0 : menuFocusState;
                            subSprite.setFrame(menuFocusState);
                        }
                        break;
                    case 3: // Left
                        if (!dialogOpen) {
                            menuFocusState = --menuFocusState < 0 ? (byte) (subSprite.getFrameCount() - 1) : menuFocusState;
                            subSprite.setFrame(menuFocusState);
                        }
                        break;
                    case 4: // FireKey
                    case 5:
                        // With the confirm box open, fire closes it and performs the action in
                        // dialogButtonIndex.
                        if (dialogOpen) {
                            dialogOpen = false;
                            switch (dialogButtonIndex) {
                                case 0:
                                    Session.saveProgress();
                                    SoundPlayer.stop();
                                    setMenuState((byte) 16);
                                    break;
                                case 1:
                                    GameCanvas.suspended = true;
                                    DataReader.openUrl(websiteUrl);
                                    MainMidlet.quit();
                                    break;
                            }
                            break;
                        }
                        switch (menuFocusState) {
                            case 0:
                                // Start: a fresh save runs the guided first run from sequence 0/0;
                                // otherwise placement 0 is opened and story mode begins.
                                if (freshStart) {
                                    inMainMenu = true;
                                    storyMode = false;
                                } else {
                                    inMainMenu = false;
                                    if (carPlacements[0] != 1) {
                                        carPlacements[0] = 1;
                                        unlockedList.addElement(new Short((short) 0));
                                    }
                                    storyMode = true;
                                }
                                if (inMainMenu) {
                                    sentenceCursor = 0;
                                    sceneBusy = true;
                                    GameScreen.startDialogSequence(0, 0, 0);
                                }
                                // The owner name is asked for only while it is unset.
                                if (ownerName == null) {
                                    ownerName = NameDialog.getInstance(canvas.midlet, canvas, "请输入主人的名字").waitForName();
                                }
                                // Keeps the map entry from rolling an event for races counted
                                // before this start.
                                lastSeenRaceCount = raceCount;
                                setMenuState((byte) 4);
                                break;
                            case 1:
                                GameCanvas.suspended = true;
                                DataReader.openUrl(websiteUrl);
                                MainMidlet.quit();
                                break;
                            case 2:
                                setMenuState((byte) 1);
                                break;
                            case 3:
                                setMenuState((byte) 2);
                                break;
                            case 4:
                                setMenuState((byte) 3);
                                break;
                            case 5:
                                dialogButtonIndex = 0;
                                dialogOpen = true;
                                dialogText = "确定离开游戏吗？";
                                GameScreen.setDialogText("确定离开游戏吗？");
                                break;
                        }
                        break;

                    case 6: // BackKey
                        // Back closes an open confirm box, or opens the quit confirm.
                        if (dialogOpen) {
                            switch (dialogButtonIndex) {
                                case 0:
                                    dialogOpen = false;
                                    dialogText = null;
                                    break;
                                case 1:
                                    dialogOpen = false;
                                    dialogText = null;
                                    break;
                            }
                        } else {
                            dialogButtonIndex = 0;
                            dialogOpen = true;
                            dialogText = "确定离开游戏吗？";
                            GameScreen.setDialogText("确定离开游戏吗？");
                        }
                        break;
                }
                break;

            case 1:
                handleScrollKey(action);
                return;

            case 2:
                switch (action) {
                    case 1:
                        // Right turns sound off and left turns it on; each acts only on a change,
                        // and then saves.
                        if (soundOn) {
                            soundOn = false;
                            subSprite.setFrame(1);
                            SoundPlayer.stop();
                            Session.saveProgress();
                        }
                        break;
                    case 3:
                        if (!soundOn) {
                            soundOn = true;
                            subSprite.setFrame(2);
                            // Canvas state 4 gets the title theme and other states the stage
                            // music: levelIndex / 4 + 1 makes stages 0 to 3 use bgm1.mid and
                            // stages 4 to 7 use bgm2.mid.
                            if (GameCanvas.state == 4) {
                                SoundPlayer.queue("op.mid", -1);
                            } else {
                                SoundPlayer.queue(new StringBuffer().append("bgm").append(Session.levelIndex / 4 + 1)
                                        .append(".mid").toString(), -1);
                            }
                            SoundPlayer.enabled = true;
                            SoundPlayer.setVolume(50);
                            Session.saveProgress();
                        }
                        break;
                    // Back returns to the screen the settings came from.
                    case 6:
                        setMenuState(previousMenuState);
                        break;
                }
                break;
            case 3:
                handleScrollKey(action);
                break;

            // Map scrollers advance on each call. The map shift is derived from carCell as it
            // stands before handleMenuKey moves it.
            case 4:
                scrollerA.advance(0, 25);
                scrollerB.advance(0, 25);
                scrollerC.advance(0, 25);
                switch (carCell) {
                    case 0:
                        sceneOffsetX = 40;
                        break;
                    case 1:
                        sceneOffsetX = 0;
                        break;
                    case 2:
                        sceneOffsetX = 0;
                        break;
                    case 3:
                        sceneOffsetX = 0;
                        break;
                    case 4:
                        sceneOffsetX = 0;
                        break;
                    case 5:
                        sceneOffsetX = 0;
                        break;
                    case 6:
                        sceneOffsetX = -40;
                        break;
                    case 7:
                        sceneOffsetX = -40;
                        break;
                }
                handleMenuKey(action);
                break;

            case 5:
                handleGarageKey(action);
                return;

            case 6:
                // Text key for the description; a change of item restarts the scroll.
                String shopDescriptionName = new StringBuffer().append(itemName).append("：").append(itemDesc).toString();
                if (lastTextKey != null && !lastTextKey.equals(shopDescriptionName)) {
                    textScrollTicks = 0;
                    textScrollOffset = 0;
                }
                lastTextKey = shopDescriptionName;
                String[] shopDescLines = DataReader.wrapText(shopDescriptionName, '|', 115);
                int shopDescVisibleLines = 55 / (DataReader.lineHeight + 2);
                // slowly scroll a long description, then restart
                if (shopDescLines.length > shopDescVisibleLines) {
                    // The scroll waits 50 calls, then moves one pixel per call until the text's
                    // end reaches the 55 pixel box, waits until the counter passes 100, and
                    // restarts from the top. Example: a line pitch of 14 fits 3 lines, and 5 lines
                    // scroll to 5 * 14 - 55 = 15.
                    textScrollTicks++;
                    if (textScrollTicks > 50) {
                        if (textScrollOffset < shopDescLines.length *
                                (DataReader.lineHeight + 2) - 55) {
                            textScrollOffset++;
                            // Decrementing holds the counter just above 50 while scrolling, so the
                            // count toward 100 only starts once the bottom is reached.
                            textScrollTicks--;
                        } else if (textScrollTicks > 100) {
                            textScrollOffset = 0;
                            textScrollTicks = 0;
                        }
                    }
                }
                switch (action) {
                    case 0: // Up
                        // Navigation waits while a guided-run sequence plays or a message box is
                        // open.
                        if ((!inMainMenu || !sceneBusy) && !dialogOpen) {
                            // Up leaves the equipped row for the grid; otherwise it moves up one
                            // row of four.
                            if (onEquippedSlots) {
                                onEquippedSlots = false;
                                updateSelection();
                            } else if ((itemCursor - 4) >= 0) {
                                itemCursor -= 4;
                                updateSelection();
                            }
                        }
                        break;
                    case 1: // Right
                        if ((!inMainMenu || !sceneBusy) && !dialogOpen) {
                            if (onEquippedSlots) {
                                equippedSlot = 1;
                                updateSelection();
                            } else if (itemCursor == 3 || itemCursor == 7 || itemCursor == 11 || itemCursor == 12) {
                                onEquippedSlots = true;
                                equippedSlot = 0;
                                updateSelection();
                            } else if ((itemCursor + 1) <= 12) {
                                itemCursor += 1;
                                updateSelection();
                            }
                        }
                        break;

                    case 2: // Down
                        if ((!inMainMenu || !sceneBusy) && !dialogOpen) {
                            // Down from 12 reaches the equipped slots; otherwise it adds 4 only if
                            // the result stays within 12, so cursors 9 to 11 stay put.
                            if (itemCursor == 12) {
                                onEquippedSlots = true;
                                equippedSlot = 0;
                                updateSelection();
                            } else if ((itemCursor + 4) <= 12) {
                                itemCursor += 4;
                                updateSelection();
                            }
                        }
                        break;

                    case 3: // Left
                        if ((!inMainMenu || !sceneBusy) && !dialogOpen) {
                            if (onEquippedSlots) {
                                if (equippedSlot == 0) {
                                    onEquippedSlots = false;
                                    updateSelection();
                                } else {
                                    equippedSlot = 0;
                                    updateSelection();
                                }
                            } else if ((itemCursor - 1) >= 0) {
                                itemCursor -= 1;
                                updateSelection();
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        // On the grid an open box is only closed. On the equipped slots the box is
                        // the sell question, so the second fire sells.
                        if (dialogOpen && !onEquippedSlots) {
                            dialogOpen = false;
                            dialogText = null;
                            break;
                        }
                        if (inMainMenu && sceneBusy) {
                            advanceDialog(0, 5);
                            break;
                        }
                        if (onEquippedSlots) {
                            if (equippedItems[equippedSlot] != -1) {
                                if (dialogOpen) {
                                    int price = 0;
                                    // Sell prices by item id, refunded at half: item 25 returns
                                    // 4000. An id with no case refunds 0.
                                    switch (equippedItems[equippedSlot]) {
                                        case 24:
                                            price = 6000;
                                            break;
                                        case 25:
                                            price = 8000;
                                            break;
                                        case 26:
                                            price = 2500;
                                            break;
                                        case 27:
                                            price = 5000;
                                            break;
                                        case 28:
                                            price = 4000;
                                            break;
                                        case 29:
                                            price = 3000;
                                            break;
                                        case 30:
                                            price = 2000;
                                            break;
                                        case 31:
                                            price = 10000;
                                            break;
                                    }
                                    money += price / 2;
                                    equippedItems[equippedSlot] = -1;
                                    dialogOpen = false;
                                    dialogText = null;
                                    break;
                                }
                                dialogOpen = true;
                                dialogText = "你想以半价卖掉改道具吗？";
                                GameScreen.setDialogText("你想以半价卖掉改道具吗？");
                            }
                            break;
                        }
                        // Buying needs money to cover itemCost. Cursors 8 to 12 add a paint can to
                        // ownedItemCounts[cursor - 8], up to 9 each; cursors 0 to 7 equip the item
                        // into the first empty slot.
                        if ((money - itemCost) >= 0) {
                            if (itemCursor >= 8 && itemCursor <= 12) {
                                if (ownedItemCounts[itemCursor - 8] < 9) {
                                    ownedItemCounts[itemCursor - 8]++;
                                    money -= itemCost;
                                    // The compound assignment adds the price to totalPurchases
                                    // inside the test; passing 20,000,000 unlocks placement 1.
                                    if ((totalPurchases += itemCost) > 20000000 && carPlacements[1] != 1) {
                                        carPlacements[1] = 1;
                                        unlockedList.addElement(new Short((short) 1));
                                    }
                                    break;
                                }
                                dialogOpen = true;
                                dialogText = "对不起！该物品已经到最大购买数，请使用后再购买！";
                                GameScreen.setDialogText("对不起！该物品已经到最大购买数，请使用后再购买！");
                                break;
                            }
                            if (equippedItems[0] == -1) {
                                money -= itemCost;
                                if ((totalPurchases += itemCost) > 20000000 && carPlacements[1] != 1) {
                                    carPlacements[1] = 1;
                                    unlockedList.addElement(new Short((short) 1));
                                }
                                equippedItems[0] = itemIdList[itemCursor];
                                // The equipped icon is rebuilt for the new item.
                                if (auxSprite != null) {
                                    auxSprite.release();
                                    auxSprite = null;
                                }
                                auxSprite = new Sprite(Session.sceneFile, equippedItems[0]);
                                auxSprite.setFrame(0);
                                break;
                            }
                            if (equippedItems[1] == -1) {
                                money -= itemCost;
                                if ((totalPurchases += itemCost) > 20000000 && carPlacements[1] != 1) {
                                    carPlacements[1] = 1;
                                    unlockedList.addElement(new Short((short) 1));
                                }
                                equippedItems[1] = itemIdList[itemCursor];
                                if (extraSprite != null) {
                                    extraSprite.release();
                                    extraSprite = null;
                                }
                                extraSprite = new Sprite(Session.sceneFile, equippedItems[1]);
                                extraSprite.setFrame(0);
                                break;
                            }
                            dialogOpen = true;
                            dialogText = "对不起！您已经有两个道具了！";
                            GameScreen.setDialogText("对不起！您已经有两个道具了！");
                            break;
                        }
                        dialogOpen = true;
                        dialogText = "对不起！您的钱不够啦！";
                        GameScreen.setDialogText("对不起！您的钱不够啦！");
                        break;
                    case 6: // BackKey
                        // Back closes a box; otherwise it leaves the shop, and in the guided run
                        // it first starts sequence 0/6, whose end opens the training-drive prompt.
                        if (dialogOpen) {
                            dialogOpen = false;
                            dialogText = null;
                        } else if (!inMainMenu || !sceneBusy) {
                            if (inMainMenu && !sceneBusy) {
                                sceneBusy = true;
                                mapOpen = false;
                                sentenceCursor = 0;
                                GameScreen.startDialogSequence(0, 6, 0);
                            }
                            itemCursor = 0;
                            Session.saveProgress();
                            setMenuState(previousMenuState);
                            Session.saveProgress();
                        }
                        break;
                }
                break;

            case 7:
                handleBuyKey(action);
                break;

            case 8:
                // Mail body auto-scroll: once a body longer than the 114 pixel area has been shown
                // for 4 seconds, the offset grows one pixel per call until the last line shows.
                // After 7 more seconds it jumps back to the top and the 4 second wait starts
                // again.
                int mailVisibleLines = clipRect[3] / DataReader.font.getHeight();
                mailScrollNow = System.currentTimeMillis();
                if (mailLineList.length > mailVisibleLines && mailScrollNow - mailScrollStart > 4000L) {
                    if (mailScrollOffset < (mailLineList.length - mailVisibleLines) * DataReader.font.getHeight()) {
                        mailScrollOffset++;
                    } else {
                        if (scrollReset) {
                            scrollStartMillis = System.currentTimeMillis();
                            scrollReset = false;
                        }
                        scrollNowMillis = System.currentTimeMillis();
                        if (scrollNowMillis - scrollStartMillis > 7000L) {
                            mailScrollOffset = 0;
                            scrollReset = true;
                            mailScrollStart = System.currentTimeMillis();
                        }
                    }
                }

                // Showing a mail clears its unread marker, which is stored as the code minus one.
                Short delItem = new Short((short) (mailCodes[mailPage + mailPageOffset] - 1));
                if (unreadMailList.contains(delItem)) {
                    unreadMailList.removeElement(delItem);
                }
                switch (action) {
                    case 0: // Up
                        if (!(inMainMenu && sceneBusy)) {
                            // Up moves the highlight when the row above holds mail; on the top row
                            // it slides the window up instead.
                            if (mailPage > 0) {
                                if (mailCodes[mailPage + mailPageOffset - 1] != 0) {
                                    mailPage--;
                                }
                            } else {
                                if (mailPageOffset > 0) {
                                    mailPageOffset--;
                                }
                                mailPage = 0;
                            }
                            mailScrollOffset = 0;

                            // Reloads the body for the newly selected mail, with the same steps as
                            // on entry.
                            mailBody = gameResources.properties.getProperty(0, mailCodes[mailPage + mailPageOffset] - 1).getString(2);
                            if (mailCodes[mailPage + mailPageOffset] == 9 && carOrderIndex != -1) {
                                mailBody = DataReader.replaceText(mailBody, "%", provinceNames[carOrderIndex]);
                            }
                            mailLineList = DataReader.wrapText(mailBody, '|', 200);
                            scrollReset = true;
                            mailScrollStart = System.currentTimeMillis();
                            updateMailIcon();
                        }
                        break;
                    case 2: // Down
                        if (!(inMainMenu && sceneBusy)) {
                            // Down moves the highlight when the next row holds mail; on row 4 it
                            // slides the window when a further entry exists.
                            if (mailPage < 4) {
                                if (mailCodes[mailPage + mailPageOffset + 1] != 0) {
                                    mailPage++;
                                }
                            } else {
                                if (mailPageOffset + 4 < mailCodes.length && mailPageOffset + 5 < mailCodes.length
                                        && mailCodes[mailPageOffset + 5] != 0) {
                                    mailPageOffset++;
                                }
                                mailPage = 4;
                            }
                            mailScrollOffset = 0;

                            mailBody = gameResources.properties.getProperty(0, mailCodes[mailPage + mailPageOffset] - 1).getString(2);
                            if (mailCodes[mailPage + mailPageOffset] == 9 && carOrderIndex != -1) {
                                mailBody = DataReader.replaceText(mailBody, "%", provinceNames[carOrderIndex]);
                            }
                            mailLineList = DataReader.wrapText(mailBody, '|', 200);
                            scrollReset = true;
                            mailScrollStart = System.currentTimeMillis();
                            updateMailIcon();
                        }
                        break;
                    case 4: // FireKey
                        // Fire here only advances the guided-run dialogue.
                        if (inMainMenu && sceneBusy) {
                            advanceDialog(0, 1);
                        }
                        break;
                    case 6: // BackKey
                        if (inMainMenu && sceneBusy) {
                            break;
                        }
                        // Leaving during the guided run starts sequence 0/2; the window offset is
                        // kept.
                        if (inMainMenu && !sceneBusy) {
                            mailPage = 0;
                            mailScrollOffset = 0;
                            scrollReset = true;
                            setMenuState(previousMenuState);
                            sceneBusy = true;
                            mapOpen = false;
                            sentenceCursor = 0;
                            GameScreen.startDialogSequence(0, 2, 0);
                            break;
                        }
                        mailPage = 0;
                        mailPageOffset = 0;
                        mailScrollOffset = 0;
                        scrollReset = true;
                        setMenuState(previousMenuState);
                        break;
                }
                break;

            case 9:
                switch (action) {
                    case 0: // Up
                    case 3: // Left
                        if (!(inMainMenu && sceneBusy)) {
                            // Left and up step back one entry, wrapping from 0 to 4. The selection
                            // only moves when the new entry has at least one placement not at -1;
                            // otherwise it stays.
                            nextGarageIndex = garageIndex;
                            nextGarageIndex = --nextGarageIndex < 0 ? 4 : nextGarageIndex;
                            if (carPlacements[nextGarageIndex << 1] != -1
                                    || carPlacements[(nextGarageIndex << 1) + 1] != -1) {
                                garageIndex = (byte) nextGarageIndex;
                            }
                            mainSprite.setFrame(garageIndex);
                        }
                        break;
                    case 1: // Right
                    case 2: // Down
                        if (!(inMainMenu && sceneBusy)) {
                            nextGarageIndex = garageIndex;
                            nextGarageIndex = ++nextGarageIndex > 4 ? 0 : nextGarageIndex;
                            if (carPlacements[nextGarageIndex << 1] != -1
                                    || carPlacements[(nextGarageIndex << 1) + 1] != -1) {
                                garageIndex = (byte) nextGarageIndex;
                            }
                            mainSprite.setFrame(garageIndex);
                        }
                        break;

                    case 4:
                    case 5:
                        // Fire advances the guided dialogue, or opens the car file for an entry
                        // that has a placement.
                        if (inMainMenu && sceneBusy) {
                            advanceDialog(0, 9);
                        } else if (carPlacements[garageIndex << 1] != -1
                                || carPlacements[(garageIndex << 1) + 1] != -1) {
                            setMenuState((byte) 10);
                        }
                        break;

                    case 6:
                        if (inMainMenu && sceneBusy) {
                            break;
                        }
                        // Leaving during the guided run starts sequence 0/10, whose end finishes
                        // the guided run.
                        if (inMainMenu && !sceneBusy) {
                            sceneBusy = true;
                            mapOpen = false;
                            sentenceCursor = 0;
                            garageIndex = 0;
                            setMenuState((byte) 4);
                            GameScreen.startDialogSequence(0, 10, 0);
                            break;
                        }
                        garageIndex = 0;
                        setMenuState((byte) 4);
                        break;
                }
                break;

            case 10:
                // Viewing a placement clears its star marker, index 2 * garageIndex + carSubIndex.
                Short unlockId = new Short((short) ((garageIndex << 1) + carSubIndex));
                if (unlockedList.contains(unlockId)) {
                    unlockedList.removeElement(unlockId);
                }
                switch (action) {
                    case 1: // Right
                        // Right switches to the odd placement when it is not -1; the sprite is
                        // rebuilt either way.
                        if (carPlacements[(garageIndex << 1) + 1] != -1) {
                            carSubIndex = 1;
                        }
                        if (subSprite != null) {
                            subSprite.release();
                            subSprite = null;
                        }
                        subSprite = new Sprite(gameResources, menuIconIds[(garageIndex << 1) + carSubIndex]);
                        subSprite.setFrame(0);
                        break;
                    case 3: // Left
                        // Left returns to the even placement only when it is unlocked.
                        if (carPlacements[garageIndex << 1] == 1) {
                            carSubIndex = 0;
                            if (subSprite != null) {
                                subSprite.release();
                                subSprite = null;
                            }
                            subSprite = new Sprite(gameResources, menuIconIds[(garageIndex << 1) + carSubIndex]);
                            subSprite.setFrame(0);
                        }
                        break;
                    case 6: // BackKey
                        carSubIndex = 0;
                        setMenuState((byte) 9);
                        break;
                }
                break;

            case 11:
                // Viewing an earned achievement clears its marker.
                if (achievementsDone[resumeIndex] != 0) {
                    Short removeId = new Short(resumeIndex);
                    if (achievementList.contains(removeId)) {
                        achievementList.removeElement(removeId);
                    }
                }
                switch (action) {
                    case 0: // Up
                        // The cursor covers three rows of 9: up and down move by 9, and left and
                        // right by 1 within 0 to 24. Down is allowed below 16, so 15 goes to 24
                        // and 16 stays.
                        if (resumeIndex > 8) {
                            resumeIndex -= 9;
                            loadResume();
                        }
                        break;
                    case 1: // Right
                        if (resumeIndex < achievementsDone.length - 1) {
                            resumeIndex++;
                            loadResume();
                        }
                        break;
                    case 2: // Down
                        if (resumeIndex < 16) {
                            resumeIndex += 9;
                            loadResume();
                        }
                        break;
                    case 3: // Left
                        if (resumeIndex > 0) {
                            resumeIndex--;
                            loadResume();
                        }
                        break;
                    case 6: // BackKey
                        setMenuState(previousMenuState);
                        break;
                }
                break;

            case 12:
                handleRaceKey(action);
                return;

            case 13:
                switch (action) {
                    case 0: // Up
                        // Cursors wrap, the stake tier over 0..3 and the racer over 0..5. Input
                        // waits while a box, a placed bet or a dialogue is pending.
                        if (!dialogOpen && !betOpen && !sceneBusy) {
                            if (betConfirmed) {
                                betLevel = --betLevel < 0 ? (byte) 3 : betLevel;
                            } else {
                                betChoice = --betChoice < 0 ? (byte) 5 : betChoice;
                            }
                        }
                        break;
                    case 2: // Down
                        if (!dialogOpen && !betOpen && !sceneBusy) {
                            if (betConfirmed) {
                                betLevel = ++betLevel > 3 ? (byte) 0 : betLevel;
                            } else {
                                betChoice = ++betChoice > 5 ? (byte) 0 : betChoice;
                            }
                        }
                        break;

                    case 4: // FireKey
                    case 5:
                        // Fire steps in order: close a box, advance a dialogue, open the stake
                        // panel (refused once a bet is placed), and finally pay for the chosen
                        // tier if money covers it.
                        if (dialogOpen) {
                            dialogOpen = false;
                            dialogText = null;
                        } else if (sceneBusy) {
                            GameScreen.advanceDialog(stageKey, stageIndex);
                        } else if (!betConfirmed) {
                            if (betOpen) {
                                dialogOpen = true;
                                dialogText = "对不起！您已经下过注了！";
                                GameScreen.setDialogText("对不起！您已经下过注了！");
                            } else {
                                betConfirmed = true;
                                betPanelOpen = true;
                            }
                        } else if ((money - betCosts[Session.levelIndex][betLevel]) >= 0) {
                            // Racers 0 to 2 show odds as 1:x and racers 3 to 5 as x:1, so betSlip
                            // holds the drawn odds on the matching side. Example: on stage 2, tier
                            // 1 costs 20,000; racer 4 at odds 2 gives betSlip {2, 1, 20000, 5}.
                            if (betChoice <= 2) {
                                betSlip[0] = 1;
                                betSlip[1] = betOddsRaw[betChoice];
                            } else {
                                betSlip[1] = 1;
                                betSlip[0] = betOddsRaw[betChoice];
                            }
                            betSlip[2] = betCosts[Session.levelIndex][betLevel];
                            betSlip[3] = betChoice + 1;
                            betCarLabel = joinCarNames[betChoice];
                            betCarIndex = betChoice;
                            betOpen = true;
                            money -= betCosts[Session.levelIndex][betLevel];
                            betLevel = 0;
                            betPanelOpen = false;
                            betConfirmed = false;
                        } else {
                            dialogOpen = true;
                            dialogText = "对不起！您的钱不够了！";
                            GameScreen.setDialogText("对不起！您的钱不够了！");
                        }
                        break;

                    case 6: // BackKey
                        // Back closes a box, leaves the stake panel, or returns to the lobby.
                        if (dialogOpen) {
                            dialogOpen = false;
                            dialogText = null;
                        } else if (!sceneBusy) {
                            if (betConfirmed) {
                                betLevel = 0;
                                betPanelOpen = false;
                                betConfirmed = false;
                            } else {
                                betChoice = 0;
                                setMenuState((byte) 12);
                                betLevel = 0;
                            }
                        }
                        break;
                }
                break;

            case 14:
                switch (action) {
                    case 0: // Up
                        // The pause cursor wraps by the sprite's frame count.
                        menuIndex = --menuIndex < 0 ? (byte) (subSprite.getFrameCount() - 1) : menuIndex;
                        subSprite.setFrame(menuIndex);
                        break;
                    case 2: // Down
                        menuIndex = ++menuIndex > subSprite.getFrameCount() - 1 ? (byte) 0 : menuIndex;
                        subSprite.setFrame(menuIndex);
                        break;

                    case 4: // FireKey
                    case 5:
                        // The open box is the quit question. Confirming while story mode is off
                        // ends the guided run, opening placement 0 and saving, before
                        // Session.exitGame(4).
                        if (dialogOpen) {
                            dialogOpen = false;
                            dialogText = null;
                            menuIndex = 0;
                            SoundPlayer.resume();
                            if (!storyMode) {
                                inMainMenu = false;
                                storyMode = true;
                                sceneBusy = false;
                                freshStart = false;
                                unlockedList.addElement(new Short((short) 0));
                                Session.saveProgress();
                            }
                            Session.exitGame((byte) 4);
                        } else {
                            switch (menuIndex) {
                                // Resume: unmutes the music.
                                case 0:
                                    menuIndex = 0;
                                    musicMuted = false;
                                    SoundPlayer.resume();
                                    break;
                                case 1:
                                    setMenuState((byte) 1);
                                    break;
                                case 2:
                                    setMenuState((byte) 2);
                                    break;
                                case 3:
                                    dialogOpen = true;
                                    if (storyMode) {
                                        dialogText = "确定离开游戏吗？";
                                    } else {
                                        dialogText = "确定离开培训试驾吗？";
                                    }
                                    GameScreen.setDialogText(dialogText);
                                    break;
                            }
                        }
                        break;

                    case 6: // BackKey
                        if (dialogOpen) {
                            dialogOpen = false;
                            dialogText = null;
                        } else {
                            menuIndex = 0;
                            musicMuted = false;
                            SoundPlayer.resume();
                        }
                        break;
                }
                break;

            case 15:
                if (action == 6) { // 返回
                    setMenuState(previousMenuState);
                }
                break;

            case 16:
                switch (action) {
                    // Fire opens the link and quits; back just quits.
                    case 4:
                    case 5:
                        GameCanvas.suspended = true;
                        DataReader.openUrl(websiteUrl);
                        MainMidlet.quit();
                        break;
                    case 6:
                        MainMidlet.quit();
                        break;
                }
                break;

            default:
                return;
        }
        // Key state is cleared after every screen handled here; states 1, 5 and 12 return earlier
        // and leave the clearing to their own handlers.
        GameCanvas.resetKeys();
    }

    /**
     * Draws the current screen, then the message box on top of it when one is open.
     */
    public final void paint(Graphics g) {
        int i;

        switch (menuState) {
            case 0: // MainTitle
                mainSprite.advance(true);
                mainSprite.paintAt(g, screenX, screenY, null);
                if (pressAnyKeyShown) {
                    subSprite.advance(true);
                    subSprite.paintAt(g, screenX, screenY, null);
                } else {
                    // 17 is the MIDP Graphics HCENTER | TOP anchor; 24, used elsewhere, is RIGHT |
                    // TOP.
                    DataReader.drawText(g, "按任意键进入", DataReader.screenWidth / 2, 280, 0xffffff, 17);
                }
                break;

            case 1: // Help
                mainSprite.paintAt(g, screenX, screenY, null);
                // Lines that fit in the 240 pixel area at a pitch of lineHeight + 2.
                scrollMaxVisible = scrollHeight / (DataReader.lineHeight + 2);
                short[] clip = {(short) scrollX, (short) scrollY,
                        (short) scrollWidth, (short) scrollHeight};
                drawShadowText(g, "帮助", helpX, helpY, 0xffffff, 145544);
                // For long text, only the lines from the scroll position through one screenful are
                // drawn, clipped to the area, with a scrollbar whose thumb length is height
                // squared over the total height. Example: 30 lines at pitch 14 total 420; the
                // thumb is 240 * 240 / 420 = 137 long, and offset 84 places it at 50 + 84 * 240 /
                // 420 = 98.
                if (scrollLines.length > scrollMaxVisible) {
                    int startLine = scrollOffset / (DataReader.lineHeight + 2);
                    int endLine = startLine + scrollHeight / (DataReader.lineHeight + 2);
                    if (endLine > scrollLines.length) {
                        endLine = scrollLines.length;
                    }
                    for (i = startLine; i < endLine; i++) {
                        DataReader.drawTextClipped(g, scrollLines[i],
                                scrollX,
                                scrollY - scrollOffset + (DataReader.lineHeight + 2) * i,
                                scrollColor,
                                0,
                                clip);
                    }
                    DataReader.drawLine(g,
                            scrollX + scrollWidth + 4,
                            scrollY,
                            scrollX + scrollWidth + 4,
                            scrollHeight + scrollY - 2,
                            0xffffff);
                    DataReader.fillRect(g,
                            scrollX + scrollWidth + 3,
                            scrollY + scrollOffset * scrollHeight
                                    / (scrollLines.length * (DataReader.lineHeight + 2)),
                            3,
                            scrollHeight * scrollHeight
                                    / (scrollLines.length * (DataReader.lineHeight + 2)),
                            0xff00);
                } else {
                    for (i = 0; i < scrollLines.length; i++) {
                        DataReader.drawText(g, scrollLines[i], scrollX, scrollY + (DataReader.lineHeight + 2) * i, scrollColor, 0);
                    }
                }
                GameCanvas.drawHudRight(g);
                break;

            case 2: // GameMenu
                mainSprite.paintAt(g, screenX, screenY, null);
                drawShadowText(g, "设置", 40, 9, 0xffffff, 145544);
                subSprite.paintAt(g, screenX, screenY, null);
                GameCanvas.drawHudRight(g);
                break;

            case 3: // Contact
                mainSprite.paintAt(g, screenX, screenY, null);
                drawShadowText(g, "关于", 40, 9, 0xffffff, 145544);
                // About lines use a wider pitch of lineHeight + 5 and do not scroll.
                for (i = 0; i < scrollLines.length; i++) {
                    DataReader.drawText(g, scrollLines[i], 20, 60 + (DataReader.lineHeight + 5) * i, 0xffffff, 0);
                }
                GameCanvas.drawHudRight(g);
                break;

            case 4: // Game
                // Drawing is skipped when the map sprites do not exist.
                if (mainSprite != null) {
                    mainSprite.paintAt(g, screenX + sceneOffsetX, screenY, null);
                    scrollerA.draw(g, 4);
                    scrollerB.draw(g, 4);
                    scrollerC.draw(g, 4);

                    // Steps through the coordinate pairs; cell i / 2 is drawn when its stage id is
                    // open.
                    for (i = 0; i < 16; i += 2) {
                        if (carCellIds[i / 2] <= unlockedStage) {
                            sideSprite.paintAt(g, screenX + sceneOffsetX + carCellCoords[i],
                                    screenY + carCellCoords[i + 1], null);
                        }
                    }
                    // Converts the stage index to a cell, then the cell to coordinates.
                    if (highlightedStage != -1) {
                        detailSprite.advance(true);
                        detailSprite.paintAt(g, screenX + sceneOffsetX + carCellCoords[carCellOrder[highlightedStage] << 1],
                                screenY + carCellCoords[(carCellOrder[highlightedStage] << 1) + 1], null);
                    }
                    // The event marker sits 15 pixels up and left of the player's cell.
                    if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                        extraSprite.paintAt(g, screenX + sceneOffsetX + carCellCoords[carCell << 1] - 15,
                                screenY + carCellCoords[(carCell << 1) + 1] - 15, null);
                    }

                    auxSprite.advance(true);
                    auxSprite.paintAt(g, screenX + sceneOffsetX + carCellCoords[carCell << 1],
                            screenY + carCellCoords[(carCell << 1) + 1], null);

                    // The number shows the stage id of the cell under the marker.
                    numberSprite.setFrame(carCellIds[carCell]);
                    numberSprite.paintAt(g, screenX + sceneOffsetX + carCellCoords[carCell << 1],
                            screenY + carCellCoords[(carCell << 1) + 1] + 20, null);

                    subSprite.paintAt(g, screenX, screenY, null);
                    drawShadowText(g, "选项", 50, 282, 0xffffff, 145544);

                    if (mapOpen) {
                        carSprite.paintAt(g, screenX, screenY, null);

                        // Rows are 29 pixels apart from y 122. Outside story mode, row 3 shows ???
                        // before the highlight test. A row is highlighted when menuCursor equals
                        // its index or index + 5, and cursor 8 also highlights row 4, which is how
                        // the guided run's cursor 8 reaches the last row.
                        for (int index = 0; index < 5; index++) {
                            if (index == 3 && !storyMode) {
                                drawShadowText(g, "???", 48, 122 + index * 29, 8224125, 0);
                            } else if (menuCursor != index && menuCursor != index + 5
                                    && (menuCursor != 8 || index != 4)) {
                                drawShadowText(g, menuLabels[index], 48, 122 + index * 29, 0xffffff, 145544);
                            } else {
                                drawShadowText(g, menuLabels[index], 48, 122 + index * 29, 145544, 15719525);
                            }
                        }
                    }

                    // Shop chooser with a pointer over the selected line; the car-shop line is
                    // greyed when no car is offered.
                    if (subMenu) {
                        drawFrame(g, 40, 100, 160, 105, 10, 10);
                        itemSprite.paintAt(g, 120, 124 + cursorOption * 30, null);
                        DataReader.drawText(g, "道具店", 120, 115, 0xffffff, 17);
                        if (shopCarId == -1) {
                            DataReader.drawText(g, "车店", 120, 145, 8224125, 17);
                        } else {
                            DataReader.drawText(g, "车店", 120, 145, 0xffffff, 17);
                        }
                        DataReader.drawText(g, "游戏商城", 120, 175, 0xffffff, 17);
                        GameCanvas.drawHudRight(g);
                    } else {
                        GameCanvas.drawHudRight(g);
                    }

                    // The dialogue box is drawn only when no message box covers it.
                    if (!dialogOpen && sceneBusy) {
                        drawDialog(g);
                    }

                    // tutorial pointer
                    if (!dialogOpen && !sceneBusy && inMainMenu && !subMenu) {
                        markerSprite.advance(true);
                        // Guided-run pointer: on the option button while the list is closed,
                        // otherwise just below the row the current stage wants: stage 0 row 2,
                        // stage 2 row 0, stage 4 row 1, stage 8 row 3.
                        if (!mapOpen) {
                            markerSprite.paintAt(g, 100, 293, null);
                        } else {
                            switch (currentStageKey) {
                                case 0:
                                    markerSprite.paintAt(g, 120, 190, null);
                                    break;
                                case 2:
                                    markerSprite.paintAt(g, 120, 130, null);
                                    break;
                                case 4:
                                    markerSprite.paintAt(g, 120, 160, null);
                                    break;
                                case 8:
                                    markerSprite.paintAt(g, 120, 218, null);
                                    break;
                            }
                        }
                    }

                    // Star markers while the list is open: unlocked placements on row 3,
                    // achievements on row 4, unread mail on row 2, and a new car offer on row 1.
                    // With the list closed, one star on the option button stands for any of them.
                    starSprite.advance(true);
                    if (!dialogOpen && !sceneBusy && !subMenu) {
                        if (unlockedList.size() != 0 && mapOpen) {
                            starSprite.paintAt(g, 90, 217, null);
                        }
                        if (achievementList.size() != 0 && mapOpen) {
                            starSprite.paintAt(g, 90, 247, null);
                        }
                        if (unreadMailList.size() != 0 && mapOpen) {
                            starSprite.paintAt(g, 90, 189, null);
                        }
                        if (!mapOpen && (unlockedList.size() != 0 || achievementList.size() != 0 || unreadMailList.size() != 0 || shopCarId != -1)) {
                            starSprite.paintAt(g, 88, 290, null);
                        }
                        if (shopCarId != -1 && !carShopVisited && mapOpen) {
                            starSprite.paintAt(g, 90, 160, null);
                        }
                    }
                    // Inside the chooser, the car-shop line carries the star until the shop is
                    // visited.
                    if (subMenu && shopCarId != -1 && !carShopVisited) {
                        starSprite.paintAt(g, 159, 154, null);
                    }
                }
                break;

            case 5: // Ms
                mainSprite.paintAt(g, screenX, screenY, null);
                drawShadowText(g, "涂装", 37, 285, 0xffffff, 145544);
                carSprite.paintAt(g, screenX, screenY, null);
                extraSprite.paintAt(g, screenX, screenY, null);

                // Arrows to switch cars appear once more than one car is owned.
                if (multiCarOwned) {
                    sideSprite.advance(true);
                    sideSprite.paintAt(g, screenX, screenY, null);
                    auxSprite.advance(true);
                    auxSprite.paintAt(g, screenX, screenY, null);
                }

                // Three bars, each a third of the strip's height, cropped to the widths in
                // carGauge columns 0, 1 and 3 of row carIndex.
                DataReader.drawImageRegion(g, energyLineImage, 108,
                        229,
                        0, 0,
                        carGauge[carIndex][0] * 100 / 100,
                        energyLineImage.getHeight() / 3,
                        0);
                DataReader.drawImageRegion(g, energyLineImage, 108,
                        248,
                        0,
                        energyLineImage.getHeight() / 3,
                        carGauge[carIndex][1] * 100 / 100,
                        energyLineImage.getHeight() / 3,
                        0);
                DataReader.drawImageRegion(g, energyLineImage, 108,
                        267,
                        0,
                        2 * energyLineImage.getHeight() / 3,
                        carGauge[carIndex][3] * 100 / 100,
                        energyLineImage.getHeight() / 3,
                        0);
                System.out.println(
                        new StringBuffer().append("carIndex=").append(carIndex)
                                .toString());

                // Paint-can bar: each colour shows its can, or frame 5 when none is held, with the
                // count right-aligned beside it and the marker over shopCursor.
                if (shopFlag) {
                    subSprite.paintAt(g, screenX, screenY, null);
                    for (i = 0; i < 5; i++) {
                        if (ownedItemCounts[i] == 0) {
                            detailSprite.setFrame(5);
                        } else {
                            detailSprite.setFrame(i);
                        }
                        detailSprite.paintAt(g, 92 + i * 28, 295, null);
                        DataReader.drawText(g, new StringBuffer().append("").append(ownedItemCounts[i]).toString(),
                                106 + i * 28,
                                295,
                                0xffffff,
                                24);
                    }
                    markerSprite.advance(true);
                    markerSprite.paintAt(g, 93 + shopCursor * 28, 295, null);
                }
                GameCanvas.drawHudRight(g);
                if (inMainMenu && sceneBusy) {
                    drawDialog(g);
                }
                break;

            case 6: // Item shop
                mainSprite.paintAt(g, screenX, screenY, null);
                drawShadowText(g, "商店", 40, 9, 0xffffff, 145544);
                sideSprite.paintAt(g, 200, 150, null);
                subSprite.paintAt(g, screenX, screenY, null);
                detailSprite.advance(true);
                if (equippedItems[0] != -1) {
                    auxSprite.paintAt(g, 180, 240, null);
                }
                if (equippedItems[1] != -1) {
                    extraSprite.paintAt(g, 208, 240, null);
                }

                // On an equipped slot, the price and text describe the equipped item; an empty
                // slot shows only the cursor.
                if (onEquippedSlots) {
                    if (equippedItems[equippedSlot] != -1) {
                        DataReader.drawText(g, new StringBuffer().append(itemCost).append("").toString(),
                                140,
                                172,
                                65430,
                                24);

                        DataReader.drawText(g, new StringBuffer().append("").append(money).toString(),
                                74,
                                260,
                                16765440,
                                17);

                        drawWrappedText(g,
                                new StringBuffer().append(itemName).append("：").append(itemDesc).toString(),
                                20,
                                195,
                                115,
                                55,
                                9623547);
                    }
                    detailSprite.paintAt(g, 181 + equippedSlot * 29, 240, null);
                } else {
                    // Grid cell for the cursor: column cursor % 4 and row cursor / 4, 32 pixels
                    // apart (% binds tighter than <<). Cursor 6 lands at (100, 90).
                    detailSprite.paintAt(g, 36 + (itemCursor % 4 << 5),
                            58 + (itemCursor / 4 << 5),
                            null);
                    DataReader.drawText(g, new StringBuffer().append(itemCost).append("").toString(),
                            140,
                            172,
                            65430,
                            24);
                    DataReader.drawText(g, new StringBuffer().append("").append(money).toString(),
                            74,
                            260,
                            16765440,
                            17);
                    drawWrappedText(g,
                            new StringBuffer().append(itemName).append("：").append(itemDesc).toString(),
                            20,
                            195,
                            115,
                            55,
                            9623547);
                }
                GameCanvas.drawHudRight(g);
                if (inMainMenu && sceneBusy) {
                    drawDialog(g);
                }
                break;

            case 7:
                mainSprite.paintAt(g, screenX, screenY, null);
                drawShadowText(g, "购买", 37, 285, 0xffffff, 145544);
                carSprite.paintAt(g, screenX, screenY, null);
                extraSprite.paintAt(g, screenX, screenY, null);
                subSprite.advance(true);
                subSprite.paintAt(g, screenX, screenY, null);

                // The car shop shows the price, the funds and the stat bars of the offered car's
                // group.
                int price = GameScreen.carPrice(shopCarId);
                int group = groupOfCar(shopCarId);
                DataReader.drawText(g, new StringBuffer().append(price).append("").toString(),
                        215,
                        182,
                        395417,
                        24);
                DataReader.drawText(g, new StringBuffer().append(money).append("").toString(),
                        130,
                        290,
                        16765440,
                        20);
                DataReader.drawImageRegion(g, energyLineImage, 108,
                        229,
                        0,
                        0,
                        carGauge[group][0] * 100 / 100,
                        energyLineImage.getHeight() / 3,
                        0);
                DataReader.drawImageRegion(g, energyLineImage, 108,
                        248,
                        0,
                        energyLineImage.getHeight() / 3,
                        carGauge[group][1] * 100 / 100,
                        energyLineImage.getHeight() / 3,
                        0);
                DataReader.drawImageRegion(g, energyLineImage, 108,
                        267,
                        0,
                        2 * energyLineImage.getHeight() / 3,
                        carGauge[group][3] * 100 / 100,
                        energyLineImage.getHeight() / 3,
                        0);
                GameCanvas.drawHudRight(g);
                System.out.println(
                        new StringBuffer().append("carID=").append(group).toString());
                break;

            case 8:
                paintMail(g);
                break;

            case 9:
                paintGallery(g);
                break;

            case 10:
                mainSprite.paintAt(g, screenX, screenY, null);
                subSprite.paintAt(g, screenX, screenY, null);
                detailSprite.setFrame(garageIndex);
                detailSprite.paintAt(g, screenX, screenY, null);

                // Arrow toward the entry's other placement, drawn when that placement is unlocked.
                if (carSubIndex == 0 && carPlacements[(garageIndex << 1) + 1] == 1) {
                    sideSprite.advance(true);
                    sideSprite.paintAt(g, screenX, screenY, null);
                }
                if (carSubIndex == 1 && carPlacements[garageIndex << 1] == 1) {
                    auxSprite.advance(true);
                    auxSprite.paintAt(g, screenX, screenY, null);
                }
                GameCanvas.drawHudRight(g);
                break;

            case 11:
                paintResume(g);
                break;

            case 12:
                paintRace(g);
                break;

            case 13:
                paintBet(g);
                break;

            case 14:
                mainSprite.paintAt(g, screenX, screenY, null);
                subSprite.paintAt(g, screenX, screenY, null);
                GameCanvas.drawHud(g);
                break;

            case 15:
                overlay.paintShop(g);
                break;

            case 16:
                // Closing screen: black fill, the picture centred at the top, then the text.
                DataReader.fillRect(g, 0, 0, 240, 320, 0);
                DataReader.drawImage(g, exitImage, DataReader.canvasWidth / 2 - exitImage.getWidth() / 2, 0, 0);
                DataReader.drawText(g, "更多精彩游戏", 120, 110, 0xffffff, 17);
                DataReader.drawText(g, "尽在游戏频道", 120, 130, 0xffffff, 17);
                DataReader.drawText(g, "wap.games.example", 120, 150, 0xffffff, 17);
                GameCanvas.drawHud(g);
                break;
        }

        // The message box is drawn last so that it covers every screen.
        if (dialogOpen) {
            GameScreen.drawMessageBox(g);
            GameCanvas.drawHud(g);
        }
    }

    /**
     * Scrolls the help text 12 pixels per press. Down works only while the lines overflow and the
     * offset is short of the total height minus 240.
     */
    private void handleScrollKey(int action) {
        switch (action) {
            case 0: // Up
                if (scrollOffset - 4 >= 0) {
                    scrollOffset -= 12;
                }
                break;
            case 2: // Down
                if (scrollLines.length > scrollMaxVisible &&
                        scrollOffset < scrollLines.length *
                        (DataReader.lineHeight + 2) - scrollViewHeight) {
                    scrollOffset += 12;
                }
                break;
            case 4: // FireKey
                GameCanvas.resetKeys();
                break;
            case 6: // BackKey
                scrollOffset = 0;
                setMenuState(previousMenuState);
                GameCanvas.resetKeys();
                break;
        }
    }

    /**
     * Draws the text once in the shadow colour, one pixel down and right, then on top in the main
     * colour, centred on x.
     */
    private static void drawShadowText(Graphics g, String text, int x, int y, int color, int shadowColor) {
        DataReader.drawText(g, text, x + 1, y + 1, shadowColor, 17);
        DataReader.drawText(g, text, x, y, color, 17);
    }

    /**
     * Map input. Up and down move the chooser cursor, the map marker among cells 2 to 5, and the
     * list cursor; left and right move the marker; fire starts a race or opens an entry; 5 toggles
     * the list; back closes layers or returns to the title.
     */
    private void handleMenuKey(int action) {
        switch (action) {
            case 0: // Up
                if (!dialogOpen && (!inMainMenu || !sceneBusy)) {
                    // The chooser cursor wraps over 0 to 2. The guided run pins it to 0, and entry
                    // 1 is skipped to 0 when no car is offered.
                    if (subMenu) {
                        cursorOption--;
                        if (inMainMenu) {
                            cursorOption = 0;
                            return;
                        }
                        if (cursorOption < 0) {
                            cursorOption = 2;
                        }
                        if (shopCarId == -1 && cursorOption == 1) {
                            cursorOption = 0;
                            return;
                        }
                    } else {
                        // From cells 3 to 5, up walks back to the nearest open cell and moves
                        // there only if it lies in 2 to 5; otherwise the marker does not move.
                        if (!mapOpen && carCell > 2 && carCell < 6 && carCell > 0) {
                            byte cellIndex = carCell;
                            do {
                                cellIndex--;
                                if (carCellIds[cellIndex] <= unlockedStage) {
                                    if (cellIndex > 1 && cellIndex < 6) {
                                        carCell = cellIndex;
                                    }
                                    break;
                                }
                            } while (cellIndex > 0);
                        }

                        // The list cursor moves within 5 to 8 outside story mode and within 0 to 4
                        // in it.
                        if (!storyMode) {
                            if (menuCursor > 5) {
                                menuCursor--;
                            }
                        } else if (menuCursor > 0) {
                            menuCursor--;
                        }
                        carSprite.setFrame(menuCursor);
                    }
                }
                break;
            case 1: // Right
                // Right works only outside the guided run with the list closed. From cells 0 to 2
                // or 6 it takes the next open cell; from 3 to 5 it only lands on cell 6 or 7.
                // Example: on cell 3 with stages up to 2 open, cell 5 (stage 1) is passed over and
                // cell 6 (stage 2) is taken.
                if (!dialogOpen && !subMenu && !inMainMenu && !mapOpen && carCell < 7) {
                    byte cellIndex = carCell;
                    do {
                        cellIndex++;
                        if (carCellIds[cellIndex] <= unlockedStage) {
                            if (carCell <= 2 || carCell >= 6) {
                                carCell = cellIndex;
                                break;
                            }
                            if (cellIndex > 5) {
                                carCell = cellIndex;
                                break;
                            }
                        }
                    } while (cellIndex < 7);
                }
                break;
            case 2: // Down
                if (!dialogOpen && (!inMainMenu || !sceneBusy)) {
                    if (subMenu) {
                        cursorOption++;
                        if (inMainMenu) {
                            cursorOption = 0;
                            return;
                        }
                        if (cursorOption > 2) {
                            cursorOption = 0;
                        }
                        if (shopCarId == -1 && cursorOption == 1) {
                            cursorOption = 0;
                            return;
                        }
                    } else {
                        // From cells 2 to 4, down walks forward to the next open cell, and moves
                        // there only if it lies in 2 to 5.
                        if (!mapOpen && carCell > 1 && carCell < 5 && carCell < 7) {
                            byte cellIndex = carCell;
                            do {
                                cellIndex++;
                                if (carCellIds[cellIndex] <= unlockedStage) {
                                    if (cellIndex > 1 && cellIndex < 6) {
                                        carCell = cellIndex;
                                    }
                                    break;
                                }
                            } while (cellIndex < 7);
                        }

                        if (!storyMode) {
                            if (menuCursor < 8) {
                                menuCursor++;
                            }
                        } else if (menuCursor < 4) {
                            menuCursor++;
                        }
                        carSprite.setFrame(menuCursor);
                    }
                }
                break;

            case 3: // Left
                // From cell 6, left goes straight to 3. From cells 0 to 2 or 7 it takes the
                // previous open cell; from 3 to 5 it only lands on cell 0 or 1.
                if (!dialogOpen && !subMenu && !inMainMenu && !mapOpen && carCell > 0) {
                    byte cellIndex = carCell;
                    if (carCell == 6) {
                        carCell = 3;
                    } else {
                        do {
                            cellIndex--;
                            if (carCellIds[cellIndex] <= unlockedStage) {
                                if (carCell <= 2 || carCell >= 6) {
                                    carCell = cellIndex;
                                    break;
                                }
                                if (cellIndex < 2) {
                                    carCell = cellIndex;
                                    break;
                                }
                            }
                        } while (cellIndex > 0);
                    }
                }
                break;

            case 4:
                // Fire while the training-drive prompt is current accepts it: stage 1, with model
                // 21 for racer 0, then canvas state 3.
                if (dialogOpen && inMainMenu && currentStageKey == 7) {
                    // accept the training drive
                    Session.levelIndex = 1;
                    joinCarStats[0][0] = 21;
                    canvas.setState(3);
                    dialogOpen = false;
                    dialogText = null;
                } else if (dialogOpen) {
                    dialogOpen = false;
                    dialogText = null;
                } else if (subMenu) {
                    subMenu = false;
                    if (cursorOption == 0) {
                        if (inMainMenu && currentStageKey != 4) {
                            return;
                        }
                        if (inMainMenu) {
                            sceneBusy = true;
                            sentenceCursor = 0;
                            GameScreen.startDialogSequence(0, 5, 0);
                        }
                        setMenuState((byte) 6); //ITEMSHOP
                    } else if (cursorOption == 1) {
                        setMenuState((byte) 7);
                    } else {
                        if (inMainMenu && currentStageKey != 4) {
                            return;
                        }
                        setMenuState((byte) 15);
                    }
                    cursorOption = 0;
                } else {
                    // A running dialogue takes fire first.
                    if (inMainMenu && sceneBusy) {
                        advanceDialog(stageKey, stageIndex);
                        return;
                    }
                    if (sceneBusy) {
                        advanceDialog(stageKey, stageIndex);
                        return;
                    }
                    // List closed: outside the guided run, the marker's stage becomes
                    // Session.levelIndex and the lobby opens; entering state 12 then sets raceMode
                    // itself.
                    if (!mapOpen) {
                        if (!inMainMenu) {
                            Session.levelIndex = carCellIds[carCell];
                            if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                                raceMode = 4;
                            } else {
                                raceMode = 0;
                            }

                            setMenuState((byte) 12); // RACE
                            GameCanvas.resetKeys();
                            return;
                        }
                    } else {
                        // Each entry has a story value and a guided-run value. In the guided run
                        // an entry opens only when currentStageKey matches it, and the entries
                        // leading to states 5, 8 and 9 then start their sequences.
                        switch (menuCursor) {
                            case 0:
                            case 5:
                                if (inMainMenu && currentStageKey != 2) {
                                    return;
                                }
                                if (inMainMenu) {
                                    sceneBusy = true;
                                    sentenceCursor = 0;
                                    GameScreen.startDialogSequence(0, 3, 0);
                                }
                                setMenuState((byte) 5); //MS
                                return;
                            case 1:
                            case 6:
                                if (inMainMenu && currentStageKey != 4) {
                                    return;
                                }
                                subMenu = true;
                                return;
                            case 2:
                            case 7:
                                if (inMainMenu && currentStageKey != 0) {
                                    return;
                                }
                                if (inMainMenu) {
                                    sceneBusy = true;
                                    sentenceCursor = 0;
                                    GameScreen.startDialogSequence(0, 1, 0);
                                }
                                setMenuState((byte) 8); //MAIL
                                return;
                            case 3:
                                if (inMainMenu && currentStageKey != 8) {
                                    return;
                                }
                                if (inMainMenu) {
                                    sceneBusy = true;
                                    sentenceCursor = 0;
                                    GameScreen.startDialogSequence(0, 9, 0);
                                }
                                setMenuState((byte) 9); //GALLERY
                                return;
                            case 4:
                            case 8:
                                // The record screen cannot be reached in the guided run.
                                if (!inMainMenu) {
                                    setMenuState((byte) 11); //RESUME
                                }
                                return;
                            default:
                                return;
                        }
                    }
                }
                break;

            case 5:
                // 5 toggles the list. Opening sets the cursor to the first entry of the current
                // range, or in the guided run to the entry the stage wants; only outside the
                // guided run can 5 close it.
                if (!dialogOpen && !subMenu) {
                    if (inMainMenu && sceneBusy) {
                        return;
                    }
                    if (!mapOpen) {
                        mapOpen = true;
                        if (!storyMode) {
                            menuCursor = 5;
                        } else {
                            menuCursor = 0;
                        }
                        if (inMainMenu) {
                            switch (currentStageKey) {
                                case 0:
                                    menuCursor = 7;
                                    break;
                                case 2:
                                    menuCursor = 5;
                                    break;
                                case 4:
                                    menuCursor = 6;
                                    break;
                                case 8:
                                    menuCursor = 3;
                                    break;
                            }
                        }
                        carSprite.setFrame(menuCursor);
                    } else if (!inMainMenu) {
                        mapOpen = false;
                        menuCursor = 0;
                        carSprite.setFrame(menuCursor);
                    }
                    return;
                }
                // With a box open or the chooser shown, 5 closes any box; while the training-drive
                // prompt is current, it also starts the drive as fire does.
                if (inMainMenu && currentStageKey == 7) {
                    Session.levelIndex = 1;
                    joinCarStats[0][0] = 21;
                    canvas.setState(3);
                }
                dialogOpen = false;
                dialogText = null;
                break;

            case 6: // BackKey
                if (dialogOpen) {
                    // Back on the training-drive prompt declines it and ends the guided run: story
                    // mode is turned on, placement 0 is opened, and progress is saved.
                    if (inMainMenu && currentStageKey == 7) {
                        // decline the training drive
                        inMainMenu = false;
                        storyMode = true;
                        dialogOpen = false;
                        dialogText = null;
                        sceneBusy = false;
                        freshStart = false;
                        currentStageKey = 10;
                        unlockedList.addElement(new Short((short) 0));
                        Session.saveProgress();
                    }
                } else if (subMenu) {
                    cursorOption = 0;
                    subMenu = false;
                } else if (!inMainMenu) {
                    // Back closes the list first; otherwise it returns to the title with the map
                    // shift reset.
                    if (mapOpen) {
                        mapOpen = false;
                        menuCursor = 0;
                        carSprite.setFrame(menuCursor);
                    } else {
                        menuCursor = 0;
                        sceneOffsetX = 40;
                        setMenuState((byte) 0);
                    }
                }
                break;
        }
    }

    /**
     * Draws the dialogue box: the speaker frame when dialogVoice is set, the box sprite, then up
     * to two lines of the current page from y 274. It needs handle step 80 and a started sequence.
     */
    public static void drawDialog(Graphics g) {
        if (dialogVoice != -1) {
            stageSprite.paintAt(g, 160, 267, null);
        }
        backgroundSprite.paintAt(g, screenX, screenY, null);

        if (sentenceLines.length <= 2) {
            for (int i = 0; i < sentenceLines.length; i++) {
                DataReader.drawText(g, sentenceLines[i],
                        15,
                        274 + DataReader.font.getHeight() * i,
                        0xffffff,
                        0);
            }
            return;
        }
        // two lines per page
        if (sentenceLines.length / 2 == sentencePage && (sentencePage << 1) + 2 > sentenceLines.length) {
            for (int i = sentencePage << 1; i < sentenceLines.length; i++) {
                DataReader.drawText(g, sentenceLines[i],
                        15,
                        274 + DataReader.font.getHeight() * (i % 2),
                        0xffffff,
                        0);
            }
            return;
        }
        for (int i = sentencePage << 1;
             i < 2 + (sentencePage << 1); i++) {
            DataReader.drawText(g, sentenceLines[i],
                    15,
                    274 + DataReader.font.getHeight() * (i % 2),
                    0xffffff,
                    0);
        }
    }

    /**
     * Moves the running sequence forward one page. Before the last sentence, text of up to two
     * lines, or a page past the last, starts the next sentence. On the last sentence the sequence
     * ends once the page count is passed, then runs the end actions. Example: a last sentence of 5
     * lines (3 pages) ends on the third press.
     */
    public static void advanceDialog(int scene, int stage) {
        ScriptBlock block = gameResources.scripts.getBlock(scene, stage);
        int lastSentence = block.actions.length - 1;
        System.out.println(new StringBuffer().append("curSentence=").append(sentenceCursor).append(", sentenceLength=")
                .append(lastSentence).toString());
        if (sentenceCursor < lastSentence) {
            if (sentenceLines.length <= 2 || ++sentencePage >= sentenceHalfCount) {
                startDialogSequence(scene, stage, ++sentenceCursor);
            }
        } else if (sentenceCursor != lastSentence || sentenceHalfCount < sentenceLines.length / 2
                || ++sentencePage >= sentenceHalfCount) {
            sceneBusy = false;
            // Sequence 0/10 finishes the guided run. Sequence 0/6 opens the training-drive prompt
            // and sets currentStageKey to 7, so the map handlers treat the box as that prompt.
            if (scene == 0 && stage == 10) {
                inMainMenu = false;
                freshStart = false;
                Session.saveProgress();
            } else if (scene == 0 && stage == 6) {
                currentStageKey = 7;
                dialogOpen = true;
                dialogText = "是否进入培训试驾？|是                           否";
                setDialogText("是否进入培训试驾？|是                           否");
            }
            // After a race-start sequence: marks story flag 0, opens placement 2 and saves.
            if (Session.showHelp) {
                Session.showHelp = false;
                achievementFlags[0] = 1;
                if (carPlacements[2] != 1) {
                    carPlacements[2] = 1;
                    unlockedList.addElement(new Short((short) 2));
                }
                Session.saveProgress();
            }
            // When Session.showDialog is set, the bet is cleared and Session.exitGame(4) runs.
            if (Session.showDialog) {
                Session.showDialog = false;
                betOpen = false;
                Session.exitGame((byte) 4);
            }
        }
    }

    /**
     * Paint-garage input: left and right switch cars or move the paint cursor, fire repaints or
     * chooses the car, 5 opens the paint bar or confirms, and back closes or leaves.
     */
    private void handleGarageKey(int action) {
        // Counts filled slots to decide whether the switch arrows are shown.
        byte ownedCount = 0;
        for (int i = 0; i < carSlots.length; i++) {
            if (carSlots[i] != -1) {
                ownedCount++;
            }
        }
        if (ownedCount > 1) {
            multiCarOwned = true;
        }
        switch (action) {
            case 1: // Right
                if (!dialogOpen && (!inMainMenu || !sceneBusy)) {
                    if (shopFlag) {
                        // With the paint bar open, the cursor moves and clamps to 0..4.
                        shopCursor = ++shopCursor > 4 ? (short) 4 : shopCursor;
                        break;
                    }
                    // Moves to the next filled slot, wrapping to 0 when the next slot is empty or
                    // carIndex is 5.
                    if (carIndex < 5 && carSlots[carIndex + 1] != -1) {
                        carIndex++;
                    } else {
                        carIndex = 0;
                    }
                    if (carSprite != null) {
                        carSprite.release();
                        carSprite = null;
                    }
                    // The car sprite id is the slot's car id; both frames follow the slot index.
                    carSprite = new Sprite(gameResources, (int) carSlots[carIndex]);
                    carSprite.setFrame(carIndex);
                    extraSprite.setFrame(carIndex);
                }
                break;
            case 3: // Left
                if (!dialogOpen && (!inMainMenu || !sceneBusy)) {
                    if (shopFlag) {
                        shopCursor = --shopCursor < 0 ? (short) 0 : shopCursor;
                        break;
                    }
                    // From slot 0, the search runs from slot 5 down to 1 for the last filled slot;
                    // if none is filled, carIndex stays 0.
                    if (carIndex <= 0) {
                        int slot = 5;
                        do {
                            if (carSlots[slot] != -1) {
                                carIndex = (byte) slot;
                                break;
                            }
                        } while (--slot != 0);
                    } else {
                        carIndex--;
                    }
                    if (carSprite != null) {
                        carSprite.release();
                        carSprite = null;
                    }
                    carSprite = new Sprite(gameResources, (int) carSlots[carIndex]);
                    carSprite.setFrame(carIndex);
                    extraSprite.setFrame(carIndex);
                }
                break;
            case 4:
                if (dialogOpen) {
                    dialogOpen = false;
                    dialogText = null;
                    break;
                }
                if (inMainMenu && sceneBusy) {
                    advanceDialog(0, 3);
                    break;
                }
                if (shopFlag) {
                    // A repaint needs a can of that colour and a car not already in it. The lists
                    // hold the car ids in each colour column of carColorIdsByGroup.
                    if (ownedItemCounts[shopCursor] > 0) {
                        boolean sameColor = false;
                        short slotCar = carSlots[carIndex];
                        switch (shopCursor) {
                            case 0:
                                if (slotCar == 6 || slotCar == 16 || slotCar == 21 || slotCar == 11
                                        || slotCar == 26 || slotCar == 0) {
                                    sameColor = true;
                                }
                                break;
                            case 1:
                                if (slotCar == 8 || slotCar == 18 || slotCar == 23 || slotCar == 13
                                        || slotCar == 28 || slotCar == 2) {
                                    sameColor = true;
                                }
                                break;
                            case 2:
                                if (slotCar == 7 || slotCar == 17 || slotCar == 22 || slotCar == 12
                                        || slotCar == 27 || slotCar == 3) {
                                    sameColor = true;
                                }
                                break;
                            case 3:
                                if (slotCar == 9 || slotCar == 19 || slotCar == 24 || slotCar == 14
                                        || slotCar == 29 || slotCar == 5) {
                                    sameColor = true;
                                }
                                break;
                            case 4:
                                if (slotCar == 10 || slotCar == 20 || slotCar == 25 || slotCar == 15
                                        || slotCar == 30 || slotCar == 4) {
                                    sameColor = true;
                                }
                                break;
                        }
                        if (sameColor) {
                            dialogOpen = true;
                            dialogText = new StringBuffer().append("对不起!当前车已经是")
                                    .append(colorLabels[shopCursor]).append("色。").toString();
                            setDialogText(dialogText);
                            break;
                        }
                        // Uses up a can, records the colour for the slot, and swaps the slot's car
                        // for the car in the same row and the new colour.
                        ownedItemCounts[shopCursor]--;
                        ownedItemLevels[carIndex] = shopCursor;
                        if (carSprite != null) {
                            carSprite.release();
                            carSprite = null;
                        }
                        carSprite = new Sprite(gameResources, (int) carColorIdsByGroup[carIndex][ownedItemLevels[carIndex]]);
                        carSprite.setFrame(carIndex);
                        carSlots[carIndex] = carColorIdsByGroup[carIndex][ownedItemLevels[carIndex]];
                        // Model groups are the rows of carColorIdTable written as ranges. When the
                        // repainted car's group matches, selectedCarId moves to the new colour's
                        // model. Example: slot 1 holding car 6, painted with cursor 1, becomes car
                        // 8, and a selected model 35 becomes 37.
                        short model = selectedCarId;
                        int modelGroup = model >= 0 && model <= 4 ? 0
                                : model >= 35 && model <= 39 ? 1
                                : model >= 25 && model <= 29 ? 2
                                : model >= 30 && model <= 34 ? 3
                                : model >= 15 && model <= 19 ? 4
                                : model >= 20 && model <= 24 ? 5 : -1;
                        if (groupOfCar(carSlots[carIndex]) == modelGroup) {
                            for (int i = 0; i < carColorIdsByGroup.length; i++) {
                                for (int j = 0; j < carColorIdsByGroup[i].length; j++) {
                                    if (carColorIdsByGroup[i][j] == carSlots[carIndex]) {
                                        selectedCarId = carColorIdTable[i][j];
                                        break;
                                    }
                                }
                            }
                        }
                        paintJobCount++;
                        break;
                    }
                    dialogOpen = true;
                    dialogText = new StringBuffer().append("对不起当前没有").append(colorLabels[shopCursor])
                            .append("色的油漆刷，如果您需要，可以到商店购买！").toString();
                    setDialogText(dialogText);
                    break;
                }
                // Fire without the paint bar chooses this slot's car for racing and names it in a
                // box.
                dialogOpen = true;
                dialogText = new StringBuffer().append("当前用车为：").append(carBrandNames[carIndex]).toString();
                setDialogText(dialogText);
                for (int i = 0; i < carColorIdsByGroup.length; i++) {
                    for (int j = 0; j < carColorIdsByGroup[i].length; j++) {
                        if (carColorIdsByGroup[i][j] == carSlots[carIndex]) {
                            selectedCarId = carColorIdTable[i][j];
                            break;
                        }
                    }
                }
                break;
            case 5:
                if (dialogOpen) {
                    // Closing the car-choice box (its text starts with that message's fixed
                    // prefix) outside a fresh start saves and returns.
                    if (dialogText.startsWith("当前用车为") && !freshStart) {
                        shopCursor = 0;
                        Session.saveProgress();
                        setMenuState(previousMenuState);
                    }
                    dialogOpen = false;
                    dialogText = null;
                    break;
                }
                // Otherwise 5 opens the paint bar, except during a guided dialogue.
                if (inMainMenu && sceneBusy || shopFlag) {
                    break;
                }
                shopFlag = true;
                break;
            case 6:
                if (dialogOpen) {
                    dialogOpen = false;
                    dialogText = null;
                    break;
                }
                if (inMainMenu && sceneBusy) {
                    break;
                }
                if (shopFlag) {
                    shopFlag = false;
                    shopCursor = 0;
                    break;
                }
                // Leaving during the guided run starts sequence 0/4.
                if (inMainMenu && !sceneBusy) {
                    sceneBusy = true;
                    sentenceCursor = 0;
                    mapOpen = false;
                    GameScreen.startDialogSequence(0, 4, 0);
                }
                shopCursor = 0;
                Session.saveProgress();
                setMenuState(previousMenuState);
                break;
        }
        GameCanvas.resetKeys();
    }

    /**
     * Car-shop input: the first fire asks for confirmation, and the second buys if money covers
     * the price; back closes the box or leaves. A purchase, like back, falls through to returning
     * to the previous screen, while a refusal keeps the shop open.
     */
    private void handleBuyKey(int action) {
        switch (action) {
            case 4:
            case 5:
                if (dialogOpen) {
                    if (money - carPrice(shopCarId) >= 0) {
                        dialogOpen = false;
                        dialogText = null;
                        money -= carPrice(shopCarId);
                        // The car goes into the first empty garage slot.
                        for (int i = 0; i < carSlots.length; i++) {
                            if (carSlots[i] == -1) {
                                carSlots[i] = shopCarId;
                                break;
                            }
                        }
                        totalPurchases += carPrice(shopCarId);
                        if (totalPurchases > 20000000 && carPlacements[1] != 1) {
                            carPlacements[1] = 1;
                            unlockedList.addElement(new Short((short) 1));
                        }
                        shopCarId = -1;
                        shopCounter = 0;
                        Session.saveProgress();
                        break;
                    }
                    dialogOpen = true;
                    dialogText = "对不起！您的钱不够啦？";
                    setDialogText("对不起！您的钱不够啦？");
                    return;
                }
                dialogOpen = true;
                dialogText = "确定购买？|是          否";
                setDialogText("确定购买？|是          否");
                return;
            case 6:
                if (dialogOpen) {
                    dialogOpen = false;
                    dialogText = null;
                    return;
                }
                break;
            default:
                return;
        }
        setMenuState(previousMenuState);
    }

    /**
     * Prices of the six cars the shop offers; any other id costs 0.
     */
    private static int carPrice(short carId) {
        int price = 0;
        switch (carId) {
            case 0:
                price = 365999;
                break;
            case 6:
                price = 659999;
                break;
            case 13:
                price = 1479999;
                break;
            case 20:
                price = 2257999;
                break;
            case 22:
                price = 4379999;
                break;
            case 29:
                price = 9999999;
                break;
        }
        return price;
    }

    /**
     * Position of an item id in itemIdList: ids 24 to 31 give 0 to 7, and any other id gives 0.
     */
    private static int itemSlotOf(short itemId) {
        int slot = 0;
        switch (itemId) {
            case 24:
                slot = 0;
                break;
            case 25:
                slot = 1;
                break;
            case 26:
                slot = 2;
                break;
            case 27:
                slot = 3;
                break;
            case 28:
                slot = 4;
                break;
            case 29:
                slot = 5;
                break;
            case 30:
                slot = 6;
                break;
            case 31:
                slot = 7;
                break;
        }
        return slot;
    }

    /**
     * Refreshes itemName, itemCost and itemDesc. Grid cursors above 8 all read row 8, so the five
     * paint cans share one entry. On an empty equipped slot the fields keep their previous values.
     */
    private void updateSelection() {
        if (!onEquippedSlots) {
            itemName = gameResources.properties.getProperty(2, itemCursor > 8 ? 8 : itemCursor).getString(0);
            itemCost = gameResources.properties.getProperty(2, itemCursor > 8 ? 8 : itemCursor).getInt(1);
            itemDesc = gameResources.properties.getProperty(2, itemCursor > 8 ? 8 : itemCursor).getString(2);
            return;
        }
        if (equippedItems[equippedSlot] != -1) {
            itemName = gameResources.properties.getProperty(2, itemSlotOf(equippedItems[equippedSlot])).getString(0);
            itemCost = gameResources.properties.getProperty(2, itemSlotOf(equippedItems[equippedSlot])).getInt(1);
            itemDesc = gameResources.properties.getProperty(2, itemSlotOf(equippedItems[equippedSlot])).getString(2);
        }
    }

    /**
     * Draws the mail screen: the icon, five list rows, the body with its scrollbar, the guided
     * dialogue, and arrows when more rows exist.
     */
    private void paintMail(Graphics g) {
        mainSprite.paintAt(g, screenX, screenY, null);
        drawShadowText(g, "邮件", 40, 9, 0xffffff, 145544);
        // The event mail has no icon.
        if (mailCodes[mailPage + mailPageOffset] != 9 && detailSprite != null) {
            detailSprite.paintAt(g, 40, 150, null);
        }
        drawFrame(g, 10, 180, 220, 130, 10, 10);
        for (int i = 0; i < 5; i++) {
            // Row frames: 1 for highlighted, 2 for empty, 0 for a filled row.
            if (mailPage == i) {
                subSprite.setFrame(1);
            } else if (mailCodes[i + mailPageOffset] == 0) {
                subSprite.setFrame(2);
            } else {
                subSprite.setFrame(0);
            }
            subSprite.paintAt(g, 160, 60 + i * 25, null);
            if (mailCodes[i + mailPageOffset] != 0) {
                DataReader.drawText(g, gameResources.properties.getProperty(0, mailCodes[i + mailPageOffset] - 1).getString(1),
                        160, 51 + i * 25, 0xffffff, 17);
                // A star marks an unread mail.
                if (unreadMailList.contains(new Short((short) (mailCodes[i + mailPageOffset] - 1)))) {
                    starSprite.advance(true);
                    starSprite.paintAt(g, 215, 60 + i * 25, null);
                }
            }
        }
        if (mailLineList != null) {
            for (int i = 0; i < mailLineList.length; i++) {
                DataReader.drawTextClipped(g, mailLineList[i], 18,
                        188 + DataReader.font.getHeight() * i - mailScrollOffset, 9623547, 0, clipRect);
            }
            // Scrollbar for bodies longer than the area: thumb position and length are scaled to
            // 120 pixels, with 14400 being 120 times 120. Example: 20 lines of 16 pixels total
            // 320, giving a thumb 45 long.
            if (mailLineList.length > clipRect[3] / DataReader.font.getHeight()) {
                DataReader.drawLine(g, 220, 187, 220, 305, 0xffffff);
                DataReader.fillRect(g, 219, 187 + mailScrollOffset * 120 / (mailLineList.length * DataReader.font.getHeight()), 3,
                        14400 / (mailLineList.length * DataReader.font.getHeight()), 0xff00);
            }
        }
        GameCanvas.drawHudRight(g);
        if (inMainMenu && sceneBusy) {
            drawDialog(g);
        }
        // Up arrow when the window has moved down; down arrow when entries exist beyond the
        // visible five.
        if (mailPageOffset > 0) {
            sideSprite.advance(true);
            sideSprite.paintAt(g, 160, 40, null);
        }
        if (mailPage < 4 && mailCodes[5] != 0 && mailPageOffset == 0
                || mailPageOffset + 5 < mailCodes.length && mailCodes[mailPageOffset + 5] != 0) {
            auxSprite.advance(true);
            auxSprite.paintAt(g, 160, 180, null);
        }
    }

    /**
     * Chooses the icon sprite for the selected mail code. Codes outside the listed ranges, such as
     * 9, leave no icon.
     */
    private void updateMailIcon() {
        if (detailSprite != null) {
            detailSprite.release();
            detailSprite = null;
        }
        short code = mailCodes[mailPage + mailPageOffset];
        if (code > 0 && code <= 8 || code == 19 || code == 20) {
            detailSprite = new Sprite(gameResources, menuIconIds[8]);
            detailSprite.setFrame(0);
            return;
        }
        if (code >= 10 && code <= 12) {
            detailSprite = new Sprite(gameResources, menuIconIds[2]);
            detailSprite.setFrame(0);
            return;
        }
        if (code == 13 || code == 14) {
            detailSprite = new Sprite(gameResources, menuIconIds[0]);
            detailSprite.setFrame(0);
            return;
        }
        if (code == 15 || code == 16) {
            detailSprite = new Sprite(gameResources, menuIconIds[6]);
            detailSprite.setFrame(0);
            return;
        }
        if (code == 17 || code == 18) {
            detailSprite = new Sprite(gameResources, menuIconIds[4]);
            detailSprite.setFrame(0);
        }
    }

    /**
     * Rounded panel: three outlines in the message-box colours with the last one repeated, then a
     * filled interior, each one pixel inside the previous.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        DataReader.drawRoundRect(g, x, y, width, height, 10, 10, 12949);
        DataReader.drawRoundRect(g, x + 1, y + 1, width - 2, height - 2, 10, 10, 279717);
        DataReader.drawRoundRect(g, x + 2, y + 2, width - 4, height - 4, 10, 10, 24006);
        DataReader.drawRoundRect(g, x + 3, y + 3, width - 6, height - 6, 10, 10, 24006);
        DataReader.fillRoundRect(g, x + 4, y + 4, width - 8, height - 8, 10, 10, 724048);
    }

    /**
     * Gallery: five entries, shown with greyed frame i + 5 when both placements are locked; info
     * and picture for the selection when it has a placement; stars for new placements.
     */
    private void paintGallery(Graphics g) {
        mainSprite.advance(true);
        mainSprite.paintAt(g, screenX, screenY, null);
        drawShadowText(g, "图鉴", 40, 9, 0xffffff, 145544);
        for (int i = 0; i < 5; i++) {
            if (carPlacements[i << 1] == -1 && carPlacements[(i << 1) + 1] == -1) {
                subSprite.setFrame(i + 5);
            } else {
                subSprite.setFrame(i);
            }
            subSprite.paintAt(g, screenX, screenY, null);
        }
        if (carPlacements[garageIndex << 1] != -1 || carPlacements[(garageIndex << 1) + 1] != -1) {
            // Fields 0 and 3 share the first row, fields 1 and 2 the second, and field 4 the
            // third.
            String[] info = DataReader.splitText(carInfoTexts[garageIndex], '|');
            DataReader.drawText(g, info[0], 20, 250, 9623547, 0);
            DataReader.drawText(g, info[3], 110, 250, 9623547, 0);
            DataReader.drawText(g, info[1], 20, 250 + DataReader.font.getHeight(), 9623547, 0);
            DataReader.drawText(g, info[2], 110, 250 + DataReader.font.getHeight(), 9623547, 0);
            DataReader.drawText(g, info[4], 20, 250 + (DataReader.font.getHeight() << 1), 9623547, 0);
            detailSprite.setFrame(garageIndex);
            detailSprite.paintAt(g, screenX, screenY, null);
        }
        GameCanvas.drawHud(g);
        if (inMainMenu && sceneBusy) {
            drawDialog(g);
        }
        starSprite.advance(true);
        // Each pair of placements lights its entry's star position.
        if (unlockedList.contains(new Short((short) 0)) || unlockedList.contains(new Short((short) 1))) {
            starSprite.paintAt(g, 120, 75, null);
        }
        if (unlockedList.contains(new Short((short) 2)) || unlockedList.contains(new Short((short) 3))) {
            starSprite.paintAt(g, 180, 115, null);
        }
        if (unlockedList.contains(new Short((short) 4)) || unlockedList.contains(new Short((short) 5))) {
            starSprite.paintAt(g, 165, 182, null);
        }
        if (unlockedList.contains(new Short((short) 6)) || unlockedList.contains(new Short((short) 7))) {
            starSprite.paintAt(g, 79, 182, null);
        }
        if (unlockedList.contains(new Short((short) 8)) || unlockedList.contains(new Short((short) 9))) {
            starSprite.paintAt(g, 62, 115, null);
        }
    }

    /**
     * Reads the header, cost and body of the selected achievement from property table 1 and wraps
     * the body to 210 pixels.
     */
    private void loadResume() {
        resumeHeader = gameResources.properties.getProperty(1, resumeIndex).getString(0);
        resumeCost = gameResources.properties.getProperty(1, resumeIndex).getInt(1);
        resumeBody = gameResources.properties.getProperty(1, resumeIndex).getString(2);
        resumeLines = DataReader.wrapText(resumeBody, '|', 210);
    }

    /**
     * Record screen: counters, the achievement grid, and the selected entry's text.
     */
    private void paintResume(Graphics g) {
        mainSprite.paintAt(g, screenX, screenY, null);
        drawShadowText(g, "履历", 40, 9, 0xffffff, 145544);
        drawFrame(g, 10, 220, 220, 90, 10, 10);
        DataReader.drawText(g, new StringBuffer().append("").append(raceCount).toString(), 152, 40, 0xffffff, 17);
        DataReader.drawText(g, new StringBuffer().append("").append(overtakeTotal).toString(), 152, 64, 0xffffff, 17);
        DataReader.drawText(g, new StringBuffer().append("").append(paintJobCount).toString(), 152, 88, 0xffffff, 17);
        DataReader.drawText(g, new StringBuffer().append("").append(pendingReward).toString(), 152, 112, 0xffffff, 17);
        // Rows of 9, 9 and 7 icons, 25 pixels apart; earned ones show frame index, others frame
        // 25.
        for (int i = 0; i < 9; i++) {
            if (achievementsDone[i] == 0) {
                subSprite.setFrame(25);
                subSprite.paintAt(g, 20 + i * 25, 150, null);
            } else {
                subSprite.setFrame(i);
                subSprite.paintAt(g, 20 + i * 25, 150, null);
            }
            if (achievementsDone[i + 9] == 0) {
                subSprite.setFrame(25);
                subSprite.paintAt(g, 20 + i * 25, 175, null);
            } else {
                subSprite.setFrame(i + 9);
                subSprite.paintAt(g, 20 + i * 25, 175, null);
            }
        }
        for (int i = 0; i < 7; i++) {
            if (achievementsDone[i + 18] == 0) {
                subSprite.setFrame(25);
                subSprite.paintAt(g, 20 + i * 25, 200, null);
            } else {
                subSprite.setFrame(i + 18);
                subSprite.paintAt(g, 20 + i * 25, 200, null);
            }
        }
        detailSprite.advance(true);
        // The cursor follows the same grid: index 20 sits in column 2, row 2, at (70, 200).
        detailSprite.paintAt(g, 20 + resumeIndex % 9 * 25, 150 + resumeIndex / 9 * 25, null);
        DataReader.drawText(g, resumeHeader, 20, 230, 9623547, 0);
        DataReader.drawText(g, new StringBuffer().append("").append(resumeCost).toString(), 200, 230, 9623547, 24);
        if (resumeHeader != null && resumeBody != null) {
            for (int i = 0; i < resumeLines.length; i++) {
                DataReader.drawText(g, resumeLines[i], 20,
                        230 + DataReader.font.getHeight() + i * DataReader.font.getHeight(), 9623547, 0);
            }
        }
        GameCanvas.drawHudRight(g);
    }

    /**
     * Lobby input: up and down move the selection or switch cars in the car-change panel; right
     * opens the panel and left closes it; fire acts on raceMode; back asks about a placed bet or
     * returns to the map.
     */
    private void handleRaceKey(int action) {
        byte ownedCount = 0;
        for (int i = 0; i < carSlots.length; i++) {
            if (carSlots[i] != -1) {
                ownedCount++;
            }
        }
        if (ownedCount > 1) {
            multiCarOwned = true;
        }
        scrollerA.advance(0, 16);
        scrollerB.advance(0, 16);
        switch (action) {
            case 0:
                if (!dialogOpen) {
                    // The selection clamps to 2..4 on the event cell and to 0..1 elsewhere.
                    if (raceMode != 5 && raceMode != 6) {
                        if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                            raceMode = --raceMode < 2 ? (byte) 2 : raceMode;
                            break;
                        }
                        raceMode = --raceMode < 0 ? (byte) 0 : raceMode;
                        break;
                    }
                    // In the car-change panel, the car switches the same way as in the paint
                    // garage, and the selected model follows the slot's car.
                    if (raceCarIndex <= 0) {
                        int slot = 5;
                        do {
                            if (carSlots[slot] != -1) {
                                raceCarIndex = (byte) slot;
                                break;
                            }
                        } while (--slot != 0);
                    } else {
                        raceCarIndex--;
                    }
                    if (auxSprite != null) {
                        auxSprite.release();
                        auxSprite = null;
                    }
                    auxSprite = new Sprite(Session.sceneFile, (int) modelIdOf(carSlots[raceCarIndex]));
                    auxSprite.setFrame(9);
                    selectedCarId = modelIdOf(carSlots[raceCarIndex]);
                }
                break;
            case 1:
                // Right opens the car-change panel, as 5 on the event cell and 6 elsewhere; left
                // restores the default entry.
                if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                    raceMode = 5;
                    break;
                }
                raceMode = 6;
                break;
            case 2:
                if (!dialogOpen) {
                    if (raceMode != 5 && raceMode != 6) {
                        if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                            raceMode = ++raceMode > 4 ? (byte) 4 : raceMode;
                            break;
                        }
                        raceMode = ++raceMode > 1 ? (byte) 1 : raceMode;
                        break;
                    }
                    if (raceCarIndex < 5 && carSlots[raceCarIndex + 1] != -1) {
                        raceCarIndex++;
                    } else {
                        raceCarIndex = 0;
                    }
                    if (auxSprite != null) {
                        auxSprite.release();
                        auxSprite = null;
                    }
                    auxSprite = new Sprite(Session.sceneFile, (int) modelIdOf(carSlots[raceCarIndex]));
                    auxSprite.setFrame(9);
                    selectedCarId = modelIdOf(carSlots[raceCarIndex]);
                }
                break;
            case 3:
                if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                    raceMode = 2;
                    break;
                }
                raceMode = 0;
                break;
            case 4:
            case 5:
                // An open box here is the abandon-bet question: confirming drops the bet, clears
                // the event on its cell and returns to the map.
                if (dialogOpen) {
                    betOpen = false;
                    dialogOpen = false;
                    dialogText = null;
                    if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                        raceMode = 2;
                        carOrderIndex = -1;
                    } else {
                        raceMode = 0;
                    }
                    setMenuState((byte) 4);
                    break;
                }
                switch (raceMode) {
                    case 0:
                    case 2:
                        // Racing: the player's racer takes the selected model, then pre-race
                        // sequences and unlocks run. Each startDialogSequence call replaces the
                        // sequence state, so when several conditions hold, the last one started is
                        // shown, and Session.showHelp makes advanceDialog's end open placement 2.
                        joinCarStats[joinCarIndex][0] = selectedCarId;
                        if (rivalId == 1) {
                            sentenceCursor = 0;
                            startDialogSequence(2, 0, 0);
                            Session.showHelp = true;
                        }
                        if (rivalId == 2) {
                            sentenceCursor = 0;
                            startDialogSequence(2, 1, 0);
                            Session.showHelp = true;
                        }
                        if (rivalId == 3) {
                            sentenceCursor = 0;
                            startDialogSequence(2, 2, 0);
                            Session.showHelp = true;
                        }
                        if (achievementFlags[0] == -1 && Session.levelIndex == 3) {
                            sentenceCursor = 0;
                            startDialogSequence(3, 0, 0);
                            Session.showHelp = true;
                            if (carPlacements[2] != 1) {
                                carPlacements[2] = 1;
                                unlockedList.addElement(new Short((short) 2));
                            }
                        }
                        if (carLevels[5] == 1 && Session.levelIndex == 5 && carPlacements[4] != 1) {
                            carPlacements[4] = 1;
                            unlockedList.addElement(new Short((short) 4));
                        }
                        if (overtakeTotal > 50 && Session.levelIndex == 3 && carPlacements[3] != 1) {
                            carPlacements[3] = 1;
                            unlockedList.addElement(new Short((short) 3));
                        }
                        if (achievementFlags[1] == -1 && Session.levelIndex == 3 && carPlacements[3] == 1) {
                            sentenceCursor = 0;
                            startDialogSequence(3, 1, 0);
                            Session.showHelp = true;
                            achievementFlags[1] = 1;
                        }
                        if (achievementFlags[2] == -1 && Session.levelIndex == 5) {
                            sentenceCursor = 0;
                            startDialogSequence(3, 2, 0);
                            Session.showHelp = true;
                            achievementFlags[2] = 1;
                        }
                        if (achievementFlags[3] == -1 && Session.levelIndex == 5 && carPlacements[4] == 1) {
                            sentenceCursor = 0;
                            startDialogSequence(3, 3, 0);
                            Session.showHelp = true;
                            achievementFlags[3] = 1;
                        }
                        if (achievementFlags[5] == -1 && rivalId == 3) {
                            sentenceCursor = 0;
                            startDialogSequence(3, 5, 0);
                            Session.showHelp = true;
                            achievementFlags[5] = 1;
                        }
                        // Racing the highlighted stage clears the highlight.
                        if (highlightedStage == Session.levelIndex) {
                            highlightedStage = -1;
                        }
                        canvas.setState(3);
                        GameCanvas.resetKeys();
                        return;
                    case 1:
                    case 4:
                        // Leaving gives up the event and the bet.
                        if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                            carOrderIndex = -1;
                        }
                        betOpen = false;
                        setMenuState((byte) 4);
                        GameCanvas.resetKeys();
                        return;
                    case 3:
                        setMenuState((byte) 13);
                        GameCanvas.resetKeys();
                        return;
                    default:
                        GameCanvas.resetKeys();
                        return;
                }
            case 6:
                if (dialogOpen) {
                    dialogOpen = false;
                    dialogText = null;
                    break;
                }
                // Back with a bet placed asks before abandoning it.
                if (betOpen) {
                    dialogOpen = true;
                    dialogText = "你要放弃下注?";
                    setDialogText("你要放弃下注?");
                    break;
                }
                if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
                    raceMode = 2;
                    carOrderIndex = -1;
                } else {
                    raceMode = 0;
                }
                setMenuState((byte) 4);
                break;
        }
        GameCanvas.resetKeys();
    }

    /**
     * Returns the model id at the same table position as the car id, or -1.
     */
    private short modelIdOf(short carId) {
        short model = -1;
        for (int i = 0; i < carColorIdsByGroup.length; i++) {
            for (int j = 0; j < carColorIdsByGroup[i].length; j++) {
                if (carColorIdsByGroup[i][j] == carId) {
                    model = carColorIdTable[i][j];
                    break;
                }
            }
        }
        return model;
    }

    /**
     * Returns the car id at the same table position as the model id, or -1.
     */
    private short carIdOf(short modelId) {
        short carId = -1;
        for (int i = 0; i < carColorIdTable.length; i++) {
            for (int j = 0; j < carColorIdTable[i].length; j++) {
                if (carColorIdTable[i][j] == modelId) {
                    carId = carColorIdsByGroup[i][j];
                    break;
                }
            }
        }
        return carId;
    }

    /**
     * Lobby drawing: backdrop images are tiled three times when narrower than 240, with the sky's
     * bottom at y 150; then the sprites and the four labels, with the selected label moved right
     * and recoloured.
     */
    private void paintRace(Graphics g) {
        if (Session.groundImage.getWidth() < 240) {
            for (int i = 0; i < 3; i++) {
                DataReader.drawImage(g, Session.groundImage, i * Session.groundImage.getWidth(), 0, 0);
            }
        } else {
            DataReader.drawImage(g, Session.groundImage, 0, 0, 0);
        }
        if (Session.skyImage.getWidth() < 240) {
            for (int i = 0; i < 3; i++) {
                DataReader.drawImage(g, Session.skyImage, i * Session.skyImage.getWidth(),
                        150 - Session.skyImage.getHeight(), 0);
            }
        } else {
            DataReader.drawImage(g, Session.skyImage, 0, 150 - Session.skyImage.getHeight(), 0);
        }
        mainSprite.paintAt(g, screenX, screenY, null);
        scrollerA.draw(g, 175);
        scrollerB.draw(g, 175);
        subSprite.setFrame(raceMode);
        sideSprite.paintAt(g, screenX, screenY, null);
        auxSprite.advance(true);
        auxSprite.paintAt(g, 178, 243, null);
        subSprite.paintAt(g, screenX, screenY, null);
        if (raceMode != 0 && raceMode != 2) {
            drawShadowText(g, garageMenuLabels[0], 30, 193, 0xffffff, 145544);
        } else {
            drawShadowText(g, garageMenuLabels[0], 50, 193, 145544, 15719525);
        }
        if (raceMode != 1 && raceMode != 4) {
            drawShadowText(g, garageMenuLabels[2], 30, 277, 0xffffff, 145544);
        } else {
            drawShadowText(g, garageMenuLabels[2], 50, 277, 145544, 15719525);
        }
        // The casino label is greyed except on the event cell.
        if (carOrderIndex != -1 && carCell == carCellOrder[carOrderIndex]) {
            if (raceMode == 3) {
                drawShadowText(g, garageMenuLabels[1], 50, 235, 145544, 15719525);
            } else {
                drawShadowText(g, garageMenuLabels[1], 30, 235, 0xffffff, 145544);
            }
        } else {
            drawShadowText(g, garageMenuLabels[1], 30, 235, 8224125, 0);
        }
        if (raceMode != 5 && raceMode != 6) {
            drawShadowText(g, garageMenuLabels[3], 210, 288, 0xffffff, 145544);
        } else {
            drawShadowText(g, garageMenuLabels[3], 190, 288, 145544, 15719525);
        }
        // Car-change panel: arrows when several cars are owned, otherwise fixed frames of the
        // number sprite.
        if (multiCarOwned && (raceMode == 5 || raceMode == 6)) {
            carSprite.advance(true);
            carSprite.paintAt(g, 180, 190, null);
            markerSprite.advance(true);
            markerSprite.paintAt(g, 180, 265, null);
            return;
        }
        if (raceMode == 5 || raceMode == 6) {
            numberSprite.setFrame(1);
            numberSprite.paintAt(g, 180, 190, null);
            numberSprite.setFrame(0);
            numberSprite.paintAt(g, 180, 265, null);
        }
    }

    /**
     * Casino drawing: a pointer on the chosen or bet racer, six rows of name, status and odds, a
     * prompt line, funds, the stake panel and the button label.
     */
    private void paintBet(Graphics g) {
        mainSprite.paintAt(g, screenX, screenY, null);
        drawShadowText(g, "赌场", 40, 9, 0xffffff, 145544);
        if (!betOpen) {
            subSprite.advance(true);
            subSprite.paintAt(g, screenX, 61 + betChoice * 23, null);
        } else {
            sideSprite.paintAt(g, DataReader.screenWidth / 2, 38 + betSlip[3] * 23, null);
        }
        for (int i = 0; i < 6; i++) {
            DataReader.drawText(g, new StringBuffer().append(i + 1).append(".").toString(), 43, 53 + i * 23, 16764181, 0);
            DataReader.drawText(g, joinCarNames[i], 93, 53 + i * 23, 0xffffff, 17);
            detailSprite.setFrame(betStatus[i]);
            detailSprite.paintAt(g, 151, 61 + i * 23, null);
            // Odds are shown as 1:x for racers 0 to 2 and x:1 for racers 3 to 5, matching betSlip.
            if (i <= 2) {
                DataReader.drawText(g, new StringBuffer().append("1:").append(betOddsRaw[i]).toString(), 191, 53 + i * 23,
                        1421567, 17);
            } else {
                DataReader.drawText(g, new StringBuffer().append(betOddsRaw[i]).append(":1").toString(), 191, 53 + i * 23,
                        1421567, 17);
            }
        }
        if (!betConfirmed) {
            if (betOpen) {
                String[] lines = DataReader.wrapText(new StringBuffer().append("你已下注").append(betSlip[2])
                        .append("赌").append(betSlip[3]).append("号车获得冠军!").toString(), '|', 145);
                for (int i = 0; i < lines.length; i++) {
                    DataReader.drawText(g, lines[i], 24, 203 + i * 20, 1421567, 0);
                }
            } else {
                String[] lines = DataReader.wrapText(new StringBuffer().append("你赌").append(joinCarNames[betChoice])
                        .append("赢得冠军？").toString(), '|', 145);
                for (int i = 0; i < lines.length; i++) {
                    DataReader.drawText(g, lines[i], 24, 203 + i * 20, 1421567, 0);
                }
            }
        } else {
            String[] lines = DataReader.wrapText(new StringBuffer().append("你下注").append(betCosts[Session.levelIndex][betLevel])
                    .append("赌").append(betChoice + 1).append("号车获得冠军？").toString(), '|', 145);
            for (int i = 0; i < lines.length; i++) {
                DataReader.drawText(g, lines[i], 24, 203 + i * 20, 1421567, 0);
            }
        }
        DataReader.drawText(g, new StringBuffer().append("").append(money).toString(), 124, 265, 16765440, 17);
        if (betPanelOpen) {
            auxSprite.setFrame(betLevel);
            auxSprite.paintAt(g, screenX, screenY - 20, null);
            // Each of the stage's four stake amounts is drawn with its own digit strip.
            DataReader.drawNumber(g, 80, 65, numbersImage1, 7, betCosts[Session.levelIndex][0], 0, 0, 17);
            DataReader.drawNumber(g, 80, 92, betNumbersImage3, 7, betCosts[Session.levelIndex][1], 0, 1, 17);
            DataReader.drawNumber(g, 80, 125, numbersImage2, 6, betCosts[Session.levelIndex][2], 0, 2, 17);
            DataReader.drawNumber(g, 80, 158, betNumbersImage4, 9, betCosts[Session.levelIndex][3], 0, 0, 17);
        }
        if (betConfirmed) {
            DataReader.drawText(g, "确定", 37, 285, 0, 0);
            DataReader.drawText(g, "确定", 35, 283, 0xffffff, 0);
        } else {
            DataReader.drawText(g, "下注", 37, 285, 0, 0);
            DataReader.drawText(g, "下注", 35, 283, 0xffffff, 0);
        }
        GameCanvas.drawHudRight(g);
        if (sceneBusy) {
            drawDialog(g);
        }
    }

    /**
     * Loading steps: 10 opens the scene file, 60 loads HUD images, 70 builds the skip sprite when
     * the canvas state is 2, 80 builds the dialogue box and star sprites, 90 loads script pages 0
     * to 3, and 99 releases unused actors and starts the title music. drawDialog and the stars
     * need step 80, and dialogue needs step 90.
     */
    public final void handle(int step) {
        switch (step) {
            case 10:
                gameResources.level.preloadAds();
                Session.sceneFile = new GameContext("scene.bin", false);
                return;
            case 60:
                GameCanvas.numberImage = DataReader.loadImage("m_numbers", GameCanvas.resourceBundle);
                GameCanvas.hudImage = DataReader.loadImage("m_main_5", GameCanvas.resourceBundle);
                return;
            case 70:
                if (GameCanvas.state == 2) {
                    GameCanvas.skipSprite = new Sprite(gameResources, (short) 66);
                    GameCanvas.skipSprite.setFrame(0);
                    return;
                }
                break;
            case 80:
                backgroundSprite = new Sprite(gameResources, (short) 27);
                backgroundSprite.setFrame(0);
                starSprite = new Sprite(gameResources, (short) 64);
                starSprite.setFrame(0);
                return;
            case 90:
                gameResources.scripts.loadPage(0, true, true);
                gameResources.scripts.loadPage(1, true, true);
                gameResources.scripts.loadPage(2, true, true);
                gameResources.scripts.loadPage(3, true, true);
                return;
            case 99:
                gameResources.level.releaseUnusedActors();
                if (soundOn) {
                    SoundPlayer.queue("op.mid", -1);
                    SoundPlayer.enabled = true;
                    SoundPlayer.setVolume(50);
                }
                break;
        }
    }

    /**
     * Starts one sentence of sequence scene/stage: records the sequence, resets paging, reads the
     * speaker from value 0 and the text from value 3 of the script action, wraps the text, and
     * rebuilds the speaker frame. Callers set sentenceCursor, since it is not changed here.
     */
    public static void startDialogSequence(int scene, int stage, int sentence) {
        stageKey = scene;
        stageIndex = stage;
        sentencePage = 0;
        currentStageKey = stage;

        ScriptBlock voiceBlock = gameResources.scripts.getBlock(scene, stage);
        int voice = 0;
        if (voiceBlock != null && voiceBlock.actions != null) {
            voice = (Integer) voiceBlock.actions[sentence].values.elementAt(0);
        }
        dialogVoice = voice;

        ScriptBlock pictureBlock = gameResources.scripts.getBlock(scene, stage);
        if (pictureBlock != null && pictureBlock.actions != null) {
            ((Integer) pictureBlock.actions[sentence].values.elementAt(1)).intValue();
        }

        ScriptBlock block = gameResources.scripts.getBlock(scene, stage);
        if (block == null || block.actions == null
                || block.actions[sentence] == null) {
            System.out.println("error");
        }
        String script = (String) block.actions[sentence].values.elementAt(3);
        sentenceText = script;
        sentenceLines = DataReader.wrapText(script, '|', dialogWrapWidth);
        // The page count is rounded up: 3 lines give 2 pages.
        if (sentenceLines.length % 2 == 0) {
            sentenceHalfCount = sentenceLines.length / 2;
        } else {
            sentenceHalfCount = sentenceLines.length / 2 + 1;
        }
        // The speaker frame is replaced only when a speaker is given; with -1 the old frame stays,
        // but drawDialog skips it.
        if (dialogVoice != -1) {
            if (stageSprite != null) {
                stageSprite.release();
                stageSprite = null;
            }
            stageSprite = new Sprite(gameResources, stageBackgroundIds[dialogVoice]);//说话人的背景框
            stageSprite.setFrame(0);
        }
    }

    /**
     * Draws text wrapped to width inside a box of the given height. Longer text scrolls by
     * textScrollOffset with a scrollbar, computed as on the help screen.
     */
    private void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color) {
        String[] lines = DataReader.wrapText(text, '|', width);
        int maxVisibleLines = height / (DataReader.lineHeight + 2);
        short[] clip = {(short) x, (short) y, (short) width, (short) height};
        if (lines.length > maxVisibleLines) {
            for (int i = 0; i < lines.length; i++) {
                int lineY = y - textScrollOffset + (DataReader.lineHeight + 2) * i;
                DataReader.drawTextClipped(g, lines[i], x, lineY, color, 0, clip);
            }
            DataReader.drawLine(g, x + width + 2, y, x + width + 2, y + height, 0xffffff);
            DataReader.fillRect(g, x + width + 1, y + 1 + textScrollOffset * height
                            / (lines.length * (DataReader.lineHeight + 2)), 3,
                    height * height / (lines.length * (DataReader.lineHeight + 2)), 0xff00);
        } else {
            for (int i = 0; i < lines.length; i++) {
                DataReader.drawText(g, lines[i], x, y + i * (DataReader.lineHeight + 2), color,
                        0);
            }
        }
    }

    /**
     * Prepares the message box: text wrapped to 80 % of the screen width, at most three quarters
     * of the screen height in lines, scrolled to the top. Example: 320 pixels high with 16 pixel
     * lines allows 15 lines, cut to the line count when there are fewer.
     */
    private static void setDialogText(String text) {
        messageLines = DataReader.wrapText(text, '|', DataReader.screenWidth * 80 / 100);
        messageVisibleCount = DataReader.screenHeight * 3 / 4 / DataReader.lineHeight;
        messageScroll = 0;
        if (messageVisibleCount > messageLines.length) {
            messageVisibleCount = messageLines.length;
        }
    }

    /**
     * Draws the message box sized to the widest line and the visible lines, centred horizontally
     * and 40 pixels above centre. Example: a widest line of 150 and 2 lines of 16 on a 240 by 320
     * screen put the text at (45, 104) and the box at (42, 101), 156 wide.
     */
    public static void drawMessageBox(Graphics g) {
        if (messageLines == null) {
            return;
        }
        int maxWidth = 0;
        for (int i = 0; i < messageLines.length; i++) {
            int w = DataReader.font.stringWidth(messageLines[i]);
            if (maxWidth < w) {
                maxWidth = w;
            }
        }
        int boxHeight = DataReader.lineHeight * messageVisibleCount;
        int textX = (DataReader.screenWidth - maxWidth) / 2;
        int textY = (DataReader.screenHeight - boxHeight) / 2 - 40;
        int borderThickness = messageFrameColors.length;
        int left = textX - borderThickness;
        int top = textY - borderThickness;
        int outerWidth = (borderThickness << 1) + maxWidth;

        // top border, one line per frame color
        for (int i = 0; i < borderThickness; i++) {
            DataReader.fillRect(g, left, top + i, outerWidth, 1, messageFrameColors[i]);
        }
        int bodyY = top + borderThickness;
        // The side borders are filled with the interior colour, so only the top and bottom rows
        // show the frame colours.
        DataReader.fillRect(g, left, bodyY, borderThickness, boxHeight, 724048);
        DataReader.fillRect(g, left + borderThickness, bodyY, maxWidth, boxHeight, 724048);
        DataReader.fillRect(g, left + borderThickness + maxWidth, bodyY, borderThickness, boxHeight, 724048);
        int bottomY = bodyY + boxHeight;
        for (int i = 0; i < borderThickness; i++) {
            DataReader.fillRect(g, left, bottomY + i, outerWidth, 1, messageFrameColors[i]);
        }

        for (int i = 0; i < messageVisibleCount && i < messageLines.length; i++) {
            DataReader.drawText(g, messageLines[i + messageScroll],
                    textX,
                    textY + DataReader.lineHeight * i,
                    0xffffff,
                    0);
        }

        // arrow below the box when more lines follow
        int screenWidth = DataReader.screenWidth;
        int arrowY = bottomY + borderThickness;
        if (messageScroll + messageVisibleCount < messageLines.length) {
            DataReader.drawLine(g, screenWidth >> 1, arrowY + 15, (screenWidth >> 1) - 5, arrowY + 5 + 5, 0xffffff);
            DataReader.drawLine(g, screenWidth >> 1, arrowY + 15, (screenWidth >> 1) + 5, arrowY + 5 + 5, 0xffffff);
            DataReader.drawLine(g, (screenWidth >> 1) + 5, arrowY + 5 + 5, (screenWidth >> 1) - 5, arrowY + 5 + 5, 0xffffff);
        }
    }

    /**
     * Releases each sprite in spriteList; the list itself is left as it is.
     */
    public final void releaseLists() {
        for (int i = 0; i < spriteList.size(); i++) {
            ((Sprite) spriteList.elementAt(i)).release();
        }
    }

    /**
     * Adds a line to the message box: joined with '|' onto the open text, or started fresh when
     * there is none, and rewrapped either way.
     */
    public static void appendDialog(String text) {
        if (dialogText != null) {
            dialogText = new StringBuffer().append(dialogText).append('|').append(text).toString();
            setDialogText(dialogText);
        } else {
            dialogText = text;
            setDialogText(text);
        }
    }
}
