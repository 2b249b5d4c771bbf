/*
 * Holds one satisfaction rating value together with the document that carries its comment, as a
 * mutable, serializable pair. The setters replace either part independently.
 */
package com.calnolio.adam.shared.employee;

import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;

public class SatisfactionRatingContainer implements Serializable {

    /**
     * No range check is made. The constructor and setter accept any int, and the document may be
     * null.
     */
    private int satisfactionRating;
    private MediaDocument mediaDocument;

    public SatisfactionRatingContainer(int satisfactionRating, MediaDocument mediaDocument) {
        this.satisfactionRating = satisfactionRating;
        this.mediaDocument = mediaDocument;
    }

    public int getSatisfactionRating() {
        return this.satisfactionRating;
    }

    public void setSatisfactionRating(int satisfactionRating) {
        this.satisfactionRating = satisfactionRating;
    }

    public MediaDocument getMediaDocument() {
        return this.mediaDocument;
    }

    public void setMediaDocument(MediaDocument mediaDocument) {
        this.mediaDocument = mediaDocument;
    }
}
