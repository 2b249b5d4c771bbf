/*
 * Defines the context-menu behaviour of the script tree. A custom selection allows rename, cut,
 * copy and delete on every node, allows new items only under folders, and limits pasting to script
 * nodes and folders. The create-script action is offered only to holders of the script edit
 * permission. It shows a dialog and takes either a typed name or a chosen file. A file is parsed
 * and uploaded for a key, and then the script node servlet is asked to create the node under the
 * selected parent behind an abortable please-wait dialog.
 */
package com.calnolio.summa.client.sections.script.controllers;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.node.UnsupportedElementException;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.dialogs.AbstractCreateOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.HierarchyFolderElementPopupController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.client.sections.script.dialogs.CreateScriptDialogCreator;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.Nullable;

public class ScriptPopupController extends HierarchyFolderElementPopupController {

    public ScriptPopupController(UIContext uiContext, AbstractLNTreeTableViewModel viewModel) {
        super(uiContext, viewModel);
    }

    @Override
    protected TreeDataNodeSelection getTreeDataNodeSelection(LNTreeTableContext ctx) {
        // Supplies the script-specific selection whose overrides below answer the per-node
        // capability questions.
        return new ScriptTreeDataNodeSelection(ctx.getSelection());
    }

    private static class ScriptTreeDataNodeSelection extends TreeDataNodeSelection {

        private ScriptTreeDataNodeSelection(LNTreeTableSelection treeTableSelection) {
            super(treeTableSelection);
        }

        @Override
        protected boolean isRenamable(TreeDataNode node) {
            return true;
        }

        @Override
        protected boolean isNewActionable(TreeDataNode node) {
            // New elements can be created only inside a folder, so a plain node answers false.
            return (node instanceof FolderTreeDataNode);
        }

        @Override
        protected boolean isCuttable(TreeDataNode node) {
            return true;
        }

        @Override
        protected boolean isDeletable(TreeDataNode node) {
            return true;
        }

        @Override
        protected boolean isCopyable(TreeDataNode node) {
            return true;
        }

        @Override
        protected boolean isCopyableAsHyperlink(TreeDataNode node) {
            return true;
        }

        @Override
        protected boolean isPastable(TreeDataNode targetNode, TreeDataNode sourceNode, byte pasteType) {
            // Pasting needs a folder target and a source that has a parent, so a root source is
            // refused. The source's delegate class must then name a script node or script folder.
            // For example, any paste onto a target that is not a FolderTreeDataNode returns false.
            if ((targetNode instanceof FolderTreeDataNode) && sourceNode.getParent() != null) {
                return (sourceNode.getDelegateClass().equals("com.calnolio.summa.database.model.script.ScriptNode")
                        || sourceNode.getDelegateClass().equals("com.calnolio.summa.database.model.script.ScriptFolder"));
            }

            return false;
        }
    }

    @Override
    protected void addUserActionsToFolderNewList(UserActionList actionList, FolderTreeDataNode folderNode,
            TreeDataNodeSelection selection) {

        // The security manager current at call time decides, so only holders of the script edit
        // permission get the create action. The selection's current node becomes the new script's
        // parent.
        com.calnolio.permission.SecurityManager securityManager = com.calnolio.permission.SecurityManager.current();

        if (securityManager.hasPermission(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS)) {
            actionList.add(new CreateScriptAction(getUIContext(), selection.getCurrentNode()));
        }
    }

    @Override
    protected boolean isElementEditingPermitted(TreeDataNodeSelection selection) {
        // Element editing depends only on the script edit permission and ignores the selection.
        com.calnolio.permission.SecurityManager securityManager = com.calnolio.permission.SecurityManager.current();

        return securityManager.hasPermission(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS);
    }

