/*
 * Shows two single template files and a list of stylesheet entries, all read from the detail
 * section model under the keys "HTMLTemplateFile", "IndexTemplateFile" and "cssListFile", and lets
 * the user replace or download them. initDPSection captures the section model and context that
 * every listener, the list model and the download action later use, so it has to run first. While
 * the tab is active, one property listener refreshes only the part whose model key changed.
 * Replacing a file stores a new HelpProjectFileContainer holding the local path in the model and
 * marks the section as changed. Downloading asks AdamPlainServlet for a server path and passes it
 * to the access bridge's download service.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.HelpProjectFileContainer;
import com.calnolio.adam.shared.communication.servlet.plain.AdamPlainServlet;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.datafield.DataFieldCellFormatFactory;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import javax.swing.JFileChooser;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.uri.FileURI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tab to manage help project templates and stylesheets.
 *
 */
public class HelpProjectNodeHTMLTemplateDPSectionTab extends DPSectionTab {

    /**
     * Created once; only its model is swapped, on each "cssListFile" change.
     */
    private final ListEditor cssListEditor;
    /**
     * Assigned in initDPSection and read by every later method, listener and nested model.
     */
    private DPSectionModel sectionModel;
    private DetailPanelContext detailContext;

    private LNLabel htmlTemplateLabel;
    private LNLabel indexTemplateLabel;
    private final LNHyperlink htmlTemplateReplaceLink;
    private final LNHyperlink indexTemplateReplaceLink;
    private final LNHyperlink htmlTemplateSaveLink;
    private final LNHyperlink indexTemplateSaveLink;
    /**
     * Kept in a field so deactivate removes the same listener object that activate added; a fresh
     * method reference would be a different instance and would not be found.
     */
    private final PropertyChangeListener modelChangeListener = this::fireChanged;

    /** Creates a new instance of the HelpProjectNodeHTMLTemplateDPSectionTab class */

	public HelpProjectNodeHTMLTemplateDPSectionTab() {

		super(UIName.nameGlobal("HTML-%1").param("%1", UIName.DE("Vorlagen")).build());
		htmlTemplateLabel = new LNLabel(Text.NIL);
		indexTemplateLabel = new LNLabel(Text.NIL);
		htmlTemplateReplaceLink = new LNHyperlink(UIText.DE("Ersetzen"));
		indexTemplateReplaceLink = new LNHyperlink(UIText.DE("Ersetzen"));
		htmlTemplateSaveLink = new LNHyperlink(UIText.DE("Speichern"));
		indexTemplateSaveLink = new LNHyperlink(UIText.DE("Speichern"));

		cssListEditor = new ListEditor();
    }

	@Override
	protected void initDPSection(DPSection section) {
		sectionModel = section.getDPSectionModel();
		detailContext = section.getDetailPanelContext();
		// Fills labels and link states from the current model before any change listener exists.
		updateFileDisplay("HTMLTemplateFile", htmlTemplateLabel, htmlTemplateReplaceLink,
				htmlTemplateSaveLink);
		updateFileDisplay("IndexTemplateFile", indexTemplateLabel, indexTemplateReplaceLink,
				indexTemplateSaveLink);
		htmlTemplateReplaceLink.addActionListener(event -> uploadFile("HTMLTemplateFile"));
		indexTemplateReplaceLink.addActionListener(event -> uploadFile("IndexTemplateFile"));
		htmlTemplateSaveLink.addActionListener(event -> downloadTemplate("HTMLTemplateFile"));
		indexTemplateSaveLink.addActionListener(event -> downloadTemplate("IndexTemplateFile"));
		// The action gets the same model and context so it reads the live CSS list when it runs.
		cssListEditor.addListEditorUserAction(new DownloadCssTemplateAction(cssListEditor, UIName.DE("Speichern"),
				Symbol.DOWNLOADFILE_16, null, sectionModel, detailContext));
		cssListEditor.setModel(new CssFileListModel(sectionModel, detailContext));
		// The list editor starts out not usable.
		cssListEditor.setUsable(false);
	}

    @Override
    protected void activate() {
		// Registered per key, so fireChanged only ever receives these three property names.
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("HTMLTemplateFile",
				modelChangeListener);
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("IndexTemplateFile",
				modelChangeListener);
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("cssListFile",
				modelChangeListener);
    }

