/*
 * Lets the user pick a target file and a set of licenses, then returns both in a
 * LicenseFileSelectionResult. The licenses live in selectedLicenses, one list shared by the list
 * editor's model, the custom add and remove actions and the result. The actions change that list
 * in place and then call fireModelChanged to notify the editor. Adding goes through a full-text
 * search dialog over name and serial ID, each hit turned into an IdentifiableView. commit checks
 * the file name, then the license count, then writability, and runs the commit task only when all
 * three pass.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.FieldContainer;
import com.calnolio.lisa.widgets.selectionsearch.Fields;
import com.calnolio.lisa.widgets.selectionsearch.SearchAndMultiSelectDialogCreator;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.search.FullTextSearchEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog to select a target file and one or more licenses.
 */
class LicenseFileSelectionDialog { /* package */
	private final FormPanel form = new FormPanel(true);
	private final LNFileNameEditor fileNameEditor;
	/**
	 * The same instance backs LicenseListModel and is handed unchanged to the result.
	 */
	private final List<IdentifiableView> selectedLicenses = new ArrayList<>();
	private final ListEditor licenseListEditor = new ListEditor();

	/**
	 * Stays null unless commit found the file writable.
	 */
	private File selectedFile = null;

	@NotNull
	static LicenseFileSelectionResult showDialog(UIContext context, @Nullable String licenseFileName) {
		LicenseFileSelectionDialog dialog = new LicenseFileSelectionDialog(licenseFileName);

		XOKCancelDialog xDialog = DialogBuilder.forOKCancel(context)
				.owner(context)
				.title(UIText.DE("Lizenz wählen"))
				.content(dialog.form)
				.onCommit(dialog::commit)
				.create();
		xDialog.show();
		// On cancel the result still holds whatever licenses were picked, and selectedFile is null
		// unless a commit got past the write check.
		return new LicenseFileSelectionResult(xDialog.isCanceled(), dialog.selectedLicenses, dialog.selectedFile);
	}

	private LicenseFileSelectionDialog(@Nullable String licenseFileName) {
		// Created before initForm because initForm places this editor in the form.
		this.fileNameEditor = LNFileNameEditor.createSaveFileNameEditorEmbedded(UIText.DE("Ziel"), UIText.DE("Datei speichern"));
		initForm();
		// Pre-fills the name after layout; a null name is accepted here, and commit then demands a
		// file.
		this.fileNameEditor.setFileName(licenseFileName);
	}

	private void commit(final Runnable commitTask) {
		if (this.fileNameEditor.getFileName() == null) {
			LNOptionPane.showErrorMessage(this.form, UIText.DE("Lizenz wählen"), UIText.DE("Bitte wählen Sie eine Datei!"));
		} else if (selectedLicenses.size() == 0) {
			LNOptionPane.showErrorMessage(this.form, UIText.DE("Lizenz wählen"), UIText.DE("Bitte wählen Sie eine Lizenz!"));
		} else {
			// A null return from checkFileForWriting vetoes the commit, so the commit task does
			// not run.
			this.selectedFile = LisaFileSupport.checkFileForWriting(this.fileNameEditor.getFile(), null, this.form.getXWindow());
			if (this.selectedFile != null) {
				commitTask.run();
			}
		}
	}

	private void initForm() {
		// The built-in add, remove, move and print are disabled; the two custom actions below take
		// over adding and removing.
		this.licenseListEditor.setAddAndRemoveAvailable(false);
		this.licenseListEditor.setMoveAvailable(false);
		this.licenseListEditor.setPrintAvailable(false);
		LicenseListModel licenseListModel = new LicenseListModel(selectedLicenses);
		this.licenseListEditor.setModel(licenseListModel);

		// add a license to license list
		this.licenseListEditor.addListEditorUserAction(new ListEditorUserAction(this.licenseListEditor, UIText.DE("Zeile hinzufügen"), Symbol.ROW_ADD_16, LNKeyStroke.INSERT) {

			@Override
			protected void execute(ListEditorSelection selection) {
				// The double cast makes the loop read each hit as a DefaultSearchResult; a hit of
				// another type would throw ClassCastException here.
				for (DefaultSearchResult selectedLicense : (List<DefaultSearchResult>) (List) SearchAndMultiSelectDialogCreator.showDialog(getUIContext(),
						new FullTextSearchEngine(getUIContext()) {
							@Override
							public List<FieldContainer> getAllFields() {
								// Limits the search to the name and serial ID fields.
								return Arrays.asList(Fields.NAME.createContainer(), Fields.SERIAL_ID.createContainer());
							}
						}, UIText.DE("Lizenz")).getResult()) {
					// The hit's ID must parse as a long; otherwise parseLong throws
					// NumberFormatException and the remaining hits are not added.
					IdentifiableView ident = new IdentifiableView(Long.parseLong(selectedLicense.getID()));
					ident.setNameData(selectedLicense.getName());
					ident.setSymbol(selectedLicense.getSymbol());
					// Skips any view the list already holds as equal by equals, so a search
					// repeated for the same license adds no second row.
					if (!selectedLicenses.contains(ident)) {
						selectedLicenses.add(ident);
					}
				}
				licenseListModel.fireModelChanged();
				// Resizes the enclosing dialog to the longer list when the form sits in one.
				Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(form)).ifPresent(XWindow::pack);
			}

			@Override
			protected boolean isUsable(ListEditorSelection selection) {
				// Adding is allowed even with an empty list or no selection.
				return true;
			}
		});

