/*
 * Publishes the drill-down import configurations registered with the import configuration manager
 * as a flat list model, with one IdentifiableView entry per configuration ID. getListDataModel
 * builds the whole list in the order the manager returns. modelChanged keeps the list current by
 * inserting a single entry when a drill-down is created. Updates arrive through the drill-down
 * notification key returned by getNotificationKeys.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractListMADMG;
import com.calnolio.sarah.shared.datamodel.ListDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.susaimport.ImportConfigurationManager;
import com.calnolio.summa.database.notification.ExternalDrilldownCreateEvent;
import com.calnolio.summa.database.notification.ExternalDrilldownNotificationKey;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.ExternalDrilldownDataModelGenerator;

import java.util.List;

public class ExternalDrilldownDataModelGeneratorImpl extends AbstractListMADMG implements ExternalDrilldownDataModelGenerator {

    public ExternalDrilldownDataModelGeneratorImpl() {
    }

    public ListDataModel<IdentifiableView> getListDataModel() {
        ImportConfigurationManager manager = SummaRoot.current().getImportConfigurationManager();
        ListDataModel<IdentifiableView> dataModel = new ListDataModel<IdentifiableView>(dataModelGeneratorParameter);
        // The raw double cast is unchecked. Each element is unboxed as an Integer in this loop, so
        // a registered entry of another type would throw ClassCastException here.
        for (Integer drillID : (List<Integer>) (List) manager.getRegisteredConfigurations(
                SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DrillDown)) {
            // Entries are appended in the manager's order, and modelChanged relies on that order
            // when it inserts at the index the manager reports.
            dataModel.add(new IdentifiableView(drillID.intValue()));
        }

        return dataModel;
    }

    public void modelChanged(ModelEvent event) {
        // Events other than drill-down create events are ignored without any change to the list.
        if (event instanceof ExternalDrilldownCreateEvent) {
            Integer drilldownID = ((ExternalDrilldownCreateEvent) event).getDrilldownID();
            // The index is asked of the manager after the creation, so it is the new ID's position
            // in the manager's order, which is also its position in the list.
            insertItem(SummaRoot.current().getImportConfigurationManager().getIndexOf(
                    SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DrillDown, drilldownID),
                    new IdentifiableView(drilldownID.intValue()), event.getEventCallback());
        }
    }

    @Override
    protected NotificationKey[] getNotificationKeys() {
        return new NotificationKey[] { ExternalDrilldownNotificationKey.INSTANCE };
    }

}
