/*
 * Runs the game on its own thread. run() first calls initialize(), which waits for the full-screen
 * size to settle and then loads the font, text, lookup tables, sound and saved data, drawing a
 * progress bar between steps. Each frame after that reads input, advances the state chosen by
 * gameState, paints and sleeps. Key and command events from the UI thread collect in pressedMask
 * and releasedMask under the canvas lock, and computeInputState folds them into inputState once
 * per frame. Most state is static and shared with GameScreen, Game, SoundManager and TextBank. The
 * class also draws bitmap-font text and supplies fixed-point trig, square root and direction
 * helpers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the MIDP canvas, as the Runnable for the game thread, and as the listener that turns
 * soft-key commands into input bits.
 */
public final class AsteroidCanvas extends GameCanvas implements Runnable, CommandListener {
    public static volatile Thread thread = null;
    /**
     * start sets this after the thread starts and stop clears it; run's loop ends when it is
     * false, but it is first checked only after initialize returns.
     */
    public static volatile boolean running = false;

    /**
     * Set as the last step of initialize; until then paint draws only the loading bar.
     */
    public static volatile boolean initialized = false;
    public static boolean menuFirstEntry = true;
    public static boolean splashActive = false;
    public static volatile boolean hidden = false;
    /**
     * showGuard and hideGuard stop showNotify and hideNotify from running their bodies again while
     * a call is already under way.
     */
    private static volatile boolean showGuard = false;
    private static volatile boolean hideGuard = false;
    /**
     * When set, run leaves its loop and, if running is still true, calls midlet.exit().
     */
    public static volatile boolean exitRequested = false;

    /**
     * Set by showNotify. The next paint only clears it and returns, and run leaves repaintPending
     * set for that pass so the following frame draws fully.
     */
    public static volatile boolean forceRedraw = false;
    public static volatile boolean suspended = false;
    public static volatile boolean repaintPending = false;
    /**
     * Stays -1 until the first showLoadingFrame; its low three bits pick which of eight slots of
     * the loading bar is lit.
     */
    private static int loadProgress = -1;
    public static boolean drawEnabled = true;
    private static long lastTickTime = 0L;
    /**
     * Milliseconds since the previous frame, kept within 0..1000 by run.
     */
    public static long frameDelta = 0L;
    public static int frameTick = 0;
    /**
     * While positive, keyPressed, keyReleased and commandAction ignore input; run lowers it by
     * frameDelta each frame.
     */
    private static int inputLockTime = 0;
    /**
     * run updates game logic only while updating is true, and paint clears it while it draws.
     * inUpdate is false during an update and true after it, and paint draws game content only when
     * it is true.
     */
    private static volatile boolean updating = true;
    private static volatile boolean inUpdate = false;

    public static AsteroidZone midlet;
    public static SoundManager soundManager;
    public static GameScreen gameScene;

    public static final Random random = new Random();
    public static boolean soundEnabled;

    public static int canvasWidth;
    public static int canvasHeight;
    public static int centerX;
    public static int centerY;
    public static int baselineY;

    /**
     * 1 and 5 use the splash update and paint, 2 uses GameScreen.update and paint, 3 loads a
     * level, and 4 runs Game.tick and Game.paint.
     */
    public static volatile int gameState;

    /**
     * Set by showNotify and consumed at the start of the next update, which calls
     * handlePendingAction.
     */
    private static volatile boolean pendingFocusUpdate = false;

    private Image offscreenImage = null;
    public static boolean needOffscreen;

    /**
     * 100-char scratch array used by indexOfChar, appendBuffer and writeBuffer to copy in chunks;
     * initialize allocates it, so those methods need initialize to have reached that point.
     */
    public static char[] charBuffer;
    public static StringBuffer textBuffer;
    public static String labelText;
    public static boolean labelVisible;
    public static boolean labelPending;

    /**
     * Indexed by fontIndex. Only slot 3, the bitmap font, is set here, from the font image or a
     * fallback.
     */
    public static int[] glyphWidths = new int[4];
    public static int[] glyphHeights = new int[4];
    public static int fontIndex;
    public static int charsPerLine;

    /**
     * Indexed by fontIdx - 3, so the single slot belongs to font index 3.
     */
    private static Image[] fontImages = new Image[1];
    private static int[] fontImageWidths = new int[1];

    /**
     * Advance width in pixels for each glyph index produced by charToGlyphIndex; index 0 is the
     * blank glyph.
     */
    public static final int[] charWidths;
    /**
     * Index into commands and softKeyTextIds for the label and command shown on that side, or -1
     * for none.
     */
    public static volatile int leftSoftAction = -1;
    public static volatile int rightSoftAction = -1;

    /**
     * Bits of keys held down: keyPressed sets them, and computeInputState removes the ones named
     * in releasedMask.
     */
    private static int pressedMask = 0;
    private static int releasedMask = 0;
    /**
     * Per-frame input snapshot with derived alias bits. Bit 1048576 is set whenever any other bit
     * is set.
     */
    public static int inputState;

    public static boolean swapSoftkeys;
    public static boolean keyRemapDisabled;
    public static boolean gameActionDisabled;
    public static boolean fireDisabled;
    /**
     * -999 means no key has been seen yet; allowKeyRepeat always treats it as a new key.
     */
    private static int lastKeyCode = -999;
    private static int repeatCooldown = 0;
    private static int repeatInterval = 0;

    /**
     * Maps a command slot to the TextBank.texts entry used as its soft-key label.
     */
    public static final int[] softKeyTextIds = {0, 1, 2, 3, 4, 46, 5, 6, 7, 8, 9, 106, 107};
    /**
     * commandAction uses this to decide whether a command acts as the left soft key (bit 131072)
     * or the right one (bit 262144).
     */
    private static final boolean[] commandIsSoftLeft = {true, true, true, true, false, false, false, false, false, false, true, true, true};
    public static Command[] commands = new Command[13];
    /**
     * drawSoftKeys keeps only the current left and right slots marked true.
     */
    public static boolean[] commandVisible = new boolean[13];

    /**
     * Set by drawSoftKeys when the side's action is above 0; mapKeyToFlags reports a soft-key
     * press only while the side is available.
     */
    public static boolean leftActionAvailable = false;
    public static boolean rightActionAvailable = false;

    /**
     * Scratch copy of a StringBuffer being drawn; it grows to the longest text drawn and never
     * shrinks.
     */
    private static char[] textChars;
    private static int textCapacity = 0;

    public static boolean soundOverridden = false;
    /**
     * initialize clears bits 1 and 6 together and sets them together when MIDlet-Sound-Def is
     * "true".
     */
    public static short soundFlags = 32;

    /**
     * Two 32-entry tables whose values run from -256 to 256; cosineTable[i] equals sineTable[(i +
     * 24) & 31].
     */
    public static final int[] sineTable;
    public static final int[] cosineTable;

    /**
     * Four rows of eight, one row per quadrant code from getDirectionIndex; only the first five
     * entries of each row are read.
     */
    public static final int[] directionTable;

    /**
     * sizeChanged ignores events until initialize sets this.
     */
    private static volatile boolean canvasReady = false;
    private static volatile boolean sizeMatched = false;
    /**
     * Set after five unmatched waits in initialize, so that a size smaller than the one measured
     * in the constructor is also accepted.
     */
    private static volatile boolean sizeTimedOut = false;
    private static int sizeWaitCount = 0;

