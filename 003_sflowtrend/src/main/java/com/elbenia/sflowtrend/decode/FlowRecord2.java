/*
 * Abstract base for extended flow records, with one static registry shared by all subclasses. The
 * static block builds one instance of each of sixteen record types, and each instance registers
 * itself through validate, passing its size(). decode hands the buffer to that registry to produce
 * a record. Records sort by size(), and toString builds its text through each subclass's appendTo.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.core.RecordRegistry;
import com.elbenia.sflowtrend.core.RegistryException;
import com.elbenia.sflowtrend.core.ValueCodec;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.filter.AgentScoped;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;

public abstract class FlowRecord2 implements Comparable<FlowRecord2>,
    ValueCodec<FlowRecord2> {

    private static final int TO_STRING_CAPACITY = 64;
    
    /**
     * Filled once by the static block below and read by decode; nothing else in this class adds to
     * it.
     */
    private static RecordRegistry<FlowRecord2> registry =
        new RecordRegistry<FlowRecord2>();
        
    static {
        try {
            // All registrations share one try block, so an exception from any call skips every
            // registration after it.
            new ExtRouterFlowRecord().validate(registry);
            new ExtSwitchFlowRecord().validate(registry);
            new ExtGatewayFlowRecord().validate(registry);
            new ExtUserFlowRecord().validate(registry);
            new ExtUrlFlowRecord().validate(registry);
            new ExtMplsFlowRecord().validate(registry);
            new ExtNatFlowRecord().validate(registry);
            new ExtMplsTunnelFlowRecord().validate(registry);
            new SampledHeader().validate(registry);
            new GreRecord().validate(registry);
            new ExtNvgreRecord().validate(registry);
            new VxlanRecord().validate(registry);
            new ExtMplsVcFlowRecord().validate(registry);
            new ExtMplsFtnFlowRecord().validate(registry);
            new ExtMplsLdpFecFlowRecord().validate(registry);
            new ExtVlanTunnelFlowRecord().validate(registry);
        }
        catch(RegistryException ex) {
            // The error is reported and not rethrown, so class loading goes on with only the types
            // registered before the failure.
            Debugger.reportInternalError("AbstractExtFlowRecord.static", ex);
        }
    }
    
    static FlowRecord2 decode(
        ByteBuffer buffer) throws BufferUnderflowException, RegistryException {
        
        // A BufferUnderflowException or RegistryException from the registry passes straight to the
        // caller.
        return(registry.decode(buffer));
    }
        
    @Override
    public int compareTo(FlowRecord2 flowRecord) {
        // Ascending by size(), for example sizes 8 and 12 give -4, so the smaller record sorts
        // first.
        return(size() - flowRecord.size());
    }
    
    abstract Object getCounter(Attribute2 attrib);
    
    abstract Set<Attribute2> requiredCounters();
    
    /**
     * Default for every record; a subclass may override it.
     */
    boolean isPartial() {
        return(false);
    }
    
    boolean removeCounters(Set<Attribute2> stat, AgentScoped scope, boolean outbound, FlowContext flowContext) {
        // Returns true only if stat held at least one required counter, following Set.removeAll;
        // the scope, direction and context arguments are left for overrides to use.
        return(stat.removeAll(requiredCounters()));
    }
    
    @Override
    public void validate(RecordRegistry<FlowRecord2> registry)
        throws RegistryException {
        
        registry.register(this, size());
    }
    
    @Override
    public abstract boolean equals(Object object);
    
    @Override
    public abstract int hashCode();
    
    public abstract StringBuilder appendTo(StringBuilder buffer);
    
    @Override
    public String toString() {
        // 64 is only the starting capacity; the builder grows if appendTo writes more.
        return(appendTo(new StringBuilder(TO_STRING_CAPACITY)).toString());
    }
}
