package com.calnolio.sarah.database.model.workspace.rql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPartExternalizer;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.tree.Node;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the REST (RQL) resources of model elements: names, symbols, row formats, levels,
 * descriptions, and the messages of refused requests.
 */
public final class RQLUtil {

	private RQLUtil() {
	}

	/** The global name of the element. */
	@NotNull
	public static Name getName(@NotNull Identifiable element) {
		return element.getNameData().getGlobalName();
	}

	/** The symbol the element is shown with. */
	@NotNull
	public static Symbol getSymbol(@NotNull Identifiable element) {
		if (element instanceof Node) {
			return ((Node) element).getSymbol();
		}
		Symbol symbol = element.createIdentifiableView().getSymbol();
		return symbol == null ? Symbol.NIL : symbol;
	}

	@NotNull
	public static RowFormat getRowFormat(@Nullable Integer rowFormatID) {
		return rowFormatID == null ? RowFormat.NIL : RowFormat.valueOf(rowFormatID);
	}

	/**
	 * The depth of the element in its hierarchy: 0 for an element without parent, else one more
	 * than its parent's.
	 *
	 * @param countFromOne whether the topmost element has level 1 rather than 0
	 */
	@NotNull
	public static Int32 calculateLevel(@NotNull Object element, boolean countFromOne) {
		int level = countFromOne ? 1 : 0;
		Object current = getParent(element);
		while (current != null && level < 10_000) {
			level++;
			current = getParent(current);
		}
		return Int32.valueOf(level);
	}

	/** The parent of an element of any hierarchy (a node, folder element, ...); null at the top. */
	@Nullable
	private static Object getParent(@NotNull Object element) {
		if (element instanceof Node) {
			return ((Node) element).getParent();
		}
		try {
			Method method = element.getClass().getMethod("getParent");
			if (method.getParameterCount() == 0) {
				return method.invoke(element);
			}
		} catch (NoSuchMethodException e) {
			return null;
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("parent of " + element + " can't be read", e);
		}
		return null;
	}

	/** The description as the binary form that travels in RQL messages. */
	@NotNull
	public static Binary getBinary(@Nullable MediaDocument document) {
		return document == null ? Binary.NIL : Binary.valueOf(MediaPartExternalizer.toByteArray(document));
	}

	/** The description in a binary made by getBinary; NIL gives an empty document. */
	@NotNull
	public static MediaDocument toMediaDocument(@Nullable Binary binary) {
		if (binary == null || binary.isNIL()) {
			return new MediaDocument();
		}
		return MediaPartExternalizer.fromByteArray(binary.getBytes());
	}

	/** Sets the name and the attribute values given in an RQL update. */
	public static void updateNameAndAttributes(@NotNull Identifiable element, @NotNull NameAndAttributes nameAndAttributes) {
		if (nameAndAttributes.isNIL()) {
			return;
		}
		NameData<?> name = nameAndAttributes.getElementName();
		if (element instanceof DefaultIdentifiable && name != null && !name.isNIL()
				&& ((DefaultIdentifiable) element).setNameWithoutFiring(name)) {
			element.scheduleModelEditEvent();
		}
		if (element instanceof Attributable && !nameAndAttributes.getAttributes().isEmpty()) {
			ModelRoot.current().getAttributeValueModel().updateAttributeValues((Attributable) element,
					new java.util.HashMap<String, Object>(nameAndAttributes.getAttributes()));
		}
	}

	/** Sets the name given as UI name in an RQL update. */
	public static void updateUIName(@NotNull Identifiable element, @Nullable UIName name) {
		if (name != null && !name.isNIL() && element instanceof DefaultIdentifiable
				&& ((DefaultIdentifiable) element).setNameWithoutFiring(name)) {
			element.scheduleModelEditEvent();
		}
	}

	/** The name with the attribute values of an attributable element; just the name else. */
	@NotNull
	public static NameAndAttributes createNameAndAttributesIfAttributable(@NotNull Identifiable element) {
		if (element instanceof Attributable) {
			return NameAndAttributes.valueOf(element.getNameData(),
					ModelRoot.current().getAttributeValueModel().getAttributeValues((Attributable) element));
		}
		return NameAndAttributes.valueOf(element.getNameData());
	}

	/** Refuses a create request that lacks the named value. */
	public static void throwMissingElementCreateException(@NotNull NameData<?> missingElement) {
		throw new IllegalUserActionException((Data) UIText.textDE("Zum Anlegen fehlt die Angabe '%1'.")
				.param("%1", (Data) missingElement).build());
	}

	/** Refuses a create request whose element is of the wrong kind. */
	public static void throwMissingElementCreateException(@NotNull NameData<?> missingElement, @Nullable Class<?> found,
			@NotNull Class<?> expected) {
		throw new IllegalUserActionException((Data) UIText.textDE("Zum Anlegen fehlt die Angabe '%1' (erwartet: %2, erhalten: %3).")
				.param("%1", (Data) missingElement).param("%2", expected.getSimpleName())
				.param("%3", found == null ? "-" : found.getSimpleName()).build());
	}

	/** Refuses renaming a root folder. */
	public static void throwFolderRenameException() {
		throw new IllegalUserActionException((Data) UIText.DE("Ein Wurzelordner kann nicht umbenannt werden."));
	}

	/** Refuses an update that would set the value to NIL. */
	public static void throwNilInvalidUpdateException(@NotNull String elementName) {
		throw new IllegalUserActionException((Data) UIText.textDE("Der Wert '%1' darf nicht leer sein.")
				.param("%1", elementName).build());
	}
}
