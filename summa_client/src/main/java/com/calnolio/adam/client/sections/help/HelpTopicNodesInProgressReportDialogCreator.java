/*
 * Builds and shows a non-modal dialog that reports the help topics in progress below a given tree
 * node. showDialog creates the creator, whose inherited mainPanel and generateReportButton are
 * placed into a dialog that has only a cancel button. The overrides supply the base class's hooks.
 * generateViewer builds a read-only HTML editor over an empty MediaDocument, and generateReport
 * fetches the report from the help servlet. updateViewer swaps the report into the editor's
 * document source, and createPrintButton turns the current document into a PDF print action.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.DefaultUIContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.service.xwindowservice.swing.DialogIdUIInitialization;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionListener;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;

public final class HelpTopicNodesInProgressReportDialogCreator
	extends AbstractHelpTopicNodeReportActionDialogCreator<MediaDocument, HTMLEditor> {

	static void showDialog(final UIContext uiContext,
					  final TreeDataNode node) {
		final HelpTopicNodesInProgressReportDialogCreator dialogCreator = new HelpTopicNodesInProgressReportDialogCreator(uiContext, node);

		// The dialog is non-modal and its OK button is hidden, so the cancel button serves as the
		// finish button. The generate button is made the default button.
		DialogBuilder.forOKCancel(uiContext)
				.title(UIText.DE("Hilfethemen in Arbeit"))
				.content(dialogCreator.mainPanel)
				.setSpecialUIInitialization(
						new DialogIdUIInitialization(DialogBoundsConfig.Type.HelpTopicNodesInProgressReportAction))
				.notModal()
				.okayButtonHidden()
				.cancelButtonText(UIText.DE("Beenden (DE:Fertig)"))
				.defaultButton(dialogCreator.generateReportButton)
				.owner(uiContext)
				.create()
				.show();
	}

	/**
	 * The constructor is private, so instances exist only through showDialog.
	 */
	private HelpTopicNodesInProgressReportDialogCreator(final UIContext uiContext,
														 final TreeDataNode node) {
		super(node, uiContext);
	}

	@Override
	protected MediaDocumentSourceHyperlinkHandler getHyperLinkHandler() {
		return new DefaultMediaDocumentSourceHyperlinkHandler();
	}

	@Override
	protected HTMLEditor generateViewer() {
		final MediaDocumentSourceHyperlinkHandler hyperLinkHandler = getHyperLinkHandler();
		// The source starts with an empty MediaDocument; updateViewer later replaces it with each
		// fetched report.
		final DefaultSarahMediaDocumentSource mediaDocumentSource = new DefaultSarahMediaDocumentSource(hyperLinkHandler, new MediaDocument());
		final ReadOnlyHTMLEditorConfig editorConfig = new ReadOnlyHTMLEditorConfig();
		final HTMLEditor editor = new HTMLEditor(getUIContext(), mediaDocumentSource, editorConfig);
		editor.setEditable(false);

		return editor;
	}

	@Override
	protected LNButton createPrintButton(final HTMLEditor viewer) {
		// The document source is read when the button is clicked, so the print uses whatever
		// report updateViewer placed there most recently.
		final ActionListener actionListener = e -> {
			final DefaultSarahMediaDocumentSource mediaDocumentSource = (DefaultSarahMediaDocumentSource) viewer.getDocumentSource();
			// A report with a NIL title gets the node's navigation path text as its title, and
			// that title is then handed to the PDF action.
			if (mediaDocumentSource.getMediaDocumentTitle().isNIL()) {
				mediaDocumentSource.setMediaDocumentTitle(Text.safeValueOf(getNavigationPathText()));
			}

			final CreatePDFDocumentConfig config = CreatePDFDocumentConfig.createPrint16();
			// A new UI context is built from getOwner() and the current UI container, and it
			// serves the PDF action.
			final CreatePDFDocumentUserAction createPDFDocumentAction = new CreatePDFDocumentUserAction(new DefaultUIContext(getOwner(), getUIContext().getUiContainer()), mediaDocumentSource.getMediaDocumentTitle(), mediaDocumentSource, config);
			createPDFDocumentAction.executeNow(e);
		};

		final LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
		printButton.addActionListener(actionListener);

		return printButton;
	}

	@Override
	protected void updateViewer(final HTMLEditor viewer, final MediaDocument report) {
		// This cast holds for editors built by generateViewer, whose source is a
		// DefaultSarahMediaDocumentSource.
		final DefaultSarahMediaDocumentSource documentSource = (DefaultSarahMediaDocumentSource) viewer.getDocumentSource();
		documentSource.setMediaDocument(report);
	}

	@Override
	protected MediaDocument generateReport(final StatusListener statusListener, final ServletRequestAbortController abortController) throws ServerAccessException {
		// The abort controller goes to the servlet access, so the caller can cancel the request.
		final AdamHelpServlet helpServlet = ServletAccess.get(AdamHelpServlet.class, abortController);
		// The server builds the report from the node's object ID, and any failure reaches the
		// caller as a ServerAccessException.
		return helpServlet.readAllHelpTopicNodesInProgressBelowNodeMediaDocument(getNode().getObjectID());
	}
}
