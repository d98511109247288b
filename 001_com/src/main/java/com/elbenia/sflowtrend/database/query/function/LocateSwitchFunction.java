/*
 * Narrows locate to the switch: it runs the parent's resolution and returns only the address of
 * the resulting agent interface. The factory overrides rebuild this subclass, so copies keep the
 * "locateSwitch" name and behaviour.
 */
package com.elbenia.sflowtrend.database.query.function;

import com.elbenia.sflowtrend.query.AggregatorSpec;
import com.elbenia.sflowtrend.query.Cursor;
import com.elbenia.sflowtrend.query.QueryUnknownFieldException;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueSource;
import com.elbenia.sflowtrend.query2.AgentInterfaceMap;
import com.elbenia.sflowtrend.address.AbstractAddress;
import com.elbenia.sflowtrend.address.AgentInterface;
import com.elbenia.sflowtrend.support.LocalisedString;

/**
 * Return the switch address associated with a MAC address or switch port
 */
public class LocateSwitchFunction extends LocateFunction {

    private static final String locateSwitchName = "locateSwitch";

    /**
     * Delegates to the parent's package-private constructor, which names the argument "address".
     */
    LocateSwitchFunction()                            { super(); }
    public LocateSwitchFunction(LocalisedString description, SFlowField address) { super(description, address); }
    public LocateSwitchFunction(LocalisedString description, AbstractAddress location) {
        super(description, location);
    }

    @Override
    protected AddressFunction withAddress(LocalisedString description, SFlowField address) {
        return new LocateSwitchFunction(description, address);
    }

    @Override
    protected AddressFunction withLocation(LocalisedString description, AbstractAddress location) {
        return new LocateSwitchFunction(description, location);
    }

    @Override
    public String getName2() {
        return locateSwitchName;
    }

    @Override public Object resolveValue(
        AggregatorSpec query, AgentInterfaceMap intfMap,
        ValueSource rs, Cursor log)
        throws QueryUnknownFieldException
    {
        // The cast requires the parent's resolution to give an AgentInterface or null.
        AgentInterface result = (AgentInterface) super.resolveValue(query, intfMap, rs, log);

        // A null result, from an unusable row value or from resolution, passes through as null.
        if (result != null) {
            return result.getAddress();
        } else {
            return null;
        }
    }

}
