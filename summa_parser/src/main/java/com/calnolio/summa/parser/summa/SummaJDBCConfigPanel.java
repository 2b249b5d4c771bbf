/*
 * Edits the settings of the JDBC parser in three tabs: database connection, company keys and SQL
 * queries. assignmentContext holds the context the tabs are loaded from. On load, SQL views are
 * turned into query nodes, each node is prepared by SummaJDBCParser, and all nodes are stored
 * under sqlFunctionNodeList with sqlViewList cleared. On save, a new context is filled only from
 * what the three tabs write.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserAssignmentTableContextSource;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.SQLView;
import com.calnolio.summa.parser.util.assignmenttable.AbstractTabbedParserConfigPanel;
import com.calnolio.summa.parser.util.assignmenttable.ParserCompanySelectionPanel;
import com.calnolio.summa.parser.util.parserconfig.WrappedJDBCConfigPanel;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.util.List;

import ln.base_data.i18n.UIText;

/**
 * Tabbed-pane dialog to edit all settings of the {@link SummaJDBCParser}.
 */
class SummaJDBCConfigPanel extends AbstractTabbedParserConfigPanel {

  // /////////////
  // / Instance fields
  // /////////////
  private WrappedJDBCConfigPanel jdbcConfigPanel = new WrappedJDBCConfigPanel(getUIContext());
  /**
   * The second argument, false, is passed to the factory as given.
   */
  private ParserCompanySelectionPanel companySelectionPanel = ParserCompanySelectionPanel.createDataSourceID(this, false);
  private SqlQueryPanel sqlQueryPanel;
  private SuSaParserAssignmentTableContext assignmentContext;

  // /////////////
  // / Constructors
  // /////////////

  SummaJDBCConfigPanel(DetailPanelContext detailPanelContext) {
    super(detailPanelContext);
    sqlQueryPanel = new SqlQueryPanel(this, getUIContext());
    // The context starts empty so that loadFromContext can fill every tab before any real context
    // is set.
    assignmentContext = createEmptyContext();

    addTabs();
    loadFromContext();
  }

  // /////////////
  // / Context handling and validation using the tabs
  // /////////////

  @Override
  public void setUsable(boolean usable) {
    super.setUsable(usable);
    companySelectionPanel.setUsable(usable);
    sqlQueryPanel.setUsable(usable);
  }

  @Override
  public SuSaParserAssignmentTableContext getSuSaParserAssignmentTableContext() {
    // A new context is created on each call, so properties of the loaded context that the tabs do
    // not write are not carried into the result.
    assignmentContext = new SuSaParserAssignmentTableContext();
    saveToContext();
    return assignmentContext;
  }

  @Override
  public void setSuSaParserAssignmentTableContext(SuSaParserAssignmentTableContext tableContext, SuSaParserAssignmentTableContextSource source) {
    // A null context is replaced by an empty one, so the property reads below always have a
    // context.
    if (tableContext == null) {
      tableContext = createEmptyContext();
    }
    assignmentContext = tableContext;
    // first read view and query
    List<SQLView> sqlViews = SQLView.fromString(assignmentContext.getProperty("sqlViewList"));
    // Views are appended after the query nodes. The combined list is saved back below as the
    // single node list.
    List<SQLQueryNode> sqlNodes = SQLQueryNode.fromString(assignmentContext.getProperty("sqlFunctionNodeList"));

    // convert SQLViews to SQLQueryNodes and add them to the list
    for (SQLView sqlView : sqlViews) {
      sqlNodes.add(new SQLQueryNode(sqlView));
    }

    for (SQLQueryNode node : sqlNodes) {
      // Every node, including the ones converted from views, is prepared against the current
      // context before the tabs are loaded.
      SummaJDBCParser.prepareQueryNode(node, assignmentContext);
    }

    assignmentContext.setProperty("sqlFunctionNodeList", SQLQueryNode.toString(sqlNodes));
    // The views now live in the node list, so the separate view property is reset to null.
    assignmentContext.setProperty("sqlViewList", null);

    loadFromContext();
  }

  @Override
  public boolean validateProperties() {
    if (!jdbcConfigPanel.validateProperties()) {
      return false;
    }
    if (!sqlQueryPanel.validateQueries()) {
      return false;
    }
    // Company validation is told whether any query is dirty. It runs only after the database and
    // query checks pass.
    if (!companySelectionPanel.validateProperties(sqlQueryPanel.hasDirtyQuery())) {
      return false;
    }
    return true;
  }

  @Override
  public void activate() {
    jdbcConfigPanel.activate();
  }

  @Override
  public void deactivate() {
    jdbcConfigPanel.deactivate();
  }

  // /////////////
  // / package visibility getters
  // /////////////

  JDBCDatabaseConfig getJdbcConfig() {
    return jdbcConfigPanel.getConfig();
  }

  // /////////////
  // / Private methods
  // /////////////

  /**
   * adds the three tabs for this config panel.
   */
  private void addTabs() {
    addTab(jdbcConfigPanel, UIText.DE("Datenbank"));
    addTab(companySelectionPanel, UIText.DE("Firmenschlüssel"));
    addTab(sqlQueryPanel, UIText.DE("SQL-Abfragen"));
  }

  /**
   * The query tab receives the serialized node list, already normalized when it comes from
   * setSuSaParserAssignmentTableContext.
   */
  private void loadFromContext() {
    jdbcConfigPanel.setConfig(new ParserJDBCDatabaseConfig(assignmentContext));
    companySelectionPanel.setCompanies(assignmentContext.getProperty("companyList"));
    sqlQueryPanel.setSqlText(assignmentContext.getProperty("sqlFunctionNodeList"));
  }

  private void saveToContext() {
    // Connection settings are written into the context through the config's fillPersistent, next
    // to the company and query properties.
    jdbcConfigPanel.getParserJDBCDatabaseConfig().fillPersistent(assignmentContext);
    assignmentContext.setProperty("companyList", companySelectionPanel.getCompanies());
    assignmentContext.setProperty("sqlFunctionNodeList", sqlQueryPanel.getSqlText());
  }

  private SuSaParserAssignmentTableContext createEmptyContext() {
    return new SuSaParserAssignmentTableContext();
  }

}
