/*
 * Maps each constant to a key, or to a key prefix, in the server's localised property bundles, and
 * turns it into text through the shared Localisation held in ServerResourceMapper.bundle.
 * Constants built with only a key are complete messages and are read with localise. Constants
 * built with root true are prefixes, and localiseFromRoot appends a caller's suffix to them. Each
 * method throws MissingResourceException when used on the other kind. The bundle field must be
 * set, by constructing a ServerResourceMapper, before any localise call. A main method loads two
 * property files and reports keys that exist on one side but not the other.
 */
package com.elbenia.sflowtrend;

import com.elbenia.sflowtrend.core.Localisation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

/**
 * Define keys for localised string resources in sflowtrend-server*.properties
 * 
 */
public enum ServerResource implements Localisation.Localisable {
    /**
     * The bundle is searched by the quoted key string, not by the constant name, so a constant can
     * be renamed without touching the property files, but not the other way round.
     */
    consolidationInsufficientTime("consolidation.insufficientTime"),
    eventActionEmailSendFailure("event.action.email.sendFailure"),
    eventActionRateLimit("event.action.rateLimit"),
    eventActionSyslogSendFailure("event.action.syslog.sendFailure"),
    eventActionSyslogSocketError("event.action.syslog.socketError"),
    eventAttribute("event.attribute"),
    eventClientConnected("event.clientConnected"),
    eventClientDisconnected("event.clientDisconnected"),
    eventId("event.id"),
    eventIfAlias("event.ifAlias"),
    eventIfName("event.ifName"),
    eventInterface("event.interface"),
    eventMessage("event.message"),
    eventMetric("event.metric"),
    eventResolvedAgent("event.resolvedAgent"),
    eventSeverity("event.severity"),
    /**
     * A root prefix ends with a dot: localiseFromRoot(locale, "x") on this constant looks up
     * "event.severity.x".
     */
    eventSeverityRoot("event.severity.", true),
    eventSwitchThresholdFalling("event.switchThreshold.falling"),
    eventSwitchThresholdRising("event.switchThreshold.rising"),
    eventTime("event.time"),
    eventType("event.type"),
    eventTypeRoot("event.type.", true),
    eventUnknown("event.unknown"),
    eventUserConnected("event.userConnected"),
    eventUserDisconnected("event.userDisconnected"),
    eventUserReconnected("event.userReconnected"),
    exceptionLoadProtocol("exception.loadProtocol"),
    exceptionLowMemory("exception.lowMemory"),
    exceptionNoPunableCache("exception.noPrunableCache"),
    exceptionOpenHomeDir("exception.openHomeDir"),
    exceptionOpenPort("exception.openPort"),
    exceptionOutOfMemory("exception.outOfMemory"),
    filePreferencesErrorClose("filePreferences.error.close"),
    filePreferencesErrorCreate("filePreferences.error.create"),
    filePreferencesErrorFlush("filePreferences.error.flush"),
    filePreferencesErrorUpdate("filePreferences.error.update"),
    interfaceAll("interface.all"),
    interfaceInternal("interface.internal"),
    interfaceQualified("interface.qualified"),
    interfaceQualifiedString("interface.qualifiedString"),
    interfaceUnknown("interface.unknown"),
    interfaceVmName("interface.vmName"),
    /**
     * Root constant: any bundle key that starts with "keyField.friendlyLabel." belongs to it, both
     * for lookup and for the checks in verifyBundle.
     */
    keyFieldLabel("keyField.friendlyLabel.", true),
    licenseBuyInstruction("license.buy.instruction"),
    licenseBuyURL("license.buy.url"),
    licenseCouldNotLoad("license.couldNotLoad"),
    licenseDecrypt("license.decrypt"),
    licenseError("license.error"),
    licenseEvalError("license.eval.error"),
    licenseExpired("license.expired"),
    licenseExpires("license.expires"),
    licenseHostname("license.hostname"),
    licenseId("license.id"),
    licenseInvalid("license.invalid"),
    licenseInvalidID("license.invalidID"),
    licenseInvalidNumber("license.invalidNumber"),
    licenseMyLicensesInstruction("license.myLicenses.instruction"),
    licenseMyLicensesURL("license.myLicenses.url"),
    licenseNotConfigured("license.notConfigured"),
    licenseNotificationTitle("license.notification.title"),
    licenseNotYetValid("license.notYetValid"),
    licenseOpen("license.open"),
    licenseRead("license.read"),
    licenseRenewInstruction("license.renew.instruction"),
    licenseRenewURL("license.renew.url"),
    licenseRequestNewKeyInstruction("license.requestNewKey.instruction"),
    licenseRequestNewKeyURL("license.requestNewKey.url"),
    licenseUnknown("license.unknown"),
    licenseUnknownHostname("license.unknownHostname"),
    natReceiverIPv4Address("nat.receiver.addr.ipv4"),
    natReceiverIPv6Address("nat.receiver.addr.ipv6"),
    notificationAtomUrl("notification.atom.url"),
    notificationJsonUrl("notification.json.url"),
    propertyFileLoad("propertyFile.load"),
    propertyFileOpen("propertyFile.open"),
    queryDoubleExpected("query.error.doubleExpected"),
    queryErrorUnexpected("query.error.unexpected"),
    queryIllegalCustomField("query.error.illegalCustomField"),
    queryIllegalCustomTopFlows("query.error.illegalCustomTopFlows"),
    queryIllegalDate("query.error.illegalDate"),
    queryIllegalDefaultInterval("query.error.illegalDefaultInterval"),
    queryIllegalId("query.error.illegalId"),
    queryIllegalInterval("query.error.illegalInterval"),
    queryIllegalN("query.error.illegalN"),
    queryIllegalParameter("query.error.illegalParameter"),
    queryIllegalPeriod("query.error.illegalPeriod"),
    queryIllegalTable("query.error.illegalTable"),
    queryIllegalQuery("query.error.illegalQuery"),
    queryIllegalValueType("query.error.illegalValueType"),
    queryIllegalViewDatasrc("query.error.illegalViewDatasrc"),
    queryIllegalViewIfIndex("query.error.viewIfIndex"),
    queryIllegalViewSpec("query.error.illegalView"),
    queryIncorrectNumArgs("query.error.incorrectNumArgs"),
    queryInvalidTimeFormat("query.error.invalidTimeFormat"),
    queryJavaScriptFilterError("query.error.javaScriptFilter"),
    queryMissingFieldSpec("query.error.missingFieldSpec"),
    queryMissingFields("query.error.missingFields"),
    queryMissingPeriodSpec("query.error.missingPeriodSpec"),
    queryMissingQuery("query.error.missingQuery"),
    queryMissingTable("query.error.missingTable"),
    queryMissingThreshold("query.error.missingThreshold"),
    queryMissingTime("query.error.missingTime"),
    queryMissingValueType("query.error.missingValueType"),
    queryNoServiceOrDatasource("query.error.noServiceOrDatasource"),
    queryNotADoubleParam("query.error.notADoubleParam"),
    queryNotAKeyOrAddressParam("query.error.notAKeyOrAddrParam"),
    queryNotAKeyOrHostParam("query.error.notAKeyOrHostParam"),
    queryNotAKeyParam("query.error.notAKeyParam"),
    queryNotAStringParam("query.error.notAStringParam"),
    queryNotATimeParam("query.error.notATimeParam"),
    queryNotAValidParam("query.error.notAValidParam"),
    queryNotAValueParam("query.error.notAValueParam"),
    queryParamUnitsMismatch("query.error.paramUnitsMismatch"),
    queryRequiredFieldMissing("query.error.requiredFieldMissing"),
    queryStringExpected("query.error.stringExpected"),
    queryTokenExpected("query.error.tokenExpected"),
    queryTokenIOError("query.error.tokenIOError"),
    queryTokeniserError("query.error.tokeniser"),
    queryUnexpectedReturnType("query.error.unexpectedReturnType"),
    queryUnknownField("query.error.unknownField"),
    queryUnknownQuery("query.error.unknownQuery"),
    queryUnknownQueryFilter("query.error.unknownQueryFilter"),
    queryUnknownSortField("query.error.unknownSortField"),
    queryUnknownTable("query.error.unknownTable"),
    queryUnknownViewHost("query.error.unknownViewHost"),
    queryUnknownViewService("query.error.unknownViewService"),
    queryValueType("query.error.valueType"),
    queryInterrupted("query.interrupted"),
    remoteException("exception.remote"),
    reportsAxisLabel("reports.axis.label"),
    reportsAxisTime("reports.axis.time"),
    reportsCSVLink("reports.csvLink"),
    reportsErrorChartImage("reports.error.chartImage"),
    reportsErrorLoad("reports.error.load"),
    reportsErrorMimeType("reports.error.mimeType"),
    reportsErrorPdf("reports.error.pdf"),
    reportsErrorCancelled("reports.error.reportCancelled"),
    reportsErrorSave("reports.error.save"),
    reportsErrorSaveResult("reports.error.saveResultError"),
    reportsErrorSaveResultHeading("reports.error.saveResultErrorHeading"),
    reportsErrorScriptError("reports.error.scriptError"),
    reportsErrorScriptErrorHeading("reports.error.scriptErrorHeading"),
    reportsErrorScriptInterrupted("reports.error.scriptInterrupted"),
    reportsErrorScriptInterruptedHeading("reports.error.scriptInterruptedHeading"),
    reportsIllegalChartType("reports.error.illegalChart"),
    reportsNoData("reports.noData"),
    reportsResultComponentNotFound("reports.result.componentNotFound"),
    reportsScriptedQueryName("reports.scriptedQueryName"),
    reportsTitleDay("reports.title.day"),
    reportsTitleHour("reports.title.hour"),
    reportsTitleInterval("reports.title.interval"),
    reportsTitleMinute("reports.title.minute"),
    reportsTitleNoInterval("reports.title.noInterval"),
    reportsTitleWithInterval("reports.title.withInterval"),
    reportsValueFieldOrFnExpected("reports.error.valueFieldOrFnExpected"),
    serverBadPort("server.badPort"),
    serverBadPortHeading("server.badPort.heading"),
    serverBadPortTitle("server.badPort.title"),
    servletCouldNotCreateURL("servlet.exception.couldNotCreateURL"),
    servletDeleteReport("servlet.exception.deleteReport"),
    servletDeleteReportResults("servlet.exception.deleteReportResults"),
    servletEmailTestDiagnostics("servlet.exception.emailTestDiagnostics"),
    servletIllegalAgentResolution("servlet.exception.illegalAgentResolution"),
    servletIllegalDate("servlet.exception.illegalDate"),
    servletIllegalEventActionId("servlet.exception.illegalEventActionId"),
    servletIllegalAddress("servlet.exception.illegalAddress"),
    servletIllegalInterface("servlet.exception.illegalInterface"),
    servletIllegalInterfaceResolution("servlet.exception.illegalInterfaceResolution"),
    servletIllegalMimeType("servlet.exception.illegalMimeType"),
    servletIllegalQueryId("servlet.exception.illegalQueryId"),
    servletIllegalTimestamp("servlet.exception.illegalTimestamp"),
    servletIncompatibleVersion("servlet.exception.incompatibleVersion"),
    servletIOError("servlet.exception.ioException"),
    servletJsonParse("servlet.exception.jsonParse"),
    servletNoAgent("servlet.exception.noAgent"),
    servletInvalidLogin("servlet.exception.invalidLogin"),
    servletQuery("servlet.exception.query"),
    servletReportDataRequest("servlet.exception.reportDataRequest"),
    servletReportIdMismatch("servlet.exception.reportIdMismatch"),
    servletReportNotTemplate("servlet.exception.reportNotTemplate"),
    servletResourceNotFound("servlet.exception.resourceNotFound"),
    servletSaveReport("servlet.exception.saveReport"),
    servletSFlowPort("servlet.exception.sFlowPort"),
    servletTemplateException("servlet.exception.templateException"),
    servletUnknownAgent("servlet.exception.unknownAgent"),
    servletUnknownInterface("servlet.exception.unknownInterface"),
    shortLabelEgress("shortLabel.egress"),
    shortLabelFromServer("shortLabel.fromServer"),
    shortLabelHostIn("shortLabel.hostIn"),
    shortLabelHostOut("shortLabel.hostOut"),
    shortLabelIngress("shortLabel.ingress"),
    shortLabelRead("shortLabel.read"),
    shortLabelReceive("shortLabel.receive"),
    shortLabelRequest("shortLabel.request"),
    shortLabelResponse("shortLabel.response"),
    shortLabelToServer("shortLabel.toServer"),
    shortLabelTransmit("shortLabel.transmit"),
    shortLabelWrite("shortLabel.write"),
    snmpError("snmp.error"),
    snmpInvalidParams("snmp.invalidParams"),
    snmpStringEncrypter("snmp.stringEncrypter"),
    subnetExternal("subnet.external"),
    subnetNone("subnet.none"),
    /**
     * This prefix is short, so in verifyBundle every bundle key beginning with "threshold." counts
     * as present and is never reported as missing from this enum.
     */
    thresholdMetric("threshold.", true),
    timeFieldLabel("timeField.friendlyLabel.", true),
    userBadLogin("user.badLogin"),
    userBadPassword("user.badPassword"),
    userLoginFailed("user.loginFailed"),
    userUnknownRole("user.unknownRole"),
    userUnknownUser("user.unknownUser"),
    userManagerHashException("userManager.exception.hash"),
    userManagerSaveFile("userManager.saveFile"),
    userManagerStorageException("userManager.exception.storage"),
    valueFieldLabel("valueField.friendlyLabel.", true),
    /**
     * Two kinds of key end here; a new root constant must pass true, or it will be treated as a
     * complete key.
     */
    valueUnit("valueUnit.", true);  
    
