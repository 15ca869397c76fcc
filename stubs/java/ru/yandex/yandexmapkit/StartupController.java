// Stand-in for the map library's missing StartupController (server startup config; compile-only).
package ru.yandex.yandexmapkit;

import java.io.InputStream;

import ru.yandex.ServerConfigHandler;

public class StartupController {

    public void addStartupListener(StartupListener listener) {
    }

    public void onStartupReady(InputStream inputStream) {
    }

    public interface StartupListener {
        void onStartup(ServerConfigHandler config);
    }
}
