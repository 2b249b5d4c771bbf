/*
 * Wraps a string cell that names a profit-center object and binds it to one of four kinds, chosen
 * once at construction from the dimension keyword passed with the cell. The private enum holds,
 * for each kind, the ProfitCenter subclass to look the value up as, the kind to try next, and the
 * German not-found message. The outer methods only delegate to the chosen constant. Accounting
 * areas chain on to business units and consolidation areas to consolidation units, while both unit
 * kinds end the chain. A dimension that matches none of the four keyword sets makes construction
 * fail.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.shared.SummaTokens;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProfitCenterExcelCellString extends ExcelCellString {

    /**
     * Fixed at construction from dimension; every lookup-class, next-class and message method
     * delegates to it.
     */
    private final ProfitCenterTypeSupport typeSupport;
    /**
     * Keyword as passed by the caller, kept so error messages can quote it and the is-checks can
     * test it.
     */
    private final String dimension;

    ProfitCenterExcelCellString(
            int row,
            int column,
            ExcelBESheetContainer sheetContainer,
            String dimension
    ) {
        super(row, column, sheetContainer);
        this.dimension = dimension;
        // dimension has to be assigned first, because resolveTypeSupport reads it through the
        // is-checks; resolving earlier would classify an unset value.
        typeSupport = resolveTypeSupport();
    }

    ProfitCenterExcelCellString(int row, int column, String sheetName, String dimension) {
        super(row, column, sheetName);
        this.dimension = dimension;
        // Same ordering rule as the other constructor: store dimension, then resolve.
        typeSupport = resolveTypeSupport();
    }

    /**
     * Each of these four checks tests dimension against one keyword set. If the sets overlapped,
     * resolveTypeSupport would take the first match in its own order.
     */
    boolean isAccountingArea() {
        return SummaTokens.Dimensions.ACCOUNTING_AREA.contains(dimension);
    }

    boolean isConsolidationArea() {
        return SummaTokens.Dimensions.CONSOLIDATION_AREA.contains(dimension);
    }

    boolean isBusinessUnit() {
        return SummaTokens.Dimensions.BUSINESS_UNIT.contains(dimension);
    }

    boolean isConsolidationUnit() {
        return SummaTokens.Dimensions.CONSOLIDATION_UNIT.contains(dimension);
    }

    String getDimension() {
        return dimension;
    }

    Class<? extends ProfitCenter> getProfitCenterClass() {
        return typeSupport.getProfitCenterClass();
    }

    /**
     * Gives the kind to fall back to. ACCOUNTING_AREA yields BusinessUnit.class,
     * CONSOLIDATION_AREA yields ConsolidationUnit.class, and either unit kind yields null.
     */
    @Nullable
    Class<? extends ProfitCenter> getNextProfitCenterClass() {
        ProfitCenterTypeSupport nextSupport = typeSupport.getNextSupport();
        return nextSupport == null ? null : nextSupport.getProfitCenterClass();
    }

    /**
     * Combines the superclass's cell name and cell value with the message text of the resolved
     * kind.
     */
    @NotNull
    UIText createNotFoundText(String cellName) {
        return typeSupport.buildNotFoundText(getCellName(cellName), getValue());
    }

    /**
     * One constant per supported dimension; each supplies the three abstract methods declared at
     * the end.
     */
    private enum ProfitCenterTypeSupport {
        ACCOUNTING_AREA {
            @Override
            Class<? extends ProfitCenter> getProfitCenterClass() {
                return AccountingArea.class;
            }

            @NotNull
            @Override
            ProfitCenterTypeSupport getNextSupport() {
                return BUSINESS_UNIT;
            }

            @NotNull
            @Override
            UIText buildNotFoundText(String cellName, String cellValue) {
                return UIText.textDE("%1: Der Buchungskreis '%2' wurde nicht gefunden.")
                        .param("%1", Text.safeValueOf(cellName))
                        .param("%2", Text.safeValueOf(cellValue))
                        .build();
            }
        },
        CONSOLIDATION_AREA {
            @Override
            Class<? extends ProfitCenter> getProfitCenterClass() {
                return ConsolidationArea.class;
            }

            @NotNull
            @Override
            ProfitCenterTypeSupport getNextSupport() {
                return CONSOLIDATION_UNIT;
            }

            @NotNull
            @Override
            UIText buildNotFoundText(String cellName, String cellValue) {
                return UIText.textDE("%1: Der Konsolidierungskreis '%2' wurde nicht gefunden.")
                        .param("%1", Text.safeValueOf(cellName))
                        .param("%2", Text.safeValueOf(cellValue))
                        .build();
            }
        },
        BUSINESS_UNIT {
            @Override
            Class<? extends ProfitCenter> getProfitCenterClass() {
                return BusinessUnit.class;
            }

            @Nullable
            @Override
            ProfitCenterTypeSupport getNextSupport() {
                return null;
            }

            @NotNull
            @Override
            UIText buildNotFoundText(String cellName, String cellValue) {
                return UIText.textDE("%1: Die Kostenstelle '%2' wurde nicht gefunden.")
                        .param("%1", Text.safeValueOf(cellName))
                        .param("%2", Text.safeValueOf(cellValue))
                        .build();
            }
        },
        CONSOLIDATION_UNIT {
            @Override
            Class<? extends ProfitCenter> getProfitCenterClass() {
                return ConsolidationUnit.class;
            }

            @Nullable
            @Override
            ProfitCenterTypeSupport getNextSupport() {
                return null;
            }

            @NotNull
            @Override
            UIText buildNotFoundText(String cellName, String cellValue) {
                return UIText.textDE("%1: Die Konsolidierungseinheit '%2' wurde nicht gefunden.")
                        .param("%1", Text.safeValueOf(cellName))
                        .param("%2", Text.safeValueOf(cellValue))
                        .build();
            }
        };

        abstract Class<? extends ProfitCenter> getProfitCenterClass();

        /**
         * Null marks the end of the chain; only BUSINESS_UNIT and CONSOLIDATION_UNIT return it.
         */
        @Nullable
        abstract ProfitCenterTypeSupport getNextSupport();

        @NotNull
        abstract UIText buildNotFoundText(String cellName, String cellValue);
    }

    /**
     * Checks run accounting area, consolidation area, business unit, consolidation unit, and the
     * first hit wins. For example, a dimension in the business-unit set yields BUSINESS_UNIT,
     * whose next class is null.
     */
    private ProfitCenterTypeSupport resolveTypeSupport() {
        if (isAccountingArea()) {
            return ProfitCenterTypeSupport.ACCOUNTING_AREA;
        } else if (isConsolidationArea()) {
            return ProfitCenterTypeSupport.CONSOLIDATION_AREA;
        } else if (isBusinessUnit()) {
            return ProfitCenterTypeSupport.BUSINESS_UNIT;
        } else if (isConsolidationUnit()) {
            return ProfitCenterTypeSupport.CONSOLIDATION_UNIT;
        }
        // Reached when dimension is in none of the four sets, so no object is built for it.
        throw new IllegalStateException("snh: Can't handle Profit Center!");
    }

}
