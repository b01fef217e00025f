/*
 * Runs one playing session of a tile maze on a 16-row by 14-column byte grid, plus its in-game
 * menu, help pages, sound setting, exit prompt and credits, all selected by the integer state.
 * updateState turns key presses into moves and state changes, and updateTick advances the game
 * logic. render draws each state and also drives the wipe transitions, the bell pickup and the
 * level-passed sequence, so progress needs frames to be drawn. loadLevel copies level bytes into
 * grid and records the start cell, the turn markers, the portals and two bell cells, which later
 * steps read and restore. Play images and menu images are loaded and released in pairs when
 * switching between the two, and progress and the sound flag are written into the canvas save
 * buffer.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LevelScreen {
    /**
     * Shared canvas that supplies the save buffer, the sound selection, the player data and the
     * switch back to the main menu.
     */
    GameCanvas canvas;
    /**
     * Index 0..2 into the current row of moveFrames. updateTick advances it modulo 3 on every
     * step, and loadLevel and the wipe-in turnaround reset it to 0.
     */
    int animFrame;
    /**
     * Direction code used everywhere: 0 down, 1 left, 2 up, 3 right, as set in updateState's case
     * 0 and stepped in updateTick. It also selects the sprite row in moveFrames.
     */
    int moveDirection;
    /**
     * Ticks spent in the lose state; at 30, updateTick saves and returns to the main menu.
     */
    private int loseTimer;
    /**
     * Cell of the moving character, together with cursorCol. A step off the board can leave it
     * outside 0..15 / 0..13 until drawWipeIn moves it back to the start cell.
     */
    int cursorRow;
    /**
     * First turn marker found by loadLevel; otherMarkerRow and otherMarkerCol hold the second one.
     */
    int markerRow;
    int cursorCol;
    int markerCol;
    int otherMarkerRow;
    int otherMarkerCol;
    /**
     * Crow animation table: crowFrame cycles over its two entries, and each entry times 51 gives
     * the source x in crowImage.
     */
    int[] indices;
    /**
     * Level cells as codes, indexed grid[row][col] with 16 rows and 14 columns. turnMarkers
     * rewrites marker cells during play and drawWipeIn writes the saved codes back.
     */
    byte[][] grid;
    /**
     * Source rectangles {x, y, width, height} of the 17 x 15 character frames, three per row over
     * four rows.
     */
    int[][] frameRects;
    /**
     * For each direction, the three frameRects indices of its walk cycle. For example, direction 1
     * at animFrame 2 uses index 5, which is the rectangle at (34, 15).
     */
    int[][] moveFrames;
    /**
     * X position of the crow on the lose screen. It starts at 125 and drops 4 per tick, so it
     * reaches 5 when loseTimer hits 30.
     */
    private int animationOffset;
    /**
     * True while the character slides one cell per tick. updateState takes no new direction until
     * a wall, door, wrong-way marker or lost life clears it.
     */
    boolean moving;
    /**
     * Counts ticks inside tickTimer so the bar shrinks one pixel every 10 ticks.
     */
    private int tickDivider;
    /**
     * Raw bytes from LevelLoader; the first 224 fill grid row by row.
     */
    byte[] levelData;
    /**
     * Set once the wipe-in covers the screen. From then on drawWipeIn respawns the character and
     * shrinks the cover.
     */
    boolean wipeInDone;
    /**
     * Width in pixels of the level-exit wipe. drawWipeOut grows it and finishWipeOut zeroes it.
     */
    private int wipeProgress;
    /**
     * Width of the life-loss wipe. It moves only in steps of 11, so it returns exactly to 0.
     */
    private int wipeWidth;
    /**
     * True from the first drawWipeIn frame until that wipe ends; while set, updateState ignores
     * direction keys.
     */
    boolean wiping;
    /**
     * Set by render while the exit wipe runs. It blocks direction input until finishWipeOut clears
     * it.
     */
    boolean transitioning;

    /**
     * Selects which region of arrowImage help pages 1 to 6 show: true after a down press, false
     * after an up press.
     */
    boolean hintArrow = true;
    /**
     * Whether the first bell is still on the board. drawBell clears it when the character stands
     * on it, and loadLevel and drawWipeIn set it back.
     */
    boolean showBell;
    boolean showOtherBell;
    private int bellRow;
    private int bellCol;
    Image jakeImage;
    Image doorImage;
    Image gameStateImage;
    Image heartImage;
    Image block1Image;
    Image bellImage;
    Image block2Image;
    Image block3Image;
    Image block4Image;
    Image block5Image;
    Image block6Image;
    Image block7Image;
    Image block8Image;
    Image menImage;
    Image backImage;
    Image arrowheadImage;
    /**
     * Hides the timer bar while the in-game menu is open; every way back into play sets it again.
     */
    boolean showTimer;
    Image groundImage;
    /**
     * Set when a life is lost, by onTimeout or tickTimer. render then calls drawWipeIn every frame
     * until that method clears it.
     */
    boolean timedOut;
    Image loseImage;
    Image backToMainImage;
    /**
     * wavPlayer sounds in onTimeout, and midiPlayer sounds in onDoorEntered, each only while
     * GameCanvas.soundEnabled is set.
     */
    SoundPlayer wavPlayer;
    SoundPlayer midiPlayer;
    /**
     * Lives left in the current level. loadLevel sets it to 3, and markLostIfNoLives switches to
     * the lose state at 0.
     */
    int lives;
    /**
     * Cell holding code 45 as found by loadLevel; drawWipeIn puts the character back here after a
     * lost life.
     */
    private int startRow;
    private int startCol;
    Image exitImage;
    /**
     * Cleared by onDoorEntered so the bar stops once the exit is reached; loadLevel sets it again.
     */
    boolean timerRunning;
    private int timerX;
    private int timerY;
    /**
     * Remaining time, kept as the bar width in pixels and at most 65. tickTimer takes 1 every 10
     * ticks, so a full bar lasts 650 ticks, and a bell adds 10.
     */
    private int timerBar;
    Image winImage;
    /**
     * Frames the final win image has been shown; at 20, render returns to the main menu.
     */
    private int winFrameCount;
    Image crowImage;
    int crowFrame;
    Sprite sprite;
    /**
     * Source {x, y, width, height} in doorImage for door codes 5, 6, 7 and 8 in that order. Each
     * frame is 15 pixels wide.
     */
    int[][] doorRects;
    Image arrowImage;
    Image sound1Image;
    Image sound2Image;
    Image help1Image;
    Image help2Image;
    Image help3Image;
    Image menuImage;
    Image menu2Image;
    Image menu3Image;
    /**
     * Selected help-menu entry 0..3, wrapping. Soft right maps it to states 5, 6, 7 and 10.
     */
    int helpChoice;
    /**
     * Selected in-game menu entry 0..4, wrapping; render places the arrows at y = 14 + 38 *
     * menuSel + 6.
     */
    int menuSel;
    /**
     * Story text page, clamped to 0..1; helpPage below is clamped to 0..PAGE_LAST.
     */
    int infoPage;
    int helpPage;
    /**
     * First and second portal cells (codes 4 or 20) from loadLevel; jumpToOtherPortal moves
     * between them.
     */
    private int portalRow1;
    private int portalCol1;
    private int portalRow2;
    private int portalCol2;
    /**
     * Codes the two markers held when the level loaded; drawWipeIn writes them back after a lost
     * life.
     */
    private int markerCell;
    private int otherMarkerCell;
    /**
     * Frame counter of the level-passed sequence in render. Step 1 advances the stage, steps 2 to
     * 14 show the number, and step 15 loads the next level.
     */
    private int stepCounter;
    public int state; // 0=Active,1=Lose,2=Win,3=Menu,4=HelpMenu,5=InfoText,6=HelpText,7=ControlText,8=SoundSetting,9=Exit,10=Credits
    int ctrlPage;
    /**
     * Height reserved at the bottom for the status image drawn at screenHeight - 10. It is also
     * the per-frame growth of the exit wipe and the extra width of its right band.
     */
    private static final int BORDER_PAD = 10;
    /**
     * Cell edge in pixels: the board is 14 * 12 = 168 pixels wide and 16 * 12 = 192 pixels tall.
     */
    static final int CELL_SIZE = 12;
    static final int CELL_STEP = CELL_SIZE;
    private static final int PAGE_LAST = 7;
    private static final int PAGE_SIZE = 6;
    private static final int SPLIT_INDEX = PAGE_SIZE - 1;
    private static final int BAR_STEP = CELL_SIZE - 4;
    private static final int HUD_GAP = 9;
    private static final int SLOT_COUNT = 4;
    /**
     * Set by checkCellEffects on a portal cell; updateTick performs the jump at the end of the
     * same tick.
     */
    boolean teleporting;
    LevelLoader levelLoader;
    int randRow;
    int randCol;
    Random random;
    int[] digits;
    /**
     * Second bell cell. It changes only when a placement draw hits an empty cell while (bellRow,
     * bellCol) is also empty.
     */
    int otherBellRow;
    int otherBellCol;
    /**
     * Top-left pixel of the board, which centres the 168 x 192 board in the screen area above the
     * status strip.
     */
    private int boardX;
    private int boardY;

    /**
     * Sets up the tables, timer layout and board origin for the given start stage, creates the two
     * sound players and reads saved data into the canvas buffer. The grid stays all zeros until
     * loadLevel runs.
     */
    public LevelScreen(GameCanvas canvas, int startLevel) {
        animationOffset = 125;
        state = 0;
        grid = new byte[16][14];
        cursorRow = cursorCol = 0;
        timerRunning = true;
        showTimer = true;
        indices = new int[]{0, 1};
        digits = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        frameRects = new int[][]{{0, 0, 17, 15}, {17, 0, 17, 15}, {34, 0, 17, 15}, {0, 15, 17, 15}, {17, 15, 17, 15}, {34, 15, 17, 15}, {0, 30, 17, 15}, {17, 30, 17, 15}, {34, 30, 17, 15}, {0, 45, 17, 15}, {17, 45, 17, 15}, {34, 45, 17, 15}};
        moveFrames = new int[][]{{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}};
        moveDirection = 0;
        doorRects = new int[][]{{0, 0, 15, 12}, {15, 0, 15, 12}, {30, 0, 15, 12}, {45, 0, 15, 12}};
        random = new Random();
        showBell = true;
        showOtherBell = true;
        stage = startLevel;
        this.canvas = canvas;
        timerX = 102;
        // The bar sits 5 pixels above the bottom edge, inside the 10-pixel status strip.
        timerY = GameCanvas.screenHeight - BORDER_PAD + 5;
        timerBar = 65;
        winImage = null;
        // Example: a 176-pixel-wide screen gives boardX = (176 - 168) / 2 = 4, and a
        // 208-pixel-tall one gives boardY = (208 - 10 - 192) / 2 = 3.
        boardX = (GameCanvas.screenWidth - (14 * CELL_STEP)) / 2;
        boardY = (GameCanvas.screenHeight - BORDER_PAD - (16 * CELL_STEP)) / 2;

        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
        midiPlayer = new SoundPlayer("/Sound/bg2.mid", "audio/midi", false);

        if (wavPlayer != null) {
            wavPlayer.close();
            wavPlayer = null;
        }
        wavPlayer = new SoundPlayer("/Sound/bg4.wav", "audio/x-wav", false);
        // A failed read is swallowed, leaving the buffer as it was.
        try {
            Utils.loadData(this.canvas.saveBuffer);
        } catch (Exception ex) {

        }

    }


    /**
     * Handles key input for the current state. Menu selections wrap, text pages clamp, and the
     * soft keys move between states: left goes back or cancels, right confirms. Only the moves
     * between states 0 and 3 swap image sets, because states 4 to 10 all draw with the menu
     * images.
     */
    void updateState() {
        switch (state) {
            case 3: // Menu selects
                if (GameCanvas.isPressed(GameCanvas.KEY_UP_MASK)) {
                    menuSel--;
                    if (menuSel < 0) menuSel = 4;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_MASK)) {
                    menuSel++;
                    if (menuSel > 4) menuSel = 0;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_RIGHT_MASK)) {
                    switch (menuSel) {
                        case 0:
                            // releaseMenuImages must come before loadGameImages. Both sets share
                            // backImage, so the reverse order would null it right after loading.
                            releaseMenuImages();
                            loadGameImages();
                            showTimer = true;
                            state = 0;
                            break;
                        case 1:
                            state = 4;
                            break;
                        case 2:
                            // Copies the saved choice so the sound screen opens on the current
                            // setting; cancelling there copies it back.
                            canvas.soundSelection = canvas.soundChoice;
                            state = 8;
                            break;
                        case 3:
                            showTimer = true;
                            releaseMenuImages();
                            // Dropping the ground image makes the next loadLevel load it again for
                            // whichever stage comes next.
                            groundImage = null;
                            canvas.menuScreen.play();
                            canvas.state = GameCanvas.STATE_MAIN_MENU;
                            break;
                        case 4:
                            state = 9;
                            break;
                    }
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) {
                    releaseMenuImages();
                    loadGameImages();
                    showTimer = true;
                    state = 0;
                }
                break;
            case 6:
                if (GameCanvas.isPressed(GameCanvas.KEY_UP_MASK)) {
                    helpPage--;
                    // Records the direction of the last page turn for the arrow drawn on pages 1
                    // to 6.
                    hintArrow = false;
                    if (helpPage < 0) helpPage = 0;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_MASK)) {
                    helpPage++;
                    hintArrow = true;
                    if (helpPage > PAGE_LAST) helpPage = PAGE_LAST;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) state = 4;
                break;
            case 10:
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) state = 4;
                break;
            case 0:
                // The menu key is read before the movement guards, so the menu opens even
                // mid-slide. moving stays true, and because updateTick's play branch runs only in
                // state 0, the slide and the timer both resume when play continues.
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) {
                    // releaseGameImages goes first because it also clears backImage, which
                    // loadMenuImages then reloads.
                    releaseGameImages();
                    loadMenuImages();
                    showTimer = false;
                    state = 3;
                    menuSel = 0;
                }
                // A direction is accepted only while the character is at rest and no wipe is
                // running, so a slide cannot change course.
                if (moving) return;
                if (wiping) return;
                if (transitioning) return;
                // Later checks overwrite earlier ones, so when several keys register together,
                // right beats left, left beats down and down beats up.
                if (GameCanvas.isPressed(GameCanvas.KEY_UP_MASK)) { // up
                    moveDirection = 2;
                    moving = true;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_MASK)) { // down
                    moveDirection = 0;
                    moving = true;
                }
                if (GameCanvas.isHeld(GameCanvas.KEY_PREV_MASK)) { // left
                    moveDirection = 1;
                    moving = true;
                }
                if (GameCanvas.isHeld(GameCanvas.KEY_NEXT_MASK)) { // right
                    moveDirection = 3;
                    moving = true;
                }
                break;
            case 9:
                // Only clears the canvas run flag; this screen's state stays 9.
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_RIGHT_MASK)) GameCanvas.running = false;
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) state = 3;
                break;
            case 4:
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_RIGHT_MASK)) {
                    switch (helpChoice) {
                        case 0:
                            state = 5;
                            break;
                        case 1:
                            state = 6;
                            break;
                        case 2:
                            state = 7;
                            break;
                        case 3:
                            state = 10;
                            break;
                    }
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) state = 3;
                if (GameCanvas.isPressed(GameCanvas.KEY_UP_MASK)) {
                    helpChoice--;
                    if (helpChoice < 0) helpChoice = 3;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_MASK)) {
                    helpChoice++;
                    if (helpChoice > 3) helpChoice = 0;
                }
                break;
            case 5:
                if (GameCanvas.isPressed(GameCanvas.KEY_UP_MASK)) {
                    infoPage--;
                    if (infoPage < 0) infoPage = 0;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_MASK)) {
                    infoPage++;
                    if (infoPage > 1) infoPage = 1;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) state = 4;
                break;
            case 7:
                if (GameCanvas.isPressed(GameCanvas.KEY_UP_MASK)) {
                    ctrlPage--;
                    if (ctrlPage < 0) ctrlPage = 0;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_MASK)) {
                    ctrlPage++;
                    if (ctrlPage > 1) ctrlPage = 1;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) state = 4;
                break;
            case 8:
                // With two settings that wrap, both left and right just toggle between 0 and 1.
                if (GameCanvas.isPressed(GameCanvas.KEY_PREV_MASK)) { // left
                    canvas.soundSelection--;
                    if (canvas.soundSelection < 0) canvas.soundSelection = 1;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_NEXT_MASK)) { // right
                    canvas.soundSelection++;
                    if (canvas.soundSelection > 1) canvas.soundSelection = 0;
                }
                // Commits the selection. 0 stores 0 at saveBuffer[36], sets sound on and restarts
                // the canvas player; 1 stores 1 and stops it. A failed save is ignored, so the
                // setting still takes effect for this session.
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_RIGHT_MASK)) {
                    canvas.soundChoice = canvas.soundSelection;
                    switch (canvas.soundChoice) {
                        case 0:
                            canvas.saveBuffer[36] = 0;

                            try {
                                Utils.saveData(canvas.saveBuffer);
                            } catch (Exception ex) {

                            }
                            if (canvas.saveBuffer[36] == 0) {
                                GameCanvas.soundEnabled = true;
                                canvas.soundPlayer.stop();
                                canvas.soundPlayer.play();
                            }
                            state = 3;
                            break;
                        case 1:
                            canvas.saveBuffer[36] = 1;

                            try {
                                Utils.saveData(canvas.saveBuffer);
                            } catch (Exception ex) {

                            }
                            if (canvas.saveBuffer[36] == 1) {
                                GameCanvas.soundEnabled = false;
                                canvas.soundPlayer.stop();
                            }
                            state = 3;
                            break;
                    }
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_SOFT_LEFT_MASK)) {
                    canvas.soundSelection = canvas.soundChoice;
                    state = 3;
                }
                break;
        }
    }

    /**
     * Loads each menu image only if it is null, so a second call keeps what is already held,
     * including a backImage loaded by loadGameImages.
     */
    public void loadMenuImages() {
        if (arrowImage == null) this.arrowImage = GameCanvas.loadImage("arrow");
        if (backImage == null) this.backImage = GameCanvas.loadImage("back");
        if (exitImage == null) this.exitImage = GameCanvas.loadImage("exit");
        if (backToMainImage == null)
            this.backToMainImage = GameCanvas.loadImage("backToMain");
        if (menu2Image == null) this.menu2Image = GameCanvas.loadImage("menu2");
        if (menu3Image == null) this.menu3Image = GameCanvas.loadImage("menu3");
        if (menuImage == null) this.menuImage = GameCanvas.loadImage("menu");
        if (help1Image == null) this.help1Image = GameCanvas.loadImage("help1");
        if (help2Image == null) this.help2Image = GameCanvas.loadImage("help2");
        if (help3Image == null) this.help3Image = GameCanvas.loadImage("help3");
        if (sound1Image == null) this.sound1Image = GameCanvas.loadImage("sound1");
        if (sound2Image == null) this.sound2Image = GameCanvas.loadImage("sound2");
    }

    /**
     * Loads the play images unconditionally, replacing any held ones. groundImage is left to
     * loadLevel, and backImage is loaded here as well because the level-number screen draws it.
     */
    protected void loadGameImages() {
        this.jakeImage = GameCanvas.loadImage("jake");
        this.doorImage = GameCanvas.loadImage("door");
        this.gameStateImage = GameCanvas.loadImage("gamestate");
        this.heartImage = GameCanvas.loadImage("heart");
        this.block1Image = GameCanvas.loadImage("block1");
        this.bellImage = GameCanvas.loadImage("bell");
        this.block2Image = GameCanvas.loadImage("block2");
        this.block3Image = GameCanvas.loadImage("block3");
        this.block4Image = GameCanvas.loadImage("block4");
        this.block5Image = GameCanvas.loadImage("block5");
        this.block6Image = GameCanvas.loadImage("block6");
        this.block7Image = GameCanvas.loadImage("block7");
        this.block8Image = GameCanvas.loadImage("block8");
        this.menImage = GameCanvas.loadImage("men");
        passFontImage = GameCanvas.loadImage("passFont");
        passNumImage = GameCanvas.loadImage("passNum");
        backImage = GameCanvas.loadImage("back");
        arrowheadImage = GameCanvas.loadImage("arrowhead");
    }

    Image passNumImage; // 画关卡数字的图片（大）
    Image passFontImage; // 画关卡前的pass关卡后的关

    /**
     * Current level number. render's case 2 raises it when a level is passed; 30 is treated as the
     * last level, and 31 marks the finished game.
     */
    int stage;

    /**
     * Starts level levelIndex. It resets the timer, lives, bells and motion, picks ground art by
     * range, copies the level bytes into grid and scans the grid for special cells.
     */
    protected void loadLevel(int levelIndex) {
        timerRunning = true;
        lives = 3;
        timerBar = 65;
        showBell = true;
        showOtherBell = true;
        moving = false;
        moveDirection = 0;
        animFrame = 0;
        bellRow = 10;
        bellCol = 10;
        // Ground art changes every ten levels: 1 to 10, 11 to 20 and 21 to 30. It loads only when
        // null, which is why render clears it on reaching stages 11 and 21; stages above 30 load
        // none.
        if (levelIndex <= 10) {
            if (groundImage == null) groundImage = GameCanvas.loadImage("ground1");
        } else if (levelIndex <= 20) {
            if (groundImage == null) groundImage = GameCanvas.loadImage("ground2");
        } else if (levelIndex <= 30) {
            if (groundImage == null) groundImage = GameCanvas.loadImage("ground3");
        }
        levelLoader = new LevelLoader();
        levelData = levelLoader.getLevelData(levelIndex);
        // Row-major copy: byte i goes to row i / 14 and column i % 14, so i = 29 lands at row 2,
        // column 1. levelData must hold at least 224 bytes.
        for (int i = 0; i < 224; i++) {
            grid[i / 14][i % 14] = levelData[i];
        }
        // The search below starts from cell (0, 0), never a marker or portal, so the last level's
        // marker and portal cells neither pair this level's pieces nor get written back by the wipe.
        markerRow = markerCol = otherMarkerRow = otherMarkerCol = portalRow1 = portalCol1 = 0;
        markerCell = otherMarkerCell = grid[0][0];
        for (int r = 0; r < 16; r++) {
            for (int c = 0; c < 14; c++) {
                // Code 45 marks the start cell, and if there are several, the last one in scan
                // order wins. The code stays in the grid, where render draws nothing for it and
                // isBlocked lets the character through.
                if (grid[r][c] == 45) {
                    cursorRow = r;
                    cursorCol = c;
                    startCol = cursorCol;
                    startRow = cursorRow;
                }
                // A marker found while the cell at markerRow/markerCol already holds a marker
                // becomes the other marker. Otherwise it becomes the first. With more than two
                // markers, each later one replaces the other marker. Their codes are saved so drawWipeIn can undo
                // rotations after a lost life.
                if (grid[r][c] == 33 || grid[r][c] == 34 || grid[r][c] == 35 || grid[r][c] == 36) {
                    if (grid[markerRow][markerCol] == 33 || grid[markerRow][markerCol] == 34 || grid[markerRow][markerCol] == 35 || grid[markerRow][markerCol] == 36) {
                        otherMarkerRow = r;
                        otherMarkerCol = c;
                        otherMarkerCell = grid[otherMarkerRow][otherMarkerCol];
                    } else {
                        markerRow = r;
                        markerCol = c;
                        markerCell = grid[markerRow][markerCol];
                    }
                }
                // Portal codes 4 and 20 pair the same way: the first one found fills portal 1, and
                // each later one overwrites portal 2.
                if (grid[r][c] == 20 || grid[r][c] == 4) {
                    if (grid[portalRow1][portalCol1] != 20 && grid[portalRow1][portalCol1] != 4) {
                        portalRow1 = r;
                        portalCol1 = c;
                    } else {
                        portalRow2 = r;
                        portalCol2 = c;
                    }
                }
            }
        }
        // Places the two bells with up to 16 random draws. bellRow/bellCol and
        // otherBellRow/otherBellCol hold the bell cells; the moving character is
        // cursorRow/cursorCol. If cell (10, 10) is empty, the first empty draw becomes the other
        // bell. Otherwise the first empty draw moves the first bell and the second becomes the
        // other one. If the draws run out first, the other bell keeps its previous cell. Both
        // bells may share a cell.
        for (int i = 0; i < 16; i++) {
            // Row and column are reduced modulo the grid's 16 rows and 14 columns, and only a draw
            // that hits code 0 counts.
            randRow = Math.abs(random.nextInt()) % 16;
            randCol = Math.abs(random.nextInt()) % 14;
            if (grid[randRow][randCol] == 0) {
                if (grid[bellRow][bellCol] == 0) {
                    otherBellRow = randRow;
                    otherBellCol = randCol;
                    break;
                }
                bellRow = randRow;
                bellCol = randCol;
            }
        }
        // The loader is needed only for this copy, so the reference is dropped.
        levelLoader = null;
    }

    /**
     * Advances one tick of the current state. In play it moves the character one cell, resolves
     * walls, doors, portals and markers, runs the timer and checks for the last life. In the lose
     * state it animates the crow and leaves after 30 ticks, and in the passed state it may load
     * the final image.
     */
    public void updateTick() {
        switch (state) {
            case 0:
                if (moving) {
                    switch (moveDirection) {
                        case 0:
                            cursorRow++;
                            animFrame = (animFrame + 1) % moveFrames[moveDirection].length;
                            // Stepping off the board costs a life through onTimeout, just like the
                            // timer running out. This bounds check must come before isBlocked,
                            // because the grid has no row 16.
                            if (cursorRow > 15) {
                                onTimeout();
                                break;
                            } else {
                                // Moving down, only door code 7 lets the character in; any other
                                // wall or door code sends it back one cell and ends the slide. The
                                // checks below then use whichever cell the cursor ended on,
                                // including a cell it stepped back to.
                                if (isBlocked(7)) {
                                    moving = false;
                                    cursorRow--;
                                }
                                if (grid[cursorRow][cursorCol] == 7) onDoorEntered();
                                checkCellEffects();
                                break;
                            }
                        case 1:
                            cursorCol--;
                            animFrame = (animFrame + 1) % moveFrames[moveDirection].length;
                            if (cursorCol < 0) {
                                onTimeout();
                                break;
                            } else {
                                // Moving left, door code 8 is the only one that opens.
                                if (isBlocked(8)) {
                                    moving = false;
                                    cursorCol++;
                                }
                                if (grid[cursorRow][cursorCol] == 8) onDoorEntered();
                                checkCellEffects();
                                break;
                            }
                        case 2:
                            cursorRow--;
                            animFrame = (animFrame + 1) % moveFrames[moveDirection].length;
                            if (cursorRow < 0) {
                                onTimeout();
                                break;
                            } else {
                                // Moving up, door code 6 is the only one that opens.
                                if (isBlocked(6)) {
                                    moving = false;
                                    cursorRow++;
                                }
                                if (grid[cursorRow][cursorCol] == 6) onDoorEntered();
                                checkCellEffects();
                                break;
                            }
                        case 3:
                            cursorCol++;
                            animFrame = (animFrame + 1) % moveFrames[moveDirection].length;
                            if (cursorCol > 13) {
                                onTimeout();
                                break;
                            } else {
                                // Moving right, door code 5 is the only one that opens.
                                if (isBlocked(5)) {
                                    moving = false;
                                    cursorCol--;
                                }
                                if (grid[cursorRow][cursorCol] == 5) onDoorEntered();
                                checkCellEffects();
                                break;
                            }
                        default:
                            break;
                    }
                }
                // These run on every play tick, whether or not the character moved. The portal
                // jump comes last and leaves moving set, so the next step carries on out of the
                // other portal in the same direction.
                finishWipeOut();
                if (timerRunning) tickTimer();
                markLostIfNoLives();
                if (teleporting) jumpToOtherPortal();
                break;
            case 1:
                // crowFrame alternates between 0 and 1.
                crowFrame = (crowFrame + 1) % indices.length;
                animationOffset -= 4;
                loseTimer++;
                // When this fires, the crow has travelled from x 125 to x 5.
                if (loseTimer == 30) {
                    try {
                        Utils.loadData(canvas.saveBuffer);
                    } catch (Exception ex) {

                    }
                    // A stage below saveBuffer[34] is written to saveBuffer[35], the slot
                    // saveProgress also uses. Otherwise, except on stage 1, the canvas asks for a
                    // name.
                    if (stage < canvas.saveBuffer[34]) {
                        canvas.saveBuffer[35] = stage;

                        try {
                            Utils.saveData(canvas.saveBuffer);
                        } catch (Exception ex) {

                        }
                    } else if (stage != 1) {
                        canvas.showNameInput();
                    }
                    // Freed before returning to the main menu, so the next level load picks its
                    // ground art again.
                    groundImage = null;
                    loseImage = null;
                    crowImage = null;
                    // Asks the runtime to reclaim the dropped images before the main menu takes
                    // over.
                    System.gc();
                    canvas.menuScreen.play();
                    canvas.state = GameCanvas.STATE_MAIN_MENU;
                }
                break;
            case 2:
                // Only the last level loads the final image, after freeing both image sets to make
                // room. stepCounter is still 0 then; passing level 29 also reaches stage 30, but only
                // after render has counted its first step.
                if (stage == 30 && stepCounter == 0) {
                    if (winImage == null) {
                        releaseMenuImages();
                        releaseGameImages();
                        winImage = GameCanvas.loadImage("win");
                    }
                }
                break;
        }
    }

    /**
     * Runs every play tick after the timer, so the lose state starts on the tick the last life
     * goes. Lives are never raised within a level.
     */
    public void markLostIfNoLives() {
        if (lives == 0) state = 1;
    }

    /**
     * Draws one bell and, if the character stands on its cell, applies the pickup: 10 more pixels
     * of time, capped at 65, and each bell on that cell is hidden. Example: a bar at 60 becomes 70
     * and is cut to 65. Two bells sharing a cell are both hidden by the first call, so together
     * they pay out only once.
     */
    public void drawBell(Graphics g, int row, int col) { // 闹钟：主角经过时增加时间
        Utils.drawRotated(g, bellImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0, 0, CELL_SIZE + 1, CELL_SIZE + 1, 0);
        if (row == cursorRow && col == cursorCol) {
            timerBar += CELL_SIZE - 2;
            if (timerBar > 65) timerBar = 65;
            if (row == otherBellRow && col == otherBellCol) showOtherBell = false;
            if (row == bellRow && col == bellCol) showBell = false;
        }
    }

    /**
     * Moves to the partner of the portal under the cursor: from portal 1 to portal 2, and from any
     * other cell to portal 1. moving and moveDirection are untouched, so the slide continues from
     * the destination.
     */
    public void jumpToOtherPortal() {
        if (portalRow1 == cursorRow && portalCol1 == cursorCol) {
            cursorRow = portalRow2;
            cursorCol = portalCol2;
        } else {
            cursorRow = portalRow1;
            cursorCol = portalCol1;
        }
        teleporting = false;
    }

    /**
     * Ends the exit wipe once drawWipeOut has pushed it past 88, then enters the passed state,
     * where stepCounter starts from 0.
     */
    public void finishWipeOut() { // 过关渐变结束后进入过关状态
        if (wipeProgress > 88) {
            state = 2;
            wipeProgress = 0;
            transitioning = false;
        }
    }

    /**
     * Covers the screen from both sides in 11-pixel steps, then uncovers it. Going 0, 11, ..., 110
     * takes 10 frames; on a 176-pixel screen the left band (0 to 110) and the right band (from 55)
     * then overlap. While uncovering, each frame restores the markers, the start cell and both
     * bells; at 0 the bar is refilled and the flags cleared so play resumes.
     */
    public void drawWipeIn(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, wipeWidth, GameCanvas.screenHeight);
        // The right band is always 11 pixels wider than the left one and starts 11 pixels further
        // in.
        g.fillRect(GameCanvas.screenWidth - 11 - wipeWidth, 0, wipeWidth + 11, GameCanvas.screenHeight);
        if (!wipeInDone) {
            wipeWidth += 11;
            if (wipeWidth > 99) {
                wipeInDone = true;
                moveDirection = 0;
                animFrame = 0;
            }
        }
        // On the turnaround frame both blocks run, so the width drops straight from 110 to 99.
        if (wipeInDone) {
            grid[markerRow][markerCol] = (byte) markerCell;
            grid[otherMarkerRow][otherMarkerCol] = (byte) otherMarkerCell;
            cursorCol = startCol;
            cursorRow = startRow;
            showBell = true;
            showOtherBell = true;
            wipeWidth -= 11;
            // wipeWidth moves only in steps of 11 from 0, so this equality is reached exactly.
            if (wipeWidth == 0) {
                timerBar = 65;
                timedOut = false;
                wipeInDone = false;
                wiping = false;
            }
        }
    }

    /**
     * Advances 10 pixels per rendered frame. finishWipeOut switches to the level-passed state once
     * the value passes 88, which is at 90 after 9 frames.
     */
    public void drawWipeOut(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, wipeProgress, GameCanvas.screenHeight);
        // The right band is always BORDER_PAD wider than the left one.
        g.fillRect(GameCanvas.screenWidth - BORDER_PAD - wipeProgress, 0, wipeProgress + BORDER_PAD, GameCanvas.screenHeight);
        wipeProgress += BORDER_PAD;
    }

    /**
     * Draws the lower 13-pixel frame of exitImage in the bottom-left corner.
     */
    public void drawBackButton(Graphics g) {
        Utils.drawRotated(g, exitImage, 0, GameCanvas.screenHeight - 13, 0, 14, 25, 13, 0); // 返回按钮
    }

    /**
     * Draws the upper 13-pixel frame of exitImage in the bottom-right corner.
     */
    public void drawExitButton(Graphics g) {
        Utils.drawRotated(g, exitImage, GameCanvas.screenWidth - 25, GameCanvas.screenHeight - 13, 0, 0, 25, 13, 0); // 静音\退出按钮
    }

    /**
     * Draws each bell still shown. Because drawBell also applies the pickup, bells are collected
     * only while play is being rendered.
     */
    public void drawBells(Graphics g) { // 画地图上的闹钟
        if (showBell) drawBell(g, bellRow, bellCol); //  提示位置
        if (showOtherBell) drawBell(g, otherBellRow, otherBellCol); //  提示位置
    }

    /**
     * Drops every menu image reference, backImage included, and asks for a collection;
     * loadMenuImages brings them back.
     */
    public void releaseMenuImages() {
        arrowImage = null;
        backImage = null;
        exitImage = null;
        backToMainImage = null;
        menu3Image = null;
        menu2Image = null;
        help1Image = null;
        help2Image = null;
        help3Image = null;
        menuImage = null;
        sound1Image = null;
        sound2Image = null;
        System.gc();
    }

    /**
     * Drops the play images, including backImage and the level-number images, but keeps
     * groundImage.
     */
    public void releaseGameImages() {
        jakeImage = null;
        doorImage = null;
        gameStateImage = null;
        heartImage = null;
        block1Image = null;
        bellImage = null;
        block2Image = null;
        block3Image = null;
        block4Image = null;
        block5Image = null;
        block6Image = null;
        block7Image = null;
        block8Image = null;
        menImage = null;
        passFontImage = null;
        passNumImage = null;
        backImage = null;
        arrowheadImage = null;
        System.gc();
    }

    /**
     * Tests the cell under the cursor after a step. Wall codes 1, 2, 3, 17, 18, 19, 25, 26 and 27
     * block, and so do door codes 5 to 8, except the one passed as openDoor. Example: moving right
     * calls isBlocked(5), so a 5 lets the character in while a 7 sends it back. Code 0, the start
     * code, portals and markers never block here.
     */
    public boolean isBlocked(int openDoor) {
        boolean solid = false;
        if (grid[cursorRow][cursorCol] == 1 || grid[cursorRow][cursorCol] == 2 || grid[cursorRow][cursorCol] == 3 || grid[cursorRow][cursorCol] == 5 || grid[cursorRow][cursorCol] == 6 || grid[cursorRow][cursorCol] == 7 || grid[cursorRow][cursorCol] == 8 || grid[cursorRow][cursorCol] == 17 || grid[cursorRow][cursorCol] == 18 || grid[cursorRow][cursorCol] == 19 || grid[cursorRow][cursorCol] == 25 || grid[cursorRow][cursorCol] == 26 || grid[cursorRow][cursorCol] == 27) solid = true;
        return grid[cursorRow][cursorCol] != openDoor && solid;
    }

    /**
     * Draws the current state and also advances parts of it. The life-loss and exit wipes, the
     * bell pickup, the final win display and the level-passed sequence each move one frame per
     * call.
     */
    public void render(Graphics g) {
        switch (state) {
            case 0:
                // Draw ground background
                g.drawImage(groundImage, 0, 0, 0);
                // Tiles the 16-pixel edge strip ten times from y 32 to y 176, then draws the top
                // strip turned 180 degrees at y 178.
                for (int i = 0; i < 10; i++) {
                    Utils.drawRegion(g, groundImage, 0, 16, 176, 16, 0, 32 + i * 16);
                }// 这里画的是周围的背景
                g.drawRegion(groundImage, 0, 0, 176, 16, Sprite.TRANS_ROT180, 0, 178, 0);
                // Draw the 16x14 grid
                for (int row = 0; row < 16; row++) {
                    for (int col = 0; col < 14; col++) {
                        // Each known code maps to a tile. Codes with no case, such as 0 and the
                        // start code 45, leave the ground showing.
                        switch (grid[row][col]) {
                            case 1:
                            case 2:
                                // Block
                                g.drawImage(block8Image, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0);
                                break;
                            case 3:
                                g.drawImage(block5Image, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0);
                                break;
                            case 4:
                            case 20:
                                // Portal
                                g.drawImage(menImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0);
                                break;
                            // Each door code takes its own 15-pixel frame from doorRects. The
                            // door is drawn 15 wide, three pixels more than a cell.
                            case 5:
                                // Exit doors, one per entry direction
                                Utils.drawRotated(g, doorImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, doorRects[0][0], doorRects[0][1], CELL_SIZE + 3, CELL_SIZE, 0);
                                break;
                            case 6:
                                Utils.drawRotated(g, doorImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, doorRects[1][0], doorRects[1][1], CELL_SIZE + 3, CELL_SIZE, 0);
                                break;
                            case 7:
                                Utils.drawRotated(g, doorImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, doorRects[2][0], doorRects[2][1], CELL_SIZE + 3, CELL_SIZE, 0);
                                break;
                            case 8:
                                Utils.drawRotated(g, doorImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, doorRects[3][0], doorRects[3][1], CELL_SIZE + 3, CELL_SIZE, 0);
                                break;
                            case 17:
                                g.drawImage(block3Image, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0);
                                break;
                            case 18:
                            case 19:
                                g.drawImage(block4Image, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0);
                                break;

                            case 25:
                                g.drawImage(block1Image, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0);
                                break;
                            case 26:
                            case 27:
                                g.drawImage(block2Image, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0);
                                break;
                            case 33:
                                // Turn markers
                                Utils.drawRotated(g, arrowheadImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, 0, 0, CELL_SIZE + 2, CELL_SIZE + 1, 0);
                                break;
                            case 34:
                                Utils.drawRotated(g, arrowheadImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, CELL_SIZE + 2, 0, CELL_SIZE + 2, CELL_SIZE + 1, 0);
                                break;
                            case 35:
                                Utils.drawRotated(g, arrowheadImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, (CELL_SIZE + 2) * 2, 0, CELL_SIZE + 2, CELL_SIZE + 1, 0);
                                break;
                            case 36:
                                Utils.drawRotated(g, arrowheadImage, boardX + col * CELL_SIZE, boardY + row * CELL_SIZE, (CELL_SIZE + 2) * 3, 0, CELL_SIZE + 2, CELL_SIZE + 1, 0);
                                break;
                        }
                    }
                }
                // Draw the bells
                if (cursorCol >= 0 && cursorCol < 14 && cursorRow >= 0 && cursorRow < 16) {
                    drawBells(g);
                }
                // Draw the player at its position
                Utils.drawRotated(g, jakeImage, boardX + cursorCol * CELL_SIZE - 2, boardY + cursorRow * CELL_SIZE, frameRects[moveFrames[moveDirection][animFrame]][0], frameRects[moveFrames[moveDirection][animFrame]][1], CELL_SIZE + 5, CELL_SIZE + 3, 0);
                // Draw wipe transitions
                if (timedOut) {
                    wiping = true;
                    this.drawWipeIn(g);
                } else if ((moveDirection == 3 && grid[cursorRow][cursorCol] == 5) || (moveDirection == 0 && grid[cursorRow][cursorCol] == 7) || (moveDirection == 1 && grid[cursorRow][cursorCol] == 8) || (moveDirection == 2 && grid[cursorRow][cursorCol] == 6)) {
                    transitioning = true;
                    this.drawWipeOut(g);
                }
                g.drawImage(gameStateImage, 0, GameCanvas.screenHeight - 10, 0);
                g.setColor(255, 0, 0);
                // Red bar 2 pixels high, as wide as the remaining time.
                if (this.showTimer) g.fillRect(this.timerX, this.timerY, this.timerBar, 2); // timer
                // One heart per remaining life, 20 pixels apart.
                for (int h = 0; h < this.lives; h++) { // 画心形的部分
                    g.drawImage(heartImage, 15 + h * 20, 196, 0);
                }
                break;
            case 1:
                // The lose images load once, after both other sets are freed; updateTick clears
                // them when leaving.
                if (loseImage == null) {
                    releaseMenuImages();
                    releaseGameImages();
                    loseImage = GameCanvas.loadImage("lose");
                    crowImage = GameCanvas.loadImage("crow");
                }
                g.drawImage(loseImage, 0, 0, 0);
                // crowFrame selects a 51-pixel frame, and the x position is animationOffset, which
                // updateTick lowers.
                Utils.drawRotated(g, crowImage, animationOffset, 50, indices[crowFrame] * 51, 0, 51, 18, 0);
                break;
            case 2:
                // winImage is loaded only in updateTick's case 2, which first runs on the frame after
                // the door is entered. This branch shows it for 20 frames, then moves stage to 31 and
                // returns the canvas to the main menu.
                if (stage == 30 && stepCounter == 0) {
                    if (winImage != null) g.drawImage(winImage, 0, 0, 0);
                    winFrameCount++;
                    if (winFrameCount == 20) {
                        winFrameCount = 0;
                        // Moving stage past 30 stops this branch from matching again.
                        stage = 31;
                        winImage = null;
                        System.gc();
                        canvas.showNameInput();
                        canvas.menuScreen.play();
                        canvas.state = GameCanvas.STATE_MAIN_MENU;
                    }
                    groundImage = null;
                    System.gc();
                    return;
                }
                // Level-passed sequence, one step per frame. On step 1 the stage advances and is
                // saved, and nothing is drawn that frame.
                stepCounter++;
                if (stepCounter == 1) {
                    stage++;
                    saveProgress();
                    // Past the player's level limit, the canvas is put in state 20 with 5 stored
                    // in preGameState.
                    if (stage > canvas.playerData.getLevelLimit()) {
                        System.out.println("gaming check price!");
                        canvas.state = 20;
                        canvas.preGameState = 5;
                    }
                    break;
                }
                drawLevelNumber(g);
                // Example: after level 10 is passed, stage is 11, steps 2 to 14 show 11, and step
                // 15 drops the old ground so loadLevel(11) loads the next set.
                if (stepCounter == 15) {
                    stepCounter = 0;
                    state = 0;
                    if (stage == 11 || stage == 21) {
                        groundImage = null;
                        System.gc();
                    }
                    loadLevel(stage);
                }
                break;
            case 3:
                g.drawImage(backImage, 0, 0, 0);
                // Plates sit at y 14, 52, 90 and 166, with backToMainImage at 128, so the five
                // entries are 38 pixels apart as the arrow formula expects. menuSel 3 puts the
                // arrows at y 134.
                for (int i = 0; i < 3; i++) g.drawImage(menu3Image, 33, 14 + i * 38, 0); // 画底部
                g.drawImage(menu3Image, 33, 166, 0); // 画底部
                Utils.drawRotated(g, menu2Image, 61, 20, 0, 14, 53, 13, 0);
                Utils.drawRotated(g, menu2Image, 61, 58, 0, 56, 53, 13, 0);
                Utils.drawRotated(g, menu2Image, 61, 96, 0, 28, 53, 13, 0);
                Utils.drawRotated(g, menu2Image, 61, 172, 0, 84, 53, 13, 0);
                g.drawImage(backToMainImage, 33, 128, 0);
                Utils.drawRotated(g, arrowImage, 21, 14 + 38 * menuSel + 6, 0, 0, 7, 12, 0);
                Utils.drawRotated(g, arrowImage, 147, 14 + 38 * menuSel + 6, 7, 0, 7, 12, 0);
                drawBackButton(g);
                drawExitButton(g); // 退出按钮
                break;
            case 4:
                g.drawImage(backImage, 0, 0, 0);
                g.drawImage(help1Image, 33, 22, 0);
                g.drawImage(help2Image, 33, 68, 0);
                g.drawImage(help3Image, 33, 114, 0);
                g.drawImage(menu3Image, 33, 160, 0);
                Utils.drawRotated(g, menu2Image, 59, 166, 0, 70, 53, 14, 0);
                // Help entries are 46 pixels apart from y 22, so helpChoice 2 puts the arrows at
                // 22 + 92 + 6 = 120.
                Utils.drawRotated(g, arrowImage, 13, 22 + 46 * helpChoice + 6, 0, 0, 7, 12, 0);
                Utils.drawRotated(g, arrowImage, 155, 22 + (46) * helpChoice + 6, 7, 0, 7, 12, 0);
                drawBackButton(g);
                drawExitButton(g);
                break;
            case 5:
                g.drawImage(backImage, 0, 0, 0);
                g.drawImage(menuImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Two pages of story text, nine lines at most, 16 pixels apart from y 33.
                switch (infoPage) {
                    case 0:
                        g.setColor(0, 0, 255);
                        g.drawString("幻境一直是一", 40, 33, 0);
                        g.drawString("个很神秘的地", 40, 49, 0);
                        g.drawString("方被广大的冒", 40, 65, 0);
                        g.drawString("险者所津津乐", 40, 81, 0);
                        g.drawString("道。小狗威尼", 40, 97, 0);
                        g.drawString("在一次旅行中", 40, 113, 0);
                        g.drawString("误入其中，当", 40, 129, 0);
                        g.drawString("他想要回去的", 40, 145, 0);
                        g.drawString("时候，已经发", 40, 161, 0);
                        // The first page always shows the arrow region at y 6 of arrowImage, and
                        // the last page the one at y 0.
                        Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        break;
                    case 1:
                        g.setColor(0, 0, 255);
                        g.drawString("现来路已经消", 40, 33, 0);
                        g.drawString("失了，呈现在", 40, 49, 0);
                        g.drawString("他面前的是陌", 40, 65, 0);
                        g.drawString("生的草原和树", 40, 81, 0);
                        g.drawString("林。那么，威", 40, 97, 0);
                        g.drawString("尼如何才能走", 40, 113, 0);
                        g.drawString("出迷宫幻境，", 40, 129, 0);
                        g.drawString("安全回去呢？", 40, 145, 0);
                        Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                }
                drawBackButton(g);
                break;
            case 6:
                g.drawImage(backImage, 0, 0, 0);
                g.drawImage(menuImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Eight pages of rules. Pages 1 to 6 pick the arrow region by hintArrow, while the
                // first and last pages use fixed regions.
                switch (helpPage) {
                    case 0:
                        g.setColor(0, 0, 255);
                        g.drawString("玩家控制威尼", 40, 33, 0);
                        g.drawString("的前进方向，", 40, 49, 0);
                        g.drawString("而地图中的小", 40, 65, 0);
                        g.drawString("房子则是过关", 40, 81, 0);
                        g.drawString("的终点，但是", 40, 97, 0);
                        g.drawString("需要注意的是", 40, 113, 0);
                        g.drawString("，当玩家按方", 40, 129, 0);
                        g.drawString("向键使得威尼", 40, 145, 0);
                        g.drawString("向一个方向行", 40, 161, 0);
                        Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        break;
                    case 1:
                        g.setColor(0, 0, 255);
                        g.drawString("走的过程中，", 40, 33, 0);
                        g.drawString("并不能按其他", 40, 49, 0);
                        g.drawString("的方向键中途", 40, 65, 0);
                        g.drawString("改变威尼走的", 40, 81, 0);
                        g.drawString("方向，也只有", 40, 97, 0);
                        g.drawString("当威尼遇到障", 40, 113, 0);
                        g.drawString("碍物的时候，", 40, 129, 0);
                        g.drawString("才会停下来，", 40, 145, 0);
                        g.drawString("此时，玩家才", 40, 161, 0);
                        if (hintArrow) Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        else Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                    case 2:
                        g.setColor(0, 0, 255);
                        g.drawString("可以再次决定", 40, 33, 0);
                        g.drawString("行走方向。在", 40, 49, 0);
                        g.drawString("地图上出现的", 40, 65, 0);
                        g.drawString("闹钟是增加时", 40, 81, 0);
                        g.drawString("间的，但是这", 40, 97, 0);
                        g.drawString("并不能作为玩", 40, 113, 0);
                        g.drawString("家判断进行方", 40, 129, 0);
                        g.drawString("向的风向标，", 40, 145, 0);
                        g.drawString("因为有时候道", 40, 161, 0);
                        if (hintArrow) Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        else Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                    case 3:
                        g.setColor(0, 0, 255);
                        g.drawString("具是出现在错", 40, 33, 0);
                        g.drawString("误的路线上的", 40, 49, 0);
                        g.drawString("。玩家一共有", 40, 65, 0);
                        g.drawString("三次游戏机会", 40, 81, 0);
                        g.drawString("，当所有三次", 40, 97, 0);
                        g.drawString("游戏机会全部", 40, 113, 0);
                        g.drawString("丧失，则游戏", 40, 129, 0);
                        g.drawString("结束。玩家判", 40, 145, 0);
                        g.drawString("断错误走出地", 40, 161, 0);
                        if (hintArrow) Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        else Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                    case 4:
                        g.setColor(0, 0, 255);
                        g.drawString("图外或者该局", 40, 33, 0);
                        g.drawString("游戏时间为0", 40, 49, 0);
                        g.drawString("均会导致丧失", 40, 65, 0);
                        g.drawString("一次游戏机会", 40, 81, 0);
                        g.drawString("。在地图中，", 40, 97, 0);
                        g.drawString("还有其他一些", 40, 113, 0);
                        g.drawString("机关需要加以", 40, 129, 0);
                        g.drawString("说明：传送门", 40, 145, 0);
                        g.drawString("：在地图中会", 40, 161, 0);
                        if (hintArrow) Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        else Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                    case 5:
                        g.setColor(0, 0, 255);
                        g.drawString("以一对的形式", 40, 33, 0);
                        g.drawString("出现的传送门", 40, 49, 0);
                        g.drawString("，如果威尼用", 40, 65, 0);
                        g.drawString("一个方向走出", 40, 81, 0);
                        g.drawString("传送门，那么", 40, 97, 0);
                        g.drawString("，他将以会在", 40, 113, 0);
                        g.drawString("另一个传送门", 40, 129, 0);
                        g.drawString("前出现，并以", 40, 145, 0);
                        g.drawString("和刚才相同的", 40, 161, 0);
                        if (hintArrow) Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        else Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                    case 6:
                        g.setColor(0, 0, 255);
                        g.drawString("方向走出传送", 40, 33, 0);
                        g.drawString("门。运动转向", 40, 49, 0);
                        g.drawString("标：只有顺着", 40, 65, 0);
                        g.drawString("方向标的方向", 40, 81, 0);
                        g.drawString("走才可以通过", 40, 97, 0);
                        g.drawString("，否则就会阻", 40, 113, 0);
                        g.drawString("挡主角的前进", 40, 129, 0);
                        g.drawString("。主角经过运", 40, 145, 0);
                        g.drawString("动转向标之后", 40, 161, 0);
                        if (hintArrow) Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        else Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                    case 7:
                        g.setColor(0, 0, 255);
                        g.drawString("，运动转向标", 40, 33, 0);
                        g.drawString("的指向会按照", 40, 49, 0);
                        g.drawString("顺时针方向", 40, 65, 0);
                        g.drawString("90度转动。", 40, 81, 0);
                        Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                }
                drawBackButton(g);
                break;
            case 7:
                g.drawImage(backImage, 0, 0, 0);
                g.drawImage(menuImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Two pages listing the number keys for the four directions and what the two soft
                // keys do.
                switch (ctrlPage) {
                    case 0:
                        g.setColor(0, 0, 255);
                        g.drawString("数字键2：对", 40, 33, 0);
                        g.drawString("应方向上", 40, 49, 0);
                        g.drawString("数字键4：对", 40, 65, 0);
                        g.drawString("应方向左", 40, 81, 0);
                        g.drawString("数字键6：对", 40, 97, 0);
                        g.drawString("应方向右", 40, 113, 0);
                        g.drawString("数字键8：对", 40, 129, 0);
                        g.drawString("应方向下", 40, 145, 0);
                        g.drawString("左软键：调出", 40, 161, 0);
                        Utils.drawRotated(g, arrowImage, 82, 192, 0, 6, 14, 6, 0);
                        break;
                    case 1:
                        g.setColor(0, 0, 255);
                        g.drawString("游戏菜单/返回", 40, 33, 0);
                        g.drawString("右软键：确定", 40, 49, 0);
                        Utils.drawRotated(g, arrowImage, 82, 192, 0, 0, 14, 6, 0);
                        break;
                }
                drawBackButton(g);
                break;
            case 8:
                g.drawImage(backImage, 0, 0, 0);
                g.drawImage(sound1Image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Shows the 13-pixel icon frame for the pending selection, 0 or 1.
                Utils.drawRotated(g, sound2Image, 106, 95, 13 * canvas.soundSelection, 0, 13, 13, 0);
                Utils.drawRotated(g, arrowImage, 93, 96, 0, 0, 7, 12, 0);
                Utils.drawRotated(g, arrowImage, 125, 96, 7, 0, 7, 12, 0);
                drawBackButton(g);
                drawExitButton(g);
                break;
            case 9:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(255, 255, 255);
                // Centres the seven-character prompt using the canvas character width.
                g.drawString("是否退出游戏？", (GameCanvas.screenWidth - 7 * canvas.charWidth) / 2, GameCanvas.screenHeight / 2, 0);
                drawBackButton(g);
                drawExitButton(g);
                break;
            case 10:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(255, 255, 255);
                int x = 2;
                // Six lines, each fontHeight + 2 apart and centred as a block. For example, a
                // 12-pixel font gives 14-pixel lines in a block 84 pixels tall.
                int y = (GameCanvas.screenHeight - 6 * (canvas.fontHeight + 2)) / 2;
                g.drawString("示例游戏发行", x, y, 0);
                g.drawString("www.publisher.example", x, y + 1 * (canvas.fontHeight + 2), 0);
                g.drawString("电话：000-00000000", x, y + 2 * (canvas.fontHeight + 2), 0);
                g.drawString("邮箱：game@publisher.example", x, y + 3 * (canvas.fontHeight + 2), 0);
                g.drawString("示例工作室开发", x, y + 4 * (canvas.fontHeight + 2), 0);
                g.drawString("www.developer.example", x, y + 5 * (canvas.fontHeight + 2), 0);
                drawBackButton(g);
                break;
        }
    }

    /**
     * Called when the character steps onto the door it may pass. It plays the MIDI cue if sound is
     * on, stops the timer and ends the slide; the cursor stays on the door, so render starts the
     * exit wipe.
     */
    public void onDoorEntered() {
        if (GameCanvas.soundEnabled)
            midiPlayer.play();
        timerRunning = false;
        moving = false;
    }

    /**
     * Stores the current stage at saveBuffer[35] and writes the buffer; a failure is printed and
     * play continues.
     */
    public void saveProgress() {
        System.out.println("pass set saveLevel = " + stage);
        canvas.saveBuffer[35] = stage;
        try {
            Utils.saveData(canvas.saveBuffer);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Shows the stage number using 41-pixel digit frames from passNumImage, digit d at source x d
     * * 41. One digit goes at x 68; two go at 47 and 88, with the label pieces spread wider.
     * Example: stage 27 uses the frames at x 82 and 287.
     */
    public void drawLevelNumber(Graphics g) {
        g.drawImage(backImage, 0, 0, 0);
        if (stage < 10) {
            drawLevelLabelLeft(g);
            Utils.drawRotated(g, passNumImage, 68, 78, stage * 41, 0, 41, 41, 0);
        } else {
            drawLevelLabelRight(g);
            Utils.drawRotated(g, passNumImage, 47, 78, (stage / 10) * 41, 0, 41, 41, 0);
            Utils.drawRotated(g, passNumImage, 88, 78, (stage % 10) * 41, 0, 41, 41, 0);
        }
    }

    /**
     * Places the two label pieces around a single centred digit.
     */
    public void drawLevelLabelLeft(Graphics g) {
        Utils.drawRotated(g, passFontImage, 14, 76, 0, 0, 40, 45, 0);
        Utils.drawRotated(g, passFontImage, 123, 76, 40, 0, 40, 45, 0);
    }

    /**
     * Moves the label pieces outward to frame two digits.
     */
    public void drawLevelLabelRight(Graphics g) {
        Utils.drawRotated(g, passFontImage, 0, 76, 0, 0, 40, 45, 0);
        Utils.drawRotated(g, passFontImage, 136, 76, 40, 0, 40, 45, 0);
    }

    /**
     * Loses a life for stepping off the board. It plays the WAV cue if sound is on, ends the
     * slide, refills the bar and sets timedOut so render starts the wipe-in back to the start.
     */
    public void onTimeout() {
        if (GameCanvas.soundEnabled)
            wavPlayer.play();
        moving = false;
        timedOut = true;
        lives--;
        timerBar = 65;
    }

    /**
     * Example: starting from 65, the bar reaches 0 after 650 ticks. That tick costs a life like
     * onTimeout but leaves refilling the bar to drawWipeIn.
     */
    public void tickTimer() { // 计算时间
        // timer
        tickDivider++;
        if (tickDivider == 10) {
            timerBar--;
            tickDivider = 0;
            if (timerBar == 0) {
                lives--;
                timedOut = true;
                moving = false;
            }
        }
    }

    /**
     * Reacts to the cell under the cursor after a step. A portal code flags the jump that
     * updateTick makes at the end of the tick, and a marker code goes to turnMarkers, which may
     * also stop the character.
     */
    public void checkCellEffects() {
        if (grid[cursorRow][cursorCol] == 20 || grid[cursorRow][cursorCol] == 4) teleporting = true;
        if (grid[cursorRow][cursorCol] == 33 || grid[cursorRow][cursorCol] == 34 || grid[cursorRow][cursorCol] == 35 || grid[cursorRow][cursorCol] == 36) turnMarkers();
    }

    /**
     * Each pass over a marker turns both markers one quarter clockwise, using the same cycle as
     * turnMarker. The marker under the cursor is set to the successor of the code it was entered
     * on, and the other marker is toggled. For example, moving down over 36 leaves 33 under the
     * cursor and advances the other marker one step. A marker entered from any other direction
     * acts as a wall: the slide stops and the cursor steps back to the previous cell.
     */
    public void turnMarkers() {
        // Each marker code lets the character through in one direction only: 35 up, 34 right, 36
        // down and 33 left. The turn cycle therefore runs up, right, down, left.
        switch (moveDirection) {
            case 0:
                // Passing down needs 36. If the first marker shows 36 it becomes 33 and the other
                // one turns; otherwise the cursor is taken to be on the other marker, which
                // becomes 33 while the first one turns. Two markers both on 36 end up both on 33
                // either way.
                if (grid[cursorRow][cursorCol] == 36) {
                    if (grid[markerRow][markerCol] == 36) {
                        grid[markerRow][markerCol] = 33;
                        turnMarker(otherMarkerRow, otherMarkerCol);
                    } else if (grid[markerRow][markerCol] != 36) {
                        grid[otherMarkerRow][otherMarkerCol] = 33;
                        turnMarker(markerRow, markerCol);
                    }
                } else {
                    // Entering a marker the wrong way stops the slide and steps back up.
                    moving = false;
                    --cursorRow;
                }
                break;
            case 1:
                // Passing left needs 33, which becomes 35.
                if (grid[cursorRow][cursorCol] == 33) {
                    if (grid[markerRow][markerCol] == 33) {
                        grid[markerRow][markerCol] = 35;
                        turnMarker(otherMarkerRow, otherMarkerCol);
                    } else if (grid[markerRow][markerCol] != 33) {
                        grid[otherMarkerRow][otherMarkerCol] = 35;
                        turnMarker(markerRow, markerCol);
                    }
                } else {
                    moving = false;
                    ++cursorCol;
                }
                break;
            case 2:
                // Passing up needs 35, which becomes 34.
                if (grid[cursorRow][cursorCol] == 35) {
                    if (grid[markerRow][markerCol] == 35) {
                        grid[markerRow][markerCol] = 34;
                        turnMarker(otherMarkerRow, otherMarkerCol);
                    } else if (grid[markerRow][markerCol] != 35) {
                        grid[otherMarkerRow][otherMarkerCol] = 34;
                        turnMarker(markerRow, markerCol);
                    }
                } else {
                    moving = false;
                    ++cursorRow;
                }
                break;
            case 3:
                // Passing right needs 34, which becomes 36.
                if (grid[cursorRow][cursorCol] == 34) {
                    if (grid[markerRow][markerCol] == 34) {
                        grid[markerRow][markerCol] = 36;
                        turnMarker(otherMarkerRow, otherMarkerCol);
                    } else if (grid[markerRow][markerCol] != 34) {
                        grid[otherMarkerRow][otherMarkerCol] = 36;
                        turnMarker(markerRow, markerCol);
                    }
                } else {
                    moving = false;
                    --cursorCol;
                }
                break;
        }
    }

    // 运动转向标按顺时针转到下一个方向
    public void turnMarker(int row, int col) {
        // Follows the cycle 35, 34, 36, 33 and back to 35; any other code is left unchanged.
        if (grid[row][col] == 35)
            grid[row][col] = 34;
        else if (grid[row][col] == 34)
            grid[row][col] = 36;
        else if (grid[row][col] == 36)
            grid[row][col] = 33;
        else if (grid[row][col] == 33)
            grid[row][col] = 35;
    }
}
