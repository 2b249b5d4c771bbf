/*
 * Edits which dimensions are imported and whether the balance uses the default cost center,
 * keeping both in a shared PanelModel under the keys "dimensionList" and "useDefaultCostCenter".
 * The panel does nothing until initModel binds that model to the list editor and to both radio
 * buttons. From then on, a listener on "dimensionList" shows the cost-center choice only while the
 * cost-center dimension is selected. fillConfig copies the two values into a parser config, and
 * validateProperties rejects a selected dimension that has a blank code.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Panel to control the settings related to dimension imports.
 */
public class LNFWHDimensionPanel extends InnerFormPanel{

	/**
	 * Groups the cost-center label and both radio buttons so that updateCostCenterVisibility can
	 * show or hide them together.
	 */
	private final InnerFormPanel costCenterPanel = new InnerFormPanel();

	private final LNLabel costCenterLabel = LNLabel.createMenuLabel(UIText.DE("Kostenstellen in der Bilanz:"), true);
	private final LNLabel dimensionsLabel = LNLabel.createMenuLabel(UIText.DE("Folgende Dimensionen werden importiert:"), true);

	private final LNRadioButton defaultCostCenterButton = new LNRadioButton(UIText
			.DE("Immer Standardkostenstelle verwenden (empfohlen)"));

	private final LNRadioButton specifiedCostCenterButton = new LNRadioButton(UIText
			.DE("Angegebene Kostenstellen verwenden"));

	/**
	 * The list has fixed rows: buildLayout switches off adding, removing and moving.
	 */
	private ListEditor dimensionEditor = new ListEditor();

	/**
	 * Stays null until initModel runs; fillConfig, validateDimensions and isCostCenterSelected all
	 * do nothing while it is null.
	 */
	private PanelModel model;

	public LNFWHDimensionPanel() {
		this.buildLayout();
	}

	/**
	 * Copies nothing before initModel. The casts expect the model to hold a List under
	 * "dimensionList" and a Boolean under "useDefaultCostCenter".
	 */
	public void fillConfig(LNFWHParserDimensionConfig config) {
		if (null != this.model) {
			config.setDimensionList((List<DimensionContainer>) this.model.get("dimensionList"));
			config.setUseDefaultCostCenterForBalance((Boolean) this.model.get("useDefaultCostCenter"));
		}
	}

