/*
 * Builds one jams tile from the server's XML through the XmlHandler callbacks. startElement
 * chooses a section and a parseState, characters consumes text for that state and then resets it,
 * and endElement closes sections and creates JamsMeta from the server time. The <meta> section
 * sets time and intervals, <jam_informers> adds informer points and <tracks> adds polylines.
 * Bounds and zoom come fixed from the request, and loadedAt with the parsed intervals drives
 * isUpdateDue and isJamsExpired.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsTile extends XmlHandler {
	/**
	 * Fallback for jamsExpireMs when jams_expire_in cannot be parsed; it is assigned as
	 * milliseconds without conversion.
	 */
	private static final int JamsExpiresSec = 600000;
	/**
	 * Fallback for nextUpdateMs when next_update cannot be parsed, also assigned as milliseconds.
	 */
	private static final int JamsUpdateSec = 120000;

	public byte zoom;
	public final int tileX, tileY;
	public final int tileWidth, tileHeight;
	/**
	 * Taken from a static counter that increases with each constructed tile.
	 */
	public final int uid;
	public JamsMeta meta;

	public int informerCount;
	public int trackCount;
	public JamsBallCounter[] informers;
	public GeoPolyline[] tracks;

	public long loadedAt;
	private long serverTime;

	/**
	 * -1 means no error; JamsOverlay keeps only tiles with -1.
	 */
	public int errorCode;
	/** The day or night mode of the parts' cached rules. */
	boolean nightMode;

	/**
	 * 3 to 7 mark the meta fields, 9 marks track text and 0 ignores the text.
	 */
	private int parseState;
	/**
	 * 1 is meta, 8 is informers and 2 is tracks. Nothing resets the section from 2, so after
	 * <tracks> every later start tag is checked only as a <track>.
	 */
	private int section;
	
	private int styleid;
	private float avgspeed;
	private int streetcategory;


	public JamsTile(int zoom, int x, int y, int width, int height)  {
		errorCode = -1;
		this.zoom = (byte)zoom;
		this.tileX = x;
		this.tileY = y;
		this.tileWidth = width;
		this.tileHeight = height;
		this.uid = idCounter++;
		// Initial capacities; both arrays double whenever they fill up.
		tracks = new GeoPolyline[50];
		informers = new JamsBallCounter[20];
		loadedAt = System.currentTimeMillis();
		// Without a <time> element, JamsMeta receives the local load time.
		serverTime = loadedAt;

	}

	private static int idCounter = 0;

	@Override
	public void endElement(String name) {
		if (name.equals("jam_informers")) {
			section = 0;
		} else if (name.equals("meta")) {
			section = 0;
			meta = new JamsMeta(serverTime);
		}
	}

	@Override
	public void startElement(String name, StringPairMap attributes) {
		// Reset on every start tag so text inside unlisted elements is ignored.
		parseState = 0;
		if (section != 2) {
			if (name.equals("tracks")) {
				section = 2;
				parseState = 2;
			} else if (name.equals("tjam_tracks")) {
				try {
					String value = attributes.get("error");
					// A missing or blank error attribute means no error.
					if (value != null && value.trim().length() > 0) {
						errorCode = Integer.parseInt(value);
					} else
						errorCode = -1;
				} catch (Exception e) {
				}
			} else if (name.equals("meta")) {
				section = 1;
				parseState = 1;
			} else if (section == 1) {
				if (name.equals("time")) {
					parseState = 3;
				} else if (name.equals("next_update")) {
					parseState = 4;
				} else if (name.equals("informer_expire_in")) {
					parseState = 5;
				} else if (name.equals("jams_expire_in")) {
					parseState = 6;
				} else if (name.equals("retry_timeout")) {
					parseState = 7;
				} else if (name.equals("jam_informers")) {
					section = 8;
					parseState = 8;
				}
			} else if (section == 8 && name.equals("informer")) {
				// An informer with a missing or malformed lat, lon or value is skipped.
				try {
						double lat = Double.parseDouble(attributes.get("lat"));
						double lon = Double.parseDouble(attributes.get("lon"));
						int value = Integer.parseInt(attributes.get("value"));
						String color = attributes.get("color");
						JamsBallCounter info = new JamsBallCounter(lat, lon, value, color);
						if (informerCount >= informers.length) {
							JamsBallCounter[] tmp = new JamsBallCounter[informers.length << 1];
							System.arraycopy(informers, 0, tmp, 0, informers.length);
							informers = tmp;
						}
						informers[informerCount++] = info;
				} catch (Exception e) { }
			}
		} else if (name.equals("track")) {
			parseState = 9;
			try {
				// If style_id does not parse, the previous track's style id is kept.
				styleid = Integer.parseInt(attributes.get("style_id"));
			} catch(Exception e)
			{}
			String valFloat = attributes.get("avg_speed");
			if( valFloat == null || valFloat.equals("") ){
				// A missing or bad avg_speed becomes -1, and a missing or bad street_category
				// becomes 1.
				avgspeed = -1;
			} else{
				try {
					avgspeed = Float.parseFloat(valFloat);
			    } catch (NumberFormatException e) {
			      avgspeed = -1;
			    }
			}
			
			String valInt = attributes.get("street_category");
			if( valInt == null || valInt.equals("") ){
				streetcategory = 1;
			} else{
				try {
					streetcategory = Integer.parseInt(valInt);
			    } catch (NumberFormatException e) {
			      streetcategory = 1;
			    }
			}
		}
	}

	@Override
	public void characters(char[] data, int length) {
		String value = null;
		// Track text is parsed straight from the char array, so no string is built for it.
		if (parseState != 9)
			value = new String(data, 0, length);

		switch (parseState) {
		case 3: serverTime = Long.parseLong(value); break;
		// Seconds become milliseconds; for example, 300 gives 300000.
		case 6: try { jamsExpireMs = Integer.parseInt(value) * 1000; } catch(Exception e) { this.jamsExpireMs = JamsExpiresSec; } break;
		case 4: try { nextUpdateMs = Integer.parseInt(value) * 1000; } catch(Exception e) { this.nextUpdateMs = JamsUpdateSec; } break;
		// informer_expire_in and retry_timeout are parsed, but their values are discarded.
		case 5: try { Integer.parseInt(value); } catch(Exception e) { }; break;
		case 7: try { Integer.parseInt(value); } catch(Exception e) { }; break;

		case 9:
			try {
				Thread.yield();
				// track points come as space-separated "lat lon" pairs
				GeoPolyline track = new GeoPolyline(styleid, avgspeed, streetcategory, length / 7);
				GeoPoint point = new GeoPoint();
				boolean lat = true;
				int prev = 0;
				// The loop runs one past the end so the final value is closed. For example, "55.7
				// 37.6" (length 9) yields lat from [0,4) at the space and lon from [5,9) at the
				// end, which adds one point. A trailing lat with no lon is dropped.
				for (int i = 0; i <= length; ++i) {
					// The end of the text closes the last value as a space does.
					if (i < length ? data[i] == ' ' : prev < length) {
						double val = Utils.parseDouble(data, prev, i);
						if (lat) {
							point.setLat(val);
							lat = false;
						} else {
							point.setLon(val);
							lat = true;
							track.addPoint(point);
						}
						prev = i + 1;
					}
				}
				if (trackCount >= tracks.length) {
					GeoPolyline[] tmp = new GeoPolyline[tracks.length << 1];
					System.arraycopy(tracks, 0, tmp, 0, tracks.length);
					tracks = tmp;
				}
				track.scratchPoint = null;
				tracks[trackCount++] = track;
			} catch(Throwable e) {};
		}
		// Clears the state so further text is ignored until the next start tag.
		parseState = 0;
	}

	public int jamsExpireMs;
	private int nextUpdateMs;

	boolean isUpdateDue() {
		// True once more than nextUpdateMs has elapsed since loadedAt.
		return !(System.currentTimeMillis() <= loadedAt + nextUpdateMs);
	}

	boolean isJamsExpired() {
		// True once more than jamsExpireMs has elapsed since loadedAt.
		return !(System.currentTimeMillis() <= loadedAt + jamsExpireMs);
	}
}
