package com.calnolio.lisa.doc.editor.actions;

/**
 * What a {@link CreatePDFDocumentUserAction} does with the document it creates: print it or save it
 * to a file; the size of the action's symbol.
 */
public final class CreatePDFDocumentConfig {

	/** What happens with the created document. */
	public enum Target {
		PRINT, SAVE
	}

	private final Target target;
	private final int symbolSize;

	private CreatePDFDocumentConfig(Target target, int symbolSize) {
		this.target = target;
		this.symbolSize = symbolSize;
	}

	/** Prints the document; 16 pixel symbol. */
	public static CreatePDFDocumentConfig createPrint16() {
		return new CreatePDFDocumentConfig(Target.PRINT, 16);
	}

	/** Saves the document to a file the user chooses; 16 pixel symbol. */
	public static CreatePDFDocumentConfig createSave16() {
		return new CreatePDFDocumentConfig(Target.SAVE, 16);
	}

	public Target getTarget() {
		return target;
	}

	public boolean isPrint() {
		return target == Target.PRINT;
	}

	public boolean isSave() {
		return target == Target.SAVE;
	}

	public int getSymbolSize() {
		return symbolSize;
	}
}
