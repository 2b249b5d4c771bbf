/*
 * Builds a 13-column Excel export of diagnostic test rows that callers add one at a time with
 * appendRow. Two label rows come before the data rows. The first label row holds a sum over column
 * M, and the second holds the column titles. Each data row lists its account and dimensions in
 * columns A–H, a ~wert(...) reference in J, the expected value in K, and in M a formula that gives
 * 1 when J and K differ. The header sum therefore counts mismatching rows. The kind byte sets both
 * the reference prefix and how the period is formatted.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.excel.export.ExcelExportTable;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;

import calnolio.service.excel.ExcelFormula;
import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

/**
 * This class defines the {@link ExcelExportTable} view for diagnostic tests
 */
public class AutomaticTestsExcelExportTable implements ExcelExportTable{

    /**
     * Keeps a margin of 100 rows below the Excel 2007 sheet limit, which leaves room for the label
     * rows.
     */
    private static final int maxRowCount = ExcelVersion.EXCEL_2007.getMaxRows() - 100;

    /**
     * Holds the data rows in insertion order; row index i of getDataItem reads rows.get(i).
     */
    private final List<ValueContainer> rows;
    private final Data sheetName;


    /** indicates the kind of test */
    private final byte kind;

    /** name of the statistic used in the value reference */
    private final String statName;

    /**
     * The table starts empty; rows are added only through appendRow.
     */
    public AutomaticTestsExcelExportTable(@NotNull Data sheetName, byte kind, String statName) {
        this.sheetName = sheetName;
        this.kind = kind;
        this.statName = statName;

        rows = new ArrayList<>();
    }

    @Override
    public void prepareExport() {
        //nothing to prepare
    }

