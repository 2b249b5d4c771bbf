/*
 * Builds and runs an import dialog with a parser-specific settings panel on top and a
 * process-logger execution panel and button row below. createDialog sizes the dialog, creates the
 * instance and gives its content panel to a dialog builder. The state goes from IDLE to STARTED
 * when the execution hook accepts a start, to FINISHED when the task stops, and back to IDLE
 * through the back button. setState keeps the button labels and visibility in step with that
 * state. The controller carries the settings panel's import context over to the task.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.MemoryMonitorComponent;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerDetailsButton;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerExecutionPanel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Optional;
import java.util.function.Consumer;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_data.ColorStore;
import ln.ui_data.geom.Size;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ImportDialog {
	static final String infoImportTaskName = "INFO.Import";

	private final LNButton finishButton = new LNButton(UIText.DE("Fertig"));
	private final LNButton backButton = new LNButton(UIText.DE("Zurück"));
	private final ProcessLoggerExecutionPanel executionPanel;
	private final ProcessLoggerDetailsButton detailsButton;

	private ImportController controller;
	private SuSaParser.ImportDialogPanelController dialogPanelController;
	/**
	 * Null until buildLayout ends with setState(IDLE).
	 */
	private ImportState state;
	private final LNPanel contentPanel = new LNPanel();

	@NotNull
	static XDialog createDialog(@NotNull XComponent parent, UIContext context, ImportController controller, @NotNull SuSaParser.ImportDialogPanelController p) {
		XWindow owner = parent.getXWindow();

		// compute some decent size for the dialog
		Size size = computeDialogSize(p);

		// The parser's toString becomes both the dialog title and the execution panel's caption.
		Text text = Text.safeValueOf(controller.getParser().toString());
		ImportDialog importDialog = new ImportDialog(context, controller, p, text);
		return DialogBuilder.forSimple(context)
			.owner(owner)
			.title(text)
			.minimumSize(size.width, size.height)
			.content(importDialog.contentPanel)
			.background(ColorStore.WHITE)
			.onCancel(importDialog::runIfNotStarted)
			.onShow(p::onShow)
			.onClose(p::onClose)
			.create();
	}

	@NotNull
	private static Consumer<Runnable> guardedRunner(ImportDialog importDialog) {
		return r -> importDialog.runIfNotStarted(r);
	}

	@NotNull
	private static Size computeDialogSize(SuSaParser.ImportDialogPanelController p) {
		int w = 900;
		int h = 700;
		if (p != null) {
			Dimension panelSize = p.getImportDialogPanel().getJPanel().getPreferredSize();
			w = Math.max(w, panelSize.width);
			h = Math.max(h, panelSize.height + 300);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			w = Math.min(w, screenSize.width - 100);
			h = Math.min(h, screenSize.height - 150);
		}
		return Size.valueOf(w, h);
	}

	private ImportDialog(UIContext context, ImportController controller, SuSaParser.ImportDialogPanelController dialogPanelController, @NotNull Text text) {
		this.executionPanel = new ProcessLoggerExecutionPanel(context, true, text);
		// getDialog is null until the content panel sits in a window, so the Optional skips pack
		// in that case; once it is shown, toggling details re-packs the dialog.
		this.detailsButton = new ProcessLoggerDetailsButton(() -> this.executionPanel, () -> Optional.ofNullable(this.getDialog()).ifPresent(XWindow::pack));
		this.executionPanel.setDetailButtonVisibilityCallback(this.detailsButton::setVisible);
		this.controller = controller;
		this.dialogPanelController = dialogPanelController;
		// The stored import context is pushed into the settings panel only when both the context
		// and the panel controller exist.
		if (this.controller.getSuSaParserImportContext() != null) {
			if (this.dialogPanelController != null) {
				this.dialogPanelController.initBySuSaParserImportContext(this.controller.getSuSaParserImportContext());
			}
		}
		this.buildLayout();
	}

	/**
	 * Runs r when the state is IDLE or FINISHED, and also while it is still null during
	 * construction.
	 */
	void runIfNotStarted(Runnable r) {
		if (this.state != ImportState.STARTED) {
			r.run();
		}
	}

	private void buildLayout() {
		this.dialogPanelController.getImportDialogPanel().initialize();

		LNPanel buttonPanel = new LNPanel();
		HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonPanel);
		layout.addColumn(this.detailsButton);
		// The fillable empty column pushes the back, finish and memory-monitor columns to the
		// right, away from the details button.
		layout.addFillableColumn(new LNPanel());

		this.bindExecutionTask();

		this.finishButton.addActionListener(e -> {
			XDialog dialog = this.getDialog();
			assert dialog != null;
			// While IDLE the finish button cancels the dialog. It is unusable while STARTED, so in
			// practice commit happens only after FINISHED.
			if (this.state == ImportDialog.ImportState.IDLE) {
				dialog.cancel();
			} else {
				dialog.commit();
			}

		});

		// Going back returns to IDLE, collapses the details and re-binds the task so a new run can
		// start. It also re-enables the settings panel that canStart disabled.
		this.backButton.addActionListener(e -> {
			this.setState(ImportDialog.ImportState.IDLE);
			this.detailsButton.expand(false);
			this.bindExecutionTask();
			this.dialogPanelController.enableGUI();
		});
		layout.addColumn(this.backButton);
		layout.addColumn(this.finishButton);
		layout.addColumn(new MemoryMonitorComponent());
		this.backButton.setVisible(false);

		FormLayout layout1 = FormLayout.createDefault(this.contentPanel);
		int row = 0;
		if (this.dialogPanelController != null) {
			// The settings panel takes row 0 when present, and the execution area takes the next
			// row. Row 0 receives the extra space.
			layout1.add(0, row++, this.dialogPanelController.getImportDialogPanel().getJPanel(), FormAlignment.BOTH_FILL);
		}

		InnerFormPanel panel1 = new InnerFormPanel();
		FormLayout layout2 = FormLayout.createEmbeddedDefault(panel1);
		layout2.add(0, 0, this.executionPanel, FormAlignment.BOTH_FILL);
		layout2.add(0, 1, buttonPanel, FormAlignment.HORIZONTAL_FILL);
		layout2.setColumnToCrunchIfNecessary(0, 10);
		layout2.setRowToCrunchIfNecessary(0, 10);
		layout2.addRowToFillIfSpaceAvailable(0);
		layout2.addColumnToFillIfSpaceAvailable(0);
		layout1.add(0, row, panel1, FormAlignment.BOTH_FILL);

		layout1.addRowToFillIfSpaceAvailable(0);
		layout1.addColumnToFillIfSpaceAvailable(0);
		layout1.setRowToCrunchIfNecessary(0, 20);

		// Called last so the finish and back buttons start with their IDLE labels and visibility.
		this.setState(ImportState.IDLE);
	}

	private void bindExecutionTask() {
		this.executionPanel.setProcessLoggerTask(this.controller, "INFO.Import", new ProcessLoggerExecutionPanel.Hook() {
			public boolean canStart() {
				// Without a panel controller the task starts at once, with no context copy and no
				// change to STARTED.
				if (ImportDialog.this.dialogPanelController == null) {
					return true;
				}
				// Returning false leaves the task unstarted while the settings are not ready.
				if (!ImportDialog.this.dialogPanelController.checkReadyForParsing()) {
					return false;
				}
				ImportDialog.this.dialogPanelController.disableGUI();
				// The context must reach the controller before the task runs, because the
				// controller is the task passed in above.
				ImportDialog.this.controller.setSuSaParserImportContext(ImportDialog.this.dialogPanelController.getSuSaParserImportContext());
				ImportDialog.this.setState(ImportDialog.ImportState.STARTED);
				return true;
			}

			public void stopped(boolean cancelled) {
				// Both cancelled and normal stops lead to FINISHED.
				ImportDialog.this.setState(ImportState.FINISHED);
			}
		});
	}

	private void setState(@NotNull ImportState newState) {
		switch (newState) {
			case IDLE:
				this.finishButton.setUsable(true);
				this.finishButton.setText(UIText.DE("Abbrechen"));
				this.backButton.setVisible(false);
				break;
			case STARTED:
				// FINISHED does not reset the text, so after a run the finish button still reads
				// Weiter and commits.
				this.finishButton.setText(UIText.DE("Weiter"));
				this.finishButton.setUsable(false);
				break;
			case FINISHED:
				this.finishButton.setUsable(true);
				this.backButton.setVisible(true);
				break;
			default:
				throw new IllegalStateException("snh");
		}

		this.state = newState;
	}

	@Nullable
	private XDialog getDialog() {
		// Returns null before the panel is placed in a window. The cast expects that window to be
		// an XDialog.
		return (XDialog) this.contentPanel.getXWindowOrNull();
	}

	enum ImportState {
		IDLE,
		STARTED,
		FINISHED
	}
}
