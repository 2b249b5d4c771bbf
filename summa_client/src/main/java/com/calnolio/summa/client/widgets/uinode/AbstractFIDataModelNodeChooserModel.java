/*
 * Backs a tree chooser over a TreeDataModel by handing out per-node access functions for children,
 * names, expandability, validation and identifiers. Children and names come from a cache of
 * NodeEntry objects. Each entry is created on first access and filled from the data model as an
 * observable child list and an observable name. Between activate and deactivate, a listener on the
 * data model refreshes only the cache entries an event touches. Each refresh sits between
 * willUpdate and updated calls to the update listeners, and the event is then passed on to the
 * registered data model listeners. Events that arrive off the JavaFX thread are handled on it
 * while the sending thread waits.
 */
package com.calnolio.summa.client.widgets.uinode;

import static com.calnolio.base.collection.JdkCollectionBridge.asYdkObjectIterable;
import static ln.base_util.IteratorUtil.buildList;

import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.binding.collection.set.W_ObservableSet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;
import com.calnolio.summa.client.widgets.visuals.UpdateListener;
import com.calnolio.summa.shared.datamodel.AccountDataModelEvent;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import javafx.application.Platform;

import ln.base_binding.notnull.NotNullProperty;
import ln.base_binding.notnull.SimpleNotNullProperty;
import ln.base_binding.nullsafe.ObservableNullsafe;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Identifier;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.ui_node.control.access.ChildrenAccess;
import ln.ui_node.control.access.UINameAccess;
import ln.ui_node.control.access.UITextAccess;
import ln.ui_node.control.selection.TreePath;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.tree.ExpandableAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every public method is final and no method is abstract, so all behaviour of the chooser model is
 * fixed here.
 */
public abstract class AbstractFIDataModelNodeChooserModel {

    /**
     * Builds an identifier from the node's object ID with a "$" prefix; for example, object ID 42
     * gives "$42", so two nodes with the same object ID get the same identifier.
     */
    final static Function<TreeDataNode, Identifier> objectIdentifier = (node) ->
            Identifier.valueOf("$" + Long.toString(node.getObjectID()));

    private final TreeDataModel dataModel;

    /**
     * Set from the data model's root at construction and set again only when an action type 0
     * event rebuilds the cache.
     */
    private final NotNullProperty<TreeDataNode> root;

    private final ChildrenAccess<TreeDataNode> childrenAccess;

    private final UINameAccess<TreeDataNode> nameAccess;

    private final UITextAccess<TreeDataNode> commentAccess;

    private final ValidationAccess<TreeDataNode> validationAccess;

    private final ExpandableAccess<TreeDataNode> expandableAccess;

    /**
     * Keyed by TreeDataNode, so lookups rely on its equals and hashCode. Entries appear only when
     * childrenAccess or nameAccess is first asked about a node, and they are removed by rebuild or
     * removal events.
     */
    private final Map<TreeDataNode, NodeEntry<TreeDataNode>> nodeCache;

    /**
     * Registered with the data model only between activate and deactivate; no cache refresh
     * happens outside that span.
     */
    private final DataModelListener modelListener;

    /**
     * Seeded with the root in the constructor, so the root starts out expanded.
     */
    private final W_ObservableSet<TreeDataNode> expandedNodes;

    /**
     * A plain field that is not observable: a change is seen only by code that calls showRoot()
     * afterwards.
     */
    private boolean showRoot;

    /**
     * Receives each event only after this model's cache has been updated for it.
     */
    private final List<DataModelListener> dataModelListeners;

    /**
     * willUpdate runs before any cache change for an event and updated runs after, so a listener
     * can save state and restore it around the refresh.
     */
    private final List<UpdateListener> updateListeners;

