/*
 * Combines naming, navigation, attributes, document chapters, change events, short indexing and
 * RQL support into one transaction type contract, adding the flags that tell query, default and
 * currency-difference types apart. Two defaults derive from the abstract methods: the attributable
 * description reuses getTypeDescription, and the non-query OID set follows isQueryTransactionType.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.ShortIndexedIdentifiable;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.RQLTransactionType;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.Collections;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public interface TransactionType extends ManagedNameIdentifiable, Navigatable, Attributable, Chapter, ChangeEventOwner, ChangeEventContextProvider, ShortIndexedIdentifiable, RQLTransactionType, NonQueryTransactionTypeOIDProvider {

   boolean isQueryTransactionType();

   boolean isCurrencyDifference();

   byte getColor();

   /**
    * @return true if the transaction type shall always be shown.
    */
   boolean isShowAlways();

   boolean isDefaultTransactionType();

   boolean isBookable();

   /**
    * Not every implementation can answer this: the default and non-categorized query types throw
    * UnsupportedOperationException.
    */
   TransactionGroup getTransactionGroup();

   @NotNull
   UIText getTypeDescription();

   @NotNull
   default Data getAttributableTypeDescription() {
      return (Data) getTypeDescription();
   }

   @Override
   TransactionTypeTreeDataNode createIdentifiableView();

   /**
    * @return an empty set for query transaction types, otherwise the oid of this transaction type.
    */
   @Override
   default Set<Long> getNonQueryTransactionTypeOIDs() {
      // A query type yields an empty set, and a posting type with OID 1501 yields {1501}; both
      // come from Collections and cannot be modified.
      return isQueryTransactionType() ? Collections.emptySet() : Collections.singleton( getObjectID() );
   }
}
