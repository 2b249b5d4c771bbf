package com.calnolio.summa.database.model.biintegration;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;

/**
 * Basis-Interface für alle Elemente, die in den Business Intelligence-Integration Bäumen gelistet werden können.
 */
public interface BIIntegrationTreeElement extends Identifiable,
                                                  Navigatable,
                                                  PersistentListenerSubject,
                                                  PanelDataCapable,
                                                  PanelDataProvider {}
