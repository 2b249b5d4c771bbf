/*
 * Persistent report context config that holds the TimeLevel objects a change event report is
 * restricted to, plus a back reference to its ChangeEventReportConfig. The list comes from a
 * ReportContextContainer, a direct list or an XML element. The first two paths fill it and notify
 * the parent through fireListenerModified; the XML path only hands the parsed OIDs to the global
 * XMLImportFinalizer. getContainer and getLNXMLElement export the list again, as identifiable
 * views or as TimeLevel children carrying timelevelOID. register subscribes the listed levels,
 * subjectKilled drops a killed one, and the _ln_ methods expose both fields by index to the
 * persistence layer.
 */
package com.calnolio.summa.database.model.report.changeevent;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.shared.changeevent.ReportContextContainer;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Top-level class for all supported report context configs based on TimeLevelModel.
 *
 *
 **/
public abstract class AbstractTimeLevelContextConfig extends DefaultPersistentObject implements ChangeEventReportConfig.InternalReportContextConfig, DefaultObjectGraphMember {

    /**
     * referenced ChangeEventReportConfig
     */
    private ChangeEventReportConfig reportConfig;

    /**
     * TimeLevel list
     */
    private PersistentList<TimeLevel> timeLevelList;

    /**
     * Creates the config from the time levels of the given report context container.
     */
    public AbstractTimeLevelContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
        // The list must exist before entries are added below or through setFirstList.
        timeLevelList = new PersistentArrayList<TimeLevel>();
        this.reportConfig = reportConfig;
        // The views are cleaned first. Each remaining object ID is resolved through
        // IdentifiableManager and cast to TimeLevel, so an object of another type fails with
        // ClassCastException.
        List<IdentifiableView> views = ChangeEventReportConfig.cleanIdentifiableViewList(container.getFirstList());
        for (IdentifiableView view : views) {
            timeLevelList.add((TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID()));
        }
        // The parent is notified once, after all levels have been added.
        reportConfig.fireListenerModified();
    }

    /**
     * Creates the config with the given time levels.
     */
    AbstractTimeLevelContextConfig(List<TimeLevel> timeLevels, ChangeEventReportConfig reportConfig) {
        timeLevelList = new PersistentArrayList<TimeLevel>();
        this.reportConfig = reportConfig;
        // Goes through setFirstList, so the given levels are cleaned and the parent notified just
        // as for later edits. Only the entries are copied; the caller's list object is not kept.
        setFirstList(timeLevels);
    }

    /**
     * Creates the config from the given xml element.
     */
    public AbstractTimeLevelContextConfig(ReportNode nodeFinalizer, LNElement xmlElement, ChangeEventReportConfig reportConfig) {
        timeLevelList = new PersistentArrayList<TimeLevel>();
        this.reportConfig = reportConfig;
        // Leaves the list empty here; only the OIDs are parsed and passed on to the import
        // finalizer.
        initByXMLElement(nodeFinalizer, xmlElement);
    }

    @Override
    public ReportContextContainer getContainer() {
        // Builds a fresh container from new views on each call, so edits to the returned lists do
        // not reach timeLevelList.
        List<IdentifiableView> timeLevels = new ArrayList<>();
        for (TimeLevel level : timeLevelList) {
            timeLevels.add(level.createIdentifiableView());
        }
        return new ReportContextContainer(getType(), timeLevels);
    }

    @Override
    public final void setFirstList(List firstList) {
        // Replaces the whole list in four steps: clear, copy, clean through
        // ChangeEventReportConfig, then notify the parent. The raw List parameter means element
        // types are not checked at this point.
        timeLevelList.clear();
        timeLevelList.addAll(firstList);
        ChangeEventReportConfig.cleanIdentifiableList(timeLevelList);
        reportConfig.fireListenerModified();
    }

    @Override
    public void setSecondList(List secondList) {
        // not needed
    }

    @Override
    public void getLNXMLElement(LNElement xmlElement) {
        // Writes the type plus one TimeLevel child per level holding its object ID.
        // initByXMLElement reads back the same element and attribute names, so both must change
        // together.
        xmlElement.setAttribute("reportContextContainerType", XMLUtil.toString(getType()));
        for (TimeLevel level : timeLevelList) {
            LNElement timeLevelType = new LNElement("TimeLevel");
            timeLevelType.setAttribute("timelevelOID", XMLUtil.toString(level.getObjectID()));
            xmlElement.addChild(timeLevelType);
        }
    }

    @Override
    public final void initByXMLElement(ReportNode nodeFinalizer, LNElement xmlElement) {
        List<LNElement> timeLevels = xmlElement.getChildren("TimeLevel");
        long[] oids = new long[timeLevels.size()];
        // Long.parseLong throws NumberFormatException for a timelevelOID value that is not a valid
        // long, which ends parsing of this config.
        for (int j = 0; j < timeLevels.size(); j++) {
            oids[j] = Long.parseLong(timeLevels.get(j).getValue("timelevelOID"));
        }
        // The finalizer gets the node's object ID, the level OIDs and an empty second array, which
        // matches setSecondList doing nothing here.
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new ChangeEventReportConfig.MyFinalizer(nodeFinalizer.getObjectID(), oids, new long[0]));
    }

    @Override
    public void subjectKilled(PersistentListenerSubject subject) {
        // Removes the killed level; no parent notification is fired on this path.
        timeLevelList.remove(subject);
    }

    @Override
    public void register(ListenerRegistrationHelper listenerRegistrationHelper) {
        // Registers the levels currently in the list; levels added later are not registered by
        // this call.
        listenerRegistrationHelper.registerAll(timeLevelList);
    }

    /**
     * Gets a reference to the list of context elements that refer to {@link TimeLevel}s.
     */
    protected PersistentList<TimeLevel> getTimeLevelList() {
        // Returns the live persistent list, so subclass edits skip the cleaning and the parent
        // notification done in setFirstList.
        return this.timeLevelList;
    }

    /**
     * Gets a reference to the parent report configuration.
     */
    protected ChangeEventReportConfig getReportConfig() {
        return this.reportConfig;
    }

    /**
     * These values match the switch cases below: index 0 is reportConfig and index 1 is
     * timeLevelList.
     */
    private static int REPORT_CONFIG_INDEX = 0;
    private static int TIME_LEVEL_LIST_INDEX = REPORT_CONFIG_INDEX+1;
    private static int SPARE_INDEX = TIME_LEVEL_LIST_INDEX+1;

    public Object _ln_getFieldValue(int fieldIndex) {
        try {
            // The get, set, name and swap accessors must all use the same index order; any other
            // index throws IllegalStateException.
            switch (fieldIndex) {
                case 0:
                    return this.reportConfig;
                case 1:
                    return this.timeLevelList;
            }
        } catch (IllegalStateException ise) {
            throw wrapIllegalState(ise);
        }
        throw new IllegalStateException("wrong index: "+fieldIndex);
    }

    public void _ln_setFieldValue(int fieldIndex, Object fieldValue) {
        try {
            switch (fieldIndex) {
                case 0:
                    this.reportConfig = (ChangeEventReportConfig)fieldValue;
                    return;
                case 1:
                    this.timeLevelList = (PersistentList<TimeLevel>)fieldValue;
                    return;
            }
        } catch (IllegalStateException ise) {
            throw wrapIllegalState(ise);
        }
        throw new IllegalStateException("wrong index: "+fieldIndex);
    }

    @Override
    public int _ln_getFieldCount() {
        // Counts only the two fields declared in this class.
        return 2;
    }
    
    public String _ln_getFieldName(int fieldIndex) {
        try {
            switch (fieldIndex) {
                case 0:
                    return "reportConfig";
                case 1:
                    return "timeLevelList";
            }
        } catch (IllegalStateException ise) {
            throw wrapIllegalState(ise);
        }
        throw new IllegalStateException("wrong index: "+fieldIndex);
    }

    /**
     * Neither field is stored as swap data.
     */
    public boolean _ln_isSwappedField(int fieldIndex) {
        try {
            switch (fieldIndex) {
                case 0:
                    return false;
                case 1:
                    return false;
            }
        } catch (IllegalStateException ise) {
            throw wrapIllegalState(ise);
        }
        throw new IllegalStateException("wrong index: "+fieldIndex);
    }

    private Object readFieldValue(int fieldIndex, Transaction currentTransaction) {
        return _ln_getChangeManager(currentTransaction).getFieldValue(this, fieldIndex, currentTransaction);
    }

    private void writeFieldValue(Object value, int fieldIndex, Transaction currentTransaction) {
        _ln_getChangeManager(currentTransaction).setFieldValue(this, fieldIndex, value, currentTransaction);
    }

    private Object readSwapValue(int swapIndex, Transaction currentTransaction) {
        // Swap slots are numbered after the superclass's fields, hence the offset by
        // super._ln_getFieldCount().
        return currentTransaction.readSwapData(this, swapIndex+super._ln_getFieldCount());
    }

    private void writeSwapValue(Object obj, int swapIndex, Transaction currentTransaction) {
        currentTransaction.writeSwapData(this, swapIndex+super._ln_getFieldCount(), (Data)obj);
    }

    /**
     * Only passes the element on to DefaultPersistentObject and sets neither field here.
     */
    public AbstractTimeLevelContextConfig(LogConstructorElement constructorElement) {
        super(constructorElement);
    }

    public AbstractTimeLevelContextConfig(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    /**
     * Returns the exception unchanged, so each catch block rethrows the original.
     */
    private static IllegalStateException wrapIllegalState(IllegalStateException ise) {
        return ise;
    }

}
