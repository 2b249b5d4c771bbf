package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.state.State;
import com.calnolio.sarah.database.model.state.StateModel;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.StateModelEvent;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.audittrail.NoAuditTrailException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;
import com.calnolio.summa.shared.container.state.CircleReferenceErrorReasonContainer;
import com.calnolio.summa.shared.container.state.ErrorReasonContainer;
import com.calnolio.summa.shared.container.state.NoAuditTrailErrorReasonContainer;
import com.calnolio.summa.shared.container.state.SummaStateFolderTreeDataNode;
import com.calnolio.summa.shared.container.state.TimeLevelStateTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.UTC;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Encapsulates the reasons why the JournalRecalculationFailed state might be
 * set.
 * The reason (e.g. circle reference or no audit trail) as well as the time level
 * of the journal in which the value listeners are located are remembered.
 */
public class JournalStateRecalculationFailed extends DefaultPersistentObject implements State {
    private PersistentMap<TimeLevel, ErrorReason> errorReasons;

    public JournalStateRecalculationFailed() {
        errorReasons = new PersistentHashMap<>();
    }

    @Override
    public StateFolderTreeDataNode createStateTreeDataNode(com.calnolio.permission.SecurityManager securityManager) {
        StateModel model = SummaRoot.current().getStateModel();
        StateType type = StateType.JournalRecalculationFailed;
        StateFolderTreeDataNode tdn = new SummaStateFolderTreeDataNode(model.getIndexOf(type),
                (NameData)model.getFolderName(type), type);

        for (Map.Entry<TimeLevel, ErrorReason> entry : errorReasons.entrySet()) {
            // Reasons for archived time levels stay in the map and are still exported; they are
            // only left out of the tree.
            if (!entry.getKey().isArchived()) {
                tdn.addChild(entry.getValue().createTreeDataNode(entry.getKey()));
            }
        }

        return tdn;
    }

    /**
     * notifies the JournalStateRecalculationFailed that the valueListener <code>be</code>
     * may be located in <this>. If so, then the valueListener is discarded.
     * @param be listener that may be located in the journal
     */
    void handleValueListenerKilled(ValueDependentBE be){
        // Keys are collected first and removed afterwards so that the map is not changed while its
        // entry set is being iterated. No state change notification is scheduled here, unlike the
        // other mutators.
        List<TimeLevel> toRemove = new ArrayList<>();
        for (Map.Entry<TimeLevel, ErrorReason> entry : errorReasons.entrySet()) {
            entry.getValue().valueListenerKilled(be);
            if (entry.getValue().isEmpty()) {
                toRemove.add(entry.getKey());
            }
        }
        for (TimeLevel timeLevel : toRemove) {
            errorReasons.remove(timeLevel);
        }
    }

    /**
     * Clear all (error) reasons (e.g. recalculation errors) in this state.
     */
    void clearErrorReasons() {
        errorReasons.clear();
        notifyStateChanged();
    }

    public void clearStateChange(TimeLevel timeLevel) {
        // Notifies even when no reason existed for the time level.
        errorReasons.remove(timeLevel);
        notifyStateChanged();
    }

    /**
     * Adds a {@link com.calnolio.summa.database.model.businessevent.listener.JournalStateRecalculationFailed.ErrorReasonCircleReference}
     * for each time level containing valueListeners that are part of the circle.
     * @param circleReferenceException container that holds the valueListeners that build a circle reference
     */
    void addCircleReferenceReasons(CircleReferenceException circleReferenceException) {
        Map<TimeLevel, Set<ValueDependentBE>> circleBEs = new HashMap<>();

        for (BusinessEventTreeDataNode tdn : circleReferenceException.getNodes()) {
            ValueDependentBE valueListener = IdentifiableManager.current().getIdentifiableThrowRuntimeException(tdn.getObjectID());
            // Groups the circle by journal time level so each level gets one reason holding only
            // its own listeners. For example, a circle A in level 1, B in level 2 back to A gives
            // {A} under level 1 and {B} under level 2.
            circleBEs.computeIfAbsent(valueListener.getJournal().getTimeLevel(), timeLevel -> new HashSet<>())
                    .add(valueListener);
        }

        for (Map.Entry<TimeLevel, Set<ValueDependentBE>> entry : circleBEs.entrySet()) {
            // The map keeps at most one reason per time level, so this replaces any earlier reason
            // for that level, including a no-audit-trail reason.
            errorReasons.put(entry.getKey(), new ErrorReasonCircleReference(entry.getValue()));
        }
        notifyStateChanged();
    }

