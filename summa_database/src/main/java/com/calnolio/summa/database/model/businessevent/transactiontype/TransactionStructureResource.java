/*
 * Ties read and write access on transaction structure resources to the current security manager's
 * permissions to show and to modify transaction types, checked on every call.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.summa.shared.SummaPermissions;

import calnolio.api.rest.Resource;

public interface TransactionStructureResource extends Resource {

   @Override
   public default boolean hasStructureReadAccess() {
      return com.calnolio.permission.SecurityManager.current().hasPermission( SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES );
   }

   public default boolean hasStructureWriteAccess() {
      return com.calnolio.permission.SecurityManager.current().hasPermission( SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES );
   }
}
