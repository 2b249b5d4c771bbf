/*
 * Answers the XMLA discover request for the MDSCHEMA_MEMBERS rowset. doFillData first gathers
 * candidate members into an insertion-ordered map from MemberKey to the cube each came from,
 * choosing cubes, hierarchies and levels from the request restrictions. MemberFilter then applies
 * the remaining member restrictions to each candidate. The TREE_OP bit mask decides whether the
 * candidate itself or its relatives (siblings, ancestors, parent, children or whole subtree)
 * become rows. Every row is built by the member itself and appended to the data element, so output
 * order follows the order of the addMemberRow calls.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_util.Util;
import ln.modeling.cube.Cube;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * Describes the rowset through the metadata getters and fills its rows in doFillData.
 */
public class MDSchemaMembersRequestHandler extends AbstractDiscoverRequestHandler {

   @Override
   public String getSchemaRowsetName() {
      return "MDSCHEMA_MEMBERS";
   }

   @Override
   public String getUUID() {
      return "C8B522DE-5CF3-11CE-ADE5-00AA0044773D";
   }

   @Override
   public String getDescription() {
      return "Describes the members within a database.";
   }

   @Override
   public List<Restriction> getRestrictions() {
      // Of these restrictions, doFillData reads CUBE_NAME, DIMENSION_UNIQUE_NAME,
      // HIERARCHY_UNIQUE_NAME, LEVEL_UNIQUE_NAME, LEVEL_NUMBER, MEMBER_NAME, MEMBER_UNIQUE_NAME,
      // MEMBER_CAPTION, MEMBER_TYPE and TREE_OP.
      return Arrays.asList(new Restriction("CATALOG_NAME", "xsd:string"),
            new Restriction("SCHEMA_NAME", "xsd:string"),
            new Restriction("CUBE_NAME", "xsd:string"),
            new Restriction("DIMENSION_UNIQUE_NAME", "xsd:string"),
            new Restriction("HIERARCHY_UNIQUE_NAME", "xsd:string"),
            new Restriction("LEVEL_UNIQUE_NAME", "xsd:string"),
            new Restriction("LEVEL_NUMBER", "xsd:unsignedInt"),
            new Restriction("MEMBER_NAME", "xsd:string"),
            new Restriction("MEMBER_UNIQUE_NAME", "xsd:string"),
            new Restriction("MEMBER_CAPTION", "xsd:string"),
            new Restriction("MEMBER_TYPE", "xsd:int"),
            new Restriction("TREE_OP", "xsd:int"),
            new Restriction("CUBE_SOURCE", "xsd:unsignedShort"));
   }

   @Override
   public List<Column> getColumns() {
      // Row values are produced by XMLAMember.getMemberRowElement in addMemberRow, not from this
      // list.
      return Arrays.asList(
            new Column("CATALOG_NAME", "xsd:string", true),
            new Column("SCHEMA_NAME", "xsd:string", true),
            new Column("CUBE_NAME", "xsd:string"),
            new Column("DIMENSION_UNIQUE_NAME", "xsd:string"),
            new Column("HIERARCHY_UNIQUE_NAME", "xsd:string"),
            new Column("LEVEL_UNIQUE_NAME", "xsd:string"),
            new Column("LEVEL_NUMBER", "xsd:unsignedInt"),
            new Column("MEMBER_ORDINAL", "xsd:unsignedInt"),
            new Column("MEMBER_NAME", "xsd:string"),
            new Column("MEMBER_UNIQUE_NAME", "xsd:string"),
            new Column("MEMBER_TYPE", "xsd:int"),
            new Column("MEMBER_GUID", "uuid", true),
            new Column("MEMBER_CAPTION", "xsd:string"),
            new Column("CHILDREN_CARDINALITY", "xsd:unsignedInt"),
            new Column("PARENT_LEVEL", "xsd:int"),
            new Column("PARENT_UNIQUE_NAME", "xsd:string", true),
            new Column("PARENT_COUNT", "xsd:unsignedInt"),
            new Column("DESCRIPTION", "xsd:string", true),
            new Column("MEMBER_KEY", "xsd:string", true),
            new Column("EXPRESSION", "xsd:string", true),
            new Column("IS_PLACEHOLDERMEMBER", "xsd:boolean", true),
            new Column("IS_DATAMEMBER", "xsd:boolean", true),
            new Column("SCOPE", "xsd:int", true)
      );

   }

