/*
 * Configures the generic data-model assignment tab for Transaktionswährungen. The constructor
 * passes the base class its title, link listener, dimension, auto-assign message and texts, with a
 * %1 placeholder in the text for assigning several. Targets come from the currency tree model of
 * DimensionAccess.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import ln.base_util.Util;
import java.awt.event.ActionListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment table tab whose targets are Transaktionswährungen.
 */
final class TransactionCurrencyAssignmentTableDPSectionTab extends DataModelAssignmentTableTab {

	TransactionCurrencyAssignmentTableDPSectionTab(ActionListener hyperlinkListener) {
		super(UIText.DE("Transaktionswährungen"), hyperlinkListener, Dimension.TRANSACTION_CURRENCY, AutoAssignmentMessage.TRANSACTION_CURRENCY,
				UIName.DE("Transaktionswährung"), UIText.DE("Transaktionswährung zuordnen"), "%1 Transaktionswährungen zuordnen");
	}

	@Override
	protected TreeDataModel getTargetDataModel() {
		return DimensionAccess.getInstance().getCurrency2TreeDataModel();
	}

	@Override
	protected boolean isAssignableTarget(@NotNull TreeDataNode node) {
		// Decides by the delegate class name instead of a node type. The string must match
		// exactly, so renaming that persistent class leaves no node assignable.
		return Util.equals(node.getDelegateClass(),
				"com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency");
	}
}
