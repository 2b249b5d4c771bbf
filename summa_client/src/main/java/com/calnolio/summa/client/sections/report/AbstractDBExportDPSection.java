/*
 * Lets the user choose what an export covers: workspaces with two export flags, organisation
 * elements, valuation levels, and time levels with their month ranges. Each choice is kept as a
 * list in the shared panel model under its own key. initDPSection gives the four list editors
 * their models, and addAdditionalPanels lays them out in one config panel followed by the
 * subclass's rows. validateConfig checks those same keys. The two inner editor models call
 * listChanged on every change they fire, so edits mark the section as changed.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.report.AbstractReportDPSection;
import com.calnolio.sarah.client.workspace.WorkspaceSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.container.report.TimeLevelListElementContainer;
import com.calnolio.summa.shared.container.report.WorkspaceListElementContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the sections exporting values into a database: the workspaces, organisation elements,
 * valuation levels and time levels (with their month ranges) to export, followed by the
 * connection fields of the subclass.
 */
public abstract class AbstractDBExportDPSection extends AbstractReportDPSection {

	/**
	 * Model keys shared by the editor models, which store their lists under them, and by
	 * validateConfig, which reads them back.
	 */
	private static final String WORKSPACE_LIST = "workspaceList";
	private static final String CONSOLIDATION_UNIT_LIST = "consolidationUnitList";
	private static final String VALUATION_LEVEL_LIST = "valuationLevelList";
	private static final String TIME_LEVEL_MAP = "timeLevelMap";
	/** The rows of the configuration panel used here; the subclass's fields follow. */
	private static final int COMMON_ROWS = 5;

	/**
	 * Built once and used both by addAdditionalPanels for layout and by setUsableComponents to
	 * enable or disable it.
	 */
	private final FormPanel configPanel = new FormPanel(UIText.DE("Export"), true);
	private final ListEditor workspaceEditor = new ListEditor();
	private final ListEditor consolidationUnitEditor = new ListEditor();
	private final ListEditor valuationLevelEditor = new ListEditor();
	private final ListEditor timeLevelEditor = new ListEditor();

	/**
	 * Organisation elements and valuation levels hold one value per row, so a simple list model is
	 * enough; workspaces and time levels carry extra columns and get their own models.
	 */
	@Override
	public void initDPSection() {
		super.initDPSection();
		workspaceEditor.setModel(new WorkspaceEditorModel());

		OrganisationElementSelectionField organisationElementField = new OrganisationElementSelectionField();
		organisationElementField.initSelectionField(OrganisationElementSelectionFieldConfig.CONSOLIDATION_UNIT_OR_NULL_FILTERED);
		// The factory format is a shared constant, so it is cloned before a cell editor is set on
		// it.
		LNCellFormat organisationElementFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		organisationElementFormat.setCellEditor(organisationElementField);
		consolidationUnitEditor.setModel(new SimplePanelModelListEditorModel<>(model, CONSOLIDATION_UNIT_LIST, UIText.DE("Organisationselemente"),
				organisationElementFormat, new LNTableCellType("dbExportConsolidationUnit")));

		ValuationLevelSelectionField valuationLevelField = new ValuationLevelSelectionField();
		valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS);
		LNCellFormat valuationLevelFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		valuationLevelFormat.setCellEditor(valuationLevelField);
		valuationLevelEditor.setModel(new SimplePanelModelListEditorModel<>(model, VALUATION_LEVEL_LIST, UIText.DE("Bewertungsebenen"),
				valuationLevelFormat, new LNTableCellType("dbExportValuationLevel")));

