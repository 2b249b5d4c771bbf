/*
 * Detail panel tab that edits the carried-forward defaults a general ledger hands to its sub
 * ledgers: a carry-forward account, a transaction type and two check boxes, each bound to a
 * section model key. On activation it checks whether the assigned general ledger's position model
 * can be loaded. If it cannot, the tab shows a read-only HTML notice instead, the account field is
 * never initialised, and no widget can become usable. Otherwise the account field is limited to
 * that ledger, and a listener on the account key keeps the transaction type field's root and the
 * visibility of the transaction type widgets in step with the chosen account.
 */
package com.calnolio.summa.client.sections.ledger.tabs;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidator;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Uses model properties:
 * <ul>
 * <li>Long {@code assigned_general_ledger_OID}</li>
 * <li>{@code assigned_general_ledger}</li>
 * <li>AccountTreeDataNode {@code subLedgersGeneralLedgerCarriedForwardAccount}</li>
 * <li>{@code subLedgersGeneralLedgerCarriedForwardTransactionType}</li>
 * <li>{@code subLedgersGeneralLedgerCarriedForwardUsesOriginalTransactionType}</li>
 * <li>{@code subLedgersGeneralLedgerCarriedForwardUsesOriginalPartner}</li>
 * </ul>
 */
public final class GeneralLedgerCarriedForwardConfigurationTab extends DPSectionTab {

    /**
     * Holds the no-permission document shown by the editor. It is filled only when access is
     * denied.
     */
    private final SimpleMediaDocumentSource documentSource = new SimpleMediaDocumentSource();
    /**
     * Created only in the denied branch of activate. It is placed only by the denied layout in
     * initUI.
     */
    private EditableHTMLEditor editor;
    /**
     * Set to true in activate when the assigned ledger's model cannot be loaded. Nothing sets it
     * back to false, so the tab stays in no-permission mode from then on.
     */
    private boolean accessDenied = false;
    /**
     * The anonymous subclass restricts the carry-forward account field to a single selection.
     */
    private final AccountSelectionField accountField = new AccountSelectionField() {
        public boolean isMultipleSelectionAllowed() {
            return false;
        }
    };
    private final TransactionTypeSelectionField transactionTypeField = new TransactionTypeSelectionField();
    private final PanelCheckBox useOriginalTransactionTypeCheckBox =
            new PanelCheckBox(UIText.DE("Nebenbuchkonten mit gleicher Bewegungsartenkategorie wie das Übertragskonto verwenden abweichend die Bewegungsart der Buchung"));
    private final PanelCheckBox includePartnerCheckBox = new PanelCheckBox(UIText.DE("Dimension 'Partner' in den Übertrag einbeziehen"));
    /**
     * Kept as a field so updateVisibility can hide this label together with the transaction type
     * field and the first check box.
     */
    private final LNLabel transactionTypeLabel = LNLabel.createCaption(UIText.DE("Bewegungsart:"));

    private DPSectionModel sectionModel;
    private UIContext uiContext;

    public GeneralLedgerCarriedForwardConfigurationTab() {
        super(UIName.DE("Übertrag"));
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean isUsable) {
        // Refuses to make any widget usable while access is denied, in addition to whatever the
        // parent decides.
        return super.shouldSetUsable(usable, isUsable) && !accessDenied;
    }

