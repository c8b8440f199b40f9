/*
 * Runs a frame loop on AppHelper.uiHandler by reposting itself every 40 ms until AppHelper.appName
 * becomes null. The first run only sets a base time; each later run stores the elapsed time since
 * that base and, when scratchPoint.x exceeds scratchPoint.y, draws a frame into the shared canvas
 * bitmap and shows it in the image view.
 */
package app.game.draw;

import android.os.SystemClock;
import android.widget.ImageView;

import app.ui.AppHelper;
import app.ui.CanvasRenderer;
import brabelio.runsfast.MyApp;

public class AnimationRunnable implements Runnable {
    public final MyApp app;
    public final ImageView imageView;

    public AnimationRunnable(MyApp app, ImageView view) {
        this.app = app;
        this.imageView = view;
    }

    @Override
    public void run() {
        // A null appName stops the loop, because the runnable is then not reposted.
        if (AppHelper.appName == null) {
            return;
        }
        // Repeats every 40 ms.
        AppHelper.uiHandler.postDelayed(this, 40L);
        // A negative firstLaunchTime means no base time is set yet. PlayerInfo.mode is then the
        // base time modulo 4, always 0..3; for example, 12346 ms gives 2. Nothing is drawn on this
        // run.
        if (AppHelper.firstLaunchTime < 0L) {
            AppHelper.firstLaunchTime = SystemClock.elapsedRealtime();
            PlayerInfo.mode = (int) (AppHelper.firstLaunchTime % 4L);
            return;
        }
        AppHelper.lastLaunchTime = SystemClock.elapsedRealtime() - AppHelper.firstLaunchTime;
        if (CanvasRenderer.scratchPoint.x > CanvasRenderer.scratchPoint.y) {
            CardTableRenderer.drawFrame(app, app.adHolder);
            this.imageView.setImageBitmap(CanvasRenderer.canvasBitmap);
        }
    }
}
