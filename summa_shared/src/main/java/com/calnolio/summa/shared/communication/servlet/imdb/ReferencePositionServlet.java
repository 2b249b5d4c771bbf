package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;

/**
 * Servlet for operations on {@link ReferencePosition}s.
 * 
 * 
 */
@Servlet(1537)
public interface ReferencePositionServlet extends PackagedResponseServlet {

	/**
     * Saves the properties of an {@link ReferencePosition} via the specified
     * {@link ReferencePositionContainer}, and a {@link ValuePercentageConfigurationContainer}.
     * 
     * @param oid the oid of the reference position whose properties will be updated
     * @param referencePositionContainer the property changes from the state panel, or null if no updates
     * for those properties are present
     * @param valuePercentageConfigurationContainer the property changes from the
     * value percentage panel, or null if no updates for those properties are present
     * @throws ServerAccessException
     */
    @Update
    @MethodKey(1538)
    void updateReferencePositionProperties(
        long oid,
        ReferencePositionContainer referencePositionContainer,
        ValuePercentageConfigurationContainer valuePercentageConfigurationContainer)
            throws ServerAccessException;
}
