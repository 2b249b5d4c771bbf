/*
 * Event raised after the actual time level changes, carrying that node as its value.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

public class ActualTimeLevelDataModelEvent extends DataModelEvent {
    ActualTimeLevelDataModelEvent(DataModelGeneratorParameter dataModelGeneratorParameter, TimeLevelTreeDataNode actualTimeLevel) {
        // The action type is always 0, since this model has only one kind of change.
        super(dataModelGeneratorParameter, (byte) 0, actualTimeLevel);
    }
}
