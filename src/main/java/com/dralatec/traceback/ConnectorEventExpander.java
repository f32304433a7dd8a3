package com.dralatec.traceback;

/** A connector's expander of ad events, registered through IConnectorAdListener.addEventExpander. */
public interface ConnectorEventExpander {
}
