package com.elbenia.sflowtrend.ui.layout;


import com.elbenia.sflowtrend.query.SFlowField;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * A named custom top-N definition made of one or more key attributes, which can be persisted to
 * Preferences.
 */
public class CustomTopN  {
    
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.ui");

    private static final String NAME_PREF_KEY = "name";
    private static final String KEYS_PREF_KEY = "keys";
    
    public static int getRemainingWidth(String str) {
        // Characters left before an 80-character width. The result is negative for longer strings.
        return 80 - str.length();
    }
    
    /**
     * The joined key names must be at most 8192 characters, the length checked before they are
     * stored under KEYS_PREF_KEY.
     */
    public static boolean fitsLimit(ArrayList<SFlowField> keyFields ) {
        String s_key = joinKeys(keyFields);
        return s_key.length() <= 8192 ? true : false;
    }
    
    /**
     * Joins enum constant names with commas, for example "A,B". This is the stored form that the
     * Preferences constructor parses back with SFlowField.valueOf.
     */
    private static String joinKeys(ArrayList<SFlowField> keyFields) {
        StringBuilder builder = new StringBuilder(255);
        boolean first = true;
        for (SFlowField keyField : keyFields) {
            if (first) 
                 first = false;
            else builder.append(',');
            builder.append(keyField.name());
            
        }
        return builder.toString();                
    }
    
    private String name;  // Name used to reference the topn in menus and preferences
    
    private ArrayList<SFlowField> keyFields = new ArrayList<SFlowField>();    
    
    /**
     * Creates a new instance of CustomTopN
     *
     * @param name The unique name by which the CustomTopN can be found
     * @param keyFields The key fields.
     * @throws IllegalArgumentException If data is not valid or missing.
     */
    public CustomTopN(String name, ArrayList<SFlowField> keyFields)
            throws IllegalArgumentException {
        if (name == null || name.trim().isEmpty() || 
                 keyFields == null || keyFields.isEmpty()) {
            throw new IllegalArgumentException("CustomTopNFields must have a valid name and one or more key fields");
        }
        this.name = name;
        this.keyFields.addAll(keyFields);
    }

    /**
     * Creates a new instance from the information in a Preferences
     *
     * @param prefs The Preferences from which the CustomTopN should be
     *                       constructed.
     * @throws IllegalArgumentException If data is not valid or missing.
     */
    public CustomTopN(Preferences prefs) {
        name = prefs.get(NAME_PREF_KEY, null);
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("CustomTopNFields name cannot be null");
        }
        String key = prefs.get(KEYS_PREF_KEY, null);
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("CustomTopNFields must have one or more key fields");
        }
        String[] names;
        if (key.indexOf(',') == -1) {
            names = new String[] {key};
        } else {
            names = key.split(",");
        }
        
        // Unknown names are logged and skipped, so a partly invalid stored list still loads. The
        // constructor throws only if no key name is valid.
        for (String name : names) {
            try {
                SFlowField keyField = SFlowField.valueOf(name);
                keyFields.add(keyField);
            } catch (Exception e) {
                LOG.warning("Invalid custom top n key field in preferencess: " + name);
            }
        }
        if (keyFields.isEmpty()) {
            throw new IllegalArgumentException("CustomTopNFields must have one or more key fields");
        }
    }

    /**
     * Returns this CustomTopN name.
     *
     * @return The unique name by which the CustomTopN can be retrieved.
     */
    public String getName() {
        return name;
    }

   /**
     * Set this CustomTopN's name.
     *
     * @param name The new name.
     * @throws IllegalArgumentException If the current name is <code>null</code> or empty
     *
     */
    public void setName(String name)    
            throws IllegalArgumentException {
        if (this.name == null || this.name.trim().isEmpty()) {
            throw new IllegalArgumentException("name cannot be null or empty");
        }
        this.name = name;
    }

    
    /**
     * Returns this CustomTopN's key fields.
     *
     * @return The key fields.
     */
    public SFlowField[] getKeyFields() {
        final SFlowField[] ret = new SFlowField[keyFields.size()];
        return keyFields.toArray(ret);
    }
    
    /**
     * Set this CustomTopN's key fields.
     *
     * @param keyFields The new key fields.
     * @throws IllegalArgumentException If key fields is <code>null</code> or empty
     *
     */
    public void setKeyFields(ArrayList<SFlowField> keyFields)    
            throws IllegalArgumentException {
        if (keyFields == null || keyFields.isEmpty()) {
            throw new IllegalArgumentException("There must be one or more custom key fields");
        }
        this.keyFields.clear();
        this.keyFields.addAll(keyFields);
    }

    /**
     * Returns this CustomTopN's key field's names in a single string.
     *
     * @return The key field names separated by commas.
     */
    public String getKeyNames() {
        StringBuilder builder = new StringBuilder(255);
        boolean first = true;
        for (SFlowField keyField : keyFields) {
            if (first) {
                first = false;
            } else {
                builder.append(',');
            }
            builder.append(keyField.getLabel(Locale.getDefault()));
        }
        return builder.toString();        
    }
    
    /**
     * Returns this CustomTopN's key field's names as an array.
     *
     * @return The key field names.
     */
    public String[] getKeyNameArray() {
        String[] ret = new String[keyFields.size()];
        for (int i = 0; i < keyFields.size(); i++) 
            ret[i] = keyFields.get(i).getLabel(Locale.getDefault());
        return ret;
    }

    /**
     * Save the CustomTopN information to a {@link Preferences}.
     *
     * @param prefs  the Preferences instance under which the CustomTopN is
     * saved.
     * @param pfx prefix of the name of the Preferences node that is written
     */
    public void save(Preferences prefs, final String pfx) {
        // The node path is pfx plus name, so a rename writes to a new node and leaves the old node
        // in place.
        Preferences node = prefs.node(pfx + name);
        node.put(NAME_PREF_KEY, name);
         
        node.put(KEYS_PREF_KEY,joinKeys(keyFields));
    }
    
    /**
     * Returns a string with this CustomTopN's instance name.
     *
     * @return the name of this CustomTopN.
     */
    @Override
    public String toString() {
        return name;
    }
    
    
    /**
     * Combines the name with the key list, so two top-Ns differ if either one differs.
     */
    public String getKey() {
        return name + keyFields.toString();
    }
}
