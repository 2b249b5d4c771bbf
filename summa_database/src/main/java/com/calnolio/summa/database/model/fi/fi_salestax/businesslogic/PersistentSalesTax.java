/*
 * Holds one sales-tax configuration of a journal as a transactional persistent object: a tax
 * percentage, an expense percentage, a relative date with its base period, a cash account, a
 * sales-tax account, an expense account and a description document. Each own value lives in a
 * numbered slot after the superclass's three slots and is read and written through the
 * transaction's change manager. The plain fields serve only the _ln_ accessors. Editing goes
 * through getPanelData and setPanelData, copying through createCopy and updateBy, and XML
 * persistence through getLNXMLElement and readFromXMLElement. bookSalesTax turns a value into
 * handler postings, and setJournal keeps the instance registered with SalesTaxModel, which also
 * supplies its list index and usage report.
 */
package com.calnolio.summa.database.model.fi.fi_salestax.businesslogic;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.lisa.time.RelativeMonth;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.changeevent.util.parameter.ParentParameter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTaxBookingHandler;
import com.calnolio.summa.database.model.fi.fi_salestax.api.UsageReportSalesTaxHolder;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.SalesTaxSectionDialogNavigationPoint;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.notification.SalesTaxKey;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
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
 * A sales-tax configuration that its journal owns. Besides being the tax, it acts as a listener on
 * its accounts, as a killing vetoer for them, as a change-event owner and as a panel data source
 * and sink.
 */
