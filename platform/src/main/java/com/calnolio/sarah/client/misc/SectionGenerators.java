package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.locale.UILocaleNameSupport;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.client.tree.TreeSectionPopupController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeSectionClass;

import org.jetbrains.annotations.NotNull;

/** Generators of the sections the workspace opens. */
public final class SectionGenerators {

	private SectionGenerators() {
	}

	/**
	 * Builds the section of a tree ({@link TreeSectionClass}): an explorer over the tree's data model, its context
	 * menu, the detail panel of the tree's node types, navigation to a node by its object id and a tool bar, which
	 * subclasses may replace.
	 */
	public static class TreeSectionGenerator implements SectionGenerator {

		@Override
		public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) throws InsufficientSectionAccessException {
			long treeOID = ((TreeSectionClass) sectionClass).getTreeOID();
			if (sectionClass.needsTreePermission()
					&& !SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(treeOID, false))) {
				throw new InsufficientSectionAccessException("No read permission for the tree " + treeOID);
			}
			ObjectDataModelGeneratorParameter parameter = new ObjectDataModelGeneratorParameter(TreeDMG.class, treeOID);
			DataModel dataModel = DataModelAccess.get(TreeDMG.class, parameter);

			DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, new UILocaleNameSupport(sectionClass.getName()));
			ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(dataModel, section.getExplorerContext());
			viewModel.setUserInteractionController(new TreeSectionPopupController(viewModel, section.getExplorerContext(), treeOID) {
			});
			section.getExplorer().setFormatModel(new NodeFormatModel());
			section.getExplorer().setViewModel(viewModel);
			section.getExplorer().setControlModel(viewModel);
			section.setDetailPanelController(new TreeSectionDetailPanelController(treeOID));
			section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));
			section.setToolBar(createToolBar(section, TreeDMG.class, parameter));
			section.setKey(sectionClass.getKey());
			section.setSymbol(sectionClass.getSymbol());
			return section;
		}

		/** The tool bar of the section; the data model generator and its parameter select the tree shown. */
		@NotNull
		protected ExplorerDetailSectionToolBar createToolBar(DefaultExplorerDetailSection section,
				Class<? extends DataModelGenerator> dataModelGenerator, ObjectDataModelGeneratorParameter dataModelGeneratorParameter) {
			return new ExplorerDetailSectionToolBar(section);
		}

		/**
		 * A tree section tool bar that keeps the data model generator and parameter of the section's tree, for the
		 * forms (dialogs) its subclasses' actions open on that tree.
		 */
		protected static class FormDialogRequest extends ExplorerDetailSectionToolBar {

			private final Class<? extends DataModelGenerator> dataModelGenerator;
			private final ObjectDataModelGeneratorParameter dataModelGeneratorParameter;

			public FormDialogRequest(@NotNull DefaultExplorerDetailSection section, @NotNull Class<? extends DataModelGenerator> dataModelGenerator,
					@NotNull ObjectDataModelGeneratorParameter dataModelGeneratorParameter) {
				super(section);
				this.dataModelGenerator = dataModelGenerator;
				this.dataModelGeneratorParameter = dataModelGeneratorParameter;
			}

			@NotNull
			public Class<? extends DataModelGenerator> getDataModelGenerator() {
				return dataModelGenerator;
			}

			@NotNull
			public ObjectDataModelGeneratorParameter getDataModelGeneratorParameter() {
				return dataModelGeneratorParameter;
			}
		}
	}
}
