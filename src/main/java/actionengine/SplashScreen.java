/*
 * Stage that shows a list of images from /res/, each for framesPerImage frames over a white fill,
 * then switches to the menu screen. The current image is loaded again on every frame, and its slot
 * is cleared when the index moves on.
 */
package actionengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Tools;

public final class SplashScreen implements Stage {
	private String[] imageNames;
	private Image[] images;

	private int frameIndex;
	private int framesPerImage = 10;

	public SplashScreen(String names[], int nextScreen) {
		images = new Image[names.length];
		imageNames = names;
		// At 66 ms per frame, 15 frames show each image for about one second.
		framesPerImage = 15;//显示时间间隔
	}

	public final void releaseImages() {
	}

	public final void loadImages() {
		frameIndex = 0;
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	public final void onDestroy() {
	}

	static boolean done = false;

	public final void paint(Graphics g) {
		int colors[] = {0xffffff, 0xffffff, 0xffffff, 0xffffff};
		// Two names give 30 frames. After that, every paint asks for the menu screen.
		if (frameIndex < images.length * framesPerImage) {
			// colors has four entries, so names may hold at most four images.
			g.setColor(colors[frameIndex / framesPerImage]);
			g.fillRect(0, 0, GameInput.screenWidth, GameInput.screenHeight);
			images[frameIndex / framesPerImage]
					= Tools.loadImage(new StringBuffer().append("/res/").
					append(imageNames[frameIndex / framesPerImage]).toString());
			g.drawImage(images[frameIndex / framesPerImage], GameInput.screenWidth / 2,
					GameInput.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

			int imageIndex = frameIndex / framesPerImage;
			frameIndex += 1;
			// Going from frame 14 to 15 moves to image 1, so slot 0 is released.
			if (frameIndex / framesPerImage > imageIndex) {
				images[frameIndex / framesPerImage - 1] = null;
			}
		} else {
				GameInput.setScreen(GameInput.SCREEN_MENU);

		}
	}
	public final void onPointerPressed(int x, int y) {
	}
}
