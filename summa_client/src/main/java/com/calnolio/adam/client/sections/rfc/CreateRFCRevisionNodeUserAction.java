/*
 * Creates a revision or translation node under the current parent node. doExecute reads the
 * parent's "rfcTitle" user object and shows an OK/Cancel dialog asking for a title and a language.
 * Unless the dialog is canceled, it calls the RevisionBasedNodeServlet method that matches the
 * node ID configured for this action. The nested RevisionDialogContent builds the dialog and
 * refuses to commit without a language, and RevisionDialogResult carries the choice back. Server
 * errors are shown to the user, while an unmatched node ID raises an IllegalStateException.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.communication.servlet.imdb.RevisionBasedNodeServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.modeling.node.NodeID;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

/**
 * Action for creating a RFC revision
 */
public class CreateRFCRevisionNodeUserAction extends AbstractCreateNodeUserAction {

	public CreateRFCRevisionNodeUserAction(UIContext context, NodeCreationConfig config) {
		super(context, config);
	}

	@Override
	protected void doExecute(ActionEvent event) {
		IdentifiableView view = getParentNode();
		// When the parent's "rfcTitle" value is present it prefills the title field; a null value
		// sets Name.NIL instead.
		RevisionDialogResult result = RevisionDialogContent.showDialog(getUIContext(), getCreateName(),
				(String) view.getUserObject("rfcTitle"));

		if (result.wasDialogCanceled()) {
			return;
		}

		try {
			final NodeID createNodeID = getNodeIDToCreate();
			// Six node IDs are handled. Each passes the parent's object ID, the object ID of the
			// selected language (held in revisionId) and the entered title.
			if (createNodeID.equals(NodeIDs.RFC_REVISION_NODE)) {
				ServletAccess.get(RevisionBasedNodeServlet.class).createRFCRevisionNode(view.getObjectID(),
						result.revisionId, result.title);
			} else if (createNodeID.equals(NodeIDs.RFC_REVISION_TRANSLATION_NODE)) {
				ServletAccess.get(RevisionBasedNodeServlet.class).createRFCRevisionTranslationNode(view.getObjectID(),
						result.revisionId, result.title);
			}
			else if (createNodeID.equals(NodeIDs.VIDEO_REVISION_NODE)) {
				ServletAccess.get(RevisionBasedNodeServlet.class).createVideoRevisionNode(view.getObjectID(),
						result.revisionId, result.title);
			}
			else if (createNodeID.equals(NodeIDs.VIDEO_REVISION_TRANSLATION_NODE)) {
				ServletAccess.get(RevisionBasedNodeServlet.class).createVideoTranslationNode(view.getObjectID(),
						result.revisionId, result.title);
			}
			else if (createNodeID.equals(NodeIDs.TRAINING_REVISION_NODE)) {
				ServletAccess.get(RevisionBasedNodeServlet.class).createTrainingRevisionNode(view.getObjectID(),
						result.revisionId, result.title);
			}
			else if (createNodeID.equals(NodeIDs.TRAINING_REVISION_TRANSLATION_NODE)) {
				ServletAccess.get(RevisionBasedNodeServlet.class).createTrainingTranslationNode(view.getObjectID(),
						result.revisionId, result.title);
			}
			else {
				// This is reached only for a node ID outside the six above. It is not a
				// ServerAccessException, so the catch below does not handle it.
				throw new IllegalStateException("snh: unknown revision node");
			}

		} catch (ServerAccessException sae) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), sae);
		}
	}

	/**
	 * Immutable outcome of the dialog. revisionId holds the object ID of the chosen language
	 * member, or -1 when the dialog was canceled; title is the entered name text.
	 */
	private static final class RevisionDialogResult extends DialogResult {
		private final long revisionId;

		private final String title;

		private RevisionDialogResult(boolean canceled, long revisionId, String title) {
			super(canceled);

			this.revisionId = revisionId;
			this.title = title;
		}
	}

	private static final class RevisionDialogContent extends AbstractNewElementDialogContent {

		private SimpleCategorySelectionField languageField;

		/**
		 * Reads the results after show returns. The language is read only when the dialog was not
		 * canceled. For example, a canceled dialog yields revisionId -1 plus whatever title text
		 * the field held, which doExecute then ignores.
		 */
		private static RevisionDialogResult showDialog(UIContext context, Data parentData, String rfcTitle) {
			// Create dialog content and configuration
			RevisionDialogContent dialogContent = new RevisionDialogContent(context, parentData, rfcTitle);
			XOKCancelDialog xOKCancelDialog = AbstractNewElementDialogContent.createBuilder(context, dialogContent).create();

			// Show dialog
			xOKCancelDialog.show();

		    long rubric = xOKCancelDialog.isCanceled() ? -1 : dialogContent.getSelectedLanguage().getObjectID();
		    String title = dialogContent.getNewElementName().stringValue();
			return new RevisionDialogResult(xOKCancelDialog.isCanceled(), rubric, title);
		}

		/**
		 * The language row is added in the constructor, before the title is set; a null rfcTitle
		 * sets Name.NIL as the name.
		 */
		private RevisionDialogContent(UIContext context, Data parentData, String rfcTitle) {
			super(context, parentData, Symbol.NIL, () -> null);

			initLanguageField();

			setNewElementName(rfcTitle == null ? Name.NIL : Name.valueOf(rfcTitle));
		}

		@Override
		protected UIText getNameLabel() {
			return UIText.DE("Titel:");
		}

		/**
		 * The selection field lists members of SimpleCategories.RFC_LANGUAGE and is activated
		 * right away, before it is placed in a labeled row.
		 */
		private void initLanguageField() {
			languageField = SimpleCategorySelectionField.createForDialog(SimpleCategories.RFC_LANGUAGE, getUIContext(),
					false);
			languageField.activate();

			addLabelWithComponentRow(UIText.DE("Sprache:"), languageField, FormAlignment.WEST, true);
		}

		private SimpleCategoryMemberIdentifiableView getSelectedLanguage() {
			return (SimpleCategoryMemberIdentifiableView) languageField.getSelectedItem();
		}

		/**
		 * The commit is passed on to the superclass only when a language is selected. Otherwise an
		 * error message is shown over the enclosing dialog, and commitFinishedRunnable is not
		 * handed on.
		 */
		@Override
		public void onCommit(Runnable commitFinishedRunnable) {
			if (getSelectedLanguage() == null) {
				XDialog xDialog = LNSwingUtilities.getXDialogAncestor(getMainPanel());
				LNOptionPane.showErrorMessage(xDialog, xDialog.getTitleData(), UIText.DE("Bitte wählen Sie eine Sprache!"));
			} else {
				super.onCommit(commitFinishedRunnable);
			}
		}

	}
}
