/*
 * Holds the persistent state and behaviour of a financial position model, the workspace that owns
 * a tree of financial positions rooted at one FinancialPosition and is keyed by a unique mnemonic.
 * Its own fields are stored in a transactional change manager. getField and setField shift each
 * local index by the three superclass fields, and the _ln_ methods map the shifted indices back
 * onto the Java fields. Setters validate their input first, then store the value, then raise a
 * change event or schedule a model edit event. Deletion, XML import and export, search, the tree
 * view and permissions each reach the root position, the accounts or the value percentage manager
 * through these stored fields.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.database.model.NameManagerPostDatabaseAccessRunner;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableType;
import com.calnolio.sarah.database.model.attribute.AttributableUtil;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.sarah.database.model.changeevent.util.parameter.ShortNameParameter;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.DefaultWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.DescriptionEditable;
import com.calnolio.sarah.database.model.workspace.SymbolEditable;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.position.AbstractManagedNamePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateController;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;
import ln.base_util.Tree;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base for the concrete model kinds, which supply the model type and the position and
 * account namespaces. State is read and written only inside the current Transaction through
 * getField and setField. The exception is parentSupport, which the constructors assign directly
 * and the folder methods use without a transaction.
 */
public abstract class FinancialPositionModel extends DefaultIdentifiable implements Workspace, ManagedNameIdentifiable,
                                                                                    Attributable,
                                                                                    AttributableWorkspace,
                                                                                    PersistentListenerSubject,
                                                                                    MediaDocumentProvider,
                                                                                    FinancialPositionModelRQLCapable,
                                                                                    CreatableElementsConfigurationOwner,
                                                                                    DescriptionEditable,
                                                                                    SymbolEditable,
                                                                                    Navigatable,
                                                                                    DefaultObjectGraphMember
{


    public static String NAMESPACE_FINANCIAL_ACCOUNTING = "namespaceFinancialAccounting";

    /**
     * Shared key under which every position model import looks up one common XMLImportFinalizer.
     */
    private static String FINALIZER_NAME = "PositionModelFinalizer";

    /**
     * Creates a new model interactively. It raises change event 1005 before it stores a fresh
     * ValuePercentageManager, so getValuePercentageManager returns a manager from the moment the
     * constructor ends.
     */
    protected FinancialPositionModel()
    {
        super();
        Transaction _ln_current = Transaction.current();
        parentSupport = new FolderElementParentSupport<>();

        ChangeEventService.get().create(this, 1005, new ChangeEventParameter[0]);
        setField(new ValuePercentageManager(this), VALUE_PERCENTAGE_MANAGER_INDEX, _ln_current);
    }

    /**
     * Import constructor. Unlike the plain constructor it creates no ValuePercentageManager;
     * configureByWorkspaceElement stores one from the element or a default.
     */
    protected FinancialPositionModel(LNElement _importElement)
    {
        super(_importElement);
        parentSupport = new FolderElementParentSupport<>();
    }

    public abstract PositionModelType getPositionModelType();

    /**
     * Returns the finalizer for position model imports, creating it if it does not exist yet.
     *
     * @return the position model finalizer
     */
    public static XMLImportFinalizer getOrCreateFinancialPositionModelFinalizer()
    {
        XMLImportFinalizer result;
        if (!XMLImportFinalizer.existsFinalizer(FINALIZER_NAME))
        {
            result = new XMLImportFinalizer(FINALIZER_NAME);
        }
        else
        {
            result = XMLImportFinalizer.current(FINALIZER_NAME);
        }
        return result;
    }

    /**
     * The fields from here to parentSupport are the backing slots behind ROOT_INDEX to
     * PARENT_SUPPORT_INDEX; _ln_getFieldValue and _ln_setFieldValue read and assign them.
     */
    private FinancialPosition root;

    private String mnemonic;

    private PersistentMediaDocument description;

    private int iconID;

    private ValuePercentageManager valuePercentageManager;

    /**
     * Tracks the containing workspace folder and this model's position in its list; getParent,
     * setParent and getListIndex all delegate to it.
     */
    private FolderElementParentSupport<DefaultWorkspaceFolder, WorkspaceElement> parentSupport;

    public FinancialPosition getRoot()
    {
        Transaction _ln_current = Transaction.current();
        return (FinancialPosition) getField(ROOT_INDEX, _ln_current);
    }

    /** The root, under the name the RQL and report code read it by. */
    public FinancialPosition getRoot_2()
    {
        return getRoot();
    }

    /**
     * Rejects a null root with IllegalArgumentException. It raises no change event and schedules
     * no edit event, unlike the other setters.
     */
    public void setRoot(FinancialPosition root)
    {
        Transaction _ln_current = Transaction.current();
        if (root == null)
        {
            throw new IllegalArgumentException("Root of tree is not allowed to be null");
        }

        setField(root, ROOT_INDEX, _ln_current);
    }

    public final AttributableType getAttributableType()
    {
        return AttributableType.LOCALE_BASED_ATTRIBUTABLE;
    }

    @Override
    public AbstractWorkspaceFolder getParent()
    {
        return (AbstractWorkspaceFolder) parentSupport.getParent();
    }

    @Override
    public FolderElement createCopy()
    {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * Validates that a parent is present, passing the name data for the error message, before
     * parentSupport links this model into the folder.
     */
    @Override
    public final void setParent(Folder parent)
    {
        IdentifiableUtil.validateParentPresence(parent, getNameData());
        parentSupport.setParent(parent, this);
    }

    /**
     * The model is its own workspace, so the workspace OID is its own object ID.
     */
    @Override
    public long getWorkspaceOID()
    {
        return getObjectID();
    }

    /** As an element and as a workspace of attributes the model's attribute values may be changed. */
    @Override
    public boolean isAttributableUpdatable()
    {
        return Attributable.super.isAttributableUpdatable();
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType()
    {
        return AttributableDimensionType.VALUEHOLDER;
    }

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException
    {
        // The navigation point targets the workspace manager section for this object ID and
        // carries the ShowWorkspaceManager permission check.
        return new ObjectIDNavigationPoint("workspaceManagerSection_", getNameData(), getObjectID())
                   .checkPermission(SarahPermissions.CustomizingPermissions.ShowWorkspaceManager);
    }

    public abstract String getPositionNamespace();

    public abstract String getAccountNamespace();

    @Override
    public @NotNull Symbol getSymbol()
    {
        Transaction _ln_current = Transaction.current();
        return Symbol.valueOf((Integer) getField(ICON_ID_INDEX, _ln_current));
    }

    @Override
    public boolean setName(NameData name, boolean skipNameCheck)
    {
        try
        {
            ObjectUtil.requireNonNull(name, UIText.DE("Bitte geben Sie einen Namen für den Arbeitsbereich an!"));
            if (Util.equals(getNameData(), name))
            {
                return false;
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        try
        {
            if (!skipNameCheck && hasTopLevelPositionNamed(name.getGlobalName().stringValue()))
            {
                throw new IllegalUserActionException( //
                    UITextBlock.textDE("Es existiert bereits ein Arbeitsbereich mit dem Namen '%1'.\n" +
                                       "Möchten Sie diesen Namen trotzdem verwenden?")
                        .param("%1", name).build(),
                    "NameAlreadyInUse", name);
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[]{new NameParameter(name)});
        return super.setName(name, skipNameCheck);
    }

    /**
     * Only checks that a name is present; uniqueness is handled in setName.
     */
    protected void validateName(NameData name)
    {
        IdentifiableUtil.validateNamePresence(name);
    }

    public ValuePercentageManager getValuePercentageManager()
    {
        Transaction _ln_current = Transaction.current();
        return (ValuePercentageManager) getField(VALUE_PERCENTAGE_MANAGER_INDEX, _ln_current);
    }

    @Override
    public final @NotNull Permission getPermission(boolean forModification)
    {
        try
        {
            if (forModification)
            {
                return SummaPermissions.HierarchyPermissions.createSectionModifyPermission(getObjectID());
            }
            else
            {
                return SummaPermissions.HierarchyPermissions.createSectionAccessPermission(getObjectID());
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
    }

    /**
     * Does nothing when the stored icon ID already equals the symbol's icon ID. Otherwise it
     * stores the new ID and schedules a model edit event.
     */
    public void setSymbol(Symbol symbol)
    {
        Transaction _ln_current = Transaction.current();
        try
        {
            IdentifiableUtil.validateSymbolPresence(symbol, getNameData());
            if (((Integer) getField(ICON_ID_INDEX, _ln_current)).intValue() == symbol.getIconID())
            {
                return;
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        setField(symbol.getIconID(), ICON_ID_INDEX, _ln_current);
        scheduleModelEditEvent();
    }

    @Override
    public NotificationKey getNotificationKey()
    {
        return new ClassNotificationKey(Workspace.class.getName());
    }

    /**
     * PersistentMediaDocument.updateBy merges the new document into the stored one for this object
     * ID, and the result replaces the field. An edit event is scheduled even when the content is
     * unchanged.
     */
    public void setDescription(MediaDocument description)
    {
        Transaction _ln_current = Transaction.current();
        setField(PersistentMediaDocument.updateBy((PersistentMediaDocument) getField(DESCRIPTION_INDEX, _ln_current),
            description, getObjectID()), DESCRIPTION_INDEX, _ln_current);
        scheduleModelEditEvent();
    }

    public final String getMnemonic()
    {
        Transaction _ln_current = Transaction.current();
        return (String) getField(MNEMONIC_INDEX, _ln_current);
    }

    /**
     * An unchanged value, including null to null, returns at once. Otherwise validateMnemonic
     * rejects blank values and mnemonics already in use before anything is stored. After storing,
     * change event 1007, the same code setName uses, records the new short name, and the name
     * manager is told of the change. The edit event is scheduled only once ModelRoot is
     * initialized.
     */
    public final void setMnemonic(String mnemonic)
    {
        Transaction _ln_current = Transaction.current();
        try
        {
            if (Util.equals((String) getField(MNEMONIC_INDEX, _ln_current), mnemonic))
            {
                return;
            }

            validateMnemonic(mnemonic);
            setField(mnemonic, MNEMONIC_INDEX, _ln_current);

            ChangeEventService.get().create(this, 1007,
                new ChangeEventParameter[]{new ShortNameParameter(mnemonic)});

            // inform name manager
            NameManagerPostDatabaseAccessRunner.getInstance().nameChanged(this, false);
            if (ModelRoot.isModelInitialized())
            {
                scheduleModelEditEvent();
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
    }

    @Override
    public String getNamespace()
    {
        return "statisticModelMnemonicNameSpace";
    }

    @NotNull
    public Optional<@NotNull String> getOptionalNameToManage()
    {
        String mnemonic = getMnemonic();
        try
        {
            if (mnemonic == null)
            {
                return Optional.empty();
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        return Optional.of(mnemonic);

    }

    /**
     * Fixed change event category for all position models.
     */
    public final short getChangeEventCategoryID()
    {
        return 13;
    }

    @NotNull
    public Data getAttributableWorkspaceName()
    {
        return (Data) Name.valueOf(getMnemonic());
    }

    /**
     * Walks the whole position tree from the root, then adds every bookable account of this model.
     * The HashSet drops an object met twice, and the returned iterator follows no fixed order.
     */
    public Iterator<? extends Attributable> getAllAttributables()
    {
        final Set<Attributable> result = new HashSet<>();
        collectAttributables(getRoot(), result);
        Iterator<? extends Account> bookableAccountIterator =
            AccountUtil.createBookableAccountIteratorForFinancialPositionModel(this);
        while (bookableAccountIterator.hasNext())
        {
            result.add(bookableAccountIterator.next());
        }
        return result.iterator();
    }

    /**
     * Local slot numbers; getField and setField add 3 for the superclass fields. For example,
     * MNEMONIC_INDEX 1 is stored at change-manager index 4.
     */
    private static final int ROOT_INDEX = 0;
    private static final int MNEMONIC_INDEX = 1;
    private static final int DESCRIPTION_INDEX = 2;
    private static final int ICON_ID_INDEX = 3;
    private static final int VALUE_PERCENTAGE_MANAGER_INDEX = 4;
    private static final int PARENT_SUPPORT_INDEX = 5;
    /**
     * One past the last slot, so _ln_getFieldCount gives 3 + 6 = 9 fields in total.
     */
    private static final int SPARE_INDEX = PARENT_SUPPORT_INDEX + 1;

    /**
     * Gets an iterator to the value holder of this position model
     */
    public Iterator<ValueHolder> getAllValueHolder()
    {
        // Chains this model's managed name positions with its accounts into one iterator over
        // value holders.
        return new IteratorUtil.MultipleIterator<>(getManagedNamePositions(), getAllAccounts());
    }

    /**
     * Gets an iterator over all managed name positions of this position model
     */
    Iterator<AbstractManagedNamePosition> getManagedNamePositions()
    {
        // Anonymous Tree view over the live position tree, starting from the current root and
        // reading children on demand, so the walk sees the tree as it is when iterated.
        Tree<Position> tree = new Tree<Position>()
        {
            @Override
            public Position getRoot()
            {
                return FinancialPositionModel.this.getRoot();
            }

            @Override
            public Iterator<? extends Position> getChildren(Position node)
            {
                return node.getChildren().iterator();
            }
        };
        return new IteratorUtil.TypeFilterIterator<AbstractManagedNamePosition, Position>(IteratorUtil.getTreeIterator(
            tree))
        {
            // Maps every position that is not an AbstractManagedNamePosition to null; the
            // filtering iterator uses null here to leave such positions out.
            @Override
            public AbstractManagedNamePosition filter(Position t)
            {
                if (t instanceof AbstractManagedNamePosition)
                {
                    return (AbstractManagedNamePosition) t;
                }
                return null;
            }
        };
    }

    /**
     * Gets an iterator to all accounts of this position model
     */
    public Iterator<Account> getAllAccounts()
    {
        // The OID is read once. Each account in the whole system is then kept only if its position
        // model OID matches, so the cost grows with all accounts, not just this model's.
        final long myOID = getObjectID();
        return new IteratorUtil.FilterIterator<Account>(AccountUtil.getAllAccounts())
        {
            @Override
            public boolean accept(Account t)
            {
                return AccountUtil.getPositionModelOID(t) == myOID;
            }
        };
    }

    /**
     * Depth-first over the children, adding every attributable position except reference
     * positions. Their children are still visited, so attributables below a ReferencePosition are
     * still collected.
     */
    private void collectAttributables(Position position, Set<Attributable> result)
    {
        if (position instanceof Attributable && !(position instanceof ReferencePosition))
        {
            result.add((Attributable) position);
        }

        for (Position p : position.getChildren())
        {
            collectAttributables(p, result);
        }
    }

    /**
     * Matches the search context against this model's attributes together with its stored
     * description document.
     */
    public boolean match(@NotNull SearchContext searchContext)
    {
        Transaction _ln_current = Transaction.current();
        return AttributableUtil.contextMatchesAttributable(searchContext, this,
            (PersistentMediaDocument) getField(DESCRIPTION_INDEX, _ln_current));
    }

    @Override
    public @NotNull List<? extends SearchElement> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public MediaDocument getMediaDocument()
    {
        Transaction _ln_current = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getField(DESCRIPTION_INDEX,
            _ln_current));
    }

    /**
     * Every model reports the same workspace label, not its own name.
     */
    @Override
    public @NotNull NameData getWorkspaceName()
    {
        return (NameData) UIName.DE("Arbeitsbereiche");
    }

    @Override
    public final TreeDataNode createTreeDataNode(@NotNull Symbol key, int format)
    {
        FinancialPositionModelTreeDataNode result = new FinancialPositionModelTreeDataNode(getObjectID(), getNameData(),
            getClass().getName(), getMnemonic(), createFinancialPositionModelConfigContainer(),
            IdentifiableUtil.getURIPath(this));
        result.setSectionClass(getSectionClass());
        result.setSymbol(key);
        result.setRowFormatID(format);
        result.setShowChangeEventProtocolEnabled();
        return result;
    }

    /** The workspace tree shows the model by its own node too. */
    @Override
    public TreeDataNode createTreeDataNode()
    {
        return createIdentifiableView();
    }

    @Override
    public TreeDataNode createIdentifiableView()
    {
        return createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLACK);
    }

    @Override
    public @NotNull Set<Permission> getWriteAccessPermissions()
    {
        return Set.of(
            SummaPermissions.HierarchyPermissions.createSectionModifyPermission(getObjectID()));
    }

    /**
     * Appends the reasons why this position model cannot be deleted. The reasons of the root position are used if
     * there are any, otherwise those of the value percentage manager.
     *
     * @param collector the list to append the reasons to
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> collector)
    {
        // If the root reports any reasons, even an empty list, they are appended and the value
        // percentage manager is never asked. The manager's reasons are used only when the root
        // returns an empty Optional.
        Transaction _ln_current = Transaction.current();
        Optional<List<MediaBlock>> killRejectingReasons = getRoot().getKillRejectingReasons();
        try
        {
            if (killRejectingReasons.isPresent())
            {
                collector.addAll(killRejectingReasons.get());
                return;
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        Optional<List<MediaBlock>> killRejectingReasons1 =
            ((ValuePercentageManager) getField(VALUE_PERCENTAGE_MANAGER_INDEX, _ln_current)).getKillRejectingReasons();
        try
        {
            if (killRejectingReasons1.isPresent())
            {
                collector.addAll(killRejectingReasons1.get());
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints)
    {
        Transaction _ln_current = Transaction.current();
        getRoot().kill(hints);
        super.doKill(hints);
        setField(PersistentMediaDocument.delete((PersistentMediaDocument) getField(
            FinancialPositionModel.DESCRIPTION_INDEX, _ln_current)), FinancialPositionModel.DESCRIPTION_INDEX,
            _ln_current);
        ChangeEventService.get().create(this, 1008,
            new ChangeEventParameter[]{new HiddenNameParameter(getNameData())});
        ((ValuePercentageManager) getField(VALUE_PERCENTAGE_MANAGER_INDEX, _ln_current)).kill(hints);
        PersistentAssignmentStateController.getInstance().checkPersistentAssignmentConfigOwner(getObjectID());
    }

    /**
     * Subclasses may override this to give a config other than the default for their model type;
     * createTreeDataNode sends it to the client.
     */
    protected FinancialPositionModelConfigContainer createFinancialPositionModelConfigContainer()
    {
        return FinancialPositionModelConfigContainer.getDefault(getPositionModelType());
    }

    /**
     * Throws IllegalUserActionException keyed "MnemonicAlreadyInUse" if the name manager finds any
     * position model under this mnemonic. The message names the first model found.
     */
    protected void checkMnemonicUsed(String mnemonic)
    {
        Iterator<FinancialPositionModel> fpmIate =
            NameManager.searchAll(mnemonic, FinancialPositionModel.class, null, true);
        if (fpmIate.hasNext())
        {
            throw new IllegalUserActionException(                                                        //
                UITextBlock.textDE(
                    "Das Kürzel '%1' wird bereits für den Arbeitsbereich ('%2') verwendet.\nBitte geben Sie ein anderes Kürzel ein!")
                    .param("%1", Text.safeValueOf(mnemonic)) //
                    .param("%2", fpmIate.next().getName()).build(), //
                "MnemonicAlreadyInUse", mnemonic);
        }
    }

    @Override
    protected void addToIndex()
    {
        super.addToIndex();
        SummaIndexManager.current().getFinancialPositionModelClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex()
    {
        super.removeFromIndex();
        SummaIndexManager.current().getFinancialPositionModelClassIndex().remove(this);
    }

    @Override
    protected int getListIndex()
    {
        // The list position comes from parentSupport, the same object that holds the parent
        // folder.
        return parentSupport.getListIndex(this);
    }

    /**
     * A value that trim reduces to nothing, such as "  ", is rejected with a message naming this
     * model; only a non-blank mnemonic reaches the uniqueness check.
     */
    private void validateMnemonic(String mnemonic)
    {
        if (StringUtil.isEmpty(mnemonic) || mnemonic.trim().isEmpty())
        {
            UIUnicodeData message = UIText.textDE("Bitte geben Sie ein Kürzel für den Arbeitsbereich '%1' an!") //
                .param("%1", getName()).build();
            throw new IllegalUserActionException(message);
        }
        // check used somewhere else
        checkMnemonicUsed(mnemonic);
    }

    /**
     * Searches the name manager for financial positions under this name and keeps only those
     * without a parent. The answer is whether at least one such top-level position exists.
     */
    private boolean hasTopLevelPositionNamed(String name)
    {
        return new IteratorUtil.FilterIterator<FinancialPosition>(
            NameManager.searchAll(name, FinancialPosition.class, null, true))
        {
            @Override
            public boolean accept(FinancialPosition t)
            {
                return t.getParent() == null;
            }
        }.hasNext();
    }

    /**
     * Counterpart of getLNXMLElement. The description is stored and the icon ID is set directly,
     * but the mnemonic goes through setMnemonic, so the blank and uniqueness checks and the change
     * events apply to imports too. If the mnemonic is rejected, description and icon are already
     * written. A missing "valuePercentageManager" child gives a default manager.
     */
    protected void configureByWorkspaceElement(LNElement element)
    {
        Transaction _ln_current = Transaction.current();
        try
        {
            setField(PersistentMediaDocument.fromXMLElement(element, "DescriptionMediaDocument", "description",
                getObjectID()), DESCRIPTION_INDEX, _ln_current);
            setField(LisaXMLUtil.getIconID(element, "iconID"), ICON_ID_INDEX, _ln_current);
            setMnemonic(XMLUtil.getString(element, "mnemonic"));
            if (element.getChild("valuePercentageManager") != null)
            {
                setField(new ValuePercentageManager(this, element.getChild("valuePercentageManager")),
                    VALUE_PERCENTAGE_MANAGER_INDEX, _ln_current);
            }
            else
            {
                setField(new ValuePercentageManager(this), VALUE_PERCENTAGE_MANAGER_INDEX, _ln_current);
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
    }

    /**
     * Writes the description, the iconID and mnemonic attributes, and the value percentage manager
     * child under the same names configureByWorkspaceElement reads back.
     */
    public LNElement getLNXMLElement(String _ln_name)
    {
        Transaction _ln_current = Transaction.current();
        LNElement element = getLNXMLElement(_ln_name, false);
        PersistentMediaDocument.fillXMLElement(element,
            (PersistentMediaDocument) getField(DESCRIPTION_INDEX, _ln_current), "DescriptionMediaDocument");
        element.setAttribute("iconID",
            XMLUtil.toString(((Integer) getField(ICON_ID_INDEX, _ln_current)).intValue()));
        element.setAttribute("mnemonic", XMLUtil.toString((String) getField(MNEMONIC_INDEX, _ln_current)));
        element.addChild(((ValuePercentageManager) getField(VALUE_PERCENTAGE_MANAGER_INDEX, _ln_current))
            .getLNXMLElement("valuePercentageManager", false));
        return element;
    }

    @Override
    public Object _ln_getFieldValue(int index)
    {
        try
        {
            if (index < 3) return super._ln_getFieldValue(index);
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        try
        {
            switch (index - 3)
            {
                case ROOT_INDEX:
                    return root;
                case MNEMONIC_INDEX:
                    return mnemonic;
                case DESCRIPTION_INDEX:
                    return description;
                case ICON_ID_INDEX:
                    return iconID;
                case VALUE_PERCENTAGE_MANAGER_INDEX:
                    return valuePercentageManager;
                case PARENT_SUPPORT_INDEX:
                    return parentSupport;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value)
    {
        try
        {
            if (index < 3)
            {
                super._ln_setFieldValue(index, value);
                return;
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        try
        {
            switch (index - 3)
            {
                case ROOT_INDEX:
                    root = (FinancialPosition) value;
                    return;
                case MNEMONIC_INDEX:
                    mnemonic = (String) value;
                    return;
                case DESCRIPTION_INDEX:
                    description = (PersistentMediaDocument) value;
                    return;
                case ICON_ID_INDEX:
                    iconID = (Integer) value;
                    return;
                case VALUE_PERCENTAGE_MANAGER_INDEX:
                    valuePercentageManager = (ValuePercentageManager) value;
                    return;
                case PARENT_SUPPORT_INDEX:
                    parentSupport = (FolderElementParentSupport<DefaultWorkspaceFolder, WorkspaceElement>) value;
                    return;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
    }

    @Override
    public int _ln_getFieldCount()
    {
        return 3 + SPARE_INDEX;
    }

    @Override
    public String _ln_getFieldName(int index)
    {
        try
        {
            if (index < 3) return super._ln_getFieldName(index);
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        try
        {
            switch (index - 3)
            {
                case ROOT_INDEX:
                    return "root";
                case MNEMONIC_INDEX:
                    return "mnemonic";
                case DESCRIPTION_INDEX:
                    return "description";
                case ICON_ID_INDEX:
                    return "iconID";
                case VALUE_PERCENTAGE_MANAGER_INDEX:
                    return "valuePercentageManager";
                case PARENT_SUPPORT_INDEX:
                    return "parentSupport";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index)
    {
        try
        {
            if (index < 3) return super._ln_isSwappedField(index);
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
        try
        {
            switch (index - 3)
            {
                case ROOT_INDEX:
                    return false;
                case MNEMONIC_INDEX:
                    return false;
                case DESCRIPTION_INDEX:
                    return false;
                case ICON_ID_INDEX:
                    return false;
                case VALUE_PERCENTAGE_MANAGER_INDEX:
                    return false;
                case PARENT_SUPPORT_INDEX:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
        catch (IllegalArgumentException _ln_exc)
        {
            throw unwrapException(_ln_exc);
        }
    }

    // field indices of this class follow the three fields of the superclass
    private Object getField(int index, Transaction _ln_current)
    {
        Object result;
        result = _ln_getChangeManager(_ln_current).getFieldValue(this, index + 3, _ln_current);
        return result;
    }

    /**
     * Writes go through the change manager of the given transaction at index + 3, matching the
     * offset used by _ln_setFieldValue.
     */
    private void setField(Object field, int index, Transaction _ln_current)
    {
        _ln_getChangeManager(_ln_current).setFieldValue(this, index + 3, field, _ln_current);
    }

    private Object readSwapField(int index, Transaction _ln_current)
    {
        return _ln_current.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object _ln_value, int index, Transaction _ln_current)
    {
        _ln_current.writeSwapData(this, index + super._ln_getFieldCount(), (Data) _ln_value);
    }

    /**
     * Restore constructors. Like the import constructor they leave parentSupport unset.
     */
    public FinancialPositionModel(LogConstructorElement _ln_last)
    {
        super(_ln_last);
    }

    public FinancialPositionModel(InstanceConstructorElement _ln_inst)
    {
        super(_ln_inst);
    }

    /**
     * Returns its argument unchanged, so each catch block in this class rethrows the original
     * IllegalArgumentException as is.
     */
    private static IllegalArgumentException unwrapException(IllegalArgumentException _ln_exc)
    {
        return _ln_exc;
    }
}
