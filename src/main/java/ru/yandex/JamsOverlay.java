/*
 * Keeps traffic-jam tiles, one slot per zoom level, and fetches them from the server for the
 * visible map area. Map events, startup and setVisible all lead to updateJams. It first gets the
 * style data (download job 1), then drops expired tiles and refreshes the nearest informer. Unless
 * the current zoom's tile is still fresh and overlaps the viewport, it queues a JamsRequest and
 * starts job 2. The downloader calls back onCreateDownloadJob to build the URL and
 * onFinishDownload to parse the XML into a JamsTile. onNewJamsDownloaded stores that tile, and the
 * renderer reads tiles through findTile. tilesByZoom and pendingRequests are mostly touched under
 * the overlay's own lock.
 */
package ru.yandex;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.StartupController.StartupListener;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsOverlay extends Overlay implements StartupListener, OnMapListener, DownloadHandler {
	/**
	 * Requests, tile lookups and informer searches all ignore zoom levels below this.
	 */
	public static int minZoom = 4;

	private final MapController mapController;

	/** Jams tiles indexed by zoom level. */
	public final JamsTile[] tilesByZoom;

	/**
	 * Informer closest to the map position on the tile that covers the map centre; updateInformer
	 * recomputes it and passes it to mapController.jamsInformerIsUpdated.
	 */
	private JamsBallCounter nearestInformer;

	/** Jams style parser */
	private StyleParser jamsData;

	/**
	 * requestJams clears this list before adding, so it holds only the latest request. It is
	 * emptied again when a matching tile arrives or a download fails, and isRequested reads it to
	 * suppress duplicate requests.
	 */
	private final ArrayList pendingRequests;
	private final RouteTileRenderer tileRenderListener;

	/** When {@link #setVisible(boolean)} is called then we show Jams and re-request jams from server */
	private boolean visible;

	/**
	 * Set only after a failed download while the overlay is visible; a successful HTTP 200
	 * response resets it.
	 */
	private boolean downloadFailed;

	/**
	 * Recomputed by updateInformer; see the condition at its end.
	 */
	private boolean jamsEmpty;

	private final Paint paint;

	protected StyleParser getJamsData() {
		return jamsData;
	}

	/**
	 * Converts the screen size to level-23 world units by shifting it by 23 - zoom, then reports
	 * whether any pending request at the same zoom lies strictly within one screen extent of req
	 * on each axis. For example, w = 480 at zoom 13 gives dx = 491520.
	 */
	private boolean isRequested(JamsRequest req) {
		int w = mapController.getWidth();
		int h = mapController.getHeight();
		int dx = (w) <<  (23 - req.zoom);
		int dy = (h)  <<  (23 - req.zoom);
		int ax = req.x - dx;
		int ay = req.y - dy;
		int bx = req.x + dx;
		int by = req.y + dy;
		synchronized (this) {
			for (Iterator i = pendingRequests.iterator(); i.hasNext();) {
				JamsRequest item = (JamsRequest)i.next();
				if (item.zoom == req.zoom) {
					if (item.x > ax && item.x < bx && item.y > ay && item.y < by)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Nothing is sent without style data, below minZoom, for a nearby pending request, without a
	 * server config listing the layer at this zoom, or with an empty view. Otherwise the request
	 * replaces the pending list and job 2 is started.
	 */
	private void requestJams(JamsRequest req) {
		if (jamsData == null || req.zoom < minZoom || isRequested(req)) return;
		if (Downloader.serverConfig == null || !Downloader.serverConfig.hasLayer("semaphores", req.zoom))
			return;
		Downloader.serverConfig.layers.get("semaphores");

		if (getMapController().getWidth() == 0 || getMapController().getHeight() == 0) return;
		synchronized (this) {
			pendingRequests.clear();
			pendingRequests.add(req);
		}
		mapController.getDownloader().downloadProccess(this, 2);
	}

	/**
	 * The tile array has 23 slots, so zoom levels 0 to 22 index it directly. The constructor also
	 * registers the overlay for tile rendering, startup and map events.
	 */
	public JamsOverlay(MapController mapController) {
		super(mapController);
		new Point();
		this.mapController = mapController;
		tilesByZoom = new JamsTile[23];
		pendingRequests = new ArrayList();

		tileRenderListener = new RouteTileRenderer(this);
		paint = new Paint();
		paint.setAntiAlias(false);

		mapController.getTiledSurface().addTileRenderListener(tileRenderListener);
		mapController.getStartupController().addStartupListener(this);
		mapController.addMapListener(this);
	}

	/**
	 * Finds the loaded jams tile nearest in zoom that covers the given map tile.
	 */
	public JamsTile findTile(Tile mapTile) {
		// Takes the same lock that onNewJamsDownloaded holds while it replaces and drops tiles.
		synchronized (this) {
			if (mapTile.zoom < minZoom) {
				return null;
			}
			int zoom = mapTile.zoom;
			// An exact zoom match wins. Otherwise the nearest lower zoom (down to minZoom)
			// competes with the nearest higher zoom (up to 17), and a tie goes to the lower one.
			// For example, with mapTile.zoom 10, a tile at 8 (da=2) loses to one at 11 (db=1).
			JamsTile best = tilesByZoom[mapTile.zoom];

            // trying to find tile with lower zoom level
			if (best == null) {
				for (--zoom; zoom >= minZoom; --zoom) {
					best = tilesByZoom[zoom];
					if (best != null)
						break;
				}
                // trying to find tile with higher zoom level
                for (zoom = mapTile.zoom + 1; zoom <= 17; ++zoom) {
                    JamsTile other = tilesByZoom[zoom];
                    if (other == null)
                        continue;

                    if (best != null) {
                        int da = mapTile.zoom - best.zoom;
                        int db = other.zoom - mapTile.zoom;
                        if (da <= db)
                            break;
                    }
                    best = other;
                    break;
                }
            }
            if (best == null)
                return null;

            // The map tile's corner becomes world units as index * 128 * 2^(23 - zoom). For
            // example, zoom 10 and i = 5 give 640 * 8192 = 5242880. The square side uses the
            // current tile size and scale.
            float factor = (float) Math.pow(2.0, 23 - mapTile.zoom);
            float factorScaleTile = Tile.getFactorScaleTile();
            int x = (int) ((mapTile.i << 7) * factor);
            int y = (int) ((mapTile.j << 7) * factor);
            int offset = (int) (factor * Tile.getSizeTile() * factorScaleTile);
            boolean intersectionResult = Utils.intersects(
                    x, y, offset, offset,
                    best.tileX, best.tileY, best.tileWidth, best.tileHeight);
            if (intersectionResult)
                return best;
		}
		return null;
	}

	/**
	 * Passing force skips the freshness and coverage checks, so a request is attempted whenever
	 * requestJams' own conditions allow it.
	 */
	public void updateJams(boolean force) {
		{
			StringBuilder logSb = new StringBuilder();
			logSb.append("update: ");
			logSb.append(force);
			logSb.toString();
		}

		// Until style data exists, a visible overlay only downloads the styles; finishing that job
		// then issues the first jams request.
		if (jamsData == null && visible) {
			mapController.getDownloader().downloadProccess(this, 1);
			return;
		}
		MapModel model = mapController.getMapModel();
		int zoom;
		int x, y;
		boolean repaintRequired = false;

		// Reads x, y and zoom under the model lock so the three values belong to the same map
		// state.
		synchronized (model) {
			x = model.getX();
			y = model.getY();
			zoom = model.getZoom();
			mapController.getMapRotator();
		}

		JamsTile zoomTile = tilesByZoom[zoom];
		// Expiry is checked only on the current zoom's tile, but once that tile has expired, every
		// expired tile at every zoom is cleared.
		boolean jamsShouldBeDeleted = zoomTile != null && zoomTile.isJamsExpired();
        // jams has expired. All old jams should be deleted
		if (jamsShouldBeDeleted) {
			repaintRequired = true;
			for (int i = 0, count = tilesByZoom.length; i < count; i++) {
				if (tilesByZoom[i] != null && tilesByZoom[i].isJamsExpired()) {
					tilesByZoom[i] = null;
				}
			}
		}
		// After tiles are dropped this passes force = false, so updateInformer may clear the
		// informer when no tile remains.
		updateInformer(!jamsShouldBeDeleted);

		if (repaintRequired) {
			mapController.notifyRepaint();
		}

		if (!force) {
			if (!visible) return;

			if (zoomTile != null && !zoomTile.isUpdateDue()) {
				boolean outside;
				if (zoom < minZoom) {
					outside = false;
				} else {
					int w = mapController.getWidth();
					int h = mapController.getHeight();
					int dx = (w) <<  (23 - zoom);
					int dy = (h)  <<  (23 - zoom);

					// sx and sy are the viewport's top-left corner, with the viewport centred on
					// the map position.
					int sx = x - (dx >> 1);
					int sy = y - (dy >> 1);

					outside = !Utils.intersects(sx, sy, dx, dy,
							zoomTile.tileX, zoomTile.tileY, zoomTile.tileWidth, zoomTile.tileHeight);
				}
				// A fresh tile that overlaps the viewport needs no new request. Below minZoom this
				// returns as well, and requestJams would reject that case anyway.
				if (!outside) return;
			}
		}

		requestJams(new JamsRequest(x, y, zoom));
	}

	/**
	 * Picks a tile with the same zoom search as findTile, but keeps it only if the map centre lies
	 * inside its bounds, edges included. It then scans that tile's informers for the smallest
	 * CoordConversion distance to the map position. With force set, a missing tile keeps the
	 * previous informer.
	 */
	public void updateInformer(boolean force) {
		JamsTile tile = null;
		if (visible) {
			try{
    			int x = mapController.getMapModel().getX();
    			int y = mapController.getMapModel().getY();
    			int zoom = mapController.getMapModel().getZoom();
    			int baseZoom = zoom;
    			if (zoom >= minZoom) {
    				tile = tilesByZoom[zoom];
    				if (tile == null) {
    					for (zoom = zoom - 1; zoom >= minZoom; --zoom) {
    						tile = tilesByZoom[zoom];
    						if (tile != null)
    							break;
    					}

    					for (zoom = baseZoom + 1; zoom <= 17; ++zoom) {
    						JamsTile other = tilesByZoom[zoom];
    						if (other == null)
    							continue;

    						if (tile != null) {
    							int da = baseZoom - tile.zoom;
    							int db = other.zoom - baseZoom;
    							if (da <= db)
    								break;
    						}
    						tile = other;
    						break;
    					}

    				}

    				if (tile != null) {
    					if (x < tile.tileX || x > tile.tileX + tile.tileWidth ||
    							y < tile.tileY || y > tile.tileY + tile.tileHeight)
    					{
    						tile = null;
    					}
    				}
    			}
			}catch (Throwable e) {
				;
			}
			if (tile == null) {
				if (!force)
					nearestInformer = null;
			} else if (tile.informerCount > 0) {
				nearestInformer = tile.informers[0];
				GeoPoint currentPosition = mapController.getMapModel().getPosition().toGeoPoint();
				double minDistance = Double.MAX_VALUE;
				int minIndex = -1;
				for (int i = 0; i < tile.informerCount; i++) {
					JamsBallCounter informer = tile.informers[i];
					if (informer != null) {
						double distance = CoordConversion.getDistance(currentPosition.getLat(),
								currentPosition.getLon(), informer.lat, informer.lon);
						if (distance < minDistance) {
							minDistance = distance;
							minIndex = i;
						}
					}
				}
				// minIndex stays -1 only when every informer slot is null.
				if (minIndex < 0)
					nearestInformer = null;
				else
					nearestInformer = tile.informers[minIndex];
			} else {
				nearestInformer = null;
			}
		}

		// True only while visible, with no covering tile and no informer, and either a request is
		// pending or style data is missing.
		jamsEmpty = tile == null && nearestInformer == null &&
			(!pendingRequests.isEmpty() || jamsData == null) && visible;
		mapController.jamsInformerIsUpdated(nearestInformer);
		mapController.notifyRepaint();
	}

	public boolean isJamsEmpty() {
		return jamsEmpty;
	}

	public boolean isDownloadFailed() {
		return downloadFailed;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public DownloadJob onCreateDownloadJob(int id) {
		DownloadJob job;
		switch(id) {
		case 2:
			JamsRequest request = mapController.getMapModel().getPosition();
			int x = 0, y = 0, width = 0, height = 0;
			x = request.x;
			y = request.y;

			width = mapController.getWidth();
			height = mapController.getHeight();

			// dx and dy are the viewport size in world units; x and y are then moved to the
			// viewport's top-left corner.
			final int dx = (width) <<  (23 - request.zoom);
			final int dy = (height)  <<  (23 - request.zoom);

			x -= (dx) >> 1;
			y -= (dy) >> 1;

			int[] param = new int[6];
			param[0] = request.zoom;

			Point corner = new Point();
			// The requested box starts one viewport up and left of the view and spans three
			// viewports on each axis. For example, dx = 1000 and centre 5000 give left 3500 and
			// width 3000. param holds zoom, left, top, width and height; onFinishDownload turns
			// them into the JamsTile bounds.
			corner.x = x - dx;
			corner.y = y - dy;
			param[1] = (int)corner.x;
			param[2] = (int)corner.y;

			GeoPoint ll1 = CoordConversion.toLL(corner);

			corner.x = x + (dx << 1);
			corner.y = y + (dy << 1);
			param[3] = (int)corner.x - param[1];
			param[4] = (int)corner.y - param[2];

			GeoPoint ll2 = CoordConversion.toLL(corner);

			StringBuilder req = new StringBuilder();

			req.append(Downloader.getServer(7));
			req.append("/jamsvec?");
			req.append("zoom=");
			req.append(request.zoom);
			req.append("&tl_lat=");
			String lat1, lon1, lat2, lon2;
			lat1 = Utils.formatCoordinate(ll1.getLat());
			req.append(lat1);
			req.append("&tl_lon=");
			lon1 = Utils.formatCoordinate(ll1.getLon());
			req.append(lon1);
			req.append("&br_lat=");
			lat2 = Utils.formatCoordinate(ll2.getLat());
			req.append(lat2);
			req.append("&br_lon=");
			lon2 = Utils.formatCoordinate(ll2.getLon());
			req.append(lon2);

			// The packet id is computed from the formatted corner coordinates plus the zoom,
			// together with the downloader's UUID bytes.
			StringBuilder key = new StringBuilder(50);
			key.append(lat1);
			key.append(lon1);
			key.append(lat2);
			key.append(lon2);
			key.append(request.zoom);

			long pid = Downloader.computePacketId(key.toString().getBytes(),
					Downloader.getUUIDBytes());
			req.append("&packetid=");
			req.append(pid);

			req.append("&gzip");
			req.append("&betajams");

			job = new DownloadJob(2, req.toString(), this);
			job.setTag(param);
			break;
		case 1:
			String url = Downloader.getServer(7) + "/tjamstyles.gz";
			job = new DownloadJob(1, url.toString(), this);
			break;
		default:
			job = null;
		}
		return job;
	}

	@Override
	public void onStartDownload(int type) {
	}

	@Override
	public boolean onFinishDownload(DownloadJob job, boolean vv) {
		// Only an HTTP 200 response with a body is parsed; every other outcome goes to the else
		// branch and returns false.
		if (job.getResponseCode() == 200 && job.getData() != null) {
			InputStream is = null;
			boolean success = false;
			is = new ByteArrayInputStream(job.getData());
			downloadFailed = false;
			switch (job.getType()) {
			case 2:
				try {
					if (job.getData() != null) {
						// The body is unzipped only when Utils.isGzip detects gzip data; otherwise
						// the raw bytes are parsed.
						if (Utils.isGzip(job.getData())) {
							is = new GZIPInputStream(is);
						}
						JamsTile tile;
						{
							// The tag is the param array set in onCreateDownloadJob, so the parsed
							// tile covers exactly the requested box.
							int[] param = (int[]) job.getTag();
							tile = new JamsTile(param[0],
									param[1],
									param[2],
									param[3],
									param[4]);
						}
						XmlParser.parse(tile, new InputStreamReader(is));
						onNewJamsDownloaded(tile);
						success = true;
					}
				} catch (Throwable e) {
					success = false;
					synchronized (this) {
						// Clearing the pending list stops isRequested from blocking the next
						// request for the same area.
						pendingRequests.clear();
					}
				} finally {
						try {
							if (is != null)
								is.close();
						} catch (IOException e) {
						}

				}
				// A failure is reported through downloadFailed only when the callback's flag is
				// set.
				if (!success && vv)
					downloadFailed = true;

				return success;
			case 1:
				try {
					if (job.getData() != null) {
						if (Utils.isGzip(job.getData())) {
							is = new GZIPInputStream(is);
						}
						jamsData = new StyleParser();
						XmlParser.parse(jamsData, new Cp1251Reader(is));
						success = true;

						if (visible) {
							// Once styles have loaded, a visible overlay immediately requests jams
							// at the current position.
							requestJams(mapController.getMapModel().getPosition());
						}
					}
				} catch (Throwable e) {
					// Resetting jamsData makes the next updateJams download the styles again.
					jamsData = null;
					success = false;
				} finally {
					try {
						if (is != null) is.close();
					} catch (final IOException e) {}
				}
				if (!success && vv)
					downloadFailed = true;
				return success;
			}
		} else {
			// Failure is flagged only while visible, and only if a failure was already flagged or
			// the job has been retried at least 4 times. updateInformer(true) keeps the current
			// informer.
			downloadFailed = isVisible() && (downloadFailed || job.getRetryCount() >= 4);
			synchronized (this) {
				pendingRequests.clear();
			}
			updateInformer(true);
		}
		return false;
	}

	@Override
	public void onMapActionEvent(MapEvent event) {
		// Events 3, 6 and 9 trigger a non-forced update; all other events are ignored.
		switch (event.getMsg()) {
		case 3:
		case 6:
		case 9:
			updateJams(false);
			break;
		}
	}

	private void onNewJamsDownloaded(JamsTile tile) {
		synchronized (this) {
			// Tiles carrying a server error code or lacking meta are discarded, so every stored
			// tile has non-null meta, which the timestamp loop below relies on.
			if (tile == null || !(tile.errorCode == -1 && tile.meta != null)) return;
			{
				StringBuilder logSb = new StringBuilder();
				logSb.append("onNewJamsDownloaded: ");
				logSb.append(tile.uid);
				logSb.append(" ");
				logSb.append(tile.zoom);
				logSb.toString();
			}
			// The new tile replaces whatever was stored at its zoom.
			tilesByZoom[tile.zoom] = tile;;
			synchronized (this) {
				// Removes the first pending request at this zoom whose point lies strictly inside
				// the new tile.
				for (Iterator it = pendingRequests.iterator(); it.hasNext();) {
					JamsRequest req = (JamsRequest) it.next();
					if (req.zoom == tile.zoom &&
							req.x > tile.tileX && req.x < tile.tileX + tile.tileWidth &&
							req.y > tile.tileY && req.y < tile.tileY + tile.tileHeight) {
						pendingRequests.remove(req);
						break;
					}
				}
			}
			long timeFrame = tile.meta.timestamp;

			{
				for (int i = 0, count = tilesByZoom.length; i < count; i++) {
					JamsTile older = tilesByZoom[i];
					// Tiles at any zoom whose timestamp is older than the new tile's are dropped;
					// the new tile survives because its timestamp is equal.
					if (older != null && !(older.meta.timestamp >= timeFrame)) {
						tilesByZoom[i] = null;
					}
				}
			}

			updateInformer(true);
			mapController.notifyRepaint();
		}
	}

	@Override
	public void setVisible(boolean visible) {
		synchronized(this) {
		this.visible = visible;
		updateJams(false);
		mapController.notifyRepaint();
		}
	}

    @Override
    public void onStartup(ServerConfigHandler config) {
        updateJams(false);
    }
}
