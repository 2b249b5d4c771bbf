/*
 * Shows whether the currency-conversion difference of an account is reported on a separate
 * account, as a tab of the account properties section. It switches between two panels placed in
 * the same cell. One is a read-only HTML notice with a link to the master account, used when the
 * account itself is a currency-difference account. The other is a form with a disclosure checkbox,
 * a link to the difference account and a reason text when the option is unavailable. While the tab
 * is active, one listener watches four model properties and re-runs updateVisibility or
 * updateLink. A change of value type also rewrites the editability and disclosure flags. Model
 * values read as Boolean are unboxed, so they must never be null.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.summa.client.sections.position.UnitAndValueTypeAccountPanel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Currency conversion tab of the account properties DP section.
 */
public class CurrencyDifferenceTab extends ValueHolderPropertyDPSectionTab {

    private final PanelCheckBox disclosureCheckBox;
    private final LNLabel adjustmentLabel;
    private final LNLabel infoLabel;
    private final LNHyperlink accountLink;
    private final InnerFormPanel editorPanel;
    private final InnerFormPanel formPanel;
    private final SimpleMediaDocumentSource documentSource;
    private final PropertyChangeListener propertyListener;

    public CurrencyDifferenceTab() {
        super(UIText.DE("Währungsumrechnung"));

        disclosureCheckBox = new PanelCheckBox(UIText.DE("Ausweis des Unterschiedsbetrags aus Währungsumrechnung auf separatem Konto"));
        adjustmentLabel = LNLabel.createCaption(UIText.DE("(Anpassung an Stichtagskurs)"));
        infoLabel = new LNLabel();
        // updateLink adds a new navigation listener on each call, so this link keeps only the most
        // recent one and removes the previous one; otherwise one click would navigate once for
        // each earlier update.
        accountLink = new LNHyperlink() {
            private ActionListener actionListener = null;

            @Override
            public void addActionListener(final ActionListener listener) {
                if (actionListener != null) {
                    removeActionListener(actionListener);
                }
                super.addActionListener(listener);
                actionListener = listener;
            }
        };
        editorPanel = new InnerFormPanel();
        formPanel = new InnerFormPanel();

        documentSource = new SimpleMediaDocumentSource();
        // Dispatches on the property name. Switching to DELTA turns disclosure off and makes it
        // non-editable. Switching back to SALDO restores editability from the cached flag, without
        // restoring the disclosure value. Any other value type throws.
        propertyListener = evt -> {
            if (Util.equals(evt.getPropertyName(), "isDisclosure")) {
                updateLink();
            } else if (Util.equals(evt.getPropertyName(), "accountType") || Util.equals(evt.getPropertyName(), "isDisclosureAccountEditable")) {
                updateVisibility();
            } else if (Util.equals(evt.getPropertyName(), "valueType")) {
                final UnitAndValueTypeAccountPanel.ValueType type = (UnitAndValueTypeAccountPanel.ValueType) getModel().get("valueType");
                if (type == UnitAndValueTypeAccountPanel.ValueType.DELTA) {
                    getModel().set("isDisclosureAccountEditable", false);
                    getModel().set("isDisclosure", false);
                    updateVisibility();
                } else if (type == UnitAndValueTypeAccountPanel.ValueType.SALDO) {
                    getModel().set("isDisclosureAccountEditable", getModel().get("cachedIsDisclosureAccountEditable"));
                    updateVisibility();
                } else
                    throw new IllegalArgumentException("snh: unsupported value type " + type);
            }
        };
    }

    @Override
    protected void initDPSection(final DPSection section) {
        super.initDPSection(section);

        // The editor is read-only and displays whatever MediaDocument updateVisibility puts into
        // documentSource.
        final EmbeddedHTMLEditor editor = new EmbeddedHTMLEditor(getContext(), documentSource, new ReadOnlyHTMLEditorConfig());
        documentSource.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
        editorPanel.add(editor);
        // Relies on the model being set by super.initDPSection above, since updateLink reads it.
        updateLink();

        disclosureCheckBox.setModelAndKey(getModel(), "isDisclosure");
    }

    protected void initUI() {
        // Both panels occupy the same cell; updateVisibility keeps exactly one of them visible.
        add(0, 0, editorPanel);
        add(0, 0, formPanel);

        final FormLayout layout = FormLayout.createEmbeddedDefault(formPanel);
        layout.add(0, 0, disclosureCheckBox, FormAlignment.HORIZONTAL_FILL);
        // The info label spans all three columns of row 0 and shares them with the checkbox, link
        // and adjustment label; updateVisibility shows either the info label or the checkbox and
        // adjustment label.
        layout.add(0, 0, 2, 1, infoLabel, FormPanel.WEST);
        layout.add(1, 0, accountLink, FormPanel.WEST);
        layout.add(2, 0, adjustmentLabel, FormPanel.WEST);

        layout.addColumnToFillIfSpaceAvailable(0);
        layout.setColumnToCrunchIfNecessary(0, 20);
        disclosureCheckBox.setMinimumSize(disclosureCheckBox.getPreferredSize()); // we don't want the box to crunch
    }

