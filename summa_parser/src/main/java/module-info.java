/**
 * Declares summa_parser as an open module, so all its packages allow deep reflection at run time.
 * It lists the platform and application modules it reads, exports the parser packages and
 * registers SummaParserService as the ServiceLoader provider of ParserService.
 */
open module summa_parser {
    requires jdk.net;
    requires java.sql;
    requires ln.imdb;
    requires ln.base_util;
    requires dom;
    requires app.ui;
    requires summa_shared;
    requires ln.source;
    requires ln.ui_svg;
    requires annotations;
    requires ln.base_reflection;
    // jdk.unsupported gives access to internal JDK APIs such as sun.misc.Unsafe.
    requires jdk.unsupported;
    requires sarah_client;
    requires ln.base_lang;
    requires ln.base_data;
    requires app.designer;
    requires ln.base_io_old;
    requires java.desktop;
    requires _vm;
    requires lib.platform;
    requires ln.xml;
    requires summa_client;
    requires ln.base_log;
    requires ln.base_concurrency;
    requires sarah_shared;
    requires ln.ui_x;
    requires identifiable_shared;
    requires ln.ui_data;
    requires com.calnolio.base;
    requires com.calnolio.ui_scaling;
    requires com.calnolio.ui_util;
    // Exported packages are usable at compile time by modules that read this one; openness alone
    // grants only run-time reflective access.
    exports com.calnolio.summa.parser.summa;
    exports com.calnolio.summa.parser.diamant2;
    exports com.calnolio.summa.parser.navision;
    exports com.calnolio.summa.parser.lnscript;
    exports com.calnolio.summa.parser.externalbooking;
    exports com.calnolio.summa.parser.sage.officeline;
    exports com.calnolio.summa.parser.apps;
    exports com.calnolio.summa.parser.apps.drilldown;
    exports com.calnolio.summa.parser.util;
    exports com.calnolio.summa.parser.navision.cside;
    exports com.calnolio.summa.parser.externalbooking.companyconfig;
    exports com.calnolio.summa.parser.lnscript.drilldown;
    exports com.calnolio.summa.parser.util.assignmenttable;
    exports com.calnolio.summa.parser.stagingarea;
    exports com.calnolio.summa.parser.oraclefinancials.bbned;
    exports com.calnolio.summa.parser.profid;
    exports com.calnolio.summa.parser.externalbooking.jdbc;
    exports com.calnolio.summa.parser.sap.r3.jco.drilldown;
    exports com.calnolio.summa.parser.exact;
    // Exporting the root package makes the builder base classes and SummaParserService accessible
    // to reading modules.
    exports com.calnolio.summa.parser;
    exports com.calnolio.summa.parser.dbs.financieel;
    exports com.calnolio.summa.parser.axapta;
    exports com.calnolio.summa.parser.agresso;
    exports com.calnolio.summa.parser.lnscript.transformer;
    exports com.calnolio.summa.parser.calnolio;
    exports com.calnolio.summa.parser.sap.businessone;
    exports com.calnolio.summa.parser.apps.transformer;
    exports com.calnolio.summa.parser.proalpha;
    exports com.calnolio.summa.parser.hmd;
    exports com.calnolio.summa.parser.lnscript.dms;
    exports com.calnolio.summa.parser.summa.database;
    exports com.calnolio.summa.parser.util.parserconfig;
    exports com.calnolio.summa.parser.util.datasource;
    exports com.calnolio.summa.parser.tee.rds;
    // Lets ServiceLoader find SummaParserService; a provider class needs a public no-argument
    // constructor, which this class has by default since it declares none.
    provides com.calnolio.summa.client.sections.importconfiguration.ParserService with com.calnolio.summa.parser.SummaParserService;
}
