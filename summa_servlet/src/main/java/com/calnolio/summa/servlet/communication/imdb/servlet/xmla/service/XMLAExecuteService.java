/*
 * Answers XMLA Execute requests by classifying the MDX statement text and dispatching it. Empty
 * statements, REFRESH CUBE and DRILLTHROUGH get an empty result, and statements mentioning $system
 * are answered by the discover handlers and re-wrapped as an Execute response. CREATE and DROP
 * edit calculated measures and named sets on a cube. SELECT queries are interpreted at once, but
 * their output is written later as a chunked, streamed SOAP envelope. executeSelect hands the
 * interpreted result, model key, IMDB id and cube to a SoapChunkWriter, which StreamedXmlaResponse
 * installs as the HTTP content handler; when the body is sent, the writer re-enters read access
 * and streams either a tabular rowset or a multidimensional dataset.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XMLAExecuteRequest;
import com.calnolio.lisa.olap.xmla.XMLAExecuteResponse;
import com.calnolio.lisa.olap.xmla.XMLARequest;
import com.calnolio.lisa.olap.xmla.XMLAResponse;
import com.calnolio.lisa.olap.xmla.XMLAUtil;
import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.lisa.web.shared.ChunkedHTTPMessageOutputContentHandler;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.soap.SOAPBodyElement;
import com.calnolio.lisa.web.soap.SOAPConstants;
import com.calnolio.lisa.web.soap.SOAPResponse;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.Syntax;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.CreateNode;
import com.calnolio.lisa.web.xmla.mdx.node.DropNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.lisa.web.xmla.mdx.node.SelectNode;
import com.calnolio.lisa.web.xmla.mdx.node.WithMemberNode;
import com.calnolio.lisa.web.xmla.mdx.node.WithSetNode;
import com.calnolio.lisa.web.xmla.mdx.parser.MdxParserImpl;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPMeasure;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.SelectResultContainer;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.DiscoverRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.XMLADiscoverRequestController;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXViewCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMeasureHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLAMeasure;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;
import ln.modeling.cube.Catalog;
import ln.modeling.cube.Set;
import ln.xml.LNElement;
import ln.xml.LNXMLStreamException;
import ln.xml.LNXMLStreamWriter;

/**
 * Execute-side XMLA service; all request routing happens in executeRequest, and the remaining
 * private methods are the branches it selects.
 */
public class XMLAExecuteService extends XMLAService {

    /**
     * Looked up only for $system statements, where the last FROM segment picks the discover
     * handler that produces the rows.
     */
    private final XMLADiscoverRequestController discoverController;

    public XMLAExecuteService(XMLADiscoverRequestController discoverController) {
        this.discoverController = discoverController;
    }

