package com.calnolio.common.ide.nodes;

import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerExecutionPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that runs programs: the first tab holds the execution panel (start, progress, log),
 * further tabs the dashboards the programs show. While a run goes on, the dialog can't be closed
 * and the dashboards can't be changed. Closing it commits (close button) or cancels (window).
 */
public abstract class AbstractIDEProgramExecutionDialogCreator {

	private final UIContext uiContext;
	private final JTabbedPane tabs = new JTabbedPane();
	private final JButton closeButton = new JButton("Schlie\u00dfen");
	private final JPanel content = new JPanel(new BorderLayout(0, 6));
	private final com.calnolio.lisa.widgets.LNPanel informationPanel = new com.calnolio.lisa.widgets.LNPanel();
	private ProcessLoggerExecutionPanel executionPanel;
	private volatile boolean running;

	protected AbstractIDEProgramExecutionDialogCreator(@NotNull UIContext uiContext) {
		this.uiContext = uiContext;
	}

	@NotNull
	public UIContext getUIContext() {
		return uiContext;
	}

	/** Shuts down what the dialog started; the dialog was closed as accepted. */
	protected abstract void commit();

	/** Shuts down what the dialog started; the dialog was closed otherwise. */
	protected abstract void cancel();

	@NotNull
	protected abstract ProcessLoggerExecutionPanel createProcessLoggerExecutionPanel() throws LicenseException;

	/** Builds the content; subclasses call it once their own fields are set. */
	protected void initGUI() throws LicenseException {
		executionPanel = createProcessLoggerExecutionPanel();
		tabs.insertTab("Ausf\u00fchrung", null, executionPanel, null, 0);
		tabs.setSelectedIndex(0);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(closeButton);
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		informationPanel.setVisible(false);
		content.add(informationPanel, BorderLayout.NORTH);
		content.add(tabs, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
	}

	/** A panel above the execution panel for notes on the run; hidden until a subclass fills and shows it. */
	@NotNull
	protected com.calnolio.lisa.widgets.LNPanel getInformationPanel() {
		return informationPanel;
	}

	@Nullable
	protected ProcessLoggerExecutionPanel getExecutionPanel() {
		return executionPanel;
	}

	/** Adds a dashboard a program shows as a tab named after it. */
	protected void addDashboardPanel(@NotNull Component dashboardPanel, @NotNull Data name) {
		runInEDT(() -> tabs.addTab(DisplayDataFormatContextManager.toDisplayString(name), dashboardPanel));
	}

	/** Called when a run starts: the dialog can't be closed and the dashboards not changed until it ends. */
	protected void disableCloseButtonAndConfigurationPanel() {
		setRunning(true);
	}

	/** Called when a run has ended. */
	protected void enableCloseButtonAndConfigurationPanel() {
		setRunning(false);
	}

	/** Whether a run may start now; by default while none runs. */
	protected boolean canStart() {
		return !running;
	}

	private void setRunning(boolean running) {
		this.running = running;
		runInEDT(() -> {
			closeButton.setEnabled(!running);
			for (int i = 1; i < tabs.getTabCount(); i++) {
				tabs.setEnabledAt(i, !running);
			}
		});
	}

	/** A builder for the dialog of the creator, whose content {@link #initGUI()} has built. */
	@NotNull
	protected static Builder createBuilder(@NotNull UIContext uiContext, @Nullable XWindow owner, @NotNull Data title, boolean modal,
			@NotNull AbstractIDEProgramExecutionDialogCreator creator) {
		return new Builder(owner != null ? owner : uiContext.getXWindow(), title, modal, creator);
	}

	public static final class Builder {

		private final XWindow owner;
		private final Data title;
		private final boolean modal;
		private final AbstractIDEProgramExecutionDialogCreator creator;

		private Builder(@Nullable XWindow owner, @NotNull Data title, boolean modal, @NotNull AbstractIDEProgramExecutionDialogCreator creator) {
			this.owner = owner;
			this.title = title;
			this.modal = modal;
			this.creator = creator;
		}

		@NotNull
		public XDialog create() {
			AbstractIDEProgramExecutionDialogCreator c = creator;
			XDialog dialog = new XDialog(owner, DisplayDataFormatContextManager.toDisplayString(title), c.content) {
				{
					getDialog().setModalityType(modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
				}

				@Override
				protected void windowClosingRequested() {
					if (!c.running) {
						cancel();
					}
				}

				@Override
				public void commit() {
					c.commit();
					super.commit();
				}

				@Override
				public void cancel() {
					c.cancel();
					super.cancel();
				}
			};
			c.closeButton.addActionListener(e -> dialog.commit());
			return dialog;
		}
	}

	/** Keeps the dialog closed to the user while the task runs and asks the creator whether it may start. */
	public static class ProcessLoggerExecutionPanelHook implements ProcessLoggerExecutionPanel.Hook {

		private final AbstractIDEProgramExecutionDialogCreator creator;
		private final ProcessLoggerTask<?> task;

		public ProcessLoggerExecutionPanelHook(@NotNull AbstractIDEProgramExecutionDialogCreator creator, @NotNull ProcessLoggerTask<?> task) {
			this.creator = creator;
			this.task = task;
		}

		@NotNull
		public ProcessLoggerTask<?> getTask() {
			return task;
		}

		@Override
		public boolean canStart() {
			if (!creator.canStart()) {
				return false;
			}
			creator.disableCloseButtonAndConfigurationPanel();
			return true;
		}

		@Override
		public void stopped(boolean cancelled) {
			creator.enableCloseButtonAndConfigurationPanel();
		}
	}

	private static void runInEDT(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
}
