/*
 * Runs a jumping game on a full-screen MIDP canvas. A loop in run calls gameTick every frameDelay
 * milliseconds; gameTick advances the scene named by gameState and requests repaints, and paint
 * switches on the same gameState to pick a draw method. During play the angel stands on one of a
 * window of cloud rows kept in parallel arrays, jumps on the fire key, lands on the next row up,
 * and the view scrolls down through scrollOffset once a high row is reached. A devil, bonus items
 * and weather read and change these same fields. keyPressed moves between scenes and menu entries,
 * and scores and a resumable game are stored as byte blocks in a SaveStore named "angel".
 */
package quanovio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * gameTick, paint and keyPressed all read and write the same plain fields with no locking, so a
 * change to a field used by one of them must be checked against the other two.
 */
class GameCanvas extends FullCanvas implements Runnable
{
    Display display;
    /**
     * Receives destroyApp(true) when the Exit menu entry is chosen.
     */
    QuanoVio midlet;
    /**
     * The single generator behind randomInt, used for row layout, items, weather, stars and the
     * devil.
     */
    Random random = new Random();
    /**
     * Each storage method opens its own store and closes it in a finally block; this field only
     * holds the store currently in use.
     */
    SaveStore saveStore;
    /**
     * Taken from the Graphics during the first SCENE_LOGO paint; drawTitleScreen and
     * drawBackground call drawPixels on it, so they may only run after that paint.
     */
    DirectGraphics directGraphics;
    /**
     * Values held in gameState; paint and gameTick switch on them. SCENE_BEFORE_LOGO is the start
     * value, and SCENE_LOADING is held only while loadImages runs.
     */
    static final int SCENE_NONE = 0, SCENE_LOGO = 1, SCENE_LOGO_WAIT = 111,
        SCENE_TITLE = 2, SCENE_MENU = 3, SCENE_SCORES_BACK = 4, SCENE_SCORES = 5,
        SCENE_PLAY = 6, SCENE_GAME_OVER = 7, SCENE_RESERVED = 9,
        SCENE_CREDITS = 10, SCENE_INSTRUCTIONS = 12, SCENE_SPEED = 13,
        SCENE_BEFORE_LOGO = 16, SCENE_PRESS_ANY = 17, SCENE_SPEED_MENU = 18, SCENE_SETTINGS = 19, 
        SCENE_CHEAT = 20, SCENE_LOADING = 21;
    /**
     * Row movement codes kept in rowMoveType. Type 0 adds its speed, and every type-0 table row
     * has speed 0, so it stays put. Types 1 and 2 swap as a row reaches its right and left bounds.
     * Types 3 and 4 do the same, and in live play also drift 1 px down or up per step. itemMotion
     * reuses 0 and 1 for its own patterns.
     */
    static final int MOVE_STATIC = 0, MOVE_FORWARD = 1, MOVE_BACK = 2,
        MOVE_SWAY = 3, MOVE_PING = 4;
    static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    static final int FRAME_ANCHOR = ANCHOR_TOP_LEFT;
    /**
     * drawBackground compares bgFrame with BG_NONE and BG_ONE and assigns BG_ROW_ONE or
     * BG_ROW_TWO; frames 0 and 1 select a bitmap, and 2 and 3 a starry night.
     */
    static final int BG_NONE = 0, BG_ONE = 1, BG_SIX = 6,
        BG_ROW_ONE = 1, BG_ROW_TWO = 2,
        BG_STEP_ONE = 1, BG_STEP_TWO = 2, BG_STEP_THREE = 3,
        BG_STEP_FOUR = 4, BG_STEP_FIVE = 5;
    /**
     * KEY_LEFT_SOFT and KEY_RIGHT_SOFT are raw key codes that keyPressed compares directly, apart
     * from getGameAction mapping.
     */
    static final int SOUND_OFF = 0, SOUND_ON = 1, KEY_LEFT_SOFT = -6, KEY_RIGHT_SOFT = -7;
    /**
     * Two 128x128 backgrounds as 16-bit pixels, 16384 shorts each, built by loadShortArray from
     * 32768-byte resources and drawn with drawPixels in 4444 format.
     */
    short[][] bgPixels = new short[2][];
    /**
     * Frame 0 is drawn while standing; frames 1 and 2 alternate with animFrame while jumping.
     */
    Image[] angelImages = new Image[3];
    /**
     * Background strips chosen by scrollType & 3; types 0 and 2 are anchored to the right edge, 1
     * and 3 to the left.
     */
    Image[] cloudBgImages = new Image[4];
    Image[] spareTiles = new Image[8];
    Image cloudImage;
    Image disCloudImage;
    Image heartImage;
    Image spareImage1;
    /**
     * Devil frames for each facing; animFrame picks frame 0 or 1 on every tick.
     */
    Image[] evilImages = new Image[2];
    Image[] evilRevImages = new Image[2];
    /**
     * An item of type t is drawn with itemImages[t - 1], and itemImages[0] also marks the selected
     * main-menu line.
     */
    Image[] itemImages = new Image[5];
    /**
     * Smoke frames shown while hitEffect is 2 and then 1 after the devil strikes.
     */
    Image[] smokeImages = new Image[2];
    Image snowImage;
    Image[] titleImages = new Image[3];
    Image[] spareImages = new Image[2];
    Image gameOverImage;
    Image spareImage2;
    Image spareImage3;
    Image spareImage4;
    /**
     * Drawn centred on the credits screen, one line every 18 px.
     */
    static String[] creditLines = {
        "Sample Studio", "www.studio.example", "Partner Label", "www.label.example" };
    /**
     * Fourteen lines shown six at a time by drawScrollList; keyPressed keeps the first shown line
     * within 0..8.
     */
    static String[] instructionLines = {
            "Use key 5 or call", "button to make the", "angel jump up to the", "next cloud. If you",
            "wait too long a", "devil will appear", "and you will lose a", "life. You can collect", 
            "extra lives and", "special items during", "the game by jumping", "through them when you", 
            "move to a higher","cloud." };
    /**
     * onMenuSelect matches choices by these exact labels, so renaming an entry needs the same
     * string there. drawMainMenu moves this seven-entry list down by 8 px.
     */
    String[] menuItems = { "New game", "Game speed",
            "High scores", "Instructions", "Settings", "Credits", "Exit" };
    /**
     * Used once a saved or paused game exists. The extra first entry shifts every other index by
     * one, so menuIndex only has meaning against currentMenu.
     */
    String[] menuItemsWithContinue = {
            "Continue", "New game", "Game speed",
            "High scores", "Instructions", "Settings", "Credits", "Exit" };
    /**
     * The list that is shown, navigated and matched; keyPressed keeps menuIndex inside its length.
     */
    String[] currentMenu;
    /**
     * Index 0 toggles soundOn and index 1 vibrateOn; settingIndex selects between them.
     */
    static String[] settingOptions = { "Sound on", "Vibrate on" };
    /**
     * Read once when the object is built; no layout value derived from these follows a later size
     * change.
     */
    int width = getWidth();
    int height = getHeight();
    /**
     * visibleRows is how many cloud rows the row arrays track, and scrollRows how many background
     * strips; with height 128 they are 128 / 36 + 1 = 4 and 128 / 40 + 2 = 5. animFrame flips 0
     * and 1 and bobPhase cycles 0, 1, 2 on each tick.
     */
    int animFrame, bobPhase, frameCounter, introTick, menuIndex, visibleRows = height / 36 + 1,
            scrollRows = height / 40 + 2;
    /**
     * Parallel per-row arrays with index 0 lowest. Their y values are world positions: the screen
     * y is rowY + scrollOffset. Each array has one slot past visibleRows, and that slot is saved
     * with the rest.
     */
    int[] rowX = new int[visibleRows + 1];
    int[] rowY = new int[visibleRows + 1];
    int[] rowMoveType = new int[visibleRows + 1];
    int[] rowSpeed = new int[visibleRows + 1];
    int[] rowMinX = new int[visibleRows + 1];
    int[] rowMaxX = new int[visibleRows + 1];
    /**
     * Index into patternTable for each row; shiftRows takes the next index, wrapping, for each new
     * top row.
     */
    int[] rowPattern = new int[visibleRows + 1];
    /**
     * levelPhase 2 means the current row sits at groundY and play is live, and 1 means it has
     * reached landTopY and the view is scrolling. landMidY, groundY and landTopY are screen y
     * values set by initLevel. landTimer counts down the broken-cloud overlay, and landedRow is
     * the lowest row drawClouds draws.
     */
    int levelPhase, landMidY, groundY, landTopY, landTimer, landedRow;
    /**
     * Background strip y positions, 40 px apart in world space, and their types 0..5, drawn by
     * type & 3.
     */
    int[] scrollY = new int[scrollRows + 1];
    int[] scrollType = new int[scrollRows + 1];
    /**
     * scrollOffset is added to every world y to get a screen y and only grows. footY is the
     * angel's drawn top in world y, and baseFallY the height its current curve started from.
     * fallTicks counts curve ticks, and jumpTicks is the launch speed updateFall uses.
     */
    int scrollOffset, bgFrame, angelX, footY, baseFallY, fallTicks, riseTicks, jumpHeight, jumpTicks;
    /**
     * currentRow is the row stood on and nextRow = currentRow + 1 the landing target. jumping is 1
     * in the air; landState becomes 1 after a fall and 2 after a landing.
     */
    int nextDistX, nextDistY, currentRow, nextRow, jumping, landState, angelFrame;
    /**
     * riding is 1 while the view scrolls under a standing angel, and it blocks jumps. savedSpeed,
     * savedMoveType and savedRowX keep a row's motion while item type 2 holds it still.
     */
    int riding, gameState, lives, score, savedSpeed, savedMoveType, savedRowX, itemRowOffset;
        /**
         * pendingItem is the effect waiting for the next landing, and itemActive is 1 once the
         * item is taken. ropeFlag is 1 from taking item type 2 until the next jump. evilTimer
         * drives the devil schedule in gameTick, and hitEffect counts down the smoke frames.
         */
        int itemX, itemY, itemRange, itemBaseY, itemType, itemDistX, itemDistY, pendingItem, 
                itemActive, ropeFlag, itemMotion, evilX, evilY, hitX, hitY, evilDistX, evilDistY, 
                evilDir, evilFrame, hitEffect, evilTimer, itemPhase, spareFlag, flashTicks;
    /**
     * Top-left corner of a 120x100 panel centred on screen, 4 and 14 on a 128x128 display;
     * patternTable and the menu screens place things relative to it.
     */
    int menuX = (this.width - 120) >> 1, menuY = (this.height - 100) >> 1;
    /**
     * continueLoaded stops a second loadGameState once a game has been resumed or paused in this
     * session.
     */
    boolean soundOn, vibrateOn, gameStarted, continueLoaded;
    /**
     * frameDelay is the run loop's sleep in ms, 150 in menus and 70 in play. speedSetting 0..2
     * sets how often rows move, and speedChoice is the uncommitted value on the speed screen.
     * continueMarker goes into the save block. settingIndex serves as both the settings cursor and
     * the instructions scroll position. bgTimer counts frames until the next weather roll.
     */
    int frameDelay, speedSetting, continueMarker, settingIndex, speedChoice, speedMenuIndex, bgTimer,
            titleEvilX, titleLimit, titleEvilSpeed;
    boolean titleEvilFacingRight;

    /**
     * Top three scores, highest first, stored as three big-endian ints in the 12-byte score block.
     */
    int[] savedScores = new int[3];
    /**
     * Fifty row layouts used in order and then wrapped. Each holds x, move type, speed, minimum x
     * and maximum x, all offset by menuX. initRows and shiftRows copy a pattern into the row
     * arrays, and animateRows then changes only the copies.
     */
    int[][] patternTable = {
            { menuX + 60, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 8, 1, 4, menuX + 10, menuX + 105 },
            { menuX + 90, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 100, 2, 5, menuX + 10, menuX + 105 },
            { menuX + 40, 1, 3, menuX + 40, menuX + 105 },
            { menuX + 60, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 80, 2, 4, menuX + 10, menuX + 105 },
            { menuX + 60, 4, 5, menuX + 10, menuX + 105 },
            { menuX + 60, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 60, 2, 2, menuX + 20, menuX + 100 },
            { menuX + 8, 1, 4, menuX + 10, menuX + 105 },
            { menuX + 60, 4, 3, menuX + 10, menuX + 105 },
            { menuX + 90, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 110, 2, 4, menuX + 10, menuX + 105 },
            { menuX + 8, 3, 4, menuX + 10, menuX + 105 },
            { menuX + 40, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 30, 3, 2, menuX + 30, menuX + 60 },
            { menuX + 30, 1, 2, menuX + 30, menuX + 80 },
            { menuX + 50, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 8, 1, 4, menuX + 10, menuX + 105 },
            { menuX + 110, 4, 4, menuX + 10, menuX + 105 },
            { menuX + 60, 2, 3, menuX + 10, menuX + 105 },
            { menuX + 70, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 80, 3, 5, menuX + 10, menuX + 105 },
            { menuX + 80, 2, 5, menuX + 10, menuX + 105 },
            { menuX + 60, 3, 2, menuX + 60, menuX + 90 },
            { menuX + 120, 2, 5, menuX + 60, menuX + 105 },
            { menuX + 50, 3, 5, menuX + 40, menuX + 80 },
            { menuX + 50, 0, 0, menuX + 10, menuX + 105 },
            { menuX + 20, 2, 5, menuX + 10, menuX + 105 },
            { menuX + 60, 1, 4, menuX + 15, menuX + 105 },
            { menuX + 20, 0, 0, menuX + 15, menuX + 105 },
            { menuX + 110, 2, 2, menuX + 15, menuX + 90 },
            { menuX + 90, 0, 0, menuX + 15, menuX + 105 },
            { menuX + 40, 3, 4, menuX + 15, menuX + 105 },
            { menuX + 60, 1, 6, menuX + 15, menuX + 105 },
            { menuX + 80, 4, 5, menuX + 15, menuX + 105 },
            { menuX + 60, 0, 0, menuX + 15, menuX + 105 },
            { menuX + 60, 1, 4, menuX + 30, menuX + 105 },
            { menuX + 60, 2, 2, menuX + 20, menuX + 80 },
            { menuX + 60, 0, 0, menuX + 15, menuX + 105 },
            { menuX + 10, 3, 6, menuX + 15, menuX + 105 },
            { menuX + 110, 2, 5, menuX + 15, menuX + 105 },
            { menuX + 90, 0, 0, menuX + 15, menuX + 105 },
            { menuX + 40, 1, 5, menuX + 40, menuX + 90 },
            { menuX + 60, 1, 6, menuX + 15, menuX + 105 },
            { menuX + 80, 4, 3, menuX + 40, menuX + 100 },
            { menuX + 60, 0, 0, menuX + 15, menuX + 105 },
            { menuX + 60, 2, 2, menuX + 15, menuX + 105 },
            { menuX + 60, 1, 5, menuX + 15, menuX + 105 } };