	/**
	 * Order matters: the editor and buttons are bound first, the visibility is set from the
	 * current list, and only then is the listener added for later changes.
	 */
	public void initModel(@NotNull PanelModel model) {
		this.model = model;

		final DimensionListEditorModel dimensionModel = new DimensionListEditorModel(this.model);
		this.dimensionEditor.setModel(dimensionModel);

		// Both buttons write the same key: the first stands for true and the second for false, so
		// exactly one of them matches the model's value.
		this.defaultCostCenterButton.setModel(new PanelRadioButtonModel(this.model, "useDefaultCostCenter", true));
		this.specifiedCostCenterButton.setModel(new PanelRadioButtonModel(this.model, "useDefaultCostCenter", false));

		// The group makes the two buttons mutually exclusive.
		ButtonGroup costCenterButtonGroup = new ButtonGroup();
		costCenterButtonGroup.add(this.defaultCostCenterButton);
		costCenterButtonGroup.add(this.specifiedCostCenterButton);

		// Needed once here, because the listener only reacts to changes made after it is
		// registered.
		this.updateCostCenterVisibility();

		this.model.getPropertyChangeFacade().addPropertyChangeListener("dimensionList", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateCostCenterVisibility();
			}
		});
	}

	public void validateProperties() throws ValidationException {
		validateDimensions();
	}

	private void buildLayout() {
		this.dimensionEditor.setAddAndRemoveAvailable(false);
		this.dimensionEditor.setMoveAvailable(false);

		final FormLayout layout = FormLayout.createEmbeddedDefault(this);
		layout.add(0, 0, this.dimensionsLabel);
		layout.add(0, 1, this.dimensionEditor, FormLayout.BOTH_FILL);

		final FormLayout costCenterPanelLayout = FormLayout.createEmbeddedDefault(this.costCenterPanel);
		costCenterPanelLayout.add(0, 0, this.costCenterLabel);
		costCenterPanelLayout.add(0, 1, this.defaultCostCenterButton);
		costCenterPanelLayout.add(0, 2, this.specifiedCostCenterButton);

		layout.add(0, 2, this.costCenterPanel);
		layout.setVerticalGapBefore(this.costCenterPanel, FormGap.GAP_BETWEEN_ROWS);

	}

	/**
	 * Hides the whole cost-center group, so the choice cannot be edited while the cost-center
	 * dimension is unselected.
	 */
	private void updateCostCenterVisibility() {
		this.costCenterPanel.setVisible(this.isCostCenterSelected());
	}

	/**
	 * Throws on the first selected container whose trimmed code is empty. A code of "  " fails, an
	 * unselected row with no code passes, and an empty list passes.
	 */
	private void validateDimensions() throws ValidationException {
		if(null != this.model) {
			List<DimensionContainer> containerList = (List<DimensionContainer>) this.model
					.get("dimensionList");
			for (DimensionContainer currentContainer : containerList) {
				if (currentContainer.isSelected()
						&& (currentContainer.getCode().trim().equals(""))) {
					throw new ValidationException(
							UIText
							.DE(
									"Bitte geben Sie zu jeder ausgewählten Dimension einen DimensionCode an!")
					);
				}
			}
		}
	}

	/**
	 * Returns the selection state of the first COST_CENTER container in the list. It returns false
	 * when there is no such container or no model.
	 */
	private boolean isCostCenterSelected(){
		if(null != this.model) {
			List<DimensionContainer> containerList = (List<DimensionContainer>)this.model.get("dimensionList");
			for(DimensionContainer container : containerList) {
				if (container.getDimension() == DimensionContainer.Dimension.COST_CENTER) {
					return container.isSelected();
				}
			}
		}
		return false;
	}


	/**
	 * This is a very common implementation of a LisaListEditorModel which uses a list with panel models.<br>
	 * Only the read-/write-access must be implemented.
	 */
	private final static class DimensionListEditorModel extends
			AbstractPanelModelListEditorModel<DimensionContainer> {

		/**
		 * The checkbox cell type
		 */
		private static final LNTableCellType checkboxCellType = new LNTableCellType("checkbox");

		/**
		 * Checkbox format for editable rows; initCellFormats gives it both the checkbox renderer
		 * and the checkbox editor.
		 */
		private static final LNCellFormat centerCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER
				.cloneFormat();
		/**
		 * Used for row 0: it gets only the checkbox renderer, so the box is shown but cannot be
		 * edited.
		 */
		private static final LNCellFormat readOnlyCenterCellFormat = centerCellFormat.cloneFormat();

		/**
		 * Receives a StringField editor in initCellFormats, so the codes of selected rows can be
		 * typed.
		 */
		private static final LNCellFormat leftCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT
				.cloneFormat();
		/**
		 * Never gets an editor, so codes of unselected rows stay read-only.
		 */
		private static final LNCellFormat disabledLeftCellFormat = leftCellFormat.cloneFormat();

		private final PanelModel model;

		/**
		 * The four static formats are shared by all instances, and each construction sets their
		 * renderers and editors again.
		 */
		private DimensionListEditorModel(PanelModel model) {
			super(model, 1, 2, LNTableCellType.NO_COPY_PASTE_SUPPORTED, "dimensionList");
			this.setRowLabelColumnCount(1);
			this.model = model;
			this.initCellFormats();

		}

		/**
		 * Rejects a value equal to a code that is already in the list.
		 */
		public boolean isMasterColumnValueInsertable(Object mcValue) {
			for (DimensionContainer currentContainer : this.getList()) {
				if (currentContainer.getCode().equals(mcValue)) {
					return false;
				}
			}
			return true;
		}

		public boolean isRowRemovable(int row) {
			return false;
		}

		public void insertRow(int row, Object mcValue) {
			throw new UnsupportedOperationException("snh: no row-insert supported!");
		}

		/**
		 * Column 0 holds the checkbox state; any other column returns the dimension code.
		 */
		public Object getValue(int row, int column) {
			if (column == 0) {
				return this.getList().get(row).isSelected();
			}
			return this.getList().get(row).getCode();
		}

		/**
		 * Every call ends with fireModelChanged, even when the input was ignored.
		 */
		public void setValue(int row, int column, Object value) {
			DimensionContainer selectedContainer = (DimensionContainer)this.getList().get(row);
			switch(column) {
			case 0 :
				// Row 0 cannot be toggled, which matches its read-only checkbox format.
				if(row > 0) {
					boolean isSelected = (Boolean)value;
					// Acts only on a real change, so ticking an already selected row keeps its
					// current code.
					if(selectedContainer.isSelected() != isSelected) {
						if(isSelected) {
							selectedContainer.setSelected(true);
							// Selecting a row fills in the dimension's default code as a starting
							// value.
							selectedContainer.setCode(selectedContainer.getDimension().getDefaultValue());
						} else {
							selectedContainer.setCode("");
							selectedContainer.setSelected(false);
							// Unticking the partner dimension also turns off
							// "importICValuesSeperate", empties "icAccountRangesList" and
							// announces that list's change.
							if (selectedContainer.getDimension() == DimensionContainer.Dimension.LEGAL_ENTITY_PARTNER) {
								this.model.set("importICValuesSeperate", false);
								((List) this.model.get("icAccountRangesList")).clear();
								this.model.firePropertyChange("icAccountRangesList");
							}
							// Unticking the cost center switches back to the default cost center,
							// and the panel's listener then hides that choice.
							if (selectedContainer.getDimension() == DimensionContainer.Dimension.COST_CENTER) {
								this.model.set("useDefaultCostCenter", true);
							}

						}
					}
				}
				break;
			case 1:
				if(1 == column && this.getList().size() != 0){
					// Stored as typed; blank codes are caught later by validateDimensions.
					selectedContainer.setCode((String)value);
				}
				break;
			}
			fireModelChanged();
		}

		/**
		 * A code cell is editable only while its row is selected; any column other than 0 or 1
		 * throws.
		 */
		public LNCellFormat getCellFormat(int row, int column) {
			DimensionContainer selectedContainer = this.getList().get(row);

			switch (column) {
				case 0 :
					if (row == 0) {
						return readOnlyCenterCellFormat;
					} else {
						return centerCellFormat;
					}
				case 1:
					if (!selectedContainer.isSelected()) {
						return disabledLeftCellFormat;
					} else {
						return leftCellFormat;
					}
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			throw new UnsupportedOperationException("snh: no row-insert supported!");
		}

		public LNTableCellType getCellType(int row, int column) {
			if (column == 0) {
				return checkboxCellType;
			}
			return LNTableCellType.STRING_CELL_TYPE;
		}

		/**
		 * The header text depends only on the first argument; indices 0 to 2 have labels and any
		 * other index throws.
		 */
		@NotNull
		public Data getColumnLabel(int row, int column) {
			switch (row) {
				case 0 :
					return UIText.DE("Dimension");
				case 1 :
					return UIText.DE("Dimension verwenden");
				case 2 :
					return UIText.DE("DimensionCode");
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		/**
		 * Row labels come only from the row index, not from the container in that row, and cover
		 * five rows (0 to 4).
		 */
		@NotNull
		public Data getRowLabel(int row, int column) {
			switch (row) {
				case 0 :
					return UIText.DE("Konto");
				case 1 :
					return UIText.DE("Kostenstelle");
				case 2 :
					return UIText.DE("Partner");
				case 3 :
					return UIText.DE("Bewegungsart");
				case 4 :
					return UIText.DE("Funktionsbereich");
				default :
					throw new IllegalArgumentException("snh: invalid column-index!");
			}
		}

		/**
		 * A single checkbox provides the renderer for both center formats and is the only checkbox
		 * editor.
		 */
		private void initCellFormats() {
			LNCheckBox box = new LNCheckBox();

			leftCellFormat.setCellEditor(new StringField());

			centerCellFormat.setCellRenderer(box.getCellRenderer());
			centerCellFormat.setCellEditor(box);
			readOnlyCenterCellFormat.setCellRenderer(box.getCellRenderer());
		}
	}
}
