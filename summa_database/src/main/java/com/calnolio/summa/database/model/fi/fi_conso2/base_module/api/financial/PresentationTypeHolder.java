/*
 * Lets an element carry a presentation type, which is never null when read or written.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import org.jetbrains.annotations.NotNull;

public interface PresentationTypeHolder {

    @NotNull
    PresentationType getPresentationType();

    void setPresentationType(@NotNull PresentationType presentationType);

}
