/*
 * Shows a month's expense report as an editable two-part sheet and writes every edit back into the
 * section model. The upper sheet has one row per row container from the model's row list, with
 * columns for day number, weekday, project, one column per chosen expense category and a row
 * total. The lower sheet has three fixed rows for net sum, tax and gross per category, plus an
 * overall column. Cell formulas read and write the row containers directly, and changes to the row
 * or category keys make the property listener rebuild both sheets. setModelAndKey must run before
 * activate, refreshes or button actions, because all of them read sectionModel.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.ExpenseCategoryDataContainer;
import com.calnolio.adam.shared.ExpenseReportRowContainer;
import com.calnolio.adam.shared.communication.datamodel.ExpenseCategoryDataModelGenerator;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SortedLNComboBoxModel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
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
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.IdentifiableViewNameComparator;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;

/**
 * Tabellarische Spesenansicht.
 */
public class ExpenseReportSheetPanel extends InnerFormPanel
{
	/**
	 * Key for the month.
	 */
	private static final String MONTH_KEY = "month";

	/**
	 * Cell-Type für Kategory-cells.
	 */
	private static final LNTableCellType CATEGORY_CELL_TYPE = new LNTableCellType("CategoryCellType");

	/**
	 * Cell-Type für Spesensummencells.
	 */
	private static final LNTableCellType TOTAL_CELL_TYPE = new LNTableCellType("TotalCellType");

	/**
	 * Cell-Type für Projektcells.
	 */
	private static final LNTableCellType PROJECT_CELL_TYPE = new LNTableCellType("ProjectCellType");

	/**
	 * Cell-Type für Wochentagcells.
	 */
	private static final LNTableCellType DAY_NAME_CELL_TYPE = new LNTableCellType("DayNameCellType");

	/**
	 * Cell-Type für Namecells.
	 */
	private static final LNTableCellType ROW_LABEL_CELL_TYPE = new LNTableCellType("RowLabelCellType");
	
	/**
	 * Cell-Type für Tagescells.
	 */
	private static final LNTableCellType DAY_NUMBER_CELL_TYPE = new LNTableCellType("DayNumberCellType");
	
	/**
	 * the key of the list which contains the data displayed in this sheet
	 */
	private String rowsKey;

	/**
	 * Button to add a row.
	 */
	private final LNButton addRowButton = new LNButton(UIText.DE("Zeile +"));

	/**
	 * Button to remove a row.
	 */
	private final LNButton removeRowButton = new LNButton(UIText.DE("Zeile -"));

	/**
	 * Button to add a category.
	 */
	private final LNButton addColumnButton = new LNButton(UIText.DE("Spalte +"));

	/**
	 * Button to remove a category.
	 */
	private final LNButton removeColumnButton = new LNButton(UIText.DE("Spalte -"));

	/**
	 * Sheet, containing the real data.
	 */
	private final Sheet dataSheet = new Sheet();

	/**
	 * Sheet only containing the total cells.
	 */
	private final Sheet totalSheet = new Sheet();

	/**
	 * The sheet table which shows the information from the different sheet tables.
	 */
	private final DoubleSheetTable sheetTable = new DoubleSheetTable(dataSheet, totalSheet);

	/**
	 * The section model.
	 */
	private DPSectionModel sectionModel;

	/**
	 * Cell-format for project cells.
	 */
	private final LNCellFormat projectFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	/**
	 * Format for the day-number column; refreshSheets sets its editor to dayNumberField, or
	 * removes the editor and traversal when there are no rows.
	 */
	private final LNCellFormat dayNumberFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

	/**
	 * Cell-format for amount cells.
	 */
	private final LNCellFormat amountFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

	/**
	 * Cell-format for total cells.
	 */
	private final LNCellFormat totalFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT.cloneFormat();

	/**
	 * Cell-format for disabled cells.
	 */
	private final LNCellFormat disabledFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT.cloneFormat();

	/**
	 * Cell-formats for normal header cells.
	 */
	private final LNCellFormat headerFormat = new LNCellFormat();

	/**
	 * Cell-format for name cells.
	 */
	private final LNCellFormat nameFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
	
	/**
	 * Cell-format for Label cells (net, gross and tax).
	 */
	private final LNCellFormat netSumLeftFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_LEFT.cloneFormat();
	/**
	 * Label format for the gross row of the total sheet, given a green background in initTables.
	 */
	private final LNCellFormat grossLeftFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_LEFT.cloneFormat();
	/**
	 * Label format for the tax row, given a white background and the standard font in initTables.
	 */
	private final LNCellFormat taxLeftFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_LEFT.cloneFormat();
	
	/**
	 * Cell-format for amount cells.
	 */
	private final LNCellFormat netSumFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_RIGHT.cloneFormat();
	/**
	 * Value format for the gross row of the total sheet; matches grossLeftFormat in background and
	 * border.
	 */
	private final LNCellFormat grossFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_RIGHT.cloneFormat();
	/**
	 * Value format for the tax row; matches taxLeftFormat in background and font.
	 */
	private final LNCellFormat taxFormat = LNCellFormatFactory.FORMAT_ROW_TOTAL_SUM_RIGHT.cloneFormat();
	
	/**
	 * Controller for the column widths of the sheet.
	 */
	ColumnWidths columnWidths = new ColumnWidths();

	/**
	 * Model containing all available projects.
	 */
	private final DefaultLNComboBoxModel projectModel = new DefaultLNComboBoxModel();

	/**
	 * Model Wrapper for sorted projects.
	 */
	private final SortedLNComboBoxModel sortedProjectModel = new SortedLNComboBoxModel(projectModel,
			new IdentifiableViewNameComparator());

	/**
	 * Field for the day.
	 */
	FormattedNumberField dayNumberField = new FormattedNumberField();
	
	/**
	 * Indicating, if the panel is usable.
	 */
	private boolean usable;

	/**
	 * The context.
	 */
	private DetailPanelContext context;

	/**
	 * The key of the list which contains the categories displayed in this sheet.
	 */
	private String categoryKey;

	/**
	 * The header creator.
	 */
	private final Explorer.HeaderCreator headerCreator = new PrintHeaderCreator();

