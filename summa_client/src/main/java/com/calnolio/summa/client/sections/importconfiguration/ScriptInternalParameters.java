/*
 * Reports which predefined internal variables a set of scripts uses, keeping only the variable
 * names in a set. Instances come from the two factory methods. One takes the names directly; the
 * other reads each script resource from the server and collects the names its variable iterator
 * yields. The contains methods test for fixed variable names. Equality and hash code depend only
 * on the name set, so two instances built either way are equal when they hold the same names.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.shared.etl.fsa.InternalParameters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ScriptInternalParameters implements InternalParameters {

    /**
     * Duplicate names collapse into one entry. An empty set makes every contains method return
     * false.
     */
    private final Set<String> variableNames = new HashSet<>();

    public static InternalParameters getInternalParameters(String... names) {
        return new ScriptInternalParameters(names);
    }

    public static InternalParameters getInternalParameters(Collection<? extends IdentifiableView> scripts) {
        return new ScriptInternalParameters(scripts);
    }

    private ScriptInternalParameters(String... names) {
        // With no names given, the set stays empty.
        Arrays.stream(names).forEach(this.variableNames::add);
    }

    private ScriptInternalParameters(Collection<? extends IdentifiableView> scripts) {
        for (IdentifiableView script : scripts) {
            // A LicenseException skips this script and its variables without any message. Server
            // or IO errors end construction with an IllegalStateException, so no partly filled
            // instance is returned.
            try {
                Script resource = (Script) ResourceManager.getInstance().readResource(
                        null, script, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
                Iterator<ScriptElement> variablesIterator = resource.getVariableIterator();
                while (variablesIterator.hasNext()) {
                    // Each variable element is stored as its toString form, and the contains
                    // methods compare against these strings exactly.
                    this.variableNames.add(variablesIterator.next().toString());
                }
            } catch (LicenseException e) {
                // do nothing
            } catch (ServerAccessException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public boolean containsValuationLevel() {
        return this.variableNames.contains("LN_AdjustmentLevel");
    }

    public boolean containsValuationLevelTable() {
        return this.variableNames.contains("LN_AdjustmentLevelTable");
    }

    public boolean containsTimeLevel() {
        return this.variableNames.contains("LN_DataLevel");
    }

    public boolean containsDataLevelTable() {
        return this.variableNames.contains("LN_DataLevelTable");
    }

    public boolean containsFinancialArea() {
        return this.variableNames.contains("LN_LegalEntity");
    }

    public boolean containsFinancialAreasTable() {
        return this.variableNames.contains("LN_LegalEntityTable");
    }

    /**
     * True as soon as any one of the five period or date variables is present. For example, a
     * script that uses only LN_DateTo still counts.
     */
    public boolean containsDates() {
        if (this.variableNames.contains("LN_FiscalYear")) {
            return true;
        } else if (this.variableNames.contains("LN_PeriodFrom")) {
            return true;
        } else if (this.variableNames.contains("LN_PeriodTo")) {
            return true;
        } else if (this.variableNames.contains("LN_DateFrom")) {
            return true;
        } else return this.variableNames.contains("LN_DateTo");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class must match exactly, so an instance of a subclass is never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;

        ScriptInternalParameters that = (ScriptInternalParameters) o;

        return variableNames.equals(that.variableNames);

    }

    @Override
    public int hashCode() {
        return variableNames.hashCode();
    }
}
