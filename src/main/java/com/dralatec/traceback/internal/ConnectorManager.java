/*
 * Keeps a set of connector objects and the agent they run under, and forwards ad events from that
 * agent to an AdEventHandler. Connector classes are built from names and instantiated on the
 * MainThreadPoster queue. Config pushes and shutdowns of connectors are posted to the agent's
 * connector handler rather than run on the calling thread. The connector list and the three maps
 * are returned by synchronized getters, and loops take a copy before iterating. Connector configs
 * and settings can be exported as JSON, and static checks test a connector's SDK and agent version
 * bounds.
 */
package com.dralatec.traceback.internal;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectorManager {
	private boolean started = false;
	/**
	 * Loops over this list copy it first, so a connector removed while the loop runs does not
	 * disturb the iteration.
	 */
	private List<IConnector> connectors = new ArrayList<IConnector>();
    private Map<String, JSONObject> connectorConfigs = new HashMap<String, JSONObject>();
    private Map<String, String> settings = new HashMap<String, String>();
    /**
     * Insertion order is kept, so stopAll stops agents in the order they were added.
     */
    private Map<String, AgentModule> agents = new LinkedHashMap<String, AgentModule>();
	AdEventHandler adEventHandler;
	boolean enabled = true;
	List<String> connectorNames = new ArrayList<String>();
	/**
	 * Lookup table read by resolveConnectorNames; keys with no entry are dropped there.
	 */
	Map<String, String> connectorNameMap = new HashMap<String, String>();

	IAgent agent;

	/**
	 * Every event from the agent's ad event sender goes to the handler through the listener set
	 * here; listeners added later via addAdListener also go to that sender.
	 */
	public ConnectorManager(Context context, AdEventHandler adEventHandler, ValueLoader config,
                     SessionManager sessionManager, boolean enabled) {
		this.adEventHandler = adEventHandler;
		agent = new AgentImpl(context, config, sessionManager, adEventHandler);
		agent.getAdEventSender().setListener(new AdListener() {
            @Override
            public void onAdEvent(final AdEvent event) {
                adEventHandler.adEvent(event);
            }
        });
		this.enabled = enabled;
	}

    /**
     * setConfig runs inside the posted task on the connector handler; the list is copied inside
     * the task, so connectors added before the task runs also get the config.
     */
    public final void propagateConfig(final SessionIdHolder config) {
        agent.getConnectorHandler().post(new SafeRunnable() {
            @Override
            public void safeRun() {
                for (IConnector connector : new ArrayList<IConnector>(getConnectors())) {
                    connector.setConfig(config);
                }
            }
        });
    }

	/**
	 * Both branches hand the runnable to MainThreadPoster. Only the first call logs and sets
	 * started, and the method lock makes a concurrent second call wait until started is set.
	 */
	public final synchronized void start(final Context context, final Runnable runnable) {
		if (started) {
            MainThreadPoster.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    runnable.run();
                }
            });
			return;
		}

		LogUtils.ExtLogInfo(
                decryptString('\ue482', 91, 16).intern(),
                decryptString('\0', 107, 48).intern());

        MainThreadPoster.post(new SafeRunnable() {

            @Override
			public void safeRun() {
                runnable.run();
            }
        });

        started = true;
	}

	public final void addAdListener(AdListener adListener) {
		agent.getAdEventSender().addListener(adListener);
	}

	public final AdEventReporter getAdEventSender() {
		return agent.getAdEventSender();
	}

	/**
	 * The connector shutdowns are queued on the handler, but agent.shutdown() is called right
	 * after posting, without waiting for that task to run.
	 */
	public final synchronized void shutdown() {
		agent.getConnectorHandler().post(new SafeRunnable() {
			@Override
			public void safeRun() {
				for (final IConnector connector : new ArrayList<IConnector>(getConnectors())) {
					connector.shutdown();
				}
                getConnectors().clear();
                connectors = null;
			}
		});
		agent.shutdown();
	}

	/**
	 * Each entry is copied into one nested object stored under a single key. If put throws, the
	 * error is logged and the returned object may lack that key; an empty map still yields the key
	 * with an empty object.
	 */
	public final JSONObject toConfigJson() {
		JSONObject ret = new JSONObject();
		JSONObject configs = new JSONObject();

		try {
			for (String key : new HashSet<String>(getConnectorConfigs().keySet())) {
                configs.put(key, getConnectorConfigs().get(key));
			}
			ret.put(decryptString('\uf092', 0, 4).intern(), configs);
		} catch (JSONException e) {
			LogUtils.LogError(
                    decryptString('\0', 4, 23).intern(),
                    decryptString('\0', 27, 31).intern(),
                    e);
		}

		return ret;
	}

    public final JSONObject toSettingsJson() {
        JSONObject ret = new JSONObject();
        // This local shadows the settings field, so the map is read through getSettings() below.
        JSONObject settings = new JSONObject();

        try {
            for (String key : new HashSet<String>(getSettings().keySet())) {
                settings.put(key, getSettings().get(key));
            }
            ret.put(decryptString('\0', 58, 4).intern(), settings);
        } catch (JSONException e) {
            LogUtils.LogError(
                    decryptString('\0', 4, 23).intern(),
                    decryptString('\u3442', 62, 29).intern(),
                    e);
        }

        return ret;
    }

	/**
	 * Holds the connector version and SDK version; if a put fails, the object is returned with
	 * whatever was set before the error.
	 */
	private static JSONObject buildVersionJson(IConnector connector) {
		JSONObject version = new JSONObject();
		try {
			version.put(Constants.VERSION, connector.getConnectorVersion());
			version.put(Constants.SDK_VERSION, connector.getSdkVersion());
		} catch (JSONException e) {
			LogUtils.LogError(
                    decryptString('\0', 4, 23).intern(),
                    decryptString('\u9e30', 179, 37).intern(),
                    e);
		}
		return version;
	}

    public final void stopAll() {
        for (AgentModule agent : getAgents().values()) {
            agent.stop();
        }
    }

	final synchronized List<IConnector> getConnectors() {
		return connectors;
	}

    final synchronized Map<String, JSONObject> getConnectorConfigs() {
        return connectorConfigs;
    }

    final synchronized Map<String, String> getSettings() {
        return settings;
    }

    final synchronized Map<String, AgentModule> getAgents() {
        return agents;
    }

    // Builds each connector's class name from its name and loads it; onDone runs after all loads were queued.
    void loadConnectors(Context context, final List<IConnector> loaded, List<String> names, final Runnable onDone) {
        // The class name is the library package, a fixed segment, the lowercased name, another
        // segment and the name as given; for "Foo" both "foo" and "Foo" appear. Locale.US keeps
        // lowercasing independent of the device locale.
        for (String name : new ArrayList<String>(names)) {
            final String connectorClassName = new StringBuilder().append(DralatecTraceback.class.getPackage().getName())
                    .append(decryptString('\ueedd', 155, 14).intern()).append(name.toLowerCase(Locale.US))
                    .append(decryptString('\0', 169, 10).intern()).append(name).toString();
            MainThreadPoster.enqueue(new SafeRunnable() {
                @Override
                public void safeRun() {
                    try {
                        // newInstance needs an accessible no-arg constructor; the instance is
                        // added to the caller's list from the posted task, not from this method.
                        loaded.add((IConnector) Class.forName(connectorClassName).newInstance());
                    } catch (Exception e) {
                        // connectors whose classes cannot be loaded are skipped
                    }
                }
            });
        }
        // Enqueued after every load task, so onDone follows them if the queue runs tasks in order.
        MainThreadPoster.enqueue(new SafeRunnable() {
            @Override
            public void safeRun() {
                onDone.run();
            }
        });
    }

    // Maps each key to its connector name, skipping keys without one.
    List<String> resolveConnectorNames(List<String> keys) {
        List<String> result = new ArrayList<String>();
        for (String key : keys) {
            String value = connectorNameMap.get(key);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    void removeConnectors(List<String> names) {
        // Matches are gathered first and removed in a second loop, so the live list is never
        // changed while it is being iterated.
        List<IConnector> toRemove = new ArrayList<IConnector>();
        for (IConnector connector : new ArrayList<IConnector>(getConnectors())) {
            if (names.contains(connector.getConnectorName())) {
                toRemove.add(connector);
            }
        }
        for (final IConnector connector : toRemove) {
            LogUtils.LogDebug(decryptString('\0', 4, 23).intern(),
                    new StringBuilder().append(decryptString('\u1105', 228, 10).intern())
                    .append(connector.getConnectorDisplayName()).append(decryptString('\ucff6', 238, 10).intern()).toString());
            // Shutdown is queued on the connector handler, while removal from the list happens at
            // once on the calling thread.
            agent.getConnectorHandler().post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    connector.shutdown();
                }
            });
            getConnectors().remove(connector);
        }
    }

    /**
     * A value equal to the fixed string is accepted with no range check. Null or empty is
     * rejected. Otherwise it must not compare below the minimum or above the maximum, so if
     * comparing "2.1" with a maximum of "2.0" gives a positive result, the method returns false.
     */
    static boolean isSdkVersionSupported(IConnector connector, String sdkVersion) {
        if (!decryptString('\u37da', 216, 7).intern().equals(sdkVersion)) {
            if (TextUtils.isEmpty(sdkVersion)) {
                return false;
            }
            if (TracebackUtils.compareVersions(sdkVersion, connector.getMinSdkVersion()) < 0) {
                return false;
            }
            if (TracebackUtils.compareVersions(sdkVersion, connector.getMaxSdkVersion()) > 0) {
                return false;
            }
        }
        return true;
    }

    static boolean isAgentVersionSupported(IConnector connector) {
        // Compares a fixed built-in version with the connector's minimum and passes when the
        // built-in one is equal or higher.
        return TracebackUtils.compareVersions(decryptString('\ucba1', 223, 5).intern(), connector.getMinAgentVersion()) >= 0;
    }

    void reportConnector(Context context, String name) {
        // When the manager was built disabled, nothing is reported.
        if (!enabled) {
            return;
        }
        SdkUtils.report(context, name);
    }

    private static char[] keyChars = new char[248];
    private static long key = -8790548620966084736L;

    // Decodes a string stored in keyChars starting at offset, length chars long.
    static String decryptString(char c, int offset, int length) {
        char[] cArr = new char[length];
        for (int i = 0; i < length; i++) {
            // The index times key is a long; XOR with the stored char and c, then the cast keeps
            // only the low 16 bits. offset + length must stay within the 248 stored chars, or the
            // read throws ArrayIndexOutOfBoundsException.
            cArr[i] = (char) (keyChars[offset + i] ^ i * key ^ c);
        }
        return new String(cArr);
    }
}
