/*
 * Keeps the data of a period form block made of a list of long-valued rows plus one fixed sum row.
 * Callers edit rows by index and then call checkFor to revalidate every row for a new period, and
 * removeEmptyRows to prune rows while keeping at least one. getParameterDataFromRows gathers the
 * parameter data of the rows and the sum row together.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class SimplePeriodFormBlockData extends AbstractPeriodFormBlockData {
	private final List<DefaultLongRowData> rows = new ArrayList<DefaultLongRowData>();
	/**
	 * Created once and never replaced, so getSumRowData returns this same instance every time and
	 * edits made through it change the block directly.
	 */
	private final DefaultLongRowData sumRow = new DefaultLongRowData();

	public static SimplePeriodFormBlockData createDefault(String title, @Nullable IdentifiableView profitCenterView) {
		SimplePeriodFormBlockData data = new SimplePeriodFormBlockData();
		data.setTitle(title);
		data.addRow(0);
		data.overwriteProfitCenter(profitCenterView);
		return data;
	}

	@Override
	public Data getTypeName() {
		return UIText.DE("Standard");
	}

	@Override
	public HelpID getFormHelpIDForAccountingAreaTreeDataNode(FinancialAreaTreeDataNode node) {
		return chooseHelpID(HelpID.create("NewConsolidationAccountingAreaSimplePeriodForm"), HelpID.create("NewAccountingAreaSimplePeriodForm"), node);
	}
	
	
	public DefaultLongRowData getSumRowData() {
		return sumRow;
	}

	public int getRowCount() {
		return rows.size();
	}
	
	public DefaultLongRowData getRow(int index) {
		return rows.get(index);
	}
	
	public int indexOf(DefaultLongRowData row) {
		return rows.indexOf(row);
	}
	
	/**
	 * index may run from 0 to getRowCount(), and the new row goes in before the row now at that
	 * position; outside that range ArrayList throws IndexOutOfBoundsException.
	 */
	public DefaultLongRowData addRow(int index) {
		DefaultLongRowData rowData = new DefaultLongRowData();
		rows.add(index, rowData);
		return rowData;
	}

	public void removeRow(int index) {
		rows.remove(index);
	}
	
	@Override
	public Set<FormBlockData.ParameterData> getParameterDataFromRows() {
		// A HashSet, so equal parameter data from several rows are kept only once; the sum row's
		// entry is added last.
		Set<FormBlockData.ParameterData> parameterData = new HashSet<FormBlockData.ParameterData>();
		for (DefaultLongRowData row : rows) {
			parameterData.add(row.getParameterData());
		}
		parameterData.add(sumRow.getParameterData());
		
		return parameterData;
	}

    @Override
	public int checkFor(FormValueContext valueContext, MonthRange oldPeriod, MonthRange newPeriod, boolean b2b, boolean switchToUnknownProfitCenter) {
		boolean changed = false;
		for (DefaultLongRowData row : rows) {
			// The row's checkFor comes before the || so it runs on every row even after an earlier
			// row reported a change; swapped operands would short-circuit and skip the rest.
			changed = row.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;
		}
		changed = sumRow.checkFor(newPeriod, b2b, switchToUnknownProfitCenter) || changed;

		// Returns 2 if any row or the sum row reported a change, and 1 otherwise.
		return changed ? 2 : 1;
	}

    @Override
	public void removeEmptyRows() {
		Iterator<DefaultLongRowData> iterator = rows.iterator();
		while (iterator.hasNext()) {
			DefaultLongRowData row = iterator.next();
			if (row.isEmpty()) {
				iterator.remove();
			}
		}	
		
		// When every row was empty, one fresh row is put back, the same single row createDefault
		// starts with.
		if (rows.isEmpty()) {
			addRow(0);
		}
	}

    @Override
	public String getFormBlockClassName() {
		return "com.calnolio.summa.client.sections.journal.formbe.periodform.simple.SimplePeriodFormBlock";
	}

    @Override
	public String getPersistentDataClassName() {
		return "com.calnolio.summa.database.model.businessevent.form.SimplePersistentPeriodFormBlockData";
	}
}
