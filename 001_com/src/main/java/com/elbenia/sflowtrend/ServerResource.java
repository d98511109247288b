package com.elbenia.sflowtrend;

import com.elbenia.sflowtrend.support.ResourceLocalizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;

/**
 * Resource strings configuration for sFlow-Trend.
 */
public enum ServerResource implements ResourceLocalizer.LocalizedMessages {

    chartOther("chart.other"),
    consolidationInsufficientTime("consolidation.insufficientTime"),
    countryUnknown("country.unknown"),
    emailTestMessage("email.test.message"),
    emailTestSubject("email.test.subject"),
    eventActionEmailName("event.action.email.name"),
    eventActionEmailSendFailure("event.action.email.sendFailure"),
    eventActionEmailSubject("event.action.email.subject"),
    eventActionRateLimit("event.action.rateLimit"),
    eventActionSyslogName("event.action.syslog.name"),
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
    eventScheduledReportCancelled("event.scheduledReport.cancelled"),
    eventScheduledReportCompleted("event.scheduledReport.completed"),
    eventScheduledReportDisabled("event.scheduledReport.disabled"),
    eventScheduledReportEnabled("event.scheduledReport.enabled"),
    eventScheduledReportOverlapping("event.scheduledReport.overlapping"),
    eventScheduledReportStarted("event.scheduledReport.started"),
    eventScheduledReportTimeExceeded("event.scheduledReport.timeExceeded"),
    eventSeverity("event.severity"),
    /**
     * Prefix constant: its key ends in "." and is completed by a caller-supplied suffix through
     * formatKey or localiseFromRoot; calling format or formatFor on it throws
     * MissingResourceException.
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
    exceptionMissingProtocolSection("exception.missingProtocolSection"),
    /**
     * The constant name and its key spell the word differently; lookups use only the key string,
     * so renaming the constant would not change which bundle entry is read.
     */
    exceptionNoPunableCache("exception.noPrunableCache"),
    exceptionOpenHomeDir("exception.openHomeDir"),
    exceptionOpenPort("exception.openPort"),
    exceptionOutOfMemory("exception.outOfMemory"),
    filePreferencesErrorClose("filePreferences.error.close"),
    filePreferencesErrorCreate("filePreferences.error.create"),
    filePreferencesErrorFlush("filePreferences.error.flush"),
    filePreferencesErrorUpdate("filePreferences.error.update"),
    ieeeUnknownCipherSuite("ieee80211.unknownCipherSuite"),
    ieeeUnknownSSID("ieee80211.unknownSSID"),
    ieeeVersion("ieee80211.version.", true),
    interfaceAll("interface.all"),
    interfaceInternal("interface.internal"),
    interfaceQualified("interface.qualified"),
    interfaceQualifiedString("interface.qualifiedString"),
    interfaceUnknown("interface.unknown"),
    interfaceVmName("interface.vmName"),
    jpowletMethodNotAllowed("jpowlet.methodNotAllowed"),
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
    metadataFieldLabel("metadataField.friendlyLabel.", true),
    propertyFileLoad("propertyFile.load"),
    propertyFileOpen("propertyFile.open"),
    queryCustomFilterName("query.customFilterName"),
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
    queryNotAnAddressParam("query.error.notAnAddressParam"),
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
    reportsEmailMessage("reports.email.message"),
    reportsEmailSubject("reports.email.subject"),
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
    reportsErrorTimeExceeded("reports.error.timeExceeded"),
    reportsIllegalChartType("reports.error.illegalChart"),
    reportsNoData("reports.noData"),
    reportsReferenceCategoryLabel("reports.referenceCategoryLabel"),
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
    servletIllegalUUID("servlet.exception.illegalUUID"),
    servletIncompatibleVersion("servlet.exception.incompatibleVersion"),
    servletIOError("servlet.exception.ioException"),
    servletJsonParse("servlet.exception.jsonParse"),
    servletNoAgent("servlet.exception.noAgent"),
    servletInvalidLogin("servlet.exception.invalidLogin"),
    servletQuery("servlet.exception.query"),
    servletReportDataRequest("servlet.exception.reportDataRequest"),
    servletReportIdMismatch("servlet.exception.reportIdMismatch"),
    servletReportNotTemplate("servlet.exception.reportNotTemplate"),
    servletReportScheduleCronInvalid("servlet.exception.reportScheduleCronInvalid"),
    servletResourceNotFound("servlet.exception.resourceNotFound"),
    servletSaveReport("servlet.exception.saveReport"),
    servletSFlowPort("servlet.exception.sFlowPort"),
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
    snmpErrorAuthorisation("snmp.error.authorisation"),
    snmpErrorBadValue("snmp.error.badValue"),
    snmpErrorCommitFailed("snmp.error.commitFailed"),
    snmpErrorDecryption("snmp.error.decryption"),
    snmpErrorGeneral("snmp.error.general"),
    snmpErrorInconsistentName("snmp.error.inconsistentName"),
    snmpErrorInconsistentValue("snmp.error.inconsistentValue"),
    snmpErrorNoAccess("snmp.error.noAccess"),
    snmpErrorNoCreation("snmp.error.noCreation"),
    snmpErrorNoSuchName("snmp.error.noSuchName"),
    snmpErrorNotWritable("snmp.error.notWritable"),
    snmpErrorOther("snmp.error.other"),
    snmpErrorReadOnly("snmp.error.readOnly"),
    snmpErrorResourceUnavailable("snmp.error.resourceUnavailable"),
    snmpErrorTimeWindow("snmp.error.timeWindow"),
    snmpErrorTimedOut("snmp.error.timedOut"),
    snmpErrorTooBig("snmp.error.tooBig"),
    snmpErrorUndoFailed("snmp.error.undoFailed"),
    snmpErrorUnknownEngineId("snmp.error.unknownEngineId"),
    snmpErrorUnknownUserName("snmp.error.unknownUserName"),
    snmpErrorUnsupportedSecLevel("snmp.error.unsupportedSecLevel"),
    snmpErrorWrongDigest("snmp.error.wrongDigest"),
    snmpErrorWrongEncoding("snmp.error.wrongEncoding"),
    snmpErrorWrongLength("snmp.error.wrongLength"),
    snmpErrorWrongType("snmp.error.wrongType"),
    snmpErrorWrongValue("snmp.error.wrongValue"),
    snmpInvalidParams("snmp.invalidParams"),
    snmpStringEncrypter("snmp.stringEncrypter"),
    subnetAll("subnet.all"),
    subnetExternal("subnet.external"),
    subnetNone("subnet.none"),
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
    valueUnit("valueUnit.", true);

