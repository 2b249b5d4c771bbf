package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

/**
 *  Instances of classes implementing this interface can trigger the build up of a value cache.
 */
public interface ValueCachingActivatable extends FinancialValueHolder {

	/**
	 * Activates the build up of caches that can speed up the calculation of values of this instance.
	 */
	void activateValueCaching();

	/**
	 * Returns true, if the fully featured caching feature (see {@link ValueCachingActivatable#activateValueCaching()}) is not possible but only a partial functionality is
	 * available.
	 *
	 * @return true, if partial caching is activated.
	 */
	default boolean isPartialValueCachingActivated() { return false; }
}
