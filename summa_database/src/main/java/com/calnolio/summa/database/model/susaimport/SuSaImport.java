/*
 * Holds a persistent data import: a data source, its assignment table, optional
 * initial-consolidation settings (carry-forward account, sub ledger, booking period) and a
 * description document, acting as master of the business events it books. Every persistent value
 * is read and written through the change manager of the current transaction via readField and
 * writeField, which shift a local index by FIELD_INDEX_COUNT into the change manager's numbering.
 * store is the main path: it checks the document, time levels and permissions, cancels and kills
 * the bookings of the previous run, then determineStorageBehaviour creates and registers the new
 * bookings and either keeps this import or discards it as a split template. An import can be
 * closed, which blocks later changes once the model is initialized, and it can be locked while
 * legacy XML is being loaded, which blocks store. Restoring from XML goes through loadFromXml,
 * which also migrates older attribute layouts and import contexts.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.changeevent.database.model.ChangeEvent;
import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.autoexecute.AutoStorable;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.sarah.database.model.master_slave.api.MasterSlaveFacade;
import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import calnolio.api.rest.Resource;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.task.TaskableHandler;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.etl.fsa.ETLProcessNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryHandler;
import com.calnolio.summa.database.model.businessevent.SuSaImportValidator;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.script.ScriptNode;
import com.calnolio.summa.database.model.script.ScriptVariableHandler;
import com.calnolio.summa.database.model.susaimport.bookinghelper.DataImportBookingContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.autoexecute.ImportAutoExecutionContext;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.StoredSuSaImportConfig;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.SuSaImportConfig;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.treedatanodes.SuSaImportTreeDataNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.URIPathSegment;
import ln.base_data.time.point.Month;
import ln.base_data.time.point.UTC;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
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
 * A data import: a data source together with its assignment table and the bookings created from it.
 */
