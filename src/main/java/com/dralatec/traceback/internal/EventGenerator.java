package com.dralatec.traceback.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.AnyThread;
import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds events enriched with device information on a background handler thread and
 * hands the result to an {@link EventListener}.
 */
final public class EventGenerator extends DeviceInfoBuilder {

    public static abstract interface EventListener {

        /**
         * Called when an event has been generated.
         *
         * @param newEvent generated event json
         */
        void onEventGenerated(JSONObject newEvent);
    }

    private Handler worker;

    private int sessionId;
    private String installId;

    int sequenceNumber;
    int eventCount;

    EventGenerator(Context context, ConfigFlags configFlags, int sessionId, String installId) {
        super(context, configFlags);

        this.sessionId = sessionId;
        this.sequenceNumber = 0;
        this.eventCount = 1;
        this.installId = installId;

        HandlerThread handlerThread = new HandlerThread(
                decodeString('\u0000', 0, 23).intern());
        handlerThread.start();

        worker = new Handler(handlerThread.getLooper());
    }

    public synchronized void sendEvent(
            final String type,
            final JSONObject dataJson,
            final JSONObject options,
            final boolean addInfo,
            final EventListener listener) {
        worker.post(new SafeRunnable() {
			@Override
			public void safeRun() throws Exception {

				if (type.equals(decodeEventString(-55, 1354084155, (short) 0, (byte) 0, 551909650).intern())) {
					sequenceNumber++;
				}

                int eventCountCopy = eventCount++;
                JSONObject eventData = JsonUtils.copy(dataJson);

                eventData.put(decodeEventString(-55, 1354084149, (short) 0, (byte) 0, 551909663).intern(), type);
                eventData.put(decodeEventString(-55, 1354084140, (short) 0, (byte) 0, 551909667).intern()
																,eventCountCopy);

                String source = decodeEventString(-55, 1354084155, (short) 0, (byte) 0, 551909669).intern();

                if (options != null) {
                    source = options.optString(EventKeys.SOURCE);

					eventData.put(EventKeys.SOURCE_INFO, options.optString(EventKeys.SOURCE_INFO, null));
                }

                if (TextUtils.isEmpty(source)) {
                    source = decodeEventString(-55, 1354084149, (short) 0, (byte) 0, 551909678).intern();
                }

                eventData.put(EventKeys.CURRENT_SOURCE, source);
                if (!eventData.has(EventKeys.ORIGINAL_SOURCE)) {
                    eventData.put(EventKeys.ORIGINAL_SOURCE, source);
                }

                final JSONObject deviceInfo =
                        buildDeviceInfo(eventData, addInfo, true, type.equals(decodeEventString(-55, 1354084155, (short) 0, (byte) 0, 551909682).intern()));
                MainThreadPoster.post(new SafeRunnable() {
                    @Override
                    public void safeRun() throws Exception {
                        listener.onEventGenerated(deviceInfo);
                    }
                });
			}
		});
    }

    public void sendBatch(final JSONArray events, final boolean addInfo, final EventListener listener) {
        worker.post(new SafeRunnable() {
			@Override
			public void safeRun() throws Exception {

				final JSONObject deviceInfo = buildDeviceInfo(null, addInfo, false, false);
				try {
					deviceInfo.put(decodeBatchString("", "", '\udca1', 0, "").intern(), events);
				} catch (JSONException e) {
					LogUtils.LogError(decodeBatchString("", "", '\u687b', 0, "").intern(),
							decodeBatchString("", "", '\u0000', 0, "").intern(), e);
				}

				MainThreadPoster.post(new SafeRunnable() {
					@Override
					public void safeRun() throws Exception {
						listener.onEventGenerated(deviceInfo);
					}
				});
			}
		});
    }

