package ln.base_data.locale;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A BCP 47 language tag such as de-DE. Instances are canonical: equal tags are the same object.
 */
public final class LanguageTag extends AbstractNaturalOrderedData<LanguageTag> {

	private static final long serialVersionUID = 1L;
	private static final ConcurrentHashMap<String, LanguageTag> CACHE = new ConcurrentHashMap<>();

	public static final LanguageTag NIL = new LanguageTag(NIL_INSTANCE);
	public static final Type TYPE = new Type();
	public static final LanguageTag de_DE = valueOf("de-DE");
	public static final LanguageTag en_US = valueOf("en-US");

	private final String tag;

	private LanguageTag(ValueType valueType) {
		super(valueType);
		tag = "";
	}

	private LanguageTag(String tag) {
		this.tag = tag;
	}

	/**
	 * @param tag a tag like "de-DE" or "de_DE"; null or "" give NIL
	 */
	@NotNull
	public static LanguageTag valueOf(@Nullable String tag) {
		if (tag == null || tag.isEmpty()) {
			return NIL;
		}
		String normalized = Locale.forLanguageTag(tag.replace('_', '-')).toLanguageTag();
		return CACHE.computeIfAbsent(normalized, LanguageTag::new);
	}

	@NotNull
	public static LanguageTag valueOf(@NotNull Locale locale) {
		return valueOf(locale.toLanguageTag());
	}

	/**
	 * The language alone, as the old two-letter code ("de"); "" for NIL.
	 */
	@NotNull
	public String getLegacyLanguage() {
		return toLocale().getLanguage();
	}

	/**
	 * The tag of an old locale key such as "de_DE" or "de".
	 */
	@NotNull
	public static LanguageTag getLegacyLanguage(@Nullable String legacyLocale) {
		return valueOf(legacyLocale);
	}

	/** The tag as a name, e.g. "de-DE"; NIL for NIL. */
	@NotNull
	public Name getLanguageTag() {
		return Name.safeValueOf(tag);
	}

	@NotNull
	public Name getName() {
		return getLanguageTag();
	}

	/** The language part ("de"). */
	@NotNull
	public LanguageCode getLanguageCode() {
		return new LanguageCode(toLocale().getLanguage());
	}

	/** The country part ("DE"); empty when the tag has none. */
	@NotNull
	public CountryCode getCountryCode() {
		return new CountryCode(toLocale().getCountry());
	}

	@NotNull
	public Locale toLocale() {
		return isNIL() ? Locale.ROOT : Locale.forLanguageTag(tag);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(LanguageTag that) {
		return tag.equals(that.tag);
	}

	@Override
	protected int hashCodeNotNIL() {
		return tag.hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull LanguageTag that) {
		return tag.compareTo(that.tag);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(toLocale().getDisplayName(context.getLocale()));
	}

	private Object readResolve() {
		return isNIL() ? NIL : valueOf(tag);
	}

	/** The language part of a tag. */
	public record LanguageCode(@NotNull String getLanguageCode) {
		public boolean isNIL() {
			return getLanguageCode.isEmpty();
		}
	}

	/** The country part of a tag. */
	public record CountryCode(@NotNull String getCountryCode) {
		public boolean isNIL() {
			return getCountryCode.isEmpty();
		}
	}

	public static final class Type extends AbstractDataType<LanguageTag> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(40, NIL, ParameterCategory.OTHER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Sprache");
		}

		@Override
		protected String encodeNotNIL(LanguageTag data) {
			return data.tag;
		}

		@Override
		protected LanguageTag decodeNotNIL(String data) {
			return valueOf(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
