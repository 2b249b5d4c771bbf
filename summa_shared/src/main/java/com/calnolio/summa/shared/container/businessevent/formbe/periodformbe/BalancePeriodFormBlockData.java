/*
 * Block for a balance adjustment, with one balance-account row and an ordered list of
 * contra-account rows that all hold scaled long values per month. createDefault builds a block
 * with a title and one empty contra row, and writes the given profit center into every row.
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

public class BalancePeriodFormBlockData extends AbstractPeriodFormBlockData {

	/**
	 * createDefault and removeEmptyRows each leave at least one row here, but the bare constructor
	 * starts with none.
	 */
	private final List<DefaultLongRowData> contraAccountRows;
	private final DefaultLongRowData balanceAccountRow;

	public static BalancePeriodFormBlockData createDefault(String title, @Nullable IdentifiableView profitCenter) {
		BalancePeriodFormBlockData balancePeriodFormBlockData = new BalancePeriodFormBlockData();
		balancePeriodFormBlockData.setTitle(title);
		balancePeriodFormBlockData.addContraAccountRow(0);
		// Runs after the contra row is added so that both it and the balance row receive the
		// profit center.
		balancePeriodFormBlockData.overwriteProfitCenter(profitCenter);
		return balancePeriodFormBlockData;
	}
	public BalancePeriodFormBlockData() {
		contraAccountRows = new ArrayList<>();
		balanceAccountRow = new DefaultLongRowData();
	}

	@Override
	public Data getTypeName() {
		return UIText.DE("Bilanzanpassung");
	}

	@Override
	public HelpID getFormHelpIDForAccountingAreaTreeDataNode(FinancialAreaTreeDataNode accountingAreaTreeDataNode) {
		return chooseHelpID(HelpID.create("NewConsolidationAccountingAreaBalancePeriodForm"),
				HelpID.create("NewAccountingAreaBalancePeriodForm"), accountingAreaTreeDataNode);
	}

	public DefaultLongRowData getBalanceAccountRowData() {
		return balanceAccountRow;
	}

	public int getContraAccountRowCount() {
		return contraAccountRows.size();
	}

	public DefaultLongRowData getContraAccountRow(int index) {
		return contraAccountRows.get(index);
	}

	public int indexOfContraAccount(DefaultLongRowData contraAccount) {
		return contraAccountRows.indexOf(contraAccount);
	}

	/**
	 * Inserts at index and shifts later rows up one position. The index must be between 0 and the
	 * current count.
	 */
	public DefaultLongRowData addContraAccountRow(int index) {
		DefaultLongRowData contraAccount = new DefaultLongRowData();
		contraAccountRows.add(index, contraAccount);
		return contraAccount;
	}

	public void removeContraAccountRow(int index) {
		contraAccountRows.remove(index);
	}

	@Override
	public Set<ParameterData> getParameterDataFromRows() {
		// ParameterData does not override equals, so the set keeps one entry per row object.
		Set<ParameterData> result = new HashSet<>();
		for (DefaultLongRowData rowData : contraAccountRows) {
			result.add(rowData.getParameterData());
		}
		result.add(balanceAccountRow.getParameterData());
		return result;
	}

	@Override
	public int checkFor(FormValueContext formValueContext, MonthRange previousTimeLevelRange, MonthRange newTimeLevelRange,
			boolean removeUnspecifiedProfitCenters, boolean clearAllValues) {
		boolean changed = false;
		// Each row's checkFor runs before ||, so every row is cleaned even after a change is
		// found. This block never reports INVALID.
		for (DefaultLongRowData rowData : contraAccountRows) {
			changed = rowData.checkFor(newTimeLevelRange, removeUnspecifiedProfitCenters, clearAllValues) || changed;
		}

		changed = balanceAccountRow.checkFor(newTimeLevelRange, removeUnspecifiedProfitCenters, clearAllValues) || changed;

		return changed ? CHANGED : UNCHANGED;
	}

	@Override
	public void removeEmptyRows() {
		Iterator<DefaultLongRowData> iterator = contraAccountRows.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().isEmpty())
				iterator.remove();
		}
		if (contraAccountRows.isEmpty()) {
			addContraAccountRow(0);
		}
	}

	@Override
	public String getFormBlockClassName() {
		// The class names are fixed strings, so renaming or moving the named classes means
		// updating them here.
		return "com.calnolio.summa.client.sections.journal.formbe.periodform.balance.BalancePeriodFormBlock";
	}

	@Override
	public String getPersistentDataClassName() {
		return "com.calnolio.summa.database.model.businessevent.form.BalancePersistentPeriodFormBlockData";
	}
}
