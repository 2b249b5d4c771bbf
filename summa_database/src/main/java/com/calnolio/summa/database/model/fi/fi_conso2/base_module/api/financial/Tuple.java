/*
 * Read-only access to an ordered pair of typed values.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

public interface Tuple<A, B> {

	A getA();

	B getB();
}
