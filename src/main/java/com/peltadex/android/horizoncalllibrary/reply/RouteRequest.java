/*
 * Sends a routing request to a node over TCP and reads a stream of node responses on a background
 * thread until a final response, a shown error, a null reply or the deadline. A reroute response
 * makes the main run start this same object on new threads, one per listed node; each takes a host
 * pair from serverQueue and, after its own final response, waits on rerouteDoneQueue until the
 * main run releases it. Reserved responses raise pendingCount and, by requestType, start a
 * RouteWorker, report a routed message or feed surfQueue. Workers share responseQueue, busyQueue
 * and portQueue with this request. The cancel, abort and reserve methods post one signal to
 * responseQueue, and scheduleTimeout later polls each second to end an idle call.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.ChargeMode;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.dialog.ErrorMessages;
import com.peltadex.android.horizoncalllibrary.feature.RoutingInfo;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.RoutePacket;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;
import com.peltadex.android.horizoncalllibrary.tasks.Rejoiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RouteRequest extends NodeRequest implements Runnable {

	/**
	 * Set by closeWhenDone(); when true, handling a final response ends with cancelAll().
	 */
	private boolean closeWhenDone = false;
	protected final boolean encrypted;
	protected final boolean compressed;

	/**
	 * Deadline in epoch milliseconds for the read loop and the timer task, written by every run
	 * thread.
	 */
	private volatile long timeoutTime;
	/**
	 * Text shown when a call fails: the route-timeout message until a reserved response switches
	 * it to the ring-timeout message, or ReserveBusy text set by the timer.
	 */
	private volatile String statusCode;

	/**
	 * Read-loop condition; in the code shown it is cleared only after an exception.
	 */
	private volatile boolean running2;

	/**
	 * Count of ReservedLine/ReservedPhone responses across all run threads; while above zero, a
	 * final response posts no failure and scheduleTimeout may start its timer.
	 */
	private final AtomicInteger pendingCount;

	/**
	 * Number of reroute threads started; run() treats any value above zero as meaning it is a
	 * reroute thread, and the main run's finally puts this many release tokens.
	 */
	private final AtomicInteger rerouteCount;

	/**
	 * Shared with every RouteWorker and exposed by getControlQueue; the signal methods post at
	 * most one UdpDetails value each call.
	 */
	private final BlockingQueue<UdpDetails> responseQueue;
	/**
	 * Receives a Busy code for each ReserveBusy response and is handed to each worker; allBusy()
	 * drains it.
	 */
	private final BlockingQueue<Byte> busyQueue;
	/**
	 * Holds "primary,failover" host pairs, one offered per reroute node before its thread starts.
	 */
	private final BlockingQueue<String> serverQueue;
	/**
	 * Release tokens that reroute threads block on after their final response.
	 */
	private final BlockingQueue<String> rerouteDoneQueue;
	
	/**
	 * For Surf requests, receives each reserved reply and then NodeResponses.FINAL.
	 */
	private final BlockingQueue<NodeResponse> surfQueue;

	/**
	 * Iteration in allIdle and allAcknowledged locks the list itself, as a synchronized list
	 * requires for iteration.
	 */
	private final List<RouteWorker> workers;

	/**
	 * Set by any of the four signal methods; once set, reroute and ReserveBusy responses are no
	 * longer acted on.
	 */
	private volatile boolean stopping;

	private final ErrorMessages routeStats;

	/**
	 * Keeps scheduleTimeout from starting more than one timer for this request.
	 */
	private boolean started;

	private final BlockingQueue<Integer> portQueue;

	/**
	 * Sent in the packet beside the per-call flag passed to buildRequest.
	 */
	private final boolean allowFailover;

	private String userData;

	/**
	 * When empty, chargeCall skips charging and only requests a screen update.
	 */
	private final String routeTag;

	private final RequestType requestType;

	/**
	 * Static, so the signal methods of all route requests run one at a time.
	 */
	private static final Object syncLock = new Object();

	private static final String logTag = RouteRequest.class.getName();

	/**
	 * Static lock returned by getLock, shared by every RouteRequest.
	 */
	private static final Object cacheLock = new Object();

	public RouteRequest(long requestId, boolean encrypted, BlockingQueue<Integer> portQueue, boolean allowFailover, String callTag,
			RequestType type, boolean compressed) {
		super(requestId, MessageType.Route, MessageType.Unknown.getCode());
		this.encrypted = encrypted;
		this.compressed = compressed;

		running2 = true;

		pendingCount = new AtomicInteger(0);

		rerouteCount = new AtomicInteger(0);

		responseQueue = new LinkedBlockingQueue<UdpDetails>();
		busyQueue = new LinkedBlockingQueue<Byte>();
		serverQueue = new LinkedBlockingQueue<String>();
		rerouteDoneQueue = new LinkedBlockingQueue<String>();
		surfQueue = new LinkedBlockingQueue<NodeResponse>();

		workers = Collections.synchronizedList(new ArrayList<RouteWorker>());

		stopping = false;

		routeStats = new ErrorMessages();

		started = false;

		this.portQueue = portQueue;

		this.allowFailover = allowFailover;

		this.routeTag = callTag;

		this.requestType = type;

		this.userData = "";
		
		// Resets the shared formatter before any response of this request stores its result code.
		AppState.NumberFormatter.reset();
	}

	public void setUserData(String Text) {
		this.userData = Text;
	}


	@Override
	public Object getLock() {
		return cacheLock;
	}

	public int getPendingCount() {
		return pendingCount.get();
	}

	public BlockingQueue<NodeResponse> getSurfQueue() {
		return surfQueue;
	}

	public BlockingQueue<UdpDetails> getControlQueue() {
		return responseQueue;
	}

	/**
	 * Adds the worker to the list before it is executed, so the cancel methods and the idle and
	 * acknowledged checks see it.
	 */
	private Runnable createWorker(NodeResponse reply) {
		RouteWorker worker = new RouteWorker(reply, this.responseQueue, this.busyQueue, this.portQueue);
		workers.add(worker);
		return worker;
	}

	public void closeWhenDone() {
		closeWhenDone = true;
	}

	/**
	 * Only idle workers are marked acknowledged; one CANCELLED is posted if at least one idle
	 * worker exists. Example: three workers with one busy gives two acknowledged and one CANCELLED
	 * queued.
	 */
	public void cancelActive() {
		synchronized (syncLock) {
			stopping = true;
			boolean first = false;
			for (RouteWorker worker : workers) {
				if (!worker.isBusy()) {
					first = offerSignal(first, worker, UdpDetails.CANCELLED);
				}
			}
		}
	}

	/**
	 * Like cancelActive but covers every worker whatever its busy state.
	 */
	public void cancelAll() {
		synchronized (syncLock) {
			stopping = true;
			boolean first = false;
			for (RouteWorker worker : workers) {
				first = offerSignal(first, worker, UdpDetails.CANCELLED);
			}
		}
	}

	@Override
	protected ReplyStatus processReply(SocketConnection socket,
			Message2 response) {
		return ReplyStatus.OK;
	}

	/**
	 * runRoute passes its rerouted flag as the allowFailover argument here.
	 */
	@Override
	protected Message2 buildRequest(byte[] readBytes, long requestId,
			boolean allowFailover) {
		return new RoutePacket(readBytes, requestId, encrypted, allowFailover, this.allowFailover, this.routeTag, this.userData, this.compressed, this.requestType);
	}

	@Override
	protected Transport getProtocol() {
		return Transport.Tcp;
	}

	@Override
	protected void onResponseText(String responseText) {
		
		
	}

	/**
	 * Same as cancelAll but posts ABORTED.
	 */
	public void abortAllThreads() {
		synchronized (syncLock) {
			stopping = true;
			boolean first = false;
			for (RouteWorker worker : workers) {
				first = offerSignal(first, worker, UdpDetails.ABORTED);
			}
		}
	}

	/**
	 * Same as cancelAll but posts RESERVED.
	 */
	public void signalReserved() {
		synchronized (syncLock) {
			stopping = true;
			boolean first = false;
			for (RouteWorker worker : workers) {
				first = offerSignal(first, worker, UdpDetails.RESERVED);
			}
		}
	}

	/**
	 * Marks the worker acknowledged on every call but offers the signal only while first is false,
	 * so callers threading the result through a loop post exactly one signal; with no workers
	 * nothing is posted.
	 */
	private boolean offerSignal(boolean first, RouteWorker worker, UdpDetails empty) {
		worker.setAcknowledged(true);
		if (!first) {
			this.responseQueue.offer(empty);
			first = true;
		}
		return first;
	}

	/**
	 * True only if the queue held at least one entry and every polled entry equals the Busy code;
	 * it drains the queue, so a repeat call returns false until new entries arrive. Example:
	 * [Busy, Busy] gives true, [Busy, other] gives false and an empty queue gives false.
	 */
	private boolean allBusy() {
		boolean result =  !busyQueue.isEmpty(); 
		while(!busyQueue.isEmpty()){
			if(busyQueue.poll() != ReplyStatus.Busy.getCode()) result = false;
		}
		return result;
	}

	@Override
	protected void chargeCall(SocketConnection socket) {
		if (socket != null) {
			if (!this.routeTag.equals("")) {
				float charge = AppState.AppSettings.charge(socket, Transport.Tcp, ChargeMode.RealTime);
			    Session.logDebug(this.getLogTag(), "Routing: Charge = " + (int)(charge*100) + " (" + charge + ")");
			    
			    float balance = AppState.AppSettings.currentBalance();
		    	Session.logDebug(this.getLogTag(), "Routing: Reserve Request Complete.  Current Balance: " + balance);
			}
			SettingsFragment.requestScreenUpdate();
		}
	}

	/**
	 * Returns true when there are no workers.
	 */
	private boolean allIdle() {
		synchronized (workers) {
			for (RouteWorker worker : workers) {
				if (worker.isBusy()) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean anyBusy() {
		return !allIdle();
	}

	@Override
	public ReplyStatus send() {
		ReplyStatus returnStatus = this.checkConnection();
		if (returnStatus == ReplyStatus.OK) {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(this);
			executor.shutdown();
			returnStatus = ReplyStatus.OK;
		}
		return returnStatus;
	}

	@Override
	public void run() {
		boolean rerouted = (this.rerouteCount.get() > 0);
		String serverIp = "";
		String serverIpFailover = "";
		if (rerouted) {
			try {
				String failoverServer = serverQueue.take();
				String[] serverArr = failoverServer.split(",");
				serverIp = serverArr[0];
				if (serverArr.length > 1) {
					serverIpFailover = serverArr[1];
				}
				else {
					serverIpFailover = serverArr[0];
				}
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		else {
			long tempNode = Settings2.getLong(SettingKey.NodeID);
			serverIp = NodeAddresses.getNodeHost(tempNode);
			serverIpFailover = NodeAddresses.getFailoverNodeHost(tempNode);
		}
		Session.logDebug(logTag, "Routing: Starting multi-ring thread."
				+ "  rerouted: " + rerouted 
				+ ", serverIp: " + serverIp 
				+ ", serverIpFailover: " + serverIpFailover);
		runRoute(rerouted, serverIp, serverIpFailover);
	}

	
	private void runRoute(boolean rerouted, String serverIp, String serverIpFailover) {
		SocketConnection requestSocket = null;
		SocketConnection closingSocket = null;

		try{
			String responseText = "";
			int destinationPort = Settings2.getInt(SettingKey.BasePort);
			// falls back to port 3010 when no base port is configured
			if(Settings2.getBoolean(SettingKey.AllowFailover))
				requestSocket = new SocketConnection(serverIp, serverIpFailover, destinationPort == 0 ? 3010 : destinationPort, SocketConnection.DEFAULT_TIMEOUT + 3000);
			else
				requestSocket = new SocketConnection(serverIp, destinationPort == 0 ? 3010 : destinationPort, SocketConnection.DEFAULT_TIMEOUT + 3000);

			// closingSocket tracks the socket the finally block must close; it is nulled whenever
			// the socket is closed or handed to RegistrationTask so it is not closed twice.
			closingSocket = requestSocket;

			requestSocket.write(buildRequest(AdminNodeRequest.readBytes(requestSocket), this.requestId, rerouted).toBytes());

			NodeResponse reply = AdminNodeRequest.readResponse(requestSocket);

			if (reply.getStatus() == ReplyStatus.ReservedPhone && requestType != RequestType.Message) {
				CallActivity.pauseCall();
			}

			AppState.NumberFormatter.setResult(reply.getResultCode());

			long requestTime = System.currentTimeMillis();
			// The main run always sets the deadline to now plus the default timeout, while a
			// reroute thread only moves it later, never earlier.
			if (!rerouted || timeoutTime < requestTime + SocketConnection.DEFAULT_TIMEOUT) {
				timeoutTime = requestTime + SocketConnection.DEFAULT_TIMEOUT;
				this.statusCode = Strings.routeTimeoutMessage;
			}

			// Each pass handles one reply and then reads the next, unless a branch breaks out
			// first.
			while (running2) { // start loop for gathering reply read reply
				long currentTime = System.currentTimeMillis();
				if (reply == null || currentTime > timeoutTime) {
					break;
				}
				else if (reply != null) {
					if (reply.isFinalResponse()) {
						Session.logDebug(logTag, "Routing: FINAL response received: " + reply.getStatus() + (rerouted ? "(reroute thread)" : "") );
						handleResponseLines(reply.getMessages() == null ? 0 : reply.getMessages().size(), reply.getMessages());
						chargeCall(requestSocket);
						// A reroute thread closes its own socket, then waits for a token the main
						// run puts here or in its finally block.
						if (rerouted) {
							Session.logDebug(logTag, "Routing: FINAL response received: Closing request socket (not replacing as it is a reroute)");
							requestSocket.close();
							closingSocket = null;
							requestSocket = null;
							this.rerouteDoneQueue.take();
							Session.logDebug(logTag, "Routing: FINAL response received: Reroute thread received signal to finish");
						}
						else {
							// KeepOpen hands the open socket to RegistrationTask; nulling both
							// references keeps the loop exit and finally from closing it.
							if (reply.getStatus() == ReplyStatus.KeepOpen) {
								Session.logDebug(logTag, "Routing: FINAL response received: Swapping socket. Status: " + reply.getStatus());
								RegistrationTask.useSocket(requestSocket);
								requestSocket = null;
								closingSocket = null;
							}
							else {
								Session.logDebug(logTag, "Routing: FINAL response received: NOT Swapping socket. Status: " + reply.getStatus());
								requestSocket.close();
								requestSocket = null;
								closingSocket = null;
							}
							this.rerouteDoneQueue.put("");
							Session.logDebug(logTag, "Routing: FINAL response received: Reroute thread signaled to finish from main thread");
						}

						// Failure is posted only when nothing was reserved and either no reroutes
						// exist or this is a reroute thread. Example: pendingCount 0 and
						// rerouteCount 2 skip it on the main run but post it on a reroute thread.
						if (pendingCount.get() <= 0 && (rerouteCount.get() <= 0 || (rerouteCount.get() > 0 && rerouted))) {
							responseText = "";
							if (reply != null && reply.getMessages() != null && reply.getMessages().size() > 0) {
								responseText = reply.getMessages().get(0);
							}
							Session.logDebug(logTag, "Routing: response received: " + reply.getStatus() + (rerouted ? "(reroute thread)" : "") + ". Posting error message.");

							String errorText = this.routeStats.getErrorMessage(this.allBusy() ? ReplyStatus.ReserveBusy : ReplyStatus.NotAvailable, responseText);
							
							Rejoiner.stopTones();
							if (this.requestType == RequestType.Call) {
								// The response text's leading status code picks the credit
								// messages over the generic error.
								if (responseText.startsWith(String.valueOf(ReplyStatus.InsufficientCreditExpired.getCode()))) {
									CallActivity.showCallFailed(Strings.creditExpiredMessage, true);
								}
								else if (responseText.startsWith(String.valueOf(ReplyStatus.NoCredit.getCode()))) {
									CallActivity.showCallFailed(Strings.noCreditMessage, true);
								}
								else {
									CallActivity.showCallFailed(errorText, true);
								}
							}
							cancelActive();
						}
						if (this.requestType == RequestType.Surf) {
							surfQueue.offer(NodeResponses.FINAL);
						}
						if (closeWhenDone) {
							cancelAll();
						}
						break;
					}
					else if (!stopping && !rerouted && reply.getStatus() == ReplyStatus.Rereoute) {
						 
						// Only the main run reroutes; message index 1 holds comma-separated node
						// ids.
						Session.logDebug(logTag, "Routing: response received: " + reply.getStatus() + (rerouted ? "(reroute thread)" : ""));
						String nodeList = "";
						if (reply != null && reply.getMessages() != null){
							nodeList = reply.getMessages().get(1);
						} 
						if (nodeList != null && !nodeList.equals("")) {
							String[] nodes = nodeList.split(",");
							for (int i = 0; i < nodes.length; i++) {
								// The count is raised and the host pair queued before the thread
								// starts, so the new run sees itself as a reroute and its take()
								// finds an entry.
								this.rerouteCount.incrementAndGet();
								long tempNode = Long.parseLong(nodes[i]);
								String tempServerIp = NodeAddresses.getNodeHost(tempNode);
								String tempServerIpFailover = NodeAddresses.getFailoverNodeHost(tempNode);
								serverQueue.offer(tempServerIp + "," + tempServerIpFailover);
								ExecutorService executor = Executors.newSingleThreadExecutor();
								executor.execute(this);
								executor.shutdown();
							}
						}
					}
					else if (!stopping && reply.getStatus() == ReplyStatus.ReserveBusy) {
						Session.logDebug(logTag, "Routing: response received: " + reply.getStatus() + (rerouted ? "(reroute thread)" : ""));
						// Recorded so allBusy() can later choose the ReserveBusy message.
						busyQueue.offer(ReplyStatus.Busy.getCode());
					}
					else if (reply.getStatus() == ReplyStatus.ReservedLine || reply.getStatus() == ReplyStatus.ReservedPhone) {
						// Ringing timeout is in seconds; the long multiplier avoids int overflow,
						// so 30 gives a deadline 30000 ms from now.
						timeoutTime = System.currentTimeMillis() + Settings2.getInt(SettingKey.RingingTimeout) * 1000L;
						this.statusCode = Strings.ringTimeoutMessage;
						Session.logDebug(logTag, "Routing: response received: " + reply.getStatus() + (rerouted ? "(reroute thread)" : ""));
						pendingCount.incrementAndGet();
						if (this.requestType == RequestType.Call) {
							ExecutorService executor = Executors.newSingleThreadExecutor();
							executor.execute(createWorker(reply));
							executor.shutdown();
						}
						else if (this.requestType == RequestType.Message) {
							// The TCP port is narrowed to short for RoutingInfo.
							RoutingInfo routing = new RoutingInfo(reply.getNumberToReserve(), reply.getCalleeTerminal(), reply.getConversationId(), (short)reply.getTcpPort());
							Session.logDebug(String.valueOf(reply.getNumberToReserve()), routing.toString());
							Session.messageRouted(requestId, reply.getNumberToReserve());
						}
						else if (this.requestType == RequestType.Surf) {
							surfQueue.offer(reply);
						}
					}
					else if (reply.getStatus().isShowError()) {
						Session.logDebug(logTag, "Routing: response received: " + reply.getStatus() + (rerouted ? "(reroute thread)" : ""));
						// Reroute threads stop silently on errors; only the main run shows the
						// failure.
						if (rerouted) {
							break;
						}
						responseText = "";
						if (reply != null && reply.getMessages().size() > 0){
							responseText = reply.getMessages().get(0);
						}
						String errorText = this.routeStats.getErrorMessage(reply.getStatus(), responseText);
						Rejoiner.stopTones();
						if (this.requestType == RequestType.Call) {
							CallActivity.showCallFailed(errorText, true);
						}
						cancelActive();
						break;
					}
					// A null reply ends the loop on the next pass.
					NodeResponse nextReply = AdminNodeRequest.readResponse(requestSocket);
					Session.logDebug(logTag, "Routing: next response consumed from socket: " + (nextReply == null ? null : nextReply.getStatus()) + (rerouted ? "(reroute thread)" : ""));
					reply = nextReply;
				}
			} // end loop for reading reply
			if (requestSocket != null) {
				requestSocket.close();
				requestSocket = null;
				closingSocket = null;
			}
			// Starts the call timer only if something was reserved.
			scheduleTimeout(requestTime);
		}
		catch (Exception ex) {
			// Any failure cancels all workers and shows statusCode, which holds the route- or
			// ring-timeout text at that point.
			cancelAll();
			
			if (this.requestType == RequestType.Call) {
				CallActivity.showCallFailed(statusCode, true);
			}

			Rejoiner.stopTones();
			Session.logException(this.getLogTag(), "NodeRequest Send() Exception:", ex);
			running2 = false;
		}
		finally {
			// Charges and closes any socket still owned here after an exception or early exit.
			if (closingSocket != null) {
				chargeCall(requestSocket);
				closingSocket.close();
			}
			// Only the main run puts here, one value per reroute thread, so every reroute thread
			// waiting in take() is released.
			if (!rerouted) {
				try {
					for (int i = 0; i < this.rerouteCount.get(); i++) {
						this.rerouteDoneQueue.put("");
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Runs at most once per request and only with pendingCount above zero; the task checks each
	 * second after a one-second delay.
	 */
	private void scheduleTimeout(final long requestTime) {
		if (this.pendingCount.get() > 0 && !this.started) {
			this.started = true;

			final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			
			final RouteRequest self = this;
			Runnable task = new Runnable() {
				private final RouteRequest route;
				private final ScheduledExecutorService executor;
				{ this.route = self;
				  this.executor = scheduler;                                       
				}		                                                                                 
				public void run() {	
					
					long currentTime = System.currentTimeMillis();
					
					// Acts on calls once every worker is idle and either the deadline has passed
					// or all are acknowledged; it then sends RESERVED if busy entries or
					// reservations exist, else ABORTED.
					if ((requestType == RequestType.Call) &&
							((currentTime > timeoutTime && allIdle()) ||
							(allIdle() && allAcknowledged()))) {
					
						if (allBusy()) {		
							route.signalReserved();
							statusCode = ReplyStatus.ReserveBusy.getErrorText(AppContext.getContext());
						}
						else {	
							if (pendingCount.get() > 0) {
								route.signalReserved();
							}
							else {
								route.abortAllThreads();
							}
						}	
						
						CallActivity.showNumberIfIdle(statusCode, true);						

						Rejoiner.stopTones();
						Session.logDebug(getLogTag(), "After final response: current time: " + currentTime + ", timeOutTime: " + timeoutTime + ", originally set at: " + requestTime + ", timer ran for: "+ (currentTime - requestTime));
						this.executor.shutdownNow();
					}
					else if (requestType != RequestType.Call || anyBusy()) {
						this.executor.shutdownNow();
					}
				}};                                                          
			scheduler.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Returns true when there are no workers.
	 */
	private boolean allAcknowledged() {
		synchronized (workers) {
			for (RouteWorker worker : workers) {
				if (!worker.isAcknowledged()) {
					return false;
				}
			}
		}
		return true;
	}

}
