package com.calnolio.summa.client.fi.fi_conso2.selectionfields.base;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;

import java.util.Collections;

import ln.base_util.Util;

/**
 * Specialisation of {@link PartialTreeDataModel} with very particular functionality to be used for selection fields of
 * consolidatable elements.
 */
public final class ConsolidatableElementPartialTreeDataModel extends PartialTreeDataModel {

    /**
     * Uses the complete model's root as the initial partial root.
     */
    public ConsolidatableElementPartialTreeDataModel(final TreeDataModel completeModel) {
        super(completeModel);
    }

    /**
     * rootIdentifier is the object ID of the node to show as root instead of the complete model's
     * root.
     */
    ConsolidatableElementPartialTreeDataModel(final TreeDataModel completeModel, final long rootIdentifier) {
        super(completeModel, rootIdentifier);
    }

    /**
     * Sets the first representant node of the identifiable view as root.
     *
     * @param view the identifiable to be shown in the tree data model. If {@code null}, the complete data model's root
     *            node is used.
     */
    @Override
    public void setFirstRepresentantAsRoot(IdentifiableView view) {
        if (view == null) {
            view = getCompleteModel().getRoot();
        }
        // The search always starts at the complete model's root, not the current partial root, so
        // any node of the complete tree can become the new root.
        TreeDataNode firstRepresentant = getCompleteModel().getRoot().searchFirstRepresentant(view.getObjectID());
        // If the view has no representant, the partial root stays as it was and no event is fired.
        if (firstRepresentant == null) {
            return;
        }
        // Children are compared too, so a root that is equal but whose children changed still
        // triggers a reset.
        if (!super.getRoot().equals(firstRepresentant)
                || !Util.equals(super.getRoot().getChildren(), firstRepresentant.getChildren())) {
            // either new root or changed root node
            setPartialRoot(firstRepresentant);
            final TreeDataModelEvent treeDataModelEvent = new TreeDataModelEvent(dataModelGeneratorParameter, (byte) 0,
                    Collections.emptyList(), 0, super.getRoot());
            // Fired after setPartialRoot, so the event carries the new root read on the line
            // above.
            super.fireEvent(treeDataModelEvent);
        }
    }
}
