/*
 * Persistent sub-model root that holds the web client settings for a model; current() reaches it
 * through the current ModelRoot. Its one persistent field is exposed through index-based
 * accessors, where index 0 is webClientSettings and any other index throws IllegalStateException.
 * The field count of 1 has to match those switches. The no-argument constructor creates fresh
 * settings, while the constructors that take a log or instance element pass it to the superclass.
 */
package com.calnolio.summa.database.model.webclient;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.spi.SubModelRoot;
import com.calnolio.summa.database.model.webclient.settings.PersistentWebClientSettings;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public final class WebClientSessionSubModelRoot extends DefaultPersistentObject implements SubModelRoot, DefaultObjectGraphMember {
   private PersistentWebClientSettings webClientSettings;
   private static int firstIndex;
   private static int secondIndex;

   /**
    * Looks up the instance registered under this class in the current model root, and casts the
    * result to this type.
    */
   public static WebClientSessionSubModelRoot current() {
      return (WebClientSessionSubModelRoot)ModelRoot.current().getSubModelRoot(WebClientSessionSubModelRoot.class);
   }

   public WebClientSessionSubModelRoot() {
      this.webClientSettings = new PersistentWebClientSettings();
   }

   public PersistentWebClientSettings getWebClientSettings() {
      return this.webClientSettings;
   }

   /**
    * Index 0 is the only valid slot; any other index throws with the index in the message.
    */
   public Object _ln_getFieldValue(int index) {
      try {
         switch (index) {
            case 0:
               return this.webClientSettings;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      } catch (IllegalStateException e) {
         throw toIllegalStateException(e);
      }
   }

   /**
    * The value must be a PersistentWebClientSettings, because the assignment casts it.
    */
   public void _ln_setFieldValue(int index, Object value) {
      try {
         switch (index) {
            case 0:
               this.webClientSettings = (PersistentWebClientSettings)value;
               return;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      } catch (IllegalStateException e) {
         throw toIllegalStateException(e);
      }
   }

   /**
    * Must equal the number of cases handled by the index accessors in this class.
    */
   @Override
   public int _ln_getFieldCount() {
      return 1;
   }

   public String _ln_getFieldName(int index) {
      try {
         switch (index) {
            case 0:
               return "webClientSettings";
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      } catch (IllegalStateException e) {
         throw toIllegalStateException(e);
      }
   }

   /**
    * Returns false for the only field, so it is not held in swap storage.
    */
   public boolean _ln_isSwappedField(int index) {
      try {
         switch (index) {
            case 0:
               return false;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      } catch (IllegalStateException e) {
         throw toIllegalStateException(e);
      }
   }

   private Object readFieldValue(int index, Transaction transaction) {
      return this._ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
   }

   private void writeFieldValue(Object value, int index, Transaction transaction) {
      this._ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
   }

   /**
    * Swap slots are numbered after the superclass fields, so index 0 maps to
    * super._ln_getFieldCount().
    */
   private Object readSwapField(int index, Transaction transaction) {
      return transaction.readSwapData(this, index + super._ln_getFieldCount());
   }

   private void writeSwapField(Object value, int index, Transaction transaction) {
      transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
   }

   /**
    * Unlike the no-argument constructor, this one creates no settings itself and only passes the
    * element to the superclass constructor.
    */
   public WebClientSessionSubModelRoot(LogConstructorElement element) {
      super(element);
   }

   public WebClientSessionSubModelRoot(InstanceConstructorElement element) {
      super(element);
   }

   private static IllegalStateException toIllegalStateException(IllegalStateException e) {
      return e;
   }

   static {
      firstIndex = 0;
      secondIndex = firstIndex + 1;
   }
}