	/**
	 * Selection listener.
	 */
	private final LNTableSelectionListener selectionListener = new LNTableSelectionListener()
	{
		// Empty body, so no selection change is ever vetoed.
		@Override
		public void selectionWillChange(LNTableSelectionEvent event) throws SelectionVetoException
		{
		}

		@Override
		public void selectionChanged(LNTableSelectionEvent event)
		{
			// Removing a column needs the panel to be usable and the cursor on a category cell, so
			// the button is re-checked after each selection move.
			removeColumnButton.setUsable(usable && isCategoryCellSelected());
		}
	};

	/**
	 * Listener for the buttons.
	 */
	private final ActionListener buttonListener = new ActionListener()
	{

		@Override
		public void actionPerformed(ActionEvent event)
		{
			// One listener serves all four buttons, telling them apart by event source identity.
			if (event.getSource() == addRowButton)
			{
				addRow();
			}
			else if (event.getSource() == removeRowButton)
			{
				removeRow();
			}
			else if (event.getSource() == addColumnButton)
			{
				addCategories();
			}
			else if (event.getSource() == removeColumnButton)
			{
				removeCategory();
			}
		}
	};

	/**
	 * Listener, which listens to all actions on the model and reflects them
	 * onto this GUI element if necessary.
	 */
	private final PropertyChangeListener propertyListener = new PropertyChangeListener()
	{

		@Override
		public void propertyChange(PropertyChangeEvent event)
		{
			// Both the row list and the category list change the sheet's structure, so either one
			// triggers a full rebuild and not a cell-level update.
			if (event.getPropertyName().equals(rowsKey) || event.getPropertyName().equals(categoryKey))
			{
				refreshSheets();
			}
		}
	};

	/**
	 * Constructor.
	 */
	public ExpenseReportSheetPanel()
	{
		// Tables and formats are built before the layout adds sheetTable, and no model is needed
		// yet; the model-dependent part comes later in setModelAndKey.
		initTables();
		buildLayout();
	}

	/**
	 * Initializes this panel.
	 * 
	 * @param model
	 *            The section model.
	 * @param rows
	 *            The key of the row list in the model.
	 * @param context
	 *            The detail panel context.
	 * @param categories
	 *            The key of the category list in the model.
	 */
	public void setModelAndKey(DPSectionModel model, final String rows, DetailPanelContext context,
			final String categories)
	{
		// The keys are stored before the listener is registered and before refreshSheets, because
		// the listener and every formula look up the model by these keys.
		this.categoryKey = categories;
		this.sectionModel = model;
		this.rowsKey = rows;
		this.context = context;
		// The same listener is registered for both keys; it compares the event's property name
		// with both keys, so one instance is enough.
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener(rowsKey, propertyListener);
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener(categoryKey, propertyListener);
		
		// Day numbers are one-based in the editor; DayFormula.setValue turns them into a
		// zero-based offset.
		dayNumberField.setMinValue(1.0);
		
		// First build of the sheet columns and rows; the constructor leaves dataSheet without
		// columns until this call.
		refreshSheets();

	}
	
	/**
	 *  Initializes the panel with the project list
	 *  and the day in the month as max value for the dayNumberField.
	 */
	public void activate(List projectList)
	{
		// The project combo box reads from projectModel through sortedProjectModel, so projects
		// show sorted by name without changing the given list.
		projectModel.setItemList(projectList);
		
		// The month must already be in the model under MONTH_KEY; its day count caps the day
		// editor, e.g. 30 for a 30-day month.
		Month month = (Month) sectionModel.get(MONTH_KEY);
		dayNumberField.setMaxValue(month.getDayCount());
		
	}

	/**
	 * Sets whether the components of this panel are usable.
	 * 
	 * @param usable Indicates if the components are usable.
	 */
	public void setUsableComponents(boolean usable)
	{
		// The flag is stored so the selection listener can later apply the same usability to the
		// remove-column button.
		this.usable = usable;
		sheetTable.setUsable(usable);
		addRowButton.setUsable(usable);
		removeRowButton.setUsable(usable);
		// Unlike the other buttons, remove-column also needs a category cell under the cursor.
		removeColumnButton.setUsable(usable && isCategoryCellSelected());
		addColumnButton.setUsable(usable);
	}

	/**
	 * 
	 * Gibt den Header creator zurück.
	 * 
	 * @return headerCreator.
	 * @see com.calnolio.lisa.applicationframe.section.explorer.Explorer.HeaderCreator
	 */
	public Explorer.HeaderCreator getHeaderCreator()
	{
		return headerCreator;
	}

	/**
	 * 
	 * Gibt die printable component zurück.
	 * 
	 * @return sheetTable.
	 * @see com.calnolio.lisa.util.print.PrintableComponent
	 */
	public PrintableComponent getPrintableComponent()
	{
		return sheetTable;
	}

	/**
	 * Builds the layout.
	 */
	private void buildLayout()
	{
		// The buttons sit in their own flow panel, right-aligned above the sheet table.
		InnerFormPanel buttonPanel = new InnerFormPanel();
		HorizontalFormFlowLayout buttonLayout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonPanel);
		buttonLayout.addColumn(addRowButton);
		buttonLayout.addColumn(removeRowButton);
		buttonLayout.addColumn(addColumnButton);
		buttonLayout.addColumn(removeColumnButton);
		
		// Buttons take no focus, so clicking one leaves the sheet's current cell in place, and
		// addRow, removeRow and removeCategory read that cell.
		addRowButton.setFocusable(false);
		removeRowButton.setFocusable(false);
		addColumnButton.setFocusable(false);
		removeColumnButton.setFocusable(false);

		addRowButton.setToolTipText(UIText.DE("Fügt eine neue Zeile am Ende der Liste ein"));
		removeRowButton.setToolTipText(UIText.DE("Löscht die letzte Zeile der Liste"));
		addColumnButton.setToolTipText(UIText.DE("Fügt eine neue Spalte mit einer Spesenkategorie ein"));
		removeColumnButton.setToolTipText(UIText.DE("Löscht die aktuell selektierte Spalte aus der Tabelle"));
		
		addRowButton.addActionListener(buttonListener);
		removeRowButton.addActionListener(buttonListener);
		addColumnButton.addActionListener(buttonListener);
		removeColumnButton.addActionListener(buttonListener);

