package com.calnolio.adam.shared.employee;

import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Die Bewertungsstatistik für eine Bewertungskategorie in einem Formular.
 *
 */
public class CategoryRatingStatistics implements Serializable {

    /**
     * Shared instance for a category without ratings; add must not be called on it, since every
     * holder of EMPTY would see the counts.
     */
    public static final CategoryRatingStatistics EMPTY = new CategoryRatingStatistics();

    /**
     * One counter per rating value, so add accepts results 0 to 4 only; e.g. three ratings of 2
     * give ratings[2] == 3.
     */
    private final int[] ratings = new int[5];
    private MediaDocument mediaDocument = new MediaDocument();
    private boolean empty = true;

    /**
     * Legt die Bewertungsstatistik an.
     */
    public CategoryRatingStatistics() {
    }

    /**
     * Fügt eine Bewertung zu dieser Statistik hinzu.
     *
     * @param result           die Bewertung
     * @param mediaDocument    das Media-Doc mit dem Kommentar der Bewertung
     *                         (optional)
     */
    public void add(int result, @Nullable MediaDocument mediaDocument) {
        this.empty = false;
        // A result outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
        this.ratings[result]++;
        if (mediaDocument != null) {
            // The comment blocks are appended in call order, so the collected document holds all
            // comments one after another.
            for (MediaBlock child : mediaDocument.getBlockChildren()) {
                this.mediaDocument.addBlock(child);
            }
        }
    }

    /**
     * Gibt zurück, ob diese Statistik noch keine Bewertungen enthält.
     * 
     * @return ob diese Statistik <code>empty</code> ist
     */
    public boolean isEmpty() {
        return this.empty;
    }

    /**
     * Holt das Kommentar der Bewertungen dieser Kategorie.
     *
     * @return das Kommentar
     */
    public MediaDocument getMediaDocument() {
        return this.mediaDocument;
    }

    /**
     * Holt den String für die Summe der Bewertungen für eine Kategorie an
     * bestimmer Stelle. Wenn keine Werte vorhanden sind, werden keine Nullen
     * aufgefüllt.
     *
     * @param idx
     *            der Index der Kategorie in der Liste der Bewertungsoptionen
     * @return der String für die Summe der Bewertungen oder ein leerer String,
     *         wenn kein Wert vorhanden ist
     */
    public String getRatingString(int idx) {
        String str = "";
        // An index outside 0 to 4 and a zero count both give "": counts {0, 3, 0, 0, 0} give "3"
        // for idx 1 and "" for idx 0 or 7.
        if (idx >= 0 && idx < this.ratings.length && this.ratings[idx] != 0) {
            str = String.valueOf(this.ratings[idx]);
        }
        return str;
    }

    /**
     * Holt die Anzahl der Bewertungen für eine Kategorie an einer bestimmter
     * Stelle.
     *
     * @param idx
     *            der Index der Kategorie in der Liste der Bewertungsoptionen
     * @return die Anzahl der Bewertungen für die Kategorie an der Stelle idx
     *         oder 0, wenn keine Bewertungen an dieser Stelle vorhanden sind
     */
    public int getRating(int idx) {
        int rating = 0;
        // An out-of-range index gives 0 instead of throwing.
        if (idx >= 0 && idx < this.ratings.length && this.ratings[idx] != 0) {
            rating = this.ratings[idx];
        }
        return rating;
    }
}
