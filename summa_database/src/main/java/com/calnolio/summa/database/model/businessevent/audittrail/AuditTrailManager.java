/*
 * Keeps one root folder of audit trails per time level in a persistent map, and uses the trails in
 * those trees to decide whether bookings, exchange-rate changes and assistant reports may be
 * changed, with each authorizing trail logging the booked event or rate. The validation methods
 * walk a time level's whole folder tree through the nested AuditTrailIterator, which finds this
 * manager again via SummaRoot and reads the same folder map. Per-user visibility answers are
 * cached in the current transaction's context until resetCaches removes them. Root folders come
 * into existence once per time level: fresh or copied for new planning levels, read from XML, or
 * built by legacyInit with LegacyHandler supplying the closed actual months. Killing a time level
 * kills and drops its folder.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.AbstractIdentifiableFolder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.FinalizerContextKey;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.apps.AssistantReportNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.AutoKillBusinessEvent;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.EntryUpdateValidatorProperties;
import com.calnolio.summa.database.model.businessevent.PlanningStartValueSynchronizer;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelStateOpenMonths;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.AuditTrailSearchParameter;
import com.calnolio.user.shared.misc.SessionUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Month;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The Audit Trail Manager holds a root folder of audit trails for each time level. Every root folder contains a list with {@link AuditTrail}s and may contain a sub folder structure.
 * 
 * The Audit Trail Manager acts as listener for changes on time levels, especially for time level deletion.
 */
public final class AuditTrailManager extends DefaultIdentifiable implements PersistentListener, Searchable, DefaultObjectGraphMember {
	
