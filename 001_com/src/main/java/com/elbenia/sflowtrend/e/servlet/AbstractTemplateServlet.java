package com.elbenia.sflowtrend.e.servlet;

import com.elbenia.sflowtrend.Configuration2;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.report.AdvancedQuerySection;
import com.elbenia.sflowtrend.support.ResourceLocalizer;

import freemarker.template.Configuration;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Fields;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

public abstract class AbstractTemplateServlet extends SftServletHandler
{
    private static final String TEMPLATE_PATH = "/resources/templates";

    private static final String BUNDLE_NAME = "resources/bundles/sFlowTrend-client";

    private static final Logger LOGGER2
            = Logger.getLogger("com.elbenia.sflowtrend.server.servlet");

    /* Template variables (passed to each template) */

    private static final String BUNDLE_KEY = "bundle";

    private static final String CONFIG_KEY = "config";

    private static final String COPYRIGHT_KEY = "copyright";

    private static final String PRODUCT_KEY = "product";

    private static final String LOCALE_KEY = "locale";

    private static final String LOCALISE_KEY = "localise";

    private static final String REVISION_KEY = "revision";

    private static final String STANDARD_REPORT_SCRIPT_KEY = "standardReportScript";

    private static final String STATE_KEY = "state";

    private static final String VERSION_KEY = "version";

    /**
     * Matches numbered placeholders such as {0} or {12} and captures only the digits; a
     * placeholder with a format type, like {0,number}, does not match and stays in the literal
     * text.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\d+)\\}");

    private static final ObjectMapper JSON_MAPPER = SFlowTrend.createObjectMapper(null, false, false);

    /**
     * Configured once in the static block below; FreeMarker caches loaded templates here, so each
     * file is parsed on first use and reused by later requests.
     */
    private static final Configuration TEMPLATE_CONFIG = new Configuration(Configuration.VERSION_2_3_24);

    private static final Charset UTF8 = StandardCharsets.UTF_8;

    /* Browser cache control fields */

    private static final String CACHE_CONTROL
            = Configuration2.serverWebserverCacheControlServlet.getString();

    private static final String EXPIRES
            = Configuration2.serverWebserverCacheControlServletExpires.getString();

    static
    {
        TEMPLATE_CONFIG.setDefaultEncoding(UTF8.name());

        // With RETHROW_HANDLER, an error inside a template comes out of Template.process as a
        // TemplateException, which renderTemplate logs, instead of being written into the page.
        TEMPLATE_CONFIG.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);

        // Template names are resolved relative to /resources/templates on this class's classpath,
        // so the fileName given to renderTemplate is a path under that directory.
        TEMPLATE_CONFIG.setClassForTemplateLoading(AbstractTemplateServlet.class, TEMPLATE_PATH);

