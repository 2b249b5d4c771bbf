package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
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

public abstract class _UserGroupRQLWrapper {

	/**
	 * The nested types have private constructors, so they can only be built from within this file.
	 */
	public static class Read implements Response {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> icon = DataField.valueOf("icon", Symbol.TYPE, true);

		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;

		private final ParentContainer parent;

		private final AccessPermissions accessPermissions;
		private final TranslationPermissions translationPermissions;
		private final OtherPermissions otherPermissions;

		private Iterator<? extends AccountHierarchyPermissions> accountHierarchyPermissionsIterator;
		private Iterator<? extends UserRQLWrapper> userRQLIterator;

		/**
		 * Each call to write() produces one row: a running index, a hierarchy path, a permission
		 * path and a flagged list of user groups.
		 */
		public static class AccountHierarchyPermissions implements Response {

			private static final IndexField indexField = new IndexField("accountHierarchyPermissions.Index");
			private static final IndexField userGroupIndexField = new IndexField("accountHierarchyPermissions.userGroupIndex");
			private static final DataField<Name> userGroupField = DataField.valueOf("accountHierarchyPermissions.userGroup", Name.TYPE, true);

			private final ResponseWriter tableWriter;
			private int rowCount = 0;
			private final ResponseWriter flagWriter;

			private final AccountHierarchyContainer accountHierarchyContainer;
			private final PermissionContainer permissionContainer;

			private Iterator<Name> userGroupIterator;

			private AccountHierarchyPermissions(ResponseWriter writer) {
				tableWriter = writer.getTableWriter();
				flagWriter = writer.getTableWriter();

				// Both containers write into tableWriter, so the hierarchy path and the permission
				// land in the same row as the index and user groups.
				accountHierarchyContainer = new AccountHierarchyContainer(tableWriter);
				permissionContainer = new PermissionContainer(tableWriter);
			}

			public final void setAccountHierarchy(FinancialPositionModelRQLCapable accountHierarchy) {
				accountHierarchyContainer.setFinancialPositionModelRQLCapable(accountHierarchy);
			}

			public final void setPermission(Permission permission) {
				permissionContainer.setPermission(permission);
			}

			public void setUserGroupIterator(Iterator<Name> userGroup) {
				userGroupIterator = userGroup;
			}

			public void fillRowData() throws ResourceException {
				try {
					// The row index is taken before the iterator check, so a row whose check fails
					// still uses up an index. The first row gets 0.
					tableWriter.setData(indexField, Int32.valueOf(rowCount++));

					// The loop consumes the iterator, so it has to be set again before each row. A
					// second row on the same iterator finds it exhausted and writes only a false
					// flag.
					if (userGroupIterator == null) {
						throw ContractViolationException.mandatoryDataMissing(userGroupField);
					}
					int userGroupIndex = 0;
					boolean hasNextUserGroup;
					// One pass per user group, each ending with a continuation flag that is true
					// only while another group follows. For groups A and B this sets index 0 with
					// A and writes true, then sets index 1 with B and writes false. An empty
					// iterator still makes one pass: it sets no group and writes a single false
					// flag.
					do {
						hasNextUserGroup = false;
						if (userGroupIterator.hasNext()) {
							Name value = userGroupIterator.next();
							tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
							tableWriter.setData(userGroupField, value);
							if (userGroupIterator.hasNext()) {
								hasNextUserGroup = true;
							}
						}
						// The flag goes through flagWriter, which comes from its own
						// getTableWriter call. The row itself is only written by write() once this
						// method returns.
						flagWriter.write(hasNextUserGroup);
					} while (hasNextUserGroup);
				} catch (ResourceException e) {
					throw wrapException(e);
				}
			}

			public void write() throws ResourceException {
				// The index and user group entries are filled before the row is written, and the
				// row is always written with true.
				fillRowData();
				tableWriter.write(true);
			}

			/**
			 * Lists the fields this row type sets, in the order index, hierarchy, permission, user
			 * group index, user group. Keep it in step with the fields set in this class.
			 */
			private static void collectFields(List<Field> collector) {
				collector.add(indexField);
				AccountHierarchyContainer.collectFields(collector);
				PermissionContainer.collectFields(collector);
				collector.add(userGroupIndexField);
				collector.add(userGroupField);
			}

			/**
			 * Returns the exception unchanged, so the catch in fillRowData rethrows the same
			 * ResourceException.
			 */
			private static ResourceException wrapException(ResourceException e) {
				return e;
			}

