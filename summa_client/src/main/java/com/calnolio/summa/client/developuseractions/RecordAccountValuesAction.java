/*
 * Checkbox action that starts or stops server-side recording of account values into a file. The
 * constructor asks the server for the current recording file; a non-null file means recording is
 * active, which checks the box and puts the file name in the label. Executing stops recording when
 * the box is checked, and otherwise lets the user pick a file with the val extension and asks the
 * server to record into it. The label and check state are set only in the constructor.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;

import java.awt.event.ActionEvent;
import java.io.File;

import ln.base_data.text.Text;

class RecordAccountValuesAction extends ClientUserAction {
	RecordAccountValuesAction(UIContext uiContext) {
		// Starts without a name because the real label depends on the server state read just
		// below.
		super(uiContext, Text.NIL);
        File file = getRecordingFile();
        setCheckBox(true);
        setSelected(file != null);
		if (file != null) {
			// A file named data.val gives the label "Recording to data.val...".
			setName(Text.valueOf("Recording to " + file.getName() + "..."));
		}
		else {
			setName(Text.valueOf("Record AV ..."));
		}
    	
	}

	@Override
	protected void doExecute(ActionEvent ae) { 
		if (isSelected()) {
			stopRecording();
		}
		else {
			saveRecordedAccountValues();
		}
	}

	private void saveRecordedAccountValues() {
		File file = LisaFileSupport.displaySaveFileChooser(new String[] { "val" },
			Text.valueOf("Kontenwerte aufzeichnen"),
			getUIContext().getUiContainer().getXWindow());
		
		// A canceled chooser returns null, so no recording starts.
		if (file == null) {
			return;
		}
		
		try {
			((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class))
				.executeWritingRecordAccountValue(file);
		}
		catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
		}	
	}

	private void stopRecording() {
		try {
			((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class))
				.executeWritingStopRecordingAccountValues();
		}
		catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
		}
		
	}
	
	private File getRecordingFile() {
		try {
			return ((DevelopActionsServlet) ServletAccess.get(DevelopActionsServlet.class))
				.readRecordAccountValuesFile();
		}
		catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			// Null on error makes the action look as if no recording is running: the box is
			// unchecked and the label reads "Record AV ...".
			return null;
		}
	}
}