    @Override
    public int getColumnCount() {
        // Covers columns 0–12, i.e. A–M. Columns 8 and 11 have no case in getDataItem or
        // getColumnLabel, so they stay empty.
        return 13;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getRowLabelColumnCount() {
        return 0;
    }

    @Override
    public int getColumnLabelRowCount() {
        // Because of these two label rows, data row i lands on Excel row i + 3; the formulas in
        // getDataItem and getColumnLabel rely on that offset.
        return 2;
    }

    @Override
    public int getColumnSpanning(int row, int column) {
        return 1;
    }

    @Override
    public Object getDataItem(int row, int column) {
        // An index outside rows fails in the list lookup. Columns 0–5 read their objects without a
        // null check, while columns 6 and 7 fall back to an empty string.
        switch (column) {
            case 0: {
                return rows.get(row).getAccount().getNameAsString();
            }
            case 1: {
                return formatPeriod(rows.get(row).getTimeLevel());
            }
            case 2: {
                return rows.get(row).getValuationLevel().getNameAsString();
            }
            case 3: {
                return rows.get(row).getTimeLevel().getNameAsString();
            }
            case 4: {return rows.get(row).getOrganisationElementReference().getNameAsString();}
            case 5: {return rows.get(row).getDisplayCurrency().getNameAsString();}
            case 6: {return rows.get(row).getLegalEntityPartner() != null ? rows.get(row).getLegalEntityPartner().getNameAsString() : "";}
            case 7: {return rows.get(row).getTransactionType() != null ? rows.get(row).getTransactionType().getNameAsString() : "";}
            // Column J holds the textual reference built by buildValueReference, not a computed
            // number.
            case 9: {
                //wert
                return buildValueReference(rows.get(row));
            }
            case 10: {
                //expected value
                return new FormattedNumber(rows.get(row).getViewValue(), rows.get(row).getDecimalDigits(), false);
            }
            // Uses the row + 3 offset: row 0 gets If(J3=K3,0,1), which is 0 when the referenced
            // value equals the expected value in K and 1 otherwise.
            case 12: {
                //error formula for the row
                return ExcelFormula.createDefault("If(J" + (row + 3) + "=K" + (row + 3) + ",0,1)");
            }
        }
        return "";
    }

    @Override
    public Object getColumnLabel(int row, int column) {
        switch (column) {
            case 0: {
                // The first label row has index -2, which is minus getColumnLabelRowCount(); every
                // other label row index gets the column title.
                return row == -getColumnLabelRowCount() ? "Fehler:" : "Konto";
            }
            case 1: {
                // For 5 data rows this produces Sum(M3:M8), so the cell beside "Fehler:" adds up
                // the per-row error flags from column M.
                return row == -getColumnLabelRowCount() ?
                        ExcelFormula.createDefault("Sum(M3:M" + (getRowCount() + 3) + ")") : "Zeitraum";
            }
            case 2: {
                return row == -getColumnLabelRowCount() ? "" : "Bewertungsebene";
            }
            case 3: {return row == -getColumnLabelRowCount() ? "" : "Datenebene";}
            case 4: {return row == -getColumnLabelRowCount() ? "" : "Buchungskreis";}
            case 5: {return row == -getColumnLabelRowCount() ? "" : "Währung";}
            case 6: {return row == -getColumnLabelRowCount() ? "" : "Partner";}
            case 7: {return row == -getColumnLabelRowCount() ? "" : "Bewegungsart";}
            case 9: {
                return row == -getColumnLabelRowCount() ? "" : "Wert";
            }
            case 10: {
                return row == -getColumnLabelRowCount() ? "" : "Erwarteter Wert";
            }
            case 12: {
                return row == -getColumnLabelRowCount() ? "" : "Fehler";
            }
        }
        return "";
    }

    @Override
    public Object getRowLabel(int row, int column) {
        // getRowLabelColumnCount returns 0, so there are no row label cells, and any call to this
        // method fails.
        throw new IllegalStateException("unknown row label: " + row);
    }

    @Override
    public LNCellFormat getCellFormat(int row, int column) {
        switch (column) {
            default: return new LNCellFormat();
        }
    }

    @Override
    public int getRowHeight(int i) {
        return 20;
    }

    @Override
    public int getColumnWidth(int i) {
        return 100;
    }

    @NotNull
    @Override
    public Data getSheetName() {
        return sheetName;
    }

    public void appendRow(ValueContainer row) {
        rows.add(row);
    }

    @Override
    public boolean isRowCountExceeded() {
         // Becomes true only once the row list is larger than maxRowCount; appendRow itself adds
         // rows without checking this limit.
         return rows.size() > maxRowCount;
    }

    /**
     * builds the navigation syntax for a single row of the table
     * @param row the row to reference
     * @return the navigation URL format
     */
    private String buildValueReference(ValueContainer row) {
        // Builds ~wert(prefix;account=...;period=B;adjustmentlevel=...;datalevel=...;organisation
        // element=...;currency=...). Each object appears as its InternalURL, and period is always
        // the literal B.
        StringBuilder value = new StringBuilder("~wert(");

        value.append(buildStatPrefix());
        value.append(";account=" + InternalURL.create(row.getAccount().getObjectID()));
        value.append(";period=B");
        value.append(";adjustmentlevel=" + InternalURL.create(row.getValuationLevel().getObjectID()));
        value.append(";datalevel=" + InternalURL.create(row.getTimeLevel().getObjectID()));
        value.append(";organisation element=" + InternalURL.create(row.getOrganisationElementReference().getObjectID()));
        value.append(";currency=" + InternalURL.create(row.getDisplayCurrency().getObjectID()));
        // The partner and transactiontype segments are left out when these are null, just as
        // columns G and H then show an empty string.
        String partner = row.getLegalEntityPartner() != null ? ";partner=" + InternalURL.create(row.getLegalEntityPartner().getObjectID()) : "";
        value.append(partner);
        String transType = row.getTransactionType() != null ? ";transactiontype=" + InternalURL.create(row.getTransactionType().getObjectID()) : "";
        value.append(transType);

        value.append(")");
        return value.toString();
    }

    /**
     * builds the prefix of ~wert()
     * @return the statistic or financial prefix
     */
    private String buildStatPrefix() {
        StringBuilder value = new StringBuilder();
        // kind 2 gives stat="<statName>" with the name inserted as is; every other kind gives fin.
        if(kind == 2) {
            value.append("stat=\"");
            value.append(statName);
            value.append("\"");
        } else {
            value.append("fin");
        }
        return value.toString();
    }

    /**
     * formats a timelevel to a time period
     * @param row the time level to format
     * @return the formatted period
     */
    private String formatPeriod(TimeLevel row) {
        StringBuilder result = new StringBuilder();
        // kind 11 shows only the last month of the usable month range as month.year; any other
        // kind shows first month.year-last month.year.
        if(kind == 11) {
            result.append(row.getUsableMonthRange().getLastMonth().getMonthOfYear());
            result.append(".");
            result.append(row.getUsableMonthRange().getLastMonth().getYear());
        } else {
            result.append(row.getUsableMonthRange().getFirstMonth().getMonthOfYear());
            result.append(".");
            result.append(row.getUsableMonthRange().getFirstMonth().getYear());
            result.append("-");
            result.append(row.getUsableMonthRange().getLastMonth().getMonthOfYear());
            result.append(".");
            result.append(row.getUsableMonthRange().getLastMonth().getYear());
        }
        return result.toString();
    }

}
