/*
 * Names TimeLevelDataModelGenerator as the generator class for the inherited filtering, delegating
 * tree generator; all other behaviour is inherited.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;

/**
 * Filtered delegating tree data model generator for time-levels.
 */
public class TimeLevelFilteredDelegatingTreeDataModelGeneratorImpl extends FilteredDelegatingTreeDataModelGeneratorImpl implements
		TimeLevelFilteredDelegatingTreeDataModelGenerator {

	/**
	 * Returns the shared interface rather than TimeLevelDataModelGeneratorImpl; this class object
	 * is all the inherited code receives.
	 */
	@Override
	protected Class<? extends DataModelGenerator> getGeneratorClass() {
		return TimeLevelDataModelGenerator.class;
	}

}
