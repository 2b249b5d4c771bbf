/*
 * Fixes the known kinds of report as constants, each registered under its numeric ID in a static
 * map when constructed, so an ID can be looked up and a deserialized instance is swapped for the
 * registered constant.
 */
package com.calnolio.sarah.shared.container.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.calnolio.lisa.help.HelpID;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of report: its ID, its name and its help topic.
 */
public final class ReportMetaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be declared before the constants: static fields initialize in text order, so the map
	 * has to exist when each constructor puts itself into it.
	 */
	private static final Map<Integer, ReportMetaInfo> BY_ID = new LinkedHashMap<>();

	public static final ReportMetaInfo ChangeEventReport = new ReportMetaInfo(1, UIName.DE("Änderungsprotokoll"), "changeEventReport");
	public static final ReportMetaInfo SummaChangeEventReport = new ReportMetaInfo(2, UIName.DE("Änderungsprotokoll"), "summaChangeEventReport");
	public static final ReportMetaInfo TransactionTypeStatusReport = new ReportMetaInfo(3, UIName.DE("Bewegungsartenstatus"), "transactionTypeStatusReport");
	public static final ReportMetaInfo ImportStatusReport = new ReportMetaInfo(4, UIName.DE("Importstatus"), "importStatusReport");
	public static final ReportMetaInfo ConsolidationStatusReport = new ReportMetaInfo(5, UIName.DE("Konsolidierungsstatus"), "consolidationStatusReport");
	public static final ReportMetaInfo RDBMSExport = new ReportMetaInfo(6, UIName.DE("Datenbankexport"), "rdbmsExport");
	public static final ReportMetaInfo LNTDExport = new ReportMetaInfo(7, UIName.DE("Datenexport"), "lntdExport");

	private final int id;
	private final UIName name;
	private final HelpID helpID;

	private ReportMetaInfo(int id, @NotNull UIName name, @NotNull String helpID) {
		this.id = id;
		this.name = name;
		this.helpID = HelpID.create(helpID);
		// A later constant with the same ID would replace the earlier one in the map.
		BY_ID.put(id, this);
	}

	/** The kind of report with the ID; null where there is none. */
	@Nullable
	public static ReportMetaInfo getByID(int id) {
		return BY_ID.get(id);
	}

	public int getID() {
		return id;
	}

	@NotNull
	public UIName getName() {
		return name;
	}

	@NotNull
	public HelpID getHelpID() {
		return helpID;
	}

	private Object readResolve() {
		// Returns the registered constant with the same ID, so identity comparisons still hold
		// after deserialization; an ID not in the map keeps the copy that was read.
		return BY_ID.getOrDefault(id, this);
	}

	@Override
	public String toString() {
		return "ReportMetaInfo[" + id + "]";
	}
}
