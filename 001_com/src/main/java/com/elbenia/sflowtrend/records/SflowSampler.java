/*
 * Runs a UDP receive loop on its own thread and passes received datagrams to handlePacket while
 * the setFlag flag is on. handlePacket decodes each one with DatagramDecoder, giving it the
 * SampleListener, and adds the decoded record count to a counter that other threads read. The
 * sender set and last-seen map are given to the decoder and read from other threads through
 * getAgents and getActiveAgents. shutdown marks the sampler stopped and closes the socket, which
 * ends the blocked receive.
 */
package com.elbenia.sflowtrend.records;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.elbenia.sflowtrend.address.NetworkAddress;

/**
 * Receives sFlow datagrams on its own thread. setPort() must be called before start(); otherwise
 * run() returns at once.
 */
class SflowSampler extends Thread {
    /**
     * DatagramSocket.receive truncates datagrams longer than this, and the same buffer is reused
     * for every packet.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Synchronized wrappers; iterating them requires holding the wrapper's lock, as getActiveAgents
     * and getAgents do.
     */
    private Set<NetworkAddress> senders = 
            Collections.synchronizedSet(new HashSet<NetworkAddress>());

    /**
     * Maps each sender to a millisecond timestamp compared against System.currentTimeMillis;
     * getActiveAgents prunes entries older than one minute.
     */
    private Map<NetworkAddress, Long> lastSeen = 
            Collections.synchronizedMap(new HashMap<NetworkAddress, Long>());

    private DatagramSocket socket = null;
    private static Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.sflow");
    private static Logger ERROR_LOG = Logger.getLogger("com.elbenia.sflowtrend.sflowError");

    private  SampleListener handler;
    /**
     * Guarded by this object's lock: handlePacket writes it on the receiver thread, and getPort
     * and setPreviousPort read or replace it.
     */
    private  int sampleCount = 0;
    private  boolean stopped = false;
    private boolean debug = false;

    public SflowSampler(SampleListener handler) {
        this("sFlowListen", handler);
    }

    public SflowSampler(String name, SampleListener handler) {
        super(name);
        this.handler = handler;
    }

    /**
     * DatagramSocket rejects an out-of-range port with IllegalArgumentException, which is rethrown
     * as SocketException so callers handle a single type.
     */
    void setPort(int port) throws SocketException {
        try {
            socket = new DatagramSocket(port);
            LOG.config("SFlowListenThread: started sFlow server on port " + port);
        } catch (IllegalArgumentException iex) {
            throw new SocketException(iex.getLocalizedMessage());
        }
    }

    public void setFlag(boolean debug) {
        this.debug = debug;
    }

    final boolean isRunning() {
        return(debug);
    }

    synchronized void setPreviousPort(int samples) {
        this.sampleCount = samples;
    }

    void addAgent(NetworkAddress ipaddr) {
        senders.add(ipaddr);
    }

    void removeAgent(NetworkAddress ipaddr) {
        senders.remove(ipaddr);
    }

    void dropAgent(NetworkAddress ipaddr) {
        lastSeen.remove(ipaddr);
    }

    Set<NetworkAddress> getActiveAgents() {
        Set<NetworkAddress> recent = new HashSet<NetworkAddress>();

        // Timeout is 1 minute
        long timeout = System.currentTimeMillis() - 1000 * 60;

        // Iteration and removal run under the map's own lock, which the synchronized wrapper also
        // uses. With the clock at 120000 ms the cut-off is 60000, so an entry stamped 59999 is
        // removed and one stamped 60000 is kept.
        synchronized (lastSeen) {
            for (Iterator<Map.Entry<NetworkAddress, Long>> i = lastSeen.entrySet().iterator(); i.hasNext();) {
                Map.Entry<NetworkAddress, Long> entry = i.next();
                if (entry.getValue() < timeout) {
                    // Timed out
                    i.remove();
                } else {
                    // Not timed out
                    recent.add(entry.getKey());
                }
            }
        }

        return recent;
    }

    Set<NetworkAddress> getAgents() {
        Set<NetworkAddress> current = new HashSet<NetworkAddress>();
        // Copied under the lock so callers can iterate the result without synchronizing.
        synchronized (senders) {
            for (NetworkAddress ipaddr : senders) {
                current.add(ipaddr);
            }
        }
        return current;
    }

    synchronized int getPort() {
        return sampleCount;
    }

    @Override
    public void run() {
        if (socket != null) {
            try {
                byte[] buffer = new byte[BUFFER_SIZE];

                // The outer loop resumes receiving after an OutOfMemoryError is reported; an
                // IOException leaves both loops and ends the thread.
                for (;;) {
                    try {
                        for (;;) {
                            // A fresh packet restores the full buffer length each time, since
                            // receive shrinks the length to the size of the last datagram.
                            DatagramPacket datagram = new DatagramPacket(buffer,
                                    buffer.length);

                            socket.receive(datagram);

                            if (debug) {
                                InetAddress addr = datagram.getAddress();
                                String from = addr.getHostAddress();
                                int fromPort = datagram.getPort();
                                if (LOG.isLoggable(Level.FINEST)) {
                                    LOG.finest("sFlow datagram received from: " + from
                                            + " port: " + fromPort);
                                }

                                handlePacket(addr, datagram);
                            }
                        }
                    } catch (OutOfMemoryError merr) {
                        // Report and keep listening
                        handler.onOutOfMemory(merr);
                    }
                }
            } catch (IOException ioex) {
                // shutdown sets stopped before closing the socket, so the exception raised by
                // that close is not logged as an error.
                if (!stopped) {
                    // error on listen socket
                    LOG.severe("SFlowServer.run: socket I/O exception: " + ioex);
                }
            } finally {
                // Releases the socket however the loop ends.
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
        }
    }

    void shutdown() {
        // Set before closing, so the exception that the close raises in run is not logged as an
        // error.
        this.stopped = true;

        if (socket != null) {
            // Close socket, and wake up
            // any thread waiting on the
            // other side of this call.

            socket.close();
        }
    }

    protected void handlePacket(InetAddress addr, DatagramPacket datagram) {
        try {
            SFlowDataReader payload = new SFlowDataReader(datagram.getData(),
                    datagram.getLength(), 0);
            DatagramDecoder decoder = new DatagramDecoder(payload);
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest("sFlow datagram payload: " + payload.toString());
            }

            int recordCount = decoder.decode(handler, senders, lastSeen);

            // Note: sampleCount is read from another thread
            synchronized (this) {
                sampleCount += recordCount;

                // Prevent overflow
                if (sampleCount < 0) {
                    // Wraps a negative total back to a non-negative one: MAX_VALUE + 5 overflows
                    // to MIN_VALUE + 4, and subtracting MIN_VALUE leaves 4.
                    sampleCount = sampleCount - Integer.MIN_VALUE;
                }
            }
        } catch (SFlowDecodeException dex) {
            // Add offending address as the context if this is not already set
            if (dex.getFlowContext() == null) {
                // The packet is dropped; the exception is tagged with the sender when it has no
                // context yet, then logged at FINE on the error logger.
                dex.setFlowContext(NetworkAddress.of(addr));
            }

            ERROR_LOG.fine(dex.getLocalizedMessage());
        }
    }
}
