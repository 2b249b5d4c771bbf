package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.FormatUtil;

import calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.SystemTableType;

import org.jetbrains.annotations.NotNull;

/**
 * Contains the necessary parameters which need to be set before the FSA execution.
 */
public class ExecutionParameter implements Serializable {

    private List<ValueAndCommentContainer> dataLevels;
    private List<ValueAndCommentContainer> adjustmentLevels;
    private List<ValueAndCommentContainer> companies;
    private int fiscalYear;
    private int periodFrom;
    private int periodTo;
    private boolean refreshOpeningBalance;
    private final Usage usage;
    private final byte importType;

    public enum Usage {
        FWH, NO_FWH
    }

    /**
     * Contains a string value and a comment for the string value.
     */
    public static class ValueAndCommentContainer implements Serializable {

        private String value;
        private String comment;

        /**
         * Creates a new value and comment container.
         * @param value The value stored in the container.
         * @param comment The comment associated with the value.
         */
        public ValueAndCommentContainer(String value, String comment){
            setValue(value);
            setComment(comment);
        }

        /**
         * Creates a new value container without a comment.
         * @param value The value stored in the container.
         */
        public ValueAndCommentContainer(String value){
            setValue(value);
        }

        public String getValue() {
            return value;
        }

        public String getComment() {
            return comment;
        }

