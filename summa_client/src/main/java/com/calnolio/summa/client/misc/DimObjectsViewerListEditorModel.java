package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys.Constants;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rows of a {@link DimObjectsViewer}: one {@link DimensionColumn} per dimension, in the order
 * of {@link Constants.Dimension}. Each row holds one object per column (one column normally, two
 * for a comparative combination). A changed value is told to the property listeners under the
 * dimension's panel model key.
 */
public class DimObjectsViewerListEditorModel extends AbstractListEditorModel<DimensionColumn> {

    private final List<DimensionColumn> rows = new ArrayList<>();
    private final List<DimensionColumn> rowsView = Collections.unmodifiableList(rows);
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private final boolean includeFullTime;
    private final boolean showColumnLabels;
    private final ClarkAppFrameViewConfig viewConfig;
    private final long plOID;
    /** The range chosen by "full time": the join of all periods offered; null when none is. */
    @Nullable
    private final MonthRange fullTimeRange;
    private final int columnCount;
    /** The transaction types offered for the account chosen (its category's); made when first asked for. */
    @Nullable
    private LNCellFormat transactionTypeFormat;

    /**
     * @param initialPeriods   the periods offered for choice; their join is the full time range
     * @param includeFullTime  whether the full time range may be chosen
     * @param showColumnLabels whether the columns are labelled (comparative combinations)
     * @param viewConfig       the view configuration of the frame
     * @param dimValuesMap     the objects shown per dimension, one per column
     * @param plOID            the OID of the object the dimensions belong to
     */
    public DimObjectsViewerListEditorModel(@Nullable List<Data<?>> initialPeriods, boolean includeFullTime, boolean showColumnLabels,
                                           ClarkAppFrameViewConfig viewConfig, @NotNull Map<Constants.Dimension, List<Object>> dimValuesMap,
                                           long plOID) {
        super(0);
        this.includeFullTime = includeFullTime;
        this.showColumnLabels = showColumnLabels;
        this.viewConfig = viewConfig;
        this.plOID = plOID;
        this.fullTimeRange = joinPeriods(initialPeriods);
        setRowLabelColumnCount(1);

        int maxColumns = 1;
        for (Constants.Dimension dimension : Constants.Dimension.values()) {
            List<Object> values = dimValuesMap.get(dimension);
            if (values == null || values.isEmpty()) {
                continue;
            }
            DimensionColumn row = new DimensionColumn(dimension,
                    dimension == Constants.Dimension.Periods ? LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT : LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT,
                    this);
            for (Object value : values) {
                row.addObjectForDimension(value);
            }
            maxColumns = Math.max(maxColumns, values.size());
            rows.add(row);
        }
        this.columnCount = maxColumns;
    }

    @Nullable
    private static MonthRange joinPeriods(@Nullable List<Data<?>> periods) {
        if (periods == null) {
            return null;
        }
        MonthRange joined = null;
        for (Object period : periods) {
            if (period instanceof Period) {
                MonthRange range = ((Period) period).toMonthRange();
                joined = joined == null ? range : joined.join(range);
            }
        }
        return joined;
    }

    public ClarkAppFrameViewConfig getViewConfig() {
        return viewConfig;
    }

    public long getPlOID() {
        return plOID;
    }

    /** The rows, one per dimension; the list reflects later changes but cannot be modified. */
    @NotNull
    public List<DimensionColumn> getUnmodifiableDimObjectsViewerRows() {
        return rowsView;
    }

    @Nullable
    private DimensionColumn findRow(@NotNull Constants.Dimension dimension) {
        for (DimensionColumn row : rows) {
            if (row.getDimension() == dimension) {
                return row;
            }
        }
        return null;
    }

    /** The consolidatable of the first column, or null when the model has none. */
    @Nullable
    public TreeDataNode getConsolidatable() {
        DimensionColumn row = findRow(Constants.Dimension.Consolidatables);
        if (row == null || row.getColumnCount() == 0) {
            return null;
        }
        Object value = row.getObjectAt(0);
        return value instanceof TreeDataNode ? (TreeDataNode) value : null;
    }

    /** Sets every period column to the full time range; does nothing when there is none. */
    public void setFullTime() {
        DimensionColumn row = findRow(Constants.Dimension.Periods);
        if (!includeFullTime || fullTimeRange == null || row == null) {
            return;
        }
        row.setValueForAll(fullTimeRange);
        fireModelChanged();
    }