   @Override
   protected void doFillData(LNElement data, XMLADiscoverRequest req, LNOLAPCache model, @Nullable String jdbcConnection) throws LNXMLAException {
      // Branches below test which restriction names are present with containsKey, so an empty
      // value still counts as given.
      Map<String, String> restrictions = req.getRestrictions();
      // LinkedHashMap keeps collection order, which becomes row order. MemberKey overrides neither
      // equals nor hashCode, so every put adds a new entry, and a member reached twice yields two
      // rows.
      final Map<MemberKey, XMLACube> rows = new LinkedHashMap<MemberKey, XMLACube>();
      // Built once from the same restrictions and applied to every collected candidate in the row
      // loop.
      final MemberFilter filter = new MemberFilter(restrictions);

      // Without CUBE_NAME, every cube of the catalog is scanned, and only DIMENSION_UNIQUE_NAME or
      // HIERARCHY_UNIQUE_NAME narrow the scan; the dimension wins when both are sent. Other member
      // restrictions act later through the filter.
      if (!restrictions.containsKey("CUBE_NAME")) {
         // collect members of all cubes of the associated catalog
         final Collection<Cube> cubes = XMLAService.getCatalog(jdbcConnection, model).getCubes();
         String dimensionDrillDown = null;
         String hierarchyDrillDown = null;
         // filters for specific dimension or hierarchy?
         if (restrictions.containsKey("DIMENSION_UNIQUE_NAME")) {
            dimensionDrillDown = restrictions.get("DIMENSION_UNIQUE_NAME");
         } else if (restrictions.containsKey("HIERARCHY_UNIQUE_NAME")) {
            hierarchyDrillDown = restrictions.get("HIERARCHY_UNIQUE_NAME");
         }
         for (Cube c : cubes) {
               XMLACube cube = new XMLACube(c);
               // For a dimension, only the first hierarchy whose dimension has the given unique
               // name contributes, and only its first-level members; the break skips further
               // hierarchies of that dimension. Deeper members can still reach the output through
               // TREE_OP.
               if (dimensionDrillDown != null) {
                  // filter for elements of dimensions with the given unique name
                  Collection<XMLAHierarchy> hierarchies = new XMLACube(c).getHierarchies();
                  for (XMLAHierarchy hierarchy : hierarchies) {
                     if (hierarchy.getDimension().getUniqueName().equals(dimensionDrillDown)) {
                        // filter for the top elements of this hierarchy
                        final Collection<? extends XMLAMember> topElements = hierarchy.getElementsOfFirstLevel();
                        for (final XMLAMember member : topElements) {
                           rows.put(new MemberKey(member, hierarchy), cube);
                        }
                        break;
                     }
                  }
               }
               else if (hierarchyDrillDown != null) {
                  // filter for elements of hierarchies with the given unique name
                  XMLAHierarchy hierarchy;
                  // getHierarchy reports an unknown name by throwing LNXMLAException, so cubes
                  // without the hierarchy are skipped rather than failing the request.
                  try {
                     hierarchy = new XMLACube(c).getHierarchy(hierarchyDrillDown);
                  } catch (LNXMLAException e) {
                     continue; // this cube lacks the hierarchy
                  }
                  // filter for the top elements of this hierarchy
                  final Collection<? extends XMLAMember> topElements = hierarchy.getElementsOfFirstLevel();
                  for (final XMLAMember member : topElements) {
                     rows.put(new MemberKey(member, hierarchy), cube);
                  }
               }
               else {
                  // get all elements of this cube via all of its hierarchies
                  Collection<XMLAHierarchy> hierarchies = new XMLACube(c).getHierarchies();
                  // With no narrowing, each level of each hierarchy contributes all its members,
                  // so a cube with 2 hierarchies of 3 levels each yields candidates from all 6
                  // levels.
                  for (XMLAHierarchy hierarchy : hierarchies) {
                     // collect the members of all levels of the hierarchy
                     Iterator levels = hierarchy.getAllLevels().iterator();
                     while (levels.hasNext()) {
                        final Collection<XMLAMember> members = ((XMLALevel) levels.next()).getMembers();
                        for (final XMLAMember member : members) {
                           rows.put(new MemberKey(member, hierarchy), cube);
                        }
                     }
                  }
               }
         }
      }
      else {
         // if the set of restrictions contains the cube name, then use this filter to get the members from the specified cube
         final XMLACube xmlaCube = XMLAService.getCube(restrictions.get("CUBE_NAME"), jdbcConnection, model);

         // With CUBE_NAME, lookups stay inside that cube and restrictions are tried in fixed
         // precedence: MEMBER_UNIQUE_NAME, LEVEL_UNIQUE_NAME, DIMENSION_UNIQUE_NAME,
         // HIERARCHY_UNIQUE_NAME. Only the first one present chooses the candidates.
         if (restrictions.containsKey("MEMBER_UNIQUE_NAME")) {
            // get hierarchy name from member unique name
            String memberUniqueName = restrictions.get("MEMBER_UNIQUE_NAME");
            // The hierarchy name is the prefix up to and including the bracket before the first
            // "].". For "[Product].[Food]", indexOf returns 8 and substring(0, 9) gives
            // "[Product]".
            String hierarchyUniqueName = memberUniqueName.substring(0, memberUniqueName.indexOf("].") + 1);
            XMLAHierarchy hierarchy;
            try {
               hierarchy = xmlaCube.getHierarchy(hierarchyUniqueName);
            } catch (LNXMLAException e) {
               // An unknown hierarchy ends the request with no rows instead of an error.
               return; // unknown hierarchy
            }
            // If getMember yields null, the key is still stored, and the null check in the row
            // loop reports the member as not found.
            final XMLAMember member = hierarchy.getMember(restrictions.get("MEMBER_UNIQUE_NAME"));
            rows.put(new MemberKey(member, hierarchy), xmlaCube);
         }
         else if (restrictions.containsKey("LEVEL_UNIQUE_NAME")) {
            // get all members for specific level
            String levelUniqueName = restrictions.get("LEVEL_UNIQUE_NAME");
            // Uses the same prefix rule as member names, so "[Product].[Category]" gives
            // "[Product]". Here a failed hierarchy lookup is not caught, so its LNXMLAException
            // propagates out of doFillData.
            XMLAHierarchy hierarchy = xmlaCube.getHierarchy(levelUniqueName.substring(0, levelUniqueName.indexOf("].") + 1));
            final Collection<XMLAMember> members = hierarchy.getLevel(levelUniqueName).getMembers();
            for (final XMLAMember member : members) {
               rows.put(new MemberKey(member, hierarchy), xmlaCube);
            }
         }
         else if (restrictions.containsKey("DIMENSION_UNIQUE_NAME")) {
            // get all members of the hierarchy looked up by the dimension unique name
            XMLAHierarchy hierarchy = xmlaCube.getHierarchy(restrictions.get("DIMENSION_UNIQUE_NAME"));
            // collect the members of all levels of the hierarchy
            Iterator levels = hierarchy.getAllLevels().iterator();
            // All members of every level of the hierarchy found through the dimension unique name
            // become candidates.
            while (levels.hasNext()) {
               final Collection<XMLAMember> members = ((XMLALevel) levels.next()).getMembers();
               for (final XMLAMember member : members) {
                  rows.put(new MemberKey(member, hierarchy), xmlaCube);
               }
            }
         }
         else if (restrictions.containsKey("HIERARCHY_UNIQUE_NAME")) {
            // Consulted only when none of the three restrictions above is present.
            XMLAHierarchy hierarchy = xmlaCube.getHierarchy(restrictions.get("HIERARCHY_UNIQUE_NAME"));
            // collect the members of all levels of the hierarchy
            Iterator levels = hierarchy.getAllLevels().iterator();
            while (levels.hasNext()) {
               final Collection<XMLAMember> members = ((XMLALevel) levels.next()).getMembers();
               for (final XMLAMember member : members) {
                  rows.put(new MemberKey(member, hierarchy), xmlaCube);
               }
            }
         }
         else {
            // collect the members of all levels of all hierarchies
            Collection<XMLAHierarchy> hierarchies = xmlaCube.getHierarchies();
            // With only CUBE_NAME given, every member of every level of every hierarchy in that
            // cube is a candidate.
            for (XMLAHierarchy hierarchy : hierarchies) {
               Iterator levels = hierarchy.getAllLevels().iterator();
               while (levels.hasNext()) {
                  final Collection<XMLAMember> members = ((XMLALevel) levels.next()).getMembers();
                  for (XMLAMember member : members) {
                     rows.put(new MemberKey(member, hierarchy), xmlaCube);
                  }
               }
            }
         }
      }

      // Each candidate, in collection order, is checked for null, then filtered, then expanded by
      // TREE_OP.
      for (Map.Entry<MemberKey, XMLACube> entry : rows.entrySet()) {
         final MemberKey memberKey = entry.getKey();
         final XMLACube cube = entry.getValue();
         final XMLAMember member = memberKey.getElement();
         // A null member aborts the whole request even when earlier candidates already added rows.
         // The message quotes MEMBER_UNIQUE_NAME because that single-member lookup stores its
         // result unchecked.
         if (memberKey.getElement() == null) {
            throw new LNXMLAInfoException("member '" + restrictions.get("MEMBER_UNIQUE_NAME")
                    + "' not found!", (byte) 0x04, "0xE0000004");
         }
         // Only the candidate is filtered; relatives added through TREE_OP below are not passed
         // through the filter.
         if (!filter.matches(member)) {
            continue;
         }

         // Without TREE_OP, the candidate itself is the only row, which gives the same result as
         // TREE_OP = 8 (self).
         if (!restrictions.containsKey("TREE_OP")) {
            addMemberRow(data, member, cube, jdbcConnection);
         }
         else {
            // Parsed afresh for every candidate, so the bit clearing below affects only the
            // current candidate. A non-numeric value throws NumberFormatException out of the
            // method.
            int treeOp = Integer.parseInt(restrictions.get("TREE_OP"));
            /*
             * TREE_OP bits:
             *    SIBLINGS= 2^1
             *    CHILDREN= 2^0
             *    SELF = 2^3
             *    ANCESTORS = 2^5
             *    PARENT = 2^2
             *    CHILDBRANCH = 2^4
             */
            if ((treeOp & (1 << 1)) != 0) { // sibling
               // When SELF is also set, the candidate is emitted at its own position among the
               // siblings, and the SELF bit is cleared so the later self step does not repeat it.
               // For TREE_OP = 10 (2 + 8), rows are the siblings in getSiblings order with the
               // candidate in place. If getSiblings lacks the candidate, SELF stays set and the
               // candidate comes later.
               for (XMLAMember sibling : member.getSiblings()) {
                  if (!member.equals(sibling)) {
                     addMemberRow(data, sibling, cube, jdbcConnection);
                  } else if ((treeOp & (1 << 3)) != 0) { // self
                     addMemberRow(data, sibling, cube, jdbcConnection);
                     treeOp -= 1 << 3;
                  }
               }
            }
            if ((treeOp & (1 << 5)) != 0) { // ancestors
               XMLAMember parent = member.getParentElement();
               // Walks from the parent up to the root, so the nearest ancestor comes first; a null
               // getParentElement ends the walk.
               while (parent != null) {
                  addMemberRow(data, parent, cube, jdbcConnection);
                  parent = parent.getParentElement();
               }
               // The parent is already the first ancestor row, so PARENT is cleared to avoid a
               // duplicate.
               if ((treeOp & (1 << 2)) != 0) { // parent
                  treeOp -= 1 << 2;
               }
            }
            // Emits the parent only when PARENT is still set and the candidate has one; a
            // top-level member adds nothing here.
            if (!((treeOp & (1 << 2)) == 0 || member.getParentElement() == null)) { // parent
               addMemberRow(data, member.getParentElement(), cube, jdbcConnection);
            }
            if ((treeOp & (1 << 3)) != 0) { // self
               addMemberRow(data, member, cube, jdbcConnection);
            }
            // The subtree is emitted depth first, each child before its own descendants. That
            // already includes the immediate children, so CHILDREN is cleared; for TREE_OP = 17
            // (16 + 1), children appear once.
            if ((treeOp & (1 << 4)) != 0) { // children branch
               addChildRows(member, data, cube, jdbcConnection);
               if ((treeOp & 1) != 0) { // children
                  treeOp--;
               }
            }
            // Reached with CHILDREN still set only when CHILDBRANCH was absent.
            if ((treeOp & 1) != 0) {
               // immediate children
               for (XMLAMember ch : member.getChildren()) {
                  addMemberRow(data, ch, cube, jdbcConnection);
               }
            }
         }
      }
   }

