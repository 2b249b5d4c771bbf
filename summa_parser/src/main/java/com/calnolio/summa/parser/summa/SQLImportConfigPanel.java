/*
 * Form for importing through a SQL query. The user picks a time level, a valuation level and a
 * query, and then, depending on the variables the query uses, companies, a single month or a month
 * range. The constructor reads company, SQL function node and SQL view lists from the assignment
 * table context, fills the query combo box and applies a default import context. A change of time
 * level or of the query combo's model rebuilds the month and period models and keeps the current
 * choice when it still fits. createImportContext gathers the form state into a
 * SummaJDBCParserImportContext, and applyContext does the reverse.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.PeriodRangeComboBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.periodrange.DefaultPeriodRangeComboBoxModel;
import com.calnolio.lisa.widgets.periodrange.PeriodRangeComboBoxModel;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.parser.util.MultiCompanyChooser;
import com.calnolio.summa.parser.util.SQLView;
import com.calnolio.summa.parser.util.TimeLevelChooser;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Formular-Teil fuer den Import ueber eine SQL-Abfrage.
 */
class SQLImportConfigPanel extends FormPanel implements ActionListener, TimeLevelChooser.SelectionListener, PropertyChangeListener, ImportDialogPanel {
  // Konstanten fuer die Sections
  private static final byte SECTION_COMPANY = 1;
  /**
   * The section constants are only used as keys in setSectionVisible. Each one covers a caption
   * and its input field.
   */
  private static final byte SECTION_MONTH = 2;
  private static final byte SECTION_PERIOD = 3;

  // Felder
  private TimeLevelChooser timeLevelChooser;
  private ValuationLevelSelectionField valuationLevelField;
  private LNLabel sqlLabel;
  private QueryNodeComboBox sqlQueryComboBox;
  private LNLabel companyLabel;
  private MultiCompanyChooser companyChooser;
  private LNLabel monthLabel;
  private ListSelectionField monthField;
  private DefaultLNComboBoxModel monthModel;
  private LNLabel periodLabel;
  private PeriodRangeComboBox periodRangeField;
  private PeriodRangeComboBoxModel periodRangeModel;

  /**
   * C'tor.
   */
  SQLImportConfigPanel(SuSaParserAssignmentTableContext context) {
    super(true);
    this.timeLevelChooser = new TimeLevelChooser((byte) 1);
    this.valuationLevelField = new ValuationLevelSelectionField();
    this.sqlLabel = LNLabel.createCaption(UIText.DE("SQL-Abfrage:"));
    this.sqlQueryComboBox = new QueryNodeComboBox();
    this.companyLabel = LNLabel.createCaption(UIText.DE("Buchungskreis(e):"));
    this.companyChooser = new MultiCompanyChooser();
    this.monthLabel = LNLabel.createCaption(UIText.DE("Import-Monat:"));
    this.monthField = new ListSelectionField();
    this.periodLabel = LNLabel.createCaption(UIText.DE("Import-Zeitraum:"));
    this.periodRangeField = new PeriodRangeComboBox();

    // Oberflaeche erzeugen
    buildLayout();

    // Context auslesen
    List<Company> companies = Company.fromString(context.getProperty("companyList"));
    // An empty company list leaves the chooser with the companies it already had.
    if (!companies.isEmpty()) {
      companyChooser.setCompanies(companies.toArray(new Company[companies.size()]));
    }

    // Query nodes come first and the SQL views are appended after them, so views are listed after
    // the function nodes in the combo box.
    List<SQLQueryNode> sqlFunctionNodes = SQLQueryNode.fromString(context.getProperty("sqlFunctionNodeList"));

    // SQL-Views als Abfrage-Knoten hinzufuegen
    List<SQLView> sqlViews = SQLView.fromString(context.getProperty("sqlViewList"));
    for (int i = 0; i < sqlViews.size(); i++) {
      SQLView view = sqlViews.get(i);
      sqlFunctionNodes.add(new SQLQueryNode(view));
    }

    sqlQueryComboBox.setNodes(sqlFunctionNodes);

    // A null default valuation level is only logged, with a Throwable to capture the call stack.
    // The null is still passed on into the context below.
    ValuationLevelTreeDataNode actualValuationLevel = DimensionAccess.getInstance().getValuationLevelTreeDataModel().getDefaultDataImportValuationLevel();
    if (actualValuationLevel == null) {
      Logger.debug("LNP-12843", Text.valueOf("The 'DimensionAccess.[..].getDefaultDataImportValuationLevel()' delivers [NULL] as valuationLevel"), new Throwable());
    }
    // The default import month is the month before the current one, for example February when the
    // current month is March. It is converted to the other Month type for the context.
    ln.base_data.time.point.Month dataMonth = ln.base_data.time.point.Month.current().previous();
    Month dataMonth2 = LisaTimeLegacyUtil.dataMonthToLisaMonth(dataMonth);
    // Companies and query node are null here. So applyContext keeps the combo box unselected
    // unless it holds exactly one query, which is then selected.
    SummaJDBCParserImportContext summaJDBCParserContext = new SummaJDBCParserImportContext(DimensionAccess.getInstance().getActualTimeLevel(), actualValuationLevel, null, dataMonth2.toMonthRange(), dataMonth2, null);
    applyContext(summaJDBCParserContext);

    // These listeners are registered after applyContext, so filling in the defaults does not
    // trigger selectedTimeLevelChanged or propertyChange.
    timeLevelChooser.addSelectionListener(this);
    this.sqlQueryComboBox.getLNComboBoxModel().getPropertyChangeFacade().addPropertyChangeListener(this);

  }