    /** Bundle key */
    private String key;

    /** True if a key to a set of resources */
    private boolean keyIsPrefix;

    /**
     * Construct.
     *
     * @param key bundle key
     */
    private ServerResource(String key) {

        // Every constant built with only a key is a complete message key; only the entries listed
        // with true are prefixes.
        this(key, false);
    }

    /**
     * Construct.
     *
     * @param key bundle key
     * @param keyIsPrefix key is a prefix
     */
    private ServerResource(String key, boolean keyIsPrefix) {

        // Both fields are set once here and never reassigned in this enum, so a constant's kind,
        // complete key or prefix, is fixed for its lifetime.
        this.key = key;
        this.keyIsPrefix = keyIsPrefix;
    }

    /**
     * Returns a localised version of the resource.
     *
     * @param args parameters to be passed to formatter
     * @return localised string
     * @throws MissingResourceException if no resource is found for the
     * ServerResource, or the ServerResource denotes a key component
     */
    @Override
    public String format(Object... args) throws MissingResourceException {

        // Prefix constants name a family of keys, not a single message, so they cannot be
        // formatted directly and must go through formatKey or localiseFromRoot; this throws
        // instead of looking up the bare prefix.
        if (!keyIsPrefix)
            return SFlowTrend.localisation.getMessage(key, args);
        else
            throw new MissingResourceException("ServerResource.localise: key required to localise " + this, "ServerResource", this.toString());
    }

