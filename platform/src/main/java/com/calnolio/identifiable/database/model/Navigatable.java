package com.calnolio.identifiable.database.model;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;

/**
 * An element the client can navigate to.
 */
public interface Navigatable {

	InternalNavigationPoint createNavigationPoint();
}
