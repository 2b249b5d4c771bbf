/*
 * Builds the dashboard selection controls for legal entity partner categories and decides whether
 * a chosen tree node fits the categories a FICategoryHelper asks for. Every entry point first
 * wraps the category helper in a LegalEntityPartnerFieldConfig. When that config reports isEmpty,
 * the matching empty placeholder from the base class is returned; otherwise a partner selection
 * field, chooser visual or chooser node is built around the same config. Which nodes fit a
 * category is decided by the static selectionValidators table, which the inner config reads
 * through getSelectionValidator, and a node passes validateFICategoryElements exactly when the
 * config produces no error text for it.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldWrapper;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.uinode.PartnerChooserHelper;
import com.calnolio.summa.client.widgets.visuals.PartnerChooser;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.text.Identifier;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.base_data.uri.URIPath;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_visual.Visual;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.NotNull;

public class LegalEntityPartnerElementIDECategoryHelper extends BaseIDECategoryHelper<URIPath, TreeDataModel> {
    /**
     * Filled once in the static block and only read afterwards; a category without an entry gives
     * null on lookup, since HashMap.get returns null for unknown keys.
     */
    private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> selectionValidators = new HashMap<>();

    static {
        // The three partner item categories check the same node type and differ only in one flag:
        // user-defined, default or query. All three ignore the second lambda argument, the
        // validator collection.
        selectionValidators.put(FICategoryElement.LegalEntityPartner, (node, validators) ->
                node instanceof LegalEntityPartnerItemTreeDataNode && ((LegalEntityPartnerItemTreeDataNode) node).isUserDefined());
        selectionValidators.put(FICategoryElement.DefaultLegalEntityPartner, (node, validators) ->
                node instanceof LegalEntityPartnerItemTreeDataNode && ((LegalEntityPartnerItemTreeDataNode) node).isDefault());
        selectionValidators.put(FICategoryElement.QueryLegalEntityPartner, (node, validators) ->
                node instanceof LegalEntityPartnerItemTreeDataNode && ((LegalEntityPartnerItemTreeDataNode) node).isQuery());
        // Folders and groups are matched by the persistent class name handed to
        // JavaClassNameSelectionValidator rather than by a tree node type check.
        selectionValidators.put(FICategoryElement.LegalEntityPartnerFolder, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerFolder"));
        selectionValidators.put(FICategoryElement.LegalEntityPartnerGroup, new JavaClassNameSelectionValidator("com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerGroup"));
    }

    public LegalEntityPartnerElementIDECategoryHelper(FICategoryHelperAbstractUtility utility) {
        // The base class is given a listener bound to the legal entity partner tree data model
        // generator, together with the shared utility.
        super(new SingleDataModelListener(LegalEntityPartnerTreeDataModelGenerator.class), utility);
    }

    @Override
    public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper categoryHelper, TreeDataNode selected) {
        LegalEntityPartnerFieldConfig config = new LegalEntityPartnerFieldConfig(categoryHelper);
        // An empty config rejects every node. Otherwise a node passes when getErrorMessage returns
        // NIL, which also holds for a null selection because null is not a TreeDataNode.
        return !config.isEmpty() && config.getErrorMessage(selected).isNIL();
    }

    @Override
    protected SelectionField doCreateSelectionComponent(UIContext uiContext, DashboardDataKey dashboardDataKey, URIPath uriPath, URIPath uriPath1, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper categoryHelper, boolean experimentalFeatures) {
        LegalEntityPartnerFieldConfig config = new LegalEntityPartnerFieldConfig(categoryHelper);
        if(config.isEmpty()) {
            return createEmptySelectionField();
        } else {
            LegalEntityPartnerSelectionField selectionField = new LegalEntityPartnerSelectionField(config);
            selectionField.initSelectionField();
            return new TreeSelectionFieldWrapper(selectionField, toCellInfoFunction(categoryHelper));
        }
    }

    @Override
    protected Visual doCreateChooserVisual(UIContext uiContext, DashboardDataKey dashboardDataKey, URIPath uriPath, URIPath uriPath1, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper categoryHelper, boolean experimentalFeatures) {
        LegalEntityPartnerFieldConfig config = new LegalEntityPartnerFieldConfig(categoryHelper);
        // The identifier is derived before the emptiness check because both branches need it.
        Identifier identifier = DashboardDataKey.toIdentifier(dashboardDataKey);
        if(config.isEmpty()) {
            return createEmptySelectionVisual(identifier);
        } else {
            return PartnerChooser.create(identifier, config);
        }
    }

    @Override
    protected ActivatableUINode doCreateChooserNode(UIContext uiContext, URIPath uriPath, URIPath uriPath1, DataProvider dataProvider, FIDataModelAccess fiDataModelAccess, FICategoryHelper categoryHelper) {
        LegalEntityPartnerFieldConfig config = new LegalEntityPartnerFieldConfig(categoryHelper);
        if(config.isEmpty()) {
            return createEmptyUIChooser();
        } else {
            return PartnerChooserHelper.createPartnerChooser(config);
        }
    }

    @Override
    protected TreeDataModel getDataModel() {
        // Reads the legal entity partner tree model from the DimensionAccess singleton on every
        // call.
        return DimensionAccess.getInstance().getLegalEntityPartnerDataModel();
    }

    /**
     * Non-static, so each config is tied to the helper instance that created it; it joins the
     * category-driven checks of AbstractSelectionFieldConfig with the interface that the partner
     * selection field and choosers consume.
     */
    private class LegalEntityPartnerFieldConfig extends AbstractSelectionFieldConfig implements LegalEntityPartnerSelectionField.LegalEntityPartnerConfig {
        public LegalEntityPartnerFieldConfig(FICategoryHelper categoryHelper) {
            super(categoryHelper);
        }

        @Override
        protected SelectionValidator getSelectionValidator(FICategoryElement category) {
            return selectionValidators.get(category);
        }

        /**
         * Anything that is not a TreeDataNode, null included, gets Text.NIL, so only tree nodes
         * can fail. A tree node gets the language-specific error text only when
         * isAtLeastOneSelectionValidatorValid reports that no validator accepts it.
         */
        @Override
        public @NotNull TextData getErrorMessage(Object selectedObject) {
            /* use the regular error message only when no selection validator matches */
            return selectedObject instanceof TreeDataNode && !isAtLeastOneSelectionValidatorValid(selectedObject) ? getErrorMessageByLanguage() : Text.NIL;
        }
    }
}
