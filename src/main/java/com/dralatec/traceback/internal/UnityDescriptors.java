package com.dralatec.traceback.internal;

import com.unity3d.ads2.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;

public final class UnityDescriptors {

	public static final class UnityMonetizationDescriptor implements SdkDescriptor {
		private static int flowState = 1;
		private static int flowIndex;
		private static char[] ALTERNATE_ORDER = {};

		private static String decode(String valueToDecrypt, int[] keys, boolean modifySecond) {
			if (keys.length < 4) return "";
			try {
				Object source = valueToDecrypt;
				if (valueToDecrypt != null) {
					int step = flowIndex + 53;
					flowState = step % 128;
					if (step % 2 == 0) {
						source = valueToDecrypt.getBytes("ISO-8859-1");
						((UnityMonetizationDescriptor) null).superHashCode();
					} else {
						source = valueToDecrypt.getBytes("ISO-8859-1");
					}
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
					decrypted = new char[length];
					char previous = '\u0000';
					for (int i = 0; i < length; i++) {
						if (bytesToDecrypt[i] == 1) {
							decrypted[i] = (char) ((encoded[i] << 1) + 1 - previous);
						} else {
							decrypted[i] = (char) ((encoded[i] << 1) - previous);
							int step = flowIndex + 111;
							flowState = step % 128;
						}
						previous = decrypted[i];
					}
				} else {
					decrypted = encoded;
				}
				if (rotation > 0) {
					char[] decryptedCopy1 = new char[length];
					System.arraycopy(decrypted, 0, decryptedCopy1, 0, length);
					int z = length - rotation;
					System.arraycopy(decryptedCopy1, 0, decrypted, z, rotation);
					System.arraycopy(decryptedCopy1, rotation, decrypted, 0, z);
				}
				char[] result;
				if (modifySecond) {
					int step = flowState + 71;
					flowIndex = step % 128;
					result = new char[length];
					for (int i2 = 0; i2 < length; i2++) {
						result[i2] = decrypted[length - i2 - 1];
					}
				} else {
					result = decrypted;
				}
				if (shift > 0) {
					int step = flowState + 59;
					while (true) {
						flowIndex = step % 128;
						if (index >= length) {
							break;
						}
						result[index] -= keys[2];
						index++;
						step = flowState + 3;
					}
				}
				return new String(result);
			} catch (Throwable thrown) {
				throw rethrow(thrown);
			}
		}

		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

		private int superHashCode() {
			return super.hashCode();
		}

		@Override
		public final String getClassName() {
			int step = flowState + 21;
			flowIndex = step % 128;
			String name = decode("", new int[]{}, false).intern();
			int nextStep = flowIndex + 79;
			flowState = nextStep % 128;
			if (nextStep % 2 != 0) {
				return name;
			}
			((UnityMonetizationDescriptor) null).superHashCode();
			return name;
		}

		@Override
		public final Class getAdapterClass() {
			int step = flowState + 11;
			flowIndex = step % 128;
			Class<UnityMonetization> targetClass = UnityMonetization.class;
			int nextStep = flowIndex + 67;
			flowState = nextStep % 128;
			return targetClass;
		}
	}

	public static final class UnityAds2Descriptor implements SdkDescriptor {
		private static int flowIndex;
		private static int flowState = 1;
		private static char[] ALTERNATE_ORDER = {};

