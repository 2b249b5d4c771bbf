/*
 * Static checks that decide whether all comment containers in a collection match one selected
 * value holder along a single dimension: value holder node, month range, valuation level,
 * organisation element or time level. Each check walks the collection and compares the selected
 * value with the comment's own value. For a ComparativeCommentContainer it also compares the
 * comparative value, and it returns false at the first mismatch. Every check returns false for an
 * empty collection, so a caller gets true only when at least one comment exists and all of them
 * agree. isDifferenceCommented separately reports whether any container in the collection is
 * comparative.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment.gui.dialog;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.Collection;

/**
 * Utility methods to compare {@link CommentContainer}s to single selected value holder data.
 */
class CommentComparisons {
  /**
   * Throws so that no instance can be created, even through reflection; every member is static.
   */
  private CommentComparisons() {
    throw new UnsupportedOperationException("Not meant to be called!");
  }

  /**
   * Compares object IDs only, not node identity or equals. Example: selected ID 7, comment ID 7
   * and comparative ID 9 gives false. A plain CommentContainer with ID 7 gives true, as long as
   * the collection is not empty.
   */
  static boolean haveSameValueHolder(DimensionsContainer singleValueHolder, Collection<? extends CommentContainer> commentContainers) {
    TreeDataNode selectedValueHolder = singleValueHolder.getValueHolderTreeDataNode();

    for (CommentContainer commentContainer : commentContainers) {
      TreeDataNode commentValueHolder = commentContainer.getValueHolderTreeDataNode();
      // Only comparative comments carry a second value holder; null here means the second
      // comparison below is skipped.
      TreeDataNode comparativeValueHolder = commentContainer instanceof ComparativeCommentContainer
          ? ((ComparativeCommentContainer) commentContainer).getComparativeValueHolderTreeDataNode()
          : null;

      if (selectedValueHolder.getObjectID() != commentValueHolder.getObjectID()) {
        return false;
      } else if (comparativeValueHolder != null
          && selectedValueHolder.getObjectID() != comparativeValueHolder.getObjectID()) {
        return false;
      }
    }

    // Reached only when nothing mismatched; the size test turns the vacuous match of an empty
    // collection into false.
    return commentContainers.size() != 0;
  }

  /**
   * Ranges are compared by their first and last months via equals, so two distinct MonthRange
   * objects covering the same months match.
   */
  static boolean haveSameMonthRange(DimensionsContainer singleValueHolder, Collection<? extends CommentContainer> commentContainers) {
    MonthRange selectedMonthRange = singleValueHolder.getMonthRange();

    for (CommentContainer commentContainer : commentContainers) {
      MonthRange commentMonthRange = commentContainer.getMonthRange();
      MonthRange comparativeMonthRange = commentContainer instanceof ComparativeCommentContainer
          ? ((ComparativeCommentContainer) commentContainer).getComparativeMonthRange() : null;

      // A range matches only if both ends agree; a comment covering a wider or narrower span fails
      // even if it overlaps the selected one.
      if (!selectedMonthRange.getFirstMonth().equals(commentMonthRange.getFirstMonth())
          || !selectedMonthRange.getLastMonth().equals(commentMonthRange.getLastMonth())) {
        return false;
      } else if (comparativeMonthRange != null
          && (!selectedMonthRange.getFirstMonth().equals(comparativeMonthRange.getFirstMonth())
          || !selectedMonthRange.getLastMonth().equals(comparativeMonthRange.getLastMonth()))) {
        return false;
      }
    }

    return commentContainers.size() != 0;
  }

  /**
   * The node getters' results are cast to ValuationLevelTreeDataNode, so a node of another type
   * raises ClassCastException instead of yielding false.
   */
  static boolean haveSameValuationLevel
    (DimensionsContainer singleValueHolder, Collection<? extends CommentContainer> commentContainers) {

    ValuationLevelTreeDataNode selectedValuationLevel = (ValuationLevelTreeDataNode)
      singleValueHolder.getValuationLevelTreeDataNode();

    for (CommentContainer commentContainer : commentContainers) {
      ValuationLevelTreeDataNode commentValuationLevel = (ValuationLevelTreeDataNode)
        commentContainer.getValuationLevelTreeDataNode();
      ValuationLevelTreeDataNode comparativeValuationLevel = commentContainer
        instanceof ComparativeCommentContainer
          ? (ValuationLevelTreeDataNode) ((ComparativeCommentContainer) commentContainer)
            .getComparativeValuationLevelTreeDataNode() : null;

      if (selectedValuationLevel.getObjectID() != commentValuationLevel.getObjectID()) {
        return false;
      } else if (comparativeValuationLevel != null
                 && selectedValuationLevel.getObjectID() != comparativeValuationLevel.getObjectID()) {
        return false;
      }
    }

    return commentContainers.size() != 0;
  }

  /**
   * The selected and comment organisation elements are compared as IdentifiableView without a
   * cast; only the comparative element is cast to OrganisationElementTreeDataNode.
   */
  static boolean haveSameOrganisationElement
      (DimensionsContainer singleValueHolder, Collection<? extends CommentContainer> commentContainers) {

    IdentifiableView selectedOrganisationElement = singleValueHolder.getConsolidatableTreeDataNode();

    for (CommentContainer commentContainer : commentContainers) {
      IdentifiableView commentOrganisationElement = commentContainer.getConsolidatableTreeDataNode();
      OrganisationElementTreeDataNode comparativeOrganisationElement = commentContainer
          instanceof ComparativeCommentContainer
          ? (OrganisationElementTreeDataNode) ((ComparativeCommentContainer) commentContainer).getComparativeOrganisationElementTreeDataNode() : null;

      if (selectedOrganisationElement.getObjectID() != commentOrganisationElement.getObjectID()) {
        return false;
      } else if (comparativeOrganisationElement != null
                 && selectedOrganisationElement.getObjectID() != comparativeOrganisationElement.getObjectID()) {
        return false;
      }
    }

    return commentContainers.size() != 0;
  }

  /**
   * The selected holder and each comment must carry a time level node, because their IDs are read
   * without a null check; only the comparative node may be null.
   */
  static boolean haveSameTimeLevel
      (DimensionsContainer singleValueHolder, Collection<? extends CommentContainer> commentContainers) {

    TimeLevelTreeDataNode selectedTimeLevel = (TimeLevelTreeDataNode) singleValueHolder.getTimeLevelTreeDataNode();

    for (CommentContainer commentContainer : commentContainers) {
      TimeLevelTreeDataNode commentTimeLevel = (TimeLevelTreeDataNode)
        commentContainer.getTimeLevelTreeDataNode();
      TimeLevelTreeDataNode comparativeTimeLevel = commentContainer
        instanceof ComparativeCommentContainer
          ? (TimeLevelTreeDataNode) ((ComparativeCommentContainer) commentContainer)
            .getComparativeTimeLevelTreeDataNode() : null;

      if (selectedTimeLevel.getObjectID() != commentTimeLevel.getObjectID()) {
        return false;
      } else if (comparativeTimeLevel != null
                 && selectedTimeLevel.getObjectID() != comparativeTimeLevel.getObjectID()) {
        return false;
      }
    }

    return commentContainers.size() != 0;
  }


  /**
   * Returns true as soon as one comparative container is found; an empty collection, or one
   * holding only plain comments, gives false.
   */
  public static boolean isDifferenceCommented(Collection<? extends CommentContainer> commentContainers) {
    for (CommentContainer commentContainer : commentContainers) {
      if (commentContainer instanceof ComparativeCommentContainer) {
        return true;
      }
    }

    return false;
  }
}
