/*
 * Holds the header values of an app's program file and converts them to and from an LNElement. The
 * constructor copies the deployment classes and optional values, so later changes to the caller's
 * collections don't reach the header. fromXMLElement reverses getLNXMLElement: the five attributes
 * become the scalar values, "DeploymentClass" children become the enum set, and "OptionalData"
 * children become typed Data values. Each OptionalData child carries a numeric type ID that
 * selects the decoder. equals compares every value, while hashCode uses only the program ID.
 */
package com.calnolio.sarah.database.apps;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.common.ide.nodes.mainclasses.LicenseType;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.UIName;
import ln.base_encode.DecodingException;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The header of an app's program file as kept in the model: the program's ID and name, its type,
 * how it is licensed, where it may be deployed and further optional values (e.g. "fwhVersion",
 * "hasHelp"). Immutable.
 */
public final class PersistentIDEFileHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of a program, e.g. "ln:app/Abc123"; it stays the same over the program's versions. */
	public static final class ProgramID implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String value;

		public ProgramID(@NotNull String value) {
			this.value = Objects.requireNonNull(value);
		}

		@NotNull
		public String stringValue() {
			return value;
		}

		/** The ID with the characters that are not allowed in a URL percent-encoded; ':' and '/' are kept. */
		@NotNull
		public String urlEncoded() {
			// URLEncoder uses form encoding, which turns a space into '+'. The replacements
			// restore ':' and '/' and turn that '+' into %20. A literal '+' in the ID is already
			// %2B and so stays as it is. For example, "ln:app/a b" encodes to "ln%3Aapp%2Fa+b",
			// which ends as "ln:app/a%20b".
			return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("%3A", ":").replace("%2F", "/").replace("+", "%20");
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ProgramID && ((ProgramID) o).value.equals(value);
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private final ProgramID programID;
	private final UIName programName;
	private final ProgramType programType;
	private final LicenseType licenseType;
	private final Set<AppDeploymentClass> deploymentClasses;
	private final Map<String, Data<?>> optionalData;

	public PersistentIDEFileHeader(@NotNull ProgramID programID, @NotNull UIName programName, @NotNull ProgramType programType,
			@NotNull LicenseType licenseType, @NotNull Set<AppDeploymentClass> deploymentClasses,
			@NotNull Map<String, ? extends Data<?>> optionalData) {
		this.programID = Objects.requireNonNull(programID);
		this.programName = Objects.requireNonNull(programName);
		this.programType = Objects.requireNonNull(programType);
		this.licenseType = Objects.requireNonNull(licenseType);
		// EnumSet.copyOf of an empty Collection that isn't itself an EnumSet throws
		// IllegalArgumentException, hence the separate empty branch. The EnumSet keeps declaration
		// order, so the XML lists the classes in enum order.
		this.deploymentClasses = deploymentClasses.isEmpty() ? EnumSet.noneOf(AppDeploymentClass.class) : EnumSet.copyOf(deploymentClasses);
		// The LinkedHashMap keeps the caller's iteration order, which becomes the order of the
		// OptionalData children in getLNXMLElement. A null map throws a NullPointerException here.
		this.optionalData = new LinkedHashMap<>(optionalData);
	}

	/**
	 * Reads the element written by {@link #getLNXMLElement(String)}.
	 *
	 * @throws IllegalArgumentException if an optional value can't be decoded
	 */
	@NotNull
	public static PersistentIDEFileHeader fromXMLElement(@NotNull LNElement element) {
		Set<AppDeploymentClass> classes = EnumSet.noneOf(AppDeploymentClass.class);
		for (LNElement child : element.getChildren("DeploymentClass")) {
			// valueOf throws IllegalArgumentException for a name the enum lacks. Repeated children
			// collapse into one entry of the set.
			classes.add(AppDeploymentClass.valueOf(child.getAttribute("name")));
		}
		Map<String, Data<?>> optional = new LinkedHashMap<>();
		for (LNElement child : element.getChildren("OptionalData")) {
			int typeID = XMLUtil.getInteger(child, "type");
			// The ID is the one written by getLNXMLElement from getDataType().getID(). If no type
			// has that ID, reading stops with the error below rather than skipping the value.
			DataType<?> type = DataType.forID(typeID);
			if (type == null) {
				throw new IllegalArgumentException("unknown data type " + typeID + " of optional data " + child.getAttribute("key"));
			}
			try {
				// put lets a later child with the same key replace an earlier one.
				optional.put(child.getAttribute("key"), (Data<?>) type.decode(child.getAttribute("value")));
			} catch (DecodingException e) {
				throw new IllegalArgumentException("can't decode optional data " + child.getAttribute("key"), e);
			}
		}
		UIName programName;
		try {
			programName = UIName.TYPE.decode(element.getAttribute("programName"));
		} catch (DecodingException e) {
			throw new IllegalArgumentException("can't decode program name " + element.getAttribute("programName"), e);
		}
		// Elements without a licenseType attribute are read as INCLUDED. An unknown programType
		// name makes valueOf throw IllegalArgumentException.
		return new PersistentIDEFileHeader(new ProgramID(element.getAttribute("programID")), programName,
				ProgramType.valueOf(element.getAttribute("programType")),
				LicenseType.valueOf(XMLUtil.containsAttribute(element, "licenseType") ? element.getAttribute("licenseType")
						: LicenseType.INCLUDED.name()),
				classes, optional);
	}

	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = new LNElement(tagName);
		element.setAttribute("programID", programID.stringValue());
		element.setAttribute("programName", programName.encode());
		element.setAttribute("programType", programType.name());
		element.setAttribute("licenseType", licenseType.name());
		for (AppDeploymentClass deploymentClass : deploymentClasses) {
			element.addChild(new LNElement("DeploymentClass").setAttribute("name", deploymentClass.name()));
		}
		for (Map.Entry<String, Data<?>> entry : optionalData.entrySet()) {
			// The type ID is written beside the encoded value so that fromXMLElement can pick the
			// matching decoder.
			element.addChild(new LNElement("OptionalData").setAttribute("key", entry.getKey())
					.setAttribute("type", XMLUtil.toString(entry.getValue().getDataType().getID()))
					.setAttribute("value", entry.getValue().encode()));
		}
		return element;
	}

	@NotNull
	public ProgramID getProgramID() {
		return programID;
	}

	@NotNull
	public UIName getProgramName() {
		return programName;
	}

	@NotNull
	public ProgramType getProgramType() {
		return programType;
	}

	@NotNull
	public LicenseType getLicenseType() {
		return licenseType;
	}

	@NotNull
	public Set<AppDeploymentClass> getDeploymentClasses() {
		// Returning an unmodifiable view keeps the header immutable without copying the set on
		// each call.
		return Collections.unmodifiableSet(deploymentClasses);
	}

	/** The optional value under the key; null if the header has none. */
	@Nullable
	public Data<?> getOptionalData(@NotNull String key) {
		return optionalData.get(key);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PersistentIDEFileHeader)) {
			return false;
		}
		PersistentIDEFileHeader other = (PersistentIDEFileHeader) o;
		// ProgramType and LicenseType are enums, so == compares them.
		return programID.equals(other.programID) && programName.equals(other.programName) && programType == other.programType
				&& licenseType == other.licenseType && deploymentClasses.equals(other.deploymentClasses)
				&& optionalData.equals(other.optionalData);
	}

	@Override
	public int hashCode() {
		// This stays consistent with equals because equal headers always share a program ID.
		// Headers that differ only in other values hash alike.
		return programID.hashCode();
	}

	@Override
	public String toString() {
		return programName + " (" + programID + ")";
	}
}
