/*
 * Edits an empty position in the detail panel, either creating a new one below the current
 * explorer node or changing an existing one. The createMode flag drives every step, so package
 * code must set it before loading. loadData fills the model keys, getOIDsToLock decides what is
 * locked, and doCommitChanges sends the chosen mode to the position servlet under the acquired
 * lock. In create mode the committed mode is saved in the user view config and becomes the start
 * value of the next creation.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.applicationframe.section.detailpanel.WritePermissionController;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.positionelement.PositionModelElement;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

public class EmptyPositionDPSectionModel extends AbstractLockDPSectionModel {


    /**
     * Model key for the mode byte; commit casts the stored value to Byte, so whatever is put here
     * must be a Byte.
     */
    private static final String EMPTY_POSITION_MODE_KEY = "emptyPositionMode";

    /**
     * In edit mode this is the explorer node being edited; after a create commit it is replaced by
     * the view the server returns.
     */
    private IdentifiableView position = null;
    /**
     * Parent of the position to be created; it is only assigned in create mode.
     */
    private IdentifiableView parentNode = null;

    /**
     * Properties panel data, read from the server on the first edit-mode load; later loads reuse
     * it without a new request.
     */
    private Map panelData;

    /**
     * Selects create or edit behaviour for loading, locking and committing.
     */
    private boolean createMode = false;

    @Override
    public void loadData() throws LoadDataException {
        // In create mode the explorer node is the parent, and the new row starts with mode 1
        // unless a last used mode was stored.
        if (createMode) {
            parentNode = (IdentifiableView) context.getCurrentExplorerNode();
            this.set(EMPTY_POSITION_MODE_KEY, (byte) 1);
            this.set("key_type", UIText.DE("Trennzeile"));
            // The position has no object id until the commit creates it.
            this.set("oid", null);
            restoreLastEmptyPositionMode();                
        } else {
            this.position = (IdentifiableView) context.getCurrentExplorerNode();
            // A server failure shows the error and aborts the load with LoadDataException, leaving
            // panelData null so the next load retries.
            if (panelData == null) {
                try {
                    panelData = ServletAccess.get(PropertiesPanelServlet.class).readPanelData(position.getObjectID());
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(context, e);
                    throw new LoadDataException(e);
                }
            }
            // The mode is copied unchecked from the panel data, yet commit casts it to Byte.
            this.set(EMPTY_POSITION_MODE_KEY, this.panelData.get(EMPTY_POSITION_MODE_KEY));
            // This cast requires the edited explorer node to be a PositionModelElement.
            this.set("key_type", ((PositionModelElement) position).getCreatableWorkspaceElement());
            this.set("oid", position.getObjectID());
        }
    }
    
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        DetailPanelController dpc = getContext().getDetailPanel().getDetailPanelController();
        // A controller that reports write permission decides between write and read access; any
        // other controller leaves the choice to the base class.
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

    @Override
    protected Set<Long> getOIDsToLock() {
        // Create mode locks nothing, because no object exists yet and the parent is not locked.
        if (createMode) {
            return Collections.emptySet();
        } else {
            return Collections.singleton(position.getObjectID());
        }
    }

    void setCreateMode(boolean createMode) {
        this.createMode = createMode;
    }

    @Override
    protected boolean doCommitChanges() {
        try {
            // The create path stores the new position and remembers its mode, so the next creation
            // starts from the same value.
            if (createMode) {
                this.position = ServletAccess
                        .get(PositionServlet.class, getLock(), true)
                        .createEmptyPosition(parentNode.getObjectID(), (Byte) this.get(EMPTY_POSITION_MODE_KEY));
                saveLastEmptyPositionMode();
                return true;
            }
            ServletAccess.get(PositionServlet.class, getLock(), true).updateEmptyPosition(position.getObjectID(),
                    (Byte) this.get(EMPTY_POSITION_MODE_KEY));
            return true;
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(this.context, e);
            return false;
        }
    }

    private void restoreLastEmptyPositionMode() {
        Byte lastUsedEmptyPositionMode = ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig())
                .getLastUsedEmptyPositionMode();
        // Null means no mode was stored yet, and the default of 1 set in loadData is kept.
        if (lastUsedEmptyPositionMode != null) {
            set(EMPTY_POSITION_MODE_KEY, lastUsedEmptyPositionMode);
        }
    }

    private void saveLastEmptyPositionMode() {
        ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).setLastUsedEmptyPositionMode((Byte) get(EMPTY_POSITION_MODE_KEY));
    }
}