    /**
     * Accepts a new size only if it is at least the size measured so far, unless waiting has timed
     * out; acceptance sets sizeMatched, which lets initialize go on. For example, with 240x291
     * measured before full screen, a 240x320 event is accepted but a 240x280 one is not.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
    	if (!canvasReady) return;
    	if (!sizeTimedOut && (newWidth < canvasWidth || newHeight < canvasHeight)) {
    		return;
    	}
    	if (!sizeMatched) {
    		sizeMatched = true;
    	}
    }

    private static String getDecodedProperty(String key) {
    	String value = midlet.getAppProperty(key);
    	if (value == null) return null;
    	if (value.length() == 0) return null;
    	if (value.indexOf("\\u") >= 0) {
    		textBuffer.setLength(0);
    		textBuffer.append(value);
    		int i = 0;
    		char[] hexCode = new char[4];
    		do {
    			char ch = textBuffer.charAt(i++);
    			if (ch == '\\' && textBuffer.charAt(i) == 'u') {
    				textBuffer.getChars(i + 1, i + 5, hexCode, 0);
    				textBuffer.setCharAt(i - 1, (char)Integer.parseInt(new String(hexCode), 16));
    				textBuffer.delete(i, i + 5);
    			}
    		} while (i < textBuffer.length());
    		return textBuffer.toString();
    	} else {
    		return value;
    	}
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. The size read here is
     * the lower bound sizeChanged checks against.
     */
    public AsteroidCanvas(AsteroidZone midlet) {
    	super(false);
    	screenGraphics = getGraphics();
    	AsteroidCanvas.midlet = midlet;
    	canvasWidth = getWidth();
    	canvasHeight = getHeight();
    }

    /**
     * Advances loadProgress and draws and flushes one frame on the calling thread, then sleeps 15
     * ms. When drawEnabled is false it skips that one frame and re-enables drawing.
     */
    private void showLoadingFrame() {
    	if (drawEnabled) {
    		loadProgress++;
    		paint(screenGraphics);
    		flushGraphics();
    		try {
    			Thread.sleep(15);
    		} catch (Exception e) { }
    	}
    	drawEnabled = true;
    }

    /**
     * Polls every 50 ms until sizeMatched; after five unmatched polls, about 250 ms, it forces
     * acceptance of the current size. It then lays out and loads everything once and sets
     * gameState to 1. The order matters: TextBank must be loaded before its entries are swapped or
     * overridden and before apply, and sound must be ready before the saved game is loaded.
     */
    private void initialize() {
    	System.gc();
    	canvasReady = true;
    	setFullScreenMode(true);

    	while (true) {
    		if (!sizeMatched) {
    			sizeWaitCount++;
    			if (sizeWaitCount == 5) {
    				sizeTimedOut = true;
    				sizeChanged(getWidth(), getHeight());
    			}
    		} else if (!layoutDone) {
    			canvasWidth = getWidth();
    			canvasHeight = getHeight();
    			if (sizeTimedOut) {
    				sizeTimedOut = false;
    			}
    			// Reserves the bottom text line for soft-key labels; centerY is the middle of the
    			// area above it. The same values are computed again after the font is chosen.
    			baselineY = canvasHeight - glyphHeights[fontIndex];
    			centerX = canvasWidth >> 1;
    			centerY = baselineY >> 1;
    			layoutDone = true;

    			// Frees any old image and collects garbage before and after allocating. If
    			// allocation fails, needOffscreen becomes false so paint draws straight to the
    			// screen.
    			if (needOffscreen) {
    				if (offscreenImage != null) {
    					offscreenImage = null;
    				}
    				System.gc();
    				try {
    					offscreenImage = Image.createImage(canvasWidth, canvasHeight);
    				} catch (Exception e) {
    					offscreenImage = null;
    				}
    				System.gc();
    				needOffscreen = offscreenImage != null;
    			}
    			showLoadingFrame();

    			keyRemapDisabled = false;
    			gameActionDisabled = false;
    			fireDisabled = false;

    			Assets.initAssets(this);
    			showLoadingFrame();
    			// From here on, paint draws directly to the screen graphics.
    			needOffscreen = false;
    			showLoadingFrame();

    			// The font image is a grid of 11 columns and 9 rows of glyph cells. The height
    			// gets +1, which drawGlyphs subtracts again, so for a 110x90 image the cells are
    			// 10x10 with 11-pixel line spacing. If loading fails, 10 px width and
    			// glyphHeights[1] are used instead.
    			for (int j = 0; j < 1; j++) {
    				try {
    					System.gc();
    					fontImages[0] = Assets.loadImage(new StringBuffer().append("/Font").append(1).append(".png").toString());
    					System.gc();
    					fontImageWidths[0] = fontImages[0].getWidth();
    					glyphWidths[3] = fontImageWidths[0] / 11;
    					glyphHeights[3] = fontImages[0].getHeight() / 9 + 1;
    				} catch (Exception e) {
    					fontImages[0] = null;
    					glyphWidths[3] = 10;
    					glyphHeights[3] = glyphHeights[1];
    				}
    			}

    			// Index 3 draws with the bitmap font. Index 1 makes drawGlyphs return without
    			// drawing, but still fixes the line width; for example, 240 px / 10 gives 24
    			// chars.
    			if (fontImages[0] != null) {
    				fontIndex = 3;
    				charsPerLine = canvasWidth / glyphWidths[3];
    			} else {
    				fontIndex = 1;
    				charsPerLine = canvasWidth / 10;
    			}
    			baselineY = canvasHeight - glyphHeights[fontIndex];
    			centerX = canvasWidth >> 1;
    			centerY = baselineY >> 1;
    			showLoadingFrame();
    			textBuffer = new StringBuffer(charsPerLine);
    			charBuffer = new char[100];
    			gameScene = new GameScreen(this);
    			showLoadingFrame();
    			new Game(this);
    			showLoadingFrame();
    			String swapProp;
    			swapSoftkeys = (swapProp = midlet.getAppProperty("MIDlet-Swap-Softkeys")) != null && swapProp.toLowerCase().equals("true");
    			TextBank.init();
    			TextBank.load();
    			showLoadingFrame();
    			// Swapping the first entries of tables 9 and 10 keeps the labels on the same side
    			// as the swapped key codes in mapKeyToFlags.
    			if (swapSoftkeys) {
    				String tmp = TextBank.tables[9][0];
    				TextBank.tables[9][0] = TextBank.tables[10][0];
    				TextBank.tables[10][0] = tmp;
    			}
    			String verProp;
    			// Values from the MIDlet descriptor replace TextBank entries before TextBank.apply
    			// commits them.
    			if ((verProp = midlet.getAppProperty("MIDlet-Version")) != null) {
    				TextBank.tables[21][1] = verProp;
    			}
    			String suppProp;
    			if ((suppProp = midlet.getAppProperty("MIDlet-Support")) != null) {
    				TextBank.tables[24][1] = suppProp;
    			}
    			String nameProp;
    			if ((nameProp = midlet.getAppProperty("MIDlet-Name")) != null) {
    				TextBank.tables[8][1] = nameProp;
    			}
    			String vendorProp;
    			if ((vendorProp = midlet.getAppProperty("MIDlet-Vendor")) != null) {
    				TextBank.tables[22][1] = vendorProp;
    			}
    			labelVisible = false;
    			labelPending = false;
    			labelText = null;
    			String lblProp;
    			if ((labelVisible || labelPending) && labelText != null && (lblProp = getDecodedProperty("HO-Label-en-GB")) != null && lblProp.length() > 0) {
    				TextBank.tables[11][1] = lblProp.substring(0, Math.min(lblProp.length(), 16));
    			}
    			// labelVisible and labelText were just reset, so this empties entry 14 of table 14
    			// for the values set above.
    			if (!labelVisible || labelText == null) {
    				TextBank.tables[14][1] = "";
    			}
    			String demoProp;
    			// The HO-Demo property is compared with a fixed string. On a match, entries 15 and
    			// 13 are emptied and hudFlags bit 1 is cleared. Otherwise entry 12 is copied into
    			// 11, bit 1 is set and entry 13 gets a leading space.
    			if ((demoProp = ((MIDlet)midlet).getAppProperty("HO-Demo")) != null && demoProp.equals("RU8YW1770W")) {
    				TextBank.tables[15][1] = "";
    				TextBank.tables[13][1] = "";
    				Game.hudFlags &= ~1;
    			} else {
    				TextBank.tables[11][1] = TextBank.tables[12][1];
    				TextBank.tables[14][1] = "";
    				Game.hudFlags |= 1;
    				TextBank.tables[14][1] = "";
    				if (!labelVisible || labelText == null) {
    					TextBank.tables[15][1] = "";
    				}
    				TextBank.tables[13][1] = new StringBuffer().append(" ").append(TextBank.tables[13][1]).toString();
    			}
    			TextBank.tables[16][1] = "";
    			TextBank.apply();
    			showLoadingFrame();
    			loadLookupTables();
    			showLoadingFrame();
    			soundManager = new SoundManager();
    			soundManager.init();
    			soundEnabled = true;

    			// Each poll draws a loading frame, and each frame sleeps 15 ms, so the loop does
    			// not spin.
    			if (soundEnabled) {
    				while (!soundManager.isReady()) {
    					showLoadingFrame();
    				}
    			}

    			String muteProp;
    			// Only the exact value "false", in any case, turns sound off; any other value
    			// turns it on.
    			if ((muteProp = midlet.getAppProperty("MIDlet-Sound-En")) != null) {
    				soundEnabled = !muteProp.toLowerCase().equals("false");
    			}

    			// The sound bits are cleared before the saved game loads. If soundOverridden is
    			// still false and sound is enabled afterwards, the descriptor default decides
    			// them.
    			soundFlags &= ~1;
    			soundFlags &= ~6;

    			showLoadingFrame();
    			GameScreen.loadGame();

    			if (!soundOverridden && soundEnabled) {
    				soundFlags &= ~1;
    				soundFlags &= ~6;

    				String sndProp;
    				if ((sndProp = midlet.getAppProperty("MIDlet-Sound-Def")) != null && sndProp.toLowerCase().equals("true")) {
    					soundFlags |= 1;
    					soundFlags |= 6;
    				}
    			}

    			showLoadingFrame();

    			// hudFlags bit 1 is set in the non-matching HO-Demo branch above, and in that case
    			// stored progress is reset.
    			if ((Game.hudFlags & 1) != 0) {
    				GameScreen.resetProgress();
    			}

    			gameState = 1;

    			System.gc();
    			showLoadingFrame();
    			initialized = true;
    			return;
    		}
    		try {
    			Thread.sleep(50);
    		} catch (Exception e) { }
    	}
    }

