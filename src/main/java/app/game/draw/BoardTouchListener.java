/*
 * Handles touches through one shared instance that keeps all its state in static AppHelper and
 * PlayerInfo fields. A down event stores the touch point, pairs taps to detect a double tap, and
 * records the hit card slot in PlayerInfo.handLimit. An up event measures the distance back to the
 * stored down point; for moves of 10 px or more, it shifts and clamps the stored positions by that
 * distance. Down and up clear speechEnabled and return false, so the view's own touch handling,
 * such as long clicks, still runs.
 */
package app.game.draw;

import android.view.MotionEvent;
import android.view.View;

import app.ui.AppHelper;
import app.ui.CanvasRenderer;

/** Handles board taps, double taps and drags, and picks the touched card slot. */
public final class BoardTouchListener implements View.OnTouchListener {

    public static final BoardTouchListener INSTANCE = new BoardTouchListener();

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int boardLeft = AppHelper.leftEdge;
                int boardRight = AppHelper.rightEdge;
                int boardBottom = AppHelper.bottomEdge;
                // launchCount alternates between 0 and 1. The first tap stamps adTimeA and the
                // second stamps adTimeB; the increment then reaches 2 and wraps back to 0.
                if (AppHelper.launchCount == 0) {
                    AppHelper.adTimeA = System.currentTimeMillis();
                }
                if (AppHelper.launchCount == 1) {
                    AppHelper.adTimeB = System.currentTimeMillis();
                }
                if (++AppHelper.launchCount > 1) {
                    AppHelper.launchCount = 0;
                }
                // soundEnabled stays true only while a finger is down. textScaleA and textScaleB
                // keep the down point for the drag measured on up.
                AppHelper.soundEnabled = true;
                AppHelper.textScaleA = touchX;
                AppHelper.textScaleB = touchY;
                // A tap below cardTop sets the card row's drag anchor. A tap between infoTop and
                // cardTop sets the info row's anchor. A tap above infoTop sets neither.
                if (touchY > AppHelper.cardTop) {
                    AppHelper.layoutScaleB = touchX;
                } else if (touchY > AppHelper.infoTop) {
                    AppHelper.layoutScaleA = touchX;
                }
                // Two taps within 400 ms count as a double tap.
                if (Math.abs(AppHelper.adTimeB - AppHelper.adTimeA) < 400) {
                    AppHelper.soundEnabled = false;
                    AppHelper.toastEnabled = true;
                    // A double tap inside the board rectangle toggles rateEnabled and turns
                    // toastEnabled back off. Outside it, toastEnabled stays on.
                    if (boardLeft < touchX && 0 < touchY && touchX < boardRight && touchY < boardBottom) {
                        AppHelper.rateEnabled = !AppHelper.rateEnabled;
                        AppHelper.toastEnabled = false;
                    }
                    // The rounded tap point becomes the stored position. In the card or info row,
                    // its x also becomes that row's stored value.
                    AppHelper.adShownCount = Math.round(touchX);
                    AppHelper.adClickCount = Math.round(touchY);
                    if (AppHelper.adClickCount > AppHelper.cardTop) {
                        AppHelper.rewardedCount = AppHelper.adShownCount;
                    } else if (AppHelper.adClickCount > AppHelper.infoTop) {
                        AppHelper.interstitialCount = AppHelper.adShownCount;
                    }
                    // Clearing both times and the counter makes the next tap start a new pair, so
                    // a third quick tap does not count as a second double tap.
                    AppHelper.adTimeA = 0L;
                    AppHelper.adTimeB = 0L;
                    AppHelper.launchCount = 0;
                }
                // 14 means no slot was hit. The first matching rect of 0..13 wins, and slot 11 is
                // skipped while gameStage is 4.
                PlayerInfo.handLimit = 14;
                for (int i = 0; i < 14; i++) {
                    if (CanvasRenderer.rects[i].left < touchX && CanvasRenderer.rects[i].top < touchY
                            && touchX < CanvasRenderer.rects[i].right && touchY < CanvasRenderer.rects[i].bottom
                            && (PlayerInfo.gameStage != 4 || i != 11)) {
                        PlayerInfo.handLimit = i;
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                int boardLeft = AppHelper.leftEdge;
                int boardRight = AppHelper.rightEdge;
                int boardTop = AppHelper.infoTop;
                int boardBottom = AppHelper.bottomEdge;
                AppHelper.soundEnabled = false;
                // The delta is down minus up, so a drag to the left or upward gives positive
                // values. For example, down (100,200) and up (95,203) give 5 and -3. Both are
                // under 10, so this counts as a tap and nothing else changes.
                AppHelper.pixelDensityA = AppHelper.textScaleA - touchX;
                AppHelper.pixelDensityB = AppHelper.textScaleB - touchY;
                if (Math.abs(AppHelper.pixelDensityA) < 10.0f && Math.abs(AppHelper.pixelDensityB) < 10.0f) {
                    break;
                }
                // Shifts the stored point by the delta, then clamps it to leftEdge..rightEdge and
                // infoTop..bottomEdge. For example, 50 plus 30 gives 80, which becomes 70 when
                // rightEdge is 70.
                AppHelper.adShownCount = (int) (AppHelper.adShownCount + AppHelper.pixelDensityA);
                AppHelper.adClickCount = (int) (AppHelper.adClickCount + AppHelper.pixelDensityB);
                if (AppHelper.adShownCount < boardLeft) {
                    AppHelper.adShownCount = boardLeft;
                }
                if (AppHelper.adShownCount > boardRight) {
                    AppHelper.adShownCount = boardRight;
                }
                if (AppHelper.adClickCount < boardTop) {
                    AppHelper.adClickCount = boardTop;
                }
                if (AppHelper.adClickCount > boardBottom) {
                    AppHelper.adClickCount = boardBottom;
                }
                // The row is chosen by the up point's y. The row value moves by the anchor minus
                // the up x and is clamped horizontally; then the anchor becomes the up x. For
                // example, anchor 300 and up 260 add 40.
                if (touchY > AppHelper.cardTop) {
                    AppHelper.rewardedCount = (int) (AppHelper.layoutScaleB - touchX + AppHelper.rewardedCount);
                    if (AppHelper.rewardedCount < boardLeft) {
                        AppHelper.rewardedCount = boardLeft;
                    }
                    if (AppHelper.rewardedCount > boardRight) {
                        AppHelper.rewardedCount = boardRight;
                    }
                    AppHelper.layoutScaleB = touchX;
                } else if (touchY > AppHelper.infoTop) {
                    AppHelper.interstitialCount = (int) (AppHelper.layoutScaleA - touchX + AppHelper.interstitialCount);
                    if (AppHelper.interstitialCount < boardLeft) {
                        AppHelper.interstitialCount = boardLeft;
                    }
                    if (AppHelper.interstitialCount > boardRight) {
                        AppHelper.interstitialCount = boardRight;
                    }
                    AppHelper.layoutScaleA = touchX;
                }
                break;
            }
            // Move, cancel and other actions are consumed without touching any state.
            default:
                return true;
        }
        AppHelper.speechEnabled = false;
        return false;
    }
}
