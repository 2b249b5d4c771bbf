/*
 * Resolves names and internal references from an Excel report template into model objects, and
 * gathers what the parser reports while it reads the sheet. The parser feeds it through
 * reportingCellContentDetected, handleNameCommand and handleException. These fill the cell-content
 * map, the name-to-cell map and the exception list. doFinalization then walks every collected cell
 * content and lets it write into the placeholder map given to the constructor. getIdentifiable and
 * getValueHolder do the lookups and cache both successes and failures per key, so a name used in
 * many cells is searched once. ExcelExceptions raised while filtering lookups by context go into
 * the same exception list, which getExceptions exposes read-only.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.excel.reporting.items.AbstractExcelReportingNameCommand;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingCellContent;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingValueHolderContainer;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.PositionType;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelCellReference;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base {@link ExcelReportingParser.Handler} implementation that resolves objects with the
 * {@link NameManager}, collects the detected cell contents and named references and
 * records the exceptions that occur while parsing.
 *
 * Subclasses may override {@link #doFinalization()} according to their needs.
 */
public abstract class AbstractParserHandler implements ExcelReportingValueContext, ExcelReportingParser.Handler {

    /**
     * Used as a regular expression by String.split; the character class matches a literal pipe,
     * which would otherwise be the alternation operator, so "Cash|Bank" splits into the two names
     * "Cash" and "Bank".
     */
    private static final String VALUE_SEPARATOR = "[|]";
    /**
     * Caps how many ambiguous matches are itemised in the NameNotUniqueException message; the
     * remaining matches are summarised as a count.
     */
    private static final int MAX_LISTED_MATCHES = 10;

    /**
     * Keeps parse problems in arrival order, both from the parser via handleException and from
     * context filtering in getIdentifiable; duplicates are kept.
     */
    private final List<ExcelException> exceptions = new ArrayList<>();

    /**
     * Holds one content per cell: a second content reported for the same cell replaces the first.
     */
    private final Map<ExcelReportingValueContext.ItemKey, ExcelReportingCellContent> cellContents = new HashMap<>();
    /**
     * Maps a name declared by a name command to its cell reference; handleNameCommand keeps the
     * first declaration and rejects any later one with the same name.
     */
    private final Map<String, ExcelCellReference> namedReferences = new HashMap<>();

    /**
     * Successful lookups; entries are never removed, so a resolved object stays fixed for the
     * lifetime of this handler.
     */
    private final HashMap<IdentifiableKey, Identifiable> identifiableCache = new HashMap<>();
    /**
     * Stores the exception thrown for a failed key, so a repeated lookup rethrows that same
     * exception object instead of searching again; only NameNotUniqueException and
     * ObjectNotFoundException are ever stored.
     */
    private final HashMap<IdentifiableKey, Exception> failureCache = new HashMap<>();

    /**
     * Filled by doFinalization; getPlaceholderMap returns this same instance.
     */
    private ExcelReportingPlaceholderMap placeholderMap;

    public AbstractParserHandler(ExcelReportingPlaceholderMap placeholderMap) {
        this.placeholderMap = placeholderMap;
    }

