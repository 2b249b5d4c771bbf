package com.calnolio.summa.database.model.report.changeevent;

import com.calnolio.sarah.database.report.ReportConfig;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.SummaKeys;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * The change event report of the consolidation model (report meta info "summaChangeEventReport").
 * It has no fields of its own; it tells the report creator which kind of context it searches, and the client
 * the section it opens in.
 */
public class SummaChangeEventReportConfig extends ChangeEventReportConfig implements DefaultObjectGraphMember {

	public SummaChangeEventReportConfig(ReportNode node) {
		super(node);
	}

	public SummaChangeEventReportConfig(LNElement element, ReportNode reportNode) {
		super(element, reportNode);
	}

	protected SummaChangeEventReportConfig(ReportNode node, byte searchCategory, InternalReportContextConfig contextConfig) {
		super(node, searchCategory, contextConfig);
	}

	@Override
	public int getReportMetaInfoID() {
		return ReportMetaInfo.SummaChangeEventReport.getID();
	}

	@Override
	public DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(true, SummaKeys.DPSections.SUMMA_CHANGEEVENT_REPORT_DPSECTION);
	}

	/** The type of the context searched (see createContextConfig); 0 where there is no context. */
	public byte getContextConfigType() {
		InternalReportContextConfig contextConfig = getContextConfig();
		return contextConfig == null ? 0 : contextConfig.getType();
	}

	/** Like the change event report, but the copy stays a report of this kind. */
	@Override
	public ReportConfig createCopy(ReportNode reportNode) {
		SummaChangeEventReportConfig copy = new SummaChangeEventReportConfig(reportNode, getSearchCategory(), getContextConfig());
		copy.setStartDay(getStartDay());
		copy.setEndDay(getEndDay());
		copy.setAllUser(getAllUser());
		copy.setUserList(getUserList());
		return copy;
	}

	public SummaChangeEventReportConfig(LogConstructorElement element) {
		super(element);
	}

	public SummaChangeEventReportConfig(InstanceConstructorElement element) {
		super(element);
	}
}
