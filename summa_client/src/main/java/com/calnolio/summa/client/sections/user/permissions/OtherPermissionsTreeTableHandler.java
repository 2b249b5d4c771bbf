/*
 * Builds the fixed tree of miscellaneous permissions shown in the "other" category of the
 * permissions tab and plugs it into the shared tree-table handler. The tree is assembled
 * statically from license flags read through the access bridge and handed to the superclass
 * constructor. The constructor then calls rebuildTreeTableModel, which wraps that tree in an inner
 * model bound to this handler. isPermissionHolder and getPermission tell the base class which rows
 * carry a permission and in which column it sits: read permissions in column 1, write permissions
 * in column 2. Category rows carry no permission and get no cell.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.shared.SummaPermissions;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The tree table handler for the "other" permissions category.
 */
public class OtherPermissionsTreeTableHandler extends AbstractUnmodifiableOriginalTreeDataModelTreeTableHandler {

    /**
     * createPermissionTree runs as a superclass constructor argument, so the license flags are
     * read afresh each time a handler is constructed; the editable and grant/import/export flags
     * are passed on unchanged.
     */
    OtherPermissionsTreeTableHandler(UIContext uiContext, PermissionsTabModel tabModel, AppFrameViewConfig viewConfig,
            boolean isEditable, boolean grantPermissionsEnabled, boolean importPermissionsEnabled,
            boolean exportPermissionsEnabled) {
        super(uiContext, tabModel, viewConfig, false, isEditable, createPermissionTree(),
                grantPermissionsEnabled, importPermissionsEnabled, exportPermissionsEnabled);
        // Passing true marks this as the initial build, so hiding the root and expanding levels
        // happens here and not on later rebuilds.
        rebuildTreeTableModel(true);
    }

    @Override
    protected void rebuildTreeTableModel(boolean isInitial) {
        // The factory receives the handler's tree data model and builds the inner model, which
        // needs the enclosing handler instance and its tree table; the editable flag given to the
        // model is isGrantable(), not the constructor's isEditable.
        setModelWithFactory(getTreeDataModel(),
                (treeDataModel) -> new OtherPermissionsTreeTableModel(getUiContext(), treeDataModel,
                        isGrantable(), getAppFrameViewConfig()));
        // On later rebuilds (isInitial false) the root visibility and the expansion state are not
        // reset here.
        if (isInitial) {
            // The root is a FakeRootNode that only groups the category nodes, so it is hidden.
            getTreeTable().setRootVisible(false);
            getTreeTable().expandPathes(new LNTreeTableExpansionController.ShowLevels(3));
        }
    }

    @Override
    protected boolean isPermissionHolder(TreeDataNode treeDataNode) {
        // A PermissionNode counts only when it has a permission, so category nodes from
        // createCategoryNode, whose permission is null, are excluded; a CommentsNode always counts
        // because it holds its own two permissions.
        return (treeDataNode instanceof PermissionNode && ((PermissionNode) treeDataNode).hasPermission())
                || treeDataNode instanceof CommentsNode;
    }

    @Override
    protected Permission getPermission(TreeDataNode treeDataNode, int column) {
        // A CommentsNode supplies two permissions: show-comments goes in column 1 when it is not a
        // write permission, create-and-modify goes in column 2 when it is one; any other column or
        // mismatch yields null, meaning no permission cell.
        if (treeDataNode instanceof CommentsNode) {
            CommentsNode commentsNode = (CommentsNode) treeDataNode;
            Permission showCommentsPermission = commentsNode.showCommentsPermission();
            if (column == 1 && !showCommentsPermission.isWritePermission()) {
                return showCommentsPermission;
            }
            Permission createAndModifyPermission = commentsNode.createAndModifyCommentsPermission();
            if (column == 2 && createAndModifyPermission.isWritePermission()) {
                return createAndModifyPermission;
            }
            return null;
        } else {
            // Callers must only pass nodes for which isPermissionHolder is true; otherwise the
            // cast or the isWritePermission call on a null permission fails.
            Permission permission = ((PermissionNode) treeDataNode).getPermission();
            // Example: a write permission returns from column 2 and null from column 1; a read
            // permission returns from column 1 and null from column 2; any other column gives
            // null.
            if (column == 2 && permission.isWritePermission()) return permission;
            if (column == 1 && !permission.isWritePermission()) return permission;
            return null;
        }
    }

    @NotNull
    @Override
    protected Data getCategoryName() {
        return CategoryType.OTHER.getNodeName();
    }

    @NotNull
    @Override
    protected Data getDimensionName() {
        // This category has no dimension, so the empty text is returned.
        return Text.NIL;
    }