	/**
	 * Returned by getWriteAccessPermissions, so writing to this manager requires the
	 * edit-audit-trail permission.
	 */
	private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.AuditTrailPermissions.EDIT_AUDIT_TRAIL);

	/**
	 * Written into the file by exportXML and compared by importXML, which rejects a file whose
	 * version attribute has any other value.
	 */
	private static String versionId = "1.0";

	/* context keys */
	private static String permissionCacheKey = "auditTrailPermissionCache";

	/**
	 * Keys are the time levels this manager listens to (see register), so deleting a time level
	 * reaches subjectKilled; values are the root folders whose trees every iterator walks.
	 */
	private PersistentMap<TimeLevel, AuditTrailFolder> folderMap = new PersistentHashMap<>();
	/**
	 * Element and attribute names shared by exportXML and importXML; changing one breaks reading
	 * of files written with the other.
	 */
	private static String folderMapElementName = "FolderMap";
	private static String rootFolderElementName = "AuditTrailRootFolder";
	private static String timeLevelOidAttribute = "timeLevelOID";
	private static String versionIdAttribute = "versionID";

	/////////////////////
	// caching implementation
	/////////////////////

	public void resetCaches() {
		// Removes the per-user visibility cache that showAuditTrailOrFolder keeps in the current
		// transaction, so the next call recomputes every answer from the current folders and
		// permissions.
		Transaction.current().removeContext(this, permissionCacheKey);
	}
	
	/**
	 * Looks the ID up through the identifiable manager and casts the result, so an ID of an object
	 * that is not an AuditTrailElement fails with a ClassCastException.
	 */
	public AuditTrailElement getAuditTrailOrFolder(long auditTrail) {
		return (AuditTrailElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(auditTrail);
	}
	
	/**
	 * A folder is shown when it is empty or when at least one child is shown, found by recursion.
	 * A business event trail is shown when it covers all financial areas, lists no areas, or the
	 * user holds the access permission for at least one listed area. A currency conversion trail
	 * needs the show-currency permission; any other trail is shown. The isFolder flag must match
	 * the element's type or the cast below fails.
	 */
	public boolean showAuditTrailOrFolder(long auditTrail, boolean isFolder, SessionUser sessionUser) {
		// The cache is a map from user ID to a map from element ID to answer, stored in the
		// transaction context under this manager, so it lives only as long as the transaction or
		// until resetCaches.
		Map<Long, Map<Long, Boolean>> permissionCacheForAllUsers = (Map<Long, Map<Long, Boolean>>) Transaction.current().computeContextIfAbsent(this, permissionCacheKey, HashMap<Long, Map<Long, Boolean>>::new);
		Map<Long, Boolean> permissionCacheForUser = permissionCacheForAllUsers.computeIfAbsent(sessionUser.getObjectID(), userId -> new HashMap<>());

		// A null value means no answer was computed yet in this transaction; both true and false
		// are cached.
		Boolean returnValue = permissionCacheForUser.get(auditTrail);

		if (returnValue != null) {
			return returnValue;
		} else {
			returnValue = false;

			if (isFolder) {
				AuditTrailFolder folder = (AuditTrailFolder) getAuditTrailOrFolder(auditTrail);
				List<FolderElement> children = folder.getChildren();

				// An empty folder counts as visible, so newly created folders are not hidden.
				if (children.isEmpty()) {
					returnValue = true;
				} else {
					for (FolderElement child : children) {
						// Children are classified as folders by type; the loop stops at the first
						// visible child, and every child checked on the way has its own answer
						// cached by the recursive call.
						if (showAuditTrailOrFolder(child.getObjectID(), child instanceof AbstractIdentifiableFolder, sessionUser)) {
							returnValue = true;
							break;
						}
					}
				}
			} else {
				AuditTrail auditTrailElement = (AuditTrail) getAuditTrailOrFolder(auditTrail);

				if (auditTrailElement instanceof BusinessEventAuditTrail) {

					Iterator<FinancialArea> areaIterator = ((BusinessEventAuditTrail) auditTrailElement).financialAreaIterator();

					// A trail listing no areas is treated like one used for all areas. Example: a
					// trail for areas X and Y is shown to a user who may access only Y, because
					// the loop finds Y.
					if (((BusinessEventAuditTrail) auditTrailElement).isUsedForAllFinancialAreas() || !areaIterator.hasNext()) {
						returnValue = true;
					} else {
						while (areaIterator.hasNext()) {
							FinancialArea financialArea = areaIterator.next();
	
							// Consolidation areas and other financial areas are mapped to
							// different permissions; see createAreaAccessPermission.
							Permission permission = createAreaAccessPermission(financialArea);
							if (sessionUser.getPermissionStore().grantsPermission(permission)) {
								returnValue = true;
								break;
							}
						}
					}
				} else if (auditTrailElement instanceof CurrencyConversionAuditTrail) {
					returnValue = sessionUser.getPermissionStore().grantsPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
				} else {
					returnValue = true;
				}
			}

			// Stored under the element ID for this user, including false, so repeated calls for
			// hidden elements skip the permission checks.
			permissionCacheForUser.put(auditTrail, returnValue);
		}

		return returnValue;
	}

	/////////////////////
	// manager implementation
	/////////////////////

	public AuditTrailManager(long objectID) {
		// Every manager gets the same fixed name; only the object ID differs.
		super(objectID, Name.valueOf("audit trail manager"));
	}

	@Override
	@NotNull
	public Set<Permission> getWriteAccessPermissions() {
		return writeAccessPermissions;
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Registers every time level that currently has a root folder; createRootFolder and
		// importXML call fireListenerModified after changing these keys.
		helper.registerAll(folderMap.keySet());
	}

	public void subjectKilled(@NotNull PersistentListenerSubject subject) {
		// Only time levels are registered, so the subject is one of the map keys; its folder is
		// killed first, then the entry is removed.
		assert (subject instanceof TimeLevel);
		((AuditTrailFolder) folderMap.get(subject)).kill();
		folderMap.remove(subject);
	}

	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons) {
		// Do nothing
	}

	/**
	 * Pushes the time level's new usable month range to every AuditTrail in its tree, including
	 * trails in subfolders, because the iterator walks the whole tree.
	 */
	public void timeLevelMonthRangeChange(TimeLevel timeLevel) {

		// Adapt month ranges of all audit trails
		for (Iterator<AuditTrail> iter = new AuditTrailIterator<>(timeLevel, AuditTrail.class); iter.hasNext();) {
			AuditTrail auditTrail = iter.next();
			auditTrail.timeLevelMonthRangeChanged(timeLevel.getUsableMonthRange());
		}
	}

	/**
	 * Throws when the booking's time level is closed, unless the booking comes from a planning
	 * start value synchronizer whose journal is being killed, or time level validation is switched
	 * off. Then, unless the event auto-kills or the audit trail check is switched off, at least
	 * one business event trail of the level must authorize the entry, or a NoAuditTrailException
	 * is thrown.
	 */
	public void validateEntryThrowIllegalUserActionException(final BookingEntry bookingEntry, final EntryUpdateValidatorProperties validatorProperties) {

		final TimeLevel timeLevel = bookingEntry.getTimeLevel();

		// a closed time level rejects bookings, except those of a planning start value synchronizer while its journal is being killed
		if (timeLevel.isClosed()
				&& !(bookingEntry.getBusinessEvent().getJournal().isKillingInProgress()
						&& bookingEntry.getBusinessEvent() instanceof PlanningStartValueSynchronizer)
				&& validatorProperties.isValidateTimeLevel()) {
			throw new IllegalUserActionException(UIText.textDE("Die Buchung kann nicht durchgeführt werden, da "
															   + "die Datenebene '%1' geschlossen ist!")
														.param("%1", timeLevel.getNameData())
														.build());
		}

		// check for audit trails
		if (!(bookingEntry.getBusinessEvent() instanceof AutoKillBusinessEvent) && validatorProperties.isCheckAuditTrailsAuthorization()) {

			// Stays false when the level's tree holds no business event trail, so a level without
			// trails rejects every checked booking.
			boolean found = false;

			// The loop does not stop at the first match: every trail that authorizes the entry
			// logs the event, so one event can appear in several trail logs.
			for (Iterator<BusinessEventAuditTrail> iter = new AuditTrailIterator<>(timeLevel, BusinessEventAuditTrail.class); iter.hasNext();) {
				BusinessEventAuditTrail businessEventAuditTrail = iter.next();

				if (businessEventAuditTrail.authorizesBookingEntry(bookingEntry)) {
					// Log entry to audit trail
					businessEventAuditTrail.log(bookingEntry.getBusinessEvent());

					found = true;
				}
			}

			if (!found) {

				// The month shown in the message is built from the year and month of the booking
				// day.
				throw new NoAuditTrailException(bookingEntry.getBusinessEvent().createIdentifiableView(),
												UIText.textDE("Das Anlegen, Ändern und Löschen von Buchungen in "
															  + "der Datenebene '%1' für den Buchungskreis '%2' "
															  + "in der Bewertungsebene '%3' im Monat '%4' wird "
															  + "von keinem Audit Trail erlaubt!")
																 .param("%1", timeLevel.getName())
																 .param("%2", bookingEntry.getProfitCenter().getFinancialArea().getName())
																 .param("%3", bookingEntry.getValuationLevel().getName())
																 .param("%4", Month.valueOf(bookingEntry.getDay().getYear(), bookingEntry.getDay().getMonth()))
																 .build());
			}
		}
	}

	/**
	 * Returns the set of consolidation areas, for which the selected report is unauthorized by all audit trails.
	 * 
	 * @param timeLevel
	 *            Time level
	 * @param group
	 *            Group
	 * @param monthRange
	 *            Selected month range
	 * @param valuationLevelDeltas
	 *            Target valuation level deltas
	 * @return Set of consolidation areas with unauthorized reports
	 */
	public Set<ConsolidationArea> getUnauthorizedConsolidationAreas(TimeLevel timeLevel, PersistentGroup group, MonthRange monthRange, Set<Long> valuationLevelDeltas) {
		// Checks only the direct children of the group's fix consolidation area folder that are
		// consolidation areas; areas in subfolders are not visited. Example: children A, B and a
		// folder F, with only A authorized for the whole range, yields {B}.
		return group.getFixConsolidationAreaFolder()
				.getChildParentSupport()
				.getSortableChildren()
				.stream()
				.filter(folderElement -> folderElement instanceof ConsolidationArea)
				.map(folderElement -> (ConsolidationArea) folderElement)
				.filter(area -> {
					// An area is unauthorized if any single month of the range fails
					// isMonthAuthorized.
					return !isMonthRangeAuthorized(timeLevel, area, monthRange, valuationLevelDeltas);
				})
				.collect(Collectors.toCollection(HashSet::new));
	}

	/**
	 * Checks whether a given month range in a given consolidation area and set of target valuation level deltas is authorized by at least one audit trail.
	 * 
	 * @param timeLevel
	 *            Time level
	 * @param area
	 *            Consolidation area
	 * @param monthRange
	 *            Selected month range
	 * @param valuationLevelDeltas
	 *            Target valuation level deltas
	 * @return true, if there is an audit trail authorizing the given month range in the given consolidation area and target valuation level deltas
	 */
	public boolean isMonthRangeAuthorized(TimeLevel timeLevel, ConsolidationArea area, MonthRange monthRange, Set<Long> valuationLevelDeltas) {
		// Stops at the first month that is not authorized; an empty month range counts as
		// authorized.
		for (com.calnolio.lisa.time.Month month : monthRange) {
			if (!isMonthAuthorized(timeLevel, area, month, valuationLevelDeltas)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether a given month in a given consolidation area and set of target valuation level deltas is authorized by at least one audit trail.
	 * 
	 * @param timeLevel
	 *            Time level
	 * @param area
	 *            Consolidation area
	 * @param month
	 *            Selected month
	 * @param valuationLevelDeltas
	 *            Target valuation level deltas
	 * @return true, if there is an audit trail authorizing the given month in the given consolidation area and target valuation level deltas
	 */
	public boolean isMonthAuthorized(TimeLevel timeLevel, ConsolidationArea area, com.calnolio.lisa.time.Month month, Set<Long> valuationLevelDeltas) {
		// A fresh iterator and a fresh delta set are built for every month, so the removals below
		// never carry over between months.
		Iterator<BusinessEventAuditTrail> iterator = new AuditTrailIterator<>(timeLevel, BusinessEventAuditTrail.class);
		// Each OID is resolved and cast, so an OID that is not a ValuationLevelDelta fails with a
		// ClassCastException.
		Set<ValuationLevelDelta> relatedValuationLevelDeltas = new HashSet<>(valuationLevelDeltas.size());

		for (Long deltaOid : valuationLevelDeltas) {
			relatedValuationLevelDeltas.add((ValuationLevelDelta) IdentifiableManager.current().getIdentifiableThrowRuntimeException(deltaOid));
		}

		// The deltas may be covered by several trails together. Example: deltas {A, B}; trail 1
		// authorizes area and month for {A}, leaving {B}; trail 2 authorizes them for {B, C},
		// leaving nothing, so the result is true. A trail used for all deltas that authorizes area
		// and month returns true at once. With an empty delta set only such a trail can return
		// true.
		while (iterator.hasNext()) {
			BusinessEventAuditTrail auditTrail = iterator.next();

			if (relatesToDeltas(relatedValuationLevelDeltas, auditTrail)) {
				if (auditTrail.authorizes(area, month)) {

					// Selected deltas are authorized by audit trail
					if (auditTrail.isUsedForAllValuationLevelDeltas()) {
						return true;
					} else {
						// Removes from the local remaining set the deltas this trail covers;
						// deltas it lists that were not requested make no difference.
						relatedValuationLevelDeltas.removeAll(auditTrail.getRelatedValuationLevelDeltas());

						if (relatedValuationLevelDeltas.isEmpty()) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Returns if an audit trail is responsible for any of the given deltas
	 * 
	 * @return true if audit trail responds to any given delta, false otherwise
	 */
	private boolean relatesToDeltas(Set<ValuationLevelDelta> relatedValuationLevelDeltas, BusinessEventAuditTrail auditTrail) {
		// True when the trail covers every delta or shares at least one delta with the remaining
		// set; trails that share none are skipped before the more costly authorization check.
		return auditTrail.isUsedForAllValuationLevelDeltas() || relatedValuationLevelDeltas.stream().anyMatch(delta -> auditTrail.getRelatedValuationLevelDeltas().contains(delta));
	}

	/**
	 * Works like the booking check: every currency conversion trail of the level that authorizes
	 * the rate change for the month logs the rate, and if none does a NoAuditTrailException is
	 * thrown.
	 */
	public void validateConversionRateChangeThrowIllegalUserActionException(CurrencyConversion rate, com.calnolio.lisa.time.Month month, TimeLevel timeLevel) {
		boolean found = false;

		for (Iterator<CurrencyConversionAuditTrail> iter = new AuditTrailIterator<>(timeLevel, CurrencyConversionAuditTrail.class); iter.hasNext();) {
			CurrencyConversionAuditTrail auditTrail = iter.next();

			if (auditTrail.authorizesConversionChange(rate, month)) {
				// Log entry to audit trail
				auditTrail.log(rate);

				found = true;
			}
		}

		if (!found) {
			throw new NoAuditTrailException(rate.createIdentifiableView(),
											UIText.textDE("Die Änderung am Wechselkurs '%1' im Monat '%2' für die "
														  + "Datenebene '%3' kann nicht durchgeführt werden, da sie "
														  + "von keinem Audit Trail erlaubt wird!")
															.param("%1", rate.getName())
															.param("%2", Text.safeValueOf(month.getName()))
															.param("%3", timeLevel.getName())
															.build());
		}
	}
	
	@NotNull
	public List<UIText> validateReportChange(@NotNull AssistantReportNode report) {
		if (report.hasBusinessEvent()) {
			TimeLevel timeLevel = report.getTimeLevel();
			MonthInterval monthRange = report.getMonthRange();
			ValuationLevelDelta delta = report.getTargetValuationLevelDelta();
			ConsolidationArea area = report.getConsolidationArea();
			
			if (timeLevel.isClosed()) {
				return List.of(UIText.textDE("Der Bericht kann nicht angelegt, geändert oder gelöscht werden, da "
						+ "die Datenebene '%1' geschlossen ist!")
					.param("%1", timeLevel.getNameData())
					.build());
			}
			
			List<UIText> errorMessages = new ArrayList<>();
			
			for (Month month : monthRange) {
				boolean authorized = false;

				// The inner loop breaks at the first authorizing trail, since one trail suffices
				// for a month.
				for (Iterator<BusinessEventAuditTrail> iter = new AuditTrailIterator<>(timeLevel, BusinessEventAuditTrail.class); iter.hasNext();) {
					BusinessEventAuditTrail businessEventAuditTrail = iter.next();

					if (businessEventAuditTrail.authorizesAreaDeltaMonth(area, delta, month)) {
						authorized = true;
						break;
					}
				}
				
				if (!authorized) {
					errorMessages.add(UIText.textDE("Das Anlegen, Ändern oder Löschen von Berichten in "
							+ "der Datenebene '%1' für den Konsolidierungskreis '%2' "
							+ "in der Bewertungsebene '%3' im Monat '%4' wird "
							+ "von keinem Audit Trail erlaubt!")
							.param("%1", timeLevel.getName())
							.param("%2", area.getName())
							.param("%3", delta.getName())
							.param("%4", month)
							.build());
				}
			}
			
			return errorMessages;
		}
		
		return Collections.emptyList();
	}

	/**
	 * Follows parent links up to the top folder, then searches the map for the time level whose
	 * root folder equals it; null input or a top folder not in the map yields null. The search is
	 * linear in the number of time levels.
	 */
	public TimeLevel getTimeLevel(AuditTrailFolder auditTrailFolder) {
		if (auditTrailFolder == null) {
			return null;
		}

		AuditTrailFolder root = auditTrailFolder;

		while (root.getParent() != null) {
			root = (AuditTrailFolder) root.getParent();
		}

		for (Map.Entry<TimeLevel, AuditTrailFolder> entry : folderMap.entrySet()) {
			if (entry.getValue().equals(root)) {
				return entry.getKey();
			}
		}

		return null;
	}

	public AuditTrailFolder getAuditTrailRootFolder(TimeLevel timeLevel) {
		// Returns null for a time level that has no root folder.
		return (AuditTrailFolder) folderMap.get(timeLevel);
	}

	/**
	 * Collects the months that the business event trails of the actual time level authorize within
	 * its month range relative to the given month, with isInclusive passed on to each trail. The
	 * TreeSet sorts the months and merges months that several trails return.
	 */
	public TreeSet<com.calnolio.lisa.time.Month> getOpenActualBookingMonthsBeforeGivenMonth(com.calnolio.lisa.time.Month month, boolean isInclusive) {
		ActualTimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
		AuditTrailIterator<BusinessEventAuditTrail> auditTrailItr = new AuditTrailIterator<>(actualTimeLevel, BusinessEventAuditTrail.class);
		TreeSet<com.calnolio.lisa.time.Month> openMonths = new TreeSet<>();
		MonthRange timeLevelRange = actualTimeLevel.getMonthRange();
		while (auditTrailItr.hasNext()) {
			BusinessEventAuditTrail auditTrail = (BusinessEventAuditTrail) auditTrailItr.next();
			CollectionUtil.addAllToCollection(openMonths, auditTrail.iterateAuthorizedMonths(timeLevelRange, month, isInclusive));
		}
		return openMonths;
	}

	/**
	 * Creates the level's root folder, which throws IllegalStateException if it already has one,
	 * and places one business event trail and one currency conversion trail in it.
	 */
	public void initAuditTrailsForNewTimeLevel(PlanningTimeLevel newTimeLevel) {
		AuditTrailFolder rootFolder = createRootFolder(newTimeLevel);
		new BusinessEventAuditTrail(UIName.DE("Audit Trail - Buchungen").translate(BaseLocaleManager.getDataFormatContext()), rootFolder, true, true);
		new CurrencyConversionAuditTrail(UIName.DE("Audit Trail - Wechselkurse").translate(BaseLocaleManager.getDataFormatContext()), rootFolder, true);
	}

	/**
	 * Copies only the direct children of the source level's root folder and hangs each copy under
	 * the new root.
	 */
	public void initAuditTrailsForNewTimeLevel(PlanningTimeLevel fromTimeLevel, PlanningTimeLevel newTimeLevel) {
		AuditTrailFolder rootFolder = createRootFolder(newTimeLevel);

		// Copy AuditTrails from fromTimeLevel
		AuditTrailFolder fromTimeLevelAuditTrailRootFolder = (AuditTrailFolder) folderMap.get(fromTimeLevel);

		for (FolderElement trail : fromTimeLevelAuditTrailRootFolder.getChildren()) {
			trail.createCopy().setParent(rootFolder);
		}
	}

	public Identifiable search(SearchContext searchContext) {
		// find correct folder for searched time level
		AuditTrailSearchParameter parameter = (AuditTrailSearchParameter) searchContext.getSearchParameter();
		long timeLevelOid = parameter.getTimeLevelOID();
		TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelOid);
		SearchElement rootElement = (SearchElement) folderMap.get(timeLevel);

		// search in all children
		SearchElementStructureManager structure = new SearchElementStructureManager(rootElement);

		return (Identifiable) SearchUtil.search(searchContext, structure);
	}

	@NotNull
	private Permission createAreaAccessPermission(FinancialArea financialArea) {
		// Consolidation areas get the consolidation-area permission and every other financial area
		// the accounting-area permission, both built from the area's object ID.
		if (financialArea instanceof ConsolidationArea) {
			return SummaPermissions.createConsolidationAreaAccessPermission(financialArea.getObjectID(), false);
		} else {
			return SummaPermissions.createAccountingAreaAccessPermission(financialArea.getObjectID(), false);
		}

	}

	/**
	 * The guard keeps at most one root folder per time level. The folder has no name and gets the
	 * root-folder row format and symbol.
	 */
	private AuditTrailFolder createRootFolder(TimeLevel timeLevel) {
		if (folderMap.containsKey(timeLevel)) {
			throw new IllegalStateException("root folder for TL " + timeLevel + " already created!");
		}

		AuditTrailFolder result = new AuditTrailFolder(Name.NIL);
		result.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		result.setSymbol(Symbol.FOLDER_ROOT_16);

		folderMap.put(timeLevel, result);
		// Fired after the put, so the changed key set is in place when listeners react.
		fireListenerModified();
		return result;
	}

	@Override
	public boolean contextAllowsWriteAccess() {
		Transaction tx = Transaction.current();
		// Write access is also granted while the transaction carries either flag; the first is
		// stored under this manager and the second under the transaction itself, and both default
		// to false when absent.
		return super.contextAllowsWriteAccess() || (Boolean) tx.getContext(this, "InitPlanningTimeLevelContext", false) || (Boolean) tx.getContext(tx, "CreatePlanningTimeLevelContext", false);
	}

	/**
	 * Builds permission support with one column per month of the actual time level that
	 * LegacyHandler does not report as closed, keyed by the month's persistent int value. It can
	 * only run during a legacy import, because LegacyHandler.instance throws once the model is
	 * initialized.
	 */
	private AuditTrailPermissionSupport createActualPermissionSupport(ActualTimeLevel actualTimeLevel) {
		// columns: all open months of actual time level
		Map<Integer, AuditTrailPermissionColumn> columns = new HashMap<>();

		for (com.calnolio.lisa.time.Month month : actualTimeLevel.getMonthRange().toArray()) {
			if (!LegacyHandler.instance().isMonthClosed(month)) {
				// month is open -> add AuditTrailPermissionColumn for month
				AuditTrailPermissionColumn column = new AuditTrailPermissionColumn();
				columns.put(month.toPersistent(), column);
			}
		}

		// No financial area is given a complete row, so areas are not granted through a whole row.
		AuditTrailPermissionSupport result = new AuditTrailPermissionSupport(false, true);
		result.setColumns(columns);

		// allow business events for no areas
		result.setCompleteRow(Collections.<FinancialArea> emptySet());
		return result;
	}

	private AuditTrailPermissionSupport createOpenPermissionSupport() {
		// No columns and no complete row; only the constructor flags differ from
		// createActualPermissionSupport.
		AuditTrailPermissionSupport result = new AuditTrailPermissionSupport(true, true);
		result.setColumns(Collections.<Integer, AuditTrailPermissionColumn> emptyMap());
		// allow business events for no areas
		result.setCompleteRow(Collections.<FinancialArea> emptySet());
		return result;
	}

	/////////////////////
	// xml import & export
	/////////////////////

	public void exportXML(XMLFileWriter fileWriter) {
		// Each map entry becomes one FolderMap element carrying the time level's OID, with the
		// root folder tree written inside it under the root folder element name.
		fileWriter.setVersionID(versionId);
		LNElement root = fileWriter.getLNRootElement();

		for (Map.Entry<TimeLevel, AuditTrailFolder> entry : folderMap.entrySet()) {
			// Create a new LNElement
			LNElement folderMapElement = new LNElement(folderMapElementName, true);

			folderMapElement.setAttribute(timeLevelOidAttribute, XMLUtil.toString(entry.getKey().getObjectID()));

			// Add the new LNElement to root
			root.addChild(folderMapElement);

			// Add subelements to the new LNElement
			entry.getValue().writeXML(rootFolderElementName, folderMapElement);
			// Called after the folder tree has been written into the element.
			folderMapElement.endWriting();
		}
	}

	public void importXML(XMLFileReader fileReader) throws IOException {
		XMLReader reader = fileReader.getReader();

		LNElement root = reader.getNext();

		// The version attribute is read from the first element; any value other than versionId
		// aborts the import before any folder is read.
		if (!XMLUtil.getString(root, versionIdAttribute).equals(versionId)) {
			throw new IllegalArgumentException("unsupported versionID = " + fileReader.getVersionID());
		}

		// read map element => folders
		while (reader.hasMore()) {
			// Each FolderMap element must be followed directly by a root folder element, both
			// validated by name; the folder is then built from the reader.
			LNElement folderMapElement = reader.getNextAndValidateByName(folderMapElementName);

			LNElement rootFolderElement = reader.getNextAndValidateByName(rootFolderElementName);

			// look up timelevel
			long timeLevelOid = XMLUtil.getLong(folderMapElement, timeLevelOidAttribute);
			// The OID must name an existing TimeLevel, otherwise the lookup or the cast fails.
			TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelOid);

			AuditTrailFolder folder = new AuditTrailFolder(rootFolderElement, reader);
			// An entry for a time level that is already present is replaced.
			folderMap.put(timeLevel, folder);
		}

		// notify the open months state of the actual time level
		SummaRoot root2 = SummaRoot.current();
		ActualTimeLevel actualTl = root2.getTimeLevelModel().getActualTimeLevel();
		TimeLevelStateOpenMonths openMonthsState = (TimeLevelStateOpenMonths) root2.getStateModel().getState(StateType.TimeLevelOpenMonths);
		openMonthsState.changed(actualTl);
		fireListenerModified();
	}

	/**
	 * Builds root folders for the actual time level and for each time level from the planning
	 * iterator, and throws if any of them already has one. The actual level's two trails allow
	 * only its open months; each non-archived planning level gets two trails with the open
	 * support, passing its closed flag on; archived levels keep an empty root folder.
	 */
	public void legacyInit() {
		ActualTimeLevel actualTl = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();

		// actual time level => create audit trails that permit the open months only
		AuditTrailFolder rootFolder = createRootFolder(actualTl);

		// Both actual trails import the same permission support object.
		BusinessEventAuditTrail businessEventTrailActual = new BusinessEventAuditTrail(UIName.DE("Audit Trail - Buchungen").translate(BaseLocaleManager.getDataFormatContext()), rootFolder, false, false);
		CurrencyConversionAuditTrail currencyTrailActual = new CurrencyConversionAuditTrail(UIName.DE("Audit Trail - Wechselkurse").translate(BaseLocaleManager.getDataFormatContext()), rootFolder, false);

		AuditTrailPermissionSupport permissionSupport = createActualPermissionSupport(actualTl);
		businessEventTrailActual.importPermissionSupport(permissionSupport, false);
		currencyTrailActual.importPermissionSupport(permissionSupport, false);

		AuditTrailPermissionSupport permissionSupport2 = createOpenPermissionSupport();

		// planning time levels: create a root folder each and 2 audit trails for the ones not archived, using empty permission support
		Iterator<TimeLevel> itr = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(true);
		while (itr.hasNext()) {
			// The iterator is expected to yield only planning time levels; any other type fails
			// the cast.
			PlanningTimeLevel timeLevel = (PlanningTimeLevel) itr.next();
			rootFolder = createRootFolder(timeLevel);
			if (!timeLevel.isArchived()) {
				boolean isClosed = timeLevel.isClosed();
				BusinessEventAuditTrail businessEventTrail = new BusinessEventAuditTrail(UIName.DE("Audit Trail - Buchungen").translate(BaseLocaleManager.getDataFormatContext()), rootFolder, true, false);
				CurrencyConversionAuditTrail currencyTrail = new CurrencyConversionAuditTrail(UIName.DE("Audit Trail - Wechselkurse").translate(BaseLocaleManager.getDataFormatContext()), rootFolder, true);
				businessEventTrail.importPermissionSupport(permissionSupport2, isClosed);
				currencyTrail.importPermissionSupport(permissionSupport2, isClosed);
			}
		}
	}

	/**
	 * Walks the whole folder tree below a time level's root folder and returns for each element
	 * the element cast to elementClass, or null when its type does not match.
	 */
	private static final class AuditTrailIterator<T extends AuditTrailElement> extends IteratorUtil.TypeFilterIterator<T, FolderElement> {

		private final Class<T> elementClass;

		AuditTrailIterator(TimeLevel tl, Class<T> elementClass) {
			// Being static, the iterator reaches the manager through SummaRoot rather than an
			// enclosing instance.
			super(IteratorUtil.<FolderElement> getTreeIterator(new FolderElementIteratorTree(SummaRoot.current().getAuditTrailManager().getAuditTrailRootFolder(tl))));
			this.elementClass = elementClass;
		}

		@Override
		@SuppressWarnings("unchecked")
		public T filter(FolderElement element) {
			// isAssignableFrom also accepts subclasses, so AuditTrail.class matches both business
			// event and currency conversion trails.
			return elementClass.isAssignableFrom(element.getClass()) ? (T) element : null;
		}
	}

	/**
	 * Collects the closed months of the actual time level during a legacy import.
	 */
	public static final class LegacyHandler {

		/**
		 * Months are stored in their persistent int form, the same form
		 * createActualPermissionSupport uses for column keys.
		 */
		private final Set<Integer> closedMonths = new HashSet<>();

		/**
		 * Throws once the model is initialized; otherwise returns the handler registered in the
		 * XML restore context under the audit trail legacy key.
		 */
		public static synchronized LegacyHandler instance() {
			if (ModelRoot.isModelInitialized()) {
				throw new RuntimeException("only used for legacy import");
			}
			return (LegacyHandler) XMLRestoreContext.getImportHandlerFor(FinalizerContextKey.AUDIT_TRAIL_LEGACY_HANDLER);
		}

		public void addClosedActualTimeLevelMonth(com.calnolio.lisa.time.Month month) {
			closedMonths.add(month.toPersistent());
		}

		/**
		 * Compares by persistent int value, so any Month object for the same month matches.
		 */
		boolean isMonthClosed(com.calnolio.lisa.time.Month month) {
			return closedMonths.contains(Integer.valueOf(month.toPersistent()));
		}
	}
}