    /**
     * Returns an identifiable which may be specified either by its name or by an internal URL.
     *
     * Name lookups first search with the first search mode of {@link NameManager#searchAll};
     * if nothing is found, the search is repeated with the second mode. Resolved objects as well
     * as lookup failures are cached per name, type, qualifiers and context.
     *
     * If more than one match is found or a callback is given, the callback may pick the entry;
     * otherwise a {@link NameNotUniqueException} listing the matches is thrown.
     *
     * @param name the name of the object to return
     * @param type the expected object type
     * @param qualifiers additional identifying name qualifiers
     * @param callback optional callback choosing among the found entries
     * @param context the context used to filter positions and accounts, if any
     *
     * @return the resolved object
     *
     * @throws NameNotUniqueException if the name matches more than one object
     * @throws ObjectNotFoundException if no matching object is found
     */
    @Override
    @SuppressWarnings({ "unchecked" })
    public final <T extends ManagedNameIdentifiable> Identifiable getIdentifiable(
            final String name, final Class type, final String[] qualifiers,
            @Nullable final AccountValueAccessBridge.NameManagerFinderCallBack<T> callback,
            @Nullable final String context
    ) throws NameNotUniqueException, ObjectNotFoundException {
        {
            // Internal URLs bypass both caches and the name search; they are resolved by object ID
            // on every call.
            if (InternalURL.startsWithCalnoLioProtocol(name)) {
                return resolveInternalReference(name, type);
            }

            // The key copies the qualifiers, so a caller that changes its array afterwards does
            // not alter a cached entry.
            final IdentifiableKey key = new IdentifiableKey(name, type, qualifiers, context);


            if (identifiableCache.containsKey(key)) {
                return identifiableCache.get(key);

            } else if (failureCache.containsKey(key)) {
                // A cached failure is rethrown as the same instance; since only these two types
                // are stored, a hit in the failure cache always ends in a throw.
                final Exception failureCause = failureCache.get(key);
                if (failureCause instanceof NameNotUniqueException) {
                    throw (NameNotUniqueException)failureCause;
                }
                if (failureCause instanceof ObjectNotFoundException) {
                    throw (ObjectNotFoundException)failureCause;
                }
            }

            // The second search mode runs only if the first finds nothing at all; if the first
            // finds matches that the context filter later discards, no second search is made.
            Iterator<T> names = NameManager.searchAll(name, type, qualifiers, true);

            if (!names.hasNext()) {
                names = NameManager.searchAll(name, type, qualifiers, false);
            }

            // Stays empty if filtering throws, so a filter error is recorded and then ends as an
            // ObjectNotFoundException below.
            Set<T> validNames = new HashSet<>();

            try {
                // With a non-null context only Position and Account objects valid for it survive;
                // objects of any other type are dropped.
                validNames = filterIdentifiables(names, context);

            } catch (ExcelException e) {
                recordException(e);
            }

            // For value holder lookups, a name shared by accounts and other holders resolves to
            // the non-accounts. For example, one Account "Cash" and one Position "Cash" leave just
            // the Position, which then counts as a single hit.
            if (ValueHolder.class.isAssignableFrom(type)) {
                validNames = preferAccountEntries(validNames);
            }

            // The not-found exception is cached, so later calls with the same key fail at once
            // without searching.
            if (validNames.isEmpty()) {
                // no names found
                final ObjectNotFoundException exception = new ObjectNotFoundException(
                        (Data) buildNotFoundMessage(type, Text.safeValueOf(name))
                );
                failureCache.put(key, exception);
                throw exception;

            } else if (validNames.size() > 1 || callback != null) {
                // more than one hit, use either the callback or the standard procedure
                if (callback != null) {
                    // The callback runs whenever one is given, even for a single hit, and its
                    // choice is returned without caching. A null choice falls through to the
                    // NameNotUniqueException below, even when only one entry was found.
                    final T element = callback.validateEntries(
                            validNames.iterator(),
                            buildNotFoundMessage(type, Text.safeValueOf(name))
                    );
                    if (element != null) return element;
                }

                final UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
                builder.append(
                        UIText.textDE("Es wurden %1 %2 mit dem Namen '%3' gefunden!")
                                .param("%1", validNames.size())
                                .param("%2", describeTypeName(type))
                                .param("%3", Name.safeValueOf(name))
                                .build()
                );
                int num = 0;
                // Lists at most MAX_LISTED_MATCHES entries in HashSet iteration order, which is
                // unspecified; num counts the listed lines.
                for (final Iterator<T> i = validNames.iterator(); i.hasNext() && num < MAX_LISTED_MATCHES; num++) {
                    final ManagedNameIdentifiable managedNameIdentifiable = i.next();
                    builder.append("\n - ").append(
                            UITextBlock.textDE("%1 '%2' im Arbeitsbereich '%3'")
                                    .param("%1", describeIdentifiableType(managedNameIdentifiable))
                                    .param("%2", managedNameIdentifiable.getNameData())
                                    .param("%3", describeContext(managedNameIdentifiable))
                                    .build()
                    );
                }
                // For example, with 13 matches 10 lines are listed, followed by one line reporting
                // the remaining 3.
                if (validNames.size() > MAX_LISTED_MATCHES) {
                    builder.append("\n ... ").append(
                            UITextBlock.textDE("%1 weitere").param("%1", validNames.size() - MAX_LISTED_MATCHES).build()
                    );
                }

                final NameNotUniqueException exception = new NameNotUniqueException(builder.toUITextBlock());
                // The key does not include the callback, so a later call for the same key rethrows
                // this cached exception even if it passes a callback.
                failureCache.put(key, exception);
                throw exception;

            } else {
                // only one hit
                final Identifiable identifiable = validNames.iterator().next();
                // Only unique hits reached without a callback are cached.
                identifiableCache.put(key, identifiable);
                return identifiable;
            }

        }
    }

