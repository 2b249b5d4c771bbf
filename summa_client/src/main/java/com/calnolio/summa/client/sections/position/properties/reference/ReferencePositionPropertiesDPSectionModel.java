/*
 * Loads the properties of a reference position into a detail panel section, lets them be edited
 * under a lock, and writes them back. loadData reads a map from PropertiesPanelServlet and copies
 * the container's fields into flat model keys. doCommitChanges reads the same keys back into a new
 * ReferencePositionContainer, validates them, and sends the container together with the
 * value/percentage container through ReferencePositionServlet. The key strings in both methods
 * must therefore match exactly. Because identifiableView is set only in loadData, loadData must
 * run before getOIDsToLock or doCommitChanges.
 */
package com.calnolio.summa.client.sections.position.properties.reference;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.applicationframe.section.detailpanel.WritePermissionController;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.properties.PropertiesDPSectionUtils;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ReferencePositionServlet;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer.IndividualSettings;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

public class ReferencePositionPropertiesDPSectionModel extends AbstractLockDPSectionModel {

    /**
     * When true, a commit with an empty exception list is refused; set through
     * setExceptionRequired.
     */
    private boolean exceptionRequired = false;
    private IdentifiableView identifiableView;
    /**
     * Model key holding the position model type, read from the financial position model in
     * loadData.
     */
    static final String statisticModelTypeKey = "statisticModelType";

    @Override
    public void activate() {
        /* do nothing */
    }

    @Override
    public void deactivate() {
        /* do nothing */
    }

    /**
     * If the server read fails, an error message is shown and LoadDataException is thrown before
     * any model key is set.
     */
    public void loadData() throws LoadDataException {
        identifiableView = resolveCurrentView();
        Map col;
        try {
            PropertiesPanelServlet access = ServletAccess.get(PropertiesPanelServlet.class);
            col = access.readPanelData(identifiableView.getObjectID());
        } catch (ServerAccessException sae) {
            ServerAccessUIUtil.showErrorMessage(context, sae);
            throw new LoadDataException(sae);
        }

        // The container fields are copied into separate keys for the panel. The later cast to
        // PositionTreeDataNode requires the resolved view to be a position.
        ReferencePositionContainer referencePositionContainer = (ReferencePositionContainer) col.get("referenceContainer");

        //set value holder infos
        set("isDirectReference", referencePositionContainer.isDirectReference());
        set("isIndividualTTs", referencePositionContainer.isIndividualTTs());
        set("transactionTypeOIDs", referencePositionContainer.getTransactionTypeOIDs());
        set("positionExceptionOIDs", referencePositionContainer.getPositionExceptionOIDs());
        set("individualSettings", referencePositionContainer.getIndividualSettings());
        set("valueHolderOID", referencePositionContainer.getValueHolderOID());
        set("ReferencePositionModelOID", referencePositionContainer.getReferencePositionModelOID());
        set("positionModelOID",col.get("positionModelOID"));

        //set further properties
        set("drillDownEnabled", referencePositionContainer.isDrillDownEnabled());
        set("invertSign", referencePositionContainer.isInvertSign());
        set("showOriginalComments", referencePositionContainer.isShowOriginalComments());

        //set percentage and value infos
        ValuePercentageConfigurationContainer valueContainer =
                (ValuePercentageConfigurationContainer) col.get("KEY_valuePercentageContainer");
        set("KEY_valuePercentageContainer", valueContainer);

        // Spreads the value/percentage container's settings across this model's keys.
        PropertiesDPSectionUtils.translateValueContainerToDPSectionModel(valueContainer, this);

        set("KEY_prant_valuePercentageContainer", col.get("KEY_prant_valuePercentageContainer"));

        set("canDeriveValuePercentageContainerByParent", col.get("canDeriveValuePercentageContainerByParent"));

        set(statisticModelTypeKey, StatisticsUtil.getFinancialPositionModelNode(((PositionTreeDataNode) identifiableView).getPositionModelOID())
                .getConfigContainer()
                .getPositionModelType());
        // Clearing the change flag last keeps the freshly loaded values from counting as unsaved
        // changes.
        propHasChanged().set(false);
    }

