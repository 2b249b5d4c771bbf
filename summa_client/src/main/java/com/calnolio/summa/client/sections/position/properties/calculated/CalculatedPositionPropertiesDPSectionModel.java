/*
 * Backs the detail-panel section for a calculated position and works in two modes, chosen by
 * whether a calculation delegate container was passed to setDelegateContainer: creating a new
 * position under the selected explorer node, or editing the position selected there. loadData
 * fills the model's keyed values either from locally built defaults plus the user's last-used
 * symbol and format, or from the server's panel data. On commit, saveCalculatedPosition validates
 * and then calls the servlet's create or update method; the update call passes the section lock,
 * whose OIDs come from getOIDsToLock. A successful save clears the delegate container, so later
 * commits update the position that was just created. A server name conflict is settled by asking
 * the user and retrying with a forced namespace change.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.applicationframe.section.detailpanel.WritePermissionController;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.position.PositionUserActions;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.properties.PropertiesDPSectionUtils;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.CalculatedPositionPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.TimeSeriesCalculationDelegateContainer;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.Util;

public class CalculatedPositionPropertiesDPSectionModel extends AbstractLockDPSectionModel {

    // CALCULATED POSITION DETAIL KEYS
    private static final String elementTypeKey = "elementType";
    private static final String rowFormatIdKey = "rowFormatID";
    private static final String symbolKey = "symbol";
    private static final String calculationDelegateKey = "KEY_calculationDelegate";
    private static final String accountTypeKey = "accountType";
    /**
     * Package-private so that other classes in this package can use the key; loadData sets it to
     * true in create mode and to false when editing.
     */
    static final String isNewCreatedKey = "isNewCreated";

    /**
     * These four values are not read from the panel data. applyAccountType derives them from the
     * account type.
     */
    private static final String valueTypeKey = "valueType";
    private static final String unitTypeKey = "unitType";
    private static final String decimalsKey = "decimals";
    private static final String valueSaldoperiodicUpdateKey = "valueSaldoperiodicUpdate";

    /**
     * The position being edited. It is null in create mode until a successful create stores the
     * view the server returned, and later updates and locks then target that view.
     */
    private IdentifiableView calculatedPositionView = null;
    /**
     * Set only in create mode. It is the node the new position is created under, and its
     * value-percentage configuration seeds the new one.
     */
    private IdentifiableView parentView = null;
    /**
     * A non-null value means create mode. It must be set before loadData, and
     * saveCalculatedPosition resets it to null after a successful save.
     */
    private CalculationDelegateContainer delegateContainer;

    /**
     * Optional listener. It is notified with the new view only after a server-side create, never
     * after an update.
     */
    private PositionUserActions.CreateAndSelectCallback createCallback = null;

    @Override public void activate() {
    }

    @Override public void deactivate() {
    }

    public void loadData() throws LoadDataException {
        Map<String, Object> map;
        Map<Integer, Object> valueMap;
        // parentView must be resolved before buildInitialProperties, because that method reads it
        // for the parent's folder type and value-percentage configuration.
        if (hasDelegateContainer()) {
            parentView = resolveCurrentView();
            map = buildInitialProperties();
            // Stored last-used symbol and format overwrite the type defaults in the map before
            // anything is copied into the model.
            applyLastUsedDefaults(map);

            set(isNewCreatedKey, true);
            set(elementTypeKey, map.get(elementTypeKey));
            set("oid", null);
            // A new position starts with no attribute values.
            valueMap = new HashMap<>();
        } else {
            set(isNewCreatedKey, false);
            calculatedPositionView = resolveCurrentView();
            try {
                // On a server failure the error is shown first and LoadDataException is then
                // thrown, so no model values are set from a partial load.
                map = ServletAccess.get(PropertiesPanelServlet.class).readPanelData(calculatedPositionView.getObjectID());
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(context, e);
                throw new LoadDataException(e);
            }
            set(elementTypeKey, map.get(elementTypeKey));
            set("oid", calculatedPositionView.getObjectID());
            // Copied into a new HashMap, so edits to the model's attribute map stay separate from
            // the map object the server returned. The panel data must contain this entry, because
            // a null map makes the HashMap constructor throw NullPointerException.
            valueMap = new HashMap<>((Map<Integer, Object>) map.get("attributeValueMap"));
        }

        set("name", map.get("name"));
        set(rowFormatIdKey, map.get(rowFormatIdKey));
        set(symbolKey, map.get(symbolKey));
        set(calculationDelegateKey, map.get(calculationDelegateKey));
        // In create mode this is the clone or default built in buildInitialProperties; when
        // editing, it is whatever the server returned.
        ValuePercentageConfigurationContainer valuePercentageContainer = (ValuePercentageConfigurationContainer) map.get("KEY_valuePercentageContainer");
        set("KEY_valuePercentageContainer", valuePercentageContainer);
        set("positionModelOID", map.get("positionModelOID"));

        PropertiesDPSectionUtils.translateValueContainerToDPSectionModel(valuePercentageContainer, this);

        set("canDeriveValuePercentageContainerByParent", map.get("canDeriveValuePercentageContainerByParent"));
        set("KEY_prant_valuePercentageContainer", map.get("KEY_prant_valuePercentageContainer"));
        // In create mode the map holds no account type, so this receives null and fills the -1
        // placeholders; accountTypeParent is likewise null.
        applyAccountType((AccountType) map.get(accountTypeKey));
        set("accountTypeParent", map.get("accountTypeParent"));

        set("attributeValueMap", valueMap);

        // A freshly prepared new position starts marked as changed, while loaded data starts
        // unchanged.
        propHasChanged().set(hasDelegateContainer());
    }

    /**
     * A detail panel controller that knows write permissions decides between write and read
     * access; any other controller defers to the superclass mode.
     */
    @Override public DPSectionModel.DPSectionMode getDPSectionMode() {
        DPSectionMode m;
        DetailPanelController dpc = getContext().getDetailPanel().getDetailPanelController();
        if (dpc instanceof WritePermissionController) {
            if (((WritePermissionController) dpc).hasWritePermission()) {
                m = DPSectionMode.WRITE_ACCESS;
            } else {
                m = DPSectionMode.READ_ACCESS; // removing WRITE_ACCESS
            }
        } else {
            m = super.getDPSectionMode();
        }
        return m;
    }

    void setCreateCallback(PositionUserActions.CreateAndSelectCallback createCallback) {
        this.createCallback = createCallback;
    }

    /**
     * Commits start with the default change properties; a forced namespace change is only
     * requested in the retry after a name conflict.
     */
    protected boolean doCommitChanges() {
        return saveCalculatedPosition(ParentPositionChangeProperties.getDefault());
    }

    /**
     * Nothing can be locked before the position exists. After a successful create the delegate
     * container is null, so this returns the OID of the newly created view.
     */
    protected Set<Long> getOIDsToLock() {
        return hasDelegateContainer() ? Collections.<Long>emptySet() : Collections.singleton(calculatedPositionView.getObjectID());
    }

    /**
     * Must be called before loadData to switch the section into create mode.
     */
    void setDelegateContainer(CalculationDelegateContainer delegateContainer) {
        this.delegateContainer = delegateContainer;
    }

    /**
     * For example, value type 2 sets the saldo-periodic update flag to true, and any other value
     * type sets it to false. With a null account type, the value and unit types get the byte -1
     * and the decimals get 0.
     */
    private void applyAccountType(AccountType accountType) {
        set(accountTypeKey, accountType);
        if (accountType != null) {
            set(valueTypeKey, accountType.getValueType());
            set(valueSaldoperiodicUpdateKey, accountType.getValueType() == 2);
            set(unitTypeKey, accountType.getUnitType());
            set(decimalsKey, new FormattedNumber(accountType.getDecimals(2), 0, true));
        } else {
            set(valueTypeKey, (byte) -1);
            set(valueSaldoperiodicUpdateKey, Boolean.FALSE);
            set(unitTypeKey, (byte) -1);
            set(decimalsKey, new FormattedNumber(0L, 0, true));
        }
    }

    /**
     * Picks the user view config keys for the delegate's kind. Time series positions keep the
     * defaults from buildInitialProperties, and sub-totals also get their partial-sum flag
     * restored. An unknown kind is logged and reads placeholder keys.
     */
    private void applyLastUsedDefaults(Map<String, Object> map) {
        CalculationDelegateContainer deleg = (CalculationDelegateContainer) map.get(
            calculationDelegateKey);

        String formatId = null;
        String symbolId = null;

        if (deleg instanceof TimeSeriesCalculationDelegateContainer) {
            return;
        } else if (deleg instanceof FormulaCalculationDelegateContainer) {
            formatId = "lastUsedCalculatedPositionFormulaFormat";
            symbolId = "lastUsedCalculatedPositionFormulaSymbol";
        } else if (deleg instanceof SubTotalCalculationDelegateContainer) {
            formatId = "lastUsedCalculatedPositionSumFormat";
            symbolId = "lastUsedCalculatedPositionSumSymbol";
            ((SubTotalCalculationDelegateContainer) deleg).setPartialSum(
                ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
                    .isLastUsedPartialSum());
        } else {
            Logger.fatal(Text.safeValueOf(
                "Warning - Unknown DelegationContainer type: " + deleg.getClass()));
            formatId = "undefined_format";
            symbolId = "undefined_symbol";
        }

        Symbol s = ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).
            getLastUsedSymbol(symbolId);
        Integer format = ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).
            getLastUsedFormat(formatId);

        // A NIL symbol or a null format means nothing is stored, so the type default already in
        // the map stays.
        if (!s.isNIL()) {
            map.put(symbolKey, s);
        }
        if (format != null) {
            map.put(rowFormatIdKey, format);
        }
    }

    /**
     * Writes the model's current symbol and format under the same keys that applyLastUsedDefaults
     * reads, so the next new position of the same kind starts with them. Time series positions
     * record nothing.
     */
    private void saveLastUsedSettings(CalculationDelegateContainer delegationContainer) {
        String formatId;
        String symbolId;
        if (delegationContainer instanceof TimeSeriesCalculationDelegateContainer) {
            return;
        } else if (delegationContainer instanceof FormulaCalculationDelegateContainer) {
            formatId = "lastUsedCalculatedPositionFormulaFormat";
            symbolId = "lastUsedCalculatedPositionFormulaSymbol";
        } else if (delegationContainer instanceof SubTotalCalculationDelegateContainer) {
            formatId = "lastUsedCalculatedPositionSumFormat";
            symbolId = "lastUsedCalculatedPositionSumSymbol";
            ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).
                setLastUsedPartialSum(
                    ((SubTotalCalculationDelegateContainer) delegationContainer).isPartialSum());
        } else {
            Logger.fatal(Text.safeValueOf(
                "Warning - Unknown DelegationContainer type: " + delegationContainer.getClass()));
            formatId = "undefined_format";
            symbolId = "undefined_symbol";
        }

        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).setLastUsedSymbol(
            symbolId, (Symbol) get(symbolKey));
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).setLastUsedFormat(
            formatId, (Integer) get(rowFormatIdKey));
    }

    private boolean hasDelegateContainer() {
        return delegateContainer != null;
    }

    /**
     * For a multi-dimensional node, this returns the view of its value-holder dimension. Any other
     * node is cast to IdentifiableView and stripped, so an unrelated node type throws
     * ClassCastException.
     */
    private IdentifiableView resolveCurrentView() {
        Object o = context.getCurrentExplorerNode();
        if (o instanceof MultiDimNode) {
            return ((IdentifiableViewDimNode) ((MultiDimNode) o).getDimensionNode(
                SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
        } else {
            return ((IdentifiableView) o).strip();
        }
    }

    private boolean saveCalculatedPosition(ParentPositionChangeProperties propertyChange) {

        CalculationDelegateContainer deleg = (CalculationDelegateContainer) get(
            calculationDelegateKey);
        // A non-NIL text is a validation error; it is shown and the method returns false before
        // any server call.
        UIText t = deleg.validate();
        if (!t.isNIL()) {
            LNOptionPane.showErrorMessage(this.context.getXWindow(),
                UIText.DE("Eigenschaften übernehmen"), t);

            return false;
        }
        // The value-percentage settings can also veto the save, and then nothing is sent to the
        // server.
        if (!PropertiesDPSectionUtils.canValuePercentageSettingsBeHandled(this, context))
            return false;
        try {
            if (hasDelegateContainer()) {
                try {
                    IdentifiableView view
                        = ServletAccess.get(CalculatedPositionPanelServlet.class)
                        .createCalculatedPosition(parentView.getObjectID(), deleg, propertyChange,
                            (NameData) get("name"),
                            propertyChange.isForceNamespaceChange(), (Integer) get(rowFormatIdKey),
                            (Symbol) get(symbolKey),
                            (Map<String, Object>) get("attributeValueMap"),
                            (ValuePercentageConfigurationContainer) get("KEY_valuePercentageContainer"));
                    // Storing the new view lets later commits take the update path for it.
                    calculatedPositionView = view;
                    if (createCallback != null) {
                        createCallback.accountOrPositionOrCalculatedPositionCreated(
                            calculatedPositionView);
                    }
                } catch (ServerAccessException e) {
                    // Rethrown so the outer handler below treats create and update errors alike.
                    throw wrapServerException(e);
                }
                // Last-used settings are recorded only after a successful create, never on update.
                saveLastUsedSettings(deleg);
                // Runs later on the Swing event thread and affects only the current UI container's
                // view config, and only when that config is a ClarkAppFrameViewConfig.
                SwingUtilities.invokeLater(() -> {
                    AppFrameViewConfig appFrameViewConfig
                        = UIController.getInstance().getCurrentUIContainer()
                        .getAppFrameViewConfig();
                    if (appFrameViewConfig instanceof ClarkAppFrameViewConfig) {
                        HideElementsConfiguration hideElementsConfiguration = ((ClarkAppFrameViewConfig) appFrameViewConfig).getHideElementsConfiguration();
                        // Each branch replaces the configuration with a copy in which only one
                        // hide flag becomes false: calculation sums for sub-totals, formulas for
                        // formula positions, and calculation specials for time series.
                        if (deleg instanceof SubTotalCalculationDelegateContainer) {
                            ((ClarkAppFrameViewConfig) appFrameViewConfig).setHideElementsConfiguration(new HideElementsConfiguration(hideElementsConfiguration.isHideAccounts(),
                                hideElementsConfiguration.isHidePositions(),
                                false,
                                hideElementsConfiguration.isHideFormulas(),
                                hideElementsConfiguration.isHideCalculationSpecials(),
                                hideElementsConfiguration.isHideOrganisationElements(),
                                hideElementsConfiguration.isHideConsolidationSums(),
                                hideElementsConfiguration.isHideValuationLevels(),
                                hideElementsConfiguration.isHideLegalEntityPartners(),
                                hideElementsConfiguration.isHideTransactionTypes()));
                        } else if (deleg instanceof FormulaCalculationDelegateContainer) {
                            ((ClarkAppFrameViewConfig) appFrameViewConfig).setHideElementsConfiguration(new HideElementsConfiguration(hideElementsConfiguration.isHideAccounts(),
                                hideElementsConfiguration.isHidePositions(),
                                hideElementsConfiguration.isHideCalculationSums(),
                                false,
                                hideElementsConfiguration.isHideCalculationSpecials(),
                                hideElementsConfiguration.isHideOrganisationElements(),
                                hideElementsConfiguration.isHideConsolidationSums(),
                                hideElementsConfiguration.isHideValuationLevels(),
                                hideElementsConfiguration.isHideLegalEntityPartners(),
                                hideElementsConfiguration.isHideTransactionTypes()));
                        } else if (deleg instanceof TimeSeriesCalculationDelegateContainer) {
                            ((ClarkAppFrameViewConfig) appFrameViewConfig).setHideElementsConfiguration(new HideElementsConfiguration(hideElementsConfiguration.isHideAccounts(),
                                hideElementsConfiguration.isHidePositions(),
                                hideElementsConfiguration.isHideCalculationSums(),
                                hideElementsConfiguration.isHideFormulas(),
                                false,
                                hideElementsConfiguration.isHideOrganisationElements(),
                                hideElementsConfiguration.isHideConsolidationSums(),
                                hideElementsConfiguration.isHideValuationLevels(),
                                hideElementsConfiguration.isHideLegalEntityPartners(),
                                hideElementsConfiguration.isHideTransactionTypes()));
                        }
                    }
                });
            } else {
                // The update passes the section lock and sends neither the parent nor the full
                // change properties, only their namespace flag.
                try {
                    ServletAccess.get(CalculatedPositionPanelServlet.class, getLock(), true)
                        .updateCalculatedPosition(calculatedPositionView.getObjectID(), deleg,
                            (NameData) get("name"),
                            propertyChange.isForceNamespaceChange(), (Integer) get(rowFormatIdKey),
                            (Symbol) get(symbolKey),
                            (Map<String, Object>) get("attributeValueMap"),
                            (ValuePercentageConfigurationContainer) get("KEY_valuePercentageContainer"));
                } catch (ServerAccessException e) {
                    throw wrapServerException(e);
                }
            }

        } catch (ServerAccessException e) {
            // If the user answers Yes, saving runs again with forceNamespaceChange(), and that
            // result is returned; the retry repeats validation and can ask again. If the user
            // answers No, the save returns false.
            if (Util.equals("NameAlreadyInUse", e.getErrorCode())) {
                boolean overwiteExisting = LNOptionPane.showYesNoDialog(context.getUiContainer(),
                    UIText.DE("Änderungen speichern"), LNException.getMessageDataFrom(e));
                try {
                    return overwiteExisting ? this.saveCalculatedPosition(propertyChange.forceNamespaceChange())
                        : false;
                } catch (ServerAccessException e1) {
                    throw wrapServerException(e1);
                }
            } else if (e.getErrorCode() != null) {
                try {
                    LNExceptionDialogCreator.newDialog(context).withTitle(
                            UIText.DE("Fehler bei Aktion-Ausführung")).withMessage(LNException.getMessageDataFrom(e))
                        .withThrowable(e).show();
                    return false;
                } catch (ServerAccessException e1) {
                    throw wrapServerException(e1);
                }
            } else {
                ServerAccessUIUtil.showErrorMessage(context, e);
                return false;
            }
        }

        // Reached only when the save succeeded. Clearing the container ends create mode.
        delegateContainer = null;

        return true;
    }

    /**
     * Type defaults are: formula uses blue content and a blue flag; time series uses blue content
     * and a yellow flag; sub-total uses the total-sum format and an equals sign. Any other type
     * keeps the folder format and the equals sign.
     */
    private Map<String, Object> buildInitialProperties() throws LoadDataException {
        Map<String, Object> map = new HashMap<>();

        UIText elementTypeText = delegateContainer.getDisplayName();
        Symbol symbol = Symbol.SIGN_EQUAL_16;
        int rowFormat = Resources.FORMAT_FOLDER_6_BLACK;
        if (delegateContainer instanceof FormulaCalculationDelegateContainer) {
            rowFormat = Resources.FORMAT_CONTENT_BLUE;
            symbol = Symbol.FLAG_BLUE_16;
        } else if (delegateContainer instanceof TimeSeriesCalculationDelegateContainer) {
            rowFormat = Resources.FORMAT_CONTENT_BLUE;
            symbol = Symbol.FLAG_YELLOW_16;
        } else if (delegateContainer instanceof SubTotalCalculationDelegateContainer) {
            rowFormat = Resources.FORMAT_CONTENT_TOTAL_SUM;
            symbol = Symbol.SIGN_EQUAL_16;
        }

        try {
            map.put("name", Name.NIL);
            map.put(elementTypeKey, elementTypeText);
            map.put(rowFormatIdKey, rowFormat);
            map.put(symbolKey, symbol);
            map.put(calculationDelegateKey, delegateContainer);
            // The current explorer node must be a PositionTreeDataNode; it is resolved again here
            // and is the same node as parentView.
            map.put("positionModelOID", ((PositionTreeDataNode) resolveCurrentView()).getPositionModelOID());
            // Derivation from the parent is allowed unless the parent is a folder.
            boolean canDerive = !((PositionTreeDataNode) parentView).getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.FOLDER);
            map.put("canDeriveValuePercentageContainerByParent", canDerive);
        } catch (ServerAccessException e) {
            throw wrapServerException(e);
        }

        ValuePercentageConfigurationContainer c;
        try {
            // The parent may have no configuration, in which case this returns null.
            c = ServletAccess.get(PropertiesPanelServlet.class).readValuePercentageConfigurationContainerOrNull(
                parentView.getObjectID());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            throw new LoadDataException(e);
        }
        ValuePercentageConfigurationContainer c2;
        try {
            // Stored unchanged under the key that loadData copies into the model.
            map.put("KEY_prant_valuePercentageContainer", c);
            // Without a parent configuration the new position gets a default not-calculated
            // container; otherwise it gets a clone of the parent's.
            if (c == null) {
                c2 = ValuePercentageConfigurationContainer.createDefaultNotCalculated(false);
            } else {
                c2 = c.createClone(true);
            }
        } catch (ServerAccessException e) {
            throw wrapServerException(e);
        }
        map.put("KEY_valuePercentageContainer", c2);

        return map;
    }

    /**
     * Returns the given exception unchanged; callers throw the result.
     */
    private static ServerAccessException wrapServerException(ServerAccessException e) {
        return e;
    }

}
