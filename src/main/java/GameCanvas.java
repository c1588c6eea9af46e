/*
 * Runs a falling-fruit matching game on a MIDP Canvas, along with its menu, scrolling help text,
 * level select, download prompt and a registration-code flow. A game thread started by start()
 * loops in run(). On each frame, tick() calls one screen method chosen by screenState; that method
 * reads the last key stored by the key callbacks in keyAction and keyHeld, draws into an
 * off-screen image, and may change screenState. paint() then only copies that image to the
 * display. During play a FruitColumn falls into one of the Vector columns and is appended to it
 * when it lands, and resolveMatches removes every line of three equal fruit and repeats until none
 * remain. Registration data lives in static FruitMatch fields that loadGame and saveGame persist,
 * and checkSolution compares the entered digits with digits derived from the seed string.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {
    Display display;
    int screenWidth;
    int screenHeight;
    Font smallFont;
    Font largeFont;
    /**
     * Off-screen image that every screen draws into through bufferGraphics; paint only copies it,
     * so nothing appears until the game thread has drawn a frame.
     */
    Image buffer;
    Graphics bufferGraphics;
    /**
     * Single generator behind every randomInt call: fruit kinds, seed digits, challenge digits and
     * the random digits put into the registration link.
     */
    static Random random;
    /**
     * Loop flag for run(); pause sets it, and the thread leaves its loop after finishing the
     * current frame.
     */
    boolean stopped;
    Thread thread;
    int centerX;
    int centerY;
    Image background;
    Image frameImage;
    /**
     * Set by the constructor and used for saving, loading, exiting and platform requests from any
     * screen.
     */
    static FruitMatch midlet;
    /**
     * Fifteen-character digit template; the constructor keeps '3' and '5' in the first two places,
     * fills the other thirteen with random digits, and copies the result into
     * FruitMatch.savedBoard.
     */
    static StringBuffer seed;
    int scrollX;
    int bgX;
    int bgY;
    int bottomY;
    /**
     * Milliseconds slept after every frame in run(); the constructor sets it to 20.
     */
    int frameDelay;
    /**
     * Blink counter for the selected difficulty label; it wraps at 10.
     */
    int textBlink;
    /**
     * Selects the screen tick() runs: 0 menu, 1 level select, 2 play, 4 game over, 6 info, 8 level
     * cleared, 9 registration steps, 10 download prompt, 11 registration status, 12 code entry.
     */
    int screenState;
    /**
     * Frame count used for the automatic timeouts on the game-over and level-cleared screens;
     * reset to 0 when either screen leaves.
     */
    int frameCounter;
    /**
     * Selected main-menu item, 0 to 4: New Game, Info, Registration, Download, Exit.
     */
    int menuIndex;
    /**
     * Selected difficulty, 1 Easy to 3 Hard; starts at 2 and is kept between visits to the level
     * select.
     */
    int difficultyIndex;
    String siteUrl;
    String newGameLabel;
    String selectLevelLabel;
    String infoLabel;
    String congratsText;
    String gameOverText;
    String easyLabel;
    String mediumLabel;
    String hardLabel;
    String exitLabel;
    String helpText;
    String downloadLabel;
    /**
     * Last key seen by the key callbacks. It is a Canvas game action, -6 for the confirm soft key,
     * -7 for the cancel soft key or '#', or 40000 plus the digit on the code-entry screen. A
     * screen resets it to 0 once it has acted, so one press is handled once.
     */
    int keyAction;
    /**
     * True from keyPressed until keyReleased. Most screens act only while it is true, so a key
     * pressed and released between two frames is ignored by them.
     */
    boolean keyHeld;
    /**
     * One-based level counter; startLevel uses it to pick one of four backgrounds, and
     * showCongrats uses it to speed up every fourth level.
     */
    int levelNumber;
    /**
     * Board geometry in pixels, set by resetBoard and also read by scaleImageDimmed to find the
     * area to darken.
     */
    static int boardWidth;
    static int boardHeight;
    static int boardX;
    static int boardY;
    /**
     * The column of fruit now falling. Its position and landing state are read through static
     * FruitColumn fields.
     */
    FruitColumn fallingColumn;
    /**
     * One Vector per board column, holding fruit kinds as decimal strings, with index 0 at the
     * bottom. Eleven are allocated; the play keys keep the falling column at offsets 8 and below.
     */
    Vector[] columns;
    /**
     * Per-pass copy of columns in which the cells of every matched line are set to "-1". Lines are
     * found against the unchanged columns before anything is removed, so overlapping lines are all
     * detected.
     */
    Vector[] columnMarks;
    /**
     * Number of falling columns created since the board was reset.
     */
    int columnCount;
    /**
     * Side of one fruit cell in pixels: 12 on screens shorter than 133 pixels, otherwise 14.
     */
    static int cellSize;
    /**
     * Number of fruit kinds that randomInt draws from; resetBoard sets it to 4, giving kinds 0 to
     * 3.
     */
    static int fruitKinds;
    /**
     * Fruit images indexed by kind, loaded from /f0 to /f4; a slot stays null if its resource
     * fails to load.
     */
    static Image[] fruitImages;
    /**
     * Set by drawBoard once a landed column has been appended to the board. The next step calls
     * spawnColumn, which clears it.
     */
    boolean pendingColumn;
    /**
     * Fruit removed since the level started. The level is won when it reaches targetScore.
     */
    int removedCount;
    /**
     * Kinds for the next column, shown as a preview at the right edge and handed to FruitColumn by
     * spawnColumn.
     */
    int[] nextColumn;
    /**
     * Frames to wait between falling steps: a step happens once every fallDelay + 2 frames.
     */
    int fallDelay;
    /**
     * Fruit to remove to clear the level: 24, 32 or 40 by difficulty, plus 4 for each later level.
     */
    int targetScore;
    /**
     * Length of a falling column and of a matching line; resetBoard sets it to 3.
     */
    static int rowLength;
    /**
     * Frames counted since the last falling step in playScreen.
     */
    int tickCounter;
    /**
     * Selected item on the download prompt: 0 Yes, 1 No.
     */
    int downloadChoice;
    /**
     * RGB colours for the text screens: titles, the selected item, unselected items, body text,
     * warnings, the divider line and the OK label when it is not selected.
     */
    int titleColor;
    int highlightColor;
    int dimColor;
    int textColor;
    int warnColor;
    int lineColor;
    int hintColor;
    String cursorMark;
    String noLabel;
    String yesLabel;
    String connectLine1;
    String connectLine2;
    String connectLine3;
    String connectLine4;
    String regLine1;
    String regLine2;
    String regLine3;
    String regLine4;
    String step1Label;
    String step2Label;
    String regStatusLabel;
    String registeredLabel;
    String unregisteredLabel;
    String registerAgainLabel;
    String insertCodeLabel;
    String backLabel;
    String okLabel;
    String registrationTitle;
    /**
     * Set to 1 by checkSolution when the entered digits match the expected ones, otherwise 0. When
     * it is 0, New Game leads to registration and exiting saves the game first.
     */
    int registered;
    /**
     * Cursor on the code-entry screen: 0 to 2 select a digit, 3 selects OK.
     */
    int codeDigitIndex;
    /**
     * Selected registration step: 0 for step 1, 1 for step 2. DOWN cannot raise it past
     * FruitMatch.savedCombo.
     */
    int stepChoice;
    /**
     * Frame counter that makes the ">" cursor blink by being drawn on every other frame.
     */
    int blinkCounter;
    /**
     * Raw key codes of the confirm and cancel soft keys, chosen by detectPlatform; keyPressed
     * turns them into -6 and -7.
     */
    int okKeyCode;
    int cancelKeyCode;

    /**
     * The steps run in this order: clear the saved registration fields, build a new seed, let
     * loadGame restore stored values, create challenge digits if none were loaded, then check
     * registration before picking the first screen.
     */
    public GameCanvas(final Display display, final FruitMatch midlet) {
        this.siteUrl = "www.games.example";
        this.newGameLabel = "New Game";
        this.selectLevelLabel = "Select Level";
        this.infoLabel = "Info";
        this.congratsText = "Congratulations";
        this.gameOverText = "Game Over";
        this.easyLabel = "Easy";
        this.mediumLabel = "Medium";
        this.hardLabel = "Hard";
        this.exitLabel = "Exit";
        this.helpText = "Try to align 3 fruits of the same kind. Use the Right key to move the fruits to the right, the Left key to move the fruits to the left, the Up and Down keys to swap the fruits and the Fire key to drops the fruits to the bottom.";
        this.downloadLabel = "Download";
        this.keyAction = 0;
        this.keyHeld = false;
        this.fallingColumn = null;
        this.columns = new Vector[11];
        this.columnMarks = new Vector[11];
        this.columnCount = 0;
        this.pendingColumn = false;
        this.removedCount = 0;
        this.nextColumn = null;
        this.fallDelay = 0;
        this.targetScore = 0;
        this.tickCounter = 0;
        this.downloadChoice = 0;
        this.titleColor = 0xFFFFFF;
        this.highlightColor = 0xFF0000;
        this.dimColor = 0xFFFF00;
        this.textColor = 0xFFFFCF;
        this.warnColor = 0xFFCF00;
        this.lineColor = 0xFFFFFF;
        this.hintColor = 0xCFFFFF;
        this.cursorMark = ">";
        this.noLabel = "No";
        this.yesLabel = "Yes";
        this.connectLine1 = "Do you want to connect to";
        this.connectLine2 = "games.example wap site";
        this.connectLine3 = "to download other cool";
        this.connectLine4 = "mobile contents?";
        this.regLine1 = "To get a FREE RegCode";
        this.regLine2 = "and to play with this";
        this.regLine3 = "game please visit our";
        this.regLine4 = "mobile site.";
        this.step1Label = "STEP 1: Visit our site";
        this.step2Label = "STEP 2: Insert RegCode";
        this.regStatusLabel = "Registration Status:";
        this.registeredLabel = "Registered";
        this.unregisteredLabel = "Unregistered";
        this.registerAgainLabel = "Please register again!";
        this.insertCodeLabel = "Insert your RegCode:";
        this.backLabel = "Back";
        this.okLabel = "OK";
        this.registrationTitle = "Registration";
        this.codeDigitIndex = 0;
        this.blinkCounter = 0;
        GameCanvas.midlet = midlet;
        this.display = display;
        FruitMatch.savedCombo = 0;
        FruitMatch.savedHints = 0;
        FruitMatch.savedLives = 0;
        FruitMatch.savedBonus = 0;
        FruitMatch.savedScore = 0;
        FruitMatch.savedMoves = 0;
        FruitMatch.savedTimer = 0;
        // Indexes 0 to 14 cover the whole fifteen-character template, so the seed never keeps a
        // character from the static initialiser.
        GameCanvas.seed.setCharAt(0, '3');
        GameCanvas.seed.setCharAt(1, '5');
        for (int i = 2; i < 15; ++i) {
            GameCanvas.seed.setCharAt(i, (char)(this.randomInt(10) + 48));
        }
        // savedBoard gets the new seed before loadGame runs, so the fresh seed is the value in use
        // unless loadGame sets another.
        FruitMatch.savedBoard = GameCanvas.seed.toString();
        midlet.loadGame();
        // Challenge digits are created only when all three are zero. Each is a random digit plus
        // one seed digit, modulo 10; for example, random 7 with seed digit '5' gives (7 + 5) % 10
        // = 2.
        if (FruitMatch.savedScore == 0 && FruitMatch.savedMoves == 0 && FruitMatch.savedTimer == 0) {
            FruitMatch.savedScore = (this.randomInt(10) + FruitMatch.savedBoard.charAt(14) - 48) % 10;
            FruitMatch.savedMoves = (this.randomInt(10) + FruitMatch.savedBoard.charAt(12) - 48) % 10;
            FruitMatch.savedTimer = (this.randomInt(10) + FruitMatch.savedBoard.charAt(13) - 48) % 10;
        }
        // Sets registered from the loaded values before any screen runs, so the menu and the exit
        // path already know the state.
        this.checkSolution();
        this.stepChoice = FruitMatch.savedCombo;
        try {
            this.frameImage = Image.createImage("/t");
        }
        catch (Exception ex) {}
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.frameDelay = 20;
        this.textBlink = 0;
        this.frameCounter = 0;
        // showRegisterPrompt sets savedCombo to 1 when it opens the step-1 link. A start after
        // that opens on the registration screen with stepChoice 1, which selects step 2.
        if (FruitMatch.savedCombo == 0) {
            this.screenState = 0;
        }
        else {
            this.stepChoice = FruitMatch.savedCombo;
            this.screenState = 9;
        }
        this.menuIndex = 0;
        this.difficultyIndex = 2;
        // Soft-key codes must be known before the first keyPressed can map them to -6 and -7.
        this.detectPlatform();
        this.initSurface();
        this.stopped = false;
    }

    /**
     * Creates a new off-screen buffer at the canvas's current size, recomputes the centre and
     * resets the drawing origins. It also reloads the fruit images, so it is safe to call again
     * after the size is known.
     */
    final void initSurface() {
        this.buffer = null;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.buffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.bufferGraphics = this.buffer.getGraphics();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.bgX = 0;
        this.bgY = 0;
        this.bottomY = this.screenHeight;
        this.scrollX = this.screenWidth;
        this.loadFruitImages();
    }

    /**
     * Anchor 20 is TOP|LEFT, so the buffer is copied unshifted over the whole canvas.
     */
    protected final void paint(final Graphics graphics) {
        if (this.buffer != null) {
            graphics.drawImage(this.buffer, 0, 0, 20);
        }
    }

    final void pause() {
        this.stopped = true;
    }

    /**
     * Creates a thread only when there is none or the old one has ended. If the old thread is
     * still running, clearing stopped lets it go on instead of starting a second loop.
     */
    final void start() {
        try {
            this.display.setCurrent(this);
            this.stopped = false;
            if (this.thread == null || !this.thread.isAlive()) {
                this.thread = new Thread(this);
            }
            if (!this.thread.isAlive()) {
                this.thread.start();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * A held confirm soft key (-6) exits the game from any screen before the normal dispatch;
     * unregistered players' data is saved first.
     */
    final void tick() {
        if (this.keyHeld && this.keyAction == -6) {
            if (this.registered == 0) {
                GameCanvas.midlet.saveGame();
            }
            GameCanvas.midlet.exitGame();
        }
        if (this.screenState == 0) {
            this.showMenu();
            return;
        }
        if (this.screenState == 1) {
            this.showLevelSelect();
            return;
        }
        if (this.screenState == 6) {
            this.showInfo();
            return;
        }
        if (this.screenState == 2) {
            this.playScreen();
            return;
        }
        if (this.screenState == 8) {
            this.showCongrats();
            return;
        }
        if (this.screenState == 4) {
            this.showGameOver();
            return;
        }
        if (this.screenState == 10) {
            this.showDownloadScreen();
            return;
        }
        if (this.screenState == 9) {
            this.showRegisterPrompt();
            return;
        }
        if (this.screenState == 11) {
            this.showRegStatus();
            return;
        }
        if (this.screenState == 12) {
            this.showRegCodeEntry();
        }
    }

    /**
     * The buffer is not cleared, so the last frame drawn by play stays behind the text. FIRE, or
     * 301 frames (about six seconds at the 20 ms sleep), returns to the menu with the title image
     * rescaled as background.
     */
    final void showGameOver() {
        this.drawOutlinedText(this.gameOverText, this.largeFont, 0, 16777215, this.centerX, this.centerY - (this.largeFont.getHeight() >> 1), 17);
        if ((this.keyHeld && this.keyAction == FIRE) || this.frameCounter++ == 300) {
            try {
                this.frameImage = Image.createImage("/t");
            }
            catch (Exception ex) {}
            this.background = this.scaleImage(this.frameImage, this.screenWidth, this.screenHeight, 1);
            this.frameCounter = 0;
            this.keyAction = 0;
            this.screenState = 0;
        }
    }

    /**
     * Shows the level background with a heading for 51 frames or until FIRE. Then it moves to the
     * next level, raising the target by 4 and lowering fallDelay on every fourth level, never
     * below 6. For example, on Medium, clearing level 3 makes levelNumber 4 and drops fallDelay
     * from 10 to 9.
     */
    final void showCongrats() {
        this.bufferGraphics.drawImage(this.background, (this.screenWidth >> 1) - (this.background.getWidth() >> 1), (this.screenHeight >> 1) - (this.background.getHeight() >> 1), 20);
        this.drawOutlinedText(this.congratsText, this.largeFont, 0, 16711680, this.centerX, 0, 17);
        if ((this.keyHeld && this.keyAction == FIRE) || this.frameCounter++ == 50) {
            this.frameCounter = 0;
            this.keyAction = 0;
            ++this.levelNumber;
            if (this.levelNumber % 4 == 0) {
                --this.fallDelay;
            }
            if (this.fallDelay < 6) {
                this.fallDelay = 6;
            }
            this.targetScore += 4;
            this.startLevel();
        }
    }

    /**
     * Shows only the selected item near the bottom edge, framed by arrows; LEFT and RIGHT cycle
     * through the five items.
     */
    final void showMenu() {
        this.bufferGraphics.drawImage(this.background, this.bgX, this.bgY, 20);
        if (this.menuIndex == 0) {
            this.drawOutlinedText("<< " + this.newGameLabel + " >>", this.smallFont, 0, 16711680, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        }
        else if (this.menuIndex == 1) {
            this.drawOutlinedText("<< " + this.infoLabel + " >>", this.smallFont, 0, 16711680, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        }
        else if (this.menuIndex == 2) {
            this.drawOutlinedText("<< " + this.registrationTitle + " >>", this.smallFont, 0, 16711680, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        }
        else if (this.menuIndex == 3) {
            this.drawOutlinedText("<< " + this.downloadLabel + " >>", this.smallFont, 0, 16711680, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        }
        else if (this.menuIndex == 4) {
            this.drawOutlinedText("<< " + this.exitLabel + " >>", this.smallFont, 0, 16711680, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        }
        if (this.keyHeld) {
            if (this.keyAction == LEFT) {
                this.keyAction = 0;
                // Adding 5 before the modulo keeps the index from going negative: LEFT on item 0
                // gives (0 - 1 + 5) % 5 = 4, which is Exit.
                this.menuIndex = (this.menuIndex - 1 + 5) % 5;
                return;
            }
            if (this.keyAction == RIGHT) {
                this.keyAction = 0;
                this.menuIndex = (this.menuIndex + 1) % 5;
                return;
            }
            // New Game goes through registration first when checkSolution has not marked the
            // player registered.
            if (this.keyAction == FIRE && this.menuIndex == 0) {
                this.keyAction = 0;
                if (this.registered == 0) {
                    this.screenState = 9;
                }
                else {
                    this.screenState = 1;
                }
                return;
            }
            if (this.keyAction == FIRE && this.menuIndex == 1) {
                this.keyAction = 0;
                this.screenState = 6;
                return;
            }
            if (this.keyAction == FIRE && this.menuIndex == 2) {
                this.keyAction = 0;
                this.screenState = 9;
                return;
            }
            if (this.keyAction == FIRE && this.menuIndex == 3) {
                this.keyAction = 0;
                this.screenState = 10;
                return;
            }
            if (this.keyAction == FIRE && this.menuIndex == 4) {
                this.keyAction = 0;
                if (this.registered == 0) {
                    GameCanvas.midlet.saveGame();
                }
                GameCanvas.midlet.exitGame();
            }
        }
    }

    /**
     * levelNumber is reset to 1 on every frame here, so every new game starts at level 1.
     */
    final void showLevelSelect() {
        this.levelNumber = 1;
        // Height of the three difficulty rows; n2 puts the top of that block half of it above the
        // screen centre, so the block is centred vertically.
        final int y = (this.smallFont.getHeight() + 2) * 3;
        final int x = this.screenWidth >> 1;
        final int y2 = this.screenHeight >> 1;
        final int height = this.smallFont.getHeight();
        final int n2 = y2 - (y >> 1);
        this.bufferGraphics.setColor(32512);
        this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawOutlinedText(this.selectLevelLabel, this.smallFont, 0, 16776960, x, n2 - height - 8, 17);
        this.bufferGraphics.setColor(16777215);
        // The selected label is drawn only when textBlink was above 5. Because only one label is
        // selected, textBlink rises once per frame and the label is visible on 4 of every 10
        // frames.
        if (this.difficultyIndex == 1) {
            if (this.textBlink++ > 5) {
                this.drawOutlinedText(this.easyLabel, this.smallFont, 0, 16777215, x, n2 + 2, 17);
            }
        }
        else {
            this.drawOutlinedText(this.easyLabel, this.smallFont, 0, 16777215, x, n2 + 2, 17);
        }
        if (this.difficultyIndex == 2) {
            if (this.textBlink++ > 5) {
                this.drawOutlinedText(this.mediumLabel, this.smallFont, 0, 16777215, x, n2 + this.smallFont.getHeight() + 2, 17);
            }
        }
        else {
            this.drawOutlinedText(this.mediumLabel, this.smallFont, 0, 16777215, x, n2 + this.smallFont.getHeight() + 2, 17);
        }
        if (this.difficultyIndex == 3) {
            if (this.textBlink++ > 5) {
                this.drawOutlinedText(this.hardLabel, this.smallFont, 0, 16777215, x, n2 + (this.smallFont.getHeight() + 2) * 2, 17);
            }
        }
        else {
            this.drawOutlinedText(this.hardLabel, this.smallFont, 0, 16777215, x, n2 + (this.smallFont.getHeight() + 2) * 2, 17);
        }
        this.textBlink %= 10;
        if (this.keyHeld) {
            if (this.keyAction == UP && this.difficultyIndex > 1) {
                this.keyAction = 0;
                --this.difficultyIndex;
                return;
            }
            if (this.keyAction == DOWN && this.difficultyIndex < 3) {
                this.keyAction = 0;
                ++this.difficultyIndex;
                return;
            }
            // Each difficulty sets the falling speed and the removal target before startLevel:
            // Easy 12 and 24, Medium 10 and 32, Hard 8 and 40.
            if (this.keyAction == FIRE && this.difficultyIndex == 1) {
                this.keyAction = 0;
                this.fallDelay = 12;
                this.targetScore = 24;
                this.startLevel();
                return;
            }
            if (this.keyAction == FIRE && this.difficultyIndex == 2) {
                this.keyAction = 0;
                this.fallDelay = 10;
                this.targetScore = 32;
                this.startLevel();
                return;
            }
            if (this.keyAction == FIRE && this.difficultyIndex == 3) {
                this.keyAction = 0;
                this.fallDelay = 8;
                this.targetScore = 40;
                this.startLevel();
                return;
            }
            // Cancel (-7) returns to the menu and rescales the title image back into the
            // background.
            if (this.keyAction == -7) {
                this.keyAction = 0;
                this.screenState = 0;
                try {
                    this.frameImage = Image.createImage("/t");
                }
                catch (Exception ex) {}
                this.background = this.scaleImage(this.frameImage, this.screenWidth, this.screenHeight, 1);
            }
        }
    }

    /**
     * Draws the site name in a white-bordered blue box below the centre, and scrolls the help text
     * in the large font across a black band through the middle.
     */
    final void showInfo() {
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.bufferGraphics.drawImage(this.background, this.bgX, this.bgY, 20);
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.fillRect(this.centerX - (this.smallFont.stringWidth(this.siteUrl) >> 1) - 2, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1) - 3, this.smallFont.stringWidth(this.siteUrl) + 3, this.smallFont.getHeight() + 3);
        this.bufferGraphics.setColor(255);
        this.bufferGraphics.fillRect(this.centerX - (this.smallFont.stringWidth(this.siteUrl) >> 1) - 1, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1) - 2, this.smallFont.stringWidth(this.siteUrl) + 1, this.smallFont.getHeight() + 1);
        this.bufferGraphics.setColor(16776960);
        this.bufferGraphics.drawString(this.siteUrl, this.centerX, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1), 17);
        this.scrollX -= 2;
        // The text starts again at the right edge once it has moved left by more than its own
        // width plus two characters.
        if (this.scrollX < -this.largeFont.stringWidth("xx" + this.helpText)) {
            this.scrollX = this.screenWidth;
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, this.centerY - (this.largeFont.getHeight() >> 1) - 2, this.screenWidth, this.largeFont.getHeight() + 2);
        this.bufferGraphics.setFont(this.largeFont);
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.drawString(this.helpText, this.scrollX, this.centerY - (this.largeFont.getHeight() >> 1), 20);
        this.bufferGraphics.setFont(this.smallFont);
        // Unlike most screens, arrow actions here leave even after the key is released, because
        // keyHeld is checked only for FIRE.
        if ((this.keyHeld && this.keyAction == FIRE) || this.keyAction == LEFT || this.keyAction == RIGHT || this.keyAction == UP || this.keyAction == DOWN) {
            this.scrollX = this.screenWidth;
            this.keyAction = 0;
            this.screenState = 0;
        }
    }

    /**
     * Draws the text eight times in outlineColor, shifted by one pixel in every direction, and
     * then once in color on top, giving a one-pixel outline.
     */
    final void drawOutlinedText(final String text, final Font font, final int outlineColor, final int color, final int x, final int y, final int anchor) {
        this.bufferGraphics.setFont(font);
        this.bufferGraphics.setColor(outlineColor);
        this.bufferGraphics.drawString(text, x - 1, y - 1, anchor);
        this.bufferGraphics.drawString(text, x - 1, y, anchor);
        this.bufferGraphics.drawString(text, x - 1, y + 1, anchor);
        this.bufferGraphics.drawString(text, x, y - 1, anchor);
        this.bufferGraphics.drawString(text, x, y + 1, anchor);
        this.bufferGraphics.drawString(text, x + 1, y - 1, anchor);
        this.bufferGraphics.drawString(text, x + 1, y, anchor);
        this.bufferGraphics.drawString(text, x + 1, y + 1, anchor);
        this.bufferGraphics.setColor(color);
        this.bufferGraphics.drawString(text, x, y, anchor);
    }

    /**
     * First flashes ten white frames, then rebuilds the surface now that the canvas is shown and
     * loads the title background, and then runs the frame loop until stopped.
     */
    public final void run() {
        for (int i = 0; i < 10; ++i) {
            this.bufferGraphics.setColor(16777215);
            this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (InterruptedException ex) {}
        }
        // Called again here so the buffer matches the size the canvas reports once it is current
        // on the display.
        this.initSurface();
        this.background = this.scaleImage(this.frameImage, this.screenWidth, this.screenHeight, 1);
        while (!this.stopped) {
            final Runtime runtime = Runtime.getRuntime();
            // Asks for garbage collection when less than 5000 bytes are free, before the frame
            // allocates anything.
            if (runtime.freeMemory() < 5000L) {
                runtime.gc();
            }
            this.tick();
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (InterruptedException ex2) {}
        }
    }

    /**
     * Records the released key with keyHeld false, so screens that need keyHeld do not act on it
     * again.
     */
    public final void keyReleased(final int n) {
        switch (this.getGameAction(n)) {
            case UP: {
                this.keyAction = UP;
                this.keyHeld = false;
                break;
            }
            case LEFT: {
                this.keyAction = LEFT;
                this.keyHeld = false;
                break;
            }
            case RIGHT: {
                this.keyAction = RIGHT;
                this.keyHeld = false;
                break;
            }
            case DOWN: {
                this.keyAction = DOWN;
                this.keyHeld = false;
                break;
            }
            case FIRE: {
                this.keyAction = FIRE;
                this.keyHeld = false;
                break;
            }
        }
        // On the code-entry screen, keys '0' to '9' (codes 48 to 57) become 40000 plus the digit,
        // replacing any game action set above.
        if (this.screenState == 12) {
            if (n == 48) {
                this.keyAction = 40000;
                this.keyHeld = false;
                return;
            }
            if (n == 49) {
                this.keyAction = 40001;
                this.keyHeld = false;
                return;
            }
            if (n == 50) {
                this.keyAction = 40002;
                this.keyHeld = false;
                return;
            }
            if (n == 51) {
                this.keyAction = 40003;
                this.keyHeld = false;
                return;
            }
            if (n == 52) {
                this.keyAction = 40004;
                this.keyHeld = false;
                return;
            }
            if (n == 53) {
                this.keyAction = 40005;
                this.keyHeld = false;
                return;
            }
            if (n == 54) {
                this.keyAction = 40006;
                this.keyHeld = false;
                return;
            }
            if (n == 55) {
                this.keyAction = 40007;
                this.keyHeld = false;
                return;
            }
            if (n == 56) {
                this.keyAction = 40008;
                this.keyHeld = false;
                return;
            }
            if (n == 57) {
                this.keyAction = 40009;
                this.keyHeld = false;
            }
        }
        else {
            // On other screens the keypad keys 4, 6, 2, 8 and 5 act as LEFT, RIGHT, UP, DOWN and
            // FIRE.
            if (n == 52) {
                this.keyAction = LEFT;
                this.keyHeld = false;
                return;
            }
            if (n == 54) {
                this.keyAction = RIGHT;
                this.keyHeld = false;
                return;
            }
            if (n == 50) {
                this.keyAction = UP;
                this.keyHeld = false;
                return;
            }
            if (n == 56) {
                this.keyAction = DOWN;
                this.keyHeld = false;
                return;
            }
            if (n == 53) {
                this.keyAction = FIRE;
                this.keyHeld = false;
            }
        }
    }

    /**
     * Auto-repeat keeps arrow actions active so the player can move steadily, but FIRE and digit
     * repeats set keyHeld false, so a held FIRE or digit counts only once.
     */
    public final void keyRepeated(final int n) {
        switch (this.getGameAction(n)) {
            case UP: {
                this.keyAction = UP;
                this.keyHeld = true;
                break;
            }
            case LEFT: {
                this.keyAction = LEFT;
                this.keyHeld = true;
                break;
            }
            case RIGHT: {
                this.keyAction = RIGHT;
                this.keyHeld = true;
                break;
            }
            case DOWN: {
                this.keyAction = DOWN;
                this.keyHeld = true;
                break;
            }
            case FIRE: {
                this.keyAction = FIRE;
                this.keyHeld = false;
                break;
            }
        }
        if (this.screenState == 12) {
            if (n == 48) {
                this.keyAction = 40000;
                this.keyHeld = false;
                return;
            }
            if (n == 49) {
                this.keyAction = 40001;
                this.keyHeld = false;
                return;
            }
            if (n == 50) {
                this.keyAction = 40002;
                this.keyHeld = false;
                return;
            }
            if (n == 51) {
                this.keyAction = 40003;
                this.keyHeld = false;
                return;
            }
            if (n == 52) {
                this.keyAction = 40004;
                this.keyHeld = false;
                return;
            }
            if (n == 53) {
                this.keyAction = 40005;
                this.keyHeld = false;
                return;
            }
            if (n == 54) {
                this.keyAction = 40006;
                this.keyHeld = false;
                return;
            }
            if (n == 55) {
                this.keyAction = 40007;
                this.keyHeld = false;
                return;
            }
            if (n == 56) {
                this.keyAction = 40008;
                this.keyHeld = false;
                return;
            }
            if (n == 57) {
                this.keyAction = 40009;
                this.keyHeld = false;
            }
        }
        else {
            if (n == 52) {
                this.keyAction = LEFT;
                this.keyHeld = true;
                return;
            }
            if (n == 54) {
                this.keyAction = RIGHT;
                this.keyHeld = true;
                return;
            }
            if (n == 50) {
                this.keyAction = UP;
                this.keyHeld = true;
                return;
            }
            if (n == 56) {
                this.keyAction = DOWN;
                this.keyHeld = true;
                return;
            }
            if (n == 53) {
                this.keyAction = FIRE;
                this.keyHeld = false;
            }
        }
    }

    /**
     * The game action is tried first and then may be replaced by a keypad mapping. The soft-key
     * checks come last, so the confirm and cancel keys win over any other mapping of the same
     * code.
     */
    public final void keyPressed(final int n) {
        switch (this.getGameAction(n)) {
            case UP: {
                this.keyAction = UP;
                this.keyHeld = true;
                break;
            }
            case LEFT: {
                this.keyAction = LEFT;
                this.keyHeld = true;
                break;
            }
            case RIGHT: {
                this.keyAction = RIGHT;
                this.keyHeld = true;
                break;
            }
            case DOWN: {
                this.keyAction = DOWN;
                this.keyHeld = true;
                break;
            }
            case FIRE: {
                this.keyAction = FIRE;
                this.keyHeld = true;
                break;
            }
        }
        if (this.screenState == 12) {
            if (n == 48) {
                this.keyAction = 40000;
                this.keyHeld = true;
            }
            else if (n == 49) {
                this.keyAction = 40001;
                this.keyHeld = true;
            }
            else if (n == 50) {
                this.keyAction = 40002;
                this.keyHeld = true;
            }
            else if (n == 51) {
                this.keyAction = 40003;
                this.keyHeld = true;
            }
            else if (n == 52) {
                this.keyAction = 40004;
                this.keyHeld = true;
            }
            else if (n == 53) {
                this.keyAction = 40005;
                this.keyHeld = true;
            }
            else if (n == 54) {
                this.keyAction = 40006;
                this.keyHeld = true;
            }
            else if (n == 55) {
                this.keyAction = 40007;
                this.keyHeld = true;
            }
            else if (n == 56) {
                this.keyAction = 40008;
                this.keyHeld = true;
            }
            else if (n == 57) {
                this.keyAction = 40009;
                this.keyHeld = true;
            }
        }
        else if (n == 52) {
            this.keyAction = LEFT;
            this.keyHeld = true;
        }
        else if (n == 54) {
            this.keyAction = RIGHT;
            this.keyHeld = true;
        }
        else if (n == 50) {
            this.keyAction = UP;
            this.keyHeld = true;
        }
        else if (n == 56) {
            this.keyAction = DOWN;
            this.keyHeld = true;
        }
        else if (n == 53) {
            this.keyAction = FIRE;
            this.keyHeld = true;
        }
        // '#' (code 35) works as cancel on every screen, along with the detected cancel soft key.
        if (n == this.cancelKeyCode || n == 35) {
            this.keyAction = -7;
            this.keyHeld = true;
        }
        if (n == this.okKeyCode) {
            this.keyAction = -6;
            this.keyHeld = true;
        }
    }

    /**
     * Scales image to n by n2. When n3 is 0 it picks the nearest pixel; otherwise it averages,
     * first across each source row and then down each column. Steps are 13-bit fixed point: (width
     * << 13) / n is the source step per output pixel. The output has no alpha, and any exception
     * returns null.
     */
    final Image scaleImage(final Image image, final int n, final int n2, final int n3) {
        try {
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int[] rgb = new int[width];
            final int[] array = new int[n * n2];
            int i = 0;
            // Example: scaling width 176 to 240 gives (176 << 13) / 240 = 6007, so output x 239
            // reads source 239 * 6007 >> 13 = 175, the last column.
            final int n4 = (width << 13) / n;
            final int n5 = (height << 13) / n2;
            // The nearest-pixel mode reads one source row for each output row and copies every
            // n4-th pixel.
            if (n3 == 0) {
                int n6 = 0;
                while (i < n2) {
                    image.getRGB(rgb, 0, width, 0, i * n5 >> 13, width, 1);
                    for (int j = 0; j < n; ++j) {
                        array[n6++] = rgb[j * n4 >> 13];
                    }
                    ++i;
                }
            }
            else {
                final byte[] array2;
                // Intermediate image n pixels wide and at full source height, one byte array per
                // colour channel, filled by the horizontal pass.
                final byte[] array3 = new byte[(array2 = new byte[n * height]).length];
                final byte[] array4 = new byte[array2.length];
                int n7 = 0;
                for (int k = 0; k < height; ++k) {
                    image.getRGB(rgb, 0, width, 0, k, width, 1);
                    for (int l = 0; l < n; ++l) {
                        final int n8 = l * n4 >> 13;
                        int n9;
                        // The span for output pixel l runs from its own start to the next pixel's
                        // start, inclusive, and is clamped to the last column. Halving 200 to 100
                        // pixels gives a step of 16384, so pixel 0 averages source columns 0 to 2.
                        if ((n9 = (l + 1) * n4 >> 13) >= width) {
                            n9 = width - 1;
                        }
                        final int n10 = n9 - n8 + 1;
                        int n11 = 0;
                        int n12 = 0;
                        int n13 = 0;
                        int n14 = n8;
                        while (n14 <= n9) {
                            final int n15 = rgb[n14];
                            n11 += (n15 >> 16 & 0xFF);
                            n12 += (n15 >> 8 & 0xFF);
                            n13 += (n15 & 0xFF);
                            ++n14;
                        }
                        // Channels are stored as signed bytes; the vertical pass masks them with
                        // 0xFF to get 0 to 255 back.
                        array2[n7] = (byte)(n11 / n10);
                        array3[n7] = (byte)(n12 / n10);
                        array4[n7] = (byte)(n13 / n10);
                        ++n7;
                    }
                }
                // The vertical pass walks each output column top to bottom, averaging the rows of
                // the intermediate image under each output pixel with the same clamped-span rule.
                for (int n16 = 0; n16 < n; ++n16) {
                    int n17 = 0;
                    int n18 = n16;
                    while (n17 < n2) {
                        int n19 = n17 * n5 >> 13;
                        int n20;
                        if ((n20 = (n17 + 1) * n5 >> 13) >= height) {
                            n20 = height - 1;
                        }
                        final int n21 = n20 - n19 + 1;
                        int n22 = n16 + n19 * n;
                        int n23 = 0;
                        int n24 = 0;
                        int n25 = 0;
                        while (n19 <= n20) {
                            n23 += (array2[n22] & 0xFF);
                            n24 += (array3[n22] & 0xFF);
                            n25 += (array4[n22] & 0xFF);
                            ++n19;
                            n22 += n;
                        }
                        // Only red, green and blue are packed, and createRGBImage is called
                        // without alpha processing, so the result is opaque.
                        array[n18] = (n23 / n21 << 16 | n24 / n21 << 8 | n25 / n21);
                        ++n17;
                        n18 += n;
                    }
                }
            }
            return Image.createRGBImage(array, n, n2, false);
        }
        catch (Exception ex) {
            // Any exception, such as a null image, prints its trace and returns null.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same averaging as the second mode of scaleImage, except that the board rectangle is
     * darkened. It reads the static board fields, so resetBoard must have set them first.
     */
    final Image scaleImageDimmed(final Image image, final int n, final int n2) {
        try {
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int[] rgb = new int[width];
            final int[] array = new int[n * n2];
            final int n3 = (width << 13) / n;
            final int n4 = (height << 13) / n2;
            final byte[] array2;
            final byte[] array3 = new byte[(array2 = new byte[n * height]).length];
            final byte[] array4 = new byte[array2.length];
            int n5 = 0;
            for (int i = 0; i < height; ++i) {
                image.getRGB(rgb, 0, width, 0, i, width, 1);
                for (int j = 0; j < n; ++j) {
                    final int n6 = j * n3 >> 13;
                    int n7;
                    if ((n7 = (j + 1) * n3 >> 13) >= width) {
                        n7 = width - 1;
                    }
                    final int n8 = n7 - n6 + 1;
                    int n9 = 0;
                    int n10 = 0;
                    int n11 = 0;
                    int n12 = n6;
                    while (n12 <= n7) {
                        final int n13 = rgb[n12];
                        n9 += (n13 >> 16 & 0xFF);
                        n10 += (n13 >> 8 & 0xFF);
                        n11 += (n13 & 0xFF);
                        ++n12;
                    }
                    array2[n5] = (byte)(n9 / n8);
                    array3[n5] = (byte)(n10 / n8);
                    array4[n5] = (byte)(n11 / n8);
                    ++n5;
                }
            }
            for (int k = 0; k < n; ++k) {
                int n14 = 0;
                int n15 = k;
                while (n14 < n2) {
                    int n16 = n14 * n4 >> 13;
                    int n17;
                    if ((n17 = (n14 + 1) * n4 >> 13) >= height) {
                        n17 = height - 1;
                    }
                    final int n18 = n17 - n16 + 1;
                    int n19 = k + n16 * n;
                    // pixels inside the board area are drawn at half brightness
                    int n20 = 0;
                    // The rectangle runs from just below boardY to boardY + boardHeight, and from
                    // column boardX - 1 to boardX + boardWidth - 2. Shifting each channel right by
                    // one halves it; for example, 200 becomes 100.
                    if (n14 > GameCanvas.boardY && k > GameCanvas.boardX - 2 && k <= GameCanvas.boardX + GameCanvas.boardWidth - 2 && n14 <= GameCanvas.boardY + GameCanvas.boardHeight) {
                        n20 = 1;
                    }
                    int n21 = 0;
                    int n22 = 0;
                    int n23 = 0;
                    while (n16 <= n17) {
                        n21 += ((array2[n19] & 0xFF) >> n20);
                        n22 += ((array3[n19] & 0xFF) >> n20);
                        n23 += ((array4[n19] & 0xFF) >> n20);
                        ++n16;
                        n19 += n;
                    }
                    array[n15] = (n21 / n18 << 16 | n22 / n18 << 8 | n23 / n18);
                    ++n14;
                    n15 += n;
                }
            }
            return Image.createRGBImage(array, n, n2, false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Loads /f0 to /f4 in order. At the first IOException the loop stops, so that slot and every
     * later one stay null.
     */
    final void loadFruitImages() {
        GameCanvas.fruitImages = new Image[5];
        int i = 0;
        try {
            for (i = 0; i < 5; ++i) {
                GameCanvas.fruitImages[i] = Image.createImage("/f" + i);
            }
        }
        catch (IOException ex) {
            GameCanvas.fruitImages[i] = null;
        }
    }

    /**
     * Resets the board, then loads background /b1 to /b4 by level. Level 4 maps to /b4 and level 5
     * back to /b1.
     */
    final void startLevel() {
        this.resetBoard();
        int n = this.levelNumber % 4;
        if (n == 0) {
            n = 4;
        }
        try {
            this.frameImage = Image.createImage("/b" + n);
        }
        catch (Exception ex) {}
        // Runs after resetBoard because the dimmed area uses the board geometry that resetBoard
        // has just computed.
        this.background = this.scaleImageDimmed(this.frameImage, this.screenWidth, this.screenHeight);
        this.screenState = 2;
    }

    /**
     * Empties every column, sizes the board to the screen, and creates both the first falling
     * column and the preview. Counters and the falling column are cleared so nothing from the last
     * level remains.
     */
    final void resetBoard() {
        for (int i = 0; i < this.columns.length; ++i) {
            this.columns[i] = new Vector();
        }
        if (this.screenHeight < 133) {
            GameCanvas.cellSize = 12;
        }
        else {
            GameCanvas.cellSize = 14;
        }
        this.columnCount = 0;
        this.removedCount = 0;
        this.fallingColumn = null;
        GameCanvas.rowLength = 3;
        GameCanvas.fruitKinds = 4;
        // The board is 9 cells wide and 11 high, centred horizontally and resting one pixel above
        // the bottom. For a 128 by 160 screen with 14-pixel cells: width 126, height 154, boardX
        // 64 - 63 = 1, boardY 160 - 154 - 1 = 5.
        GameCanvas.boardWidth = 9 * GameCanvas.cellSize;
        GameCanvas.boardHeight = 11 * GameCanvas.cellSize;
        GameCanvas.boardX = (this.screenWidth >> 1) - (GameCanvas.boardWidth >> 1);
        GameCanvas.boardY = this.screenHeight - GameCanvas.boardHeight - 1;
        for (int j = 0; j < this.columns.length; ++j) {
            this.columns[j] = new Vector();
        }
        this.nextColumn = new int[GameCanvas.rowLength];
        final int[] array = new int[GameCanvas.rowLength];
        // columnCount was set to 0 above, so the first falling column and the preview are created
        // on every reset.
        if (this.columnCount == 0) {
            for (int k = 0; k < GameCanvas.rowLength; ++k) {
                this.nextColumn[k] = this.randomInt(GameCanvas.fruitKinds);
                array[k] = this.randomInt(GameCanvas.fruitKinds);
            }
            this.fallingColumn = new FruitColumn(this, array);
            ++this.columnCount;
        }
    }

    /**
     * Keys are handled on every frame. Falling, matching and drawing happen only every fallDelay +
     * 2 frames, so a move shows on screen at the next step. With fallDelay 10 and 20 ms sleeps,
     * that is one step about every 240 ms plus frame time.
     */
    final void playScreen() {
        if (this.keyHeld) {
            if (this.keyAction == -7) {
                this.keyAction = 0;
                this.screenState = 0;
                try {
                    this.frameImage = Image.createImage("/t");
                }
                catch (Exception ex) {}
                this.background = this.scaleImage(this.frameImage, this.screenWidth, this.screenHeight, 1);
            }
            else if (this.keyAction == LEFT) {
                this.keyAction = 0;
                // A move to the left is allowed only when the falling column is not at offset 0,
                // has not landed, and the neighbouring stack is shorter than FruitColumn.rowsLeft.
                if (FruitColumn.columnOffset > 0 && this.columns[FruitColumn.columnOffset - 1].size() < FruitColumn.rowsLeft && !FruitColumn.landed) {
                    this.fallingColumn.moveLeft();
                }
            }
            else if (this.keyAction == RIGHT) {
                this.keyAction = 0;
                // Right moves stop at offset 8, the ninth column, matching the nine-cell board
                // width.
                if (FruitColumn.columnOffset < 8 && this.columns[FruitColumn.columnOffset + 1].size() < FruitColumn.rowsLeft && !FruitColumn.landed) {
                    this.fallingColumn.moveRight();
                }
            }
            else if (this.keyAction == FIRE) {
                this.keyAction = 0;
                if (!FruitColumn.landed) {
                    int size;
                    // FIRE sets rowsLeft to one above the current stack height, at least 1, so the
                    // column drops next to the stack.
                    if (this.columns[FruitColumn.columnOffset].size() + 1 > 1) {
                        size = this.columns[FruitColumn.columnOffset].size() + 1;
                    }
                    else {
                        size = 1;
                    }
                    this.fallingColumn.setRowsLeft(size);
                }
            }
            else if (this.keyAction == UP) {
                this.keyAction = 0;
                // Rotating is allowed only while the column is above its stack and has not landed.
                if (!FruitColumn.landed && FruitColumn.rowsLeft > this.columns[FruitColumn.columnOffset].size()) {
                    this.fallingColumn.rotateUp();
                }
            }
            else if (this.keyAction == DOWN) {
                this.keyAction = 0;
                if (!FruitColumn.landed && FruitColumn.rowsLeft > this.columns[FruitColumn.columnOffset].size()) {
                    this.fallingColumn.rotateDown();
                }
            }
        }
        // Checks the old count and then increments it: counts 0 to fallDelay wait, and fallDelay +
        // 1 triggers a step and resets the counter.
        if (this.tickCounter++ > this.fallDelay) {
            this.tickCounter = 0;
            if (this.fallingColumn != null && !FruitColumn.landed) {
                this.fallingColumn.moveDown();
            }
            // Matches are resolved before the new column spawns, so the fruit that landed on the
            // last step is cleared first.
            this.resolveMatches();
            if (this.pendingColumn) {
                this.spawnColumn();
            }
            this.bufferGraphics.drawImage(this.background, 0, 0, 20);
            int n;
            // The number at the top left is how many fruit are still needed, shown as 0 once the
            // target is passed.
            if ((n = this.targetScore - this.removedCount) < 0) {
                n = 0;
            }
            this.drawOutlinedText("" + n, this.smallFont, 0, 0xFFFFFF, 1, 2, 20);
            // The level label is drawn only on screens taller than 132 pixels, where it does not
            // overlap the board.
            if (this.screenHeight > 132) {
                this.drawOutlinedText("Level " + this.levelNumber, this.smallFont, 0, 16776960, this.centerX, 2, 17);
            }
            for (int i = 0; i < GameCanvas.rowLength; ++i) {
                // The preview column is drawn at the right edge, one cell per row with a one-pixel
                // gap between cells.
                if (this.nextColumn[i] >= 0 && this.nextColumn[i] <= GameCanvas.fruitKinds) {
                    this.bufferGraphics.drawImage(GameCanvas.fruitImages[this.nextColumn[i]], this.screenWidth - GameCanvas.cellSize, (GameCanvas.cellSize + 1) * i, 20);
                }
            }
            this.drawBoard();
        }
    }

    /**
     * Marks the falling column as landed once its rowsLeft no longer exceeds its column's stack,
     * then draws every stacked fruit from the bottom up. On the landing frame it appends the
     * column's fruit to the board and sets pendingColumn.
     */
    final void drawBoard() {
        if (this.fallingColumn != null && !FruitColumn.landed) {
            if (FruitColumn.rowsLeft <= this.columns[FruitColumn.columnOffset].size()) {
                FruitColumn.landed = true;
            }
            this.fallingColumn.draw(this.bufferGraphics);
        }
        int n = GameCanvas.boardX;
        for (int i = 0; i < this.columns.length; ++i) {
            // Starts at the bottom row: board bottom plus one, minus one cell. Each stacked cell
            // moves one cell up.
            int j = GameCanvas.boardY + GameCanvas.boardHeight + 1 - GameCanvas.cellSize;
            if (this.columns[i] != null) {
                for (int k = 0; k < this.columns[i].size(); ++k) {
                    // Cells marked "-1" and kinds without a loaded image are skipped, but the row
                    // position still advances, so the cells above stay in place.
                    if (Integer.parseInt(this.columns[i].elementAt(k).toString()) != -1 && GameCanvas.fruitImages[Integer.parseInt(this.columns[i].elementAt(k).toString())] != null) {
                        this.bufferGraphics.drawImage(GameCanvas.fruitImages[Integer.parseInt(this.columns[i].elementAt(k).toString())], n, j, 20);
                    }
                    j -= GameCanvas.cellSize;
                }
                n += GameCanvas.cellSize;
            }
        }
        // The commit runs in the same drawBoard call that sets landed. playScreen calls
        // spawnColumn on its next step, replacing fallingColumn before drawBoard runs again.
        if (this.fallingColumn != null && FruitColumn.landed) {
            this.fallingColumn.drawColumn(this.bufferGraphics);
            final int[] fruitIds = this.fallingColumn.getFruitIds();
            // Fruit ids are added from the last index down, so the fruit at index rowLength - 1
            // becomes the lowest cell of the stack.
            for (int l = GameCanvas.rowLength - 1; l >= 0; --l) {
                this.columns[FruitColumn.columnOffset].addElement(Integer.toString(fruitIds[l]));
            }
            this.pendingColumn = true;
        }
    }

    /**
     * Hands the preview kinds to a new falling column, then rolls a new preview. The array is
     * refilled in place after the FruitColumn constructor has taken it.
     */
    final void spawnColumn() {
        this.fallingColumn = new FruitColumn(this, this.nextColumn);
        for (int i = 0; i < GameCanvas.rowLength; ++i) {
            this.nextColumn[i] = this.randomInt(GameCanvas.fruitKinds);
        }
        ++this.columnCount;
        this.pendingColumn = false;
    }

    /**
     * Marks every straight line of rowLength equal fruit in four directions, removes the marked
     * cells so the fruit above drop down, and calls itself again until a pass removes nothing.
     * Then it ends the game if a column holds 10 or more fruit, and clears the level if the target
     * is met.
     */
    final void resolveMatches() {
        this.columnMarks = new Vector[this.columns.length];
        boolean b = false;
        // The marks start as a copy of every cell's kind; only the cells of matched lines are
        // later replaced with "-1".
        for (int i = 0; i < this.columns.length; ++i) {
            this.columnMarks[i] = new Vector();
            for (int j = 0; j < this.columns[i].size(); ++j) {
                this.columnMarks[i].addElement(Integer.toString(this.cellValueAt(i, j)));
            }
        }
        for (int k = 0; k < this.columns.length; ++k) {
            for (int l = 0; l < this.columns[k].size(); ++l) {
                // n picks the direction from cell (k, l): 0 rightward along the row, 1 upward in
                // the column, 2 diagonally up and right, 3 diagonally up and left.
                for (int n = 0; n < 4; ++n) {
                    switch (n) {
                        case 0: {
                            boolean b3 = true;
                            // The row check needs every column from k to k + 2 to reach height l.
                            // For example, kinds 2, 2, 2 at height 0 in columns 3, 4 and 5 mark
                            // all three. A run of four makes two overlapping matches, which mark
                            // four distinct cells.
                            if (k < this.columns.length - (GameCanvas.rowLength - 1)) {
                                for (int n2 = 0; n2 < GameCanvas.rowLength; ++n2) {
                                    if (this.columns[k + n2].size() <= l) {
                                        b3 = false;
                                        break;
                                    }
                                    if (n2 > 0) {
                                        if (this.cellValueAt(k + n2 - 1, l) == this.cellValueAt(k + n2, l)) {
                                            continue;
                                        }
                                        b3 = false;
                                        break;
                                    }
                                }
                                if (b3) {
                                    for (int n3 = 0; n3 < GameCanvas.rowLength; ++n3) {
                                        this.columnMarks[k + n3].setElementAt("-1", l);
                                    }
                                    break;
                                }
                                continue;
                            }
                            continue;
                        }
                        case 1: {
                            boolean b4 = true;
                            // The column check starts only where at least rowLength cells lie at
                            // or above l, and needs each cell to equal the one below it.
                            if (l < this.columns[k].size() - (GameCanvas.rowLength - 1)) {
                                for (int n4 = 1; n4 < GameCanvas.rowLength; ++n4) {
                                    if (this.cellValueAt(k, l + n4 - 1) != this.cellValueAt(k, l + n4)) {
                                        b4 = false;
                                        break;
                                    }
                                }
                                if (b4) {
                                    for (int n5 = 0; n5 < GameCanvas.rowLength; ++n5) {
                                        this.columnMarks[k].setElementAt("-1", l + n5);
                                    }
                                }
                                continue;
                            }
                            continue;
                        }
                        // The up-right diagonal steps one column right and one row up each time,
                        // and each column must be tall enough to hold its cell.
                        case 2: {
                            boolean b5 = true;
                            if (k < this.columns.length - (GameCanvas.rowLength - 1)) {
                                for (int n6 = 0; n6 < GameCanvas.rowLength; ++n6) {
                                    if (this.columns[k + n6].size() <= l + n6) {
                                        b5 = false;
                                        break;
                                    }
                                    if (n6 > 0) {
                                        if (this.cellValueAt(k + n6 - 1, l + n6 - 1) == this.cellValueAt(k + n6, l + n6)) {
                                            continue;
                                        }
                                        b5 = false;
                                        break;
                                    }
                                }
                                if (b5) {
                                    for (int n7 = 0; n7 < GameCanvas.rowLength; ++n7) {
                                        this.columnMarks[k + n7].setElementAt("-1", l + n7);
                                    }
                                    continue;
                                }
                                continue;
                            }
                            continue;
                        }
                        case 3: {
                            boolean b6 = true;
                            // The up-left diagonal starts only from column rowLength - 1 or later,
                            // so k - n8 never goes below 0.
                            if (k >= GameCanvas.rowLength - 1) {
                                for (int n8 = 0; n8 < GameCanvas.rowLength; ++n8) {
                                    if (this.columns[k - n8].size() <= l + n8) {
                                        b6 = false;
                                        break;
                                    }
                                    if (n8 > 0) {
                                        if (this.cellValueAt(k - (n8 - 1), l + n8 - 1) == this.cellValueAt(k - n8, l + n8)) {
                                            continue;
                                        }
                                        b6 = false;
                                        break;
                                    }
                                }
                                if (b6) {
                                    for (int n9 = 0; n9 < GameCanvas.rowLength; ++n9) {
                                        this.columnMarks[k - n9].setElementAt("-1", l + n9);
                                    }
                                    continue;
                                }
                                continue;
                            }
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
            }
        }
        // Removes marked cells from both vectors together, so their indexes stay aligned. Each
        // removal counts one fruit toward the target.
        for (int n10 = 0; n10 < this.columns.length; ++n10) {
            for (int n11 = 0; n11 < this.columns[n10].size(); ++n11) {
                if (Integer.parseInt(this.columnMarks[n10].elementAt(n11).toString()) == -1) {
                    this.columns[n10].removeElementAt(n11);
                    this.columnMarks[n10].removeElementAt(n11);
                    b = true;
                    ++this.removedCount;
                    // The index steps back because removeElementAt moves the next cell into this
                    // position, and that cell must be checked too.
                    --n11;
                }
            }
        }
        // Removal can bring new fruit into line, so the method runs again on the settled board.
        // Cascades end when a pass removes nothing.
        if (b) {
            this.resolveMatches();
        }
        // A column with 10 or more fruit ends the game; the board is 11 cells high.
        for (int n12 = 0; n12 < this.columns.length; ++n12) {
            if (this.columns[n12].size() >= 10) {
                this.screenState = 4;
                break;
            }
        }
        // This check comes after the overflow check, so a move that both meets the target and
        // overflows a column counts as a cleared level.
        if (this.targetScore - this.removedCount <= 0) {
            this.screenState = 8;
        }
    }

    /**
     * Reads the kind stored at height n2 in column n by parsing its string; the caller must check
     * the index against the column's size.
     */
    final int cellValueAt(final int n, final int n2) {
        return Integer.parseInt(this.columns[n].elementAt(n2).toString());
    }

    /**
     * Shows the two registration steps. Step 1 opens a web link carrying the seed and challenge
     * digits, then the application exits; step 2 checks the code already entered and goes to
     * either the status screen or code entry.
     */
    final void showRegisterPrompt() {
        if (this.keyHeld) {
            if (this.keyAction == UP) {
                this.keyAction = 0;
                if (this.stepChoice > 0) {
                    --this.stepChoice;
                }
            }
            else if (this.keyAction == DOWN) {
                this.keyAction = 0;
                if (this.stepChoice < FruitMatch.savedCombo) {
                    ++this.stepChoice;
                }
            }
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.screenWidth, 1);
        // Vertical gradient: row i is coloured (min(i, 255), min(i, 255), min(200 + i / 4, 255)),
        // so row 100 is (100, 100, 225). The same code draws the background of the other
        // registration and download screens.
        for (int i = 0; i < this.screenHeight; ++i) {
            int n = i;
            if (i > 255) {
                n = 255;
            }
            int n2;
            if ((n2 = 200 + (i >> 2)) > 255) {
                n2 = 255;
            }
            this.bufferGraphics.setColor(n, n, n2);
            this.bufferGraphics.fillRect(0, i, this.screenWidth, i);
        }
        final int n3 = this.smallFont.getHeight() + 2;
        final int n4 = this.smallFont.stringWidth(this.cursorMark) + 4;
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.titleColor, n4, 2, 20);
        this.bufferGraphics.setColor(this.lineColor);
        // A fixed divider at y 20 separates the title from the body; the body text starts at y 30.
        this.bufferGraphics.drawLine(0, 20, this.screenWidth, 20);
        this.drawOutlinedText(this.regLine1, this.smallFont, 0, this.textColor, n4, 30, 20);
        final int n6 = 30 + n3;
        this.drawOutlinedText(this.regLine2, this.smallFont, 0, this.textColor, n4, n6, 20);
        final int n7 = n6 + n3;
        this.drawOutlinedText(this.regLine3, this.smallFont, 0, this.textColor, n4, n7, 20);
        final int n8 = n7 + n3;
        this.drawOutlinedText(this.regLine4, this.smallFont, 0, this.textColor, n4, n8, 20);
        final int n9 = n8 + n3 * 2;
        int n10;
        if (this.stepChoice == 0) {
            n10 = this.highlightColor;
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorMark, this.smallFont, 0, n10, 1, n9, 20);
            }
            // Before leaving the application, this marks step 1 as done and makes new challenge
            // digits, then saves, so a restart opens on step 2 with the same digits the link
            // carries.
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                FruitMatch.savedCombo = 1;
                this.rerollDigits();
                GameCanvas.midlet.saveGame();
                // The literal's imei value starts at index 49, and these fifteen characters
                // replace it with the fifteen seed characters.
                final StringBuffer
                    sb;
                (
                    sb = new StringBuffer(
                        new StringBuffer().append("http://www.games.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=j21&ref=").append((Object) FruitMatch.resourceText).append("&rc=").append(FruitMatch.savedStage).toString()
                    )
                ).setCharAt(49, FruitMatch.savedBoard.charAt(0));
                sb.setCharAt(50, FruitMatch.savedBoard.charAt(1));
                sb.setCharAt(51, FruitMatch.savedBoard.charAt(2));
                sb.setCharAt(52, FruitMatch.savedBoard.charAt(3));
                sb.setCharAt(53, FruitMatch.savedBoard.charAt(4));
                sb.setCharAt(54, FruitMatch.savedBoard.charAt(5));
                sb.setCharAt(55, FruitMatch.savedBoard.charAt(6));
                sb.setCharAt(56, FruitMatch.savedBoard.charAt(7));
                sb.setCharAt(57, FruitMatch.savedBoard.charAt(8));
                sb.setCharAt(58, FruitMatch.savedBoard.charAt(9));
                sb.setCharAt(59, FruitMatch.savedBoard.charAt(10));
                sb.setCharAt(60, FruitMatch.savedBoard.charAt(11));
                sb.setCharAt(61, FruitMatch.savedBoard.charAt(12));
                sb.setCharAt(62, FruitMatch.savedBoard.charAt(13));
                sb.setCharAt(63, FruitMatch.savedBoard.charAt(14));
                // Indexes 69 to 76 are the eight digits of the try parameter: the three challenge
                // digits sit at 70, 73 and 75, and random digits fill the rest.
                sb.setCharAt(69, (char)(this.randomInt(10) + 48));
                sb.setCharAt(70, (char)(FruitMatch.savedMoves + 48));
                sb.setCharAt(71, (char)(this.randomInt(10) + 48));
                sb.setCharAt(72, (char)(this.randomInt(10) + 48));
                sb.setCharAt(73, (char)(FruitMatch.savedTimer + 48));
                sb.setCharAt(74, (char)(this.randomInt(10) + 48));
                sb.setCharAt(75, (char)(FruitMatch.savedScore + 48));
                sb.setCharAt(76, (char)(this.randomInt(10) + 48));
                // openUrl ends the application after the platform request, so this screen does not
                // run again in this session.
                this.openUrl(sb.toString());
            }
        }
        else {
            n10 = this.dimColor;
        }
        this.drawOutlinedText(this.step1Label, this.smallFont, 0, n10, n4, n9, 20);
        final int n11 = n9 + n3;
        int n12;
        if (this.stepChoice == 1) {
            n12 = this.highlightColor;
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorMark, this.smallFont, 0, n12, 1, n11, 20);
            }
            // The check runs again here, so a code entered earlier and saved is honoured without
            // typing it again.
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                this.checkSolution();
                if (this.registered == 1) {
                    this.screenState = 11;
                }
                else {
                    this.screenState = 12;
                }
            }
        }
        else {
            n12 = this.dimColor;
        }
        this.drawOutlinedText(this.step2Label, this.smallFont, 0, n12, n4, n11, 20);
        // The Back box only shows the cancel key; the handler below returns to the menu on a held
        // -7.
        this.drawBackButton();
        if (this.keyHeld && this.keyAction == -7) {
            this.keyAction = 0;
            this.screenState = 0;
        }
    }

    final void drawBackButton() {
        final int n = this.smallFont.getHeight() - 2;
        final int stringWidth = this.smallFont.stringWidth(this.backLabel);
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(this.screenWidth - stringWidth - 3, this.screenHeight - n - 3, stringWidth + 3, n + 3);
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.fillRect(this.screenWidth - stringWidth - 2, this.screenHeight - n - 2, stringWidth + 1, n + 1);
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.drawString(this.backLabel, this.screenWidth - stringWidth - 1, this.screenHeight - n - 1, 20);
    }

    /**
     * Edits three digits, stored in FruitMatch.savedHints, savedLives and savedBonus, with an OK
     * item after them. Digit keys set the selected digit and move right; FIRE or DOWN adds one, UP
     * subtracts one, modulo 10. OK saves, rechecks and shows the status screen.
     */
    final void showRegCodeEntry() {
        if (this.keyHeld) {
            if (this.keyAction == LEFT) {
                this.keyAction = 0;
                if (this.codeDigitIndex > 0) {
                    --this.codeDigitIndex;
                }
            }
            else if (this.keyAction == RIGHT) {
                this.keyAction = 0;
                if (this.codeDigitIndex < 3) {
                    ++this.codeDigitIndex;
                }
            }
            else if (this.keyAction >= 40000 && this.keyAction <= 40009) {
                switch (this.codeDigitIndex) {
                    case 0: {
                        FruitMatch.savedHints = this.keyAction - 40000;
                        ++this.codeDigitIndex;
                        break;
                    }
                    case 1: {
                        FruitMatch.savedLives = this.keyAction - 40000;
                        ++this.codeDigitIndex;
                        break;
                    }
                    case 2: {
                        FruitMatch.savedBonus = this.keyAction - 40000;
                        ++this.codeDigitIndex;
                        break;
                    }
                }
                this.keyAction = 0;
            }
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.screenWidth, 1);
        for (int i = 0; i < this.screenHeight; ++i) {
            int n = i;
            if (i > 255) {
                n = 255;
            }
            int n2;
            if ((n2 = 200 + (i >> 2)) > 255) {
                n2 = 255;
            }
            this.bufferGraphics.setColor(n, n, n2);
            this.bufferGraphics.fillRect(0, i, this.screenWidth, i);
        }
        final int n3 = this.smallFont.getHeight() + 2;
        final int n4 = this.smallFont.stringWidth(this.cursorMark) + 4;
        final int n5 = this.smallFont.stringWidth("X") + 4;
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.titleColor, n4, 2, 20);
        this.bufferGraphics.setColor(this.lineColor);
        this.bufferGraphics.drawLine(0, 20, this.screenWidth, 20);
        this.drawOutlinedText(this.insertCodeLabel, this.smallFont, 0, this.textColor, n4, 30, 20);
        final int n7 = 30 + n3;
        int n8;
        if (this.codeDigitIndex == 0) {
            n8 = this.highlightColor;
            if (this.keyHeld) {
                if (this.keyAction == FIRE || this.keyAction == DOWN) {
                    this.keyAction = 0;
                    // Wraps within 0 to 9: 9 plus one gives 0, and UP from 0 gives (0 - 1 + 10) %
                    // 10 = 9.
                    FruitMatch.savedHints = (FruitMatch.savedHints + 1) % 10;
                }
                else if (this.keyHeld && this.keyAction == UP) {
                    this.keyAction = 0;
                    FruitMatch.savedHints = (FruitMatch.savedHints - 1 + 10) % 10;
                }
            }
        }
        else {
            n8 = this.dimColor;
        }
        // Adding 48 turns the digit into its character, '0' to '9', for drawing.
        this.drawOutlinedText("" + (char)(FruitMatch.savedHints + 48), this.smallFont, 0, n8, n4, n7, 20);
        final int n9 = n4 + n5;
        int n10;
        if (this.codeDigitIndex == 1) {
            n10 = this.highlightColor;
            if (this.keyHeld) {
                if (this.keyAction == FIRE || this.keyAction == DOWN) {
                    this.keyAction = 0;
                    FruitMatch.savedLives = (FruitMatch.savedLives + 1) % 10;
                }
                else if (this.keyAction == UP) {
                    this.keyAction = 0;
                    FruitMatch.savedLives = (FruitMatch.savedLives - 1 + 10) % 10;
                }
            }
        }
        else {
            n10 = this.dimColor;
        }
        this.drawOutlinedText("" + (char)(FruitMatch.savedLives + 48), this.smallFont, 0, n10, n9, n7, 20);
        final int n11 = n9 + n5;
        int n12;
        if (this.codeDigitIndex == 2) {
            n12 = this.highlightColor;
            if (this.keyHeld) {
                if (this.keyAction == FIRE || this.keyAction == DOWN) {
                    this.keyAction = 0;
                    FruitMatch.savedBonus = (FruitMatch.savedBonus + 1) % 10;
                }
                else if (this.keyAction == UP) {
                    this.keyAction = 0;
                    FruitMatch.savedBonus = (FruitMatch.savedBonus - 1 + 10) % 10;
                }
            }
        }
        else {
            n12 = this.dimColor;
        }
        this.drawOutlinedText("" + (char)(FruitMatch.savedBonus + 48), this.smallFont, 0, n12, n11, n7, 20);
        // OK is placed four character widths after the third digit, leaving a clear gap.
        final int n13 = n11 + n5 * 4;
        int n14;
        if (this.codeDigitIndex == 3) {
            n14 = this.highlightColor;
            // OK acts on FIRE even when keyHeld is false, so a FIRE pressed and released between
            // frames still confirms.
            if (this.keyAction == FIRE) {
                this.keyAction = 0;
                GameCanvas.midlet.saveGame();
                this.checkSolution();
                this.screenState = 11;
                this.codeDigitIndex = 0;
            }
        }
        else {
            n14 = this.hintColor;
        }
        this.drawOutlinedText(this.okLabel, this.smallFont, 0, n14, n13, n7, 20);
        this.drawBackButton();
        // Leaving with cancel resets the cursor to the first digit for the next visit.
        if (this.keyHeld && this.keyAction == -7) {
            this.keyAction = 0;
            this.screenState = 0;
            this.codeDigitIndex = 0;
        }
    }

    /**
     * Shows whether the last check passed. Confirming clears the entered digits, makes new
     * challenge digits, resets the registration step, raises savedStage after a pass, and saves
     * everything before returning to the menu.
     */
    final void showRegStatus() {
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.screenWidth, 1);
        for (int i = 0; i < this.screenHeight; ++i) {
            int n = i;
            if (i > 255) {
                n = 255;
            }
            int n2;
            if ((n2 = 200 + (i >> 2)) > 255) {
                n2 = 255;
            }
            this.bufferGraphics.setColor(n, n, n2);
            this.bufferGraphics.fillRect(0, i, this.screenWidth, i);
        }
        final int n3 = this.smallFont.getHeight() + 2;
        final int n4 = this.smallFont.stringWidth(this.cursorMark) + 4;
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.titleColor, n4, 2, 20);
        this.bufferGraphics.setColor(this.lineColor);
        this.bufferGraphics.drawLine(0, 20, this.screenWidth, 20);
        this.drawOutlinedText(this.regStatusLabel, this.smallFont, 0, this.textColor, n4, 30, 20);
        final int n6 = 30 + n3;
        if (this.registered == 0) {
            this.drawOutlinedText(this.unregisteredLabel, this.smallFont, 0, this.warnColor, n4, n6, 20);
            this.drawOutlinedText(this.registerAgainLabel, this.smallFont, 0, this.warnColor, n4, n6 + n3, 20);
        }
        else {
            this.drawOutlinedText(this.registeredLabel, this.smallFont, 0, this.highlightColor, n4, n6, 20);
        }
        this.drawOutlinedText(this.backLabel, this.smallFont, 0, this.highlightColor, n4, n6 + n3 * 2, 20);
        if (this.keyHeld && this.keyAction == FIRE) {
            FruitMatch.savedHints = 0;
            FruitMatch.savedLives = 0;
            FruitMatch.savedBonus = 0;
            this.rerollDigits();
            this.keyAction = 0;
            this.screenState = 0;
            FruitMatch.savedCombo = 0;
            this.stepChoice = 0;
            // savedStage goes up only after a pass; the registered field itself is not changed
            // here, so it keeps its value for the rest of the session.
            if (this.registered == 1) {
                ++FruitMatch.savedStage;
            }
            GameCanvas.midlet.saveGame();
        }
    }

    /**
     * Asks whether to open the site. Yes opens a link with the resource text and savedStage and
     * then exits; No or cancel returns to the menu with Yes selected again.
     */
    final void showDownloadScreen() {
        if (this.keyHeld) {
            if (this.keyAction == UP) {
                this.keyAction = 0;
                if (this.downloadChoice > 0) {
                    --this.downloadChoice;
                }
            }
            else if (this.keyAction == DOWN) {
                this.keyAction = 0;
                if (this.downloadChoice < 1) {
                    ++this.downloadChoice;
                }
            }
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.screenWidth, 1);
        for (int i = 0; i < this.screenHeight; ++i) {
            int n = i;
            if (i > 255) {
                n = 255;
            }
            int n2;
            if ((n2 = 200 + (i >> 2)) > 255) {
                n2 = 255;
            }
            this.bufferGraphics.setColor(n, n, n2);
            this.bufferGraphics.fillRect(0, i, this.screenWidth, i);
        }
        final int n3 = this.smallFont.getHeight() + 2;
        final int n4 = this.smallFont.stringWidth(this.cursorMark) + 4;
        this.drawOutlinedText(this.downloadLabel, this.smallFont, 0, this.titleColor, n4, 2, 20);
        this.bufferGraphics.setColor(this.lineColor);
        this.bufferGraphics.drawLine(0, 20, this.screenWidth, 20);
        this.drawOutlinedText(this.connectLine1, this.smallFont, 0, this.textColor, n4, 30, 20);
        final int n6 = 30 + n3;
        this.drawOutlinedText(this.connectLine2, this.smallFont, 0, this.textColor, n4, n6, 20);
        final int n7 = n6 + n3;
        this.drawOutlinedText(this.connectLine3, this.smallFont, 0, this.textColor, n4, n7, 20);
        final int n8 = n7 + n3;
        this.drawOutlinedText(this.connectLine4, this.smallFont, 0, this.textColor, n4, n8, 20);
        final int n9 = n8 + n3;
        int n10;
        if (this.downloadChoice == 0) {
            n10 = this.highlightColor;
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorMark, this.smallFont, 0, n10, 1, n9, 20);
            }
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                this.openUrl(new StringBuffer().append("http://www.games.example/wap.php?id=j21&ref=").append((Object) FruitMatch.resourceText).append("&rc=").append(FruitMatch.savedStage).toString());
            }
        }
        else {
            n10 = this.dimColor;
        }
        this.drawOutlinedText(this.yesLabel, this.smallFont, 0, n10, n4, n9, 20);
        final int n11 = n9 + n3;
        int n12;
        if (this.downloadChoice == 1) {
            n12 = this.highlightColor;
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorMark, this.smallFont, 0, n12, 1, n11, 20);
            }
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                this.screenState = 0;
                this.downloadChoice = 0;
            }
        }
        else {
            n12 = this.dimColor;
        }
        this.drawOutlinedText(this.noLabel, this.smallFont, 0, n12, n4, n11, 20);
        this.drawBackButton();
        if (this.keyHeld && this.keyAction == -7) {
            this.keyAction = 0;
            this.screenState = 0;
            this.downloadChoice = 0;
        }
    }

    /**
     * Each expected digit is the stored challenge digit plus a seed digit, modulo 10: savedScore
     * with seed character 11, savedMoves with 10, and savedTimer with 9. registered becomes 1 only
     * when all three entered digits match.
     */
    final void checkSolution() {
        final int n = (FruitMatch.savedScore + FruitMatch.savedBoard.charAt(11) - 48) % 10;
        final int n2 = (FruitMatch.savedMoves + FruitMatch.savedBoard.charAt(10) - 48) % 10;
        final int n3 = (FruitMatch.savedTimer + FruitMatch.savedBoard.charAt(9) - 48) % 10;
        if (FruitMatch.savedHints == n && FruitMatch.savedLives == n2 && FruitMatch.savedBonus == n3) {
            this.registered = 1;
        }
        else {
            this.registered = 0;
        }
    }

    /**
     * Makes new challenge digits the same way as the constructor: a random digit plus seed
     * characters 14, 12 and 13, modulo 10. Afterwards any earlier entered code no longer matches.
     */
    final void rerollDigits() {
        FruitMatch.savedScore = (this.randomInt(10) + FruitMatch.savedBoard.charAt(14) - 48) % 10;
        FruitMatch.savedMoves = (this.randomInt(10) + FruitMatch.savedBoard.charAt(12) - 48) % 10;
        FruitMatch.savedTimer = (this.randomInt(10) + FruitMatch.savedBoard.charAt(13) - 48) % 10;
    }

    /**
     * Finds the raw codes of the confirm and cancel soft keys. It tries, in order: the first two
     * letters of the platform name, the presence of vendor-specific classes, key names containing
     * "SOFT", and finally a scan of codes -127 to 126.
     */
    final void detectPlatform() {
        final String property = System.getProperty("microedition.platform");
        if (property.charAt(0) == 'N' && property.charAt(1) == 'o') {
            this.okKeyCode = -6;
            this.cancelKeyCode = -7;
            return;
        }
        if (property.charAt(0) == 'S' && property.charAt(1) == 'o') {
            this.okKeyCode = -6;
            this.cancelKeyCode = -7;
            return;
        }
        this.okKeyCode = 0;
        this.cancelKeyCode = 0;
        try {
            // If this class loads, the fixed codes -1 and -4 are used and the other checks are
            // skipped.
            Class.forName("com.siemens.mp.lcdui.Image");
            this.okKeyCode = -1;
            this.cancelKeyCode = -4;
            return;
        }
        catch (ClassNotFoundException ex) {
            try {
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                // On this family the key name decides between the negative and the positive pair
                // of codes.
                if (this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    this.okKeyCode = -21;
                    this.cancelKeyCode = -22;
                }
                else {
                    this.okKeyCode = 21;
                    this.cancelKeyCode = 22;
                }
                return;
            }
            catch (ClassNotFoundException ex2) {
                try {
                    if (this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                        this.okKeyCode = 21;
                        this.cancelKeyCode = 22;
                    }
                    if (this.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                        this.okKeyCode = -6;
                        this.cancelKeyCode = -7;
                    }
                }
                catch (Exception ex3) {}
                // Later matches override earlier ones: a code whose name contains "SOFT" and "1"
                // becomes confirm, and one with "2" becomes cancel.
                for (int i = -127; i < 127; ++i) {
                    try {
                        if (this.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                            if (this.getKeyName(i).indexOf("1") >= 0) {
                                this.okKeyCode = i;
                            }
                            if (this.getKeyName(i).indexOf("2") >= 0) {
                                this.cancelKeyCode = i;
                            }
                        }
                    }
                    catch (Exception ex4) {
                        // getKeyName throws for codes the device does not know, and at that point
                        // any soft key still unset falls back to -6 or -7.
                        if (this.okKeyCode == 0) {
                            this.okKeyCode = -6;
                        }
                        if (this.cancelKeyCode == 0) {
                            this.cancelKeyCode = -7;
                        }
                    }
                }
            }
        }
    }

    /**
     * nextInt() % n lies strictly between -n and n, so the absolute value is in 0 to n - 1 for any
     * positive n.
     */
    final int randomInt(final int n) {
        return Math.abs(GameCanvas.random.nextInt() % n);
    }

    /**
     * Both branches request the URL and end the application; they differ only in order: on
     * platforms whose name begins "No" the application is destroyed first and the request follows.
     */
    final void openUrl(final String s) {
        final String property = System.getProperty("microedition.platform");
        if (property.charAt(0) == 'N' && property.charAt(1) == 'o') {
            this.exitApp();
            try {
                GameCanvas.midlet.platformRequest(s);
            }
            catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
            return;
        }
        try {
            GameCanvas.midlet.platformRequest(s);
        }
        catch (ConnectionNotFoundException ex2) {
            ex2.printStackTrace();
        }
        this.exitApp();
    }

    /**
     * Clears the display, runs the MIDlet's destroy logic without insisting, then tells the
     * platform the MIDlet has ended.
     */
    private final void exitApp() {
        this.display.setCurrent(null);
        GameCanvas.midlet.destroyApp(false);
        GameCanvas.midlet.notifyDestroyed();
    }

    static {
        GameCanvas.random = new Random();
        GameCanvas.boardWidth = 0;
        GameCanvas.boardHeight = 0;
        GameCanvas.boardX = 0;
        GameCanvas.boardY = 0;
        GameCanvas.cellSize = 0;
        GameCanvas.fruitKinds = 0;
        GameCanvas.fruitImages = null;
        GameCanvas.rowLength = 0;
        // Fifteen characters long, because the constructor writes indexes 0 to 14 and the link
        // copies all fifteen.
        GameCanvas.seed = new StringBuffer("000000000000000");
    }
}