    /**
     * Runs when the app returns to the foreground. During play (state 4) it either lays items out
     * again or pauses the game and sets stateFlags bit 1. It then releases every input bit, so
     * keys held while hidden do not stay pressed.
     */
    private static void handlePendingAction() {
    	if (gameState == 4) {
    		if ((Game.stateFlags & 2) != 0) {
    			GameScreen.layoutItems();
    		} else {
    			GameScreen.pauseGame();
    			Game.stateFlags |= 1;
    		}
    	}
    	updateInputMask(0xffffffff);
    }

    /**
     * Each frame: take an input snapshot under the canvas lock, measure the frame time, update the
     * current state, paint if requested, then sleep. While hidden, the update and paint steps are
     * skipped but the loop keeps sleeping.
     */
    public final void run() {
    	long timeSinceLastRepaint = 0L;
    	long currentTime = System.currentTimeMillis() + 1000L;
    	initialize();
    	try {
    		lastTickTime = System.currentTimeMillis();

    		while (true) {
    			if (exitRequested) break;
    			if (!running) break;
    			long frameStartTime = System.currentTimeMillis();

    			if (!hidden) {
    				synchronized (this) {
    					computeInputState();
    				}
    				frameDelta = frameStartTime - lastTickTime;
    				// A backwards clock or a gap over 129600000 ms becomes 1000, and any longer
    				// gap is capped at 1000, so a 3 s stall counts as one 1000 ms step.
    				if (frameDelta < 0L || frameDelta > 129600000L) {
    					frameDelta = 1000L;
    				}
    				if (frameDelta > 1000L) {
    					frameDelta = 1000L;
    				}
    				lastTickTime = frameStartTime;
    				if (inputLockTime > 0) {
    					inputLockTime -= frameDelta;
    				}
    				frameTick++;

    				if (updating) {
    					inUpdate = false;

    					if (pendingFocusUpdate) {
    						handlePendingAction();
    						pendingFocusUpdate = false;
    					}

    					soundManager.update();

    					switch (gameState) {
    						case 1:
    						case 5:
    							GameScreen.updateSplash();
    							break;
    						case 2:
    							if (menuFirstEntry) {
    								menuFirstEntry = false;
    							}
    							GameScreen.update();
    							break;
    						case 3:
    							// State 3 calls tryStartLevel once per frame until it succeeds,
    							// then finishLoading and startMenus run on the next frame. Garbage
    							// is collected once the state has left 3.
    							if (Game.pendingState == 0) {
    								boolean loaded = Game.tryStartLevel();
    								if (loaded) {
    									drawEnabled = true;
    									Game.pendingState = 1;
    									Game.loadIndex = 0;
    								}
    							} else if (Game.pendingState == 1) {
    								Game.finishLoading();
    								GameScreen.startMenus();
    							}
    							if (gameState != 3) {
    								System.gc();
    							}
    							break;
    						case 4:
    							Game.tick();
    							break;
    						default:
    							break;
    					}

    					inUpdate = true;
    				}

    				if (!exitRequested && running) {
    					// When forceRedraw was set at the start, paint only consumes it, and
    					// repaintPending stays set so the next frame draws.
    					if (repaintPending) {
    						boolean skipModeSwitch = forceRedraw;
    						paint(screenGraphics);
    						flushGraphics();
    						if (!skipModeSwitch) {
    							repaintPending = false;
    						}
    					}
    					if (currentTime <= System.currentTimeMillis()) {
    						currentTime = System.currentTimeMillis() + 1000L;
    					}
    				}
    			}

    			if (!exitRequested && running) {
    				// Collects garbage every 256 frames.
    				if ((frameTick & 0xff) == 0) {
    					System.gc();
    				}

    				// Aims for a 59 ms frame: a frame that took 20 ms sleeps 39 ms. The 67 ms cap
    				// only applies if the elapsed time came out negative.
    				int frameElapsed = (int)(System.currentTimeMillis() - frameStartTime);
    				int sleepTime = 59 - frameElapsed;
    				if (sleepTime > 67) {
    					sleepTime = 67;
    				}

    				try {
    					// Sleeps at least 10 ms, and always exactly 10 ms while a level is loading
    					// (state 3 with pendingState at most 1).
    					if (sleepTime > 10 && (gameState != 3 || Game.pendingState > 1)) {
    						Thread.sleep(sleepTime);
    					} else {
    						Thread.sleep(10L); // min sleep
    					}
    				} catch (Exception e) {}
    			}
    		}
    	} catch (Exception e) {}

    	if (exitRequested && running) {
    		midlet.exit();
    	}
    }

