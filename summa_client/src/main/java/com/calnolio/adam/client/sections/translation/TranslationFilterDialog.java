/*
 * Builds an OK/Cancel dialog that defines a translation filter, prefilled from a previous
 * TranslationFilterResult, and returns the edited filter in a ResultMap under the key "results"
 * with the cancel flag. The constructor first restores the search state and selections, then
 * creates the widgets, so the initial radio choice and list contents exist before the listeners
 * that react to them are attached. Release keys, modules and help-topic roots share one list; the
 * result getters split it by type, and choosing only unintegrated texts clears and disables it.
 * rangeOf is also used by TranslationExportDialog to remove every row.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.client.sections.translation.widgets.AllTranslatableSelectionField;
import com.calnolio.adam.client.sections.translation.widgets.ModuleWrapper;
import com.calnolio.adam.client.sections.translation.widgets.ReleaseKeyWrapper;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

final class TranslationFilterDialog {

	private final LNCheckBox containsTextCheckBox = new LNCheckBox(UIText.DE("nach enthaltenen Zeichenketten"));
	private final StringField searchField = new StringField("");

	private final LNRadioButton allTextsRadio = new LNRadioButton(UIText.DE("alle Texte"));
	private final LNRadioButton integratedRadio = new LNRadioButton(UIText.DE("nur bereits integrierte Texte"));
	private final LNRadioButton unintegratedRadio = new LNRadioButton(UIText.DE("nur nicht integrierte Texte"));

	/**
	 * Backing list of the list model, filled by loadSelections before the list editor exists.
	 */
	private final List<Object> selectedItems = new ArrayList<>();
	private final ListEditorModel listModel;
	private ListEditor listEditor;
	private final FormPanel formPanel = new FormPanel(true);

	/**
	 * The result is built whether or not the user canceled, so callers must check the map's cancel
	 * flag before using "results".
	 */
	static ResultMap<String> showFilterDialog(UIContext context, TranslationFilterResult value) {
		TranslationFilterDialog dialog = new TranslationFilterDialog(value);
		XOKCancelDialog filterDialog = DialogBuilder.forOKCancel(context).owner(context).content(dialog.formPanel)
				.title(UIText.DE("Filter definieren")).onCommit(dialog::runIfSearchValid).create();
		filterDialog.show();

		return new ResultMap<String>(filterDialog.isCanceled()).set("results", dialog.createResult());
	}

	/**
	 * The list model must exist before loadSelections adds items to its backing list, and the
	 * radio state set there is read by createComponents to decide whether the list editor starts
	 * usable.
	 */
	private TranslationFilterDialog(TranslationFilterResult value) {
		LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		format.setCellEditor(new AllTranslatableSelectionField());
		this.listModel = new SimpleListEditorModel(selectedItems, UIText.DE("Auswahl"), format,
				LNTableCellType.NO_COPY_PASTE_SUPPORTED);
		applyInitialState(value);
		loadSelections(value);
		createComponents();
		updateSearchFieldState();
	}

	private TranslationFilterResult createResult() {
		return new TranslationFilterResult(isContainsTextSelected(), searchTextOrNull(),
				releaseKeysSelected(), moduleKeysSelected(), objectIdsSelected(), filterTypeSelected());
	}

	private void createComponents() {
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(allTextsRadio);
		buttonGroup.add(integratedRadio);
		buttonGroup.add(unintegratedRadio);

		this.listEditor = new ListEditor(listModel);
		listEditor.setUsable(!unintegratedRadio.isSelected());
		// Packs the dialog after list edits; ofNullable covers the case where formPanel is not yet
		// inside a dialog.
		listEditor.addListViewModelEditorListener(() -> Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(formPanel)).ifPresent(XWindow::pack));
		formPanel.add(0, 0, listEditor, FormPanel.WEST);
		formPanel.add(0, 1, containsTextCheckBox);
		formPanel.add(0, 2, searchField, FormPanel.NORTH_FILL);

		formPanel.add(0, 3, allTextsRadio);
		formPanel.add(0, 4, unintegratedRadio);
		formPanel.add(0, 5, integratedRadio);

		// Choosing unintegrated texts removes every row and disables the editor; leaving that
		// choice re-enables the editor, but the removed rows stay gone.
		unintegratedRadio.getPropertyChangeFacade().addPropertyChangeListener("property/selection", ev -> {
			if (unintegratedRadio.isSelected()) {
				List<Integer> indices = rangeOf(listModel.getRowCount());
				if (!indices.isEmpty())
					listModel.removeRows(indices);
			}

			listEditor.setUsable(!unintegratedRadio.isSelected());			
		});
		
		formPanel.addColToFillIfSpaceAvailable(0);
	}

	/**
	 * Returns 0 to maxExclusive - 1 in ascending order, e.g. rangeOf(3) gives [0, 1, 2]; 0 gives
	 * an empty list, and a negative value makes the ArrayList constructor throw
	 * IllegalArgumentException.
	 */
	static List<Integer> rangeOf(int maxExclusive) {
		List<Integer> indices = new ArrayList<>(maxExclusive);
		
		for (int i=0; i<maxExclusive; ++i)
			indices.add(i);
		
		return indices;
	}
	
	private void updateSearchFieldState() {
		searchField.setUsable(containsTextCheckBox.isSelected());
	}

	/**
	 * With the check box on and an empty search string an error is shown and onAccepted is not
	 * run, so the commit does not go through; otherwise it proceeds.
	 */
	private void runIfSearchValid(Runnable onAccepted) {
		if (containsTextCheckBox.isSelected() && searchField.getText().equals("")) {
			LNOptionPane.showErrorMessage(formPanel, UIText.DE("Zeichenkette setzen"),
					UIText.DE("Es ist keine Zeichenkette gesetzt!"));
		} else {
			onAccepted.run();
		}
	}

	/**
	 * Restores only entries still known: release keys and modules absent from the current lists
	 * are dropped, and help-topic roots are matched by object ID in the order of the available
	 * roots. The filter type picks the radio, with "all texts" as the fallback for any other
	 * value.
	 */
	private void loadSelections(TranslationFilterResult value) {
		List<String> releaseKeys = TranslationManager.getInstance().readReleaseKeys();
		for (String key : value.getReleaseKeys()) {
			if (releaseKeys.contains(key))
				selectedItems.add(AllTranslatableSelectionField.getReleaseKeyTreeObject(key));
		}

		List<String> moduleKeys = TranslationManager.getInstance().readModules();
		for (String key : value.getModuleKeys()) {
			if (moduleKeys.contains(key))
				selectedItems.add(AllTranslatableSelectionField.getModuleTreeObject(key));
		}

		List<? extends IdentifiableView> helpTopicRoots = TranslationManager.getInstance().getAvailableHelpTopicRoots();
		Collection<Long> objectIds = value.getObjectIds();
		for (IdentifiableView view : helpTopicRoots) {
			if (objectIds.contains(view.getObjectID()))
				selectedItems.add(view);
		}

		if (value.getFilterType() == TranslationFilterType.FEATURES)
			unintegratedRadio.setSelected(true);
		else if (value.getFilterType() == TranslationFilterType.RELEASES)
			integratedRadio.setSelected(true);
		else
			allTextsRadio.setSelected(true);
	}

	/**
	 * Only the listener is attached here; the search field's usable state is synced at the end of
	 * the constructor.
	 */
	private void applyInitialState(TranslationFilterResult value) {
		searchField.setText(value.getSearchText());
		containsTextCheckBox.setSelected(value.isContainsText());
		containsTextCheckBox.addActionListener(ev -> updateSearchFieldState());
	}

	/**
	 * Empty when unintegrated texts are chosen; otherwise each item is unwrapped before the type
	 * check and cast, and the Set removes duplicate keys.
	 */
	private Collection<String> releaseKeysSelected() {
		if (unintegratedRadio.isSelected())
			return Collections.emptySet();

		return selectedItems.stream()
				.filter(it -> AllTranslatableSelectionField.getUnwrappedSelectedItem(it) instanceof ReleaseKeyWrapper)
				.map(it -> ((ReleaseKeyWrapper) AllTranslatableSelectionField.getUnwrappedSelectedItem(it)).getKey())
				.collect(Collectors.toSet());
	}

	private Collection<String> moduleKeysSelected() {
		if (unintegratedRadio.isSelected())
			return Collections.emptySet();

		return selectedItems.stream()
				.filter(it -> AllTranslatableSelectionField.getUnwrappedSelectedItem(it) instanceof ModuleWrapper)
				.map(it -> ((ModuleWrapper) AllTranslatableSelectionField.getUnwrappedSelectedItem(it)).getKey())
				.collect(Collectors.toSet());
	}

	private Collection<Long> objectIdsSelected() {
		return selectedItems.stream()
				.filter(it -> it instanceof IdentifiableView)
				.map(it -> ((IdentifiableView) it).getObjectID())
				.collect(Collectors.toSet());
	}

	/**
	 * The three radios share one ButtonGroup, so the order of the checks does not change the
	 * outcome.
	 */
	private TranslationFilterType filterTypeSelected() {
		if (integratedRadio.isSelected())
			return TranslationFilterType.RELEASES;
		else if (unintegratedRadio.isSelected())
			return TranslationFilterType.FEATURES;
		else
			return TranslationFilterType.ALL;
	}
	
	private boolean isContainsTextSelected() {
		return containsTextCheckBox.isSelected();
	}
	
	/**
	 * Null when the check box is off; otherwise the text is trimmed, e.g. "  abc " becomes "abc".
	 */
	private String searchTextOrNull() {
		return isContainsTextSelected() ? searchField.getText().trim() : null;
	}

	/**
	 * Holder with final fields, used both to prefill the dialog and as its output; the collections
	 * are stored as passed.
	 */
	static final class TranslationFilterResult {
		private final boolean containsText;
		private final String searchText;
		private final Collection<String> releaseKeys;
		private final Collection<String> moduleKeys;
		private final Collection<Long> objectIds;
		private final TranslationFilterType filterType;

		TranslationFilterResult(boolean containsText, String searchText, Collection<String> releaseKeys,
				Collection<String> moduleKeys, Collection<Long> objectIds, TranslationFilterType filterType) {
			this.containsText = containsText;
			this.searchText = searchText;
			this.releaseKeys = releaseKeys;
			this.moduleKeys = moduleKeys;
			this.objectIds = objectIds;
			this.filterType = filterType;
		}

		boolean isContainsText() {
			return containsText;
		}

		String getSearchText() {
			return searchText;
		}

		Collection<String> getReleaseKeys() {
			return releaseKeys;
		}

		Collection<String> getModuleKeys() {
			return moduleKeys;
		}

		Collection<Long> getObjectIds() {
			return objectIds;
		}

		TranslationFilterType getFilterType() {
			return filterType;
		}
	}
}