    /**
     * Refreshes the view before registering, so the tab starts consistent even if no property
     * changes later; deactivate must remove the same four registrations.
     */
    protected void activate() {
        updateVisibility();
        getModel().getPropertyChangeFacade().addPropertyChangeListener("accountType", propertyListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener("valueType", propertyListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener("isDisclosureAccountEditable", propertyListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener("isDisclosure", propertyListener);
    }

    protected void deactivate() {
        getModel().getPropertyChangeFacade().removePropertyChangeListener("accountType", propertyListener);
        getModel().getPropertyChangeFacade().removePropertyChangeListener("valueType", propertyListener);
        getModel().getPropertyChangeFacade().removePropertyChangeListener("isDisclosureAccountEditable", propertyListener);
        getModel().getPropertyChangeFacade().removePropertyChangeListener("isDisclosure", propertyListener);
    }

    @Override
    public boolean shouldSetUsable(final Usable usable, final boolean enabled) {
        // Equivalent to accountLink, or whatever the superclass allows; for the link the
        // superclass is not consulted at all, so the link always accepts the request.
        return (!(usable == accountLink) && !super.shouldSetUsable(usable, enabled)) ? false : true;
    }

    private void updateVisibility() {
        // Hidden first so that only the form branch, through updateLink, can show it again.
        accountLink.setVisible(false);

        if (isCurrencyDifferenceEnabled()) {
            formPanel.setVisible(false);
            editorPanel.setVisible(true);

            // A fresh document is built on every refresh so the notice always names the current
            // master account.
            final MediaDocument document = new MediaDocument();
            document.addBlock(createNoticeTokenizer().createParagraphBlock());
            documentSource.setMediaDocument(document);
        } else {
            formPanel.setVisible(true);
            editorPanel.setVisible(false);

            // When adjustable, the checkbox and adjustment label are shown; otherwise only the
            // info label with its reason appears.
            final boolean adjustable = isSaldoAccountAdjustable();
            updateLink();

            adjustmentLabel.setVisible(adjustable);
            disclosureCheckBox.setVisible(adjustable);
            infoLabel.setVisible(!adjustable);
            if (infoLabel.isVisible()) {
                infoLabel.setText(getUnavailableReason());
            }
        }
    }

    private boolean isCurrencyDifferenceEnabled() {
        return (Boolean) getModel().get("isCurrencyDifferenceAccount");
    }

    /**
     * The master account must be non-null here. The %1 placeholder inside the hyperlink tags is
     * replaced by its name, and the HyperlinkContent supplies the internal URL built from its
     * object ID, so the rendered name becomes a link to that account.
     */
    private PhraseTokenizer createNoticeTokenizer() {
        final AccountTreeDataNode node = (AccountTreeDataNode) getModel().get("currencyDifferenceMasterAccount");
        final NameData name = node.getNameData();

        // parameters
        final UIText message = (UIText) UIText.textDE("Der Ausweis des Unterschiedsbetrags aus Währungsumrechnung wurde auf '<hyperlink>%1</hyperlink>' aktiviert.").param("%1", name)
                .build();
        final HyperlinkContent content = new HyperlinkContent(node.getNameData(), InternalURL.create(node.getObjectID()).toString(), name);

        return new PhraseTokenizer(message, new HyperlinkContent[] { content });
    }

    /**
     * Adjustable only when disclosure is editable, the account type is a currency balance and the
     * account is not a position-balance switch account.
     */
    private boolean isSaldoAccountAdjustable() {
        final AccountType accountType = (AccountType) getModel().get("accountType");
        return (Boolean) getModel().get("isDisclosureAccountEditable") && accountType.isCurrencySaldo() && !(Boolean) getModel().get("isPositionSaldoSwitchAccount");
    }

    @NotNull
    private UIText getUnavailableReason() {
        final boolean noTables = DimensionAccess.getInstance().createCurrencyConversionList().isEmpty();
        if ((Boolean) getModel().get("isPositionSaldoSwitchAccount")) {
            return UIText.DE("Die Einrichtung eines Delta-Währungskontos ist auf einem Konto für Positionssaldowechsel nicht möglich!");
        } else if (noTables) {
            return UIText.DE("Es gibt noch keine Wechselkurstabelle.");
        } else if (!isSaldoAccountAdjustable()) {
            return UIText.DE("Nur Bestandskonten (Datentyp = Währungsbetrag und Periodentyp = Saldo) unterliegen der Stichtagskursanpassung.");
        } else
            throw new IllegalStateException("snh: The text for the currency difference table tab is not defined!");
    }

    private void updateLink() {
        final AccountTreeDataNode node = (AccountTreeDataNode) getModel().get("currencyDifferenceAccount");
        // The link is shown only when disclosure is on and a difference account is set; clicking
        // it resolves the account's internal URL to a navigation point and navigates there.
        if ((Boolean) getModel().get("isDisclosure") && node != null) {

            this.accountLink.setText(node.getNameData());

            final DetailPanelContext context = getContext();
            accountLink.addActionListener(e -> {
                final String itemURI    = InternalURL.create(node.getObjectID()).toString();
                context.navigateTo(getAccessBridge().loadNavigationPoint(context, itemURI));
            });
            accountLink.setVisible(true);
        } else {
            accountLink.setVisible(false);
        }
    }

    /**
     * Obtains the bridge instance inside AccessController.doPrivileged.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
