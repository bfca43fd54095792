/*
 * Accepts connections on one listening socket, has each one parsed into a FlashSocket, and routes
 * it by request type to one of four blocking queues, each drained by FlashRequest worker threads.
 * tryToListen must bind the socket before run is started, and startWorkers must run before
 * abortGets or closeRequests can reach the workers. Workers report each request through
 * requestBegin and requestEnd, which keep a shared working count that drives a one-shot idle
 * callback. close wakes every worker with a Kill marker and closes the listening socket, which
 * ends the accept loop.
 */
package alroria.server;

import alroria.Main;
import alroria.system.MySystem;
import alroria.util.Callbackable;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class FlashServer implements Runnable {

    // Request queues
    private BlockingQueue<FlashSocket> requestQueue;
    /**
     * Reads, saves and authentication each have their own queue and worker thread, so a slow save
     * never delays a read; every other request type shares requestQueue.
     */
    private BlockingQueue<FlashSocket> getQueue;
    private BlockingQueue<FlashSocket> saveQueue;
    private BlockingQueue<FlashSocket> authQueue;
    private ServerSocket serverSocket;
    private int port;
    /**
     * Sets both the size of the worker array and the number of threads that take from
     * requestQueue.
     */
    private final int MAX_WORKER = 1;

    // SSL Attributes
    private boolean ssl = false;
    private FlashRequest[] worker = new FlashRequest[MAX_WORKER];
    private FlashRequest getWorker;
    private FlashRequest saveWorker;
    private FlashRequest authWorker;
    /**
     * Number of requests being processed right now; it only changes inside the synchronized
     * requestBegin and requestEnd.
     */
    private int workingCount = 0;

    /**
     * Tried in this order by tryToListen; the first port that binds is kept.
     */
    public static final int[] tryPorts = {8081, 8082, 8083, 8084, 8085, 8086, 8087, 8088, 8089};

    /**
     * Holds at most one pending callback; the requestEnd that brings workingCount to zero calls it
     * and then clears it.
     */
    private Callbackable idleNotifier;
    
    public FlashServer(boolean ssl) {
        // if ssl = true are start in secure mode
        this.ssl = ssl;

        requestQueue = new LinkedBlockingQueue<FlashSocket>();
        getQueue = new LinkedBlockingQueue<FlashSocket>();
        saveQueue = new LinkedBlockingQueue<FlashSocket>();
        authQueue = new LinkedBlockingQueue<FlashSocket>();
    }

    /**
     * Each FlashRequest receives this server, so it can report to requestBegin and requestEnd, and
     * receives the queue it takes from.
     */
    public void startWorkers() {
        getWorker = new FlashRequest(this, getQueue, "Get Worker");
        getWorker.start();

        saveWorker = new FlashRequest(this, saveQueue, "Save Worker");
        saveWorker.start();

        // workers for all other requests
        for (int i = 0; i < MAX_WORKER; i++) {
            worker[i] = new FlashRequest(this, requestQueue, "Flash Worker #" + i);
            worker[i].start();
        }

        authWorker = new FlashRequest(this, authQueue, "Authentication Worker");
        authWorker.start();
    }

    @Override
    public void run() {
        while (true) {
            FlashSocket clientSocket = null;
            // accept every request in the browser
            try {
                if (serverSocket.isClosed()) {
                    return;
                }
                // Blocks until a client connects; when close shuts serverSocket this throws, the
                // IOException is caught below, and the next pass sees isClosed and returns.
                Socket socket = serverSocket.accept();
                // While the program is exiting, new connections are closed at once without being
                // read.
                if (Main.exitIssued()) {
                    socket.close();
                    continue;
                }

                // The FlashSocket constructor reads and parses the request before it returns, so
                // parsing runs on this thread and the next accept waits for it. A request that
                // cannot be parsed stays Unknown and lands in requestQueue.
                clientSocket = new FlashSocket(socket);
                // forward to a parallel processing queue
                switch (clientSocket.getRequestType()) {
                    case GetBookData:
                    case GetState:
                    case GetStudentsScore:
                    case GetAlerts:
                        getQueue.put(clientSocket);
                        break;
                    case SaveState:
                        saveQueue.put(clientSocket);
                        break;
                    case AuthenticateSession:
                        // An authentication request is queued only when none is waiting; one that
                        // arrives meanwhile is closed unanswered, so at most one waits behind the
                        // one being processed.
                        if (authQueue.isEmpty()) {
                            authQueue.put(clientSocket);
                        } else {
                            clientSocket.close();
                        }
                        break;
                    default:
                        requestQueue.put(clientSocket);
                }
            } catch (IOException ex) {
                System.out.println("Server Socker IO Exception: " + ex.getMessage());
                System.out.println("net exit.");
            } catch (InterruptedException ex) {
                System.out.println("Socket interrupt");
            }
        }
    }

    // Try the listed ports in order until one can be bound
    public void tryToListen() {
        // port is overwritten on every attempt, so after the loop it holds the bound port, or -1
        // if all nine ports failed; callers read it through getPort.
        boolean found = false;
        for (int i = 0; i < tryPorts.length; i++) {
            port = tryPorts[i];
            try {
                if (ssl) {//ssl
                    ServerSocketFactory ssf = SSLServerSocketFactory.getDefault();
                    serverSocket = ssf.createServerSocket(port);
                } else {
                    serverSocket = new ServerSocket(port);
                }
                System.out.println("Proxy init on: " + port + ".");
                found = true;
                break;
            } catch (IOException e) {
                MySystem.out.println("Couldn't listen on: " + port + ": " + e.getMessage() + " , trying next port...");
            }
        }
        if (!found) {
            port = -1;
            return;
        }

    }

    public int getPort() {
        return port;
    }

    /**
     * Closes the reads still queued and then stops the one the get worker is running; getWorker is
     * null until startWorkers has run.
     */
    public void abortGets() {
        closeQueued(getQueue);
        getWorker.abortGet();
    }

    // Empties the queue, closing each request in it
    private void closeQueued(BlockingQueue<FlashSocket> queue) {
        FlashSocket queued;
        // poll never blocks, so the loop ends as soon as the queue is empty; a failed close is
        // ignored so the rest still get closed.
        while ((queued = queue.poll()) != null) {
            try {
                queued.close();
            } catch (IOException e) {
            }
        }
    }

    public synchronized void requestBegin(FlashRequest fr) {
        // Exit and Kill are control markers and are never counted; requestEnd skips them the same
        // way, so the count stays balanced.
        if (fr.getRequestType() == RequestType.Exit || fr.getRequestType() == RequestType.Kill) {
            return;
        }
        this.workingCount++;
    }

    public synchronized void requestEnd(FlashRequest fr) {
        if (fr.getRequestType() == RequestType.Exit || fr.getRequestType() == RequestType.Kill) {
            return;
        }
        this.workingCount--;
        // For example, two requests begin (count 2), one ends (1), and the second ends (0): the
        // notifier runs once here and is cleared.
        if (this.isIdle() && idleNotifier != null) {
            idleNotifier.callback(null, null, null);
            idleNotifier = null;
        }
    }

    public boolean isIdle() {
        return workingCount == 0;
    }

    /**
     * Shares the lock with requestEnd, so the count cannot reach zero between the check and the
     * store; a second notifier replaces the first.
     */
    public synchronized void addIdleNotifier(Callbackable callback) {
        if (isIdle()) {
            callback.callback(null, null, null);
        } else {
            idleNotifier = callback;
        }
    }

    /**
     * Workers wait on blocking queues, so each queue gets one Kill marker to wake its worker.
     * requestQueue gets only one marker, which is one per thread only while MAX_WORKER is 1.
     */
    public void close() {
        try {
            //wake up blocking waits, Kill is not a real request
            saveQueue.put(new FlashSocket(RequestType.Kill));
            getQueue.put(new FlashSocket(RequestType.Kill));
            authQueue.put(new FlashSocket(RequestType.Kill));
            requestQueue.put(new FlashSocket(RequestType.Kill));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Closing the socket makes the blocked accept in run throw, and the loop then returns.
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                MySystem.err.println("Server socket could not close.");
            }
        }
    }

    /**
     * Queued requests are closed first and running ones after. A NullPointerException from a
     * worker that was never created leaves the later workers untouched.
     */
    public void closeRequests() {
        try {
            //close all request that are still in the queue
            closeQueued(getQueue);
            closeQueued(saveQueue);
            closeQueued(authQueue);
            closeQueued(requestQueue);
            //close all running requests
            getWorker.abortGet();
            saveWorker.abortGet();
            authWorker.abortGet();
            for (int i = 0; i < MAX_WORKER; i++) {
                worker[i].abortGet();
            }
        } catch (NullPointerException e) {
            //The workers are not started yet
        }
    }
}
