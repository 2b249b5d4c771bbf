/*
 * Loads one financial view configuration from the explorer's current node into keyed model values
 * and writes the edited values back to the server. loadData fills "name", "columnConfigs" and
 * "availableAsWebReport", taking the last two from the config's getCopy result. doCommitChanges
 * rebuilds a config from those values and checks them in order: at least one visible column, then
 * the web-report rules, then the update through the servlet under this section's lock. Any failed
 * check shows an error and returns false. Write access depends on whether the config is public and
 * on a permission.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialViewServlet;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

public class FinancialViewConfigDPSectionModel extends AbstractLockDPSectionModel {


	private FinancialViewConfigNode node;

	@Override
	public void loadData() throws LoadDataException {
		// loadData sets node; getOIDsToLock, getDPSectionMode and doCommitChanges all dereference
		// it, so they depend on loadData having run first.
		node = (FinancialViewConfigNode) context.getCurrentExplorerNode();
		set("name", node.getNameData());
		FinancialViewConfig original = node.getConfig();
		FinancialViewConfig copy = original.getCopy();
		set("columnConfigs", copy.getColumnConfigs());
		set("availableAsWebReport", copy.isAvailableAsWebReport());
		// The changed flag is reset after the set calls so that filling the model on load does not
		// count as an edit.
		propHasChanged().set(false);
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	@Override
	protected Set<Long> getOIDsToLock() {
		// Only the edited configuration's object ID is locked; the same lock is passed to the
		// servlet on commit.
		return Collections.singleton(node.getObjectID());
	}

	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		// Non-public configs are always writable here, while public ones need
		// EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS. The result is then combined with the base mode from
		// super through matchDPSectionMode.
		boolean isPublicAccessible = !node.isPublic() || com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS);
		DPSectionModel.DPSectionMode security = isPublicAccessible ? DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS;
		return matchDPSectionMode(super.getDPSectionMode(), security);
	}

	@Override
	protected boolean doCommitChanges() {
		// Copies the edited collection into a new list, which then goes into the new config.
		List<AbstractFinancialViewColumnConfig> newConfigs = new ArrayList<>((Collection<AbstractFinancialViewColumnConfig>) getValue("columnConfigs"));
		try {
			// Rejects a config whose columns are all hidden, and also an empty column list,
			// because noneMatch returns true on an empty stream. For example, two columns that are
			// both invisible stop the save here.
			if (newConfigs.stream().noneMatch(AbstractFinancialViewColumnConfig::isColumnVisible)) {
				LNOptionPane.showErrorMessage(getContext().getXWindow(), UIName.DE("Fehler"), UIText.DE(
						"Die Konfiguration kann nicht gespeichert werden, da mindestens eine Spalte in den Ansichten sichtbar sein muss."));
				return false;
			}
		} catch (ServerAccessException e) {
			throw unwrapAccessException(e);
		}

		boolean availableAsWebReport = (boolean) getValue("availableAsWebReport");
		FinancialViewConfig config = new FinancialViewConfig((NameData) getValue("name"), newConfigs, availableAsWebReport);

		try {
			// The web-report rules run on the assembled config, so they see exactly the flag and
			// the columns that would be saved.
			if (!validateWebReportColumns(config)) {
				return false;
			}
		} catch (ServerAccessException e) {
			throw unwrapAccessException(e);
		}

		try {
			((FinancialViewServlet) ServletAccess.get(FinancialViewServlet.class, getLock(), true))
					.updateByContainer(node.getObjectID(), config);
			return true;
		} catch (ServerAccessException e) {
			// A server failure while saving is shown to the user and reported as an unsuccessful
			// commit instead of being thrown.
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
	}

	private boolean validateWebReportColumns(FinancialViewConfig config) {
		// Only configs marked for web reports are checked. The loop stops at the first offending
		// column, so a single error is shown even when several columns break the rules.
		if (config.isAvailableAsWebReport()) {
			for (AbstractFinancialViewColumnConfig ac : config.getColumnConfigs()) {
				if (!ac.isAllowedWebReportColumn()) {
					LNOptionPane.showErrorMessage(getContext().getXWindow(), UIName.DE("Fehler"),
							UIText.textDE("Die Konfiguration kann nicht gespeichert werden, da Spalten vom Typ '%1' nicht im WebReport verwendet werden können.")
								.param("%1", ac.getTypeName())
								.build());
					return false;
				}
				// A column may have no sparkline config, so null is checked before reading the
				// enabled flag.
				if (ac.getSparklineConfig() != null && ac.getSparklineConfig().isSparkineEnabled()) {
					LNOptionPane.showErrorMessage(getContext().getXWindow(), UIName.DE("Fehler"),
							UIText.DE("Die Konfiguration kann nicht gespeichert werden, da sie Spalten enthält, bei denen die Sparkline aktiviert ist. Sparklines können nicht in WebReports verwendet werden."));
					return false;
				}
			}
		}
		return true;
	}

	private static ServerAccessException unwrapAccessException(ServerAccessException e) {
		return e;
	}
}
