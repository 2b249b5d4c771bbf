/*
 * Serves a flat list of the registered data source configurations, with one view per OID. It keeps
 * the list current by inserting a view whenever a parser-create event arrives. Both the initial
 * order and the insert index come from the import configuration manager, so the two agree.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractListMADMG;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.susaimport.ImportConfigurationManager;
import com.calnolio.summa.database.notification.SuSaParserCreateEvent;
import com.calnolio.summa.database.notification.SuSaParserNotificationKey;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.SuSaParserDataModelGenerator;

public class SuSaParserDataModelGeneratorImpl extends AbstractListMADMG
      implements SuSaParserDataModelGenerator {

   @Override
   public ListDataModel<IdentifiableView> getListDataModel() {
      ImportConfigurationManager manager = SummaRoot.current().getImportConfigurationManager();

      ListDataModel<IdentifiableView> res = new ListDataModel<>(dataModelGeneratorParameter);
      // Each view holds only the OID, and the list order follows getRegisteredConfigurations.
      for (int oid : manager.getRegisteredConfigurations(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DataSource)) {
         IdentifiableView p = new IdentifiableView(oid);
         res.add(p);
      }
      
      return res;
   }
   
   @Override
   public void modelChanged(ModelEvent ev) {
      // Only parser creation is handled; any other event delivered here is ignored.
      if (ev instanceof SuSaParserCreateEvent) {
         Integer id = ((SuSaParserCreateEvent)ev).getParserID();
         ImportConfigurationManager manager = SummaRoot.current().getImportConfigurationManager();
         // The position comes from the same manager ordering that getListDataModel uses to build
         // the list.
         int idx = manager.getIndexOf(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DataSource, id);
         // The parser ID is unboxed here, so a null ID would throw a NullPointerException.
         insertItem(idx, new IdentifiableView(id.intValue()), ev.getEventCallback());
      }
   }
   
   @Override
   protected NotificationKey[] getNotificationKeys() {
      return new NotificationKey[]{SuSaParserNotificationKey.INSTANCE};
   }
}
