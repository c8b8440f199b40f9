/*
 * Runs the app's main activity inside Robolectric and replays a script of text commands against
 * it, printing what the app shows as it shows it. main hands the class to JUnit, whose runner
 * calls start; start parses each command and turns taps into down/up touch pairs on the board
 * view. step advances the main looper in 40 ms slices paced to the real clock and calls report
 * after every slice. report keeps counts of what it already printed, so each event appears once.
 * click and shot both walk the root views of every open window.
 */
package brabelio.runsfast;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AppHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts MyApp on a landscape phone screen, Robolectric being the host, and plays the user's
 * actions, one a line, from the file named by -Dactions (else standard input):
 * wait MS, tap X Y, double X Y, press X Y (X Y in the board's pixels), back, click TEXT, shot FILE.
 * Not a test: run by `mvn -q test-compile exec:exec@start -Dactions=FILE`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = Launcher.DeviceAudio.class)
public class Launcher {

	/** The host's part: a phone reports its audio output, which Robolectric leaves unset. */
	@Implements(AudioManager.class)
	public static class DeviceAudio {
		/**
		 * Every key other than the output sample rate, including keys nobody asks for, reads as
		 * "256".
		 */
		@Implementation
		protected String getProperty(String key) {
			return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : "256";
		}
	}

	/**
	 * Running through JUnitCore lets the Robolectric runner set up the Android environment; each
	 * failure's stack trace goes to standard output, and the exit code is 1 unless the run passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private MyApp app;
	/**
	 * Epoch milliseconds that the simulated clock has reached; step sleeps until the real clock
	 * catches up, so the app never runs ahead of real time.
	 */
	private long wall;
	/**
	 * How many toasts, shown dialogs and spoken lines report has printed, so each later call
	 * prints only the new ones.
	 */
	private int toasts, dialogs, spoken;
	/**
	 * Last visible text of each of the four talk views, null while hidden, so a text that
	 * reappears after a hide is printed again.
	 */
	private final String[] talks = new String[4];

	@Test
	public void start() throws Exception {
		// Every media source reports a 60 000 ms length and no preparation delay; without this the
		// shadow player rejects data sources it has no information for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// board view is laid out before the first touch.
		app = Robolectric.buildActivity(MyApp.class).setup().get();
		String file = System.getProperty("actions", "");
		BufferedReader in = new BufferedReader(file.isEmpty()
				? new InputStreamReader(System.in) : new FileReader(file));
		View board = app.findViewById(R.id.image_view);
		wall = System.currentTimeMillis();
		step(40);
		for (String line; (line = in.readLine()) != null; ) {
			wall = Math.max(wall, System.currentTimeMillis()); // time spent reading or shooting passed too
			// Only the command word is split off: "tap 120 300" leaves arg as "120 300", and a
			// click text keeps its spaces.
			String[] a = line.trim().split("\\s+", 2);
			String arg = a.length > 1 ? a[1] : "";
			switch (a[0]) {
				case "wait": step(Long.parseLong(arg)); break;
				case "tap": touch(board, arg, 80); break;
				// step(20) still runs a whole 40 ms slice, so the second down comes 40 ms of hold
				// + 40 ms after the up + 40 ms = 120 ms after the first.
				case "double": touch(board, arg, 40); step(20); touch(board, arg, 40); break;
				case "press": touch(board, arg, 720); break;
				case "back": back(); step(40); break;
				case "click":
					if (!click(arg)) System.out.println("click: no \"" + arg + "\" found");
					step(40);
					break;
				case "shot": shot(arg); break;
				// Blank lines and lines starting with # are skipped silently; any other unknown
				// command is echoed.
				default: if (!a[0].isEmpty() && !a[0].startsWith("#")) System.out.println("? " + line);
			}
		}
	}

	/** The Back key goes to the open dialog, else to the activity. */
	private void back() {
		// The latest dialog may already be dismissed, hence the isShowing check.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) d.onBackPressed(); else app.onBackPressed();
	}

