/*
 * Models an employee position as a persistent tree node that keeps an ordered list of form entry
 * categories and keeps a class-wide index and client notifications in step with that list. The
 * list is filled by the constructors, by XML import, by node copying and by panel data sent from
 * the client. It is written back out by getPanelData and fillXMLElement2. The node listens to each
 * category it holds, so subjectKilled can drop a category when it is killed. The persistence layer
 * reaches the single own field through the _ln_ methods, which place it at absolute index 11,
 * after the superclass's eleven fields.
 */
package com.calnolio.adam.database.model.employee;

import com.calnolio.adam.database.model.employee.generators.GenericEditEvent;
import com.calnolio.adam.database.model.employee.generators.GenericInsertEvent;
import com.calnolio.adam.database.model.employee.generators.GenericRemoveEvent;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"rawtypes"})
public class EmployeePosition extends TaskableNode implements PersistentListenerSubject, PersistentListener, ElementUser, DefaultObjectGraphMember {

    // Shared key passed to every insert, edit and remove event that this class schedules for the
    // employee position index.
    public static NotificationKey EMPLOYEE_POSITION_CLASS_KEY = new ClassNotificationKey(EmployeePosition.class.getName());

    // Client section classes for this node, wrapped by getDPSectionJavaClassNames.
    private static String[] dpSectionClassNames = new String[] {
        "com.calnolio.adam.client.sections.employee.EmployeePositionDPSection"
    };

    // Ordered and may hold duplicates; the persistence layer reads and writes it at absolute field
    // index 11.
    private PersistentList<EmployeeFormEntryCategory> formEntryClasses;

    //indices:
    private static int formEntryClassesIndex = 0;

    private static int swapDataIndex = 1;