    /**
     * Whether every period column shows the full time range. Without a full time range (or
     * without periods) this is true, so the full time link is not usable.
     */
    public boolean isFullTimeSelected() {
        DimensionColumn row = findRow(Constants.Dimension.Periods);
        if (!includeFullTime || fullTimeRange == null || row == null) {
            return true;
        }
        for (Object value : row.getUnmodifiableObjects()) {
            if (!(value instanceof Period) || !fullTimeRange.equals(((Period) value).toMonthRange())) {
                return false;
            }
        }
        return true;
    }

    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /** Tells the listeners of the property (a dimension's panel model key) that it has changed. */
    public void firePropertyChanged(@NotNull String propertyName) {
        propertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, propertyName, null, null));
    }

    @NotNull
    @Override
    protected List<DimensionColumn> getList() {
        return rows;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public Object getValue(int row, int col) {
        DimensionColumn dimensionColumn = rows.get(row);
        return col < dimensionColumn.getColumnCount() ? dimensionColumn.getObjectAt(col) : null;
    }

    @Override
    public void setValue(int row, int col, Object value) {
        DimensionColumn dimensionColumn = rows.get(row);
        if (value == null || col >= dimensionColumn.getColumnCount()) {
            return;
        }
        dimensionColumn.setValueFor(col, value);
        fireModelChanged();
    }

    @NotNull
    @Override
    public LNTableCellType getCellType(int row, int col) {
        return LNTableCellType.NO_COPY_PASTE_SUPPORTED;
    }

    @NotNull
    @Override
    public LNCellFormat getCellFormat(int row, int col) {
        DimensionColumn dimensionColumn = rows.get(row);
        DimensionColumn valueHolders = findRow(Constants.Dimension.ValueHolders);
        Object valueHolder = valueHolders == null ? null : valueHolders.getObjectAt(0);
        if (dimensionColumn.getDimension() != Constants.Dimension.TransactionTypes
                || !(valueHolder instanceof AccountTreeDataNode || valueHolder instanceof ReferencePositionTreeDataNode)) {
            return dimensionColumn.getCellFormat(false);
        }
        if (transactionTypeFormat == null) {
            TransactionTypeSelectionField field = new TransactionTypeSelectionField();
            field.initSelectionField(TransactionTypeSelectionFieldConfig.ALL_WITHOUT_GROUPS, new AccountDimensionFilter(rowsView),
                    ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior.LOGIC);
            transactionTypeFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
            transactionTypeFormat.setCellEditor(field);
        }
        return transactionTypeFormat;
    }

    @NotNull
    @Override
    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
        return LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT;
    }

    @Override
    public boolean showColumnLabels() {
        return showColumnLabels;
    }

    @NotNull
    @Override
    public Data getColumnLabel(int col, int labelRow) {
        // column 0 is that of the row labels
        if (columnCount < 2 || col == 0) {
            return Text.NIL;
        }
        return col == 1 ? UIText.DE("Basis") : UIText.DE("Vergleich");
    }

    @Override
    public Data getRowLabel(int row, int column) {
        return getDimensionLabel(rows.get(row).getDimension());
    }

    @NotNull
    static Data<?> getDimensionLabel(@NotNull Constants.Dimension dimension) {
        switch (dimension) {
            case TimeLevels:
                return UIText.DE("Zeitebene");
            case ValuationLevels:
                return UIText.DE("Bewertungsebene");
            case ValueHolders:
                return UIText.DE("Position");
            case Consolidatables:
                return UIText.DE("Organisationseinheit");
            case TransactionTypes:
                return UIText.DE("Bewegungsart");
            case DisplayCurrencies:
                return UIText.DE("Darstellungswährung");
            case Periods:
                return UIText.DE("Zeitraum");
            case LegalEntityPartner:
                return UIText.DE("Partner");
            case GetTypes:
                return UIText.DE("Wertart");
            case TransactionCurrencies:
                return UIText.DE("Transaktionswährung");
            default:
                return Text.valueOf(dimension.name());
        }
    }

    /** The rows are given by the dimensions; none can be entered. */
    @Override
    public void insertRow(int rowPosition, Object value) {
        throw new UnsupportedOperationException("the rows of a dimension objects viewer cannot be entered");
    }

    @Override
    public boolean isRowRemovable(int row) {
        return false;
    }

    @Override
    public boolean isMasterColumnValueInsertable(Object value) {
        return false;
    }
}
