/*
 * Declares the servlet contract registered under @Servlet(436) for reading valuation levels and
 * creating valuation level deltas and groups, plus one schedulable merge. Each method throws
 * ServerAccessException and has its own @MethodKey.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Schedulable;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;

import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server Servlet interface.
 */
@Servlet(436)
public interface ValuationLevelPanelServlet extends PackagedResponseServlet {

    /**
     * Merges the valuation level deltas.
     *
     * @param param   The parameter class used for scheduling the operation.
     */
    @MethodKey(3161)
    @ExecuteWriting
    @Schedulable(DelayedExecutionConfigurationType.MERGE)
    void executeWritingMergeValuationLevelDeltas(@NotNull MergeParameter param) throws ServerAccessException;

    /**
     * The only read in this servlet that takes no arguments.
     */
    @MethodKey(439)
    @Read
    boolean readIsDefaultValuationLevelLockedForManualBookings() throws ServerAccessException;

    /**
     * Needs both the group OID and a purpose type OID, and may return null, so callers must check.
     */
    @MethodKey(440)
    @Read
    @Nullable TreeDataNode readFirstValuationLevelForGroup(final long vlgOID, final long purposeTypeOID) throws ServerAccessException;

    /**
     * Keyed by a tax type OID rather than a group, and may also return null.
     */
    @SuppressWarnings("JavaDoc")
    @MethodKey(5838)
    @Read
    @Nullable TreeDataNode readValuationLevel(final long taxTypeOID) throws ServerAccessException;

    /**
     * bindings must be non-null. Like createValuationLevelGroup below, this returns void, so the
     * new object's identity is not handed back to the caller.
     */
    @MethodKey(1681)
    @Create
    void createValuationLevelDelta(
        final NameData nameData, boolean aShowNameAlways, final ValuationLevelDeltaType taxationType,
        @NotNull final Map<String, Object> bindings, long ownerID)
        throws ServerAccessException;

    /**
     * attributeValues must be non-null. effectingOID is a primitive long and comes last, after the
     * map.
     */
    @MethodKey(1683)
    @Create
    void createValuationLevelGroup(
        final NameData nameData,
        boolean showAlways,
        @NotNull final Map<String, Object> attributeValues,
        final long effectingOID) throws ServerAccessException;

}
