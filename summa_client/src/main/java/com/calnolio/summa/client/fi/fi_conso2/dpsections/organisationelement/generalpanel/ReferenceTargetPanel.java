/*
 * Shows one row per controller row, each a caption label with an icon next to a hyperlink, and
 * navigates when a hyperlink is clicked. init stores the model, context and controller and builds
 * the empty rows once; it must run before activate or deactivate, which read those fields.
 * activate fills the rows and, when the controller gives a refresh key, listens on that model
 * property so every change refills them; deactivate removes that listener again. A click finds the
 * row by the link's position in the hyperlinks list, turns that row's OID into an internal URL and
 * has the detail panel context navigate to the point the access bridge loads for it.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller.ReferenceTargetController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.text.Text;

final class ReferenceTargetPanel extends InnerFormPanel {
    private PanelModel panelModel;
    private DetailPanelContext detailPanelContext;
    private ReferenceTargetController referenceTargetController;
    /**
     * Filled in row order by buildLayout, so list index i is controller row i for both this list
     * and hyperlinks.
     */
    private final List<LNLabel> labels = new ArrayList<>();
    private final List<LNHyperlink> hyperlinks = new ArrayList<>();
    /**
     * Refills every row from the controller on any change of the watched property, whatever the
     * event carries.
     */
    private final PropertyChangeListener refreshListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            ReferenceTargetPanel.this.refreshContent();
        }
    };
    private final ActionListener hyperlinkListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            // The position in the list is the controller row; the listener is only added to links
            // in this list, so the source is found.
            int index = ReferenceTargetPanel.this.hyperlinks.indexOf(event.getSource());
            InternalURL url = InternalURL.create(referenceTargetController.getHyperlinkOID(index));
            // The URL text is resolved in the panel's own context before the navigation is
            // started.
            NavigationPoint destination = getAccessBridge().loadNavigationPoint(ReferenceTargetPanel.this.detailPanelContext, url.toString());
            ReferenceTargetPanel.this.detailPanelContext.navigateTo(destination);
        }
    };

    public void init(PanelModel panelModel, DetailPanelContext detailPanelContext, ReferenceTargetController referenceTargetController) {
        this.panelModel = panelModel;
        this.detailPanelContext = detailPanelContext;
        this.referenceTargetController = referenceTargetController;
        // The rows exist but stay blank until activate calls refreshContent.
        this.buildLayout();
    }

    public void activate() {
        // With a null key no listener is added, so the content changes only when activate runs
        // again.
        if (this.referenceTargetController.getRefreshModelKey() != null) {
            this.panelModel.getPropertyChangeFacade().addPropertyChangeListener(this.referenceTargetController.getRefreshModelKey(), this.refreshListener);
        }

        // Runs on every activation, with or without a listener, so the rows show current
        // controller data when the panel appears.
        this.refreshContent();
    }

    public void deactivate() {
        if (this.referenceTargetController.getRefreshModelKey() != null) {
            this.panelModel.getPropertyChangeFacade().removePropertyChangeListener(this.referenceTargetController.getRefreshModelKey(), this.refreshListener);
        }

    }

    /**
     * Compares by identity, not equals, so only the link objects this panel created match.
     */
    public boolean isHyperlinkComponent(LNHyperlink hyperlink) {
        for (LNHyperlink current : this.hyperlinks) {
            if (current == hyperlink) {
                return true;
            }
        }

        return false;
    }

    private void buildLayout() {
        FormLayout layout = FormLayout.createEmbeddedDefault(this);

        // The row count is read once here; refreshContent reads it again and indexes these lists,
        // so it must not grow after init.
        for(int i = 0; i < this.referenceTargetController.getRowCount(); ++i) {
            // Empty placeholder caption; the real name and icon are set in refreshContent.
            LNLabel label = LNLabel.createCaption((Data) Text.NIL);
            this.labels.add(label);
            layout.add(0, i, label, FormLayout.LABEL_WEST);
            LNHyperlink hyperlink = new LNHyperlink();
            this.hyperlinks.add(hyperlink);
            hyperlink.addActionListener(this.hyperlinkListener);
            layout.add(1, i, hyperlink);
            // The minor gap goes only between rows, never above the first one.
            if (i != 0) {
                layout.setVerticalGapBefore(label, FormGap.MINOR_GAP);
            }
        }

    }

    private void refreshContent() {
        for(int i = 0; i < this.referenceTargetController.getRowCount(); ++i) {
            // The text may be replaced on each refresh; the listener list is not touched, so
            // clicks keep working.
            hyperlinks.get(i).setText(referenceTargetController.getHyperlinkName(i));
            LNLabel label = labels.get(i);
            label.setText((Data) referenceTargetController.getName(i));
            label.setIcon(IconService.get().createIcon(referenceTargetController.getSymbol(i)));
        }
    }

    private static SarahAccessBridge getAccessBridge() {
        // Fetches the bridge singleton inside a privileged block, so it runs with this code's own
        // permissions rather than those of its callers.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
