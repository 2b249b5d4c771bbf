package com.calnolio.lisa.jdbc;

import com.calnolio.lisa.ui.UIContext;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the user for the user name and password to connect with, e.g. where the stored connection
 * keeps none.
 */
public final class JDBCConnectionCredentialsDialogCreator {

	/** What the user chose. */
	public static final class Result {
		@Nullable
		private final JDBCDatabaseConfig configWithNewCredentials;

		private Result(@Nullable JDBCDatabaseConfig configWithNewCredentials) {
			this.configWithNewCredentials = configWithNewCredentials;
		}

		/** The configuration with the credentials entered; null where the user cancelled. */
		@Nullable
		public JDBCDatabaseConfig getConfigWithNewCredentials() {
			return configWithNewCredentials;
		}
	}

	private JDBCConnectionCredentialsDialogCreator() {
	}

	/** Shows the dialog, filled with the user name of the configuration, and waits for the user. */
	@NotNull
	public static Result showDialog(@Nullable XWindow owner, @Nullable UIContext uiContext, @NotNull JDBCDatabaseConfig config) {
		JTextField userField = new JTextField(config.getUserName() == null ? "" : config.getUserName(), 20);
		JPasswordField passwordField = new JPasswordField(20);
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel("Benutzer:"));
		panel.add(userField);
		panel.add(new JLabel("Kennwort:"));
		panel.add(passwordField);
		int choice = JOptionPane.showConfirmDialog(owner == null ? null : owner.getWindow(), panel, "Anmeldung an der Datenbank",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (choice != JOptionPane.OK_OPTION) {
			return new Result(null);
		}
		return new Result(new JDBCDatabaseConfig(config.getDriverJavaClassName(), config.getUrl(), userField.getText(),
				new String(passwordField.getPassword()), config.getSchemaName(), config.getCatalogName()));
	}
}
