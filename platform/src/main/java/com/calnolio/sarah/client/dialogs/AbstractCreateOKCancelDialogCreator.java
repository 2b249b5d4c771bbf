package com.calnolio.sarah.client.dialogs;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that creates an element either empty (with a name) or from a file. The result map
 * holds {@link #EMPTY_MODE} (Boolean), {@link #FILE_TO_UPLOAD} (the file, or null) and
 * {@link #NEW_ELEMENT_NAME} (the name typed, a String), plus what subclasses add.
 */
public abstract class AbstractCreateOKCancelDialogCreator {

	public static final String EMPTY_MODE = "isEmptyScriptMode";
	public static final String FILE_TO_UPLOAD = "fileToUpload";
	public static final String NEW_ELEMENT_NAME = "newElementName";

	@NotNull
	private final UIContext uiContext;
	@NotNull
	private final LNFileNameEditor fileNameEditor;
	private final JTextField nameField = new JTextField(30);
	@Nullable
	private JRadioButton emptyButton;
	@Nullable
	private FormPanel panel;

	protected AbstractCreateOKCancelDialogCreator(@NotNull UIContext uiContext, @NotNull LNFileNameEditor fileNameEditor) {
		this.uiContext = uiContext;
		this.fileNameEditor = fileNameEditor;
	}

	/** Shows the dialog and returns what was chosen; the map says whether it was canceled. */
	@NotNull
	public static ResultMap<String> showDialog(@NotNull UIContext uiContext, @NotNull AbstractCreateOKCancelDialogCreator creator) {
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
				.title(UIText.textDE("%1 anlegen").param("%1", creator.getIconTextLabel()).build())
				.content(creator.getPanel())
				.onCommit(creator::onCommit)
				.onCancel(Runnable::run)
				.create();
		dialog.show();
		ResultMap<String> result = new ResultMap<>(dialog.isCanceled());
		if (!dialog.isCanceled()) {
			boolean empty = creator.isEmptyMode();
			result.set(EMPTY_MODE, empty);
			result.set(FILE_TO_UPLOAD, empty ? null : creator.fileNameEditor.getFile());
			result.set(NEW_ELEMENT_NAME, creator.nameField.getText().trim());
			creator.updateResultMap(result);
		}
		return result;
	}

	@NotNull
	public UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	protected LNFileNameEditor getFileNameEditor() {
		return fileNameEditor;
	}

	/** Whether an empty element is created (else one from the file). */
	public boolean isEmptyMode() {
		return emptyButton == null || emptyButton.isSelected();
	}

	@NotNull
	private FormPanel getPanel() {
		if (panel == null) {
			panel = new FormPanel();
			emptyButton = new JRadioButton(DisplayDataFormatContextManager.toDisplayString(getEmptyRBText()), true);
			JRadioButton fileButton = new JRadioButton(DisplayDataFormatContextManager.toDisplayString(getBasedOnFileRBText()));
			ButtonGroup group = new ButtonGroup();
			group.add(emptyButton);
			group.add(fileButton);
			panel.add(0, 0, 2, 1, emptyButton, FormAlignment.WEST);
			panel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
			panel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
			panel.add(0, 2, 2, 1, fileButton, FormAlignment.WEST);
			panel.add(0, 3, 2, 1, fileNameEditor, FormAlignment.HORIZONTAL_FILL);
			panel.addColToFillIfSpaceAvailable(1);
			emptyButton.addActionListener(e -> updateUsable());
			fileButton.addActionListener(e -> updateUsable());
			updateUsable();
		}
		return panel;
	}

	private void updateUsable() {
		boolean empty = isEmptyMode();
		nameField.setEnabled(empty);
		fileNameEditor.setUsable(!empty);
	}

	/** Refuses OK without a name (empty mode) or without a file of a fitting type. */
	private void onCommit(@NotNull Runnable close) {
		if (isEmptyMode()) {
			if (nameField.getText().trim().isEmpty()) {
				LNOptionPane.showErrorMessage(panel, getIconTextLabel(), UIText.DE("Bitte geben Sie einen Namen ein!"));
				return;
			}
		} else {
			File file = fileNameEditor.getFile();
			if (file == null || !file.isFile() || !hasFittingExtension(file)) {
				LNOptionPane.showErrorMessage(panel, getIconTextLabel(), getFileErrorMessage());
				return;
			}
		}
		close.run();
	}

	private boolean hasFittingExtension(File file) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		return getFileExtensions().stream().anyMatch(ext -> name.endsWith(ext.toLowerCase(Locale.ROOT)));
	}

	/** Adds to the result what the subclass needs; called after OK. */
	protected abstract void updateResultMap(@NotNull ResultMap<String> resultMap);

	@Nullable
	public abstract HelpID getHelpID();

	/** The text of the choice of an empty element. */
	@NotNull
	protected abstract Data getEmptyRBText();

	/** The text of the choice of an element from a file. */
	@NotNull
	protected abstract Data getBasedOnFileRBText();

	/** The extensions (with dot) a file may have. */
	@NotNull
	protected abstract List<String> getFileExtensions();

	/** The message when no fitting file is chosen. */
	@NotNull
	protected abstract Data getFileErrorMessage();

	/** What is created, e.g. "Skript". */
	@NotNull
	protected abstract Data getIconTextLabel();
}
