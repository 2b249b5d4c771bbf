package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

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
 * Abstract outer type. The nested classes are static, so none of them needs an instance of it.
 */
public abstract class _UserGroupRQLWrapper {
  
  /**
   * Declares the name, anyName and level data fields for a user group row.
   */
  public static class Read implements Response {
    
    private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
    
    private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
    
    private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
    
    private final ResponseWriter tableWriter;
    
    private Iterator<? extends UserRQLWrapper> userRQLIterator;
    
    /**
     * Groups eight permission entries: seven per language code and one for managing translations.
     * All of them write through the same writer. Each entry uses its own field-name prefix,
     * "translationPermissions.<entry>.", so their fields can share one field list without
     * clashing.
     */
    public static class TranslationPermissions implements Response {
      
      private final ResponseWriter writer;
      
      private final TranslateEN translateEN;
      
      private final TranslateEN_US translateEN_US;
      
      private final TranslateFR translateFR;
      
      private final TranslateNL translateNL;
      
      private final TranslateRU translateRU;
      
      private final TranslateZH translateZH;
      
      private final TranslateES translateES;
      
      private final ManageTranslations manageTranslations;
      
      /**
       * Private, so only code inside _UserGroupRQLWrapper can build it. All eight children are
       * created up front, and each one takes its table writer from this writer when it is
       * constructed.
       */
      private TranslationPermissions(ResponseWriter writer) {
        this.writer = writer;
        this.translateEN = new TranslateEN(this.writer);
        this.translateEN_US = new TranslateEN_US(this.writer);
        this.translateFR = new TranslateFR(this.writer);
        this.translateNL = new TranslateNL(this.writer);
        this.translateRU = new TranslateRU(this.writer);
        this.translateZH = new TranslateZH(this.writer);
        this.translateES = new TranslateES(this.writer);
        this.manageTranslations = new ManageTranslations(this.writer);
      }
      
      public TranslateEN getTranslateEN() {
        return this.translateEN;
      }
      
      public TranslateEN_US getTranslateEN_US() {
        return this.translateEN_US;
      }
      
      public TranslateFR getTranslateFR() {
        return this.translateFR;
      }
      
      public TranslateNL getTranslateNL() {
        return this.translateNL;
      }
      
      public TranslateRU getTranslateRU() {
        return this.translateRU;
      }
      
      public TranslateZH getTranslateZH() {
        return this.translateZH;
      }
      
      public TranslateES getTranslateES() {
        return this.translateES;
      }
      
      public ManageTranslations getManageTranslations() {
        return this.manageTranslations;
      }
      
      /**
       * Writes nothing itself. The data belongs to the eight child responses, which fill
       * themselves through their own fillRowData.
       */
      @Override
      public void fillRowData() throws ResourceException {
      }
      
      /**
       * Appends the fields of all eight children to the shared list in a fixed order, EN first and
       * ManageTranslations last. Each child adds three fields, so the list grows by 24.
       */
      private static void addFields(List<Field> fields) {
        TranslateEN.addFields(fields);
        TranslateEN_US.addFields(fields);
        TranslateFR.addFields(fields);
        TranslateNL.addFields(fields);
        TranslateRU.addFields(fields);
        TranslateZH.addFields(fields);
        TranslateES.addFields(fields);
        ManageTranslations.addFields(fields);
      }
      
      /**
       * One permission path plus a table of user group names. The permission goes to the outer
       * writer, and the names go row by row to its table writer.
       */
      public static class TranslateEN implements Response {
        
        /**
         * Field names must stay unique across all entries, because addFields puts every entry's
         * fields into one list.
         */
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateEN.userGroupIndex");
        
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateEN.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * getTableWriter is called only here, so every row of this entry goes to that same table
         * writer.
         */
        private TranslateEN(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        /**
         * Forwards to the container, where null becomes URIPath.NIL. Final, so a subclass cannot
         * route around the container.
         */
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        /**
         * Must be set before fillRowData, which throws if it is null. fillRowData consumes the
         * iterator, so a second fill without a new iterator sees no names.
         */
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        /**
         * Writes one row per user group name, with its zero-based position as userGroupIndex.
         * Example: names A, B, C give rows (A,0), (B,1), (C,2) written with write(true),
         * write(true), write(false).
         */
        @Override
        public void fillRowData() throws ResourceException {
          try {
            // A missing iterator is reported as missing mandatory data for userGroupField, instead
            // of surfacing as a NullPointerException from hasNext below.
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            // rethrowException hands the exception back unchanged, and the throw happens here.
            throw rethrowException(e);
          }
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            // more becomes true only when another name follows the one just set, so the last row
            // is written with false.
            boolean more = false;
            // With an empty iterator no name or index is set, and write(false) is still called.
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              // The index is the position in iteration order, not a value taken from the name.
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            // Called on every pass, even when nothing was set. The flag tells the table writer
            // whether another row follows.
            this.tableWriter.write(more);
            if (!more)
              userGroupIndex = -1; 
          } 
        }
        
