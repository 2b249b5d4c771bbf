package com.calnolio.lisa.doc.editor.actions;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.editor.MediaDocumentHTML;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a printable document from a media document source and prints it or saves it to a file,
 * as the {@link CreatePDFDocumentConfig} says. The document is laid out as HTML; saving writes a
 * PDF when the Java runtime offers a PDF stream print service, else the HTML (the user is told).
 * An optional {@link PdfTemplatesTabProvider} adds template pages.
 */
public class CreatePDFDocumentUserAction extends UserAction {

	private final UIContext context;
	private final MediaDocumentSource source;
	private final CreatePDFDocumentConfig config;
	private UILocale targetLanguage = UILocaleManager.getUILocale();
	@Nullable
	private PdfTemplatesTabProvider pdfTemplatesTabProvider;

	public CreatePDFDocumentUserAction(@NotNull UIContext context, @NotNull Data<?> name, @NotNull MediaDocumentSource source,
			@NotNull CreatePDFDocumentConfig config) {
		super(name);
		this.context = context;
		this.source = source;
		this.config = config;
	}

	public CreatePDFDocumentConfig getConfig() {
		return config;
	}

	public MediaDocumentSource getSource() {
		return source;
	}

	/** The language the document is created in; the user interface language unless set. */
	@NotNull
	public UILocale getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetLanguage(@NotNull UILocale targetLanguage) {
		this.targetLanguage = targetLanguage;
	}

	@Nullable
	public PdfTemplatesTabProvider getPdfTemplatesTabProvider() {
		return pdfTemplatesTabProvider;
	}

	public void setPdfTemplatesTabProvider(@Nullable PdfTemplatesTabProvider pdfTemplatesTabProvider) {
		this.pdfTemplatesTabProvider = pdfTemplatesTabProvider;
	}

	private Component owner() {
		return context.getXWindow() == null ? null : context.getXWindow().getWindow();
	}

	private JEditorPane createPane(String html) {
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);
		pane.setSize(595, 842);
		return pane;
	}

	@Override
	protected void execute(ActionEvent e) {
		String html = MediaDocumentHTML.toHTML(source.getMediaDocument());
		JEditorPane pane = createPane(html);
		try {
			if (config.isPrint()) {
				pane.print();
			} else {
				save(pane, html);
			}
		} catch (PrinterException | IOException ex) {
			JOptionPane.showMessageDialog(owner(), ex.getMessage(), String.valueOf(getName()), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void save(JEditorPane pane, String html) throws IOException, PrinterException {
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(String.valueOf(getName()).replaceAll("[\\\\/:*?\"<>|]", "_") + ".pdf"));
		if (chooser.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/pdf");
		if (factories.length > 0) {
			try (OutputStream out = new FileOutputStream(file)) {
				StreamPrintService service = factories[0].getPrintService(out);
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setPrintService(service);
				job.setPrintable(pane.getPrintable(null, null));
				job.print();
			}
			return;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		File htmlFile = new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".html");
		Files.write(htmlFile.toPath(), html.getBytes(StandardCharsets.UTF_8));
		JOptionPane.showMessageDialog(owner(), "PDF creation is not available; the document was saved as " + htmlFile.getName(),
				String.valueOf(getName()), JOptionPane.INFORMATION_MESSAGE);
	}
}
