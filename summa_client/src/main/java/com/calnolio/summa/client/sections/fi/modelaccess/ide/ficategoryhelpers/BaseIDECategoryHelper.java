/*
 * Turns data-model keys into display values for category helpers backed by a tree data model,
 * which each subclass supplies through getDataModel. The first lookup, getUserDataModelObject,
 * serves both the plain display value and the table value. When that lookup finds nothing, the
 * table path may ask a second, full model, enabled by the constructor flag, to tell a missing
 * element apart from one without permission. Selection widgets reuse toCellInfoFunction to turn
 * raw cell keys into display values.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.lisa.widgets.table.LNCellInfo;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractSummaFICategoryHelper;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;

import org.jetbrains.annotations.Nullable;

abstract class BaseIDECategoryHelper<T1 extends Data, T2 extends TreeDataModel>
        extends AbstractSummaFICategoryHelper<T1> {

    private static final UIText noPermissionMessage = UIText.DE("Keine Berechtigung");
    private static final UIText elementMissingMessage = UIText.DE("Element nicht vorhanden");

    /**
     * Set once at construction; when false, toDisplayableTableValue never calls
     * getFullDataModelObject, whose default throws.
     */
    private final boolean useFullModel;

    protected BaseIDECategoryHelper(AbstractDataModelListener listener,
                                    FICategoryHelperAbstractUtility util) {
        // Defaults the flag to false, so subclasses using this constructor need not override
        // getFullDataModelObject.
        this(listener, util, false);
    }


    protected BaseIDECategoryHelper(AbstractDataModelListener listener,
                                    FICategoryHelperAbstractUtility util, boolean useFullModel) {
        super(listener, util);
        this.useFullModel = useFullModel;
    }

    @Override
    public final Object toDisplayValue(@Nullable FICategoryHelper helper, T1 dataModelAccessKey) {
        // Returns the first lookup as is, null included; the missing and no-permission texts
        // appear only in table values.
        return getUserDataModelObject(helper, dataModelAccessKey);
    }

    @Override
    public Object toDisplayableTableValue(@Nullable FICategoryHelper helper, T1 dataModelAccessKey) {
        Object valueFromUserModel = getUserDataModelObject(helper, dataModelAccessKey);
        if (valueFromUserModel != null) {
            return valueFromUserModel;
        } else {
            Object valueFromFullModel = null;
            if (useFullModel) {
                valueFromFullModel = getFullDataModelObject(helper, dataModelAccessKey);
            }
            // Example: a key absent from the first lookup but found in the full model yields the
            // no-permission text; a key absent from both, or any miss with the flag off, yields
            // the element-missing text.
            if (valueFromFullModel == null) {
                return DisplayDataFormatContextManager.toDisplayString((Data) elementMissingMessage);
            } else {
                return DisplayDataFormatContextManager.toDisplayString((Data) noPermissionMessage);
            }
        }
    }

    @Override
    public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper categoryHelper) {
        throw new UnsupportedOperationException("snh: IDE unsupported");
    }

    protected abstract T2 getDataModel();

    protected Object getUserDataModelObject(@Nullable FICategoryHelper helper,
                                            T1 dataModelAccessKey) {
        return getDataModel().getTreeDataNode(dataModelAccessKey);
    }

    protected Object getFullDataModelObject(@Nullable FICategoryHelper helper,
                                            T1 dataModelAccessKey) {
        // Subclasses that pass true for the flag must override this, as the table path would
        // otherwise fail here.
        throw new UnsupportedOperationException(
                "Full data model not supported by class " + getClass().getName());
    }


    Function<LNCellInfo, LNCellInfo> toCellInfoFunction(FICategoryHelper categoryHelper) {
        // Replaces the cell content in place with its display value and returns the same cell info
        // object; the content is expected to be a data-model key.
        return ci -> {
            ci.setCellContent(toDisplayValue(categoryHelper, (T1) ci.getCellContent()));
            return ci;
        };
    }

    protected static SarahAccessBridge getSarahAccessBridge() {
        // Fetches the bridge singleton inside a privileged block, so the call runs with this
        // class's permissions when a security manager checks access.
        return AccessController.doPrivileged(
                (PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
