/*
 * Robolectric tests of the Android launcher. Each test starts the activity fresh, takes the App it
 * installed, and reaches the App's ad, network and reminder hooks, and the launcher's own state,
 * by reflection on private fields. Work posted to the main thread runs only when a test idles the
 * main looper, so assertions follow each idle. The tests cover showing and reloading ads, the
 * network check and the offline dialog, and reminders becoming alarms that post notifications.
 */
package worm.asif.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import worm.asif.app.jdk8.BooleanSupplier;

/**
 * The launcher as Robolectric starts it; the App's hooks are reached through the App it installed.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    private AndroidLauncher launcher;
    private App app;

    @Before
    public void startLauncher() {
        // setup() runs the activity through create, start and resume, so onCreate's hooks and ad
        // request have already happened.
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        app = (App) launcher.getApplicationListener();
    }

    @Test
    public void onCreateInstallsTheGameWithItsHooksAndRequestsAnAd() throws Exception {
        assertNotNull(app);
        assertNotNull(field(app, "showAdsAction"));
        assertNotNull(field(app, "checkNetwork"));
        assertTrue(field(app, "notificationsHandler") instanceof AndroidLauncher.NotificationsSender);
        assertTrue((Boolean) field(launcher, "useImmersiveMode"));
        // The first ad is already requested and loaded once onCreate returns.
        assertTrue(((InterstitialAd) field(launcher, "interstitialAd")).isLoaded());
    }

    @Test
    public void adHookShowsTheLoadedAdAndRequestsANewOneWhenItCloses() throws Exception {
        final Runnable showAds = field(app, "showAdsAction");
        final InterstitialAd ad = field(launcher, "interstitialAd");
        // The launcher's own listener is kept and called from the counting wrapper, so its reload
        // on close still runs.
        final AdListener launcherListener = field(ad, "adListener");
        final int[] closed = {0};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0]++;
                launcherListener.onAdClosed();
            }
        });

        showAds.run();
        shadowOf(Looper.getMainLooper()).idle();
        // The hook must show the loaded ad, which closes at once in this test setup; the
        // launcher's listener then loads a new one.
        assertEquals(1, closed[0]);
        assertTrue(ad.isLoaded());

        // A fresh ad that was never requested stays unloaded; the hook must show nothing for it,
        // so no close is counted.
        final InterstitialAd notLoaded = new InterstitialAd(launcher);
        notLoaded.setAdListener((AdListener) field(ad, "adListener"));
        setField(launcher, "interstitialAd", notLoaded);
        showAds.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed[0]);
        assertFalse(notLoaded.isLoaded());
    }

    @Test
    public void networkHookAnswersTrueOnWifiOrMobile() throws Exception {
        final BooleanSupplier checkNetwork = field(app, "checkNetwork");
        // Wi-Fi alone and mobile alone each count as connected, and neither raises the offline
        // dialog.
        setNetworks(true, false);
        assertTrue(checkNetwork.get());
        setNetworks(false, true);
        assertTrue(checkNetwork.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlinePlayShowsTheConnectDialog() {
        // With both networks down, starting a game must open a dialog that back or outside taps
        // cannot dismiss.
        setNetworks(false, false);
        app.startGameAction("Bob");
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please connect to internet", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // The positive button leads to the Wi-Fi settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        setNetworks(false, false);
        app.startGameAction("Bob");
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A second offline attempt shows the dialog again; its negative button only closes it and
        // starts nothing.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void remindersBecomeOneAlarmPerDateThatPostsTheNotification() throws Exception {
        final NotificationsHandler reminders = field(app, "notificationsHandler");
        // Dates one and two days ahead give two separate alarms, with the earliest scheduled
        // first.
        final long day = 24L * 3600 * 1000;
        final Date first = new Date(System.currentTimeMillis() + day);
        reminders.showNotification("Come back", "Your worm waits", first);
        reminders.showNotification("Come back", "Your worm waits", new Date(first.getTime() + day));

        final ShadowAlarmManager alarms = shadowOf((AlarmManager) launcher.getSystemService(Context.ALARM_SERVICE));
        final List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        final ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(first.getTime(), next.getTriggerAtMs());

        // Firing the first alarm must post exactly one notification carrying the title and text
        // given to the hook.
        alarms.fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
        final NotificationManager manager = (NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Come back", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your worm waits", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Replaces the shadowed state of the Wi-Fi and mobile networks, each connected or not.
     */
    private void setNetworks(final boolean wifi, final boolean mobile) {
        final ConnectivityManager manager = (ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
    }

    private static NetworkInfo network(final int type, final boolean connected) {
        // Builds a network of the given type that is available, and connected or disconnected to
        // match the flag.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(final Object owner, final String name) throws Exception {
        return (T) declared(owner.getClass(), name).get(owner);
    }

    /**
     * Writes a private field found the same way as in field.
     */
    static void setField(final Object owner, final String name, final Object value) throws Exception {
        declared(owner.getClass(), name).set(owner, value);
    }

    /**
     * Walks from the class up through its superclasses until getSuperclass gives null; the first
     * class declaring the name wins, and if none does, the method throws NoSuchFieldException.
     */
    private static Field declared(final Class<?> type, final String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (final NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
