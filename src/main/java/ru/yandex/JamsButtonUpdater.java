package ru.yandex;

import ru.yandex.yandexmapkit.MapController;

/**
 * A Runnable that hands the stored BallCounter to the jam button's update.
 */
public class JamsButtonUpdater implements Runnable {

	final MapController controller;
	final BallCounter ballCounter;
	
	public JamsButtonUpdater(MapController controller, BallCounter ballCounter) {
		this.controller = controller;
		this.ballCounter = ballCounter;
	}

	public void run() {
		controller.getJamButton().update(ballCounter);
	}

}
