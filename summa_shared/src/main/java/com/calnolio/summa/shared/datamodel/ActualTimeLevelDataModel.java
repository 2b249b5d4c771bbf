/*
 * Data model that holds exactly one time-level node, the actual time level. Updates never swap out
 * the node; they copy new values into the same instance, so anyone holding a reference to it sees
 * the changes.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModel;
import com.calnolio.summa.shared.communication.datamodel.ActualTimeLevelDataModelGenerator;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

public class ActualTimeLevelDataModel extends AbstractDataModel {
    // this tree has only one node:
    private final TimeLevelTreeDataNode actualTimeLevel;

    public ActualTimeLevelDataModel(TimeLevelTreeDataNode actualTimeLevel) {
        super(new DataModelGeneratorParameter(ActualTimeLevelDataModelGenerator.class));
        // These asserts pin the node to one fixed object ID and are only checked when the JVM runs
        // with assertions enabled.
        assert actualTimeLevel.getObjectID() == 1201L;
        this.actualTimeLevel = actualTimeLevel;
    }

    public TimeLevelTreeDataNode getActualTimeLevel() {
        return actualTimeLevel;
    }

    /**
     * This method is package-private, so only code in this package, such as the update operation,
     * can change the node. It changes the node in place through updateBy.
     */
    void updateActualTimeLevel(TimeLevelTreeDataNode newValues) {
        assert newValues.getObjectID() == 1201L;
        actualTimeLevel.updateBy(newValues);
    }
}
