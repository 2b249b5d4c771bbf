/*
 * Keeps an index of cancellation events in step with each event's cancellation month, and keeps
 * one sync event per planning journal. That sync event registers the cancellation events found for
 * the journal's first usable month and financial area. update and cancel change the index, but
 * only for events on actual time levels. synchronize walks a planning level's journals and
 * creates, updates or cancels each journal's sync event, depending on whether any matching events
 * remain. The legacy check builds sync events where none exist, and the copy methods clone sync
 * events from a master planning level into a copied one.
 */
package com.calnolio.summa.database.model.businessevent.cancellation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.shared.container.businessevent.CancellationSyncBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.PlanningStartValueSynchronizerDataContainer;

import java.util.Iterator;

import ln.base_util.Util;
import ln.imdb.txn.Transaction;

public class CancellationBEHandler {
	/**
	 * Compares the month stored in the extent with the event's current cancellation month and
	 * changes the index only when they differ. A null new month drops the key; any other month
	 * adds or replaces it. For example, stored March and new April replaces the key with April.
	 */
	public static void update(CancellationBE be) {
		// Events on any other kind of time level are never indexed, so there is nothing to keep in
		// step.
		if (!(be.getTimeLevel() instanceof ActualTimeLevel)) {
			return;
		}
		Month oldMonth = CancellationBEExtentHandler.getStornoMonth(be);
		Month newMonth = be.getCancellationMonth();
		if (Util.equals(oldMonth, newMonth)) {
			return;
		}
		if (newMonth == null) {
			CancellationBEExtentHandler.removeKey(be);
		} else {
			CancellationBEExtentHandler.addOrReplaceKey(be, newMonth);
		}
	}

	/**
	 * Drops the event's key only if a month is stored for it; unindexed events and non-actual
	 * levels are left untouched.
	 */
	public static void cancel(CancellationBE be) {
		if (!(be.getTimeLevel() instanceof ActualTimeLevel)) {
			return;
		}
		Month oldMonth = CancellationBEExtentHandler.getStornoMonth(be);
		if (oldMonth == null) {
			return;
		}
		CancellationBEExtentHandler.removeKey(be);
	}

	public static void synchronize(PlanningTimeLevel level) {
		for (Journal journal : level.getJournalList()) {
			// The lookup may return null, which the per-journal sync treats as "no sync event
			// yet".
			CancellationSyncBE syncBEForJournal = (CancellationSyncBE) journal
					.getUniqueBusinessEvent(CancellationSyncBE.class);
			synchronize(syncBEForJournal, journal);
		}
	}

	/**
	 * Matches are looked up by the journal level's first usable month and the journal's financial
	 * area. With no matches, an existing sync event is cancelled. Otherwise every match is
	 * registered on either a new event or the existing one, which is then stored or updated with
	 * the synchronize container.
	 */
	public static void synchronize(CancellationSyncBE be, Journal journal) {
		Iterator<CancellationBE> iterator = CancellationBEExtentHandler.getBEsByMonthAndArea(journal.getTimeLevel().getUsableMonthRange().getFirstMonth(), journal
				.getFinancialArea());
		if (!iterator.hasNext()) {
			// no target BEs left - cancel the sync-BE
			if (be != null) {
				be.cancelOrThrowRuntimeException();
			}
			return;
		}
		if (be == null) {
			// register all target BEs / create a new sync-BE
			be = new CancellationSyncBE(journal.getTimeLevel(),
					(AccountingArea) journal.getFinancialArea());
			while (iterator.hasNext()) {
				be.register(iterator.next());
			}
			be.store(CancellationSyncBEDataContainer.synchronizeContainer);
		} else {
			// register all target BEs / update the existing sync-BE
			while (iterator.hasNext()) {
				be.register(iterator.next());
			}
			be.update(CancellationSyncBEDataContainer.synchronizeContainer);
		}
	}

	/**
	 * Unlike synchronize, this uses the planning level's first month and the area returned by the
	 * journal area's own getFinancialArea. Journals without matches are skipped. A journal that
	 * already has a sync event throws, so this only serves levels that have none.
	 */
	public static void legacyCheckCancellationSyncBE(PlanningTimeLevel level) {

		for (Journal journal : level.getJournalList()) {
			Iterator<CancellationBE> iterator = CancellationBEExtentHandler.getBEsByMonthAndArea(level
					.getUsableMonthRange().getFirstMonth(),
					journal.getFinancialArea().getFinancialArea());
			if (!iterator.hasNext()) {
				// nothing to register - skip:
				continue;
			}
			CancellationSyncBE be = (CancellationSyncBE) journal
					.getUniqueBusinessEvent(CancellationSyncBE.class);
			if (be == null) {
				be = new CancellationSyncBE(journal.getTimeLevel(),
						(AccountingArea) journal.getFinancialArea());
			} else {
				throw new IllegalStateException("Not legacy!!!" + level);
			}
			while (iterator.hasNext()) {
				be.registerLegacy(iterator.next());
			}
			be.store(new PlanningStartValueSynchronizerDataContainer());
		}
	}

	public static void createCancellationBEForNewTimeLevel(long masterTimeLevelOID,
			long copyTimeLevelOID) {
		// A non-positive id on either side means there is nothing to copy; an unknown positive id
		// throws a runtime exception during lookup.
		if (masterTimeLevelOID <= 0 || copyTimeLevelOID <= 0) {
			return;
		}
		createCancellationBEForNewTimeLevel(
				(PlanningTimeLevel) IdentifiableManager.current()
						.getIdentifiableThrowRuntimeException(masterTimeLevelOID),
				(PlanningTimeLevel) IdentifiableManager.current()
						.getIdentifiableThrowRuntimeException(copyTimeLevelOID));
	}

	/**
	 * Copies the CancellationSyncBEs of all consolidation accounting areas into
	 * the journals of the copy-level
	 */
	public static void createCancellationBEForNewTimeLevel(PlanningTimeLevel masterPTL,
			PlanningTimeLevel copyPTL) {
		// Copies are made only when both levels start on the same first usable month, the month
		// the sync events were built from.
		if (!masterPTL.getUsableMonthRange().getFirstMonth()
				.equals(copyPTL.getUsableMonthRange().getFirstMonth())) {
			return;
		}
		try {
			// The context flag stays set for the whole copy and is removed in the finally block
			// even if a copy fails.
			Transaction.current().setContext(Transaction.current(),
					"CreatePlanningTimeLevelContext", Boolean.TRUE);

			Iterator<ConsolidationAccountingArea> consIt = SummaRoot.current()
					.getAccountingAreaFacade().getConsolidationAccountingAreas();
			while (consIt.hasNext()) {
				ConsolidationAccountingArea area = consIt.next();
				Journal journal = masterPTL.getJournal(area);
				CancellationSyncBE cancellationBE = (CancellationSyncBE) journal
						.getUniqueBusinessEvent(CancellationSyncBE.class);
				// Only consolidation areas whose master journal has a sync event get a copy,
				// stored in the copy level's journal for the same area.
				if (cancellationBE != null) {
					CancellationSyncBE copy = CancellationSyncBE.createCopyForNewJournal(
							cancellationBE, copyPTL.getJournal(area));
					copy.store(CancellationSyncBEDataContainer.synchronizeContainer);
				}
			}
		} finally {
			Transaction.current().removeContext(Transaction.current(),
					"CreatePlanningTimeLevelContext");
		}
	}
}
