/*
 * Stores the settings of a change-event report as transactional persistent fields: a search
 * category, an optional day range, a user selection and a workspace context. It turns them into
 * the search inputs the report builder reads. Most fields are read and written through readField
 * and writeField, which go through the current Transaction's change manager at slot index plus
 * one; userList is a persistent list held directly. Settings arrive through the constructors,
 * doSetPanelData or readFromXML, and leave through fillPanelData, getLNXMLElement and getters such
 * as getCategories, getDateInterval, getUserOIDs and getContextOIDs. The context is one of two
 * InternalReportContextConfig classes chosen by a type byte of 1 or 2, and register and
 * subjectKilled forward to it. MyFinalizer fills a context config's two lists from stored OIDs
 * once an XML import runs it.
 */
package com.calnolio.summa.database.model.report.changeevent;

import com.calnolio.changeevent.database.model.ChangeEventSearchConfigSimpleTableReportCreator;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.model.changeevent.report.ChangeEventReportBuilder;
import com.calnolio.sarah.database.model.task.TaskProjectModel;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.database.report.AbstractReportConfig;
import com.calnolio.sarah.database.report.ReportConfig;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.shared.changeevent.ReportContextContainer;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodePermissionContainer;
import com.calnolio.user.database.model.LNConsultantUserLegacy;
import com.calnolio.user.database.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.jetbrains.annotations.NotNull;

public class ChangeEventReportConfig extends AbstractReportConfig implements PersistentListener, ChangeEventSearchConfigSimpleTableReportCreator.ChangeEventSearchConfig, DefaultObjectGraphMember {

    /**
     * Java-side copies of the persistent slots. Only _ln_setFieldValue assigns them and only
     * _ln_getFieldValue returns them. Other code reads them through readField in the current
     * transaction, except userList, which the constructors assign and the methods use directly.
     */
    private byte searchCategory;
    /**
     * Shared by all instances; getDpsections returns this same array and
     * getDPSectionJavaClassNames passes it to DPSectionJavaClassNameInfo.create.
     */
    private static String[] dpSectionClassNames = new String[] {
            "com.calnolio.sarah.client.report.ChangeEventReportDPSection"
    };
    private Date startDay;
    private Date endDay;
    private boolean allUser;
    private PersistentList<User> userList;
    private InternalReportContextConfig contextConfig;
    /**
     * Logical indices. readField and writeField add one, so searchCategory sits in slot 1 and
     * contextConfig in slot 6, matching the superInt - 1 cases of the _ln_ methods. reservedIndex
     * maps to no field.
     */
    private static int searchCategoryIndex = 0;
    private static int startDayIndex = 1;
    private static int endDayIndex = 2;
    private static int allUserIndex = 3;
    private static int userListIndex = 4;
    private static int contextConfigIndex = 5;
    private static int reservedIndex = 6;

    /**
     * Defaults: both days NIL (an unbounded range), all users on, no selected users, category 1,
     * and a folder-structure context (type 1) whose container holds an empty list.
     */
    public ChangeEventReportConfig(ReportNode node){
        super(node);
        Transaction transaction = Transaction.current();
        writeField(Date.NIL, startDayIndex, transaction);
        writeField(Date.NIL, endDayIndex, transaction);
        writeField(true, allUserIndex, transaction);
        userList = new PersistentArrayList<>();
        writeField((byte) 1, searchCategoryIndex, transaction);
        writeField(new FolderStructureContextConfig(new ReportContextContainer((byte) 1, new FastList<>()), this), contextConfigIndex, transaction);
    }

    /**
     * readFromXML writes every field again, including contextConfig, which it may set to null. So
     * the date and allUser defaults here only matter until that call.
     */
    public ChangeEventReportConfig(LNElement element, ReportNode reportNode) {
        super(reportNode);
        Transaction transaction = Transaction.current();
        writeField(Date.NIL, startDayIndex, transaction);
        writeField(Date.NIL, endDayIndex, transaction);
        writeField(true, allUserIndex, transaction);
        userList = new PersistentArrayList<>();
        readFromXML(element);
    }

