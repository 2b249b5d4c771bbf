/*
 * Stores one persisted comment on a single financial value. The value is pinned by an organisation
 * element, a value holder, an optional reference parent, compact byte or short IDs for valuation
 * level, partner, transaction type, time level, display and transaction currency, and a month
 * range string. Every field is read and written through the change manager of the current
 * transaction, using column indexes shifted past the three superclass fields. Public getters turn
 * the compact IDs back into model objects through SummaRoot. Creating, editing and killing a
 * comment each record a change event and schedule a notification. The same state is copied to and
 * from XML and into a CommentContainer, together with the live value computed by CommentManager.
 */
package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.ByteIndexedIdentifiable;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.ShortIndexedIdentifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.locale.legacy.GermanStringToDataLegacy;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.notification.CommentCreateEvent;
import com.calnolio.summa.database.notification.CommentRemoveEvent;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent master comment on a commented value.
 */
public class Comment extends DefaultIdentifiable implements ChangeEventOwner, ChangeEventContextProvider,
        DefaultObjectGraphMember {

    /**
     * Version tag for this comment type; nothing in this class reads it.
     */
    public static String VERSION_ID = "1.0";

    /**
     * One notification key shared by every comment instance; the create, edit and remove events
     * built below all carry it.
     */
    public static NotificationKey notificationKey = new ClassNotificationKey(Comment.class.getName());

    /**
     * These backing fields are never touched directly by the business methods; they are read and
     * written only through the _ln_ field accessors, whose switch positions must stay in this
     * declaration order.
     */
    private OrganisationElement consolidable;
    private ValueHolder valueHolder;
    private ReferencePosition referenceParent;
    /**
     * Dimensions with a compact index are stored as that byte or short ID rather than as an object
     * reference; the matching getters resolve the ID through the model managers in SummaRoot.
     */
    private byte valuationLevelByteID;
    private short partnerShortID;
    private short transactionTypeShortID;
    private byte timeLevelByteID;
    private byte displayCurrencyByteID;
    private byte transactionCurrencyByteID;
    /**
     * Month range in its persisted string form, as produced by MonthRange.makePersistent and
     * turned back into a period by PeriodFactory.createPeriod.
     */
    private String persistentMonthRange;
    /**
     * The value that was commented, stored as a long; updateBy compares it with the container
     * value to decide whether anything changed.
     */
    private long commentedValue;
    private String comment;
    /**
     * Last editor and time of edit. Both are set at creation and again by each updateBy that
     * changes the text or the value; the time is epoch milliseconds.
     */
    private NameData lastModifiedUserName;
    private long lastModifiedTime;
    /**
     * Passed unchanged to CommentManager.getCommentetViewValue to choose how the current value of
     * the commented cell is fetched.
     */
    private byte getType;

    public Comment(LogConstructorElement element) {
        super(element);
    }

    public Comment(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Creates a comment from the given parameter and records its creation.
     */
    public Comment(CommentParameter p) {
        // Every setter writes through the change manager of this one transaction, so the new
        // comment's fields become visible together with the rest of the transaction.
        Transaction currentTxn = Transaction.current();
        this.setConsolidatable(p.getConsolidable(), currentTxn);
        this.setValueHolder(p.getValueHolder(), currentTxn);
        this.setReferenceParent(p.getReferenceParent(), currentTxn);
        this.setValuationLevelByteID(p.getValuationLevel().getByteID(), currentTxn);
        this.setPartnerShortID(p.getLegalEntityPartner().getShortID(), currentTxn);
        this.setTransactionTypeShortID(p.getTransactionType().getShortID(), currentTxn);
        this.setTimeLevelByteID(p.getTimeLevel().getByteID(), currentTxn);
        this.setDisplayCurrencyByteID(p.getDisplayCurrency().getByteID(), currentTxn);
        this.setTransactionCurrencyByteID(p.getTransactionCurrency().getByteID(), currentTxn);
        // The month range is stored in its persistent string form; getMonthRange and
        // doGenerateContainer rebuild it through PeriodFactory.
        this.setPersistentMonthRange(p.getMonthRange().makePersistent(), currentTxn);
        this.setCommentedValue(p.getValue(), currentTxn);
        this.setComment(p.getComment(), currentTxn);
        this.setLastModifiedUserName(p.getLastModifiedUser().getNameData(), currentTxn);
        // The parameter's timestamp is converted to UTC and then to the legacy long form, so it
        // matches what TimeUtil.legacyLongToUTC expects when the container is built.
        this.setLastModifiedTime(TimeUtil.legacyUTCToLong(p.getLastModifiedTime().toUTC()), currentTxn);
        this.setGetType(p.getGetType(), currentTxn);

        // The change event is recorded only after all fields are set, because getNameData reads
        // the comment text to build the name parameter.
        ChangeEventService.get().create(this,this, 1005, new NameParameter(getNameData()));
        // Schedules a CommentCreateEvent keyed by the shared class notification key.
        scheduleCreateEvent();
    }

    /**
     * Restores a comment
     *
     * @param commentElement the XML element to restore from
     */
    public Comment(LNElement commentElement) {
        super(commentElement);
        // The superclass restores its own part from the element first; restoreFromXml then fills
        // the fifteen comment fields in the current transaction.
        restoreFromXml(commentElement);
    }

    /**
     * Builds the display name from the first line of the comment text. A null text gives an empty
     * string.
     */
    final String commentSummary(){
        Transaction currentTxn = Transaction.current();
        if(getComment(currentTxn)==null) return "";
        // The split with limit -1 keeps empty strings, so "Q3 risk\ndetails" gives "Q3 risk",
        // while a text starting with a newline gives "".
        return getComment(currentTxn).split("\n", -1)[0];
    }

    /**
     * Fixed category 128 is reported for every change event this object owns.
     */
    public final short getChangeEventCategoryID() {
        return 128;
    }

    /**
     * Returns the OID of the position model of the commented value holder if it is a position,
     * or of the account's parent position if the commented value holder is an account.
     */
    @Override
    public long getChangeEventContextOID() {
       Transaction currentTxn = Transaction.current();
        ValueHolder commentedValueHolder = getValueHolder(currentTxn);
        // An account has no position model of its own, so the context comes from its parent
        // position's model; a position uses its own model; any other holder type fails with an
        // exception.
        if (commentedValueHolder instanceof Account) {
            return ((Account) commentedValueHolder).getParentPosition().getPositionModel().getObjectID();
        } else if (commentedValueHolder instanceof Position) {
            return commentedValueHolder.getPositionModel().getObjectID();
        } else {
            throw new IllegalStateException("unexpected valueHolder type " + commentedValueHolder.getClass()
                    .getName());
        }
    }

    /**
     * @return  the summary of the comment as string
     */
    @Override
    public String getNameAsString() {
        // The text name is the same first-line summary that getNameData wraps.
        return commentSummary();
    }

    /**
     * Returns the summary of the comment, taken from the first line of the current text.
     *
     * @return value of this object
     */
    @Override
    @NotNull
    public NameData getNameData() {
        // Wraps the first-line summary as NameData; this value is passed into the change events,
        // so an edit that changes the first line also changes the recorded name.
        return (NameData) Name.valueOf(commentSummary());
    }

    /**
     * Generates a container of this comment.
     *
     * @return a comment container
     */
    public CommentContainer generateCommentContainer() {
       final CommentContainer container = new CommentContainer();

        // All filling is done in the overridable doGenerateContainer, so a subclass can add fields
        // to the same fresh container.
        doGenerateContainer(container);

        return container;
    }

    /**
     * Returns the month range from the persistent month range
     *
     * @return The month range of the comment
     */
    public final MonthRange getMonthRange() {
        final Transaction currentTxn = Transaction.current();
        // Rebuilds the period from its persisted string and converts it to a month range, instead
        // of casting as doGenerateContainer does.
        return PeriodFactory.createPeriod(getPersistentMonthRange(currentTxn)).toMonthRange();
    }

    /**
     * Update the comment by a comment container.
     * Only update comment if comment or commented Value is changed
     * Setting the last modified attributes to current user and timestamp
     *
     * @param commentContainer with new values
     */
    public void updateBy(CommentContainer commentContainer) {

        // Only the comment text and the commented value can be changed here; all dimension fields
        // keep the values they had at creation.
        final Transaction currentTxn = Transaction.current();

        boolean fieldUpdated = false;

        String newComment = commentContainer.getComment();
        // Text is compared null-safely, so a null new comment counts as a change unless the stored text is null too.
        if(!Objects.equals(getComment(currentTxn), newComment)){
            setComment(newComment,currentTxn);
            fieldUpdated = true;
        }

        // The values are compared as primitive longs; writing an equal value leaves the flag
        // untouched, so it causes no event.
        long newCommentedValue = commentContainer.getCommentedValue();
        if(getCommentedValue(currentTxn) != newCommentedValue){
            setCommentedValue(newCommentedValue,currentTxn);
            fieldUpdated = true;
        }

        // The editor, time, change event and notification are only produced when at least one of
        // the two fields really changed; calling updateBy with identical data leaves the object
        // untouched.
        if(fieldUpdated){
            setLastModifiedUserName(UserModel.currentUser().getNameData(), currentTxn);
            // The timestamp is stored as epoch milliseconds from UTC.now, while the constructor
            // uses TimeUtil.legacyUTCToLong; both are read back through TimeUtil.legacyLongToUTC.
            setLastModifiedTime(UTC.now().toEpochMillis(), currentTxn);

            ChangeEventService.get().create(this,this, 1007, new NameParameter(getNameData()));
            // scheduleEditEvent sends nothing when this object was created in the same
            // transaction, since its create event already covers it.
            scheduleEditEvent();
        }
    }

    /**
     *
     * @return all attributes of the master comment
     */
    @Override
    public String toString() {

        // Produces a multi-line description of the main fields. It resolves every dimension, so it
        // calls into SummaRoot and the current transaction like the getters do.
        final Transaction currentTxn = Transaction.current();

        final UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        builder.append("[Master]").append("\n=======================================\n");
        builder.append("ValueHolder: ").append(getValueHolder(currentTxn).getNameData()).append("\n");
        builder.append("Period: ").append(PeriodFactory.createPeriod(getPersistentMonthRange(currentTxn)).getShortName()).append("\n");
        builder.append("valuationLevel: ").append(getValuationLevel().getNameData()).append("\n");
        builder.append("timeLevel: ").append(getTimeLevel().getNameData()).append("\n");
        builder.append("consolidatable: ").append(getConsolidatable(currentTxn).getNameData()).append("\n");
        builder.append("partner: ").append(getLegalEntityPartner().getNameData()).append("\n");
        builder.append("commentedValue: ").append("" + getCommentedValue(currentTxn)).append("\n");
        builder.append("displayCurrency: ").append(getDisplayCurrency().getNameData()).append("\n");
        builder.append("transactionCurrency: ").append(getTransactionCurrency().getNameData()).append("\n");
        builder.append("lastModifiedUser: ").append(getLastModifiedUserName(currentTxn)).append("\n");
        builder.append("lastModifiedTime: ").append("" + getLastModifiedTime(currentTxn)).append("\n");
        builder.append("comment: ").append(getComment(currentTxn)).append("\n");

        return builder.toString();
    }

    @Override
    public final NotificationKey getNotificationKey() {
        return notificationKey;
    }

    /**
     * Fills the hint with the OIDs of those objects in the given set that this comment refers to,
     * so a remove notification can say which dimension caused the removal.
     */
    public void fillDeletedDimensions(Set<Identifiable> identifiables,
            DeletedDimensionStructureChangeHint hint) {
        Transaction currentTxn = Transaction.current();
        // Each entity is first matched by index type. Byte-indexed and short-indexed entities
        // count only when both the class and the stored ID match; for example, a TimeLevel with
        // byte ID 4 is recorded only if this comment's timeLevelByteID is also 4.
        for (Identifiable entityToDelete : identifiables) {
            // An entity that is byte- or short-indexed but matches none of its branches is never
            // compared against the direct references below.
            if(entityToDelete instanceof ByteIndexedIdentifiable) {
                byte byteId = ((ByteIndexedIdentifiable)entityToDelete).getByteID();
                if(entityToDelete instanceof TimeLevel && byteId == getTimeLevelByteID(currentTxn)) {
                    hint.setTimeLevelOID(entityToDelete.getObjectID());
                } else if(entityToDelete instanceof DisplayCurrency && byteId == getDisplayCurrencyByteID(currentTxn)) {
                    hint.setDisplayCurrencyOID(entityToDelete.getObjectID());
                } else if(entityToDelete instanceof TransactionCurrency && byteId == getTransactionCurrencyByteID(currentTxn)) {
                    hint.setTransactionCurrencyOID(entityToDelete.getObjectID());
                } else if(entityToDelete instanceof ValuationLevel && byteId == getValuationLevelByteID(currentTxn)) {
                    hint.setValuationLevelOID(entityToDelete.getObjectID());
                }
            } else if(entityToDelete instanceof ShortIndexedIdentifiable){
                short shortId = ((ShortIndexedIdentifiable)entityToDelete).getShortID();
                if(entityToDelete instanceof TransactionType && shortId == getTransactionTypeShortID(currentTxn)) {
                    hint.setTransactionTypeOID(entityToDelete.getObjectID());
                } else if(entityToDelete instanceof LegalEntityPartnerElement && shortId == getPartnerShortID(currentTxn)) {
                    hint.setPartnerOID(entityToDelete.getObjectID());
                }
            } else if(entityToDelete.equals(getConsolidatable(currentTxn))
                    || entityToDelete.equals(getValueHolder(currentTxn))
                    || entityToDelete.equals(getReferenceParent(currentTxn))){

                // The organisation element, value holder and reference parent are held as direct
                // object references. Deleting any of them only sets a flag on the hint; no OID is
                // recorded.
                hint.hasDeletedDirectReference();
            }
        }
    }

    /**
     * @return the reference parent for this master comment
     */
    @Nullable
    ValueHolder getReferenceParent(){
        final Transaction currentTxn = Transaction.current();
        // The stored reference parent may be null; the cast to ValueHolder keeps that null.
        return (ValueHolder) getReferenceParent(currentTxn);
    }

    /**
     * @return the transaction type for this comment
     */
    public TransactionType getTransactionType() {
        final Transaction currentTxn = Transaction.current();
        // Resolves the stored short ID through the transaction type model's indexed manager.
        return (TransactionType) SummaRoot.current().getTransactionTypeModel().getTransactionTypeIndexedIdentifiableManager().getIdentifiable(getTransactionTypeShortID(currentTxn));
    }

    /**
     *
     * @return the display currency for this comment
     */
    public DisplayCurrency getDisplayCurrency() {
        final Transaction currentTxn = Transaction.current();
        // Display currencies are looked up by byte ID through the currency facade rather than
        // through an indexed manager.
        return SummaRoot.current().getCurrencyFacade().getDisplayCurrencyByByteID(getDisplayCurrencyByteID(currentTxn));
    }

    /**
     *
     * @return the legal entity partner for this comment
     */
    public LegalEntityPartner getLegalEntityPartner() {
        final Transaction currentTxn = Transaction.current();
        // Resolves the stored partner short ID through the partner facade's indexed manager and
        // casts the result to LegalEntityPartner.
        return (LegalEntityPartner) SummaRoot.current().getLegalEntityPartnerFacade().getIndexedIdentifiableManager().getIdentifiable(getPartnerShortID(currentTxn));
    }

    /**
     *
     * @return the permissions required to create or modify a comment
     */
    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {

        // Every comment needs the same permission set: creating and modifying comments.
        return writeAccessPermissions;
    }

    /**
     *
     * @return a new instance of {@link MasterCommentKeyBuilder}, which fits, because this instance is a master comment
     */
    public CommentKeyBuilder createCommentKeyBuilder(DeletedDimensionStructureChangeHint hint) {

        // The key builder gets this comment and the deleted-dimension hint, so it can build a key
        // for a comment whose dimensions are being removed.
        return new MasterCommentKeyBuilder(this, hint);
    }

    /**
     * This set is built with Set.of, so it cannot be modified; it is shared by all instances.
     */
    private static Set<Permission> writeAccessPermissions = Set.of(
            SummaPermissions.AccountPermissions.CREATE_AND_MODIFY_COMMENT);

    //change manager field columns
    private static int consolidatableIndex = 0;
    /**
     * Column offsets within this class's own block of persisted fields. getField and setField add
     * 3 to skip the superclass columns, so consolidatable is stored at absolute index 3 and
     * getType at 17.
     */
    private static int valueHolderIndex = 1;
    private static int referenceParentIndex = 2;
    private static int valuationLevelIndex = 3;
    private static int partnerIndex = 4;
    private static int transactionTypeIndex = 5;
    private static int timeLevelIndex = 6;
    private static int displayCurrencyIndex = 7;
    private static int transactionCurrencyIndex = 8;
    private static int monthRangeIndex = 9;
    private static int commentedValueIndex = 10;
    private static int commentIndex = 11;
    private static int lastModifiedUserIndex = 12;
    private static int lastModifiedTimeIndex = 13;
    private static int getTypeIndex = 14;
    private static int reservedIndex = 15;

    /**
     * @return the consolidatable organisation element of this comment
     */
    @NotNull
    OrganisationElement getConsolidatable() {
        // Package-level convenience getter that uses the current transaction; the @NotNull holds
        // only if a consolidatable was set at creation or restore.
        final Transaction currentTxn = Transaction.current();
        return getConsolidatable(currentTxn);
    }

    /**
     * @return the valueHolder associated with this comment
     */
    @NotNull
    ValueHolder getValueHolder() {
        final Transaction currentTxn = Transaction.current();
        return getValueHolder(currentTxn);
    }


    /**
     * @param user the user which lastly has modified this comment
     */
    final void setLastModifiedUser(User user) {
        // Stores only the user's NameData, not a reference to the user object, so the stored name
        // does not follow later changes to the user.
        final Transaction currentTxn = Transaction.current();
        setLastModifiedUserName(user.getNameData(), currentTxn);
    }

    /**
     * @param timeInMillis is the last modified time stamp saved as long
     */
    final void setLastModifiedTime(long timeInMillis) {
        // The value is stored unchanged as epoch milliseconds; the caller must supply it in the
        // same form.
        final Transaction currentTxn = Transaction.current();
        setLastModifiedTime(timeInMillis, currentTxn);
    }

    @Override
    protected final void addToIndex() {
        // The superclass index entry is made first, then this comment is added to the
        // master-comment multi-key index. Subclasses can only change the second step through
        // doAddToIndex.
        super.addToIndex();
        doAddToIndex(SummaIndexManager.current());
    }

    protected void doAddToIndex(SummaIndexManager indexManager){
        // getOrAdd is used, so repeated index registration does not create duplicate entries.
        indexManager.getMasterCommentMultiKeyIndex().getOrAdd(this);
    }

    @Override
    protected final void removeFromIndex() {
        super.removeFromIndex();
        // Mirrors addToIndex: the superclass entry is removed first, then the entry in the
        // master-comment index.
        doRemoveFromIndex(SummaIndexManager.current());
    }

    protected void doRemoveFromIndex(SummaIndexManager indexManager) {
        indexManager.getMasterCommentMultiKeyIndex().remove(this);
    }

    /**
     * @return Type of the get operation by this comment to retrieve the commented value.
     */
    protected byte getGetType() {
        // Convenience form that reads the get type in the current transaction.
        final Transaction currentTxn = Transaction.current();
        return getGetType(currentTxn);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> listKillingHint) {

        // The change event is created before super.doKill, while getNameData can still read the
        // comment text; the name is passed as a hidden name parameter.
        ChangeEventService.get().create(this,this,
                1008,new HiddenNameParameter(getNameData()));

        super.doKill(listKillingHint);

        // Uses any DeletedDimensionStructureChangeHint found among the kill hints; if there is
        // none, an empty hint is passed so that the remove event always has one.
        scheduleRemoveEvent(
                listKillingHint.stream()
                        .filter(DeletedDimensionStructureChangeHint.class::isInstance)
                        .map(DeletedDimensionStructureChangeHint.class::cast)
                        .findAny()
                        .orElseGet(DeletedDimensionStructureChangeHint::new));
    }

    /**
     * Fills in the reasons for rejecting the kill of this comment; adds none by default.
     * @param rejectMessages the messages why killing must abort
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> rejectMessages) {
       //overwrite if needed
    }

    /**
     * Fills the given container with the data of this master comment.
     *
     * @param container to be filled with masterdata
     */
    protected void doGenerateContainer(CommentContainer container) {

        final Transaction currentTxn = Transaction.current();

        // The assertion only runs with assertions enabled. It prevents building a container while
        // a kill is in progress, when the dimensions may already be gone.
        assert !isKillingInProgress() : "Do not use this method when the comment is killed";

        final TimeLevel timeLevel = getTimeLevel();
        final ValuationLevel valuationLevel = getValuationLevel();
        final TransactionType txnType = getTransactionType();
        final DisplayCurrency displayCurrency = getDisplayCurrency();
        final TransactionCurrency transactionCurrency = getTransactionCurrency();
        final LegalEntityPartner legalEntityPartner = getLegalEntityPartner();

        // The persisted range is cast straight to MonthRange, so this works only when
        // PeriodFactory gives back a MonthRange for the stored string.
        final MonthRange monthRange = (MonthRange) PeriodFactory.createPeriod(getPersistentMonthRange(currentTxn));

        // The key parameters identify the commented cell by the OIDs of its resolved dimensions;
        // the byte and short IDs are first resolved to objects above.
        final AccountValueKey.ParameterHolder keyParams = new AccountValueKey.ParameterHolder();
        keyParams.setValueHolderOID(getValueHolder(currentTxn).getObjectID());
        keyParams.setConsolidatableOID(getConsolidatable(currentTxn).getObjectID());
        keyParams.setTimeLevelOID(timeLevel.getObjectID());
        keyParams.setValuationLevelOID(valuationLevel.getObjectID());
        keyParams.setTransactionCurrencyOID(transactionCurrency.getObjectID());
        keyParams.setDisplayCurrencyOID(displayCurrency.getObjectID());
        // Only the single stored transaction type is passed, wrapped in a one-element array.
        keyParams.setTransactionTypeOIDs(new long[]{ txnType.getObjectID()});
        keyParams.setLegalEntityPartnerValueProviderOID(legalEntityPartner.getObjectID());
        // The current value is recomputed from the live data on each call, so the container can
        // show it next to the commentedValue stored when the comment was written.
        final long currentValue = CommentManager.getCommentetViewValue(keyParams, getReferenceParent(currentTxn), monthRange, getGetType(currentTxn));

        // Bring model attributes into the container

        final TreeDataNode consolidatableNode = (TreeDataNode) getConsolidatable(currentTxn).createIdentifiableView();
        // The reference parent is optional; createValueHolderNode returns null for it instead of
        // failing.
        final TreeDataNode referenceParentNode = createValueHolderNode(getReferenceParent(currentTxn));

        container.setObjectID(getObjectID());
        container.setCurrentValue(currentValue);
        container.setConsolidatableTreeDataNode(consolidatableNode);
        container.setValueHolderTreeDataNode(createValueHolderNode(getValueHolder(currentTxn)));
        container.setReferenceParentTreeDataNode(referenceParentNode);
        container.setValuationLevelTreeDataNode(valuationLevel.createIdentifiableView());
        container.setLegalEntityPartnerValueProviderTreeDataNode(legalEntityPartner.createIdentifiableView());
        container.setTransactionTypeTreeDataNode(txnType.createIdentifiableView());
        // The time level uses its own tree node factory instead of createIdentifiableView, unlike
        // the other dimensions.
        container.setTimeLevelTreeDataNode(timeLevel.createTimeLevelTreeDataNode());
        container.setDisplayCurrencyTreeDataNode(displayCurrency.createIdentifiableView());
        container.setTransactionCurrencyTreeDataNode(transactionCurrency.createIdentifiableView());
        container.setMonthRange(monthRange);
        container.setCommentedValue(getCommentedValue(currentTxn));
        container.setComment(getComment(currentTxn));
        container.setLastModifiedUserName(getLastModifiedUserName(currentTxn));
        // The stored long is turned back through the legacy UTC conversion into a LocalDateTime
        // for the container.
        container.setLastModifiedTime(TimeUtil.legacyLongToUTC(getLastModifiedTime(currentTxn)).toLocalDateTime());
        container.setGetType(getGetType(currentTxn));
    }

    /**
     * Schedules a notification event for the created comment.
     */
    private void scheduleCreateEvent(){
        // The create notification is always scheduled, unlike the edit and remove events, which
        // are skipped for objects created in this transaction.
        final NotificationHandler notificationHandler = NotificationHandler.current();
        final CommentCreateEvent notificationEvent = new CommentCreateEvent(getNotificationKey(), this);
        notificationHandler.schedule(notificationEvent);
    }

    final void scheduleEditEvent(){

        DatabaseAccess dbAccess = DatabaseAccess.current();

        // For an object created in this transaction, the pending create notification already
        // carries the state, so no edit event is added.
        if (!dbAccess.isNewCreated(this)){
            final NotificationHandler notificationHandler = NotificationHandler.current();
            // The edit event carries this object's list index along with the notification key.
            final IdentifiableEditEvent notificationEvent = new IdentifiableEditEvent(getNotificationKey(), this,getListIndex());
            notificationHandler.schedule(notificationEvent);
        }
    }

    /**
     * Schedules a notification event for removing the comment.
     */
    private void scheduleRemoveEvent(DeletedDimensionStructureChangeHint listKillingHint){

        DatabaseAccess dbAccess = DatabaseAccess.current();
        //don't scheduleRemoveEvent for a newly created object
        if (!dbAccess.isNewCreated(this)){
            final NotificationHandler notificationHandler = NotificationHandler.current();
            // The remove event carries the hint, so receivers can tell which deleted dimensions,
            // if any, caused the removal.
            final CommentRemoveEvent notificationEvent = new CommentRemoveEvent(getNotificationKey(), this, listKillingHint);
            notificationHandler.schedule(notificationEvent);
        }
    }

    /**
     * Restores a master comment
     *
     * @param commentElement the xml of the master comment which should be restored
     */
    private void restoreFromXml(LNElement commentElement) {

        // Rebuilds all fields from XML attributes. Missing required objects throw runtime
        // exceptions, and legacy attribute forms are accepted for the value holder, user name and
        // currency.
        final Transaction currentTxn = Transaction.current();

        // The consolidatable is required; a missing or unresolvable OID raises a runtime
        // exception.
        setConsolidatable(XMLRestoreContext.getIdentifiableThrowRuntimeException(commentElement, "consolidatableOID"), currentTxn);
        // The value holder is first looked up by its OID in the restore context. If that fails,
        // the same numeric OID is retried through the legacy import object mapping.
        try {
            setValueHolder(XMLRestoreContext.<ValueHolder>getIdentifiable(commentElement, "valueHolderOID"), currentTxn);
        } catch (IdentifiableNotFoundException e) {
            // fall back to the legacy import object mapping
            setValueHolder(XMLRestoreContext.<ValueHolder>getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(commentElement, "valueHolderOID")), currentTxn);
        }

        // The reference parent may be absent, in which case null is stored.
        setReferenceParent(XMLRestoreContext.getIdentifiableOrNullThrowRuntimeException(commentElement, "referenceParent"), currentTxn);
        // Older XML holds the user name as a plain attribute parsed by the legacy German importer;
        // newer XML holds an encoded NameData under lastModifiedUserNameData, which
        // getLNXMLElement writes.
        if (XMLUtil.containsAttribute(commentElement, "lastModifiedUserName")) {
            setLastModifiedUserName(GermanStringToDataLegacy.getNameByImport(commentElement, "lastModifiedUserName"), currentTxn);
        } else {
            setLastModifiedUserName((NameData) Encodings.decodeFromXML(XMLUtil.getString(commentElement, "lastModifiedUserNameData")), currentTxn);
        }

        final ValuationLevel valuationLevel = XMLRestoreContext.getIdentifiableThrowRuntimeException(commentElement, "valuationLevelOID");
        final TransactionType transactionType = XMLRestoreContext.getIdentifiableThrowRuntimeException(commentElement, "transactionTypeOID");
        final DisplayCurrency displayCurrency;
        final TransactionCurrency transactionCurrency;
        // Legacy XML has a single currencyOID instead of separate display and transaction
        // currencies.
        if (XMLUtil.containsAttribute(commentElement, "currencyOID")) {
            final long legacyCurrencyOID = XMLUtil.getLong(commentElement,"currencyOID");
            // The legacy currency is mapped to a display currency, and the transaction currency is
            // set to the all-transaction-currencies placeholder. Without a legacy mapping the
            // restore fails with IllegalStateException.
            if (SummaRoot.current().getCurrencyFacade().isLegacyCurrencyOIDMappingAvailable()) {
                displayCurrency = XMLRestoreContext.getIdentifiableThrowRuntimeException( SummaRoot.current().getCurrencyFacade().legacyConvertCurrencyOIDToDisplayOID(legacyCurrencyOID));
                transactionCurrency = SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder();
            } else {
                throw new IllegalStateException("no legacy mapping available");
            }
        } else {
            // The current XML format, written by getLNXMLElement, has both currency attributes.
            displayCurrency = XMLRestoreContext.getIdentifiableThrowRuntimeException(commentElement, "displayCurrencyOID");
            transactionCurrency = XMLRestoreContext.getIdentifiableThrowRuntimeException(commentElement, "transactionCurrencyOID");
        }

        final TimeLevel timeLevel = XMLRestoreContext.getIdentifiableThrowRuntimeException(commentElement, "timeLevelOID");
        final LegalEntityPartner legalEntityPartner = XMLRestoreContext.getIdentifiableThrowRuntimeException(commentElement, "legalEntityPartnerOID");

        // All dimension objects are resolved first, and only their compact IDs are stored, the
        // same way the constructor does.
        setValuationLevelByteID(valuationLevel.getByteID(), currentTxn);
        setTransactionTypeShortID(transactionType.getShortID(), currentTxn);
        setTimeLevelByteID(timeLevel.getByteID(), currentTxn);
        setDisplayCurrencyByteID(displayCurrency.getByteID(), currentTxn);
        setTransactionCurrencyByteID(transactionCurrency.getByteID(), currentTxn);
        // The partner ID is cast to short to fit the short column.
        setPartnerShortID((short) legalEntityPartner.getShortID(), currentTxn);
        setPersistentMonthRange(XMLUtil.getString(commentElement, "monthRange"), currentTxn);
        setCommentedValue(XMLUtil.getLong(commentElement, "commentedValue"), currentTxn);
        setLastModifiedTime(XMLUtil.getLong(commentElement, "lastModifiedTime"), currentTxn);
        setGetType(XMLUtil.getByte(commentElement, "getType"), currentTxn);
        // The comment text is restored last, after all the attributes that name and context depend
        // on.
        setComment(XMLUtil.getString(commentElement, "comment"), currentTxn);
    }

    private TreeDataNode createValueHolderNode(final ValueHolder valueHolder) {
        // Returns null for a missing holder, which is needed for the optional reference parent.
        if (valueHolder == null) return null;
        return (TreeDataNode) valueHolder.createIdentifiableView();
    }


    /**
     * These three package-level getters resolve stored byte IDs: valuation and time levels through
     * their models' indexed managers, transaction currency through the currency facade.
     */
    ValuationLevel getValuationLevel(){
        final Transaction currentTxn = Transaction.current();
        return (ValuationLevel) SummaRoot.current().getValuationLevelModel().getIndexedIdentifiableManager().getIdentifiable(getValuationLevelByteID(currentTxn));
    }

    TimeLevel getTimeLevel(){
        final Transaction currentTxn = Transaction.current();
        return (TimeLevel) SummaRoot.current().getTimeLevelModel().getIndexedIdentifiableManager().getIdentifiable(getTimeLevelByteID(currentTxn));
    }

    TransactionCurrency getTransactionCurrency(){
        final Transaction currentTxn = Transaction.current();
        return SummaRoot.current().getCurrencyFacade().getTransactionCurrencyByByteID(getTransactionCurrencyByteID(currentTxn));
    }

    @Override
    public LNElement getLNXMLElement(String prefix, boolean includeName) {

        final Transaction currentTxn = Transaction.current();

        // Starts from the superclass element and adds one attribute per comment field, named to
        // match what restoreFromXml reads.
        final LNElement element = super.getLNXMLElement(prefix, includeName);

        element.setAttribute("consolidatableOID", XMLUtil.toString(getConsolidatable(currentTxn).getObjectID()));
        element.setAttribute("valueHolderOID", XMLUtil.toString(getValueHolder(currentTxn).getObjectID()));
        // The referenceParent attribute is only written when a reference parent exists;
        // restoreFromXml treats its absence as null.
        if(getReferenceParent(currentTxn)!=null) element.setAttribute("referenceParent", XMLUtil.toString(getReferenceParent(currentTxn).getObjectID()));
        // Dimensions are written as full object OIDs, not as the stored byte or short IDs, so
        // restore resolves them again by OID.
        element.setAttribute("legalEntityPartnerOID", XMLUtil.toString(getLegalEntityPartner().getObjectID()));
        element.setAttribute("valuationLevelOID", XMLUtil.toString(getValuationLevel().getObjectID()));
        element.setAttribute("transactionTypeOID", XMLUtil.toString(getTransactionType().getObjectID()));
        element.setAttribute("timeLevelOID", XMLUtil.toString(getTimeLevel().getObjectID()));
        element.setAttribute("displayCurrencyOID", XMLUtil.toString(getDisplayCurrency().getObjectID()));
        element.setAttribute("transactionCurrencyOID", XMLUtil.toString(getTransactionCurrency().getObjectID()));
        element.setAttribute("commentedValue", XMLUtil.toString(getCommentedValue(currentTxn)));
        element.setAttribute("monthRange", XMLUtil.toString(getPersistentMonthRange(currentTxn)));
        element.setAttribute("getType", XMLUtil.toString(getGetType(currentTxn)));
        element.setAttribute("comment", getComment(currentTxn));
        // The user name is written in encoded NameData form, so the restore uses the non-legacy
        // branch.
        element.setAttribute("lastModifiedUserNameData", Encodings.encodeToXML(getLastModifiedUserName(currentTxn)));
        element.setAttribute("lastModifiedTime", XMLUtil.toString(getLastModifiedTime(currentTxn)));

        return element;
    }

    //persistent field access by index, the first 3 indices belong to the super class

    @Override
    public Object _ln_getFieldValue(int index) {
        // Absolute indexes 0 to 2 belong to the superclass; this class's fields start at absolute
        // index 3, which is why the switch uses index - 3.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        // Case positions must match both the static column offsets above and _ln_getFieldName; for
        // example, absolute index 14 maps to case 11, the comment text.
        switch (index - 3) {
            case 0:
                return consolidable;
            case 1:
                return valueHolder;
            case 2:
                return referenceParent;
            case 3:
                return valuationLevelByteID;
            case 4:
                return partnerShortID;
            case 5:
                return transactionTypeShortID;
            case 6:
                return timeLevelByteID;
            case 7:
                return displayCurrencyByteID;
            case 8:
                return transactionCurrencyByteID;
            case 9:
                return persistentMonthRange;
            case 10:
                return commentedValue;
            case 11:
                return comment;
            case 12:
                return lastModifiedUserName;
            case 13:
                return lastModifiedTime;
            case 14:
                return getType;
            default:
                // Any absolute index above 17 ends here.
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Superclass columns are handed to the superclass unchanged.
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                consolidable = (OrganisationElement) value;
                return;
            case 1:
                valueHolder = (ValueHolder) value;
                return;
            case 2:
                referenceParent = (ReferencePosition) value;
                return;
            case 3:
                // Values arrive as boxed objects, so each case casts to the wrapper type of its
                // field: Byte for byte IDs, Short for short IDs, Long for longs.
                valuationLevelByteID = (Byte) value;
                return;
            case 4:
                partnerShortID = (Short) value;
                return;
            case 5:
                transactionTypeShortID = (Short) value;
                return;
            case 6:
                timeLevelByteID = (Byte) value;
                return;
            case 7:
                displayCurrencyByteID = (Byte) value;
                return;
            case 8:
                transactionCurrencyByteID = (Byte) value;
                return;
            case 9:
                persistentMonthRange = (String) value;
                return;
            case 10:
                commentedValue = (Long) value;
                return;
            case 11:
                comment = (String) value;
                return;
            case 12:
                lastModifiedUserName = (NameData) value;
                return;
            case 13:
                lastModifiedTime = (Long) value;
                return;
            case 14:
                getType = (Byte) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass columns plus this class's fifteen, at offsets 0 to 14.
        return 18;
    }

    @Override
    public String _ln_getFieldName(int index) {
        // Names follow the same index mapping as the getter and setter, so a column's name always
        // matches the field it accesses.
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "consolidable";
            case 1:
                return "valueHolder";
            case 2:
                return "referenceParent";
            case 3:
                return "valuationLevelByteID";
            case 4:
                return "partnerShortID";
            case 5:
                return "transactionTypeShortID";
            case 6:
                return "timeLevelByteID";
            case 7:
                return "displayCurrencyByteID";
            case 8:
                return "transactionCurrencyByteID";
            case 9:
                return "persistentMonthRange";
            case 10:
                return "commentedValue";
            case 11:
                return "comment";
            case 12:
                return "lastModifiedUserName";
            case 13:
                return "lastModifiedTime";
            case 14:
                return "getType";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        // None of this class's fields is swapped; indexes past the fifteen own columns throw.
        switch (index - 3) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    //ChangeManager access
    
    private Object getField(int offset,Transaction currentTxn) {
        // Reads go through the transaction's change manager, so uncommitted writes of the same
        // transaction are seen; the offset is shifted by the three superclass columns.
        return this._ln_getChangeManager(currentTxn).getFieldValue(this,offset+3,currentTxn);
    }
    private void setField(Object value, int offset,Transaction currentTxn) {
        this._ln_getChangeManager(currentTxn).setFieldValue(this,offset+3,value,currentTxn);
    }
    private Object readSwapField(int offset, Transaction currentTxn) {
        // Swap data is addressed after the superclass field count plus the offset, while getField
        // and setField use the fixed shift of 3.
        return currentTxn.readSwapData(this, offset+super._ln_getFieldCount());
    }
    private void writeSwapField(Object value, int offset, Transaction currentTxn) {
        currentTxn.writeSwapData(this,offset+super._ln_getFieldCount(),(Data)value);
    }

    /**
     * Each typed accessor pair below wraps getField or setField with one fixed column offset and a
     * cast to the field's type.
     */
    private OrganisationElement getConsolidatable(Transaction currentTxn) {
        return (OrganisationElement) getField(consolidatableIndex, currentTxn);
    }
    private void setConsolidatable(OrganisationElement value, Transaction currentTxn) {
        setField(value, consolidatableIndex, currentTxn);
    }
    private ValueHolder getValueHolder(Transaction currentTxn) {
        return (ValueHolder) getField(valueHolderIndex, currentTxn);
    }
    private void setValueHolder(ValueHolder value, Transaction currentTxn) {
        setField(value, valueHolderIndex, currentTxn);
    }
    private ReferencePosition getReferenceParent(Transaction currentTxn) {
        return (ReferencePosition) getField(referenceParentIndex, currentTxn);
    }
    private void setReferenceParent(ReferencePosition value, Transaction currentTxn) {
        setField(value, referenceParentIndex, currentTxn);
    }
    /**
     * Primitive getters unbox the stored wrapper, so the column must hold a value of the matching
     * wrapper type.
     */
    private byte getValuationLevelByteID(Transaction currentTxn) {
        return (Byte) getField(valuationLevelIndex, currentTxn);
    }
    private void setValuationLevelByteID(byte value, Transaction currentTxn) {
        setField(value, valuationLevelIndex, currentTxn);
    }
    private short getPartnerShortID(Transaction currentTxn) {
        return (Short) getField(partnerIndex, currentTxn);
    }
    private void setPartnerShortID(short value, Transaction currentTxn) {
        setField(value, partnerIndex, currentTxn);
    }
    private short getTransactionTypeShortID(Transaction currentTxn) {
        return (Short) getField(transactionTypeIndex, currentTxn);
    }
    private void setTransactionTypeShortID(short value, Transaction currentTxn) {
        setField(value, transactionTypeIndex, currentTxn);
    }
    private byte getTimeLevelByteID(Transaction currentTxn) {
        return (Byte) getField(timeLevelIndex, currentTxn);
    }
    private void setTimeLevelByteID(byte value, Transaction currentTxn) {
        setField(value, timeLevelIndex, currentTxn);
    }
    private byte getDisplayCurrencyByteID(Transaction currentTxn) {
        return (Byte) getField(displayCurrencyIndex, currentTxn);
    }
    private void setDisplayCurrencyByteID(byte value, Transaction currentTxn) {
        setField(value, displayCurrencyIndex, currentTxn);
    }
    private byte getTransactionCurrencyByteID(Transaction currentTxn) {
        return (Byte) getField(transactionCurrencyIndex, currentTxn);
    }
    private void setTransactionCurrencyByteID(byte value, Transaction currentTxn) {
        setField(value, transactionCurrencyIndex, currentTxn);
    }
    private String getPersistentMonthRange(Transaction currentTxn) {
        return (String) getField(monthRangeIndex, currentTxn);
    }
    private void setPersistentMonthRange(String value, Transaction currentTxn) {
        setField(value, monthRangeIndex, currentTxn);
    }
    /**
     * The commented value travels through the change manager boxed as Long and is unboxed here.
     */
    private long getCommentedValue(Transaction currentTxn) {
        return (Long) getField(commentedValueIndex, currentTxn);
    }
    private void setCommentedValue(long value, Transaction currentTxn) {
        setField(value, commentedValueIndex, currentTxn);
    }
    private String getComment(Transaction currentTxn) {
        return (String) getField(commentIndex, currentTxn);
    }
    private void setComment(String value, Transaction currentTxn) {
        setField(value, commentIndex, currentTxn);
    }
    private NameData getLastModifiedUserName(Transaction currentTxn) {
        return (NameData) getField(lastModifiedUserIndex, currentTxn);
    }
    private void setLastModifiedUserName(NameData value, Transaction currentTxn) {
        setField(value, lastModifiedUserIndex, currentTxn);
    }
    private long getLastModifiedTime(Transaction currentTxn) {
        return (Long) getField(lastModifiedTimeIndex, currentTxn);
    }
    private void setLastModifiedTime(long value, Transaction currentTxn) {
        setField(value, lastModifiedTimeIndex, currentTxn);
    }
    private byte getGetType(Transaction currentTxn) {
        return (Byte) getField(getTypeIndex, currentTxn);
    }
    private void setGetType(byte value, Transaction currentTxn) {
        setField(value, getTypeIndex, currentTxn);
    }
    //end ChangeManager access

}