    @Override
    public final List<ExcelReportingValueHolderContainer> getValueHolder(
            final String pName,
            final String[] pQualifier,
            @Nullable final String pActiveContext
    ) throws ObjectNotFoundException, NameNotUniqueException, MalformedURLException {

        // split drops trailing empty strings, so "Cash|" yields the single name "Cash", while
        // "A||B" yields an empty middle name that is looked up like any other.
        final String[] nameEntries = pName.split(VALUE_SEPARATOR);
        final List<ExcelReportingValueHolderContainer> holders = new ArrayList<ExcelReportingValueHolderContainer>(nameEntries.length);

        for (final String entry : nameEntries) {
            // Each entry is resolved independently and without a callback; the first failing entry
            // aborts the whole call, and the holders resolved before it are discarded.
            final ValueHolder valueHolder = (ValueHolder)getIdentifiable(entry, ValueHolder.class, pQualifier, null, pActiveContext);
            // The container keeps the entry text next to the resolved holder, so each holder can
            // be matched to the name that produced it.
            holders.add(new ExcelReportingValueHolderContainer(valueHolder, entry));
        }

        return holders;
    }

    @Override
    public final void reportingCellContentDetected(final ExcelReportingCellContent pContent) {
        // Keyed by the content's own cell, so getCellContent finds it again only through an equal
        // ItemKey built from that cell.
        cellContents.put(new ItemKey(pContent.getCell()), pContent);
    }

    @Override
    public final void handleException(final ExcelException pException) {
        recordException(pException);
    }

    public final ExcelReportingPlaceholderMap getPlaceholderMap() {
        return placeholderMap;
    }

    @Override
    public final ExcelReportingCellContent getCellContent(final ExcelCell pCell) {
        // Builds a fresh ItemKey and relies on ItemKey equality to match the key stored by
        // reportingCellContentDetected; it returns null for a cell without detected content.
        return cellContents.get(new ExcelReportingValueContext.ItemKey(pCell));
    }

    @Override
    public final void handleNameCommand(final AbstractExcelReportingNameCommand pNameCommand) throws ExcelException {
        try {
            // Names must be unique per handler: a repeated name raises an ExcelException located
            // at the repeating command's cell, and the first mapping is kept.
            if (namedReferences.containsKey(pNameCommand.getName())) {
                throw ExcelUtil.buildException(
                        pNameCommand.getCell(),
                        UIText.textDE("Der Name '%1' wird bereits verwendet!")
                                .param("%1", Text.safeValueOf(pNameCommand.getName()))
                                .build()
                );

            } else {
                namedReferences.put(pNameCommand.getName(), pNameCommand.getCellReference());
            }

        } catch (ExcelException ex) {
            // unwrapException rethrows the ExcelException unchanged, so the caller receives the
            // same exception object.
            throw unwrapException(ex);
        }
    }

