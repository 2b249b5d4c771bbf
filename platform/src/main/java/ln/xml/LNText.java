package ln.xml;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A text node in the content of an XML element.
 */
public class LNText extends LNContent {

	@NotNull
	private final String text;

	public LNText(@NotNull String text) {
		this.text = text;
	}

	@NotNull
	public String getText() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LNText && text.equals(((LNText) o).text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text);
	}

	@Override
	public String toString() {
		return text;
	}
}
