/*
 * Holds the three root folders of the BI integration tree (financial dimension subsets, financial
 * cubes and virtual databases) plus a notification key, stored as persistent fields 3 to 6 on top
 * of three inherited ones. Each root getter and setter reaches its root through the change manager
 * of the current Transaction, at RESERVED_INDEX_3 plus the root index. The roots are built with
 * fixed IDs by legacyCreateFolder or read from XML by importXML, and exportXML writes them back as
 * version 1.1. The typed iterators flatten one root's folder tree and keep the elements of a
 * single type.
 */
package com.calnolio.summa.database.model.biintegration;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.model.listener.DefaultPersistentPropertyChangeNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Model Class for BIIntegration-Management: <br>
 * <li>there are three root-folders (one for financial-dimensions,
 * one for financial-cubes and one for virtual databases) <li>
 */
public class BIIntegrationManager extends DefaultIdentifiable implements Searchable, DefaultObjectGraphMember {

	/**
	 * importXML switches on the literal strings "1.0" and "1.1", while exportXML always writes
	 * VERSION_1_1, so anything exported here is reimported through the current initializer.
	 */
	private static String VERSION_1_0 = "1.0";
	private static String VERSION_1_1 = "1.1";

	/**
	 * Root positions are relative to RESERVED_INDEX_3: getRootFieldValue adds 3, so
	 * DIMENSION_ROOT_INDEX 0 is persistent field 3, CUBE_ROOT_INDEX 1 is field 4 and
	 * VIRTUAL_DATABASE_ROOT_INDEX 2 is field 5.
	 */
	private static int DIMENSION_ROOT_INDEX = 0;
	private static int CUBE_ROOT_INDEX = 1;
	private static int VIRTUAL_DATABASE_ROOT_INDEX = 2;
	/**
	 * Every _ln_ method hands indices below 3 to the superclass and subtracts 3 from the rest, so
	 * the layout assumes the superclass has exactly three fields.
	 */
	private static int RESERVED_INDEX_3 = 3;
	private static int RESERVED_INDEX_4 = 4;


	/**
	 * Backing slots for persistent fields 3 to 6. The public methods reach the three roots only
	 * through the change manager, while getFinancialSectionChangeNotificationKey reads the key
	 * slot directly.
	 */
	private FinancialDimensionFolder dimensionRootFolder;
   private FinancialCubeFolder cubeRootFolder;
   private VirtualDatabaseFolder virtualDatabaseRootFolder;
   private PersistentNotificationKey financialSectionChangeNotificationKey;

	/**
	 * A new manager gets a fresh notification key but no root folders; legacyCreateFolder or
	 * importXML sets those.
	 */
	public BIIntegrationManager(long objectID) {
		super(objectID, Name.valueOf("BIIntegrationManager"));
		this.financialSectionChangeNotificationKey = new DefaultPersistentPropertyChangeNotificationKey();
	}

	public PersistentNotificationKey getFinancialSectionChangeNotificationKey() {
		return financialSectionChangeNotificationKey;
	}

	/**
	 * @param dimensionType
	 *            the <code>DimensionType</code> of the Container
	 * @return the <code>List</code> of <code>FinancialDimensionSubsetContainer</code>
	 *         of the <code>DimensionType</code>
	 */
	public List<FinancialDimensionSubsetContainer> readFinancialDimensionContainer(DimensionType dimensionType) {
		// Walks every dimension subset under the dimension root and keeps the containers of those
		// whose type is the same DimensionType constant, compared by identity. The result is a new
		// list, empty when nothing matches.
		Iterator<FinancialDimensionSubset> allDimensionsIterator = getAllDimensionsIterator();
		List<FinancialDimensionSubsetContainer> financialDimensionContainer = new ArrayList<>();
		while (allDimensionsIterator.hasNext()) {
			FinancialDimensionSubset dimensionSubset = allDimensionsIterator.next();
			
			if (dimensionSubset.getType() == dimensionType) {
				financialDimensionContainer.add(dimensionSubset.getDimensionContainer());
			}
		}
		return financialDimensionContainer;
	}

	public FinancialDimensionFolder getDimensionRootFolder() {
		Transaction txn = Transaction.current();
		return (FinancialDimensionFolder) getRootFieldValue(DIMENSION_ROOT_INDEX, txn);
	}

	public FinancialCubeFolder getCubeRootFolder() {
		Transaction txn = Transaction.current();
		return (FinancialCubeFolder) getRootFieldValue(CUBE_ROOT_INDEX, txn);
	}

