/*
 * Adds an action link to an import folder's section that starts a refresh of the scheduled imports
 * below the selected explorer node. initDPSection places the link in the general panel and wires
 * its listener. setUsableComponents then enables the link only when the user holds the refresh
 * permission and the current node is a TreeDataNode with children. A click runs refreshImports,
 * which builds a RefreshScheduledImportsTask for the node's object ID and shows it in a process
 * logger dialog.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;
import com.calnolio.summa.shared.SummaPermissions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;

/**
 * This section class is used for summa import folder.
 * It can refresh the imports.
 *
 */
public class SuSaImportFolderDPSection extends RowFormatableFolderDPSection {

    /**
     * Kept as a field so that initDPSection and setUsableComponents act on the same link instance.
     */
    private final LNHyperlink refreshLink = new LNHyperlink(UIText.DE("Alle untergeordneten Datenimporte aktualisieren"));

    private final ActionListener refreshListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
            refreshImports();
        }
    };

    @Override
    public void initDPSection() {
        super.initDPSection();
        addGeneralPanelRow(UIText.DE("Aktion:"), refreshLink, FormAlignment.WEST);
        refreshLink.addActionListener(refreshListener);
    }

    @Override
    public void setUsableComponents(boolean pEditMode) {
        super.setUsableComponents(pEditMode);
        // The && chain short-circuits, so the instanceof test guards the cast; a null or childless
        // node leaves the link unusable even with the permission.
        final boolean hasRefreshPermission = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportPermissions.REFRESH_IMPORT) &&
                context.getCurrentExplorerNode() instanceof TreeDataNode &&
                ((TreeDataNode) context.getCurrentExplorerNode()).getChildCount() > 0;
        refreshLink.setUsable(hasRefreshPermission);
    }

    private void refreshImports() {
        final TreeDataNode navigationTreeNode = (TreeDataNode) context.getCurrentExplorerNode();
        if (navigationTreeNode != null) {
            // With no child imports an error message is shown and no task is started.
            if (navigationTreeNode.getChildCount() == 0) {
                LNOptionPane.showErrorMessage(this, UIText.DE("Aktualisierung der Datenimporte"), UIText.DE("Es befinden sich keine Datenimporte unterhalb dieses Ordners!"));
            } else {
                final RefreshScheduledImportsTask task = new RefreshScheduledImportsTask(context, getSarahAccessBridge().getLicense(), navigationTreeNode.getObjectID());
                ProcessLoggerDialogCreator.showDialog(this, context, UIText.DE("Aktualisierung der Datenimporte"),task, "INFO.Import", false, UIText.DE("Aktualisierung der Datenimporte"), task);
            }
        }
    }

    private static SarahAccessBridge getSarahAccessBridge() {
        // The cast selects the PrivilegedAction overload, so the singleton lookup runs under this
        // code's own permissions.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
