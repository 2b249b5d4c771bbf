/*
 * Editable sheet that shows roles as rows, each with a label cell and a value cell, and writes
 * edits back into a PanelModel. A factory picks the roles for an RFC, a feature or a ticket, and
 * the list stored under rowsKey decides which of them appear and in what order. initForEditor must
 * run first because it supplies the PanelModel. activate reloads users, rebuilds the sheet and
 * registers a listener on every registered key so that changes rebuild it; deactivate removes
 * those listeners. User cells show and accept comma-separated login names, and text cells show and
 * accept comma-separated strings.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.ui_node.Activatable;

import org.jetbrains.annotations.NotNull;

/**
 * Table of participants. Shows each role with its members in a row
 */
public class ParticipantsOverviewTable extends SheetTable implements Usable, Activatable {

	/**
	 * Separator used to parse input in both user and text cells. Display joins with ", ", and text
	 * cells trim each piece with String.trim, so a displayed list parses back to the same entries.
	 */
	private static final String SEPARATOR = ",";

	/**
	 * Assigned only in initForEditor. activate, deactivate, getRowCount and all formulas read it,
	 * so they need initForEditor to have run.
	 */
	private PanelModel panelModel;

	/**
	 * Keys are lower-cased login names filled by loadUsers. toUserNodes lower-cases its input
	 * before the lookup, so "Alice" and "alice" find the same user.
	 */
	private final Map<String, UserTreeDataNode> usersByLogin = new HashMap<>();

	private boolean usable;

	/**
	 * Maps each property key to its RowDefinition. A factory fills it once, and its keys are also
	 * the properties whose changes trigger refreshSheet.
	 */
	private final Map<String, RowDefinition> columnsByKey = new HashMap<>();

	/**
	 * Kept in a field so that deactivate can remove the same listener instance that activate
	 * added.
	 */
	private final PropertyChangeListener propertyListener = event -> refreshSheet();

	private final String rowsKey;

	/**
	 * Receives the sheet and a fresh ParticipantsTableColumnWidthController on every rebuild. The
	 * RFC factory uses Sheet::setColumnWidthController, and the other factories take it from the
	 * caller.
	 */
	private final BiConsumer<Sheet, ColumnWidthController> columnWidthSetter;

	private ParticipantsOverviewTable(String rowsKey, BiConsumer<Sheet, ColumnWidthController> columnWidthSetter) {
		super(new Sheet());
		this.rowsKey = rowsKey;
		this.columnWidthSetter = columnWidthSetter;
	}

	/**
	 * Factory method for a RFC table
	 */
	static ParticipantsOverviewTable createForRFC() {
		ParticipantsOverviewTable table = new ParticipantsOverviewTable("rfcOverviewRows",
				Sheet::setColumnWidthController);
		// Only rfcAuthor is single-valued here. Co-authors take a list of users, and the last four
		// rows are free-text lists.
		table.columnsByKey.put("rfcAuthor",
				table.createUserRow(UIText.DE("Autor"), "rfcAuthor", false));
		table.columnsByKey.put("rfcCoAuthors",
				table.createUserRow(UIText.DE("Co-Autoren"), "rfcCoAuthors", true));
		table.columnsByKey.put("rfcAudience",
				table.createTextRow(UIText.DE("Fachpublikum"), "rfcAudience"));
		table.columnsByKey.put("rfcAuditor",
				table.createTextRow(UIText.DE("Auditor"), "rfcAuditor"));
		table.columnsByKey.put("rfcDecisionMaker",
				table.createTextRow(UIText.DE("Entscheider"), "rfcDecisionMaker"));
		table.columnsByKey.put("rfcTargetGroup",
				table.createTextRow(UIText.DE("Zielgruppe"), "rfcTargetGroup"));
		return table;
	}

