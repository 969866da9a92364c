/*
 * Runs the whole in-game side from static state shared with GameScreen and AsteroidCanvas.
 * tryStartLevel is called until it returns true, which loads the sprite sheets and level bytes;
 * finishLoading follows. startLevel then finds the stage in levelData and resets the field. After
 * that, each frame calls tick, which moves the ship, shots and entities, applies hits and brings
 * in waves, and then paint, which draws them back to front. Positions, energy and speeds are 16.16
 * fixed point. The loadout slots are edited from the menus and read by fire, hurt and
 * moveEntities.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static; constructing a Game only allocates the sheet array and puts the loadout
 * back to weapon 0 alone.
 */
public final class Game {
    // hudFlags: 1 demo, 2 demo ended
    public static short hudFlags = 0;
    // stateFlags: 1 paused, 2 between stages in the menus, 0x10 endless specials, 0x20 replaying a cleared stage
    public static short stateFlags = 0;
    // upgradeFlags (cheats): 1 all stages, 2 max stats, 4 gallery, 8 invincible, 0x10 endless specials,
    // 0x20 one-hit kills, 0x40 slow motion, 0x80 no aliens, 0x100 full loadout
    public static short upgradeFlags = 0;

    public static int pendingState = 0;
    /**
     * Counts tryStartLevel calls. Values below the sheet count load a sheet, the next reads the
     * level bytes, and any later one asks GameScreen to load its level data.
     */
    public static int loadIndex = 0;
    public static Image[] sprites;
    public static byte[] levelData;
    /**
     * The index into this array is the sheet number kept in column 6 of frameTable.
     */
    private static final String[] sheetPaths = {"/Ship1.png", "/Spacemen.png", "/Hud.png"};
    public static final short ship1Sheet = 0;
    public static final short spacemanSheet = 1;

    // Frames {x, y, width, height, hit half width, hit half height, sheet}
    public static final short[][] frameTable = {
            {0, 0, 24, 24, 9, 9, 0}, {24, 0, 24, 24, 9, 9, 0}, {48, 0, 24, 24, 10, 10, 0},
            {72, 0, 24, 24, 10, 10, 0}, {96, 0, 24, 24, 11, 11, 0},
            {0, 0, 16, 16, 8, 8, 1}, {16, 0, 16, 16, 8, 8, 1}, {32, 0, 16, 16, 8, 8, 1}, {48, 0, 16, 16, 8, 8, 1},
            {64, 0, 16, 16, 8, 8, 1}, {80, 0, 16, 16, 8, 8, 1}, {96, 0, 16, 16, 8, 8, 1}, {112, 0, 16, 16, 8, 8, 1},
            {0, 16, 16, 16, 7, 7, 1}, {16, 16, 16, 16, 7, 7, 1}, {32, 16, 16, 16, 7, 7, 1}, {48, 16, 16, 16, 7, 7, 1},
            {64, 16, 16, 16, 7, 7, 1}, {80, 16, 16, 16, 7, 7, 1}, {96, 16, 16, 16, 7, 7, 1},
            {0, 32, 16, 16, 7, 7, 1}, {16, 32, 16, 16, 7, 7, 1}, {32, 32, 16, 16, 7, 7, 1}, {48, 32, 4, 8, 2, 4, 1},
            {0, 0, 100, 8, 0, 0, 2},
            {0, 8, 12, 12, 0, 0, 2}, {12, 8, 12, 12, 0, 0, 2}, {24, 8, 12, 12, 0, 0, 2}, {36, 8, 12, 12, 0, 0, 2},
            {48, 8, 12, 12, 0, 0, 2},
            {0, 20, 12, 12, 0, 0, 2}, {12, 20, 12, 12, 0, 0, 2}, {24, 20, 12, 12, 0, 0, 2}, {36, 20, 12, 12, 0, 0, 2},
            {0, 32, 24, 24, 0, 0, 2}};
    /**
     * The ship frames are 0 to 4, picked by adding shipType.
     */
    public static final short playerFrame = 0;
    /**
     * Spacemen use the eight frames 5 to 12, chosen by the low three bits of their animation
     * counter.
     */
    public static final short enemyAnimBase = 5;
    /**
     * Asteroids cycle through the seven frames 13 to 19.
     */
    public static final short asteroidFrame = 13;
    /**
     * Aliens swap between frames 20 and 21.
     */
    private static final short alienFrame = 20;
    private static final short podFrame = 22;
    private static final short shotFrame = 23;
    // The hint each kind of thing gives when first seen: asteroid, spaceman, none for a pod, alien
    private static final short[] hintTexts = {0, 79, 80, 0, 81};
    public static final short hudBarFrame = 24;
    /**
     * Ship icons are frames 25 to 29, again offset by shipType.
     */
    public static final short hudIconFrame = 25;
    /**
     * Station icons are frames 30 to 33, offset by currentLevel.
     */
    public static final short bossIconFrame = 30;
    public static final short bgLayerFrame = 34;

