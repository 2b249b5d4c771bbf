/*
 * Builds an explorer-detail section that has no view model of its own until its header panel sets
 * one: a combo box of users whose choice decides which user's tasks the tree shows. The panel
 * fills the combo from the user data model and preselects the stored or current user. Each choice,
 * and the constructor once, calls showTasks, which stores the choice per current user and replaces
 * the explorer's view and control model with a TasksOfUsersDataModelGenerator model for the
 * workspace element and chosen user.
 */
package com.calnolio.sarah.client.sections.task;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerHeaderPanel;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.client.viewconfig.SarahAppFrameViewConfig;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGeneratorParameter;

import javax.swing.JComboBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The section of a workspace of other users' tasks: the tasks assigned to the user chosen in its header. The choice
 * is kept in the view settings per current user, who sees the own tasks until choosing another user.
 */
public class TasksOfUsersSectionGenerator implements SectionGenerator {

	@Override
	public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) {
		long workspaceElementOID = ((ModelLocaleSectionClass) sectionClass).getWorkspaceElementOID();
		DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, new ModelLocaleNameSupport(workspaceElementOID));
		section.setKey(sectionClass.getKey());
		section.getExplorer().setFormatModel(new NodeFormatModel());
		section.getExplorer().setNavigationController(new ObjectIDNavigationController(section));
		section.setDetailPanelController(new TreeSectionDetailPanelController(-1L));
		section.setToolBar(new ExplorerDetailSectionToolBar(section));
		section.setSymbol(sectionClass.getSymbol());
		// Only a SarahAppFrameViewConfig can keep the chosen user; with any other view config the
		// choice is not stored and every new section starts at the current user.
		SarahAppFrameViewConfig viewConfig = config.getAppFrameViewConfig() instanceof SarahAppFrameViewConfig
				? (SarahAppFrameViewConfig) config.getAppFrameViewConfig() : null;
		// Building the header panel already sets the first view model, so the section leaves
		// generate showing tasks whenever at least one user exists.
		section.getExplorer().setExplorerHeaderPanel(new UserHeaderPanel(section, workspaceElementOID, viewConfig));
		return section;
	}

	/** The choice of the user whose tasks the section shows. */
	private static final class UserHeaderPanel extends AbstractExplorerHeaderPanel {

		private static final long serialVersionUID = 1L;

		private final JComboBox<TreeDataNode> users = new JComboBox<>();
		private final transient DefaultExplorerDetailSection section;
		private final long workspaceElementOID;
		private final transient SarahAppFrameViewConfig viewConfig;
		/**
		 * Read once when the panel is built; it is both the default choice and the key under which
		 * the view config keeps the choice.
		 */
		private final long currentUserOID = SarahAccessBridge.getInstance().getUser().getObjectID();

		UserHeaderPanel(@NotNull DefaultExplorerDetailSection section, long workspaceElementOID, @Nullable SarahAppFrameViewConfig viewConfig) {
			this.section = section;
			this.workspaceElementOID = workspaceElementOID;
			this.viewConfig = viewConfig;
			TreeDataModel userModel = DataModelAccess.get(UserDataModelGenerator.class);
			// Without a view config, or with no stored choice, the current user is the one
			// preselected.
			long chosen = viewConfig == null ? currentUserOID : viewConfig.getSelectedTasksOfUsersUser(currentUserOID);
			// The users are the children of the root's first child. If no user's OID matches the
			// chosen one, the combo keeps the first user added, which an empty JComboBox selects
			// on its own; e.g. a stored user no longer listed falls back to the first.
			for (TreeDataNode user : userModel.getRoot().getChild(0).getChildren()) {
				users.addItem(user);
				if (user.getObjectID() == chosen) {
					users.setSelectedItem(user);
				}
			}
			// The listener is added after filling, so the setSelectedItem calls in the loop do not
			// each load a task model.
			users.addActionListener(e -> showTasks());
			initUI();
			// No action event has fired yet, so the first task model is loaded explicitly here.
			showTasks();
		}

		private void showTasks() {
			TreeDataNode user = (TreeDataNode) users.getSelectedItem();
			// Null only while the combo is empty, i.e. the user model had no users; then the
			// section keeps no view model.
			if (user == null) {
				return;
			}
			if (viewConfig != null) {
				// The choice is stored before the tasks are fetched, so it is kept even if
				// fetching fails.
				viewConfig.setSelectedTasksOfUsersUser(currentUserOID, user.getObjectID());
			}
			// Each choice reads a fresh data model keyed by workspace element and user; earlier
			// models are simply replaced in the explorer.
			TreeDataModel dataModel = DataModelAccess.get(TasksOfUsersDataModelGenerator.class,
					new TasksOfUsersDataModelGeneratorParameter(workspaceElementOID, user.getObjectID()));
			ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(dataModel, section.getExplorerContext());
			section.getExplorer().setViewModel(viewModel);
			section.getExplorer().setControlModel(viewModel);
		}

		@Override
		protected void addComponents(HorizontalFormFlowLayout layout) {
			layout.addColumn(users);
		}

		/**
		 * The user list is read only in the constructor, so activating the section does not
		 * refresh it.
		 */
		@Override
		public void activate() {
			// the users are read when the section is made
		}

		@Override
		public void deactivate() {
			// see activate
		}
	}
}
