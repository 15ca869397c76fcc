// Stand-in for the map library's missing downloader (compile-only).
package ru.yandex.yandexmapkit.net;

import java.util.HashMap;
import java.util.Map;

public class Downloader {
    public static ServerConfig serverConfig;

    public static String getServer(int id) {
        return "";
    }

    public static long computePacketId(byte[] key, byte[] uuid) {
        return 0;
    }

    public static byte[] getUUIDBytes() {
        return new byte[0];
    }

    public void downloadProccess(DownloadHandler handler, int type) {
    }

    /** The server layers known from the startup config. */
    public static class ServerConfig {
        public Map layers = new HashMap();

        public boolean hasLayer(String name, int zoom) {
            return false;
        }
    }
}