    @Override
    public ExcelCellReference getNamedReference(final String pName) {
        return namedReferences.get(pName);
    }

    @Override
    public void doFinalization() throws ExcelException {
        // prepare placeholder map
        for (final ExcelReportingCellContent content : getAllCellContents()) {
            // Each content writes into the shared map with this handler as context, so it can read
            // other contents and named references. The order follows the HashMap and is
            // unspecified.
            content.fillPlaceholderMap(this, placeholderMap);
        }
    }

    ExcelReportingCellContent[] getAllCellContents() {
        // Returns a snapshot array, so later changes to the map do not affect an iteration already
        // in progress.
        return cellContents.values().toArray(new ExcelReportingCellContent[cellContents.size()]);
    }

    void recordException(final ExcelException pException) {
        exceptions.add(pException);
    }

    List<ExcelException> getExceptions() {
        // A read-only view that still reflects exceptions recorded after it was obtained.
        return Collections.unmodifiableList(exceptions);
    }

    /**
     * Without a context all found identifiables are returned; with a context only the positions
     * and accounts whose position model is valid for it are kept.
     */
    private <T extends ManagedNameIdentifiable> Set<T> filterIdentifiables(
            Iterator<T> pNameIterator, String pContext
    ) throws ExcelException {
        // Without a context every found object is kept, whatever its type.
        if (pContext == null) {
            return IteratorUtil.buildSet(pNameIterator);

        } else {
            final Set<T> filteredIdentifiables = new HashSet<>();

            while (pNameIterator.hasNext()) {
                final T identifiable = pNameIterator.next();

                // Positions and accounts are each tested by their own position model against the
                // context through the MNEMONIC position type.
                if (identifiable instanceof Position) {
                    if (PositionType.MNEMONIC.isFinancialPositionValid(
                            ((Position) identifiable).getPositionModel(), pContext
                    )) {
                        filteredIdentifiables.add(identifiable);
                    }

                } else if (identifiable instanceof Account) {
                    if (PositionType.MNEMONIC.isFinancialPositionValid(
                            ((Account) identifiable).getPositionModel(), pContext
                    )) {
                        filteredIdentifiables.add(identifiable);
                    }
                }
            }

            return filteredIdentifiables;
        }
    }

    @NotNull
    private UIText buildNotFoundMessage(Class pType, @NotNull Data pName) {
        // Types are compared by exact class, so a subclass of, for example, DisplayCurrency gets
        // the generic message. Only the OrganisationElementReference branch also accepts subtypes.
        if (DisplayCurrency.class.equals(pType)) {
            return UIText.textDE("Es wurde keine Währung mit dem Namen '%1' gefunden!").param("%1", pName).build();

        } else if (CurrencyConversion.class.equals(pType)) {
            return UIText.textDE("Es wurde keine Wechselkurstabelle mit dem namen '%1' gefunden!").param("%1", pName).build();

        } else if (TimeLevel.class.equals(pType)) {
            return UIText.textDE("Es wurde keine Datenebene mit dem Namen '%1' gefunden!").param("%1", pName).build();

        } else if (ValuationLevelDelta.class.equals(pType)) {
            return UIText.textDE("Es wurde keine Bewertungsebene mit dem Namen '%1' gefunden!").param("%1", pName).build();

        } else if (ValueHolder.class.equals(pType)) {
            return UIText.textDE("Es wurde weder ein Konto noch eine Position mit dem Namen '%1' gefunden!")
                    .param("%1", pName).build();

        } else if (OrganisationElement.class.equals(pType)) {
            return UIText.textDE("Es wurde kein Organisationselement mit dem Namen '%1' gefunden!")
                    .param("%1", pName).build();

        } else if (OrganisationElementReference.class.isAssignableFrom(pType)) {
            return UIText.textDE("Es wurde keine Referenz oder Organisationsgruppe mit dem Namen '%1' gefunden!")
                    .param("%1", pName).build();

        } else {

            return UIText.textDE("Es wurde kein Objekt mit dem Namen '%1' gefunden!")
                    .param("%1", pName).build();
        }
    }

