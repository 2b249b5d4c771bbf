/*
 * Builds a report panel for a help-topic tree node. The panel has a configuration section showing
 * the node's navigation path as clickable links. Below it is a result section that first shows
 * only a generate button and, after the first run, a toolbar plus the viewer. Subclasses supply
 * the viewer, the report computation, the viewer update and an optional print button.
 * runReportTask runs generateReport behind a please-wait dialog and hands the result out through a
 * one-element list, so the viewer is updated only when a result arrived. Failures are reported in
 * message dialogs and leave the viewer as it was.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.borders.BorderFactory;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitStatusForwarder;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.NodeServlet;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for help topic report action dialogs
 */
public abstract class AbstractHelpTopicNodeReportActionDialogCreator<K, T extends Component> {
	
	/**
	 * Caption placed in row 0, column 0 of the configuration panel, left of the navigation path
	 * links.
	 */
	private final LNLabel levelLabel = LNLabel.createCaption(UIText.DE("Ab Ebene:"));
	/**
	 * Built in the constructor from a server read of the node's path, and the source of
	 * getNavigationPathText.
	 */
	private final NavigationPathPanel navigationPathPanel;
	private final InnerFormPanel reportButtonPanel = new InnerFormPanel();
	/**
	 * Shown alone in the button panel until the first run, and enabled or disabled together with
	 * the refresh and print buttons by setGenerateReportButtonEnabled.
	 */
	protected final LNButton generateReportButton = new LNButton(UIText.DE("Bericht erzeugen"));
	private final InnerFormPanel reportPanel = new InnerFormPanel();
	/**
	 * Created once by generateViewer in the constructor; every run passes this same instance to
	 * updateViewer, and buildLayout places it into the report panel.
	 */
	private final T viewer;
	private final LNButton refreshButton = LNButton.createToolbarButton(UIText.DE("Bericht aktualisieren"),
			Symbol.REFRESH_16, UIText.DE("Bericht aktualisieren"));
	/**
	 * May be null when createPrintButton returns null, which is why setGenerateReportButtonEnabled
	 * and buildLayout both check it.
	 */
	private final LNButton printButton;
	/**
	 * Assigned only in the constructor and passed to fillConfigurationPanel and to the navigation
	 * path panel.
	 */
	private TreeDataNode node;
	protected final LNPanel mainPanel = new LNPanel();

	private final UIContainer uiContainer;
	private final UIContext uiContext;
	
	/**
	 * The order matters: the viewer must exist before createPrintButton receives it, and both must
	 * exist before buildLayout places them. Because generateViewer, createPrintButton,
	 * fillConfigurationPanel and isUsingScrollPane run inside this constructor, subclass field
	 * initializers have not yet run when they are called.
	 */
	protected AbstractHelpTopicNodeReportActionDialogCreator(final TreeDataNode node, @NotNull UIContext defaultUIContext) {
		uiContainer = defaultUIContext.getUiContainer();
		uiContext = defaultUIContext;
		this.node = node;
		navigationPathPanel = new NavigationPathPanel(defaultUIContext, node);
		viewer = generateViewer();
		printButton = createPrintButton(viewer);
		buildLayout();
	}
	
	public final TreeDataNode getNode() {
		return node;
	}

    public AppFrameViewConfig getViewConfig() {
        return uiContext.getAppFrameViewConfig();
    }

	protected final UIContext getUIContext() {
		return uiContext;
	}
	
	/**
	 * @return the window of the UI-Container where messages are shown, if problems occur during
	 *         the report run
	 */
	protected final XWindow getOwner() {
		// The window comes from the UI container taken from the context at construction.
		return uiContainer.getXWindow();
	}
	
	/**
	 * Returns the servlet used by the report; {@code null} by default.
	 */
	@Nullable
	protected Class<? extends PackagedResponseServlet> getServlet() {
		return null;
	}

	final String getNavigationPathText() {
		// Text of the last path element, or null if the path was empty or reading it failed before
		// the last element.
		return navigationPathPanel.getLastText();
	}

	/**
	 * Toggles generate, refresh and, when present, print as one group, so no run or print can
	 * start while disabled.
	 */
	protected void setGenerateReportButtonEnabled(final boolean isEnabled) {
		generateReportButton.setUsable(isEnabled);
		refreshButton.setUsable(isEnabled);
		if (printButton!=null) {
			printButton.setUsable(isEnabled);
		}
	}

	/**
	 * Creates a new instance of the viewer that shows the report output.
	 * @return a new instance of the viewer
	 */
	protected abstract T generateViewer();

	/**
	 * create a new report
	 * @param statusListener listener receiving status updates of the report creation
	 * @param abortController controller used to abort the server access of the report creation
	 * @return the result of the report
	 */
	protected abstract K generateReport(StatusListener statusListener, ServletRequestAbortController abortController) throws Exception;

