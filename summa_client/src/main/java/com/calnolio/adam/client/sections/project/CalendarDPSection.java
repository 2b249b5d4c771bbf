/*
 * Shows a month as an editable spreadsheet: one row per day (more when expanded), and for each
 * user-defined calendar column three sheet columns for location, time and text. The model's
 * "calendar_columnList" holds the column names and "calendar_rowList" holds one
 * CalendarRowContainer per day, each with a list of entries per column; cell formulas read and
 * write those entries directly rather than copies. Each edit mutates these lists and fires a
 * property change, which modelChangeListener turns into rebuildSheet or rebuildColumnToggles. The
 * selection listener keeps the toolbar buttons, color toggles and detail line in step with the
 * focused cell. Column visibility and the expanded state are saved to view-config section
 * properties on deactivate and restored on activate.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.CalendarColumnDataContainer;
import com.calnolio.adam.shared.CalendarRowContainer;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.field.TimeOfDayField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.seperators.SeparatorFactory;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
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

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.TimeOfDay;

import org.jetbrains.annotations.NotNull;

/**
 * Each visible calendar column takes three adjacent sheet columns (location, time, text), so a
 * sheet column index divided by 3 gives the visible group and index % 3 the sub-column. A day
 * takes one row, or in expanded mode as many rows as its longest visible entry list.
 */
public class CalendarDPSection extends NonScrollingDPSection {
	
	/**
	 * Color codes as stored in CalendarColumnDataContainer.
	 */
	private static final byte COLOR_NONE = 0;
	/**
	 * Each code selects an entry format in rebuildSheet and a toggle in updateColorToggles: 1
	 * presentation, 2 meeting, 3 consulting, 4 jour fixe, 5 unavailable; any other value,
	 * COLOR_NONE included, falls to the default branch.
	 */
	private static final byte COLOR_GREEN = 1;
	private static final byte COLOR_BLUE = 2;
	private static final byte COLOR_YELLOW = 3;
	private static final byte COLOR_GREY = 4;
	private static final byte COLOR_RED = 5;

	/**
	 * Model key for the focused entry's detail text; detailTextField is bound to it, and each
	 * change is written back into the entry by saveDetails.
	 */
	private static final String DETAIL_FIELD_KEY = "detailField"; //$NON-NLS-1$
	/**
	 * Name of the view-config property map that activate reads and deactivate writes: hidden
	 * column names as keys, plus an "expanded" flag.
	 */
	private static final String SECTION_PROPERTIES_KEY = "CalendarSection"; //$NON-NLS-1$

	private FormPanel tablePanel;
	private FormPanel toolbarPanel;
	private FormPanel detailPanel;
	
	private InnerFormPanel columnTogglePanel;

	/**
	 * Color toggles, grouped in colorToggleGroup so at most one is selected; onColorSelected maps
	 * each one to a single color code.
	 */
	private LNToggleButton presentationToggle;
	private LNToggleButton meetingToggle;
	private LNToggleButton consultingToggle;
	private LNToggleButton jourFixeToggle;
	private LNToggleButton unavailableToggle;

	private ToggleButtonGroup colorToggleGroup;

	private LNButton addColumnButton;
	private LNButton deleteColumnButton;

	private LNButton addRowButton;
	private LNButton deleteRowButton;

	private LNButton expandAllButton;
	private LNButton collapseAllButton;

	/**
	 * Shows column, day and time of the focused cell; buildLayout holds its width at 170 pixels or
	 * more.
	 */
	private LNLabel selectionLabel;
	private PanelStringField detailTextField;
	private Sheet sheet;
	private SheetTable sheetTable;

	/**
	 * Each format is its own cloneFormat() result, customized once in configureSheet; rebuildSheet
	 * only assigns them to cells.
	 */
	private LNCellFormat weekendLabelFormat;
	private LNCellFormat todayLabelFormat;
	private LNCellFormat weekendTodayLabelFormat;
	private LNCellFormat weekendContinuationFormat;
	private LNCellFormat dayLabelFormat;
	private LNCellFormat groupHeaderFormat;
	private LNCellFormat subHeaderFormat;
	private LNCellFormat whereHeaderFormat;
	private LNCellFormat locationFormat;
	private LNCellFormat timeFormat;
	private LNCellFormat textFormat;
	private LNCellFormat unavailableEntryFormat;
	private LNCellFormat presentationEntryFormat;
	private LNCellFormat meetingEntryFormat;
	private LNCellFormat plainEntryFormat;
	private LNCellFormat jourFixeEntryFormat;
	private LNCellFormat consultingEntryFormat;
	private LNCellFormat continuationRowFormat;
	private LNCellFormat summaryFormat;

	/**
	 * Last value given to setUsableComponents; the button and toggle updaters AND it with the
	 * selection state, so nothing is enabled while the section is not usable.
	 */
	private boolean usable;
	/**
	 * True when every entry of a day gets its own row; false folds each day into one row, with
	 * summaries wherever a column has other than one entry. Persisted by deactivate.
	 */
	private boolean expanded;

	/**
	 * Orders entries by time of day with unset times last; used only by sortEntries.
	 */
	private Comparator<CalendarColumnDataContainer> timeOrder;

	/**
	 * Cache of visibility toggles, one per column name, created lazily by getColumnToggle; a
	 * toggle's selected state is what isColumnVisible reports.
	 */
	private List<LNToggleButton> columnToggles;

	/**
	 * Routes model changes: a new column list rebuilds the toggle bar, a new row list rebuilds the
	 * whole sheet, and a detail text change is copied into the focused entry. The edit methods
	 * here end in firePropertyChange on these keys, which is how the view refreshes.
	 */
	private PropertyChangeListener modelChangeListener = event -> {
		if (event.getPropertyName().equals("calendar_columnList")) {
			rebuildColumnToggles();
		} else if (event.getPropertyName().equals("calendar_rowList")) {
			rebuildSheet();
		} else if (event.getPropertyName().equals(DETAIL_FIELD_KEY)) {
			saveDetails();
		}
	};
	
	private LNTableSelectionListener selectionListener = new LNTableSelectionListener() {

		public void selectionWillChange(LNTableSelectionEvent event) {
		}

		// After the selection moves, the color toggles, row and column buttons and detail line are
		// refreshed for the newly focused cell; a null event skips only the color toggles.
		public void selectionChanged(LNTableSelectionEvent event) {
			if (event != null) {
				updateColorToggles(event.getNewSelection());
			}
			updateRowButtons();
			updateColumnButtons();
			
			updateDetailLabel();
		}
	};
	
	/**
	 * Runs on each color toggle click; ToggleButtonGroup puts its own listener on the same buttons
	 * to enforce the single selection.
	 */
	private ActionListener colorListener = this::onColorSelected;

	/**
	 * One listener for the six toolbar buttons, dispatching on the event source by identity.
	 */
	private ActionListener buttonListener = event -> {
		if (event.getSource() == addColumnButton) {
			addColumn();
		} else if (event.getSource() == deleteColumnButton) {
			deleteColumn();
		} else if (event.getSource() == addRowButton) {
			addEntry();
		} else if (event.getSource() == deleteRowButton) {
			deleteEntry();
		} else if (event.getSource() == expandAllButton) {
			expandAll();
		} else if (event.getSource() == collapseAllButton) {
			collapseAll();
		}
	};
	
	/**
	 * Showing or hiding a column changes the sheet's column layout, so the sheet is rebuilt and
	 * the detail line recomputed for whatever cell is now focused.
	 */
	private ActionListener columnToggleListener = event -> {
		updateToggleTooltip((LNToggleButton) event.getSource());
		rebuildSheet();
		updateDetailLabel();
	};

