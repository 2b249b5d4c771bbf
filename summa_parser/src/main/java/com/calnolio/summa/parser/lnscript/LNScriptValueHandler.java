/*
 * Turns each script result row into one value for the parser handler. handleRow reads the legal
 * entity, data level, adjustment level and optional transaction currency into a combination, and
 * rejects rows that lack any of the first three or hold a NaN or infinite Value. It skips zero
 * values. For the remaining values it collects the account and the optional partner, cost center
 * and transaction type from the selected dimension columns. It then reads the function area and
 * sub-ledger account when the dimension config asks for them, and passes everything, with year,
 * period and posting description, to ScriptParserHandler.addValue.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;
import ln.source.api.ScriptExecutionException;

/**
 * Wertebehandlung im Parser f&uuml;r LN-Scripte.
 */
public class LNScriptValueHandler {

    /**
     * Every accepted value goes to addValue on this handler. The config supplies the dimension
     * list and the function area and sub-ledger settings that are read for each row.
     */
    private final ScriptParserHandler parserHandler;
    private final AbstractLNParserConfig parserConfig;

    public LNScriptValueHandler(ScriptParserHandler parserHandler, AbstractLNParserConfig parserConfig) {
        this.parserHandler = parserHandler;
        this.parserConfig = parserConfig;
    }

    public void handleRow(InputDataRow row) throws ScriptExecutionException { try {
        // Buchungskreis, Datenebene, Bewertungsebene, Währungskreis
        final String companyId = row.getString("LegalEntityCode");
        final String timeLevelCode = row.getString("DataLevelCode");
        final String valuationLevelCode = row.getString("AdjustmentLevelCode");
        // The transaction currency column is optional: when the row has no such column, the
        // combination gets null instead of failing.
        String transactionCurrencyCode = row.getMetaData().containsColumnName("TransactionCurrencyCode") ? row.getString("TransactionCurrencyCode") : null;
        final ScriptParserHandler.SuSaImportCombination combination = new ScriptParserHandler.SuSaImportCombination(
                companyId,
                timeLevelCode,
                valuationLevelCode,
                transactionCurrencyCode);
        // The checks run in this order, so a row that lacks both the data level and the legal
        // entity reports the data level message.
        if (StringUtil.isEmpty(combination.getTimeLevelCode())) {
            throw new ScriptExecutionException(UIText.DE("Es existieren Datensätze ohne Definition der Datenebene!"));
        } else if (StringUtil.isEmpty(combination.getAdjustmentLevelCode())) {
            throw new ScriptExecutionException(UIText.DE("Es existieren Datensätze ohne Definition der Bewertungsebene!"));
        } else if (StringUtil.isEmpty(combination.getCompanyIDInDataSource())) {
            throw new ScriptExecutionException(UIText.DE("Es existieren Datensätze ohne Definition des Buchungskreises!"));
        }

        // A NaN or infinite value aborts the row with the row text attached. A value that
        // MathUtil.isZero accepts is skipped without error and never reaches addValue.
        final double value = row.getDouble("Value");
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new ScriptExecutionException(UIText.DE("Es existieren Datensätze mit ungültigen Werten!"), row.toString());
        } else if (!MathUtil.isZero(value)) {
            // nur nicht leere Werte nehmen
            String accountNumber = null;
            String partnerName = null;
            String costCenterNr = null;
            String attrTransactionTypeName = null;
            String functionAreaID = null;
            String debitorKreditorKontoID = null;
            String postingDescription = null;

            final int fiscalYear = row.getInt("FiscalYear");
            final int period = row.getInt("Period");

            // Kontodimension und Zusatzattribute
            for (DimensionContainer container : parserConfig.getDimensionConfig().getDimensionList()) {
                if (!container.isSelected()) {
                    continue;
                }
                // The column name is derived from the container code through FWHConstants, so the
                // script's output columns must follow that naming.
                final String dimensionColumnName = FWHConstants.createDimensionColumnName(container.getCode());

                switch (container.getDimension()) {
                    // Kontonummer
                    case GL_ACCOUNT:
                        // The account is mandatory: a missing column or an empty number fails the
                        // row. The other dimensions simply stay null when their column is absent.
                        if (!row.getMetaData().containsColumnName(dimensionColumnName)) {
                            throw new ScriptExecutionException(UIText.DE("Keine Kontendimension gefunden!"));
                        }

                        accountNumber = row.getString(dimensionColumnName);
                        if (StringUtil.isEmpty(accountNumber)) {
                            throw new ScriptExecutionException(UIText.DE("Keine Kontonummer gesetzt!"));
                        }
                        break;

                    case LEGAL_ENTITY_PARTNER:
                        if (row.getMetaData().containsColumnName(dimensionColumnName)) {
                            partnerName = row.getString(dimensionColumnName);
                        }
                        break;

                    case COST_CENTER:
                        if (row.getMetaData().containsColumnName(dimensionColumnName)) {
                            costCenterNr = row.getString(dimensionColumnName);
                        }
                        break;

                    case TRANSACTION_TYPE:
                        if (row.getMetaData().containsColumnName(dimensionColumnName)) {
                            attrTransactionTypeName = row.getString(dimensionColumnName);
                        }
                        break;
                }
            }

            LNFWHParserDimensionConfig dimConfig = parserConfig.getDimensionConfig();
            // When enabled, the function area column must be present; if it is missing, the
            // exception message includes the column name.
            if (dimConfig.handleFunctionArea()) {
                // Funktionsbereich
                String fieldName = FWHConstants.createDimensionColumnName(dimConfig.getDimCodeFunctionArea());
                if (!row.getMetaData().containsColumnName(fieldName)) {
                    throw new ScriptExecutionException(
                            UITextBlock.textDE("Die Spalte '%1' ist nicht im Ergebnis vorhanden!")
                                    .param("%1", Text.safeValueOf(fieldName))
                                    .build());
                }

                functionAreaID = row.getString(fieldName);
            }
            // The sub-ledger account column is required under the same rule, but only when
            // tranformDebKredValues is true.
            if (dimConfig.tranformDebKredValues()) {
                String fieldName = FWHConstants.createDimensionColumnName(dimConfig.getDimCodeSubLedgerAccount());
                if (!row.getMetaData().containsColumnName(fieldName)) {
                    throw new ScriptExecutionException(
                            UITextBlock.textDE("Die Spalte '%1' ist nicht im Ergebnis vorhanden!")
                                    .param("%1", Text.safeValueOf(fieldName))
                                    .build());
                }
                debitorKreditorKontoID = row.getString(fieldName);
            }

            // Buchungsbeschreibung
            if (accountNumber == null) {
                // This point is reached when no selected container has the GL_ACCOUNT dimension,
                // because an empty account from a present column has already thrown above.
                throw new ScriptExecutionException(UIText.DE("Keine Kontendimension gefunden!"));
            } else if (row.getMetaData().containsColumnName("PostingDescription")) {
                postingDescription = row.getString("PostingDescription");
            }
            // The posting description stays null unless the row has a PostingDescription column,
            // and unconfigured optional fields are also passed as null.
            parserHandler.addValue(
                    combination, accountNumber, partnerName, costCenterNr, attrTransactionTypeName,
                    functionAreaID, debitorKreditorKontoID, fiscalYear, period, value, postingDescription);
        }
    } catch (ScriptExecutionException sce) { throw keepException(sce); }
    }

    /**
     * Returns the given exception unchanged, so handleRow rethrows the same instance it caught.
     */
    private static ScriptExecutionException keepException(ScriptExecutionException sce) {
        return sce;
    }

}
