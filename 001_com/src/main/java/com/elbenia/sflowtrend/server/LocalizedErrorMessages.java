/*
 * Formats agent interfaces as locale-specific text, looking up interface names and aliases through
 * the AggregatorSpec and falling back to the address and ifIndex when the lookups fail.
 */
package com.elbenia.sflowtrend.server;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.address.AgentInterfaceFormatter;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.UnknownAgentException;
import com.elbenia.sflowtrend.query.UnknownIfIndexException;

import java.util.Locale;

public class LocalizedErrorMessages implements AgentInterfaceFormatter {

    private AggregatorSpec context;
    private Locale locale;

    public LocalizedErrorMessages(AggregatorSpec context, Locale locale) {
        this.context = context;
        this.locale = locale;
    }

    @Override
    public String formatName(AgentInterface i) {
        NetworkAddress a = i.getAddress();

        // An empty prefix falls back to the address's full string form.
        String resolvedName = a.getPrefix();
        if (resolvedName.length() == 0) {
            resolvedName = a.toString();
        }

        long ifIndex = i.getIfIndex();
        String ifname = null;
        // The name is tried first, and the alias only when the name is null or empty. Either
        // lookup exception is ignored, which leaves ifname at whatever value was last assigned.
        try {
            ifname = i.getIfNameOrDefault(context);
            if (ifname == null || ifname.length() == 0) {
                ifname = i.getIfAlias(context);
            }
        } catch (UnknownAgentException e) {
        } catch (UnknownIfIndexException e) {
        }
        // If neither a name nor an alias is found, the generic formatter gets resolvedName and the
        // numeric ifIndex; otherwise resolvedName is qualified with ifname.
        if (ifname == null || ifname.length() == 0) {
            return AgentInterface.FORMATTER.format(locale, resolvedName, ifIndex);
        } else {
            return ServerResource.interfaceQualifiedString.formatFor(locale, resolvedName, ifname);
        }
    }

    @Override
    public String formatAlias(AgentInterface i) {
        // Returns null instead of throwing when the agent or ifIndex is unknown.
        try {
            return i.getIfNameOrDefault(context);
        } catch (UnknownAgentException e) {
            return null;
        } catch (UnknownIfIndexException e) {
            return null;
        }
    }

    @Override
    public String formatText(AgentInterface i) {
        try {
            // Uses the same null fallback as formatAlias, but returns the interface alias.
            return i.getIfAlias(context);
        } catch (UnknownAgentException e) {
            return null;
        } catch (UnknownIfIndexException e) {
            return null;
        }
    }
}
