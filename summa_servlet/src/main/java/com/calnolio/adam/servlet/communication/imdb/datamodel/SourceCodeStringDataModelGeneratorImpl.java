/*
 * Keeps a map data model of source code strings keyed by their original text and updates it from
 * translation model events. createMapDataModel copies the source code string manager's map into a
 * fresh model as the first snapshot. modelChanged then turns edit, put and remove events into
 * editItem, putItem and removeItem calls on a single key, passing on each event's callback. The
 * generator listens under the one source code notification key.
 */
package com.calnolio.adam.servlet.communication.imdb.datamodel;

import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.adam.database.notification.TranslationModelEditEvent;
import com.calnolio.adam.database.notification.TranslationModelPutEvent;
import com.calnolio.adam.database.notification.TranslationModelRemoveEvent;
import com.calnolio.adam.shared.communication.datamodel.SourceCodeStringDataModelGenerator;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractMapMADMG;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.summa.database.model.SummaRoot;

/**
 * Basic implementation of the SourceCodeStringDataModelGenerator
 */
public class SourceCodeStringDataModelGeneratorImpl extends AbstractMapMADMG implements SourceCodeStringDataModelGenerator {

  @Override
  public void modelChanged(ModelEvent event) {
    // Edit and put look up the entry by getOriginalText, while the snapshot uses the manager's map
    // keys, so the two line up only where that map is keyed by original text.
    if (event instanceof TranslationModelEditEvent) {
      SourceCodeString scs = ((TranslationModelEditEvent) event).getSourceCodeString();
      editItem(scs.getOriginalText(), scs.createSourceCodeStringContainer(), event.getEventCallback());
    } else if (event instanceof TranslationModelPutEvent) {
      // receive the newly added ressource from the translation model
      final SourceCodeString item = ((TranslationModelPutEvent)event).getSourceCodeString();
      putItem(item.getOriginalText(), item.createSourceCodeStringContainer(), event.getEventCallback());
    } else if (event instanceof TranslationModelRemoveEvent) {
      removeItem(((TranslationModelRemoveEvent)event).getOriginalText(), event.getEventCallback());
    } else {
      // Any other event type arriving under the key fails here, with its class name as the
      // message, rather than being ignored.
      throw new ClassCastException(event.getClass().getName());
    }
  }

  @Override
  protected MapDataModel createMapDataModel() {
    MapDataModel dataModel = new MapDataModel(this.dataModelGeneratorParameter);

    // Each map entry becomes one model entry: the key is kept as it is and the value becomes a
    // container, so an empty map gives an empty model.
    SummaRoot.current().getSourceCodeStringManager().getSourceCodeStringMap()
        .entrySet().forEach(entry -> {
          dataModel.put(entry.getKey(), entry.getValue().createSourceCodeStringContainer());
        });

    return dataModel;
  }

  @Override
  protected NotificationKey[] getNotificationKeys() {
    return new NotificationKey[] { SourceCodeString.SOURCE_CODE_NOTIFICATION_KEY };
  }
}
