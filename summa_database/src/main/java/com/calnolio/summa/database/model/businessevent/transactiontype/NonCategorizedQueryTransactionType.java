/*
 * Represents a query transaction type that belongs to no group and reads an account value (start
 * balance, turnover, end balance or default value) instead of posting. Its one persistent field,
 * the value type, sits at absolute field index 7, after superclass indices 0–6; the class's own
 * code reads and writes it through the current transaction's change manager via getStoredValue and
 * setStoredValue. The _ln_ accessors expose that index to the persistence layer. The value type
 * determines the name, the description and the XML attribute "persistentValueType", which the
 * element constructor reads back. Like the default type, it has no group or parent and cannot be
 * deleted.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.QueryTransactionTypeRQLCapable;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class NonCategorizedQueryTransactionType extends AbstractTransactionTypeImpl implements QueryTransactionTypeRQLCapable, DefaultObjectGraphMember {

   public NonCategorizedQueryTransactionType( long pOid, int domainID, QueryTransactionTypeValueType valueType ) {
      // The name starts as NIL because it depends on the value type, which can only be written
      // through this object's change manager after super has run; forceName replaces it below.
      super( pOid, domainID, (NameData) NameAndAttributes.NIL );

      Transaction hiddenTxn = Transaction.current();
      // Writes relative index 0 (absolute 7) in the current transaction; this must come before
      // forceName, which reads the value back through getValueType.
      setStoredValue( valueType, valueTypeIndex, hiddenTxn );
      forceName(
            (NameData) NameAndAttributes.valueOf(
                  getValueType().getLocalizedName( UILocaleManager.getTranslationService() )
            )
      );

      // Both the value-type and element constructors set the same fixed color, so it does not
      // depend on the value type.
      setColor( (byte) 1 ); // hardcode the default color

      handleDomainID();
   }

   public NonCategorizedQueryTransactionType( @NotNull LNElement hiddenElement ) {

      super( hiddenElement );

      // Restores the value type and the OID-based domain ID from the element before handleDomainID
      // runs.
      applyDomainIdByOid( hiddenElement );
      setColor( (byte) 1 ); // hardcode the default color

      handleDomainID();
   }

   @Override
   public final boolean isCurrencyDifference() {
      return false;
   }

   @Override
   public final boolean isQueryTransactionType() {
      return true;
   }

   @Override
   public TransactionTypeModelElement getParent() {
      return null;
   }

   @Override
   public long getChangeEventContextOID() {
      return 1510L;
   }

   @Override
   public TransactionGroup getTransactionGroup() {
      throw new UnsupportedOperationException( "GetTransactionGroup on NonCategorizedQueryTransactionType not allowed! DefaultTransactionType is not related to a single Group!" );
   }

   @Override
   public final long[] getTransactionTypesToQuery() {
      // Returns a new one-element array holding -9999 on each call, so a caller changing it does
      // not affect later calls.
      return new long[] { -9999 };
   }

   @NotNull
   @Override
   public UIText getTypeDescription() {

      // A null value type makes this switch throw NullPointerException; the default branch throws
      // for any constant not listed.
      switch ( getValueType() ) {

         case Start:
            return UIText.DE( "Wertabfrage - Saldo des Kontos am Anfang der Periode" );

         case Change:
            return UIText.DE( "Wertabfrage - Verkehrszahl des Kontos" );

         case End:
            return UIText.DE( "Wertabfrage - Saldo des Kontos am Ende der Periode" );

         case Default:
            return UIText.DE( "Wertabfrage - Standardwert des Kontos" );

         default:
            throw new RuntimeException();
      }
   }

   @Override
   public QueryTransactionTypeValueType getValueType() {
      Transaction hiddenTxn = Transaction.current();
      // Reads absolute index 7 in the current transaction through the change manager, not the
      // valueType field directly.
      return (QueryTransactionTypeValueType) getStoredValue( valueTypeIndex, hiddenTxn );
   }

   @NotNull
   @Override
   Symbol getTypeSymbol() {
      return Symbol.VIEW_OVERLAY;
   }

   @Override
   protected void fillWithKillRejectingReasons( @NotNull List<MediaBlock> hiddenReasons ) {
      // Always adds one reason and skips the superclass, like DefaultTransactionType.
      hiddenReasons.add(
            new ParagraphBlock(
                  new TextContent(
                        (Data) UIText.DE( "Das Element kann nicht gelöscht werden, da es eine Bewegungsart für die Wertabfrage ist!" )
                  )
            )
      );
   }

   @Override
   protected void doKill( Set<OptionalStructureChangeHint> hiddenReasons ) {
      throw new IllegalUserActionException( UIText.textDE( "Die Bewegungsart '%1' darf nicht gelöscht werden, da es sich um eine Bewegungsart für die Wertabfrage handelt!" ) // @formatter:off
            .param( "%1", (Data) getName() )
            .build() // @formatter:on
      );
   }

   @Override
   protected LNElement getLNXMLElement( String hiddenClassName, boolean hiddenPrepareReExport ) {
      Transaction hiddenTxn = Transaction.current();

      // After the superclass builds the element, the value type is stored as its constant name,
      // e.g. "Change"; applyDomainIdByOid reads it back with valueOf, so the attribute name and
      // spelling must stay matched.
      LNElement e = super.getLNXMLElement( hiddenClassName, hiddenPrepareReExport );
      e.setAttribute(
            "persistentValueType",
            ( (QueryTransactionTypeValueType) getStoredValue( valueTypeIndex, hiddenTxn ) ).name()
      );

      return e;
   }

   private void applyDomainIdByOid( LNElement hiddenElement ) {

      Transaction hiddenTxn = Transaction.current();
      // Enum.valueOf throws IllegalArgumentException when the attribute holds a name that is not a
      // constant.
      setStoredValue(
            QueryTransactionTypeValueType.valueOf(
                  XMLUtil.getString( hiddenElement, "persistentValueType" /* fixed string! */ )
            ),
            valueTypeIndex, hiddenTxn
      );

      // hard coded oid
      if( getObjectID() == 1511l ) {
         // OIDs 1511–1514 map to domain IDs 1–4 in order; for any other OID, e.g. 1515, no domain
         // ID is set here.
         setDomainID( 1 );

      } else if( getObjectID() == 1512l ) {
         setDomainID( 2 );

      } else if( getObjectID() == 1513l ) {
         setDomainID( 3 );

      } else if( getObjectID() == 1514l ) {
         setDomainID( 4 );
      }
   }

   @Override
   public Object _ln_getFieldValue( int pIndex ) {
      // Indices 0–6 belong to the superclass; 7 becomes case 0 (7 - 6 - 1), and anything higher,
      // e.g. 8, falls through to the exception.
      if ( pIndex < 6 + 1 ) {
         return super._ln_getFieldValue( pIndex );
      }

      switch ( pIndex - 6 - 1 ) {
         case 0:
            return valueType;
      }

      throw new IllegalStateException( "wrong index: " + pIndex );
   }

   @Override
   public void _ln_setFieldValue( int pIndex, Object pValue ) {
      if ( pIndex < 6 + 1 ) {
         super._ln_setFieldValue( pIndex, pValue );
         return;
      }

      switch ( pIndex - 6 - 1 ) {
         case 0:
            valueType = (QueryTransactionTypeValueType) pValue;
            return;
      }

      throw new IllegalStateException( "wrong index: " + pIndex );
   }

   @Override
   public int _ln_getFieldCount() {
      // 8 = 7 superclass fields + 1 own field; this count and every 6 + 1 offset must change
      // together if a field is added.
      return 8;
   }

   @Override
   public String _ln_getFieldName( int pIndex ) {
      if ( pIndex < 6 + 1 ) {
         return super._ln_getFieldName( pIndex );
      }

      switch ( pIndex - 6 - 1 ) {
         case 0:
            return "valueType";
      }

      throw new IllegalStateException( "wrong index: " + pIndex );
   }

   @Override
   public boolean _ln_isSwappedField( int pIndex ) {
      if ( pIndex < 6 + 1 ) {
         return super._ln_isSwappedField( pIndex );
      }

      switch ( pIndex - 6 - 1 ) {
         case 0:
            // The value type is never swapped out.
            return false;
      }

      throw new IllegalStateException( "wrong index: " + pIndex );
   }

   // the value index is relative to the fields of the super class
   private Object getStoredValue( int pIndex, final Transaction pTxn ) {
      // Converts the relative index to an absolute one: valueTypeIndex 0 + 6 + 1 = 7, matching
      // case 0 in the _ln_ switches.
      return this._ln_getChangeManager( pTxn ).getFieldValue( this, pIndex + 6 + 1, pTxn );
   }

   private void setStoredValue( final Object pVal, int pIndex, final Transaction pTxn ) {
      this._ln_getChangeManager( pTxn ).setFieldValue( this, pIndex + 6 + 1, pVal, pTxn );
   }

   private Object readSwapValue( final int pIndex,  final Transaction pTxn ) {
      return pTxn.readSwapData( this, pIndex + super._ln_getFieldCount() );
   }

   private void writeSwapValue( final Object pVal, final int pIndex,  final Transaction pTxn ) {
      pTxn.writeSwapData( this, pIndex + super._ln_getFieldCount(), (Data) pVal );
   }


   /**
    * Written and read only by the _ln_ accessors; the rest of the class goes through
    * getStoredValue.
    */
   private QueryTransactionTypeValueType valueType;
   private static int valueTypeIndex = 0; // !!!important first index must always be 0 !!!
   private static int nextValueIndex = 1;

   public NonCategorizedQueryTransactionType( LogConstructorElement element ) {
      super( element );
   }

   public NonCategorizedQueryTransactionType( InstanceConstructorElement element ) {
      super( element );
   }
}
