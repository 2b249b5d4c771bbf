/*
 * Extends the shared attribute toolbar and holds a user action that creates a predefined attribute
 * on the server. The action first checks the client-side attribute data model for an existing node
 * and then asks the user to confirm. It then walks up from the explorer's current node to the
 * nearest persistent attribute folder, or to the model root. Finally it calls the attribute model
 * servlet behind a please-wait dialog and reports either success or the server error. The section
 * handed to the action supplies the UI context, the explorer and the parent window for every
 * dialog.
 */
package com.calnolio.summa.client.sections.attribute;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.attribute.AttributeToolbar;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;
import com.calnolio.summa.shared.communication.servlet.imdb.AttributeModelServlet;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class SummaAttributeToolbar extends AttributeToolbar {

    public SummaAttributeToolbar(DefaultExplorerDetailSection section) {
        super(section);
    }

	@Override
	protected void addHyperlinks(ToolBarGroup toolbar) {
		super.addHyperlinks(toolbar);
	}

	/**
	 * Returns the singleton access bridge.
	 * 
	 * @return singleton access bridge
	 */
	private static SarahAccessBridge getAccessBridge() {
		// Looks up the bridge instance inside a privileged block, so the lookup runs with this
		// code's own permissions rather than those of its callers on the stack.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> SarahAccessBridge.getInstance());
	}

    /**
     * The section is kept because doExecute needs it both as the parent of its dialogs and to
     * reach the explorer's current node.
     */
    static class SetupAttributeAction extends ClientUserAction {

        private DefaultExplorerDetailSection section;

        SetupAttributeAction(DefaultExplorerDetailSection section) {
            super(section.getUIContext(), UIText.textDE("Attribut %1 einrichten")
                    .param("%1", SarahKeys.GMT.GMT_ATTRIBUTE_NAME).build());
            this.section = section;
        }

        @Override
        protected void doExecute(ActionEvent event) {

            // check if the attribute already exists
            AttributeDataModel model = DataModelAccess.get(AttributeDataModelGenerator.class);
            // The lookup uses a fixed literal key, while the messages use the attribute name
            // constant. If a node is found, the action stops with an error before any confirmation
            // or server call.
            boolean checkAttributeExist = model.findAttributeNode("GMT_KEY") != null;
            if (checkAttributeExist) {
                LNOptionPane.showErrorMessage(section,
                    UIText.textDE("Attribut %1 einrichten").param("%1", SarahKeys.GMT.GMT_ATTRIBUTE_NAME).build(),
                    UIText.textDE("Das Attribut '%1' ist bereits vorhanden!").param("%1", Text.valueOf(SarahKeys.GMT.GMT_ATTRIBUTE_NAME)).build());
                return;
            }

            // confirm action with user
            boolean confirmed = LNOptionPane.showYesNoDialog(section,
                UIText.textDE("Attribut %1 einrichten").param("%1", SarahKeys.GMT.GMT_ATTRIBUTE_NAME).build(),
                UIText.textDE(  "Mit dieser Aktion fügen Sie das Attribut '%1' ein, mit dem "
                        + "Sie alle Dimensionselemente kennzeichnen können, die von %1 aus abgefragt werden sollen. "
                        + "Möchten Sie fortfahren?").param("%1", Text.valueOf(SarahKeys.GMT.GMT_ATTRIBUTE_NAME)).build());
            if (!confirmed) {
                return;
            }

            // find the persistent folder node to which we'll add the attribute
            Object selectedNode = section.getExplorer().getCurrentExplorerNode();
            // Any selection that is not a tree node, including no selection, becomes null, so the
            // folder search starts from the model root.
            TreeDataNode currentNode = selectedNode instanceof TreeDataNode ? (TreeDataNode)selectedNode : null;
            TreeDataNode folderNode = findPersistentFolder(currentNode);

            // do the creation!
            try {
                // The servlet call is wrapped in a lambda so that the please-wait helper decides
                // when it runs. folderNode is captured as found above.
                ServerAccessRunnable action = () -> {
                    AttributeModelServlet servlet = ServletAccess.get(AttributeModelServlet.class);
                    servlet.createOEMAttribute(folderNode.getObjectID());
                };
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                    getUIContext(), UIText.DE("Attribute werden importiert..."), action);

                // Reached only when the server call returned without a ServerAccessException,
                // because an exception jumps straight to the catch block.
                LNOptionPane.showInformationMessage(section,
                    UIText.textDE("Attribut %1 einrichten").param("%1", SarahKeys.GMT.GMT_ATTRIBUTE_NAME).build(),
                    UIText.textDE("Das Attribut '%1' wurde erfolgreich angelegt!").param("%1", SarahKeys.GMT.GMT_ATTRIBUTE_NAME).build());

            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }

        /**
         * Recurses through the parents until it finds a node whose delegate class names the
         * persistent attribute folder. A null node, whether passed at the start or reached as a
         * parent, yields the explorer's model root. For example, for a selected attribute whose
         * parent is such a folder, the first call fails the check and the second call returns the
         * parent.
         */
        private TreeDataNode findPersistentFolder(TreeDataNode node) {
            if (node == null) {
                return (TreeDataNode) section.getExplorer().getModelRoot();
            }
            if ("com.calnolio.sarah.database.model.attribute.PersistentAttributeFolder".equals(node.getDelegateClass())) {
                return node;
            }
            return findPersistentFolder(node.getParent());
        }

    }
}
