/*
 * Keeps the financial view configuration tree: one public root folder plus one private root folder
 * per user, both stored as change-managed fields that are read and written through the current
 * transaction. The model listens to the user model, so adding or removing a user in the user tree
 * creates or deletes that user's folder. The owner of any element is found by climbing to its top
 * folder and matching it against these roots. Export writes the version 3.1 layout. Import
 * dispatches on the file's version to one of the two initializer classes, which fill the folders
 * through the package-private setters before the model is initialized.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class FinancialViewConfigModel extends DefaultIdentifiable implements PersistentListener,
        PersistentPropertyChangeListener, DefaultObjectGraphMember {

    /**
     * Version identifiers for the XML format; only VERSION_3_1 is used, by the export, while the
     * import switch compares literal strings.
     */
    private static String VERSION_1_0 = "1.0";
    private static String VERSION_2_0 = "2.0";
    private static String VERSION_3_0 = "3.0";
    private static String VERSION_3_1 = "3.1";

    /**
     * Returned as this object's write access permissions, although objectAllowsWriteAccess can
     * still grant access through the security manager.
     */
    private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS);

    /**
     * Backing fields for the change manager; apart from the _ln_ accessors, the code reaches them
     * only via getChangeManagedField and setChangeManagedField with the indexes below.
     */
    private PersistentFinancialViewConfigFolder publicRootFolder;
    private PersistentMap<User, PersistentFinancialViewConfigFolder> userSpecificViewConfigMap;

    /**
     * Local field indexes; the helpers add 3 to skip the superclass's fields, so PUBLIC_ROOT_INDEX
     * 0 becomes absolute index 3 and USER_MAP_INDEX 1 becomes 4, matching cases 0 and 1 of the
     * _ln_ switches.
     */
    private static int PUBLIC_ROOT_INDEX = 0;
    private static int USER_MAP_INDEX = 1;
    private static int RESERVED_INDEX = 2;

    /**
     * Needs a current transaction; the public root folder is not set here and stays unset until an
     * import calls setPublicRootFolder.
     */
    public FinancialViewConfigModel(long objectID) {
        super(objectID, Name.valueOf("FinancialViewConfigModel"));
        Transaction transaction = Transaction.current();
        PersistentHashMap<User,PersistentFinancialViewConfigFolder> map = new PersistentHashMap<>();
        // The map must exist before any user is added or looked up, because every user-map access
        // casts this field and calls it directly.
        setChangeManagedField(map, USER_MAP_INDEX, transaction);
    }

    public PersistentFinancialViewConfigFolder getPublicRootFolder() {
        Transaction transaction = Transaction.current();
        return (PersistentFinancialViewConfigFolder) getChangeManagedField(PUBLIC_ROOT_INDEX, transaction);
    }

    public PersistentFinancialViewConfigFolder getUserSpecificRootFolder(User user) {
        Transaction transaction = Transaction.current();
        // Throws rather than returning null, so callers get a non-null folder; a user has one only
        // after an import or after propertyChange added it.
        PersistentFinancialViewConfigFolder folder = (PersistentFinancialViewConfigFolder) ( (PersistentMap) getChangeManagedField(USER_MAP_INDEX, transaction)).get(user);
        if (folder == null) {
            throw new IllegalArgumentException("snh: userSpecificViewConfigs not found: " + user.getNameAsString());
        }
        return folder;
    }

    /**
     * The user whose root folder the given folder is; empty for the public root or a folder that is
     * no user's root.
     */
    public Optional<User> getUserForRootFolder(PersistentFinancialViewConfigFolder rootFolder) {
        Transaction transaction = Transaction.current();
        for (Map.Entry<User, PersistentFinancialViewConfigFolder> entry :
                (( PersistentMap<User, PersistentFinancialViewConfigFolder>) getChangeManagedField(USER_MAP_INDEX, transaction)).entrySet()) {
            // The comparison is against the map values themselves, so a nested folder matches
            // nothing and only a user's top folder yields that user.
            if (Util.equals(entry.getValue(), rootFolder)) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * Calculates the owner of a FinancialViewConfigFolderElement.
     *
     * @param element the element whose root folder determines the owner
     * @return The owner User of the element, null if public, or throws {@link IllegalArgumentException}
     * if the element is not a valid element in this model.
     */
    public User calculateOwner(FinancialViewConfigFolderElement element) {
        Transaction transaction = Transaction.current();
        FinancialViewConfigFolderElement root = element;
        // Climbs the parent chain to the top folder; for example, a config in folder A inside a
        // user's root ends at that root, which the loop below maps back to the user.
        while (root.getParent() != null) {
            root = (FinancialViewConfigFolderElement) root.getParent();
        }

        // This cast and equals call require the public root to have been set by an import first.
        if ((( PersistentFinancialViewConfigFolder) getChangeManagedField(PUBLIC_ROOT_INDEX, transaction)).equals(root)) {
            return null;
        }

        for (Map.Entry<User, PersistentFinancialViewConfigFolder> entry :
                (( PersistentMap<User, PersistentFinancialViewConfigFolder>) getChangeManagedField(USER_MAP_INDEX, transaction)).entrySet()) {
            if (Util.equals(entry.getValue(), root)) {
                return entry.getKey();
            }
        }

        // Reached when the top folder is neither the public root nor any user's root, for example
        // a folder not attached under one of them.
        throw new IllegalArgumentException("Unknown element: " + root);
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        // Subscribes to the user model so that its property changes are delivered to
        // propertyChange below.
        helper.register(SummaRoot.current().getUserModel());
    }

    @Override
    public void subjectKilled(PersistentListenerSubject subject) {
        // The registered subject is the user model, so its removal is rejected with an exception.
        throw new UnsupportedOperationException("UserModel cannot be killed!");
    }

    @Override
    public void propertyChange(PersistentNotificationKey source, PropertyChangeEvent event) {
        // Only changes to the user tree matter; other properties of the user model are ignored.
        if (!event.getPropertyName().equals(UserModel.property_userTree)) {
            return;
        }

        // Remove and Add keep the user map in step with the user tree; any other event type has no
        // effect.
        if (event.getEventType() == PropertyChangeEvent.EventType.Remove) {
            removeUserFolder((User) event.getOldValue());
        } else if (event.getEventType() == PropertyChangeEvent.EventType.Add) {
            addUserFolder((User) event.getNewValue());
        }
    }

    /**
     * Registers a user folder.
     *
     * @param user the user which the folder belongs to
     */
    private void addUserFolder(User user) {
        Transaction transaction = Transaction.current();
        // A second add for the same user throws, so an existing root is never replaced; a new user
        // gets an empty folder named "Privat" as root.
        if ((( PersistentMap) getChangeManagedField(USER_MAP_INDEX, transaction)).containsKey(user)) {
            throw new IllegalArgumentException("snh: User already has userSpecificViewConfigList!");
        }
        (( PersistentMap) getChangeManagedField(USER_MAP_INDEX, transaction)).put(user,
                new PersistentFinancialViewConfigFolder(NameAndAttributes.valueOf(Name.valueOf("Privat"))));
    }

    /**
     * Removes the user folder for a given user. All configurations below the folder will be removed as well
     *
     * @param user the affected user
     */
    private void removeUserFolder(User user) {
        Transaction transaction = Transaction.current();
        // Removing the map entry drops the user's root folder and everything below it; removing a
        // user who has no folder throws instead of passing silently.
        if (! (( PersistentMap) getChangeManagedField(USER_MAP_INDEX, transaction)).containsKey(user)) {
            throw new IllegalArgumentException("snh: User has no userSpecificViewConfigList!");
        }
        (( PersistentMap<User,PersistentFinancialViewConfigFolder>) getChangeManagedField(USER_MAP_INDEX, transaction)).remove(user);
    }

    /**
     * Used only by the XML initializers while ModelRoot is not initialized; putAll adds each
     * imported user folder and replaces the entry of a user who already has one.
     */
    void setUserFolders(Map<User, PersistentFinancialViewConfigFolder> map) {
        Transaction transaction = Transaction.current();
        if (ModelRoot.isModelInitialized()) {
            throw new IllegalStateException("snh: only allowed on database-import!");
        }
        (( PersistentMap) getChangeManagedField(USER_MAP_INDEX, transaction)).putAll(map);
    }

    /**
     * Same import-only rule; this sets the public root that getPublicRootFolder, calculateOwner
     * and exportXML then read.
     */
    void setPublicRootFolder(PersistentFinancialViewConfigFolder unsharedPublicRootFolder) {
        Transaction transaction = Transaction.current();
        if (ModelRoot.isModelInitialized()) {
            throw new IllegalStateException("snh: only allowed on database-import!");
        }
        setChangeManagedField(unsharedPublicRootFolder, PUBLIC_ROOT_INDEX, transaction);
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    @Override
    public boolean objectAllowsWriteAccess() {
        // Write access is granted if either the current security manager allows editing the user
        // and user group workspace or the superclass's own check passes.
        return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace() ||
                super.objectAllowsWriteAccess();
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasonsParent) {
        // No reasons to reject killing.
    }

    /**
     * Finds the owner of the passed in parent folder.
     * @return Optional<User> where User is one of the users with a User Folder. Empty if public.
     */
    @NotNull
    Optional<User> findOwner(@NotNull PersistentFinancialViewConfigFolder parent) {
        Transaction transaction = Transaction.current();
        // Like getUserForRootFolder, this matches only a folder that is itself a user's root, so
        // both a nested folder and the public root yield empty; findAny returns one user if
        // several entries held the same folder.
        return (( PersistentMap<User, PersistentFinancialViewConfigFolder>) getChangeManagedField(USER_MAP_INDEX, transaction)).entrySet().stream()
                .filter(entry -> parent.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .findAny();
    }

    public void importXML(XMLFileReader reader) {
        // Delegates to importVersionedXML, which picks the initializer by the version recorded in
        // the file.
        importVersionedXML(reader);
    }

    public void legacyImportXML() {
        throw new UnsupportedOperationException("Legacy for LN 8.1 not supported anymore.");
    }

    public void exportXML(XMLFileWriter writer) {
        Transaction transaction = Transaction.current();
        // Export always writes the 3.1 layout, which importVersionedXML reads back with the
        // current-version initializer and without adding the default config.
        writer.setVersionID(VERSION_3_1);
        LNElement fvcmRootElement = super.getLNXMLElement("FinancialViewConfigModelRoot", true);

        fvcmRootElement.addChild((( PersistentFinancialViewConfigFolder) getChangeManagedField(PUBLIC_ROOT_INDEX, transaction))
                .getLNXMLElement("PublicRootFolder"));
        // Each user's root is wrapped in a UserFolder element carrying the user's object ID as
        // userOID, which the import resolves back to the user; the map's iteration order decides
        // the order of these elements.
        for (Map.Entry<User, PersistentFinancialViewConfigFolder> entry :
                (( PersistentMap<User, PersistentFinancialViewConfigFolder>) getChangeManagedField(USER_MAP_INDEX, transaction)).entrySet()) {
            User user = entry.getKey();
            LNElement userFolder = new LNElement("UserFolder");
            userFolder.setAttribute("userOID", XMLUtil.toString(user.getObjectID()));
            userFolder.addChild(entry.getValue().getLNXMLElement("UserRootFolder"));
            fvcmRootElement.addChild(userFolder);
        }
        // The finished subtree is appended under the writer's root, where both initializers look
        // it up as FinancialViewConfigModelRoot.
        writer.getRootElement().addChild(fvcmRootElement);
    }

    private void importVersionedXML(XMLFileReader reader) {
        String versionID = reader.getVersionID();
        // Versions 3.1 and 3.0 share one initializer, and for 3.0 the flag true makes it add a
        // default config to the public root; 2.0 uses the legacy initializer, 1.0 throws, and any
        // other string throws. The default label standing before case "2.0" does not change
        // matching, because a Java switch tests every case label before falling back to default.
        switch (versionID) {
            case "3.1":
                FinancialViewConfigModellInitializer_CurrentVersion.initialize(reader, this, false);
                break;
            case "3.0":
                FinancialViewConfigModellInitializer_CurrentVersion.initialize(reader, this, true);
                break;
            case "1.0":
                throw new UnsupportedOperationException("Legacy for LN 8.1 not supported anymore.");
            default:
                throw new IllegalArgumentException("snh: invalid versionID for legacy");
            case "2.0":
                FinancialViewConfigModelInitializer_LegacyVersion2.initialize(reader, this);
                break;
        }
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Absolute indexes 0 to 2 belong to the superclass; 3 and 4 are this class's two fields,
        // so index 4 returns the user map and 5 or more throws.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return this.publicRootFolder;
            case 1:
                return this.userSpecificViewConfigMap;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                this.publicRootFolder = (PersistentFinancialViewConfigFolder) value;
                break;
            case 1:
                this.userSpecificViewConfigMap = (PersistentMap<User, PersistentFinancialViewConfigFolder>) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass fields plus publicRootFolder and userSpecificViewConfigMap; this count
        // and the switches must change together when a field is added.
        return 5;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "publicRootFolder";
            case 1:
                return "userSpecificViewConfigMap";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // Neither of this class's two fields is reported as swapped.
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Reads through the change manager of the given transaction, shifting the local index past the
     * superclass's 3 fields; the setter below applies the same shift.
     */
    private Object getChangeManagedField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction)
                .getFieldValue(this, index + 3, transaction);
    }
    private void setChangeManagedField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }
    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    


    // ============== constructors ==============
    /** Constructor for persistence log formats (transaction log). */
    public FinancialViewConfigModel(LogConstructorElement objectElem) {
        // Unlike the objectID constructor, this one and the next pass the element straight to the
        // superclass and do not create a user map themselves.
        super(objectElem);
    }

    /** Constructor for instance graph member data packages. */
    public FinancialViewConfigModel(InstanceConstructorElement objectElem) {
        super(objectElem);
    }


}
