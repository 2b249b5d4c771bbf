/*
 * Configures the generic data-model assignment tab for Bewertungsebenen. The constructor gives the
 * base class its title, link listener, dimension, auto-assign message and texts, with a %1
 * placeholder in the text for assigning several. Targets come from the valuation-level tree model
 * of DimensionAccess.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import java.awt.event.ActionListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment table tab whose targets are Bewertungsebenen.
 */
final class ValuationLevelAssignmentTableDPSectionTab extends DataModelAssignmentTableTab {

	ValuationLevelAssignmentTableDPSectionTab(ActionListener hyperlinkListener) {
		super(UIText.DE("Bewertungsebenen"), hyperlinkListener, Dimension.VALUATION_LEVEL, AutoAssignmentMessage.VALUATION_LEVEL,
				UIName.DE("Bewertungsebene"), UIText.DE("Bewertungsebene zuordnen"), "%1 Bewertungsebenen zuordnen");
	}

	@Override
	protected TreeDataModel getTargetDataModel() {
		return DimensionAccess.getInstance().getValuationLevelTreeDataModel();
	}

	@Override
	protected boolean isAssignableTarget(@NotNull TreeDataNode node) {
		// Any node of the model that isn't a ValuationLevelTreeDataNode is refused as a target.
		return node instanceof ValuationLevelTreeDataNode;
	}
}