    @Override
    protected void deactivate() {
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener("HTMLTemplateFile",
				modelChangeListener);
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener("IndexTemplateFile",
				modelChangeListener);
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener("cssListFile",
				modelChangeListener);
    }

	@Override
	protected void initUI() {
		// Three rows of four columns: caption, file name, save link, replace link; the CSS row
		// places the list editor from column 1 instead of a label and links.
		FormLayout layout = FormLayout.createDefault(this);
		int row = 0;
		layout.add(0, row, LNLabel.createCaption(UIText.DE("Template:")));
		layout.add(1, row, htmlTemplateLabel);
		layout.add(2, row, htmlTemplateSaveLink);
		layout.add(3, row, htmlTemplateReplaceLink);
		row += 1;
		layout.add(0, row, LNLabel.createCaption(UIText.DE("Index:")));
		layout.add(1, row, indexTemplateLabel);
		layout.add(2, row, indexTemplateSaveLink);
		layout.add(3, row, indexTemplateReplaceLink);
		row += 1;
		layout.add(0, row, LNLabel.createCaption(UIText.DE("CSS:")));
		layout.add(1, row, 3, 1, cssListEditor);
	}

	@Override
	public boolean shouldSetUsable(Usable usable, boolean btnVisible) {
		// Save Button always enabled
		if (usable == indexTemplateSaveLink) {
			return true;
		} else if (usable == htmlTemplateSaveLink) {
			return true;
		}
		if (usable == htmlTemplateReplaceLink) {
			htmlTemplateReplaceLink.setVisible(btnVisible);
		} else if (usable == indexTemplateReplaceLink) {
			indexTemplateReplaceLink.setVisible(btnVisible);
		}
		return btnVisible;
	}

	protected void fireChanged(PropertyChangeEvent event) {
		// A CSS change installs a new CssFileListModel, so the editor rereads the list through
		// getList; template changes only redraw their own row.
		if (event.getPropertyName().equals("HTMLTemplateFile")) {
			updateFileDisplay("HTMLTemplateFile", htmlTemplateLabel, htmlTemplateReplaceLink,
					htmlTemplateSaveLink);
		} else if (event.getPropertyName().equals("IndexTemplateFile")) {
			updateFileDisplay("IndexTemplateFile", indexTemplateLabel, indexTemplateReplaceLink,
					indexTemplateSaveLink);
		} else if (event.getPropertyName().equals("cssListFile")) {
			cssListEditor.setModel(new CssFileListModel(sectionModel, detailContext));

		}
	}

	private void updateFileDisplay(String templateOrIndex, LNLabel fileNameLabel, LNHyperlink replaceLink,
			LNHyperlink saveLink) {
		// Three states: no container shows "-" with a select label and no save link; a container
		// without a model file name (a file chosen but not yet stored) hides the save link; a
		// container with one shows the save link.
		HelpProjectFileContainer fileContainer = (HelpProjectFileContainer) sectionModel.get(templateOrIndex);
		if (fileContainer != null) {
			fileNameLabel.setText(Name.safeValueOf(fileContainer.getOriginalFileName()));
			replaceLink.setText(UIName.DE("Ersetzen"));
			if (fileContainer.getModelFileName() != null) {
				saveLink.setVisible(true);
			} else {
				// New File
				saveLink.setVisible(false);
			}
		} else {
			fileNameLabel.setText(Name.safeValueOf(Text.valueOf("-")));
			replaceLink.setText(UIName.DE("Auswählen"));
			saveLink.setVisible(false);
		}
	}

	private void downloadTemplate(String templateOrIndex) {
		HelpProjectFileContainer fileContainer = (HelpProjectFileContainer) sectionModel.get(templateOrIndex);
		// Downloads only when the container has a model file name, the same condition under which
		// updateFileDisplay shows the save link.
		if (fileContainer.getModelFileName() != null) {
			try {
				AdamPlainServlet servlet = ServletAccess.get(AdamPlainServlet.class);
				// The servlet returns a server-side path, which the download service then fetches
				// and saves for the user.
				String serverFilePath = servlet.executeGetTemplate(fileContainer);
				// get access bridge instance within a privileged action
				SarahAccessBridge accessBridge = getAccessBridge();
				accessBridge.getFileDownloadService().downloadAndSaveFile(detailContext, serverFilePath);

			} catch (ServerAccessException sae) {
				// Only ServerAccessException is caught and shown to the user; other exceptions
				// propagate.
				ServerAccessUIUtil.showErrorMessage(detailContext, sae);
			}
		}
	}

