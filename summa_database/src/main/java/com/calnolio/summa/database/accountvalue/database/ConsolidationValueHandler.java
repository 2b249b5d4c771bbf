/*
 * Routes the storing and reading of account values for consolidatable holders to one of two
 * stateless handlers, chosen by the holder's consolidation workspace type. Storing first writes
 * the value through the handler for the context's value holder. Then, depending on the aggregate
 * types in the context, it recurses up into the value parent or down into leaf organisation
 * element references, switching the context's consolidatable before each recursive call and
 * setting it back afterwards. Reading either asks the value holder handler directly when caching
 * applies, or builds the value from children or from a reference's target. Callers share one
 * mutable context and one mutable key, so each switch of holder, value source group or booking
 * valuation level type is undone before the method returns.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import java.util.Iterator;
import java.util.List;

import ln.imdb.Revision;

/**
 * ValueHandler for values related to GroupReferences, Elements and ConsolidationUnitStornoReferences (the last one is resolved and never returned).
 * For Consolidation Unit Workspace, it starts backward aggregation (steps into parent), if the current ConsolidationUnit is not quoted in.
 */
abstract class ConsolidationValueHandler implements StoringValueHandler, ValueReader {

    /**
     * Neither handler has fields, so one shared instance of each serves every call.
     */
    private static final ConsolidationValueHandler accountingAreaHandler = new AccountingAreaValueHandler();
    private static final ConsolidationValueHandler organisationElementHandler = new OrganisationElementValueHandler();


    /**
     * Returns the handler matching the consolidation workspace type of the holder.
     */
    static ConsolidationValueHandler getHandler(FinancialValueHolder holder) {
        ConsolidatableWorkspaceType consolidatableWorkspaceType =
                ConsolidatableElementServerUtil.getConsolidatableWorkspaceType(holder);
        // With assertions disabled a null type reaches the switch, and switching on a null enum
        // throws NullPointerException.
        assert consolidatableWorkspaceType != null : "snh: consolidatableWorkspaceType is null";
        // ACCOUNTING_AREA_WORKSPACE and CONSOLIDATION_AREA_WORKSPACE share one handler,
        // ORGANISATION_ELEMENT_WORKSPACE gets the other, and any other type throws.
        switch (consolidatableWorkspaceType) {
            case ACCOUNTING_AREA_WORKSPACE:
            case CONSOLIDATION_AREA_WORKSPACE:
                return accountingAreaHandler;
            case ORGANISATION_ELEMENT_WORKSPACE:
                return organisationElementHandler;
            default:
                // The holder's class name is guarded for null so that building the message cannot
                // itself fail.
                throw new IllegalArgumentException("snh: financial value holder not supported: " + (holder != null ? holder.getClass().getSimpleName() : null));
        }
    }


    /**
     * AccountingArea, ConsolidationArea and their children.
     */
    private static class AccountingAreaValueHandler extends ConsolidationValueHandler {

        /**
         * StoringValueHandler
         */
        @Override
        public void storeAccountValueUpdate(ValueStoreContext context, InnerAccountValueUpdate update,
                                            PersistentValueUpdater2 updater) {
            FinancialValueHolder consolidatable = context.getConsolidatable();
            ValueHolder valueHolder = context.getValueHolder();

            // The value is stored for the current holder itself first, whatever aggregate types
            // are set, before any parent or child propagation.
            ValueHolderValueHandler valueHolderHandler = ValueHolderValueHandler.forValueHolder(valueHolder);
            valueHolderHandler.storeAccountValueUpdate(context, update, updater);

            // Both aggregate types can be set together, in which case one update goes up to the
            // parent and also down to the leaf references.
            if (context.containsAggregateType(StoringValueHandler.AggregateType.CONSOLIDATABLE)) {
                // backward example:
                // level AccountingArea -> store also in the parent level ConsolidationArea
                if (consolidatable.getValueParent() != null) {
                    // Recursion climbs one level per call, and getHandler is asked again because
                    // the parent may belong to another workspace type; the context is put back so
                    // the hierarchy step below still sees the original holder.
                    context.setConsolidatable(consolidatable.getValueParent());
                    getHandler(context.getConsolidatable()).storeAccountValueUpdate(context, update, updater);
                    context.setConsolidatable(consolidatable);
                }
            }

            if (context.containsAggregateType(StoringValueHandler.AggregateType.CONSOLIDATABLE_HIERARCHY)) {
                // forward example:
                // level ConsolidationArea -> store also OrgElements for this ConsolidationArea
                if (consolidatable instanceof QuoteDependentReferenceTarget) {
                    for (OrganisationElementReference ref : (List<OrganisationElementReference>) ((QuoteDependentReferenceTarget) consolidatable).getReferences()) {
                        Iterator childIterator = ((ChildParentSupportHolder) ref).getChildParentSupport().getChildIterator();
                        // Only references with no children and with no quoted element among
                        // themselves and their parents receive the update; references that have
                        // children or are quoted are skipped.
                        if (!childIterator.hasNext() && !QuoteSupport.fetchQuotedParentIncludingItself(ref).isPresent()) {
                            // leaf element in CUW -> call CUWHandler for the leaf element
                            context.setConsolidatable(ref);
                            // The leaf reference is normally handled by the organisation element
                            // handler, which may walk back up the value parents from there.
                            getHandler(context.getConsolidatable()).storeAccountValueUpdate(context, update, updater);
                            context.setConsolidatable(consolidatable);
                        }
                    }
                }
            }
        }


