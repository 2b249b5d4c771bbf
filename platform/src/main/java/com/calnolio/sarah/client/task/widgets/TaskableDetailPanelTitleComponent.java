package com.calnolio.sarah.client.task.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.widgets.LNLabel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JComponent;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Shows in the title of a detail panel how many tasks the panel's object has. Task listeners hear
 * when the number changed since the panel was shown last.
 */
public class TaskableDetailPanelTitleComponent implements DetailPanelTitleComponent {

	@NotNull
	private final DetailPanelContext context;
	@NotNull
	private final Supplier<? extends DPSectionModel> modelSupplier;
	private final LNLabel label = new LNLabel();
	private final List<Runnable> taskListeners = new CopyOnWriteArrayList<>();
	private int shownTaskCount = -1;

	public TaskableDetailPanelTitleComponent(@NotNull DetailPanelContext context, @NotNull Supplier<? extends DPSectionModel> modelSupplier) {
		this.context = context;
		this.modelSupplier = modelSupplier;
	}

	/** The model of the panel, as the section has it now. */
	@NotNull
	public DPSectionModel getModel() {
		return modelSupplier.get();
	}

	public void addTaskListener(@NotNull Runnable listener) {
		taskListeners.add(listener);
	}

	public void removeTaskListener(@NotNull Runnable listener) {
		taskListeners.remove(listener);
	}

	private int currentTaskCount() {
		Object node = context.getCurrentExplorerNode();
		return node instanceof TreeDataNode ? ((TreeDataNode) node).getTaskableComponentConfiguration().getTaskCount() : 0;
	}

	@Override
	public String getSortKey() {
		return "task";
	}

	@Override
	public JComponent getJComponent() {
		return label;
	}

	@Override
	public void activate() {
		int count = currentTaskCount();
		label.setText(count == 1 ? UIText.DE("1 Aufgabe") : UIText.GLOBAL(count + " Aufgaben"));
		if (shownTaskCount >= 0 && shownTaskCount != count) {
			taskListeners.forEach(Runnable::run);
		}
		shownTaskCount = count;
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void usabilityChanged(boolean usable) {
		// the task count is read whether or not the panel can be edited
	}
}
