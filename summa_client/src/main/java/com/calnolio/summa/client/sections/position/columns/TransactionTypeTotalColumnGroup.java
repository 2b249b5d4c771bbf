/*
 * Column group holding a start or end total over a given dim object. On construction it creates
 * one column per column config context, in the context's order. Value contexts become
 * MasterCompareColumns over the dim object and the start/end type, and diff contexts become delta
 * or traffic light columns comparing two of those value columns. The label is a short date name
 * from the total period. When there is only one config context, the group reports a single level
 * and its formatter adds group borders.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.AbstractFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.DiffFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValueFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Translatable;
import ln.base_data.TranslatableObjectWrapper;

import org.jetbrains.annotations.NotNull;

public class TransactionTypeTotalColumnGroup extends ColumnGroup implements DimObjectColumnGroup {


    private DimObject dimObject;
    /**
     * Selects GetTypeDimObject.start or end for the columns, and the first-day or last-day label.
     */
    private boolean start;
    /**
     * Chooses GROUP_TOTAL or TOTAL as the column format, and takes part in the border rule.
     */
    private boolean grouped;
    /**
     * Only read in getLabel, and only when start is true.
     */
    private boolean lastPeriod;
    /**
     * Set in initColumns: true when the context has exactly one column config context.
     */
    private boolean singleColumn;

    public TransactionTypeTotalColumnGroup(FinancialViewConfigContext context, DimObject dimObject, boolean start, boolean grouped) {
        // Same as the five-argument constructor with lastPeriod false.
        this(context, dimObject, start, grouped, false);
    }

    public TransactionTypeTotalColumnGroup(FinancialViewConfigContext context, DimObject dimObject, boolean start, boolean grouped, boolean lastPeriod) {
        this.dimObject = dimObject;
        this.start = start;
        this.grouped = grouped;
        this.lastPeriod = lastPeriod;
        // Runs after the fields are set, because initColumns reads dimObject and start.
        initColumns(context);
    }

    @Override
    public DimObject getDimensionObject(AbstractFinancialViewColumnConfigContext cc) {
        return dimObject;
    }

    @Override
    public int getLevelCount() {
        // With one column the group is flattened to one header level, so the child is reached
        // directly from row 0.
        if (singleColumn) {
            //simplification if only one column
            return 1;
        }
        return super.getLevelCount();
    }

    @Override
    public ColumnItem getColumnItem(int row, int col) {
        if (row == 0 && singleColumn) {
            //simplification if only one column
            return getChild(col);
        }
        return super.getColumnItem(row, col);
    }

    @NotNull
    @Override
    public Translatable getLabel(FinancialViewConfigContext context) {
        // start with lastPeriod gives the short name of createPeriod(-1) on the first day. start
        // alone gives the first day's name, and an end total gives the last day's name.
        Period totalPeriod = context.getTotalPeriod();
        if (start) {
            if (lastPeriod) {
                return TranslatableObjectWrapper.createSingleline(totalPeriod.getFirstDay().createPeriod(-1).getShortName());
            } else {
                return TranslatableObjectWrapper.createSingleline(totalPeriod.getFirstDay().getShortName());
            }
        } else {
            return TranslatableObjectWrapper.createSingleline(totalPeriod.getLastDay().getShortName());
        }
    }

    @Override
    protected Formatter createFormatter(Column column) {
        return new MyFormatter();
    }

    private void initColumns(FinancialViewConfigContext context) {
        GetTypeDimObject type = start ? GetTypeDimObject.start : GetTypeDimObject.end;
        // Each value column is keyed by this group's dim object together with the start or end
        // type.
        DimObject[] dims = new DimObject[]{dimObject, type};

        singleColumn = context.getColumnConfigContextsCount() == 1;

        // Two passes are needed because a diff context may point at value configs that come later.
        // For example, with contexts [Diff(ref A, comp B), Value A, Value B], the first pass
        // builds A and B, so the diff at index 0 still finds both.
        Map<Object, MasterCompareColumn> lookup = new HashMap<Object, MasterCompareColumn>();

        for (int index = 0; index < context.getColumnConfigContextsCount(); index++) {
            AbstractFinancialViewColumnConfigContext cc0 = context.getColumnConfigContextAt(index);
            if (cc0 instanceof ValueFinancialViewColumnConfigContext) {
                ValueFinancialViewColumnConfigContext cc = (ValueFinancialViewColumnConfigContext) cc0;
                MasterCompareColumn valueColumn = new MasterCompareColumn(this, cc, dims);
                lookup.put(cc.getFinancialViewColumnConfig(), valueColumn);
            }
        }

        // Items are added in context order; a context that is neither a value nor a diff context
        // adds nothing.
        for (int index = 0; index < context.getColumnConfigContextsCount(); index++) {
            AbstractFinancialViewColumnConfigContext cc0 = context.getColumnConfigContextAt(index);
            if (cc0 instanceof ValueFinancialViewColumnConfigContext) {
                MasterCompareColumn column = lookup.get(cc0.getFinancialViewColumnConfig());
                addItem(column);

            } else if (cc0 instanceof DiffFinancialViewColumnConfigContext) {
                DiffFinancialViewColumnConfigContext dcc = (DiffFinancialViewColumnConfigContext) cc0;
                MasterCompareColumn ref = lookup.get(dcc.getRefValueColumnConfig());
                MasterCompareColumn comp = lookup.get(dcc.getCompValueColumnConfig());
                // Each diff column type maps to one column class. Any other type throws
                // IllegalArgumentException and ends construction of the group.
                switch (dcc.getColumnType()) {
                    case ABS:
                        addItem(new DeltaColumn.DeltaAbsColumn(this, ref, comp, dcc));
                        break;
                    case PER:
                        addItem(new DeltaColumn.DeltaRelColumn(this, ref, comp, dcc));
                        break;
                    case TRAFIC_LIGHT:
                        addItem(new TrafficLightColumn(this, ref, comp, dcc));
                        break;
                    case CURRENCY_RATE:
                        addItem(new DeltaColumn.DeltaRateColumn(this, ref, comp, dcc));
                        break;
                    default:
                        throw new IllegalArgumentException("snh: unsupported column type: " + dcc.getColumnType());
                }
            }
        }
    }

    /**
     * Borders apply only when there is exactly one config context. A thin right border goes on a
     * grouped end total or an ungrouped start total. For example, a category's closing total
     * (grouped, end) gets it and its opening total (grouped, start) does not; the second total of
     * TransactionCategoryTotalGroup (ungrouped, start) also gets it.
     */
    protected final class MyFormatter extends Formatter.Default {

        @Override
        public void initCellFormat(LNCellFormat format, MultiDimNode node,
                FinancialViewConfigContext fvEA) {
            if (fvEA.getColumnConfigContextsCount() != 1) {
                return;
            }
            if (grouped && !start) {
                format.init(MultiDimFormatModel.BLACK_THIN_RIGHT_BORDER);
            } else if (!grouped && start) {
                format.init(MultiDimFormatModel.BLACK_THIN_RIGHT_BORDER);
            }
        }

        @Override
        public LNCellFormat getColumnLabelFormat(FinancialViewConfigContext fvEA) {
            if (fvEA.getColumnConfigContextsCount() != 1) {
                return super.getColumnLabelFormat(fvEA);
            }
            if (grouped && !start) {
                // Returns the shared constant itself, not a clone, so callers must not modify it.
                return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP;
            } else if (!grouped && start) {
                return MultiDimFormatModel.VALUE_COLUMN_LABEL_LAST_ITEM_OF_GROUP;
            }

            return super.getColumnLabelFormat(fvEA);
        }

        @Override
        public LNCellFormat getColumnFormat(FinancialViewConfigContext fvEA) {
            // Depends only on grouped, whatever the number of config contexts.
            return grouped ? MultiDimFormatModel.GROUP_TOTAL : MultiDimFormatModel.TOTAL;
        }

    }
}
