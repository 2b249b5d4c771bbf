/*
 * Defines a chapter node in a revision document tree: its node ID, cascading icon, German facet
 * label and the child node types that may be added under it. Chapter children are gathered from
 * the node's children by type. Copies start from a blank instance made by newInstance.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.sarah.database.model.tree.TextDocumentNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class RevisionChapterNode extends TextDocumentNode implements DefaultObjectGraphMember {

  private static int defaultCount = 0;

  /**
   * Used by newInstance, so a copy starts as a blank node.
   */
  public RevisionChapterNode() {
    // needed for copy
  }

  public RevisionChapterNode(@NotNull LNElement xml) {
    super(xml);
  }

  @Override
  public NodeID getNodeID() {
    return NodeIDs.REVISION_CHAPTER;
  }

  @NotNull
  public Symbol getOriginSymbol() {
    return Symbol.createCascadingSymbol(new Symbol[]{Symbol.RFC_REVISION, Symbol.SMALL_DOCUMENT_16});
  }

  @NotNull
  public Data getFacetType() {
    return (Data) UIText.DE("Revisionskapitel");
  }

  public Chapter[] getChapterChildren() {
    // Keeps only RevisionChapterNode children, in their order, and skips text documents and files;
    // if there are none it returns an empty array.
    final List<RevisionChapterNode> chapterChildren = getChildren()
            .stream()
            .filter(maybeChapter -> maybeChapter instanceof RevisionChapterNode)
            .map(maybeChapter -> (RevisionChapterNode) maybeChapter)
            .collect(Collectors.toList());
    return chapterChildren.toArray(new Chapter[chapterChildren.size()]);
  }

  @SuppressWarnings("MethodDoesntCallSuperMethod")
  protected HierarchyElement newInstance(CopyContext ctx) {
    return new RevisionChapterNode();
  }

  protected AddableChildrenConfig getAddableChildrenConfig() {
    // Allows nested revision chapters, text documents and files.
    return AddableChildrenConfig.of(new NodeID[]{
            NodeIDs.REVISION_CHAPTER,
            com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
            com.calnolio.sarah.shared.workspace.NodeIDs.FILE});
  }

  public RevisionChapterNode(LogConstructorElement producer) {
    super(producer);
  }

  public RevisionChapterNode(InstanceConstructorElement producer) {
    super(producer);
  }
}
