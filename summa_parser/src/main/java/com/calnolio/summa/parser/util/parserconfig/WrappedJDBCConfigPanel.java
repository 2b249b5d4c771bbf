/*
 * Wraps a JDBC connection editor for import connections in a form panel and forwards validation,
 * config get/set and activate/deactivate to it. It also converts the editor's current settings
 * into a ParserJDBCDatabaseConfig.
 */
package com.calnolio.summa.parser.util.parserconfig;

import com.calnolio.lisa.jdbc.JDBCConfigPanel;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;

import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_data.jdbc.ConnectionType;

import calnolio.api.dashboard.fidataaccess.ExternalAccessManager;

public class WrappedJDBCConfigPanel extends FormPanel {

  private final JDBCConfigPanel configPanel;

  public WrappedJDBCConfigPanel(UIContext uiContext) {
    super(true);

    // The connection-node search supplier and navigation-point function come from
    // ExternalAccessManager for this UI context and are handed to the JDBC panel.
    Supplier searchSupplier =
        ExternalAccessManager.getInstance().getConnectionNodeModelAccess().getConnectionNodeSearchSupplier(uiContext);
    Function navPointFunction =
        ExternalAccessManager.getInstance().getConnectionNodeModelAccess()
            .readConnectionNodeNavigationPointFunction(uiContext);

    configPanel =
        new JDBCConfigPanel(uiContext, ConnectionType.IMPORT, searchSupplier, navPointFunction);
    // Anchored top-left while its column and row take spare space, so the editor keeps its
    // preferred size.
    add(0, 0, configPanel, FormPanel.NORTHWEST);
    addColToFillIfSpaceAvailable(0);
    addRowToFillIfSpaceAvailable(0);
  }

  public boolean validateProperties() {
    return configPanel.validateProperties();
  }

  public void setConfig(JDBCDatabaseConfig config) {
    configPanel.setConfig(config);
  }

  /**
   * Builds a new object on each call from the editor's current driver class, URL, user, password,
   * schema and catalog.
   */
  public ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
    JDBCDatabaseConfig jdbcConfig = configPanel.getConfig();
    return new ParserJDBCDatabaseConfig(jdbcConfig.getDriverJavaClassName(),
        jdbcConfig.getUrl(),
        jdbcConfig.getUserName(),
        jdbcConfig.getPassword(),
        jdbcConfig.getSchemaName(),
        jdbcConfig.getCatalogName());
  }
  
  public JDBCDatabaseConfig getConfig() {
    return configPanel.getConfig();
  }

  public void activate() {
    configPanel.activate();
  }

  public void deactivate() {
    configPanel.deactivate();
  }
}
