package com.dralatec.traceback;

/** A connector's filter for the views its view-ad handler watches; handed on to the handler as it is. */
public interface ViewFilter {
}