        /**
         * ValueReader
         */
        @Override
        public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision atRevision) {
            // With caching on, the stored value is read directly; otherwise the value is built on
            // the fly from the storage value of each value child, read with the key pointed at
            // that child.
            if (AccountValueUtils.isValueCachingEnabled(key.getFinancialValueHolder(), key.getDisplayCurrency())) {
                ValueHolder valueHolder = key.getValueHolder();
                ValueHolderValueHandler valueHolderHandler = ValueHolderValueHandler.forValueHolder(valueHolder);
                return valueHolderHandler.getValue(key, storage, atRevision);
            } else {
                FinancialValueHolder holder = key.getFinancialValueHolder();
                // With no value children the loop does not run and the empty array is returned.
                TechnicalValueArray value = TechnicalValueArray.getEmptyArray();
                Iterator childIterator = holder.getValueChildren();

                while (childIterator.hasNext()) {
                    key.setFinancialValueHolder((FinancialValueHolder) childIterator.next());
                    value = value.sum(storage.getValue(atRevision, key));
                }

                // The key belongs to the caller, so the holder is restored after the loop left it
                // on the last child.
                key.setFinancialValueHolder(holder);
                return value;
            }
        }

    }


    /**
     * Organisation Units, Consolidation Unit Group References, Accounting Areas.
     */
    private static class OrganisationElementValueHandler extends ConsolidationValueHandler {

        /**
         * StoringValueHandler
         */
        @Override
        public void storeAccountValueUpdate(ValueStoreContext context, InnerAccountValueUpdate update,
                                            PersistentValueUpdater2 updater) {
            FinancialValueHolder consolidatable = context.getConsolidatable();

            boolean isConsolidationUnitReference = consolidatable instanceof PersistentConsolidationUnitStornoReference;
            // For storno references the context is marked active for this store, including any
            // parent recursion, and is set to false at the end instead of back to a previous
            // value.
            if (isConsolidationUnitReference) {
                context.setActive(true);
            }

            // A holder whose booking valuation level type does not fit the context's valuation
            // level stores nothing, and it also stops the upward propagation below.
            boolean matchingValuationLevel = matchesValuationLevel(consolidatable, context.getValuationLevel());
            if (matchingValuationLevel) {
                ValueHolderValueHandler single = ValueHolderValueHandler.forValueHolder(context.getValueHolder());
                single.storeAccountValueUpdate(context, update, updater);
            }

            // Upward propagation needs the hierarchy aggregate type, and it stops at
            // QuoteDependentReferenceTarget holders.
            if (matchingValuationLevel &&
                context.containsAggregateType(StoringValueHandler.AggregateType.CONSOLIDATABLE_HIERARCHY) &&
                !(consolidatable instanceof QuoteDependentReferenceTarget)) {
                FinancialValueHolder valueParent = consolidatable.getValueParent();
                if (valueParent != null) {
                    context.setConsolidatable(valueParent);
                    // The handler is chosen again for the parent, which may need the accounting
                    // area handler.
                    getHandler(valueParent).storeAccountValueUpdate(context, update, updater);
                    context.setConsolidatable(consolidatable);
                }
            }

            if (isConsolidationUnitReference) {
                context.setActive(false);
            }
        }

        /**
         * Holders without a booking valuation level type match every valuation level.
         */
        private static boolean matchesValuationLevel(FinancialValueHolder holder, ValuationLevel valuationLevel) {
            // A holder that carries no booking valuation level type has nothing to restrict it.
            if (!(holder instanceof BookingEntryValuationLevelTypeHolder)) {
                return true;
            }
            BookingValuationLevelType bookingValuationLevelType =
                    ((BookingEntryValuationLevelTypeHolder) holder).getBookingValuationLevelType();
            return AccountValueUtils.shouldStoreAtLevel(bookingValuationLevelType, valuationLevel);
        }


        /**
         * ValueReader
         */
        @Override
        public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision atRevision) {
            TechnicalValueArray value;

            FinancialValueHolder holder = key.getFinancialValueHolder();
            // A cacheable key, or caching enabled for the holder and display currency, lets the
            // stored value be read directly; the include and exclude value source groups then
            // adjust it, using only their subsets that apply on the target.
            if (key.isCacheable() || AccountValueUtils.isValueCachingEnabled(holder, key.getDisplayCurrency())) {
                ValueHolder valueHolder = key.getValueHolder();
                ValueHolderValueHandler single = ValueHolderValueHandler.forValueHolder(valueHolder);
                value = single.getValue(key, storage, atRevision);

                ValueSourceGroup excluded = key.getValueSourceGroupToExclude();
                ValueSourceGroup vsgToExclude = excluded.getValueSourceGroupSubsetOnTarget();
                ValueSourceGroup included = key.getValueSourceGroup();
                ValueSourceGroup vsgToInclude = included.getValueSourceGroupSubsetOnTarget();
                if (!vsgToExclude.isEmpty() || !vsgToInclude.isEmpty()) {
                    // Only quoted holders get the correction, and the cast assumes a quoted holder
                    // is an OrganisationElementReference; the key is pointed at its target for the
                    // extra read.
                    if (QuoteSupport.isQuoted(holder)) {
                        key.setFinancialValueHolder(((OrganisationElementReference) holder).getTarget());
                        // An include subset has its value added; only when there is none is the
                        // exclude subset's value subtracted.
                        if (!vsgToInclude.isEmpty()) {
                            assert excluded.isEmpty() :
                                    "absurd situation: valueSourceGroup and valueSourceGroupToExclude are both non empty";
                            key.setValueSourceGroup(vsgToInclude);
                            value = value.sum(ValueHolderValueHandler.forValueHolder(key.getValueHolder()).getValue(key, storage, atRevision));
                        } else if (!vsgToExclude.isEmpty()) {
                            // During the subtracting read the key reads the exclude subset with
                            // its own exclusions cleared, and those exclusions are set back right
                            // after.
                            key.setValueSourceGroup(vsgToExclude);
                            key.setExcludeValueSources(ValueSourceGroup.EMPTY);
                            value = value.sub(ValueHolderValueHandler.forValueHolder(key.getValueHolder()).getValue(key, storage, atRevision));
                            key.setExcludeValueSources(excluded);
                        }
                        // The include group and the holder are restored on both branches, so the
                        // caller's key leaves unchanged.
                        key.setValueSourceGroup(included);
                        key.setFinancialValueHolder(holder);
                    }
                }

            } else if (holder instanceof OrganisationElementReference) {
                // Retrograde consolidation unit group references are summed from their children,
                // as are holders that are not references at all.
                if (holder instanceof ConsolidationUnitGroupReference &&
                    RetrogradeServerUtil.isRetrogradeElement((ConsolidationUnitGroupReference) holder)) {
                    // CUGRRetrograde. Forward aggregation. sum from children.
                    value = sumChildValues(key, storage, atRevision, holder);
                } else {
                    // For ConsolidationUnit References, redirect request to the related OrganisationElement
                    key.setFinancialValueHolder(((OrganisationElementReference) holder).getTarget());

                    // The caller's booking valuation level type is saved so that the reference's
                    // own type can be used while its target is read; it is put back at the end.
                    BookingValuationLevelType backupBookingValuationLevelType = key.getBookingValuationLevelType();
                    if (holder instanceof BookingEntryValuationLevelTypeHolder) {
                        key.setBookingValuationLevelType(
                                ((BookingEntryValuationLevelTypeHolder) holder).getBookingValuationLevelType());
                    }

                    value = storage.getValue(atRevision, key);

                    // Reference Stornos. If it is no value, it does not matter
                    if (holder instanceof ConsolidationUnitStornoReference && !value.isEmpty()) {
                        TechnicalValueArray newValue = new TechnicalValueArray(new long[0], 0);
                        newValue.sum(value);
                        newValue.neg();
                        value = newValue;
                    }

                    // Holder and booking valuation level type are restored so the redirect leaves
                    // no trace on the caller's key.
                    key.setFinancialValueHolder(holder);
                    key.setBookingValuationLevelType(backupBookingValuationLevelType);
                }
            } else {
                // Otherwise sum the values of the children
                value = sumChildValues(key, storage, atRevision, holder);
            }

            return value;
        }

        /**
         * The key is pointed at one value child per read and reset to holder after each read; with
         * no children the empty array is returned and the key is untouched.
         */
        private TechnicalValueArray sumChildValues(MutableValueKey key, LNValueStorage storage,
                                                   Revision atRevision, FinancialValueHolder holder) {
            TechnicalValueArray result = TechnicalValueArray.getEmptyArray();
            Iterator itr = holder.getValueChildren();
            while (itr.hasNext()) {
                key.setFinancialValueHolder((FinancialValueHolder) itr.next());
                result = result.sum(storage.getValue(atRevision, key));
                key.setFinancialValueHolder(holder);
            }
            return result;
        }

    }

}
