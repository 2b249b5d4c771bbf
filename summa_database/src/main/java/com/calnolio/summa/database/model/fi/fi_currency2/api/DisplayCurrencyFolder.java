/*
 * Persistent folder node for display currencies, which narrows getChildren to a non-null list of
 * folder elements or their subtypes.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder.CurrencyFolderRQLCapable;

import ln.imdb.Persistent;

@Persistent
public interface DisplayCurrencyFolder extends FolderElement, CurrencyFolderRQLCapable {

    /**
     * Notification key shared by all display currency folders, built from the interface name.
     */
    ClassNotificationKey NOTIFICATION_KEY = new ClassNotificationKey(DisplayCurrencyFolder.class.getName());

    /** The elements in this folder. */
    @Override
    @org.jetbrains.annotations.NotNull
    java.util.List<? extends FolderElement> getChildren();
}