		private static String decode(String valueToDecrypt, int[] keys, boolean modifySecond) {
			if (keys.length < 4) return "";
			try {
				Object source = valueToDecrypt;
				int step = flowState + 53;
				flowIndex = step % 128;
				int index = 0;
				if (step % 2 == 0) {
					if (valueToDecrypt != null) {
						source = valueToDecrypt.getBytes("ISO-8859-1");
					}
				} else {
					((UnityAds2Descriptor) null).superHashCode();
					if (valueToDecrypt != null) {
						source = valueToDecrypt.getBytes("ISO-8859-1");
					}
				}
				byte[] bytesToDecrypt = (byte[]) source;
				int offset = keys[0];
				int length = keys[1];
				int shift = keys[2];
				int rotation = keys[3];
				char[] encoded = new char[length];
				System.arraycopy(ALTERNATE_ORDER, offset, encoded, 0, length);
				char[] decrypted;
				if (bytesToDecrypt != null) {
					decrypted = new char[length];
					char previous = '\u0000';
					for (int i = 0; i < length; i++) {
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
					char[] decryptedCopy = new char[length];
					System.arraycopy(decrypted, 0, decryptedCopy, 0, length);
					int z = length - rotation;
					System.arraycopy(decryptedCopy, 0, decrypted, z, rotation);
					System.arraycopy(decryptedCopy, rotation, decrypted, 0, z);
				}
				char[] chars;
				if (modifySecond) {
					int reverseStep = flowIndex + 115;
					flowState = reverseStep % 128;
					int i2;
					if (reverseStep % 2 == 0) {
						chars = new char[length];
						i2 = 1;
					} else {
						chars = new char[length];
						i2 = 0;
					}
					for (; i2 < length; i2++) {
						chars[i2] = decrypted[length - i2 - 1];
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

		private int superHashCode() {
			return super.hashCode();
		}

		@Override
		public final String getClassName() {
			int step = flowIndex + 21;
			flowState = step % 128;
			int[] keys;
			boolean modifySecond;
			if (step % 2 == 0) {
				keys = new int[]{};
				modifySecond = true;
			} else {
				keys = new int[]{};
				modifySecond = false;
			}
			return decode("", keys, modifySecond).intern();
		}

		@Override
		public final Class getAdapterClass() {
			int step = flowState + 37;
			flowIndex = step % 128;
			Class<UnityAds> targetClass;
			if (step % 2 != 0) {
				targetClass = UnityAds.class;
				int trap = 1 / 0;
			} else {
				targetClass = UnityAds.class;
			}
			return targetClass;
		}
	}

	public static final class UnityAdsDescriptor implements SdkDescriptor {
		private static int flowIndex;
		private static int flowState = 1;
		private static int[] ALTERNATE_ORDER = {};

		// Decrypts the packed key blocks and keeps the first length characters.
		private static String decode(int[] keys, int length) {
			if (keys.length << 1 < length) return "";
			int step = flowState + 43;
			flowIndex = step % 128;
			char[] output = new char[4];
			char[] localCharBuffer = new char[keys.length << 1];
			int[] intBuffer = ALTERNATE_ORDER.clone();
			int nextStep = flowIndex + 75;
			flowState = nextStep % 128;
			for (int i = 0; i < keys.length; i += 2) {
				output[0] = (char) (keys[i] >> 16);
				output[1] = (char) keys[i];
				int next = i + 1;
				output[2] = (char) (keys[next] >> 16);
				output[3] = (char) keys[next];
				XteaCipher.processBlock(output, intBuffer, false);
				int index = i << 1;
				localCharBuffer[index] = output[0];
				localCharBuffer[index + 1] = output[1];
				localCharBuffer[index + 2] = output[2];
				localCharBuffer[index + 3] = output[3];
			}
			String result = new String(localCharBuffer, 0, length);
			int lastStep = flowState + 115;
			flowIndex = lastStep % 128;
			return result;
		}

		@Override
		public final String getClassName() {
			int step = flowIndex + 21;
			flowState = step % 128;
			int[] keys;
			int length;
			if (step % 2 != 0) {
				keys = new int[]{};
				length = 24;
			} else {
				keys = new int[]{};
				length = 92;
			}
			return decode(keys, length).intern();
		}

		@Override
		public final Class getAdapterClass() {
			int step = flowState + 33;
			flowIndex = step % 128;
			Class<com.unity3d.ads.UnityAds> targetClass;
			if (step % 2 != 0) {
				targetClass = com.unity3d.ads.UnityAds.class;
				int trap = 48 / 0;
			} else {
				targetClass = com.unity3d.ads.UnityAds.class;
			}
			int nextStep = flowIndex + 39;
			flowState = nextStep % 128;
			if (nextStep % 2 != 0) {
				return targetClass;
			}
			int length = ((Object[]) null).length;
			return targetClass;
		}
	}
}