    @NotNull
    private UIText describeTypeName(Class<? extends Identifiable> type) {
        // Matches exact classes and yields the plural label used in the count sentence, for
        // example "3 Datenebenen"; unmatched types get the generic plural.
        if (type.equals(DisplayCurrency.class)) {
            return UIText.DE("Anzeigewährungen");

        } else if (type.equals(TransactionCurrency.class)) {
            return UIText.DE("Transaktionswährungen");

        } else if (type.equals(CurrencyConversion.class)) {
            return UIText.DE("Wechselkurstabellen");

        } else if (type.equals(TimeLevel.class)) {
            return UIText.DE("Datenebenen");

        } else if (type.equals(ValuationLevelDelta.class)) {
            return UIText.DE("Bewertungsebenen");

        } else if (type.equals(ValueHolder.class)) {
            return UIText.DE("Konten/Positionen");

        } else if (type.equals(OrganisationElement.class)) {
            return UIText.DE("Organisationselemente");

        } else if (type.equals(FinancialValueHolder.class)) {
            return UIText.DE("Buchungskreiseinheit");

        } else if (type.equals(TransactionType.class)) {
            return UIText.DE("Bewegungsarten");

        } else {
            return UIText.DE("Objekte");
        }
    }

    @NotNull
    private UIText describeIdentifiableType(Identifiable identifiable) {
        // The first matching branch wins, and Account is tested before the position types. A
        // calculated position takes its label from the container created by its calculation
        // delegate.
        if (identifiable instanceof Account) {
            return UIText.DE("Konto");

        } else if (identifiable instanceof CalculatedPosition) {
            return ((CalculatedPosition)identifiable).getCalculationDelegate().createContainer().getDisplayName();

        } else if (identifiable instanceof FinancialPosition) {
            return UIText.DE("Position");

        } else if (identifiable instanceof FinancialValueHolder) {
            return UIText.DE("Organisationselement");

        } else if (identifiable instanceof ValuationLevelDelta) {
            return UIText.DE("Bewertungsebene");

        } else if (identifiable instanceof TimeLevel) {
            return UIText.DE("Datenebene");

        } else if (identifiable instanceof DisplayCurrency) {
            return UIText.DE("Währung");

        } else if (identifiable instanceof CurrencyConversion) {
            return UIText.DE("Wechselkurstabelle");

        } else if (identifiable instanceof TransactionType) {
            return UIText.DE("Bewegungsart");

        } else {
            return UIText.DE("Objekt");
        }
    }

    /**
     * Splits the result into accounts and everything else and returns one side: the non-accounts
     * if there are any, otherwise the accounts. The final branch is reached only for an empty
     * input.
     */
    private <T> Set<T> preferAccountEntries(Set<T> pResult) {
        final Set<T> accounts = new HashSet<>();
        final Set<T> others = new HashSet<>();

        for (T item : pResult) {
            if (item instanceof Account) {
                accounts.add(item);

            } else {
                others.add(item);
            }
        }

        if (!others.isEmpty()) {
            // if any other identifiables are found, choose them
            return others;

        } else if (!accounts.isEmpty()) {
            // if no other identifiables but one or more accounts are found, choose them
            return accounts;

        } else {
            // just return the original result if no further distinction can be made
            return pResult;
        }
    }

