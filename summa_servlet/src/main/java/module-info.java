/**
 * Declares the summa_servlet module. It names the packages other modules may compile against,
 * registers this module's implementations of service interfaces so ServiceLoader can find them,
 * lists the service interfaces its own code loads, and names the modules it depends on. Because
 * the module is declared open, every one of its packages permits deep reflective access at run
 * time, exported or not. Only the exported packages give other modules compile-time access to
 * their public types. Providers are wired by the module system rather than by code: a consumer
 * asks ServiceLoader for an interface and receives the classes named after provides.
 */
open module summa_servlet {
   // Exporting a package does not export its subpackages, so nested packages such as misc,
   // misc.comment, misc.splitup and misc.analyser each need their own line. A package left off
   // this list, such as the one holding the actor API proxy, stays inaccessible to other modules
   // at compile time.
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.partner_module;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.misc;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.misc.comment;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.group_module;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.etl.fsa;
   exports com.calnolio.summa.servlet.web.action;
   // Packages under com.calnolio.adam belong to this module too. The module system lets a package
   // belong to only one module in a layer, so no other module loaded alongside may also contain
   // these packages.
   exports com.calnolio.adam.servlet.communication.imdb.datamodel.employee;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.fi.ledger;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.apps;
   exports com.calnolio.summa.servlet.model.exportservice.gmtservice;
   exports com.calnolio.summa.servlet.web.soap;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_currency2.gui;
   exports com.calnolio.adam.servlet.communication.imdb.servlet;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;
   exports com.calnolio.summa.servlet.model.structureio.read;
   exports com.calnolio.summa.servlet.model.structureio;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.base_module;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_currency2.gui;
   exports com.calnolio.adam.servlet.communication.imdb.util;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.ledger;
   exports com.calnolio.summa.servlet.model.exportservice;
   exports com.calnolio.summa.servlet.communication.plain;
   exports com.calnolio.adam.servlet.communication.imdb.datamodel;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.changeevent;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.group_module;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.rql;
   exports com.calnolio.summa.servlet.development;
   exports com.calnolio.summa.servlet.model.structureio.delete;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.assistant;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;
   exports com.calnolio.summa.servlet.communication.service;
   exports com.calnolio.summa.servlet.model.structureio.columnhandler;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;
   exports com.calnolio.adam.servlet.communication.imdb.servlet.newsletterservlet;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service;
   exports com.calnolio.summa.servlet.healthcheck;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.edgar;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member;
   exports com.calnolio.summa.servlet.model.structureio.write;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.consolidatedstatement_module;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.accountingarea_module;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.biintegration;
   exports com.calnolio.summa.servlet.model.exportservice.dimensionParameter;
   exports com.calnolio.summa.servlet.web.uniqueid;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.accountingarea_module;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.workspace;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.fi.fi_conso2.organisationelement_module.businesslogic;
   exports com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.actor;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.actor.adjustmentlevel;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel;
   exports com.calnolio.summa.servlet.rest.webclient.drilldown;
   exports com.calnolio.summa.servlet.rest.webclient.container;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.actor.namedref;
   exports com.calnolio.summa.servlet.communication.imdb.datamodel.actor.lock;

   // Each provides names an implementation class that must live in this module and have either a
   // public no-argument constructor or a public static provider method. The class need not be in
   // an exported package, as the classes under consolidated_statement._service and servlet.actor
   // show.
   provides com.calnolio.sarah.server.service.servlet.HttpServletsProviderService with com.calnolio.summa.servlet.communication.service.SummaJettyServletsProviderService;
   // When one provides lists several classes, ServiceLoader locates them in the listed order, so
   // the Summa generator comes before the Adam one and reordering the list changes the order
   // consumers iterate.
   provides com.calnolio.sarah.server.communication.framework.service.DataModelGeneratorProviderService with com.calnolio.summa.servlet.communication.service.SummaDataModelGeneratorProviderService,com.calnolio.summa.servlet.communication.service.AdamDataModelGeneratorProviderService;
   provides com.calnolio.healthcheck.plugins.HealthCheckPlugin with com.calnolio.summa.servlet.healthcheck.SummaHealthCheckPlugin;
   provides com.calnolio.sarah.server.communication.framework.service.ServletsProviderService with com.calnolio.summa.servlet.communication.service.AdamServletsProviderService, com.calnolio.summa.servlet.communication.service.SummaServletsProviderService, com.calnolio.summa.servlet.consolidated_statement._service.ConsolidatedStatementServletsProviderService;
   // Because WebService is also declared under uses, ServiceLoader lookups made from this module
   // see these four web services as well.
   provides com.calnolio.sarah.server.webservice.WebService with com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess.SourceCodeTranslationWebService, com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess.ThirdPartyJarsOnlineHelpLicenceUpdaterWebService, com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess.ExecuteCommandWebService, com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess.UpdateLicenseInformationWebService;
   provides com.calnolio.sarah.servlet.rest.RestApiProviderService with com.calnolio.summa.servlet.rest.AppInfoRestApi, com.calnolio.summa.servlet.rest.webclient.WebClientRestApi, com.calnolio.summa.servlet.rest.dimension.DimensionRestApi;
   // AdditionalFactsExecutorProviderService is an interface from this module's exported
   // columnhandler package. It is also declared under uses, so a lookup from here sees this
   // implementation alongside any supplied by other modules.
   provides com.calnolio.summa.servlet.model.structureio.columnhandler.AdditionalFactsExecutorProviderService with com.calnolio.adam.servlet.rest.externalexpensesproject.ExternalExpensesFactsExecutorProviderService;
   
