/*
 * Shows a development order as an editable spreadsheet with one row per team, a final total row,
 * and columns for team label, members, status, planned hours and actual hours, plus a difference
 * column for every order type except PROTOTYPE. The order and its type come from a PanelModel
 * under the devOrderOverview and devOrderType keys. refresh rebuilds rows and columns from an
 * OverviewType layout that maps each row index to a team, a label and a status format. Column
 * formulas read and write the team containers directly and fire model property changes. A listener
 * on the order key then re-fires the sheet, so every cell, totals included, is queried again.
 * initForEditor must run before the other public methods, because they all use the model it
 * stores.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.DevOrderContainer;
import com.calnolio.adam.shared.develop.DevOrderType;
import com.calnolio.adam.shared.develop.DevTeamContainer;
import com.calnolio.adam.shared.develop.TeamState;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.DefaultLNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.DefaultSearchMatcher;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Column formulas that edit members or hours are inner classes because they use this panel's
 * shared editors, login map and helper methods. TeamColumnFormula uses none of them and is static.
 */
public class DevOrderOverviewPanel extends InnerFormPanel
{
	/**
	 * column format
	 */
	protected static interface OverviewCellFormula extends CellFormula
	{
		/**
		 * Format for the cell at the given row. refresh calls it once per row, the total row
		 * included, while building each column.
		 */
		LNCellFormat getCellFormat(int rowIndex);
		/**
		 * Cell type set on the whole column after its cells are formatted. The plan, actual and
		 * difference columns share one type name.
		 */
		LNTableCellType getColumnCellType();
		/**
		 * Header text that addColumnLabels places in the column-label row above this column.
		 */
		@NotNull UIText getColumnLabel();
	}

	/**
	 * Row layout for each order type. Each constant fixes the team rows, the container behind each
	 * row, its short label and its status editor format, and the row after the last team is the
	 * total row. The row count refresh builds for a DevOrderType must equal totalRowIndex() + 1 of
	 * the constant createFormulas picks: PROTOTYPE gets 3 rows with the total at index 2.
	 */
	protected enum OverviewType
	{
		/**
		 * Two team rows, product design and software development, then the total at index 2.
		 */
		DEV_PROTOTYPE
		{
			private static final int FIRST_ROW = 0;
			private static final int SECOND_ROW = 1;
			private static final int THIRD_ROW = 2;

			@Override
			DevTeamContainer teamFor(PanelModel model, int rowIndex) {
				// Reads the order from the model on each call, so cells reflect whichever
				// container is currently stored. The total row and any index outside the layout
				// give null.
				DevOrderContainer order = (DevOrderContainer)model.get(PROPERTY_DEV_ORDER_OVERVIEW);
				switch (rowIndex)
				{
				case FIRST_ROW:
					return order.getProductDesignTeam();
				case SECOND_ROW:
					return order.getSoftwareDevelopmentTeam();
				case THIRD_ROW:
					return null;
				}
				return null;
			}

			@Override int firstRowIndex() { return FIRST_ROW; }

			@Override int totalRowIndex() { return THIRD_ROW; }

			@Override
			@NotNull
			UIText rowLabel(int rowIndex) {
				switch (rowIndex)
				{
				case FIRST_ROW:
					return UIText.DE("PD");
				case SECOND_ROW:
					return UIText.DE("SD");
				case THIRD_ROW:
					return UIText.NIL;
				}
				return UIText.NIL;
			}

			@Override
			public LNCellFormat getCellFormat(int rowIndex) {
				// Design states for row 0, implementation states (which add INCOMPLETE) for row 1,
				// and the total-sum format for the total row or any other index.
				switch (rowIndex)
				{
				case FIRST_ROW:
					return createDesignFormat();
				case SECOND_ROW:
					return createImplementedFormat();
				case THIRD_ROW:
					return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
				}
				return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
			}
		},
		/**
		 * Adds quality assurance as a third team row, which moves the total to index 3.
		 */
		DEV_TECHNICAL
		{
			private static final int FIRST_ROW = 0;
			private static final int SECOND_ROW = 1;
			private static final int THIRD_ROW = 2;
			private static final int FOURTH_ROW = 3;

			@Override
			DevTeamContainer teamFor(PanelModel model, int rowIndex) {
				DevOrderContainer order = (DevOrderContainer)model.get(PROPERTY_DEV_ORDER_OVERVIEW);
				switch (rowIndex)
				{
				case FIRST_ROW:
					return order.getProductDesignTeam();
				case SECOND_ROW:
					return order.getSoftwareDevelopmentTeam();
				case THIRD_ROW:
					return order.getQualityAssuranceTeam();
				}
				return null;
			}

			@Override int firstRowIndex() { return FIRST_ROW; }

			@Override int totalRowIndex() { return FOURTH_ROW; }

			@Override
			@NotNull
			UIText rowLabel(int rowIndex) {
				switch (rowIndex)
				{
				case FIRST_ROW:
					return UIText.DE("PD");
				case SECOND_ROW:
					return UIText.DE("SD");
				case THIRD_ROW:
					return UIText.DE("QA");
				}
				return UIText.NIL;
			}

			@Override
			public LNCellFormat getCellFormat(int rowIndex) {
				switch (rowIndex)
				{
				case FIRST_ROW:
					return createDesignFormat();
				case SECOND_ROW:
					return createImplementedFormat();
				case THIRD_ROW:
					return createAcceptedFormat();
				}
				return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
			}
		},
		/**
		 * Adds documentation between development and quality assurance, giving five rows with the
		 * total at index 4.
		 */
		DEV_ORDER
		{
			private static final int FIRST_ROW = 0;
			private static final int SECOND_ROW = 1;
			private static final int THIRD_ROW = 2;
			private static final int FOURTH_ROW = 3;
			private static final int FIFTH_ROW = 4;

			@Override
			DevTeamContainer teamFor(PanelModel model, int rowIndex) {
				DevOrderContainer order = (DevOrderContainer)model.get(PROPERTY_DEV_ORDER_OVERVIEW);
				switch (rowIndex)
				{
				case FIRST_ROW:
					return order.getProductDesignTeam();
				case SECOND_ROW:
					return order.getSoftwareDevelopmentTeam();
				case THIRD_ROW:
					return order.getDocumentationTeam();
				case FOURTH_ROW:
					return order.getQualityAssuranceTeam();
				}
				return null;
			}

			@Override int firstRowIndex() { return FIRST_ROW; }

			@Override int totalRowIndex() { return FIFTH_ROW; }

			@Override
			@NotNull
			UIText rowLabel(int rowIndex) {
				switch (rowIndex)
				{
				case FIRST_ROW:
					return UIText.DE("PD");
				case SECOND_ROW:
					return UIText.DE("SD");
				case THIRD_ROW:
					return UIText.DE("DOC");
				case FOURTH_ROW:
					return UIText.DE("QA");
				}
				return UIText.NIL;
			}

			@Override
			public LNCellFormat getCellFormat(int rowIndex) {
				switch (rowIndex)
				{
				case FIRST_ROW:
					return createDesignFormat();
				case SECOND_ROW:
					return createImplementedFormat();
				case THIRD_ROW:
					return createDocumentedFormat();
				case FOURTH_ROW:
					return createAcceptedFormat();
				}
				return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
			}
		};

