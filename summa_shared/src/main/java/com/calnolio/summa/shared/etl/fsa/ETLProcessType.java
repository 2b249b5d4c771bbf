/*
 * Lists the two ways a data import process can be provided, each with a fixed German description.
 * toString renders that description through DisplayDataFormatContextManager, so the shown text
 * depends on the current display format context.
 */
package com.calnolio.summa.shared.etl.fsa;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Defines the method a data import process is implemented with.
 */
public enum ETLProcessType {

	PROGRAM_ETL_IMPORT_PROCESS(UIText.DE("Bereitstellung via App")),
	DOM_ETL_IMPORT_PROCESS(UIText.DE("Bereitstellung via Skript"));

	private final UIText description;

	ETLProcessType(@NotNull UIText description) {
		this.description = description;
	}

	@NotNull
	public UIText getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// The cast makes the Data overload of toDisplayString handle the UIText.
		return DisplayDataFormatContextManager.toDisplayString((Data) description);
	}
}