        try
        {
            TEMPLATE_CONFIG.setSharedVariable(VERSION_KEY, SFlowTrend.getVersion());
            TEMPLATE_CONFIG.setSharedVariable(REVISION_KEY,
                    Integer.toString(SFlowTrend.getRevision()));

            TEMPLATE_CONFIG.setSharedVariable(COPYRIGHT_KEY, SFlowTrend.getCopyright());

            // Stored as a ready-made JSON string rather than an object model, so a template
            // inserts it as text.
            TEMPLATE_CONFIG.setSharedVariable(STANDARD_REPORT_SCRIPT_KEY,
                    JSON_MAPPER.writeValueAsString(
                            AdvancedQuerySection.loadStandardReportScript()));

            TEMPLATE_CONFIG.setSharedVariable(CONFIG_KEY, buildClientConfig());
        }
        catch (TemplateModelException | JacksonException ex)
        {
            LOGGER2.severe("AbstractTemplateServlet: exception creating shared variables: "
                    + ex.getLocalizedMessage());
        }
    }

    /**
     * Copies every client configuration key and its string value into a map and serialises the map
     * as one JSON object, so keys a and b with values "1" and "x" give {"a":"1","b":"x"}; key
     * order follows the HashMap, not the configuration.
     */
    private static String buildClientConfig() throws JacksonException
    {
        Set<String> keys = Configuration2.client.getKeys();

        Map<String, String> config = new HashMap<>(keys.size());

        for (String key : keys)
        {
            config.put(key, Configuration2.client.getStringForKey(key));
        }

        return JSON_MAPPER.writeValueAsString(config);
    }

    protected AbstractTemplateServlet()
    {
        // A path depth of zero makes the inherited handlers answer 404 for any path with segments
        // below the handler's context; a subclass that overrides doGet, as ClientSourceServlet
        // does, skips that check for GET.
        super(0);
    }

    /**
     * Headers and the 200 status are set before the template is loaded. The writer's charset comes
     * from the charset parameter of the MIME type found for the file extension, and getWriter
     * falls back to UTF-8 when the type has none. FreeMarker looks for a locale-specific file
     * first, so for index.html and de_DE it tries index_de_DE.html, then index_de.html, then
     * index.html.
     */
    protected void renderTemplate(Request request, Response response, String fileName)
            throws IOException
    {
        Locale locale = getLocale(request);

        Map<String, Object> variables = new HashMap<>();

        variables.put(PRODUCT_KEY, SFlowTrend.getProductName());
        // The query parameters become a JSON object string in which every value is a string, so
        // ?view=x&n=2 gives {"view":"x","n":"2"}.
        variables.put(STATE_KEY, queryParamsJson(request));
        // Both functions are created per request because each holds this request's locale.
        variables.put(BUNDLE_KEY, new BundleModel(locale));
        variables.put(LOCALE_KEY, locale.toLanguageTag());
        variables.put(LOCALISE_KEY, new LocaliseModel(locale));

        HttpFields.Mutable headers = response.getHeaders();

        headers.put(HttpHeader.CACHE_CONTROL, CACHE_CONTROL);
        headers.put(HttpHeader.EXPIRES, EXPIRES);

        MimeTypes mimeTypes = request.getContext().getMimeTypes();

        String mimeType = mimeTypes.getMimeByExtension(fileName);

        headers.put(HttpHeader.CONTENT_TYPE, mimeType);

        response.setStatus(HttpStatus.OK_200);

        // A template that is missing or cannot be parsed raises an IOException here, which leaves
        // renderTemplate before anything is written to the body.
        Template template = TEMPLATE_CONFIG.getTemplate(fileName, locale, UTF8.name());

        // Closing the writer at the end of this block flushes the buffered output into the
        // response.
        try (Writer out = getWriter(response, MimeTypes.getCharsetFromContentType(mimeType)))
        {
            try
            {
                template.process(variables, out);
            }
            catch (TemplateException ex)
            {
                // Errors raised while the template runs, including those thrown by the bundle and
                // localise functions, are logged and not rethrown; output written before the error
                // stays in the response.
                LOGGER2.warning("AbstractTemplateServlet.serveTemplatedFile: template error: "
                        + ex.getLocalizedMessage());
            }
        }
    }

    private final static String queryParamsJson(Request request) throws JacksonException
    {
        Map<String, String> paramsScope = new HashMap<>();

        Fields params = Request.extractQueryParameters(request);
        for (Fields.Field param : params)
        {
            paramsScope.put(param.getName(), param.getValue());
        }

        return JSON_MAPPER.writeValueAsString(paramsScope);
    }

    /**
     * Template function that takes no arguments and returns the whole bundle for the request
     * locale as JSON. Each key maps to its message split into literal strings and integer
     * placeholder indices.
     */
    private class BundleModel implements TemplateMethodModelEx
    {
        private ResourceBundle bundle;

        BundleModel(Locale locale)
        {
            bundle = ResourceLocalizer.getBundle(BUNDLE_NAME, locale);
        }

        public String bundleJson(List args) throws TemplateModelException
        {
            // Any argument at all causes the TemplateModelException at the end of the method.
            if (args.isEmpty())
            {
                Map<String, Object> bundleMap = new HashMap<>();

                Enumeration<String> keys = bundle.getKeys();

                // One Matcher is reset for each message, so no new Matcher is created per key.
                Matcher matcher = PLACEHOLDER_PATTERN.matcher("");

                while (keys.hasMoreElements())
                {
                    String key = keys.nextElement();
                    String pattern = bundle.getString(key);

                    List<Object> values = new ArrayList<>();

                    // index marks the end of the last placeholder consumed. Trace for "Found {0}
                    // of {1}": {0} starts at 6, so "Found " and 0 are added and index becomes 9;
                    // {1} starts at 13, so " of " and 1 are added. For "{0}{1}" the start > index
                    // test skips the empty gap and gives [0,1]. A message with no placeholders
                    // gives a one-element list, and an empty message gives an empty list.
                    int index = 0;

                    matcher.reset(pattern);

                    while (matcher.find())
                    {
                        if (matcher.start() > index)
                        {
                            values.add(pattern.substring(index, matcher.start()));
                        }

                        values.add(Integer.valueOf(matcher.group(1)));

                        index = matcher.end();
                    }

                    if (pattern.length() > index)
                    {
                        values.add(pattern.substring(index));
                    }

                    bundleMap.put(key, values);
                }

                try
                {
                    return JSON_MAPPER.writeValueAsString(bundleMap);
                }
                catch (JacksonException ex)
                {
                    // A serialisation failure is reported as an internal error and the template
                    // receives null.
                    Debugger.reportInternalError(
                            "AbstractTemplateServlet.LocalisationInstantiator.instantiate", ex);

                    return null;
                }
            }

            throw new TemplateModelException("Invalid parameters for template bundle");
        }

        @Override
        public Object exec(List args) throws TemplateModelException
        {
            return bundleJson(args);
        }

    }

    /**
     * Template function called as localise(key, args...), which formats one bundle message for the
     * request locale.
     */
    private class LocaliseModel implements TemplateMethodModelEx
    {
        private Locale locale;

        private ResourceLocalizer localiser;

        LocaliseModel(Locale locale)
        {
            this.locale = locale;

            this.localiser = new ResourceLocalizer(BUNDLE_NAME);
        }

        public String localise(List args) throws TemplateModelException
        {
            if (args.isEmpty())
            {
                throw new TemplateModelException("Missing resource for template localisation");
            }

            Object arg = args.get(0);

            // The key must arrive as a FreeMarker SimpleScalar, and the lookup uses its toString
            // value.
            if (!(arg instanceof SimpleScalar))
            {
                throw new TemplateModelException("Template localisation: resource \"" + arg
                        + "\" is not a string");
            }

            // The remaining arguments are passed on as FreeMarker model objects without
            // unwrapping; localise("k", a, b) gives an array of length 2, and a call with only the
            // key gives an empty array.
            Object[] formatArgs = new Object[args.size() - 1];

            for (int i = 1; i < args.size(); i++)
            {
                formatArgs[i - 1] = args.get(i);
            }

            try
            {
                return localiser.getLocalizedMessage(locale, arg.toString(), formatArgs);
            }
            catch (MissingResourceException ex)
            {
                // A missing key becomes a TemplateModelException, which under RETHROW_HANDLER
                // stops template processing and is logged by renderTemplate.
                throw new TemplateModelException("Template localisation: missing resource \""
                        + arg + "\": " + ex.getLocalizedMessage());
            }
        }

        @Override
        public Object exec(List args) throws TemplateModelException
        {
            return localise(args);
        }
    }

}
