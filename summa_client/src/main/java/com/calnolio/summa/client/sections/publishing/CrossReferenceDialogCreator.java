/*
 * Shows a dialog in which the user enters a cross-reference text and picks a target node, then
 * returns both with the cancel state. The static showDialog builds the creator, which pre-fills
 * the text field and selection and adds the "Text:" and "Ziel:" rows. It then hooks commit into
 * the OK path and shows the dialog. The inherited selection check rejects the current tree node
 * and anything that is not a chapter, section or block. commit blocks OK while the text is empty.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.summa.shared.NodeIDs;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This dialog (creator) is used to create a cross reference from a reference
 * text and a target node.
 * 
 */
final class CrossReferenceDialogCreator extends AbstractPublishNodeChooserDialogBuilder<IdentifiableView> {

	/**
	 * Keys under which showDialog stores the chosen target node and the entered text in the
	 * returned ResultMap.
	 */
	enum ResultKey {
		SELECTED_OBJECT, REFERENCE_TEXT;
	}

	public static ResultMap<ResultKey> showDialog(UIContext context, @NotNull Data title,
			@Nullable String initialReferenceText) {
		// Delegates with no preselected target, so only the text can be pre-filled.
		return showDialog(context, title, initialReferenceText, null);
	}

	public static ResultMap<ResultKey> showDialog(UIContext context, @NotNull Data title,
			@Nullable String initialReferenceText, @Nullable IdentifiableView initialReferenceObject) {
		CrossReferenceDialogCreator creator = new CrossReferenceDialogCreator(context, title, initialReferenceText,
				initialReferenceObject);
		// The creator's own commit is hooked in as the commit handler, so an empty text is caught
		// before the OK action runs.
		XOKCancelDialog dlg = ((OKCancelDialogBuilder) creator.getBuilder(context, title).onCommit(creator::commit))
				.create();
		dlg.show();
		// The map holds the cancel flag and both values even after Cancel, so callers have to
		// check the flag before using them.
		ResultMap<ResultKey> result = new ResultMap<ResultKey>(dlg.isCanceled());
		result.set(ResultKey.SELECTED_OBJECT, creator.getSelectedObject());
		result.set(ResultKey.REFERENCE_TEXT, creator.getReferenceText());
		return result;
	}

	private StringField referenceTextField = new StringField();

	/**
	 * The text and selection are pre-filled before the rows are added; a null for either argument
	 * leaves that field as its default.
	 */
	private CrossReferenceDialogCreator(UIContext context, @NotNull Data title, @Nullable String initialReferenceText,
			@Nullable IdentifiableView initialReferenceObject) {
		super(context, title);

		if (initialReferenceText != null) {
			referenceTextField.setStringValue(initialReferenceText);
		}
		if (initialReferenceObject != null) {
			selectObject(initialReferenceObject);
		}

		addRow(UIText.DE("Text:"), referenceTextField, true);
		addFieldRow(UIText.DE("Ziel:"));
	}

	/**
	 * Called instead of a plain OK: with empty text it shows an error over the dialog window and
	 * never runs OKAction; otherwise it runs it.
	 */
	public void commit(Runnable OKAction) {
		if (StringUtil.isEmpty(getReferenceText())) {
			LNOptionPane.showErrorMessage(getRootPanel().getXWindow(), getTitleData(),
					UIText.DE("Bitte geben Sie einen Text für den Querverweis ein!"));
		} else {
			OKAction.run();
		}
	}

	/**
	 * Throws SelectionException to refuse a pick, first if it equals the current tree node of the
	 * publishing editor, then if it is not a TreeDataNode of an accepted kind.
	 */
	@Override
	protected void checkSelectedObject(Object selectedObject) throws SelectionException {
		if (Util.equals(selectedObject, PublishingEditorActions.getCurrentTreeNode(getUiContext()))) {
			throw new SelectionException(UIText.DE("Ein Querverweis darf nicht auf den aktuellen Knoten zeigen!"));
		} else if (!(selectedObject instanceof TreeDataNode) || !isSelectableNode((TreeDataNode) selectedObject)) {
			throw new SelectionException(UIText.DE("Bitte wählen Sie ein Kapitel, einen Abschnitt oder einen Block aus!"));
		}
	}

	private String getReferenceText() {
		return referenceTextField.getStringValue();
	}

	/**
	 * Accepts only nodes whose node ID equals CHAPTER, SECTION or BLOCK.
	 */
	private boolean isSelectableNode(@NotNull TreeDataNode node) {
		return EqualsAndHashCodeUtil.equals(node.getNodeID(), NodeIDs.CHAPTER)
				|| EqualsAndHashCodeUtil.equals(node.getNodeID(), NodeIDs.SECTION)
				|| EqualsAndHashCodeUtil.equals(node.getNodeID(), NodeIDs.BLOCK);
	}
}
