package com.calnolio.lisa.panelwidgets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.jdbc.JDBCConnectionContainer;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;

import ln.base_data.i18n.UIText;
import ln.base_data.jdbc.urlhandler.ConnectionNodeURLHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits a JDBC database configuration ({@link JDBCDatabaseConfig}) kept in a panel model under a
 * key: driver class, URL, user, password, schema and catalog. Instead of entering the connection,
 * the user may choose a connection node; the URL then refers to the node (see
 * {@link ConnectionNodeURLHandler}) and a link opens it. Each change of a field puts a new
 * configuration into the model; a change in the model is shown in the fields while the panel is
 * active.
 */
public class PanelJDBCConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	@NotNull
	private UIContext context;
	@NotNull
	private final Supplier<DefaultSearchResult> connectionSelector;
	@NotNull
	private final Function<String, NavigationPoint> navigationPointCreator;

	private final JTextField driverField = new JTextField(30);
	private final JTextField urlField = new JTextField(30);
	private final JTextField userField = new JTextField(30);
	private final JPasswordField passwordField = new JPasswordField(30);
	private final JTextField schemaField = new JTextField(30);
	private final JTextField catalogField = new JTextField(30);
	private final LNHyperlink selectConnectionLink = new LNHyperlink(UIText.DE("Verbindung auswählen..."));
	private final LNHyperlink openConnectionLink = new LNHyperlink(UIText.DE("Verbindung öffnen"));

	@Nullable
	private PanelModel model;
	@Nullable
	private String key;
	private boolean active;
	/** Set while the fields are filled from the model, so that no change goes back. */
	private boolean updatingFields;

	private final PropertyChangeListener modelListener = event -> {
		if (!updatingFields) {
			updateFields();
		}
	};
	private final DocumentListener fieldListener = new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e) {
			fieldsChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			fieldsChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			fieldsChanged();
		}
	};

	/**
	 * @param connectionSelector     lets the user choose a connection node; null from it when none
	 *                               was chosen
	 * @param navigationPointCreator gives the navigation point of the connection a URL refers to;
	 *                               null when there is none
	 */
	public PanelJDBCConfigPanel(@NotNull UIContext context, @NotNull Supplier<DefaultSearchResult> connectionSelector,
			@NotNull Function<String, NavigationPoint> navigationPointCreator) {
		super(new GridBagLayout());
		this.context = context;
		this.connectionSelector = connectionSelector;
		this.navigationPointCreator = navigationPointCreator;
		setOpaque(false);
		int row = 0;
		addRow(row++, UIText.DE("Treiberklasse:"), driverField);
		addRow(row++, UIText.DE("URL:"), urlField);
		addRow(row++, UIText.DE("Benutzer:"), userField);
		addRow(row++, UIText.DE("Passwort:"), passwordField);
		addRow(row++, UIText.DE("Schema:"), schemaField);
		addRow(row++, UIText.DE("Katalog:"), catalogField);
		JPanel links = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		links.setOpaque(false);
		links.add(selectConnectionLink);
		links.add(javax.swing.Box.createHorizontalStrut(12));
		links.add(openConnectionLink);
		GridBagConstraints constraints = constraints(1, row);
		add(links, constraints);

		selectConnectionLink.addActionListener(e -> selectConnection());
		openConnectionLink.addActionListener(e -> openConnection());
		setFieldsEnabled(false);
	}

	private void addRow(int row, @NotNull UIText label, @NotNull JComponent field) {
		GridBagConstraints labelConstraints = constraints(0, row);
		labelConstraints.weightx = 0;
		labelConstraints.fill = GridBagConstraints.NONE;
		add(new JLabel(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(label)), labelConstraints);
		add(field, constraints(1, row));
	}

	@NotNull
	private static GridBagConstraints constraints(int column, int row) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = column;
		constraints.gridy = row;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		constraints.insets = new Insets(2, 4, 2, 4);
		return constraints;
	}

	/** The configuration is kept in the model under the key; the context is used for navigation. */
	public void setModelAndKeyAndContext(@NotNull PanelModel model, @NotNull String key, @NotNull UIContext context) {
		boolean wasActive = active;
		if (wasActive) {
			deactivate();
		}
		this.model = model;
		this.key = key;
		this.context = context;
		if (wasActive) {
			activate();
		}
	}

	public void activate() {
		if (active || model == null || key == null) {
			return;
		}
		active = true;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		for (JTextComponent field : fields()) {
			field.getDocument().addDocumentListener(fieldListener);
		}
		setFieldsEnabled(true);
		updateFields();
	}

	public void deactivate() {
		if (!active) {
			return;
		}
		active = false;
		if (model != null && key != null) {
			model.getPropertyChangeFacade().removePropertyChangeListener(key, modelListener);
		}
		for (JTextComponent field : fields()) {
			field.getDocument().removeDocumentListener(fieldListener);
		}
		setFieldsEnabled(false);
	}

	/** The configuration shown: the one in the model, else the one of the fields. */
	@NotNull
	public JDBCDatabaseConfig getConfig() {
		if (model != null && key != null) {
			Object value = model.get(key);
			if (value instanceof JDBCDatabaseConfig) {
				return (JDBCDatabaseConfig) value;
			}
			if (value instanceof JDBCConnectionContainer) {
				return ((JDBCConnectionContainer) value).getConfig();
			}
		}
		return configOfFields();
	}

	@NotNull
	private JTextComponent[] fields() {
		return new JTextComponent[] { driverField, urlField, userField, passwordField, schemaField, catalogField };
	}

	private void setFieldsEnabled(boolean enabled) {
		for (JTextComponent field : fields()) {
			field.setEditable(enabled);
		}
		selectConnectionLink.setEnabled(enabled);
		openConnectionLink.setEnabled(enabled && ConnectionNodeURLHandler.getConnectionNodeObjectIDFromURLOrNull(urlField.getText()) != null);
	}

	@NotNull
	private JDBCDatabaseConfig configOfFields() {
		return new JDBCDatabaseConfig(emptyToNull(driverField.getText()), emptyToNull(urlField.getText()), emptyToNull(userField.getText()),
				emptyToNull(new String(passwordField.getPassword())), emptyToNull(schemaField.getText()), emptyToNull(catalogField.getText()));
	}

	@Nullable
	private static String emptyToNull(@Nullable String text) {
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}

	private void updateFields() {
		JDBCDatabaseConfig config = getConfig();
		updatingFields = true;
		try {
			setText(driverField, config.getDriverJavaClassName());
			setText(urlField, config.getUrl());
			setText(userField, config.getUserName());
			setText(passwordField, config.getPassword());
			setText(schemaField, config.getSchemaName());
			setText(catalogField, config.getCatalogName());
		} finally {
			updatingFields = false;
		}
		openConnectionLink.setEnabled(active && ConnectionNodeURLHandler.getConnectionNodeObjectIDFromURLOrNull(config.getUrl()) != null);
	}

	private static void setText(@NotNull JTextComponent field, @Nullable String text) {
		String value = text == null ? "" : text;
		if (!Objects.equals(field.getText(), value)) {
			field.setText(value);
		}
	}

	private void fieldsChanged() {
		if (updatingFields || model == null || key == null) {
			return;
		}
		JDBCDatabaseConfig config = configOfFields();
		Object value = model.get(key);
		// A key holding a connection container (an ETL data source's databases) keeps its name and gets the new configuration.
		Object changed = value instanceof JDBCConnectionContainer
				? new JDBCConnectionContainer(((JDBCConnectionContainer) value).getName(), config) : config;
		if (!changed.equals(value)) {
			updatingFields = true;
			try {
				model.set(key, changed);
			} finally {
				updatingFields = false;
			}
		}
		openConnectionLink.setEnabled(active && ConnectionNodeURLHandler.getConnectionNodeObjectIDFromURLOrNull(config.getUrl()) != null);
	}

	/** Lets the user choose a connection node, which the URL then refers to; the other fields are cleared. */
	private void selectConnection() {
		DefaultSearchResult result = connectionSelector.get();
		if (result == null || result.getObjectID() < 0) {
			return;
		}
		updatingFields = true;
		try {
			for (JTextComponent field : fields()) {
				field.setText("");
			}
			urlField.setText(ConnectionNodeURLHandler.createURL(result.getObjectID()));
		} finally {
			updatingFields = false;
		}
		fieldsChanged();
	}

	/** Opens the connection node the URL refers to. */
	private void openConnection() {
		String url = urlField.getText();
		if (ConnectionNodeURLHandler.getConnectionNodeObjectIDFromURLOrNull(url) == null) {
			return;
		}
		NavigationPoint point = navigationPointCreator.apply(url);
		if (point != null) {
			context.navigateTo(point);
		}
	}
}
