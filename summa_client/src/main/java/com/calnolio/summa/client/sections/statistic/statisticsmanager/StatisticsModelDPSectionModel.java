/*
 * Acts as the detail panel model for a statistic position model. doLoadData fills the model's
 * key-value store from the server panel data, plus values derived from the config container.
 * executeServlet sends the edited values back through
 * FinancialPositionModelServlet.updateStatisticModel. doCommitChanges refuses to save while the
 * mnemonic is empty and otherwise hands over to the superclass commit. Values travel through get
 * and set under string keys, so the keys read in executeServlet must match those set in doLoadData
 * or supplied by the panel data.
 */
package com.calnolio.summa.client.sections.statistic.statisticsmanager;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.workspace.SarahWorkspaceManagerDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.StringUtil;

public final class StatisticsModelDPSectionModel
        extends SarahWorkspaceManagerDPSectionModel {

    private static final String MNEMONIC_KEY = "key_mnemonic";
    private static final String TYPE_KEY = "key_type";

    public StatisticsModelDPSectionModel() {
        super(true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void executeServlet(final Map<String, Object> changeMap) throws ServerAccessException {
        FinancialPositionModelTreeDataNode node = getCurrentNode();
        // Works on the result of createClone rather than on the node's own container, and stores
        // the current assignment check flag on it before sending.
        final var configContainer = node.getConfigContainer().createClone();
        configContainer.setCheckAssignmentState((Boolean) get("checkAssignmentState"));

        MediaDocument descriptionMediaDocument;
        try {
            // The description is sent only when setting it is enabled or the node allows editing
            // it; otherwise null is passed.
            descriptionMediaDocument =
                    isSetDescriptionEnabled || node.isDescriptionEditable() ? (MediaDocument) get("descriptionMediaDocument") : null;
        } catch (ServerAccessException exception) {
            // unwrapException never returns. Writing throw in front of it tells the compiler this
            // branch ends, so descriptionMediaDocument counts as definitely assigned afterwards.
            throw unwrapException(exception);
        }

        // forceName is sent as whether the key is present in changeMap, whatever its value; the
        // other arguments are the model values loaded in doLoadData and possibly changed since.
        ServletAccess.get(FinancialPositionModelServlet.class, getLock(), true)
                .updateStatisticModel(node.getObjectID(),
                        (NameData) get("name"),
                        changeMap.containsKey("forceName"),
                        descriptionMediaDocument,
                        (Symbol) get("symbol"),
                        (Map) get("attributeValueMap"),
                        (String) get(MNEMONIC_KEY),
                        (Boolean) get("isReferenceSelectionRestricted"),
                        (List) get("possibleReferences"),
                        configContainer,
                        (StatisticModelAssignmentSet) get("assignmentSet"));
    }

    @Override
    protected void doLoadData() throws LoadDataException {
        super.doLoadData();

        FinancialPositionModelTreeDataNode positionModelTreeDataNode = getCurrentNode();

        // Without a current node, only the superclass load happens and none of the keys below are
        // set.
        if (positionModelTreeDataNode != null) {
            // Every entry of the server panel data is copied into the model under its own key,
            // including the config container read back from the container key.
            Map<String, Object> data = getAccessBridge().getPanelData(context, positionModelTreeDataNode);
            for (var entry : data.entrySet()) {
                set(entry.getKey(), entry.getValue());
            }

            var spmConfig = (FinancialPositionModelConfigContainer) data.get("container");
            TreeDataNode transactionCategory;
            try {
                set("checkAssignmentState", spmConfig.isCheckAssignmentState());
                // Only a TransactionCategory model has a category; its OID is looked up as the
                // first match from the root of the transaction type tree, while every other model
                // type stores null.
                transactionCategory = (spmConfig.getPositionModelType() == PositionModelType.TransactionCategory) ?
                        DimensionAccess.getInstance().getTransactionTypeTreeDataModel().getRoot().searchFirstRepresentant(((TransactionCategoryStatisticModelConfigContainer) spmConfig).getTransactionCategoryOID()) :
                        null;
            } catch (LoadDataException exception) {
                // Uses the same rethrow as in executeServlet, so transactionCategory counts as
                // definitely assigned after the try block.
                throw unwrapException(exception);
            }

            set("transactionCategory", transactionCategory);
            set("configContainerType", spmConfig.getPositionModelType());
            set("isReferencePermitted", spmConfig.isCreatableWorkspaceElementPermitted(CreatableWorkspaceElement.REFERENCE));
            set(TYPE_KEY, spmConfig.getTypeDescription());
        }
    }

    @Override
    protected boolean doCommitChanges() {
        // An empty mnemonic stops the commit with an error dialog and returns false without
        // calling the superclass, so nothing is saved.
        String mnemonic = (String) get(MNEMONIC_KEY);
        if (StringUtil.isEmpty(mnemonic)) {
            LNOptionPane.showErrorMessage(context.getXWindow(),
                    (Data) UIText.DE("Fehler beim Speichern"),
                    (Data) UIText.DE("Das Speichern ist fehlgeschlagen. Bitte geben Sie ein K\u00fcrzel an."));
            return false;
        }
        return super.doCommitChanges();
    }

    @Override
    protected FinancialPositionModelTreeDataNode getCurrentNode() {
        return (FinancialPositionModelTreeDataNode) super.getCurrentNode();
    }

    private static SarahAccessBridge getAccessBridge() {
        // The bridge is fetched inside AccessController.doPrivileged, so the lookup runs with this
        // class's own permissions rather than those of its callers.
        PrivilegedAction<SarahAccessBridge> action = SarahAccessBridge::getInstance;
        return AccessController.doPrivileged(action);
    }

    // Rethrows the given checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Exception> RuntimeException unwrapException(Exception exception) throws T {
        // T is inferred as an unchecked type at each call site, so callers need no throws clause
        // for the checked exception passed in; the declared return type only lets callers write
        // throw before the call.
        throw (T) exception;
    }
}
