/*
 * Builds and runs an OK/Cancel dialog that collects what to export as translations to an Excel
 * file: a target file, a mixed selection of release keys, modules and help-topic roots, a set of
 * languages, and three groups of options. Every filter change funnels into refreshFilters. That
 * method clears and locks the selection list when only unintegrated texts are wanted, recomputes
 * whether OK may be pressed, and regenerates the HTML report of missing translations from a
 * statistics snapshot taken once when the dialog is built. The inner filter panel itself serves as
 * the TranslationFilterSpec that the report builder and the caller read, and show returns it
 * together with the chosen file, Excel version and cancel flag.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.client.sections.translation.widgets.AllTranslatableSelectionField;
import com.calnolio.adam.client.sections.translation.widgets.ModuleWrapper;
import com.calnolio.adam.client.sections.translation.widgets.ReleaseKeyWrapper;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

final class TranslationExportDialog {
	
	/**
	 * Whole content of the dialog; the helper methods find the surrounding XOKCancelDialog by
	 * walking up from this panel.
	 */
	private final LNPanel contentPanel = new LNPanel();
	private final TranslationFilterPanel filterPanel = new TranslationFilterPanel();
	private final MissingTranslationsPanel missingPanel = new MissingTranslationsPanel(); 

	/**
	 * A change of its "choosenFile" property triggers refreshFilters, and a non-null file is one
	 * of the two conditions for enabling OK.
	 */
	private final LNFileNameEditor targetFile;

	/**
	 * Taken once in the constructor; every report regeneration is built from this same snapshot
	 * rather than a fresh one.
	 */
	private final TranslationStatistics translationSource;
	private final UIContext uiContext;
	
	/**
	 * Before showing, the OK button state is computed; on commit, the target file is checked. The
	 * result is built after show returns, whatever the outcome, so a canceled result still carries
	 * the current file and selections and callers must check isCanceled first.
	 */
	static TranslationExportResult show(@NotNull UIContext context) {	
		TranslationExportDialog exportDialog = new TranslationExportDialog(context);
		
		XOKCancelDialog dialog = DialogBuilder
				.forOKCancel(context)
				.owner(context.getXWindow())
				.title(UIText.DE("Übersetzungen exportieren"))
				.content(exportDialog.contentPanel)
				.onShow(exportDialog::runAfterRefresh)
				.onCommit(exportDialog::runIfFileSelected)
				.create();
		
		dialog.show();
		return new TranslationExportResult(exportDialog, dialog.isCanceled());
		
	}
	
	/**
	 * Order matters: translationSource is assigned before missingPanel.init, which builds the
	 * first report from it, and filterPanel.init runs before it so that report sees the locale
	 * boxes and the default radio choices.
	 */
	private TranslationExportDialog(@NotNull UIContext context) {
		this.uiContext = context;
		translationSource = TranslationManager.getInstance().createSnapshot();
		targetFile = LNFileNameEditor.createSaveFileNameEditorForExcel(UIText.DE("Ziel"), Text.NIL);
		targetFile.addPropertyChangeListener("choosenFile", ev -> refreshFilters());
		// Fixes the width at 400 pixels while keeping the editor's own preferred height.
		targetFile.setPreferredSize(new Dimension(400, (int) targetFile.getPreferredSize().getHeight()));
		
		filterPanel.init();
		missingPanel.init();
		
		contentPanel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(contentPanel);
		
		layout.addRow(targetFile);
		layout.addRow(filterPanel);
		layout.addFillableRow(missingPanel);
	}
	
	/**
	 * Commit hook: with no target file an error message is shown and the runnable is not run, so
	 * the commit does not proceed.
	 */
	private void runIfFileSelected(Runnable runnable) {
		if (targetFile.getFile() == null) {
			LNOptionPane.showErrorMessage(contentPanel, UIText.DE("Nach MS Excel exportieren"), 
					UIText.DE("Bitte wählen Sie eine Zieldatei aus!"));
			return;
		}
		runnable.run();
	}

	/**
	 * Show hook: sets the OK button state before handing control back through the supplied
	 * runnable.
	 */
	private void runAfterRefresh(Runnable runnable) {
		updateOkButton();
		runnable.run();
	}
	
	/**
	 * Shared reaction to edits of the target file, the selection list, the locale boxes and the
	 * text radios. Choosing unintegrated texts removes every row (three rows give rangeOf(3) = 0,
	 * 1, 2) and disables the list editor; the other text radios re-enable it but removed rows stay
	 * gone. Requires contentPanel to sit inside an XOKCancelDialog, since pack is called on the
	 * cast ancestor to fit the new report.
	 */
	private void refreshFilters() {
		boolean selected = filterPanel.unintegratedTextsRadio.isSelected();
		
		if (selected) {
			List<Integer> indices = TranslationFilterDialog.rangeOf(filterPanel.listModel.getRowCount());
			// removeRows is skipped when the list is already empty.
			if (!indices.isEmpty())
				filterPanel.listModel.removeRows(indices);
		}
		
		filterPanel.listEditor.setUsable(!selected);
		
		XOKCancelDialog dialog = (XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(contentPanel);
		updateOkButton();
		
		missingPanel.loadMissingTranslations();
		dialog.pack();
	}
	
	/**
	 * OK is usable only with a chosen target file and a valid filter selection; the help-topic
	 * radio availability is refreshed as part of the same update.
	 */
	private void updateOkButton() {
		XOKCancelDialog dialog = (XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(contentPanel);
		filterPanel.updateHelpTopicControls();
		dialog.getOkButton().setUsable(targetFile.getFile() != null && filterPanel.hasValidSelection());
		dialog.getOkButton().repaint();
	}
		
	/**
	 * Its getters read the live widget state on every call, so the spec handed to the caller
	 * reflects the panel as it is when read, not a frozen copy.
	 */
	private class TranslationFilterPanel extends FormPanel implements TranslationFilterSpec {

		/**
		 * One box per translatable locale, in the order TranslationUtil returns them; getLanguages
		 * keeps that order.
		 */
		private final List<LocaleCheckBox> localeBoxes = new ArrayList<>();
		/**
		 * Backing list handed to the list model; all selection getters read from it.
		 */
		private final List<Object> selectedItems = new ArrayList<>();
		private final ListEditorModel listModel;
		private ListEditor listEditor;
		private final LNRadioButton allTranslationsRadio = new LNRadioButton(UIText.DE("alle Übersetzungen"));
		private final LNRadioButton missingOnlyRadio = new LNRadioButton(UIText.DE("nur fehlende Übersetzungen"));

		private final LNRadioButton allHelpTopicsRadio = new LNRadioButton(UIText.DE("alle Hilfekapitel"));
		private final LNRadioButton approvedHelpTopicsRadio = new LNRadioButton(UIText.DE("nur freigegebene Hilfekapitel"));

		private final LNRadioButton allTextsRadio = new LNRadioButton(UIText.DE("alle Texte"));
		private final LNRadioButton unintegratedTextsRadio = new LNRadioButton(UIText.DE("nur nicht integrierte Texte"));
		private final LNRadioButton integratedTextsRadio = new LNRadioButton(UIText.DE("nur bereits integrierte Texte"));

		/**
		 * Each list cell is edited with an AllTranslatableSelectionField, so a cell can hold a
		 * release key, module or help-topic root.
		 */
		private TranslationFilterPanel() {
			super(UIText.DE("Filter"), true);
			LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			format.setCellEditor(new AllTranslatableSelectionField());
			listModel = new SimpleListEditorModel(selectedItems, UIText.DE("Auswahl"), 
					format, LNTableCellType.NO_COPY_PASTE_SUPPORTED);
		}
		
		/**
		 * Lays out three columns: areas, languages, options. Each radio group gets its own
		 * ButtonGroup so one choice per group is selected, starting with the "all" choice. Only
		 * the text radios trigger refreshFilters; the translation and help-topic radios are only
		 * read when the spec is queried. Must run once, since each call adds another set of locale
		 * boxes.
		 */
		public void init() {			
			add(0, 0, LNLabel.createInnerHeadline(UIText.DE("Bereiche:")));
			InnerFormPanel auswahlPanel = new InnerFormPanel();
			VerticalFormFlowLayout layoutAuswahl = VerticalFormFlowLayout.createEmbeddedDefault(auswahlPanel);
		    listEditor = new ListEditor(listModel);
		    listEditor.addListViewModelEditorListener(TranslationExportDialog.this::refreshFilters);
		    layoutAuswahl.addFillableRow(listEditor);
		    
		    add(0, 1, auswahlPanel, FormAlignment.NORTH_FILL);
			add(1, 0, LNLabel.createInnerHeadline(UIText.DE("Sprachen:")));
			InnerFormPanel languagePanel = new InnerFormPanel();
			VerticalFormFlowLayout layoutLanguages = VerticalFormFlowLayout.createEmbeddedDefault(languagePanel);
		    
			for (UILocale locale : TranslationUtil.getAllTranslatableUILocales()) {
		        addLocaleBox(locale, layoutLanguages);
			}
		    
			add(1, 1, languagePanel, FormAlignment.NORTH_FILL);
			setHorizontalGapBefore(languagePanel, FormGap.GAP_BETWEEN_COLUMNS);
		    
			add(2, 0, LNLabel.createInnerHeadline(UIText.DE("Optionen")));
			InnerFormPanel optionsPanel = new InnerFormPanel();
			VerticalFormFlowLayout layoutOptions = VerticalFormFlowLayout.createEmbeddedDefault(optionsPanel);
			
			ButtonGroup mainGroup = new ButtonGroup();
			mainGroup.add(allTranslationsRadio);
			mainGroup.add(missingOnlyRadio);
			allTranslationsRadio.setSelected(true);
			
			ButtonGroup helpTopicGroup = new ButtonGroup();
			helpTopicGroup.add(allHelpTopicsRadio);
			helpTopicGroup.add(approvedHelpTopicsRadio);
			allHelpTopicsRadio.setSelected(true);
			
			ButtonGroup textGroup = new ButtonGroup();
			textGroup.add(allTextsRadio);
			textGroup.add(unintegratedTextsRadio);
			textGroup.add(integratedTextsRadio);
			allTextsRadio.setSelected(true);
			allTextsRadio.addActionListener(ev -> refreshFilters());
			unintegratedTextsRadio.addActionListener(ev -> refreshFilters());
			integratedTextsRadio.addActionListener(ev -> refreshFilters());
			
			layoutOptions.addRow(allTranslationsRadio);
			layoutOptions.addRow(missingOnlyRadio);
			layoutOptions.setVerticalGapBefore(missingOnlyRadio, FormGap.MINOR_GAP);
			
			layoutOptions.addRow(allHelpTopicsRadio);
			layoutOptions.setVerticalGapBefore(allHelpTopicsRadio, FormGap.DEFAULT_GAP);
			layoutOptions.addRow(approvedHelpTopicsRadio);
			layoutOptions.setVerticalGapBefore(approvedHelpTopicsRadio, FormGap.MINOR_GAP);
			
			layoutOptions.addRow(allTextsRadio);
			layoutOptions.setVerticalGapBefore(allTextsRadio, FormGap.DEFAULT_GAP);
			layoutOptions.addRow(unintegratedTextsRadio);
			layoutOptions.setVerticalGapBefore(unintegratedTextsRadio, FormGap.MINOR_GAP);
			layoutOptions.addRow(integratedTextsRadio);
			layoutOptions.setVerticalGapBefore(integratedTextsRadio, FormGap.MINOR_GAP);
			
			add(2, 1, optionsPanel, FormAlignment.NORTH_FILL);
			setHorizontalGapBefore(optionsPanel, FormGap.GAP_BETWEEN_COLUMNS);
		}

		/**
		 * At least one language is always required. Areas are required unless unintegrated texts
		 * are chosen or a release key or module is selected; then a help-topic root must be
		 * picked. Example: "all texts", only a module in the list, one language gives true; "all
		 * texts" with an empty list gives false.
		 */
		boolean hasValidSelection() {
			boolean filterAreasNecessary = !(unintegratedTextsRadio.isSelected() || !getReleaseKeys().isEmpty() 
					|| !getModules().isEmpty());
			return (!filterAreasNecessary || !getHelpTopicRoots().isEmpty())
					&& !getLanguages().isEmpty();
		}		
				
		/* (non-Javadoc)
		 * @see com.calnolio.adam.client.sections.translation.TranslationFilterSpec#getReleaseKeys()
		 */
		@Override
		public Set<String> getReleaseKeys() {
			// With unintegrated texts chosen, release keys are ignored even if rows remain.
			if (unintegratedTextsRadio.isSelected())
				return Collections.emptySet();
			
			// Each item is unwrapped first, so the wrapper check applies to the unwrapped value;
			// the Set collapses duplicate keys.
			return selectedItems.stream().map(AllTranslatableSelectionField::getUnwrappedSelectedItem)
					.filter(it -> it instanceof ReleaseKeyWrapper)
					.map(it -> ((ReleaseKeyWrapper) it).getKey())
					.collect(Collectors.toSet());
		}
		
		/* (non-Javadoc)
		 * @see com.calnolio.adam.client.sections.translation.TranslationFilterSpec#getModules()
		 */
		@Override
		public Set<String> getModules() {
			if (unintegratedTextsRadio.isSelected())
				return Collections.emptySet();
			
			return selectedItems.stream().map(AllTranslatableSelectionField::getUnwrappedSelectedItem)
					.filter(it -> it instanceof ModuleWrapper)
					.map(it -> ((ModuleWrapper) it).getKey())
					.collect(Collectors.toSet());
		}

		/* (non-Javadoc)
		 * @see com.calnolio.adam.client.sections.translation.TranslationFilterSpec#getFilterType()
		 */
		@Override
		public TranslationFilterType getFilterType() {
			// Unintegrated maps to FEATURES, integrated to RELEASES, otherwise ALL, the same
			// mapping TranslationFilterDialog uses.
			if (unintegratedTextsRadio.isSelected())
				return TranslationFilterType.FEATURES;
			else if (integratedTextsRadio.isSelected())
				return TranslationFilterType.RELEASES;
			else
				return TranslationFilterType.ALL;
		}
		
		/* (non-Javadoc)
		 * @see com.calnolio.adam.client.sections.translation.TranslationFilterSpec#getHelpTopicRoots()
		 */
		@Override
		public Set<IdentifiableView> getHelpTopicRoots() {
			// Unlike the key getters, items are matched as stored without unwrapping, and the
			// result does not depend on the unintegrated radio.
			return selectedItems.stream()
					.filter(it -> it instanceof IdentifiableView)
					.map(it -> (IdentifiableView) it)
					.collect(Collectors.toSet());
		}
		
		/* (non-Javadoc)
		 * @see com.calnolio.adam.client.sections.translation.TranslationFilterSpec#getLanguages()
		 */
		@Override
		public List<UILocale> getLanguages() {
			List<UILocale> languages = new ArrayList<>();
			
			for (LocaleCheckBox localeBox : localeBoxes) {
				if (localeBox.isSelected())
					languages.add(localeBox.locale);
			}
			
			return languages;
		}
		
		/* (non-Javadoc)
		 * @see com.calnolio.adam.client.sections.translation.TranslationFilterSpec#onlyEmptyTranslations()
		 */
		@Override
		public boolean onlyEmptyTranslations() {
			return missingOnlyRadio.isSelected();
		}
		
		/* (non-Javadoc)
		 * @see com.calnolio.adam.client.sections.translation.TranslationFilterSpec#onlyApprovedHelpTopics()
		 */
		@Override
		public boolean onlyApprovedHelpTopics() {
			return approvedHelpTopicsRadio.isSelected();
		}
		
		/**
		 * The help-topic radios are usable only while at least one help-topic root is selected.
		 */
		void updateHelpTopicControls() {
			boolean helpTopicsSelected = !getHelpTopicRoots().isEmpty();
			allHelpTopicsRadio.setUsable(helpTopicsSelected);
			approvedHelpTopicsRadio.setUsable(helpTopicsSelected);
		}
		
		/**
		 * Each box triggers refreshFilters when its selected property changes, so the OK state and
		 * report follow the language choice.
		 */
		private void addLocaleBox(UILocale locale, VerticalFormFlowLayout layout) {
			LocaleCheckBox localeBox = new LocaleCheckBox(locale);
			localeBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", 
					ev -> refreshFilters());
			localeBoxes.add(localeBox);
			layout.addRow(localeBox);
			layout.setVerticalGapBefore(localeBox, FormGap.MINOR_GAP);
		}
	}
	
	/**
	 * Read-only HTML view of the missing-translations report; its document source is replaced on
	 * each reload.
	 */
	private class MissingTranslationsPanel extends FormPanel {
		
		private final SimpleMediaDocumentSource documentSource = new SimpleMediaDocumentSource();

		MissingTranslationsPanel() {
			super(UIText.DE("Fehlende Übersetzungen"), true);
		}
		
		/**
		 * Builds the first report at once, so filterPanel and translationSource must already be
		 * set up.
		 */
		public void init() {
			HTMLEditor editor = new HTMLEditor(uiContext, documentSource, new ReadOnlyHTMLEditorConfig());
			add(0, 0, editor, FormAlignment.BOTH_FILL);
			addColToFillIfSpaceAvailable(editor);
			addRowToFillIfSpaceAvailable(editor);
			
			loadMissingTranslations();
		}

		/**
		 * The filter panel acts as the spec, the snapshot as data, and the current filter type
		 * selects which texts are reported.
		 */
		void loadMissingTranslations() {
			documentSource.setMediaDocument(ResourceBranchReportBuilder.getInstance().createReport(filterPanel, 
					translationSource, filterPanel.getFilterType()));
		}
		
	}
	
	/**
	 * Also created on cancel, when the file may be null; filterPanel is the dialog's live panel
	 * object, stored by reference.
	 */
	static final class TranslationExportResult {
		private final File file;
		private final ExcelVersion excelVersion;
		private final TranslationFilterSpec filterPanel;
		
		private final boolean canceled;
		
		private TranslationExportResult(TranslationExportDialog dialog, boolean canceled) {
			this.file = dialog.targetFile.getFile();
			this.excelVersion = dialog.targetFile.getSelectedExcelVersion();
			this.filterPanel = dialog.filterPanel;
			this.canceled = canceled;
		}
		
		File getFile() {
			return file;
		}
		
		ExcelVersion getExcelVersion() {
			return excelVersion;
		}
		
		TranslationFilterSpec getFilterPanel() {
			return filterPanel;
		}
		
		boolean isCanceled() {
			return canceled;
		}
	}
	
	/**
	 * Remembers the locale it stands for; its label is the locale's name for the translation
	 * section, passed through Text.safeValueOf.
	 */
	private static class LocaleCheckBox extends LNCheckBox {
		
		private final UILocale locale;
		
		LocaleCheckBox(UILocale locale) {
			super(Text.safeValueOf(TranslationUtil.getNameInTranslationSection(locale)));
			this.locale = locale;
		}
		
	}
	
}
