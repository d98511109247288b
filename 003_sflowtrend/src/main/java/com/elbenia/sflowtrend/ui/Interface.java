/*
 * Models a switch port by index, name, alias, ifType and a Speed value, with three shared
 * placeholder instances: UNKNOWN (index 0), INTERNAL (the 30-bit maximum) and ALL (-1). Text
 * output and sort order depend on the global PortNamePolicy from Options, so the same objects
 * display and sort differently when that option changes. Equality and hashing use only the index
 * and the effective name. The static factories return the shared placeholders for the reserved
 * indexes instead of new objects.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.ui.Options.PortNamePolicy;

import java.text.NumberFormat;

/**
 * A unit of network management:  the interface on a switch that has SNMP counters.
 */

public class Interface implements Comparable<Interface> {
    public static final long INTERNAL_INDEX  = 0x3FFFFFFF;  /* interface ID is 30 bits long */
    public static final long UNKNOWN_INDEX_VALUE  = 0;            /* Not used as an actual value */
    
    /**
     * These sentinels take their name and alias from localised resource text; the toString,
     * getDisplayName and compareTo logic recognises them by index alone.
     */
    public static final Interface UNKNOWN = new Interface(UNKNOWN_INDEX_VALUE,  ServerResource.interfaceUnknown.getText(), ServerResource.interfaceUnknown.getText());
    public static final Interface INTERNAL = new Interface(INTERNAL_INDEX, ServerResource.interfaceInternal.getText(), ServerResource.interfaceInternal.getText());
    public static final Interface ALL = new Interface(-1,  ServerResource.interfaceAll.getText(), ServerResource.interfaceAll.getText());
    
    /**
     * Wireless interfaces return MIB-II interface type (ifType) = 71 (IEEE 802.11 Radio)
     */
    public static final int WIRELESS_TYPE = 71;
        

    String name;
    String alias;
    Long index;
    int type;  // ifType

    Speed speed;

    /**
     * Speed is wrapped in the inner Speed class so that tables can sort and render it as its own
     * column type.
     */
    public Interface(long index, String name, String alias, int ifType, long speed)  {
        this.index = new Long(index);
        this.name = name;
        this.alias = alias;
        this.type = ifType;
        this.speed = new Speed(speed);
    }

    public Interface(long index, String name, String alias)  {
    	// The short form sets ifType 1 and speed 0; a speed of 0 is shown as "-".
    	this(index, name, alias, 1, 0);
    }

    /**
     * Inner, non-static class, so each Speed belongs to the Interface that created it.
     */
    public class Speed implements Comparable<Speed> {
        Long value;


        public Speed(long value) {
            this.value = new Long(value);
        }

        public Long getValue() { return value; }

        @Override
        public int hashCode() {
            return value != null ? value.hashCode() : 0;
        }


        @Override
        public boolean equals(Object o) {
            if (o instanceof Speed) {
                 Speed pp = (Speed)o; 
                 // A value of 0 matches any speed, so a port with unknown speed equals every other
                 // Speed, while compareTo still orders by the raw value.
                 return (this.value.equals(pp.getValue()) || value.equals(0L) || pp.getValue().equals(0L));
             }
             return false;
        }

        public int compareTo(Speed o) {
            return this.value.compareTo(o.getValue());
        }
        
        public String toString() {
        	// Values are formatted with the default-locale NumberFormat and grouping, then given a
        	// K/M/G/T suffix for each power of a thousand.
        	if (value.longValue() == 0) return "-";

        	NumberFormat nf = NumberFormat.getInstance();
        	nf.setGroupingUsed(true);
        	StringBuffer sb = new StringBuffer(10);

        	double d = value.doubleValue();
        	if (d < 0) { sb.append("-"); d = Math.abs(d); }
        	int decs = 3;
        	// The number of fraction digits is chosen from the unscaled value: above 10000 none,
        	// above 100 one, above 1 two, otherwise three.
        	if (d > 10000) decs = 0; else if (d > 100) decs = 1; else if (d > 1) decs = 2;
        	nf.setMaximumFractionDigits(decs);
        	if (d < 1000) {
        		sb.append(nf.format(d));        		
        	} else if (d == 1000) {
        		sb.append(nf.format(1)).append("K");
        	} else {
        		//  decimal exponent of d
        		double l = Math.floor(Math.log(d+1)/Math.log(10));
        		//  round down to a multiple of 3
        		double step = Math.floor(l/3);
        		// For 2500: decs is 1, log10(2501) floors to 3, step is 1, mul is 1000, giving
        		// "2.5K"; for 100000000: decs is 0, the exponent is 8, step is 2, mul is 1e6,
        		// giving "100M".
        		double mul = Math.pow(10, step*3);
        		sb.append(nf.format(d/mul));
        		
        		int power = (int)(step*3);
        		String power_str = "e" + power;
        		// Powers above 12 keep the "e" form, for example "e15".
        		switch(power) {
        		case 3: power_str = "K"; break;
        		case 6: power_str = "M"; break;
        		case 9: power_str = "G"; break;
        		case 12: power_str = "T"; break;
        		}
        		if (step > 0) sb.append(power_str);
        	}
            return sb.toString();
        }
    }

