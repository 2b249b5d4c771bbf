package com.calnolio.lisa.doc.pdf.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The actions that print a document as PDF and save it as a PDF file, one pair per document source
 * (see {@link CreatePDFDocumentUserAction}). Made with a {@link PDFUserActionListBuilder}.
 */
public class PDFUserActionList extends UserActionList {

	/** Makes the list; without sources it stays empty. */
	public static final class PDFUserActionListBuilder {

		@NotNull
		private final UIContext context;
		private final List<MediaDocumentSource> sources = new ArrayList<>();
		private boolean printWithReferences;
		@NotNull
		private Data<?> printTitle = UIText.DE("Als PDF-Dokument drucken");
		@NotNull
		private Data<?> saveTitle = UIText.DE("Als PDF-Dokument speichern");

		public PDFUserActionListBuilder(@NotNull UIContext context) {
			this.context = context;
		}

		/** The documents printed and saved; replaces those set before. */
		@NotNull
		public PDFUserActionListBuilder setMediaDocumentSources(@NotNull MediaDocumentSource... sources) {
			this.sources.clear();
			this.sources.addAll(Arrays.asList(sources));
			return this;
		}

		/**
		 * Whether the documents are printed with their references (e.g. the referenced documents
		 * listed at the end); the sources that know references read it from the list.
		 */
		@NotNull
		public PDFUserActionListBuilder setPrintWithReferences(boolean printWithReferences) {
			this.printWithReferences = printWithReferences;
			return this;
		}

		/** The name of the print action. */
		@NotNull
		public PDFUserActionListBuilder setPrintTitle(@Nullable Data<?> printTitle) {
			if (printTitle != null) {
				this.printTitle = printTitle;
			}
			return this;
		}

		/** The name of the save action. */
		@NotNull
		public PDFUserActionListBuilder setSaveTitle(@Nullable Data<?> saveTitle) {
			if (saveTitle != null) {
				this.saveTitle = saveTitle;
			}
			return this;
		}

		@NotNull
		public PDFUserActionList build() {
			return new PDFUserActionList(this);
		}
	}

	private final boolean printWithReferences;
	private final List<CreatePDFDocumentUserAction> pdfActions = new ArrayList<>();

	private PDFUserActionList(@NotNull PDFUserActionListBuilder builder) {
		this.printWithReferences = builder.printWithReferences;
		for (MediaDocumentSource source : builder.sources) {
			CreatePDFDocumentUserAction print = new CreatePDFDocumentUserAction(builder.context, builder.printTitle, source,
					CreatePDFDocumentConfig.createPrint16());
			CreatePDFDocumentUserAction save = new CreatePDFDocumentUserAction(builder.context, builder.saveTitle, source,
					CreatePDFDocumentConfig.createSave16());
			pdfActions.add(print);
			pdfActions.add(save);
			add(print);
			add(save);
		}
	}

	/** Whether the documents are printed with their references. */
	public boolean isPrintWithReferences() {
		return printWithReferences;
	}

	/** The print and save actions of the list, in their order. */
	@NotNull
	public List<CreatePDFDocumentUserAction> getPDFActions() {
		return Collections.unmodifiableList(pdfActions);
	}
}
