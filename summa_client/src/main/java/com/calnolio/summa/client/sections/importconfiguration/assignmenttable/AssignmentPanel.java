/*
 * Shows a sheet of import source names next to the database elements they matched, lets the user
 * untick rows, and on apply writes the ticked assignments and can rename the targets to their
 * source names. The constructor fixes the key type and the initial rename choice and builds the
 * layout. doInit must run next: it stores the callback host that getHeadline, updateCount and
 * applyAssignments rely on, fills columns and rows, and decides whether the rename check-box is
 * shown. Each row keeps its state in a SourceCellFormula, whose selected flag is read by
 * updateCount and applyAssignments; setValue refreshes the count label whenever a tick changes.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DefaultIdentifiableServlet;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AutoAssignDialog.AutoAssignCallback;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AutoAssignDialog.AutoAssignPanel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeTreeViewModel;
import com.calnolio.summa.shared.container.AssignmentTableContainer.Assignment;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Panel for defining assignments between a table of source elements and their corresponding destination elements in the database.
 */
class AssignmentPanel extends AutoAssignPanel {
  /** Header of section */
  private final LNLabel headerLabel = LNLabel.createEmptyText();

  /** Display label for number of selected items */
  private final LNLabel countLabel = LNLabel.createEmptyText();

  /** Table for source elements and destination elements */
  private final Sheet sheet = new Sheet();
  /**
   * doInit adds the columns and rows to sheet, calls fireSheetChanged and then sizes the columns
   * of this table.
   */
  private final SheetTable sheetTable = new SheetTable(sheet);

  /** Check-box for optionally assigning source names to destination elements */
  private final LNCheckBox assignNameCheckBox = new LNCheckBox(UIText.DE("Beim Zuordnen Bezeichnung aus der Datenquelle übernehmen"));

  /** Formats for cells in table */
  private final LNCellFormat checkBoxFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
  /**
   * leftFormat serves the source-name column and nameFormat the database-element column;
   * checkBoxFormat above receives the check-box renderer and editor in buildLayout.
   */
  private final LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
  private final LNCellFormat nameFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
  private final LNCellFormat labelFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();

  /** Data host */
  private AutoAssignCallback host;

  /**
   * Passed both to the host when building the key-to-target map and to normalizeKey, so both sides
   * of the lookup use the same key type; it also picks the header and headline texts.
   */
  private byte keyType;

  /** Selected value of assignName check-box */
  private boolean applyNames = false;

  /** Set up UI for assignment panel */
  AssignmentPanel(byte keyType, boolean applyNames) {
    this.keyType = keyType;
    this.applyNames = applyNames;

    // buildLayout registers applyNamesListener, whose field initializer has already run before
    // this constructor body, so it is not null here.
    buildLayout();
  }

  @Override
  void applyAssignments() {
    // Renames are gathered first and sent in one server call afterwards; each undo handler keeps
    // the element's previous NameData so the rename can be reverted.
    Collection<AssignmentUndo.RenameUndoHandler> nameUndoActions = new ArrayList<AssignmentUndo.RenameUndoHandler>();
    Map updateOnServer = new HashMap();
    for (int i =0; i < sheet.getRowCount(); ++i) {
      SourceCellFormula sf = (SourceCellFormula)sheet.getRow(i).getFormula();
      // Only ticked rows are assigned, and always to the validated view, not the raw match.
      if (sf.selected) {
        sf.assignment.setAssignment(sf.view, true);
        // applyNames still holds the constructor value when the check-box was never shown, since
        // only its listener changes it.
        if (applyNames) {
          NameData name = sf.view.getNameData();
          String sourceName = sf.assignment.getSourceName();
          // A rename is queued only when the current name string differs from the source name;
          // with two ticked rows where one target already carries its source name, just one entry
          // reaches updateOnServer.
          if (!name.translateToName().stringValue().equals(sourceName)) {
            updateOnServer.put(sf.view.getObjectID(), sourceName);
            nameUndoActions.add(new AssignmentUndo.RenameUndoHandler(sf.view, name));
          }
        }
      }
    }

    // The assignments made above stay in place even if this rename call fails.
    if (applyNames && !nameUndoActions.isEmpty()) {
      try {
        DefaultIdentifiableServlet idServlet = ServletAccess.get(DefaultIdentifiableServlet.class);
        idServlet.updateIdentifiableNames(updateOnServer);
        for (AssignmentUndo.RenameUndoHandler action : nameUndoActions) {
          host.addUndoAction(action); // may be called only after successfully renaming
        }
      } catch (ServerAccessException e) {
        // handle failed rename (name is already assigned)
        final UIText text;
        // With exactly one queued rename the message names the conflicting source name, fetched
        // through the object ID key used in updateOnServer; with more, a general message is shown.
        if (nameUndoActions.size() == 1) {
          AssignmentUndo.RenameUndoHandler action = nameUndoActions.iterator().next();
          text = UIText.textDE("Die Bezeichnung aus der Datenquelle kann nicht übernommen werden, da bereits ein Element mit dem Namen \'%1\' existiert!").param("%1", (String) updateOnServer.get(action.getView().getObjectID())).build();
        } else {
          text = UIText.DE("Die Bezeichnung aus der Datenquelle kann nicht übernommen werden, da bereits ein Element mit dem gleichen Namen existiert!");
        }
        LNOptionPane.showInformationMessage(this, UIText.DE("Elemente zuordnen"), text);
      }
    }

    // Reached after a successful rename and after a failed one alike, so the host is told the
    // assignment finished in both cases.
    host.assignmentComplete(null, null);
  }

