package com.calnolio.identifiable.database.model;

import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;

import ln.base_data.text.NameData;

/**
 * An element the client can navigate to.
 */
public interface Navigatable extends Identifiable {

	InternalNavigationPoint createNavigationPoint() throws NavigationException;

	/** The name shown for the element in the user's model language. */
	default NameData getModelLocaleName() {
		return getNameData();
	}
}
