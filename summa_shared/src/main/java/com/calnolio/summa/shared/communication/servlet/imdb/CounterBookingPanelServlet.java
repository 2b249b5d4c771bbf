/*
 * Declares a servlet contract for maintaining counter bookings. It covers setting counter-booking
 * rules on a journal position or on a handler, and copying counter bookings from one set of
 * IdentifiableViews to others. It also covers cutting or copying checked bookings and pasting them
 * to a target accounting position and level, deleting the bookings under selected tree nodes, and
 * reading a lock container. Every call carries an accounting period oid. The cut, copy-and-paste
 * and delete calls also carry a reversal posting tag string.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingLockContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The cut-and-paste and copy-and-paste calls take identical arguments: company oid,
 * aAccountingPeriodOid and aAccountingPeriodOid2, the checked oids, target accounting position,
 * target level oid and tag. Only the copy call returns a boolean; cut returns nothing. The handler
 * variant takes a non-null map keyed by CounterBookingContainerValueType, so a map with two
 * entries carries two rule containers for one handler. The checked oids and the tag carry no
 * nullability annotation. createCounterBookingCopy marks its name nullable and its three sets
 * non-null, and the lock read is marked never null.
 */
@Servlet( 536 )
public interface CounterBookingPanelServlet extends PackagedResponseServlet {

// -------------------------------------------------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------------------------------------------------
    /**
    * @param aJournalPositionOid
    * @param aAccountingPeriodOid
    * @param aExistingCounterBookingRulesDataContainer may be null if handler should be deleted
     */
    @ExecuteWriting @MethodKey( 537 )
    public void executeWritingSetCounterBookingOnJournal( final long   aJournalPositionOid,
                                                          final long   aCompanyOid,
                                                          final long   aAccountingPeriodOid,
                                                          @Nullable final CounterBookingRulesDataContainer aExistingCounterBookingRulesDataContainer )
            throws ServerAccessException;

    /**
     * @param aName
     * @param aCounterBookingsToBeCopied
     * @param aAccountingPeriodOid
     * @param aCompanyPositionOid
     * @param aCounterBookingsToBeCopiedTo
     * @param aCounterBookingDescendants
     * @param aCopyDescendants
     */
    @Create @MethodKey( 538 )
    public void createCounterBookingCopy( @Nullable String aName, @NotNull Set<IdentifiableView> aCounterBookingsToBeCopied, long aAccountingPeriodOid, long aCompanyPositionOid,
                                          @NotNull Set<IdentifiableView> aCounterBookingsToBeCopiedTo, @NotNull Set<IdentifiableView> aCounterBookingDescendants, boolean aCopyDescendants )
            throws ServerAccessException;

    /**
     * @param aCompanyOid
     * @param aAccountingPeriodOid
     * @param aCheckedOIDs
     * @param aTargetAccountingPosition
     * @param aTargetLevelOid
     * @param aAccountingPeriodOid2
     * @param aReversalPostingTag
     */
    @ExecuteWriting @MethodKey( 539 )
    public void executeWritingCutAndPasteCounterBookings(long aCompanyOid, long aAccountingPeriodOid, List<Long> aCheckedOIDs, long aTargetAccountingPosition, long aTargetLevelOid, long aAccountingPeriodOid2, String aReversalPostingTag ) throws ServerAccessException;

    /**
     * @param aCompanyOid
     * @param aAccountingPeriodOid
     * @param aCheckedOIDs
     * @param aTargetAccountingPosition
     * @param aTargetLevelOid
     * @param aAccountingPeriodOid2
     * @param aReversalPostingTag
     * @return Boolean Paste successfull?
     */
    @ExecuteWriting @MethodKey( 540 )
    public boolean executeWritingCopyAndPasteCounterBookings( long aCompanyOid, long aAccountingPeriodOid, List<Long> aCheckedOIDs, long aTargetAccountingPosition, long aTargetLevelOid, long aAccountingPeriodOid2, String aReversalPostingTag )
            throws ServerAccessException;

    /**
     * @param aAccountingPositionOid
     * @param aAccountingPeriodOid
     * @param aSelectedParentNodes
     * @param aReversalPostingTag
     */
    @Delete @MethodKey( 541 )
    public void deleteCounterBookings( long aAccountingPositionOid, long aAccountingPeriodOid, @NotNull Set<TreeDataNode> aSelectedParentNodes, String aReversalPostingTag )
            throws ServerAccessException;

    /**
     * @param aAccountingPositionOid
     * @param aAccountingPeriodOid
     */
    @Read @MethodKey( 542 ) @NotNull
    public CounterBookingLockContainer readCounterBookingLockContainer( long aAccountingPositionOid, long aAccountingPeriodOid )
        throws ServerAccessException;

    /**
     * @param aAccountingPeriodOid period oid
     * @param aHandlerOid
     * @param aExistingCounterBookingRulesByValueTypeMapforHandler
     * @throws ServerAccessException
     */
    @ExecuteWriting @MethodKey( 1654 )
    public void executeWritingSetCounterBookingOnHandler(long aAccountingPeriodOid, long aHandlerOid, @NotNull Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> aExistingCounterBookingRulesByValueTypeMapforHandler)
            throws ServerAccessException;
}