	/**
	 * Factory method for a feature table
	 */
	public static ParticipantsOverviewTable createForFeature(BiConsumer<Sheet, ColumnWidthController> columnWidthSetter) {
		ParticipantsOverviewTable table = new ParticipantsOverviewTable("featureTeam",
				columnWidthSetter);
		// Every feature role is a single-user row.
		table.columnsByKey.put("stakeholder",
				table.createUserRow(UIText.DE("Stakeholder"), "stakeholder", false));
		table.columnsByKey.put("captain",
				table.createUserRow(UIText.DE("Cpt"), "captain", false));
		table.columnsByKey.put("flightManager",
				table.createUserRow(UIText.DE("FlightMgr"), "flightManager", false));
		table.columnsByKey.put("solArc",
				table.createUserRow(UIText.DE("SolArc"), "solArc", false));
		table.columnsByKey.put("swDeveloper",
				table.createUserRow(UIText.DE("SwDev"), "swDeveloper", false));
		table.columnsByKey.put("qaEngineer",
				table.createUserRow(UIText.DE("QAEng"), "qaEngineer", false));
		table.columnsByKey.put("docWriter",
				table.createUserRow(UIText.DE("TechW"), "docWriter", false));
		return table;
	}

	/**
	 * Factory method for a ticket table
	 */
	public static ParticipantsOverviewTable createForTicket(BiConsumer<Sheet, ColumnWidthController> columnWidthSetter) {
		ParticipantsOverviewTable table = new ParticipantsOverviewTable("ticketRoles",
				columnWidthSetter);
		// The captain row takes one user, and the crew row takes a list.
		table.columnsByKey.put("ticketCaptain",
				table.createUserRow(UIText.DE("Cpt"), "ticketCaptain", false));
		table.columnsByKey.put("ticketCrew",
				table.createUserRow(UIText.DE("Crew"), "ticketCrew", true));
		return table;
	}



	public void initForEditor(PanelModel panelModel) {
		this.panelModel = panelModel;

		// Property listeners are not registered here; that happens in activate.
		loadUsers();
		applyColumnWidths();
		refreshSheet();
	}

	@Override
	public void activate() {
		loadUsers();
		refreshSheet();
		// One listener is added per registered key, including keys whose rows are not currently
		// listed under rowsKey.
		for (String key : columnsByKey.keySet()) {
			panelModel.getPropertyChangeFacade().addPropertyChangeListener(key, propertyListener);
		}
	}

	@Override
	public void deactivate() {
		for (String key : columnsByKey.keySet()) {
			panelModel.getPropertyChangeFacade().removePropertyChangeListener(key, propertyListener);
		}
	}

	public int getRowCount() {
		// Counts the keys listed under rowsKey, not the sheet's rows; the raw cast expects the
		// stored value to be a List.
		return ((List) panelModel.get(rowsKey)).size();
	}

	private void applyColumnWidths() {
		setAutoCalcPreferredColumnWidth(true);
	}

	private void refreshSheet() {
		Sheet sheet = getSheet();

		// Each rebuild drops all rows and columns and recreates them, so formats and formulas
		// match the current definitions.
		sheet.clear();

		boolean firstRow = true;
		for (RowDefinition rowDefinition : getRowDefinitions()) {
			Row row = sheet.addRow();
			ColumnFormula[] columnFormulas = rowDefinition.getFormulas();

			for (int i = 0; i < columnFormulas.length; i++) {
				// Columns are created only while the first row is processed, so their count and
				// cell types come from that row. Every RowDefinition built here has two formulas,
				// header first and then value.
				if (firstRow) {
					sheet.addColumn().setCellType(columnFormulas[i].getColumnCellType());
				}
				row.getCell(i).setFormat(columnFormulas[i].getCellFormat());
				row.getCell(i).setFormula(columnFormulas[i]);
			}

			firstRow = false;
		}

		columnWidthSetter.accept(sheet, new ParticipantsTableColumnWidthController());
		sheet.fireSheetChanged();
	}

	private List<RowDefinition> getRowDefinitions() {
		List<RowDefinition> rowDefinitions = new ArrayList<>();
		List<String> rowsData = (List) panelModel.get(rowsKey);
		// The order of the stored list, not the order of columnsByKey, sets the row order. For
		// example, ["rfcAudience", "rfcAuthor"] puts the audience row above the author row.
		for (String rowData : rowsData) {
			rowDefinitions.add(columnsByKey.get(rowData));
		}
		return rowDefinitions;
	}