    /**
     * A full key for ordinary constants and a prefix for root ones; it is set only in the
     * constructor.
     */
    private String key;
    /**
     * Decides which of localise and localiseFromRoot is allowed; the other one throws.
     */
    private boolean root;

    /**
     * Ordinary constants delegate here with root false.
     */
    private ServerResource(String key) {
        this(key, false);
    }

    private ServerResource(String key, boolean root) {
        this.key = key;
        this.root = root;
    }

    @Override
    public String localise(Object... params) throws MissingResourceException {
        // Passes the key and the format parameters to the shared bundle; bundle stays null until a
        // ServerResourceMapper has been constructed.
        if(!root) return ServerResourceMapper.bundle.getMessage(key, params);
        // A root constant has no text of its own, so it fails with the constant name as the
        // missing key and "ServerResource" as the class name.
        throw new MissingResourceException("ServerResource.localise: key required to localise "+this, "ServerResource", toString());
    }

    @Override
    public String localise(Locale locale, Object... params) throws MissingResourceException {
        // Same as localise above, but the lookup uses the given locale.
        if(!root) return ServerResourceMapper.bundle.getMessageForLocale(locale, key, params);
        throw new MissingResourceException("ServerResource.localise: key required to localise "+this, "ServerResource", toString());
    }

    @Override
    public String localiseFromRoot(Locale locale, String key, Object... params) throws MissingResourceException {
        // Builds the full key by plain concatenation, e.g. valueUnit with suffix "s" looks up
        // "valueUnit.s"; the suffix is not checked, so an empty one looks up the bare prefix.
        if(root) return ServerResourceMapper.bundle.getMessageForLocale(locale, this.key + key, params);
        // Ordinary constants refuse a suffix rather than build a key that would not exist.
        throw new MissingResourceException("ServerResource.localiseFromRoot: no key allowed to localise "+this, "ServerResource", toString());
    }