    /**
     * The second parameter is the OLAP cache despite its name; it is passed on to every cube and
     * catalog lookup, while the HTTP context is used only by SELECT streaming.
     */
    @Override
    public XMLAResponse executeRequest(XMLARequest request1, LNOLAPCache request, HTTPExecutionContext httpRequest) throws LNXMLAException {
        // Execute is the only request type routed here, so the cast is expected to hold.
        XMLAExecuteRequest request2 = (XMLAExecuteRequest) request1;

        // apply the locale sent by the client
        if(request2.getProperties().containsKey("LocaleIdentifier"))
            getLocaleSettings(request).setLocaleIdentifier(Integer.parseInt((String) request2.getProperties().get("LocaleIdentifier")));

        // replaceAll takes a regex, but ",," has no special characters and matches literally. The
        // matches do not overlap, so "a,,,b" becomes "a,,b". Turning CR and LF into spaces leaves
        // the statement on one line, which the column-based substring in the CREATE branch relies
        // on.
        final String statement = request2.getStatement().replaceAll(",,", ",")
                .replaceAll("\r", " ").replaceAll("\n", " ");
        // An empty statement with the cancel flag gets a warning response; without the flag it
        // gets the same empty root as a refresh.
        if(statement.isEmpty()) {
            if(request2.isCancel())
                return cancelWarningResponse(request1);

            return refreshResponse(request1);
        }


        // The prefix tests are case-insensitive because they run on a lowercased copy, but the
        // statement is not trimmed, so it must begin directly with the keyword.
        if(statement.toLowerCase().startsWith("refresh cube"))
            return refreshResponse(request1);
              
        // The nested SELECT starts at the first occurrence of "select". Lowercasing keeps these
        // ASCII positions, so the index also fits the original string. The statement must contain
        // that word: otherwise indexOf gives -1 and substring throws.
        if(statement.toLowerCase().startsWith("drillthrough")) {
            String s = statement.substring(statement.toLowerCase().indexOf("select"));
            SelectNode select = (SelectNode) new MdxParserImpl().parse(s);
            // The parsed SELECT is passed along, but executeRefresh answers with the same empty
            // root as a refresh.
            return executeRefresh(request1, select, request);
        }
        
        // Any occurrence of "$system", not only one in the FROM clause, sends the statement down
        // this branch. The statement must then parse as a SELECT whose FROM is a plain identifier,
        // or the casts fail.
        if(statement.contains("$system")) {
            SelectNode select = (SelectNode) new MdxParserImpl().parse(statement);
            IdentifierNode ident = (IdentifierNode) select.getFrom();
            // The last identifier segment names the discover request type: for FROM
            // $system.MDSCHEMA_CUBES the type is "MDSCHEMA_CUBES".
            String requestType = ident.getSegmentList().get(ident.getSegmentList().size()-1).getName();

            XMLADiscoverRequestController m = discoverController;
            DiscoverRequestHandler handler = m.getRequestHandler(requestType);

            // The synthetic discover request inherits authorization, session and properties from
            // the execute request, so the handler sees the same context.
            XMLADiscoverRequest discoverRequest = discoverRequest(requestType, request1);
            // Each axis expression is lowercased and unquoted into a list that the filter below
            // receives as the return style.
            List<String> returnStyle = select.getAxisList().stream()
                    .map(axis -> XMLAUtil.unquote(axis.getExpression().toString().toLowerCase()))
                    .collect(Collectors.toList());
            XMLAResponse discoverResponse = handler.executeRequest(discoverRequest, request);
            // Only the DiscoverResponse/return element is kept; it is re-parented under an
            // ExecuteResponse below, so the client receives an Execute-shaped reply.
            LNElement discoverBody = discoverResponse.getSoapBody().getXMLElement()
                    .getChild("DiscoverResponse", XMLAConstants.XMLA_NAMESPACE)
                    .getChild("return", XMLAConstants.XMLA_NAMESPACE);
            // The WHERE clause is optional; a null filter expression is handed to
            // ResponseSchemaFilter together with the request parameters.
            ParseTreeNode filter = null;
            if(select.getFilterAxis() != null)
                filter = select.getFilterAxis().getExpression();
            discoverBody = new ResponseSchemaFilter(filter, returnStyle, request2.getParameters()).filter(discoverBody);

            XMLAExecuteResponse response = new XMLAExecuteResponse(request2);
            LNElement executeResponse = new LNElement("ExecuteResponse", XMLAConstants.XMLA_NAMESPACE);
            executeResponse.addChild(discoverBody);
            response.getSoapBody().addElement(new SOAPBodyElement(executeResponse));
            return response;
        }
        
        // Anything not caught by the prefix checks above goes through the full MDX parser and is
        // dispatched on node type: SELECT, CREATE or DROP.
        ParseTreeNode node = new MdxParserImpl().parse(statement);
        if(node instanceof SelectNode)
            return executeSelect(request2, (SelectNode) node, httpRequest, request);

        // A CREATE of any type other than MEMBER or SET leaves the switch, skips the DROP check
        // and ends in the unsupported exception.
        if(node instanceof CreateNode) {
            CreateNode create = (CreateNode) node;

            switch(create.getType()) {
                case MEMBER :
                    WithMemberNode member = (WithMemberNode) create.getNode();
                    ParseTreeNode expr = member.getExpression();
                    // Region columns are 1-based and the end column is inclusive, so a formula
                    // spanning columns 5 to 7 is substring(4, 7). This only works because line
                    // breaks were flattened above. The original text is stored, not a re-rendered
                    // tree.
                    String formula = statement.substring(
                            expr.getRegion().getStartColumn() - 1,
                            expr.getRegion().getEndColumn());
                    return createMember(member, request, request2, formula);
                case SET :
                    WithSetNode set = (WithSetNode) create.getNode();
                    expr = set.getExpression();
                    // Same column arithmetic as for members; expr and formula reuse the variables
                    // declared in the MEMBER case.
                    formula = statement.substring(
                            expr.getRegion().getStartColumn() - 1,
                            expr.getRegion().getEndColumn());
                    return createSet(set, request, request2, formula);
            }
        }

         // DROP supports only MEMBER and SET; other types fall through to the exception below.
         if(node instanceof DropNode) {
             DropNode drop = (DropNode) node;
             switch(drop.getType()) {
                 case MEMBER : return dropMember(request, request2, drop);
                 case SET : return dropSet(request, request2, drop);
             }
        }

        // Reached by every parsed statement that matched none of the branches above.
        throw new LNXMLAInfoException("statement not supported", (byte) 2, "0xE0000008");
    }

    /**
     * Expects exactly three segments, cube.hierarchy.member, such as [Sales].[Measures].[Profit].
     * Only a measure hierarchy may lose members. removeMeasure gets only the name, and the empty
     * refresh response confirms the change.
     */
    private XMLAResponse dropMember(LNOLAPCache req, XMLAExecuteRequest request, DropNode node) throws LNXMLAException {
        List<IdentifierNode.Segment> segmentList = node.getIdentifier().getSegmentList();

        if(segmentList.size() != 3)
            throw new LNXMLAInfoException("statement not supported", (byte) 2, "0xE0000008");

        // The catalog name comes from the request's Catalog property; getCube resolves the cube
        // through the cache.
        MDXCube cube = getCube(segmentList.get(0).getName(), (String) request.getProperties().get("Catalog"), req);
        // The hierarchy segment is looked up in bracketed form, so "Measures" and "[Measures]"
        // find the same hierarchy.
        String h = bracketName(segmentList.get(1).getName());
        String name = segmentList.get(segmentList.size()-1).getName();

        XMLAHierarchy hierarchy = cube.getHierarchy(h);
        if(hierarchy instanceof XMLAMeasureHierarchy) {
            ((XMLAMeasureHierarchy) hierarchy).removeMeasure(Name.valueOf(name));
            return refreshResponse(request);
        } else
            throw new LNXMLAInfoException("statement not supported, members can only be created as measures", (byte) 2, "0xE0000008");
    }