	@NotNull
	private RowDefinition createUserRow(@NotNull UIText label, String key, boolean multi) {
		return new RowDefinition(new HeaderColumnFormula(label), new UserColumnFormula(key, multi));
	}

	@NotNull
	private RowDefinition createTextRow(@NotNull UIText label, String key) {
		return new RowDefinition(new HeaderColumnFormula(label), new TextColumnFormula(key));
	}

	private void loadUsers() {
		usersByLogin.clear();
		UserTreeDataModel model = DataModelAccess.get(UserDataModelGenerator.class);
		for (IteratorUtil.FilterIterator it = model.getAllUsersIterator(true); it.hasNext();) {
			UserTreeDataNode userNode = (UserTreeDataNode) it.next();
			usersByLogin.put(userNode.getLoginName().toLowerCase(), userNode);
		}
	}

	private List<String> parseLoginNames(String loginNames) {
		List<String> result = new ArrayList<String>();

		// For example, "a, b" splits into "a" and " b". Each piece goes through trimToZeroLength,
		// and pieces that StringUtil.isEmpty reports as empty are skipped.
		String[] names = loginNames.split(SEPARATOR);
		for (String name : names) {
			name = StringUtil.trimToZeroLength(name);
			if (!StringUtil.isEmpty(name)) {
				result.add(name);
			}
		}
		return result;
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);

