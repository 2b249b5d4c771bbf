/*
 * Creates and edits calculated positions from panel input. Both methods apply the name, row
 * format, symbol, calculation delegate and value-percentage configuration to a CalculatedPosition.
 * They call createEditChangeEvent once all setters have run, and last write the free attribute
 * values through the AttributeValueModel fetched by a fixed OID. Creation also attaches the
 * position to a parent Position and returns its IdentifiableView; update leaves the parent
 * unchanged. An unknown parent, position or attribute value model OID surfaces as
 * ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.communication.servlet.imdb.CalculatedPositionPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;

import java.util.Map;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class CalculatedPositionPanelServletImpl extends AbstractIMDBServlet implements CalculatedPositionPanelServlet {
    @Override
    public IdentifiableView createCalculatedPosition(final long parentOID,
                                                     final CalculationDelegateContainer calculationDelegateContainer,
                                                     final ParentPositionChangeProperties positionChangeProperties,
                                                     @NotNull final NameData name,
                                                     final boolean fdsNamespace,
                                                     final Integer rowFormatID,
                                                     @NotNull final Symbol symbol,
                                                     final Map<String, Object> attributeValues,
                                                     final ValuePercentageConfigurationContainer valuePercentageConfigurationContainer)
        throws ServerAccessException {
        final CalculatedPosition calculatedPosition;
        try {
            // The calculation delegate is given to the constructor here, whereas the update path
            // sets it with setCalculationDelegate.
            calculatedPosition = new CalculatedPosition(calculationDelegateContainer);
            // parentOID must name a Position or the cast throws ClassCastException;
            // positionChangeProperties are passed along with the parent and are used only on
            // creation.
            calculatedPosition.setParentPosition((Position)IdentifiableManager.current().getIdentifiable(parentOID), positionChangeProperties);
            calculatedPosition.setName(name, fdsNamespace);
            // rowFormatID is a nullable Integer and is passed on as it is.
            calculatedPosition.setRowFormatID(rowFormatID);
            calculatedPosition.setSymbol(symbol);
            calculatedPosition.setValuePercentageConfiguration(valuePercentageConfigurationContainer);
            // Runs after all setters and before the attribute values are written, in both create
            // and update.
            calculatedPosition.createEditChangeEvent();

            // fixed OID of the attribute value model
            final AttributeValueModel avm = (AttributeValueModel)IdentifiableManager.current().getIdentifiable(3802L);
            // Attribute values are keyed by the new position's OID, so this step must follow
            // construction of the position.
            avm.updateAttributeValues(calculatedPosition.getObjectID(), attributeValues);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }

        // Built outside the try, after the attribute values have been stored.
        return calculatedPosition.createIdentifiableView();
    }

    @Override
    public void updateCalculatedPosition(final long calculatedPositionOID,
                                                     final CalculationDelegateContainer calculationDelegateContainer,
                                                     @NotNull final NameData name,
                                                     final boolean fdsNamespace,
                                                     final Integer rowFormatID,
                                                     @NotNull final Symbol symbol,
                                                     final Map<String, Object> attributeValues,
                                                     final ValuePercentageConfigurationContainer valuePercentageConfigurationContainer)
            throws ServerAccessException {
        final CalculatedPosition calculatedPosition;
        try {
            // Unlike creation, the parent is not touched and no ParentPositionChangeProperties are
            // taken.
            calculatedPosition = (CalculatedPosition)IdentifiableManager.current().getIdentifiable(calculatedPositionOID);
            calculatedPosition.setName(name, fdsNamespace);
            calculatedPosition.setRowFormatID(rowFormatID);
            calculatedPosition.setSymbol(symbol);
            // Here the delegate is replaced after name, row format and symbol; in
            // createCalculatedPosition it is given first, through the constructor.
            calculatedPosition.setCalculationDelegate(calculationDelegateContainer);
            calculatedPosition.setValuePercentageConfiguration(valuePercentageConfigurationContainer);
            calculatedPosition.createEditChangeEvent();

            // fixed OID of the attribute value model
            final AttributeValueModel avm = (AttributeValueModel)IdentifiableManager.current().getIdentifiable(3802L);
            // Uses the OID passed in, the same one the position was loaded by.
            avm.updateAttributeValues(calculatedPositionOID, attributeValues);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

}
