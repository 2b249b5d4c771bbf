/*
 * Ways of selecting elements relative to a chosen element: the element alone, with the next level,
 * with all lower levels, only the next level, or all lower levels without the element.
 */
package com.calnolio.summa.shared.biintegration;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Class describing the different types of hierarchy.
 */
public enum ElementHierarchyType {
    THIS(UIText.DE("nur dieses Element")),
    THIS_AND_NEXT(UIText.DE("dieses Element und die nächste Ebene")),
    THIS_AND_ALL_NEXT(UIText.DE("dieses Element und alle weiteren Ebenen")),
    NEXT(UIText.DE("nur die nächste Ebene")),
    ALL_NEXT(UIText.DE("die nächste und alle weiteren Ebenen"));

    private final UIText typeName;

    ElementHierarchyType(@NotNull UIText typeName) {
        this.typeName = typeName;
    }


    @Override
    public String toString() {
        // Anything that prints a constant shows the formatted German label rather than the
        // constant name.
        return DisplayDataFormatContextManager.toDisplayString((Data) typeName);
    }



}