    /**
     * Expects two segments, cube.set. A missing set is reported as an error rather than ignored,
     * unlike dropping a measure, which does not check that it exists.
     */
    private XMLAResponse dropSet(LNOLAPCache req, XMLAExecuteRequest request, DropNode node) throws LNXMLAException {
        List<IdentifierNode.Segment> segmentList = node.getIdentifier().getSegmentList();

        if(segmentList.size() != 2)
            throw new LNXMLAInfoException("statement not supported", (byte) 2, "0xE0000008");

        XMLACube cube = getCube(segmentList.get(0).getName(), (String) request.getProperties().get("Catalog"), req);
        Name set = Name.valueOf(segmentList.get(1).getName());

        if(cube.getSet(set) != null)
            cube.removeSet(set);
        else
            throw new LNXMLAInfoException("the set '" + set + "' does not exist and cannot be removed", (byte) 2, "0xE0000008");

        return refreshResponse(request);
    }

    /**
     * The query is resolved and interpreted now, inside the catalog's access, but the XML is not
     * written here. The returned response carries a SoapChunkWriter that produces the body later,
     * when the HTTP layer streams it.
     */
    private XMLAResponse executeSelect(XMLAExecuteRequest request, SelectNode node, HTTPExecutionContext httpRequest, LNOLAPCache cache) throws LNXMLAException {
        ParseTreeNode fromNode = node.getFrom();

        Catalog catalog = this.getCatalog((String) request.getProperties().get("Catalog"), cache);
        // A one-element array carries the response out of the lambda, because locals captured by a
        // lambda must be effectively final.
        final XMLAResponse[] result = new XMLAResponse[1];
        catalog.executeAccess("XMLAExecuteService.executeSelect", () -> {
            // Resolving the cube inside the access lets subselects in FROM be evaluated under the
            // same catalog access as the main query.
            MDXCube cube = XMLAExecuteService.this.resolveCube(fromNode, request, cache);
            try {
                SelectResultContainer results = (new MDXInterpreter()).handleSelect(node, cube);
                // The current access is assumed to be a SarahReadAccess. Its model key and IMDB id
                // are captured so the writer can open a new read access on the same database when
                // it streams.
                SarahReadAccess sarah = (SarahReadAccess)DatabaseAccess.current();

                result[0] = new XMLAExecuteService.StreamedXmlaResponse(request, new SoapChunkWriter(request, node, results, sarah.getModelKey(),
                        sarah.getIMDB().getID(), httpRequest.getAnonymousUserId(), cube, catalog), httpRequest);
                return;
            } catch (LNXMLAException e) {
                // The failing SELECT is attached to the exception before rethrowing, so the error
                // can refer to the statement.
                e.setStatement(node);
                throw e;
            }
        });
        return result[0];
    }

    /**
     * Expects two segments, cube.set. An existing set only has its formula text replaced;
     * otherwise a new set is added. Either way the reply is the empty refresh response, so running
     * CREATE SET twice behaves like an update.
     */
    private XMLAResponse createSet(WithSetNode set, LNOLAPCache req, XMLARequest request, String formula) throws LNXMLAException {
        List<IdentifierNode.Segment> segmentList = set.getIdentifier().getSegmentList();

        if(segmentList.size() != 2)
            throw new LNXMLAInfoException("statement not supported", (byte) 2, "0xE0000008");

        XMLACube cube = getCube(segmentList.get(0).getName(), (String) request.getProperties().get("Catalog"), req);
        Name name = Name.valueOf(segmentList.get(segmentList.size() - 1).getName());
        
        Set existing = cube.getSet(name);
        if(existing != null) 
            existing.propFormula().set(Text.safeValueOf(formula));
        else
            cube.addSet(name, Text.safeValueOf(formula));

        return refreshResponse(request);
    }

    /**
     * Only members of a measure hierarchy can be created. An existing measure whose formula is not
     * NIL (a calculated one) gets its formula replaced. A new name, or an existing measure with a
     * NIL formula, goes to addMeasure instead.
     */
    private XMLAResponse createMember(WithMemberNode member, LNOLAPCache req, XMLARequest request, String formula) throws LNXMLAException {
        List<IdentifierNode.Segment> segmentList = member.getIdentifier().getSegmentList();

        if(segmentList.size() != 3)
            throw new LNXMLAInfoException("statement not supported", (byte) 2, "0xE0000008");

        MDXCube cube = getCube(segmentList.get(0).getName(), (String) request.getProperties().get("Catalog"), req);
        String h = bracketName(segmentList.get(1).getName());
        String name = segmentList.get(segmentList.size()-1).getName();

        XMLAHierarchy hierarchy = cube.getHierarchy(h);
        if(hierarchy instanceof XMLAMeasureHierarchy) {
            // Members of a measure hierarchy are assumed to be XMLAMeasure; a null result means
            // the name is new.
            XMLAMeasure m = (XMLAMeasure) hierarchy.getMember(name);
            
            if(m != null && !m.getMeasure().propFormula().get().isNIL()) {
                ((LNOLAPMeasure) m.getMeasure()).propFormula().set(Text.safeValueOf(formula));
                return refreshResponse(request);
            }

            ((XMLAMeasureHierarchy) hierarchy).addMeasure(Name.valueOf(name), Text.safeValueOf(formula));
        } else
            throw new LNXMLAInfoException("statement not supported, members can only be created as measures", (byte) 2, "0xE0000008");

        return refreshResponse(request);
    }

    /**
     * Adds brackets only when both ends are missing: "Measures" becomes "[Measures]", "[Measures]"
     * is returned unchanged, and "[Measures" becomes "[[Measures]".
     */
    private String bracketName(String name) {
        if(name.startsWith("[") && name.endsWith("]"))
            return name;

        return '[' + name + ']';
    }
    
