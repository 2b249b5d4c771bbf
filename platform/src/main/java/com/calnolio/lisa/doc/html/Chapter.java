package com.calnolio.lisa.doc.html;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.locale.spi.UITranslationService;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * A chapter of a generated document: it has a name (translated where a translation service is
 * given), a text and sub chapters.
 */
public interface Chapter {

	/** The sub chapters of a chapter without any. */
	Chapter[] no_children = new Chapter[0];

	/** The sub chapters, in order; {@link #no_children} where there are none. */
	Chapter[] getChapterChildren();

	/**
	 * The chapter's title, translated by the service where the chapter supports it; by default the
	 * name of the model element that is the chapter.
	 */
	default NameData getName(UITranslationService service) {
		return this instanceof Identifiable ? ((Identifiable) this).getNameData() : Name.NIL;
	}

	/** The chapter's text. */
	MediaDocument getMediaDocument();
}
