/*
 * Builds and validates a modal dialog for a credit business event: a credit account, a
 * received/granted credit type and, for received credits, an optional intercompany creditor with
 * one of that creditor's credit business events. Every input is bound to one keyed DialogModel, so
 * widgets, validation and the result all read and write the same keys. Model property listeners
 * and widget action listeners keep visibility, the business event list and the transaction
 * currency in step with the user's choices. onCommit rejects incomplete input before delegating to
 * the superclass, and updateResult copies the model values into the result map.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.accounteditor.AbstractPanelModelDefaultAccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditor;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountTypeHolder;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog for creating a business event that books a received or granted credit.
 *
 */
public final class NewCreditBEDialogCreator extends AbstractBEDialogCreator {

    /**
     * Boxed so they can be stored in the dialog model and passed to the radio button models as the
     * value each button writes under the credit type key.
     */
    private static final Byte CREDIT_TYPE_RECEIVED = (byte) 0;
    private static final Byte CREDIT_TYPE_GRANTED = (byte) 1;

    /**
     * Keys into the shared dialog model; the property listener dispatches on the first four and
     * throws for any key it does not know.
     */
    private static final String ICC_ENABLED_KEY = "icc_enabled";
    private static final String ICC_CREDITOR_KEY = "icc_creditor";
    private static final String ICC_BE_KEY = "icc_be";
    private static final String ACCOUNT_KEY = "account";
    private static final String LEGAL_ENTITY_PARTNER_KEY = "legalEntityPartner";
    private static final String CREDIT_TYPE_KEY = "credit_type";

    /**
     * Captions beside the creditor field and the credit business event field; both are shown only
     * while the intercompany checkbox is ticked.
     */
    private static final LNLabel creditorCaption = LNLabel.createCaption(UIText.DE("Kreditgeber:"));
    private static final LNLabel creditCaption = LNLabel.createCaption(UIText.DE("Kredit:"));

    private final PanelRadioButtonModel receivedCreditModel = new PanelRadioButtonModel();
    private final PanelRadioButtonModel grantedCreditModel = new PanelRadioButtonModel();
    private final LNRadioButton receivedCreditButton = new LNRadioButton(UIText.DE("erhaltener Kredit"));
    private final LNRadioButton grantedCreditButton = new LNRadioButton(UIText.DE("gew\u00e4hrter Kredit"));
    private final PanelCheckBox interCompanyCheckBox = new PanelCheckBox(UIText
            .DE("Kreditgeber innerhalb dieser Datenbank"));
    private final AccountEditor accountEditor;

    /**
     * The accounting area field and the financial area field both write the selected creditor
     * under the same model key, and only one of them is made visible at a time.
     */
    private final AccountingAreaSelectionField accountingAreaField;
    private final FinancialAreaSelectionField financialAreaField;
    private final ListSelectionField businessEventField;
    /**
     * Not final because it can only be built in initModel, once the dialog model it binds to
     * exists.
     */
    private PanelComboBoxModel businessEventComboModel;

    /**
     * Kept for later use: the profit center check in the info table config and the server lookup
     * of the creditor's credit business events.
     */
    private final BusinessEventCreationContext context;

    /**
     * Creates a new dialog for creating a credit business event.
     *
     * @param context
     *            the business event creation context.
     */
    private NewCreditBEDialogCreator(BusinessEventCreationContext context) {
        // Sets the title and symbol, and gives a help ID generator built from the context and a
        // fixed help ID.
        super(context, UIText.DE("Kredit"), Symbol.BUSINESSEVENT_CREDITBE, new BusinessEventHelpIDGenerator(context,
                HelpID.create("NewCreditAccountingArea"), null));
        accountEditor = new AccountEditor();
        accountingAreaField = new AccountingAreaSelectionField();
        financialAreaField = FinancialAreaSelectionField.createForConsolidationArea();
        businessEventField = new ListSelectionField();

        this.context = context;

        // Rows are laid out first and bound to the model afterwards, so the widgets must already
        // be constructed above this point.
        addRows();
        initModel(context);
    }

