/*
 * Resolves time levels and cancellation sync events by OID and runs a single operation on each for
 * clients, rethrowing a missing object as ServerAccessException. Changing a time level's month
 * range is the one step sequence. Business events outside the new range are fitted into it first,
 * then the range is set, and a planning time level whose start month moved is synchronized within
 * the existing transaction.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationSyncBE;
import com.calnolio.summa.database.model.businessevent.timelevelsync.TimeLevelSyncHandler;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.container.businessevent.CancellationSyncBEDataContainer;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Servlet for everything related to {@link TimeLevel}s. 
 *
 */
public class TimeLevelServletImpl extends AbstractIMDBServlet implements TimeLevelServlet
{
    @Override
    public void deleteTimeLevelAnyway(long oid) throws ServerAccessException
    {
        try
        {
            TimeLevel timeLevel = IdentifiableManager.current().getIdentifiable(oid);
            timeLevel.killAnyway();
        }
        catch (IdentifiableNotFoundException e)
        {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public Set<Long> readAllPlanningTimeLevelOIDs()
    {
        final Set<Long> planningTimeLevelOIDs = new HashSet<>();

        // Gathered into a set, so each OID appears once; the flag passed to the iterator decides
        // which levels are walked.
        SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(true).forEachRemaining(tl -> planningTimeLevelOIDs.add(tl.getObjectID()));

        return planningTimeLevelOIDs;
    }
    
    @Override
    public CancellationSyncBEDataContainer readReloadedDataContainer(long cancellationSyncBEOID) throws ServerAccessException
    {
        try
        {
            // The OID must name a CancellationSyncBE, otherwise the cast throws ClassCastException
            // instead of ServerAccessException.
            return ((CancellationSyncBE)IdentifiableManager.current().getIdentifiable(cancellationSyncBEOID)).reloadDataContainer();
        }
        catch (IdentifiableNotFoundException ifnfe)
        {
            throw new ServerAccessException(ifnfe);
        }
    }
    
    @Override
    public void executeWritingRefreshAndRebook(long oid) throws ServerAccessException
    {
        try
        {
            CancellationSyncBE cancellationSyncBE = IdentifiableManager.current().getIdentifiable(oid);
            cancellationSyncBE.refreshAndRebook();
        }
        catch (IdentifiableNotFoundException e)
        {
            throw new ServerAccessException(e);
        }
    }

	@Override
	public void executeWritingSetMonthInterval(SetTimeLevelIntervalParameter params) throws ServerAccessException
	{
		// The transport interval is converted to a MonthRange first, so the private method works
		// on one range type.
		setTimeLevelMonthRange(params.getTimeLevelOID(), LisaTimeUtil.toMonthRange(params.getNewMonthInterval()));
	}

	private void setTimeLevelMonthRange(long timeLevelID, MonthRange newRange) throws ServerAccessException
	{
		try
		{
			TimeLevel timeLevel = IdentifiableManager.current().getIdentifiable(timeLevelID);
			// The old start is read before setMonthRange, because afterwards the level reports the
			// new start and the comparison below could never differ.
			Month prevStart = timeLevel.getUsableMonthRange().getFirstMonth();

			// the business events outside the new range are fitted to it, their values in their months (the client warns they are deleted)
			if (!newRange.contains(timeLevel.getUsableMonthRange()))
				AccountValueStoringEngine.fitToTimeLevelMonthRange(timeLevel, newRange, (StatusListener) getSession());
			// actually change the month range and check if sync is necessary
			timeLevel.setMonthRange(newRange);

			// For example, moving a planning level's start from January to March triggers the
			// sync, while only moving its end month does not; actual time levels never sync here.
			if (!timeLevel.isActualTimeLevel() && !prevStart.equals(newRange.getFirstMonth())) // start month change in a planning time level always needs a sync (even when the time level has no bookings)
			{
				// start synchronization (invoke turned off)
				Session session = getSession();
				assert session instanceof CalnoLioDatabaseUserSession : "session must be a CalnoLioDatabaseUserSession!";

				TimeLevelSyncHandler syncHandler = new TimeLevelSyncHandler((CalnoLioDatabaseUserSession) session,
						timeLevelID, false, "TIME_LEVEL_SET_MONTH_RANGE");
				syncHandler.synchronizeTimeLevelWithinExistingTxn(new ArrayList<>());
			}
		}
		catch (Exception e)
		{
			// Any checked or runtime failure while fitting, setting or synchronizing is wrapped in
			// ServerAccessException for the client.
			throw new ServerAccessException(e);
		}
	}
}
