package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Public method interface provided for arbitrary tree dimension objects.
 */
public interface TreeDimensionUtil {

    /**
     * This method creates a candidate selection field for the represented tree dimension.
     * @return candidate selection field
     */
    TreeSelectionField createSelectionField();

    /**
     * Returns true, if the represented tree dimension is accessible by the current user.
     */
    boolean isAccessible();

    /**
     * Returns a UI text explaining why the represented tree dimension is not accessible.
     * @return A UI text explaining why the represented tree dimension is not accessible
     */
    @NotNull
    UIText getInaccessibleMessage();

    /**
     * Searches an identifiable view, and returns it if found.
     * @param oid object id of searched identifiable
     * @return found identifiable view, or {@code null}
     */
    @Nullable
    IdentifiableView findIdentifiableView(final long oid);

}