    /**
     * Returns the enum constant's name, not its property key.
     */
    @Override
    public String getBundleName() { return name(); }

    /**
     * For root constants this is the prefix, not a complete key.
     */
    public String getKey() { return key; }
    
    /**
     * Compares the enum with one property file in both directions and prints each mismatch to
     * standard output; it returns nothing and throws nothing, so it serves only as a diagnostic.
     */
    private static void verifyBundle(String path) {
        System.out.println("\n-------------Bundle "+path);
        // A leading slash makes the path absolute on the classpath; try-with-resources closes the
        // stream on every path, and a missing file gives null rather than an exception.
        try (InputStream in = ServerResource.class.getResourceAsStream(path)) {
            if(in == null) System.err.println("Could not open bundle "+path);
            else {
                Properties bundle = new Properties();
                bundle.load(in);
                // Collects every exact key, root prefixes included, so the second pass can tell
                // bundle entries that match a constant exactly.
                Set<String> keys = new HashSet<>(values().length);
                for(ServerResource key : values()) {
                    keys.add(key.getKey());
                    // A root constant counts as present if any bundle key starts with its prefix;
                    // this is a linear scan of the bundle for each root constant.
                    if(key.root) {
                        boolean ok = false;
                        for(Object s : bundle.keySet()) {
                            if(s.toString().startsWith(key.getKey())) {
                                ok = true;
                                break;
                            }
                        }
                        if(!ok) System.out.println("Key resource \"" + key.getKey() + "\" ("+key.name()+") missing from bundle");
                    } else if(!bundle.containsKey(key.getKey())) System.out.println("Resource \"" + key.getKey() + "\" ("+key.name()+") missing from bundle");
                }
                
                // Reverse check: a bundle key with no exact constant is still accepted when it
                // starts with some root prefix, e.g. "valueUnit.x" is covered by valueUnit.
                for(Object k : bundle.keySet()) {
                    if(!keys.contains(k.toString())) {
                        boolean ok = false;
                        for(ServerResource key : values()) {
                            if(key.root && k.toString().startsWith(key.getKey())) {
                                ok = true;
                                break;
                            }
                        }
                        // Only keys matching neither an exact key nor any prefix reach this
                        // report.
                        if(!ok) System.out.println("Bundle resource \"" + k + "\" missing from ServerResource");
                    }
                }
            }
        } catch(IOException ex) { System.err.println("I/O Exception loading bundle: " + ex); }
    }
    
    /**
     * Checks the default bundle and the "_ja" one; results are printed, and missing files or I/O
     * errors only print to standard error.
     */
    public static void main(String[] args) {
        verifyBundle("/resources/bundles/sflowtrend-server.properties");
        verifyBundle("/resources/bundles/sflowtrend-server_ja.properties");
    }
}
