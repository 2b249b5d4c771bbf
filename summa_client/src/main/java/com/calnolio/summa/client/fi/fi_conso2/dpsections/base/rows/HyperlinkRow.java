/*
 * Row with a caption and a hyperlink bound to a model key. A click reads the object stored under
 * that key and navigates to it in the section named by sectionKey. Subclasses can override
 * navigateTo(IdentifiableView) to navigate some other way.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class HyperlinkRow extends AbstractGeneralPanelRow {
    private final LNLabel label = LNLabel.createCaption();
    private final LNHyperlink hyperlink = new LNHyperlink();
    private final String modelKey;
    private final String sectionKey;


    public HyperlinkRow(@NotNull UIText label, String modelKey) {
        // Leaves sectionKey null; GeneralLedgerRow uses this constructor and overrides navigateTo,
        // so that key is never passed on there.
        this(label, modelKey, null);
    }

    public HyperlinkRow(@NotNull UIText label, String modelKey, String sectionKey) {
        this.modelKey = modelKey;
        this.sectionKey = sectionKey;
        this.label.setText((Data) label);
    }

    @Override
    public void addRow(FormLayout layout, int rowIndex) {
        layout.add(0, rowIndex, label, FormPanel.LABEL_WEST);
        layout.add(1, rowIndex, hyperlink, FormPanel.WEST);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable1) {
        // Inverts usability for the hyperlink: when the panel is editable the link is unusable,
        // and when the panel is read-only the link is usable.
        if (Util.equals(usable, hyperlink)) {
            return !usable1;
        }
        // invoke super implementation
        return super.shouldSetUsable(usable, usable1);
    }

    @Override
    protected void init() {
        // modelKey is bound here because the model is reachable only once the holder is set.
        this.hyperlink.setModelAndKey(getModel(), modelKey);
        this.hyperlink.addActionListener(linkListener);
    }

    @Override
    protected void setVisible(boolean visible) {
        this.label.setVisible(visible);
        this.hyperlink.setVisible(visible);
    }

    protected void navigateTo(IdentifiableView identifiableView) {
        navigateTo(identifiableView, sectionKey);
    }

    private final ActionListener linkListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == hyperlink) {
                // Read at click time, so navigation follows the model's current value under
                // modelKey.
                IdentifiableView identifiableView = (IdentifiableView) getModel().get(modelKey);
                navigateTo(identifiableView);
            }
        }
    };

}
