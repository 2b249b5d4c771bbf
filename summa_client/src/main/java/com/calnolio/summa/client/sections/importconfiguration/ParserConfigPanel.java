/*
 * Contract for a parser's configuration UI: it takes and returns a
 * SuSaParserAssignmentTableContext, tagging incoming contexts with their source, validates its own
 * input, exposes its component and has an activate/deactivate lifecycle. The section stores the
 * returned context only after validateProperties succeeds.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.awt.Component;

import javax.swing.JComponent;

public interface ParserConfigPanel extends Usable {
	SuSaParserAssignmentTableContext getSuSaParserAssignmentTableContext();

	void initModel(DPSectionModel model);

	void setSuSaParserAssignmentTableContext(SuSaParserAssignmentTableContext context, SuSaParserAssignmentTableContextSource source);

	boolean validateProperties();

	Component getComponent();

	void requestFocus(JComponent component);

	DetailPanelContext getUIContext();

	void activate();

	void deactivate();
}
