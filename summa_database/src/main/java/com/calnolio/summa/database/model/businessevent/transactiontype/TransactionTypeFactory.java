/*
 * Converts transaction types to and from XML elements, storing the concrete class name in the
 * "transactionTypeFactoryClassName" attribute so that restoring can choose the class. On restore,
 * an existing default type (OID 1501) or an existing query type referenced by the element's oid is
 * returned when it can be found; otherwise a new instance is built from the element with
 * ReflectionUtil.newInstanceForClass.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;

import ln.base_reflection.ReflectionUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

final class TransactionTypeFactory {

   /**
    * Throwing here makes even reflective instantiation fail.
    */
   private TransactionTypeFactory() {
      throw new AssertionError( "not meant to be instantiated!" );
   }

   static AbstractTransactionTypeImpl createFromElement( LNElement element ) {
      // The attribute name must match the one toElement writes.
      String transactionTypeFactoryClassName = XMLUtil.getString( element, "transactionTypeFactoryClassName" );

      try {
         Class clazz = XMLClassNameConverter.classForName( transactionTypeFactoryClassName );
         if( clazz.equals( DefaultTransactionType.class ) ) {
            // reuse the existing default transaction type
            try {
               // If the lookup throws IdentifiableNotFoundException, it is ignored and a new
               // instance is built, which DefaultTransactionType's element constructor only
               // accepts for OID 1501.
               return (AbstractTransactionTypeImpl) IdentifiableManager.current().getIdentifiable( 1501L );

            } catch( IdentifiableNotFoundException ex ) {
               // ignore
            }

         } else if( clazz.equals( NonCategorizedQueryTransactionType.class ) ) {

            // reuse an already existing query transaction type
            try {
               NonCategorizedQueryTransactionType queryTransactionType = (NonCategorizedQueryTransactionType) XMLRestoreContext.getIdentifiableOrNull( element, "oid" );
               // A null result and a not-found exception both fall through to creating a new
               // instance.
               if( queryTransactionType != null ) {
                  return queryTransactionType;
               }

            } catch( IdentifiableNotFoundException ex ) {
               // ignore
            }
         }

         // create a new instance from the element
         return (AbstractTransactionTypeImpl) ReflectionUtil.newInstanceForClass( clazz, element );
      } catch( ClassNotFoundException e ) {
         // A class name that cannot be resolved is rethrown unchecked, so restore cannot continue
         // past an unknown type.
         throw new RuntimeException( e );
      }
   }

   static LNElement toElement( AbstractTransactionTypeImpl transactionType, String createTagName ) {
      LNElement e = transactionType.getLNXMLElement( createTagName, false );

      // The runtime class name is stored after the subclass has built its element, next to
      // attributes such as persistentValueType; createFromElement resolves it back with
      // XMLClassNameConverter.classForName.
      e.setAttribute( "transactionTypeFactoryClassName", XMLUtil.toString( transactionType.getClass().getName() ) );

      return e;
   }

}
