/*
 * Holds the time levels of the database: the actual level and any planning levels, kept in a
 * folder tree under one root folder, together with a change listener, an imported journal version
 * number and a byte-indexed manager. Most reads walk that tree through getTimeLevelIterator and
 * filter it, either to all time levels or to planning levels only, which are every time level
 * other than the actual one. The persistent fields are read and written through the current
 * transaction's change manager, at their own index plus the three fields of the superclass. The
 * import-only setters and the XML read and write paths fill or save the model, and the setters
 * must run before the model is initialized, with the root folder stored before the actual level.
 * Loading checks that planning levels begin no earlier than the actual level and that the license
 * allows them.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.ByteIndexedIdentifiableManager;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TranslatableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.model.xml.FinalizerContextKey;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailManager;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeLevelModel extends DefaultIdentifiable implements PersistentListenerSubject, AttributableWorkspace, Navigatable, Searchable, DefaultObjectGraphMember
{
	/**
	 * Public string key; nothing in this class reads it.
	 */
	public static String PlanningTimeLevel = "planningTimeLevel";
	/**
	 * Transaction context key that killJournals sets while it kills the journals of a financial
	 * area.
	 */
	public static String KILL_FINANCIAL_AREA_CONTEXT = "KillFinancialAreaContext";

	// object id of the actual time level
	static long actualTimeLevelObjectID = 1201;

	private static String versionId10 = "1.0";
	private static String versionId11 = "1.1";
	private static String versionId12 = "1.2";

	/**
	 * Returned as the write-access permissions, so changing this model needs the
	 * configure-time-levels permission.
	 */
	private static Set<Permission> configurePermissions = Set.of( SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS );

	/**
	 * Committed slot for field index 3 (rootFolderIndex 0 plus 3). The accessors reach it through
	 * the change manager, not directly.
	 */
	private TimeLevelFolder timeLevelRootFolder;
	private double importedJournalVersionID;
	private ActualTimeLevel actualTimeLevel;
	private ValueDependentBEHandler valueDependentBEHandler;
	private ByteIndexedIdentifiableManager<TimeLevel> indexedIdentifiableManager;

	/**
	 * Positions of the own fields, 0 to 5. getTransactionalField adds 3 to each, so
	 * rootFolderIndex 0 is field 3 and indexManagerIndex 4 is field 7, the last of the eight
	 * counted by _ln_getFieldCount.
	 */
	private static int rootFolderIndex = 0;
	private static int importedVersionIndex = rootFolderIndex + 1;
	private static int actualTimeLevelIndex = importedVersionIndex + 1;
	private static int valueDependentBEHandlerIndex = actualTimeLevelIndex + 1;
	private static int indexManagerIndex = valueDependentBEHandlerIndex + 1;
	private static int spareIndex = indexManagerIndex + 1;

	public TimeLevelModel( final long objectID )
	{
		super( objectID, Name.valueOf( "TimeLevelModel" ) );
		// Only this constructor creates the index manager. The two persistence constructors at the
		// end leave the field unset.
		indexedIdentifiableManager = new ByteIndexedIdentifiableManager<TimeLevel>();
	}

	public Iterator<TimeLevel> getTimeLevelIterator( final boolean planningTimeLevelsOnly )
	{
		final Transaction transaction = Transaction.current();
		// Walks the whole folder tree depth-wise from the root folder of the current transaction,
		// so time levels in subfolders are found as well.
		final Iterator<Object> treeIterator = IteratorUtil.getTreeIterator( new FolderElementIteratorTree( (TimeLevelFolder) getTransactionalField( rootFolderIndex, transaction ) ) );
		return (Iterator<TimeLevel>) (Iterator<?>) new IteratorUtil.FilterIterator<Object>( treeIterator )
		{
			@Override
			public boolean accept( Object element )
			{
				// Keeps only time levels. With planningTimeLevelsOnly set it also drops the
				// ActualTimeLevel, so the result holds the planning levels only.
				return element instanceof TimeLevel
						&& ( !planningTimeLevelsOnly || !( element instanceof ActualTimeLevel ) );
			}
		};
	}

	public TimeLevelFolder getTimeLevelRootFolder()
	{
		final Transaction transaction = Transaction.current();
		return (TimeLevelFolder) getTransactionalField( rootFolderIndex, transaction );
	}

	@Override
	public Identifiable search( SearchContext searchContext )
	{
		return SearchUtil.search( searchContext, new SearchElementStructureManager( getTimeLevelRootFolder() ) );
	}

	// Constraints

	void checkPlanningLicense()
	{
		// Counts the planning levels only. A database holding just the actual level passes
		// whatever the license says.
		int timeLevelsCount = IteratorUtil.getIterationCount( getTimeLevelIterator( true ) );
		if ( timeLevelsCount > 0 )
		{
			if ( !LicenseController.getInstance().getLicense().isPlanningTimeLevelsEnabled() )
			{
				throw new IllegalUserActionException( UIText.DE( "Ihre Lizenz berechtigt Sie nicht zur Anlage von Plan-Datenebenen!" ) );
			}
		}
	}

	public void createMissingJournals( FinancialArea financialArea )
	{
		Iterator<TimeLevel> iter = getTimeLevelIterator( false );
		while ( iter.hasNext() )
		{
			// Runs for every level, the actual one included, so each one gets its journal for the
			// area.
			iter.next().createMissingJournal( financialArea );
		}
	}

	public void fireOpenMonthsStateChanged()
	{
		TimeLevelStateOpenMonths openMonths = ( TimeLevelStateOpenMonths ) ModelRoot.current().getStateModel().getState( StateType.TimeLevelOpenMonths );
		// Goes through the model held by the current SummaRoot rather than this instance, and
		// notifies the open-months state once for each planning level.
		Iterator<TimeLevel> timeLevelIterator = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator( true );
		while ( timeLevelIterator.hasNext() )
			openMonths.changed( timeLevelIterator.next() );
	}

	// BE-specific methods

	public final Map<String, SimpleTableReport> getPanelData()
	{
		Map<String, SimpleTableReport> result = new HashMap<>();
		result.put( "timeLevelReport", createTimeLevelReport() );
		return result;
	}

	public final SimpleTableReport createTimeLevelReport()
	{
		SimpleTableReport report = new SimpleTableReport();
		Iterator<TimeLevel> iter = getTimeLevelIterator( false );
		report.addLeftColumn( UIText.DE( "Name" ) );
		report.addLeftColumn( UIText.DE( "Beginn" ) );
		report.addLeftColumn( UIText.DE( "Ende" ) );
		report.addCenterColumn( UIText.DE( "Archiviert" ) );

		// Either the plain security manager or the user variant. Only the latter can mark a server
		// administrator.
		com.calnolio.permission.SecurityManager userSecurityManager = com.calnolio.permission.SecurityManager.current();

		// server administrators see all time levels
		boolean isAdmin = userSecurityManager instanceof UserSecurityManager
				&& ( (UserSecurityManager) userSecurityManager ).isServerAdministrator();

		while ( iter.hasNext() )
		{
			TimeLevel timelevel = iter.next();
			// A user who is not an administrator sees a row only when they hold the access
			// permission built from the level's object id and the flag false. Other levels are
			// left out of the report.
			if ( isAdmin || userSecurityManager.hasPermission( SummaPermissions.createTimeLevelAccessPermission( timelevel.getObjectID(), false ) ) )
			{
				SimpleTableReport.Row row = report.addRow();
				row.setKey( "archived" );
				IdentifiableView identifiableView = timelevel.createIdentifiableView();
				// The columns follow the order they were added: name with symbol, then first
				// month, then last month of the usable range, then the archived flag.
				row.addValue( new TranslatableView<Data>( identifiableView ), identifiableView.getSymbol(), null );
				row.addValue( timelevel.getUsableMonthRange().getFirstMonth(), Symbol.NIL, null );
				row.addValue( timelevel.getUsableMonthRange().getLastMonth(), Symbol.NIL, null );
				row.addValue( Boolean.valueOf(timelevel.isArchived()), Symbol.NIL, null );
			}
		}
		report.setHeadLine( UIText.DE( "Folgende Datenebenen sind in der Datenbank angelegt:" ) );
		// Columns count from zero, so 3 is the fourth column, Archived, matching the key set on
		// each row.
		report.setColumnKey( 3, "archived");
		return report;
	}

	public ActualTimeLevel getActualTimeLevel()
	{
		Transaction transaction = Transaction.current();
		return (ActualTimeLevel) getTransactionalField( actualTimeLevelIndex, transaction );
	}

	public void actualTimeLevelValuesChanged( @Nullable Month changedMonth, @Nullable FinancialArea changedFinancialArea )
	{
		Iterator<TimeLevel> iter = getTimeLevelIterator( true );
		while ( iter.hasNext() )
		{
			( (PlanningTimeLevel) iter.next() ).actualTimeLevelValuesChanged( changedMonth, changedFinancialArea );
		}
	}

	@SuppressWarnings( "null" )
	public MonthRange getTotalTimeLevelMonthRange()
	{
		Transaction transaction = Transaction.current();
		// With no actual level stored yet there is no base range, so the result is null.
		if ( (ActualTimeLevel) getTransactionalField( actualTimeLevelIndex, transaction ) == null )
			return null;
		MonthRange monthRange = ( (ActualTimeLevel) getTransactionalField( actualTimeLevelIndex, transaction )).getMonthRange();
		Iterator<TimeLevel> iter = getTimeLevelIterator( true );
		while ( iter.hasNext() )
		{
			// Starts from the actual level's range and folds in each planning level's range with
			// getJoin. With no planning levels the result is just the actual range.
			monthRange = (MonthRange) monthRange.getJoin( iter.next().getMonthRange() );
		}
		return monthRange;
	}

	public ValueDependentBEHandler getValueDependentBEHandler()
	{
		Transaction transaction = Transaction.current();
		return (ValueDependentBEHandler) getTransactionalField( valueDependentBEHandlerIndex, transaction );
	}

	public Iterator<TimeLevelElement> getAllAttributables()
	{
		final Transaction transaction = Transaction.current();
		return IteratorUtil.<TimeLevelElement, Object>getTypeFilterIterator( IteratorUtil.getTreeIterator( new FolderElementIteratorTree( (TimeLevelFolder) getTransactionalField( rootFolderIndex, transaction ) ) ), element -> {
			// The mapper turns every element that is not a TimeLevelElement into null. Those nulls
			// are what the type filter works on.
			return element instanceof TimeLevelElement ? (TimeLevelElement) element : null;
		} );
	}

	@Override
	public @NotNull Data getAttributableWorkspaceName()
	{
		return UIName.DE( "Datenebene" );
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType()
	{
		return AttributableDimensionType.TIMELEVEL;
	}

	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException
	{
		// Navigating here asks for the show-time-levels permission. The point is identified by the
		// prefix, the name and this object id.
		return new ObjectIDNavigationPoint( "timeLevelSection_", getNameData(), getObjectID() ).checkPermission( SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS );
	}

	public ByteIndexedIdentifiableManager<TimeLevel> getIndexedIdentifiableManager()
	{
		// Read from the plain field, not through the transaction like the other fields.
		return indexedIdentifiableManager;
	}

	public void killJournals( FinancialArea financialArea, Set<OptionalStructureChangeHint> hintSet )
	{
		// The flag lives in the current transaction only while the loop runs, so code reached from
		// journal.kill can tell that a whole financial area is being removed.
		Transaction.current().setContext( Transaction.current(), KILL_FINANCIAL_AREA_CONTEXT, true );

		try
		{
			Iterator<TimeLevel> iter = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator( false );
			while ( iter.hasNext() )
			{
				// Levels without a journal for the area are skipped.
				Journal journal = iter.next().getJournal( financialArea );
				if ( journal != null )
					journal.kill( hintSet );
			}
		}
		finally
		{
			// Removed in finally, so the flag does not stay in the transaction when a kill throws.
			Transaction.current().removeContext( Transaction.current(), KILL_FINANCIAL_AREA_CONTEXT );
		}
	}

	public double getImportedJournalVersionID()
	{
		Transaction transaction = Transaction.current();
		// The value is stored boxed as a Double, so this unboxes it.
		return (Double) getTransactionalField( importedVersionIndex, transaction );
	}

	public void setImportedJournalVersionID( double importedJournalVersionID )
	{
		Transaction transaction = Transaction.current();
		setTransactionalField( importedJournalVersionID, importedVersionIndex, transaction );
	}

	public boolean arePlanningTimeLevelsPresent()
	{
		// Stops at the first planning level found, without counting them all.
		return getTimeLevelIterator( true ).hasNext();
	}

	@Nullable
	Month getEarliestMonth()
	{
		// Takes the earliest first month among the planning levels and maps it through
		// createMonth(1). With no planning levels it gives null.
		return selectMonth( Month::before, month -> month.createMonth( 1 ) );
	}

	@Nullable
	Month getLatestMonth()
	{
		// Compares first months as well, not last months. With planning levels starting in months
		// 3, 1 and 5, this gives 5 and getEarliestMonth starts from 1.
		return selectMonth( Month::after, Month -> Month );
	}

	@Override
	public @NotNull Set<Permission> getWriteAccessPermissions()
	{
		return configurePermissions;
	}

	// Setters

	void setTimeLevelRootFolder( TimeLevelFolder timeLevelRootFolder )
	{
		Transaction transaction = Transaction.current();
		// Once the model is initialized these three setters always throw, so they work only while
		// a database is imported or first built.
		if ( ModelRoot.isModelInitialized() )
			throw new IllegalStateException( "snh: only allowed on database-import!" );
		setTransactionalField( timeLevelRootFolder, rootFolderIndex, transaction );
	}

	void setActualTimeLevel( ActualTimeLevel actualTimeLevel )
	{
		Transaction transaction = Transaction.current();
		if ( ModelRoot.isModelInitialized() )
			throw new IllegalStateException( "snh: only allowed on database-import!" );
		setTransactionalField( actualTimeLevel, actualTimeLevelIndex, transaction );
		// Runs after the store because the check reads the actual level back from the transaction.
		// It also walks the root folder, so the folder must be set before this setter is called,
		// which is the order both initializers use.
		checkUsableMonthRanges();
	}

	void setValueDependentBEHandler( ValueDependentBEHandler valueDependentBEHandler )
	{
		Transaction transaction = Transaction.current();
		if ( ModelRoot.isModelInitialized() )
			throw new IllegalStateException( "snh: only allowed on database-import!" );
		setTransactionalField( valueDependentBEHandler, valueDependentBEHandlerIndex, transaction );
	}

	@Override
	protected void fillWithKillRejectingReasons( @NotNull List<MediaBlock> killRejectingReasons )
	{
		// no kill rejecting reasons
	}

	// SUBMODELS

	public void exportXML( XMLFileWriter writer )
	{
		// The writer must address this sub-model by the key TimeLevelModel. Any other key throws
		// before anything is written.
		if ( writer.getSubModelKey().equals( "TimeLevelModel" ) )
		{
			writeXML( writer );
		}
		else
		{
			throw new IllegalArgumentException( "wrong key = " + writer.getSubModelKey() );
		}
	}

	@SuppressWarnings( "UnusedDeclaration" )
	public void importXML( XMLFileReader reader )
	{
		if ( reader.getSubModelKey().equals( "TimeLevelModel" ) )
		{
			readXML( reader );
		}
		else
		{
			throw new IllegalArgumentException( "wrong key = " + reader.getSubModelKey() );
		}
	}

	/** Gives the model its initial content where the restore file has no time level model. */
	public void initializeWithoutXML()
	{
		// as in readXML: the audit trails made next for the levels find no month closed
		XMLRestoreContext.putImportHandler( FinalizerContextKey.AUDIT_TRAIL_LEGACY_HANDLER, new AuditTrailManager.LegacyHandler() );
		// Puts the initial content in place through the import-only setters. The license check
		// that follows finds no planning levels in a model built this way.
		TimeLevelModelInitializer_Current.initializeWithoutXML( this );
		checkPlanningLicense();
	}

	private Month selectMonth( BiFunction<Month, Month, Boolean> monthComparison, Function<Month, Month> resultMapper )
	{
		Iterator<TimeLevel> iterator = getTimeLevelIterator( true );
		Month m = null;
		while ( iterator.hasNext() )
		{
			// The cast relies on the planning-only iterator. Only each level's first month is
			// compared. The first level seeds m, and a later month replaces it only when the
			// comparison of new against current returns true, so on equal months the
			// earlier-visited level is kept.
			Month f = ( (PlanningTimeLevel) iterator.next()).getMonthRange().getFirstMonth();
			if ( m == null || monthComparison.apply( f, m ) )
				m = f;
		}
		return m != null ? resultMapper.apply( m ) : null;
	}

	// ensures that no planning time level begins before the actual time level
	private void checkUsableMonthRanges()
	{
		Transaction transaction = Transaction.current();
		Iterator<TimeLevel> iterator = getTimeLevelIterator( true );
		// Takes the actual level's usable range, not its full range, and compares each planning
		// level's usable range with it.
		MonthRange usableMonthRange = ( (ActualTimeLevel) getTransactionalField( actualTimeLevelIndex, transaction )).getUsableMonthRange();

		while ( iterator.hasNext() )
		{
			TimeLevel timeLevel = iterator.next();
			MonthRange tlUsableMonthRange = timeLevel.getUsableMonthRange();
			// Example: if the actual level's usable range starts in month 4 of a year and a
			// planning level's starts in month 2 of the same year, the load stops with a message
			// naming that level and both ranges. Starting in the same month is allowed.
			if ( tlUsableMonthRange.getFirstMonth().before( usableMonthRange.getFirstMonth() ) )
			{
				throw new IllegalUserActionException( UIText.textDE( "Plan-Datenebene %1 (%2) beginnt vor Ist-Datenebene (%3)." ).param( "%1", timeLevel.getNameData() )
						.param( "%2", Text.safeValueOf( tlUsableMonthRange.toString() ) ).param( "%3", Text.safeValueOf( usableMonthRange.toString() ) ).build() );
			}
		}
	}

	private void writeXML( XMLFileWriter writer )
	{
		Transaction transaction = Transaction.current();
		// Always writes as version 1.2, the format that readXML passes to the current initializer.
		writer.setVersionID( versionId12 );
		ValueDependentBEHandler changeListener = (ValueDependentBEHandler) getTransactionalField( valueDependentBEHandlerIndex, transaction );
		// The change listener is written before the root folder. The folder element carries the
		// whole tree of levels below it.
		LNElement valueDependentBEHandlerElement = changeListener.getXMLElement( "ValueDependentBEHandler" );
		writer.getRootElement().addChild( valueDependentBEHandlerElement );
		TimeLevelFolder timeLevelRootFolder = (TimeLevelFolder) getTransactionalField( rootFolderIndex, transaction );
		LNElement timeLevelRootFolderElement = timeLevelRootFolder.getLNXMLElement( "TimeLevelRoot" );
		writer.getRootElement().addChild( timeLevelRootFolderElement );
	}

	private void readXML( XMLFileReader reader )
	{
		// Registered before either initializer runs, so the audit trails they create can use the
		// legacy handler. initializeWithoutXML registers the same handler.
		XMLRestoreContext.putImportHandler( FinalizerContextKey.AUDIT_TRAIL_LEGACY_HANDLER, new AuditTrailManager.LegacyHandler() );
		if ( reader.getVersionID().equals( versionId11 ) || reader.getVersionID().equals( versionId10 ) )
		{
			// Versions 1.0 and 1.1 share the legacy initializer. The boolean tells it whether the
			// file is version 1.0.
			TimeLevelModelInitializer_V1_0_V1_1.populateModel( reader.getRootElement(), this, reader.getVersionID().equals( versionId10 ) );
		}
		else if ( reader.getVersionID().equals( versionId12 ) )
		{
			TimeLevelModelInitializer_Current.initialize( this, reader.getRootElement() );
		}
		// Runs after loading, once the planning levels are in the tree, so a file holding planning
		// levels fails to load under a license without them.
		checkPlanningLicense();
	}

	@Override
	public Object _ln_getFieldValue( int fieldIndex )
	{
		// Indices 0 to 2 belong to the superclass. The own fields start at 3 in the order of the
		// index constants: root folder, imported version, actual level, handler, index manager.
		if ( fieldIndex < 3 )
			return super._ln_getFieldValue( fieldIndex );
		switch ( fieldIndex - 3 )
		{
			case 0:
				return timeLevelRootFolder;
			case 1:
				return importedJournalVersionID;
			case 2:
				return actualTimeLevel;
			case 3:
				return valueDependentBEHandler;
			case 4:
				return indexedIdentifiableManager;
			default:
				throw new IllegalStateException( "wrong index: " + fieldIndex );
		}
	}

	@Override
	public void _ln_setFieldValue( int fieldIndex, Object value )
	{
		if ( fieldIndex < 3 )
			super._ln_setFieldValue( fieldIndex, value );
		else
		{
			switch ( fieldIndex - 3 )
			{
				case 0:
					timeLevelRootFolder = (TimeLevelFolder) value;
					return;
				case 1:
					// A boxed Double is expected here, matching what setImportedJournalVersionID
					// stores.
					importedJournalVersionID = (Double) value;
					return;
				case 2:
					actualTimeLevel = (ActualTimeLevel) value;
					return;
				case 3:
					valueDependentBEHandler = (ValueDependentBEHandler) value;
					return;
				case 4:
					indexedIdentifiableManager = (ByteIndexedIdentifiableManager<TimeLevel>) value;
					return;
				default:
					throw new IllegalStateException( "wrong index: " + fieldIndex );
			}
		}
	}

	@Override
	public int _ln_getFieldCount()
	{
		// Three superclass fields plus five own fields. spareIndex 5 would be index 8 and lies
		// outside this count.
		return 8;
	}

	@Override
	public String _ln_getFieldName( int fieldIndex )
	{
		if ( fieldIndex < 3 )
			return super._ln_getFieldName( fieldIndex );
		else
		{
			switch ( fieldIndex - 3 )
			{
				case 0:
					return "timeLevelRootFolder";
				case 1:
					return "importedJournalVersionID";
				case 2:
					return "actualTimeLevel";
				case 3:
					return "valueDependentBEHandler";
				case 4:
					return "indexedIdentifiableManager";
				default:
					throw new IllegalStateException( "wrong index: " + fieldIndex );
			}
		}
	}

	@Override
	public boolean _ln_isSwappedField( int fieldIndex )
	{
		// None of the five own fields is swapped out, so all of them stay in memory.
		if ( fieldIndex < 3 )
			return super._ln_isSwappedField( fieldIndex );
		else
		{
			switch ( fieldIndex - 3 )
			{
				case 0:
					return false;
				case 1:
					return false;
				case 2:
					return false;
				case 3:
					return false;
				case 4:
					return false;
				default:
					throw new IllegalStateException( "wrong index: " + fieldIndex );
			}
		}
	}

	private Object getTransactionalField( int index, Transaction transaction )
	{
		// Adds the superclass field count of 3 to the own index, so every own-field read uses the
		// same numbering as _ln_getFieldValue.
		return _ln_getChangeManager( transaction ).getFieldValue( this, index + 3, transaction );
	}

	private void setTransactionalField( Object value, int index, Transaction transaction )
	{
		_ln_getChangeManager( transaction ).setFieldValue( this, index + 3, value, transaction );
	}

	private Object readSwappedField( int index, Transaction transaction )
	{
		// Unlike the other helpers, this one offsets by the superclass count returned from
		// super._ln_getFieldCount rather than by the fixed 3.
		return transaction.readSwapData( this, index + super._ln_getFieldCount() );
	}

	private void writeSwappedField( Object value, int index, Transaction transaction )
	{
		transaction.writeSwapData( this, index + super._ln_getFieldCount(), (Data) value );
	}

	public TimeLevelModel( LogConstructorElement element )
	{
		super( element );
	}

	public TimeLevelModel( InstanceConstructorElement element )
	{
		super( element );
	}
}
