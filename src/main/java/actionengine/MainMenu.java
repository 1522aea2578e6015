/*
 * Title-menu stage whose paint() draws a frame and also handles that frame's key input, as a state
 * machine on menuState. The main level cycles five entries, each a horizontal fifth of images[1].
 * Fire jumps to state selectedIndex + 1. State PLAY falls to the default branch, which offers
 * three entries cut from thirds of images[3]. The help and about states scroll a TextPager with up
 * and down, and the right soft key returns to the main level. onPointerPressed maps touches to
 * GameInput.touchTarget regions chosen by the current state.
 */
package actionengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Tools;

public final class MainMenu implements Stage {
	private Image[] images;
	private int selectedIndex;
	/** 左右箭头的闪动偏移 */
	private int arrowOffset = 2;

	private int menuState;
	private static final int MENU_LEVEL_MAIN = 0;
	private static final int MENU_LEVEL_PLAY = 1;
	private static final int MENU_LEVEL_START = 2;
	private static final int MENU_LEVEL_HELP = 3;
	private static final int MENU_LEVEL_ABOUT = 4;
	private static final int MENU_LEVEL_QUIT = 5;

	static String helpText = "游戏模式：\n"
			+ "游戏分为两种模式，故事模式和竞技模式。\n\n"
			
			+ "游戏按键：\n"
			+ "方向键与2，8，4，6键控制游戏主角方向。"
			+ "中键与5键为攻击键。连续按动攻击键触发连击效果。"
			+ "两次方向键触发游戏主角跑动效果。跑动中使用攻击键触发攻击效果。"
			+ "3,*,#,0为特殊技能按键。\n\n"
			
			+ "在游戏中按左软键弹出系统菜单，按右软键弹出人物属性和百宝囊的菜单，"
			+ "人物属性中显示主角的各种属性，百宝囊中出售包括恢复血量在内的各种道具，即买即用。 " ;
	private static String aboutText = " 游戏关于:\n\n"
			+ "星河互动工作室\n" + "简称：\n" + "星河互动\n" + "客服电话：\n"
			+ "000-0000000" + "\n\n" ;

	private TextPager helpPager;
	private TextPager aboutPager;

	public MainMenu() {
		loadImages();
	}

