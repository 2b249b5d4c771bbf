package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.PdfTemplateConfigContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.doc.pdf.AdditionalPdfPageProvider;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.io.temporary.TempFile;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.DefaultColumnWidthSupport;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.LanguageTag;
import ln.base_data.locale.UILanguages;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.Util;
import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The three provider getters taking a TempFile return that same file filled with the row's
 * template, or null when the row is unchecked, has no template, or the fetch or copy fails.
 */
public final class HelpTopicPDFTemplateConfigurationPanel extends FormPanel implements AdditionalPdfPageProvider {

    /**
     * Single holder of the enabled flags and template nodes that every provider method reads.
     */
    private final SheetTemplateModel sheetModel;
    private final UIContainer uiContainer;
    /**
     * Maps a template node to the local file holding its download. Only downloadSheet adds
     * entries, and only after a successful download; nothing here removes them.
     */
    private final Map<TreeDataNode, TempFile> tempFiles = new HashMap<>();

    public HelpTopicPDFTemplateConfigurationPanel(@NotNull UIContainer uiContainer, @NotNull PdfTemplateConfigContainer pdfTemplateConfigContainer, @NotNull LanguageTag iso) {
        sheetModel = new SheetTemplateModel(iso, pdfTemplateConfigContainer);
        sheetModel.configureCellEditors(uiContainer);
        this.uiContainer = uiContainer;

        // Columns default to 200 wide; the sheet column is narrowed to 130 and the template column
        // set to 200.
        DefaultColumnWidthSupport columnWidthConfig = new DefaultColumnWidthSupport(200, 0.0);
        columnWidthConfig.setColumnWidth(0, 130);
        columnWidthConfig.setColumnWidth(1, 200);
        ListEditor listEditor = new ListEditor(sheetModel, columnWidthConfig, false, false);
        add(0, 0, listEditor);
    }

    @Override
    public TempFile getCoverSheetFile(@NotNull TempFile coverSheetFile) {
        // An unchecked row returns null without touching the file, and a checked row whose fill
        // fails also returns null.
        if (isUseCoverSheet()) {
            return fillSheetFile(getCoverSheetNode(), coverSheetFile) ? coverSheetFile : null;
        }
        return null;
    }

    @Override
    public TempFile getCopyrightSheetFile(@NotNull TempFile copyrightSheetFile) {
        if (isUseCopyrightSheet()) {
            return fillSheetFile(getCopyrightSheetNode(), copyrightSheetFile) ? copyrightSheetFile : null;
        }
        return null;
    }

    /**
     * Unlike the overriding getters, this returns the cache entry itself, or a new temp file on a
     * miss. Changing the returned file therefore changes what later requests copy.
     */
    @Nullable
    public TempFile getCopyrightSheetFile() {
        if (!isUseCopyrightSheet()) return null;
        return getSheetFile(getCopyrightSheetNode());
    }

    @Override
    public TempFile getEndSheetFile(@NotNull TempFile endSheetFile) {
        if (isUseEndSheet()) {
            return fillSheetFile(getEndSheetNode(), endSheetFile) ? endSheetFile : null;
        }
        return null;
    }

    @Override
    public boolean isUseCoverSheet() {
        // The checkbox alone decides this. The constructor only enables rows that have a template,
        // but the user can tick a row whose template is null, and the file getters then return
        // null.
        return sheetModel.coverRow.enabled;
    }

    @Override
    public boolean isUseCopyrightSheet() {
        return sheetModel.copyrightRow.enabled;
    }

    @Override
    public boolean isUseEndSheet() {
        return sheetModel.endRow.enabled;
    }

    private TreeDataNode getCoverSheetNode() {
        return sheetModel.coverRow.templateNode;
    }

    private TreeDataNode getCopyrightSheetNode() {
        return sheetModel.copyrightRow.templateNode;
    }

    private TreeDataNode getEndSheetNode() {
        return sheetModel.endRow.templateNode;
    }

    @Nullable
    private TempFile getSheetFile(TreeDataNode node) {
        if (node == null) return null;
        // orElseGet runs the download only on a cache miss; orElse would evaluate it every time.
        return Optional.ofNullable(tempFiles.get(node)).orElseGet(() -> downloadToNewTempFile(node));
    }

    private boolean copyFile(TempFile sourceFile, TempFile destFile) {
        try {
            // OVERWRITE lets the cached template replace whatever the caller's file already holds.
            sourceFile.getFilePath().copyTo(destFile.getFilePath(), ShallOverwriteFileCallback.OVERWRITE);
            return true;
        } catch (IOException e) {
            // A failed copy is logged and reported as false, and the destination file is left as it was.
            Logger.warning(Text.safeValueOf(e.getMessage()), e);
            return false;
        }
    }

    /**
     * Prefers the cached copy. On a miss it downloads straight into the given file, and that file
     * then becomes the cache entry for the node. A null node leaves the file untouched. Returns
     * whether the file now holds the template.
     */
    private boolean fillSheetFile(TreeDataNode node, TempFile file) {
        if (node == null) return false;
        TempFile cachedFile = tempFiles.get(node);
        // On a hit only the caller's file changes and the cache keeps pointing at the original
        // download; on a miss the caller's file becomes the cache entry.
        return cachedFile != null ? copyFile(cachedFile, file) : downloadSheet(node, file) != null;
    }

