/*
 * An empty marker interface that declares no methods.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api;

public interface ConsolidatableElementWithoutChildren
{

}
