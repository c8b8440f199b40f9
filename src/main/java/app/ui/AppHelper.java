/*
 * Holds app-wide static state for the UI: shared platform handles (resources, preferences,
 * handler, media player, speech engine), layout metrics, user on/off flags and ad status. It also
 * holds helpers that act on that state. playSound and stopSound share mediaPlayer and
 * currentSoundRes, and showToast also reads its text aloud through speak. showAd works through the
 * ad slots in a fixed order of preference, and releaseAll tears down the player, speech, pending
 * handler posts and ad references. Fields such as resources, prefs and packageName start out null,
 * so they must be assigned before the helpers that read them run.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.ads.rewarded.RewardedAd;

import brabelio.runsfast.R;
import util.HtmlBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

public class AppHelper {
	public static AssetManager assets;
	public static int rightEdge;
	public static int infoTop;
	public static int menuStarId;
	public static int cardTop;
	public static int infoBottom;
	public static int bottomEdge;
	public static SharedPreferences prefs;
	public static boolean started;
	public static MediaPlayer mediaPlayer;
	/**
	 * Resource id of the sound mediaPlayer was started with; stopSound resets it to 0.
	 */
	public static int currentSoundRes;
	public static Resources resources;
	public static Handler uiHandler;
	public static Runnable pendingTask;
	public static TextToSpeech textToSpeech;
	public static String appName;
	public static int adClickCount;
	public static int adShownCount;
	public static int interstitialCount;
	public static int rewardedCount;
	public static String versionName;
	public static float textScaleB;
	public static float layoutScaleB;
	public static float pixelDensityA;
	public static float pixelDensityB;
	public static boolean adPending;
	public static boolean adLoading;
	public static boolean adReady;
	public static Point screenSize;
	public static float textScaleA;
	public static float layoutScaleA;
	public static long firstLaunchTime;
	public static long lastLaunchTime;
	public static int eventCount;
	public static int leftEdge;
	public static boolean soundEnabled;
	public static String packageName;
	public static boolean speechEnabled;
	public static boolean toastEnabled;
	public static boolean rateEnabled;
	public static int sampleRate;
	public static int framesPerBuffer;
	public static long adTimeA;
	public static long adTimeB;
	public static int launchCount;
	public static long firstLaunch;
	public static long launchStamp;
	/**
	 * Zeroed by setAdLoaded and by showAd when no ad could be shown.
	 */
	public static long adDeadline;
	public static boolean soundOn;
	/**
	 * Gates playSound; when false, playSound only stops playback.
	 */
	public static boolean musicOn;
	public static boolean speechOn;
	public static boolean toastOn;

	public static final SimpleDateFormat timeFormat;
	public static final SimpleDateFormat dateFormat;
	public static final Locale US_LOCALE;

	public static final Random random;

	static {
		US_LOCALE = Locale.US;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", US_LOCALE);
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", US_LOCALE);
		uiHandler = null;
		sampleRate = 0;
		framesPerBuffer = 0;
		adPending = false;
		adLoading = false;
		adReady = false;
		screenSize = new Point();
		firstLaunchTime = -1;
		lastLaunchTime = 0;
		soundEnabled = false;
		speechEnabled = false;
		toastEnabled = false;
		rateEnabled = false;
		adTimeA = 0;
		adTimeB = 0;
		launchCount = 0;
		firstLaunch = 0;
		launchStamp = 0;
		adDeadline = 0;
		// The four user switches start on, while the *Enabled flags above start off.
		soundOn = true;
		musicOn = true;
		speechOn = true;
		toastOn = true;

		random = new Random();
		currentSoundRes = 0;
	}

	/**
	 * With stopFirst, a different resource stops the current one, while the same resource keeps
	 * playing. For example, if A is playing and B is requested with stopFirst false, A continues
	 * and B is ignored; with stopFirst true, A stops and a new player is created for B.
	 */
	public static void playSound(Activity activity, int newRes, boolean stopFirst) {
		boolean isPlaying;
		if (musicOn) {
			if (stopFirst) {
				if (newRes != currentSoundRes) {
					stopSound();
				}
			}
			// A player that is still running is left alone, so a repeated request for the same
			// sound does not restart it.
			isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
			if (!isPlaying) {
				if (mediaPlayer != null) {
					stopSound();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				// MediaPlayer.create returns null on failure, so currentSoundRes is only updated
				// once a player exists.
				mediaPlayer = MediaPlayer.create(activity, newRes);
				if (mediaPlayer != null) {
					currentSoundRes = newRes;
					mediaPlayer.start();
				}
			}
		} else {
			stopSound();
		}
	}

	/**
	 * Each resource is stopped before it is released or shut down. Passing null to
	 * removeCallbacksAndMessages drops every pending post on uiHandler.
	 */
	public static void releaseAll(AdHolder adHolder) {
		stopSpeech();
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
		if (mediaPlayer != null) {
			stopSound();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
		}
		appName = null;
		// Clears adDeadline and marks the ad state ready.
		setAdLoaded(true);
		if (adHolder != null) {
			if (adHolder.bannerAd != null) {
				adHolder.bannerAd.destroy();
				adHolder.bannerAd = null;
			}
			if (adHolder.interstitials != null) {
				for (int i = 0; i < adHolder.interstitials.length; i++) {
					if (adHolder.interstitials[i] != null) {
						// Full-screen callbacks are detached before the slots are dropped so that
						// no later callback reaches this code.
						adHolder.interstitials[i].setFullScreenContentCallback(null);
						adHolder.interstitials[i] = null;
					}
				}
				adHolder.interstitials = null;
			}
			if (adHolder.rewardedInterstitials != null) {
				for (int i = 0; i < adHolder.rewardedInterstitials.length; i++) {
					if (adHolder.rewardedInterstitials[i] != null) {
						adHolder.rewardedInterstitials[i].setFullScreenContentCallback(null);
						adHolder.rewardedInterstitials[i] = null;
					}
				}
				adHolder.rewardedInterstitials = null;
			}
			if (adHolder.rewardedAd != null) {
				adHolder.rewardedAd = null;
			}
		}
	}

	/**
	 * Tries rewarded interstitial slots first, then interstitial slots, then the single rewarded
	 * ad, showing the first non-null slot. Every empty slot passed over is reloaded: with
	 * interstitials [null, X], slot 0 is loaded and X is shown. When nothing is shown, a rewarded
	 * ad load starts and the method returns without a toast.
	 */
	public static void showAd(Activity activity, AdHolder ad, boolean wait, boolean end) {
		boolean shown;
		boolean appendWait;
		String message;
		if (ad == null) {
			return;
		}
		// The toast starts with level_done when end is set and break_time otherwise, followed by a
		// newline.
		message = resources.getString(end ? R.string.level_done : R.string.break_time) + "\n";
		shown = false;
		if (ad.rewardedInterstitials != null) {
			for (int i = 0; i < ad.rewardedInterstitials.length; i++) {
				if (ad.rewardedInterstitials[i] != null) {
					setAdLoaded(true);
					ad.rewardedInterstitials[i].show(activity, new InterstitialRewardListener(activity));
					shown = true;
					break;
				}
				ad.loadRewardedInterstitial(activity, i);
			}
		}
		appendWait = true;
		if (!shown) {
			if (ad.interstitials != null) {
				for (int i = 0; i < ad.interstitials.length; i++) {
					if (ad.interstitials[i] != null) {
						setAdLoaded(true);
						ad.interstitials[i].show(activity);
						shown = true;
						break;
					}
					ad.loadInterstitial(activity, i);
				}
			}
			if (shown) {
				// After a plain interstitial, the toast always adds right_back and ignores wait.
				message = HtmlBuilder.of(message).append(resources.getString(R.string.right_back)).toString();
				appendWait = false;
			} else {
				if (ad.rewardedAd != null) {
					setAdLoaded(true);
					ad.rewardedAd.show(activity, new RewardedRewardListener(activity));
					shown = true;
				} else {
					// A failed load is only printed; adDeadline is still zeroed below.
					try {
						RewardedAd.load(activity, ad.adUnitId, ad.adRequest,
								new AdLoadCallback(ad));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!shown) {
					adDeadline = 0;
					return;
				}
			}
		}
		// After a rewarded kind of ad, the toast adds please_wait when wait is set and right_back
		// otherwise.
		showToast(activity, appendWait
				? HtmlBuilder.of(message).append(resources.getString(
						wait ? R.string.please_wait : R.string.right_back)).toString()
				: message, Toast.LENGTH_LONG, 0);
	}

	/**
	 * Uses reflection to reach the popup's private mPopup helper and call setForceShowIcon(true),
	 * then shows the menu itself through tryShow. A false result from tryShow means there is no
	 * anchor. Any failure, including a missing field or method, falls back to a popup_menu toast.
	 */
	public static void forceShowMenuIcons(Activity activity, PopupMenu popupMenu) {
		try {
			Field f = PopupMenu.class.getDeclaredField("mPopup");
			f.setAccessible(true);
			Object helper = f.get(popupMenu);
			Method setForceShowIcon = MenuPopupHelper.class
					.getDeclaredMethod("setForceShowIcon", boolean.class);
			setForceShowIcon.setAccessible(true);
			setForceShowIcon.invoke(helper, true);
			if (!((MenuPopupHelper) helper).tryShow()) {
				throw new IllegalStateException(
						"MenuPopupHelper cannot be used without an anchor");
			}
		} catch (Exception e) {
			AppHelper.showToast(activity, resources.getString(R.string.popup_menu),
					Toast.LENGTH_SHORT, 0);
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when toastOn is false, and that includes speaking. QUEUE_ADD reads successive
	 * toasts in order. offset moves the toast vertically from the centre.
	 */
	public static void showToast(Activity activity, CharSequence message, int duration, int offset) {
		if (!toastOn) {
			return;
		}
		speak(message, TextToSpeech.QUEUE_ADD);
		SpannableStringBuilder span = new SpannableStringBuilder(message);
		// The span covers the whole message, enlarging it by 15%.
		span.setSpan(new RelativeSizeSpan(1.15f), 0, message.length(), 0);
		Toast toast = Toast.makeText(activity, span, duration);
		toast.getView();
		toast.setGravity(Gravity.CENTER, 0, offset);
		toast.show();
	}

	/**
	 * The player is stopped but not released, so playSound or releaseAll must release it.
	 * Resetting currentSoundRes makes the next stopFirst request treat any resource as new.
	 */
	public static void stopSound() {
		boolean isPlaying = AppHelper.mediaPlayer != null && AppHelper.mediaPlayer.isPlaying();
		if (isPlaying) {
			AppHelper.mediaPlayer.stop();
		}
		AppHelper.currentSoundRes = 0;
	}

	public static String currentTime() {
		// Uses the default locale's time-only format, unlike the US-locale formats above.
		return DateFormat.getTimeInstance().format(Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Counts a network that is still connecting as available, and returns false when the service
	 * or the active network is absent.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		boolean available = false;
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			available = true;
		}
		return available;
	}

	/**
	 * Opens the store app through a market URI, and falls back to the store web page when no
	 * activity can handle it. An exception in the fallback is not caught.
	 */
	public static void rateApp(Activity activity) {
		try {
			AppHelper.stopSound();
			Uri uri = Uri.parse("market://details?id=" + AppHelper.packageName);
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			activity.startActivity(intent);
			return;
		} catch (ActivityNotFoundException e) {
			// no store app installed, fall back to the web page
			Uri uri = Uri.parse(
					HtmlBuilder.of("http://play.google.com/store/apps/details?id=").append(
							AppHelper.packageName).toString());
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			activity.startActivity(intent);
		}
	}

	public static void saveLaunchStats() {
		SharedPreferences.Editor e = prefs.edit();
		e.putLong("FIRST_LAUNCH", AppHelper.firstLaunch);
		e.putLong("LAUNCH_COUNT", AppHelper.launchStamp);
		// apply() updates the in-memory values at once and writes them to disk in the background.
		e.apply();
	}

	public static void speak(CharSequence c, int type) {
		if (speechOn) {
			if (textToSpeech != null) {
				// The null bundle and null utterance id mean no extra parameters and no completion
				// tracking.
				textToSpeech.speak(c, type, null, null);
			}
		}
	}

	public static void stopSpeech() {
		if (textToSpeech != null) {
			if (textToSpeech.isSpeaking()) {
				textToSpeech.stop();
			}
		}
	}

	public static void showDelayedMessage(Activity activity, int messageType) {
		// runOnUiThread runs the task at once when called on the UI thread, and posts it
		// otherwise.
		activity.runOnUiThread(new UiTaskRunnable(messageType));
	}

	// replaces the bits selected by clearMask with value shifted to position
	public static int setBits(int source, int clearMask, int value, int position) {
		// Bits of value shifted outside clearMask are dropped. For example, source 0xF0, mask
		// 0x0C, value 2 and position 2 give (0xF0 & ~0x0C) | (8 & 0x0C) = 0xF8.
		return (source & ~clearMask) | ((value << position) & clearMask);
	}

	public static void setAdLoaded(boolean ready) {
		// The deadline is cleared on every call, whatever the argument.
		AppHelper.adDeadline = 0;
		AppHelper.adReady = ready;
	}
}
