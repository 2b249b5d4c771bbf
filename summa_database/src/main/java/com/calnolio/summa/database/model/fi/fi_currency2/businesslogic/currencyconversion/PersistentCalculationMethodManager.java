/*
 * Keeps the currency-conversion calculation method of each month of the actual time level as
 * sparse maps, where each key is a persistent month value marking where a method starts and a
 * month resolves to the latest entry at or before it. A committed map and a pending map exist side
 * by side. While the pending map is non-empty it wins in lookups, XML export and isUsedForBooking,
 * and each edit made while the owner reports booking use rebuilds it from the committed map before
 * writing to it. Edits pass through applyCalculationMethod, which checks write permission, keeps
 * entries minimal, has the audit trail manager validate real changes and fires change events.
 * Range changes trim both maps, and XML is restored into the committed map.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.database.model.changeevent.util.parameter.MonthParameter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.changeevent.util.parameter.ConversionTypeParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.YTDBeginParameter;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethodContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public final class PersistentCalculationMethodManager extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Committed start-of-method entries keyed by Month.toPersistent(); a month with no key
     * inherits the nearest earlier entry.
     */
    private PersistentMap<Integer, CalculationMethod> calculationMethods;

    /**
     * Pending entries written while the owner is used for booking; empty means no pending state,
     * and any entry makes it take precedence over the committed map.
     */
    private PersistentMap<Integer, CalculationMethod> invalidCalculationMethods;

    /**
     * Supplies booking state, YTD begin data and the change-event source, and is checked by the
     * audit trail manager.
     */
    private PersistentCurrencyConversion owner;

    /**
     * Seeds the committed map so lookups over the actual time level always find a base entry.
     */
    PersistentCalculationMethodManager(final PersistentCurrencyConversion owner) {
        this.calculationMethods = new PersistentHashMap<>();
        this.invalidCalculationMethods = new PersistentHashMap<>();
        this.owner = owner;

        // The first month of the actual level starts with posting-level conversion, the same value
        // the navigable lookup falls back to.
        this.calculationMethods.put(SummaRoot.current()
            .getTimeLevelModel().getActualTimeLevel().getMonthRange().getFirstMonth().toPersistent(),
            CalculationMethod.POSTING_LEVEL_WITH_AVERAGE_OR_HISTORIC_RATE);
    }

    /**
     * Starts with both maps empty and fills only the committed map from XML, so the new instance
     * has no pending state.
     */
    PersistentCalculationMethodManager(final PersistentCurrencyConversion owner, final LNElement lnElement) {
        this.calculationMethods = new PersistentHashMap<>();
        this.invalidCalculationMethods = new PersistentHashMap<>();
        this.owner = owner;

        this.restoreFromXML(lnElement);
    }

    /**
     * True exactly when pending entries exist; setting a method does not consult this but asks the
     * owner instead.
     */
    boolean isUsedForBooking() {
    	return !invalidCalculationMethods.isEmpty();
    }

    /**
     * Resolves every month of the actual level's range against the committed map; when pending
     * entries exist, each month also gets its resolved pending method, so the client sees both
     * states.
     */
    CalculationMethodContainer getCalculationMethodContainer() {
        final CalculationMethodContainer calculationMethodContainer = new CalculationMethodContainer();

        if (invalidCalculationMethods.isEmpty()) {
            for (final Month month : SummaRoot.current().getTimeLevelModel()
                    .getActualTimeLevel().getMonthRange()) {
                calculationMethodContainer.putCalculationMethod(month,
                        getLookupValue(month, calculationMethods));
            }
        } else {
            for (final Month month : SummaRoot.current().getTimeLevelModel()
                    .getActualTimeLevel().getMonthRange()) {
                calculationMethodContainer.putCalculationMethod(month,
                        getLookupValue(month, calculationMethods));
                calculationMethodContainer
                        .putInvalidCalculationMethod(month,
                                getLookupValue(month, invalidCalculationMethods));
            }
        }

        return calculationMethodContainer;
    }

    /**
     * Returns only the explicit start entries, not resolved months, sorted by Month's natural
     * order through the TreeMap.
     */
    Map<Month, CalculationMethod> getCalculationMethods() {
        final Map<Month, CalculationMethod> calculationMethodsMap = new TreeMap<>();

        for (final Map.Entry<Integer, CalculationMethod> entry : calculationMethods.entrySet()) {
        	calculationMethodsMap.put(MonthFactory.createMonth(entry.getKey()), entry.getValue());
        }

        return calculationMethodsMap;
    }

    /**
     * Resolves against the pending map whenever it has entries, otherwise against the committed
     * map.
     */
    CalculationMethod getCalculationMethod(final Month month) {
    	if (invalidCalculationMethods.isEmpty()) {
    		return getLookupValue(month, calculationMethods);
    	} else {
    		return getLookupValue(month, invalidCalculationMethods);
    	}
    }

    void setCalculationMethod(final CalculationMethod calculationMethod, final Month month, final ActualTimeLevel actualTimeLevel) {
        final boolean usedForBooking = owner.isUsedForBookingFromCalculationManager();
        // When used for booking this returns the previous pending map and reloads the pending map
        // from the committed one; otherwise it returns null.
        final Map<Integer, CalculationMethod> oldInvalidCalculationMethods = prepareInvalidCalculationMethods(usedForBooking);

        // Edits land in the pending map while used for booking, so the committed map stays
        // unchanged until other code replaces it.
        final Map<Integer, CalculationMethod> targetMap = usedForBooking ? this.invalidCalculationMethods : this.calculationMethods;

	    // The copy is taken after the reload, so for booking it reflects the committed entries and
	    // serves as the baseline for the audit check and the event decision.
	    applyCalculationMethod(calculationMethod, usedForBooking, actualTimeLevel, month, oldInvalidCalculationMethods, targetMap, new HashMap<Integer, CalculationMethod>(targetMap));
    }

    /**
     * Applies one resolved method per month of the actual level's range; the baseline copy is
     * taken once, so each month is compared with the state before the whole update, not with
     * earlier loop steps.
     */
    void updateCalculationMethods(final CalculationMethodContainer calculationMethodContainer) {
        final boolean usedForBooking = owner.isUsedForBookingFromCalculationManager();
        final Map<Integer, CalculationMethod> oldInvalidCalculationMethods = prepareInvalidCalculationMethods(usedForBooking);
        final ActualTimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();

        final Map<Integer, CalculationMethod> targetMap = usedForBooking ? this.invalidCalculationMethods : this.calculationMethods;
        final Map<Integer, CalculationMethod> oldCalculationMethodsCopy = new HashMap<>(targetMap);

        for (final Month month : actualTimeLevel.getMonthRange()) {
            final CalculationMethod calculationMethod;
            // A container with pending entries supplies those instead of its committed ones.
            if (calculationMethodContainer.isInvalidCalculationMethodMapEmpty()) {
                calculationMethod = calculationMethodContainer.getCalculationMethod(month);
            }
            else {
                calculationMethod = calculationMethodContainer.getInvalidCalculationMethod(month);
            }

            applyCalculationMethod(calculationMethod, usedForBooking, actualTimeLevel, month, oldInvalidCalculationMethods, targetMap, oldCalculationMethodsCopy);
        }
    }

    /**
     * Builds the parameters for one change event describing the new method of a month on the given
     * time level.
     */
    private void fireCalculationMethodChangeEvent(final CalculationMethod calculationMethod,
            final Month month, final TimeLevel timeLevel) {
        final List<ChangeEventParameter> changeEventParameters = new ArrayList<>();
        changeEventParameters.add(new MonthParameter(month));
        changeEventParameters.add(new ConversionTypeParameter(calculationMethod));

        if (calculationMethod == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE) {
            final Period ytdPeriod = LisaTimeUtil.getYTDPeriod(
                    owner.getYearToDateBeginIndexFor(month, timeLevel), month);
            // The YTD period from the owner's year-to-date begin up to this month spans one month
            // only when the month itself is a YTD begin, and that is what the flag reports.
            final boolean valid = (ytdPeriod.getMonthCount() == 1);

            changeEventParameters.add(new YTDBeginParameter(valid));
        }

        // The event is raised on the owner and bound to the time level's object ID as its context.
        ChangeEventService.get().create(owner,
                new ChangeEventContextProvider.Adapter(timeLevel.getObjectID()),
                1007,
                changeEventParameters.toArray(new ChangeEventParameter[changeEventParameters.size()]));
    }

    /**
     * Trims the maps to the level's usable range; truncation throws if the method at the new first
     * month is not allowed there.
     */
    void timeLevelMonthRangeChanged(final TimeLevel timeLevel) {
        final MonthRange usableMonthRange = timeLevel.getUsableMonthRange();

        truncateCalculationMethods(usableMonthRange, calculationMethods);

        // Truncating always puts an entry for the first month, so an empty pending map is skipped
        // to keep isUsedForBooking false.
        if (!invalidCalculationMethods.isEmpty()) {
            truncateCalculationMethods(usableMonthRange, invalidCalculationMethods);
        }
    }

    /**
     * Keeps the old pending entries in a separate map for event comparison, then overwrites the
     * pending map with the committed entries so the edit starts from committed state.
     */
    private Map<Integer, CalculationMethod> prepareInvalidCalculationMethods(final boolean usedForBooking) {
        Map<Integer, CalculationMethod> calculationMethodMap = null;

        if(usedForBooking) {
            calculationMethodMap = new PersistentHashMap<Integer, CalculationMethod>();
            calculationMethodMap.putAll(invalidCalculationMethods);
            invalidCalculationMethods.clear();

            for (final Map.Entry<Integer, CalculationMethod> currentEntry : calculationMethods.entrySet()) {
                invalidCalculationMethods.put(currentEntry.getKey(), currentEntry.getValue());
            }
        }

        return calculationMethodMap;
    }

    /**
     * Runs for a single month; a write only happens when the resolved method differs, and the
     * permission check is done just before it.
     */
    private void applyCalculationMethod(final CalculationMethod calculationMethod, final boolean usedForBooking, final ActualTimeLevel actualTimeLevel,
                            final Month month, final Map<Integer, CalculationMethod> oldInvalidCalculationMethods, final Map<Integer, CalculationMethod> targetMap,
                            final Map<Integer, CalculationMethod> oldCalculationMethodsCopy) {
        if (getLookupValue(month, targetMap) != calculationMethod) {
            // Needs write access to the actual time level; without it the edit is rejected with a
            // user-facing exception and nothing is written.
            if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(actualTimeLevel.getObjectID(), true))) {
                throw new IllegalUserActionException((Data) UIText.DE("Sie besitzen nicht die Schreibberechtigung f\u00fcr die Ist-Datenebene!"));
            }

            setCalculationMethodEntry(month, calculationMethod, usedForBooking);
        }

        // Compares against the map as it was before the whole call, not before this month. In
        // updateCalculationMethods that is the state before the loop.
        if (getLookupValue(month, oldCalculationMethodsCopy) != getLookupValue(month, targetMap)) {
            // The audit trail manager can reject the change by throwing an
            // IllegalUserActionException; the entry is already written at this point.
            SummaRoot.current().getAuditTrailManager().validateConversionRateChangeThrowIllegalUserActionException(owner, month, actualTimeLevel);
        }

        // Without a pending snapshot the comparison is against the method the month had before
        // the call, so an event fires only for months whose method changes.
        final CalculationMethod oldMethod;
        if (oldInvalidCalculationMethods == null || oldInvalidCalculationMethods.isEmpty()) {
            oldMethod = getLookupValue(month, oldCalculationMethodsCopy);
        } else {
            oldMethod = getLookupValue(month, oldInvalidCalculationMethods);
        }

        if (oldMethod != calculationMethod) {
            fireCalculationMethodChangeEvent(calculationMethod, month, actualTimeLevel);
        }
    }

	/**
	 * Moves the entry of the resolved method to the new first month and drops entries outside the
	 * range. Example: {Jan: POSTING, Jul: YTD} trimmed to April–December resolves April to POSTING
	 * from Jan, drops Jan, adds April and keeps Jul.
	 */
	private void truncateCalculationMethods(final MonthRange usableMonthRange, final Map<Integer, CalculationMethod> calculationMethodsMap) {
        final NavigableMap<Month, CalculationMethod> calculationMethods = new TreeMap<>();

        for (final Map.Entry<Integer, CalculationMethod> entry : calculationMethodsMap.entrySet()) {
            calculationMethods.put(MonthFactory.createMonth(entry.getKey()), entry.getValue());
        }

        final Month firstMonth = usableMonthRange.getFirstMonth();

        // Uses the navigable lookup, which falls back to posting level when no entry lies at or
        // before the first month.
        CalculationMethod calculationMethod = getLookupValue(firstMonth, calculationMethods);

        // A method other than posting level may only begin in a month whose month of year matches
        // a YTD begin month.
        if (!isValidForFirstMonth(calculationMethod, firstMonth)) {
            throw new IllegalUserActionException((Data) UITextBlock.DE("Das Verk\u00fcrzen der Ist-Datenebene f\u00fchrt zu Inkonsistenzen in der W\u00e4hrungsumrechnung!\n" +
            "Bitte passen Sie zun\u00e4chst den Beginn der Umrechnungsmethode in den Umrechnungstabellen an."));
        }

        final Set<Integer> keysToDelete = new HashSet<>();

        final Map.Entry<Month, CalculationMethod> firstEntry = calculationMethods.firstEntry();
        // If the first entry lies after the new first month, the lookup above fell back to the
        // default; when that entry holds the same method it becomes redundant once the first month
        // is set.
        if (firstMonth.before(firstEntry.getKey()) && firstEntry.getValue().equals(calculationMethod)) {
            keysToDelete.add(firstEntry.getKey().toPersistent());
        }

        for (final Month month : calculationMethods.keySet()) {
            if (month.before(firstMonth) || month.after(usableMonthRange.getLastMonth())) {
                keysToDelete.add(month.toPersistent());
            }
        }

        // Deletions are collected first and applied in one step because the loop iterates over a
        // copy built from this map.
        calculationMethodsMap.keySet().removeAll(keysToDelete);
        calculationMethodsMap.put(firstMonth.toPersistent(), calculationMethod);
    }

    /**
     * Exact key wins; otherwise the ascending scan keeps overwriting, so it ends with the latest
     * entry before the month, and posting level is returned if none exists.
     */
    private CalculationMethod getLookupValue(final Month month, final NavigableMap<Month, CalculationMethod> sortedCalculationMethods) {
        CalculationMethod lookupValue = sortedCalculationMethods.get(month);

        if ((lookupValue == null)) {
        	for (final Month currentMonth : sortedCalculationMethods.keySet()) {
        		if (currentMonth.before(month)) {
        		    lookupValue = sortedCalculationMethods.get(currentMonth);
        		}
        	}
        }

        // if we still have no CalculationMethod, default to posting level conversion with average or historic rate
        if (lookupValue == null) {
        	lookupValue = CalculationMethod.POSTING_LEVEL_WITH_AVERAGE_OR_HISTORIC_RATE;
        }

        return lookupValue;
    }

    /**
     * Posting level is allowed at any start month; other methods require the month to be a YTD
     * begin month.
     */
    private boolean isValidForFirstMonth(final CalculationMethod calculationMethod, final Month month) {
        return (calculationMethod.equals(CalculationMethod.POSTING_LEVEL_WITH_AVERAGE_OR_HISTORIC_RATE) || isYtdBeginMonth(month));
    }

    private boolean isYtdBeginMonth(final Month month) {
        for (final Iterator<Month> i = owner.getYTDBeginMonths(); i.hasNext();) {
            final Month currentMonth = i.next();

            // Only the month of year is compared, so a YTD begin month of any year counts.
            if (currentMonth.getMonthOfYear() == month.getMonthOfYear()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: target {Jan: A, Jun: B}; setting March to B removes Jun, whose method matches, and
     * adds March, giving {Jan: A, Mar: B}. Setting June to A instead finds May resolving to A with
     * a June key present, so June is removed, leaving {Jan: A}.
     */
    private void setCalculationMethodEntry(final Month month, final CalculationMethod calculationMethod, final boolean usedForBooking) {
        // The neighbour search always reads the committed map, even when the pending map is the
        // target.
        final NavigableMap<Integer, CalculationMethod> calculationMethodsMap = new TreeMap<>(calculationMethods);
        final int monthValue = month.toPersistent();

        final Map<Integer, CalculationMethod> targetMap = usedForBooking ? this.invalidCalculationMethods : this.calculationMethods;

        // Finds the first committed entry strictly after the month; if it holds the same method it
        // is removed, because the new entry already covers those months.
        if (MonthFactory.createMonth(calculationMethodsMap.lastKey()).after(month)) {
        	final Map.Entry<Integer, CalculationMethod> lastEntry = calculationMethodsMap.subMap(monthValue, false, calculationMethodsMap.lastKey(), true).firstEntry();
        	if ((lastEntry != null) && (lastEntry.getValue() == calculationMethod)) {
        	    targetMap.remove(lastEntry.getKey());
        	}
        }

        final Month previousMonth = month.createMonth(-1);
        final Map<Integer, CalculationMethod> previousMap = usedForBooking ? this.invalidCalculationMethods : this.calculationMethods;

        // If the previous month already resolves to this method, an explicit key here would add
        // nothing, so it is removed instead of written.
        if ((getLookupValue(previousMonth, previousMap) == calculationMethod)
        		&& calculationMethods.containsKey(monthValue)) {
            targetMap.remove(monthValue);
        } else {
            targetMap.put(monthValue, calculationMethod);
        }
    }

    /**
     * Resolves through the persistent keys: an exact key wins, otherwise the entry with the
     * largest key below the month applies.
     */
    private CalculationMethod getLookupValue(final Month month, final Map<Integer, CalculationMethod> calculationMethodsMap) {
        Month runningMonth = month;
        final Month firstMonth = SummaRoot.current().getTimeLevelModel()
                .getActualTimeLevel().getMonthRange().getFirstMonth();

        // The month just before the actual level's start is treated as the first month, so it
        // resolves to the base entry.
        if (runningMonth.equals(firstMonth.createMonth(-1))) {
            runningMonth = firstMonth;
        }

        final int monthValue = runningMonth.toPersistent();

        if (calculationMethodsMap.containsKey(monthValue)) {
            return calculationMethodsMap.get(monthValue);
        }

        // A sorted copy is needed because the persistent map offers no range queries; the head
        // range up to the month, excluding it, ends with the governing entry.
        final NavigableMap<Integer, CalculationMethod> navigableCalculationMethodsMap = new TreeMap<>(calculationMethodsMap);
        return navigableCalculationMethodsMap.subMap(
                navigableCalculationMethodsMap.firstKey(), true, monthValue, false)
                .lastEntry().getValue();
    }

    /**
     * Writes one CalculationMethod child per explicit entry, holding the persistent month value
     * and the enum constant's name.
     */
    @Override
    public LNElement getXMLElement(final String containerName) {
        final Map<Integer, CalculationMethod> copyMap;

        // Pending entries, when present, are exported instead of the committed ones, so a restore
        // turns them into committed entries.
        if (invalidCalculationMethods.isEmpty()) {
            copyMap = new HashMap<>(calculationMethods);
        } else {
            copyMap = new HashMap<>(invalidCalculationMethods);
        }

        final LNElement calculationMethods = new LNElement(containerName);
        for (final Map.Entry<Integer, CalculationMethod> entry : copyMap.entrySet()) {
            final LNElement calculationMethodElement = new LNElement("CalculationMethod");
            calculationMethodElement.setAttribute("month", XMLUtil.toString(entry.getKey()));
            calculationMethodElement.setAttribute("calculationMethodEnum",
                    entry.getValue().name());
            calculationMethods.addChild(calculationMethodElement);
        }

        return calculationMethods;
    }

    /**
     * Adds entries to the committed map without clearing it, so months already present are
     * overwritten.
     */
    void restoreFromXML(final LNElement lnElement) {
        for (final LNElement calculationMethodElement : lnElement.getChildren("CalculationMethod")) {
            // Current format stores the enum name as an attribute and reads it with valueOf.
            if (XMLUtil.containsAttribute(calculationMethodElement, "calculationMethodEnum")) {
                calculationMethods.put(XMLUtil.getInteger(calculationMethodElement, "month"),
                        CalculationMethod.valueOf(XMLUtil.getString(calculationMethodElement,
                        "calculationMethodEnum")));
            } else {
                // Older format stores a nested CalculationMethodEnum element whose persistentName
                // is mapped by legacyInit.
                final LNElement calculationMethodEnumElement = calculationMethodElement
                        .getChild("CalculationMethodEnum");
                calculationMethods.put(XMLUtil.getInteger(calculationMethodElement, "month"),
                        CalculationMethod.legacyInit(XMLUtil.getString(calculationMethodEnumElement,
                        "persistentName")));
            }
        }
    }

}
