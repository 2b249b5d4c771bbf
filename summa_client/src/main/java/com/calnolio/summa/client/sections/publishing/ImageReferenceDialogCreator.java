/*
 * Shows a dialog for choosing an image node to insert as an image reference. It returns the cancel
 * state and the chosen object. The overridden selection check accepts only TreeDataNode objects
 * whose node ID is IMAGE. No commit handler is attached, so OK relies on that check alone.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.NodeIDs;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

/**
 * This dialog (creator) is used to select an image node to be inserted as an image reference.
 * 
 */
final class ImageReferenceDialogCreator
		extends AbstractPublishNodeChooserDialogBuilder<IdentifiableView> {

	public static GenericResult<IdentifiableView> showDialog(UIContext context) {
		ImageReferenceDialogCreator creator = new ImageReferenceDialogCreator(context);
		XOKCancelDialog dlg = (XOKCancelDialog) creator.getBuilder(context).create();
		dlg.show();
		// The selected object is returned even when the dialog was cancelled; callers decide by
		// the cancel flag.
		return new GenericResult<IdentifiableView>(dlg.isCanceled(), creator.getSelectedObject());
	}

	private ImageReferenceDialogCreator(UIContext context) {
		super(context, UIText.DE("Bildreferenz einfügen"));
		addFieldRow(UIText.DE("Bild:"));
	}

	@Override
	protected void checkSelectedObject(Object selectedObject)
			throws SelectionException {
		// A non-TreeDataNode fails the instanceof test, so the cast is never reached for it.
		if (!(selectedObject instanceof TreeDataNode)
				|| !Util.equals(((TreeDataNode) selectedObject).getNodeID(), NodeIDs.IMAGE)) {
			throw new SelectionException(UIText.DE("Bitte wählen Sie ein Bild aus!"));
		}
	}
}
