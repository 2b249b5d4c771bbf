/*
 * Models the actual time level, which always reports not archived, not closed, in sync, and
 * refuses deletion with a fixed German message. Its month range setter validates the new range,
 * returns early when it equals the current one, and otherwise stores it and records a change
 * event. Building from XML reads the name, hands the month of each ClosedMonth child to the audit
 * trail legacy handler, and then calls handleDomainID. Closed months are therefore held by the
 * audit trail manager, not by this object.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailManager;
import com.calnolio.summa.database.model.changeevent.util.parameter.MonthRangeParameter;
import com.calnolio.summa.database.model.datalevel.rql.ActualTimeLevelRQLCapable;
import com.calnolio.summa.shared.SummaKeys;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The actual time level. It is never archived, closed or deleted.
 */
public class ActualTimeLevel extends TimeLevel implements ActualTimeLevelRQLCapable,
                                                          DefaultObjectGraphMember
{
   private static int instanceCounter = 0;

   ActualTimeLevel( LNElement element )
   {
      super( element );
      // The name and closed months are loaded after the superclass constructor and before
      // handleDomainID.
      loadFromElement( element );
      handleDomainID();
   }

   ActualTimeLevel()
   {
      // Uses the fixed object ID 1201 and the literal name "Dummy"; no XML is read.
      super( 1201L, (NameData) Name.valueOf( "Dummy" ) );
      handleDomainID();
   }


   @Override
   @NotNull
   public UIText getType()
   {
      return UIText.DE( "Ist-Datenebene" );
   }

   @Override
   public boolean isArchived()
   {
      // act-TL can not be archived
      return false;
   }

   @Override
   public boolean isClosed()
   {
      // act-TL can not be closed
      return false;
   }

   @Override
   public boolean isActualTimeLevel()
   {
      return true;
   }

   @Override
   public int getRowFormatID()
   {
      return Resources.FORMAT_CONTENT_BLACK_BOLD;
   }

   @Override
   public void setMonthRange( MonthRange monthRange )
   {
      // Validation runs before the equality check, so even a range equal to the current one is
      // checked.
      TimeLevelMonthRangeValidator.checkRangeSet( monthRange, getNameAsString() );

      // set range and create change event if old range and new range are not equal
      if ( Util.equals( getMonthRange(), monthRange ) ) return;
      // Stored without firing; the change event is then created explicitly with code 5004 and the
      // new range as its only parameter. Setting the same range twice therefore records one event.
      setMonthRangeWithoutFiring( monthRange );

      // create change event
      ChangeEventService.get().create( this, 5004,
                                       new ChangeEventParameter[]{ new MonthRangeParameter( monthRange ) } );
   }

   /**
    * As archiving never applies here, the usable range is the full stored range.
    */
   @Override
   public MonthRange getUsableMonthRange()
   {
      // Since act-TL can not be archived, we can return/use the current monthRange
      return getMonthRange();
   }

   @Override
   public SummaKeys.Constants.TimeLevelSyncStatus getSyncState()
   {
      // Always reports OK, with no check of any other state.
      return SummaKeys.Constants.TimeLevelSyncStatus.OK;
   }


   @Override
   @NotNull
   public Symbol getSymbol()
   {
      return Symbol.TIMELEVEL_16;
   }


   @Override
   protected void fillWithKillRejectingReasons( final @NotNull List< MediaBlock > reasons )
   {
      // Deletion of act-TL is not allowed at all
      reasons
            .add( new ParagraphBlock( new TextContent( (Data) UIText.DE( "Die Ist-Datenebene kann nicht gelöscht werden!" ) ) ) );
   }


   /**
    * Fixed category ID returned for every instance.
    */
   public final short getChangeEventCategoryID()
   {
      return 54;
   }

   private void loadFromElement( LNElement source )
   {
      // NameData is taken from xml label
      setNameWithoutFiring( extractNameData( source ) );

      // ClosedMonth elements are handed over to the AuditTrailManager
      for ( LNElement closedMonth : (List< LNElement >) (List) source.getChildren( "ClosedMonth" ) )
      {
         // Reads the month as an integer from each ClosedMonth element and converts it to a Month
         // through the factory.
         int monthValue = XMLUtil.getInteger( closedMonth, "month" );
         Month month = MonthFactory.createMonth( monthValue );

         // Each closed month goes to the handler's shared instance; nothing about it is kept on
         // this level.
         AuditTrailManager.LegacyHandler.instance().addClosedActualTimeLevelMonth( month );
      }
   }


   /**
    * The persistence constructors skip loadFromElement and handleDomainID.
    */
   public ActualTimeLevel( final LogConstructorElement constructorElement )
   {
      super( constructorElement );
   }


   @SuppressWarnings( { "java:S2094" } )
   public ActualTimeLevel( final InstanceConstructorElement ice )
   {
      super( ice );
   }

}
