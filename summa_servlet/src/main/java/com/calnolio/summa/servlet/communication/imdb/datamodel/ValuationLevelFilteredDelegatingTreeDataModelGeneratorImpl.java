/*
 * Filtered delegating tree generator whose inherited logic is pointed at the valuation level
 * generator through getGeneratorClass, so the filtering is applied to that generator's tree.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelFilteredDelegatingTreeDataModelGenerator;

public class ValuationLevelFilteredDelegatingTreeDataModelGeneratorImpl extends FilteredDelegatingTreeDataModelGeneratorImpl implements ValuationLevelFilteredDelegatingTreeDataModelGenerator {

	protected Class<? extends DataModelGenerator> getGeneratorClass() {
		return ValuationLevelDataModelGenerator.class;
	}

}
