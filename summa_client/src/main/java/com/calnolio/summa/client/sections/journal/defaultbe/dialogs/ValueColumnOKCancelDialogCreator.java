/*
 * Shows a modal OK/Cancel dialog in which the user edits a list of booking-period rows, each a
 * month from a given range plus a comment, and hands the edited list back in a result map.
 * showDialog builds the creator. Its constructor puts the passed containers into a new list inside
 * a table model, registers a property listener and lays out a list editor with a warning label and
 * a sort link. Each model change fires a property on a private panel model. The listener then
 * checks whether the months are in order, shows or hides the warning, and repacks the dialog. A
 * row handler inserts new rows and derives their month from the neighbouring rows.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.dialogs;

import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.journal.defaultbe.WrapperBookingMonthContainer;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public final class ValueColumnOKCancelDialogCreator {
	private final LNLabel nonChronologicalLabel = LNLabel.createCaption(UIText.DE("Die Buchungsperioden sind zurzeit nicht chronologisch angeordnet!"));
	private final LNHyperlink sortLink = new LNHyperlink(UIText.DE("Buchungsperioden chronologisch anordnen"));
	private final BookingMonthTableModel bookingMonthModel;
	private final FormPanel formPanel = new FormPanel(true);
	private final MonthRange monthRange;

	

	/**
	 * The model fires this name and the listener filters on it, so both sides must use the same
	 * string.
	 */
	private static String bookingMonthChangedProperty = "bookingMonthchanged";

	public static ResultMap<String> showDialog(UIContext uiContext, List<WrapperBookingMonthContainer> initialContainers,
			MonthRange monthRange) {

		ValueColumnOKCancelDialogCreator factory = new ValueColumnOKCancelDialogCreator(initialContainers, monthRange);
		OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(uiContext);
		builder.owner(uiContext);
		builder.content(factory.formPanel);
		builder.title(UIText.DE("Wertespalten bearbeiten"));
		XOKCancelDialog dialog = builder.create();
		dialog.show();
		// The list is set even when the dialog was canceled, so callers must check the cancel
		// flag. Month and comment edits change the caller's container objects directly. Row order,
		// additions and removals affect only the model's own list.
		ResultMap<String> resultMap = new ResultMap<String>(dialog.isCanceled());
		resultMap.set("selectedBookingMonthContainers", factory.getContainers());
		return resultMap;
	}

	private ValueColumnOKCancelDialogCreator(List<WrapperBookingMonthContainer> initialContainers, MonthRange monthRange) {

		this.monthRange = monthRange;
		DialogPanelModel panelModel = new DialogPanelModel();
		bookingMonthModel = new BookingMonthTableModel(initialContainers, this.monthRange, panelModel);
		
		// Showing or hiding the warning changes the panel's height, so the enclosing dialog is
		// repacked. Before the dialog exists there is no ancestor, and the repack is skipped.
		PropertyChangeListener listener = event -> {
			if (Util.equals(event.getPropertyName(), bookingMonthChangedProperty)) {
				updateWarningVisibility();
				XDialog ancestor = LNSwingUtilities.getXDialogAncestorOrNull(formPanel);
				if (ancestor != null) {
					ancestor.pack();
					ancestor.ensureVisibility();
				}
			}
		};
		panelModel.getPropertyChangeFacade().addPropertyChangeListener(bookingMonthChangedProperty, listener);

		// Initialise Label
		nonChronologicalLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		nonChronologicalLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);

		// Action on sortLink
		sortLink.addActionListener((ActionEvent e) -> {
			// Equal months compare as 0, an earlier month as -1, anything else as 1. List.sort is
			// stable, so rows with the same month keep their relative order. The refresh that
			// follows fires the property, and the warning disappears.
			bookingMonthModel.getList().sort((WrapperBookingMonthContainer o1, WrapperBookingMonthContainer o2) -> {
				if (o1.getMonth().equals(o2.getMonth())) {
					return 0;
				}
				if (o1.getMonth().before(o2.getMonth())) {
					return -1;
				}
				return 1;
			});
			bookingMonthModel.refresh();
		});

		// No property event fires during construction, so the initial warning state is computed
		// here from the starting list.
		buildLayout();
		updateWarningVisibility();
	}

	private List<WrapperBookingMonthContainer> getContainers() {
		return bookingMonthModel.getList();
	}

	private void buildLayout() {

		AddBookingMonthRowHandler addRowHandler = new AddBookingMonthRowHandler(bookingMonthModel, monthRange);

		// table
		ListEditor list = new ListEditor(bookingMonthModel);
		list.setAddEmptyRowHandler(addRowHandler);
		list.setPrintAvailable(true);

		// layout
		formPanel.add(0, 0, list);
		formPanel.add(0, 1, nonChronologicalLabel);
		formPanel.add(0, 2, sortLink);
		formPanel.setRowToCrunchIfNecessary(list, 100);
	}

	private void updateWarningVisibility() {

		List<WrapperBookingMonthContainer> monthContainer = bookingMonthModel.getList();

		boolean monthsAreChronological = true;
		WrapperBookingMonthContainer formerContainer = null;

		for (WrapperBookingMonthContainer container : monthContainer) {
			Month currentMonth = container.getMonth();
			// A pair breaks the order only when the previous month is strictly after the current
			// one; repeated months still count as ordered. Example: Jan, Mar, Feb fails at Feb
			// because Mar is neither before nor equal to Feb. An empty or one-row list counts as
			// ordered.
			if (formerContainer != null && !formerContainer.getMonth().before(currentMonth) && !formerContainer.getMonth().equals(currentMonth)) {
				monthsAreChronological = false;
				break;
			}
			formerContainer = container;
		}

		nonChronologicalLabel.setVisible(!monthsAreChronological);
		sortLink.setVisible(!monthsAreChronological);
	}

	private static final class BookingMonthTableModel extends AbstractListEditorModel<WrapperBookingMonthContainer> {
		private static final LNTableCellType BOOKING_PERIOD_CELL_TYPE = new LNTableCellType("BOOKING_PERIOD");

		private final List<WrapperBookingMonthContainer> containers;
		private final LNCellFormat monthFormat;
		private final LNCellFormat commentFormat;
		private final DialogPanelModel panelModel;

		private BookingMonthTableModel(List<WrapperBookingMonthContainer> containers, MonthRange monthRange, DialogPanelModel panelModel) {
			super(1, 3, BOOKING_PERIOD_CELL_TYPE);
			this.containers = new ArrayList<WrapperBookingMonthContainer>(containers);
			this.panelModel = panelModel;
			// The month cell editor offers every month of the range as a choice.
			Month[] allMonths = monthRange.toArray();
			ArrayList<Month> monthList = new ArrayList<Month>();
			Collections.addAll(monthList, allMonths);
			ListSelectionField monthEditor = new ListSelectionField(monthList);
			monthFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			monthFormat.setCellEditor(monthEditor);
			monthFormat.setCellContentFormatter(new DefaultLNCellContentFormatter() {
				@Override
				public String toString(Object value) {
					// Column 1 always holds a Month, so the cast holds for the month cells.
					return ((Month) value).getLongNumericName();
				}
			});
			commentFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			commentFormat.setCellEditor(new StringField());
		}

		protected List<WrapperBookingMonthContainer> getList() {
			return containers;
		}
		
		public boolean isRowRemovable(int row) {
			// Removal is disabled while only one row is left, so the list keeps at least one
			// entry.
			return getList().size()>1;
		}
		
		@Override
		public void removeRows(List<Integer> rows) {
			List<Integer> transformableRows = new ArrayList<>(rows);
			
			// When as many rows are selected as the list holds, the row holding the first list
			// element is dropped from the removal so that one row survives. Example: with 3 rows,
			// the selection [0,1,2] finds the first element at position 0 and becomes [1,2].
			// remove(int) removes by position in the selection, not by row value. The assert runs
			// only when assertions are enabled.
			if(rows.size()>=getList().size()){
				WrapperBookingMonthContainer monthExceptionWrapperContainer =getList().get(0);
				int indexToRemove = -1;
				for (int i = 0; i < rows.size(); i++) {
					if(getList().get(rows.get(i)).equals(monthExceptionWrapperContainer)){
						indexToRemove=i;
						break;
					}
				}
				assert(indexToRemove>-1);
				transformableRows.remove(indexToRemove);
			}
			
			super.removeRows(transformableRows);
		}

		public void insertRow(int row, Object obj) {
		}

		@Override
		public Object getValue(int row, int column) {

			WrapperBookingMonthContainer item = getList().get(row);
			switch (column) {
			// Index
			case 0:
				// Column 0 shows a 1-based running number taken from the row position; it is not
				// stored.
				return row + 1;
			// Booking Month
			case 1:
				return item.getMonth();
			// Comment
			case 2:
				return item.getComment();
			default:
				throw new IllegalStateException("snh - unhandled columnIndex " + column);
			}
		}

		@Override
		public void setValue(int row, int column, Object value) {

			WrapperBookingMonthContainer item = getList().get(row);
			switch (column) {
			// Booking Month
			case 1:
				// A null selection is ignored. Picking the same month again fires nothing, which
				// avoids a needless repack.
				if (value == null)
					return;
				Month selectedMonth = (Month) value;
				if (Util.equals(item.getMonth(), selectedMonth))
					return;
				item.setMonth(selectedMonth);
				fireModelChanged();
				return;
			// Comment
			case 2:
				// Null clears the comment and still fires a change, because null is not a String.
				// An empty string returns early, keeping the stored comment and firing nothing.
				if (value == null)
					item.setComment(null);
				if (value instanceof String) {
					if (StringUtil.isEmpty((String) value))
						return;
					item.setComment((String) value);
				}
				fireModelChanged();
				return;
			default:
				throw new IllegalArgumentException("snh - unknown colunmIndex " + column);
			}
		}

		public LNCellFormat getCellFormat(int arg0, int column) {

			switch (column) {
			// Index
			case 0:
				return LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT;
			// Booking Month
			case 1:
				return monthFormat;
			// Comment
			case 2:
				return commentFormat;
			default:
				throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}
		
		/**
		 * A new row is started in the month column, using the same month dropdown.
		 */
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return monthFormat;
		}
		public LNTableCellType getCellType(int arg0, int column) {
			switch (column) {
			// Index
			case 0:
				// The derived index column is excluded from copy and paste.
				return LNTableCellType.NO_COPY_PASTE_SUPPORTED;
			// Booking Month
			case 1:
				return BOOKING_PERIOD_CELL_TYPE;
			// Comment
			case 2:
				return LNTableCellType.STRING_CELL_TYPE;
			default:
				throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		@NotNull
		public Data getColumnLabel(int column, int arg1) {
			switch (column) {
			// Index
			case 0:
				return Text.valueOf("#");
			// Booking Month
			case 1:
				return UIText.DE("Buchungsperiode");
			// Comment
			case 2:
				return UIText.DE("Kommentar");
			default:
				throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		@Override
		protected final void fireModelChanged() {
			super.fireModelChanged();
			panelModel.firePropertyChange(bookingMonthChangedProperty);
		}
		/**
		 * Exposes the protected fireModelChanged to the sort link and to the row handler, which
		 * change the list directly.
		 */
		void refresh() {
			fireModelChanged();
		}
	}
	
	private static final class AddBookingMonthRowHandler implements ListEditor.AddEmptyRowHandler {
		final MonthRange range;
		final BookingMonthTableModel model;

		AddBookingMonthRowHandler(BookingMonthTableModel model, MonthRange range) {
			this.range = range;
			this.model = model;
		}

		@Override
		public void addEmptyRow(int row) {
			List<WrapperBookingMonthContainer> containers = model.getList();
			
			// If the row's month is already the last month of the range, a copy of it is inserted
			// before the row, so no month past the range is created. This needs an existing row at
			// that index.
			Month currentMonth = containers.get(row).getMonth();
			if (Util.equals(currentMonth, range.getLastMonth()))
				containers.add(row, new WrapperBookingMonthContainer(currentMonth, null));
			else {
				// If the next row's month is at or before the following month, the current month
				// is duplicated after the row; otherwise the following month is inserted. Example:
				// rows Mar, Jun give Apr at index 1, and rows Mar, Apr give a second Mar.
				if (row + 1 < containers.size()) {
					Month followingMonth = containers.get(row + 1).getMonth();
					if(followingMonth.compareTo(currentMonth.createMonth(+1))<=0)containers.add(row + 1, new WrapperBookingMonthContainer(currentMonth, null));
					else containers.add(row + 1, new WrapperBookingMonthContainer(currentMonth.createMonth(+1), null));
						
				}
				else containers.add(row + 1, new WrapperBookingMonthContainer(currentMonth.createMonth(+1), null));
			}
			// Refresh model
			model.refresh();
		}
	}
	
	/**
	 * Serves as the source of the property change events the outer listener receives; setting
	 * values through it is rejected.
	 */
	private static class DialogPanelModel extends AbstractPanelModel{

		final Map<String,Object> values = new HashMap<>(); 
		@Override
		public final void set(String identifier, Object value) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public final Object get(String identifier) {
			return values.get(identifier);
		}
	}
}
