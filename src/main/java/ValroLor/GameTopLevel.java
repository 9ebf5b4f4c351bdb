/*
 * Runs the game as a MIDlet: the constructor reads descriptor properties into static settings,
 * loads the pack index and font, and asks GameScreen for the first screen, then startApp starts a
 * thread that ticks the current screen once per frame. Screens change through sendCommand, whose
 * low 16 bits pick a game screen, list menu or text dialog; a menu or dialog code can instead pass
 * a finished choice back to GameScreen. The screenChanging flag, shared with the frame loop, skips
 * ticks and waits while a switch is under way, and clearing gameThread ends the loop.
 */
package ValroLor;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameTopLevel extends MIDlet implements Runnable {

	/**
	 * The canvas the frame loop updates and paints; setScreen releases it before building the next
	 * one.
	 */
	private volatile BaseCanvas currentScreen;
	private volatile BaseCanvas overlayScreen;
	private volatile Display display;
	/**
	 * Set while setScreen switches screens; tick skips frames and run does not sleep while it is
	 * true, so a half-built screen is not updated.
	 */
	private volatile boolean screenChanging;
	private volatile SaveData context;
	private volatile Thread gameThread;
	/**
	 * Target milliseconds per frame, from Gamelet-Timer; run waits out whatever part of it the
	 * tick did not use.
	 */
	private int frameDelay;

	public static int ScreenWidth;
	public static int ScreenHeight;

	public static int skyColor1r;
	public static int skyColor1g;
	public static int skyColor1b;

	public static int skyColor2r;
	public static int skyColor2g;
	public static int skyColor2b;

	public static int groundColor1r;
	public static int groundColor1g;
	public static int groundColor1b;

	public static int groundColor2r;
	public static int groundColor2g;
	public static int groundColor2b;

	public String Version;

	public String Operator;

	public String Language;

	private static PngImage font;
	private static GameTopLevel instance;
	private static int reserved;

	private void loadAppProperties() {
		Version = "Ver. " + getAppProperty("MIDlet-Version");
		Operator = getAppProperty("Gamelet-Operator");
		Language = getAppProperty("Gamelet-Language");

		// Integer.valueOf throws on a missing or non-numeric property, so every numeric property
		// read here must be in the descriptor or construction fails.
		frameDelay = Integer.valueOf(getAppProperty("Gamelet-Timer")).intValue();

		GameScreen.minLevel = Integer.valueOf(getAppProperty("Gamelet-1")).intValue();
		GameScreen.slotCount = Integer.valueOf(getAppProperty("Gamelet-2")).intValue();
		GameScreen.levelsPerWorld = Integer.valueOf(getAppProperty("Gamelet-3")).intValue();

		GameScreen.playerName = getAppProperty("Gamelet-Next");
		ScreenWidth = Integer.valueOf(getAppProperty("Gamelet-Width")).intValue();
		ScreenHeight = Integer.valueOf(getAppProperty("Gamelet-Height")).intValue();

		skyColor1r = Integer.valueOf(getAppProperty("Gamelet-Color-sky-1r")).intValue();
		skyColor1g = Integer.valueOf(getAppProperty("Gamelet-Color-sky-1g")).intValue();
		skyColor1b = Integer.valueOf(getAppProperty("Gamelet-Color-sky-1b")).intValue();

		groundColor1r = Integer.valueOf(getAppProperty("Gamelet-Color-ground-1r")).intValue();
		groundColor1g = Integer.valueOf(getAppProperty("Gamelet-Color-ground-1g")).intValue();
		groundColor1b = Integer.valueOf(getAppProperty("Gamelet-Color-ground-1b")).intValue();

		skyColor2r = Integer.valueOf(getAppProperty("Gamelet-Color-sky-2r")).intValue();
		skyColor2g = Integer.valueOf(getAppProperty("Gamelet-Color-sky-2g")).intValue();
		skyColor2b = Integer.valueOf(getAppProperty("Gamelet-Color-sky-2b")).intValue();

		groundColor2r = Integer.valueOf(getAppProperty("Gamelet-Color-ground-2r")).intValue();
		groundColor2g = Integer.valueOf(getAppProperty("Gamelet-Color-ground-2g")).intValue();
		groundColor2b = Integer.valueOf(getAppProperty("Gamelet-Color-ground-2b")).intValue();

		// Folder under the jar root where PackReader looks for Pack.ifo and the pack files; it
		// must be set before loadIndex runs.
		PackReader.basePath = getAppProperty("Gamelet-Name");
	}

	public GameTopLevel() {
		display = Display.getDisplay(this);
		gameThread = new Thread(this);

		// Set before any screen exists, since sendCommand reaches setScreen through getMIDlet.
		instance = this;
		context = new SaveData();

		// Light 0 is held at level 100 while the game runs; destroyApp sets it back to 0.
		DeviceControl.setLights(0, 100);

		loadAppProperties();

		// The index must be read before the font, because opening any entry maps its id to a pack
		// file through that index.
		PackReader.loadIndex();
		font = PackReader.loadFont(0);

		GameScreen.exitToMenu();
	}

	public SaveData getContext() {
		return context;
	}

	// the low 16 bits of a command select the screen
	protected void setScreen(int command) {
		// Lowered for the switch and raised to maximum again only at the end of a full switch.
		gameThread.setPriority(Thread.MIN_PRIORITY);

		screenChanging = true;
		// With loading already set by sendCommand, this forced repaint lets the outgoing screen
		// draw its loading view before it is released.
		if (currentScreen != null) {
			currentScreen.repaint();
			currentScreen.serviceRepaints();
		}
		// Code 2 while a list menu is showing means the menu is reporting back: with a choice, the
		// menu is released and the choice goes to GameScreen; with -1 the menu stays and the
		// switch is called off.
		if (currentScreen != null && currentScreen instanceof ListMenuScreen && (command & 0xffff) == 2) {
			if (ListMenuScreen.peekResult() != -1) {
				currentScreen.release();
				GameScreen.handleMenuCommand(ListMenuScreen.takeResult());
				return;
			}
			screenChanging = false;
		} else if (currentScreen != null && currentScreen instanceof TextDialog
				&& (command & 0xffff) == 3) {
			// Same pattern for a dialog: with a choice, the raw stage is handed to GameScreen
			// together with the result.
			int result = ((TextDialog) currentScreen).getResult();
			int curStage = BaseCanvas.getRawStage();

			if (result != -1) {
				currentScreen.release();
				GameScreen.handleDialogResult(curStage, result);
				return;
			}
			screenChanging = false;
		} else {

			// Code 6 keeps the current screen: it is neither released nor replaced.
			if (currentScreen != null
					&& (command & 0xffff) != 6) {
				currentScreen.release();
			}

			// For example 0x00050001 builds a GameScreen, and each new screen receives the whole
			// command, high bits included.
			switch (command & 0xffff) {
				case 1:
					currentScreen = new GameScreen(command);
					break;
				case 2:
					currentScreen = new ListMenuScreen(command);
					break;
				case 3:
					currentScreen = new TextDialog(command);
					break;
				case 6:
					break;
				// Any other code quits: the save buffer is cleared and the platform is told the
				// MIDlet is destroyed.
				default:
					context.clearBuffer();
					context = null;
					notifyDestroyed();
					return;
			}
			// currentScreen is null here only if code 6 arrives before any screen exists, and then
			// screenChanging stays set.
			if (currentScreen != null) {
				display.setCurrent(currentScreen);
				screenChanging = false;
			}
		}
		gameThread.setPriority(Thread.MAX_PRIORITY);
	}

	protected void startThread() {
		gameThread.start();
	}

	protected void stopThread() {
		gameThread = null;
	}

	private synchronized void tick() {

		// Shares the MIDlet lock with the wait in run, so a frame and the wait do not overlap.
		if (screenChanging) {
			return;
		}
		// getCurrent stays null until the first setCurrent, so no frame runs before a screen is
		// shown.
		if (display.getCurrent() != null) {
			try {
				currentScreen.update();
				currentScreen.repaint();
				currentScreen.serviceRepaints();
			} catch (Exception e) {
			}
		}
	}

	public void run() {
		Thread local = Thread.currentThread();
		// Compared by identity, so the loop ends after the current frame once stopThread clears
		// gameThread.
		while (local == gameThread) {
			try {
				long start = System.currentTimeMillis();
				tick();
				// With frameDelay 50 and a 20 ms tick, the thread waits 30 ms; a tick of 50 ms or
				// more starts the next frame at once.
				int elapsed = (int) (System.currentTimeMillis() - start);
				if (elapsed < frameDelay) {
					synchronized (this) {
						if (!screenChanging) {
							// A frame has now run with screenChanging false, so the loading state
							// set by sendCommand ends here.
							BaseCanvas.loading = false;
							wait(frameDelay - elapsed);
						}
					}
				}
			} catch (Exception e) {
			}

		}
	}

	protected void startApp() {
		startThread();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		stopThread();
		font.dispose();
		font = null;
		display = null;

		if (currentScreen != null) {
			currentScreen.release();
		}
		currentScreen = null;

		if (overlayScreen != null) {
			overlayScreen.release();
		}
		overlayScreen = null;
		DeviceControl.setLights(0, 0);
		// Drops the pack index and then the loaded pack buffer.
		PackReader.reset();
		PackReader.release();
	}

	/**
	 * Fixed glyph cell of 6 by 8 pixels, used for text layout and centering.
	 */
	public static int getFontWidth() {
		return 6;
	}

	public static int getFontHeight() {
		return 8;
	}

	public static PngImage getFont() {
		return font;
	}

	public static GameTopLevel getMIDlet() {
		return instance;
	}

	public static void sendCommand(int command) {
		// Sets loading first, so the forced repaint in setScreen draws the loading view.
		BaseCanvas.loading = true;
		getMIDlet().setScreen(command);
	}
}
