package com.calnolio.sarah.database.model.tree.rql;

/**
 * A resource wrapping a model element.
 */
public interface RQLWrapper<T> {

	T getUnwrappedElement();
}
