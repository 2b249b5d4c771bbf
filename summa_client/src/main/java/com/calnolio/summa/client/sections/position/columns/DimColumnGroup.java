/*
 * Builds the columns displayed under one dimension object. addColumns first runs createColumnMap,
 * which creates one MasterCompareColumn per value config, keyed by that config. A second pass, in
 * config order, adds the value columns from the map and builds the diff, value-part and comment
 * columns that refer to those mapped columns. singleColumn, set during addColumns, flattens the
 * header to one level when there is exactly one config. The one-argument constructor leaves the
 * group empty until addColumns is called.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.AbstractFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.CommentFinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.DiffFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValueFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValuePercentageFinancialViewColumnConfigContext;
import com.calnolio.summa.shared.container.financialviewconfig.AbsDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.PerDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.TrafficLightDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.datamodel.DimObject;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Translatable;
import ln.base_data.TranslatableObjectWrapper;

import org.jetbrains.annotations.NotNull;

public class DimColumnGroup extends ColumnGroup implements DimObjectColumnGroup {

    private DimObject dimensionObject;
    /**
     * Only addColumns sets this field, so it stays false when the group is built without a config.
     */
    private boolean singleColumn;


    public DimColumnGroup(DimObject dimensionObject, FinancialViewConfigContext fvConfig) {
        this.dimensionObject = dimensionObject;
        addColumns(fvConfig);
    }

    public DimColumnGroup(DimObject dimensionObject) {
        this.dimensionObject = dimensionObject;
    }


    @Override
    public DimObject getDimensionObject(AbstractFinancialViewColumnConfigContext configContext) {
        // Returns the same object for every config context; the argument is not used.
        return dimensionObject;
    }

    @Override
    @NotNull
    public Translatable getLabel(FinancialViewConfigContext configContext) {
        return TranslatableObjectWrapper.createSingleline(dimensionObject);
    }

    @Override
    public int getLevelCount() {
        // With a single column the header has one level, and level 0 addresses the children
        // directly instead of going through the superclass's nesting.
        if (singleColumn) {
            return 1;
        } else
            return super.getLevelCount();
    }

    @Override
    public ColumnItem getColumnItem(int level, int colPosition) {
        if (level == 0 && singleColumn) {
            return getChild(colPosition);
        } else
            return super.getColumnItem(level, colPosition);
    }

    protected final void addColumns(FinancialViewConfigContext fvConfig) {
        // The flag is based on the total number of config contexts, whatever their types.
        singleColumn = fvConfig.getColumnConfigContextsCount() == 1;

        // The map is built before any column is added, so a column can find its referenced value
        // columns regardless of list order. For example, a diff at index 0 that refers to a value
        // config at index 2 still resolves.
        Map<AbstractFinancialViewColumnConfig, ColumnItem> columnMap = createColumnMap(fvConfig);

        for (int i = 0; i < fvConfig.getColumnConfigContextsCount(); i++) {
            AbstractFinancialViewColumnConfigContext configContext = fvConfig.getColumnConfigContextAt(i);

            if (configContext instanceof ValueFinancialViewColumnConfigContext) {
                // The added value column is the same instance that is held in the map, so
                // dependent columns point at displayed columns.
                this.addItem(columnMap.get((configContext.getFinancialViewColumnConfig())));
            }
            else if (configContext instanceof DiffFinancialViewColumnConfigContext) {
                addDiffColumn(columnMap, configContext);
            }
            else if(configContext instanceof  ValuePercentageFinancialViewColumnConfigContext) {
                ValuePercentageFinancialViewColumnConfigContext valuePercentageConfigContext = (ValuePercentageFinancialViewColumnConfigContext)configContext;

                // The reference value column is looked up by its config, and DeltaValuepartColumn
                // reads both the row value and the base value from it.
                MasterCompareColumn column = (MasterCompareColumn) columnMap.get(valuePercentageConfigContext.getRefValueColumnConfig());

                DeltaValuepartColumn deltaValuepartColumn = new DeltaValuepartColumn(this, column, valuePercentageConfigContext);
                this.addItem(deltaValuepartColumn);
            }
            else if (configContext instanceof CommentFinancialViewConfigContext) {
               // Config contexts of any other type are skipped without adding a column.
               addCommentColumn(columnMap, configContext);
           }
        }

    }

    private void addCommentColumn(Map<AbstractFinancialViewColumnConfig, ColumnItem> columnMap, AbstractFinancialViewColumnConfigContext financialViewColumnConfig) {
        CommentFinancialViewConfigContext configContext = (CommentFinancialViewConfigContext) financialViewColumnConfig;
        AbstractFinancialViewColumnConfig config = configContext.getFinancialViewColumnConfig();

        // A comment on a value config wraps the mapped value column directly.
        if (config instanceof ValueFinancialViewColumnConfig) {
            MasterCompareColumn valueColumn = (MasterCompareColumn) columnMap.get(config);
            this.addItem(new CommentColumn(this, valueColumn, configContext));
        } else if ((config instanceof AbstractDiffFinancialViewColumnConfig)) {
            AbstractDiffFinancialViewColumnConfig diffConfig = (AbstractDiffFinancialViewColumnConfig) config;
            // For a diff config, a new delta column is built only as the comment's source; that
            // delta column itself is not added to the group.
            AbstractFinancialViewColumnConfigContext deltaConfigContext = new DiffFinancialViewColumnConfigContext(financialViewColumnConfig.getViewConfig(), diffConfig);
            MasterCompareColumn referenceValueColumn = (MasterCompareColumn) columnMap.get(diffConfig.getRefValueColumnConfig());
            MasterCompareColumn compareValueColumn = (MasterCompareColumn) columnMap.get(diffConfig.getCompValueColumnConfig());

            if (config instanceof AbsDiffFinancialViewColumnConfig) {
                DeltaColumn.DeltaAbsColumn column = new DeltaColumn.DeltaAbsColumn(this, referenceValueColumn,
                        compareValueColumn,
                        (DiffFinancialViewColumnConfigContext) deltaConfigContext);
                this.addItem(new CommentColumn(this, column, configContext));
            } else if ((config instanceof PerDiffFinancialViewColumnConfig) ||
                    (config instanceof TrafficLightDiffFinancialViewColumnConfig)) {
                DeltaColumn.DeltaRelColumn column = new DeltaColumn.DeltaRelColumn(this, referenceValueColumn,
                        compareValueColumn,
                        (DiffFinancialViewColumnConfigContext) deltaConfigContext);
                this.addItem(new CommentColumn(this, column, configContext));
            } else {
                // Any other diff config type throws.
                throw new IllegalStateException("should not happen: expected financialViewColumnConfig is of type " + config.getClass().getSimpleName());
            }
        }

    }

    private void addDiffColumn(Map<AbstractFinancialViewColumnConfig, ColumnItem> columnMap, AbstractFinancialViewColumnConfigContext financialViewColumnConfig) {
        DiffFinancialViewColumnConfigContext deltaConfigContext = (DiffFinancialViewColumnConfigContext) financialViewColumnConfig;
        MasterCompareColumn referenceValueColumn = (MasterCompareColumn) columnMap.get(deltaConfigContext.getRefValueColumnConfig());
        MasterCompareColumn compareValueColumn = (MasterCompareColumn) columnMap.get(deltaConfigContext.getCompValueColumnConfig());

        // The column type selects the class: TRAFIC_LIGHT builds a TrafficLightColumn, and the
        // other three cases build DeltaColumn variants.
        switch (deltaConfigContext.getColumnType()) {
            case ABS:
                this.addItem(new DeltaColumn.DeltaAbsColumn(DimColumnGroup.this, referenceValueColumn, compareValueColumn, deltaConfigContext));
                break;
            case PER:
                this.addItem(new DeltaColumn.DeltaRelColumn(DimColumnGroup.this, referenceValueColumn, compareValueColumn, deltaConfigContext));
                break;
            case TRAFIC_LIGHT:
                this.addItem(new TrafficLightColumn(DimColumnGroup.this, referenceValueColumn, compareValueColumn, deltaConfigContext));
                break;
            case CURRENCY_RATE:
                 this.addItem(new DeltaColumn.DeltaRateColumn(DimColumnGroup.this, referenceValueColumn, compareValueColumn, deltaConfigContext));
                 break;
            default:
                // Any column type not listed here throws.
                throw new IllegalStateException("snh: unexpected context "+ deltaConfigContext.getColumnType().getClass().getSimpleName());
        }
    }

    private Map<AbstractFinancialViewColumnConfig, ColumnItem> createColumnMap(FinancialViewConfigContext fvConfig) {
        Map<AbstractFinancialViewColumnConfig, ColumnItem> uuidColumnMap = new HashMap<AbstractFinancialViewColumnConfig, ColumnItem>();
        for (int i = 0; i < fvConfig.getColumnConfigContextsCount(); i++) {
            AbstractFinancialViewColumnConfigContext configContext = fvConfig.getColumnConfigContextAt(i);
            // Only value contexts create map entries. The keys are config objects, so later
            // lookups depend on those objects' equals and hashCode.
            if (configContext instanceof ValueFinancialViewColumnConfigContext) {
                ColumnItem valueColumn = new MasterCompareColumn(DimColumnGroup.this,
                        (ValueFinancialViewColumnConfigContext) configContext,
                        getDimensionObject(configContext));
                uuidColumnMap.put(configContext.getFinancialViewColumnConfig(), (MasterCompareColumn) valueColumn);
            }
        }
        return uuidColumnMap;
    }

}