    /**
     * Resolves a FROM clause recursively. A parenthesised call holds a subselect, whose own FROM
     * is resolved first; the subselect is then interpreted and wrapped as a view cube. A plain
     * identifier names a cube in the request's catalog. Any other node, including a call with
     * different syntax, is rejected.
     */
    private static MDXCube resolveCube(ParseTreeNode fromNode, XMLAExecuteRequest request, LNOLAPCache req) throws LNXMLAException {
           if(fromNode instanceof CallNode) 
               if(((CallNode) fromNode).getSyntax() == Syntax.Parentheses) {
                   // The operator name "non visual()" switches the view cube into non-visual mode;
                   // any other parenthesised form is treated as visual.
                   boolean noVisual = ((CallNode) fromNode).getOperatorName().equals("non visual()");

                   SelectNode subselect = (SelectNode) ((CallNode) fromNode).getArgList().get(0);
                   // Recursion lets subselects nest to any depth, each view cube wrapping the cube
                   // of the level below.
                   MDXCube cube = resolveCube(subselect.getFrom(), request, req);

                   SelectResultContainer results = (new MDXInterpreter()).handleSelect(subselect, cube);
                   return new MDXViewCube(results, cube, noVisual);
               }

           if(fromNode instanceof IdentifierNode) {
               String name = fromNode.toString();
               // One pair of outer brackets is stripped, so "[Sales]" becomes "Sales" before the
               // lookup.
               if(name.startsWith("[") && name.endsWith("]"))
                   name = name.substring(1, name.length() - 1);

               return getCube(name, (String) request.getProperties().get("Catalog"), req);
           } else
               throw new LNXMLAInfoException("invalid statement, FROM-part could not be interpreted!", (byte) 4, "0xE0000008");
    }

    /**
     * Used for DRILLTHROUGH; whatever the parsed SELECT contains, the client gets the empty
     * refresh reply.
     */
    private XMLAExecuteResponse executeRefresh(XMLARequest request, SelectNode node, LNOLAPCache req) throws LNXMLAException {
        return refreshResponse(request);
    }

    /**
     * Builds ExecuteResponse/return/root with an empty root in the default namespace. This is the
     * acknowledgement for refresh, CREATE, DROP and empty statements.
     */
    private XMLAExecuteResponse refreshResponse(XMLARequest request) {
        XMLAExecuteResponse response = new XMLAExecuteResponse(request);
        LNElement executeResponse = new LNElement("ExecuteResponse", XMLAConstants.XMLA_NAMESPACE);
        LNElement returnElement = new LNElement("return", XMLAConstants.XMLA_NAMESPACE);
        LNElement rootElement = new LNElement("root", XMLAConstants.EMPTY_NAMESPACE);
        returnElement.addChild(rootElement);
        executeResponse.addChild(returnElement);
        response.getSoapBody().addElement(new SOAPBodyElement(executeResponse));

        return response;
    }
    
    /**
     * Same envelope shape as the refresh response, plus a Messages element in the exception
     * namespace holding one Warning. It answers a cancel request that arrives with an empty
     * statement.
     */
    private XMLAResponse cancelWarningResponse(XMLARequest request) {
        XMLAExecuteResponse response = new XMLAExecuteResponse(request);
        LNElement executeResponse = new LNElement("ExecuteResponse", XMLAConstants.XMLA_NAMESPACE);
        LNElement returnElement = new LNElement("return", XMLAConstants.XMLA_NAMESPACE);
        LNElement rootElement = new LNElement("root", XMLAConstants.EMPTY_NAMESPACE);
        LNElement messages = new LNElement("Messages", XMLAConstants.XMLA_EXCEPTION_NAMESPACE);
        LNElement warning = new LNElement("Warning");
        // The warning code, description, source and empty help file are fixed attribute values
        // written as they stand.
        warning.setAttribute("WarningCode", "1091829763");
        warning.setAttribute("Description", "Fehler im Metadaten-Manager. Der Befehl kann nicht abgebrochen werden, da in der Sitzung derzeit kein Befehl ausgeführt wird.");
        warning.setAttribute("Source", "Microsoft SQL Server 2012 Analysis Services");
        warning.setAttribute("HelpFile", "");
        messages.addChild(warning);
        rootElement.addChild(messages);
        returnElement.addChild(rootElement);
        executeResponse.addChild(returnElement);
        response.getSoapBody().addElement(new SOAPBodyElement(executeResponse));

        return response;
    }


    /**
     * Builds the discover request that stands in for a $system query, copying every property plus
     * the transport and authentication details of the execute request.
     */
    private XMLADiscoverRequest discoverRequest(String request, XMLARequest executeRequest) {
        XMLADiscoverRequest discoverRequest = new XMLADiscoverRequest(request);
        discoverRequest.setAuthorization(executeRequest.getAuthorization());
        discoverRequest.setKerberosSupport(executeRequest.getKerberosSupport());
        discoverRequest.setModelKey(executeRequest.getModelKey());
        discoverRequest.setSessionID(executeRequest.getSessionID());
        discoverRequest.setSOAPHeaderElements(executeRequest.getSOAPHeaderELements());
        discoverRequest.setURL(executeRequest.getURL());

        // All execute properties, including Catalog, are copied across so the discover handler
        // sees the same settings.
        executeRequest.getProperties().forEach(discoverRequest::addProperty);

        return discoverRequest;
    }

