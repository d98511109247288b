package com.elbenia.sflowtrend.servlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerConfig;
import com.elbenia.sflowtrend.prefs.Localisable;
import com.elbenia.sflowtrend.report.StandardReports;
import com.elbenia.sflowtrend.server.model.Pages;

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

/**
 * Returns templated file. The template can make use of
 * query parameters, the existing localisation bundle from the translated
 * strings, and a localise method which also looks up the translated strings.
 */
public class TemplateServlet extends BaseServlet {
	/**
	 * Classpath root for template loading; template names are looked up relative to it.
	 */
	private static final String TEMPLATE_ROOT = "/resources/templates";
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.server.servlet");
    
    // parameter keys
    private static final String BUNDLE_KEY = "bundle";
    private static final String COPYRIGHT_KEY = "copyright";
    private static final String PRODUCT_KEY = "product";
    private static final String LOCALE_KEY = "locale";
    private static final String LOCALISED_FILE_KEY = "localisedFile";
    private static final String LOCALISE_KEY = "localise";
    private static final String MINIFIED_KEY = "minified";
    private static final String REVISION_KEY = "revision";
    private static final String STANDARD_REPORT_SCRIPT_KEY = "standardReportScript";
    private static final String STATE_KEY = "state";
    private static final String VERSION_KEY = "version";

    // system properties for the minified flag
    private static final String MINIFIED_JNLP_PROPERTY = "jnlp.com.elbenia.sflowtrend.minified";
    private static final String MINIFIED_PROPERTY = "com.elbenia.sflowtrend.minified";
    
    // localised file transformations
    private static final String LOCALE_PLACEHOLDER = "%%locale%%";
    private static final String DEFAULT_LOCALE_NAME = "default";
    
	/**
	 * Matches numbered placeholders such as {0} or {12}; group 1 holds the digits.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\d+)\\}");
	private static final ObjectMapper OBJECT_MAPPER = SFlowTrend.createObjectMapper(null, false);
	
	// Freemarker template configuration
	private static final Configuration TEMPLATE_CONFIG = new Configuration(Configuration.VERSION_2_3_21);
	private static final String ENCODING = "UTF-8";
	private static final String CACHE_CONTROL = ServerConfig.serverWebserverCacheControlServlet.getValue();
	private static final String EXPIRES = ServerConfig.serverWebserverCacheControlServletExpires.getValue();
	
    static {
       	TEMPLATE_CONFIG.setDefaultEncoding(ENCODING);
    	// Template errors are rethrown as TemplateException, which executeGet catches and logs.
    	TEMPLATE_CONFIG.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    	TEMPLATE_CONFIG.setClassForTemplateLoading(TemplateServlet.class, TEMPLATE_ROOT);
        
        // initialise shared template variables
        try {
			// Shared variables are visible to every template. If building them fails, it is only
			// logged, so a template that uses a missing one fails when it is rendered.
			TEMPLATE_CONFIG.setSharedVariable(PRODUCT_KEY, SFlowTrend.getProductName());
			TEMPLATE_CONFIG.setSharedVariable(VERSION_KEY, SFlowTrend.getVersion());
	        // The revision is exposed to templates as a string, not a number.
	        TEMPLATE_CONFIG.setSharedVariable(REVISION_KEY, Integer.toString(SFlowTrend.getRevision()));
			TEMPLATE_CONFIG.setSharedVariable(COPYRIGHT_KEY, SFlowTrend.getCopyright());
	        TEMPLATE_CONFIG.setSharedVariable(STANDARD_REPORT_SCRIPT_KEY, OBJECT_MAPPER.writeValueAsString(StandardReports.getStandardReportScript()));
	        
	        // we can have the minified key supplied either as a standard property or a JNLP property
	        String minifiedProperty = System.getProperty(MINIFIED_PROPERTY);
	        // The standard property wins when both are set. With neither set, parseBoolean(null)
	        // gives false.
	        if (minifiedProperty == null)
	        	minifiedProperty = System.getProperty(MINIFIED_JNLP_PROPERTY);
	        TEMPLATE_CONFIG.setSharedVariable(MINIFIED_KEY, Boolean.parseBoolean(minifiedProperty));
		} catch (TemplateModelException | JsonProcessingException e) {
            LOG.severe("TemplateServlet: exception creating shared variables: "+e.getLocalizedMessage());
		}
    }
    
	private String templateName;
	private String templateDir;
	private String bundleName;
	private ContextHandler contextHandler;
	
	/**
	 * Splits the page path at the last slash, e.g. "/pages/index.html" gives dir "/pages/" and
	 * name "index.html". With no slash, dir is "" and name is the whole path.
	 */
	public TemplateServlet(Pages.Page templDef, String templateBundleName, ContextHandler handler) {
		super(1);
		this.bundleName = templateBundleName;
		this.contextHandler = handler;
		String pagePath = templDef.getPath();
		int i = pagePath.lastIndexOf('/');
		i++;
		this.templateName = pagePath.substring(i);
		this.templateDir = pagePath.substring(0, i);
	}
	