public final class PersistentSalesTax extends DefaultIdentifiable
        implements SalesTax, ManagedNameIdentifiable, Navigatable, Chapter, KillingVetoer, PersistentListenerSubject, PersistentPropertyChangeListener, ChangeEventOwner, ChangeEventContextProvider, PanelDataCapable, PanelDataProvider, SymbolOwner, DefaultObjectGraphMember {

    /**
     * Slot offsets of the own persistent values, counted from zero. The real slot number is offset
     * + 3, so journal sits in slot 3 and the media document in slot 11.
     */
    private static final int journalIndex = 0;
    private static final int percentageIndex = journalIndex + 1;
    private static final int expensePercentageIndex = percentageIndex + 1;
    private static final int relativeDateIndex = expensePercentageIndex + 1;
    private static final int basePeriodIndex = relativeDateIndex + 1;
    private static final int cashAccountIndex = basePeriodIndex + 1;
    private static final int salesTaxAccountIndex = cashAccountIndex + 1;
    private static final int expenseAccountIndex = salesTaxAccountIndex + 1;
    private static final int mediaDocumentIndex = expenseAccountIndex + 1;
    /**
     * Not a field itself: its value 9 is the number of own slots, used by _ln_getFieldCount.
     */
    private static final int spareIndex = mediaDocumentIndex + 1;

    /**
     * Backing storage for the slots, touched only by _ln_getFieldValue and _ln_setFieldValue. All
     * other code goes through getPersistentField and setPersistentField, which route through the
     * transaction's change manager.
     */
    private Journal journal;
    /**
     * A fraction that calculateSalesTaxValue multiplies the value by directly, so 0.19 yields 1900
     * for 10000.
     */
    private double percentage;
    private double expensePercentage;
    /**
     * The relative date in its persisted string form. getRelativeDate parses it back with the
     * current base period.
     */
    private String relativeDate;
    private BasePeriodMode basePeriod;
    private Account cashAccount;
    private Account salesTaxAccount;
    private Account expenseAccount;
    private PersistentMediaDocument descriptionMediaDocument;

    /**
     * Writes the default values first: both percentages 0, a one-month relative date, CURRENTMONTH
     * as base and an empty description. It then records the creation change event and sets the
     * name. Last, it attaches the journal that the time level holds for the financial area.
     */
    public PersistentSalesTax(@NotNull NameData name, boolean migrationImport, long financialAreaOID, long journalOID) {
        super(name.getDataType());
        Transaction txn = Transaction.current();
        setPersistentField(0d, percentageIndex, txn);
        setPersistentField(0d, expensePercentageIndex, txn);
        setPersistentField(new RelativeMonth(1).makePersistent(), relativeDateIndex, txn);
        setPersistentField(BasePeriodMode.CURRENTMONTH, basePeriodIndex, txn);
        setPersistentField(new PersistentMediaDocument(), mediaDocumentIndex, txn);
        // Recorded before setName, so the creation event comes ahead of any name event that
        // setName records.
        ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
        setName(name, migrationImport);

        FinancialArea area = (FinancialArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(financialAreaOID);
        // The OID passed as journalOID is resolved to a TimeLevel, not a Journal. The journal is
        // then taken from that time level for the given area.
        TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(journalOID);
        // Going through setJournal, and not the raw slot, also records the parent change event and
        // registers the object with SalesTaxModel.
        setJournal(timeLevel.getJournal(area));
    }

    /**
     * Writes the same defaults as the other constructor, so values absent from the element keep
     * them. readFromXMLElement then overwrites them from the element's attributes.
     */
    public PersistentSalesTax(LNElement xml) {
        super(xml);
        setPersistentField(0d, percentageIndex, Transaction.current());
        setPersistentField(0d, expensePercentageIndex, Transaction.current());
        setPersistentField(new RelativeMonth(1).makePersistent(), relativeDateIndex, Transaction.current());
        setPersistentField(BasePeriodMode.CURRENTMONTH, basePeriodIndex, Transaction.current());
        setPersistentField(new PersistentMediaDocument(), mediaDocumentIndex, Transaction.current());
        readFromXMLElement(xml);
    }

    @Override
    @NotNull
    public SalesTaxTreeDataNode createIdentifiableView() {
        // Builds the view with the class's fixed symbol and the blue row format.
        // createTreeDataNode may still swap both for their disabled or gray forms.
        return createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLUE);
    }

    @Override
    public SalesTaxTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
        Transaction txn = Transaction.current();
        // The validity flag and the URI path are captured when the node is built, so a later edit
        // needs a new node to show.
        SalesTaxTreeDataNode node = new SalesTaxTreeDataNode(getObjectID(), getNameData(), getClass().getName(), symbol,
                isValid(), IdentifiableUtil.getURIPath(this));
        boolean closed = ((Journal) getPersistentField(journalIndex, txn)).getTimeLevel().isClosed();
        // closed or invalid configurations are shown disabled and gray
        node.setSymbol(!closed && isValid() ? symbol : Symbol.createDisabledSymbol(symbol));
        node.setRowFormatID(!closed && isValid() ? rowFormatID : Resources.FORMAT_CONTENT_GRAY);
        node.setShowChangeEventProtocolEnabled();
        return node;
    }

    // >>> Navigatable >>>
    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        Transaction txn = Transaction.current();
        // The dialog point carries the OIDs of the journal's financial area and time level, which
        // lets the client open the dialog in the right context. checkPermission attaches the
        // permission for showing counter-booking rules to the point.
        return new SalesTaxSectionDialogNavigationPoint(getNameData(),
                getObjectID(), "salesTax", "com.calnolio.summa.client.widgets.SalesTaxDialogCreator", getJournal().getFinancialArea().getObjectID(),
                getJournal().getTimeLevel().getObjectID()).checkPermission(SummaPermissions.CounterBookingRulesPermissions.SHOW_COUNTER_BOOKING_RULES);
    }
    // <<< Navigatable <<<

    public short getChangeEventCategoryID() {
        return 92;
    }

    // >>> ChangeEventContextProvider >>>
    @Override
    public long getChangeEventContextOID() {
        // Change events of this object are filed under its journal's OID. doKill reuses this value
        // through an adapter for the removal event.
        return getJournal().getObjectID();
    }
    // <<< ChangeEventContextProvider <<<

    @NotNull
    public Map<String, Object> getPanelData() {
        // Produces the edit form's values under fixed keys that setPanelData reads back. Accounts
        // go out as views, or null when unset.
        Transaction txn = Transaction.current();
        Map<String, Object> panelData = new HashMap<>();
        panelData.put("name", getNameData());
        panelData.put("key_type", UIText.DE("Umsatz-/Vorsteuerkonfiguration"));
        panelData.put("oid", getObjectID());
        panelData.put("descriptionMediaDocument", getMediaDocument());
        panelData.put("usagesReport", createUsageReport());
        panelData.put("percentage", getPersistentField(percentageIndex, txn));
        panelData.put("expensePercentage", getPersistentField(expensePercentageIndex, txn));
        panelData.put("relativeDate", getRelativeDate());
        // The client sees the expense part as switched on whenever the stored expense percentage
        // is not 0.0.
        panelData.put("expenseActivated", (double) getPersistentField(expensePercentageIndex, txn) != 0.0);
        panelData.put("base", getBasePeriod());
        // setPanelData expects these account entries back as BookableAccount objects, not as the
        // views put in here.
        panelData.put("cashAccount", SarahServerUtil.createIdentifiableViewOrNull((Account) getPersistentField(cashAccountIndex, txn)));
        panelData.put("salesTaxAccount", SarahServerUtil.createIdentifiableViewOrNull((Account) getPersistentField(salesTaxAccountIndex, txn)));
        panelData.put("expenseAccount", SarahServerUtil.createIdentifiableViewOrNull((Account) getPersistentField(expenseAccountIndex, txn)));
        panelData.put("financialArea", ((Journal) getPersistentField(journalIndex, txn)).getFinancialArea().createTreeDataNode());
        return panelData;
    }

    public double getPercentage() {
        Transaction txn = Transaction.current();
        // The raw stored fraction, unboxed from the Double in the slot.
        return (double) getPersistentField(percentageIndex, txn);
    }

    /**
     * Applies an edited form. Every key that is read must be present, because the percentages and
     * expenseActivated are unboxed straight from the map.
     */
    public void setPanelData(Map<String, Object> panelData) {
        Transaction txn = Transaction.current();
        MediaDocument mediaDocument = (MediaDocument) panelData.get("descriptionMediaDocument");
        // updateBy merges the edited document into the stored one under this object's OID, and the
        // result replaces the slot.
        setPersistentField(PersistentMediaDocument.updateBy(
                (PersistentMediaDocument) getPersistentField(mediaDocumentIndex, txn), mediaDocument, getObjectID()), mediaDocumentIndex, txn);

        Boolean forceNameChange = (Boolean) panelData.get("forceNameChange");
        // With forceNameChange set, forceName is used. Otherwise setName is used, which records a
        // name change event only when the name differs.
        if (forceNameChange != null && forceNameChange) {
            forceName((NameData) panelData.get("name"));
        } else {
            setName((NameData) panelData.get("name"));
        }
        setPersistentField((double) panelData.get("percentage"), percentageIndex, txn);
        setPersistentField((double) panelData.get("expensePercentage"), expensePercentageIndex, txn);
        setPersistentField((BasePeriodMode)panelData.get("base"), basePeriodIndex, txn);
        // The RelativeDate object is stored in its persisted string form, the same form the
        // constructors write.
        setPersistentField(((RelativeDate)panelData.get("relativeDate")).makePersistent(), relativeDateIndex, txn);

        boolean expenseDatasActivated = (Boolean) panelData.get("expenseActivated");

        setPersistentField((BookableAccount)panelData.get("cashAccount"), cashAccountIndex, txn);
        setPersistentField((BookableAccount)panelData.get("salesTaxAccount"), salesTaxAccountIndex, txn);
        setPersistentField((BookableAccount)panelData.get("expenseAccount"), expenseAccountIndex, txn);

        // Switching expenses off overrides the values just stored. For example, expensePercentage
        // 0.3 and an expense account become 0.0 and null, which keeps hasConsistentExpenseAccount
        // true.
        if (!expenseDatasActivated) {
            setPersistentField(0d, expensePercentageIndex, txn);
            setPersistentField(null, expenseAccountIndex, txn);
        }

        // These notifications come after all slots are written. The vetoer and listener refreshes
        // matter because fillKillingVetos and register both read the account slots that may just
        // have changed.
        IdentifiableDependencyManager.current().firePropertyChange(this, DefaultPropertyChangeEvent.createEditEvent(this, "SalesTax.property_changed"));
        fireVetoerModified();
        fireListenerModified();
        scheduleModelEditEvent();
    }

    @Override
    public MediaDocument getMediaDocument() {
        // Converts the stored persistent document into the plain MediaDocument form on each call.
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getPersistentField(mediaDocumentIndex, Transaction.current()));
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        return Symbol.SALESTAX_16;
    }

    @Override
    public long calculateSalesTaxValue(long nettoValue) {
        Transaction txn = Transaction.current();
        // The value times the stored fraction, rounded by MathUtil.round. For example, 10000 at
        // 0.19 gives 1900.0 and so 1900.
        return MathUtil.round(nettoValue * (double) getPersistentField(percentageIndex, txn));
    }

    @Override
    public Journal getJournal() {
        return (Journal) getPersistentField(journalIndex, Transaction.current());
    }

    @Override
    public void bookSalesTax(@NotNull SalesTaxBookingHandler handler, @Nullable ProfitCenter pc, @NotNull Date documentDate, long nettoValue, TransactionCurrency transactionCurrency) {
        Transaction txn = Transaction.current();
        // A zero value books nothing and skips the account check below.
        if (nettoValue == 0) {
            return;
        }
        // Both the sales-tax account and the cash account must be set before any posting. The
        // message names whichever of them is present.
        if (getPersistentField(salesTaxAccountIndex, txn) == null || getPersistentField(cashAccountIndex, txn) == null) {
            throw new IllegalStateException("snh: salesTaxAccount=" + ( (getPersistentField(salesTaxAccountIndex, txn) != null)
                    ? ((Account) getPersistentField(salesTaxAccountIndex, txn)).getNameAsString() : null) + "; cashAccount=" + ((getPersistentField(cashAccountIndex, txn) != null)
                                ? ((Account) getPersistentField(cashAccountIndex, txn)).getNameAsString() : null));
        }
        UIText bookingText = (UIText) UIText.textDE("Umsatz-/Vorsteuer '%1'").param("%1", getName()).build();
        // Example: value 1000 with an expense percentage of 0.25 gives expenseAmount 250 and
        // salestax 750.
        long expenseAmount = MathUtil.round(nettoValue * (double) getPersistentField(expensePercentageIndex, txn));
        long salestax = nettoValue - expenseAmount;

        // The expense share goes to the expense account only when it is not zero. With a 0.0
        // expense percentage, the whole value stays sales tax.
        if (expenseAmount != 0) {
            handler.addValue((Account) getPersistentField(expenseAccountIndex, txn), pc, documentDate, expenseAmount, bookingText, transactionCurrency);
        }
        // With an expense percentage of 1.0 the expense share takes the whole value, so nothing is
        // left to book or to move to the cash account.
        if (salestax == 0) {
            return;
        }
        handler.addValue((Account) getPersistentField(salesTaxAccountIndex, txn), pc, documentDate, salestax, bookingText, transactionCurrency);
        DeviantYear finalDay = null;
        // The year passed to the relative-date calculation starts at the financial area's first
        // financial-year month when the base period is the financial year. For any other base
        // period it starts at month 1.
        if (((BasePeriodMode) getPersistentField(basePeriodIndex, txn)).isFinancialYear()) {
            finalDay = DeviantYear.getDeviantYear(((Journal)getPersistentField(journalIndex, txn)).getFinancialArea().getFirstMonthOfFinancialYear());
        } else {
            finalDay = DeviantYear.getDeviantYear(1);
        }
        // the tax is moved to the cash account on the 10th of the month given by the relative date
        Date postingDate = LisaTimeUtil.toDate(getRelativeDate().calcRelativeDay(
                LisaTimeUtil.dateToLisaDay(documentDate), finalDay).toMonth().getDayAt(10));
        // These two postings share one date and carry opposite amounts. For the example above,
        // -750 on the sales-tax account and +750 on the cash account, so the sales-tax account
        // returns to zero for this booking.
        handler.addValue((Account) getPersistentField(salesTaxAccountIndex, txn), pc, postingDate, -salestax, bookingText, transactionCurrency);
        handler.addValue((Account) getPersistentField(cashAccountIndex, txn), pc, postingDate, salestax, bookingText, transactionCurrency);
    }

    @Override
    public NotificationKey getNotificationKey() {
        // The key is built from the journal's financial area and time level. Every configuration
        // of the same journal therefore shares one key.
        return new SalesTaxKey(getJournal().getFinancialArea().getObjectID(), getJournal().getTimeLevel().getObjectID());
    }

    /** Its insertion into the journal is told under the sales tax key, which the sales tax models hear. */
    @Override
    public IdentifiableInsertEvent createInsertEvent(Identifiable parent, int idx) {
        return new IdentifiableInsertEvent(getNotificationKey(), parent, this, idx);
    }

    @Override
    public IdentifiableRemoveEvent createRemoveEvent(Identifiable parent, int idx) {
        // Uses the same key as the insert event, so listeners on that key hear both insertions and
        // removals.
        return new IdentifiableRemoveEvent(getNotificationKey(), parent, this, idx);
    }

    @Override
    protected int getListIndex() {
        // The position is whatever SalesTaxModel reports for this instance, so it depends on the
        // instance being registered there.
        return SalesTaxModel.getInstance().indexOfTax(this);
    }

    // >>> Chapter >>>
    @Override
    public Chapter[] getChapterChildren() {
        return Chapter.no_children;
    }
    // <<< Chapter <<<

    @Override
    public NameData getName(UITranslationService uiTranslationService) {
        return getNameData();
    }

    @Override
    public String getNamespace() {
        return "namespaceSalesTax";
    }

    @NotNull
    public Optional<@NotNull String> getOptionalNameToManage() {
        // Never empty: it always holds the current name as a string.
        return Optional.of(getNameAsString());
    }

    @Override
    @NotNull
    public PersistentSalesTax createCopy(@NotNull Journal targetJournal) {
        Transaction txn = Transaction.current();
        // The accounts are copied by reference, so they must come from the same ledger as the
        // target journal.
        if (!Util.equals(((Journal) getPersistentField(journalIndex, txn)).getFinancialArea().getGeneralLedger(), targetJournal.getFinancialArea().getGeneralLedger())) {
            throw new IllegalUserActionException(UIText.DE("Zwischen Journalen deren Buchungskreise unterschiedlichen Haupt- oder Statistikbüchern zugewiesen sind, können keine Umsatzsteuern kopiert werden!"));
        }
        // Created through the first constructor with migrationImport true, which also attaches the
        // copy to the target journal and registers it with SalesTaxModel.
        PersistentSalesTax copy = new PersistentSalesTax(this.getNameData(), true, targetJournal.getFinancialArea().getObjectID(), targetJournal.getTimeLevel().getObjectID());
        // The description is duplicated under the copy's own OID, not shared. The remaining slots
        // are copied value for value.
        copy.setPersistentField(PersistentMediaDocument.createCopy((PersistentMediaDocument) getPersistentField(mediaDocumentIndex, txn), copy.getObjectID()), mediaDocumentIndex, txn);
        copy.setPersistentField(getPersistentField(percentageIndex, txn), percentageIndex, txn);
        copy.setPersistentField(getPersistentField(expensePercentageIndex, txn), expensePercentageIndex, txn);
        copy.setPersistentField(getPersistentField(relativeDateIndex, txn), relativeDateIndex, txn);
        copy.setPersistentField(getPersistentField(basePeriodIndex, txn), basePeriodIndex, txn);
        copy.setPersistentField(getPersistentField(cashAccountIndex, txn), cashAccountIndex, txn);
        copy.setPersistentField(getPersistentField(salesTaxAccountIndex, txn), salesTaxAccountIndex, txn);
        copy.setPersistentField(getPersistentField(expenseAccountIndex, txn), expenseAccountIndex, txn);
        return copy;
    }

    @Override
    public void updateBy(@NotNull SalesTax other) {
        Transaction txn = Transaction.current();
        final GeneralLedger targetLedger = other.getJournal().getFinancialArea().getGeneralLedger();
        if (!usesGeneralLedger(targetLedger)) {
            throw new IllegalUserActionException(UIText.DE("Die Umsatz-/Vorsteuerkonfiguration kann nicht übernommen werden, " +
                    "wenn die Buchungskreise der Journale unterschiedlichen Haupt- oder Statistikbüchern zugewiesen sind!"));
        }
        PersistentSalesTax typedOther = (PersistentSalesTax) other;
        // The other description is copied under this object's OID, so both objects keep separate
        // documents.
        setPersistentField(PersistentMediaDocument.createCopy((PersistentMediaDocument) typedOther.getPersistentField(mediaDocumentIndex, txn), getObjectID()), mediaDocumentIndex, txn);
        setPersistentField(typedOther.getPersistentField(percentageIndex, txn), percentageIndex, txn);
        setPersistentField(typedOther.getPersistentField(expensePercentageIndex, txn), expensePercentageIndex, txn);
        setPersistentField(typedOther.getPersistentField(relativeDateIndex, txn), relativeDateIndex, txn);
        setPersistentField(typedOther.getPersistentField(basePeriodIndex, txn), basePeriodIndex, txn);
        setPersistentField(typedOther.getPersistentField(cashAccountIndex, txn), cashAccountIndex, txn);
        setPersistentField(typedOther.getPersistentField(salesTaxAccountIndex, txn), salesTaxAccountIndex, txn);
        setPersistentField(typedOther.getPersistentField(expenseAccountIndex, txn), expenseAccountIndex, txn);
    }

    @Override
    public boolean isValid() {
        Transaction txn = Transaction.current();
        if ((double) getPersistentField(percentageIndex, txn) == 0.0) {
            return false;
        }
        if (getPersistentField(cashAccountIndex, txn) == null) {
            return false;
        }
        if (getPersistentField(salesTaxAccountIndex, txn) == null) {
            return false;
        }
        if (!hasConsistentExpenseAccount()) {
            return false;
        }
        return true;
    }

    @Override
    public void register(ListenerRegistrationHelper listenerRegistrationHelper) {
        Transaction txn = Transaction.current();
        listenerRegistrationHelper.register((Account) getPersistentField(cashAccountIndex, txn));
        listenerRegistrationHelper.register((Account) getPersistentField(salesTaxAccountIndex, txn));
        listenerRegistrationHelper.register((Account) getPersistentField(expenseAccountIndex, txn));
    }

    /**
     * Reacts only to a parent position change of a referenced account, and ignores all other
     * events. The account helper is given a header such as "Tax [Level|Area]" followed by a line
     * break, built from this name, the time level and the area.
     */
    public void propertyChange(PersistentNotificationKey identifiable, PropertyChangeEvent event) {
        Transaction txn = Transaction.current();
        if (Util.equals(event.getPropertyName(), "ParentPositionChangeProperties.property_parentPositionChange")) {
            String accountMoveDialogTextHeader = getNameAsString() + " [" + getJournal().getTimeLevel().getNameAsString() + "|" + getJournal().getFinancialArea().getNameAsString() + "]\n";
            Account movedAccount = (Account) identifiable;
            AccountUtil.UserMoveAccountHelper userMoveAccountHelper = new AccountUtil.UserMoveAccountHelper(movedAccount, accountMoveDialogTextHeader);
            // The cash and sales-tax accounts are checked as general-ledger accounts, and the
            // expense account as a sub-ledger account.
            userMoveAccountHelper.checkGeneralLedgerAccount((Account)getPersistentField(cashAccountIndex, txn));
            userMoveAccountHelper.checkGeneralLedgerAccount((Account)getPersistentField(salesTaxAccountIndex, txn));
            userMoveAccountHelper.checkSubLedgerAccount((Account)getPersistentField(expenseAccountIndex, txn));
            return;
        }
    }

    public void subjectKilled(@NotNull PersistentListenerSubject subject) {
    }

    // >>> KillingVetoer >>>
    public void fillKillingVetos(KillingVetoableSet vetoableSet) {
        Transaction txn = Transaction.current();
        vetoableSet.add((Account) getPersistentField(cashAccountIndex, txn));
        vetoableSet.add((Account) getPersistentField(salesTaxAccountIndex, txn));
        vetoableSet.add((Account) getPersistentField(expenseAccountIndex, txn));
    }
    // <<< KillingVetoer <<<

    BasePeriodMode getBasePeriod() {
        Transaction txn = Transaction.current();
        // The base period also decides how getRelativeDate parses the stored string.
        return (BasePeriodMode) getPersistentField(basePeriodIndex, txn);
    }

    private boolean usesGeneralLedger(GeneralLedger generalLedger) {
        Transaction txn = Transaction.current();
        // Compared with Util.equals, so it also covers the case where the area's general ledger is
        // null.
        return Util.equals(((Journal) getPersistentField(journalIndex, txn)).getFinancialArea().getGeneralLedger(), generalLedger);
    }

    /**
     * Compares both percentages, the parsed relative date, the base period, the three accounts and
     * the name. The journal and the description document are left out of the comparison.
     */
    boolean hasSameSettings(PersistentSalesTax other) {
        Transaction txn = Transaction.current();
        if (!Util.equals(other.getPersistentField(percentageIndex, txn), getPersistentField(percentageIndex, txn))) {
            return false;
        }
        if (!Util.equals(other.getPersistentField(expensePercentageIndex, txn), getPersistentField(expensePercentageIndex, txn))) {
            return false;
        }
        if (!Util.equals(other.getRelativeDate(), getRelativeDate())) {
            return false;
        }
        // Compared by reference, which is enough for enum constants such as CURRENTMONTH.
        if (other.getBasePeriod() != getBasePeriod()) {
            return false;
        }
        if (!Util.equals((Account) other.getPersistentField(cashAccountIndex, txn), getPersistentField(cashAccountIndex, txn))) {
            return false;
        }
        if (!Util.equals((Account) other.getPersistentField(salesTaxAccountIndex, txn), getPersistentField(salesTaxAccountIndex, txn))) {
            return false;
        }
        if (!Util.equals((Account) other.getPersistentField(expenseAccountIndex, txn), getPersistentField(expenseAccountIndex, txn))) {
            return false;
        }
        if (!Util.equals(other.getNameAsString(), getNameAsString())) {
            return false;
        }
        return true;
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> objectsChanged) {
        Transaction txn = Transaction.current();
        PersistentMediaDocument.delete((PersistentMediaDocument)getPersistentField(mediaDocumentIndex, txn));
        // The event's context is rebuilt from the journal OID through an adapter, and it carries
        // the name as a hidden parameter.
        ChangeEventService.get().create(this, new ChangeEventContextProvider.Adapter(getChangeEventContextOID()), 1008,
                new ChangeEventParameter[]{new HiddenNameParameter(getNameData())});
        SalesTaxModel.getInstance().deregister(this);
        super.doKill(objectsChanged);
    }

    @Override
    protected boolean setName(NameData name, boolean migrationImport) {
        // An unchanged name returns false without recording a change event or touching the
        // superclass.
        if (Util.equals(getNameData(), name)) {
            return false;
        }
        ChangeEventService.get().create(this, this, 1007, new ChangeEventParameter[]{new NameParameter(name)});
        return super.setName(name, migrationImport);
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingBlocks) {
    }

    private RelativeDate getRelativeDate() {
        Transaction txn = Transaction.current();
        // The string from the slot is parsed by the current base period. Changing the base period
        // therefore changes how the same string is read.
        return getBasePeriod().createRelativeDate((String) getPersistentField(relativeDateIndex, txn));
    }

    /**
     * Moves the configuration to another journal while keeping SalesTaxModel in step with it.
     */
    public void setJournal(Journal journal) {
        Transaction txn = Transaction.current();
        // Deregistration happens only when a journal was already set, and before the slot changes,
        // so the model still sees the old journal at that point. A new object has no journal yet
        // and is only registered.
        if (getPersistentField(journalIndex, txn) != null) {
            SalesTaxModel.getInstance().deregister(this);
        }
        setPersistentField(journal, journalIndex, txn);
        ChangeEventService.get().create(this, this, 1010, new ChangeEventParameter[]{new ParentParameter(journal)});
        SalesTaxModel.getInstance().register(this);
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        Transaction txn = Transaction.current();
        Set<Permission> permissions = new HashSet<>();
        if (getPersistentField(journalIndex, txn) != null) {
            permissions.addAll(((Journal) getPersistentField(journalIndex, txn)).getWriteAccessPermissions());
        }
        Account cashAccount = (Account) getPersistentField(cashAccountIndex, txn);
        Account salesTaxAccount = (Account) getPersistentField(salesTaxAccountIndex, txn);
        Account expenseAccount = (Account) getPersistentField(expenseAccountIndex, txn);
        Stream.of(cashAccount, salesTaxAccount, expenseAccount)
                .filter(Objects::nonNull)
                .map(PersistentSalesTax::createSectionBookingPermission)
                .forEach(permissions::add);
        return permissions;
    }

    private static Permission createSectionBookingPermission(@NotNull Account account) {
        // The permission is keyed by the OID of the account's position model, not by the account
        // itself.
        return SummaPermissions.HierarchyPermissions.createSectionBookingPermission(account.getPositionModel().getObjectID());
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        switch (i - 3) {
            case journalIndex:
                return journal;
            case percentageIndex:
                return percentage;
            case expensePercentageIndex:
                return expensePercentage;
            case relativeDateIndex:
                return relativeDate;
            case basePeriodIndex:
                return basePeriod;
            case cashAccountIndex:
                return cashAccount;
            case salesTaxAccountIndex:
                return salesTaxAccount;
            case expenseAccountIndex:
                return expenseAccount;
            case mediaDocumentIndex:
                return descriptionMediaDocument;
            default:
                if (i < 3) {
                    return super._ln_getFieldValue(i);
                }
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public void _ln_setFieldValue(int i, Object value) {
        switch (i - 3) {
            case journalIndex:
                journal = (Journal) value;
                break;
            case percentageIndex:
                percentage = (Double) value;
                break;
            case expensePercentageIndex:
                expensePercentage = (Double) value;
                break;
            case relativeDateIndex:
                relativeDate = (String) value;
                break;
            case basePeriodIndex:
                basePeriod = (BasePeriodMode) value;
                break;
            case cashAccountIndex:
                cashAccount = (Account) value;
                break;
            case salesTaxAccountIndex:
                salesTaxAccount = (Account) value;
                break;
            case expenseAccountIndex:
                expenseAccount = (Account) value;
                break;
            case mediaDocumentIndex:
                descriptionMediaDocument = (PersistentMediaDocument) value;
                break;
            default:
                if (i < 3) {
                    super._ln_setFieldValue(i, value);
                } else {
                    throw new IllegalStateException("wrong index: " + i);
                }
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 3 superclass slots plus 9 own slots gives 12.
        return 3 + spareIndex;
    }

    @Override
    public String _ln_getFieldName(int i) {
        // Returns the names of the backing fields. The media document slot is named after its
        // field, descriptionMediaDocument.
        switch (i - 3) {
            case journalIndex:
                return "journal";
            case percentageIndex:
                return "percentage";
            case expensePercentageIndex:
                return "expensePercentage";
            case relativeDateIndex:
                return "relativeDate";
            case basePeriodIndex:
                return "basePeriod";
            case cashAccountIndex:
                return "cashAccount";
            case salesTaxAccountIndex:
                return "salesTaxAccount";
            case expenseAccountIndex:
                return "expenseAccount";
            case mediaDocumentIndex:
                return "descriptionMediaDocument";
            default:
                if (i < 3) {
                    return super._ln_getFieldName(i);
                }
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        // None of the own slots is a swapped field. Slots below 3 are answered by the superclass.
        switch (i - 3) {
            case journalIndex:
                return false;
            case percentageIndex:
                return false;
            case expensePercentageIndex:
                return false;
            case relativeDateIndex:
                return false;
            case basePeriodIndex:
                return false;
            case cashAccountIndex:
                return false;
            case salesTaxAccountIndex:
                return false;
            case expenseAccountIndex:
                return false;
            case mediaDocumentIndex:
                return false;
            default:
                if (i < 3) {
                    return super._ln_isSwappedField(i);
                }
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    // own fields are stored after the three fields of the superclass
    private Object getPersistentField(int fieldOffset, Transaction txn) {
        // Reads go through the transaction's change manager, so each transaction sees its own view
        // of the value, not just the backing field.
        return _ln_getChangeManager(txn).getFieldValue(this, fieldOffset + 3, txn);
    }

    private void setPersistentField(Object newValue, int fieldOffset, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldOffset + 3, newValue, txn);
    }

    private Object readSwapField(int fieldOffset, Transaction txn) {
        // The swap slot number is the offset plus the superclass's own field count.
        return txn.readSwapData(this, fieldOffset + super._ln_getFieldCount());
    }

    private void writeSwapField(Object newValue, int fieldOffset, Transaction txn) {
        txn.writeSwapData(this, fieldOffset + super._ln_getFieldCount(), (Data) newValue);
    }

    private boolean hasConsistentExpenseAccount() {
        Transaction txn = Transaction.current();
        // The expense account must be set exactly when the expense percentage is not 0.0. For
        // example, 0.1 with an account set, or 0.0 with no account, counts as consistent. 0.1
        // without an account, or 0.0 with an account, does not.
        if ((double) getPersistentField(expensePercentageIndex, txn) != 0.0) {
            return getPersistentField(expenseAccountIndex, txn) != null;
        }
        return getPersistentField(expenseAccountIndex, txn) == null;
    }

    private SimpleTableReport createUsageReport() {
        // Without any holder from SalesTaxModel, the shared EMPTY report is returned and no
        // columns are built.
        Iterator<UsageReportSalesTaxHolder> iterator = SalesTaxModel.getInstance().createSalesTaxHolderIterator(this);
        if (!iterator.hasNext()) return SimpleTableReport.EMPTY;

        SimpleTableReport report = new SimpleTableReport();
        report.addFixedRightColumn(Text.NIL);
        // Two text columns follow the fixed row-index column: the using object and its purpose.
        report.addColumn((byte) 1, new Data[]{UIText.DE("Objekt")}, true);
        report.addColumn((byte) 1, new Data[]{UIText.DE("Verwendungszweck")}, true);
        while (iterator.hasNext()) {
            UsageReportSalesTaxHolder holder = iterator.next();
            SimpleTableReport.Row row = report.addRow();
            row.addRowIndex();
            Object source = holder.getSource();
            if (source instanceof IdentifiableView) {
                IdentifiableView sourceIdentifiable = (IdentifiableView) source;
                // For a view source, the link points at the holder's own OID, not at the source
                // view.
                String uri = InternalURL.create(((Identifiable) holder).getObjectID()).toString();
                row.addValue(sourceIdentifiable, sourceIdentifiable.getSymbol(), uri, true);
            } else if (source instanceof ObjectIDNavigationPoint) {
                ObjectIDNavigationPoint sourceIdentifiable = (ObjectIDNavigationPoint) source;
                // A navigation point brings its own internal URL, which serves as the link.
                row.addValue(sourceIdentifiable, sourceIdentifiable.getSymbol(), sourceIdentifiable.getInternalURL().toString(), true);
            } else {
                throw new IllegalArgumentException("snh: unsupported source class: " + source.getClass());
            }
            // The purpose text is asked of the holder for this configuration.
            row.addValue(holder.getPurpose(this));
        }
        return report;
    }

    public LNElement getLNXMLElement(String tagName) {
        Transaction txn = Transaction.current();
        // Writes the superclass's content first, then the description document, and then one
        // attribute for each slot. readFromXMLElement reads the same attribute names back.
        LNElement element = getLNXMLElement(tagName, false);
        PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) getPersistentField(mediaDocumentIndex, txn), "DescriptionMediaDocument");
        element.setAttribute("journalOID", XMLUtil.toString(((Journal) getPersistentField(journalIndex, txn)).getObjectID()));
        element.setAttribute("percentage", XMLUtil.toString((double) getPersistentField(percentageIndex, txn)));
        element.setAttribute("expensePercentage", XMLUtil.toString((double) getPersistentField(expensePercentageIndex, txn)));
        element.setAttribute("relativeDate", XMLUtil.toString((String) getPersistentField(relativeDateIndex, txn)));
        // The base period is written as its enum constant name, which valueOf reads back.
        element.setAttribute("basePeriod", XMLUtil.toString(((BasePeriodMode)getPersistentField(basePeriodIndex, txn)).name()));
        // An unset account leaves out its attribute completely, instead of writing an empty one.
        if (getPersistentField(cashAccountIndex, txn) != null) {
            element.setAttribute("cashAccountOID", XMLUtil.toString(((Account) getPersistentField(cashAccountIndex, txn)).getObjectID()));
        }
        if (getPersistentField(salesTaxAccountIndex, txn) != null) {
            element.setAttribute("salesTaxAccountOID", XMLUtil.toString(((Account) getPersistentField(salesTaxAccountIndex, txn)).getObjectID()));
        }
        if (getPersistentField(expenseAccountIndex, txn) != null) {
            element.setAttribute("expenseAccountOID", XMLUtil.toString(((Account) getPersistentField(expenseAccountIndex, txn)).getObjectID()));
        }
        return element;
    }

    private void readFromXMLElement(LNElement root) {
        Transaction txn = Transaction.current();
        // The description is read from its child element under this object's OID.
        setPersistentField(PersistentMediaDocument.fromXMLElement(root, "DescriptionMediaDocument", "description", getObjectID()), mediaDocumentIndex, txn);
        // A journal attribute is required. An element with only an area attribute is rejected as
        // unsupported, and one with neither attribute fails the null check below.
        if (XMLUtil.containsAttribute(root, "journalOID")) {
            Journal journal = (Journal) XMLRestoreContext.getIdentifiableThrowRuntimeException(root, "journalOID");
            setPersistentField(journal, journalIndex, txn);
        } else if (XMLUtil.containsAttribute(root, "accountingAreaOID")) {
            throw new UnsupportedOperationException("Legacy case only for Sprint 09.2013 databases. Not supported anymore!");
        }
        if (getPersistentField(journalIndex, txn) == null) {
            throw new IllegalStateException("snh: no journal found!");
        }
        setPersistentField(XMLUtil.getDouble(root, "percentage"), percentageIndex, txn);
        setPersistentField(XMLUtil.getDouble(root, "expensePercentage"), expensePercentageIndex, txn);
        setPersistentField(XMLUtil.getString(root, "relativeDate"), relativeDateIndex, txn);
        // An unknown enum name makes valueOf throw IllegalArgumentException.
        setPersistentField(BasePeriodMode.valueOf(XMLUtil.getString(root, "basePeriod")), basePeriodIndex, txn);
        if (XMLUtil.containsAttribute(root, "cashAccountOID")) {
            // Account OIDs are resolved through the import object mapping, while the journal is
            // resolved by attribute name. An absent account attribute leaves that slot as it was.
            setPersistentField((Account) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(root, "cashAccountOID")), cashAccountIndex, txn);
        }
        if (XMLUtil.containsAttribute(root, "salesTaxAccountOID")) {
            setPersistentField((Account) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(root, "salesTaxAccountOID")), salesTaxAccountIndex, txn);
        }
        if (XMLUtil.containsAttribute(root, "expenseAccountOID")) {
            setPersistentField((Account) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(root, "expenseAccountOID")), expenseAccountIndex, txn);
        }
    }

    /**
     * Writes no defaults and records no change event. Every own value is left to the superclass
     * constructor and to the _ln_ field accessors.
     */
    public PersistentSalesTax(LogConstructorElement lce) {
        super(lce);
    }

    /**
     * Like the constructor above, it only hands the element to the superclass.
     */
    public PersistentSalesTax(InstanceConstructorElement ice) {
        super(ice);
    }
}