    /**
     * Synchronized on the canvas; the thread may already be inside initialize before running
     * becomes true.
     */
    public final synchronized void start() {
    	thread = new Thread(this);
    	thread.start();
    	running = true;
    }

    /**
     * Synchronized on the class. Clearing updating stops further game updates, sound is released,
     * and the run loop ends at its next check of running.
     */
    public static synchronized void stop() {
    	inUpdate = false;
    	updating = false;
    	if (soundManager != null) {
    		SoundManager.releaseResources();
    		SoundManager.reset();
    	}
    	thread = null;
    	running = false;
    }

    /**
     * Acts only when the canvas was hidden. It resumes sound, queues handlePendingAction for the
     * next update, and requests a repaint whose first paint is consumed by forceRedraw.
     */
    protected final void showNotify() {
    	if (!showGuard) {
    		showGuard = true;
    		if (!exitRequested && hidden) {
    			SoundManager.resume();
    			hidden = false;
    			pendingFocusUpdate = true;
    			repaintPending = true;
    			forceRedraw = true;
    		}
    		showGuard = false;
    	}
    }

    /**
     * Marks the canvas hidden so run skips updates and painting, pauses sound, and cancels any
     * queued focus action.
     */
    protected final void hideNotify() {
    	if (!hideGuard) {
    		hideGuard = true;
    		if (soundManager != null) {
    			soundManager.pause();
    		}
    		hidden = true;
    		hideGuard = false;
    		pendingFocusUpdate = false;
    	}
    }

    /**
     * Before initialization it draws the loading bar. After that it draws the splash label, a
     * black screen, or the current state plus soft keys, the last only when an update has just
     * finished.
     */
    public final void paint(Graphics g) {
    	if (g != null && !hidden && running) {
    		if (!initialized) {
    			int w = getWidth();
    			int h = getHeight();
    			g.setClip(0, 0, w, h);
    			g.setColor(0);
    			g.fillRect(0, 0, w, h);

    			if (loadProgress >= 0) {
    				// For 240x320 this gives a 180x20 bar at (30,150) and segments 22 px wide,
    				// each drawn as four 5 px strips. Progress 9 lights slot 1 at px = 54.
    				int barW = w - (w >> 2);
    				int barH = h >> 4;
    				if (barH < 12) {
    					barH = 12;
    				}

    				int barX = (w >> 1) - (barW >> 1);
    				int barY = (h >> 1) - (barH >> 1);

    				g.setColor(0x00ffffff);
    				g.drawRect(barX, barY, barW, barH);

    				int segW = barW - 4 >> 3;
    				int segH = barH - 4;

    				int px = barX + 2 + (loadProgress & 7) * segW;
    				int py = barY + 2;

    				// The four strips go from dark to bright blue, since only the low byte of the
    				// RGB value is set.
    				g.setColor(66);
    				g.fillRect(px, py, segW >> 2, segH);

    				px += segW >> 2;
    				g.setColor(117);
    				g.fillRect(px, py, segW >> 2, segH);

    				px += segW >> 2;
    				g.setColor(183);
    				g.fillRect(px, py, segW >> 2, segH);

    				px += segW >> 2;
    				g.setColor(250);
    				g.fillRect(px, py, segW >> 2, segH);
    			}
    			return;
    		}

    		g.setClip(0, 0, canvasWidth, canvasHeight);

    		if (forceRedraw) {
    			forceRedraw = false;
    			return;
    		}

    		if (splashActive && initialized) {
    			g.setColor(0);
    			g.fillRect(0, 0, canvasWidth, canvasHeight);
    			drawTextString(g, TextBank.texts[11], centerX, centerY, 3, 0x00ffffff, 3, false);
    			return;
    		}

    		if (exitRequested || suspended) {
    			g.setColor(0);
    			g.fillRect(0, 0, canvasWidth, canvasHeight);
    		} else if (inUpdate) {
    			// Cleared while drawing so run does not update game state in the middle of a
    			// paint.
    			updating = false;

    			Graphics rawG = g;

    			if (needOffscreen) {
    				if (offscreenImage == null) {
    					return;
    				}
    				g = offscreenImage.getGraphics();
    			}

    			switch (gameState) {
    				case 1:
    				case 5:
    					GameScreen.paintSplash(g);
    					break;
    				case 2:
    					GameScreen.paint(g);
    					break;
    				case 3:
    					GameScreen.paintLoading(g);
    					break;
    				case 4:
    					Game.paint(g);
    					break;
    				default:
    					break;
    			}

    			// States 1 and 3 fall through after clearing drawSoft, so no labels are drawn, but
    			// drawSoftKeys still runs with null graphics to refresh which soft keys are
    			// available and visible.
    			boolean drawSoft = true;
    			switch (gameState) {
    				case 1:
    					drawSoft = false;
    				case 2:
    					break;
    				case 3:
    					drawSoft = false;
    				case 4:
    				case 5:
    					break;
    				default:
    					break;
    			}

    			drawSoftKeys(drawSoft ? g : null, leftSoftAction, rightSoftAction);

    			if (rawG != g) {
    				// Anchor 20 is TOP|LEFT, so the offscreen frame is copied at the origin.
    				rawG.drawImage(offscreenImage, 0, 0, 20);
    			}

    			updating = true;
    		}
    	}
    }

    /**
     * Shifting left then unsigned right clears the sign bit, so the result is 0..bound-1; bound
     * must be positive. For example, nextInt() = -5 becomes 0x7FFFFFFB before the modulo.
     */
    public static int randomInt(int bound) {
    	return (random.nextInt() << 1 >>> 1) % bound;
    }

    /**
     * A new key is always allowed and starts a 600 ms interval. The same key is refused while
     * repeatCooldown is positive; otherwise each allowed repeat shortens the interval by 100, down
     * to 100 (600, 500, ..., 100).
     */
    public static boolean allowKeyRepeat(int keyCode) {
    	if (keyCode == lastKeyCode && keyCode != -999) {
    		if (repeatCooldown > 0) {
    			return false;
    		} else {
    			repeatInterval -= 100;
    			if (repeatInterval < 100) {
    				repeatInterval = 100;
    			}
    		}
    	} else {
    		lastKeyCode = keyCode;
    		repeatInterval = 600;
    	}
    	repeatCooldown = repeatInterval;
    	return true;
    }