	// implement base class methods

	@Override
	void executeGet(HttpServletRequest request, String[] args, HttpServletResponse response) throws IOException {
		// The model is built per request because its methods capture the request locale.
		Locale locale = resolveLocale(request);
		
		// set expected model keys
		Map<String, Object> params = new HashMap<String, Object>();
		// The query parameters are passed to the template as a JSON string.
		params.put(STATE_KEY, queryParametersJson(request));
		params.put(BUNDLE_KEY, new BundleMethod(locale));
		params.put(LOCALE_KEY, locale.toLanguageTag());
		params.put(LOCALISE_KEY, new LocaliseMethod(locale));
		params.put(LOCALISED_FILE_KEY, new LocalisedFileMethod(locale));
		
		// set HTTP response and write out file contents
		response.setStatus(HttpServletResponse.SC_OK);
		// The content type comes from the template file name's extension.
		response.setContentType(getServletContext().getMimeType(templateName));
		response.setCharacterEncoding(ENCODING);
		response.setHeader("Cache-Control", CACHE_CONTROL);
		response.setHeader("Expires", EXPIRES);
		
		// apply Freemarker template
		Template template = TEMPLATE_CONFIG.getTemplate(templateName, locale, ENCODING);
		PrintWriter out = response.getWriter();
		try {
			// The headers and status 200 are already set. A template error is logged, not
			// rethrown, and whatever was already written stays in the response.
			template.process(params, out);
		} catch (TemplateException e) {
			LOG.warning("TemplateServlet.executeGet: template error: "+e.getLocalizedMessage());
		}
	}
	
    /**
     * Returns JSON object representing query parameters of the request.
     * Throws:
     *  JsonProcessingException in the event of a problem processing the map
     */
    private static final String queryParametersJson(HttpServletRequest request) throws JsonProcessingException {
        // For a multi-valued parameter only the value from getParameter, the first one, is kept.
        Map<String, String> parameters = new HashMap<String, String>();
        
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
        	String name = parameterNames.nextElement();
        	String value = request.getParameter(name);
        	parameters.put(name, value);
        }
        
