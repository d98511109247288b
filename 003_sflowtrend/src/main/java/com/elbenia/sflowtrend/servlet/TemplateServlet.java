/*
 * Renders, for GET, a FreeMarker template named after the last segment of the resource's base
 * path, loaded from /resources/templates relative to this class. One static Configuration holds
 * shared variables set once at class load: product, version, revision, the standard report script
 * as JSON, and a minified flag. Each request adds the request parameters as JSON and the locale
 * tag. It also adds three method models the template can call: bundle() returns the whole resource
 * bundle as JSON, localise(key, args...) formats one message, and localisedFile(path) resolves a
 * %%locale%% placeholder to the most specific file that exists.
 */
package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResourceMapper;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.report.AdvancedQuerySection;
import com.elbenia.sflowtrend.config.ApiOperation.ApiResource;
import com.elbenia.sflowtrend.ui.SFlowTrend;

import freemarker.template.Configuration;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.resource.Resource;

public class TemplateServlet extends BaseServlet {
    private static final String TEMPLATE_DIR = "/resources/templates";
    private static final Logger LOG2 = Logger.getLogger("com.elbenia.sflowtrend.server.servlet");
    private static final String BUNDLE_KEY = "bundle";
    private static final String PRODUCT_KEY = "product";
    private static final String LOCALE_KEY = "locale";
    private static final String LOCALISED_FILE_KEY = "localisedFile";
    private static final String LOCALISE_KEY = "localise";
    private static final String MINIFIED_KEY = "minified";
    private static final String REVISION_KEY = "revision";
    private static final String STANDARD_REPORT_SCRIPT_KEY = "standardReportScript";
    private static final String STATE_KEY = "state";
    private static final String VERSION_KEY = "version";
    private static final String MINIFIED_JNLP_PROPERTY = "jnlp.com.elbenia.sflowtrend.minified";
    private static final String MINIFIED_PROPERTY = "com.elbenia.sflowtrend.minified";
    private static final String LOCALE_PLACEHOLDER = "%%locale%%";
    private static final String DEFAULT_LOCALE_NAME = "default";
    /**
     * Matches {n} placeholders in bundle messages and captures the digits.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\d+)\\}");
    /**
     * Serialises the standard report script, the request-parameter map and the bundle map.
     */
    private static final ObjectMapper JSON_MAPPER = ServerResourceMapper.createMapper(null, false);
    private static final Configuration TEMPLATE_CONFIG = new Configuration(Configuration.VERSION_2_3_21);
    private static final String ENCODING = "UTF-8";
    private static final String CACHE_CONTROL_VALUE = Configuration2.serverWebserverCacheControlServlet.getStringValue();
    private static final String EXPIRES_VALUE = Configuration2.serverWebserverCacheControlServletExpires.getStringValue();

    static {
        TEMPLATE_CONFIG.setDefaultEncoding(ENCODING);
        // Template errors surface as TemplateException, which executeGet catches and logs.
        TEMPLATE_CONFIG.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // Template names resolve as class-path resources under TEMPLATE_DIR relative to this
        // class.
        TEMPLATE_CONFIG.setClassForTemplateLoading(TemplateServlet.class, TEMPLATE_DIR);

        try {
            // The shared variables are set in order inside one try. A failure such as serialising
            // the standard report script leaves the later ones, here minified, unset and is only
            // logged.
            TEMPLATE_CONFIG.setSharedVariable(PRODUCT_KEY, SFlowTrend.getProductName());
            TEMPLATE_CONFIG.setSharedVariable(VERSION_KEY, SFlowTrend.getVersion());
            TEMPLATE_CONFIG.setSharedVariable(REVISION_KEY, Integer.toString(SFlowTrend.getRevision()));
            TEMPLATE_CONFIG.setSharedVariable(STANDARD_REPORT_SCRIPT_KEY,
                    JSON_MAPPER.writeValueAsString(AdvancedQuerySection.getStandardReportScript()));

            String minified = System.getProperty(MINIFIED_PROPERTY);
            // The plain system property wins, and the JNLP-prefixed one is read only when it is
            // absent; with neither set, Boolean.parseBoolean(null) gives false.
            if (minified == null) minified = System.getProperty(MINIFIED_JNLP_PROPERTY);
            TEMPLATE_CONFIG.setSharedVariable(MINIFIED_KEY, Boolean.parseBoolean(minified));
        }
        catch (TemplateModelException | JsonProcessingException e) {
            LOG2.severe("TemplateServlet: exception creating shared variables: " + e.getLocalizedMessage());
        }
    }

    private String templateName;
    private String templateFolder;
    private String bundleName;
    private ContextHandler contextHandler;

