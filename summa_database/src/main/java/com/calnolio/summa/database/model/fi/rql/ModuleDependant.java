package com.calnolio.summa.database.model.fi.rql;

import java.util.List;

import ln.base_data.num.Int32;

/**
 * Objects for which this interface is implemented needs
 * specific IMDB modules to be loaded.
 */
public interface ModuleDependant {
    /**
     * Returns the IMDB modules that must be loaded before the implementing object can be used.
     */
    List<Int32> getIMDBModules();
}
