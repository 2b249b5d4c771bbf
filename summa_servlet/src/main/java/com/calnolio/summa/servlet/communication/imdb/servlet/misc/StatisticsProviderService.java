package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import java.util.Map;

import ln.base_lang.MultipleInstancesAllowedService;

/**
 * More than one implementation may be present at once, and each contributes its own key-value
 * pairs.
 */
public interface StatisticsProviderService extends MultipleInstancesAllowedService {

	/**
	 * create and map values to append to statistics, key-value pairs
	 *
	 * @return key-value map containing values for statistics
	 */
	Map<String, Object> generateStatistics();

}