			public static class AccountHierarchyContainer implements Response {

				private static final DataField<URIPath> accountHierarchyField = DataField.valueOf("accountHierarchyPermissions.accountHierarchy", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private AccountHierarchyContainer(ResponseWriter writer) {
					this.writer = writer;
				}

				public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable accountHierarchy) {
					// A null hierarchy is written as URIPath.NIL rather than left unset.
					writer.setData(accountHierarchyField, accountHierarchy==null?URIPath.NIL:accountHierarchy.getPath());
				}

				public void fillRowData() {
				}

				private static void collectFields(List<Field> collector) {
					collector.add(accountHierarchyField);
				}
			}

			public static class PermissionContainer implements Response {

				private static final DataField<URIPath> permissionField = DataField.valueOf("accountHierarchyPermissions.permission", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private PermissionContainer(ResponseWriter writer) {
					this.writer = writer;
				}

				public void setPermission(@Nullable Permission permission) {
					// A null permission is written as URIPath.NIL rather than left unset.
					writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
				}

				public void fillRowData() {
				}

				private static void collectFields(List<Field> collector) {
					collector.add(permissionField);
				}
			}
		}

		/**
		 * Same row layout and loop as AccountHierarchyPermissions. It has an accounting area
		 * element path in place of the hierarchy path, and its field names carry the
		 * accountingAreaPermissions prefix.
		 */
		public static class AccountingAreaPermissions implements Response {

			private static final IndexField indexField = new IndexField("accountingAreaPermissions.Index");
			private static final IndexField userGroupIndexField = new IndexField("accountingAreaPermissions.userGroupIndex");
			private static final DataField<Name> userGroupField = DataField.valueOf("accountingAreaPermissions.userGroup", Name.TYPE, true);

			private final ResponseWriter tableWriter;
			private int rowCount = 0;
			private final ResponseWriter flagWriter;

			private final AccountingAreaWorkspaceElementContainer accountingAreaWorkspaceElementContainer;
			private final PermissionContainer permissionContainer;

			private Iterator<Name> userGroupIterator;

			private AccountingAreaPermissions(ResponseWriter writer) {
				tableWriter = writer.getTableWriter();
				flagWriter = writer.getTableWriter();

				accountingAreaWorkspaceElementContainer = new AccountingAreaWorkspaceElementContainer(tableWriter);
				permissionContainer = new PermissionContainer(tableWriter);
			}

			public final void setAccountingAreaWorkspaceElement(RQLAccountingAreaElement accountingAreaWorkspaceElement) {
				accountingAreaWorkspaceElementContainer.setRQLAccountingAreaElement(accountingAreaWorkspaceElement);
			}

			public final void setPermission(Permission permission) {
				permissionContainer.setPermission(permission);
			}

			public void setUserGroupIterator(Iterator<Name> userGroup) {
				userGroupIterator = userGroup;
			}

			public void fillRowData() throws ResourceException {
				try {
					// As in AccountHierarchyPermissions, the index is used up even when the
					// iterator check below fails.
					tableWriter.setData(indexField, Int32.valueOf(rowCount++));

					if (userGroupIterator == null) {
						throw ContractViolationException.mandatoryDataMissing(userGroupField);
					}
					int userGroupIndex = 0;
					boolean hasNextUserGroup;
					// For groups A and B this writes index 0 with A and flag true, then index 1
					// with B and flag false. An empty iterator writes one false flag.
					do {
						hasNextUserGroup = false;
						if (userGroupIterator.hasNext()) {
							Name value = userGroupIterator.next();
							tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
							tableWriter.setData(userGroupField, value);
							if (userGroupIterator.hasNext()) {
								hasNextUserGroup = true;
							}
						}
						flagWriter.write(hasNextUserGroup);
					} while (hasNextUserGroup);
				} catch (ResourceException e) {
					throw wrapException(e);
				}
			}

			public void write() throws ResourceException {
				fillRowData();
				tableWriter.write(true);
			}

			private static void collectFields(List<Field> collector) {
				collector.add(indexField);
				AccountingAreaWorkspaceElementContainer.collectFields(collector);
				PermissionContainer.collectFields(collector);
				collector.add(userGroupIndexField);
				collector.add(userGroupField);
			}

			private static ResourceException wrapException(ResourceException e) {
				return e;
			}

			public static class AccountingAreaWorkspaceElementContainer implements Response {

