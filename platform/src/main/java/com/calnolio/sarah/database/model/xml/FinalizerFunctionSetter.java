package com.calnolio.sarah.database.model.xml;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * Sets a restored reference on an object (see XMLImportIdentifiableFunctionSetter).
 *
 * @param <T> the object that holds the reference
 */
@FunctionalInterface
public interface FinalizerFunctionSetter<T> {

	void set(T entity, Identifiable value);
}
