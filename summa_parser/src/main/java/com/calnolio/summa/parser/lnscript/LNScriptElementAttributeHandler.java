/*
 * Gathers element attribute rows in two phases: handleRow is called per imported row and buffers
 * rows whose dimension code is configured, grouped by legal entity code. fillAllElementAttributes
 * must then be called after the last row; it hands each buffered record to the parser handler
 * according to its dimension and finishes with fillSeparateNameAccounts. The code-to-dimension map
 * is built once from the parser config, and the per-entity buffer is the state shared between the
 * two phases.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.summa.parser.stagingarea.ScriptBasedParserUtil;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects element attribute rows from the imported data and passes them on to the parser handler
 * once all rows have been read.
 */
public class LNScriptElementAttributeHandler {

    private final Map<String, DimensionContainer> containersByCode;
    private final ScriptParserHandler parserHandler;
    private final Map<String, List<AttributeRecord>> recordsByLegalEntity = new HashMap<>();

    public LNScriptElementAttributeHandler(ScriptParserHandler parserHandler, AbstractLNParserConfig parserConfig) {
        containersByCode = new HashMap<>();
        this.parserHandler = parserHandler;
        // Keyed by dimension code; if two configured dimensions share a code, the later one
        // replaces the earlier.
        for (DimensionContainer container : parserConfig.getDimensionConfig().getDimensionList()) {
            containersByCode.put(container.getCode(), container);
        }
    }

    /**
     * Records the attribute row if its dimension code belongs to a configured dimension.
     */
    public void handleRow(InputDataRow row) {
        String dimensionCode = row.getString("DimensionCode");
        // Rows whose code is not in the configured dimension list are dropped without error.
        DimensionContainer dim = containersByCode.get(dimensionCode);

        if (dim != null) {
            String legalEntityCode = row.getString("LegalEntityCode");
            String elementCode = row.getString("ElementCode");
            String name = row.getString("Name");
            // Validity range is built from the row's fiscal year and its period bounds.
            BookingPeriodRange validRange = ScriptBasedParserUtil.createBookingPeriodRange(row.getInt("FiscalYear"), row.getInt("PeriodFrom"), row.getInt("PeriodTo"));

            //collect per legal entity, applied in fillAllElementAttributes()
            List<AttributeRecord> records = recordsByLegalEntity.get(legalEntityCode);
            // The first row of a legal entity creates its list; later rows append, keeping read
            // order within the entity.
            if (records == null) {
                records = new ArrayList<>();
                recordsByLegalEntity.put(legalEntityCode, records);
            }
            records.add(new AttributeRecord(validRange, dim.getDimension(), elementCode, name));
        }
    }

    public void fillAllElementAttributes() {
        // Legal entities are visited in HashMap order, which is unspecified; only the order within
        // one entity follows the input.
        for (Map.Entry<String, List<AttributeRecord>> entries : recordsByLegalEntity.entrySet()) {
            String legalEntity = entries.getKey();
            for (AttributeRecord record : entries.getValue()) {
                // Only accounts and transaction types receive the validity range; cost centers and
                // partners get code and name only, and other dimensions are buffered but ignored
                // here.
                switch (record.getDimension()) {
                    case GL_ACCOUNT:
                        parserHandler.addAccount(legalEntity, record.getElementCode(), record.getName(), record.getValidRange());
                        break;
                    case COST_CENTER:
                        // The COST_CENTER dimension is passed to addProfitCenter.
                        parserHandler.addProfitCenter(legalEntity, record.getElementCode(), record.getName());
                        break;
                    case TRANSACTION_TYPE:
                        parserHandler.addTransactionType(legalEntity, record.getElementCode(), record.getName(), record.getValidRange());
                        break;
                    case LEGAL_ENTITY_PARTNER:
                        parserHandler.addLegalEntityPartner(legalEntity, record.getElementCode(), record.getName());
                        break;
                    default:
                        //do nothing
                }
            }
        }
        // Called once after all entities, also when no rows were buffered.
        parserHandler.fillSeparateNameAccounts();
    }

    /**
     * Immutable snapshot of one relevant row, kept until fillAllElementAttributes runs.
     */
    private static class AttributeRecord {

        private final BookingPeriodRange validRange;
        private final DimensionContainer.Dimension dimension;
        private final String elementCode;
        private final String name;

        private AttributeRecord(BookingPeriodRange validRange,
                                DimensionContainer.Dimension dimension,
                                String elementCode,
                                String name) {
            this.validRange = validRange;
            this.dimension = dimension;
            this.elementCode = elementCode;
            this.name = name;
        }

        public BookingPeriodRange getValidRange() {
            return validRange;
        }

        public DimensionContainer.Dimension getDimension() {
            return dimension;
        }

        public String getElementCode() {
            return elementCode;
        }

        public String getName() {
            return name;
        }
    }
}