    @NotNull
    private Data describeContext(Identifiable pIdentifiable) {
        // An account is described through recursion on its parent position, so it shows that
        // position's model name.
        if (pIdentifiable instanceof Account) {
            return describeContext(((Account)pIdentifiable).getParentPosition());

        } else if (pIdentifiable instanceof Position) {
            return ((Position)pIdentifiable).getPositionModel().getNameData();

        } else if (pIdentifiable instanceof AccountingAreaElement) {
            return UIText.DE("Buchungskreise");

        } else if (pIdentifiable instanceof ConsolidationAreaElement) {
            return UIText.DE("Konzerne");

        } else if (pIdentifiable instanceof FinancialValueHolder) {
            return UIText.DE("Organisationselemente");

        } else if (pIdentifiable instanceof ValuationLevelDelta) {
            return UIText.DE("Bewertungsebenen");

        } else if (pIdentifiable instanceof TimeLevel) {
            return UIText.DE("Datenebenen");

        } else if (pIdentifiable instanceof DisplayCurrency || pIdentifiable instanceof CurrencyConversion) {
            return UIText.DE("Währungsumrechnung");

        } else if (pIdentifiable instanceof TransactionType) {
            return UIText.DE("Bewegungsarten");

        } else {
            return UIText.DE("Unbekannt");
        }
    }

    private Identifiable resolveInternalReference(final String pName, final Class pType) throws ObjectNotFoundException {
        try {
            // A malformed reference raises MalformedURLException and an unknown ID raises
            // IdentifiableNotFoundException; the catch below wraps both into
            // ObjectNotFoundException.
            final long objectID = InternalURL.tryParseInternalReference(pName).getObjectID();
            final Identifiable identifiable = IdentifiableManager.current().getIdentifiable(objectID);

            // isInstance accepts subtypes of the requested type, so a request for ValueHolder
            // accepts any of its implementations.
            if (pType.isInstance(identifiable)) {
                return identifiable;

            } else {
                throw new ObjectNotFoundException(
                        UIText.textDE("Das Objekt '%1' hat nicht den erwarteten Typ: %2!")
                                .param("%1", identifiable.getNameData())
                                .param("%2", describeTypeName(pType))
                                .build()
                );
            }

        } catch (MalformedURLException | IdentifiableNotFoundException e) {
            throw new ObjectNotFoundException(e);
        }
    }

    /** Rethrows the exception unchanged, without the caller declaring it. */
    private static RuntimeException unwrapException(ExcelException pException) {
        // Never returns normally. The RuntimeException return type lets callers write "throw
        // unwrapException(...)", so the compiler treats the statement as ending the method.
        throw AbstractParserHandler.<RuntimeException>rethrow(pException);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable throwable) throws E {
        // The cast is unchecked and erased at runtime, so the original throwable is thrown as-is
        // while the compiler treats it as the inferred unchecked type.
        throw (E) throwable;
    }

    /**
     * Cache key for getIdentifiable. Two keys are equal only when name, expected type, qualifiers
     * and context all match, and null is allowed for each part.
     */
    private static class IdentifiableKey {

        private String name;

        private Class type;

        private String[] qualifiers;

        private String context;

        public IdentifiableKey(
                final String pName,
                final Class pType,
                final String[] pQualifiers,
                @Nullable final String pContext
        ) {
            name = pName;
            type = pType;
            qualifiers = pQualifiers == null ? null : Arrays.copyOf(pQualifiers, pQualifiers.length);
            context = pContext;
        }

        @Override
        public boolean equals(@Nullable final Object pO) {
            if (this == pO) return true;
            if (pO == null || getClass() != pO.getClass()) return false;

            IdentifiableKey that = (IdentifiableKey)pO;

            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (type != null ? !type.equals(that.type) : that.type != null) return false;
            // Arrays.equals compares qualifiers element by element and treats two null arrays as
            // equal.
            if (!Arrays.equals(qualifiers, that.qualifiers)) return false;

            return Util.equals(that.context, context);
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (type != null ? type.hashCode() : 0);
            // Qualifiers go through Util.hashCode rather than the array's identity hash, alongside
            // the equality check above.
            result = 31 * result + Util.hashCode(qualifiers);
            return 31 * result + (context == null ? 0 : context.hashCode());
        }
    }
}