	/**
	 * Creates the widgets and formats and wires the layout without touching the model; binding to
	 * the model happens in initDPSection.
	 */
	public CalendarDPSection() {
		tablePanel = new FormPanel(true);
		toolbarPanel = new FormPanel(true);
		detailPanel = new FormPanel(true);
		columnTogglePanel = new InnerFormPanel();

		presentationToggle = LNToggleButton.createToolbarToggleButton(
				UIText.DE("Präs."),
				Symbol.BULLET_GREEN_16,
				UIText.DE("Präsentation (Grün)"));
		meetingToggle = LNToggleButton.createToolbarToggleButton(
				UIText.DE("Meeting"),
				Symbol.BULLET_BLUE_16,
				UIText.DE("Meeting (Blau)"));
		consultingToggle = LNToggleButton.createToolbarToggleButton(
				UIText.DE("Cons."),
				Symbol.BULLET_YELLOW_16,
				UIText.DE("Consulting (Gelb)"));
		jourFixeToggle = LNToggleButton.createToolbarToggleButton(
				UIText.DE("JF"),
				Symbol.BULLET_GREY_16,
				UIText.DE("Jour Fixe (Grau)"));
		unavailableToggle = LNToggleButton.createToolbarToggleButton(
				UIText.DE("n.v."),
				Symbol.BULLET_RED_16,
				UIText.DE("nicht verfügbar (Rot)"));

		colorToggleGroup = new ToggleButtonGroup();

		addColumnButton = LNButton.createToolbarButton(Text.NIL,
				Symbol.COLUMN_ADD_16,
				UIText.DE("neue Spalte anlegen"));
		deleteColumnButton = LNButton.createToolbarButton(Text.NIL,
				Symbol.COLUMN_DELETE_16,
				UIText.DE("aktuelle Spalte löschen"));

		addRowButton = LNButtonFactory.createAddRowButton();
		deleteRowButton = LNButtonFactory.createDeleteRowButton();

		expandAllButton = LNButtonFactory.createExpandAllButton();
		collapseAllButton = LNButtonFactory.createCollapseAllButton();

		selectionLabel = new LNLabel(UIText.DE("keine Zelle selektiert"));
		detailTextField = new PanelStringField();
		sheet = new Sheet();
		sheetTable = new SheetTable(sheet);
		
		weekendLabelFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		todayLabelFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		weekendTodayLabelFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		weekendContinuationFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		dayLabelFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		groupHeaderFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();
		subHeaderFormat = LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();
		whereHeaderFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		locationFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		timeFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		textFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		unavailableEntryFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		presentationEntryFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		meetingEntryFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		plainEntryFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		jourFixeEntryFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		consultingEntryFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		continuationRowFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
		summaryFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

		// Starts unusable and collapsed; activate may switch expanded from saved properties.
		usable = false;
		expanded = false;
		timeOrder = new TimeOfDayComparator();
		columnToggles = new ArrayList<>(0);

		// Layout wiring uses the widgets and formats created above, so it has to run last.
		buildLayout();
	}

