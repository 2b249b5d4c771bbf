/*
 * Lets the client read and change the settings of the ValueDependentBEHandler held by the current
 * SummaRoot's time level model, and start its revalidation. The settings are the automatic
 * recalculation flag and the number of iterations. Revalidation can cover everything, a single
 * time level, or a single value-dependent business event. After a full or time-level revalidation
 * succeeds, the matching journal state changes are cleared. On CircleReferenceException or
 * NoAuditTrailException, a state change is scheduled on ValueDependentBERevalidater before the
 * error propagates. Each method fetches the handler again, so all state lives in the model rather
 * than in the servlet.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.audittrail.NoAuditTrailException;
import com.calnolio.summa.database.model.businessevent.listener.CircleReferenceException;
import com.calnolio.summa.database.model.businessevent.listener.RevalidateUpdateContainer;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBE;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEHandler;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBERevalidater;
import com.calnolio.summa.database.model.changeevent.util.parameter.ReasonParameter;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;

import org.jetbrains.annotations.NotNull;

/**
 * The servlet has no fields; every setting read or written here lives in the handler.
 */
public class StateServletImpl extends AbstractIMDBServlet implements StateServlet {

	@Override
	public boolean readIsAutomaticListenerRecalculation() {
		return SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler().isAutomaticRecalculation();
	}

	/**
	 * This flips the flag, for example true to false, and returns nothing, so a client must call
	 * readIsAutomaticListenerRecalculation to learn the new value.
	 */
	@Override
	public void updateToggleAutomaticListenerRecalculation() {
		ValueDependentBEHandler handler = SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler();
		handler.setAutomaticRecalculation(!handler.isAutomaticRecalculation());
	}

	/**
	 * Although ServerAccessException is declared, this body only returns the handler's count.
	 */
	@Override
	public int readNumberOfIterations() throws ServerAccessException {
		return SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler().getNumberOfIterations();
	}

	@Override
	public void updateNumberOfIterations(int numberOfIterations) {
		// The count is passed on without any range check here; any limit is left to the handler.
		ValueDependentBEHandler handler = SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler();
		handler.setNumberOfIterations(numberOfIterations);
	}

	/**
	 * The result tells whether recalculation was on before the call: if it was on, it is switched
	 * off and true is returned; if it was already off, nothing changes and false is returned.
	 */
	@Override
	public boolean updateAutomaticRecalculationToDeactivated() {
		ValueDependentBEHandler handler = SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler();
		if (handler.isAutomaticRecalculation()) {
			handler.setAutomaticRecalculation(false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calling this when recalculation is already on changes nothing.
	 */
	@Override
	public void updateAutomaticRecalculationToActivated() {
		ValueDependentBEHandler handler = SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler();
		if (!handler.isAutomaticRecalculation()) {
			handler.setAutomaticRecalculation(true);
		}
	}

	@Override
	public void updateRevalidateAll() {
		try {
			SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler().revalidate(true, SessionManager
				.currentSessionOrNull());
			// State changes are cleared only after revalidate returns normally, so a failed run
			// keeps its pending changes.
			ValueDependentBERevalidater.clearAllStateChanges();
		} catch (CircleReferenceException e) {
			// The state change is scheduled before the exception is wrapped, so it is recorded
			// even though this request fails.
			ValueDependentBERevalidater.scheduleCircleReferenceStateChange(e);
			throw new IllegalUserActionException(e);
		} catch (NoAuditTrailException e) {
			ValueDependentBERevalidater.scheduleAuditTrailStateChange(e);
			// The exception is rethrown unchanged; since the method declares no throws clause, it
			// must be unchecked.
			throw e;
		}
	}

	@Override
	public void updateRevalidateTimeLevel(long timeLevelOID) {
		ValueDependentBEHandler handler = SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler();
		// An unknown OID raises a runtime exception here, before any revalidation starts.
		final TimeLevel timeLevel =
			(TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelOID);
		try {
			handler.revalidate(timeLevel, SessionManager.currentSessionOrNull());
			// Only this time level's entry in the journal state is cleared, unlike the full
			// revalidation, which clears all entries.
			clearTimeLevelStateChange(timeLevel);
		} catch (CircleReferenceException e) {
			ValueDependentBERevalidater.scheduleCircleReferenceStateChange(e);
			throw new IllegalUserActionException(e);
		} catch (NoAuditTrailException e) {
			ValueDependentBERevalidater.scheduleAuditTrailStateChange(e);
			throw e;
		}
	}

	@Override
	public void updateRevalidateValueListener(long valueDependentBEOID) {
		// The object must be both a ValueDependentBE and a BusinessEvent, because it is cast to
		// each in turn.
		final ValueDependentBE valueDependentBE = (ValueDependentBE) IdentifiableManager.current()
			.getIdentifiableThrowRuntimeException(valueDependentBEOID);
		try {
			((BusinessEvent) valueDependentBE).update(new RevalidateUpdateContainer());

			// After the update, a change event is created that names the object in both object
			// positions, with code 1007 and a ReasonParameter.
			ChangeEventService
				.get()
				.create(valueDependentBE, valueDependentBE, 1007,
					new ChangeEventParameter[] { new ReasonParameter((byte) 7) });
		} catch (NoAuditTrailException e) {
			// Only NoAuditTrailException is caught in this method, and it gets the same scheduling
			// and rethrow as in the other revalidations.
			ValueDependentBERevalidater.scheduleAuditTrailStateChange(e);
			throw e;
		}
	}

	@Override
	@NotNull
	public NavigationPoint readAuditTrailRootFolderNavigationPoint(long timeLevelOID) throws ServerAccessException {
		try {
			// A missing time level is a runtime exception and is not wrapped; only a
			// NavigationException from building the navigation point is turned into
			// ServerAccessException.
			final TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
				timeLevelOID);

			return SummaRoot.current().getAuditTrailManager().getAuditTrailRootFolder(timeLevel)
				.createNavigationPoint();
		} catch (NavigationException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Removes the journal state change recorded for a single time level.
	 */
	private static void clearTimeLevelStateChange(final TimeLevel timeLevel) {
		ValueDependentBERevalidater.getJournalState().clearStateChange(timeLevel);
	}
}
