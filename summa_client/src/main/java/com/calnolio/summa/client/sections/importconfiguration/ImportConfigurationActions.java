/*
 * Groups the client actions and the dialog of the import configuration tree. NewImportAction and
 * AddParserDataSourceAction insert pending nodes below a given parent of an ImportTreeViewModel.
 * AddParserDataSourceAction first uses NewDataSourceDialog to collect a name and a converter that
 * the current license allows. CloseImportsAction asks for confirmation and then sends the selected
 * nodes, stripped, to SuSaImportPanelServlet. AssignmentTableAction collects a general ledger and
 * an element name and asks the same servlet to create an assignment table for a target view.
 * Server errors are shown through ServerAccessUIUtil, and lock conflicts from the tree model in an
 * error pane.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.legalconsolidation.NewElementWithGeneralLedgerDialogCreator;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.communication.datamodel.SuSaParserDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;
import ln.base_util.StringUtil;
import ln.imdb.util.LockingException;
import ln.ui_data.geom.Size;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ImportConfigurationActions
{
    static final class NewImportAction extends ClientUserAction
    {
        private final ImportTreeViewModel treeModel;
        private final TreeDataNode parentNode;

        NewImportAction(UIContext uiContext, ImportTreeViewModel treeModel, TreeDataNode parentNode)
        {
            super(uiContext, UIText.DE("Datenimport"));
            setSymbol(Symbol.SUSAIMPORT_16);
            this.treeModel = treeModel;
            this.parentNode = parentNode;
        }

        @Override
        protected void doExecute(ActionEvent e)
        {
            // The node gets a fixed negative ID and an empty URI path. Its delegate class string
            // is the same one DeleteImportAction uses to recognise imports.
            TreeDataNode node = new TreeDataNode(-11L, UIName.DE("Neuer Datenimport"), "com.calnolio.summa.database.model.susaimport.SuSaImport", URIPath.NIL);
            // The cascading symbol combines the import icon with the small add marker.
            node.setSymbol(Symbol.createCascadingSymbol(Symbol.SUSAIMPORT_16, Symbol.SMALL_ADD_16));
            try
            {
                // insertPendingNode may throw a LockingException. Its message data is then shown
                // in an error pane on the action's window, and the action ends.
                treeModel.insertPendingNode(parentNode, node);
            }
            catch (LockingException ex)
            {
                LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Neuen Datenimport anlegen"), ex.getMessageData());
            }
        }
    }

    static final class CloseImportsAction extends ClientUserAction
    {
        private final List<TreeDataNode> nodes;

        CloseImportsAction(UIContext uiContext, List<TreeDataNode> nodes)
        {
            // The caption depends on the count. One node gives the singular text; any other count
            // gives the plural text with %1 replaced. For example, 3 nodes give "3 Datenimporte
            // endgültig abschließen", and an empty list would take the plural branch with 0.
            super(uiContext, UIText.iif(nodes.size() == 1).thenDE("Datenimport endgültig abschließen").otherwise("%1 Datenimporte endgültig abschließen").param("%1", nodes.size()).build(), Symbol.LOCKED_16);
            this.nodes = nodes;
        }

        @Override
        protected void doExecute(ActionEvent event)
        {
            UITextBlock text;
            // A single import is named in the prompt by its name data, while several are only
            // counted.
            if (nodes.size() == 1)
            {
                IdentifiableView node = nodes.get(0);
                text = UITextBlock.textDE("Wenn Sie den Datenimport '%1' endgültig abschließen,\n"
                        + "kann dieser in Zukunft nicht mehr geändert oder gelöscht werden.\n"
                        + "Sind Sie sicher, dass Sie den Datenimport '%1' endgültig abschließen möchten?").param("%1", node.getNameData()).build();
            }
            else
            {
                text = UITextBlock.textDE("Wenn Sie die %1 ausgewählten Datenimporte endgültig abschließen,\n"
                        + "können diese in Zukunft nicht mehr geändert oder gelöscht werden.\n"
                        + "Sind Sie sicher, dass Sie die %1 ausgewählten Datenimporte endgültig abschließen möchten?").param("%1", nodes.size()).build();
            }
            boolean confirmed = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(),
                    UIText.DE("Datenimporte endgültig abschließen"), text);
            // Declining sends nothing to the server.
            if (confirmed)
            {
                // strip() is called on each node, and its results are collected in the same order
                // as the selection. The raw list is what is passed to the servlet.
                List strippedNodes = new ArrayList<>(nodes.size());
                for (TreeDataNode node : nodes)
                {
                    strippedNodes.add(node.strip());
                }
                try
                {
                    // One servlet call covers all selected imports. A failure is shown to the user
                    // and not rethrown, so the action returns normally.
                    ServletAccess.get(SuSaImportPanelServlet.class).updateImportsSetClosed(strippedNodes);
                }
                catch (ServerAccessException ex)
                {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                }
            }
        }
    }

    static class AssignmentTableAction extends ClientUserAction
    {
        private final IdentifiableView targetView;
        /**
         * A copy of the context is kept here and used for both the dialog and the error display.
         */
        private final UIContext uiContext;

        AssignmentTableAction(UIContext uiContext, IdentifiableView targetView)
        {
            super(uiContext, UIText.DE("Zuordnungstabelle"), Symbol.ASSIGNMENTTABLE_16);
            this.uiContext = uiContext;
            this.targetView = targetView;
        }

        @Override
        protected void doExecute(ActionEvent e)
        {
            // The result is a ResultMap read by the keys "isInputValid", "generalLedger" and
            // "newElementName". The dialog's help ID is supplied lazily through the lambda.
            ResultMap dialogResult = NewElementWithGeneralLedgerDialogCreator.showDialog(uiContext, UIText.DE("Zuordnungstabelle"), AttributableDimensionType.UITYPE_INTERN, () -> HelpID.create("AssignmentTableDPSection"), Name.NIL);
            // A cancel or invalid input skips the servlet call. When the dialog was not cancelled,
            // "isInputValid" must hold a Boolean, because it is unboxed here.
            if (!dialogResult.wasDialogCanceled() && (Boolean) dialogResult.get("isInputValid"))
            {
                try
                {
                    // The "generalLedger" entry must be a WorkspaceElementTreeDataNode for the
                    // cast to succeed. Only its object ID is sent, together with the new element
                    // name and the target view's ID.
                    ServletAccess.get(SuSaImportPanelServlet.class).createAssignmentTable(((WorkspaceElementTreeDataNode) dialogResult.get("generalLedger")).getObjectID(), (Name) dialogResult.get("newElementName"), targetView.getObjectID());
                }
                catch (ServerAccessException ex)
                {
                    ServerAccessUIUtil.showErrorMessage(uiContext, ex);
                }
            }
        }
    }

    static class AddParserDataSourceAction extends ClientUserAction
    {
        /**
         * One shared caption serves both as the action's label and as the title of its error pane.
         */
        private static final Data sourceCaption = UIText.DE("Datenquelle");
        private final TreeDataNode parentNode;
        private final ImportTreeViewModel treeModel;

        AddParserDataSourceAction(UIContext uiContext, ImportTreeViewModel treeModel, TreeDataNode parentNode)
        {
            super(uiContext, sourceCaption, Symbol.SUSAPARSER_16);
            this.treeModel = treeModel;
            this.parentNode = parentNode;
        }

        @Override
        protected void doExecute(ActionEvent e)
        {
            // showDialog reads the name and the converter after the dialog has been shown, so the
            // result holds the user's final input.
            ParserDialogResult result = NewDataSourceDialog.showDialog(getUIContext());
            // A node is added only when the dialog was not cancelled, the trimmed name is not
            // empty and a converter was chosen. In every other case the action does nothing.
            if (!result.wasDialogCanceled() && !result.getDataSourceName().isEmpty() && result.getMetaInfo() != null)
            {
                SuSaParserMetaInfo metaInfo = result.getMetaInfo();

                try
                {
                    // The new node takes the converter's Java class name as its delegate class and
                    // a fixed negative ID. Name.safeValueOf turns the entered text into a Name.
                    TreeDataNode dataSourceNode = new TreeDataNode(-50L, Name.safeValueOf(result.getDataSourceName()), metaInfo.getJavaClassName(), URIPath.NIL);
                    // The converter meta info is attached under the "defaultUserObject" key, so it
                    // stays with the pending node.
                    dataSourceNode.setUserObject("defaultUserObject", metaInfo);
                    dataSourceNode.setSymbol(Symbol.createCascadingSymbol(Symbol.SUSAPARSER_16, Symbol.SMALL_ADD_16));
                    this.treeModel.insertPendingNode(this.parentNode, dataSourceNode);
                }
                catch (LockingException ex)
                {
                    LNOptionPane.showErrorMessage(this.getUIContext().getXWindow(), sourceCaption, ex.getMessageData());
                }
            }
        }
    }

    /**
     * Builds a form with a bold type caption, a converter combo box and a name field. It also acts
     * as the help-ID holder for its help button, so the help shown follows the selected converter.
     */
    private static final class NewDataSourceDialog implements HelpIDHolder
    {
        private static final UIText TITLE = UIText.DE("Datenquelle für den CalnoLio.Financial OLAP Server");
        private static final int DIALOG_WIDTH = 470;
        private final FormPanel formPanel = new FormPanel(true);
        private final StringField nameField = new StringField();
        private final ListSelectionField converterField = new ListSelectionField();
        /**
         * Each parser view's object ID is later used as the key for SuSaParserMetaInfo.get.
         */
        private final ListDataModel<IdentifiableView> parserModel = DataModelAccess.get(SuSaParserDataModelGenerator.class);
        private final DefaultLNComboBoxModel converterModel;

        private NewDataSourceDialog(@NotNull UIText customizedText, UIContext uiContext)
        {
            // The converter list is loaded first because the combo box model is created from it.
            // Only then is the layout built around the field.
            this.converterModel = new DefaultLNComboBoxModel(this.loadConverters());
            this.converterField.setModel(this.converterModel);
            this.buildLayout(customizedText, uiContext);
        }

        private static ImportConfigurationActions.ParserDialogResult showDialog(@NotNull UIContext uiContext)
        {
            ImportConfigurationActions.NewDataSourceDialog newDataSourceDialog = new ImportConfigurationActions.NewDataSourceDialog(TITLE, uiContext);

            // The OK button commits through validateAndRun, which runs the commit only when both
            // inputs are valid. The minimum width is fixed at DIALOG_WIDTH (470), while the
            // minimum height stays the dialog's own.
            OKCancelDialogBuilder dialogBuilder = DialogBuilder.forOKCancel(uiContext)
                    .owner(uiContext)
                    .title(TITLE)
                    .content(newDataSourceDialog.formPanel)
                    .minimumSizeFunction((xDialog) ->
                            Size.valueOf(DIALOG_WIDTH, xDialog.getMinimumSize().height)).onCommit(newDataSourceDialog::validateAndRun);
            XDialog dialog = dialogBuilder.create();
            dialog.show();

            // These values are read even after a cancel. The caller checks the cancel flag before
            // using them.
            String dataSourceName = newDataSourceDialog.nameField.getStringValue().trim();
            SuSaParserMetaInfo metaInfo = newDataSourceDialog.getSelectedConverter();
            return new ImportConfigurationActions.ParserDialogResult(dialog.isCanceled(), dataSourceName, metaInfo);
        }

        @Override
        @Nullable
        public HelpID getHelpID()
        {
            // Falls back to the generic "SuSaParserDPSection" help ID when no converter is
            // selected or the selected one has no help ID of its own.
            SuSaParserMetaInfo metaInfo = (SuSaParserMetaInfo) this.converterModel.getSelectedItem();
            return metaInfo != null && metaInfo.getHelpID() != null ? metaInfo.getHelpID() : HelpID.create("SuSaParserDPSection");
        }

        private void buildLayout(@NotNull UIText customizedText, @NotNull UIContext uiContext)
        {
            // The grid has three rows. Row 0 holds the type, with the help button in column 2; row
            // 1 holds the converter and row 2 the name, both spanning columns 1 and 2.
            FormLayout layout = FormLayout.createDefault(this.formPanel);
            LNLabel typeField = LNLabel.createText(customizedText);
            typeField.setFont(LookAndFeel.FONT_STANDARD_BOLD);

            layout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
            layout.add(1, 0, typeField, FormPanel.HORIZONTAL_FILL);
            HelpManager.addNewElementHelpButton(this, uiContext, this.formPanel.getFormLayout(), this.formPanel, 2, 0);

            InnerFormPanel sourcePanel = new InnerFormPanel();
            // The converter field is wrapped in its own inner panel so that it can fill its row
            // horizontally.
            HorizontalFormFlowLayout.createEmbeddedDefault(sourcePanel).addFillableColumn(this.converterField, FormAlignment.HORIZONTAL_FILL);
            layout.add(0, 1, LNLabel.createCaption(UIText.DE("Herkunft der Daten:")), FormAlignment.LABEL_WEST);
            layout.add(1, 1, 2, 1, sourcePanel, FormPanel.HORIZONTAL_FILL);

            layout.add(0, 2, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
            layout.add(1, 2, 2, 1, this.nameField, FormPanel.HORIZONTAL_FILL);
        }

        private static SarahAccessBridge getAccessBridge()
        {
            // Running the lookup inside doPrivileged gives it this code's own permissions instead
            // of those of its callers.
            return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
        }

        private List<SuSaParserMetaInfo> loadConverters()
        {
            // A converter is offered only when the license holds all of its required modules. For
            // example, a converter that needs two modules is dropped if the license holds only one
            // of them.
            License license = getAccessBridge().getLicense();
            List<SuSaParserMetaInfo> result = new ArrayList<>(this.parserModel.getList().size());
            for (IdentifiableView parserView : this.parserModel.getList())
            {
                // The parser view's long object ID is narrowed to int to look up the meta info.
                SuSaParserMetaInfo parserMetaInfo = SuSaParserMetaInfo.get((int) parserView.getObjectID());
                if (license.getLicenseModules().containsAll(parserMetaInfo.getNecessaryModules()))
                {
                    result.add(parserMetaInfo);
                }
            }

            // Entries are sorted by their toString text using the locale collator from the
            // translation service. Identical references compare equal without calling the
            // collator, and null entries sort last.
            result.sort((o1, o2) ->
            {
                if (o1 == o2)
                {
                    return 0;
                }
                if (o1 == null)
                {
                    return 1;
                }
                if (o2 == null)
                {
                    return -1;
                }

                return UILocaleManager.getTranslationService().getCollator().compare(o1.toString(), o2.toString());
            });

            return result;
        }

        SuSaParserMetaInfo getSelectedConverter()
        {
            // Returns whatever the converter field's cell editor holds, cast to meta info. Both
            // validateAndRun and showDialog treat null as no selection.
            return (SuSaParserMetaInfo) this.converterField.getCellEditorValue();
        }

        private void validateAndRun(Runnable command)
        {
            // The checks run in order: a blank name (after trimming) is reported before a missing
            // converter, and one click shows at most one message. The commit command runs only
            // when both checks pass.
            if (StringUtil.isEmpty(this.nameField.getText().trim()))
            {
                // The error pane uses the dialog that contains the form as its parent and reuses
                // that dialog's title.
                XDialog dialog = LNSwingUtilities.getXDialogAncestor(this.formPanel);
                LNOptionPane.showErrorMessage(dialog, dialog.getTitleData(), UIText.DE("Bitte geben Sie einen Namen an!"));
            }
            else if (this.getSelectedConverter() == null)
            {
                XDialog dialog = LNSwingUtilities.getXDialogAncestor(this.formPanel);
                LNOptionPane.showErrorMessage(dialog, dialog.getTitleData(), UIText.DE("Bitte wählen Sie einen Konverter aus!"));
            }
            else
            {
                command.run();
            }
        }
    }

    /**
     * Carries the cancel flag, the trimmed name and the selected converter from
     * NewDataSourceDialog to AddParserDataSourceAction; none of them changes after construction.
     */
    private static final class ParserDialogResult extends DialogResult
    {
        private final String dataSourceName;
        private final SuSaParserMetaInfo metaInfo;

        private ParserDialogResult(boolean wasCancelled, String dataSourceName, SuSaParserMetaInfo metaInfo)
        {
            super(wasCancelled);
            this.dataSourceName = dataSourceName;
            this.metaInfo = metaInfo;
        }

        private String getDataSourceName()
        {
            return this.dataSourceName;
        }

        private SuSaParserMetaInfo getMetaInfo()
        {
            return this.metaInfo;
        }
    }
}
