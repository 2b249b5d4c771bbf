/*
 * Exposes one count of caching points for an implementer.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

public interface AccountValueCachingPoint {

    int getCachingPointCount();

}
