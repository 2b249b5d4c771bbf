/*
 * Holds a form block made of two ordered, editable lists of rows: source rows holding long values
 * and percentage rows holding double values. It also holds a factor flag and a decimal-digit count
 * for the factor. createDefault builds a block with one row in each list, and callers then insert,
 * read and remove rows by index. getParameterDataFromRows, checkFor and removeEmptyRows each walk
 * both lists, source rows first. The two class-name getters name the client block and the
 * persistent form of this data.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitReferenceTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class DependentPeriodFormBlockData extends AbstractPeriodFormBlockData {

    /**
     * createDefault sets this to true with 4 digits; a block made with the no-argument constructor
     * starts with false and 0 digits until the setters are called.
     */
    private boolean factorPercentage;
    private int factorDecimalDigits;

    /**
     * Rows are addressed by list index, and the indexOf methods find a row by equals, returning -1
     * when it is absent.
     */
    private final List<DefaultLongRowData> sourceRows = new ArrayList<>();
    private final List<DefaultDoubleRowData> percentageRows = new ArrayList<>();

    public static DependentPeriodFormBlockData createDefault(String title, @Nullable IdentifiableView percentageProfitCenter, @Nullable IdentifiableView profitCenter) {
        final DependentPeriodFormBlockData data = new DependentPeriodFormBlockData();
        data.setFactorPercentage(true);
        data.setFactorDecimalDigits(4);
        data.setTitle(title);

        // set default source and percentage row
        data.addSourceRow(0);
        data.addPercentageRow(0);
        for (DefaultLongRowData sourceRowData : data.sourceRowList()) {
            sourceRowData.setProfitCenter(profitCenter);
        }
        for (DefaultDoubleRowData percentageRowData : data.percentageRowList()) {
            percentageRowData.setProfitCenter(percentageProfitCenter);
        }

        return data;
    }

    public DependentPeriodFormBlockData(){
    }

    @Override
    public Data getTypeName() {
        return UIText.DE("in Abhängigkeit einer anderen Zahl");
    }

    @Override
    public HelpID getFormHelpIDForAccountingAreaTreeDataNode(FinancialAreaTreeDataNode node) {
        return chooseHelpID(
                HelpID.create("NewConsolidationAccountingAreaDependantPeriodForm"),
                HelpID.create("NewAccountingAreaDependantPeriodForm"),
                node);
    }

    public boolean isFactorPercentage() {
        return factorPercentage;
    }

    public void setFactorPercentage(boolean factorPercentage) {
        this.factorPercentage = factorPercentage;
    }

    public int getFactorDecimalDigits() {
        return factorDecimalDigits;
    }

    public void setFactorDecimalDigits(int factorDecimalDigits) {
        this.factorDecimalDigits = factorDecimalDigits;
    }

    public int getSourceRowCount() {
        return sourceRows.size();
    }

    public DefaultLongRowData getSourceRow(int index) {
        return sourceRows.get(index);
    }

    public int indexOfSourceRow(DefaultLongRowData rowData) {
        return sourceRows.indexOf(rowData);
    }

    /**
     * index must lie between 0 and the current count inclusive, or List.add throws
     * IndexOutOfBoundsException; the new row goes before the row formerly at index and is returned
     * so the caller can fill it.
     */
    public DefaultLongRowData addSourceRow(int index) {
        DefaultLongRowData sourceRowData = new DefaultLongRowData(true);
        sourceRows.add(index, sourceRowData);
        return sourceRowData;
    }

    /**
     * Removing may leave the list empty; only removeEmptyRows puts a blank row back.
     */
    public void removeSourceRow(int index) {
        sourceRows.remove(index);
    }

    public int getPercentageRowCount() {
        return percentageRows.size();
    }

    public DefaultDoubleRowData getPercentageRow(int index) {
        return percentageRows.get(index);
    }

    public int indexOfPercentageRow(DefaultDoubleRowData rowData) {
        return percentageRows.indexOf(rowData);
    }

    public DefaultDoubleRowData addPercentageRow(int index) {
        DefaultDoubleRowData percentageRowData = new DefaultDoubleRowData();
        percentageRows.add(index, percentageRowData);
        return percentageRowData;
    }

    public void removePercentageRow(int index) {
        percentageRows.remove(index);
    }

    @Override
    public Set<FormBlockData.ParameterData> getParameterDataFromRows() {
        // A HashSet merges equal entries, so rows with equal parameter data yield one entry, and
        // the result has no order.
        final Set<FormBlockData.ParameterData> rv = new HashSet<>();
        for (DefaultLongRowData parameterRowData : sourceRows) {
            rv.add(parameterRowData.getParameterData());
        }
        for (DefaultDoubleRowData parameterRowData : percentageRows) {
            rv.add(parameterRowData.getParameterData());
        }
        return rv;
    }

    @Override
    public int checkFor(FormValueContext formValueContext, MonthRange fullRange, MonthRange referenceRange, boolean clearProfitCenter, boolean clearPlanStartValue) {
        // 1: nothing changed, 2: something may have changed
        int rv = 1;
        // Once any row reports a change the code stays 2; for row results false, true, false the
        // code goes 1, 2, 2.
        for (DefaultLongRowData parameterRowData : sourceRows) {
            boolean fixedProfitCenter = clearProfitCenter;
            IdentifiableView profitCenter = parameterRowData.getProfitCenter();
            // Source rows narrow the clear request: the profit center is cleared only when it is a
            // FinancialUnitReferenceTreeDataNode whose financial area OID equals the context's, so
            // one from another area or of another type is kept, while percentage rows below get
            // clearProfitCenter unchanged.
            if (clearProfitCenter) {
                fixedProfitCenter = profitCenter instanceof FinancialUnitReferenceTreeDataNode
                        && ((FinancialUnitReferenceTreeDataNode) profitCenter).getFinancialAreaOID()
                            == formValueContext.getFinancialAreaOID();
            }
            boolean result = parameterRowData.checkFor(referenceRange, fixedProfitCenter, clearPlanStartValue);
            rv = (result || rv != 1) ? 2 : 1;
        }
        for (DefaultDoubleRowData parameterRowData : percentageRows) {
            boolean result = parameterRowData.checkFor(referenceRange, clearProfitCenter, clearPlanStartValue);
            rv = (result || rv != 1) ? 2 : 1;
        }
        return rv;
    }

    @Override
    public void removeEmptyRows() {
        // Each list drops rows that report isEmpty and, if nothing is left, gets one new blank
        // row, so both lists hold at least one row afterwards.
        sourceRows.removeIf(DefaultLongRowData::isEmpty);
        if (sourceRows.isEmpty()) {
            addSourceRow(0);
        }
        percentageRows.removeIf(DefaultDoubleRowData::isEmpty);
        if (percentageRows.isEmpty()) {
            addPercentageRow(0);
        }
    }

    @Override
    public String getFormBlockClassName() {
        // Returned as a plain string, so renaming the named class does not update it.
        return "com.calnolio.summa.client.sections.journal.formbe.periodform.dependent.DependentPeriodFormBlock";
    }

    @Override
    public String getPersistentDataClassName() {
        return "com.calnolio.summa.database.model.businessevent.form.DependentPersistentPeriodFormBlockData";
    }

    private List<DefaultLongRowData> sourceRowList(){
        return sourceRows;
    }

    private List<DefaultDoubleRowData> percentageRowList(){
        return percentageRows;
    }
}
