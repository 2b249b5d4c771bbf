package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.spi.UITranslationService;

import ln.base_data.text.Name;

/**
 * This enum describes the four valid types of Query Transaction Types.
 */
public enum QueryTransactionTypeValueType {

   /**
    * Query transaction type which selects the default value of the account.
    */
   Default,

   /**
    * Query transaction type which selects the saldo of the account at start of the queried period
    */
   Start,

   /**
    * Query transaction type which selects the turnover of the account in the period
    */
   Change,

   /**
    * Query transaction type which selects the saldo of the account at end of the queried period
    */
   End;

   /**
    * Returns the display name of the value type.
    *
    * @return the german name for the given translation service, otherwise the enum name.
    */
   Name getLocalizedName( UITranslationService translationService ) {
      // Only German gets translated names. Start, and every constant in other locales, falls back
      // to the enum name, e.g. "Change".
      if ( UILocale.German.equals( translationService ) ) {

         switch ( this ) {
            case Default:
               return Name.valueOf( "Standard" );

            case Change:
               return Name.valueOf( "VZ" );

            case End:
               return Name.valueOf( "Saldo" );

            default:
               // Start keeps the enum name
               break;
         }
      }

      return Name.valueOf( toString() );
   }

   /**
    * @return the get type for this value type, or null for Default.
    */
   public Byte getGetTypeOrNull() {

      // Default has no get type and returns null, so callers must handle null. The other constants
      // map to fixed byte values.
      switch ( this ) {
         case Change:
            return 23;

         case End:
            return 25;

         case Start:
            return 21;

         default:
            return null;
      }
   }
}
