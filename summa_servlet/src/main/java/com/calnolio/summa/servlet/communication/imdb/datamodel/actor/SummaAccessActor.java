/*
 * Gives actor clients the finance basis APIs of a database user session. Each API accessor turns a
 * session id into a CalnoLioDatabaseUserSession and asks the shared AccessRegistry for the access
 * object of the matching type. By default that id is the current avatar's id. The accessors that
 * go through accessFor also load the matching data model generator into the session the first
 * time, inside a read access that carries the avatar's model locale and UI language.
 * loadOperations binds each remote operation id to a handler that decodes the arguments, calls the
 * API it fetches for that call and encodes the result. The instance listens to the SessionManager,
 * so the accesses of a removed session are released from the registry.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.Avatar;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor.underthehood.writer.ReturnValueWriter;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.document.locale.LanguageTag;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntity;
import com.calnolio.fi_api.accounting_unit.ConsolidationReportingEntityRef;
import com.calnolio.fi_api.accounting_unit.CostCenter;
import com.calnolio.fi_api.accounting_unit.CostCenterGroup;
import com.calnolio.fi_api.accounting_unit.CostCenterGroupRef;
import com.calnolio.fi_api.accounting_unit.CostCenterRef;
import com.calnolio.fi_api.accounting_unit.ReportingEntity;
import com.calnolio.fi_api.accounting_unit.ReportingEntityApi;
import com.calnolio.fi_api.accounting_unit.ReportingEntityRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElement;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElementApi;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElementRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelGroupRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelRef;
import com.calnolio.fi_api.category.Account;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.BookedAreasType;
import com.calnolio.fi_api.category.Category;
import com.calnolio.fi_api.category.CategoryApi;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.fi_api.category.Item;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.category.LockApi;
import com.calnolio.fi_api.category.UniqueLock;
import com.calnolio.fi_api.category.UsageApi;
import com.calnolio.fi_api.category.container.CategoryShiftConfiguration;
import com.calnolio.fi_api.category.implementation.AccountProperties;
import com.calnolio.fi_api.category.implementation.ItemProperties;
import com.calnolio.fi_api.category.paste.CategoryPasteResult;
import com.calnolio.fi_api.category.paste.PasteErrorCode;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.MasterCapableRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefApi;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.currency.CurrencyApi;
import com.calnolio.fi_api.currency.ReportingCurrency;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrency;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.fi_api.datalevel.DataLevel;
import com.calnolio.fi_api.datalevel.DataLevelApi;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.ledger.Ledger;
import com.calnolio.fi_api.ledger.LedgerApi;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.ledger.WorkspaceRetrievalOptions;
import com.calnolio.fi_api.organization.OrganizationElementsApi;
import com.calnolio.fi_api.organizationelement.OrganizationElement;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;
import com.calnolio.fi_api.partner.Partner;
import com.calnolio.fi_api.partner.PartnerApi;
import com.calnolio.fi_api.partner.PartnerGroupRef;
import com.calnolio.fi_api.partner.PartnerItemRef;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.fi_api.transaction_type.TransactionType;
import com.calnolio.fi_api.transaction_type.TransactionTypeApi;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategory;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroup;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroupRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.fi_api.values.posting.Posting;
import com.calnolio.fi_api.values.posting.PostingApi;
import com.calnolio.fi_api.values.posting.ReportContainer;
import com.calnolio.fi_api.values.query.Query;
import com.calnolio.fi_api.values.query.QueryApi;
import com.calnolio.fi_api.values.query.QueryResult;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SessionListener;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.adjustmentlevel.AdjustmentLevelAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies.CurrencyAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel.DataLevelAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement.OrganizationElementsAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner.PartnerAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.reportingentity.ReportingEntityAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeAccess;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;

import java.util.Objects;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Actor for client access to the basis APIs of a database user session.
 */