		timeLevelEditor.setModel(new TimeLevelEditorModel());
	}

	/**
	 * Left empty: every field of this section goes into configPanel instead of the common layout.
	 */
	@Override
	protected void fillCommonLayout(FormLayout layout, int startRow) {
	}

	@Override
	protected void addAdditionalPanels(VerticalFormFlowLayout layout) {
		super.addAdditionalPanels(layout);
		// Labels sit in column 0 and each editor spans columns 1 to 4; the caption of row 4 spans
		// all five columns.
		configPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Arbeitsbereiche:")), FormPanel.NORTHWEST);
		configPanel.add(1, 0, 4, 1, workspaceEditor, FormPanel.HORIZONTAL_FILL);
		configPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Organisationselemente:")), FormPanel.NORTHWEST);
		configPanel.add(1, 1, 4, 1, consolidationUnitEditor, FormPanel.HORIZONTAL_FILL);
		configPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Bewertungsebenen:")), FormPanel.NORTHWEST);
		configPanel.add(1, 2, 4, 1, valuationLevelEditor, FormPanel.HORIZONTAL_FILL);
		configPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Datenebenen:")), FormPanel.NORTHWEST);
		configPanel.add(1, 3, 4, 1, timeLevelEditor, FormPanel.HORIZONTAL_FILL);
		configPanel.add(0, 4, 5, 1, LNLabel.createCaption(UIText.DE("Zieldatenbank")), FormPanel.WEST);
		// Rows 0 to 4 are taken, so the subclass starts at row 5, which is COMMON_ROWS.
		fillConfigPanel(configPanel, COMMON_ROWS);
		// Spare width goes to column 1, where the editors start.
		configPanel.addColToFillIfSpaceAvailable(1);
		layout.addRow(configPanel);
	}

	/** Adds the connection fields from the given row on. */
	protected abstract void fillConfigPanel(FormPanel panel, int posY);

	@Override
	public void setUsableComponents(boolean usable) {
		super.setUsableComponents(usable);
		// Enables or disables the config panel together with the rest of the section.
		configPanel.setUsable(usable);
	}

	/** All four lists need at least one entry. */
	@Override
	protected void validateConfig(List<Data> messages) {
		// The checks are independent, so with nothing chosen all four messages are added at once.
		if (isEmpty(WORKSPACE_LIST)) {
			messages.add(UIText.DE("Es ist kein Arbeitsbereich ausgewählt."));
		}
		if (isEmpty(CONSOLIDATION_UNIT_LIST)) {
			messages.add(UIText.DE("Es ist kein Organisationselement ausgewählt."));
		}
		if (isEmpty(VALUATION_LEVEL_LIST)) {
			messages.add(UIText.DE("Es ist keine Bewertungsebene ausgewählt."));
		}
		if (isEmpty(TIME_LEVEL_MAP)) {
			messages.add(UIText.DE("Es ist keine Datenebene ausgewählt."));
		}
	}

	/**
	 * A list counts as empty when it is missing, has no elements, or holds only nulls; for
	 * example, [null, null] is empty.
	 */
	private boolean isEmpty(String key) {
		List<?> list = model.get(key);
		return list == null || list.isEmpty() || CollectionUtil.hasOnlyNullValues(list);
	}

	/** Marks the section changed when one of its lists was edited. */
	private void listChanged() {
		// Only sets the flag; nothing in this class clears it.
		model.propHasChanged().set(true);
	}

	/** The workspaces with whether values and accounts are exported. */
	private final class WorkspaceEditorModel extends AbstractPanelModelListEditorModel<WorkspaceListElementContainer> {

		private final LNCellFormat workspaceFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		private final LNCellFormat checkBoxFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

		private WorkspaceEditorModel() {
			super(model, 0, 3, new LNTableCellType("dbExportWorkspace"), WORKSPACE_LIST);
			WorkspaceSelectionField workspaceField = new WorkspaceSelectionField();
			workspaceField.initSelectionField();
			workspaceFormat.setCellEditor(workspaceField);
			LNCheckBox checkBox = new LNCheckBox();
			checkBoxFormat.setCellEditor(checkBox);
			// One checkbox instance serves as both editor and renderer for both flag columns.
			checkBoxFormat.setCellRenderer(checkBox.getCellRenderer());
		}

		/**
		 * Rejects a workspace already in the list (compared with equals) and any value that is not
		 * an IdentifiableView.
		 */
		@Override
		public boolean isMasterColumnValueInsertable(Object value) {
			for (WorkspaceListElementContainer container : getList()) {
				if (container.getWorkspace().equals(value)) {
					return false;
				}
			}
			return value instanceof IdentifiableView;
		}

		@Override
		public void insertRow(int rowPosition, Object value) {
			// A new workspace row starts with both values and accounts set to be exported.
			getList().add(rowPosition, new WorkspaceListElementContainer((IdentifiableView) value, true, true));
			fireModelChanged();
		}

		@Override
		public Object getValue(int row, int col) {
			WorkspaceListElementContainer container = getList().get(row);
			// Column 0 is the workspace, column 1 the values flag, and any other column the
			// accounts flag.
			switch (col) {
				case 0:
					return container.getWorkspace();
				case 1:
					return container.isExportValues();
				default:
					return container.isExportAccounts();
			}
		}

		@Override
		public void setValue(int row, int col, Object value) {
			WorkspaceListElementContainer container = getList().get(row);
			switch (col) {
				case 0:
					// A value that is not an IdentifiableView is ignored in column 0, but
					// fireModelChanged below still runs.
					if (value instanceof IdentifiableView) {
						// The row is replaced with a new container that keeps both flags of the
						// old one.
						getList().set(row, new WorkspaceListElementContainer((IdentifiableView) value, container.isExportValues(),
								container.isExportAccounts()));
					}
					break;
				case 1:
					// Boolean.TRUE.equals turns null or any non-Boolean value into false.
					container.setExportValues(Boolean.TRUE.equals(value));
					break;
				default:
					container.setExportAccounts(Boolean.TRUE.equals(value));
			}
			fireModelChanged();
		}

		@NotNull
		@Override
		public LNCellFormat getCellFormat(int row, int col) {
			return col == 0 ? workspaceFormat : checkBoxFormat;
		}

		@NotNull
		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return workspaceFormat;
		}

		@NotNull
		@Override
		public Data getColumnLabel(int col, int labelRow) {
			switch (col) {
				case 0:
					return UIText.DE("Arbeitsbereich");
				case 1:
					return UIText.DE("Werte");
				default:
					return UIText.DE("Konten");
			}
		}

		/**
		 * Marks the section as changed before the listeners are notified.
		 */
		@Override
		protected void fireModelChanged() {
			listChanged();
			super.fireModelChanged();
		}
	}

	/** The time levels with the months exported; a new time level exports all its months. */
	private final class TimeLevelEditorModel extends AbstractPanelModelListEditorModel<TimeLevelListElementContainer> {

		private final LNCellFormat timeLevelFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		/**
		 * The month range column has no cell editor, and setValue ignores column 1, so the range
		 * can't be edited here.
		 */
		private final LNCellFormat monthRangeFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();

		private TimeLevelEditorModel() {
			super(model, 0, 2, new LNTableCellType("dbExportTimeLevel"), TIME_LEVEL_MAP);
			TimeLevelSelectionField timeLevelField = new TimeLevelSelectionField();
			timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED);
			timeLevelFormat.setCellEditor(timeLevelField);
		}

		/**
		 * Duplicates are judged by object ID, not by equals as in the workspace model.
		 */
		@Override
		public boolean isMasterColumnValueInsertable(Object value) {
			if (!(value instanceof IdentifiableView)) {
				return false;
			}
			for (TimeLevelListElementContainer container : getList()) {
				if (container.getObjectID() == ((IdentifiableView) value).getObjectID()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void insertRow(int rowPosition, Object value) {
			// The month range is copied from the time level when the row is inserted.
			TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(((IdentifiableView) value).getObjectID());
			getList().add(rowPosition, new TimeLevelListElementContainer(timeLevel.getObjectID(), timeLevel.getTimeLevelMonthRange()));
			fireModelChanged();
		}

		@Override
		public Object getValue(int row, int col) {
			TimeLevelListElementContainer container = getList().get(row);
			// Column 0 looks up the time level again on each call, because the container keeps
			// only its ID.
			return col == 0 ? DimensionAccess.getInstance().getTimeLevel(container.getObjectID()) : container.getMonthRange();
		}

		@Override
		public void setValue(int row, int col, Object value) {
			// Only column 0 is editable; choosing another time level replaces the row and resets
			// the month range to that level's range. Unlike the workspace model, the change is
			// fired only when the row actually changes.
			if (col == 0 && value instanceof IdentifiableView) {
				TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(((IdentifiableView) value).getObjectID());
				getList().set(row, new TimeLevelListElementContainer(timeLevel.getObjectID(), timeLevel.getTimeLevelMonthRange()));
				fireModelChanged();
			}
		}

		@NotNull
		@Override
		public LNCellFormat getCellFormat(int row, int col) {
			return col == 0 ? timeLevelFormat : monthRangeFormat;
		}

		@NotNull
		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return timeLevelFormat;
		}

		@NotNull
		@Override
		public Data getColumnLabel(int col, int labelRow) {
			return col == 0 ? UIText.DE("Datenebene") : UIText.DE("Zeitraum");
		}

		/**
		 * As in the workspace model, marks the section as changed before the listeners are
		 * notified.
		 */
		@Override
		protected void fireModelChanged() {
			listChanged();
			super.fireModelChanged();
		}
	}
}
