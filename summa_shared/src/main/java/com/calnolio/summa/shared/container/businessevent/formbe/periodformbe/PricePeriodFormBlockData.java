/*
 * Holds a form block with three fixed parts: a price row and a quantity row of long values, and a
 * separate parameter entry for the result. All three are final fields edited in place through
 * getters, so removeEmptyRows has nothing to do, and getParameterDataFromRows returns all three.
 * checkFor checks both rows against the reference range and, when asked, clears the result's
 * profit center.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class PricePeriodFormBlockData extends AbstractPeriodFormBlockData {

    private final DefaultLongRowData priceRowData = new DefaultLongRowData();
    private final DefaultLongRowData quantityRowData = new DefaultLongRowData();
    /**
     * The result has no row of its own, so checkFor only clears its profit center and applies no
     * reference range check to it.
     */
    private final ParameterData resultData = new ParameterData();

    public static PricePeriodFormBlockData createDefault(String title, @Nullable IdentifiableView profitCenter) {
        final PricePeriodFormBlockData data = new PricePeriodFormBlockData();
        data.setTitle(title);
        data.overwriteProfitCenter(profitCenter);
        return data;
    }

    public PricePeriodFormBlockData(){
    }

    @Override
    public Data getTypeName() {
        return UIText.DE("Menge x Preis");
    }

    @Override
    public HelpID getFormHelpIDForAccountingAreaTreeDataNode(FinancialAreaTreeDataNode node) {
        return chooseHelpID(
                HelpID.create("NewConsolidationAccountingAreaPricePeriodForm"),
                HelpID.create("NewAccountingAreaPricePeriodForm"),
                node);
    }

    @Override
    public String getFormBlockClassName() {
        return "com.calnolio.summa.client.sections.journal.formbe.periodform.price.PricePeriodFormBlock";
    }

    @Override
    public String getPersistentDataClassName() {
        return "com.calnolio.summa.database.model.businessevent.form.PricePersistentPeriodFormBlockData";
    }

    @Override
    public Set<FormBlockData.ParameterData> getParameterDataFromRows() {
        final Set<ParameterData> rv = new HashSet<>();
        rv.add(priceRowData.getParameterData());
        rv.add(quantityRowData.getParameterData());
        rv.add(resultData);
        return rv;
    }

    @Override
    public int checkFor(FormValueContext formValueContext, MonthRange fullRange, MonthRange referenceRange, boolean clearProfitCenter, boolean clearPlanStartValue) {
        // 1: nothing changed, 2: something may have changed
        int rv = 1;
        // Any true result makes the code 2 and later steps cannot lower it; price false and
        // quantity true give 2.
        boolean result = priceRowData.checkFor(referenceRange, clearProfitCenter, clearPlanStartValue);
        rv = (result || rv != 1) ? 2 : 1;
        result = quantityRowData.checkFor(referenceRange, clearProfitCenter, clearPlanStartValue);
        rv = (result || rv != 1) ? 2 : 1;
        if(clearProfitCenter){
            // The boolean from setProfitCenter counts as a change, so a result profit center that
            // is already empty leaves the code as it was.
            result = resultData.setProfitCenter(null);
            rv = (result || rv != 1) ? 2 : 1;
        }
        return rv;
    }

    @Override
    public void removeEmptyRows() {
    }

    public DefaultLongRowData getPriceRowData() {
        return priceRowData;
    }

    public DefaultLongRowData getQuantityRowData() {
        return quantityRowData;
    }

    public ParameterData getResultData() {
        return resultData;
    }
}
