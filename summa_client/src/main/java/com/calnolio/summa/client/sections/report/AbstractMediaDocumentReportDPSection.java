/*
 * Shows a generated report as a read-only HTML document in a report section, with a toolbar for
 * regenerating and printing it. The refresh button reruns generateReport and passes the result to
 * handleResultContainer. That method shows an error dialog for a failed result. On the first
 * success it builds the document source, editor and view. On later successes it only swaps in the
 * new document. The print button hands that same document source to a PDF print action.
 * validityChanged hides the view and both toolbar buttons again.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.report.AbstractReportDPSection;
import com.calnolio.sarah.shared.container.report.ExceptionReportResultContainer;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;
import com.calnolio.summa.shared.container.report.MediaDocumentReportResultContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractMediaDocumentReportDPSection extends AbstractReportDPSection {

	private final LNScrollPane scrollPane = LNScrollPane.create();

	private final LNButton refreshButton = LNButton.createToolbarButton(UIText.DE("Bericht aktualisieren"), Symbol.REFRESH_16,
			UIText.DE("Bericht aktualisieren"));

	private final LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));

	/**
	 * Null until the first successful report result, then created once and reused, so the editor
	 * stays bound to it and later results only replace its document; the print action reads this
	 * field.
	 */
	private SimpleMediaDocumentSource mediaDocumentSource;

	/**
	 * One listener serves both toolbar buttons and tells them apart by event source.
	 */
	private ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == refreshButton) {
				// A refreshed result goes through handleResultContainer, so errors and successes
				// are handled like any other result.
				ReportResultContainer result = generateReport();
				handleResultContainer(result);
			} else if (e.getSource() == printButton) {
				CreatePDFDocumentConfig config = CreatePDFDocumentConfig.createPrint16();
				new CreatePDFDocumentUserAction(context, getReportName(), mediaDocumentSource, config).executeNow(e);
			}
		}
	};

	// -- section initialization

	@Override
	public void initDPSection() {
		super.initDPSection();
		// Listeners are attached after the superclass initialization has run.
		refreshButton.addActionListener(actionListener);
		printButton.addActionListener(actionListener);
	}

	/**
	 * Puts the toolbar row, anchored west, above the scroll pane that holds the report editor.
	 */
	protected void addAdditionalResultComponents(VerticalFormFlowLayout formLayout) {
		InnerFormPanel toolBarPanel = new InnerFormPanel();
		HorizontalFormFlowLayout toolBarPanelLayout = HorizontalFormFlowLayout.createForToolBarButtons(toolBarPanel);
		toolBarPanelLayout.addColumn(printButton);
		toolBarPanelLayout.addColumn(refreshButton);
		formLayout.addRow(toolBarPanel, FormLayout.WEST);
		formLayout.addCrunchableAndFillableRow(scrollPane, 10);
	}

	/**
	 * Gets the title for the report that is being displayed.
	 * 
	 * @return title for report
	 */
	@NotNull
	protected abstract Data getReportName();

	// handle report result

	protected void handleResultContainer(ReportResultContainer result) {

		// A failed result shows a dialog unless the user aborted, and returns either way without
		// touching the view, so any earlier document stays on screen.
		if (result instanceof ExceptionReportResultContainer) {
			ExceptionReportResultContainer exceptionResult = (ExceptionReportResultContainer) result;
			if (exceptionResult.getErrorcode() != ExceptionReportResultContainer.USER_ABORT_EXCEPTION) {
				Exception exception = exceptionResult.getException();
				// When the exception wraps a cause, the cause's message is shown instead of the
				// wrapper's.
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Berichterstellung"), UITextBlock
						.textDE("Beim Erstellen ist ein Fehler aufgetreten:\n%1")
						.param("%1", LNException.getMessageDataFrom(exception.getCause() == null ? exception : exception.getCause()))
						.build());
			}
			return;
		}
		if (result instanceof MediaDocumentReportResultContainer) {
			// The first success builds the source, link handler and editor; later successes only
			// replace the document inside the existing source.
			if (mediaDocumentSource == null) {
				mediaDocumentSource = new SimpleMediaDocumentSource();
				mediaDocumentSource.setHyperlinkHandler(new NavigationLinkHandler());
				mediaDocumentSource.setMediaDocument(((MediaDocumentReportResultContainer) result).getMediaDocument());
				// The current explorer node must be an IdentifiableView; its object ID becomes the
				// internal URL recorded as the document's URL.
				IdentifiableView view = (IdentifiableView) model.getContext().getCurrentExplorerNode();
				mediaDocumentSource.setMediaDocumentTitleAndURL(getReportName(), InternalURL.create(view.getObjectID()).toString());
				HTMLEditor editor = new HTMLEditor(context, mediaDocumentSource, new ReadOnlyHTMLEditorConfig());
				editor.setEditable(false);
				scrollPane.setViewportView(editor);
			} else {
				mediaDocumentSource.setMediaDocument(((MediaDocumentReportResultContainer) result).getMediaDocument());
			}
			// After a success the toolbar and result view appear and the generate button is
			// hidden.
			refreshButton.setVisible(true);
			refreshButton.setUsable(true);
			printButton.setVisible(true);
			printButton.setUsable(true);
			scrollPane.setVisible(true);
			generateReportButton.setVisible(false);
			return;
		}
		// Any result type other than the two handled above is an error.
		throw new IllegalStateException("snh: unknown Report result.");
	}

	@Override
	protected void validityChanged() {
		// Hides the result view and the toolbar buttons when validity changes, so a report built
		// for the earlier state is not left visible.
		super.validityChanged();
		scrollPane.setVisible(false);
		refreshButton.setVisible(false);
		printButton.setVisible(false);
	}

	/**
	 * Fetches the bridge singleton inside a privileged block.
	 */
	private static SarahAccessBridge getAccessBridge() {
		return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
			public SarahAccessBridge run() {
				return SarahAccessBridge.getInstance();
			}
		});
	}

	/**
	 * Resolves hyperlinks in the report by loading a navigation point for the URL string and
	 * navigating the UI context to it.
	 */
	private final static class NavigationLinkHandler implements MediaDocumentSourceHyperlinkHandler {

		@Override
		public boolean isHyperlinkNavigationAvailable() {
			return true;
		}

		@Override
		public void handleHyperlink(UIContext context, String urlString) {
			context.navigateTo(getAccessBridge().loadNavigationPoint(context, urlString));
		}

	}

}
