/*
 * Walks the tree of interview forms that starts at a given root. The children of each node are its
 * team-member forms that are AbstractEmployeeForm instances. Every visited form is passed through
 * a caller-supplied converter, and the results are collected into a set.
 */
package com.calnolio.adam.database.model.employee;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import calnolio.api.rest.exceptions.ResourceException;

/**
 * Static helper only; the private constructor blocks instantiation.
 */
final class InterviewFormRQLUtil {

    private InterviewFormRQLUtil() {
    }

    static Set<EmployeeForm> collectFormTree(AbstractEmployeeForm rootInterviewForm,
                                             Function<AbstractEmployeeForm, EmployeeForm> valueConverter) throws ResourceException {
        // An anonymous Tree adapts the form hierarchy so the generic tree iterator can traverse
        // it.
        Tree<AbstractEmployeeForm> tree = new Tree<AbstractEmployeeForm>() {
            @Override
            public AbstractEmployeeForm getRoot() {
                return rootInterviewForm;
            }

            @Override
            public Iterator<? extends AbstractEmployeeForm> getChildren(AbstractEmployeeForm formTreeItem) {
                // Team-member entries that are not AbstractEmployeeForm map to null in this
                // filter, so traversal only descends into form nodes.
                return IteratorUtil.getTypeFilterIterator(formTreeItem.getTeamMemberFormIterator(),
                                                          item -> item instanceof AbstractEmployeeForm ? (AbstractEmployeeForm) item : null);
            }
        };
        // The traversal feeds the converter, and the converted forms are gathered into a set. As a
        // result the root itself is also a candidate for the result.
        return IteratorUtil.buildSet(IteratorUtil.getTypeFilterIterator(IteratorUtil.getTreeIterator(tree), valueConverter));
    }

}