    /**
     * Builds the XSD that describes the multidimensional dataset. Named types are built first and
     * appended to the schema only at the end, in a fixed order. SetType is recursive: Union and
     * the SetListType used by CrossProduct both refer back to it. The root element allows an
     * optional embedded schema followed by OlapInfo, Axes and CellData.
     */
    private static XSDElement buildSchema() {
        XSDElement schema = new XSDElement("schema");
        schema.addDatasetSchemaAttributes();

        XSDElement memberType = new XSDElement("complexType");
        memberType.addName("MemberType", false);

        XSDElement memberTypeGroup = new XSDElement("sequence");
        memberType.addChild(memberTypeGroup);

        XSDElement any = new XSDElement("any");
        any.setAttribute("namespace", "##targetNamespace");
        any.addMinOccurs("0");
        any.addMaxOccurs("unbounded");
        any.setAttribute("processContents", "skip");
        memberTypeGroup.addChild(any);

        // The Hierarchy attribute on MemberType has no use="required", unlike the one on
        // MembersType further down.
        XSDElement hierarchy = new XSDElement("attribute");
        hierarchy.addName("Hierarchy", false);
        hierarchy.addType("xsd:string");
        memberType.addChild(hierarchy);

        XSDElement propType = new XSDElement("complexType");
        propType.addName("PropType", false);

        XSDElement propTypeGroup = new XSDElement("sequence");
        propType.addChild(propTypeGroup);

        XSDElement defaultElem = new XSDElement();
        defaultElem.addName("Default", false);
        defaultElem.addMinOccurs("0");
        propTypeGroup.addChild(defaultElem);

        XSDElement nameAttr = new XSDElement("attribute");
        nameAttr.addName("name", false);
        nameAttr.addType("xsd:string");
        nameAttr.setAttribute("use", "required");
        propType.addChild(nameAttr);

        XSDElement typeAttr = new XSDElement("attribute");
        typeAttr.addName("type", false);
        typeAttr.addType("xs:QName");
        propType.addChild(typeAttr);

        XSDElement tupleType = new XSDElement("complexType");
        tupleType.addName("TupleType", false);

        XSDElement tupleTypeGroup = new XSDElement("sequence");
        tupleType.addChild(tupleTypeGroup);

        XSDElement memberElem = new XSDElement();
        memberElem.addName("Member", false);
        memberElem.addType("MemberType");
        memberElem.addMaxOccurs("unbounded");
        tupleTypeGroup.addChild(memberElem);

        XSDElement membersType = new XSDElement("complexType");
        membersType.addName("MembersType", false);

        XSDElement membersTypeGroup = new XSDElement("sequence");
        membersType.addChild(membersTypeGroup);

        XSDElement memberElem1 = new XSDElement();
        memberElem1.addName("Member", false);
        memberElem1.addType("MemberType");
        memberElem1.addMinOccurs("0");
        memberElem1.addMaxOccurs("unbounded");
        membersTypeGroup.addChild(memberElem1);

        XSDElement hierarchy1 = new XSDElement("attribute");
        hierarchy1.addName("Hierarchy", false);
        hierarchy1.addType("xsd:string");
        hierarchy1.setAttribute("use", "required");
        membersType.addChild(hierarchy1);

        XSDElement tuplesType = new XSDElement("complexType");
        tuplesType.addName("TuplesType", false);

        XSDElement tuplesTypeGroup = new XSDElement("sequence");
        tuplesType.addChild(tuplesTypeGroup);

        XSDElement tupleElem = new XSDElement();
        tupleElem.addName("Tuple", false);
        tupleElem.addType("TupleType");
        tupleElem.addMinOccurs("0");
        tupleElem.addMaxOccurs("unbounded");
        tuplesTypeGroup.addChild(tupleElem);

        // A group rather than a complexType, so Axis, Union and SetListType can reference it by
        // ref and it can refer to itself.
        XSDElement setType = new XSDElement("group");
        setType.addName("SetType", false);

        XSDElement setTypeChoice = new XSDElement("choice");
        setType.addChild(setTypeChoice);

        XSDElement members = new XSDElement();
        members.addName("Members", false);
        members.addType("MembersType");
        setTypeChoice.addChild(members);

        XSDElement tuples = new XSDElement();
        tuples.addName("Tuples", false);
        tuples.addType("TuplesType");
        setTypeChoice.addChild(tuples);

        XSDElement crossProduct = new XSDElement();
        crossProduct.addName("CrossProduct", false);
        crossProduct.addType("SetListType");
        setTypeChoice.addChild(crossProduct);

        XSDElement union = new XSDElement();
        union.addName("Union", false);
        setTypeChoice.addChild(union);

        XSDElement complexType1 = new XSDElement("complexType");
        union.addChild(complexType1);

        XSDElement setType1 = new XSDElement("group");
        setType1.setAttribute("ref", "SetType");
        setType1.addMinOccurs("0");
        setType1.addMaxOccurs("unbounded");
        complexType1.addChild(setType1);

        // The group reference is added directly under the complexType, without a sequence wrapper.
        XSDElement setListType = new XSDElement("complexType");
        setListType.addName("SetListType", false);

        XSDElement setType2 = new XSDElement("group");
        setType2.setAttribute("ref", "SetType");
        setType2.addMinOccurs("0");
        setType2.addMaxOccurs("unbounded");
        setListType.addChild(setType2);

        XSDElement size = new XSDElement("attribute");
        size.addName("Size", false);
        size.addType("xsd:unsignedInt");
        setListType.addChild(size);

        XSDElement olapInfo = new XSDElement("complexType");
        olapInfo.addName("OlapInfo", false);

        XSDElement olapInfoGroup = new XSDElement("sequence");
        olapInfo.addChild(olapInfoGroup);

        XSDElement cubeInfo = new XSDElement();
        cubeInfo.addName("CubeInfo", false);
        olapInfoGroup.addChild(cubeInfo);

        XSDElement complexType4 = new XSDElement("complexType");
        cubeInfo.addChild(complexType4);

        XSDElement cubeInfoGroup = new XSDElement("sequence");
        complexType4.addChild(cubeInfoGroup);

        XSDElement cube = new XSDElement();
        cube.addName("Cube", false);
        cube.addMaxOccurs("unbounded");
        cubeInfoGroup.addChild(cube);

        XSDElement complexType5 = new XSDElement("complexType");
        cube.addChild(complexType5);

        XSDElement cubeGroup = new XSDElement("sequence");
        complexType5.addChild(cubeGroup);

        XSDElement cubeNameElem = new XSDElement();
        cubeNameElem.addName("CubeName", false);
        cubeNameElem.addType("xsd:string");
        cubeGroup.addChild(cubeNameElem);

        XSDElement lastDataUpdate = new XSDElement();
        lastDataUpdate.addName("LastDataUpdate", false);
        lastDataUpdate.addMinOccurs("0");
        lastDataUpdate.addType("xsd:dateTime");
        cubeGroup.addChild(lastDataUpdate);

        XSDElement lastSchemaUpdate = new XSDElement();
        lastSchemaUpdate.addName("LastSchemaUpdate", false);
        lastSchemaUpdate.addMinOccurs("0");
        lastSchemaUpdate.addType("xsd:dateTime");
        cubeGroup.addChild(lastSchemaUpdate);

        XSDElement axesInfo = new XSDElement();
        axesInfo.addName("AxesInfo", false);
        olapInfoGroup.addChild(axesInfo);

        XSDElement complexType8 = new XSDElement("complexType");
        axesInfo.addChild(complexType8);

        XSDElement axesInfoGroup = new XSDElement("sequence");
        complexType8.addChild(axesInfoGroup);

        XSDElement axisInfo = new XSDElement();
        axisInfo.addName("AxisInfo", false);
        axisInfo.addMaxOccurs("unbounded");
        axesInfoGroup.addChild(axisInfo);

        XSDElement complexType9 = new XSDElement("complexType");
        axisInfo.addChild(complexType9);

        XSDElement axisInfoGroup = new XSDElement("sequence");
        complexType9.addChild(axisInfoGroup);

        XSDElement hierarchyInfo = new XSDElement();
        hierarchyInfo.addName("HierarchyInfo", false);
        hierarchyInfo.addMinOccurs("0");
        hierarchyInfo.addMaxOccurs("unbounded");
        axisInfoGroup.addChild(hierarchyInfo);

        XSDElement complexType10 = new XSDElement("complexType");
        hierarchyInfo.addChild(complexType10);

        XSDElement hierarchyInfoGroup = new XSDElement("sequence");
        complexType10.addChild(hierarchyInfoGroup);

        XSDElement any1 = new XSDElement("any");
        any1.setAttribute("namespace", "##targetNamespace");
        any1.addMinOccurs("0");
        any1.addMaxOccurs("unbounded");
        any1.setAttribute("processContents", "skip");
        hierarchyInfoGroup.addChild(any1);

        XSDElement name = new XSDElement("attribute");
        name.addName("name", false);
        name.addType("xsd:string");
        name.setAttribute("use", "required");
        complexType10.addChild(name);

        // AxisInfo's name attribute is optional, while HierarchyInfo's above is required.
        XSDElement name1 = new XSDElement("attribute");
        name1.addName("name", false);
        name1.addType("xsd:string");
        complexType9.addChild(name1);

        XSDElement cellInfo = new XSDElement();
        cellInfo.addName("CellInfo", false);
        olapInfoGroup.addChild(cellInfo);

        XSDElement complexType13 = new XSDElement("complexType");
        cellInfo.addChild(complexType13);

        // A repeated choice around a single any lets CellInfo list any number of property elements
        // in any order.
        XSDElement cellInfoGroup = new XSDElement("choice");
        cellInfoGroup.addMinOccurs("0");
        cellInfoGroup.addMaxOccurs("unbounded");
        complexType13.addChild(cellInfoGroup);

        XSDElement cellInfoProperty = new XSDElement("any");
        cellInfoProperty.setAttribute("namespace", "##targetNamespace");
        cellInfoProperty.addMinOccurs("0");
        cellInfoProperty.addMaxOccurs("unbounded");
        cellInfoProperty.setAttribute("processContents", "skip");
        cellInfoGroup.addChild(cellInfoProperty);

        XSDElement axesType = new XSDElement("complexType");
        axesType.addName("Axes", false);

        XSDElement axesTypeGroup = new XSDElement("sequence");
        axesType.addChild(axesTypeGroup);

        XSDElement axisElem = new XSDElement();
        axisElem.addName("Axis", false);
        axisElem.addMaxOccurs("unbounded");
        axesTypeGroup.addChild(axisElem);

        XSDElement complexType16 = new XSDElement("complexType");
        axisElem.addChild(complexType16);

        XSDElement setType3 = new XSDElement("group");
        setType3.setAttribute("ref", "SetType");
        setType3.addMinOccurs("0");
        setType3.addMaxOccurs("unbounded");
        complexType16.addChild(setType3);

        XSDElement name2 = new XSDElement("attribute");
        name2.addName("name", false);
        name2.addType("xsd:string");
        complexType16.addChild(name2);

        XSDElement cellDataType = new XSDElement("complexType");
        cellDataType.addName("CellData", false);

        XSDElement cellDataGroup = new XSDElement("sequence");
        cellDataType.addChild(cellDataGroup);

        XSDElement cellElem = new XSDElement();
        cellElem.addName("Cell", false);
        cellElem.addMinOccurs("0");
        cellElem.addMaxOccurs("unbounded");
        cellDataGroup.addChild(cellElem);

        XSDElement complexType18 = new XSDElement("complexType");
        cellElem.addChild(complexType18);

        XSDElement cellGroup = new XSDElement("sequence");
        complexType18.addChild(cellGroup);

        XSDElement any2 = new XSDElement("any");
        any2.setAttribute("namespace", "##targetNamespace");
        any2.addMinOccurs("0");
        any2.addMaxOccurs("unbounded");
        any2.setAttribute("processContents", "skip");
        cellGroup.addChild(any2);

        XSDElement cellOrdinal = new XSDElement("attribute");
        cellOrdinal.addName("CellOrdinal", false);
        cellOrdinal.addType("xsd:unsignedInt");
        cellOrdinal.setAttribute("use", "required");
        complexType18.addChild(cellOrdinal);

        XSDElement root = new XSDElement();
        root.addName("root", false);

        XSDElement complexType19 = new XSDElement("complexType");
        root.addChild(complexType19);

        XSDElement rootGroup = new XSDElement("sequence");
        complexType19.addChild(rootGroup);

        // The embedded schema slot accepts elements from the XML Schema namespace and is validated
        // strictly; it is where the writer places this schema when showSchema is set.
        XSDElement any3 = new XSDElement("any");
        any3.setAttribute("namespace", "http://www.w3.org/2001/XMLSchema");
        any3.setAttribute("processContents", "strict");
        any3.addMinOccurs("0");
        rootGroup.addChild(any3);

        XSDElement olapInfoElem = new XSDElement();
        olapInfoElem.addName("OlapInfo", false);
        olapInfoElem.addType("OlapInfo");
        olapInfoElem.addMinOccurs("0");
        rootGroup.addChild(olapInfoElem);

        XSDElement axesElem = new XSDElement();
        axesElem.addName("Axes", false);
        axesElem.addType("Axes");
        axesElem.addMinOccurs("0");
        rootGroup.addChild(axesElem);

        XSDElement cellDataElem = new XSDElement();
        cellDataElem.addName("CellData", false);
        cellDataElem.addType("CellData");
        cellDataElem.addMinOccurs("0");
        rootGroup.addChild(cellDataElem);

        // Order of the top-level declarations in the emitted schema; the root element comes last.
        schema.addChild(memberType);
        schema.addChild(propType);
        schema.addChild(tupleType);
        schema.addChild(membersType);
        schema.addChild(tuplesType);
        schema.addChild(setType);
        schema.addChild(setListType);
        schema.addChild(olapInfo);
        schema.addChild(axesType);
        schema.addChild(cellDataType);
        schema.addChild(root);

        return schema;
    }

