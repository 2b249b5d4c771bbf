/*
 * Persistent folder node for currency conversions. Its children come back as a non-null list and
 * can be reordered by moving one child to a target index.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder.CurrencyFolderRQLCapable;

import java.util.List;

import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

@Persistent
public interface CurrencyConversionFolder extends FolderElement, CurrencyFolderRQLCapable {

    /**
     * Notification key shared by all conversion folders, built from the interface name.
     */
    ClassNotificationKey NOTIFICATION_KEY = new ClassNotificationKey(CurrencyConversionFolder.class.getName());

    @Override
    @NotNull
    List<FolderElement> getChildren();

    void moveChildToIndex(FolderElement pChild, int pIndex);

}
