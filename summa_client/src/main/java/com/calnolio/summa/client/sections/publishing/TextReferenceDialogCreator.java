/*
 * Shows a dialog for choosing a chapter, section or block as a text reference, optionally with a
 * preselected reference. Its getBuilder override routes OK through commit. commit asks the
 * publishing servlet whether the chosen node would create a cycle with the current node. Selection
 * rules reject the current tree node and any other node type. showDialog returns the cancel state
 * and the selected object.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.Util;
import ln.modeling.node.NodeID;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;

/**
 * This dialog (creator) is used to select a publishing node to be used as a text reference.
 * 
 */
public final class TextReferenceDialogCreator extends AbstractPublishNodeChooserDialogBuilder<IdentifiableView> {

	/**
	 * Object ID of the node being edited; 0 turns off the cycle check.
	 */
	private final long currentNodeOID;

	/**
	 * The two overloads differ only in whether a reference is preselected before showing.
	 */
	public static GenericResult<IdentifiableView> showDialog(UIContext context, long currentNodeOID) {
		TextReferenceDialogCreator creator = new TextReferenceDialogCreator(context, UIText.DE("Textreferenz einfügen"),
				currentNodeOID);
		XOKCancelDialog dlg = (XOKCancelDialog) creator.getBuilder(context).create();
		dlg.show();
		return new GenericResult<IdentifiableView>(dlg.isCanceled(), creator.getSelectedObject());
	}

	public static GenericResult<IdentifiableView> showDialog(UIContext context, IdentifiableView selectedReference,
			long currentNodeOID) {
		TextReferenceDialogCreator creator = new TextReferenceDialogCreator(context, UIText.DE("Textreferenz einfügen"),
				selectedReference, currentNodeOID);
		XOKCancelDialog dlg = (XOKCancelDialog) creator.getBuilder(context).create();
		dlg.show();
		return new GenericResult<IdentifiableView>(dlg.isCanceled(), creator.getSelectedObject());
	}

	private TextReferenceDialogCreator(UIContext context, @NotNull Data title, long currentNodeOID) {
		super(context, title);
		this.currentNodeOID = currentNodeOID;
		addFieldRow(UIText.DE("Quelle:"));
	}

	private TextReferenceDialogCreator(UIContext context, @NotNull Data title, IdentifiableView selectedReference,
			long currentNodeOID) {
		this(context, title, currentNodeOID);

		selectObject(selectedReference);
	}

	@SuppressWarnings("boxing")
	public void commit(Runnable OKAction) {
		// If the servlet reports a cycle, an error is shown and OKAction is not run.
		if (isCircularReference(getSelectedObject().getObjectID())) {
			LNOptionPane.showErrorMessage(getRootPanel().getXWindow(), getTitleData(),
					UIText.DE("Der ausgewählte Knoten enthält einen Zirkelbezug auf den aktuellen Knoten!"));
		} else {
			OKAction.run();
		}
	}

	/**
	 * Both showDialog overloads call this, so the cycle check in commit applies to every dialog
	 * this class creates.
	 */
	@Override
	protected OKCancelDialogBuilder getBuilder(UIContext context) {
		return (OKCancelDialogBuilder) super.getBuilder(context).onCommit(this::commit);
	}

	/**
	 * Throws SelectionException for the current tree node, then for anything that is not a
	 * chapter, section or block TreeDataNode.
	 */
	@Override
	protected void checkSelectedObject(Object selectedObject) throws SelectionException {
		if (Util.equals(selectedObject, PublishingEditorActions.getCurrentTreeNode(getUiContext()))) {
			throw new SelectionException(UIText.DE("Eine Textreferenz darf nicht den aktuellen Knoten beinhalten!"));
		} else if (!(selectedObject instanceof TreeDataNode) || !isChapterSectionOrBlock((TreeDataNode) selectedObject)) {
			throw new SelectionException(UIText.DE("Bitte wählen Sie ein Kapitel, einen Abschnitt oder einen Block aus!"));
		}
	}

	private boolean isChapterSectionOrBlock(@NotNull TreeDataNode node) {
		final NodeID nodeID = node.getNodeID();
		return EqualsAndHashCodeUtil.equals(nodeID, NodeIDs.CHAPTER) || EqualsAndHashCodeUtil.equals(nodeID, NodeIDs.SECTION)
				|| EqualsAndHashCodeUtil.equals(nodeID, NodeIDs.BLOCK);
	}

	/**
	 * Returns true only when both IDs are non-zero and the servlet call reports a cycle, with the
	 * target ID first and the current ID second. Example: current 0 or target 0 returns false with
	 * no server call.
	 */
	private boolean isCircularReference(long targetObjectID) {
		try {
			if (currentNodeOID == 0 || targetObjectID == 0) {
				return false;
			}

			return ServletAccess.get(PublishingServlet.class).executeReadingCheckForCycleReference(targetObjectID,
					currentNodeOID);
		} catch (ServerAccessException e) {
			// After a server error the message is shown and the method falls through to false, so
			// commit lets OK proceed.
			ServerAccessUIUtil.showErrorMessage(getUiContext(), e);
		}

		return false;
	}
}
