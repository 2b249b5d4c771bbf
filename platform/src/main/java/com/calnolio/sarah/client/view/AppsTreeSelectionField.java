package com.calnolio.sarah.client.view;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ViewFilterTreeViewModelDecorator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.app.AppsDataModelGenerator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A field for choosing a blueprint (an app) from the tree of apps. Only blueprints for one of the
 * given deployment classes that the filter accepts are shown, with the folders leading to them;
 * deprecated blueprints are hidden.
 */
public class AppsTreeSelectionField extends TreeSelectionField {

	/** The delegate class of the tree nodes of blueprints. */
	public static final String BLUEPRINT_DELEGATE_CLASS = "com.calnolio.sarah.database.apps.DefaultBlueprint";

	/** Decides which blueprints may be chosen. */
	@FunctionalInterface
	public interface BlueprintFilter {

		BlueprintFilter ACCEPT_ALL = node -> true;

		boolean isAccepted(TreeDataNode blueprint);
	}

	@NotNull
	private final BlueprintFilter filter;
	@NotNull
	private final List<AppDeploymentClass> deploymentClasses;
	@NotNull
	private final ViewFilterTreeViewModelDecorator<TreeDataNode> viewModel;

	/** Blueprints of the deployment classes (of all if none is given). */
	public AppsTreeSelectionField(AppDeploymentClass... deploymentClasses) {
		this(BlueprintFilter.ACCEPT_ALL, deploymentClasses);
	}

	/** Blueprints of the deployment classes (of all if none is given), the choice kept in the selection model. */
	public AppsTreeSelectionField(@NotNull com.calnolio.lisa.selection.SelectionModel selectionModel,
			AppDeploymentClass... deploymentClasses) {
		this(BlueprintFilter.ACCEPT_ALL, deploymentClasses);
		initSelectionField(selectionModel);
	}

	/** Blueprints of the deployment classes (of all if none is given) that the filter accepts. */
	public AppsTreeSelectionField(@NotNull BlueprintFilter filter, AppDeploymentClass... deploymentClasses) {
		this.filter = filter;
		this.deploymentClasses = deploymentClasses == null ? List.of() : Arrays.asList(deploymentClasses);
		TreeViewModel apps = new TreeViewModel((TreeDataModel) DataModelAccess.get(AppsDataModelGenerator.class));
		viewModel = new ViewFilterTreeViewModelDecorator<>(apps, this::isSelectable,
				ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior.LOGIC);
		DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel(new SortedLNTreeTableModel(viewModel), new NodeFormatModel(),
				null, true);
		model.setSelectionValidator(path -> check(model, path));
		setTreeSelectionFieldModel(model);
	}

	/** Whether the node is a blueprint that may be chosen. */
	public boolean isSelectable(@NotNull TreeDataNode node) {
		if (!BLUEPRINT_DELEGATE_CLASS.equals(node.getDelegateClass()) || Boolean.TRUE.equals(node.getUserObject("deprecated"))) {
			return false;
		}
		if (!deploymentClasses.isEmpty()) {
			Object classes = node.getUserObject(AppDeploymentClass.class.getName());
			if (!(classes instanceof Collection) || deploymentClasses.stream().noneMatch(((Collection<?>) classes)::contains)) {
				return false;
			}
		}
		return filter.isAccepted(node);
	}

	private void check(DefaultTreeSelectionFieldModel model, TreeSelectionFieldTreePath path) throws SelectionException {
		if (path == null || TreeSelectionFieldTreePath.EMPTY.equals(path)) {
			return;
		}
		Object selected = model.toObject(path);
		if (!(selected instanceof TreeDataNode) || !isSelectable((TreeDataNode) selected)) {
			throw new SelectionException(UIText.DE("Bitte wählen Sie einen Bauplan aus!"));
		}
	}

	@Override
	public void activate() {
		viewModel.activate();
		super.activate();
	}

	@Override
	public void deactivate() {
		viewModel.deactivate();
		super.deactivate();
	}
}
