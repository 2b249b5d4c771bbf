/*
 * Shows voting results as a chart, with two mutually exclusive toggle buttons that switch the
 * chart model between two chart types. The constructor only builds the toolbar and layout.
 * bindModel then creates a VotingChartModel from the section model, installs it in the chart,
 * hooks the buttons, and listens for "VotingOption" changes. A button selection, each such change,
 * and bindModel itself all call refreshVisibility, which hides the chart and disables both buttons
 * while the total vote count is zero. Panel usability goes through LNSwingUtilities with this
 * panel as the callback.
 */
package com.calnolio.adam.client.sections.voting;

import com.calnolio.lisa.chart.LNChart;
import com.calnolio.lisa.chart.chartcat.ChartCatChart;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * Panel to display the voting result in a graphic diagram.
 *
 */
public class VotingResultGraphPanel extends InnerFormPanel implements Usable, Usable.Callback {
    private final LNChart chart = new ChartCatChart();
    private LNToggleButton barChartButton = LNToggleButton.createToolbarToggleButton(
            Text.NIL, Symbol.CHART_BAR_16, UIText.DE("Balken-Diagramm"));
    private LNToggleButton pieChartButton = LNToggleButton.createToolbarToggleButton(
            Text.NIL, Symbol.CHART_PIE_16, UIText.DE("Kreis-Diagramm"));
    /**
     * Null until bindModel; refreshVisibility dereferences it.
     */
    private VotingDPSectionModel sectionModel;

    private VotingChartModel chartModel;
    private boolean usable;

    /** Listener for changes in the button group. */
    private final ItemListener itemListener = new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent pE) {
            // Only SELECTED events act; the DESELECTED event that the group fires for the other
            // button is ignored.
            if (pE.getStateChange() == ItemEvent.SELECTED) {
                if (pE.getSource() == pieChartButton) {
                    // pie chart
                    chartModel.setChartType((byte) 7);
                } else if (pE.getSource() == barChartButton) {
                    // bar chart
                    chartModel.setChartType((byte) 1);
                }

                refreshVisibility();
            }
        }
    };

    /**
     * Default constructor.
     */
    public VotingResultGraphPanel() {
        super();
        buildToolbar();
    }

    @Override
    public void setUsable(final boolean pUsable) {
        // Stored so that isUsable can report it; the actual component updates are delegated below.
        usable = pUsable;
        LNSwingUtilities.updateUsability(this, this, pUsable);
    }

    @Override
    public boolean isUsable() {
        return usable;
    }

    /**
     * Accepts the two chart buttons for either value, and every other component only when pUsable
     * is true.
     */
    @Override
    public boolean shouldSetUsable(final Usable pComponent, final boolean pUsable) {
        //CHECKSTYLE:OFF
        return pComponent == pieChartButton || pComponent == barChartButton || pUsable;
        //CHECKSTYLE:ON
    }

    /**
     * Binds the panel to the model, i.e. the panel components are configured according to the model.
     *
     * @param pParentModel the section model
     */
    void bindModel(final VotingDPSectionModel pParentModel) {
        sectionModel = pParentModel;
        chartModel = new VotingChartModel(sectionModel);
        chart.setChartModel(chartModel);
        // Listeners are added here because chartModel exists only after binding; each call to
        // bindModel adds another set.
        pieChartButton.addItemListener(itemListener);
        barChartButton.addItemListener(itemListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("VotingOption", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pPropertyChangeEvent) {
                refreshVisibility();
            }
        });
        // Initial sync, so the buttons and chart match the current count before any event arrives.
        refreshVisibility();
    }

    private void buildToolbar() {
        final InnerFormPanel tools = new InnerFormPanel();
        final HorizontalFormFlowLayout toolLayout = HorizontalFormFlowLayout.createForToolBarButtons(tools);
        toolLayout.addFillableColumn(pieChartButton);
        toolLayout.addFillableColumn(barChartButton);

        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        layout.addRow(tools, FormAlignment.NORTHWEST);
        layout.addRow(chart.getComponent(), FormAlignment.BOTH_FILL);

        // The group keeps exactly one of the two buttons selected.
        final ButtonGroup group = new ButtonGroup();
        group.add(barChartButton);
        group.add(pieChartButton);

        // The pie button is preselected before bindModel attaches the listener, so this selection
        // sets no chart type.
        group.setSelected(pieChartButton.getModel(), true);
    }

    private void refreshVisibility() {
        // Example: a total of 0 disables both buttons and hides the chart, while a total of 3
        // enables the buttons and shows it.
        final boolean hasVotes = sectionModel.getTotalVoteCount() > 0;
        barChartButton.setUsable(hasVotes);
        pieChartButton.setUsable(hasVotes);
        chart.getComponent().setVisible(hasVotes);
    }
}
