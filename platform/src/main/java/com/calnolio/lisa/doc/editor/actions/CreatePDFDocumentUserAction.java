package com.calnolio.lisa.doc.editor.actions;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a printable document from a media document source and prints it or saves it to a file,
 * as the {@link CreatePDFDocumentConfig} says. The document is laid out as HTML; saving writes its
 * printed pages (A4) to a PDF file (OpenPDF).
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

	/**
	 * The document laid out by an editor's views, so its embedded objects show as the editor shows them (a cross
	 * reference, a place holder or a text reference as its text, an image as its pixels, loaded here, as the pages are
	 * printed at once).
	 */
	private JEditorPane createPane() {
		HTMLEditor editor = new HTMLEditor(context, source, new ReadOnlyHTMLEditorConfig());
		List<MediaDocumentObject> objects = new ArrayList<>();
		editor.getHTMLEditorDocument().createMediaDocument(false).fillWithMediaDocumentObjects(objects);
		for (MediaDocumentObject object : objects) {
			byte[] data = object instanceof MediaDocumentImage ? ((MediaDocumentImage) object).getImageData()
					: object instanceof MediaDocumentImageReference ? ((MediaDocumentImageReference) object).getImageData() : new byte[0];
			if (data == null) {
				((AbstractMediaDocumentImage) object).loadBackgroundDataSynchronously(source);
			}
		}
		JEditorPane pane = editor.getEditorPane();
		pane.setSize(595, 842);
		return pane;
	}

	@Override
	protected void execute(ActionEvent e) {
		try {
			if (config.isPrint()) {
				createPane().print();
			} else {
				save();
			}
		} catch (PrinterException | IOException ex) {
			JOptionPane.showMessageDialog(owner(), ex.getMessage(), String.valueOf(getName()), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void save() throws IOException, PrinterException {
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(String.valueOf(getName()).replaceAll("[\\\\/:*?\"<>|]", "_") + ".pdf"));
		if (chooser.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		save(chooser.getSelectedFile());
	}

	/** Writes the document to the file as a PDF: each page as printing lays it out on A4, one inch margins. */
	private void save(File file) throws IOException, PrinterException {
		Paper paper = new Paper();
		paper.setSize(PageSize.A4.getWidth(), PageSize.A4.getHeight());
		paper.setImageableArea(72, 72, paper.getWidth() - 144, paper.getHeight() - 144);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		Printable printable = createPane().getPrintable(null, null);
		Document document = new Document(PageSize.A4);
		try (OutputStream out = new FileOutputStream(file)) {
			PdfWriter writer = PdfWriter.getInstance(document, out);
			document.open();
			for (int page = 0;; page++) {
				PdfTemplate template = writer.getDirectContent().createTemplate(PageSize.A4.getWidth(), PageSize.A4.getHeight());
				Graphics2D graphics = template.createGraphics(PageSize.A4.getWidth(), PageSize.A4.getHeight());
				int result = printable.print(graphics, format, page);
				graphics.dispose();
				if (result == Printable.NO_SUCH_PAGE) {
					break;
				}
				if (page > 0) {
					document.newPage();
				}
				writer.getDirectContent().addTemplate(template, 0, 0);
			}
			document.close();
		}
	}
}