        /**
         * Order within an entry is permission, then userGroupIndex, then userGroup.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        /**
         * Returns its argument unchanged.
         */
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        /**
         * Holds the single permission value of the entry. It is written to the outer writer, not
         * the table writer.
         */
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateEN.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          /**
           * Private, so only code inside _UserGroupRQLWrapper can create it.
           */
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null writes URIPath.NIL instead of leaving the field unset, so the field holds a value
           * after any call. Otherwise the permission's path is written.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          /**
           * Nothing to write at fill time, because setPermission writes at once.
           */
          @Override
          public void fillRowData() {}
          
          /**
           * Adds exactly one field.
           */
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Same structure and rules as TranslateEN, under the prefix
       * translationPermissions.translateEN_US.
       */
      public static class TranslateEN_US implements Response {
        
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateEN_US.userGroupIndex");
        
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateEN_US.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        /**
         * Takes its table writer once, here.
         */
        private TranslateEN_US(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            // true only when another name follows, so the last row is written with false.
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            this.tableWriter.write(more);
            if (!more)
              userGroupIndex = -1; 
          } 
        }
        
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateEN_US.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null is written as URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Same structure and rules as TranslateEN, under the prefix
       * translationPermissions.translateFR.
       */
      public static class TranslateFR implements Response {
        
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateFR.userGroupIndex");
        
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateFR.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        private TranslateFR(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            // true only when another name follows, so the last row is written with false.
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            this.tableWriter.write(more);
            if (!more)
              userGroupIndex = -1; 
          } 
        }
        
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateFR.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null is written as URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Same structure and rules as TranslateEN, under the prefix
       * translationPermissions.translateNL.
       */
      public static class TranslateNL implements Response {
        
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateNL.userGroupIndex");
        
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateNL.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        private TranslateNL(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            // true only when another name follows, so the last row is written with false.
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            this.tableWriter.write(more);
            if (!more)
              userGroupIndex = -1; 
          } 
        }
        
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateNL.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null is written as URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Same structure and rules as TranslateEN, under the prefix
       * translationPermissions.translateRU.
       */
      public static class TranslateRU implements Response {
        
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateRU.userGroupIndex");
        
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateRU.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        private TranslateRU(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            // true only when another name follows, so the last row is written with false.
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            this.tableWriter.write(more);
            if (!more)
              userGroupIndex = -1; 
          } 
        }
        
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateRU.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null is written as URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Same structure and rules as TranslateEN, under the prefix
       * translationPermissions.translateZH.
       */
      public static class TranslateZH implements Response {
        
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateZH.userGroupIndex");
        
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateZH.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        private TranslateZH(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            // true only when another name follows, so the last row is written with false.
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            this.tableWriter.write(more);
            if (!more)
              userGroupIndex = -1; 
          } 
        }
        
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateZH.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null is written as URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Same structure and rules as TranslateEN, under the prefix
       * translationPermissions.translateES.
       */
      public static class TranslateES implements Response {
        
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.translateES.userGroupIndex");
        
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.translateES.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        private TranslateES(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            // true only when another name follows, so the last row is written with false.
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            this.tableWriter.write(more);
            if (!more)
              userGroupIndex = -1; 
          } 
        }
        
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.translateES.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null is written as URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
      
      /**
       * Same structure and rules as the language entries, under the prefix
       * translationPermissions.manageTranslations. It is the last entry in the field order.
       */
      public static class ManageTranslations implements Response {
        
        private static final IndexField userGroupIndexField =
            new IndexField("translationPermissions.manageTranslations.userGroupIndex");
        
        private static final DataField<Name> userGroupField =
            DataField.valueOf("translationPermissions.manageTranslations.userGroup", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        private final ResponseWriter tableWriter;
        
        private final PermissionContainer permissionContainer;
        
        private Iterator<? extends Name> userGroupIterator;
        
        private ManageTranslations(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = this.writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        public final void setPermission(Permission permission) {
          this.permissionContainer.setPermission(permission);
        }
        
        public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
          this.userGroupIterator = userGroupIterator;
        }
        
        @Override
        public void fillRowData() throws ResourceException {
          try {
            if (this.userGroupIterator == null)
              throw ContractViolationException.mandatoryDataMissing(userGroupField);
          } catch (ResourceException e) {
            throw rethrowException(e);
          }
          for (int userGroupIndex = 0; userGroupIndex >= 0; userGroupIndex++) {
            // true only when another name follows, so the last row is written with false.
            boolean more = false;
            if (this.userGroupIterator.hasNext()) {
              Name userGroupData = this.userGroupIterator.next();
              this.tableWriter.setData(userGroupField, userGroupData);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex));
              if (this.userGroupIterator.hasNext())
                more = true;
            } 
            this.tableWriter.write(more);
            if (!more)
              userGroupIndex = -1; 
          } 
        }
        
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }
        
        private static ResourceException rethrowException(ResourceException e) {
          return e;
        }
        
        public static class PermissionContainer implements Response {
          private static final DataField<URIPath> permissionField =
              DataField.valueOf("translationPermissions.manageTranslations.permission", URIPath.TYPE, true);
          
          private final ResponseWriter writer;
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          /**
           * null is written as URIPath.NIL.
           */
          public void setPermission(@Nullable Permission permissionData) {
            this.writer.setData(permissionField, (permissionData == null)
                ? URIPath.NIL : permissionData.getPath());
          }
          
          @Override
          public void fillRowData() {}
          
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }
        }
      }
    }
  }
}
