package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.database.model.Identifiable;

import ln.imdb.veto.KillingVetoer;

import org.jetbrains.annotations.NotNull;

/**
 * Object that belongs to a transaction category. The category must never be null, so
 * implementations need one from creation on.
 */
public interface TransactionCategoryCapable extends Identifiable, KillingVetoer {

   public static final String TRANSACTION_CAPABLE_KEY = "property_transactionCategory";

   /**
    * Returns the category of the object. Must not return null!
    */
   @NotNull
   TransactionCategory getTransactionCategory();

   /**
    * Sets the transaction category of the object to a new value.
    *
    * @param transactionCategory the new category for the object.
    */
   void setTransactionCategory( TransactionCategory transactionCategory, boolean force, boolean caskade );
}
