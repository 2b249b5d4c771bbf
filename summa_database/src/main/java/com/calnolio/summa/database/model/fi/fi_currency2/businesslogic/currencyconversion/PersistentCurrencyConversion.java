/*
 * Models one persistent currency conversion from a transaction currency to a display currency. Its
 * rates are kept per time level in a persistent map. Two managers hold, per month, the calculation
 * method and the year-to-date begin months. Most own fields are read and written through the
 * current transaction's change manager by an index shifted past the superclass's three slots,
 * while the _ln_ methods expose the raw slots to the persistence layer. Rate edits collect their
 * effects in a RateChangeContextInitiator; when it is not empty, affected financial areas are
 * notified and a RateChangeEnhancer is run. State is saved and rebuilt through the LN XML element
 * pair getLNXMLElement and restoreFromXML.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion;

import com.calnolio.base.collection.map.ILinkedMapBuilder;
import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributableType;
import com.calnolio.sarah.database.model.attribute.AttributableUtil;
import com.calnolio.sarah.database.model.attribute.AttributeModel;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.RateChangeContextInitiator;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.RateChangeEnhancer;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethodContainer;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CurrencyRateContainer;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.YearToDateBeginContainer;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel data, tree views, search, navigation, kill vetoes and XML persistence are all served by
 * this one object, so a field added here must also be added to the index constants, the _ln_
 * switches, _ln_getFieldCount and both XML methods.
 */