				private static final DataField<URIPath> accountingAreaWorkspaceElementField = DataField.valueOf("accountingAreaPermissions.accountingAreaWorkspaceElement", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private AccountingAreaWorkspaceElementContainer(ResponseWriter writer) {
					this.writer = writer;
				}

				public void setRQLAccountingAreaElement(@Nullable RQLAccountingAreaElement accountingAreaWorkspaceElement) {
					// A null element is written as URIPath.NIL.
					writer.setData(accountingAreaWorkspaceElementField, accountingAreaWorkspaceElement==null?URIPath.NIL:accountingAreaWorkspaceElement.getPath());
				}

				public void fillRowData() {
				}

				private static void collectFields(List<Field> collector) {
					collector.add(accountingAreaWorkspaceElementField);
				}
			}

			public static class PermissionContainer implements Response {

				private static final DataField<URIPath> permissionField = DataField.valueOf("accountingAreaPermissions.permission", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private PermissionContainer(ResponseWriter writer) {
					this.writer = writer;
				}

				public void setPermission(@Nullable Permission permission) {
					// A null permission is written as URIPath.NIL.
					writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
				}

				public void fillRowData() {
				}

				private static void collectFields(List<Field> collector) {
					collector.add(permissionField);
				}
			}
		}

		public static class CustomizingPermissions implements Response {

			private final ResponseWriter writer;

			private final ShowDatabaseState showDatabaseState;
			private final ShowAccountWithoutPostings showAccountWithoutPostings;
			private final SetAutomaticCalculation setAutomaticCalculation;
			private final ShowBusinessEvents showBusinessEvents;
			private final ShowAndEditComments showAndEditComments;
			private final Drilldown drilldown;
			private final ServerAdministrator serverAdministrator;
			private final Backup backup;
			private final PublicViewForAccountHierarchies publicViewForAccountHierarchies;
			private final ReadObjectsOfTypeProject readObjectsOfTypeProject;

			/**
			 * All ten parts receive this same writer, and each one takes its own table writer from
			 * it for its user group entries.
			 */
			private CustomizingPermissions(ResponseWriter writer) {
				this.writer = writer;
				showDatabaseState = new ShowDatabaseState(this.writer);
				showAccountWithoutPostings = new ShowAccountWithoutPostings(this.writer);
				setAutomaticCalculation = new SetAutomaticCalculation(this.writer);
				showBusinessEvents = new ShowBusinessEvents(this.writer);
				showAndEditComments = new ShowAndEditComments(this.writer);
				drilldown = new Drilldown(this.writer);
				serverAdministrator = new ServerAdministrator(this.writer);
				backup = new Backup(this.writer);
				publicViewForAccountHierarchies = new PublicViewForAccountHierarchies(this.writer);
				readObjectsOfTypeProject = new ReadObjectsOfTypeProject(this.writer);
			}

			public ShowDatabaseState getShowDatabaseState() {
				return showDatabaseState;
			}

			public ShowAccountWithoutPostings getShowAccountWithoutPostings() {
				return showAccountWithoutPostings;
			}

			public SetAutomaticCalculation getSetAutomaticCalculation() {
				return setAutomaticCalculation;
			}

			public ShowBusinessEvents getShowBusinessEvents() {
				return showBusinessEvents;
			}

			public ShowAndEditComments getShowAndEditComments() {
				return showAndEditComments;
			}

			public Drilldown getDrilldown() {
				return drilldown;
			}

			public ServerAdministrator getServerAdministrator() {
				return serverAdministrator;
			}

			public Backup getBackup() {
				return backup;
			}

			public PublicViewForAccountHierarchies getPublicViewForAccountHierarchies() {
				return publicViewForAccountHierarchies;
			}

			public ReadObjectsOfTypeProject getReadObjectsOfTypeProject() {
				return readObjectsOfTypeProject;
			}

			/**
			 * Writes nothing itself. All fields gathered by collectFields belong to the nested
			 * parts.
			 */
			public void fillRowData() throws ResourceException {
			}

			/**
			 * Gathers the fields of the ten parts in the order the constructor builds them.
			 */
			private static void collectFields(List<Field> collector) {
				ShowDatabaseState.collectFields(collector);
				ShowAccountWithoutPostings.collectFields(collector);
				SetAutomaticCalculation.collectFields(collector);
				ShowBusinessEvents.collectFields(collector);
				ShowAndEditComments.collectFields(collector);
				Drilldown.collectFields(collector);
				ServerAdministrator.collectFields(collector);
				Backup.collectFields(collector);
				PublicViewForAccountHierarchies.collectFields(collector);
				ReadObjectsOfTypeProject.collectFields(collector);
			}