    /**
     * Releases the given bits together with the source bits that computeInputState derives them
     * from, for example up 1024 back to NUM2 bit 4, or fire back to NUM5 and bit 524288. It clears
     * them from inputState and pressedMask, and adds them to releasedMask so the next snapshot
     * drops them as well.
     */
    public static void updateInputMask(int mask) {
    	if (!keyRemapDisabled) {
    		if ((mask & 1024) != 0) {
    			mask |= 4;
    		}
    		if ((mask & 2048) != 0) {
    			mask |= 256;
    		}
    		if ((mask & 4096) != 0) {
    			mask |= 16;
    		}
    		if ((mask & 8192) != 0) {
    			mask |= 64;
    		}
    	}

    	if (!gameActionDisabled) {
    		if ((mask & 2097152) != 0) {
    			mask |= 1;
    		}
    		if ((mask & 16384) != 0) {
    			mask |= 524320;
    		}
    	}

    	if (!fireDisabled) {
    		boolean inGame = false;
    		// In the menu and splash states, or when Game.stateFlags has bit 1 or 2 set, fire is
    		// tied to the left soft key, matching computeInputState.
    		if (gameState == 2 || (Game.stateFlags & 3) != 0 || gameState == 1 || gameState == 5) {
    			inGame = true;
    		}
    		if ((mask & 131072) != 0 && inGame) {
    			mask |= 16384;
    		}
    		if ((mask & 16384) != 0 && !gameActionDisabled) {
    			mask |= 524320;
    		}
    	}

    	inputState &= ~mask;
    	pressedMask &= ~mask;
    	releasedMask |= mask;
    }

    /**
     * Soft keys -6 and -7 (swapped when swapSoftkeys is set) map to bits 131072 and 262144, but
     * only while that side has an action. Digits 0..9 map to 1 << digit, star to 32768 and pound
     * to 65536. The codes 1, 2, 5, 6 and 8 equal the Canvas UP, LEFT, RIGHT, DOWN and FIRE values
     * and get the same bits as the getGameAction branch.
     */
    private int mapKeyToFlags(int keyCode) {
    	int flags = 0;

    	int leftSoftCode = swapSoftkeys ? -7 : -6;
    	int rightSoftCode = swapSoftkeys ? -6 : -7;

    	if (keyCode == leftSoftCode && leftActionAvailable) {
    		flags |= 131072;
    	} else if (keyCode == rightSoftCode && rightActionAvailable) {
    		flags |= 262144;
    	}

    	switch (keyCode) {
    		case 1:
    			flags |= 1024;
    			break;
    		case 2:
    			flags |= 4096;
    			break;
    		case 5:
    			flags |= 8192;
    			break;
    		case 6:
    			flags |= 2048;
    			break;
    		case 8:
    			flags |= 16384;
    			break;
    		case Canvas.KEY_STAR:
    			flags |= 32768;
    			break;
    		case Canvas.KEY_POUND:
    			flags |= 65536;
    			break;
    		case Canvas.KEY_NUM0:
    			flags |= 1;
    			break;
    		case Canvas.KEY_NUM1:
    			flags |= 2;
    			break;
    		case Canvas.KEY_NUM2:
    			flags |= 4;
    			break;
    		case Canvas.KEY_NUM3:
    			flags |= 8;
    			break;
    		case Canvas.KEY_NUM4:
    			flags |= 16;
    			break;
    		case Canvas.KEY_NUM5:
    			flags |= 32;
    			break;
    		case Canvas.KEY_NUM6:
    			flags |= 64;
    			break;
    		case Canvas.KEY_NUM7:
    			flags |= 128;
    			break;
    		case Canvas.KEY_NUM8:
    			flags |= 256;
    			break;
    		case Canvas.KEY_NUM9:
    			flags |= 512;
    			break;
    		default:
    			// Soft-key codes skip getGameAction, and any exception from it is ignored, so such
    			// a key simply adds no bits.
    			if (keyCode != -6 && keyCode != -7) {
    				try {
    	    			switch (getGameAction(keyCode)) {
    	    				case Canvas.UP:
    	    					flags |= 1024;
    	    					break;
    	    				case Canvas.LEFT:
    	    					flags |= 4096;
    	    					break;
    	    				case Canvas.RIGHT:
    	    					flags |= 8192;
    	    					break;
    	    				case Canvas.DOWN:
    	    					flags |= 2048;
    	    					break;
    	    				case Canvas.FIRE:
    	    					flags |= 16384;
    	    				default:
    	    					break;
    	    			}
    				} catch (Exception e) {}
    			}
    			break;
    	}

    	return flags;
    }

    /**
     * Synchronized with run's call to computeInputState, so a press is never lost between the
     * snapshot and the mask update.
     */
    protected final synchronized void keyPressed(int keyCode) {
    	if (inputLockTime <= 0) {
    		pressedMask |= mapKeyToFlags(keyCode);
    	}
    }

    protected final synchronized void keyReleased(int keyCode) {
    	if (inputLockTime <= 0) {
    		releasedMask |= mapKeyToFlags(keyCode);
    	}
    }

    /**
     * Builds this frame's snapshot from pressedMask. Up beats down and left beats right when both
     * numeric keys are held. Released bits are removed only after the snapshot, so a press and
     * release within one frame still shows for one frame. Example: NUM5 (32) in state 2 gives
     * 32|16384|131072|1048576.
     */
    private static void computeInputState() {
    	inputState = pressedMask;

    	if (!keyRemapDisabled) {
    		if ((inputState & 4) != 0) {
    			inputState |= 1024;
    		} else if ((inputState & 256) != 0) {
    			inputState |= 2048;
    		}

    		if ((inputState & 16) != 0) {
    			inputState |= 4096;
    		} else if ((inputState & 64) != 0) {
    			inputState |= 8192;
    		}
    	}

    	if (!gameActionDisabled) {
    		if ((inputState & 1) != 0) {
    			inputState |= 2097152;
    		}
    		if ((inputState & 524320) != 0) {
    			inputState |= 16384;
    		}
    	}

    	if (!fireDisabled) {
    		boolean check = false;
    		if (gameState == 2 || (Game.stateFlags & 3) != 0 || gameState == 1 || gameState == 5) {
    			check = true;
    		}
    		if ((inputState & 16384) != 0 && check) {
    			inputState |= 131072;
    		}
    	}

    	pressedMask &= ~releasedMask;
    	releasedMask = 0;
    	inputState &= ~1048576;

    	if (inputState != 0) {
    		inputState |= 1048576;
    	}
    }

    /**
     * The new actions take effect when paint next calls drawSoftKeys.
     */
    public static void setSoftKeys(int left, int right) {
    	if (leftSoftAction != left) {
    		leftSoftAction = left;
    	}
    	if (rightSoftAction != right) {
    		rightSoftAction = right;
    	}
    }

    /**
     * Slot 0 counts as visible but not available for key input, and -1 means nothing. Labels sit
     * on the bottom line, the left one at x = 2 with anchor TOP|LEFT and the right one at width -
     * 2 with TOP|RIGHT; with swapSoftkeys the sides trade places.
     */
    private static void drawSoftKeys(Graphics g, int left, int right) {
    	if (left <= 0) {
    		leftActionAvailable = false;
    	} else {
    		leftActionAvailable = true;
    	}
    	if (right <= 0) {
    		rightActionAvailable = false;
    	} else {
    		rightActionAvailable = true;
    	}

    	for (int i = 0; i < 13; i++) {
    		if (i != left && i != right && commandVisible[i]) {
    			commandVisible[i] = false;
    		}
    	}

    	if (left != -1 && !commandVisible[left]) {
    		commandVisible[left] = true;
    	}
    	if (right != -1 && !commandVisible[right]) {
    		commandVisible[right] = true;
    	}

    	if (g != null) {
    		g.setClip(0, 0, canvasWidth, canvasHeight);
    		int drawY = canvasHeight - glyphHeights[fontIndex] - 1;

    		for (int i = 0; i < 13; i++) {
    			if (swapSoftkeys ? right == i : left == i) {
    				drawGlyphs(g, null, TextBank.texts[softKeyTextIds[i]], 2, drawY, 20, fontIndex);
    			}
    			if (swapSoftkeys ? left == i : right == i) {
    				drawGlyphs(g, null, TextBank.texts[softKeyTextIds[i]], canvasWidth - 2, drawY, 24, fontIndex);
    			}
    		}
    	}
    }

