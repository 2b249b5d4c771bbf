/*
 * Contract for per-user web client settings: an id that picks the XML factory, and export to XML
 * under a name the caller chooses.
 */
package com.calnolio.summa.database.model.webclient.settings;

import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

@Persistent
public interface PersistentSettings {

    int getSettingsId();

    @NotNull
    LNElement createXMLElement(@NotNull String elementName);
}
