/*
 * Shows a tree explorer whose data depends on one chosen element per dimension, stored as a
 * DimensionsDataModelGeneratorParameter key in the view config under this tree's OID. Choosing
 * elements in the header panel saves a new key through saveDataModelKey, and while the section is
 * selected a view config change for that key leads to reloadDataModel. reloadDataModel records the
 * expanded node IDs under the outgoing key, reads the key again and checks it against the header
 * panel. It then rebuilds the explorer, either with the tree for that key or with an empty
 * placeholder. Expanded node IDs are kept in memory per key, so returning to a key expands its
 * nodes again.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.MultidimensionalTreeDMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.MultidimensionalTreeSectionClass;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MultiDimensionalExplorerDetailSection extends DefaultExplorerDetailSection {
	
	// The tree's OID
	private final long treeOID;
	/**
	 * True only between selected and deselected; it gates saving the key, reloading on view config
	 * changes and the sectionSelected/sectionDeselected calls in updateExplorer.
	 */
	private boolean isSectionSelected = false;
	
	// The ID of the default root node
	private final long defaultRootNodeOID;
	
	// Info on the currently shown dimension views
	private DimensionsDataModelGeneratorParameter currentDataModelKey;
	
	// Panel for dimension selection
	private final MultidimensionalTreeHeaderPanel explorerHeaderPanel;
	
	// Explorer view model which uses the data model of above tree
	private ExplorerViewModel sortedViewModel;
	/**
	 * Non-null only while a real tree is shown; updateExplorer clears both this and
	 * sortedViewModel for the placeholder, which makes rememberExpandedNodes and
	 * restoreExpandedNodes do nothing.
	 */
	private ExpandedNodeIdsController expandedNodesController;
	
	/**
	 * Expanded node IDs per key, filled by rememberExpandedNodes; entries are only replaced and
	 * never removed, so they last as long as the section.
	 */
	private final Map<DimensionsDataModelGeneratorParameter, List<Long>> expandedNodesByKey =
			new HashMap<>();
	
	// Listeners which watch for view config changes
	private final VetoableChangeListener vetoableListener =
			event -> getDetailPanel().explorerNodeWillChange();
	
	/**
	 * Reloads on view config changes for this tree's key; it is added in selected and removed in
	 * deselected.
	 */
	private final PropertyChangeListener propertyListener = event -> onViewConfigChanged();
	
	public MultiDimensionalExplorerDetailSection(
			SectionGeneratorConfig generatorConfig,
			MultidimensionalTreeSectionClass mtsc) {
		
		// The locale name support, the detail panel controller and treeOID all refer to the same
		// tree OID from the section class.
		super(generatorConfig, true, true, new ModelLocaleNameSupport(mtsc.getTreeOID()));
		
		this.defaultRootNodeOID = mtsc.getDefaultRootNodeOID();
		this.explorerHeaderPanel = new MultidimensionalTreeHeaderPanel(mtsc);
		this.treeOID = mtsc.getTreeOID();
		
		setKey(mtsc.getKey());
		setSymbol(mtsc.getSymbol());
		
		getExplorer().setExplorerHeaderPanel(explorerHeaderPanel);
		getExplorer().setFormatModel(new NodeFormatModel());
		
		setDetailPanelController(new TreeSectionDetailPanelController(mtsc.getTreeOID()));
		setToolBar(new ExplorerDetailSectionToolBar(this));
		
		// A new header selection is written to the view config and does not rebuild the explorer
		// directly.
		explorerHeaderPanel.addSelectionListener2((oldSelection, newSelection) -> saveDataModelKey());
		
		getExplorer().setNavigationController(new MultidimensionalNavigationController(this));
		
	}
	
	
	@Override
	public void selected() {
		
		// Runs while isSectionSelected is still false, so during this reload updateExplorer skips
		// the sectionDeselected/sectionSelected calls and saveDataModelKey writes nothing; the
		// listeners are registered only afterwards.
		reloadDataModel();
		isSectionSelected = true;
		registerListeners();
		
		super.selected();
	}
	
	@Override
	public void deselected() {
		
		// The flag is cleared before unregistering, so a change that arrives in between no longer
		// reloads.
		isSectionSelected = false;
		unregisterListeners();
		
		super.deselected();
	}
	
	/**
	 * Null until the first reload; after that, the key last read from the view config, which is
	 * kept even when the placeholder is shown.
	 */
	public DimensionsDataModelGeneratorParameter dataModelKey() {
		return currentDataModelKey;
	}
	
	Map<TreeDimension, IdentifiableView> getDimensionViews() {
		return explorerHeaderPanel.getSelection2();
	}
	
	/**
	 * Asks the header panel whether it matches the given views; reloadDataModel shows the
	 * placeholder tree when it does not.
	 */
	boolean trySetDimensionViews(@NotNull Map<TreeDimension, IdentifiableView> dimensionViews) {
		return explorerHeaderPanel.matchesSelection(dimensionViews);
	}
	
	boolean isDefaultRoot(IdentifiableView node) {
		return node.getObjectID() == defaultRootNodeOID;
	}
	
	private void registerListeners() {

		// Both listeners are bound to the view config key derived from treeOID, the same tree the
		// data model key is saved and loaded for.
		getViewConfig().getVetoableChangeFacade().addVetoableChangeListener(
                MultidimensionalViewConfigHelper.getMultidimensionalViewConfigKey(treeOID), vetoableListener);
        getViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                MultidimensionalViewConfigHelper.getMultidimensionalViewConfigKey(treeOID), propertyListener);
		
	}
	
	private void unregisterListeners() {
		
		getViewConfig().getVetoableChangeFacade().removeVetoableChangeListener(
                MultidimensionalViewConfigHelper.getMultidimensionalViewConfigKey(treeOID), vetoableListener);
        getViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                MultidimensionalViewConfigHelper.getMultidimensionalViewConfigKey(treeOID), propertyListener);
		
	}
	
	private void onViewConfigChanged() {
		
		if(isSectionSelected) {
			reloadDataModel();
		}
	}
	
	private void reloadDataModel() {
		
		// Must run before the new key is read, because it stores the expanded IDs under the key
		// that is still current.
		rememberExpandedNodes();
		currentDataModelKey = MultidimensionalViewConfigHelper.loadDataModeKeyFromViewConfig(treeOID, getViewConfig());
		
		Map<TreeDimension, IdentifiableView> dimensionViews = resolveDimensionViews(currentDataModelKey);
		boolean matches = trySetDimensionViews(dimensionViews);
		if(!matches) {
			updateExplorer(null);
		} else {
			updateExplorer(currentDataModelKey);
			restoreExpandedNodes(currentDataModelKey);
		}
	}
	
	/**
	 * All or nothing: a null key gives an empty map, and if the element OID of any dimension
	 * cannot be found as a view, the whole result is an empty map.
	 */
	private Map<TreeDimension, IdentifiableView> resolveDimensionViews(DimensionsDataModelGeneratorParameter key){
		Map<TreeDimension, IdentifiableView> map = new HashMap<>();

		if (key != null) {
			Set<TreeDimension> dimensions = key.getDimensions();
			for (TreeDimension dimension : dimensions) {
				long elementOid = key.getDimensionElement(dimension);
				IdentifiableView view = TreeDimensionUtils.get(dimension).findIdentifiableView(elementOid);
				if(view == null) {
					return Collections.emptyMap();
				}
				map.put(dimension, view);
			}
		}

		return map;
	}
	
	/**
	 * Saves the current selection in the dimension selection field to the view config.
	 */
	private void saveDataModelKey() {

		// Nothing is saved while the section is deselected, or when the header panel returns no
		// key.
		if(isSectionSelected) {
			DimensionsDataModelGeneratorParameter key = explorerHeaderPanel.createParameter();
			if(key != null) {
				MultidimensionalViewConfigHelper.saveDataModelKeyToViewConfig(treeOID, key, getViewConfig());
			}
		}
		
	}
	
	private void restoreExpandedNodes(DimensionsDataModelGeneratorParameter key) {
		// Skipped when no real tree is shown, or when no IDs were recorded for this key yet, as on
		// the first visit of a key.
		if (expandedNodesController != null && key != null) {
			List<Long> nodes = expandedNodesByKey.get(key);
			if (nodes != null) {
				expandedNodesController.expandNodes(key, nodes, sortedViewModel);
			}
		}
	}
	
	private void rememberExpandedNodes() {
		if (expandedNodesController != null && currentDataModelKey != null) {
			List<Long> nodes = expandedNodesController.getExpandedNodeIds();
			expandedNodesByKey.put(currentDataModelKey, nodes);
		}
	}
	
	private void updateExplorer(DimensionsDataModelGeneratorParameter key) {

		// The outgoing sorted model is told it is deselected before it is replaced, and the new
		// one is selected at the end; the placeholder has no sorted model and gets neither call.
		if(isSectionSelected && sortedViewModel != null) {
			sortedViewModel.sectionDeselected();
		}
		
		if (key == null) {

			// Placeholder: a one-node tree plus an error text; sortedViewModel and
			// expandedNodesController are cleared so that later remember and restore calls skip
			// it.
			TreeDataModel.WithoutListener dataModel = new TreeDataModel.WithoutListener(
					new TreeDataNode(Name.valueOf("Empty"), null));
			ExplorerTreeViewModel treeModel = new ExplorerTreeViewModel(dataModel, getExplorerContext());
			getExplorer().setViewModel(treeModel);
			getExplorer().setControlModel(treeModel);
			getExplorer().setErrorText(UIText.DE("Bitte wählen Sie alle Dimensionen!"));

			sortedViewModel = null;
			expandedNodesController = null;

		} else {
			
			// The tree data for the key comes from DataModelAccess; the explorer displays it
			// through a sorting wrapper, while the control model stays the unsorted tree model.
			TreeDataModel dataModel = DataModelAccess.get(MultidimensionalTreeDMG.class, key);
			
			ExplorerTreeViewModel treeModel = new ExplorerTreeViewModel(dataModel, getExplorerContext());
			sortedViewModel = new SortedExplorerViewModel(treeModel);
			getExplorer().setViewModel(sortedViewModel);
			getExplorer().setControlModel(treeModel);
			getExplorer().setErrorTextEnabled(false);
			
			
			// A fresh controller for each new tree, attached to the tree model; reloadDataModel
			// passes it to restoreExpandedNodes right after this method returns.
			expandedNodesController = new ExpandedNodeIdsController(getExplorer().getTreeTable());
			treeModel.setExpandedNodesController(expandedNodesController);
			
			// The popup controller gets the key's object ID and this tree's default root OID.
			treeModel.setUserInteractionController(new MultidimensionalTreeSectionPopupController(treeModel,
					getExplorerContext(), key.getObjectID(), this, defaultRootNodeOID));
			
		}
		
		if(isSectionSelected && sortedViewModel != null) {
			sortedViewModel.sectionSelected();
		}
		
	}
	
	private ClarkAppFrameViewConfig getViewConfig() {
        // The cast requires the explorer context to hold a ClarkAppFrameViewConfig; any other type
        // throws ClassCastException.
        return (ClarkAppFrameViewConfig) getExplorerContext().getAppFrameViewConfig();
    }
	
	// Remembers and restores expanded nodes by their object IDs.
	private final static class ExpandedNodeIdsController extends LNExpandedNodesController {

		ExpandedNodeIdsController(@NotNull LNTreeTable treeTable) {
			super(treeTable);
		}

		/**
		 * Collects the object ID at the end of each expanded path, skipping leaves that are not
		 * TreeDataNodes and keeping each ID once in first-seen order; for IDs 5, 7, 5 the result
		 * is [5, 7].
		 */
		@NotNull
		List<Long> getExpandedNodeIds() {

			List<Long> result = new ArrayList<>();
			TreePath[] paths = getExpandedNodes();
			for (TreePath path : paths) {
				Object leaf = path.getLastPathComponent();
				if(leaf instanceof TreeDataNode) {
					Long nodeId = ((TreeDataNode) leaf).getObjectID();
					if (!result.contains(nodeId)) {
						result.add(nodeId);
					}
				}
			}
			return result;
		}

		/**
		 * Looks up each saved ID in the current sorted tree and expands all found paths in one
		 * call; IDs that are no longer in the tree are dropped.
		 */
		void expandNodes(@NotNull DimensionsDataModelGeneratorParameter key, @NotNull List<Long> nodeIds,
				@NotNull ExplorerViewModel sortedViewModel) {

			List<TreePath> expandedNodes = new ArrayList<>(nodeIds.size());

			for (Long id : nodeIds) {
				// The root is read from the sorted view model so the paths match what the explorer
				// displays.
				TreeDataNode root = (TreeDataNode) sortedViewModel.getRoot();
				TreeDataNode node = findNodeById(root, id);
				if (node != null) {
					TreePath path = sortedViewModel.getPath(node);
					if (path != null) {
						expandedNodes.add(path);
					}
				}
			}

			setExpandedNodes(expandedNodes.toArray(new TreePath[expandedNodes.size()]));
		}

		/**
		 * Depth-first search, parent before children, returning the first node with the ID. In a
		 * tree 1 → (2 → 3), 4, a search for 3 visits 1, 2 and 3 and never reaches 4; a null root
		 * gives null.
		 */
		@Nullable
		private TreeDataNode findNodeById(TreeDataNode root, long id) {

			if (root == null) {
				return null;
			}
			if (root.getObjectID() == id) {
				return root;
			}
			for (TreeDataNode child : root.getChildren()) {
				TreeDataNode node = findNodeById(child, id);
				if(node != null) {
					return node;
				}
			}
			return null;
		}
	}
}
