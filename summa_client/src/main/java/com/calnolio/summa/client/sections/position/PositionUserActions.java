/*
 * Client-side user actions for the position section: creating folders, positions, accounts,
 * calculated positions and separator lines, showing properties dialogs, setting child dimensions,
 * bulk-editing symbols and row formats, showing an account's split-up, merging accounts, pasting
 * references and choosing how retained-earnings positions are shown. Most creation and properties
 * actions open a modal detail panel dialog built through DetailPanelDialogCreator's ConfigBuilder.
 * The others call PositionServlet, PropertiesPanelServlet or FinancialPositionPopupServlet through
 * ServletAccess and report a ServerAccessException with ServerAccessUIUtil or LNOptionPane.
 * Actions derived from CreateAndSelectUserAction hold an optional CreateAndSelectCallback, which
 * must be set before execution because it is read while the action runs. NewAccountUserAction
 * carries color, account type and debit/credit type from one dialog run to the next and writes
 * them to ClarkUserViewConfig after a successful creation.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.DefaultDetailPanelController;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.MergeDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.NodePropertiesDialogController;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.misc.splitup.AccountValueSplitUpDialogCreator;
import com.calnolio.summa.client.sections.accountview.AccountViewDetailPanelController;
import com.calnolio.summa.client.sections.position.columns.PositionMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.properties.FolderPropertiesDPSection;
import com.calnolio.summa.client.sections.position.properties.MultiplePositionsPropertiesDialogCreator;
import com.calnolio.summa.client.sections.position.properties.PositionPropertiesDPSection;
import com.calnolio.summa.client.sections.position.properties.calculated.CalculatedPositionPropertiesDPSection;
import com.calnolio.summa.client.sections.position.properties.reference.ReferencePositionPropertiesDPSection;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.EmptyClarkAppFrameViewConfig;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.CalculatedPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Holder for the nested action types, the callback interface and one static helper; it declares no
 * instance state of its own.
 */
public final class PositionUserActions {

    /**
     * Opens a modal dialog for creating a folder below parentView, using the folder detail panel
     * controller for new folders.
     */
    static final class NewFolderUserAction extends ClientUserAction {

        private AppFrameViewConfig viewConfig;
        private IdentifiableView parentView;

        NewFolderUserAction(UIContext uiContext, AppFrameViewConfig viewConfig, IdentifiableView parentView) {
            super(uiContext, CreatableWorkspaceElement.FOLDER.getNameData(), CreatableWorkspaceElement.FOLDER.getSymbol());
            this.viewConfig = viewConfig;
            this.parentView = parentView;
        }

        @Override
        protected void doExecute(ActionEvent event) {
            // The dialog opens in edit mode and is marked as being for a new object, Cancel
            // discards the entered changes, Enter triggers the OK button, and the size only comes
            // from packing the content.
            DetailPanelDialogCreator.showDialog(null, new DetailPanelDialogCreator.Config.ConfigBuilder(
                    getUIContext().getUiContainer().getXWindow(), getUIContext(), this.viewConfig,
                    new FolderPropertiesDPSection.NewFolderDetailPanelController(true), parentView, UIText.DE("Neuer Ordner"))
                    .modal(true).enterEditModeOnStart(true).abortChangesOnCancel(true).isForNewObject(true)
                    .detailPanelDialogCapableProperty(DetailPanelDialogCreator.Config.CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE)
                    .buildConfig(), getUIContext(), DetailPanelDialogCreator.DialogSizeConfig.onlyPack()
            );
        }
    }

    /**
     * An action that supports the creation of new childs and immediate selection of the newly created
     * {@link com.calnolio.identifiable.shared.datamodel.IdentifiableView}.
     */
    abstract static class CreateAndSelectUserAction extends ClientUserAction {

        /**
         * Transient, so the callback is not kept when the action is serialized; null means nobody
         * is told about the created child.
         */
        private transient CreateAndSelectCallback callback;

        /**
         * Instantiates the action with the specified configuration parameters.
         *
         * @param uiContext the UI-context the action is to be used in
         * @param text      the text of the action
         * @param symbol    the symbol to be associated with this action
         */
        CreateAndSelectUserAction(UIContext uiContext, @NotNull Data text, @NotNull Symbol symbol) {
            super(uiContext, text, symbol);
        }

        /**
         * Sets a {@link CreateAndSelectCallback}. The callback will be called after this action has
         * created a new child.
         *
         * @param callback the callback to be notified or {@code null}
         */
        public void setCreateAndSelectCallback(CreateAndSelectCallback callback) {
            // Must be called before the action executes: subclasses read the callback during
            // doExecute or in the background task, so a later call has no effect on a run already
            // started.
            this.callback = callback;
        }

        /**
         * Returns the optional {@link CreateAndSelectCallback}.
         *
         * @return the callback to be notified after creating a new child or {@code null}
         */
        CreateAndSelectCallback getCreateAndSelectCallback() {
            // Package-private so that only the subclasses in this package read it, each time they
            // pass it to a controller or invoke it.
            return this.callback;
        }

    }

    /**
     * A user action for creating a new position. During execution, a dialog is opened in which the user
     * specifies the new position.
     *
     */
    public static final class NewPositionUserAction extends CreateAndSelectUserAction {

        /**
         * Read once per execution, so the dialog always starts from the view config and parent
         * given at construction.
         */
        private final AppFrameViewConfig viewConfig;
        private final IdentifiableView parentView;

