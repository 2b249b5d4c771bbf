/*
 * Section model that decides the access mode of script detail panels from the current user's
 * permissions and supplies the page shown when access is denied.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Customized DefaultDPSectionModel
 */
public class ScriptDPSectionModel extends DefaultDPSectionModel {

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // these tree OIDs are governed by the script permissions instead of the tree permissions
        if (getTreeOID() == 4750L || getTreeOID() == -1L) {
            // For those trees the edit permission gives write access, the show-scripts permission
            // read access, and neither gives no access; for example, a user holding only
            // SHOW_SCRIPTS gets READ_ACCESS.
            if (SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS)) {
                return DPSectionModel.DPSectionMode.WRITE_ACCESS;
            }
            else if (SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.SHOW_SCRIPTS)) {
                return DPSectionModel.DPSectionMode.READ_ACCESS;
            }
            else {
                return DPSectionModel.DPSectionMode.NO_ACCESS;
            }
        }

        // Other trees never yield NO_ACCESS: the tree permission created for this tree OID with
        // true gives WRITE_ACCESS, and without it the mode is READ_ACCESS.
        if (SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(getTreeOID(), true))) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        }
        else {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }
    }

    @Override
    public MediaDocument getAccessDeniedMediaDocument() {
        // Builds a new document on every call, holding one info block with a single paragraph of
        // the permission-denied message.
        final InfoBlock infoBlock = new InfoBlock((byte) 3);
        infoBlock.addBlock(new ParagraphBlock(new TextContent(
                UIText.DE("Sie besitzen nicht die n\u00f6tige Berechtigung, um sich das Objekt anzeigen zu lassen!"))));

        final MediaDocument document = new MediaDocument();
        document.addBlock(infoBlock);
        return document;
    }
}
