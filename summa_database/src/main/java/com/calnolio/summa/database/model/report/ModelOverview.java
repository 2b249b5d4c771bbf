/*
 * Builds database overview reports chosen by name. Three names hand off to report builders
 * elsewhere. The misc element report is built here from rows supplied by every
 * ModelOverviewColumnValuesProvider that the service iterator yields, followed by a script count
 * and the largest number of financial units in any one consolidation area. All counts are read
 * from SummaRoot.current() when the call is made, so nothing is cached between reports. Two
 * private helpers fetch the registered import configurations of one type and sort them by their
 * string form with ByStringComparator.
 */
package com.calnolio.summa.database.model.report;

import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaServletReportHelper;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.shared.ExternalDrilldownMetaInfo;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaKeys;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_lang.ServiceProvider;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.IteratorUtil;
import ln.base_util.Tuple;

import org.eclipse.collections.impl.list.mutable.FastList;

/**
 * Helper class that generates an overview of the model in the database. The information includes
 * counts of elements etc.
 */
public class ModelOverview {

    /**
     * Gets the model overview report with the given name.
     */
    public static SimpleTableReport getReport(String reportName) {
        // Matching on a String switch uses equals, so a null name throws NullPointerException and
        // any unrecognized name falls through to the default.
        switch (reportName) {
            case "consolidatableCategoryReport":
                return AccountingAreaServletReportHelper.createConsolidatableCategoryReport();

            case "consolidatableReport":
                return AccountingAreaServletReportHelper.createConsolidatableReport(true);

            case "timeLevelReport":
                return SummaRoot.current().getTimeLevelModel().createTimeLevelReport();
            case "miscElementReport":
                return createMiscElementReport();
            default:
                // An unknown name gets the shared empty report rather than null, so callers need
                // no null check.
                return SimpleTableReport.EMPTY;
        }
    }

    // builds the report listing element counts
    private static SimpleTableReport createMiscElementReport() {
        // Each addColumnValues call below adds one row: column ID 1 holds the element label and
        // column ID 2 its count, so every row shares the two headers created here.
        ColumnValueHandler colValHandler = new ColumnValueHandler();
        UIText elementName = UIText.DE("Element");
        UIText count = UIText.DE("Anzahl");
        // add columns by services
        Supplier<ServiceLoader<? extends ModelOverviewColumnValuesProvider>> serviceLoaderSupplier = () -> ServiceLoader.load(ModelOverviewColumnValuesProvider.class, ModelOverview.class.getClassLoader());
        // The ServiceLoader is wrapped in a supplier and built with this class's class loader.
        // Provider rows are added in the order the iterator returns them, ahead of the two fixed
        // rows below.
        Iterator<? extends ModelOverviewColumnValuesProvider> serviceIterator = ServiceProvider.getServiceIteratorIfPresent(ModelOverviewColumnValuesProvider.class,
                serviceLoaderSupplier);
        while (serviceIterator.hasNext()) {
            ModelOverviewColumnValuesProvider service = serviceIterator.next();
            List<Tuple<UIName, Integer>> colVals = service.getColumns();
            // Each tuple becomes one row, with element1 as the label and element2 as the count; a
            // provider returning an empty list adds no rows.
            for (Tuple<UIName, Integer> colVal : colVals) {
                colValHandler.addColumnValues(new ColumnValue((byte) 1, elementName, colVal.getElement1()),
                        new ColumnValue((byte) 2, count, colVal.getElement2()));
            }
        }
        // add scripts
        colValHandler.addColumnValues(new ColumnValue((byte) 1, elementName, UIText.DE("Skript")),
                new ColumnValue((byte) 2, count, countScripts()));
        // add max consolidation units per consolidation area
        colValHandler.addColumnValues(new ColumnValue((byte) 1, elementName, UIText.DE("max. Anzahl Konsolidierungseinheiten je Konsolidierungskreis")),
                new ColumnValue((byte) 2, count, countMaxConsolidationUnits()));

        SimpleTableReport lineItemReport = new SimpleTableReport();
        // Rows go into the report only after all of them have been collected, and the headline is
        // set afterwards.
        colValHandler.fill(lineItemReport, false);
        lineItemReport.setHeadLine(UIText.DE("Die Datenbank enthält folgende Elemente:"));

        return lineItemReport;
    }

    // counts scripts
    private static int countScripts() {
        // Counts by walking the whole script node iterator, so the cost grows with the number of
        // scripts.
        return IteratorUtil.getIterationCount(SummaRoot.current().getScriptModel().getScriptNodeIterator());
    }

    // largest number of financial units in a single consolidation area
    private static int countMaxConsolidationUnits() {
        // Starting at zero means a database without consolidation areas reports 0. For example,
        // areas with 3, 7 and 5 financial units give 7.
        int max = 0;
        Iterator<ConsolidationArea> caIt = SummaRoot.current().getGroupFacade().getConsolidationAreas();
        while (caIt.hasNext()) {
            ConsolidationArea ca = caIt.next();
            // Each area's financial-unit iterator is consumed in full just to count its entries.
            int units = IteratorUtil.getIterationCount(ca.getAllFinancialUnits());
            if (units > max) {
                max = units;
            }
        }
        return max;
    }

    /**
     * Gets a sorted list of registered data source configurations.
     */
    private static List<SuSaParserMetaInfo> getDataSourceConfigurations() {

        // Keys of the registered DataSource-type import configurations; each key is resolved to
        // its meta info below.
        List<Integer> infoKeys = SummaRoot.current().getImportConfigurationManager().getRegisteredConfigurations(
                SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DataSource);

        // fetch data source configurations
        List<SuSaParserMetaInfo> infos = new FastList<>(infoKeys.size());
        // The FastList is presized to the key count, and the infos stay in key order until sorted.
        for (Integer infoKey : infoKeys) {
            infos.add(SuSaParserMetaInfo.get(infoKey.intValue()));
        }
        // sort by name
        Collections.sort(infos, new ByStringComparator<>());

        // The list is ordered by each info's toString under locale-aware comparison, with nulls
        // last.
        return infos;
    }

    /**
     * Gets a sorted list of registered drill down configurations.
     */
    private static List<ExternalDrilldownMetaInfo> getDrillDownConfigurations() {

        // Same steps as the data source helper, but for DrillDown-type configurations.
        List<Integer> infoKeys = SummaRoot.current().getImportConfigurationManager().getRegisteredConfigurations(
                SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DrillDown);

        // fetch drill down configurations
        List<ExternalDrilldownMetaInfo> infos = new FastList<>(infoKeys.size());
        for (Integer infoKey : infoKeys) {
            infos.add(ExternalDrilldownMetaInfo.get(infoKey.intValue()));
        }
        // sort by name
        Collections.sort(infos, new ByStringComparator<>());

        return infos;
    }

    /**
     * Orders objects by their toString text using BaseLocaleManager.compareStrings and puts nulls
     * after all non-null values; two nulls compare equal. For example, [null, "B", "A"] sorts to
     * ["A", "B", null].
     */
    private static final class ByStringComparator<T> implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            if (o1 == null && o2 == null) { return 0; }
            if (o1 == null) { return 1; }
            if (o2 == null) { return -1; }
            // Only toString is compared, so the resulting order is whatever text each element's
            // toString returns.
            return BaseLocaleManager.compareStrings(o1.toString(), o2.toString());
        }
    }

}
