/*
 * Owns the tabs shown under a position's property section and decides which of them are visible.
 * Four tabs are created with the object, while the saldo switch tab, the attribute tab and the
 * DPSectionTabManager are created in initialize. initialize must therefore come before setUsable,
 * activate, deactivate and getUIComponent. activate recomputes visibility from the model, listens
 * for visibility changes of the attribute tab, activates the manager and refits the window;
 * deactivate removes that listener again. Visibility depends on create mode, the model's ledger
 * flag and the type of the position model.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger.PositionSaldoSwitchDPSectionTabInLedgerContext;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import java.awt.Component;
import java.beans.PropertyChangeListener;

import ln.ui_x.XWindow;

public class PositionPropertiesTabDelegate implements Usable {

    private final DPSectionTab baseTab;
    private final DPSectionTab ledgerTab;
    private final DPSectionTab valuePercentageTab;
    private final DPSectionTab otherTab;
    /**
     * Left null until initialize runs, unlike the final tabs built in the constructor.
     */
    private DPSectionTab saldoSwitchTab;
    private AttributeEditpanelDPSectionTab attributeTab;

    /**
     * Kept only so isUsable can report the last value passed to setUsable.
     */
    private boolean usable = false;
    private DPSectionTabManager tabManager;
    private PositionPropertiesDPSectionModel model;

    public PositionPropertiesTabDelegate() {
        this.baseTab = new DataTypePropertyTab();
        this.ledgerTab = new TransactionTypePropertyTab();
        this.valuePercentageTab = new ValuePercentageDPSectionTab();
        this.otherTab = new AccountFrameworkPropertyTab();
    }

    @Override
    public void setUsable(boolean usable) {
        this.usable = usable;
        // Throws if called before initialize, because tabManager is assigned there.
        this.tabManager.setUsable(usable);
    }

    @Override
    public boolean isUsable() {
        return this.usable;
    }

    void initialize(DPSection dpSection) {
        model = (PositionPropertiesDPSectionModel) dpSection.getDPSectionModel();

        saldoSwitchTab = new PositionSaldoSwitchDPSectionTabInLedgerContext();

        attributeTab = AttributeEditpanelDPSectionTab.createWithoutAutoHide(AttributableDimensionType.VALUEHOLDER);

        tabManager = new DPSectionTabManager(
                this.baseTab,
                this.ledgerTab, saldoSwitchTab, this.valuePercentageTab, this.otherTab, attributeTab);

        // The manager's UI is built before the section is handed to it.
        tabManager.initUI();
        tabManager.initDPSection(dpSection);
    }

    void activate() {
        updateTabVisibility();

        // Added here and removed in deactivate, so the listener is only live while the section is
        // active and repeated activations do not stack it.
        attributeTab.addPropertyChangeListener("visibilityStateChanged", visibilityListener);
        this.tabManager.activate();
        // Resizes and centers the window after visibility changes, since hidden or shown tabs
        // change the needed size.
        fitWindow();
    }

    void deactivate() {
        this.tabManager.deactivate();
        attributeTab.removePropertyChangeListener("visibilityStateChanged", visibilityListener);
    }

    Component getUIComponent() {
        return this.tabManager.getUIComponent();
    }

    private void fitWindow() {
        final XWindow baseWindow = XWindow.ancestorOf(this.tabManager.getUIComponent());
        // XWindow.ancestorOf gives null when the component is not inside an XWindow, and then
        // nothing is resized.
        if (baseWindow != null) {
            baseWindow.pack();
            baseWindow.centerToScreen();
        }
    }

    private void updateTabVisibility() {
        // The model must hold a Boolean under this key, because the cast unboxes and a null value
        // would throw.
        boolean isLedgerPosition = (boolean) model.get("isLEdgerPosition");

        // While creating, only the base tab is shown; every other tab waits until the position
        // exists.
        if (model.isCreating()) {
            this.baseTab.setShow(true);
            this.ledgerTab.setShow(false);
            saldoSwitchTab.setShow(false);
            this.valuePercentageTab.setShow(false);
            this.otherTab.setShow(false);
            attributeTab.setShow(false);
        } else {
            this.baseTab.setShow(true);
            this.ledgerTab.setShow(isLedgerPosition);
            // Shown only for ledger positions whose position model is neither a statistic book nor
            // a sub-ledger. For example, a ledger position in a sub-ledger still shows the ledger
            // tab but hides this one.
            saldoSwitchTab.setShow(isLedgerPosition && isSaldoSwitchAllowed());
            this.valuePercentageTab.setShow(true);
            this.otherTab.setShow(true);
            attributeTab.setShow(attributeTab.hasContent());
        }
    }

    /**
     * Re-evaluates all tab visibility when the attribute tab reports a visibility change, so its
     * hasContent result takes effect at once.
     */
    private final PropertyChangeListener visibilityListener = e -> {
        if (e.getPropertyName().equals("visibilityStateChanged")) {
            updateTabVisibility();
        }
    };

    private boolean isSaldoSwitchAllowed() {
        // The model must hold a Long under positionModelOID, which the cast unboxes.
        long positionModelOID = (long) model.get("positionModelOID");
        return !StatisticsUtil.isStatisticBook(positionModelOID) && !StatisticsUtil.isSubLedger(positionModelOID);
    }
}
