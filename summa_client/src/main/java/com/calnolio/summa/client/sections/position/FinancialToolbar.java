/*
 * Keeps a row of toolbar toggle buttons in step with the shared view configuration in both
 * directions. Six mutually exclusive buttons each stand for one view type number, and a separate
 * attention button switches the ledger get type between 23 and 25. Button events become deferred
 * writes on the view configuration. The "viewType" and "ledgerGetType" property changes that come
 * back are mapped onto button selection by updateSelection, and that listener is registered only
 * between activate and deactivate.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * The financial view toolbar.
 */
public final class FinancialToolbar extends AbstractFinancialToolbar {
    /**
     * Shared by button creation and the item listener's deselected branch, so the tooltip for get
     * type 25 comes from one place.
     */
    private static final UIText trafficFiguresTooltip = UIText.DE("Verkehrszahlen anzeigen");

    /**
     * Assigned before createButtons runs, because that method already calls updateSelection, which
     * reads it.
     */
    private final ClarkAppFrameViewConfig viewConfig2;
    /**
     * Makes the six view buttons exclusive, so selecting one through setSelected clears the
     * previous one; the ledger button stays outside it and toggles on its own.
     */
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private LNToggleButton periodViewButton;
    private LNToggleButton fullConsolidationButton;
    private LNToggleButton summaryConsolidationButton;

    private LNToggleButton singleColumnButton;
    private LNToggleButton valuationLevelButton;
    private LNToggleButton partnerButton;
    /**
     * One instance serves as the property, action and item listener, so deactivate must pass this
     * same object for removal to work.
     */
    private final ToolbarListener listener = new ToolbarListener();
    private LNToggleButton balanceDiffButton;
    /**
     * Applied in updateSelection for every recognised view type, so the ledger button's visibility
     * is fixed per toolbar and does not vary with the view.
     */
    private final boolean balanceDiffVisible;

    public FinancialToolbar(DefaultExplorerDetailSection section, boolean align, boolean balanceDiffVisible) {
        super(section, align);
        this.viewConfig2 = (ClarkAppFrameViewConfig) section.getExplorerContext().getAppFrameViewConfig();
        this.balanceDiffVisible = balanceDiffVisible;

        // Buttons definition
        createButtons();
    }

    @Override
    public void activate() {
        super.activate();
        // Registered here rather than in the constructor so an inactive toolbar receives no
        // configuration events; deactivate removes the same two registrations.
        viewConfig2.getPropertyChangeFacade().addPropertyChangeListener("viewType", listener);
        viewConfig2.getPropertyChangeFacade().addPropertyChangeListener("ledgerGetType", listener);
        updateSelection();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        viewConfig2.getPropertyChangeFacade().removePropertyChangeListener("viewType", listener);
        viewConfig2.getPropertyChangeFacade().removePropertyChangeListener("ledgerGetType", listener);
    }

    private void createButtons() {

        periodViewButton = LNToggleButton.createToolbarToggleButton(new Dimension(24, 24), (Data) Text.NIL, Symbol.VIEW_PERIOD_24, (Data) UIText.DE("Weitere Spalten in der Periodenansicht"));
        fullConsolidationButton = LNToggleButton.createToolbarToggleButton(new Dimension(24, 24), (Data) Text.NIL, Symbol.VIEW_CONSOLIDATION_24, (Data) UIText.DE("Vollständige Konsolidierungsübersicht"));
        summaryConsolidationButton = LNToggleButton.createToolbarToggleButton(new Dimension(24, 24), (Data) Text.NIL, Symbol.VIEW_CONSOLIDATION_SUMMARY_24, (Data) UIText.DE("Verkürzte Konsolidierungsübersicht"));

        singleColumnButton = LNToggleButton.createToolbarToggleButton(new Dimension(24, 24), (Data) Text.NIL, Symbol.VIEW_SINGLE_COLUMN_24, (Data) UIText.DE("Einzelner Buchungskreis oder Kostenstelle"));
        valuationLevelButton = LNToggleButton.createToolbarToggleButton(new Dimension(24, 24), (Data) Text.NIL, Symbol.VIEW_VALUATIONLEVEL_24, (Data) UIText.DE("Bewertungsebenen in den Spalten"));
        partnerButton = LNToggleButton.createToolbarToggleButton(new Dimension(24, 24), (Data) Text.NIL, Symbol.VIEW_LEGALENTITYPARTNER_24, (Data) UIText.DE("Partner in den Spalten"));
        balanceDiffButton = LNToggleButton.createAttentionToolbarToggleButton(new Dimension(24, 24), (Data) Text.NIL, Symbol.VIEW_BALANCE_DIFF_24, (Data) trafficFiguresTooltip);

        buttonGroup.add(periodViewButton);
        buttonGroup.add(singleColumnButton);
        buttonGroup.add(fullConsolidationButton);
        buttonGroup.add(summaryConsolidationButton);
        buttonGroup.add(valuationLevelButton);
        buttonGroup.add(partnerButton);

        // Buttones Groups definition
        ToolBarGroup dimensionGroup = newGroup("dimensionToolBarGroup", 3);
        // buttons added in order they are displayed
        dimensionGroup.add(periodViewButton);
        dimensionGroup.add(singleColumnButton);
        // Summary consolidation is displayed before full consolidation, which is a different order
        // from the one used for the button group.
        dimensionGroup.add(summaryConsolidationButton);
        dimensionGroup.add(fullConsolidationButton);
        dimensionGroup.add(valuationLevelButton);
        dimensionGroup.add(partnerButton);

        ToolBarGroup othersGroup = newGroup("otherToolBarGroup", 4);
        // buttons added in order they are displayed
        othersGroup.add(getOtherGroupButton());
        othersGroup.add(balanceDiffButton);

        periodViewButton.addActionListener(listener);

        singleColumnButton.addActionListener(listener);
        fullConsolidationButton.addActionListener(listener);
        summaryConsolidationButton.addActionListener(listener);

        valuationLevelButton.addActionListener(listener);
        partnerButton.addActionListener(listener);
        // Evaluated once at creation, so the partner button keeps this visibility even though
        // updateSelection can still select it for view type 7.
        partnerButton.setVisible(LegalEntityPartnerUtil.isPartnerDimensionEnabled());

        // An item listener also fires when updateSelection changes the selection in code; the
        // equality check in setLedgerGetTypeLater stops that from re-queuing a value the
        // configuration already holds.
        balanceDiffButton.addItemListener(listener);

        // Sets the initial button state from the configuration during construction, before
        // activate is ever called.
        updateSelection();

    }

