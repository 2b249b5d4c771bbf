/*
 * Turns one organisation element's workspace value holders into XML "Entry" elements, one per
 * month, and attaches each to a parent element looked up in the shared elements map.
 * exportValueHolders must be called first, because it sets the organisation container and display
 * currency that the other methods read. For each holder, it picks the financial value holders and
 * legal entity partners to use, then reads ValueArrays through AccountValueAccessBridge for each
 * transaction type or transaction group. Sub-ledger currency bookable accounts also add their
 * negated values into per-account carried-forward wrappers. After the holder loop, those wrappers
 * are written as retained entries and then cleared.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exports the individual balance table values (including the relevant start values)
 */
final class ValueExporter {
    /**
     * Parent elements keyed by financial position model, organisation element and month; every
     * entry this class builds is added as a child of one of them.
     */
    private final Map<LNTDXMLKey, LNElement> elements;
    /**
     * Time level the values are read on, unless the actual time level is also used for an account;
     * it also decides whether an account is booked at all.
     */
    private final TimeLevel timeLevel;
    /**
     * Set on each exportValueHolders call and read by appendEntry, exportStartValues,
     * exportTransactionType and collectBookedHolders, so none of these work before that call.
     */
    private OrganisationElementContainer organisationContainer;

    /**
     * Taken from the organisation container; its object ID goes into each value key and its
     * decimal digits scale every exported value.
     */
    private DisplayCurrency displayCurrency;
    /**
     * Carried-forward totals keyed by the object ID of a general ledger carried-forward account,
     * so several sub-ledger accounts that share one such account add into a single wrapper; it is
     * emptied at the end of each exportValueHolders call that filled it.
     */
    private final Map<Long, GeneralLedgerCarriedForwardAccountWrapper> carriedForwardWrappers = new HashMap<>();

    /**
     * Query legal entity partner; it is the only partner used for holders not marked for export,
     * and it labels every carried-forward entry.
     */
    private final LegalEntityPartnerItem legalEntityPartner;

    /**
     * Told about each appended entry through update().
     */
    private final LNTDExportStatus exportStatus;

    /**
     * Only stores its arguments and fetches the query legal entity partner; organisation-dependent
     * state is filled later by exportValueHolders.
     */
    public ValueExporter(TimeLevel timeLevel, Map<LNTDXMLKey, LNElement> elements, LNTDExportStatus exportStatus) {
        this.timeLevel = timeLevel;
        this.elements = elements;
        this.exportStatus = exportStatus;
        // Fetched once here and reused for every holder and carried-forward entry this instance
        // writes.
        legalEntityPartner = SummaRoot.current().getLegalEntityPartnerFacade().getQueryLegalEntityPartner();
    }

