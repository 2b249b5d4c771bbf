package com.calnolio.summa.client.sections.fi.modelaccess.ide;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaClientFIDataModelAccess;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;

import java.util.Collections;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategory;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.TimeLevelDataModelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link AbstractSummaClientFIDataModelAccess} for the use in the IDE, working on {@link URIPath}
 * values.
 */
public final class IDESummaClientFIDataModelAccess extends AbstractSummaClientFIDataModelAccess<URIPath> {

    /**
     * Constructor.
     */
    public IDESummaClientFIDataModelAccess() {
        super(new FICategoryHelperURIPathUtility());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Data validateValue(DataProvider dataProvider, Data value, FICategoryHelper fiCategoryHelper) {
        // Only URIPath values can be valid, and null marks an invalid value. A non-NIL path must
        // resolve to a tree node with the same path and pass the element check of its category
        // helper.
        if (value instanceof URIPath) {
            // NIL URI is always valid
            if (value.isNIL()) {
                return value;
            }
            Object displayValue = toDisplayValue(fiCategoryHelper, (URIPath) value);
            if ((displayValue instanceof TreeDataNode)) {
                TreeDataNode treeDataNode = (TreeDataNode) displayValue;
                // Requires a helper registered for the category, or this throws
                // NullPointerException.
                if (Util.equals(treeDataNode.getUriPath(), value) && getFiCategoryHelperMap()
                        .get(fiCategoryHelper.getFICategory())
                        .validateFICategoryElements(dataProvider, fiCategoryHelper, treeDataNode)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Getter.
     *
     * @return the category helper map of the superclass, as an unmodifiable map.
     */
    @Override
    public final Map<FICategory, AbstractSummaFICategoryHelper<URIPath>> getFiCategoryHelperMap() {
        // A fresh read-only view is returned on each call, so callers cannot change the registered
        // helpers.
        return Collections.unmodifiableMap(super.getFiCategoryHelperMap());
    }

    /**
     * Returns the {@link TimeLevelDataModelAccessor} of the time level category helper.
     *
     * @return the {@link TimeLevelDataModelAccessor} of the time level category helper, may be {@code null}.
     */
    @Nullable
    public TimeLevelDataModelAccessor getTimeLevelDataModelAccessor() {
        // Requires a helper for TimelevelURI. FICategoryHelperURIPathUtility always registers one.
        return getFiCategoryHelperMap()
                .get(FICategory.TimelevelURI)
                .getTimeLevelDataModelAccessor();
    }

}
