/*
 * Answers a form's questions about its business event from the server side, each time reading
 * afresh from the event or from global models. Time level, financial area and currency getters
 * read their objects on every call, with no caching. getAccountValue builds an AccountValueKey
 * from a value holder, an accounting area, a partner, a valuation level and a time-level choice,
 * then reads the value through AccountValueAccessBridge. getActualAndPlanningPart splits a
 * requested period at the start of the time level's usable months.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

public class FormServerValueContext implements FormValueContext
{
    private FormBusinessEvent businessEvent;

    public FormServerValueContext(FormBusinessEvent businessEvent)
    {
        this.businessEvent = businessEvent;
    }

    public long getTimeLevelOID()
    {
        return businessEvent.getTimeLevel().getObjectID();
    }

    @Override
    public MonthRange getTimeLevelMonthRange()
    {
        return businessEvent.getTimeLevel().getUsableMonthRange();
    }

    /**
     * Read from the global time level model, not from the business event; getAccountValue uses it
     * when currentTimeLevel is true.
     */
    public long getActualTimeLevelOID()
    {
        return SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getObjectID();
    }

    public FinancialAreaTreeDataNode getFinancialAreaTreeDataNode()
    {
        return businessEvent.getFinancialArea().createTreeDataNode();
    }

    public Identifiable getAccountingArea()
    {
        return businessEvent.getFinancialArea();
    }

    @Override
    public long getFinancialAreaOID()
    {
        return businessEvent.getFinancialArea().getObjectID();
    }

    @Override
    public int getCurrencyDecimalDigits()
    {
        // Taken from the tree data node view of the event's transaction currency.
        return getTransactionCurrency().getDecimalDigits();
    }

    public TransactionCurrencyTreeDataNode getTransactionCurrency()
    {
        return businessEvent.getTransactionCurrency().createIdentifiableView();
    }

    public boolean invertValues(IdentifiableView valueHolder)
    {
        // The view is resolved again by its object ID, and the cast means the object must be a
        // ValueHolder, or a ClassCastException follows.
        return AccountValueAccessBridge.hasInvertedValues((ValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueHolder.getObjectID()));
    }

    public ValueArray getAccountValue(ValueHolder valueHolder, Identifiable accountingArea, LegalEntityPartner lep, ValuationLevel level, boolean currentTimeLevel)
    {
        // fixed partner OID used when no partner is given
        long lepOid = (lep == null) ? 4203L : lep.getObjectID();
        // A null accounting area falls back to the event's financial area.
        Identifiable consolidatable = (accountingArea == null) ? getAccountingArea() : accountingArea;
        // The display currency follows the event's transaction currency, while the transaction
        // currency OID in the key stays fixed below.
        DisplayCurrency displayCurrency = businessEvent.getTransactionCurrency().getDisplayCurrency();
        AccountValueKey.ParameterHolder parameterHolder = new AccountValueKey.ParameterHolder();
        parameterHolder.setValueHolderOID(valueHolder.getObjectID());
        parameterHolder.setConsolidatableOID(consolidatable.getObjectID());
        // true reads the global actual time level; false reads the event's own time level.
        parameterHolder.setTimeLevelOID(currentTimeLevel ? getActualTimeLevelOID() : getTimeLevelOID());
        parameterHolder.setValuationLevelOID(level.getObjectID());
        // fixed transaction currency OID
        parameterHolder.setTransactionCurrencyOID(1355L);
        parameterHolder.setDisplayCurrencyOID(displayCurrency.getObjectID());
        parameterHolder.setLegalEntityPartnerValueProviderOID(lepOid);
        // The key always carries exactly this one transaction type OID.
        parameterHolder.setTransactionTypeOIDs(new long[]{-9999L});
        AccountValueKey key = AccountValueKey.create(parameterHolder);

        return AccountValueAccessBridge.getValue(key);
    }

    public MonthRange[] getActualAndPlanningPart(Period inputRange)
    {
        MonthRange entireRange = getTimeLevelMonthRange();
        // The planning part is the overlap of the input with the usable month range. The cast
        // expects the intersection to be a MonthRange.
        MonthRange planningRange = (MonthRange) entireRange.getInterSection(inputRange);
        // The actual part runs from the input's first month up to the month before the planning
        // part starts. For example, an input of Jan–Dec with usable months Apr–Dec gives an actual
        // part of Jan–Mar and a planning part of Apr–Dec.
        MonthRange actualRange = PeriodFactory.createMonthRange(inputRange.getFirstMonth(), planningRange.getFirstMonth().createMonth(-1));
        // Index 0 holds the actual part and index 1 the planning part.
        return new MonthRange[]{actualRange, planningRange};
    }
}
