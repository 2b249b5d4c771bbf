/*
 * Writes a tab-separated UTF-8 export of values, limited to objects tagged with a string GMT_KEY
 * attribute. createDimensionParameterIterator runs allFiller inside a read access on the named
 * database. That fills four lists of tagged data levels, consolidation units, positions or
 * accounts, and adjustment levels, which then go to DimensionParameterIterator. The overridden
 * hooks then write the output: startExport emits the header, each writeValue appends one line for
 * a non-zero value, and finishExport closes the stream. The output may be gzip-wrapped, depending
 * on how the factory was called.
 */
package com.calnolio.summa.servlet.model.exportservice.gmtservice;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFormatter;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.servlet.model.exportservice.AbstractDimensionValueExporter;
import com.calnolio.summa.servlet.model.exportservice.DimensionParameterIterator;
import com.calnolio.summa.servlet.model.exportservice.DimensionParameterKey;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.ConsolidationUnitParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DataLevelParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DimensionParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.ValueHolderParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import ln.base_util.EncodingUtil;
import ln.base_util.FormatUtil;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

public class GMTDimensionValueExporter extends AbstractDimensionValueExporter {

    private static final String TAB = "\t";
    private static final String NEWLINE = "\n";
    private static final String DATALEVEL_NAME = "DataLevel.Name";
    private static final String DATALEVEL_GMT = "DataLevel.GMT";
    private static final String ADJUSTMENTLEVEL_NAME = "AdjustmentLevel.Name";
    private static final String ADJUSTMENTLEVEL_GMT = "AdjustmentLevel.GMT";
    private static final String CONSOLIDATIONUNIT_NAME = "ConsolidationUnit.Name";
    private static final String CONSOLIDATIONUNIT_GMT = "ConsolidationUnit.GMT";
    private static final String ACCOUNT_NAME = "Account.Name";
    private static final String ACCOUNT_GMT = "Account.GMT";
    private static final String CURRENCY = "Currency";
    private static final String PERIOD = "Period";
    private static final String DEBIT = "Debit";
    private static final String CREDIT = "Credit";

    /**
     * Twelve tab-separated column names. formatLine must append its fields in this same order, or
     * the columns drift out of line.
     */
    private static final String HEADER = DATALEVEL_NAME + TAB +
            DATALEVEL_GMT + TAB +
            ADJUSTMENTLEVEL_NAME + TAB +
            ADJUSTMENTLEVEL_GMT + TAB +
            CONSOLIDATIONUNIT_NAME + TAB +
            CONSOLIDATIONUNIT_GMT + TAB +
            ACCOUNT_NAME + TAB +
            ACCOUNT_GMT + TAB +
            CURRENCY + TAB +
            PERIOD + TAB +
            DEBIT + TAB +
            CREDIT;

    /**
     * Either a plain file stream or a gzip wrapper around one. It is closed only by finishExport.
     */
    private final OutputStream output;
    /**
     * These four lists are filled by the fillers below and passed as they are to the iterator.
     * Nothing in this class clears them.
     */
    private final List<DataLevelParameter> dataLevelParameters = new ArrayList<DataLevelParameter>();
    private final List<DimensionParameter> adjustmentLevelParameters = new ArrayList<DimensionParameter>();
    private final List<ConsolidationUnitParameter> consolidationUnitParameters = new ArrayList<ConsolidationUnitParameter>();
    private final List<ValueHolderParameter> valueHolderParameters = new ArrayList<ValueHolderParameter>();
    /**
     * Runs the fillers in a fixed order: data levels, consolidation units, value holders, then
     * adjustment levels. An exception from one filler stops the rest, so the later lists stay
     * unfilled. The filler fields it uses are declared further down, which works because they are
     * read only when fill runs, after construction.
     */
    private GMTAttributeContainerFiller allFiller = new GMTAttributeContainerFiller() {

        @Override
        public void fill() throws IncompleteDimensionParameterException {
            dataLevelFiller.fill();
            consolidationFiller.fill();
            valueHolderFiller.fill();
            adjustmentLevelFiller.fill();
        }
    };

    private GMTAttributeContainerFiller dataLevelFiller = new GMTAttributeContainerFiller() {

        @Override
        public void fill() throws IncompleteDimensionParameterException {
            // Data levels without a string GMT value are skipped.
            Iterator<TimeLevel> timeLevelIter = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
            while (timeLevelIter.hasNext()) {
                TimeLevel dataLevel = timeLevelIter.next();
                String gmt = getGMTAttribute(dataLevel);
                if (gmt == null) {
                    continue;
                }
                DataLevelParameter dataLevelParameter = new DataLevelParameter(dataLevel, gmt);
                if (!dataLevelParameters.contains(dataLevelParameter)) {
                    dataLevelParameters.add(dataLevelParameter);
                }
            }

            // An export with no tagged data level is refused.
            if (dataLevelParameters.isEmpty()) {
                throw new IncompleteDimensionParameterException("No tagged Data-Levels found.");
            }
        }

    };

