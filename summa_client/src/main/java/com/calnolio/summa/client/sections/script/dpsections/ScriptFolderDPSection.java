/*
 * Folder detail section for script folders that offers an "Ausführen" link to users with the
 * execute permission; the link runs the scripts in the folder. Clicking the link reads the
 * folder's script tree from the server by the current explorer node's object ID, enriches it and
 * opens the execution dialog. Server errors that carry an error code are shown in an exception
 * dialog.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.client.sections.script.dialogs.ScriptExecutionDialogCreator;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ScriptFolderContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class ScriptFolderDPSection extends RowFormatableFolderDPSection implements ActionListener {

    private final LNHyperlink executeLink = new LNHyperlink(UIText.DE("Ausführen"));

    @Override
    public void initDPSection() {
        super.initDPSection();

        // Without the execute permission the link is neither added nor wired, so actionPerformed
        // never receives its events.
        if (SecurityManager.current().hasPermission(SummaPermissions.ScriptPermissions.EXECUTE_PERMISSIONS)) {
            addGeneralPanelRow(UIText.DE("Aktionen:"), executeLink, FormAlignment.WEST);
            executeLink.addActionListener(this);
        }
    }

    @Override
    protected List<? extends DPSectionTab> getAdditionalTabs() {
        // The folder tabs get exactly one extra tab, the error-handling tab.
        return Collections.singletonList(new ErrorHandlingDPSectionTab());
    }

    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == executeLink)
            executeScriptFolder();
    }

    @Override
    public void setUsableComponents(final boolean usable) {
        super.setUsableComponents(usable);
        Object element = context.getCurrentExplorerNode();
        // The link also needs a current explorer node with at least one child. A null node
        // short-circuits before the cast to TreeDataNode.
        executeLink.setUsable(!usable && element != null && ((TreeDataNode) element).getChildCount() > 0);
    }

    @Override
    public Class<?> getDPSectionModelClass() {
        return ScriptFolderDPSectionModel.class;
    }

    private void executeScriptFolder() {
        try {
            final ScriptNodeServlet servlet = ServletAccess.get(ScriptNodeServlet.class);
            // The current explorer node must be a TreeDataNode, and its object ID selects the
            // folder tree to read.
            ScriptFolderContainer folderContainer = servlet
                    .readScriptFolderNodeTree(((TreeDataNode) context.getCurrentExplorerNode()).getObjectID());

            ScriptExecutionUtil.enhanceScriptNodeTreeForFile(folderContainer, this.context);

            ScriptExecutionDialogCreator.showDialog(this, context, folderContainer.getName(), folderContainer, null);

        } catch (final ServerAccessException e) {
            // A ServerAccessException without an error code is dropped with no message. With an
            // error code, a dialog titled with this section's name shows the exception's message
            // data.
            if (e.getErrorCode() != null) {
                LNExceptionDialogCreator.newDialog(this.context).withTitle(Text.valueOf(this.getName()))
                        .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e)
                        .show();
            }
        }
    }
}