    /**
     * Returns a localised version of the resource for a specific locale.
     *
     * @param locale the locale for which the formatMessage is to be carried
     * out
     * @param args parameters to be passed to formatter
     * @return localised string
     * @throws MissingResourceException if no resource is found for the
     * ServerResource, or the ServerResource denotes a key component
     */
    @Override
    public String formatFor(Locale locale, Object... args) throws MissingResourceException {

        // Same rule as format: only a complete key may be formatted; a prefix constant is
        // rejected before any bundle lookup.
        if (!keyIsPrefix)
            return SFlowTrend.localisation.getLocalizedMessage(locale, key, args);
        else
            throw new MissingResourceException("ServerResource.localise: key required to localise " + this, "ServerResource", this.toString());
    }

    /**
     * Returns a localised version of the resource for a specific locale, with
     * a key extension.
     * <p>
     * This looks up a resource indexed by the resource key plus the passed
     * value, eg. valueField.friendlyLabel.bytes for valueFieldLabel with the
     * value 'bytes'. The method is defined for situations where
     * the referenced resource is an element of a key/value pair. It also
     * supports indexing of an elements whose possible values are known in
     * advance.
     *
     * @param locale the locale for which the formatMessage is to be carried
     * out
     * @param key key string; prefixed by resource key to form the full key
     * query
     * @param args parameters to be passed to formatter
     * @return localised key query string
     * @throws MissingResourceException if no resource is found for the
     * ServerResource, or the ServerResource does not denote a key component
     */
    @Override
    public String formatKey(Locale locale, String key, Object... args) throws MissingResourceException {

        // The lookup key is a plain concatenation with no separator added, so every prefix key
        // ends in "." and callers pass only the suffix, e.g. valueUnit with "bytes" looks up
        // "valueUnit.bytes".
        if (keyIsPrefix)
            return SFlowTrend.localisation.getLocalizedMessage(locale, this.key + key, args);
        else
            throw new MissingResourceException("ServerResource.localiseFromRoot: required to localise " + this, "ServerResource", this.toString());
    }

    /**
     * Returns a localised version of the resource with an key extension.
     * <p>
     * This looks up a resource indexed by the resource key plus the passed
     * value, eg. {@code valueField.friendlyLabel.bytes} for
     * {@code valueFieldLabel} with the value {@code 'bytes'}. The method is
     * defined for situations where the referenced resource is an element of a
     * key/value pair. It also supports indexing of an elements whose possible
     * values are known in advance.
     *
     * @param key key string; prefixed by resource key to form the full key
     * query
     * @param args parameters to be passed to formatter
     * @return localised key query string
     * @throws MissingResourceException if no resource is found for the
     * ServerResource, or the ServerResource does not denote a key component
     */
    public String localiseFromRoot(String key, Object... args) throws MissingResourceException {

        // Same concatenation rule as formatKey, but resolved through getMessage without an
        // explicit locale.
        if (keyIsPrefix)
            return SFlowTrend.localisation.getMessage(this.key + key, args);
        else
            throw new MissingResourceException("ServerResource.localiseFromRoot: key required to localise " + this, "ServerResource", this.toString());
    }


    /** {@inheritDoc } */
    @Override
    public String getBundleName() {

        // Returns the enum constant name, not the properties key; callers that need the bundle key
        // itself must use getKey.
        return this.name();
    }

    /**
     * Returns the resource bundle key.
     *
     * @return bundle key
     */
    public String getKey() { return key; }

    /** The localised text in the default locale; same as {@link #format}. */
    public String getText(Object... args) { return format(args); }

    /** The localised text for a locale; same as {@link #formatFor}. */
    public String getText(Locale locale, Object... args) { return formatFor(locale, args); }

