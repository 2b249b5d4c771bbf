/*
 * Applies client-edited properties to one reference position looked up by OID; a missing object
 * becomes a ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.shared.communication.servlet.imdb.ReferencePositionServlet;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;

public class ReferencePositionServletImpl extends AbstractIMDBServlet implements ReferencePositionServlet {

    /**
     * The edit change event is created after the container is applied and before the value
     * percentage configuration is set.
     */
    @Override
    public void updateReferencePositionProperties(long referenceOID,
                                                  ReferencePositionContainer container,
                                                  ValuePercentageConfigurationContainer valuePercentageConfiguration)
            throws ServerAccessException {
        try {
            ReferencePosition referencePosition = IdentifiableManager.current().getIdentifiable(referenceOID);
            referencePosition.setContainer(container);
            referencePosition.createEditChangeEvent();
            referencePosition.setValuePercentageConfiguration(valuePercentageConfiguration);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }
}
