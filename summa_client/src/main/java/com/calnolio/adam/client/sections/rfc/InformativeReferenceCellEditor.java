/*
 * Edits a table cell holding an informative reference through an OK/Cancel dialog.
 * getEditorComponent opens the dialog with the cell's current content and keeps its result.
 * startEditing, which must come after it, uses that result to commit or abort through the
 * listener, and getCellEditorValue hands out the reference chosen on a commit. Inside the dialog a
 * type selector switches between three field groups, for Adam links, external links and free text,
 * and buildReference turns the fields of the chosen type into the returned reference. Adam-link
 * targets are picked with a full-text search dialog opened from the hyperlink.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.adam.shared.rfc.InformativeReference;
import com.calnolio.adam.shared.rfc.InformativeReferenceType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.SearchAndSingleSelectDialogCreator;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellEditorListener;
import com.calnolio.lisa.widgets.table.LNCellInfo;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * LNCellEditor implementation to edit a cell containing an {@link InformativeReference}.
 */
class InformativeReferenceCellEditor implements LNCellEditor {

    private final DetailPanelContext detailContext;
    /**
     * Set by getEditorComponent and read by startEditing; it stays null until the editor component
     * has been requested once.
     */
    private InformativeReferenceEditResult dialogResult;
    /**
     * Cleared at the start of every edit and set only on the committing paths of startEditing, so
     * an aborted edit leaves it null.
     */
    private InformativeReference selectedReference;
    private LNCellEditorListener listener;

    /**
     * Used as the message of the error shown when an Adam link targets the current explorer node.
     */
    private final Data data;

    public DetailPanelContext getContext() {
        return detailContext;
    }

    /**
     * Constructs a new InformativeReferenceCellEditor.
     *
     * @param detailContext The DetailPanelContext where the calling command was called from.
     * @param data          The data to use for error messages.
     */
    InformativeReferenceCellEditor(DetailPanelContext detailContext, @NotNull Data data) {
        this.detailContext = detailContext;
        this.data = data;
    }

    @Override
    public void setCellEditorListener(LNCellEditorListener listener) {
        this.listener = listener;
    }

    @Override
    public void startEditing(LNCellInfo info) {
        // A canceled dialog aborts; otherwise the outcome depends on the reference type.
        if (!dialogResult.wasDialogCanceled()) {
            InformativeReference reference = dialogResult.getReference();

            // External links and free text are committed without further checks.
            if (reference.getReferenceType() != InformativeReferenceType.ADAM_LINK) {
                selectedReference = dialogResult.getReference();
                listener.editingCommited();
            } else {
                // An Adam link without a target view aborts, for example an insert that selected
                // the Adam-link type but never ran a search.
                if (reference.getIdentifiableView() == null) {
                    listener.editingAborted();
                } else if (reference.getIdentifiableView().equals(DefaultDPSectionModel
                        .getCurrentExplorerNode((IdentifiableView) detailContext.getCurrentExplorerNode()))) {
                    // The target may not be the node currently shown in the explorer; in that case
                    // an error message is shown and editing aborts.
                    LNOptionPane.showErrorMessage(detailContext.getXWindow(),
                            UIText.DE("Informative Referenz einfügen"), data);
                    listener.editingAborted();
                } else {
                    selectedReference = dialogResult.getReference();
                    listener.editingCommited();
                }
            }
        } else {
            listener.editingAborted();
        }
    }

    @Override
    public Object getCellEditorValue() {
        // Returns null unless the last startEditing committed.
        return selectedReference;
    }

    @Override
    public LNKeyStroke[] getReservedKeys() {
        return new LNKeyStroke[]{};

    }

    @Override
    public boolean isStartCellEditingOnCellSelecting(Object cellValue) {
        // Merely selecting a cell does not start editing.
        return false;
    }

    @Override
    public JComponent getEditorComponent(Object initialContent) {
        // Cleared first so that a value from a previous edit cannot survive an edit that is later
        // aborted.
        selectedReference = null;

        // UIText content selects insert mode; any other content, such as an existing
        // InformativeReference, selects edit mode. The dialog is shown here, and its result, read
        // once show returns, is stored for startEditing.
        dialogResult = InformativeReferenceEditDialog.showDialog(detailContext, (initialContent instanceof UIText),
                initialContent);

        // The dialog's content panel doubles as the editor component.
        return dialogResult.getComponent();
    }