	public final void releaseImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	/**
	 * Expects files menu0.png to menu3.png under /res/menu/: the background, the main-entry strip,
	 * the arrow and the play-entry strip.
	 */
	public final void loadImages() {
		images = new Image[4];
		for (int i = 0; i < images.length; i++) {
			images[i] = Tools.loadImage(new StringBuffer().append("/res/menu/menu")
					.append(i).append(".png").toString());
		}
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final void onDestroy() {
	}

	static boolean started;
	/** Set by the play menu's Continue entry; GameScreen then resumes from the last save. */
	static boolean continueGame;

	public final void paint(Graphics g) {
		// Only ticks % 4 == 3 passes, so the arrows shift between 0 and 2 pixels once every four
		// ticks.
		if (MIDlet1.ticks % 4 > 2) {
			if (arrowOffset == 2) {
				arrowOffset = 0;
			} else if (arrowOffset == 0) {
				arrowOffset = 2;
			}
		}


		g.drawImage(images[0], 0, 0, 0);
		switch (menuState) {
		case MENU_LEVEL_MAIN:
			// The source y is a fifth of the strip per entry: with a strip 100 pixels high and
			// selectedIndex 3, the 20-pixel slice at y 60 is drawn.
			Tools
					.drawRegion(images[1], 0, (selectedIndex * images[1]
							.getHeight()) / 5, images[1].getWidth(),
							images[1].getHeight() / 5, Sprite.TRANS_NONE,
							GameInput.screenWidth / 2, GameInput.screenHeight - UNIT,
							Graphics.HCENTER | Graphics.VCENTER, g);

			// Up from entry 0 wraps to entry 4, and down from entry 4 wraps to entry 0.
			if (GameInput.upPressed()) {
				if (selectedIndex > 0) {
					selectedIndex -= 1;
				} else {
					selectedIndex = 4;
				}
				GameInput.clearKey();
			} else if (GameInput.downPressed()) {
				if (selectedIndex < 4) {
					selectedIndex += 1;
				} else {
					selectedIndex = 0;
				}
				GameInput.clearKey();
			} else if (GameInput.firePressed()) {
				// Entry 0 goes to PLAY, 1 to START, 2 to HELP, 3 to ABOUT and 4 to QUIT.
				menuState = selectedIndex + 1;
				selectedIndex = 0;
				GameInput.clearKey();
			}

			Tools.drawRegion(images[2], 0, 0, images[2].getWidth(), images[2]
					.getHeight(), Sprite.TRANS_NONE, GameInput.screenWidth / 10
					- arrowOffset, GameInput.screenHeight - UNIT, Graphics.HCENTER
					| Graphics.VCENTER, g);

			Tools.drawRegion(images[2], 0, 0, images[2].getWidth(), images[2]
					.getHeight(), Sprite.TRANS_MIRROR, GameInput.screenWidth * 9 / 10
					+ arrowOffset, GameInput.screenHeight - UNIT, Graphics.HCENTER
					| Graphics.VCENTER, g);
			break;

		// Main entry 1 lands here; like Play screen entry 0 it starts a new game through
		// setScreen(SCREEN_NEW_GAME).
		case MENU_LEVEL_START:
			started = true;
			AppFlags.musicEnabled = false;
			GameInput.setScreen(GameInput.SCREEN_NEW_GAME);
			break;

		case MENU_LEVEL_HELP:
			// The first frame in this state only builds the pager, so text appears from the next
			// frame on.
			if (helpPager == null) {
				helpPager = new TextPager(MARGIN, UNIT, GameInput.screenWidth
						- (MARGIN << 1), GameInput.screenHeight - (UNIT * 3),
						0xffffff, 0xffffff, FONT, helpText, true,
						0);
			} else {
				g.setColor(0x000000);
				g.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
				helpPager.paint(g);
				g.setColor(0xffffff);
				g.drawString("返回", GameInput.screenWidth - 12,
						GameInput.screenHeight - 14, Graphics.RIGHT | Graphics.BOTTOM);

				if (GameInput.downPressed()) {
					// The upper bound makes the last line end the last page. It is never negative,
					// because visibleLines is capped at lines.length.
					if (helpPager.scrollOffset < helpPager.lines.length
							- helpPager.visibleLines) {
						helpPager.scrollOffset += 1;
					}
				} else if (GameInput.upPressed()) {
					if (helpPager.scrollOffset > 0) {
						helpPager.scrollOffset -= 1;
					}
				} else if (GameInput.rightSoftPressed()) {
					menuState = MainMenu.MENU_LEVEL_MAIN;
					GameInput.clearKey();
					// Resetting the offset makes the text open at its top the next time it is
					// shown.
					helpPager.scrollOffset = 0;
				}
			}
			break;

		case MENU_LEVEL_ABOUT:
			if (aboutPager == null) {
				aboutPager = new TextPager(MARGIN, UNIT, GameInput.screenWidth
						- (MARGIN << 1), GameInput.screenHeight - (UNIT * 3),
						0xffffff, 0xffffff, FONT, aboutText, true,
						0);
			} else {
				g.setColor(0x000000);
				g.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
				aboutPager.paint(g);
				g.setColor(0xffffff);
				g.drawString("返回", GameInput.screenWidth - 12,
						GameInput.screenHeight - 14, Graphics.RIGHT | Graphics.BOTTOM);

				if (GameInput.downPressed()) {
					// Same bound as for help: the offset stops once the final line is in view.
					if (aboutPager.scrollOffset < aboutPager.lines.length
							- aboutPager.visibleLines) {
						aboutPager.scrollOffset += 1;
					}
				} else if (GameInput.upPressed()) {
					if (aboutPager.scrollOffset > 0) {
						aboutPager.scrollOffset -= 1;
					}
				} else if (GameInput.rightSoftPressed()) {
					menuState = MainMenu.MENU_LEVEL_MAIN;
					GameInput.clearKey();
					aboutPager.scrollOffset = 0;
				}
			}
			break;

		case MENU_LEVEL_QUIT:
			MIDlet1.quit();
			break;

		default:
			// Reached for MENU_LEVEL_PLAY. The arrows and the strip are drawn before keys are
			// read, so a change shows on the next frame.
			Tools.drawRegion(images[2], 0, 0, images[2].getWidth(), images[2]
					.getHeight(), Sprite.TRANS_NONE, GameInput.screenWidth / 10
					- arrowOffset, GameInput.screenHeight - UNIT, Graphics.HCENTER
					| Graphics.VCENTER, g);

			Tools.drawRegion(images[2], 0, 0, images[2].getWidth(), images[2]
					.getHeight(), Sprite.TRANS_MIRROR, GameInput.screenWidth * 9 / 10
					+ arrowOffset, GameInput.screenHeight - UNIT, Graphics.HCENTER
					| Graphics.VCENTER, g);

			// Same slicing as the main strip but in thirds: entry 2 of a 90-pixel strip is the
			// 30-pixel slice at y 60.
			Tools
					.drawRegion(images[3], 0, (selectedIndex * images[3]
							.getHeight()) / 3, images[3].getWidth(),
							images[3].getHeight() / 3, Sprite.TRANS_NONE,
							GameInput.screenWidth / 2, GameInput.screenHeight - UNIT,
							Graphics.HCENTER | Graphics.VCENTER, g);

			if (GameInput.upPressed()) {
				if (selectedIndex > 0) {
					selectedIndex -= 1;
				} else {
					selectedIndex = 2;
				}
				GameInput.clearKey();
			} else if (GameInput.downPressed()) {
				if (selectedIndex < 2) {
					selectedIndex += 1;
				} else {
					selectedIndex = 0;
				}
				GameInput.clearKey();
			} else if (GameInput.firePressed()) {
				switch (selectedIndex) {
				case 0:
					AppFlags.musicEnabled = false;
					continueGame = false;
					GameInput.setScreen(GameInput.SCREEN_NEW_GAME);
					break;

				case 1:
					continueGame = true;
					GameInput.setScreen(GameInput.SCREEN_CONTINUE);
					break;

				case 2:
					menuState = MainMenu.MENU_LEVEL_MAIN;
					break;

				default:
					break;
				}
				// After any fire press the selection returns to the first entry, including after
				// Back.
				selectedIndex = 0;
				GameInput.clearKey();
			} else if (GameInput.rightSoftPressed()) {
				menuState = MainMenu.MENU_LEVEL_MAIN;
				selectedIndex = 0;
				GameInput.clearKey();
			}
			break;
		}
	}

	/**
	 * Only sets GameInput.touchTarget; the menu state changes through the key checks in paint.
	 */
	public final void onPointerPressed(int x, int y) {
		switch (menuState) {
		case MENU_LEVEL_MAIN:
		case MENU_LEVEL_PLAY:
			// The middle column is as wide as the main strip. The areas left and right of it are
			// checked first.
			if (isInside(x, y, 0, 0, GameInput.screenWidth / 2 - images[1].getWidth()
					/ 2, GameInput.screenHeight)) {
				GameInput.touchTarget = GameInput.TARGET_LEFT;
			} else if (isInside(x, y, GameInput.screenWidth / 2
					+ images[1].getWidth() / 2, 0, GameInput.screenWidth / 2
					- images[1].getWidth() / 2, GameInput.screenHeight)) {
				GameInput.touchTarget = GameInput.TARGET_RIGHT;
			} else if (isInside(x, y, GameInput.screenWidth / 2
					- images[1].getWidth() / 2, 0, images[1].getWidth(),
					GameInput.screenHeight)) {
				GameInput.touchTarget = GameInput.TARGET_CENTER;
			}
			break;

		case MENU_LEVEL_START:
		case MENU_LEVEL_HELP:
			// The bottom strip is 2 * UNIT high; everything above it counts as the centre.
			if (isInside(x, y, 0, 0, GameInput.screenWidth, GameInput.screenHeight
					- (UNIT << 1))) {
				GameInput.touchTarget = GameInput.TARGET_CENTER;
			} else if (isInside(x, y, 0, GameInput.screenHeight - (UNIT << 1),
					GameInput.screenWidth, UNIT << 1)) {
				GameInput.touchTarget = GameInput.TARGET_BOTTOM;
			}
			break;

		case MENU_LEVEL_ABOUT:
		case MENU_LEVEL_QUIT:
			// Top half, then the middle down to 3 * UNIT above the bottom, then that bottom strip.
			if (isInside(x, y, 0, 0, GameInput.screenWidth, GameInput.screenHeight / 2)) {
				GameInput.touchTarget = GameInput.TARGET_TOP;
			} else if (isInside(x, y, 0, GameInput.screenHeight / 2,
					GameInput.screenWidth, GameInput.screenHeight / 2 - (UNIT * 3))) {
				GameInput.touchTarget = GameInput.TARGET_MIDDLE;
			} else if (isInside(x, y, 0, GameInput.screenHeight - (UNIT * 3),
					GameInput.screenWidth, UNIT * 3)) {
				GameInput.touchTarget = GameInput.TARGET_BOTTOM;
			}
			break;

		default:
			break;
		}
	}

	private static boolean isInside(int px, int py, int rx, int ry, int rw,
			int rh) {
		// Both edges count as inside, so a point on a shared border matches the rectangle tested
		// first.
		if (px < rx || py < ry || px > rx + rw || py > ry + rh) {
			return false;
		} else {
			return true;
		}
	}
}
