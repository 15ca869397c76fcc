/*
 * Blinks the jams button while it stays in state 5: every 750 ms it flips blinkLevel with 1 -
 * level, sets that level on the state-5 drawable and reposts itself on the button's handler,
 * stopping once the button is stopped or leaves state 5.
 */
package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

/** Blinks the jams button while it stays in state 5. */
public class JamsButtonBlinker implements Runnable {
	final JamsButton button;

	public JamsButtonBlinker(JamsButton jamsButton) {
		this.button = jamsButton;
	}

	@Override
	public void run() {
		if (button.stopped || button.state != 5)
			return;
		LevelListDrawable item = (LevelListDrawable) button.stateDrawables[5];
		button.blinkLevel = 1 - button.blinkLevel;
		item.setLevel(button.blinkLevel);
		button.handler.postDelayed(this, 750);
	}
}