	public VirtualDatabaseFolder getVirtualDatabaseRootFolder() {
		Transaction txn = Transaction.current();
		return (VirtualDatabaseFolder) getRootFieldValue(VIRTUAL_DATABASE_ROOT_INDEX, txn);
	}

	public Iterator<FinancialDimensionSubset> getAllDimensionsIterator() {
		Transaction txn = Transaction.current();

		// The dimension root is read once, in the transaction current at the call, and its folder
		// tree is flattened into a single iterator.
		FolderElementIteratorTree folderElementIterator = new FolderElementIteratorTree(
				(FinancialDimensionFolder) getRootFieldValue(DIMENSION_ROOT_INDEX, txn));
		Iterator<BIIntegrationTreeElement> treeElements = IteratorUtil.getTreeIterator((Tree) folderElementIterator);
		// The filter maps each tree element to itself when it is a FinancialDimensionSubset and to
		// null otherwise.
		Iterator<FinancialDimensionSubset> filteredByType = new IteratorUtil.TypeFilterIterator<FinancialDimensionSubset, BIIntegrationTreeElement>(
				treeElements) {
			@Override
			public FinancialDimensionSubset filter(BIIntegrationTreeElement object) {
				if (object instanceof FinancialDimensionSubset) {
					return (FinancialDimensionSubset) object;
				}
				return null;
			}
		};
		return filteredByType;
	}

	/**
	 * Same scheme as getAllDimensionsIterator, over the cube root and FinancialViewCube.
	 */
	public Iterator<FinancialViewCube> getAllCubesIterator() {
		Transaction txn = Transaction.current();

		FolderElementIteratorTree folderElementIterator = new FolderElementIteratorTree(
				(FinancialCubeFolder) getRootFieldValue(CUBE_ROOT_INDEX, txn));
		Iterator<BIIntegrationTreeElement> treeElements = IteratorUtil.getTreeIterator((Tree) folderElementIterator);
		Iterator<FinancialViewCube> filteredByType = new IteratorUtil.TypeFilterIterator<FinancialViewCube, BIIntegrationTreeElement>(
				treeElements) {
			@Override
			public FinancialViewCube filter(BIIntegrationTreeElement object) {
				if (object instanceof FinancialViewCube) {
					return (FinancialViewCube) object;
				}
				return null;
			}
		};
		return filteredByType;
	}

	/**
	 * Same scheme as getAllDimensionsIterator, over the virtual database root and VirtualDatabase.
	 */
	public Iterator<VirtualDatabase> getAllDatabasesIterator() {
		Transaction txn = Transaction.current();

		FolderElementIteratorTree folderElementIterator = new FolderElementIteratorTree(
				(VirtualDatabaseFolder) getRootFieldValue(VIRTUAL_DATABASE_ROOT_INDEX, txn));
		Iterator<BIIntegrationTreeElement> treeElements = IteratorUtil.getTreeIterator((Tree) folderElementIterator);
		Iterator<VirtualDatabase> filteredByType = new IteratorUtil.TypeFilterIterator<VirtualDatabase, BIIntegrationTreeElement>(
				treeElements) {
			@Override
			public VirtualDatabase filter(BIIntegrationTreeElement object) {
				if (object instanceof VirtualDatabase) {
					return (VirtualDatabase) object;
				}
				return null;
			}
		};
		return filteredByType;
	}
	
	// *******************************************************
	// *** Searchable / SearchElement
	// *******************************************************

	@Override
	public Identifiable search(SearchContext context) {
		// The dimension root is passed as the primary search element and the cube and virtual
		// database roots as further ones. SearchUtil's result is cast to Identifiable, so any
		// other kind of result would throw ClassCastException.
		@SuppressWarnings("unchecked")
		SearchElementStructureManager structureManager = new SearchElementStructureManager(
				this.getDimensionRootFolder(), new SearchElement[] { this.getCubeRootFolder(), this.getVirtualDatabaseRootFolder() });
		return (Identifiable) SearchUtil.search(context, structureManager);
	}

	// *********************************************************************
	// *** Identifiable
	// *********************************************************************

	/**
	 * @category Identifiable
	 */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {
	}

