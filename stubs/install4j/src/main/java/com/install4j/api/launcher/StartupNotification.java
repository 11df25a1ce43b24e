/*
 * Stand-in for install4j's launcher API (com.install4j.api.launcher.StartupNotification), which
 * Maven Central does not serve. It holds only what WinLanladexStarter uses: the listener interface
 * and its registration. install4j's launcher calls the registered listener when the program is
 * started a second time; here nothing calls it but whoever holds the kept listener.
 */
package com.install4j.api.launcher;

public class StartupNotification {

    public interface Listener {
        void startupPerformed(String commandLine);
    }

    private static Listener listener;

    public static void registerStartupListener(Listener listener) {
        StartupNotification.listener = listener;
    }
}
