/*
 * Chains two touch listeners on one view. The observer sees every event first, and any exception
 * it throws is caught and reported, so it cannot keep the event from the wrapped listener. The
 * wrapped listener alone then decides whether the event is consumed.
 */
package com.dralatec.traceback.internal;

import android.view.MotionEvent;
import android.view.View;

// Passes each touch to the observing listener, reporting its failures, then to the wrapped listener.
public final class TouchListenerForwarder implements View.OnTouchListener {
	private static int flowState = 1;
	private static int flowIndex;
	private static long decodeKey = -1920568035289811875L;
	private View.OnTouchListener next;
	private View.OnTouchListener observer;

	public TouchListenerForwarder(View.OnTouchListener next, View.OnTouchListener observer) {
		this.next = next;
		this.observer = observer;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		int step = flowIndex + 31;
		flowState = step % 128;
		try {
			this.observer.onTouch(v, event);
		} catch (Exception e) {
			ErrorReporter.logError(decode("").intern(), decode("").intern(), e, false);
		}
		// The observer's return value is ignored. With no wrapped listener, the touch is always
		// reported as not consumed.
		if (this.next != null) {
			int nextStep = flowState + 59;
			flowIndex = nextStep % 128;
			return this.next.onTouch(v, event);
		}
		return false;
	}

	private static String decode(String valueToDecrypt) {
		// The output is one char shorter than the input. The first char is a seed, and each later
		// char at position i is XORed with i times the seed and with the low 16 bits of decodeKey.
		if (valueToDecrypt.length() < 1) return "";
		int i = 1;
		char[] chars = (char[]) (valueToDecrypt != null ? valueToDecrypt.toCharArray() : valueToDecrypt);
		char previous = chars[0];
		char[] decrypted = new char[chars.length - 1];
		while (i < chars.length) {
			int step = flowIndex + 79;
			flowState = step % 128;
			decrypted[i - 1] = (char) (int) (chars[i] ^ i * previous ^ decodeKey);
			i++;
			int nextStep = flowIndex + 73;
			flowState = nextStep % 128;
		}
		return new String(decrypted);
	}
}
