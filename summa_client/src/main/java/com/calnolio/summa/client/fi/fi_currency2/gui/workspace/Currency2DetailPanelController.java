/*
 * Chooses which detail-panel sections to show for a selected tree node in the currency module. A
 * node whose delegate class name matches one of three persistent currency types gets its single
 * matching section. Any other folder node gets the currency folder section, and every other node
 * falls back to the inherited folder-element logic. Folder editing always requires the
 * configure-currencies permission.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.CurrencyFolderDPSection;
import com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.DisplayCurrencyDPSection;
import com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.TransactionCurrencyDPSection;
import com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.currencyconversion.CurrencyConversionDPSection;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.permission.Permission;

/**
 * Detail panel controller for the 'Currency2 - Administration' module.
 *
 */
public class Currency2DetailPanelController extends FolderElementDetailPanelController {

	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object element) {
		// The element must be a TreeDataNode or null: any other type throws ClassCastException
		// here, and null yields null rather than an empty list.
		TreeDataNode node = (TreeDataNode) element;
		if (node == null) {
			return null;
		}

		// detail panel according to the node's delegate class
		if (dpSectionClassByDelegate.containsKey(node.getDelegateClass())) {
			// The delegate lookup runs before the folder check, so a mapped node gets exactly one
			// section even if it is also a FolderTreeDataNode.
			return (List<Class<? extends DPSection>>) (List) Collections.singletonList(
					dpSectionClassByDelegate.get(node.getDelegateClass())
			);
		}

		// detail panel for folders
		if (element instanceof FolderTreeDataNode) {
			List<Class<? extends DPSection>> result = new ArrayList<Class<? extends DPSection>>(1);
			result.add(CurrencyFolderDPSection.class);
			return result;
		}

		// detail panels contributed by the FolderElementDetailPanelController
		return super.getCurrentDPSectionClassList(node);
	}

	@Override
	protected Permission getFolderEditingPermission(Object folder) {
		// The folder argument is ignored, so every folder needs the same permission.
		return SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES;
	}

	// for each delegate class, specific the corresponding detail panel class
	private final Map<String, Class<? extends DPSection>> dpSectionClassByDelegate = Collections.unmodifiableMap(new HashMap<String, Class<? extends DPSection>>() {{
		// Keys are fully qualified class names compared by exact string equality. A persistent
		// class whose name no longer matches drops to the folder or inherited branch.
		put("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency", DisplayCurrencyDPSection.class);
		put("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency", TransactionCurrencyDPSection.class);
		put("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion", CurrencyConversionDPSection.class);
	}});
}