	private static SarahAccessBridge getAccessBridge() {
		// doPrivileged runs getInstance with this code's own permissions instead of those of every
		// caller on the stack.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

	private void uploadFile(String templateOrIndex) {
		// Lets the user pick a single file with the "html" extension; returns null when the
		// chooser is cancelled.
		File uploadLocalFile = LisaFileSupport.displayOpenFileChooser(new String[] { "html" },
				JFileChooser.FILES_ONLY, UIText.DE("Datei-Auswahl"), getXWindow());
		if (uploadLocalFile == null) {
			return; // Cancelled
		}
		HelpProjectFileContainer helpProjectFileContainer = (HelpProjectFileContainer) sectionModel
				.get(templateOrIndex);
		// Confirmation is asked only when a container is already stored; the first choice of a
		// file is applied directly.
		if (helpProjectFileContainer != null) {
            // If a value already exists, ask the user to confirm overwriting it.
			boolean confirmReplace = LNOptionPane.showYesNoDialog(this, UIText.DE("Datei-Upload"),
					UIText.textDE("Möchten Sie die bestehende Datei durch die Datei '%1' ersetzen?")
							.param("%1", Text.safeValueOf(uploadLocalFile.getName())).build());
			if (!confirmReplace) {
				return;
			}
		}
		// Built with null as the first argument, as every new entry in this file is, together with
		// the local path and file length.
		HelpProjectFileContainer fileUploadContainer = new HelpProjectFileContainer(null, uploadLocalFile.getPath(),
				uploadLocalFile.length());
		sectionModel.set(templateOrIndex, fileUploadContainer);
		// Sets the section's changed flag after the model value is replaced.
		sectionModel.propHasChanged().set(true);
	}

	/**
	 * Reads the list from the model on every call instead of caching it, so inserts, edits and
	 * moves act directly on the model's list object.
	 */
	private static class CssFileListModel extends AbstractListEditorModel<HelpProjectFileContainer> {

		private final DPSectionModel sectionModel;
        private final UIContext uiContext;

		protected CssFileListModel(DPSectionModel sectionModel, UIContext uiContext) {
			super(0, 1, LNTableCellType.NO_COPY_PASTE_SUPPORTED);
			this.sectionModel = sectionModel;
            this.uiContext = uiContext;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected List<HelpProjectFileContainer> getList() {
			return (List<HelpProjectFileContainer>) sectionModel.getValue("cssListFile");
		}

		@Override
		public void insertRow(int pos, Object newrow) {
			// Only FileURI values are accepted; anything else is ignored. The entry is always
			// appended at the end, and pos is not used.
			if (newrow instanceof FileURI) {
				FileURI fileURI = (FileURI) newrow;
				getList().add(new HelpProjectFileContainer(null, fileURI.getPath().stringValue()));
				sectionModel.propHasChanged().set(true);
				this.fireModelChanged();
			}
		}

		@Override
		public void removeRows(List<Integer> rows) {
			// The changed flag is set before the superclass removes the rows.
			sectionModel.propHasChanged().set(true);
			super.removeRows(rows);
		}

		@Override
		public int getColumnCount() {
			// Column 0 is the file name and column 1 the media query; any other index throws in
			// getValue, getCellFormat and getColumnLabel.
			return 2;
		}

		@Override
		public void moveRow(int pos1, int pos2) {
			sectionModel.propHasChanged().set(true);
			super.moveRow(pos1, pos2);
		}

		@Override
		public Object getValue(int row, int col) {
			HelpProjectFileContainer container = getList().get(row);
			switch (col) {
			case 0:
				return container.getOriginalFileName();
			case 1:
				return container.getMediaQuery();
			default:
				throw new IllegalArgumentException("invalid column index: " + col + "!");
			}
		}

		@Override
		public void setValue(int row, int col, @Nullable Object value) {
			// Column 0 replaces the whole entry with a new container only for a FileURI value;
			// column 1 sets the media query on the existing container and stores it back at the
			// same index.
			HelpProjectFileContainer container = getList().get(row);
			switch (col) {
            case 0:
                if (value instanceof FileURI) {
                    // Change the file of the chosen entry
                    FileURI fileURI = (FileURI) value;
                    String serverFileName = fileURI.getPath().stringValue();
					HelpProjectFileContainer tempFileContainer = new HelpProjectFileContainer(null, serverFileName);
                    getList().set(row, tempFileContainer);
                }
				break;
			case 1:
                // The cast accepts null but throws ClassCastException for any value that is not a
                // Name.
                container.setMediaQuery((Name) value);
                getList().set(row, container);
				break;
            default:
                break;
            }
            // Runs after every call, including one whose column 0 value was not a FileURI and
            // changed nothing.
            sectionModel.propHasChanged().set(true);
            fireModelChanged();
        }

        @Override
        public LNCellFormat getCellFormat(int row, int col) {
            switch (col) {
            case 0:
                // FileContainer is not edited inline (file upload via popup is needed)
                return DataFieldCellFormatFactory
                        .getNonEditableCellFormat(UserDefinedDataType.valueOf(FileURI.TYPE));

            case 1:
                return DataFieldCellFormatFactory.getCellFormat(uiContext, Name.TYPE);

            default:
                throw new IllegalArgumentException("invalid column index: " + col + "!");
            }
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            // The first cell of the empty row takes a FileURI, which is the value type insertRow
            // and setValue act on.
            return DataFieldCellFormatFactory.getCellFormat(uiContext, FileURI.TYPE);
        }

		@Override
		public @NotNull Data getColumnLabel(int col, int row) {
			switch (col) {
			case 0:
				return UIText.DE("Dateiname");
			case 1:
		          return UIText.GLOBAL("Media Query");
			default:
				throw new IllegalArgumentException("invalid column index: " + col + "!");
			}
		}
    }

    /**
     * Downloads the focused CSS entry in the same way downloadTemplate does for the single
     * templates.
     */
    private static class DownloadCssTemplateAction extends ListEditorUserAction {
		private final DPSectionModel sectionModel;
        private final UIContext uiContext;
		protected DownloadCssTemplateAction(ListEditor editor, @NotNull Data name, @NotNull Symbol iconSymbol,
				@Nullable LNKeyStroke accelerator, DPSectionModel sectionModel, UIContext uiContext) {
			super(editor, name, iconSymbol, accelerator);
			this.sectionModel = sectionModel;
            this.uiContext = uiContext;
		}

        @Override
        @SuppressWarnings("unchecked")
        protected void execute(ListEditorSelection selection) {
			List<HelpProjectFileContainer> cssList = (List<HelpProjectFileContainer>) sectionModel
					.getValue("cssListFile");
			// The focused row indexes straight into the model list, because the list model shows
			// entries in list order.
			HelpProjectFileContainer currentItem = cssList.get(selection.getFocusedRow());
			try {
				AdamPlainServlet servlet = ServletAccess.get(AdamPlainServlet.class);

				String serverFilePath = servlet.executeGetTemplate(currentItem);

				// get access bridge instance within a privileged action
				SarahAccessBridge accessBridge = getAccessBridge();
				accessBridge.getFileDownloadService().downloadAndSaveFile(uiContext, serverFilePath);
			} catch (ServerAccessException sae) {
				ServerAccessUIUtil.showErrorMessage(uiContext, sae);
			}

        }

        @Override
        @SuppressWarnings("unchecked")
        protected boolean isUsable(ListEditorSelection selection) {
			List<HelpProjectFileContainer> cssList = (List<HelpProjectFileContainer>) sectionModel
					.getValue("cssListFile");
			boolean isEnabled;
			// Disabled on the empty row or with no selection; otherwise enabled only when the
			// focused entry has a model file name. Example: a freshly inserted entry, built with
			// null as its first argument, stays disabled until a model file name is set on it.
			if (selection.isEmptyRowSelected() || !selection.isSelected()) {
				isEnabled = false;
			} else {
				HelpProjectFileContainer currentItem = cssList.get(selection.getFocusedRow());
				isEnabled = currentItem.getModelFileName() != null;
			}
            return isEnabled;
        }

        @Override
        protected boolean changesList() {
            // the list stays unusable outside Bearbeiten, a saved file is downloaded as the save links do
            return false;
        }
    }
}
