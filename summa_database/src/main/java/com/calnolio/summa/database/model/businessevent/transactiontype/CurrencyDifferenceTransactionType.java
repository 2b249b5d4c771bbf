/*
 * Models the system-created transaction type for currency conversion of balance accounts, which
 * belongs to a transaction group and may only be deleted together with that group or its category.
 * The two kill hooks check different scopes: fillWithKillRejectingReasons looks at whether the
 * group is inside a kill context, while doKill throws unless the group's transaction category is
 * being killed. The insert, instance and element constructors call handleDomainID after the name
 * or superclass state is set up; the log and instance-element constructors only delegate to the
 * superclass.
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

public class CurrencyDifferenceTransactionType extends AbstractCategorizedTransactionTypeImpl implements PostingTransactionTypeRQLCapable, DefaultObjectGraphMember {

   // constructor for insert
   public CurrencyDifferenceTransactionType( @NotNull NameData hiddenName, boolean asQuerySetup ) {
      // asQuerySetup is passed to setName unchanged, and handleDomainID runs only after the name
      // is in place.
      setName( hiddenName, asQuerySetup );
      handleDomainID();
   }

   // instance constructor
   CurrencyDifferenceTransactionType( long oid, NameData name ) {
      super( oid, name );
      handleDomainID();
   }

   public CurrencyDifferenceTransactionType( @NotNull LNElement hiddenElement ) {
      super( hiddenElement );
      handleDomainID();
   }

   @NotNull
   @Override
   public UIText getTypeDescription() {
      return UIText.DE( "Bewegungsart für die Währungsumrechnung von Bestandskonten" );
   }

   @Override
   public final boolean isCurrencyDifference() {
      // Fixed true, while DefaultTransactionType and NonCategorizedQueryTransactionType both
      // return false.
      return true;
   }

   @Override
   public final boolean isQueryTransactionType() {
      return false;
   }

   @Override
   protected void fillWithKillRejectingReasons( @NotNull List<MediaBlock> hiddenReasons ) {
      // Superclass reasons come first; if it already rejected the deletion, this type's own
      // message is not added on top.
      super.fillWithKillRejectingReasons( hiddenReasons );
      if ( !hiddenReasons.isEmpty() ) {
         return;
      }

      // When the owning group is itself being deleted, this type goes with it, so the list stays
      // empty and deletion may proceed.
      if ( getTransactionGroup().isWithinKillContext() ) {
         // we should be killed!
         return;
      }

      // The single reason names this type (%1) and its group (%2) in the model locale, telling the
      // user the type can only be removed together with that group.
      hiddenReasons.add( new ParagraphBlock( new TextContent( // @formatter:off
            UIText.textDE( "Die Bewegungsart '%1' wird für die Währungsumrechnung benutzt und kann nur zusammen mit der Bewegungsartengruppe '%2' gelöscht werden!")
                  .param( "%1", getModelLocaleName() )
                  .param( "%2", getTransactionGroup().getModelLocaleName() )
                  .build() // @formatter:on
            )
      ) );
   }

   @Override
   protected void doKill( Set<OptionalStructureChangeHint> hiddenReasons ) {
      // This checks the group's category, not the group as fillWithKillRejectingReasons does;
      // outside a category kill it throws IllegalUserActionException naming the type, and inside
      // one it returns without doing anything.
      if ( !getTransactionGroup().getTransactionCategory().isKillingInProgress() ) {
         throw new IllegalUserActionException( UIText.textDE( "Die Bewegungsart '%1' darf nicht gelöscht werden, da es sich um eine Bewegungsart für die Währungsumrechnung von Bestandskonten handelt!" ) // @formatter:off
               .param( "%1", (Data) getName() )
               .build() // @formatter:on
         );
      }
      // we are killed in course of the transaction type categories kill
   }

   @NotNull
   @Override
   Symbol getTypeSymbol() {
      // System-created symbol, as opposed to DEFAULT_16 on DefaultTransactionType and VIEW_OVERLAY
      // on the query type.
      return Symbol.CREATED_BY_SYSTEM;
   }

   private static int unusedIndex = 0;

   /**
    * Unlike the other constructors, neither of these two calls handleDomainID.
    */
   public CurrencyDifferenceTransactionType( LogConstructorElement element ) {
      super( element );
   }

   public CurrencyDifferenceTransactionType( InstanceConstructorElement element ) {
      super( element );
   }

}
