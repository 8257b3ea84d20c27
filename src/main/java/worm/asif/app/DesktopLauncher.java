package worm.asif.app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.Date;

import worm.asif.app.jdk8.BooleanSupplier;

/**
 * Desktop start: the game in a 1280x720 window. There are no ads or reminders on the desktop, so
 * their hooks only log what they are asked; a failed connection already returns to the menu, so
 * the network check answers true.
 */
public class DesktopLauncher {

    public static void main(final String[] args) {
        final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Worm");
        config.setWindowedMode(1280, 720);
        new Lwjgl3Application(createApp(), config);
        // The game's scheduler thread would keep the JVM alive once the window is closed.
        System.exit(0);
    }

    public static App createApp() {
        return new App(
                new Runnable() {
                    @Override
                    public void run() {
                        Gdx.app.log("Ads", "interstitial ad requested");
                    }
                },
                new BooleanSupplier() {
                    @Override
                    public boolean get() {
                        return true;
                    }
                },
                new NotificationsHandler() {
                    @Override
                    public void showNotification(final String title, final String text, final Date startDate) {
                        Gdx.app.log("Reminder", startDate + ": " + title + " - " + text);
                    }
                });
    }
}