	/**
	 * Advances the main looper's clock in 40 ms steps, no faster than the wall clock (which the
	 * app reads too), printing what appears.
	 */
	private void step(long ms) throws InterruptedException {
		// Time moves in whole 40 ms slices, so ms rounds up: step(1) advances 40 ms, step(41) 80
		// ms.
		for (long t = 0; t < ms; t += 40) {
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
			wall += 40;
			// When the app fell behind real time the sleep is zero and wall stays behind; start
			// resyncs it before the next command.
			Thread.sleep(Math.max(0, wall - System.currentTimeMillis()));
			report();
		}
	}

	private void touch(View board, String xy, long hold) throws InterruptedException {
		String[] p = xy.split("\\s+");
		float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
		// Both events carry the same down time, as one gesture needs; step advances the looper's
		// clock, so the up's event time is later by the hold, e.g. 80 ms for tap.
		long down = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		step(hold);
		board.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		step(40);
	}

	private void report() {
		List<Toast> shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			System.out.println("TOAST: " + field(Shadow.extract(shown.get(toasts)), ShadowToast.class, "text"));
		}
		if (AppHelper.textToSpeech != null) {
			List<String> said = Shadows.shadowOf(AppHelper.textToSpeech).getSpokenTextList();
			for (; spoken < said.size(); spoken++) System.out.println("SAY: " + said.get(spoken));
		}
		// getNextStartedActivity removes each intent it returns, so every started activity is
		// printed once.
		for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
			System.out.println("START: " + i.getAction() + " " + i.getData());
		}
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (; dialogs < ds.size(); dialogs++) {
			StringBuilder sb = new StringBuilder();
			texts(ds.get(dialogs).getWindow().getDecorView(), sb);
			System.out.println("DIALOG:" + sb);
		}
		for (int i = 0; i < 4; i++) {
			TextView v = app.findViewById(new int[] {R.id.talk_player0, R.id.talk_player1,
					R.id.talk_player2, R.id.talk_player3}[i]);
			String s = v != null && v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
			if (s != null && !s.equals(talks[i])) System.out.println("TALK " + i + ": " + s);
			talks[i] = s;
		}
	}

	private static Object field(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			return "?";
		}
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String s = ((TextView) v).getText().toString().replace('\n', ' ');
			sb.append(v instanceof android.widget.Button ? " [" + s + "]" : " " + s);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** The open windows (activity, dialogs, popup menus), oldest first. */
	private static View[] windows() {
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		String[] names = g.getViewRootNames();
		View[] roots = new View[names.length];
		for (int i = 0; i < names.length; i++) roots[i] = g.getRootView(names[i]);
		return roots;
	}

	private static boolean click(String text) {
		View[] roots = windows();
		// Newest window first, so a dialog's button wins over an activity text with the same
		// label.
		for (int i = roots.length - 1; i >= 0; i--) {
			if (click(roots[i], text)) return true;
		}
		return false;
	}

	private static boolean click(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		// A list is matched by its adapter items' string values, not by its child views, and the
		// search in this subtree ends here whether or not an item matches.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					// The child index counts from the first visible row: item 7 with item 5 at the
					// top is child 2.
					return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i,
							list.getAdapter().getItemId(i));
				}
			}
			return false;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (click(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
			return v.performClick();
		}
		return false;
	}

	/** A PNG of the screen: the activity with the open dialogs and popup menus on top. */
	private void shot(String file) throws Exception {
		View decor = app.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		for (View v : windows()) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
			// A window that was never laid out is measured to at most the screen's size and laid
			// out at the origin.
			if (v.getWidth() == 0) {
				v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			}
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				// Dimming darkens everything drawn so far: dimAmount 0.6 gives black at alpha 153.
				c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			Rect r = new Rect();
			// Gravity places the window on the screen: a 300×200 window with center gravity on
			// 800×480 lands at 250, 140.
			Gravity.apply(lp.gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, r);
			c.save();
			c.translate(r.left, r.top);
			v.draw(c);
			c.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SHOT: " + file);
	}
}