    /**
     * A response without a ready body. Its HTTP response delegates the content to the chunk
     * writer, so the SELECT output is produced while it is being sent.
     */
    private static class StreamedXmlaResponse extends XMLAResponse {
        private final HTTPExecutionContext context;
        private final XMLAExecuteService.SoapChunkWriter executor;

        /**
         * Registers itself with the writer so the streamed envelope can include this response's
         * SOAP header; this must happen before execute runs.
         */
        private StreamedXmlaResponse(XMLARequest request, XMLAExecuteService.SoapChunkWriter executor, HTTPExecutionContext context) {
            super(request);
            this.executor = executor;
            this.context = context;
            executor.setSoapResponse(this);
        }

        @Override
        public HTTPResponse createHttpResponse() {
            // Headers are set up front because the body length is unknown; the chunked content
            // handler calls the writer to produce the body.
            HTTPResponse response = new HTTPResponse("200 OK");
            response.getHTTPHeader().set("Content-Type", "text/xml");
            response.getHTTPHeader().add("SOAPAction", "urn:schemas-microsoft-com:xml-analysis:ExecuteResponse");
            // Kerberos support is optional; when present it may add its own headers.
            if (this.kerberosSupport != null) {
                this.kerberosSupport.updateHeader(response.getHTTPHeader());
            }

            response.setKeepAliveConnection(true);
            response.setContentHandler(new ChunkedHTTPMessageOutputContentHandler(this.executor, this.context));
            return response;
        }

