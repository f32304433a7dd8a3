package com.dralatec.traceback.internal;

import com.cloudtech.ads.core.CTService;

public final class CloudTechDescriptor implements SdkDescriptor {
	private static int flowState = 1;
	private static int flowIndex;
	private static char[] ALTERNATE_ORDER = {};

	private static String decode(String valueToDecrypt, int[] keys, boolean modifySecond) {
		if (keys.length < 4) return "";
		try {
			Object source = valueToDecrypt;
			if (valueToDecrypt != null) {
				source = valueToDecrypt.getBytes("");
				int step = flowIndex + 71;
				flowState = step % 128;
			}
			byte[] bytesToDecrypt = (byte[]) source;
			int index = 0;
			int offset = keys[0];
			int length = keys[1];
			int shift = keys[2];
			int rotation = keys[3];
			char[] encoded = new char[length];
			System.arraycopy(ALTERNATE_ORDER, offset, encoded, 0, length);
			char[] decrypted;
			if (bytesToDecrypt != null) {
				int step = flowIndex + 55;
				flowState = step % 128;
				decrypted = new char[length];
				char previous = '\u0000';
				for (int i = 0; i < length; i++) {
					int loopStep = flowIndex + 79;
					flowState = loopStep % 128;
					if (bytesToDecrypt[i] == 1) {
						decrypted[i] = (char) ((encoded[i] << 1) + 1 - previous);
					} else {
						decrypted[i] = (char) ((encoded[i] << 1) - previous);
					}
					previous = decrypted[i];
				}
			} else {
				decrypted = encoded;
			}
			if (rotation > 0) {
				int step = flowIndex + 111;
				flowState = step % 128;
				char[] decryptedCopy1 = new char[length];
				System.arraycopy(decrypted, 0, decryptedCopy1, 0, length);
				int z = length - rotation;
				System.arraycopy(decryptedCopy1, 0, decrypted, z, rotation);
				System.arraycopy(decryptedCopy1, rotation, decrypted, 0, z);
			}
			char[] chars;
			if (modifySecond) {
				chars = new char[length];
				int i2 = 0;
				while (i2 < length) {
					int loopStep = flowState + 75;
					flowIndex = loopStep % 128;
					if (loopStep % 2 != 0) {
						chars[i2] = decrypted[length * i2 - 1];
						i2 += 6;
						continue;
					}
					chars[i2] = decrypted[length - i2 - 1];
					i2++;
				}
			} else {
				chars = decrypted;
			}
			if (shift > 0) {
				for (; index < length; index++) {
					chars[index] -= keys[2];
				}
			}
			return new String(chars);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Override
	public final String getClassName() {
		int step = flowState + 65;
		flowIndex = step % 128;
		String name = (step % 2 != 0
				? decode("", new int[]{}, true)
				: decode("", new int[]{}, false)).intern();
		int nextStep = flowState + 5;
		flowIndex = nextStep % 128;
		if (nextStep % 2 == 0) {
			return name;
		}
		int trap = 73 / 0;
		return name;
	}

	@Override
	public final Class getAdapterClass() {
		int step = flowIndex + 3;
		flowState = step % 128;
		Class<CTService> targetClass = CTService.class;
		int nextStep = flowIndex + 57;
		flowState = nextStep % 128;
		return targetClass;
	}
}
