/*
 * A panel that converts its symbol to a Swing icon once, when it is built, and shows that icon in
 * a label.
 */
package ln.ui_visual.control;

import javax.swing.Icon;
import javax.swing.JLabel;

import com.calnolio.lisa.util.SymbolUtil;

import ln.base_data.other.Symbol;
import ln.base_data.text.Identifier;
import ln.ui_visual.Visual;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visual showing the icon of a symbol (blank where the symbol has none).
 */
public class ImageVisual extends Visual {

	private final Symbol symbol;
	@Nullable
	private final Icon icon;

	public ImageVisual(@NotNull Symbol symbol) {
		// With NIL, the panel gets no Swing name.
		super(Identifier.NIL);
		this.symbol = symbol;
		// getIcon returns this stored result, which may be null; a label given null shows no icon.
		this.icon = SymbolUtil.toSwingIcon(symbol);
		add(new JLabel(icon));
	}

	@NotNull
	public Symbol getSymbol() {
		return symbol;
	}

	@Nullable
	public Icon getIcon() {
		return icon;
	}
}
