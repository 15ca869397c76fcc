package ru.yandex;

import ru.yandex.yandexmapkit.MapController;

/**
 * A Runnable that hands the stored BallCounter to the jam button's update.
 */
public class MapItemRunnable implements Runnable {

	final MapController controller;
	final BallCounter mapItem;
	
	public MapItemRunnable(MapController controller, BallCounter mapItem) {
		this.controller = controller;
		this.mapItem = mapItem;
	}

	public void run() {
		controller.getJamButton().update(mapItem);
	}

}
