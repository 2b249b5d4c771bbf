/*
 * A transparent Swing panel with a border layout that keeps the identifier it was built with and
 * uses that identifier as its component name.
 */
package ln.ui_visual;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import ln.base_data.text.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * A visual element (a Swing panel) known by its identifier.
 */
public class Visual extends JPanel {

	private final Identifier identifier;

	public Visual(@NotNull Identifier identifier) {
		super(new BorderLayout());
		this.identifier = identifier;
		setOpaque(false);
		// A NIL identifier leaves the Swing name unset.
		if (!identifier.isNIL()) {
			setName(identifier.toString());
		}
	}

	@NotNull
	public Identifier getIdentifier() {
		return identifier;
	}
}