        @Override
        public boolean isStreamed() {
            return true;
        }
    }

    /**
     * Holds everything needed to write the SELECT output after executeSelect has returned: the
     * request, parsed query, interpreted result, cube, catalog and the database identity to reopen
     * access with.
     */
    private static class SoapChunkWriter implements ChunkedHTTPMessageOutputContentHandler.ChunkExecutor {
        private final XMLARequest request;
        private final SelectNode selectNode;
        private final SelectResultContainer result;
        private final ModelKey modelKey;
        private final Int32 imdbId;
        private final String anonymousUserId;
        private final MDXCube cube;
        private final Catalog catalog;
        /**
         * Captured at construction on the request-handling thread; execute registers it on the
         * writing thread and unregisters it afterwards.
         */
        private final Session session;
        /**
         * Filled by StreamedXmlaResponse's constructor; writeSoapEnvelope reads its header, so it
         * must be set before execute.
         */
        private SOAPResponse soapResponse;

        private SoapChunkWriter(XMLARequest request, SelectNode node, SelectResultContainer result, ModelKey
                modelKey, Int32 imdbId, String anonymousUserId, MDXCube cube, Catalog catalog) {
            this.request = request;
            this.selectNode = node;
            this.result = result;
            this.modelKey = modelKey;
            this.imdbId = imdbId;
            this.anonymousUserId = anonymousUserId;
            this.cube = cube;
            this.catalog = catalog;
            // May be null when no session is active; execute then skips session registration and
            // end-of-session cleanup.
            this.session = SessionManager.currentSessionOrNull();
        }

