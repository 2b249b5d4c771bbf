package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.StateModelEvent;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.StateType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.imdb.DatabaseAccess;

/**
 * Checks the statistic model assignment states of registered owners after a database access.
 * <p>
 * Clients register the owners whose assignment state should be checked.
 */
public class PersistentAssignmentStateController
    extends ScheduledSingleMAPostDatabaseAccessRunner
    implements XMLImportFinalizer.Finalizer
{
    /**
     * OIDs registered for the next check. A set, so registering the same owner twice checks it
     * once.
     */
    private Set<Long> pendingOwnerIds = new HashSet<Long>();
    private boolean checkAllOwners = false;

    /**
     * @return the instance of this runner registered with the current database access
     */
    public static PersistentAssignmentStateController getInstance()
    {
        DatabaseAccess dah = DatabaseAccess.current();
        // There is one instance per database access, keyed by this name. The first call creates
        // and registers it, and later calls return the same instance, so registrations accumulate.
        PersistentAssignmentStateController runner = (PersistentAssignmentStateController)dah
            .getScheduledPostDatabaseAccessRunner("StatisticModelsModificationController");
        if (runner == null)
        {
            runner = new PersistentAssignmentStateController();
            dah.addScheduledPostDatabaseAccessRunner("StatisticModelsModificationController", runner);
        }
        return runner;
    }

    /**
     * @return a finalizer checking all assignment state config owners after an XML import
     */
    public static XMLImportFinalizer.Finalizer getStateCheckerXMLFinalizer()
    {
        // A fresh instance, not registered with the database access, with check-all already set,
        // so running it refreshes every owner.
        PersistentAssignmentStateController stateCheckScheduler = new PersistentAssignmentStateController();
        stateCheckScheduler.checkAllPersistentAssignmentStateConfigOwner();
        return stateCheckScheduler;
    }
    
    private PersistentAssignmentStateController()
    {
        super("StatisticModelsModificationController", false);
    }

    /**
     * Registers a statistic model data owner to be checked for modification of data on the next update.
     * @param ownerOid OID of data or data container that may contain data used by the statistic model
     */
    public void checkPersistentAssignmentConfigOwner(long ownerOid)
    {
        pendingOwnerIds.add(ownerOid);
    }

    /**
     * Registers all statistic model data owners to be checked for modification of data on the next update.
     * @return this
     */
    public PersistentAssignmentStateController checkAllPersistentAssignmentStateConfigOwner()
    {
        checkAllOwners = true;
        return this;
    }

    @Override
    public void execute()
    {
        checkAssignmentStates();
    }
    
    public void run()
    {
        checkAssignmentStates();
    }
    
    @SuppressWarnings("unchecked")
    private void checkAssignmentStates()
    {
        StatisticModelsState state = (StatisticModelsState)SummaRoot.current().getStateModel()
            .getState(StateType.StatisticModelAssignments);
        // Without an assignment state model nothing is checked and no StateModelEvent is
        // scheduled.
        if (state == null)
        {
            return;
        }
        for (Long ownerOid : pendingOwnerIds)
        {
            try
            {
                // The lookup doubles as an existence test: owners that are no longer found have
                // their state removed, even in check-all mode.
                PersistentAssignmentStateConfigOwner stateChecker =
                    (PersistentAssignmentStateConfigOwner)IdentifiableManager.current().getIdentifiable(ownerOid.longValue());
                if (checkAllOwners)
                {
                    // In check-all mode this loop only prunes vanished owners; refreshing is left
                    // to the loop over all workspaces below.
                    continue;
                }
                StatisticModelStateChecker modelChecker = new StatisticModelStateChecker(state, stateChecker);
                modelChecker.refreshState();
            }
            catch (IdentifiableNotFoundException e)
            {
                state.removeStatisticModelState(ownerOid);
            }
        }
        if (checkAllOwners)
        {
            // The double cast through a raw List converts the returned list's element type, which
            // is why the unchecked warning is suppressed.
            List<PersistentAssignmentStateConfigOwner> ownerList = (List<PersistentAssignmentStateConfigOwner>)(List)SummaRoot.current()
                .getWorkspaceManager().getAllWorkspaces(PersistentAssignmentStateConfigOwner.class);
            for (PersistentAssignmentStateConfigOwner stateChecker : ownerList)
            {
                StatisticModelStateChecker modelChecker = new StatisticModelStateChecker(state, stateChecker);
                modelChecker.refreshState();
            }
        }
        // Scheduled once after all checks, even when no owner was pending.
        NotificationHandler.current().schedule(new StateModelEvent(StateType.StatisticModelAssignments));
    }
}
