/*
 * Extends the ETL process context with the year, period, legal entity and set of data source
 * combinations for an account-rows drill-down. It also holds the parser config, whose dimension
 * list decides which dimensions are exported. getDataSourceCombinations flattens the combinations
 * into rows of combination ID, dimension code and element code, and AccountRowsDrillDownETLProcess
 * writes these rows into LN_CombinationList.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.parser.lnscript.LNScriptParserConfig;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.NameData;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;

public class AccountRowsDrillDownProcessContext extends ETLProcessContext {

    /**
     * Column layout shared by every generated row: an Int32 combination ID and two VarChar columns
     * for the dimension and element codes, set by index 0, 1 and 2.
     */
    private static final DataRowMetaData rowMetaData = new DataRowMetaData(Arrays.asList(
            new DataColumn("CombinationID", UserDefinedDataType.valueOf(Int32.TYPE)),
            new DataColumn("DimensionCode", UserDefinedDataType.valueOf(VarChar.TYPE)),
            new DataColumn("ElementCode", UserDefinedDataType.valueOf(VarChar.TYPE))));

    private final LNScriptParserConfig parserConfig;
    private final int year;
    private final int period;
    private final String company;
    /**
     * The set is iterated in its own order, and that order decides which combination gets which
     * ID.
     */
    private final Set<ExternalBookingDrillerContext.DataSourceCombination> combinations;

    public AccountRowsDrillDownProcessContext(@NotNull NameData nameData, ScriptContainer scriptContainer,
                                              DOMVariableDataProvider dataProvider, LNScriptParserConfig parserConfig,
                                              int year, int period, String company, Set<ExternalBookingDrillerContext.DataSourceCombination> combinations) {
        super(nameData, scriptContainer, dataProvider);
        this.parserConfig = parserConfig;
        this.year = year;
        this.period = period;
        this.company = company;
        this.combinations = combinations;
    }

    public int getYear() {
        return year;
    }

    public int getPeriod() {
        return period;
    }

    public String getCompany() {
        return company;
    }

    public List<InputDataRow> getDataSourceCombinations() throws ImportParseException { try {
        List<InputDataRow> rowList = new ArrayList<>();
        // The ID is incremented before use, so the first combination gets 1, and all rows of one
        // combination share its ID.
        int combinationID = 0;

        // Konten
        List<DimensionContainer> dimensionList = parserConfig.getDimensionConfig().getDimensionList();

        // iteriere über alle Kombinationen
        for (ExternalBookingDrillerContext.DataSourceCombination dataSourceCombination : combinations) {
            combinationID += 1;
            // Dimensions are visited in config list order, so the rows within a combination follow
            // that order.
            for (DimensionContainer dc : dimensionList) {
                if (!dc.isSelected()) {
                    continue;
                }
                // A selected dimension with no data source in this combination produces no row.
                final ExternalBookingDrillerContext.DataSource dataSource = dc.getDimension().getDataSource(dataSourceCombination);
                if (dataSource != null) {
                    final MutableInputDataRow row = new MutableInputDataRow(rowMetaData);
                    row.set(0, combinationID);
                    row.set(1, dc.getCode());

                    // With a technical config, the element code comes from a dimension-specific
                    // attribute. Without one, it is the data source's own name.
                    final TechnicalConfig config = dataSource.getTechnicalConfig();
                    // Dimensionselement an der DatenSource ist gültig, wenn es eine Technische Konfiguration hat
                    // oder es das Element der Dimension des Fremdsystems hat und nicht von Summa
                    if (config != null) {
                        final String elementCode;
                        // technische Konfiguration
                        switch (dc.getDimension()) {
                            case GL_ACCOUNT:
                                elementCode = dataSource.getAttributeValue("baseAccountNr");
                                break;
                            case LEGAL_ENTITY_PARTNER:
                                elementCode = dataSource.getAttributeValue("legalEntityPartnerNr");
                                break;
                            case COST_CENTER:
                                elementCode = dataSource.getAttributeValue("profitCenterNr");
                                break;
                            case TRANSACTION_TYPE:
                                elementCode = dataSource.getAttributeValue("transactionTypeName");
                                break;
                            // Selected dimensions other than the four named cases fall back to the
                            // name in the data source, even when a technical config exists.
                            default:
                                elementCode = dataSource.getNameInDataSource();
                                break;
                        }
                        row.set(2, elementCode);
                    } else {
                        row.set(2, dataSource.getNameInDataSource());
                    }
                    rowList.add(row);
                }
            }

            // times
            final ExternalBookingDrillerContext.DataSource timeLevelDS = dataSourceCombination.getTimeLevelDataSource();
            if (timeLevelDS.getTechnicalConfig() != null) {
                final MutableInputDataRow row = new MutableInputDataRow(rowMetaData);
                row.set(0, combinationID);
                row.set(1, "DataLevel");
                row.set(2, timeLevelDS.getAttributeValue("timeLevelID"));
                rowList.add(row);
            }

            // valuation levels
            final ExternalBookingDrillerContext.DataSource adjustmentLevelDS = dataSourceCombination.getValuationLevelDataSource();
            if (adjustmentLevelDS.getTechnicalConfig() != null) {
                final MutableInputDataRow row = new MutableInputDataRow(rowMetaData);
                row.set(0, combinationID);
                row.set(1, "AdjustmentLevel");
                row.set(2, adjustmentLevelDS.getAttributeValue("valuationLevelID"));
                rowList.add(row);
            }
        }

        return rowList;
    } catch (ImportParseException ipe) { throw keepImportException(ipe); }
    }

    /**
     * Returns the exception unchanged, so the catch rethrows the same instance.
     */
    private static ImportParseException keepImportException(ImportParseException ipe) {
        return ipe;
    }

}