    /**
     * Used by createCopy. The given context is stored as its getCopy() result so two report
     * configs never hold one instance, and a null context stays null. Dates, allUser and users
     * keep their defaults until the caller writes them.
     */
    protected ChangeEventReportConfig(ReportNode node, byte searchCategory, InternalReportContextConfig contextConfig) {
        super(node);
        Transaction transaction = Transaction.current();
        writeField(Date.NIL, startDayIndex, transaction);
        writeField(Date.NIL, endDayIndex, transaction);
        writeField(true, allUserIndex, transaction);
        userList = new PersistentArrayList<>();
        writeField(searchCategory, searchCategoryIndex, transaction);
        writeField(contextConfig == null ? null : contextConfig.getCopy(), contextConfigIndex, transaction);
    }

    public NodePermissionContainer getNodePermissionContainer() {
        return new NodePermissionContainer(false, false, false, NodePermissionContainer.NeededFinancialAreaReadAccess.NONE);
    }

    public DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(true, dpSectionClassNames);
    }

    public int getReportMetaInfoID() {
        return ReportMetaInfo.ChangeEventReport.getID();
    }

    /**
     * Category and context pass through the protected constructor, while dates and allUser are
     * copied slot by slot afterwards. setUserList clears ret's new, empty list and adds this
     * config's users, so both configs reference the same User objects in separate lists.
     */
    public ReportConfig createCopy(ReportNode reportNode) {
        Transaction transaction = Transaction.current();
        ChangeEventReportConfig ret = new ChangeEventReportConfig(reportNode, (Byte) readField(searchCategoryIndex, transaction),
                (InternalReportContextConfig) readField(contextConfigIndex, transaction));
        ret.writeField((Date) readField(startDayIndex, transaction), startDayIndex, transaction);
        ret.writeField((Date) readField(endDayIndex, transaction), endDayIndex, transaction);
        ret.writeField(((Boolean) readField(allUserIndex, transaction)).booleanValue(), allUserIndex, transaction);
        ret.setUserList(userList);
        return ret;
    }

    /**
     * reportExecutor is not passed on; the builder gets only the node OID and this config.
     */
    public ReportBuilder createReportBuilder(ReportExecutor reportExecutor) {
        return new ChangeEventReportBuilder(getNodeOID(), this);
    }

    @Override
    public void register(@NotNull ListenerRegistrationHelper helper) {
        Transaction transaction = Transaction.current();
        if (readField(contextConfigIndex, transaction) != null) {
            ((InternalReportContextConfig) readField(contextConfigIndex, transaction)).register(helper);
        }
        helper.registerAll(userList);
    }

    /**
     * The context drops the killed subject first; a killed User is then removed from userList, and
     * a User not in the list leaves it unchanged.
     */
    public void subjectKilled(@NotNull PersistentListenerSubject subject) {
        Transaction transaction = Transaction.current();
        if (readField(contextConfigIndex, transaction) != null) {
            ((InternalReportContextConfig) readField(contextConfigIndex, transaction)).subjectKilled(subject);
        }
        if (subject instanceof User ) {
            userList.remove(subject);
        }
    }

    /**
     * Keys must match those doSetPanelData reads. fullTime is true only when both days are NIL.
     * startTime and endTime never carry NIL: a NIL day becomes the first or last day of the
     * current month, so on 17 March a NIL start shows 1 March and a NIL end shows 31 March.
     */
    public void fillPanelData(Map panelData) {
        Transaction transaction = Transaction.current();
        panelData.put("searchCategory", ((Byte) readField(searchCategoryIndex, transaction)).byteValue());
        panelData.put("allUser", ((Boolean) readField(allUserIndex, transaction)).booleanValue());
        panelData.put("fullTime", isDateRangeUnbounded());
        panelData.put("startTime", getStartDayOrMonthStart());
        panelData.put("endTime", getEndDayOrMonthEnd());
        panelData.put("userList", getUserOIDs());
        panelData.put("contextContainer", readField(contextConfigIndex, transaction) == null ? null : ((InternalReportContextConfig) readField(contextConfigIndex, transaction)).getContainer());

    }

    /**
     * Needs every key fillPanelData writes: a missing searchCategory, fullTime or allUser throws
     * NullPointerException on unboxing, and a missing userList fails in the loop. When fullTime is
     * true, the panel's startTime and endTime are discarded. Each userList entry must be a Long
     * OID that resolves, or getIdentifiableThrowRuntimeException throws.
     */
    public void doSetPanelData(Map panelData) {
        Transaction transaction = Transaction.current();
        writeField(((Byte) panelData.get("searchCategory")).byteValue(), searchCategoryIndex, transaction);
        setDateRange((Boolean) panelData.get("fullTime"), (Date) panelData.get("startTime"), (Date) panelData.get("endTime"));
        writeField(((Boolean) panelData.get("allUser")).booleanValue(), allUserIndex, transaction);
        List<User> users = new ArrayList<>();
        for (Object oid : (List) panelData.get("userList")) {
            users.add((User) IdentifiableManager.current().getIdentifiableThrowRuntimeException((Long) oid));
        }
        setUserList(users);
        // Replaces the old context with a fresh config built from the container's type; a null
        // container clears the context.
        setContextContainer((ReportContextContainer) panelData.get("contextContainer"));
    }

    @Override
    public long[] getContextOIDs() {
        Transaction transaction = Transaction.current();
        if (readField(contextConfigIndex, transaction) == null){
            // impossible oid
            return new long[]{-5678};
        }
        return ((InternalReportContextConfig) readField(contextConfigIndex, transaction)).getContextOIDs();
    }

    /**
     * Maps the stored byte through convertCategories, so a stored category outside 1 to 6 makes
     * this throw.
     */
    public short[] getCategories() {
        Transaction transaction = Transaction.current();
        return convertCategories((Byte) readField(searchCategoryIndex, transaction));
    }

    @Override
    @NotNull
    public DateInterval getDateInterval() {
        Transaction transaction = Transaction.current();
        if (((Date) readField(startDayIndex, transaction)).isNIL() || ((Date) readField(endDayIndex, transaction)).isNIL()) {
            return DateInterval.NIL;
        }
        return DateInterval.valueOf((Date) readField(startDayIndex, transaction), (Date) readField(endDayIndex, transaction));
    }

    @Override
    public List<Long> getUserOIDs() {
        List<Long> ret = new FastList<>();
        for (User u : userList){
            ret.add(u.getObjectID());
        }
        return ret;
    }

    /**
     * Returns the shared static array itself, so a change to it affects every instance.
     */
    protected static String[] getDpsections() {
        return dpSectionClassNames;
    }

    /**
     * The protected getters read their slot in the current transaction with no fallback, so a NIL
     * day or a null context comes back as stored.
     */
    protected byte getSearchCategory() {
        Transaction transaction = Transaction.current();
        return (Byte) readField(searchCategoryIndex, transaction);
    }

    protected Date getStartDay() {
        Transaction transaction = Transaction.current();
        return (Date) readField(startDayIndex, transaction);
    }

    protected Date getEndDay() {
        Transaction transaction = Transaction.current();
        return (Date) readField(endDayIndex, transaction);
    }

    protected boolean getAllUser() {
        Transaction transaction = Transaction.current();
        return (Boolean) readField(allUserIndex, transaction);
    }

    /**
     * Returns the live persistent list, so edits made through it skip the null and OID filtering
     * that setUserList applies.
     */
    protected PersistentList<User> getUserList() {
        return userList;
    }

    protected InternalReportContextConfig getContextConfig() {
        Transaction transaction = Transaction.current();
        return (InternalReportContextConfig) readField(contextConfigIndex, transaction);
    }

    /**
     * The setters write straight to their slot without checks. setContextConfig stores the given
     * instance without getCopy, unlike the protected constructor. A NIL day passed to setStartDay
     * or setEndDay makes getDateInterval return NIL.
     */
    protected void setSearchCategory(byte searchCategory) {
        Transaction transaction = Transaction.current();
        writeField(searchCategory, searchCategoryIndex, transaction);
    }

    protected void setStartDay(Date startDay) {
        Transaction transaction = Transaction.current();
        writeField(startDay, startDayIndex, transaction);
    }

    protected void setEndDay(Date endDay) {
        Transaction transaction = Transaction.current();
        writeField(endDay, endDayIndex, transaction);
    }

    protected void setAllUser(boolean allUser) {
        Transaction transaction = Transaction.current();
        writeField(allUser, allUserIndex, transaction);
    }

    protected void setContextConfig(InternalReportContextConfig contextConfig) {
        Transaction transaction = Transaction.current();
        writeField(contextConfig, contextConfigIndex, transaction);
    }

    /**
     * create a default context config for the given type
     * @param type type of context config
     * @param container report context container
     * @return a context config for the given type
     */
    protected InternalReportContextConfig createContextConfig(byte type, ReportContextContainer container) {
        // Type 1 builds a folder-structure context and type 2 a task-project context, the same
        // bytes their getType methods return; any other type throws.
        switch (type) {
            case 1:
                return new FolderStructureContextConfig(container, this);
            case 2:
                return new TaskProjectContextConfig(container, this);
            default:
                throw new IllegalArgumentException("snh: unknown type: " + type);
        }
    }

    /**
     * create a context config for the given type from xml data
     * @param type type of context config
     * @param node node which contains the context config data
     * @param contextNode xml data which describes the context config
     * @return a context config for the given type and xml data
     */
    protected InternalReportContextConfig createContextConfig(byte type, ReportNode node, LNElement contextNode) {
        // Same type mapping. Here the chosen config reads its own data from contextNode, which
        // readFromXML passes as the whole report element.
        switch (type) {
            case 1:
                return new FolderStructureContextConfig(node, contextNode, this);
            case 2:
                return new TaskProjectContextConfig(node, contextNode, this);
            default:
                throw new IllegalArgumentException("snh: unknown type: " + type);
        }
    }

    /**
     * Categories 1 and 2 both map to {1}, and 3 to 6 map to two or three codes each. Any byte
     * outside 1 to 6 throws IllegalArgumentException.
     */
    protected short[] convertCategories(byte category) {
        short[] categories;
        switch (category) {
            case 1:
                categories = new short[]{1};
                break;
            case 2:
                categories = new short[]{1};
                break;
            case 3:
                categories = new short[]{12, 3, 8};
                break;
            case 4:
                categories = new short[]{13, 9};
                break;
            case 5:
                categories = new short[]{14, 10};
                break;
            case 6:
                categories = new short[]{15, 11};
                break;
            default:
                throw new IllegalArgumentException("snh: unknown searchCategory '"+category + "'");
        }
        // The result is always ascending, e.g. category 3 yields {3, 8, 12} and category 4 yields
        // {9, 13}.
        Arrays.sort(categories);
        return categories;
    }

    /**
     * The list is cleared before copying, so the argument must not be userList itself or the
     * result is empty. Null entries and entries with an OID below 1 are removed after the copy,
     * and fireListenerModified runs once the list is final.
     */
    protected final void setUserList(List<User> list){
        userList.clear();
        userList.addAll(list);
        cleanIdentifiableList(userList);
        fireListenerModified();
    }

    /**
     * Filters in place, e.g. OIDs [5, 0, null, 7] leave [5, 7].
     */
    protected static <T extends Identifiable> void cleanIdentifiableList(List<T> list) {
        list.removeIf(identifiable -> identifiable == null || identifiable.getObjectID() < 1);
    }

    /**
     * Applies the same filter to views and returns the same list instance, so the call can be
     * chained.
     */
    protected static <T extends IdentifiableView> List<T> cleanIdentifiableViewList(List<T> list) {
        list.removeIf(view -> view == null || view.getObjectID() < 1);
        return list;
    }


    /**
     * Falls back to the current month's last day, so the panel always gets a concrete end date.
     */
    private Date getEndDayOrMonthEnd() {
        Transaction transaction = Transaction.current();
        if (((Date) readField(endDayIndex, transaction)).isNIL()) {
            return monthEndDate();
        }
        return (Date) readField(endDayIndex, transaction);
    }

    /**
     * Falls back to the current month's first day, so the panel always gets a concrete start date.
     */
    private Date getStartDayOrMonthStart() {
        Transaction transaction = Transaction.current();
        if (((Date) readField(startDayIndex, transaction)).isNIL()) {
            return monthStartDate();
        }
        return (Date) readField(startDayIndex, transaction);
    }

    /**
     * True only when both days are NIL; a single NIL day counts as bounded here.
     */
    private boolean isDateRangeUnbounded() {
        Transaction transaction = Transaction.current();
        return ((Date) readField(startDayIndex, transaction)).isNIL() && ((Date) readField(endDayIndex, transaction)).isNIL();
    }

    /**
     * isFullTime is unboxed, so null throws NullPointerException. When it is true, the given dates
     * are ignored and both days become NIL; when false, both dates are stored as given, NIL
     * included.
     */
    private void setDateRange(Boolean isFullTime, Date startDate, Date endDate) {
        Transaction transaction = Transaction.current();
        if(isFullTime){
            writeField(Date.NIL, startDayIndex, transaction);
            writeField(Date.NIL, endDayIndex, transaction);
        }else{
            writeField(startDate, startDayIndex, transaction);
            writeField(endDate, endDayIndex, transaction);
        }
    }

    private void setContextContainer(ReportContextContainer contextContainer) {
        Transaction transaction = Transaction.current();
        writeField((contextContainer==null)?null:createContextConfig(contextContainer.getType(), contextContainer), contextConfigIndex, transaction);
    }

    /**
     * Only the day of month changes to 1 and the current time of day is kept; the Date is then
     * derived from that instant through TimeUtil.legacyLongToUTC.
     */
    private static Date monthStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return TimeUtil.legacyLongToUTC(calendar.getTimeInMillis()).toLocalDateTime().getDate();
    }

    /**
     * getActualMaximum gives the current month's real length, e.g. 28 for February in a non-leap
     * year, 29 in a leap year and 30 for April.
     */
    private static Date monthEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return TimeUtil.legacyLongToUTC(calendar.getTimeInMillis()).toLocalDateTime().getDate();
    }

    /**
     * Writes every field, so none of the constructor's defaults survive.
     */
    private void readFromXML(LNElement xmlElement) {
        Transaction transaction = Transaction.current();
        writeField(XMLUtil.getByte(xmlElement, "searchCategory"), searchCategoryIndex, transaction);
        if(((Byte) readField(searchCategoryIndex, transaction)) == 66){
            writeField((byte) 67, searchCategoryIndex, transaction);//legacy category 66 is stored as 67
        }
        // The integer startDay attribute wins when present. getLNXMLElement only writes the
        // encoded startDate, so the integer branch only serves input written in that form.
        if (XMLUtil.containsAttribute(xmlElement, "startDay")) {
            writeField(LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getInteger(xmlElement, "startDay")), startDayIndex, transaction);
        } else {
            writeField((Date) Encodings.decodeFromXML(XMLUtil.getString(xmlElement, "startDate")), startDayIndex, transaction);
        }
        // Same precedence for the end day: the integer endDay attribute first, otherwise the
        // encoded endDate.
        if (XMLUtil.containsAttribute(xmlElement, "endDay")) {
            writeField(LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getInteger(xmlElement, "endDay")), endDayIndex, transaction);
        } else {
            writeField((Date) Encodings.decodeFromXML(XMLUtil.getString(xmlElement, "endDate")), endDayIndex, transaction);
        }
        // allUser defaults to true when the attribute is absent.
        writeField(XMLUtil.getBoolean(xmlElement, "allUser", true), allUserIndex, transaction);
        List<User> nodes = new ArrayList<>();
        // The Users child is required, since getChildren is called on it without a null check;
        // getLNXMLElement always writes it, even when no users are selected.
        LNElement uList = xmlElement.getChild("Users");
        for (LNElement na : (List<LNElement>) (List) uList.getChildren()){
            // Entries that LNConsultantUserLegacy reports as consultant users are skipped without
            // being resolved. Every other entry must resolve through XMLRestoreContext, or the
            // import fails with a runtime exception.
            if ( LNConsultantUserLegacy.isLNConsultantUser(na, "oid")) {
                continue;
            }
            nodes.add((User) XMLRestoreContext.getIdentifiableThrowRuntimeException(na, "oid"));
        }
        setUserList(nodes);
        // Without reportContextContainerType the config has no context, and getContextOIDs then
        // returns its placeholder OID.
        if (XMLUtil.containsAttribute(xmlElement, "reportContextContainerType")){
            writeField(createContextConfig(XMLUtil.getByte(xmlElement, "reportContextContainerType"), getNode(), xmlElement), contextConfigIndex, transaction);
        } else {
            writeField(null, contextConfigIndex, transaction);
        }
    }

    /**
     * Writes the dates only in the encoded startDate/endDate form, NIL included, plus one User
     * child per list entry carrying its OID. The context adds its data onto this same element
     * rather than onto a child, matching readFromXML, which hands the whole element to
     * createContextConfig.
     */
    public LNElement getLNXMLElement(String xmlTagName) {
        Transaction transaction = Transaction.current();
        LNElement ze = new LNElement(xmlTagName, true);
        ze.setAttribute("searchCategory", XMLUtil.toString(((Byte) readField(searchCategoryIndex, transaction)).byteValue()));
        ze.setAttribute("startDate", Encodings.encodeToXML((Data) readField(startDayIndex, transaction)));
        ze.setAttribute("endDate", Encodings.encodeToXML((Data) readField(endDayIndex, transaction)));
        ze.setAttribute("allUser", XMLUtil.toString(((Boolean) readField(allUserIndex, transaction)).booleanValue()));
        LNElement ue = new LNElement("Users");
        ze.addChild(ue);
        for(User u : userList){
            LNElement qe = new LNElement("User");
            qe.setAttribute("oid", ""+u.getObjectID());
            ue.addChild(qe);
        }
        if (readField(contextConfigIndex, transaction) != null) {
            ((InternalReportContextConfig) readField(contextConfigIndex, transaction)).getLNXMLElement(ze);
        }
        return ze;
    }

    // PERSISTENT CODE
    @Override
    public Object _ln_getFieldValue(int superInt) {
        try{
            if(superInt < 1){
                return super._ln_getFieldValue(superInt);
            }
            switch(superInt - 1){
                case 0:
                    return searchCategory;
                case 1:
                    return startDay;
                case 2:
                    return endDay;
                case 3:
                    return allUser;
                case 4:
                    return userList;
                case 5:
                    return contextConfig;
            }
            throw new IllegalStateException("wrong index: " + superInt);
        }catch(IllegalArgumentException e){
            throw e;
        }
    }
    @Override
    public void _ln_setFieldValue(int superInt, Object value) {
        try{
            if(superInt < 1){
                super._ln_setFieldValue(superInt,value);
                return;
            }
            switch(superInt - 1){
                case 0:
                    searchCategory = (Byte) value;
                    return;
                case 1:
                    startDay = (Date) value;
                    return;
                case 2:
                    endDay = (Date) value;
                    return;
                case 3:
                    allUser = (Boolean) value;
                    return;
                case 4:
                    userList = (PersistentList<User>) value;
                    return;
                case 5:
                    contextConfig = (InternalReportContextConfig) value;
                    return;
            }
            throw new IllegalStateException("wrong index: " + superInt);
        }catch(IllegalArgumentException e){
            throw e;
        }
    }
    @Override
    public int _ln_getFieldCount() {
        return 7;
    }
    @Override
    public String _ln_getFieldName(int superInt) {
        try{
            if(superInt < 1){
                return super._ln_getFieldName(superInt);
            }
            switch(superInt - 1){
                case 0:
                    return "searchCategory";
                case 1:
                    return "startDay";
                case 2:
                    return "endDay";
                case 3:
                    return "allUser";
                case 4:
                    return "userList";
                case 5:
                    return "contextConfig";
            }
            throw new IllegalStateException("wrong index: " + superInt);
        }catch(IllegalArgumentException e){
            throw e;
        }
    }
    @Override
    public boolean _ln_isSwappedField(int superInt) {
        try{
            if(superInt < 1){
                return super._ln_isSwappedField(superInt);
            }
            switch(superInt - 1){
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                case 4:
                    return false;
                case 5:
                    return false;
            }
            throw new IllegalStateException("wrong index: " + superInt);
        }catch(IllegalArgumentException e){
            throw e;
        }
    }

    /**
     * Adding one lines the logical index up with the superInt - 1 switch in _ln_getFieldValue. The
     * read goes through the change manager of txn, so it sees that transaction's value.
     */
    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 1, txn);
    }

    /**
     * Writes through the change manager of txn at the same offset slot that readField uses.
     */
    private void writeField(Object obj, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 1, obj, txn);
    }

    /**
     * Offsets by the superclass field count, not by one as readField does.
     */
    private Object readSwapData(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapData(Object obj, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) obj);
    }

    /**
     * Only hands the element to the superclass and writes none of the defaults the other
     * constructors write.
     */
    public ChangeEventReportConfig(LogConstructorElement cCE){
        super(cCE);
    }

    public ChangeEventReportConfig(InstanceConstructorElement icE){
        super(icE);
    }

    @Persistent
    protected interface InternalReportContextConfig<T, E> {
        ReportContextContainer getContainer();
        byte getType();
        long[] getContextOIDs();
        InternalReportContextConfig getCopy();
        void setFirstList(List<T> list);
        void setSecondList(List<E> list);
        void getLNXMLElement(LNElement element);
        void initByXMLElement(ReportNode reportNode, LNElement context);
        void subjectKilled(PersistentListenerSubject subject);
        void register(ListenerRegistrationHelper helper);
    }

    /**
     * Context of type 1; only Tree elements count as valid workspace elements.
     */
    public static class FolderStructureContextConfig extends WorkspaceContextConfig implements DefaultObjectGraphMember {
        private static int reservedIndex = 0;

        FolderStructureContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
            super(container, reportConfig);
        }

        FolderStructureContextConfig(List<WorkspaceElement> workspaceList, ChangeEventReportConfig reportConfig) {
            super(workspaceList, reportConfig);
        }

        FolderStructureContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
            super(reportNode, context, reportConfig);
        }

        @Override
        public byte getType() {
            return 1;
        }

        @Override
        public boolean isValid(WorkspaceElement element) {
            return element instanceof Tree;
        }

        @Override
        public InternalReportContextConfig getCopy() {
            return new FolderStructureContextConfig(getWorkspaceList(), getReportConfig());
        }

        public FolderStructureContextConfig(LogConstructorElement cCE){
            super(cCE);
        }

        public FolderStructureContextConfig(InstanceConstructorElement icE){
            super(icE);
        }
    }

    /**
     * Context of type 2; only TaskProjectModel elements count as valid workspace elements.
     */
    public static class TaskProjectContextConfig extends WorkspaceContextConfig implements DefaultObjectGraphMember {
        private static int reservedIndex = 0;

        TaskProjectContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
            super(container, reportConfig);
        }

        TaskProjectContextConfig(List<WorkspaceElement> workspaceList, ChangeEventReportConfig reportConfig) {
            super(workspaceList, reportConfig);
        }

        TaskProjectContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
            super(reportNode, context, reportConfig);
        }

        @Override
        public byte getType() {
            return 2;
        }

        @Override
        public boolean isValid(WorkspaceElement element) {
            return element instanceof TaskProjectModel;
        }

        @Override
        public InternalReportContextConfig getCopy() {
            return new TaskProjectContextConfig(getWorkspaceList(), getReportConfig());
        }

        public TaskProjectContextConfig(LogConstructorElement cCE){
            super(cCE);
        }

        public TaskProjectContextConfig(InstanceConstructorElement icE){
            super(icE);
        }
    }

    /**
     * Holds a report node OID and two OID arrays that are resolved only when execute runs, so the
     * referenced objects must exist by then rather than while the XML is parsed.
     */
    protected static class MyFinalizer implements XMLImportFinalizer.Finalizer {

        private long reportNodeOid;
        private long[] firstListOids;
        private long[] secondListOids;

        MyFinalizer(long reportNodeOid, long[] firstListOids, long[] secondListOids) {
            this.reportNodeOid = reportNodeOid;
            // Copies the arrays so later changes by the caller do not alter what execute resolves;
            // a null array throws NullPointerException here.
            this.firstListOids = Arrays.copyOf(firstListOids, firstListOids.length);
            this.secondListOids = Arrays.copyOf(secondListOids, secondListOids.length);
        }

        @Override
        public void execute() {
            Transaction txn = Transaction.current();
            ReportNode reportNode = (ReportNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(reportNodeOid);
            ChangeEventReportConfig reportConfig = (ChangeEventReportConfig) reportNode.getConfig();
            // Reads the private slot directly, which the nested class may do, in the current
            // transaction.
            InternalReportContextConfig contextConfig = (InternalReportContextConfig) reportConfig.readField(contextConfigIndex, txn);
            if (contextConfig != null) {
                fillFirstList(contextConfig);
                fillSecondList(contextConfig);
            }
        }

        private <T, E> void fillFirstList(InternalReportContextConfig<T, E> contextConfig) {
            // The cast to T is unchecked because of erasure, so an object of the wrong type is not
            // caught here but only where a list element is later used.
            List<T> tList = new FastList<>();
            for (long oid : this.firstListOids) {
                tList.add(
                        (T) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid)
                );
            }
            contextConfig.setFirstList(tList);
        }

        private <T, E> void fillSecondList(InternalReportContextConfig<T, E> contextConfig) {
            // Mirrors fillFirstList for the second list, with the same unchecked cast, here to E.
            List<E> tList = new FastList<>();
            for (long oid : this.secondListOids) {
                tList.add(
                        (E) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid)
                );
            }
            contextConfig.setSecondList(tList);
        }
    }
}
