/*
 * Carries the technical posting ID of one posting into a posting-lines drill-down, next to the
 * process name, script container and data provider kept by ETLProcessContext.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class PostingLinesDrillDownProcessContext extends ETLProcessContext {
	private final String technicalPostingID;

	public PostingLinesDrillDownProcessContext(@NotNull NameData processName, 
			ScriptContainer scriptContainer,
			Object technicalPostingID_,
			DOMVariableDataProvider dataProvider) {
		
		super(processName, scriptContainer, dataProvider);
		// String.valueOf turns any object into text, so 4711 is stored as "4711" and a null ID is
		// stored as the text "null"; the field is therefore never null.
		technicalPostingID = String.valueOf(technicalPostingID_);
	}
	
	public String getTechnicalPostingID() {
		return technicalPostingID;
	}
}
