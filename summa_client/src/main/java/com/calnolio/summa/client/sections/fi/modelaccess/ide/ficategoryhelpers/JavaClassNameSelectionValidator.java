/*
 * Accepts a node only when it is an IdentifiableView whose delegate class name equals one of the
 * names given at construction. hasJavaClassName tests the same list without needing a node.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.Collection;

import ln.base_util.Util;

public class JavaClassNameSelectionValidator implements AbstractSelectionFieldConfig.SelectionValidator {

    private final String[] classNames;

    public JavaClassNameSelectionValidator(String... classNames) {
        // The varargs array is stored as passed. With no names, isValid always returns false.
        this.classNames = classNames;
    }

    @Override
    public boolean isValid(Object o, final Collection<AbstractSelectionFieldConfig.SelectionValidator> allToConsider) {
        if (!(o instanceof IdentifiableView)) {
           return false;
        }
        final String javaClassName = ((IdentifiableView)o).getDelegateClass();
        for (String className : classNames) {
            if (Util.equals(javaClassName, className)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasJavaClassName(final String className) {
        for (String it : classNames) {
            if (Util.equals(it, className)) {
                return true;
            }
        }
        return false;
    }
}
