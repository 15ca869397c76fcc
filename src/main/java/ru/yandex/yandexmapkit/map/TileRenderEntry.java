/*
 * Pairs a tile render listener with the version number last recorded for it; -1 means no version.
 * cleanup resets that value, and clone copies the listener reference and the version into a new
 * entry.
 */
package ru.yandex.yandexmapkit.map;

public class TileRenderEntry
{

    private TileRenderListener renderListener;
    private int version;

    public TileRenderEntry(TileRenderListener tilerenderlistener)
    {
        renderListener = tilerenderlistener;
        version = -1;
    }

    public void cleanup()
    {
        version = -1;
    }

    @Override
    protected Object clone()
    {
        TileRenderEntry tilerenderentry = new TileRenderEntry(renderListener);
        fillClone(tilerenderentry);
        return tilerenderentry;
    }

    /**
     * Copies only the version; clone passes the listener through the constructor.
     */
    public void fillClone(TileRenderEntry tilerenderentry)
    {
        tilerenderentry.version = version;
    }

    public TileRenderListener getRenderListener()
    {
        return renderListener;
    }

    public int getVersion()
    {
        return version;
    }

    public void setRenderListener(TileRenderListener tilerenderlistener)
    {
        renderListener = tilerenderlistener;
    }

    public void setVersion(int i)
    {
        version = i;
    }
}
