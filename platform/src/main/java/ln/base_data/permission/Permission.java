package ln.base_data.permission;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A right that users are granted to see (read) or change (write): a named permission of a
 * category, optionally bound to one object, to all objects of the category, or to an object and the
 * hierarchy below it. Granting a permission grants the permissions it implies.
 */
public final class Permission extends AbstractUnsortableData<Permission> {

	private static final long serialVersionUID = 1L;

	/**
	 * What a permission is bound to.
	 */
	public enum Kind {
		/** A plain named permission. */
		NAMED,
		/** A permission on one object. */
		OBJECT,
		/** A permission on every object of the category. */
		ALL_OBJECTS,
		/** Access to an object, with or without the objects below it. */
		HIERARCHY,
		/** The category as a whole. */
		CATEGORY
	}

	public static final Permission NIL = new Permission(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final Kind kind;
	private final boolean write;
	private final String name;
	private final String category;
	private final long objectID;
	private final boolean inherit;
	private final List<Permission> implied;

	private Permission(ValueType valueType) {
		super(valueType);
		kind = Kind.NAMED;
		write = false;
		name = "";
		category = "";
		objectID = 0;
		inherit = false;
		implied = List.of();
	}

	private Permission(Kind kind, boolean write, String name, String category, long objectID, boolean inherit, Permission[] implied) {
		this.kind = kind;
		this.write = write;
		this.name = Objects.requireNonNull(name);
		this.category = Objects.requireNonNull(category);
		this.objectID = objectID;
		this.inherit = inherit;
		this.implied = Collections.unmodifiableList(Arrays.asList(implied.clone()));
	}

	@NotNull
	public static Permission createPermission(boolean write, @NotNull String name, @NotNull String category) {
		return new Permission(Kind.NAMED, write, name, category, 0, false, new Permission[0]);
	}

	/**
	 * A permission that also grants the implied permissions.
	 */
	@NotNull
	public static Permission createPermission(boolean write, @NotNull String name, @NotNull String category, @NotNull Permission[] implied) {
		return new Permission(Kind.NAMED, write, name, category, 0, false, implied);
	}

	@NotNull
	public static Permission createObjectPermission(long objectID, boolean write, @NotNull String category) {
		return new Permission(Kind.OBJECT, write, "", category, objectID, false, new Permission[0]);
	}

	@NotNull
	public static Permission createAllObjectsPermission(boolean write, @NotNull String category) {
		return new Permission(Kind.ALL_OBJECTS, write, "", category, 0, false, new Permission[0]);
	}

	/**
	 * @param inherit whether the access reaches the objects below the object too
	 */
	@NotNull
	public static Permission createHierarchyAccessPermission(long objectID, boolean write, @NotNull String category, boolean inherit) {
		return new Permission(Kind.HIERARCHY, write, "", category, objectID, inherit, new Permission[0]);
	}

	@NotNull
	public static Permission createCategoryPermission(boolean write, @NotNull String category) {
		return new Permission(Kind.CATEGORY, write, "", category, 0, false, new Permission[0]);
	}

	@NotNull
	public Kind getKind() {
		return kind;
	}

	/**
	 * True for a permission to change, false for one to see.
	 */
	public boolean isWritePermission() {
		return write;
	}

	public boolean isAllObjectPermission() {
		return kind == Kind.ALL_OBJECTS;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public String getCategory() {
		return category;
	}

	/** The name the permission is known by; the same as {@link #getName()}. */
	@NotNull
	public String getValue() {
		return name;
	}

	/** The category of the permission; the same as {@link #getCategory()}. */
	@NotNull
	public String getPermissionCategory() {
		return category;
	}

	public boolean isObjectIDPermission() {
		return kind == Kind.OBJECT || kind == Kind.HIERARCHY;
	}

	public long getObjectID() {
		return objectID;
	}

	public boolean isInheritable() {
		return inherit;
	}

	public boolean isChildrenIncluded() {
		return kind == Kind.HIERARCHY && inherit;
	}

	/** The same access to the same object, reaching the objects below it or not. */
	@NotNull
	public Permission createIncludeChildren(boolean includeChildren) {
		return new Permission(Kind.HIERARCHY, write, name, category, objectID, includeChildren, implied.toArray(new Permission[0]));
	}

	@NotNull
	public List<Permission> getImpliedPermissions() {
		return implied;
	}

	/**
	 * True if granting this permission grants the other: the same permission, one it implies, or,
	 * for an all-objects permission, any object permission of its category and aspect.
	 */
	public boolean implies(@NotNull Permission other) {
		if (equals(other)) {
			return true;
		}
		if (!isNIL() && !other.isNIL() && kind == Kind.ALL_OBJECTS && other.isObjectIDPermission()
				&& category.equals(other.category) && write == other.write) {
			return true;
		}
		for (Permission permission : implied) {
			if (permission.implies(other)) {
				return true;
			}
		}
		return false;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	// Implied permissions don't take part: a permission is known by what it names.
	@Override
	protected boolean equalsNotNIL(Permission that) {
		return kind == that.kind && write == that.write && name.equals(that.name) && category.equals(that.category)
				&& objectID == that.objectID && inherit == that.inherit;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Objects.hash(kind, write, name, category, objectID, inherit);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(category + (name.isEmpty() ? "" : "." + name) + (isObjectIDPermission() ? "#" + objectID : ""));
	}

	public static final class Type extends AbstractDataType<Permission> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(90, NIL, ParameterCategory.OTHER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Berechtigung");
		}

		// kind;shared;objectID;inherit;category-length#category;name (implied permissions aren't kept)
		@Override
		protected String encodeNotNIL(Permission data) {
			return data.kind.name() + ";" + data.write + ";" + data.objectID + ";" + data.inherit + ";"
					+ data.category.length() + "#" + data.category + data.name;
		}

		@Override
		protected Permission decodeNotNIL(String data) {
			String[] parts = data.split(";", 5);
			String rest = parts[4];
			int hash = rest.indexOf('#');
			int length = Integer.parseInt(rest.substring(0, hash));
			String category = rest.substring(hash + 1, hash + 1 + length);
			String name = rest.substring(hash + 1 + length);
			return new Permission(Kind.valueOf(parts[0]), Boolean.parseBoolean(parts[1]), name, category, Long.parseLong(parts[2]),
					Boolean.parseBoolean(parts[3]), new Permission[0]);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