  @Override
  @NotNull
  Data getOkButtonText() {
    return UIText.DE("Zuordnen");
  }

  @Override
  protected boolean doInit(DetailPanelContext context, AutoAssignCallback assignHost, Collection<Assignment> assignments) {
    host = assignHost;
    // The mnemonic column and its blank label exist only for ACCOUNTS, which moves the
    // database-element column from index 2 to index 3.
    boolean showMnemonic = host.getAutoAssignType() == AutoAssignmentMessage.ACCOUNTS;

    // Cell formats
    Column cb = sheet.addColumn();
    cb.setFormat(checkBoxFormat);
    cb.setCellType(new LNTableCellType("checkBox"));
    sheet.addColumn().setFormat(leftFormat);
    int mnemonicColumn = -1;
    // mnemonicColumn stays -1 unless the extra column is added, and it is read only when
    // showMnemonic is true.
    if (showMnemonic) mnemonicColumn = sheet.addColumn().getColumnIndex();
    sheet.addColumn().setFormat(nameFormat);

    // add column labels
    ColumnLabels labels = sheet.addColumnLabels();
    labels.getLabelCell(0).setValue(UIText.DE("Zuordnen"));
    labels.getLabelCell(1).setValue(UIText.DE("Bezeichnung in der Datenquelle"));
    // Any type not listed throws IllegalArgumentException, so doInit fails before any rows are
    // created.
    switch (host.getAutoAssignType()) {
      case ACCOUNTS:
        labels.getLabelCell(2).setValue("");
        labels.getLabelCell(3).setValue(UIText.DE("Konto in der Datenbank"));
        break;
      case TIME_LEVEL:
        labels.getLabelCell(2).setValue(UIText.DE("Datenebene in der Datenbank"));
        break;
      case LEGAL_ENTITY:
        labels.getLabelCell(2).setValue(UIText.DE("Partner in der Datenbank"));
        break;
      case VALUATION_LEVEL:
        labels.getLabelCell(2).setValue(UIText.DE("Bewertungsebene in der Datenbank"));
        break;
      case TRANSACTION_CURRENCY:
        labels.getLabelCell(2).setValue(UIText.DE("Transaktionswährung in der Datenbank"));
        break;
      case TRANSACTION_TYPE:
        labels.getLabelCell(2).setValue(UIText.DE("Bewegungsart in der Datenbank"));
        break;
      case ACCOUNTING_AREAS:
        labels.getLabelCell(2).setValue(UIText.DE("Buchungskreis bzw. Kostenstelle in der Datenbank"));
        break;
      default:
        throw new IllegalArgumentException("snh: unknown AssignType: "+host.getAutoAssignType());
    }
    labels.getLabelCell(0).setFormat(labelFormat);
    labels.getLabelCell(1).setFormat(labelFormat);
    labels.getLabelCell(2).setFormat(labelFormat);

    // Adopting source names is considered only when keyType equals 12; for other key types the
    // check-box stays hidden.
    boolean assignNames = keyType == 12;
    boolean validTargets = false;

    // Destination assignment targets
    Set assignedIDs = new HashSet();

    Map<String, IdentifiableView> keyToTargetNode = host.buildKeyToTargetNodeMap(keyType);
    AssignmentViewIndex assignedTargets = buildAssignmentMap(keyToTargetNode);

    // Create table entries
    for (Assignment row : assignments) {
      String sourceName = row.getSourceName();
      String key = AssignmentModeDialog.normalizeKey(sourceName, keyType);
      IdentifiableView view = assignedTargets.assignView(key);
      IdentifiableView validView;
      // Rows whose source key has no match, or whose match fails validateTargetNode, are left out
      // of the table entirely.
      if (view != null && (validView = host.validateTargetNode(view, false)) != null) {
        if (assignNames){
          // Once a target object ID appears a second time, assignNames turns false and stays
          // false, so later rows are no longer tracked; sources A and B both matching ID 7 disable
          // name adoption.
          assignNames = !assignedIDs.contains(validView.getObjectID());
          assignedIDs.add(validView.getObjectID());
          // validTargets becomes true as soon as one tracked row's source name differs from the
          // name of its validated target.
          validTargets |= !sourceName.equals(validView.getName());
        }

        // Add table entry
        Row r = sheet.addRow();
        // The formula gets both the validated view and the raw match, because getValue shows the
        // raw match for start-value nodes.
        SourceCellFormula cf = new SourceCellFormula(row, validView, view, showMnemonic);
        r.setFormula(cf);

        // In case of accounts, apply the format of the mnemonic cell
        if (showMnemonic) {
          // Each account row gets its own format instance for the mnemonic cell.
          r.getCell(mnemonicColumn).setFormat(new CheckBoxCellFormat(cf));
        }
      }
    }

    // The check-box is shown only when no target was matched twice and at least one name would
    // change.
    validTargets &= assignNames;
    assignNameCheckBox.setVisible(validTargets);
    if (validTargets) {
      assignNameCheckBox.setSelected(applyNames);
      assignNameCheckBox.setFont(applyNames ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
    }

    // final initialization
    sheet.fireSheetChanged();
    // Column widths are adjusted only after the sheet has been filled and fireSheetChanged called.
    sheetTable.getTable().adjustToPreferredColumnWidth(false);
    updateHeader(keyType, host.getAutoAssignType());
    updateCount();


    final int rowCount = sheet.getRowCount();
    // An empty table, where no source produced a valid row, makes doInit return false.
    return rowCount > 0;
  }

  /* Build complete assignment-map which describes relations from keys to IdentifiableViews */
  private AssignmentViewIndex buildAssignmentMap(Map<String, IdentifiableView> keyToTargetNode) {
    AssignmentViewIndex assignmentMap = new AssignmentViewIndex();

    // Every key of the host's map is registered with its view; rows later look up their normalized
    // source keys in this index.
    for (Map.Entry<String, IdentifiableView> key : keyToTargetNode.entrySet()) {
      assignmentMap.addAssignableView(key.getKey(), key.getValue());
    }

    return assignmentMap;
  }

  @Override
  @NotNull
  Data getHeadline() {
    return host.getAutoAssignType().getKeyTypeErrorMessage(keyType);
  }

  @Override
  boolean isReadyToApply() {
    // Reports the current rename choice, as set by the constructor or by the check-box listener.
    return applyNames;
  }

  private void updateHeader(byte keyType, AutoAssignmentMessage autoAssignType) {
    this.headerLabel.setText(autoAssignType.getKeyTypeListMessage(keyType));
  }

  private void updateCount() {
    int selectedRows = 0;
    // Counts ticked rows by scanning the whole sheet, so each toggle costs one pass over all rows.
    for (int i = 0; i < sheet.getRowCount(); ++i) {
      SourceCellFormula cf = (SourceCellFormula) sheet.getRow(i).getFormula();
      if (cf.selected) {
        ++selectedRows;
      }
    }

    countLabel.setText(host.getAutoAssignType().getCountMessage(selectedRows));
  }

  private void buildLayout() {
    FormLayout form = FormLayout.createEmbeddedDefault(this);
    form.add(0, 0, headerLabel);
    // The table is the only component that takes spare width and height and may shrink, with 50
    // passed as its crunch value.
    form.add(0, 1, sheetTable, FormAlignment.BOTH_FILL);
    form.add(0, 2, assignNameCheckBox);
    form.add(0, 3, countLabel);
    form.addColumnToFillIfSpaceAvailable(sheetTable);
    form.addRowToFillIfSpaceAvailable(sheetTable);
    form.setRowToCrunchIfNecessary(sheetTable, 50);

    countLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    LNCheckBox lnCheckBox =  new LNCheckBox();
    // One LNCheckBox instance serves as renderer and editor for every cell of the tick column.
    checkBoxFormat.setCellRenderer(lnCheckBox.getCellRenderer());
    checkBoxFormat.setCellEditor(lnCheckBox);
    assignNameCheckBox.addItemListener(applyNamesListener);
  }

  private ItemListener applyNamesListener = new ItemListener() {
    public void itemStateChanged(ItemEvent event) {
      // Any state other than SELECTED turns renaming off; the bold font marks that renaming is
      // active.
      applyNames = event.getStateChange() == ItemEvent.SELECTED;
      assignNameCheckBox.setFont(applyNames ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
    }
  };

  /**
   * Custom cell formula for a source element of an automatic assignment in the <code>AssignmentPanel</code> table
   */
  private class SourceCellFormula implements CellFormula {

    /**
     * Display the account-mnemonic instead of the account (only for autoAssigning of Accounts)
     */
    private boolean showMnemonic;

    /**
     * Whether the source element is marked for assignment
     */
    private boolean selected = true;

    /**
     * Assignment representing a single row in the assignment table
     */
    private Assignment assignment;

    /**
     * Validated view representing the destination element of this assignment
     */
    private IdentifiableView view;

    /**
     * View found for the source name, before validation
     */
    private IdentifiableView targetView;

    /**
     * Constructs new formula object for the given <code>Assignment</code>
     *
     * @param assignment an assignment from the configuration of an import
     * @param view the validated destination element
     * @param targetView the destination element found for the source name
     * @param showMnemonic decides whether mnemonic or full name will be shown in table
     */
    SourceCellFormula(Assignment assignment, IdentifiableView view, IdentifiableView targetView, boolean showMnemonic) {
      this.showMnemonic = showMnemonic;
      this.assignment = assignment;
      this.view = view;
      this.targetView = targetView;
    }

    @Override
    public Object getValue(Cell cell) {
      // Column 0 yields the Boolean tick, column 1 the source name, and later columns the database
      // element.
      switch (cell.getColumnIndex()) {
        case 0:
          return selected;
        case 1:
          return assignment.getSourceName();
        case 2:
          // A start-value node found for the key is shown as the raw match instead of the
          // validated view.
          if (targetView instanceof TransactionTypeTreeViewModel.StartValueNode) {
            return targetView;
          }
          // For accounts column 2 shows the mnemonic, which is null when the view is not an
          // AccountTreeDataNode; column 3 then falls to default and shows the view.
          return showMnemonic ? getSourceMnemonic() : view;
        default:
          return view;
      }
    }

    public boolean setValue(Cell cell, Object value) {
      // Only null or Boolean values are accepted, and null counts as unticked.
      if (value != null && !(value instanceof Boolean)) return false;
      boolean selectedNew = value != null && (Boolean) value;
      // Returns false when the tick is unchanged, so the count is recomputed only on a real
      // toggle.
      if (selectedNew == selected) return false;

      selected = selectedNew;
      updateCount();
      return true;
    }

    /**
     * @return a mnemonic instead of full name of an financial position element
     */
    private Object getSourceMnemonic() {
      if (view instanceof AccountTreeDataNode) {
        // The mnemonic comes from the financial position model node looked up by the account's
        // position model OID.
        return StatisticsUtil.getFinancialPositionModelNode(((AccountTreeDataNode) view).getPositionModelOID()).getMnemonic();
      }

      return null;
    }
  }

  /**
   * Format for the mnemonic cell of an account row
   */
  private class CheckBoxCellFormat extends LNCellFormat {

    SourceCellFormula formula;

    CheckBoxCellFormat(SourceCellFormula formula) {
      this.formula = formula;
    }

    @Override
    public boolean isTraversable() {
      // Keeps the mnemonic cell reachable when moving through the table.
      return true;
    }

    @Override
    public int getHorizontalAlignment() {
      return 1;
    }
  }
}
