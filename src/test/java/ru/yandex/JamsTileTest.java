/*
 * Parses one track with two coordinate pairs into a JamsTile through XmlParser and checks that the
 * tile holds one track with both points, the last one included.
 */
package ru.yandex;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class JamsTileTest {

    @Test
    public void trackKeepsItsLastPoint() {
        JamsTile tile = new JamsTile(10, 0, 0, 100, 100);

        XmlParser.parse(tile, new StringReader(
                "<tracks><track style_id=\"1\">55.75 37.61 55.76 37.62</track></tracks>"));

        assertEquals(1, tile.trackCount);
        // x and y of each of the two points
        assertEquals(4, tile.tracks[0].size);
    }
}
