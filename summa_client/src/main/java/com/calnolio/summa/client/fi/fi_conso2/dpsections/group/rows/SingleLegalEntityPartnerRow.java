/*
 * Edits and displays the single legal entity partner stored under singleLegalEntityPartner. A
 * selection field and a hyperlink share one cell of an inner form. shouldSetUsable shows the field
 * while the row is usable and the hyperlink while it is not, and also keeps the field visible when
 * no partner is set. The hyperlink text is refreshed from the model in init, in activate and
 * whenever the partner property changes, and clicking the link navigates to the selected partner.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public final class SingleLegalEntityPartnerRow extends AbstractGeneralPanelRow
{
    private final LNLabel label = LNLabel.createCaption(UIText.DE("Partner:"));
    private final LNHyperlink hyperlink = new LNHyperlink();
    private final LegalEntityPartnerSelectionField partnerSelectionField = new LegalEntityPartnerSelectionField( //
            partner -> {
                // An empty value is accepted only when the model says the partner started out
                // null; otherwise null gets the user-defined-only error text.
                if (partner == null)
                {
                    return ((Boolean) getModel().get("singleLegalEntityPartnerInitialNull")).booleanValue() ?
                            Text.NIL :
                            LegalEntityPartnerSelectionField.ONLY_USER_DEFINED_ALLOWED_ERROR_TEXT;
                }
                return LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_NULL.getErrorMessage(partner);
            });

    @Override
    public void addRow(FormLayout formLayout, int row)
    {
        formLayout.add(0, row, label, FormLayout.NORTHWEST);
        // Both widgets go to position 0,0 of the inner panel. Which one shows is left to the
        // visibility set in shouldSetUsable.
        InnerFormPanel fieldHolder = new InnerFormPanel();
        FormLayout layout = FormLayout.createEmbeddedDefault(fieldHolder);
        layout.add(0, 0, hyperlink);
        layout.add(0, 0, partnerSelectionField);
        layout.addColumnToFillIfSpaceAvailable(0);
        formLayout.add(1, row, fieldHolder, FormAlignment.HORIZONTAL_FILL);
    }

    @Override
    protected void init()
    {
        partnerSelectionField.initSelectionField(getModel(), "singleLegalEntityPartner");
        // The listener is registered for two properties but only reacts to
        // singleLegalEntityPartner, so a change to shouldAssignLegalEntityPartner alone does not
        // refresh the link text.
        getModel().getPropertyChangeFacade().addPropertyChangeListener("shouldAssignLegalEntityPartner", partnerChangeListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener("singleLegalEntityPartner", partnerChangeListener);
        hyperlink.addActionListener(e -> SingleLegalEntityPartnerRow.super.navigateTo((IdentifiableView) getModel().get("singleLegalEntityPartner"), "legalEntityPartnerSection_"));

        // Fills the link text once, so it is correct before any property change arrives.
        refreshPartnerText();
    }

    @Override
    protected void setVisible(boolean visible)
    {
        label.setVisible(visible);
        hyperlink.setVisible(visible);
    }

    @Override
    public void activate()
    {
        super.activate();
        partnerSelectionField.activate();
        refreshPartnerText();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        partnerSelectionField.deactivate();
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable1)
    {
        if (usable == partnerSelectionField)
        {
            partnerSelectionField.setUsable(usable1);
            // Example: in read mode (usable1 false) with no partner, the field still shows, since
            // the hyperlink text would be empty. With a partner set, the field is hidden and the
            // hyperlink takes over.
            partnerSelectionField.setVisible(usable1 || getModel().get("singleLegalEntityPartner") == null);
            return usable1;
        }
        else if (usable == hyperlink)
        {
            hyperlink.setVisible(!usable1);
            return !usable1;
        }
        else
        {
            return super.shouldSetUsable(usable, usable1);
        }
    }

    private void refreshPartnerText()
    {
        LegalEntityPartnerItemTreeDataNode selectedPartner = getSelectedPartner();
        hyperlink.setText(selectedPartner != null ? selectedPartner.getNameData() : Text.NIL);
    }

    private LegalEntityPartnerItemTreeDataNode getSelectedPartner()
    {
        return (LegalEntityPartnerItemTreeDataNode) getModel().get("singleLegalEntityPartner");
    }

    private final PropertyChangeListener partnerChangeListener = propertyChangeEvent -> {
        if (propertyChangeEvent.getPropertyName().equals("singleLegalEntityPartner"))
        {
            refreshPartnerText();
        }
    };
}
