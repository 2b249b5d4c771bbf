/*
 * Builds the journal explorer section. One booking tree delegate feeds a sortable journal tree,
 * its popup menu and its detail panel, while the toolbar and header panel are tied to the shared
 * view config. On selection and on each journal change, the section refreshes and shows an error
 * text unless a financial area is the chosen journal consolidatable.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.DefaultExplorerDetailSectionNameSupport;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;

public class JournalSection extends AbstractJournalSection {

	private JournalTreeViewModel treeViewModel;

	private JournalToolbar toolBar;

	public JournalSection(SectionGeneratorConfig generatorConfig, HelpID helpID,
			DefaultExplorerDetailSectionNameSupport nameSupport) {
		super(generatorConfig, nameSupport);

		// The same delegate instance is shared by the tree view model, the popup controller and
		// the detail panel controller, so all three act on the same loaded data.
		BookingTreeViewModel delegate = new BookingTreeViewModel(getEDSContext());
		treeViewModel = JournalTreeViewModel.createForSection(getEDSContext(), delegate);

		setExplorerViewModel(new SortedExplorerViewModel(treeViewModel));
		getExplorer().setRootVisible(false);

		getExplorer().setFormatModel(treeViewModel.createJournalFormatModel());
		getExplorer().setControlModel(treeViewModel);
		getExplorer().setExplorerHeaderPanel(
				JournalExplorerDimensionPanel
						.createWithGroupWorkspace((ClarkAppFrameViewConfig) generatorConfig.getAppFrameViewConfig()));
		getExplorer().setNavigationController(new JournalNavigationController(this));

		treeViewModel.setUserInteractionController(new BookingPopupController(getExplorerContext(), treeViewModel,
				delegate));
		setHelpID(helpID);
		setDetailPanelController(new JournalDPSectionController(delegate));

		// Kept in a field so selected can refresh the toggle and link state each time the section
		// is shown.
		toolBar = new JournalToolbar(this, (ClarkAppFrameViewConfig) getExplorerContext().getAppFrameViewConfig());
		setToolBar(toolBar);
	}

	@Override
	public void selected() {
		super.selected();
		toolBar.refreshState();
		updateErrorText();
	}

	@Override
	public void journalChanged() {
		treeViewModel.update();
		updateErrorText();
	}

	JournalTreeViewModel getTreeViewModel() {
		return treeViewModel;
	}

	private void updateErrorText() {
		ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) getEDSContext().getAppFrameViewConfig();
		ConsolidatableElementTreeDataNode consolidatable = (ConsolidatableElementTreeDataNode) viewConfig
				.getJournalConsolidatable();

		// Also taken when the consolidatable is null, since instanceof is false for null; which of
		// the two texts appears depends on the consolidation license.
		if (!(consolidatable instanceof FinancialAreaTreeDataNode)) {
			if (isConsolidationLicensed()) {
				getExplorer().setErrorText(
						UIText.DE("Bitte wählen Sie einen Buchungskreis oder Konsolidierungskreis!"));
			} else {
				getExplorer().setErrorText(UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
			}
		} else {
			getExplorer().setErrorTextEnabled(false);
		}
	}

	private boolean isConsolidationLicensed() {
		SarahAccessBridge bridge = getAccessBridge();
		boolean consolidation = bridge.getLicense().isFIConsolidation_2_Enabled();
		return consolidation;
	}

	private static SarahAccessBridge getAccessBridge() {
		// The lookup runs inside doPrivileged, so the bridge is fetched with this class's own
		// permissions rather than those of its callers.
		return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
			public SarahAccessBridge run() {
				return SarahAccessBridge.getInstance();
			}
		});
	}
}