        return OBJECT_MAPPER.writeValueAsString(parameters);
    }
    
    /*
     * Returns the request's localised resource bundle in a form readable by the client.
     */
    private class BundleMethod implements TemplateMethodModelEx {
    	private ResourceBundle bundle;
    	
    	BundleMethod(Locale locale) {
    		bundle = Localisable.getBundle(bundleName, locale);
    	}
    	
    	@Override
    	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
    		return bundleJson(arguments);
    	}
    	
    	/**
    	 * Takes no arguments. Each value becomes a list of text pieces and integer indices, e.g.
    	 * "Found {0} of {1}" gives ["Found ", 0, " of ", 1].
    	 */
    	public String bundleJson(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
    		if (arguments.size() == 0) {
    			Map<String,List<Object>> bundleMap = new HashMap<String,List<Object>>();
    			Enumeration<String> bundleKeys = bundle.getKeys();
    			// One matcher is reused for every resource via reset.
    			Matcher placeholderMatcher = PLACEHOLDER_PATTERN.matcher("");
    			
    			// create a list from each resource that separates any placeholders, to be patched in by the client
    			while (bundleKeys.hasMoreElements()) {
    				String key = bundleKeys.nextElement();
    				String resource = bundle.getString(key);

    				List<Object> format = new ArrayList<Object>();
    				int start = 0;
    				placeholderMatcher.reset(resource);
    				while (placeholderMatcher.find()) {
    					// Empty text pieces are skipped, so "{0}{1}" gives [0, 1] and an empty
    					// resource gives [].
    					if (placeholderMatcher.start() > start)
    						format.add(resource.substring(start, placeholderMatcher.start()));
    					format.add(Integer.valueOf(placeholderMatcher.group(1)));
    					start = placeholderMatcher.end();
    				}
    				if (resource.length() > start)
    					format.add(resource.substring(start));
    				
    				bundleMap.put(key, format);
    			}
    			
    			try {
    				return OBJECT_MAPPER.writeValueAsString(bundleMap);
    			} catch (JsonProcessingException e) {
        			// Serialisation failure is reported and null is returned to the template.
        			Debugger.reportInternalError("TemplateServlet.LocalisationInstantiator.instantiate", e);
        			return null;
    			}
    		}
    		else
    			throw new TemplateModelException("Invalid parameters for template bundle");
    	}
    }
    
    /*
     * Looks up the resource named by the first argument in the request locale,
     * formatting it with the remaining arguments.
     * Returns a string with the localised resource.
     */
    private class LocaliseMethod implements TemplateMethodModelEx {
    	private Locale locale;
    	private Localisable localiser;
    	
    	LocaliseMethod(Locale locale) {
    		this.locale = locale;
    		this.localiser = new Localisable(bundleName);
    	}
    	
    	@Override
    	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
    		return localise(arguments);
    	}
    	
		/**
		 * Localises the resource named by the first argument, formatted with the remaining arguments.
		 * Throws:
		 *  TemplateModelException if the parameters do not exist or do not match the format
		 */
    	public String localise(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
    		// get localised string
    		if (arguments.size() > 0) {
    			Object res = arguments.get(0);
    			// The first argument must be a string scalar. The remaining arguments are passed
    			// unconverted as format arguments.
    			if (res instanceof SimpleScalar) {
    				Object[] args = new Object[arguments.size()-1];
    				for (int i=1; i<arguments.size(); i++)
    					args[i-1] = arguments.get(i);
    				
    				try {
    					return localiser.localise(locale, res.toString(), args);
    				} catch (MissingResourceException e) {
    					throw new TemplateModelException("Template localisation: missing resource \""+res+"\": "+e.getLocalizedMessage());
    				}
    			}
    			else
    				throw new TemplateModelException("Template localisation: resource \""+res+"\" is not a string");
    		}
    		else
    			throw new TemplateModelException("Missing resource for template localisation");
    	}
    }

    /*
     * Returns a locale-specific file corresponding to one default or generic file.
     * Iterates through all locales from the most specific to least until a file
     * is found to have a matching localisation replacement string.
     */
    private class LocalisedFileMethod implements TemplateMethodModelEx {
    	private Locale locale;
    	
    	LocalisedFileMethod(Locale locale) {
    		this.locale = locale;
    	}
    	
    	@Override
    	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
    		return localisedFile(arguments);
    	}
    	
		/**
		 * Returns a localised file to be sent to the client.
		 * Throws:
		 *  TemplateModelException if the parameters do not exist or do not match the format
		 */
    	public String localisedFile(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
			// get source file
    		if (arguments.size() == 1) {
    			Object arg = arguments.get(0);
    			if (arg instanceof SimpleScalar) {
    				String sourceFile = arg.toString();
    				String replSrcPath = sourceFile;
    				// A relative name is resolved against the template's directory. An absolute
    				// name starting with the context path has that prefix stripped, because
    				// getResource works relative to the context. E.g. context "/app" turns
    				// "/app/js/x.%%locale%%.js" into "/js/x.%%locale%%.js".
    				String context = contextHandler.getContextPath();
    				if (!replSrcPath.startsWith("/"))
    					replSrcPath = templateDir+replSrcPath;
    				else if (context.length() > 1 && replSrcPath.startsWith(context))
    					replSrcPath = replSrcPath.substring(context.length());
    				
    				// iterate through the language tags
    				String[] languageTags = locale.toLanguageTag().split("-");
    				// tagCount 0 builds an empty tag, which maps to the default locale name.
    				for (int tagCount=languageTags.length; tagCount>=0; tagCount--) {
    					String localisedFile = tryLocale(replSrcPath, sourceFile, languageTags, tagCount);
    					if (localisedFile != null)
    						return localisedFile;
    				}
    				throw new TemplateModelException("Template localised file: no localised file found for "+sourceFile);
    			}
    			else
    				throw new TemplateModelException("Template localised file: resource \""+arg+"\" is not a string");
    		}
    		else
    			throw new TemplateModelException("Invalid parameters for localised file template");
    	}
    	
    	
    	/**
    	 * Tests if a localised file exists.
    	 * Returns: 
    	 *  the localised file name to be sent to the client if it exists, null otherwise
    	 */
    	private String tryLocale(String path, String sourceFile, String[] languageTags, int tagCount) {
    		StringBuilder localeStrBuilder = new StringBuilder();
    		for (int i=0; i<tagCount; i++) {
    			if (i > 0)
    				localeStrBuilder.append('-');
    			localeStrBuilder.append(languageTags[i]);
    		}
    		// with no language tags use the default locale name
    		String localeStr;
    		if (localeStrBuilder.length() == 0)
    			localeStr = DEFAULT_LOCALE_NAME;
    		else
    			localeStr = localeStrBuilder.toString();
    		try {
        		String replSrcPath = path.replace(LOCALE_PLACEHOLDER, localeStr);
				Resource resource = contextHandler.getResource(replSrcPath);
				if (resource != null && resource.exists())
					return sourceFile.replace(LOCALE_PLACEHOLDER, localeStr);
			} catch (MalformedURLException e) {
				// A malformed path is treated like a missing file.
				return null;
			}
    		
    		return null;
    	}
    }
}