    /**
     * Opens the modal 'New Credit business event' business event creation wizard dialog and returns the result.
     *
     * @param context
     *            the business event creation context.
     * @return the result.
     */
    static ResultMap<String> openDialog(BusinessEventCreationContext context) {
        // Constructs the creator, which lays out and initialises the form, then shows it modally
        // through the shared helper and returns its result map.
        NewCreditBEDialogCreator instance = new NewCreditBEDialogCreator(context);
        return AbstractNewElementOKCancelDialogCreator.showDialog(context.getUIContext(), instance);
    }

    @Override
    public void onCommit(Runnable doWhenFinished) {
        // Checks run in a fixed order and the first failure shows an error and returns without
        // calling super.onCommit, so doWhenFinished is not passed on.
        if (getModel().get(ACCOUNT_KEY) == null) {
            LNOptionPane.showErrorMessage(
                    getMainPanel(),
                    getTitleData(),
                    UIText.DE("Bitte w\u00e4hlen Sie ein Kreditkonto!"));
            return;
        }
        // Creditor and credit business event are required only for a received credit with the
        // intercompany checkbox ticked; a granted credit skips both checks.
        if (getModel().get(CREDIT_TYPE_KEY) == CREDIT_TYPE_RECEIVED && isInterCompanyEnabled() && !hasInterCompanyCreditor()) {
            LNOptionPane.showErrorMessage(
                    getMainPanel(),
                    getTitleData(),
                    UIText.DE("Bitte w\u00e4hlen Sie einen Kreditgeber!"));
            return;
        }
        if (getModel().get(CREDIT_TYPE_KEY) == CREDIT_TYPE_RECEIVED && isInterCompanyEnabled() && getModel().get(ICC_BE_KEY) == null) {
            LNOptionPane.showErrorMessage(
                    getMainPanel(),
                    getTitleData(),
                    UIText.DE("Bitte w\u00e4hlen Sie einen Kredit!"));
            return;
        }
        if (getModel().get("transactionCurrency") == null) {
            LNOptionPane.showErrorMessage(getMainPanel(), getTitleData(),
                    UIText.DE("Bitte w\u00e4hlen Sie eine Transaktionsw\u00e4hrung!"));
            return;
        }
        // This check alone uses its own error title instead of the dialog title.
        if (getSelectedValuationLevel() == null) {
            LNOptionPane.showErrorMessage(getMainPanel(), UIText.DE("Bewertungsebene w\u00e4hlen"),
                    UIText.DE("Bitte w\u00e4hlen Sie eine Bewertungsebene!"));
            return;
        }
        super.onCommit(doWhenFinished);
    }

    /**
     * Cast from the model object unboxes the stored Byte; initModel sets this key before any
     * caller can read it.
     */
    byte getCreditType() {
        return (byte) getModel().get(CREDIT_TYPE_KEY);
    }

    public AccountTreeDataNode getAccount() {
        return (AccountTreeDataNode) getModel().get(ACCOUNT_KEY);
    }

