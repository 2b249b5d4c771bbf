/*
 * Shows a modal OK/Cancel dialog with a scrollable text area for writing or editing one comment.
 * It returns the cancel flag together with the cleaned-up text. showDialog creates the creator,
 * whose constructor places the text area and fills it with any existing comment. It then shows the
 * dialog and reads the text once the dialog has been closed.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.dialogs;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.awt.Dimension;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

public final class ValueCommentDialogCreator {

	private final FormPanel formPanel = new FormPanel(true);
	private final LNTextArea textArea = new LNTextArea();

	public static Result showDialog(UIContext uiContext, String comment){
		ValueCommentDialogCreator factory = new ValueCommentDialogCreator(comment);
		OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(uiContext);
		builder.title(UIText.DE("Kommentar anlegen"));
		builder.content(factory.formPanel);
		builder.owner(uiContext.getXWindow());
		// A non-empty starting comment replaces the earlier title, switching the dialog from
		// creating to editing.
		if(!StringUtil.isEmpty(comment)) builder.title(UIText.DE("Kommentar bearbeiten"));
		
		XDialog dialog = builder.create();
		dialog.show();
		// The text is read even when the dialog was canceled. It is trimmed and loses trailing
		// empty lines, so callers must check the cancel flag first.
		String result = StringUtil.trimAndRemoveLastEmptyLines(factory.textArea.getText());
		return new Result(dialog.isCanceled(),result);
	}
	
	private ValueCommentDialogCreator(String comment){
		initLayout(comment);
	}

	private void initLayout(String comment){
		LNScrollPane scrollPane = LNScrollPane.create();
		scrollPane.setViewportView(textArea);
		// The preferred size sets the text area's starting size; the fill settings below let it
		// grow with the dialog.
		scrollPane.setPreferredSize(new Dimension(300, 100));
		if(!StringUtil.isEmpty(comment))textArea.setText(comment);
		
		formPanel.add(0, 0, scrollPane, FormPanel.BOTH_FILL);
		formPanel.addColToFillIfSpaceAvailable(0);
		formPanel.addRowToFillIfSpaceAvailable(0);
	}
	
	/**
	 * Carries the cancel flag inherited from DialogResult plus the cleaned comment text.
	 */
	public static final class Result extends DialogResult{
		private final String comment;
		
		private Result(boolean canceled, String comment) {
			super(canceled);
			this.comment = comment;
		}
		
		public String getComment(){
			return comment;
		}
		
	}
	
}
