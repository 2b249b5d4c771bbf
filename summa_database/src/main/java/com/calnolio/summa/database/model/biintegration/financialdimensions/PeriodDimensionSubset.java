/*
 * Holds the settings of a period dimension subset: whether years and quarters are aggregated,
 * which periods are selected, the name formats for month, quarter and year members, and the month
 * the year starts. Every setting lives in a transactional slot that is read and written through
 * the change manager of the current Transaction, with slot i stored as field index i + 9 after the
 * nine superclass fields. Values come from defaults, an XML element, a copy or a panel map. They
 * leave through getPanelData and getLNXMLElement, which use the same keys and attributes that
 * setPanelData and loadFromElement read back. While a time-level configuration is active, its
 * selected time levels are reported to the killing-veto mechanism.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.MonthEnum;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationType;
import com.calnolio.summa.shared.biintegration.SelectedPeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.TimeLevelPeriodConfigurationContainer;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class PeriodDimensionSubset extends FinancialDimensionSubset implements KillingVetoer, DefaultObjectGraphMember {
    /**
     * Default name formats. With the tokens of PeriodFormatHandler, month 3 of 2024 renders as
     * 03.2024 under the month format, as Q1.2024 under the quarter format when the year starts in
     * January, and as 2024 under the year format.
     */
    private static String DEFAULT_MONTH_FORMAT = "%MM%.%YYYY%";
    private static String DEFAULT_QUARTER_FORMAT = "%Q%.%YYYY%";
    private static String DEFAULT_YEAR_FORMAT = "%YYYY%";

    /**
     * Java mirrors of the seven slots. They are assigned only through _ln_setFieldValue and read
     * by _ln_getFieldValue, while the accessors below go through getSlotValue.
     */
    private boolean aggregateYears;
    private boolean aggregateQuarters;
    private PeriodConfiguration periodConfiguration;
    private String monthFormat;
    private String quarterFormat;
    private String yearFormat;
    private String startMonth;

    /**
     * Slot numbers 0 to 6 match the cases of the _ln_ field switches, so slot n is field index n +
     * 9.
     */
    private static int aggregateYearsSlot = 0;

    private static int aggregateQuartersSlot = 1;

    private static int periodConfigurationSlot = 2;

    private static int monthFormatSlot = 3;

    private static int quarterFormatSlot = 4;

    private static int yearFormatSlot = 5;

    private static int startMonthSlot = 6;

    private static int reservedSlot = 7;

    /**
     * Creates a subset with both aggregations on, all time levels as the period configuration, the
     * default formats and January as the first month. A current Transaction must exist because
     * every slot write goes through it.
     */
    public PeriodDimensionSubset(Name moduleName) {
        super(moduleName);
        Transaction txn = Transaction.current();
        setSlotValue(aggregateYearsSlot, Boolean.valueOf(true), txn);
        setSlotValue(aggregateQuartersSlot, Boolean.valueOf(true), txn);
        setSlotValue(periodConfigurationSlot, new AllTimeLevelPeriodConfiguration(), txn);
        setSlotValue(monthFormatSlot, DEFAULT_MONTH_FORMAT, txn);
        setSlotValue(quarterFormatSlot, DEFAULT_QUARTER_FORMAT, txn);
        setSlotValue(yearFormatSlot, DEFAULT_YEAR_FORMAT, txn);
        setSlotValue(startMonthSlot, MonthEnum.JANUARY.name(), txn);
    }

    /**
     * Restores a subset from XML written by getLNXMLElement; loadFromElement supplies defaults for
     * any missing attribute.
     */
    public PeriodDimensionSubset(LNElement element) {
        super(element);
        loadFromElement(element);
    }

    /**
     * Used by createCopy. The period configuration slot gets the result of that configuration's
     * own createCopy rather than the same reference, while the Boolean and String values are
     * carried over.
     */
    private PeriodDimensionSubset(PeriodDimensionSubset dimensionToCopy) {
        super(dimensionToCopy);
        Transaction txn = Transaction.current();
        setSlotValue(aggregateYearsSlot, Boolean.valueOf(((Boolean)dimensionToCopy.getSlotValue(aggregateYearsSlot, txn)).booleanValue()), txn);
        setSlotValue(aggregateQuartersSlot, Boolean.valueOf(((Boolean)dimensionToCopy.getSlotValue(aggregateQuartersSlot, txn)).booleanValue()), txn);
        setSlotValue(periodConfigurationSlot, ((PeriodConfiguration)dimensionToCopy.getSlotValue(periodConfigurationSlot, txn)).createCopy(), txn);
        setSlotValue(monthFormatSlot, (String)dimensionToCopy.getSlotValue(monthFormatSlot, txn), txn);
        setSlotValue(quarterFormatSlot, (String)dimensionToCopy.getSlotValue(quarterFormatSlot, txn), txn);
        setSlotValue(yearFormatSlot, (String)dimensionToCopy.getSlotValue(yearFormatSlot, txn), txn);
        setSlotValue(startMonthSlot, (String)dimensionToCopy.getSlotValue(startMonthSlot, txn), txn);
    }

    /**
     * Exposes the slots under the keys setPanelData reads back. The period configuration is handed
     * out as its container, and the start month as a MonthEnum rather than the stored name.
     */
    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String, Object> panelData = super.getPanelData();
        panelData.put("aggregationYear", ((Boolean)getSlotValue(aggregateYearsSlot, txn)).booleanValue());
        panelData.put("aggregationQuarter", ((Boolean)getSlotValue(aggregateQuartersSlot, txn)).booleanValue());
        panelData.put("periodConfiguration", ((PeriodConfiguration)getSlotValue(periodConfigurationSlot, txn))
                .getPeriodConfigurationContainer());
        panelData.put("monthFormat", (String)getSlotValue(monthFormatSlot, txn));
        panelData.put("quarterFormat", (String)getSlotValue(quarterFormatSlot, txn));
        panelData.put("yearFormat", (String)getSlotValue(yearFormatSlot, txn));
        panelData.put("startOfYear", getStartOfYear());
        return panelData;
    }

    /**
     * Applies edited panel values. The aggregation flags are written first because the format
     * checks below read them back from the slots; a disabled aggregation skips validation of its
     * format and resets that format to the default. All three formats are validated before any
     * format slot is written. A null flag or startOfYear value fails on unboxing or on name().
     */
    @Override
    public void setPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();
        setSlotValue(aggregateYearsSlot, Boolean.valueOf(((Boolean)data.get("aggregationYear")).booleanValue()), txn);
        setSlotValue(aggregateQuartersSlot, Boolean.valueOf(((Boolean)data.get("aggregationQuarter")).booleanValue()), txn);
        String newMonthFormat = (String)data.get("monthFormat");
        PeriodFormatHandler.validateFormat(newMonthFormat);
        String newQuarterFormat;
        if (((Boolean)getSlotValue(aggregateQuartersSlot, txn)).booleanValue()) {
            newQuarterFormat = (String)data.get("quarterFormat");
            PeriodFormatHandler.validateFormat(newQuarterFormat);
        } else {
            newQuarterFormat = DEFAULT_QUARTER_FORMAT;
        }
        String newYearFormat;
        if (((Boolean)getSlotValue(aggregateYearsSlot, txn)).booleanValue()) {
            newYearFormat = (String)data.get("yearFormat");
            PeriodFormatHandler.validateFormat(newYearFormat);
        } else {
            newYearFormat = DEFAULT_YEAR_FORMAT;
        }
        setSlotValue(monthFormatSlot, newMonthFormat, txn);
        setSlotValue(quarterFormatSlot, newQuarterFormat, txn);
        setSlotValue(yearFormatSlot, newYearFormat, txn);
        ((PeriodConfiguration)getSlotValue(periodConfigurationSlot, txn)).kill();
        setSlotValue(periodConfigurationSlot,
                createPeriodConfiguration((PeriodConfigurationContainer)data.get("periodConfiguration")), txn);
        // Stored as the enum constant name; getStartOfYear turns it back with MonthEnum.valueOf.
        setSlotValue(startMonthSlot, ((MonthEnum)data.get("startOfYear")).name(), txn);
        super.setPanelData(data);
    }

    @Override
    public DimensionType getType() {
        return DimensionType.PERIOD;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Each call builds a new creator over this subset.
     */
    @Override
    public PeriodHierarchyCreator getHierarchyCreator() {
        return new PeriodHierarchyCreator(this);
    }

    public PeriodConfiguration getPeriodConfiguration() {
        Transaction txn = Transaction.current();
        return (PeriodConfiguration)getSlotValue(periodConfigurationSlot, txn);
    }

    public boolean isAggregateYears() {
        Transaction txn = Transaction.current();
        return ((Boolean)getSlotValue(aggregateYearsSlot, txn)).booleanValue();
    }

    public boolean isAggregateQuarters() {
        Transaction txn = Transaction.current();
        return ((Boolean)getSlotValue(aggregateQuartersSlot, txn)).booleanValue();
    }

    @Override
    public FinancialDimensionSubset createCopy() {
        return new PeriodDimensionSubset(this);
    }

    public String getMonthFormat() {
        Transaction txn = Transaction.current();
        return (String)getSlotValue(monthFormatSlot, txn);
    }

    public String getQuarterFormat() {
        Transaction txn = Transaction.current();
        return (String)getSlotValue(quarterFormatSlot, txn);
    }

    public String getYearFormat() {
        Transaction txn = Transaction.current();
        return (String)getSlotValue(yearFormatSlot, txn);
    }

    public int getStartMonth() {
        return getStartOfYear().getMonth();
    }

    /**
     * Only a time-level configuration adds anything here: its selected levels go into the veto
     * set. Month-range and all-levels configurations add nothing, and createPeriodConfiguration
     * fires fireVetoerModified because replacing the configuration changes this set.
     */
    public void fillKillingVetos(KillingVetoableSet vetos) {
        Transaction txn = Transaction.current();
        if (getSlotValue(periodConfigurationSlot, txn) instanceof SelectTimeLevelPeriodConfiguration)
            vetos.addAll(((SelectTimeLevelPeriodConfiguration)getSlotValue(periodConfigurationSlot, txn))
                    .getSelectedTimeLevels());
    }

    /**
     * Adds no reasons.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasonMediaBlocks) {}

    /**
     * valueOf throws IllegalArgumentException if the slot holds a name that is not a MonthEnum
     * constant.
     */
    private MonthEnum getStartOfYear() {
        Transaction txn = Transaction.current();
        return MonthEnum.valueOf((String)getSlotValue(startMonthSlot, txn));
    }

    /**
     * Builds the configuration matching the container's type, casting the container to the
     * subclass that type implies. Null views are skipped, and every other view is resolved by
     * object ID to a TimeLevel; a failed lookup throws a runtime exception.
     */
    private PeriodConfiguration createPeriodConfiguration(PeriodConfigurationContainer periodConfiguration) {
        fireVetoerModified();
        switch (periodConfiguration.getType()) {
            case SELECTED_PERIOD:
                SelectedPeriodConfigurationContainer selectedPeriodConfiguration = (SelectedPeriodConfigurationContainer)periodConfiguration;
                return new SelectMonthRangeConfiguration(selectedPeriodConfiguration.getPeriod());
            case SELECTED_DATALEVEL:
                TimeLevelPeriodConfigurationContainer selectedDataLevelPeriodConfiguration = (TimeLevelPeriodConfigurationContainer)periodConfiguration;
                SelectTimeLevelPeriodConfiguration config = new SelectTimeLevelPeriodConfiguration();
                for (IdentifiableView view : selectedDataLevelPeriodConfiguration.getDataLevel()) {
                    if (view != null) {
                        TimeLevel timeLevel = (TimeLevel)IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID());
                        config.addTimeLevel(timeLevel);
                    }
                }
                return config;
            case ALL:
                return new AllTimeLevelPeriodConfiguration();
        }
        // Reached only for a type that none of the cases handles.
        throw new IllegalStateException("snh: unknown periodConfigurationType!");
    }

    /**
     * Reads the slots from XML attributes. Unlike the fresh-subset constructor, a missing
     * aggregation attribute defaults to false.
     */
    private void loadFromElement(LNElement element) {
        Transaction txn = Transaction.current();
        setSlotValue(aggregateYearsSlot, Boolean.valueOf(XMLUtil.getBoolean(element, "aggregateYears", false)), txn);
        setSlotValue(aggregateQuartersSlot, Boolean.valueOf(XMLUtil.getBoolean(element, "aggregateQuarters", false)), txn);
        setSlotValue(monthFormatSlot, XMLUtil.getString(element, "monthFormat", DEFAULT_MONTH_FORMAT), txn);
        setSlotValue(quarterFormatSlot, XMLUtil.getString(element, "quarterFormat", DEFAULT_QUARTER_FORMAT), txn);
        setSlotValue(yearFormatSlot, XMLUtil.getString(element, "yearFormat", DEFAULT_YEAR_FORMAT), txn);
        // Lower-case tokens are upper-cased so stored formats use the tokens PeriodFormatHandler
        // knows; for example %mm%.%yyyy% becomes %MM%.%YYYY%. The patterns contain no regex
        // metacharacters, so replaceAll acts as a plain replacement.
        setSlotValue(monthFormatSlot, ((String)getSlotValue(monthFormatSlot, txn)).replaceAll("%m%", "%M%")
                .replaceAll("%mm%", "%MM%")
                .replaceAll("%yy%", "%YY%")
                .replaceAll("%yyyy%", "%YYYY%"), txn);
        setSlotValue(quarterFormatSlot, ((String)getSlotValue(quarterFormatSlot, txn)).replaceAll("%q%", "%Q%")
                .replaceAll("%yy%", "%YY%")
                .replaceAll("%yyyy%", "%YYYY%"), txn);
        setSlotValue(yearFormatSlot, ((String)getSlotValue(yearFormatSlot, txn)).replaceAll("%yy%", "%YY%")
                .replaceAll("%yyyy%", "%YYYY%"), txn);
        LNElement periodConfigElement = element.getChild("PeriodConfiguration");
        // Without a PeriodConfiguration child, all time levels are used.
        if (periodConfigElement == null) {
            setSlotValue(periodConfigurationSlot, new AllTimeLevelPeriodConfiguration(), txn);
        } else {
            // An unknown type string makes valueOf throw IllegalArgumentException.
            PeriodConfigurationType configType = PeriodConfigurationType.valueOf(XMLUtil
                    .getString(periodConfigElement, "periodConfigurationType"));
            switch (configType) {
                case SELECTED_PERIOD:
                    setSlotValue(periodConfigurationSlot, new SelectMonthRangeConfiguration(periodConfigElement), txn);
                    break;
                case SELECTED_DATALEVEL:
                    setSlotValue(periodConfigurationSlot, new SelectTimeLevelPeriodConfiguration(periodConfigElement), txn);
                    break;
                case ALL:
                    setSlotValue(periodConfigurationSlot, new AllTimeLevelPeriodConfiguration(), txn);
                    break;
            }
        }
        // A missing startMonth falls back to January. A present value is stored as given and is
        // checked only when getStartOfYear parses it.
        if (XMLUtil.containsAttribute(element, "startMonth")) {
            setSlotValue(startMonthSlot, XMLUtil.getString(element, "startMonth"), txn);
        } else {
            setSlotValue(startMonthSlot, MonthEnum.JANUARY.name(), txn);
        }
    }

    /**
     * Writes every slot so loadFromElement can rebuild the subset: six attributes plus a child
     * named PeriodConfiguration, the name loadFromElement looks up.
     */
    @Override
    public LNElement getLNXMLElement(String tag) {
        Transaction txn = Transaction.current();
        LNElement element = super.getLNXMLElement(tag);
        element.setAttribute("aggregateYears", XMLUtil.toString(((Boolean)getSlotValue(aggregateYearsSlot, txn)).booleanValue()));
        element.setAttribute("aggregateQuarters", XMLUtil.toString(((Boolean)getSlotValue(aggregateQuartersSlot, txn)).booleanValue()));
        element.setAttribute("monthFormat", XMLUtil.toString((String)getSlotValue(monthFormatSlot, txn)));
        element.setAttribute("quarterFormat", XMLUtil.toString((String)getSlotValue(quarterFormatSlot, txn)));
        element.setAttribute("yearFormat", XMLUtil.toString((String)getSlotValue(yearFormatSlot, txn)));
        element.setAttribute("startMonth", XMLUtil.toString((String)getSlotValue(startMonthSlot, txn)));
        element.addChild(((PeriodConfiguration)getSlotValue(periodConfigurationSlot, txn)).getXMLElement("PeriodConfiguration"));
        return element;
    }

    /**
     * Constructor for the persistence layer; no slot is written here.
     */
    public PeriodDimensionSubset(LogConstructorElement element) {
        super(element);
    }

    /**
     * Indices 0 to 8 belong to the superclass, 9 to 15 map to the seven fields in slot order, and
     * any higher index throws.
     */
    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        if (fieldIndex < 9)
            return super._ln_getFieldValue(fieldIndex);
        switch (fieldIndex - 9) {
            case 0:
                return Boolean.valueOf(this.aggregateYears);
            case 1:
                return Boolean.valueOf(this.aggregateQuarters);
            case 2:
                return this.periodConfiguration;
            case 3:
                return this.monthFormat;
            case 4:
                return this.quarterFormat;
            case 5:
                return this.yearFormat;
            case 6:
                return this.startMonth;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * Nine superclass fields plus the seven declared here.
     */
    @Override
    public int _ln_getFieldCount() {
        return 16;
    }

    /**
     * Mirror of _ln_getFieldValue; a value of the wrong type makes the cast throw
     * ClassCastException.
     */
    @Override
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        if (fieldIndex < 9) {
            super._ln_setFieldValue(fieldIndex, value);
            return;
        }
        switch (fieldIndex - 9) {
            case 0:
                this.aggregateYears = ((Boolean)value).booleanValue();
                return;
            case 1:
                this.aggregateQuarters = ((Boolean)value).booleanValue();
                return;
            case 2:
                this.periodConfiguration = (PeriodConfiguration)value;
                return;
            case 3:
                this.monthFormat = (String)value;
                return;
            case 4:
                this.quarterFormat = (String)value;
                return;
            case 5:
                this.yearFormat = (String)value;
                return;
            case 6:
                this.startMonth = (String)value;
                return;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public PeriodDimensionSubset(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * None of the seven fields declared here is swapped.
     */
    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 9)
            return super._ln_isSwappedField(fieldIndex);
        switch (fieldIndex - 9) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            case 6:
                return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * Index 15 is reported as persistentStartMonth, not as the Java field name startMonth.
     */
    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 9)
            return super._ln_getFieldName(fieldIndex);
        switch (fieldIndex - 9) {
            case 0:
                return "aggregateYears";
            case 1:
                return "aggregateQuarters";
            case 2:
                return "periodConfiguration";
            case 3:
                return "monthFormat";
            case 4:
                return "quarterFormat";
            case 5:
                return "yearFormat";
            case 6:
                return "persistentStartMonth";
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * Slot i is field index i + 9 in the change manager of txn, and the _ln_ methods map that
     * index back to the fields.
     */
    private Object getSlotValue(int i, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, i + 9, txn);
    }

    private void setSlotValue(int i, Object value, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, i + 9, value, txn);
    }

    /**
     * Swap data is addressed from the superclass field count, not from the fixed offset 9 used by
     * the slot accessors.
     */
    private Object readSwapSlot(int i, Transaction txn) {
        return txn.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapSlot(int i, Object value, Transaction txn) {
        txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data)value);
    }
}
