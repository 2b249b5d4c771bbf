package com.calnolio.sarah.client.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSection;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ReportServlet;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A detail panel section configuring a report of the explorer node: the configuration fields of
 * the subclass, a button that checks the configuration, creates the report on the server and
 * hands the result to the subclass.
 */
public abstract class AbstractReportDPSection extends AbstractDPSection {

	protected final LNButton generateReportButton = new LNButton(UIText.DE("Bericht erstellen"));
	/** Whether the section is editable, as last set by the detail panel. */
	protected boolean usable;

	private final InnerFormPanel contentPanel = new InnerFormPanel();

	@Override
	public void initDPSection() {
		super.initDPSection();
		removeAll();
		add(contentPanel, BorderLayout.CENTER);
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(contentPanel);
		FormPanel configPanel = new FormPanel(UIText.DE("Allgemein"), true);
		fillCommonLayout(configPanel.getFormLayout(), 0);
		layout.addRow(configPanel);
		addAdditionalPanels(layout);
		layout.addRow(generateReportButton, FormLayout.WEST);
		addAdditionalResultComponents(layout);
		generateReportButton.addActionListener(event -> generateReportPressed());
	}

	private void generateReportPressed() {
		List<Data> errors = new ArrayList<>();
		validateConfig(errors);
		if (!errors.isEmpty()) {
			StringBuilder message = new StringBuilder();
			for (Data error : errors) {
				message.append(message.length() == 0 ? "" : "\n").append(error);
			}
			LNOptionPane.showErrorMessage(context == null ? null : context.getXWindow(), UIText.DE("Bericht erstellen"),
					Text.safeValueOf(message.toString()));
			return;
		}
		if (!buttonAction()) {
			return;
		}
		handleResultContainer(generateReport());
	}

	@Override
	public void setUsableComponents(boolean usable) {
		this.usable = usable;
		super.setUsableComponents(usable);
		generateReportButton.setUsable(!usable);
	}

	/** Adds the configuration fields to the general panel, from the given row on. */
	protected abstract void fillCommonLayout(FormLayout layout, int startRow);

	/** Adds the messages of what is missing in the configuration; none when the report can be created. */
	protected abstract void validateConfig(List<Data> errorMessages);

	/** Shows the result of a report run (null where the run failed and was reported already). */
	protected abstract void handleResultContainer(@Nullable ReportResultContainer result);

	/** Panels below the general panel. */
	protected void addAdditionalPanels(VerticalFormFlowLayout layout) {
	}

	/** Components below the button, e.g. to show the result. */
	protected void addAdditionalResultComponents(VerticalFormFlowLayout layout) {
	}

	/** Called before the report is created; false stops it (e.g. a dialog was cancelled). */
	protected boolean buttonAction() {
		return true;
	}

	/** The configuration changed: the shown button becomes valid again. */
	protected void validityChanged() {
		generateReportButton.setVisible(true);
	}

	/** The values of this run given to the server beside the stored configuration; null for none. */
	@Nullable
	protected ReportAdditionalParams getAdditionalParameters() {
		return null;
	}

	@NotNull
	protected Data getGenerateReportWaitingMsg() {
		return UIText.DE("Der Bericht wird erzeugt...");
	}

	/**
	 * Creates the report of the explorer node on the server, showing the progress; null where the
	 * call failed (the error was shown).
	 */
	@Nullable
	protected ReportResultContainer generateReport() {
		Object node = context == null ? null : context.getCurrentExplorerNode();
		if (!(node instanceof IdentifiableView)) {
			return null;
		}
		long objectID = ((IdentifiableView) node).getObjectID();
		ServletRequestAbortController abortController = new ServletRequestAbortController(context);
		ReportAdditionalParams additionalParameters = getAdditionalParameters();
		ServerAccessCall<ReportResultContainer> call = () -> ServletAccess.get(ReportServlet.class, abortController)
				.executeReadingCreateReport(objectID, additionalParameters);
		try {
			return ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(context, call, getGenerateReportWaitingMsg(),
					String.valueOf(objectID), abortController);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return null;
		}
	}
}
