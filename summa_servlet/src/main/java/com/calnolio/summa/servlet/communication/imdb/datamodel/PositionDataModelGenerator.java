/*
 * Builds a client tree from a FinancialPositionModel and keeps it current from model events.
 * getPositionTreeDataModel converts the root position and, recursively, all its descendants into
 * TreeDataNodes. It wraps them in a TreeDataModel tagged with the model's object id. modelChanged
 * routes edit, insert and remove events to handlers that turn them into changeChild, insertChild
 * and removeChild calls, each addressed by the parent path that the position event carries.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractTreeMADMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.notification.PositionEditEvent;
import com.calnolio.summa.database.notification.PositionInsertEvent;
import com.calnolio.summa.database.notification.PositionRemoveEvent;

import java.util.Iterator;
import java.util.List;

/**
 * Basic implementation of a DataModelGenerator using a
 * {@link FinancialPositionModel} as backlog model.
 */
public abstract class PositionDataModelGenerator extends
        AbstractTreeMADMG<TreeDataModel> {

    protected TreeDataModel getPositionTreeDataModel(FinancialPositionModel model) {
        FinancialPosition rootPosition = model.getRoot();

        // The whole tree is built eagerly in one depth-first pass before the model object is
        // created.
        TreeDataNode rootViewNode = convert(rootPosition);
        appendChildNodes(rootViewNode, rootPosition);

        return new TreeDataModel(dataModelGeneratorParameter, rootViewNode, model.getObjectID());
    }


    @Override
    public void modelChanged(ModelEvent event) {
        // Events of any other type are ignored.
        if (event instanceof IdentifiableEditEvent) {
            onIdentifiableEdited((IdentifiableEditEvent) event);
        } else if (event instanceof IdentifiableInsertEvent) {
            onIdentifiableInserted((IdentifiableInsertEvent) event);
        } else if (event instanceof IdentifiableRemoveEvent) {
            onIdentifiableRemoved((IdentifiableRemoveEvent) event);
        }
    }

    /**
     * Action if a position was edited: send data event
     * @param event position edit event
     */
    private void onIdentifiableEdited(IdentifiableEditEvent event) {
        Position editedItem = (Position) event.getIdentifiable();

        // The generic event is cast to PositionEditEvent because that subtype supplies the parent
        // path; an edit event of another class would fail here with ClassCastException.
        PositionEditEvent editEvent = (PositionEditEvent) event;
        List<Long> parentPath = editEvent.getParentPath();

        // Only the edited node itself is converted; its children are not rebuilt by this call.
        changeChild(parentPath, event.getListIndex(), convert(editedItem),
                event.getEventCallback());
    }

    /**
     * Action if a position was inserted: If
     * {@link IdentifiableInsertEvent#isParentNewCreated()} returns true, nothing
     * is done, otherwise the new node is inserted together with its children.
     *
     * @param event position insert event
     */
    private void onIdentifiableInserted(IdentifiableInsertEvent event) {
        if (event.isParentNewCreated()) {
            return;
        }
        Position insertedPosition = (Position) event.getInsertedChild();

        PositionInsertEvent insertEvent = (PositionInsertEvent) event;
        List<Long> parentPath = insertEvent.getParentPath();

        // Unlike an edit, an insert sends the new node with its complete subtree, built by
        // appendChildNodes.
        TreeDataNode manuallyInsertedGroupNode = convert(insertedPosition);
        appendChildNodes(manuallyInsertedGroupNode, insertedPosition);

        insertChild(parentPath, event.getInsertedChildIndex(), manuallyInsertedGroupNode,
                event.getEventCallback());
    }

    private void onIdentifiableRemoved(IdentifiableRemoveEvent event) {
        PositionRemoveEvent removeEvent = (PositionRemoveEvent) event;
        List<Long> parentPath = removeEvent.getParentPath();

        // Removal needs only the parent path and the index, so no node is converted.
        removeChild(parentPath, event.getRemovedChildIndex(),
                event.getEventCallback());
    }


    private void appendChildNodes(TreeDataNode parent, Position identifiable) {

        // Children are converted in the order the position returns them, and each child's own
        // subtree is finished before the child is attached. The recursion depth therefore equals
        // the depth of the position tree.
        for (Iterator iterator = identifiable.getChildren().iterator();
             iterator.hasNext(); ) {
            Position child = (Position) iterator.next();
            TreeDataNode convertedChild = convert(child);
            appendChildNodes(convertedChild, child);
            convertedChild.setParent(parent);

            parent.addChild(convertedChild);
        }
    }

    protected TreeDataNode convert(Position position) {
        TreeDataNode result = (TreeDataNode) position.createIdentifiableView();
        // Setting the flag in convert means the full build, the edit path and the insert path all
        // carry the position's alphabetical sort setting.
        result.setSortChildren(position.isSortAlphabetically());

        return result;
    }

}
