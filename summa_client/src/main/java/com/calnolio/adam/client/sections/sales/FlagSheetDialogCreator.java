/*
 * Wraps a flag panel in a modal OK/Cancel dialog and hands back the edited flag list together with
 * whether the dialog was canceled. show builds the creator, which creates the panel in one of two
 * editing modes and places it in a form panel used as the dialog content. On OK the dialog calls
 * onCommit, which sends a changed list to the flag servlet. If the server asks for confirmation
 * with the "ConfirmKill" error code, the user is asked and the list is resent with kill set.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.adam.shared.communication.servlet.imdb.FlagServlet;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a dialog window to add and remove flags and return them after that
 * 
 */
final class FlagSheetDialogCreator {

	/**
	 * <code>DialogResult</code> for {@link FlagSheetDialogCreator#show}
	 */
	public static class Result extends DialogResult {

		/**
		 * The panel's flag list as it stood when the dialog returned; it is set even for a
		 * canceled dialog.
		 */
		List<FlagTreeDataNode> flags;

		Result(boolean canceled, List<FlagTreeDataNode> flags) {
			super(canceled);
			this.flags = flags;
		}

		/**
		 * getter for flags attribute
		 * 
		 * @return List<FlagTreeDataNode> flags
		 */
		List<FlagTreeDataNode> getFlags() {
			return flags;
		}

	}

	private final FlagSheetPanel panel;

	private final UIContext context;

	private final FormPanel formPanel = new FormPanel(true);

	private FlagSheetDialogCreator(UIContext context, boolean plainText) {
		this.context = context;
		// With plainText true the panel loads all flags from the server at once and edits them as
		// text. Otherwise it gets a null section model, so its list starts empty and rows are
		// chosen from a selection field filled from the server.
		this.panel = (plainText) ? FlagSheetPanel.create(context) : FlagSheetPanel.createForSection(null, context);
		layoutPanel();
	}

	static Result show(XComponent owner, UIContext context, boolean plainText, @NotNull Data title) {
		FlagSheetDialogCreator flagController = new FlagSheetDialogCreator(context, plainText);
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(context)//
				.owner(owner.getXWindowOrNull())//
				.title(title)//
				.content(flagController.formPanel)//
				.onCommit(flagController::onCommit)//
				.create();
		dialog.show();

		// Flags are read from the panel whether or not the dialog was canceled, so callers must
		// check isCanceled before using them.
		return new Result(dialog.isCanceled(), flagController.getFlags());
	}

	private List<FlagTreeDataNode> getFlags() {
		return this.panel.getFlags();
	}

	/**
	 * Try To commit the changes of the Flags.
	 * 
	 * @param callback The callback to be executed after the update performed
	 */
	public void onCommit(Runnable callback) {

		// An unchanged panel skips the server call and commits straight away.
		if (this.panel.isDirty()) {
			List<FlagTreeDataNode> flags = updateFlags(false);

			//kill event not chosen
			if (flags == null) {
				// Returning without running the callback leaves the commit unfinished.
				return;
			}
		}

		callback.run();
	}

	private List<FlagTreeDataNode> updateFlags(boolean kill) {
		try {
			// The first attempt always passes kill as false; only a confirmed "ConfirmKill" error
			// leads to a second call with true.
			return ((FlagServlet) ServletAccess.get(FlagServlet.class)).updateFlagList(this.panel.getFlags(), kill);
		} catch (ServerAccessException e) {
			// Any other error code, or any failure of the kill attempt, is shown to the user and
			// yields null. Because of this the recursion below goes at most one level deep.
			if (kill || !Util.equals(e.getErrorCode(), "ConfirmKill")) {
				ServerAccessUIUtil.showErrorMessage(this.context, e);
				return null;
			}

			boolean confirm = LNOptionPane.showYesNoDialog(context.getUiContainer(), UIText.DE("Flags l\u00f6schen"),
					LNException.getMessageDataFrom(e));

			if (confirm) {
				return updateFlags(true);
			}
		}

		// Reached when the user declines the confirmation, so the commit is dropped.
		return null;
	}

	private void layoutPanel() {
		//Add panel on top
		this.formPanel.add(0, 0, this.panel, FormAlignment.BOTH_FILL);

		//Register column and row to fill if needed
		this.formPanel.addColToFillIfSpaceAvailable(this.panel);

		// Registering the panel for both the spare column and row lets it grow with the dialog.
		this.formPanel.addRowToFillIfSpaceAvailable(this.panel);
	}
}
