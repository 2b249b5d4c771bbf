/*
 * Supplies clients with a data model holding the current actual time level and keeps it current.
 * generateDataModel reads the actual time level from SummaRoot. modelChanged reacts to edits of an
 * ActualTimeLevel by sending a freshly built tree node as an update operation through
 * ActualTimeLevelDataModelUpdate.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractModelAccessDMG;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.shared.communication.datamodel.ActualTimeLevelDataModelGenerator;
import com.calnolio.summa.shared.datamodel.ActualTimeLevelDataModel;
import com.calnolio.summa.shared.datamodel.ActualTimeLevelDataModelUpdate;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

/**
 * The implementation of the dataModelGenerator for {@link com.calnolio.summa.database.model.datalevel.ActualTimeLevel}.
 */
public class ActualTimeLevelDataModelGeneratorImpl extends AbstractModelAccessDMG<ActualTimeLevelDataModel>
        implements ActualTimeLevelDataModelGenerator {

    /**
     * One array shared by every instance; getNotificationKeys returns it directly, so a caller
     * changing an element would change it for all generators of this class.
     */
    private static final NotificationKey[] notificationKeys = {
            new ClassNotificationKey(ActualTimeLevel.class.getName())};

    /**
     * Only edit events whose identifiable is an ActualTimeLevel produce an update; other event
     * types and edits of other identifiables are ignored. The update carries a whole node rebuilt
     * from the edited level.
     */
    public void modelChanged(ModelEvent event) {
        if (event instanceof IdentifiableEditEvent) {
            final IdentifiableEditEvent editEvent = (IdentifiableEditEvent) event;
            final Identifiable identifiable = editEvent.getIdentifiable();
            if (identifiable instanceof ActualTimeLevel) {
                final ActualTimeLevel timeLevel = (ActualTimeLevel) identifiable;
                final TimeLevelTreeDataNode timeLevelTreeDataNode = timeLevel.createTimeLevelTreeDataNode();
                final AbstractDataModelUpdate.UpdateOperation update = ActualTimeLevelDataModelUpdate.createUpdateOperation
                        (timeLevelTreeDataNode);
                addUpdateOperation(update, event.getEventCallback());
            }
        }
    }

    @Override
    protected ActualTimeLevelDataModel generateDataModel() {
        // The model holds exactly one node, built from the actual time level that
        // SummaRoot.current() returns at generation time.
        final ActualTimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
        final TimeLevelTreeDataNode timeLevel = actualTimeLevel.createTimeLevelTreeDataNode();
        return new ActualTimeLevelDataModel(timeLevel);
    }

    @Override
    protected NotificationKey[] getNotificationKeys() {
        return notificationKeys;
    }

    @Override
    protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
        return new ActualTimeLevelDataModelUpdate(dataModelGeneratorParameter);
    }
}