    @Nullable
    private TempFile downloadToNewTempFile(@NotNull TreeDataNode node) {
        try {
            // Only the last extension is stripped, and only when the dot is not the first
            // character: "Terms.v2.docx" gives "Terms.v2.pdf", "cover" gives "cover.pdf", and
            // ".pdf" gives ".pdf.pdf".
            String filename = node.getName();
            int ext = filename.lastIndexOf('.');
            if (ext > 0) filename = filename.substring(0, ext);
            TempFile file = DefaultTempDirManager.getInstance().createTempFile(filename + ".pdf");
            TempFile downloaded = downloadSheet(node, file);
            // A failed download leaves an unused temp file, so it is deleted; the result of delete
            // is ignored.
            if (downloaded == null) new File(file.getFilePath().toString()).delete();
            return downloaded;
        } catch (IOException e) {
            // Failure to create the temp file is shown to the user and yields null.
            LNOptionPane.showErrorMessage(uiContainer, Text.safeValueOf("IOException"), Text.safeValueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Reads a download key for the node's object ID from the help servlet, then downloads
     * synchronously into the given file, blocking the calling thread. The file is cached and
     * returned only on success; server and I/O errors are shown as dialogs and give null with no
     * cache entry.
     */
    private TempFile downloadSheet(@NotNull TreeDataNode node, TempFile anotherTempFile) {
        try {
            AdamHelpServlet servlet = ServletAccess.get(AdamHelpServlet.class);
            String downloadKey = servlet.readDownloadKey(node.getObjectID());
            getAccessBridge().getFileDownloadService().downloadFromServerSynchronously(
                    uiContainer.getUIContext(), downloadKey, new File(anotherTempFile.getFilePath().toString()), false);
            tempFiles.put(node, anotherTempFile);
            return anotherTempFile;
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(uiContainer.getUIContext(), e);
        } catch (IOException e) {
            LNOptionPane.showErrorMessage(uiContainer, Text.safeValueOf("IOException"), Text.safeValueOf(e.getMessage()));
        }
        return null;
    }

    private static SarahAccessBridge getAccessBridge() {
        // getInstance runs inside doPrivileged, so it runs with this class's permissions rather
        // than those of the whole call stack.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    private static final class SheetTemplateModel extends AbstractListEditorModel<SheetRow> {

        private final UIText templateHeader = UIText.DE("Vorlage");
        private final UIText sheetHeader = UIText.DE("Blatt");

        private final SheetRow coverRow = new SheetRow(UIText.DE("Deckblatt"));
        private final SheetRow copyrightRow = new SheetRow(UIText.DE("Urheberrecht"));
        private final SheetRow endRow = new SheetRow(UIText.DE("Endblatt"));

        private final LNCellFormat coverLabelFormat = createCheckBoxFormat(coverRow.label);
        private final LNCellFormat copyrightLabelFormat = createCheckBoxFormat(copyrightRow.label);
        private final LNCellFormat endLabelFormat = createCheckBoxFormat(endRow.label);

        private final LNCellFormat coverValueFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat copyrightValueFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat endValueFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        /**
         * Indexed [row][column]: column 0 holds the checkbox label format, column 1 the template
         * picker format.
         */
        private final LNCellFormat[][] cellFormats = new LNCellFormat[][]{
                new LNCellFormat[]{coverLabelFormat, coverValueFormat},
                new LNCellFormat[]{copyrightLabelFormat, copyrightValueFormat},
                new LNCellFormat[]{endLabelFormat, endValueFormat}
        };

        private final List<SheetRow> rows = new ArrayList<>();

        private SheetTemplateModel(@NotNull LanguageTag iso, @NotNull PdfTemplateConfigContainer pdfTemplateConfigContainer) {
            super(0);
            // One header row carries the column labels.
            setColumnLabelRowCount(1);
            // Positions 0, 1 and 2 must match the rows of cellFormats.
            insertRow(0, coverRow);
            insertRow(1, copyrightRow);
            insertRow(2, endRow);

            // Templates are looked up by the language tag string; a language with no entry leaves
            // that row's templateNode null.
            String languageCode = iso.getLanguageTag().stringValue();
            coverRow.templateNode = pdfTemplateConfigContainer.getCoverSheetTemplates().get(languageCode);
            copyrightRow.templateNode = pdfTemplateConfigContainer.getCopyrightSheetTemplates().get(languageCode);
            endRow.templateNode = pdfTemplateConfigContainer.getEndSheetTemplates().get(languageCode);

            // A row starts checked only when the container turns that sheet on and a template
            // exists for this language. For example, a cover sheet that is turned on but has no
            // template for the language gives an unchecked cover row.
            coverRow.enabled = pdfTemplateConfigContainer.isUseCoverSheet() && coverRow.templateNode != null;
            copyrightRow.enabled = pdfTemplateConfigContainer.isUseCopyrightSheet() && copyrightRow.templateNode != null;
            endRow.enabled = pdfTemplateConfigContainer.isUseEndSheet() && endRow.templateNode != null;

            // The template cell of each row is traversable only while the row is checked; setValue
            // keeps this in step when the checkbox changes.
            cellFormats[0][1].setTraversable(coverRow.enabled);
            cellFormats[1][1].setTraversable(copyrightRow.enabled);
            cellFormats[2][1].setTraversable(endRow.enabled);

            fireModelChanged();
        }

        private void configureCellEditors(@NotNull UIContainer uiContainer) {
            DefaultTreeSelectionFieldModel selectionFieldModel = HelpProjectNodePDFTemplateDPSectionTab.createTreeSelectionFieldModel(uiContainer);
            // Rejects a selected tree node unless its NodeID equals NodeIDs.FILE and its name ends
            // in ".pdf" in any letter case. Selections that are not TreeDataNodes pass.
            selectionFieldModel.setSelectionValidator(tp -> {
                Object obj = selectionFieldModel.toObject(tp);
                if (obj instanceof TreeDataNode) {
                    TreeDataNode node = (TreeDataNode) obj;
                    NodeID nodeID = node.getNodeID();
                    if (!Util.equals(nodeID, NodeIDs.FILE)) throw new SelectionException(UIText.DE("Bitte wählen Sie eine PDF-Datei aus!"));
                    // Lower-casing with Locale.ENGLISH keeps locale rules such as the Turkish
                    // dotless i from breaking the suffix test.
                    if (!node.getName().toLowerCase(Locale.ENGLISH).endsWith(".pdf")) throw new SelectionException(UIText.DE("Bitte wählen Sie eine PDF-Datei aus!"));
                }
            });
            // One picker instance serves as the cell editor in all three template cells.
            TreeSelectionField treeSelectionField = new TreeSelectionField(selectionFieldModel);
            treeSelectionField.setPopupSizeController(new DefaultPopupSizeController());

            coverValueFormat.setCellEditor(treeSelectionField);
            copyrightValueFormat.setCellEditor(treeSelectionField);
            endValueFormat.setCellEditor(treeSelectionField);
        }

        @NotNull
        private LNCellFormat createCheckBoxFormat(Data checkBoxLabel) {
            // The checkbox is both the editor and the renderer, so column 0 shows the row label
            // beside the box and edits the row's boolean.
            LNCellFormat labelFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT_BOLD.cloneFormat();

            LNCheckBox checkBox = new LNCheckBox(checkBoxLabel);
            labelFormat.setCellEditor(checkBox);
            labelFormat.setCellRenderer(checkBox.getCellRenderer());

            return labelFormat;
        }

        @Override
        protected List<SheetRow> getList() {
            // Read-only view; rows change only through insertRow.
            return Collections.unmodifiableList(rows);
        }

        @Override
        public void insertRow(int row, Object rowObject) {
            // A UIText becomes a new row with that label, a SheetRow is inserted as is, and any
            // other object is ignored.
            if (rowObject instanceof UIText) rows.add(row, new SheetRow((UIText) rowObject));
            else if (rowObject instanceof SheetRow) rows.add(row, (SheetRow) rowObject);
        }

        @Override
        public Object getValue(int row, int column) {
            switch (column) {
                case 0: return rows.get(row).enabled;
                // An unchecked row shows no template but keeps it, so checking the row again shows
                // the earlier choice.
                case 1: return rows.get(row).enabled ? rows.get(row).templateNode : null;
            }
            throw new AssertionError();
        }

        @Override
        public void setValue(int row, int column, @Nullable Object value) {
            switch (column) {
                case 0: {
                    // The value goes through its string form: Boolean.TRUE or "true" gives true,
                    // while null or any other text gives false.
                    boolean enabled = Boolean.parseBoolean(String.valueOf(value));
                    rows.get(row).enabled = enabled;
                    cellFormats[row][1].setTraversable(enabled);
                    fireModelChanged();
                    break;
                }
                // A non-null value that is not a TreeDataNode throws ClassCastException; null
                // clears the template.
                case 1: rows.get(row).templateNode = (TreeDataNode) value; break;
                default: throw new AssertionError();
            }
            fireModelChanged();
        }

        @Override
        public LNCellFormat getCellFormat(int row, int column) {
            return cellFormats[row][column];
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            // An empty row reuses the cover row's template-picker format.
            return coverValueFormat;
        }

        @Override
        @NotNull
        public Data getColumnLabel(int i, int i1) {
            // i is the column index; the second argument is ignored.
            switch (i) {
                case 0: return sheetHeader;
                case 1: return templateHeader;
            }
            throw new AssertionError();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }
    }

    /**
     * label is fixed per row, while templateNode and enabled are changed by the model.
     */
    private static class SheetRow {

        private final UIText label;
        private TreeDataNode templateNode;
        private boolean enabled;

        private SheetRow(UIText label) {
            this.label = label;
        }
    }
}