    private static SarahAccessBridge getAccessBridge() {
        // Fetches the bridge singleton inside a privileged block, so the lookup runs with this
        // code's own access rights rather than those of its callers on the stack.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
    
    private static class CreateScriptAction extends ClientUserAction {
        /**
         * Node whose object ID is sent to the server as the parent of the new script.
         */
        private final TreeDataNode parentNode;
        
        private CreateScriptAction(UIContext uiContext, TreeDataNode parentNode) {
            super(uiContext, UIText.DE("Skript"), Symbol.DESIGNMODE_16);
            this.parentNode = parentNode;
        }
        
        @Override
        protected void doExecute(ActionEvent event) {
            CreateScriptDialogCreator dialogCreator = new CreateScriptDialogCreator(getUIContext());
            // The returned result map supplies the mode flag, the chosen file and the typed name.
            ResultMap resultMap = AbstractCreateOKCancelDialogCreator.showDialog(getUIContext(), dialogCreator);
            boolean isEmptyScriptMode = (boolean) resultMap.get("isEmptyScriptMode");
            
            // process name determination
            String nameToUse = null;
            // In file mode the file's name, extension included, becomes the script name; for
            // example, a chosen file sales.xml yields the name sales.xml.
            File fileToUpload = (File) resultMap.get("fileToUpload");
            if (isEmptyScriptMode) {
                nameToUse = (String) resultMap.get("newElementName");
            } else {
                if (fileToUpload != null) {
                    nameToUse = fileToUpload.getName();
                }
            }
            
            // create script
            if (nameToUse != null) {
                // Reached only with a name. A missing typed name, or file mode without a file,
                // skips creation with no message.
                Name selectedName = Name.safeValueOf(nameToUse);
                createScript(selectedName, fileToUpload);
            }
        }

        /**
         * Parses a given file before uploading it, so if parsing throws, the catch blocks below
         * show an error and nothing is uploaded or sent to the server. With no file, the container
         * stays null and the server call carries no script content.
         */
        private void createScript(Name newScriptName, @Nullable File uploadFile) {
            try {
                ETLProcessContainer scriptETLContainer;
                if (uploadFile != null) {
                    AbstractDOMRootNode importedDOM = DOMImportExportHandler.createHandlerForDOMExecution().loadWithoutLicenseChecking(uploadFile,
                            new ScriptDesignerSectionConfig().createDOMXMLStreamHandler());

                    String uploadKey = getAccessBridge().getFileUploadService().upload(
                            new FileTransmissionContext(uploadFile.toPath(), FileTransmissionType.Upload, FileContextType.LNScript),
                            getUIContext());

                    // Without an upload key, creation stops here silently and the server is never
                    // called.
                    if (uploadKey == null) {
                        return;
                    }

                    // The container holds metadata copied from the parsed document, plus the key
                    // that identifies the uploaded file.
                    scriptETLContainer = new ETLProcessContainer();

                    scriptETLContainer.setCheckSum(importedDOM.getCheckSum());
                    scriptETLContainer.setLastUpdate(importedDOM.getLastUpdate());
                    scriptETLContainer.setLastUpdateUser(importedDOM.getLastUpdateUser());
                    scriptETLContainer.setLeastAvailableVersion(importedDOM.getLeastAvailableVersion());
                    scriptETLContainer.setPasswordConfiguration(importedDOM.getViewPassword().getConfiguration());
                    scriptETLContainer.setScriptFileUploadKey(uploadKey);
                } else {
                    scriptETLContainer = null;
                }

                // The same abort controller goes to the servlet proxy and to the wait dialog,
                // which ties the running request to that dialog.
                ServletRequestAbortController abortCtrl = new ServletRequestAbortController(getUIContext());
                ServerAccessRunnable runnable = () -> {
                    // The proxy is obtained inside the runnable. The call passes the parent's
                    // object ID and the container, which is null in empty-script mode.
                    ScriptNodeServlet scriptNodeServlet = ServletAccess.get(ScriptNodeServlet.class, abortCtrl);
                    scriptNodeServlet.createScriptNode(newScriptName, parentNode.getObjectID(), scriptETLContainer);
                };

                ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(),
                        UIText.DE("Skript anlegen..."), runnable, abortCtrl);
            } catch (UnsupportedElementException e) {
                LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(UIText.DE("Fehler beim Importieren"))
                        .withMessage(UIText
                                .textDE("Das Skript benutzt den nicht mehr unterstützten Elementtyp '%1'.")
                                .param("%1", e.elementName()).build())
                        .withThrowable(e).show();
            } catch (ServerAccessException e) {
                // Server failures are shown through the shared server-access error display.
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            } catch (IOException e) {
                // Input or output failures while loading or uploading the file get an import error
                // dialog carrying the exception's message data.
                LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(UIText.DE("Fehler beim Importieren"))
                        .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
            }
        }

    }

}
