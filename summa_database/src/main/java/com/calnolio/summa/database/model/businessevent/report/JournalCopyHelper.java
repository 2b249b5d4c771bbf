package com.calnolio.summa.database.model.businessevent.report;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.automaticbooking.AutoCompleteBE;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.credit.CreditBE;
import com.calnolio.summa.database.model.businessevent.criticalassociation.CriticalAssociationBusinessEventCopyInformation;
import com.calnolio.summa.database.model.businessevent.criticalassociation.CriticalAssociationBusinessEventOwner;
import com.calnolio.summa.database.model.businessevent.criticalassociation.CriticalAssociationCopyInformation;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.CriticalAssociationContainingBusinessEventContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JournalCopyHelper {
	
	/** The controller. */
	private Controller controller;
	
	/* Entry Update Handler. */
	@Nullable
	private final EntryUpdateHandler entryUpdateHandler;
	
	/**
	 * Creates a new JournalCopyHelper.
	 * 
	 * @param controller Controller.
	 */
	public JournalCopyHelper(Controller controller) {
		this(controller, null);
	}
	
	/**
	 * Creates a new JournalCopyHelper.
	 * 
	 * @param controller Controller.
	 * @param entryUpdateHandler Entry Update Handler.
	 */
	public JournalCopyHelper(Controller controller, @Nullable EntryUpdateHandler entryUpdateHandler) {
		this.controller = controller;
		this.entryUpdateHandler = entryUpdateHandler;
	}
	
	/**
	 * Returns the Journal for the specified elements, if it is unique.
	 * 
	 * This method also removes any elements from <code>elements</code> which have ancestors in <code>elements</code>.
	 * 
	 * @param elements Journal Elements.
	 * @return Journal, or null if an element is neither a BusinessEvent nor a JournalElement.
	 * @throws IllegalArgumentException if the elements belong to multiple journals.
	 */
	public static Journal getJournal(List elements) {
		Journal hit = null;
		
		Iterator i = elements.iterator();
		while (i.hasNext()) {
			Identifiable element = (Identifiable)i.next();
			Journal journal;
			JournalFolder parent;
			if (element instanceof BusinessEvent) {
				BusinessEvent be = (BusinessEvent)element;
				journal = be.getTimeLevel().getJournal(be.getFinancialArea());
				parent = be.getParent();
			} else if (element instanceof JournalElement) {
				parent = ((JournalElement)element).getParent();
				journal = ((JournalElement)element).getJournal();
			} else {
				// Elements already seen may have been removed from the list by then.
				return null;
			}
			
			if (hit == null) {
				hit = journal;
			} else if (!hit.equals(journal)) {
				// This is checked before pruning, so nested elements must also belong to the same
				// journal.
				throw new IllegalArgumentException("Multiple Journals detected!");
			}
			
			while (parent != null) {
				if (elements.contains(parent)) {
					// Remove elements that have ancestors in elements
					i.remove();
					break;
				}
				parent = parent.getParent();
			}
		}
		return hit;
	}
	
	/**
	 * Moves or copies the specified source elements into the specified target folder. Unless the deleteSources flag
	 * is set, the sources are deleted after being copied into another journal.
	 * 
	 * @param targetFolder Target Folder (at the end of this method, the <code>sourceElements</code> must be re-parented to be children of <code>targetFolder</code>.
	 * @param sourceElements Source JournalElements.
	 * @param deleteSources Copy flag: if set, the sources are copied and kept.
	 * @param respectDataLevelChange Ask for confirmation if the target journal differs from the source journal.
	 * @param createOrUpdateHistoricalCurrencyRates Create or update historical currency rates flag.
	 * @return Summary describing problems with the copy/move, or NIL if there are no problems (or if the operation was aborted).
	 */
	@NotNull
	public Data move(JournalFolder targetFolder, List<JournalElement> sourceElements, boolean deleteSources, boolean respectDataLevelChange, boolean createOrUpdateHistoricalCurrencyRates) {
		// default context is cut-and-paste or copy&paste of critical association BEs
		CriticalAssociationCopyInformation.Context context = deleteSources ? CriticalAssociationCopyInformation.Context.DELETE_CRITICAL_ASSOCIATION : CriticalAssociationCopyInformation.Context.CUT_AND_PASTE_CRITICAL_ASSOCIATION;
		// A copy (deleteSources set) drops critical associations on the new events. A move keeps
		// them and records the partner mapping in copyBusinessEvent.
		return move(targetFolder, sourceElements, deleteSources, respectDataLevelChange, createOrUpdateHistoricalCurrencyRates, new CriticalAssociationCopyInformation(context));
	}
	
	/**
	 * Moves or copies the specified source elements into the specified target folder. Unless the deleteSources flag
	 * is set, the sources are deleted after being copied into another journal.
	 * 
	 * @param targetFolder Target Folder (at the end of this method, the <code>sourceElements</code> must be re-parented to be children of <code>targetFolder</code>.
	 * @param sourceElements Source JournalElements.
	 * @param deleteSources Copy flag: if set, the sources are copied and kept.
	 * @param respectDataLevelChange Ask for confirmation if the target journal differs from the source journal.
	 * @param createOrUpdateHistoricalCurrencyRates Create or update historical currency rates flag.
	 * @param criticalAssociationCopyInfo Critical association copy information
	 * @return Summary describing problems with the copy/move, or NIL if there are no problems (or if the operation was aborted).
	 */
	@NotNull
	public Data move(JournalFolder targetFolder, List<JournalElement> sourceElements, boolean deleteSources, boolean respectDataLevelChange, boolean createOrUpdateHistoricalCurrencyRates, CriticalAssociationCopyInformation criticalAssociationCopyInfo) {
		// Besides finding the single source journal, this removes from sourceElements every
		// element whose ancestor is also in the list. A folder's descendants are then copied or
		// moved once, through the folder, and not a second time on their own. The caller's list is
		// changed.
		Journal sourceJournal = getJournal(sourceElements);
		Journal targetJournal = targetFolder.getJournal();
		
		// General Ledger change not allowed
		if (!Util.equals(sourceJournal.getFinancialArea().getGeneralLedger(), targetJournal.getFinancialArea().getGeneralLedger())) {
			throw new IllegalUserActionException(UIText.DE("Zwischen Journalen deren Buchungskreise unterschiedlichen Haupt- oder Statistikb\u00fcchern zugewiesen sind, k\u00f6nnen keine Gesch\u00e4ftsf\u00e4lle verschoben oder kopiert werden!"));
		}
		
		// A set deleteSources flag means copy and keep the sources; State.isCopy gets the same
		// value. Only a move within one journal re-parents elements in place. A copy, or a move
		// into another journal, goes through copyElement and, for a move, deletes the source
		// afterwards.
		boolean allEventsInSameJournal = sourceJournal.equals(targetJournal) && !deleteSources;
		
		// Only moves across journals are blocked by a master; a copy may keep the dependency.
		if (!deleteSources && !Util.equals(sourceJournal, targetJournal)) {
			// Elements that depend on a master cannot be moved into another journal
			Iterator i = sourceElements.iterator();
			while (i.hasNext()) {
				JournalElement element = (JournalElement)i.next();
				if (element instanceof SlaveCapable) {
					MasterCapable master = ((SlaveCapable)element).getMaster();
					if (master != null) {
						throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht in ein anderes Journal verschoben werden, da eine Abh\u00e4ngigkeit zum Element '%2' besteht!").param("%1", element.getName()).param("%2", master.getName()).build());
					}
				}
			}
		}
		
		// Ask for confirmation before moving or copying into another journal
		if (respectDataLevelChange && !sourceJournal.equals(targetJournal)) {
			// Thrown every time the journals differ while the flag is set. This and every check up
			// to the closed-planning check throws before any element is touched, so both journals
			// are still unchanged.
			throw new IllegalUserActionException(Text.valueOf("JournalCopyAskForChange"), "KEY_JournalCopyAskForChange");
		}
		
		// Only top-level source elements are checked; business events or handlers inside selected
		// folders are not looked at.
		if (createOrUpdateHistoricalCurrencyRates) {
			checkHistoricalRates(sourceJournal, targetJournal, sourceElements);
		}
		
		// Only business events are counted, recursively through folders. Handlers and empty
		// folders add nothing, so with a total count of 0 the closed-planning check is skipped.
		State state = new State(targetJournal, sourceElements, deleteSources, false);
		
		// Do not allow moves/copies into a closed planning time level
		if (state.totalCount > 0) {
			if (targetJournal.getTimeLevel() instanceof PlanningTimeLevel) {
				if (targetJournal.getTimeLevel().isClosed()) {
					throw new IllegalUserActionException(UIText.textDE("Die Plan-Datenebene '%1' ist geschlossen. Bitte \u00f6ffnen Sie zun\u00e4chst die Plan-Datenebene!").param("%1", targetJournal.getTimeLevel().getName()).build(), "KEY_JournalCopy");
				}
			}
		}
		
		Iterator i = sourceElements.iterator();
		while (i.hasNext()) {
			JournalElement element = (JournalElement)i.next();
			
			// Elements handled before the abort stay moved or copied. The method then returns NIL
			// rather than the failures recorded so far.
			if (controller.isPleaseAbort()) {
				break;
			}
			
			if (allEventsInSameJournal) {
				moveElement(targetFolder, element, state);
			} else {
				int failuresBefore = state.messages.size();
				copyElement(targetFolder, element, JournalElementCopyingPolicy.NONE, state, criticalAssociationCopyInfo, new HashSet());
				// The source is deleted only if no business event inside it was rejected, as
				// recorded in the state's messages.
				if (!deleteSources && state.messages.size() == failuresBefore) {
					deleteElement(element);
				}
			}
		}
		
		if (controller.isPleaseAbort()) {
			// Operation has been aborted
			return Text.NIL;
		}
		
		// NIL when every business event succeeded, otherwise one line per rejected business event.
		return state.buildSummary();
	}
	
	/**
	 * Copies the specified source elements into the specified target folder.
	 * 
	 * @param journalFolder Target Folder.
	 * @param sourceElements Source JournalElements.
	 * @param createEntryPolicy Create Entry Policy
	 * @param criticalAssociationCopyInfo Critical association copy information
	 */
	public void createCopy(JournalFolder journalFolder, List<JournalElement> sourceElements, JournalElementCopyingPolicy createEntryPolicy, CriticalAssociationCopyInformation criticalAssociationCopyInfo) {
		Journal journal = journalFolder.getJournal();
		// isCopy is true here, so credits with a critical association owner are rejected even
		// within the same time level. Nothing is returned; rejections reach the caller only
		// through Controller.moveFailed.
		State state = new State(journal, sourceElements, true, false);
		for (int i = 0; i < sourceElements.size(); i++) {
			copyElement(journalFolder, sourceElements.get(i), createEntryPolicy, state, criticalAssociationCopyInfo, new HashSet());
		}
	}
	
	/**
	 * Moves the specified identifiable into the specified folder.
	 * 
	 * @param folder Folder.
	 * @param identifiable Identifiable, either a JournalFolder or BusinessEvent.
	 * @param state State.
	 */
	private void moveElement(JournalFolder folder, Identifiable identifiable, State state) {
		if (controller.isPleaseAbort()) {
			return;
		}
		
		if (identifiable instanceof BusinessEvent) {
			BusinessEvent be = (BusinessEvent)identifiable;
			// The event is taken from its actual parent, looked up from the journal's root folder.
			// That is valid because this path only runs when the source and target journals are
			// equal.
			folder.getJournal().getJournalFolderHandler().getRootFolder().getParentOf(be).removeChild(be);
			folder.addChild(be);
			// A move within one journal is never rejected, so each moved business event counts as
			// processed.
			state.recordFailure(be, Controller.OK);
		} else {
			JournalElement element = (JournalElement)identifiable;
			element.getParent().removeChild(element);
			if (element instanceof JournalFolder) {
				((JournalFolder)element).setParentFolder(null);
			}
			folder.addChild(element);
		}
	}
	
	/**
	 * Deletes the specified identifiable.
	 * 
	 * @param identifiable Identifiable, either a JournalFolder or BusinessEvent.
	 */
	private void deleteElement(Identifiable identifiable) {
		// Only these three kinds are deleted; any other element stays in the source journal.
		// Business events are cancelled rather than killed.
		if (identifiable instanceof BusinessEvent) {
			((BusinessEvent)identifiable).cancelOrThrowRuntimeException();
		} else if (identifiable instanceof PersistentHistoricalRateJournalHandler) {
			identifiable.kill();
		} else if (identifiable instanceof JournalFolder) {
			((JournalFolder)identifiable).kill();
		}
	}
	
	/**
	 * Creates a copy of the specified source element in the target folder.
	 * 
	 * @param targetFolder Target Folder.
	 * @param sourceElement Source JournalElement.
	 * @param createEntryPolicy Create Entry Policy for counterbookings.
	 * @param state State.
	 * @param criticalAssociationCopyInfo Copy Info
	 * @param knownElements Known Elements, to avoid duplicate copies
	 */
	private void copyElement(JournalFolder targetFolder, Identifiable sourceElement, JournalElementCopyingPolicy createEntryPolicy, State state, CriticalAssociationCopyInformation criticalAssociationCopyInfo, Set<Identifiable> knownElements) {
		if (controller.isPleaseAbort()) {
			return;
		}
		
		// A rejected folder is skipped together with its whole subtree.
		if (!createEntryPolicy.createFilter().test((JournalElement)sourceElement)) {
			return;
		}
		
		if (sourceElement instanceof BusinessEvent) {
			copyBusinessEvent(targetFolder, sourceElement, state, criticalAssociationCopyInfo);
		} else if (sourceElement instanceof HistoricalRateJournalHandler) {
			copyHistoricalRateHandler(targetFolder, (HistoricalRateJournalHandler)sourceElement);
		} else if (sourceElement instanceof JournalFolder) {
			JournalFolder oldFolder = (JournalFolder)sourceElement;
			JournalFolder newFolder = new JournalFolder();
			// The new folder is recorded before the child loop. If targetFolder lies inside
			// oldFolder, or is oldFolder itself, the loop meets the new copy among oldFolder's
			// children and skips it instead of copying it again without end. Only folders created
			// here enter the set.
			knownElements.add(newFolder);
			
			targetFolder.addChild(newFolder);
			newFolder.copyFrom(oldFolder);
			
			Iterator i = oldFolder.getChildren().iterator();
			while (i.hasNext()) {
				Identifiable element = (Identifiable)i.next();
				if (!knownElements.contains(element)) {
					copyElement(newFolder, element, createEntryPolicy, state, criticalAssociationCopyInfo, knownElements);
				}
			}
		}
	}
	
	/**
	 * Copies the specified be and moves it to target folder.
	 * 
	 * @param targetFolder Target Folder.
	 * @param be Business Event.
	 * @param state State.
	 * @param criticalAssociationCopyInfo Critical Association Copy Information
	 */
	private void copyBusinessEvent(JournalFolder targetFolder, Identifiable be, State state, CriticalAssociationCopyInformation criticalAssociationCopyInfo) {
		byte status;
		
		BusinessEvent sourceBE = (BusinessEvent)be;
		// The status is decided before createCopyFor, so no container is built for rejected
		// events.
		status = determineCopyStatus(sourceBE, targetFolder.getJournal(), state.isCopy, criticalAssociationCopyInfo.getContext());
		
		BusinessEventDataContainer bedContainer = null;
		if (status == Controller.OK) {
			bedContainer = sourceBE.createCopyFor(targetFolder.getJournal());
			
			// The month range can only be judged on the container built for the target journal.
			if (BusinessEventDataContainer.isInvalidMonthRangeContainer(bedContainer)) {
				status = Controller.INVALID_MONTH_RANGE;
			}
		}
		
		if (status != Controller.OK) {
			state.recordFailure(sourceBE, status);
			// The controller gets the summary built so far, including this failure.
			controller.moveFailed(sourceBE, status, state.buildSummary());
			return;
		}
		
		boolean owner = sourceBE instanceof CriticalAssociationBusinessEventOwner;
		CriticalAssociationCopyInformation.Context context = criticalAssociationCopyInfo.getContext();
		BusinessEvent targetBE = sourceBE.newInstance(targetFolder.getJournal());
		
		// Here bedContainer of an owner must be a
		// CriticalAssociationContainingBusinessEventContainer, or the cast throws. The new event
		// starts without an owner, and the copied data drops the association.
		if (owner && context == CriticalAssociationCopyInformation.Context.DELETE_CRITICAL_ASSOCIATION) {
			((CriticalAssociationBusinessEventOwner)targetBE).setCriticalAssociationOwner(null);
			((CriticalAssociationContainingBusinessEventContainer)bedContainer).deleteCriticalAssociation();
		} else if (owner && context == CriticalAssociationCopyInformation.Context.CUT_AND_PASTE_CRITICAL_ASSOCIATION) {
			// In cut-and-paste, only the partner's link back to the source is cleared. The source
			// keeps its own link, so the partner can still be read for the mapping below.
			CriticalAssociationBusinessEventOwner impl = ((CriticalAssociationBusinessEventOwner)sourceBE).getCriticalAssociationOwner();
			if (impl != null) {
				impl.setCriticalAssociationOwner(null);
			}
		}
		
		// Rates are adjusted before storing, so the stored entries already carry the target's
		// currency set.
		if (targetBE instanceof DefaultBusinessEvent && bedContainer instanceof DefaultBusinessEventGenerator) {
			adjustHistoricalRates((DefaultBusinessEventGenerator)bedContainer, sourceBE.getJournal(), targetFolder.getJournal());
		}
		
		targetFolder.addChild(targetBE);
		
		AccountValueStoringEngine.storeBusinessEvent(targetBE, bedContainer, entryUpdateHandler);
		
		state.recordFailure(sourceBE, Controller.OK);
		
		// If BE is critical association owner and copy is initiated by a user action, then...
		if (owner && (context == CriticalAssociationCopyInformation.Context.CUT_AND_PASTE_CRITICAL_ASSOCIATION || context == CriticalAssociationCopyInformation.Context.TIME_LEVEL_COPY_USING_TEMPLATE)) {
			// ...create a mapping between the original and copied critical association BE for the subsequent
			// handling of the partner BE
			CriticalAssociationBusinessEventOwner sourcePartner = (CriticalAssociationBusinessEventOwner)be;
			// A mapping is only made while the source still has a partner. In the template context
			// nothing above has cleared any link.
			if (sourcePartner.getCriticalAssociationOwner() != null) {
				criticalAssociationCopyInfo.putBusinessEventCopyInformation(sourcePartner, new CriticalAssociationBusinessEventCopyInformation(sourcePartner.getCriticalAssociationOwner(), (CriticalAssociationBusinessEventOwner)targetBE));
			}
		}
	}
	
	/**
	 * Copies the specified HistoricalRateJournalHandler and moves it to target folder.
	 * 
	 * @param targetFolder Target Folder.
	 * @param handler Historical Rate Handler.
	 */
	private void copyHistoricalRateHandler(JournalFolder targetFolder, HistoricalRateJournalHandler handler) {
		Journal targetJournal = targetFolder.getJournal();
		
		// Only a handler from a consolidation area going into an accounting area is refused. This
		// exception ends the whole operation, while rejected business events are only recorded.
		if (isConsolidationRateHandler(handler, targetJournal)) {
			throw new IllegalUserActionException(UIText.DE("Elemente vom Typ 'Umrechnung mit historischen Kursen', die in einem Konsolidierungskreis angelegt wurden, k\u00f6nnen nicht in einen Buchungskreis eingef\u00fcgt werden."));
		}
		
		handler.createCopy(targetJournal, targetFolder, entryUpdateHandler);
	}
	
	/**
	 * Aligns the historical rates in the copied data with the target's active conversions for the
	 * transaction currency. Example: source conversions reach display currencies A and B, target
	 * conversions reach B and C. Rates keyed by A's id are removed, B's are kept, and C's is added
	 * as 1.0. Removal goes by conversion, so if B is reached by a different conversion in the two
	 * sets, B loses its rate and is re-added as 1.0. Equal sets change nothing.
	 */
	private void adjustHistoricalRates(DefaultBusinessEventGenerator generator, Journal sourceJournal, Journal targetJournal) {
		TransactionCurrency cur = generator.getTransactionCurrency();
		Set<CurrencyConversion> oldAvailableCurrencyConvs = sourceJournal.getFinancialArea().getCurrencySupport().getActiveCurrencyConversionsBySource(cur);
		Set<CurrencyConversion> newAvailableCurrencyConvs = targetJournal.getFinancialArea().getCurrencySupport().getActiveCurrencyConversionsBySource(cur);
		if (!oldAvailableCurrencyConvs.equals(newAvailableCurrencyConvs)) {
			Set<Long> removedCurs = oldAvailableCurrencyConvs.stream().filter(e -> !newAvailableCurrencyConvs.contains(e)).map(e -> e.getDisplayCurrency().getObjectID()).collect(Collectors.toSet());
			Set<DisplayCurrency> newCurs = newAvailableCurrencyConvs.stream().map(CurrencyConversion::getDisplayCurrency).collect(Collectors.toSet());
			generator.getBlocks().forEach(block -> 
					// process all booking rows of this block
					block.getAllPositionModelsBookingRowsList().forEach( bookingRow -> 
							bookingRow.getBookingValues().values().forEach( bookingValueContainer -> {
								// for all booking value containers, remove all rates from currencies that do not take part any more
								Map<Long, Double> rates = bookingValueContainer.getHistoricalRates();
								rates.entrySet().removeIf(entry -> removedCurs.contains(entry.getKey()));
								// and add all rates that have been added (defaulting to 1.0)
								for (DisplayCurrency oid : newCurs) {
									long currencyId = oid.getObjectID();
									// A rate already present for a currency still in use is kept.
									if (!rates.containsKey(currencyId)) {
										rates.put(currencyId, 1d);
									}
								}
							})
			));
		}
	}
	
	/**
	 * Returns true if the journal of the specified handler belongs to a
	 * {@link com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea}
	 * and the target journal to a {@link com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea}.
	 * 
	 * @param handler Historical Rate Handler.
	 * @param targetJournal Target Journal.
	 * @return true if moving/ copying <code>handler</code> to the target journal is not allowed.
	 */
	private boolean isConsolidationRateHandler(HistoricalRateJournalHandler handler, Journal targetJournal) {
		Journal sourceJournal = handler.getJournal();
		return sourceJournal.getFinancialArea() instanceof ConsolidationArea && targetJournal.getFinancialArea() instanceof AccountingArea;
	}
	
	/**
	 * Checks prior to copying or moving of BusinessEvents or HistoricalRateJournalHandlers whether historical rates
	 * would have to be adjusted, and asks for confirmation if so.
	 * 
	 * @param sourceJournal Source Journal.
	 * @param targetJournal Target Journal.
	 * @param sourceElements Source JournalElements.
	 */
	private void checkHistoricalRates(Journal sourceJournal, Journal targetJournal, List<JournalElement> sourceElements) {
		// Stops at the first mismatch. The thrown key lets the caller ask for confirmation before
		// anything has changed.
		Text errorMessage = null;
		for (JournalElement sourceElement : sourceElements) {
			if (sourceElement instanceof DefaultBusinessEvent) {
				DefaultBusinessEvent defaultBE = (DefaultBusinessEvent) sourceElement;
				
				// Compare active currency conversions of the BE's financial area and the target journal
				TransactionCurrency transactionCurrency = defaultBE.getTransactionCurrency();
				// Compares against the event's own financial area, not the source journal's.
				Set oldAvailableCurrencyConvs = defaultBE.getFinancialArea().getCurrencySupport().getActiveCurrencyConversionsBySource(transactionCurrency);
				Set newAvailableCurrencyConvs = targetJournal.getFinancialArea().getCurrencySupport().getActiveCurrencyConversionsBySource(transactionCurrency);
				// Events without historical rates pass even when the conversion sets differ.
				if (!oldAvailableCurrencyConvs.equals(newAvailableCurrencyConvs) && defaultBE.hasHistoricalRates()) {
					errorMessage = Text.valueOf("Invalid historical rates found. Please confirm auto-adjusting of historical rates.");
					break;
				}
			} else if (sourceElement instanceof PersistentHistoricalRateJournalHandler) {
				List activeConversionsSource = sourceJournal.getFinancialArea().getCurrencySupport().getActiveCurrencyConversions();
				List activeConversionsTarget = targetJournal.getFinancialArea().getCurrencySupport().getActiveCurrencyConversions();
				
				// Mutual containsAll compares the conversions regardless of order and duplicates.
				boolean activeConversionsMatch = activeConversionsSource.containsAll(activeConversionsTarget) && activeConversionsTarget.containsAll(activeConversionsSource);
				if (!activeConversionsMatch) {
					errorMessage = Text.valueOf("Invalid historical rates found. Please confirm auto-adjusting of historical rates.");
					break;
				}
			}
		}
		if (errorMessage != null) {
			throw new IllegalUserActionException(errorMessage, "KEY_JournalCopyAskForAutoAdjustments");
		}
	}
	
	/**
	 * Returns the copy status of the specified identifiable which will be moved into the specified journal.
	 * 
	 * @param be Business Event.
	 * @param targetJournal Target Journal.
	 * @param copyAccountingTransactions true if the business event is copied.
	 * @param context The context within which this method is called.
	 * @return Status.
	 */
	private byte determineCopyStatus(BusinessEvent be, Journal targetJournal, boolean copyAccountingTransactions, CriticalAssociationCopyInformation.Context context) {
		// Uses the journal of the event's own time level and financial area, independent of the
		// folder it sits in.
		Journal journal = be.getTimeLevel().getJournal(be.getFinancialArea());
		boolean boundsChanged = !journal.equals(targetJournal);
		boolean dataLevelChanged = !journal.getTimeLevel().equals(targetJournal.getTimeLevel());
		
		// The counterbooking check runs only when the journal changes and the event is an
		// AutoCompleteBE. Accounts without entries in this event are skipped.
		if (boundsChanged && be instanceof AutoCompleteBE) {
			Iterator i = ((AutoCompleteBE)be).getAllMasterAccounts().iterator();
			while (i.hasNext()) {
				BookableAccount account = (BookableAccount)i.next();
				
				if (!EntryManager.getEntries(be, account).hasNext()) {
					continue;
				}
				
				CounterBookingData handler = JournalCounterBookingHandlerUtil.getAssociatedData(account, targetJournal.getFinancialArea(), targetJournal.getTimeLevel(), AccountUtil.getCorrespondingCounterBookingContainerValueType(account));
				// Both no data and an explicit no-booking setting count as missing. This check
				// runs first, so it wins over a time level rejection.
				if (handler == null || handler instanceof CounterBookingData.NoBooking) {
					return Controller.MISSING_COUNTERBOOKING;
				}
			}
		}
		
		if (!be.getPermittedTimeLevelType().isPermitted(targetJournal.getTimeLevel())) {
			// Any time level that is not actual is reported as planning.
			if (targetJournal.getTimeLevel() instanceof ActualTimeLevel) {
				return Controller.INVALID_TARGET_TIME_LEVEL_ACTUAL;
			}
			
			return Controller.INVALID_TARGET_TIME_LEVEL_PLANNING;
		}
		
		/*
		 * Credits which have a critical association owner can neither be copied nor moved into
		 * a journal with a different time level.
		 */
		boolean forceCopy = context == CriticalAssociationCopyInformation.Context.TIME_LEVEL_COPY_USING_TEMPLATE; // copy using template
		// A template copy is exempt. Otherwise a credit with a critical association owner is
		// rejected when the time level changes or when copying. A move within the same time level
		// is allowed.
		if (!forceCopy && (dataLevelChanged || copyAccountingTransactions) && be instanceof CreditBE) {
			CreditBE credit = (CreditBE)be;
			if (credit.getCriticalAssociationOwner() == null) {
				return Controller.OK;
			}
			else {
				return Controller.INVALID_COPY_MOVE_USER_ACTION_FOR_CREDIT_BE;
			}
		}
		return Controller.OK;
	}
	
	/**
	 * State.
	 */
	private static class State {
		
		/** The title. */
		private final Data title;
		
		/** The summary messages. */
		private final List<Data> messages;
		
		/** true if we are copying. */
		private final boolean isCopy;
		
		/** true if the status is enabled. */
		private final boolean statusEnabled;
		
		/** The processed count. */
		private int processedCount;
		
		/** The total count. */
		private int totalCount;
		
		/**
		 * Creates a new State.
		 * 
		 * @param targetJournal Target Journal.
		 * @param sourceElements Source JournalElements.
		 * @param isCopy Copy flag.
		 * @param statusEnabled Status enabled flag.
		 */
		public State(Journal targetJournal, List sourceElements, boolean isCopy, boolean statusEnabled) {
			this.messages = new ArrayList();
			
			this.title = UIText.textDE("Journal f\u00fcr %1 (%2)").param("%1", targetJournal.getFinancialArea().getName()).param("%2", targetJournal.getTimeLevel().getName()).build();
			this.isCopy = isCopy;
			this.statusEnabled = statusEnabled;
			
			Iterator i = sourceElements.iterator();
			while (i.hasNext()) {
				Identifiable element = (Identifiable)i.next();
				countElement(element);
			}
		}
		
		/**
		 * Builds and returns a summary, or NIL if there were no messages.
		 * 
		 * @return Summary.
		 */
		@NotNull
		private Data buildSummary() {
			if (messages.isEmpty()) {
				return UITextBlock.NIL;
			}
			
			UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
			
			if (isCopy) {
				builder.append((Data) UITextBlock.DE("Folgende Buchungen konnten nicht kopiert werden:\n\n"));
			} else {
				builder.append((Data) UITextBlock.DE("Folgende Buchungen konnten nicht verschoben werden:\n\n"));
			}
			Iterator i = messages.iterator();
			while (i.hasNext()) {
				Data message = (Data)i.next();
				builder.append("- ").append(message).appendLine();
			}
			return builder.toUITextBlock();
		}
		
		/**
		 * Records the specified status for the specified business event: success is counted,
		 * any other status is added to the summary messages.
		 * 
		 * @param be Element.
		 * @param statusCode Status Code.
		 */
		private void recordFailure(BusinessEvent be, byte statusCode) {
			// Only OK advances processedCount; any other status adds a message and is not counted.
			if (statusCode == Controller.OK) {
				processedCount++;
				reportProgress();
				return;
			}
			
			Data statusMessage = describeStatus(statusCode);
			
			// One summary line per rejected event, as "name: message".
			messages.add(UIText.textDE("%1: %2").param("%1", be.getName()).param("%2", statusMessage).build());
		}
		
		/**
		 * Reports the current progress.
		 */
		private void reportProgress() {
			if (!statusEnabled) {
				return;
			}
			
			UIText statusMessage;
			
			if (isCopy) {
				statusMessage = (UIText) UIText.textDE("Kopiere Buchung %1 von %2...").param("%1", Text.valueOf(String.valueOf(processedCount))).param("%2", totalCount).build();
			} else {
				statusMessage = (UIText) UIText.textDE("Verschiebe Buchung %1 von %2...").param("%1", processedCount).param("%2", totalCount).build();
			}
			
			LNFCSession session = (LNFCSession)SessionManager.currentSession();
			session.statusChanged(new Status("KEY_JournalCopy", title, processedCount, totalCount, statusMessage));
		}
		
		/**
		 * Counts the specified element.
		 * 
		 * @param element Element.
		 */
		private void countElement(Identifiable element) {
			// Only business events count toward totalCount; folders contribute their descendants.
			if (element instanceof BusinessEvent) {
				totalCount++;
			} else if (element instanceof JournalFolder) {
				Iterator i = ((JournalFolder)element).getChildren().iterator();
				while (i.hasNext()) {
					JournalElement child = (JournalElement)i.next();
					countElement(child);
				}
			}
		}
		
		/**
		 * Describes the specified status code.
		 * 
		 * @param statusCode Status Code.
		 * @return Message.
		 */
		@NotNull
		private Data describeStatus(byte statusCode) {
			if (statusCode == Controller.MISSING_COUNTERBOOKING) {
				return UIText.DE("Die Konfiguration der automatischen Gegenbuchungen im Zieljournal ist unvollst\u00e4ndig.");
			} else if (statusCode == Controller.INVALID_TARGET_TIME_LEVEL_ACTUAL) {
				return UIText.DE("Die Buchung darf nicht in eine Ist-Datenebene kopiert oder verschoben werden.");
			} else if (statusCode == Controller.INVALID_TARGET_TIME_LEVEL_PLANNING) {
				return UIText.DE("Die Buchung darf nicht in eine Plan-Datenebene kopiert oder verschoben werden.");
			} else if (statusCode == Controller.INVALID_MONTH_RANGE) {
				return UIText.DE("Die Buchung ist im Zieljournal ung\u00fcltig.");
			} else if (statusCode == Controller.INVALID_COPY_MOVE_USER_ACTION_FOR_CREDIT_BE) {
				return UIText.DE("Der Kredit kann weder kopiert noch in ein Journal mit einer anderen Datenebene verschoben werden!");
			} else {
				// OK never reaches this method, because recordFailure returns first. A new
				// Controller code needs a branch here, or recording it throws.
				throw new IllegalArgumentException("Unknown CopyStatus" + statusCode);
			}
		}
	}
	
	/**
	 * The status codes are compared by exact value and must stay distinct. isPleaseAbort is polled
	 * before every element, and moveFailed is called once per rejected business event.
	 */
	public static interface Controller {
	
		/** OK. */
		public static final byte OK = 1;
		
		/** Missing CounterBooking. */
		public static final byte MISSING_COUNTERBOOKING = 2;
		
		/** Invalid Month Range. */
		public static final byte INVALID_MONTH_RANGE = 4;
		
		/** Invalid Target TimeLevel ActualTime. */
		public static final byte INVALID_TARGET_TIME_LEVEL_ACTUAL = 7;
		
		/** Invalid Target TimeLevel PlanningTime. */
		public static final byte INVALID_TARGET_TIME_LEVEL_PLANNING = 8;
		
		/** Invalid copy/move user action for credit BE. */
		public static final byte INVALID_COPY_MOVE_USER_ACTION_FOR_CREDIT_BE = 9;
		
		/**
		 * Please Abort.
		 * 
		 * @return true if we should abort.
		 */
		public boolean isPleaseAbort();
		
		/**
		 * Called with the specified errorCode if a BE could not be moved or copied.
		 * 
		 * @param be BE.
		 * @param errorCode Error Code.
		 * @param message Localized error message.
		 */
		public void moveFailed(BusinessEvent be, byte errorCode, @NotNull Data message);
	}
}