    public TemplateServlet(ApiResource config, String bundle, ContextHandler c) {
        super(config, 1);
        bundleName = bundle;
        contextHandler = c;

        // Splits the base path at its last slash: "/app/index.html" gives template "index.html"
        // and folder "/app/". A path with no slash gives -1 + 1 = 0, so the folder is empty and
        // the name is the whole path.
        String basePath = config.getBasePath();
        int slash = basePath.lastIndexOf('/') + 1;
        templateName = basePath.substring(slash);
        templateFolder = basePath.substring(0, slash);
    }

    @Override
    void executeGet(HttpServletRequest req, String[] params, HttpServletResponse resp) throws IOException {
        Locale locale = req.getLocale();

        Map<String, Object> variables = new HashMap<>();
        // The request parameters travel to the template as one JSON string.
        variables.put(STATE_KEY, requestParamsJson(req));
        variables.put(BUNDLE_KEY, new BundleModel(locale));
        variables.put(LOCALE_KEY, locale.toLanguageTag());
        variables.put(LOCALISE_KEY, new LocaliseModel(locale));
        variables.put(LOCALISED_FILE_KEY, new LocalisedFileModel(locale));

        resp.setStatus(200);
        // The content type comes from the servlet context's mapping for the template file's
        // extension.
        resp.setContentType(getServletContext().getMimeType(templateName));
        // Encoding and headers are set before getWriter, because the servlet API ignores a
        // character encoding set after the writer is obtained.
        resp.setCharacterEncoding(ENCODING);
        resp.setHeader("Cache-Control", CACHE_CONTROL_VALUE);
        resp.setHeader("Expires", EXPIRES_VALUE);

        // FreeMarker's locale-aware lookup may pick a locale-specific variant of the template
        // before the plain name.
        Template template = TEMPLATE_CONFIG.getTemplate(templateName, locale, ENCODING);
        PrintWriter output = resp.getWriter();
        try {
            // A TemplateException is logged as a warning and not rethrown.
            template.process(variables, output);
        }
        catch (TemplateException e) {
            LOG2.warning("TemplateServlet.executeGet: template error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Keeps only the first value of a repeated parameter, since getParameter returns the first, so
     * "?a=1&a=2" gives {"a":"1"}. A request with no parameters gives "{}".
     */
    private static final String requestParamsJson(HttpServletRequest req) throws JsonProcessingException {
        Map<String,String> params = new HashMap<>();
        for (Enumeration<String> ename = req.getParameterNames() ; ename.hasMoreElements() ; ) {
            String name = ename.nextElement();
            params.put(name, req.getParameter(name));
        }
        return JSON_MAPPER.writeValueAsString(params);
    }

    /**
     * Backs the template method bundle(); the named resource bundle is loaded for the request
     * locale, with ResourceBundle's usual fallback, once per request.
     */
    private class BundleModel implements TemplateMethodModelEx {
        private ResourceBundle bundle;

        BundleModel(Locale locale) {
            bundle = ResourceBundle.getBundle(bundleName, locale);
        }

        /**
         * Turns each message into a list of literal text and placeholder numbers. "Found {0} of
         * {1}" becomes ["Found ", 0, " of ", 1], "{0}" becomes [0], and an empty message becomes
         * []. Any argument passed from the template is rejected.
         */
        public String bundleAsJson(List arguments) throws TemplateModelException {
            if (arguments.size() == 0) {
                // Each message becomes a list of literal text parts and {n} argument indexes
                Map<String, List> jsonRepr = new HashMap<>();
                for (Enumeration<String> ename = bundle.getKeys() ; ename.hasMoreElements() ; ) {
                    String key = ename.nextElement();
                    String pattern = bundle.getString(key);

                    List elements = new ArrayList();
                    Matcher matcher = PLACEHOLDER_PATTERN.matcher("");
                    matcher.reset(pattern);
                    int pos = 0;
                    while (matcher.find()) {
                        // Literal text before a placeholder is added only when non-empty, so
                        // adjacent placeholders give consecutive numbers.
                        if (matcher.start() > pos) {
                            elements.add(pattern.substring(pos, matcher.start()));
                        }
                        // A digit run beyond int range makes Integer.valueOf throw
                        // NumberFormatException.
                        Integer n = Integer.valueOf(matcher.group(1));
                        elements.add(n);
                        pos = matcher.end();
                    }
                    // Text after the last placeholder, or the whole message when it has none,
                    // closes the list.
                    if (pattern.length() > pos) {
                        elements.add(pattern.substring(pos));
                    }
                    jsonRepr.put(key, elements);
                }

                try {
                    return JSON_MAPPER.writeValueAsString(jsonRepr);
                }
                catch (JsonProcessingException e) {
                    // A serialisation failure is reported as an internal error, and the template
                    // receives null.
                    Debugger.reportInternalError("TemplateServlet.LocalisationInstantiator.instantiate", e);
                    return null;
                }
            }
            else {
                throw new TemplateModelException("Invalid parameters for template bundle");
            }
        }

        @Override
        public Object exec(List arguments) throws TemplateModelException {
            return bundleAsJson(arguments);
        }
    }


    /**
     * Backs localise(key, args...). The first argument must be a string model naming the message
     * key. The rest are passed unconverted, as FreeMarker models, to the message formatter for the
     * request locale.
     */
    private class LocaliseModel implements TemplateMethodModelEx {
        private Locale locale;
        private Localisation localisation;

        LocaliseModel(Locale lc) {
            locale = lc;
            // A fresh Localisation for the bundle is created per request.
            localisation = new Localisation(bundleName);
        }

        public String localise(List arguments) throws TemplateModelException {
            if (arguments.size() > 0) {
                Object resource = arguments.get(0);
                if (resource instanceof SimpleScalar) {
                    // For localise("count", 5), the key is "count" and longArgs holds one element,
                    // the model for 5.
                    Object[] longArgs = new Object[arguments.size() - 1];
                    for (int i = 1 ; i < arguments.size() ; i++) {
                        longArgs[i - 1] = arguments.get(i);
                    }

                    try {
                        return(localisation.getMessageForLocale(locale, resource.toString(), longArgs));
                    }
                    catch (MissingResourceException e) {
                        throw new TemplateModelException("Template localisation: missing resource \"" + resource + "\": "
                            + e.getLocalizedMessage());
                    }
                }
                else {
                    throw new TemplateModelException("Template localisation: resource \"" + resource + "\" is not a string");
                }
            }
            else {
                throw new TemplateModelException("Missing resource for template localisation");
            }
        }

        @Override
        public Object exec(List arguments) throws TemplateModelException {
            return localise(arguments);
        }
    }

    /**
     * Backs localisedFile(path), which requires exactly one string argument.
     */
    private class LocalisedFileModel implements TemplateMethodModelEx {
        private Locale locale;

        LocalisedFileModel(Locale lc) {
            locale = lc;
        }

        public String localisedPath(List arguments) throws TemplateModelException {
            if (arguments.size() == 1) {
                Object resource = arguments.get(0);
                if (resource instanceof SimpleScalar) {
                    String resourceName = resource.toString();
                    String basePath = resourceName;
                    String contextPath = contextHandler.getContextPath();
                    // Relative names resolve against the template's folder. An absolute name under
                    // a non-root context path loses that prefix, since the context handler looks
                    // resources up relative to its context, so context "/ctx" and "/ctx/js/a.js"
                    // give "/js/a.js".
                    if (!basePath.startsWith("/"))
                        basePath = templateFolder + basePath;
                    else if (contextPath.length() > 1 && basePath.startsWith(contextPath))
                        basePath = basePath.substring(contextPath.length());

                    // Try the most specific language tag first, then shorter prefixes, then "default"
                    String[] locProps = locale.toLanguageTag().split("-");
                    // For "en-US", the loop tries "en-US", then "en", then "default" at pos 0; the
                    // first existing file wins, and if none exists a TemplateModelException
                    // follows.
                    for (int pos = locProps.length ; pos >= 0 ; pos--) {
                        String fileName = findLocalisedFile(basePath, resourceName, locProps, pos);
                        if (fileName != null) return fileName;
                    }
                    throw new TemplateModelException("Template localised file: no localised file found for "
                            + resourceName);
                }
                else {
                    throw new TemplateModelException("Template localised file: resource \"" + resource
                            + "\" is not a string");
                }
            }
            else {
                throw new TemplateModelException("Invalid parameters for localised file template");
            }
        }

        /**
         * Joins the first maxPos tag parts with '-' and puts the result in place of %%locale%% in
         * the lookup path. The return value substitutes into the caller's name instead, so the
         * template gets back the form it passed: "js/msg_%%locale%%.js" becomes "js/msg_en.js"
         * once "/app/js/msg_en.js" is found. A malformed URL counts as not found, so the caller
         * moves on to the next shorter tag.
         */
        private String findLocalisedFile(String basePath, String resourceName, String[] locProps, int maxPos) {
            StringBuilder builder = new StringBuilder();
            for (int pos = 0 ; pos < maxPos ; pos++) {
                if (pos > 0) builder.append('-');
                builder.append(locProps[pos]);
            }
            String loc = builder.length() == 0 ? DEFAULT_LOCALE_NAME : builder.toString();
            try {
                String s = basePath.replace(LOCALE_PLACEHOLDER, loc);
                Resource r = contextHandler.getResource(s);
                if (r != null && r.exists())
                    return resourceName.replace(LOCALE_PLACEHOLDER, loc);
                else
                    return null;
            }
            catch (MalformedURLException e) {
                return null;
            }
        }

        @Override
        public Object exec(List arguments) throws TemplateModelException {
            return localisedPath(arguments);
        }
    }
}