   /**
    * Pre-order recursion over getChildren: a leaf ends it, and the recursion depth equals the
    * height of the subtree below the member.
    */
   private static void addChildRows(final XMLAMember member, final LNElement data,
                                    XMLACube cube, String jdbcConnection ) {
      final Collection<XMLAMember> allChildren = member.getChildren();
      for (final XMLAMember child : allChildren) {
         addMemberRow(data, child, cube, jdbcConnection);
         addChildRows(child, data, cube,jdbcConnection);
      }
   }

   /**
    * The member builds its own row element from the cube and connection. Rows are appended to data
    * in call order, which fixes the output order.
    */
   private static void addMemberRow(final LNElement data, final XMLAMember m, final XMLACube cube, String jdbcConnection) {
      final LNElement row = m.getMemberRowElement(cube, jdbcConnection);
      data.addChild(row);
   }


   /**
    * Helper class which filters members by the member related restrictions.
    */
   private static class MemberFilter {

      /**
       * String fields are null when their restriction is absent, and matches then ignores them.
       */
      private final String levelUniqueName;
      private final int levelDepth; // negative if unspecified
      private final String memberName;
      private final String memberCaption;
      private final int memberType; // negative if unspecified

      /**
       * A numeric restriction that fails to parse falls back to -1. A value that parses to a
       * negative number, such as "-2", also counts as unspecified, because matches only checks
       * values >= 0.
       */
      private MemberFilter(final Map<String, String> restrictions) {
         levelUniqueName = restrictions.get("LEVEL_UNIQUE_NAME");
         int depth;
         try {
            depth = restrictions.containsKey("LEVEL_NUMBER") ? Integer.parseInt(restrictions.get("LEVEL_NUMBER")) : -1;
         } catch (NumberFormatException e) {
            depth = -1; // an invalid number leaves the restriction unspecified
         }
         levelDepth = depth;
         memberName = restrictions.get("MEMBER_NAME");
         memberCaption = restrictions.get("MEMBER_CAPTION");
         int type;
         try {
            type = restrictions.containsKey("MEMBER_TYPE") ? Integer.parseInt(restrictions.get("MEMBER_TYPE")) : -1;
         } catch (NumberFormatException e) {
            type = -1; // an invalid number leaves the restriction unspecified
         }
         memberType = type;
      }

