/*
 * Extends the project detail panel with two table tabs, PauschDetails and ExpenseDetails, that
 * exist only in mode 0. In that mode the constructor creates both sub-panels and initPanel binds
 * each table viewer to the shared panel model under its own key. activate, setUsable and
 * addExpensesTabs then forward to both sub-panels. In other modes the fields stay null and each
 * hook does only the inherited work. Each tab's cell handler gives its factor columns a
 * formatted-number cell type and a FormattedNumberField editor.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.report.AbstractSimpleTableReportCellHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectPanel extends AbstractProjectPanel{

	/**
	 * Null unless mode is 0; each method that touches these fields first checks mode == 0.
	 */
	private PauschDetails pauschDetails;
	private ExpenseDetails expenseDetails;

	public ProjectPanel(){
		this(0);
	}
	
	public ProjectPanel(int mode){
		// Supplies the default model keys for the assigned users and the limited time report.
		this(mode, "assignedUsers", "limitedTimeReport");
	}
	
	public ProjectPanel(int mode, String usersKey, String timeReportKey){
		super(mode, usersKey, timeReportKey);
		
		// mode is read from the inherited field set by the super constructor, so the check must
		// follow that call.
		if(this.mode == 0){
			pauschDetails = new PauschDetails();
			expenseDetails = new ExpenseDetails();
		}			
	}
	
	@Override
	public void initPanel(DPSectionModel sectionModel){
		// bindModel reads the inherited model field, so the sub-panels are bound only after the
		// base initialisation has run.
		super.initPanel(sectionModel);
		
		if(mode == 0){
			pauschDetails.bindModel();
			expenseDetails.bindModel();
		}
	}
	
	@Override
	public void activate(){
		super.activate();
		
		if(mode == 0){
			pauschDetails.activate();
			expenseDetails.activate();
		}
	}
	
	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		
		if(mode == 0){
			pauschDetails.setUsable(usable);
			expenseDetails.setUsable(usable);
		}
	}
	
	@Override
	protected void addExpensesTabs(@NotNull DefaultLNTabbedPaneModel tabbedPaneModel){
		if(mode == 0){
			tabbedPaneModel.addTab(pauschDetails, UIText.DE("Pauschbeträge"));
			tabbedPaneModel.addTab(expenseDetails, UIText.DE("Spesen"));
		}
	}

	
	private static final String pauschReportKey = "pauschReport";
	/**
	 * An inner class rather than static, so bindModel can reach the enclosing panel's model.
	 */
	public class PauschDetails extends FormPanel{

		private SimpleTableReportViewer viewer;

		public PauschDetails(){
			super(false);
			viewer= new SimpleTableReportViewer();
			buildLayout();
		}

		public void activate(){
			// Each activation drops any filter or sort order the user applied to the table.
			viewer.clearFilterAndSorting();
		}

		private void buildLayout(){
			VerticalFormFlowLayout flow = VerticalFormFlowLayout.createDefault(this);
			flow.addFillableRow(viewer);
			viewer.setCellEditorHandler(new PauschCellHandler());
		}

		private void bindModel(){
			// Binds the table to the enclosing panel's model under the "pauschReport" key.
			viewer.setModelAndKey(ProjectPanel.this.model, pauschReportKey);
		}


	}

	private static final String faktTravColumn = "FAKTTRAV";
	private static final String faktKmColumn = "FAKTKM";
	private static class PauschCellHandler extends AbstractSimpleTableReportCellHandler{

		/**
		 * Called for each cell; only the FAKTTRAV and FAKTKM columns receive an editor, and all
		 * other columns get null.
		 */
		public void enhanceFormat(int i, int i1, LNCellFormat format, Object o, Object columnID){
			format.setCellEditor(createCellEditor(columnID));
		}

		/**
		 * Only the two factor columns are typed as formatted numbers; every other column gets
		 * null.
		 */
		public LNTableCellType getCellType(Object data, Object columnID){
			if(Util.equals(columnID, faktTravColumn)){
				return SimpleTableReport.CELL_TYPE_FORMATTED_NUMBER;
			}
			else if(Util.equals(columnID, faktKmColumn)){
				return SimpleTableReport.CELL_TYPE_FORMATTED_NUMBER;
			}
			return null;
		}

		/**
		 * Creates a new editor on each call, so cells do not share one field instance.
		 */
		private LNCellEditor createCellEditor(Object columnID){
			if(Util.equals(columnID, faktTravColumn)){
				return new FormattedNumberField();
			}
			else if(Util.equals(columnID, faktKmColumn)){
				return new FormattedNumberField();
			}
			return null;
		}
	}

	private static final String expenseReportKey = "expenseReport";
	/**
	 * Follows the same pattern as PauschDetails, but binds to the "expenseReport" key and uses a
	 * handler for the single FAKT column.
	 */
	public class ExpenseDetails extends FormPanel{

		private SimpleTableReportViewer viewer;

		public ExpenseDetails(){
			super(false);
			viewer = new SimpleTableReportViewer();
			buildLayout();
		}

		public void activate(){
			viewer.clearFilterAndSorting();
		}

		private void buildLayout(){
			VerticalFormFlowLayout flow = VerticalFormFlowLayout.createDefault(this);
			flow.addFillableRow(viewer);
			viewer.setCellEditorHandler(new ExpenseCellHandler());
		}

		private void bindModel(){
			viewer.setModelAndKey(ProjectPanel.this.model, expenseReportKey);
		}
	}

	private static final String faktColumn = "FAKT";
	private static class ExpenseCellHandler extends AbstractSimpleTableReportCellHandler{

		/**
		 * Only the FAKT column gets a FormattedNumberField editor; every other column gets null.
		 */
		public void enhanceFormat(int i, int i1, @NotNull LNCellFormat format, Object o, Object columnID){
			format.setCellEditor(createCellEditor(columnID));
		}

		public LNTableCellType getCellType(Object data, Object columnID){
			if(Util.equals(columnID, faktColumn)){
				return SimpleTableReport.CELL_TYPE_FORMATTED_NUMBER;
			}
			return null;
		}

		@Nullable
		private LNCellEditor createCellEditor(Object columnID){
			if(Util.equals(columnID, faktColumn)){
				return new FormattedNumberField();
			}
			return null;
		}
	}
}