public class PersistentCurrencyConversion extends DefaultIdentifiable
        implements CurrencyConversionElement, Navigatable, KillingVetoer, ChangeEventContextProvider, MediaDocumentProvider, CurrencyConversion, PanelDataProvider, PanelDataCapable, DefaultObjectGraphMember {

    private TransactionCurrency transactionCurrency;
    private DisplayCurrency displayCurrency;
    /**
     * Accessed directly rather than through getFieldValueAt; both constructors assign it before
     * anything can call putRates or getRates.
     */
    private PersistentMap<TimeLevel, PersistentConversionRates> rateMap;
    private PersistentMediaDocument descriptionMediaDocument;
    private PersistentCalculationMethodManager calculationMethodManager;
    private PersistentYearToDateBeginMonthManager yearToDateBeginMonthManager;
    private FolderElementParentSupport<PersistentCurrencyConversionFolder, CurrencyConversionElement> parentSupport;
    /**
     * Fallback returned by every rate getter when no rates exist for the requested time level, so
     * a conversion without rates converts one to one.
     */
    private static double defaultRate = 1;
    /**
     * Returned by getWriteAccessPermissions; writing to this conversion requires the
     * configure-currencies permission.
     */
    private static Set<Permission> configurePermissions = Set.of(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
    /**
     * Own-field indexes 0 to 6, each one more than the previous; getFieldValueAt and
     * setFieldValueAt add 3 to them, so they must match the case numbers in the _ln_ switches,
     * e.g. rateMapIndex 2 is case 2 and absolute slot 5.
     */
    private static int transactionCurrencyIndex = 0;
    private static int displayCurrencyIndex = transactionCurrencyIndex + 1;
    private static int rateMapIndex = displayCurrencyIndex + 1;
    private static int descriptionMediaDocumentIndex = rateMapIndex + 1;
    private static int calculationMethodManagerIndex = descriptionMediaDocumentIndex + 1;
    private static int yearToDateBeginMonthManagerIndex = calculationMethodManagerIndex + 1;
    private static int parentSupportIndex = yearToDateBeginMonthManagerIndex +1;

    private static int extraIndex = parentSupportIndex + 1;
    /**
     * The order matters: the currencies must be set before updateGeneratedName reads their names,
     * and both managers exist before any panel or rate call. A null source or target is rejected
     * by initCurrencies before any field is written. Change event code 1005 is recorded once the
     * managers are in place.
     */
    public PersistentCurrencyConversion(TransactionCurrency source, DisplayCurrency target) {
        rateMap = new PersistentHashMap<TimeLevel, PersistentConversionRates>();
        parentSupport = new FolderElementParentSupport<PersistentCurrencyConversionFolder, CurrencyConversionElement>();
        initCurrencies(source, target);
        setFieldValueAt(new PersistentCalculationMethodManager(this), calculationMethodManagerIndex);
        setFieldValueAt(new PersistentYearToDateBeginMonthManager(), yearToDateBeginMonthManagerIndex);
        ChangeEventService.get().create(this, 1005);
        updateGeneratedName();
        handleDomainID();
        fireVetoerModified();
    }

    /**
     * Restore path: the superclass reads its own part of the element first, then restoreFromXML
     * fills this class's fields. Unlike the other constructor, no change event is created and the
     * name is not regenerated, so the stored name is kept.
     */
    public PersistentCurrencyConversion(LNElement xmlElement) {
        super(xmlElement);
        // Must be created before restoreFromXML, because restoring ConversionRates children puts
        // entries into this map through putRates.
        rateMap = new PersistentHashMap<TimeLevel, PersistentConversionRates>();
        parentSupport = new FolderElementParentSupport<PersistentCurrencyConversionFolder, CurrencyConversionElement>();
        restoreFromXML(xmlElement);
        handleDomainID();
        fireVetoerModified();
    }

    public final AttributableType getAttributableType() {
        return AttributableType.ATTRIBUTE_BASED_ATTRIBUTABLE;
    }

    /**
     * Uses the same German rate-table label that getPanelData sends under "key_type".
     */
    @Override
    @NotNull
    public Data getAttributableTypeDescription() {
        return getRateTableDescription();
    }

    @Override
    public NotificationKey getNotificationKey() {
        return NOTIFICATION_KEY;
    }

    @Override
    @SuppressWarnings("unchecked")
    public AbstractFolder getParent() {
        return parentSupport.getParent();
    }

    /**
     * The parent must be present; validateParentPresence is checked before parentSupport records
     * the new parent.
     */
    @Override
    public void setParent(Folder parent) {
        IdentifiableUtil.validateParentPresence(parent, getNameData());
        parentSupport.setParent(parent, this);
    }

    /**
     * Conversions cannot be copied as folder elements; any copy attempt fails with
     * UnsupportedOperationException.
     */
    @Override
    public FolderElement createCopy() {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public Symbol getSymbol() {
        return Symbol.CURRENCY_16;
    }

    @Override
    public boolean setName(NameData nameData, boolean setCalculatedFlag) {
        // Setting an equal name returns false at once, without a change event and without
        // notifying financial areas.
        if (Util.equals(getNameData(), nameData)) {
            return false;
        }
        // The change event and the area notifications below run whatever super.setName returns, so
        // a call with a different name always records code 1007.
        boolean changed = super.setName(nameData, setCalculatedFlag);
        ChangeEventService.get().create(this, 1007, new NameParameter(nameData));
        // Scans every financial area and schedules a model edit for each area that has this
        // conversion configured; the match is by object ID. If the same conversion appears twice
        // in one area's list, that area is scheduled twice.
        for (Iterator<FinancialArea> it = ConsolidatableElementServerUtil.createFinancialAreaIterator(); it.hasNext(); ) {
            FinancialArea area = it.next();
            for (CurrencyConversion currencyConversion : area.getCurrencySupport().getConfiguredCurrencyConversions()) {
                if (currencyConversion.getObjectID() == getObjectID()) {
                    area.scheduleModelEditEvent();
                }
            }
        }
        return changed;
    }

    /**
     * True when some area using this conversion is affected by a booking entry, or when the
     * calculation method manager reports booking use.
     */
    boolean isUsedForBookingFromCalculationManager() {
        return (isUsedForBooking() || getCalculationMethodManagerImpl().isUsedForBooking());
    }

    /**
     * Same test as isUsedForBookingFromCalculationManager, but the second operand comes from the
     * year-to-date begin month manager.
     */
    public boolean isUsedForBookingFromYTDBeginManagerStandPoint() {
        return (isUsedForBooking() || getYearToDateBeginMonthManagerImpl().isUsedForBooking());
    }

    /**
     * Adds the two booking-use flags to the panel map. The key strings are sent exactly as
     * written, so renaming a key changes the panel contract.
     */
    private void putUsageFlags(Map<String, Object> panelData) {
        boolean isUdsedForBooking = isUsedForBooking();
        boolean isUdsedForBookingFromCalculationManagerStandPoint = isUdsedForBooking || getCalculationMethodManagerImpl().isUsedForBooking();
        panelData.put("isUdsedForBookingFromCalculationManagerStandPoint", isUdsedForBookingFromCalculationManagerStandPoint);
        panelData.put("isUdsedForBookingFromYearToDateBeginManagerStandPoint", isUdsedForBooking || getYearToDateBeginMonthManagerImpl().isUsedForBooking());
    }

    /**
     * Navigation is gated by the show-currency permission; the point carries the section prefix,
     * name and object ID.
     */
    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return new ObjectIDNavigationPoint("currency2Section_", getNameData(), getObjectID())
                .checkPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
    }

    @Override
    public String getNamespace() {
        return "CurrencyConversion";
    }

    /**
     * Always present, since every conversion has a name string; the value is never
     * Optional.empty().
     */
    @NotNull
    public Optional<@NotNull String> getOptionalNameToManage() {
        return Optional.of(getNameAsString());
    }

    @NotNull
    @Override
    public CurrencyConversionTreeDataNode createIdentifiableView() {
        return createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLUE);
    }

    /**
     * The node carries the object IDs of both currencies and the URI path, so a client can show
     * the pair without loading the currencies. The row format is recomputed on each call.
     */
    @NotNull
    @Override
    public CurrencyConversionTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int colorHint) {
        CurrencyConversionTreeDataNode idTree = new CurrencyConversionTreeDataNode(
                getObjectID(), getNameData(), getClass().getName(),getTransactionCurrencyImpl().getObjectID(), getDisplayCurrencyImpl().getObjectID(),
                IdentifiableUtil.getURIPath(this));
        idTree.setSymbol(symbol);
        idTree.setShowChangeEventProtocolEnabled();
        idTree.setRowFormatID(getRowFormatID());
        return idTree;
    }

    /**
     * Blue when at least one financial area uses this conversion and gray otherwise; only the
     * first element of the iterator is checked.
     */
    @Override
    public int getRowFormatID() {
        return ConsolidatableElementServerUtil.getFinancialAreasUsingCurrencyConversion(this).hasNext() ?
                Resources.FORMAT_CONTENT_BLUE :
                Resources.FORMAT_CONTENT_GRAY;
    }

    /**
     * Builds a fresh mutable map on each call. setPanelData reads the keys "name",
     * "descriptionMediaDocument", "RatesList", "ytdBeginMonths", "CalculationMethods" and
     * "attributeValueMap" back.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPanelData() {
        Map<String, Object> panelData = new HashMap<String, Object>();
        panelData.put("name", getNameData());
        panelData.put("oid", getObjectID());
        panelData.put("key_type", getRateTableDescription());
        panelData.put("RatesList", getRatesContainerMap());
        panelData.put("CalculationMethods", getCalculationMethodContainer());
        panelData.put("sourceCurrency", getTransactionCurrency().getObjectID());
        panelData.put("targetCurrency", getDisplayCurrency().getObjectID());
        panelData.put("descriptionMediaDocument", getMediaDocument());
        putUsageFlags(panelData);
        panelData.put("ytdBeginMonths", getYearToDateBeginnContainer());
        // Copied into a new HashMap so the panel map holds its own map rather than the one
        // returned by the attribute value model.
        panelData.put("attributeValueMap", new HashMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)));
        // Lets UsageFactory add usage entries after all own keys are present.
        UsageFactory.addUsageToPanelData(this, panelData);
        return panelData;
    }

    /**
     * Applies edits in a fixed order: name, description, rates, the two managers, then attribute
     * values, and finally one model edit event. The values are cast without checks, so a map with
     * wrong value types fails with ClassCastException partway through, after earlier steps have
     * been applied.
     */
    public void setPanelData(Map<String, Object> panelData) {
        // The name is only set when it differs; this keeps setName from recording a rename event
        // for an unchanged name.
        if (!Util.equals(panelData.get("name"), getNameData())) {
            setName((NameData) panelData.get("name"));
        }
        setMediaDocument((MediaDocument) panelData.get("descriptionMediaDocument"));
        // A rate container naming a time level that no longer exists is turned into an
        // IllegalUserActionException, so the user gets an error instead of an internal one.
        try {
            setRatesContainerMap((Map<TimeLevel, CurrencyRateContainer>) panelData.get("RatesList"));
        } catch (IdentifiableNotFoundException e) {
            throw new IllegalUserActionException(e);
        }
        // Updates the year-to-date begin months before the calculation methods.
        updateManagers(panelData);
        final Map attributeValues = (Map) panelData.get("attributeValueMap");
        ModelRoot.current().getAttributeValueModel().updateAttributeValues(getObjectID(), attributeValues);
        // Scheduled once at the end, in addition to any events the steps above scheduled.
        scheduleModelEditEvent();
    }

    @NotNull
    @Override
    public TransactionCurrency getTransactionCurrency() {
        return getTransactionCurrencyImpl();
    }

    @NotNull
    @Override
    public DisplayCurrency getDisplayCurrency() {
        return getDisplayCurrencyImpl();
    }

    public final short getChangeEventCategoryID() {
        return 118;
    }

    @Override
    public void updateYearToDateBegin(YearToDateBeginContainer yearToDateBeginContainer) {
        getYearToDateBeginMonthManagerImpl().updateYearToDateBegin(yearToDateBeginContainer);
    }

    @Override
    public void updateCalculationMethods(CalculationMethodContainer calculationMethodContainer) {
        getCalculationMethodManagerImpl().updateCalculationMethods(calculationMethodContainer);
    }

    /**
     * Both containers are passed through as they come from the map; a missing key passes null on
     * to the managers.
     */
    private void updateManagers(final Map<String, Object> panelData) {
        updateYearToDateBegin((YearToDateBeginContainer) panelData.get("ytdBeginMonths"));
        updateCalculationMethods((CalculationMethodContainer) panelData.get("CalculationMethods"));
    }

    /**
     * Only the map's values are used; each container's time level view is resolved to the live
     * TimeLevel by object ID, so a container may come from a client-side view. Each level gets its
     * own initiator, and applyRateChange runs per level, so notifications and enhancers run once
     * per changed level.
     */
    @Override
    public void setRatesContainerMap(@NotNull Map<TimeLevel, CurrencyRateContainer> ratesMapContainer) throws IdentifiableNotFoundException {
        for (CurrencyRateContainer timeLevelRates : ratesMapContainer.values()) {
            // Throws IdentifiableNotFoundException when the referenced time level has been
            // deleted; setPanelData turns this into a user error.
            TimeLevel _timeLevel = (TimeLevel) IdentifiableManager.current()
                    .getIdentifiable(timeLevelRates.getTimeLevel().getObjectID());
            RateChangeContextInitiator initiator = new RateChangeContextInitiator(_timeLevel, this);
            getOrCreateRates(_timeLevel).updateRates(timeLevelRates, initiator);
            applyRateChange(initiator, _timeLevel);
        }
        scheduleModelEditEvent();
    }

    @NotNull
    @Override
    public Iterator<Month> getYTDBeginMonths() {
        return getYearToDateBeginMonthManagerImpl().getBeginMonths();
    }

    /**
     * Sets the rates of one level and then applies their effects, such as the actual-level
     * notification and the enhancer run, and schedules a model edit.
     */
    @Override
    public void setRatesForTimeLevelAndRecalculate(
            @NotNull TimeLevel timeLevel, @NotNull Double endRate, @NotNull Double avgRate,
            @Nullable Double yearToDateRate, @NotNull Month ytdBeginMonth) {
        final RateChangeContextInitiator initiator =
                setRatesForTimeLevel(timeLevel, endRate, avgRate, yearToDateRate, ytdBeginMonth);
        applyRateChange(initiator, timeLevel);
        scheduleModelEditEvent();
    }

    /**
     * Only stores the rates and returns the initiator that collected the changes; nothing is
     * recalculated, so the caller must pass the initiator to a recalculation step, as
     * setRatesForTimeLevelAndRecalculate does.
     */
    public RateChangeContextInitiator setRatesForTimeLevel(TimeLevel timeLevel, Double endRate, Double avgRate,
                                                           @Nullable Double yearToDateRate, Month ytdBeginMonth) {
        final RateChangeContextInitiator initiator = new RateChangeContextInitiator(timeLevel, this);
        getOrCreateRates(timeLevel).setRates(endRate, avgRate, yearToDateRate, initiator, ytdBeginMonth);
        return initiator;
    }

    /**
     * Keys are tree data node views of the time levels, not the live TimeLevel objects. This is
     * the reverse of setRatesContainerMap, which resolves such views back by object ID.
     */
    public Map<IdentifiableView, CurrencyRateContainer> getRatesContainerMap() {
        Map<IdentifiableView, CurrencyRateContainer> ratesContainerMap = new HashMap<>();
        for (Map.Entry<TimeLevel, PersistentConversionRates> entry : rateMap.entrySet()) {
            TimeLevelTreeDataNode currentTimeLevel = (TimeLevelTreeDataNode) entry.getKey().createIdentifiableView();
            ratesContainerMap.put(currentTimeLevel, entry.getValue().createRateContainer(currentTimeLevel));
        }
        return ratesContainerMap;
    }

    public CalculationMethodContainer getCalculationMethodContainer() {
        return getCalculationMethodManagerImpl().getCalculationMethodContainer();
    }

    public YearToDateBeginContainer getYearToDateBeginnContainer() {
        return getYearToDateBeginMonthManagerImpl().getYearToDateBeginContainer();
    }

    /**
     * Package-level insert used during XML restore; every call also schedules a model edit event.
     */
    void putRates(TimeLevel timeLevel, PersistentConversionRates rates) {
        rateMap.put(timeLevel, rates);
        scheduleModelEditEvent();
    }

    /**
     * Falls back to defaultRate when no rates exist for the level; otherwise the month lookup is
     * delegated to the rates object.
     */
    @Override
    public double getEndRate(@NotNull TimeLevel timeLevel, @NotNull Month month) {
        PersistentConversionRates rate = getRates(timeLevel);
        if (rate == null) {
            return defaultRate;
        }
        return rate.getEndRate(month);
    }

    /**
     * Gibt den Durchschnittskurs für den Zeitpunkt <code>timeLevel</code>
     * und den Monat <code>month</code> zurück.
     *
     * @param timeLevel der Zeitpunkt, für den der Kurs benötigt wird
     * @param month     der Monat, für den der Durchschnittskurs benötigt wird
     * @return den Durchschnittskurs, oder 1, falls für den Zeitpunkt keine Kurse vorliegen
     */
    @Override
    public double getAverageRate(@NotNull TimeLevel timeLevel, @NotNull Month month) {
        PersistentConversionRates rate = getRates(timeLevel);
        if (rate == null) {
            return defaultRate;
        }
        return rate.getAverageRate(month);
    }

    /**
     * Year-to-date rates are always read from the actual time level, whatever level the caller
     * works in.
     */
    @Override
    public double getYearToDateRate(@NotNull Month month) {
        PersistentConversionRates rate = getRates(
                SummaRoot.current().getTimeLevelModel().getActualTimeLevel());
        if (rate == null) {
            return defaultRate;
        }
        return rate.getYearToDateRate(month);
    }

    /**
     * Returns the Rates of this Conversion at a given TimeLevel.
     */
    @NotNull
    @Override
    public double[] getEndRates(@NotNull TimeLevel timeLevel) {
        PersistentConversionRates rates = getRates(timeLevel);
        // Without stored rates the result is a one-element array holding defaultRate, not an array
        // sized to the month range.
        if (rates == null) {
            return new double[]{defaultRate};
        }
        return rates.getEndRates();
    }

    /**
     * Returns the average Rates of this Conversion at a given TimeLevel.
     */
    @NotNull
    @Override
    public double[] getAverageRates(@NotNull TimeLevel timeLevel) {
        PersistentConversionRates rates = getRates(timeLevel);
        // Same fallback as getEndRates: a single element equal to defaultRate.
        if (rates == null) {
            return new double[]{defaultRate};
        }
        return rates.getAverageRates();
    }

    /**
     * Returns the Rates of this Conversion to be used if this is a year to date account
     * at a given TimeLevel.
     */
    @NotNull
    @Override
    public double[] getYearToDateRates(@NotNull TimeLevel timeLevel) {
        PersistentConversionRates rates = getRates(timeLevel);
        // Same single-element fallback as the other array getters.
        if (rates == null) {
            return new double[]{defaultRate};
        }
        return rates.getYearToDateRates();
    }

    /**
     * Returned directly from the calculation method manager, keyed by month.
     */
    @Override
    @NotNull
    public Map<Month, CalculationMethod> getCurrencyConversionMethods() {
        return getCalculationMethodManagerImpl().getCalculationMethods();
    }

    /**
     * Adds both currencies of this conversion to the killing veto set.
     */
    public void fillKillingVetos(KillingVetoableSet set) {
        set.add(getTransactionCurrencyImpl());
        set.add(getDisplayCurrencyImpl());
    }

    protected void validateName(NameData name) {
        IdentifiableUtil.validateNamePresence(name);
    }

    /**
     * Position among the parent folder's children, 0 when there is no parent. indexOf yields -1 if
     * the parent does not list this object.
     */
    @Override
    protected int getListIndex() {
        PersistentCurrencyConversionFolder parent = parentSupport.getParent();
        return parent != null ?
                parent.getChildren().indexOf(this) :
                0;
    }

    @Override
    public long getWorkspaceOID() {
        return 1302L;
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CURRENCY;
    }

    /**
     * For an actual level, walks back month by month from month and returns the month-of-year of
     * the first month marked as a year-to-date begin. Example: usable range starting January of
     * one year, month is May of the next year, begin month April: May is not a begin month, April
     * is, so April's month-of-year is returned. Planning levels always use the first month of the
     * calendar year.
     */
    @Override
    public int getYearToDateBeginIndexFor(@NotNull Month month, @NotNull TimeLevel timeLevel) {
        if (!(timeLevel instanceof PlanningTimeLevel)) {
            Month firstActualMonth = timeLevel.getUsableMonthRange().getFirstMonth();
            Month monthPointer = month;

            // The walk stops once the pointer reaches the month before the first usable month, so
            // months outside the usable range are never checked.
            while (!monthPointer.equals(firstActualMonth.createMonth(-1))) {
                if (getYearToDateBeginMonthManagerImpl().isBeginMonth(monthPointer.toPersistent())) {
                    return monthPointer.getMonthOfYear();
                } else {
                    monthPointer = monthPointer.createMonth(-1);
                }
            }
            // Reached only when no begin month lies between month and the first usable month.
            throw new IllegalStateException("snh");
        } else {
            return DeviantYear.calendarYear.getFirstMonthOfCalenderYear();
        }
    }

    @Override
    public long getChangeEventContextOID() {
        return -5678L;
    }

    /**
     * Matches the search context against this object's attributes and its description document.
     */
    public boolean match(@NotNull SearchContext context) {
        return AttributableUtil.contextMatchesAttributable(context, this, getDescriptionMediaDocument());
    }

    /**
     * A leaf in the search tree: it has no search children.
     */
    @NotNull
    @Override
    public List<? extends SearchElement> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Converts the stored persistent document into a MediaDocument for the panel.
     */
    @Override
    public MediaDocument getMediaDocument() {
        return PersistentMediaDocument.toMediaDocument(getDescriptionMediaDocument());
    }

    @NotNull
    @Override
    public NameData getWorkspaceName() {
        return UIName.DE("Währungsumrechnung");
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return configurePermissions;
    }

    /**
     * Also allows write access while a planning time level is being created.
     */
    @Override
    public boolean contextAllowsWriteAccess() {
        // The transaction context flag defaults to false when it is not set, so the unboxing cast
        // never sees null.
        return super.contextAllowsWriteAccess() || (Boolean) Transaction.current().getContext(Transaction.current(), "CreatePlanningTimeLevelContext", false);
    }

    /**
     * Reads the raw map; returns null for a level without rates, which every caller turns into the
     * default rate or a new rates object.
     */
    private PersistentConversionRates getRates(TimeLevel timeLevel) {
        return rateMap.get(timeLevel);
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
        // the areas that use the conversion veto killing it
        super.fillWithKillRejectingReasons(reasons);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
        // Records change event 1008 with the name as a hidden parameter before the description is
        // deleted.
        ChangeEventService.get().create(this, 1008, new HiddenNameParameter(getNameData()));

        // The description document is deleted and its slot set to whatever
        // PersistentMediaDocument.delete returns.
        setFieldValueAt(PersistentMediaDocument.delete(getDescriptionMediaDocument()),
                descriptionMediaDocumentIndex);
    }

    /**
     * Returns the stored rates, or a new rates object bound to this conversion and level; this
     * method does not put it into rateMap itself.
     */
    private PersistentConversionRates getOrCreateRates(TimeLevel timeLevel) {
        PersistentConversionRates rates = getRates(timeLevel);
        if (rates == null) {
            rates = new PersistentConversionRates(this, timeLevel);
        }
        return rates;
    }

    /**
     * Adjusts the stored rates and, for the actual time level, the managers
     * after the month range of a time level changed.
     */
    public void timeLevelMonthRangeChanged(TimeLevel timeLevel, MonthRange oldRange) {
        // Does nothing for the rates if the level has none; the managers are still updated for an
        // actual level.
        PersistentConversionRates rates = getRates(timeLevel);
        boolean isActual = timeLevel instanceof ActualTimeLevel;
        if (rates != null) {
            rates.adjustToMonthRange();
            // Only for a non-actual level whose new usable range still contains the old first
            // month. Example: the range moves its start earlier, from March to January; March is
            // still inside, so adjustFirstMonth gets March.
            if (!isActual && timeLevel.getUsableMonthRange().contains(oldRange.getFirstMonth())) {
                rates.adjustFirstMonth(oldRange.getFirstMonth());
            }
        }
        // The managers follow only the actual time level's month range.
        if (isActual) {
            getCalculationMethodManagerImpl().timeLevelMonthRangeChanged(timeLevel);
            getYearToDateBeginMonthManagerImpl().timeLevelMonthRangeChanged(timeLevel);
        }
    }

    /**
     * A null initiator collects no changes, so no enhancer runs for a newly added level.
     */
    public void timeLevelAdded(TimeLevel timeLevel) {
        getOrCreateRates(timeLevel).synchronizeRates(true, null);
    }

    /**
     * Drops the level's rates; the managers are not touched.
     */
    public void timeLevelRemoved(TimeLevel timeLevel) {
        rateMap.remove(timeLevel);
    }

    /**
     * Copies the source level's rates to the target; a source without rates copies nothing.
     */
    public void createCopyFor(TimeLevel source, TimeLevel target) {
        PersistentConversionRates rates = getRates(source);
        if (rates != null) {
            rates.createCopyFor(target);
        }
    }

    /**
     * Synchronizes the planning level's rates and runs an enhancer only if the synchronization
     * changed something. After that, the first planning month is overwritten with the actual
     * level's rates.
     */
    public void synchronizeEndRate(PlanningTimeLevel planningTimeLevel) {
        RateChangeContextInitiator initiator = new RateChangeContextInitiator(planningTimeLevel, this);
        PersistentConversionRates rates = getOrCreateRates(planningTimeLevel);
        rates.synchronizeRates(false, initiator);
        if (!initiator.isEmpty()) {
            AccountValueStoringEngine.executeEnhancer(new RateChangeEnhancer(initiator.getContext()));
        }
        // Runs after the enhancer and without an initiator.
        updateRatesForFirstMonth(planningTimeLevel);
    }
    
    /* takes the actual time level's rates for the first month of the planning time level */
    private void updateRatesForFirstMonth(final PlanningTimeLevel planningTimeLevel) {
    	
    	// Expects rateMap to hold rates for the planning level at this point.
    	final PersistentConversionRates persistentConversionRates = rateMap.get(planningTimeLevel);
    	final ActualTimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
    	final Month firstMonth = planningTimeLevel.getMonthRange().getFirstMonth();
    	
    	// Each rate goes through the public getters, so an actual level without rates gives
    	// defaultRate for all three values.
    	persistentConversionRates.setMonthRates(firstMonth, 
    							getEndRate(actualTimeLevel, firstMonth), 
    							getAverageRate(actualTimeLevel, firstMonth), 
    							getYearToDateRate(firstMonth));
    }

    private UIText getRateTableDescription() {
        return UIText.DE("Wechselkurstabelle");
    }

    /**
     * No effect when nothing changed. An actual-level change first notifies the areas from the
     * first changed month; the enhancer then runs for any level.
     */
    private void applyRateChange(RateChangeContextInitiator initiator, TimeLevel timeLevel) {
        if (!initiator.isEmpty()) {
            if (timeLevel instanceof ActualTimeLevel) {
                // When no first changed month can be computed, null is passed on.
                fireActualTimeLevelValuesChanged(initiator.getContext().calculateFirstChangedMonth().orElse(null));
            }
            AccountValueStoringEngine.executeEnhancer(new RateChangeEnhancer(initiator.getContext()));
        }
    }

    /**
     * The result of updateBy, given the current document, the new one and this object's ID,
     * becomes the stored document.
     */
    private void setMediaDocument(MediaDocument mediaDocument) {
        setFieldValueAt(PersistentMediaDocument.updateBy(getDescriptionMediaDocument(), mediaDocument, getObjectID()),
                descriptionMediaDocumentIndex);
    }

    private PersistentMediaDocument getDescriptionMediaDocument() {
        return (PersistentMediaDocument) getFieldValueAt(descriptionMediaDocumentIndex);
    }

    /**
     * These typed getters read through the change manager, so they see the current transaction's
     * view of the slot.
     */
    private TransactionCurrency getTransactionCurrencyImpl() {
        return (TransactionCurrency) getFieldValueAt(transactionCurrencyIndex);
    }

    private DisplayCurrency getDisplayCurrencyImpl() {
        return (DisplayCurrency) getFieldValueAt(displayCurrencyIndex);
    }

    private PersistentCalculationMethodManager getCalculationMethodManagerImpl() {
        return (PersistentCalculationMethodManager) getFieldValueAt(calculationMethodManagerIndex);
    }

    private PersistentYearToDateBeginMonthManager getYearToDateBeginMonthManagerImpl() {
        return (PersistentYearToDateBeginMonthManager) getFieldValueAt(yearToDateBeginMonthManagerIndex);
    }

    /**
     * Lists every financial area as a possible user, not only those that use this conversion.
     */
    public Iterator<? extends ElementUser> getPossibleElementUsers() {
        return ConsolidatableElementServerUtil.createFinancialAreaIterator();
    }

    /**
     * Only areas whose active conversions include this object are notified.
     */
    private void fireActualTimeLevelValuesChanged(@Nullable Month firstChangedMonth) {
        // notify the time level model for every financial area
        // in which this currency conversion is active
        for (Iterator<FinancialArea> it = ConsolidatableElementServerUtil.createFinancialAreaIterator(); it.hasNext(); ) {
            FinancialArea area = it.next();
            if (area.getCurrencySupport().getActiveCurrencyConversions().contains(this)) {
                SummaRoot.current().getTimeLevelModel().actualTimeLevelValuesChanged(firstChangedMonth, area);
            }
        }
    }

    /**
     * Both arguments are checked before either field is written, so a null target leaves no
     * half-set state; the German messages are shown to the user.
     */
    private void initCurrencies(TransactionCurrency source, DisplayCurrency target) {
        ObjectUtil.requireNonNull(source, UIText.DE("Bitte geben Sie eine Transaktionswährung an!"));
        ObjectUtil.requireNonNull(target, UIText.DE("Bitte geben Sie eine Anzeigewährungen an!"));
        setFieldValueAt(source, transactionCurrencyIndex);
        setFieldValueAt(target, displayCurrencyIndex);
    }

    /**
     * Returns at the first using area that is affected by a booking entry; otherwise the answer
     * comes from the calculation method manager.
     */
    private boolean isUsedForBooking() {
        for (Iterator<FinancialArea> it = ConsolidatableElementServerUtil.getFinancialAreasUsingCurrencyConversion(this);
             it.hasNext(); ) {
            FinancialArea area = it.next();
            if (area.isAffectedByBookingEntry()) {
                return true;
            }
        }
        return getCalculationMethodManagerImpl().isUsedForBooking();
    }

    /**
     * Updates the currency conversion's name based on the currencies it operates on.
     * If both currency names are NameAndAttributes, it will generate a NameAndAttributes with the
     * currency conversion's name as "global" and a "source -> target" entry for
     * every currency attribute both currencies have a value for.
     */
    private void updateGeneratedName() {
        NameData sourceName = getTransactionCurrencyImpl().getNameData();
        NameData targetName = getDisplayCurrencyImpl().getNameData();
        // The global name is always "source -> target", e.g. global names A and B give "A -> B".
        Name namePart = sourceName.getGlobalName().concat(" -> ", targetName.getGlobalName());

        // Attribute entries are added only when both names carry attributes; otherwise only the
        // global name is set.
        if (sourceName instanceof NameAndAttributes && targetName instanceof NameAndAttributes) {
            ILinkedMapBuilder<Text, Text> entries = ILinkedMapBuilder.of();
            DisplayDataFormatContext context = DisplayDataFormatContextManager.getDisplayDataFormatContext(BaseLocaleManager.getDataFormatContext());
            // Example: for currency attribute k, source value x and target value y give the entry
            // k = "x -> y", both formatted with the current locale context. An attribute missing
            // or NIL on either side is skipped.
            for (PersistentAttribute attribute : getCurrencyAttributes()) {
                Text key = Text.safeValueOf(attribute.getKey());
                Data sourceValue = ((NameAndAttributes) sourceName).getAttributes().get(key.stringValue());
                Data targetValue = ((NameAndAttributes) targetName).getAttributes().get(key.stringValue());
                if (sourceValue != null && !sourceValue.isNIL() && targetValue != null && !targetValue.isNIL()) {
                    Text value = Text.safeValueOf(
                            sourceValue.format(context).stringValue() + " -> " + targetValue.format(context).stringValue()
                    );
                    entries.inject(key, value);
                }
            }
            // forceName sets the name without going through this class's setName, so no rename
            // event is recorded and no areas are notified. In this class the name is generated
            // only from the first constructor.
            forceName(NameAndAttributes.valueOf(namePart, entries.build()));
        } else {
            forceName(NameAndAttributes.valueOf(namePart));
        }
    }

    /**
     * Intersects all attributes from getAttributes(true) with those assigned to the currency
     * dimension. The copy keeps retainAll from changing the model's own set; as a HashSet, its
     * iteration order is not fixed.
     */
    @NotNull
    private Set<PersistentAttribute> getCurrencyAttributes() {
        AttributeModel model = SummaRoot.current().getAttributeModel();
        Set<PersistentAttribute> attributes = new HashSet<>(model.getAttributes(true));
        attributes.retainAll(model.getAllAttributesAssignedToAttributableDimension(AttributableDimensionType.CURRENCY));
        return attributes;
    }

    public LNElement getLNXMLElement(String tagName) {
        LNElement lnxmlElement = super.getLNXMLElement(tagName, false);
        PersistentMediaDocument.fillXMLElement(lnxmlElement, getDescriptionMediaDocument(), "descriptionMediaDocument");
        lnxmlElement.setAttribute("sourceCurrencyOID", XMLUtil.toString(getTransactionCurrencyImpl().getObjectID()));
        lnxmlElement.setAttribute("targetCurrencyOID", XMLUtil.toString(getDisplayCurrencyImpl().getObjectID()));

        // One ConversionRates child per stored level; restoreFromXML reads each back by its
        // timeLevelOID.
        for (PersistentConversionRates rates : rateMap.values()) {
            lnxmlElement.addChild(rates.getXMLElement("ConversionRates"));
        }
        // The manager tag names must stay equal to those checked in restoreFromXML, or a
        // save-and-restore loses the stored manager state and falls back to the defaults.
        lnxmlElement.addChild(getCalculationMethodManagerImpl().getXMLElement("CalculationMethodAndYearToDateBeginManager"));
        lnxmlElement.addChild(getYearToDateBeginMonthManagerImpl().getXMLElement("YearToDateBeginMonthManager"));
        return lnxmlElement;
    }

    // restores the own fields; super has already read its part of the element
    private void restoreFromXML(LNElement lnxmlElement) {
        // Currency OIDs are read as stored and may be remapped below before they are resolved.
        long transactionCurrencyOID = XMLUtil.getLong(lnxmlElement, "sourceCurrencyOID");
        long displayCurrencyOID = XMLUtil.getLong(lnxmlElement, "targetCurrencyOID");
        // When a legacy mapping exists, a result of 0 means the OID has no mapping, so the stored
        // OID is kept.
        if (SummaRoot.current().getCurrencyFacade().isLegacyCurrencyOIDMappingAvailable()) {
            long transactionCandidate = SummaRoot.current().getCurrencyFacade().legacyConvertCurrencyOIDToTransactionOID(transactionCurrencyOID);
            if (transactionCandidate != 0L) {
                // Mapping vorhanden
                transactionCurrencyOID = transactionCandidate;
            }
            long displayCandidate = SummaRoot.current().getCurrencyFacade().legacyConvertCurrencyOIDToDisplayOID(displayCurrencyOID);
            if (displayCandidate != 0L) {
                // Mapping vorhanden
                displayCurrencyOID = displayCandidate;
            }
        }
        // Resolving fails with a runtime exception if either currency OID has no identifiable,
        // which aborts the restore.
        setFieldValueAt(
                (TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionCurrencyOID),
                transactionCurrencyIndex);
        setFieldValueAt(
                (DisplayCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(displayCurrencyOID),
                displayCurrencyIndex);
        setFieldValueAt(PersistentMediaDocument.fromXMLElement(lnxmlElement, "descriptionMediaDocument", null, getObjectID()), descriptionMediaDocumentIndex);
        // Each ConversionRates child is bound to its time level through timeLevelOID, and putRates
        // also schedules a model edit per child.
        for (LNElement currentConversionRatesXMLElement :
                (List<LNElement>) (List) lnxmlElement.getChildren("ConversionRates")) {
            TimeLevel currentTimeLevel =
                    (TimeLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(currentConversionRatesXMLElement,
                            "timeLevelOID");
            putRates(currentTimeLevel,
                    new PersistentConversionRates(this, currentTimeLevel, currentConversionRatesXMLElement));
        }
        // An element without this child gets a default calculation method manager.
        if (lnxmlElement.getChild("CalculationMethodAndYearToDateBeginManager") == null) {
            // Die lnxmlElement wurde noch vor der Einführung des PersistentCalculationMethodManagers geschrieben
            setFieldValueAt(new PersistentCalculationMethodManager(this), calculationMethodManagerIndex);
        } else {
            setFieldValueAt(new PersistentCalculationMethodManager(this, lnxmlElement.getChild("CalculationMethodAndYearToDateBeginManager")),
                    calculationMethodManagerIndex);
        }
        // Same default for the year-to-date begin month manager.
        if (lnxmlElement.getChild("YearToDateBeginMonthManager") == null) {
            // Die lnxmlElement wurde noch vor der Einführung des YearToDateBeginMonthManager geschrieben
            setFieldValueAt(new PersistentYearToDateBeginMonthManager(), yearToDateBeginMonthManagerIndex);
        } else {
            setFieldValueAt(new PersistentYearToDateBeginMonthManager(lnxmlElement.getChild("YearToDateBeginMonthManager")),
                    yearToDateBeginMonthManagerIndex);
        }
        // Runs after both managers are set, because it reads the calculation methods. Example:
        // methods {January: ACCOUNT_LEVEL_WITH_YTD_RATE, February: any other} add only January as
        // a valid begin month; the container is then written back to the manager.
        if (lnxmlElement.getChild("YearToDateBeginMonthManager") == null) {
            // Die lnxmlElement wurde noch vor der Einführung des YearToDateBeginMonthManager geschrieben
            // Nachtrag der MetaManager YearToDateBeginMonthManager-Konfiguration aus der
            // CalculationMethodManager-Konfiguration
            Map<Month, CalculationMethod> map = getCalculationMethodManagerImpl().getCalculationMethods();
            YearToDateBeginContainer ontainer = getYearToDateBeginMonthManagerImpl().getYearToDateBeginContainer();
            for (Map.Entry<Month, CalculationMethod> entry : map.entrySet()) {
                if (entry.getValue() == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE) {
                    ontainer.addValidBeginMonth(entry.getKey());
                }
            }
            getYearToDateBeginMonthManagerImpl().updateYearToDateBegin(ontainer);
        }
    }

    /**
     * Three superclass fields plus this class's seven fields, indexes 3 to 9.
     */
    @Override
    public int _ln_getFieldCount() {
        return 10;
    }

    // the first 3 fields belong to the super class
    @Override
    public String _ln_getFieldName(int index) {
        // Inherited slots 0 to 2 go to the superclass; the rest are shifted by 3, e.g. index 5
        // becomes case 2, "rateMap".
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "transactionCurrency";
            case 1:
                return "displayCurrency";
            case 2:
                return "rateMap";
            case 3:
                return "descriptionMediaDocument";
            case 4:
                return "calculationMethodManager";
            case 5:
                return "yearToDateBeginMonthManager";
            case 6:
                return "parentSupport";
            default:
                throw new IllegalStateException("wrong index: "+index);
        }
    }

    /**
     * Returns the raw field, bypassing the change manager that getFieldValueAt uses.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return transactionCurrency;
            case 1:
                return displayCurrency;
            case 2:
                return rateMap;
            case 3:
                return descriptionMediaDocument;
            case 4:
                return calculationMethodManager;
            case 5:
                return yearToDateBeginMonthManager;
            case 6:
                return parentSupport;
            default:
                throw new IllegalStateException("wrong index: "+index);
        }
    }

    /**
     * Assigns the raw field with an unchecked cast; it is the write counterpart to
     * _ln_getFieldValue for the persistence layer.
     */
    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                transactionCurrency = (TransactionCurrency) value;
                break;
            case 1:
                displayCurrency = (DisplayCurrency) value;
                break;
            case 2:
                rateMap = (PersistentMap<TimeLevel, PersistentConversionRates>) value;
                break;
            case 3:
                descriptionMediaDocument = (PersistentMediaDocument) value;
                break;
            case 4:
                calculationMethodManager = (PersistentCalculationMethodManager) value;
                break;
            case 5:
                yearToDateBeginMonthManager = (PersistentYearToDateBeginMonthManager) value;
                break;
            case 6:
                parentSupport = (FolderElementParentSupport) value;
                break;
            default:
                throw new IllegalStateException("wrong index: "+index);
        }
    }

    /**
     * None of this class's seven fields is swapped; only the inherited slots are decided by the
     * superclass.
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            case 6:
                return false;
            default:
                throw new IllegalStateException("wrong index: "+index);
        }
    }

    // reads a field through the change manager of the current transaction
    private Object getFieldValueAt(int index) {
        Transaction transaction = Transaction.current();
        // Own index plus 3 gives the absolute slot, e.g. descriptionMediaDocumentIndex 3 maps to
        // slot 6, which the _ln_ switches handle as case 3.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 3, transaction);
    }

    // writes a field through the change manager of the current transaction
    private void setFieldValueAt(Object value, int index) {
        Transaction transaction = Transaction.current();
        // Same shift by 3 as getFieldValueAt, so every write goes through the transaction.
        _ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
    }

    /**
     * The offset here is the superclass's field count, not the literal 3 used by getFieldValueAt.
     */
    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    /**
     * The value is cast to Data before it is handed to the transaction.
     */
    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Delegates entirely to the superclass and sets none of this class's fields.
     */
    public PersistentCurrencyConversion(LogConstructorElement element) {
        super(element);
    }

    /**
     * Like the log constructor, it only calls super and creates neither rateMap nor parentSupport.
     */
    public PersistentCurrencyConversion(InstanceConstructorElement element) {
        super(element);
    }
}
