package ru.yandex;

import ru.yandex.yandexmapkit.MapController;

/**
 * Enables or disables the zoom buttons for the current zoom, treating 1 and 17 as the lower and
 * upper bounds.
 */
public class ZoomButtonsUpdater implements Runnable {

	final MapController controller;
	
	public ZoomButtonsUpdater(MapController controller) {
		this.controller = controller;
	}

	public void run() {
		// Nothing happens when the map has no zoom controls.
		if(controller.getZoomControls() != null) {
			if (controller.getVisibleGeoPoint().getZoom() == 17) {
				// This runs only while zoom-in is still enabled, so repeated runs at 17 leave both
				// buttons as they are.
				if(controller.getZoomInButton().isEnabled()) {
					controller.getZoomInButton().setEnabled(false);
					if(!controller.getZoomOutButtons().isEnabled())
						controller.getZoomOutButtons().setEnabled(true);
				}
			} else {
				if (controller.getVisibleGeoPoint().getZoom() == 1) {
					if(controller.getZoomOutButtons().isEnabled()) {
						controller.getZoomOutButtons().setEnabled(false);
						if(!controller.getZoomInButton().isEnabled())
							controller.getZoomInButton().setEnabled(true);
					}
				} else {
					// Between the bounds both buttons are re-enabled, for example after moving
					// from 17 to 16.
					if(!controller.getZoomOutButtons().isEnabled())
						controller.getZoomOutButtons().setEnabled(true);
					if(!controller.getZoomInButton().isEnabled())
						controller.getZoomInButton().setEnabled(true);
				}
			}
		}
	}

}