    /**
     * Runs one full export pass for an organisation container over every value holder leaf of the
     * workspace container and every month of monthRange, then writes the carried-forward entries
     * collected along the way.
     */
    void exportValueHolders(OrganisationElementContainer organisationContainer, WorkspaceElementContainer workspaceContainer, MonthRange monthRange,
            ValuationLevel valuationLevel) {
        // These two fields must be set before any value is read, because exportHolder and
        // appendEntry depend on them.
        this.organisationContainer = organisationContainer;
        this.displayCurrency = organisationContainer.getDisplayCurrency();

        // The cast assumes the organisation element is a FinancialValueHolder; these areas limit
        // which booked profit centers collectBookedHolders finds.
        final Set<FinancialArea> financialAreas = SummaRoot.current().getOrganisationElementFacade().getRelevantFinancialAreas(
                (FinancialValueHolder) organisationContainer.getOrganisationElement());

        for (ValueHolderContainer valueHolderContainer : workspaceContainer.getValueHolderLeafs()) {
            ValueHolder valueHolder = valueHolderContainer.getValueHolder();

            // Holders marked for export may use the partners chosen by ValueExporterUtil, while
            // other holders use only the query partner; exportHolder later intersects this set
            // with the partners actually in use.
            final Set<LegalEntityPartnerItem> legalEntityPartners = valueHolderContainer.isExport()
                    ? ValueExporterUtil.getLegalEntityPartners(organisationContainer.isExportWithLegalEntityPartners())
                    : Collections.singleton(legalEntityPartner);

            List<FinancialValueHolder> financialValueHolders = new ArrayList<>();
            // Stays true for value holders that are not accounts, so for them
            // shouldUseUpdatedValue is decided only by the other conditions.
            boolean useActualTimeLevel = true;
            if (valueHolder instanceof Account) {
                Account account = (Account) valueHolder;

                // Collects the distinct time levels of the journals holding booked values for this
                // account.
                final Set<TimeLevel> bookedTimeLevels = IteratorUtil.buildSet(new IteratorUtil.UnwrapIterator<TimeLevel, Journal>(
                        LNValueStorage.current().getBookedDimensionUsage().getBookedValuesJournals(account)) {
                    @Override
                    public TimeLevel unwrap(Journal item) {
                        return item.getTimeLevel();
                    }
                });

                // check if holder is booked on actual time level
                useActualTimeLevel = account.isCurrencyDelta() && bookedTimeLevels.contains(SummaRoot.current().getTimeLevelModel().getActualTimeLevel());

                // check if holder is booked on current time level or if holder uses an
                // actual time level
                final boolean bookedOnTimeLevel = bookedTimeLevels.contains(timeLevel);
                // An account is skipped only when it is neither booked on this time level nor
                // flagged to use the actual time level; for example, a currency delta account
                // booked only on the actual level is still exported.
                if (!bookedOnTimeLevel && !useActualTimeLevel) {
                    continue;
                }

                // At profit center level, only profit center references booked for the account are
                // exported; otherwise the values are read once against the organisation element
                // itself.
                if (organisationContainer.isExportOnProfitCenterLevel()) {
                    financialValueHolders.addAll(collectBookedHolders(account, useActualTimeLevel, bookedOnTimeLevel, financialAreas));
                } else {
                    financialValueHolders.add((FinancialValueHolder) organisationContainer.getOrganisationElement());
                }
            } else {
                // Non-account holders carry no booking information here, so they are exported for
                // every financial value holder of the organisation container.
                financialValueHolders.addAll(organisationContainer.getFinancialValueHolders());
            }

            // The same holder is exported once per financial value holder, and each pass reads its
            // values with that holder's object ID as the consolidatable.
            for (FinancialValueHolder financialValueHolder : financialValueHolders) {
                exportHolder(monthRange, valueHolder, valueHolderContainer.getIndividualName(), workspaceContainer.getMnemonic(),
                        workspaceContainer.getFinancialPositionModel(), financialValueHolder, valuationLevel,
                        valueHolderContainer.isExport(), timeLevel, useActualTimeLevel, legalEntityPartners);
            }
        }

        // Carried-forward entries are written only after every leaf has added its values, so each
        // wrapper holds the full total across all contributing accounts.
        if (!carriedForwardWrappers.isEmpty()) {
            final Month[] months = monthRange.toArray();
            // Built once and given a new month on each pass before the lookup, so each month's
            // entries go under that month's parent element.
            final LNTDXMLKey carriedForwardKey = new LNTDXMLKey().setFinancialPositionModel(workspaceContainer.getFinancialPositionModel())
                    .setOrganisationElement(organisationContainer.getOrganisationElement());

            // Carried-forward entries always use the organisation element, never a profit center
            // reference, so appendEntry writes an empty profit center name unless export is on
            // profit center level.
            final FinancialValueHolder financialValueHolder = (FinancialValueHolder) organisationContainer.getOrganisationElement();
            for (Month month : months) {
                final LNElement parent = elements.get(carriedForwardKey.setMonth(month));
                exportCarriedForward(parent, financialValueHolder, month);
            }
            // Clearing keeps totals from one exportValueHolders call out of the next call on this
            // instance.
            carriedForwardWrappers.clear();
        }
    }