    @Override
    public LNCellEditor.EditOnKeyInput isStartEditingOnKeyInput(char keyInput) {
        // Space (code 32) and line feed (code 10) start editing without passing on the typed
        // character; any other key starts nothing.
        if (keyInput == SPACE || keyInput == NEWLINE) {
            return EditOnKeyInput.START_EDITING_WITH_UNDEFINED_CHAR;
        } else {
            return LNCellEditor.EditOnKeyInput.NO_EDITING;
        }
    }

    @Override
    public void commitEditing() {
        // Commit and abort are passed straight to the listener; the reported value stays whatever
        // startEditing set.
        listener.editingCommited();
    }

    @Override
    public void abortEditing() {
        listener.editingAborted();
    }

    @Override
    public void setUsable(boolean usable) {
    }

    @Override
    public boolean isUsable() {
        return true;
    }

    private static final int NEWLINE = 10;
    private static final int SPACE = 32;

    /**
     * Bundles the dialog's cancel flag with the reference built at closing and the dialog panel,
     * so the cell editor can use all three after showDialog returns.
     */
    private static final class InformativeReferenceEditResult
            extends DialogResult {
        private final InformativeReference reference;
        private final JComponent component;

        private InformativeReferenceEditResult(boolean cancelled, InformativeReference reference, JComponent component) {
            super(cancelled);
            this.reference = reference;
            this.component = component;
        }


        private InformativeReference getReference() {
            return reference;
        }

        private JComponent getComponent() {
            return component;
        }

    }

    private static final class InformativeReferenceEditDialog {

        /**
         * Builds the form, shows it in an OK/Cancel dialog and packs the outcome; insertMode
         * chooses the title and whether the type can be changed.
         */
        private static InformativeReferenceEditResult showDialog(UIContext context, boolean insertMode,
                                                                 Object initialObject) {
            InformativeReferenceEditDialog editDialog = new InformativeReferenceEditDialog(context, insertMode,
                    initialObject);

            // Listeners are attached in the onShow step and detached in the onClose step, so they
            // are active only around the dialog's display.
            XDialog dialog = DialogBuilder.forOKCancel(context).title(insertMode
                    ? UIText.DE("Informative Referenz einfügen") : UIText.DE("Informative Referenz bearbeiten"))
                    .owner(context.getXWindow()).content(editDialog.panel).onShow(editDialog::showWithListeners)
                    .onClose(editDialog::onDialogClosed).create();
            dialog.show();

            // On cancel, buildReference returns the initial reference untouched; otherwise it
            // reads the fields as they are at closing.
            return new InformativeReferenceEditResult(dialog.isCanceled(),
                    editDialog.buildReference(dialog.isCanceled()),
                    editDialog.panel
            );
        }

        private final LNPanel panel;
        private final DefaultLNComboBoxModel typeModel;
        private final ListSelectionField typeSelector;
        private final LNLabel linkLabel;
        private final LNHyperlink linkHyperlink;
        private final StringField linkField;
        private final LNLabel textLabel;
        private final StringField textField;
        private final LNLabel freestyleLabel;
        private final StringField freestyleField;

        /**
         * Holds every type-dependent component; the type caption and selector are not in it and so
         * are never hidden.
         */
        private final HashSet<JComponent> componentSet;

        /**
         * The reference being edited, or null when the initial object is no InformativeReference;
         * buildReference updates this object in place.
         */
        private final InformativeReference reference;
        /**
         * link, text and view hold the Adam-link target. fillFields and searchTarget set all
         * three.
         */
        private String link = null;
        private String text = null;
        private IdentifiableView view;

        private final UIContext context;

        /**
         * Kept as fields so that the same instances can be removed again in removeListeners.
         */
        private final ItemListener itemListener = this::onTypeChanged;
        private final ActionListener actionListener = event -> searchTarget();

