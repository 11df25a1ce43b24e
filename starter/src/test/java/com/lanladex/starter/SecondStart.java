package com.lanladex.starter;

import com.install4j.api.launcher.StartupNotification;

import java.lang.reflect.Field;

/**
 * Starts WinLanladexStarter as install4j's launcher does; once the application runs, hands the
 * registered listener a second start of the program, "a b", as the launcher would.
 */
public class SecondStart {
	public static void main(String[] args) throws Exception {
		WinLanladexStarter.main(args);
		for (int i = 0; i < 600 && LanladexStarter.application == null; i++) {
			Thread.sleep(100);
		}
		Field listener = StartupNotification.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((StartupNotification.Listener) listener.get(null)).startupPerformed("a b");
	}
}
