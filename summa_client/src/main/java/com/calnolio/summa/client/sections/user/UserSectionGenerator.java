/*
 * Builds the user workspace section: an explorer tree over the user data model beneath an overview
 * node, a detail panel, and a toolbar with search and permission-dependent security links.
 * generate wires the tree models into the explorer, attaches the user-specific controllers, and
 * builds the toolbar after checking the current security manager. The three nested action classes
 * each open a dialog or a report, and show server or locking errors to the user instead of passing
 * them on.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.misc.SectionSearchProvider;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.user.UserPopupController;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.OverviewTreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.sections.OverviewTDNExplorerTreeViewModel;

import java.awt.event.ActionEvent;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.imdb.util.LockingException;

public class UserSectionGenerator implements SectionGenerator {

    /**
     * Each call builds a new, independent section. The permission checks run once here, so which
     * toolbar links appear is fixed for that section.
     */
    public Section generate(SectionGeneratorConfig config, SectionClass sc) {
        // The section class must be a ModelLocaleSectionClass, because its workspace element OID
        // drives the locale-aware naming; any other class fails here with a ClassCastException.
        DefaultExplorerDetailSection explorerSection = new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(((ModelLocaleSectionClass) sc).getWorkspaceElementOID()));

        TreeDataModel tdmodel = (TreeDataModel) DataModelAccess.get(UserDataModelGenerator.class);
        // The value 200L is also passed to the search provider below, so the overview node and the
        // search share the same value.
        OverviewTreeDataNode overviewNode = new OverviewTreeDataNode(200L, UIName.DE("Benutzerübersicht"));
        // The overview model wraps the plain explorer tree model beneath the overview node; its
        // last argument, false, is passed through unchanged.
        OverviewTDNExplorerTreeViewModel treenodeModel = new OverviewTDNExplorerTreeViewModel(explorerSection.getExplorerContext(),
                                                                                                                                      new ExplorerTreeViewModel(tdmodel, explorerSection.getExplorerContext()),
                                                                                                                                      overviewNode, false);
        // Sorting is a separate layer: the explorer's control model is the unsorted overview
        // model, while the displayed view model is the sorted wrapper around it.
        final SortedExplorerViewModel treeModel = new SortedExplorerViewModel(treenodeModel, SortedExplorerViewModel.DEFAULT_COMPARATOR);

        explorerSection.getExplorer().setControlModel(treenodeModel);
        explorerSection.setExplorerViewModel(treeModel);
        
        // The popup controller works on the unsorted overview model, the same one the explorer
        // uses as its control model.
        treenodeModel.setUserInteractionController(new UserPopupController(explorerSection.getUIContext(), treenodeModel));
        explorerSection.getExplorer().setFormatModel(new NodeFormatModel());
        explorerSection.setDetailPanelController(new UserDetailPanelController());
        explorerSection.getExplorer().setNavigationController(new UserSectionNavigationController(explorerSection));
        explorerSection.getExplorer().setRootVisible(false);

        explorerSection.setHelpID(getHelpID());

        // The search provider searches by OID using the same 200L value as the overview node.
        ExplorerDetailSectionToolBar tb = new ExplorerDetailSectionToolBar(explorerSection,
                                                                           new SectionSearchProvider(explorerSection,
                                                                                                     new SectionSearchProvider.OIDSearchParameterProvider(200L)));
        // The security group is built only for users who may observe the user workspace; inside
        // it, each link has its own permission check.
        if (com.calnolio.permission.SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
            ToolBarGroup security = new ToolBarGroup("security");
            if(com.calnolio.permission.SecurityManager.current().canEditPasswordSecurity()) {
                security.add(new PasswordPolicyAction(explorerSection.getUIContext()).createHyperLink());
            }
            
            // This repeats the outer check, so the lock link is present whenever the group is
            // built and the group is never empty.
            if(com.calnolio.permission.SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
                security.add(new PermanentLockAction(explorerSection.getUIContext()).createHyperLink());
            }
            
            // The delayed-execution link also needs the permission to edit the user workspace.
            if (com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace()) {                
                security.add(new DelayedExecutionAction(explorerSection.getUIContext()).createHyperLink());
            }
            
            tb.addGroup(security);
        }

        explorerSection.setToolBar(tb);
        // Key and symbol are copied from the section class onto the built section.
        explorerSection.setKey(sc.getKey());
        explorerSection.setSymbol(sc.getSymbol());
        return explorerSection;
    }

    public HelpID getHelpID() {
        return HelpID.create("SummaUserSection");
    }

    /**
     * Shows the password policy dialog and writes the resulting configuration to the server only
     * when the dialog was not canceled. A server failure appears as an error message.
     */
    private static class PasswordPolicyAction extends ClientUserAction {

        private PasswordPolicyAction(UIContext uiContext) {
            super(uiContext, UIText.DE("Kennwortrichtlinie"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            PasswordSecurityConfigurationDialog.PasswordDialogResult result = PasswordSecurityConfigurationDialog.show(getUIContext());
            if (!result.wasDialogCanceled()) {
                try {
                    ((UserServlet) ServletAccess.get(UserServlet.class)).updatePasswordSecurityConfiguration(result.getPasswordSecurityConfiguration());
                } catch (ServerAccessException ex) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                }
            }
        }
    }

    /**
     * Reads the permanent lock report from the server. An empty report shows an information
     * message instead of an empty table; otherwise a table dialog opens with its cancel button
     * hidden and OID hyperlinks handled for navigation.
     */
    private static class PermanentLockAction extends ClientUserAction {

        private PermanentLockAction(UIContext uiContext) {
            super(uiContext, UIName.DE("Benutzersperren"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            try {
                SimpleTableReport report = ((UserServlet) ServletAccess.get(UserServlet.class)).readPermanentLockReport();
                if (report.isEmptyRowList()) {
                    LNOptionPane.showInformationMessage(getUIContext().getUiContainer(), UIName.DE("Benutzersperren"),
                                                        UIText.DE("Es gibt keine Benutzersperren in dieser Datenbank."));
                } else {
                    SimpleTableReportDialogCreator.create(getUIContext().getXWindow(), getUIContext(),
                                                             UIName.DE("Benutzersperren"), UIText.NIL, report).withHiddenCancelButton()
                                                                                                              .withHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(getUIContext()))
                                                                                                              .show();
                }
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }
    }

    /**
     * Opens the delayed-execution configuration dialog; a LockingException from it is shown as an
     * error message built from the exception's message data.
     */
    private static class DelayedExecutionAction extends ClientUserAction {

        private DelayedExecutionAction(UIContext uiContext) {
            super(uiContext, UIName.DE("Länger dauernde Aktionen"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            try {
                DelayedExecutionConfigurationDialogCreator.showDialog(getUIContext());
            } catch (LockingException ex) {
                LNOptionPane.showErrorMessage(getUIContext().getUiContainer(), UIText.DE("Länger dauernde Aktionen"), LNException.getMessageDataFrom(ex));
            }
        }
    }
}
