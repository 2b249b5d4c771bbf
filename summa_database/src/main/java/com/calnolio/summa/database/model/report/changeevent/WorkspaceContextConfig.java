/*
 * Persistent report context config that holds the WorkspaceElement objects a change event report
 * is limited to, plus a back reference to its ChangeEventReportConfig. Subclasses decide through
 * isValid which workspaces they accept. Building from a ReportContextContainer filters each
 * workspace through addIfValid, while the list constructor and setFirstList copy entries without
 * that check. getContextOIDs, getContainer and getLNXMLElement export the list as OIDs, views or
 * Workspace XML children. initByXMLElement only hands the parsed OIDs to the global
 * XMLImportFinalizer. The _ln_ methods map index 0 to workspaceList and index 1 to reportConfig,
 * the reverse of the time level config.
 */
package com.calnolio.summa.database.model.report.changeevent;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.shared.changeevent.ReportContextContainer;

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
 * Top-level class for all supported report context configs based on workspaces.
 *
 **/
public abstract class WorkspaceContextConfig extends DefaultPersistentObject implements ChangeEventReportConfig.InternalReportContextConfig, DefaultObjectGraphMember {

    /**
     * referenced ChangeEventReportConfig
     */
    private ChangeEventReportConfig reportConfig;

    /**
     * Workspace list
     */
    private PersistentList<WorkspaceElement> workspaceList;

