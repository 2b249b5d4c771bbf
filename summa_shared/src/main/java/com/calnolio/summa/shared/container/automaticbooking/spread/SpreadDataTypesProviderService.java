/*
 * Supplies the four spread data types through the DataTypesProviderService interface, in the same
 * order that Spread.getAllSpreads lists the spreads.
 */
package com.calnolio.summa.shared.container.automaticbooking.spread;

import java.util.Arrays;
import java.util.Collection;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.spi.DataTypesProviderService;

public class SpreadDataTypesProviderService implements DataTypesProviderService {

	public Collection<DataType<? extends Data>> getDataTypesToRegister() {
		return Arrays.asList(NoSpread.TYPE, InstantSpread.TYPE, LinearSpread.TYPE, DegressiveSpread.TYPE);
	}
}
