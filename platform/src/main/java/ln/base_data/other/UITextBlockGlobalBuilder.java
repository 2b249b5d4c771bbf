package ln.base_data.other;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeBuilder;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts a UITextBlock together from pieces; data pieces are shown in the language the block is
 * shown in.
 */
public final class UITextBlockGlobalBuilder {

	private final List<Object> parts = new ArrayList<>();

	private UITextBlockGlobalBuilder() {
	}

	@NotNull
	public static UITextBlockGlobalBuilder create() {
		return new UITextBlockGlobalBuilder();
	}

	@NotNull
	public static UITextBlockGlobalBuilder create(@Nullable Object first) {
		return new UITextBlockGlobalBuilder().append(first);
	}

	/**
	 * The values one after the other with the separator between them.
	 */
	@NotNull
	public static UITextBlock join(@NotNull Iterable<?> values, @Nullable Object separator) {
		UITextBlockGlobalBuilder builder = create();
		boolean first = true;
		for (Object value : values) {
			if (!first) {
				builder.append(separator);
			}
			builder.append(value);
			first = false;
		}
		return builder.toUITextBlock();
	}

	/**
	 * @param part a Data, a Translatable or any object (shown with String.valueOf); null adds nothing
	 */
	@NotNull
	public UITextBlockGlobalBuilder append(@Nullable Object part) {
		if (part != null && !(part instanceof Data && ((Data<?>) part).isNIL())) {
			parts.add(part);
		}
		return this;
	}

	@NotNull
	public UITextBlockGlobalBuilder appendLine() {
		return append("\n");
	}

	/**
	 * The part followed by a line break.
	 */
	@NotNull
	public UITextBlockGlobalBuilder appendLine(@Nullable Object part) {
		return append(part).appendLine();
	}

	@NotNull
	public UITextBlockGlobalBuilder appendLines(int count) {
		return append("\n".repeat(count));
	}

	@NotNull
	public UITextBlockGlobalBuilder appendSpace() {
		return append(" ");
	}

	@NotNull
	public UITextBlockGlobalBuilder appendTab() {
		return append("\t");
	}

	public boolean isEmpty() {
		return parts.isEmpty();
	}

	@NotNull
	public UITextBlock toUITextBlock() {
		if (parts.isEmpty()) {
			return UITextBlock.NIL;
		}
		// Every part is a parameter, so the pattern holds nothing but the unambiguous keys.
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			pattern.append(key(i));
		}
		UIUnicodeBuilder<UITextBlock, TextBlock>.TextPart builder = UITextBlock.textGlobal(pattern.toString());
		for (int i = 0; i < parts.size(); i++) {
			builder.param(key(i), parts.get(i));
		}
		return builder.build();
	}

	@NotNull
	public UITextBlock build() {
		return toUITextBlock();
	}

	private static String key(int i) {
		return "\u0001" + i + "\u0002";
	}

	@Override
	public String toString() {
		return toUITextBlock().getText();
	}
}
