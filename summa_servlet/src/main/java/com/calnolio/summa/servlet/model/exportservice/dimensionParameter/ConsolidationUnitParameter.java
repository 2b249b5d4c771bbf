/*
 * Describes one tagged consolidation unit for the export, along with the display currencies it has
 * booked values in and the financial areas it belongs to. The constructor passes the unit's id,
 * its name and the GMT value to the base class. It then reads the booked currencies from the
 * current value storage, and derives the area ids from the unit's concrete type. Both results are
 * computed once and then only read through the getters.
 */
package com.calnolio.summa.servlet.model.exportservice.dimensionParameter;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_util.ArrayUtil;

public class ConsolidationUnitParameter extends DimensionParameter {

    /**
     * One entry per booked display currency, in the order the value storage returns them. The
     * getter hands out this same list, so a change made by a caller is seen by this object.
     */
    private final List<DisplayCurrencyParameter> currencyParameters = new ArrayList<DisplayCurrencyParameter>();
    /**
     * Assigned once in the constructor and never null. It is empty when the unit matches none of
     * the types handled below.
     */
    private long[] financialAreaOids;

    public ConsolidationUnitParameter(FinancialValueHolder unit, String gmt) {
        super(unit.getObjectID(), unit.getNameAsString(), gmt);

        {
            // The currencies come from LNValueStorage.current(), so the constructor needs a
            // current value storage when it runs.
            Iterator<DisplayCurrency> displayCurrencyIter = LNValueStorage.current().getBookedDimensionUsage().getAllBookedDisplayCurrencies(unit).iterator();
            while (displayCurrencyIter.hasNext()) {
                DisplayCurrency currency = displayCurrencyIter.next();
                currencyParameters.add(createCurrencyParameter(currency));
            }
        }
        {
            financialAreaOids = collectFinancialAreaOids(unit);
        }
    }

    public List<DisplayCurrencyParameter> getCurrencyParameters() {
        return currencyParameters;
    }

    public long[] getFinancialAreaOIDs() {
        return financialAreaOids;
    }

    /**
     * Copies only the id, name and decimal digits of the currency. The attribute name is left null
     * by DisplayCurrencyParameter.
     */
    private DisplayCurrencyParameter createCurrencyParameter(DisplayCurrency currency) {
        return new DisplayCurrencyParameter(currency.getObjectID(),
                                            currency.getNameAsString(),
                                            currency.getDecimalDigits());
    }

    // resolves the financial areas the given unit refers to
    private long[] collectFinancialAreaOids(FinancialValueHolder unit) {
        // Stays empty when the unit is none of the types checked below.
        long[] rslt = new long[0];

        // The branches are tested in order and the first matching type wins. The four reference
        // types each give exactly one id, either from their target area or from the area of their
        // target unit.
        if (unit instanceof FinancialUnitGroupReference) {
            rslt = new long[] { ((FinancialUnitGroupReference)unit).getTargetFinancialArea().getObjectID() };
        } else if (unit instanceof FinancialUnitGroupIndividual) {
            rslt = new long[] { ((FinancialUnitGroupIndividual)unit).getTargetFinancialArea().getObjectID() };
        } else if (unit instanceof FinancialAreaReference) {
            rslt = new long[] { ((FinancialAreaReference)unit).getTarget().getObjectID() };
        } else if (unit instanceof FinancialUnitReference) {
            rslt = new long[] { ((FinancialUnitReference)unit).getTarget().getFinancialArea().getObjectID() };
        } else if (unit instanceof OrganisationGroup) {
            Iterator<FinancialArea> financialAreaIter =
            ((OrganisationGroup)unit).getAllRelatedFinancialAreas();
            // A group can reach the same area along several paths. The set keeps each id once, so
            // the result has no duplicates but also no defined order.
            Set<Long> aSet = new HashSet<Long>();
            while (financialAreaIter.hasNext()) {
                FinancialArea area = financialAreaIter.next();
                aSet.add(area.getObjectID());
            }
            // The boxed ids are turned into the primitive long[] that the field holds.
            Long[] oids = aSet.toArray(new Long[aSet.size()]);
            rslt = ArrayUtil.convertToPrimitive(oids);
        }

        return rslt;
    }
}
