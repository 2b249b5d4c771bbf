package com.calnolio.common.dom.script.elements.properties;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.xml.LNElement;

/**
 * A variable of a script: an element holding a value, which may be kept (per user or for all
 * users) between executions.
 */
public abstract class AbstractValueElement extends ScriptElement implements ValueSourceCapable {

	public static final String VALUE_SOURCE = "valueSource";
	public static final String LOAD_AND_SAVE_VALUES = "loadAndSaveValues";
	public static final String LOAD_AND_SAVE_VALUES_PER_USER = "loadAndSaveValuesPerUser";

	protected AbstractValueElement() {
	}

	protected AbstractValueElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	@Override
	public ValueSource getValueSource() {
		String value = getProperty(VALUE_SOURCE);
		return ValueSource.Reference.name().equals(value) ? ValueSource.Reference : ValueSource.Static;
	}

	/** Whether the value is kept between executions. */
	public boolean isLoadAndSaveValues() {
		return getBooleanProperty(LOAD_AND_SAVE_VALUES, false);
	}

	/** Whether a kept value is kept for each user on his own. */
	public boolean isLoadAndSaveValuesPerUser() {
		return getBooleanProperty(LOAD_AND_SAVE_VALUES_PER_USER, false);
	}
}
