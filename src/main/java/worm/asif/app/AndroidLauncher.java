/*
 * Android entry point that starts the game with three platform hooks: one shows an interstitial
 * ad, one checks the network, and one schedules reminder notifications as alarms. The hooks go
 * into App inside initialize. interstitialAd is assigned only after that call, and the ad hook
 * reads the field only when the game runs it. After the first load, every closed ad starts a new
 * load, so a ready ad can again be present for the next show request.
 */
package worm.asif.app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

import worm.asif.app.jdk8.BooleanSupplier;

public class AndroidLauncher extends AndroidApplication {

	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// Immersive mode hides the Android system bars, so the game gets the whole screen.
		config.useImmersiveMode = true;
		initialize(new App(
				new Runnable() {
					@Override
					public void run() {
						wormy_showAds();
					}
				},
				new BooleanSupplier() {
					@Override
					public boolean get() {
						return checkNetwork();
					}
				},
				new NotificationsSender()),
				config);

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Reloading on close lets isLoaded become true again before the game next asks for
				// an ad.
				requestNewInterstitial();
			}
		});

		requestNewInterstitial();
	}

	/**
	 * Loading is asynchronous, so isLoaded stays false until this request finishes; the emulator
	 * is registered as a test device.
	 */
	private void requestNewInterstitial() {
		final AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
		interstitialAd.loadAd(adRequest);
	}

	private void wormy_showAds() {
		// The game calls this from its render thread, but the ad must be shown on the UI thread,
		// so the check and show are posted there; if no ad is loaded yet, the request is dropped.
		runOnUiThread(new Runnable() {
			public void run() {
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
			}
		});
	}

	/**
	 * Returns true when either the Wi-Fi or the mobile network reports connected; getNetworkInfo
	 * may return null for a network type the device lacks, hence the null checks. When offline it
	 * posts the dialog to the UI thread and returns false at once, without waiting for the user.
	 */
	private boolean checkNetwork() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (
				(networkInfoWifi != null && networkInfoWifi.isConnected()) ||
				(networkInfoMobile != null && networkInfoMobile.isConnected()))
		{
			return true;
		}
		else
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog();
				}
			});
			return false;
		}
	}

	private void showDialog() {
		// The dialog cannot be dismissed by tapping outside, so the user must pick a button: the
		// positive button opens the system Wi-Fi settings and the negative one just closes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage("Please connect to internet")
				.setCancelable(false)
				.setPositiveButton(
						"Connect to WIFI",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							}
						})
				.setNegativeButton(
						"Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Schedules each reminder as an alarm that ReminderReceiver turns into a notification.
	 */
	public class NotificationsSender implements NotificationsHandler {
		/**
		 * RTC_WAKEUP fires at wall-clock time and wakes the device; a date already in the past
		 * fires straight away.
		 */
		@Override
		public void showNotification(String title, String text, Date date) {
			final Intent intent = new Intent(AndroidLauncher.this, ReminderReceiver.class)
					.putExtra(ReminderReceiver.EXTRA_TITLE, title)
					.putExtra(ReminderReceiver.EXTRA_TEXT, text);
			// One request code per minute of the date, so the dates do not replace each other.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(AndroidLauncher.this,
					(int) (date.getTime() / 60000), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
		}
	}
}
