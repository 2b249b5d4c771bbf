/*
 * Persistent value object for a module's group, name and version, convertible to and from
 * ModuleMetaInfo and a colon-separated text form. create is the only path to the private
 * constructor, and fromModuleMetaInfo and fromPersistentString both go through it. toPersistent
 * writes "group:name:version", which fromPersistentString parses back. Equality and hashing use
 * all three parts.
 */
package com.calnolio.adam.database.model.translation;

import com.calnolio.translation.ModuleMetaInfo;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

import org.jetbrains.annotations.NotNull;

@Persistent
public class PersistentModule extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private String group;
    private String name;
    private String version;

    /**
     * The groups are greedy, so extra colons land in the earlier parts: "a:b:c:d" gives group
     * "a:b", name "c" and version "d". A name or version containing a colon therefore does not
     * round-trip through toPersistent.
     */
    private static Pattern formatPattern = Pattern.compile("(.*):(.*):(.*)");


    public static PersistentModule fromModuleMetaInfo(ModuleMetaInfo modMeta) {
        return create(modMeta.getModuleGroup(), modMeta.getModuleName(), modMeta.getModuleVersion());
    }

    public static PersistentModule create(@NotNull String moduleGroup, @NotNull String moduleName, @NotNull String moduleVersion) {
        return new PersistentModule(moduleGroup, moduleName, moduleVersion);
    }

    public static PersistentModule fromPersistentString(@NotNull String persistentString) {
        Matcher matcher = formatPattern.matcher(persistentString);
        // matches() requires the whole string to fit, so input with fewer than two colons is
        // rejected; empty parts are allowed, so "::" yields three empty strings.
        if (matcher.matches()) {
            return create(matcher.group(1), matcher.group(2), matcher.group(3));
        } else {
            throw new IllegalArgumentException("The given persistent String does not match the required format.");
        }
    }

    private PersistentModule(@NotNull String moduleGroup, @NotNull String moduleName, @NotNull String moduleVersion) {
        this.group = moduleGroup;
        this.name = moduleName;
        this.version = moduleVersion;
    }


    public ModuleMetaInfo toModuleMetaInfo() {
        return new ModuleMetaInfo(group, name, version);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PersistentModule)) return false;

        final PersistentModule that = (PersistentModule) obj;

        if (!group.equals(that.group)) return false;
        if (!name.equals(that.name)) return false;
        if (!version.equals(that.version)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, name, version);
    }


    public String toString() {
        return group + ":" + name + ":" + version;
    }


    public String toPersistent() {
        return group + ":" + name + ":" + version;
    }
}