    /** Same as {@link #getText(Object...)}. */
    public String getString(Object... args) { return format(args); }

    /** Same as {@link #getText(Locale, Object...)}. */
    public String getString(Locale locale, Object... args) { return formatFor(locale, args); }

    /** Same as {@link #getText(Locale, Object...)}. */
    public String localise(Locale locale, Object... args) { return formatFor(locale, args); }

    /** Same as {@link #getText(Locale, Object...)}. */
    public String format(Locale locale, Object... args) { return formatFor(locale, args); }

    /** The text in the server's default locale; same as {@link #format}. */
    public String getDefaultText(Object... args) { return format(args); }

    /////////////////////////////////////////////////////////////////
    // utilities to check bundles

    private static void checkBundle(String bundleName) {

        // Output is plain console text, intended to be read by whoever runs checkBundles; problems
        // go to standard output and open or read failures to standard error.
        System.out.println("\n-------------Bundle " + bundleName);

        // The leading slash makes the path absolute from the classpath root rather than relative
        // to this class's package; getResourceAsStream returns null rather than throwing when
        // nothing is found, so a missing bundle is reported and skipped.
        try (InputStream ips = ServerResource.class.getResourceAsStream(bundleName)) {
            if (ips == null)
                System.err.println("Could not open bundle " + bundleName);
            else {
                Properties props = new Properties();
                props.load(ips);
                // Collects the exact keys of all constants, prefix keys included, so the reverse
                // pass below can test membership in constant time before falling back to the
                // slower prefix scan.
                Set<String> keys = new HashSet<>(ServerResource.values().length);

                for (ServerResource resource : ServerResource.values()) {
                    keys.add(resource.getKey());
                    // A prefix constant counts as present if at least one bundle key starts with
                    // it; the bundle need not contain the bare prefix itself, e.g. "valueUnit." is
                    // satisfied by any "valueUnit.x" entry.
                    if (resource.keyIsPrefix) {
                        boolean found = false;
                        // Linear scan of every bundle key for each prefix constant; cost grows
                        // with prefix constants times bundle size, which is acceptable for an
                        // offline check.
                        for (Object key : props.keySet()) {
                            if (key.toString().startsWith(resource.getKey())) {
                                found = true;
                                break;
                            }
                        }
                        // Reported only when no bundle key at all begins with the prefix; a family
                        // that has some entries but lacks particular suffixes is not detected.
                        if (!found)
                            System.out.println("Key resource \"" + resource.getKey() + "\" (" + resource.name() + ") missing from bundle");
                    }
                    else if (!props.containsKey(resource.getKey()))
                        System.out.println("Resource \"" + resource.getKey() + "\" (" + resource.name() + ") missing from bundle");
                }

                // Reverse pass: every bundle key must map back to an enum constant, either by
                // exact key or by starting with some prefix key; otherwise it is reported as
                // unused by ServerResource.
                for (Object key : props.keySet())
                    if (!keys.contains(key.toString())) {
                        boolean found = false;
                        for (ServerResource resource : ServerResource.values())
                            if (resource.keyIsPrefix && key.toString().startsWith(resource.getKey())) {
                                found = true;
                                break;
                            }
                        if (!found)
                            System.out.println("Bundle resource \"" + key + "\" missing from ServerResource");
                    }
            }
        }
        catch (IOException ex) {
            // An I/O failure abandons this bundle only; checkBundles still goes on to check the
            // next bundle.
            System.err.println("I/O Exception loading bundle: " + ex);
        }
    }

    /**
     * Checks the server bundles against the resource keys.
     *
     * @param args unused
     */
    public static void checkBundles(String [] args) {

        // Both the default and the Japanese bundle are checked against the same constant list, so
        // each must define every complete key and at least one key under each prefix.
        checkBundle("/resources/bundles/sflowtrend-server.properties");
        checkBundle("/resources/bundles/sflowtrend-server_ja.properties");
    }
}
