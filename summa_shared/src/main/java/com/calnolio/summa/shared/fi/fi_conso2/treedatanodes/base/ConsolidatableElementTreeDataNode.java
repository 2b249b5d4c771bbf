/*
 * Abstract base for nodes in the consolidatables dimension tree, built on TreeDataNode. Each node
 * serves as its own identifiable view and as a metadata tree element typed to this class. The
 * dimension, view, strip and parent lookup are final here. Subclasses supply the currency OID, the
 * workspace type, and the stripped copy that strip returns.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import java.util.Collection;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ConsolidatableElementTreeDataNode extends TreeDataNode implements IdentifiableViewDimNode, ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement<ConsolidatableElementTreeDataNode> {

    public ConsolidatableElementTreeDataNode(long objectID, @NotNull NameData name, String delegateClass, URIPath businessKey) {
        super(objectID, name, delegateClass, businessKey);
    }

    protected ConsolidatableElementTreeDataNode(ConsolidatableElementTreeDataNode original) {
        super(original);
    }

    @Override
    public final SummaKeys.Constants.Dimension getDimension() {
        return SummaKeys.Constants.Dimension.Consolidatables;
    }

    @Override
    public final IdentifiableView getIdentifiableView() {
        return this;
    }

    /**
     * Delegates to stripToTreeDataNode, so each subclass decides what a stripped node is; the
     * default subclass returns a new node built by its copy constructor.
     */
    @Override
    public final ConsolidatableElementTreeDataNode strip() {
        return stripToTreeDataNode();
    }

    public abstract long getDefaultTransactionCurrencyOID();

    @Nullable
    @Override
    public final ConsolidatableElementTreeDataNode getTreeParent() {
        // Narrows the generic parent: a null parent and a parent of another node type both fail
        // the instanceof test and give null, as for a root.
        TreeDataNode parent = getParent();
        if (!(parent instanceof ConsolidatableElementTreeDataNode)) {
            return null;
        }

        return (ConsolidatableElementTreeDataNode) parent;
    }

    @Override
    public final boolean matchServerClassName(@NotNull Collection<String> serverClassNames) {
        // The match is by exact membership of the delegate class name, using the given
        // collection's contains.
        return serverClassNames.contains(getDelegateClass());
    }

    @Override
    public abstract ConsolidatableElementTreeDataNode stripToTreeDataNode();

    @NotNull
    public abstract ConsolidatableWorkspaceType getConsolidatableWorkspaceType();
}
