/*
 * Keeps every stored web client settings object in one persistent map by string key, and backs it
 * up to or restores it from XML. executeBackup writes a StoredProperties element with one
 * PersistentSettings child per entry, carrying the key, the settings type ID and a Value child
 * built by the settings object. executeRestore reads that same layout and rebuilds each value
 * through PersistentSettingsInitializer by its type ID.
 */
package com.calnolio.summa.database.model.webclient.settings;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;

import java.util.Map;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public final class PersistentWebClientSettings extends DefaultPersistentObject implements DefaultObjectGraphMember {
   private static String VERSION_ID = "1.0";

   private PersistentMap<String, PersistentSettings> storedProperties;

   public PersistentWebClientSettings() {
      storedProperties = new PersistentHashMap<>();
   }

   public void executeBackup(@NotNull XMLFileWriter xmlFw) {
      xmlFw.setVersionID(VERSION_ID);
      LNElement webClientRoot = new LNElement("StoredProperties");
      for (Map.Entry<String, PersistentSettings> i : storedProperties.entrySet()) {
         LNElement settingsContainer = new LNElement("PersistentSettings");
         settingsContainer.setAttribute("key", XMLUtil.toString(i.getKey()));
         settingsContainer.setAttribute("settingsId", XMLUtil.toString(i.getValue().getSettingsId()));
         settingsContainer.addChild(i.getValue().createXMLElement("Value"));
         webClientRoot.addChild(settingsContainer);
      }
      xmlFw.getRootElement().addChild(webClientRoot);
   }

   public void executeRestore(@NotNull XMLFileReader xmlFr) {
      PersistentSettingsInitializer settingsInitializer = new PersistentSettingsInitializer();
      LNElement webClientRoot = xmlFr.getRootElement().getChild("StoredProperties");
      // Assertions only run when enabled; otherwise a missing StoredProperties element fails at
      // the getChildren call instead.
      assert(webClientRoot != null) : "Must be set during export";
      for (LNElement i : webClientRoot.getChildren("PersistentSettings")) {
         int settingId = XMLUtil.getInteger(i, "settingsId");
         String key = XMLUtil.getString(i, "key");
         LNElement data = i.getChild("Value");
         assert (data != null) : "Must be set during export";
         // Restored entries go into the existing map, replacing entries with the same key and
         // leaving all others in place.
         storedProperties.put(key, settingsInitializer.createNewInstance(settingId, data));
      }
   }

   public void store(String key, PersistentSettings settings) {
      storedProperties.put(key, settings);
   }

   @Nullable
   public <T extends PersistentSettings> T load(String key) {
      return (T) storedProperties.get(key);
   }

   public void remove(@NotNull String persistenceKey) {
      storedProperties.remove(persistenceKey);
   }
}