    private GMTAttributeContainerFiller adjustmentLevelFiller = new GMTAttributeContainerFiller() {

        @Override
        public void fill() throws IncompleteDimensionParameterException {
            // Adjustment levels need no extra data, so they use the plain base parameter.
            Iterator<ValuationLevel> adjustmentLevelIter = SummaIndexManager.current().getValuationLevelClassIndex().getAllElements();
            while (adjustmentLevelIter.hasNext()) {
                ValuationLevel adjustmentLevel = adjustmentLevelIter.next();
                String gmt = getGMTAttribute(adjustmentLevel);
                if (gmt == null) {
                    continue;
                }
                DimensionParameter adjustmentLevelParameter = new DimensionParameter(adjustmentLevel.getObjectID(),
                                                                                     adjustmentLevel.getNameAsString(),
                                                                                     gmt);
                if (!adjustmentLevelParameters.contains(adjustmentLevelParameter)) {
                    adjustmentLevelParameters.add(adjustmentLevelParameter);
                }
            }

            if (adjustmentLevelParameters.isEmpty()) {
                throw new IncompleteDimensionParameterException("No tagged Adjustment-Levels found.");
            }
        }
    };

    private GMTAttributeContainerFiller consolidationFiller = new GMTAttributeContainerFiller() {

        @Override
        public void fill() throws IncompleteDimensionParameterException {
            // Collects both sources into one set, so an object returned by both facades is
            // processed only once.
            Set<Attributable> all = new HashSet<Attributable>();
            CollectionUtil.addAllToCollection(all, SummaRoot.current().getOrganisationElementFacade().getAllAttributables());
            CollectionUtil.addAllToCollection(all, SummaRoot.current().getAccountingAreaFacade().getAllAttributables());

            Iterator<Attributable> attributableIter = all.iterator();
            while (attributableIter.hasNext()) {
                Attributable attributable = attributableIter.next();
                // The tag is checked first. Subtotals are then skipped even when tagged, and any
                // other object that is not a FinancialValueHolder is ignored without error.
                String gmt = getGMTAttribute(attributable);
                if (gmt == null) {
                    continue;
                }
                // skip subtotals
                if (attributable instanceof OrganisationSubTotal) {
                    continue;
                }
                if (attributable instanceof FinancialUnitSubTotal) {
                    continue;
                }

                if (attributable instanceof FinancialValueHolder) {
                    ConsolidationUnitParameter consolidationUnitParameter =
                        new ConsolidationUnitParameter((FinancialValueHolder)attributable, gmt);
                    if (!consolidationUnitParameters.contains(consolidationUnitParameter)) {
                        consolidationUnitParameters.add(consolidationUnitParameter);
                    }
                }

            }

            if (consolidationUnitParameters.isEmpty()) {
                throw new IncompleteDimensionParameterException("No tagged Consolidatables found.");
            }
        }

    };

    private GMTAttributeContainerFiller valueHolderFiller = new GMTAttributeContainerFiller() {

        @Override
        public void fill() throws IncompleteDimensionParameterException {
            Iterator<FinancialPositionModel> financialPositionModelIter =
                SummaIndexManager.current().getFinancialPositionModelClassIndex().getAllElements();
            while (financialPositionModelIter.hasNext()) {
                FinancialPositionModel financialPositionModel = financialPositionModelIter.next();
                // The root of each position model is cast to Position and walked as a whole tree.
                Position rootPosition = (Position)financialPositionModel.getRoot();
                addPositionTree(rootPosition);
            }

            if (valueHolderParameters.isEmpty()) {
                throw new IncompleteDimensionParameterException("No tagged ValueHolders found.");
            }
        }


        // Walks depth first: the node itself, then each child subtree, then the accounts attached
        // to a FinancialPosition. The recursion goes as deep as the tree does.
        private void addPositionTree(Position position) {
            // add current node
            if (position instanceof ValueHolder) {
                addValueHolder((ValueHolder)position);
            }

            // traverse children
            Iterator<Position> childIter = position.getChildren().iterator();
            while (childIter.hasNext()) {
                Position child = childIter.next();
                addPositionTree(child);
            }

            // traverse accounts
            if (position instanceof FinancialPosition) {
                FinancialPosition financialPosition = (FinancialPosition)position;
                Iterator<Account> accountIter = financialPosition.getAccounts().iterator();
                while (accountIter.hasNext()) {
                    Account account = accountIter.next();
                    addValueHolder(account);
                }
            }
        }


        // Shared by positions and accounts, so both follow the same calculated-position and tag
        // rules.
        private void addValueHolder(ValueHolder valueHolder) {
            // calculated positions are not exported
            if (valueHolder instanceof CalculatedPosition) {
                // Returns before the attribute is looked up, so a calculated position is left out
                // even when it is tagged.
                return;
            }

            String gmt = getGMTAttribute(valueHolder);
            if (gmt == null) {
                return;
            }

            ValueHolderParameter valueHolderParameter = new ValueHolderParameter(valueHolder, gmt);
            if (!valueHolderParameters.contains(valueHolderParameter)) {
                valueHolderParameters.add(valueHolderParameter);
            }
        }
    };