    /**
     * Creates the config from the valid workspaces of the given report context container.
     */
    WorkspaceContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
        // The list and reportConfig must both be set before addIfValid runs, since it reads the
        // list and notifies the parent.
        workspaceList = new PersistentArrayList<WorkspaceElement>();
        this.reportConfig = reportConfig;
        List<IdentifiableView> views = ChangeEventReportConfig.cleanIdentifiableViewList(container.getFirstList());
        for (IdentifiableView view : views) {
            // Each cleaned view is resolved by object ID and cast to WorkspaceElement. Duplicates
            // and workspaces rejected by isValid are skipped, and the parent is notified once for
            // each workspace actually added.
            addIfValid((WorkspaceElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID()));
        }
    }


    /**
     * Creates a new workspace report context config with the given xml element.
     */
    WorkspaceContextConfig(ReportNode nodeFinalizer, LNElement xmlElement, ChangeEventReportConfig reportConfig) {
        workspaceList = new PersistentArrayList<WorkspaceElement>();
        this.reportConfig = reportConfig;
        // Leaves the list empty; the parsed OIDs are passed on to the import finalizer.
        initByXMLElement(nodeFinalizer, xmlElement);
    }

    /**
     * Creates a new workspace report context config with the defined workspace list.
     */
    WorkspaceContextConfig(List<WorkspaceElement> workspaceList, ChangeEventReportConfig reportConfig) {
        this.workspaceList = new PersistentArrayList<WorkspaceElement>();
        this.reportConfig = reportConfig;
        // Uses setFirstList, so entries are cleaned and the parent notified, but isValid is not
        // asked about any of them.
        setFirstList(workspaceList);
    }

    @Override
    public long[] getContextOIDs() {
        // One OID per workspace in list order, and an empty list gives an empty array. For
        // example, workspaces with IDs 4 and 8 give {4, 8}.
        long[] oids = new long[workspaceList.size()];
        for (int i = 0; i < workspaceList.size(); i++) {
            oids[i] = workspaceList.get(i).getObjectID();
        }
        return oids;
    }

    @Override
    public ReportContextContainer getContainer() {
        // A fresh container is built from new views on each call, so edits to it do not reach
        // workspaceList.
        List<IdentifiableView> workspaces = new ArrayList<>();
        for (WorkspaceElement element : workspaceList) {
            workspaces.add(element.createIdentifiableView());
        }
        return new ReportContextContainer(getType(), workspaces);
    }

    @Override
    public final void setFirstList(List firstList) {
        // Replaces the list wholesale: clear, copy, clean, notify. Apart from what
        // cleanIdentifiableList does, no isValid or duplicate check is applied here, unlike
        // addIfValid.
        workspaceList.clear();
        workspaceList.addAll(firstList);
        ChangeEventReportConfig.cleanIdentifiableList(workspaceList);
        reportConfig.fireListenerModified();
    }

    @Override
    public void setSecondList(List secondList) {
        // not needed
    }

    @Override
    public void getLNXMLElement(LNElement xmlElement) {
        // Writes the type plus one Workspace child per element holding its object ID.
        // initByXMLElement reads the same names back, so both must change together.
        xmlElement.setAttribute("reportContextContainerType", XMLUtil.toString(getType()));
        for (WorkspaceElement element : workspaceList) {
            LNElement workspaceType = new LNElement("Workspace");
            workspaceType.setAttribute("workspaceOID", XMLUtil.toString(element.getObjectID()));
            xmlElement.addChild(workspaceType);
        }
    }

    @Override
    public final void initByXMLElement(ReportNode nodeFinalizer, LNElement xmlElement) {
        List<LNElement> workspaces = xmlElement.getChildren("Workspace");
        long[] oids = new long[workspaces.size()];
        // Long.parseLong throws NumberFormatException for a workspaceOID value that is not a valid
        // long.
        for (int j = 0; j < workspaces.size(); j++) {
            oids[j] = Long.parseLong(workspaces.get(j).getValue("workspaceOID"));
        }
        // The finalizer gets the node's object ID, the workspace OIDs and an empty second array,
        // since no second list is used.
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new ChangeEventReportConfig.MyFinalizer(nodeFinalizer.getObjectID(), oids, new long[0]));
    }

    @Override
    public final void subjectKilled(PersistentListenerSubject subject) {
        // Removes the killed workspace without notifying the parent.
        workspaceList.remove(subject);
    }

    @Override
    public final void register(ListenerRegistrationHelper listenerRegistrationHelper) {
        // Registers the workspaces currently in the list with the helper.
        listenerRegistrationHelper.registerAll(workspaceList);
    }

    /**
     * Gets {@code true} if the given workspace element is a valid workspace for this config.
     * An accepted workspace element is added to the context config's workspace list.
     */
    public abstract boolean isValid(WorkspaceElement element);

    /**
     * Gets a reference to the parent report configuration.
     */
    protected ChangeEventReportConfig getReportConfig() {
        return this.reportConfig;
    }

    /**
     * Returns copy of the workspace list.
     */
    protected List<WorkspaceElement> getWorkspaceList() {
        // Returns a copy, so callers cannot change the persistent list through it, unlike
        // getTimeLevelList in the time level config.
        return new ArrayList<WorkspaceElement>(this.workspaceList);
    }

    private void addIfValid(WorkspaceElement workspace) {
        // The duplicate check comes first, so isValid is only asked about workspaces not already
        // in the list.
        if (this.workspaceList.contains(workspace)) {
            return;
        }
        if (!isValid(workspace)) {
            return;
        }
        this.workspaceList.add(workspace);
        // The parent is notified once per workspace that is actually added.
        this.reportConfig.fireListenerModified();
    }


    /**
     * These values match the switch cases below: index 0 is workspaceList and index 1 is
     * reportConfig.
     */
    private static int WORKSPACE_LIST_INDEX = 0;
    private static int REPORT_CONFIG_INDEX = WORKSPACE_LIST_INDEX+1;
    private static int SPARE_INDEX = REPORT_CONFIG_INDEX+1;

    public Object _ln_getFieldValue(int fieldIndex) {
        try {
            // All four _ln_ accessors share this index order; any other index throws
            // IllegalStateException.
            switch (fieldIndex) {
                case 0:
                    return this.workspaceList;
                case 1:
                    return this.reportConfig;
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
                    this.workspaceList = (PersistentList<WorkspaceElement>)fieldValue;
                    return;
                case 1:
                    this.reportConfig = (ChangeEventReportConfig)fieldValue;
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
                    return "workspaceList";
                case 1:
                    return "reportConfig";
            }
        } catch (IllegalStateException ise) {
            throw wrapIllegalState(ise);
        }
        throw new IllegalStateException("wrong index: "+fieldIndex);
    }

    /**
     * Neither field is kept as swap data.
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
        // Swap slots follow the superclass's fields, hence the offset by
        // super._ln_getFieldCount().
        return currentTransaction.readSwapData(this, swapIndex+super._ln_getFieldCount());
    }

    private void writeSwapValue(Object obj, int swapIndex, Transaction currentTransaction) {
        currentTransaction.writeSwapData(this, swapIndex+super._ln_getFieldCount(), (Data)obj);
    }

    /**
     * Only passes the element on to DefaultPersistentObject; neither field is set here.
     */
    public WorkspaceContextConfig(LogConstructorElement constructorElement) {
        super(constructorElement);
    }

    public WorkspaceContextConfig(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    /**
     * Returns the exception unchanged, so each catch block rethrows the original.
     */
    private static IllegalStateException wrapIllegalState(IllegalStateException ise) {
        return ise;
    }

}
