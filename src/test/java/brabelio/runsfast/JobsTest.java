package brabelio.runsfast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import app.game.draw.PlayerInfo;
import app.ui.AppHelper;
import app.ui.CanvasRenderer;
import emoji.EmojiTable;

import org.junit.Test;

/** One test a job of the app (JOBS.md), each through MyApp as the program joins it. */
public class JobsTest extends GameBase {

	/** 1. Start: setup, the first run's story until a tap, the splash, the title; launches counted. */
	@Test
	public void job01Start() throws Exception {
		start(null);
		System.out.println("rects " + java.util.Arrays.toString(CanvasRenderer.rects) + " w " + CanvasRenderer.scratchPoint + " held " + AppHelper.messageCount + " " + AppHelper.soundCount + " " + AppHelper.errorCount + " " + AppHelper.tableHeight + " " + AppHelper.sessionCount + " " + AppHelper.toastCount + " x1 " + CanvasRenderer.layoutX1 + " x2 " + CanvasRenderer.layoutX2 + " x3 " + CanvasRenderer.layoutX3);
		assertEquals(1, AppHelper.prefs.getLong("LAUNCH_COUNT", 0));
		assertTrue(AppHelper.prefs.getLong("FIRST_LAUNCH", 0) > 0);
		assertNotNull(EmojiTable.typeface);
		assertNotNull(AppHelper.textToSpeech);
		assertNotNull("consent loads the ads", app.adHolder.interstitials[0]);
		int width = CanvasRenderer.frameWidth;
		frames(60);
		assertEquals("the story shows on the first run", 0, PlayerInfo.rank);
		assertEquals(width, CanvasRenderer.frameWidth);
		tap(400, 240);
		for (int i = 0; i < 200 && PlayerInfo.rank == 0; i++) frames(1);
		assertEquals("the splash gives way to the title", 1, PlayerInfo.rank);
		int turn = CanvasRenderer.frameIndex;
		frames(3);
		assertEquals("the logo turns", turn + 3, CanvasRenderer.frameIndex);
	}
}
