package com.calnolio.summa.database.model.report;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the report part ("ReportManager") of a model file: what a restore read is written again,
 * unchanged, by the next backup. A model that never read such a part writes an empty one of
 * version 1.0.
 */
@Persistent
public class ReportManager extends DefaultPersistentObject {

	private static final String DEFAULT_VERSION_ID = "1.0";
	private static final int REPORT_DATA_INDEX = 0;

	/** The XML text of the part's root element; null until a part was read. */
	private String reportData;

	public ReportManager() {
		super();
	}

	public void importXML(@NotNull XMLFileReader reader) {
		String xml = XMLUtil.transformXMLElementToString(reader.getRootElement());
		_ln_getChangeManager(Transaction.current()).setFieldValue(this, REPORT_DATA_INDEX, xml, Transaction.current());
	}

	/** Writes the attributes (the version among them) and the elements of the part read last. */
	public void exportXML(@NotNull XMLFileWriter writer) {
		String xml = (String) _ln_getChangeManager(Transaction.current()).getFieldValue(this, REPORT_DATA_INDEX, Transaction.current());
		LNElement target = writer.getLNRootElement();
		if (xml == null) {
			writer.setVersionID(DEFAULT_VERSION_ID);
			return;
		}
		LNElement stored;
		try {
			stored = XMLUtil.createXMLDocumentGetRoot(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Map.Entry<String, String> attribute : stored.getAttributes().entrySet()) {
			target.setAttribute(attribute.getKey(), attribute.getValue());
		}
		target.setText(stored.getText());
		for (LNElement child : new ArrayList<>(stored.getChildren())) {
			target.addChild(child.detach());
		}
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == REPORT_DATA_INDEX) {
			return reportData;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != REPORT_DATA_INDEX) {
			throw new IllegalStateException("wrong index: " + index);
		}
		reportData = (String) value;
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == REPORT_DATA_INDEX) {
			return "reportData";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index != REPORT_DATA_INDEX) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return false;
	}

	public ReportManager(LogConstructorElement element) {
		super(element);
	}

	public ReportManager(InstanceConstructorElement element) {
		super(element);
	}
}
