/*
 * Configures the generic data-model assignment tab for Datenebenen. The constructor hands the base
 * class its title, link listener, dimension, auto-assign message, and the texts for one target and
 * for assigning several, the latter with a %1 placeholder. Targets come from the time-level data
 * model of DimensionAccess.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import java.awt.event.ActionListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Assignment table tab whose targets are Datenebenen.
 */
final class TimeLevelAssignmentTableDPSectionTab extends DataModelAssignmentTableTab {

	TimeLevelAssignmentTableDPSectionTab(ActionListener hyperlinkListener) {
		super(UIText.DE("Datenebenen"), hyperlinkListener, Dimension.TIMELEVEL, AutoAssignmentMessage.TIME_LEVEL,
				UIName.DE("Datenebene"), UIText.DE("Datenebene zuordnen"), "%1 Datenebenen zuordnen");
	}

	@Override
	protected TreeDataModel getTargetDataModel() {
		return DimensionAccess.getInstance().getTimeLevelDataModel();
	}

	@Override
	protected boolean isAssignableTarget(@NotNull TreeDataNode node) {
		// Any node of the model that isn't a TimeLevelTreeDataNode is refused as a target.
		return node instanceof TimeLevelTreeDataNode;
	}
}
