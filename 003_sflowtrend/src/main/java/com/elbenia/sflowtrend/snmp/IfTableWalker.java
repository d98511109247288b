/*
 * Builds an IfTable for one agent by walking two interface tables in turn. The first walk reads
 * the index, description, type and speed columns and creates one entry per indexed row, defaulting
 * name and alias to empty, speed to -1 and type to 1; any error here stops the walk with
 * snmpError. The second walk reads name, high speed and alias and fills only entries that the
 * first walk created, skipping failed rows. walk must run before getIfTable returns anything but
 * null.
 */
package com.elbenia.sflowtrend.snmp;

import com.elbenia.sflowtrend.snmp.IfTable.IfEntry;

import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public class IfTableWalker extends AbstractOIDGroupWalker {
    static final OID ifIndexOid = new OID("1.3.6.1.2.1.2.2.1.1");
    static final OID ifDescrOid = new OID("1.3.6.1.2.1.2.2.1.2");
    static final OID ifTypeOid = new OID("1.3.6.1.2.1.2.2.1.3");
    static final OID ifSpeedOid = new OID("1.3.6.1.2.1.2.2.1.5");
    static final OID ifNameOid = new OID("1.3.6.1.2.1.31.1.1.1.1");
    static final OID ifHighSpeedOid = new OID("1.3.6.1.2.1.31.1.1.1.15");
    static final OID ifAliasOid = new OID("1.3.6.1.2.1.31.1.1.1.18");
    /**
     * Mask used to read a signed 32-bit value as unsigned: for example, a toInt() of -1 becomes
     * 4294967295.
     */
    static final long MAX_UINT32 = 4294967295L;

    private IfTable ifTable = null;

    public IfTableWalker(Snmp snmp, Target target) {
        super(snmp, target);
    }

    public IfTable getIfTable()
    {
        return ifTable;
    }

    /**
     * Walks the interface tables and fills in a new IfTable.
     * @return snmpError if the ifTable walk failed, otherwise ifTableDone
     */
    public SnmpState walk() {

        OID[] ifIndexCols = new OID[] { ifIndexOid, ifDescrOid, ifTypeOid, ifSpeedOid };

        TableUtils tUtils = new TableUtils(snmp, new DefaultPDUFactory(PDU.GET));
        List<TableEvent> ifIndexList = tUtils.getTable(target, ifIndexCols, null, null);

        // A fresh table is made on every call, so after an early error return getIfTable holds
        // only the rows read before the failure.
        ifTable = new IfTable();

        for (TableEvent te : ifIndexList) {
            if (te.isError()) {
                handleRetrievalError(te);
                return SnmpState.snmpError;
            }

            VariableBinding[] vbArray = te.getColumns();
            // Column 0 is the index column, so a row without it cannot be keyed and is skipped.
            if (vbArray.length > 0 && vbArray[0] != null) {
                long ifIndexLong = MAX_UINT32 & vbArray[0].getVariable().toInt();
                ifTable.addEntry(ifIndexLong, "", "", -1, 1);
                IfEntry entry = ifTable.getEntry(ifIndexLong);

                for (int i = 1; i < vbArray.length; i++) {
                    if (vbArray[i] != null) {
                        OID intOid = vbArray[i].getOid();
                        Variable intVar = vbArray[i].getVariable();
                        if (intOid.startsWith(ifDescrOid)) {
                            // ifDescr is not used
                        }
                        else if (intOid.startsWith(ifTypeOid)) {
                            entry.setType(intVar.toInt());
                        }
                        else if (intOid.startsWith(ifSpeedOid)) {
                            long ifSpeed = MAX_UINT32 & intVar.toInt();
                            // A reported speed at the 32-bit maximum is stored as -1, marking it
                            // for replacement by the high-speed column in the second walk.
                            if (ifSpeed == MAX_UINT32)
                                entry.setSpeed(-1);
                            else
                                entry.setSpeed(ifSpeed);
                        }
                    }
                }
            }
        }

        OID[] ifNameCols = new OID[] { ifNameOid, ifHighSpeedOid, ifAliasOid };

        List<TableEvent> ifNameList = tUtils.getTable(target, ifNameCols, null, null);

        for (TableEvent te : ifNameList) {
            // Failures here only record the error status and move on, so missing name or alias
            // data does not fail the whole walk.
            if (te.isError()) {
                handleRetrievalError(te);
                continue;
            }

            VariableBinding[] vbArray = te.getColumns();
            for (int i = 0; i < vbArray.length; i++) {
                if (vbArray[i] != null) {
                    OID col = vbArray[i].getOid();
                    // The last sub-identifier of each column OID is the row's ifIndex, matching
                    // the keys from the first walk; rows the first walk did not create are
                    // ignored.
                    Long instance = col.lastUnsigned();
                    IfEntry entry = ifTable.getEntry(instance);

                    if (entry != null) {
                        Variable intVar = vbArray[i].getVariable();
                        if (col.startsWith(ifNameOid)) {
                            entry.setName(intVar.toString());
                        }
                        else if (col.startsWith(ifHighSpeedOid)) {
                            long ifHighSpeed = MAX_UINT32 & intVar.toInt();
                            // High speed is applied only where the first walk marked the speed as
                            // -1, and it is scaled by one million: a value of 10000 gives
                            // 10000000000.
                            if (entry.getSpeed() == -1)
                                entry.setSpeed((int) ifHighSpeed * 1000000L);
                        }
                        else if (col.startsWith(ifAliasOid)) {
                            entry.setAlias(intVar.toString());
                        }
                    }
                }
            }
        }

        return SnmpState.ifTableDone;
    }


    @Override
    public String toString() {
        return "IfTableWalker (" + System.identityHashCode(this) + "): " + target.getAddress();
    }
}
