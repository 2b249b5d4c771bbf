package com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * A block data for the <em>simple</em> Profit Center Form. A block of this style
 * allows entering any number of entries into a grid, with a designated row
 * denoting the sum.
 * 
 */
public class SimpleProfitCenterFormBlockData extends AbstractProfitCenterFormBlockData {

	/**
	 * The rows containing values.
	 */
	private final List<DefaultLongRowData> rows;

	/**
	 * Aggregates the rows into a summed value. [sum row]
	 */
	private final DefaultLongRowData sumRow;

	/**
	 * Creates a new block with default values.
	 * 
	 * @param title - The block's title
	 * @param profitCenterId - The profit center to pre-fill
	 * @return The block
	 */
	public static SimpleProfitCenterFormBlockData createDefault(String title, @Nullable IdentifiableView profitCenterId) {
		SimpleProfitCenterFormBlockData block = new SimpleProfitCenterFormBlockData();
		block.setTitle(title);
		// The block starts with one empty row.
		block.addRow(0);
		block.overwriteProfitCenter(profitCenterId);
		return block;
	}

	public SimpleProfitCenterFormBlockData() {
		rows = new ArrayList<DefaultLongRowData>();
		// The sum row drops zero values, like every row created by addRow.
		sumRow = new DefaultLongRowData();
	}

	/*********************************************** PUB: basic methods */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Data getTypeName() {
		return (Data) UIText.DE("Standard");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HelpID getFormHelpIDForAccountingAreaTreeDataNode(FinancialAreaTreeDataNode node) {
		// Node types other than these two get no help ID.
		if (node instanceof AccountingAreaTreeDataNode) {
			return HelpID.create("NewAccountingAreaSimpleProfitCenterForm");
		} else if (node instanceof ConsolidationAreaTreeDataNode) {
			return HelpID.create("NewConsolidationAccountingAreaSimpleProfitCenterForm");
		}

		return null;
	}

	/*********************************************** PUB: extra methods */
	public DefaultLongRowData getSumRowData() {
		return sumRow;
	}

	public int getRowCount() {
		return rows.size();
	}

	public DefaultLongRowData getRow(int index) {
		return rows.get(index);
	}

	/**
	 * Computes the index of the given row.
	 * 
	 * @param row - The row to use
	 * 
	 * @return The row's index, or <code>-1</code> iff it's not contained
	 */
	public int indexOf(DefaultLongRowData row) {
		return rows.indexOf(row);
	}

	public DefaultLongRowData addRow(int index) {
		DefaultLongRowData result = new DefaultLongRowData();
		// The index must be between 0 and the row count inclusive, otherwise add throws
		// IndexOutOfBoundsException.
		rows.add(index, result);
		return result;
	}

	/**
	 * Removes the row at the specified index.
	 * 
	 * @param index - The index to remove at
	 */
	public void removeRow(int index) {
		rows.remove(index);
	}

	@Override
	public void profitCenterRemoved(long profitCenterId) {
		// Only the entry rows are updated; the sum row keeps its values and tooltips for the
		// removed profit center.
		for (DefaultLongRowData row : rows) {
			row.removeValue(profitCenterId);
			row.setTooltip(profitCenterId, null);
		}
	}

	@Override
	public Set<ParameterData> getParameterDataFromRows() {
		// Duplicate ParameterData objects collapse in the set, and the sum row's parameters are
		// always included.
		Set<ParameterData> result = new HashSet<ParameterData>();
		for (DefaultLongRowData row : rows)
			result.add(row.getParameterData());
		result.add(sumRow.getParameterData());
		
		return result;
	}

	@Override
	public int checkFor(FormValueContext valueContext, MonthRange postingMonthRange, MonthRange validityMonthRange, boolean initialCheck, boolean onlyCheckTransient) {
		// Status is 1 normally. A transient-only check discards every row and the sum values and
		// gives 2. The sum row's tooltips and parameters survive.
		int statusForBlock = 1;
		if (onlyCheckTransient) {
			rows.clear();
			sumRow.clearValues();
			statusForBlock = 2;
		}

		// An initial check always yields 3, overriding the transient status.
		if (initialCheck) {
			statusForBlock = 3;
		}

		return statusForBlock;
	}

	/**
	 * Removes all rows whose data is empty.
	 * 
	 * @see DefaultLongRowData#isEmpty()
	 */
	@Override
	public void removeEmptyRows() {
		// Removes through the iterator so the loop does not fail with
		// ConcurrentModificationException.
		for (Iterator<DefaultLongRowData> it = rows.iterator(); it.hasNext();) {
			DefaultLongRowData rowData = it.next();
			if (rowData.isEmpty())
				it.remove();
		}

		// The block never ends up without a row here, even when every row was empty.
		if (rows.isEmpty())
			addRow(0);
	}

	/*********************************************** PUB: additional getters */
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFormBlockClassName() {
		return "com.calnolio.summa.client.sections.journal.formbe.profitcenterform.simple.SimpleProfitCenterFormBlock";
	}

	@Override
	public String getPersistentDataClassName() {
		return "com.calnolio.summa.database.model.businessevent.form.profitcenter.SimplePersistentProfitCenterFormBlockData";
	}
}
