package com.calnolio.lisa.doc;

import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;

import org.jetbrains.annotations.NotNull;

/**
 * Makes one document (a book) of a tree of chapters, in a locale. Only the chapters the callback
 * accepts go into the book. The book is made on first request and kept.
 */
public abstract class MediaDocumentBookProvider implements MediaDocumentProvider {

	/** Tells whether a chapter goes into the book. */
	@FunctionalInterface
	public interface UsableCallback {
		boolean isUsable(Chapter chapter);
	}

	private final Chapter rootChapter;
	private final UILocale locale;
	private final UsableCallback usableCallback;
	private MediaDocument book;

	protected MediaDocumentBookProvider(@NotNull Chapter rootChapter, @NotNull UILocale locale,
			@NotNull UsableCallback usableCallback) {
		this.rootChapter = rootChapter;
		this.locale = locale;
		this.usableCallback = usableCallback;
	}

	protected abstract MediaDocument createBook(Chapter rootChapter, UILocale locale);

	@NotNull
	protected UsableCallback getUsableCallback() {
		return usableCallback;
	}

	@Override
	public synchronized MediaDocument getMediaDocument() {
		if (book == null) {
			book = createBook(rootChapter, locale);
		}
		return book;
	}
}
