/*
 * Before a delayed time level creation runs, checks that the objects it refers to still exist:
 * first the parent, then the template time level if one was given. A lookup that throws
 * IdentifiableNotFoundException becomes an IllegalUserActionException. Its user-facing message
 * names the reference that is gone, and the original exception is kept as its cause.
 */
package com.calnolio.summa.database.model.delayedExecution.validation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;

public class CreateTimeLevelValidator implements DelayedExecutionConfigurationValidator<CreateTimeLevelParameter> {

    @Override
    public void validate(CreateTimeLevelParameter param) {
        IdentifiableManager manager = IdentifiableManager.current();
        try {
            // Only whether the lookup throws matters; the returned object is discarded.
            manager.getIdentifiable(param.getParentOID());
        } catch (IdentifiableNotFoundException e) {
            throw new IllegalUserActionException(
                    (Data) UITextBlock.DE(
                            "Die Datenebene kann nicht angelegt werden, da das Elternelement nicht mehr vorhanden ist!"),
                    e);
        }

        // The template is checked only after the parent has passed, so when both are gone the user
        // sees only the parent message.
        try {
            long sourceTimeLevelOID = param.getSourceTimeLevelOID();
            // -1 means no template time level was given
            if (sourceTimeLevelOID != -1) {
                manager.getIdentifiable(sourceTimeLevelOID);
            }
        } catch (IdentifiableNotFoundException e) {
            throw new IllegalUserActionException(
                    (Data) UITextBlock.DE("Die Datenebene kann nicht angelegt werden, da die Vorlage nicht mehr vorhanden ist!"),
                    e);
        }
    }

}
