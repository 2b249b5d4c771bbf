/*
 * Shows and edits one employee's monthly time report as two linked sheets. The main sheet has one
 * row per day container from the model's "time_rowList"; when the view is expanded, a day with
 * several assignments is followed by one row per project assignment. The sum sheet is a single row
 * beneath it. Each cell is backed by a CellFormula that reads and writes the shared
 * TimeReportRowContainer directly and then fires "time_rowList". While the section is active, that
 * event triggers a full rebuild of every row and column, so each edit ends in a rebuild. Toolbar
 * toggles choose which column groups exist; they are stored in the view config on deactivate and
 * restored on activate. Subclasses supply the column widths, the lump-sum columns and their
 * formats, and the travel time handler for new assignments.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.timereport.TimeReportProjectAssignmentContainer;
import com.calnolio.adam.shared.timereport.TimeReportRowContainer;
import com.calnolio.adam.shared.timereport.TravelTimeHandlerContainer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.PrintableDPSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.excel.export.DoubleSheetTableExcelExportTable;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.ExcelExportObjectHandler;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SortedLNComboBoxModel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.field.TimeOfDayField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.lisa.widgets.sheet.DoubleSheetTable;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.shared.datamodel.IdentifiableViewNameComparator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.period.Days;
import ln.base_data.time.period.Time;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.TimeOfDay;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel section showing the time report of one month: one row per day, which can be
 * expanded into one row per project assignment of that day.
 */
