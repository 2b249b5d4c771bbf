package com.calnolio.summa.client.sections.script.ficategoryhelpers.utility;

import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;

import java.util.Map;
import java.util.function.BiFunction;

import ln.base_data.identifier.OID;
import ln.base_lang.MultipleInstancesAllowedService;

import calnolio.api.dashboard.fidataaccess.ExternalParameterHandler;
import calnolio.api.dashboard.fidataaccess.FICategory;

/**
 * Service interface to be implemented by providers allowing to add instances of {@link AbstractSummaFICategoryHelper} or
 * {@link SelectionField} creator functions to the maps collecting them.
 */
public interface FICategoryHelperProviderService extends MultipleInstancesAllowedService {

    /**
     * @param opaqueHelperUtility the utility passed to the provided helper instances
     * @return a map of {@link FICategory} keys to the {@link AbstractSummaFICategoryHelper} instances of this provider
     */
    Map<FICategory, AbstractSummaFICategoryHelper<OID>> getFICategoryMap(
            FICategoryHelperOIDUtility opaqueHelperUtility);

    /**
     * @return a map of String keys to {@link SelectionField} creator functions
     */
    Map<String, BiFunction<ExternalParameterHandler, Map<FICategory, AbstractSummaFICategoryHelper>,
            SelectionField>> getSelectionFieldCreatorMap();
}
