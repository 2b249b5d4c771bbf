package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Downloads the file an object of the model holds into a temporary file and opens it with the
 * program the system has for its extension. Failures are shown to the user.
 */
public class FileNodeDownloadAndStarter {

	@Nullable
	private final UIContext uiContext;
	@NotNull
	private final IdentifiableView view;
	@NotNull
	private final String extension;

	/**
	 * @param extension the extension of the file (without dot)
	 */
	public FileNodeDownloadAndStarter(@Nullable UIContext uiContext, @NotNull IdentifiableView view, @NotNull String extension) {
		this.uiContext = uiContext;
		this.view = view;
		this.extension = extension.startsWith(".") ? extension.substring(1) : extension;
	}

	/**
	 * Downloads and opens the file.
	 *
	 * @param editable whether the opened copy may be changed; otherwise it is made read only
	 */
	public void execute(boolean editable) {
		execute(editable, false);
	}

	/**
	 * @param editable       whether the opened copy may be changed; otherwise it is made read only
	 * @param showPleaseWait whether a "please wait" dialog is shown during the download
	 */
	public void execute(boolean editable, boolean showPleaseWait) {
		try {
			byte[] content = showPleaseWait
					? ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(uiContext, UIText.DE("Die Datei wird geladen..."),
							() -> ServletAccess.get(FileTransmissionServlet.class).readObjectFile(view.getObjectID()))
					: ServletAccess.get(FileTransmissionServlet.class).readObjectFile(view.getObjectID());
			File file = writeTemporaryFile(content);
			if (!editable && !file.setReadOnly()) {
				throw new IOException("cannot make " + file + " read only");
			}
			if (!Desktop.isDesktopSupported()) {
				throw new IOException("no program to open " + file);
			}
			Desktop.getDesktop().open(file);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
		} catch (IOException e) {
			LNOptionPane.showErrorMessage(uiContext == null ? null : uiContext.getXWindow(), UIText.DE("Datei öffnen"),
					Text.safeValueOf(String.valueOf(e.getMessage())));
		}
	}

	private File writeTemporaryFile(byte[] content) throws IOException {
		Path dir = Files.createTempDirectory("calnolio-file");
		String name = view.getName().replaceAll("[\\\\/:*?\"<>|]", "_");
		if (!name.toLowerCase().endsWith("." + extension.toLowerCase())) {
			name = name + "." + extension;
		}
		Path file = dir.resolve(name);
		Files.write(file, content);
		// deleted in reverse order of registration: the file first, then its directory
		dir.toFile().deleteOnExit();
		file.toFile().deleteOnExit();
		return file.toFile();
	}
}
