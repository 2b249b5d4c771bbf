package com.calnolio.summa.database.model.report;

import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_lang.MultipleInstancesAllowedService;
import ln.base_util.Tuple;

/**
 * Top-level interface for all fi modules which want to provide columns for the global model overview report
 * implementations of this must also be added to
 *
 * <pre>
 * src/resources/META-INF/services/com.calnolio.summa.database.model.report.ModelOverviewColumnValuesProvider
 * </pre>
 *
 **/
public interface ModelOverviewColumnValuesProvider extends MultipleInstancesAllowedService {

    /**
     * returns list of tuples, which represent values of single columns
     */
    List<Tuple<UIName, Integer>> getColumns();

}