    /**
     * Creates an unmodifiable {@link TreeDataModel} containing all available permissions to be granted/revoked.
     */
    private static TreeDataModel createPermissionTree() {
        // The category nodes become the children of this root.
        TreeDataNode rootNode = new FakeRootNode();
        rootNode.setChildren(createPermissionNodes());
        return new TreeDataModel.WithoutListener(rootNode);
    }

    private static List<PermissionNode> createPermissionNodes() {
        List<PermissionNode> result = new ArrayList<>();
        // Three license flags decide which categories and rows exist; each is read through
        // getAccessBridge, which fetches the bridge inside a privileged block.
        boolean adam = getAccessBridge().getLicense().isAdam();
        boolean isFIBasis = getAccessBridge().getLicense().isFIBasis();
        boolean isCRMEnabled = getAccessBridge().getLicense().isCRMEnabled();

        // This first category is always added; only its label depends on adam.
        PermissionNode customizing;
        if (adam) {
            customizing = createCategoryNode(UIName.DE("Customizing"));
        } else {
            customizing = createCategoryNode(UIName.DE("Sonstige Berechtigungen"));
        }

        // Row order follows the addChild calls, with FI-basis rows interleaved among unconditional
        // ones. Example: with isFIBasis and adam both false, the category holds four rows
        // (automatic recalculation, start server administrator, backups, scheduled actions); with
        // adam true the read-all-projects row is added before scheduled actions, giving five.
        if (isFIBasis) {
            customizing.addChild(new PermissionNode(SummaPermissions.VIEW_DATABASE_STATE_PERMISSION,
                    UIName.DE("Status der Datenbank einblenden"), Symbol.BULLET_BLUE_16,
                    Resources.FORMAT_CONTENT_BLUE));
            customizing.addChild(new PermissionNode(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS,
                    UIName.DE("Konten ohne Buchungen anzeigen"), Symbol.BULLET_BLUE_16,
                    Resources.FORMAT_CONTENT_BLUE));
        }
        customizing.addChild(new PermissionNode(SummaPermissions.TOGGLE_AUTOMATIC_RECALCULATION,
                UIName.DE("Automatische Neuberechnung der abhängigen Belege ein-/ausschalten"),
                Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE));
        if (isFIBasis) {
            customizing.addChild(new PermissionNode(SummaPermissions.AccountPermissions.SHOW_ACCOUNT_SPLITUP_PERMISSION,
                    UIName.DE("Belege anzeigen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE));
            // The CommentsNode sits between the account split-up row and the drill-down row, and
            // bundles two permissions in one row.
            customizing.addChild(new CommentsNode());
            customizing.addChild(new PermissionNode(SummaPermissions.AccountPermissions.VIEW_DRILL_DOWN,
                    UIName.DE("Drill-down auf Buchungssatzebene im Vorsystem durchführen"), Symbol.BULLET_BLUE_16,
                    Resources.FORMAT_CONTENT_BLUE));
        }
        customizing.addChild(new PermissionNode(SarahPermissions.CustomizingPermissions.StartSamPermission,
                UIName.DE("CalnoLio.Server Administrator starten"), Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE));
        customizing.addChild(new PermissionNode(SarahPermissions.CustomizingPermissions.ModelBackupPermission,
                UIName.DE("Datensicherungen durchführen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE));
        if (isFIBasis) {
            customizing.addChild(new PermissionNode(SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS,
                    UIName.DE("Öffentliche Ansichten für Kontenhierarchien anlegen, bearbeiten und löschen"),
                    Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE));
        }
        if (adam) {
            customizing.addChild(new PermissionNode(SarahPermissions.READ_ALL_PROJECTS,
                    UIName.DE("Kann lesend per HTTP-Zugriff auf alle Objekte vom Typ 'Project' zugreifen"),
                    Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE));
        }
        customizing.addChild(new PermissionNode(SarahPermissions.SCHEDULED_TRANSACTION_PERMISSION,
                UIName.DE("Geplante Aktionen verwalten"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE));

        result.add(customizing);

        // The translation category exists only for adam; it gets one row per translatable locale
        // in the order TranslationUtil returns them, then the administration row last.
        if (adam) {
            PermissionNode translationNode = createCategoryNode(UIName.DE("Übersetzungen"));
            for (UILocale uiLocale : TranslationUtil.getAllTranslatableUILocales()) {
                // Each locale gets its own permission keyed by the locale key, so granting one
                // language does not grant another.
                Permission permission = TranslationUtil.createLanguageTranslationPermission(uiLocale.getKey());
                // The label's %1 placeholder is replaced by the locale's name as shown in the
                // translation section.
                NameData nameData = UIName.nameDE("Übersetzungen durchführen: %1")
                        .param("%1", Name.safeValueOf(TranslationUtil.getNameInTranslationSection(uiLocale)))
                        .build();
                translationNode.addChild(new PermissionNode(permission, nameData, Symbol.BULLET_BLUE_16,
                        Resources.FORMAT_FOLDER_4_STANDARD));
            }
            translationNode.addChild(new PermissionNode(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION,
                    UIName.DE("Übersetzungen verwalten"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            result.add(translationNode);
        }

        // The "Sonstiges" category exists only when CRM is enabled; within it, the
        // internal-modules and external-expenses rows also require adam.
        if (isCRMEnabled) {
            PermissionNode crm = createCategoryNode(UIName.DE("Sonstiges"));
            crm.addChild(new PermissionNode(SummaPermissions.IMPORT_ADRESS_EXCEL_FILES_PERMISSION,
                    UIName.DE("Adressen importieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            // Unlike the other rows, this permission is created in place from a template key
            // instead of taken from a constant.
            crm.addChild(new PermissionNode(SarahPermissions.TextTemplatePermissions.create("TextTemplatesDefault", true),
                    UIName.DE("Textbausteine editieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            crm.addChild(new PermissionNode(SummaPermissions.EDIT_FLAGS_PERMISSION,
                    UIName.DE("Flags konfigurieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            crm.addChild(new PermissionNode(SummaPermissions.EDIT_SIMPLE_CATEGORIES_PERMISSION,
                    UIName.DE("Kategorien konfigurieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            crm.addChild(new PermissionNode(SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION,
                    UIName.DE("Spesenkategorien konfigurieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            crm.addChild(new PermissionNode(SummaPermissions.EDIT_E_MAIL_ACCOUNTS_PERMISSION,
                    UIName.DE("E-Mail-Absender konfigurieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            crm.addChild(new PermissionNode(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION,
                    UIName.DE("Gesprächsformular in der Rolle 'TeamHR' bearbeiten"), Symbol.BULLET_BLUE_16,
                    Resources.FORMAT_FOLDER_4_STANDARD));
            if (adam) {
                crm.addChild(new PermissionNode(SarahPermissions.LicenseCalnoLioInternalModulesPermission,
                        UIName.DE("CalnoLio-interne Module lizenzieren"), Symbol.BULLET_BLUE_16,
                        Resources.FORMAT_FOLDER_4_STANDARD));
                crm.addChild(new PermissionNode(SummaPermissions.DELETE_EXTERNAL_EXPENSES_PERMISSION,
                        UIName.DE("Externe Spesen löschen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            }
            // This row uses the apps symbol instead of the blue bullet used for all other leaf
            // rows.
            crm.addChild(new PermissionNode(SarahPermissions.VIEW_APP_DETAILS,
                            UIName.DE("App-Details anzeigen"), Symbol.APPS, Resources.FORMAT_FOLDER_4_STANDARD));
            crm.addChild(new PermissionNode(SarahPermissions.MetaDataPermissions.SHOW_OPERATION_PROTOCOL,
                            UIName.DE("Betriebsprotokoll anzeigen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_FOLDER_4_STANDARD));
            result.add(crm);
        }

        // The list holds one to three categories: customizing always, translations only for adam,
        // "Sonstiges" only with CRM.
        return result;
    }

    /**
     * A category node has a null permission, so isPermissionHolder skips it and
     * PermissionNode.equals compares it by name.
     */
    private static PermissionNode createCategoryNode(@NotNull NameData nameData) {
        return new PermissionNode(null, nameData, Symbol.TRIANGLE_RED_16, Resources.FORMAT_CONTENT_BLACK_BOLD);
    }

    private static SarahAccessBridge getAccessBridge() {
        // SarahAccessBridge.getInstance is run inside AccessController.doPrivileged, so the lookup
        // uses this code's own privileges.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * This is the specialized model for this panel's treetable
     */
    private class OtherPermissionsTreeTableModel extends AbstractPermissionsExplorerTreeTableModel {

        /**
         * Binds the base explorer model to the enclosing handler and its tree table; it adds
         * nothing else.
         */
        private OtherPermissionsTreeTableModel(UIContext uiContext, TreeDataModel treeDataModel, boolean isEditable,
                AppFrameViewConfig appFrameViewConfig) {
            super(uiContext, OtherPermissionsTreeTableHandler.this, treeDataModel,
                    OtherPermissionsTreeTableHandler.this.getTreeTable(), isEditable, appFrameViewConfig);
        }
    }
}
