/*
 * Builds the explorer-plus-detail section that lists financial view configurations as a tree and
 * opens FinancialViewConfigDPSection for a selected configuration node. generate feeds a tree data
 * model through an explorer tree view model and a sorted view model into the explorer. It also
 * installs a detail panel controller that picks the detail sections and the editing permission.
 * show wraps a section from createSection in an OK/Cancel dialog and sizes it and its divider from
 * the app frame's view config. It registers the dialog with the UI container, and on close writes
 * changed bounds and divider location back to that config.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.DefaultSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.UILocaleNameSupport;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialViewServlet;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public class FinancialViewConfigSectionGenerator implements SectionGenerator {

	@Override
	public Section generate(final SectionGeneratorConfig config, final SectionClass clazz) {

		final DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, new UILocaleNameSupport(clazz.getName()));
		section.setKey(clazz.getKey());
		section.setSymbol(clazz.getSymbol());
		// The data model is fetched by its generator class. The explorer displays the sorted model
		// wrapped around the tree view model, while the unsorted tree view model is set as the
		// control model.
		final TreeDataModel model = (TreeDataModel) DataModelAccess.get(FinancialViewConfigDMG.class);
		final ExplorerTreeViewModel modelTree = new ExplorerTreeViewModel(model, section.getExplorerContext());
		final SortedExplorerViewModel modelSorted = new SortedExplorerViewModel(modelTree);

		section.getExplorer().setFormatModel(new NodeFormatModel());
		section.getExplorer().setViewModel(modelSorted);
		section.getExplorer().setControlModel(modelTree);
		// Expands up to 100 levels and hides the root, so its children appear as the top rows.
		section.getExplorer().showLevels(100);
		section.getExplorer().setRootVisible(false);

		section.setHelpID(HelpID.create("FinancialViewConfigSection"));
		section.setDetailPanelController(new DetailPanelController2());

		// The interaction controller is attached to modelTree, the same object the explorer uses
		// as its control model.
		modelTree.setUserInteractionController(new ViewConfigTreeController(modelTree, section.getUIContext()));

		return section;
	}

	public static void show(@NotNull UIContext context) {
		final UIContainer uiContainer = context.getUiContainer();
		// The cast view config supplies the stored dialog size and divider location and receives
		// the new values on close.
		final ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig)uiContainer.getAppFrameViewConfig();
		final DefaultExplorerDetailSection section = createSection(uiContainer, appFrameViewConfig);

		final Rectangle viewConfigDialogBounds = appFrameViewConfig.getFinancialViewConfigDialogBounds();
		DefaultExplorerDetailSectionDialogCreator dialogCreator = DefaultExplorerDetailSectionDialogCreator.newBuilder(context.getUiContainer().getXWindow(), context,
				UIText.DE("Ansichten"))
				.setSection(section)
				.disableCancelOnEscape()
				.okayButtonNotDefaultCapable()
				.cancelButtonText(UIText.DE("Abbrechen"))
				.setOKButtonText(UIText.DE("OK"))
				.setPreferredSize(viewConfigDialogBounds.width, viewConfigDialogBounds.height)
				.onClose(() -> {
					// The close handler reads the dialog back from the UI container, where it is
					// registered below before being shown; if none is present, the bounds are not
					// saved. Bounds are written only when they differ from the stored ones.
					uiContainer.getFinancialConfigDialog().ifPresent(dialog -> {
						if (!appFrameViewConfig.getFinancialViewConfigDialogBounds().equals(dialog.getBounds())) {
							appFrameViewConfig.setFinancialViewConfigDialogBounds(dialog.getBounds());
						}
					});
					// The divider location is written back only when it has moved.
					if (appFrameViewConfig.getFinancialViewConfigDialogSplitpaneLocation() != section.getDividerLocation()) {
						appFrameViewConfig.setFinancialViewConfigDialogSplitpaneLocation(section.getDividerLocation());
					}
				})
				.create();
		uiContainer.setFinancialConfigDialog(dialogCreator);
		dialogCreator.showDialog();
	}

	private static DefaultExplorerDetailSection createSection(UIContainer uiContainer, ClarkAppFrameViewConfig appFrameViewConfig) {
		// Goes through generate with a fixed section class key and name, so the dialog gets the
		// same explorer wiring and detail controller as any generated section.
		final DefaultExplorerDetailSection section = (DefaultExplorerDetailSection) new FinancialViewConfigSectionGenerator().generate(
				new SectionGeneratorConfig(uiContainer.getXWindow(), uiContainer, appFrameViewConfig),
				new DefaultSectionClass("finacialviewconfig", UIName.DE("Ansichten"), null, Symbol.NIL, null));

		// The divider is restored from the stored location before the node is selected.
		section.setDividerLocation(appFrameViewConfig.getFinancialViewConfigDialogSplitpaneLocation());

		IdentifiableView currentNode = appFrameViewConfig.getFinancialViewConfig();
		// The stored view config is preselected in the explorer unless its object ID is -2, in
		// which case no node is selected.
		if (currentNode.getObjectID() != -2) {
			section.getExplorer().setCurrentExplorerNode(section.getExplorer().getTreePath(currentNode), 0);
		}
		// The dialog's detail panel cannot be closed by the user.
		section.setCloseDetailPanelAvailable(false);
		return section;
	}

	/**
	 * Decides, per explorer node, which permission editing needs and which detail sections to
	 * show.
	 */
	private static class DetailPanelController2 extends FolderElementDetailPanelController {

		@Override
		protected Permission getFolderEditingPermission(@NotNull Object adaption) {
			try {
				// Asks the server whether the config is public. Public configs require
				// EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS, and others return null for no permission.
				// The adaption is cast to IdentifiableView to get its ID.
				if (((FinancialViewServlet) ServletAccess.get(FinancialViewServlet.class)).readIsPublic(((IdentifiableView) adaption).getObjectID())) {
					return SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS;
				}else{
					return null;
				}
			} catch (ServerAccessException e) {
				// A failed read is shown without an owner window; the config counts as public.
				ServerAccessUIUtil.showErrorMessage(null, e);
				return SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS;
			}
		}

		@Override
		public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object explorerNode) {
			// No selection yields no detail sections, and configuration nodes get
			// FinancialViewConfigDPSection. Every other node type is left to the folder
			// controller.
			if (explorerNode == null) {
				return Collections.emptyList();
			} else if (explorerNode instanceof FinancialViewConfigNode) {
				return Collections.singletonList(FinancialViewConfigDPSection.class);
			}
			return super.getCurrentDPSectionClassList(explorerNode);
		}
	}
}
