/*
 * Wraps one month's interest rate table as a time-dependent panel. The constructor builds an
 * InterestRateEditorModel on the section model and a list editor that shows it. A
 * ValueRangeSplitter in unbounded mode handles requests to add an empty row. Deactivation
 * unregisters the model's property listener, and both form panel getters lay out the same list
 * editor, the single-month variant using the embedded layout.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.summa.client.widgets.timedependenttabbedpane.TimeDependentPanel;

final class InterestRatePanel implements TimeDependentPanel {
	private final ListEditor listEditor;
	private final InterestRateEditorModel model;

	InterestRatePanel(DPSectionModel sectionModel, UIContext uiContext, Month month) {
		this.listEditor = new ListEditor();
		this.model = new InterestRateEditorModel(sectionModel, month);
		final ValueRangeSplitter splitter = new ValueRangeSplitter(this.model, uiContext, ValueRangeSplitter.ValueRangeSplitterType.UNBOUNDED);
		this.listEditor.setModel(this.model);
		this.listEditor.setPrintAvailable(false);
		this.listEditor.setAddEmptyRowHandler(splitter);
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
		this.model.prepareDestroy();
	}

	@Override
	public InnerFormPanel getDefaultFormPanel() {
		return this.createFormPanel(false);
	}

	@Override
	public InnerFormPanel getFormPanelForSingleMonthRange() {
		return this.createFormPanel(true);
	}

	@Override
	public void setUsable(boolean b) {
		// Usability is delegated to the list editor, so isUsable reflects whatever was last set
		// there.
		this.listEditor.setUsable(b);
	}

	@Override
	public boolean isUsable() {
		return this.listEditor.isUsable();
	}

	private InnerFormPanel createFormPanel(boolean singleMonth) {
		final InnerFormPanel formPanel = new InnerFormPanel();
		final VerticalFormFlowLayout layout = singleMonth ? VerticalFormFlowLayout.createEmbeddedDefault(formPanel) : VerticalFormFlowLayout.createDefault(formPanel);
		layout.addCrunchableAndFillableRow(this.listEditor, 10);
		return formPanel;
	}
}
