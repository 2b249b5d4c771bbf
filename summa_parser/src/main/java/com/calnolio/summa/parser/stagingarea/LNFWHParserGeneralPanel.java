/*
 * Lets the user choose, on top of the inherited script parser settings, whether financial values
 * and statistical values are imported, and which statistic value category codes restrict the
 * statistical import. setConfig copies a LNFWHParserDimensionConfig into the check boxes and the
 * code list model, and fillConfig writes them back. validateProperties rejects a selected
 * statistic import that has no codes. The code list editor is visible only while the statistic
 * check box is selected, kept in step by a listener that addValueComponents registers.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.summa.parser.lnscript.LNScriptParserGeneralPanel;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

/**
 * General panel for the LNFWH parser.
 * Extends the {@link LNScriptParserGeneralPanel} by {@link #financialValuesCheckBox importing of
 * financial values} and {@link #statisticValuesCheckBox statistical values}, the latter restricted to
 * the selected statistic value category codes.
 */
public class LNFWHParserGeneralPanel extends LNScriptParserGeneralPanel {
	private final LNLabel valuesCaption = LNLabel.createCaption(UIText.DE("Werte:"));
	private final LNCheckBox financialValuesCheckBox = new LNCheckBox(
	      UIText.DE("Buchungsbelege und Eröffnungsbilanzwerte"));
	private final LNCheckBox statisticValuesCheckBox = new LNCheckBox(UIText.DE("Statistische Werte"));
	private final ListEditor statisticValuesEditor = new ListEditor();
	/**
	 * Backing model of statisticValuesEditor, bound in the constructor; its list is what
	 * fillConfig stores and what validateProperties checks for emptiness.
	 */
	private final CodeListEditorModel categoryCodeModel = new CodeListEditorModel(
	      Text.valueOf("StatisticValueCategoryCode"));
	/**
	 * Reacts to selection changes of the statistic check box; unchecking both hides the editor and
	 * empties the code list, so a later fillConfig stores no codes for a disabled statistic
	 * import.
	 */
	private PropertyChangeListener statisticVisibilityListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			statisticValuesEditor.setVisible(statisticValuesCheckBox.isSelected());
			if (!statisticValuesCheckBox.isSelected()) {
				categoryCodeModel.getList().clear();
				// The list is cleared in place, so the model has to be notified explicitly for the
				// editor to show the empty list.
				categoryCodeModel.fireModelChanged();
			}
		}
	};

	public LNFWHParserGeneralPanel(DPSectionModel dpSectionModel) {
		super(dpSectionModel);
		bindEditorModel();
	}

	@Override
	public void fillConfig(LNFWHParserDimensionConfig config) {
		super.fillConfig(config);
		config.setStatisticValueCategoryCodeList(categoryCodeModel.getList());
		config.setImportFinancialValues(financialValuesCheckBox.isSelected());
		config.setImportStatisticValues(statisticValuesCheckBox.isSelected());
	}

	@Override
	public void setConfig(LNFWHParserDimensionConfig config) {
		super.setConfig(config);
		categoryCodeModel.setCodeList(config.getStatisticValueCategoryCodeList());
		financialValuesCheckBox.setSelected(config.isImportFinancialValues());
		statisticValuesCheckBox.setSelected(config.isImportStatisticValues());
		// Visibility is set directly here so the editor matches the loaded selection whether or
		// not the listener is already registered or fires on setSelected.
		statisticValuesEditor.setVisible(statisticValuesCheckBox.isSelected());
	}

	@Override
	public void validateProperties() throws ValidationException {
		super.validateProperties();
		// Validation passes when the statistic import is off or at least one code is listed; only
		// a selected import with an empty list throws, naming StatisticValueCategoryCode in the
		// message.
		if (!statisticValuesCheckBox.isSelected()) {
			return;
		}
		if (!categoryCodeModel.getList().isEmpty()) {
			return;
		}
		throw new ValidationException(
		      UITextBlock.textDE("Bitte geben Sie mindestens einen '%1' an!").param("%1",
		            Name.valueOf("StatisticValueCategoryCode")).build());
	}

	@Override
	protected int addValueComponents(FormLayout parent, int currentRow) {
		// Uses two rows of the parent form: the caption and financial check box on currentRow, and
		// an inner panel with the statistic check box and editor side by side on the next; with
		// currentRow 3 the caption goes to (0,3), the financial box to (1,3), the inner panel to
		// (1,4), and 5 is returned as the next free row.
		InnerFormPanel innerPanel = new InnerFormPanel();
		FormLayout innerLayout = FormLayout.createEmbeddedDefault(innerPanel);
		int currentColum = 0;
		innerLayout.add(currentColum, 0, statisticValuesCheckBox, FormLayout.NORTHWEST);
		currentColum++;
		innerLayout.add(currentColum, 0, statisticValuesEditor, FormLayout.NORTH);
		// Registered for "property/selected", so every selection change toggles the editor through
		// statisticVisibilityListener.
		statisticValuesCheckBox.getPropertyChangeFacade().addPropertyChangeListener(
		      "property/selected", statisticVisibilityListener);
		currentColum = 0;
		parent.add(currentColum, currentRow, valuesCaption, FormLayout.LABEL_WEST);
		currentColum++;
		parent.add(currentColum, currentRow++, financialValuesCheckBox);
		parent.add(currentColum, currentRow++, innerPanel);
		return currentRow;
	}

	@Override
	protected List<LNFWHImportType> getSupportedImportTypes() {
		// Offers every LNFWHImportType constant, copied into an ArrayList because the list from
		// Arrays.asList cannot grow or shrink.
		return new ArrayList<LNFWHImportType>(Arrays.asList(LNFWHImportType.values()));
	}

	private void bindEditorModel() {
		statisticValuesEditor.setModel(categoryCodeModel);
	}
}