    // Loadout: weapons, secondary items (three groups of three) and specials take cells of the ship
    public static final short[] weaponCosts = {1, 2, 2, 3, 4};
    /**
     * Item / 3 picks the secondary slot: slot 0 cuts damage in hurt, slot 1 speeds up fire, slot 2
     * widens the rescue reach. The cost also sets the strength.
     */
    public static final short[] secondaryCosts = {1, 2, 3, 1, 2, 3, 1, 2, 3};
    /**
     * Special 0 is the shield, 1 clears the screen, 2 rescues every spaceman on screen, and 3
     * slows things down.
     */
    public static final short[] specialCosts = {1, 1, 2, 3};
    /**
     * slotLimits[shipType][group] is the number of cells a ship has for weapons, secondaries and
     * specials.
     */
    public static final short[][] slotLimits = {{2, 2, 1}, {3, 3, 2}, {4, 4, 2}, {5, 5, 3}, {6, 6, 4}};
    /**
     * Each entry is an item id or -1. Weapons and specials stay packed at the front, while
     * secondaries sit in the slot of their group.
     */
    public static short[] weaponSlots = new short[3];
    public static short[] secondarySlots = new short[3];
    public static short[] specialSlots = new short[2];
    public static int slotGroup;
    public static short shipType;

    /**
     * The level and stage choose the stage as level * 9 + stage.
     */
    public static short currentLevel;
    public static short currentStage;
    public static short livesRemaining = 3;
    public static short coins;
    public static int score;
    public static int rescuedCount;
    /**
     * findStage sets it to the number of spacemen the stage can give, counting six for each pod.
     */
    public static int rescueGoal = 1;
    public static int elapsedTime;
    public static int energy = 100 << 16;
    public static int maxEnergy = 100 << 16;
    /**
     * Each alien that escapes past the bottom takes 25, so four escapes from full ends the level
     * in tick.
     */
    public static int bossHealth = 100;
    public static int bossMaxHealth = 100;

    /**
     * Scroll offsets that wrapView keeps in 0..1023.
     */
    public static int viewX;
    public static int viewY;
    private static short[] starX = new short[48];
    private static short[] starY = new short[48];

    // Entities; positions in 16.16 during play (the loading ring keeps whole pixels there)
    private static final int MAX_ENTITIES = 32;
    /**
     * A slot is free when its enemyType is 0. Every loop runs over all 32 slots, so free slots may
     * sit between used ones.
     */
    public static int[] enemyX = new int[MAX_ENTITIES];
    public static int[] enemyY = new int[MAX_ENTITIES];
    public static int[] enemyAnimFrame = new int[MAX_ENTITIES];
    // 0 none, 1 asteroid, 2 spaceman, 3 pod, 4 alien
    private static byte[] enemyType = new byte[MAX_ENTITIES];
    /**
     * Fall speed in 16.16 pixels per millisecond.
     */
    private static int[] enemySpeed = new int[MAX_ENTITIES];
    /**
     * Hit points left; each shot subtracts its power.
     */
    private static int[] enemyHits = new int[MAX_ENTITIES];

    private static final int MAX_SHOTS = 24;
    private static int[] shotX = new int[MAX_SHOTS];
    private static int[] shotY = new int[MAX_SHOTS];
    private static int[] shotVX = new int[MAX_SHOTS];
    private static int[] shotVY = new int[MAX_SHOTS];
    /**
     * Power 0 marks a free shot slot.
     */
    private static int[] shotPower = new int[MAX_SHOTS];

    private static int shipX;
    private static int shipY;
    /**
     * The timers below are in milliseconds and count down by dt each tick. They may go negative,
     * and only a value above 0 has an effect.
     */
    private static int fireTimer;
    private static int hurtTimer;
    private static int shieldTimer;
    private static int warpTimer;
    /**
     * One bit for each special slot; setUpStage clears it.
     */
    private static int specialsUsed;
    /**
     * Index in levelData of the next wave's entry count. wavesLeft is the number of waves still to
     * come, and waveTimer is the delay in milliseconds once the field is empty.
     */
    private static int wavePos;
    private static int wavesLeft;
    private static int waveTimer;
    /**
     * Coins and score at the start of the stage; a lost life puts them back.
     */
    private static short stageStartCoins;
    private static int stageStartScore;

    public static short popupType;
    /**
     * 0 closed, 1 opening, 2 showing text, 3 closing.
     */
    public static int popupMode;
    public static int popupTimer;
    public static boolean popupFinished;
    public static int popupVisibleLines;

    public Game(AsteroidCanvas canvas) {
        sprites = new Image[sheetPaths.length];
        resetSlots();
    }

    // Loads one thing a call while the loading ring grows; true once all is loaded
    public static boolean tryStartLevel() {
        // GameScreen advances once for each loading step, so the ring can grow between loads.
        GameScreen.tick();
        if (loadIndex < sprites.length) {
            try {
                // A sheet that fails to load stays null, and drawFrame then skips every frame of
                // it.
                sprites[loadIndex] = Assets.loadImage(sheetPaths[loadIndex]);
            } catch (Exception e) {
            }
        } else if (loadIndex == sprites.length) {
            levelData = Assets.readAll("/levels");
        } else {
            GameScreen.loadLevelData();
        }
        // With three sheets, calls 0 to 2 load images, call 3 reads the levels and call 4 loads
        // the level data. The fifth call returns true because loadIndex becomes 5, which is
        // greater than 4.
        return ++loadIndex > sprites.length + 1;
    }

