/*
 * Holds a form block built from two fixed rows, an interest row of double values and a difference
 * row of long values, plus an optional plan start value. The rows are final fields exposed through
 * getters and edited in place, so nothing is added or removed and removeEmptyRows does nothing.
 * checkFor checks the interest row, then the plan start value, then the difference row.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InterestPeriodFormBlockData extends AbstractPeriodFormBlockData {

    private final DefaultDoubleRowData interestData = new DefaultDoubleRowData();
    private final DefaultLongRowData diffRowData = new DefaultLongRowData();

    /**
     * Null until set or after clearPlanStartValue(); checkFor with clearPlanStartValue sets it to
     * 0 rather than null.
     */
    private Long planStartValue;

    public static InterestPeriodFormBlockData createDefault(String title, @Nullable IdentifiableView profitCenter) {
        InterestPeriodFormBlockData data = new InterestPeriodFormBlockData();
        data.setTitle(title);
        data.overwriteProfitCenter(profitCenter);
        return data;
    }

    @NotNull
    @Override
    public Data getTypeName() {
        return UIText.DE("Monatliche Restwert-Verzinsung");
    }

    @Override
    public HelpID getFormHelpIDForAccountingAreaTreeDataNode(FinancialAreaTreeDataNode node) {
        return chooseHelpID(
                HelpID.create("NewConsolidationAccountingAreaInterestPeriodForm"),
                HelpID.create("NewAccountingAreaInterestPeriodForm"),
                node);
    }

    public DefaultDoubleRowData getInterestData() {
        return interestData;
    }

    public DefaultLongRowData getDiffRowData() {
        return diffRowData;
    }

    public Long getPlanStartValue() {
        return planStartValue;
    }

    public void setPlanStartValue(long planStartValue) {
        this.planStartValue = planStartValue;
    }

    public void clearPlanStartValue() {
        planStartValue = null;
    }

    @Override
    public void removeEmptyRows() {
    }

    @Override
    public String getFormBlockClassName() {
        return "com.calnolio.summa.client.sections.journal.formbe.periodform.interest.InterestPeriodFormBlock";
    }

    @Override
    public String getPersistentDataClassName() {
        return "com.calnolio.summa.database.model.businessevent.form.InterestPersistentPeriodFormBlockData";
    }

    @Override
    public Set<FormBlockData.ParameterData> getParameterDataFromRows() {
        // At most two entries, one if both rows' parameter data are equal.
        final Set<ParameterData> rv = new HashSet<>();
        rv.add(interestData.getParameterData());
        rv.add(diffRowData.getParameterData());
        return rv;
    }

    @Override
    public int checkFor(FormValueContext formValueContext, MonthRange fullRange, MonthRange referenceRange, boolean clearProfitCenter, boolean clearPlanStartValue) {
        // 1: nothing changed, 2: something may have changed
        int rv = 1;
        // With clearPlanStartValue set, the result is forced true, so the code becomes 2 even when
        // the interest row reported no change; the difference row can only keep or raise the code.
        boolean result = interestData.checkFor(referenceRange, clearProfitCenter, clearPlanStartValue);
        if(clearPlanStartValue){
            planStartValue = 0l;
            result = true;
        }
        rv = (result || rv != 1) ? 2 : 1;

        result = diffRowData.checkFor(referenceRange, clearProfitCenter, clearPlanStartValue);
        rv = (result || rv != 1) ? 2 : 1;
        return rv;
    }
}
