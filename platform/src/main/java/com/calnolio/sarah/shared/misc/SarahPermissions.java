package com.calnolio.sarah.shared.misc;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Permissions of the shared framework.
 */
public final class SarahPermissions {

	private static final String CATEGORY = "SarahPermissions";

	/** Seeing all projects, not only those the user takes part in. */
	public static final Permission READ_ALL_PROJECTS = Permission.createPermission(false, "ReadAllProjects", CATEGORY);

	/** Changing the licence modules reserved for internal use. */
	public static final Permission LicenseCalnoLioInternalModulesPermission = Permission.createPermission(true,
			"LicenseInternalModules", CATEGORY);

	/** Planning actions to run later (job control). */
	public static final Permission SCHEDULED_TRANSACTION_PERMISSION = Permission.createPermission(true, "ScheduledTransaction", CATEGORY);

	/** Seeing the details of installed apps. */
	public static final Permission VIEW_APP_DETAILS = Permission.createPermission(false, "ViewAppDetails", CATEGORY);

	private SarahPermissions() {
	}

	/** The meta data of the model, such as the protocol of operations. */
	public static final class MetaDataPermissions {

		public static final String CATEGORY = "MetaDataPermissions";

		public static final Permission SHOW_OPERATION_PROTOCOL = Permission.createPermission(false, "ShowOperationProtocol", CATEGORY);

		public MetaDataPermissions() {
		}
	}

	/**
	 * A workspace element guarded by one permission to read and one to write.
	 */
	public interface WorkspacePermissionable {

		Permission getReadWorkspacePermission();

		Permission getWriteWorkspacePermission();
	}

	/**
	 * Access to the tree (section) with the given ID.
	 */
	public static final class TreePermissions {

		public static final String CATEGORY = "TreePermissions";

		private TreePermissions() {
		}

		@NotNull
		public static Permission create(long treeID, boolean write) {
			return Permission.createObjectPermission(treeID, write, CATEGORY);
		}
	}

	/** Seeing, changing, importing and exporting the model's attributes. */
	public static final class AttributePermissions {

		public static final String CATEGORY = "AttributePermissions";

		public static final Permission ShowAttributes = Permission.createPermission(false, "ShowAttributes", CATEGORY);
		public static final Permission ModifyAttributes = Permission.createPermission(true, "ModifyAttributes", CATEGORY,
				new Permission[] {ShowAttributes});
		public static final Permission ImportExportAttributes = Permission.createPermission(true, "ImportExportAttributes",
				CATEGORY, new Permission[] {ShowAttributes});

		public AttributePermissions() {
		}
	}

	/** Customizing the model: the workspace manager, backups and the administration tool. */
	public static final class CustomizingPermissions {

		public static final String CATEGORY = "CustomizingPermissions";

		public static final Permission ShowWorkspaceManager = Permission.createPermission(false, "ShowWorkspaceManager", CATEGORY);
		public static final Permission ConfigureWorkspaceManager = Permission.createPermission(true, "ConfigureWorkspaceManager",
				CATEGORY, new Permission[] {ShowWorkspaceManager});
		public static final Permission ModelBackupPermission = Permission.createPermission(true, "ModelBackup", CATEGORY);
		public static final Permission StartSamPermission = Permission.createPermission(true, "StartSam", CATEGORY);
		/** Setting which file formats may be uploaded. */
		public static final Permission ConfigureUploadWhitelist = Permission.createPermission(true, "ConfigureUploadWhitelist", CATEGORY);

		public CustomizingPermissions() {
		}
	}

	/** The business intelligence integration. */
	public static final class BIIntegrationPermission implements WorkspacePermissionable {

		public static final String CATEGORY = "BIIntegrationPermission";

		public static final Permission SHOW_BI_INTEGRATION = Permission.createPermission(false, "ShowBIIntegration", CATEGORY);
		public static final Permission MODIFY_BI_INTEGRATION = Permission.createPermission(true, "ModifyBIIntegration", CATEGORY,
				new Permission[] {SHOW_BI_INTEGRATION});

		public BIIntegrationPermission() {
		}

		@Override
		public Permission getReadWorkspacePermission() {
			return SHOW_BI_INTEGRATION;
		}

		@Override
		public Permission getWriteWorkspacePermission() {
			return MODIFY_BI_INTEGRATION;
		}
	}

	/** The periodicities (deviant years) of the model. */
	public static final class PeriodicityPermissions implements WorkspacePermissionable {

		public static final String CATEGORY = "PeriodicityPermissions";

		public static final Permission ShowPeriodicitiesPermission = Permission.createPermission(false, "ShowPeriodicities", CATEGORY);
		public static final Permission ModifyPeriodicities = Permission.createPermission(true, "ModifyPeriodicities", CATEGORY,
				new Permission[] {ShowPeriodicitiesPermission});

		public PeriodicityPermissions() {
		}

		@Override
		public Permission getReadWorkspacePermission() {
			return ShowPeriodicitiesPermission;
		}

		@Override
		public Permission getWriteWorkspacePermission() {
			return ModifyPeriodicities;
		}
	}

	/** The apps workspace (blueprints and apps). */
	public static final class AppsPermissions {

		public static final String CATEGORY = "AppsPermissions";

		public static final Permission SHOW_APPS = Permission.createPermission(false, "ShowApps", CATEGORY);
		public static final Permission MODIFY_APPS = Permission.createPermission(true, "ModifyApps", CATEGORY,
				new Permission[] {SHOW_APPS});

		public AppsPermissions() {
		}
	}

	/** Using (read) or editing (write) the text templates of a template set, given by its name. */
	public static final class TextTemplatePermissions {

		public static final String CATEGORY = "TextTemplatePermissions";

		private TextTemplatePermissions() {
		}

		@NotNull
		public static Permission create(@NotNull String templateSetName, boolean write) {
			return Permission.createPermission(write, templateSetName, CATEGORY);
		}
	}
}
