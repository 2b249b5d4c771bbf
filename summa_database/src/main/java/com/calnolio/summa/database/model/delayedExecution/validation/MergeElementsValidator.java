/*
 * Checks that a delayed merge can still run by looking up the merge target and then each element
 * to be merged. The first OID that cannot be found stops the check. It raises an
 * IllegalUserActionException saying that one of the parameters no longer exists, without naming
 * which one.
 */
package com.calnolio.summa.database.model.delayedExecution.validation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;

public class MergeElementsValidator implements DelayedExecutionConfigurationValidator<MergeParameter> {

    @Override
    public void validate(MergeParameter param) {
        validateOIDsExist(param.getTargetOID(), param.getElementsToMergeOIDs(), param.isKillOthers());
    }

    private void validateOIDsExist(long targetOID, long[] elementsToMergeOIDs, boolean killOthers) {
        try {
            IdentifiableManager manager = IdentifiableManager.current();
            manager.getIdentifiable(targetOID);
            // With an empty array only the target is checked. The target is looked up before the
            // loop, so a missing target is reported even if every element exists.
            for (long oid : elementsToMergeOIDs) {
                manager.getIdentifiable(oid);
            }
        } catch (IdentifiableNotFoundException e) {
            throw new IllegalUserActionException(
                    (Data) UITextBlock.DE(
                            "Die Aktion kann nicht ausgeführt werden, da einer der Parameter nicht mehr vorhanden ist!"),
                    e);
        }

    }

}