    /**
     * Commands from the system menu set the same soft-key bits as the physical keys. Slot 0 is
     * never matched.
     */
    public final void commandAction(Command cmd, Displayable screen) {
    	if (inputLockTime > 0) {
    		return;
    	}
    	for (int i = 1; i < 13; i++) {
    		if (cmd == commands[i]) {
    			if (commandIsSoftLeft[i]) {
    				synchronized (this) {
    					pressedMask |= 131072;
    				}
    			} else {
    				synchronized (this) {
    					pressedMask |= 262144;
    				}
    			}
    		}
    	}
    }

    /**
     * Adds factor to each channel, clamping at 255; a negative factor returns the color unchanged.
     * Example: 0x102030 with factor 16 gives 0x203040. Bits above 24 are dropped.
     */
    private static int brightenColor(int color, int factor) {
    	int r = color >>> 16 & 0xff;
    	int gr = color >>> 8 & 0xff;
    	int b = color & 0xff;

    	if (factor < 0) {
    		return color;
    	}
    	if (factor > 255) {
    		factor = 255;
    	}

    	r += factor;
    	if (r >= 255) {
    		r = 255;
    	}
    	gr += factor;
    	if (gr >= 255) {
    		gr = 255;
    	}
    	b += factor;
    	if (b >= 255) {
    		b = 255;
    	}

    	return r << 16 | gr << 8 | b;
    }

