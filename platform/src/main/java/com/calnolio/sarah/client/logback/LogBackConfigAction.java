package com.calnolio.sarah.client.logback;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the logging configuration file (logback) of a part of the installation, e.g. the client, in
 * an editor and saves the changes; the logging framework picks up a changed file when it scans for
 * changes. Without a configuration file the default configuration is in use, which the action
 * says.
 */
public class LogBackConfigAction extends ClientUserAction {

	private final Supplier<File> configFileSupplier;
	private final Data<?> label;

	/**
	 * @param configFileSupplier gives the configuration file when the action runs; null from it for
	 *                           the default configuration
	 * @param label              names the part whose logging is configured (e.g. "Client")
	 */
	public LogBackConfigAction(@Nullable UIContext uiContext, @NotNull Supplier<File> configFileSupplier, @NotNull Data<?> label) {
		super(uiContext, UIText.textDE("Logging konfigurieren (%1)...").param("%1", label).build());
		this.configFileSupplier = configFileSupplier;
		this.label = label;
	}

	@Override
	protected void doExecute(ActionEvent event) {
		Data<?> title = UIText.textDE("Logging-Konfiguration (%1)").param("%1", label).build();
		File file = configFileSupplier.get();
		if (file == null) {
			LNOptionPane.showInformationMessage(getUIContext() == null ? null : getUIContext().getXWindow(), title,
					UIText.DE("Es ist keine Logging-Konfigurationsdatei eingestellt; es gilt die Standardkonfiguration."));
			return;
		}
		String content;
		try {
			content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			showError(title, e);
			return;
		}
		JTextArea textArea = new JTextArea(content, 30, 100);
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
		textArea.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(800, 500));
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(getUIContext())
				.title(UIText.textGlobal("%1 – %2").param("%1", title).param("%2", Text.valueOf(file.getPath())).build())
				.content(scrollPane)
				.focusedComponentOnShow(textArea)
				.onCommit(close -> {
					try {
						File parent = file.getAbsoluteFile().getParentFile();
						if (parent != null && !parent.exists() && !parent.mkdirs()) {
							throw new IOException("the folder " + parent + " cannot be created");
						}
						Files.write(file.toPath(), textArea.getText().getBytes(StandardCharsets.UTF_8));
						close.run();
					} catch (IOException e) {
						showError(title, e);
					}
				}).create();
		dialog.show();
	}

	private void showError(@NotNull Data<?> title, @NotNull IOException e) {
		LNOptionPane.showErrorMessage(getUIContext() == null ? null : getUIContext().getXWindow(), title,
				UIText.textDE("Die Logging-Konfiguration konnte nicht gelesen oder gespeichert werden: %1")
						.param("%1", Text.valueOf(String.valueOf(e.getMessage()))).build());
	}
}
