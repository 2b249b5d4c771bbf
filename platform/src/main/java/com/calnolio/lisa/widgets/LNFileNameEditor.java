package com.calnolio.lisa.widgets;

import calnolio.service.excel.ExcelVersion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field for the name of a file (to open or to save) or of a directory, with a button that opens a file chooser.
 * The Excel variants also offer the Excel format, which gives the file its extension. Listeners of the property
 * {@link #CHOSEN_FILE} learn of each change of the name.
 */
public class LNFileNameEditor extends LNPanel implements Usable {

	/** The property told when the file name changes. */
	public static final String CHOSEN_FILE = "choosenFile";

	private enum Mode {
		OPEN, SAVE, DIRECTORY
	}

	private final Mode mode;
	private final String chooserTitle;
	private final FileFilter filter;
	private final String[] extensions;
	private final JTextField fileField = new JTextField(24);
	private final JButton chooseButton = new JButton("\u2026");
	private final JComboBox<ExcelVersion> excelVersionBox;
	private boolean chosenByFileChooser;
	private boolean updating;
	private File lastFile;

	private LNFileNameEditor(@NotNull Mode mode, @Nullable Data<?> label, @Nullable Data<?> chooserTitle, @Nullable FileFilter filter,
			@Nullable String[] extensions, boolean excel, boolean embedded) {
		super(new BorderLayout(4, 0));
		setOpaque(false);
		this.mode = mode;
		this.chooserTitle = DisplayDataFormatContextManager.toDisplayString(chooserTitle);
		this.extensions = excel ? new String[] { ExcelVersion.EXCEL_2007.getFileExtension(), ExcelVersion.EXCEL_2003.getFileExtension() }
				: extensions;
		this.filter = filter != null ? filter
				: this.extensions != null && this.extensions.length > 0 ? new FileNameExtensionFilter(String.join(", ", this.extensions), this.extensions)
						: null;
		String labelText = DisplayDataFormatContextManager.toDisplayString(label);
		if (!labelText.isEmpty()) {
			add(new JLabel(labelText), BorderLayout.WEST);
		}
		add(fileField, BorderLayout.CENTER);
		JPanel east = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		east.setOpaque(false);
		east.add(chooseButton);
		if (excel) {
			excelVersionBox = new JComboBox<>(ExcelVersion.values());
			excelVersionBox.setSelectedItem(ExcelVersion.EXCEL_2007);
			excelVersionBox.addActionListener(e -> adaptExtensionToExcelVersion());
			east.add(excelVersionBox);
		} else {
			excelVersionBox = null;
		}
		add(east, BorderLayout.EAST);
		if (!embedded) {
			setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
		}
		chooseButton.addActionListener(e -> chooseFile());
		fileField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				nameEdited();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				nameEdited();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				nameEdited();
			}
		});
	}

	// ------------------------------------------------------------------ factories

	/** A field for a file to save with one of the extensions, proposing the given name. */
	@NotNull
	public static LNFileNameEditor createSaveFileNameEditor(@Nullable Data<?> label, @Nullable Data<?> chooserTitle, @Nullable String[] extensions,
			@Nullable String suggestedFileName) {
		LNFileNameEditor editor = new LNFileNameEditor(Mode.SAVE, label, chooserTitle, null, extensions, false, false);
		if (suggestedFileName != null) {
			editor.setFileName(suggestedFileName);
		}
		return editor;
	}

	@NotNull
	/** A save file editor without a required extension. */
	public static LNFileNameEditor createSaveFileNameEditorEmbedded(@Nullable Data<?> label, @Nullable Data<?> chooserTitle) {
		return createSaveFileNameEditorEmbedded(label, chooserTitle, null);
	}

	public static LNFileNameEditor createSaveFileNameEditorEmbedded(@Nullable Data<?> label, @Nullable Data<?> chooserTitle,
			@Nullable String[] extensions) {
		return new LNFileNameEditor(Mode.SAVE, label, chooserTitle, null, extensions, false, true);
	}

	/** A field for an Excel file to save, with the choice of the Excel format. */
	@NotNull
	public static LNFileNameEditor createSaveFileNameEditorForExcel(@Nullable Data<?> label, @Nullable Data<?> chooserTitle) {
		return new LNFileNameEditor(Mode.SAVE, label, chooserTitle, null, null, true, false);
	}

	@NotNull
	public static LNFileNameEditor createSaveFileNameEditorForExcelEmbedded(@Nullable Data<?> label, @Nullable Data<?> chooserTitle) {
		return new LNFileNameEditor(Mode.SAVE, label, chooserTitle, null, null, true, true);
	}

	/** A field for a file to open that the filter accepts. */
	@NotNull
	public static LNFileNameEditor createOpenFileNameEditor(@Nullable Data<?> label, @Nullable Data<?> chooserTitle, @Nullable FileFilter filter) {
		return new LNFileNameEditor(Mode.OPEN, label, chooserTitle, filter, null, false, false);
	}

	@NotNull
	public static LNFileNameEditor createOpenFileNameEditorEmbedded(@Nullable Data<?> label, @Nullable Data<?> chooserTitle,
			@Nullable FileFilter filter) {
		return new LNFileNameEditor(Mode.OPEN, label, chooserTitle, filter, null, false, true);
	}

	/** A field for a directory. */
	@NotNull
	public static LNFileNameEditor createDirectoryNameEditor(@Nullable Data<?> label, @Nullable Data<?> chooserTitle) {
		return new LNFileNameEditor(Mode.DIRECTORY, label, chooserTitle, null, null, false, false);
	}

	@NotNull
	public static LNFileNameEditor createDirectoryNameEditorEmbedded(@Nullable Data<?> label, @Nullable Data<?> chooserTitle) {
		return new LNFileNameEditor(Mode.DIRECTORY, label, chooserTitle, null, null, false, true);
	}

	// ------------------------------------------------------------------ value

	/** The file named; null while no name is entered. */
	@Nullable
	public File getFile() {
		String name = fileField.getText().trim();
		return name.isEmpty() ? null : new File(name);
	}

	/** The name entered; null while no name is entered. */
	@Nullable
	public String getFileName() {
		String name = fileField.getText().trim();
		return name.isEmpty() ? null : name;
	}

	public void setFileName(@Nullable String fileName) {
		chosenByFileChooser = false;
		fileField.setText(fileName == null ? "" : fileName);
	}

	/** Whether the name now shown was picked in the file chooser (which already asked about overwriting). */
	public boolean fileNameChosenByFileChooser() {
		return chosenByFileChooser;
	}

	/** The Excel format chosen; null for editors that are not for Excel files. */
	@Nullable
	public ExcelVersion getSelectedExcelVersion() {
		return excelVersionBox == null ? null : (ExcelVersion) excelVersionBox.getSelectedItem();
	}

	/**
	 * Asks whether an existing file may be overwritten.
	 *
	 * @return true when the file exists and the user does not want it overwritten
	 */
	public boolean isOverrideExistingFileRefused(@Nullable File file) {
		if (file == null || !file.exists() || chosenByFileChooser && file.equals(getFile())) {
			return false;
		}
		int answer = JOptionPane.showConfirmDialog(this, "Die Datei " + file.getName() + " existiert bereits. Soll sie überschrieben werden?",
				chooserTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return answer != JOptionPane.YES_OPTION;
	}

	private void nameEdited() {
		if (!updating) {
			chosenByFileChooser = false;
		}
		File file = getFile();
		File old = lastFile;
		lastFile = file;
		firePropertyChange(CHOSEN_FILE, old, file);
	}

	private void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(chooserTitle);
		File current = getFile();
		if (current != null) {
			chooser.setSelectedFile(current);
		}
		if (mode == Mode.DIRECTORY) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else if (filter != null) {
			chooser.setFileFilter(filter);
		}
		int result = mode == Mode.SAVE ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
			return;
		}
		File chosen = withExtension(chooser.getSelectedFile());
		if (mode == Mode.SAVE && chosen.exists()) {
			int answer = JOptionPane.showConfirmDialog(this, "Die Datei " + chosen.getName() + " existiert bereits. Soll sie überschrieben werden?",
					chooserTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
		}
		updating = true;
		try {
			fileField.setText(chosen.getPath());
			chosenByFileChooser = true;
		} finally {
			updating = false;
		}
	}

	/** A file to save gets the (first, or the Excel format's) extension when it has none of the allowed ones. */
	private File withExtension(File file) {
		if (mode != Mode.SAVE || extensions == null || extensions.length == 0) {
			return file;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
				return file;
			}
		}
		String extension = getSelectedExcelVersion() != null ? getSelectedExcelVersion().getFileExtension() : extensions[0];
		return new File(file.getPath() + "." + extension);
	}

	private void adaptExtensionToExcelVersion() {
		File file = getFile();
		ExcelVersion version = getSelectedExcelVersion();
		if (file == null || version == null) {
			return;
		}
		String path = file.getPath();
		for (ExcelVersion other : ExcelVersion.values()) {
			String suffix = "." + other.getFileExtension();
			if (path.toLowerCase(Locale.ROOT).endsWith(suffix)) {
				path = path.substring(0, path.length() - suffix.length());
				break;
			}
		}
		setFileName(path + "." + version.getFileExtension());
	}

	@Override
	public void setUsable(boolean usable) {
		fileField.setEditable(usable);
		chooseButton.setEnabled(usable);
		if (excelVersionBox != null) {
			excelVersionBox.setEnabled(usable);
		}
	}

	@Override
	public boolean isUsable() {
		return fileField.isEditable();
	}
}