    /**
     * The root is taken from the data model once here. Both childrenAccess and nameAccess go
     * through computeIfAbsent, so whichever one is called first for a node creates its single
     * shared entry.
     */
    public AbstractFIDataModelNodeChooserModel(TreeDataModel dataModel, ValidationAccess<TreeDataNode> validationAccess) {
        commentAccess = UITextAccess.withoutComment();
        nodeCache = new HashMap<>();
        modelListener = new DataModelChangeListener();
        expandedNodes = W_ObservableSet.of();
        showRoot = true;
        dataModelListeners = new ArrayList<>();
        updateListeners = new ArrayList<>();

        this.dataModel = dataModel;
        this.validationAccess = validationAccess;
        this.root = new SimpleNotNullProperty<>(dataModel.getRoot());
        this.childrenAccess = node -> nodeCache.computeIfAbsent(node, n -> new NodeEntry<>(n, dataModel)).getChildren();
        this.nameAccess = node -> nodeCache.computeIfAbsent(node, n -> new NodeEntry<>(n, dataModel)).propName();
        // Asks the data model directly each time instead of the cache, so expandability matches
        // the model even before a node has a cache entry; a node counts as expandable when it has
        // at least one child.
        this.expandableAccess = node -> dataModel.getChildren(node).hasNext();
        this.expandedNodes.inject(dataModel.getRoot());
    }

    @NotNull
    public final ObservableNullsafe<TreeDataNode> getRoot() {
        return root;
    }

    public final boolean showRoot() {
        return showRoot;
    }

    public final void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    @NotNull
    public final ChildrenAccess<TreeDataNode> getChildrenAccess() {
        return childrenAccess;
    }

    @NotNull
    public final W_ObservableSet<TreeDataNode> propExpandedNodes() {
        return expandedNodes;
    }

    @NotNull
    public final ExpandableAccess<TreeDataNode> getExpandableAccess() {
        return expandableAccess;
    }

    @NotNull
    public final ValidationAccess<TreeDataNode> getValidationAccess() {
        return validationAccess;
    }

    @NotNull
    public final UINameAccess getUINameAccess() {
        return nameAccess;
    }

    @NotNull
    public final UITextAccess getCommentAccess() {
        return commentAccess;
    }

    /**
     * Always null, so the chooser starts with no preselected path.
     */
    @Nullable
    public final TreePath<TreeDataNode> getDefaultValue() {
        return null;
    }

    public final Function<TreeDataNode, Identifier> getIdentifierFunction() {
        return objectIdentifier;
    }

    public final void activate() {
        DataModelAccess.addDataModelListener(dataModel, modelListener);
    }

    public final void deactivate() {
        DataModelAccess.removeDataModelListener(dataModel, modelListener);
    }

    public final void addDataModelListener(DataModelListener listener) {
        dataModelListeners.add(listener);
    }

    public final void removeDataModelListener(DataModelListener listener) {
        dataModelListeners.remove(listener);
    }

    public final void addUpdateListener(UpdateListener listener) {
        updateListeners.add(listener);
    }

    public final void removeUpdateListener(UpdateListener listener) {
        updateListeners.remove(listener);
    }

    public final TreeDataModel getTreeDataModel() {
        return dataModel;
    }

    /**
     * Uses the node's name data as is when it is already a UIName; otherwise it builds a global
     * name from the string value of its global name.
     */
    private static UIName toUIName(TreeDataNode dataNode) {
        return dataNode.getNameData() instanceof UIName ?
                (UIName) dataNode.getNameData() :
                UIName.nameGlobal(dataNode.getNameData().getGlobalName().stringValue()).build();
    }

    /**
     * Holds a snapshot of one node's children and name taken at creation, which the change
     * listener later refreshes in place. The parent is read once, at creation, and is never
     * updated.
     */
    private static class NodeEntry<T extends TreeDataNode> {

        private final W_ObservableList<T> children;

        private final NotNullProperty<UIName> name;

        private final TreeDataNode parent;

        NodeEntry(T node, TreeDataModel dataModel) {
            children = W_ObservableList.of();
            name = new SimpleNotNullProperty<>(toUIName(node));
            // Kept so that the removal case can still find the parent's entry after the node is
            // dropped from the cache.
            parent = node.getParent();
            Iterator<? extends TreeDataNode> treeChildren = dataModel.getChildren(node);
            while (treeChildren.hasNext()) {
                TreeDataNode child = treeChildren.next();
                // Unchecked cast: whatever the data model returns as children is stored as T.
                children.inject((T) child);
            }
        }

        public W_ObservableList<T> getChildren() {
            return children;
        }

        public TreeDataNode getParent() {
            return parent;
        }

        public NotNullProperty<UIName> propName() {
            return name;
        }

    }

    /**
     * Dispatches on the event's action type and class, and refreshes only entries that are already
     * cached. Nodes that are not cached stay uncached and are filled in later, on demand, by the
     * access functions.
     */
    private class DataModelChangeListener implements DataModelListener {

