/*
 * Server-side handlers for counter bookings. Each public method resolves the passed object ids
 * through IdentifiableManager.current() into financial areas, time levels, owners or handlers,
 * then hands the read, write, copy or delete to the journal's counter-booking handler or to
 * JournalCounterBookingHandlerUtil. Any IdentifiableNotFoundException raised along the way reaches
 * the client wrapped in a ServerAccessException. The longer writes post status updates to the
 * current LNFCSession under a caller-supplied status name, one before the work and one after it.
 * The cut operation runs the copy operation first and uses its boolean result to decide whether to
 * reset the target owner's counter booking.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.database.servlet.imdb.ViewObjectEnhancerHelper;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingLockContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CounterBookingPanelServletImpl extends AbstractIMDBServlet implements CounterBookingPanelServlet
{

	public void executeWritingSetCounterBookingOnJournal(long journalAreaOid, long yearOid, long ownerOid, @Nullable final CounterBookingRulesDataContainer dataContainer)
																			throws ServerAccessException	{
		try {
			FinancialArea financialArea = IdentifiableManager.current().getIdentifiable(journalAreaOid);
			TimeLevel acyear = IdentifiableManager.current().getIdentifiable(yearOid);
			CounterBookingOwner owner = IdentifiableManager.current().getIdentifiable(ownerOid);

			// A null container yields an empty map, so the handler receives no rules for this
			// owner instead of a null map.
			Map<CounterBookingContainerValueType, CounterBookingData> counterBookingDataMap = toCounterBookingDataMap(dataContainer);

			// The journal is taken from the time level for the given financial area, and its
			// handler stores the map under the owner.
			acyear.getJournal(financialArea).getJournalCounterBookingHandler().setCounterBooking(owner, counterBookingDataMap);
		}
		catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public void createCounterBookingCopy(@Nullable String statusName, @NotNull Set<IdentifiableView> viewObjects,
	                                     long financialAreaOid, long timeLevelOid,
	                                     @NotNull Set<IdentifiableView> sourceMonths,
	                                     @NotNull Set<IdentifiableView> targetMonths,
	                                     boolean fillEmptyOnly)
			throws ServerAccessException
	{
	  try {
		  FinancialArea financialArea = IdentifiableManager.current().getIdentifiable(financialAreaOid);
		  final TimeLevel timeLevel = IdentifiableManager.current().getIdentifiable(timeLevelOid);

		  LNFCSession session = (LNFCSession) getSession();
		  // The start status is posted before the copy; the completion status below is reached
		  // only when the util call returns normally.
		  session.statusChanged(new Status(statusName, (Data) UIText.DE("Initialisiere Gegenbuchungen..."), (byte) 3));

		  JournalCounterBookingHandlerUtil.createCounterBookingCopy(statusName, viewObjects, financialArea, timeLevel, sourceMonths, targetMonths, fillEmptyOnly);

		  session.statusChanged(new Status(statusName, (Data) UIText.DE("Kopieren der Gegenbuchung abgeschlossen"), (byte) 2));
		}
	  catch (IdentifiableNotFoundException e)	{
		  throw new ServerAccessException(e);
		}
	}

	public void executeWritingCutAndPasteCounterBookings(long fromJournalAreaOid, long monthSource, List<Long> ownerSources,
	                                                     long journalAreaOid, long monthTarget, long ownerTarget, String statusName)
			throws ServerAccessException
	{
		// not only copy and paste to the other places, but also delete at that one place
		boolean hasChanged = executeWritingCopyAndPasteCounterBookings(
				fromJournalAreaOid, monthSource, ownerSources, journalAreaOid, monthTarget, ownerTarget, statusName);

		// hasChanged is true only when at least one source matched the target in owner, journal
		// and month and was skipped. So the target reset below runs only when every source was
		// copied, or when the source list was empty.
		if (!hasChanged) {
			try {
				CounterBookingOwner to = IdentifiableManager.current().getIdentifiable(ownerTarget);
				LNFCSession session = (LNFCSession) getSession();
				session.statusChanged(new Status(statusName, (Data) UIText.textDE("Entfernen der Gegenbuchung für %1...").param("%1", (Data) to.getName()).build(), (byte) 3));

				// Passing null makes toCounterBookingDataMap build an empty map, so the target
				// owner's counter booking for that journal and month is set to no entries.
				executeWritingSetCounterBookingOnJournal(journalAreaOid, monthTarget, ownerTarget, null);
				session.statusChanged(new Status(statusName, (Data) UIText.DE("Einfügen der Gegenbuchung abschließen..."), (byte) 2));
			}
			catch (IdentifiableNotFoundException e) {
				throw new ServerAccessException(e);
			}
		}
	}

	public boolean executeWritingCopyAndPasteCounterBookings(long fromJournalAreaOid, long monthSource, List<Long> ownerSources,
	                                                         long journalAreaOid, long monthTarget, long ownerTarget, String statusTextForLoop)
			throws ServerAccessException
	{

		// Each source ORs the negated copy result into this flag, so it turns true as soon as one
		// source equals the target. Example: sources [A, B] with target A in the same journal and
		// month give true for A (skipped), and it stays true after B is copied.
		boolean hasChanged = false;
		try {
			CounterBookingOwner ownerT = IdentifiableManager.current().getIdentifiable(ownerTarget);
			FinancialArea journalT = IdentifiableManager.current().getIdentifiable(journalAreaOid);
			FinancialArea journalF = IdentifiableManager.current().getIdentifiable(fromJournalAreaOid);
			TimeLevel acyearT = IdentifiableManager.current().getIdentifiable(monthTarget);
			TimeLevel acyearF = IdentifiableManager.current().getIdentifiable(monthSource);
				
			for (Long ownerSourceOid : ownerSources) {
				// Each source owner is looked up inside the loop, so an unknown oid stops the
				// remaining sources after the earlier ones were already processed.
				CounterBookingOwner ownerF = IdentifiableManager.current().getIdentifiable(ownerSourceOid);
				try {
					hasChanged |= !copyAndPasteIfDifferent(journalF, acyearF, ownerF, journalT, acyearT, ownerT, statusTextForLoop);
				}
				catch (IdentifiableNotFoundException e) {
					// The helper returns the same exception unchanged, so it is rethrown here and
					// then wrapped by the outer catch.
					throw unwrapNotFoundException(e);
				}
			}
		}
		catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
		return hasChanged;
	}

  // Deleting Counter Bookings
	public void deleteCounterBookings(long financialAreaOid, long yearOid, @NotNull Set<TreeDataNode> removeCBNodes, String text)
			throws ServerAccessException
	{
		try	{
			FinancialArea financialArea = IdentifiableManager.current().getIdentifiable(financialAreaOid);
			final TimeLevel acyear = IdentifiableManager.current().getIdentifiable(yearOid);
			// The util receives the status name as well; the completion status is posted only
			// after it returns.
			JournalCounterBookingHandlerUtil.deleteCounterBookings(financialArea, acyear, removeCBNodes, text);
			LNFCSession session1 = (LNFCSession) getSession();
			session1.statusChanged(new Status(text, (Data) UIText.DE("Löschen der Gegenbuchungen abschließen..."), (byte) 2));
		}
		catch (IdentifiableNotFoundException e)	{
			throw new ServerAccessException(e);
		}
	}

	@NotNull
	public CounterBookingLockContainer readCounterBookingLockContainer(long timeLevelOid, long journalOid) throws ServerAccessException
	{
		try	{
			TimeLevel acyear = IdentifiableManager.current().getIdentifiable(journalOid);
			FinancialArea journal = IdentifiableManager.current().getIdentifiable(timeLevelOid);
			return acyear.getJournal(journal).getJournalCounterBookingHandler().createCounterBookingLockContainer();
		}
		catch (IdentifiableNotFoundException e)	{
			throw new ServerAccessException(e);
		}
	}

	// counter booking misc
	public void executeWritingSetCounterBookingOnHandler(long journalCBoid, long accountGroupOid, @NotNull Map<CounterBookingContainerValueType, CounterBookingRulesDataContainer> counterBookingDataContainerMap)
			throws ServerAccessException
	{
		try	{
			// The handler is fetched by its own oid and cast, so an oid of another kind fails with
			// a ClassCastException rather than a ServerAccessException.
			JournalCounterBookingHandler journalCounterBookingHandler = (JournalCounterBookingHandler) IdentifiableManager.current().getIdentifiable(journalCBoid);
			CounterBookingOwner owner = IdentifiableManager.current().getIdentifiable(accountGroupOid);

			// Unlike the single-container path, the whole map of containers is converted in one
			// call to ViewObjectEnhancerHelper.enhanceMap.
			Map<CounterBookingContainerValueType, CounterBookingData> data = ViewObjectEnhancerHelper.enhanceMap(counterBookingDataContainerMap);
			journalCounterBookingHandler.setCounterBooking(owner, data);
		}
		catch (IdentifiableNotFoundException e)	{
			throw new ServerAccessException(e);
		}
	}

	@NotNull
	private Map<CounterBookingContainerValueType, CounterBookingData> toCounterBookingDataMap(@Nullable CounterBookingRulesDataContainer rulesDataContainer)
	{
		Map<CounterBookingContainerValueType, CounterBookingData> counterBookingDataMap = new HashMap<>();

		if (rulesDataContainer != null) {
			// The server-side data object is created reflectively from the container's server
			// class, with the container as the only argument. The entry is keyed by the
			// container's value type, so the map never holds more than one entry.
			counterBookingDataMap.put(rulesDataContainer.getCounterBookingValueType(),
								 (CounterBookingData) ReflectionUtil.newInstanceForClass(rulesDataContainer.getServerClass(), new Object[]{rulesDataContainer}));
		}
		return counterBookingDataMap;
	}

	private boolean copyAndPasteIfDifferent(FinancialArea journalF, TimeLevel acyearF, CounterBookingOwner ownerF,
	                                        FinancialArea journalT, TimeLevel acyearT, CounterBookingOwner ownerT, String statusName)
	{
		// A copy onto itself is skipped: false is returned, with no status posted, only when
		// owner, journal and month all match. Example: the same owner and journal with another
		// month is still copied.
		if (Util.equals(ownerF, ownerT) && Util.equals(journalF, journalT) && Util.equals(acyearF, acyearT)) {
			return false;
		}

		LNFCSession session = (LNFCSession) getSession();
		session.statusChanged(new Status(statusName, (Data) UIText.textDE("Einfügen der Gegenbuchung für %1...").param("%1", (Data) ownerT.getName()).build(), (byte) 3));

    // Actually copy the CounterBooking
		JournalCounterBookingHandlerUtil.copyAndPasteCounterBooking(journalF, acyearF, ownerF, journalT, acyearT, ownerT);
		
		// The completion status follows the copy; true tells the caller that the copy was
		// performed.
		session.statusChanged(new Status(statusName, (Data) UIText.DE("Einfügen der Gegenbuchung abschließen..."), (byte) 2));
		return true;
	}
	
	/**
	 * Returns its argument unchanged; callers throw the result so that an outer catch in the same
	 * method wraps it.
	 */
	private static IdentifiableNotFoundException unwrapNotFoundException(final IdentifiableNotFoundException e)
	{
		return e;
	}

}
