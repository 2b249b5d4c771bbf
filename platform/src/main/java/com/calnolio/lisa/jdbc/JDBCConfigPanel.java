package com.calnolio.lisa.jdbc;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.field.LNPasswordField;
import com.calnolio.lisa.widgets.field.StringField;

import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;
import ln.base_data.jdbc.ConnectionType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits how a database is reached over JDBC: driver class, URL, user, password, schema and
 * catalog. The values are typed in directly.
 */
public class JDBCConfigPanel extends FormPanel {

	private static final long serialVersionUID = 1L;

	private final ConnectionType connectionType;
	private final StringField driverField = new StringField();
	private final StringField urlField = new StringField();
	private final StringField userField = new StringField();
	private final LNPasswordField passwordField = new LNPasswordField();
	private final StringField schemaField = new StringField();
	private final StringField catalogField = new StringField();

	/**
	 * @param connectionSearch supplies the stored connections of the client (not offered here)
	 * @param navigationPoint leads to a stored connection (not offered here)
	 */
	public JDBCConfigPanel(@Nullable UIContext uiContext, @NotNull ConnectionType connectionType, @Nullable Supplier<?> connectionSearch,
			@Nullable Function<?, ?> navigationPoint) {
		super(false);
		this.connectionType = connectionType;
		int row = 0;
		addRow(row++, UIText.DE("JDBC-Treiber (Klasse):"), driverField);
		addRow(row++, UIText.DE("URL:"), urlField);
		addRow(row++, UIText.DE("Benutzer:"), userField);
		addRow(row++, UIText.DE("Kennwort:"), passwordField);
		addRow(row++, UIText.DE("Schema:"), schemaField);
		addRow(row, UIText.DE("Katalog:"), catalogField);
		addColToFillIfSpaceAvailable(1);
	}

	private void addRow(int row, UIText label, java.awt.Component field) {
		add(0, row, LNLabel.createCaption(label), FormPanel.LABEL_WEST);
		add(1, row, field, FormPanel.HORIZONTAL_FILL);
	}

	@NotNull
	public ConnectionType getConnectionType() {
		return connectionType;
	}

	/** Shows the values of the configuration; null empties the fields. */
	public void setConfig(@Nullable JDBCDatabaseConfig config) {
		driverField.setStringValue(config == null ? "" : nonNull(config.getDriverJavaClassName()));
		urlField.setStringValue(config == null ? "" : nonNull(config.getUrl()));
		userField.setStringValue(config == null ? "" : nonNull(config.getUserName()));
		passwordField.setText(config == null ? "" : nonNull(config.getPassword()));
		schemaField.setStringValue(config == null ? "" : nonNull(config.getSchemaName()));
		catalogField.setStringValue(config == null ? "" : nonNull(config.getCatalogName()));
	}

	/** The configuration as typed in; empty fields give null values. */
	@NotNull
	public JDBCDatabaseConfig getConfig() {
		return new JDBCDatabaseConfig(nullIfEmpty(driverField.getStringValue()), nullIfEmpty(urlField.getStringValue()),
				nullIfEmpty(userField.getStringValue()), nullIfEmpty(passwordField.getPasswordString()),
				nullIfEmpty(schemaField.getStringValue()), nullIfEmpty(catalogField.getStringValue()));
	}

	/** Whether the configuration is complete; if not, the user is told what is missing. */
	public boolean validateProperties() {
		try {
			getConfig().validate();
			return true;
		} catch (ValidationException e) {
			LNOptionPane.showErrorMessage(this, UIText.DE("Datenbankverbindung"), e.getMessageData());
			return false;
		}
	}

	/** Nothing to refresh while shown: the fields hold their values themselves. */
	public void activate() {
	}

	public void deactivate() {
	}

	private static String nonNull(@Nullable String value) {
		return value == null ? "" : value;
	}

	@Nullable
	private static String nullIfEmpty(@Nullable String value) {
		return value == null || value.isEmpty() ? null : value;
	}
}