        private InformativeReferenceEditDialog(UIContext context, boolean insertMode, Object initialObject) {
            this.panel = new LNPanel();

            this.typeModel = new DefaultLNComboBoxModel();
            this.typeSelector = new ListSelectionField(typeModel);
            this.linkLabel = LNLabel.createCaption(UIText.DE("Link:"));
            this.linkHyperlink = new LNHyperlink(UIText.DE("Adam-Link"));
            this.linkField = new StringField();
            this.textLabel = LNLabel.createCaption(UIText.DE("Text (optional):"));
            this.textField = new StringField();
            this.freestyleLabel = LNLabel.createCaption(UIText.DE("Text:"));
            this.freestyleField = new StringField();

            this.componentSet = new HashSet<>(Arrays.asList(linkLabel, linkHyperlink, linkField, textLabel, textField,
                    freestyleLabel, freestyleField));

            this.context = context;

            if (initialObject instanceof InformativeReference) {
                this.reference = (InformativeReference) initialObject;
            } else {
                this.reference = null;

                // A TreeDataNode only presets the hyperlink caption; link, text and view stay null
                // until a search sets them.
                if (initialObject instanceof TreeDataNode) {
                    linkHyperlink.setText(((TreeDataNode) initialObject).getNameData());
                }
            }

            // In edit mode the type selector is made unusable, so the type of an existing
            // reference is kept.
            typeSelector.setUsable(insertMode);

            buildForm();
        }

        private void buildForm() {
            FormPanel formPanel = new FormPanel(false);
            FormLayout formLayout = FormLayout.createDefault(formPanel);

            formLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.WEST);
            // All reference types are offered, in the order of the enum's values.
            typeModel.setItemList(Arrays.asList(InformativeReferenceType.values()));
            typeModel.activate();
            formLayout.add(1, 0, typeSelector, FormAlignment.HORIZONTAL_FILL);

            formLayout.add(0, 1, linkLabel, FormAlignment.WEST);
            formLayout.add(1, 1, linkHyperlink, FormAlignment.HORIZONTAL_FILL);
            // The hyperlink and the link field share a cell, and the freestyle caption and field
            // share row 1 with the link components; updateVisibleComponents shows one group at a
            // time.
            formLayout.add(1, 1, linkField, FormAlignment.HORIZONTAL_FILL);

            formLayout.add(0, 2, textLabel, FormAlignment.WEST);
            formLayout.add(1, 2, textField, FormAlignment.HORIZONTAL_FILL);

            formLayout.add(0, 1, freestyleLabel, FormAlignment.WEST);
            formLayout.add(1, 1, freestyleField, FormAlignment.HORIZONTAL_FILL);

            formLayout.addColumnToFillIfSpaceAvailable(1);

            VerticalFormFlowLayout.createEmbeddedDefaultFillLastRow(panel).addFillableRow(formPanel);

            // Fields are filled before any listener is attached, so selecting the reference's type
            // in fillFields does not fire onTypeChanged; visibility is therefore set explicitly
            // right after.
            fillFields();

            updateVisibleComponents(selectedType());
        }

        private void fillFields() {
            if (reference == null) {
                // Without a reference, only the external-link field gets a starting value; the
                // type selection is left as the model has it.
                linkField.setStringValue("http://");
                return;
            }

            // The reference's type is selected first so that the switch below reads it back
            // through selectedType.
            typeSelector.getOriginalModel().setSelectedItem(reference.getReferenceType());
            switch (selectedType()) {
                case ADAM_LINK:
                    link = reference.getLink();
                    text = reference.getText();
                    view = reference.getIdentifiableView();
                    // For an Adam link only the stored text is displayed; link and view are kept
                    // in fields for buildReference.
                    linkHyperlink.setText(Text.safeValueOf(text));
                    break;
                case EXTERNAL_LINK:
                    linkField.setStringValue(reference.getLink());
                    textField.setStringValue(reference.getText());
                    break;
                case FREESTYLE:
                    freestyleField.setStringValue(reference.getText());
                    break;
                default:
                    throw new IllegalStateException("Unhandled InformativeReferenceType: " + selectedType());
            }
        }

        private InformativeReferenceType selectedType() {
            return (InformativeReferenceType) typeSelector.getSelectedItem();
        }

        /**
         * Receives the dialog's own show action, so the listeners are attached just before the
         * dialog is shown.
         */
        private void showWithListeners(@NotNull Runnable showDialog) {
            addListeners();
            showDialog.run();
        }

        private void onDialogClosed() {
            removeListeners();
        }

        private void addListeners() {
            typeSelector.addItemListener(itemListener);
            linkHyperlink.addActionListener(actionListener);
        }

        private void removeListeners() {
            typeSelector.removeItemListener(itemListener);
            linkHyperlink.removeActionListener(actionListener);
        }