    public Long getIndex()  { return index; }
    /**
     * A null name or alias falls back to the decimal index, so neither getter returns null.
     */
    public String getName()  { return name == null ? String.valueOf(index) : name; }
    public String getAlias() { return alias == null ? String.valueOf(index) : alias; }
    public Speed getSpeed() { return speed; }
    public int getType() { return type; }
    public boolean isWireless() { return WIRELESS_TYPE == type; }


    public void setSpeed(long s) { this.speed = new Speed(s); }
    public Long getSpeedValue() { return this.speed.getValue(); }

    /**
     * Return name for use in the UI (column headings in tables)
     */
    public String getDisplayName() {
    	// Outside the ifIndex policy and the sentinels, the index is appended in brackets unless
    	// the text already is the index; for example, name "eth0" at index 3 with the ifName
    	// policy gives "eth0(3)".
    	PortNamePolicy policy = Options.getInstance().getPortNamePolicy();
        if (policy == PortNamePolicy.ifIndex || index.equals(UNKNOWN.getIndex()) || index.equals(INTERNAL.getIndex()) || index.equals(ALL.getIndex())) {
            return this.toString();
        }

        final String name = this.toString();
        return name.equals(String.valueOf(index)) ? name : name + '(' + index + ')';
    }

    /**
     * default string value depends on user's option choice
     */
    public String toString() {
        final PortNamePolicy policy = Options.getInstance().getPortNamePolicy();
        switch(policy) {
            case ifIndex:
                // Under the ifIndex policy the sentinels show their name field rather than a
                // number, since their indexes are only markers.
                return index.equals(UNKNOWN.getIndex()) || index.equals(INTERNAL.getIndex()) || index.equals(ALL.getIndex()) ? name : String.valueOf(index);
            case ifName:
                return this.getName();
            case ifAlias:
                return this.getAlias();
            default:
                return String.valueOf(index);
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, using getName so that a null name hashes the
        // same as its index-string fallback.
        return (this.index != null ? this.index.hashCode() : 0) ^ this.getName().hashCode();
    }


    public boolean equals(Object o) {
        if (o instanceof Interface) {
            Interface pp = (Interface)o;
            return (index.equals(pp.index) && getName().equals(pp.getName()));
        }
        return false;
    }

    @Override
    public int compareTo(Interface o) {
        // Any interface with index -1 (ALL, and also NO_INTERFACE from the table model) is
        // compared by raw index, which puts it before non-negative indexes. UNKNOWN sorts after
        // everything, and INTERNAL sorts after every regular port but before UNKNOWN; regular
        // ports are ordered by the field the policy selects.
        if (index.equals(ALL.getIndex()) || o.getIndex().equals(ALL.getIndex())) {
            return this.getIndex().compareTo(o.getIndex());
        } else if (index.equals(UNKNOWN.getIndex())) {
            // unknown > internal always
            return o.index.equals(UNKNOWN.getIndex()) ? 0 : 1;
        } else if (o.index.equals(UNKNOWN.getIndex())) {
            return -1;
        } else if (index.equals(INTERNAL.getIndex())) {
            // internal > all other types of interface
            return o.index.equals(INTERNAL.getIndex()) ? 0 : 1;
        } else if (o.index.equals(INTERNAL.getIndex())) {
            return -1;
        } else {
            PortNamePolicy policy = Options.getInstance().getPortNamePolicy();
            switch(policy) {
                case ifIndex:
                    return this.getIndex().compareTo(o.getIndex());
                case ifName:
                    return this.getName().compareTo(o.getName());
                case ifAlias:
                    return this.getAlias().compareTo(o.getAlias());
                default:
                    return 0;
            }
        }
    }

    /**
     * Create an interface object, reusing the shared INTERNAL and UNKNOWN instances.
     */
    public static Interface createWithSpeed(long index, String name, String alias, int ifType, long speed) {
        // Reserved indexes return the shared INTERNAL or UNKNOWN instance, and the given name,
        // alias, type and speed are dropped; callers must not modify those shared objects through
        // setSpeed.
        if (index == INTERNAL_INDEX) return INTERNAL;
        if (index == UNKNOWN_INDEX_VALUE) return UNKNOWN;
        return new Interface(index, name, alias, ifType, speed);
    }

    public static Interface create(long index, String name, String alias) {
        if (index == INTERNAL_INDEX) return INTERNAL;
        if (index == UNKNOWN_INDEX_VALUE) return UNKNOWN;
        return new Interface(index, name, alias);
    }



}
