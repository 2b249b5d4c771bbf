/*
 * Currency support for an organisation element that keeps its own set of display currencies with
 * partial value storing, plus a default transaction currency. All currency-conversion queries
 * throw `UnsupportedOperationException` with one fixed message. The stored set is built by the
 * constructors (from one currency, a collection, a template or XML). It is written by
 * `getXMLElement` and read back by `loadStoredDisplayCurrencies` as child elements carrying an
 * oid. It is changed through `setOptionallyStoredDisplayCurrencies`, which reports the difference
 * to `LNValueStorage` as a change action. The default transaction currency falls back to the value
 * parent's when the stored one is the default marker.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.currencysupport;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.accountvalue.changeactions.ModifyStoredDisplayCurrenciesChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ValueCachingActivatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.CustomDefaultTransactionCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.persistent.collections.PersistentLinkedHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OptionallyStoredDisplayCurrencySupport extends CustomDefaultTransactionCurrencySupport implements DefaultObjectGraphMember {

    /**
     * This element name and the oid attribute name below are shared by writing and loading, so
     * they must stay identical for saved XML to load.
     */
    private static final String OPTIONALLY_STORED_DISPLAY_CURRENCY = "optionallyStoredDisplayCurrency";

    private static final String OID_ATTRIBUTE = "oid";

    /**
     * Message shared by every conversion query this class refuses.
     */
    private static String unsupportedMessage =
            "snh: no currency conversions for consolidations group!";

    /**
     * Insertion-ordered, so XML output and tree nodes follow the order in which currencies were
     * added.
     */
    private PersistentSet<DisplayCurrency> storedDisplayCurrencies;

    public <T extends ValueCachingActivatable & OrganisationElement> OptionallyStoredDisplayCurrencySupport(@NotNull T owner,
                                                                                                            @Nullable TransactionCurrency defaultTransactionCurrency,
                                                                                                            @NotNull DisplayCurrency optionallyStoredDisplayCurrency) {
        // Wraps the single currency in a one-element collection and delegates.
        this(owner, defaultTransactionCurrency, Collections.singleton(optionallyStoredDisplayCurrency));
    }

    public <T extends ValueCachingActivatable & OrganisationElement> OptionallyStoredDisplayCurrencySupport(@NotNull T owner,
                                                                                                            @Nullable TransactionCurrency defaultTransactionCurrency,
                                                                                                            @NotNull Collection<DisplayCurrency> optionallyStoredDisplayCurrencies) {
        // Only a user-defined transaction currency is kept; null or any other currency is replaced
        // by the currency facade's default transaction currency.
        super(owner,
                (defaultTransactionCurrency != null && defaultTransactionCurrency.isUserDefinedTransactionCurrency())
                        ? defaultTransactionCurrency
                        : SummaRoot.current().getCurrencyFacade().getDefaultTransactionCurrency()
        );
        this.storedDisplayCurrencies = new PersistentLinkedHashSet<>();
        // Copies into a fresh set, so later changes here do not touch the caller's collection;
        // duplicates collapse.
        this.storedDisplayCurrencies.addAll(optionallyStoredDisplayCurrencies);
    }

    public <T extends ValueCachingActivatable & OrganisationElement> OptionallyStoredDisplayCurrencySupport(
            @NotNull T newOwner, @NotNull OptionallyStoredDisplayCurrencySupport optionallyStoredDisplayCurrencySupportTemplate) {
        // Uses the template's internal (unresolved) default currency, so a template holding the
        // default marker still resolves through the new owner's parent.
        this(
                newOwner,
                optionallyStoredDisplayCurrencySupportTemplate.getInternalDefaultTransactionCurrency(),
                optionallyStoredDisplayCurrencySupportTemplate.getOptionallyStoredDisplayCurrencies()
        );
    }

    public OptionallyStoredDisplayCurrencySupport(FinancialValueHolder owner, LNElement xmlLNElement) {
        // The superclass reads its own state from the XML first; the stored currencies are then
        // loaded from the same element.
        super(owner, xmlLNElement);

        storedDisplayCurrencies = new PersistentLinkedHashSet<>();
        loadStoredDisplayCurrencies(xmlLNElement);
    }

    @Override
    @NotNull
    public Set<DisplayCurrency> getAllActiveDisplayCurrencies() {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    @NotNull
    public Set<DisplayCurrency> getDisplayCurrenciesIncludingInactiveCurrencyConversions(
            @NotNull TransactionCurrency transactionCurrency) {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    @NotNull
    public Set<DisplayCurrency> getDisplayCurrenciesExcludingInactiveCurrencyConversions(
            @NotNull TransactionCurrency transactionCurrency) {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    @NotNull
    public Set<CurrencyConversion> getActiveCurrencyConversionsBySource(
            @NotNull TransactionCurrency transactionCurrency) {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    @NotNull
    public Set<CurrencyConversion> getActiveCurrencyConversionsByTarget(
            @NotNull DisplayCurrency displayCurrency) {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    @NotNull
    public List<CurrencyConversion> getInactiveCurrencyConversions() {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    @NotNull
    public List<CurrencyConversion> getActiveCurrencyConversions() {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    public CurrencyConversion getActiveCurrencyConversion(@NotNull TransactionCurrency source,
                                                          @NotNull DisplayCurrency target) {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    @NotNull
    public Set<TransactionCurrency> getAllActiveTransactionCurrencies() {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    public void setDefaultTransactionCurrency(@NotNull TransactionCurrency defaultTxCurrency) {
        super.setDefaultTransactionCurrency(defaultTxCurrency);
        // `fillKillingVetoes` includes the default transaction currency, so the owner is told its
        // vetoes changed; the cast requires the owner to be a `KillingVetoer`.
        getOwner().scheduleModelEditEvent();
        ((KillingVetoer) getOwner()).fireVetoerModified();
    }

    @Override
    @NotNull
    public TransactionCurrency getDefaultTransactionCurrency() {
        // If the internal value is the default marker, the answer comes from the value parent's
        // currency support, which may recurse further up.
        final TransactionCurrency defaultTxCurrency = getInternalDefaultTransactionCurrency();

        try {
            if (defaultTxCurrency.isDefaultTransactionCurrency()) {
                return getOwner().getValueParent().getCurrencySupport().getDefaultTransactionCurrency();
            } else {
                return defaultTxCurrency;
            }
        } catch (UnsupportedOperationException ex) {
            // An `UnsupportedOperationException` from the parent's support is rethrown unchanged.
            throw wrapUnsupported(ex);
        }
    }

    @Override
    public boolean isPartialValueStoringActivatedFor(DisplayCurrency displayCurrency) {
        try {
            // True only when the owner has partial value caching activated and the currency is in
            // the stored set.
            if (!this.getOwner().isPartialValueCachingActivated()) {
                return false;
            }
            if (!this.storedDisplayCurrencies.contains(displayCurrency)) {
                return false;
            }
            return true;
        } catch (UnsupportedOperationException ex) {
            throw wrapUnsupported(ex);
        }
    }

    @Override
    public boolean existPartialValueStoring() {
        return getOwner().isPartialValueCachingActivated();
    }

    public void fillKillingVetoes(KillingVetoableSet vetoes) {
        // Every stored display currency and the internal default transaction currency are added as
        // vetoes.
        for (DisplayCurrency displayCurrency : storedDisplayCurrencies) {
            vetoes.add(displayCurrency);
        }

        vetoes.add(getInternalDefaultTransactionCurrency());
    }

    @SuppressWarnings("all")
    public List<DisplayCurrencyTreeDataNode> getOptionallyStoredDisplayCurrencyTreeDataNodes() {
        // The list follows the stored set's insertion order.
        return (List) storedDisplayCurrencies.stream()
                .map(DisplayCurrency::createIdentifiableView)
                .collect(Collectors.toList());
    }

    public Set<DisplayCurrency> getOptionallyStoredDisplayCurrencies() {
        // This is a read-only view; changes must go through `setOptionallyStoredDisplayCurrencies`
        // so the change action is issued.
        return Collections.unmodifiableSet(storedDisplayCurrencies);
    }

    @Override
    @NotNull
    public ValueCachingActivatable getOwner() {
        return (ValueCachingActivatable) super.getOwner();
    }

    @SuppressWarnings("unused")
    public void setOptionallyStoredDisplayCurrencies(Collection<DisplayCurrency> optionallyStoredDisplayCurrencies) {
        // separate removed and added currencies
        final Set<DisplayCurrency> removedStoredCurrencies = new UnifiedSet<>();
        final Set<DisplayCurrency> addedStoredCurrencies = new UnifiedSet<>();
        // While copying the new collection into a set, `peek` records each currency not yet
        // stored. For example, if the stored set is {EUR, USD} and the new set is {USD, CHF}, the
        // added set becomes {CHF}.
        Set<DisplayCurrency> currentStoredDisplayCurrencies = optionallyStoredDisplayCurrencies.stream()
                .peek(idc -> {
                    if (!this.storedDisplayCurrencies.contains(idc)) {
                        addedStoredCurrencies.add(idc);
                    }
                }).collect(Collectors.toSet());
        // Continuing the example, EUR is stored but not requested, so the removed set becomes
        // {EUR}.
        this.storedDisplayCurrencies.forEach(idc -> {
            if (!currentStoredDisplayCurrencies.contains(idc)) {
                removedStoredCurrencies.add(idc);
            }
        });
        // `addAll` returns true only if at least one currency was actually added.
        final boolean addingSuccessful = storedDisplayCurrencies.addAll(addedStoredCurrencies);

        // if currencies were removed or added, create a new change action and execute it
        if (!(removedStoredCurrencies.isEmpty() && !addingSuccessful)) {
            LNValueStorage.current().accountValueChange(
                    new ModifyStoredDisplayCurrenciesChangeAction(
                            getOwner(), removedStoredCurrencies,
                            addedStoredCurrencies));
        }
        // remove the removed currencies from the set
        storedDisplayCurrencies.removeAll(removedStoredCurrencies);
    }

    @Override
    public LNElement getXMLElement(String localName) {
        final LNElement superElement = super.getXMLElement(localName);
        // Appends one child per stored currency, in set order, after the content the superclass
        // wrote.
        for (DisplayCurrency storedDisplayCurrency : storedDisplayCurrencies) {
            final LNElement storedDisplayCurrencyElement = new LNElement(OPTIONALLY_STORED_DISPLAY_CURRENCY);
            storedDisplayCurrencyElement.setAttribute(OID_ATTRIBUTE, XMLUtil.toString(storedDisplayCurrency.getObjectID()));

            superElement.addChild(storedDisplayCurrencyElement);
        }

        return superElement;
    }

    private void loadStoredDisplayCurrencies(LNElement xmlLNElement) {
        // Each matching child's oid is looked up; currencies that can no longer be found are
        // logged and left out of the loaded set.
        for (LNElement displayCurrencyXML : (List<LNElement>) (List) xmlLNElement.getChildren(OPTIONALLY_STORED_DISPLAY_CURRENCY)) {
            final long oid = XMLUtil.getLong(displayCurrencyXML, OID_ATTRIBUTE);
            try {
                final DisplayCurrency displayCurrency = (DisplayCurrency) IdentifiableManager.current().getIdentifiable(oid);
                this.storedDisplayCurrencies.add(displayCurrency);
            } catch (IdentifiableNotFoundException ex) {
                // references to currencies that no longer exist are skipped
                Logger.info((Data) Text.valueOf("Legacy: Silently removed display currency with "
                        + "oid [" + oid + "] from optionallyStoredDisplayCurrencies."));
            }
        }
    }

    /**
     * Returns the same exception unchanged for the caller to rethrow.
     */
    private static UnsupportedOperationException wrapUnsupported(UnsupportedOperationException ex) {
        return ex;
    }
}
