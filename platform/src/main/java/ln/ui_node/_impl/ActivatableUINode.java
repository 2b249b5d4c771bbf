/*
 * Wraps a UI node and ties its activation to the Swing hierarchy: being added to a displayable
 * parent activates it, and being removed deactivates it. The active flag makes both transitions
 * idempotent, so each callback runs once per real change.
 */
package ln.ui_node._impl;

import java.util.function.Consumer;

import ln.ui_node.Activatable;
import ln.ui_node.UINode;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a UI node and runs the given actions when it becomes active (shown) and inactive again.
 */
public class ActivatableUINode extends UINode implements Activatable {

	private final UINode node;
	private final Consumer<UINode> onActivate;
	private final Consumer<UINode> onDeactivate;
	private boolean active;

	public ActivatableUINode(@NotNull UINode node) {
		this(node, n -> {
		}, n -> {
		});
	}

	public ActivatableUINode(@NotNull UINode node, @NotNull Consumer<UINode> onActivate, @NotNull Consumer<UINode> onDeactivate) {
		super(node);
		this.node = node;
		this.onActivate = onActivate;
		this.onDeactivate = onDeactivate;
	}

	@NotNull
	public UINode getNode() {
		return node;
	}

	@Override
	public void activate() {
		// Repeated addNotify calls, or a manual activate before display, fire onActivate only
		// once.
		if (!active) {
			active = true;
			onActivate.accept(node);
		}
	}

	@Override
	public void deactivate() {
		if (active) {
			active = false;
			onDeactivate.accept(node);
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		activate();
	}

	@Override
	public void removeNotify() {
		deactivate();
		super.removeNotify();
	}
}