    /**
     * Picks the top and bottom gradient colors from selected/active, then left, then flip; only
     * the flip variants are brightened by highlightFactor. It then outlines the w by h box in
     * black.
     */
    public static final void drawButton(Graphics g, int x, int y, int w, int h, boolean flip, boolean left, boolean selected, boolean active, int highlightFactor) {
    	int topColor, bottomColor;

    	if (selected) {
    		if (active) {
    			topColor = 7829367;
    			bottomColor = 5263440;
    		} else {
    			topColor = 4310883;
    			bottomColor = 42017;
    		}
    	} else if (left) {
    		if (flip) {
    			topColor = brightenColor(14453079, highlightFactor);
    			bottomColor = brightenColor(13921068, highlightFactor);
    		} else {
    			topColor = 13789526;
    			bottomColor = 10883840;
    		}
    	} else if (flip) {
    		topColor = brightenColor(12237498, highlightFactor);
    		bottomColor = brightenColor(9737364, highlightFactor);
    	} else {
    		topColor = 9671571;
    		bottomColor = 5460819;
    	}

    	Game.fillGradient(g, x, y, w, h, topColor, bottomColor);
    	g.setColor(0);
    	g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Searches from start in 100-char chunks through charBuffer and returns the absolute index or
     * -1. Example: start 150 in a buffer of 320 chars scans 150..250, then 250..320.
     */
    public static int indexOfChar(StringBuffer text, char ch, int start) {
    	int bufSize = text.length();
    	int pos = start - 100;
    	int limit = start;

    	do {
    		pos += 100;
    		limit += 100;
    		if (limit > bufSize) {
    			limit = bufSize;
    		}
    		text.getChars(pos, limit, charBuffer, 0);
    		for (int i = 0; i < limit - pos; i++) {
    			if (charBuffer[i] == ch) {
    				return pos + i;
    			}
    		}
    	} while (limit < bufSize);

    	return -1;
    }

    /**
     * Copies src in 100-char chunks; an empty src copies nothing and returns dest unchanged.
     */
    public static final StringBuffer appendBuffer(StringBuffer dest, StringBuffer src) {
    	int total = src.length();
    	int pos = -100;
    	int end = 0;

    	do {
    		pos += 100;
    		end += 100;
    		if (end >= total) {
    			end = total;
    		}
    		src.getChars(pos, end, charBuffer, 0);
    		dest.append(charBuffer, 0, end - pos);
    	} while (end < total);

    	return dest;
    }

    /**
     * Width in pixels of the text in the bitmap font; fonts below index 3 measure as 0.
     */
    public static final int measureBuffer(StringBuffer text, int fontIdx) {
    	int totalWidth = 0;
    	int len = text.length();

    	if (fontIdx < 3) {
    		return 0;
    	}

    	for (int i = 0; i < len; i++) {
    		int idx = charToGlyphIndex(text.charAt(i));
    		totalWidth += charWidths[idx];
    	}

    	return totalWidth;
    }

    public static final int measureText(String text, int fontIdx) {
    	if (fontIdx <= 2) {
    		return 0;
    	}

    	int totalWidth = 0;
    	int len = text.length();

    	for (int i = 0; i < len; i++) {
    		int idx = charToGlyphIndex(text.charAt(i));
    		totalWidth += charWidths[idx];
    	}

    	return totalWidth;
    }

    /**
     * Measures the first count chars of textChars, which drawGlyphs has just filled.
     */
    private static int measureBufferChars(int count, int fontIdx) {
    	if (fontIdx < 3) {
    		return 0;
    	}
    	int totalWidth = 0;
    	for (int i = 0; i < count; i++) {
    		int idx = charToGlyphIndex(textChars[i]);
    		totalWidth += charWidths[idx];
    	}
    	return totalWidth;
    }

    /**
     * Folds a character into a glyph index from 0 to 98, with 0 drawn as blank. Lowercase maps to
     * uppercase. Codes 191..223 and 224 and up both end up at ch - 164 or ch - 132, so 192 and 224
     * share glyph 60. '@' uses slot 93, and code 169 takes the slot '@' would have had.
     */
    private static int charToGlyphIndex(int ch) {
    	if (ch == 64) {
    		ch = 125;
    	} else if (ch >= 97 && ch <= 122) {
    		ch -= 32;
    	} else if (ch >= 224) {
    		ch -= 132;
    	} else if (ch >= 191) {
    		ch -= 100;
    	} else if (ch == 169) {
    		ch = 64;
    	} else if (ch == 161) {
    		ch = 124;
    	} else if (ch == 174) {
    		ch = 36;
    	} else if (ch == 163) {
    		ch = 126;
    	}

    	ch -= 32;
    	if (ch < 0 || ch >= 99) {
    		ch = 0;
    	}

    	return ch;
    }

    public static final void drawTextString(Graphics g, String text, int x, int y, int align,
    		int color, int fontIdx, boolean extra) {
    	drawGlyphs(g, null, text, x, y, align, fontIdx);
    }

    public static final void drawTextBuffer(Graphics g, StringBuffer text, int x, int y, int align,
    		int color, int fontIdx, boolean extra) {
    	drawGlyphs(g, text, null, x, y, align, fontIdx);
    }

    /**
     * Alignment bits follow the Graphics constants: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. Each
     * glyph is drawn by clipping to its cell and drawing the whole font image shifted into place.
     * Glyphs off screen or at index 0 are skipped but still advance x, and the clip is left set to
     * the last glyph.
     */
    private static void drawGlyphs(Graphics g, StringBuffer sbBuf, String strBuf, int x, int y, int align,
    		int fontIdx) {
    	int startX = x;
    	int len;

    	if (sbBuf != null) {
    		if ((len = sbBuf.length()) == 0) {
    			return;
    		}
    		if (len > textCapacity) {
    			textCapacity = len;
    			textChars = new char[textCapacity];
    		}
    		sbBuf.getChars(0, len, textChars, 0);
    	} else {
    		if ((len = strBuf.length()) == 0) {
    			return;
    		}
    	}

    	if (fontIdx < 3) {
    		return;
    	}

    	int imgIdx = 3 - fontIdx;

    	if (fontImages[imgIdx] == null) {
    		return;
    	}

    	int charW = glyphWidths[fontIdx];
    	int charH = glyphHeights[fontIdx] - 1;
    	int imgWidth = fontImageWidths[fontIdx - 3];

    	int totalW;
    	if (sbBuf != null) {
    		totalW = measureBufferChars(len, fontIdx);
    	} else {
    		totalW = measureText(strBuf, fontIdx);
    	}

    	if ((align & 1) != 0) {
    		startX -= totalW >> 1;
    	} else if ((align & 8) != 0) {
    		startX -= totalW;
    	}

    	if ((align & 2) != 0) {
    		y -= glyphHeights[fontIdx] >> 1;
    	} else if ((align & 32) != 0) {
    		y -= glyphHeights[fontIdx];
    	}

    	for (int i = 0; i < len; i++) {
    		int glyphIdx;

    		if (sbBuf != null) {
    			glyphIdx = charToGlyphIndex(textChars[i]);
    		} else {
    			glyphIdx = charToGlyphIndex(strBuf.charAt(i));
    		}

    		if (glyphIdx > 0 && startX > -charW && startX < canvasWidth && y > -charH && y < canvasHeight) {
    			// With 10 px cells in a 110 px-wide image, glyph 23 gives offset 220: column 0,
    			// row 2, so the image is drawn at (x, y - 20).
    			int srcOffset = (glyphIdx - 1) * charW;
    			g.setClip(startX, y, charWidths[glyphIdx], charH);
    			g.drawImage(fontImages[fontIdx - 3],
    					startX - srcOffset % imgWidth,
    					y - srcOffset / imgWidth * charH,
    					20);
    		}

    		startX += charWidths[glyphIdx];
    	}
    }

    /**
     * Writes the length as a short, then each char as two bytes, in 100-char chunks; readBuffer
     * reads back this same format.
     */
    public static void writeBuffer(DataOutputStream out, StringBuffer buf) throws IOException {
    	int len = buf.length();
    	int pos = -100;
    	int limit = 0;

    	out.writeShort(len);

    	do {
    		pos += 100;
    		limit += 100;
    		if (limit > len) {
    			limit = len;
    		}
    		buf.getChars(pos, limit, charBuffer, 0);
    		for (int i = 0; i < limit - pos; i++) {
    			out.writeChar(charBuffer[i]);
    		}
    	} while (limit < len);
    }

    public static void readBuffer(DataInputStream in, StringBuffer buf) throws IOException {
    	buf.setLength(0);
    	int num = in.readShort();
    	for (int i = num - 1; i >= 0; i--) {
    		buf.append(in.readChar());
    	}
    }

    /**
     * Returns 0 when the resource cannot be opened; otherwise returns Assets.readValue(-1) and
     * closes the resource.
     */
    public static int loadResourceCode(String path) {
    	int result = 0;
    	if (Assets.openStream(path) == null) {
    		return 0;
    	}
    	result = Assets.readValue(-1);
    	Assets.closeResource();
    	return result;
    }

    /**
     * Direction from the first point to the second, with y flipped so up is positive. Quadrant bit
     * 0 means the target is below and bit 1 means it is left. The ratio |dy|/|dx| in 16.16 picks
     * one of five sectors. Traced through the table, up is 0, right 4, down 8 and left 12; a 45°
     * up-right target (ratio 65536) gives 2. Zero components are raised to 1 to avoid dividing by
     * zero.
     */
    public static int getDirectionIndex(int x1, int y1, int x2, int y2) {
    	int quadrant = 0;
    	int adx = x2 - x1;
    	int ady = y1 - y2;

    	if (ady < 0) {
    		quadrant = 1;
    		ady = -ady;
    	}
    	if (adx < 0) {
    		quadrant |= 2;
    		adx = -adx;
    	}
    	if (adx == 0) {
    		adx++;
    	}
    	if (ady == 0) {
    		ady++;
    	}

    	int ratio = (ady << 16) / adx;

    	if (ratio > 201699) {
    		return directionTable[quadrant << 3];
    	}
    	if (ratio > 90202) {
    		return directionTable[1 + (quadrant << 3)];
    	}
    	if (ratio > 47615) {
    		return directionTable[2 + (quadrant << 3)];
    	}
    	if (ratio > 21293) {
    		return directionTable[3 + (quadrant << 3)];
    	}
    	return directionTable[4 + (quadrant << 3)];
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the result stays negative.
     */
    public static final int abs(int v) {
    	if (v >= 0) {
    		return v;
    	} else {
    		return -v;
    	}
    }

    /**
     * Computes about a * 256 / b, using b without its low 4 bits. Example: a = 3, b = 64 gives 48
     * / 4 = 12. b from 0 to 15 gives 0.
     */
    public static final int fixedDivide(int a, int b) {
    	// Returns 0 when the scaled divisor is zero
    	b >>= 4;
    	if (b == 0) {
    		return 0;
    	}
    	return (a << 4) / b;
    }

    /**
     * Example: a = 3, b = 64 gives 12 << 8 = 3072.
     */
    public static final int fixedDivideScaled(int a, int b) {
    	// Same as fixedDivide but multiplies result by 256
    	b >>= 4;
    	if (b == 0) {
    		return 0;
    	}
    	return ((a << 4) / b << 8);
    }

    /**
     * Evaluates a fixed polynomial in x by Horner's rule on the squared term sq, then multiplies
     * by x >> 8. Inputs of 1 << 17 or more, and negative inputs, return 0.
     */
    private static int arcApprox(int x) {
    	if (x >> 17 != 0) {
    		return 0;
    	}

    	int sq = (x >> 8) * (x >> 8) >> 8;

    	int clamped = 5 * sq;
    	clamped -= 5579;

    	clamped = (clamped >> 8) * sq;
    	clamped += 11805;

    	clamped = (clamped >> 8) * sq;
    	clamped -= 21646;

    	clamped = (clamped >> 8) * sq;
    	clamped += 65527;

    	clamped = (clamped >> 8) * (x >> 8);
    	return clamped;
    }

    private static int arcTangent(int dx, int dy) {
    	// Fixed-point arctangent of dx/dy using a polynomial approximation
    	if (dy >> 4 == 0) {
    		return 0;
    	}
    	// Forms |dx/dy| roughly in 16.16. Ratios of 1 << 17 and above use the reciprocal, 2^32 /
    	// ratio, reflected about 102942. The result is then mirrored to 205884 - result when dy is
    	// negative, and negated when dx is negative.
    	int ratio = (dx << 4) / (dy >> 4);
    	ratio <<= 8;
    	if (ratio < 0) {
    		ratio = -ratio;
    	}
    	int result;
    	if (ratio >> 17 == 0) {
    		result = arcApprox(ratio);
    	} else {
    		result = 16777216 / ratio;
    		result <<= 8;
    		result = 102942 - arcApprox(result);
    	}
    	if (result < 0) {
    		result = -result;
    	}
    	if (dy < 0) {
    		result = 205884 - result;
    	}
    	if (dx < 0) {
    		result = -result;
    	}
    	return result;
    }

    /**
     * Turns arcTangent's signed result into a non-negative angle: non-positive values are negated,
     * and positive ones become 411768 - angle. So -1000 gives 1000 and 1000 gives 410768.
     */
    public static final int angleBetweenPoints(int x1, int y1, int x2, int y2) {
    	// Returns fixed-point radian angle between two points
    	int dx = x1 - x2;
    	int dy = y1 - y2;
    	int angle = arcTangent(dx, dy);
    	if (angle <= 0) {
    		angle = -angle;
    	} else {
    		angle = 205884 + (205884 - angle);
    	}
    	return angle;
    }

    public static int softKeyLayout;

	/**
	 * Obtained once in the constructor; both the loading frames and the game loop paint into it
	 * before flushGraphics.
	 */
	private static Graphics screenGraphics;
	/**
	 * Lets initialize lay out and load only once, even though its loop checks again.
	 */
	public static volatile boolean layoutDone = false;

    static {
    	charWidths = new int[] {
    		7, 4, 9, 12, 12, 9, 9, 3, 5, 5, 10, 10, 3, 8,
    		3, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 7, 3,
    		10, 10, 10, 7, 12, 9, 9, 7, 8, 8, 8, 7, 8, 3,
    		8, 7, 7, 11, 10, 9, 8, 9, 8, 7, 9, 8, 7, 9,
    		8, 7, 8, 7, 9, 9, 9, 10, 10, 9, 12, 7, 8, 8,
    		8, 10, 6, 6, 8, 10, 8, 10, 9, 9, 9, 10, 10, 11,
    		12, 8, 8, 8, 10, 7, 8, 9, 4, 10, 10 };
    	sineTable = new int[] {
    		0, 50, 98, 142, 181, 213, 237, 251,
    		256, 251, 237, 213, 181, 142, 98, 50,
    		0, -50, -98, -142, -181, -213, -237, -251,
    		-256, -251, -237, -213, -181, -142, -98, -50 };
    	cosineTable = new int[] {
    		-256, -251, -237, -213, -181, -142, -98, -50,
    		0, 50, 98, 142, 181, 213, 237, 251,
    		256, 251, 237, 213, 181, 142, 98, 50,
    		0, -50, -98, -142, -181, -213, -237, -251 };
    	directionTable = new int[] {
    		0, 1, 2, 3, 4, 0, 0, 0,
    		8, 7, 6, 5, 4, 0, 0, 0,
    		0, 15, 14, 13, 12, 0, 0, 0,
    		8, 9, 10, 11, 12, 0, 0, 0 };
    }

	public static int[] sineLookup;
	public static int[] sqrtLookup;

    /**
     * Reads 513 ints from /sine and 256 ints from /sqrt. Read errors are caught and ignored, so
     * entries not yet read keep their default of zero. Each stream is closed in finally.
     */
    private static void loadLookupTables() {
    	System.gc();
    	try {
    		sineLookup = new int[513];
    		DataInputStream din = Assets.openStream("/sine");
    		for (int i = 0; i < 513; i++) {
    			sineLookup[i] = din.readInt();
    		}
    	} catch (Exception e) {
    	} finally {
    		Assets.closeResource();
    	}

    	System.gc();
    	try {
    		DataInputStream din = Assets.openStream("/sqrt");
    		sqrtLookup = new int[256];
    		for (int i = 0; i < 256; i++) {
    			sqrtLookup[i] = din.readInt();
    		}
    	} catch (Exception e) {
    	} finally {
    		Assets.closeResource();
    	}
    	System.gc();
    }

    /**
     * Bits 15..23 of angle pick one of 512 steps, wrapping, and the low 15 bits interpolate
     * linearly to the next entry; the 513th entry lets idx + 1 reach 512. For example, (3 << 15) +
     * 16384 lands halfway between entries 3 and 4.
     */
    public static final int sinFixed(int angle) {
    	int idx = angle >> 15 & 0x1ff;
    	int base = sineLookup[idx];
    	return base + ((sineLookup[idx + 1] - base) * (angle & 0x7fff) >> 15);
    }

    /**
     * Same as sinFixed, but shifted by 128 of the 512 steps, a quarter of the table.
     */
    public static final int cosFixed(int angle) {
    	int idx = (angle >> 15) + 128 & 0x1ff;
    	int base = sineLookup[idx];
    	return base + ((sineLookup[idx + 1] - base) * (angle & 0x7fff) >> 15);
    }

    /**
     * Floor square root; negative input returns -1. The code treats sqrtLookup[i] as 16 times the
     * root of i: below 256 it shifts the entry right by 4, and from 16384 it uses the entry at val
     * >> 8 directly. Larger values look up their top bits, scale the estimate, take one Newton
     * step (two from 2^24 up) and step down by one if it overshoots. For example, 1000000 uses
     * entry 244 shifted left by 2.
     */
    public static final int integerSqrt(int val) {
    	if (val >= 65536) {
    		if (val >= 16777216) {
    			int est;
    			if (val >= 268435456) {
    				if (val >= 1073741824) {
    					est = sqrtLookup[val >> 24] << 8;
    				} else {
    					est = sqrtLookup[val >> 22] << 7;
    				}
    			} else if (val >= 67108864) {
    				est = sqrtLookup[val >> 20] << 6;
    			} else {
    				est = sqrtLookup[val >> 18] << 5;
    			}
    			est = est + 1 + val / est >> 1;
    			est = est + 1 + val / est >> 1;
    			if (est * est > val) {
    				est--;
    			}
    			return est;
    		}

    		int est;
    		if (val >= 1048576) {
    			if (val >= 4194304) {
    				est = sqrtLookup[val >> 16] << 4;
    			} else {
    				est = sqrtLookup[val >> 14] << 3;
    			}
    		} else if (val >= 262144) {
    			est = sqrtLookup[val >> 12] << 2;
    		} else {
    			est = sqrtLookup[val >> 10] << 1;
    		}
    		est = est + 1 + val / est >> 1;
    		if (est * est > val) {
    			est--;
    		}
    		return est;
    	}

    	if (val >= 256) {
    		int est;
    		if (val >= 4096) {
    			if (val >= 16384) {
    				est = sqrtLookup[val >> 8] + 1;
    			} else {
    				est = (sqrtLookup[val >> 6] >> 1) + 1;
    			}
    		} else if (val >= 1024) {
    			est = (sqrtLookup[val >> 4] >> 2) + 1;
    		} else {
    			est = (sqrtLookup[val >> 2] >> 3) + 1;
    		}
    		if (est * est > val) {
    			est--;
    		}
    		return est;
    	}

    	if (val >= 0) {
    		return sqrtLookup[val] >> 4;
    	}
    	return -1;
    }
}
