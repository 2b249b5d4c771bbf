/*
 * Serves a tree table from three pluggable supports: the node support supplies the tree structure,
 * the column support supplies column labels and settings, and the data-item support supplies cell
 * values. One relay listener turns change notices from all three into reset or data-changed
 * events. Child indices are cached per parent, and empty-row answers arrive asynchronously into a
 * concurrent map; both caches are cleared on every total-reset event. Selecting the section
 * activates the supports and subscribes to hide-elements changes, and deselecting undoes both.
 * View state is saved as persistent strings and restored by a breadth-first walk from the model
 * root that descends only through nodes recorded as traversable.
 */
package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.context.ExplorerRootChangeableContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.applicationframe.section.explorer.DynamicExplorerViewModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.ColumnLabelRow;
import com.calnolio.lisa.widgets.treetable.ExplorerVisibilityDelegateViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.VisibilityInformationNode;
import com.calnolio.lisa.widgets.treetable.VisibilityViewModelResetEvent;
import com.calnolio.lisa.widgets.util.SparkLineFormattedNumberWrapper;
import com.calnolio.lisa.widgets.util.ZeroCapableNumber;
import com.calnolio.summa.client.sections.position.columns.TrafficLightColumn;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.IsEmptyRequest;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiDimViewModel extends AbstractExplorerViewModel implements DynamicExplorerViewModel, ExplorerVisibilityDelegateViewModel {
    /**
     * Data items are compared to this constant by identity in isValid and getShowState; a match
     * yields show state 0.
     */
    public static final UIText RECEIVING = UIText.GLOBAL("...");
    public static final UIText UNDEFINED_STRING = UIText.GLOBAL("-");
    public static final UIText OK_STRING = UIText.DE("ok");

    /**
     * Keys of the view configuration map, written by storeViewConfigurationProperties and read
     * back by loadViewConfigurationProperties.
     */
    public static final String ROOT_NODE = "rootNode";
    public static final String SELECTED_NODE = "selectedNode";
    public static final String EXPANDED_NODES = "expandedNodes";
    public static final String CHILDREN_DIMENSION = "childrenDimension";
    public static final String TRAVERSABLE_NODES = "traversableNodes";

    /**
     * Maps each parent to a child-to-index map, filled by getChild and getIndexOfChild. It is
     * cleared on every total reset so that indices from an older structure are not reused.
     */
    private final Map<MultiDimNode, Map<MultiDimNode, Integer>> childIndexCache = new HashMap<>();
	private MultiDimNodeSupport nodeSupport;
	private MultiDimColumnSupport columnSupport;
	private MultiDimDataItemSupport dataItemSupport;
    protected boolean sectionSelected = false;
    /**
     * Maps each node to 0 (request pending), 1 (not empty) or 2 (empty). The request callback may
     * run off the event thread, because it posts its refresh through SwingUtilities.invokeLater,
     * so this map is concurrent.
     */
    private Map<Object, Byte> emptyRowStates = new ConcurrentHashMap<>();
    /**
     * Counts outstanding empty-row requests so that one table refresh can follow a whole batch of
     * answers.
     */
    private AtomicInteger pendingEmptyRequests = new AtomicInteger(0);

    /**
     * Any change to the hide-elements configuration forces a total reset, which also empties both
     * caches.
     */
    private PropertyChangeListener hideElementsListener = event -> {
        fireTreeTableTotalReset();
    };

    public MultiDimViewModel(MultiDimNodeSupport nodeSupport, MultiDimColumnSupport columnSupport,
                             MultiDimDataItemSupport dataItemSupport, ExplorerContext context) {
		// Starts with a null root, then takes the root from the node support; modelRoot keeps that
		// absolute root even after setRoot later narrows the view to a subtree.
		super(null, context);
		this.nodeSupport = nodeSupport;
		this.columnSupport = columnSupport;
		this.dataItemSupport = dataItemSupport;
		modelRoot = nodeSupport.getRoot();
		setRoot(modelRoot);

		// relay model changes
        ModelChangeRelay relay = new ModelChangeRelay();
        this.nodeSupport.addListener(relay);
        this.columnSupport.addListener(relay);
        this.dataItemSupport.addListener(relay);
	}

    @Override
    public void sectionSelected() {
        getContext().getAppFrameViewConfig().getPropertyChangeFacade()
                .addPropertyChangeListener("hideElementsConfiguration",
                        hideElementsListener);
        // The flag is raised before the supports are activated, and the total reset runs last so
        // the table rebuilds from freshly activated data with empty caches.
        sectionSelected = true;
        nodeSupport.activate();
        columnSupport.activate();
        dataItemSupport.activate();
        fireTreeTableTotalReset();
    }

    @Override
    public void sectionDeselected() {
        getContext().getAppFrameViewConfig().getPropertyChangeFacade()
                .removePropertyChangeListener("hideElementsConfiguration",
                        hideElementsListener);
        // Deactivation leaves the child-index and empty-row caches in place; they are dropped on
        // the next total reset, which sectionSelected fires.
        nodeSupport.deactivate();
        columnSupport.deactivate();
        dataItemSupport.deactivate();
        sectionSelected = false;
    }

    @Override
    public void setRoot(Object newRoot) {
        Object oldRoot = getRoot();
        super.setRoot(newRoot);

        // The column support is told only when the root really changes; setting the same root
        // again does nothing.
        if (!Util.equals(oldRoot, getRoot())) {
            columnSupport.viewModelChanged();
        }
    }

    public void addAppFrameViewConfigListener(PropertyChangeListener listener) {
        getContext().getAppFrameViewConfig().getPropertyChangeFacade()
                .addPropertyChangeListener("financialViewConfig", listener);
    }

    public void removeAppFrameViewConfigListener(PropertyChangeListener listener) {
        getContext().getAppFrameViewConfig().getPropertyChangeFacade()
                .removePropertyChangeListener("financialViewConfig", listener);
    }

    public MultiDimColumnSupport getColumnSupport() {
        return columnSupport;
    }

    @Nullable
    public List<AbstractFinancialViewColumnConfig> getColumnConfigs() {
        return getColumnSupport().getColumnConfigs();
    }

    @Override
	public Object getChild(Object parent, int index) {
        // Each fetched child records its index, so a later getIndexOfChild for it is a map lookup
        // instead of a scan.
        MultiDimNode child = nodeSupport.getChild((MultiDimNode) parent, index);
        storeChildIndex((MultiDimNode) parent, child, index);
        return child;
	}

	@Override
	public int getChildCount(Object parent) {
		return nodeSupport.getChildCount((MultiDimNode) parent);
	}

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        MultiDimNode parentMD = (MultiDimNode) parent;
        MultiDimNode childMD = (MultiDimNode) child;
        Map<MultiDimNode, Integer> cached = childIndexCache.get(parentMD);
        if (cached != null) {
            Integer index = cached.get(childMD);
            if (index != null) {
                return index;
            }
        }
        int index = findChildIndex(parentMD, childMD);
        storeChildIndex(parentMD, childMD, index);
        return index;
    }

    @Override
    public Object getParent(Object node) {
        return ((MultiDimNode)node).getParent();
    }

    public boolean isLeaf(Object node) {
        // Leaf status comes purely from the node support's child count.
        return getChildCount(node) == 0;
    }

    @Override
    public Object getDataItem(Object node, int column) {
        // Column 0 is the tree column, so the node itself is its cell value.
        if (column == 0) {
            return node;
        }
        return dataItemSupport.getDataItem((MultiDimNode) node, column);
    }

    /**
     * Tripartitely asynchronously return status of given node
     * @param node node to check
     * @return  1 if definitely not empty,
     *          2 if definitely empty,
     *          0 it's unknown (if request still running, or no request initiated)
     */
    public byte isEmptyRowAsync(Object node) {
        // The 0 is stored before the request is sent, so a callback that runs synchronously inside
        // the send still ends with its own 1 or 2. Repeated calls while a request is pending
        // return 0 without sending another request.
        Byte state = emptyRowStates.get(node);
        if (state == null) {
            pendingEmptyRequests.incrementAndGet();
            IsEmptyRequest.ResultCallback<Boolean> callback = isEmpty -> {
                emptyRowStates.put(node, isEmpty ? (byte) 2 : (byte) 1);
                pendingEmptyRequests.decrementAndGet();
                // A refresh is queued only when the counter reaches zero. For example, with three
                // requests pending the count goes 3, 2, 1, 0, and only the third answer queues
                // fireTableDataChanged.
                if (pendingEmptyRequests.intValue() == 0) {
                    SwingUtilities.invokeLater(this::fireTableDataChanged);
                }
            };
            emptyRowStates.put(node, (byte) 0);
            dataItemSupport.isEmptyRowAsync((MultiDimNode) node, callback);

            state = (byte) 0;
        }
        return state;
    }

	@Override
	public int getColumnCount() {
		return columnSupport.getColumnCount();
	}

	@Override
	public int getColumnLabelRowCount() {
		return columnSupport.getColumnLabelRowCount();
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return columnSupport.getColumnLabel(row, column);
	}

    @Override
    @NotNull
    public Data getToolTip(LNTreeTableCell cell, boolean isExpanded) {
        Object item = cell.getNode();
        // Only header rows get a tooltip, namely their label when it is Data; every other cell
        // gets Text.NIL.
        if (item instanceof ColumnLabelRow) {
            int row = ((ColumnLabelRow) item).getRow();
            Object label = getColumnLabel(row, cell.getColumn());
            if (label instanceof Data) {
                return (Data) label;
            }
        }

        return (Data) Text.NIL;
    }

    @Override
    public LNTableCellType getCellType (Object item, int column) {
    	// Header rows have no cell type. Spark-line wrappers are unwrapped before the type test,
    	// and the percentage type is checked first, so it wins for a value that is both.
    	if (item instanceof ColumnLabelRow) {
			return null;
		}

		Object o = getDataItem(item, column);
		if (o instanceof SparkLineFormattedNumberWrapper) {
			o = ((SparkLineFormattedNumberWrapper) o).getFormattedNumber();
		}
		if (o instanceof PercentageNumber) {
			return SummaKeys.CellTypes.PERCENTAGE_CELL_TYPE;
		} else if (o instanceof FormattedNumber) {
			return SummaKeys.CellTypes.VALUE_CELL_TYPE;
		}
		return null;
	}

    @Override
    public int getColumnLabelSpanning(int row, int column) {
        return columnSupport.getColumnLabelSpanning(row, column);
    }

    public boolean isValid(Object node) {
        return node != RECEIVING;
    }

    /**
     * Returns 0 when the value is RECEIVING, 2 for values that count as blank, and 1 otherwise.
     */
    public byte getShowState(Object node, int column) {
        Object value = getDataItem(node, column);
        if (value == RECEIVING) {
            return 0;
        }

        // A zero number hides only when it is not flagged to show zero.
        if (value instanceof ZeroCapableNumber &&
            !((ZeroCapableNumber) value).isShowZero() &&
            ((ZeroCapableNumber) value).longValue() == 0)
        {
            return 2;
        }

        // These placeholder constants are matched by identity, so an equal but separate UIText
        // instance would score 1.
        if (value == OK_STRING || value == UNDEFINED_STRING || value == TrafficLightColumn.DEFAULT) {
            return 2;
        }

        if (value instanceof String) {
            String convertedVal = (String) value;
            if (StringUtil.isEmpty(convertedVal)) {
                return 2;
            }
        }

        return 1;
    }

    public boolean checkHideColumn(int column) {
        return columnSupport.isHideColumnIfZero(column);
    }

    public boolean checkHideNode(Object node) {
        return nodeSupport.isHideNodeIfZero(node);
    }

    public boolean isFilterActive() {
        // The filter needs the hide-elements configuration to be active and at least one data
        // column besides tree column 0. The cast requires the context's view config to be a
        // ClarkAppFrameViewConfig.
        return ((ClarkAppFrameViewConfig) getContext().getAppFrameViewConfig()).getHideElementsConfiguration().isActive()
                && getColumnCount() > 1;
    }

    public boolean hideSpannedColumns() {
        return columnSupport.hideSpannedColumns();
    }

    public VisibilityInformationNode generateVisibilityInformationNode(Object node, Object row) {
        // The first argument becomes the placeholder's parent, and the second becomes its format
        // node.
        return new MultiDimVisibilityInformationNode((MultiDimNode)node, (MultiDimNode) row);
    }

    public long getDelayTime() {
        return 1000;
    }

    // ------------------------------------------------------------------------------------------------------------
    // Implementation of DynamicExplorerViewModel
	// ------------------------------------------------------------------------------------------------------------
    @Override
    public void refresh() {
        // nothing to do
    }

	// ------------------------------------------------------------------------------------------------------------
	// View configuration
	// ------------------------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
    public void storeViewConfigurationProperties(Map viewConfigPropMap) {
        // The root's ancestors go into the traversable set so that loading can walk down from
        // modelRoot to reach the saved root.
        String root = null;
		Set<String> expandedNodes = new HashSet<>();
		Map<String, String> childrenDimensions = new HashMap<>();
        Set<String> traversable = new HashSet<>();

        // root
        MultiDimNode multiDimRoot = (MultiDimNode) getRoot();
        root = multiDimRoot.toPersistent();
        collectAncestorPersistents(multiDimRoot, traversable);

        // expanded
        for (TreePath path : expandedNodesController.getExpandedNodes()) {
            // Only the last node of each expanded path is stored.
            MultiDimNode pNode = (MultiDimNode) path.getLastPathComponent();
            expandedNodes.add(pNode.toPersistent());
        }

        // selected -- saved as list: the node followed by its ancestors
        TreePath selectedPath = expandedNodesController.getSelectedNode();
        List<String> pathList = null;
        if (selectedPath != null) {
            MultiDimNode selectedNode = (MultiDimNode) selectedPath.getLastPathComponent();
            if (selectedNode != null) {
                pathList = new ArrayList<>();
                pathList.add(selectedNode.toPersistent());
                collectAncestorPersistents(selectedNode, pathList);
            }
        }

        // children dimensions
		Iterator<Map.Entry<MultiDimNode, Dimension>> iter = nodeSupport.getAllChangedChildrenDimensions();
		while (iter.hasNext()) {
			Map.Entry<MultiDimNode, Dimension> entry = iter.next();
			MultiDimNode node = entry.getKey();
			Dimension childrenDim = entry.getValue();

            // Children dimensions are kept only for nodes that can still be reached from modelRoot
            // and have children. Their ancestors become traversable so the loader can reach them.
            if (isNodeVisible(node) && getChildCount(node) > 0) {
                childrenDimensions.put(node.toPersistent(), childrenDim.toPersistent());
                collectAncestorPersistents(node, traversable);
            }
        }

        viewConfigPropMap.put(ROOT_NODE, root);
        if (pathList != null) {
            // save as List
            viewConfigPropMap.put(SELECTED_NODE, pathList);
        }
		viewConfigPropMap.put(EXPANDED_NODES, expandedNodes);
		viewConfigPropMap.put(CHILDREN_DIMENSION, childrenDimensions);
        viewConfigPropMap.put(TRAVERSABLE_NODES, traversable);
	}

	@SuppressWarnings("unchecked")
    public void loadViewConfigurationProperties(Map viewConfigPropMap) {
		String root = null;
		String selected = null;
		Set<String> expandedNodes = new HashSet<>();
		Map<String, String> childrenDimensions = new HashMap<>();
        Set<String> traversable = new HashSet<>();

		// A Long root marks the older numeric format. Its ids are rendered in base 36 (for
		// example, 35 becomes "z" and 36 becomes "10"). That format has no children dimensions or
		// traversable nodes, so restoration relies on auto-expansion.
		boolean convert = viewConfigPropMap.get(ROOT_NODE) instanceof Long;
		if (convert) {
            // loading configuration stored as numeric ids
			root = Long.toString((long) viewConfigPropMap.get(ROOT_NODE), 36);

			if (viewConfigPropMap.get(SELECTED_NODE) instanceof  Long) {
                selected = Long.toString((long) viewConfigPropMap.get(SELECTED_NODE), 36);
            }

            if (viewConfigPropMap.containsKey(EXPANDED_NODES)) {
                List<Long> list = (List<Long>) viewConfigPropMap.get(EXPANDED_NODES);
                for (Long entry : list) {
                    expandedNodes.add(Long.toString(entry, 36));
                }
            }
		} else {
		    // standard loading
			root = (String) viewConfigPropMap.get(ROOT_NODE);

            if (viewConfigPropMap.containsKey(SELECTED_NODE)) {
                List<String> list = (List<String>) viewConfigPropMap.get(SELECTED_NODE);
                if (!list.isEmpty()) {
                    // The head of the list is the selected node, and the remaining entries are its
                    // ancestors, which must be traversable for the walk to reach it.
                    selected = list.remove(0);
                    traversable.addAll(list);
                }
            }

            if (viewConfigPropMap.containsKey(EXPANDED_NODES)) {
                expandedNodes.addAll((Set<String>) viewConfigPropMap.get(EXPANDED_NODES));
            }

            if (viewConfigPropMap.containsKey(CHILDREN_DIMENSION)) {
                childrenDimensions.putAll((Map<String, String>) viewConfigPropMap.get(CHILDREN_DIMENSION));
            }

            if (viewConfigPropMap.containsKey(TRAVERSABLE_NODES)) {
                traversable.addAll((Set<String>) viewConfigPropMap.get(TRAVERSABLE_NODES));
            }
		}

		applyViewConfiguration(root, selected, expandedNodes, childrenDimensions, traversable, convert);
	}

    @Override
    public boolean sortChildren(Object parent) {
        return nodeSupport.sortChildren((MultiDimNode) parent);
    }

    public String getCellComment(LNTreeTableCell cell, boolean hasFocus) {
        Object node = cell.getNode();
        if (!(node instanceof MultiDimNode)) {
            return null;
        }

        MultiDimNode dimNode = (MultiDimNode) node;

        Collection<CommentContainer> comments = columnSupport.getComments(dimNode, cell.getColumn());
        // Returns null when the cell has no comments; otherwise the comments are joined into one
        // tooltip.
        return comments.isEmpty() ? null : CommentContainer.buildToolTip(comments.iterator());
    }

    public boolean setDataItem(Object node, int column, Object value) {
        return dataItemSupport.setDataItem((MultiDimNode) node, column, value);
    }

    @Override
    public void fireTreeTableModelEvent(LNTreeTableModelEvent evt) {
        // Caches are cleared before listeners hear of the reset, so anything they query afterward
        // is recomputed. Every TOTAL_RESET event passes through here, including those the relay
        // sends.
        if (evt.getType() == LNTreeTableModelEvent.Type.TOTAL_RESET) {
            childIndexCache.clear();
            emptyRowStates.clear();
        }
        super.fireTreeTableModelEvent(evt);
    }


    // ------------------------------------------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------------------------------------------
    private void storeChildIndex(MultiDimNode parent, MultiDimNode child, int index) {
        // The inner map for a parent is created on its first stored child.
        Map<MultiDimNode, Integer> cached = childIndexCache.get(parent);
        if (cached == null) {
            cached = new HashMap<>();
            childIndexCache.put(parent, cached);
        }
        cached.put(child, index);
    }

    private int findChildIndex(MultiDimNode parent, MultiDimNode child) {
        // Does a linear scan using equals and returns -1 when the child is not among the parent's
        // current children.
        int numChildren = getChildCount(parent);
        for (int i = 0; i < numChildren; i++) {
            if (getChild(parent, i).equals(child)) {
                return i;
            }
        }

        return -1;
    }

    private void collectAncestorPersistents(MultiDimNode node, Collection<String> collection) {
        // Adds only the ancestors, starting from the parent and walking up to the top node, and
        // never the node itself.
        MultiDimNode nextNode = node.getParent();
        while (nextNode != null) {
            collection.add(nextNode.toPersistent());
            assert nextNode.getParent() != null || nextNode == modelRoot : "strange: parent = null but not on modelRoot";
            nextNode = nextNode.getParent();
        }
    }

    private boolean isNodeVisible(MultiDimNode node) {
        // A node counts as visible when every link up to modelRoot is still found among its
        // parent's current children. Each level costs one linear scan.
        if (node == modelRoot) {
            return true;
        }

        MultiDimNode parent = node.getParent();
        if (findChildIndex(parent, node) >= 0) {
            return isNodeVisible(parent);
        }

        return false;
    }

    private void applyViewConfiguration(String root,
                                        String selectedNode,
                                        Set<String> expandedNodes,
                                        Map<String, String> childrenDimensions,
                                        Set<String> traversable,
                                        boolean convert) {
        TreePath selected = null;
        // Clears the earlier changes so that only the loaded children dimensions remain afterward.
        nodeSupport.clearChangedChildrenDimensions();

        // Children are appended at the tail and taken from the head, so the walk is breadth-first.
        // It stops early once the root, the selection and all children dimensions have been
        // matched.
        Deque<MultiDimNode> nodeStack = new ArrayDeque<>();
        nodeStack.add((MultiDimNode) modelRoot);

        while (!nodeStack.isEmpty() && (root != null || selectedNode != null || childrenDimensions.size() > 0)) {
            MultiDimNode node = nodeStack.removeFirst();

            // check for root node and childrenDimensions
            String persistentString = node.toPersistent();
            if (childrenDimensions.containsKey(persistentString)) {
                Dimension dimension = Dimension.fromPersistent(childrenDimensions.get(persistentString));
                // The dimension is applied before the children are enumerated further down, so the
                // walk continues through the children of the new dimension. It is also in effect
                // before the root check below.
                nodeSupport.setChildrenDimension(node, dimension, false, false);
                childrenDimensions.remove(persistentString);
            }

            if (root != null && root.equals(persistentString)) {
                // root is set after the children dimension has been applied
                if (!node.equals(getRoot())) {
                    // Uses the context's setViewRoot when it supports root changes and the node is
                    // not the model root; otherwise it sets the root directly.
                    if (getContext() instanceof ExplorerRootChangeableContext
                            && node != modelRoot) {
                        ((ExplorerRootChangeableContext) getContext()).setViewRoot(node);
                    } else {
                        setRoot(node);
                    }
                }

                root = null;
            }

            if (selectedNode != null && selectedNode.equals(persistentString)) {
                selected = getPath(node);
                selectedNode = null;
            }

            // check for expanded nodes
            boolean autoExpand = false;
            DimNode viewNode = node.getViewNode();
            // The older numeric format has no traversable set, so position and account nodes are
            // descended automatically.
            if (convert && viewNode instanceof IdentifiableViewDimNode) {
                // traverse position and account nodes when loading converted data
                autoExpand = ((IdentifiableViewDimNode) viewNode).getIdentifiableView() instanceof PositionTreeDataNode ||
                        ((IdentifiableViewDimNode) viewNode).getIdentifiableView() instanceof AccountTreeDataNode;
            }

            // The walk descends only through traversable or auto-expanded nodes, and each such
            // entry is consumed once it is reached.
            if (!traversable.contains(persistentString) && !autoExpand) {
                continue;
            }

            traversable.remove(persistentString);

            // add children to stack
            int childCount = getChildCount(node);
            for (int i = 0; i < childCount; i++) {
                nodeStack.add((MultiDimNode) getChild(node, i));
            }
        }

        // update view completely once
        fireTreeTableModelEvent(new VisibilityViewModelResetEvent(this, LNTreeTableModelEvent.Type.TOTAL_RESET, true));

        // expand nodes
        expandedNodesController.expand(new LNTreeTableExpansionController() {
            @Override
            public byte getExpansionMode(LNTreeTableModel model, LNTreeTableSelection selection, TreePath node) {
                MultiDimNode tNode = (MultiDimNode) node.getLastPathComponent();
                if (expandedNodes.contains(tNode.toPersistent())) {
                    return (byte) 2;
                } else {
                    return (byte) 4;
                }
            }
        });

        // The selection is restored last, after the reset and the expansion.
        if (selected != null) {
            expandedNodesController.setSelectedNode(selected);
        }
    }

    /**
     * A structure change forces a total reset, a data change sends a TOTAL_RESET visibility event,
     * and a cell data change sends only a data-changed event, which leaves the caches in place.
     */
    private class ModelChangeRelay implements MultiDimNodeSupport.Listener, MultiDimColumnSupport.Listener, MultiDimDataItemSupport.Listener {
        @Override
        public void structureChanged() {
            fireTreeTableTotalReset();
        }

        @Override
        public void dataChanged() {
            VisibilityViewModelResetEvent event = new VisibilityViewModelResetEvent(MultiDimViewModel.this, LNTreeTableModelEvent.Type.TOTAL_RESET, true);
            fireTreeTableModelEvent(event);
        }

        @Override
        public void columnWidthChanged() {
            //TODO: determine which are really all the required reactions to this event
        }

        @Override
        public void cellDataChanged() {
            fireTreeTableDataChanged();
        }
    }
}
