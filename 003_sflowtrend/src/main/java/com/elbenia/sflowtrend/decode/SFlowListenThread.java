package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.decode.address.AgentAddress;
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

/**Listens for sFlow UDP datagrams and dispatches them for decoding.
 * 
 * Each received datagram is decoded while enabled and the number of decoded
 * records is added to a running count.
 * 
 *
 */
class SFlowListenThread extends Thread {
    
	// receive buffer size
	private static final int BUFFER_SIZE = 8 * 1024;	
	
	private Set<AgentAddress> agents;
	private Map<AgentAddress, Long> lastSeen;
	private DatagramSocket socket = null;
	
	private static Logger log = Logger.getLogger("com.elbenia.sflowtrend.sflow");
    private static Logger errorLog = Logger.getLogger("com.elbenia.sflowtrend.sflowError");
	
	private CounterSink listener;
	/**
	 * Guarded by recordCountLock, since each assignment swaps the boxed object.
	 */
	private Integer recordCount = 0;
	private final Object recordCountLock = new Object();
	private boolean closing = false;
	private boolean enabled = false;
	
	public SFlowListenThread(CounterSink listener) {
		this("sFlowListen", listener);
	}
	
	public SFlowListenThread(String name, CounterSink listener) {
		super(name);
		this.agents = Collections.synchronizedSet(new HashSet<AgentAddress>());
		this.lastSeen = Collections.synchronizedMap(new HashMap<AgentAddress, Long>());
		this.listener = listener;
	}
	
	void bind(int port) throws SocketException {
		try {
			socket = new DatagramSocket(port);
			log.config("SFlowListenThread: started sFlow server on port " + port);
		} catch (IllegalArgumentException e) {
		    throw new SocketException(e.getLocalizedMessage());
		} 
	}
	
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	final boolean isEnabled() {return enabled; }
	
	/**Sets the record counter.
     * @param x -- integer 
     */
	void setRecordCount(int x) {
		synchronized(recordCountLock) {
        	recordCount = x;
        }
	}
	
	/**Add (or re-add) an agent ip address to the set. 
	 */
	void addAgent(AgentAddress agent) {
		agents.add(agent);
	}
	
	/**Removes an ip address from the current set of agent addresses.
     * @param agent the agent address
     */
	void removeAgent(AgentAddress agent) {
		agents.remove(agent);   
	}

	/** Removes any saved lastSeen information for the agent.
	 */
	void forgetLastSeen(AgentAddress agent) {
		lastSeen.remove(agent);
	}
	
	/** build a list of all the agents that have been
	 * active within the last 60s. Prune the list at the same
	 * time. But note that we don't notify of any exits.
	 */
	Set<AgentAddress> getRecentAgents() {
		Set<AgentAddress> current = new HashSet<AgentAddress>();
		// Agents not seen for 60 seconds are dropped from lastSeen here, not when they stop
		// sending.
		long earliest = System.currentTimeMillis() - 60000;
		// iterating a synchronized map requires holding its lock
		synchronized(lastSeen) {
			// prune here
			Iterator<Map.Entry<AgentAddress, Long>> iter = lastSeen.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<AgentAddress, Long> e = iter.next();
				if(e.getValue() < earliest) {
					iter.remove();
				}
				else {
					current.add(e.getKey());
				}
			}
		}
		return(current);
	}
	
	/** Makes a copy of the current set of agent addresses and 
     * returns it.
     */
	Set<AgentAddress> getAgents() {
		Set<AgentAddress> copy = new HashSet<AgentAddress>();
		synchronized(agents) {
			for(AgentAddress a : agents) {
				copy.add(a);
			}
		}
		return copy;
	}
	
	/**Gets the current count.
     * @return count.
     */
	int getRecordCount() {
		synchronized(recordCountLock) {
        	return recordCount;
        }
	}
	
	@Override
	public void run() {
		if(socket != null) {
			try {
				// One buffer is reused for every datagram; decoding finishes before the next
				// receive overwrites it.
				byte[] buf = new byte[BUFFER_SIZE];
				while(true) {
					try {
						/* blocks until datagram received */
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);

						// Datagrams are still read while disabled so the socket drains, but they
						// are discarded.
						if(enabled) {
							InetAddress addr = packet.getAddress();
							String remoteAddr = addr.getHostAddress();
							int remotePort = packet.getPort();
							if(log.isLoggable(Level.FINEST)) {
								log.finest("sFlow datagram received from: " + remoteAddr
										+ " port: " + remotePort);
							}
							processPacket(addr, packet);
						}
					}
					catch(OutOfMemoryError e) {
						listener.outOfMemory(e);
					}
				}
			} catch (IOException e) {
			    /* This is how we close the socket */
				if(!closing)
					log.severe("SFlowServer.run: socket I/O exception: "+ e);
			} finally {
				if(socket.isClosed() == false)
					socket.close();
			}
		}
	}

	void shutdown() {
		// Set before closing so run() treats the resulting exception as a normal stop.
		closing = true;
		if(socket != null) 
			socket.close();
	}

	/** Processes the payload of the packet.
	 * 
	 * Decodes the datagram and adds the number of decoded records
	 * to the record count.
	 */
	protected void processPacket(InetAddress from, DatagramPacket packet) {
		try {
			HeaderDecodeContext decodeContext = new HeaderDecodeContext(
					packet.getData(), packet.getLength(), 0);

			// decodes the datagram header for processing
			DatagramDecoder datagramDecoder = new DatagramDecoder(
					decodeContext);

			if (log.isLoggable(Level.FINEST)) {
				log.finest("sFlow datagram payload: " + decodeContext.toString());
			}
			
			int recordCount = datagramDecoder.decode(
						listener, agents, lastSeen);

			// have to do inside sync block because could be reading on another thread
			synchronized (this.recordCountLock) {
				this.recordCount = this.recordCount + recordCount;
				// On int overflow the count wraps back into the non-negative range instead of
				// going negative.
				if (this.recordCount < 0)
					this.recordCount = this.recordCount - Integer.MIN_VALUE;
			}
		} catch (DecodeException e) {
		    // The sender's address is attached when the decoder did not set an agent, so logged
		    // errors name a source.
		    if(e.getAgent() == null) {
		        // add agent here to make logging easier
		        e.setAgent(AgentAddress.of(from));
		    }
		    errorLog.fine(e.getLocalizedMessage());
		}
	}

}