public final class SuSaImport extends DefaultIdentifiable implements Navigatable, Taskable, AutoTaskable, AutoStorable<SuSaDocument>,
        KillingVetoer, PersistentListenerSubject, ChangeEventOwner, ImportElement, MasterCapable, ElementUser, MediaDocumentProvider, RQLMaster, DataImportBookingContext,
        PanelDataProvider, DefaultObjectGraphMember {
	
	/**
	 * Written as the "version" attribute by getLNXMLElement; loadFromXml treats XML without that
	 * attribute as the older layout whose import context may need migration.
	 */
	private static String version = "v1";

    /**
     * Returned by getWriteAccessPermissions, so refreshing an import needs REFRESH_IMPORT; store
     * checks this permission again itself when the import already has slaves.
     */
    private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.ImportPermissions.REFRESH_IMPORT);

    // persistent fields, read and written through the change manager of the current transaction
    private SuSaAssignmentTable assignmentTable;
    /**
     * Unlike accountFields, the data source has no null check in getPanelData,
     * getAutoTaskExecutionContext or getLNXMLElement, so those calls need it to be set.
     */
    private DataSource dataSource;
    /**
     * Once true and the model is initialized, assertNotClosed makes the guarded setters, store and
     * doKill throw; only close sets it outside XML loading.
     */
    private boolean closed;
    /**
     * Set only by lock, which runs during model initialization when a legacy data source or script
     * node is found; store then refuses to run.
     */
    private boolean locked;
    private String storingUserName;
    /**
     * Only filled from XML whose persistentStoringDateTime is 0; it keeps the text of an older
     * import time and is written back to XML only when non-null.
     */
    private String storingDateTime;
    /**
     * Epoch milliseconds of the last store, set by markStored; also seeds the entry handler's last
     * update when the XML has no EntryHandler child.
     */
    private long persistentStoringDateTime;
    /**
     * XML text of the parser import context; storeTimeAndValuationLevel and removeStaleScriptNodes
     * parse it, edit it and write it back as a string.
     */
    private String persistentImportContext;
    private boolean isInitialConsolidation;
    /**
     * String form made by MonthRange.makePersistent; null means getBookingPeriod falls back to the
     * current month.
     */
    private String persistentBookingPeriod;
    private BookableAccount carryForwardAccount;
    private SubLedger subLedger;
    /**
     * Assigned directly in the constructors rather than through writeField, and used directly by
     * the task node methods.
     */
    private TaskableHandler taskableHandler;
    /**
     * Assigned directly in the constructors; getParent, setParent, getListIndex and
     * getPathToParent use this object instead of the change manager.
     */
    private FolderElementParentSupport<ImportFolder, ImportElement> parentSupport;
    private EntryHandler entryHandler;
    private PersistentMediaDocument descriptionDocument;

    /**
     * Creates a fresh import: the helpers are built before the change event so that the event
     * owner is fully set up, and the entry handler goes through writeField so the new value is
     * recorded in the current transaction.
     */
    public SuSaImport() {
        super();
        taskableHandler = new TaskableHandler(this);
        parentSupport = new FolderElementParentSupport<>();
        // Event type 1005 is raised only here; later changes to the import raise 1007 and doKill
        // raises 1008.
        ChangeEventService.get().create(this, 1005, new ChangeEventParameter[0]);
        writeField(new EntryHandler(), ENTRY_HANDLER_INDEX, Transaction.current());
    }

    /**
     * Builds the data map the client panel shows; the map keys are the contract with the panel, so
     * renaming one breaks its reading. The data source and assignment table are dereferenced
     * without a null check, whereas carry-forward account and sub ledger map to null when unset.
     */
    @NotNull
    public Map<String, Object> getPanelData() {
        // fill Map with data from this import
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("name", getNameData());
        dataMap.put("susaImportOID", getObjectID());
        dataMap.put("assignmentTable", getAssignmentTable().createIdentifiableView());
        dataMap.put("dataSource", getDataSource().createIdentifiableView());
        dataMap.put("originalDataSource", getDataSource().createIdentifiableView());
        dataMap.put("descriptionMediaDocument", getMediaDocument());
        dataMap.put("importContext", getSuSaParserImportContext());
        dataMap.put("importConfig", getImportConfig());
        dataMap.put("asInitialConsolidation", isInitialConsolidation());
        dataMap.put("bookingPeriod", getBookingPeriod());
        dataMap.put("carryForwardAccount",
                (getCarryForwardAccount() == null)
                  ? null
                  : getCarryForwardAccount().createIdentifiableView());
        dataMap.put("subLedger",
                (getSubLedger() == null)
                  ? null
                  : getSubLedger().createIdentifiableView());
        // Both entries come from the same entry handler, so the report and the has-entries flag
        // are consistent within one call.
        dataMap.put("entryHandlerHasEntries", getEntryHandler().hasEntries());
        dataMap.put("entryHandlerReport", getEntryHandler().createEntryReport());
        return dataMap;
    }

    /**
     * The import is its own master object, so every caller gets this instance whatever locale,
     * user or currency it passes.
     */
    @Override
    @NotNull
    public MasterCapable getMasterCapable(@NotNull FinancialArea locale, @Nullable String actualUserName, @Nullable String currencySymbol) {
        // this is a MasterCapable - we use the current Import instance instead
        return this;
    }

    @Override
    public Name getImportName(@NotNull FinancialArea locale, @Nullable String actualUserName, @Nullable String currencySymbol) {
        // Uses the global name of the name data, so the arguments have no effect on the result.
        return getNameData().getGlobalName();
    }

    @Override
    public void registerCompanyName(@NotNull FinancialArea locale, @Nullable String actualUserName, String companyName) {
        // empty on purpose
    }

    @Override
    public UIText getMasterType() {
        return UIText.DE("Import");
    }

    /**
     * Collects everything an automatic re-run needs: parser ID and parser context from the data
     * source, the stored import context, the object IDs of import and data source, and a container
     * snapshot of the assignment table.
     */
    @Override
    public ImportAutoExecutionContext getAutoTaskExecutionContext() {
        return new ImportAutoExecutionContext(getDataSource().getParserID(),
                getSuSaParserImportContext(), getDataSource().getParserContext(),
                getObjectID(), getDataSource().getObjectID(),
                getAssignmentTable().createDataContainer());

    }

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // The point fails its permission check for users without SHOW_IMPORT, so navigating to an
        // import needs that permission even when the object can be reached.
        return new ObjectIDNavigationPoint("importCombinedSection_", getNameData(), getObjectID())
                .checkPermission(SummaPermissions.ImportPermissions.SHOW_IMPORT);
    }

    public SuSaAssignmentTable getAssignmentTable() {
        return (SuSaAssignmentTable) readField(ASSIGNMENT_TABLE_INDEX, Transaction.current());
    }

    /**
     * Equal values return before assertNotClosed, so setting the same table on a closed import
     * passes silently while a different one throws once the model is initialized.
     */
    public void setAssignmentTable(SuSaAssignmentTable assignmentTable) {
        Transaction transaction = Transaction.current();
        if (Util.equals((SuSaAssignmentTable) readField(ASSIGNMENT_TABLE_INDEX, transaction), assignmentTable)) {
            return;
        }
        assertNotClosed();
        // The write happens before the event and the veto update, so both already see the new
        // table; fireVetoerModified lets the killing vetoes follow the changed reference.
        writeField(assignmentTable, ASSIGNMENT_TABLE_INDEX, transaction);
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        fireVetoerModified();
    }

    public DataSource getDataSource() {
        return (DataSource) readField(DATA_SOURCE_INDEX, Transaction.current());
    }

    /**
     * Same read as getDataSource but returns the view directly; a null data source makes this
     * throw.
     */
    public IdentifiableView getDataSourceAsIdentifiableView() {
        return ((DataSource) readField(DATA_SOURCE_INDEX, Transaction.current())).createIdentifiableView();
    }

    /**
     * Follows the same order as setAssignmentTable: equality shortcut, closed check, write, change
     * event 1007, then veto refresh.
     */
    public void setDataSource(DataSource dataSource) {
        Transaction transaction = Transaction.current();
        if (Util.equals((DataSource) readField(DATA_SOURCE_INDEX, transaction), dataSource)) {
            return;
        }
        assertNotClosed();
        writeField(dataSource, DATA_SOURCE_INDEX, transaction);
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        fireVetoerModified();
    }

    /**
     * The cast unboxes the stored Boolean; the backing field is a primitive boolean, so a new
     * import reads false.
     */
    public boolean isClosed() {
        return (Boolean) readField(CLOSED_INDEX, Transaction.current());
    }

    /**
     * Closing twice is a no-op because of the early return; the slaves are fetched from the
     * master-slave facade and cast, so any slave that is not a DefaultBusinessEvent makes the cast
     * throw.
     */
    public void close() {
        Transaction transaction = Transaction.current();
        if (isClosed()) {
            return;
        }
        // The list is built before sorting because the comparator needs all slaves up front to
        // fetch their change events in one call.
        List<DefaultBusinessEvent> slaves = SummaRoot.current().getMasterSlaveFacade().getSlavesFor(this).stream()
                .map(DefaultBusinessEvent.class::cast).collect(Collectors.toList());
        // close the slaves of actual time levels in the order of their last change event
        slaves.sort(new BusinessEventByFirstAndLastChangeEventComparator(slaves));
        // Only slaves on an actual time level are closed; bookings on other time levels are left
        // as they are, yet the import itself is marked closed afterwards.
        slaves.stream().filter(businessEvent -> businessEvent.getTimeLevel() instanceof ActualTimeLevel)
                .forEach(TaskableBusinessEvent::close);
        // Written after the slaves are closed, so if closing a slave throws, the import is not
        // marked closed in this transaction.
        writeField(Boolean.TRUE, CLOSED_INDEX, transaction);
        scheduleModelEditEvent();
    }

    /**
     * Package-private raw XML string; null when no context was stored or loaded.
     */
    String getSuSaParserImportContext() {
        return (String) readField(PERSISTENT_IMPORT_CONTEXT_INDEX, Transaction.current());
    }

    /**
     * Unlike the other setters there is no equality shortcut, so every call writes the value and
     * raises a change event, and a closed import rejects even an unchanged context once the model
     * is initialized.
     */
    public void setSuSaParserImportContext(String suSaParserImportContext) {
        Transaction transaction = Transaction.current();
        assertNotClosed();
        writeField(suSaParserImportContext, PERSISTENT_IMPORT_CONTEXT_INDEX, transaction);
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
    }

    /**
     * updateBy receives the current persistent document, the new content and this object's ID, and
     * its result replaces the stored document; there is no closed check here.
     */
    public void setDescriptionDocument(MediaDocument mediaDocument) {
        Transaction transaction = Transaction.current();
        writeField(PersistentMediaDocument.updateBy(
                (PersistentMediaDocument) readField(DESCRIPTION_DOCUMENT_INDEX, transaction),
                mediaDocument,
                getObjectID()), DESCRIPTION_DOCUMENT_INDEX, transaction);
        scheduleModelEditEvent();
    }

    /**
     * Returns the stored period as a month range. Example: with no stored value, the current month
     * becomes a one-month range via the legacy conversion; with a stored string, PeriodFactory
     * rebuilds the period and converts it.
     */
    private MonthRange getBookingPeriod() {
        Transaction transaction = Transaction.current();
        if ((String) readField(PERSISTENT_BOOKING_PERIOD_INDEX, transaction) == null) {
            // by default, import into the current month
            return LisaTimeLegacyUtil.dataMonthToLisaMonth(Month.current()).toMonthRange();
        } else {
            return PeriodFactory.createPeriod((String) readField(PERSISTENT_BOOKING_PERIOD_INDEX, transaction)).toMonthRange();
        }
    }

    /**
     * True when the current user holds the permission derived from each slave's valuation level
     * delta; with no slaves allMatch returns true. Every slave is cast to DefaultBusinessEvent.
     */
    private boolean allValuationLevelsPermitted() {
        return SummaRoot.current().getMasterSlaveFacade().getSlavesFor(this).stream()
                .map(DefaultBusinessEvent.class::cast)
                .map(DefaultBusinessEvent::getValuationLevelDelta)
                .allMatch(vl -> SecurityManager.current().hasPermission(vl.createPermission(true)));
    }

    /**
     * Imports have no REST collection of their own. As masters of the bookings they create they are
     * addressed by object ID below the model root, so those bookings (their slaves) get a path.
     */
    @Override
    public URIPathSegment getPathSegment() {
        // Example: an import with object ID 4711 gets the segment "4711" below ModelRoot.
        return URIPathSegment.valueOf(Long.toString(getObjectID()));
    }

    @Override
    public Resource getParentResource() {
        // Always the model root, matching getPathSegment, rather than the import folder returned
        // by getParent.
        return ModelRoot.current();
    }

    @Override
    public ImportFolder getParent() {
        // The cast assumes the folder support only holds import folders; null when no parent is
        // set.
        return (ImportFolder) parentSupport.getParent();
    }

    @Override
    public void setParent(Folder parent) {
        // Passes this element along so the support can register it with the given folder.
        parentSupport.setParent(parent, this);
    }

    @Override
    public ImportElement createCopy() {
        // Copying is refused for every import, so folder operations that copy elements fail on
        // imports.
        throw new UnsupportedOperationException("snh: createCopy not supported!");
    }

    @NotNull
    @Override
    public Symbol getSymbol() {
        // Delegates to getOriginSymbol, so a closed import also shows the locked symbol here.
        return getOriginSymbol();
    }

    /**
     * Registers the references of a newly configured import (data source, assignment table,
     * accounts) as killing vetoes; called once its configuration is set.
     */
    void prepareImport() {
        // Only refreshes the veto registration; it neither checks nor writes any field itself.
        fireVetoerModified();
    }

    /** Tells the clients that the import is complete, its parser context included. */
    void finishImport() {
        // Only schedules the edit events of the import and its task nodes; no field is written.
        scheduleModelEditEvent();
    }

    /**
     * Package-private unboxing read; determineStorageBehaviour reads the same field directly.
     */
    boolean isInitialConsolidation() {
        return (Boolean) readField(INITIAL_CONSOLIDATION_INDEX, Transaction.current());
    }

    /**
     * Compares the persistent string forms, so two ranges with equal persisted text count as
     * unchanged and raise no event. There is no closed check here.
     */
    @Override
    public void setBookingPeriod(@NotNull MonthRange bookingPeriod) {
        Transaction transaction = Transaction.current();
        String persistentPeriod = bookingPeriod.makePersistent();
        if (Util.equals(persistentPeriod, (String) readField(PERSISTENT_BOOKING_PERIOD_INDEX, transaction))) {
            return;
        }
        writeField(persistentPeriod, PERSISTENT_BOOKING_PERIOD_INDEX, transaction);
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
    }

    /**
     * The equality shortcut avoids change events and veto refreshes for unchanged accounts; null
     * is accepted and clears the account.
     */
    public void setCarryForwardAccount(BookableAccount carryForwardAccount) {
        Transaction transaction = Transaction.current();
        if (Util.equals((BookableAccount) readField(CARRY_FORWARD_ACCOUNT_INDEX, transaction), carryForwardAccount)) {
            return;
        }
        // Written before the events, so listeners and the veto refresh see the new account;
        // fireVetoerModified keeps the account protected from deletion while it is referenced.
        writeField(carryForwardAccount, CARRY_FORWARD_ACCOUNT_INDEX, transaction);
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
        fireVetoerModified();
    }

    /**
     * Writes and raises change event 1007 on every call, even for an unchanged sub ledger, then
     * refreshes events and vetoes like setCarryForwardAccount.
     */
    public void setSubLedger(SubLedger subLedger) {
        Transaction transaction = Transaction.current();
        writeField(subLedger, SUB_LEDGER_INDEX, transaction);
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
        fireVetoerModified();
    }

    /**
     * Package-private read; may return null, as the null checks in getPanelData and
     * getLNXMLElement show.
     */
    BookableAccount getCarryForwardAccount() {
        return (BookableAccount) readField(CARRY_FORWARD_ACCOUNT_INDEX, Transaction.current());
    }

    public SubLedger getSubLedger() {
        return (SubLedger) readField(SUB_LEDGER_INDEX, Transaction.current());
    }

    /**
     * Compares against the unboxed stored value, so calling with the current flag returns without
     * events; the flag is not checked against a closed import.
     */
    public void setInitialConsolidation(boolean initialConsolidation) {
        Transaction transaction = Transaction.current();
        if (initialConsolidation == ((Boolean) readField(INITIAL_CONSOLIDATION_INDEX, transaction)).booleanValue()) {
            return;
        }
        writeField(Boolean.valueOf(initialConsolidation), INITIAL_CONSOLIDATION_INDEX, transaction);
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
    }

    /**
     * The assignment table updates itself from the container; this import's fields and events are
     * untouched, and a missing table makes this throw.
     */
    public void storeAssignmentTableContainer(AssignmentTableContainer assignmentTableContainer) {
        getAssignmentTable().updateBy(assignmentTableContainer);
    }

    /**
     * The interface entry point, used without a newly created folder, so a first store adds the
     * import to the manager without a folder.
     */
    @Override
    public void store(SuSaDocument suSaDocument) {
        this.store(suSaDocument, null);
    }

    /**
     * Replaces all bookings of this import with new ones from the document. Order matters:
     * validation and permission checks run before any booking is touched, the old bookings are
     * cancelled, deregistered and killed, and only then are the new ones created; an exception
     * thrown in the later steps comes after the old bookings were already removed within this
     * transaction.
     */
    public void store(@NotNull SuSaDocument suSaDocument, @Nullable ImportFolder justCreatedImportFolder) {
        Transaction transaction = Transaction.current();
        assertNotClosed();

        // The logic object works on this import's current assignment table, so the table must be
        // set before storing.
        SuSaDocumentToBookingLogic suSaDocumentToBookingLogic = new SuSaDocumentToBookingLogic(suSaDocument, getAssignmentTable());
        // check actual time level must exist and must be open
        suSaDocumentToBookingLogic.checkTimeLevelClosed();
        // Both time level checks run before the locked check, so their errors take precedence over
        // the locked message.
        suSaDocumentToBookingLogic.checkTimeLevelSynchronized();

        // Locked imports come only from migrated legacy XML; they can still be read and shown but
        // not stored again.
        if ((Boolean) readField(LOCKED_INDEX, transaction)) {
            throw new IllegalUserActionException(UIText.DE("Der Datenimport hat nicht mehr unterstützte Einstellungen und kann deshalb nicht geändert " +
                    "werden. Falls Sie den Datenimport dennoch aktualisieren möchten, wenden Sie sich bitte an Ihren Contoso-Ansprechpartner!"));
        }

        // Empty entries are removed first so that checkForNoEntries sees only the remaining ones.
        suSaDocumentToBookingLogic.deleteEmptyEntries();
        //
        // check that there are entries left
        suSaDocumentToBookingLogic.checkForNoEntries();
        //
        // various authorization checks
        MasterSlaveFacade masterSlaveFacade = SummaRoot.current().getMasterSlaveFacade();
        // Whether slaves exist decides between creating and refreshing: none needs EDIT_IMPORT,
        // any needs REFRESH_IMPORT. Example: a first store by a user with only REFRESH_IMPORT
        // fails at the first check.
        Set<? extends SlaveCapable> slavesFromImportRefresh = masterSlaveFacade.getSlavesFor(this);
        if (slavesFromImportRefresh.size() == 0
                && !SecurityManager.current().hasPermission(SummaPermissions.ImportPermissions.EDIT_IMPORT)) {
            throw new IllegalUserActionException(UIText.DE("Es können keine Datenimporte angelegt werden, da der Benutzer nicht über die entsprechende " +
                    "Berechtigung verfügt!"));
        }
        if (slavesFromImportRefresh.size() > 0
                && !SecurityManager.current().hasPermission(SummaPermissions.ImportPermissions.REFRESH_IMPORT)) {
            throw new IllegalUserActionException(UIText.DE("Es können keine Datenimporte aktualisiert werden, da der Benutzer nicht über die entsprechende " +
                    "Berechtigung verfügt!"));
        }

        // progress bar status updates are only sent for client sessions
        Session session = SessionManager.currentSessionOrNull();
        // Stays empty for non-client sessions or when there is no session, so every later progress
        // call is skipped through the Optional.
        Optional<LNFCSession.ProgressBarStatusUpdater> progressBarStatusUpdater = Optional.empty();
        if (session instanceof LNFCSession) {
            progressBarStatusUpdater = Optional.of(
                    new LNFCSession.ProgressBarStatusUpdater((LNFCSession) session));

            // Stored under this import and a fixed key so that scheduleSlaveEvent, called back
            // during deregistration, can find the same updater; the key string must match in both
            // places.
            Transaction.current().setContext(this, "SusaImportContext", progressBarStatusUpdater);
        }

        // Groups old bookings by time level so cancellation runs per level and the progress bar
        // counts levels, not bookings.
        Map<TimeLevel, Set<BusinessEvent>> slaveBookingsByTimeLevel = new HashMap<>();
        // An empty slave set leaves the map empty, so cancellation, deregistration and killing
        // have nothing to do on a first store.
        for (SlaveCapable slaveCapable : slavesFromImportRefresh) {
            if (!(slaveCapable instanceof BusinessEvent)) {
                // paranoia - undetermined SlaveCapable coming from somewhere
                throw new IllegalStateException("snh: unexpected case - SuSaImport created unexpected Object!");
            }
            // group the slave bookings by their time level
            slaveBookingsByTimeLevel.computeIfAbsent(((BusinessEvent) slaveCapable).getTimeLevel(), t -> new HashSet<>()).add((BusinessEvent) slaveCapable);
        }
        // finally cancel the slaveBookings
        Consumer<TimeLevel> susaImportTimeLevelConsumer = null;
        if (progressBarStatusUpdater.isPresent()) {
            LNFCSession.ProgressBarStatusUpdater statusUpdater = progressBarStatusUpdater.get();
            // Example: old bookings on two time levels set up two progress steps, and the consumer
            // reports each level's name as it is handled.
            statusUpdater.initProgressBarStatusUpdater(slaveBookingsByTimeLevel.keySet().size(),
                    "KEY_SusaImport", UIText.DE("Lösche Geschäftsvorfälle ..."));
            susaImportTimeLevelConsumer = timeLevel -> statusUpdater.updateStatus(timeLevel.getName());
        }
        // The consumer stays null when no client session exists; the validator passed here is the
        // one used for import cancellations.
        AccountValueStoringEngine.cancelBusinessEvents(susaImportTimeLevelConsumer, new SuSaImportValidator(), slaveBookingsByTimeLevel);
        progressBarStatusUpdater.ifPresent(LNFCSession.ProgressBarStatusUpdater::sendDoneMessage);
        // Deregistration happens before the bookings are killed; each deregistration event reaches
        // scheduleSlaveEvent, which advances the progress bar.
        masterSlaveFacade.deregisterAllSlavesFor(this);
        // The old bookings are killed only after they were cancelled and detached from this
        // master.
        slaveBookingsByTimeLevel.values().forEach(set -> set.forEach(BusinessEvent::kill));

        // The default branch is never reached with the two current enum values, but a new constant
        // would silently do nothing.
        switch (determineStorageBehaviour(suSaDocumentToBookingLogic, justCreatedImportFolder)) {
            case STORE:
                // register the import in the import manager if not already there
                if (!SummaRoot.current().getSuSaImportManager().contains(this)) {
                    // The manager check makes repeated stores add the import only once; the just
                    // created folder is used only on this first addition.
                    SummaRoot.current().getSuSaImportManager().addSuSaImport(this, justCreatedImportFolder);
                }
                // and remember userName and datetime of this store
                markStored();
                break;
            case DISCARD_TEMPLATE:
                // In split mode this template import is removed; its bookings were already
                // registered at the imports the split context created.
                this.kill();
                break;
            default:
                // do nothing.
        }
    }

    /**
     * Advances the progress bar by one blank status for each deregistered slave when a client
     * updater was placed in the transaction context by store; other event types only reach the
     * default handling.
     */
    @Override
    public void scheduleSlaveEvent(SlaveEventType su) {
        if (su == SlaveEventType.DEREGISTERED) {
            // The unchecked cast relies on store having stored an Optional of the updater under
            // the same key; without it the given empty Optional is returned.
            Optional<LNFCSession.ProgressBarStatusUpdater> progressBarStatusUpdater = (Optional<LNFCSession.ProgressBarStatusUpdater>) Transaction
                    .current().getContext(this, "SusaImportContext", Optional.empty());
            progressBarStatusUpdater.ifPresent(statusUpdater ->
                    statusUpdater.updateStatus(Text.NIL));
        }
        MasterCapable.super.scheduleSlaveEvent(su);
    }

    /**
     * Compares the name data before and after the base class update, so change events and slave
     * updates only happen on an actual change, whatever super.setName returns.
     */
    @Override
    public boolean setName(NameData name, boolean global) {
        NameData oldName = getNameData();
        boolean result = super.setName(name, global);
        if (!Util.equals(oldName, getNameData())) {
            // The new name goes into the change event before the closed check, and every slave
            // then gets a model edit event so their shown data follows the master.
            ChangeEventService.get().create(this, 1007,
                    new ChangeEventParameter[]{new NameParameter(name)});
            // This check comes after super.setName, so on a closed import the name has already
            // been passed to the base class when the exception is thrown.
            assertNotClosed();
            SummaRoot.current().getMasterSlaveFacade().getSlavesFor(this).forEach(SlaveCapable::scheduleModelEditEvent);
        }
        return result;
    }

    /**
     * The handler receives this import as owner so the task node can be linked to it.
     */
    public void addTaskNode(TaskNode taskNode) {
        taskableHandler.addTaskNode(this, taskNode);
    }
    
    @Override
    public Set<TaskNode> getTaskNodes() {
        return taskableHandler.getTaskNodes();
    }

    /**
     * The client section shown in the task view is named by its fully qualified class name, so
     * moving or renaming that class needs this string changed too.
     */
    public String[] getDPSectionJavaClassNamesForTaskView() {
        return new String[] {"com.calnolio.summa.client.sections.importconfiguration.SuSaImportDPSection"};
    }

    public List<NavigationPoint> getTaskNodeNavigationPoints() {
        return taskableHandler.getTaskNodeNavigationPoints();
    }

    /**
     * Adds all four references as killing vetoes, so none of them can be deleted while this import
     * uses it; carry-forward account and sub ledger may be null here.
     */
    public void fillKillingVetos(KillingVetoableSet vetos) {
        Transaction transaction = Transaction.current();
        vetos.add((SuSaAssignmentTable) readField(ASSIGNMENT_TABLE_INDEX, transaction));
        vetos.add((DataSource) readField(DATA_SOURCE_INDEX, transaction));
        vetos.add((BookableAccount) readField(CARRY_FORWARD_ACCOUNT_INDEX, transaction));
        vetos.add((SubLedger) readField(SUB_LEDGER_INDEX, transaction));
    }

    public void scheduleTaskNodeModelEditEvent() {
        taskableHandler.scheduleTaskNodeModelEditEvent();
    }

    @Override
    public void scheduleModelEditEvent() {
        super.scheduleModelEditEvent();
        scheduleTaskNodeModelEditEvent();
    }

    /**
     * Fixed category ID under which this import's change events are grouped.
     */
    public short getChangeEventCategoryID() {
        return 113;
    }

    @Override
    public TreeDataNode createIdentifiableView() {
        // The task handler may derive a task-specific symbol from the origin symbol, so closed
        // imports keep the locked overlay in the tree.
        return createTreeDataNode(taskableHandler.getSymbol(getOriginSymbol()), Resources.FORMAT_CONTENT_BLUE);
    }

    /**
     * @return the import symbol, combined with the locked symbol if this import is closed
     */
    public Symbol getOriginSymbol() {
        if (isClosed()) {
            return Symbol.createMultiSymbol(new Symbol[]{Symbol.IMPORT_16, Symbol.LOCKED_16});
        }
        return Symbol.IMPORT_16;
    }

    /**
     * The task configuration is sized by the current number of task nodes, and the closed flag is
     * copied so the client can show the import as closed.
     */
    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int formatID) {
        SuSaImportTreeDataNode treeDataNode = new SuSaImportTreeDataNode(getObjectID(),
                getNameData(), getClass().getName(), TaskableComponentConfiguration.create(getTaskNodes().size()),
                IdentifiableUtil.getURIPath(this));

        treeDataNode.setSymbol(symbol);
        treeDataNode.setRowFormatID(formatID);
        treeDataNode.setShowChangeEventProtocolEnabled();
        treeDataNode.setClosed(isClosed());
        return treeDataNode;
    }

    /**
     * Walks up the folder chain and inserts each name at the front, so the list runs from the top
     * folder down. Example: import in folder B inside folder A gives [A, B]; an import without a
     * folder gives an empty list.
     */
    public List<NameData> getPathToParent() {
        ImportFolder parent = (ImportFolder) parentSupport.getParent();
        final List<NameData> nameDataList = new ArrayList<>();
        while (parent != null) {
            nameDataList.add(0, parent.getNameData());
            parent = (ImportFolder) parent.getParent();
        }
        return nameDataList;
    }

    @Override
    public MediaDocument getMediaDocument() {
        // Converts the persistent form for clients; a null persistent document is handed to
        // toMediaDocument unchanged.
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(DESCRIPTION_DOCUMENT_INDEX, Transaction.current()));
    }

    @Override
    @Nullable
    public PersistentMediaDocument getPersistentDescriptionDocument() {
        return (PersistentMediaDocument) readField(DESCRIPTION_DOCUMENT_INDEX, Transaction.current());
    }

    /**
     * Fixed German type label shown to users.
     */
    @NotNull
    public UIName getType() {
        return UIName.DE("Datenimport in den Contoso Datenserver");
    }

    @Override
    @NotNull
    public UIName getWorkspaceName() {
        return UIName.DE("Daten in Buchungskreis importieren");
    }

    /**
     * Only the data source and assignment table count as used objects here, while fillKillingVetos
     * also includes the account and sub ledger.
     */
    public Set<UsageOwner> getUsedObjects() {
        Transaction transaction = Transaction.current();
        Set<UsageOwner> usedObjects = new HashSet<>();
        usedObjects.add((DataSource) readField(DATA_SOURCE_INDEX, transaction));
        usedObjects.add((SuSaAssignmentTable) readField(ASSIGNMENT_TABLE_INDEX, transaction));
        return usedObjects;
    }

    /**
     * Private read, as every caller of the entry handler goes through this or
     * connectBEToEntryHandler.
     */
    private EntryHandler getEntryHandler() {
        return (EntryHandler) readField(ENTRY_HANDLER_INDEX, Transaction.current());
    }

    /**
     * Searches the name and the content of the description document.
     */
    public boolean match(@NotNull SearchContext context) {
        // Returns true on a name hit without reading the document; with no description document
        // only the name can match.
        Transaction transaction = Transaction.current();
        if (context.found(getNameAsString())) {
            return true;
        }
        PersistentMediaDocument document = (PersistentMediaDocument) readField(DESCRIPTION_DOCUMENT_INDEX, transaction);
        if (document == null || !document.search(context)) {
            return false;
        }
        return true;
    }

    @Override
    public List<? extends SearchElement> getChildren() {
        return Collections.emptyList();
    }
    /**
     * Only allowed during model initialization; afterwards the import cannot be locked, and a
     * locked flag is otherwise only restored from XML.
     */
    private void lock() {
        Transaction transaction = Transaction.current();
        if (ModelRoot.isModelInitialized()) {
            throw new IllegalStateException("can only be called while ModelInitializing!");
        }
        writeField(Boolean.TRUE, LOCKED_INDEX, transaction);
    }

    /**
     * Adds the booking to this import's entry handler; determineStorageBehaviour calls it on the
     * import each booking is registered at.
     */
    public void connectBEToEntryHandler(DefaultBusinessEvent be) {
        getEntryHandler().addEntry(be);
    }

    /**
     * Write access is granted if the base check passes or at least one task node allows writing,
     * so a task node can open an import for users who could not edit it otherwise.
     */
    @Override
    public boolean objectAllowsWriteAccess() {
        return super.objectAllowsWriteAccess()
                || getTaskNodes().stream().anyMatch(Identifiable::objectAllowsWriteAccess);
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }
    
    /**
     * The list position comes from the parent support, so ordering inside the folder is handled
     * there.
     */
    @Override
    protected int getListIndex() {
        return parentSupport.getListIndex(this);
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {
        // nothing to reject deletion here
    }

    /**
     * Deletion follows a fixed order: the closed check first, so closed imports survive once the
     * model is initialized, then all slaves and task nodes are killed, the description document is
     * deleted, and a change event keeps the name as a hidden parameter since the import itself is
     * gone.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        Transaction transaction = Transaction.current();
        assertNotClosed();
        SummaRoot.current().getMasterSlaveFacade().killAllSlavesFor(this);
        taskableHandler.kill();
        writeField(PersistentMediaDocument.delete((PersistentMediaDocument) readField(DESCRIPTION_DOCUMENT_INDEX, transaction)),
                DESCRIPTION_DOCUMENT_INDEX, transaction);
        ChangeEventService.get().create(this, 1008,
                new ChangeEventParameter[]{new HiddenNameParameter(getNameData())});
    }

    /**
     * Needs a current session with a user, so stores outside a session fail here; the time is
     * stored as UTC epoch milliseconds.
     */
    void markStored() {
        Transaction transaction = Transaction.current();
        writeField(Long.valueOf(UTC.now().toEpochMillis()), PERSISTENT_STORING_DATE_TIME_INDEX, transaction);
        writeField(SessionManager.currentSession().getSessionUser().getName(), STORING_USER_NAME_INDEX, transaction);
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
    }

    /**
     * Tells the client whether the import is closed and whether the user may see every valuation
     * level of its bookings.
     */
    private SuSaImportConfig getImportConfig() {
        return new StoredSuSaImportConfig(isClosed(), allValuationLevelsPermitted());
    }

    /**
     * Creates the bookings of this import and registers them at their import.
     *
     * @return whether this import is stored or discarded as a template
     */
    private StorageBehaviour determineStorageBehaviour(SuSaDocumentToBookingLogic suSaDocumentToBookingLogic, @Nullable ImportFolder justCreatedImportFolder) {
        // Initial consolidation parameters are handed to the logic before any booking is created,
        // with the booking date taken from the first day of the booking period.
        Transaction transaction = Transaction.current();
        if ((Boolean) readField(INITIAL_CONSOLIDATION_INDEX, transaction)) {
            suSaDocumentToBookingLogic.setInitialConsolidation((BookableAccount) readField(CARRY_FORWARD_ACCOUNT_INDEX, transaction),
                    (SubLedger) readField(SUB_LEDGER_INDEX, transaction), LisaTimeUtil.toDate(getBookingPeriod().getFirstDay()));
        }
        // The entry handler is updated before new bookings are connected to it.
        updateEntryHandler();

        DataSource dataSource = (DataSource) readField(DATA_SOURCE_INDEX, transaction);
        // Splitting applies only to an import created in this transaction whose data source is
        // splittable and has split imports enabled; a stored import that is refreshed always takes
        // the normal path below.
        if (DatabaseAccess.current().isNewCreated(this)
                && dataSource instanceof SplittableDataSource
                && ((SplittableDataSource) dataSource).splitImportOptions().isEnableSplitImports()) {
            // split imports: the bookings belong to the imports created by the split context
            ImportSplitDataImportBookingContext importSplitContext = new ImportSplitDataImportBookingContext(this, justCreatedImportFolder);
            // The split context creates the imports the bookings belong to; finalizeImports runs
            // before the empty check, so an empty result still throws after the split imports were
            // finalized.
            Set<DefaultBusinessEvent> businessEvents = suSaDocumentToBookingLogic.createBookings(importSplitContext);
            importSplitContext.finalizeImports();
            if (businessEvents.isEmpty()) {
                throw new IllegalUserActionException(UIText.DE("Aus der zu importierenden Datenquelle werden keine Buchungen erzeugt!"));
            }
            for (DefaultBusinessEvent businessEvent : businessEvents) {
                // Every booking must be of type SUSA_IMPORT; any other type aborts the store with
                // an exception.
                if (businessEvent.getDefaultBEType() != DefaultBEType.SUSA_IMPORT) {
                    throw new IllegalArgumentException("snh - wrong DefaultBEType " + businessEvent.getDefaultBEType());
                }
                // Each booking is registered at its own master, which the split context set, not
                // at this template.
                final SuSaImport susaImport = (SuSaImport) businessEvent.getMaster();
                assert susaImport != null;
                SummaRoot.current().getMasterSlaveFacade().register(susaImport, businessEvent);
                susaImport.connectBEToEntryHandler(businessEvent);
            }
            // then discard this template itself!
            return StorageBehaviour.DISCARD_TEMPLATE;
        }

        // Normal path: bookings are created with this import as context and registered here one by
        // one.
        Set<DefaultBusinessEvent> businessEvents = suSaDocumentToBookingLogic.createBookings(this);
        for (DefaultBusinessEvent businessEvent : businessEvents) {
            if (businessEvent.getDefaultBEType() != DefaultBEType.SUSA_IMPORT) {
                throw new IllegalArgumentException("snh - wrong DefaultBEType " + businessEvent.getDefaultBEType());
            }
            SummaRoot.current().getMasterSlaveFacade().register(this, businessEvent);
            connectBEToEntryHandler(businessEvent);
        }
        // Checks the registered slaves rather than the created set, so an empty result throws even
        // though old bookings were already removed.
        if (SummaRoot.current().getMasterSlaveFacade().getSlavesFor(this).isEmpty()) {
            throw new IllegalUserActionException(UIText.DE("Aus der zu importierenden Datenquelle werden keine Buchungen erzeugt!"));
        }
        return StorageBehaviour.STORE;
    }

    /**
     * Package-private so other code in this package can refresh the entry handler outside store.
     */
    void updateEntryHandler() {
        getEntryHandler().update();
    }

    /**
     * Writes every persistent field as attributes plus the entry handler child and the description
     * document; the attribute names must match those loadFromXml reads.
     */
    public LNElement getLNXMLElement(String directive) {
        Transaction transaction = Transaction.current();
        LNElement lnxmlElement = super.getLNXMLElement(directive, true);
        // In a development environment, an import marked to be opened leaves out the closed
        // attribute, so loadFromXml falls back to false and the import loads open.
        if (!DevelopmentServiceUtil.isDevelopmentEnvironment() ||
                !(SummaRoot.current().getDeveloperSettings().isMarkedToBeOpenedSuSaImport(this))) {
            lnxmlElement.setAttribute("closed", XMLUtil.toString(((Boolean) readField(CLOSED_INDEX, transaction)).booleanValue()));
        }
        lnxmlElement.setAttribute("locked", XMLUtil.toString(((Boolean) readField(LOCKED_INDEX, transaction)).booleanValue()));
        lnxmlElement.setAttribute("asInitialConsolidation",
                XMLUtil.toString(((Boolean) readField(INITIAL_CONSOLIDATION_INDEX, transaction)).booleanValue()));
        BookableAccount carryForwardAccount = (BookableAccount) readField(CARRY_FORWARD_ACCOUNT_INDEX, transaction);
        // Account and sub ledger are written only when set; loadFromXml restores them only if the
        // attribute exists.
        if (carryForwardAccount != null) {
            lnxmlElement.setAttribute("carryForwardAccountOID", XMLUtil.toString(carryForwardAccount.getObjectID()));
        }
        SubLedger subLedger = (SubLedger) readField(SUB_LEDGER_INDEX, transaction);
        if (subLedger != null) {
            lnxmlElement.setAttribute("subLedgerOID", XMLUtil.toString(subLedger.getObjectID()));
        }
        // Assignment table and data source are dereferenced without a null check, so an import
        // without them cannot be written.
        lnxmlElement.setAttribute("assignmentTableOID",
                XMLUtil.toString(((SuSaAssignmentTable) readField(ASSIGNMENT_TABLE_INDEX, transaction)).getObjectID()));
        lnxmlElement.setAttribute("dataSourceOID",
                XMLUtil.toString(((DataSource) readField(DATA_SOURCE_INDEX, transaction)).getObjectID()));
        // The period is written raw and may be null; loadFromXml reads it with a null default.
        lnxmlElement.setAttribute("persistentBookingPeriod", (String) readField(PERSISTENT_BOOKING_PERIOD_INDEX, transaction));
        lnxmlElement.setAttribute("persistentStoringDateTime",
                XMLUtil.toString(((Long) readField(PERSISTENT_STORING_DATE_TIME_INDEX, transaction)).longValue()));
        lnxmlElement.setAttribute("storingUserName", XMLUtil.toString((String) readField(STORING_USER_NAME_INDEX, transaction)));
        lnxmlElement.setAttribute("persistentImportContext",
                XMLUtil.toString((String) readField(PERSISTENT_IMPORT_CONTEXT_INDEX, transaction)));
        lnxmlElement.setAttribute("version", XMLUtil.toString(SuSaImport.version));
        // Only imports that came from old XML carry this text, so newer imports omit the
        // attribute.
        if ((String) readField(STORING_DATE_TIME_INDEX, transaction) != null) {
            lnxmlElement.setAttribute("storingDateTime", XMLUtil.toString((String) readField(STORING_DATE_TIME_INDEX, transaction)));
        }
        lnxmlElement.addChild(((EntryHandler) readField(ENTRY_HANDLER_INDEX, transaction)).getLNXMLElement("EntryHandler"));
        PersistentMediaDocument.fillXMLElement(lnxmlElement,
                (PersistentMediaDocument) readField(DESCRIPTION_DOCUMENT_INDEX, transaction),
                "descriptionDocument");
        return lnxmlElement;
    }

    /**
     * Restores all fields in a fixed order: the closed and locked flags come first, the storing
     * time before the entry handler fallback, and the import context before
     * storeTimeAndValuationLevel and the migration, which read it.
     */
    private void loadFromXml(LNElement root) {
        Transaction transaction = Transaction.current();
        writeField(Boolean.valueOf(XMLUtil.getBoolean(root, "closed", false)), CLOSED_INDEX, transaction);
        writeField(Boolean.valueOf(XMLUtil.getBoolean(root, "locked", false)), LOCKED_INDEX, transaction);
        writeField(Boolean.valueOf(XMLUtil.getBoolean(root, "asInitialConsolidation", false)), INITIAL_CONSOLIDATION_INDEX, transaction);
        // Account and sub ledger are resolved through the legacy object mapping and then set via
        // the setters, which also raise change events and refresh vetoes.
        if (XMLUtil.containsAttribute(root, "carryForwardAccountOID")) {
            BookableAccount account = (BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(root, "carryForwardAccountOID"));
            setCarryForwardAccount(account);
        }
        if (XMLUtil.containsAttribute(root, "subLedgerOID")) {
            SubLedger subLedger = (SubLedger) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(root, "subLedgerOID"));
            setSubLedger(subLedger);
        }
        writeField(Long.valueOf(XMLUtil.getLong(root, "persistentStoringDateTime")), PERSISTENT_STORING_DATE_TIME_INDEX, transaction);
        writeField(XMLUtil.getString(root, "persistentBookingPeriod", null), PERSISTENT_BOOKING_PERIOD_INDEX, transaction);
        // Older XML stored the context under "importContext"; if both attributes exist the old one
        // wins.
        if (XMLUtil.containsAttribute(root, "importContext")) {
            // older XML structure
            writeField(XMLUtil.getStringOrNull(root, "importContext"), PERSISTENT_IMPORT_CONTEXT_INDEX, transaction);
        } else {
            writeField(XMLUtil.getStringOrNull(root, "persistentImportContext"), PERSISTENT_IMPORT_CONTEXT_INDEX, transaction);
        }
        // A storing time of 0 marks an import stored before the millisecond field existed, so its
        // old text time is kept instead.
        if (((Long) readField(PERSISTENT_STORING_DATE_TIME_INDEX, transaction)).longValue() == 0L) {
            // remember old import time
            writeField(XMLUtil.getString(root, "storingDateTime"), STORING_DATE_TIME_INDEX, transaction);
        }
        writeField(XMLUtil.getString(root, "storingUserName"), STORING_USER_NAME_INDEX, transaction);

        // Example: timeLevelOID 12 and valuationLevelOID 0 skip the transfer, so both levels must
        // be non-zero to be written into the import context.
        long timeLevelOid = XMLUtil.getLong(root, "timeLevelOID");
        long valuationLevelOid = XMLUtil.getLong(root, "valuationLevelOID");
        // only if both levels are contained in the XML
        if(timeLevelOid != 0 && valuationLevelOid != 0){
            storeTimeAndValuationLevel(
                    (TimeLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(root, "timeLevelOID"),
                    (ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(root, "valuationLevelOID"));
        }
        // A zero table ID leaves the assignment table unset; setAssignmentTable's closed check
        // does not throw during model initialization.
        if (XMLUtil.getLong(root, "assignmentTableOID") != 0) {
            setAssignmentTable((SuSaAssignmentTable) XMLRestoreContext.getIdentifiableThrowRuntimeException(root, "assignmentTableOID"));
        }
        if (XMLUtil.containsAttribute(root, "dataSourceOID")) {
            DataSource dataSource = (DataSource) XMLRestoreContext.getIdentifiableThrowRuntimeException(root, "dataSourceOID");
            setDataSource(dataSource);

            // Migration runs only for XML without a version attribute, with a stored import
            // context and a script or JDBC parser; newer XML is taken as is.
            if(!XMLUtil.containsAttribute(root, "version")
                    && (String) readField(PERSISTENT_IMPORT_CONTEXT_INDEX, transaction) != null){
                // no version attribute: migrate the import context of script and JDBC parsers
                if (dataSource.getParserID().intValue() == SuSaParserMetaInfo.LN_SCRIPT_PARSER_META_INFO.getID()
                        || dataSource.getParserID().intValue() == SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO.getID()){
                    // Stale nodes are removed before the legacy check, which may lock the import.
                    removeStaleScriptNodes();
                    checkLegacyDataSource(dataSource);
                }
            }
        }
        // The legacy plain-text description is converted into a media document, or into an empty
        // one when the text is empty.
        if (XMLUtil.containsAttribute(root, "description")) {
            String description = XMLUtil.getString(root, "description");
            if (!StringUtil.isEmpty(description)) {
                // still in old format
                writeField(PersistentMediaDocument
                        .addText((PersistentMediaDocument) readField(DESCRIPTION_DOCUMENT_INDEX, transaction), description, getObjectID()),
                        DESCRIPTION_DOCUMENT_INDEX, transaction);
            } else {
                // old format converted into new format
                writeField(new PersistentMediaDocument(), DESCRIPTION_DOCUMENT_INDEX, transaction);
            }
        } else {
            writeField(PersistentMediaDocument
                    .fromXMLElement(root, "descriptionDocument", null, getObjectID()), DESCRIPTION_DOCUMENT_INDEX, transaction);
        }
        // Without an EntryHandler child a new handler is built and stamped with the stored time
        // and user, which is why those fields must be loaded first.
        if (root.getChild("EntryHandler") != null) {
            writeField(new EntryHandler(root.getChild("EntryHandler")), ENTRY_HANDLER_INDEX, transaction);
        } else {
            writeField(new EntryHandler(), ENTRY_HANDLER_INDEX, transaction);
            // set lastUpdate to import time, this is only possible if persistentStoringDateTime is loaded.
            getEntryHandler().setLastUpdate((Long) readField(PERSISTENT_STORING_DATE_TIME_INDEX, transaction));
            getEntryHandler().setLastUpdateUser((String) readField(STORING_USER_NAME_INDEX, transaction));
        }
    }

    /**
     * Rewrites the stored import context: for each Node in each ETLProcessContext, a script node
     * not shown by the execution panel loses its Parameter children, and a node whose script node
     * no longer exists is removed. Only allowed during model initialization.
     */
    private void removeStaleScriptNodes() {
        Transaction transaction = Transaction.current();
        if (ModelRoot.isModelInitialized()) {
            throw new UnsupportedOperationException("can only be called while ModelInitializing!");
        }
        LNElement importContext;
        try {
            importContext = XMLUtil.transformStringToXMLElement((String) readField(PERSISTENT_IMPORT_CONTEXT_INDEX, transaction));
            List<LNElement> ETLProcessContexts = importContext.getChildren("ETLProcessContext");
            for (LNElement etlProcessContext : ETLProcessContexts) {
                List<LNElement> nodes = etlProcessContext.getChildren("Node");
                // use new list to remove while iterating over the list
                for (LNElement node : new ArrayList<>(nodes)) {
                    try {
                        ScriptNode scriptNode =
                                (ScriptNode) XMLRestoreContext.getIdentifiable(node, "nodeID");
                        if (!isShownByExecutionPanel(scriptNode)) {
                            // use new list to remove while iterating over the list
                            for (LNElement parameter : new ArrayList<LNElement>(node.getChildren("Parameter"))) {
                                parameter.detach();
                            }
                        }
                    } catch (IdentifiableNotFoundException e) {
                        // ScriptNode doesn't exist anymore - remove the node
                        node.detach();
                    }
                }
            }
            // The root is detached before it is turned back into a string; an unparsable context
            // ends in an IllegalStateException.
            importContext.detach();
            writeField(XMLUtil.transformXMLElementToString(importContext), PERSISTENT_IMPORT_CONTEXT_INDEX, transaction);
        } catch (IOException e1) {
            throw new IllegalStateException(e1);
        }
    }

    /**
     * Locks the import if the data source itself, any of its ETL process nodes or any of their
     * script nodes is listed by the legacy helper; the first hit locks and stops the search.
     */
    private void checkLegacyDataSource(DataSource dataSource) {
        SuSaImportParameterLegacyHelper legacyHelper = SuSaImportParameterLegacyHelper.getLegacyHelper();
        if (legacyHelper.containsId(dataSource.getObjectID())) {
            lock();
            return;
        }
        // Data sources of other types are only checked by their own object ID above.
        if(dataSource instanceof LNScriptDataSource){
            checkLegacyScriptNodes(legacyHelper, ((LNScriptDataSource) dataSource).getScriptNodeList());
        } else if (dataSource instanceof LNFWHDataSource){
            for (ETLProcessNode processNode : ((LNFWHDataSource) dataSource).getETLProcessNodes()) {
                if(legacyHelper.containsId(processNode.getObjectID())){
                    lock();
                    return;
                }
                if(processNode instanceof DOMETLProcessNode){
                    checkLegacyScriptNodes(legacyHelper, ((DOMETLProcessNode) processNode).getScriptNodes());
                }
            }
        }
    }

    /**
     * Stops at the first listed script node, since one hit is enough to lock the import.
     */
    private void checkLegacyScriptNodes(SuSaImportParameterLegacyHelper legacyHelper, List<ScriptNode> scriptNodes) {
        for (ScriptNode scriptNode : scriptNodes) {
            if (legacyHelper.containsId(scriptNode.getObjectID())) {
                lock();
                return;
            }
        }
    }

    /**
     * Looks at the first DOMNode whose class name ends with "ScriptRootElementUI" and reports
     * whether it carries the showByExecutionPanel attribute at all, regardless of its value;
     * without such a node the script counts as not shown.
     */
    private boolean isShownByExecutionPanel(ScriptNode scriptNode) {
        ScriptVariableHandler scriptVariableHandler =
                ScriptVariableHandler.getScriptVariableHandler(scriptNode.getObjectID(),
                        scriptNode.getScriptNodeConfig().getModelFile());
        LNElement scriptRootElement = scriptVariableHandler.getScriptRootElement();
        List<LNElement> elements = scriptRootElement.getChildren("DOMNode");
        String scriptRootElementUIString = "ScriptRootElementUI";
        for (LNElement element : elements) {
            if (XMLUtil.getString(element, "classname").endsWith(scriptRootElementUIString)) {
                return XMLUtil.containsAttribute(element, "showByExecutionPanel");
            }
        }
        return false;
    }

    /**
     * Moves the time and valuation level IDs from old XML into the import context as attributes;
     * with no stored context the levels are dropped.
     */
    private void storeTimeAndValuationLevel(TimeLevel timeLevel, ValuationLevelDelta valuationLevelDelta) {
        Transaction transaction = Transaction.current();
        if ((String) readField(PERSISTENT_IMPORT_CONTEXT_INDEX, transaction) != null) {
            try {
                // The root is detached before serializing, as in removeStaleScriptNodes; a parse
                // failure becomes a RuntimeException.
                LNElement importContext = XMLUtil.transformStringToXMLElement((String) readField(PERSISTENT_IMPORT_CONTEXT_INDEX, transaction));
                importContext.setAttribute("timeLevelOID", XMLUtil.toString(timeLevel.getObjectID()));
                importContext.setAttribute("valuationLevelOID", XMLUtil.toString(valuationLevelDelta.getObjectID()));
                importContext.detach();
                writeField(XMLUtil.transformXMLElementToString(importContext), PERSISTENT_IMPORT_CONTEXT_INDEX, transaction);
            } catch (IOException ioExc) {
                throw new RuntimeException(ioExc);
            }
        }
    }

    /**
     * Only active once the model is initialized, so XML loading can set fields on imports that are
     * already closed; the message names the import.
     */
    private void assertNotClosed() {
        if (ModelRoot.isModelInitialized() && isClosed()) {
            throw new IllegalUserActionException(
                    (UIText) UIText.textDE("Der Datenimport '%1' ist endgültig abgeschlossen und kann nicht mehr geändert oder gelöscht werden!")
                            .param("%1", getName())
                            .build());
        }
    }

    /**
     * Indices below FIELD_INDEX_COUNT belong to the base class; higher ones are shifted to the
     * local constants. Example: global index 4 maps to local 1, the data source.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < FIELD_INDEX_COUNT) {
            return super._ln_getFieldValue(index);
        }
        // SPARE_INDEX and any other value throw; the exception reports the global index, not the
        // shifted one.
        switch (index - FIELD_INDEX_COUNT) {
            case ASSIGNMENT_TABLE_INDEX:
                return assignmentTable;
            case DATA_SOURCE_INDEX:
                return dataSource;
            case CLOSED_INDEX:
                return closed;
            case LOCKED_INDEX:
                return locked;
            case STORING_USER_NAME_INDEX:
                return storingUserName;
            case STORING_DATE_TIME_INDEX:
                return storingDateTime;
            case PERSISTENT_STORING_DATE_TIME_INDEX:
                return persistentStoringDateTime;
            case PERSISTENT_IMPORT_CONTEXT_INDEX:
                return persistentImportContext;
            case INITIAL_CONSOLIDATION_INDEX:
                return isInitialConsolidation;
            case PERSISTENT_BOOKING_PERIOD_INDEX:
                return persistentBookingPeriod;
            case CARRY_FORWARD_ACCOUNT_INDEX:
                return carryForwardAccount;
            case SUB_LEDGER_INDEX:
                return subLedger;
            case TASKABLE_HANDLER_INDEX:
                return taskableHandler;
            case PARENT_SUPPORT_INDEX:
                return parentSupport;
            case ENTRY_HANDLER_INDEX:
                return entryHandler;
            case DESCRIPTION_DOCUMENT_INDEX:
                return descriptionDocument;
            case SPARE_INDEX:
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Mirror of _ln_getFieldValue; each case must cast to the field's type, so a wrong value type
     * fails here with a ClassCastException.
     */
    @Override
    public void _ln_setFieldValue(int index, Object fieldValue) {
        if (index < FIELD_INDEX_COUNT) {
            super._ln_setFieldValue(index, fieldValue);
            return;
        }
        switch (index - FIELD_INDEX_COUNT) {
            case ASSIGNMENT_TABLE_INDEX:
                assignmentTable = (SuSaAssignmentTable) fieldValue;
                break;
            case DATA_SOURCE_INDEX:
                dataSource = (DataSource) fieldValue;
                break;
            case CLOSED_INDEX:
                // Unboxing a null Boolean into the primitive field would throw, so the flags must
                // always be written with a value.
                closed = (Boolean) fieldValue;
                break;
            case LOCKED_INDEX:
                locked = (Boolean) fieldValue;
                break;
            case STORING_USER_NAME_INDEX:
                storingUserName = (String) fieldValue;
                break;
            case STORING_DATE_TIME_INDEX:
                storingDateTime = (String) fieldValue;
                break;
            case PERSISTENT_STORING_DATE_TIME_INDEX:
                persistentStoringDateTime = (Long) fieldValue;
                break;
            case PERSISTENT_IMPORT_CONTEXT_INDEX:
                persistentImportContext = (String) fieldValue;
                break;
            case INITIAL_CONSOLIDATION_INDEX:
                isInitialConsolidation = (Boolean) fieldValue;
                break;
            case PERSISTENT_BOOKING_PERIOD_INDEX:
                persistentBookingPeriod = (String) fieldValue;
                break;
            case CARRY_FORWARD_ACCOUNT_INDEX:
                carryForwardAccount = (BookableAccount) fieldValue;
                break;
            case SUB_LEDGER_INDEX:
                subLedger = (SubLedger) fieldValue;
                break;
            case TASKABLE_HANDLER_INDEX:
                taskableHandler = (TaskableHandler) fieldValue;
                break;
            case PARENT_SUPPORT_INDEX:
                parentSupport = (FolderElementParentSupport<ImportFolder, ImportElement>) fieldValue;
                break;
            case ENTRY_HANDLER_INDEX:
                entryHandler = (EntryHandler) fieldValue;
                break;
            case DESCRIPTION_DOCUMENT_INDEX:
                descriptionDocument = (PersistentMediaDocument) fieldValue;
                break;
            case SPARE_INDEX:
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Sixteen local fields, indices 0 to 15, follow the base fields; SPARE_INDEX (16) lies outside
     * this count.
     */
    @Override
    public int _ln_getFieldCount() {
        return FIELD_INDEX_COUNT + 16;
    }

    /**
     * Names returned here must match the Java field names, including isInitialConsolidation.
     */
    @Override
    public String _ln_getFieldName(int index) {
        if (index < FIELD_INDEX_COUNT) {
            return super._ln_getFieldName(index);
        }
        switch (index - FIELD_INDEX_COUNT) {
            case ASSIGNMENT_TABLE_INDEX:
                return "assignmentTable";
            case DATA_SOURCE_INDEX:
                return "dataSource";
            case CLOSED_INDEX:
                return "closed";
            case LOCKED_INDEX:
                return "locked";
            case STORING_USER_NAME_INDEX:
                return "storingUserName";
            case STORING_DATE_TIME_INDEX:
                return "storingDateTime";
            case PERSISTENT_STORING_DATE_TIME_INDEX:
                return "persistentStoringDateTime";
            case PERSISTENT_IMPORT_CONTEXT_INDEX:
                return "persistentImportContext";
            case INITIAL_CONSOLIDATION_INDEX:
                return "isInitialConsolidation";
            case PERSISTENT_BOOKING_PERIOD_INDEX:
                return "persistentBookingPeriod";
            case CARRY_FORWARD_ACCOUNT_INDEX:
                return "carryForwardAccount";
            case SUB_LEDGER_INDEX:
                return "subLedger";
            case TASKABLE_HANDLER_INDEX:
                return "taskableHandler";
            case PARENT_SUPPORT_INDEX:
                return "parentSupport";
            case ENTRY_HANDLER_INDEX:
                return "entryHandler";
            case DESCRIPTION_DOCUMENT_INDEX:
                return "descriptionDocument";
            case SPARE_INDEX:
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * None of this class's fields are swapped; only the base class may report swapped fields.
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < FIELD_INDEX_COUNT) {
            return super._ln_isSwappedField(index);
        }
        switch (index - FIELD_INDEX_COUNT) {
            case ASSIGNMENT_TABLE_INDEX:
                return false;
            case DATA_SOURCE_INDEX:
                return false;
            case CLOSED_INDEX:
                return false;
            case LOCKED_INDEX:
                return false;
            case STORING_USER_NAME_INDEX:
                return false;
            case STORING_DATE_TIME_INDEX:
                return false;
            case PERSISTENT_STORING_DATE_TIME_INDEX:
                return false;
            case PERSISTENT_IMPORT_CONTEXT_INDEX:
                return false;
            case INITIAL_CONSOLIDATION_INDEX:
                return false;
            case PERSISTENT_BOOKING_PERIOD_INDEX:
                return false;
            case CARRY_FORWARD_ACCOUNT_INDEX:
                return false;
            case SUB_LEDGER_INDEX:
                return false;
            case TASKABLE_HANDLER_INDEX:
                return false;
            case PARENT_SUPPORT_INDEX:
                return false;
            case ENTRY_HANDLER_INDEX:
                return false;
            case DESCRIPTION_DOCUMENT_INDEX:
                return false;
            case SPARE_INDEX:
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Example: readField(DATA_SOURCE_INDEX) asks the change manager for index 1 + 3 = 4, which
     * _ln_getFieldValue maps back to local 1.
     */
    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + FIELD_INDEX_COUNT, transaction);
    }

    /**
     * Writes go through the change manager of the given transaction, which records the new value
     * for that transaction.
     */
    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + FIELD_INDEX_COUNT, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Number of base-class field slots that precede this class's fields; readField, writeField and
     * the _ln_ methods all depend on it being right.
     */
    private static final int FIELD_INDEX_COUNT = 3;

    private static final int ASSIGNMENT_TABLE_INDEX = 0;
    private static final int DATA_SOURCE_INDEX = 1;
    private static final int CLOSED_INDEX = 2;
    private static final int LOCKED_INDEX = 3;
    private static final int STORING_USER_NAME_INDEX = 4;
    private static final int STORING_DATE_TIME_INDEX = 5;
    private static final int PERSISTENT_STORING_DATE_TIME_INDEX = 6;
    private static final int PERSISTENT_IMPORT_CONTEXT_INDEX = 7;
    private static final int INITIAL_CONSOLIDATION_INDEX = 8;
    private static final int PERSISTENT_BOOKING_PERIOD_INDEX = 9;
    private static final int CARRY_FORWARD_ACCOUNT_INDEX = 10;
    private static final int SUB_LEDGER_INDEX = 11;
    private static final int TASKABLE_HANDLER_INDEX = 12;
    private static final int PARENT_SUPPORT_INDEX = 13;
    private static final int ENTRY_HANDLER_INDEX = 14;
    private static final int DESCRIPTION_DOCUMENT_INDEX = 15;
    private static final int SPARE_INDEX = 16;

    /**
     * Restores an import from XML; the helpers are created before loadFromXml, since the setters
     * it calls raise events and update vetoes on this object.
     */
    public SuSaImport(LNElement root) {
        super(root);
        taskableHandler = new TaskableHandler(this);
        parentSupport = new FolderElementParentSupport<>();
        loadFromXml(root);
    }

    /**
     * Only the base state is passed on; no helpers are created here, unlike the other two
     * constructors.
     */
    public SuSaImport(LogConstructorElement element) {
        super(element);
    }

    public SuSaImport(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Orders business events by the time stamp of their last change event; events without change events come first.
     */
    private static final class BusinessEventByFirstAndLastChangeEventComparator implements Comparator<DefaultBusinessEvent> {
        /**
         * Filled once in the constructor, so compare does no lookups of its own.
         */
        Map<DefaultBusinessEvent, ChangeEvent[]> changeEventsByBusinessEvent;

        private BusinessEventByFirstAndLastChangeEventComparator(List<DefaultBusinessEvent> businessEvents) {
            this.changeEventsByBusinessEvent = ChangeEventManager.current().getFirstAndLastChangeEvents(businessEvents);
        }

        @Override
        public int compare(DefaultBusinessEvent o1, DefaultBusinessEvent o2) {
            if (o1 == o2) {
                return 0;
            }
            ChangeEvent [] o1ChangeEvents = changeEventsByBusinessEvent.get(o1);
            ChangeEvent [] o2ChangeEvents = changeEventsByBusinessEvent.get(o2);
            if (o1ChangeEvents == null) {
                return (o2ChangeEvents == null) ? 0 : -1;
            }
            if (o2ChangeEvents == null) {
                return 1;
            }
            return o1ChangeEvents[1].getTimeStamp().compareTo(o2ChangeEvents[1].getTimeStamp());

        }
    }

    /**
     * Tells store what to do with this import after bookings were created: keep and register it,
     * or kill it because split imports took over its bookings.
     */
    private enum StorageBehaviour {
        STORE,
        DISCARD_TEMPLATE
    }
}
