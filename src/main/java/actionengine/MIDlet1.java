/*
 * Runs the game loop on its own thread, which the constructor starts, and hands the MIDlet
 * lifecycle callbacks to the view. Each frame renders the view and advances the tick counters. It
 * then yields until 1000 / frameRate milliseconds have passed. Last, it adds the frame's wall time
 * to GameScreen.elapsedMillis unless the settings or shop overlay is open. The loop lasts only
 * while the static instance is this object; destroyApp clears it, so quit() also stops the loop.
 */
package actionengine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet implements Runnable {
	/** 游戏的运行视图，同时接收输入事件 */
	GameInput view = null;

	/** 游戏的帧率（FPS帧每秒） */
	private int frameRate = 15;

	static MIDlet1 instance;

	public MIDlet1() {
		// Set before the thread starts, so the loop condition in run() is true on its first check.
		instance = this;
		view = new GameInput();
		Display.getDisplay(this).setCurrent(view);
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * 启动MIDlet
	 */
	public void startApp() {
		view.showNotify();//通知视图回到前台
	}

	/**
	 * 暂停MIDlet
	 */
	public void pauseApp() {
		view.hideNotify();//通知视图转入后台
	}

	/**
	 * 摧毁MIDlet
	 */
	public void destroyApp(boolean conditional) {
		instance.notifyDestroyed();//通知MIDlet结束
		// Clearing instance is what ends the while loop in run() after the current frame.
		instance = null;
	}

	/**
	 * 退出方法
	 */
	public static void quit() {
		instance.destroyApp(true);//结束MIDlet
	}


	public static long ticks = 0;
	private boolean paused;
	private long pausedTime;
	private static int frameCount;
	private Thread thread;

	/**
	 * The run() method of the runnable
	 */
	public void run() {
		try {
			// Integer division gives the frame length: 1000 / 15 = 66 ms.
			while (instance == this) {
				long frameStart;
				GameScreen.lastFrameMillis = frameStart = System.currentTimeMillis();//取得系统时间，单位毫秒
				view.render();

				frameCount++;
				ticks++;
				while (System.currentTimeMillis() - frameStart < 1000 / frameRate){
					Thread.yield();//让出CPU直到本帧时间用完
				}
				// While an overlay is open, elapsedMillis is not advanced. pausedTime keeps how
				// long the frame that opened it had run. That amount is taken off the frame in
				// which the overlay closes.
				if(GameScreen.settingsOpen || GameScreen.shopOpen){
					if(!paused){
						paused = true;
						pausedTime = System.currentTimeMillis() - frameStart;
					}
				}else{
					if (paused) {
						paused = false;
						GameScreen.elapsedMillis += System.currentTimeMillis() - GameScreen.lastFrameMillis - pausedTime;
					} else {
						GameScreen.elapsedMillis += System.currentTimeMillis() - GameScreen.lastFrameMillis;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