		// Row 0 holds the button bar, row 1 the sheet table.
		FormLayout layout = FormLayout.createDefault(this);
		layout.add(0, 0, buttonPanel, FormLayout.EAST);
		layout.add(0, 1, sheetTable);
		layout.addColumnToFillIfSpaceAvailable(buttonPanel);
		layout.setColumnToCrunchIfNecessary(buttonPanel, 0);
	}

	/**
	 * Creates and initializes the relevant table objects.
	 */
	private void initTables()
	{
		// Focus should go to the sheet table inside, not to this panel.
		setFocusable(false);
		sheetTable.setSelectionPolicy(0, 3);
		sheetTable.setColumnWidthController(columnWidths);
		// Two row-label columns per sheet: index 0 shows the row number, index 1 the position name
		// edited via NameFormula.
		dataSheet.addRowLabels();
		dataSheet.addRowLabels();
		// The total sheet gets the same two label columns, so its columns stay aligned with the
		// data sheet above it.
		totalSheet.addRowLabels();
		totalSheet.addRowLabels();
		// Only the data sheet's selection is watched, because only its category cells make the
		// remove-column button usable.
		sheetTable.getSheetTable1().getSelectionModel().addSelectionListener(selectionListener);

		// Used for category cells that do not belong to the row's assigned category.
		disabledFormat.setDisabledStyle(true);

		// The net row gets a thick black border at side 0 and none at side 1, setting it apart
		// from the data rows.
		netSumLeftFormat.setBackground(LNCellBackground.UNIQUE_LIGHT_BLUE);
		netSumLeftFormat.setBorderStyle(1, null);
		netSumLeftFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_THICK);
		
		taxLeftFormat.setBackground(LNCellBackground.UNIQUE_WHITE);
		taxLeftFormat.setBorderStyle(1, null);
		taxLeftFormat.setFont(LookAndFeel.FONT_STANDARD);
		
		grossLeftFormat.setBackground(LNCellBackground.UNIQUE_GREEN);
		grossLeftFormat.setBorderStyle(1, null);
		
		netSumFormat.setBackground(LNCellBackground.UNIQUE_LIGHT_BLUE);
		netSumFormat.setBorderStyle(1, null);
		netSumFormat.setBorderStyle(0, LNCellBorderStyle.BLACK_THICK);
		
		grossFormat.setBackground(LNCellBackground.UNIQUE_GREEN);
		grossFormat.setBorderStyle(1, null);
		
		taxFormat.setBackground(LNCellBackground.UNIQUE_WHITE);
		taxFormat.setBorderStyle(1, null);
		taxFormat.setFont(LookAndFeel.FONT_STANDARD);

		// The three total rows are created once here and survive every refreshSheets, which
		// removes only the total sheet's columns; SummaryFormula expects rows 0 net, 1 tax and 2
		// gross in this order.
		Row row = totalSheet.addRow();
		totalSheet.getRowLabels(1).getLabelCell(row.getRowIndex()).setValue(UIText.DE("Summe netto"));
		totalSheet.getRowLabels(0).getLabelCell(row.getRowIndex()).setFormat(netSumLeftFormat);
		totalSheet.getRowLabels(1).getLabelCell(row.getRowIndex()).setFormat(netSumLeftFormat);
		row.setFormat(netSumFormat);

		row = totalSheet.addRow();
		totalSheet.getRowLabels(1).getLabelCell(row.getRowIndex()).setValue(UIText.DE("Umsatzsteuer"));
		totalSheet.getRowLabels(0).getLabelCell(row.getRowIndex()).setFormat(taxLeftFormat);
		totalSheet.getRowLabels(1).getLabelCell(row.getRowIndex()).setFormat(taxLeftFormat);
		row.setFormat(taxFormat);

		row = totalSheet.addRow();
		totalSheet.getRowLabels(1).getLabelCell(row.getRowIndex()).setValue(UIText.DE("Summe brutto"));
		totalSheet.getRowLabels(0).getLabelCell(row.getRowIndex()).setFormat(grossLeftFormat);
		totalSheet.getRowLabels(1).getLabelCell(row.getRowIndex()).setFormat(grossLeftFormat);
		row.setFormat(grossFormat);

		// Tells the views that both sheets changed, so the new labels and formats are shown.
		dataSheet.fireSheetChanged();
		totalSheet.fireSheetChanged();
	}

	/**
	 * Refreshes the sheets and arranges the data according to it.
	 */
	private void refreshSheets()
	{
		// Rebuilds from scratch; total-sheet rows stay, while its columns are recreated to match
		// the data-sheet columns.
		dataSheet.removeAllRows();
		dataSheet.removeAllColumns();
		totalSheet.removeAllColumns();

		// Two header rows: row 0 holds group titles such as Tag and Projekt, row 1 holds category
		// names and Gesamt.
		dataSheet.removeAllColumnLabels();
		ColumnLabels dataLabel1 = dataSheet.addColumnLabels();
		dataLabel1.setFormat(headerFormat);
		ColumnLabels dataLabel2 = dataSheet.addColumnLabels();
		dataLabel2.setFormat(headerFormat);
		// NameFormula fills the name label column, including its header text Position.
		dataSheet.getRowLabels(1).setFormula(new NameFormula());
		dataSheet.getRowLabels(1).setFormat(nameFormat);
		dataSheet.getRowLabels(1).setCellType(ROW_LABEL_CELL_TYPE);

		// Every data-sheet column added below gets a matching total-sheet column, so column
		// indexes in both sheets always agree.
		Column column = dataSheet.addColumn();
		column.setCellType(DAY_NUMBER_CELL_TYPE);
		column.setFormat(dayNumberFormat);
		DayFormula dayFormula = new DayFormula();
		column.setFormula(dayFormula);
		dataLabel1.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Tag"));
		// The Tag title spans the day-number and weekday columns.
		dataLabel1.getLabelCell(column.getColumnIndex()).setSpanning(2);
		// Placeholder column with no formula, keeping the total sheet aligned under the day-number
		// column.
		totalSheet.addColumn();
		
		// The weekday column shares the DayFormula instance; the formula tells the columns apart
		// by column index.
		column = dataSheet.addColumn();
		column.setCellType(DAY_NAME_CELL_TYPE);
		column.setFormula(dayFormula);
		totalSheet.addColumn();

		
		// Column 2; the three fixed columns put the first category at index 3.
		column = dataSheet.addColumn();
		column.setCellType(PROJECT_CELL_TYPE);
		column.setFormat(projectFormat);
		column.setFormula(new ProjectFormula());
		dataLabel1.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Projekt"));
		totalSheet.addColumn();

		// rows and categories are read once for this rebuild; the formulas read the model again on
		// every call.
		List rows = (List) (sectionModel.get(rowsKey));
		// Categories come in the order of the global category model, not the order they were
		// added.
		List categories = getSelectedCategories();
		for (Iterator iter = categories.iterator(); iter.hasNext();)
		{
			ExpenseCategoryDataContainer category = (ExpenseCategoryDataContainer) iter.next();
			// The header row 1 cell gets the category's data as its label.
			column = dataSheet.addColumn();
			dataSheet.getColumnLabels(1).getLabelCell(column.getColumnIndex())
					.setValue(category.toData());
			column.setFormula(new CategoryFormula(category));
			
			// Each category's total-sheet column gets its own SummaryFormula for net, tax and
			// gross of that category.
			column = totalSheet.addColumn();
			column.setFormula(this.new SummaryFormula(category));
		}

		// The row-total column comes after all category columns, at index 3 plus the category
		// count.
		column = dataSheet.addColumn();
		column.setCellType(TOTAL_CELL_TYPE);
		column.setFormat(totalFormat);
		column.setFormula(new TotalFormula());
		// Index 3 is the first category column; the title spans every category plus the total,
		// e.g. 2 categories span 3 columns.
		dataLabel1.getLabelCell(3).setValue(UIText.DE("Spesen (brutto)"));
		// With no categories, the span is 1 and the title covers only the total column.
		dataLabel1.getLabelCell(3).setSpanning(categories.size() + 1);
		dataLabel2.getLabelCell(column.getColumnIndex()).setValue(UIText.DE("Gesamt"));
		
		// The last total-sheet column sums over all categories; SummaryFormula spots it by
		// comparing with the data sheet's last column index.
		column = totalSheet.addColumn();
		column.setFormula(this.new SummaryFormula(categories));
		
		// Not a row height but the column offset of the first category column, after day number,
		// weekday and project.
		int summaryRowHeight = 3;
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++)
		{
			Row row = dataSheet.addRow();
			
			dataSheet.getRowLabels(0).getLabelCell(rowIndex).setValue("# " + (rowIndex + 1));
			
			for (int categoryIndex = 0; categoryIndex < categories.size(); categoryIndex++)
			{
				// The row container is read again for each category; the same row index gives the
				// same container.
				ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) rows.get(rowIndex);
				Cell cell = row.getCell(categoryIndex + summaryRowHeight);

				// A row with an assigned category can only be edited in that category's column;
				// the other category cells get the disabled format and no cell type.
				if (rowContainer.getExpenseCategory() != null)
				{
					// equals is used on categories, so matching follows the container's own
					// equality.
					if (rowContainer.getExpenseCategory().equals(categories.get(categoryIndex)))
					{
						cell.setFormat(amountFormat);
						cell.setCellType(CATEGORY_CELL_TYPE);
					}
					else
					{
						// A null cell type also means isCategoryCellSelected returns false here,
						// so remove-column is not usable from a disabled cell.
						cell.setFormat(disabledFormat);
						cell.setCellType(null);
					}
				}
				else
				{
					cell.setCellType(CATEGORY_CELL_TYPE);
					cell.setFormat(amountFormat);
				}
			}
		}

		// With no rows, one placeholder row is shown; every formula returns null or a "no entries"
		// text for it, and its editors are removed so nothing can be typed into it.
		if (dataSheet.getRowCount() == 0)
		{
			dataSheet.addRow();
			projectFormat.setCellEditor(null);
			amountFormat.setCellEditor(null);
			nameFormat.setCellEditor(null);
			dayNumberFormat.setCellEditor(null);
			amountFormat.setTraversable(false);
			dayNumberFormat.setTraversable(false);
			projectFormat.setTraversable(false);
			nameFormat.setTraversable(false);
		}
		else
		{
			// Project editor with a sorted combo list; its popup size comes from a user view
			// setting under the key given.
			ListSelectionField projectField = new ListSelectionField();
			projectField.setModel(sortedProjectModel);
			projectField.setPopupSizeController(
					new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeProject",
							getUIScaleContext()));
			projectField.setRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index,
						boolean isSelected, boolean cellHasFocus)
				{
					// Empty or null entries are shown as three spaces instead of an empty string.
					Object newValue = value != null && value.toString().length() != 0 ? value : "   ";
					return super.getListCellRendererComponent(list, newValue, index, isSelected, cellHasFocus);
				}

			});
			// The formats are shared objects, so setting an editor here applies to every cell that
			// uses the format.
			projectFormat.setCellEditor(projectField);

			// Amount cells get a new number field on each rebuild, while the day column reuses
			// dayNumberField, which keeps the min and max set earlier.
			amountFormat.setCellEditor(new FormattedNumberField());
			nameFormat.setCellEditor(new StringField());
			dayNumberFormat.setCellEditor(dayNumberField);
			amountFormat.setTraversable(true);
			projectFormat.setTraversable(true);
			dayNumberFormat.setTraversable(true);
			nameFormat.setTraversable(true);
		}
		
		// Fired after all structural changes, so the views refresh once per rebuild.
		dataSheet.fireSheetChanged();
		totalSheet.fireSheetChanged();
	}

	/**
	 * Adds a row to the model list and selects the row.
	 */
	private void addRow()
	{
		// The new row copies name and day from the row under the cursor, which lets similar
		// entries be typed quickly; with no cursor or no rows it uses day 0 and a default name.
		List rows = (List) sectionModel.get(rowsKey);
		Optional<LNTableCell> optional = getCurrentCell2();

		int dayInMonth = 0;
		NameData name = (NameData) (UIName.DE("neuer Name"));
		int column = 0;

		// The cursor row indexes straight into rows, because data-sheet row i shows rows.get(i).
		if (optional.isPresent() && !rows.isEmpty())
		{
			ExpenseReportRowContainer currentContainer = (ExpenseReportRowContainer) (rows.get(optional.get().getRow()));
			name = currentContainer.getName();
			dayInMonth = currentContainer.getDayInMonth();
			column = optional.get().getColumn();
		}

		// The empty container is tied to the model's month.
		ExpenseReportRowContainer rowContainer = ExpenseReportRowContainer.getEmptyContainer((Month) (sectionModel
				.get(MONTH_KEY)));
		rowContainer.setDayInMonth(dayInMonth);
		rowContainer.setName(name);
		// Adding to the list fires nothing; the change is announced in selectRow, which fires the
		// rows key and so rebuilds the sheet.
		rows.add(rowContainer);

		// Focus is requested before the current cell is set, so the selection shows in the focused
		// table.
		sheetTable.requestFocus();
		selectRow(rowContainer, column);
	}

	/**
	 * Get current cell.
	 * 
	 * @return The currently selected table cell. 
	 */
	private Optional<LNTableCell> getCurrentCell2()
	{
		// The data sheet is the first of the two sheet tables; all cursor logic here works on it
		// only.
		return sheetTable.getSheetTable1().getCurrentCell();
	}

	/**
	 * Removes a row (the last), if it's empty.
	 */
	private void removeRow()
	{
		// Only the last row can be removed, and only when hasEntries reports nothing in it;
		// otherwise an error dialog is shown.
		List rows = (List) sectionModel.get(rowsKey);
		Optional<LNTableCell> optional = getCurrentCell2();

		if (rows.isEmpty())
		{
			return;
		}

		ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) (rows.get(rows.size() - 1));

		if (!rowContainer.hasEntries())
		{
			rows.remove(rowContainer);
			// The cursor stays near where it was: e.g. with 3 rows and the cursor on row 2,
			// removal leaves 2 rows and selects min(2, 1) = 1 in the same column. With no cursor
			// or no rows left, selectRow(null, 0) only fires the change.
			optional.filter(cell -> !rows.isEmpty()).ifPresentOrElse(
					cell -> selectRow((ExpenseReportRowContainer) rows
							.get(Math.min(cell.getRow(), rows.size() - 1)), cell.getColumn()),
					() -> selectRow(null, 0));
		}
		else
		{
			// The dialog is owned by the detail panel context's window.
			LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Zeile entfernen"),
					UIText.DE("Die letzte Zeile kann nicht entfernt werden, da sie nicht leer ist."));
		}
	}

	/**
	 * Adds one or more categories.
	 */
	private void addCategories()
	{
		List categories = (List) sectionModel.get(categoryKey);

		// The dialog gets the current categories; the result gives all chosen nodes and one node
		// for the cursor.
		DefaultExplorerDetailSectionDialogCreator.Result result = ExpenseCategoryDialogCreator.showDialog(this,
				context, context.getAppFrameViewConfig(), categories);

		// Cancel leaves model and cursor unchanged.
		if (result.wasDialogCanceled())
		{
			return;
		}
		Object[] selectedCategories = result.getSelectedNodes();
		Object categoryToSelect = result.getSelectedNode();
		// Read again after the dialog; this is the same model entry as categories.
		List entryCategories = (List) sectionModel.get(categoryKey);
		Optional<LNTableCell> entity = getCurrentCell2();
		int row = 0;
		if (entity.isPresent())
		{
			row = entity.get().getRow();
		}

		// Categories already present are skipped, so picking one twice adds no duplicate column;
		// each added category fires a change and so a rebuild.
		for (Object object : selectedCategories)
		{
			IdentifiableView selectedCategory = (IdentifiableView) object;
			if (!entryCategories.contains(selectedCategory))
			{
				entryCategories.add(selectedCategory);
				sectionModel.firePropertyChange(categoryKey);
			}
		}
		// The position in the ordered category list plus the offset 3 gives the sheet column, e.g.
		// index 1 gives column 4. If the node is not in the list, indexOf gives -1 and the cursor
		// lands on column 2, the project column.
		int column = getSelectedCategories().indexOf(categoryToSelect);

		// ensure that the sheet has the focus, before the new column is
		// selected.
		sheetTable.requestFocus();
		sheetTable.getSheetTable1().setCurrentCell(row, column + 3);
	}

	/**
	 * Removes the currently selected category.
	 */
	private void removeCategory()
	{
		// Needs a current cell; the button's usability also requires it to be a category cell, so
		// the cast below expects a CategoryFormula column.
		if (getCurrentCell2().isEmpty())
		{
			return;
		}
		int column = getCurrentCell2().get().getColumn();
		Sheet model = getSheet2();
		CategoryFormula formula = (CategoryFormula) model.getColumn(column).getFormula();
		ExpenseCategoryDataContainer category = formula.getCategory();
		List categories = (List) sectionModel.get(categoryKey);

		int rows = model.getRowCount();

		// Each row's value in this category is set to zero through CategoryFormula.setValue before
		// the category is dropped, so no amounts stay behind for an unshown category.
		for (int cnt = 0; cnt < rows; ++cnt)
		{
			model.getCell(cnt, column).setValue(null);
		}

		// Removing the category and firing its key rebuilds the sheet without that column.
		categories.remove(category);
		sectionModel.firePropertyChange(categoryKey);

		LNTableCell selected = sheetTable.getSheetTable1().getSelectionModel().getSelection().getFocusedCell();
		// After the rebuild the focused column may now be the row-total column, e.g. with
		// categories at 3 and 4 and the total at 5, removing column 4 leaves the total at 4; the
		// cursor then moves one left onto the last category.
		if (selected.getColumn() == model.getColumnCount() - 1)
		{
			LNTableSelection selection = new LNTableSelection(selected.getRow(), selected.getColumn() - 1);
			sheetTable.getSheetTable1().getSelectionModel().setSelection(selection, true, true);
		}
	}

	/**
	 * Checks, if the selected cell is a data cell.
	 * 
	 * @return true, if the selected cell is a data cell.
	 */
	private boolean isCategoryCellSelected()
	{
		// Negative indexes, which the check treats as no real data cell, give false, as does an
		// empty cursor.
		return getCurrentCell2().filter(cell -> cell.getRow() >= 0 && cell.getColumn() >= 0)
				.map(cell -> {
					Cell dataCell = getSheet2().getCell(cell);
					return CATEGORY_CELL_TYPE.equals(dataCell.getCellType());
				}).orElse(false);
	}

	/**
	 * Get the Sheet.
	 * 
	 * @return the Sheet.
	 */
	private Sheet getSheet2()
	{
		// Same sheet as dataSheet, reached through the table so the index matches the table's cell
		// coordinates.
		return sheetTable.getSheetTable1().getSheet();
	}

	/**
	 * Selects a row and sets the current cell to a certain column.
	 * 
	 * @param selection 
	 * 			This row object is used to get the index. 
	 * @param column 
	 * 			Index of the column to set the current cell. 
	 */
	private void selectRow(ExpenseReportRowContainer selection, int column)
	{
		// Looks up the index before firing, then fires the rows key so the sheet is rebuilt, then
		// sets the cursor on the rebuilt sheet.
		int rowIndex = ((List) sectionModel.get(rowsKey)).indexOf(selection);
		sectionModel.firePropertyChange(rowsKey);
		// A null or missing selection gives -1, which leaves the cursor as it is.
		if (rowIndex >= 0)
		{
			sheetTable.getSheetTable1().setCurrentCell(rowIndex, column);
		}
	}

	/**
	 * Returns the selected categories in the order of the category data model.
	 * 
	 * @return A list of ExpenseCategoryDataContainers
	 */
	private List getSelectedCategories()
	{

		// Copies the global category list, whose order decides the column order.
		List allCategories = new ArrayList();

		ListDataModel model = (ListDataModel) DataModelAccess.get(ExpenseCategoryDataModelGenerator.class);
		List containers = model.getList();
		for (Iterator iter = containers.iterator(); iter.hasNext();)
		{
			allCategories.add(iter.next());
		}

		List selectedCategories = (List) sectionModel.get(categoryKey);
		List result = new ArrayList();
		
		// Keeps the global order and only the categories in this section's list, e.g. global A, B,
		// C with selection C, A gives A, C. Selected entries not found in the global model are
		// dropped.
		for (Object containerView: allCategories)
		{
			if(selectedCategories.contains(containerView))
			{
				result.add(containerView);
			}
		}
		
		return result;
	}

	/**
	 * Class managing the column widths of the sheet.
	 */
	private static class ColumnWidths implements ColumnWidthController
	{
		/**
		 * Fixed pixel widths for day number, weekday and project; every later column shares
		 * remainingColumnWidth.
		 */
		private int firstColumnWidth = 40;

		private int secondColumnWidth = 80;

		private int thirdColumnWidth = 100;

		private int remainingColumnWidth = 90;

		private int rowLabelWidth = 200;

		private int firstRowLabelWidth = 50;

		/**
		 * Zero weight for every column, so extra width is not shared out to columns.
		 */
		public double getColumnAdjustingWeight(int column)
		{
			return 0.0d;
		}

		public boolean setColumnAdjustingWeight(int column, double weight)
		{
			return false;
		}

		/**
		 * Any index from 3 on, whether a category or the total, uses the shared width.
		 */
		public int getColumnWidth(int column)
		{
			if (column == 0)
			{
				return firstColumnWidth;
			}
			if (column == 1)
			{
				return secondColumnWidth;
			}
			if (column == 2)
			{
				return thirdColumnWidth;
			}
			return remainingColumnWidth;
		}

		public boolean setColumnWidth(int column, int width)
		{
			if (column == 0)
			{
				firstColumnWidth = width;
			}
			else if (column == 1)
			{
				secondColumnWidth = width;
			}
			else if (column == 2)
			{
				thirdColumnWidth = width;
			}
			else
			{
				// Resizing any column from index 3 on changes the width of all of them at once.
				remainingColumnWidth = width;
			}
			return true;
		}

		public double getRowLabelAdjustingWeight(int labelIndex)
		{
			return 0.0d;
		}

		/**
		 * Label column 0, the row number, is narrow; label column 1, the name, is wide.
		 */
		public int getRowLabelWidth(int labelIndex)
		{
			if (labelIndex == 0)
			{
				return firstRowLabelWidth;
			}
			return rowLabelWidth;
		}

		public boolean setRowLabelWidth(int labelIndex, int width)
		{
			if (labelIndex == 0)
			{
				firstRowLabelWidth = width;
			}
			else
			{
				rowLabelWidth = width;
			}
			return true;
		}
	}

	/**
	 * Cell formula for a category amount.
	 */
	private class CategoryFormula implements CellFormula
	{
		/**
		 * The category.
		 */
		private final ExpenseCategoryDataContainer category;

		/**
		 * Constructor.
		 * 
		 * @param category
		 *            The category for which the formula is used.
		 */
		public CategoryFormula(ExpenseCategoryDataContainer category)
		{
			this.category = category;
		}

		/**
		 * Reads the amount of this category from the row container matching the cell's row.
		 */
		public Object getValue(Cell cell)
		{
			List rows = (List) (sectionModel.get(rowsKey));

			// Empty list means the placeholder row is shown, which has no container behind it.
			if (rows.isEmpty())
			{
				return null;
			}
			else
			{
				ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) (rows.get(cell.getRowIndex()));
				return new FormattedNumber(rowContainer.getValue(category), 2, false);
			}
		}

		public boolean setValue(Cell cell, Object cellValue)
		{
			// Amounts are kept as long values; a cleared cell stores 0.
			long value = cellValue == null ? 0 : ((FormattedNumber) cellValue).longValue();
			ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) ((List) (sectionModel.get(rowsKey)))
					.get(cell.getRowIndex());
			rowContainer.setExpenseValue(category, value);
			// Firing the rows key rebuilds the sheet, which also recreates the SummaryFormulas, so
			// the cached totals are computed again.
			sectionModel.firePropertyChange(rowsKey);
			return true;
		}
		
		public ExpenseCategoryDataContainer getCategory()
		{
			return category;
		}
	}

	/**
	 * Cell formula for a day.
	 */
	private class DayFormula implements CellFormula
	{
		/**
		 * {@inheritDoc}
		 * 
		 * @see CellFormula#getValue(Cell)
		 */
		@Override
		public Object getValue(Cell cell)
		{
			// Shared by the day-number and weekday columns, which both show the row's date.
			List rows = (List) (sectionModel.get(rowsKey));

			if (rows.isEmpty())
			{
				return null;
			}
			else
			{
				ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) (rows.get(cell.getRowIndex()));
				
				Month month = (Month) sectionModel.get(MONTH_KEY);
				Date monthDay = LisaTimeUtil.toDate(month.getFirstDay());
				// dayInMonth is a zero-based offset from the month's first day, e.g. 4 gives the
				// 5th.
				Date date = (Date) monthDay.add(Days.valueOf(rowContainer.getDayInMonth()));
				
				// Column 0 shows the day of the month as a number, any other column the weekday as
				// text.
				if(cell.getColumnIndex() == 0)
				{
					return new FormattedNumber(date.getDay(), 0, false);
				}
				else
				{
					return date.getDayAsText();
				}
			}
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see CellFormula#setValue(Cell, Object)
		 */
		@Override
		public boolean setValue(Cell cell, Object aValue)
		{
			// The one-based entry is turned into a zero-based offset, e.g. 5 becomes 4; a cleared
			// cell gives 0, the first day.
			int dayInMonth = aValue == null ? 0 : ((FormattedNumber) aValue).intValue() - 1;

			ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) ((List) (sectionModel.get(rowsKey)))
					.get(cell.getRowIndex());
			rowContainer.setDayInMonth(dayInMonth);
			// selectRow fires the rows key and keeps the cursor on the edited row and column after
			// the rebuild.
			selectRow(rowContainer, cell.getColumnIndex());
			return true;
		}
	}

	/**
	 * Cell formula for a project.
	 */
	private class ProjectFormula implements CellFormula
	{
		/**
		 * {@inheritDoc}
		 * 
		 * @see CellFormula#getValue(Cell)
		 */
		@Override
		public Object getValue(Cell cell)
		{
			// Shows the row container's project, which the combo editor chooses from projectModel.
			List rows = (List) (sectionModel.get(rowsKey));

			if (rows.isEmpty())
			{
				return null;
			}
			else
			{
				ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) (rows.get(cell.getRowIndex()));
				return rowContainer.getProject();
			}
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see CellFormula#setValue(Cell, Object)
		 */
		@Override
		public boolean setValue(Cell cell, Object aValue)
		{
			ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) ((List) (sectionModel.get(rowsKey)))
					.get(cell.getRowIndex());
			// The combo editor delivers an IdentifiableView, which is stored as the row's project.
			rowContainer.setProject((IdentifiableView) aValue);
			sectionModel.firePropertyChange(rowsKey);
			return true;
		}
	}

	/**
	 * Cell formula for a name.
	 */
	private class NameFormula implements CellFormula
	{
		/**
		 * {@inheritDoc}
		 * 
		 * @see CellFormula#getValue(Cell)
		 */
		@Override
		public Object getValue(Cell cell)
		{
			// Only column-label cells of the name column reach this branch; header row 0 shows
			// Position and row 1 stays empty.
			if (cell instanceof LabelCell && ((LabelCell) cell).isColumnLabelCell())
			{
				return cell.getRowIndex() == 0 ? UIText.DE("Position") : null;
			}
			else
			{
				List rows = (List) (sectionModel.get(rowsKey));

				// Text shown in the placeholder row when the list is empty.
				if (rows.isEmpty())
				{
					return UIText.DE("keine Einträge vorhanden");
				}
				else
				{
					// Guards rows of the sheet that lie beyond the list and shows a note instead.
					if (cell.getRowIndex() >= rows.size())
					{
						return UIText.DE("keine weiteren Einträge vorhanden");
					}
					ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) (rows
							.get(cell.getRowIndex()));
					return rowContainer.getName();
				}
			}
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see CellFormula#setValue(Cell, Object)
		 */
		@Override
		public boolean setValue(Cell cell, Object aValue)
		{
			// Null becomes Name.NIL, NameData is used as it is, and any other value is taken as a
			// String and turned into a name via Name.safeValueOf.
			NameData data = aValue == null ? (NameData) (Name.NIL) : aValue instanceof NameData ? (NameData) aValue
					: (NameData) (Name.safeValueOf((String) aValue));

			ExpenseReportRowContainer rowContainer = (ExpenseReportRowContainer) ((List) (sectionModel.get(rowsKey)))
					.get(cell.getRowIndex());
			rowContainer.setName(data);
			selectRow(rowContainer, -cell.getColumnIndex());
			return true;
		}
	}

	/**
	 * Cell-Formula, which displays a total value.
	 */
	private class TotalFormula implements CellFormula
	{
		public TotalFormula()
		{
		}

		@Override
		public Object getValue(Cell cell)
		{
			// Empty list: the placeholder row shows no total.
			List rows = (List) (sectionModel.get(rowsKey));
			if (rows.isEmpty())
			{
				return null;
			}

			// Returns the row's amount for its own assigned category, which may be null when the
			// row has none.
			ExpenseReportRowContainer row = (ExpenseReportRowContainer) (rows.get(cell.getRowIndex()));
			ExpenseCategoryDataContainer category = row.getExpenseCategory();
			return new FormattedNumber(row.getValue(category), 2, false);
		}

		@Override
		public boolean setValue(Cell cell, Object aValue)
		{
			// Read-only: the value is derived, so edits are refused.
			return false;
		}
	}

	/**
	 * Cell-Formula, which displays a summary value of a list of cells.
	 */
	private class SummaryFormula implements CellFormula
	{
		/**
		 * Set for a per-category column; null in the overall column.
		 */
		private ExpenseCategoryDataContainer category;

		/**
		 * Cached sum of this category over all rows; computed on first use and kept for this
		 * instance's life.
		 */
		private Long categoryTotal;

		private Long grandTotal;

		/**
		 * Despite its name, holds the summed tax of all categories, see computeNetTotal.
		 */
		private Long netTotal;
		
		/**
		 * Set only for the overall column; null in per-category columns.
		 */
		private List categories;
		
		/**
		 * Constructor.
		 * 
		 * @param category
		 *            The category for which this formula is used.
		 */
		public SummaryFormula(ExpenseCategoryDataContainer category)
		{
			// Per-category form, used under each category column.
			this.category = category;
		}
		
		/**
		 * Overall form, used under the row-total column.
		 */
		public SummaryFormula(List categories)
		{
			this.categories = categories;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see CellFormula#getValue(Cell)
		 */
		@Override
		public Object getValue(Cell cell)
		{
			// computes the values for the last column in the second sheet 
			if (cell.getColumnIndex() == dataSheet.getColumnCount() - 1)
			{
				// Totals are computed on the first call and then cached; refreshSheets creates new
				// instances, so values are fresh after each rebuild.
				if (grandTotal == null)
				{
					computeGrandTotal();
				}
				
				if (netTotal == null)
				{
					computeNetTotal();
				}
				
				// Rows follow initTables: 0 net = gross minus summed tax, 1 tax, 2 gross. E.g.
				// gross 21900 and tax 1900 give net 20000.
				int rowIndex = cell.getRowIndex();
				if (rowIndex == 0)
				{
					return new FormattedNumber(grandTotal.longValue() - netTotal.longValue(), 2, false);
				}
				else if (rowIndex == 1)
				{
					// Only the boolean differs between the branches, chosen by whether the gross
					// total is zero.
					if (grandTotal.longValue() != 0)
					{
						return new FormattedNumber(netTotal.longValue(), 2, true);
					}
					else
					{
						return new FormattedNumber(netTotal.longValue(), 2, false);
					}
				}
				else if (rowIndex == 2)
				{
					return new FormattedNumber(grandTotal.longValue(), 2, false);
				}
				else
				{
					throw new IllegalArgumentException("Wrong Cell: Column" + cell.getColumnIndex() + "/ Row " + cell.getRowIndex());
				}
			}
			
			// Per-category column: the gross sum of this category over all rows.
			if (categoryTotal == null)
			{
				categoryTotal = computeCategoryTotal(category);
			}

			int rowIndex = cell.getRowIndex();
			if (rowIndex == 0)
			{
				// Net is the gross total minus the tax contained in it, e.g. 11900 at 19 gives tax
				// 1900 and net 10000.
				long tax =  computeTax(categoryTotal.longValue(), category.getPercentage());
				long netSum = categoryTotal - tax;
				return new FormattedNumber(netSum, 2, false);
			}
			else if (rowIndex == 1)
			{
				long tax = computeTax(categoryTotal.longValue(), category.getPercentage());
				if (categoryTotal.longValue() != 0)
				{
					return new FormattedNumber(tax, 2, true);
				}
				else
				{
					return new FormattedNumber(tax, 2, false);
				}
			}
			else if (rowIndex == 2)
			{
				return new FormattedNumber(categoryTotal.longValue(), 2, false);
			}
			else
			{
				throw new IllegalArgumentException("Wrong Cell: Column" + cell.getColumnIndex() + "/ Row " + cell.getRowIndex());
			}
		}

		/**
		 * Sums every row's amounts over the categories list; only valid in the overall column,
		 * where categories is set.
		 */
		private void computeGrandTotal() 
		{
			List rows = (List) (sectionModel.get(rowsKey));
			
			long grandTotal = 0;
			
			for (Iterator rowIt = rows.iterator(); rowIt.hasNext();)
			{
				ExpenseReportRowContainer row = (ExpenseReportRowContainer) rowIt.next();
			
				long rowTotal = 0;
			
				// Only the listed categories count, so amounts under categories not shown in the
				// sheet are left out.
				for (Iterator iter = categories.iterator(); iter.hasNext();)
				{
					ExpenseCategoryDataContainer category = (ExpenseCategoryDataContainer) iter.next();
					rowTotal += row.getValue(category);
				}
				
				grandTotal += rowTotal;
			}
			
			this.grandTotal = grandTotal;
		}

		/**
		 * Compute the sum of the tax values of all categories.
		 */
		private void computeNetTotal()
		{
			// Tax is computed per category from that category's total and rate, then summed;
			// rounding happens per category before summing.
			long netSum = 0;
			
			for (Iterator iter = categories.iterator(); iter.hasNext();)
			{
				ExpenseCategoryDataContainer category = (ExpenseCategoryDataContainer) iter.next();
				long categoryTotal = computeCategoryTotal(category);
				long tax = computeTax(categoryTotal, category.getPercentage());

				netSum += tax;
			}
			
			netTotal = netSum;
		}
		
		/**
		 * Compute the tax value from total and tax percentage.
		 */
		private long computeTax(long total, long percentage)
		{
			// Takes the tax out of a gross amount: total × p / (100 + p), rounded to the nearest
			// whole unit. E.g. 11900 at 19 gives 11900 × 19 / 119 = 1900; a rate of 0 gives 0.
			return Math.round(1.0 * total * percentage / (100.0 + percentage));
		}

		/**
		 * Compute the category total.
		 * @param category the category
		 * @return category total.
		 */
		private long computeCategoryTotal(ExpenseCategoryDataContainer category)
		{
			// Reads the row list fresh on each call; the result is the plain sum, with no tax
			// taken out.
			long categoryTotal = 0;
			List rows = (List) (sectionModel.get(rowsKey));

			for (Iterator rowIt = rows.iterator(); rowIt.hasNext();)
			{
				ExpenseReportRowContainer row = (ExpenseReportRowContainer) rowIt.next();
				categoryTotal += row.getValue(category);
			}
			return categoryTotal;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see CellFormula#setValue(Cell, Object)
		 */
		@Override
		public boolean setValue(Cell cell, Object value)
		{
			return false;
		}
	}

	/**
	 * Header Creator for printing this sheet.
	 */
	private class PrintHeaderCreator implements Explorer.HeaderCreator
	{

		/**
		 * Creates a header with iformation about month, user and tipe of payment.
		 * 
		 * @return The new header.
		 * @see com.calnolio.lisa.applicationframe.section.explorer.Explorer.HeaderCreator#createHeader()
		 */
		@Override
		public HeaderFooter createHeader()
		{
			// The header centers one line: user, month and the payment type.
			HeaderFooter h = new HeaderFooter(true);
			String month = sectionModel.get(MONTH_KEY).toString();
			String user = sectionModel.get("user").toString();
			// The payment type label depends only on which category key this panel was given: the
			// private key gives "privat bezahlt", any other key the company card label.
			String category = categoryKey.equals("privateExpenseCategories") ? DisplayDataFormatContextManager
					.toDisplayString(UIText.DE("privat bezahlt"))
					: DisplayDataFormatContextManager.toDisplayString(UIText.DE("Firmen-Eurocard"));
			// Both month and user must be set in the model, since toString is called on them
			// directly.
			h.setCenterComponent(new StringHeaderFooterPart(Text.valueOf(user + ", " + month + ", " + category)));
			return h;
		}
	}
}
