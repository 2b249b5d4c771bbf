/*
 * Builds and applies edit operations for a year-to-date model. createEditChild packs an updated
 * node and action type 13 into an operation. When the framework applies it, the operation casts
 * the target to YearToDateDataModel, merges the node into the matching positions and reports a
 * tree event. A batch of events is collapsed into one list event with no details.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.ListDataModelEvent;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;

import java.util.List;

public class YearToDateDataModelUpdate extends AbstractDataModelUpdate {

    public YearToDateDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
        super(dataModelGeneratorParameter);
    }

    public static AbstractDataModelUpdate.UpdateOperation createEditChild(TreeDataNode updatedNode) {
        YearToDateDataModelUpdate.ChangeNodeOperation result = new YearToDateDataModelUpdate.ChangeNodeOperation();
        result.actionType = 13;
        result.node = updatedNode;
        return result;
    }

    /**
     * The fields are set only by createEditChild, so every instance built there carries action 13.
     */
    private static class ChangeNodeOperation implements AbstractDataModelUpdate.UpdateOperation {

        private byte actionType;
        private TreeDataNode node;

        public DataModelEvent update(DataModel dataModelObject) {
            YearToDateDataModel yearToDateDataModel = (YearToDateDataModel) dataModelObject;

            switch (actionType) {
                case 13:
                    yearToDateDataModel.changeNode(node);
                    // The event carries action byte 0, no value and index -1; it does not describe
                    // which position changed.
                    return new TreeDataModelEvent(yearToDateDataModel.getDataModelGeneratorParameter(),
                            (byte) 0, null, -1, null);
                // Any action other than 13 is rejected, so the operation fails loudly rather than
                // doing nothing.
                default:
                    throw new IllegalArgumentException("wrong actionType = " + actionType);
            }
        }
    }

    /**
     * The given events are not read; the result is always a new list event with action 0 and index
     * -1.
     */
    protected DataModelEvent getSingleDataModelEvent(List dataModelEvents) {
        DataModelEvent dataModelEvent;
        dataModelEvent = new ListDataModelEvent(getDataModelKey(), (byte) 0, -1, null);
        return dataModelEvent;
    }
}