	@SuppressWarnings("rawtypes")
	public Class getDPSectionModelClass() {
		return CalendarDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		// The key is seeded before the listener is registered, so this initial empty value does
		// not reach saveDetails.
		model.set(DETAIL_FIELD_KEY, ""); //$NON-NLS-1$
		detailTextField.setModelAndKey(model, DETAIL_FIELD_KEY);
		model.getPropertyChangeFacade().addPropertyChangeListener(DETAIL_FIELD_KEY, modelChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("calendar_rowList", modelChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("calendar_columnList", modelChangeListener);
		// Toggles are built before the sheet; rebuildSheet would still create any missing toggle
		// on demand through isColumnVisible.
		rebuildColumnToggles();
		rebuildSheet();
		updateDetailLabel();
	}

	@Override
	@NotNull
	public Data getTitle() {
		// Titles the section with the name of the month stored under "calendar_month".
		return Text.safeValueOf(((Month) model.get("calendar_month")).getName());
	}

	@Override
	public void setUsableComponents(boolean usable) {
		this.usable = usable;
		tablePanel.setUsable(usable);
		detailPanel.setUsable(usable);
		toolbarPanel.setUsable(usable);
		// Color toggles and the detail field act on a single entry, so they need a focused cell as
		// well as usability.
		boolean selected = (sheetTable.getSelectionModel().getSelection().getFocusedCell() != null);
		colorToggleGroup.setUsable(usable && selected);
		this.detailTextField.setEditable(usable && selected);
		// When usable, the rules in updateRowButtons and updateColumnButtons decide; otherwise the
		// four edit buttons are forced off. The expand and collapse buttons are not touched here.
		if (usable) {
			updateRowButtons();
			updateColumnButtons();
		} else {
			addColumnButton.setEnabled(false);
			deleteColumnButton.setEnabled(false);
			addRowButton.setEnabled(false);
			deleteRowButton.setEnabled(false);
		}
	}

	@Override
	public void activate() {
		// Fresh toggles are built, all selected, so visibility comes only from the saved
		// properties below.
		columnToggles.clear();
		rebuildColumnToggles();
		Map sectionProperties = context.getAppFrameViewConfig().getSectionProperties(SECTION_PROPERTIES_KEY);
		if (sectionProperties != null) {
			Boolean expandProperty = (Boolean) sectionProperties.get("expanded"); //$NON-NLS-1$
			// A missing flag counts as expanded; only an explicit FALSE collapses. The two buttons
			// are set so only the opposite action is offered.
			expanded = expandProperty == null || expandProperty;
			expandAllButton.setEnabled(!expanded);
			collapseAllButton.setEnabled(expanded);
			// A String key hides any toggle whose display text matches it; keys matching no column
			// change nothing. Example: keys {"expanded", "Room A"} hide only a toggle labelled
			// Room A.
			Iterator it = sectionProperties.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				if (key instanceof String) {
					String columnName = (String) key;
					for (LNToggleButton toggle : columnToggles) {
						if (DisplayDataFormatContextManager.equalDisplayStrings(toggle.getTextAsData(), columnName)) {
							toggle.setSelected(false);
						}
					}
				}
			}
			// The sheet is rebuilt only when properties exist; without them it keeps its current
			// layout.
			rebuildSheet();
		}
		for (LNToggleButton toggle : columnToggles) {
			updateToggleTooltip(toggle);
		}
	}

	@Override
	public void deactivate() {
		// Saves view state for the next activate: hidden columns become keys with an empty value,
		// and visible ones are removed so a column shown again is not hidden on return.
		AppFrameViewConfig vc = context.getAppFrameViewConfig();
		Map sectionProperties = vc.getSectionProperties(SECTION_PROPERTIES_KEY);
		if (sectionProperties == null) {
			sectionProperties = new HashMap();
		}
		for (LNToggleButton toggle : columnToggles) {
			String columnName = DisplayDataFormatContextManager.toDisplayString(toggle.getTextAsData());
			if (!toggle.isSelected()) {
				sectionProperties.put(columnName, ""); //$NON-NLS-1$
			} else {
				sectionProperties.remove(columnName);
			}
		}
		// Stored as a Boolean to match the cast in activate.
		sectionProperties.put("expanded", (expanded) ? Boolean.TRUE : Boolean.FALSE); //$NON-NLS-1$
		vc.setSectionProperties(SECTION_PROPERTIES_KEY, sectionProperties);
	}

	/**
	 * Supplies the title-bar components; the model is handed over as a supplier rather than a
	 * value.
	 */
	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] {
			new TaskableDetailPanelTitleComponent(context, () -> model),
			new ChangeEventDetailPanelTitleComponent(context)
		};
	}

	/**
	 * Stacks three panels top to bottom: toolbar, sheet (the only row allowed to shrink and grow)
	 * and the detail line, then wires listeners and configures the sheet.
	 */
	private void buildLayout() {
		
		// Table Panel.
		sheetTable.getSelectionModel().addSelectionListener(selectionListener);
		tablePanel.add(0, 0, sheetTable, FormAlignment.BOTH_FILL);
		tablePanel.addColToFillIfSpaceAvailable(sheetTable);
		tablePanel.addRowToFillIfSpaceAvailable(sheetTable);
		
		// The color toggles start disabled; they become usable only once a cell is focused (see
		// updateColorToggles and setUsableComponents).
		colorToggleGroup.add(presentationToggle);
		colorToggleGroup.add(meetingToggle);
		colorToggleGroup.add(consultingToggle);
		colorToggleGroup.add(jourFixeToggle);
		colorToggleGroup.add(unavailableToggle);
		colorToggleGroup.setUsable(false);
		
		// Toolbar Panel.
		HorizontalFormFlowLayout toolbarLayout = HorizontalFormFlowLayout.createDefault(toolbarPanel);
		toolbarLayout.addColumn(presentationToggle);
		toolbarLayout.addColumn(meetingToggle);
		toolbarLayout.addColumn(consultingToggle);
		toolbarLayout.addColumn(jourFixeToggle);
		toolbarLayout.addColumn(unavailableToggle);
		toolbarLayout.addColumn(SeparatorFactory.createJSeparator(SwingConstants.VERTICAL));
		toolbarLayout.addColumn(addRowButton);
		toolbarLayout.addColumn(deleteRowButton);
		toolbarLayout.addColumn(addColumnButton);
		toolbarLayout.addColumn(deleteColumnButton);
		toolbarLayout.addColumn(SeparatorFactory.createJSeparator(SwingConstants.VERTICAL));
		toolbarLayout.addColumn(expandAllButton);
		toolbarLayout.addColumn(collapseAllButton);
		toolbarLayout.addColumn(SeparatorFactory.createJSeparator(SwingConstants.VERTICAL));
		
		// Detail Panel.
		selectionLabel.setMinimumSize(new Dimension(170, selectionLabel.getMinimumSize().height));
		detailPanel.add(0, 0, selectionLabel, FormAlignment.LABEL_WEST);
		detailPanel.add(1, 0, detailTextField, FormAlignment.HORIZONTAL_FILL);
		
		// Build it.
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
		layout.addRow(toolbarPanel);
		layout.addCrunchableAndFillableRow(tablePanel, 100);
		layout.addRow(detailPanel);
		
		// Enable toggle buttons.
		presentationToggle.addActionListener(colorListener);
		meetingToggle.addActionListener(colorListener);
		consultingToggle.addActionListener(colorListener);
		jourFixeToggle.addActionListener(colorListener);
		unavailableToggle.addActionListener(colorListener);
		
		// Buttons.
		addRowButton.addActionListener(buttonListener);
		deleteRowButton.addActionListener(buttonListener);
		addColumnButton.addActionListener(buttonListener);
		deleteColumnButton.addActionListener(buttonListener);
		expandAllButton.addActionListener(buttonListener);
		collapseAllButton.addActionListener(buttonListener);
		
		// Configure Sheet.
		configureSheet();
	}
	
	/**
	 * Returns the day container behind a cell; the cell must hold a ContainerCellFormula for the
	 * cast to succeed.
	 */
	private CalendarRowContainer getRowContainer(LNTableCell cell) {
		ContainerCellFormula formula = (ContainerCellFormula) sheet.getCell(cell).getFormula();
		return formula.getContainer();
	}

	/**
	 * Assigns editors, borders and backgrounds to the cloned formats: entry formats get colored
	 * backgrounds, weekend labels a light blue background, today's label a bold font.
	 */
	private void configureSheet() {
		
		sheetTable.setAddCPMenuItems(false);
		sheet.setColumnWidthController(new SheetColumnWidths());
		sheetTable.getSelectionModel().setSelectionPolicy(3);
		locationFormat.setCellEditor(new StringField());
		locationFormat.setBorderStyle(2, LNCellBorderStyle.LIGHT_GRAY);
		timeFormat.setCellEditor(new TimeOfDayField(false));
		textFormat.setCellEditor(new StringField());
		
		// rebuildSheet picks the entry format from the color code, using plainEntryFormat for
		// uncolored weekdays and unavailableEntryFormat for uncolored Saturdays and Sundays too.
		presentationEntryFormat.setBackground(LNCellBackground.UNIQUE_GREEN);
		meetingEntryFormat.setBackground(LNCellBackground.UNIQUE_LIGHT_BLUE);
		plainEntryFormat.setBackground(LNCellBackground.UNIQUE_YELLOW);
		jourFixeEntryFormat.setBackground(LNCellBackground.UNIQUE_PURPLE);
		consultingEntryFormat.setBackground(LNCellBackground.UNIQUE_ORANGE);
		unavailableEntryFormat.setBackground(LNCellBackground.UNIQUE_GREY_BLUE);
		continuationRowFormat.setBackground(LNCellBackground.UNIQUE_WHITE);
		
		dayLabelFormat.setBorderStyle(0, LNCellBorderStyle.LIGHT_GRAY);
		groupHeaderFormat.setBorderStyle(2, LNCellBorderStyle.LIGHT_GRAY);
		whereHeaderFormat.setBorderStyle(2, LNCellBorderStyle.LIGHT_GRAY);
		
		weekendLabelFormat.setBorderStyle(0, LNCellBorderStyle.LIGHT_GRAY);
		weekendLabelFormat.setBackground(LNCellBackground.UNIQUE_LIGHT_BLUE);
		
		todayLabelFormat.setBorderStyle(0, LNCellBorderStyle.LIGHT_GRAY);
		todayLabelFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		
		weekendTodayLabelFormat.setBorderStyle(0, LNCellBorderStyle.LIGHT_GRAY);
		weekendTodayLabelFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		weekendTodayLabelFormat.setBackground(LNCellBackground.UNIQUE_LIGHT_BLUE);
		
		weekendContinuationFormat.setBackground(LNCellBackground.UNIQUE_LIGHT_BLUE);
		sheet.fireSheetChanged();
	}
	
	/**
	 * Asks for a name, rejects duplicates, appends the name to the column list and gives every day
	 * an empty entry for it, then focuses a cell in the new group.
	 */
	private void addColumn() {
		LNTableCell focus = sheetTable.getSelectionModel().getSelection().getFocusedCell();
		String name = LNOptionPane.showInputDialog(getXWindow(), UIText.DE("Neue Spalte anlegen"), UIText.DE("Bitte geben Sie einen Namen für die neue Spalte ein"), Text.valueOf("neuer Name"));
		// Cancelling the dialog yields null and leaves everything unchanged.
		if (name == null) {
			return;
		}
		List columnList = (List) model.get("calendar_columnList");
		List rowList = (List) model.get("calendar_rowList");
		// The duplicate check is exact string equality on the list, while toggles are matched by
		// display string.
		if (columnList.contains(name)) {
			assert (context != null);
			LNOptionPane.showErrorMessage(
					context.getXWindow(),
					UIText.DE("Neue Spalte anlegen"),
					UIText.textDE("Die Spalte %1 existiert bereits").param("%1", Text.safeValueOf(name)).build());
			return;
		}
		columnList.add(name);
		// Each day gets exactly one empty entry, so the new column shows as a normal entry cell in
		// collapsed mode as well.
		Iterator it = rowList.iterator();
		while (it.hasNext()) {
			CalendarRowContainer row = (CalendarRowContainer) it.next();
			row.addColumnContainer(name, new CalendarColumnDataContainer());
		}
		// Row list first: rebuildSheet then creates the new toggle, selected, through
		// isColumnVisible; the column list event afterwards places that toggle in the toolbar.
		model.firePropertyChange("calendar_rowList");
		model.firePropertyChange("calendar_columnList");
		LNTableSelection newSelection;
		// The new group is the last visible one, since its name is appended and its toggle starts
		// selected. Without focus its location cell on row 0 is chosen; with focus the same
		// sub-column is kept. Example: 9 sheet columns and focus in column 4 give mod 1 and column
		// 9 - 2 = 7, the new group's time cell.
		if (focus == null) {
			newSelection = new LNTableSelection(0, sheet.getColumnCount() - 3);
		} else {
			int mod = focus.getColumn() % 3;
			newSelection = new LNTableSelection(focus.getRow(), sheet.getColumnCount() - (3 - mod));
		}
		sheetTable.getSelectionModel().setSelection(newSelection, true, true);
	}

	/**
	 * Removes the focused cell's column: its toggle, its name in the column list and its entries
	 * in every day, then clears the selection before firing the rebuilds. The delete button is
	 * enabled only with a focused cell.
	 */
	private void deleteColumn() {
		LNTableSelection toDelete = sheetTable.getSelectionModel().getSelection();
		String columnName = getColumnName(toDelete.getFocusedCell());
		LNToggleButton button = getColumnToggle(columnName);
		// The toggle leaves the cache too, so a later column with the same name starts visible.
		button.removeActionListener(columnToggleListener);
		columnToggles.remove(button);
		List columnList = (List) model.get("calendar_columnList");
		columnList.remove(columnName);
		List rowList = (List) model.get("calendar_rowList");
		Iterator it = rowList.iterator();
		while (it.hasNext()) {
			CalendarRowContainer row = (CalendarRowContainer) it.next();
			row.removeColumn(columnName);
		}
		// The selection is cleared before the rebuild because the old coordinates may now fall in
		// a different column group.
		sheetTable.getSelectionModel().setSelection(LNTableSelection.EMPTY, true, true);
		model.firePropertyChange("calendar_rowList");
		model.firePropertyChange("calendar_columnList");
	}
	
	/**
	 * Adds an empty entry to the focused column and day. In collapsed mode it expands first and
	 * appends at the end of the list; in expanded mode it inserts directly below the focused
	 * entry.
	 */
	private void addEntry() {
		boolean wasExpanded = expanded;
		if (!expanded) {
			expandAll();
		}
		// Read after expandAll, so in the collapsed case this is the day's first row in the
		// expanded sheet.
		LNTableCell focus = sheetTable.getSelectionModel().getSelection().getFocusedCell();
		ContainerCellFormula cellFormula = (ContainerCellFormula) sheet.getCell(focus).getFormula();
		CalendarRowContainer rowContainer = cellFormula.getContainer();
		CalendarColumnDataContainer newEntry = new CalendarColumnDataContainer();
		String columnName = getColumnName(focus);
		// Example: a day block starting at row 10 with focus on row 11 gives i = 2, inserting
		// after the second entry.
		int i = focus.getRow() - cellFormula.getStartIndex() + 1;
		List columnData = rowContainer.getColumnDataList(columnName);
		if(wasExpanded) {
			columnData.add(i, newEntry);
		} else {
			columnData.add(newEntry);
		}
		model.firePropertyChange("calendar_rowList");
		LNTableSelection newSelection;
		// Expanded: the inserted entry sits one row below the old focus. Collapsed: the appended
		// entry is last in the list; rows before this day do not move, so the old start index
		// still holds. Example: start 10 and 3 entries after adding select row 12.
		if(wasExpanded) {
			newSelection = new LNTableSelection(focus.getRow() + 1, focus.getColumn());
		} else {
			int diff = cellFormula.getContainer().getColumnDataList(columnName).size()-1;
			newSelection = new LNTableSelection(cellFormula.getStartIndex()+diff, focus.getColumn());
		}
		sheetTable.getSelectionModel().setSelection(newSelection, true, true);
		updateRowButtons();
	}

	/**
	 * Removes the focused entry from its day's list; updateRowButtons enables this only in
	 * expanded mode with more than one entry, so each column keeps at least one entry per day.
	 */
	private void deleteEntry() {
		LNTableCell cell = sheetTable.getSelectionModel().getSelection().getFocusedCell();
		List list = ((ContainerCellFormula) sheet.getCell(cell).getFormula()).getContainer()
				.getColumnDataList(getColumnName(cell));
		int startIdx = ((ContainerCellFormula) sheet.getCell(cell).getFormula()).getStartIndex();
		list.remove(cell.getRow() - startIdx);
		
		// Focus moves one row up but stays on the day's first row if already there. Example: start
		// 10 and focus 10 give row 9, outside the day, so row 10 is kept.
		int newRow = cell.getRow() - 1;
		if (newRow < startIdx) {
			newRow++;
		}
		LNTableSelection newSelection = new LNTableSelection(newRow, cell.getColumn());
		sheetTable.getSelectionModel().setSelection(newSelection, true, true);
		model.firePropertyChange("calendar_rowList");
		updateRowButtons();
	}

	/**
	 * Rebuilds the sheet from the model: two header rows, three sheet columns per visible column,
	 * and one or more rows per day. Cells get formulas that read from and write into the day
	 * containers.
	 */
	private void rebuildSheet() {
		
		sheet.clear();

		sheet.addRowLabels();

		// Top labels carry the column name spanning its three sheet columns; bottom labels name
		// the sub-columns.
		ColumnLabels topLabels = sheet.addColumnLabels();
		ColumnLabels bottomLabels = sheet.addColumnLabels();

		List columnList = (List) model.get("calendar_columnList");

		// index counts only visible columns, so hidden ones leave no gap in sheet columns.
		int index = 0;
		Iterator it = columnList.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			
			if (!isColumnVisible(name)) {
				continue;
			}
			
			Column column = sheet.addColumn();
			column.setFormat(locationFormat);
			column.setCellType(LNTableCellType.STRING_CELL_TYPE);
			
			column = sheet.addColumn();
			column.setFormat(timeFormat);
			column.setCellType(new LNTableCellType("Time")); //$NON-NLS-1$
			
			column = sheet.addColumn();
			column.setFormat(textFormat);
			column.setCellType(LNTableCellType.STRING_CELL_TYPE);
			
			bottomLabels.getLabelCell(index * 3).setValue(UIText.DE("Wo?"));
			bottomLabels.getLabelCell(index * 3).setFormat(whereHeaderFormat);
			bottomLabels.getLabelCell(index * 3 + 1).setValue(UIText.DE("Wann?"));
			bottomLabels.getLabelCell(index * 3 + 1).setFormat(subHeaderFormat);
			bottomLabels.getLabelCell(index * 3 + 2).setValue(UIText.DE("Was?"));
			bottomLabels.getLabelCell(index * 3 + 2).setFormat(subHeaderFormat);

			topLabels.getLabelCell(index * 3).setSpanning(3);
			topLabels.getLabelCell(index * 3).setValue(name);
			topLabels.getLabelCell(index * 3).setFormat(groupHeaderFormat);
			index++;
		}
		
		Month m = (Month) model.get("calendar_month");

		List rows = (List) model.get("calendar_rowList");
		it = rows.iterator();
		
		while (it.hasNext()) {
			CalendarRowContainer rowContainer = (CalendarRowContainer) it.next();
			int rowSpan = 1;
			// Date = first day of the month plus dayInMonth - 1 days; example: dayInMonth 5 adds 4
			// days and gives the fifth.
			Date date = (Date) LisaTimeUtil.toDate(m.getFirstDay()).add(Days.valueOf(rowContainer.getDayInMonth() - 1));
			// Expanded days span the longest entry list among visible columns; collapsed days
			// always take one row.
			if (expanded) {
				Iterator it2 = columnList.iterator();
				while (it2.hasNext()) {
					String name = (String) it2.next();
					if (isColumnVisible(name)) {
						rowSpan = Math.max(rowSpan, rowContainer.getColumnDataList(name).size());
					}
				}
			}
			Row row = sheet.addRow();
			row.setFormat(dayLabelFormat);
			// Continuation rows carry no date label; on weekends their label cell still gets the
			// weekend shading.
			for (int j = 1; j < rowSpan; j++) {
				sheet.addRow().setFormat(continuationRowFormat);
				Cell labelCell = sheet.getRowLabels(0).getLabelCell(row.getRowIndex() + j);
				if (date.getGregorianDayInWeek() == Calendar.SUNDAY || date.getGregorianDayInWeek() == Calendar.SATURDAY) {
					labelCell.setFormat(weekendContinuationFormat);
				}
			}
			Cell labelCell = sheet.getRowLabels(0).getLabelCell(row.getRowIndex());
			labelCell.setValue(new DayLabel(date));
			
			// Four label formats, chosen by weekend and today: weekend today, weekend, today,
			// weekday.
			if (date.getGregorianDayInWeek() == Calendar.SUNDAY || date.getGregorianDayInWeek() == Calendar.SATURDAY) {
				if (date.equals(Date.today())) {
					labelCell.setFormat(weekendTodayLabelFormat);
				} else {
					labelCell.setFormat(weekendLabelFormat);
				}
			} else {
				if (date.equals(Date.today())) {
					labelCell.setFormat(todayLabelFormat);
				} else {
					labelCell.setFormat(dayLabelFormat);
				}
			}

			index = 0;
			Iterator itName = columnList.iterator();
			while (itName.hasNext()) {
				String name = (String) itName.next();
				
				if (!isColumnVisible(name)) {
					continue;
				}
				
				// One formula per day and column, shared by all its cells; its start index is the
				// day's first row, and a cell's row minus that index selects the entry.
				ContainerCellFormula formula = new ContainerCellFormula(name, rowContainer, row.getRowIndex(), date);

				List dataCells = rowContainer.getColumnDataList(name);
				// Entries are shown one per row when expanded or when there is exactly one; a
				// collapsed day with zero or several entries gets a summary instead. Where a list
				// is shorter than the row span, the remaining cells keep no formula, which
				// getColumnName handles.
				if (expanded || dataCells.size() == 1) {
					
					for (int i = 0; i < dataCells.size(); i++) {
						CalendarColumnDataContainer data = (CalendarColumnDataContainer) dataCells.get(i);
						
						// Location.
						Cell cell = sheet.getCell(row.getRowIndex() + i, index * 3);
						cell.setFormula(formula);
						
						// Time.
						cell = sheet.getCell(row.getRowIndex() + i, index * 3 + 1);
						cell.setFormula(formula);
						
						// Text.
						cell = sheet.getCell(row.getRowIndex() + i, index * 3 + 2);
						cell.setFormula(formula);
						
						// The color code picks one format for all three cells of the entry.
						switch (data.getColor()) {
						case COLOR_GREEN:
							sheet.getCell(row.getRowIndex() + i, index * 3).setFormat(presentationEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 1).setFormat(presentationEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 2).setFormat(presentationEntryFormat);
							break;
						case COLOR_BLUE:
							sheet.getCell(row.getRowIndex() + i, index * 3).setFormat(meetingEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 1).setFormat(meetingEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 2).setFormat(meetingEntryFormat);
							break;
						case COLOR_YELLOW:
							sheet.getCell(row.getRowIndex() + i, index * 3).setFormat(consultingEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 1).setFormat(consultingEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 2).setFormat(consultingEntryFormat);
							break;
						case COLOR_GREY:
							sheet.getCell(row.getRowIndex() + i, index * 3).setFormat(jourFixeEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 1).setFormat(jourFixeEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 2).setFormat(jourFixeEntryFormat);
							break;
						case COLOR_RED:
							sheet.getCell(row.getRowIndex() + i, index * 3).setFormat(unavailableEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 1).setFormat(unavailableEntryFormat);
							sheet.getCell(row.getRowIndex() + i, index * 3 + 2).setFormat(unavailableEntryFormat);
							break;
						default:
							// Uncolored entries are shaded as unavailable on Saturdays and
							// Sundays, plain otherwise.
							if (date.getGregorianDayInWeek() == Calendar.SUNDAY || date.getGregorianDayInWeek() == Calendar.SATURDAY) {
								sheet.getCell(row.getRowIndex() + i, index * 3).setFormat(unavailableEntryFormat);
								sheet.getCell(row.getRowIndex() + i, index * 3 + 1).setFormat(unavailableEntryFormat);
								sheet.getCell(row.getRowIndex() + i, index * 3 + 2).setFormat(unavailableEntryFormat);
							} else {
								sheet.getCell(row.getRowIndex() + i, index * 3).setFormat(plainEntryFormat);
								sheet.getCell(row.getRowIndex() + i, index * 3 + 1).setFormat(plainEntryFormat);
								sheet.getCell(row.getRowIndex() + i, index * 3 + 2).setFormat(plainEntryFormat);
							}
							break;
						}
					}
					
				} else {
					
					// DaySummaryFormula.setValue keeps a value for sub-columns 0 and 2 and
					// getValue returns them, so the location cell shows the count and the text
					// cell the label. Example: three entries show "3" and "Einträge"; the time
					// cell stays empty.
					DaySummaryFormula summaryFormula = new DaySummaryFormula(name, date);
					// Location.
					Cell cell = sheet.getCell(row.getRowIndex(), index * 3);
					cell.setFormula(summaryFormula);
					cell.setFormat(summaryFormat);
					// Time.
					cell = sheet.getCell(row.getRowIndex(), index * 3 + 1);
					cell.setFormula(summaryFormula);
					cell.setFormat(summaryFormat);
					// Text.
					cell = sheet.getCell(row.getRowIndex(), index * 3 + 2);
					cell.setFormula(summaryFormula);
					cell.setFormat(summaryFormat);
					
					sheet.getCell(row.getRowIndex(), index * 3).setValue(String.valueOf(dataCells.size()));
					sheet.getCell(row.getRowIndex(), index * 3 + 2).setValue(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Einträge")));
				}
				index++;
			}
		}
		// One change notification after all cells are set.
		sheet.fireSheetChanged();
	}

	/**
	 * Visibility is the selected state of the column's toggle, which is created, selected, if
	 * missing.
	 */
	private boolean isColumnVisible(String columnName) {
		return getColumnToggle(columnName).isSelected();
	}

	/**
	 * Gets the column name from the cell's formula when present, otherwise by counting visible
	 * columns up to the cell's group.
	 */
	private String getColumnName(LNTableCell activeCell) {
		CellFormula formula = sheet.getCell(activeCell.getRow(), activeCell.getColumn()).getFormula();
		if (formula == null) {
			// An empty cell of an expanded row: the name comes from its visible column group.
			int group = activeCell.getColumn() / 3;
			for (Object name : (List<?>) model.get("calendar_columnList")) {
				if (isColumnVisible((String) name) && group-- == 0) {
					return (String) name;
				}
			}
			return null;
		}
		// Entry and summary formulas both carry the name, so the cast to the base class covers
		// both.
		return ((DaySummaryFormula) formula).getName();
	}
	
	/**
	 * Mirrors the focused entry's color code in the toggles; no focus, an empty cell or a summary
	 * cell deselects and disables them all, since a color applies to a single entry.
	 */
	private void updateColorToggles(LNTableSelection selection) {
		LNTableCell focus = selection.getFocusedCell();
		if (focus == null) {
			colorToggleGroup.deSelectAll();
			colorToggleGroup.setUsable(false);
			return;
		}
		colorToggleGroup.setUsable(usable);
		CellFormula cellFormula = sheet.getCell(focus).getFormula();
		if (cellFormula == null) {
			colorToggleGroup.deSelectAll();
			colorToggleGroup.setUsable(false);
			return;
		}
		if (!(cellFormula instanceof ContainerCellFormula)) {
			colorToggleGroup.deSelectAll();
			colorToggleGroup.setUsable(false);
			return;
		}
		ContainerCellFormula formula = (ContainerCellFormula) cellFormula;
		String name = getColumnName(focus);
		// Entry index = focused row minus the day's start row.
		int idx = focus.getRow() - formula.getStartIndex();
		CalendarColumnDataContainer data = formula.getContainer().getColumnDataList(name).get(idx);
		byte color = (data != null) ? data.getColor() : COLOR_NONE;
		switch (color) {
		case COLOR_GREEN:
			colorToggleGroup.setSelected(presentationToggle);
			break;
		case COLOR_BLUE:
			colorToggleGroup.setSelected(meetingToggle);
			break;
		case COLOR_YELLOW:
			colorToggleGroup.setSelected(consultingToggle);
			break;
		case COLOR_GREY:
			colorToggleGroup.setSelected(jourFixeToggle);
			break;
		case COLOR_RED:
			colorToggleGroup.setSelected(unavailableToggle);
			break;
		default:
			colorToggleGroup.deSelectAll();
		}
	}
	
	/**
	 * Adding needs a focused cell and, when expanded, an entry cell to insert after; in collapsed
	 * mode addEntry expands first, so any focused cell will do. Deleting needs expanded mode and
	 * more than one entry in that column for the day.
	 */
	private void updateRowButtons() {
		LNTableCell focus = sheetTable.getSelectionModel().getSelection().getFocusedCell();
		addRowButton.setEnabled(usable && focus != null && (!expanded || sheet.getCell(focus).getFormula() != null));
		if (focus == null || !expanded) {
			deleteRowButton.setEnabled(false);
		} else {
			// In expanded mode rebuildSheet sets only ContainerCellFormula, so the cast holds;
			// empty cells give null.
			ContainerCellFormula formula = (ContainerCellFormula) sheet.getCell(focus).getFormula();
			String name = getColumnName(focus);
			deleteRowButton.setEnabled(
					usable && formula != null &&
					formula.getContainer().getColumnDataList(name).size() > 1);
		}
	}
	
	/**
	 * Adding a column needs only usability; deleting needs a focused cell, whose column name goes
	 * into the tooltip.
	 */
	private void updateColumnButtons() {
		LNTableSelection selection = sheetTable.getSelectionModel().getSelection();
		LNTableCell focus = selection.getFocusedCell();
		addColumnButton.setEnabled(usable);
		deleteColumnButton.setEnabled(usable && focus != null);
		if (focus == null) {
			deleteColumnButton.setToolTipText(UIText.DE("aktuelle Spalte löschen"));
		} else {
			String name = getColumnName(focus);
			deleteColumnButton.setToolTipText(UIText.textDE("Spalte %1 löschen").param("%1", Text.safeValueOf(name)).build());
		}
	}
	
	/**
	 * Refills the toggle panel in column-list order and re-adds it at the end of the toolbar,
	 * after the last separator; cached toggles are reused, so their shown or hidden state
	 * survives.
	 */
	private void rebuildColumnToggles() {
		toolbarPanel.remove(columnTogglePanel);
		columnTogglePanel.removeAll();
		List<?> columnList = (List<?>) model.get("calendar_columnList");
		for (Object object : columnList) {
			String columnName = (String) object;
			LNToggleButton toggle = getColumnToggle(columnName);
			columnTogglePanel.add(toggle);
		}
		toolbarPanel.add(columnTogglePanel);
		repaint();
	}
	
	/**
	 * Writes the clicked toggle's color into the focused entry. A toggle left unselected writes
	 * COLOR_NONE, so clicking the active toggle clears the color; the row list event then rebuilds
	 * the sheet with the new format.
	 */
	private void onColorSelected(ActionEvent event) {
		LNToggleButton source = (LNToggleButton) event.getSource();
		LNTableSelection selection = sheetTable.getSelectionModel().getSelection();
		LNTableCell focus = selection.getFocusedCell();
		if (focus == null) {
			return;
		}
		byte newColor = COLOR_NONE;
		if (source.isSelected()) {
			if (source == presentationToggle) {
				newColor = COLOR_GREEN;
			} else if (source == meetingToggle) {
				newColor = COLOR_BLUE;
			} else if (source == consultingToggle) {
				newColor = COLOR_YELLOW;
			} else if (source == jourFixeToggle) {
				newColor = COLOR_GREY;
			} else if (source == unavailableToggle) {
				newColor = COLOR_RED;
			}
		}
		String columnName = getColumnName(focus);
		List columnList = getRowContainer(focus).getColumnDataList(columnName);
		// Entry index within the day, computed as in updateColorToggles.
		int idx = focus.getRow() - ((ContainerCellFormula) sheet.getCell(focus).getFormula()).getStartIndex();
		CalendarColumnDataContainer data = (CalendarColumnDataContainer) columnList.get(idx);
		data.setColor(newColor);
		model.firePropertyChange("calendar_rowList");
		sheet.fireSheetChanged();
	}
	
	/**
	 * Finds a toggle by display-string match on its label; on a miss it creates one, selected,
	 * wires the column listener and caches it, so asking for an unknown name adds a visible column
	 * toggle.
	 */
	private LNToggleButton getColumnToggle(String columnName) {
		for (LNToggleButton existing : columnToggles) {
			if (DisplayDataFormatContextManager.equalDisplayStrings(existing.getTextAsData(), columnName)) {
				return existing;
			}
		}
		LNToggleButton toggle = LNToggleButton.createToolbarToggleButton(Text.safeValueOf(columnName), Symbol.NIL, 
				UIText.textDE("Spalte %1 ausblenden").param("%1", Text.safeValueOf(columnName)).build() );
		toggle.addActionListener(columnToggleListener);
		toggle.setSelected(true);
		columnToggles.add(toggle);
		return toggle;
	}
	
	/**
	 * Three cases by the focused cell's formula: an entry cell shows column, day and time and
	 * makes its details editable; an empty cell shows only the column name; a summary cell shows
	 * column and day. Details are read-only outside entry cells.
	 */
	private void updateDetailLabel() {
		LNTableCell focus = sheetTable.getSelectionModel().getSelection().getFocusedCell();
		if (focus == null) {
			selectionLabel.setText(UIText.DE("keine Zelle ausgewählt"));
			detailTextField.setText("");
			detailTextField.setEditable(false);
			return;
		}
		String columnName = getColumnName(focus);
		CellFormula cellFormula = sheet.getCell(focus).getFormula();
		if (cellFormula instanceof ContainerCellFormula) {
			ContainerCellFormula formula = (ContainerCellFormula) cellFormula;
			CalendarColumnDataContainer data = formula.getContainer()
					.getColumnDataList(columnName).get(focus.getRow() - formula.getStartIndex());
			detailTextField.setText(data.getDetails());
			detailTextField.setEditable(usable);
			Date date = formula.getDay();
			TimeOfDayFieldContent timeOfDay = new TimeOfDayFieldContent(data.getTimeOfDay());
			selectionLabel.setText(Text.safeValueOf(columnName + " " + new DayLabel(date) + " " + timeOfDay)); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (cellFormula == null) {
			detailTextField.setText("");
			detailTextField.setEditable(false);
			selectionLabel.setText(Text.safeValueOf(columnName));
		} else {
			DaySummaryFormula formula = (DaySummaryFormula) cellFormula;
			detailTextField.setText("");
			detailTextField.setEditable(false);
			Date date = formula.getDay();
			selectionLabel.setText(Text.safeValueOf(columnName + " " + new DayLabel(date))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Copies the bound detail text into the focused entry on each change of the detail key.
	 * Example: row 12 focused in a day starting at row 10 writes to entry 2.
	 */
	private void saveDetails() {
		LNTableCell focus = sheetTable.getSelectionModel().getSelection().getFocusedCell();
		if (focus == null) {
			return;
		}
		ContainerCellFormula formula = (ContainerCellFormula) sheet.getCell(focus).getFormula();
		int idx = focus.getRow() - formula.getStartIndex();
		String columnName = getColumnName(focus);
		CalendarColumnDataContainer data = formula.getContainer()
				.getColumnDataList(columnName).get(idx);
		data.setDetails(detailTextField.getText());
		model.firePropertyChange("calendar_rowList");
	}
	
	/**
	 * The tooltip names what a click would do: hide when shown, show when hidden.
	 */
	private void updateToggleTooltip(LNToggleButton toggle) {
		if (toggle.isSelected()) {
			toggle.setToolTipText(UIText.textDE("Spalte %1 ausblenden").param("%1", toggle.getTextAsData()).build());
		} else {
			toggle.setToolTipText(UIText.textDE("Spalte %1 einblenden").param("%1", toggle.getTextAsData()).build());
		}
	}
	
	/**
	 * In expanded mode only, sorts each day's entries of every column by time, then moves the
	 * selection to where the previously focused entry landed. Called after a time edit, whose
	 * caller fires the rebuild.
	 */
	private void sortEntries() {
		boolean isExpanded = expanded;
		List<?> columnList = (List<?>) model.get("calendar_columnList");
		List<?> rowList = (List<?>) model.get("calendar_rowList");
		if (!isExpanded) {
			return;
		}
		// Sort.
		Iterator<?> rowIT = columnList.iterator();
		ContainerCellFormula selectionFormula = null;
		LNTableSelection selectionCell;
		String selectionColumn = null;
		CalendarColumnDataContainer selectionData = null;
		LNTableSelection activeSelection = sheetTable.getSelectionModel().getSelection();
		LNTableCell activeCell = activeSelection.getFocusedCell();
		// The focused entry object is kept before sorting so it can be found again afterwards.
		if (activeCell != null) {
			selectionFormula = (ContainerCellFormula) sheet.getCell(activeCell).getFormula();
			String columnName = getColumnName(activeCell);
			selectionColumn = columnName;
			int index = activeCell.getRow() - selectionFormula.getStartIndex();
			selectionData =
					(selectionFormula.getContainer().getColumnDataList(columnName)).get(index);
		}
		while (rowIT.hasNext()) {
			String columnName = (String) rowIT.next();
			Iterator<?> colIT = rowList.iterator();
			while (colIT.hasNext()) {
				CalendarRowContainer row = (CalendarRowContainer) colIT.next();
				List rowList2 = row.getColumnDataList(columnName);
				if (rowList2.size() > 1) {
					rowList2.sort(timeOrder);
				}
			}
		}

		// Update selection.
		if (activeCell != null) {
			// indexOf locates the kept entry in the sorted list; its row is the day's start row
			// plus that index. Example: start 10 and an entry moved from index 0 to 2 give row 12.
			int i2 = selectionFormula.getContainer().getColumnDataList(selectionColumn).indexOf(selectionData);
			selectionCell = new LNTableSelection(selectionFormula.getStartIndex() + i2, activeCell.getColumn());
			sheetTable.getSelectionModel().setSelection(selectionCell, true, true);
		}
	}
	
	/**
	 * Switches to one row per entry and keeps focus on the same day and sheet column, at the day's
	 * first row.
	 */
	private void expandAll() {
		LNTableCell activeCell = sheetTable.getSelectionModel().getSelection().getFocusedCell();
		Date date = Date.NIL;
		if (activeCell != null) {
			DaySummaryFormula formula = (DaySummaryFormula) sheet.getCell(activeCell).getFormula();
			date = formula.getDay();
		}
		expanded = true;
		expandAllButton.setEnabled(false);
		collapseAllButton.setEnabled(true);
		rebuildSheet();
		LNTableSelection newSelect;
		if (!date.isNIL()) {
			assert (activeCell != null);
			int activeColumn = activeCell.getColumn();
			int index = -1;
			// Only first rows of a day get a DayLabel, so a match is the day's first row; with no
			// match the selection becomes empty.
			for (int i = 0; i < sheet.getRowCount(); i++) {
				DayLabel label = (DayLabel) sheet.getRowLabels(0).getLabelCell(i).getValue();
				if (label != null) {
					if (label.getDay().equals(date)) {
						index = i;
					}
				}
			}
			if (index >= 0) {
				newSelect = new LNTableSelection(index, activeColumn);
			} else {
				newSelect = LNTableSelection.EMPTY;
			}
		} else {
			newSelect = LNTableSelection.EMPTY;
		}
		// The refreshes follow explicitly because these helpers read the new selection and
		// expanded state.
		sheetTable.getSelectionModel().setSelection(newSelect, true, true);
		updateDetailLabel();
		updateColorToggles(newSelect);
		updateRowButtons();
	}
	/**
	 * Collapses each day to one row and reselects the same day and sheet column; focus on an empty
	 * cell leaves no day, so the selection clears.
	 */
	private void collapseAll() {
		LNTableCell activeCell = sheetTable.getSelectionModel().getSelection().getFocusedCell();
		Date date = Date.NIL;
		// Empty cells of expanded rows have no formula and hence no day.
		if (activeCell != null && sheet.getCell(activeCell).getFormula() != null) {
			DaySummaryFormula formula = (DaySummaryFormula) sheet.getCell(activeCell).getFormula();
			date = formula.getDay();
		}
		expanded = false;
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(false);
		rebuildSheet();
		LNTableSelection newSelect;
		if (!date.isNIL()) {
			assert (activeCell != null);
			int activeColumn = activeCell.getColumn();
			int index = -1;
			for (int i = 0; i < sheet.getRowCount(); i++) {
				DayLabel label = (DayLabel) sheet.getRowLabels(0).getLabelCell(i).getValue();
				if (label != null) {
					if (label.getDay().equals(date)) {
						index = i;
					}
				}
			}
			if (index >= 0) {
				newSelect = new LNTableSelection(index, activeColumn);
			} else {
				newSelect = LNTableSelection.EMPTY;
			}
		} else {
			newSelect = LNTableSelection.EMPTY;
		}
		sheetTable.getSelectionModel().setSelection(newSelect, true, true);
		updateDetailLabel();
		updateColorToggles(newSelect);
		updateRowButtons();
	}

	/// Helpers.
	private static class DayLabel {

		/**
		 * Row label value for a day's first row; keeps the date so expandAll and collapseAll can
		 * find the row again, and its toString supplies the label text.
		 */
		@NotNull
		private Date day;

		private DayLabel(@NotNull Date day) {
			this.day = day;
		}

		@NotNull
		public Date getDay() {
			return day;
		}

		@Override
		public String toString() {
			// Fills a "%1 %2" pattern with the date and its getDayAsText() text.
			return DisplayDataFormatContextManager.toDisplayString(UIText.textGlobal("%1 %2").param("%1", day).param("%2", day.getDayAsText()).build());
		}
	}
	
	/**
	 * Keeps at most one of its toggles selected but, unlike a radio group, allows none: clicking
	 * the selected toggle leaves all off.
	 */
	private static class ToggleButtonGroup {
		private List buttons;
		private ActionListener buttonListener;
		
		public ToggleButtonGroup () {
			buttons = new ArrayList(0);
			buttonListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					onButtonAction(event);
				}
			};
		}
		
		public void add(LNToggleButton LNToggleButton) {
			// Duplicates are ignored so the group's listener is attached once per button.
			if (!buttons.contains(LNToggleButton)) {
				LNToggleButton.addActionListener(buttonListener);
				buttons.add(LNToggleButton);
			}
		}
		
		public void remove(LNToggleButton LNToggleButton) {
			if (buttons.contains(LNToggleButton)) {
				LNToggleButton.removeActionListener(buttonListener);
				buttons.remove(LNToggleButton);
			}
		}
		
		public void deSelectAll() {
			for (int i = 0; i < buttons.size(); i++) {
				((LNToggleButton) buttons.get(i)).setSelected(false);
			}
		}
		
		public void setUsable(boolean state) {
			for (int i = 0; i < buttons.size(); i++) {
				((LNToggleButton) buttons.get(i)).setEnabled(state);
			}
		}
		
		/**
		 * Buttons outside the group are ignored.
		 */
		public void setSelected(LNToggleButton LNToggleButton) {
			if (buttons.contains(LNToggleButton)) {
				deSelectAll();
				LNToggleButton.setSelected(true);
			}
		}
		
		/**
		 * Clears all, then restores the clicked button's own new state, which is what lets a click
		 * on the active button deselect it.
		 */
		private void onButtonAction(ActionEvent event) {
			LNToggleButton source = (LNToggleButton) event.getSource();
			boolean selected = source.isSelected();
			deSelectAll();
			source.setSelected(selected);
		}
	}
	
	/**
	 * Orders by time of day with null times after all set ones. Example: 09:00, null, 08:00 sorts
	 * to 08:00, 09:00, null.
	 */
	private static class TimeOfDayComparator implements Comparator<CalendarColumnDataContainer> {

		@Override
		public int compare(CalendarColumnDataContainer o1, CalendarColumnDataContainer o2) {
			TimeOfDay time1 = o1.getTimeOfDay();
			TimeOfDay time2 = o2.getTimeOfDay();
			if (time1 == null && time2 == null) {
				return 0;
			} else if (time1 == null) {
				return 1;
			} else if (time2 == null) {
				return -1;
			}
			return time1.compareTo(time2);
		}
		
	}
	
	/**
	 * Formula for a collapsed day's summary cells and base of ContainerCellFormula; carries the
	 * column name and day and stores a value per sub-column: index % 3 of 0 holds the count text,
	 * 2 the label, 1 nothing.
	 */
	private static class DaySummaryFormula implements CellFormula {
		private String name;
		@NotNull
		private Date day;
		private String countValue;
		private String unitLabel;
		
		public DaySummaryFormula(String name, @NotNull Date day) {
			super();
			this.name = name;
			this.day = day;
		}

		@Override
		public Object getValue(Cell activeCell) {
			int relColumn = activeCell.getColumnIndex() % 3;
			if (relColumn == 0) {
				return countValue;
			} else if (relColumn == 2) {
				return unitLabel;
			}
			return null;
		}

		/**
		 * Always accepts; values for the time sub-column are dropped.
		 */
		public boolean setValue(Cell activeCell, Object value) {
			int relColumn = activeCell.getColumnIndex() % 3;
			if (relColumn == 0) {
				countValue = (String) value;
			} else if (relColumn == 2) {
				unitLabel = (String) value;
			}
			return true;
		}

		public String getName() {
			return name;
		}

		@NotNull
		public Date getDay() {
			return day;
		}
	}
	
	/**
	 * Entry-cell formula that reads and writes fields of the day container's entries; an inner
	 * class because a time edit calls back into the section to refresh and sort.
	 */
	private class ContainerCellFormula extends DaySummaryFormula {
		private CalendarRowContainer container;
		private int startIndex;
		
		public ContainerCellFormula(String name, CalendarRowContainer container, int startIndex, @NotNull Date date) {
			super(name, date);
			this.container = container;
			this.startIndex = startIndex;
		}
		
		@Override
		public Object getValue(Cell activeCell) {
			int relColumn = activeCell.getColumnIndex() % 3;
			// relRow picks the entry and relColumn the field. Example: start 10 and cell (12, 4)
			// give entry 2, time.
			int relRow = activeCell.getRowIndex() - startIndex;
			List<?> data = container.getColumnDataList(getName());
			CalendarColumnDataContainer dataCell = (CalendarColumnDataContainer) data.get(relRow);
			switch (relColumn) {
			case 0:
				return dataCell.getLocation();
			case 1:
				return new TimeOfDayFieldContent(dataCell.getTimeOfDay());
			case 2:
				return dataCell.getText();
			}
			return "ERROR"; //$NON-NLS-1$
		}

		@Override
		public boolean setValue(Cell activeCell, Object value) {
			int relColumn = activeCell.getColumnIndex() % 3;
			int relRow = activeCell.getRowIndex() - startIndex;
			List<?> data = container.getColumnDataList(getName());
			CalendarColumnDataContainer dataCell = (CalendarColumnDataContainer) data.get(relRow);
			switch (relColumn) {
			case 0:
				dataCell.setLocation((String) value);
				break;
			case 1:
				// A time may arrive as a TimeOfDay or as the field wrapper; any other value stores
				// NIL.
				TimeOfDay timeOfDay = TimeOfDay.NIL;
				if (value instanceof TimeOfDay) {
					timeOfDay = (TimeOfDay) value;
				} else if (value instanceof TimeOfDayFieldContent) {
					timeOfDay = (TimeOfDay) ((TimeOfDayFieldContent) value).getEditValue();
				}
				dataCell.setTimeOfDay(timeOfDay);
				// After a time change: refresh the detail line, re-sort (which may move the
				// selection), then match the color toggles to the new focus; the rebuild follows
				// below.
				updateDetailLabel();
				sortEntries();
				updateColorToggles(sheetTable.getSelectionModel().getSelection());
				break;
			case 2:
				dataCell.setText((String) value);
				break;
			}
			// Each edit fires the row list event, which rebuilds the sheet.
			model.firePropertyChange("calendar_rowList");
			return true;
		}

		public CalendarRowContainer getContainer() {
			return container;
		}

		public int getStartIndex() {
			return startIndex;
		}

	}
	
	/**
	 * Widths by sub-column: location 35, time 50, text 100, chosen by index % 3; a width set for a
	 * sheet column is kept for it. Row labels are 185 wide; adjusting weights are zero and cannot
	 * be changed.
	 */
	private static class SheetColumnWidths implements ColumnWidthController {
		
		private Map<Integer, Integer> widthOverrides;
		private int[] defaultWidths;
		private int rowLabelWidth;
		
		public SheetColumnWidths() {
			widthOverrides = new HashMap<Integer, Integer>();
			defaultWidths = new int[] { 35, 50, 100 };
			rowLabelWidth = 185;
		}

		/**
		 * The first query for a column stores its default. Example: column 7 gives 7 % 3 = 1 and
		 * width 50.
		 */
		public int getColumnWidth(int column) {
			if (widthOverrides.containsKey(column)) {
				return widthOverrides.get(column);
			} else {
				widthOverrides.put(column, defaultWidths[column % 3]);
				return defaultWidths[column % 3];
			}
		}

		public double getColumnAdjustingWeight(int column) {
			return 0.0;
		}

		public boolean setColumnAdjustingWeight(int column, double adjustingWeight) {
			return false;
		}

		public double getRowLabelAdjustingWeight(int row) {
			return 0.0;
		}

		public int getRowLabelWidth(int row) {
			return rowLabelWidth;
		}

		/**
		 * Replaces any stored width; always accepts.
		 */
		public boolean setColumnWidth(int column, int width) {
			if (widthOverrides.containsKey(column)) {
				widthOverrides.remove(column);
				widthOverrides.put(column, width);
			} else {
				widthOverrides.put(column, width);
			}
			return true;
		}

		/**
		 * A single width serves every row label.
		 */
		public boolean setRowLabelWidth(int row, int width) {
			rowLabelWidth = width;
			return true;
		}
	}
}