			/**
			 * One permission path plus a flagged list of user groups. The parts below differ only
			 * in their field name prefix.
			 */
			public static class ShowDatabaseState implements Response {

				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showDatabaseState.userGroupIndex");
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showDatabaseState.userGroup", Name.TYPE, true);

				private final ResponseWriter writer;
				private final ResponseWriter tableWriter;
				private final PermissionContainer permissionContainer;
				private Iterator<? extends Name> userGroupIterator;

				private ShowDatabaseState(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
					// The permission goes to the writer passed in, not to tableWriter. Only the
					// user group entries below go to tableWriter.
					this.permissionContainer = new PermissionContainer(this.writer);
				}

				public final void setPermission(Permission permission) {
					permissionContainer.setPermission(permission);
				}

				public void setUserGroupIterator(Iterator<? extends Name> userGroup) {
					userGroupIterator = userGroup;
				}

				public void fillRowData() throws ResourceException {
					try {
						// There is no row index in this type, so a missing iterator fails before
						// anything is set on tableWriter.
						if (userGroupIterator == null) {
							throw ContractViolationException.mandatoryDataMissing(userGroupField);
						}
						int userGroupIndex = 0;
						boolean hasNextUserGroup;
						do {
							hasNextUserGroup = false;
							if (userGroupIterator.hasNext()) {
								// The iterator is consumed here, so a second call without setting
								// a new iterator writes only a false flag.
								Name value = userGroupIterator.next();
								tableWriter.setData(userGroupField, value);
								tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
								if (userGroupIterator.hasNext()) {
									hasNextUserGroup = true;
								}
							}
							// The continuation flag is written through tableWriter itself, not
							// through a separate flag writer. Groups A and B give two writes, true
							// then false, and an empty iterator gives one false write with no
							// group set.
							tableWriter.write(hasNextUserGroup);
						} while (hasNextUserGroup);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				private static void collectFields(List<Field> collector) {
					PermissionContainer.collectFields(collector);
					collector.add(userGroupIndexField);
					collector.add(userGroupField);
				}

				private static ResourceException wrapException(ResourceException e) {
					return e;
				}

				/**
				 * Each part's PermissionContainer uses its own prefixed field name, so these
				 * same-named classes write distinct fields.
				 */
				public static class PermissionContainer implements Response {

					private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showDatabaseState.permission", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PermissionContainer(ResponseWriter writer) {
						this.writer = writer;
					}

					public void setPermission(@Nullable Permission permission) {
						writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
					}

					public void fillRowData() {
					}

					private static void collectFields(List<Field> collector) {
						collector.add(permissionField);
					}
				}
			}

			/**
			 * Same layout and loop as ShowDatabaseState, under the showAccountWithoutPostings
			 * prefix.
			 */
			public static class ShowAccountWithoutPostings implements Response {

				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAccountWithoutPostings.userGroupIndex");
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.userGroup", Name.TYPE, true);

				private final ResponseWriter writer;
				private final ResponseWriter tableWriter;
				private final PermissionContainer permissionContainer;
				private Iterator<? extends Name> userGroupIterator;

				private ShowAccountWithoutPostings(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
					this.permissionContainer = new PermissionContainer(this.writer);
				}

				public final void setPermission(Permission permission) {
					permissionContainer.setPermission(permission);
				}

				public void setUserGroupIterator(Iterator<? extends Name> userGroup) {
					userGroupIterator = userGroup;
				}

				public void fillRowData() throws ResourceException {
					try {
						if (userGroupIterator == null) {
							throw ContractViolationException.mandatoryDataMissing(userGroupField);
						}
						int userGroupIndex = 0;
						boolean hasNextUserGroup;
						do {
							hasNextUserGroup = false;
							if (userGroupIterator.hasNext()) {
								Name value = userGroupIterator.next();
								tableWriter.setData(userGroupField, value);
								tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
								if (userGroupIterator.hasNext()) {
									hasNextUserGroup = true;
								}
							}
							tableWriter.write(hasNextUserGroup);
						} while (hasNextUserGroup);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				private static void collectFields(List<Field> collector) {
					PermissionContainer.collectFields(collector);
					collector.add(userGroupIndexField);
					collector.add(userGroupField);
				}

				private static ResourceException wrapException(ResourceException e) {
					return e;
				}

				public static class PermissionContainer implements Response {

					private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.permission", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PermissionContainer(ResponseWriter writer) {
						this.writer = writer;
					}

					public void setPermission(@Nullable Permission permission) {
						writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
					}

					public void fillRowData() {
					}

					private static void collectFields(List<Field> collector) {
						collector.add(permissionField);
					}
				}
			}