    /**
     * Twenty star positions set in loadImages and drawn on the night backgrounds.
     */
    int[][] sparkles = new int[20][2];
    /**
     * Four title clouds that bounce between x 10 and width - 16; loadImages turns a zero speed
     * into 2..5 so that every cloud moves.
     */
    int[] cloudX = new int[4];
    int[] cloudSpeed = new int[4];
    int[][] spareSizes = { {10, 10}, {8, 8}, {8, 8}, {8, 8}, {9, 8} };
    
    int[][] spareTable = { {66, 15}, {77, 16}, {41, 15}, {77, 16}, 
                            {84, 15}, {60, 16}, {54, 16}, {28, 14} };

    /**
     * running keeps run looping; paused, set by hideNotify, skips ticks without ending the loop.
     */
    boolean running, paused;
    int cheatIndex;
    boolean cheatEntered, cheatResult, cheatOn;
    int[] cheatDigits = new int[5];
    /**
     * cheatTicks times the result message, cycleStep sets the row-movement cadence, and
     * loadingBarFill counts loading segments. weather is 0 clear, 1 rain, 2 snow.
     */
    int cheatTicks, cycleStep, loadingBarFill, weather;
    /**
     * Sixty-four flakes: i & 7 picks one of eight 15 px columns that a flake sways inside, and i
     * >> 3 one of eight start bands 16 px apart above the screen.
     */
    int[] snowX = new int[64];
    int[] snowY = new int[64];
    int[] snowSpeed = new int[64];
    /**
     * Twenty-four drops that start in eight 15 px columns and three bands 40 px apart. Each moves
     * by rainDx and rainDy per frame and is drawn rainLen long.
     */
    int[] rainX = new int[24];
    int[] rainY = new int[24];
    int[] rainLen = new int[24];
    int[] rainDx = new int[24];
    int[] rainDy = new int[24];
    
    /**
     * Tone clips built in loadImages; playSound picks them by index 0..4.
     */
    Sound introSound;
    Sound successSound;
    Sound fallSound;
    Sound endSound;
    Sound menuSound;
    
    /**
     * Opens or creates storage and loads the scores first, because the menu depends on the saved
     * level block: a nonzero continue marker there adds "Continue" as the first entry.
     * speedSetting 1 is the middle of the three speeds. resetGame leaves gameState at
     * SCENE_BEFORE_LOGO.
     */
    public GameCanvas(Display display, QuanoVio midlet)
    {
        this.display = display;
        this.midlet = midlet;
        initStorage();
        this.speedSetting = 1;
        // hasContinueData also copies a nonzero saved marker into continueMarker.
        if (hasContinueData()) {
            this.currentMenu = this.menuItemsWithContinue;
        }
        else {
            this.currentMenu = this.menuItems;
        }          
        this.running = true;
        this.soundOn = true;
        this.vibrateOn = true;
        resetGame();
    }
    
    /**
     * Makes sure the store holds a score block and a level block, then decodes the three scores.
     * It first opens without the flag and, if that throws, opens again with it. The store is
     * closed between the seeding and reading stages, and every error is swallowed, so a failed
     * open leaves the scores at zero.
     */
    private void initStorage()
    {
        try {
            this.saveStore = new SaveStore("angel", false);
        }
        catch (Exception ignored) {
            this.saveStore = null;
            try {
                this.saveStore = new SaveStore("angel", true);
            }
            catch (Exception caught) {
            }
        }
        try
        {
            byte[] scoreBlock = new byte[12];
            // 91 fixed bytes plus 11 per row slot and 5 per strip slot, the same formula
            // saveGameState uses, so a fresh store already gives hasContinueData a zero marker.
            byte[] levelBlock = new byte[91 + (this.visibleRows + 1) * 11 + (this.scrollRows + 1) * 5];
            for (int i = 0; i < scoreBlock.length; i++) {
                scoreBlock[i] = 0;
            }
            for (int i = 0; i < levelBlock.length; i++) {
                levelBlock[i] = 0;
            }
            // Only an empty store is seeded; one with data keeps its scores and game.
            if (this.saveStore.isEmpty()) {
                this.saveStore.writeAll(scoreBlock);
                this.saveStore.writeAll(levelBlock);
            }
        }
        catch (Exception ignored) {
        }
        finally {
            try {
                // Closing and dropping the store here makes the read below open it afresh.
                this.saveStore.close();
                this.saveStore = null;
            }
            catch (Exception exception) {
            }
        }
        try {
            this.saveStore = new SaveStore("angel", false);
            // Record 1 holds the scores. Each is rebuilt big-endian with & 0xFF on every byte so
            // sign extension cannot spill into higher bits: bytes 0, 0, 1, 44 give 300.
            byte[] scoreBlock = this.saveStore.read(1);
            for (int i = 0; i < this.savedScores.length; i++) {
                this.savedScores[i] = ((scoreBlock[i * 4] & 0xFF) << 24) | ((scoreBlock[i * 4 + 1] & 0xFF) << 16)
                    | ((scoreBlock[i * 4 + 2] & 0xFF) << 8) | (scoreBlock[i * 4 + 3] & 0xFF);
            }
        }
        catch (Exception ignored) {
        }
        finally {
            try {
                this.saveStore.close();
                this.saveStore = null;
            }
            catch (Exception exception) {
            }
        }
        
    }
    
    /**
     * Loads every picture, background bitmap and tone while gameState is SCENE_LOADING. Each
     * repaint followed by serviceRepaints makes paint run drawLoadingBar before the next load, so
     * the bar advances while gameTick is still inside this call. Any exception ends the method at
     * once, skipping everything after it, including the star and title-cloud setup.
     */
    void loadImages()
    {
        try
        {
        for (int i = 0; i < 2; i++) {
            // 32768 bytes become 16384 shorts, one 128x128 picture.
            this.bgPixels[i] = loadShortArray(new StringBuffer().append("bg").append(i).append(".bin").toString(), 32768);
            repaint(23, 104, 74, 12);
            serviceRepaints();
        }
        for (int i = 0; i < 4; i++) {
            this.cloudBgImages[i] = Image.createImage(new StringBuffer().append("/bgcloud").append(i).append(".png").toString());
            repaint(23, 104, 74, 12);
            serviceRepaints();
        }
        for (int i = 0; i < 3; i++) {
            this.angelImages[i] = Image.createImage(new StringBuffer().append("/angel").
                append(i).append(".png").toString());
        }
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.cloudImage = Image.createImage("/cloud.png");
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.disCloudImage = Image.createImage("/dis_cloud.png");
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.evilImages[0] = Image.createImage("/evil0.png");
        this.evilImages[1] = Image.createImage("/evil1.png");
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.evilRevImages[0] = Image.createImage("/evilrev0.png");
        this.evilRevImages[1] = Image.createImage("/evilrev1.png");
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.gameOverImage = Image.createImage("/gameover.png");
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.heartImage = Image.createImage("/heart.png");
        repaint(23, 134, 74, 12);
            serviceRepaints();
        for (int i = 0; i < this.itemImages.length; i++) {
            this.itemImages[i] = Image.createImage(new StringBuffer().append("/item").append(i).append(".png").
                toString());
        }
        repaint(23, 104, 74, 12);
            serviceRepaints();
        for (int i = 0; i < 2; i++) {
            this.smokeImages[i] = Image.createImage(new StringBuffer().append("/smoke").
                append(i).append(".png").toString());
        }
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.snowImage = Image.createImage("/snow.png");
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.titleImages[0] = Image.createImage("/title0.png");
        repaint(23, 104, 74, 12);
            serviceRepaints();
        this.titleImages[1] = Image.createImage("/title1.png");
        repaint(23, 104, 74, 12);
            serviceRepaints();
        
        // Each tone resource is read with a fixed length cap; readResource stops sooner if its
        // stream ends.
        byte[][] toneData = new byte[5][];
        toneData[0] = readResource("intro.ott", 43);
        toneData[1] = readResource("success.ott", 15);
        toneData[2] = readResource("fall.ott", 17);
        toneData[3] = readResource("end.ott", 28);
        toneData[4] = readResource("menu.ott", 14);
        
        introSound = new Sound(toneData[0], Sound.FORMAT_TONE);
        successSound = new Sound(toneData[1], Sound.FORMAT_TONE);
        fallSound = new Sound(toneData[2], Sound.FORMAT_TONE);
        endSound = new Sound(toneData[3], Sound.FORMAT_TONE);
        menuSound = new Sound(toneData[4], Sound.FORMAT_TONE);
        
        introSound.init(toneData[0], Sound.FORMAT_TONE);
        successSound.init(toneData[1], Sound.FORMAT_TONE);
        fallSound.init(toneData[2], Sound.FORMAT_TONE);
        endSound.init(toneData[3], Sound.FORMAT_TONE);
        menuSound.init(toneData[4], Sound.FORMAT_TONE);
        // Stars fall between x 10 and width - 11 and between y 10 and 99.
        for (int i = 0; i < 20; i++)
        {
            this.sparkles[i][0] = randomInt(10, this.width - 10);
            this.sparkles[i][1] = randomInt(10, 100);
        }
        for (int i = 0; i < 4; i++)
        {
            this.cloudX[i] = randomInt(20, 100);
            // randomInt(-6, 7) gives -6..6; a zero is replaced by 2..5.
            this.cloudSpeed[i] = randomInt(-6, 7);
            if (cloudSpeed[i] == 0) {
                cloudSpeed[i] = randomInt(2, 6);
            }
        }        
        }
        catch(Exception ex) {
        }
    }
    
    /**
     * Index 0 is the intro, 1 a landing, 2 a fall, 3 game over and 4 a menu move. Stopping first
     * restarts a clip that is still playing, and play(1) runs it once. Other indices and any sound
     * error do nothing.
     */
    void playSound(int soundType)
    {
        try {
            switch (soundType)
            {
                case 0:
                    introSound.stop();
                    introSound.play(1);
                    break;
                case 1:
                    successSound.stop();
                    successSound.play(1);
                    break;
                case 2:
                    fallSound.stop();
                    fallSound.play(1);
                    break;
                case 3:
                    endSound.stop();
                    endSound.play(1);
                    break;
                case 4:
                    menuSound.stop();
                    menuSound.play(1);
                    break;
            }
        }
        catch (Exception ignored) {
        }
    }
    
    /**
     * Joins byte pairs big-endian into shorts, so bytes 0x12, 0x34 give 0x1234. The result has
     * size / 2 entries, and the loop fills all of them whenever readResource returned an array of
     * full length.
     */
    public short[] loadShortArray(String name, int size)
    {
        byte[] rawPixels = readResource(name, size);
        short[] buffer = new short[size >> 1];
        for (int i = 0; i < rawPixels.length >> 1; i++) {
            buffer[i] = 
            (short)(rawPixels[2 * i] << 8 & 0xFF00 | rawPixels[2 * i + 1] & 0xFF);
        }
        return buffer;
    }
    
