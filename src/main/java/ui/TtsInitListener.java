/*
 * Called by the TextToSpeech engine once it has started up. On any status other than SUCCESS it
 * does nothing, leaving the engine's language as it was. It reads the engine from
 * AppHelper.textToSpeech, not from the listener.
 */
package ui;

import android.speech.tts.TextToSpeech;

import app.ui.AppHelper;
import brabelio.runsfast.MyApp;

import java.util.Locale;

/** Sets the speech language to the device's once the speech engine is ready. */
public class TtsInitListener implements TextToSpeech.OnInitListener {
	public final MyApp app;

	public TtsInitListener(MyApp app) {
		this.app = app;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			AppHelper.textToSpeech.setLanguage(Locale.getDefault());
		}
	}
}
