package com.dralatec.traceback;

/**
 * An {@link IAdListener} for ads shown in views: the object is the ad's View and the owner its Activity, passed as
 * Object (implementations cast them).
 */
public interface IViewAdListener extends IAdListener<Object, Object> {
}
