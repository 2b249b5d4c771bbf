/*
 * Shows an HTML editor for a description media document held by a MediaDocumentDataProvider and
 * writes the edits back to that provider. init builds the editor and must run before activate,
 * deactivate or update, which all use it. Pending edits are committed on the section model's
 * commit command, when usability changes, and before update switches providers. The inner source
 * marks the section model as changed on every edit, and the editor is visible only while a
 * provider is set.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.MediaDocumentDataProvider;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import lombok.SneakyThrows;
import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class ConsolidationBEDPSectionDescriptionPanel extends FormPanel {

    private final DPSectionModel sectionModel;
    private final DescriptionMediaSource descriptionSource = new DescriptionMediaSource();
    private EditableHTMLEditor editor;
    private MediaDocumentDataProvider dataProvider;

    private final DPSectionModel.CommitAbortListener commitAbortListener = new DPSectionModel.CommitAbortListener() {

        // Only command value 3 commits; every other value is ignored.
        public void handle(byte command) {
            if (command == 3) {
                commitChanges();
            }
        }

        public boolean isShowPleaseWaitMessage() {
            return false;
        }
    };

    public ConsolidationBEDPSectionDescriptionPanel(DPSectionModel sectionModel) {
        super((Data) UIText.DE("Beschreibung"), true);
        this.sectionModel = sectionModel;
    }

    @Override
    public void setUsable(boolean flag) {
        super.setUsable(flag);

        // commit pending editor changes
        commitChanges();
    }

    public void init() {
        editor = new EditableHTMLEditor(UIController.getInstance().getCurrentUIContainer().getUIContext(),
                descriptionSource, new DefaultSarahHTMLEditorConfig());
        FormLayout layout = FormLayout.createDefault(this);
        layout.add(0, 0, editor, FormPanel.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);
        layout.setRowToCrunchIfNecessary(0, 30);

        editor.setVisible(false);
        dataProvider = null;
    }

    public void activate() {
        editor.setEnabled(true);
        sectionModel.addCommitAbortListener(commitAbortListener);
    }

    public void deactivate() {
        sectionModel.removeCommitAbortListener(commitAbortListener);
        editor.setEnabled(false);
        // Dropping the provider makes commitChanges return early until update sets one again; the
        // listener is removed first, so handle is no longer called.
        dataProvider = null;
    }

    public void update(MediaDocumentDataProvider provider) {
        commitChanges(); // clears changed-flag
        this.dataProvider = provider;
        // A missing provider and a provider without a document both load a new empty
        // MediaDocument, so the editor never keeps showing the previous provider's document.
        if (dataProvider == null || dataProvider.getMediaDocument() == null) {
            descriptionSource.setMediaDocument(new MediaDocument());
        } else {
            descriptionSource.setMediaDocument(dataProvider.getMediaDocument());
        }
        editor.setVisible(dataProvider != null);
    }

    private void commitChanges() {
        if (dataProvider == null || !descriptionSource.isChangedByEditor()) {
            return;
        }

        // Syncing first puts the editor's content into the document that handleChangedFiles then
        // walks; the changed flag is cleared before the provider receives the document.
        descriptionSource.syncWithEditor();
        descriptionSource.handleChangedFiles();
        descriptionSource.clearChanged();
        // An empty document is stored as null, so clearing all text removes the description from
        // the provider instead of storing an empty document.
        dataProvider.setMediaDocument(descriptionSource.getMediaDocument().isEmpty() ? null : descriptionSource.getMediaDocument());
    }

    private class DescriptionMediaSource extends DefaultSarahMediaDocumentSource {

        @Override
        public void changedByEditor(MediaDocumentSource.EditorCallback callback) {
            super.changedByEditor(callback);

            // forward "has changed" to section model
            sectionModel.propHasChanged().set(true);
        }

        @SneakyThrows
        public void handleChangedFiles() {
            for (Iterator it = getMediaDocument().objectIterator(); it.hasNext(); ) {
                MediaDocumentObject obj = (MediaDocumentObject) it.next();
                if (!obj.hasChanged() || !(obj instanceof MediaDocumentFile)) {
                    continue;
                }
                MediaDocumentFile docFile = (MediaDocumentFile) obj;
                try {
                    // extract local file object
                    File file = docFile.getLocalFile();

                    // zip file and calculate its checksum
                    docFile.setZippedData(FileUtil.zip(file), FileUtil.calculateCheckSum(file));
                } catch (IOException e) {
                    // no zipped data if the local file cannot be read or zipped
                    docFile.setZippedData(null, null);
                }
            }
        }
    }
}
