package com.calnolio.common.dom.base.section;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNPanel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The section editing a document: it holds the document (its root node), knows whether it was changed since it was
 * last saved, and keeps the actions whose state follows that (e.g. "save").
 */
public class DOMExplorerDetailSection extends LNPanel {

	private static final long serialVersionUID = 1L;

	private final UIContext uiContext;
	private final DOMSectionConfig sectionConfig;
	private AbstractDOMRootNode currentDOMRoot;
	private boolean changed;
	private final List<DOMUserActions.StatefulUserAction> statefulUserActions = new CopyOnWriteArrayList<>();

	public DOMExplorerDetailSection(@NotNull UIContext uiContext, @NotNull DOMSectionConfig sectionConfig, @NotNull AbstractDOMRootNode root) {
		this.uiContext = uiContext;
		this.sectionConfig = sectionConfig;
		this.currentDOMRoot = root;
	}

	@NotNull
	public UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	public DOMSectionConfig getSectionConfig() {
		return sectionConfig;
	}

	@NotNull
	public AbstractDOMRootNode getCurrentDOMRoot() {
		return currentDOMRoot;
	}

	/** Shows another document (e.g. one loaded anew); it counts as unchanged. */
	public void setCurrentDOMRoot(@NotNull AbstractDOMRootNode root) {
		this.currentDOMRoot = root;
		clearChangeFlag();
	}

	/** Whether the document was changed since it was last saved. */
	public boolean hasChanged() {
		return changed || currentDOMRoot.isModified();
	}

	/** Notes that the document was changed. */
	public void setChanged() {
		changed = true;
		updateStatefulUserActions();
	}

	/** Notes that the document was saved. */
	public void clearChangeFlag() {
		changed = false;
		currentDOMRoot.clearModified();
		updateStatefulUserActions();
	}

	/** Adds an action whose state follows the section's; it is brought up to date at once. */
	public void addStatefulUserAction(@NotNull DOMUserActions.StatefulUserAction action) {
		statefulUserActions.add(action);
		action.updateState();
	}

	public void updateStatefulUserActions() {
		for (DOMUserActions.StatefulUserAction action : statefulUserActions) {
			action.updateState();
		}
	}

	@Nullable
	public XWindow getXWindowOrNull() {
		return isDisplayable() ? XWindow.ancestorOf(this) : uiContext.getXWindow();
	}

	@Nullable
	public XWindow getXWindow() {
		XWindow window = getXWindowOrNull();
		return window != null ? window : uiContext.getXWindow();
	}
}
