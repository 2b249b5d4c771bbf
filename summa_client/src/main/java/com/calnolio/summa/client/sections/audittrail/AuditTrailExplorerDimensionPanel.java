/*
 * Header panel of the audit trail explorer with a single time level selection field. The field's
 * selection model is built on the view configuration, its tooltip joins the label with the focus
 * shortcut text, and the same shortcut moves focus to it. activate and deactivate only forward to
 * the field.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerHeaderPanel;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class AuditTrailExplorerDimensionPanel extends AbstractExplorerHeaderPanel {
	private final TimeLevelSelectionField timeLevelField;

	public AuditTrailExplorerDimensionPanel(ClarkAppFrameViewConfig viewConfig) {
		super();

		ClarkViewConfigurationSelectionModels.TimeLevelSelectionModel timeLevelSelectionModel = new ClarkViewConfigurationSelectionModels.TimeLevelSelectionModel(
		        viewConfig, (byte) 3);
		
		timeLevelField = new TimeLevelSelectionField();
		// The global "%1 %2" pattern puts the label first and the bracketed shortcut text after
		// it.
		timeLevelField.setToolTipText(
		        (Data) UIText.textGlobal("%1 %2")
		                .param("%1", (Data) UIText.DE("Datenebene"))
		                .param("%2", LNKeyStroke.FOCUS_TIMELEVEL.getTextInBrackets())
		                .build());
		timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED, timeLevelSelectionModel);
		// Registers the same keystroke that the tooltip names, so the hint and the shortcut stay
		// in step.
		LNKeyStrokeManager.addFocusAccelerator(timeLevelField, LNKeyStroke.FOCUS_TIMELEVEL);
		
		// Runs last, after timeLevelField is assigned and configured, since addComponents places
		// that field.
		initUI();
	}

	public void activate() {
		timeLevelField.activate();
	}

	public void deactivate() {
		timeLevelField.deactivate();
	}
	
	protected void addComponents(HorizontalFormFlowLayout horizontallayout) {
		// The field is the panel's only column and is added with HORIZONTAL_FILL.
		horizontallayout.addColumn(timeLevelField, HorizontalFormFlowLayout.HORIZONTAL_FILL);		
	}
}