        public NewPositionUserAction(UIContext uiContext, AppFrameViewConfig viewConfig, @NotNull Data text, IdentifiableView parentView) {
            super(uiContext, text, CreatableWorkspaceElement.POSITION.getSymbol());
            this.viewConfig = viewConfig;
            this.parentView = parentView;
        }

        @Override
        protected void doExecute(ActionEvent event) {
            // The callback is read now and handed to the new-position controller, which is then
            // responsible for reporting the created element.
            DetailPanelDialogCreator.showDialog(null, new DetailPanelDialogCreator.Config.ConfigBuilder(
                    this.getUIContext().getXWindow(), this.getUIContext(), this.viewConfig,
                    new PositionPropertiesDPSection.NewPositionDetailPanelController(true, getCreateAndSelectCallback()),
                    parentView, UIText.DE("Element anlegen"))
                    .modal(true).enterEditModeOnStart(true).abortChangesOnCancel(true).isForNewObject(true)
                    .detailPanelDialogCapableProperty(DetailPanelDialogCreator.Config.CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE)
                    .buildConfig(), getUIContext(),
                    (Function<DetailPanelContext, UIText>) PositionUserActions::getNameRequiredText
            );
        }
    }

    /**
     * A user action for starting the creation of a new account. During execution, a creator dialog will be opened
     * that lets the user customize the account before it is created.
     *
     */
    public static final class NewAccountUserAction extends CreateAndSelectUserAction {

        private final PositionTreeDataNode parentNode;
        private final NewAccountInfo info;
        private final ClarkAppFrameViewConfig viewConfig;
        /**
         * Mutable state kept across dialog runs of this action: initFromSettings fills it, and
         * every dialog that is not canceled overwrites it, so reopening the dialog shows the last
         * entered values.
         */
        private Byte color;
        private AccountType accountType;
        /**
         * True only when the constructor took type and debit/credit type from the NewAccountInfo
         * instead of from the user's last-used settings.
         */
        private boolean inheritsInfos;
        private DebitCreditType debitCreditType;

        public NewAccountUserAction(UIContext uiContext, PositionTreeDataNode parentNode, NewAccountInfo info,
                                    ClarkAppFrameViewConfig viewConfig) {
            super(uiContext, CreatableWorkspaceElement.ACCOUNT.getNameData(), CreatableWorkspaceElement.ACCOUNT.getSymbol());
            // parentNode and info are assigned before initFromSettings runs, because that method
            // reads both.
            this.parentNode = parentNode;
            this.info = info;
            this.viewConfig = viewConfig;
            initFromSettings();
            // Replaces the generic account symbol passed to super with the symbol supplied by the
            // NewAccountInfo.
            this.setSymbol(info.getSymbol());
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // The first run starts without preset attribute values; later runs started from done()
            // pass in the values the user entered previously.
            this.createAccountWithDialog(Collections.emptyMap());
        }