		/**
		 * Returns the container behind a row, or null where the layout has no team. The setValue
		 * methods that write through it expect a team row.
		 */
		abstract DevTeamContainer teamFor(PanelModel model, int rowIndex);
		/**
		 * Index of the total row. Column formulas test against it to switch to sums and to the
		 * total format.
		 */
		abstract int totalRowIndex();
		/**
		 * Index of the first team row. The plan column gives this row a separate format.
		 */
		abstract int firstRowIndex();
		/**
		 * Short team label shown in the Team column. Rows without a team give the empty NIL text.
		 */
		@NotNull abstract UIText rowLabel(int rowIndex);
		/**
		 * Status-column format for a row; ProductionStateColumnFormula delegates to it.
		 */
		abstract LNCellFormat getCellFormat(int rowIndex);

		/**
		 * Builds a fresh format and list editor on every call, so each status cell gets its own
		 * editor instance. The list offers OPEN, PRODUCING and DONE, and DONE is shown and
		 * searched as the design phase word.
		 */
		private static LNCellFormat createDesignFormat() {
			// EnumSet iterates in declaration order, so toArray lists these states in the order
			// TeamState declares them.
			EnumSet<TeamState> states = EnumSet.of(TeamState.OPEN, TeamState.PRODUCING, TeamState.DONE);
			LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			UIText doneText = UIText.DE("Designt");
			ListSelectionField editor = new ListSelectionField(states.toArray());
			// Matcher and renderer get the same word, so text typed to match what is displayed
			// finds DONE.
			editor.setSearchMatcher(new DoneStateSearchMatcher(doneText));
			editor.setRenderer(new SEPARATOR(doneText));
			// The formatter draws the value in the cell when it is not being edited, using the
			// same DONE word as the editor's list.
			format.setCellContentFormatter(new TeamStateCellFormatter(doneText));
			format.setCellEditor(editor);
			return format;
		}

