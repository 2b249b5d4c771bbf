/*
 * Registers the web client sub-model. Each call to createSubModelRoot builds a new
 * WebClientSessionSubModelRoot and ignores the root it is given. Backup and restore each get a
 * one-element immutable list holding a new settings XML sequence.
 */
package com.calnolio.summa.database.model.webclient;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.spi.SubModelRoot;
import com.calnolio.sarah.database.model.spi.SubModelRootProviderService;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.summa.database.model.webclient.settings.PersistentWebClientSettingsXMLSequence;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebClientSubModelProviderService implements SubModelRootProviderService {
   public WebClientSubModelProviderService() {
   }

   @Nullable
   public SubModelRoot createSubModelRoot(ModelRoot root) {
      return new WebClientSessionSubModelRoot();
   }

   /**
    * Backup and restore list the same sequence type, and each call creates a new instance of it.
    */
   @NotNull
   public Iterable<XMLSequence> getBackupXMLSequences() {
      return List.of(new PersistentWebClientSettingsXMLSequence());
   }

   @NotNull
   public Iterable<XMLSequence> getRestoreXMLSequences() {
      return List.of(new PersistentWebClientSettingsXMLSequence());
   }
}
