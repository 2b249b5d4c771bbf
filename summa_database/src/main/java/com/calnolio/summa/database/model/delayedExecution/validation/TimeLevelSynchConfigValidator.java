/*
 * Checks that the planning time level of a delayed synchronization still exists and is neither
 * closed nor archived. The looked-up object is cast to TimeLevel, so the OID must refer to a time
 * level. A closed level and an archived level each raise an IllegalUserActionException with its
 * own message. A level that cannot be found raises one saying that the data level no longer
 * exists.
 */
package com.calnolio.summa.database.model.delayedExecution.validation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;

public class TimeLevelSynchConfigValidator implements
DelayedExecutionConfigurationValidator<SynchronizeTimeLevelParameter> {

    @Override
    public void validate(SynchronizeTimeLevelParameter param) {
        try {
            TimeLevel planningDataLevel = (TimeLevel) IdentifiableManager.current().getIdentifiable(param.getPlanningTimeLevelOID());
            // Closed is tested before archived, so a level that is both closed and archived
            // reports the closed message.
            if (planningDataLevel.isClosed()) {
                throw new IllegalUserActionException(
                        (Data) UIText.DE(
                                "Die Plan-Datenebene kann zurzeit nicht synchronisiert werden, da die Plan-Datenebene geschlossen ist!"));
            }
            if (planningDataLevel.isArchived()) {
                throw new IllegalUserActionException(
                        (Data) UIText.DE(
                                "Die Plan-Datenebene kann zurzeit nicht synchronisiert werden, da die Plan-Datenebene archiviert ist!"));
            }
        } catch (IdentifiableNotFoundException e) {
            throw new IllegalUserActionException(
                    (Data) UITextBlock.DE("Die Aktion kann nicht ausgeführt werden, da die Datenebene nicht mehr vorhanden ist!"),
                    e);
        }
    }

}