		/**
		 * The implementation phase also allows INCOMPLETE. Here the array, not an EnumSet, fixes
		 * the list order.
		 */
		private static LNCellFormat createImplementedFormat() {
			LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			UIText doneText = UIText.DE("Implementiert");
			ListSelectionField editor = new ListSelectionField(new TeamState[]{
					TeamState.OPEN, TeamState.PRODUCING, TeamState.INCOMPLETE, TeamState.DONE});
			editor.setSearchMatcher(new DoneStateSearchMatcher(doneText));
			editor.setRenderer(new SEPARATOR(doneText));
			format.setCellContentFormatter(new TeamStateCellFormatter(doneText));
			format.setCellEditor(editor);
			return format;
		}

		/**
		 * Same states as the design format, with DONE shown as the acceptance word. Used for the
		 * quality assurance row.
		 */
		private static LNCellFormat createAcceptedFormat() {
			EnumSet<TeamState> states = EnumSet.of(TeamState.OPEN, TeamState.PRODUCING, TeamState.DONE);
			LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			UIText doneText = UIText.DE("Abgenommen");
			ListSelectionField editor = new ListSelectionField(states.toArray());
			editor.setSearchMatcher(new DoneStateSearchMatcher(doneText));
			editor.setRenderer(new SEPARATOR(doneText));
			format.setCellContentFormatter(new TeamStateCellFormatter(doneText));
			format.setCellEditor(editor);
			return format;
		}

		/**
		 * Same states as the design format, with DONE shown as the documentation word. Used only
		 * for the documentation row of DEV_ORDER.
		 */
		private static LNCellFormat createDocumentedFormat() {
			EnumSet<TeamState> states = EnumSet.of(TeamState.OPEN, TeamState.PRODUCING, TeamState.DONE);
			LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			UIText doneText = UIText.DE("Dokumentiert");
			ListSelectionField editor = new ListSelectionField(states.toArray());
			editor.setSearchMatcher(new DoneStateSearchMatcher(doneText));
			editor.setRenderer(new SEPARATOR(doneText));
			format.setCellContentFormatter(new TeamStateCellFormatter(doneText));
			format.setCellEditor(editor);
			return format;
		}

		/**
		 * Lets the list editor's search find DONE by its phase word instead of by its own string.
		 */
		private static class DoneStateSearchMatcher extends DefaultSearchMatcher {
			private final UIText doneText;

			private DoneStateSearchMatcher(@NotNull UIText doneText) {
				this.doneText = doneText;
			}

			@Override
			public boolean matches(@NotNull Object item, String text, boolean trimmed) {
				// DONE is recognised by string comparison, so any item whose toString equals
				// DONE's is matched against the phase word's display string. Every other item goes
				// to the default matching unchanged.
				if (item.toString().equals(TeamState.DONE.toString()))
				{
					return super.matches(DisplayDataFormatContextManager.toDisplayString(doneText), text, trimmed);
				}
				return super.matches(item, text, trimmed);
			}
		}
	}

    /**
     * Model key of the DevOrderContainer. Every formula reads the order under it, and firing it
     * triggers sheetListener.
     */
    private static final String PROPERTY_DEV_ORDER_OVERVIEW = "devOrderOverview";
    /**
     * Model key of the DevOrderType, which decides the rows and columns in refresh.
     */
    private static final String PROPERTY_DEV_ORDER_TYPE = "devOrderType";
    /**
     * Fired after member edits, in addition to the order key.
     */
    private static final String PROPERTY_USERS_ASSIGNED = "assignedUsers";

    /**
     * Separator for member login lists. joinLoginNames writes it followed by a space, which
     * splitNames trims away, so the shown text parses back to the same names.
     */
    private static final String LIST_SEPARATOR = ",";
    /**
     * Rebuilt by refresh. sheetTable is created once as the view over this same instance.
     */
    private final Sheet sheet = new Sheet();
    private final SheetTable sheetTable = new SheetTable(sheet);
    /**
     * Set by initForEditor. activate, deactivate and updateContent dereference it and throw a
     * NullPointerException if called before it.
     */
    private PanelModel model;