    /**
     * Returns the profit center references to export an account for: the union of profit centers
     * booked on the actual level and on the current level, each only when its flag is set, then
     * reduced to the references that are financial value holders of the current organisation
     * element.
     */
    @NotNull
    private Set<? extends FinancialValueHolder> collectBookedHolders(Account account, boolean useActualTimeLevel, boolean bookedOnTimeLevel,
            Set<FinancialArea> financialAreas) {
        final ActualTimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();

        // A set, so a profit center booked on both levels, or in several areas, is counted once.
        Set<ProfitCenter> profitCenters = new HashSet<>();
        if (useActualTimeLevel) {
            for (FinancialArea financialArea : financialAreas) {
                profitCenters.addAll(account.getBookedProfitCenters(actualTimeLevel, financialArea));
            }
        }

        if (bookedOnTimeLevel) {
            for (FinancialArea financialArea : financialAreas) {
                profitCenters.addAll(account.getBookedProfitCenters(timeLevel, financialArea));
            }
        }

        // keep only references that belong to the financial value holders of the current organisation element
        final List<FinancialValueHolder> eligibleHolders = organisationContainer.getFinancialValueHolders();
        // Each profit center can yield several references; a reference is kept only if the
        // organisation container lists it, and the result set removes duplicates.
        return profitCenters.stream()
                .distinct()
                .flatMap(it -> it.getReferences().stream())
                .filter(eligibleHolders::contains)
                .collect(Collectors.toSet());
    }

    /**
     * Writes one retained entry per wrapper whose change or end value for the month is non-zero,
     * so months with nothing carried forward add no entries.
     */
    private void exportCarriedForward(LNElement parent, FinancialValueHolder financialValueHolder, Month month) {
        for (GeneralLedgerCarriedForwardAccountWrapper wrapper : carriedForwardWrappers.values()) {
            final long incValue = wrapper.getIncValue(month);
            final long endValue = wrapper.getEndValue(month);

            if (incValue != 0 || endValue != 0) {
                final BookableAccount generalLedgerCarriedForwardAccount = wrapper.getGeneralLedgerCarriedForwardAccount();

                final String mnemonic = generalLedgerCarriedForwardAccount.getPositionModel().getMnemonic();
                final TransactionType generalLedgerCarriedForwardAccountTransactionType = generalLedgerCarriedForwardAccount
                        .getGeneralLedgerCarriedForwardAccountTransactionType();
                // The transaction type is optional; without one the entry is labelled with
                // Name.NIL.
                NameData transactionTypeName = generalLedgerCarriedForwardAccountTransactionType == null ? (NameData) Name.NIL : generalLedgerCarriedForwardAccountTransactionType.getNameData();

                appendEntry(parent, generalLedgerCarriedForwardAccount, null, mnemonic, financialValueHolder
                        , transactionTypeName,
                        legalEntityPartner.getNameData(),
                        incValue, endValue, true);
            }
        }
    }