public @EnhancedBySuperJava class SummaAccessActor extends Actor implements FiBasisActorApi, SessionListener {

    /**
     * Shared by every accessor and by removeSession. It hands out the access object for a given
     * type and session, and it is told when a session goes away. It receives this actor, and as a
     * field initializer it is set up right after the superclass constructor returns, before the
     * listener registration below.
     */
    private final AccessRegistry accessRegistry = new AccessRegistry(this);

    public SummaAccessActor() {
        // The actor is registered under ADDRESS with a fixed name passed to the superclass. The
        // listener registration that follows is what makes sessionsChanged, and so releaseSession,
        // reachable at all.
        super(ADDRESS, "SummaDimensionHierarchyAccessActor");
        // make sure all accesses are released as soon as the session is destroyed:
        SessionManager.instance().addListener(this);
    }

    @Override
    public void sessionsChanged(Event event) {
        // Only the removal of a database user session is acted on, and every other event type is
        // ignored. Accesses are created on demand by getAccess and are only given back to the
        // registry on this event.
        if (event.getType() == Event.Type.DATABASE_USER_SESSION_REMOVED) {
            removeSession(event.getDatabaseUserSession());
        }
    }

    private void removeSession(DatabaseUserSession session) {
        // Passes the removed session to the registry so that the accesses fetched for it through
        // getAccess can be let go.
        accessRegistry.releaseSession(session);
    }

    @Override
    public DataLevelApi dataLevelApi() {
        // This is the no-argument form that FiBasisActorApi requires, and it uses the current
        // avatar's id as the session id. With no avatar set, currentAvatarId throws
        // NullPointerException before any lookup. The String overload lets server code ask for the
        // API of any session by its id.
        return dataLevelApi(currentAvatarId());
    }

    public DataLevelApi dataLevelApi(final String sessionId) {
        // Goes through accessFor, so besides the registry lookup it loads the
        // TimeLevelDataModelGenerator into the session if it is not there yet. Failures in that
        // load reach the caller as ActorRuntimeException.
        return accessFor(DataLevelAccess.class, TimeLevelDataModelGenerator.class, sessionId);
    }

    @Override
    public AdjustmentLevelElementApi adjustmentLevelElementApi() {
        // Uses the current avatar's session. See the String overload for the work done.
        return adjustmentLevelElementApi(currentAvatarId());
    }

    public AdjustmentLevelElementApi adjustmentLevelElementApi(final String sessionId) {
        // Through accessFor, the ValuationLevelDataModelGenerator is made present in the session
        // before the AdjustmentLevelAccess is returned.
        return accessFor(AdjustmentLevelAccess.class, ValuationLevelDataModelGenerator.class, sessionId);
    }

    @Override
    public TransactionTypeApi transactionTypeApi() {
        return transactionTypeApi(currentAvatarId());
    }

    public TransactionTypeApi transactionTypeApi(final String sessionId) {
        // Through accessFor, the TransactionTypeDataModelGenerator is loaded on first use, and the
        // registry type is derived from TransactionTypeAccess.
        return accessFor(TransactionTypeAccess.class, TransactionTypeDataModelGenerator.class, sessionId);
    }

    @Override
    public CategoryApi categoryApi() {
        return categoryApi(currentAvatarId());
    }

    public CategoryApi categoryApi(final String sessionId) {
        CalnoLioDatabaseUserSession session = userSession(sessionId);
        // Unlike the accessFor-based accessors, this only looks up the CATEGORY access in the
        // registry and loads no data model generator. The cast relies on the registry returning a
        // CategoryApi for that type.
        return (CategoryApi) accessRegistry.getAccess(AccessRegistry.Type.CATEGORY, session);
    }

    @Override
    public UsageApi usageApi() {
        return usageApi(currentAvatarId());
    }

    public UsageApi usageApi(String sessionId) {
        CalnoLioDatabaseUserSession session = userSession(sessionId);
        // Same pattern as categoryApi with the USAGE type: there is no generator check, and the
        // cast depends on what the registry returns for USAGE.
        return (UsageApi) accessRegistry.getAccess(AccessRegistry.Type.USAGE, session);
    }

    @Override
    public LockApi lockApi() {
        // There is no session-id overload, so this always uses the current avatar's session. Like
        // categoryApi, it loads no data model generator before returning the LOCK access.
        CalnoLioDatabaseUserSession session = userSession(currentAvatarId());
        return (LockApi) accessRegistry.getAccess(AccessRegistry.Type.LOCK, session);
    }

    @Override
    public CurrencyApi currencyApi() {
        return currencyApi(currentAvatarId());
    }

    public CurrencyApi currencyApi(final String sessionId) {
        // Through accessFor with the Currency2TreeDataModelGenerator, so the currency tree
        // operations find their data model already loaded.
        return accessFor(CurrencyAccess.class, Currency2TreeDataModelGenerator.class, sessionId);
    }

    @Override
    public PartnerApi partnerApi() {
        return partnerApi(currentAvatarId());
    }

    public PartnerApi partnerApi(final String sessionId) {
        // Through accessFor with the LegalEntityPartnerTreeDataModelGenerator, which backs the
        // partner tree and the partner operations.
        return accessFor(PartnerAccess.class, LegalEntityPartnerTreeDataModelGenerator.class, sessionId);
    }

    @Override
    public LedgerApi ledgerApi() {
        CalnoLioDatabaseUserSession session = userSession(currentAvatarId());
        // Current-avatar session only. The LEDGER access is fetched from the registry without any
        // data model generator being loaded.
        return (LedgerApi) accessRegistry.getAccess(AccessRegistry.Type.LEDGER, session);
    }

    @Override
    public PostingApi postingApi() {
        CalnoLioDatabaseUserSession session = userSession(currentAvatarId());
        // Current-avatar session only, and no generator is loaded. The result is cast to
        // PostingApi from the POSTING access.
        return (PostingApi) accessRegistry.getAccess(AccessRegistry.Type.POSTING, session);
    }

    @Override
    public QueryApi queryApi() {
        CalnoLioDatabaseUserSession session = userSession(currentAvatarId());
        // Current-avatar session only. The registry type constant used here is spelled Query, and
        // no generator step runs.
        return (QueryApi) accessRegistry.getAccess(AccessRegistry.Type.Query, session);
    }

    @Override
    public NamedRefApi namedRefApi() {
        CalnoLioDatabaseUserSession session = userSession(currentAvatarId());
        // Current-avatar session only. The NAMED_REF access is returned directly from the
        // registry.
        return (NamedRefApi) accessRegistry.getAccess(AccessRegistry.Type.NAMED_REF, session);
    }

    @Override
    public OrganizationElementsApi organizationElementsApi() {
        // Returns the OrganizationElementsAccess from the String overload as
        // OrganizationElementsApi. This compiles only because that access class implements the
        // interface.
        return organizationElementsApi(currentAvatarId());
    }

    public OrganizationElementsAccess organizationElementsApi(String sessionId) {
        // Unlike the other String overloads, this one is declared to return the concrete access
        // class, which accessFor yields unchanged.
        return accessFor(OrganizationElementsAccess.class, OrganisationElementDataModelGenerator.class, sessionId);
    }

    @Override
    public ReportingEntityApi reportingEntityApi() {
        return reportingEntityApi(currentAvatarId());
    }

    public ReportingEntityApi reportingEntityApi(String sessionId) {
        // Through accessFor with the AccountingAreaElementDataModelGenerator, which is loaded
        // before the ReportingEntityAccess is handed out.
        return accessFor(ReportingEntityAccess.class, AccountingAreaElementDataModelGenerator.class, sessionId);
    }

    private String currentAvatarId() {
        // The session id is the avatar id of the current call. requireNonNull turns a missing
        // avatar into a NullPointerException carrying the given message, instead of a failure
        // later inside a lookup. Every no-argument accessor, and so every handler in
        // loadOperations, depends on this.
        return Objects.requireNonNull(getCurrentAvatar(), "Session ID not present, has to be set by calling side.").avatarId();
    }

    /**
     * The cast means a session id must resolve to a CalnoLioDatabaseUserSession; any other session
     * type fails with ClassCastException. If the manager yields null for the id, for example after
     * the session was removed, requireNonNull throws NullPointerException before any access is
     * looked up.
     */
    @NotNull
    private CalnoLioDatabaseUserSession userSession(String sessionId) {
        return Objects.requireNonNull((CalnoLioDatabaseUserSession)SessionManager.instance().getSession(sessionId));
    }

    /**
     * Loads a generator's reading data model into the session once. If the session handler reports
     * the generator as present, nothing is done; the generator is identified by the value of its
     * Generator annotation. Otherwise the current avatar's model locale key and UI language are
     * captured and a SarahReadAccess is executed on the session. Inside it the locales are set,
     * the generator instance is taken from the session, initialised with the session and asked to
     * read its data model. The declared database and timeout exceptions are left to accessFor to
     * translate.
     */
    private <T extends DataModelGenerator<?>> void ensureDataModelGenerator(
        @NotNull CalnoLioDatabaseUserSession session, final Class<T> clazz)
        throws DatabaseAccessException, DatabaseException, TimeoutException {
        // make sure that the model generator is present in the database user session
        if (!session.getSessionHandler().isDataModelGeneratorPresent(clazz.getAnnotation(Generator.class).value())) {
            // Read once, outside the anonymous class. Both derived values are assigned exactly
            // once, so the inner execute method can capture them.
            Avatar currentAvatar = getCurrentAvatar();
            // Falls back to a fixed global key when there is no avatar or the avatar lacks the
            // model locale property; otherwise the property's value field is used. For example, a
            // call through a String overload with no current avatar still loads the generator,
            // using that fallback key.
            String modelLocaleKey = currentAvatar == null || !currentAvatar.has(FiBasisActorApi.modelLocaleProperty()) //
                ? "____ global_key___"
                : currentAvatar.get(FiBasisActorApi.modelLocaleProperty()).value;
            // Null when there is no avatar or it carries no language property. A null value means
            // the UI language step inside the read access is skipped.
            LanguageTag uiLocale = currentAvatar == null || !currentAvatar.has(FiBasisActorApi.languageProperty()) //
                ? null
                : currentAvatar.get(FiBasisActorApi.languageProperty());

            // execute the reading data model generator once within an SarahReadAccess
            session.execute(new SarahReadAccess(session.getSessionUser().getAnonymousUser(),
                session.getSessionUser().getName())
            {
                // Runs inside the read access built from the session user's anonymous user and
                // name. The locale settings come first so that the generator's init and reading
                // steps run with them already in place.
                @Override
                protected void execute() throws Exception {
                    // Set model locale to prepare for localization
                    ModelLocaleManager.setThreadModelLocaleKey(modelLocaleKey);

                    // set the UI language if one is known
                    if (uiLocale != null) {
                        // Reached only when the avatar supplied a language.
                        // AbstractActorAccess.convert turns the LanguageTag into the form that
                        // UILocaleManager takes.
                        UILocaleManager.setThreadUILanguage(AbstractActorAccess.convert(uiLocale));
                    }

                    // The cast is unchecked because clazz is only bounded by DataModelGenerator.
                    // The generator classes passed in by this actor's accessors must therefore be
                    // ImdbAccessDataModelGenerator types.
                    @SuppressWarnings("unchecked")
                    ImdbAccessDataModelGenerator dataModelGenerator =
                        session.getDataModelGenerator((Class<? extends ImdbAccessDataModelGenerator>) clazz);
                    // init comes before executeReadingDataModel. The generator is bound to the
                    // session first, then reads the model described by a parameter built from the
                    // same generator class.
                    dataModelGenerator.init(session);
                    dataModelGenerator.executeReadingDataModel(new DataModelGeneratorParameter(clazz));
                }
            });
        }
    }

    /**
     * Shared path of the generator-backed accessors. It resolves the session, fetches the registry
     * access whose type getForAccessClass maps from accessType, makes sure generatorType has
     * loaded its data model, and returns the access cast to the caller's type. The registry is
     * asked before the generator check, so a generator failure occurs after the access has already
     * been requested.
     */
    private <T extends AbstractActorAccess<?>> T accessFor(
        Class<T> accessType,
        Class<? extends DataModelGenerator<?>> generatorType,
        String sessionId)
    {
        AbstractActorAccess<?> access;
        // Fails with NullPointerException for an unknown session id, as described on userSession,
        // before the registry or the generator is touched.
        CalnoLioDatabaseUserSession session = userSession(sessionId);
        // The registry type is derived from the access class, which keeps accessType and the
        // returned object's type in step. Everything the registry returns for these types is
        // treated as an AbstractActorAccess.
        access = (AbstractActorAccess<?>) accessRegistry.getAccess(AccessRegistry.Type.getForAccessClass(accessType), session);
        try {
            // Runs on every call. The presence check inside makes the load happen only the first
            // time for each session and generator.
            ensureDataModelGenerator(session, generatorType);
        } catch (TimeoutException e) {
            // A timeout becomes a timeout Failure carrying only the exception message, so callers
            // can tell it apart from other database errors.
            throw new ActorRuntimeException(Failure.timeout(e.getMessage()));
        } catch (DatabaseAccessException | DatabaseException e) {
            // Other database errors are passed through logBug, and its result becomes the error
            // Failure. The checked exception is replaced, not rethrown.
            throw new ActorRuntimeException(Failure.error(logBug(e)));
        }
        // Unchecked, but it holds because the registry type at the lookup above was chosen from
        // accessType.
        @SuppressWarnings("unchecked")
        T result = (T) access;
        return result;
    }

    /**
     * Registers every remote operation of this actor with the context and returns one promise
     * built from all the registrations. Each id is bound to a handler that casts its input to
     * ArgsReader, reads the arguments in the order the client wrote them and calls the API through
     * the no-argument accessor. Where there is a result, the handler writes it through a
     * ReturnValueWriter. Because the accessor is called inside the handler, the session lookup and
     * generator check run per call, against the avatar that is current at that moment.
     */
    @GeneratedBySuperJava @Override protected Promise<?> loadOperations(final ActorApiContext context) {
        // Collects the registration promises, which promiseOfAll combines at the end.
        final IListBuilder<Promise<?>> builder = IListBuilder.of();
        builder.inject(
            context.injectOperation("779,5037/1/1", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    currencyApi().newTransactionCurrency(args.readString(), args.readInt()),
                    (TransactionCurrencyRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        builder.inject(
            context.injectOperation("779,5037/1/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    currencyApi().lookupTransactionCurrency(
                        (TransactionCurrencyRef) args.readBeamable(TransactionCurrencyRef.class)
                    ),
                    (TransactionCurrency _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Same shape as the transaction currency lookup, but it reads a ReportingCurrencyRef and
        // writes a ReportingCurrency.
        builder.inject(
            context.injectOperation("779,5037/1/3", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    currencyApi().lookupReportingCurrency(
                        (ReportingCurrencyRef) args.readBeamable(ReportingCurrencyRef.class)
                    ),
                    (ReportingCurrency _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The args variable is cast but never read, because transactionCurrencyList takes no
        // arguments.
        builder.inject(
            context.injectOperation("779,5037/1/4", in -> {
                ArgsReader args = (ArgsReader) in;
                // The list is written with an element writer, so each TransactionCurrency goes out
                // as a beamable in list order.
                return CallResult.of(
                    currencyApi().transactionCurrencyList(),
                    (IList<TransactionCurrency> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, TransactionCurrency elementToWrite) -> {
                            v.writeBeamable(elementToWrite);
                        }
                    )
                );
            })
        );
        // Observe operations differ from the plain ones: the handler supplies the tree itself plus
        // a writer for each NamedRef node, and the context delivers it. The input is not read
        // here.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/1/5",
                in -> currencyApi().transactionCurrencyTree(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // The reporting currency tree is observed just like the transaction currency tree, with
        // one writer per NamedRef.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/1/6",
                in -> currencyApi().reportingCurrencyTree(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // A list observation rather than a tree one. Each element is a DataLevel written as a
        // beamable.
        builder.inject(
            context.injectObserveListOperation(
                "779,5037/2/1",
                in -> dataLevelApi().dataLevelList(),
                (ValueWriter out, DataLevel level) -> out.writeBeamable(level)
            )
        );
        // The name string is read first, then a MonthOfYearInterval decoded as a beamable.
        builder.inject(
            context.injectOperation("779,5037/2/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    dataLevelApi().newPlanningDataLevel(
                        args.readString(),
                        (MonthOfYearInterval) args.readBeamable(MonthOfYearInterval.class)
                    ),
                    (DataLevelRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // A lookup that reads one DataLevelRef and returns the full DataLevel.
        builder.inject(
            context.injectOperation("779,5037/2/3", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    dataLevelApi().lookupDataLevel((DataLevelRef) args.readBeamable(DataLevelRef.class)),
                    (DataLevel _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The tree variant of the data level observation, emitting NamedRef nodes instead of
        // DataLevel elements.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/2/4",
                in -> dataLevelApi().dataLevelTree(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Reads a Ref and then a name, and returns the new AdjustmentLevelRef.
        builder.inject(
            context.injectOperation("779,5037/3/1", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    adjustmentLevelElementApi().newAdjustmentLevel(
                        (Ref) args.readBeamable(Ref.class),
                        args.readString()
                    ),
                    (AdjustmentLevelRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The third argument is a list whose elements are each read as AdjustmentLevelRef. The
        // list is requested as RList, while the other list arguments in this method request IList.
        builder.inject(
            context.injectOperation("779,5037/3/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    adjustmentLevelElementApi().newAdjustmentLevelGroup(
                        (Ref) args.readBeamable(Ref.class),
                        args.readString(),
                        args.readBeamable(RList.class, r -> (AdjustmentLevelRef) r.readBeamable(AdjustmentLevelRef.class))
                    ),
                    (AdjustmentLevelGroupRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Observation of the adjustment level element tree, backed by the
        // ValuationLevelDataModelGenerator that accessFor loads.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/3/3",
                in -> adjustmentLevelElementApi().adjustmentLevelElementTree(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // The second argument of CallResult.of is null because delete returns nothing to encode.
        // The same holds for every other null writer below.
        builder.inject(
            context.injectOperation("779,5037/3/4", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    adjustmentLevelElementApi().delete((NamedRef) args.readBeamable(NamedRef.class)),
                    null
                );
            })
        );
        builder.inject(
            context.injectOperation("779,5037/3/5", in -> {
                ArgsReader args = (ArgsReader) in;
                // The result is a list of lists. The outer writer hands each inner list to a
                // nested writer that writes its NamedRefs, so the client receives the same
                // nesting.
                return CallResult.of(
                    adjustmentLevelElementApi().getSortableChildrenLists(
                        (NamedRef) args.readBeamable(NamedRef.class)
                    ),
                    (IList<IList<NamedRef>> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, IList<NamedRef> elementToWrite) -> {
                            v.writeBeamable(
                                elementToWrite,
                                (ValueWriter v2, NamedRef elementToWrite2) -> {
                                    v2.writeBeamable(elementToWrite2);
                                }
                            );
                        }
                    )
                );
            })
        );
        // Takes a list of IIntList values, the same list-of-lists shape as
        // getSortableChildrenLists. The transaction type and partner variants take a single
        // IIntList instead.
        builder.inject(
            context.injectOperation("779,5037/3/6", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    adjustmentLevelElementApi().orderChildren(
                        (NamedRef) args.readBeamable(NamedRef.class),
                        args.readBeamable(IList.class, r -> (IIntList) r.readBeamable(IIntList.class))
                    ),
                    null
                );
            })
        );
        // Renames the element behind the Ref to the string read after it. Nothing is returned.
        builder.inject(
            context.injectOperation("779,5037/3/7", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    adjustmentLevelElementApi().changeName(
                        (Ref) args.readBeamable(Ref.class),
                        args.readString()
                    ),
                    null
                );
            })
        );
        // Two refs are read one after the other and passed in that order, followed by the
        // PasteType. A client that swaps them swaps the arguments.
        builder.inject(
            context.injectOperation("779,5037/3/8", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    adjustmentLevelElementApi().paste(
                        (Ref) args.readBeamable(Ref.class),
                        (Ref) args.readBeamable(Ref.class),
                        (PasteType) args.readBeamable(PasteType.class)
                    ),
                    null
                );
            })
        );
        // Reads an AdjustmentLevelElementRef and returns the element.
        builder.inject(
            context.injectOperation("779,5037/3/9", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    adjustmentLevelElementApi().lookupAdjustmentLevelElement(
                        (AdjustmentLevelElementRef) args.readBeamable(AdjustmentLevelElementRef.class)
                    ),
                    (AdjustmentLevelElement _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Creates a transaction type under the group ref that is read first; the name follows.
        builder.inject(
            context.injectOperation("779,5037/4/1", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().newTransactionType(
                        (TransactionTypeGroupRef) args.readBeamable(TransactionTypeGroupRef.class),
                        args.readString()
                    ),
                    (TransactionTypeRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The same API method name as the group-ref operation, overloaded on the first argument
        // type. This id reads a TransactionTypeCategoryRef instead, so the id alone decides which
        // overload runs.
        builder.inject(
            context.injectOperation("779,5037/4/6", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().newTransactionType(
                        (TransactionTypeCategoryRef) args.readBeamable(TransactionTypeCategoryRef.class),
                        args.readString()
                    ),
                    (TransactionTypeRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The registration order here does not follow the id numbers. Each handler is matched by
        // its own id string.
        builder.inject(
            context.injectOperation("779,5037/4/11", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().deleteTransactionType(
                        (TransactionTypeRef) args.readBeamable(TransactionTypeRef.class)
                    ),
                    null
                );
            })
        );
        // A name and an int are read, in that order, to create a transaction type category.
        builder.inject(
            context.injectOperation("779,5037/4/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().newTransactionTypeCategory(
                        args.readString(),
                        args.readInt()
                    ),
                    (TransactionTypeCategoryRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Deletes the category behind the decoded ref. There is no result writer.
        builder.inject(
            context.injectOperation("779,5037/4/12", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().deleteTransactionTypeCategory(
                        (TransactionTypeCategoryRef) args.readBeamable(TransactionTypeCategoryRef.class)
                    ),
                    null
                );
            })
        );
        // Reads a TransactionTypeRef and returns the TransactionType.
        builder.inject(
            context.injectOperation("779,5037/4/3", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().lookupTransactionType(
                        (TransactionTypeRef) args.readBeamable(TransactionTypeRef.class)
                    ),
                    (TransactionType _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Reads a TransactionTypeCategoryRef and returns the TransactionTypeCategory.
        builder.inject(
            context.injectOperation("779,5037/4/4", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().lookupTransactionTypeCategory(
                        (TransactionTypeCategoryRef) args.readBeamable(TransactionTypeCategoryRef.class)
                    ),
                    (TransactionTypeCategory _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Transaction type tree observation, with the same NamedRef node writer as the other
        // trees.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/4/5",
                in -> transactionTypeApi().transactionTypeTree(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Looks up a TransactionTypeGroup by its ref.
        builder.inject(
            context.injectOperation("779,5037/4/7", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().lookupTransactionTypeGroup(
                        (TransactionTypeGroupRef) args.readBeamable(TransactionTypeGroupRef.class)
                    ),
                    (TransactionTypeGroup _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Map results need two writers, one for the keys (group refs) and one for the values
        // (transaction type refs). No arguments are read.
        builder.inject(
            context.injectOperation("779,5037/4/8", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().consolidationScopeAdditionTransactionTypes(),
                    (IMap<TransactionTypeGroupRef, TransactionTypeRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, TransactionTypeGroupRef ref) -> {
                            v.writeBeamable(ref);
                        },
                        (ValueWriter v, TransactionTypeRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Same map encoding as the addition variant, for the disposal transaction types.
        builder.inject(
            context.injectOperation("779,5037/4/9", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().consolidationScopeDisposalTransactionTypes(),
                    (IMap<TransactionTypeGroupRef, TransactionTypeRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, TransactionTypeGroupRef ref) -> {
                            v.writeBeamable(ref);
                        },
                        (ValueWriter v, TransactionTypeRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Same map encoding again, here for the currency translation transaction types.
        builder.inject(
            context.injectOperation("779,5037/4/10", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().currencyTranslationTransactionTypes(),
                    (IMap<TransactionTypeGroupRef, TransactionTypeRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, TransactionTypeGroupRef ref) -> {
                            v.writeBeamable(ref);
                        },
                        (ValueWriter v, TransactionTypeRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Takes a NamedRef and returns a flat list, unlike the category and adjustment level
        // variants, which return lists of lists.
        builder.inject(
            context.injectOperation("779,5037/4/20", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().getSortableChildren(
                        (NamedRef) args.readBeamable(NamedRef.class)
                    ),
                    (IList<NamedRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, NamedRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // A single IIntList, read directly as a beamable rather than through a list reader.
        builder.inject(
            context.injectOperation("779,5037/4/21", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().orderChildren(
                        (NamedRef) args.readBeamable(NamedRef.class),
                        (IIntList) args.readBeamable(IIntList.class)
                    ),
                    null
                );
            })
        );
        // Renames by Ref, in the same way as the adjustment level and partner changeName
        // operations.
        builder.inject(
            context.injectOperation("779,5037/4/22", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    transactionTypeApi().changeName(
                        (Ref) args.readBeamable(Ref.class),
                        args.readString()
                    ),
                    null
                );
            })
        );
        // From here on, every handler calls categoryApi(), which looks up the CATEGORY access
        // without loading a data model generator.
        builder.inject(
            context.injectOperation("779,5037/5/3", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().lookupCategory((CategoryRef) args.readBeamable(CategoryRef.class)),
                    (Category _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Reads an ItemRef and returns the Item.
        builder.inject(
            context.injectOperation("779,5037/5/4", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().lookupItem((ItemRef) args.readBeamable(ItemRef.class)),
                    (Item _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Reads an AccountRef and returns the Account.
        builder.inject(
            context.injectOperation("779,5037/5/5", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().lookupAccount((AccountRef) args.readBeamable(AccountRef.class)),
                    (Account _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The argument is decoded as a CategoryRef even though the method name speaks of an
        // account. The result is a TransactionTypeCategoryRef.
        builder.inject(
            context.injectOperation("779,5037/5/6", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().transactionTypeCategoryRefForAccount(
                        (CategoryRef) args.readBeamable(CategoryRef.class)
                    ),
                    (TransactionTypeCategoryRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // This tree depends on an argument: the supplier reads the LedgerRef from the input, so
        // each observation covers one ledger.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/5/8",
                in -> categoryApi().accountTree((LedgerRef) ((ArgsReader) in).readBeamable(LedgerRef.class)),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Boolean results are written with writeBoolean instead of writeBeamable.
        builder.inject(
            context.injectOperation("779,5037/5/10", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().isProfitLossCategory((CategoryRef) args.readBeamable(CategoryRef.class)),
                    (Boolean _result, ReturnValueWriter out) -> out.writeBoolean(_result)
                );
            })
        );
        // Same Boolean encoding as the profit and loss check, this time for the general ledger
        // test.
        builder.inject(
            context.injectOperation("779,5037/5/11", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().isGeneralLedgerCategory((CategoryRef) args.readBeamable(CategoryRef.class)),
                    (Boolean _result, ReturnValueWriter out) -> out.writeBoolean(_result)
                );
            })
        );
        // Reads a LedgerRef and returns a list of CategoryShiftConfiguration values, one beamable
        // per element.
        builder.inject(
            context.injectOperation("779,5037/5/12", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().lookUpCategoryShiftConfigurations(
                        (LedgerRef) args.readBeamable(LedgerRef.class)
                    ),
                    (IList<CategoryShiftConfiguration> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, CategoryShiftConfiguration elementToWrite) -> {
                            v.writeBeamable(elementToWrite);
                        }
                    )
                );
            })
        );
        // Deletes the category element behind the Ref and returns nothing.
        builder.inject(
            context.injectOperation("779,5037/5/14", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().deleteCategoryElement((Ref) args.readBeamable(Ref.class)),
                    null
                );
            })
        );
        // Besides the two refs and the paste type, a set of PasteErrorCode values is read, each
        // element as a beamable. The result is a CategoryPasteResult.
        builder.inject(
            context.injectOperation("779,5037/5/15", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().paste(
                        (Ref) args.readBeamable(Ref.class),
                        (Ref) args.readBeamable(Ref.class),
                        (PasteType) args.readBeamable(PasteType.class),
                        args.readBeamable(ISet.class, r -> (PasteErrorCode) r.readBeamable(PasteErrorCode.class))
                    ),
                    (CategoryPasteResult _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Reads a Ref and a name and creates an account, returning its AccountRef.
        builder.inject(
            context.injectOperation("779,5037/5/16", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().newAccount(
                        (Ref) args.readBeamable(Ref.class),
                        args.readString()
                    ),
                    (AccountRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The item counterpart of newAccount, with the same argument order.
        builder.inject(
            context.injectOperation("779,5037/5/17", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().newItem((Ref) args.readBeamable(Ref.class), args.readString()),
                    (ItemRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Uses the list-of-IIntList shape, matching the list-of-lists result of the category
        // getSortableChildrenLists.
        builder.inject(
            context.injectOperation("779,5037/5/18", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().orderChildren(
                        (NamedRef) args.readBeamable(NamedRef.class),
                        args.readBeamable(IList.class, r -> (IIntList) r.readBeamable(IIntList.class))
                    ),
                    null
                );
            })
        );
        // Nested writers keep the list-of-lists structure, as in the adjustment level variant.
        builder.inject(
            context.injectOperation("779,5037/5/19", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().getSortableChildrenLists((NamedRef) args.readBeamable(NamedRef.class)),
                    (IList<IList<NamedRef>> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, IList<NamedRef> elementToWrite) -> {
                            v.writeBeamable(
                                elementToWrite,
                                (ValueWriter v2, NamedRef elementToWrite2) -> {
                                    v2.writeBeamable(elementToWrite2);
                                }
                            );
                        }
                    )
                );
            })
        );
        // Takes the new properties plus a UniqueLock, the type that acquireLock returns.
        builder.inject(
            context.injectOperation("779,5037/5/20", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().updateAccount(
                        (AccountProperties) args.readBeamable(AccountProperties.class),
                        (UniqueLock) args.readBeamable(UniqueLock.class)
                    ),
                    null
                );
            })
        );
        // The item counterpart of updateAccount: properties first, then the lock.
        builder.inject(
            context.injectOperation("779,5037/5/21", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().updateItem(
                        (ItemProperties) args.readBeamable(ItemProperties.class),
                        (UniqueLock) args.readBeamable(UniqueLock.class)
                    ),
                    null
                );
            })
        );
        // Reads a LedgerRef and returns its categories as a list of CategoryRef.
        builder.inject(
            context.injectOperation("779,5037/5/23", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().categories((LedgerRef) args.readBeamable(LedgerRef.class)),
                    (IList<CategoryRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, CategoryRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Reads an ItemRef and returns the CategoryRefs that childCategoriesOf yields for it.
        builder.inject(
            context.injectOperation("779,5037/5/24", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().childCategoriesOf((ItemRef) args.readBeamable(ItemRef.class)),
                    (IList<CategoryRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, CategoryRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // The usage API is reached through categoryApi().usageApi(), not through this actor's
        // usageApi accessor. The map is observed with a key writer for AccountRef and a value
        // writer that writes each set of booked area refs element by element.
        builder.inject(
            context.injectObserveMapOperation(
                "779,5037/5/22/1",
                in -> categoryApi().usageApi().getAccountToBookedFinancialAreaMap(
                    (BookedAreasType) ((ArgsReader) in).readBeamable(BookedAreasType.class)
                ),
                (ValueWriter out, AccountRef accountRef) -> out.writeBeamable(accountRef),
                (ValueWriter out, RSet<? extends Ref> bookedAreas) -> out.writeBeamable(
                    bookedAreas,
                    (ValueWriter v, Ref elementToWrite) -> v.writeBeamable(elementToWrite)
                )
            )
        );
        // Also goes through the category API's usage API, and returns a Boolean.
        builder.inject(
            context.injectOperation("779,5037/5/22/3", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    categoryApi().usageApi().hasViewNotBookedAccountsPermission(),
                    (Boolean _result, ReturnValueWriter out) -> out.writeBoolean(_result)
                );
            })
        );
        // The ref argument is read through readNullable, so the client may send none, and
        // newPartnerItem then receives null.
        builder.inject(
            context.injectOperation("779,5037/6/1", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().newPartnerItem(
                        args.readString(),
                        args.readNullable(r -> (Ref) r.readBeamable(Ref.class))
                    ),
                    (PartnerItemRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Same argument pattern as newPartnerItem: a name, then an optional Ref.
        builder.inject(
            context.injectOperation("779,5037/6/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().newPartnerGroup(
                        args.readString(),
                        args.readNullable(r -> (Ref) r.readBeamable(Ref.class))
                    ),
                    (PartnerGroupRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // A folder is created with the same name and optional Ref arguments, and the result is a
        // FolderRef.
        builder.inject(
            context.injectOperation("779,5037/6/4", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().newFolder(
                        args.readString(),
                        args.readNullable(r -> (Ref) r.readBeamable(Ref.class))
                    ),
                    (FolderRef _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Registered after the folder operation even though its id number is lower.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/6/3",
                in -> partnerApi().partnerTree(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // The partner API's flat children list, paired with the single IIntList ordering that
        // follows.
        builder.inject(
            context.injectOperation("779,5037/6/5", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().getChildrenListToSort((NamedRef) args.readBeamable(NamedRef.class)),
                    (IList<NamedRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, NamedRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // One IIntList is read directly, as for transaction types.
        builder.inject(
            context.injectOperation("779,5037/6/6", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().orderChildren(
                        (NamedRef) args.readBeamable(NamedRef.class),
                        (IIntList) args.readBeamable(IIntList.class)
                    ),
                    null
                );
            })
        );
        // Deletes by Ref and returns nothing.
        builder.inject(
            context.injectOperation("779,5037/6/7", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().delete((Ref) args.readBeamable(Ref.class)),
                    null
                );
            })
        );
        // Renames the partner element behind the Ref.
        builder.inject(
            context.injectOperation("779,5037/6/8", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().changeName(
                        (Ref) args.readBeamable(Ref.class),
                        args.readString()
                    ),
                    null
                );
            })
        );
        // Two refs and a PasteType, in that order, with no paste error set, unlike the category
        // paste.
        builder.inject(
            context.injectOperation("779,5037/6/9", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().paste(
                        (Ref) args.readBeamable(Ref.class),
                        (Ref) args.readBeamable(Ref.class),
                        (PasteType) args.readBeamable(PasteType.class)
                    ),
                    null
                );
            })
        );
        // No arguments are read. The partner item refs are written as a list.
        builder.inject(
            context.injectOperation("779,5037/6/10", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().partnerItemRefList(),
                    (IList<PartnerItemRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, PartnerItemRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Reads a PartnerRef and returns the Partner.
        builder.inject(
            context.injectOperation("779,5037/6/11", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    partnerApi().lookupPartner((PartnerRef) args.readBeamable(PartnerRef.class)),
                    (Partner _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The ledger, posting, query, named ref and lock operations below use accessors that fetch
        // the registry access without loading any data model generator.
        builder.inject(
            context.injectOperation("779,5037/8/1", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    ledgerApi().lookupLedger((LedgerRef) args.readBeamable(LedgerRef.class)),
                    (Ledger _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // The WorkspaceRetrievalOptions are decoded as one beamable, and the matching LedgerRefs
        // are returned as a list.
        builder.inject(
            context.injectOperation("779,5037/8/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    ledgerApi().workspaceList(
                        (WorkspaceRetrievalOptions) args.readBeamable(WorkspaceRetrievalOptions.class)
                    ),
                    (IList<LedgerRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, LedgerRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Ledger lists are observed rather than returned once, with NamedRef elements.
        builder.inject(
            context.injectObserveListOperation(
                "779,5037/8/3",
                in -> ledgerApi().ledgerList(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Sets are written like lists, with an element writer for each AccountRef.
        builder.inject(
            context.injectOperation("779,5037/8/4", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    ledgerApi().transferAccounts((LedgerRef) args.readBeamable(LedgerRef.class)),
                    (ISet<AccountRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, AccountRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // General ledgers are observed as a NamedRef list, like the full ledger list.
        builder.inject(
            context.injectObserveListOperation(
                "779,5037/8/5",
                in -> ledgerApi().generalLedgerList(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Sub-ledgers are observed in the same way.
        builder.inject(
            context.injectObserveListOperation(
                "779,5037/8/6",
                in -> ledgerApi().subLedgerList(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Observed list of schedules, with NamedRef elements.
        builder.inject(
            context.injectObserveListOperation(
                "779,5037/8/7",
                in -> ledgerApi().scheduleList(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Observed list of statistic books, with NamedRef elements.
        builder.inject(
            context.injectObserveListOperation(
                "779,5037/8/8",
                in -> ledgerApi().statisticBookList(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // The first argument is a map from Posting to a list of ReportContainer. It is decoded
        // with one reader for the keys and a nested reader for the list values, and the unchecked
        // cast to IMap relies on that decoding. A boolean is read after the map.
        builder.inject(
            context.injectOperation("779,5037/9/3", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    postingApi().post(
                        (IMap<Posting, IList<ReportContainer>>) args.readBeamable(
                            IMap.class,
                            r -> (Posting) r.readBeamable(Posting.class),
                            r -> (IList<ReportContainer>) r.readBeamable(
                                IList.class,
                                r2 -> (ReportContainer) r2.readBeamable(ReportContainer.class)
                            )
                        ),
                        args.readBoolean()
                    ),
                    (ISet<NamedRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, NamedRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Reads a MasterCapableRef and returns the set of NamedRefs that killAllDependentElements
        // reports.
        builder.inject(
            context.injectOperation("779,5037/9/4", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    postingApi().killAllDependentElements(
                        (MasterCapableRef) args.readBeamable(MasterCapableRef.class)
                    ),
                    (ISet<NamedRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, NamedRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Runs a decoded Query and returns the QueryResult as one beamable.
        builder.inject(
            context.injectOperation("779,5037/10/1", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    queryApi().execute((Query) args.readBeamable(Query.class)),
                    (QueryResult _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // organizationElementsApi() goes through accessFor here, so the organisation element
        // generator is loaded before the tree is supplied.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/11/1",
                in -> organizationElementsApi().organizationElementTree(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Reads an OrganizationElementRef and returns the element.
        builder.inject(
            context.injectOperation("779,5037/11/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    organizationElementsApi().lookupOrganizationElement(
                        (OrganizationElementRef) args.readBeamable(OrganizationElementRef.class)
                    ),
                    (OrganizationElement _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Reads a list of Refs and returns the corresponding list of NamedRefs.
        builder.inject(
            context.injectOperation("779,5037/12/1", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    namedRefApi().namedRefList(
                        args.readBeamable(IList.class, r -> (Ref) r.readBeamable(Ref.class))
                    ),
                    (IList<NamedRef> _result, ReturnValueWriter out) -> out.writeBeamable(
                        _result,
                        (ValueWriter v, NamedRef ref) -> {
                            v.writeBeamable(ref);
                        }
                    )
                );
            })
        );
        // Acquires a lock on the decoded Ref and returns the UniqueLock that the update operations
        // take.
        builder.inject(
            context.injectOperation("779,5037/13/1", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    lockApi().acquireLock((Ref) args.readBeamable(Ref.class)),
                    (UniqueLock _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Gives the UniqueLock back and returns nothing.
        builder.inject(
            context.injectOperation("779,5037/13/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    lockApi().releaseLock((UniqueLock) args.readBeamable(UniqueLock.class)),
                    null
                );
            })
        );
        // The reporting entity tree uses the accessFor path, with the accounting area element
        // generator.
        builder.inject(
            context.injectObserveTreeOperation(
                "779,5037/14/1",
                in -> reportingEntityApi().reportingEntityTree(),
                (ValueWriter out, NamedRef ref) -> out.writeBeamable(ref)
            )
        );
        // Reads a ReportingEntityRef and returns the ReportingEntity.
        builder.inject(
            context.injectOperation("779,5037/14/2", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    reportingEntityApi().lookupReportingEntity(
                        (ReportingEntityRef) args.readBeamable(ReportingEntityRef.class)
                    ),
                    (ReportingEntity _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // A cost center lookup through the same reporting entity API.
        builder.inject(
            context.injectOperation("779,5037/14/3", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    reportingEntityApi().lookupCostCenter(
                        (CostCenterRef) args.readBeamable(CostCenterRef.class)
                    ),
                    (CostCenter _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // A cost center group lookup through the reporting entity API.
        builder.inject(
            context.injectOperation("779,5037/14/4", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    reportingEntityApi().lookupCostCenterGroup(
                        (CostCenterGroupRef) args.readBeamable(CostCenterGroupRef.class)
                    ),
                    (CostCenterGroup _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // Reads a ConsolidationReportingEntityRef and returns the consolidation reporting entity.
        builder.inject(
            context.injectOperation("779,5037/14/5", in -> {
                ArgsReader args = (ArgsReader) in;
                return CallResult.of(
                    reportingEntityApi().lookupConsolidationReportingEntity(
                        (ConsolidationReportingEntityRef) args.readBeamable(ConsolidationReportingEntityRef.class)
                    ),
                    (ConsolidationReportingEntity _result, ReturnValueWriter out) -> out.writeBeamable(_result)
                );
            })
        );
        // promiseOfAll combines the collected registration promises into the single promise
        // returned to the caller.
        return promiseOfAll(builder.build());
    }

}
