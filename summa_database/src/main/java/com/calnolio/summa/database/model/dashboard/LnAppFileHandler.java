/*
 * Writes and reads the zip-based LnApp archive. Writing produces three kinds of entry, in this
 * order: the contents of each class archive under classes/<id>/, an XML module descriptor at
 * contract/module_descriptor.xml listing Schema and Module elements, and the scenes stream at
 * stage/scenes.lndash. Reading goes through open, which scans every entry once. It parses the
 * descriptor and, only when acceptDoc is set, keeps the bytes of an entry under stage/scenes as
 * restContract. The getters then serve from that parsed state.
 */
package com.calnolio.summa.database.model.dashboard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ln.base_data.InvalidDataException;
import ln.base_data.other.Binary;
import ln.base_data.text.Identifier;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_io_old.IOService;
import ln.imdb.ModuleMetaInformation;
import ln.imdb.SchemaMetaInformation;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

/**
 * Used to read from/to an LnApp file.
 */
class LnAppFileHandler {
    static final String CLASSES_PREFIX = "classes/";
    /**
     * A prefix rather than a full name, so the stage/scenes.lndash entry written by writeScenes
     * matches when read.
     */
    private static final String SCENES_PATH = "stage/scenes";
    private static final String MODULE_DESCRIPTOR_PATH = "contract/module_descriptor.xml";

    private static final String SCHEMA_TAG = "Schema";
    private static final String MODULE_TAG = "Module";

    private ModuleDescriptor moduleDescriptor;
    /**
     * Stays null unless the archive was opened with acceptDoc and held a matching entry. If
     * several entries match, the last one read wins.
     */
    private byte[] restContract;

    static void writeToFile(File appFile,
                            Map<Identifier,SchemaMetaInformation> schemas,
                            Map<Identifier,Binary> classArchives,
                            Map<Name,ModuleMetaInformation> modules,
                            InputStream scenesLndash) throws IOException {
        // The stream is handed to writeArchive, whose try-with-resources closes the
        // ZipOutputStream and with it this file stream.
        FileOutputStream fos = new FileOutputStream(appFile);
        writeArchive(fos, schemas, classArchives, modules, scenesLndash);
    }

    static void writeArchive(OutputStream os,
                             Map<Identifier,SchemaMetaInformation> schemas,
                             Map<Identifier,Binary> classArchives,
                             Map<Name,ModuleMetaInformation> modules,
                             InputStream scenesLndash) throws IOException {
        // Entry order is class archives, then descriptor, then scenes. readEntries checks every
        // entry by name, so reading does not rely on this order.
        try (ZipOutputStream zOut = new ZipOutputStream(os)) {
            writeClassArchives(zOut, classArchives);
            writeDescriptor(zOut, schemas, modules);
            writeScenes(zOut, scenesLndash);
        }
    }

    static LnAppFileHandler open(InputStream is, boolean acceptDoc) throws IOException {
        return new LnAppFileHandler(is, acceptDoc);
    }

    private LnAppFileHandler(InputStream is, boolean acceptDoc) throws IOException {
        // All parsing happens here, so a handler exists only once the whole archive has been read.
        try (ZipInputStream zIn = new ZipInputStream(is)) {
            readEntries(zIn, acceptDoc);
        }
    }

    public byte[] getRestContract() {
        return restContract;
    }

    /**
     * Returns an unmodifiable view of the schema keys. Like getMetaInformation, this needs the
     * archive to have contained the descriptor entry, or moduleDescriptor is null and the call
     * throws NullPointerException.
     */
    public Set<Identifier> getSchemata() {
        return Collections.unmodifiableSet(
                moduleDescriptor.getSchemaMetaInformationMap().keySet());
    }

    public SchemaMetaInformation getMetaInformation(Identifier schema) {
        return moduleDescriptor.getSchemaMetaInformationMap().get(schema);
    }

    private void readEntries(ZipInputStream zIn, boolean acceptDoc) throws IOException {
        ZipEntry entry;
        while((entry = zIn.getNextEntry()) != null) {
            // Entries are matched by exact path. Every other entry, including the class files, is
            // passed over.
            if(entry.getName().equals(MODULE_DESCRIPTOR_PATH)) {
                // module descriptor
                moduleDescriptor = parseDescriptor(zIn);
            } else if(acceptDoc) {
                if(entry.getName().startsWith(SCENES_PATH)) {
                    // rest contract
                    restContract = readEntryBytes(zIn);
                }
            }
        }
    }

