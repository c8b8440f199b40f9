/*
 * The text is looked up only when run, so the message goes to whoever is the current player at
 * that moment, not when the task was built.
 */
package app.ui;

import app.game.draw.PlayerInfo;

/** Shows the message whose string id is messageType in the current player's talk bubble. */
public class UiTaskRunnable implements Runnable {
	public final int messageType;

	public UiTaskRunnable(int messageType) {
		this.messageType = messageType;
	}

	@Override
	public void run() {
		PlayerInfo.showMessage(PlayerInfo.currentPlayer, AppHelper.resources.getString(messageType), true);
	}
}
