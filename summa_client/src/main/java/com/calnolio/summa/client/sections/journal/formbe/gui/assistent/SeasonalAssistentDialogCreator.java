package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.chart.LNChart;
import com.calnolio.lisa.chart.chartcat.ChartCatChart;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.beans.PropertyChangeListener;

import ln.base_concurrency.ThreadPool;
import ln.base_data.i18n.UIText;
import ln.base_log.Logger;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Creates and shows the dialog of the seasonal assistant.<br>
 */
public class SeasonalAssistentDialogCreator {
	/*
	 * Class provides:
	 * 
	 * 1. GUI stuff for SeasonAssistentDialog
	 */

	// Private fields ==================
	// ------------- GUI stuff
	private final LNPanel contentPanel = new LNPanel();
	private final LNChart chart = new ChartCatChart();
	private final LNButton applyButton = new LNButton(UIText.DE("Saisonalität anwenden"));
	private final LNLabel targetAreaLabel = LNLabel.createEmptyText();
	private final LNLabel successLabel = new LNLabel(
			UIText.DE("Saisonalität erfolgreich angewandt"));
	private final LNButton closeButton = new LNButton(UIText.DE("Beenden (DE:Fertig)"));
	// ------------- Business stuff
	private SeasonalAssistentChartModel chartModel;
	private SeasonalAssistentModel model;
	private PropertyChangeListener modelListener = evt -> {
		// for target area change and 
		// for periodicity change
		if (evt.getPropertyName().equals("targetArea")
				|| evt.getPropertyName().equals("periodicity")) {
			updateTargetAreaText();
		}
	};

	// Public methods ==================

	/**
	 * Shows a non-modal Dialog for the SeasonalAssistentModel.
	 * @param uiContext context of client ui 
	 * @param model
	 */
	public static void showDialog(UIContext uiContext, SeasonalAssistentModel model) {
		// The owner may be null. The chart model is activated only once the dialog is shown, and
		// closing the dialog releases the model.
		XWindow owner = uiContext.getUiContainer().getXWindowOrNull();
		SeasonalAssistentDialogCreator dialogCreator = new SeasonalAssistentDialogCreator(model);
		DialogBuilder.forSimple(uiContext)
				.owner(owner).title(UIText.DE("Saisonalität anwenden")).notModal()
				.content(dialogCreator.contentPanel)
				.disableFocusableWindowState()
				.onShow(dialogCreator::packAndRun)
				.onClose(dialogCreator::onClose).create().show();
	}

	// Private Constructor ==================
	
	/**
	 * Creates the GUI for the SeasonalAssistentModel and adds handling code
	 * @param model
	 */
	private SeasonalAssistentDialogCreator(SeasonalAssistentModel model) {
		// Layout must come first. buildLayout disables the apply button, and setModel re-enables
		// it through updateTargetAreaText when target areas exist. Reversing the order would leave
		// the button disabled.
		buildLayout();
		setModel(model);
	}

	/**
	 * Sets the model, registers the listener and creates the chart model
	 * @param model
	 */
	private void setModel(SeasonalAssistentModel model) {
		if (this.model != null) {
			// Removing the listener from the previous model keeps it from updating this dialog's
			// label.
			this.model.removePropertyChangeListener(modelListener);
		}
		this.model = model;
		this.model.addPropertyChangeListener(modelListener);

		updateTargetAreaText();
		if (chartModel != null) {
			// The old chart model is deactivated so its listener does not stay on the previous
			// model.
			chartModel.deactivate();
		}
		chartModel = new SeasonalAssistentChartModel(model);
		chart.setChartModel(chartModel);
	}

	// Private methods ==============================

	// called when the dialog is shown
	private void packAndRun(@NotNull Runnable onPackReady) {
		// update dialog layout
		getDialog().pack();

		// add listener to chart model
		activateChartModel();

		// do the work
		onPackReady.run();
	}

	// dialog containing the content panel
	@NotNull
	private XDialog getDialog() {
		return LNSwingUtilities.getXDialogAncestor(contentPanel);
	}

	// build component tree
	private void buildLayout() {
		FormPanel chartPanel = new FormPanel(UIText.DE("Saisonalität"), true);
		chartPanel.add(0, 0, chart.getComponent(), FormPanel.BOTH_FILL);
		chartPanel.addColToFillIfSpaceAvailable(0);
		chartPanel.addRowToFillIfSpaceAvailable(0);

		targetAreaLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

		successLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		successLabel.setVisible(false);

		FormPanel targetAreaPanel = new FormPanel(UIText.DE("Zielbereich"), true);
		targetAreaPanel.add(0, 0, targetAreaLabel, FormPanel.CENTER);
		// Erfolg: label is placed upon targetAreaLabel
		targetAreaPanel.add(0, 0, successLabel, FormPanel.CENTER);
		targetAreaPanel.add(0, 1, applyButton, FormPanel.CENTER);
		targetAreaPanel.addColToFillIfSpaceAvailable(0);

		LNPanel bottomPanel = new LNPanel();
		HorizontalFormFlowLayout bottomLayout = HorizontalFormFlowLayout
				.createEmbeddedDefault(bottomPanel);
		bottomLayout.addFillableColumn(closeButton,
				HorizontalFormFlowLayout.EAST);

		VerticalFormFlowLayout mainLayout = VerticalFormFlowLayout.createDefault(contentPanel);
		mainLayout.addFillableRow(chartPanel);
		mainLayout.addRow(targetAreaPanel);
		mainLayout.addRow(bottomPanel);
		mainLayout.setCrunchableRow(chartPanel, 0);

		closeButton.setFocusable(false);
		applyButton.setFocusable(false);

		closeButton.addActionListener(e -> {
			getDialog().close();
		});
		applyButton.addActionListener(e -> {
			applyValues();
		});

		applyButton.setEnabled(false);
	}