			/**
			 * Same layout and loop as ShowDatabaseState, under the setAutomaticCalculation prefix.
			 */
			public static class SetAutomaticCalculation implements Response {

				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.setAutomaticCalculation.userGroupIndex");
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.userGroup", Name.TYPE, true);

				private final ResponseWriter writer;
				private final ResponseWriter tableWriter;
				private final PermissionContainer permissionContainer;
				private Iterator<? extends Name> userGroupIterator;

				private SetAutomaticCalculation(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
					this.permissionContainer = new PermissionContainer(this.writer);
				}

				public final void setPermission(Permission permission) {
					permissionContainer.setPermission(permission);
				}

				public void setUserGroupIterator(Iterator<? extends Name> userGroup) {
					userGroupIterator = userGroup;
				}

				public void fillRowData() throws ResourceException {
					try {
						if (userGroupIterator == null) {
							throw ContractViolationException.mandatoryDataMissing(userGroupField);
						}
						int userGroupIndex = 0;
						boolean hasNextUserGroup;
						do {
							hasNextUserGroup = false;
							if (userGroupIterator.hasNext()) {
								Name value = userGroupIterator.next();
								tableWriter.setData(userGroupField, value);
								tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
								if (userGroupIterator.hasNext()) {
									hasNextUserGroup = true;
								}
							}
							tableWriter.write(hasNextUserGroup);
						} while (hasNextUserGroup);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				private static void collectFields(List<Field> collector) {
					PermissionContainer.collectFields(collector);
					collector.add(userGroupIndexField);
					collector.add(userGroupField);
				}

				private static ResourceException wrapException(ResourceException e) {
					return e;
				}

				public static class PermissionContainer implements Response {

					private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.permission", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PermissionContainer(ResponseWriter writer) {
						this.writer = writer;
					}

					public void setPermission(@Nullable Permission permission) {
						writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
					}

					public void fillRowData() {
					}

					private static void collectFields(List<Field> collector) {
						collector.add(permissionField);
					}
				}
			}

			/**
			 * Same layout and loop as ShowDatabaseState, under the showBusinessEvents prefix.
			 */
			public static class ShowBusinessEvents implements Response {

				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showBusinessEvents.userGroupIndex");
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showBusinessEvents.userGroup", Name.TYPE, true);

				private final ResponseWriter writer;
				private final ResponseWriter tableWriter;
				private final PermissionContainer permissionContainer;
				private Iterator<? extends Name> userGroupIterator;

				private ShowBusinessEvents(ResponseWriter writer) {
					this.writer = writer;
					this.tableWriter = writer.getTableWriter();
					this.permissionContainer = new PermissionContainer(this.writer);
				}

				public final void setPermission(Permission permission) {
					permissionContainer.setPermission(permission);
				}

				public void setUserGroupIterator(Iterator<? extends Name> userGroup) {
					userGroupIterator = userGroup;
				}

				public void fillRowData() throws ResourceException {
					try {
						if (userGroupIterator == null) {
							throw ContractViolationException.mandatoryDataMissing(userGroupField);
						}
						int userGroupIndex = 0;
						boolean hasNextUserGroup;
						do {
							hasNextUserGroup = false;
							if (userGroupIterator.hasNext()) {
								Name value = userGroupIterator.next();
								tableWriter.setData(userGroupField, value);
								tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
								if (userGroupIterator.hasNext()) {
									hasNextUserGroup = true;
								}
							}
							tableWriter.write(hasNextUserGroup);
						} while (hasNextUserGroup);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				private static void collectFields(List<Field> collector) {
					PermissionContainer.collectFields(collector);
					collector.add(userGroupIndexField);
					collector.add(userGroupField);
				}

				private static ResourceException wrapException(ResourceException e) {
					return e;
				}

				public static class PermissionContainer implements Response {

					private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showBusinessEvents.permission", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PermissionContainer(ResponseWriter writer) {
						this.writer = writer;
					}

					public void setPermission(@Nullable Permission permission) {
						writer.setData(permissionField, permission==null?URIPath.NIL:permission.getPath());
					}

					public void fillRowData() {
					}

					private static void collectFields(List<Field> collector) {
						collector.add(permissionField);
					}
				}
			}
		}
	}
}
