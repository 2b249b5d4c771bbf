/*
 * Holds one user's web client box sizes as a persistent map from box key to size, tied to a User
 * resolved by object ID. It is built from a live session user or from an XML element.
 * createXMLElement writes the same "user" attribute and map child that the XML constructor reads,
 * so backup and restore round-trip. As a listener on its user, it deletes its own entry from the
 * web client settings when that user is killed.
 */
package com.calnolio.summa.database.model.webclient.settings;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.user.database.model.Size;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * This class holds the individual settings of a user, currently the box sizes.
 * They are kept as key-value pairs inside a persistent map.
 */
@Persistent
public class PersistentUserSettings extends DefaultPersistentObject implements PersistentSettings, PersistentListener, DefaultObjectGraphMember {
   /**
    * Written as the settingsId attribute during backup and passed back on restore to choose this
    * class, so it must not change if older backups are to restore.
    */
   public static int SETTINGS_ID = 6365;
   public static String XML_ELEMENT_NAME = "UserConfiguration";

   private User user;
   private PersistentMap<String, PersistentSize> boxSizes;

   public PersistentUserSettings(@NotNull SessionUser user, @NotNull PersistentMap<String, PersistentSize> boxSizes) {
      // Keeps the database User looked up by the session user's object ID, not the session object
      // itself.
      this.user = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(user.getObjectID());
      this.boxSizes = boxSizes;
      fireListenerModified();
   }

   PersistentUserSettings(@NotNull LNElement element) {
      this.user = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(element, "user"));
      // Reads the UserConfiguration child written by createXMLElement, parsing each value with
      // fromCommaSeparatedAttrString, the inverse of toCommaSeparatedAttrString.
      this.boxSizes = new PersistentHashMap<>(XMLUtil.xmlToMap(
            element.getChild(XML_ELEMENT_NAME),
            HashMap<String,PersistentSize>::new,
            key -> key,
            PersistentSize::fromCommaSeparatedAttrString
      ));
      fireListenerModified();
   }

   @NotNull
   public static String createPersistenceKey(long userOid) {
      return "PersistentUserConfigurationConfiguration_" + userOid;
   }

   @Override
   public void register(@NotNull ListenerRegistrationHelper registrationHelper) {
      registrationHelper.register(user);
   }

   @Override
   public void subjectKilled(@NotNull PersistentListenerSubject subject) {
      // Only the death of this object's own user counts; its entry is removed before it reports
      // itself killed.
      if (Util.equals(user, subject)) {
         WebClientSessionSubModelRoot.current().getWebClientSettings().remove(createPersistenceKey(user.getObjectID()));
         fireListenerKilled();
      }
   }

   @Override
   @NotNull
   public LNElement createXMLElement(@NotNull String elementName) {
      LNElement settingsElement = new LNElement(elementName);
      settingsElement.setAttribute("user", XMLUtil.toString(user.getObjectID()));
      settingsElement.addChild(XMLUtil.mapToXML(boxSizes, XML_ELEMENT_NAME, key -> key, PersistentSize::toCommaSeparatedAttrString));
      return settingsElement;
   }

   public Map<String, Size> getBoxSizes() {
      // Returns new Size copies in a new HashMap, so callers cannot change the persistent map
      // through the result; toMap sees no duplicate keys because they come from a map.
      return new HashMap<>(boxSizes.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                  new Size(entry.getValue().getWidth(), entry.getValue().getHeight()))));
   }

   @Override
   public int getSettingsId() {
      return SETTINGS_ID;
   }
}
