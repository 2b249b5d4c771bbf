/*
 * Builds update operations for the actual-time-level model. Each operation copies a node's values
 * into the model's single node and returns an event. A batch of events is collapsed into its final
 * event.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.List;

public class ActualTimeLevelDataModelUpdate extends AbstractDataModelUpdate {
    public static UpdateOperation createUpdateOperation(TimeLevelTreeDataNode actualTimeLevel) {
        return new TimeLevelUpdateOperation(actualTimeLevel);
    }

    public ActualTimeLevelDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
        super(dataModelGeneratorParameter);
    }

    /**
     * A batch is reduced to its last event; the model already holds every applied change in its
     * one node.
     */
    protected DataModelEvent getSingleDataModelEvent(List dataModelEvents) {
        // The list must not be empty; an empty list throws IndexOutOfBoundsException here.
        return (DataModelEvent)dataModelEvents.get(dataModelEvents.size() - 1);
    }

    private static final class TimeLevelUpdateOperation implements UpdateOperation {
        private final TimeLevelTreeDataNode node;

        private TimeLevelUpdateOperation(TimeLevelTreeDataNode node) {
            this.node = node;
        }

        /**
         * The model passed in must be an ActualTimeLevelDataModel, otherwise the cast throws. The
         * event carries the operation's node, not the model's own updated node.
         */
        public DataModelEvent update(DataModel dataModel) {
            ((ActualTimeLevelDataModel)dataModel).updateActualTimeLevel(node);
            return new ActualTimeLevelDataModelEvent(dataModel.getDataModelGeneratorParameter(), node);
        }
    }
}