    public static void finishLoading() {
        pendingState = 2;
        System.gc();
    }

    /**
     * The anchor bits follow the Graphics constants: 1 centres horizontally, 8 aligns right, 2
     * centres vertically and 0x20 aligns to the bottom. The clip is left set for the caller to
     * reset.
     */
    public static void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        short[] f = frameTable[frame];
        if (sprites[f[6]] == null) {
            return;
        }
        if ((anchor & 1) != 0) {
            x -= f[2] >> 1;
        } else if ((anchor & 8) != 0) {
            x -= f[2];
        }
        if ((anchor & 2) != 0) {
            y -= f[3] >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= f[3];
        }
        g.setClip(x, y, f[2], f[3]);
        // The whole sheet is drawn shifted so the frame's cell falls at (x, y), and the clip cuts
        // away the rest. For example, frame 1 {24, 0, 24, 24} centred at (100, 50) clips
        // 88,38,24,24 and draws the sheet at (64, 38).
        g.drawImage(sprites[f[6]], x - f[0], y - f[1], 20);
    }

    /**
     * Blends each of the three colour bytes separately, row by row. With top 0x204080, bottom
     * 0x102040 and h 100, row 50 has blue 128 + (64 - 128) * 50 / 100 = 96. A height of 0 draws
     * nothing.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int row = 0; row < h; row++) {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int from = top >> shift & 0xff;
                int to = bottom >> shift & 0xff;
                color |= from + (to - from) * row / h << shift;
            }
            g.setColor(color);
            g.fillRect(x, y + row, w, 1);
        }
    }

    /**
     * Any group other than 0 or 1 means the specials.
     */
    private static short[] slotsOf(int group) {
        return group == 0 ? weaponSlots : group == 1 ? secondarySlots : specialSlots;
    }

    public static void resetSlots() {
        // A fresh loadout has weapon 0 in the first slot and everything else empty.
        weaponSlots[0] = 0;
        weaponSlots[1] = weaponSlots[2] = -1;
        secondarySlots[0] = secondarySlots[1] = secondarySlots[2] = -1;
        specialSlots[0] = specialSlots[1] = -1;
    }

    public static int slotCost(int group, int item) {
        return group == 0 ? weaponCosts[item] : group == 1 ? secondaryCosts[item] : specialCosts[item];
    }

    public static int slotCostTotal(int group) {
        // With item -1 the loop never stops early, so every filled slot is summed.
        return slotIndexOf(group, -1);
    }

    public static boolean isSlotEquipped(int group, int item) {
        short[] slots = slotsOf(group);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == item) {
                return true;
            }
        }
        return false;
    }

    // The first cell the item fills: the cells of the items before it; with -1, all the filled cells
    public static int slotIndexOf(int group, int item) {
        short[] slots = slotsOf(group);
        int cells = 0;
        // The loop stops at the item's slot. An item that is not equipped therefore gets the total
        // of all cells. Example: weaponSlots {0, 3, -1} gives 1 for item 3 and 4 in total.
        for (int i = 0; i < slots.length && (item < 0 || slots[i] != item); i++) {
            if (slots[i] >= 0) {
                cells += slotCost(group, slots[i]);
            }
        }
        return cells;
    }

    // Equips the item in the ship's free cells, or removes it when it is equipped
    public static void toggleSlot(int ship, int group, int item) {
        short[] slots = slotsOf(group);
        // Cells still unused in this group for the given ship.
        int free = slotLimits[ship][group] - slotCostTotal(group);
        if (group == 1) {
            // One item a group: another item of the group takes the place of the one there
            int groupSlot = item / 3;
            if (slots[groupSlot] == item) {
                slots[groupSlot] = -1;
            } else if (slotCost(1, item) <= free + (slots[groupSlot] >= 0 ? secondaryCosts[slots[groupSlot]] : 0)) {
                slots[groupSlot] = (short) item;
            }
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == item) {
                // Removing shifts the later items left so filled slots stay packed. slotIndexOf
                // depends on that order for the cell positions.
                for (; i < slots.length - 1; i++) {
                    slots[i] = slots[i + 1];
                }
                slots[i] = -1;
                return;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] < 0) {
                // Only the first empty slot is tried. If the item does not fit, or no slot is
                // empty, nothing changes.
                if (slotCost(group, item) <= free) {
                    slots[i] = (short) item;
                }
                return;
            }
        }
    }

    // The stage of the level data: its waves, and the spacemen it holds
    private static void findStage() {
        // Walks every stage up to this one, since stages have variable length. Byte 0 of levelData
        // is skipped. Each stage is a wave count, and each wave is an entry count followed by its
        // entries.
        int stage = currentLevel * 9 + currentStage;
        int pos = 1;
        for (int i = 0; i <= stage; i++) {
            // Points at the first wave's entry count, which is where spawnWave starts reading.
            wavePos = pos + 1;
            wavesLeft = levelData[pos++];
            rescueGoal = 0;
            for (int j = 0; j < wavesLeft; j++) {
                int entries = levelData[pos++];
                for (int k = 0; k < entries; k++) {
                    int type = levelData[pos];
                    // A spaceman entry is three bytes {-1, lane, count}. Any other entry is four
                    // bytes {type, lane, count, speed}, and type 1 is a pod worth six spacemen.
                    // Example: entries {-1, l, 4} and {1, l, 2, s} add 4 + 12 = 16.
                    if (type == -1) {
                        rescueGoal += levelData[pos + 2];
                        pos += 3;
                    } else {
                        if (type == 1) {
                            rescueGoal += levelData[pos + 2] * 6;
                        }
                        pos += 4;
                    }
                }
            }
        }
    }

    // A run goes on here from the menus
    public static void restartLevel() {
        startLevel();
    }

    public static void startLevel() {
        // Saved here rather than in setUpStage, so a stage restarted after a lost life goes back
        // to the values from its first try.
        stageStartCoins = coins;
        stageStartScore = score;
        setUpStage();
    }

    private static void setUpStage() {
        findStage();
        rescuedCount = 0;
        elapsedTime = 0;
        // Shift binds looser than addition. shipType 2 gives 150 energy, in 16.16.
        maxEnergy = 100 + 25 * shipType << 16;
        energy = maxEnergy;
        bossHealth = bossMaxHealth;
        // Shifting the width by 15 rather than 16 puts the ship at half the width in 16.16.
        shipX = AsteroidCanvas.canvasWidth << 15;
        shipY = AsteroidCanvas.canvasHeight - 48 << 16;
        fireTimer = hurtTimer = shieldTimer = warpTimer = specialsUsed = 0;
        // The field is empty at this point, so the first wave comes one second into the stage.
        waveTimer = 1000;
        for (int i = 0; i < MAX_ENTITIES; i++) {
            enemyType[i] = 0;
        }
        for (int i = 0; i < MAX_SHOTS; i++) {
            shotPower[i] = 0;
        }
        // Bits 4 and up record ship types flown and bits 9 and up the levels reached. moveEntities
        // uses bits 0 to 3 for the kinds of thing seen.
        GameScreen.unlockedBits |= 1 << 4 + shipType | 1 << 9 + currentLevel;
        // Hint 83 appears only if a special is equipped.
        showHint(83, specialSlots[0] >= 0);
        AsteroidCanvas.updateInputMask(-1);
    }

    // Opens hint text 79-83 the first time its thing happens, while hints are on; eventFlags bits 1-0x10 keep them
    private static void showHint(int text, boolean happened) {
        // Text 79 maps to bit 1 and text 83 to bit 0x10. A hint never replaces an open popup, and
        // it is skipped rather than queued.
        int bit = 1 << text - 79;
        if (happened && popupMode == 0 && (AsteroidCanvas.soundFlags & 0x20) != 0
                && (GameScreen.eventFlags & bit) == 0) {
            GameScreen.eventFlags |= bit;
            popupType = (short) text;
            popupMode = 1;
            // Starts the 300 ms opening that drawPopup plays.
            popupTimer = 300;
        }
    }

    private static void playSound(int effect) {
        if ((AsteroidCanvas.soundFlags & 2) != 0) {
            AsteroidCanvas.soundManager.postEvent((byte) 1, effect, 0);
        }
    }

    private static void spawn(int type, int x, int y, int speed) {
        // When all 32 slots are used, the new thing is silently dropped.
        for (int i = 0; i < MAX_ENTITIES; i++) {
            if (enemyType[i] == 0) {
                enemyType[i] = (byte) type;
                enemyX[i] = x;
                enemyY[i] = y;
                enemySpeed[i] = speed;
                // Pods take 3 hits, aliens 2 plus half the level (3 from level 2 on), and the rest
                // take 2.
                enemyHits[i] = type == 3 ? 3 : type == 4 ? 2 + (currentLevel >> 1) : 2;
                return;
            }
        }
    }

    // Brings in the next wave: each entry is a column of its things above the screen
    private static void spawnWave() {
        int entries = levelData[wavePos++];
        for (int k = 0; k < entries; k++) {
            int type = levelData[wavePos];
            // The lane is read unsigned, 0 to 255.
            int lane = levelData[wavePos + 1] & 0xff;
            int count = levelData[wavePos + 2];
            // Spacemen drift at 30 pixels a second; the rest at the entry's speed
            int speed = 30;
            if (type == -1) {
                type = 2;
                wavePos += 3;
            } else {
                speed = levelData[wavePos + 3];
                // Data type 0 is an asteroid, 1 a pod and anything else an alien.
                type = type == 0 ? 1 : type == 1 ? 3 : 4;
                wavePos += 4;
            }
            // Skipped only after wavePos has passed the entry, so later entries still line up.
            if (type == 4 && (upgradeFlags & 0x80) != 0) {
                continue;
            }
            // Scales the lane across the width less 16 pixels on each side. At width 240, lane 255
            // gives x 224.
            int x = 16 + lane * (AsteroidCanvas.canvasWidth - 32) / 255;
            for (int i = 0; i < count; i++) {
                // Odd members of a column sit 12 pixels to the right and each is 28 pixels higher,
                // so they enter one by one. The speed is converted from pixels per second to 16.16
                // per ms: 30 gives 1966.
                spawn(type, x + (i & 1) * 12 << 16, -16 - i * 28 << 16, (speed << 16) / 1000);
            }
        }
        wavesLeft--;
    }

    public static void tick() {
        // While the menus, pause or a popup are up, play is frozen and only GameScreen runs.
        if ((stateFlags & 3) != 0 || popupMode != 0) {
            GameScreen.update();
            return;
        }
        int input = AsteroidCanvas.inputState;
        if ((input & 0x60000) != 0) {
            GameScreen.pauseGame();
            return;
        }
        AsteroidCanvas.setSoftKeys(4, 4);
        AsteroidCanvas.repaintPending = true;
        int dt = (int) AsteroidCanvas.frameDelta;
        // Capped so a long stall cannot move things past each other in one step.
        if (dt > 100) {
            dt = 100;
        }
        elapsedTime += dt;
        // The view scrolls 1/16 pixel per ms, so the stars drift down.
        viewY -= dt >> 4;
        wrapView();

        // Ship speed in pixels per second (110 plus 15 per ship type), converted to 16.16 per ms
        // and multiplied by dt. At dt 67, type 0 moves about 7.4 pixels.
        int speed = (110 + 15 * shipType << 16) / 1000 * dt;
        if ((input & 0x400) != 0) {
            shipY -= speed;
        } else if ((input & 0x800) != 0) {
            shipY += speed;
        }
        if ((input & 0x1000) != 0) {
            shipX -= speed;
        } else if ((input & 0x2000) != 0) {
            shipX += speed;
        }
        // Keeps the ship 12 pixels inside the sides and between y 40 and 14 above baselineY.
        shipX = Math.max(12 << 16, Math.min(AsteroidCanvas.canvasWidth - 12 << 16, shipX));
        shipY = Math.max(40 << 16, Math.min(AsteroidCanvas.baselineY - 14 << 16, shipY));

        fireTimer -= dt;
        // Fires when key 0x4000 is held or soundFlags bit 0x10 is set, each time fireTimer has run
        // out.
        if (((input & 0x4000) != 0 || (AsteroidCanvas.soundFlags & 0x10) != 0) && fireTimer <= 0) {
            fire();
        }
        if ((input & 0x200000) != 0) {
            AsteroidCanvas.updateInputMask(0x200000);
            useSpecial();
        }
        hurtTimer -= dt;
        shieldTimer -= dt;
        warpTimer -= dt;

        for (int i = 0; i < MAX_SHOTS; i++) {
            if (shotPower[i] > 0) {
                // Shots only fly up or sideways, so only the top and the sides remove them.
                shotX[i] += shotVX[i] * dt;
                shotY[i] += shotVY[i] * dt;
                if (shotY[i] < -8 << 16 || shotX[i] < 0 || shotX[i] > AsteroidCanvas.canvasWidth << 16) {
                    shotPower[i] = 0;
                }
            }
        }
        // Everything moves before the outcome checks, so a hit this frame counts at once.
        moveEntities(dt);

        // A lost life restarts the stage with the coins and score it began with. The last life
        // ends the game.
        if (energy <= 0) {
            livesRemaining--;
            if (livesRemaining <= 0) {
                GameScreen.gameOver();
                return;
            }
            coins = stageStartCoins;
            score = stageStartScore;
            setUpStage();
            return;
        }
        if (bossHealth <= 0) {
            GameScreen.showLevelFailed();
            return;
        }
        boolean clear = true;
        // Waves are timed only from when the field is empty, so the next wave waits until every
        // thing is gone or off the screen.
        for (int i = 0; i < MAX_ENTITIES; i++) {
            if (enemyType[i] != 0) {
                clear = false;
            }
        }
        if (clear) {
            waveTimer -= dt;
            if (waveTimer <= 0) {
                if (wavesLeft > 0) {
                    spawnWave();
                    waveTimer = 1200;
                } else {
                    // Level 3 stage 8 is the final stage of the 4 × 9, and clearing it sets bit 1
                    // of progressFlags.
                    if (currentLevel == 3 && currentStage == 8) {
                        GameScreen.progressFlags |= 1;
                    }
                    GameScreen.showLevelResults();
                }
            }
        }
    }

    // Each equipped weapon fires its own shot
    private static void fire() {
        fireTimer = 300;
        if (secondarySlots[1] >= 0) {
            // Each cell of the fire-rate secondary cuts 50 ms, so cost 3 fires every 150 ms.
            fireTimer -= 50 * secondaryCosts[secondarySlots[1]];
        }
        for (int w = 0; w < weaponSlots.length; w++) {
            // Each slot holding -1 adds nothing. Weapon 2 spreads two shots sideways, weapon 3 is
            // fast with power 2, and weapon 4 is slow with power 4.
            switch (weaponSlots[w]) {
                case 0:
                    addShot(0, 0, 20, 1);
                    break;
                case 1:
                    addShot(-6, 0, 20, 1);
                    addShot(6, 0, 20, 1);
                    break;
                case 2:
                    addShot(-4, -5, 18, 1);
                    addShot(4, 5, 18, 1);
                    break;
                case 3:
                    addShot(0, 0, 32, 2);
                    break;
                case 4:
                    addShot(0, 0, 12, 4);
                    break;
                default:
                    break;
            }
        }
        playSound(0);
    }

    // A shot from the ship's nose; speeds in pixels per 64 ms
    private static void addShot(int dx, int vx, int vy, int power) {
        // When all 24 shots are in flight, the new one is dropped.
        for (int i = 0; i < MAX_SHOTS; i++) {
            if (shotPower[i] == 0) {
                shotX[i] = shipX + (dx << 16);
                shotY[i] = shipY - (12 << 16);
                shotVX[i] = vx << 10;
                shotVY[i] = -vy << 10;
                // The one-hit-kill cheat gives power 99, above any hit count set in spawn.
                shotPower[i] = (upgradeFlags & 0x20) != 0 ? 99 : power;
                return;
            }
        }
    }

    // Key 0 uses the first equipped special not yet used in this stage
    private static void useSpecial() {
        for (int s = 0; s < specialSlots.length; s++) {
            int special = specialSlots[s];
            // A special works once per stage unless endless specials are on. Only the first usable
            // one fires on each press.
            if (special >= 0 && ((specialsUsed & 1 << s) == 0 || (stateFlags & 0x10) != 0)) {
                specialsUsed |= 1 << s;
                switch (special) {
                    case 0:
                        shieldTimer = 5000;
                        break;
                    case 1:
                        for (int i = 0; i < MAX_ENTITIES; i++) {
                            // Only things already on screen (y >= 0) are affected. Spacemen are
                            // spared by the blast and collected by the rescue special.
                            if (enemyType[i] != 0 && enemyType[i] != 2 && enemyY[i] >= 0) {
                                destroy(i);
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < MAX_ENTITIES; i++) {
                            if (enemyType[i] == 2 && enemyY[i] >= 0) {
                                rescue(i);
                            }
                        }
                        break;
                    default:
                        // Id 3, and any other id, starts the 5 s slowdown that moveEntities
                        // applies.
                        warpTimer = 5000;
                        break;
                }
                return;
            }
        }
    }

    private static void rescue(int i) {
        enemyType[i] = 0;
        rescuedCount++;
        score += 200;
        playSound(2);
    }

    // A thing shot down pays coins and points; a pod lets its six spacemen out
    private static void destroy(int i) {
        int type = enemyType[i];
        // The slot is freed first so the pod's spacemen can reuse it. Asteroids pay 1 coin and 50
        // points, pods 2 and 100, aliens 2 and 150.
        enemyType[i] = 0;
        coins += type == 1 ? 1 : 2;
        score += type == 1 ? 50 : type == 3 ? 100 : 150;
        if (type == 3) {
            // The first spaceman may take the pod's own slot
            int podX = enemyX[i], podY = enemyY[i];
            for (int k = 0; k < 6; k++) {
                // Six points evenly spaced by (1 << 24) / 6 in sinFixed's angle units, scaled by
                // 14 around the pod. They drift at 30 pixels a second like wave spacemen.
                spawn(2, podX + AsteroidCanvas.sinFixed((k << 24) / 6) * 14,
                        podY + AsteroidCanvas.cosFixed((k << 24) / 6) * 14, (30 << 16) / 1000);
            }
        }
        playSound(1);
    }

    private static void hurt(int damage) {
        if (shieldTimer > 0 || (upgradeFlags & 8) != 0) {
            return;
        }
        if (secondarySlots[0] >= 0) {
            // The armour secondary cuts cost/4 of the damage. With cost 3, a 35 hit becomes 35 -
            // (105 >> 2) = 9.
            damage -= damage * secondaryCosts[secondarySlots[0]] >> 2;
        }
        energy -= damage << 16;
        // Gives one second in which moveEntities ignores collisions while paint makes the ship
        // blink.
        hurtTimer = 1000;
        playSound(3);
        if ((AsteroidCanvas.soundFlags & 8) != 0) {
            Display.getDisplay(AsteroidCanvas.midlet).vibrate(150);
        }
        // Hint 82 comes when energy falls below a quarter but the ship survives.
        showHint(82, energy < maxEnergy >> 2 && energy > 0);
    }

    private static void moveEntities(int dt) {
        // Warp and the slow-motion cheat each halve speed through a right shift; spacemen are
        // never slowed.
        int slow = (warpTimer > 0 ? 1 : 0) + ((upgradeFlags & 0x40) != 0 ? 1 : 0);
        // Half-size of the rescue box in 16.16: 14 pixels plus 8 per cell of the reach secondary,
        // so cost 3 gives 38.
        int reach = 14 + (secondarySlots[2] >= 0 ? 8 * secondaryCosts[secondarySlots[2]] : 0) << 16;
        for (int i = 0; i < MAX_ENTITIES; i++) {
            int type = enemyType[i];
            if (type == 0) {
                continue;
            }
            enemyY[i] += (enemySpeed[i] >> (type == 2 ? 0 : slow)) * dt;
            if (type == 4) {
                // Aliens steer towards the ship
                int step = (enemySpeed[i] >> 1 + slow) * dt;
                enemyX[i] += shipX > enemyX[i] + step ? step : shipX < enemyX[i] - step ? -step : 0;
            }
            // Adding the slot number keeps things of one kind out of step; one frame lasts 128 ms.
            enemyAnimFrame[i] = (elapsedTime >> 7) + i;
            if (enemyY[i] >= 0) {
                showHint(hintTexts[type], hintTexts[type] > 0);
                GameScreen.unlockedBits |= 1 << type - 1;
            }
            // An alien lost past the bottom damages the station; other things just leave.
            if (enemyY[i] > AsteroidCanvas.canvasHeight + 16 << 16) {
                enemyType[i] = 0;
                if (type == 4) {
                    bossHealth -= 25;
                }
                continue;
            }
            int dx = AsteroidCanvas.abs(enemyX[i] - shipX);
            int dy = AsteroidCanvas.abs(enemyY[i] - shipY);
            if (type == 2) {
                if (dx < reach && dy < reach) {
                    rescue(i);
                }
                continue;
            }
            // A hit is a box test on summed half sizes. An asteroid (7) against ship 0 (9)
            // collides within 16 pixels on both axes.
            short[] f = frameTable[frameOf(i)];
            short[] s = frameTable[playerFrame + shipType];
            // A ship that blinks after a hit lets things pass
            if (hurtTimer <= 0 && dx < f[4] + s[4] << 16 && dy < f[5] + s[5] << 16) {
                enemyType[i] = 0;
                // Ramming removes the thing without any reward; aliens hurt 50 and others 35.
                hurt(type == 4 ? 50 : 35);
                continue;
            }
            for (int k = 0; k < MAX_SHOTS; k++) {
                // The shot box is the frame's half size plus 2 across and 4 along. Several shots
                // may hit in one frame.
                if (shotPower[k] > 0 && AsteroidCanvas.abs(shotX[k] - enemyX[i]) < f[4] + 2 << 16
                        && AsteroidCanvas.abs(shotY[k] - enemyY[i]) < f[5] + 4 << 16) {
                    enemyHits[i] -= shotPower[k];
                    shotPower[k] = 0;
                    if (enemyHits[i] <= 0) {
                        destroy(i);
                        // Stops once the slot is freed, since the slot may now hold a spaceman
                        // from a pod.
                        break;
                    }
                }
            }
        }
    }

    private static int frameOf(int i) {
        switch (enemyType[i]) {
            case 1:
                // The modulo gives frames 13 to 19, while spacemen mask to 8 frames and aliens
                // swap every 512 ms.
                return asteroidFrame + enemyAnimFrame[i] % 7;
            case 2:
                return enemyAnimBase + (enemyAnimFrame[i] & 7);
            case 3:
                return podFrame;
            default:
                return alienFrame + (enemyAnimFrame[i] >> 2 & 1);
        }
    }

    // Twice the plane, so that the half-speed layers wrap with it
    public static void wrapView() {
        // The mask also brings a negative viewY back to 0..1023, since int is two's complement.
        viewX &= 1023;
        viewY &= 1023;
    }

    // Stars and backdrop rocks lie on a 512 x 512 plane that wraps around
    public static void initStarfield() {
        for (int i = 0; i < starX.length; i++) {
            starX[i] = (short) AsteroidCanvas.randomInt(512);
            starY[i] = (short) AsteroidCanvas.randomInt(512);
        }
        for (int i = 0; i < MAX_ENTITIES; i++) {
            // Clears the field too, so the menu backdrop shows no things left from play.
            enemyType[i] = 0;
        }
    }

    public static void drawStarfield(Graphics g) {
        g.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        for (int i = 0; i < starX.length; i++) {
            // Every other star lies twice as far and moves half as fast
            int shift = i & 1;
            g.setColor(shift == 0 ? 0xffffff : 0x808080);
            // Masking with 511 wraps each star inside a 512-pixel square.
            g.fillRect(starX[i] - (viewX >> shift) & 511, starY[i] - (viewY >> shift) & 511, 1, 1);
        }
    }

    // Layer 0 is the far rocks, layer 1 the near ones, which pass faster
    public static void drawLayer(Graphics g, int layer) {
        for (int i = layer; i < 8; i += 2) {
            // The first eight stars, tripled, double as rock positions. Even ones scroll at half
            // the view speed and odd ones at full speed.
            int x = starX[i] * 3 - (viewX << layer >> 1) & 511;
            int y = starY[i] * 3 - (viewY << layer >> 1) & 511;
            // Drawing 24 pixels up and left puts a rock fully out of view as its coordinate wraps,
            // so it never pops.
            drawFrame(g, bgLayerFrame, x - 24, y - 24, 20);
        }
        g.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
    }

    public static void drawEntities(Graphics g) {
        for (int i = 0; i < MAX_ENTITIES; i++) {
            if (enemyType[i] != 0) {
                // Positions turn from 16.16 to pixels here, centred by anchor 3.
                drawFrame(g, frameOf(i), enemyX[i] >> 16, enemyY[i] >> 16, 3);
            }
        }
        // drawFrame leaves its clip set, so it is reset before anything else draws.
        g.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
    }

    public static void paint(Graphics g) {
        drawStarfield(g);
        drawLayer(g, 0);
        drawEntities(g);
        for (int i = 0; i < MAX_SHOTS; i++) {
            if (shotPower[i] > 0) {
                drawFrame(g, shotFrame, shotX[i] >> 16, shotY[i] >> 16, 3);
            }
        }
        int x = shipX >> 16;
        int y = shipY >> 16;
        // While hurt, the ship is hidden on frames where bit 2 of frameTick is set.
        if (hurtTimer <= 0 || (AsteroidCanvas.frameTick & 2) == 0) {
            drawFrame(g, playerFrame + shipType, x, y, 3);
        }
        g.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        if (shieldTimer > 0) {
            g.setColor(0x60c0ff);
            g.drawArc(x - 16, y - 16, 32, 32, 0, 360);
        }
        // The near rocks are drawn over the ship and shots.
        drawLayer(g, 1);
        drawHud(g);
        if ((stateFlags & 3) != 0) {
            GameScreen.paint(g);
        } else if (popupMode != 0) {
            drawPopup(g);
        }
    }

    // Energy and the station's shield as bars, then coins, spacemen and lives
    private static void drawHud(Graphics g) {
        drawBar(g, 2, hudIconFrame + shipType, energy >> 16, maxEnergy >> 16);
        drawBar(g, 16, bossIconFrame + currentLevel, bossHealth, bossMaxHealth);
        StringBuffer text = AsteroidCanvas.textBuffer;
        text.setLength(0);
        text.append(coins);
        // Anchor 24 is right and top, so the coin count ends 2 pixels from the right edge.
        AsteroidCanvas.drawTextBuffer(g, text, AsteroidCanvas.canvasWidth - 2, 2, 24, 0xffffff, 3, false);
        text.setLength(0);
        text.append(rescuedCount).append('/').append(rescueGoal).append(' ').append(TextBank.texts[86])
                .append(livesRemaining);
        AsteroidCanvas.drawTextBuffer(g, text, AsteroidCanvas.canvasWidth - 2, 16, 24, 0xffffff, 3, false);
        g.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
    }

    private static void drawBar(Graphics g, int y, int icon, int value, int max) {
        short[] bar = frameTable[hudBarFrame];
        drawFrame(g, icon, 2, y, 20);
        int x = 18;
        // The clip width is the filled part of the 100-pixel bar: 75 energy of 150 gives 50. A
        // negative value draws none.
        g.setClip(x, y + 2, bar[2] * Math.max(value, 0) / max, bar[3]);
        // The bar frame sits at the sheet's origin, so drawing the whole sheet at x shows the bar.
        g.drawImage(sprites[bar[6]], x, y + 2, 20);
        g.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        g.setColor(0xffffff);
        g.drawRect(x - 1, y + 1, bar[2] + 1, bar[3] + 1);
    }

    // A box that opens over popupTimer, shows texts[popupType] and closes again
    public static void drawPopup(Graphics g) {
        int top = 64;
        int height = 176;
        if (popupMode == 1 || popupMode == 3) {
            // Counts down a fixed 67 per call rather than dt. Opening (mode 1) takes 300 ms and
            // closing (mode 3) 200 ms.
            popupTimer -= 67;
            int full = popupMode == 1 ? 300 : 200;
            int part = popupMode == 1 ? full - popupTimer : popupTimer;
            // The box grows while opening and shrinks while closing. Opening with the timer at 166
            // gives 176 * 134 / 300 = 78 pixels.
            height = height * Math.max(0, Math.min(part, full)) / full;
            if (popupTimer <= 0) {
                if (popupMode == 1) {
                    popupMode = 2;
                    StringBuffer text = AsteroidCanvas.textBuffer;
                    text.setLength(0);
                    text.append(TextBank.texts[popupType]);
                    // Once open, the text is wrapped into 200-pixel lines with font 3, between y
                    // 72 and 232.
                    GameScreen.wrapText(text, 200, 3, top + 8, top + 168);
                } else {
                    popupMode = 0;
                    GameScreen.clearLines();
                    // When the close ends, the lines are cleared and nothing more is drawn.
                    return;
                }
            }
        }
        // Keeps the box centred in the band from y 64 to 240 as it grows.
        int y = top + (176 - height >> 1);
        g.setClip(0, 0, AsteroidCanvas.canvasWidth, AsteroidCanvas.canvasHeight);
        fillGradient(g, 16, y, 208, height, 0x204080, 0x102040);
        g.setColor(0xffffff);
        g.drawRect(16, y, 207, height - 1);
        if (popupMode == 2) {
            int lines = (160 - (GameScreen.spriteRects[2][2] << 1)) / AsteroidCanvas.glyphHeights[3];
            // Text that fits in 160 pixels is shown whole. Longer text leaves out twice
            // spriteRects[2][2] pixels and scrolls.
            popupVisibleLines = GameScreen.lineCount > 160 / AsteroidCanvas.glyphHeights[3] ? lines
                    : GameScreen.lineCount;
            // True once the last line is in view.
            popupFinished = GameScreen.scrollOffset + popupVisibleLines >= GameScreen.lineCount;
            GameScreen.drawList(g, GameScreen.scrollOffset, 0xffffff, false, true);
        }
    }
}
