/*
 * Lets the user pick a target file, target languages and help areas in an OK/cancel dialog, then
 * exports the help-topic titles that lack a translation to an Excel file. The dialog's choices
 * come back through a ResultMap keyed by strings that doExecute reads, using the same keys. Behind
 * a please-wait dialog, exportMissingTranslations walks the selected roots breadth-first and
 * collects the source-string container of each help topic missing a non-empty translation in any
 * selected language. The commit handler validates the file and language choice before the dialog
 * may commit.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.client.sections.translation.ExcelExportSourceCodeHelper;
import com.calnolio.adam.client.sections.translation.TranslationManager;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationContainer;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Tuple;
import ln.base_util.Util;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Exports the titles of help topics for which at least one selected target language
 * does not have a translation yet.
 */
public class ExportMissingTitleTranslationsUserAction extends ClientUserAction {

	/**
	 * Its children are the candidate help areas; only roots that are its children are offered and
	 * exported.
	 */
	private final TreeDataNode parentNode;

	ExportMissingTitleTranslationsUserAction(final UIContext uiContext, final TreeDataNode parentNode) {
		super(uiContext, UIText.DE("Kapitelnamen ohne Übersetzung exportieren"));
		this.parentNode = parentNode;
	}

	@Override
	protected void doExecute(final ActionEvent actionEvent) {
		// The result map is filled even after cancel; its values are read only when the dialog was
		// not cancelled.
		final ResultMap<String> result = ExportOptionsDialog.showDialog(getUIContext(), getName(), parentNode);

		if (!result.wasDialogCanceled()) {
			// Copying parentNode's children and applying retainAll keeps the selected roots in
			// child order; children [A, B, C] with selection [C, A] give [A, C].
			List<TreeDataNode> roots = new ArrayList<>(parentNode.getChildren());
			List<TreeDataNode> containedRoots = result.get("selectedHelpTopicRoots");
			roots.retainAll(containedRoots);
			final List<UILocale> targetLocales = result.get("selectedLanguages");
			final File targetFile = result.get("targetFile");
			final ExcelVersion excelVersion = result.get("excelVersion");
			final Runnable task = () -> {
				exportMissingTranslations(roots, targetLocales, targetFile, excelVersion);
			};
			// The export runs as the please-wait task, so missing-translation and export messages
			// appear while that dialog is up.
			PleaseWaitFactory.showDialog(getUIContext(), getName(), task, null);
		}
	}


	private void exportMissingTranslations(final List<TreeDataNode> rootNodes,
										   final List<UILocale> targetLocales,
										   final File targetFile,
										   final ExcelVersion excelVersion) {
		final List<SourceCodeStringContainer> missingTranslations = new ArrayList<>();
		// Used as a FIFO queue (removeFirst, addAll at the end), giving breadth-first order; root
		// R with children X, Y and X's child Z is visited R, X, Y, Z.
		final Deque<TreeDataNode> nodesToIterate = new ArrayDeque<>(rootNodes);
		while (!nodesToIterate.isEmpty()) {
			TreeDataNode node = nodesToIterate.removeFirst();
			// Only nodes whose delegate class is one of these two names are checked, but every
			// node's children are queued regardless.
			if (Util.equals(node.getDelegateClass(), "com.calnolio.adam.database.model.help.HelpTopicNode") ||
				Util.equals(node.getDelegateClass(), "com.calnolio.adam.database.model.help.HelpTopicRootNode")) {
				final SourceCodeStringContainer container = TranslationManager.getInstance().getSourceCodeStringContainer(node.getName());
				// One help topic without a container ends the whole export with a notice; nothing
				// is written even if other gaps were found.
				if (container == null) {
					LNOptionPane.showInformationMessage(getUIContext().getXWindow(), getName(),
							UIText.DE("Es wurden noch nicht alle Hilfekapitel in den Arbeitsbereich " +
							 "'Internationalisierung' übertragen!"));
					return;
				}
				// The container is added once, at the first selected language lacking a non-empty
				// translation; break prevents duplicates. With en translated and fr empty, it is
				// added once, at fr.
				for (UILocale targetLocale : targetLocales) {
					TranslationContainer translationContainer = container.getTranslationContainer(targetLocale.getKey());
					if (translationContainer == null || StringUtil.isEmpty(translationContainer.getTranslatedText())) {
						missingTranslations.add(container);
						break;
					}
				}
			}
			nodesToIterate.addAll(node.getChildren());
		}
		// When nothing is missing only a notice is shown and no file is created.
		if (missingTranslations.isEmpty()) {
			LNOptionPane.showInformationMessage(getUIContext().getXWindow(), getName(),
					UIText.DE("Für die gewählten Zielsprachen sind bereits alle " +
							"Kapitelnamen übersetzt!"));
		} else {
			ExcelExportSourceCodeHelper.exportData(targetFile, excelVersion, missingTranslations, getUIContext(),
					targetLocales);
		}
	}