    @Override
    protected void initUI() {
        final FormLayout formLayout = getContentPanelLayout();
        // The layout depends on the flag's value when initUI runs. When denied, it shows only the
        // editor between two filler panels that split the spare height half and half; otherwise it
        // builds the label and field grid.
        if (accessDenied) {
            formLayout.add(0, 0, new InnerFormPanel());
            formLayout.add(0, 1, editor, FormPanel.BOTH_FILL);
            formLayout.add(0, 2, new InnerFormPanel());
            formLayout.addColumnToFillIfSpaceAvailable(0);
            formLayout.addRowToFillIfSpaceAvailable(0, 0.5);
            formLayout.addRowToFillIfSpaceAvailable(2, 0.5);
        } else {
            // Two-column form: captions sit in column 0 and fields in column 1, while headings and
            // check boxes span both columns.
            formLayout.add(0, 0, 2, 1,
                    LNLabel.createMenuLabel(UIText.DE("Standardwerte für Konten des Nebenbuchs"), true),
                    FormAlignment.HORIZONTAL_FILL);
            formLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Übertragskonto:")), FormAlignment.LABEL_WEST);
            formLayout.add(1, 1, accountField, FormAlignment.HORIZONTAL_FILL);
            formLayout.add(0, 2, transactionTypeLabel, FormAlignment.LABEL_WEST);
            formLayout.add(1, 2, transactionTypeField, FormAlignment.HORIZONTAL_FILL);
            formLayout.add(0, 3, 2, 1, useOriginalTransactionTypeCheckBox, FormAlignment.HORIZONTAL_FILL);
            formLayout.add(0, 4, 2, 1,
                    LNLabel.createMenuLabel(UIText.DE("Partner"), true),
                    FormAlignment.HORIZONTAL_FILL);
            formLayout.add(0, 5, includePartnerCheckBox,
                    FormAlignment.HORIZONTAL_FILL);
        }
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        sectionModel = dpSection.getDPSectionModel();
        uiContext = dpSection.getDetailPanelContext();
        // The transaction type field and both check boxes are bound here whatever the access
        // result. The account field is bound later in activate, because its config needs the
        // assigned ledger OID.
        transactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES, sectionModel,
                "subLedgersGeneralLedgerCarriedForwardTransactionType");
        useOriginalTransactionTypeCheckBox.setModelAndKey(sectionModel,
                "subLedgersGeneralLedgerCarriedForwardUsesOriginalTransactionType");
        includePartnerCheckBox.setModelAndKey(sectionModel,
                "subLedgersGeneralLedgerCarriedForwardUsesOriginalPartner");
    }

    @Override
    protected void activate() {
        // A null position model node for the assigned ledger OID is treated as meaning the ledger
        // is not accessible.
        if (null == StatisticsUtil.getFinancialPositionModelNode((Long) sectionModel.get("assigned_general_ledger_OID"))) {
            // the assigned general ledger is not accessible
            accessDenied = true;
        }
        if (accessDenied) {
            // showing a no-permission message instead of the fields
            final Object ledgerName = sectionModel.get("assigned_general_ledger");
            UIText tk = UIText.textDE(
                    "Sie haben keine Berechtigung, den Arbeitsbereich "
                            + "<c_strong>%1</c_strong> zu öffnen. Bitte wenden Sie sich ggf. an Ihren "
                            + "Kontora-Administrator!").param("%1", ledgerName != null ? Text.valueOf(ledgerName.toString()) : Text.NIL)
                    .build();

            final PhraseTokenizer phraseTokenizer = new PhraseTokenizer(tk);
            final InfoBlock infoBlock = new InfoBlock((byte) 3);
            infoBlock.addBlock(phraseTokenizer.createParagraphBlock());

            final MediaDocument mediaDocument = new MediaDocument();
            mediaDocument.addBlock(infoBlock);
            documentSource.setMediaDocument(mediaDocument);
            // The editor gets a read-only config and is also made unusable, so the notice cannot
            // be edited.
            editor = new EditableHTMLEditor(uiContext, documentSource, new ReadOnlyHTMLEditorConfig());
            editor.setUsable(false);
        } else {
            final AppFrameViewConfig viewConfig = uiContext.getAppFrameViewConfig();
            final AccountSelectionFieldConfig fieldConfig =
                    AccountSelectionFieldConfig.createLedger((Long) sectionModel.get("assigned_general_ledger_OID"));
            final AccountSelectionFieldValidator accountValidator = AccountSelectionFieldValidatorFactory.createCurrencyBookableAccountsValidator();

            accountField.initSelectionField((ClarkAppFrameViewConfig) viewConfig, fieldConfig, accountValidator, sectionModel,
                    "subLedgersGeneralLedgerCarriedForwardAccount");
            // The listener is registered before the manual fire, so the current account sets the
            // transaction type root and the widget visibility straight away, even though no value
            // actually changed.
            sectionModel.getPropertyChangeFacade().addPropertyChangeListener("subLedgersGeneralLedgerCarriedForwardAccount", accountChangeListener);
            sectionModel.firePropertyChange("subLedgersGeneralLedgerCarriedForwardAccount");

            accountField.activate();
            transactionTypeField.activate();
        }
    }

    @Override
    protected void deactivate() {
        // Mirrors activate: the fields and the listener are set up only in the permitted branch,
        // so there is nothing to undo when access was denied.
        if (!accessDenied) {
            accountField.deactivate();
            transactionTypeField.deactivate();
            sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
                    "subLedgersGeneralLedgerCarriedForwardAccount", accountChangeListener);
        }
    }

    /**
     * Narrows the transaction type choices to the selected account's transaction category. With no
     * account selected, the previous root is kept.
     */
    private void updateTransactionTypeRoot() {
        AccountTreeDataNode selectedAccount =
                (AccountTreeDataNode) sectionModel.get("subLedgersGeneralLedgerCarriedForwardAccount");
        if (null != selectedAccount) {
            transactionTypeField.setRoot(selectedAccount.getTransactionCategory());
        }
    }

    /**
     * The transaction type widgets make sense only once an account is chosen. For example,
     * clearing the account hides the label, the field and the first check box, while the partner
     * check box stays visible.
     */
    private void updateVisibility() {
        AccountTreeDataNode selectedAccount =
                (AccountTreeDataNode) sectionModel.get("subLedgersGeneralLedgerCarriedForwardAccount");
        if (null == selectedAccount) {
            transactionTypeField.setVisible(false);
            useOriginalTransactionTypeCheckBox.setVisible(false);
            transactionTypeLabel.setVisible(false);
        } else {
            transactionTypeField.setVisible(true);
            useOriginalTransactionTypeCheckBox.setVisible(true);
            transactionTypeLabel.setVisible(true);
        }
    }

    /**
     * Declared as a field so deactivate can remove the same instance that activate added. It
     * refreshes the root before the visibility.
     */
    private final PropertyChangeListener accountChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            updateTransactionTypeRoot();
            updateVisibility();
        }
    };
}