    /**
     * Adds a {@link com.calnolio.summa.database.model.businessevent.listener.JournalStateRecalculationFailed.ErrorReasonNoAuditTrail}
     * for the valueListener referenced by <code>noAuditTrailException</code>
     * @param noAuditTrailException exception thrown during the evaluation of the valueListener
     */
    void addNoAuditTrailReason(NoAuditTrailException noAuditTrailException) {
        Transaction txn = Transaction.current();
        ErrorReasonNoAuditTrail reason = new ErrorReasonNoAuditTrail(noAuditTrailException);
        TimeLevel timeLevel = reason.getBusinessEvent(txn).getJournal().getTimeLevel();
        // Replaces whatever reason was recorded for this time level before.
        errorReasons.put(timeLevel, reason);
        notifyStateChanged();
    }

    public LNElement getLNXMLElement(String string) {
        LNElement element = new LNElement(string);
        for (Map.Entry<TimeLevel, ErrorReason> entry : errorReasons.entrySet()) {
            element.addChild(entry.getValue().toXMLElement("Reason", entry.getKey()));
        }
        return element;
    }

    public void initByXMLElement(LNElement element) {
        // The reasons refer to time levels and business events only by OID, so resolving them is
        // left to the finalizer rather than done here.
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new ImportFinalizer(element));
    }

    private void notifyStateChanged() {
        NotificationHandler.current().schedule(new StateModelEvent(StateType.JournalRecalculationFailed));
    }

    /**
     * Used for the import. Has to be called in a finalizer
     */
    private static class ImportFinalizer implements XMLImportFinalizer.Finalizer {
        private final LNElement element;

        private ImportFinalizer(LNElement element) {
            this.element = element;
        }

        @Override
        public void execute() {
            Transaction txn = Transaction.current();
            JournalStateRecalculationFailed state =
                    (JournalStateRecalculationFailed)SummaRoot.current().getStateModel()
                            .getState(StateType.JournalRecalculationFailed);
            for (LNElement child : element.getChildren("Reason")) {
                long timeLevelOID = XMLUtil.getLong(child, "timeLevelOID");
                TimeLevel timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelOID);
                // Writes into the state held by the state model, not into the instance
                // initByXMLElement was called on. No state change notification is scheduled for
                // imported reasons, and a later Reason element for the same time level replaces an
                // earlier one.
                state.errorReasons.put(timeLevel, ErrorReason.fromXMLElement(child));
            }
        }
    }

    /**
     * Encapsulates one reason why the "recalculationFailed" state might be set
     * (different types are specified, e.g. {@link ErrorReasonCircleReference})
     * In addition in which time level this reason occurred is saved.
     * {@link JournalStateRecalculationFailed} saves all reasons in a hashMap together
     * with the time level, in which the reason occured in.
     */
    @Persistent
    public static abstract class ErrorReason extends DefaultPersistentObject {

        /**
         * records, when the invalid state occurred
         */
        private long timeStamp;

        ErrorReason() {
            // Epoch milliseconds; createTreeDataNode converts it back with
            // TimeUtil.legacyLongToUTC.
            this.timeStamp = UTC.now().toEpochMillis();
        }

        /**
         * Restores the original timestamp from XML instead of using the import time.
         */
        public ErrorReason(LNElement xmlElement) {
            this.timeStamp = XMLUtil.getLong(xmlElement, "timestamp");
        }

        /**
         * calls the constructor for the subclass specified in the xmlElement
         */
        private static ErrorReason fromXMLElement(LNElement xmlElement) {
            String classname = XMLUtil.getString(xmlElement, "classname");
            Object[] args = new Object[]{xmlElement};
            // The class name comes from toXMLElement, which writes getClass().getName(). Each
            // subclass therefore needs a public constructor taking an LNElement, and renaming a
            // subclass breaks import unless XMLClassNameConverter maps the old name.
            return (ErrorReason)ReflectionUtil.newInstanceForClassName(XMLClassNameConverter.convertIfConvertable(classname), args);
        }

        /**
         * returns an object container containing the error, times, stateTreeDataNode is
         * updated with this.
         * @param timeStamp time stamp of the error
         * @return container, containing the error reason
         */
        protected abstract ErrorReasonContainer createErrorReasonContainer(long timeStamp);

        /**
         * notifies the reason that a value listener was killed. The every valueListener is
         * reason and (potentionally) cause of the invalid state => the reason has to
         * discard that valueListener.
         * @param valueListener the valueListener that was killed.
         */
        protected abstract void valueListenerKilled(ValueDependentBE valueListener);

        /**
         * true, if the reason is empty, i.e. every cause (e.g. valueListener)
         * is already removed.
         * @return true, if <this> has to be removed from the hashMap.
         */
        protected abstract boolean isEmpty();

        protected abstract void fillXMLElement(LNElement xmlElement);

        private IdentifiableStateTreeDataNode createTreeDataNode(TimeLevel timeLevel) {
            TimeLevelStateTreeDataNode tdn = new TimeLevelStateTreeDataNode(timeLevel.createIdentifiableView(),
                    StateType.JournalRecalculationFailed);
            tdn.setUserObject("defaultUserObject", createErrorReasonContainer(timeStamp));
            return tdn;
        }

        private LNElement toXMLElement(String string, TimeLevel timeLevel) {
            LNElement element = new LNElement(string);
            fillXMLElement(element);
            // Set after fillXMLElement, so a subclass cannot overwrite the classname, timestamp or
            // timeLevelOID attributes that import relies on.
            element.setAttribute("classname", XMLUtil.toString(getClass().getName()));
            element.setAttribute("timestamp", XMLUtil.toString(timeStamp));
            element.setAttribute("timeLevelOID", XMLUtil.toString(timeLevel.getObjectID()));
            return element;
        }
    }

    /**
     * Circle reference is the {@link ErrorReason} and {@link #circleBEs} are the causes for the
     * invalid state of the journal.
     */
    public static class ErrorReasonCircleReference extends ErrorReason {

        /**
         * every valueListener that points to a different valueLIstener caused by a circle reference
         */
        private PersistentSet<ValueDependentBE> circleBEs;


        /**
         * Copies into a persistent set; later changes to the passed set do not affect this reason.
         */
        private ErrorReasonCircleReference(Set<ValueDependentBE> circleBEs) {
            super();
            this.circleBEs = new PersistentHashSet<>();
            this.circleBEs.addAll(circleBEs);
        }

        public ErrorReasonCircleReference(LNElement xmlElement) {
            super(xmlElement);
            this.circleBEs = new PersistentHashSet<>();
            readCircleElements(xmlElement);
        }

        @Override
        protected ErrorReasonContainer createErrorReasonContainer(long timeStamp) {
            Set circleIDs = new HashSet<>();
            for (ValueDependentBE dependentBE : circleBEs) {
                circleIDs.add(dependentBE.createIdentifiableView());
            }
            return new CircleReferenceErrorReasonContainer(TimeUtil.legacyLongToUTC(timeStamp), circleIDs);
        }

        @Override
        protected void valueListenerKilled(ValueDependentBE valueListener) {
            circleBEs.remove(valueListener);
        }

        @Override
        protected boolean isEmpty() {
            return circleBEs.isEmpty();
        }

        @Override
        protected void fillXMLElement(LNElement xmlElement) {
            // save a list of beOids
            for (ValueDependentBE be : circleBEs) {
                LNElement childElement = new LNElement("CircleElement");
                childElement.setAttribute("businessEventOID", XMLUtil.toString(be.getObjectID()));
                xmlElement.addChild(childElement);
            }
        }

        private void readCircleElements(LNElement xmlElement) {
            // this value is necessary, because ErrorReasonCircleReference is added to several timeLevels,
            // so only the valueListeners of this time level are kept
            long timeLevelOID = XMLUtil.getLong(xmlElement, "timeLevelOID");

            for(LNElement childElement : xmlElement.getChildren("CircleElement")){
                long beOID = XMLUtil.getLong(childElement, "businessEventOID");
                ValueDependentBE be = IdentifiableManager.current().getIdentifiableThrowRuntimeException(beOID);
                if (be.getJournal().getTimeLevel().getObjectID() != timeLevelOID) {
                    continue;
                }
                this.circleBEs.add(be);
            }
        }
    }

    /**
     * No audit trail is the {@link ErrorReason} and {@link #businessEvent} is the cause
     * for the invalid state
     */
    public static class ErrorReasonNoAuditTrail extends ErrorReason {

        /**
         * valueListener containing a property, on which there are no audit entries
         */
        private BusinessEvent businessEvent;

        public ErrorReasonNoAuditTrail(LNElement xmlElement) {
            super(xmlElement);
            readBusinessEvent(xmlElement);
        }

        /**
         * The implicit super() call stamps this reason with the current time.
         */
        private ErrorReasonNoAuditTrail(NoAuditTrailException ntEx) {
            Transaction txn = Transaction.current();
            setBusinessEvent(IdentifiableManager.current().getIdentifiableThrowRuntimeException(ntEx.getIdentifiableView().getObjectID()), txn);
        }

        @Override
        protected ErrorReasonContainer createErrorReasonContainer(long timeStamp) {
            Transaction txn = Transaction.current();
            return new NoAuditTrailErrorReasonContainer(TimeUtil.legacyLongToUTC(timeStamp), getBusinessEvent(txn).createIdentifiableView());
        }

        @Override
        protected void valueListenerKilled(ValueDependentBE valueListener) {
            Transaction txn;
            txn = Transaction.current();
            if (getBusinessEvent(txn).getObjectID() == valueListener.getObjectID()) {
                setBusinessEvent(null, txn);
            }
        }

        @Override
        protected boolean isEmpty() {
            Transaction txn = Transaction.current();
            return getBusinessEvent(txn) == null;
        }

        @Override
        protected void fillXMLElement(LNElement xmlElement) {
            Transaction txn;
            txn = Transaction.current();
            if (getBusinessEvent(txn) != null) {
                // When the listener has been killed the attribute is omitted, so such an element
                // carries only the inherited attributes.
                xmlElement.setAttribute("businessEventOID", XMLUtil.toString(getBusinessEvent(txn).getObjectID()));
            }
        }

        private void readBusinessEvent(LNElement xmlElement) {
            Transaction txn = Transaction.current();
            long oid = XMLUtil.getLong(xmlElement, "businessEventOID");
            setBusinessEvent(IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid), txn);
        }

        // businessEvent is persistent field 1, after the inherited timeStamp
        private BusinessEvent getBusinessEvent(Transaction txn) {
            // The business event is never stored through the declared field directly; it is read
            // and written through the change manager with the current transaction, so renumbering
            // or inserting persistent fields breaks this index. After a killed listener it holds
            // null.
            return (BusinessEvent)_ln_getChangeManager(txn).getFieldValue(this, 1, txn);
        }

        private void setBusinessEvent(BusinessEvent businessEvent, Transaction txn) {
            _ln_getChangeManager(txn).setFieldValue(this, 1, businessEvent, txn);
        }

    }
}