        @Override
        public void dataModelChanged(DataModelEvent event) {
            // All cache and observable-list changes happen on the FX thread; calls from other
            // threads go through the else branch below.
            if (Platform.isFxApplicationThread()) {
                updateListeners.forEach(UpdateListener::willUpdate);

                switch (event.getActionType()) {
                    case 0:
                        // rebuild every cached entry and drop the ones no longer in the tree
                        root.set(dataModel.getRoot());
                        // Walks the whole tree, so the data model must also implement Tree or this
                        // cast throws ClassCastException.
                        Iterator<TreeDataNode> treeIterator = IteratorUtil.getTreeIterator((Tree) dataModel);

                        // Works on a copy of the cached keys: every cached node the traversal
                        // reaches is struck from the copy, and what is left afterwards is removed
                        // as no longer in the tree.
                        Set<TreeDataNode> oldCValues = new HashSet<>(nodeCache.keySet());
                        while (treeIterator.hasNext()) {
                            TreeDataNode next = treeIterator.next();
                            NodeEntry<TreeDataNode> existingEntry = nodeCache.get(next);
                            if (existingEntry != null) {
                                oldCValues.remove(next);
                                Iterator<? extends TreeDataNode> children = dataModel.getChildren(next);
                                // The list is cleared and then refilled, so observers of the child
                                // list see a clear followed by an add rather than a diff.
                                existingEntry.getChildren().clear();
                                existingEntry.getChildren().injectAll(asYdkObjectIterable(buildList(children)));
                                existingEntry.propName().set(toUIName(next));
                            }
                        }
                        // Removal happens after the traversal has finished, from the set of nodes
                        // it never reached.
                        for (TreeDataNode next : oldCValues) {
                            nodeCache.remove(next);
                        }
                        break;

                    default:
                        // For tree events, the node carried by the event is the key for every
                        // branch below.
                        if (event instanceof TreeDataModelEvent) {
                            TreeDataModelEvent treeDataModelEvent = (TreeDataModelEvent) event;
                            TreeDataNode newValue = treeDataModelEvent.getTreeDataNode();
                            if (event.getActionType() == 13) {
                                // refresh the cached name
                                NodeEntry<TreeDataNode> cachedValue = nodeCache.get(newValue);
                                if (cachedValue != null) {
                                    cachedValue.propName().set(toUIName(newValue));
                                }
                            } else {
                                // Refreshes the list of the event node's current parent, so a new
                                // child appears there. The new node itself gets no entry until it
                                // is accessed.
                                if (event.getActionType() == 11) {
                                    // refresh the children of the parent
                                    NodeEntry<TreeDataNode> cachedValue = nodeCache.get(newValue.getParent());
                                    if (cachedValue != null) {
                                        cachedValue.getChildren().clear();
                                        cachedValue.getChildren().injectAll(
                                                asYdkObjectIterable(buildList(dataModel.getChildren(newValue.getParent())))
                                        );
                                    }
                                } else {
                                    // The remaining tree event types act only when the event node
                                    // already has an entry. A removal of an uncached node
                                    // therefore leaves its parent's list as it was.
                                    NodeEntry<TreeDataNode> cachedValue = nodeCache.get(newValue);
                                    if (cachedValue != null) {
                                        switch (event.getActionType()) {
                                            case 12:
                                                // drop the node and refresh its parent's children
                                                nodeCache.remove(newValue);
                                                // Finds the parent through the parent recorded when
                                                // the entry was created, not through the node.
                                                NodeEntry<TreeDataNode> parentCEntry =
                                                        nodeCache.get(cachedValue.getParent());
                                                if (parentCEntry != null) {
                                                    parentCEntry.getChildren().clear();
                                                    parentCEntry.getChildren().injectAll(
                                                            asYdkObjectIterable(
                                                                    buildList(
                                                                            dataModel.getChildren(
                                                                                    cachedValue.getParent()
                                                                            )
                                                                    )
                                                            )
                                                    );
                                                }
                                                break;
                                            case 14:
                                                // refresh the node's own children
                                                Iterator<? extends TreeDataNode> statTreeIterator =
                                                        dataModel.getChildren(newValue);
                                                cachedValue.getChildren().clear();
                                                cachedValue.getChildren().injectAll(
                                                        asYdkObjectIterable(buildList(statTreeIterator))
                                                );
                                                break;
                                        }
                                    }
                                }
                            }
                        } else if (event instanceof AccountDataModelEvent) {
                            AccountDataModelEvent accountDataModelEvent = (AccountDataModelEvent) event;
                            AccountTreeDataNode newFpatn, oldFpatn;
                            TreeDataNode nParent, oParent;
                            NodeEntry<TreeDataNode> pEntry;
                            switch (event.getActionType()) {
                                case 30:
                                    newFpatn = accountDataModelEvent.getNewValue();
                                    nParent = dataModel.getTreeDataNodeForOID(
                                            newFpatn.getParentPosition().getPositionOID()
                                    );
                                    // Only a parent that already has a cache entry is refreshed;
                                    // an uncached parent will read fresh children on first access
                                    // anyway.
                                    pEntry = nodeCache.get(nParent);
                                    if (pEntry != null) {
                                        pEntry.getChildren().clear();
                                        pEntry.getChildren().injectAll(
                                                asYdkObjectIterable(
                                                        buildList(dataModel.getChildren(nParent))
                                                )
                                        );
                                    }
                                    break;

                                case 31:
                                    oldFpatn = accountDataModelEvent.getOldValue();
                                    oParent = dataModel.getTreeDataNodeForOID(
                                            oldFpatn.getParentPosition().getPositionOID()
                                    );
                                    pEntry = nodeCache.get(oParent);
                                    if (pEntry != null) {
                                        pEntry.getChildren().clear();
                                        pEntry.getChildren().injectAll(
                                                asYdkObjectIterable(
                                                        buildList(dataModel.getChildren(oParent))
                                                )
                                        );
                                    }
                                    // The old account node is removed from the cache after its
                                    // former parent's list is refreshed.
                                    nodeCache.remove(oldFpatn);
                                    break;

                                case 32:
                                    newFpatn = accountDataModelEvent.getNewValue();
                                    nParent = dataModel.getTreeDataNodeForOID(
                                            newFpatn.getParentPosition().getPositionOID()
                                    );
                                    oldFpatn = accountDataModelEvent.getOldValue();
                                    oParent = dataModel.getTreeDataNodeForOID(
                                            oldFpatn.getParentPosition().getPositionOID()
                                    );
                                    // Both parent lists are rebuilt only when the account moved.
                                    // For example, parent OIDs 5 and 7 rebuild both lists, while
                                    // equal parents rebuild neither and only the name below is
                                    // refreshed.
                                    if (!EqualsAndHashCodeUtil.equals(nParent, oParent)) {
                                        pEntry = nodeCache.get(oParent);
                                        if (pEntry != null) {
                                            pEntry.getChildren().clear();
                                            pEntry.getChildren().injectAll(
                                                    asYdkObjectIterable(buildList(dataModel.getChildren(oParent)))
                                            );
                                        }
                                        pEntry = nodeCache.get(nParent);
                                        if (pEntry != null) {
                                            pEntry.getChildren().clear();
                                            pEntry.getChildren().injectAll(
                                                    asYdkObjectIterable(buildList(dataModel.getChildren(nParent)))
                                            );
                                        }
                                    }
                                    NodeEntry<TreeDataNode> cachedValue = nodeCache.get(newFpatn);
                                    if (cachedValue != null) {
                                        cachedValue.propName().set(toUIName(newFpatn));
                                    }
                                    break;
                            }
                        }
                        break;
                }
                // Runs after the switch whichever case matched, even when no entry was changed.
                updateListeners.forEach(UpdateListener::updated);
                dataModelListeners.forEach(listener -> listener.dataModelChanged(event));
            } else {
                // The calling thread blocks on this latch until the FX thread has handled the
                // event. The finally block counts it down even if handling throws.
                CountDownLatch latch = new CountDownLatch(1);
                Platform.runLater(() -> {
                    try {
                        // This runs on the FX thread, so the call takes the branch above. The
                        // registered dataModelListeners are called there, after this model's
                        // cache has been refreshed.
                        dataModelChanged(event);
                    } finally {
                        latch.countDown();
                    }
                });
                // An interrupt does not end the wait: the loop keeps waiting until the latch
                // opens, and only then restores the thread's interrupt flag.
                boolean interrupted = false;
                while (true) {
                    try {
                        latch.await();
                        break;
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

}