    private void updateSelection() {

        // Get type 25 clears the ledger button and any other value selects it; for 23 the
        // resulting item event finds the configuration already at 23 and schedules nothing.
        switch(viewConfig2.getLedgerGetType()) {
            case 25:
                balanceDiffButton.setSelected(false);
                break;
            default:
                balanceDiffButton.setSelected(true);
                break;
        }

        // Each recognised view type selects its button and reapplies the ledger button's
        // visibility; any other value throws, so a new view type needs a case here and a matching
        // branch in actionPerformed.
        switch(viewConfig2.getViewType()) {
            case 2:
                fullConsolidationButton.setSelected(true);
                balanceDiffButton.setVisible(balanceDiffVisible);
                break;

            case 5:
                summaryConsolidationButton.setSelected(true);
                balanceDiffButton.setVisible(balanceDiffVisible);
                break;
            case 1:
                periodViewButton.setSelected(true);
                balanceDiffButton.setVisible(balanceDiffVisible);
                break;
            case 4:
                singleColumnButton.setSelected(true);
                balanceDiffButton.setVisible(balanceDiffVisible);
                break;
            case 6:
                valuationLevelButton.setSelected(true);
                balanceDiffButton.setVisible(balanceDiffVisible);
                break;
            case 7:
                partnerButton.setSelected(true);
                balanceDiffButton.setVisible(balanceDiffVisible);
                break;
            default:
                throw new IllegalArgumentException("unknow type; " + viewConfig2.getViewType());
        }
    }

    private class ToolbarListener implements PropertyChangeListener, ActionListener, ItemListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("viewType")) {
                updateSelection();
            }
            if (evt.getPropertyName().equals("ledgerGetType")) {
                updateSelection();
            }
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == periodViewButton) {
                setViewTypeLater(1);
            } else if (e.getSource() == fullConsolidationButton) {
                setViewTypeLater(2);
            } else if (e.getSource() == summaryConsolidationButton) {
                setViewTypeLater(5);

            } else if (e.getSource() == singleColumnButton) {
                setViewTypeLater(4);
            } else if (e.getSource() == valuationLevelButton) {
                setViewTypeLater(6);
            } else if (e.getSource() == partnerButton) {
                setViewTypeLater(7);
            } else {
                throw new IllegalArgumentException("Unknown Source: " + e.getSource() + ", Class: " +
                    e.getSource().getClass());
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getSource() == balanceDiffButton) {
                // The selected state requests get type 23 and switches the tooltip; the deselected
                // state requests 25 and restores the shared tooltip.
                if (balanceDiffButton.isSelected()) {
                    FinancialToolbar.this.balanceDiffButton.setToolTipText((Data) UIText.DE("Salden anzeigen"));
                    setLedgerGetTypeLater((byte) 23);
                } else {
                    FinancialToolbar.this.balanceDiffButton.setToolTipText((Data) trafficFiguresTooltip);
                    setLedgerGetTypeLater((byte) 25);
                }
            } else {
                throw new IllegalArgumentException("shn");
            }
        }

        /**
         * Uses SwingUtilities.invokeLater so that the configuration write, and the "viewType"
         * event it causes, run after the current click has finished dispatching.
         */
        private void setViewTypeLater(final int viewType) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    viewConfig2.setViewType(viewType);
                }
            });
        }

        private void setLedgerGetTypeLater(final byte getType) {
            // The current value is compared now, when the event fires, not when the deferred
            // runnable later executes.
            if (viewConfig2.getLedgerGetType() != getType) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        viewConfig2.setLedgerGetType(getType);
                    }
                });
            }
        }
    }

}
