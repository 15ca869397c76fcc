/*
 * Runs short XML strings through XmlParser and checks the callbacks it makes against an expected
 * string. The parse helper's handler appends one entry per callback, in call order, so
 * List.toString yields forms such as "[<root, /root]".
 */
package ru.yandex;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XmlParserTest {

    /** Records each callback as "<name", "/name" or "text". */
    private static List<String> parse(String xml) {
        final List<String> events = new ArrayList<>();
        XmlParser.parse(new XmlHandler() {
            @Override
            public void startElement(String name, StringPairMap attributes) {
                events.add("<" + name);
            }

            @Override
            public void endElement(String name) {
                events.add("/" + name);
            }

            @Override
            public void characters(char[] data, int length) {
                // Only the first length chars of data are the text, because the callback passes no
                // offset.
                events.add(new String(data, 0, length));
            }
        }, new StringReader(xml));
        return events;
    }

    @Test
    public void doctypeWithoutInternalSubsetEndsAtItsBracket() {
        // The DOCTYPE adds no entry, and the self-closing a gives both a start and an end entry.
        assertEquals("[<root, <a, /a, /root]",
                parse("<!DOCTYPE root SYSTEM \"root.dtd\"><root><a/></root>").toString());
    }

    @Test
    public void prefixedElementEndsWithTheNameItStartedWith() {
        // The expected names lack the ns: prefix on both the start and the end entries.
        assertEquals("[<root, <item, x, /item, /root]",
                parse("<ns:root><ns:item>x</ns:item></ns:root>").toString());
    }
}