	/**
	 * Update the viewer with the created report
	 * @param viewer
	 * @param report
	 */
	protected abstract void updateViewer(T viewer, K report);
	/**
	 * Creates a button which triggers the print action for this report. Can be {@code null}, then no print button
	 * is shown.
	 */
	protected abstract LNButton createPrintButton(T viewer);

	/**
	 * Overwrite this, if an {@link MediaDocumentSourceHyperlinkHandler} is necessary.
	 * @return the hyperlink handler, {@code null} by default
	 */
	protected MediaDocumentSourceHyperlinkHandler getHyperLinkHandler() {
		return null;
	}
	
	/**
	 * Runs the report task behind a please-wait dialog and updates the viewer with the result.
	 */
	final void runReportTask() {
		// The same abort controller goes to the please-wait dialog, where the user can cancel, and
		// to generateReport, where it aborts the server access.
		final ServletRequestAbortController abortController = new ServletRequestAbortController(uiContext);
		PleaseWaitStatusForwarder autoUpdateStatusTextTaskStatusListener = new PleaseWaitStatusForwarder();
		// A one-element list carries the result out of the lambda, because the lambda cannot
		// assign a local variable; it stays empty when generateReport throws.
		List<K> resultWrapper = new ArrayList<K>(1);
		Runnable analysisTask = createReportTask(abortController, autoUpdateStatusTextTaskStatusListener, resultWrapper);
		new PleaseWaitBuilder()
				.setUiContext(uiContext)
				.setMessage(UIText.DE("Der Bericht wird erzeugt..."))
				.setUserAbortController(abortController)
				.setStatusForwarder(autoUpdateStatusTextTaskStatusListener)
				.setTask(analysisTask).buildAndShow();
		// Checked after buildAndShow returns; if empty, the viewer keeps its previous content.
		if (!resultWrapper.isEmpty()) {
			updateViewer(viewer, resultWrapper.get(0));
		}
	}
	
	/**
	 * Overwrite this method to fill the configuration panel with new variables to configure,
	 * if the report will be done.
	 * @param configPanel
	 * @param configPanelRow
	 * @param node
	 */
	protected void fillConfigurationPanel(final FormPanel configPanel, final int configPanelRow,
										  final TreeDataNode node) {
	}

	protected boolean isUsingScrollPane() {
		return true;
	}
	
	private void buildLayout() {
		mainPanel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);

		// After the first run the button panel is hidden and the report panel shown, whatever the
		// run's outcome; from then on only refresh re-runs the report.
		generateReportButton.addActionListener(actionEvent -> {
			runReportTask();
			reportButtonPanel.setVisible(false);
			reportPanel.setVisible(true);
		});

		refreshButton.addActionListener(actionEvent -> {
			runReportTask();
		});
		
		// Row 0 holds the level caption and the path; fillConfigurationPanel receives row 1 so
		// subclasses add their own rows below.
		final FormPanel configPanel = new FormPanel(UIText.DE("Konfiguration"), true);
		configPanel.add(0, 0, levelLabel, FormPanel.LABEL_WEST);
		configPanel.add(1, 0, navigationPathPanel, FormPanel.HORIZONTAL_FILL);
		configPanel.addColToFillIfSpaceAvailable(1);
		fillConfigurationPanel(configPanel, 1, node);
		
		// Hidden until the generate button is first used; it shares a cell with the button panel.
		reportPanel.setVisible(false);

		VerticalFormFlowLayout reportContainer = VerticalFormFlowLayout.createDefault(reportPanel);
		final InnerFormPanel iconPanel = new InnerFormPanel();
		// Toolbar row above the viewer: the print button first, if any, then refresh.
		HorizontalFormFlowLayout iconLayout = HorizontalFormFlowLayout.createForToolBarButtons(iconPanel);
		if (printButton != null) {
			iconLayout.addColumn(printButton, FormPanel.WEST);
		}
		iconLayout.addColumn(refreshButton, FormPanel.WEST);
		reportContainer.addRow(iconPanel);

		// With a scroll pane, the pane and viewport are transparent and the vertical scrollbar
		// gets a 10-pixel empty border on its left; otherwise the viewer is added directly.
		if (isUsingScrollPane()) {
			final LNScrollPane scrollPane = LNScrollPane.create(viewer);
			scrollPane.setOpaque(false);
			scrollPane.getViewport().setOpaque(false);
			scrollPane.getVerticalScrollBar().setBorder(BorderFactory.getDefaultBorderFactory().createEmptyBorder(0, 10, 0, 0));
			scrollPane.getVerticalScrollBar().setOpaque(false);

			reportContainer.addCrunchableAndFillableRow(scrollPane, 30);
		} else {
			reportContainer.addCrunchableAndFillableRow(viewer, 30);
		}

