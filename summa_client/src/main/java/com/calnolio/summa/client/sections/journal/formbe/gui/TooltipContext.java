/*
 * Immutable pair of display texts, a type name and a content name, both required to be non-null;
 * the comment dialog shows them as its header labels, and subclasses fill them from one specific
 * object.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public class TooltipContext {
    private final Data typeName;
    private final Data contentName;

    public TooltipContext(@NotNull Data typeName, @NotNull Data contentName){
        this.typeName = typeName;
        this.contentName = contentName;
    }

    @NotNull
    public final Data getTypeName(){
        return typeName;
    }

    @NotNull
    public final Data getContentName(){
        return contentName;
    }
}