        public void setValue(String value){
            // Mapping null to "" keeps equals, hashCode and isEmpty free of null checks on the
            // value.
            this.value = value == null ? "" : value;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        /**
         * Determines whether this container is empty.
         * @return True if the container is empty.
         */
        public boolean isEmpty() {
            // A container is empty only when it has no comment and an empty value, so one built
            // with the single-argument constructor and a null or empty value is empty, while an
            // empty value with a comment is not. The value itself is never null because setValue
            // maps null to "".
            return comment == null && value.equals("");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ValueAndCommentContainer that = (ValueAndCommentContainer) o;
            // Equality and the hash code depend on the value alone, so two containers that differ
            // only in their comment are equal and collapse in sets or map keys.
            return this.value.equals(that.value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /**
     * Creates a new {@link ExecutionParameter}.
     *
     * @param dataLevels The list of selected data levels.
     * @param adjustmentLevels The list of selected adjustment levels.
     * @param companies The list of selected companies.
     * @param fiscalYear The selected fiscal year (numeric, e.g. 2013).
     * @param periodFrom The start period.
     * @param periodTo The end period.
     * @param refreshOpeningBalance Whether the opening balance should be retrieved.
     *
     * @param importType importType
     * @param usage Gibt an, ob das FWH mit der zugehörigen Instanz verwendet wird
     */
    public ExecutionParameter(List<ValueAndCommentContainer> dataLevels, List<ValueAndCommentContainer> adjustmentLevels,
                              List<ValueAndCommentContainer> companies, int fiscalYear, int periodFrom, int periodTo, boolean refreshOpeningBalance, byte importType, Usage usage) {
        // The lists are kept by reference, and the getters return them unchanged, so changes made
        // by the caller through either path show up in this instance.
        this.dataLevels = dataLevels;
        this.adjustmentLevels = adjustmentLevels;
        this.companies = companies;
        this.fiscalYear = fiscalYear;
        this.periodFrom = periodFrom;
        this.periodTo = periodTo;
        this.refreshOpeningBalance = refreshOpeningBalance;
        this.importType = importType;
        this.usage = usage;
    }

    /**
     * Creates an empty {@link ExecutionParameter}. All selections are empty and the current year is set as fiscal year.
     */
    public ExecutionParameter() {
        // The defaults select nothing, use period 1 to 1, set no import type (-1) and use FWH.
        // Because of the empty lists, a default instance is never valid.
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), Date.today().getYear(), 1, 1, false, (byte) -1, Usage.FWH);
    }


    /**
     * Creates a new {@link ExecutionParameter}.
     *
     * @param dataLevels The list of selected data levels.
     * @param adjustmentLevels The list of selected adjustment levels.
     * @param companies The list of selected companies.
     * @param fiscalYear The selected fiscal year (numeric, e.g. 2013).
     * @param periodFrom The start period.
     * @param periodTo The end period.
     * @param refreshOpeningBalance Whether the opening balance should be retrieved.
     *
     * @param importType importType
     */
    public ExecutionParameter(List<ValueAndCommentContainer> dataLevels, List<ValueAndCommentContainer> adjustmentLevels,
                              List<ValueAndCommentContainer> companies, int fiscalYear, int periodFrom, int periodTo, boolean refreshOpeningBalance, byte importType
    ) {
        // Usage defaults to FWH when it is not given.
        this(dataLevels, adjustmentLevels, companies, fiscalYear, periodFrom, periodTo, refreshOpeningBalance, importType, Usage.FWH);
    }

    public List<ValueAndCommentContainer> getDataLevelList() {
        return dataLevels;
    }

    public List<ValueAndCommentContainer> getAdjustmentLevelList() {
        return adjustmentLevels;
    }

    public List<ValueAndCommentContainer> getCompanyList() {
        return companies;
    }

    public int getFiscalYear() {
        return fiscalYear;
    }

    public void setFiscalYear(int fiscalYear) {
        this.fiscalYear = fiscalYear;
    }

    /**
     * Gibt die eigentliche zu verwendende Startperiode zurück, also 0 bei Anfangsbestand und der regulären periodFrom bei allem anderem
     * @return Die zu verwendende Startperiode
     */
    public int getExecutionPeriodFrom() {
        if (refreshOpeningBalance)
            return 0;
        else
            return periodFrom;
    }

    public int getPeriodFrom() {
        return periodFrom;
    }

    public void setPeriodFrom(int periodFrom) {
        this.periodFrom = periodFrom;
    }

    public int getPeriodTo() {
        return periodTo;
    }

    public void setPeriodTo(int periodTo) {
        this.periodTo = periodTo;
    }

    public byte getImportType() {
        return importType;
    }

    public Usage getUsage() {
        return usage;
    }

    public String getDateFrom() {

        StringBuilder sb = new StringBuilder();
        sb.append(fiscalYear);
        // Periods above 12 are capped at 12, so fiscal year 2013 with periodFrom 14 yields
        // "2013-12-01". The start day is always the first.
        sb.append("-").append(FormatUtil.fillLeadingZero(Integer.toString(Math.min(periodFrom, 12)), 2));
        sb.append("-").append("01");

        return sb.toString();
    }

    public String getDateTo() {

        StringBuilder sb = new StringBuilder();
        // The end date uses the capped period and that month's last day, so periodTo 15 gives the
        // end of month 12 of the fiscal year.
        Month month = Month.create(fiscalYear, Math.min(periodTo, 12));
        sb.append(fiscalYear);
        sb.append("-").append(FormatUtil.fillLeadingZero(Integer.toString(month.getMonthOfYear()), 2));
        sb.append("-").append(month.getLastDayOfMonth());

        return sb.toString();
    }

    public boolean isRefreshOpeningBalance() {
        return refreshOpeningBalance;
    }

    public void setRefreshOpeningBalance(boolean refreshOpeningBalance) {
        this.refreshOpeningBalance = refreshOpeningBalance;
    }

    /**
     * Gibt an, ob die Instanz mit allen nötigen Informationen gesetzt ist, um valide verwendet werden zu können.
     * In den {@link ExecutionParameter} muss mindestens eine Datenebene, eine Bewertungsebene und ein Buchungskreis gesetzt
     * sowie ein Jahr nach 1800 gewählt sein.
     * @return die Validität der Parameter
     */
    public boolean isValid() {
        // The checks run in this order so that null and empty lists are rejected before get(0) is
        // reached. Only the first entry is tested for emptiness.
        if (dataLevels == null || dataLevels.isEmpty() || CollectionUtil.hasOnlyNullValues(dataLevels) || dataLevels.get(0) == null || dataLevels.get(0).isEmpty()) {
            return false;
        }

        if (adjustmentLevels == null || adjustmentLevels.isEmpty() || CollectionUtil.hasOnlyNullValues(adjustmentLevels) || adjustmentLevels.get(0) == null || adjustmentLevels.get(0).isEmpty()) {
            return false;
        }

        if (companies == null || companies.isEmpty() || CollectionUtil.hasOnlyNullValues(companies) || companies.get(0) == null || companies.get(0).isEmpty()) {
            return false;
        }

        // The year must be greater than 1800, so 1800 itself is invalid.
        if (fiscalYear <= 1800) {
            return false;
        }

        return true;
    }

    /**
     * Gibt die Beschreibung der nicht validen Parameter zurück, was fehlt
     * @return die Beschreibung, was fehlt
     */
    @NotNull
    public UITextBlock getNotValidMessage() {
        UITextBlockGlobalBuilder uiTextBlockBuilder = UITextBlockGlobalBuilder.create();
        uiTextBlockBuilder.append((Data) UIText.DE("Die Konfiguration der Ausführungsparameter ist ungültig:"));

        // These conditions mirror isValid one for one and must be kept in step with it. The header
        // line is always added, even when every check passes.
        if (dataLevels == null || dataLevels.isEmpty() || CollectionUtil.hasOnlyNullValues(dataLevels) || dataLevels.get(0) == null || dataLevels.get(0).isEmpty()) {
            uiTextBlockBuilder.appendLine().append((Data) UIText.DE("Es muss mindestens eine Datenebene gesetzt sein!"));
        }

        if (adjustmentLevels == null || adjustmentLevels.isEmpty() || CollectionUtil.hasOnlyNullValues(adjustmentLevels) || adjustmentLevels.get(0) == null || adjustmentLevels.get(0).isEmpty()) {
            uiTextBlockBuilder.appendLine().append((Data) UIText.DE("Es muss mindestens eine Bewertungsebene gesetzt sein!"));
        }

        if (companies == null || companies.isEmpty() || CollectionUtil.hasOnlyNullValues(companies) || companies.get(0) == null || companies.get(0).isEmpty()) {
            uiTextBlockBuilder.appendLine().append((Data) UIText.DE("Es muss mindestens ein Buchungskreis gesetzt sein!"));
        }

        if (fiscalYear <= 1800) {
            uiTextBlockBuilder.appendLine().append((Data) UIText.DE("Es wurde ein ungültiges Jahr gewählt!"));
        }

        return uiTextBlockBuilder.toUITextBlock();
    }

    /** @return a deep copy of this instance */
    public ExecutionParameter copy() {
        // New containers are built for every entry, so later setValue or setComment calls on the
        // copy leave the original unchanged. All three lists must be non-null here.
        List<ValueAndCommentContainer> newDataLevels = new ArrayList<>();
        List<ValueAndCommentContainer> newAdjustmentLevels = new ArrayList<>();
        List<ValueAndCommentContainer> newCompanies = new ArrayList<>();

        for (ValueAndCommentContainer dataLevel : dataLevels) {
            newDataLevels.add(new ValueAndCommentContainer(dataLevel.getValue(), dataLevel.getComment()));
        }

        for (ValueAndCommentContainer adjustmentLevel : adjustmentLevels) {
            newAdjustmentLevels.add(new ValueAndCommentContainer(adjustmentLevel.getValue(), adjustmentLevel.getComment()));
        }

        for (ValueAndCommentContainer company : companies) {
            newCompanies.add(new ValueAndCommentContainer(company.getValue(), company.getComment()));
        }

        return new ExecutionParameter(newDataLevels, newAdjustmentLevels, newCompanies, getFiscalYear(), getPeriodFrom(),
            getPeriodTo(), isRefreshOpeningBalance(), importType, usage);
    }

    /**
     * Writes the FSA execution parameters into the script environment.
     * @param vars The configurable system variables.
     */
    public void writeData(ConfigurableSystemVariables vars) {
        // The script period start is the execution period, which is 0 when the opening balance is
        // refreshed. The date range still uses the raw periodFrom.
        vars.setFiscalYear(fiscalYear)
            .setPeriodFrom(getExecutionPeriodFrom())
            .setPeriodTo(periodTo)
            .setDateFrom(getDateFrom())
            .setDateTo(getDateTo());

        // The default importType of -1 maps to null, so the script's import type is not set. Any
        // value outside -1 to 4 throws here, after the scalar variables have been written but
        // before any of the three tables are.
        String scriptImportTypeString = getImportTypeString(importType);
        if (scriptImportTypeString != null) {
            vars.setImportType(scriptImportTypeString);
        }
        vars.setFinancialAreaTable(buildTable(companies, SystemTableType.FINANCIAL_AREAS.getMetaData()));
        vars.setTimeLevelTable(buildTable(dataLevels, SystemTableType.TIME_LEVELS.getMetaData()));
        vars.setValuationLevelTable(buildTable(adjustmentLevels, SystemTableType.VALUATION_LEVELS.getMetaData()));
    }

    /**
     * Creates a single column table from a list of value and comment containers. The table metadata is set to the metadata from the parameter.
     * @param containers The container list to build the table from.
     * @param metaData The table metadata to set.
     * @return The built table.
     */
    private ScriptTable buildTable(List<ValueAndCommentContainer> containers, DataRowMetaData metaData) {
        ScriptTable table = new ScriptTable();
        table.setMetaData(metaData);

        // Each container becomes one row holding only its value. Comments are not written to the
        // script tables, and the row order follows the list order.
        containers.stream()
            .map(ValueAndCommentContainer::getValue)
            .map(Text::valueOf)
            .map(ExecutionParameter::createTextRow)
            .forEach(table::add);
        return table;
    }



    /**
     * Übersetzt den importType
     * @param importType der import type
     * @return den String des importTypes
     */
    public static String getImportTypeString(byte importType){
        switch (importType){
            case 4:
                return "ANALYSIS";
            case 1:
                return "AUTO_BOOKING";
            case 2:
                return "DURATION";
            case 3:
                return "INSTANT";
            case -1:
                return null;
            default:
                throw new IllegalStateException("Unknown import type "+importType);
        }
    }

    /**
     * Creates a text row with the text data in the first column.
     * @param data The text data to set.
     * @return The created text row.
     */
    public static InputDataRow createTextRow(Text data) {
        // Every row is created with the financial-area metadata, whichever table it is added to,
        // and the text goes into column 0.
        MutableInputDataRow row = new MutableInputDataRow(SystemTableType.FINANCIAL_AREAS.getMetaData());
        row.set(0, (Data) data);
        return row;
    }
}