    /**
     * Builds one Entry with account, profitCenter, transactionType, legalEntityPartner and value
     * children, appends it to parent, and reports progress; carriedForward becomes the account's
     * "retained" attribute.
     */
    private void appendEntry(LNElement parent, ValueHolder valueHolder, @Nullable String individualValueHolderName, String mnemonic,
            FinancialValueHolder financialValueHolder, NameData transactionType, NameData partner, long incValue, long endValue, boolean carriedForward) {

        final LNElement entry = new LNElement("Entry");

        final LNElement account = new LNElement("account");
        // A non-empty individual name wins; a null or empty one falls back to the holder's global
        // name.
        account.setAttribute("name", XMLUtil.toString(StringUtil.isEmpty(individualValueHolderName)
                ? valueHolder.getNameData().getGlobalName().stringValue()
                : individualValueHolderName));

        account.setAttribute("accountType", XMLUtil.toString(mnemonic));
        account.setAttribute("retained", XMLUtil.toString(carriedForward));
        entry.addChild(account);

        final LNElement profitCenter = new LNElement("profitCenter");
        // The profit center name is filled only at profit center level; otherwise the attribute is
        // an empty string.
        profitCenter.setAttribute("name", XMLUtil.toString(organisationContainer.isExportOnProfitCenterLevel()
                ? financialValueHolder.getNameData().getGlobalName().stringValue()
                : ""));
        entry.addChild(profitCenter);

        final LNElement transact = new LNElement("transactionType");
        transact.setAttribute("name", XMLUtil.toString(transactionType.getGlobalName().stringValue()));
        entry.addChild(transact);

        final LNElement legalEntity = new LNElement("legalEntityPartner");
        legalEntity.setAttribute("name", XMLUtil.toString(partner.getGlobalName().stringValue()));
        entry.addChild(legalEntity);

        final LNElement value = new LNElement("value");
        // Stored values are longs; AccountUtil turns them into doubles using the holder's account
        // type and the display currency's decimal digits.
        value.setAttribute("incAndDecValue", XMLUtil.toString(AccountUtil.toDoubleValue(incValue, valueHolder.getAccountType(), displayCurrency.getDecimalDigits())));
        value.setAttribute("endValue", XMLUtil.toString(AccountUtil.toDoubleValue(endValue, valueHolder.getAccountType(), displayCurrency.getDecimalDigits())));
        entry.addChild(value);

        parent.addChild(entry);

        exportStatus.update();
    }

    /**
     * Maps a month to the financial-year-to-date period of the given holder's financial area;
     * organisation groups always start their year in month 1, and the other three reference kinds
     * read the first month from their target area.
     */
    private Period getFinancialYearToDate(Month month, FinancialValueHolder financialValueHolder) {
        int accountingPeriodFirstMonth;
        if (financialValueHolder instanceof OrganisationGroup) {
            accountingPeriodFirstMonth = 1;
        } else if (financialValueHolder instanceof ProfitCenterReference) {
            accountingPeriodFirstMonth = ((ProfitCenterReference) financialValueHolder).getTarget().getFinancialArea().getFirstMonthOfFinancialYear();
        } else if (financialValueHolder instanceof BusinessUnitGroupReference) {
            accountingPeriodFirstMonth = ((BusinessUnitGroupReference) financialValueHolder).getTargetFinancialArea().getFirstMonthOfFinancialYear();
        } else if (financialValueHolder instanceof BusinessUnitGroupIndividual) {
            accountingPeriodFirstMonth = ((BusinessUnitGroupIndividual) financialValueHolder).getTargetFinancialArea().getFirstMonthOfFinancialYear();
        } else {
            // Any other holder type fails here with the class name, rather than guessing a year
            // start.
            throw new ClassCastException(financialValueHolder.getClass().getName());
        }
        return LisaTimeUtil.calcFinancialYearToDateRange(month, accountingPeriodFirstMonth);
    }

    /**
     * Reads start values (value kind 21) per month over the financial year to date, for the
     * transaction types in parameterHolder, and writes them as entries with a change of 0.
     */
    private void exportStartValues(MonthRange monthRange, ValueHolder valueHolder, String individualValueHolderName, String mnemonic,
            FinancialPositionModel financialPositionModel, FinancialValueHolder financialValueHolder, NameData label, NameData legalEntityPartner,
            boolean exportDetail, AccountValueKey.ParameterHolder parameterHolder) {

        // Read once for the whole month range; the key is built from whatever transaction type
        // OIDs the caller set last.
        final ValueArray values = AccountValueAccessBridge.getValue(AccountValueKey.create(parameterHolder));

        final Month[] months = monthRange.toArray();
        final LNTDXMLKey valueKey = new LNTDXMLKey().setFinancialPositionModel(financialPositionModel)
                .setOrganisationElement(organisationContainer.getOrganisationElement());

        for (Month month : months) {
            final long startValue = values.getValue(getFinancialYearToDate(month, financialValueHolder), (byte) 21);

            // Runs for every month, even when no detail entry is written and when the start value
            // is 0, so carried-forward totals include holders that are not exported in detail.
            accumulateCarriedForward(valueHolder, 0, startValue, month);

            // Entries are written only for holders marked for export with a non-zero start value.
            if (exportDetail && startValue != 0) {
                final LNElement parent = elements.get(valueKey.setMonth(month));
                appendEntry(parent, valueHolder, individualValueHolderName, mnemonic, financialValueHolder, label, legalEntityPartner, 0, startValue,
                        false);
            }

        }
    }