	// called when the dialog is shown
	private void activateChartModel() {
		// The constructor already sets chartModel, so a new one is created only if it is null;
		// activation registers the chart model's listener on the model.
		if (chartModel == null) {
			chartModel = new SeasonalAssistentChartModel(model);
		}
		chartModel.activate();
	}

	// called when the dialog is closed
	private void onClose() {
		releaseModel();
	}

	private void releaseModel() {
		// model.kill() runs only when a chart model exists.
		if (chartModel != null) {
			// remove listener
			chartModel.deactivate();

			// free resources
			model.kill();
		}
	}

	private void applyValues() {
		model.set(chartModel.getValues());

		// show success and hide area text for 3 sec
		successLabel.setVisible(true);
		// successLabel and targetAreaLabel share cell (0,0), so toggling their visibility swaps
		// which one is seen.
		targetAreaLabel.setVisible(false);

		// hide success and show text
		ThreadPool.getInstance().schedule(() -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				Logger.fatal(e1);
			}

			// start swing thread
			LNSwingUtilities.invokeLater(() -> {
				successLabel.setVisible(false);
				targetAreaLabel.setVisible(true);
			});
		});
	}

	private void updateTargetAreaText() {

		UIText caption;
		
		// Only periodicity types 3 to 6 have captions. Any other type throws
		// IllegalArgumentException, which through setModel also aborts construction. Zero areas
		// shows a prompt, one uses the singular wording, and more insert the count.
		int areaCount = model.getTargetAreaCount();
		int targetType = model.getPeriodicity().getType();
		
		// set text on target area panel
		if (areaCount == 0) {
			// Quartal
			if (targetType == 3) {
				caption = UIText.DE("Zielbereich: Bitte wählen Sie eine oder mehrere Eingabezellen für Quartalswerte.");
			}
			// Trimester
			else if (targetType == 4) {
				caption = UIText.DE("Zielbereich: Bitte wählen Sie eine oder mehrere Eingabezellen für Trimesterwerte.");
			}
			// Semester
			else if (targetType == 5) {
				caption = UIText.DE("Zielbereich: Bitte wählen Sie eine oder mehrere Eingabezellen für Semesterwerte.");
			}
			//Jahres
			else if (targetType == 6) {
				caption = UIText.DE("Zielbereich: Bitte wählen Sie eine oder mehrere Eingabezellen für Jahreswerte.");
			}
			else {
				// type has an invalid value 
				throw new IllegalArgumentException ("invalid periodicity type: " + targetType);
			}
		}
		else if (areaCount == 1) {
			// Quartal
			if (targetType == 3) {
				caption = UIText.DE("Zielbereich: Ein Quartalswert selektiert");
			}
			// Trimester
			else if (targetType == 4) {
				caption = UIText.DE("Zielbereich: Ein Trimesterwert selektiert");
			}
			// Semester
			else if (targetType == 5) {
				caption = UIText.DE("Zielbereich: Ein Semesterwert selektiert");
			}
			//Jahre
			else if (targetType == 6) {
				caption = UIText.DE("Zielbereich: Ein Jahreswert selektiert");
			}
			else {
				// else type has an invalid value
				throw new IllegalArgumentException ("invalid periodicity type: " + targetType);
			}
		}
		else {
			// Quartal
			if (targetType == 3) {
				caption = UIText.textDE("Zielbereich: %1 Quartalswerte selektiert")
						.param("%1", areaCount).build();
			}
			// Trimester
			else if (targetType == 4) {
				caption = UIText.textDE("Zielbereich: %1 Trimesterwerte selektiert")
						.param("%1", areaCount).build();
			}
			// Semester
			else if (targetType == 5) {
				caption = UIText.textDE("Zielbereich: %1 Semesterwerte selektiert")
						.param("%1", areaCount).build();
			}
			//Jahre
			else if (targetType == 6) {
				caption = UIText.textDE("Zielbereich: %1 Jahreswerte selektiert")
						.param("%1", areaCount).build();
			}
			else {
				// else type has an invalid value
				throw new IllegalArgumentException ("invalid periodicity type: " + targetType);
			}
		}

		// set text and enable / disable apply button 
		targetAreaLabel.setText(caption);
		// Applying requires at least one selected target area.
		applyButton.setEnabled(areaCount > 0);
	}
}