    /**
     * Copies only the current entry, because ZipInputStream reports end of stream at each entry
     * boundary and getNextEntry moves on to the next one.
     */
    private static byte[] readEntryBytes(ZipInputStream zIn) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        IOService ios = IOService.get();
        ios.copyStreams(zIn, os, false, true, null);
        return os.toByteArray();
    }

    private ModuleDescriptor parseDescriptor(ZipInputStream zIn) {
        LNElement pde = parseElement(zIn);

        Map<Identifier,SchemaMetaInformation> smim = new HashMap<>();
        // Schemas are keyed by their name and modules by their alias; a duplicate key keeps the
        // element read last.
        for(LNElement se: pde.getChildren(SCHEMA_TAG)) {
            SchemaMetaInformation smi = elementToSchema(se);
            smim.put(smi.getSchema(), smi);
        }
        Map<Name,ModuleMetaInformation> mmim = new HashMap<>();
        for(LNElement se: pde.getChildren(MODULE_TAG)) {
            ModuleMetaInformation smi = elementToModule(se);
            mmim.put(smi.getAlias(), smi);
        }
        return new ModuleDescriptor(smim, mmim);
    }

    private static void writeClassArchives(ZipOutputStream zOut, Map<Identifier, Binary> classArchives) throws IOException {
        for(Map.Entry<Identifier,Binary> jar: classArchives.entrySet()) {
            Identifier jk = jar.getKey();
            Binary jv = jar.getValue();
            // NIL binaries are skipped, so a schema without a class archive adds no classes/
            // entries.
            if(jv.isNIL()) {
                continue;
            }
            try(ZipInputStream zIn = new ZipInputStream(new ByteArrayInputStream(jv.getBytes()))) {
                ZipEntry entry;
                while((entry = zIn.getNextEntry()) != null) {
                    // Each inner entry is copied under classes/<archive id>/ with backslashes
                    // turned into slashes; for example "lib\\A.class" in archive "sales" becomes
                    // "classes/sales/lib/A.class".
                    writeEntry(zOut, zIn, false,  CLASSES_PREFIX + jk.stringValue() + "/" + entry.getName().replace("\\", "/"));
                }
            }
        }
    }

    private static void writeScenes(ZipOutputStream zOut, InputStream scenesLndash) throws IOException {
        // Passing true closes the caller's scenes stream once it has been copied.
        writeEntry(zOut, scenesLndash, true, "stage/scenes.lndash");
    }

    private static void writeDescriptor(ZipOutputStream zOut,
                                         Map<Identifier,SchemaMetaInformation> schemas,
                                         Map<Name,ModuleMetaInformation> modules) throws IOException {
        // Schemas and modules become sibling children of a single Root element in map iteration
        // order. The parser looks them up by tag, so their order does not matter.
        LNElement pde = new LNElement("Root");
        for(SchemaMetaInformation smi: schemas.values()) {
            pde.addChild(schemaToElement(smi));
        }
        for(ModuleMetaInformation mmi: modules.values()) {
            pde.addChild(moduleToElement(mmi));
        }

        InputStream desStream = serializeDescriptor(pde);
        writeEntry(zOut, desStream, true, MODULE_DESCRIPTOR_PATH);
    }

    private static LNElement schemaToElement(SchemaMetaInformation smi) {
        LNElement se = new LNElement(SCHEMA_TAG);
        se.setAttribute("rootClassName", XMLUtil.toString(smi.getImdbBuilderClassName().stringValue()));
        se.setAttribute("schemaName", smi.getSchema().stringValue());
        return se;
    }

    private SchemaMetaInformation elementToSchema(LNElement se) {
        try {
            final Text rootClassName = Text.tryValueOf(XMLUtil.getString(se, "rootClassName"));
            // Dots in the schema name become underscores on read only, so a written "sales.core"
            // reads back as "sales_core".
            final Identifier schemaName = Identifier.tryValueOf(XMLUtil.getString(se, "schemaName").replace('.', '_'));
            return new SchemaMetaInformation(rootClassName, schemaName);
        } catch (InvalidDataException e) {
            // Malformed attribute values are rethrown unchecked, which aborts the descriptor parse
            // and the open call.
            throw new IllegalStateException("unexpected data format", e);
        }
    }

    private static LNElement moduleToElement(ModuleMetaInformation mmi) {
        LNElement me = new LNElement(MODULE_TAG);
        me.setAttribute("schemaName", mmi.getSchema().stringValue());
        me.setAttribute("alias", mmi.getAlias().stringValue());
        return me;
    }

    private ModuleMetaInformation elementToModule(LNElement me) {
        try {
            final Name alias = Name.tryValueOf(XMLUtil.getString(me, "alias"));
            final Identifier schemaName = Identifier.tryValueOf(XMLUtil.getString(me, "schemaName").replace('.', '_'));
            return new ModuleMetaInformation(alias, schemaName);
        } catch (InvalidDataException e) {
            throw new IllegalStateException("unexpected data format", e);
        }
    }

    private static void writeEntry(ZipOutputStream zOut, InputStream inStream, boolean closeInStream, String path) throws IOException {
        // Each call writes one complete entry: open, copy, close. Later entries can follow on the
        // same ZipOutputStream.
        zOut.putNextEntry(new ZipEntry(path));
        IOService ioService = IOService.get();
        ioService.copyStreams(inStream, zOut, closeInStream, false, null);
        zOut.closeEntry();
    }

    private static InputStream serializeDescriptor(LNElement pde) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The descriptor is built fully in memory so that writeEntry can copy it like any other
        // input stream.
        XMLUtil.flushDocument(pde, os, false);
        return new ByteArrayInputStream(os.toByteArray());
    }

    private static LNElement parseElement(InputStream inStream) {
        final XMLReader xmlReader = new XMLReader(inStream);
        // Reads the whole descriptor document from the current zip entry and returns its root
        // element.
        return xmlReader.getCompleteNext();
    }
}
