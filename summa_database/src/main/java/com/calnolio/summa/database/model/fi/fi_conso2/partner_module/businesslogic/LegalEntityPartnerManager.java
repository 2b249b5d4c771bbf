package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.ShortIndexedIdentifiableManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class which implements the {@link LegalEntityPartnerFacade}. There is only one instance of that class.
 */
public final class LegalEntityPartnerManager extends DefaultIdentifiable
		implements LegalEntityPartnerFacade, PersistentListenerSubject, DefaultObjectGraphMember {

	/**
	 * Version id for the XML export
	 */
	private static String versionID = "1.0";

	/**
	 * The write permission for this class
	 */
	private static Set<Permission> writePermissions = Set
			.of(SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER);

	private LegalEntityPartnerFolder root;
	private ShortIndexedIdentifiableManager<LegalEntityPartner> indexedIdentifiableManager;
	private PersistentNotificationKey persistentNotificationKey;
	private static int rootFieldIndex = 0;
	private static int indexedManagerFieldIndex = rootFieldIndex + 1;
	private static int notificationKeyFieldIndex = indexedManagerFieldIndex + 1;
	private static int reservedFieldIndex = notificationKeyFieldIndex + 1;

	public static @NotNull LegalEntityPartnerManager getCurrent() {
		return (LegalEntityPartnerManager) SummaRoot.current().getLegalEntityPartnerFacade();
	}

	@SuppressWarnings("unused")
	public LegalEntityPartnerManager(long objectID) {
		super(objectID, (NameData) Name.valueOf("LegalEntityPartnerManager"));
		indexedIdentifiableManager = new ShortIndexedIdentifiableManager<>();
		persistentNotificationKey = this;
	}

	/**
	 * @return true if partner granularity is enabled
	 */
	@Override
	public boolean isPartnerDimensionEnabled() {
		return LicenseController.getInstance().getLicense().isFIBasis();
	}

	/**
	 * Returns an iterator to the children of <code>element</code>. This method is used to get iterative access
	 * to the element <i>element</i>.
	 *
	 * @param element the element whose children are to be iterated over
	 * @return an iterator to <code>element</code>'s children
	 */
	@Override
	public Iterator<? extends LegalEntityPartnerElement> getChildren(LegalEntityPartnerElement element) {
		return element.getSortableChildren().iterator();
	}

	/**
	 * Returns a lazy iterator over partners and groups, including the default partner and groups
	 *
	 * @return all partner elements
	 */
	public Iterator<? extends Attributable> getAllAttributables() {
		return IteratorUtil.getTreeIterator(this);
	}

	/**
	 * @return the name under which this workspace appears on the panels
	 */
	@NotNull
	public Data getAttributableWorkspaceName() {
		return UIName.DE("Partner");
	}

	/**
	 * @return the indexer for id based lookup
	 */
	@Override
	@NotNull
	public ShortIndexedIdentifiableManager<LegalEntityPartner> getIndexedIdentifiableManager() {
		return indexedIdentifiableManager;
	}

	/**
	 * @return the {@link AttributableDimensionType} for this element
	 */
	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.CONSOLIDATIONPARTNER;
	}

	/**
	 * @return navigationPoint to the {@link LegalEntityPartnerManager}
	 * @throws NavigationException if user has no permissions to the navigationPoint
	 */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		return new ObjectIDNavigationPoint("legalEntityPartnerSection_", getNameData(), getObjectID())
				.checkPermission(SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER);
	}

	/**
	 * @return {@link LegalEntityPartnerFolder} which is defined as the root
	 */
	@Override
	public LegalEntityPartnerFolder getRoot() {
		Transaction txn = Transaction.current();
		return (LegalEntityPartnerFolder) readField(rootFieldIndex, txn);
	}

	/**
	 * @return lazy iterator over all {@link LegalEntityPartnerItem}
	 * @throws UnsupportedOperationException See Also:
	 *         {@link com.calnolio.identifiable.database.model.IndexManager#getAllElements(Class)}
	 */
	@NotNull
	@Override
	public Iterator<LegalEntityPartnerItem> getAllLegalEntityPartner() {
		return SummaIndexManager.current().getLegalEntityPartnerClassIndex().getAllElements();
	}

	/**
	 * check if there are user defined {@link LegalEntityPartner}
	 */
	@Override
	public boolean hasUserDefinedLegalEntityPartnerItems() {
		return SummaIndexManager.current().getLegalEntityPartnerClassIndex().size() > 2;
	}

	/**
	 * @return all {@link LegalEntityPartnerGroup} in the tree
	 */
	@NotNull
	@Override
	public Iterator<LegalEntityPartnerGroup> getAllLegalEntityPartnerGroups() {
		return IteratorUtil.getTypeFilterIterator(IteratorUtil.getTreeIterator(this), element -> {
			if (element instanceof LegalEntityPartnerGroup) {
				return (LegalEntityPartnerGroup) element;
			}
			return null;
		});
	}

	/**
	 * @param withQueryPartner whether to include the query partner
	 * @return lazy iterator over all {@link LegalEntityPartnerItem}, without the query partner unless
	 *         <code>withQueryPartner</code> is set
	 * @throws UnsupportedOperationException See Also:
	 *         {@link com.calnolio.identifiable.database.model.IndexManager#getAllElements(Class)}
	 */
	@NotNull
	@Override
	public Iterator<LegalEntityPartnerItem> getAllLegalEntityPartners(boolean withQueryPartner) {
		Iterator<LegalEntityPartnerItem> iterator = SummaIndexManager.current()
				.getLegalEntityPartnerClassIndex().getAllElements();
		if (withQueryPartner) {
			return iterator;
		} else {
			return new IteratorUtil.FilterIterator<LegalEntityPartnerItem>(iterator) {
				@Override
				public boolean accept(LegalEntityPartnerItem element) {
					return element.getObjectID() != 4203L;
				}
			};
		}
	}

	/**
	 * @return {@link PersistentNotificationKey} for this facade
	 */
	@NotNull
	@Override
	public PersistentNotificationKey getPersistentNotificationKey() {
		return persistentNotificationKey;
	}

	/**
	 * Gets the global/default partner.
	 * 
	 * @return the default partner
	 */
	@NotNull
	@Override
	public LegalEntityPartnerItem getDefaultLegalEntityPartner() {
		return (LegalEntityPartnerItem) IdentifiableManager.current().getIdentifiableThrowRuntimeException(4201L);
	}

	/**
	 * Gets the query partner.
	 * 
	 * @return the query partner
	 */
	@NotNull
	@Override
	public LegalEntityPartnerItem getQueryLegalEntityPartner() {
		return (LegalEntityPartnerItem) IdentifiableManager.current().getIdentifiableThrowRuntimeException(4203L);
	}

	/**
	 * Creates a new {@link LegalEntityPartnerItem}
	 *
	 * @param nameData
	 * @param server
	 * @param parent   the parent of the item
	 * @return created item
	 */
	@Override
	@NotNull
	public PersistentLegalEntityPartnerItem createLegalEntityPartnerItem(@NotNull NameData nameData,
			boolean server, @Nullable LegalEntityPartnerElement parent) {
		return LegalEntityPartnerModuleFactory.createLegalEntityPartnerItem(nameData, server, parent);
	}

	/**
	 * Creates a new {@link LegalEntityPartnerGroup}
	 *
	 * @param nameData
	 * @param server
	 * @param parent   the parent of the item
	 * @return created group
	 */
	@Override
	@NotNull
	public PersistentLegalEntityPartnerGroup createLegalEntityPartnerGroup(@NotNull NameData nameData,
			boolean server, @Nullable LegalEntityPartnerElement parent) {
		return LegalEntityPartnerModuleFactory.createLegalEntityPartnerGroup(nameData, server, parent);
	}

	/**
	 * Creates a new {@link LegalEntityPartnerFolder}
	 *
	 * @param nameData
	 * @param server
	 * @param parent   the parent of the item
	 * @return created folder
	 */
	@Override
	@NotNull
	public PersistentLegalEntityPartnerFolder createLegalEntityPartnerFolder(@NotNull NameData nameData,
			boolean server, @Nullable LegalEntityPartnerElement parent) {
		return LegalEntityPartnerModuleFactory.createLegalEntityPartnerFolder(nameData, server, parent);
	}

	/**
	 * Add killRejectingReasons to the mediaBlocks
	 * 
	 * @param blocks to add the reasons
	 */
	// Kill rejection not enabled for Partner Facade
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {
	}

	/**
	 * 
	 * @param context search context
	 * @return the matched {@link LegalEntityPartnerElement}
	 */
	public Identifiable search(SearchContext context) {
		return (Identifiable) SearchUtil.search(context, new SearchElementStructureManager(getRoot()));
	}

	public void exportXML(XMLFileWriter xmlWriter) {
		Transaction txn = Transaction.current();

		xmlWriter.setVersionID(versionID);

		LNElement lnRootFolders = ((LegalEntityPartnerFolder) readField(rootFieldIndex, txn))
				.getLNXMLElement("LegalEntityRootFolder");

		xmlWriter.getRootElement().addChild(lnRootFolders);
	}

	@SuppressWarnings("unused")
	public void importXML(XMLFileReader xmlReader) {
		Transaction txn = Transaction.current();
		LNElement legalEntityRoot = xmlReader.getRootLNElement().getChild("LegalEntityRootFolder");
		if (legalEntityRoot == null) {
			throw new UnsupportedOperationException("unsupported partner legacy.");
		}
		writeField(new PersistentLegalEntityPartnerFolder(legalEntityRoot), rootFieldIndex, txn);
	}

	/**
	 * Gives a model without a partner part (a new model) its root folder, made as the organisation
	 * manager makes its legacy root, with the default (4201) and the value query (4203) partner;
	 * does nothing when a root exists.
	 */
	public void initializeWithoutXML() {
		Transaction txn = Transaction.current();
		if (readField(rootFieldIndex, txn) == null) {
			PersistentLegalEntityPartnerFolder newRoot = new PersistentLegalEntityPartnerFolder(4202L, 1);
			writeField(newRoot, rootFieldIndex, txn);
			newRoot.setSymbol(Symbol.FOLDER_ROOT_16);
			newRoot.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
			new PersistentLegalEntityPartnerItem(4201L, 1, (NameData) UIName.DE("Standard-Partner")).setParent(newRoot);
			new PersistentLegalEntityPartnerItem(4203L, 2, (NameData) UIName.DE("Wertabfrage-Partner")).setParent(newRoot);
		}
	}

	/**
	 * Returns a set of permissions: A user needs one of those permissions to write an identifiable.
	 *
	 * @return a set of permissions, where each permission is sufficient to get write access for the instance.
	 */
	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		return writePermissions;
	}

	//
	// IMDB-generated code for storing the fields. Do not edit this!
	//
	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < reservedFieldIndex) {
			return super._ln_getFieldValue(index);
		}

		switch (index - reservedFieldIndex) {
		case 0:
			return root;
		case 1:
			return indexedIdentifiableManager;
		case 2:
			return persistentNotificationKey;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < reservedFieldIndex) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - reservedFieldIndex) {
		case 0:
			root = (LegalEntityPartnerFolder) value;
			break;
		case 1:
			indexedIdentifiableManager = (ShortIndexedIdentifiableManager<LegalEntityPartner>) value;
			break;
		case 2:
			persistentNotificationKey = (PersistentNotificationKey) value;
			break;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return reservedFieldIndex + 3;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < reservedFieldIndex) {
			return super._ln_getFieldName(index);
		}

		switch (index - reservedFieldIndex) {
		case 0:
			return "root";
		case 1:
			return "indexedIdentifiableManager";
		case 2:
			return "persistentNotificationKey";
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < reservedFieldIndex) {
			return super._ln_isSwappedField(index);
		}

		switch (index - reservedFieldIndex) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	private Object readField(int index, Transaction txn) {
		return (((_ln_getChangeManager(txn)).getFieldValue(this, index + reservedFieldIndex, txn)));
	}

	private void writeField(Object value, int index, Transaction txn) {
		(_ln_getChangeManager(txn)).setFieldValue(this, index + reservedFieldIndex, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	public LegalEntityPartnerManager(LogConstructorElement logElement) {
		super(logElement);
	}

	public LegalEntityPartnerManager(InstanceConstructorElement elem) {
		super(elem);
	}

}
