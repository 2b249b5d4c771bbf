package com.calnolio.summa.shared.container.referencePosition;

import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of a reference position: the value holder it refers to, which positions and
 * transaction types it leaves out or takes, and per referenced object the name, color, format and
 * icon shown instead of the object's own.
 */
public class ReferencePositionContainer implements Serializable {

	private long valueHolderOID;
	private long referencePositionModelOID;
	private final List<Long> positionExceptionOIDs = new ArrayList<>();
	private final List<Long> transactionTypeOIDs = new ArrayList<>();
	private boolean directReference;
	private boolean individualTTs;
	private boolean drillDownEnabled;
	private boolean invertSign;
	private boolean showOriginalComments;
	private boolean invertChildViewValues;
	@Nullable
	private PositionModelType positionModelType;
	private IndividualSettings individualSettings = new IndividualSettings();

	public ReferencePositionContainer() {
	}

	public static ReferencePositionContainer create() {
		return new ReferencePositionContainer();
	}

	public long getValueHolderOID() {
		return valueHolderOID;
	}

	public void setReferenceValueHolderOID(long valueHolderOID) {
		this.valueHolderOID = valueHolderOID;
	}

	public long getReferencePositionModelOID() {
		return referencePositionModelOID;
	}

	public void setReferencePositionModelOID(long referencePositionModelOID) {
		this.referencePositionModelOID = referencePositionModelOID;
	}

	/** The positions below the value holder left out of the reference, in a list of its own that its panel edits. */
	public List<Long> getPositionExceptionOIDs() {
		return new ArrayList<>(positionExceptionOIDs);
	}

	public void setPositionExceptionOIDList(@Nullable List<Long> oids) {
		positionExceptionOIDs.clear();
		if (oids != null) {
			positionExceptionOIDs.addAll(oids);
		}
	}

	/** The transaction types taken when {@link #isIndividualTTs()}, in a list of its own that its panel edits. */
	public List<Long> getTransactionTypeOIDs() {
		return new ArrayList<>(transactionTypeOIDs);
	}

	public void setTransActionTypeOIDs(@Nullable List<Long> oids) {
		transactionTypeOIDs.clear();
		if (oids != null) {
			transactionTypeOIDs.addAll(oids);
		}
	}

	public boolean isDirectReference() {
		return directReference;
	}

	public void setDirectReference(boolean directReference) {
		this.directReference = directReference;
	}

	public boolean isIndividualTTs() {
		return individualTTs;
	}

	public void setIndividualTTs(boolean individualTTs) {
		this.individualTTs = individualTTs;
	}

	public boolean isDrillDownEnabled() {
		return drillDownEnabled;
	}

	public void setDrillDownEnabled(boolean drillDownEnabled) {
		this.drillDownEnabled = drillDownEnabled;
	}

	public boolean isInvertSign() {
		return invertSign;
	}

	public void setInvertSign(boolean invertSign) {
		this.invertSign = invertSign;
	}

	public boolean isShowOriginalComments() {
		return showOriginalComments;
	}

	public void setShowOriginalComments(boolean showOriginalComments) {
		this.showOriginalComments = showOriginalComments;
	}

	/** Whether the values of the referenced children are shown inverted (set for the view only). */
	public boolean isInvertChildViewValues() {
		return invertChildViewValues;
	}

	public void setInvertChildViewValues(boolean invertChildViewValues) {
		this.invertChildViewValues = invertChildViewValues;
	}

	/** The type of the position model the reference position lies in. */
	@Nullable
	public PositionModelType getPositionModelType() {
		return positionModelType;
	}

	public void setPositionModelType(@Nullable PositionModelType positionModelType) {
		this.positionModelType = positionModelType;
	}

	@NotNull
	public IndividualSettings getIndividualSettings() {
		return individualSettings;
	}

	public void setIndividualSettings(@NotNull IndividualSettings individualSettings) {
		this.individualSettings = individualSettings;
	}

	/** The OIDs of the referenced objects that have a setting. */
	@NotNull
	public List<Long> getKeyOIDs() {
		return new ArrayList<>(individualSettings.getSettings().keySet());
	}

	/** A new, empty set of individual settings. */
	@NotNull
	public static IndividualSettings createNewIndividualSettings() {
		return new IndividualSettings();
	}

	/** A new setting with nothing individual. */
	@NotNull
	public static IndividualSetting createNewIndividualSetting() {
		return new IndividualSetting();
	}

	public void setIndividualSetting(long objectOID, @NotNull IndividualSetting setting) {
		individualSettings.setIndividualSetting(objectOID, setting);
	}

	/** The setting of the referenced object; a new one (nothing individual) when there is none yet. */
	@NotNull
	public IndividualSetting getIndividualSetting(long objectOID) {
		return individualSettings.getIndividualSetting(objectOID);
	}

	/**
	 * The individual settings of the referenced objects, by their OID.
	 */
	public static class IndividualSettings implements Serializable {

		private final Map<Long, IndividualSetting> settings = new HashMap<>();

		/** The setting of the object; a new one is kept for it when there is none yet. */
		@NotNull
		public IndividualSetting getIndividualSetting(long objectOID) {
			return settings.computeIfAbsent(objectOID, oid -> new IndividualSetting());
		}

		public void setIndividualSetting(long objectOID, @NotNull IndividualSetting setting) {
			settings.put(objectOID, setting);
		}

		public Map<Long, IndividualSetting> getSettings() {
			return Collections.unmodifiableMap(settings);
		}
	}

	/**
	 * What a reference position shows of one referenced object; each value counts only when marked
	 * as individual, else the object's own is shown.
	 */
	public static class IndividualSetting implements Serializable {

		private boolean individualName;
		private boolean individualColor;
		private boolean individualFormat;
		private boolean individualIcon;
		@Nullable
		private Name name;
		private byte color;
		private int rowFormatID;
		private int iconID;

		public boolean isIndividualName() {
			return individualName;
		}

		public void setIndividualName(boolean individualName) {
			this.individualName = individualName;
		}

		public boolean isIndividualColor() {
			return individualColor;
		}

		public void setIndividualColor(boolean individualColor) {
			this.individualColor = individualColor;
		}

		public boolean isIndividualFormat() {
			return individualFormat;
		}

		public void setIndividualFormat(boolean individualFormat) {
			this.individualFormat = individualFormat;
		}

		public boolean isIndividualIcon() {
			return individualIcon;
		}

		public void setIndividualIcon(boolean individualIcon) {
			this.individualIcon = individualIcon;
		}

		@Nullable
		public Name getName() {
			return name;
		}

		public void setName(@Nullable Name name) {
			this.name = name;
		}

		public byte getColor() {
			return color;
		}

		public void setColor(byte color) {
			this.color = color;
		}

		public int getRowFormatID() {
			return rowFormatID;
		}

		public void setRowFormatID(int rowFormatID) {
			this.rowFormatID = rowFormatID;
		}

		public int getIconID() {
			return iconID;
		}

		public void setIconID(int iconID) {
			this.iconID = iconID;
		}

		/** A copy with the same values. */
		@NotNull
		public IndividualSetting createCopy() {
			IndividualSetting copy = new IndividualSetting();
			copy.individualName = individualName;
			copy.individualColor = individualColor;
			copy.individualFormat = individualFormat;
			copy.individualIcon = individualIcon;
			copy.name = name;
			copy.color = color;
			copy.rowFormatID = rowFormatID;
			copy.iconID = iconID;
			return copy;
		}
	}
}
