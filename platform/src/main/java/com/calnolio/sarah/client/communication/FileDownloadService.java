package com.calnolio.sarah.client.communication;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches files from the server into local files.
 */
public final class FileDownloadService {

	FileDownloadService() {
	}

	/** Downloads the file the server prepared under the path into the target file, and opens it if asked. */
	public void downloadFromServerSynchronously(@Nullable UIContext context, @NotNull String serverPath, @NotNull File targetFile,
			boolean openAfterDownload) throws IOException {
		byte[] content;
		try {
			content = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context,
					UIText.DE("Die Datei wird heruntergeladen..."), () -> ServletAccess.get(FileTransmissionServlet.class).readDownload(serverPath));
		} catch (ServerAccessException e) {
			throw new IOException(e.getMessage(), e);
		}
		Files.write(targetFile.toPath(), content);
		if (openAfterDownload && Desktop.isDesktopSupported()) {
			Desktop.getDesktop().open(targetFile);
		}
	}

	/** Asks the user where to save the file the server prepared under the path (offering the name it has there), and saves it there. */
	public void downloadAndSaveFile(@Nullable UIContext context, @NotNull String serverPath, @NotNull String extension)
			throws ServerAccessException {
		String name = ServletAccess.get(FileTransmissionServlet.class).readDownloadFileName(serverPath);
		save(context, name, extension, () -> ServletAccess.get(FileTransmissionServlet.class).readDownload(serverPath));
	}

	/** As above, with the extension the file's name ends with. */
	public void downloadAndSaveFile(@Nullable UIContext context, @NotNull String serverPath) throws ServerAccessException {
		String name = ServletAccess.get(FileTransmissionServlet.class).readDownloadFileName(serverPath);
		int dot = name.lastIndexOf('.');
		downloadAndSaveFile(context, serverPath, dot < 0 ? "" : name.substring(dot + 1));
	}

	/** Asks the user where to save the file the object holds, and saves it there. */
	public void downloadAndSaveFile(@Nullable UIContext context, @NotNull IdentifiableView view, @NotNull String extension)
			throws ServerAccessException {
		save(context, view.getName(), extension, () -> ServletAccess.get(FileTransmissionServlet.class).readObjectFile(view.getObjectID()));
	}

	private static void save(@Nullable UIContext context, String name, String extension, ServerAccessCall<byte[]> download)
			throws ServerAccessException {
		JFileChooser chooser = new JFileChooser();
		if (!extension.isEmpty()) {
			chooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
		}
		// a name such as "GuV 2024/25" is one file, not a folder and a file
		String fileName = name.replace('/', '_').replace('\\', '_');
		fileName = extension.isEmpty() || fileName.toLowerCase().endsWith("." + extension.toLowerCase()) ? fileName : fileName + "." + extension;
		chooser.setSelectedFile(new File(fileName));
		if (chooser.showSaveDialog(context == null || context.getXWindow() == null ? null : context.getXWindow().getWindow())
				!= JFileChooser.APPROVE_OPTION) {
			return;
		}
		File target = chooser.getSelectedFile();
		byte[] content = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context,
				UIText.DE("Die Datei wird heruntergeladen..."), download);
		try {
			Files.write(target.toPath(), content);
		} catch (IOException e) {
			throw new ServerAccessException(e);
		}
	}
}