    @AnyThread
    @Override
    public JSONObject buildDeviceInfo(
            JSONObject traceInfo,
            boolean addDeviceInfo,
            boolean addFrequentlyChanging,
            boolean addUid) throws JSONException {

        long currentCTime;
        long currentATime;
        synchronized (this) {
            currentCTime = TracebackUtils.getCalendarMillis();
            currentATime = TracebackUtils.getElapsedMillis();
        }
        JSONObject deviceInfo = super.buildDeviceInfo(traceInfo, addDeviceInfo,
                addFrequentlyChanging, addUid);

        try {
            long startCTime = deviceInfo.optLong(EventKeys.START_TIME);
            deviceInfo.remove(EventKeys.START_TIME);

            if (startCTime != 0) {
                // shift the elapsed time back to the reported start time
                long adjustedATime = currentATime - (currentCTime - startCTime);
                deviceInfo.put(decodeString('\u4FCE', 23, 3).intern(), currentCTime);
                deviceInfo.put(decodeString('\u0000', 26, 3).intern(), currentATime);
                currentCTime = startCTime;
                currentATime = adjustedATime;
            }

            deviceInfo.put(decodeString('\u0000', 29, 3).intern(), currentCTime);
            deviceInfo.put(decodeString('\u0000', 32, 2).intern(), currentATime);
            deviceInfo.put(decodeString('\u047E', 34, 4).intern(), installId);
            deviceInfo.put(decodeString('\u23D7', 38, 3).intern(), sessionId);
            deviceInfo.put(decodeString('\u0000', 41, 3).intern(), sequenceNumber == 0 ? 1 : sequenceNumber);
            if (addFrequentlyChanging) {
                attachDeviceInfo(deviceInfo);
            }
        } catch(JSONException e) {
            LogUtils.LogError(decodeString('\uCB9D', 44, 30).intern(),
                    decodeString('\u0000', 74, 24).intern(), e);
        }

        return deviceInfo;
    }

    private synchronized void attachDeviceInfo(JSONObject deviceInfo) {
        TouchMonitor touchMonitor = TouchMonitor.getInstance();
        ProviderConfig lastTouchProvider = touchMonitor.getLastTouch();
        JSONObject touchInfo = JsonUtils.createRecord(
                lastTouchProvider.getIndex(),
                lastTouchProvider.getCount(),
                lastTouchProvider.getStartMillis(),
                lastTouchProvider.getEndMillis());
        try {
            deviceInfo.put(decodeString('\u9F2E', 98, 9).intern(), touchInfo);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\uCB9D', 44, 30).intern(),
                    decodeString('\u0D57', 107, 30).intern(), e);
        }

    }

    // Decodes a string from the obfuscated character table.
    private static String decodeString(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (keyTable[offset + i] ^ i * keySeed ^ key);
        }
        return new String(chars);
    }

    // Decodes a string by walking the event table backwards and accumulating character deltas.
    private static String decodeEventString(int length, int first, short offset, byte mask, int index) {
        if (eventByteTable.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        int count = length + eventLengthBias;
        boolean fromTable = count == -1;
        if (fromTable) {
            if (eventByteTable == null) {
                count = (short) (eventShortTable[eventIndexBase + index] + eventLengthBias);
            } else {
                count = (byte) (eventByteTable[eventIndexBase + index] + eventLengthBias);
            }
        }
        if (count > 0) {
            int position = index + count - 2 + eventIndexBase + (fromTable ? 1 : 0);
            char current = (char) (first + eventCharBase);
            builder.append(current);
            for (int i = 1; i < count; i++) {
                if (eventByteTable != null) {
                    current += (byte) (eventByteTable[position] + offset) ^ mask;
                } else {
                    current += (short) (eventShortTable[position] + offset) ^ mask;
                }
                position--;
                builder.append(current);
            }
        }
        return builder.toString();
    }

    // Decodes a string by xoring it with a state that is mixed with the key for every character.
    private static String decodeBatchString(String seed, String key, char first, int shift, String encoded) {
        if (encoded.length() < 1) return "";
        char[] input = encoded.toCharArray();
        char[] state = seed.toCharArray().clone();
        char[] mixKey = key.toCharArray().clone();
        state[0] = (char) (first ^ state[0]);
        mixKey[2] += (char) shift;
        int length = input.length;
        char[] output = new char[length];
        for (int i = 0; i < length; i++) {
            CharMixer.mix(state, mixKey, i);
            output[i] = (char) (input[i] ^ state[(i + 3) % 4] ^ batchKey ^ batchIntMask ^ batchCharMask);
        }
        return new String(output);
    }

    private static long keySeed = -6098840699105402595L;
    private static char[] keyTable = new char[137];

    private static short[] eventShortTable;
    private static byte[] eventByteTable = {};
    private static int eventCharBase = -1354084039;
    private static int eventLengthBias = 54;
    private static int eventIndexBase = -551909650;

    private static long batchKey = 4117038380296361499L;
    private static int batchIntMask;
    private static char batchCharMask;
}
