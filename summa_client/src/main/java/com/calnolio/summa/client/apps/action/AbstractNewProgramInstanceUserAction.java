/*
 * Provides a user action that opens an OK/Cancel dialog for creating a new element below a tree
 * node, then passes the user's choice to abstract hooks in subclasses. The nested dialog creator
 * builds a form with two radio buttons. They switch between a blueprint tree selection and a list
 * of licensed assistant descriptors, which share one form cell with one shown at a time. Picking
 * an entry prefills the name field. On OK, the creator checks that a source is chosen and that the
 * trimmed name is not empty, then detaches its listeners. showDialog packs the chosen object and
 * the name into a ResultMap, and doExecute picks the hook by the object's runtime type.
 */
package com.calnolio.summa.client.apps.action;

import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.app_descriptor.AppIntegrationType;
import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.document.locale.Locale;
import com.calnolio.fi_app_integration.AssistantProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.license.LicenseTools;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.platform_client.YouniversalAppsClientComponent;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.AppsTreeSelectionField;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractNewProgramInstanceUserAction extends ClientUserAction {

    private final ProgramType programType;
    private final TreeDataNode treeNode;
    private final AppDeploymentClass[] deploymentClasses;
    /**
     * Evaluated once per doExecute, so each dialog receives the filter current at that moment.
     */
    private final Supplier<AppsTreeSelectionField.BlueprintFilter> blueprintFilterSupplier;

    /**
     * Stays null unless the tree info is FAST_CLOSE or CONSOLIDATED_FINANCIAL_STATEMENT; the value
     * is handed to the dialog and returned from its getHelpID.
     */
    @Nullable
    private HelpID helpId = null;

    /**
     * Both radio button models store their CreationKind under this one key in the panel model.
     */
    private static final String BUTTON_MODEL_KEY = "buttonModelKey";

    /**
     * ResultMap keys written in showDialog and read back in doExecute.
     */
    private static final String SELECTED_APP_KEY = "selectedApp";
    private static final String NEW_APP_NAME_KEY = "newAppName";
    /**
     * Minimum width in pixels of the blueprint tree field; height is left at 0.
     */
    private static final int DIALOG_MIN_WIDTH = 150;

    AbstractNewProgramInstanceUserAction(UIContext uic, TreeDataNode treeNode, @NotNull ProgramType pt,
                                         @NotNull final Supplier<AppsTreeSelectionField.BlueprintFilter> blueprintFilterSupplier,
                                         @Nullable NodeInfoContainer.TreeInfo treeInfo,
                                         AppDeploymentClass... appDeploymentClasses) {
        // The action is labelled with the program type's name and shows the app node symbol.
        super(uic, pt.getName(), NodeMetaInfo.getNodeMetaInfo(NodeIDs.APP_NODE).getSymbol());

        this.treeNode = treeNode;
        this.programType = pt;
        this.deploymentClasses = appDeploymentClasses;
        this.blueprintFilterSupplier = blueprintFilterSupplier;
        if (treeInfo != null) {
            // Tree types not listed fall through and keep helpId null.
            switch (treeInfo.getTreeType()) {
                case FAST_CLOSE:
                    this.helpId = HelpID.create("SmartAccountingAppInstance");
                    break;
                case CONSOLIDATED_FINANCIAL_STATEMENT:
                    this.helpId = HelpID.create("NewProgramInstance");
                    break;
            }
        }
    }

    AppDeploymentClass[] getDeploymentClasses() {
        return deploymentClasses;
    }

    @Override
    protected void doExecute(ActionEvent ae) {
        ResultMap dialogResult = NewProgramDialogCreator.showDialog(getUIContext(), programType, blueprintFilterSupplier.get(), treeNode, deploymentClasses, helpId);
        // A cancelled dialog's ResultMap holds no values, so nothing is created.
        if (!dialogResult.wasDialogCanceled()) {
            final Object selectedApp = dialogResult.get(SELECTED_APP_KEY);
            // Dispatch is by runtime type: a blueprint view goes to doCreateProgramInstance, an
            // assistant descriptor to doCreatePlatformAssistantInstance, and any other value
            // creates nothing.
            if (selectedApp instanceof IdentifiableView)
                doCreateProgramInstance(treeNode, (IdentifiableView) dialogResult.get(SELECTED_APP_KEY), (String) dialogResult.get(NEW_APP_NAME_KEY));
            else if (selectedApp instanceof AppDescriptor)
                doCreatePlatformAssistantInstance(treeNode, (AppDescriptor) dialogResult.get(SELECTED_APP_KEY), (String) dialogResult.get(NEW_APP_NAME_KEY));
        }
    }

    /**
     * Called with the action's tree node first, then the blueprint view chosen in the dialog and
     * the trimmed, non-empty name.
     */
    protected abstract void doCreateProgramInstance(IdentifiableView apNodeParameterContainer, IdentifiableView parentNode, String appName);

    /**
     * Called with the action's tree node, the licensed assistant descriptor chosen in the list and
     * the trimmed, non-empty name.
     */
    protected abstract void doCreatePlatformAssistantInstance(IdentifiableView parentNode, AppDescriptor selectedDescriptor, String appName);

    /**
     * Values carried by the two radio buttons: CONSOLIDATON_2 selects from the blueprint tree,
     * FICO_Y from the assistant list.
     */
    private enum CreationKind {
        CONSOLIDATON_2,
        FICO_Y;
    }

    /**
     * A dialog for creating a new instance of a program.
     */
    private static final class NewProgramDialogCreator implements HelpIDHolder {

        /**
         * Used as the dialog title and as the title of the validation error messages.
         */
        private final UIText dialogTitle = UIText.DE("Element anlegen");
        private final UIContext uiContext;

        private final TreeDataNode treeNode;
        private final HelpID helpId;

        private final FormPanel formPanel = new FormPanel();

        private final AppsTreeSelectionField appsSelectionField;
        /**
         * Filled once, when the creator is constructed, so the descriptor list does not change
         * while the dialog is open.
         */
        private final ListSelectionField appListField = new ListSelectionField(loadAssistantDescriptors());
        private final StringField nameField = new StringField();

        private final LNRadioButton consolidationButton = new LNRadioButton(UIText.DE("Konsolidierung 2"));
        private final LNRadioButton assistantButton = new LNRadioButton(UIText.DE("Konsolidierung 2 Next Generation"));
        private final LNLabel selectionLabel = LNLabel.createCaption(UIText.DE("Auswahl:"));
        private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));

        /**
         * Backing store of AppCreationPanelModel; the radio button models read and write the
         * creation kind here.
         */
        private final Map<String, Object> formValues = new HashMap<>();

        /**
         * Matched as a substring of a node's delegate class by isConsolidatedNode.
         */
        private static final String CONSOLIDATED_NODE_CLASS =
                "com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode";

        static ResultMap showDialog(UIContext context,
                                    ProgramType programType,
                                    @NotNull final AppsTreeSelectionField.BlueprintFilter filter,
                                    TreeDataNode treeNode,
                                    AppDeploymentClass[] deploymentClasses,
                                    HelpID helpId) {
            // The constructor builds the complete form before the dialog that shows it is created.
            NewProgramDialogCreator creator = new NewProgramDialogCreator(
                    context, programType, filter, treeNode, deploymentClasses, helpId);

            final XOKCancelDialog dialog = DialogBuilder.forOKCancel(context)
                    .owner(context)
                    .title(creator.dialogTitle)
                    .content(creator.formPanel)
                    .onCommit(creator::commit)
                    .onCancel(creator::onCancel)
                    .create();
            dialog.show();

            // The ResultMap always carries the cancel flag, while its values are filled only after
            // OK.
            final ResultMap dialogResult = new ResultMap(dialog.isCanceled());
            if (!dialog.isCanceled()) {
                final Object creationResult;
                // The kind is read from the radio buttons after the dialog has closed;
                // getCreationKind throws before the default branch could be reached.
                switch (creator.getCreationKind()) {
                    case CONSOLIDATON_2:
                        creationResult = creator.getSelectedView();
                        break;
                    case FICO_Y:
                        creationResult = creator.getSelectedApp();
                        break;
                    default:
                        throw new IllegalStateException("unknown selection type: " + creator.getCreationKind());
                }
                dialogResult.set(NEW_APP_NAME_KEY, creator.getNewAppName());
                dialogResult.set(SELECTED_APP_KEY, creationResult);
            }

            return dialogResult;
        }

        private NewProgramDialogCreator(UIContext context,
                                        ProgramType programType,
                                        @NotNull final AppsTreeSelectionField.BlueprintFilter filter,
                                        TreeDataNode treeNode,
                                        AppDeploymentClass[] deploymentClasses,
                                        HelpID helpId) {
            this.uiContext = context;
            this.treeNode = treeNode;
            this.helpId = helpId;
            // The tree field is built per dialog from the filter and the deployment classes passed
            // through from the action.
            appsSelectionField = new AppsTreeSelectionField(filter, deploymentClasses);
            appsSelectionField.setMinimumSize(new Dimension(DIALOG_MIN_WIDTH, 0));
            buildPanel(programType);
        }

        /**
         * Walks from the node up to the root and returns true as soon as any delegate class
         * contains the name; e.g. a node without a delegate class whose grandparent matches yields
         * true. Recursion depth equals the node's depth in the tree.
         */
        private boolean isConsolidatedNode(TreeDataNode treeNode) {
            if ((treeNode.getDelegateClass() != null) &&
                    treeNode.getDelegateClass().contains(CONSOLIDATED_NODE_CLASS)) {
                return true;
            }

            TreeDataNode parent = treeNode.getParent();
            if (parent != null) {
                return isConsolidatedNode(parent);
            }

            return false;
        }

        @Override
        @Nullable
        public HelpID getHelpID() {
            return helpId;
        }

        /**
         * The buttons share a ButtonGroup and consolidation starts selected, so one is normally
         * selected; if neither is, this throws.
         */
        CreationKind getCreationKind() {
            if (consolidationButton.isSelected()) {
                return CreationKind.CONSOLIDATON_2;
            }
            if (assistantButton.isSelected()) {
                return CreationKind.FICO_Y;
            }
            throw new IllegalStateException("snh: selected app is neither blueprint nor assistant!");
        }

        /**
         * A null tree path means nothing is chosen and gives null; otherwise the last path
         * component is the chosen view.
         */
        IdentifiableView getSelectedView() {
            return appsSelectionField.getTreeSelectionFieldModel().getSelection().getTreePath() == null ? null :
                    (IdentifiableView) appsSelectionField.getTreeSelectionFieldModel().getSelection().getTreePath().getLastPathComponent();
        }

        AppDescriptor getSelectedApp() {
            return (AppDescriptor) appListField.getSelectedItem();
        }

        /**
         * Since && binds tighter than ||, the first error covers a missing tree path in
         * CONSOLIDATON_2 or a missing list item in FICO_Y. On any error returnAndClose is not run,
         * so the dialog stays open.
         */
        private void commit(Runnable returnAndClose) {
            if ((appsSelectionField.getTreeSelectionFieldModel().getSelection().getTreePath() == null)
                    && (getCreationKind() == CreationKind.CONSOLIDATON_2)
                    || (appListField.getSelectedItem() == null
                    && getCreationKind() == CreationKind.FICO_Y)) {
                LNOptionPane.showErrorMessage(uiContext.getXWindow(), dialogTitle, UIText.DE("Bitte w\u00e4hlen Sie eine Quelle!"));
            } else if (getNewAppName().isEmpty()) {
                LNOptionPane.showErrorMessage(uiContext.getXWindow(), dialogTitle, UIText.DE("Bitte geben Sie einen Namen ein!"));
            } else {
                // Commit and cancel both detach the listeners and deactivate the fields, undoing
                // the activate and addActionListener calls from buildPanel on either way out.
                appsSelectionField.removeActionListener(treeSelectionListener);
                appsSelectionField.deactivate();
                appListField.removeActionListener(appSelectionListener);
                appListField.deactivate();
                returnAndClose.run();
            }
        }

        public void onCancel(Runnable returnAndClose) {
            appsSelectionField.removeActionListener(treeSelectionListener);
            appsSelectionField.deactivate();
            appListField.removeActionListener(appSelectionListener);
            appListField.deactivate();
            returnAndClose.run();
        }

        public String getNewAppName() {
            // E.g. "  Konzern " becomes "Konzern".
            return nameField.getStringValue().trim();
        }

        private void buildPanel(ProgramType programType) {
            AppCreationPanelModel panelModel = new AppCreationPanelModel();

            appsSelectionField.activate();
            appsSelectionField.addActionListener(treeSelectionListener);

            appListField.activate();
            appListField.addActionListener(appSelectionListener);

            LNLabel programTypeLabel = LNLabel.createText(programType.getName());
            programTypeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
            // Places the help button in column 2 of row 0, using this creator's getHelpID.
            HelpManager.addNewElementHelpButton(this, uiContext, formPanel.getFormLayout(), formPanel, 2, 0);

            // Both models write to the same key in panelModel, and each write calls
            // refreshVisibility, which needs one button to be selected.
            consolidationButton.setModel(new PanelRadioButtonModel(panelModel, BUTTON_MODEL_KEY, CreationKind.CONSOLIDATON_2));
            assistantButton.setModel(new PanelRadioButtonModel(panelModel, BUTTON_MODEL_KEY, CreationKind.FICO_Y));
            ButtonGroup typGroup = new ButtonGroup();
            typGroup.add(consolidationButton);
            typGroup.add(assistantButton);

            formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
            formPanel.add(1, 0, programTypeLabel, FormPanel.HORIZONTAL_FILL);

            // Each radio button spans two columns on its own row.
            formPanel.add(0, 1, 2, 1, consolidationButton);
            formPanel.add(0, 2, 2, 1, assistantButton);

            formPanel.add(0, 3, selectionLabel, FormPanel.LABEL_WEST);
            // Both fields share the cell at column 1, row 3; refreshVisibility decides which one
            // is shown.
            formPanel.add(1, 3, 2, 1, appsSelectionField, FormPanel.HORIZONTAL_FILL);
            formPanel.add(1, 3, 2, 1, appListField, FormPanel.HORIZONTAL_FILL);

            formPanel.add(0, 4, nameLabel, FormPanel.LABEL_WEST);
            formPanel.add(1, 4, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);
            formPanel.setVerticalGapBefore(assistantButton, FormGap.NO_GAP);
            // Consolidation is the default kind; the assistant list is hidden to match it.
            consolidationButton.setSelected(true);
            appListField.setVisible(false);
            appListField.addDisplayValueExtractor(this::getDisplayLabel);
            // Clears any initial selection, so commit rejects FICO_Y until the user picks a
            // descriptor.
            appListField.getOriginalModel().setSelectedItem(null);

            // Outside a consolidated subtree both buttons are hidden and the assistant one is
            // unusable, which leaves the blueprint tree as the only source.
            if (!isConsolidatedNode(treeNode)) {
                consolidationButton.setVisible(false);
                assistantButton.setVisible(false);
                assistantButton.setUsable(false);
            }
        }

        /**
         * Gives an AssistantProvider's translated name or an AppDescriptor's English display name,
         * and null for anything else.
         */
        private Object getDisplayLabel(Object value) {
            if (value instanceof AssistantProvider) return ((AssistantProvider) value).getTranslatedName();
            else if (value instanceof AppDescriptor) return Locale.translate_en(((AppDescriptor)value).getDisplayName());
            else return null;

        }

        /**
         * Listens to selection changes in the treeview and changes the value of the name field when the selection changes.
         */
        private final ActionListener treeSelectionListener = e -> {
            // Copies the chosen view's name into the name field, overwriting typed text; an empty
            // or missing selection clears the field.
            TreeSelectionFieldTreePath treePathModel = getTreeField() == null ? null : getTreeField().getTreeSelectionFieldModel().getSelection();
            if (treePathModel == null || treePathModel.isEmpty()) {
                nameField.setValue("");
            } else {
                nameField.setValue(((IdentifiableView) treePathModel.getTreePath().getLastPathComponent()).getName());
            }
        };

        private AppsTreeSelectionField getTreeField() {
            return appsSelectionField;
        }

        /**
         * The same for the assistant list: a chosen descriptor fills in its English display name,
         * and no selection clears the name.
         */
        private final ActionListener appSelectionListener = e -> {
            final Object selectedItem = appListField.getSelectedItem();
            if (selectedItem instanceof AppDescriptor)
                nameField.setStringValue(Locale.translate_en(((AppDescriptor) selectedItem).getDisplayName()));
            else
                nameField.setValue("");
        };

        /**
         * Keeps only descriptors whose integration type is CONSOLIDATION_ASSISTANT and that the
         * current license allows; runs once per dialog because the field initializer calls it.
         */
        private static List<AppDescriptor> loadAssistantDescriptors () {
            return YouniversalAppsClientComponent.instance().getAllAppDescriptors().stream()
                    .filter(descriptor -> {
                        if (descriptor.getAppIntegrationType() != AppIntegrationType.CONSOLIDATION_ASSISTANT) return false;
                        if (!LicenseTools.isLicensed(SarahAccessBridge.getInstance().getLicense(), descriptor)) return false;
                        return true;
                    })
                    .collect(Collectors.toList());
        }

        /**
         * Inner panel model whose set stores the value and then refreshes visibility at once.
         */
        public class AppCreationPanelModel extends AbstractPanelModel {

            @Override
            public void set(String id, Object value) {
                formValues.put(id, value);
                refreshVisibility();
            }

            @Override
            public Object get(String id) {
                return formValues.get(id);
            }

            /**
             * Switching the kind shows the matching field and clears the selection in both fields.
             * E.g. picking a descriptor, then going back to Konsolidierung 2 and to the assistant
             * again, leaves the list with no selection, so none carries over.
             */
            private void refreshVisibility() {
                final CreationKind selectedKind = getCreationKind();
                appsSelectionField.setVisible(selectedKind == CreationKind.CONSOLIDATON_2);
                appListField.setVisible(selectedKind == CreationKind.FICO_Y);
                appsSelectionField.setSelectedIndex(-1);
                appListField.getOriginalModel().setSelectedItem(null);
            }
        }

    }
}