		// The flag is stored here because isUsable answers from it rather than from the
		// superclass.
		this.usable = usable;
		LNSwingUtilities.updateUsability(this, null, usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	/**
	 * Ordered formulas for one sheet row. Index 0 is the header formula, which
	 * UserColumnFormula.setValue reads to name the role in an error message.
	 */
	private static class RowDefinition {
		private RowDefinition(ColumnFormula... formulas) {
			this.formulas = formulas;
		}

		private ColumnFormula[] formulas;

		ColumnFormula[] getFormulas() {
			return formulas;
		}
	}

	private interface ColumnFormula extends CellFormula {

		LNCellFormat getCellFormat();
		
		LNTableCellType getColumnCellType();
	}

	/**
	 * Gives each value cell its own clone of FORMAT_TRAVERSABLE_LEFT with a StringField editor, so
	 * edits arrive as text; getColumnCellType returns a new cell type on each call.
	 */
	private abstract class BaseColumnFormula implements ColumnFormula {
		private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		private final StringField editor = new StringField();

		private final String key;

		private BaseColumnFormula(String key) {
			this.key = key;
			cellFormat.setCellEditor(editor);
		}

		protected String getKey() {
			return key;
		}

		@Override
		public final LNCellFormat getCellFormat() {
			return cellFormat;
		}

		@Override
		public final LNTableCellType getColumnCellType() {
			return new LNTableCellType("rfcParticipantsOverviewMemberColumn");
		}
	}

	private class UserColumnFormula extends BaseColumnFormula {
		private final boolean multiple;

		UserColumnFormula(String key, boolean multiple) {
			super(key);
			this.multiple = multiple;
		}

		@Override
		public Object getValue(Cell cell) {
			// Multi-valued rows store a List of user nodes under the key, and single-valued rows
			// store one node or null; both are shown as login names.
			if (multiple) {
				List<UserTreeDataNode> nodes = (List) panelModel.get(getKey());
				return formatUsers(nodes);
			} else {
				UserTreeDataNode node = (UserTreeDataNode) panelModel.get(getKey());
				return formatUser(node);
			}
		}

		@Override
		public boolean setValue(Cell cell, Object value) {
			// toUserNodes has already reported and dropped any unknown logins, so the stored value
			// holds only resolved users.
			List<UserTreeDataNode> nodes = toUserNodes(value);
			if (multiple) {
				panelModel.set(getKey(), nodes);
			} else {
				// For example, entering "alice, bob" in the author row shows a message that names
				// the row's header and returns false without touching the model.
				if (nodes.size() > 1) {
					Object rowHeader = columnsByKey.get(getKey()).getFormulas()[0].getValue(cell);
					LNOptionPane.showErrorMessage(ParticipantsOverviewTable.this,
							UIText.DE("Fehler bei Benutzereingabe"),
							UIText.textDE("Bitte geben Sie genau einen %1 an!")
									.param("%1", Text.safeValueOf(rowHeader != null ? rowHeader.toString() : null))
									.build());
					return false;
				}

				// An empty entry sets the property to null rather than to an empty list.
				panelModel.set(getKey(), nodes.isEmpty() ? null : nodes.get(0));
			}
			return true;
		}

		private List<UserTreeDataNode> toUserNodes(Object value) {
			if (value == null) {
				return Collections.emptyList();
			} else {
				// The set removes duplicates while the list keeps first-seen order. For example,
				// "Bob, alice, bob" gives the bob node followed by the alice node.
				Set<UserTreeDataNode> nodeSet = new HashSet<>();
				List<UserTreeDataNode> nodes = new ArrayList<>();
				for (String login : parseLoginNames(String.valueOf(value))) {
					UserTreeDataNode node = usersByLogin.get(login.toLowerCase());
					if (node != null) {
						if (nodeSet.add(node)) {
							nodes.add(node);
						}
					} else {
						// One message is shown per unknown login, and the remaining logins are
						// still processed.
						LNOptionPane.showErrorMessage(ParticipantsOverviewTable.this,
								UIText.DE("Fehler bei Benutzereingabe"),
								UIText.textDE("Der Benutzer '%1' wurde nicht gefunden!")
										.param("%1", Text.safeValueOf(login))
										.build());
					}
				}
				return nodes;
			}
		}

		private String formatUser(UserTreeDataNode node) {
			if (node == null) {
				return "";
			}
			return formatUsers(Collections.singletonList(node));
		}

		private String formatUsers(List<UserTreeDataNode> nodes) {
			// Null entries are skipped. For example, the nodes for alice and bob give "alice,
			// bob", a form that parseLoginNames accepts back.
			if ((nodes == null) || nodes.isEmpty()) {
				return "";
			} else if (nodes.size() == 1) {
				return nodes.get(0) != null ? nodes.get(0).getLoginName() : "";
			} else {
				StringBuilder buf = new StringBuilder();
				boolean first = true;
				for (UserTreeDataNode node : nodes) {
					if (node != null) {
						if (!first) {
							buf.append(", ");
						}
						buf.append(node.getLoginName());
						first = false;
					}
				}
				return buf.toString();
			}
		}

	}

	private class TextColumnFormula extends BaseColumnFormula {
		TextColumnFormula(String key) {
			super(key);
		}

		@Override
		public Object getValue(Cell cell) {
			// Text rows store a List of strings and show it joined with ", ".
			List<String> values = (List) panelModel.get(getKey());
			return StringUtil.transformStringListToString(values, ", ");
		}

		@Override
		public boolean setValue(Cell cell, Object value) {
			panelModel.set(getKey(), splitValues((String) value));
			return true;
		}

		/**
		 * Unlike login parsing, empty pieces are kept. For example, "a, b,,c" gives ["a", "b", "",
		 * "c"], while an empty or null input gives an empty list.
		 */
		private List<String> splitValues(String valuesConcatenated) {
			if ((valuesConcatenated == null) || valuesConcatenated.isEmpty()) {
				return Collections.emptyList();
			} else {
				List<String> result = new ArrayList<>();
				String[] values = valuesConcatenated.split(SEPARATOR);
				for (String value : values) {
					result.add(value.trim());
				}
				return result;
			}
		}
	}

	/**
	 * Label cell of a row. It always shows the fixed UIText, and setValue returns true while
	 * ignoring the value, so edits never change the label.
	 */
	private static class HeaderColumnFormula implements ColumnFormula {
		private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_ROW_LABEL_COLUMN.cloneFormat();

		private final UIText headerText;

		private HeaderColumnFormula(@NotNull UIText headerText) {
			this.headerText = headerText;
		}

		@NotNull
		@Override
		public Object getValue(Cell cell) {
			return headerText;
		}

		public boolean setValue(Cell cell, Object value) {
			return true;
		}

		@Override
		public LNCellFormat getCellFormat() {
			return cellFormat;
		}

		@Override
		public LNTableCellType getColumnCellType() {
			return new LNTableCellType("rfcParticipantsOverviewHeaderColumn");
		}	
	}

}
