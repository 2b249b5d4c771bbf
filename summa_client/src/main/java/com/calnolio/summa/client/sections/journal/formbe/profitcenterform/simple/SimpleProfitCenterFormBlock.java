/*
 * Keeps a block of a profit center form whose entry rows mirror the rows of a
 * SimpleProfitCenterFormBlockData, followed by one sum row that totals them. The visible row list
 * is derived: rebuildRows recreates every row object from the data. Each structural change,
 * whether it comes from the action controller or the toolbar buttons, first edits the data, then
 * rebuilds, then tells the form its block structure changed. The entry rows take the indices from
 * 0, and the sum row is always at getRowCount() - 1.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.simple;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.AbstractFormBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.AbstractProfitCenterFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context.ProfitCenterFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows.ProfitCenterFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.SimpleProfitCenterFormBlockData;

import java.util.ArrayList;
import java.util.List;

/**
 * Profit center form block consisting of editable entry rows followed by a sum row.
 */
public class SimpleProfitCenterFormBlock extends AbstractProfitCenterFormBlock {
	
	private SimpleProfitCenterFormBlockData data;
	/**
	 * Holds the entry rows in data order plus the trailing sum row; only rebuildRows fills it, so
	 * it lags behind the data until the next rebuild.
	 */
	private List<ProfitCenterFormBlockRow> rows = new ArrayList<ProfitCenterFormBlockRow>();
	private SimpleProfitCenterFormBlockActionController actionController;
	
	public SimpleProfitCenterFormBlock(ProfitCenterForm form, ProfitCenterFormViewContext viewContext, SimpleProfitCenterFormBlockData data) {
		super(form, viewContext);
		this.data = data;
		this.actionController = new SimpleProfitCenterFormBlockActionController();

		// Runs last because it reads data, which must already be assigned.
		rebuildRows();
	}

	public FormBlockData getData() {
		return data;
	}

	public String getTitle() {
		return data.getTitle();
	}

	public boolean setTitle(String title) {
		return data.setTitle(title);
	}

	public int getRowCount() {
		return rows.size();
	}

	public ProfitCenterFormBlockRow getRow(int index) {
		return rows.get(index);
	}

	public void updateFormButtonBarHandler(FormButtonBarHandler formButtonBarHandler) {
		ToolBarGroup group = formButtonBarHandler.getOrCreateToolBarGroup("blockToolBarGroup", true, true);
		group.add(new SimpleProfitCenterFormAddRowButton(getProfitCenterFormContext(), getForm()));
		group.add(new SimpleProfitCenterFormRemoveRowButton(getProfitCenterFormContext(), getForm()));
	}
	
	public FormBlockActionController getActionController() {
		return actionController;
	}
	
	/**
	 * New rows go directly below the given entry row. Following slots that have no value holder
	 * are reused, and their legal entity partner is cleared, up to the first occupied or missing
	 * slot; from then on every remaining object is inserted as a new row. Example: entry row at 0,
	 * row 1 empty, row 2 holding an account, two objects. The first fills row 1, and the second is
	 * inserted at index 2, which pushes the old row 2 to index 3. A null array inserts one empty
	 * row below.
	 */
	void addRowsAfter(SimpleProfitCenterFormEntryRow row, IdentifiableView[] rowViewObjects) {
		int index = data.indexOf(row.getRowData());
		if (rowViewObjects != null) {
			boolean startedAppending = false;
			for (int i = 0; i < rowViewObjects.length; i++) {
				int targetIndex = index + 1 + i;
				if (!startedAppending && data.getRowCount() > targetIndex && data.getRow(targetIndex).getValueHolder() == null) {
					// entry in an already existing row
					data.getRow(targetIndex).setValueHolder(rowViewObjects[i]);
					data.getRow(targetIndex).setLegalEntityPartner(null);
				} else {
					// add a new row
					startedAppending = true;
					data.addRow(targetIndex).setValueHolder(rowViewObjects[i]);
				}
			}
			
		} else {
			data.addRow(index + 1);
		}
		
		rebuildRows();
		getForm().blockStructureChanged();
	}
	
	void removeEntryRow(SimpleProfitCenterFormEntryRow row) {
		data.removeRow(data.indexOf(row.getRowData()));
		
		rebuildRows();
		getForm().blockStructureChanged();
	}
	
	private int countDataRows() {
		return data.getRowCount();
	}
	
	/**
	 * Position model OIDs for the financial area's general ledger are fetched again on each
	 * rebuild and handed to the sum row.
	 */
	private void rebuildRows() {
		rows.clear();

		FormViewContext viewContext = getViewContext();
		long financialAreaOID = viewContext.getFinancialArea().getGeneralLedgerOID();
		long[] posOIDs = StatisticsUtil.getAllPositionModelOIDsFor(financialAreaOID, true, true, false, true,
				viewContext.getDetailPanelContext());
		
		// Entry rows are collected in a separate list, so the sum row's iterator covers only the
		// entry rows and never the sum row itself.
		List<ProfitCenterFormBlockRow> dataRows = new ArrayList<ProfitCenterFormBlockRow>();

		for (int i = 0; i < data.getRowCount(); i++) {
			dataRows.add(new SimpleProfitCenterFormEntryRow(data.getRow(i)));
		}
		rows.addAll(dataRows);
		
		rows.add(new SimpleProfitCenterFormSumRow(new FormBlockRow.CollectionIterator(dataRows), data.getSumRowData(),
				posOIDs));
	}

	private static class SimpleProfitCenterFormAddRowButton extends AbstractFormBlockButton.AddRowButton {
		SimpleProfitCenterFormAddRowButton(FormViewContext formViewContext, AbstractBlockForm form) {
			super(formViewContext, form);
		}
		
		protected boolean isUsable(FormBlock block, FormBlockRow row, Column column, boolean partOfACustomToolBarRow, boolean partOfAContextMenuOfACustomToolBarRow) {
			// Adding is offered only from the context menu of a custom toolbar row, and only on
			// entry rows, not on the sum row.
			return partOfACustomToolBarRow && partOfAContextMenuOfACustomToolBarRow && row instanceof SimpleProfitCenterFormEntryRow;
		}
	}
	
	private static class SimpleProfitCenterFormRemoveRowButton extends AbstractFormBlockButton.RemoveRowButton {
		SimpleProfitCenterFormRemoveRowButton(FormViewContext formViewContext, AbstractBlockForm form) {
			super(formViewContext, form);
		}
		
		protected boolean isUsable(FormBlock block, FormBlockRow row, Column column, boolean partOfACustomToolBarRow, boolean partOfAContextMenuOfACustomToolBarRow) {
			// Removal is offered only while more than one data row exists, so the block always
			// keeps at least one entry row.
			return partOfACustomToolBarRow && partOfAContextMenuOfACustomToolBarRow && row instanceof SimpleProfitCenterFormEntryRow &&
					((SimpleProfitCenterFormBlock) block).countDataRows() > 1;
		}
	}
}