        /**
         * Shows a creator dialog allowing to customize the to-be-created account and creates the account with the
         * user-specified parameters, if the dialog was not canceled.
         *
         * @param defaultAttributeValues default values of dynamic attributes
         */
        private void createAccountWithDialog(Map<String, Object> defaultAttributeValues) {
            GeneralLedgerCarriedForwardAccountContainer defaultGeneralLedgerCarriedForwardContainer;
            // The dialog is prefilled from the fields (last-used or inherited values) and from the
            // NewAccountInfo.
            CustomAccountDialog.CustomAccountResult res = CustomAccountDialog.showDialog(
                    getUIContext(), this.accountType, info.isAccountTypeChooserUsable(),
                    this.color, parentNode, this.debitCreditType, info.getGeneralLedgerCarriedForwardAccountContainer(),
                    defaultAttributeValues
            );

            // On cancel nothing is stored, so the fields keep the values from before this run.
            if (res.wasDialogCanceled()) {
                return;
            }

            //save user data for next fill
            this.accountType = res.getAccountType();
            // A carried-forward container from the dialog is used only when the NewAccountInfo
            // itself has one; otherwise null is passed to the server whatever the dialog returned.
            defaultGeneralLedgerCarriedForwardContainer = info.getGeneralLedgerCarriedForwardAccountContainer() == null ?
                    null : res.getCarriedForwardContainer();
            defaultAttributeValues = res.getAttributeValues();

            // Final locals are needed so the anonymous SwingWorker below can capture the values
            // entered in this run.
            final Map<String, Object> attributeValues = defaultAttributeValues;
            final Name newName = res.getNewName();
            final DebitCreditType isDebitValueHolder = res.getDebitCreditType();
            // Color and debit/credit type are stored on the action right away, so a retry after a
            // failed creation reopens the dialog with them.
            this.color= res.getColorType();
            this.debitCreditType = res.getDebitCreditType();
            final GeneralLedgerCarriedForwardAccountContainer defaultGeneralLedgerCarriedForwardContainer1 = defaultGeneralLedgerCarriedForwardContainer;

            // The server call and the wait for the account run off the event dispatch thread;
            // done() then runs on that thread and either saves the settings or reopens the dialog.
            new SwingWorker<Boolean, Void>() {

                @Override
                protected Boolean doInBackground() {
                    // A one-element array, because the listener is created before the account
                    // exists and must still see the value assigned to it later.
                    IdentifiableView[] createdAccount = new IdentifiableView[1];
                    // Released once by the listener as soon as the new account can be found in
                    // AccountManager.
                    CountDownLatch latch = new CountDownLatch(1);

                    AccountManager.ListenerAdapter latchAwaiter = new AccountManager.ListenerAdapter() {

                        @Override
                        public void accountStructureChanged(final long[] modelOIDs) {
                            // Only reacts to changes of the parent's position model, and counts
                            // down only after createdAccount[0] has been set and AccountManager
                            // already returns that account; it then unregisters itself.
                            if (Arrays.stream(modelOIDs)
                                    .anyMatch(positionModelOID -> positionModelOID == parentNode.getPositionModelOID())) {
                                if (createdAccount[0] != null) {
                                    if (AccountManager.getInstance().getAccount(createdAccount[0].getObjectID()) != null) {
                                        AccountManager.getInstance().removeListener(parentNode.getPositionModelOID(), this);
                                        latch.countDown();
                                    }
                                }
                            }
                        }
                    };

                    // add listener to AccountManager to be notified when the added account appears in the AccountManager
                    AccountManager.getInstance().addListener(parentNode.getPositionModelOID(), latchAwaiter);
                    // The listener is registered before this call so that a structure change
                    // arriving immediately after the server has created the account is not missed.
                    // createAccount2 yields null when creation failed or was declined.
                    createdAccount[0] = createAccount2(newName, color, accountType, attributeValues, false, isDebitValueHolder,
                            info.isAccountTypeChooserUsable(), defaultGeneralLedgerCarriedForwardContainer1);
                    // now that we have the created account, we wait until it appears in the AccountManager
                    // so that we can be sure that we can select it

                    if (createdAccount[0] != null && getCreateAndSelectCallback() != null) {
                        try {
                            boolean accountContained = AccountManager.getInstance().getAccount(createdAccount[0].getObjectID()) != null;

                            // If AccountManager already holds the account there is nothing to wait
                            // for. Otherwise the wait ends when the latch is released or after 5
                            // seconds, whichever comes first, and execution continues in both
                            // cases.
                            if (!accountContained) {
                                // set timeout to prevent the call from blocking indefinitely
                                latch.await(5, TimeUnit.SECONDS);
                            }
                        } catch (InterruptedException e) {
                            // Interruption is rethrown unchecked; get() in done() then throws an
                            // ExecutionException, which shows an error and reopens the dialog.
                            throw new IllegalStateException(e);
                        }
                    }

                    // Removed again unconditionally, because the listener only removes itself in
                    // the case where it saw the account; this covers no callback, a timeout and
                    // failed creation.
                    AccountManager.getInstance().removeListener(parentNode.getPositionModelOID(), latchAwaiter);
                    boolean created = createdAccount[0] != null;

                    if (created) {
                        // show not booked accounts if the user has the permission and the view config is not empty
                        boolean isClarkAppFrameViewConfig = viewConfig instanceof EmptyClarkAppFrameViewConfig;

                        if (!isClarkAppFrameViewConfig
                                && com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS)) {
                            // Posted to the event dispatch thread because doInBackground runs on a
                            // worker thread; it only runs when the user holds the permission to
                            // view accounts without bookings.
                            SwingUtilities.invokeLater(() -> viewConfig.setAccountShowType((byte) 1));
                        }

                        if (!isClarkAppFrameViewConfig) {
                            SwingUtilities.invokeLater(() -> {
                                // show positions and accounts, keep the remaining hide settings
                                HideElementsConfiguration hideElementsConfiguration = viewConfig.getHideElementsConfiguration();
                                // The first two flags are set to false and the remaining eight are
                                // copied from the current configuration unchanged.
                                viewConfig.setHideElementsConfiguration(new HideElementsConfiguration(
                                        false, false, hideElementsConfiguration.isHideCalculationSums(),
                                        hideElementsConfiguration.isHideFormulas(),
                                        hideElementsConfiguration.isHideCalculationSpecials(),
                                        hideElementsConfiguration.isHideOrganisationElements(),
                                        hideElementsConfiguration.isHideConsolidationSums(),
                                        hideElementsConfiguration.isHideValuationLevels(),
                                        hideElementsConfiguration.isHideLegalEntityPartners(),
                                        hideElementsConfiguration.isHideTransactionTypes()));
                            });
                        }

                        CreateAndSelectCallback callback = getCreateAndSelectCallback();

                        if (callback != null) {
                            // The callback runs on the event dispatch thread after the view
                            // changes queued above, since invokeLater keeps submission order.
                            SwingUtilities.invokeLater(() -> callback.accountOrPositionOrCalculatedPositionCreated(createdAccount[0]));
                        }
                    }

                    // might be null for example if an account name already exists => no account was created
                    CreateAndSelectCallback callback = getCreateAndSelectCallback();

                    // Without a created account the callback is still invoked, with null, so
                    // callback implementations receive null when creation failed or was declined.
                    if (!created && callback != null) {
                        SwingUtilities.invokeLater(() -> callback.accountOrPositionOrCalculatedPositionCreated(createdAccount[0]));
                    }

                    // The boolean is what get() returns in done().
                    return created;
                }

                @Override
                protected void done() {
                    try {
                        // true saves the settings; false means the server call failed or a
                        // duplicate name was declined, and the dialog is shown again with the
                        // attribute values entered this time, so the loop ends only on success or
                        // cancel.
                        Boolean success = get();

                        if (success) {
                            saveLastUsedAccountSettings();
                        } else {
                            createAccountWithDialog(attributeValues);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        // Any exception from the background task is reported the same way and also
                        // reopens the dialog with the previous attribute values.
                        LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Konto erstellen"),
                                UIText.DE("Das Konto konnte nicht angelegt werden."));
                        createAccountWithDialog(attributeValues);
                    }
                }

            }.execute();
        }

