/*
 * Keyed function that reads an agent interface from the row field it was given and returns that
 * interface's ifAlias for the current query. Rows that hold anything other than an AgentInterface,
 * and interfaces whose agent or ifIndex has no record, give an empty string. copyWith lets the
 * keyed base build a new instance for a different field.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.UnknownAgentException;
import com.elbenia.sflowtrend.query.UnknownIfIndexException;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * Translate an agent interface into its ifAlias.
 */
public class IfAliasFunction extends AbstractKeyedFunction {

    private static final String ifAliasName = "ifAlias";
    private static final String interfaceName = "interface";

    /**
     * Package-private instance with no description; its single argument is named "interface".
     */
    IfAliasFunction() { super(null, interfaceName); }
    public IfAliasFunction(LocalisedString description, SFlowField interfaceField) { super(description, interfaceField, interfaceName); }

    @Override
    protected AbstractKeyedFunction copyWith(LocalisedString description, SFlowField key) {
        return new IfAliasFunction(description, key);
    }

    @Override
    public String getName2() {
        return ifAliasName;
    }

    @Override public Object resolveValue(
        AggregatorSpec query, AgentInterfaceMap intfMap,
        ValueSource rs, Cursor log)
        throws QueryUnknownFieldException
    {
        Object agentInterface0 = rs.readValue(this.key);

        if (agentInterface0 instanceof AgentInterface) {
            AgentInterface agentInterface = ((AgentInterface) agentInterface0);

            // getIfAlias needs the query, and a missing agent or ifIndex record is swallowed here
            // rather than passed to the caller.
            try {
                return agentInterface.getIfAlias(query);
            } catch (UnknownAgentException noRecord) {
                /* fall through to below */
            } catch (UnknownIfIndexException noRecord) {
                /* fall through to below */
            }
        }

        // Shared result when there is no AgentInterface or no alias record.
        return "";
    }
}
