package com.calnolio.summa.client.fi.fi_conso2.base;

import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import java.util.List;

/**
 * Model class for general ledger selection field.
 */
@SuppressWarnings("serial")
public final class GeneralLedgerModel extends DefaultLNComboBoxModel
{
	/**
	 * Creates a new GeneralLedgerModel. Initially assigned the first ledger in the general ledgers list as selectedItem.
	 */
	public GeneralLedgerModel()
	{
		final List<WorkspaceElementTreeDataNode> ledgerList = createLedgerList();
		setItemList(ledgerList);
		// With no ledgers, the model is left without a selected item.
		if (!ledgerList.isEmpty())
		{
			// Preselects the first ledger, in the order StatisticsUtil returns them.
			setSelectedItem(ledgerList.get(0));
		}
	}

	/**
	 * Create the general ledgers list which is to be used in the general ledger selection field.
	 *
	 * @return list of general ledger nodes
	 */
	private List<WorkspaceElementTreeDataNode> createLedgerList()
	{
		return StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER);
	}
}