    /**
     * Returns an array of exactly size bytes filled from the resource "/" + name, reading until
     * size bytes or the end of the stream. Every exception is swallowed, so the result may be
     * partly or wholly zero, or null if it failed before the array was made; callers give the
     * expected length rather than learning it from the stream.
     */
    private byte[] readResource(String name, int size)
    {
        byte[] data = null;
        try {
            InputStream is = getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(name).toString());
            data = new byte[size];
            // A stream may return fewer bytes per call: read until size bytes or the end.
            int n = 0, got;
            while (n < size && (got = is.read(data, n, size - n)) > 0) {
                n += got;
            }
            is.close();
            is = null;
            System.gc();
        }
        catch (Exception ignored) {
        }
        return data;
    }
    
    /**
     * In SCENE_LOGO it draws the first splash centred; in SCENE_LOGO_WAIT it draws the second
     * splash on white. Each image is loaded for one paint and released afterwards.
     */
    void paintLogo(Graphics g) {
        Image splashImage = null;
            if (gameState == SCENE_LOGO) {
                // This first logo paint is where directGraphics is set, and the title and game
                // backgrounds depend on it.
                directGraphics = DirectUtils.getDirectGraphics(g);
                try {
                    splashImage = Image.createImage("/logos.png");
                    g.drawImage(splashImage, width >> 1, height >> 1, 
                                Graphics.VCENTER | Graphics.HCENTER);
                }
                catch(Exception ignored) {
                }
            }
            else {
                try {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, width, height);
                    splashImage = Image.createImage("/tsunami.png");
                    g.drawImage(splashImage, width >> 1, height >> 1, 
                                Graphics.VCENTER | Graphics.HCENTER);
                }
                catch(Exception ignored) {
                }
            }
        splashImage = null;
        System.gc();
    }
    
    /**
     * Each call adds one segment, 4 px wide and 10 high, and redraws all segments so far inside a
     * 73x11 outline; eighteen segments fill 72 px from x 24. Segment i has red 255 - 4i with green
     * and blue 33, so segment 17 is 187, 33, 33.
     */
    void drawLoadingBar(Graphics g)
    {
        g.setColor(0x00FF);
        g.drawRect(23, 104, 73, 11);
        loadingBarFill++;
        for (int i = 0; i < this.loadingBarFill; i++)
        {
            g.setColor(0x00FF - (i << 2), 0x21, 0x21);
            g.fillRect(24 + (i << 2), 105, 4, 10);
        }
    }
    
    /**
     * Draws whatever gameState names; states without a case draw nothing. SCENE_BEFORE_LOGO draws
     * nothing and only moves to SCENE_LOGO, so the logo sequence in gameTick starts after the
     * canvas has been painted once.
     */
    public void paint(Graphics g)
    {
        switch (gameState)
        {
            case SCENE_LOGO:
            case SCENE_LOGO_WAIT:
                paintLogo(g);
                break;
            case SCENE_TITLE:
                drawTitleScreen(g);
                break;
            case SCENE_MENU:
                drawMainMenu(g);
                break;
            case SCENE_SCORES:
                drawHighScores(g);
                break;
            case SCENE_PLAY:
                drawGame(g);
                break;
            case SCENE_GAME_OVER:
                drawGameOver(g);
                break;
            case SCENE_CREDITS:
                drawCredits(g);
                break;
            case SCENE_INSTRUCTIONS:
                drawScrollList(g, "Instruction", instructionLines);
                break;
            case SCENE_BEFORE_LOGO:
                gameState = SCENE_LOGO;
                break;
            case SCENE_PRESS_ANY:
                drawGame(g);
                g.setColor(0xFF3300);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("Press any key", width >> 1, height >> 1, 
                             Graphics.TOP | Graphics.HCENTER);
                break;
            case SCENE_SPEED_MENU:
                // Three steps; speedChoice 0..2 becomes step 1..3.
                drawProgressBar(g, 3, this.speedChoice + 1);
                break;
            case SCENE_SETTINGS:
                drawSettingsMenu(g);
                break;
            case SCENE_CHEAT:
                drawCheatScreen(g);
                break;
            case SCENE_LOADING:
                drawLoadingBar(g);
                break;
        }
    }
    
    /**
     * Hiding the canvas pauses ticks; the run loop keeps sleeping and resumes ticking when the
     * canvas is shown again.
     */
    public void hideNotify() {paused = true;}
    public void showNotify() {paused =  false;}
    
    /**
     * Sleeps frameDelay ms and then ticks unless paused, until running is cleared. Time spent in
     * gameTick adds to each frame, and the logo tick blocks for 3.5 s plus the loading time.
     */
    public void run() {
        
        while (this.running)
        {
            try {
                Thread.sleep(frameDelay);
            } catch (Exception ignored) {}
            if (!this.paused) {
                gameTick();
            }
        }
    }
    
    /**
     * Builds a fresh level and rewinds to the splash sequence with the 150 ms menu frame.
     */
    void resetGame()
    {
        bgFrame = 0;
        scrollOffset = 0;
        itemActive = 0;
        initLevel();
        introTick = 0;
        gameState = SCENE_BEFORE_LOGO;
        frameCounter = 0;
        frameDelay = 150;
    }
    
    /**
     * Builds a new level: rows from pattern 0 upward, background strips, weather particles and
     * every per-game counter, with 7 lives and score 0. It leaves gameState and frameDelay alone,
     * so each caller chooses the scene.
     */
    void initLevel() {
        weather = 0;
        bgTimer = 0;
        currentRow = 0;
        nextRow = currentRow + 1;
        // Rows sit 32 px apart on screens under 120 px and 34 px otherwise. With height 128,
        // groundY is 119 and landTopY is 119 - 118 / 35 * 34 = 17, which is where initRows puts
        // row 3, so standing on row 3 starts the first scroll.
        groundY = height - 9;
        if (height < 120)
        {
            // Example at height 100: groundY 91, landMidY 91 - 2 * 32 + 3 = 30, landTopY 91 - 90 /
            // 35 * 32 = 27.
            landMidY = groundY - height / 36 * 32 + 3;
            landTopY = groundY - (height - 10) / 35 * 32;
        }
        else
        {
            landMidY = groundY - height / 36 * 34;
            landTopY = groundY - (height - 10) / 35 * 34;
        }
        jumping = 0;
        landState = 0;
        lives = 7;
        score = 0;
        // Strips start at the bottom and climb in 40 px steps: with height 128 they sit at 88, 48,
        // 8, -32 and -72, types 0 to 4.
        for (int i = 0; i < this.scrollRows; i++)
        {
            this.scrollType[i] = i % this.scrollRows;
            this.scrollY[i] = (height - 40 * (i + 1));
        }
        bgFrame = 0;
        scrollOffset = 0;
        levelPhase = 0;
        angelX = 50;
        // height - 26 equals groundY - 17, so the angel starts standing on row 0.
        baseFallY = height - 26;
        footY = baseFallY;
        jumpTicks = 0;
        fallTicks = 0;
        landTimer = 0;
        landedRow = 0;
        savedMoveType = 0;
        savedRowX = 0;
        savedSpeed = 0;
        ropeFlag = 0;
        itemType = 0;
        pendingItem = 0;
        itemActive = 0;
        flashTicks = 0;
        evilTimer = 0;
        hitEffect = 0;
        evilFrame = 0;
        evilDir = 0;
        evilX = 0;
        evilY = 0;
        itemRange = 0;
        itemX = -10;
        itemY = -10;
        itemPhase = 0;
        spareFlag = 0;
        initRows();
        initSnowflakes();
        initRainDrops();
    }
    
    /**
     * Drop i starts in column i & 7 and band i >> 3 above the top edge: drop 10 starts at x 30..44
     * and y -46..-41, falls 15..29 px and drifts -3..3 px per frame, and is 20..39 px long.
     */
    void initRainDrops() {
        for (int i = 0; i < this.rainX.length; i++)
        {
            this.rainX[i] = randomInt((i & 0x7) * 15, (i & 0x7) * 15 + 15);
            this.rainY[i] = randomInt(-(i >> 3) * 40 - 6, -(i >> 3) * 40);
            this.rainDy[i] = randomInt(15, 30);
            this.rainLen[i] = randomInt(20, 40);
            this.rainDx[i] = randomInt(-3, 4);
        }
    }
    
    /**
     * Flake i starts in column i & 7 and band i >> 3: flake 20 starts at x 60..74 and y -38..-33
     * and sways -1, 0 or 1 px per frame.
     */
    void initSnowflakes() {
        for (int i = 0; i < this.snowX.length; i++)
        {
            this.snowX[i] = randomInt((i & 0x7) * 15, (i & 0x7) * 15 + 15);
            this.snowY[i] = randomInt(-(i >> 3) * 16 - 6, -(i >> 3) * 16);
            this.snowSpeed[i] = randomInt(-1, 2);
        }
    }
    
    /**
     * Copies pattern i into row i and stacks rows upward from groundY one spacing apart; the spare
     * slot past visibleRows is left as it was.
     */
    void initRows()
    {
        for (int i = 0; i < this.visibleRows; i++)
        {
            this.rowPattern[i] = (i % this.patternTable.length);
            if (this.height < 120) {
                    this.rowY[i] = (this.groundY - i * 32);
            } else {
                    this.rowY[i] = (this.groundY - i * 34);
            }
            this.rowX[i] = this.patternTable[this.rowPattern[i]][0];
            this.rowMoveType[i] = this.patternTable[this.rowPattern[i]][1];
            this.rowSpeed[i] = this.patternTable[this.rowPattern[i]][2];
            this.rowMinX[i] = this.patternTable[this.rowPattern[i]][3];
            this.rowMaxX[i] = this.patternTable[this.rowPattern[i]][4];
        }
    }
    
    /**
     * Rolls a new item: type 0..6, x from 10 to width - 20, motion 0..5. Types 1 and 2 always sit
     * 20 px below row 1, the others 10..30 px below a random row from 0 to visibleRows - 2. The y
     * includes scrollOffset, so it is a screen position. gameTick calls this on every tick of
     * levelPhase 1, so the item that stays is the one rolled on the last scroll tick.
     */
    void spawnItem() {
        this.itemType = randomInt(0, 7);
        this.itemX = randomInt(10, this.width - 19);
        if ((this.itemType != 1) && (this.itemType != 2)) {
            int pickRow = randomInt(0, this.visibleRows - 1);
            this.itemRowOffset = randomInt(10, 31);
            this.itemY = (this.rowY[pickRow] + this.scrollOffset + this.itemRowOffset);
        } else {
            this.itemY = (this.rowY[1] + this.scrollOffset + 20);
        }
        this.itemBaseY = this.itemY;
        this.itemMotion = randomInt(0, 6);
        this.itemActive = 0;
    }
    
    /**
     * Returns min up to max - 1: the absolute random value modulo the span is added to min.
     * randomInt(-6, 7) gives -6..6 and randomInt(0, 2) gives 0 or 1. max must exceed min, or the
     * modulo divides by zero or yields values below min.
     */
    int randomInt(int min, int max)
    {
        int nextInt = random.nextInt();
        if (nextInt < 0)
            nextInt = -nextInt;
        return min + nextInt % (max - min);
    }
    
    /**
     * Puts the devil back at the top, at x 10 or 110, with evilFrame 0 or 1 choosing the facing
     * image. evilDir is left alone, so the next sweep keeps its old direction.
     */
    void resetEvil() {
        evilFrame = randomInt(0, 2);
        evilX = 10 + evilFrame * 100;
        evilY = 10;
    }
    
    /**
     * Moves an untaken item one tick. Motions 0 and 1 swing 3 px per tick around the next row's x,
     * reversing beyond itemRange or near the screen edges, and start in opposite directions.
     * Motions 2 to 5 sweep 6 px per tick between x 20 and width - 15. itemRange is rolled again on
     * every call, so the swing width changes from tick to tick.
     */
    void moveItem() {
        itemRange = randomInt(5, 60);
        switch (this.itemMotion)
        {
            case MOVE_STATIC:
                if (this.itemPhase == 0)
                {
                    this.itemX += 3;
                    // Turns once the item passes the target row's x plus the range, or passes
                    // width - 15.
                    if ((this.itemX > this.rowX[this.nextRow] + this.itemRange) || (this.itemX > this.width - 15)) {
                        this.itemPhase = 1;
                    }
                } else if (this.itemPhase == 1)
                {
                    this.itemX -= 3;
                    if ((this.itemX < this.rowX[this.nextRow] - this.itemRange) || (this.itemX < 10)) {
                        this.itemPhase = 0;
                    }
                }
                // bobPhase cycles 0, 1, 2, so the item bobs up to 2 px above its base.
                this.itemY = (this.itemBaseY - this.bobPhase);
                break;
            case MOVE_FORWARD:
                if (this.itemPhase == 0)
                {
                    this.itemX -= 3;
                    if ((this.itemX < this.rowX[this.nextRow] - this.itemRange) 
                                            || (this.itemX < 10)) {
                        this.itemPhase = 1;
                    }
                } else if (this.itemPhase == 1)
                {
                    this.itemX += 3;
                    if ((this.itemX > this.rowX[this.nextRow] + this.itemRange) 
                                        || (this.itemX > this.width - 15)) {
                        this.itemPhase = 0;
                    }
                }
                this.itemY = (this.itemBaseY - this.bobPhase);
                break;
                
            case 2: case 3: case 4: case 5:
                if (this.itemPhase == 0)
                {
                    // Example at width 128: from 110 the item steps 104, 98 and onward until it
                    // reaches 20 or less, is clamped to 20, and then sweeps back up to 113.
                    this.itemX -= 6;
                    if (this.itemX <= 20)
                    {
                        this.itemX = 20;
                        this.itemPhase = 1;
                    }
                } else if (this.itemPhase == 1)
                {
                    this.itemX += 6;
                    if (this.itemX >= this.width - 15)
                    {
                        this.itemX = (this.width - 15);
                        this.itemPhase = 0;
                    }
                }
                this.itemY = (this.itemBaseY - this.bobPhase);
        }
    }
    
    /**
     * Clears the curve counters so the next curve in updateFall starts again at tick 1; callers
     * set jumpTicks themselves.
     */
    void resetJump() {
        this.riseTicks = 0;
        this.jumpHeight = 100;
        this.fallTicks = 0;
    }
    
    /**
     * Drops the lowest background strip by shifting every strip down one index, then sets a new
     * top strip 40 px above the previous top with the next type modulo 6. Example: types 0..4
     * become 1, 2, 3, 4, 5, and the next call gives 2, 3, 4, 5, 0.
     */
    void scrollRowsUp()
    {
        for (int i = 0; i < this.scrollRows - 1; i++)
        {
            this.scrollType[i] = this.scrollType[(i + 1)];
            this.scrollY[i] = this.scrollY[(i + 1)];
        }
        this.scrollY[(this.scrollRows - 1)] = (this.scrollY[(this.scrollRows - 2)] - 40);
        this.scrollType[(this.scrollRows - 1)] = (this.scrollType[(this.scrollRows - 2)] + 1) % 6;
    }
    
    /**
     * Repeats scrollRowsUp while the lowest strip's screen y is below the bottom edge, so a large
     * scroll can drop several strips in one call.
     */
    void ensureRowsVisible() {
        boolean shouldReset;
        do {
            shouldReset = false;
            if (this.scrollY[0] + this.scrollOffset > this.height) 
            {
                scrollRowsUp();
                shouldReset = true;
            }
        } while (shouldReset);
    }
    
    /**
     * Removes the lowest cloud row and appends a new top row one spacing above the previous top,
     * using the pattern after that row's pattern and wrapping after pattern 49.
     */
    void shiftRows()
    {
        for (int current = 0; current < this.visibleRows - 1; current++)
        {
            this.rowPattern[current] = this.rowPattern[(current + 1)];
            this.rowX[current] = this.rowX[(current + 1)];
            this.rowY[current] = this.rowY[(current + 1)];
            this.rowMoveType[current] = this.rowMoveType[(current + 1)];
            this.rowSpeed[current] = this.rowSpeed[(current + 1)];
            this.rowMinX[current] = this.rowMinX[(current + 1)];
            this.rowMaxX[current] = this.rowMaxX[(current + 1)];
        }
        this.rowPattern[(this.visibleRows - 1)] = 
                                        (this.rowPattern[(this.visibleRows - 2)] + 1) % this.patternTable.length;
        // Each pass rewrites the top slot; only the last pass, whose index is the new top row,
        // decides what stays there.
        for (int current = 0; current < this.visibleRows; current++)
        {
            this.rowX[(this.visibleRows - 1)] = this.patternTable[this.rowPattern[current]][0];
            this.rowMoveType[(this.visibleRows - 1)] = this.patternTable[this.rowPattern[current]][1];
            this.rowSpeed[(this.visibleRows - 1)] = this.patternTable[this.rowPattern[current]][2];
            this.rowMinX[(this.visibleRows - 1)] = this.patternTable[this.rowPattern[current]][3];
            this.rowMaxX[(this.visibleRows - 1)] = this.patternTable[this.rowPattern[current]][4];
        }
        if (this.height < 120) {
                this.rowY[(this.visibleRows - 1)] = (this.rowY[(this.visibleRows - 2)] - 32);
        } else {
                this.rowY[(this.visibleRows - 1)] = (this.rowY[(this.visibleRows - 2)] - 34);
        }
    }
    
    /**
     * Repeats shiftRows while row 0's screen y is below the bottom: with height 128 and
     * scrollOffset 102, a row at world 119 shows at 221 and is dropped.
     */
    void checkRowScroll() {
        boolean shouldReset;
        do {
            shouldReset = false;
            if (this.rowY[0] + this.scrollOffset > this.height) {
                shiftRows();
                shouldReset = true;
            }
        } while (shouldReset);
    }
    
    // Collects the item when the jumping angel passes through it.
    void checkItemHit()
    {
        // itemDistY measures from a point 17 px below the angel's drawn top to the item's y; a hit
        // needs both offsets within 9 px, and only counts while jumping.
        this.itemDistX = abs(this.itemX - this.angelX);
        this.itemDistY = this.footY + this.scrollOffset + 17 - this.itemY;
        if ((this.jumping == 1) && (this.itemDistX < 10) && (this.itemDistY < 10) 
                                && (this.itemDistY > -10))
        {
            // Types 1 to 5 each queue their effect for the next landing, and type 2 also raises
            // ropeFlag. Any other type queues nothing, though the item is still marked taken.
            switch (this.itemType)
            {
                case 1:
                    this.pendingItem = 1;
                    break;
                case 2:
                    this.pendingItem = 2;
                    this.ropeFlag = 1;
                    break;
                case 3:
                    this.pendingItem = 3;
                    break;
                case 4:
                    this.pendingItem = 4;
                    break;
                case 5:
                    this.pendingItem = 5;
                    break;
            }
            this.itemActive = 1;
        }
    }
    
    /**
     * After a landing in live play, rows below the current one stop being drawn, since drawClouds
     * starts at landedRow. When a scroll begins, every row is drawn again and the broken-cloud
     * timer is cancelled.
     */
    void updateLanding()
    {
        if ((this.landState == 2) && (this.levelPhase == 2)) {
            this.landedRow = this.currentRow;
        } else if (this.levelPhase == 1) {
            this.landedRow = 0;
            this.landTimer = 0;
        }
    }
    
    /**
     * Drives the scroll that follows a landing on a high row. A current row reaching landTopY sets
     * phase 1, and one reaching groundY sets phase 2. While in phase 1 and standing on the current
     * row, scrollOffset grows by 5 until the row is within 15 px of the bottom, then by 1 until it
     * reaches groundY, and riding stays 1 so no jump starts. The body does not use the loop index,
     * so each tick repeats these tests visibleRows times and can step several times.
     */
    void updateRise()
    {
        for (int current = 0; current < this.visibleRows; current++)
        {
            if (this.rowY[this.currentRow] + this.scrollOffset == this.landTopY) {
                this.levelPhase = 1;
            } else if (this.rowY[this.currentRow] + this.scrollOffset == this.groundY) {
                this.levelPhase = 2;
            }
            if ((this.levelPhase == 1) && 
                            (this.footY == this.rowY[this.currentRow] - 17)) {
                // With height 128 a row starting at 17 moves 17, 22, and onward to 112, then 117,
                // 118 and 119; at 119, which is groundY, the next test sets levelPhase 2.
                if (this.rowY[this.currentRow] + this.scrollOffset 
                                                        < this.height - 15) {
                    this.scrollOffset += 5;
                } else if ((this.height - 15 <= this.rowY[this.currentRow] 
                                                            + this.scrollOffset) 
                        && (this.rowY[this.currentRow] + this.scrollOffset 
                                                            < this.groundY)) {
                    this.scrollOffset += 1;
                }
                this.riding = 1;
            } else {
                this.riding = 0;
            }
        }
    }
    
    /**
     * Moves every row one step by its speed. Types 1 and 2 bounce between rowMinX and rowMaxX and
     * are clamped to a bound on reaching it. Types 3 and 4 bounce the same way; in live play they
     * drift 1 px down while moving right and 1 px up while moving left, except on a step whose
     * screen y starts at landMidY, groundY or landTopY. Example: x 100, speed 4, max 109 gives
     * 104, 108, then 112 clamped to 109, and the row turns.
     */
    void animateRows()
    {
        for (int i = 0; i < this.visibleRows; i++)
        {
            int rowDrawY = this.rowY[i] + this.scrollOffset;
            switch (this.rowMoveType[i])
            {
                case MOVE_STATIC:
                    this.rowX[i] += this.rowSpeed[i];
                    break;
                case MOVE_FORWARD:
                    this.rowX[i] += this.rowSpeed[i];
                    if (this.rowX[i] >= this.rowMaxX[i])
                    {
                        this.rowX[i] = this.rowMaxX[i];
                        this.rowMoveType[i] = MOVE_BACK;
                    }
                    break;
                case MOVE_BACK:
                    this.rowX[i] -= this.rowSpeed[i];
                    if (this.rowX[i] <= this.rowMinX[i])
                    {
                        this.rowX[i] = this.rowMinX[i];
                        this.rowMoveType[i] = MOVE_FORWARD;
                    }
                    break;
                case MOVE_SWAY:
                    this.rowX[i] += this.rowSpeed[i];
                    if ((this.levelPhase == 2) 
                        && (rowDrawY != this.landMidY)
                        && (rowDrawY != this.groundY)
                        && (rowDrawY != this.landTopY)) {
                        this.rowY[i] += 1;
                    }
                    if (this.rowX[i] >= this.rowMaxX[i])
                    {
                        this.rowX[i] = this.rowMaxX[i];
                        this.rowMoveType[i] = MOVE_PING;
                    }
                    break;
                case MOVE_PING:
                    this.rowX[i] -= this.rowSpeed[i];
                    if ((this.levelPhase == 2) 
                        && (rowDrawY != this.landMidY)
                        && (rowDrawY != this.groundY)
                        && (rowDrawY != this.landTopY)) {
                        this.rowY[i] -= 1;
                    }
                    if (this.rowX[i] <= this.rowMinX[i])
                    {
                        this.rowX[i] = this.rowMinX[i];
                        this.rowMoveType[i] = MOVE_SWAY;
                    }
                    break;
            }
        }
    }
        
    /**
     * Advances the curve: footY = baseFallY - velocity * fallTicks, with velocity = jumpTicks -
     * 196 * fallTicks / 150. For jumpTicks 15 the angel is 14, 26, 36, 40, 45 and 48 px up over
     * ticks 1 to 6, back at the start at tick 12, and below it afterward. Once its top passes the
     * bottom edge it is put back on the current row, the curve is cleared, any queued item is
     * dropped, and a life is lost unless the cheat is on.
     */
    void updateFall() {
        
        this.fallTicks += 1;
        int velocity = this.jumpTicks 
                           - ((98 * this.fallTicks << 1) / 150);
        this.footY = (this.baseFallY - velocity * this.fallTicks);
        if (this.footY + this.scrollOffset > this.height)
        {
            this.evilTimer = 0;
            this.jumping = 0;
            this.angelX = this.rowX[this.currentRow];
            this.footY = (this.rowY[this.currentRow] - 17);
            this.baseFallY = this.footY;
            resetJump();
            this.jumpTicks = 0;
            // A type 2 item is settled on a fall. If it was taken on this jump (ropeFlag 1), the
            // row above the target saves its motion but nothing is held still. If the rows were
            // held still on an earlier landing (ropeFlag 0), the target row gets its saved motion
            // back. Either way the item is then cleared.
            if (this.pendingItem == 2)
            {
                if (this.ropeFlag == 1)
                {
                    this.savedSpeed = this.rowSpeed[(this.nextRow + 1)];
                    this.savedMoveType = this.rowMoveType[(this.nextRow + 1)];
                    this.pendingItem = 0;
                }
                else if (this.ropeFlag == 0)
                {
                    this.rowSpeed[this.nextRow] = this.savedSpeed;
                    this.rowMoveType[this.nextRow] = this.savedMoveType;
                    this.pendingItem = 0;
                }
            } else {
                this.pendingItem = 0;
            }
            this.landState = 1;
            if (this.soundOn) {
                playSound(2);
            }
            if (this.vibrateOn) {
                try {
                    // Vibrates at level 50 for 300 ms; an IllegalStateException from this call is
                    // ignored.
                    DeviceControl.startVibra(50, 300L);
                }
                catch (IllegalStateException ignored) {
                }
            }
            // Lives stop at 0 here, and gameTick turns 0 lives into game over on the same tick.
            if ((this.lives > 0) && (!this.cheatOn)) {
                this.lives -= 1;
            }
        }
    }
    
    /**
     * Runs on each landing with the item queued by checkItemHit. At this point currentRow is still
     * the row jumped from and nextRow the row just reached, so nextRow + 1 is the row above the
     * landing. Type 1 lifts the angel to landTopY and adds visibleRows - 2 to the score, 3 speeds
     * up and 4 slows the row above, 5 adds a life up to 7, and 2 holds rows still as shown below.
     */
    void applyItem()
    {
        switch (this.pendingItem)
        {
            case 1:
                // Subtracting scrollOffset turns the screen target back into world y, so the
                // angel's top lands 17 px above landTopY on screen, not on a row. With height 128
                // the score gains 4 - 2 = 2.
                this.footY = this.landTopY - 17 - this.scrollOffset;
                this.score += this.visibleRows - 2;
                this.pendingItem = 0;
                this.baseFallY = this.footY;
                this.flashTicks = 5;
                break;
            case 2:
                // First landing after taking item type 2. It saves the motion and x of the row
                // above, stops both the landed row and that row, and moves the upper row straight
                // above the landed one, one spacing higher. pendingItem stays 2 for the restore.
                if (this.ropeFlag == 1)
                {
                    this.savedSpeed = this.rowSpeed[(this.nextRow + 1)];
                    this.savedMoveType = this.rowMoveType[(this.nextRow + 1)];
                    this.savedRowX = this.rowX[(this.nextRow + 1)];
                    
                    this.rowSpeed[(this.currentRow + 1)] = 0;
                    this.rowSpeed[(this.nextRow + 1)] = 0;
                    this.rowMoveType[(this.currentRow + 1)] = MOVE_STATIC;
                    this.rowMoveType[(this.nextRow + 1)] = MOVE_STATIC;
                    this.rowX[(this.nextRow + 1)] = this.rowX[(this.currentRow + 1)];
                    if (this.height < 120) {
                        this.rowY[(this.nextRow + 1)] = (this.rowY[(this.currentRow + 1)] - 32);
                    } else {
                        this.rowY[(this.nextRow + 1)] = (this.rowY[(this.currentRow + 1)] - 34);
                    }
                    this.flashTicks = 5;
                }
                else if (this.ropeFlag == 0)
                {
                    this.rowSpeed[this.nextRow] = this.savedSpeed;
                    this.rowMoveType[this.nextRow] = this.savedMoveType;
                    if (this.rowMoveType[this.nextRow] == MOVE_STATIC) {
                        this.rowX[this.nextRow] = this.savedRowX;
                    }
                    this.pendingItem = 0;
                }
                break;
            case 3:
                if (this.rowMoveType[(this.nextRow + 1)] != MOVE_STATIC)
                {
                    // Example: speed 4 becomes 8 and speed 12 becomes 15; a static row is left
                    // alone.
                    if (this.rowSpeed[(this.nextRow + 1)] > 10) {
                        this.rowSpeed[(this.nextRow + 1)] += 3;
                    } else {
                        this.rowSpeed[(this.nextRow + 1)] <<= 1;
                    }
                }
                this.pendingItem = 0;
                this.flashTicks = 5;
                break;
            case 4:
                if (this.rowMoveType[(this.nextRow + 1)] != MOVE_STATIC) {
                    // Halves with truncation: 5 becomes 2 and 1 becomes 0.
                    this.rowSpeed[(this.nextRow + 1)] >>= 1;
                }
                this.pendingItem = 0;
                this.flashTicks = 5;
                break;
            case 5:
                if (this.lives < 7) {
                    this.lives += 1;
                }
                this.pendingItem = 0;
                this.flashTicks = 5;
        }
    }
    
    /**
     * While the angel stands, the devil descends 5 px per tick until it is within 20 px above the
     * angel's top on screen. It also sweeps 5 px per tick: at width - 15 or more it is clamped to
     * width - 20 and turns left, and at 15 or less it is clamped to 10 and turns right. evilFrame
     * follows the direction for drawing.
     */
    void moveEvil()
    {
        if ((this.jumping == 0) 
                && (this.evilY < this.footY + this.scrollOffset - 20)) {
            this.evilY += 5;
        }
        if (this.evilDir == 0)
        {
            this.evilX += 5;
            this.evilFrame = 0;
            if (this.evilX >= this.width - 15)
            {
                this.evilX = (this.width - 20);
                this.evilDir = 1;
            }
        } else if (this.evilDir == 1)
        {
            this.evilX -= 5;
            this.evilFrame = 1;
            if (this.evilX <= 15)
            {
                this.evilX = 10;
                this.evilDir = 0;
            }
        }
    }
    
    int abs(int value)
    {
        return value < 0 ? -value : value;
    }
    /**
     * A strike needs both screen distances under 15 px. It sets the curve speed to 5 in
     * updateFall: from standing this gives a hop of 4, 6, 6 px and then a fall past the bottom
     * that costs a life unless the cheat is on. A strike after tick 3 of a normal jump puts the
     * angel back at its start height on the next tick, and the fall continues from there. It also
     * starts the smoke where the devil was and sends the devil back to the top with its timer
     * reset.
     */
    void checkEvilHit() {
        
        evilDistX = abs(evilX - angelX);
        evilDistY = abs(evilY - (footY + scrollOffset));
        if ((evilDistX < 15) && (evilDistY < 15))
        {
            jumpTicks = 5;
            hitEffect = 3;
            hitX = evilX;
            hitY = evilY;
            resetEvil();
            evilTimer = 0;
        }
    }
    
    /**
     * Looks for a landing on nextRow. A landing needs the angel within 6 px of the target's x, or
     * 5 px in rain or snow, and its top 19 to 26 px above the target's y, that is 2 to 9 px above
     * where it will stand. With rows 34 apart and x aligned, a jump from standing first qualifies
     * at tick 3, 36 px up, where the gap is 19, and the angel snaps onto the row.
     */
    void checkLanding() {
        
        int weatherCheck = 0;
        boolean soundNeeded = false;

        if (weather > 0) {
            weatherCheck = 1;
        }
        for (int current = 0; current < this.visibleRows; current++)
        {
            if ((this.footY == this.rowY[current] - 17) && (this.jumping == 0))
            {
                this.currentRow = current;
            }
            // nextRow follows currentRow inside the loop, so a currentRow found in this pass moves
            // the landing target at once.
            nextRow = currentRow + 1;
            nextDistY = (this.rowY[this.nextRow] - this.footY);
            nextDistX = (abs(this.angelX - this.rowX[this.nextRow]));
            if ((this.nextDistX >= 0) && 
                    (this.nextDistX < 7 - weatherCheck) && (this.nextDistY < 27) 
                                && (this.nextDistY > 18)) {
                soundNeeded = true;
                this.footY = (this.rowY[this.nextRow] - 17);
                this.baseFallY = this.footY;
                applyItem();
                resetJump();
                resetEvil();
                this.jumpTicks = 0;
                // A point needs live play and a jump begun with the fire key; a landing reached
                // with jumping at 0 scores nothing.
                if ((this.levelPhase == 2) && (this.jumping != 0)) {
                    this.score += 1;
                }
                this.evilTimer = 0;
                this.landState = 2;
                this.jumping = 0;
                // gameTick decrements landTimer on this same tick, so drawClouds shows the broken
                // cloud on this frame and the next.
                this.landTimer = 3;
            }
        }
        // The landing tone plays once after the loop, however many passes matched.
        if ((this.soundOn) && (soundNeeded)) {
            playSound(1);
        }
    }
    
    /**
     * Reacts per scene: soft keys by raw key code, arrows and fire through getGameAction. Most
     * branches only change fields and leave drawing to the next tick's repaint.
     */
    public void keyPressed(int keycode) {
        
        int action = getGameAction(keycode);
        switch(gameState)
        {
            case SCENE_TITLE:
                // Keys count only once frameCounter passes 12; the prompt is drawn from 12 on.
                if (this.frameCounter > 12)
                {
                    this.frameCounter = 0;
                    gameState = SCENE_MENU;
                    this.menuIndex = 0;
                    introSound.stop();
                    repaint(0, 0, width, height);
                    System.gc();
                }
                break;
            case SCENE_MENU:
                if (keycode == KEY_RIGHT_SOFT) {
                    
                    onMenuSelect();
                    return;
                }
                // Up and down stop at the ends instead of wrapping, and the move tone plays even
                // when the cursor cannot move.
                switch (action)
                {
                    case Canvas.UP:
                        if (this.menuIndex > 0) {
                            this.menuIndex -= 1;
                        }
                        if (soundOn) {
                            playSound(4);
                        }
                        break;
                    case Canvas.DOWN:
                        if (this.menuIndex < this.currentMenu.length - 1) {
                            this.menuIndex += 1;
                        }
                        if (soundOn) {
                            playSound(4);
                        }
                        break;
                }
                break;
            case SCENE_SCORES:
                if (keycode == KEY_LEFT_SOFT)
                {
                    gameState = SCENE_MENU;
                    return;
                }
                break;
            case SCENE_PLAY:
                if (action == Canvas.FIRE)
                {
                    // A jump starts only from standing and not during a scroll. It launches at
                    // speed 15 from the current row's x and clears ropeFlag, so rows held still by
                    // item type 2 get their motion back on the next landing.
                    if ((this.jumping == 0) && (this.riding == 0))
                    {
                        this.jumpTicks = 15;
                        this.jumping = 1;
                        resetJump();
                        this.angelX = this.rowX[this.currentRow];
                        this.ropeFlag = 0;
                    }
                    return;
                }
                // Pausing keeps every play field in memory and offers Continue; continueLoaded
                // stops Continue from loading the saved block over it.
                if (keycode == KEY_RIGHT_SOFT)
                {
                    frameDelay = 150;
                    this.menuIndex = 0;
                    this.currentMenu = this.menuItemsWithContinue;
                    this.continueLoaded = true;
                    gameState = SCENE_MENU;
                    return;
                }
                // The '*' key opens the code entry screen with all five digits unset (10, drawn as
                // '*').
                if (keycode == Canvas.KEY_STAR)
                {
                    gameState = SCENE_CHEAT;
                    this.cheatIndex = 0;
                    this.cheatEntered = false;
                    this.cheatResult = false;
                    for (int i = 0; i < this.cheatDigits.length; i++) {
                        this.cheatDigits[i] = 10;
                    }
                    repaint(0, 0, width, height);
                }
                break;
            case SCENE_GAME_OVER:
                // Game over has already cleared the saved block, so the menu returns to the list
                // without Continue.
                if (this.frameCounter > 4)
                {
                    this.menuIndex = 0;
                    this.bgFrame = 0;
                    this.frameDelay = 150;
                    this.currentMenu = this.menuItems;
                    gameState = SCENE_MENU;
                }
                break;
            case SCENE_CREDITS:
                if (keycode == KEY_LEFT_SOFT)
                {
                    gameState = SCENE_MENU;
                    return;
                }
                break;
            case SCENE_INSTRUCTIONS:
                if (keycode == KEY_LEFT_SOFT)
                {
                    gameState = SCENE_MENU;
                    return;
                }
                switch (action)
                {
                    case Canvas.UP:
                        if (this.settingIndex > 0) {
                            this.settingIndex -= 1;
                        }
                        break;
                    case Canvas.DOWN:
                        if (this.settingIndex < instructionLines.length - 6) {
                            this.settingIndex += 1;
                        }
                        break;
                }
                break;
            case SCENE_PRESS_ANY:
                gameState = SCENE_PLAY;
                break;
            case SCENE_SPEED_MENU:
                // Right soft commits the chosen speed and left soft discards it; left and right
                // move the choice within 0..2.
                if (keycode == KEY_RIGHT_SOFT)
                {
                    this.speedSetting = this.speedChoice;
                    gameState = SCENE_MENU;
                    return;
                }
                if (keycode == KEY_LEFT_SOFT)
                {
                    gameState = SCENE_MENU;
                    return;
                }
                switch (action)
                {
                    case Canvas.LEFT:
                        if (this.speedChoice > 0) {
                            this.speedChoice -= 1;
                        }
                        return;
                    case Canvas.RIGHT:
                        if (this.speedChoice < 2) {
                            this.speedChoice += 1;
                        }
                        return;
                }
                break;
            case SCENE_SETTINGS:
                if (keycode == KEY_LEFT_SOFT)
                {
                    gameState = SCENE_MENU;
                    return;
                }
                if (keycode == KEY_RIGHT_SOFT)
                {
                    // Right soft toggles the option under the cursor, and the change is painted at
                    // once.
                    switch (this.settingIndex)
                    {
                        case 0:
                            this.soundOn = (!this.soundOn);
                            repaint(0, 0, width, height);
                            return;
                        case 1:
                            this.vibrateOn = (!this.vibrateOn);
                            repaint(0, 0, width, height);
                            return;
                    }
                }
                switch (action)
                {
                    case Canvas.UP:
                        if (this.settingIndex > 0) {
                            this.settingIndex -= 1;
                        }
                        this.repaint(0, 0, width, height);
                        break;
                    case Canvas.DOWN:
                        if (this.settingIndex < settingOptions.length - 1) {
                            this.settingIndex += 1;
                        }
                        this.repaint(0, 0, width, height);
                        break;
                }
                break;
            case SCENE_CHEAT:
                // The digit keys 0-9 fill the code, and at most five are taken.
                if ((this.cheatIndex < 5) && (keycode >= Canvas.KEY_NUM0) && (keycode <= Canvas.KEY_NUM9))
                {
                    // The digit key codes are consecutive, so subtracting KEY_NUM0 gives the
                    // digit.
                    this.cheatDigits[this.cheatIndex] = (keycode - Canvas.KEY_NUM0);
                    this.cheatIndex += 1;
                }
                // The '#' key confirms only after all five digits are entered. A
                // matching sequence toggles cheatOn, and any other shows the failure text.
                if ((keycode == Canvas.KEY_POUND) && (this.cheatIndex == 5))
                {
                    this.cheatEntered = true;
                    if ((this.cheatDigits[0] == 2) && (this.cheatDigits[1] == 6) && (this.cheatDigits[2] == 4) 
                                                && (this.cheatDigits[3] == 3) && (this.cheatDigits[4] == 5))
                    {
                        this.cheatOn = (!this.cheatOn);
                        this.cheatResult = true;
                    }
                }
                repaint(0, 0, width, height);
        }
    }
    
    /**
     * Starts the title devil at x 0..99 facing right and moving 5..9 px per frame.
     */
    void initTitleEvil() {
        this.titleEvilSpeed = randomInt(5, 10);
        this.titleEvilFacingRight = true;
        this.titleLimit = 80;
        this.titleEvilX = randomInt(0, 100);
    }
    
    /**
     * Runs one frame of the current scene and asks for a full repaint. In play, landing, row
     * motion, scrolling and row recycling run before the item, devil and life checks, so those see
     * the new positions.
     */
    void gameTick()
    {
        // animFrame alternates 0 and 1 and bobPhase cycles 0, 1, 2 on every tick of every scene.
        animFrame = ++animFrame & 1;
        if (this.bobPhase == 0) {
            this.bobPhase = 1;
        } else if (this.bobPhase == 1) {
            this.bobPhase = 2;
        } else {
            this.bobPhase = 0;
        }
        switch (gameState)
        {
            // The logo tick blocks this thread for 2.5 s and then 1 s while the two splashes show,
            // then loads everything while the loading bar paints; normal ticking resumes only
            // after the title scene is set.
            case SCENE_LOGO:
                repaint(0, 0, width, height);
                try {
                    Thread.sleep(2500L);
                } catch (Exception ignored) {}
                gameState = SCENE_LOGO_WAIT;
                repaint(0, 0, width, height);
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {}
                // SCENE_LOADING makes each serviced repaint inside loadImages draw drawLoadingBar,
                // which grows the loading bar by one segment.
                gameState = SCENE_LOADING;
                loadImages();
                initTitleEvil();
                gameState = SCENE_TITLE;
                this.frameCounter = 0;
                this.introTick = 0;
                break;
            case SCENE_TITLE:
                repaint(0, 0, width, height);
                if ((this.frameCounter == 0) && (soundOn)) {
                    playSound(0);
                }
                this.frameCounter += 1;
                
                break;
            case SCENE_MENU:
                repaint(0, 0, width, height);
                break;
            case SCENE_SCORES:
                repaint(0, 0, width, height);
                break;
            case SCENE_PLAY:
                // jumping covers a normal jump, and a nonzero jumpTicks covers a devil strike from
                // standing; either way the curve advances before the landing test.
                if ((this.jumping == 1) || (this.jumpTicks != 0)) {
                    updateFall();
                }
                checkLanding();
                // Row cadence: speed 2 moves rows every tick, 1 every second tick and 0 every
                // third, counted by cycleStep, which is 1 again after each move.
                if (this.speedSetting == 2) {
                    animateRows();
                    this.cycleStep = 0;
                } else if ((this.speedSetting == 1) && (this.cycleStep == 2)) {
                    animateRows();
                    this.cycleStep = 0;
                } else if ((this.speedSetting == 0) && (this.cycleStep == 3)) {
                    animateRows();
                    this.cycleStep = 0;
                }
                this.cycleStep += 1;
                updateRise();
                checkRowScroll();
                ensureRowsVisible();
                if (this.landTimer > 0) {
                    this.landTimer -= 1;
                }
                updateLanding();
                checkItemHit();
                // The item is rolled again on every scroll tick and keeps moving while untaken; a
                // taken or type 0 item is parked off screen at -10, -10.
                if (this.levelPhase == 1) {
                    spawnItem();
                }
                if (this.itemActive == 0) {
                    moveItem();
                }
                if ((this.itemType == 0) || (this.itemActive == 1)) {
                    this.itemX = -10;
                    this.itemY = -10;
                }
                if (this.flashTicks > 0) {
                    this.flashTicks -= 1;
                }
                // Devil schedule: evilTimer counts up to 298 and holds. From 101 to 279 the devil
                // sweeps and can strike a jumping angel. At 298 it lines up over the angel,
                // descends 5 px per tick while not below it, and can strike even a standing angel.
                // A landing or a strike resets the timer to 0.
                if (this.evilTimer < 298) {
                    this.evilTimer += 1;
                }
                if ((this.evilTimer > 100) && (this.evilTimer < 280)) {
                    moveEvil();
                    if (this.jumping == 1) {
                        checkEvilHit();
                    }
                } else if (this.evilTimer == 298) {
                    this.evilX = this.angelX;
                    if (this.evilY <= this.footY + this.scrollOffset) {
                        this.evilY += 5;
                    }
                    checkEvilHit();
                }
                if (this.hitEffect > 0) {
                    this.hitEffect -= 1;
                }
                // At 0 lives the scores are saved and the continue block cleared before the
                // game-over scene shows, and both speed values return to the middle setting.
                if (this.lives == 0)
                {
                    gameState = SCENE_GAME_OVER;
                    this.frameCounter = 0;
                    this.continueMarker = 0;
                    this.speedSetting = 1;
                    this.speedChoice = 1;
                    saveScores();
                    saveLevel();
                }
                repaint(0, 0, width, height);
                break;
            case SCENE_GAME_OVER:
                repaint(0, 0, width, height);
                this.frameCounter += 1;
                // The end tone plays once, on the fourth game-over tick.
                if ((this.frameCounter == 4) && (soundOn)) {
                    playSound(3);
                }
                break;
            case SCENE_CREDITS:
                repaint(0, 0, width, height);
                break;
            case SCENE_INSTRUCTIONS:
                repaint(0, 0, width, height);
                break;
            case SCENE_SPEED_MENU:
                repaint(0, 0, width, height);
                break;
            case SCENE_CHEAT:
                // Once the code is confirmed the result stays for ten more ticks and play resumes
                // on the eleventh; nothing here advances while digits are still being entered.
                if (this.cheatEntered)
                {
                    this.cheatTicks += 1;
                    if (this.cheatTicks > 10)
                    {
                        gameState = SCENE_PLAY;
                        this.cheatTicks = 0;
                        return;
                    }
                }
        }
    }
    
    /**
     * Shared frame for the sub-screens: a green fill, the selected menu label as the title over a
     * rule, and the soft-key labels. It leaves the colour at dark grey, which drawProgressBar and
     * drawSettingsMenu use for their first fill.
     */
    void drawMenuHeader(Graphics g)
    {
        g.setColor(0xAA00);
        g.fillRect(0, 0, width, height);
        
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 
                           Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0x11 << 16 | 0x11 << 8 | 0x11);
        g.drawString(currentMenu[menuIndex], width >> 1, 1, 
                     Graphics.TOP | Graphics.HCENTER);
        g.drawLine(0, font.getHeight() + 2, width - 1, font.getHeight() + 2);
        
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 
                                                  Font.STYLE_BOLD, 
                                                  Font.SIZE_SMALL));
        if (gameState != SCENE_SETTINGS) {
            g.drawString("Back", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            if (gameState == SCENE_SPEED_MENU) {
                g.drawString("Ok", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
    
    /**
     * Paints the title backdrop, which the main menu also uses: background bitmap 0, the strips,
     * four bouncing clouds with the angel on cloud 3, and the devil pacing at y 70. Positions
     * advance inside this draw call, so the animation runs at the paint rate. The logo and prompt
     * appear only in the title scene.
     */
    void drawTitleScreen(Graphics g)
    {
        // Bitmap 0 as 128x128 4444 pixels at the origin, scan length 128.
        directGraphics.drawPixels(bgPixels[0], false, 0, 128, 0, 0, 128, 128, 0, 4444);
        for (int i = 0; i < this.scrollRows; i++) {
            switch (this.scrollType[i] & 0x3)
            {
                case 0:
                    g.drawImage(this.cloudBgImages[0], 
                                                   width, this.scrollY[i] + 
                                               this.scrollOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    g.drawImage(this.cloudBgImages[1], 
                                                                0, this.scrollY[i] + this.scrollOffset, 
                                                        ANCHOR_TOP_LEFT);
                    break;
                case 2:
                    g.drawImage(this.cloudBgImages[2], 
                                                                width, this.scrollY[i] + this.scrollOffset, 
                                                                Graphics.TOP | Graphics.RIGHT);
                    break;
                case 3:
                    g.drawImage(this.cloudBgImages[3], 
                                                                0, this.scrollY[i] + this.scrollOffset, 
                                                                ANCHOR_TOP_LEFT);
                    break;
            }
        }
        for (int i = 0; i < 4; i++)
        {
            // A cloud that passes x 10 or width - 16 is clamped there and its speed negated.
            this.cloudX[i] += this.cloudSpeed[i];
            if (this.cloudX[i] < 10)
            {
                this.cloudX[i] = 10;
                this.cloudSpeed[i] = (-this.cloudSpeed[i]);
            }
            else if (this.cloudX[i] > this.width - 16)
            {
                this.cloudX[i] = (this.width - 16);
                this.cloudSpeed[i] = (-this.cloudSpeed[i]);
            }
            g.drawImage(this.cloudImage, this.cloudX[i], 10 + i * 33, 
                                                                ANCHOR_TOP_LEFT);
        }
        // The angel is drawn on cloud 3's x at y 93, 16 px above that cloud at y 109.
        g.drawImage(this.angelImages[0], this.cloudX[3], 93, 
                                                        ANCHOR_TOP_LEFT);
        // The devil turns at width - 23 on the right and at 0 on the left.
        this.titleEvilX += this.titleEvilSpeed;
        if (this.titleEvilX > this.width - 23)
        {
            this.titleEvilX = (this.width - 23);
            this.titleEvilFacingRight = false;
            this.titleEvilSpeed = (-this.titleEvilSpeed);
        }
        else if (this.titleEvilX < 0)
        {
            this.titleEvilX = 0;
            // After the first left bounce the devil always moves at 5, whatever speed initTitleEvil
            // chose.
            this.titleEvilSpeed = 5;
            this.titleEvilFacingRight = true;
        }
        if (this.titleEvilFacingRight)
        {
            g.drawImage(this.evilImages[animFrame], this.titleEvilX, 
                                                            70, ANCHOR_TOP_LEFT);
        }
        else
        {
            g.drawImage(this.evilRevImages[animFrame], this.titleEvilX, 
                                                                70, ANCHOR_TOP_LEFT);
        }
        // Draw the title images after the background and clouds
        if (gameState == SCENE_TITLE)
        {
            g.drawImage(this.titleImages[0], 10, 23, ANCHOR_TOP_LEFT);
            g.drawImage(this.titleImages[1], 44, 43, ANCHOR_TOP_LEFT);
            if (this.frameCounter > 11)
            {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, 
                                       Font.SIZE_SMALL));
                    g.setColor(0xFF3300);
                g.drawString("Press any key", width >> 1, height - 1, 
                             Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }
    
    /**
     * Lines are 15 px apart, starting 8 px lower for the seven-entry list, and two item icons mark
     * the selected line at x 20 and width - 20.
     */
    void drawMainMenu(Graphics g)
    {
        int y = this.currentMenu.length == 7 ? 8 : 0;
        
        drawTitleScreen(g);
        
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        
        for (int i = 0; i < this.currentMenu.length; i++)
        {
            if (i == this.menuIndex) {
                g.setColor(0xFF3300);
            }
            else
                g.setColor(0x11 << 16 | 0x11 << 8 | 0x11);
            g.drawString(this.currentMenu[i], width >> 1, y + 5 + i * 15, 
                         Graphics.TOP | Graphics.HCENTER);
        }
        g.drawImage(this.itemImages[0], 20, y + 9 + this.menuIndex * 15, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(this.itemImages[0], this.width - 20, y + 9 + this.menuIndex * 15, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 
                               Font.STYLE_BOLD,Font.SIZE_SMALL));
        g.drawString("Select", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    /**
     * Shows six lines from settingIndex beside a scroll thumb. The thumb height is 106 / (lines -
     * 5), which is 11 px for the 14 instruction lines, and it moves 11 px per step and is pinned
     * to the bottom at the last position. lines needs at least six entries, or the loop and the
     * division fail.
     */
    void drawScrollList(Graphics g, String title, String[] lines)
    {
        drawMenuHeader(g);
        g.drawLine(menuX + 117, 26, menuX + 117, height - 16);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 
                               Font.SIZE_SMALL));
        g.setColor(0x11 << 16 | 0x11 << 8 | 0x11);
        for (int i = this.settingIndex; i < this.settingIndex + 6; i++) {
            g.drawString(lines[i], 3, 26 + ((i - this.settingIndex) * 14), ANCHOR_TOP_LEFT);
        }
        int scrollStep = 106 / (lines.length - 5);
        if (this.settingIndex < lines.length - 6) {
            g.fillRect(menuX + 116, 26 + this.settingIndex * scrollStep, 3, scrollStep);
        } else {
            g.fillRect(menuX + 116, height - 16 - scrollStep, 3, scrollStep);
        }
    }
    
    /**
     * Two options 40 px apart, each with an 11 px box that is filled white when on, and a dark bar
     * under the selected option. The right label reads Mark or Unmark for the selected option's
     * current state, and OK on the left leaves.
     */
    void drawSettingsMenu(Graphics g)
    {
        drawMenuHeader(g);
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, 
                                 Font.SIZE_MEDIUM);
        g.setFont(font);
        g.fillRect(menuX + 15, menuY + 35 + this.settingIndex * 40, 125, font.getHeight() + 4);
        for (int i = 0; i < settingOptions.length; i++) {
            
            g.drawRect(menuX, menuY + 38 + i * 40, 11, 11);
        }
        for (int i = 0; i < settingOptions.length; i++)
        {
            if (i == this.settingIndex) {
                g.setColor(0xFF0000);
            }
            else {
                g.setColor(0xFF66);
            }
            g.drawString(settingOptions[i], menuX + 20, menuY + 37 + i * 40, 
                         ANCHOR_TOP_LEFT);
        }
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_BOLD,Font.SIZE_SMALL));
        if (this.soundOn)
        {
            g.fillRect(menuX + 2, menuY + 40, 8, 8);
            if (this.settingIndex == 0)
            {
                g.setColor(0);
                g.drawString("Unmark", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        else if (this.settingIndex == 0)
        {
            g.setColor(0);
            g.drawString("Mark", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setColor(0xFFFFFF);
        if (this.vibrateOn)
        {
            g.fillRect(menuX + 2, menuY + 80, 8, 8);
            if (this.settingIndex == 1)
            {
                g.setColor(0);
                g.drawString("Unmark", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        else if (this.settingIndex == 1)
        {
            g.setColor(0);
            g.drawString("Mark", width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.setColor(0);
        g.drawString("OK", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    /**
     * Draws the play scene back to front: background, clouds, angel, devil or smoke, item, HUD. A
     * standing angel is drawn at the x of the row matching footY, so it rides a moving row. On
     * drifting row types in live play it is drawn from that row's own y, because the drift changes
     * rowY while footY stays put.
     */
    void drawGame(Graphics g)
    {
        int currentIndex = 0;
        
        drawBackground(g);
        drawClouds(g);
        if (jumping == 0) {
            angelFrame = 0;
        } else if (jumping == 1) {
            if (animFrame == 0) {
                angelFrame = 1;
            } else {
                angelFrame = 2;
            }
        }
        
        if (jumping == 0) {
            for (int i = 0; i < visibleRows; i++){
                if (footY == rowY[i] - 17) {
                    currentIndex = i;
                }
            }
            if ((rowMoveType[currentRow] > MOVE_BACK) && (levelPhase == 2)) {
                g.drawImage(angelImages[angelFrame], rowX[currentRow], 
                    rowY[currentRow] + scrollOffset - 17, ANCHOR_TOP_LEFT);
            } else {
                g.drawImage(angelImages[angelFrame], rowX[currentIndex], 
                    footY + scrollOffset, ANCHOR_TOP_LEFT);
            }
        } else {
            g.drawImage(angelImages[angelFrame], angelX, 
                footY + scrollOffset, ANCHOR_TOP_LEFT);
        }
        // The devil is hidden for its first 100 ticks and while hitEffect is nonzero. A strike
        // leaves hitEffect at 2 by the next paint, so smoke frame 0 and then frame 1 show on two
        // frames.
        if ((evilTimer > 100) && (hitEffect == 0)) {
            if (evilFrame == 0) {
                g.drawImage(evilImages[animFrame], evilX, 
                                               evilY, ANCHOR_TOP_LEFT);
            } else {
                g.drawImage(evilRevImages[animFrame], evilX, evilY, 
                                                   ANCHOR_TOP_LEFT);
            }
        }
        if (hitEffect == 2) {
            g.drawImage(smokeImages[0], hitX, hitY, ANCHOR_TOP_LEFT);
        } else if (hitEffect == 1) {
            g.drawImage(smokeImages[1], hitX, hitY, ANCHOR_TOP_LEFT);
        }
        // Items appear only in live play and only for types 1 to 5.
        if ((levelPhase == 2) && (itemType < 6) && (itemType > 0)) {
            g.drawImage(itemImages[(itemType - 1)], itemX, 
                itemY, ANCHOR_TOP_LEFT);
        }
        drawHud(g);
    }
    
    /**
     * Draws rows from landedRow upward, so rows under the stood-on row vanish after a live
     * landing. While landTimer is 2 or 1 it overlays the broken cloud on the row just below the
     * current one.
     */
    void drawClouds(Graphics g) {
        
        for (int i = landedRow; i < visibleRows; i++) {
            
            g.drawImage(cloudImage, rowX[i], rowY[i] + scrollOffset, 
                                   ANCHOR_TOP_LEFT);
        }
        
        if (landTimer == 2 || landTimer == 1) {
            g.drawImage(disCloudImage, rowX[currentRow - 1], 
                                               rowY[currentRow - 1] + scrollOffset, ANCHOR_TOP_LEFT);
        }
    }        
    
    /**
     * Picks the sky by score: score % 72 in 0-17 shows bitmap 0, 18-35 night, 36-53 bitmap 1 and
     * 54-71 night, so score 40 shows bitmap 1. Strips and then rain or snow are drawn over the
     * sky.
     */
    void drawBackground(Graphics g) {
        
        int depthPhase;
        
        depthPhase = score % 72;
        if(depthPhase < 18) {
            bgFrame = 0;
        }
        else if(depthPhase < 36) {
            bgFrame = BG_ROW_TWO;
        }
        else if(depthPhase < 54) {
            bgFrame = BG_ROW_ONE;
        }
        else if(depthPhase < 72) {
            bgFrame = 3;
        }
        // bgTimer counts drawn frames, not ticks. The roll is 0..9: 0-3 clear, 4-6 rain, 7-9 snow,
        // and particles restart only when the kind changes.
        if(++bgTimer == 450) {
            
            int state = weather;
            weather = randomInt(0, 10); 
            weather = weather < 4 ? 0 : weather < 7 ? 1 : 2; 
            bgTimer = 0;
            if (this.weather == 2 && state != 2) {
                initSnowflakes();
            }
            if (this.weather == 1 && state != 1) {
                initRainDrops();
            }
        }
        if(bgFrame == BG_NONE || bgFrame == BG_ONE) {
            
        // bgFrame & 1 maps frame 0 to bitmap 0 and frame 1 to bitmap 1.
        directGraphics.drawPixels(bgPixels[bgFrame & BG_ROW_ONE], false, 0, 128, 0, 0, 128, 128, 0, 4444);
        }                    
        else { 
        
        g.setColor(0x000033);
        g.fillRect(0, 0, width, height);
        drawStars(g);
        }
        
        for (int i = 0; i < this.scrollRows; i++) {
            switch (this.scrollType[i] & 0x3)
            {
                case 0:
                    g.drawImage(this.cloudBgImages[0], 
                                            width, this.scrollY[i] + 
                                            this.scrollOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    g.drawImage(this.cloudBgImages[1], 
                                            0, this.scrollY[i] + 
                                                this.scrollOffset, ANCHOR_TOP_LEFT);
                    break;
                case 2:
                    g.drawImage(this.cloudBgImages[2], 
                                                width, this.scrollY[i] + 
                                                this.scrollOffset, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 3:
                    g.drawImage(this.cloudBgImages[3], 
                                                0, this.scrollY[i] + 
                                                this.scrollOffset, ANCHOR_TOP_LEFT);
                    break;
            }
        }
        if (this.weather == 1) {
            drawRain(g);
        } else if (this.weather == 2) {
            drawSnow(g);
        }
    }
    
    /**
     * Twenty 2x2 stars in four groups of five, each group a lighter yellow than the one before.
     */
    void drawStars(Graphics g) {
        for (int i = 0; i < 20; i++)
        {
            if (i < 5) {
                g.setColor(0xFFFF00);
            }
            else if (i < 10) {
                g.setColor(0xFFFF33);
            }
            else if (i < 15) {
                g.setColor(0xFFFF66);
            }
            else {
                g.setColor(0xFFFF99);
            }
            g.fillRect(this.sparkles[i][0], this.sparkles[i][1], 2, 2);
        }
    }
    
    /**
     * Moves and draws every flake each frame: x sways and reverses once it leaves its column, for
     * example 60..75 for flake 20, and y falls 1 px. A flake more than 4 px below the bottom
     * restarts at -6..-1, and flakes at -6 or above the top are not drawn.
     */
    void drawSnow(Graphics g) {
        
        for (int i = 0; i < this.snowX.length; i++)
        {
            this.snowX[i] += this.snowSpeed[i];
            if (this.snowY[i] > -6) {
                g.drawImage(this.snowImage, this.snowX[i], 
                                                this.snowY[i], ANCHOR_TOP_LEFT);
            }
            if ((this.snowX[i] > (i & 0x7) * 15 + 15) 
                || (this.snowX[i] < (i & 0x7) * 15)) {
                this.snowSpeed[i] = (-this.snowSpeed[i]);
            }
            if (this.snowY[i] > this.height + 4) {
                this.snowY[i] = randomInt(-6, 0);
            }
            this.snowY[i] += 1;
        }
    }
    
    /**
     * Each drop is drawn as a line from its head along its drift and length, then steps by rainDx
     * and rainDy. A drop past the bottom restarts in one of ten 17 px columns chosen by index % 10
     * and a band chosen by index / 10: drop 13 restarts at x 51..67 and y -46..-41.
     */
    void drawRain(Graphics g) {
        
        g.setColor(0x999999);
        for (int current = 0; current < this.rainX.length; current++)
        {
            g.drawLine(this.rainX[current], this.rainY[current], 
                       this.rainX[current] + this.rainDx[current], 
                       this.rainY[current] + this.rainLen[current]);
            
            this.rainX[current] += this.rainDx[current];
            this.rainY[current] += this.rainDy[current];
            if (this.rainY[current] > this.height)
            {
                this.rainX[current] = randomInt(current % 10 * 17, current % 10 * 17 + 17);
                this.rainY[current] = randomInt(-(current / 10) * 40 - 6, -(current / 10) * 40);
            }
        }
    }
    
    /**
     * Shows one heart fewer than lives, 7 px apart, so 7 lives give six hearts and the last life
     * shows none; the score box sits at the top right.
     */
    void drawHud(Graphics g) {
        
        for (int i = 0; i < this.lives - 1; i++) {
            
            g.drawImage(this.heartImage, 2 + i * 7, 0, ANCHOR_TOP_LEFT);
        }
        
        g.setColor(0xFFFFFF);
        g.fillRect(width - 71, 1, 70, 10);
        g.setColor(0);
        g.drawRect(width - 72, 0, 71, 11);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Score:" + this.score, width - 70, 1, ANCHOR_TOP_LEFT);
    }
    
    /**
     * A 40 px box centred vertically. Before confirmation it shows five digit slots spaced (width
     * - 30) / 6 apart, at x 31, 47, 63, 79 and 95 on a 128 px screen. Afterwards it shows one
     * result line, which for a match reports the new cheatOn state.
     */
    void drawCheatScreen(Graphics g)
    {
        g.setColor(0x0FFFFF);
        g.fillRect(15, height / 2 - 20, width - 30, 40);
        g.setColor(0);
        g.drawRect(15, height / 2 - 20, width - 31, 39);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int spacing = (width - 30) / 6;
        if (!this.cheatEntered)
        {
            g.drawString("Input cheat code", width >> 1, height / 2 - 15, 
                         Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < this.cheatDigits.length; i++)
            {
                if (this.cheatDigits[i] == 10) {
                    g.drawString("*", 15 + (1 + i) * spacing, 
                            height / 2 + 5, ANCHOR_TOP_LEFT);
                } else {
                    g.drawString("" + this.cheatDigits[i], 15 + (1 + i) * spacing, 
                               height / 2 + 5, ANCHOR_TOP_LEFT);
                }
            }
            return;
        }
        if (this.cheatResult)
        {
            if (this.cheatOn) {
                g.drawString("Cheat Enable", width >> 1, height / 2 - 4, 
                             Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("Cheat Disable", width >> 1, height / 2 - 4, 
                             Graphics.TOP | Graphics.HCENTER);
            }
        }
        else {
            g.drawString("Cheat Failed", width >> 1, height / 2 - 4, 
                         Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Lists the three saved scores under the header, best first, 20 px apart.
     */
    void drawHighScores(Graphics g)
    {
        drawMenuHeader(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, 
                               Font.STYLE_BOLD, Font.SIZE_SMALL)); 
        
        for (int current = 0; current < this.savedScores.length; current++) {
            
            g.drawString("" + (current + 1) + ".   " + this.savedScores[current] + " steps", menuX + 2, 
                       menuY + 30 + current * 20, ANCHOR_TOP_LEFT);
            
        }
    }
    
    void drawCredits(Graphics g) {
        
        drawMenuHeader(g);
        
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 
                               Font.STYLE_BOLD, Font.SIZE_SMALL)); 
        
        for (int i = 0; i < creditLines.length; i++) {
            
            g.drawString(creditLines[i], width >> 1, 
                         36 + i * 18, Graphics.TOP | Graphics.HCENTER); 
        }
    }
    
    /**
     * Draws a 120 px bar split into max steps and fills step of them with a gradient whose green
     * rises by 2 per column and is capped at 255. With max 3 and step 2 the fill is 40 * 2 - 2 =
     * 78 columns.
     */
    void drawProgressBar(Graphics g, int max, int step)
    {
        drawMenuHeader(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, 
                               Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        
        int stepWidth = 120 / max;
        int y = (this.height >> 1) - 8;
        
        g.fillRect(menuX, y, 120, 16);
        int fillWidth = stepWidth * step - 2;
        for (int i = 0; i < fillWidth; i++)
        {
            int green = i > 127 ? 255 : i << 1;
            g.setColor(0xAA, green, 0xAA);
            g.drawLine(menuX + 1 + i, y + 2, menuX + 1 + i, y + 13);
        }
        g.setColor(0xFF33);
        g.drawString(step + "/" + max, menuX + 6, y + 22, ANCHOR_TOP_LEFT);
    }
    
    /**
     * Reuses the play background and clouds, then draws the game-over picture and the final score
     * in a box near the bottom.
     */
    void drawGameOver(Graphics g) {
        
        drawBackground(g);
        drawClouds(g);
        g.drawImage(this.gameOverImage, width >> 1, 
                                            height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM, 
                               Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        g.fillRect(15, height - 30, width - 30, 21);
        g.setColor(0xFF);
        g.drawRect(15, height - 30, width - 31, 20);
        g.setColor(0x00);
        
        g.drawString("Score :" + this.score, width >> 1, height - 27, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Inserts score into the descending top three and pushes the lower ones down; a score equal to
     * an entry goes below it, and one not above the third is dropped. Example: 50, 30, 10 with 40
     * becomes 50, 40, 30; with 30 it becomes 50, 30, 30.
     */
    void insertScore()
    {
        if (this.savedScores[0] < score)
        {
            this.savedScores[2] = this.savedScores[1];
            this.savedScores[1] = this.savedScores[0];
            this.savedScores[0] = this.score;
        }
        else if (this.savedScores[1] < score)
        {
            this.savedScores[2] = this.savedScores[1];
            this.savedScores[1] = score;
        }
        else if (this.savedScores[2] < score) {
            this.savedScores[2] = score;
        }
    }
    
    /**
     * Merges the current score and writes all three as 12 big-endian bytes to record 1, the layout
     * initStorage decodes. Errors are ignored, so a failed write leaves the list updated in memory
     * only.
     */
    void saveScores()
    {
        byte[] scoreBlock = new byte[12];
        insertScore();
        for (int i = 0; i < savedScores.length; i++)
        {
            // High byte first: 300 becomes 0, 0, 1, 44.
            scoreBlock[(i * 4)] = (byte)(this.savedScores[i] >> 24);
            scoreBlock[(i * 4 + 1)] = (byte)(this.savedScores[i] >> 16);
            scoreBlock[(i * 4 + 2)] = (byte)(this.savedScores[i] >> 8);
            scoreBlock[(i * 4 + 3)] = (byte)this.savedScores[i];
        }
        try
        {
            this.saveStore = new SaveStore("angel", false);
            this.saveStore.write(1, scoreBlock);
        }
        catch (Exception ignored) {
        }
        finally {
            try {
                if (this.saveStore != null) {
                    this.saveStore.close();
                }
            }
            catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Uses the same block size as saveGameState, so record 2 keeps one length.
     */
    void saveLevel()
    {
        byte[] levelBlock = new byte[91 + (this.visibleRows + 1) * 11 + (this.scrollRows + 1) * 5];
        try
        {
            this.saveStore = new SaveStore("angel", false);
            // Writes an all-zero level block at game over. Its continue-marker byte is then 0, so
            // hasContinueData reports nothing to continue.
            this.saveStore.write(2, levelBlock);
        }
        catch (Exception ignored) {
        }
        finally {
            try {
                this.saveStore.close();
            }
            catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Writes play state to record 2 in a fixed order that loadGameState must follow field by
     * field. The block is exactly 91 bytes plus 11 per row slot and 5 per strip slot, 176 at
     * height 128. Adding or moving a field means changing both methods, the size formula here, in
     * saveLevel and in initStorage, and the marker offset in hasContinueData.
     */
    void saveGameState() {
        
        int saveIndex = -1;
        byte[] gameState = new byte[91 + (this.visibleRows + 1) * 11 + (this.scrollRows + 1) * 5];
        
        // saveIndex is incremented before each write, so the first byte lands at index 0.
        saveIndex++;
        gameState[saveIndex] = ((byte)animFrame);
        saveIndex++;
        gameState[saveIndex] = ((byte)bobPhase);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.frameCounter);
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.scrollOffset >> 24 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.scrollOffset >> 16 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.scrollOffset >> 8 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.scrollOffset & 0xFF));
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            saveIndex++;
            // Values that may exceed a byte go as hundreds and remainder, so 250 becomes 2 and 50.
            // Java's division and remainder keep the sign, so -10 becomes 0 and -10 and reads back
            // intact. Wider values use four big-endian bytes.
            gameState[saveIndex] = ((byte)(this.rowX[i] / 100));
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.rowX[i] % 100));
        }
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.rowY[i] >> 24 & 0xFF));
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.rowY[i] >> 16 & 0xFF));
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.rowY[i] >> 8 & 0xFF));
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.rowY[i] & 0xFF));
        }
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            saveIndex++;
            gameState[saveIndex] = ((byte)this.rowMoveType[i]);
        }
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            saveIndex++;
            gameState[saveIndex] = ((byte)this.rowSpeed[i]);
        }
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            saveIndex++;
            gameState[saveIndex] = ((byte)this.rowMinX[i]);
        }
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            saveIndex++;
            gameState[saveIndex] = ((byte)this.rowMaxX[i]);
        }
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            saveIndex++;
            gameState[saveIndex] = ((byte)this.rowPattern[i]);
        }
        for (int i = 0; i < this.scrollRows + 1; i++)
        {
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.scrollY[i] >> 24 & 0xFF));
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.scrollY[i] >> 16 & 0xFF));
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.scrollY[i] >> 8 & 0xFF));
            saveIndex++;
            gameState[saveIndex] = ((byte)(this.scrollY[i] & 0xFF));
        }
        for (int i = 0; i < this.scrollRows + 1; i++)
        {
            saveIndex++;
            gameState[saveIndex] = ((byte)this.scrollType[i]);
        }
        // visibleRows and scrollRows are stored too, and loadGameState assigns them back.
        saveIndex++;
        gameState[saveIndex] = ((byte)this.visibleRows);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.levelPhase);
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.landMidY >> 24 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.landMidY >> 16 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.landMidY >> 8 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.landMidY & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.groundY >> 24 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.groundY >> 16 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.groundY >> 8 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.groundY & 0xFF));
        
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.landTopY >> 24 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.landTopY >> 16 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.landTopY >> 8 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.landTopY & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)this.landTimer);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.landedRow);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.scrollRows);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.bgFrame);
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.angelX / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.angelX % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.footY >> 24 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.footY >> 16 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.footY >> 8 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.footY & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.baseFallY >> 24 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.baseFallY >> 16 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.baseFallY >> 8 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.baseFallY & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)this.fallTicks);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.jumpTicks);
        
        saveIndex++;
        gameState[saveIndex] = ((byte)this.nextDistX);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.nextDistY);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.currentRow);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.nextRow);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.landState);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.angelFrame);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.riding);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.lives);
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.score >> 24 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.score >> 16 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.score >> 8 & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.score & 0xFF));
        saveIndex++;
        gameState[saveIndex] = ((byte)this.savedSpeed);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.savedMoveType);
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.savedRowX / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.savedRowX % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.itemX / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.itemX % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.itemY / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.itemY % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.itemRange / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.itemRange % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.itemBaseY / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.itemBaseY % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)this.itemType);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.itemDistX);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.itemDistY);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.pendingItem);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.itemActive);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.ropeFlag);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.itemMotion);
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.evilX / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.evilX % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.evilY / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.evilY % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.hitX / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.hitX % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.hitY / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.hitY % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)this.evilDistX);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.evilDistY);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.evilDir);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.evilFrame);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.hitEffect);
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.evilTimer / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.evilTimer % 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)this.itemPhase);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.spareFlag);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.flashTicks);
        saveIndex++;
        // The continue marker sits 79 bytes after the last strip type, where hasContinueData looks
        // for it.
        gameState[saveIndex] = ((byte)this.continueMarker);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.speedSetting);
        saveIndex++;
        gameState[saveIndex] = ((byte)this.weather);
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.bgTimer / 100));
        saveIndex++;
        gameState[saveIndex] = ((byte)(this.bgTimer % 100));
        try
        {
            this.saveStore = new SaveStore("angel", false);
            this.saveStore.write(2, gameState);
        }
        catch (Exception ignored) {
        }
        finally {
            try {
                this.saveStore.close();
            }
            catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Returns true when record 2's continue marker is nonzero, and then copies that marker into
     * continueMarker. A freshly seeded store and a block cleared by saveLevel both hold 0 there.
     */
    boolean hasContinueData()
    {
        byte[] gameState = null;
        try
        {
            this.saveStore = new SaveStore("angel", false);
            gameState = this.saveStore.read(2);
            // Skips the 7 header bytes, the row and cloud slots, and 79 trailing bytes to reach
            // the continue-marker byte. At height 128 that is index 86 + 55 + 30 = 171.
            if (gameState[86 + (this.visibleRows + 1) * 11 + (this.scrollRows + 1) * 5] == 0) {
                return false;
            }
        }
        catch (Exception ignored) {
        }
        finally {
            try {
                this.saveStore.close();
            }
            catch (Exception ignored) {
            }
        }
        // The saved continue-marker byte marks a game that can be continued.
        this.continueMarker = gameState[86 + (this.visibleRows + 1) * 11 + (this.scrollRows + 1) * 5];
        return true;
    }
    
    /**
     * Reads record 2 back in saveGameState's order. If the store cannot be opened or read, it
     * returns with every field unchanged.
     */
    void loadGameState() {
        
        int saveIndex = -1;
        byte[] gameState = null;
        try
        {
            this.saveStore = new SaveStore("angel", false);
            gameState = this.saveStore.read(2);
        }
        catch (Exception ignored) {
            return;
        }
        finally {
            try {
                this.saveStore.close();
            }
            catch (Exception ignored) {
            }
        }
        saveIndex++;
        this.animFrame = gameState[saveIndex];
        saveIndex++;
        this.bobPhase = gameState[saveIndex];
        saveIndex++;
        this.frameCounter = gameState[saveIndex];
        saveIndex++;
        // Each byte is masked after shifting because Java bytes are signed: byte 0xF0 shifted left
        // by 8 is 0xFFFFF000 until masked to 0xF000.
        this.scrollOffset = ((gameState[saveIndex] << 24) & 0xFF000000);
        saveIndex++;
        this.scrollOffset |= ((gameState[saveIndex] << 16) & 0xFF0000);
        saveIndex++;
        this.scrollOffset |= ((gameState[saveIndex] << 8) & 0xFF00);
        saveIndex++;
        this.scrollOffset |= (gameState[saveIndex] & 0xFF);
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            // Rebuilt as hundreds * 100 + remainder, the inverse of the split in saveGameState: 2
            // and 50 give 250.
            this.rowX[i] = (gameState[(++saveIndex)] * 100);
            this.rowX[i] += gameState[(++saveIndex)];
        }
        for (int i = 0; i < this.visibleRows + 1; i++)
        {
            this.rowY[i] = ((gameState[(++saveIndex)] << 24) & 0xFF000000);
            this.rowY[i] |= ((gameState[(++saveIndex)] << 16) & 0xFF0000);
            this.rowY[i] |= ((gameState[(++saveIndex)] << 8) & 0xFF00);
            this.rowY[i] |= (gameState[(++saveIndex)] & 0xFF);
        }
        for (int i = 0; i < this.visibleRows + 1; i++) {
            // Single-byte fields come back sign-extended, so values 0..127 read back unchanged.
            this.rowMoveType[i] = gameState[(++saveIndex)];
        }
        for (int i = 0; i < this.visibleRows + 1; i++) {
            this.rowSpeed[i] = gameState[(++saveIndex)];
        }
        for (int i = 0; i < this.visibleRows + 1; i++) {
            this.rowMinX[i] = gameState[(++saveIndex)];
        }
        for (int i = 0; i < this.visibleRows + 1; i++) {
            this.rowMaxX[i] = gameState[(++saveIndex)];
        }
        for (int i = 0; i < this.visibleRows + 1; i++) {
            this.rowPattern[i] = gameState[(++saveIndex)];
        }
        for (int i = 0; i < this.scrollRows + 1; i++)
        {
            this.scrollY[i] = ((gameState[(++saveIndex)] << 24) & 0xFF000000);
            this.scrollY[i] |= ((gameState[(++saveIndex)] << 16) & 0xFF0000);
            this.scrollY[i] |= ((gameState[(++saveIndex)] << 8) & 0xFF00);
            this.scrollY[i] |= (gameState[(++saveIndex)] & 0xFF);
        }
        for (int i = 0; i < this.scrollRows + 1; i++) {
            this.scrollType[i] = gameState[(++saveIndex)];
        }
        this.visibleRows = gameState[(++saveIndex)];
        this.levelPhase = gameState[(++saveIndex)];
        this.landMidY = ((gameState[(++saveIndex)] << 24) & 0xFF000000);
        this.landMidY |= ((gameState[(++saveIndex)] << 16) & 0xFF0000);
        this.landMidY |= ((gameState[(++saveIndex)] << 8) & 0xFF00);
        this.landMidY |= (gameState[(++saveIndex)] & 0xFF);
        this.groundY = ((gameState[(++saveIndex)] << 24) & 0xFF000000);
        this.groundY |= ((gameState[(++saveIndex)] << 16) & 0xFF0000);
        this.groundY |= ((gameState[(++saveIndex)] << 8) & 0xFF00);
        this.groundY |= (gameState[(++saveIndex)] & 0xFF);
        this.landTopY = ((gameState[(++saveIndex)] << 24) & 0xFF000000);
        this.landTopY |= ((gameState[(++saveIndex)] << 16) & 0xFF0000);
        this.landTopY |= ((gameState[(++saveIndex)] << 8) & 0xFF00);
        this.landTopY |= (gameState[(++saveIndex)] & 0xFF);
        this.landTimer = gameState[(++saveIndex)];
        this.landedRow = gameState[(++saveIndex)];
        this.scrollRows = gameState[(++saveIndex)];
        this.bgFrame = gameState[(++saveIndex)];
        this.angelX = (gameState[(++saveIndex)] * 100);
        this.angelX += gameState[(++saveIndex)];
        this.footY = ((gameState[(++saveIndex)] << 24) & 0xFF000000);
        this.footY |= ((gameState[(++saveIndex)] << 16) & 0xFF0000);
        this.footY |= ((gameState[(++saveIndex)] << 8) & 0xFF00);
        this.footY |= (gameState[(++saveIndex)] & 0xFF);
        this.baseFallY = ((gameState[(++saveIndex)] << 24) & 0xFF000000);
        this.baseFallY |= ((gameState[(++saveIndex)] << 16) & 0xFF0000);
        this.baseFallY |= ((gameState[(++saveIndex)] << 8) & 0xFF00);
        this.baseFallY |= (gameState[(++saveIndex)] & 0xFF);
        this.fallTicks = gameState[(++saveIndex)];
        this.jumpTicks = gameState[(++saveIndex)];
        this.nextDistX = gameState[(++saveIndex)];
        this.nextDistY = gameState[(++saveIndex)];
        this.currentRow = gameState[(++saveIndex)];
        this.nextRow = gameState[(++saveIndex)];
        this.landState = gameState[(++saveIndex)];
        this.angelFrame = gameState[(++saveIndex)];
        this.riding = gameState[(++saveIndex)];
        this.lives = gameState[(++saveIndex)];
        this.score = ((gameState[(++saveIndex)] << 24) & 0xFF000000);
        this.score |= ((gameState[(++saveIndex)] << 16) & 0xFF0000);
        this.score |= ((gameState[(++saveIndex)] << 8) & 0xFF00);
        this.score |= (gameState[(++saveIndex)] & 0xFF);
        this.savedSpeed = gameState[(++saveIndex)];
        this.savedMoveType = gameState[(++saveIndex)];
        this.savedRowX = (gameState[(++saveIndex)] * 100);
        this.savedRowX += gameState[(++saveIndex)];
        this.itemX = (gameState[(++saveIndex)] * 100);
        this.itemX += gameState[(++saveIndex)];
        this.itemY = (gameState[(++saveIndex)] * 100);
        this.itemY += gameState[(++saveIndex)];
        this.itemRange = (gameState[(++saveIndex)] * 100);
        this.itemRange += gameState[(++saveIndex)];
        this.itemBaseY = (gameState[(++saveIndex)] * 100);
        this.itemBaseY += gameState[(++saveIndex)];
        this.itemType = gameState[(++saveIndex)];
        this.itemDistX = gameState[(++saveIndex)];
        this.itemDistY = gameState[(++saveIndex)];
        this.pendingItem = gameState[(++saveIndex)];
        this.itemActive = gameState[(++saveIndex)];
        this.ropeFlag = gameState[(++saveIndex)];
        this.itemMotion = gameState[(++saveIndex)];
        this.evilX = (gameState[(++saveIndex)] * 100);
        this.evilX += gameState[(++saveIndex)];
        this.evilY = (gameState[(++saveIndex)] * 100);
        this.evilY += gameState[(++saveIndex)];
        this.hitX = (gameState[(++saveIndex)] * 100);
        this.hitX += gameState[(++saveIndex)];
        this.hitY = (gameState[(++saveIndex)] * 100);
        this.hitY += gameState[(++saveIndex)];
        this.evilDistX = gameState[(++saveIndex)];
        this.evilDistY = gameState[(++saveIndex)];
        this.evilDir = gameState[(++saveIndex)];
        this.evilFrame = gameState[(++saveIndex)];
        this.hitEffect = gameState[(++saveIndex)];
        
        this.evilTimer = (gameState[(++saveIndex)] * 100);
        this.evilTimer += gameState[(++saveIndex)];
        this.itemPhase = gameState[(++saveIndex)];
        this.spareFlag = gameState[(++saveIndex)];
        this.flashTicks = gameState[(++saveIndex)];
        this.continueMarker = gameState[(++saveIndex)];
        this.speedSetting = gameState[(++saveIndex)];
        this.weather = gameState[(++saveIndex)];
        this.bgTimer = (gameState[(++saveIndex)] * 100);
        this.bgTimer += gameState[(++saveIndex)];
    }
    
    /**
     * Acts on the selected label. New game builds a fresh level and switches to 70 ms frames.
     * Continue loads the saved block only if nothing was loaded or paused this session, then waits
     * on the press-any-key scene. Instructions and Settings reset settingIndex, which each uses
     * differently, and Game speed opens with the current setting preselected.
     */
    public void onMenuSelect()
    {
        if (this.currentMenu[this.menuIndex].equals("New game"))
        {
            gameStarted = true;
            // initLevel rebuilds everything, so a paused game in memory is discarded.
            initLevel();
            gameState = SCENE_PLAY;
            frameDelay = 70;
            // continueMarker 1 goes into the save block and marks it as continuable. Game over
            // resets it to 0.
            continueMarker = 1;
            this.repaint(0, 0, width, height);
        }
        else if (this.currentMenu[this.menuIndex].equals("Continue"))
        {
            if (!this.continueLoaded)
            {
                loadGameState();
                this.continueLoaded = true;
            }
            this.gameStarted = true;
            gameState = SCENE_PRESS_ANY;
            continueMarker = 1;
            this.frameDelay = 70;
            this.repaint(0, 0, width, height);
        }
        else if (this.currentMenu[this.menuIndex].equals("High scores"))
        {
            gameState = SCENE_SCORES;
            this.repaint(0, 0, width, height);
        }
        else if (this.currentMenu[this.menuIndex].equals("Game speed"))
        {
            this.speedChoice = this.speedSetting;
            gameState = SCENE_SPEED_MENU;
            this.repaint(0, 0, width, height);
        }
        else if (this.currentMenu[this.menuIndex].equals("Instructions"))
        {
            gameState = SCENE_INSTRUCTIONS;
            this.settingIndex = 0;
            this.repaint(0, 0, width, height);
        }
        else if (this.currentMenu[this.menuIndex].equals("Settings"))
        {
            gameState = SCENE_SETTINGS;
            this.settingIndex = 0;
            this.repaint(0, 0, width, height);
        }
        else if (this.currentMenu[this.menuIndex].equals("Credits"))
        {
            gameState = SCENE_CREDITS;
            this.repaint(0, 0, width, height);
        }
        else if (this.currentMenu[this.menuIndex].equals("Exit"))
        {
            // Exit passes shutdown to the midlet.
            this.midlet.destroyApp(true);
        }
    }
}
