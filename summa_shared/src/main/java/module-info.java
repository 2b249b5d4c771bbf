/**
 * Declares this shared module: the platform, library and sibling modules it depends on, the summa
 * and adam packages it exports, one service it consumes and one it provides. As an open module,
 * every package is also open to deep reflection at run time, exported or not, so frameworks can
 * reach private members. Exports make public types visible at compile time, and the one qualified
 * export limits a package to two named modules.
 */
open module summa_shared {
    
    // Each requires is checked at both compile and run time. Removing one breaks any package here
    // that imports from that module.
    requires annotations;
    requires commons.lang;
    
    requires app.designer;
    requires app.ui;
    
    requires com.calnolio.base;
    
    // These library modules are required without transitive, so modules that read this one do not
    // get them implicitly.
    requires ln.base_data;
    requires ln.base_lang;
    requires ln.base_log;
    requires ln.base_reflection;
    requires ln.base_util;
    
    requires ln.source;
    
    requires ln.application;
    
    requires com.calnolio.http;
    
    requires ln.modeling;
    
    requires ln.ui_data;
    requires ln.ui_x;
    
    requires ln.xml;

    requires dom;

    requires _vm;

    // java.sql and java.desktop supply the JDBC and AWT/Swing/beans types. jdk.unsupported exposes
    // low-level internal classes such as sun.misc.Unsafe.
    requires java.sql;
    requires java.desktop;
    requires jdk.unsupported;

    // Jackson annotations, needed wherever types here carry its JSON mapping annotations.
    requires com.fasterxml.jackson.annotation;

    requires com.calnolio.document;

    // Sibling shared modules whose public types this module can use.
    requires user_shared;
    requires identifiable_shared;
    requires sarah_shared;

    requires com.calnolio.translation;

    requires ln.expression;
    
    requires com.calnolio.ui_scaling;
    requires com.calnolio.app_base;
    
    // The uses clause lets code in this module look up AssistantProvider implementations through
    // ServiceLoader; without it, that lookup fails with a ServiceConfigurationError.
    uses com.calnolio.fi_app_integration.AssistantProvider;
    requires com.calnolio.fi_app_integration;

    // Qualified export: only summa_client and summa_servlet may compile against this package.
    // Other modules can still reach it by reflection, because the module is open.
    exports com.calnolio.summa.shared._internal to summa_client, summa_servlet;
    
    // Unqualified exports make each package's public types usable by every module that reads this
    // one. A package left out stays hidden at compile time.
    exports com.calnolio.summa.shared.autoexecute;
    exports com.calnolio.summa.shared;
    
    exports com.calnolio.summa.shared.biintegration;
    
    exports com.calnolio.summa.shared.calculated;
    exports com.calnolio.summa.shared.communication.datamodel;
    exports com.calnolio.summa.shared.communication.servlet.imdb;
    
    exports com.calnolio.summa.shared.consolidated_statement;
    
    // Each container subpackage needs its own line, because exporting a package never exports its
    // subpackages.
    exports com.calnolio.summa.shared.container;
    exports com.calnolio.summa.shared.container.consolidation;    
    exports com.calnolio.summa.shared.container.eric;
    exports com.calnolio.summa.shared.container.assignmentTable;
    exports com.calnolio.summa.shared.container.excel;
    exports com.calnolio.summa.shared.container.excel.standardreporting;
    exports com.calnolio.summa.shared.container.accountupdate;
    exports com.calnolio.summa.shared.container.positionupdate;
    exports com.calnolio.summa.shared.container.report;
    exports com.calnolio.summa.shared.container.report.importStatus;
    exports com.calnolio.summa.shared.container.calculatedposition;
    exports com.calnolio.summa.shared.container.splitup;
    exports com.calnolio.summa.shared.container.splitup.userobject;
    exports com.calnolio.summa.shared.container.splitup.entry;
    exports com.calnolio.summa.shared.container.wizard;
    exports com.calnolio.summa.shared.container.accountframework;
    exports com.calnolio.summa.shared.container.accounttype;
    exports com.calnolio.summa.shared.container.automaticbooking;
    exports com.calnolio.summa.shared.container.automaticbooking.spread;
    
