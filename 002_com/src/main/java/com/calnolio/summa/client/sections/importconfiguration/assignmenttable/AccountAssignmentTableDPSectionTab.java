package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import java.awt.event.ActionListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment table tab whose targets are Konten.
 */
final class AccountAssignmentTableDPSectionTab extends DataModelAssignmentTableTab {

	AccountAssignmentTableDPSectionTab(ActionListener hyperlinkListener) {
		super(UIText.DE("Konten"), hyperlinkListener, Dimension.ACCOUNT, AutoAssignmentMessage.ACCOUNTS,
				UIName.DE("Konto"), UIText.DE("Konto zuordnen"), "%1 Konten zuordnen");
	}

	@Override
	protected TreeDataModel getTargetDataModel() {
		IdentifiableView ledger = (IdentifiableView) getDpSectionModel().get("generalLedger");
		return ledger == null ? null : StatisticsUtil.getPositionModel(ledger.getObjectID());
	}

	@Override
	protected boolean isAssignableTarget(@NotNull TreeDataNode node) {
		return node instanceof AccountTreeDataNode;
	}
}