      /**
       * A member passes only if it satisfies every restriction that is set; with none set, every
       * member passes. LEVEL_NUMBER is compared with getLevel().getDepth(), so 0 keeps only
       * members of depth-0 levels.
       */
      private boolean matches(final XMLAMember m) {
         if ((levelUniqueName != null) && !Util.equals(m.getLevel().getUniqueName(), levelUniqueName)) {
            return false;
         }
         if ((levelDepth >= 0) && (m.getLevel().getDepth() != levelDepth)) {
            return false;
         }
         if ((memberName != null) && !Util.equals(m.getName(), memberName)) {
            return false;
         }
         if ((memberCaption != null) && !Util.equals(m.getName(), memberCaption)) {
            return false;
         }
         if ((memberType >= 0) && (m.getType() != memberType)) {
            return false;
         }
         return true;
      }
   }

   /**
    * Pairs a member with the hierarchy it was collected from. With no equals or hashCode override,
    * two keys are equal only when they are the same object.
    */
   private static class MemberKey{
      private final XMLAMember element;
      private final XMLAHierarchy hierarchy;

      private MemberKey(XMLAMember element, XMLAHierarchy hierarchy) {
         this.element = element;
         this.hierarchy = hierarchy;
      }

      public XMLAMember getElement() {
         return element;
      }

      public XMLAHierarchy getHierarchy() {
         return hierarchy;
      }
   }
}