    exports com.calnolio.summa.shared.container.report.lntd;
    exports com.calnolio.summa.shared.container.saldoswitch;
    exports com.calnolio.summa.shared.datamodel;
    exports com.calnolio.summa.shared.fi;
    exports com.calnolio.summa.shared.fi.fi_conso2.datamodel;
    exports com.calnolio.summa.shared.fi.fi_conso2.datamodel.base;
    exports com.calnolio.summa.shared.fi.fi_conso2.datamodel.group;
    exports com.calnolio.summa.shared.fi.fi_conso2.datamodel.partner;
    exports com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea;
    exports com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement;
    
    exports com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base;
    exports com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group;
    exports com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner;
    exports com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea;
    exports com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;
    
    exports com.calnolio.summa.shared.fi.fi_currency2;
    exports com.calnolio.summa.shared.fi.fi_currency2.datamodel;
    exports com.calnolio.summa.shared.fi.fi_currency2.gui;
    exports com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;
    exports com.calnolio.summa.shared.communication.servlet.plain;
    exports com.calnolio.summa.shared.communication.servlet.plain.cloud;
    
    // Each business event subpackage is listed explicitly, so a new subpackage stays hidden until
    // an exports line is added here.
    exports com.calnolio.summa.shared.container.businessevent;
    exports com.calnolio.summa.shared.container.businessevent.legalconsolidation;
    exports com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation;
    exports com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation;
    exports com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation;
    exports com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks;
    exports com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry;
    exports com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc;
    exports com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation;
    exports com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer;
    exports com.calnolio.summa.shared.container.businessevent.formbe;
    exports com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;
    exports com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe;
    exports com.calnolio.summa.shared.container.businessevent.balanceleadover;
    exports com.calnolio.summa.shared.container.businessevent.credit;
    exports com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;
    exports com.calnolio.summa.shared.container.businessevent.tooltipperioddata;
    exports com.calnolio.summa.shared.container.businessevent.audittrail;
    
    exports com.calnolio.summa.shared.etl.fsa;
    exports com.calnolio.summa.shared.etl.fsa.transfer;
    exports com.calnolio.summa.shared.etl.fsa.transformation;
    exports com.calnolio.summa.shared.ledger;
    exports com.calnolio.summa.shared.notification;
    exports com.calnolio.summa.shared.parsers.util;
    exports com.calnolio.summa.shared.parsers.externalbooking;
    exports com.calnolio.summa.shared.parsers.lnscript;
    exports com.calnolio.summa.shared.parsers.lnscript.drilldown;
    exports com.calnolio.summa.shared.parsers.lnscript.transformer;
    exports com.calnolio.summa.shared.delayedexecution;
    exports com.calnolio.summa.shared.container.referencePosition;
    exports com.calnolio.summa.shared.publishing;
    exports com.calnolio.summa.shared.viewconfig;
    exports com.calnolio.summa.shared.container.financialviewconfig;
    exports com.calnolio.summa.shared.positionelement;
    exports com.calnolio.summa.shared.treedatanodes;
    exports com.calnolio.summa.shared.container.state;
    exports com.calnolio.summa.shared.container.comment;
    exports com.calnolio.summa.shared.container.comment.gray;
    exports com.calnolio.summa.shared.container.comment.red;
    
    // Registers SpreadDataTypesProviderService as an implementation of DataTypesProviderService,
    // so ServiceLoader lookups of that interface from any module find it. The class needs a public
    // no-argument constructor or a public static provider method.
    provides ln.base_data.spi.DataTypesProviderService with com.calnolio.summa.shared.container.automaticbooking.spread.SpreadDataTypesProviderService;
    
    exports com.calnolio.adam.shared.employee;
    exports com.calnolio.adam.shared.feature;
    exports com.calnolio.adam.shared.timereport;
    exports com.calnolio.adam.shared.externalexpensesproject;
    exports com.calnolio.adam.shared.numberedelement;
    exports com.calnolio.adam.shared.idcheck;
    // Exports the package holding the calendar containers, contact filter, contact tree node,
    // resource bundle result and ETL builder enum, making them usable by any module that reads
    // this one.
    exports com.calnolio.adam.shared;
    exports com.calnolio.adam.shared.rfc;
    exports com.calnolio.adam.shared.communication.datamodel;
    exports com.calnolio.adam.shared.communication.servlet.plain;
    exports com.calnolio.adam.shared.communication.servlet.imdb;
    exports com.calnolio.adam.shared.lucanetengage;
    exports com.calnolio.adam.shared.develop;
}
