package com.calnolio.lisa.connections.jdbc.test;

import com.calnolio.lisa.connections.jdbc.ConnectionNodesModelAccessService;
import com.calnolio.lisa.jdbc.JDBCConnection;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Window;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ln.base_data.jdbc.urlhandler.ConnectionNodeURLHandler;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a query for testing and shows the first rows of its result in a window of its own.
 */
public final class JDBCQueryFrame {

	@Nullable
	private final Window owner;
	private final JDBCDatabaseConfig config;

	private JDBCQueryFrame(@Nullable Window owner, @NotNull JDBCDatabaseConfig config) {
		this.owner = owner;
		this.config = config;
	}

	/** A frame for queries on the database of the configuration, shown in front of the owner. */
	@NotNull
	public static JDBCQueryFrame create(@Nullable UIContext uiContext, @Nullable XWindow owner, @NotNull JDBCDatabaseConfig config) {
		return new JDBCQueryFrame(owner == null ? null : owner.getWindow(), config);
	}

	/**
	 * The configuration itself, or, where its URL refers to a connection configured in the
	 * program, that connection's configuration (read through the registered
	 * ConnectionNodesModelAccessService).
	 *
	 * @throws IllegalStateException if the URL refers to a connection but no service can read it
	 */
	@NotNull
	public static JDBCDatabaseConfig checkAndReadConnectionNodeJDBCDatabaseConfig(@NotNull JDBCDatabaseConfig config) {
		Long objectID = ConnectionNodeURLHandler.getConnectionNodeObjectIDFromURLOrNull(config.getUrl());
		if (objectID == null) {
			return config;
		}
		for (ConnectionNodesModelAccessService service : ServiceLoader.load(ConnectionNodesModelAccessService.class)) {
			JDBCDatabaseConfig nodeConfig = service.readConnectionNodeJDBCCDatabaseConfigFunction().apply(objectID);
			if (nodeConfig != null) {
				return nodeConfig;
			}
		}
		throw new IllegalStateException("the connection " + objectID + " can't be read");
	}

	/**
	 * Runs the query and shows at most maxRows rows of its result; a failure is shown as a
	 * message instead.
	 */
	public void showFrame(@NotNull String sql, int maxRows) {
		List<Object[]> rows = new ArrayList<>();
		String[] columns;
		try (JDBCConnection connection = config.createConnection()) {
			connection.open();
			try (Statement statement = connection.createStatement()) {
				statement.setMaxRows(maxRows);
				try (ResultSet resultSet = statement.executeQuery(sql)) {
					ResultSetMetaData meta = resultSet.getMetaData();
					columns = new String[meta.getColumnCount()];
					for (int i = 0; i < columns.length; i++) {
						columns[i] = meta.getColumnLabel(i + 1);
					}
					while (resultSet.next() && rows.size() < maxRows) {
						Object[] row = new Object[columns.length];
						for (int i = 0; i < columns.length; i++) {
							row[i] = resultSet.getObject(i + 1);
						}
						rows.add(row);
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			JOptionPane.showMessageDialog(owner, "Die Abfrage ist fehlgeschlagen:\n" + e.getMessage(), "SQL-Abfrage testen",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		DefaultTableModel model = new DefaultTableModel(rows.toArray(new Object[0][]), columns) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JDialog dialog = new JDialog(owner, "SQL-Abfrage testen");
		dialog.getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		dialog.getContentPane().add(new JLabel(rows.size() + " Zeilen (höchstens " + maxRows + ")"), BorderLayout.SOUTH);
		dialog.setSize(700, 400);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}
}
