/*
 * Declares a servlet contract for creating and updating calculated positions. Both methods take
 * the same configuration: calculation delegate, name data, active flag, position, chart reference,
 * chart type map and value/percentage configuration. A caller can therefore fill one editor state
 * and send it to either. Creation also needs the parent id and ParentPositionChangeProperties and
 * returns an IdentifiableView for the new position. Update addresses an existing position by oid
 * and returns nothing.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;

import java.util.Map;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * In both methods aPosition is a boxed Integer, so null can be passed, unlike the primitive ids
 * and flag. aChartTypeReference is an untyped String-to-Object map whose contents this interface
 * does not constrain.
 */
@Servlet( 1089 )
public interface CalculatedPositionPanelServlet extends PackagedResponseServlet {

// -------------------------------------------------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------------------------------------------------

    @Create
    @MethodKey( 1090 )
    public IdentifiableView createCalculatedPosition( long aParentId, CalculationDelegateContainer aCalculationDelegate,
                                                      ParentPositionChangeProperties aParentPositionChangeProperties,
                                                      @NotNull NameData aNameData, boolean aActive, Integer aPosition,
                                                      Symbol aChartReference, Map<String, Object> aChartTypeReference,
                                                      ValuePercentageConfigurationContainer aValuePercentageConfiguration )
            throws ServerAccessException;

    /**
     * Unlike creation, update takes no parent id and no ParentPositionChangeProperties, so this
     * call has no way to name a different parent. Its name argument is marked non-null, just as
     * aNameData is on creation.
     */
    @Update
    @MethodKey( 1091 )
    public void updateCalculatedPosition( long aPositionOid, CalculationDelegateContainer aCalculationDelegate,
                                          @NotNull NameData aName, boolean aActive, Integer aPosition,
                                          Symbol aChartReference, Map<String, Object> aChartTypeReference,
                                          ValuePercentageConfigurationContainer aValuePercentageConfiguration )
            throws ServerAccessException;
}