    public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
        return (LegalEntityPartnerItemTreeDataNode) getModel().get(LEGAL_ENTITY_PARTNER_KEY);
    }

    /**
     * Unboxes the stored Boolean; initModel sets false before the first update method reads it.
     */
    boolean isInterCompanyEnabled() {
        return (boolean) getModel().get(ICC_ENABLED_KEY);
    }

    IdentifiableView getInterCompanyAccountingArea() {
        return (IdentifiableView) getModel().get(ICC_CREDITOR_KEY);
    }

    IdentifiableView getInterCompanyCreditBE() {
        return (IdentifiableView) getModel().get(ICC_BE_KEY);
    }
    
    public IdentifiableView getSelectedProfitCenter(){
    	return (IdentifiableView) getModel().get("profitCenter");
    }

    @Override
    protected void updateResult(ResultMap<String> result) {
        super.updateResult(result);
        result.set("bookingName", getBookingName());
        result.set("selectedValuationLevel", getSelectedValuationLevel());
        result.set("isInterCompanyEnabled", isInterCompanyEnabled());
        result.set("creditType", getCreditType());
        result.set("interCompanyAccountingArea", getInterCompanyAccountingArea());
        result.set("account", getAccount());
        result.set("legalEntityPartnerItem", getLegalEntityPartnerItem());
        result.set("selectedTransactionCurrency", getTransactionCurrency());
        result.set("interCompanyCreditBE", getInterCompanyCreditBE());
        result.set("selectedProfitCenter", getSelectedProfitCenter());
    }

    @Override
    protected void onShow(@NotNull Runnable doWhenShowingIsFinished) {
        // The update methods are called directly in initModel because these listeners are attached
        // only here; from now on model changes to these keys drive the updates.
        getModel().getPropertyChangeFacade().addPropertyChangeListener(CREDIT_TYPE_KEY, propertyListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(ICC_ENABLED_KEY, propertyListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(ICC_CREDITOR_KEY, propertyListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(ICC_BE_KEY, propertyListener);
        super.onShow(doWhenShowingIsFinished);
    }

    /**
     * Detaches the four listeners attached in onShow.
     */
    protected void onClose() {
        getModel().getPropertyChangeFacade().removePropertyChangeListener(CREDIT_TYPE_KEY, propertyListener);
        getModel().getPropertyChangeFacade().removePropertyChangeListener(ICC_ENABLED_KEY, propertyListener);
        getModel().getPropertyChangeFacade().removePropertyChangeListener(ICC_CREDITOR_KEY, propertyListener);
        getModel().getPropertyChangeFacade().removePropertyChangeListener(ICC_BE_KEY, propertyListener);
    }

    @Override
    protected BEInfoTableConfig getBEInfoTableConfig() {
        // Without profit centers no consolidatable selection type or profit center supplier is
        // given; with them, the unit-or-null selection is offered, defaulting to the context's
        // profit center. Both variants attach the controller that locks the transaction currency
        // while intercompany is on.
        if (!context.getBusinessEntity().hasProfitCenters()) {
            return new BEInfoTableConfig(false, true, true, true, null,
                    BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, null, null)
                            .setTransactionCurrencyEditableController(transactionCurrencyController);
        } else {
            return new BEInfoTableConfig(false, true, true, true,
                    BEInfoTableConfig.ConsolidatableSelectionType.UNIT_AND_NULL,
                    BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, null,
                    () -> (ConsolidatableElementTreeDataNode) context.getProfitCenter()).setTransactionCurrencyEditableController(transactionCurrencyController);
        }
    }

    /* 'PRIVATE' ****************************************************************************************************/

    /**
     * Adds all rows to the dialog form.
     */
    private void addRows() {
        // Two form rows: the account editor stretched to the full width, and the credit type panel
        // aligned to the left.
        addLabelWithComponentRow(UIText.DE("Kreditkonto:"), accountEditor, FormAlignment.HORIZONTAL_FILL, true);
        addLabelWithComponentRow(UIText.DE("Kredittyp:"), buildContentPanel(), FormLayout.WEST, true);
    }

    /**
     * Creates and initializes the dialog dataModel.
     * 
     * @param context
     *            the business event creation context.
     */
    private void initModel(BusinessEventCreationContext context) {
        // The initial values here, especially false for intercompany and the received credit type,
        // must be set before any update method runs, because those methods unbox them.
        DialogModel model = new DialogModel(context);

        model.set("profitCenter", context.getProfitCenter());
        model.set(ICC_ENABLED_KEY, false);
        model.set(ICC_CREDITOR_KEY, null);
        model.set(ICC_BE_KEY, null);
        model.set(ACCOUNT_KEY, null);
        model.set(LEGAL_ENTITY_PARTNER_KEY, null);
        model.set("valuationlevel", null);
        model.set(CREDIT_TYPE_KEY, CREDIT_TYPE_RECEIVED);
        setModel(model);

        // Creditor fields.
        accountingAreaField.initSelectionField(AccountingAreaSelectionFieldConfig.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_NULL, getModel(), ICC_CREDITOR_KEY);
        // Each selection field writes its choice to the model under the creditor key and is
        // activated once bound.
        accountingAreaField.activate();
        financialAreaField.init(FinancialAreaSelectionFieldConfig.createWithGroupRoot(
                FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType.CONSOLIDATION_UNIT,
                FinancialAreaSelectionFieldConfig.NullableType.IS_ALLOWED));
        financialAreaField.setModelAndKey(getModel(), ICC_CREDITOR_KEY);
        financialAreaField.activate();
        businessEventComboModel = new PanelComboBoxModel(getModel(), ICC_BE_KEY);
        businessEventComboModel.activate();
        businessEventField.setModel(businessEventComboModel);
        businessEventField.activate();

        // Account editor.
        CreditAccountEditorModel accountEditorModel = new CreditAccountEditorModel(getModel());
        // The account editor reads and writes the account through the dialog model; its setAccount
        // fires the set-account key, which the listener below answers with pack().
        accountEditor.setAccountEditorModelAndViewConfig(accountEditorModel,
                (ClarkAppFrameViewConfig) context.getUIContext().getAppFrameViewConfig());
        accountEditor.setUsable(true);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(CreditAccountEditorModel.SET_ACCOUNT_KEY,
                propertyListener);

        // Credit type buttons.
        receivedCreditModel.setModelAndKey(getModel(), CREDIT_TYPE_KEY, CREDIT_TYPE_RECEIVED);
        receivedCreditButton.setModel(receivedCreditModel);
        grantedCreditModel.setModelAndKey(getModel(), CREDIT_TYPE_KEY, CREDIT_TYPE_GRANTED);
        grantedCreditButton.setModel(grantedCreditModel);
        ButtonGroup group = new ButtonGroup();
        receivedCreditModel.setGroup(group);
        grantedCreditModel.setGroup(group);
        interCompanyCheckBox.setModelAndKey(getModel(), ICC_ENABLED_KEY);

        // Listeners
        interCompanyCheckBox.addActionListener(changeListener);
        accountingAreaField.addActionListener(changeListener);
        financialAreaField.addActionListener(changeListener);
        businessEventField.addActionListener(changeListener);

        // Brings the widgets in line with the initial model; this order makes the credit type
        // decide checkbox visibility before the intercompany fields are shown or hidden and the
        // business event list is set up.
        updateCreditType();
        updateInterCompanyVisibility();
        updateBusinessEvents();
    }

    /**
     * Builds and returns the content panel.
     * 
     * @return the content panel.
     */
    private InnerFormPanel buildContentPanel() {
        // The buttons stack vertically in one column; in this layout the first add argument is the
        // column and the second the row.
        InnerFormPanel creditorButtonPanel = new InnerFormPanel();
        FormLayout creditorButtonLayout = FormLayout.createEmbeddedDefault(creditorButtonPanel);
        creditorButtonLayout.add(0, 0, receivedCreditButton);
        creditorButtonLayout.add(0, 1, grantedCreditButton);
        creditorButtonLayout.setVerticalGapBefore(grantedCreditButton, FormGap.MINOR_GAP);

        InnerFormPanel creditorCaptionPanel = new InnerFormPanel();
        FormLayout creditorCaptionLayout = FormLayout.createEmbeddedDefault(creditorCaptionPanel);
        creditorCaptionLayout.add(0, 0, creditorCaption);
        creditorCaptionLayout.add(0, 1, creditCaption);

        // Both creditor fields sit in the same cell, which works because
        // updateInterCompanyVisibility never shows both at once; row 1 holds the business event
        // list, level with the credit caption.
        InnerFormPanel creditorFieldPanel = new InnerFormPanel();
        FormLayout creditorFieldLayout = FormLayout.createEmbeddedDefault(creditorFieldPanel);
        creditorFieldLayout.add(0, 0, accountingAreaField, FormPanel.HORIZONTAL_FILL);
        creditorFieldLayout.add(0, 0, financialAreaField, FormPanel.HORIZONTAL_FILL);
        creditorFieldLayout.add(0, 1, businessEventField, FormPanel.HORIZONTAL_FILL);
        creditorFieldLayout.setVerticalGapBefore(businessEventField, FormGap.MINOR_GAP);

        InnerFormPanel mainPanel = new InnerFormPanel();
        // Four columns left to right: credit type buttons, intercompany checkbox, captions,
        // creditor fields.
        FormLayout layout = FormLayout.createEmbeddedDefault(mainPanel);
        layout.add(0, 0, creditorButtonPanel, FormPanel.NORTHWEST); // Credit type buttons
        layout.add(1, 0, interCompanyCheckBox, FormPanel.NORTHWEST);
        layout.add(2, 0, creditorCaptionPanel, FormPanel.NORTHWEST); // Creditor captions
        layout.add(3, 0, creditorFieldPanel); // Creditor fields

        return mainPanel;
    }

    /**
     * Dispatches model changes by key. Toggling intercompany re-packs the window for the shown or
     * hidden fields and refreshes the info table config, whose currency controller depends on that
     * flag. A new creditor reloads its business events, and a new business event fires a
     * transactionCurrency change so dependents re-read it.
     */
    private final PropertyChangeListener propertyListener = event -> {
        if (Util.equals(event.getPropertyName(), ICC_ENABLED_KEY)) {
            updateInterCompanyVisibility();
            pack();
            refreshInfoTableConfig();
        } else if (Util.equals(event.getPropertyName(), ICC_CREDITOR_KEY)) {
            updateBusinessEvents();
        } else if (Util.equals(event.getPropertyName(), CREDIT_TYPE_KEY)) {
            updateCreditType();
        } else if (Util.equals(event.getPropertyName(), ICC_BE_KEY)) {
            getModel().firePropertyChange("transactionCurrency");
        } else if (Util.equals(event.getPropertyName(), CreditAccountEditorModel.SET_ACCOUNT_KEY)) {
            pack();
        } else {
            // Only the keys registered in onShow and initModel are expected here, so any other
            // name is treated as an invalid state.
            throw new IllegalStateException("snh: unknown property " + event.getPropertyName());
        }
    };

    /**
     * With intercompany on, the currency follows the selected credit business event and is read
     * from the server on each action; with no event selected it becomes null. With intercompany
     * off it is reset to the financial area's default, replacing any currency chosen before.
     */
    private final ActionListener changeListener = e -> {
        if (isInterCompanyEnabled()) {
            if (getModel().get(ICC_BE_KEY) != null) {
                getModel().set("transactionCurrency", CurrencyClientUtil
                        .readTransactionCurrencyForBusinessEventFromServer((IdentifiableView) getModel().get(ICC_BE_KEY)));
            } else {
                getModel().set("transactionCurrency", null);
            }
        } else {
            setDefaultTransactionCurrency();
        }
    };

    /**
     * The currency is editable only while intercompany is off, since otherwise it comes from the
     * creditor's business event.
     */
    private final BEInfoTableConfig.TransactionCurrencyEditableController transactionCurrencyController = () -> !isInterCompanyEnabled();

    /**
     * Updates the UI fields that depend on the credit type.
     */
    private void updateCreditType() {
        // Every change of credit type switches intercompany off; once the model listener is
        // attached this can also trigger the intercompany update, pack and info table refresh.
        getModel().set(ICC_ENABLED_KEY, false);
        // A granted credit gets the default currency only when none is set yet, so an existing
        // choice is kept.
        if (getCreditType() == CREDIT_TYPE_GRANTED && getModel().get("transactionCurrency") == null) {
            setDefaultTransactionCurrency();
        }
        interCompanyCheckBox.setVisible(getCreditType() == CREDIT_TYPE_RECEIVED);
        updateInterCompanyVisibility();
    }

    /**
     * Updates all intercompany related UI fields.
     */
    private void updateInterCompanyVisibility() {
        // Clears creditor and business event on every call, so toggling intercompany or the credit
        // type discards earlier selections; once listeners are attached these sets can cascade
        // into updateBusinessEvents.
        getModel().set(ICC_CREDITOR_KEY, null);
        getModel().set(ICC_BE_KEY, null);

        boolean interCompany = isInterCompanyEnabled();
        creditorCaption.setVisible(interCompany);

        // Requires the dialog model to hold a non-null financial area node; it decides which
        // creditor field is used.
        FinancialAreaTreeDataNode selectedElementNode = (FinancialAreaTreeDataNode) getModel().get("financialArea");
        boolean isAccountingArea = selectedElementNode
                .getConsolidatableWorkspaceType() == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE;

        // For example, with an accounting-area workspace and intercompany on, only the accounting
        // area field shows; with another workspace type only the financial area field shows; with
        // intercompany off neither does.
        accountingAreaField.setVisible(isAccountingArea && interCompany);
        financialAreaField.setVisible(!isAccountingArea && interCompany);
        creditCaption.setVisible(interCompany);
        businessEventField.setVisible(interCompany);
    }

    /**
     * Updates the credit-business-event list.
     */
    private void updateBusinessEvents() {
        // A new creditor always invalidates the previously chosen business event; the list is
        // usable and reloaded only when a creditor is selected.
        getModel().set(ICC_BE_KEY, null);
        businessEventField.setUsable(hasInterCompanyCreditor());

        if (hasInterCompanyCreditor()) {
            businessEventComboModel.setItemList(loadCreditBusinessEvents(context));
        }
    }

    /**
     * Loads the credit business events of the selected intercompany creditor from the server.
     */
    private Object[] loadCreditBusinessEvents(BusinessEventCreationContext context) {
        // The raw list stays null if the server call fails, which is mapped to an empty array
        // below.
        List list = null;
        IdentifiableView journalTimeLevel = ((ClarkAppFrameViewConfig) context.getUIContext().getAppFrameViewConfig())
                .getJournalTimeLevel();

        try {
            // Requests the creditor's credit business events for the journal time level of the
            // current view config, passing both object IDs.
            list = ServletAccess.get(BusinessEventPanelServlet.class).createCreditBEListForCompany(
                    ((IdentifiableView) getModel().get(ICC_CREDITOR_KEY)).getObjectID(), journalTimeLevel.getObjectID());
        } catch (ServerAccessException e) {
            // A server failure is reported to the user and the list falls back to empty instead of
            // propagating.
            ServerAccessUIUtil.showErrorMessage(context.getUIContext(), e);
        }
        return (list != null) ? list.toArray() : new Object[0];
    }

    /**
     * @return whether an intercompany creditor is selected.
     */
    private boolean hasInterCompanyCreditor() {
        // True once either creditor field has written a selection under the shared creditor key.
        return getModel().get(ICC_CREDITOR_KEY) != null;
    }

    /**
     * Sets the default transaction currency.
     */
    private void setDefaultTransactionCurrency() {
        // Looks up the financial area's default transaction currency by its OID and stores the
        // node in the model, firing a change for the transactionCurrency key.
        TransactionCurrencyTreeDataNode defaultTCR = CurrencyClientUtil.findTransactionCurrency(
                ((FinancialAreaTreeDataNode) getModel().get("financialArea")).getDefaultTransactionCurrencyOID());
        getModel().set("transactionCurrency", defaultTCR);
    }

    /**
     * Single-row account editor model that stores the account and legal entity partner directly in
     * the dialog model, so the row argument is ignored throughout.
     */
    private static final class CreditAccountEditorModel extends AbstractPanelModelDefaultAccountEditorModel {

        /**
         * Not a stored value; it is only fired after setAccount so the dialog can re-pack.
         */
        static final String SET_ACCOUNT_KEY = "set_account";

        /**
         * Calls initAccountEditorModel itself once the superclass is set up, which creates the
         * single credit account row.
         */
        CreditAccountEditorModel(DialogModel model) {
            super(model, AbstractPanelModelDefaultAccountEditorModel.PanelModelMode.LISTEN_TO_ALL_KEYS);
            initAccountEditorModel();
        }

        @Override
        public boolean isCategoryColumnEnabled() {
            return false;
        }

        @Override
        public boolean isTransactionTypeColumnEnabled(boolean record) {
            return false;
        }

        @Override
        public AccountTreeDataNode getAccount(int row) {
            return (AccountTreeDataNode) getPanelModel().get(ACCOUNT_KEY);
        }

        @Override
        public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem(int row) {
            // Delegates to the inherited lookup under the legal entity partner key, the key
            // setLegalEntityPartner writes.
            return getLegalEntityPartner(LEGAL_ENTITY_PARTNER_KEY);
        }

        @Override
        public void setAccount(int row, AccountTreeDataNode account) {
            // Storing first and then firing the set-account key lets the dialog re-pack after the
            // editor's size may have changed.
            getPanelModel().set(ACCOUNT_KEY, account);
            getPanelModel().firePropertyChange(SET_ACCOUNT_KEY);
        }

        @Override
        public void setLegalEntityPartner(int row, LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
            getPanelModel().set(LEGAL_ENTITY_PARTNER_KEY, legalEntityPartnerItem);
        }

        @Override
        protected void initAccountEditorModel() {
            // Restricts the single row to general or sub-ledger accounts of the
            // periodic-update-balance type.
            final AccountTypeHolder creditAccountTypeHolder = new AccountTypeHolder()
                    .setLedgerAccountType(AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE);

            addRow(UIName.DE("Kreditkonto"), creditAccountTypeHolder, false);
        }

    }
}
