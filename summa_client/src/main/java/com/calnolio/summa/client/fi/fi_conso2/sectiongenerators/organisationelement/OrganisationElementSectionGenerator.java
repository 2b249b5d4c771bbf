/*
 * Builds the organisation-element explorer section. After an access check, it creates a detail
 * section and wraps the unfiltered organisation-element model in a tree view model, placed under
 * an overview root. That model is then sorted, and the format, control, popup, navigation, search,
 * toolbar and detail-panel parts are installed. With an EDSContext and FC2 enabled, the
 * detail-aware model is used: it shows three columns, or only the first while the detail panel is
 * docked left or right. It re-evaluates this through a full table reset whenever the detail panel
 * changes.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement;

import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.splitpane.RotatingSplitPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.datamodel.OverviewTreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.misc.sections.OverviewTDNExplorerTreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

public class OrganisationElementSectionGenerator implements SectionGenerator {
	/**
	 * Gives relative weights of 350, 100 and 350 to the three columns, so the middle column gets
	 * the smallest share.
	 */
	private static class ColumnWeightFormatModel extends NodeFormatModel {
		private ColumnWeightFormatModel() {
			setColumnAdjustingWeight(0, 350d);
			setColumnAdjustingWeight(1, 100d);
			setColumnAdjustingWeight(2, 350d);
		}

		/**
		 * Column 0 keeps the inherited format unchanged. Every other column gets a clone with
		 * horizontal alignment 2, starting from a blank LNCellFormat when the superclass returns
		 * null. Because a clone is changed, the superclass's format object stays as it was.
		 */
		@Override public LNCellFormat getCellFormat(Object value, int columnIndex, boolean isBuilding) {
			LNCellFormat format = super.getCellFormat(value, columnIndex, isBuilding);
			if(columnIndex > 0) {
				if(format == null) {
					format = new LNCellFormat();
				}
				LNCellFormat clone = format.cloneFormat();
				clone.setHorizontalAlignment(2);
				return clone;
			} else {
				return format;
			}
		}
	}

	private static class DetailAwareTreeViewModel extends ExplorerTreeViewModel {

		public DetailAwareTreeViewModel(TreeDataModel treeDataModel, EDSContext edsContext) {
			super(treeDataModel, edsContext);

			// Both listeners call fireTreeTableTotalReset, so the table is reset, and
			// getColumnCount can give a new answer, after the detail panel is shown, hidden or
			// changes state.
			edsContext.getDefaultExplorerDetailSection().addVisibilityListener(this::fireTreeTableTotalReset);
			edsContext.getDefaultExplorerDetailSection().addDetailPanelStateListener((oldState, newState) -> fireTreeTableTotalReset());
		}

		/**
		 * The cast relies on the context being the EDSContext given to the constructor. For
		 * example, a visible panel rotated LEFT or RIGHT gives 1 column, while a hidden panel, or
		 * a visible one in any other rotation, gives 3.
		 */
		@Override public int getColumnCount() {
			DefaultExplorerDetailSection edSection = ((EDSContext) getContext()).getDefaultExplorerDetailSection();
			if(edSection.isDetailPanelVisible()
				&& (edSection.getSplitPaneState() == RotatingSplitPane.RotationState.LEFT
				|| edSection.getSplitPaneState() == RotatingSplitPane.RotationState.RIGHT)) {
				return 1;
			} else {
				return 3;
			}
		}

		/**
		 * Column 0, and any node that is not an OrganisationElementTreeDataNode, go to the
		 * superclass. Column 1 shows the workspace name of a reference's target element, and
		 * column 2 shows the booking valuation level when showsValuationLevel allows it. A
		 * non-reference node, an unresolved target OID or a column above 2 all yield null.
		 */
		@Override public Object getDataItem(Object node, int nColumn) {
			if(nColumn != 0 && node instanceof OrganisationElementTreeDataNode) {
				OrganisationElementTreeDataNode orgNode = (OrganisationElementTreeDataNode) node;

				if(nColumn == 1) {
					if(orgNode instanceof OrganisationElementReferenceTreeDataNode) {
						OrganisationElementReferenceTreeDataNode refNode = (OrganisationElementReferenceTreeDataNode) orgNode;
						final ConsolidatableElementTreeDataNode cenode = ConsolidatableElementClientUtil.getConsolidatableElement(refNode.getTargetOID());
						if(cenode != null) {
							return cenode.getConsolidatableWorkspaceType().getWorkspaceName();
						}
					}
				} else if(nColumn == 2) {
					if(showsValuationLevel(orgNode)) {
						return orgNode.getBookingValuationLevelType().toString();
					}
				}
				return null;
			} else {
				return super.getDataItem(node, nColumn);
			}
		}

		private boolean showsValuationLevel(OrganisationElementTreeDataNode node) {
			boolean show = false;

			// The double cast applies to node.getParent(), not to node. Because of &&, the parent
			// is cast and tested only when node is a reference, and then only an
			// ORGANISATION_GROUP or ORGANISATION_FOLDER parent qualifies.
			show |= node instanceof OrganisationElementReferenceTreeDataNode
				&& ConsolidatableElementMetaData.isNodeType(
					(ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) (OrganisationElementTreeDataNode) node.getParent(),
					OrganisationElementMetaData.ORGANISATION_GROUP, OrganisationElementMetaData.ORGANISATION_FOLDER);

			// Independently of the parent, the node's own type qualifies if it is one of the three
			// reference types or RESIDUAL_VALUE. Since the two results are ORed, either test alone
			// is enough.
			show |= ConsolidatableElementMetaData.isNodeType(
				(ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) node,
				OrganisationElementMetaData.CONSOLIDATION_UNIT_REFERENCE, OrganisationElementMetaData.CONSOLIDATION_UNIT_STORNO_REFERENCE,
				OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE, OrganisationElementMetaData.RESIDUAL_VALUE);

			return show;
		}
	}

	@Override public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException {
		// Runs first, so a missing permission throws InsufficientSectionAccessException before
		// anything is built. The section class must also be a ModelLocaleSectionClass, or the cast
		// in the next statement throws.
		SectionGenerators.checkImplicitSectionAccessPermissions(sectionClass.getName(),
			new SectionGenerators.PermissionChecker(SectionGenerators.PermissionChecker.PermissionsToCheck.ORGANISATION_ELEMENT_EXISTS));

		/* Organisation Explorer Detail Section instanzieren */
		DefaultExplorerDetailSection newSection = new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID()));
		newSection.setKey(sectionClass.getKey());

		/* Organisation Explorer View Model vorbereiten */
		OrganisationElementDataModel orgModel = DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel();
		ExplorerTreeViewModel treeViewModel;
		ExplorerContext explorerContext = newSection.getExplorerContext();
		// The detail-aware model needs an EDSContext for its listeners and column logic. Any other
		// context, or FC2 being disabled, falls back to the plain ExplorerTreeViewModel.
		if(explorerContext instanceof EDSContext && ConsolidatableElementClientUtil.isFC2Enabled()) {
			treeViewModel = new DetailAwareTreeViewModel(orgModel, (EDSContext) explorerContext);
		} else {
			treeViewModel = new ExplorerTreeViewModel(orgModel, explorerContext);
		}
		// The overview root node uses the ID 1452L, the same value the search provider below is
		// built with.
		OverviewTDNExplorerTreeViewModel vm =
			new OverviewTDNExplorerTreeViewModel(explorerContext, treeViewModel, new OverviewTreeDataNode(1452L, (NameData) UIName.DE("Zusammenfassung")), true);

		// The sorted wrapper becomes the explorer's view model, while the unsorted vm serves as
		// the control model and receives the popup controller.
		SortedExplorerViewModel svm = new SortedExplorerViewModel(vm);
		svm.setComparator(OrganisationElementDataModel.consolidatableComparator);
		newSection.getExplorer().setViewModel(svm);
		newSection.getExplorer().setFormatModel(new ColumnWeightFormatModel());
		newSection.getExplorer().setControlModel(vm);
		newSection.getExplorer().setRootVisiblePersistent(true);
		newSection.getExplorer().setRootVisible(false);
		vm.setUserInteractionController(new OrganisationElementMetaDataPopupController(newSection.getUIContext(), vm));

		/* Generelle Anpassungen */
		newSection.setHelpID(HelpID.create("ConsolidationHierarchySection"));
		newSection.getExplorer().setNavigationController(new ObjectIDNavigationController(newSection));
		SectionSearchProvider searchProvider = new SectionSearchProvider(newSection, new SectionSearchProvider.OIDSearchParameterProvider(1452L));
		newSection.setToolBar(new ExplorerDetailSectionToolBar(newSection, searchProvider));
		newSection.setDetailPanelController(new OrganisationElementDetailPanelController());
		newSection.setSymbol(sectionClass.getSymbol());

		return newSection;
	}

}