    /**
     * A WritePermissionController decides between write and read access; any other controller
     * leaves the choice to the superclass.
     */
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        DetailPanelController dpc = getContext().getDetailPanel().getDetailPanelController();

        if (dpc instanceof WritePermissionController) {
            if (((WritePermissionController) dpc).hasWritePermission()) {
                return DPSectionModel.DPSectionMode.WRITE_ACCESS;
            } else {
                return DPSectionModel.DPSectionMode.READ_ACCESS;
            }
        } else {
            return super.getDPSectionMode();
        }
    }

    void setExceptionRequired(boolean exceptionRequired) {
        this.exceptionRequired = exceptionRequired;
    }

    /**
     * Only the reference position itself is locked, not its value holder or exceptions.
     */
    protected Set<Long> getOIDsToLock() {
        return Collections.singleton(identifiableView.getObjectID());
    }

    protected boolean doCommitChanges() {

        // Built fresh from the model keys, so only values written back through set reach the
        // server.
        ReferencePositionContainer referencePositionContainer = ReferencePositionContainer.create();
        referencePositionContainer.setReferenceValueHolderOID((Long) get("valueHolderOID"));
        referencePositionContainer.setPositionExceptionOIDList((List) get("positionExceptionOIDs"));
        referencePositionContainer.setTransActionTypeOIDs((List) get("transactionTypeOIDs"));
        referencePositionContainer.setDirectReference((Boolean) get("isDirectReference"));
        referencePositionContainer.setIndividualTTs((Boolean) get("isIndividualTTs"));
        referencePositionContainer.setDrillDownEnabled((Boolean) get("drillDownEnabled"));
        referencePositionContainer.setInvertSign((Boolean) get("invertSign"));
        referencePositionContainer.setShowOriginalComments((Boolean) get("showOriginalComments"));
        referencePositionContainer.setIndividualSettings((IndividualSettings) get("individualSettings"));

        // Messages are collected so that both validation problems can appear in one dialog.
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();

        if (referencePositionContainer.isIndividualTTs()) {
            if (referencePositionContainer.getTransactionTypeOIDs().isEmpty()) {
                // Individual mode needs at least one transaction type, otherwise the user is asked
                // to choose some.
                builder.append(UIText.DE("Bitte w\u00e4hlen Sie eine oder mehrere individuelle Bewegungsarten!")).appendLine();
            }
        }

        // When exceptions are required, an empty exception list adds a message asking for at least
        // one account or position.
        if (referencePositionContainer.getPositionExceptionOIDs().isEmpty() && exceptionRequired) {
            builder.append(UIText.DE("Bitte w\u00e4hlen Sie mindestens ein Konto oder eine Position!"));
        }

        // Any message blocks the commit before the server is contacted.
        if (!builder.toUITextBlock().isNIL()) {
            LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Referenzierte Position"), builder.toUITextBlock());
            return false;
        }

        // Value/percentage settings that cannot be handled also stop the commit with false.
        if (!PropertiesDPSectionUtils.canValuePercentageSettingsBeHandled(this, context)) {
            return false;
        }

        ValuePercentageConfigurationContainer valueContainer =
                (ValuePercentageConfigurationContainer) get("KEY_valuePercentageContainer");

        try {
            // The update runs under the section's lock obtained through getLock.
            ReferencePositionServlet referenceAccess = ServletAccess.get(ReferencePositionServlet.class, getLock(), true);
            referenceAccess.updateReferencePositionProperties(
                    identifiableView.getObjectID(),
                    referencePositionContainer,
                    valueContainer);
            return true;
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(context, ex);
        }
        return false;
    }

    /**
     * For a multi-dimensional node, the value-holder dimension supplies the view; any other
     * explorer node is cast to IdentifiableView and stripped.
     */
    private IdentifiableView resolveCurrentView() {
        Object explorerNode = context.getCurrentExplorerNode();
        if (explorerNode instanceof MultiDimNode) {
            MultiDimNode node = (MultiDimNode) explorerNode;
            return ((IdentifiableViewDimNode) node.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();
        } else {
            return ((IdentifiableView) explorerNode).strip();
        }
    }

}
