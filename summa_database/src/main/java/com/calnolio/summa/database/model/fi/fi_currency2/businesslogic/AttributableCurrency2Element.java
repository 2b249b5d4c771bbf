/*
 * Marks currency elements that are folder elements, attributable and usable as RQL currencies, and
 * by default makes writing to them require the configure-currencies permission through one shared
 * set.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.RQLCurrency;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public interface AttributableCurrency2Element extends FolderElement, Attributable, RQLCurrency {

    @Override
    default @NotNull Set<Permission> getWriteAccessPermissions() {
        return WRITE_PERMISSIONS;
    }

    /**
     * Set.of yields an immutable set, so the shared constant cannot be changed through any
     * implementor.
     */
    Set<Permission> WRITE_PERMISSIONS = Set.of(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);
}
