package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the response layouts for user permission reads. Each nested table class names its fields
 * with its own prefix so they stay distinct in one response.
 */
public abstract class _UserRQLWrapper {
  // Types
  public static class Read implements Response {
    private final ResponseWriter responseWriter;
    private final ResponseWriter tableWriter;
    
    
    // Data
    private Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator;
    /**
     * These two fields belong to the outer Read writer, not to any of the nested tables.
     */
    private final static DataField<AnyName> anyNameField               = DataField.valueOf(
        "anyName", AnyName.TYPE, true);
    private final static DataField<Int32>   levelField                 = DataField.valueOf(
        "level", Int32.TYPE, true);
    
    private final UserConfiguration userConfiguration;
    
    /**
     * One table row per data level element and permission pair, each with a list of user groups.
     * The nested containers write into this class's table writer.
     */
    public static class DataLevelPermissions implements Response {
      /**
       * Field order here is index, element, permission, user group index, user group. The
       * containers add their own fields in between, and each container's field name shares this
       * class's prefix.
       */
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        DataLevelElementContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "dataLevelPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "dataLevelPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "dataLevelPermissions.userGroup", Name.TYPE, true);

      private final DataLevelElementContainer dataLevelElementContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "dataLevelPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission is written as URIPath.NIL rather than left unset, so the field
          // always gets a value.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        /**
         * All data is written directly by the setter, so there is nothing left to do per row.
         */
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class DataLevelElementContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(dataLevelField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> dataLevelField             = DataField.valueOf(
            "dataLevelPermissions.dataLevelElement", URIPath.TYPE, true);
        
        
        
        private DataLevelElementContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setRQLTimeLevelElement(@Nullable RQLTimeLevelElement value) {
          // A null element is written as URIPath.NIL, so the field is always filled even without
          // an element.
          writer.setData(dataLevelField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both writers are taken from the parent by separate getTableWriter calls. Both containers
       * get this class's tableWriter, so the element and permission values land in the same row as
       * the index and user group fields.
       */
      private DataLevelPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.dataLevelElementContainer = new DataLevelElementContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setDataLevelElement(final RQLTimeLevelElement value) {
        this.dataLevelElementContainer.setRQLTimeLevelElement(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      /**
       * Must be set before every fillRowData call; the iterator is read to its end during the
       * call.
       */
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Writes the row index and then one entry per user group name from the iterator. The
       * iterator is consumed and is not reset, so a second call without a new iterator sees no
       * remaining names.
       */
      public void fillRowData() throws ResourceException {
        try {
          // The row counter advances before the user group check, so a call that then fails still
          // uses up one index value, and the next successful row gets the following number.
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          // A user group iterator must be set before every row; without one, the row is rejected
          // as missing mandatory data rather than failing later with a null dereference in the
          // loop.
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(DataLevelPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        // Restarts at zero on every call, so user group positions count within the current row
        // only, unlike rowCount.
        boolean hasNext;
        int index = 0;
        // This loop always writes at least once. An empty iterator gives a single write(false)
        // with no user group data set for it. An iterator over three names gives writes true,
        // true, false, with userGroupIndex 0, 1 and 2.
        do {
          hasNext = false;
          
          // Each pass takes at most one name, so each name lands in its own write together with
          // its position.
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            // The flag tells the reader whether another user group entry follows, so it stays
            // false on the last name.
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          // The flag goes through flagWriter while the data was set on tableWriter; both come from
          // the same parent writer.
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written before this row's own write(true), so fillRowData must
       * run first.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    /**
     * Same row layout and write sequence as DataLevelPermissions, keyed by an accounting area
     * element instead of a data level element.
     */
    public static class AccountingAreaPermissions implements Response {
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        AccountingAreaWorkspaceElementContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "accountingAreaPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "accountingAreaPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "accountingAreaPermissions.userGroup", Name.TYPE, true);

      private final AccountingAreaWorkspaceElementContainer accountingAreaWorkspaceElementContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "accountingAreaPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission becomes URIPath.NIL.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class AccountingAreaWorkspaceElementContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(accountingAreaField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> accountingAreaField        = DataField.valueOf(
            "accountingAreaPermissions.accountingAreaWorkspaceElement", URIPath.TYPE, true);
        
        
        
        private AccountingAreaWorkspaceElementContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setRQLAccountingAreaElement(@Nullable RQLAccountingAreaElement value) {
          // A null accounting area element becomes URIPath.NIL.
          writer.setData(accountingAreaField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both containers write to this class's tableWriter, so their values share the row with the
       * index and user groups.
       */
      private AccountingAreaPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.accountingAreaWorkspaceElementContainer = new AccountingAreaWorkspaceElementContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setAccountingAreaWorkspaceElement(final RQLAccountingAreaElement value) {
        this.accountingAreaWorkspaceElementContainer.setRQLAccountingAreaElement(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Same rules as in DataLevelPermissions: the index advances even if the iterator check
       * fails, and at least one flag write happens even for no user groups.
       */
      public void fillRowData() throws ResourceException {
        try {
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(AccountingAreaPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        boolean hasNext;
        int index = 0;
        do {
          hasNext = false;
          
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written first, then the row itself with true.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    /**
     * Same row layout and write sequence as DataLevelPermissions, keyed by a consolidation area
     * element.
     */
    public static class ConsolidationAreaPermissions implements Response {
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        ConsolidationAreaWorkspaceElementContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "consolidationAreaPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "consolidationAreaPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "consolidationAreaPermissions.userGroup", Name.TYPE, true);

      private final ConsolidationAreaWorkspaceElementContainer consolidationAreaWorkspaceElementContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "consolidationAreaPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission becomes URIPath.NIL.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class ConsolidationAreaWorkspaceElementContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(consolidationAreaField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> consolidationAreaField     = DataField.valueOf(
            "consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, true);
        
        
        
        private ConsolidationAreaWorkspaceElementContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setRQLConsolidationAreaElement(@Nullable RQLConsolidationAreaElement value) {
          // A null consolidation area element becomes URIPath.NIL.
          writer.setData(consolidationAreaField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both containers write to this class's tableWriter, so their values share the row with the
       * index and user groups.
       */
      private ConsolidationAreaPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.consolidationAreaWorkspaceElementContainer = new ConsolidationAreaWorkspaceElementContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setConsolidationAreaWorkspaceElement(final RQLConsolidationAreaElement value) {
        this.consolidationAreaWorkspaceElementContainer.setRQLConsolidationAreaElement(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Same rules as in DataLevelPermissions: the index advances even if the iterator check
       * fails, and at least one flag write happens even for no user groups.
       */
      public void fillRowData() throws ResourceException {
        try {
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(ConsolidationAreaPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        boolean hasNext;
        int index = 0;
        do {
          hasNext = false;
          
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written first, then the row itself with true.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    /**
     * Same row layout and write sequence as DataLevelPermissions, keyed by an organisation
     * element.
     */
    public static class OrganisationElementPermissions implements Response {
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        OrganisationWorkspaceElementContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "organisationElementPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "organisationElementPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "organisationElementPermissions.userGroup", Name.TYPE, true);

      private final OrganisationWorkspaceElementContainer organisationWorkspaceElementContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "organisationElementPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission becomes URIPath.NIL.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class OrganisationWorkspaceElementContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(organisationElementField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> organisationElementField   = DataField.valueOf(
            "organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, true);
        
        
        
        private OrganisationWorkspaceElementContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setRQLOrganisationElement(@Nullable RQLOrganisationElement value) {
          // A null organisation element becomes URIPath.NIL.
          writer.setData(organisationElementField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both containers write to this class's tableWriter, so their values share the row with the
       * index and user groups.
       */
      private OrganisationElementPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.organisationWorkspaceElementContainer = new OrganisationWorkspaceElementContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setOrganisationWorkspaceElement(final RQLOrganisationElement value) {
        this.organisationWorkspaceElementContainer.setRQLOrganisationElement(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Same rules as in DataLevelPermissions: the index advances even if the iterator check
       * fails, and at least one flag write happens even for no user groups.
       */
      public void fillRowData() throws ResourceException {
        try {
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(OrganisationElementPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        boolean hasNext;
        int index = 0;
        do {
          hasNext = false;
          
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written first, then the row itself with true.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    /**
     * Same row layout and write sequence as DataLevelPermissions, keyed by a financial position
     * model written under the accountHierarchy field name.
     */
    public static class AccountHierarchyPermissions implements Response {
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        AccountHierarchyContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "accountHierarchyPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "accountHierarchyPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "accountHierarchyPermissions.userGroup", Name.TYPE, true);

      private final AccountHierarchyContainer accountHierarchyContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "accountHierarchyPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission becomes URIPath.NIL.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class AccountHierarchyContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(accountHierarchyField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> accountHierarchyField      = DataField.valueOf(
            "accountHierarchyPermissions.accountHierarchy", URIPath.TYPE, true);
        
        
        
        private AccountHierarchyContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable value) {
          // A null model becomes URIPath.NIL.
          writer.setData(accountHierarchyField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both containers write to this class's tableWriter, so their values share the row with the
       * index and user groups.
       */
      private AccountHierarchyPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.accountHierarchyContainer = new AccountHierarchyContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setAccountHierarchy(final FinancialPositionModelRQLCapable value) {
        this.accountHierarchyContainer.setFinancialPositionModelRQLCapable(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Same rules as in DataLevelPermissions: the index advances even if the iterator check
       * fails, and at least one flag write happens even for no user groups.
       */
      public void fillRowData() throws ResourceException {
        try {
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(AccountHierarchyPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        boolean hasNext;
        int index = 0;
        do {
          hasNext = false;
          
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written first, then the row itself with true.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    public static class CustomizingPermissions implements Response {
      
      /**
       * Unlike the per-element permission tables, this has no row index. Its permission is a
       * single value beside a list of user groups.
       */
      public static class ReadObjectsOfTypeProject implements Response {
        /**
         * Only the user group fields go into the table; the permission field is added through the
         * container but is written on the outer writer.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }

        // Hands the caught exception back unchanged so the caller rethrows it.
        private static ResourceException unwrapException(ResourceException ex) {
          return ex;
        }

        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;
        
        
        // Data
        private Iterator<? extends Name> userGroupIterator;
        private final static IndexField userGroupIndexField                = new IndexField(
            "customizingPermissions.readObjectsOfTypeProject.userGroupIndex");
        private final static DataField<Name> userGroupField                = DataField.valueOf(
            "customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, true);

        private final PermissionContainer permissionContainer;
        
        public static class PermissionContainer implements Response {
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }

          private final ResponseWriter writer;
          
          
          // Data
          private final static DataField<URIPath> permissionField            = DataField.valueOf(
              "customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, true);
          
          
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          
          // Data setter
          public void setPermission(@Nullable Permission value) {
            // A null permission becomes URIPath.NIL.
            writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
          }
          
          
          @Override
          public void fillRowData() {
            // Do nothing.
          }
        }
        
        
        
        /**
         * The permission container gets the outer writer, not tableWriter. So the permission is
         * set once on the outer writer while only user groups go into the table.
         */
        private ReadObjectsOfTypeProject(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        
        // Data setter
        public final void setPermission(final Permission value) {
          this.permissionContainer.setPermission(value);
        }
        /**
         * Must be set before fillRowData; the iterator is consumed there.
         */
        public void setUserGroupIterator(Iterator<? extends Name> value) {
          this.userGroupIterator = value;
        }
        
        
        /**
         * At least one tableWriter.write happens even for an empty iterator. Without a row
         * counter, no index value is advanced before the null check.
         */
        @Override
        public void fillRowData() throws ResourceException {
          try {
            
            if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(ReadObjectsOfTypeProject.userGroupField);
          } catch (ResourceException ex) {
            throw unwrapException(ex);
          }
          boolean hasNext;
          int index = 0;
          do {
            hasNext = false;
            
            if (this.userGroupIterator.hasNext()) {
              Name row = this.userGroupIterator.next();
              // The data is set before the index here, the reverse of the other tables. Both are
              // set before the write, so the order within the pair does not change what is
              // written.
              this.tableWriter.setData(userGroupField, row);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
              if (this.userGroupIterator.hasNext()) {
                hasNext = true;
              }
            }
            // The same writer carries both the data and the more-entries flag, unlike the other
            // tables, which use a separate flagWriter.
            this.tableWriter.write(hasNext);
          } while (hasNext);
        }
      }
      
      private final ShowDatabaseState showDatabaseState;
      private final ShowAccountWithoutPostings showAccountWithoutPostings;
      private final ShowAndEditComments showAndEditComments;
      private final Backup backup;
    }
  }
}