        /**
         * Color is always stored. Type and debit/credit type are skipped only when the info
         * inherits them and this action did take them over, so inherited values never overwrite
         * the user's last-used choices; for example, info inheriting with inheritsInfos true
         * stores only the color.
         */
        private void saveLastUsedAccountSettings() {
            // save the values as last used
            ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).setLastUsedAccountColor(this.color);

            if (!this.info.areAccountInfosInherited() || !this.inheritsInfos) {
                ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).setLastUsedAccountAccountType(this.accountType);
                ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).setLastUsedAccountDebitCreditType(this.debitCreditType);
            }
        }

        private void initFromSettings() {
            // Inherited information wins over the user's last-used settings; the color is taken
            // from the settings in both cases.
            if (info.areAccountInfosInherited()) {
                // use inherited information if possible and remember that we actually did so
                debitCreditType = info.getDebitCreditType();
                accountType = info.getAccountType();
                inheritsInfos = true;
            } else {
                loadLastUsedTypes();
            }

            loadLastUsedColor();
        }

        private void loadLastUsedColor() {
            Byte lastUsedColor = ((ClarkUserViewConfig) UIController.getInstance()
                    .getUserViewConfig()).getLastUsedAccountColor();

            // Falls back to color 1 when no last-used color is stored.
            if (lastUsedColor == null) {
                lastUsedColor = (byte) 1;
            }

            this.color = lastUsedColor;
        }

        private void loadLastUsedTypes() {
            AccountType lastUsedType = ((ClarkUserViewConfig) UIController.getInstance()
                    .getUserViewConfig()).getLastUsedAccountAccountType();
            long positionModelOID = parentNode.getPositionModelOID();
            // Both lookups depend on the parent's position model, and they decide whether the
            // stored type may be reused.
            boolean generalLedgerPositionModel = StatisticsUtil.isGeneralLedgerButNotStatisticBook(positionModelOID);
            PositionModelType positionModelType = StatisticsUtil.getPositionModelType(positionModelOID);
            // Only checked when assertions are enabled; otherwise a null type is passed on to
            // isValidForPositionModel.
            assert positionModelType != null;

            // A missing or unsuitable stored type is replaced by a currency account type, created
            // with 2 when the info has no carried-forward container and with 1 when it has one.
            if (lastUsedType == null || !lastUsedType.isValidForPositionModel(positionModelType, generalLedgerPositionModel)) {
                lastUsedType = DefaultAccountType.createCurrencyAccountType(info.getGeneralLedgerCarriedForwardAccountContainer() == null ?
                        (byte) 2 : (byte) 1);
            }

            DebitCreditType lastUsedDebitCreditType = ((ClarkUserViewConfig) UIController.getInstance()
                    .getUserViewConfig()).getLastUsedAccountDebitCreditType();

            // Without a stored debit/credit type the value from the NewAccountInfo is used, which
            // may itself be null.
            if (lastUsedDebitCreditType == null) {
                lastUsedDebitCreditType = info.getDebitCreditType();
            }

            this.debitCreditType = lastUsedDebitCreditType;
            this.accountType = lastUsedType;
        }

        /**
         * Returns null when the user declines creating an account with a duplicate name. Any other
         * ServerAccessException is shown to the user and also yields null.
         */
        private IdentifiableView createAccount2(final Name name, final Byte color, final AccountType accountType,
                final Map<String, Object> attributeValues, final boolean allowCreateBeforeAccountNameIsUnique,
                final DebitCreditType debitCreditType, final boolean isAccountTypeChooserUsable,
                final GeneralLedgerCarriedForwardAccountContainer container) {
            // Stays null on any ServerAccessException unless the retry below succeeds.
            IdentifiableView instance = null;

            try {
                final PositionServlet positionServlet = ServletAccess.get(PositionServlet.class);
                instance = positionServlet.createAccount(accountType, this.parentNode.getObjectID(),
                        ParentPositionChangeProperties.getAllTrue(), allowCreateBeforeAccountNameIsUnique, name,
                        color, attributeValues, isAccountTypeChooserUsable, debitCreditType, container);
            } catch (ServerAccessException e) {
                // For the "NameAlreadyInUse" error code the user is asked with the server's
                // message; on yes the method calls itself with
                // allowCreateBeforeAccountNameIsUnique set to true, on no it returns null, which
                // makes done() reopen the dialog.
                if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                    // ask the user and, if confirmed, create the account again with the allowCreate parameter set to true
                    final boolean created = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(),
                            UIText.DE("Konto erstellen"), LNException.getMessageDataFrom(e));

                    if (created) {
                        instance = createAccount2(name, color, accountType, attributeValues, true,
                                debitCreditType, isAccountTypeChooserUsable, container);
                    }
                } else {
                    // All other server errors are shown to the user and also lead to a null
                    // result.
                    LNOptionPane.showErrorMessage(getUIContext().getUiContainer(), UIText.DE("Konto erstellen"),
                            LNException.getMessageDataFrom(e));
                }
            }

            return instance;
        }

    }

    /**
     * A user action for starting the creation of a new calculated position. During execution, a creator dialog will be opened
     * that lets the user customize the calculated position before it is created.
     *
     */
    public static final class NewCalculatedPositionUserAction extends CreateAndSelectUserAction {

        private final AppFrameViewConfig viewConfig;
        private final IdentifiableView parentView;
        /**
         * Passed to the new-position controller for calculated positions, together with the
         * callback read at execution time.
         */
        private final CalculationDelegateContainer calculationDelegate;

        NewCalculatedPositionUserAction(UIContext uiContext, AppFrameViewConfig viewConfig, IdentifiableView parentView, @NotNull Data text,
                CalculationDelegateContainer calculationDelegate, @NotNull Symbol symbol) {
            super(uiContext, text, symbol);
            this.viewConfig = viewConfig;
            this.parentView = parentView;
            this.calculationDelegate = calculationDelegate;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // Same dialog setup as for the other create actions: modal, edit mode from the start,
            // marked as new, Cancel discards changes, Enter triggers OK.
            final DetailPanelDialogCreator.Config config = new DetailPanelDialogCreator.Config.ConfigBuilder(
                    getUIContext().getUiContainer().getXWindow(), this.getUIContext(), this.viewConfig,
                    new CalculatedPositionPropertiesDPSection.NewPositionDetailPanelController(
                    this.calculationDelegate, getCreateAndSelectCallback()),
                    this.parentView, UIText.DE("Element anlegen")).modal(true).enterEditModeOnStart(true).abortChangesOnCancel(true)
                    .isForNewObject(true)
                    .detailPanelDialogCapableProperty(DetailPanelDialogCreator.Config.CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE)
                    .buildConfig();

            DetailPanelDialogCreator.showDialog(null, config, getUIContext(), DetailPanelDialogCreator.DialogSizeConfig.onlyPack());
        }

    }

    /**
     * A user action for displaying the properties of a position.
     *
     */
    public static final class PositionPropertiesUserAction extends ClientUserAction {

        private final PositionTreeDataNode node;
        private final AppFrameViewConfig viewConfig;
        private final boolean enterEditMode;

        PositionPropertiesUserAction(UIContext uiContext, PositionTreeDataNode node, AppFrameViewConfig viewConfig, boolean enterEditMode) {
            super(uiContext, UIText.DE("Eigenschaften"));
            // Bound to the properties keystroke, the same one used by the account and
            // multi-position properties actions.
            this.setAccelerator(LNKeyStroke.PROPERTIES);
            this.node = node;
            this.viewConfig = viewConfig;
            this.enterEditMode = enterEditMode;
        }

        @Override
        protected void doExecute(ActionEvent event) {
            showPositionPropertiesDialog(getUIContext(), node, viewConfig, enterEditMode);
        }

        /**
         * Picks the detail panel section class and the dialog title from the node's element kind,
         * checks access first for calculated and reference nodes, and returns without a dialog
         * when a check fails.
         */
        public static void showPositionPropertiesDialog(@NotNull UIContext uiContext, @NotNull PositionTreeDataNode node, @NotNull AppFrameViewConfig viewConfig,
                boolean enterEditMode) {
            NodePropertiesDialogController controller;
            UIText uiText;

            // Only the formula, sum and time line kinds are handled; any other calculated kind
            // throws IllegalArgumentException before the permission check.
            if (CreatableWorkspaceElement.isCalculated(node.getCreatableWorkspaceElement())) {
                controller = new NodePropertiesDialogController(CalculatedPositionPropertiesDPSection.class, enterEditMode);
                // The cast goes through Object because PositionTreeDataNode and
                // CalculatedPositionTreeDataNode are not directly castable into each other here.
                final CreatableWorkspaceElement type = ((CalculatedPositionTreeDataNode) (Object) node).getCreatableWorkspaceElement();

                if (type.equals(CreatableWorkspaceElement.FORMULA)) {
                    uiText = UIText.DE("Eigenschaften der Formel");
                } else if (type.equals(CreatableWorkspaceElement.SUM)) {
                    uiText = UIText.DE("Eigenschaften der Summenzeile");
                } else if (type.equals(CreatableWorkspaceElement.TIME_LINE)) {
                    uiText = UIText.DE("Eigenschaften der Zeitreihe");
                } else {
                    throw new IllegalArgumentException("Unknown type: " + type);
                }

                // check for read permissions of formula
                try {
                    // The delegate container is read from the server only to check read
                    // permissions; without them an error naming the node is shown and no dialog
                    // opens.
                    final PropertiesPanelServlet propertiesPanelServlet = ServletAccess.get(PropertiesPanelServlet.class);
                    CalculationDelegateContainer container = propertiesPanelServlet.readCalculationDelegateContainer(node.getObjectID());

                    if (!container.hasReadPermissions()) {
                        LNOptionPane.showErrorMessage(uiContext.getXWindow(), uiText,
                                UIText.textDE("Die Eigenschaften der Formel '%1' können nicht angezeigt werden, da Ihnen die Berechtigung für mindestens einen " +
                                        "Arbeitsbereich fehlt!").param("%1", node.getNameData()).build());
                        return;
                    }
                } catch (ServerAccessException ex) {
                    // A failed server read is reported and also stops before the dialog is shown.
                    ServerAccessUIUtil.showErrorMessage(uiContext, ex);
                    return;
                }
            } else if (CreatableWorkspaceElement.isReference(node.getCreatableWorkspaceElement())) {
                // check permissions for section of reference
                final long sectionOid = ((ReferencePositionTreeDataNode) node).getContainer().getReferencePositionModelOID();

                if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(sectionOid))) {
                    LNOptionPane.showErrorMessage(uiContext.getXWindow(), UIText.DE("Eigenschaften der Referenz"),
                            UIText.textDE("Die Eigenschaften der Referenz '%1' können nicht angezeigt werden, da Ihnen die Berechtigung für den entsprechenden Arbeitsbereich " +
                                    "fehlt!").param("%1", node.getNameData()).build());
                    return;
                }

                controller = new NodePropertiesDialogController(ReferencePositionPropertiesDPSection.class, enterEditMode);
                uiText = UIText.DE("Eigenschaften der Referenz");
            } else if (node.getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.SEPARATOR_LINE)) {
                controller = new NodePropertiesDialogController(EmptyPositionDPSection.class, enterEditMode);
                uiText = UIText.DE("Eigenschaften der Trennzeile");
            } else {
                // Default for every other kind; a folder replaces both the controller and the
                // title right after.
                controller = new NodePropertiesDialogController(PositionPropertiesDPSection.class, enterEditMode);
                uiText = UIText.DE("Eigenschaften der Position");

                if (node.getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.FOLDER)) {
                    controller = new NodePropertiesDialogController(FolderPropertiesDPSection.class, enterEditMode);
                    uiText = UIText.DE("Eigenschaften des Ordners");
                }
            }

            // The dialog receives the result of createCopy instead of the caller's view config,
            // while the account properties dialog below receives the caller's config directly.
            DetailPanelDialogCreator.showDialog(null, new DetailPanelDialogCreator.Config.ConfigBuilder(
                    uiContext.getUiContainer().getXWindow(), uiContext, (AppFrameViewConfig) viewConfig.createCopy(), controller, node,
                    uiText)
                    .modal(true).enterEditModeOnStart(enterEditMode).abortChangesOnCancel(true)
                    .detailPanelDialogCapableProperty(DetailPanelDialogCreator.Config.CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE)
                    .buildConfig(), uiContext,
                    DetailPanelDialogCreator.DialogSizeConfig.onlyPack()
            );
        }
    }

    /**
     * A user action for displaying the properties of an account.
     *
     */
    public static final class AccountPropertiesUserAction extends ClientUserAction {

        private final AppFrameViewConfig viewConfig;
        private final IdentifiableView view;
        private final boolean enterEditMode;

        public AccountPropertiesUserAction(UIContext uiContext, @NotNull Data text, AppFrameViewConfig viewConfig, IdentifiableView view,
                boolean enterEditMode) {
            super(uiContext, text);
            this.setAccelerator(LNKeyStroke.PROPERTIES);
            this.viewConfig = viewConfig;
            this.view = view;
            this.enterEditMode = enterEditMode;
        }

        /**
         * Static so that callers can open the account properties dialog without constructing the
         * action; doExecute only forwards to it.
         */
        public static void showAccountPropertiesDialog(@NotNull UIContext uiContext, @NotNull IdentifiableView view, @NotNull AppFrameViewConfig viewConfig,
                boolean enterEditMode) {
            DetailPanelDialogCreator.showDialog(null, new DetailPanelDialogCreator.Config.ConfigBuilder(
                    uiContext.getUiContainer().getXWindow(), uiContext, viewConfig, new AccountViewDetailPanelController(enterEditMode),
                    view, UIText.DE("Eigenschaften des Kontos"))
                    .modal(true).enterEditModeOnStart(enterEditMode).abortChangesOnCancel(true)
                    .detailPanelDialogCapableProperty(DetailPanelDialogCreator.Config.CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE)
                    .buildConfig(), uiContext, DetailPanelDialogCreator.DialogSizeConfig.onlyPack());
        }

        @Override
        protected void doExecute(ActionEvent event) {
            showAccountPropertiesDialog(getUIContext(), view, viewConfig, enterEditMode);
        }
    }

    /**
     * Returns the validation message shown when no name was entered for the new position.
     *
     * @param context the DetailPanelContext
     * @return a text informing the user that a name is required, or {@link UIText#NIL} if a name is set
     */
    @NotNull
    private static UIText getNameRequiredText(DetailPanelContext context) {
        // Assumes the first current section is a PositionPropertiesDPSection whose model holds a
        // NameData under "name"; a NIL name yields the message, anything else yields UIText.NIL.
        NameData name = (NameData) ((PositionPropertiesDPSection) context.getCurrentDPSections().get(0)).getDPSectionModel().get("name");
        return name.isNIL() ? UIText.DE("Bitte geben Sie einen Namen ein!") : UIText.NIL;
    }

    /**
     * An action that sets the dimension of the children of a {@link MultiDimNode}.
     */
    static final class SetChildrenDimensionUserAction extends ClientUserAction {

        private MultiDimNodeSupport support;
        private MultiDimNode node;
        private SummaKeys.Constants.Dimension dimension;

        SetChildrenDimensionUserAction(UIContext uiContext, @NotNull Data text, MultiDimNodeSupport support, MultiDimNode node,
                SummaKeys.Constants.Dimension dimension) {
            super(uiContext, text);
            this.support = support;
            this.node = node;
            this.dimension = dimension;
        }

        @Override
        protected void doExecute(ActionEvent event) {
            // Delegates entirely to the support object for the node and dimension chosen when the
            // action was built.
            this.support.setChildrenDimension(this.node, this.dimension, true, true);
        }
    }

    /**
     * An action that edits the symbol and row format of several positions at once.
     */
    static final class MultiplePositionsPropertiesUserAction extends ClientUserAction {
        private List<TreeDataNode> nodes;
        private UIContext context;

        MultiplePositionsPropertiesUserAction(UIContext uiContext, List<TreeDataNode> nodes) {
            super(uiContext, UIText.DE("Eigenschaften"));
            this.setAccelerator(LNKeyStroke.PROPERTIES);
            this.nodes = nodes;
            this.context = uiContext;
        }

        @Override
        protected void doExecute(ActionEvent event) {
            // The dialog edits one symbol and one row format for all selected nodes together.
            ResultMap res = MultiplePositionsPropertiesDialogCreator.showDialog(context, nodes);

            if (res.wasDialogCanceled()) {
                return;
            }

            boolean hasChanged = false;
            // A NIL symbol and a negative format id both count as no change requested for that
            // property.
            Symbol newSymbol = (Symbol) res.get(MultiplePositionsPropertiesDialogCreator.Key.NEW_SYMBOL);
            int newFormat = (Integer) res.get(MultiplePositionsPropertiesDialogCreator.Key.NEW_FORMAT_ID);

            // The server is only called if at least one node differs. For example, with newFormat
            // 3 and nodes at formats 3 and 5 and no new symbol, the second node makes hasChanged
            // true, and the whole list is sent.
            for (TreeDataNode node : nodes) {
                if (!newSymbol.isNIL() && !Util.equals(node.getSymbol(), newSymbol)) {
                    hasChanged = true;
                }

                if (newFormat >= 0 && node.getRowFormatID() != newFormat) {
                    hasChanged = true;
                }
            }

            if (hasChanged) {
                try {
                    PositionServlet ps = ServletAccess.get(PositionServlet.class);
                    // All nodes go to the server in one call with the new symbol and format,
                    // including nodes that already had those values.
                    ps.updatePositions(nodes, newSymbol, newFormat);
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(context, e);
                }
            }
        }
    }

    /**
     * An action that can be used to show the split-up on position level.
     */
    static final class ShowAccountSplitUpUserAction extends ClientUserAction {

        private final MultiDimNode node;
        private final int index;
        private final PositionMultiDimColumnSupport columnSupport;
        private final long oid;

        ShowAccountSplitUpUserAction(ExplorerContext uiContext, MultiDimNode node, int index,
                PositionMultiDimColumnSupport columnSupport, long oid) {
            super(uiContext, UIText.DE("Belege anzeigen"),
                    Symbol.createCascadingSymbol(Symbol.ACCOUNT_SALDO_END_16, Symbol.SMALL_VIEW_16));

            this.node = node;
            this.index = index;
            this.columnSupport = columnSupport;
            this.oid = oid;
            this.setAccelerator(LNKeyStroke.TOGGLE_EXPANSION);

            // Enabled state is decided once at construction: disabled when the column has no
            // dimension objects, when the split-up permission is missing, or when the combination
            // is illegal.
            DimObjects dimObjects = this.columnSupport.getDimensions(this.node, this.index);

            if (dimObjects == null || !com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.SHOW_ACCOUNT_SPLITUP_PERMISSION)) {
                this.setEnabled(false);
            }
            else if (dimObjects.isIllegalCombination()) {
                this.setEnabled(false);
            }
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // Split-up is only offered for accounts; if the value-holder dimension of the node is
            // not an account, an error is shown and nothing else happens.
            IdentifiableViewDimNode dimNode = (IdentifiableViewDimNode) this.node.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);

            if (!(dimNode.getIdentifiableView() instanceof AccountTreeDataNode)) {
                LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Belege anzeigen"),
                        UIText.DE("Das Kontoblatt kann nur für Konten angezeigt werden. Bitte wählen Sie daher ein Konto!"));
                return;
            }

            // Dimensions are read again at execution instead of reusing the ones checked in the
            // constructor.
            DimObjects dimObjects = this.columnSupport.getDimensions(this.node, this.index);
            // The cast assumes the context's app frame view config is a ClarkAppFrameViewConfig.
            AccountValueSplitUpDialogCreator.showDialog(this.getUIContext().getUiContainer(), this.getUIContext(),
                    (ClarkAppFrameViewConfig) this.getUIContext().getAppFrameViewConfig(),
                    dimObjects, this.oid);
        }
    }

    public static final class MergeAccountsUserAction extends ClientUserAction {

        private boolean killOtherOption;
        private List<IdentifiableView> accounts;

        public MergeAccountsUserAction(UIContext uiContext, boolean killOtherOption, List accounts) {
            // The label contains the number of accounts passed in; the raw List is assigned to a
            // typed field without a check.
            super(uiContext, UIText.textDE("%1 Konten verschmelzen").param("%1", accounts.size()).build());
            this.killOtherOption = killOtherOption;
            this.accounts = accounts;
        }

        @Override
        protected void doExecute(ActionEvent event) {
            List<IdentifiableView> stripped = new ArrayList<>();

            for (IdentifiableView account : accounts) {
                // The dialog and the server request work on the stripped views, not on the
                // originals.
                stripped.add(account.strip());
            }

            final MergeDialogCreator.Result result = MergeDialogCreator.showDialog(getUIContext(), stripped,
                    this.killOtherOption, UIText.DE("Konten verschmelzen"), UIText.DE("Alle anderen Konten löschen"),
                    UIText.DE("Bitte wählen Sie das Zielkonto:"), UIText.DE("Bitte wählen Sie ein Zielkonto."), null, false);

            if (result.wasDialogCanceled()) {
                return;
            }

            final IdentifiableView selectedAccount = result.getSelectedItem();
            final boolean killOthers = result.isKillOther();

            // Removing the chosen target leaves only the source accounts in the list; this relies
            // on the result's selected item being equal to one of the stripped entries.
            stripped.remove(selectedAccount);

            try {
                // The same controller is used by the servlet proxy and by the please-wait dialog,
                // so aborting from the dialog reaches the running request.
                final SchedulableServletRequestAbortController controller = new SchedulableServletRequestAbortController(getUIContext());
                // Computed before the lambda so the runnable captures a fixed array of source ids;
                // it is empty if only the target was listed.
                final long[] sourceOIDArray = stripped.stream().mapToLong(IdentifiableView::getObjectID).toArray();
                ServerAccessRunnable runnable = () -> {
                    // Only checked when assertions are enabled.
                    assert selectedAccount != null;
                    FinancialPositionPopupServlet positionPopupServlet = ServletAccess.get(FinancialPositionPopupServlet.class, controller);
                    positionPopupServlet.executeWritingMergeAccounts(
                            new MergeParameter(selectedAccount.getObjectID(), sourceOIDArray, killOthers, UIText.DE("Konten verschmelzen")));
                };

                ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(), UIText.DE("Die Konten werden verschmolzen..."), runnable,
                        controller);
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    static final class PasteReferencesUserAction extends ClientUserAction {

        private IdentifiableView[] views;
        private IdentifiableView parentView;

        PasteReferencesUserAction(UIContext uiContext, @NotNull Data text, IdentifiableView parentView, IdentifiableView[] views) {
            super(uiContext, text);
            this.setAccelerator(LNKeyStroke.PASTE_AS_REFERENCE);
            // The array is copied so that later changes to the caller's array do not change what
            // gets pasted; the views themselves are shared.
            this.views = Arrays.copyOf(views, views.length);
            this.parentView = parentView;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            try {
                ServerAccessRunnable runnable = () -> {
                    final PositionServlet positionServlet = ServletAccess.get(PositionServlet.class);
                    // All references are created in one server call below the parent view.
                    positionServlet.createReferences(this.views, this.parentView.getObjectID());
                };

                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(this.getUIContext(),
                        UIText.iif(this.views.length == 1).thenDE("Füge Referenz ein...").otherwise("Füge Referenzen ein...").build(), runnable);
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(this.getUIContext(), ex);
            }
        }
    }

    /**
     * An action that specifies the way retained earnings positions are displayed.
     */
    static final class RetainedEarningsViewTypeUserAction extends ClientUserAction {

        private byte viewType;
        private ClarkAppFrameViewConfig config;

        RetainedEarningsViewTypeUserAction(UIContext uiContext, ClarkAppFrameViewConfig config, byte viewType) {
            // The initial label is always replaced by the switch below, and a value other than 1,
            // 2 or 3 throws before the constructor ends.
            super(uiContext, UIText.DE("beides"));
            this.config = config;
            this.viewType = viewType;
            this.setRadioButton(true);

            // The radio item starts selected when its view type matches the type currently set in
            // the config.
            final boolean isSelected = viewType == config.getRetainedEarningsPositionViewType();

            this.setSelected(isSelected);

            switch (viewType) {
                case 1:
                    this.setName(UIText.DE("nur Formeln"));
                    break;
                case 2:
                    this.setName(UIText.DE("nur Positionen und Konten"));
                    break;
                case 3:
                    this.setName(UIText.DE("beides"));
                    break;
                default:
                    throw new IllegalArgumentException("snh : Unexpected constant for retained earnings pos show type: " + viewType);
            }
        }

        @Override
        protected void doExecute(ActionEvent event) {
            // Only writes the chosen view type into the config.
            this.config.setRetainedEarningsPositionViewType(this.viewType);
        }
    }


    /**
     * A user action that opens a dialog for creating a new separator line.
     */
    public static final class NewEmptyPositionUserAction extends ClientUserAction {

        private AppFrameViewConfig viewConfig;
        private IdentifiableView parentView;

        NewEmptyPositionUserAction(UIContext uiContext, AppFrameViewConfig viewConfig, IdentifiableView parentView) {
            super(uiContext, CreatableWorkspaceElement.SEPARATOR_LINE.getNameData(), CreatableWorkspaceElement.SEPARATOR_LINE.getSymbol());
            this.viewConfig = viewConfig;
            this.parentView = parentView;
        }

        @Override
        protected void doExecute(ActionEvent event) {
            // Uses a plain DefaultDetailPanelController built on the section for new separator
            // lines, with the same modal create-dialog settings as the other create actions.
            DetailPanelDialogCreator.showDialog(null, new DetailPanelDialogCreator.Config.ConfigBuilder(
                    this.getUIContext().getUiContainer().getXWindow(), this.getUIContext(), this.viewConfig,
                    new DefaultDetailPanelController(EmptyPositionDPSection.NewEmptyPositionDPSection.class), parentView, UIText.DE("Element anlegen"))
                    .modal(true).enterEditModeOnStart(true).abortChangesOnCancel(true).isForNewObject(true)
                    .detailPanelDialogCapableProperty(DetailPanelDialogCreator.Config.CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE)
                    .buildConfig(), getUIContext(),
                    DetailPanelDialogCreator.DialogSizeConfig.onlyPack()
            );
        }
    }

    /**
     * Callback that is called by some {@link CreateAndSelectUserAction}s after they've created a new child view.
     * The callback can be used to select the newly created child.
     */
    public interface CreateAndSelectCallback {

        /**
         * Is called after a new account or position was created.
         *
         * @param newAccountOrPosition the newly created account or position object
         */
        void accountOrPositionOrCalculatedPositionCreated(IdentifiableView newAccountOrPosition);

    }

}