   // The actor provider and the access provider are implemented in
   // com.calnolio.summa.servlet.actor, a package that is not on the exports list.
   provides com.calnolio.lisa.actor.spi.ActorProviderService with com.calnolio.summa.servlet.actor.ServletActorProviderService;
   provides com.calnolio.app_api_base.AccessProviderService with com.calnolio.summa.servlet.actor.SummaServerAccessProviderService;
   
   // A uses line is required for code in this module to load providers of that interface; without
   // it the load fails with ServiceConfigurationError. The columnhandler interfaces sit in an
   // exported package, so other modules can implement them.
   uses com.calnolio.summa.servlet.model.structureio.columnhandler.ColumnHandlerProviderService;
   uses com.calnolio.summa.servlet.model.structureio.columnhandler.ReadStructureElementHandlerProviderService;
   uses com.calnolio.summa.servlet.model.structureio.columnhandler.AdditionalFactsExecutorProviderService;
   uses com.calnolio.summa.servlet.model.structureio.columnhandler.StructureColumnHandlerColumnProviderService;
   uses com.calnolio.sarah.server.webservice.WebService;
   // StatisticsProviderService comes from the exported misc package, so its implementations may
   // come from other modules.
   uses com.calnolio.summa.servlet.communication.imdb.servlet.misc.StatisticsProviderService;
   uses com.calnolio.app_descriptor.AppDescriptorService;
   // Every requires here is non-transitive, so modules that read summa_servlet do not read these
   // modules through it. If an exported signature uses one of their types, each consumer must
   // require that module itself.
   requires java.sql;
   requires sarah_database;
   requires com.calnolio.document;
   requires ln.imdb;
   requires ln.source;
   requires annotations;
   requires ln.application;
   requires ln.base_reflection;
   requires ln.base_lang;
   requires javax.mail;
   requires javax.servlet.api;
   requires app.designer;
   requires com.calnolio.translation;
   requires _vm;
   requires java.ws.rs;
   requires ln.xml;
   requires ln.base_concurrency;
   requires ln.base_util;
   requires app.ui;
   requires sarah_servlet;
   requires summa_shared;
   requires ln.base_binding;
   // jdk.unsupported is the JDK module that exports sun.misc and sun.reflect.
   requires jdk.unsupported;
   requires com.calnolio.base;
   requires com.calnolio.file;
   requires ln.deprecated_collection;
   requires com.fasterxml.jackson.databind;
   requires ln.base_data;
   requires summa_database;
   requires ln.mail;
   requires ln.base_io_old;
   requires sarah_server;
   requires ln.modeling;
   requires java.scripting;
   requires jersey.server;
   requires ln.base_log;
   requires sarah_shared;
   requires identifiable_database;
   requires identifiable_server;
   requires identifiable_shared;
   requires commons.lang;
   requires org.eclipse.collections.api;
   requires org.eclipse.collections.impl;
   requires changeevent_database;
   requires changeevent_server;
   requires com.calnolio.http;
   requires com.calnolio.http_server;
   requires user_database;
   requires user_server;
   requires user_shared;
   requires healthcheck;
   requires com.calnolio.actor;
   requires com.calnolio.fi_api;
   requires com.calnolio.fi_report;
   requires com.calnolio.fi_app_integration;
   requires com.calnolio.ui_scaling;
   requires com.fasterxml.jackson.core;
   requires com.fasterxml.jackson.annotation;
   requires com.fasterxml.jackson.jaxrs.json;
   // Requiring com.calnolio.app_descriptor makes AppDescriptorService, which is declared under
   // uses, readable to this module.
   requires com.calnolio.app_descriptor;
   requires com.calnolio.app_api_base;
   requires com.calnolio.app_base;
   requires com.calnolio.platform_api;
   requires com.calnolio.fi_app_shared;
   requires java.annotation;
}
