/*
 * Represents the default transaction type, which belongs to no transaction group and can never be
 * deleted. Restoring from XML accepts only object ID 1501 and assigns it domain ID 1;
 * TransactionTypeFactory first tries to return the existing object with that ID.
 * getTransactionGroup throws and getParent returns null, so code that walks from a type to its
 * group has to rule this type out first. Both kill hooks reject deletion without conditions.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class DefaultTransactionType extends AbstractTransactionTypeImpl implements PostingTransactionTypeRQLCapable, DefaultObjectGraphMember {

   /**
    * The domain ID is given explicitly here, whereas the element constructor derives it from the
    * OID.
    */
   public DefaultTransactionType( long pOid, int domainID, NameData name ) {
      super( pOid, domainID, name );
      handleDomainID();
   }

   public DefaultTransactionType( @NotNull LNElement hiddenElement ) {

      super( hiddenElement );

      // hard coded oid
      if( getObjectID() == 1501l ) {
         // Only OID 1501 is valid and it gets domain ID 1; any other OID in the element, e.g.
         // 1502, throws IllegalStateException before handleDomainID is reached.
         setDomainID( 1 );

      } else {
         throw new IllegalStateException( "Illegal OID: " + getObjectID() );
      }

      handleDomainID();
   }

   @NotNull
   @Override
   public UIText getTypeDescription() {
      return UIText.DE( "Standardbewegungsart" );
   }

   @Override
   public TransactionGroup getTransactionGroup() {
      // This type is not tied to one group, so every call throws;
      // NonCategorizedQueryTransactionType behaves the same way.
      throw new UnsupportedOperationException( "GetTransactionGroup on DefaultTransactionType not allowed! DefaultGroup is not related to a single Group!" );

   }

   @Override
   public final boolean isCurrencyDifference() {
      return false;
   }

   @Override
   public final long getChangeEventContextOID() {
      // A fixed context OID, the same 1510 that NonCategorizedQueryTransactionType returns, not
      // derived from any group.
      return 1510L;
   }

   @Override
   public final boolean isDefaultTransactionType() {
      return true;
   }

   @Override
   public final boolean isQueryTransactionType() {
      return false;
   }

   @Override
   public final TransactionTypeModelElement getParent() {
      // A null parent places the type at the top level rather than below a group.
      return null;
   }

   @Override
   protected void doKill( Set<OptionalStructureChangeHint> hiddenReasons ) {
      // Rejection is unconditional, with no kill context that would allow it, unlike
      // CurrencyDifferenceTransactionType.
      throw new IllegalUserActionException( UIText.textDE( "Die Bewegungsart '%1' ist die Standardbewegungsart und darf nicht gelöscht werden!" ) // @formatter:off
            .param( "%1", (Data) getName() )
            .build() // @formatter:on
      );
   }

   @Override
   protected void fillWithKillRejectingReasons( @NotNull List<MediaBlock> hiddenReasons ) {
      // Always adds exactly one reason and does not call the superclass, so any reasons it would
      // give are not collected.
      hiddenReasons.add( new ParagraphBlock( new TextContent( // @formatter:off
            UIText.textDE( "Die Bewegungsart '%1' ist die Standardbewegungsart und darf nicht gelöscht werden!")
                  .param( "%1", getModelLocaleName() )
                  .build() // @formatter:on
            )
      ) );

   }

   @NotNull
   @Override
   Symbol getTypeSymbol() {
      return Symbol.DEFAULT_16;
   }

   private static int unusedIndex = 0;

   /**
    * These two constructors only delegate and do no domain ID handling.
    */
   public DefaultTransactionType( LogConstructorElement element ) {
      super( element );
   }

   public DefaultTransactionType( InstanceConstructorElement element ) {
      super( element );
   }
}