  public void activate() {
    valuationLevelField.activate();
  }

  public void deactivate() {
    valuationLevelField.deactivate();
  }

  public LNPanel getJPanel() {
    return this;
  }

  /**
   * Handler fuer die Anzeige/Verbergen der Formular-Sections.
   */
  public void actionPerformed(ActionEvent event) {
    // Zeige Sections (abhaengig von markiertem SQL-Statement) an
    if (event.getSource() == sqlQueryComboBox) {
      updateSections();
    }
  }

  /**
   * Handler fuer den Wechsel der Dimensions-Ebene.
   */
  public void selectedTimeLevelChanged(IdentifiableView newLevel) {
    // The current month and range are read from the old models before setMonth and setPeriodRange
    // replace them. They are then fitted into the new time level's range.
    setMonth(getSelectedMonth());
    setPeriodRange(getPeriodRange());
  }

  public void propertyChange(PropertyChangeEvent evt) {
    // Deferred with invokeLater, so the rebuild runs after the model's property change has
    // finished being dispatched.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setMonth(getSelectedMonth());
        setPeriodRange(getPeriodRange());
      }
    });

  }

  /**
   * Ueberprueft die Eingaben fuer korrekte Fehlerbehandlung.
   * 
   * @return <code>true</code>, wenn die Eingaben gueltig sind.
   */
  boolean isInputValid() {
    // The checks run in order and the first failure shows its message and returns. A company is
    // required only when the selected query uses the company variable.
    if (getTimeLevel2() == null) {
      LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"), UIText.DE("Bitte wählen Sie zuerst eine Datenebene!"));
      return false;
    }
    if (getSelectedSQLQueryNode() == null) {
      LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"), UIText.DE("Bitte wählen Sie eine SQL-Abfrage!"));
      return false;
    }
    if (needsCompanies() && getSelectedCompanies().length == 0) {
      LNOptionPane.showErrorMessage(this, UIName.DE("Hinweis"), UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
      return false;
    }

    return true;
  }

  /**
   * Erzeugt aus den internen Parametern einen neuen Context.
   * 
   * @return Neuer <code>SummaJDBCParserImportContext</code>.
   */
  SuSaParserImportContext createImportContext() {
    // Null levels are logged with a stack trace but still handed to the new context.
    IdentifiableView timeLevel2 = getTimeLevel2();
    if (timeLevel2 == null) {
      Logger.debug("LNP-12843", Text.valueOf("getTimeLevel() delivered [NULL]"), new Throwable());
    }

    IdentifiableView valuationLevel2 = getValuationLevel2();
    if (valuationLevel2 == null) {
      Logger.debug("LNP-12843", Text.valueOf("getValuationLevel() delivered [NULL]"), new Throwable());
    }

    // Companies are null when the selected query does not use the company variable.
    return new SummaJDBCParserImportContext(timeLevel2, valuationLevel2, getSelectedCompanies(), getPeriodRange(), getSelectedMonth(), getSelectedSQLQueryNode());
  }

  /**
   * Fuellt das Formular mit den Parametern, die im Context gespeichert sind.
   * 
   * @param context
   *          Zu verwendender Context.
   */
  void applyContext(SummaJDBCParserImportContext context) {
    // The time level must be set first, because setMonth and setPeriodRange below derive their
    // selectable ranges from it.
    timeLevelChooser.setSelectedTimeLevel(context.getTimeLevel());
    valuationLevelField.setValuationLevel(context.getValuationLevel());
    if (context.getSQLFunctionNode() != null) {
      // findMatchingNode returns the combo box's own instance that isEqual to the stored node, or
      // null if none matches.
      sqlQueryComboBox.setSelectedItem(findMatchingNode(context.getSQLFunctionNode()));
    }
    else if (sqlQueryComboBox.getModel().getSize() == 1) {
      sqlQueryComboBox.setSelectedIndex(0);
    }
    // Sections are updated after the query selection, so the visible fields match the selected
    // query before the values are set.
    updateSections();
    // Stored companies are applied only when the selected query needs them.
    if (needsCompanies()) {
      companyChooser.setSelectedCompanies(context.getCompanies());
    }
    setMonth(context.getMonth());
    setPeriodRange(context.getMonthRange());
  }

  /**
   * Erzeugt das Panel und die natuerlich auch deren Beschriftungen.
   */
  private void buildLayout() {
    FormLayout formLayout = getFormLayout();

    // 3. Spalte soll mitwachsen
    formLayout.addColumnToFillIfSpaceAvailable(2);
    formLayout.setRowToCrunchIfNecessary(3, 50);

    // Huelle fuer Zeile 1
    InnerFormPanel innerPanel = new InnerFormPanel();

    // Zeile 1
    formLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Datenebene:")), FormAlignment.LABEL_WEST);
    formLayout.add(1, 0, timeLevelChooser, FormAlignment.HORIZONTAL_FILL);
    formLayout.add(2, 0, innerPanel, FormAlignment.HORIZONTAL_FILL);
    // Zeile 2
    formLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Bewertungsebene:")), FormAlignment.LABEL_WEST);
    formLayout.add(1, 1, valuationLevelField, FormAlignment.HORIZONTAL_FILL);
    // Zeile 3
    formLayout.add(0, 2, sqlLabel, FormAlignment.LABEL_WEST);
    formLayout.add(1, 2, sqlQueryComboBox, FormAlignment.HORIZONTAL_FILL);
    // Zeile 4
    formLayout.add(0, 3, companyLabel, FormAlignment.LABEL_WEST);
    // The company chooser spans columns 1 and 2 of row 3, one row and two columns wide.
    formLayout.add(1, 3, 2, 1, companyChooser, FormAlignment.HORIZONTAL_FILL);
    // Zeile 5
    formLayout.add(0, 4, monthLabel, FormAlignment.LABEL_WEST);
    formLayout.add(1, 4, monthField);
    // Zeile 6
    formLayout.add(0, 5, periodLabel, FormAlignment.LABEL_WEST);
    formLayout.add(1, 5, periodRangeField);

    // The listener is added during layout, before the constructor calls applyContext, so selecting
    // a query there already runs updateSections through actionPerformed.
    sqlQueryComboBox.addActionListener(this);

    valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL);
  }

  /**
   * Blendet einzelne Bereiche im Formular ein und aus.
   */
  private void updateSections() {
    // Alle Sections ueberpruefen
    SQLQueryNode node = getSelectedSQLQueryNode();
    // With no query selected, all three optional sections are hidden. Hiding a section does not
    // clear its field's value.
    setSectionVisible(SECTION_COMPANY, node != null && node.usesCompanyVariable());
    setSectionVisible(SECTION_MONTH, node != null && node.usesDayOfMonthVariables());
    setSectionVisible(SECTION_PERIOD, node != null && node.usesDayOfMonthRangeVariables());

    // Visibility changes alter the form layout, so the panel is revalidated and repainted.
    LNSwingUtilities.validateAndRepaint(this);
  }

  /**
   * Formular-Bereiche (Sections) ein/ausblenden.
   * 
   * @param section
   *          Konstanter Wert des Bereichs.
   * @param visible
   *          Angabe, ob die Menueelemente angezeigt werden sollen.
   */
  private void setSectionVisible(byte section, boolean visible) {
    // A section value with no matching case is ignored.
    switch (section) {
      case SECTION_COMPANY:
        this.companyLabel.setVisible(visible);
        this.companyChooser.setVisible(visible);
        break;
      case SECTION_MONTH:
        this.monthLabel.setVisible(visible);
        this.monthField.setVisible(visible);
        break;
      case SECTION_PERIOD:
        this.periodLabel.setVisible(visible);
        this.periodRangeField.setVisible(visible);
        break;
    }
  }

  /**
   * Liefert den aktuell selektierten Dimensionsebenen-Knoten.
   * 
   * @return Selektierter Knoten.
   */
  @Nullable
  private IdentifiableView getTimeLevel2() {
    return timeLevelChooser.getSelectedTimeLevel();
  }

  /**
   * Liefert den aktuell selektierten Bewertungsebenen-Knoten.
   * 
   * @return Selektierter Knoten.
   */
  @Nullable
  private IdentifiableView getValuationLevel2() {
    return valuationLevelField.getSelectedValuationLevel();
  }

  /**
   * Liefert die ausgewaehlten Buchungskreise.
   * 
   * @return Array der Buchungskreis-Nummern.
   */
  private Company[] getSelectedCompanies() {
    // Returns null instead of an empty array when no companies are needed. isInputValid reads
    // length only after needsCompanies is true.
    if (needsCompanies()) {
      return companyChooser.getSelectedCompanies();
    }
    else {
      return null;
    }
  }

  /**
   * Liefert die selektierte Periode.
   * 
   * @return Ausgewaehlte Periode.
   */
  private MonthRange getPeriodRange() {
    // Reads from the model most recently built by setPeriodRange.
    return (MonthRange) periodRangeModel.getSelectedPeriodRange();
  }

  /**
   * Liefert den selektierten Monat.
   * 
   * @return Ausgewaehlte Zeiteinheit.
   */
  private Month getSelectedMonth() {
    // Reads from the model most recently built by setMonth.
    return (Month) monthModel.getSelectedItem();
  }

  /**
   * Liefert die ausgewaehlte SQL-Anweisung.
   * 
   * @return Ausgewaehlte SQL-Anweisung.
   */
  private SQLQueryNode getSelectedSQLQueryNode() {
    return sqlQueryComboBox.getSelectedNode();
  }

  /**
   * Ueberprueft, ob die aktuell ausgewaehlte SQL-Abfrage einen Buchungskreis benoetigt.
   * 
   * @return <code>true</code>, wenn mindestens ein Buchungskreis benoetigt wird.
   */
  private boolean needsCompanies() {
    SQLQueryNode sqlNode = getSelectedSQLQueryNode();
    return (sqlNode != null && sqlNode.usesCompanyVariable());
  }

  private void setPeriodRange(MonthRange monthRange) {
    IdentifiableView timeLevel = getTimeLevel2();
    MonthRange timeLevelFullRange = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);

    // If the given range is January to December and the time level covers March to June, the user
    // can select March to June.
    MonthRange selectableRange = monthRange.getInterSection(timeLevelFullRange);

    // the given monthRange falls totally out of the range of the time level,
    // then the intersection is null and the full (available) range is used
    if (selectableRange == null) {
      selectableRange = timeLevelFullRange;
    }
    // A new model is built on each call. Its full range is the time level's range, and the
    // intersection is passed as the second argument.
    periodRangeModel = new DefaultPeriodRangeComboBoxModel(timeLevelFullRange, selectableRange);
    periodRangeField.setPeriodRangeComboBoxModel(periodRangeModel);
  }

  /**
   * Handler zum Setzen des Monats (abh. vom Dimensions-Level).
   */
  private void setMonth(Month month) {
    // Combobox mit Monaten fuellen
    IdentifiableView timeLevel = getTimeLevel2();
    MonthRange monthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
    // The month list is rebuilt from every period of the selected time level's range each time,
    // replacing the previous model.
    monthModel = new DefaultLNComboBoxModel(Arrays.asList(monthRange.getPeriods()));
    monthField.setModel(monthModel);

    // If the month lies outside the range, the first month is selected. For example, February
    // against an April-to-September range selects April.
    if (!monthRange.contains(month)) {
      month = monthRange.getFirstMonth();
    }
    monthModel.setSelectedItem(month);
  }

  /**
   * Sucht eine uebereinstimmende Funktion aus der Liste.
   * 
   * @param node
   *          FunctionCache-Element, das verwendet wurde.
   * @return Uebereinstimmender Knoten.
   */
  private SQLQueryNode findMatchingNode(SQLQueryNode node) {
    // Matching uses isEqual, not equals, so the combo box ends up selecting its own element rather
    // than the instance from the context.
    if (node == null)
      return null;

    for (int i = 0; i < sqlQueryComboBox.getModel().getSize(); i++) {
      SQLQueryNode currentNode = (SQLQueryNode) sqlQueryComboBox.getModel().getElementAt(i);
      if (node.isEqual(currentNode)) {
        return currentNode;
      }
    }
    return null;

  }
}
