/*
 * Builds the extras menu for the client frame. Each call to getUserActionList creates a new list,
 * in this order: navigation and favorites, user settings, reports, general tools, then model, web
 * client and license server actions, with a restart entry at the end. Most entries depend on
 * permissions, license flags, client config or the current section, checked while the list is
 * built. Some actions are left out entirely and others are added but disabled. The favorite
 * actions read and write the user view config held by UIController and store it after each change.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.application.preview.FeaturePreviewKey;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.favorites.FavoriteConfig;
import com.calnolio.lisa.applicationframe.favorites.UrlFavorite;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationController;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.doc.editor.EditScreenShotUserAction;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.uilangueandformatting.ChangeUILanguageAndFormattingAction;
import com.calnolio.lisa.locale.uilangueandformatting.UIDateFormatChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UILanguageChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UINegativeNumberFormatChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UINumberFormatChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UIZoomChooserRow;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.clipboard.StringClipboardContent;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNOneInputDialogCreator;
import com.calnolio.lisa.widgets.menu.LNMenuController;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.config.ClientTokenProvider;
import com.calnolio.sarah.client.config.SarahClientConfig;
import com.calnolio.sarah.client.config.SarahModelClientConfig;
import com.calnolio.sarah.client.logback.LogBackConfigAction;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.proxy.EditWebProxyUserAction;
import com.calnolio.sarah.client.speedtest.SpeedTestAction;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.shared.container.excel.standardreporting.BalanceListReportContainer;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.imdb.string.ModelKey;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SummaExtrasMenuController implements LNMenuController {

    /**
     * Supplies the UI context, section manager, app frame view config and username used by every
     * builder method; it is assigned only in the constructor.
     */
    private UIContainer container;

    public SummaExtrasMenuController(UIContainer container) {
        this.container = container;
    }

    @Override
    public UserActionList getUserActionList() {
        // A fresh list is built on every call, so permission checks, favorite visibility and the
        // current navigation point reflect the state at the moment the menu is requested.
        UserActionList userActionList = new UserActionList();

        addNavigationActions(userActionList);
        userActionList.addSeparator();
        addUserActions(userActionList);
        userActionList.addSeparator();
        addReportActions(userActionList);
        userActionList.addSeparator();
        addGeneralActions(userActionList);
        userActionList.addSeparator();
        addAnalyzeModelFilesAction(userActionList);
        addOperationProtocolAction(userActionList);
        // In a read-only database the backup action is left out entirely, unlike the SAM start
        // action, which is always added and only disabled when the permission is missing.
        if (!SarahAccessBridge.getInstance().isReadOnlyDatabase()) {
            addBackupModelAction(userActionList);
        }
        addStartSamAction(userActionList);
        addWebClientActions(userActionList);

        // The license server submenu appears only when the license reports a license server.
        if (SarahAccessBridge.getInstance().getLicense().isLicenseServer()) {
            addLicenseServerActions(userActionList);
        }

        // Added last, and labelled with the current username placed into the text pattern.
        RestartAction anRestart = new RestartAction(container.getUIContext());
        anRestart.setName(UIText
                .textDE("%1 abmelden").param("%1", container.getUsername()).build());
        userActionList.add(anRestart);

        return userActionList;
    }

    /**
     * Called from addGeneralActions, so the speed test sits among the general tools.
     */
    private void addSpeedTestAction(UserActionList userActionList) {
        userActionList.add(new SpeedTestAction(container.getUIContext()));
    }

    private void addWebClientActions(UserActionList userActionList) {
        // Both web client actions are grouped in their own submenu, which is attached under the
        // parent list.
        UserActionList webClientActions =
            new UserActionList(UIText.DE("Acme.Web Client"));

        webClientActions.add(new SummaToolsMenuUserActions.StartWebClientUserAction(container.getUIContext()));
        webClientActions.add(new SummaToolsMenuUserActions.CopyWebClientUrlUserAction(container.getUIContext()));

        userActionList.addChildren(webClientActions);
    }

    private void addLicenseServerActions(UserActionList userActionList) {
        UserActionList licenseServerActionList =
            new UserActionList(UIText.DE("Lizenzserver Konfiguration"));

        // Both license server actions share one submenu, and each one gets the same UI context.
        licenseServerActionList.add(new SummaToolsMenuUserActions.BulkUpdateCustomerIdUserAction(container.getUIContext()));

        licenseServerActionList
            .add(new SummaToolsMenuUserActions.ShowLicensesWithoutCustomerIdUserAction(container.getUIContext()));

        userActionList.addChildren(licenseServerActionList);
    }

    private void addStartSamAction(UserActionList userActionList) {
        UserAction startSamUserAction =
            new SarahUserActions.StartSamUserAction(container.getUIContext());

        // Always added, but enabled only when the current security manager grants the SAM start
        // permission.
        startSamUserAction.setEnabled(com.calnolio.permission.SecurityManager.current()
            .hasPermission(SarahPermissions.CustomizingPermissions.StartSamPermission));

        userActionList.add(startSamUserAction);
    }

    private void addBackupModelAction(UserActionList userActionList) {
        UserAction action = new SarahUserActions.BackupModelUserAction(container.getUIContext());
        // Always added when this method runs, and enabled only with the model backup permission.
        action.setEnabled(com.calnolio.permission.SecurityManager.current()
            .hasPermission(SarahPermissions.CustomizingPermissions.ModelBackupPermission));
        userActionList.add(action);
    }

    private void addAnalyzeModelFilesAction(UserActionList userActionList) {
        // Shown only when a permission store is present, is a UserPermissionStore and reports all
        // permissions; any other store type never shows this action.
        com.calnolio.permission.SecurityManager.current().getPermissionStore().ifPresent(store -> {
            if (store instanceof UserPermissionStore &&
                ((UserPermissionStore) store).hasAllPermissions()) {
                userActionList.add(new AnalyzeModelFilesUserAction(container.getUIContext()));
            }
        });
    }

    private void addOperationProtocolAction(UserActionList userActionList) {
        // Without the operation protocol permission the action is left out rather than disabled.
        if (com.calnolio.permission.SecurityManager.current()
            .hasPermission(SarahPermissions.MetaDataPermissions.SHOW_OPERATION_PROTOCOL)) {
            userActionList.add(new ShowOperationProtocolAction(container.getUIContext()));
        }
    }

    private void addGeneralActions(UserActionList userActionList) {
        // Shortcut creation needs three things at once: a logged-in session, link creation allowed
        // by the client config, and a system that allows links.
        if (getAccessBridge().loggedIn()
            && SarahClientConfig.getSarahClientConfigInstance().isLinkCreationAllowed() &&
            SarahClientConfig.getSarahClientConfigInstance().systemAllowsLinkCreation()) {
            userActionList.add(new SarahUserActions.CreateShortcutsUserAction(container.getUIContext(),
                false));
        }

        userActionList.add(new SarahUserActions.ResizeApplicationFrameUserAction(container));
        userActionList.add(new EditScreenShotUserAction(container.getUIContext()));
        userActionList.add(new EditWebProxyUserAction(container.getUIContext()));
        addSpeedTestAction(userActionList);
        // The logger config is passed as a lambda rather than a value, so the config instance is
        // looked up each time the action calls it.
        userActionList.add(new LogBackConfigAction(container.getUIContext(),
            () -> SarahClientConfig.getSarahClientConfigInstance().getSlfLoggerConfig(),
            SarahKeys.DPSectionParams.ConfigLoggingDPSection.CLIENT_LABEL));
    }

    private void addUserActions(UserActionList userActionList) {
        // The user is read through the privileged bridge lookup and passed to both the password
        // and contact detail actions.
        UserTreeDataNode user = getAccessBridge().getUser();

        // If the server query fails, isExternalAuthenticationUser shows the error and returns
        // false, so the change-password action is still added.
        if (!isExternalAuthenticationUser(user)) {
            userActionList
                .add(new SarahUserActions.ChangePasswordForCurrentUserAction(container
                    .getUIContext(), user));
        }
        addLanguageAndFormatActions(userActionList, container.getUIContext());
        userActionList.add(new SarahUserActions.ConfigUserContactDetails(container.getUIContext(), user));
        SarahModelClientConfig modelClientConfig = SarahModelClientConfig.getInstance();
        ClientTokenProvider clientTokenProvider = modelClientConfig.tokenProvider();
        // Single sign-on is offered only when the token provider lets the token be disabled and
        // the client started in the SYSTEM login state.
        if (clientTokenProvider.tokenCanBeDisabled() &&
            modelClientConfig.getStartState() == SarahModelClientConfig.LoginStartState.SYSTEM) {
            userActionList.add(new SarahUserActions.SingleSignOnUserAction(container
                .getUIContext()));
        }
        // Revocation needs a token that is actually present, a provider that allows revoking, and
        // the SYSTEM start state; the action itself revokes only that present token.
        if (clientTokenProvider.token().isPresent() &&
            clientTokenProvider.tokenRevocable() &&
            modelClientConfig.getStartState() == SarahModelClientConfig.LoginStartState.SYSTEM) {
            userActionList.add(new TokenRevocationUserAction(container.getUIContext()));
        }
    }

    private void addNavigationActions(UserActionList userActionList) {
        // May be null; the favorite actions then hide themselves, and the copy-as-link action is
        // disabled below.
        InternalNavigationPoint navigationPoint = getCurrentNavigationPoint();

        SarahUserActions.CopyAllAsHyperLinkUserAction copyAllAsURLAction =
            new SarahUserActions.CopyAllAsHyperLinkUserAction(
                container.getUIContext(),
                Collections.singleton(navigationPoint));
        // Enabled only when the current section has an internal navigation point.
        copyAllAsURLAction.setEnabled(getCurrentNavigationPoint() != null);
        userActionList.add(new GoToUrlAction());
        // The URI variant is offered only while the REST feature preview is active.
        if (FeaturePreviewKey.REST.isActivated()) {
            userActionList.add(new GoToUriAction());
        }
        userActionList.add(createAddFavoriteAction(navigationPoint));
        userActionList.add(createRemoveFavoriteAction(navigationPoint));
        userActionList.add(copyAllAsURLAction);
    }

    private static void addLanguageAndFormatActions(
        UserActionList userActionList,
        UIContext uiContext)
    {
        // A raw list of five chooser rows, whose order here is the order handed to the dialog:
        // language, date, number, negative number, zoom.
        List configs = new ArrayList<>();
        configs.add(new UILanguageChooserRow());
        configs.add(new UIDateFormatChooserRow());
        configs.add(new UINumberFormatChooserRow());
        configs.add(new UINegativeNumberFormatChooserRow());
        configs.add(new UIZoomChooserRow());

        userActionList.add(new ChangeUILanguageAndFormattingAction(
            uiContext,
            configs,
            (languageKey) -> {
                // The locale is updated first, and then the language and formatting choice is
                // saved on the user through the app frame view config.
                UILocaleManager.getInstance().updateBy(languageKey);
                uiContext.getAppFrameViewConfig().saveUILanguageAndFormattingOnUser();
            }));
    }

    private AddFavoriteAction createAddFavoriteAction(InternalNavigationPoint navigationPoint) {
        Symbol instanceSymbol;
        String name;

        // get name & symbol from the current explorer node or from the section
        Section currentSection = container.getSectionManager().getCurrentSection();
        // In an explorer section the favorite is named after the current explorer node, or "Dummy"
        // when there is none. It takes the node's symbol when the node owns one, and otherwise the
        // section's symbol.
        if (currentSection instanceof DefaultExplorerDetailSection) {
            Object explorerDataNode =
                ((DefaultExplorerDetailSection) currentSection)
                    .getExplorer()
                    .getCurrentExplorerNode();

            name = explorerDataNode != null ? explorerDataNode.toString() : "Dummy";
            if (explorerDataNode instanceof SymbolOwner) {
                instanceSymbol = ((SymbolOwner) explorerDataNode).getSymbol();
            } else {
                instanceSymbol = currentSection.getSymbol();
            }
        } else {
            // The current section must be non-null, since it is dereferenced in this branch as
            // well as in the other one.
            name = DisplayDataFormatContextManager.toDisplayString(currentSection.getSectionName());
            instanceSymbol = currentSection.getSymbol();
        }

        return new AddFavoriteAction(container.getUIContext(), navigationPoint, name, instanceSymbol);
    }

    private RemoveFavoriteAction createRemoveFavoriteAction(InternalNavigationPoint navigationPoint) {
        return new RemoveFavoriteAction(container.getUIContext(), navigationPoint);
    }

    private void addReportActions(UserActionList userActionList) {
        // The report submenu and its four entries exist only with an FI basis license.
        if (getAccessBridge().getLicense().isFIBasis()) {
            UserActionList reportActionList =
                new UserActionList(UIText.DE("Berichte"));
            userActionList.addChildren(reportActionList);

            reportActionList.add(new SummaToolsMenuUserActions.AccountAssignmentUserAction(container.getUIContext()));

            reportActionList.add(new SummaToolsMenuUserActions.CounterBookingRulesUserAction(container.getUIContext()));

            reportActionList.add(new SummaToolsMenuUserActions.BusinessEventReportUserAction(container.getUIContext()));

            // The standard report entry is bound to a new balance list report container and to the
            // container's app frame view config.
            reportActionList
                .add(new SummaToolsMenuUserActions.StandardReportUserAction(container.getUIContext(), UIText.DE("Summen- und Saldenliste"), new BalanceListReportContainer(), container.getAppFrameViewConfig()));
        }
    }

    /**
     * Returns null without a section manager, when the current section has no navigation
     * controller or when its current point is no internal one. The current section itself must be
     * non-null.
     */
    private InternalNavigationPoint getCurrentNavigationPoint() {
        if (container.getSectionManager() != null) {
            NavigationController navigationController =
                container.getSectionManager().getCurrentSection().getNavigationController();
            if (navigationController != null
                && navigationController.getCurrentNavigationPoint() instanceof InternalNavigationPoint) {
                return (InternalNavigationPoint) navigationController.getCurrentNavigationPoint();
            }
        }

        return null;
    }

    private boolean isExternalAuthenticationUser(UserTreeDataNode user) {
        try {
            // Asks the user servlet whether this user's object ID belongs to an external
            // authentication user; a server failure is shown to the user and treated as false.
            return ((UserServlet) ServletAccess.get(UserServlet.class))
                .readIsExternalAuthenticationUser(user.getObjectID());
        } catch (ServerAccessException e1) {
            ServerAccessUIUtil.showErrorMessage(container.getUIContext(), e1);
        }
        return false;
    }

    /**
     * Prefills an input dialog from the clipboard, then loads and navigates to the navigation
     * point for the URL the user entered.
     */
    private class GoToUrlAction extends ClientUserAction {

        private GoToUrlAction() {
            super(container.getUIContext(), UIText.DE("Gehe zu URL"));
        }

        /**
         * @see com.calnolio.sarah.client.useraction.ClientUserAction#doExecute(java.awt.event.ActionEvent)
         */
        @Override
        @SneakyThrows
        protected void doExecute(ActionEvent e) {
            String url;

            String currentUrl = StringClipboardContent.stringFromClipboard();
            // Clipboard text that is not a valid reference is replaced with an empty internal URI
            // ending in "?oid=", which serves as a template to complete.
            try {
                currentUrl = InternalURL.filterReference(
                    currentUrl,
                    InternalURL.ALL_PROTOCOLS);
            } catch (MalformedURLException mue) {
                // invalid input gets overwritten by default
                currentUrl =
                    InternalURL.createEmptyLnfcUri().toString() + "?oid=";
            }

            LNOneInputDialogCreator.Result result =
                LNOneInputDialogCreator.showDialog(
                    getUIContext(),
                    UIText.DE("Gehe zu"),
                    UIText.DE("Bitte geben Sie die URL ein:"),
                    Text.safeValueOf(currentUrl),
                    -1,
                    -1);

            // url is null when the dialog was canceled; a non-canceled result without a string
            // shows an error instead of navigating.
            url = !result.wasDialogCanceled() ? result.getString() : null;

            if (!result.wasDialogCanceled()) {
                if (url == null) {
                    LNOptionPane.showErrorMessage(
                        container.getUIContext().getUiContainer(),
                        UIText.DE("Gehe zu"),
                        UIText.DE("Bitte geben Sie eine URL an!"));
                } else {

                    NavigationPoint navigationPoint =
                        getAccessBridge().loadNavigationPoint(getUIContext(), url);
                    getUIContext().navigateTo(navigationPoint);
                }
            }
        }

    }

    /**
     * Works like GoToUrlAction, but resolves the entered URI through MiscServlet, and turns server
     * failures into an invalid-URI message.
     */
    private class GoToUriAction extends ClientUserAction {

        private GoToUriAction() {
            super(container.getUIContext(), UIText.DE("Gehe zu URI"));
        }

        /**
         * @see com.calnolio.sarah.client.useraction.ClientUserAction#doExecute(java.awt.event.ActionEvent)
         */
        @Override
        @SneakyThrows
        protected void doExecute(ActionEvent e) {
            String currentUri = StringClipboardContent.stringFromClipboard();
            try {
                currentUri = InternalURL.filterReference(currentUri, InternalURL.ALL_PROTOCOLS);
            } catch (MalformedURLException mue) {
                // The fallback template for invalid clipboard text ends in "?uri=", not "?oid=".
                currentUri =
                    InternalURL.createEmptyLnfcUri().toString() + "?uri=";
            }

            LNOneInputDialogCreator.Result result =
                LNOneInputDialogCreator.showDialog(
                    getUIContext(),
                    UIText.DE("Gehe zu"),
                    UIText.DE("Bitte geben Sie die URI ein:"),
                    Text.safeValueOf(currentUri),
                    -1,
                    -1);

            String uri = !result.wasDialogCanceled() ? result.getString() : null;

            if (!result.wasDialogCanceled()) {
                if (uri == null) {
                    LNOptionPane.showErrorMessage(
                        container.getUIContext().getUiContainer(),
                        UIText.DE("Gehe zu"),
                        UIText.DE("Bitte geben Sie eine URI an!"));
                    // Returns early, so no server call is made without a URI.
                    return;
                }
                try {
                    InternalNavigationPoint navigationPoint =
                        ((MiscServlet) ServletAccess.get(MiscServlet.class))
                            .readInternalURINavigationPoint(uri);
                    getUIContext().navigateTo(navigationPoint);
                } catch (ServerAccessException e1) {
                    // Every ServerAccessException, whatever its cause, is reported to the user as
                    // an invalid URI.
                    LNOptionPane.showErrorMessage(
                        container.getUIContext().getUiContainer(),
                        UIText.DE("Gehe zu"),
                        UIText.DE("Bitte geben Sie eine gültige URI an!"));
                }

            }

        }

    }

    /**
     * Adds the current navigation point as a favorite that carries the given title and symbol,
     * keyed by the point's external URL for the current model key.
     */
    private static class AddFavoriteAction extends ClientUserAction {
        private final InternalNavigationPoint navigationPoint;
        private final String title;
        private final Symbol symbol;

        private AddFavoriteAction(UIContext context, @Nullable InternalNavigationPoint navigationPoint, String title, @NotNull Symbol symbol) {
            super(context, UIText.DE("Als Schnellzugriff hinzufügen"));

            this.navigationPoint = navigationPoint;
            this.title = title;
            this.symbol = symbol;

            // Visibility is decided once, in the constructor: the action is visible only for a
            // non-null point that is not yet a favorite. Because the menu is rebuilt on each
            // request, this reflects the state at build time.
            if (navigationPoint != null) {
                setVisible(!UIController.getInstance().getUserViewConfig()
                    .getFavoriteConfig().hasFavoriteKey(
                        navigationPoint.createExternalURL(
                            SarahModelClientConfig.getInstance().getModelKey() )));
            } else {
                setVisible(false);
            }
        }

        @Override
        protected void doExecute(ActionEvent e) {
            UserViewConfig userViewConfig = UIController.getInstance().getUserViewConfig();
            FavoriteConfig favoriteConfig = userViewConfig.getFavoriteConfig();
            ModelKey modelKey = SarahModelClientConfig.getInstance().getModelKey();
            // navigationPoint must be non-null here; the constructor hides the action when it is
            // null.
            String url = navigationPoint.createExternalURL(modelKey);

            // addFavorite returns a config that is set back on the user view config before
            // storing, so the stored config contains the new favorite.
            userViewConfig.setFavoriteConfig(favoriteConfig.addFavorite((new UrlFavorite(title, symbol, url))));
            UIController.getInstance().storeUserViewConfig();
        }
    }

    /**
     * Removes the favorite whose key is the current point's external URL; the key is computed
     * once, when the menu is built.
     */
    private static class RemoveFavoriteAction extends ClientUserAction {
        private final String favoriteKey;

        private RemoveFavoriteAction(UIContext context, @Nullable InternalNavigationPoint navigationPoint) {
            super(context, UIText.DE("Schnellzugriff löschen"));

            if (navigationPoint != null) {
                FavoriteConfig favoriteConfig = UIController.getInstance().getUserViewConfig().getFavoriteConfig();
                ModelKey modelKey = SarahModelClientConfig.getInstance().getModelKey();
                favoriteKey = navigationPoint.createExternalURL(modelKey);
                setVisible(favoriteConfig.hasFavoriteKey(favoriteKey));
            } else {
                // Without a point the key is empty and the action is hidden, so doExecute is not
                // expected to run with it.
                favoriteKey = "";
                setVisible(false);
            }
        }

        @Override
        protected void doExecute(ActionEvent e) {
            UserViewConfig userViewConfig = UIController.getInstance().getUserViewConfig();
            FavoriteConfig favoriteConfig = userViewConfig.getFavoriteConfig();

            // The favorite is looked up by its key, the config returned by removeFavorite is set
            // back, and the config is stored afterwards.
            userViewConfig.setFavoriteConfig(favoriteConfig.removeFavorite(favoriteConfig.getFavoriteByKey(favoriteKey), true));
            UIController.getInstance().storeUserViewConfig();
        }
    }

    private static SarahAccessBridge getAccessBridge() {
        // Looks up the bridge singleton inside AccessController.doPrivileged, so the lookup runs
        // with this code's own permissions.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
