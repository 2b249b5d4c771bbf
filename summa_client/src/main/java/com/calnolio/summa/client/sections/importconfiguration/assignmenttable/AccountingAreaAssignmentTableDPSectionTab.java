/*
 * Assignment tab whose targets come from the accounting area data model of DimensionAccess.
 * Accounting area nodes are accepted, and so is any node without children.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import java.awt.event.ActionListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment table tab whose targets are Buchungskreise und Kostenstellen.
 */
final class AccountingAreaAssignmentTableDPSectionTab extends DataModelAssignmentTableTab {

	AccountingAreaAssignmentTableDPSectionTab(ActionListener hyperlinkListener) {
		super(UIText.DE("Buchungskreise und Kostenstellen"), hyperlinkListener, Dimension.ACCOUNTING_AREA, AutoAssignmentMessage.ACCOUNTING_AREAS,
				UIName.DE("Buchungskreis bzw. Kostenstelle"), UIText.DE("Buchungskreis bzw. Kostenstelle zuordnen"), "%1 Buchungskreise bzw. Kostenstellen zuordnen");
	}

	@Override
	protected TreeDataModel getTargetDataModel() {
		// This is the dimension's model itself, not a copy; the base class caches it on first use
		// and registers its listeners on it.
		return DimensionAccess.getInstance().getAccountingAreaDataModel();
	}

	/**
	 * An accounting area passes regardless of children, and a childless node of any type passes
	 * too; the base class still excludes the model's root.
	 */
	@Override
	protected boolean isAssignableTarget(@NotNull TreeDataNode node) {
		// accounting areas and the cost centres below them
		return node instanceof AccountingAreaTreeDataNode || node.getChildCount() == 0;
	}
}
