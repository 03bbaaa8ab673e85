/*
 * Entry point that builds one shared GameCanvas the first time the app starts and saves progress
 * before reporting destruction.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	public static GameCanvas game;
	public static long buildStamp = 826366246;

	public CMIDlet() {
		System.gc();
		instance = this;
	}

	public void startApp() {
		// Checking for null keeps a resumed startApp from building a second canvas; a resumed one
		// is shown again.
		if (game == null) {
			game = new GameCanvas();
			game.startGame();
		} else {
			game.showNotify();
		}
	}

	public void pauseApp() {
		game.hideNotify();
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		game.shutdown();
		notifyDestroyed();
	}
}
