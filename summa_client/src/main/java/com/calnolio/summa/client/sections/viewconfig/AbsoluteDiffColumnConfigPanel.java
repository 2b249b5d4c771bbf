/*
 * Adds a highlight checkbox to the shared diff-column panel and keeps it in step with the column
 * config. The checkbox is built in fillAdditionalPanel, which the superclass constructor calls
 * while laying out the panel. refreshPanel copies the config's highlight flag into the checkbox.
 * HighlightColumnListener, attached only between activate and deactivate, writes user changes back
 * and fires "columnConfigs".
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.financialviewconfig.AbsDiffFinancialViewColumnConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Panel shown to select and configure absolute diff columns.
 *
 */
class AbsoluteDiffColumnConfigPanel extends AbstractDiffColumnConfigPanel implements ColumnConfigPanelInterface {

    /**
     * Checkbox to set highlight in this column or not. Only for diff columns interesting. 
     */
    private LNCheckBox highlightCheckBox;

    /**
     * Listens on highlightCheckBox.
     */
    private HighlightColumnListener highlightListener;

    /**
     * Constructor.
     *
     * @param model the detail panel model containing the column configs
     */
    public AbsoluteDiffColumnConfigPanel(final DPSectionModel model) {
        // The superclass constructor builds the layout and so calls fillAdditionalPanel before
        // this body runs, so highlightCheckBox must stay without a field initializer, or it would
        // be reset to null afterwards.
        super(model);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public UIText getTypeName() {
        return UIText.DE("Differenz absolut");
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public UIText getFormulaDescription() {
        return UIText.DE("Vergleichswert - Referenzwert");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() {
        super.activate();
        // One listener instance is created and reused, so deactivate removes the same object that
        // activate added.
        if (highlightListener == null) {
            highlightListener = new HighlightColumnListener();
        }
        highlightCheckBox.getPropertyChangeFacade().addPropertyChangeListener(highlightListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivate() {
        super.deactivate();
        highlightCheckBox.getPropertyChangeFacade().removePropertyChangeListener(highlightListener);
    }

    @Override
    public void refreshPanel() {
        // The superclass constructor also calls this while config is still null, so the cast below
        // is only reached once a container is set.
        if (config != null) {
            // The flag makes the listener ignore the change event from setSelected, so refreshing
            // never writes the value back as an edit.
            panelRefreshInProgress = true;
            highlightCheckBox.setSelected(((AbsDiffFinancialViewColumnConfig)config).isHighlightColumn());
            panelRefreshInProgress = false;
        }
        super.refreshPanel();
    }

    @Override
    protected void fillAdditionalPanel(final int row, final int width, final FormLayout innerFormLayout) {
        highlightCheckBox = new LNCheckBox(UIText.DE("Spalte einfärben"));
        innerFormLayout.add(0, row, width, 1, highlightCheckBox);
    }

    /**
     * Listens to the highlightCheckBox to set highlight or not.
     */
    private class HighlightColumnListener implements PropertyChangeListener {

        public void propertyChange(final PropertyChangeEvent evt) {
            if (config == null || panelRefreshInProgress) {
                return;
            }
            boolean modified = false;
            if (evt.getSource() == highlightCheckBox) {
                // The setter's result tells whether the value changed, so an unchanged value fires
                // no event.
                modified = ((AbsDiffFinancialViewColumnConfig)config).setHighlightColumn((Boolean)evt.getNewValue());
            }
            if (modified) {
                model.firePropertyChange("columnConfigs");
            }
        }

    }
}