	/**
	 * @category Identifiable
	 */
	@Override
	@NotNull 
	public Set<Permission> getWriteAccessPermissions() {
		// Returns the union of the three roots' write permissions in a new HashSet, so duplicates
		// collapse and changing the result leaves the folders' own sets untouched. All three roots
		// must be set, or the dereference throws NullPointerException.
		Transaction txn = Transaction.current();
	   Set<Permission> result = new HashSet<>(
				((FinancialDimensionFolder)getRootFieldValue(DIMENSION_ROOT_INDEX, txn)).getWriteAccessPermissions());
	   result.addAll(((FinancialCubeFolder)getRootFieldValue(CUBE_ROOT_INDEX, txn)).getWriteAccessPermissions());
	   result.addAll(((VirtualDatabaseFolder)getRootFieldValue(VIRTUAL_DATABASE_ROOT_INDEX, txn)).getWriteAccessPermissions());
   	return result;
   }

	/**
	 * Package-private setters store the root in the current transaction through the change
	 * manager, at RESERVED_INDEX_3 plus the root index.
	 */
	void setDimensionRootFolder(FinancialDimensionFolder dimensionRootFolder) {
		Transaction txn = Transaction.current();
		setRootFieldValue(dimensionRootFolder, DIMENSION_ROOT_INDEX, txn);
	}

	void setCubeRootFolder(FinancialCubeFolder cubeRootFolder) {
		Transaction txn = Transaction.current();
		setRootFieldValue(cubeRootFolder, CUBE_ROOT_INDEX, txn);
	}

	void setVirtualDatabaseRootFolder(VirtualDatabaseFolder virtualDatabaseRootFolder) {
		Transaction txn = Transaction.current();
		setRootFieldValue(virtualDatabaseRootFolder, VIRTUAL_DATABASE_ROOT_INDEX, txn);
	}

	//
	//
	// *********************************************************************
	// *** initialization
	// *********************************************************************
	//
	//

	public void importXML(XMLFileReader input) {
		// Only "1.0" and "1.1" are accepted. Any other version ID raises IllegalArgumentException,
		// and a null ID makes the String switch throw NullPointerException. Both initializers
		// receive this manager and the file's root element.
		switch (input.getVersionID()) {
		case "1.0":
			BIIntegrationManager_Initializer_V1_0.initRootFolders(this, input.getRootElement());
			break;
		case "1.1":
			BIIntegrationManager_Initializer_current.initRootFolders(this, input.getRootElement());
			break;
		default:
			throw new IllegalArgumentException("unsupported versionID = " + input.getVersionID());
		}
	}

	/**
	 * Creates the three root folders with their default names, row formats and symbols.
	 */
	public void legacyCreateFolder() {

		// Creates the roots with the fixed object IDs 4110, 4120 and 4130; calling it again
		// replaces the current roots in this transaction.
		Transaction txn = Transaction.current();

		FinancialDimensionFolder dimensionRootFolder = new FinancialDimensionFolder(4110L,
				NameAndAttributes.valueOf(Name.valueOf("Financial Dimension Subsets")));
		// Row format and symbol are set on the value read back through the change manager in this
		// transaction, not through the local variable.
		setRootFieldValue(dimensionRootFolder, DIMENSION_ROOT_INDEX, txn);
		((FinancialDimensionFolder) getRootFieldValue(DIMENSION_ROOT_INDEX, txn))
				.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
		((FinancialDimensionFolder) getRootFieldValue(DIMENSION_ROOT_INDEX, txn)).setSymbol(Symbol.FOLDER_ROOT_16);

		FinancialCubeFolder cubeRootFolder = new FinancialCubeFolder(4120L,
				NameAndAttributes.valueOf(Name.valueOf("Financial Cubes")));
		setRootFieldValue(cubeRootFolder, CUBE_ROOT_INDEX, txn);
		((FinancialCubeFolder) getRootFieldValue(CUBE_ROOT_INDEX, txn))
				.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
		((FinancialCubeFolder) getRootFieldValue(CUBE_ROOT_INDEX, txn)).setSymbol(Symbol.FOLDER_ROOT_16);

		// Unlike the other two roots, the virtual database root gets FORMAT_FOLDER_ROOT as its row
		// format.
		VirtualDatabaseFolder data = new VirtualDatabaseFolder(4130L,
				NameAndAttributes.valueOf(Name.valueOf("Virtuelle Datenbanken")));
		setRootFieldValue(data, VIRTUAL_DATABASE_ROOT_INDEX, txn);
		((VirtualDatabaseFolder) getRootFieldValue(VIRTUAL_DATABASE_ROOT_INDEX, txn)).setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		((VirtualDatabaseFolder) getRootFieldValue(VIRTUAL_DATABASE_ROOT_INDEX, txn)).setSymbol(Symbol.FOLDER_ROOT_16);
	}