        /**
         * Wraps the envelope writing in a new read access for the anonymous user and runs it on
         * the executor of the IMDB identified by the captured model key and id. Database, timeout
         * and access failures all surface as IOException to the chunked output handler; access
         * failures are also logged as fatal.
         */
        public void execute(OutputStream out) throws IOException {
            SarahReadAccess access = SarahReadAccess.createSarahReadAccess(this.anonymousUserId, "XMLAService-ModelAccess", () -> {
                this.writeSoapEnvelope(out);
            });

            // Registration comes before the access runs, so writing the envelope happens with the
            // captured session registered on this thread.
            if (this.session != null) {
                SessionManager.instance().registerCurrentThread(this.session);
            }

            try {
                IMDBManager.instance().getIMDB(this.modelKey, this.imdbId).getDatabaseAccessExecutor().execute(access);
            } catch (DatabaseException | TimeoutException e) {
                throw new IOException(e);
            } catch (DatabaseAccessException e) {
                Logger.fatal(e);
                throw new IOException(e);
            } finally {
                if (this.session != null) {
                    SessionManager.unregisterCurrentThreadIfPossible(this.session);
                    if (this.request.isEndSession()) {
                        this.catalog.clearSession();
                    }
                }

            }

        }

        /**
         * Writes the envelope incrementally: startDocument emits the opening, children are added
         * as they are produced, and endWriting closes elements innermost first, from root to body,
         * before endDocument. Format "Tabular" produces a rowset root filled by
         * handleTabularSelect; any other format, including none, produces a dataset root.
         */
        private void writeSoapEnvelope(OutputStream out) throws IOException {
            try {
                LNXMLStreamWriter writer = new LNXMLStreamWriter(out, false);
                LNElement envelope = new LNElement("Envelope", SOAPConstants.SoapNamespace, true);
                envelope.setAttribute(SOAPConstants.SoapNamespace.getPrefix() + ":encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
                writer.startDocument(envelope);
                if (this.soapResponse.getSoapHeader() != null) {
                    envelope.addChild(this.soapResponse.getSoapHeader().getXMLELement());
                }

                LNElement body = new LNElement("Body", SOAPConstants.SoapNamespace, true);
                envelope.addChild(body);
                LNElement executeResponse = new LNElement("ExecuteResponse", XMLAConstants.XMLA_NAMESPACE, true);
                executeResponse.setNamespace(XMLAConstants.XMLA_NAMESPACE);
                body.addChild(executeResponse);
                LNElement ret = new LNElement("return", true);
                executeResponse.addChild(ret);
                // The Catalog check runs after the envelope has been started, so a missing catalog
                // aborts a partly written stream. The exception is caught below, logged and
                // rethrown as IOException.
                if (!this.request.getProperties().containsKey("Catalog")) {
                    throw new LNXMLAInfoException("no catalog specified!", (byte) 4, "0xE000000D");
                } else {
                    String format = (String) this.request.getProperties().get("Format");
                    LNElement child;
                    if (format != null && format.equals("Tabular")) {
                        child = new LNElement("root", XMLAConstants.XMLA_ROWSET_NAMESPACE, true);
                        child.addNamespaceDeclaration(SOAPConstants.SoapEnvelopeAdditionalNamespace2);
                        child.addNamespaceDeclaration(SOAPConstants.SoapEnvelopeAdditionalNamespace1);
                        ret.addChild(child);
                        this.cube.handleTabularSelect(this.request, this.selectNode, this.result, child);
                        child.endWriting();
                    } else {
                        child = new LNElement("root", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
                        child.addNamespaceDeclaration(SOAPConstants.SoapEnvelopeAdditionalNamespace2);
                        child.addNamespaceDeclaration(SOAPConstants.SoapEnvelopeAdditionalNamespace1);
                        ret.addChild(child);
                        // The schema must be added before the cube writes axes and cells, so it
                        // comes first inside root as the XSD declares.
                        if (this.request.showSchema()) {
                            child.addChild(XMLAExecuteService.buildSchema());
                        }

                        this.cube.handleMultidimensionalSelect(this.request, this.selectNode, this.result, child);
                        child.endWriting();
                    }

                    ret.endWriting();
                    executeResponse.endWriting();
                    body.endWriting();
                    writer.endDocument(false);
                }
            } catch (LNXMLStreamException e) {
                throw new IOException(e);
            } catch (LNXMLAException e) {
                Logger.fatal(e);
                throw new IOException(e);
            }
        }

        /**
         * Package-private so only the enclosing response wires itself in.
         */
        void setSoapResponse(SOAPResponse response) {
            this.soapResponse = response;
        }
    }
}
