/*
 * Reads the send data of a serial letter and collects the IDs of the persons who should receive
 * it. When nobody is left it reports that; otherwise it asks for confirmation with the receiver
 * count. It then has the server create the sending result as an Excel 2007 file, showing the
 * server's error message when the result is not OK, or saving the file through the upload key. Any
 * `ServerAccessException` along the way ends the method with an error message.
 */
package com.calnolio.adam.client.sections.serialletter;

import com.calnolio.adam.shared.SerialLetterContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.SerialLetterServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.Component;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.LinkedHashSet;
import java.util.Set;

import calnolio.service.excel.ExcelVersion;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Sends a serial letter: assigns it to the receivers that have not had it yet (all receivers when
 * it was never sent), after the user confirmed, and saves the letter data the server made (an
 * Excel file for the mail merge).
 */
final class AutoAssignType {

	/**
	 * Has only the static `assign`; no instances are made.
	 */
	private AutoAssignType() {
	}

	static void assign(@NotNull Component parent, @NotNull UIContext context, @NotNull AppFrameViewConfig viewConfig,
			@NotNull IdentifiableView serialLetter) {
		try {
			SerialLetterServlet servlet = ServletAccess.get(SerialLetterServlet.class);
			SerialLetterContainer.Send send = servlet.readSerialLetterSendContainer(serialLetter.getObjectID());
			// A `LinkedHashSet` keeps the receiver order and counts a person listed twice only
			// once.
			Set<Long> receivers = new LinkedHashSet<>();
			for (SerialLetterContainer.Receiver receiver : send.getReceiverList()) {
				// Never sent: every receiver is added. Already sent: only receivers not marked as
				// sent, so with 5 receivers of whom 3 had it, 2 remain.
				if (!send.isSent() || !receiver.isAllreadySent()) {
					receivers.add(receiver.getPerson().getObjectID());
				}
			}
			// An empty set means every receiver already had the letter, or the letter has no
			// receivers at all.
			if (receivers.isEmpty()) {
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Serienbrief senden"),
						UIText.DE("Es gibt keine Empfänger, die den Serienbrief noch nicht erhalten haben."));
				return;
			}
			// The count shown is the size of the set after duplicates were dropped.
			if (!LNOptionPane.showYesNoDialog(parent, UIText.DE("Serienbrief senden"),
					UIText.textDE("Den Serienbrief an %1 Empfänger senden?").param("%1", receivers.size()).build())) {
				return;
			}
			SerialLetterContainer.SendResult result = servlet.createResultOfSendingSerialLetter(serialLetter.getObjectID(), receivers,
					ExcelVersion.EXCEL_2007);
			if (!result.isOK()) {
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Serienbrief senden"), result.getErrorMessage());
				return;
			}
			// Without an upload key nothing is downloaded, and the method ends silently.
			if (result.getUploadKey() != null) {
				AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance)
						.getFileDownloadService().downloadAndSaveFile(context, result.getUploadKey());
			}
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
		}
	}
}
