package com.calnolio.identifiable.database.model.util.usage;

import java.util.Set;

/**
 * An element that uses other elements (e.g. a group using a currency conversion).
 */
public interface ElementUser {

	/** The elements this one uses. */
	Set<? extends UsageOwner> getUsedObjects();
}
