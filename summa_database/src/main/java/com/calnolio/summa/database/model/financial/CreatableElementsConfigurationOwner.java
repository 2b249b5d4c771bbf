/*
 * Defines an identifiable killing vetoer that owns a CreatableElementsConfiguration, exposing it
 * together with whether reference selection is restricted.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.listener.SarahCustomKillingVetoerMessage;

import ln.imdb.Persistent;
import ln.imdb.veto.KillingVetoer;

@Persistent
public interface CreatableElementsConfigurationOwner extends Identifiable, KillingVetoer, SarahCustomKillingVetoerMessage {
    public CreatableElementsConfiguration getCreatableElementsConfiguration();
    public boolean isReferenceSelectionRestricted();
}