		final FormPanel reportButtonContainer = new FormPanel(UIText.DE("Ergebnis"), false);
		reportButtonContainer.add(0, 0, reportPanel, FormPanel.BOTH_FILL);
		// Both panels occupy cell (0,0); their visibility, switched by the generate button,
		// decides which one is seen.
		reportButtonContainer.add(0, 0, reportButtonPanel, FormPanel.BOTH_FILL);
		reportButtonContainer.addColToFillIfSpaceAvailable(0);
		reportButtonContainer.addRowToFillIfSpaceAvailable(0);




		VerticalFormFlowLayout vFlow = VerticalFormFlowLayout.createDefault(reportButtonPanel);
		vFlow.addFillableRow(generateReportButton, 1, FormPanel.CENTER);


		// The main panel stacks the configuration panel above the result container, which takes
		// the remaining space.
		final VerticalFormFlowLayout embeddedFlowLayout = VerticalFormFlowLayout.createEmbeddedDefault(mainPanel);
		embeddedFlowLayout.addRow(configPanel);
		embeddedFlowLayout.addCrunchableAndFillableRow(reportButtonContainer, 300);
	}

	@NotNull
	private Runnable createReportTask(@NotNull ServletRequestAbortController abortController, @NotNull StatusListener statusListener, @NotNull List<K> resultWrapper) {
		// The task stores a successful report in the list and turns each kind of failure into a
		// message instead of propagating it.
		return () -> {
			try {
				K report = generateReport(statusListener, abortController);
				resultWrapper.add(report);
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(uiContext, e);
			} catch (UserAbortedException e) {
				LNOptionPane.showErrorMessage(uiContainer, UIText.DE("Bericht erzeugen"), UIText.DE(
						"Das Erzeugen des Berichtes wurde durch den Benutzer abgebrochen."));
			} catch (Exception e) {
				Logger.fatal(e);
				LNOptionPane.showErrorMessage(uiContainer, UIText.DE("Bericht erzeugen"),
						UITextBlock.textDE("Das Erzeugen des Berichts ist mit folgender Fehlermeldung fehlgeschlagen: %1")
								.param("%1", LNException.getMessageDataFrom(e)).build());
			}
		};
	}

	/**
	 * Row of hyperlinks, one per navigation point on the node's path, separated by arrow labels;
	 * each link navigates to its point when clicked.
	 */
	private static final class NavigationPathPanel extends InnerFormPanel {
		private String lastText;

		private NavigationPathPanel(final UIContext uiContext, final TreeDataNode node) {
			try {
				final HorizontalFormFlowLayout horizontalFlow = HorizontalFormFlowLayout.createEmbeddedDefault(this);

				final NodeServlet nodeServlet = ServletAccess.get(NodeServlet.class);
				// The path is read from the server through NodeServlet using the node's object ID.
				final NavigationPoint[] navigationPoints = nodeServlet.readNavigationPointPath(node.getObjectID());
				for (int i = 0; i < navigationPoints.length; i++) {
					// Each point is cast to InternalNavigationPoint to get its internal URL for
					// the link text.
					final InternalNavigationPoint navigationPoint = (InternalNavigationPoint)navigationPoints[i];
					final LNHyperlink hyperlink = new LNHyperlink(Text.safeValueOf(navigationPoint.getInternalURL().toMediaDocumentHyperlink().getText()));
					try {
						hyperlink.addActionListener(new NavigationPointActionListener(navigationPoints[i], uiContext));
						horizontalFlow.addColumn(hyperlink);
						// Arrows go between links only, and the last point's text is stored; for
						// points A, B, C the row reads A -> B -> C and lastText is C's text.
						if (i < navigationPoints.length - 1) {
							horizontalFlow.addColumn(new LNLabel(Text.valueOf(" -> ")));
						} else {
							lastText = navigationPoint.getInternalURL().toMediaDocumentHyperlink().getText();
						}
					} catch (final ServerAccessException e) {
						throw toServerAccessException(e);
					}
				}
			} catch (final ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(uiContext, e);
			}
		}

		private String getLastText() {
			return lastText;
		}
	}

	/**
	 * Click handler that asks the UI context to navigate to one stored navigation point.
	 */
	private static final class NavigationPointActionListener implements ActionListener {
		private final NavigationPoint navigationPoint;
		private final UIContext uiContext;

		private NavigationPointActionListener(final NavigationPoint navigationPoint, final UIContext uiContext) {
			this.navigationPoint = navigationPoint;
			this.uiContext = uiContext;
		}

		@Override
		public void actionPerformed(final ActionEvent actionEvent) {
			uiContext.navigateTo(navigationPoint);
		}
	}

	private static ServerAccessException toServerAccessException(final ServerAccessException ex) {
		return ex;
	}
}
