/*
 * Turns an sFlow sample source into a readable label for error messages. It prefers the agent's
 * description and the interface name, falling back to the agent address and the interface index.
 * The two lookup methods return the stored interface name or the default interface name. Both
 * return null when the database lookup fails.
 */
package com.elbenia.sflowtrend.agent;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.Database;
import com.elbenia.sflowtrend.database.StoreException;
import com.elbenia.sflowtrend.database.UnknownIfIndexException;
import com.elbenia.sflowtrend.decode.source.AgentAddress;
import com.elbenia.sflowtrend.decode.source.MessageProvider;
import com.elbenia.sflowtrend.decode.source.SampleSource;

import java.util.Locale;

/**
 * Provides messages for error reporting.
 */
public class ErrorMessageProvider implements MessageProvider {
    private Database settings;
    private Locale locale;

    public ErrorMessageProvider(Database settings, Locale locale) {
        this.settings = settings;
        this.locale = locale;
    }

    @Override
    public String describe(SampleSource datasource) {
        AgentAddress agentAddress = datasource.getAgentAddress();
        String agentDescription = agentAddress.getDescription();
        if(agentDescription.length() == 0) agentDescription = agentAddress.toString();
        long ifIndex = datasource.getIfIndex();
        String ifName = null;
        try {
            ifName = datasource.getIfName(settings);
            if(ifName == null || ifName.length() == 0) {
                ifName = datasource.getDefaultIfName(settings);
            }
        }
        catch (StoreException neverThrown) { }
        catch (UnknownIfIndexException neverThrown) { }

        // For example, an agent with no name for ifIndex 7 gets the index template filled with the
        // agent text and 7. An agent with a known name gets the name template instead.
        if(ifName == null || ifName.length() == 0) {
            return SampleSource.interfaceIndexString
                    .format(locale, agentDescription, ifIndex);
        }
        else {
            return ServerResource.interfaceQualifiedString
                    .format(locale, agentDescription, ifName);
        }
    }

    @Override
    public String getRawValue(SampleSource datasource) {
        try {
            return datasource.getIfName(settings);
        } catch (StoreException e) {
            return null;
        } catch (UnknownIfIndexException e) {
            return null;
        }
    }

    @Override
    public String getDefaultValue(SampleSource datasource) {
        try {
            return datasource.getDefaultIfName(settings);
        } catch (StoreException e) {
            return null;
        } catch (UnknownIfIndexException e) {
            return null;
        }
    }
}