    private final UserSelectionField userField = new UserSelectionField();
    /**
     * One editor shared by every member cell; each MemberColumnFormula attaches it to its own
     * format.
     */
    private final StringField textField = new StringField();
    /**
     * One editor shared by plan-hour cells; each PlanTimeColumnFormula attaches it to its own
     * format.
     */
    private final FormattedNumberField hoursField = new FormattedNumberField(new FormattedNumber(0, 2, false), 0, Double.POSITIVE_INFINITY);
    /**
     * Users keyed by lower-cased login name and filled once in initForEditor, so member lookup
     * ignores case.
     */
    private final Map<String, UserTreeDataNode> usersByLogin = new HashMap<String, UserTreeDataNode>();

    /**
     * Re-fires the sheet whenever the order key changes, so cells re-query their formulas and
     * totals and differences follow an edit made in any row.
     */
    private PropertyChangeListener sheetListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            sheet.fireSheetChanged();
        }
    };

    /**
     * The model is stored first because loading users, table setup and refresh all depend on it.
     * The listener is registered here, so a following activate removes it before re-adding it.
     */
    public void initForEditor(PanelModel model) {
        this.model = model;
        this.model.getPropertyChangeFacade().addPropertyChangeListener(PROPERTY_DEV_ORDER_OVERVIEW, sheetListener);
        // The login map must be filled before any member text is parsed.
        loadUsers();
        initUserField();
        configureTable();
        refresh();
    }

    public void activate() {
    	// Removing before adding keeps a single registration when activate follows initForEditor,
    	// or another activate, with no deactivate in between.
    	this.model.getPropertyChangeFacade().removePropertyChangeListener(PROPERTY_DEV_ORDER_OVERVIEW, sheetListener);
    	this.model.getPropertyChangeFacade().addPropertyChangeListener(PROPERTY_DEV_ORDER_OVERVIEW, sheetListener);
        // Rebuilds the sheet so it picks up a type or order changed while the panel was inactive.
        refresh();
    }

    public void deactivate() {
        // Stops sheet re-fires while the panel is inactive; the model and the sheet are left as
        // they are.
        this.model.getPropertyChangeFacade().removePropertyChangeListener(PROPERTY_DEV_ORDER_OVERVIEW, sheetListener);
    }

    public void updateContent() {
        // Rebuilds the whole sheet from the model, for example after the order type changed.
        refresh();
    }

    private void configureTable() {
    	// Columns size to their content, and the table is placed at position 0,0 of the panel's
    	// embedded form layout.
    	sheetTable.setAutoCalcPreferredColumnWidth(true);
    	FormLayout.createEmbeddedDefault(this).add(0, 0, sheetTable);
    }
    /**
     * Clears the sheet and builds it again from the current order type, because both the column
     * set and the row count depend on it.
     */
    private void refresh()
    {
        sheet.clear();
        // The type must be set in the model, because switching on a null enum throws a
        // NullPointerException.
        DevOrderType type = (DevOrderType) model.get(PROPERTY_DEV_ORDER_TYPE);
        List<OverviewCellFormula> cellFormulas = createFormulas(type);
        int totalRowNumber;
        // Each count equals totalRowIndex() + 1 of the OverviewType that createFormulas picks: 3
        // for PROTOTYPE, 4 for TECHNICAL and 5 for every other type.
        switch (type)
        {
        case PROTOTYPE:
        	totalRowNumber = 3;
        	break;
        case TECHNICAL:
        	totalRowNumber = 4;
        	break;
		default:
			totalRowNumber = 5;
			break;
        }
        
        for (int rowIndex = 0; rowIndex < totalRowNumber; rowIndex++)
        {
        	Row row = sheet.addRow();
        	// The last row, the total, gets the sum format at row level.
        	if (rowIndex == totalRowNumber - 1)
        	{
        		row.setFormat(LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT);
        	}
        }
        
        // Columns are added in formula-list order. That order fixes the columns from left to right
        // and the label index used in addColumnLabels.
        for (OverviewCellFormula columnFormula : cellFormulas)
        {
        	Column column = sheet.addColumn();
        	column.setFormula(columnFormula);
        	for (int rowIndex = 0; rowIndex < totalRowNumber; rowIndex++)
        	{
        		// Each cell asks its formula for a format, so a column can give team rows their
        		// editors and the total row the sum format.
        		column.getCell(rowIndex).setFormat(columnFormula.getCellFormat(rowIndex));
        	}
        	column.setCellType(columnFormula.getColumnCellType());
        }
        addColumnLabels(cellFormulas);
		// Notifies the table once, after the full rebuild, so it repaints with the new structure.
		sheet.fireSheetChanged();
    }

    private void addColumnLabels(List<OverviewCellFormula> formulas) {
        ColumnLabels columnLabels = sheet.addColumnLabels();
        columnLabels.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat());
        for (int i = 0; i < formulas.size(); i++) {
            OverviewCellFormula formula = formulas.get(i);
            // Label cell i lines up with column i because both follow the same formula list.
            columnLabels.getLabelCell(i).setValue(formula.getColumnLabel());
        }
    }

    /**
     * PROTOTYPE gets five columns without the difference column, and every other type gets six.
     * All formulas in a list share one OverviewType, so they map row indices to the same teams.
     */
    private List<OverviewCellFormula> createFormulas(DevOrderType type)
    {
    	switch (type)
        {
        case PROTOTYPE:
        	// The cast on the first element makes Arrays.asList infer OverviewCellFormula as the
        	// element type.
        	return Arrays.asList((OverviewCellFormula) new TeamColumnFormula(OverviewType.DEV_PROTOTYPE),
                    new MemberColumnFormula(OverviewType.DEV_PROTOTYPE, model),
                    new ProductionStateColumnFormula(OverviewType.DEV_PROTOTYPE, model),
                    new PlanTimeColumnFormula(OverviewType.DEV_PROTOTYPE, model),
                    new ActualTimeColumnFormula(OverviewType.DEV_PROTOTYPE, model));
        case TECHNICAL:
        	return Arrays.asList((OverviewCellFormula) new TeamColumnFormula(OverviewType.DEV_TECHNICAL),
                    new MemberColumnFormula(OverviewType.DEV_TECHNICAL, model),
                    new ProductionStateColumnFormula(OverviewType.DEV_TECHNICAL, model),
                    new PlanTimeColumnFormula(OverviewType.DEV_TECHNICAL, model),
                    new ActualTimeColumnFormula(OverviewType.DEV_TECHNICAL, model),
                    new DifferenceTimeColumnFormula(OverviewType.DEV_TECHNICAL, model));
		// Any type other than PROTOTYPE and TECHNICAL uses the full five-row layout.
		default:
			return Arrays.asList((OverviewCellFormula) new TeamColumnFormula(OverviewType.DEV_ORDER),
                    new MemberColumnFormula(OverviewType.DEV_ORDER, model),
                    new ProductionStateColumnFormula(OverviewType.DEV_ORDER, model),
                    new PlanTimeColumnFormula(OverviewType.DEV_ORDER, model),
                    new ActualTimeColumnFormula(OverviewType.DEV_ORDER, model),
                    new DifferenceTimeColumnFormula(OverviewType.DEV_ORDER, model));
        }
    }

    /**
     * Sums plan or actual hours over every team that getTeams returns and skips teams with no
     * value. Plans of 8, unset and 4 give 12.0, and no values at all give 0.0.
     */
    private Double sumTime(DevOrderContainer order, boolean plan)
    {
		double sum = 0;
		for (DevTeamContainer team : order.getTeams())
		{
			Double teamValue = plan ? team.getPlanTime() : team.getActualTime();
			if (teamValue != null)
			{
				sum += teamValue;
			}
		}
		return sum;
	}

	/**
	 * Turns member text into users. Null gives an empty list; otherwise the text is split on
	 * commas and each name is looked up in lower case, so "Alice" finds the user with login alice.
	 */
	private List<UserTreeDataNode> parseUsers(Object value)
    {
        if (value == null) { return Collections.emptyList(); }
        List<UserTreeDataNode> users = new ArrayList<UserTreeDataNode>();
        List<String> names = splitNames(String.valueOf(value));
        for (String loginName : names)
        {
            UserTreeDataNode user = usersByLogin.get(loginName.toLowerCase());
            if (user != null)
            {
                users.add(user);
            }
            else
            {
            	// One dialog per unknown name. The name is dropped and the known names are still
            	// returned, so "alice, bogus" yields only alice.
            	LNOptionPane.showErrorMessage(this, UIText.DE("Fehler bei Benutzereingabe"),
            			UIText.textDE("Der Benutzer '%1' wurde nicht gefunden!").param("%1", Text.safeValueOf(loginName)).build());
            }
        }
        return users;
    }

    /**
     * Builds the display text for a member list: alice and bob give "alice, bob". An empty list
     * gives an empty string, which parseUsers turns back into no users.
     */
    private String joinLoginNames(List<UserTreeDataNode> users)
    {
        if (users.isEmpty()) { return ""; }
        else if (users.size() == 1)
        {
        	return users.get(0) != null ? users.get(0).getLoginName() : "";
        }
        StringBuilder builder = new StringBuilder();
        // Every user except the last gets the separator and a space; null entries here are
        // skipped.
        for (int i = 0; i < users.size() - 1; i++)
        {
        	if (users.get(i) != null)
        	{
        		builder.append(users.get(i).getLoginName()).append(LIST_SEPARATOR).append(" ");
        	}
        }
        // The last user is appended without a separator, or nothing if that entry is null.
        builder.append(users.get(users.size() - 1) != null ? users.get(users.size() - 1).getLoginName() : "");
        return builder.toString();
    }

    private void loadUsers() {
        UserTreeDataModel model = (UserTreeDataModel) DataModelAccess.get(UserDataModelGenerator.class);
        // Walks the shared user data model once. A login that lower-cases to an existing key
        // replaces the earlier entry, because HashMap.put overwrites.
        IteratorUtil.FilterIterator<UserTreeDataNode> iterator = model.getAllUsersIterator(true);
        while (iterator.hasNext()) {
            UserTreeDataNode user = iterator.next();
            usersByLogin.put(user.getLoginName().toLowerCase(), user);
        }
    }

    private void initUserField() {
        userField.initSelectionField(UserSelectionFieldConfig.USER_OR_NULL, null);
        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat().setCellEditor(userField);
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so " alice , ,bob " gives alice and
     * bob.
     */
    private List<String> splitNames(String namesString)
    {
        List<String> list = new ArrayList<String>();
        String[] names = namesString.split(LIST_SEPARATOR);
        for (String name : names)
        {
            name = StringUtil.trimToZeroLength(name);
            if (!StringUtil.isEmpty(name))
            {
                list.add(name);
            }
        }

        return list;
    }

    /**
     * Label column: each team row shows its short team label, and the total row shows the empty
     * label in the total format.
     */
    protected static class TeamColumnFormula implements OverviewCellFormula {

        private final OverviewType type;
        
        public TeamColumnFormula(OverviewType type) {
        	this.type = type;
		}

        @Override
        public Object getValue(Cell cell)
        {
            return type.rowLabel(cell.getRowIndex());
        }

        public boolean setValue(Cell cell, Object value) {
            return true;
        }

        @Override
        public LNCellFormat getCellFormat(int rowIndex) {
            // The total row uses the sum format; team rows use the row-label format.
            if (rowIndex == type.totalRowIndex()) { return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat(); }
            return LNCellFormatFactory.FORMAT_ROW_LABEL_COLUMN.cloneFormat();
        }

        @Override
        public LNTableCellType getColumnCellType() {
            return new LNTableCellType("devOrderOverviewTeamColumn");
        }

        @NotNull
        @Override
        public UIText getColumnLabel()
        {
            return UIText.DE("Team");
        }
    }

    /**
     * Member column: shows a team's login names joined by commas and parses edited text back into
     * users.
     */
    protected class MemberColumnFormula implements OverviewCellFormula {

    	private final OverviewType type;
        private final PanelModel model;
    	/**
    	 * One format per formula instance, carrying the shared text editor for all of its team
    	 * rows.
    	 */
    	private final LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        public MemberColumnFormula(OverviewType type, PanelModel model)
        {
            this.type = type;
            this.model = model;
            format.setCellEditor(textField);
        }

        @Override
        public Object getValue(Cell cell)
        {
        	DevTeamContainer team = type.teamFor(model, cell.getRowIndex());
            if (team != null) { return joinLoginNames(team.getTeam()); }
            else { return ""; }
        }

        public boolean setValue(Cell cell, Object value)
        {
        	DevTeamContainer team = type.teamFor(model, cell.getRowIndex());
            // Replaces the whole member list with the parsed users. It expects a team row, because
            // teamFor gives null for the total row.
            team.setTeam(parseUsers(value));
            // The order key re-fires the sheet through sheetListener. The assigned-users key is
            // fired separately for any listener on it.
            model.firePropertyChange(PROPERTY_DEV_ORDER_OVERVIEW);
            model.firePropertyChange(PROPERTY_USERS_ASSIGNED);
            return true;
        }

        @Override
        public LNCellFormat getCellFormat(int rowIndex) {
            if (rowIndex == type.totalRowIndex()) { return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat(); }
            return format;
        }

        @Override
        public LNTableCellType getColumnCellType() {
            return new LNTableCellType("devOrderOverviewMemberColumn");
        }

        @NotNull
        @Override
        public UIText getColumnLabel()
        {
            return UIText.DE("Member");
        }
    }

    /**
     * Status column: reads and writes each team's TeamState. It takes the per-row format, with the
     * phase-specific list editor, from the OverviewType.
     */
    protected class ProductionStateColumnFormula implements OverviewCellFormula {

        private final OverviewType type;
        private final PanelModel model;

        public ProductionStateColumnFormula(OverviewType type, PanelModel model)
        {
            this.type = type;
            this.model = model;
        }

        @Override
        public Object getValue(Cell cell)
        {
        	DevTeamContainer team = type.teamFor(model, cell.getRowIndex());
            if (team != null)
            {
            	return team.getTeamState();
            }
            else {
            	// The total row has no team and shows an empty string.
            	return "";
            }
        }

        public boolean setValue(Cell cell, Object value)
        {
        	DevTeamContainer team = type.teamFor(model, cell.getRowIndex());
        	TeamState state = (TeamState) value;
        	if (state == null)
        	{
        		// A cleared selection is stored as OPEN, so this method never sets a null state.
        		state = TeamState.OPEN;
        	}
            team.setTeamState(state);
            model.firePropertyChange(PROPERTY_DEV_ORDER_OVERVIEW);
            return true;
        }

        @Override
        public LNCellFormat getCellFormat(int rowIndex) {
            return type.getCellFormat(rowIndex);
        }

        @Override
        public LNTableCellType getColumnCellType() {
            return new LNTableCellType("devOrderOverviewProductionStateColumn");
        }

        @NotNull
        @Override
        public UIText getColumnLabel()
        {
            return UIText.DE("Status");
        }
    }

    /**
     * Plan column: team rows show and edit planned hours, and the total row shows the sum over all
     * teams.
     */
    protected class PlanTimeColumnFormula implements OverviewCellFormula {

    	private final OverviewType type;
        private final PanelModel model;
    	private final LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

        public PlanTimeColumnFormula(OverviewType type, PanelModel model)
        {
            this.type = type;
            this.model = model;
            // The shared hours editor is attached in the constructor, so this instance's format
            // carries it for the rows that use it.
            format.setCellEditor(hoursField);
        }

        @Override
        public Object getValue(Cell cell)
        {
        	DevTeamContainer team = type.teamFor(model, cell.getRowIndex());
        	DevOrderContainer order =(DevOrderContainer) model.get(PROPERTY_DEV_ORDER_OVERVIEW);
        	// The total row is checked first, because teamFor gives null for it.
        	if (cell.getRowIndex() == type.totalRowIndex())
        	{
        		return new FormattedNumber(sumTime(order, true), 2, true);
        	}
        	
            if (team != null)
            {
            	Double planTime = team.getPlanTime();
            	if (planTime != null)
            	{
            		return new FormattedNumber(planTime, 2, true);
            	}
            }
            // An unset plan returns null rather than a number.
            return null;
        }

        public boolean setValue(Cell cell, Object value)
        {
            // A null value clears the plan time. Any other value must be a FormattedNumber, as the
            // cast requires.
            FormattedNumber hours = (value != null) ? (FormattedNumber) value : null;
            DevTeamContainer team = type.teamFor(model, cell.getRowIndex());
            team.setPlanTime(value != null ? hours.doubleValue() : null);
            // Firing the order key makes sheetListener re-fire the sheet, so the plan total and
            // the differences are recomputed.
            model.firePropertyChange(PROPERTY_DEV_ORDER_OVERVIEW);
            return true;
        }

        @Override
        public LNCellFormat getCellFormat(int rowIndex) {
        	// The total row gets the sum format. The first team row gets a fresh right-aligned
        	// format without the hours editor, and the other team rows share the format that
        	// carries it.
        	if (rowIndex == type.totalRowIndex())
        	{
        		return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
        	}
        	else if (rowIndex == type.firstRowIndex())
        	{
        		return LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
        	}
            return format;
        }

        @Override
        public LNTableCellType getColumnCellType() {
            return new LNTableCellType("devOverviewTimeColumn");
        }

        @NotNull
        @Override
        public UIText getColumnLabel()
        {
            return UIText.DE("Plan");
        }
    }

    /**
     * Actual column: shows each team's recorded hours and their sum in the total row. Its setValue
     * leaves the teams unchanged.
     */
    protected class ActualTimeColumnFormula implements OverviewCellFormula {

    	private final OverviewType type;
        private final PanelModel model;
    	private final LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

        public ActualTimeColumnFormula(OverviewType type, PanelModel model)
        {
            this.type = type;
            this.model = model;
        }

        @Override
        public Object getValue(Cell cell)
        {
        	DevTeamContainer team = type.teamFor(model, cell.getRowIndex());
            DevOrderContainer order =(DevOrderContainer) model.get(PROPERTY_DEV_ORDER_OVERVIEW);
            if (cell.getRowIndex() == type.totalRowIndex())
            {
            	return new FormattedNumber(sumTime(order, false), 2, true);
            }
            if (team != null)
            {
            	Double actualTime = team.getActualTime();
            	if (actualTime != null)
            	{
            		return new FormattedNumber(actualTime, 2, true);
            	}
            }
            // Unset hours give an empty string here, where the plan column gives null.
            return "";
        }

        public boolean setValue(Cell cell, Object value)
        {
            return true;
        }

        @Override
        public LNCellFormat getCellFormat(int rowIndex) {
        	if (rowIndex == type.totalRowIndex())
        	{
        		return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
        	}
            return format;
        }

        @Override
        public LNTableCellType getColumnCellType() {
            return new LNTableCellType("devOverviewTimeColumn");
        }

        @NotNull
        @Override
        public UIText getColumnLabel()
        {
            return UIText.DE("Ist");
        }
    }

    /**
     * Difference column: actual minus planned hours, per team and for the totals.
     */
    protected class DifferenceTimeColumnFormula implements OverviewCellFormula {

    	private final OverviewType type;
        private final PanelModel model;
    	private final LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

        public DifferenceTimeColumnFormula(OverviewType type, PanelModel model)
        {
            this.type = type;
            this.model = model;
        }

        @Override
        public Object getValue(Cell cell)
        {
        	DevTeamContainer team = type.teamFor(model, cell.getRowIndex());
            DevOrderContainer order =(DevOrderContainer) model.get(PROPERTY_DEV_ORDER_OVERVIEW);
            double value;
            if (cell.getRowIndex() == type.totalRowIndex())
            {
            	// The total difference is total actual minus total plan: 30 actual and 24 planned
            	// give 6.0.
            	value = sumTime(order, false) - sumTime(order, true);
            }
            else
            {
            	// An unset actual counts as 0 and an unset plan subtracts nothing, so a team with
            	// only 8 planned hours shows -8.0.
            	Double actualTime = team.getActualTime();
            	value = actualTime != null ? actualTime : 0;
                if (team.getPlanTime() != null)
                {
                	value -= team.getPlanTime();
                }
            }
            
            return new FormattedNumber(value, 2, true);
        }

        public boolean setValue(Cell cell, Object value)
        {
            return true;
        }

        @Override
        public LNCellFormat getCellFormat(int rowIndex) {
        	if (rowIndex == type.totalRowIndex())
        	{
        		return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT.cloneFormat();
        	}
            return format;
        }

        @Override
        public LNTableCellType getColumnCellType() {
            return new LNTableCellType("devOverviewTimeColumn");
        }

        @NotNull
        @Override
        public UIText getColumnLabel()
        {
            return UIText.DE("Abw.");
        }
    }

    /**
     * List renderer for the status editors: paints DONE as the phase word and every other value by
     * its own text, with the list's selection background when selected.
     */
    private static class SEPARATOR extends LNLabel implements ListCellRenderer
    {
    	private final UIText doneText;

		private SEPARATOR(@NotNull UIText doneText) {
			this.doneText = doneText;
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// When not selected, a null background makes Swing fall back to the parent's
			// background.
			setBackground(isSelected ? list.getSelectionBackground() : null);
			// DONE is compared by identity, which is reliable for enum constants.
			if (value == TeamState.DONE)
			{
				setText(doneText);
			}
			else if (value instanceof Data)
			{
				// Data values go through the label's Data setter. Null shows the empty NIL text,
				// and anything else shows its toString.
				setText((Data) value);
			}
			else if (value == null)
			{
				setText(Text.NIL);
			}
			else
			{
				setText(Text.valueOf(value.toString()));
			}
			return this;
		}
    }

    /**
     * Formats status cells when not editing: DONE shows the phase word, null stays null and any
     * other state shows its own string.
     */
    private static class TeamStateCellFormatter extends DefaultLNCellContentFormatter {

    	private final UIText doneText;

		public TeamStateCellFormatter(@NotNull UIText doneText) {
    		super(false, false);
			this.doneText = doneText;
		}

		@Override
		public String toString(Object value) {
			if (value == TeamState.DONE)
			{
				return DisplayDataFormatContextManager.toDisplayString(doneText);
			}
			// FILLER has no text of its own and is displayed exactly like OPEN.
			if (value == TeamState.FILLER)
			{
				return TeamState.OPEN.toString();
			}
			return value == null ? null : value.toString();
		}
    }
}