    /**
     * Reads and writes values for one holder and one financial value holder, looping over legal
     * entity partners and then transaction types; parameterHolder is reused, and its partner and
     * transaction type OIDs are overwritten before every read.
     */
    private void exportHolder(MonthRange monthRange, ValueHolder valueHolder, String individualValueHolderName, String mnemonic,
            FinancialPositionModel financialPositionModel, FinancialValueHolder financialValueHolder, ValuationLevel valuationLevel,
            boolean exportDetail, TimeLevel timeLevel, boolean useActualTimeLevel, Set<LegalEntityPartnerItem> legalEntityPartners) {
        final AccountValueKey.ParameterHolder parameterHolder = new AccountValueKey.ParameterHolder();
        parameterHolder.setValueHolderOID(valueHolder.getObjectID());
        parameterHolder.setValuationLevelOID(valuationLevel.getObjectID());
        parameterHolder.setTimeLevelOID(timeLevel.getObjectID());
        // The all-transaction-currencies placeholder is used, so values are not split by
        // transaction currency.
        parameterHolder.setTransactionCurrencyOID(SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder().getObjectID());
        parameterHolder.setDisplayCurrencyOID(displayCurrency.getObjectID());
        parameterHolder.setConsolidatableOID(financialValueHolder.getObjectID());

        final TransactionCategory transactionCategory = ValueExporterUtil.getTransactionCategory(valueHolder);
        final Set<TransactionType> transactionTypes = ValueExporterUtil.getTransactionTypes(valueHolder);

        // Detail export uses the partners actually booked for this holder on the time level, while
        // non-detail export uses only the query partner; both are then narrowed to the partners
        // allowed by the caller.
        final Set<LegalEntityPartnerItem> legalEntityPartnerItems = exportDetail
                ? ValueExporterUtil.getBookedLegalEntityPartners(valueHolder, timeLevel, financialValueHolder)
                : new HashSet<>(Arrays.asList(legalEntityPartner));
        legalEntityPartnerItems.retainAll(legalEntityPartners);

        for (LegalEntityPartnerItem partner : legalEntityPartnerItems) {
            parameterHolder.setLegalEntityPartnerValueProviderOID(partner.getObjectID());
            if (!transactionTypes.isEmpty()) {

                final Set<TransactionGroup> transactionGroups = new HashSet<>();
                for (TransactionType type : transactionTypes) {
                    // Query transaction types get no entries of their own and add no group for
                    // start values.
                    if (type.isQueryTransactionType()) {
                        continue;
                    }

                    // Default types, and types without a group, fall back to the category's
                    // default group when a category exists; otherwise they add nothing, but their
                    // own values are still exported below.
                    if (type.isDefaultTransactionType() || type.getTransactionGroup() == null) {
                        if (transactionCategory != null) {
                            transactionGroups.add(transactionCategory.getDefaultTransactionGroup());
                        }
                    } else {
                        transactionGroups.add(type.getTransactionGroup());
                    }

                    // One read per transaction type, so each type gets its own entries.
                    parameterHolder.setTransactionTypeOIDs(new long[] { type.getObjectID() });
                    exportTransactionType(monthRange, valueHolder, individualValueHolderName, mnemonic, financialPositionModel, financialValueHolder,
                            type,
                            partner,
                            exportDetail, useActualTimeLevel, parameterHolder);
                }

                // export start values if applicable
                final AccountType accountType = valueHolder.getAccountType();
                assert accountType != null : "snh: valueHolderAccountType is null.";
                // Start values are exported only for account value type 2, once per distinct
                // transaction group, reading across all of that group's transaction type OIDs
                // together.
                if (accountType.getValueType() == 2) {
                    for (TransactionGroup group : transactionGroups) {
                        parameterHolder.setTransactionTypeOIDs(group.getTransactionTypeOIDs());
                        // The label names the transaction group, so start-value entries can be
                        // told apart from the per-type entries.
                        NameData label = (NameData) UIName.nameDE("Startwert von '%1'").param("%1", group.getNameData()).build().translateToName();
                        exportStartValues(monthRange, valueHolder, individualValueHolderName, mnemonic, financialPositionModel, financialValueHolder,
                                label,
                                partner.getNameData(), exportDetail, parameterHolder);

                    }
                }
            } else {
                // export the whole balance without division of specific transaction
                // types
                parameterHolder.setTransactionTypeOIDs(new long[] { -9999 });
                // A null transaction type gives these entries the Name.NIL label.
                exportTransactionType(monthRange, valueHolder, individualValueHolderName, mnemonic, financialPositionModel, financialValueHolder, null,
                        partner, exportDetail, useActualTimeLevel, parameterHolder);
            }
        }
    }

