package com.calnolio.lisa.applicationframe.section.detailpanel;

/**
 * A detail panel controller that decides itself whether the objects it shows may be changed.
 */
public interface WritePermissionController {

	boolean hasWritePermission();
}
