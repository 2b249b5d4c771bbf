/*
 * Holds the single root of the transaction-type data: an ordered persistent list of transaction
 * categories, index managers for transaction types and groups, and a description document kept in
 * a transactional slot. Panel, tree and navigation methods expose this root to the UI, and
 * setPanelData writes the edited description and attribute values back. Category changes go
 * through addTransactionCategory, removeTransactionCategory or sort, each of which also schedules
 * model insert or remove events carrying positions. XML export writes version 1.2 with five fixed
 * transaction-type elements, the categories and the description; import reads these back or, for
 * 1.0 and 1.1, hands off to older initializers, and initializeWithoutXML builds the same fixed
 * objects when there is no file. The _ln_ methods place the four own fields after the three
 * inherited persistence fields.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.database.model.ByteIndexedIdentifiableManager;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.ShortIndexedIdentifiableManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.workspace.RQLTransactionTypeModelRoot;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Summa Model: "Bewegungsarten"    
 */
public class TransactionTypeModel extends DefaultIdentifiable 
   implements Attributable,
              AttributableWorkspace,
              PersistentListenerSubject,
              Navigatable,
              Sortable<TransactionCategory>,
              MediaDocumentProvider,
              RQLTransactionTypeModelRoot,
              PanelDataCapable,
              PanelDataProvider,
              DefaultObjectGraphMember
{
	
	static public String NAMESPACE_TRANSACTION_TYPE = "namespaceTransactionType";
	
	// XML File Finalizer
	private static String finalizerName = "TransactionTypeModelXMLFinalizer";
	
	/**
	 * Written by exportXML as the version ID and matched by the "1.2" case of importVersionedXML,
	 * so a file this class exports is read back through importCategoriesXML.
	 */
	private static String currentVersion = "1.2";
	private static UIName displayName = UIName.DE("Bewegungsarten");
	
	/**
	 * Returned by getWriteAccessPermissions; viewing is gated separately by the show permission
	 * checked in createNavigationPoint.
	 */
	private static Set<Permission> writeAccessPermissions = Set.of(
			                                                   SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES
	                                                           );

	/**
	 * Order matters: it is the order used for the folder report, the XML export and the
	 * rearrangement in sort, and addTransactionCategory keeps entries unique.
	 */
	private PersistentList<TransactionCategory> transactionCategories;
	/**
	 * Both managers are created empty in the constructor and are only handed out by getters in
	 * this class.
	 */
	private ShortIndexedIdentifiableManager<TransactionType> transactionTypeIndexedIdentifiableManager;
	private ByteIndexedIdentifiableManager<TransactionGroup> transactionGroupIndexedIdentifiableManager;
	
	/**
	 * Field six in the persistence mapping; the code here reaches it through getSlotValue and
	 * setSlotValue with DESCRIPTION_MEDIA_INDEX inside a transaction, not through the field
	 * itself.
	 */
	private PersistentMediaDocument descriptionMediaDocument;

	// Slot Indexes
	private static int INDEX_ZERO                   = 0;
	private static int INDEX_ONE                    = 1;
	private static int INDEX_TWO                    = 2;
	/**
	 * A slot index, not a field index: getSlotValue adds 3 for the inherited fields, so 3 becomes
	 * field 6, which _ln_getFieldValue maps (6 - 3 = 3) to descriptionMediaDocument.
	 */
	private static int DESCRIPTION_MEDIA_INDEX      = 3;
	private static int INDEX_FOUR                   = 4;
	
	
	/**
	 * Starts with an empty category list and empty type and group managers; initializeWithoutXML
	 * or importXML fill them later, and the domain ID calls run after the fields exist.
	 */
	public TransactionTypeModel(long objectID,int indexID) {
		super(objectID,indexID,displayName);
		transactionCategories = new PersistentArrayList<TransactionCategory>();
		transactionTypeIndexedIdentifiableManager = new ShortIndexedIdentifiableManager<>();
		transactionGroupIndexedIdentifiableManager = new ByteIndexedIdentifiableManager<>();
		registerDomainID(); 
		handleDomainID();
	}

	@Override
	public @NotNull Set<Permission> getWriteAccessPermissions() { return writeAccessPermissions; }

	@Override
	public boolean isAttributableUpdatable() {
		return false;
	}

	@Override
	public long getWorkspaceOID() {
		return 1500L;
	}
		   
	/**
	 * Builds the map the folder panel reads; setPanelData reads back the
	 * "descriptionMediaDocument" and "attributeValueMap" keys set here.
	 */
	public @NotNull Map<String,Object> getPanelData() {
		Map<String, Object> data = new HashMap<>();
				
		data.put( "key_type",      UIText.DE("Ordner") );
		data.put( "name",          displayName.translateToName() );
		
		data.put( "symbol",        Symbol.FOLDER_BLUE_16 );
		data.put( "rowFormatID",   Resources.FORMAT_FOLDER_1_BLUE );
		data.put( "oid",           getObjectID() );

		data.put( "descriptionMediaDocument", getMediaDocument() );

		//
		// Folder GeneralPanel and Attributes  
		//
		Map<?, ?> atvalMap = ModelRoot.current().getAttributeValueModel().getAttributeValueMap( this );
		// The HashMap constructor copies the attribute values, so the panel map holds its own map
		// rather than the one the attribute value model returned.
		data.put( "attributeValueMap",  new HashMap<>( atvalMap ) );  

		data.put( "isFolderGeneralPropertiesEditable", false );
		data.put( "attributableDimensionType", getAttributableDimensionType().name() );
		// The report is built from the categories in list order, so it reflects the last sort.
		data.put( "folderChildrenReport", AbstractFolder.createFolderElementsReport( transactionCategories.iterator() ) );
		data.put( "folderElementHelpID", null );
		// Since isAttributableUpdatable always returns false, this flag is always true, matching
		// the non-editable general properties set above.
		data.put( "isFolderWithDisableAttributes", ! isAttributableUpdatable() );
		
		return data;
	}

	/**
	 * Expects the keys produced by getPanelData; the description update runs first and schedules
	 * an edit event, then the attribute values are handed to the attribute value model.
	 */
	public void setPanelData( Map<String,Object> data ) {
		MediaDocument descriptionMediaDocumentUI = (MediaDocument) data.get( "descriptionMediaDocument" );
		
		updateDescriptionMediaDocument( descriptionMediaDocumentUI );

		// Folder General + Attributes 
		@SuppressWarnings({"unchecked", "rawtypes"})
		Map atvals = (Map) data.get("attributeValueMap");  
		ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, atvals);
	}
	
	@Override
	public FolderTreeDataNode createIdentifiableView() {
		FolderTreeDataNode folderTreeDataNode = new FolderTreeDataNode( getObjectID(),
				                                                        UIName.DE("Bewegungsarten"),
				                                                        this.getClass().getName(), 
				                                                        false,  // folder
				                                                        IdentifiableUtil.getURIPath( this ) );
		folderTreeDataNode.setSymbol( Symbol.FOLDER_ROOT_16 );
		folderTreeDataNode.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
		folderTreeDataNode.setShowChangeEventProtocolEnabled();
		return folderTreeDataNode;		
	}

	@Override
	public void setSortAlphabetically(boolean sortAlphabetically) {
		throw new UnsupportedOperationException("snh - not implemented yet: setSortAlphabetically");
	}

	public boolean isSortAlphabetically() {
		return false;
	} 

	@Override
	public boolean sort( List<TransactionCategory> sorted ) {
		// The new ArrayList is a snapshot, so the removal loop below iterates a fixed copy while
		// the live list shrinks.
		List<TransactionCategory> unsorted = new ArrayList<TransactionCategory>( getSortableChildren() );

		// Returns false with no events when the order already matches; otherwise both lists must
		// hold the same members, compared as sets, or IllegalArgumentException is thrown before
		// anything changes.
		if (sorted.equals( unsorted )) { return false; }  // already sorted
		if (! (new HashSet<>(sorted).equals( new HashSet<>(unsorted ) ))) { 
			throw new IllegalArgumentException("Differing Members!"); 
		}

		// Remove from old position
		for ( TransactionCategory child : unsorted ) {
			// Children are removed in their current order, so each one is at the front when
			// removed and every remove event carries index 0: for [A,B,C] the events are A at 0, B
			// at 0, C at 0.
			int index = transactionCategories.indexOf( child );
			transactionCategories.remove( child );
			scheduleModelRemoveEvent( child, index );
		}

		// Re-adds in the requested order with each insert event at its final position: sorting to
		// [C,A,B] gives C at 0, A at 1, B at 2.
		for ( int i=0; i <sorted.size(); i++ ) {
			TransactionCategory child = sorted.get(i);
			transactionCategories.add( child );
			scheduleModelInsertEvent(  child, i );
		}
		
		return true;
	}

	@Override
	public List<TransactionCategory> getSortableChildren() {
		return getTransactionCategories();
	}

	public ShortIndexedIdentifiableManager<TransactionType> getTransactionTypeIndexedIdentifiableManager() { return transactionTypeIndexedIdentifiableManager; }

	public ByteIndexedIdentifiableManager<TransactionGroup> getTransactionGroupIndexedIdentifiableManager() { return transactionGroupIndexedIdentifiableManager; }

	@SuppressWarnings({"unchecked", "rawtypes"})
	public Iterator<Attributable> getAllAttributables() {
		// Gathers the categories, then for each category its groups and its types, into one
		// MultipleIterator; the cast through Object lets the group iterator pass as an Iterator of
		// Attributable.
		IteratorUtil.MultipleIterator it = new IteratorUtil.MultipleIterator( new Iterator[]{ transactionCategories.iterator() } );
		for ( TransactionCategory category : transactionCategories ) {
			it.addIterator( (Iterator<Attributable>)(Object) category.getTransactionGroups().iterator() );
			it.addIterator( category.getTransactionTypesAsIterator() );
		}
		return it;
	}


	///////////////////////////////////////////////////////////////////
	// rql Model Interface
	public List<TransactionType> getQueryTransactionTypes () {
		// Returns the four query types in standard, start, change, end order, using the same fixed
		// object IDs 1511 to 1514 that the single getters below and initializeWithoutXML use.
		List<TransactionType> tts = new ArrayList<>();
		tts.add( (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1511L) );
		tts.add( (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1512L) );
		tts.add( (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1513L) );
		tts.add( (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1514L) );
		return tts;
	}	
	
	
	//
	////////////////////////////////////////////////////////////////////////
	//
	// Attributable Interface
	// 
	
	public @NotNull Data getAttributableWorkspaceName() {
		return UIName.DE("Bewegungsarten");
	}	
	
	@Override
	public AttributableDimensionType  getAttributableDimensionType()    { return AttributableDimensionType.TRANSACTIONTYPE; }

	
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// public Methods = Model Interface
	//


	public List<TransactionCategory> getTransactionCategories() { return CollectionUtil.unmodifiableList( transactionCategories ); }

	public @NotNull TransactionCategory    getDefaultTransactionCategory()     { return (TransactionCategory) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1510L); }

	/**
	 * These fixed IDs match initializeWithoutXML: 1501 is the default type, and 1511 to 1514 are
	 * the standard, start, change and end query types created there with indexes 1 to 4.
	 */
	public DefaultTransactionType             getDefaultTransactionType() { return (DefaultTransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1501L); }
	public NonCategorizedQueryTransactionType getEndNonCategorizedQueryTransactionType()      { return (NonCategorizedQueryTransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1514L); }
	public NonCategorizedQueryTransactionType getChangeNonCategorizedQueryTransactionType()    { return (NonCategorizedQueryTransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1513L); }
	public NonCategorizedQueryTransactionType getStartNonCategorizedQueryTransactionType()     { return (NonCategorizedQueryTransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1512L); }
	public NonCategorizedQueryTransactionType getStandardNonCategorizedQueryTransactionType()  { return (NonCategorizedQueryTransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1511L); }
	


	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		// The navigation target is built from this model's name data and object ID, then gated by
		// the show permission rather than the modify permission used for writes.
		return new ObjectIDNavigationPoint("transactionTypesSection_",this.getNameData(), getObjectID()).
		                checkPermission( SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES );
	}
		
	//
	// END: public Methods
	/////////////////////////////////////////////////////////////////////////////////////////	
	
	
	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// MediaDocumentProvider Interface
	// 
	@Override 
	public MediaDocument getMediaDocument() {
		// Reads the description slot in the current transaction and converts it; the slot is
		// written by updateDescriptionMediaDocument, importXML and doKill.
		Transaction txn = Transaction.current();
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)getSlotValue(DESCRIPTION_MEDIA_INDEX, txn));
	}

	
  /////////////////////////////////////////////////////////////////////////////////////////
  //
  // Internal Methods
  //
	
	public void addTransactionCategory (TransactionCategory transactionCategory) {
		// A category already in the list throws RuntimeException; otherwise it is appended and the
		// insert is reported at the new last index, e.g. index 2 when the list grows from two to
		// three.
		if ( transactionCategories.contains(transactionCategory)) { throw new RuntimeException("transactionCategory already contained!"); }
		transactionCategories.add(transactionCategory);
		scheduleModelInsertEvent(transactionCategory, transactionCategories.size() - 1);
	}
	
	/**
	 * Adding no blocks means no reason against killing is reported.
	 */
	protected void fillWithKillRejectingReasons( @NotNull List<MediaBlock> blocks ) {
		// nothing prevents this model from being killed
	}
	
	@Override
	protected void doKill( Set<OptionalStructureChangeHint> allowedOptionalStructureChangeHints  ) {
		// The description slot is replaced by what PersistentMediaDocument.delete returns, and
		// only then does the inherited kill run.
		Transaction txn = Transaction.current();
		Object oldValue = getSlotValue(DESCRIPTION_MEDIA_INDEX, txn);
		Object newValue = PersistentMediaDocument.delete((PersistentMediaDocument) oldValue );
		setSlotValue(newValue, DESCRIPTION_MEDIA_INDEX, txn);
		super.doKill( allowedOptionalStructureChangeHints );
	}
  

	void removeTransactionCategory (TransactionCategory transactionCategory) {
		// An unknown category throws RuntimeException; the position is read before removal because
		// indexOf would return -1 afterwards, and the remove event needs the old index.
		if ( ! transactionCategories.contains(transactionCategory)) { throw new RuntimeException("transactionCategory not contained!"); }
		int position = transactionCategories.indexOf(transactionCategory);
		transactionCategories.remove(transactionCategory);
		scheduleModelRemoveEvent(transactionCategory, position);
	}
	
	
	private void updateDescriptionMediaDocument(MediaDocument newDescription) {
		Transaction txn = Transaction.current();
		// If the slot is empty a new PersistentMediaDocument is stored first and the slot is read
		// again, so updateBy works on the stored document; an edit event follows the update.
		PersistentMediaDocument actualDocument = (PersistentMediaDocument)getSlotValue(DESCRIPTION_MEDIA_INDEX, txn);
		if ( actualDocument == null) {
			setSlotValue(new PersistentMediaDocument(), DESCRIPTION_MEDIA_INDEX, txn);
		}
		((PersistentMediaDocument)getSlotValue(DESCRIPTION_MEDIA_INDEX, txn)).updateBy(newDescription, getObjectID());
		scheduleModelEditEvent(); 
	}
	
	
	//
	// END: Internal Methods
	/////////////////////////////////////////////////////////////////////////////////////////	
	

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	// XML Persistency
	// 
	
	public void exportXML( XMLFileWriter transactionModelWriter  ) {
		Transaction txn = Transaction.current();
		// A wrong sub-model key throws before anything is written; the version ID is set only
		// after this check.
		if (    ! transactionModelWriter.getSubModelKey().equals( "TransactionTypeModel" ) ) {
			throw new IllegalArgumentException("Unknown SubModelKey: " + transactionModelWriter.getSubModelKey() );
		}
		
		transactionModelWriter.setVersionID( currentVersion );
		LNElement rootElement = transactionModelWriter.getRootElement();
		
		//// rql
		// we must always export all 4 of them
		rootElement.addChild( TransactionTypeFactory.toElement( getDefaultTransactionType()             , "DefaultTransactionType"     ) );
		// These element names are the ones importCategoriesXML looks up with getChild, so a name
		// changed on one side breaks reading back an exported file.
		rootElement.addChild( TransactionTypeFactory.toElement( getStandardNonCategorizedQueryTransactionType(), "Default_Query_Cat_None" ) );
		rootElement.addChild( TransactionTypeFactory.toElement( getStartNonCategorizedQueryTransactionType()   , "Start_Query_Cat_None"   ) );
		rootElement.addChild( TransactionTypeFactory.toElement( getChangeNonCategorizedQueryTransactionType()  , "Change_Query_Cat_None"  ) );
		rootElement.addChild( TransactionTypeFactory.toElement( getEndNonCategorizedQueryTransactionType()     , "End_Query_Cat_None"     ) );


		// Categories follow the five type elements in list order, and the description is appended
		// last under "description", where importXML reads it.
		for (TransactionCategory transactionCategory : transactionCategories) {
			rootElement.addChild( transactionCategory.getXMLElement("TransactionCategory" ) );	
		}
		
		PersistentMediaDocument.fillXMLElement( rootElement, (PersistentMediaDocument)getSlotValue(DESCRIPTION_MEDIA_INDEX, txn), "description");
	}
	
	public void importXML( XMLFileReader transactionModelReader  ) {
		Transaction txn = Transaction.current();
		if (    ! transactionModelReader.getSubModelKey().equals( "TransactionTypeModel" ) ) {
			throw new IllegalArgumentException("Unknown SubModelKey: " + transactionModelReader.getSubModelKey() );
		}
		
		// The finalizer is created before the versioned import, and executeAllFinalizer is called
		// only after that import has finished, for every version.
		XMLImportFinalizer finalizer = new XMLImportFinalizer(finalizerName);
		importVersionedXML(transactionModelReader);
		finalizer.executeAllFinalizer();
		
		// For every version the description is taken from the root element's "description" child
		// and replaces whatever the slot held.
		setSlotValue(PersistentMediaDocument.fromXMLElement(transactionModelReader.getRootElement(), "description", null, getObjectID() ), DESCRIPTION_MEDIA_INDEX, txn);
	}
	
	/**
	 * Compatible version management and import of the single transactionTypeModel.
	 *  
	 * @param transactionModelReader XMLFileReader
	 */
	private void importVersionedXML(XMLFileReader transactionModelReader) {
		// A file from exportXML carries "1.2" and is read in this class; "1.0" and "1.1" go to
		// their own initializer classes, and any other value, such as "1.3", throws
		// IllegalArgumentException.
		switch (transactionModelReader.getVersionID()) {
			case "1.0":
				TransactionTypeModelInitializer_Version_1_0.initTransactionTypeModelByReader(transactionModelReader);
				break;
			case "1.1":
				TransactionTypeModelInitializer_Version_1_1.initTransactionTypeModelByReader(transactionModelReader);
				break;
			case "1.2":
				importCategoriesXML(transactionModelReader);
				break;
			default:
				throw new IllegalArgumentException("Unknown Version: " + transactionModelReader.getVersionID());
		}
	}
	
	/**
	 * Gives a new model (no restore file part) what the model's code expects: the default
	 * transaction type, the four non-categorized query types as the legacy initializers build them,
	 * and the default category with one group holding the default type.
	 */
	public void initializeWithoutXML() {
		// The object IDs and indexes here are the ones the fixed-ID getters look up: 1501 for the
		// default type, and 1511 to 1514 with indexes 1 to 4 for the standard, start, change and
		// end query types.
		new DefaultTransactionType(1501L, 1, (NameData) NameAndAttributes.valueOf(UIName.DE("Standardbewegungsart").translateToName()));
		new NonCategorizedQueryTransactionType(1511, 1, QueryTransactionTypeValueType.Default);
		new NonCategorizedQueryTransactionType(1512, 2, QueryTransactionTypeValueType.Start);
		new NonCategorizedQueryTransactionType(1513, 3, QueryTransactionTypeValueType.Change);
		new NonCategorizedQueryTransactionType(1514, 4, QueryTransactionTypeValueType.End);
		TransactionCategory defaultCategory = new TransactionCategory(TransactionCategory.DEFAULT_TRANSACTION_CATEGORY_OID,
				(NameData) NameAndAttributes.valueOf(UIName.DE("Standardbewegungsartenkategorie").translateToName()));
		defaultCategory.setSymbol(Symbol.DEFAULT_TRANSACTION_CATEGORY_16);
		new TransactionGroup(defaultCategory, (NameData) NameAndAttributes.valueOf(
				UIName.DE("Bewegungsartengruppe").translateToName()), true);
		// completeInitialization runs before addTransactionCategory appends the category and
		// schedules its insert event.
		defaultCategory.completeInitialization();
		addTransactionCategory(defaultCategory);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void importCategoriesXML(XMLFileReader transactionTypeModelReader) {
		// The default type and the four query types are recreated from their fixed-name children
		// before any category is built.
		TransactionTypeFactory.createFromElement( transactionTypeModelReader.getRootElement().getChild( "DefaultTransactionType"      ) );

		////// rql
		// we must always import all 4 of them
		TransactionTypeFactory.createFromElement( transactionTypeModelReader.getRootElement().getChild( "Default_Query_Cat_None" ) );
		TransactionTypeFactory.createFromElement( transactionTypeModelReader.getRootElement().getChild( "Start_Query_Cat_None"   ) );
		TransactionTypeFactory.createFromElement( transactionTypeModelReader.getRootElement().getChild( "Change_Query_Cat_None"  ) );
		TransactionTypeFactory.createFromElement( transactionTypeModelReader.getRootElement().getChild( "End_Query_Cat_None"     ) );

		// The double cast through a raw List turns the children into a List of LNElement;
		// categories are then added in document order, so a repeated category makes
		// addTransactionCategory throw.
		List<LNElement> transactionCategories = (List<LNElement>) (List) transactionTypeModelReader.getRootElement().getChildren("TransactionCategory");
		for ( LNElement categoryElement : transactionCategories ) {
			addTransactionCategory( new TransactionCategory( categoryElement ) );
		}
	}


	//
	// END: XML Persistency
	/////////////////////////////////////////////////////////////////////////////////////////	
	

	
	@Override
	public Object _ln_getFieldValue(int index) {
	    // Indexes 0 to 2 belong to the superclass and 3 to 6 map to the four own fields, e.g.
	    // index 4 gives case 1, the type manager; anything higher throws IllegalStateException.
	    if ( index < 3 ) return super._ln_getFieldValue( index );
		switch (index-3) {
		case 0: return transactionCategories;
		case 1: return transactionTypeIndexedIdentifiableManager;
		case 2: return transactionGroupIndexedIdentifiableManager;
		case 3: return descriptionMediaDocument;
		default: throw new IllegalStateException("wrong index: "+index);
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		// Same index mapping as _ln_getFieldValue, with an unchecked cast of the value to each
		// field's type.
		if ( index < 3 ) { super._ln_setFieldValue( index, value ); return; }
		switch (index-3) {
		case 0: transactionCategories = (PersistentList<TransactionCategory>) value; break;
		case 1: transactionTypeIndexedIdentifiableManager = (ShortIndexedIdentifiableManager<TransactionType>) value; break;
		case 2: transactionGroupIndexedIdentifiableManager = (ByteIndexedIdentifiableManager<TransactionGroup>) value; break;
		case 3: descriptionMediaDocument = (PersistentMediaDocument) value; break;
		default: throw new IllegalStateException("wrong index: "+index);
		}
	};

	@Override
	public int _ln_getFieldCount() { return 3+4; }

	@Override
	public String _ln_getFieldName(int index) { 
	    // Field 6 is reported as "descMediaDocument", which is not the Java field name.
	    if ( index < 3 ) return super._ln_getFieldName( index );
		switch (index-3) {
		case 0: return "transactionCategories";
		case 1: return "transactionTypeIndexedIdentifiableManager";
		case 2: return "transactionGroupIndexedIdentifiableManager";
		case 3: return "descMediaDocument";
		default: throw new IllegalStateException("wrong index: "+index);
		}
	};

	@Override
	public boolean _ln_isSwappedField(int index) { 
	    // None of the four own fields is swapped.
	    if ( index < 3 ) return super._ln_isSwappedField( index );
		switch (index-3) {
		case 0: return false;
		case 1: return false;
		case 2: return false;
		case 3: return false;
		default: throw new IllegalStateException("wrong index: "+index);
		}
	}

	/**
	 * Turns a slot index into a field index by adding 3 and reads through the change manager for
	 * the given transaction.
	 */
	private Object getSlotValue(int index, Transaction txn) { return _ln_getChangeManager(txn).getFieldValue(this,index+3,txn); }
	
	/**
	 * Write counterpart of getSlotValue, with the same offset of 3.
	 */
	private void setSlotValue(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this,index+3,value,txn);
	}
	
	private Object readSwapValue(int index, Transaction txn) { return txn.readSwapData(this,index+super._ln_getFieldCount()); }
	 
	private void writeSwapValue(Object value, int index, Transaction txn) { txn.writeSwapData(this,index+super._ln_getFieldCount(),(Data) value); }

	/**
	 * Unlike the constructor taking an object ID, these create no list or managers here; they only
	 * pass their element to the superclass.
	 */
	public TransactionTypeModel(LogConstructorElement $elem) { super($elem); }
	
	@SuppressWarnings("unused")
	public TransactionTypeModel(InstanceConstructorElement $inst) { super($inst); }

}