    /**
     * Writes the monthly change and end value for one transaction type (or for the whole balance
     * when it is null), and feeds every month into the carried-forward totals through
     * computeEndValue.
     */
    private void exportTransactionType(MonthRange monthRange, ValueHolder valueHolder, String individualValueHolderName, String mnemonic,
            FinancialPositionModel financialPositionModel, FinancialValueHolder financialValueHolder,
            @Nullable TransactionType transactionType, LegalEntityPartnerItem legalEntityPartner, boolean exportDetail, boolean useActualTimeLevel,
            AccountValueKey.ParameterHolder parameterHolder) {

        // The version without updates is read once up front; the updated version is fetched per
        // month only when shouldUseUpdatedValue asks for it.
        final ValueArray values = AccountValueAccessBridge.getValue(AccountValueKey.create(parameterHolder), false);
        // Value type 1 sets isAccountPermanent, which changes both the end-value source and
        // whether updated values may be used.
        final boolean isAccountPermanent = valueHolder.getAccountType().getValueType() == 1;
        final LNTDXMLKey valueKey = new LNTDXMLKey().setFinancialPositionModel(financialPositionModel)
                .setOrganisationElement(organisationContainer.getOrganisationElement());

        for (Month month : monthRange) {
            final Period financialYearToDate = getFinancialYearToDate(month, financialValueHolder);

            final boolean shouldUseUpdatedValue = shouldUseUpdatedValue(monthRange, useActualTimeLevel, isAccountPermanent, month, financialYearToDate);

            final ValueArray updatedValues;
            if (shouldUseUpdatedValue) {
                updatedValues = AccountValueAccessBridge.getValue(AccountValueKey.create(parameterHolder), true);
            } else {
                updatedValues = values;
            }

            // Currency saldo accounts without periodic update take value kind 25 for the month;
            // all others take kind 23.
            final long incValue = valueHolder.isCurrencySaldoWithoutPeriodicUpdate()
                    ? updatedValues.getValue(month, (byte) 25)
                    : updatedValues.getValue(month, (byte) 23);

            // Called for every month, before the detail check, so carried-forward totals are
            // updated even when nothing is written.
            final long endValue = computeEndValue(valueHolder, isAccountPermanent, incValue, month, financialYearToDate, updatedValues);

            // A month where both values are 0 writes no entry.
            if (exportDetail && (incValue != 0 || endValue != 0)) {
                final LNElement parent = elements.get(valueKey.setMonth(month));
                final NameData transactionTypeName = transactionType == null ? (NameData) Name.NIL : transactionType.getNameData();
                appendEntry(parent, valueHolder, individualValueHolderName, mnemonic, financialValueHolder, transactionTypeName,
                        legalEntityPartner.getNameData(), incValue, endValue, false);
            }
        }
    }

