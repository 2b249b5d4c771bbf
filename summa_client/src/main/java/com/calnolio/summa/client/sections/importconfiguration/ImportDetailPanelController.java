/*
 * Chooses the detail panel section class for the selected node of the import configuration tree
 * and links section models back to the tree view model. Placeholder OIDs -11 and -50 are the
 * pending new import and new data source nodes that ImportTreeViewModel checks. Other nodes are
 * mapped by the exact delegate class name. A node that matches nothing falls back to the folder
 * behaviour of the superclass.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.client.etl.fsa.DOMETLProcessDPSection;
import com.calnolio.summa.client.etl.fsa.ProgramETLProcessDPSection;
import com.calnolio.summa.client.program.ETLProgramDPSection;
import com.calnolio.summa.client.sections.importconfiguration.accountframework.AccountFrameworkGeneralDPSection;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableDPSection;
import com.calnolio.summa.shared.SuSaParserMetaInfo;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ImportDetailPanelController extends FolderElementDetailPanelController {

    /**
     * Null when the no-argument constructor is used; in that case configureDPSectionModel
     * registers no listener.
     */
    private final ImportTreeViewModel treeViewModel;

    public ImportDetailPanelController() {
        this(null);
    }

    public ImportDetailPanelController(@Nullable ImportTreeViewModel treeViewModel) {
        super();
        this.treeViewModel = treeViewModel;
    }

    @Override
    @Nullable
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object obj) {

        // A null selection returns null, and any object that is not an IdentifiableView throws
        // ClassCastException.
        IdentifiableView view = (IdentifiableView) obj;
        if (view == null) {
            return null;
        }

        List<Class<? extends DPSection>> result = new ArrayList<Class<? extends DPSection>>(1);
        // -11 is the OID that ImportTreeViewModel treats as a pending new data import.
        if (view.getObjectID() == -11L) {
            result.add(SuSaImportDPSection.class);
        } else if (view.getObjectID() == -50L) {
            Object defaultUserObject = view.getUserObject("defaultUserObject");
            // The identity comparison picks the program parser section only for the
            // LN_PROGRAM_PARSER_META_INFO instance itself; any other user object, or none, gets
            // SuSaParserDPSection.
            if (defaultUserObject != null && defaultUserObject == SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO) {
                result.add(LNProgramSuSaParserDPSection.class);
            } else {
                result.add(SuSaParserDPSection.class);
            }
        } else if (view.getDelegateClass() != null) {
            // Fully qualified class names are compared exactly; DataSource, LNScriptDataSource and
            // LNFWHDataSource all share SuSaParserDPSection.
            if (view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.SuSaImport")) {
                result.add(SuSaImportDPSection.class);
            } else if (view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.ImportFolder")) {
                result.add(SuSaImportFolderDPSection.class);
            } else if (view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.DataSource")
                    || view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.LNScriptDataSource")
                    || view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.LNFWHDataSource")) {
                result.add(SuSaParserDPSection.class);
            } else if (view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.LNAppDataSource")) {
                result.add(LNProgramSuSaParserDPSection.class);
            } else if (view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.AccountFramework")) {
                result.add(AccountFrameworkGeneralDPSection.class);
            } else if (view.getDelegateClass().equals("com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable")) {
                result.add(AssignmentTableDPSection.class);
            } else if (view.getDelegateClass().equals("com.calnolio.summa.database.etl.fsa.DOMETLProcessNode")) {
                result.add(DOMETLProcessDPSection.class);
            } else if (view.getDelegateClass().equals("com.calnolio.summa.database.etl.fsa.AppETLProcessNode")) {
                result.add(ProgramETLProcessDPSection.class);
            } else if (view.getDelegateClass().equals("com.calnolio.sarah.database.apps.PersistentApp")) {
                result.add(ETLProgramDPSection.class);
            }
        }
        // At most one class is ever added, and an empty result hands the decision to the
        // superclass.
        if (!result.isEmpty()) {
            return result;
        }

        return super.getCurrentDPSectionClassList(view);
    }

    @Override
    public void configureDPSectionModel(DPSectionModel dPSectionModel, boolean isClone) {
        // Only models that track import nodes are connected, so the tree can move its selection to
        // the OID that importNodeRemoved reports.
        if(treeViewModel != null && dPSectionModel instanceof ImportNodeAwareSectionModel) {
            ((ImportNodeAwareSectionModel)dPSectionModel).addImportNodeRemovedListener(treeViewModel);
        }

        super.configureDPSectionModel(dPSectionModel, isClone);
    }

    protected Permission getFolderEditingPermission(Object object) {
        // Casts the object to TreeDataNode and takes the required permission for that node from
        // SuSaImportPopupController.
        return SuSaImportPopupController.getRequiredPermission((TreeDataNode) object);
    }
}
