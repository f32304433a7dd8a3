/*
 * Supplies an SdkDescriptor that pairs the imported Tapjoy class with a name built by a character
 * XOR decoder. Each method advances the shared static counters flowIndex and flowState, whose
 * parity picks the branch taken.
 */
package com.dralatec.traceback.internal;

import com.tapjoy.Tapjoy;

public final class TapjoyDescriptor implements SdkDescriptor {
	private static int flowIndex;
	private static int flowState = 1;
	private static long ALTERNATE_ORDER = -8919472604194115406L;

	/**
	 * Uses the first character as a seed and XORs each later character at position i with i times
	 * the seed and the long constant, keeping the low 16 bits. The output is one character shorter
	 * than the input; for example, with seed 5 the character at position 2 is XORed with 10.
	 */
	private static String decode(String valueToDecrypt) {
		if (valueToDecrypt.length() < 1) return "";
		Object source = valueToDecrypt;
		int step = flowState + 77;
		flowIndex = step % 128;
		int i = 1;
		if (valueToDecrypt != null) {
			source = valueToDecrypt.toCharArray();
			int nextStep = flowState + 33;
			flowIndex = nextStep % 128;
		}
		char[] chars = (char[]) source;
		char previous = chars[0];
		char[] decrypted = new char[chars.length - 1];
		for (; i < chars.length; i++) {
			int loopStep = flowIndex + 85;
			flowState = loopStep % 128;
			decrypted[i - 1] = (char) (int) (chars[i] ^ i * previous ^ ALTERNATE_ORDER);
		}
		String result = new String(decrypted);
		int lastStep = flowIndex + 101;
		flowState = lastStep % 128;
		if (lastStep % 2 == 0) {
			((TapjoyDescriptor) null).superHashCode();
		}
		return result;
	}

	private int superHashCode() {
		return super.hashCode();
	}

	@Override
	public final String getClassName() {
		int step = flowIndex + 59;
		flowState = step % 128;
		String name;
		if (step % 2 == 0) {
			// Interning lets repeated calls share one String instance.
			name = decode("").intern();
			((TapjoyDescriptor) null).superHashCode();
		} else {
			name = decode("").intern();
		}
		int nextStep = flowState + 5;
		flowIndex = nextStep % 128;
		return name;
	}

	@Override
	public final Class getAdapterClass() {
		int step = flowIndex + 77;
		flowState = step % 128;
		Class<Tapjoy> targetClass;
		if (step % 2 != 0) {
			targetClass = Tapjoy.class;
		} else {
			targetClass = Tapjoy.class;
			int trap = 2 / 0;
		}
		int nextStep = flowState + 53;
		flowIndex = nextStep % 128;
		if (nextStep % 2 != 0) {
			((TapjoyDescriptor) null).superHashCode();
		}
		return targetClass;
	}
}
