package com.dralatec.traceback.internal;

/**
 * Describes an ad SDK a connector may meet: the name of its class and the class itself.
 */
public interface SdkDescriptor {
    String getClassName();

    Class getAdapterClass();
}
