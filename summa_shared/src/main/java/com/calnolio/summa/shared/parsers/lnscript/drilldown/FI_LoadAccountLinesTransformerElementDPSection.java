/*
 * Builds the detail-panel editor for a load-account-lines transformer. The section adds a
 * configuration tab in front of the other tabs and supplies a fixed-output input/output tab. The
 * configuration tab binds its widgets to keys of the shared section model: a checkbox sets
 * "loadTechnicalPostingID", a combo box picks "technicalPostingIDColumn" from the input columns,
 * and a mapping panel edits "accoutnRowColumns". Two property listeners keep the combo box
 * visibility and the mapping panel in step with the model. They are added in the constructor and
 * removed again in kill, which also deactivates the combo box model.
 */
package com.calnolio.summa.shared.parsers.lnscript.drilldown;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionTab;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.transformers.FixedOutputToInputMappingListEditorModel;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.common.dom.script.sections.ConfigurationDPSectionTab;
import com.calnolio.common.dom.script.sections.pipeline.InputFixedOutputTab;
import com.calnolio.common.dom.script.sections.pipeline.transformers.AbstractTransformerDPSection;
import com.calnolio.common.dom.script.sections.pipeline.transformers.OutputToInputMappingPanel;
import com.calnolio.common.dom.script.util.InternalScriptUtil;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class FI_LoadAccountLinesTransformerElementDPSection extends AbstractTransformerDPSection {

	public FI_LoadAccountLinesTransformerElementDPSection(DOMUIContext currentContext, DOMDPSectionModel model,
			DOMGUIController.Mode mode, DOMGUIController.Options ... options) {

		super(currentContext, model, HelpID.create("ScriptDesigner.LoadAccountLines"), mode, options);

		// The configuration tab exists only in detail-panel mode, and index 0 makes it the first
		// tab.
		if (mode.isDPSection()) {
			insertTab(0, new AccountLinesConfigTab(model));
		}
	}

	@Override
	protected DOMDPSectionTab createInputOutputTab(DOMUIContext currentContext, DOMDPSectionModel model) {
		return new InputFixedOutputTab(model, currentContext);
	}

	/**
	 * Configuration tab for the technical-posting-ID options and the column mapping; everything it
	 * shows is read from and written to the section model passed in.
	 */
	private static class AccountLinesConfigTab extends ConfigurationDPSectionTab {

		private final DOMDPSectionModel model;

		/**
		 * Checkbox to load the technical posting ID
		 */
		private final PanelCheckBox technicalPostingCheckBox;
		/**
		 * Technical posting ID model
		 */
		private final PanelComboBoxModel technicalPostingIDModel;
		/**
		 * Technical posting ID
		 */
		private final ListSelectionField technicalPostingIDField;

		/**
		 * Columns mapping
		 */
		private final OutputToInputMappingPanel accountRowsPanel;
		/**
		 * Kept in fields only so kill can unregister the exact instances that were added.
		 */
		private final PropertyChangeListener accountRowColumnsListener;
		private final PropertyChangeListener loadTechnicalPostingIDListener;

		private AccountLinesConfigTab(DOMDPSectionModel model) {

			super(true);
			this.model = model;

			this.technicalPostingCheckBox = new PanelCheckBox(UIText.DE("TechnicalPostingID laden (Anzeige des Belegs)"));
			// Binding to the model key lets a click change "loadTechnicalPostingID", which then
			// fires the visibility listener below.
			this.technicalPostingCheckBox.setModelAndKey(this.model, "loadTechnicalPostingID");

			this.technicalPostingIDModel = new PanelComboBoxModel(this.model, "technicalPostingIDColumn");
			// Choices are the column names of the model's "inputData" as they stand when the tab
			// is built.
			this.technicalPostingIDModel.setItemList(InternalScriptUtil.getColumnNames(this.model.get("inputData")));
			this.technicalPostingIDField = new ListSelectionField();
			this.technicalPostingIDField.setModel(this.technicalPostingIDModel);
			// activate here is paired with deactivate in kill.
			this.technicalPostingIDModel.activate();

			// The anonymous overrides feed the panel straight from the model: no headline, input
			// columns from "inputData" and rows from "accoutnRowColumns".
			this.accountRowsPanel = new OutputToInputMappingPanel(
					new FixedOutputToInputMappingListEditorModel(model, "accoutnRowColumns") {
					}, false, OutputToInputMappingPanel.HeaderOrientation.NONE) {
				@Override
				protected Data getHeadline() {
					return Text.NIL;
				}

				@Override
				protected ColumnMetaData getInputMetaData() {
					return model.get("inputData");
				}

				@Override
				protected List<? extends OutputToInputMapping> getOutputToInputMappingList() {
					return model.get("accoutnRowColumns");
				}

			};
			// Initial sync; later syncs come from the listener whenever "accoutnRowColumns"
			// changes.
			accountRowsPanel.syncWithSimpleTableReport();
			this.accountRowColumnsListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					accountRowsPanel.syncWithSimpleTableReport();
				}
			};
			this.model.getPropertyChangeFacade().addPropertyChangeListener("accoutnRowColumns", this.accountRowColumnsListener);

			// Set once up front because the listener only reacts to later changes of the flag.
			technicalPostingIDField.setVisible(this.model.get("loadTechnicalPostingID"));
			this.loadTechnicalPostingIDListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					technicalPostingIDField.setVisible(model.get("loadTechnicalPostingID"));
				}
			};
			this.model.getPropertyChangeFacade().addPropertyChangeListener("loadTechnicalPostingID", this.loadTechnicalPostingIDListener);

			buildLayout();
		}

		@Override
		protected void kill() {
			// Undoes the constructor's registrations; otherwise the model keeps the listeners, and
			// through them this tab's widgets, referenced.
			this.technicalPostingIDModel.deactivate();
			this.model.getPropertyChangeFacade().removePropertyChangeListener("accoutnRowColumns", this.accountRowColumnsListener);
			this.model.getPropertyChangeFacade().removePropertyChangeListener("loadTechnicalPostingID", this.loadTechnicalPostingIDListener);
		}

		private void buildLayout() {

			// Top form: the checkbox at (0,0) and the technical posting ID field at (1,0).
			FormPanel configPanel = new FormPanel(UIText.DE("Konfiguration"), true);
			configPanel.add(0, 0, technicalPostingCheckBox);
			configPanel.add(1, 0, technicalPostingIDField);

			// Column Configuration Panel
			FormPanel columnConfigPanel = new FormPanel(UIText.DE("Zuordnung"), true);
			// The mapping panel fills both directions so it takes the space the config form
			// leaves.
			columnConfigPanel.add(0, 1, 2, 1, accountRowsPanel, FormLayout.BOTH_FILL);

			// Builds the inner main panel
			InnerFormPanel innerMainPanel = new InnerFormPanel();
			FormLayout formLayout = FormLayout.createEmbeddedDefault(innerMainPanel);
			formLayout.add(0, 0, configPanel, FormAlignment.HORIZONTAL_FILL);
			formLayout.add(0, 1, columnConfigPanel, FormAlignment.BOTH_FILL);
			formLayout.addColumnToFillIfSpaceAvailable(0);

			// Wraps the inner panel in a scroll pane
			LNScrollPane scrollPane = LNScrollPane.create(innerMainPanel);
			scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
			add(0, 0, scrollPane, FormAlignment.BOTH_FILL);
			addRowToFillIfSpaceAvailable(0);
			addColToFillIfSpaceAvailable(0);
		}

		@Override
		public void uiScaleContextChanged(UIScaleContext ctx) {
			super.uiScaleContextChanged(ctx);
			// Re-applied after each scale change so the checkbox keeps at least the field's
			// height.
			technicalPostingCheckBox.setMinimumHeightLike(technicalPostingIDField);
		}

	}

}