    private boolean matchesFinancialArea(FinancialArea financialArea) {
        final OrganisationElement organisationElement = organisationContainer.getOrganisationElement();
        if (organisationElement instanceof FinancialUnitGroupReference) {
            return Util.equals(((FinancialUnitGroupReference) organisationElement).getTarget().getFinancialArea(), financialArea);
        } else if (organisationElement instanceof ProfitCenterReference) {
            return Util.equals(((ProfitCenterReference) organisationElement).getTarget().getFinancialArea(), financialArea);
        } else {
            return true;
        }
    }

    /**
     * Currency delta accounts, currency saldo accounts with periodic update, and accounts with
     * value type 1 use kind 23 summed over the financial year to date; every other holder uses
     * kind 25 for the single month. The branch order matters when more than one flag holds.
     */
    private long computeEndValue(ValueHolder holder, boolean isAccountPermanent, long incValue, Month month, Period financialYearToDate,
            ValueArray updatedValues) {
        long endValue;
        if (holder.isCurrencyDelta()) {
            endValue = updatedValues.getValue(financialYearToDate, (byte) 23);
        } else if (holder.isCurrencySaldoWithPeriodicUpdate()) {
            endValue = updatedValues.getValue(financialYearToDate, (byte) 23);
        } else if (isAccountPermanent) {
            endValue = updatedValues.getValue(financialYearToDate, (byte) 23);
        } else {
            endValue = updatedValues.getValue(month, (byte) 25);
        }

        // Every computed end value goes into the carried-forward totals; accumulateCarriedForward
        // decides whether the holder counts.
        accumulateCarriedForward(holder, incValue, endValue, month);
        return endValue;
    }

    /**
     * Only bookable sub-ledger currency accounts count; for those, the negated change and end
     * value are added to the wrapper of their general ledger carried-forward account. Example: a
     * change of 100 and an end value of 250 are passed as -100 and -250.
     */
    private void accumulateCarriedForward(ValueHolder holder, long incValue, long endValue, Month month) {
        if (!(holder instanceof BookableAccount)) {
            return;
        }
        if (!holder.isSubLedger()) {
            return;
        }
        if (!holder.isCurrency()) {
            return;
        }

        final BookableAccount bookableAccount = (BookableAccount) holder;
        final BookableAccount generalLedgerCarriedForwardAccount = bookableAccount.getGeneralLedgerCarriedForwardAccount();
        final long carriedForwardPositionOID = generalLedgerCarriedForwardAccount.getObjectID();

        // A second account with the same carried-forward account adds into the existing wrapper
        // instead of replacing it.
        if (carriedForwardWrappers.containsKey(carriedForwardPositionOID)) {
            carriedForwardWrappers.get(carriedForwardPositionOID).accumulate(month, -1 * incValue, -1 * endValue);
        } else {
            final GeneralLedgerCarriedForwardAccountWrapper wrapper = new GeneralLedgerCarriedForwardAccountWrapper(generalLedgerCarriedForwardAccount);
            wrapper.accumulate(month, -1 * incValue, -1 * endValue);
            carriedForwardWrappers.put(carriedForwardPositionOID, wrapper);
        }
    }

    // Whether the values including the updates of the actual time level are needed for the given month
    private boolean shouldUseUpdatedValue(MonthRange monthRange, boolean useActualTimeLevel, boolean isAccountPermanent, Month currentMonth, Period financialYearToDate) {
        // Each early exit below gives false; updated values are considered only for value type 1
        // accounts that use the actual time level while the export runs on another time level.
        if (!isAccountPermanent) {
            return false;
        }

        if (!useActualTimeLevel) {
            return false;
        }

        if (timeLevel.isActualTimeLevel()) {
            return false;
        }

        // The first month of the range always reads updated values once these conditions hold.
        if (currentMonth.equals(monthRange.getFirstMonth())) {
            return true;
        }

        // For later months, the actual level's usable range must overlap the month's financial
        // year to date.
        if (!SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getUsableMonthRange().intersects(financialYearToDate)) {
            return false;
        }

        // Then the current time level must start after the financial year does; for example, a
        // year starting in month 1 and a time level usable from month 4 gives true.
        return timeLevel.getUsableMonthRange().getFirstMonth().after(financialYearToDate.getFirstMonth());
    }
}
