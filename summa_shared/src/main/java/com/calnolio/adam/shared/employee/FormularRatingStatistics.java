package com.calnolio.adam.shared.employee;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Statistik über die Bewertungen in einem Formular.
 *
 */
public class FormularRatingStatistics implements Serializable {

    /**
     * Shared instance; getOrCreateCategoryRatingStatistics on it would add an entry visible to
     * every holder of EMPTY.
     */
    public static final FormularRatingStatistics EMPTY = new FormularRatingStatistics();

    private final Map<String, CategoryRatingStatistics> categoryStatistics = new HashMap<>();

    /**
     * Konstruiert eine neue Statistik.
     */
    public FormularRatingStatistics() {
    }

    /**
     * Gibt zurück, ob diese Statistik leer ist.
     *
     * @return ob diese Statistik leer ist
     */
    public boolean isEmpty() {
        // False once any category was requested, even if no rating was added to it; check that
        // category's isEmpty for this.
        return this.categoryStatistics.isEmpty();
    }

    /**
     * Holt die Bewertungsstatistik für eine Kategorie, die durch das Feld
     * identifiziert wird. Falls noch keine Statistik für das Feld erzeugt wurde,
     * wird eine neue Statistik angelegt und zurückgegeben.
     *
     * @param fieldName der Feldname der Kategorie
     * @return die Statistik für das Feld mit dem Namen <code>fieldName</code>
     */
    public CategoryRatingStatistics getOrCreateCategoryRatingStatistics(String fieldName) {
        // One statistic per field name; repeated calls with the same name return the same
        // instance.
        CategoryRatingStatistics categoryRatings = this.categoryStatistics.get(fieldName);
        if (categoryRatings == null) {
            categoryRatings = new CategoryRatingStatistics();
            this.categoryStatistics.put(fieldName, categoryRatings);
        }
        return categoryRatings;
    }
}
