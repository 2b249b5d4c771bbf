package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.summa.shared.container.wizard.BEWizardConfigContainer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_reflection.ReflectionUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A business event wizard that can be offered in the client. Instances are created by class name from a
 * {@link BEWizardConfigContainer}, see {@link Support#generateWizard(BEWizardConfigContainer)}.
 */
public interface BusinessEventWizard {
    
    /**
     * Return whether this wizard is enabled or not.
     */
    boolean isEnabled();

    /**
     * Return the internationalised name of this wizard.
     * 
     * @return the name of this wizard
     */
    @NotNull
    Data getName();

    /**
     * Return the description of this wizard.
     * 
     * @return the description of this wizard
     */
    @NotNull
    UIText getDescription();

    /**
     * Execute the wizard.
     *
     * @param context the needed context values
     */
    void execute(BEWizardContext context);
    

    /**
     * Provides support for the handling of {@link BusinessEventWizard}s.
     */
    class Support {

        public static BusinessEventWizard generateWizard(final BEWizardConfigContainer wizardContainer) {
            // The class named by the container must implement BusinessEventWizard, otherwise the
            // cast throws ClassCastException.
            return (BusinessEventWizard) ReflectionUtil.newInstanceForClassName(wizardContainer.getBEWizardJavaClassName());
        }
    }
}
