/*
 * Declares create and update calls for financial positions and position folders under
 * @Servlet(1589). The create calls return the new node as a non-null IdentifiableView and take a
 * parent OID, general information and a dynamic attribute map; only the calls for positions, not
 * for folders, also take a DataTypeContainer. The updates take the OID of an existing node and
 * nullable containers. Every method accepts a ParentPositionChangeProperties argument without any
 * nullability mark.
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
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
@Servlet(1589)
public interface FinancialPositionServlet extends PackagedResponseServlet {
    /**
     * This ledger variant and the statistic variant below have the same parameter list and differ
     * only in the kind of position created.
     */
    @Create
    @MethodKey(1590)
    @NotNull
    IdentifiableView createLedgerPosition(long parentOid, @NotNull GeneralPositionInformationContainer generalInformation,
            @NotNull DataTypeContainer dataTypeContainer, @NotNull Map<String, Object> dynamicAttributesInfo,
            ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException;

    @Create
    @MethodKey(1591)
    @NotNull
    IdentifiableView createStatisticPosition(long parentOid, @NotNull GeneralPositionInformationContainer generalInformation,
            @NotNull DataTypeContainer dataTypeContainer, @NotNull Map<String, Object> dynamicAttributesInfo,
            ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException;

    /**
     * Folder creation drops the DataTypeContainer but otherwise matches the position calls, ledger
     * here and statistic below.
     */
    @MethodKey(1959)
    @Create
    @NotNull
    IdentifiableView createLedgerPositionFolder(long parentOid, @NotNull GeneralPositionInformationContainer generalInformation,
            @NotNull Map<String, Object> dynamicAttributesInfo, ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException;

    @MethodKey(1960)
    @Create
    @NotNull
    IdentifiableView createStatisticPositionFolder(long parentOid, @NotNull GeneralPositionInformationContainer generalInformation,
            @NotNull Map<String, Object> dynamicAttributesInfo, ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException;

    /**
     * The general information and the attribute map may each be null per the annotations, and the
     * call is keyed by the folder's own OID.
     */
    @MethodKey(1594)
    @Update
    void updatePositionFolder(long oid, @Nullable GeneralPositionInformationContainer generalInformation,
            @Nullable Map<String, Object> dynamicAttributesInfo,
            ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException;

    @MethodKey(2075)
    @Update
    void updatePosition(long oid, @Nullable GeneralPositionInformationContainer generalInformation, @Nullable DataTypeContainer dataTypeContainer,
            @Nullable IdentifiableView newParent, @Nullable PositionSaldoSwitchContainer saldoSwitch,
            @Nullable ValuePercentageConfigurationContainer valuePercentageConfig, @Nullable Map<String, Object> dynamicAttributesInfo,
            ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException;
}
