/*
 * Root object of the valuation level model. It holds the delta and group folder roots, the default
 * valuation level for data imports, that level's lock flag and a byte-indexed manager of valuation
 * levels. It serves these to attribute, navigation, search and XML export/import code. Its
 * persistent state sits in five field slots after three inherited ones: accessors reach them
 * through readField/writeField in the current Transaction, while the _ln_ methods map the same
 * absolute indices onto the Java fields. The root getters instead look the folders up by fixed
 * object-IDs, and the roots can only be set before the model is initialised, by
 * initializeWithoutXML or a versioned import.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.ByteIndexedIdentifiableManager;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelRestRoot;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class ValuationLevelModel extends DefaultIdentifiable implements PersistentListenerSubject, AttributableWorkspace, Navigatable, Searchable, ValuationLevelRestRoot, DefaultObjectGraphMember {

	/**
	 * Object-ID of the {@link ValuationLevelGroupFolder} folder root.
	 */
	private static long groupRootID = 1126L;

	/**
	 * Object-ID of the {@link ValuationLevelDeltaFolder} folder root.
	 */
	private static long deltaRootID = 1127L;

	/**
	 * Export writes only "1.4". importByVersion accepts "1.3" and "1.4" by comparing literal
	 * strings, not these fields.
	 */
	private static String legacyVersion = "1.3";
	private static String currentVersion = "1.4";	
	
	/**
	 * Set.of yields an immutable set, so getWriteAccessPermissions can hand out the same instance
	 * to every caller.
	 */
	private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS);

	
	/**
	 * Java fields backing absolute slots 3 to 7. Accessors in this class read and write them
	 * through the change manager; only the _ln_ methods and getIndexedIdentifiableManager touch
	 * the fields directly.
	 */
	private ValuationLevelGroupFolder groupRootFolder;
	private ValuationLevelDeltaFolder deltaRootFolder;
	private ValuationLevelDelta defaultValuationLevel;
	
	private boolean defaultLocked;
	private ByteIndexedIdentifiableManager<ValuationLevel> indexedIdentifiableManager;
	
	/**
	 * Slot numbers relative to the inherited fields. readField/writeField add 3, so groupRootIndex
	 * 0 is absolute index 3, which matches case 0 (index - 3) in _ln_getFieldValue.
	 */
	private static int groupRootIndex = 0;
	private static int deltaRootIndex = 1;
	private static int defaultValuationLevelIndex = 2;
	private static int defaultLockedIndex = 3;
	
	private static int managerIndex = 4;
	private static int unusedIndex = 5;
	
	/**
	 * Creates a new {@link ValuationLevelModel}.
	 * @param id object-ID of the model
	 * @param domainID domainID of the {@link ValuationLevelModel}
	 */
	public ValuationLevelModel(long id,
			int domainID) {
		// Creates a fresh, empty manager, then calls registerDomainID and handleDomainID once the
		// IDs and name are set. The persistence constructors at the end create no manager
		// themselves.
		super(id, domainID, Name.valueOf("ValuationLevelModel"));
		this.indexedIdentifiableManager = new ByteIndexedIdentifiableManager<>();
		this.registerDomainID();
		this.handleDomainID();
	}

	
	/**
	 * Gets the root of the {@link ValuationLevelGroup}s
	 * @return the root of the {@link ValuationLevelGroup}s
	 */
	public ValuationLevelGroupFolder getValuationLevelGroupRoot() {
		// Looks the root up by the fixed ID 1126 in the current IdentifiableManager instead of
		// reading the groupRootFolder slot, then casts the result.
		return (ValuationLevelGroupFolder)IdentifiableManager.current().getIdentifiableThrowRuntimeException(groupRootID);
	}
	
	
	/**
	 * Gets the root of the {@link ValuationLevelDelta}s
	 * @return the root of the {@link ValuationLevelDelta}s
	 */
	public ValuationLevelDeltaFolder getValuationLevelDeltaRoot() {
		// Same ID lookup as the group root, using 1127 and casting to the delta folder type.
		return (ValuationLevelDeltaFolder)IdentifiableManager.current().getIdentifiableThrowRuntimeException(deltaRootID);
	}
	
	
	/**
	 * Gets the default {@link ValuationLevelDelta} for data-imports.
	 * @return the default {@link ValuationLevelDelta} for data-imports
	 */
	public ValuationLevelDelta getDefaultValuationLevel() {
		Transaction tx = Transaction.current();
		// Reads relative slot 2 (absolute 5) through the current transaction's change manager; the
		// cast relies on only deltas ever being written there.
		return (ValuationLevelDelta)this.readField(defaultValuationLevelIndex, tx);
	}
	
	
	/**
	 * Sets the default {@link ValuationLevelDelta} for data-imports.
	 * @param defaultValuationLevel the default {@link ValuationLevelDelta} for data-imports.
	 */
	public void setDefaultValuationLevel(ValuationLevelDelta defaultValuationLevel) {
		Transaction tx = Transaction.current();
		ValuationLevelDelta oldDefaultValuationLevel = (ValuationLevelDelta)readField(defaultValuationLevelIndex, tx);
		// An unchanged value returns early, so no edit events fire.
		if (Util.equals(oldDefaultValuationLevel, defaultValuationLevel)) {
			return;
		}
		writeField(defaultValuationLevel, defaultValuationLevelIndex, tx);
		// Up to three edit events are scheduled: one for the model, one for the new default, and
		// one for the previous default when there was one, so both deltas involved in the switch
		// are notified.
		scheduleModelEditEvent();
		defaultValuationLevel.scheduleModelEditEvent();
		if (oldDefaultValuationLevel != null) {
			oldDefaultValuationLevel.scheduleModelEditEvent();
		}
	}
	
	
	public Stream<ValuationLevelGroup> getStreamOfValuationLevelGroup(Predicate<ValuationLevelGroup> filterCondition) {
		// flattenTree walks the tree in pre-order, root first. For a root with children [F, G2],
		// where folder F holds G1, the stream is root, F, G1, G2. The instanceof step leaves G1
		// and G2, and only then does the caller's predicate run.
		return flattenTree(getValuationLevelGroupRoot())
			.filter(el -> el instanceof ValuationLevelGroup)
			.map(el -> (ValuationLevelGroup) el)
			.filter(filterCondition);
	}
	
	
	/**
	 * Gets the flag indicating whether the default {@link ValuationLevelDelta} 
	 * is locked for manual accounting records.
	 * @return the flag indicating whether the default {@link ValuationLevelDelta} 
	 * is locked for manual accounting records.
	 */
	public boolean isDefaultLocked() {
		Transaction tx = Transaction.current();
		// Precondition: slot 3 must hold a Boolean, as initializeWithoutXML and both import paths
		// set it, because the cast result is unboxed.
		return (Boolean)readField(defaultLockedIndex, tx);
	}
	
	
	/**
	 * Sets the flag indicating whether the default {@link ValuationLevelDelta} 
	 * is locked for manual accounting records.
	 * @param isLockedForManualAccountingRecords the flag indicating whether the default {@link ValuationLevelDelta} 
	 * is locked for manual accounting records.
	 */
	public void setDefaultLocked(boolean isLockedForManualAccountingRecords) {
		Transaction tx = Transaction.current();
		boolean oldLocked = (Boolean)readField(defaultLockedIndex, tx);
		// Same early return as the default setter; only the model receives an edit event, since no
		// delta changes.
		if (oldLocked == isLockedForManualAccountingRecords) {
			return;
		}
		writeField(isLockedForManualAccountingRecords, defaultLockedIndex, tx);
		scheduleModelEditEvent();
	}
		
	
	/**
	 * Gets a {@link Set} of all existing {@link ValuationLevelDelta}s within the System.
	 * @return a {@link Set} of all existing {@link ValuationLevelDelta}s within the System
	 */
	public Set<ValuationLevelDelta> getAllDeltaValuationLevels() {
		HashSet<ValuationLevelDelta> allDeltaValuationLevels = new HashSet<ValuationLevelDelta>();
		// collectElements adds every non-folder element under the root without a type check; the
		// HashSet drops duplicates.
		collectElements(allDeltaValuationLevels, getValuationLevelDeltaRoot());
		return allDeltaValuationLevels;
	}
	
	/**
	 * Gets a {@link Set} of all existing {@link ValuationLevelGroup}s within the System.
	 * @return a {@link Set} of all existing {@link ValuationLevelGroup}s within the System
	 */
	public Set<ValuationLevelGroup> getAllValuationLevelGroups() {
		HashSet<ValuationLevelGroup> allValuationLevelGroups = new HashSet<ValuationLevelGroup>();
		collectElements(allValuationLevelGroups, getValuationLevelGroupRoot());
		return allValuationLevelGroups;
	}
	
	/**
	 * Collects folders of both trees. The two roots themselves are not included, because
	 * collectFolders adds children, never its start folder.
	 */
	private Set<AbstractValuationLevelFolder> getAllValuationLevelFolders() {
		HashSet<AbstractValuationLevelFolder> allFolders = new HashSet<>();
		collectFolders(allFolders, getValuationLevelDeltaRoot());
		collectFolders(allFolders, getValuationLevelGroupRoot());
		return allFolders;
	}
	
	private void collectFolders(Set<AbstractValuationLevelFolder> collector, AbstractValuationLevelFolder root) {
		// Non-folder children are skipped, and each folder is added before its own subtree is
		// walked.
		for (FolderElement element : root.getChildren()) {
			if (element instanceof AbstractValuationLevelFolder) {
				collector.add((AbstractValuationLevelFolder) element);
				collectFolders(collector, (AbstractValuationLevelFolder) element);
			}
		}
	}
	
	/**
	 * @see AttributableWorkspace#getAllAttributables()
	 */
	public Iterator<? extends Attributable> getAllAttributables() {
	    // Chains deltas, then groups, then folders. Each set is built when this method runs, so
	    // tree changes after the call do not alter the iteration.
	    IteratorUtil.MultipleIterator result = new IteratorUtil.MultipleIterator();
	    result.addIterator(getAllDeltaValuationLevels().iterator());
	    result.addIterator(getAllValuationLevelGroups().iterator());
	    result.addIterator(getAllValuationLevelFolders().iterator());
		return result;
	}





	/**
     * @see AttributableWorkspace#getAttributableWorkspaceName()
     * {@inheritDoc}
     */
    @NotNull
	public Data getAttributableWorkspaceName() {
        return UIName.DE("Bewertungsebenen");
    }





    /* (non-Javadoc)
	 * @see com.calnolio.sarah.database.model.attribute.AttributableWorkspace#getAttributableDimensionType()
	 */
	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.VALUATIONLEVEL;
	}	
	
	
	/**
	 * Creates the navigation point of the valuation level section.
	 */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		// Opening the navigation point requires the show permission, whereas writes require the
		// modify permission held in writeAccessPermissions.
		return new ObjectIDNavigationPoint("valuationLevelSection_", getNameData(), getObjectID())
				.checkPermission(SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS);
	}
	
	/**
	 * Gets the manager indexing the {@link ValuationLevel}s.
	 */
	public ByteIndexedIdentifiableManager<ValuationLevel> getIndexedIdentifiableManager() {
		// Returns the Java field directly, without going through readField and the transaction's
		// change manager.
		return indexedIdentifiableManager;
	}

	public Identifiable search(SearchContext context) {
		// The search structure covers both trees, passing the group root first and the delta root
		// second.
		return SearchUtil.search(context, new SearchElementStructureManager(getValuationLevelGroupRoot(), getValuationLevelDeltaRoot()));
	}



	/**
	 * @return a map containing all usages of ValuationLevelDeltas by ValuationLevelGroups
	 */
	public Map<ValuationLevelDelta, Set<ValuationLevelGroup>> getValuationLevelDependencyMap() {
		// Inverts the group-to-delta assignments. For groups A {d1, d2} and B {d1}, the result is
		// d1 → {A, B} and d2 → {A}. Deltas that no group uses are absent from the map.
		Set<ValuationLevelGroup> groups = getAllValuationLevelGroups();
		Map<ValuationLevelDelta, Set<ValuationLevelGroup>> dependencyMap = new HashMap<>();
		for (ValuationLevelGroup group : groups) {
			for (ValuationLevelDelta delta : group.getAssignedValuationLevels()) {
				Set<ValuationLevelGroup> usingGroups = dependencyMap.computeIfAbsent(delta, k -> new HashSet<>());
				usingGroups.add(group);
			}
		}
		return dependencyMap;
	}

	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		return writeAccessPermissions;
	}


    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {
        // Nothing to do
    }


	/**
	 * Sets the root of the {@link ValuationLevelDelta}s.
	 * @param deltaRootFolder root of the {@link ValuationLevelDelta}s
	 */
	void setValuationLevelDeltaRoot(ValuationLevelDeltaFolder deltaRootFolder) {
		Transaction tx = Transaction.current();
		// Guard: the root can only be replaced while the model is not yet initialised, i.e. during
		// initializeWithoutXML or an import; afterwards this throws.
		if (ModelRoot.isModelInitialized()) {
			throw new IllegalStateException("snh: only allowed on database-import!");
		}
		this.writeField(deltaRootFolder, deltaRootIndex, tx);
	}
	

	/**
	 * Sets the root of the {@link ValuationLevelGroup}s.
	 * @param groupRootFolder root of the {@link ValuationLevelGroup}s
	 */
	void setValuationLevelGroupRoot(ValuationLevelGroupFolder groupRootFolder) {
		Transaction tx = Transaction.current();
		// Same guard as the delta-root setter.
		if (ModelRoot.isModelInitialized()) {
			throw new IllegalStateException("snh: only allowed on database-import!");
		}
		this.writeField(groupRootFolder, groupRootIndex, tx);
	}
	
	private Stream<ValuationLevelTreeElement> flattenTree(ValuationLevelTreeElement root) {
		// Recursive pre-order walk. Each child is cast to ValuationLevelTreeElement, so a child of
		// any other type ends the stream with a ClassCastException.
		return Stream.concat(
				Stream.of(root),
				root.getChildren().stream()
					.flatMap(child -> flattenTree((ValuationLevelTreeElement) child))
		);
	}
	
	private void collectElements(Set setToFill, Folder startFolder) {
		// Raw types: the unchecked cast and add accept any non-folder element. Only Folder
		// instances are descended into.
		for (FolderElement element : (List<FolderElement>)startFolder.getChildren()) {
			if (element instanceof Folder) {
				collectElements(setToFill, (Folder)element);
			} else {
				setToFill.add(element);
			}
		}
	}
	
	
	/**
	 * Gives a new model (no restore file part) what its export and imports expect: the two root
	 * folders as the legacy initializer builds them, and a default valuation level of the default
	 * type, named by the type's title and locked as the legacy initializer's default.
	 */
	public void initializeWithoutXML() {
		// IDs 1127 and 1126 equal deltaRootID and groupRootID, which the root getters look up. The
		// delta root is created and set before the default delta, which is then created with
		// deltaRoot as its folder.
		ValuationLevelDeltaFolder deltaRoot = new ValuationLevelDeltaFolder(1127L, 1, Name.NIL);
		deltaRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
		deltaRoot.setSymbol(Symbol.FOLDER_BLUE_16);
		setValuationLevelDeltaRoot(deltaRoot);
		ValuationLevelGroupFolder groupRoot = new ValuationLevelGroupFolder(1126L, 2, Name.NIL);
		groupRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
		groupRoot.setSymbol(Symbol.FOLDER_BLUE_16);
		setValuationLevelGroupRoot(groupRoot);
		ValuationLevelDeltaType type = ValuationLevelDeltaType.DEFAULT_DELTA;
		setDefaultValuationLevel(ValuationLevelDelta.create((NameData<?>) NameAndAttributes.valueOf(
			Name.valueOf(type.getTitle().getValue())), true, type, deltaRoot));
		setDefaultLocked(true);
	}

	public void exportXML(XMLFileWriter modelWriter) {
		Transaction tx = Transaction.current();
		// Always writes version 1.4, so an exported file is read back through the current-version
		// initializer.
		modelWriter.setVersionID(currentVersion);
		LNElement rootElement = new LNElement("valuationLevelRoot");
		
		// Both roots come from slots 0 and 1 via readField, not from the ID-based getters.
		LNElement groupRootFolderElem = ((ValuationLevelGroupFolder)readField(groupRootIndex, tx)).getLNXMLElement("groupRootFolder");
		rootElement.addChild(groupRootFolderElem);
		
		LNElement deltaRootFolderElem = ((ValuationLevelDeltaFolder)readField(deltaRootIndex, tx)).getLNXMLElement("deltaRootFolder");
		rootElement.addChild(deltaRootFolderElem);

		// Only the default's object-ID is stored. The current-version initializer resolves it
		// through XMLRestoreContext after it has rebuilt both root folders.
		long defaultValuationLevelOID = getDefaultValuationLevel().getObjectID();
		rootElement.setAttribute("defaultValuationLevelOID", XMLUtil.toString(defaultValuationLevelOID));

		boolean defaultIsLocked = isDefaultLocked();
		rootElement.setAttribute("defaultIsLocked", XMLUtil.toString(defaultIsLocked));

		modelWriter.getRootElement().addChild(rootElement);
	}
	
	
	public void importXML(XMLFileReader reader) {
		String xmlSubModelTypeKey = reader.getSubModelKey();
		// Files for any other sub-model are rejected before their version is read.
		if (!xmlSubModelTypeKey.equals("ValuationLevelModel")) {
			throw new IllegalArgumentException("wrong SubModelKey - expected: ValuationLevelModel, found: "+ xmlSubModelTypeKey);
		}
		importByVersion(reader);
	}
	
	
	private void importByVersion(XMLFileReader reader) {
		String version = reader.getVersionID();
		// Switch on a String: a null version ID throws NullPointerException, and any version other
		// than "1.3" or "1.4" throws IllegalArgumentException.
		switch (version) {
			case "1.3":
				ValuationLevelModelInitializer_Version_1_3.initValuationLevelModelByReader(reader, this);
				break;
			case "1.4":
				ValuationLevelModelInitializer_CurrentVersion.initFromXML(reader, this);
				break;
			default:
				throw new IllegalArgumentException("snh: invalid versionID for legacy");
		}
		
	}
	
	
	@Override
	public Object _ln_getFieldValue(int index) {
		// Indices 0 to 2 belong to the superclass and own slots start at 3. For example, index 5
		// gives case 2, defaultValuationLevel.
		if (index < 3) {
			return super._ln_getFieldValue(index);
		}
		switch ((index - 3)) {
			case 0: return this.groupRootFolder;
			case 1: return this.deltaRootFolder;
			case 2: return this.defaultValuationLevel;
			case 3: return this.defaultLocked;
			case 4: return this.indexedIdentifiableManager;
		}
		throw new IllegalStateException("wrong index: "+index);
	}
	
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 3) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch ((index - 3)) {
			case 0: {
				this.groupRootFolder = (ValuationLevelGroupFolder)value;
				return;
			}
			case 1: {
				this.deltaRootFolder = (ValuationLevelDeltaFolder)value;
				return;
			}
			case 2: {
				this.defaultValuationLevel = (ValuationLevelDelta)value;
				return;
			}
			case 3: {
				// Unboxing: a null value throws NullPointerException here.
				this.defaultLocked = (Boolean)value;
				return;
			}
			case 4: {
				this.indexedIdentifiableManager = (ByteIndexedIdentifiableManager<ValuationLevel>)value;
				return;
			}
		}
		throw new IllegalStateException("wrong index: "+index);
	}
	
	@Override
	public int _ln_getFieldCount() {
		// Matches the fixed offset of 3 used throughout this class: 3 inherited slots plus the
		// five own slots at absolute indices 3 to 7.
		return 8;
	}
	
	@Override
	public String _ln_getFieldName(int index) {
		if (index < 3) {
			return super._ln_getFieldName(index);
		}
		switch ((index - 3)) {
			case 0: return "groupRootFolder";
			case 1: return "deltaRootFolder";
			// The names reported for slots 5 and 6 differ from the Java field names
			// defaultValuationLevel and defaultLocked.
			case 2: return "defaultDataImportValuationLevel";
			case 3: return "defaultIsLockedForManualBookings";
			case 4: return "manager";
		}
		throw new IllegalStateException("wrong index: "+index);
	}
	
	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 3) {
			return super._ln_isSwappedField(index);
		}
		switch ((index - 3)) {
			case 0: return false;
			case 1: return false;
			case 2: return false;
			case 3: return false;
			case 4: return false;
		}
		throw new IllegalStateException("wrong index: "+index);
	}
	
	private Object readField(int fieldnr, Transaction tx) {
		// Converts a relative slot to its absolute index by adding 3 and reads through the
		// transaction's change manager rather than the Java field; writeField mirrors this.
		return this._ln_getChangeManager(tx).getFieldValue(this, fieldnr+3, tx);
	}
	
	private void writeField(Object value, int fieldnr, Transaction tx) {
		this._ln_getChangeManager(tx).setFieldValue(this, fieldnr+3, value, tx);
	}
	
	private Object readSwapField(int fieldnr, Transaction tx) {
		// Swap slots are offset by the superclass's field count rather than by the fixed 3 that
		// readField uses.
		return (Object)tx.readSwapData(this, fieldnr+super._ln_getFieldCount());
	}
	
	private void writeSwapField(Object value, int fieldnr, Transaction tx) {
		tx.writeSwapData(this, fieldnr+super._ln_getFieldCount(), (Data)value);
	}

	/**
	 * The persistence constructors only delegate to the superclass; they neither create a manager
	 * nor register or handle the domain ID.
	 */
	public ValuationLevelModel(LogConstructorElement element) {
		super(element);
	}

	public ValuationLevelModel(InstanceConstructorElement element) {
		super(element);
	}
}
