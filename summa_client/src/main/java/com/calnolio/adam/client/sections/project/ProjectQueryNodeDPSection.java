/*
 * Detail section for the query node that covers all projects. It has a general panel with a fixed
 * type caption and a name field, placed above a result panel that holds a table. The constructor
 * builds the layout, and initDPSection later binds the table and the name field to the model under
 * the "table" and "name" keys. The result panel is set unusable every time setUsableComponents
 * runs, whatever the argument.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

public class ProjectQueryNodeDPSection extends NonScrollingDPSection {

	private final LNLabel typeLabel = LNLabel.createCaption(UIText.DE("Typ:"));
	private final LNLabel overviewLabel = new LNLabel(UIText.DE("Übersicht über alle auf Projekte erfasste Zeiten"));
	private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
	private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
	private final FormPanel resultPanel = new FormPanel(UIText.DE("Ergebnis"), true);
	private final SimpleTableReportViewer tableViewer = new SimpleTableReportViewer();
	
	public ProjectQueryNodeDPSection(){
		buildLayout();
	}
	
	@Override
	public Class getDPSectionModelClass(){
		return DefaultDPSectionModel.class;
	}
	
	@Override
	public void initDPSection(){		
		// The table is bound to the model's "table" entry and the name field to its "name" entry.
		tableViewer.setModelAndKey(model, "table");		
		nameField.setModelAndKey(model, "name");
	}

	@Override
	public void setUsableComponents(boolean usable) {
		generalPanel.setUsable(usable);
		// The result panel ignores the usable flag and is always disabled, so the table cannot be
		// edited.
		resultPanel.setUsable(false);
	}

	@Override
	public Data getTitle() {
		return UIText.DE("Alle Projekte");
	}

	@Override
	public DetailPanelTitleComponent[] getTitleComponents() {
		// Returns a fresh array with a single ChangeEventDetailPanelTitleComponent on each call.
		return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
	}

	private void buildLayout(){
		overviewLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		FormLayout gpL = FormLayout.createDefault(generalPanel);
		// Grid column 0 holds the captions and column 1 the values; row 0 is the type and row 1 is
		// the name.
		gpL.add(0, 0, typeLabel, FormAlignment.LABEL_WEST);
		gpL.add(1, 0, overviewLabel, FormAlignment.HORIZONTAL_FILL);		
		gpL.add(0, 1, nameLabel, FormAlignment.LABEL_WEST);
		gpL.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
		// Spare width and height in the general panel go to the name field's column and row.
		gpL.addColumnToFillIfSpaceAvailable(nameField);
		gpL.addRowToFillIfSpaceAvailable(nameField);
		
		// The table fills the result panel, and its single cell row and column take all spare
		// space.
		resultPanel.add(0, 0, tableViewer, FormPanel.BOTH_FILL);
		resultPanel.addColToFillIfSpaceAvailable(0);
		resultPanel.addRowToFillIfSpaceAvailable(0);
								
		// The general panel spans the full width at the top, and the result panel takes the
		// remaining height.
		VerticalFormFlowLayout vfl = VerticalFormFlowLayout.createEmbeddedDefault(this);
		vfl.addRow(generalPanel, FormAlignment.HORIZONTAL_FILL);
		vfl.addFillableRow(resultPanel);
	}

}