        /**
         * Shows the group for the given type and hides the rest of componentSet. For
         * EXTERNAL_LINK, the link and text captions and fields appear, while the hyperlink and
         * both freestyle components are hidden.
         */
        private void updateVisibleComponents(InformativeReferenceType selected) {
            Set<JComponent> componentsToShow;
            switch (selected) {
                case ADAM_LINK:
                    componentsToShow = new HashSet<>(Arrays.asList(linkLabel, linkHyperlink));
                    break;
                case EXTERNAL_LINK:
                    componentsToShow = new HashSet<>(Arrays.asList(linkLabel, linkField, textLabel, textField));
                    break;
                case FREESTYLE:
                    componentsToShow = new HashSet<>(Arrays.asList(freestyleLabel, freestyleField));
                    break;
                default:
                    throw new IllegalStateException("Unhandled InformativeReferenceType: " + selected);
            }

            componentsToShow.forEach(component -> component.setVisible(true));

            // Working on a copy keeps componentSet complete for later calls.
            Set<JComponent> componentsToHide = new HashSet<>(componentSet);
            componentsToHide.removeAll(componentsToShow);

            componentsToHide.forEach(component -> component.setVisible(false));
        }

        private InformativeReference buildReference(boolean canceled) {
            if (canceled) {
                return reference;
            }

            // An existing reference is changed in place; only when there is none is a new one
            // created with the selected type.
            InformativeReference ret = reference == null ? new InformativeReference(selectedType()) : reference;

            switch (selectedType()) {
                case ADAM_LINK:
                    ret.setLink(link);
                    ret.setText(text);
                    ret.setIdentifiableView(view);
                    break;
                case EXTERNAL_LINK:
                    ret.setLink(linkField.getStringValue());
                    ret.setText(textField.getStringValue());
                    break;
                case FREESTYLE:
                    // Free text clears any link and takes its text from the freestyle field.
                    ret.setLink(null);
                    ret.setText(freestyleField.getStringValue());
                    break;
                default:
                    throw new IllegalStateException("Unhandled InformativeReferenceType: " + selectedType());
            }

            return ret;
        }

        private void onTypeChanged(ItemEvent event) {
            // Item listeners also receive a DESELECTED event for the previous item; only the
            // SELECTED event updates the form.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                updateVisibleComponents((InformativeReferenceType) event.getItem());
            }
        }

        private void searchTarget() {
            String searchString = null;
            // A clipboard string that parses as an internal URL into one of the two Adam databases
            // seeds the search with its oid parameter; anything else opens the search with no
            // search string.
            if (ClipboardContent.containsString()) {
                InternalURL url;
                try {
                    url = InternalURL.parseInternalReference(ClipboardContent.stringFromClipboard());
                } catch (java.net.MalformedURLException e) {
                    // clipboard text that is no internal URL pre-fills nothing
                    url = null;
                }

                if (url != null) {
                    String databaseName = url.getString("db");

                    if (NormativeReferenceCellEditor.X_ADAM_DB.equals(databaseName)
                            || NormativeReferenceCellEditor.LAB_ADAM_DB.equals(databaseName)) {
                        searchString = url.getString("oid");
                    }
                }
            }

            DefaultSearchResult selectedElement = (DefaultSearchResult) SearchAndSingleSelectDialogCreator.showDialog(
                    context, new FullTextSearchEngine(context), null, searchString).getResult();

            if (selectedElement != null) {
                Data path = selectedElement.getPath();
                // A NIL path leaves the link null; otherwise the path's display string becomes the
                // link.
                link = path.isNIL() ? null : DisplayDataFormatContextManager.toDisplayString(path);
                text = DisplayDataFormatContextManager.toDisplayString(selectedElement.getName());

                // The result's ID must be a decimal number, since Long.parseLong throws
                // NumberFormatException otherwise.
                view = new IdentifiableView(Long.parseLong(selectedElement.getID()));
                view.setSymbol(selectedElement.getSymbol());
                view.setNameData((NameData) Name.safeValueOf(text));

                linkHyperlink.setText(Text.safeValueOf(text));
                // Then the enclosing XDialog is committed, with the new target already stored in
                // link, text and view for buildReference.
                LNSwingUtilities.getXDialogAncestor(panel).commit();
            }
        }
    }
}
