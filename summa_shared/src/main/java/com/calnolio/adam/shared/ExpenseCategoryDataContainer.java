/*
 * Adds expense-category values to an identifiable view: a percentage, a description and default
 * and activated flags. It keeps the view's object ID and name and the base update path. Ordering
 * goes by name only, while equality also needs the base class to agree. updateBy copies the extra
 * fields only when the source is of this same class.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/***
 * This container class is used to keep the update path to the IdentifiableView class,
 * but other data.
 */
public class ExpenseCategoryDataContainer extends IdentifiableView implements Comparable{
    /**
     * Percentage shown after the name in toData.
     */
    private long percentage;
    private String description;
    private boolean defaultCategory;
    private boolean activated;

    /**
     * Uses URIPath.NIL as the path; callers supply only the ID and name.
     */
    public ExpenseCategoryDataContainer(long objectID, NameData data) {
        super(objectID, data, URIPath.NIL);
    }

    public long getPercentage() {
        return percentage;
    }

    public void setPercentage(long percentage) {
        this.percentage = percentage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefaultCategory() {
        return defaultCategory;
    }

    public void setDefaultCategory(boolean defaultCategory) {
        this.defaultCategory = defaultCategory;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * Orders by name alone; any argument that is not of this class throws ClassCastException on
     * the cast.
     */
    @Override
    public int compareTo(@NotNull Object o) {
        ExpenseCategoryDataContainer data = (ExpenseCategoryDataContainer)o;
        return super.getName().compareTo(data.getName());
    }

    /**
     * Equal only if the classes match, the base class equals is true and the names are equal.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ExpenseCategoryDataContainer that = (ExpenseCategoryDataContainer) o;
        return Objects.equals(super.getName(), that.getName());
    }

    /**
     * Combines the base hash with the name so objects that are equal also get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), super.getName());
    }

    /**
     * Runs the base update first. For any other updatable type it logs a fatal message and
     * returns, so the four fields below keep their old values.
     */
    @Override
    public void updateBy(Updatable updatable) {
        super.updateBy(updatable);
        if(!(updatable instanceof ExpenseCategoryDataContainer)) {
            Logger.fatal(Text.safeValueOf("I was updated by: " + updatable.getClass().getName()));
            return;
        }

        ExpenseCategoryDataContainer other = (ExpenseCategoryDataContainer) updatable;
        this.percentage = other.percentage;
        this.defaultCategory = other.defaultCategory;
        this.activated = other.activated;
        this.description = other.description;
    }

    /**
     * Renders the name and then the percentage with a percent sign, e.g. a percentage of 20 ends
     * in "20%".
     */
    @NotNull
    public Data toData() {
        return UIText.textGlobal("%1 %2%")
                .param("%1", this.getNameData())
                .param("%2", this.percentage)
                .build();
    }
}
