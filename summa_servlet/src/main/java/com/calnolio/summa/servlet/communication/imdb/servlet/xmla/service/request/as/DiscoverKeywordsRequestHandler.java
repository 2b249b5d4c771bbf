/*
 * Answers DISCOVER_KEYWORDS requests with a fixed list of reserved words. A static set, filled
 * once during class initialization, holds the words in the order they were added. doFillData
 * either writes one row per word or, when the request carries a Keyword restriction, writes a row
 * only for an exact match. Each row is a row element in the XMLA rowset namespace with a single
 * Keyword child whose text is the word. The restriction, the column and the child element all take
 * their name from one constant, so the declared schema and the emitted rows agree.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * Handler for DISCOVER_KEYWORDS
 */
public class DiscoverKeywordsRequestHandler extends AbstractDiscoverRequestHandler {
    
    /**
     * Serves as the restriction key, the column name and the child element name. A client filter
     * is found only if its restriction key is exactly this string.
     */
    private static final String keywordColumnName = "Keyword";
    /**
     * Shared by all instances and filled by the static block below. A LinkedHashSet keeps
     * insertion order, so the unrestricted response lists the words in the order of the add calls.
     */
    public static final Set<String> keywords = new LinkedHashSet<String>();

    static {
        // Each add call appends one keyword. Re-adding an identical string is ignored by the set,
        // so it produces no second row. Strings that differ only in letter case, such as StdDev
        // and Stdev or $StDev and $StdDeV, are separate entries, and each yields its own row. A
        // new word shows up in the unrestricted output at the position of its add call.
        keywords.add("$AdjustedProbability");
        keywords.add("$Distance");
        keywords.add("$Probability");
        keywords.add("$ProbabilityStDev");
        keywords.add("$ProbabilityStdDeV");
        keywords.add("$ProbabilityVariance");
        keywords.add("$StDev");
        keywords.add("$StdDeV");
        keywords.add("$Support");
        keywords.add("$Variance");
        keywords.add("AddCalculatedMembers");
        keywords.add("Action");
        keywords.add("After");
        keywords.add("Aggregate");
        keywords.add("All");
        keywords.add("Alter");
        keywords.add("Ancestor");
        keywords.add("And");
        keywords.add("Append");
        keywords.add("As");
        keywords.add("ASC");
        keywords.add("Axis");
        keywords.add("Automatic");
        keywords.add("Back_Color");
        keywords.add("BASC");
        keywords.add("BDESC");
        keywords.add("Before");
        keywords.add("Before_And_After");
        keywords.add("Before_And_Self");
        keywords.add("Before_Self_After");
        keywords.add("BottomCount");
        keywords.add("BottomPercent");
        keywords.add("BottomSum");
        keywords.add("Break");
        keywords.add("Boolean");
        keywords.add("Cache");
        keywords.add("Calculated");
        keywords.add("Call");
        keywords.add("Case");
        keywords.add("Catalog_Name");
        keywords.add("Cell");
        keywords.add("Cell_Ordinal");
        keywords.add("Cells");
        keywords.add("Chapters");
        keywords.add("Children");
        keywords.add("Children_Cardinality");
        keywords.add("ClosingPeriod");
        keywords.add("Cluster");
        keywords.add("ClusterDistance");
        keywords.add("ClusterProbability");
        keywords.add("Clusters");
        keywords.add("CoalesceEmpty");
        keywords.add("Column_Values");
        keywords.add("Columns");
        keywords.add("Content");
        keywords.add("Contingent");
        keywords.add("Continuous");
        keywords.add("Correlation");
        keywords.add("Cousin");
        keywords.add("Covariance");
        keywords.add("CovarianceN");
        keywords.add("Create");
        keywords.add("CreatePropertySet");
        keywords.add("CrossJoin");
        keywords.add("Cube");
        keywords.add("Cube_Name");
        keywords.add("CurrentMember");
        keywords.add("CurrentCube");
        keywords.add("Custom");
        keywords.add("Cyclical");
        keywords.add("DefaultMember");
        keywords.add("Default_Member");
        keywords.add("DESC");
        keywords.add("Descendents");
        keywords.add("Description");
        keywords.add("Dimension");
        keywords.add("Dimension_Unique_Name");
        keywords.add("Dimensions");
        keywords.add("Discrete");
        keywords.add("Discretized");
        keywords.add("DrillDownLevel");
        keywords.add("DrillDownLevelBottom");
        keywords.add("DrillDownLevelTop");
        keywords.add("DrillDownMember");
        keywords.add("DrillDownMemberBottom");
        keywords.add("DrillDownMemberTop");
        keywords.add("DrillTrough");
        keywords.add("DrillUpLevel");
        keywords.add("DrillUpMember");
        keywords.add("Drop");
        keywords.add("Else");
        keywords.add("Empty");
        keywords.add("End");
        keywords.add("Equal_Areas");
        keywords.add("Exclude_Null");
        keywords.add("ExcludeEmpty");
        keywords.add("Exclusive");
        keywords.add("Expression");
        keywords.add("Filter");
        keywords.add("FirstChild");
        keywords.add("FirstRowset");
        keywords.add("FirstSibling");
        keywords.add("Flattened");
        keywords.add("Font_Flags");
        keywords.add("Font_Name");
        keywords.add("Font_size");
        keywords.add("Fore_Color");
        keywords.add("Format_String");
        keywords.add("Formatted_Value");
        keywords.add("Formula");
        keywords.add("From");
        keywords.add("Generate");
        keywords.add("Global");
        keywords.add("Head");
        keywords.add("Hierarchize");
        keywords.add("Hierarchy");
        keywords.add("Hierarchy_Unique_name");
        keywords.add("IIF");
        keywords.add("IsEmpty");
        keywords.add("Include_Null");
        keywords.add("Include_Statistics");
        keywords.add("Inclusive");
        keywords.add("Input_Only");
        keywords.add("IsDescendant");
        keywords.add("Item");
        keywords.add("Lag");
        keywords.add("LastChild");
        keywords.add("LastPeriods");
        keywords.add("LastSibling");
        keywords.add("Lead");
        keywords.add("Level");
        keywords.add("Level_Unique_Name");
        keywords.add("Levels");
        keywords.add("LinRegIntercept");
        keywords.add("LinRegR2");
        keywords.add("LinRegPoint");
        keywords.add("LinRegSlope");
        keywords.add("LinRegVariance");
        keywords.add("Long");
        keywords.add("MaxRows");
        keywords.add("Median");
        keywords.add("Member");
        keywords.add("Member_Caption");
        keywords.add("Member_Guid");
        keywords.add("Member_Name");
        keywords.add("Member_Ordinal");
        keywords.add("Member_Type");
        keywords.add("Member_Unique_Name");
        keywords.add("Members");
        keywords.add("Microsoft_Clustering");
        keywords.add("Microsoft_Decision_Trees");
        keywords.add("Mining");
        keywords.add("Model");
        keywords.add("Model_Existence_Only");
        keywords.add("Models");
        keywords.add("Move");
        keywords.add("MTD");
        keywords.add("Name");
        keywords.add("Nest");
        keywords.add("NextMember");
        keywords.add("Non");
        keywords.add("Normal");
        keywords.add("Not");
        keywords.add("Ntext");
        keywords.add("Nvarchar");
        keywords.add("OLAP");
        keywords.add("On");
        keywords.add("OpeningPeriod");
        keywords.add("OpenQuery");
        keywords.add("Or");
        keywords.add("Ordered");
        keywords.add("Ordinal");
        keywords.add("Pages");
        keywords.add("ParallelPeriod");
        keywords.add("Parent");
        keywords.add("Parent_Level");
        keywords.add("Parent_Unique_Name");
        keywords.add("PeriodsToDate");
        keywords.add("PMML");
        keywords.add("Predict");
        keywords.add("Predict_Only");
        keywords.add("PredictAdjustedProbability");
        keywords.add("PredictHistogram");
        keywords.add("Prediction");
        keywords.add("PredictionScore");
        keywords.add("PredictProbability");
        keywords.add("PredictProbabilityStDev");
        keywords.add("PredictProbabilityVariance");
        keywords.add("PredictStDev");
        keywords.add("PredictSupport");
        keywords.add("PredictVariance");
        keywords.add("PrevMember");
        keywords.add("Probability");
        keywords.add("Probability_StDev");
        keywords.add("Probability_StdDev");
        keywords.add("Probability_Variance");
        keywords.add("Properties");
        keywords.add("Property");
        keywords.add("QTD");
        keywords.add("RangeMax");
        keywords.add("RangeMid");
        keywords.add("RangeMin");
        keywords.add("Rank");
        keywords.add("Recursive");
        keywords.add("Refresh");
        keywords.add("Related");
        keywords.add("Rename");
        keywords.add("Rollup");
        keywords.add("Rows");
        keywords.add("Schema_Name");
        keywords.add("Sections");
        keywords.add("Select");
        keywords.add("Self");
        keywords.add("Self_And_After");
        keywords.add("Sequence_Time");
        keywords.add("Server");
        keywords.add("Session");
        keywords.add("Set");
        keywords.add("SetToArray");
        keywords.add("SetToStr");
        keywords.add("Shape");
        keywords.add("Skip");
        keywords.add("Solve_Order");
        keywords.add("Sort");
        keywords.add("StdDev");
        keywords.add("Stdev");
        keywords.add("StripCalculatedMembers");
        keywords.add("StrToSet");
        keywords.add("StrToTuple");
        keywords.add("SubSet");
        keywords.add("Support");
        keywords.add("Tail");
        keywords.add("Text");
        keywords.add("Thresholds");
        keywords.add("ToggleDrillState");
        keywords.add("TopCount");
        keywords.add("TopPercent");
        keywords.add("TopSum");
        keywords.add("TupleToStr");
        keywords.add("Under");
        keywords.add("Uniform");
        keywords.add("UniqueName");
        keywords.add("Use");
        keywords.add("Value");
        keywords.add("Var");
        keywords.add("Variance");
        keywords.add("VarP");
        keywords.add("VarianceP");
        keywords.add("VisualTotals");
        keywords.add("When");
        keywords.add("Where");
        keywords.add("With");
        keywords.add("WTD");
        // This is the last entry, so it is the last row when no restriction is given.
        keywords.add("Xor");
    }

    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_KEYWORDS";
    }

    @Override
    public String getUUID() {
        return "1426C443-4CDD-4A40-8F45-572FAB9BBAA1";
    }

    @Override
    public String getDescription() {
        return "Returns a list of keywords reserved by the provider.";
    }

    /**
     * Keyword is the only filter this handler declares; doFillData checks for the same key.
     */
    @Override
    public List<Restriction> getRestrictions() {
        return Arrays.asList(new Restriction(keywordColumnName, "xsd:string"));
    }

    @Override
    protected List<Column> getColumns() {
        // There is a single column, filled as the text of the Keyword element in addKeywordRow.
        return Arrays.asList(new Column(keywordColumnName, "xsd:string"));
    }

    /**
     * Appends rows to the rowset element passed in; the cache and username are not used. With no
     * Keyword restriction it emits every word in set order. With a restriction it emits at most
     * one row. A restriction that matches nothing leaves the rowset empty and raises no error.
     */
    @Override
    protected void doFillData(LNElement rowsetElement, XMLADiscoverRequest request, LNOLAPCache cache,
            @Nullable String username) throws LNXMLAException {
        // If the key is absent, the request is unfiltered and every keyword is returned.
        if (!request.getRestrictions().containsKey(keywordColumnName)) {
            for (String keyword : keywords) {
                addKeywordRow(rowsetElement, keyword);
            }
        } else {
            // The restriction value is cast to String. A value of another type would fail here
            // with a ClassCastException.
            String keyword = (String) request.getRestrictions().get(keywordColumnName);
            // Set.contains matches exactly and is case-sensitive. For example, "TopCount" yields
            // one row, while "topcount" or "Top Count" yields none.
            if (keywords.contains(keyword)) {
                // The row is written with the value as requested, which after the contains check
                // equals the stored keyword.
                addKeywordRow(rowsetElement, keyword);
            }
        }
    }

    @Override
    protected boolean openTransaction() {
        // Answers false to the base class; the rows come from the static set, not from the cache.
        return false;
    }

    /**
     * Builds one row element in the rowset namespace, gives it a Keyword child carrying the word
     * as text, and appends the row to the rowset. The child is created directly as an LNElement
     * rather than through XMLASchemaRowElement.
     */
    private static void addKeywordRow(LNElement rowsetElement, String keyword) {
        LNElement rowElement = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        LNElement elementCatalogName = new LNElement(keywordColumnName, XMLAConstants.XMLA_ROWSET_NAMESPACE);
        elementCatalogName.setText(keyword);
        rowElement.addChild(elementCatalogName);
        rowsetElement.addChild(rowElement);
    }

    private static LNXMLAException toXmlaException(LNXMLAException e) {
        return e;
    }
}
