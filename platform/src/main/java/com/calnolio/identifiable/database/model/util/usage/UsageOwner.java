package com.calnolio.identifiable.database.model.util.usage;

import java.util.Iterator;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * An element that other elements may use; it names the elements that might use it.
 */
public interface UsageOwner extends Identifiable {

	Iterator<? extends ElementUser> getPossibleElementUsers();
}
