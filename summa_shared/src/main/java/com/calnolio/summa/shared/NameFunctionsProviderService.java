package com.calnolio.summa.shared;

import java.util.Map;
import java.util.function.LongFunction;

import ln.base_data.text.NameData;
import ln.base_lang.MultipleInstancesAllowedService;

import calnolio.api.dashboard.fidataaccess.ExternalAccessManager;

/**
 * Each implementation maps identifiable keys to functions that give the NameData for a long ID.
 */
public interface NameFunctionsProviderService extends MultipleInstancesAllowedService {
    
    /**
     * creates a map with a key and the function
     * return the map with the pairs
     *
     */
    Map<ExternalAccessManager.IdentifiableKey, LongFunction<NameData>> getIdentifiableNameDelegates();
}