	/**
	 * Options dialog for export
	 */
	private static final class ExportOptionsDialog {

		/**
		 * Source of both the target file and the selected Excel version.
		 */
		private final LNFileNameEditor fileNameEditor;
		private final Data title;
		/**
		 * Pairs each checkbox with the locale it stands for, in creation order.
		 */
		private final List<Tuple<LNCheckBox, UILocale>> localeCheckBoxes = new ArrayList<>();
		private final List<Tuple<LNCheckBox, TreeDataNode>> topicCheckBoxes = new ArrayList<>();
		private final FormPanel optionsPanel = new FormPanel(true);
		/**
		 * Set only in validateAndRun; null until a file was chosen, and null again if
		 * checkFileForWriting returns null.
		 */
		private File targetFile;

		static ResultMap<String> showDialog(final UIContext uiContext, final @NotNull Data title,
											final TreeDataNode parentNode) {
			final ExportOptionsDialog content = new ExportOptionsDialog(title, parentNode);
			// validateAndRun is the commit hook, so the dialog commits only after its checks pass.
			final XOKCancelDialog dialog = ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) DialogBuilder.forOKCancel(uiContext)
					.owner(uiContext))
					.content(content.optionsPanel))
					.onCommit(content::validateAndRun))
					.create();
			dialog.show();
			final ResultMap<String> resultMap = new ResultMap<>(dialog.isCanceled());
			resultMap.set("selectedHelpTopicRoots", content.getSelectedRootNodes());
			resultMap.set("selectedLanguages", content.getSelectedLocales());
			resultMap.set("targetFile", content.getTargetFile());
			resultMap.set("excelVersion", content.getExcelVersion());
			return resultMap;
		}

		private ExportOptionsDialog(final @NotNull Data title, final TreeDataNode parentNode) {
			fileNameEditor = LNFileNameEditor.createSaveFileNameEditorForExcelEmbedded(title, UIText.DE("Datei speichern"));
			this.title = title;
			// One checkbox per foreign translatable locale, labelled with the locale name.
			for (UILocale locale : TranslationUtil.getForeignTranslatableUILocales()) {
				final LNCheckBox checkBox = new LNCheckBox(Text.valueOf(locale.getName()));
				localeCheckBoxes.add(new Tuple<LNCheckBox, UILocale>(checkBox, locale));
			}
			final List<TreeDataNode> helpTopicRootNodes = TranslationManager.getInstance().getAvailableHelpTopicRoots();
			for (TreeDataNode node : helpTopicRootNodes) {
				// Available help-topic roots are offered only if they are children of parentNode.
				if (parentNode.containsChild(node)) {
					final LNCheckBox checkBox = new LNCheckBox(node.toData());
					topicCheckBoxes.add(new Tuple<LNCheckBox, TreeDataNode>(checkBox, node));
				}
			}
			buildOptionPanels();
		}

		/**
		 * Locales of the checked boxes, in checkbox order.
		 */
		private List<UILocale> getSelectedLocales() {
			final List<UILocale> result = new ArrayList<>();
			for (final Tuple<LNCheckBox, UILocale> localeCheckBoxTuple : localeCheckBoxes) {
				if (localeCheckBoxTuple.getElement1().isSelected()) {
					result.add(localeCheckBoxTuple.getElement2());
				}
			}
			return result;
		}

		private List<TreeDataNode> getSelectedRootNodes() {
			final List<TreeDataNode> result = new ArrayList<>();
			for (final Tuple<LNCheckBox, TreeDataNode> nodesCheckBoxTuple : topicCheckBoxes) {
				if (nodesCheckBoxTuple.getElement1().isSelected()) {
					result.add(nodesCheckBoxTuple.getElement2());
				}
			}
			return result;
		}
	
		/**
		 * Checks run in order: a file is chosen, the file passes checkFileForWriting, then at
		 * least one language is checked. The runnable from the commit hook runs only when all
		 * pass. No help area is required; with none selected the traversal has no roots and the
		 * "all translated" notice appears.
		 */
		private void validateAndRun(final Runnable exportTask) {
			targetFile = fileNameEditor.getFile();
			if (targetFile == null) {
				LNOptionPane.showInformationMessage(optionsPanel, title, UIText.DE("Bitte wählen Sie eine Zieldatei aus!"));
				return;
			}
			// The file returned by the check, using the extension of the selected Excel version,
			// replaces the chosen one; a null result stops without a further message.
			targetFile = LisaFileSupport.checkFileForWriting(targetFile, fileNameEditor.getSelectedExcelVersion().getFileExtension(),
					optionsPanel.getXWindow());
			if (targetFile == null) {
				return;
			}
			if (getSelectedLocales().isEmpty()) {
				LNOptionPane.showInformationMessage(optionsPanel, title, UIText.DE("Bitte markieren Sie mindestens eine Zielsprache!"));
				return;
			}
			exportTask.run();
		}

		/**
		 * Row 0 holds the file caption and editor; row 1 holds the languages panel left and the
		 * help areas panel right. Column 1 and row 1 take spare space.
		 */
		private void buildOptionPanels() {
			final FormPanel targetLanguagesPanel = new FormPanel(UIText.DE("Zielsprachen"), false);
			targetLanguagesPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
			VerticalFormFlowLayout vFlow = VerticalFormFlowLayout.createEmbeddedDefault(targetLanguagesPanel);
			for (Tuple<LNCheckBox, UILocale> checkBoxTuple : localeCheckBoxes) {
				vFlow.addRow(checkBoxTuple.getElement1());
				vFlow.setVerticalGapBefore(checkBoxTuple.getElement1(), FormGap.MINOR_GAP);
			}

			final FormPanel helpRootPanel = new FormPanel(UIText.DE("Hilfebereiche"), false);
			helpRootPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
			vFlow = VerticalFormFlowLayout.createEmbeddedDefault(helpRootPanel);
			for (Tuple<LNCheckBox, TreeDataNode> checkBoxTuple : topicCheckBoxes) {
				vFlow.addRow(checkBoxTuple.getElement1());
				vFlow.setVerticalGapBefore(checkBoxTuple.getElement1(), FormGap.MINOR_GAP);
			}

			optionsPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Zieldatei:")), FormAlignment.LABEL_WEST);
			optionsPanel.add(1, 0, fileNameEditor, FormAlignment.HORIZONTAL_FILL);
			optionsPanel.add(0, 1, targetLanguagesPanel, FormAlignment.BOTH_FILL);
			optionsPanel.add(1, 1, helpRootPanel, FormAlignment.BOTH_FILL);
			optionsPanel.addColToFillIfSpaceAvailable(1);
			optionsPanel.addRowToFillIfSpaceAvailable(1);
		}

		private File getTargetFile() {
			return targetFile;
		}

		/**
		 * Read from the editor when called, not stored at commit.
		 */
		private ExcelVersion getExcelVersion() {
			return fileNameEditor.getSelectedExcelVersion();
		}
	}
}
