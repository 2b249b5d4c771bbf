package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;

import java.util.HashSet;
import java.util.Set;

/**
 * A class that organizes Workspaces with their corresponding collections (accounts, positions)
 *
 */
class ExcelReportingWorkspaces
{

	/**
	 * models is a HashSet, so a position equal to one already added is stored only once.
	 */
	void addPosition(FinancialPositionModel position)
	{
		models.add(position);
	}

	void addLedger(AbstractLedger ledger)
	{
		addPosition(ledger);
	}

	/**
	 * Returns all available namespaces of found workspaces.<br>
	 * Returns duplicates only once
	 *
	 * @return String-array containing Namespaces
	 */
	String[] getNamespaces()
	{
		// Each model contributes both its position namespace and its account namespace. The set
		// keeps each namespace once, and the array follows HashSet order, not insertion order.
		Set<String> namespaces = new HashSet<>();
		models.forEach(model -> {
			namespaces.add(model.getPositionNamespace());
			namespaces.add(model.getAccountNamespace());
		});
		String[] namespaceArray = new String[namespaces.size()];
		namespaceArray = namespaces.toArray(namespaceArray);

		return namespaceArray;
	}

	private Set<FinancialPositionModel> models = new HashSet<>();
}
