// Stand-in for the map library's missing XmlHandler: the callbacks XmlParser calls (compile-only).
package ru.yandex;

public abstract class XmlHandler {
    public abstract void startElement(String name, StringPairMap attributes);

    public abstract void endElement(String name);

    public abstract void characters(char[] data, int length);
}
