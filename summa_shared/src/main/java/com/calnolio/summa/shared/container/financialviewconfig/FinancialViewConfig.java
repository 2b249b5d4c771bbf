/*
 * Holds a financial view's name, its ordered column configurations and a web-report flag, and
 * answers questions about those columns for the first and second selection grids. Only value
 * columns carry dimension settings, so every query skips the other column kinds. Each dimension of
 * a value column is either fixed in the column or taken from one of the two grids, and the private
 * resolve helpers turn that setting plus the caller's current grid selections into a concrete
 * value. getCopy rebuilds the column list in two passes, so every column copy exists before any of
 * them is filled.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class FinancialViewConfig implements Serializable {

    private final NameData name;

    /**
     * The list is stored and returned as given, so a caller that changes it changes this config;
     * getCopy builds a new list of new column objects instead.
     */
    private final List<AbstractFinancialViewColumnConfig> columnConfigs;

    private final boolean availableAsWebReport;

    /**
     * Builds a config with one value column on the first grid for the given partner and currency,
     * not offered as a web report; the name is cast to NameData, so any other Name implementation
     * fails here with a ClassCastException.
     */
    public static FinancialViewConfig getDefaultContainer(Name name, LegalEntityPartnerItemTreeDataNode legalEntityPartner, TransactionCurrencyTreeDataNode transactionCurrency) {
        List<AbstractFinancialViewColumnConfig> columnConfigs = new ArrayList<AbstractFinancialViewColumnConfig>();
        columnConfigs.add(ValueFinancialViewColumnConfig.getDefaultContainer(FinancialViewConfig.DimensionGridType.FIRST_GRID, legalEntityPartner, transactionCurrency));
        return new FinancialViewConfig((NameData) name, columnConfigs, false);
    }

    public FinancialViewConfig(NameData name, List<AbstractFinancialViewColumnConfig> columnConfigs, boolean availableAsWebReport) {
        this.name = name;
        this.columnConfigs = columnConfigs;
        this.availableAsWebReport = availableAsWebReport;
    }

    public NameData getName() {
        return name;
    }

    public boolean isAvailableAsWebReport() {
        return availableAsWebReport;
    }

    @NotNull
    public List<AbstractFinancialViewColumnConfig> getColumnConfigs() {
        return columnConfigs;
    }

    /**
     * Collects the time level that each value column resolves to under the two grid selections.
     * The set collapses duplicates, and a column that resolves to null adds nothing; this covers a
     * fixed setting with no view and a null grid argument. For example, two columns on FIRST_GRID
     * and one fixed to a view yield the first-grid node plus the supplier's node for that view.
     */
    public Set<TimeLevelTreeDataNode> getAllTimeLevels(TimeLevelTreeDataNode firstGridTimeLevelTreeDataNode,
                                                       TimeLevelTreeDataNode secondGridTimeLevelTreeDataNode,
                                                       TimeLevelTreeDataNodeSupplier timeLevelTreeDataNodeSupplier) {
        Set<TimeLevelTreeDataNode> result = new HashSet<TimeLevelTreeDataNode>();
        for (AbstractFinancialViewColumnConfig fvcc : getColumnConfigs()) {
            if (!(fvcc instanceof ValueFinancialViewColumnConfig))
                continue;
            TimeLevelTreeDataNode resolvedTimeLevel = resolveTimeLevel((ValueFinancialViewColumnConfig) fvcc, firstGridTimeLevelTreeDataNode,
                    secondGridTimeLevelTreeDataNode, timeLevelTreeDataNodeSupplier);
            if (resolvedTimeLevel != null) {
                result.add(resolvedTimeLevel);
            }
        }
        return result;
    }

    public Set<TimeLevelTreeDataNode> getTimeLevelsOfGrid(FinancialViewConfig.DimensionGridType dimensionGridType,
                                                          TimeLevelTreeDataNode firstGridTimeLevelTreeDataNode,
                                                          TimeLevelTreeDataNode secondGridTimeLevelTreeDataNode,
                                                          TimeLevelTreeDataNodeSupplier timeLevelTreeDataNodeSupplier) {
        Set<TimeLevelTreeDataNode> result = new HashSet<TimeLevelTreeDataNode>();
        // The requested grid's own node is added first, so later columns on the same grid need not
        // add it again; addTimeLevel picks the second-grid node for any type other than
        // FIRST_GRID.
        addTimeLevel(result, dimensionGridType, firstGridTimeLevelTreeDataNode, secondGridTimeLevelTreeDataNode);
        for (AbstractFinancialViewColumnConfig fvcc : getColumnConfigs()) {
            if (!(fvcc instanceof ValueFinancialViewColumnConfig))
                continue;
            ValueFinancialViewColumnConfig vfvcc = (ValueFinancialViewColumnConfig) fvcc;

            ValueFinancialViewColumnConfig.DimensionConfig timeLevelDFR = vfvcc.getTimeLevelDimensionConfig();
            DimensionGridType timeLevelDimensionGridType = timeLevelDFR.getDimensionGridType();
            IdentifiableView timeLevelDimensionIdentifiableView = timeLevelDFR.getDimensionIdentifiableView();

            // A column whose time level is fixed to a view adds that view's node, looked up by
            // object ID, but only when its period dimension is on the requested grid; in both
            // cases the column is finished here.
            if (timeLevelDimensionIdentifiableView != null) {
                TimeLevelTreeDataNode resolvedTimeLevel = timeLevelTreeDataNodeSupplier.getTimeLevel(timeLevelDimensionIdentifiableView.getObjectID());
                DimensionGridType periodGridDimension = vfvcc.getPeriodDimensionConfig().getDimensionGridType();
                if (periodGridDimension == dimensionGridType)
                    result.add(resolvedTimeLevel);
                continue;
            }
            // Without a fixed view, a NO_GRID time level has nothing to resolve, and a time level
            // on the requested grid was already covered by the first add.
            if (timeLevelDimensionGridType == DimensionGridType.NO_GRID) {
                continue;
            }
            if (timeLevelDimensionGridType == dimensionGridType) {
                continue;
            }
            // What remains is a time level on the other grid, so that grid's node is added; for
            // example, asking for FIRST_GRID with one column whose time level is on SECOND_GRID
            // gives both grid nodes.
            addTimeLevel(result, timeLevelDimensionGridType, firstGridTimeLevelTreeDataNode, secondGridTimeLevelTreeDataNode);
        }
        return result;
    }

    /**
     * Returns the union of the grid types of all value columns, or an empty set when there are
     * none.
     */
    public Set<FinancialViewConfig.DimensionGridType> getDimensionGrids() {
        Set<FinancialViewConfig.DimensionGridType> dimensionGridTypes = null;
        boolean firstColumn = true;
        for (AbstractFinancialViewColumnConfig afvc : columnConfigs) {
            if (!(afvc instanceof ValueFinancialViewColumnConfig))
                continue;

            if (dimensionGridTypes == null) {
                // The first value column's set is held as returned, with no copy made, so it must
                // not be changed here.
                dimensionGridTypes = ((ValueFinancialViewColumnConfig) afvc).getGridTypes();
            } else if (firstColumn) {
                // At the second value column the set is copied into a new HashSet before merging,
                // which leaves the first column's set untouched. firstColumn is true only until
                // this copy is made, and later columns merge into the copy. For example,
                // {FIRST_GRID} and {FIRST_GRID, SECOND_GRID} give {FIRST_GRID, SECOND_GRID}.
                dimensionGridTypes = new HashSet<FinancialViewConfig.DimensionGridType>(dimensionGridTypes);
                dimensionGridTypes.addAll(((ValueFinancialViewColumnConfig) afvc).getGridTypes());
                firstColumn = false;
            } else {
                dimensionGridTypes.addAll(((ValueFinancialViewColumnConfig) afvc).getGridTypes());
            }
        }
        if (dimensionGridTypes != null) {
            // The result is wrapped read-only; with a single value column it is a view over the
            // set that column returned.
            return Collections.unmodifiableSet(dimensionGridTypes);
        }
        return Collections.emptySet();
    }

    public boolean isSingleDimensionRowUsing() {
        // True only when the value columns together use exactly one grid type; with no value
        // columns the size is 0 and the result is false.
        return getDimensionGrids().size() == 1;
    }

    /**
     * Returns true as soon as any value column has its period dimension on the given grid type,
     * and false when none does or there are no value columns.
     */
    public boolean needsPeriodChooser(DimensionGridType chooserTimeLevelGridType) {
        for (AbstractFinancialViewColumnConfig afvc : getColumnConfigs()) {
            if (!(afvc instanceof ValueFinancialViewColumnConfig))
                continue;
            DimensionGridType periodGridType = ((ValueFinancialViewColumnConfig) afvc).getPeriodDimensionConfig().getDimensionGridType();
            if (periodGridType == chooserTimeLevelGridType) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is the same any-column test as needsPeriodChooser, applied to the valuation level
     * dimension; the needs...Field methods below differ only in which dimension config they read.
     */
    public boolean needsValuationLevelField(DimensionGridType dimensionGridType) {
        for (AbstractFinancialViewColumnConfig afvc : getColumnConfigs()) {
            if (!(afvc instanceof ValueFinancialViewColumnConfig))
                continue;
            DimensionGridType valuationLevelGridType = ((ValueFinancialViewColumnConfig) afvc).getValuationLevelDimensionConfig().getDimensionGridType();
            if (valuationLevelGridType == dimensionGridType) {
                return true;
            }
        }
        return false;
    }

    public boolean needsLegalEntityPartnerField(FinancialViewConfig.DimensionGridType dimensionGridType) {
        for (AbstractFinancialViewColumnConfig afvc : getColumnConfigs()) {
            if (!(afvc instanceof ValueFinancialViewColumnConfig))
                continue;
            DimensionGridType legalEntityPartnerGridType = ((ValueFinancialViewColumnConfig) afvc).getLegalEntityPartnerDimensionConfig().getDimensionGridType();
            if (legalEntityPartnerGridType == dimensionGridType) {
                return true;
            }
        }
        return false;
    }

    public boolean needsTimeLevelField(FinancialViewConfig.DimensionGridType dimensionGridType) {
        for (AbstractFinancialViewColumnConfig afvc : getColumnConfigs()) {
            if (!(afvc instanceof ValueFinancialViewColumnConfig))
                continue;
            DimensionGridType timeLevelGridType = ((ValueFinancialViewColumnConfig) afvc).getTimeLevelDimensionConfig().getDimensionGridType();
            if (timeLevelGridType == dimensionGridType) {
                return true;
            }
        }
        return false;
    }

    public boolean needsConsolidatableSelectionField(FinancialViewConfig.DimensionGridType dimensionGridType) {
        for (AbstractFinancialViewColumnConfig afvc : getColumnConfigs()) {
            if (!(afvc instanceof ValueFinancialViewColumnConfig))
                continue;
            DimensionGridType consolidatableGridType = ((ValueFinancialViewColumnConfig) afvc).getConsolidatableDimensionConfig().getDimensionGridType();
            if (consolidatableGridType == dimensionGridType) {
                return true;
            }
        }
        return false;
    }

    public boolean needsDisplayCurrencySelectionField(FinancialViewConfig.DimensionGridType dimensionGridType) {
        for (AbstractFinancialViewColumnConfig afvc : getColumnConfigs()) {
            if (!(afvc instanceof ValueFinancialViewColumnConfig))
                continue;
            DimensionGridType displayCurrencyGridType = ((ValueFinancialViewColumnConfig) afvc).getDisplayCurrencyDimensionConfig().getDimensionGridType();
            if (displayCurrencyGridType == dimensionGridType) {
                return true;
            }
        }
        return false;
    }

    public boolean needsTransactionCurrencySelectionField(FinancialViewConfig.DimensionGridType dimensionGridType) {
        for (AbstractFinancialViewColumnConfig afvc : getColumnConfigs()) {
            if (!(afvc instanceof ValueFinancialViewColumnConfig))
                continue;
            DimensionGridType transactionCurrencyGridType = ((ValueFinancialViewColumnConfig) afvc).getTransactionCurrencyDimensionConfig().getDimensionGridType();
            if (transactionCurrencyGridType == dimensionGridType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves each column's consolidatable against the two grid selections and reports whether
     * any two differ. Columns that resolve to null are ignored, so a single non-null value, or
     * none at all, gives false.
     */
    public boolean containsDifferentConsolidatables(IdentifiableView firstGridIdentifiableView, IdentifiableView secondGridIdentifiableView) {
        IdentifiableView compIdentifiableView = null;
        for (AbstractFinancialViewColumnConfig afvc : columnConfigs) {
            IdentifiableView identifiableView = resolveConsolidatableView(afvc, firstGridIdentifiableView, secondGridIdentifiableView);
            if (identifiableView == null) {
                continue;
            }
            // The first non-null value becomes the reference and compares equal to itself, so only
            // a later unequal value returns true, and it returns at once.
            if (compIdentifiableView == null) {
                compIdentifiableView = identifiableView;
            }
            if (!Util.equals(compIdentifiableView, identifiableView)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same test as containsDifferentConsolidatables, run over valuation level nodes.
     */
    public boolean containsDifferentValuationLevels(ValuationLevelTreeDataNode firstGridValuationLevelNode, ValuationLevelTreeDataNode secondGridValuationLevelNode) {
        ValuationLevelTreeDataNode compValuationLevelNode = null;
        for (AbstractFinancialViewColumnConfig afvc : columnConfigs) {
            ValuationLevelTreeDataNode valuationLevelNode = resolveValuationLevelNode(afvc, firstGridValuationLevelNode, secondGridValuationLevelNode);
            if (valuationLevelNode == null) {
                continue;
            }
            if (compValuationLevelNode == null) {
                compValuationLevelNode = valuationLevelNode;
            }
            if (!Util.equals(compValuationLevelNode, valuationLevelNode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces a new config whose column list holds new column objects of the same kinds in the
     * same order; the name object and the web-report flag are passed on unchanged.
     */
    @NotNull
    public FinancialViewConfig getCopy() {
        Map<AbstractFinancialViewColumnConfig, AbstractFinancialViewColumnConfig> columnConfigMap = new HashMap<AbstractFinancialViewColumnConfig, AbstractFinancialViewColumnConfig>();
        List<AbstractFinancialViewColumnConfig> columnConfigsCopy = new ArrayList<AbstractFinancialViewColumnConfig>();
        for (AbstractFinancialViewColumnConfig afvc : columnConfigs) {
            AbstractFinancialViewColumnConfig afvcCopy;
            // Each column's type code selects a blank default container of the matching class; a
            // code without a case throws IllegalArgumentException.
            switch (afvc.getType()) {
                case 4:
                    afvcCopy = ValueFinancialViewColumnConfig.getDefaultContainer(FinancialViewConfig.DimensionGridType.FIRST_GRID, null, null);
                    break;
                case 5:
                    afvcCopy = ValuePercentageFinancialViewColumnConfig.getDefaultContainer();
                    break;
                case 1:
                    afvcCopy = AbsDiffFinancialViewColumnConfig.getDefaultContainer();
                    break;
                case 2:
                    afvcCopy = PerDiffFinancialViewColumnConfig.getDefaultContainer();
                    break;
                case 3:
                    afvcCopy = TrafficLightDiffFinancialViewColumnConfig.getDefaultContainer();
                    break;
                case 7:
                    afvcCopy = CommentFinancialViewConfig.getDefaultContainer();
                    break;
                case 6:
                    afvcCopy = CurrencyRateFinancialViewColumnConfig.getDefaultContainer();
                    break;
                default:
                    throw new IllegalArgumentException("snh: unknown container found: " + columnConfigs);
            }
            // Visibility is set right away; all other settings come in the second pass.
            afvcCopy.setColumnVisible(afvc.isColumnVisible());
            // The map pairs each original column with its copy and is handed to every fill call
            // below.
            columnConfigMap.put(afvc, afvcCopy);
            columnConfigsCopy.add(afvcCopy);
        }
        // Filling starts only after all copies exist, so each fill call receives a map that
        // already holds the copy of every column, including columns further down the list. Index i
        // pairs each copy with its original.
        for (int i = 0; i < columnConfigs.size(); i++) {
            columnConfigsCopy.get(i).fillByColumnConfig(columnConfigs.get(i), columnConfigMap);
        }
        return new FinancialViewConfig(getName(), columnConfigsCopy, isAvailableAsWebReport());
    }

    /**
     * Maps a value column's time-level setting to a node. NO_GRID looks up the fixed view through
     * the supplier, or yields null when no view is set. The grid types return the caller's node
     * for that grid.
     */
    private TimeLevelTreeDataNode resolveTimeLevel(ValueFinancialViewColumnConfig vfvcc,
                                                   TimeLevelTreeDataNode firstGridTimeLevelTreeDataNode,
                                                   TimeLevelTreeDataNode secondGridTimeLevelTreeDataNode,
                                                   TimeLevelTreeDataNodeSupplier timeLevelTreeDataNodeSupplier) {
        ValueFinancialViewColumnConfig.DimensionConfig timeLevelDFR = vfvcc.getTimeLevelDimensionConfig();
        switch (timeLevelDFR.getDimensionGridType()) {
            case NO_GRID:
                IdentifiableView timeLevelIdentifiableView = timeLevelDFR.getDimensionIdentifiableView();
                if (timeLevelIdentifiableView != null) {
                    return timeLevelTreeDataNodeSupplier.getTimeLevel(timeLevelIdentifiableView.getObjectID());
                }
                break;
            case FIRST_GRID:
                return firstGridTimeLevelTreeDataNode;
            case SECOND_GRID:
                return secondGridTimeLevelTreeDataNode;
            default:
                throw new IllegalArgumentException("snh: unknown GridType " + timeLevelDFR.getDimensionGridType());
        }
        return null;
    }

    /**
     * Works the same way for the consolidatable dimension, except that a fixed setting returns its
     * view as it stands, which may be null; a non-value column gives null.
     */
    private IdentifiableView resolveConsolidatableView(AbstractFinancialViewColumnConfig afvc, IdentifiableView firstGridIdentifiableView, IdentifiableView secondGridIdentifiableView) {
        if (!(afvc instanceof ValueFinancialViewColumnConfig)) {
            return null;
        }
        ValueFinancialViewColumnConfig.DimensionConfig consolidableDFR = ((ValueFinancialViewColumnConfig) afvc).getConsolidatableDimensionConfig();
        switch (consolidableDFR.getDimensionGridType()) {
            case NO_GRID:
                return consolidableDFR.getDimensionIdentifiableView();
            case FIRST_GRID:
                return firstGridIdentifiableView;
            case SECOND_GRID:
                return secondGridIdentifiableView;
            default:
                throw new IllegalArgumentException("unknown dimensionGridType: " + consolidableDFR.getDimensionGridType());
        }
    }

    /**
     * Works like resolveConsolidatableView for the valuation level, but a fixed view is cast to
     * ValuationLevelTreeDataNode, so a view of another type fails here.
     */
    private ValuationLevelTreeDataNode resolveValuationLevelNode(AbstractFinancialViewColumnConfig afvc, ValuationLevelTreeDataNode firstGridValuationLevelNode, ValuationLevelTreeDataNode secondGridValuationLevelNode) {
        if (!(afvc instanceof ValueFinancialViewColumnConfig)) {
            return null;
        }
        ValueFinancialViewColumnConfig.DimensionConfig valuationLevelDFR = ((ValueFinancialViewColumnConfig) afvc).getValuationLevelDimensionConfig();
        switch (valuationLevelDFR.getDimensionGridType()) {
            case NO_GRID:
                return (ValuationLevelTreeDataNode) valuationLevelDFR.getDimensionIdentifiableView();
            case FIRST_GRID:
                return firstGridValuationLevelNode;
            case SECOND_GRID:
                return secondGridValuationLevelNode;
            default:
                throw new IllegalArgumentException("unknown dimensionGridType: " + valuationLevelDFR.getDimensionGridType());
        }
    }

    /**
     * Any type other than FIRST_GRID, NO_GRID included, adds the second-grid node.
     */
    private void addTimeLevel(Set<TimeLevelTreeDataNode> result, FinancialViewConfig.DimensionGridType dimensionGridType, TimeLevelTreeDataNode firstGridTimeLevelTreeDataNode, TimeLevelTreeDataNode secondGridTimeLevelTreeDataNode) {
        if (dimensionGridType == DimensionGridType.FIRST_GRID) {
            result.add(firstGridTimeLevelTreeDataNode);
        } else {
            result.add(secondGridTimeLevelTreeDataNode);
        }
    }

    /**
     * Tells where a column's dimension value comes from: NO_GRID means a value fixed in the
     * column's config, and the other two mean the current selection of that grid, as the resolve
     * methods show.
     */
    public enum DimensionGridType {
        FIRST_GRID,
        SECOND_GRID,
        NO_GRID
    }

    public enum Decimals {
        NO_DECIMALS,
        TWO_DECIMALS
    }

}