    public EmployeePosition() {
        super();
        formEntryClasses = new PersistentArrayList();
        // The symbol comes from the node meta info registered for EMPLOYEE_POSITION, not from the
        // instance.
        setSymbol(NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_POSITION).getSymbol());
    }

    public EmployeePosition(LNElement xmlSource) {
        super(xmlSource);
        formEntryClasses = new PersistentArrayList();
        // The child elements are read now, but their OIDs are resolved only when the global import
        // finalizer runs this callback.
        final List formEntryClassElements = xmlSource.getChildren("formEntryClass");
        XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableFinalizer<EmployeePosition>(this) {
            protected void run(EmployeePosition _this) {
                // The finalizer adds through readFieldValue in the current transaction, with local
                // index 0 plus 11 giving field 11, instead of touching the field directly.
                Transaction txn = Transaction.current();
                for (LNElement element : (List<LNElement>) formEntryClassElements) {
                    // Each formEntryClass element must carry a formEntryClassOID attribute that
                    // resolves to a category.
                    EmployeeFormEntryCategory employeeFormEntryCategory = (EmployeeFormEntryCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "formEntryClassOID");
                    ((PersistentList<EmployeeFormEntryCategory>) _this.readFieldValue(formEntryClassesIndex, txn)).add(employeeFormEntryCategory);
                }

            }
        });
    }

    // Copies only the category references into a new list; unlike the no-arg constructor it does
    // not set the symbol.
    public EmployeePosition(EmployeePosition c) {
        formEntryClasses = new PersistentArrayList();
        formEntryClasses.addAll(c.getFormEntryClasses());
    }

    public NodeID getNodeID() {
        return NodeIDs.EMPLOYEE_POSITION;
    }

    public List<EmployeeFormEntryCategory> getFormEntryClasses() {
        // Read-only view; the list changes only through setPanelData, configureNode, subjectKilled
        // and the import finalizer.
        return Collections.unmodifiableList(formEntryClasses);
    }

    @SuppressWarnings({"unchecked"})
    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> map = super.getPanelData();
        // Stored under the same key that setPanelData reads back, converted into identifiable
        // views for the client.
        map.put("formEntryCategories", SarahServerUtil.convertToIdentifiableViewArrayList(formEntryClasses));
        map.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_POSITION).getTypeName());
        map.put("oid", getObjectID());
        return map;
    }


    public void setPanelData(Map<String, Object> map) {
        super.setPanelData(map);
        // The map entry is expected to be a list of category objects.
        List<EmployeeFormEntryCategory> newFormEntryClasses = (List<EmployeeFormEntryCategory>) map.get("formEntryCategories");
        // The list is replaced wholesale, by clear and then addAll, and change events fire only
        // when the content actually differs, so an unchanged submit produces no notification.
        if (!Util.equals(formEntryClasses, newFormEntryClasses)) {
            formEntryClasses.clear();
            formEntryClasses.addAll(newFormEntryClasses);
            IdentifiableDependencyManager.current().firePropertyChange(this, DefaultPropertyChangeEvent.createEditEvent(this, "employeePositionEdit"));
            fireListenerModified();
        }
    }

    public void scheduleModelEditEvent() {
        super.scheduleModelEditEvent();
        // No edit event is scheduled for a node that is new in this access or one that is being
        // killed.
        if (DatabaseAccess.current().isNewCreated(this)) {
            return;
        }
        if (isKillingInProgress()) {
            return;
        }
        NotificationHandler.current().schedule(new GenericEditEvent(EMPLOYEE_POSITION_CLASS_KEY, SummaIndexManager.current().getEmployeePositionClassIndex(), this));
    }

    public void register(ListenerRegistrationHelper helper) {
        // Registering on every held category is what makes subjectKilled be called when one of
        // them is killed.
        helper.registerAll(formEntryClasses);
    }

    public void subjectKilled(PersistentListenerSubject killedSubject) {
        if (!(killedSubject instanceof EmployeeFormEntryCategory)) {
            return;
        }
        // remove drops only the first occurrence and returns true only if the category was
        // present. The property change fires only then, but the edit event is scheduled in every
        // case.
        boolean changed = formEntryClasses.remove(killedSubject);
        if (changed) {
            IdentifiableDependencyManager.current().firePropertyChange(this, DefaultPropertyChangeEvent.createEditEvent(this, "employeePositionEdit"));
        }
        scheduleModelEditEvent();
    }

    @NotNull
    public NameData getType() {
        return (NameData) NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_POSITION).getTypeName();
    }

    public List<NameData> getPathToParent() {
        return getStringPathToRoot(this);
    }

    public Set<? extends UsageOwner> getUsedObjects() {
        // Collecting into a HashSet collapses duplicate categories into one entry.
        return new HashSet(formEntryClasses);
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    protected void addToIndex() {
        super.addToIndex();
        // The node is placed in the index before the insert event is scheduled. removeFromIndex
        // instead schedules the remove event before removing the node from the index.
        SummaIndexManager.current().getEmployeePositionClassIndex().getOrAdd(this);
        NotificationHandler.current().schedule(new GenericInsertEvent(EMPLOYEE_POSITION_CLASS_KEY, SummaIndexManager.current().getEmployeePositionClassIndex(), this));
    }

    protected void removeFromIndex() {
        super.removeFromIndex();
        NotificationHandler.current().schedule(new GenericRemoveEvent(EMPLOYEE_POSITION_CLASS_KEY, SummaIndexManager.current().getEmployeePositionClassIndex(), this));
        SummaIndexManager.current().getEmployeePositionClassIndex().remove(this);
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Employee positions accept no child node types.
        return AddableChildrenConfig.empty();
    }

    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node) {
        EmployeePosition otherPosition = (EmployeePosition) node;
        // Overwrites the target's categories with this node's references, so the copy shares the
        // same category objects.
        otherPosition.formEntryClasses.clear();
        otherPosition.formEntryClasses.addAll(formEntryClasses);
    }

    protected void fillXMLElement2(LNElement e) {
        for (EmployeeFormEntryCategory category : formEntryClasses) {
            LNElement categoryElement = new LNElement("formEntryClass");
            // Writes the element and attribute names that the XML constructor reads back on
            // import.
            categoryElement.setAttribute("formEntryClassOID", XMLUtil.toString(category.getObjectID()));
            e.addChild(categoryElement);
        }
    }

    protected HierarchyElement newInstance(CopyContext copyContext) {
        return new EmployeePosition(this);
    }

    //ln-generated part

    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 10 belong to the superclass. For example, index 11 gives 11 - 11 = 0 and so
        // returns formEntryClasses, while index 12 throws.
        if (index < 11) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 11) {
            case 0:
                return formEntryClasses;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }

    }

    public void _ln_setFieldValue(int index, Object value) {
        if (index < 11) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 11) {
            case 0:
                formEntryClasses = (PersistentList) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }

    }

    public int _ln_getFieldCount() {
        // Eleven inherited fields plus the one own field.
        return 12;
    }

    public String _ln_getFieldName(int index) {
        if (index < 11) {
            return super._ln_getFieldName(index);
        }
        switch (index - 11) {
            case 0:
                return "formEntryClasses";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }

    }

    public boolean _ln_isSwappedField(int index) {
        if (index < 11) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 11) {
            case 0:
                // formEntryClasses is stored as a normal field rather than as swap data.
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }

    }

    private Object readFieldValue(int index, Transaction txn) {
        // Adds 11 to map a local index to an absolute one; local index 0 becomes field 11.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 11, txn);
    }

    private void writeFieldValue(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 11, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        // Swap slots are offset by the superclass's field count rather than by a fixed 11.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    // for db use only
    public EmployeePosition(LogConstructorElement element) {
        // Unlike the other constructors, this one creates no category list.
        super(element);
    }

    // for db use only
    public EmployeePosition(InstanceConstructorElement element) {
        super(element);
    }
}