		// remove selected licenses from license list
		this.licenseListEditor.addListEditorUserAction(new ListEditorUserAction(this.licenseListEditor, UIText.DE("Zeile löschen"), Symbol.ROW_DELETE_16, null) {

			@Override
			protected void execute(ListEditorSelection selection) {
				List<Integer> indexesToRemove = new ArrayList<>();
				// Collects every row of each selected range, with the last row included.
				for (int idx = 0; idx < selection.getRangeCount(); idx++) {
					LNTableCellRange range = selection.getRangeAt(idx);
					for (int idx2 = range.getFirstPosition().getRow(); idx2 <= range.getLastPosition().getRow(); idx2++) {
						indexesToRemove.add(idx2);
					}
				}
				/*
				 * sort inversely to ensure correctness
				 */
				indexesToRemove.sort(Collections.reverseOrder());
				// Removes from the highest index down so earlier removals don't shift later
				// targets: rows 1 and 3 of [a,b,c,d] give [a,b,c] then [a,c], while ascending
				// order would leave [a,c,d] and then fail on index 3. intValue() picks
				// remove(int), not remove(Object).
				for (Integer idx : indexesToRemove) {
					selectedLicenses.remove(idx.intValue());
				}
				licenseListModel.fireModelChanged();
			}

			@Override
			protected boolean isUsable(ListEditorSelection selection) {
				// Needs a non-empty list and a real body-cell selection with at least one range.
				return !selectedLicenses.isEmpty() && selection.isSelected() && !selection.isHeaderOrFooterSelected() && selection.getRangeCount() > 0;
			}
		});

		// Labels take column 0 and editors column 1; the license list has no label and fills both
		// ways in row 1.
		form.add(0, 0, LNLabel.createCaption(UIText.DE("Datei:")), FormAlignment.HORIZONTAL_FILL);
		form.add(1, 0, this.fileNameEditor, FormAlignment.HORIZONTAL_FILL);
		form.add(1, 1, licenseListEditor, FormAlignment.BOTH_FILL);
		// Gives any extra width to the editor column.
		form.addColToFillIfSpaceAvailable(1);
	}

	static class LicenseFileSelectionResult extends DialogResult {
		private final List<IdentifiableView> selectedLicenses;
		private final File selectedFile;

		LicenseFileSelectionResult(boolean canceled, List<IdentifiableView> selectedLicenses, File selectedFile) {
			super(canceled);
			this.selectedLicenses = selectedLicenses;
			this.selectedFile = selectedFile;
		}

		List<IdentifiableView> getSelectedLicenses() {
			return this.selectedLicenses;
		}

		File getSelectedFile() {
			return this.selectedFile;
		}
	}

	/**
	 * Shows selectedLicenses as a single "Lizenzen" column whose cells don't support copy and
	 * paste.
	 */
	private static class LicenseListModel extends SimpleListEditorModel<IdentifiableView> {
		private LicenseListModel(List<IdentifiableView> licenses) {
			super(licenses, UIText.DE("Lizenzen"), LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat(), LNTableCellType.NO_COPY_PASTE_SUPPORTED);
		}

		/**
		 * Redeclared here so the dialog's anonymous actions, which are in this package, can call
		 * the superclass's protected method.
		 */
		@Override
		protected void fireModelChanged() {
			super.fireModelChanged();
		}
	}
}
