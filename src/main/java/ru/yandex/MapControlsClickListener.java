package ru.yandex;

import android.view.View;

import ru.yandex.yandexmapkit.MapController;

/**
 * One listener serves the zoom-in, zoom-out, find-me and traffic buttons. It acts according to
 * which view was clicked.
 */
public class MapControlsClickListener implements
		android.view.View.OnClickListener {

	final MapController controller;
	
	public MapControlsClickListener(MapController controller) {
		this.controller = controller;
	}

	public void onClick(View v) {
		if(v.equals(controller.getZoomInButton()))
			controller.zoomIn();
		else
			if(v.equals(controller.getZoomOutButtons()))
				controller.zoomOut();
			else
				if(v.equals(controller.getFindBatton()))
					controller.getOverlayManager().getMyLocation().findMe();
				else
					if(v.equals(controller.getJamButton())) {
						// Traffic jams are toggled based on whether the traffic control is
						// currently visible.
						controller.setJamsVisible(!controller.getTrafficControl().isVisible());
					}
	}

}
