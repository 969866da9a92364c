/*
 * Runs the game's menus and between-level screens. A table of screen layouts feeds enterScreen,
 * which fills parallel per-item arrays; update then reads input against those arrays every frame,
 * paint draws them, and updateItem applies each value change for the current screen. The same
 * static state holds the progress record: per-stage loadouts and results, stat thresholds, unlock
 * bits and high scores. saveGame and loadGame write and read that record in one fixed field order,
 * with a byte-sum check. The constructor must run before any screen is entered, because it
 * allocates the item, line and message buffers the other methods write into.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

    /**
     * Set when the first choice on screen 6 is taken while Game.hudFlags bit 1 is set. enterScreen
     * then gives screen 31 no left soft key and right action 8.
     */
    private static boolean continueGame = false;
    private static AsteroidCanvas canvas;
    /**
     * Scratch reference, not an owned buffer. Methods point it at an itemBuffers entry or at
     * AsteroidCanvas.textBuffer before rewriting that buffer, so its target changes from call to
     * call.
     */
    private static StringBuffer textBuffer;
    /**
     * -1 before the first splash. updateSplash advances it and paintSplash indexes the colour
     * arrays with it. It must stay below 4 in game state 1 and below 1 in state 5, which the
     * limits in updateSplash keep.
     */
    public static int splashIndex = -1;
    /**
     * Milliseconds left on the current splash, reduced by AsteroidCanvas.frameDelta. Screen 31
     * reuses it as a 5000 ms countdown that raises the back bit when it runs out.
     */
    public static int splashTimer = 0;
    private static Image splashImage = null;
    /**
     * Background fill for each splash index in game state 1, in RGB: 0 is black and 16777215 is
     * white.
     */
    private static final int[] splashColors = {0, 16777215, 16777215, 0};
    /**
     * Background fill for the single splash shown in game state 5.
     */
    private static final int[] fadeColors = {0};
    /**
     * Volatile. loadImages sets it once every entry of images is loaded, and drawSprite draws
     * nothing while it is false.
     */
    public static volatile boolean imagesLoaded = false;

    /**
     * Phase counters into the sine and cosine tables for the menu background drift. paint advances
     * both by one each frame, so X moves to a new table entry every 8 frames and Y every 4.
     */
    private static int bgOffsetX = 0;
    private static int bgOffsetY = 0;

    /**
     * Counts ticks while AsteroidCanvas.drawEnabled is set. paintLoading derives from it how far
     * the ring trail has advanced.
     */
    public static int tickCount;
    /**
     * Up to 80 wrapped lines written by wrapText. Only the first lineCount entries are in use, and
     * clearLines empties all of them.
     */
    private static StringBuffer[] lineBuffers = null;
    /**
     * Index of the first wrapped line shown. scrollList and the popup branch of update keep it
     * between 0 and the last start that still fills the view.
     */
    public static int scrollOffset;
    public static int lineCount;
    /**
     * Font index the current wrapped text was measured with. drawList and scrollList use it to
     * look up the line height.
     */
    public static int fontIndex;
    /**
     * textTop and textBottom bound the vertical band the wrapped text is centred in; wrapText sets
     * both.
     */
    public static int textTop;
    public static int textBottom;

    public static int nameLength = 0;

    /**
     * Multi-tap state for name entry. lastKey is the digit pressed last (-1 when a new letter
     * should start), keyRepeat is the letter index on that key, and keyTimer counts down 1500 ms
     * before the letter is committed.
     */
    public static int lastKey = -1;
    public static int keyRepeat = 0;
    public static int keyTimer;

    public static int fontHeight;

    /**
     * Default high-score names, padded to five characters to match the five-letter limit of name
     * entry.
     */
    private static final String[] playerNames = {"ACE  ", "BLAZE", "COMET", "DASH ", "ECHO ", "FLUX ", "GLINT", "HAWK ",
            "ION  ", "JET  "};
    private static final int[] defaultScores = {100000, 90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 10000};
    /**
     * Names paired row by row with scoreValues. insertHighScore swaps the buffer references
     * together with the scores, so the pairs never split.
     */
    private static StringBuffer[] scoreNames;
    /**
     * Kept in descending order, so index 9 is the lowest score. checkHighScore compares against it
     * and insertHighScore overwrites it.
     */
    private static int[] scoreValues = {100000, 90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 10000};

    public static int scoreScroll;
    /**
     * Table row holding the newest entry; -2 until insertHighScore sets it.
     */
    public static int highlightIndex = -2;
    private static boolean backgroundCleared = false;
    /**
     * Slide progress per drawn row in 16.16 fixed point. At 65536 a row is displaced by its full
     * itemTargetX, and at 0 it sits in place. layoutItems starts later rows above 65536 so they
     * arrive later, and animateItems counts every row down to 0.
     */
    private static int[] itemX = new int[16];
    /**
     * Horizontal displacement of a row at progress 65536. A negative value makes the row enter
     * from the left.
     */
    private static int[] itemTargetX = new int[16];
    /**
     * Vertical displacement at progress 65536, scaled the same way as itemTargetX. layoutItems
     * sets it to 0.
     */
    private static int[] itemOffsetY = new int[16];
    /**
     * Item index drawn in each row slot. A negative entry leaves the slot out of both drawing and
     * stacking.
     */
    private static short[] itemOrder = new short[16];
    /**
     * Number of row slots animateItems moves and drawItems draws. Depending on the screen it
     * equals itemTotal or visibleCount.
     */
    private static short itemCount = 0;
    private static int topMargin;
    private static int itemWidth;
    private static int itemHeight;
    private static int itemGap;
    /**
     * Extra vertical space added after a row whose layout entry has the 0x2000 flag. Some screens
     * widen it to leave room for drawings between rows.
     */
    private static int itemSpan;
    /**
     * Vertical centre the row stack is centred on. For the gallery, layoutItems instead sets it to
     * the middle of the row under the grid.
     */
    private static int centerY;
    /**
     * Set whenever an option changes on screen 3, so that leaving the screen with back saves the
     * settings once.
     */
    private static boolean pendingRefresh = false;
    /**
     * Width reserved for option values on the right of a row: the wider of texts 41 and 42, or
     * text 136 for the bonus item on screen 26.
     */
    private static int textWidth;
    /**
     * Top offset for the name-entry title. Both the constructor and startMenus derive it from the
     * font-1 glyph height.
     */
    private static int listHeight;
    /**
     * Milliseconds left in the 1400 ms highlight pulse cycle. drawItems counts it down, and
     * selection and screen changes restart it.
     */
    private static int hintTimer;
    public static short screenId = 0;
    /**
     * Position in itemIndexMap, not an item index. -1 means nothing is selected.
     */
    private static short selectedIndex = 0;
    /**
     * itemTotal counts every item built from the layout row; visibleCount counts only the
     * selectable ones recorded in itemIndexMap.
     */
    private static short itemTotal = 0;
    private static short visibleCount = 0;
    /**
     * currentValue and maxValue mirror the selected item's value and option count. maxValue 0
     * means left and right do nothing.
     */
    private static short currentValue = 0;
    private static short maxValue = 0;
    /**
     * Number of soft-key entries found in the layout row. When it is exactly 1, enterScreen sets
     * the right action to 0; when it is 0 or more, update passes both actions to setSoftKeys.
     */
    private static short pageState = 0;
    /**
     * Screen and selection to return to after a sub-screen or message screen 14. Callers set them
     * before entering the message.
     */
    private static short lastScreen = 0;
    private static short lastArg = 0;
    /**
     * Screen and selection saved when play or a results screen is paused, restored when screen 8
     * is left with back.
     */
    private static short savedScreen = 0;
    private static short savedArg = 0;
    /**
     * Layout entry flagged 0x100, or -1. Its 0x200 bit makes drawItems use the boxed, top-aligned
     * style.
     */
    private static short titleId = -1;
    /**
     * Layout entry flagged 0x1000, whose text is wrapped into lineBuffers. drawItems and update
     * treat any value of 0 or more as a sign that wrapped text is on screen.
     */
    private static short headerId = -1;
    /**
     * Position of each item's own entry in the layout row. Its option entries follow at +1, +2 and
     * so on, so the text of value v is at itemTextIndex + v + 1.
     */
    private static short[] itemTextIndex = new short[10];
    /**
     * Maps a visible position to an item index. Items whose entry has 0x200 are skipped, so the
     * positions count only selectable rows.
     */
    private static short[] itemIndexMap = new short[10];
    /**
     * Number of option entries (0x400) that follow each item. Several screens lower it afterwards
     * to hide options that are not yet unlocked.
     */
    private static short[] itemMax = new short[10];
    private static short[] itemValue = new short[10];
    /**
     * Left and right soft-key actions, taken from 0x800 entries with the flag bits masked off. -1
     * means no key; showResult switches the left one between 0 and 11 or 12.
     */
    private static short[] itemActions = {-1, -1};
    /**
     * Item that left and right adjust whatever the selection is, or -1. Screen 10 uses item 0 as a
     * level picker while up and down move through the stages.
     */
    private static short focusItem = -1;
    /**
     * Per-item dynamic text. drawItems shows it instead of the layout text when itemFlags bit 1 is
     * set, and after the layout text when bit 2 is set.
     */
    private static StringBuffer[] itemBuffers;
    /**
     * Starts as the entry's layout bits (mask 0x7f00). Code then adds low bits: 1 show the buffer
     * text, 2 append the buffer, 4 hidden and skipped, 8 drawn but not selectable, 16 value arrows
     * always shown, 64 text moved right to leave room for an icon.
     */
    private static short[] itemFlags = new short[10];
    /**
     * When not null, the selected row shows this text with a blinking '*' cursor while it is
     * shorter than inputMaxLen. selectIndex and enterScreen reset it to null.
     */
    public static StringBuffer inputText = null;
    public static int inputMaxLen = 0;
    public static int inputCursor;
    /**
     * Letters cycled by repeated presses of each digit key, each list ending with the digit
     * itself. Key 0 gives a space and then 0.
     */
    private static final char[][] keyLetters = {{' ', '0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * Text shown by message screen 14. It is filled just before that screen is entered, and
     * enterScreen copies it into the wrapped text.
     */
    private static StringBuffer messageBuffer;
    /**
     * Gallery cell under the cursor, 0 to 15. On screen 21 it holds the ship type the screen was
     * entered with, so confirm can tell whether a lower type was chosen.
     */
    private static int cursorIndex;
    /**
     * For each of the three stats, {progress into the current step, size of the step}. The default
     * {1, 1} draws the bar full, which is how a stat with no further threshold is shown.
     */
    private static short[][] barRanges = new short[4][2];
    /**
     * Coins committed on the upgrade screen but not yet confirmed. The coins still free are
     * Game.coins minus this value.
     */
    public static short coinsSpent;
    /**
     * While true, entering screen 16 zeroes the pending upgrade counts and coinsSpent.
     * confirmUpgrades and the new-game menu choice set it again.
     */
    private static boolean firstVisit = true;
    /**
     * Last threshold read for each stat group by loadLevelData, used as the cap for upgrades and
     * for the unlock bits 0x2000 to 0x8000.
     */
    public static short[] maxStats = new short[3];
    /**
     * Stat value that unlocks each of nine weapon entries. 32767 marks an entry with no threshold,
     * and every loop over these tables skips it.
     */
    public static short[] weaponThresholds = new short[9];
    public static short[] systemThresholds = new short[9];
    /**
     * Thresholds for ship types in entries 1 to 4, in the order loadLevelData read them. Entry 0
     * keeps 32767, and the bar and count loops start at 1.
     */
    public static short[] shipThresholds = new short[5];
    /**
     * Points bought on the upgrade screen but not yet confirmed, one count per stat, held between
     * 0 and 99.
     */
    public static short[] upgradeCounts = new short[3];
    /**
     * Tally state of results screen 15. phase 0 counts rescues, 1 energy and 2 boss health, and 3
     * waits. phaseCount is the amount counted so far in the running phase, phaseBonus its points,
     * and phaseScore the total of the finished phases.
     */
    private static int phase;
    private static int phaseTimer = 0;
    private static int phaseCount = 0;
    private static int phaseScore = 0;
    private static int phaseBonus = 0;
    /**
     * Run-state bits. Bit 1 is set by newGame, gameOver and showLevelFailed and cleared when a
     * level starts. Bits 2 and 4, set by advanceStage, route to upgrade screen 16 and loadout
     * screen 17 until confirmUpgrades and startNextLevel clear them. Bit 8 copies Game.stateFlags
     * 0x100 in storeStageResult.
     */
    public static short progressFlags = 1;

    /**
     * Furthest level and stage reached in the saved run. Slot saveRow * 8 + saveCol indexes the
     * history arrays, and screen 10 locks every stage past this point.
     */
    public static short saveRow = 0;
    public static short saveCol = 0;
    /**
     * Sixteen gallery bits. buildUnlockMessage sets 0x2000, 0x4000 and 0x8000 when a stat reaches
     * its maximum, and screen 26 can set all of them at once.
     */
    public static int unlockedBits = 0;
    /**
     * Unlock bits already announced. unlockedBits & ~prevUnlockedBits gives the new ones;
     * startGame and closeGallery bring it up to date.
     */
    public static int prevUnlockedBits = 0;
    /**
     * gridSize is the gallery grid height. boxBottom is the top of the gallery's text band;
     * drawText sets it and layoutItems fits the grid above it.
     */
    private static int gridSize;
    private static int boxBottom;
    /**
     * Set when confirmUpgrades shows an unlock message, so that closeGallery skips the stat
     * message and goes straight to the stored screen.
     */
    public static boolean restoredFromSave = false;
    /**
     * Remembers that updateGallery set soundFlags 0x20 for a popup when it had been clear, so the
     * next call clears the bit again.
     */
    private static boolean helpToggled = false;
    /**
     * Bit 0x1000 and bit 0x2000 record that the one-time popups of screens 16 and 17 have been
     * shown. They are saved with the progress.
     */
    public static short eventFlags = 0;
    /**
     * Score, lives and coins at the start of the saved stage. restoreStage copies them back into
     * Game when that stage is replayed from the picker.
     */
    public static int startScore = 0;
    public static short startLives = 0;
    public static short startCoins = 0;
    /**
     * Extra stat points bought on the upgrade screen. advanceStage adds them to currentStats after
     * each cleared stage.
     */
    public static short[] bonusStats = new short[3];
    public static short[] currentStats = new short[3];
    // Slot level * 8 + stage; the last level's last stage starts in slot 32, which the save leaves out
    public static short[] historyShip = new short[33];
    /**
     * Per stage slot, the loadout held on entering that stage. storeLoadout writes it and
     * restoreStage and restoreLoadout copy it back into Game.
     */
    public static short[][] historyWeapons = new short[33][3];
    public static short[][] historySecondaries = new short[33][3];
    public static short[][] historySpecials = new short[33][2];
    /**
     * Per stage slot results: score earned, rescued percentage and count, time in seconds, and a
     * visit count. storeStageResult writes the first run and updateReplayRecord keeps the bests of
     * later ones.
     */
    public static int[] historyBestScore = new int[33];
    public static short[] historyRescuedPercent = new short[33];
    public static short[] historyRescued = new short[33];
    public static short[] historyBestTime = new short[33];
    public static short[] historyVisits = new short[33];
    /**
     * 0 for none. Above 0, startGame sets Game.shipType to bonusLevel - 1, so the 5 that
     * upgradeFlags 0x100 forces gives ship type 4.
     */
    public static short bonusLevel;
    /**
     * Milliseconds of white flash left. paint fills the screen white and subtracts 67 each frame
     * while it is positive.
     */
    public static int fadeTimer;
    /**
     * Shows items flagged 0x4000 and adds text 58 after page text 57.
     */
    public static boolean hasSavedGame;
    /**
     * Holds the six digits of a code typed on screen 4. enteredDigits is -1 when no code is being
     * typed, otherwise the number collected so far.
     */
    private static int[] digitBuffer;
    private static int enteredDigits;
    public static StringBuffer nameBuffer = new StringBuffer();
    /**
     * images[i] is loaded from imagePaths[i]; spriteRects entries name an image by this index.
     */
    private static final String[] imagePaths;
    public static final Image[] images;

    // Source rectangles {x, y, width, height, image index} inside the loaded images
    public static final short[][] spriteRects;

    // Screen layouts: 0x100 title, 0x800 soft key, 0x1000 header text, 0x400 extra option value,
    // 0x200 not selectable, 0x2000 extra spacing, 0x4000 hidden until unlocked
    private static final short[][] screenItems;

    static {
        // Arrow sprites 0 to 3 are 6x6 cells of image 0, and sprite 4 is the 230x31 logo in image
        // 1.
        imagePaths = new String[]{"/Arrows.png", "/Logo.png"};
        images = new Image[imagePaths.length];
        spriteRects = new short[][]{{0, 0, 6, 6, 0}, {6, 0, 6, 6, 0}, {12, 0, 6, 6, 0}, {18, 0, 6, 6, 0},
                {0, 0, 230, 31, 1}};
        // Example with row 0 {545, 0, 1038, 1039, 2049}. 545 is 0x221, a title (0x100) with 0x200
        // set and text 33. 0 becomes item 0 with text 0. 1038 (0x40E) and 1039 (0x40F) are its two
        // option values, with texts 14 and 15. 2049 (0x801) is soft-key action 1. Masking with
        // ~0x7f00 leaves the TextBank index.
        screenItems = new short[][]{
                {545, 0, 1038, 1039, 2049},
                {256, 16, 206, 160, 17, 18, 19, 7, 2049, 2056},
                {785, 49, 1074, 1075, 1076, 1077, 1079, 1080, 1081, 4096, 2048, 2054},
                {274, 35, 1065, 1066, 36, 1065, 1066, 38, 1065, 1066, 39, 1065, 1066, 40, 1065, 1066, 43, 16578, 2049,
                        2054},
                {787, 49, 1179, 1180, 1181, 4096, 2048, 2054},
                {2048, 2048},
                {263, 525, 15, 14, 2049, 2054},
                {299, 4140, 525, 15, 14, 2049, 2054},
                {301, 46, 160, 17, 18, 47, 2049, 2053},
                {303, 4096, 525, 15, 14, 2049, 2054},
                {315, 0, 1085, 1086, 1087, 1088, 60, 60, 60, 60, 60, 60, 60, 60, 2049, 2054},
                {913, 0, 4096, 2051, 2054},
                {912, 0, 4096, 2049, 2054},
                {838, 0, 4096, 2049},
                {4608, 2049, 2048},
                {842, 572, 8779, 588, 512, 512, 589, 512, 590, 512, 2049, 2052},
                {348, 8704, 93, 8704, 94, 8704, 95, 512, 97, 2049, 2052},
                {357, 102, 103, 104, 95, 105, 2049, 2052},
                {870, 8192, 1137, 1138, 1139, 1140, 1141, 512, 2059, 2054},
                {359, 122, 123, 124, 2049, 2054},
                {872, 8192, 1142, 1143, 1144, 1145, 512, 2059, 2054},
                {863, 8192, 1158, 1159, 1160, 1161, 1162, 512, 2059, 2054},
                {890, 8192, 1149, 1150, 1151, 512, 2059, 2054},
                {891, 8192, 1152, 1153, 1154, 512, 2059, 2054},
                {892, 8192, 1155, 1156, 1157, 512, 2059, 2054},
                {416, 0, 4096, 2048, 2054},
                {450, 197, 198, 199, 200, 1065, 1066, 143, 1065, 1066, 201, 1065, 1066, 202, 1065, 1066, 203, 1065,
                        1158, 1159, 1160, 1161, 1162, 204, 1065, 1066, 205, 1065, 1066, 2049, 2054},
                {462, 207, 208, 2049, 2054},
                {462, 2048, 2054},
                {464, 525, 15, 14, 2049, 2054},
                {465, 2049, 2057},
                {794, 0, 1051, 4096, 2048, 2056},
                {963, 0, 1220, 4096, 2049, 2048}
        };
    }

    /**
     * Stores a new value for the item at a visible position, then applies it for the current
     * screen: sound bits, page text, stage locks, upgrade flags or result text. It ends by
     * requesting a repaint, except on the result screens, which return early.
     */
    private static void updateItem(short slot, short value) {
        // Set before the switch, because screen 10 numbers its stages from currentValue as the new
        // level.
        currentValue = value;
        itemValue[itemIndexMap[slot]] = currentValue;
        short item = itemIndexMap[slot];

        switch (screenId) {
            case 0:
                if (itemValue[item] == 1) {
                    // On the first-run sound screen, bit 1 of soundFlags follows the yes/no choice
                    // directly.
                    AsteroidCanvas.soundFlags |= 1;
                } else {
                    AsteroidCanvas.soundFlags &= ~1;
                }
                applyMusicSetting();
                break;

            case 2:
            case 4:
            case 31:
            case 32: {
                // Page screens: item 0's buffer is filled with its label text, whose '1'
                // characters are placeholders for the page numbers.
                short itemTextId = screenItems[screenId][itemTextIndex[0]];
                textBuffer = itemBuffers[0];
                textBuffer.setLength(0);
                textBuffer.append(TextBank.texts[itemTextId & ~0x7f00]);

                // The first '1' shows the current page, the second one the page count
                int first;
                if ((first = AsteroidCanvas.indexOfChar(itemBuffers[0], '1', 0)) >= 0) {
                    // 48 is '0'. With value 0 and itemMax 3, "1/1" becomes "1/3". Only one digit
                    // is written, so the page counts stay single-digit.
                    itemBuffers[0].setCharAt(first, (char) (48 + itemValue[0] + 1));
                }

                int second;
                // When the label has no first '1', first is -1 and this search starts at index 0.
                if ((second = AsteroidCanvas.indexOfChar(itemBuffers[0], '1', first + 1)) >= 0) {
                    itemBuffers[0].setCharAt(second, (char) (48 + itemMax[0]));
                }

                // The option entry for the current page names the text that becomes the wrapped
                // body.
                headerId = screenItems[screenId][itemTextIndex[0] + itemValue[0] + 1];
                AsteroidCanvas.textBuffer.setLength(0);
                AsteroidCanvas.textBuffer.append(TextBank.texts[headerId & ~0x7f00]);

                // Some pages get a second paragraph: page 57 only when hasSavedGame is set, pages
                // 53 and 27 every time.
                if (hasSavedGame && (headerId & ~0x7f00) == 57) {
                    AsteroidCanvas.textBuffer.append("\n\n");
                    AsteroidCanvas.textBuffer.append(TextBank.texts[58]);
                }

                if ((headerId & ~0x7f00) == 53) {
                    AsteroidCanvas.textBuffer.append("\n\n");
                    AsteroidCanvas.textBuffer.append(TextBank.texts[54]);
                }

                if ((headerId & ~0x7f00) == 27) {
                    AsteroidCanvas.textBuffer.append("\n\n");
                    AsteroidCanvas.textBuffer.append(TextBank.texts[31]);
                }

                drawText(AsteroidCanvas.textBuffer);
                // Reset to the item's own entry, which is at least 0. update and drawItems
                // therefore keep treating the page as wrapped text that can scroll.
                headerId = itemTextId;
                break;
            }

            // Options screen
            case 3:
                // Bit 1 of soundFlags is the master switch. An option turning bit 2 or bit 4 on
                // also sets bit 1, and bit 1 is cleared only when both are off. Every branch sets
                // pendingRefresh so the change is saved on leaving.
                switch (selectedIndex) {
                    case 0:
                        if (itemValue[item] == 1) {
                            AsteroidCanvas.soundFlags |= 2 | 1;
                        } else {
                            AsteroidCanvas.soundFlags &= ~2;

                            if ((AsteroidCanvas.soundFlags & 4) == 0) {
                                AsteroidCanvas.soundFlags &= ~1;
                            }
                        }

                        pendingRefresh = true;
                        break;

                    case 1:
                        if (itemValue[item] == 1) {
                            AsteroidCanvas.soundFlags |= 4 | 1;
                        } else {
                            AsteroidCanvas.soundFlags &= ~4;

                            if ((AsteroidCanvas.soundFlags & 2) == 0) {
                                AsteroidCanvas.soundFlags &= ~1;
                            }
                        }

                        // Only the bit-4 option restarts or stops music at once.
                        applyMusicSetting();
                        pendingRefresh = true;
                        break;

                    case 2:
                        if (itemValue[item] == 1) {
                            AsteroidCanvas.soundFlags |= 8;
                        } else {
                            AsteroidCanvas.soundFlags &= ~8;
                        }

                        pendingRefresh = true;
                        break;

                    case 3:
                        if (itemValue[item] == 1) {
                            AsteroidCanvas.soundFlags |= 16;
                        } else {
                            AsteroidCanvas.soundFlags &= ~16;
                        }

                        pendingRefresh = true;
                        break;

                    case 4:
                        if (itemValue[item] == 1) {
                            AsteroidCanvas.soundFlags |= 32;
                        } else {
                            AsteroidCanvas.soundFlags &= ~32;
                        }

                        pendingRefresh = true;
                        break;

                    default:
                        break;
                }
                break;

            case 10:
                // With Game.hudFlags bit 1 set, saveRow becomes 0 and saveCol is capped at 5, or
                // forced to 5 when upgradeFlags bit 1 is also set. That limits which stages unlock
                // below.
                if ((Game.hudFlags & 1) != 0) {
                    saveRow = 0;

                    if (saveCol >= 6) {
                        saveCol = 5;
                    }

                    if ((Game.upgradeFlags & 1) != 0) {
                        saveCol = 5;
                    }
                }

                // Relabels the stage rows after the level picker as the text plus a stage number.
                // At level 1 the first row reads "... 9" (i + 1 + 1 * 8). A row is disabled (flag
                // 8) past the saved point unless upgradeFlags bit 1 is set without hud bit 1.
                for (int i = 0; i < 9; i++) {
                    itemFlags[1 + i] = 1;
                    short itemTextId = screenItems[screenId][itemTextIndex[1]];
                    textBuffer = itemBuffers[1 + i];
                    textBuffer.setLength(0);
                    itemBuffers[1 + i].append(TextBank.texts[itemTextId & ~0x7f00]);
                    itemBuffers[1 + i].append(" ");
                    // Stage numbers are level * 8 + row, the same numbering screens 11 and 12
                    // show.
                    itemBuffers[1 + i].append(i + 1 + currentValue * 8);
                    if (((Game.upgradeFlags & 1) == 0 || (Game.hudFlags & 1) != 0)
                            && (saveRow < currentValue || saveRow == currentValue && saveCol < i)) {
                        itemFlags[1 + i] |= 8;

                        // A selection that lands on a newly locked row is cleared, and the loop
                        // below then picks a replacement.
                        if (selectedIndex == i + 1) {
                            selectedIndex = -1;
                        }
                    }
                }

                if (selectedIndex == -1) {
                    // Walks forward while rows stay enabled, so the selection ends on the last
                    // enabled row before the first locked one. If row 1 is locked, it stays -1.
                    for (int i = 0; i < 8 && (itemFlags[1 + i] & 8) == 0; i++) {
                        selectedIndex = (short) (i + 1);
                    }
                }
                break;

            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // The equipment and ship screens only refresh their description, via showResult.
                // They return without setting repaintPending.
                showResult();
                return;

            case 26:
                // Screen 26 toggles: rows 3 to 6, 8 and 9 flip single upgradeFlags bits, row 4
                // also flips stateFlags 0x10, and row 7 copies its value into bonusLevel.
                switch (selectedIndex) {
                    case 3:
                        Game.upgradeFlags ^= 8;
                        break;

                    case 4:
                        Game.upgradeFlags ^= 0x10;
                        Game.stateFlags ^= 0x10;
                        break;

                    case 5:
                        Game.upgradeFlags ^= 0x20;
                        break;

                    case 6:
                        Game.upgradeFlags ^= 0x40;
                        break;

                    case 7: {
                        short bonusItem = itemIndexMap[7];
                        bonusLevel = itemValue[bonusItem];
                        break;
                    }

                    case 8:
                        Game.upgradeFlags ^= 0x80;
                        break;

                    case 9:
                        Game.upgradeFlags ^= 0x100;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        AsteroidCanvas.repaintPending = true;
    }

    /**
     * Moves the selection to a visible position and loads that item's value and option count into
     * currentValue and maxValue. It then runs the screen's refresh hook and sizes the value
     * column. A disabled target (flag 8) clears the selection to -1 instead.
     */
    private static void selectIndex(short index) {
        // Restarts the highlight pulse, so a newly selected row starts at full intensity.
        hintTimer = 1400;
        selectedIndex = index;
        short item = itemIndexMap[selectedIndex];
        AsteroidCanvas.repaintPending = true;
        // Text entry and its cursor belong to one row, so moving the selection drops them.
        inputText = null;
        inputCursor = 0;

        if ((itemFlags[item] & 8) != 0) {
            maxValue = 0;
            currentValue = 0;
            selectedIndex = -1;
            return;
        }

        maxValue = itemMax[item];
        currentValue = itemValue[item];
        switch (screenId) {
            case 0:
                // If either sound bit is already on, the first-run question opens on "yes" (value
                // 1).
                if ((AsteroidCanvas.soundFlags & 4) == 0 && (AsteroidCanvas.soundFlags & 2) == 0) {
                    break;
                }
                updateItem((short) 0, (short) 1);
                break;

            case 16:
                updateUpgradeText();
                break;

            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // Re-runs updateItem with the current value, which on these screens rebuilds the
                // description through showResult.
                updateItem((short) 0, itemValue[0]);
                break;

            case 25:
                textBuffer = itemBuffers[0];
                textBuffer.setLength(0);
                // Gallery: item 0 shows the name of the cell under the cursor (text 162 +
                // cursorIndex), and text 161 is wrapped again below the grid.
                textBuffer.append(TextBank.texts[162 + cursorIndex]);
                textBuffer = AsteroidCanvas.textBuffer;
                textBuffer.setLength(0);
                textBuffer.append(TextBank.texts[161]);
                drawText(textBuffer);
                break;

            default:
                break;
        }

        // Row 7 of screen 26 sizes the value column by text 136; every other screen uses the wider
        // of texts 41 and 42.
        if (screenId == 26 && selectedIndex == 7) {
            textWidth = AsteroidCanvas.measureText(TextBank.texts[136], 3);
            return;
        }
        textWidth = Math.max(AsteroidCanvas.measureText(TextBank.texts[42], 3),
                AsteroidCanvas.measureText(TextBank.texts[41], 3));
    }

    /**
     * Chooses a vertical band for wrapped text by screen, then wraps the text at 200 pixels in
     * font 3 into lineBuffers. For the gallery it moves the band to the bottom of the screen
     * afterwards.
     */
    private static void drawText(StringBuffer text) {
        int top;
        int bottom;
        switch (screenId) {
            case 7:
                // Screens 7 and 9 use a three-line band ending one line below a quarter of the
                // screen height past topMargin. With canvasHeight 320 the band starts at 16 + 80 -
                // 2 lines.
                top = topMargin + (centerY >> 1) - AsteroidCanvas.glyphHeights[3] * 2;
                bottom = top + AsteroidCanvas.glyphHeights[3] * 3;
                break;

            case 9:
                top = topMargin + (centerY >> 1) - AsteroidCanvas.glyphHeights[3] * 2;
                bottom = top + AsteroidCanvas.glyphHeights[3] * 3;
                break;

            default:
                // When item 0's layout entry is 0, the band starts one line plus 8 pixels below
                // topMargin. Otherwise it starts two lines plus 12 pixels below, leaving room for
                // a second line under the title.
                if (screenItems[screenId][itemTextIndex[0]] == 0) {
                    top = topMargin + AsteroidCanvas.glyphHeights[3] + 4 + 4;
                } else {
                    top = topMargin + AsteroidCanvas.glyphHeights[3] * 2 + 4 + 4 + 4;
                }

                // The band ends 9 pixels above AsteroidCanvas.baselineY.
                bottom = AsteroidCanvas.baselineY - 4 - 4 - 1;
                break;
        }

        wrapText(text, 200, 3, top, bottom);

        // The gallery text sits just above the baseline, as tall as its line count. boxBottom
        // records its top so layoutItems can fit the grid above it, which is why screen 25 wraps
        // its text before calling layoutItems.
        if (screenId == 25) {
            textBottom = AsteroidCanvas.baselineY - 1;
            textTop = textBottom - AsteroidCanvas.glyphHeights[3] * lineCount - 1;
            boxBottom = textTop;
        }
    }

    /**
     * Builds the screen screenIndex from its screenItems row, then does that screen's setup:
     * values, flags, buffer text and layout. It wraps the header text and selects position arg, or
     * nothing when arg is negative. Each call clears wrapped lines, text entry, the fade and the
     * soft-key list first.
     */
    private static void enterScreen(short screenIndex, short arg) {
        hintTimer = 1400;
        itemTotal = 0;
        visibleCount = 0;
        maxValue = 0;
        pageState = 0;
        titleId = -1;
        headerId = -1;
        focusItem = -1;
        clearLines();
        inputText = null;
        fadeTimer = 0;

        // Each entry is tested against the flags in a fixed order, so an entry with several flags
        // takes the first match. 545 (0x221), for example, becomes the title and keeps its 0x200
        // bit.
        for (short i = 0; i < screenItems[screenIndex].length; i++) {
            short entry;
            if (((entry = screenItems[screenIndex][i]) & 0x100) != 0) {
                titleId = entry;
            } else if ((entry & 0x800) != 0) {
                // Soft-key entries fill itemActions in order. A row may hold at most two, the size
                // of itemActions.
                itemActions[pageState] = (short) (entry & ~0x7f00);
                pageState++;
            } else if ((entry & 0x1000) != 0) {
                headerId = entry;
            } else if ((entry & 0x400) != 0) {
                // An option entry raises the count of the item just before it, so a row must not
                // begin with one.
                itemMax[itemTotal - 1]++;
            } else {
                itemFlags[itemTotal] = (short) (entry & 0x7f00);
                itemTextIndex[itemTotal] = i;
                itemMax[itemTotal] = 0;
                itemValue[itemTotal] = 0;

                // Items flagged 0x200 are drawn but get no visible position, so selection never
                // reaches them.
                if ((entry & 0x200) == 0) {
                    itemIndexMap[visibleCount] = itemTotal;
                    visibleCount++;
                }

                // Items flagged 0x4000 stay hidden until hasSavedGame is set.
                if ((entry & 0x4000) != 0 && !hasSavedGame) {
                    itemFlags[itemTotal] |= 4;
                }

                if (screenIndex == 3 && entry == 34 && !AsteroidCanvas.soundEnabled) {
                    itemFlags[itemTotal] |= 4;
                }

                itemTotal++;
            }
        }

        // screenId changes only after the row is parsed; the layout lookups above use screenIndex.
        screenId = screenIndex;
        AsteroidCanvas.textBuffer.setLength(0);

        // The header text is queued in AsteroidCanvas.textBuffer. Several screens below replace it
        // before it is wrapped at the end.
        if (headerId >= 0) {
            AsteroidCanvas.textBuffer.append(TextBank.texts[headerId & ~0x7f00]);
        }

        itemCount = 0;
        if (screenId == 31 && continueGame) {
            itemActions[0] = -1;
            itemActions[1] = 8;
        }

        switch (screenId) {
            case 0:
            case 5:
            case 6:
            case 7:
                layoutItems();
                break;

            case 1:
                layoutItems();
                break;

            case 2:
            case 4:
            case 31:
            case 32: {
                // Page screens draw item 0 from its buffer (flag 1), and updateItem fills that
                // buffer for page 0 with its body text.
                short firstItem = itemIndexMap[0];
                itemFlags[firstItem] = 1;
                layoutItems();
                updateItem((short) 0, (short) 0);
                break;
            }

            case 3:
                // The five options mirror soundFlags bits 2, 4, 8, 16 and 32 as 0 or 1.
                itemValue[itemIndexMap[0]] = (AsteroidCanvas.soundFlags & 2) != 0 ? (short) 1 : (short) 0;
                itemValue[itemIndexMap[1]] = (AsteroidCanvas.soundFlags & 4) != 0 ? (short) 1 : (short) 0;
                itemValue[itemIndexMap[2]] = (AsteroidCanvas.soundFlags & 8) != 0 ? (short) 1 : (short) 0;
                itemValue[itemIndexMap[3]] = (AsteroidCanvas.soundFlags & 0x10) != 0 ? (short) 1 : (short) 0;
                itemValue[itemIndexMap[4]] = (AsteroidCanvas.soundFlags & 0x20) != 0 ? (short) 1 : (short) 0;

                // While the game is paused (stateFlags bit 1), item 5 is hidden.
                if ((Game.stateFlags & 1) != 0) {
                    itemFlags[5] = 4;
                }

                layoutItems();
                break;

            case 8:
                layoutItems();
                break;

            case 9:
                AsteroidCanvas.textBuffer.setLength(0);

                // Text 48 appears only when stateFlags bit 2 is clear. Otherwise the buffer stays
                // empty and wrapText produces no lines.
                if ((Game.stateFlags & 2) == 0) {
                    AsteroidCanvas.textBuffer.append(TextBank.texts[48]);
                }

                layoutItems();
                break;

            case 10:
                // Item 0 becomes the focus item, so left and right change the level while up and
                // down choose a stage. Flag 16 keeps its arrows showing. updateItem relabels and
                // locks the stage rows for the current level.
                focusItem = 0;
                itemFlags[0] = 16;
                updateItem((short) 0, Game.currentLevel);
                layoutItems();
                break;

            case 11: {
                // One-based stage number: level 1 stage 2 gives 11, read from history slot 10.
                short stageNumber = (short) (Game.currentLevel * 8 + (Game.currentStage + 1));
                AsteroidCanvas.textBuffer.setLength(0);
                AsteroidCanvas.textBuffer.append(TextBank.texts[60]);
                AsteroidCanvas.textBuffer.append(": ");
                AsteroidCanvas.textBuffer.append(stageNumber);
                AsteroidCanvas.textBuffer.append("\n\n");
                short stage = (short) (stageNumber - 1);
                AsteroidCanvas.textBuffer.append(TextBank.texts[147]);
                AsteroidCanvas.textBuffer.append(" ");
                AsteroidCanvas.textBuffer.append(historyBestScore[stage]);
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[148]);
                AsteroidCanvas.textBuffer.append(" ");
                AsteroidCanvas.textBuffer.append(historyRescuedPercent[stage]);
                AsteroidCanvas.textBuffer.append("%");
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[149]);
                AsteroidCanvas.textBuffer.append(" ");
                short seconds = historyBestTime[stage];
                // Time is shown as m:ss. 75 seconds gives "1:15" and 65 gives "1:05" through the
                // zero padding below.
                AsteroidCanvas.textBuffer.append(seconds / 60);
                AsteroidCanvas.textBuffer.append(":");

                short remainder;
                if ((remainder = (short) (seconds % 60)) < 10) {
                    AsteroidCanvas.textBuffer.append("0");
                }

                AsteroidCanvas.textBuffer.append(remainder);
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[150]);
                AsteroidCanvas.textBuffer.append(" ");
                AsteroidCanvas.textBuffer.append(historyVisits[stage]);
                AsteroidCanvas.textBuffer.append("\n\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[146]);
                layoutItems();
                break;
            }

            case 12: {
                AsteroidCanvas.textBuffer.setLength(0);
                AsteroidCanvas.textBuffer.append(TextBank.texts[60]);
                AsteroidCanvas.textBuffer.append(": ");
                AsteroidCanvas.textBuffer.append(Game.currentLevel * 8 + (Game.currentStage + 1));
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[78]);
                AsteroidCanvas.textBuffer.append(" ");
                AsteroidCanvas.textBuffer.append(startScore);
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[151]);
                AsteroidCanvas.textBuffer.append(" ");
                AsteroidCanvas.textBuffer.append(startLives);
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[152]);
                AsteroidCanvas.textBuffer.append(" ");
                // Completion percent is unlocked entries, plus stat thresholds reached, plus 2 per
                // stage passed. With 3 unlocks, 5 thresholds and level 1 stage 2, that is 3 + 5 +
                // 10 * 2 = 28.
                short unlocked = countUnlocked();
                short total = unlocked;
                AsteroidCanvas.textBuffer.append(unlocked);
                AsteroidCanvas.textBuffer.append("/16");
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[153]);
                AsteroidCanvas.textBuffer.append(" ");
                short found = (short) (total + countStats());
                short percent = (short) (found + (Game.currentLevel * 8 + Game.currentStage) * 2);
                AsteroidCanvas.textBuffer.append(percent);
                AsteroidCanvas.textBuffer.append("%");
                layoutItems();
                break;
            }

            case 13: {
                AsteroidCanvas.textBuffer.setLength(0);
                AsteroidCanvas.textBuffer.append(TextBank.texts[78]);
                AsteroidCanvas.textBuffer.append(" ");
                AsteroidCanvas.textBuffer.append(Game.score);
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[148]);
                AsteroidCanvas.textBuffer.append(" ");
                AsteroidCanvas.textBuffer.append(computePercent());
                AsteroidCanvas.textBuffer.append("%");
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[73]);
                AsteroidCanvas.textBuffer.append(" ");
                short found = countStats();
                short total = found;
                // Thresholds reached as a share of 19, rounded down: 7 gives 36.
                AsteroidCanvas.textBuffer.append(found * 100 / 19);
                AsteroidCanvas.textBuffer.append("%");
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[152]);
                AsteroidCanvas.textBuffer.append(" ");
                short unlocked = countUnlocked();
                total = (short) (total + unlocked);
                AsteroidCanvas.textBuffer.append(unlocked);
                AsteroidCanvas.textBuffer.append("/16");
                AsteroidCanvas.textBuffer.append("\n\n");
                AsteroidCanvas.textBuffer.append(TextBank.texts[153]);
                AsteroidCanvas.textBuffer.append(" ");
                short percent = (short) (total + (Game.currentLevel * 8 + Game.currentStage) * 2);

                // At level 4 the completion percent gets one more point.
                if (Game.currentLevel == 4) {
                    percent++;
                }

                AsteroidCanvas.textBuffer.append(percent);
                AsteroidCanvas.textBuffer.append("%");
                layoutItems();
                break;
            }

            case 14:
                AsteroidCanvas.textBuffer.setLength(0);
                AsteroidCanvas.appendBuffer(AsteroidCanvas.textBuffer, messageBuffer);
                layoutItems();
                break;

            case 15: {
                // Results: item 0 appends the stage number to its text (flag 2). Rows 6 and 8 show
                // buffers that updateResults fills every frame.
                itemFlags[0] = 2;
                short stage;
                // Stage 8 is shown with the number of stage 7.
                if ((stage = Game.currentStage) == 8) {
                    stage--;
                }

                textBuffer = itemBuffers[0];
                textBuffer.setLength(0);
                textBuffer.append(" ");
                textBuffer.append(Game.currentLevel * 8 + (stage + 1));
                itemFlags[6] = 1;
                textBuffer = itemBuffers[6];
                textBuffer.setLength(0);
                itemFlags[8] = 1;
                textBuffer = itemBuffers[8];
                textBuffer.setLength(0);
                // The first count step of the tally comes after 1000 ms.
                phaseTimer = 1000;
                phaseCount = 0;
                phaseScore = 0;
                phaseBonus = 0;
                phase = 0;
                layoutItems();
                break;
            }

            case 16: {
                // The popup of text 89 is shown once per saved progress; bit 0x1000 of eventFlags
                // records it.
                if ((eventFlags & 0x1000) == 0) {
                    eventFlags |= 0x1000;
                    Game.popupType = 89;
                    Game.popupMode = 1;
                    Game.popupTimer = 300;
                }

                if (firstVisit) {
                    upgradeCounts[0] = 0;
                    upgradeCounts[1] = 0;
                    upgradeCounts[2] = 0;
                    coinsSpent = 0;
                    firstVisit = false;
                }

                // The row before the first stat row shows the free coins. The row after each stat
                // row holds its pending count, drawn from the buffer (1) and shifted right for an
                // icon (64).
                itemFlags[itemIndexMap[0] - 1] = 1;
                itemFlags[itemIndexMap[0] + 1] = 65;
                itemFlags[itemIndexMap[1] + 1] = 65;
                itemFlags[itemIndexMap[2] + 1] = 65;
                barRanges[0][0] = 1;
                barRanges[0][1] = 1;
                barRanges[1][0] = 1;
                barRanges[1][1] = 1;
                barRanges[2][0] = 1;
                barRanges[2][1] = 1;

                // Progress towards the next threshold of each stat
                short previous = 0;
                short next = 32767;
                short level = 1;

                // level starts at 1 and counts the thresholds reached. previous ends as the
                // highest reached and next as the lowest not reached, and 32767 entries are
                // skipped. With thresholds 10, 20 and 30 and a stat of 25: level 3, previous 20,
                // next 30, giving a bar of 5/10.
                for (short i = 0; i < 9; i++) {
                    if (weaponThresholds[i] != 32767) {
                        if (weaponThresholds[i] <= currentStats[0]) {
                            if (weaponThresholds[i] > previous) {
                                previous = weaponThresholds[i];
                            }

                            level++;
                        }

                        if (weaponThresholds[i] > currentStats[0] && weaponThresholds[i] < next) {
                            next = weaponThresholds[i];
                        }
                    }
                }

                // When every threshold is reached, next stays 32767 and the bar keeps its full {1,
                // 1}.
                if (next != 32767) {
                    barRanges[0][0] = (short) (currentStats[0] - previous);
                    barRanges[0][1] = (short) (next - previous);
                }

                textBuffer = itemBuffers[itemIndexMap[0]];
                textBuffer.setLength(0);
                textBuffer.append(TextBank.texts[96]);
                textBuffer.append(" ");
                textBuffer.append(level);
                textBuffer.append("/9");

                previous = 0;
                next = 32767;
                level = 1;

                for (short i = 0; i < 9; i++) {
                    if (systemThresholds[i] != 32767) {
                        if (systemThresholds[i] <= currentStats[1]) {
                            if (systemThresholds[i] > previous) {
                                previous = systemThresholds[i];
                            }

                            level++;
                        }

                        if (systemThresholds[i] > currentStats[1] && systemThresholds[i] < next) {
                            next = systemThresholds[i];
                        }
                    }
                }

                if (next != 32767) {
                    barRanges[1][0] = (short) (currentStats[1] - previous);
                    barRanges[1][1] = (short) (next - previous);
                }

                textBuffer = itemBuffers[itemIndexMap[1]];
                textBuffer.setLength(0);
                textBuffer.append(TextBank.texts[96]);
                textBuffer.append(" ");
                textBuffer.append(level);
                textBuffer.append("/8");

                // step ends at the first entry from 1 whose threshold exceeds the stat. lower is
                // read from step - 1 only from step 2 on, because entry 0 holds 32767. With
                // thresholds 10, 25, 40 and 60 and a stat of 30: step 3 and a bar of 5/15. If none
                // exceeds the stat, step ends at 5 and the bar stays full.
                short lower = 0;
                short step;
                for (step = 1; step < 5; step++) {
                    if (step > 1) {
                        lower = shipThresholds[step - 1];
                    }

                    short upper = shipThresholds[step];
                    if (shipThresholds[step] > currentStats[2]) {
                        barRanges[2][0] = (short) (currentStats[2] - lower);
                        barRanges[2][1] = (short) (upper - lower);
                        break;
                    }
                }

                textBuffer = itemBuffers[itemIndexMap[2]];
                textBuffer.setLength(0);
                textBuffer.append(TextBank.texts[96]);
                textBuffer.append(" ");
                textBuffer.append(step);
                textBuffer.append("/5");
                layoutItems();
                break;
            }

            case 17:
                if ((eventFlags & 0x2000) == 0) {
                    eventFlags |= 0x2000;
                    Game.popupType = 90;
                    Game.popupMode = 1;
                    Game.popupTimer = 300;
                }

                // The third loadout row is disabled until weapon threshold 5 is reached.
                if (weaponThresholds[5] > currentStats[0]) {
                    itemFlags[2] = 8;
                }

                layoutItems();
                break;

            case 18:
                // Each unreached threshold among entries 1 to 4 removes one option from the end of
                // item 0's list, so locked options cannot be scrolled to.
                if (weaponThresholds[1] > currentStats[0]) {
                    itemMax[0]--;
                }

                if (weaponThresholds[2] > currentStats[0]) {
                    itemMax[0]--;
                }

                if (weaponThresholds[3] > currentStats[0]) {
                    itemMax[0]--;
                }

                if (weaponThresholds[4] > currentStats[0]) {
                    itemMax[0]--;
                }

                layoutItems();
                break;

            case 19:
                if (systemThresholds[3] > currentStats[1]) {
                    itemFlags[1] = 8;
                }

                layoutItems();
                break;

            case 20:
                if (weaponThresholds[5] > currentStats[0]) {
                    itemMax[0]--;
                }

                if (weaponThresholds[6] > currentStats[0]) {
                    itemMax[0]--;
                }

                if (weaponThresholds[7] > currentStats[0]) {
                    itemMax[0]--;
                }

                if (weaponThresholds[8] > currentStats[0]) {
                    itemMax[0]--;
                }

                layoutItems();
                break;

            case 21:
                // Keeps the ship type in use on entry and preselects it. Confirm compares against
                // it to detect a downgrade.
                cursorIndex = Game.shipType;
                if (shipThresholds[1] > currentStats[2]) {
                    itemMax[0]--;
                }

                if (shipThresholds[2] > currentStats[2]) {
                    itemMax[0]--;
                }

                if (shipThresholds[3] > currentStats[2]) {
                    itemMax[0]--;
                }

                if (shipThresholds[4] > currentStats[2]) {
                    itemMax[0]--;
                }

                itemValue[0] = (short) cursorIndex;
                layoutItems();
                break;

            case 22:
                if (systemThresholds[1] > currentStats[1]) {
                    itemMax[0]--;
                }

                if (systemThresholds[2] > currentStats[1]) {
                    itemMax[0]--;
                }

                layoutItems();
                break;

            case 23:
                if (systemThresholds[3] > currentStats[1]) {
                    itemMax[0]--;
                }

                if (systemThresholds[4] > currentStats[1]) {
                    itemMax[0]--;
                }

                if (systemThresholds[5] > currentStats[1]) {
                    itemMax[0]--;
                }

                layoutItems();
                break;

            case 24:
                if (systemThresholds[7] > currentStats[1]) {
                    itemMax[0]--;
                }

                if (systemThresholds[8] > currentStats[1]) {
                    itemMax[0]--;
                }

                layoutItems();
                break;

            case 25:
                // Any popup left open is closed on entering the gallery.
                Game.popupMode = 0;
                Game.popupTimer = 0;
                itemFlags[0] = 1;
                cursorIndex = -1;

                // Start on the newest unlocked entry, else on the first unlocked one
                for (short i = 0; i < 16; i++) {
                    if ((unlockedBits & 1 << i) != 0) {
                        if (cursorIndex < 0) {
                            cursorIndex = i;
                        }

                        if ((prevUnlockedBits & 1 << i) == 0) {
                            cursorIndex = i;
                            break;
                        }
                    }
                }

                if (cursorIndex < 0) {
                    cursorIndex = 0;
                }

                // When the gallery is opened after an unlock message, it shows a single soft key,
                // action 2. The pageState check below then sets the right action to 0.
                if (lastScreen == 25) {
                    pageState = 1;
                    itemActions[0] = 2;
                }

                textBuffer = AsteroidCanvas.textBuffer;
                textBuffer.setLength(0);
                textBuffer.append(TextBank.texts[161]);
                drawText(textBuffer);
                layoutItems();
                break;

            case 26: {
                // Reads the current toggles back from upgradeFlags. Row 7 shows bonusLevel
                // instead, and row 9 maps to bit 0x100 while row 8 maps to 0x80.
                short option = itemIndexMap[3];
                itemValue[option] = (Game.upgradeFlags & 8) != 0 ? (short) 1 : (short) 0;
                option = itemIndexMap[4];
                itemValue[option] = (Game.upgradeFlags & 0x10) != 0 ? (short) 1 : (short) 0;
                option = itemIndexMap[5];
                itemValue[option] = (Game.upgradeFlags & 0x20) != 0 ? (short) 1 : (short) 0;
                option = itemIndexMap[6];
                itemValue[option] = (Game.upgradeFlags & 0x40) != 0 ? (short) 1 : (short) 0;
                option = itemIndexMap[7];
                itemValue[option] = bonusLevel;
                itemFlags[option] = 32;
                option = itemIndexMap[9];
                itemValue[option] = (Game.upgradeFlags & 0x100) != 0 ? (short) 1 : (short) 0;
                option = itemIndexMap[8];
                itemValue[option] = (Game.upgradeFlags & 0x80) != 0 ? (short) 1 : (short) 0;
                layoutItems();
                break;
            }

            case 27:
            case 28:
            case 29:
            case 30:
                layoutItems();
                break;

            default:
                break;
        }

        // Wrapped only now, after the setup above has had the chance to rewrite the header text.
        if (headerId >= 0) {
            drawText(AsteroidCanvas.textBuffer);
        }

        if (arg >= 0) {
            selectIndex(arg);
        } else {
            selectedIndex = -1;
        }

        // Layouts with exactly one soft-key entry get right action 0.
        if (pageState == 1) {
            itemActions[1] = 0;
        }

        AsteroidCanvas.updateInputMask(-1);
        System.gc();
        // Screen 31 closes itself after 5000 ms: update counts the timer down and then raises the
        // back bit.
        if (screenId == 31) {
            splashTimer = 5000;
        }

        AsteroidCanvas.repaintPending = true;
    }

    /**
     * Runs one frame of the menus. While no popup blocks input, it handles typed codes, name
     * entry, the row animation, scrolling, left/right value changes, up/down selection, then
     * confirm and back for each screen, and sets the soft keys. Otherwise it routes input to the
     * open popup. The input bits it reads: digits 1 << 0 to 1 << 9, up 0x400, down 0x800, left
     * 0x1000, right 0x2000, confirm 0x4000 or 0x20000, back 0x40000.
     */
    public static void update() {
        if (screenId == 30) {
            AsteroidCanvas.keyRemapDisabled = true;
            AsteroidCanvas.gameActionDisabled = true;
            AsteroidCanvas.fireDisabled = false;
        } else {
            AsteroidCanvas.keyRemapDisabled = false;
            AsteroidCanvas.gameActionDisabled = false;
            AsteroidCanvas.fireDisabled = false;
        }

        // Restarts menu music when the sound manager is idle, except on exit screen 5. This
        // happens in menu state 2 or while stateFlags bit 1 or 2 is set.
        if (!SoundManager.isBusy() && screenId != 5
                && (AsteroidCanvas.gameState == 2 || (Game.stateFlags & 3) != 0)) {
            restartMusic();
        }

        // Menu input runs when the game is paused off the gallery, or when no popup is open. The
        // && binds first, so a popup over a paused game blocks input only on screen 25.
        if ((Game.stateFlags & 1) != 0 && screenId != 25 || Game.popupMode == 0) {
            // Secret digit codes typed on the about pages
            if (screenId == 4) {
                // Digits are collected only after bit 0x10000 starts a code and while that bit is
                // no longer held. Once six are in, they are read as a decimal number: 1, 2, 3, 4,
                // 5, 6 gives 123456.
                if (enteredDigits >= 0 && (AsteroidCanvas.inputState & 0x10000) == 0) {
                    if (enteredDigits >= digitBuffer.length) {
                        int code = 0;
                        int factor = 1;

                        for (int i = digitBuffer.length - 1; i >= 0; i--) {
                            code += digitBuffer[i] * factor;
                            factor *= 10;
                        }

                        switch (code) {
                            // The first code deletes the record store and resets the high scores.
                            // The second sets hasSavedGame and opens screen 32. Both flash the
                            // screen white.
                            case 782233:
                                try {
                                    RecordStore.deleteRecordStore("SaveGames");
                                } catch (Exception ignored) {
                                }

                                resetHighScores();
                                fadeTimer = 250;
                                break;
                            case 886200:
                                hasSavedGame = true;
                                enterScreen((short) 32, (short) 0);
                                fadeTimer = 250;
                                break;
                            default:
                                break;
                        }

                        // Any six-digit code ends the attempt, and a new one needs 0x10000 again.
                        enteredDigits = -1;
                    } else {
                        for (int i = 0; i < 10; i++) {
                            if ((AsteroidCanvas.inputState & 1 << i) != 0) {
                                // Each digit bit is masked once it is read, so a held key counts
                                // as one digit.
                                AsteroidCanvas.updateInputMask(1 << i);
                                digitBuffer[enteredDigits++] = i;
                            }
                        }
                    }
                } else if ((AsteroidCanvas.inputState & 0x10000) != 0) {
                    enteredDigits = 0;
                    AsteroidCanvas.updateInputMask(-1);
                }
            }

            switch (screenId) {
                case 28:
                    drawHighScores(null);
                    break;

                case 30:
                    updateNameEntry();
                    break;

                default:
                    break;
            }

            animateItems();
            switch (screenId) {
                case 16:
                    // On the stat rows, held left and right change the pending upgrade at the pace
                    // AsteroidCanvas.allowKeyRepeat allows. On row 3, the confirm row, this block
                    // does nothing.
                    if (selectedIndex == 3) {
                        break;
                    }

                    if ((AsteroidCanvas.inputState & 0x3000) == 0) {
                        AsteroidCanvas.allowKeyRepeat(-999);
                        break;
                    }

                    if ((AsteroidCanvas.inputState & 0x1000) != 0 && AsteroidCanvas.allowKeyRepeat(16)) {
                        decreaseUpgrade();
                        break;
                    }

                    if ((AsteroidCanvas.inputState & 0x2000) != 0 && AsteroidCanvas.allowKeyRepeat(64)) {
                        increaseUpgrade();
                    }
                    break;

                case 25:
                    updateGallery();
                    break;

                default:
                    break;
            }

            // Up and down scroll the wrapped text here. The same bits also reach the selection
            // code below.
            if (headerId >= 0) {
                if ((AsteroidCanvas.inputState & 0x400) != 0) {
                    scrollList(-1);
                } else if ((AsteroidCanvas.inputState & 0x800) != 0) {
                    scrollList(1);
                }
            }

            // When a focus item exists, left and right change it instead of the selected row, and
            // the selected row's currentValue is left alone.
            short item = selectedIndex;
            short value = currentValue;
            short max = maxValue;
            if (focusItem >= 0) {
                item = focusItem;
                value = itemValue[focusItem];
                max = itemMax[focusItem];
            }

            switch (screenId) {
                case 31:
                    splashTimer = (int) (splashTimer - AsteroidCanvas.frameDelta);
                    if (splashTimer <= 0) {
                        AsteroidCanvas.inputState |= 0x40000;
                    }
                    break;

                default:
                    break;
            }

            boolean handled = false;
            // Left steps back and wraps: with 3 options, value 0 becomes 2. Items with one option
            // or none ignore left and right.
            if ((AsteroidCanvas.inputState & 0x1000) != 0 && max > 1) {
                short newValue;
                if (value > 0) {
                    newValue = (short) (value - 1);
                } else {
                    newValue = (short) (max - 1);
                }

                updateItem(item, newValue);
                if (focusItem < 0) {
                    currentValue = newValue;
                }
            } else if ((AsteroidCanvas.inputState & 0x2000) != 0 && max > 1) {
                short newValue;
                if (value < max - 1) {
                    newValue = (short) (value + 1);
                } else {
                    newValue = 0;
                }

                updateItem(item, newValue);
                if (focusItem < 0) {
                    currentValue = newValue;
                }
            } else if ((AsteroidCanvas.inputState & 0x400) != 0 && selectedIndex != -1) {
                // Up moves to the previous position, wrapping to the last. It skips positions
                // flagged hidden (4) or disabled (8) and the focus item, so at least one other
                // position must be eligible.
                do {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = (short) (visibleCount - 1);
                    }
                } while ((itemFlags[selectedIndex] & 4) != 0 || (itemFlags[selectedIndex] & 8) != 0
                        || selectedIndex == focusItem);

                selectIndex(selectedIndex);
            } else if ((AsteroidCanvas.inputState & 0x800) != 0 && selectedIndex != -1) {
                do {
                    if (selectedIndex < visibleCount - 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                } while ((itemFlags[selectedIndex] & 4) != 0 || (itemFlags[selectedIndex] & 8) != 0
                        || selectedIndex == focusItem);

                selectIndex(selectedIndex);
            } else {
                // A block that runs at most once: handled becomes true on entry, so confirm is
                // handled once per frame even though it is written as a loop.
                while ((AsteroidCanvas.inputState & 0x24000) != 0 && !handled) {
                    handled = true;
                    switch (screenId) {
                        case 0:
                            // "Yes" turns on bits 2 and 4 when both are off, and "no" clears bits
                            // 1, 2 and 4. The choice is saved before the main menu opens.
                            if (itemValue[itemIndexMap[0]] == 1) {
                                if ((AsteroidCanvas.soundFlags & 6) == 0) {
                                    AsteroidCanvas.soundFlags |= 6;
                                }
                            } else {
                                AsteroidCanvas.soundFlags &= ~7;
                            }

                            saveGame();
                            enterScreen((short) 1, (short) 0);
                            break;

                        case 1:
                            // Sub-screens return to this main-menu row through lastScreen and
                            // lastArg.
                            lastScreen = 1;
                            lastArg = selectedIndex;
                            switch (selectedIndex) {
                                case 0:
                                    Game.currentLevel = 0;
                                    Game.currentStage = 0;
                                    // A new game from the menu zeroes the pending upgrades on the
                                    // next upgrade screen.
                                    firstVisit = true;
                                    enterScreen((short) 10, (short) 1);
                                    break;
                                case 1:
                                    enterScreen((short) 27, (short) 0);
                                    break;
                                case 2:
                                    enterScreen((short) 25, (short) 0);
                                    break;
                                case 3:
                                    enterScreen((short) 2, (short) 0);
                                    break;
                                case 4:
                                    // Without sound the options screen opens on item 2.
                                    if (AsteroidCanvas.soundEnabled) {
                                        enterScreen((short) 3, (short) 0);
                                    } else {
                                        enterScreen((short) 3, (short) 2);
                                    }
                                    break;
                                case 5:
                                    enterScreen((short) 4, (short) 0);
                                    break;
                                case 6:
                                    enterScreen((short) 6, (short) 1);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 3:
                            // Rows with options cycle forward on confirm. Row 5 opens reset
                            // confirmation screen 7, and row 6 opens screen 26.
                            if (maxValue > 0) {
                                if (currentValue < maxValue - 1) {
                                    currentValue++;
                                } else {
                                    currentValue = 0;
                                }

                                updateItem(selectedIndex, currentValue);
                            } else if (selectedIndex == 5) {
                                enterScreen((short) 7, (short) 1);
                            } else if (selectedIndex == 6) {
                                enterScreen((short) 26, (short) 0);
                            }
                            break;

                        case 6:
                            switch (selectedIndex) {
                                case 0:
                                    // With Game.hudFlags bit 1 set, the first choice opens screen
                                    // 31. Otherwise it switches to exit splash state 5.
                                    if ((Game.hudFlags & 1) != 0) {
                                        continueGame = true;
                                        enterScreen((short) 31, (short) 0);
                                    } else {
                                        splashTimer = 0;
                                        splashIndex = -1;
                                        AsteroidCanvas.gameState = 5;
                                    }
                                    break;
                                case 1:
                                    AsteroidCanvas.inputState |= 0x40000;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 7:
                            if (selectedIndex == 0) {
                                // Reset is confirmed only on row 0. Both rows return to the
                                // options screen with the reset row selected.
                                resetProgress();
                                pendingRefresh = true;
                            }

                            enterScreen((short) 3, (short) 5);
                            break;

                        case 8:
                            lastScreen = 8;
                            lastArg = selectedIndex;
                            switch (selectedIndex) {
                                case 0:
                                    AsteroidCanvas.inputState |= 0x40000;
                                    break;
                                case 1:
                                    enterScreen((short) 25, (short) 0);
                                    break;
                                case 2:
                                    enterScreen((short) 2, (short) 0);
                                    break;
                                case 3:
                                    if (AsteroidCanvas.soundEnabled) {
                                        enterScreen((short) 3, (short) 0);
                                    } else {
                                        enterScreen((short) 3, (short) 2);
                                    }
                                    break;
                                case 4:
                                    enterScreen((short) 9, (short) 1);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 9:
                            switch (selectedIndex) {
                                case 0:
                                    quitToMenu();
                                    break;
                                case 1:
                                    AsteroidCanvas.inputState |= 0x40000;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 10:
                            // The picker gives the level and the row the stage. At or past the
                            // saved point, the full start state is restored, and stage 0 of level
                            // 0 starts at once while others show summary 12 first. An earlier
                            // stage loads only its loadout and shows replay summary 11.
                            if (selectedIndex >= 1) {
                                Game.hudFlags &= ~2;
                                Game.currentLevel = itemValue[itemIndexMap[0]];
                                Game.currentStage = (short) (selectedIndex - 1);

                                if (Game.currentLevel >= saveRow && Game.currentStage >= saveCol) {
                                    restoreStage();

                                    if (Game.currentLevel == 0 && Game.currentStage == 0) {
                                        Game.stateFlags &= ~0x20;
                                        startGame();
                                    } else {
                                        enterScreen((short) 12, (short) -1);
                                    }
                                } else {
                                    restoreLoadout();
                                    enterScreen((short) 11, (short) -1);
                                }
                            }
                            break;

                        case 11:
                            // Bit 0x20 marks a replay, which starts from a score of 0, 3 lives and
                            // no coins. finishResults and gameOver check the bit and leave the
                            // saved progress alone.
                            Game.stateFlags |= 0x20;
                            Game.score = 0;
                            Game.livesRemaining = 3;
                            Game.coins = 0;
                            startGame();
                            break;

                        case 12:
                            Game.stateFlags &= ~0x20;

                            // While a run is in progress (bit 1 clear), a pending upgrade screen
                            // (2) or loadout screen (4) comes before play. stateFlags bit 2 is set
                            // so those screens return here.
                            if ((progressFlags & 1) == 0) {
                                if ((progressFlags & 2) != 0) {
                                    Game.stateFlags |= 2;
                                    enterScreen((short) 16, (short) 0);
                                    break;
                                }

                                if ((progressFlags & 4) != 0) {
                                    Game.stateFlags |= 2;
                                    enterScreen((short) 17, (short) 0);
                                    break;
                                }
                            }

                            startGame();
                            break;

                        case 13:
                            checkHighScore();
                            break;

                        case 14:
                            enterScreen(lastScreen, lastArg);
                            break;

                        case 15:
                            // The first confirm skips the tally to phase 3 with a 2000 ms wait. A
                            // confirm in phase 3 finishes at once.
                            if (phase < 3) {
                                phase = 3;
                                phaseTimer = 2000;
                                phaseBonus = 0;
                            } else {
                                AsteroidCanvas.updateInputMask(-1);
                                finishResults();
                            }
                            break;

                        case 16:
                            if (selectedIndex == 3) {
                                confirmUpgrades();
                            } else {
                                increaseUpgrade();
                            }
                            break;

                        case 17:
                            switch (selectedIndex) {
                                case 0:
                                    // Game.slotGroup tells the equipment sub-screen and showResult
                                    // which slot group they edit.
                                    Game.slotGroup = 0;
                                    enterScreen((short) 18, (short) 0);
                                    break;
                                case 1:
                                    Game.slotGroup = 1;
                                    enterScreen((short) 19, (short) 0);
                                    break;
                                case 2:
                                    Game.slotGroup = 2;
                                    enterScreen((short) 20, (short) 0);
                                    break;
                                case 3:
                                    enterScreen((short) 21, (short) 0);
                                    break;
                                case 4:
                                    startNextLevel();
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 18:
                        case 20:
                            // Left action 0, set by showResult, means the choice cannot be
                            // equipped, so only the description is refreshed.
                            if (itemActions[0] != 0) {
                                Game.toggleSlot(Game.shipType, Game.slotGroup, itemValue[0]);
                            }
                            showResult();
                            break;

                        case 19:
                            switch (selectedIndex) {
                                case 0:
                                    enterScreen((short) 22, (short) 0);
                                    break;
                                case 1:
                                    enterScreen((short) 23, (short) 0);
                                    break;
                                case 2:
                                    enterScreen((short) 24, (short) 0);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 21:
                            Game.shipType = itemValue[0];
                            // Choosing a lower ship type than the one in use on entry clears all
                            // slots and shows message 99 before returning to this screen.
                            if (cursorIndex > Game.shipType) {
                                Game.resetSlots();
                                lastScreen = 21;
                                lastArg = 0;
                                messageBuffer.setLength(0);
                                messageBuffer.append(TextBank.texts[99]);
                                enterScreen((short) 14, (short) -1);
                            } else {
                                showResult();
                            }
                            break;

                        case 22:
                        case 23:
                        case 24:
                            if (itemActions[0] != 0) {
                                // Screens 22 to 24 each cover three entries of the system list,
                                // offset by 3 per screen.
                                Game.toggleSlot(Game.shipType, Game.slotGroup,
                                        itemValue[0] + (screenId - 22) * 3);
                            }
                            showResult();
                            break;

                        case 25:
                            // The gallery reacts to confirm only when opened after an unlock
                            // message. Bit 0x4000 is masked together with 0x20000 (147456 =
                            // 0x24000), because updateGallery uses it to open popups. The other
                            // confirm bit closes the gallery.
                            if (lastScreen == 25) {
                                if ((AsteroidCanvas.inputState & 0x4000) != 0) {
                                    AsteroidCanvas.updateInputMask(147456);
                                } else {
                                    closeGallery();
                                }
                            }
                            break;

                        case 26:
                            switch (selectedIndex) {
                                case 0:
                                    // Rows 0 to 2 set upgradeFlags bits 1, 2 and 4 with a white
                                    // flash. Leaving with back applies them.
                                    Game.upgradeFlags |= 1;
                                    fadeTimer = 250;
                                    break;
                                case 1:
                                    Game.upgradeFlags |= 2;
                                    fadeTimer = 250;
                                    break;
                                case 2:
                                    Game.upgradeFlags |= 4;
                                    fadeTimer = 250;
                                    break;
                                default:
                                    break;
                            }

                            if (maxValue > 0) {
                                if (currentValue < maxValue - 1) {
                                    currentValue++;
                                } else {
                                    currentValue = 0;
                                }

                                updateItem(selectedIndex, currentValue);
                            }
                            break;

                        case 27:
                            switch (selectedIndex) {
                                case 0:
                                    scoreScroll = 0;
                                    enterScreen((short) 28, (short) -1);
                                    break;
                                case 1:
                                    enterScreen((short) 29, (short) 1);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 29:
                            switch (selectedIndex) {
                                case 0:
                                    resetHighScores();
                                    saveGame();
                                    enterScreen((short) 27, (short) 1);
                                    break;
                                case 1:
                                    AsteroidCanvas.inputState |= 0x40000;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 32:
                            enterScreen((short) 3, (short) 6);
                            break;

                        default:
                            break;
                    }
                }
            }

            // Back for each screen: mostly the parent screen with the row that led here.
            if ((AsteroidCanvas.inputState & 0x40000) != 0) {
                switch (screenId) {
                    case 1:
                        enterScreen((short) 6, (short) 1);
                        break;
                    case 2:
                    case 4:
                        enterScreen(lastScreen, lastArg);
                        break;
                    case 3:
                        // Options are saved on leaving only if something changed.
                        if (pendingRefresh) {
                            saveGame();
                            pendingRefresh = false;
                        }

                        enterScreen(lastScreen, lastArg);
                        break;
                    case 6:
                        enterScreen((short) 1, (short) 6);
                        break;
                    case 7:
                        enterScreen((short) 3, (short) 5);
                        break;
                    case 8:
                        // Resuming clears the pause. Pauses taken on results screens (stateFlags
                        // bit 2) return to the saved screen; otherwise the music stops as play
                        // resumes.
                        Game.stateFlags &= ~1;
                        if ((Game.stateFlags & 2) != 0) {
                            enterScreen(savedScreen, savedArg);
                            break;
                        }

                        SoundManager.stopMusic();
                        break;
                    case 9:
                        enterScreen((short) 8, (short) 4);
                        break;
                    case 10:
                        enterScreen((short) 1, (short) 0);
                        break;
                    case 11:
                    case 12:
                        enterScreen((short) 10, (short) (1 + Game.currentStage));
                        break;
                    case 15:
                    case 16:
                    case 17:
                        // Back on the results and upgrade screens pauses, and remembers where to
                        // come back to.
                        savedScreen = screenId;
                        savedArg = selectedIndex;
                        Game.stateFlags |= 1;
                        AsteroidCanvas.updateInputMask(-1);
                        enterScreen((short) 8, (short) 0);
                        break;
                    case 18:
                        // Leaving the weapon screen with no weapon equipped shows message 100 and
                        // returns to it.
                        if (Game.slotCostTotal(0) == 0) {
                            lastScreen = 18;
                            lastArg = 0;
                            messageBuffer.setLength(0);
                            messageBuffer.append(TextBank.texts[100]);
                            enterScreen((short) 14, (short) -1);
                            break;
                        }

                        enterScreen((short) 17, (short) (screenId - 18));
                        break;
                    case 19:
                    case 20:
                        enterScreen((short) 17, (short) (screenId - 18));
                        break;
                    case 21:
                        enterScreen((short) 17, (short) 3);
                        break;
                    case 22:
                    case 23:
                    case 24:
                        enterScreen((short) 19, (short) (screenId - 22));
                        break;
                    case 25:
                        if (lastScreen != 25) {
                            enterScreen(lastScreen, lastArg);
                        }
                        break;
                    case 26:
                        // Applies the flags set on this screen. Bit 1 copies the loadout of the
                        // saved stage into every later slot up to 32 and clears their results.
                        // Bits 2 and 0x100 raise all stats to their maximum, and 0x100 also sets
                        // bonusLevel 5. Bit 4 unlocks all 16 gallery entries (65535 is 16
                        // one-bits).
                        if ((Game.upgradeFlags & 1) != 0) {
                            // Each slot copies from the one before it, so the saved stage's
                            // loadout spreads forward slot by slot.
                            for (int stage = saveRow * 8 + saveCol + 1; stage < 33; stage++) {
                                historyShip[stage] = historyShip[stage - 1];

                                for (int i = 0; i < 3; i++) {
                                    historyWeapons[stage][i] = historyWeapons[stage - 1][i];
                                }

                                for (int i = 0; i < 3; i++) {
                                    historySecondaries[stage][i] = historySecondaries[stage - 1][i];
                                }

                                for (int i = 0; i < 2; i++) {
                                    historySpecials[stage][i] = historySpecials[stage - 1][i];
                                }

                                historyBestScore[stage] = 0;
                                historyRescuedPercent[stage] = 0;
                                historyRescued[stage] = 0;
                                historyBestTime[stage] = 0;
                                historyVisits[stage] = 0;
                            }
                        }

                        if ((Game.upgradeFlags & 2) != 0) {
                            currentStats[0] = maxStats[0];
                            currentStats[1] = maxStats[1];
                            currentStats[2] = maxStats[2];
                        }

                        if ((Game.upgradeFlags & 0x100) != 0) {
                            bonusLevel = 5;
                            currentStats[0] = maxStats[0];
                            currentStats[1] = maxStats[1];
                            currentStats[2] = maxStats[2];
                        }

                        if ((Game.upgradeFlags & 4) != 0) {
                            unlockedBits = 65535;
                        }

                        enterScreen((short) 3, (short) 6);
                        break;
                    case 27:
                        enterScreen((short) 1, (short) 1);
                        break;
                    case 28:
                        enterScreen((short) 27, (short) 0);
                        break;
                    case 29:
                        enterScreen((short) 27, (short) 1);
                        break;
                    case 31:
                        splashTimer = 0;
                        splashIndex = -1;
                        AsteroidCanvas.gameState = 5;
                        // Leaving screen 31 starts the exit splash and clears hasSavedGame.
                        hasSavedGame = false;
                        break;
                    default:
                        break;
                }
            }

            // After handling, the navigation, confirm and back bits (412672 = 0x64C00) are passed
            // to updateInputMask. Left and right (0x3000) follow too, except on screen 16, whose
            // held-key repeat reads them next frame.
            AsteroidCanvas.updateInputMask(412672);
            if (screenId != 16) {
                AsteroidCanvas.updateInputMask(12288);
            }

            if (pageState >= 0) {
                AsteroidCanvas.setSoftKeys(itemActions[0], itemActions[1]);
            }
            return;
        }

        // A popup is open over the menu
        AsteroidCanvas.repaintPending = true;
        // Mode 2 is an open popup that takes input. The close keys are confirm, plus back when
        // softKeyLayout is 1 or on the gallery. Closing needs Game.popupFinished, or back, and
        // moves to mode 3 for 200 ms.
        if (Game.popupMode == 2) {
            int closeMask = 16384;
            if (AsteroidCanvas.softKeyLayout == 1) {
                closeMask = 0x4000 | 0x20000;
            } else if (screenId == 25) {
                closeMask = 0x4000 | 0x40000;
            }

            if ((AsteroidCanvas.inputState & closeMask) != 0) {
                if (Game.popupFinished || (AsteroidCanvas.inputState & 0x40000) != 0) {
                    Game.popupMode = 3;
                    Game.popupTimer = 200;
                    if (screenId == 25) {
                        clearLines();
                    }

                    // A popup opened from the gallery after an unlock message restores that
                    // screen's single soft key.
                    if (lastScreen == 25) {
                        itemActions[0] = 2;
                        itemActions[1] = -1;
                    }
                }

                AsteroidCanvas.updateInputMask(closeMask);
                return;
            }

            if ((AsteroidCanvas.inputState & 0x800) != 0) {
                AsteroidCanvas.updateInputMask(2048);
                // Scrolls the popup text without going past the last start that still fills
                // Game.popupVisibleLines lines.
                if (scrollOffset < lineCount - Game.popupVisibleLines) {
                    scrollOffset++;
                    return;
                }
            } else if ((AsteroidCanvas.inputState & 0x400) != 0) {
                AsteroidCanvas.updateInputMask(1024);
                if (scrollOffset > 0) {
                    scrollOffset--;
                    return;
                }
            } else if ((AsteroidCanvas.inputState & 0x40000) != 0) {
                AsteroidCanvas.updateInputMask(262144);
                // Back during play pauses the game and remembers the current screen for resuming.
                if (AsteroidCanvas.gameState == 4) {
                    savedScreen = screenId;
                    savedArg = selectedIndex;
                    pauseGame();
                }
            }
        }
    }

    /**
     * Draws a menu frame. The background is one of: a white flash while fadeTimer runs, a black
     * fill for screens without items, the drifting starfield and game layers, or nothing while a
     * game is running behind the menu. The rows, per-screen extras and any popup come on top, and
     * with Game.hudFlags bit 1 set a label blinks at the top right.
     */
    public static void paint(Graphics graphics) {
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        if (fadeTimer > 0) {
            // 67 ms per frame; the flash stays on until fadeTimer reaches 0.
            fadeTimer -= 67;
            if (fadeTimer < 0) {
                fadeTimer = 0;
            }

            graphics.setColor(16777215);
            graphics.fillRect(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        } else if (AsteroidCanvas.gameState != 4) {
            if (itemTotal == 0 && screenId != 28 && screenId != 30 && screenId != 14) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            } else {
                bgOffsetX++;
                bgOffsetY++;
                // Both offsets wrap before indexing. X is read at >> 3 and Y at >> 2, so they wrap
                // at table length * 8 and * 4.
                if (bgOffsetX >> 3 >= AsteroidCanvas.sineTable.length) {
                    bgOffsetX -= AsteroidCanvas.sineTable.length << 3;
                }

                if (bgOffsetY >> 2 >= AsteroidCanvas.sineTable.length) {
                    bgOffsetY -= AsteroidCanvas.sineTable.length << 2;
                }

                // The view drifts by a sine step in X and a cosine step in Y, each scaled down by
                // 32, so the starfield moves in a slow loop.
                Game.viewX += AsteroidCanvas.sineTable[bgOffsetX >> 3] >> 5;
                Game.viewY += AsteroidCanvas.cosineTable[bgOffsetY >> 2] >> 5;
                Game.wrapView();
                Game.drawStarfield(graphics);
                Game.drawLayer(graphics, 0);
                Game.drawEntities(graphics);
                Game.drawLayer(graphics, 1);
            }
        } else if (backgroundCleared || screenId == 2 || screenId == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            backgroundCleared = false;
        }

        drawItems(graphics);
        switch (screenId) {
            case 28:
                drawHighScores(graphics);
                break;
            case 30:
                drawNameEntry(graphics);
                break;
            default:
                break;
        }

        if (((Game.stateFlags & 1) == 0 || screenId == 25) && Game.popupMode != 0) {
            Game.drawPopup(graphics);
        }

        if ((Game.hudFlags & 1) != 0 && (AsteroidCanvas.frameTick & 4) != 0) {
            int labelY = 2;
            if (screenId == 1) {
                // On the main menu the label follows the logo sliding in. At progress 256 it sits
                // at y 0, and at 0 it is 31 pixels down, the logo's height.
                int progress = itemX[0] >> 8;
                labelY = ((-spriteRects[4][3] << 8) * progress >> 16) + spriteRects[4][3];
            }

            graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            graphics.setColor(0);
            int labelWidth = 2 + AsteroidCanvas.measureText(TextBank.texts[23], 3);
            graphics.fillRect(AsteroidCanvas.canvasWidth - labelWidth - 1, labelY - 1, labelWidth,
                    AsteroidCanvas.glyphHeights[3] + 2);
            AsteroidCanvas.drawTextString(graphics, TextBank.texts[23], AsteroidCanvas.canvasWidth - 2, labelY, 24,
                    16777215, 3, true);
        }
    }

    /**
     * Sets the row metrics and the starting slide state for the current screen. Each row starts at
     * progress 65536; later rows start 32768 or 16384 further on, or at the same point on screens
     * 3, 26, 15 and 25, so they arrive in turn or together. Rows slide in from the right unless
     * noted.
     */
    public static void layoutItems() {
        int progress = 65536;
        topMargin = 16;
        itemWidth = 208;
        itemHeight = 16;
        itemGap = 4;
        itemSpan = 4;
        centerY = AsteroidCanvas.canvasHeight >> 1;
        switch (screenId) {
            case 0:
            case 11:
            case 12:
            case 13:
                itemHeight = 20;
                itemGap = 4;
                // Screens 0 and 11 to 13 animate every item, selectable or not. itemGap is set to
                // 0 after the loop, so the list is stacked without gaps.
                itemCount = itemTotal;
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                    progress += 32768;
                }
                itemGap = 0;
                return;
            case 1:
            case 8:
                itemCount = visibleCount;
                itemHeight = 20;
                // Items slide in alternately from the right and from the left
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    if ((i & 1) == 1) {
                        itemTargetX[i] = -itemTargetX[i];
                    }

                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                    progress += 32768;
                }
                break;
            case 2:
            case 4:
            case 31:
            case 32:
                itemCount = visibleCount;
                itemHeight = 20;
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                    progress += 32768;
                }
                break;
            case 3:
            case 26:
                itemCount = visibleCount;
                itemHeight = 20;
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                }
                // Options screens slide every row in together, since progress never advances.
                return;
            case 5:
            case 6:
            case 7:
            case 9:
            case 16:
            case 27:
            case 28:
            case 29:
            case 30:
                itemCount = itemTotal;
                itemHeight = 20;
                itemGap = 4;
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                    progress += 16384;
                }
                break;
            case 10:
                itemCount = visibleCount;
                itemHeight = 20;
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                    progress += 16384;
                }
                break;
            case 15:
                itemCount = itemTotal;
                itemHeight = 16;
                itemGap = 4;
                // Extra space after flagged rows is twice the asteroid frame height, room for the
                // rescued icons drawn between rows.
                itemSpan = Game.frameTable[Game.asteroidFrame][3] << 1;
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                }
                break;
            case 17:
            case 19:
                itemCount = itemTotal;
                itemHeight = 20;
                itemGap = 4;
                itemSpan = 8;
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                    progress += 16384;
                }
                break;
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                itemCount = itemTotal;
                itemHeight = 20;
                itemGap = 4;
                // Leaves 5/8 of the screen height after the flagged row for the ship diagram. With
                // a 320-pixel screen that is 160 + 40 = 200.
                itemSpan = (AsteroidCanvas.canvasHeight >> 1) + (AsteroidCanvas.canvasHeight >> 3);
                for (short i = 0; i < itemCount; i++) {
                    itemX[i] = progress;
                    itemTargetX[i] = AsteroidCanvas.canvasWidth;
                    itemOffsetY[i] = 0;
                    itemOrder[i] = i;
                    progress += 16384;
                }
                break;
            case 25: {
                itemHeight = 20;
                // The gallery grid fills the space between the title and boxBottom, less one
                // 20-pixel row and 8 pixels. centerY puts the single row just below the grid.
                int top = topMargin + AsteroidCanvas.glyphHeights[3] + 4;
                gridSize = boxBottom - itemHeight - top - 8;
                centerY = top + gridSize + 4 + (itemHeight >> 1);
                itemCount = 1;
                itemX[0] = progress;
                itemTargetX[0] = AsteroidCanvas.canvasWidth;
                itemOffsetY[0] = 0;
                itemOrder[0] = 0;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Moves every row 17152 closer to its resting place each frame, so a row starting at 65536
     * arrives in four frames and one at 98304 in six. On screen 15 it also advances the results
     * tally.
     */
    private static void animateItems() {
        int step = 17152;
        for (int i = 0; i < itemCount; i++) {
            itemX[i] -= step;
            if (itemX[i] <= 0) {
                itemX[i] = 0;
            }
        }

        AsteroidCanvas.repaintPending = true;
        if (screenId == 15) {
            updateResults();
        }
    }

    /**
     * Draws the title, the per-screen extras, the wrapped text and the item rows with their values
     * and arrows, then screen-specific overlays. Rows stack down from a centred top, or from below
     * the title in the boxed style, with the same arithmetic as itemCenterY.
     */
    private static void drawItems(Graphics graphics) {
        boolean centered = true;
        if (titleId >= 0) {
            graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            // A boxed title draws one large panel and top-aligns the rows. Per-row buttons are
            // then not drawn.
            if ((titleId & 0x200) != 0) {
                centered = false;
                int boxX = AsteroidCanvas.canvasWidth - 208 >> 1;
                int boxY = topMargin + AsteroidCanvas.glyphHeights[3] + 4;
                AsteroidCanvas.drawButton(graphics, boxX, boxY, 208, AsteroidCanvas.baselineY - boxY - 4, false, true,
                        false, false, 0);
            }

            int titleY = topMargin;
            AsteroidCanvas.drawTextString(graphics, TextBank.texts[titleId & ~0x7f00], AsteroidCanvas.centerX,
                    titleY, 17, 16777215, 3, true);
        }

        short selectedItem = -1;
        if (selectedIndex >= 0) {
            selectedItem = itemIndexMap[selectedIndex];
        }

        switch (screenId) {
            case 1: {
                int progress = itemX[0] >> 8;
                // The logo slides down into place as item 0's row arrives.
                int offset = (-spriteRects[4][3] << 8) * progress >> 16;
                drawSprite(graphics, 4, AsteroidCanvas.canvasWidth >> 1, offset + (spriteRects[4][3] >> 1), 3);
                break;
            }
            case 15:
                drawResults(graphics);
                break;
            default:
                break;
        }

        if (headerId >= 0) {
            graphics.setColor(16777215);
            graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            drawList(graphics, scrollOffset, 16777215, false, true);
        }

        int itemY;
        if (centered) {
            // Starts at centerY and moves up half a row for each drawn row. Three rows of height
            // 20 with gap 4 around 160 give a top of 124 and a first row at 126.
            int top = centerY;
            for (int i = 0; i < itemCount; i++) {
                if (itemOrder[i] >= 0 && (itemFlags[i] & 4) == 0) {
                    short entry = screenItems[screenId][itemTextIndex[i]];
                    top -= itemHeight + itemGap >> 1;
                    if ((entry & 0x2000) != 0) {
                        top -= itemSpan >> 1;
                    }
                }
            }
            itemY = top + (itemGap >> 1);
        } else {
            itemY = topMargin + AsteroidCanvas.glyphHeights[3] + 4;
        }

        int valueWidth = 0;
        hintTimer -= 67;
        if (hintTimer <= 0) {
            hintTimer = 1400;
        }

        // Highlight intensity pulsing with the hint timer
        int pulse;
        // Pulse runs from 48 down to 0 and back over the 1400 ms cycle: at 1050 ms it is 96 * 350
        // / 1400 = 24.
        if ((pulse = 96 * (hintTimer - 700) / 1400) < 0) {
            pulse = -pulse;
        }

        for (int i = 0; i < itemCount; i++) {
            int textX = 0;
            if ((itemFlags[i] & 4) == 0) {
                int progress = itemX[i] >> 8;
                // Displacements scale with progress: (target << 8) * (itemX >> 8) >> 16 equals
                // target at itemX 65536 and 0 at itemX 0.
                int offsetX = (itemTargetX[i] << 8) * progress >> 16;
                int offsetY = (itemOffsetY[i] << 8) * progress >> 16;
                int width = itemWidth;
                int baseX = AsteroidCanvas.canvasWidth - itemWidth >> 1;
                int height = itemHeight;
                int x = offsetX + baseX;
                int y = offsetY + itemY;
                if (itemOrder[i] >= 0) {
                    short index = itemOrder[i];
                    short entry = screenItems[screenId][itemTextIndex[index]];
                    itemY += itemHeight + itemGap;
                    if ((entry & 0x2000) != 0) {
                        itemY += itemSpan;
                    }

                    graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
                    boolean valueCentered = false;
                    if ((titleId & 0x200) == 0) {
                        AsteroidCanvas.drawButton(graphics, x - 8, y, width + 16, height, index == selectedItem,
                                (itemFlags[index] & 8) == 0, (entry & 0x200) != 0, screenId == 16, pulse);
                    }

                    // A value is centred in its row when the item draws its buffer, or when its
                    // own text is entry 0 and it has options.
                    if (itemMax[index] != 0 && ((itemFlags[index] & 1) != 0 || (entry & ~0x7f00) == 0)) {
                        valueCentered = true;
                    }

                    // This compares the row slot i with an item index, so the text-entry style
                    // applies to the row whose slot matches the selected item.
                    if (inputText != null && i == selectedItem) {
                        textX = x + (width >> 1);
                        AsteroidCanvas.textBuffer.setLength(0);
                        AsteroidCanvas.appendBuffer(AsteroidCanvas.textBuffer, inputText);
                        if (AsteroidCanvas.textBuffer.length() < inputMaxLen && inputCursor <= 0
                                && (AsteroidCanvas.frameTick & 8) == 0) {
                            AsteroidCanvas.textBuffer.append("*");
                            if (AsteroidCanvas.textBuffer.length() > 1) {
                                textX += AsteroidCanvas.measureText("*", 3) >> 1;
                            }
                        }

                        AsteroidCanvas.drawTextBuffer(graphics, AsteroidCanvas.textBuffer, textX,
                                y + (height >> 1) - (AsteroidCanvas.glyphHeights[3] >> 1), 17, 16777215, 3, true);
                    } else {
                        if ((itemFlags[index] & 1) != 0) {
                            AsteroidCanvas.textBuffer.setLength(0);
                            AsteroidCanvas.appendBuffer(AsteroidCanvas.textBuffer, itemBuffers[index]);
                        } else {
                            AsteroidCanvas.textBuffer.setLength(0);
                            AsteroidCanvas.textBuffer.append(TextBank.texts[entry & ~0x7f00]);
                            if ((itemFlags[index] & 2) != 0) {
                                AsteroidCanvas.appendBuffer(AsteroidCanvas.textBuffer, itemBuffers[index]);
                            }
                        }

                        if (!valueCentered) {
                            int anchor;
                            if (itemMax[index] != 0) {
                                textX = x;
                                anchor = 20;
                            } else {
                                // In the boxed style the selected row blinks arrow sprites at both
                                // ends.
                                if (i == selectedItem && (titleId & 0x200) != 0 && (AsteroidCanvas.frameTick & 4) == 0) {
                                    drawSprite(graphics, 1, x, y + (height >> 1) - (spriteRects[1][3] >> 1), 20);
                                    drawSprite(graphics, 0, x + width - spriteRects[0][2],
                                            y + (height >> 1) - (spriteRects[0][3] >> 1), 20);
                                }

                                if ((itemFlags[index] & 0x40) != 0) {
                                    textX = x + 5 + (Game.frameTable[Game.asteroidFrame][2] << 1);
                                } else {
                                    textX = x + (width >> 1);
                                }

                                anchor = 17;
                            }

                            AsteroidCanvas.drawTextBuffer(graphics, AsteroidCanvas.textBuffer, textX,
                                    y + (height >> 1) - (AsteroidCanvas.glyphHeights[3] >> 1), anchor, 16777215, 3,
                                    true);
                        }
                    }

                    // The value text is the option entry after the item's own entry, or the item's
                    // buffer when flag 1 is set.
                    if (itemMax[i] != 0) {
                        short valueId = screenItems[screenId][itemTextIndex[i] + itemValue[i] + 1];
                        AsteroidCanvas.textBuffer.setLength(0);
                        if ((itemFlags[i] & 1) != 0) {
                            AsteroidCanvas.appendBuffer(AsteroidCanvas.textBuffer, itemBuffers[i]);
                        } else {
                            AsteroidCanvas.textBuffer.append(TextBank.texts[valueId & ~0x7f00]);
                        }

                        if (valueCentered) {
                            textX = x + (width >> 1);
                            valueWidth = AsteroidCanvas.measureBuffer(AsteroidCanvas.textBuffer, 3) + 4;
                        } else {
                            valueWidth = textWidth + 4;
                            textX = x + width - (valueWidth >> 1) - spriteRects[1][2];
                        }

                        // The selected row, and every row on screen 10, centre the value in its
                        // column. Other rows right-align it at the row edge.
                        if (index == selectedItem) {
                            AsteroidCanvas.drawTextBuffer(graphics, AsteroidCanvas.textBuffer, textX,
                                    y + (height >> 1) - (AsteroidCanvas.glyphHeights[3] >> 1), 17, 16777215, 3,
                                    false);
                        } else if (screenId == 10) {
                            AsteroidCanvas.drawTextBuffer(graphics, AsteroidCanvas.textBuffer, textX,
                                    y + (height >> 1) - (AsteroidCanvas.glyphHeights[3] >> 1), 17, 16777215, 3,
                                    false);
                        } else {
                            AsteroidCanvas.drawTextBuffer(graphics, AsteroidCanvas.textBuffer, x + width,
                                    y + (height >> 1) - (AsteroidCanvas.glyphHeights[3] >> 1), 24, 16777215, 3,
                                    false);
                        }
                    }

                    boolean showArrows = false;
                    // Arrows show for items with several options when selected or flagged 16. On
                    // screen 16 they show on the count row just after the selected stat row.
                    if (itemMax[i] > 1) {
                        if (i == selectedItem || (itemFlags[i] & 0x10) != 0) {
                            showArrows = true;
                        }
                    } else if (screenId == 16 && i == selectedItem + 1) {
                        showArrows = true;
                    }

                    if (showArrows && (AsteroidCanvas.frameTick & 4) == 0) {
                        if (screenId == 16) {
                            valueWidth = (Game.frameTable[Game.asteroidFrame][2] << 1) - 2;
                            int leftX = x + 3 + Game.frameTable[Game.asteroidFrame][2];
                            int rightX = leftX + valueWidth;
                            // The left arrow shows only when a pending point can be removed, and
                            // the right one only when another can be bought: under 99, stat below
                            // its maximum, and free coins left.
                            if (upgradeCounts[selectedIndex] > 0 && currentStats[selectedIndex] < maxStats[selectedIndex]) {
                                drawSprite(graphics, 0, leftX, y + (height >> 1) - (spriteRects[0][3] >> 1), 20);
                            }

                            if (upgradeCounts[selectedIndex] < 99 && currentStats[selectedIndex] < maxStats[selectedIndex]
                                    && Game.coins - coinsSpent > 0) {
                                drawSprite(graphics, 1, rightX, y + (height >> 1) - (spriteRects[1][3] >> 1), 20);
                            }
                        } else {
                            // Elsewhere the arrows flank the value column centred on textX.
                            int leftX = textX - (valueWidth >> 1);
                            int rightX = leftX + valueWidth;
                            drawSprite(graphics, 0, leftX, y + (height >> 1) - (spriteRects[0][3] >> 1), 24);
                            drawSprite(graphics, 1, rightX, y + (height >> 1) - (spriteRects[1][3] >> 1), 20);
                        }
                    }
                }
            }
        }

        switch (screenId) {
            case 16:
                drawUpgradeBars(graphics);
                return;
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                drawShipLayout(graphics);
                return;
            case 25:
                drawGallery(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the row's current left x, the same x drawItems draws the button at, including the
     * slide offset.
     */
    private static int itemCenterX(int index) {
        int offset = (itemTargetX[index] << 8) * (itemX[index] >> 8) >> 16;
        return offset + (AsteroidCanvas.canvasWidth - itemWidth >> 1);
    }

    /**
     * Returns the top y of row slot index, stacked the same way as drawItems, plus its vertical
     * slide offset. centered chooses between the centred stack and the stack starting below the
     * title.
     */
    private static int itemCenterY(int index, boolean centered) {
        int y;
        if (centered) {
            int top = centerY;
            for (int i = 0; i < itemCount; i++) {
                if (itemOrder[i] >= 0 && (itemFlags[i] & 4) == 0) {
                    short entry = screenItems[screenId][itemTextIndex[i]];
                    top -= itemHeight + itemGap >> 1;
                    if ((entry & 0x2000) != 0) {
                        top -= itemSpan >> 1;
                    }
                }
            }
            y = top + (itemGap >> 1);
        } else {
            y = topMargin + AsteroidCanvas.glyphHeights[3] + 4;
        }

        int i;
        for (i = 0; i < itemCount; i++) {
            if (itemOrder[i] >= 0 && (itemFlags[i] & 4) == 0) {
                if (i == index) {
                    break;
                }

                short entry = screenItems[screenId][itemTextIndex[i]];
                y += itemHeight + itemGap;
                if ((entry & 0x2000) != 0) {
                    y += itemSpan;
                }
            }
        }

        return y + ((itemOffsetY[i] << 8) * (itemX[i] >> 8) >> 16);
    }

    /**
     * Advances the results tally by one frame of 67 ms and writes the stage bonus and the new
     * total into rows 6 and 8. Each phase counts from 0 to its full value while phaseBonus shows
     * the points so far. On reaching the end, the phase's full value moves into phaseScore through
     * the phase > n sums below.
     */
    private static void updateResults() {
        switch (phase) {
            case 0:
                phaseTimer -= 67;
                if (phaseTimer <= 0) {
                    phaseTimer = 300;
                    phaseCount++;
                    // One rescue per 300 ms, 1000 points each. With 3 rescued, the bonus reaches
                    // 3000, and the fourth step moves on to phase 1.
                    if (phaseCount > Game.rescuedCount) {
                        phase = 1;
                        phaseBonus = 0;
                        phaseCount = 0;
                        break;
                    }
                    phaseBonus += 1000;
                }
                break;
            case 1:
                phaseTimer -= 67;
                if (phaseTimer <= 0) {
                    phaseTimer = 10;
                    // The timer is reset to 10, below one frame, so energy counts 4 units every
                    // frame. The bonus is the percentage times 5: with a maximum of 100 and 40
                    // counted, 100 * 40 / 100 * 5 = 200.
                    phaseCount += 4;
                    if (phaseCount > Game.energy >> 16) {
                        phase = 2;
                        phaseBonus = 0;
                        phaseCount = 0;
                        break;
                    }
                    phaseBonus = 100 * phaseCount / (Game.maxEnergy >> 16) * 5;
                }
                break;
            case 2:
                phaseTimer -= 67;
                if (phaseTimer <= 0) {
                    phaseTimer = 10;
                    // Boss health counts in 25 steps of its maximum, worth the remaining
                    // percentage times 10.
                    phaseCount += Game.bossMaxHealth / 25;
                    if (phaseCount > Game.bossHealth) {
                        phase = 3;
                        phaseBonus = 0;
                        phaseCount = 0;
                        // A tally that runs to the end leaves phaseTimer 0, so phase 3 then waits
                        // for confirm. A skip sets 2000, so it finishes on its own 2 seconds
                        // later.
                        phaseTimer = 0;
                        break;
                    }
                    phaseBonus = 100 * phaseCount / Game.bossMaxHealth * 10;
                }
                break;
            case 3:
                if (phaseTimer > 0) {
                    phaseTimer -= 67;
                    if (phaseTimer <= 0) {
                        finishResults();
                        return;
                    }
                }
                break;
            default:
                break;
        }

        phaseScore = 0;
        if (phase > 0) {
            phaseScore += Game.rescuedCount * 1000;
        }

        if (phase > 1) {
            // Energy is kept in 16.16 fixed point, so >> 16 gives whole units before the
            // percentage is taken.
            phaseScore += 100 * (Game.energy >> 16) / (Game.maxEnergy >> 16) * 5;
        }

        if (phase > 2) {
            phaseScore += 100 * Game.bossHealth / Game.bossMaxHealth * 10;
        }

        textBuffer = itemBuffers[6];
        textBuffer.setLength(0);
        textBuffer.append(phaseScore + phaseBonus);
        textBuffer = itemBuffers[8];
        textBuffer.setLength(0);
        textBuffer.append(Game.score + phaseScore + phaseBonus);
    }

    /**
     * Draws the results extras. Rescued icons appear one by one in phase 0 and wrap into rows
     * inside the 208-pixel panel. The energy and boss bars drain from their full value as the
     * tally counts.
     */
    private static void drawResults(Graphics graphics) {
        int margin = AsteroidCanvas.canvasWidth - 208 >> 1;
        int count = Game.rescuedCount;
        int bossShown = 0;
        int energyShown = 0;
        switch (phase) {
            case 0:
                count = phaseCount;
                break;
            case 1:
                energyShown = phaseCount;
                break;
            case 2:
                bossShown = phaseCount;
                break;
            default:
                break;
        }

        // From phase 2 on, energyShown holds Game.energy unshifted. The width below then turns
        // negative and is clamped to 0, an empty bar.
        if (phase > 1) {
            energyShown = Game.energy;
        }

        if (phase > 2) {
            bossShown = Game.bossHealth;
        }

        int x = 4 + (AsteroidCanvas.canvasWidth - 208 >> 1);
        int y = itemCenterY(1, false) + itemHeight;
        int startX = x;
        for (int i = 0; i < count; i++) {
            graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            Game.drawFrame(graphics, Game.enemyAnimBase, x, y, 20);
            x += Game.frameTable[Game.enemyAnimBase][2];
            if (x > AsteroidCanvas.canvasWidth - margin - Game.frameTable[Game.enemyAnimBase][2] - 4) {
                x = startX;
                y += Game.frameTable[Game.enemyAnimBase][3];
            }
        }

        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        int barX = AsteroidCanvas.canvasWidth - Game.frameTable[Game.hudBarFrame][2]
                - Game.frameTable[Game.hudIconFrame][2] >> 1;
        int rowY = itemCenterY(3, false);
        Game.drawFrame(graphics, Game.hudIconFrame + Game.shipType, barX, rowY - 1, 20);
        int fillX = barX + (Game.frameTable[Game.hudIconFrame][2] + 4);
        int fillY = rowY + (Game.frameTable[Game.hudIconFrame][3] - Game.frameTable[Game.hudBarFrame][3] >> 1);
        // Current energy width minus the width already counted. Clipping the full bar image to
        // this width draws only the remaining part.
        int fillWidth = Game.frameTable[Game.hudBarFrame][2] * (Game.energy >> 16) / (Game.maxEnergy >> 16)
                - Game.frameTable[Game.hudBarFrame][2] * energyShown / (Game.maxEnergy >> 16);
        if (fillWidth < 0) {
            fillWidth = 0;
        }

        graphics.setClip(fillX, fillY, fillWidth, Game.frameTable[Game.hudBarFrame][3]);
        graphics.drawImage(Game.sprites[Game.frameTable[Game.hudBarFrame][6]], fillX, fillY, 20);
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        graphics.setColor(16777215);
        graphics.drawRect(fillX - 1, fillY - 1, Game.frameTable[Game.hudBarFrame][2] + 2,
                Game.frameTable[Game.hudBarFrame][3] + 2);
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        barX = AsteroidCanvas.canvasWidth - Game.frameTable[Game.hudBarFrame][2]
                - Game.frameTable[Game.bossIconFrame][2] >> 1;
        rowY = itemCenterY(4, false);
        Game.drawFrame(graphics, Game.bossIconFrame + Game.currentLevel, barX, rowY, 20);
        fillX = barX + (Game.frameTable[Game.bossIconFrame][2] + 4);
        fillY = rowY + (Game.frameTable[Game.bossIconFrame][3] - Game.frameTable[Game.hudBarFrame][3] >> 1);
        fillWidth = Game.frameTable[Game.hudBarFrame][2] * Game.bossHealth / Game.bossMaxHealth
                - Game.frameTable[Game.hudBarFrame][2] * bossShown / Game.bossMaxHealth;
        if (fillWidth < 0) {
            fillWidth = 0;
        }

        graphics.setClip(fillX, fillY, fillWidth, Game.frameTable[Game.hudBarFrame][3]);
        graphics.drawImage(Game.sprites[Game.frameTable[Game.hudBarFrame][6]], fillX, fillY, 20);
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        graphics.setColor(16777215);
        graphics.drawRect(fillX - 1, fillY - 1, Game.frameTable[Game.hudBarFrame][2] + 2,
                Game.frameTable[Game.hudBarFrame][3] + 2);
    }

    /**
     * Adds the tallied points to the score and checks for new unlocks before advanceStage adds the
     * bonus stats. A replay updates that stage's bests, saves and returns to the replay summary. A
     * normal run advances, records the stage and saves. Then it shows the unlock message (which
     * leads to the gallery), the game-over summary, or the next upgrade or loadout screen, with
     * any stat message first.
     */
    private static void finishResults() {
        Game.score += phaseScore;
        boolean unlocked = buildUnlockMessage();
        if ((Game.stateFlags & 0x20) != 0) {
            updateReplayRecord();
            saveGame();
            returnToMenus();
            if (unlocked) {
                lastScreen = 25;
                lastArg = 0;
                enterScreen((short) 14, (short) -1);
                return;
            }

            Game.stateFlags &= ~2;
            enterScreen((short) 11, (short) -1);
            return;
        }

        advanceStage();
        storeStageResult();
        saveGame();
        if (unlocked) {
            lastScreen = 25;
            lastArg = 0;
            enterScreen((short) 14, (short) -1);
            return;
        }

        if ((progressFlags & 1) != 0) {
            enterScreen((short) 13, (short) -1);
            return;
        }

        if ((progressFlags & 2) != 0) {
            lastScreen = 16;
            lastArg = 0;
        } else {
            lastScreen = 17;
            lastArg = 0;
        }

        if (buildStatMessage()) {
            enterScreen((short) 14, (short) -1);
            return;
        }

        enterScreen(lastScreen, lastArg);
    }

    /**
     * Lists the stat thresholds crossed by the last bonus: reached now but not before it was
     * added. With threshold 20, stat 25 and bonus 10, the old value 15 is below 20 and 20 ≤ 25, so
     * it is listed. The weapon heading is added once; system and ship entries each carry their own
     * heading.
     */
    private static boolean buildStatMessage() {
        messageBuffer.setLength(0);
        messageBuffer.append(TextBank.texts[98]);
        boolean found = false;
        boolean headerAdded = false;

        for (int i = 0; i < 9; i++) {
            if (weaponThresholds[i] <= currentStats[0] && weaponThresholds[i] > currentStats[0] - bonusStats[0]) {
                if (!headerAdded) {
                    messageBuffer.append("\n\n");
                    messageBuffer.append(TextBank.texts[93]);
                    messageBuffer.append(":");
                    headerAdded = true;
                }

                messageBuffer.append("\n");
                messageBuffer.append(" ");
                messageBuffer.append(TextBank.texts[113 + i]);
                found = true;
            }
        }

        for (int i = 0; i < 9; i++) {
            if (systemThresholds[i] <= currentStats[1] && systemThresholds[i] > currentStats[1] - bonusStats[1]) {
                messageBuffer.append("\n\n");
                messageBuffer.append(TextBank.texts[94]);
                messageBuffer.append(":");
                messageBuffer.append("\n");
                messageBuffer.append(" ");
                messageBuffer.append(TextBank.texts[125 + i]);
                found = true;
            }
        }

        for (int i = 0; i < 5; i++) {
            if (shipThresholds[i] <= currentStats[2] && shipThresholds[i] > currentStats[2] - bonusStats[2]) {
                messageBuffer.append("\n\n");
                messageBuffer.append(TextBank.texts[95]);
                messageBuffer.append(":");
                messageBuffer.append("\n");
                messageBuffer.append(" ");
                messageBuffer.append(TextBank.texts[134 + i]);
                found = true;
            }
        }

        return found;
    }

    /**
     * Writes the equip status into row 1 and sets the left soft key. Text 110 means already in use
     * (action 12 or 0). 111 means it fits (action 11). 112 means it does not fit (action 0). On
     * the ship screen the choice is compared with the current ship type.
     */
    private static void showResult() {
        int textId = 111;
        if (screenId == 21) {
            if (Game.shipType == itemValue[0]) {
                textId = 110;
                itemActions[0] = 0;
            } else {
                itemActions[0] = 11;
            }

            textBuffer = itemBuffers[1];
            textBuffer.setLength(0);
            textBuffer.append(TextBank.texts[textId]);
            return;
        }

        int offset = 0;
        if (screenId >= 22 && screenId <= 24) {
            offset = (screenId - 22) * 3;
        }

        if (Game.isSlotEquipped(Game.slotGroup, itemValue[0] + offset)) {
            textId = 110;
            if (screenId != 22 && screenId != 24) {
                itemActions[0] = 12;
            } else {
                itemActions[0] = 0;
            }
        } else {
            // A choice that costs more than the group's whole limit never fits.
            short limit = Game.slotLimits[Game.shipType][Game.slotGroup];
            if (Game.slotCost(Game.slotGroup, itemValue[0]) > limit) {
                textId = 112;
            } else {
                int available = limit - Game.slotCostTotal(Game.slotGroup);
                short slot;
                // In the system group, the cost of the entry this screen already holds is added
                // back, since equipping replaces it. With limit 6, 5 used, 2 freed and a cost of
                // 3, the available room is 3 and it fits.
                if (Game.slotGroup == 1 && (slot = Game.secondarySlots[screenId - 22]) >= 0) {
                    available += Game.secondaryCosts[slot];
                }

                if (Game.slotCost(Game.slotGroup, itemValue[0]) > available) {
                    textId = 112;
                }
            }

            if (textId == 111) {
                itemActions[0] = 11;
            } else {
                itemActions[0] = 0;
            }
        }

        textBuffer = itemBuffers[1];
        textBuffer.setLength(0);
        textBuffer.append(TextBank.texts[textId]);
    }

    /**
     * Leaves the loadout screen. It records the loadout for the saved stage, clears the
     * pending-loadout bit and saves. Then it either starts the continue sequence, restarts play
     * from the menus, or starts the next level directly from a running game.
     */
    private static void startNextLevel() {
        storeLoadout();
        progressFlags &= ~4;
        Game.stateFlags &= ~2;
        saveGame();
        if ((Game.hudFlags & 1) != 0 && saveCol >= 6) {
            Game.hudFlags |= 2;
            newGame();
            enterScreen((short) 31, (short) 0);
            returnToMenus();
            return;
        }

        if (AsteroidCanvas.gameState == 2) {
            startGame();
            return;
        }

        SoundManager.stopMusic();
        resetScreenText();
        Game.startLevel();
    }

    // Fills one slanted edge of the ship outline row by row
    private static void fillSlantedEdge(Graphics graphics, int x, int y, int width, int height, int side) {
        // Side 0 fills a triangle that starts as a point at the right edge and widens leftward row
        // by row. Side 1 is its mirror, starting at x and widening rightward. Edges move by the
        // value AsteroidCanvas.fixedDivideScaled returns for width and height in 16.16, and each
        // row is one pixel tall.
        int left = 0;
        int right = 0;
        int rightStep;
        int leftStep = rightStep = AsteroidCanvas.fixedDivideScaled(width << 16, height << 16);
        switch (side) {
            case 0: {
                int edge = x + width - 1 << 16;
                int end = x + width << 16;
                leftStep = -leftStep;
                rightStep = 0;
                left = edge + 65536;
                right = end + 32768;
                break;
            }
            case 1:
                left = x << 16;
                right = x + 1 << 16;
                leftStep = 0;
                break;
            default:
                break;
        }

        int from = left + 32768;
        int to = right + 32768;
        for (int row = height; row > 0; row--) {
            graphics.fillRect(from >> 16, y++, to - from >> 16, 1);
            from += leftStep;
            to += rightStep;
        }
    }

    /**
     * Draws one slot group as outlined squares centred on centerX. The first filled squares are
     * solid, and those in the highlight range blink. One slot gives one row shifted down a row,
     * and four slots give a 1-2-1 diamond. Any other count gives two rows, slots / 2 in the first
     * and the rest in the second, shifted down half a row: 5 gives 2 then 3. Active groups use red
     * fill with white lines; inactive ones use dim colours.
     */
    private static void drawSlotGrid(Graphics graphics, int centerX, int y, int slots, int filled,
            int highlightLength, int highlightStart, int size, int gap, boolean active) {
        int perRow = 0;
        int fillColor;
        int lineColor;
        if (active) {
            fillColor = 16711680;
            lineColor = 16777215;
        } else {
            fillColor = 7798784;
            lineColor = 7829367;
        }

        // A negative filled count draws all squares empty.
        if (filled < 0) {
            filled = 0;
        }

        int rows;
        switch (slots) {
            case 1:
                rows = 1;
                y += size + gap;
                break;
            case 4:
                rows = 3;
                break;
            default:
                rows = 2;
                y += size + gap >> 1;
                break;
        }

        int row = 0;
        int slot = 0;
        while (row < rows) {
            switch (rows) {
                case 1:
                    perRow = slots;
                    break;
                case 3:
                    if (row == 1) {
                        perRow = 2;
                        break;
                    }
                    perRow = 1;
                    break;
                default:
                    if (row == 0) {
                        perRow = slots / rows;
                        break;
                    }
                    perRow = slots - perRow;
                    break;
            }

            int x = centerX - (perRow * size + (perRow - 1) * gap >> 1);
            int column = 0;
            while (column < perRow) {
                if (slot < filled) {
                    if (slot >= highlightStart && slot < highlightStart + highlightLength) {
                        if ((AsteroidCanvas.frameTick & 4) == 0) {
                            graphics.setColor(lineColor);
                        } else {
                            graphics.setColor(fillColor);
                        }

                        graphics.fillRect(x, y, size, size);
                        graphics.setColor(lineColor);
                        graphics.drawRect(x + 1, y + 1, size - 3, size - 3);
                    } else {
                        graphics.setColor(fillColor);
                        graphics.fillRect(x, y, size, size);
                    }
                }

                graphics.setColor(lineColor);
                graphics.drawRect(x, y, size - 1, size - 1);
                column++;
                slot++;
                x += size + gap;
            }

            row++;
            y += size + gap;
        }
    }

    /**
     * Draws the ship diagram for the equipment screens: a cost label and an outline. The
     * half-outline points in shape are mirrored around midX and scaled to fit 200 pixels wide and
     * the space below the label. The three slot grids are drawn inside it, with the used slots
     * filled for the current ship and the chosen equipped entry highlighted.
     */
    private static void drawShipLayout(Graphics graphics) {
        int cost = 0;
        int[][] shape = {{0, -80}, {70, -40}, {128, 68}, {128, 80}};
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        int textY = itemCenterY(0, true) + itemHeight + 2;
        short ship;
        if (screenId == 21) {
            ship = itemValue[0];
        } else {
            ship = Game.shipType;
            switch (screenId) {
                case 18:
                    cost = Game.weaponCosts[itemValue[0]];
                    break;
                case 20:
                    cost = Game.specialCosts[itemValue[0]];
                    break;
                case 22:
                case 23:
                case 24:
                    // System entries cost their index within the screen plus 1: the third entry
                    // costs 3.
                    cost = itemValue[0] + 1;
                    break;
                default:
                    break;
            }

            AsteroidCanvas.textBuffer.setLength(0);
            AsteroidCanvas.textBuffer.append("(");
            AsteroidCanvas.textBuffer.append(cost);
            AsteroidCanvas.textBuffer.append(" ");
            // Text 108 labels a cost of 1 and text 109 every other cost.
            if (cost == 1) {
                AsteroidCanvas.textBuffer.append(TextBank.texts[108]);
            } else {
                AsteroidCanvas.textBuffer.append(TextBank.texts[109]);
            }

            AsteroidCanvas.textBuffer.append(")");
            AsteroidCanvas.drawTextBuffer(graphics, AsteroidCanvas.textBuffer, AsteroidCanvas.centerX, textY, 17,
                    16777215, 3, false);
            graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        }

        int top = textY + AsteroidCanvas.glyphHeights[3] + 1;
        int bottom = AsteroidCanvas.baselineY - 4 - 2 - AsteroidCanvas.glyphHeights[3] - 2;
        int areaHeight = bottom - top;
        // Scale factors are in 8.8 fixed point. The shape is 256 units wide (128 * 2) and 160
        // tall, so a 200-pixel width gives 200 * 256 / 256 = 200, about 0.78. The smaller of the
        // two factors keeps the whole outline on screen.
        int scaleX = 200 * 256 / (shape[3][0] << 1);
        int scaleY = areaHeight * 256 / (shape[3][1] - shape[0][1]);
        int scale = scaleX > scaleY ? scaleY : scaleX;
        int midX = AsteroidCanvas.centerX;
        int midY = top + (areaHeight >> 1);

        for (int i = 0; i < 4; i++) {
            shape[i][0] = shape[i][0] * scale >> 8;
            shape[i][1] = shape[i][1] * scale >> 8;
        }

        AsteroidCanvas.drawTextBuffer(graphics, itemBuffers[1], AsteroidCanvas.centerX,
                midY + shape[3][1] + 2 + (bottom - (midY + shape[3][1]) >> 1), 17, 16777215, 3, false);
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        graphics.setColor(-12303292);
        fillSlantedEdge(graphics, midX - shape[1][0], midY + shape[0][1], shape[1][0] - shape[0][0],
                shape[1][1] - shape[0][1], 0);
        fillSlantedEdge(graphics, midX + shape[0][0], midY + shape[0][1], shape[1][0] - shape[0][0],
                shape[1][1] - shape[0][1], 1);
        fillSlantedEdge(graphics, midX - shape[2][0], midY + shape[1][1], shape[2][0] - shape[1][0],
                shape[2][1] - shape[1][1], 0);
        fillSlantedEdge(graphics, midX + shape[1][0], midY + shape[1][1], shape[2][0] - shape[1][0],
                shape[2][1] - shape[1][1], 1);
        graphics.fillRect(midX - shape[1][0], midY + shape[1][1], shape[1][0] << 1, shape[2][1] - shape[1][1]);
        graphics.fillRect(midX - shape[2][0], midY + shape[2][1], shape[2][0] << 1, shape[3][1] - shape[2][1]);
        graphics.setColor(-16777216);
        graphics.drawLine(midX + shape[0][0], midY + shape[0][1], midX + shape[1][0], midY + shape[1][1]);
        graphics.drawLine(midX + shape[1][0], midY + shape[1][1], midX + shape[2][0], midY + shape[2][1]);
        graphics.drawLine(midX + shape[2][0], midY + shape[2][1], midX + shape[3][0], midY + shape[3][1]);
        graphics.drawLine(midX + shape[3][0], midY + shape[3][1], midX - shape[3][0], midY + shape[3][1]);
        graphics.drawLine(midX - shape[3][0], midY + shape[3][1], midX - shape[2][0], midY + shape[2][1]);
        graphics.drawLine(midX - shape[2][0], midY + shape[2][1], midX - shape[1][0], midY + shape[1][1]);
        graphics.drawLine(midX - shape[1][0], midY + shape[1][1], midX + shape[0][0], midY + shape[0][1]);

        int size;
        // Slot squares are 16 design units scaled, at least 5 pixels, with gaps of half a square
        // less 2, at least 1 pixel.
        if ((size = 16 * scale >> 8) < 5) {
            size = 5;
        }

        int gap;
        if ((gap = (size >> 1) - 2) < 1) {
            gap = 1;
        }

        // Weapon slots
        int filled = 0;
        // Empty grids are drawn for a ship other than the current one, since only the current
        // ship's slots are known.
        int highlightStart = 0;
        short highlightLength = 0;
        if (ship == Game.shipType) {
            filled = Game.slotCostTotal(0);
            if (screenId == 18 && Game.isSlotEquipped(0, itemValue[0])) {
                highlightStart = Game.slotIndexOf(0, itemValue[0]);
                highlightLength = Game.weaponCosts[itemValue[0]];
            }
        }

        int gridY = midY + shape[0][1] + (size >> 1) + 1;
        boolean active = screenId == 21 || screenId == 18;
        drawSlotGrid(graphics, midX, gridY, Game.slotLimits[ship][0], filled, highlightLength, highlightStart, size,
                gap, active);

        // Secondary slots
        int secondaryFilled = 0;
        short secondaryLength = 0;
        if (ship == Game.shipType) {
            int firstCount;
            // secondarySlots holds the chosen entry per system screen, -1 for none: entries 0 to
            // 2, 3 to 5 and 6 to 8. Adding 1, subtracting 2 or subtracting 5 turns an entry into
            // its cost (index within its screen plus 1). Negative results, including those from
            // -1, count as 0.
            if ((firstCount = Game.secondarySlots[0] + 1) < 0) {
                firstCount = 0;
            }

            int total = firstCount;
            // A system entry is highlighted when the screen's chosen value matches the entry
            // equipped for that screen.
            if (screenId == 22 && firstCount - 1 == itemValue[0]) {
                highlightStart = Game.slotIndexOf(1, firstCount - 1);
                secondaryLength = Game.secondaryCosts[firstCount - 1];
            }

            int secondCount;
            if ((secondCount = Game.secondarySlots[1] - 2) < 0) {
                secondCount = 0;
            }

            total += secondCount;
            if (screenId == 23 && secondCount - 1 == itemValue[0]) {
                highlightStart = Game.slotIndexOf(1, secondCount + 2);
                secondaryLength = Game.secondaryCosts[secondCount + 2];
            }

            int thirdCount;
            if ((thirdCount = Game.secondarySlots[2] - 5) < 0) {
                thirdCount = 0;
            }

            secondaryFilled = total + thirdCount;
            if (screenId == 24 && thirdCount - 1 == itemValue[0]) {
                highlightStart = Game.slotIndexOf(1, thirdCount + 5);
                secondaryLength = Game.secondaryCosts[thirdCount + 5];
            }
        }

        int secondaryY = midY - size - (gap >> 1);
        boolean secondaryActive = screenId == 21 || screenId == 22 || screenId == 23 || screenId == 24;
        drawSlotGrid(graphics, midX, secondaryY, Game.slotLimits[ship][1], secondaryFilled, secondaryLength,
                highlightStart, size, gap, secondaryActive);

        // Special slots
        int specialFilled = 0;
        short specialLength = 0;
        if (ship == Game.shipType) {
            specialFilled = Game.slotCostTotal(2);
            if (screenId == 20 && Game.isSlotEquipped(2, itemValue[0])) {
                highlightStart = Game.slotIndexOf(2, itemValue[0]);
                specialLength = Game.specialCosts[itemValue[0]];
            }
        }

        // Special slots sit near the bottom of the outline, three squares and two gaps above its
        // base.
        int specialY = midY + shape[3][1] + (size >> 2) - size * 3 - gap * 2;
        boolean specialActive = screenId == 21 || screenId == 20;
        drawSlotGrid(graphics, midX, specialY, Game.slotLimits[ship][2], specialFilled, specialLength, highlightStart,
                size, gap, specialActive);
    }

    /**
     * Joins two bytes, low first, into a short, taking the low byte as unsigned: low -1 (0xFF) and
     * high 1 give 0x01FF = 511.
     */
    private static short makeShort(byte low, byte high) {
        short value;
        if ((value = low) < 0) {
            value += 256;
        }

        return (short) (value | high << 8);
    }

    /**
     * Reads the stat thresholds from Game.levelData after skipping the wave definitions. Each
     * group holds a step count, then for each step a two-byte little-endian threshold; the weapon
     * and system steps also list the entries that threshold unlocks. Unlisted entries keep 32767,
     * and the last threshold read in each group becomes its maximum.
     */
    public static void loadLevelData() {
        int pos = 1;
        short groups = Game.levelData[0];

        // Skip the wave definitions
        for (int i = 0; i < groups; i++) {
            short waves = Game.levelData[pos++];
            for (int j = 0; j < waves; j++) {
                short entries = Game.levelData[pos++];
                for (int k = 0; k < entries; k++) {
                    // A wave entry is one type value plus two more values for type -1, or three
                    // for any other type.
                    if (Game.levelData[pos++] == -1) {
                        pos += 2;
                    } else {
                        pos += 3;
                    }
                }
            }
        }

        for (int i = 0; i < 9; i++) {
            weaponThresholds[i] = 32767;
        }

        for (int i = 0; i < 9; i++) {
            systemThresholds[i] = 32767;
        }

        for (int i = 0; i < 5; i++) {
            shipThresholds[i] = 32767;
        }

        short weaponThreshold = 0;
        short weaponSteps = Game.levelData[pos++];
        for (int i = 0; i < weaponSteps; i++) {
            weaponThreshold = makeShort(Game.levelData[pos++], Game.levelData[pos++]);
            short targets = Game.levelData[pos++];
            for (int j = 0; j < targets; j++) {
                short target = Game.levelData[pos++];
                weaponThresholds[target] = weaponThreshold;
            }
        }

        maxStats[0] = weaponThreshold;
        short systemSteps = Game.levelData[pos++];
        short systemThreshold = 0;
        for (int i = 0; i < systemSteps; i++) {
            systemThreshold = makeShort(Game.levelData[pos++], Game.levelData[pos++]);
            short targets = Game.levelData[pos++];
            for (int j = 0; j < targets; j++) {
                short target = Game.levelData[pos++];
                systemThresholds[target] = systemThreshold;
            }
        }

        maxStats[1] = systemThreshold;
        short shipSteps = Game.levelData[pos++];
        short shipThreshold = 0;
        for (int i = 0; i < shipSteps; i++) {
            shipThreshold = makeShort(Game.levelData[pos++], Game.levelData[pos++]);
            // Ship thresholds are stored in read order from entry 1, with no target list.
            shipThresholds[i + 1] = shipThreshold;
        }

        maxStats[2] = shipThreshold;
    }

    /**
     * Rewrites the free-coin row and the three pending-count rows of screen 16. The coin value is
     * padded with four spaces above 99 and two otherwise.
     */
    private static void updateUpgradeText() {
        short coinsItem = (short) (itemIndexMap[0] - 1);
        if (Game.coins - coinsSpent > 99) {
            textBuffer = itemBuffers[coinsItem];
            textBuffer.setLength(0);
            textBuffer.append("    ");
            textBuffer.append(Game.coins - coinsSpent);
        } else {
            textBuffer = itemBuffers[coinsItem];
            textBuffer.setLength(0);
            textBuffer.append("  ");
            textBuffer.append(Game.coins - coinsSpent);
        }

        int item = itemIndexMap[0] + 1;
        textBuffer = itemBuffers[item];
        textBuffer.setLength(0);
        textBuffer.append(upgradeCounts[0]);
        item = itemIndexMap[1] + 1;
        textBuffer = itemBuffers[item];
        textBuffer.setLength(0);
        textBuffer.append(upgradeCounts[1]);
        item = itemIndexMap[2] + 1;
        textBuffer = itemBuffers[item];
        textBuffer.setLength(0);
        textBuffer.append(upgradeCounts[2]);
    }

    /**
     * Returns one pending point on the selected stat row and frees its coin, provided the player
     * has coins and the count is above 0.
     */
    private static void decreaseUpgrade() {
        if (Game.coins <= 0) {
            return;
        }

        if (upgradeCounts[selectedIndex] <= 0) {
            return;
        }

        coinsSpent--;
        upgradeCounts[selectedIndex]--;
        updateUpgradeText();
    }

    /**
     * Buys one pending point on the selected stat row when a coin is free, the count is below 99
     * and the stat is below its maximum.
     */
    private static void increaseUpgrade() {
        int coins = Game.coins;
        if (coins <= 0) {
            return;
        }

        if (coins - coinsSpent <= 0) {
            return;
        }

        if (upgradeCounts[selectedIndex] == 99) {
            return;
        }

        if (currentStats[selectedIndex] >= maxStats[selectedIndex]) {
            return;
        }

        coinsSpent++;
        upgradeCounts[selectedIndex]++;
        updateUpgradeText();
    }

    /**
     * Confirms the upgrades. It moves the pending points into bonusStats (applied at the next
     * advanceStage), takes the spent coins from the stage's starting coins and clears the
     * upgrade-pending bit. firstVisit zeroes the counts on the next visit. It then shows any
     * unlock message or goes to the loadout screen.
     */
    private static void confirmUpgrades() {
        firstVisit = true;
        bonusStats[0] += upgradeCounts[0];
        bonusStats[1] += upgradeCounts[1];
        bonusStats[2] += upgradeCounts[2];
        startCoins -= coinsSpent;
        Game.coins = startCoins;
        progressFlags &= ~2;
        if (buildUnlockMessage()) {
            restoredFromSave = true;
            lastScreen = 25;
            lastArg = 0;
            enterScreen((short) 14, (short) -1);
            return;
        }

        enterScreen((short) 17, (short) 0);
    }

    /**
     * Draws screen 16's icons and stat bars. Each bar fills barRanges[i][0] / barRanges[i][1] of
     * its width, at least 1 pixel, so an empty bar still shows. Each row's level label is drawn
     * right-aligned at the bar's end.
     */
    private static void drawUpgradeBars(Graphics graphics) {
        int left = itemCenterX(0);
        int top = itemCenterY(0, true);
        int iconX = left + (itemWidth >> 1) - Game.frameTable[Game.asteroidFrame][2] - 4;
        int iconY = top + (itemHeight >> 1);
        Game.drawFrame(graphics, Game.enemyAnimBase, iconX, iconY, 6);

        for (int i = 0; i < 3; i++) {
            int item = itemIndexMap[i] + 1;
            int itemLeft = itemCenterX(item);
            int itemTop = itemCenterY(item, true);
            int x = itemLeft;
            int y = itemTop + (itemHeight >> 1);
            Game.drawFrame(graphics, Game.enemyAnimBase, x, y, 6);
            x += 3;
            int barX = x + (Game.frameTable[Game.asteroidFrame][2] * 3 + 4);
            int barWidth = itemWidth - (barX - itemLeft) - 2;
            int barY = itemTop + 3;
            graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            graphics.setColor(3881787);
            graphics.fillRect(barX, barY, barWidth, itemHeight - 6);
            int fill;
            // A progress of 5 in a step of 10 on a 100-pixel bar fills 50 pixels.
            if ((fill = barRanges[i][0] * barWidth / barRanges[i][1]) < 1) {
                fill = 1;
            }

            graphics.setColor(52480);
            graphics.fillRect(barX, barY, fill, itemHeight - 6);
            int labelX = itemLeft + itemWidth - 4;
            int labelY = itemTop + (itemHeight >> 1);
            AsteroidCanvas.drawTextBuffer(graphics, itemBuffers[itemIndexMap[i]], labelX, labelY, 10, 16777215, 3,
                    false);
            graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        }
    }

    /**
     * Sets the unlock bits earned by maxed stats, then builds a message listing every bit not yet
     * in prevUnlockedBits, one name per line (text 162 + bit). It returns whether any were new.
     * prevUnlockedBits is left for closeGallery and startGame to update.
     */
    private static boolean buildUnlockMessage() {
        messageBuffer.setLength(0);
        messageBuffer.append(TextBank.texts[159]);
        messageBuffer.append("\n\n");
        boolean found = false;
        if ((unlockedBits & 0x2000) == 0 && currentStats[0] >= maxStats[0]) {
            unlockedBits |= 0x2000;
        }

        if ((unlockedBits & 0x4000) == 0 && currentStats[1] >= maxStats[1]) {
            unlockedBits |= 0x4000;
        }

        if ((unlockedBits & 0x8000) == 0 && currentStats[2] >= maxStats[2]) {
            unlockedBits |= 0x8000;
        }

        int newBits = unlockedBits & ~prevUnlockedBits;

        for (int i = 0; i < 16; i++) {
            if ((newBits & 1 << i) != 0) {
                if (found) {
                    messageBuffer.append("\n");
                }

                found = true;
                messageBuffer.append(TextBank.texts[162 + i]);
            }
        }

        return found;
    }

    /**
     * Moves the gallery cursor around the 4x4 grid and opens the description popup for the cell
     * under it on confirm. Left and right step through all 16 cells, wrapping from the last to the
     * first. Up and down step by 4 modulo 16, so cell 2 moves up to 14.
     */
    private static void updateGallery() {
        boolean moved = false;
        // soundFlags 0x20 is set while a description popup is open. If it was clear before,
        // helpToggled clears it on the first call after the popup closes, since update does not
        // reach here while a popup is open.
        if (helpToggled) {
            AsteroidCanvas.soundFlags &= ~0x20;
            helpToggled = false;
        }

        if ((AsteroidCanvas.inputState & 0x1000) != 0) {
            moved = true;
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = 15;
            }
        } else if ((AsteroidCanvas.inputState & 0x2000) != 0) {
            moved = true;
            cursorIndex++;
            if (cursorIndex >= 16) {
                cursorIndex = 0;
            }
        } else if ((AsteroidCanvas.inputState & 0x400) != 0) {
            moved = true;
            cursorIndex -= 4;
            if (cursorIndex < 0) {
                cursorIndex += 16;
            }
        } else if ((AsteroidCanvas.inputState & 0x800) != 0) {
            moved = true;
            cursorIndex += 4;
            if (cursorIndex >= 16) {
                cursorIndex -= 16;
            }
        } else if ((AsteroidCanvas.inputState & 0x4000) != 0) {
            if ((AsteroidCanvas.soundFlags & 0x20) == 0) {
                helpToggled = true;
            } else {
                helpToggled = false;
            }

            AsteroidCanvas.soundFlags |= 0x20;
            clearLines();
            Game.popupType = (short) (178 + cursorIndex);
            Game.popupMode = 1;
            Game.popupTimer = 300;
            itemActions[0] = -1;
            itemActions[1] = 6;
        }

        if (moved) {
            // Reselects row 0 so its label shows the name of the new cell, and wraps the help text
            // again.
            selectIndex((short) 0);
            textBuffer = AsteroidCanvas.textBuffer;
            textBuffer.setLength(0);
            textBuffer.append(TextBank.texts[161]);
            drawText(textBuffer);
        }

        // The help text is restored once a popup has closed and cleared the lines.
        if (lineCount == 0 && Game.popupMode == 0) {
            textBuffer = AsteroidCanvas.textBuffer;
            textBuffer.setLength(0);
            textBuffer.append(TextBank.texts[161]);
            drawText(textBuffer);
        }

        // Masks the four direction bits (15360 = 0x3C00), so a held key moves the cursor once.
        AsteroidCanvas.updateInputMask(15360);
    }

    /**
     * Draws the 4x4 gallery. Each cell is (gridSize - 12) / 4 wide with 4-pixel gaps, so a grid of
     * 172 gives 40-pixel cells spanning 172, centred. Unlocked cells show a picture, and the
     * cursor cell is drawn in lighter colours with a white border.
     */
    private static void drawGallery(Graphics graphics) {
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        int index = 0;
        int y = topMargin + AsteroidCanvas.glyphHeights[3] + 4;
        int cell = gridSize - 12 >> 2;
        int startX = AsteroidCanvas.centerX - ((cell << 2) + 12 >> 1);

        for (int row = 0; row < 4; row++) {
            int x = startX;

            for (int column = 0; column < 4; column++) {
                graphics.setColor(index == cursorIndex ? 8572382 : 32938);
                graphics.fillRect(x, y, cell, cell);
                graphics.setColor(index == cursorIndex ? 16777215 : 0);
                graphics.drawRect(x, y, cell - 1, cell - 1);
                if ((unlockedBits & 1 << index) != 0) {
                    Game.drawFrame(graphics, Game.bgLayerFrame, x + (cell >> 1), y + (cell >> 1), 3);
                    graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
                }

                index++;
                x += cell + 4;
            }

            y += cell + 4;
        }
    }

    /**
     * Closes the gallery after an unlock message and marks all current unlocks as seen. It then
     * takes the route finishResults would have taken: replay summary, game-over summary, or the
     * upgrade or loadout screen, with a stat message first unless the unlock came from
     * confirmUpgrades.
     */
    private static void closeGallery() {
        prevUnlockedBits = unlockedBits;
        if ((Game.stateFlags & 0x20) != 0) {
            Game.stateFlags &= ~2;
            enterScreen((short) 11, (short) -1);
            return;
        }

        if ((progressFlags & 1) != 0) {
            enterScreen((short) 13, (short) -1);
            return;
        }

        if ((progressFlags & 2) != 0) {
            lastScreen = 16;
            lastArg = 0;
        } else {
            lastScreen = 17;
            lastArg = 0;
        }

        if (!restoredFromSave) {
            if (!buildStatMessage()) {
                enterScreen(lastScreen, lastArg);
                return;
            }

            enterScreen((short) 14, (short) -1);
        } else {
            restoredFromSave = false;
            enterScreen(lastScreen, lastArg);
        }
    }

    /**
     * Counts the set bits among the 16 gallery bits.
     */
    private static short countUnlocked() {
        short count = 0;

        for (int i = 0; i < 16; i++) {
            if ((unlockedBits & 1 << i) != 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts the thresholds reached across the three groups. Weapon and system entries of 32767
     * are skipped. Ship entries are counted from 1 and stop at the first one not reached, since
     * they are stored in read order.
     */
    private static short countStats() {
        short count = 0;

        for (int i = 0; i < 9; i++) {
            if (weaponThresholds[i] != 32767 && weaponThresholds[i] <= currentStats[0]) {
                count++;
            }
        }

        for (int i = 0; i < 9; i++) {
            if (systemThresholds[i] != 32767 && systemThresholds[i] <= currentStats[1]) {
                count++;
            }
        }

        for (int i = 1; i < 5 && shipThresholds[i] <= currentStats[2]; i++) {
            count++;
        }

        return count;
    }

    /**
     * Percentage of all enemies in the wave definitions rescued over the stages completed so far,
     * rounded down. Type -1 entries add their second value and type 1 entries six times their
     * second value; other types add nothing.
     */
    private static short computePercent() {
        int cleared = 0;
        int stages = saveRow * 8 + saveCol;
        for (int i = 0; i < stages; i++) {
            cleared += historyRescued[i];
        }

        // Total number of enemies found in the wave definitions
        int total = 0;
        int pos = 1;
        short groups = Game.levelData[0];
        for (int i = 0; i < groups; i++) {
            short waves = Game.levelData[pos++];
            for (int j = 0; j < waves; j++) {
                short entries = Game.levelData[pos++];
                for (int k = 0; k < entries; k++) {
                    short type;
                    if ((type = Game.levelData[pos++]) == -1) {
                        total += Game.levelData[pos + 1];
                        pos += 2;
                    } else {
                        if (type == 1) {
                            total += Game.levelData[pos + 1] * 6;
                        }
                        pos += 3;
                    }
                }
            }
        }

        return (short) (cleared * 100 / total);
    }

    /**
     * Leaves play for the menus. Name entry opens only when the score beats the lowest table
     * entry; a tie does not qualify.
     */
    private static void checkHighScore() {
        returnToMenus();
        if (Game.score > scoreValues[9]) {
            enterScreen((short) 30, (short) -1);
            return;
        }

        returnToMenu();
    }

    /**
     * Fills the static buffers once: the high-score names, the item buffers, 80 wrapped lines and
     * the message buffer, all sized by AsteroidCanvas.charsPerLine. It stores the canvas and turns
     * code entry off.
     */
    public GameScreen(AsteroidCanvas canvas) {
        System.gc();
        scoreNames = new StringBuffer[10];
        for (int i = 0; i < 10; ++i) {
            scoreNames[i] = new StringBuffer(playerNames[i]);
        }

        itemBuffers = new StringBuffer[10];
        for (int i = 0; i < 10; ++i) {
            itemBuffers[i] = new StringBuffer(AsteroidCanvas.charsPerLine);
        }

        lineBuffers = new StringBuffer[80];
        for (int i = 0; i < 80; ++i) {
            lineBuffers[i] = new StringBuffer(AsteroidCanvas.charsPerLine);
        }

        messageBuffer = new StringBuffer(AsteroidCanvas.charsPerLine);

        GameScreen.canvas = canvas;
        hasSavedGame = false;
        digitBuffer = new int[6];
        enteredDigits = -1;
        listHeight = 16 + AsteroidCanvas.glyphHeights[1] + 7;
    }

    /**
     * Steps through the splash sequence on a 3000 ms timer. In game state 1, splash index 0 to 3
     * each show an image, and once the first has shown, the 0x20000 key skips to the next. The
     * sequence ends with the logo ring and game state 3. State 5 shows one image and then requests
     * exit.
     */
    public static void updateSplash() {
        if (AsteroidCanvas.gameState == 5) {
            SoundManager.stopMusic();
        }

        splashTimer = (int) (splashTimer - AsteroidCanvas.frameDelta);
        // && binds first, so the key skip applies only in state 1 after the first splash, while
        // the timer ends any splash.
        if (splashTimer <= 0 || AsteroidCanvas.gameState == 1 && splashIndex >= 0
                && (AsteroidCanvas.inputState & 0x20000) != 0) {
            AsteroidCanvas.updateInputMask(131072);
            splashImage = null;
            System.gc();
            splashTimer = 3000;
            splashIndex++;
            if (AsteroidCanvas.gameState == 5 && splashIndex < 1 || AsteroidCanvas.gameState == 1 && splashIndex < 4) {
                System.gc();

                try {
                    if (AsteroidCanvas.gameState == 5) {
                        if (splashIndex == 0) {
                            splashImage = Assets.loadImage("/HO_240x320.png");
                        }
                    } else if (splashIndex == 0) {
                        splashImage = Assets.loadImage("/HO_240x320.png");
                    } else if (splashIndex == 1) {
                        splashImage = Assets.loadImage("/mobliss_240x320.png");
                    } else if (splashIndex == 2) {
                        splashImage = Assets.loadImage("/TunaMob_240x320.png");
                    } else if (splashIndex == 3) {
                        splashImage = Assets.loadImage("/AZ_Logo_240x320.png");
                    }
                } catch (Exception e) {
                    splashImage = null;
                }

                System.gc();
            } else {
                if (AsteroidCanvas.gameState == 5) {
                    requestExit();
                    return;
                }

                splashImage = null;
                System.gc();
                initLogoRing(false);
                AsteroidCanvas.gameState = 3;
            }

            AsteroidCanvas.repaintPending = true;
        }

        if (AsteroidCanvas.gameState == 5) {
            AsteroidCanvas.setSoftKeys(-1, -1);
        }
    }

    public static void paintSplash(Graphics graphics) {
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        if (splashIndex >= 0) {
            if (AsteroidCanvas.gameState == 5) {
                graphics.setColor(fadeColors[splashIndex]);
            } else {
                graphics.setColor(splashColors[splashIndex]);
            }

            graphics.fillRect(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, AsteroidCanvas.centerX, AsteroidCanvas.canvasHeight >> 1, 3);
            }

            if (AsteroidCanvas.gameState == 1) {
                // Bit 3 of 8 selects splash 3, the last one, for the bottom text.
                if ((8 & 1 << splashIndex) != 0) {
                    AsteroidCanvas.drawTextString(graphics, TextBank.tables[21][1], AsteroidCanvas.centerX,
                            AsteroidCanvas.canvasHeight - 4, 33, 16777215, 3, false);
                }
            } else if (AsteroidCanvas.gameState == 5) {
                // On screens under 128 pixels tall the exit text goes at the top.
                if (AsteroidCanvas.canvasHeight < 128) {
                    AsteroidCanvas.drawTextString(graphics, TextBank.texts[25], AsteroidCanvas.centerX, 2, 17, 16777215,
                            3, false);
                } else {
                    AsteroidCanvas.drawTextString(graphics, TextBank.texts[25], AsteroidCanvas.centerX,
                            AsteroidCanvas.canvasHeight - AsteroidCanvas.glyphHeights[3] - 2, 33, 16777215, 3, false);
                }
            }
        }
    }

    /**
     * Enters the menus after the splashes. It loads the arrow and logo images, sets up the
     * starfield and opens the first-run sound question when sound is available, or the main menu
     * otherwise.
     */
    public static void startMenus() {
        fontHeight = AsteroidCanvas.glyphHeights[3];
        loadImages();
        Game.initStarfield();
        listHeight = 16 + AsteroidCanvas.glyphHeights[1] + 7;
        AsteroidCanvas.updateInputMask(131072);
        bonusLevel = 0;
        if (AsteroidCanvas.soundEnabled) {
            enterScreen((short) 0, (short) 0);
        } else {
            enterScreen((short) 1, (short) 0);
        }

        AsteroidCanvas.gameState = 2;
    }

    /**
     * Loads any image still missing. On a failure it returns with imagesLoaded false, so
     * drawSprite draws nothing, and a later call retries only the missing images.
     */
    public static void loadImages() {
        if (!imagesLoaded) {
            for (int i = 0; i < imagePaths.length; ++i) {
                if (images[i] == null) {
                    try {
                        System.gc();
                        images[i] = Assets.loadImage(imagePaths[i]);
                    } catch (Exception e) {
                        imagesLoaded = false;
                        return;
                    }
                }
            }
        }

        System.gc();
        imagesLoaded = true;
    }

    private static void resetScreenText() {
        clearLines();
    }

    private static void requestExit() {
        AsteroidCanvas.exitRequested = true;
    }

    /**
     * Draws one spriteRects cell. The anchor bits are read as in Graphics (1 horizontal centre, 8
     * right, 2 vertical centre, 0x20 bottom). It clips to the cell and offsets the whole image so
     * only that cell shows, and it leaves the clip set, which callers reset.
     */
    private static void drawSprite(Graphics graphics, int sprite, int x, int y, int anchor) {
        if (!imagesLoaded) {
            return;
        }

        if (images[spriteRects[sprite][4]] != null) {
            if ((anchor & 1) != 0) {
                x -= spriteRects[sprite][2] >> 1;
            } else if ((anchor & 8) != 0) {
                x -= spriteRects[sprite][2];
            }

            if ((anchor & 2) != 0) {
                y -= spriteRects[sprite][3] >> 1;
            } else if ((anchor & 0x20) != 0) {
                y -= spriteRects[sprite][3];
            }

            graphics.setClip(x, y, spriteRects[sprite][2], spriteRects[sprite][3]);
            graphics.drawImage(images[spriteRects[sprite][4]], x - spriteRects[sprite][0], y - spriteRects[sprite][1],
                    20);
        }
    }

    // Splits the text into lines that fit the given width
    public static void wrapText(StringBuffer text, int maxWidth, int font, int top, int bottom) {
        // Words are added while the line stays under maxWidth - 6. A word that does not fit starts
        // the next line. A newline ends a line, and one leading space or newline is skipped per
        // line. A word wider than an empty line is cut character by character. Wrapping stops at
        // 80 lines.
        scrollOffset = 0;
        lineCount = 0;

        if (text != null && text.length() != 0) {
            textTop = top;
            textBottom = bottom;
            clearLines();
            StringBuffer word = new StringBuffer(64);
            int lineStartIndex = 0;
            // The font is remembered so that drawList and scrollList use matching line heights.
            fontIndex = font;
            textBuffer = AsteroidCanvas.textBuffer;
            char ch;

            do {
                StringBuffer line;
                (line = lineBuffers[lineCount++]).setLength(0);

                // Skip a separator at the start of the line
                if ((ch = text.charAt(lineStartIndex)) == ' ' || ch == '\n') {
                    lineStartIndex++;
                }

                int words = 0;
                if (lineStartIndex < text.length()) {
                    int lineWidth;
                    do {
                        int wordStart = lineStartIndex;
                        ch = text.charAt(lineStartIndex);

                        // Collect one word; a space before '!', '?', ':' or '/' stays inside it
                        do {
                            // A space stays in the word when the next character is '!', '?', ':'
                            // or '/', so "Yes !" cannot break before the '!'.
                            if (ch != '\n') {
                                word.append(ch);
                                lineStartIndex++;
                                try {
                                    ch = text.charAt(lineStartIndex);
                                } catch (IndexOutOfBoundsException e) {
                                    // Running past the end reads as '\0', which ends the word, the
                                    // line and the text.
                                    ch = '\0';
                                }
                            }
                        } while (ch == ' ' && lineStartIndex + 1 < text.length()
                                && (text.charAt(lineStartIndex + 1) == '!' || text.charAt(lineStartIndex + 1) == '?'
                                || text.charAt(lineStartIndex + 1) == ':' || text.charAt(lineStartIndex + 1) == '/')
                                || ch != ' ' && ch != '\0' && ch != '\n');

                        if ((lineWidth = AsteroidCanvas.measureBuffer(line, font)
                                + AsteroidCanvas.measureBuffer(word, font)) < maxWidth - 6) {
                            AsteroidCanvas.appendBuffer(line, word);
                            words++;
                        } else {
                            // The word is put back for the next line, unless it is the first on
                            // the line and could never fit.
                            lineStartIndex = wordStart;
                            ch = text.charAt(lineStartIndex);

                            // A word wider than the line is cut at the width
                            if (words == 0) {
                                word.setLength(0);
                                do {
                                    word.append(text.charAt(lineStartIndex++));
                                } while ((lineWidth = AsteroidCanvas.measureBuffer(line, font)
                                        + AsteroidCanvas.measureBuffer(word, font)) < maxWidth - 6);

                                // The loop stops one character past the width. That character is
                                // dropped and the index moved back, so it starts the next line.
                                word.deleteCharAt(word.length() - 1);
                                AsteroidCanvas.appendBuffer(line, word);
                                lineStartIndex--;
                                ch = text.charAt(lineStartIndex);
                            }
                        }

                        word.setLength(0);
                    } while (lineWidth < maxWidth - 6 && ch != '\0' && ch != '\n');
                }
            } while ((ch != '\n' || lineStartIndex + 1 < text.length()) && lineCount < 80 && ch != '\0');

            System.gc();
        }
    }

    /**
     * Scrolls the wrapped text one line. Down stops at the last start that still fills the view,
     * which loses room for arrows when the text overflows. With a 100-pixel band, 10-pixel lines
     * and 6-pixel arrows, up to 8 of 15 lines show, so the offset stops at 7.
     */
    private static void scrollList(int direction) {
        if (direction < 0) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else {
            int lineHeight = AsteroidCanvas.glyphHeights[fontIndex];
            int maxLines = (textBottom - textTop) / lineHeight;
            int maxDrawLines = (textBottom - textTop - (spriteRects[2][2] << 1)) / lineHeight;
            int visibleLines;
            if (lineCount > maxLines) {
                visibleLines = Math.min(maxDrawLines, lineCount);
            } else {
                visibleLines = Math.min(maxLines, lineCount);
            }

            if (scrollOffset < lineCount - visibleLines) {
                scrollOffset++;
            }
        }
    }

    public static void drawList(Graphics graphics, int startLine, int fillColor, boolean centered, boolean showArrows) {
        if (lineCount != 0 && lineBuffers != null) {
            // Leave room for the scroll arrows when the text does not fit
            int lineHeight = AsteroidCanvas.glyphHeights[fontIndex];
            // With the same 100-pixel band and 10-pixel lines, 10 fit, or 8 when arrow room is
            // kept. The padding of (100 - 80) / 2 = 10 above and below holds the arrows.
            int maxLines = (textBottom - textTop) / lineHeight;
            int maxDrawLines = (textBottom - textTop - (spriteRects[2][2] << 1)) / lineHeight;
            int lengthPastWhole = lineCount > maxLines ? 1 : 0;
            int maxScrollDown;
            if (lengthPastWhole != 0 && showArrows) {
                maxScrollDown = maxDrawLines;
            } else {
                maxScrollDown = maxLines;
            }

            if (maxScrollDown > lineCount) {
                maxScrollDown = lineCount;
            }

            boolean drawArrows;
            if (lengthPastWhole != 0 && showArrows && (AsteroidCanvas.gameState != 4 || (Game.stateFlags & 3) != 0)) {
                drawArrows = true;
            } else {
                drawArrows = false;
            }

            int padding = textBottom - textTop - maxScrollDown * lineHeight >> 1;
            int aboveFirstLine = textTop + padding;
            int belowLastLine = textBottom - padding;
            if (fillColor != -1) {
                graphics.setColor(fillColor);
            }

            // A start past the end is pulled back to the last line.
            if (startLine >= lineCount) {
                startLine = lineCount - 1;
            }

            int startY = aboveFirstLine;
            for (int offset = 0; offset < maxScrollDown; offset++) {
                AsteroidCanvas.drawTextBuffer(graphics, lineBuffers[startLine], AsteroidCanvas.centerX, startY, 17, -1,
                        fontIndex, centered);
                startY += lineHeight;
                startLine++;
            }

            if (drawArrows && (AsteroidCanvas.frameTick & 4) == 0) {
                if (scrollOffset > 0) {
                    drawSprite(graphics, 2, AsteroidCanvas.centerX, aboveFirstLine - (padding >> 1), 3);
                }

                if (scrollOffset + maxScrollDown < lineCount) {
                    drawSprite(graphics, 3, AsteroidCanvas.centerX, belowLastLine + (padding >> 1), 3);
                }

                graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            }
        }
    }

    /**
     * Empties every line buffer and sets lineCount to 0, so drawList draws nothing.
     */
    public static void clearLines() {
        for (int i = 0; i < 80; i++) {
            lineBuffers[i].setLength(0);
        }
        lineCount = 0;
    }

    /**
     * Draws the name-entry box, sized to five '*' characters, with the name typed so far. A
     * blinking '*' cursor shows while the name is under five letters and no letter is pending
     * (keyTimer at 0 or below).
     */
    private static void drawNameEntry(Graphics graphics) {
        int midX = AsteroidCanvas.centerX;
        int lineHeight = AsteroidCanvas.glyphHeights[3];
        int titleY = listHeight + lineHeight;
        AsteroidCanvas.drawTextString(graphics, TextBank.texts[210], midX, titleY, 17, -1, 3, false);
        textBuffer = AsteroidCanvas.textBuffer;
        textBuffer.setLength(0);

        for (int i = 0; i < 5; i++) {
            textBuffer.append("*");
        }

        int boxWidth = AsteroidCanvas.measureBuffer(textBuffer, 3);
        int boxX = midX - (boxWidth >> 1);
        int boxY = titleY + (AsteroidCanvas.glyphHeights[3] << 1);
        graphics.setColor(8572382);
        graphics.setClip(boxX - 1, boxY - 1, boxWidth + 2, lineHeight + 2);
        graphics.fillRect(boxX - 1, boxY - 1, boxWidth + 2, lineHeight + 2);
        int textX = AsteroidCanvas.centerX - (boxWidth >> 1);
        textBuffer.setLength(0);
        if (nameBuffer.length() > 0) {
            AsteroidCanvas.appendBuffer(textBuffer, nameBuffer);
        }

        if (nameBuffer.length() < 5 && keyTimer <= 0 && (AsteroidCanvas.frameTick & 8) == 0) {
            textBuffer.append("*");
        }

        AsteroidCanvas.drawTextBuffer(graphics, textBuffer, textX, boxY, 0, 16777215, 3, true);
    }

    /**
     * Multi-tap entry. A digit that differs from the last one appends the first letter on its key.
     * The same digit within 1500 ms replaces the last letter with the next one, wrapping. Back
     * deletes a letter. Confirm with a non-empty name stores the score, saves and returns to the
     * menus.
     */
    private static void updateNameEntry() {
        if (keyTimer > 0) {
            keyTimer = (int) (keyTimer - AsteroidCanvas.frameDelta);
            if (keyTimer <= 0) {
                // When the pending letter times out, lastKey becomes -1, so even the same key then
                // starts a new letter.
                lastKey = -1;
                AsteroidCanvas.repaintPending = true;
            }
        }

        if ((AsteroidCanvas.frameTick & 7) == 0) {
            AsteroidCanvas.repaintPending = true;
        }

        // Multi-tap letter entry on the number keys
        for (int key = 0; key < 10; key++) {
            if (nameBuffer.length() <= 5 && (AsteroidCanvas.inputState & 1 << key) != 0) {
                AsteroidCanvas.updateInputMask(1 << key);
                AsteroidCanvas.repaintPending = true;
                keyTimer = 1500;
                // Pressing 2 twice gives "A" then "B". The fourth press shows '2', and the fifth
                // wraps back to 'A'.
                if (key != lastKey) {
                    keyRepeat = 0;
                } else if (++keyRepeat >= keyLetters[key].length) {
                    keyRepeat = 0;
                }

                // With five letters already typed, a different key overwrites the last letter
                // instead of appending.
                if (key != lastKey && nameBuffer.length() < 5) {
                    nameBuffer.append(keyLetters[key][keyRepeat]);
                } else {
                    nameBuffer.setCharAt(nameBuffer.length() - 1, keyLetters[key][keyRepeat]);
                }

                lastKey = key;
            }
        }

        nameLength = nameBuffer.length();
        if ((AsteroidCanvas.inputState & 0x40000) != 0) {
            if (nameLength > 0) {
                lastKey = -1;
                nameBuffer.deleteCharAt(nameLength - 1);
                nameLength--;
                AsteroidCanvas.repaintPending = true;
            }
        } else if ((AsteroidCanvas.inputState & 0x20000) != 0 && nameLength > 0) {
            insertHighScore(nameBuffer, Game.score);
            saveGame();
            AsteroidCanvas.updateInputMask(-1);
            // Once saveRow reaches 4, message 72 is shown before the main menu.
            if (saveRow >= 4) {
                lastScreen = 1;
                lastArg = 0;
                messageBuffer.setLength(0);
                messageBuffer.append(TextBank.texts[72]);
                enterScreen((short) 14, (short) -1);
                return;
            }

            enterScreen((short) 1, (short) 0);
        }
    }

    /**
     * Goes to the main menu, showing message 72 first once saveRow reaches 4.
     */
    private static void returnToMenu() {
        if (saveRow >= 4) {
            lastScreen = 1;
            lastArg = 0;
            messageBuffer.setLength(0);
            messageBuffer.append(TextBank.texts[72]);
            enterScreen((short) 14, (short) -1);
            return;
        }

        enterScreen((short) 1, (short) 0);
    }

    // Draws the high score table, or scrolls it when called without graphics
    private static void drawHighScores(Graphics graphics) {
        // Ten rows fit between the title and the baseline when fullLines is at least 10. Otherwise
        // fewer rows show, with arrow room, and the table scrolls.
        int startY = topMargin + AsteroidCanvas.glyphHeights[3] + 2;
        int endY = AsteroidCanvas.baselineY;
        int lineHeight = AsteroidCanvas.glyphHeights[3];
        int fullLines = (endY - startY) / lineHeight;
        int arrowLines = (endY - startY - (spriteRects[2][2] << 1)) / lineHeight;
        // Called with null from update to scroll, and with graphics from paint to draw.
        if (graphics == null) {
            if ((AsteroidCanvas.inputState & 0x400) != 0) {
                if (scoreScroll > 0) {
                    scoreScroll--;
                }
            } else if ((AsteroidCanvas.inputState & 0x800) != 0) {
                if (10 > fullLines) {
                    if (scoreScroll < 10 - arrowLines) {
                        scoreScroll++;
                    }
                } else if (scoreScroll < 10 - fullLines) {
                    scoreScroll++;
                }
            }
        } else {
            int countLines;
            int y;
            if (10 > fullLines) {
                countLines = Math.min(arrowLines, 10);
                y = startY + (endY - startY - lineHeight * countLines >> 1) - spriteRects[2][2];
            } else {
                countLines = Math.min(fullLines, 10);
                y = startY + (endY - startY - lineHeight * countLines >> 1);
            }

            int firstItemY = y;
            if (10 > fullLines) {
                y += spriteRects[2][2];
                countLines = Math.min(arrowLines, 10);
            }

            for (int row = scoreScroll; row < scoreScroll + countLines; row++) {
                AsteroidCanvas.drawTextBuffer(graphics, scoreNames[row], 8, y, 20, -1, 3, false);
                AsteroidCanvas.textBuffer.setLength(0);
                AsteroidCanvas.textBuffer.append(scoreValues[row]);
                AsteroidCanvas.drawTextBuffer(graphics, AsteroidCanvas.textBuffer, AsteroidCanvas.canvasWidth - 8, y,
                        24, -1, 3, false);
                y += lineHeight;
            }

            if (10 > fullLines && (AsteroidCanvas.frameTick & 4) == 0) {
                if (scoreScroll != 0) {
                    drawSprite(graphics, 2, AsteroidCanvas.centerX, firstItemY, 17);
                }

                if (scoreScroll + countLines < 10) {
                    drawSprite(graphics, 3, AsteroidCanvas.centerX, y, 17);
                }

                graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
            }
        }
    }

    /**
     * Restores the default names and scores in table order.
     */
    private static void resetHighScores() {
        for (int i = 0; i < 10; ++i) {
            scoreNames[i].setLength(0);
            scoreNames[i].append(playerNames[i]);
            scoreValues[i] = defaultScores[i];
        }
    }

    // Replaces the lowest entry and re-sorts the table
    private static void insertHighScore(StringBuffer text, int score) {
        // The new entry replaces the lowest row, and bubble sorting moves it up to its place.
        scoreValues[9] = score;
        scoreNames[9].setLength(0);
        AsteroidCanvas.appendBuffer(scoreNames[9], text);
        boolean swapped;

        do {
            swapped = false;

            for (int i = 0; i < 9; i++) {
                if (scoreValues[i] < scoreValues[i + 1]) {
                    int tmpScore = scoreValues[i];
                    scoreValues[i] = scoreValues[i + 1];
                    scoreValues[i + 1] = tmpScore;
                    StringBuffer tmpName = scoreNames[i];
                    scoreNames[i] = scoreNames[i + 1];
                    scoreNames[i + 1] = tmpName;
                    swapped = true;
                }
            }
        } while (swapped);

        // Searches up from the bottom, so with equal scores the matching row nearest the bottom is
        // highlighted.
        highlightIndex = 9;
        while (scoreValues[highlightIndex] != score) {
            highlightIndex--;
        }

        scoreScroll = 0;
    }

    /**
     * With sound available, the music follows soundFlags bit 4: stopped when it is clear,
     * restarted otherwise.
     */
    private static void applyMusicSetting() {
        if (AsteroidCanvas.soundEnabled) {
            if ((AsteroidCanvas.soundFlags & 4) == 0) {
                SoundManager.stopMusic();
                return;
            }

            restartMusic();
        }
    }

    /**
     * Music stays off during exit state 5 and on the first-run sound question. Otherwise, when bit
     * 4 is set, it restarts the music by stopping it and posting event 0 to the sound manager.
     */
    private static void restartMusic() {
        if (AsteroidCanvas.gameState == 5) {
            SoundManager.stopMusic();
            return;
        }

        if (screenId == 0) {
            return;
        }

        if ((AsteroidCanvas.soundFlags & 4) != 0) {
            SoundManager.stopMusic();
            AsteroidCanvas.soundManager.postEvent((byte) 0, 64, 0);
        }
    }

    /**
     * Pauses play and opens pause menu screen 8 with row 0 selected.
     */
    public static void pauseGame() {
        Game.stateFlags |= 1;
        AsteroidCanvas.updateInputMask(-1);
        enterScreen((short) 8, (short) 0);
    }

    /**
     * Starts play of the current stage, or goes to game over when no lives are left. Bonus flag
     * 0x100 forces a preset loadout and bonusLevel 5. Unlocks are measured from this point, so
     * only those earned in this level are announced.
     */
    private static void startGame() {
        SoundManager.stopMusic();
        progressFlags &= ~1;
        if (Game.livesRemaining <= 0) {
            gameOver();
            return;
        }

        resetScreenText();
        AsteroidCanvas.setSoftKeys(-1, -1);
        AsteroidCanvas.updateInputMask(-1);
        AsteroidCanvas.gameState = 4;
        if ((Game.upgradeFlags & 0x100) != 0) {
            bonusLevel = 5;
            Game.weaponSlots[0] = 0;
            Game.weaponSlots[1] = 3;
            Game.specialSlots[0] = 1;
            Game.secondarySlots[0] = 2;
            Game.secondarySlots[1] = 5;
            Game.secondarySlots[2] = 8;
        }

        if (bonusLevel > 0) {
            Game.shipType = (short) (bonusLevel - 1);
        }

        prevUnlockedBits = unlockedBits;
        Game.restartLevel();
    }

    /**
     * Closes any popup, clears the pause and between-level bits and returns to menu state 2,
     * reloading menu images that are missing.
     */
    private static void returnToMenus() {
        Game.popupMode = 0;
        Game.stateFlags &= ~3;
        AsteroidCanvas.gameState = 2;
        AsteroidCanvas.updateInputMask(-1);
        loadImages();
    }

    /**
     * Quitting reloads the saved record, so the run's unsaved progress is discarded.
     */
    private static void quitToMenu() {
        loadGame();
        restartMusic();
        returnToMenus();
        enterScreen((short) 1, (short) 0);
    }

    /**
     * Ends a run. Outside replays it marks the run over and resets the starting score and lives.
     * It saves and shows game-over summary 13.
     */
    public static void gameOver() {
        Game.stateFlags |= 2;
        AsteroidCanvas.updateInputMask(-1);
        restartMusic();
        if ((Game.stateFlags & 0x20) == 0) {
            progressFlags |= 1;
            startScore = 0;
            startLives = 3;
        }

        saveGame();
        enterScreen((short) 13, (short) -1);
    }

    /**
     * Shows level-failed message 71. Its confirm returns to results screen 15 with no selection.
     */
    public static void showLevelFailed() {
        Game.stateFlags |= 2;
        AsteroidCanvas.updateInputMask(-1);
        restartMusic();
        progressFlags |= 1;
        lastScreen = 15;
        lastArg = -1;
        messageBuffer.setLength(0);
        messageBuffer.append(TextBank.texts[71]);
        enterScreen((short) 14, (short) -1);
    }

    /**
     * Opens results screen 15 for the cleared stage.
     */
    public static void showLevelResults() {
        Game.stateFlags |= 2;
        AsteroidCanvas.updateInputMask(-1);
        restartMusic();
        enterScreen((short) 15, (short) -1);
    }

    /**
     * Stages run from 0 to 8. Passing 8 moves to stage 0 of the next level and adds a life. It
     * also marks the upgrade and loadout screens as pending and applies the bought stat points.
     */
    private static void advanceStage() {
        Game.currentStage++;
        if (Game.currentStage > 8) {
            Game.currentStage = 0;
            Game.livesRemaining++;
            Game.currentLevel++;
        }

        progressFlags |= 4;
        progressFlags |= 2;
        currentStats[0] += bonusStats[0];
        currentStats[1] += bonusStats[1];
        currentStats[2] += bonusStats[2];
    }

    /**
     * Saves everything to the single record of "SaveGames" unless Game.hudFlags bit 1 is set. The
     * store is deleted and recreated, so it holds a single record. The field order must match
     * loadGame exactly. Any failure is ignored and leaves the save as it ended up.
     */
    public static void saveGame() {
        if ((Game.hudFlags & 1) != 0) {
            return;
        }

        System.gc();
        Thread.yield();

        try {
            Thread.sleep(50L);
        } catch (Exception ignored) {
        }

        RecordStore store = null;

        try {
            RecordStore.deleteRecordStore("SaveGames");
        } catch (Exception ignored) {
        }

        try {
            store = RecordStore.openRecordStore("SaveGames", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(-126458555);
            out.writeInt(16778752);
            out.writeShort(AsteroidCanvas.soundFlags);

            try {
                for (int i = 0; i < 10; i++) {
                    AsteroidCanvas.writeBuffer(out, scoreNames[i]);
                    out.writeInt(scoreValues[i]);
                }
            } catch (IOException ignored) {
            }

            out.writeShort(progressFlags);
            out.writeShort(saveRow);
            out.writeShort(saveCol);
            out.writeInt(unlockedBits);
            out.writeInt(prevUnlockedBits);
            out.writeShort(eventFlags);
            out.writeInt(startScore);
            out.writeShort(startLives);
            out.writeShort(startCoins);

            for (int i = 0; i < 3; i++) {
                out.writeShort(bonusStats[i]);
            }

            for (int i = 0; i < 3; i++) {
                out.writeShort(currentStats[i]);
            }

            // Only slots 0 to 31 are stored.
            for (int i = 0; i < 32; i++) {
                out.writeShort(historyShip[i]);

                for (int j = 0; j < 3; j++) {
                    out.writeShort(historyWeapons[i][j]);
                }

                for (int j = 0; j < 3; j++) {
                    out.writeShort(historySecondaries[i][j]);
                }

                for (int j = 0; j < 2; j++) {
                    out.writeShort(historySpecials[i][j]);
                }

                out.writeInt(historyBestScore[i]);
                out.writeShort(historyRescuedPercent[i]);
                out.writeShort(historyRescued[i]);
                out.writeShort(historyBestTime[i]);
                out.writeShort(historyVisits[i]);
            }

            // Byte sum of everything written so far
            byte[] data = bytes.toByteArray();
            // Sum of every byte written so far, each taken as signed. loadGame adds up all bytes
            // except the last four and compares.
            int checksum = 0;
            for (int i = 0; i < data.length; i++) {
                checksum += data[i];
            }

            out.writeInt(checksum);
            byte[] record = bytes.toByteArray();
            bytes.reset();
            out.close();
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }

        System.gc();
    }

    /**
     * Reads the save in saveGame's order, checking the two header words and the byte sum. On any
     * failure, including a missing store, it sets the default sound flags (32, 8 and 16), resets
     * the scores, starts a new game and deletes the store. Fields read before a failure are then
     * overwritten by those defaults.
     */
    public static void loadGame() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("SaveGames", false);
            byte[] record = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            if (in.readInt() != -126458555) {
                throw new Exception("");
            }

            if (in.readInt() != 16778752) {
                throw new Exception("");
            }

            AsteroidCanvas.soundFlags = in.readShort();

            for (int i = 0; i < 10; i++) {
                AsteroidCanvas.readBuffer(in, scoreNames[i]);
                scoreValues[i] = in.readInt();
            }

            progressFlags = in.readShort();
            saveRow = in.readShort();
            saveCol = in.readShort();
            unlockedBits = in.readInt();
            prevUnlockedBits = in.readInt();
            eventFlags = in.readShort();
            startScore = in.readInt();
            startLives = in.readShort();
            startCoins = in.readShort();

            for (int i = 0; i < 3; i++) {
                bonusStats[i] = in.readShort();
            }

            for (int i = 0; i < 3; i++) {
                currentStats[i] = in.readShort();
            }

            for (int i = 0; i < 32; i++) {
                historyShip[i] = in.readShort();

                for (int j = 0; j < 3; j++) {
                    historyWeapons[i][j] = in.readShort();
                }

                for (int j = 0; j < 3; j++) {
                    historySecondaries[i][j] = in.readShort();
                }

                for (int j = 0; j < 2; j++) {
                    historySpecials[i][j] = in.readShort();
                }

                historyBestScore[i] = in.readInt();
                historyRescuedPercent[i] = in.readShort();
                historyRescued[i] = in.readShort();
                historyBestTime[i] = in.readShort();
                historyVisits[i] = in.readShort();
            }

            int storedChecksum = in.readInt();
            int checksum = 0;

            for (int i = 0; i < record.length - 4; i++) {
                checksum += record[i];
            }

            if (storedChecksum != checksum) {
                throw new Exception("");
            }

            in.close();
            AsteroidCanvas.soundOverridden = true;
        } catch (Exception e) {
            // Missing or damaged save: start from defaults
            AsteroidCanvas.soundFlags = 32;
            AsteroidCanvas.soundFlags |= 8;
            AsteroidCanvas.soundFlags |= 0x10;
            resetHighScores();
            newGame();

            try {
                RecordStore.deleteRecordStore("SaveGames");
                store = null;
            } catch (Exception ignored) {
            }
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }

        System.gc();
    }

    /**
     * Starts a new game and clears upgradeFlags bits 1, 2 and 4.
     */
    public static void resetProgress() {
        newGame();
        Game.upgradeFlags &= ~3;
        Game.upgradeFlags &= ~4;
    }

    /**
     * Resets the run to level 0, stage 0 with 3 lives and no score, coins, stats or unlocks.
     * progressFlags 1 keeps storeStageResult from clearing a slot, and slot 0 then gets the
     * starting loadout.
     */
    public static void newGame() {
        progressFlags = 1;
        Game.currentStage = 0;
        Game.currentLevel = 0;
        eventFlags = 0;
        startScore = 0;
        unlockedBits = 0;
        Game.score = 0;
        Game.livesRemaining = 3;
        Game.coins = 0;
        Game.shipType = 0;
        Game.resetSlots();

        for (int i = 0; i < 3; i++) {
            bonusStats[i] = 0;
        }

        for (int i = 0; i < 3; i++) {
            currentStats[i] = 0;
        }

        storeStageResult();
        storeLoadout();
    }

    /**
     * Records a cleared stage. It moves the saved point to the current stage and keeps its
     * starting lives and coins. The results of the stage just left go in the previous slot. While
     * a run is in progress, the new stage's loadout is stored and its result slot cleared. After
     * advancing from level 0 stage 2, for example, stage 3 is saved and the results go in slot 2.
     */
    private static void storeStageResult() {
        if ((Game.stateFlags & 0x100) != 0) {
            progressFlags |= 8;
        } else {
            progressFlags &= ~8;
        }

        saveRow = Game.currentLevel;
        saveCol = Game.currentStage;
        startLives = Game.livesRemaining;
        startCoins = Game.coins;
        int stage;
        if ((stage = saveRow * 8 + saveCol) > 0) {
            historyBestScore[stage - 1] = Game.score - startScore;
            // The rescue percentage is rounded down, and the time is converted from milliseconds
            // to whole seconds.
            historyRescuedPercent[stage - 1] = (short) (Game.rescuedCount * 100 / Game.rescueGoal);
            historyRescued[stage - 1] = (short) Game.rescuedCount;
            historyBestTime[stage - 1] = (short) (Game.elapsedTime / 1000);
            historyVisits[stage - 1] = 1;
        }

        startScore = Game.score;
        if ((progressFlags & 1) == 0) {
            storeLoadout();
            historyBestScore[stage] = 0;
            historyRescuedPercent[stage] = 0;
            historyRescued[stage] = 0;
            historyBestTime[stage] = 0;
            historyVisits[stage] = 0;
        }
    }

    /**
     * Copies the current ship and slot choices into the history slot of the saved stage.
     */
    private static void storeLoadout() {
        int stage = saveRow * 8 + saveCol;
        historyShip[stage] = Game.shipType;

        for (int i = 0; i < 3; i++) {
            historyWeapons[stage][i] = Game.weaponSlots[i];
        }

        for (int i = 0; i < 3; i++) {
            historySecondaries[stage][i] = Game.secondarySlots[i];
        }

        for (int i = 0; i < 2; i++) {
            historySpecials[stage][i] = Game.specialSlots[i];
        }
    }

    /**
     * Keeps the best results of a replayed stage and counts the visit. Each rescue beyond the
     * previous best adds a coin to startCoins: 6 against an old 4 gives 2. A time of 0 counts as
     * unset, so any first time is kept.
     */
    private static void updateReplayRecord() {
        if (Game.currentStage == 8) {
            Game.currentStage--;
        }

        int stage = Game.currentLevel * 8 + Game.currentStage;
        if (Game.score > historyBestScore[stage]) {
            historyBestScore[stage] = Game.score;
        }

        if (Game.rescuedCount > historyRescued[stage]) {
            startCoins += Game.rescuedCount - historyRescued[stage];
            historyRescued[stage] = (short) Game.rescuedCount;
            historyRescuedPercent[stage] = (short) (Game.rescuedCount * 100 / Game.rescueGoal);
        }

        int seconds = Game.elapsedTime / 1000;
        if (historyBestTime[stage] == 0 || historyBestTime[stage] > seconds) {
            historyBestTime[stage] = (short) seconds;
        }

        historyVisits[stage]++;
    }

    /**
     * Restores score, lives, coins and loadout to their state at the start of the saved stage, for
     * continuing from there.
     */
    private static void restoreStage() {
        int stage = Game.currentLevel * 8 + Game.currentStage;
        Game.score = startScore;
        Game.livesRemaining = startLives;
        Game.coins = startCoins;
        Game.shipType = historyShip[stage];

        for (int i = 0; i < 3; i++) {
            Game.weaponSlots[i] = historyWeapons[stage][i];
        }

        for (int i = 0; i < 3; i++) {
            Game.secondarySlots[i] = historySecondaries[stage][i];
        }

        for (int i = 0; i < 2; i++) {
            Game.specialSlots[i] = historySpecials[stage][i];
        }
    }

    /**
     * Restores only the ship and slots stored for the chosen stage, for a replay that keeps its
     * own score.
     */
    private static void restoreLoadout() {
        int stage = Game.currentLevel * 8 + Game.currentStage;
        Game.shipType = historyShip[stage];

        for (int i = 0; i < 3; i++) {
            Game.weaponSlots[i] = historyWeapons[stage][i];
        }

        for (int i = 0; i < 3; i++) {
            Game.secondarySlots[i] = historySecondaries[stage][i];
        }

        for (int i = 0; i < 2; i++) {
            Game.specialSlots[i] = historySpecials[stage][i];
        }
    }

    // Places 16 enemies on a circle around the screen centre
    private static void initLogoRing(boolean keepState) {
        // The radius is a quarter of the smaller screen side, 60 on a 240-pixel-wide screen. Each
        // point's facing is the direction from the centre, halved. keepState false also resets
        // Game.pendingState.
        if (!keepState) {
            Game.pendingState = 0;
        }

        Game.loadIndex = 0;
        tickCount = 0;
        int angle = -4194304;
        int step = AsteroidCanvas.fixedDivideScaled(16777216, 1048576);
        int radius;
        if (AsteroidCanvas.canvasHeight > AsteroidCanvas.canvasWidth) {
            radius = AsteroidCanvas.canvasWidth >> 2;
        } else {
            radius = AsteroidCanvas.canvasHeight >> 2;
        }

        for (int i = 0; i < 16; i++) {
            int dx = AsteroidCanvas.cosFixed(angle) * radius >> 16;
            int dy = AsteroidCanvas.sinFixed(angle) * radius >> 16;
            angle += step;
            int x = dx + (AsteroidCanvas.canvasWidth >> 1);
            int y = dy + (AsteroidCanvas.canvasHeight >> 1);
            Game.enemyX[i] = x;
            Game.enemyY[i] = y;
            Game.enemyAnimFrame[i] = AsteroidCanvas.getDirectionIndex(AsteroidCanvas.canvasWidth >> 1,
                    AsteroidCanvas.canvasHeight >> 1, x, y) >> 1;
        }
    }

    /**
     * Counts a tick and repaints only when drawing was already enabled, so the first call after
     * AsteroidCanvas.drawEnabled is cleared only turns drawing back on.
     */
    public static void tick() {
        if (AsteroidCanvas.drawEnabled) {
            tickCount++;
            AsteroidCanvas.repaintPending = true;
            AsteroidCanvas.setSoftKeys(-1, -1);
        }

        AsteroidCanvas.drawEnabled = true;
    }

    /**
     * Draws the loading screen. Text 11 shows until the ship sheet is loaded and text 10 after.
     * Then the player ship appears, and once the spaceman sheet is loaded, a trail moves around
     * the ring.
     */
    public static void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        short shipSheet = Game.ship1Sheet;
        short playerSprite = Game.playerFrame;
        int textId;
        if (Game.sprites[shipSheet] == null) {
            textId = 11;
        } else {
            textId = 10;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        AsteroidCanvas.drawTextString(graphics, TextBank.texts[textId], AsteroidCanvas.canvasWidth >> 1,
                AsteroidCanvas.canvasHeight - 4, 33, 16777215, 3, false);
        if (Game.sprites[shipSheet] == null) {
            return;
        }

        Game.drawFrame(graphics, playerSprite, AsteroidCanvas.canvasWidth >> 1, AsteroidCanvas.canvasHeight >> 1, 3);
        if (Game.sprites[Game.spacemanSheet] == null) {
            return;
        }

        int halfWidth = Game.frameTable[Game.asteroidFrame][2] >> 1;
        int halfHeight = Game.frameTable[Game.asteroidFrame][3] >> 1;
        // The newest ring slot is tickCount - 2, so nothing is drawn before tickCount reaches 2.
        // At most 16 slots are counted, walking backwards through the ring.
        int newest = tickCount - 2;
        int count = newest + 1;
        if (count > 16) {
            count = 16;
        }

        // A trail of up to seven ships following the ring
        int frame = 0;
        int slot = newest % 16;
        for (int i = 0; i < count; i++) {
            Game.drawFrame(graphics, Game.enemyAnimBase + Game.enemyAnimFrame[slot], Game.enemyX[slot] - halfWidth,
                    Game.enemyY[slot] - halfHeight, 20);
            Game.drawFrame(graphics, Game.asteroidFrame + frame, Game.enemyX[slot] - halfWidth,
                    Game.enemyY[slot] - halfHeight, 20);
            if (--slot < 0) {
                slot = 15;
            }

            // Each older slot uses the next overlay frame, and drawing stops after frame 6.
            if (++frame > 6) {
                return;
            }
        }
    }
}