	/**
	 * Writes version 1.1 and appends one BIIntegrationManager element that holds the dimension,
	 * cube and virtual database roots in that order, as DimensionRootFolder, CubeRootFolder and
	 * VirtualDatabaseRootFolder. All three roots must be set.
	 */
	public void exportXML(XMLFileWriter output) {
		Transaction txn = Transaction.current();
		output.setVersionID(VERSION_1_1);
		LNElement root = new LNElement("BIIntegrationManager");
		root.addChild(((FinancialDimensionFolder) getRootFieldValue(DIMENSION_ROOT_INDEX, txn))
				.getLNXMLElement("DimensionRootFolder"));
		root.addChild(((FinancialCubeFolder) getRootFieldValue(CUBE_ROOT_INDEX, txn)).getLNXMLElement("CubeRootFolder"));
		root.addChild(((VirtualDatabaseFolder) getRootFieldValue(VIRTUAL_DATABASE_ROOT_INDEX, txn))
				.getLNXMLElement("VirtualDatabaseRootFolder"));
		output.getRootElement().addChild(root);
	}

	/**
	 * Index i goes to the superclass for i below 3 and to own slot i - 3 otherwise. For example, i
	 * = 5 gives slot 2, the virtual database root, while i = 7 falls through to
	 * IllegalStateException.
	 */
	@Override
	public Object _ln_getFieldValue(int i) {
		if (i < RESERVED_INDEX_3) {
			return super._ln_getFieldValue(i);
		}
		int index = i - 3;

		switch (index) {
		case 0:
			return this.dimensionRootFolder;
		case 1:
			return this.cubeRootFolder;
		case 2:
			return this.virtualDatabaseRootFolder;
		case 3:
			return this.financialSectionChangeNotificationKey;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	/**
	 * Same index mapping as _ln_getFieldValue; the value is cast to the slot's type, so a value of
	 * the wrong type raises ClassCastException.
	 */
	@Override
	public void _ln_setFieldValue(int i, Object value) {
		if (i < RESERVED_INDEX_3) {
			super._ln_setFieldValue(i, value);
			return;
		}
		int index = i - 3;

		switch (index) {
		case 0:
			this.dimensionRootFolder = (FinancialDimensionFolder) value;
			return;
		case 1:
			this.cubeRootFolder = (FinancialCubeFolder) value;
			return;
		case 2:
			this.virtualDatabaseRootFolder = (VirtualDatabaseFolder) value;
			return;
		case 3:
			this.financialSectionChangeNotificationKey = (PersistentNotificationKey) value;
			return;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	/**
	 * Three superclass fields plus four own fields, so the highest valid index is 6.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 7;
	}

	/**
	 * Names match the Java field names for indices 3 to 6.
	 */
	@Override
	public String _ln_getFieldName(int i) {
		if (i < RESERVED_INDEX_3) {
			return super._ln_getFieldName(i);
		}
		int index = i - 3;

		switch (index) {
		case 0:
			return "dimensionRootFolder";
		case 1:
			return "cubeRootFolder";
		case 2:
			return "virtualDatabaseRootFolder";
		case 3:
			return "financialSectionChangeNotificationKey";
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	/**
	 * None of the four own fields is swapped.
	 */
	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < RESERVED_INDEX_3) {
			return super._ln_isSwappedField(i);
		}
		int index = i - 3;

		switch (index) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		case 3:
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}
	
	/**
	 * Adds RESERVED_INDEX_3 to the root index and reads the value through the change manager of
	 * txn instead of the Java field.
	 */
	private Object getRootFieldValue(int i, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, RESERVED_INDEX_3 + i, txn);
	}

	private void setRootFieldValue(Object newValue, int i, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, RESERVED_INDEX_3 + i, newValue, txn);
	}

	/**
	 * Offsets i by the superclass's reported field count, not by RESERVED_INDEX_3, and reads swap
	 * data from txn; writeSwapField mirrors this and casts the value to Data.
	 */
	private Object readSwapField(int i, Transaction txn) {
		return txn.readSwapData(this, i + super._ln_getFieldCount());
	}

	private void writeSwapField(Object newValue, int i, Transaction txn) {
		txn.writeSwapData(this, i + super._ln_getFieldCount(), (Data) newValue);
	}

 	/** constructor for log recovery */
	public BIIntegrationManager(LogConstructorElement element) {
      // Unlike the objectID constructor, neither recovery constructor creates a notification key
      // itself.
      super(element);
   }

 	public BIIntegrationManager(InstanceConstructorElement element) {
 		super(element);
 	}
	
}
