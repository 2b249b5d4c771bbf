/*
 * Plugs the web client settings into the backup and restore sequence under the sub-model key
 * WebClientSettings, handing the XML work to the current session's PersistentWebClientSettings.
 */
package com.calnolio.summa.database.model.webclient.settings;

import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;

import java.io.IOException;

public class PersistentWebClientSettingsXMLSequence extends DefaultXMLSequence {
   private static final String SUB_MODEL_KEY = "WebClientSettings";

   public PersistentWebClientSettingsXMLSequence() {
      super(SUB_MODEL_KEY);
   }

   @Override
   protected boolean doExecuteRestore(XMLSequence.RestoreContext restoreContext, RestoreFile restoreFile) throws IOException {
      // A backup without this sub-model is skipped rather than treated as an error, and the method
      // still reports success.
      if (restoreFile.containsSubModelKey(SUB_MODEL_KEY)) {
         XMLFileReader reader = restoreFile.getXMLFileReader(SUB_MODEL_KEY);
         try {
            reader.load();
            WebClientSessionSubModelRoot.current().getWebClientSettings().executeRestore(reader);
         } finally {
            reader.close();
         }
      }
      return true;
   }

   @Override
   protected boolean doExecuteBackup(XMLSequence.BackupContext backupContext, BackupFile backupFile) throws IOException {
      // The writer is fetched by the sequence name and closed in the finally block whether or not
      // the backup succeeds.
      XMLFileWriter writer = backupFile.getXMLFileWriter(getName());
      try {
         WebClientSessionSubModelRoot.current().getWebClientSettings().executeBackup(writer);
      } finally {
         writer.close();
      }
      return true;
   }
}
