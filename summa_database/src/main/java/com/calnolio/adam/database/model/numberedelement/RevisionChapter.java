/*
 * Presents a revision node as a document chapter. Its name, child chapters and content are all
 * read from the owning revision each time they are asked for, and the translation service passed
 * in is not used.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;

import ln.base_data.text.NameData;

class RevisionChapter implements Chapter {

    final AbstractRevisionNode owner;

    RevisionChapter(AbstractRevisionNode owner) {
        this.owner = owner;
    }

    @Override
    public Chapter[] getChapterChildren() {
        return owner.getChapterChildren();
    }

    @Override
    public NameData getName(UITranslationService service) {
        return owner.getNameData();
    }

    @Override
    public MediaDocument getMediaDocument() {
        return owner.getMediaDocument();
    }

}
