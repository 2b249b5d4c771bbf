package ln.ui_node;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A piece of user interface (a Swing panel).
 */
public class UINode extends JPanel {

	public UINode() {
		super(new BorderLayout());
		setOpaque(false);
	}

	/** A node showing the given component. */
	public UINode(Component content) {
		this();
		add(content, BorderLayout.CENTER);
	}
}
