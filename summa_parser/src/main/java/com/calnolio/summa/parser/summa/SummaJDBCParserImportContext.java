/*
 * Holds the settings of a JDBC import: the companies, a month range, a single month and an SQL
 * query node. An instance is built either from arguments or from a persisted XML element, and
 * doFillXMLElement writes it back. Both construction paths call applyDefaults, so a missing month
 * or month range is filled in, while companies and the query node may stay null.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.summa.parser.util.DefaultSuSaParserImportContext;
import com.calnolio.summa.parser.util.datasource.Company;

import java.util.List;

import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class SummaJDBCParserImportContext extends DefaultSuSaParserImportContext {

	private Company[] companies;
	private MonthRange monthRange;
	private Month month;
	private SQLQueryNode sqlNode;
	
	public SummaJDBCParserImportContext( @NotNull final IdentifiableView sourceIdentifiableDataView, @NotNull final IdentifiableView templateIdentifiableDataView, Company[] companies, MonthRange monthRange, Month month, final SQLQueryNode sqlNode  ) {
		super(sourceIdentifiableDataView, templateIdentifiableDataView );
		this.companies = companies;
		this.monthRange = monthRange;
		this.month = month;
		this.sqlNode = sqlNode;
		
		applyDefaults();
	}
	
	public SummaJDBCParserImportContext(LNElement element) {
		super(element);
		readFromElement(element);
	}

	public SQLQueryNode getSQLFunctionNode(){
		return sqlNode;
	}

	public MonthRange getMonthRange(){
		return monthRange;
	}
	
	public Month getMonth(){
		return month;
	}
	
	public Company[] getCompanies(){
		return companies;
	}
	
	@Override
	protected void doFillXMLElement(LNElement element) {
		// Companies and the query node are written only when present; each company is stored as
		// its persistent string in the value attribute of a Company child, which readFromElement
		// reads back.
		element.setAttribute("month", LisaXMLUtil.toString(month));
		element.setAttribute("monthRange", LisaXMLUtil.toString(monthRange));
		
		if( companies != null ){
			LNElement companiesElement = new LNElement("Companies");
			element.addChild(companiesElement);
			for( int i = 0; i < companies.length; i++ ){
				Company company = companies[i];
				LNElement companyElement = new LNElement("Company");
				companiesElement.addChild(companyElement);
				companyElement.setAttribute("value", ln.xml.XMLUtil.toString(company.toPersistent()));
			}
		}
		if(sqlNode != null){
			element.setAttribute("sqlNode", ln.xml.XMLUtil.toString(sqlNode.toPersistent()));
		}
	}
	
	private void readFromElement(LNElement element) {
		month = LisaXMLUtil.getMonth(element, "month");
		monthRange = LisaXMLUtil.getMonthRange(element, "monthRange");
		applyDefaults();

		LNElement companiesElement = element.getChild("Companies");
		if( companiesElement != null ){
			// A Companies element, even an empty one, yields a non-null array; without it the list
			// stays null unless the company attribute below is present.
			companies = new Company[0];
			for( LNElement companyElement : (List<LNElement>) (List) companiesElement.getChildren() ){
				Company company = new Company(ln.xml.XMLUtil.getString(companyElement, "value"));
				companies = (Company[]) ArrayUtil.addToArray(companies, company, new Company[0]);
			}
		}
		
		// A single "company" attribute replaces the company list
		String oldCompanyId = ln.xml.XMLUtil.getString(element, "company", null);
		if( oldCompanyId != null ){
			companies = new Company[]{new Company(oldCompanyId)};
		}
		String persistedString =  ln.xml.XMLUtil.getString(element, "sqlNode", null); 
		if(persistedString != null){
			// Rebuilds the node from the persisted string that doFillXMLElement writes.
			sqlNode = new SQLQueryNode(persistedString);
		}
	}
	
	/**
	 * A missing month becomes the first month of the range, or the month before the current one
	 * when there is no range; a missing range then becomes just that month.
	 */
	private void applyDefaults(){
		if( month == null ){
			if( monthRange != null ){
				month = monthRange.getFirstMonth();
			} else {
				month = LisaTimeLegacyUtil.dataMonthToLisaMonth(ln.base_data.time.point.Month.current().previous());
			}
		}
		
		if( monthRange == null ){
			monthRange = month.toMonthRange();
		}
	}
	
}
