package com.calnolio.lisa.doc.html;

/**
 * A chapter whose name and text are translated by the translation service given to getName.
 */
public interface TranslatableChapter extends Chapter {
}