    /**
     * Opens the file for writing, creating or truncating it. When zipped is set, the stream is
     * wrapped so that the file holds gzip data.
     */
    public static GMTDimensionValueExporter createForTmpFile(File tmpFile, boolean zipped) throws IOException {
        OutputStream output = new FileOutputStream(tmpFile);

        if (zipped) {
            output = new GZIPOutputStream(output);
        }

        return new GMTDimensionValueExporter(output);
    }

    /**
     * Reached only through createForTmpFile, which supplies the opened stream.
     */
    private GMTDimensionValueExporter(OutputStream output) {
        this.output = output;
    }

    @Override
    protected DimensionParameterIterator createDimensionParameterIterator(String summaDatabaseName,
                                                                          ModelKey databaseModelKey) throws DatabaseAccessException,
                                                                                                            TimeoutException,
                                                                                                            DatabaseException {
        // The fillers read from SummaRoot.current() and the index manager, so they must run inside
        // this read access on the named database.
        SarahReadAccess modelAccess = new SarahReadAccess(summaDatabaseName, "GMTGetAttributes-ModelAccess") {
            public void execute() throws Exception {
                allFiller.fill();
            }
        };

        IMDBManager.instance().getBaseIMDB(databaseModelKey).getDatabaseAccessExecutor().execute(modelAccess);

        // Built from the lists that allFiller filled within the access above.
        return new DimensionParameterIterator(dataLevelParameters, adjustmentLevelParameters,
                                              consolidationUnitParameters, valueHolderParameters);
    }


    @Override
    protected void startExport() throws IOException {
        // Header and newline are written as separate UTF-8 byte arrays. The header is written
        // without any trailing tab.
        output.write(EncodingUtil.toByteArrayUTF8(HEADER));
        output.write(EncodingUtil.toByteArrayUTF8(NEWLINE));
    }


    @Override
    protected void writeValue(DimensionParameterKey key, Month month, long value) throws IOException {
        // write only non-zero values
        if (value == 0) {
            return;
        }

        // The amount is formatted without its sign, using the currency's decimal digits and "." as
        // the decimal separator. The sign is then shown by which column the amount goes into.
        String valueStr = FormatUtil.longToString(Math.abs(value), key.getDisplayCurrencyParameter().getDecimalDigits(),
                                                  ".");

        String line;
        // A negative value leaves Debit empty and puts its absolute amount under Credit. For
        // example, -500 lands in the Credit column, while +500 lands in the Debit column with
        // Credit empty.
        if (value < 0) {
            line = formatLine(key, month, "", valueStr);
        } else {
            line = formatLine(key, month, valueStr, "");
        }

        output.write(EncodingUtil.toByteArrayUTF8(line));
        output.write(EncodingUtil.toByteArrayUTF8(NEWLINE));
    }


    @Override
    protected void finishExport() throws IOException {
        // Closing also flushes the stream and, for gzip output, writes the trailer. Without this
        // call the file stays incomplete.
        output.close();
    }


    private String formatLine(DimensionParameterKey key, Month month, String debitValue,
                              String creditValue) {
        // Each field is followed by a tab except the last, which matches HEADER's column order.
        StringBuffer buf = new StringBuffer();
        buf.append(key.getDataLevelParameter().getName());
        buf.append(TAB);
        buf.append(key.getDataLevelParameter().getAttributeName());
        buf.append(TAB);
        buf.append(key.getAdjustmentLevelParameter().getName());
        buf.append(TAB);
        buf.append(key.getAdjustmentLevelParameter().getAttributeName());
        buf.append(TAB);
        buf.append(key.getConsolidationUnitParameter().getName());
        buf.append(TAB);
        buf.append(key.getConsolidationUnitParameter().getAttributeName());
        buf.append(TAB);
        buf.append(key.getValueHolderParameter().getName());
        buf.append(TAB);
        buf.append(key.getValueHolderParameter().getAttributeName());
        buf.append(TAB);
        buf.append(key.getDisplayCurrencyParameter().getName());
        buf.append(TAB);
        // The first day of the month is formatted with the day first. substring(2) then drops the
        // two day digits, leaving only year and month for the Period column.
        String periodString = PeriodFormatter.format("ddyyyyMM", month.getFirstDay());
        buf.append(periodString.substring(2));
        buf.append(TAB);
        buf.append(debitValue);
        buf.append(TAB);
        buf.append(creditValue);

        return buf.toString();
    }

    /**
     * Base for the fillers. Each fill call adds tagged parameters to one of the exporter's lists
     * and throws when that list ends up empty.
     */
    public static abstract class GMTAttributeContainerFiller {

        protected abstract void fill() throws IncompleteDimensionParameterException;

        protected String getGMTAttribute(Attributable attributable) {
            // A missing or non-string GMT_KEY value gives null, which every caller treats as "not
            // tagged" and skips.
            Object value = SummaRoot.current().getAttributeValueModel().getAttributeValue(attributable, "GMT_KEY");
            if (value instanceof String) {
                return (String)value;
            } else {
                return null;
            }
        }
    }

}