abstract class AbstractTimeReportDPSection extends NonScrollingDPSection
    implements PrintableDPSection, ExcelExportObjectHandler, Usable.Callback {

  /**
   * Key of the map in the app frame view config that holds the three toggle states between
   * deactivate and the next activate; the three keys below name its entries.
   */
  private static final String SECTION_PROPERTIES_KEY = "timeReportSection";
  private static final String SHOW_WORK_TIME_KEY = "showWorkTime";
  private static final String SHOW_PAUSCH_KEY = "showPausch";
  private static final String SHOW_DAY_IN_OFFICE_KEY = "showDayInOffice";

  private LNLabel employeeCaptionLabel = LNLabel.createCaption(UIText.DE("Mitarbeiter:"));
  private LNLabel monthCaptionLabel = LNLabel.createCaption(UIText.DE("Monat:"));

  private PanelLabel userLabel = new PanelLabel();
  private PanelLabel monthLabel = new PanelLabel();

  private FormPanel formPanel = new FormPanel(UIText.DE("Zeiterfassung"), true, this);
  private InnerFormPanel headerPanel = new InnerFormPanel();
  private InnerFormPanel toolbarPanel = new InnerFormPanel();
  /**
   * sheet holds the day rows and any assignment rows; sumSheet has exactly one row, added in
   * setupSheet, whose columns are recreated in step with sheet's columns so that both share column
   * indices.
   */
  protected Sheet sheet = new Sheet();
  protected Sheet sumSheet = new Sheet();
  /**
   * Sheet table 1 of this pair is the one whose current cell and selection drive insert, delete,
   * expand, collapse and the project selection.
   */
  private DoubleSheetTable sheetTable = new DoubleSheetTable(sheet, sumSheet);

  /**
   * Template formats: setupSheet installs editors into them, and DayRowFormats and
   * AssignmentRowFormats clone them per row, so per-row shading and borders never change these
   * templates.
   */
  private LNCellFormat projectFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
  private LNCellFormat timeOfDayFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
  private LNCellFormat timeOfDayRightFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT
      .cloneFormat();
  private LNCellFormat pauschFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
  /**
   * Filled by the subclass in initDefaultPauschColumnCellFormats with one format per lump-sum
   * column, then cloned per row like the other templates.
   */
  private List<LNCellFormat> pauschCellFormats = new ArrayList<>();
  private LNCellFormat numberFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
  private LNCellFormat textFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
  private LNCellFormat nonTraversableFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT
      .cloneFormat();
  private LNCellFormat sumLabelFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_LEFT
      .cloneFormat();
  private LNCellFormat sumFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_CENTER.cloneFormat();

  /**
   * One empty format shared by both header label rows.
   */
  private LNCellFormat headerFormat = new LNCellFormat();

  /**
   * Each toggle shows or hides one column group; the travel toggle drives showPausch, which covers
   * the subclass's lump-sum columns and both km columns.
   */
  private LNToggleButton workTimeToggle = LNToggleButton.createToolbarToggleButton(UIText.DE("Arbeitszeiten"),
          Symbol.NIL, Text.NIL);
  private LNToggleButton dayInOfficeToggle = LNToggleButton.createToolbarToggleButton(UIText.DE("Tag im Büro"),
          Symbol.NIL, Text.NIL);
  private LNToggleButton travelToggle = LNToggleButton.createToolbarToggleButton(UIText.DE("Dienstreise"),
          Symbol.NIL, Text.NIL);

  private LNButton addRowButton = LNButtonFactory.createAddRowButton();
  private LNButton deleteRowButton = LNButtonFactory.createDeleteRowButton();
  private LNButton expandAllButton = LNButtonFactory.createExpandAllButton();
  private LNButton collapseAllButton = LNButtonFactory.createCollapseAllButton();

  /**
   * projectListModel receives the model's "openProjects" on every activate; the sorted wrapper
   * orders them by name and serves both as the project editor's list and as the selection set in
   * syncSelectedProject.
   */
  private DefaultLNComboBoxModel projectListModel = new DefaultLNComboBoxModel();
  private SortedLNComboBoxModel sortedProjectModel =
      new SortedLNComboBoxModel(projectListModel, new IdentifiableViewNameComparator());

  /**
   * These flags decide which column groups rebuildSheet creates and which width entries
   * ProjectColumnWidths skips. buildLayout sets them all to true, and activate may overwrite them
   * from stored settings.
   */
  private boolean showWorkTime;
  private boolean showDayInOffice;
  private boolean showPausch;
  /**
   * When true, each day with more than one assignment is followed by one row per assignment; only
   * focusDayExpanded and focusDayCollapsed change it.
   */
  private boolean assignmentsExpanded = false;
  private final ProjectColumnWidths columnWidths;
  /**
   * Created on first use in getHeaderCreator.
   */
  private Explorer.HeaderCreator headerCreator = null;

  /**
   * Handles the toolbar buttons and the key accelerators registered in {@link #buildLayout()}.
   */
  private ActionListener buttonListener = new ActionListener() {
    @Override
	public void actionPerformed(ActionEvent event) {
      // A toggle only updates its flag and rebuilds all columns; the day and assignment data stay
      // untouched.
      if (event.getSource().equals(dayInOfficeToggle)) {
        showDayInOffice = dayInOfficeToggle.isSelected();
        rebuildSheet();
      } else if (event.getSource().equals(workTimeToggle)) {
        showWorkTime = workTimeToggle.isSelected();
        rebuildSheet();
      } else if (event.getSource().equals(travelToggle)) {
        showPausch = travelToggle.isSelected();
        rebuildSheet();
      } else if (event.getSource().equals(addRowButton)) {
        insertRow();
      } else if (event.getSource().equals(deleteRowButton)) {
        // Delete acts on the current cell of the main table; without a current cell nothing
        // happens.
        sheetTable
          .getSheetTable1()
          .getCurrentCell()
          .ifPresent(
            currentCell -> {
              // Column 0 of every row holds a ProjectCellFormula whose rowOffset is the index of
              // the day row, so the current row's assignment position follows from it.
              Cell cell = sheet.getCell(currentCell.getRow(), 0);
              ProjectCellFormula formula = ((ProjectCellFormula) cell.getFormula());

              int setCurrentRowToIndex = currentCell.getRow();
              final int currentColumnIndex = currentCell.getColumn();

              if (formula.container.getProjectAssignmentSize() == 2) {
                // only one assignment remains, so the focus goes back to the day row
                setCurrentRowToIndex = formula.rowOffset;

              } else if (formula.assignmentIndex(cell) == formula.container.getProjectAssignmentSize()) {
                // Deleting the last assignment row moves the focus one row up, because that row is
                // gone after the rebuild; for example, with the day row at 10 and three
                // assignments, the cursor moves from row 13 to row 12.
                setCurrentRowToIndex--;
              }

                 // On a day row the index passed is -1, which removeAssignment ignores. Otherwise
                 // the removal fires "time_rowList" and the sheet is rebuilt before the next line
                 // sets the focus, so the target index refers to the new rows.
                 removeAssignment(
                      formula.container,
                      formula.assignmentIndex(cell)
                              - 1); // assignment rows start one row below the day row
                 sheetTable.getSheetTable1().setCurrentCell(setCurrentRowToIndex, currentColumnIndex);

            });
      } else if (event.getSource().equals(expandAllButton)) {
        expandAssignments();
      } else if (event.getSource().equals(collapseAllButton)) {
        collapseAssignments();
      } else {
        // Key accelerators registered in buildLayout arrive here and are told apart by action
        // command; an unmatched non-null command is ignored.
        String actionCommand = event.getActionCommand();

        if (actionCommand == null) {
          throw new IllegalStateException("Unknown ActionCommand " + event.getActionCommand());
        } else if (actionCommand.equals("insertRow")) {
          insertRow();
        } else if (actionCommand.equals("collapseAllRows")) {
          collapseAssignments();
        } else if (actionCommand.equals("expandAllRows")) {
          expandAssignments();
        }
      }
    }
  };

  private final LNTableSelectionListener selectionListener =
      new LNTableSelectionListener() {
		// Runs before the selection moves, so the project model already reflects the newly focused
		// cell when the change completes.
		public void selectionWillChange(LNTableSelectionEvent event) {
          syncSelectedProject(event.getNewSelection());
        }

		public void selectionChanged(LNTableSelectionEvent event) {}
      };


  /**
   * Every formula's setValue, addAssignment and removeAssignment fire "time_rowList"; this
   * listener turns each of them into a full rebuild while the section is active.
   */
  private final PropertyChangeListener containerChangeListener =
          event -> rebuildSheet();

  /**
   * buildLayout runs first; the width controller then wraps the array returned by getWidths and
   * keeps indexing into that same array when the user changes widths.
   */
  protected AbstractTimeReportDPSection() {
    buildLayout();
    this.columnWidths = new ProjectColumnWidths(getWidths());
  }

  public Class getDPSectionModelClass() {
    return TimeReportDPSectionModel.class;
  }

  @Override
  public void initDPSection() {
    // Binds the header labels to the model's user and month. setupSheet must run once before the
    // first rebuild, because rebuildSheet relies on the editors it installs and on the sum row it
    // adds.
    userLabel.setModelAndKey(model, "time_user");
    monthLabel.setModelAndKey(model, "time_month");

    setupSheet();
    rebuildSheet();
  }

  @Override
  @NotNull
  public Data getTitle() {
    return UIText.DE("Zeiterfassung");
  }

  @Override
  public void setUsableComponents(boolean usable) {
    formPanel.setUsable(usable);
  }

  @Override
  public boolean shouldSetUsable(Usable usable, boolean usableParentIsUsable) {
    /*
     * The sheet table and the add/delete buttons are only switched when they are to become usable.
     */
    return (usable != sheetTable && usable != addRowButton && usable != deleteRowButton)
        || usableParentIsUsable;
  }

  @Override
  public void activate() {
    // Paired with the removal in deactivate, so edits rebuild this sheet only while the section is
    // shown.
    model
        .getPropertyChangeFacade()
        .addPropertyChangeListener("time_rowList", containerChangeListener);
    // Refreshed on every activation; ProjectCellFormula checks day-row project choices against the
    // same "openProjects" list.
    projectListModel.setItemList((List) model.get("openProjects"));

    Map sectionProperties =
        context.getAppFrameViewConfig().getSectionProperties(SECTION_PROPERTIES_KEY);

    // Without stored settings the flags and toggles keep their current state, which buildLayout
    // starts as all on.
    if (sectionProperties != null) {
      showDayInOffice = (boolean) sectionProperties.get(SHOW_DAY_IN_OFFICE_KEY);
      showPausch = (boolean) sectionProperties.get(SHOW_PAUSCH_KEY);
      showWorkTime = (boolean) sectionProperties.get(SHOW_WORK_TIME_KEY);

      dayInOfficeToggle.setSelected(showDayInOffice);
      travelToggle.setSelected(showPausch);
      workTimeToggle.setSelected(showWorkTime);

      // Rebuilds so the columns match the restored flags.
      rebuildSheet();
    }

    // Aligns the project model with the current selection, since the open-project list was just
    // replaced.
    syncSelectedProject(sheetTable.getSheetTable1().getSelectionModel().getSelection());
  }

  @Override
  public void deactivate() {
    model
        .getPropertyChangeFacade()
        .removePropertyChangeListener("time_rowList", containerChangeListener);
    // Saves the three flags under the section key so the next activate can restore them.
    AppFrameViewConfig appFrameViewConfig = context.getAppFrameViewConfig();
    Map<String, Boolean> map = new HashMap<>();
    map.put(SHOW_DAY_IN_OFFICE_KEY, showDayInOffice);
    map.put(SHOW_PAUSCH_KEY, showPausch);
    map.put(SHOW_WORK_TIME_KEY, showWorkTime);
    appFrameViewConfig.setSectionProperties(SECTION_PROPERTIES_KEY, map);
  }

  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[] {
      new TaskableDetailPanelTitleComponent(context, () -> model),
      new ChangeEventDetailPanelTitleComponent(context)
    };
  }

  /**
   * Called once from the constructor. It sets up the toolbar, header, sheet table and key
   * accelerators before any model is attached, and it starts all three column groups visible with
   * their toggles selected to match.
   */
  private void buildLayout() {
    // Non-focusable buttons do not take keyboard focus when clicked, so focus stays in the table
    // whose current cell insert and delete use.
    addRowButton.setFocusable(false);
    deleteRowButton.setFocusable(false);
    expandAllButton.setFocusable(false);
    collapseAllButton.setFocusable(false);
    // the toolbar components are placed side by side within the toolbarPanel
    HorizontalFormFlowLayout toolbarLayout = HorizontalFormFlowLayout.createEmbeddedDefault(toolbarPanel);
    toolbarLayout.addColumn(workTimeToggle);
    toolbarLayout.addColumn(dayInOfficeToggle);
    toolbarLayout.addColumn(travelToggle);
    toolbarLayout.addColumn(addRowButton);
    toolbarLayout.addColumn(deleteRowButton);
    toolbarLayout.addColumn(expandAllButton);
    toolbarLayout.addColumn(collapseAllButton);

    FormLayout headerLayout = FormLayout.createEmbeddedDefault(headerPanel);
    headerLayout.add(0, 0, employeeCaptionLabel);
    headerLayout.add(1, 0, userLabel);
    headerLayout.add(2, 0, monthCaptionLabel);
    headerLayout.add(3, 0, monthLabel);
    headerLayout.add(4, 0, toolbarPanel, FormAlignment.EAST);
    // The toolbar column takes any spare width, so the buttons sit at the east edge of the header.
    headerLayout.addColumnToFillIfSpaceAvailable(4);

    showDayInOffice = true;
    showPausch = true;
    showWorkTime = true;

    dayInOfficeToggle.setSelected(true);
    travelToggle.setSelected(true);
    workTimeToggle.setSelected(true);

    // All seven controls share buttonListener, which tells them apart by event source.
    addRowButton.addActionListener(buttonListener);
    deleteRowButton.addActionListener(buttonListener);
    workTimeToggle.addActionListener(buttonListener);
    dayInOfficeToggle.addActionListener(buttonListener);
    travelToggle.addActionListener(buttonListener);
    expandAllButton.addActionListener(buttonListener);
    collapseAllButton.addActionListener(buttonListener);

    sheetTable.getSheetTable1().getSelectionModel().addSelectionListener(selectionListener);

    formPanel.add(0, 0, headerPanel, FormAlignment.HORIZONTAL_FILL);
    formPanel.add(0, 1, sheetTable, FormAlignment.BOTH_FILL);
    formPanel.addColToFillIfSpaceAvailable(sheetTable);
    formPanel.addRowToFillIfSpaceAvailable(sheetTable);
    formPanel.setRowToCrunchIfNecessary(sheetTable, 100);

    VerticalFormFlowLayout.createEmbeddedDefault(this)
        .addFillableRow(formPanel);

    // Accelerators reach buttonListener with no matching source and are handled by action command;
    // expand and collapse each get two strokes.
    LNKeyStrokeManager.addKeyAccelerator(
        this, LNKeyStroke.INSERT, "insertRow", buttonListener);

    LNKeyStrokeManager.addKeyAccelerator(
            this, LNKeyStroke.EXPAND_ALL, "expandAllRows", buttonListener);
    LNKeyStrokeManager.addKeyAccelerator(
            this, LNKeyStroke.EXPAND_ALL_NUM, "expandAllRows", buttonListener);

    LNKeyStrokeManager.addKeyAccelerator(
            this, LNKeyStroke.COLLAPSE_ALL, "collapseAllRows", buttonListener);
    LNKeyStrokeManager.addKeyAccelerator(
            this, LNKeyStroke.COLLAPSE_ALL_NUM, "collapseAllRows", buttonListener);


    // Tooltips show the key strokes for the buttons that have accelerators.
    addRowButton.setToolTipText(LNKeyStroke.getInsertText());
    expandAllButton.setToolTipText(LNKeyStroke.getExpandAllText());
    collapseAllButton.setToolTipText(LNKeyStroke.getCollapseAllText());
  }

  private void setupSheet() {
    sheetTable.setSelectionPolicy(0, 3);

    sheetTable.setColumnWidthController(columnWidths);

    // Adds the row-label column that rebuildSheet fills with a DayLabelValue for every row.
    sheet.addRowLabels();

    // One ListSelectionField over the sorted open-project model edits every project cell; it sits
    // in projectFormat and reaches each row through the per-row clones.
    ListSelectionField projectField = new ListSelectionField();
    projectField.setModel(sortedProjectModel);

    projectField.setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
            "selectionFieldPopupSizeProject", projectField.getUIScaleContext()));

    // Entries with null or empty text are drawn as three spaces, so they still occupy a visible
    // line in the popup.
    projectField.setRenderer(
            new DefaultListCellRenderer() {
              @Override
			public Component getListCellRendererComponent(
                      JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(
                    list,
                    value != null && value.toString().length() != 0
                        ? value
                        : "   ",
                    index,
                    isSelected,
                    cellHasFocus);
              }
            });

    projectFormat.setCellEditor(projectField);

    // One checkbox is both editor and renderer for the day-in-office cells, which use the clones
    // of pauschFormat.
    LNCheckBox pauschBox = new LNCheckBox();
    pauschFormat.setCellEditor(pauschBox);
    pauschFormat.setCellRenderer(pauschBox.getCellRenderer());

    // The subclass fills pauschCellFormats here, before any row format clones them.
    initDefaultPauschColumnCellFormats(pauschCellFormats);

    // A single TimeOfDayField edits the start, stop and break cells and is also put into the total
    // column's template; DayRowFormats and AssignmentRowFormats remove it wherever a value is
    // computed.
    TimeOfDayField timeField = new TimeOfDayField(false);
    timeOfDayFormat.setCellEditor(timeField);
    numberFormat.setCellEditor(
        new FormattedNumberField()
    );
    textFormat.setCellEditor(
        new StringField()
    );
    timeOfDayRightFormat.setCellEditor(timeField);

    sumFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);

    // The sum sheet gets its only row here, labelled "Summe"; rebuildSheet recreates only its
    // columns and always addresses row 0.
    sumSheet.addRow();
    sumSheet.addRowLabels().getLabelCell(0).setValue(UIText.DE("Summe"));
    sumSheet.getRowLabels(0).setFormat(sumLabelFormat);
  }

  // Rebuilds all columns and rows of the table and of the sum row
  private void rebuildSheet() {
    // Rows, columns, formulas and formats are all recreated, so no cell survives a rebuild and any
    // row index held across one refers to the new layout.
    sheet.removeAllRows();
    sheet.removeAllColumns();
    sheet.removeAllColumnLabels();

    sumSheet.removeAllColumns();

    // Two header rows: group captions in the first, sub-captions in the second, where a group
    // caption spans its columns.
    ColumnLabels columnLabels = sheet.addColumnLabels();
    columnLabels.setFormat(headerFormat);

    ColumnLabels subColumnLabels = sheet.addColumnLabels();
    subColumnLabels.setFormat(headerFormat);

    // Column order is project, four work-time columns, day in office, the subclass's lump-sum
    // columns, company car km, private car km, description. Each flag drops its group, and every
    // sheet column gets a sum-sheet column at the same index.
    Column column = sheet.addColumn();
    column.setCellType(new LNTableCellType("ProjectCellType"));
    column.setFormat(projectFormat);
    columnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Projekt"));

    // Sum columns without a formula only receive the bold sum format and stay empty.
    column = sumSheet.addColumn();
    sumSheet.getRow(0).getCell(column.getColumnIndex()).setFormat(sumFormat);

    if (showWorkTime) {
      column = sheet.addColumn();
      column.setCellType(new LNTableCellType("StartTimeCellType"));
      columnLabels.getLabelCell(column.getColumnIndex()).setSpanning(4);
      columnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Arbeitszeit"));
      subColumnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Start"));

      column = sumSheet.addColumn();
      sumSheet.getRow(0).getCell(column.getColumnIndex()).setFormat(sumFormat);

      column = sheet.addColumn();
      column.setCellType(new LNTableCellType("StopTimeCellType"));
      subColumnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Ende"));

      column = sumSheet.addColumn();
      sumSheet.getRow(0).getCell(column.getColumnIndex()).setFormat(sumFormat);

      column = sheet.addColumn();
      column.setCellType(new LNTableCellType("BreakTimeCellType"));
      subColumnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Pause"));

      column = sumSheet.addColumn();
      sumSheet.getRow(0).getCell(column.getColumnIndex()).setFormat(sumFormat);

      column = sheet.addColumn();
      column.setCellType(new LNTableCellType("TotalTimeCellTye"));
      subColumnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Gesamt"));

      // The total-time sum column shows the month total of net working time.
      column = sumSheet.addColumn();
      column.setFormula(new TotalTimeSumFormula());
    }

    if (showDayInOffice) {
      column = sheet.addColumn();
      column.setCellType(new LNTableCellType("DayInOfficeCellType"));
      columnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Tag im Büro"));

      column = sumSheet.addColumn();
      // The day-in-office sum column counts the flagged days.
      column.setFormula(new DayInOfficeSumFormula());
    }

    if (showPausch) {
      // The subclass adds its lump-sum columns and header captions here, so they come before the
      // two km columns.
      updateSheetWithPauschColumn(subColumnLabels, columnLabels);

      column = sheet.addColumn();
      column.setCellType(new LNTableCellType("CompanyCarCellType"));
      columnLabels.getLabelCell(column.getColumnIndex()).setSpanning(2);
      columnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("gefahrene km"));
      subColumnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Dienstwagen"));

      column = sumSheet.addColumn();
      column.setFormula(new CompanyCarSumFormula());

      column = sheet.addColumn();
      column.setCellType(new LNTableCellType("PrivateCarCellType"));
      subColumnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Privatwagen"));

      column = sumSheet.addColumn();
      column.setFormula(new PrivateCarSumFormula());
    }

    column = sheet.addColumn();
    column.setCellType(new LNTableCellType("DescriptionCellType"));
    columnLabels.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Stichwort"));

    column = sumSheet.addColumn();
    sumSheet.getRow(0).getCell(column.getColumnIndex()).setFormat(sumFormat);

    // The reported month; each day's date is derived from its first day.
    Month month = (Month) model.get("time_month");

    // One day row per container, in list order.
    for (TimeReportRowContainer container : getContainerList()) {

      Row row = sheet.addRow();

      // the day of this row within the reported month
      Date day =
          (Date) LisaTimeUtil.toDate(month.getFirstDay())
              .add(Days.valueOf(container.getDayInMonth()));
      // Weekday value of the day; the row format classes use it to choose shading and borders.
      int dayOfWeek = day.getGregorianDayInWeek();

      // The label stores the Date itself; dayOf and the focus methods read it back to map a row to
      // its day.
      LabelCell labelCell = sheet.getRowLabels(0).getLabelCell(row.getRowIndex());
      labelCell.setValue(new DayLabelValue(day, true));

      // Index of this day row. Every formula of the day and of its assignment rows receives it as
      // rowOffset and computes its assignment position as cell row minus this index.
      int rowIndex = row.getRowIndex();
      int cellIndex = 0;

      // This is the table of formats valid for a day
      DayRowFormats dayRowFormats = new DayRowFormats(dayOfWeek, day, container);
      labelCell.setFormat(dayRowFormats.labelFormat);
      
      row.getCell(cellIndex).setFormula(new ProjectCellFormula(container, rowIndex));
      row.getCell(cellIndex).setFormat(dayRowFormats.projectFormat);
      cellIndex++;

      // All four work-time cells use the same formula class, which tells start, stop, break and
      // total apart by column; this relies on these columns directly following the project column.
      if (showWorkTime) {
        row.getCell(cellIndex).setFormula(new TimeCellFormula(container, rowIndex));
        row.getCell(cellIndex).setFormat(dayRowFormats.timeFormat);
        cellIndex++;
        row.getCell(cellIndex).setFormula(new TimeCellFormula(container, rowIndex));
        row.getCell(cellIndex).setFormat(dayRowFormats.timeFormat);
        cellIndex++;
        row.getCell(cellIndex).setFormula(new TimeCellFormula(container, rowIndex));
        row.getCell(cellIndex).setFormat(dayRowFormats.timeFormat);
        cellIndex++;
        row.getCell(cellIndex).setFormula(new TimeCellFormula(container, rowIndex));
        row.getCell(cellIndex).setFormat(dayRowFormats.timeOfDayFormat);
        // The sum cell's format is set again for each day and ends up with the last day's clone;
        // all these clones differ from the template only in alignment.
        sumSheet.getRow(0).getCell(cellIndex).setFormat(dayRowFormats.sumFormat);
        cellIndex++;
      }

      if (showDayInOffice) {
        row.getCell(cellIndex).setFormula(new DayInOfficeCellFormula(container, rowIndex));
        row.getCell(cellIndex).setFormat(dayRowFormats.pauschFormat);
        sumSheet.getRow(0).getCell(cellIndex).setFormat(dayRowFormats.dailySumFormat);
        cellIndex++;
      }

      if (showPausch) {
        // The subclass fills its lump-sum cells from cellIndex onward and returns the next free
        // index.
        cellIndex = updateRowWithPauschColumn(row, container, rowIndex, cellIndex, dayRowFormats);

        row.getCell(cellIndex).setFormula(new KmCompanyCarCellFormula(container, rowIndex));
        row.getCell(cellIndex).setFormat(dayRowFormats.numberFormat);
        sumSheet.getRow(0).getCell(cellIndex).setFormat(dayRowFormats.rowSumFormat);
        cellIndex++;

        row.getCell(cellIndex).setFormula(new KmPrivateCarCellFormula(container, rowIndex));
        row.getCell(cellIndex).setFormat(dayRowFormats.numberFormat);
        sumSheet.getRow(0).getCell(cellIndex).setFormat(dayRowFormats.rowSumFormat);
        cellIndex++;
      }

      // Description is the last column, so cellIndex is not advanced afterward.
      row.getCell(cellIndex).setFormula(new DescriptionCellFormula(container, rowIndex));
      row.getCell(cellIndex).setFormat(dayRowFormats.textFormat);

      // If there are multiple assignments AND the user has expanded the view, all assignments are
      // displayed.
      if (container.getProjectAssignmentSize() > 1 && assignmentsExpanded) {

        // Go through the entire project assignment list, starting from 0
        for (int i = 0; i < container.getProjectAssignmentSize(); i++) {

          // Formats are built per assignment position, so the first and last rows of the block get
          // their own borders.
          AssignmentRowFormats assignmentRowFormats =
              new AssignmentRowFormats(dayOfWeek, day, container, i);
          // Build a new line
          row = sheet.addRow();
          // Assignment rows carry the day's date without text, so lookups by day still work, and
          // the first match for a day is always its day row.
          labelCell = sheet.getRowLabels(0).getLabelCell(row.getRowIndex());
          labelCell.setValue(new DayLabelValue(day, false));

          // The cell number to be filled
          cellIndex = 0;

          labelCell.setFormat(assignmentRowFormats.labelFormat);

          // Formulas receive the day row index, so for assignment i the formula sees cell row
          // minus day row, that is i + 1, and reads assignment i; with the day row at 10, row 12
          // maps to assignment 1.
          row.getCell(cellIndex).setFormula(new ProjectCellFormula(container, rowIndex));
          row.getCell(cellIndex).setFormat(assignmentRowFormats.projectFormat);
          cellIndex++;

          if (showWorkTime) {
            row.getCell(cellIndex).setFormula(new TimeCellFormula(container, rowIndex));
            row.getCell(cellIndex).setFormat(assignmentRowFormats.timeFormat);
            cellIndex++;
            row.getCell(cellIndex).setFormula(new TimeCellFormula(container, rowIndex));
            row.getCell(cellIndex).setFormat(assignmentRowFormats.timeFormat);
            cellIndex++;
            row.getCell(cellIndex).setFormula(new TimeCellFormula(container, rowIndex));
            row.getCell(cellIndex).setFormat(assignmentRowFormats.timeFormat);
            cellIndex++;
            row.getCell(cellIndex).setFormula(new TimeCellFormula(container, rowIndex));
            row.getCell(cellIndex).setFormat(assignmentRowFormats.timeOfDayFormat);
            cellIndex++;
          }

          // The day-in-office cell of an assignment row gets a format but no formula, since the
          // flag belongs to the day.
          if (showDayInOffice) {
            row.getCell(cellIndex).setFormat(assignmentRowFormats.pauschFormat);
            cellIndex++;
          }

          if (showPausch) {

            cellIndex = updateRowWithPauschColumnForAssignments(row, container, rowIndex, cellIndex, assignmentRowFormats);

            row.getCell(cellIndex).setFormula(new KmCompanyCarCellFormula(container, rowIndex));
            row.getCell(cellIndex).setFormat(assignmentRowFormats.numberFormat);
            cellIndex++;

            row.getCell(cellIndex).setFormula(new KmPrivateCarCellFormula(container, rowIndex));
            row.getCell(cellIndex).setFormat(assignmentRowFormats.numberFormat);
            cellIndex++;
          }

          row.getCell(cellIndex).setFormula(new DescriptionCellFormula(container, rowIndex));
          row.getCell(cellIndex).setFormat(assignmentRowFormats.textFormat);
        }
      }
    }

    // Both sheets are notified only once all rows and columns are in place.
    sheet.fireSheetChanged();
    sumSheet.fireSheetChanged();

  }

  /**
   * Adds the lump-sum columns and their captions; called during a rebuild only when the travel
   * toggle is on.
   */
  protected abstract void updateSheetWithPauschColumn(
      ColumnLabels subColumnLabels, ColumnLabels columnLabels);

  /**
   * Fills the lump-sum cells of a day row from cellIndex onward and returns the index after them.
   */
  protected abstract int updateRowWithPauschColumn(
      Row row, TimeReportRowContainer container, int rowIndex, int cellIndex, DayRowFormats dayRowFormats);

  /**
   * Same as updateRowWithPauschColumn for an assignment row, using its position-specific formats.
   */
  protected abstract int updateRowWithPauschColumnForAssignments(
      Row assignmentRow,
      TimeReportRowContainer container,
      int rowIndex,
      int cellIndex,
      AssignmentRowFormats assignmentRowFormats);

  /**
   * Widths for the full layout: seven fixed entries plus one per column under the travel toggle.
   * ProjectColumnWidths maps visible columns onto this array.
   */
  protected abstract int[] getWidths();

  protected abstract void initDefaultPauschColumnCellFormats(List<LNCellFormat> list);

  /**
   * Supplies the travel time handler for each assignment created in addAssignment.
   */
  protected abstract TravelTimeHandlerContainer getNewTravelTimeHandlerContainer();

  /**
   * The day containers that the sheet shows and the sum formulas total; the cast is unchecked.
   */
  protected List<TimeReportRowContainer> getContainerList() {
    return (List) model.get("time_rowList");
  }

  /**
   * Inserts a fresh assignment at the given position in the day's list and fires "time_rowList",
   * which rebuilds the sheet.
   */
  private void addAssignment(TimeReportRowContainer container, int relativIndex) {
    container.addProjectAssignment(
        relativIndex,
        TimeReportProjectAssignmentContainer.createNewContainer(
            getNewTravelTimeHandlerContainer()));

    model.firePropertyChange("time_rowList");
  }

  /**
   * Out-of-range indices, including -1 from a day row, leave the day unchanged and fire nothing.
   */
  private void removeAssignment(final TimeReportRowContainer container, final int relativeIndex) {
    if (relativeIndex < 0 || relativeIndex >= container.getProjectAssignmentSize()) {
      return;
    }
    container.removeProjectAssignment(container.getProjectAssignment(relativeIndex));
    // Index -1 with NIL names no edited assignment, so distributeTimes only rebalances the
    // remaining assignments after the removal.
    distributeTimes(container, -1, TimeOfDay.NIL);
    model.firePropertyChange("time_rowList");
  }

  /**
   * Keeps a day's assignment times consistent with its net working time: the user sets every
   * assignment except the last, and the last always gets what remains. relativeIndex names the
   * edited assignment and time its new value, or relativeIndex is -1 when only rebalancing.
   */
  private void distributeTimes(
      TimeReportRowContainer container, int relativeIndex, TimeOfDay time) {
    // Net time in seconds is stop minus start minus break.
    long start = TimeUtil.getTotalSeconds(container.getStartTime());
    long duration = TimeUtil.getTotalSeconds(container.getStopTime()) - start;

    duration -= TimeUtil.getTotalSeconds(container.getBreakTime());

    // A negative result is read as a shift across midnight: start 22:00, stop 06:00 and no break
    // gives -16 h, plus 24 h is 8 h.
    if (duration < 0) {
      duration += 24 * 60 * 60;
    }

    // Whatever is still negative is clamped to zero.
    if (duration < 0) {
      duration = 0;
    }

    // Sums every assignment except the last, using the new value in place of the edited one.
    int containerSize = container.getProjectAssignmentSize();
    long totalTime = 0;
    for (int i = 0; i < containerSize - 1; i++) {
      if (i != relativeIndex) {
        totalTime += TimeUtil.getTotalSeconds(container.getProjectAssignment(i).getTimeOfDay());
      } else {
        totalTime += TimeUtil.getTotalSeconds(time);
      }
    }

    // Example: 08:00 to 17:00 with a 1 h break gives 8 h. With three assignments, setting the
    // first to 3 h while the second holds 2 h totals 5 h, so the first becomes 3 h and the last
    // gets 3 h.
    if (totalTime <= duration) {
      if (relativeIndex >= 0) {
        // A cleared entry is stored as zero rather than NIL, so it still counts in later sums.
        if (!time.isNIL()) {
          container.getProjectAssignment(relativeIndex).setTimeOfDay(time);
        } else {
          container.getProjectAssignment(relativeIndex).setTimeOfDay(TimeOfDay.ZERO);
        }
      }

      long difference = duration - totalTime;

      // While the day has no stop time and nothing is left over, the last assignment shows no time
      // instead of zero.
      if (difference <= 0 && container.getStopTime().isNIL()) {
        container.getProjectAssignment(containerSize - 1).setTimeOfDay(TimeOfDay.NIL);
      } else {
        container
            .getProjectAssignment(containerSize - 1)
            .setTimeOfDay(TimeUtil.getTimeOfDayByTotalSeconds(difference));
      }
    } else {
      // An edit that would exceed the day's net time is refused with a message and changes
      // nothing; with the figures above, setting the first to 7 h totals 9 h and is refused.
      if (relativeIndex >= 0) {
        LNOptionPane.showInformationMessage(
            this,
            UIText.DE("Projektarbeitszeiten eingeben"),
            UIText.DE("Die Summe der Projektarbeitszeiten übersteigt die Anzahl der Gesamtstunden."));

      } else {
        // When rebalancing, assignments are trimmed in list order: each keeps its time up to what
        // is left of the day. For example, 8 h over 5 h, 4 h and 2 h gives 5 h, 3 h and 0 h.
        long remainingDuration = duration;
        for (int i = 0; i < containerSize; i++) {
          long currentTaskDuration =
              Math.min(
                  remainingDuration, TimeUtil.getTotalSeconds(container.getProjectAssignment(i).getTimeOfDay()));

          container
              .getProjectAssignment(i)
              .setTimeOfDay(TimeUtil.getTimeOfDayByTotalSeconds(currentTaskDuration));
          remainingDuration -= currentTaskDuration;
        }
      }
    }
  }

  /**
   * Switches to the expanded view, rebuilds, and places the current cell on the given day's row in
   * the given column, or on the next traversable column to its right.
   */
  private void focusDayExpanded(@NotNull Date date, int columnIndex) {
    assignmentsExpanded = true;

    rebuildSheet();

    // With no date (there was no current cell) only the rebuild happens.
    if (date.isNIL()) {
      return;
    }

    int rowIndex = 0;

    // Rows are matched by day of month, which is enough because every row lies in the reported
    // month; the first match is the day row, and row 0 is used when nothing matches.
    for (int indexRow = 0; indexRow < sheet.getRowCount(); indexRow++) {
      Object value = sheet.getRowLabels(0).getLabelCell(indexRow).getValue();
      Date currentDate = ((DayLabelValue) value).getDay();
      if (currentDate.getDay() == date.getDay()) {
        rowIndex = indexRow;
        break;
      }
    }

    if (sheetTable
        .getSheetTable1()
        .getComposedCellFormat(rowIndex, columnIndex)
        .isTraversable()) {
      sheetTable.getSheetTable1().setCurrentCell(rowIndex, columnIndex);
    } else {
      // Steps right one column at a time until a traversable cell is found, setting the current
      // cell at each step.
      while (!sheetTable
          .getSheetTable1()
          .getComposedCellFormat(rowIndex, columnIndex)
          .isTraversable()) {
        columnIndex++;
        sheetTable.getSheetTable1().setCurrentCell(rowIndex, columnIndex);
      }
    }
  }

  /**
   * Same steps as focusDayExpanded, but clears the expanded flag first.
   */
  private void focusDayCollapsed(@NotNull Date date, int columnIndex) {
    assignmentsExpanded = false;

    rebuildSheet();

    if (date.isNIL()) {
      return;
    }

    int rowIndex = 0;

    for (int indexRow = 0; indexRow < sheet.getRowCount(); indexRow++) {
      Date currentDate = ((DayLabelValue) sheet.getRowLabels(0).getLabelCell(indexRow).getValue()).getDay();
      if (currentDate.getDay() == date.getDay()) {
        rowIndex = indexRow;
        break;
      }
    }

    if (sheetTable
        .getSheetTable1()
        .getComposedCellFormat(rowIndex, columnIndex)
        .isTraversable()) {
      sheetTable.getSheetTable1().setCurrentCell(rowIndex, columnIndex);
    } else {
      while (!sheetTable
          .getSheetTable1()
          .getComposedCellFormat(rowIndex, columnIndex)
          .isTraversable()) {
        columnIndex++;
        sheetTable.getSheetTable1().setCurrentCell(rowIndex, columnIndex);
      }
    }
  }

  /**
   * Does nothing when already collapsed; otherwise keeps the cursor on the same day and column
   * after the rebuild.
   */
  private void collapseAssignments() {
    if (!assignmentsExpanded) {
      return;
    }

    sheetTable
        .getSheetTable1()
        .getCurrentCell()
        .ifPresentOrElse(
            currentCell -> focusDayCollapsed(dayOf(currentCell), currentCell.getColumn()),
            () -> focusDayCollapsed(Date.NIL, -1));
  }

  /**
   * Does nothing when already expanded; otherwise keeps the cursor on the same day and column
   * after the rebuild.
   */
  private void expandAssignments() {
    if (assignmentsExpanded) {
      return;
    }

    sheetTable
        .getSheetTable1()
        .getCurrentCell()
        .ifPresentOrElse(
            currentCell -> focusDayExpanded(dayOf(currentCell), currentCell.getColumn()),
            () -> focusDayExpanded(Date.NIL, -1));
  }

  /**
   * Adds an empty assignment after the current row's assignment and moves the cursor onto it,
   * expanding first if needed. Nothing happens without a current cell or while the form is not
   * usable.
   */
  private void insertRow() {
    if (sheetTable.getSheetTable1().getCurrentCell().isEmpty() || !formPanel.isUsable()) {
      return;
    }

    LNTableCell currentCell = sheetTable.getSheetTable1().getCurrentCell().get();
    Date date = dayOf(currentCell);
    Cell cell = sheet.getCell(currentCell.getRow(), 0);
    ProjectCellFormula formula = ((ProjectCellFormula) cell.getFormula());
    int assignmentIndex = formula.assignmentIndex(cell);
    int rowOffset = formula.rowOffset;

    // A day with one assignment has no assignment rows, so the position is bumped to append after
    // that assignment: from the day row, index 0 becomes 1.
    if (formula.container.getProjectAssignmentSize() == 1) {
      assignmentIndex++;
    }

    // This rebuilds the sheet. Day rows above the current one keep their indices, so rowOffset
    // stays valid when the view was already expanded.
    addAssignment(formula.container, assignmentIndex);
    // In the collapsed view the day row's index changes once expanded, so it is read again from
    // the project formula of the row the focus landed on.
    if (!assignmentsExpanded) {
      focusDayExpanded(date, 0);

      Optional<LNTableCell> focusedCell = sheetTable.getSheetTable1().getCurrentCell();
      if (focusedCell.isPresent()) {
        rowOffset = ((ProjectCellFormula) sheet.getCell(focusedCell.get().getRow(), 0).getFormula()).rowOffset;
      }

    }

    // The new assignment sits one row below its predecessor. With the day row at 10 and the cursor
    // on the first assignment (row 11, index 1), the new one is inserted at 1 and the cursor goes
    // to row 12.
    sheetTable.getSheetTable1().setCurrentCell(rowOffset + assignmentIndex + 1, 0);
  }

  /**
   * Reads the date stored in the row's label; it works for day and assignment rows alike.
   */
  @NotNull
  private Date dayOf(@NotNull LNTableCell cell) {
    Object value = sheet.getRowLabels(0).getLabelCell(cell.getRow()).getValue();
    return ((DayLabelValue) value).getDay();
  }

  /**
   * Created on first request; the header shows employee and month.
   */
  public Explorer.HeaderCreator getHeaderCreator() {
    if (headerCreator == null) {
      headerCreator = new ReportHeaderCreator();
    }
    return headerCreator;
  }

  /**
   * Exports both sheets of the table under the section title.
   */
  @Override
  public ExcelExportObject getExcelExportObject() {
    return new DoubleSheetTableExcelExportTable(getTitle(), sheetTable);
  }

  /**
   * All print methods pass straight through to the sheet table.
   */
  @Override
  public Dimension getPrintSize() {
    return sheetTable.getPrintSize();
  }

  @Override
  public void preparePrinting() {
    sheetTable.preparePrinting();
  }

  @Override
  public void print(PrintContext context) {
    sheetTable.print(context);
  }

  @Override
  public int[] getPreferredVerticalPageBreaks() {
    return sheetTable.getPreferredVerticalPageBreaks();
  }

  @Override
  public int[] getPreferredHorizontalPageBreaks() {
    return sheetTable.getPreferredHorizontalPageBreaks();
  }

  @Override
  public int getHorizontalRepeatingWidth() {
    return sheetTable.getHorizontalRepeatingWidth();
  }

  @Override
  public int getVerticalRepeatingHeight() {
    return sheetTable.getVerticalRepeatingHeight();
  }

  /**
   * Clears the project model's selection, then selects the focused cell's value, whatever column
   * it is in, provided the cell lies within the sheet's current rows.
   */
  private void syncSelectedProject(LNTableSelection selection) {
    sortedProjectModel.setSelectedItem(null);
    if (selection == null) {
      return;
    }
    if (selection.getFocusedCell() == null) {
      return;
    }
    // A focused row past the last row, for example after a rebuild produced fewer rows, leaves the
    // selection cleared.
    if (sheet.getRowCount() <= selection.getFocusedCell().getRow()) return;

    sortedProjectModel.setSelectedItem(sheet.getCell(selection.getFocusedCell()).getValue());
  }

  /**
   * Row label value: day rows show the date with its day name, assignment rows show nothing, and
   * both keep the Date for row lookups.
   */
  private static class DayLabelValue {

    @NotNull private Date day;
    private boolean showDayText;

    private DayLabelValue(@NotNull Date date, boolean showDayText) {
      this.day = date;
      this.showDayText = showDayText;
    }

    @NotNull
    public Date getDay() {
      return day;
    }

    @Override
    public String toString() {
      return showDayText
          ? DisplayDataFormatContextManager.toDisplayString(
          UIText.textGlobal("%1 %2").param("%1", day).param("%2", day.getDayAsText()).build())
          : "";
    }
  }

  /**
   * Project column formula. rowOffset is the day row index, so assignmentIndex is 0 on the day row
   * and k on the k-th row below it, which shows assignment k-1.
   */
  private class ProjectCellFormula implements CellFormula {

    private TimeReportRowContainer container;
    private int rowOffset;

    public ProjectCellFormula(TimeReportRowContainer container, int rowOffset) {
      this.container = container;
      this.rowOffset = rowOffset;
    }

    @Override
	public Object getValue(Cell cell) {
      int index = assignmentIndex(cell);
      // The day row shows the number of projects when there are several, the single project when
      // there is one, and a fixed text when there are none.
      if (index == 0) {
        if (container.getProjectAssignmentSize() > 1) {
          return UIText.textDE("%1 Projekte").param("%1", container.getProjectAssignmentSize()).build();
        } else if (container.getProjectAssignmentSize() == 1) {
          return container.getProjectAssignment(0).getProject();
        } else {
          return UIText.DE("Kein Projekt");
        }
      } else {
        return container.getProjectAssignment(index - 1).getProject();
      }
    }

	public boolean setValue(Cell cell, Object value) {
      int index = assignmentIndex(cell);
      // The day row is read-only once there are several assignments; otherwise a choice must be
      // null or one of the model's open projects.
      if (index == 0) {
        if (container.getProjectAssignmentSize() > 1) {
          return false;
        } else {
          if (value != null
              && (!(value instanceof IdentifiableView)
                  || !isOpenProject((IdentifiableView) value))) {
            return false;
          } else {
            container.getProjectAssignment(0).setProject((IdentifiableView) value);
          }
        }
      } else {
        // Assignment rows accept any IdentifiableView or null, without the open-project check.
        TimeReportProjectAssignmentContainer timeReportProjectAssignmentContainer =
            container.getProjectAssignment(index - 1);

        if (value instanceof IdentifiableView || value == null) {
          timeReportProjectAssignmentContainer.setProject(((IdentifiableView) value));
        } else {
          return false;
        }
      }

      // Fired only after a change is accepted; refused values return false without a rebuild.
      model.firePropertyChange("time_rowList");
      return true;
    }

    private int assignmentIndex(Cell cell) {
      return cell.getRowIndex() - rowOffset;
    }

    private boolean isOpenProject(IdentifiableView p) {
      return ((List<IdentifiableView>) model.get("openProjects")).contains(p);
    }
  }

  /**
   * Work-time formula. columnIndex subtracts the project column, giving 0 start, 1 stop, 2 break
   * and 3 total.
   */
  private class TimeCellFormula implements CellFormula {

    private TimeReportRowContainer container;
    private int rowOffset;

    public TimeCellFormula(TimeReportRowContainer container, int rowOffset) {
      this.container = container;
      this.rowOffset = rowOffset;
    }

    @Override
	public Object getValue(Cell cell) {
      int assignmentIndex = assignmentIndex(cell);
      int columnIndex = columnIndex(cell);

      if (assignmentIndex == 0) {
        switch (columnIndex) {
          case 0:
            return new TimeOfDayFieldContent(container.getStartTime());
          case 1:
            return new TimeOfDayFieldContent(container.getStopTime());
          case 2:
            return new TimeOfDayFieldContent(container.getBreakTime());
          case 3:
            // Total is net time: 08:00 to 17:00 with a 0:45 break gives 8:15. A stop before the
            // start adds one day, so 22:00 to 06:00 with 0:30 gives 7:30; without start or stop
            // the total is empty.
            TimeOfDay duration;
            TimeOfDay start = container.getStartTime();
            TimeOfDay stop = container.getStopTime();
            TimeOfDay pause = container.getBreakTime();

            if (stop.isNIL() || start.isNIL()) {
              return new TimeOfDayFieldContent(TimeOfDay.NIL);
            }

            long startSec = TimeUtil.getTotalSeconds(start);
            long stopSec = TimeUtil.getTotalSeconds(stop);
            long pauseSec = TimeUtil.getTotalSeconds(pause);

            long durationSec = stopSec - startSec - pauseSec;

            if (durationSec < 0) {
              durationSec = stopSec + 86400 - startSec - pauseSec;
            }

            if (durationSec < 0) {
              duration = TimeOfDay.NIL;
            } else {
              duration = TimeUtil.getTimeOfDayByTotalSeconds(durationSec);
            }

            return new TimeOfDayFieldContent(duration);

          default:
            return new IllegalStateException("Wrong columnindex " + columnIndex);
        }
      } else {
        if (container.getProjectAssignmentSize() <= 1) {
          return "false";
        }
        // On assignment rows only the total column shows a value, the assignment's own time;
        // start, stop and break stay empty.
        switch (columnIndex) {
          case 3:
            return new TimeOfDayFieldContent(
                container.getProjectAssignment(assignmentIndex - 1).getTimeOfDay(), true);

          default:
            return null;
        }
      }
    }

	public boolean setValue(Cell cell, Object value) {
      int assignmentIndex = assignmentIndex(cell);
      int columnIndex = columnIndex(cell);
      // Any value that is neither a TimeOfDay nor a field content clears the time.
      TimeOfDay aktuell = TimeOfDay.NIL;
      if (value instanceof TimeOfDay) {
        aktuell = (TimeOfDay) value;
      } else if (value instanceof TimeOfDayFieldContent) {
        aktuell = (TimeOfDay) ((TimeOfDayFieldContent) value).getEditValue();
      }

      int containerSize = container.getProjectAssignmentSize();

      // Day row edits change start, stop or break; the total column has no editor in
      // DayRowFormats.
      if (assignmentIndex == 0) {
        switch (columnIndex) {
          case 0:
            container.setStartTime(aktuell);
            break;
          case 1:
            container.setStopTime(aktuell);
            break;
          case 2:
            container.setBreakTime(aktuell);
            break;
          default:
            Logger.fatal(Text.safeValueOf("Illegal Cell: " + cell));
        }
        // With one assignment, its time simply follows the day's net time: 08:00 to 16:30 with a
        // 0:30 break gives it 8:00. Without start or stop it is cleared.
        if (containerSize == 1
            && !container.getStopTime().isNIL()
            && !container.getStartTime().isNIL()) {
          long diffSec =
              TimeUtil.getTotalSeconds(container.getStopTime())
                  - TimeUtil.getTotalSeconds(container.getStartTime())
                  - TimeUtil.getTotalSeconds(container.getBreakTime());

          if (diffSec < 0) {
            diffSec += 24 * 60 * 60;
          }

          if (diffSec < 0) {
            container.getProjectAssignment(0).setTimeOfDay(TimeOfDay.NIL);
          } else {
            container
                .getProjectAssignment(0)
                .setTimeOfDay(TimeUtil.getTimeOfDayByTotalSeconds(diffSec));
          }
        } else if (containerSize == 1) {
          container.getProjectAssignment(0).setTimeOfDay(TimeOfDay.NIL);
        } else {
          // With several assignments, assignmentIndex 0 yields -1, so distributeTimes only
          // rebalances against the new day times.
          distributeTimes(container, assignmentIndex - 1, aktuell);
        }

      } else {
        // Assignment row edits go through distributeTimes, which may refuse them with a message.
        distributeTimes(container, assignmentIndex - 1, aktuell);
      }
      // Fired even when distributeTimes refused the value, so the sheet is rebuilt in every case.
      model.firePropertyChange("time_rowList");
      return true;
    }

    private int assignmentIndex(Cell cell) {
      return cell.getRowIndex() - rowOffset;
    }

    private int columnIndex(Cell cell) {
      return cell.getColumnIndex() - 1;
    }
  }

  private class DayInOfficeCellFormula implements CellFormula {

    private TimeReportRowContainer container;
    private int rowOffset;

    public DayInOfficeCellFormula(TimeReportRowContainer container, int rowOffset) {
      this.container = container;
      this.rowOffset = rowOffset;
    }

    @Override
	public Object getValue(Cell cell) {
      // The flag belongs to the day; only day rows get this formula.
      return container.isDayInOffice();
    }

	public boolean setValue(Cell cell, Object value) {
      if (assignmentIndex(cell) == 0) {
        // A null value reads as false.
        boolean newValue = value != null && (Boolean) value;
        container.setDayInOffice(newValue);
      } else {
        Logger.fatal(Text.safeValueOf("Illegal Cell: " + cell));
      }
      model.firePropertyChange("time_rowList");
      return true;
    }

    private int assignmentIndex(Cell cell) {
      return cell.getRowIndex() - rowOffset;
    }
  }

  private class DescriptionCellFormula implements CellFormula {

    private TimeReportRowContainer container;
    private int rowOffset;

    public DescriptionCellFormula(TimeReportRowContainer container, int rowOffset) {
      this.container = container;
      this.rowOffset = rowOffset;
    }

    @Override
	public Object getValue(Cell cell) {
      int assignmentIndex = assignmentIndex(cell);

      if (assignmentIndex == 0) {
        // A day with several assignments has its own text on the day row, and each assignment
        // keeps its own. A day with one assignment shows and edits that assignment's text on its
        // day row.
        return container.getProjectAssignmentSize() > 1
            ? container.getText()
            : container.getProjectAssignment(0).getText();
      } else {
        return container.getProjectAssignment(assignmentIndex(cell) - 1).getText();
      }
    }

	public boolean setValue(Cell cell, Object value) {
      if (assignmentIndex(cell) == 0) {
        if (container.getProjectAssignmentSize() > 1) {
          container.setText((String) value);
        } else {
          container.getProjectAssignment(0).setText((String) value);
        }
      } else {
        container.getProjectAssignment(assignmentIndex(cell) - 1).setText((String) value);
      }

      model.firePropertyChange("time_rowList");

      return true;
    }

    private int assignmentIndex(Cell cell) {
      return cell.getRowIndex() - rowOffset;
    }
  }

  private class TotalTimeSumFormula implements CellFormula {

    public TotalTimeSumFormula() {}

    @Override
	public Object getValue(Cell cell) {
      // Sums the net time of every day that has both start and stop, with the same midnight rule
      // as the total column; days whose result is not positive add nothing.
      List<TimeReportRowContainer> containerList = getContainerList();
      long sumSeconds = 0;

      for (TimeReportRowContainer container : containerList) {
        TimeOfDay start = container.getStartTime();
        TimeOfDay stop = container.getStopTime();

        if (!start.isNIL() && !stop.isNIL()) {
          long pauseSec = TimeUtil.getTotalSeconds(container.getBreakTime());
          long startSec = TimeUtil.getTotalSeconds(container.getStartTime());
          long stopSec = TimeUtil.getTotalSeconds(container.getStopTime());
          long secs = stopSec - startSec - pauseSec;

          if (secs < 0) {
            secs += 24 * 60 * 60;
          }

          if (secs > 0) {
            sumSeconds += secs;
          }
        }
      }

      // Formats as hours and two-digit minutes with at least two digits of hours: 7 h 5 min gives
      // "7" and ":05", then "07:05".
      Time sumTime = TimeUtil.getTimeByTotalSeconds(sumSeconds);
      String minutes = String.valueOf(sumTime.getMinutes());

      if (minutes.length() < 2) {
        minutes = ":0" + minutes;
      } else {
        minutes = ":" + minutes;
      }

      String hours = String.valueOf(sumTime.getHours()) + minutes;

      if (hours.length() < 5) {
        hours = "0" + hours;
      }

      return hours;
    }

	public boolean setValue(Cell cell, Object value) {
      return false;
    }
  }

  private class DayInOfficeSumFormula implements CellFormula {

    public DayInOfficeSumFormula() {}

    @Override
	public Object getValue(Cell cell) {
      // Counts the days whose day-in-office flag is set.
      List<TimeReportRowContainer> containerList = getContainerList();
      long sum = 0;

      for (TimeReportRowContainer container : containerList) {
        if (container.isDayInOffice()) {
          sum++;
        }
      }

      return new FormattedNumber(sum, 0, false);
    }

	public boolean setValue(Cell cell, Object value) {
      return false;
    }
  }

  /**
   * Maps each visible column to its entry in the full width array, skipping entries of hidden
   * groups. Widths the user sets are written back into that array, so they survive a rebuild.
   */
  private class ProjectColumnWidths implements ColumnWidthController {
    private int[] widths;
    /**
     * One width for all row-label columns, starting at 150 and following user changes.
     */
    private int rowLabelWidth = 150;

    private ProjectColumnWidths(int[] widths) {
      this.widths = widths;
    }

	public int getColumnWidth(int i) {
      return widths[toDataColumn(i)];
    }

	public double getColumnAdjustingWeight(int i) {
      return 0;
    }

	public boolean setColumnAdjustingWeight(int i, double v) {
      return false;
    }

	public double getRowLabelAdjustingWeight(int i) {
      return 0;
    }

    private int toDataColumn(int screenColumn) {
      int index = screenColumn;

      // The array has seven fixed entries (project, four work-time, day in office, description);
      // all others belong to the travel toggle, which also hides the two km columns.
      int nrPauschWidths = widths.length - 7;

      //project column only case
      if (screenColumn == 0) {
        return index;
      }

      //workTime
      if (!showWorkTime) {
        // Hidden work time shifts later columns by four entries; with only work time hidden,
        // screen column 1 maps to entry 5, day in office.
        index += 4;
      } else if (screenColumn <= 4) {
        return index;
      }

      //dayInOffice
      if (!showDayInOffice) {
        // With work time shown and day in office hidden, screen column 5 skips entry 5 and maps to
        // entry 6.
        index++;
      } else if (index <= 5) {
        return index;
      }

      //company car and private car
      if (!showPausch) {
        // With the travel group hidden, the next visible column maps past all its entries: with
        // ten entries and everything else shown, screen column 6 maps to entry 9, the description.
        index += nrPauschWidths;
      } else if (screenColumn <= 5 + nrPauschWidths) {
        return index;
      }

      return index;
    }

	public boolean setColumnWidth(int i, int i1) {
      // Writes into the array shared with getColumnWidth, so the next rebuild reuses the new
      // width.
      widths[toDataColumn(i)] = i1;
      return true;
    }

	public int getRowLabelWidth(int i) {
      return rowLabelWidth;
    }

	public boolean setRowLabelWidth(int i, int i1) {
      rowLabelWidth = i1;
      return true;
    }
  }

  private class ReportHeaderCreator implements Explorer.HeaderCreator {

    @Override
	public HeaderFooter createHeader() {
      HeaderFooter header = new HeaderFooter(true);
      // The header text is built from the string forms of the model's month and user.
      String month = model.get("time_month").toString();
      String employee = model.get("time_user").toString();
      header.setCenterComponent(
          new StringHeaderFooterPart(Text.valueOf(employee + ", " + month)));
      return header;
    }
  }

  /**
   * Base for per-assignment number columns: the day row shows a value derived from the whole day,
   * and assignment row k shows assignment k-1.
   */
  protected abstract class AbstractValueCellFormula implements CellFormula {

    protected TimeReportRowContainer container;
    private int rowOffset;

    public AbstractValueCellFormula(TimeReportRowContainer container, int rowOffset) {
      this.container = container;
      this.rowOffset = rowOffset;
    }

    @Override
    public final Object getValue(Cell cell) {
      int assignmentIndex = assignmentIndex(cell);
      if (assignmentIndex == 0) {
        return getDayRelatedValue();
      } else {
        return getProjectValue(container.getProjectAssignment(assignmentIndex(cell) - 1));
      }
    }

    public final boolean setValue(Cell cell, Object value) {
      int assignmentIndex = assignmentIndex(cell);
      // A day with one assignment is edited on its day row, where index 0 is that assignment; on
      // assignment rows of a multi-assignment day, row offset k maps to k-1. DayRowFormats removes
      // the number editor on day rows of such days.
      if (container.getProjectAssignmentSize() > 1) {
        assignmentIndex--;
      }

      updateContainer(container.getProjectAssignment(assignmentIndex), value);
      model.firePropertyChange("time_rowList");
      return true;
    }

    protected abstract void updateContainer(
        TimeReportProjectAssignmentContainer projectAssignment, Object value);

    protected abstract Object getProjectValue(TimeReportProjectAssignmentContainer projectAssignment);

    protected abstract Object getDayRelatedValue();

    private int assignmentIndex(Cell cell) {
      return cell.getRowIndex() - rowOffset;
    }
  }

  private class KmPrivateCarCellFormula extends AbstractValueCellFormula {
    private KmPrivateCarCellFormula(TimeReportRowContainer container, int rowOffset) {
      super(container, rowOffset);
    }

    @Override
    protected void updateContainer(
        TimeReportProjectAssignmentContainer projectAssignment, Object value) {
      // Null stores 0; any other value must be a FormattedNumber or the cast fails.
      projectAssignment.setKmWithPrivateCar(value == null ? 0 : ((FormattedNumber) value).intValue());
    }

    @Override
    protected Object getProjectValue(TimeReportProjectAssignmentContainer projectAssignment) {
      return new FormattedNumber(projectAssignment.getKmWithPrivateCar(), 0, false);
    }

    @Override
    protected Object getDayRelatedValue() {
      //sum all assignment values
      long sum = 0;
      for (int index = 0; index < container.getProjectAssignmentSize(); index++) {
        sum += container.getProjectAssignment(index).getKmWithPrivateCar();
      }
      return new FormattedNumber(sum, 0, false);
    }
  }

  private class KmCompanyCarCellFormula extends AbstractValueCellFormula {
    private KmCompanyCarCellFormula(TimeReportRowContainer container, int rowOffset) {
      super(container, rowOffset);
    }

    @Override
    protected void updateContainer(
        TimeReportProjectAssignmentContainer projectAssignment, Object value) {
      // Null stores 0; any other value must be a FormattedNumber or the cast fails.
      projectAssignment.setKmWithCompanyCar(value == null ? 0 : ((FormattedNumber) value).intValue());
    }

    @Override
    protected Object getProjectValue(TimeReportProjectAssignmentContainer projectAssignment) {
      return new FormattedNumber(projectAssignment.getKmWithCompanyCar(), 0, false);
    }

    @Override
    protected Object getDayRelatedValue() {
      //sum all assignment values
      long sum = 0;
      for (int index = 0; index < container.getProjectAssignmentSize(); index++) {
        sum += container.getProjectAssignment(index).getKmWithCompanyCar();
      }
      return new FormattedNumber(sum, 0, false);
    }
  }

  protected abstract class AbstractSumCellFormula implements CellFormula {

    @Override
	public final Object getValue(Cell cell) {
      // Monthly total over every assignment of every day, summed as an int and shown without
      // decimals; the column cannot be edited.
      List<TimeReportRowContainer> containerList = getContainerList();
      int sum = 0;

      for (TimeReportRowContainer container : containerList) {
        for (int index = 0; index < container.getProjectAssignmentSize(); index++) {
          sum += getCellValue(container.getProjectAssignment(index));
        }
      }

      return new FormattedNumber(sum, 0, false);
    }

	public boolean setValue(Cell cell, Object value) {
      return false;
    }

    protected abstract int getCellValue(TimeReportProjectAssignmentContainer projectAssignment);
  }

  private class CompanyCarSumFormula extends AbstractSumCellFormula {
    private CompanyCarSumFormula() {
    }

    @Override
    protected int getCellValue(
        TimeReportProjectAssignmentContainer projectAssignment) {

      return projectAssignment.getKmWithCompanyCar();
    }
  }

  private class PrivateCarSumFormula extends AbstractSumCellFormula {
    private PrivateCarSumFormula() {
    }

    @Override
    protected int getCellValue(
        TimeReportProjectAssignmentContainer projectAssignment) {

      return projectAssignment.getKmWithPrivateCar();
    }
  }

  /**
   * Fresh clones of the templates for one day row, so shading and borders set here affect only
   * that row.
   */
  final class DayRowFormats {
    final LNCellFormat projectFormat = AbstractTimeReportDPSection.this.projectFormat.cloneFormat();
    final LNCellFormat timeFormat = AbstractTimeReportDPSection.this.timeOfDayFormat.cloneFormat();
    final LNCellFormat timeOfDayFormat = AbstractTimeReportDPSection.this.timeOfDayRightFormat.cloneFormat();
    final LNCellFormat pauschFormat = AbstractTimeReportDPSection.this.pauschFormat.cloneFormat();
    final List<LNCellFormat> pauschFormats = AbstractTimeReportDPSection.this.pauschCellFormats.stream()
            .map(LNCellFormat::cloneFormat)
            .collect(Collectors.toList());
    final LNCellFormat numberFormat = AbstractTimeReportDPSection.this.numberFormat.cloneFormat();
    final LNCellFormat textFormat = AbstractTimeReportDPSection.this.textFormat.cloneFormat();
    final LNCellFormat labelFormat = AbstractTimeReportDPSection.this.nonTraversableFormat.cloneFormat();
    final LNCellFormat sumFormat = AbstractTimeReportDPSection.this.sumFormat.cloneFormat();
    final LNCellFormat dailySumFormat = AbstractTimeReportDPSection.this.sumFormat.cloneFormat();
    final LNCellFormat rowSumFormat = AbstractTimeReportDPSection.this.sumFormat.cloneFormat();

    private DayRowFormats(int dayOfWeek, Date day, TimeReportRowContainer container) {

      sumFormat.setHorizontalAlignment(3);
      dailySumFormat.setHorizontalAlignment(1);
      rowSumFormat.setHorizontalAlignment(3);

      // The total column is computed, so it gets no editor but stays traversable, on white.
      timeOfDayFormat.setCellEditor(null);
      timeOfDayFormat.setTraversable(true);
      timeOfDayFormat.setBackground(LNCellBackground.UNIQUE_WHITE);

      // Weekday value 1 shades the row grey-blue and adds gray borders on side 1, except when the
      // day is expanded with several assignments.
      if (dayOfWeek == 1) {
        projectFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        timeOfDayFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        timeFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        pauschFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        pauschFormats.forEach(f -> f.setBackground(LNCellBackground.UNIQUE_GREY_BLUE));
        numberFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        textFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        labelFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);

        if (!assignmentsExpanded || container.getProjectAssignmentSize() == 1) {
          labelFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          textFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          numberFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          pauschFormats.forEach(f -> f.setBorderStyle(1, LNCellBorderStyle.GRAY));
          pauschFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          timeOfDayFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          timeFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          projectFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
        }
      } else if (dayOfWeek == 7) {
        projectFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        projectFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
        timeFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        timeFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
        timeOfDayFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        timeOfDayFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
        pauschFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        pauschFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
        pauschFormats.forEach(f -> f.setBackground(LNCellBackground.UNIQUE_GREY_BLUE));
        pauschFormats.forEach(f -> f.setBorderStyle(0, LNCellBorderStyle.GRAY));
        numberFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        numberFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
        textFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        textFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
        labelFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        labelFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
      }

      // Today's row label is shown in bold.
      if (day.equals(Date.today())) {
        labelFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      }

      // With several assignments, the project, lump-sum and km cells of the day row show totals,
      // so they lose their editors and stay only traversable, on white.
      if (container.getProjectAssignmentSize() > 1) {
        projectFormat.setBackground(LNCellBackground.UNIQUE_WHITE);
        projectFormat.setCellEditor(null);
        projectFormat.setTraversable(true);

        pauschFormats.forEach(f -> f.setBackground(LNCellBackground.UNIQUE_WHITE));
        pauschFormats.forEach(f -> f.setCellEditor(null));
        pauschFormats.forEach(f -> f.setTraversable(true));

        numberFormat.setBackground(LNCellBackground.UNIQUE_WHITE);
        numberFormat.setCellEditor(null);
        numberFormat.setTraversable(true);

        // In the expanded view such days get gray side-0 borders for every weekday value except 2.
        if (assignmentsExpanded && !(dayOfWeek == 2)) {
          projectFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
          timeFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
          timeOfDayFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
          pauschFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
          pauschFormats.forEach(f -> f.setBorderStyle(0, LNCellBorderStyle.GRAY));
          numberFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
          textFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
          labelFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
        }
      }
    }
  }

  /**
   * Clones for one assignment row; weekday values 1 and 7 shade it grey-blue as on the day row.
   */
  final class AssignmentRowFormats {
    final LNCellFormat projectFormat = AbstractTimeReportDPSection.this.projectFormat.cloneFormat();
    final LNCellFormat timeFormat = AbstractTimeReportDPSection.this.timeOfDayFormat.cloneFormat();
    final LNCellFormat timeOfDayFormat = AbstractTimeReportDPSection.this.timeOfDayRightFormat.cloneFormat();
    final LNCellFormat pauschFormat = AbstractTimeReportDPSection.this.pauschFormat.cloneFormat();
    final List<LNCellFormat> pauschFormats = AbstractTimeReportDPSection.this.pauschCellFormats.stream()
            .map(LNCellFormat::cloneFormat)
            .collect(Collectors.toList());
    final LNCellFormat numberFormat = AbstractTimeReportDPSection.this.numberFormat.cloneFormat();
    final LNCellFormat textFormat = AbstractTimeReportDPSection.this.textFormat.cloneFormat();
    final LNCellFormat labelFormat = AbstractTimeReportDPSection.this.nonTraversableFormat.cloneFormat();

    AssignmentRowFormats(int dayOfWeek, Date day, TimeReportRowContainer container, int assignmentIndex) {
      if (dayOfWeek == 1 || dayOfWeek == 7) {
        projectFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        timeFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        timeOfDayFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        pauschFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        pauschFormats.forEach(f -> f.setBackground(LNCellBackground.UNIQUE_GREY_BLUE));
        numberFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        textFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
        labelFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
      }

      if (day.equals(Date.today())) {
        labelFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      }

      // The first assignment row gets a dashed black border on side 0.
      if (assignmentIndex == 0) {
        projectFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED);
        timeFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED);
        timeOfDayFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED);
        pauschFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED);
        pauschFormats.forEach(f -> f.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED));
        numberFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED);
        textFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED);
      }

      // The last assignment row gets gray side-1 borders unless the weekday value is 6. Its total
      // cell loses its editor because distributeTimes fills it with the remainder.
      if (assignmentIndex == container.getProjectAssignmentSize() - 1) {
        if (!(dayOfWeek == 6)) {
          projectFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          timeFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          timeOfDayFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          pauschFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          pauschFormats.forEach(f -> f.setBorderStyle(1, LNCellBorderStyle.GRAY));
          numberFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          textFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
          labelFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
        }

        timeOfDayFormat.setCellEditor(null);
        timeOfDayFormat.setTraversable(true);
      }

      // Start, stop, break and day in office belong to the day, so on assignment rows these cells
      // have no editor and stay white.
      pauschFormat.setBackground(LNCellBackground.UNIQUE_WHITE);
      pauschFormat.setTraversable(true);
      pauschFormat.setCellEditor(null);

      timeFormat.setBackground(LNCellBackground.UNIQUE_WHITE);
      timeFormat.setCellEditor(null);
      timeFormat.setTraversable(true);
    }
  }
}
