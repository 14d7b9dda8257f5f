/*
 * Runs one worker process that joins a RabbitMQ-based coordinator, called HQ here, carries out the
 * tasks HQ sends it, and leaves when stopped. start() opens a TLS connection with automatic
 * recovery, declares its queues and registers two consumers. It then publishes a join announcement
 * and blocks until onTask sees the join ack. The two consumers feed onTask (commands on the
 * worker's own queue) and onHQAnnounce (fanout announcements). They share the volatile workerState
 * with start(), stop() and the Watchdog thread, which warns when pings stop arriving. stop()
 * announces leave, waits for the leave ack, then cancels the consumers and closes the channel and
 * connection.
 */
package com.belsarex.web.cloudwork.worker;

import static com.belsarex.web.cloudwork.common.MQConstants.EXCHANGE_ANNOUNCE_FROM_HQ;
import static com.belsarex.web.cloudwork.common.MQConstants.EXCHANGE_ANNOUNCE_FROM_WORKERS;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_HQ_COMMAND_REPLY;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_HQ_COMMAND_TASK_TYPE;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_HQ_COMMAND_TYPE;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_WORKER_ANNOUNCEMENT_TYPE;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_WORKER_ID;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_WORKER_STATE;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_WORKER_VERSION;
import static com.belsarex.web.cloudwork.common.MQConstants.MAX_TTL;
import static com.belsarex.web.cloudwork.common.MQConstants.PROTOCOL_VERSION;
import static com.belsarex.web.cloudwork.common.MQConstants.QUEUE_ANNOUNCE_FROM_WORKERS;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.belsarex.web.cloudwork.common.MQAnnouncement;
import com.belsarex.web.cloudwork.common.MQCommand;
import com.belsarex.web.cloudwork.common.MQCommandReply;
import com.belsarex.web.cloudwork.common.MQUtils;
import com.belsarex.web.cloudwork.common.MyIpAddress;
import com.belsarex.web.cloudwork.common.WorkerData;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import net.jodah.lyra.Connections;
import net.jodah.lyra.config.Config;
import net.jodah.lyra.config.RecoveryPolicies;
import net.jodah.lyra.config.RetryPolicy;
import net.jodah.lyra.util.Duration;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONException;

public class Worker {

    private static final Logger logger = Logger.getLogger(Worker.class);

    /**
     * Pause in milliseconds between two watchdog checks, so a missing ping is noticed at most
     * about one second late.
     */
    private static final int TIME_FOR_WATCHDOG = 1000;

    /**
     * 120000 ms; the watchdog only logs once more than this has passed since the last ping, and
     * takes no other action.
     */
    private static final int MAX_TIME_BETWEEN_PINGS = 2 * 60 * 1000;
    /**
     * 60000 ms that start() waits for ACK_JOIN before aborting the connection and throwing.
     */
    private static final int MAX_JOIN_ACK_WAIT_TIME = 60 * 1000;
    /**
     * 30000 ms default for maxLeaveAckWaitTime; after it, stop() closes MQ without the leave ack.
     */
    private static final int MAX_LEAVE_ACK_WAIT_TIME = 30 * 1000;

    protected String workerId;

    protected Channel mqChannel;

    /**
     * Named by the broker after workerId (see the declare in start()), so this worker's commands
     * arrive on a queue whose name is its ID.
     */
    protected String mqQueueWorkerReceive;
    /**
     * Server-named queue bound to the HQ fanout exchange, so each worker receives its own copy of
     * every HQ announcement.
     */
    protected String mqQueueAnnounceFromHQ;

    protected String consumerTagAnnounceFromHQ;
    protected String consumerTagWorkerReceive;

    protected int maxLeaveAckWaitTime = MAX_LEAVE_ACK_WAIT_TIME;

    /**
     * Written by consumer callbacks on the client's delivery threads and read by start(), stop()
     * and the watchdog, hence volatile.
     */
    protected volatile WorkerState workerState;
    /**
     * Stays 0 until the join ack sets it; the watchdog skips its check while it is 0, so no
     * warning fires before joining.
     */
    protected volatile long lastPingTime;
    /**
     * Set once by stop(); it makes a second stop() a no-op and lets onTask give up waiting for its
     * permit after an interrupt.
     */
    protected boolean terminated;

    protected Watchdog watchdog;
    protected Thread watchdogThread;

    protected final WorkerListener workerListener;

    /**
     * Monitor that start() waits on and that the ACK_JOIN branch of onTask notifies.
     */
    protected final Object startupLock = new Object();
    /**
     * Monitor that stop() waits on and that the ACK_LEAVE branch of onTask notifies.
     */
    protected final Object shutdownLock = new Object();

    /**
     * Single fair permit that lets only one onTask run at a time, in arrival order. executeTask
     * runs while the permit is held, so later commands, pings included, wait until it returns.
     */
    protected final Semaphore semaphoreOnTask = new Semaphore(1, true);

    private final String mqHostname;
    private final String mqVirtualHost;
    private final String mqUsername;
    private final String mqPassword;

    private final String clientKeyPassword;
    private final String keystorePassword;

    protected MyIpAddress ipAddress;

    /**
     * Only stores settings and builds the watchdog thread without starting it; nothing touches the
     * network until start(). workerId must be non-null because it is the queue name and the basis
     * of equals and hashCode.
     */
    public Worker(String workerId, String hostname, String virtualHost, String username, String password,
                  String clientKeyPassword, String keystorePassword, WorkerListener workerListener) {

        if (workerId == null) {
            throw new IllegalArgumentException("Worker ID cannot be null");
        }
        this.workerId = workerId;
        workerState = WorkerState.INIT;
        mqHostname = hostname;
        mqVirtualHost = virtualHost;
        mqUsername = username;
        mqPassword = password;
        this.workerListener = workerListener;
        this.clientKeyPassword = clientKeyPassword;
        this.keystorePassword = keystorePassword;

        watchdog = new Watchdog();
        watchdogThread = new Thread(watchdog);
        watchdogThread.setName("Watchdog");

        logger.debug("Initialized worker with ID [" + this.workerId + "]");
    }

    public void start() throws IOException {

        // Start time, used only to log how long joining took.
        long start = DateTime.now(DateTimeZone.UTC).getMillis();

        ipAddress = getIpAddress();
        logger.trace("Determined IP address [" + ipAddress.getIp() + "], country [" + ipAddress.getCountryCode() +
                "], city [" + ipAddress.getCity() + "]");

        mqChannel = openChannel();

        logger.debug("Connected to RabbitMQ on host [" + mqHostname + "], channel [" + mqChannel.getChannelNumber() + "]");

        Map<String, Object> args = new HashMap<>();
        // Per-queue TTL for the worker receive queue: the broker drops messages that sit there
        // longer than MAX_TTL.
        args.put("x-message-ttl", MAX_TTL);

        // Durable fanout exchange; fanout ignores routing keys, so the "#" binding below matches
        // every announcement.
        mqChannel.exchangeDeclare(EXCHANGE_ANNOUNCE_FROM_HQ, "fanout", true);
        logger.debug("Declared exchange [" + EXCHANGE_ANNOUNCE_FROM_HQ + "]");

        // Non-durable, non-exclusive, auto-delete queue named workerId. The broker removes it once
        // its last consumer is cancelled, as happens in stop() or when the connection is aborted.
        AMQP.Queue.DeclareOk queueDeclare = mqChannel.queueDeclare(workerId, false, false, true, args);
        mqQueueWorkerReceive = queueDeclare.getQueue();
        logger.debug("Declared worker receive queue [" + mqQueueWorkerReceive + "]");

        // Durable shared queue for announcements from workers. The declare is idempotent when the
        // arguments match an existing queue and fails the channel when they differ, so these flags
        // must stay in step with every other declarer.
        queueDeclare = mqChannel.queueDeclare(QUEUE_ANNOUNCE_FROM_WORKERS, true, false, false, null);
        logger.debug("Declared announce from workers queue [" + QUEUE_ANNOUNCE_FROM_WORKERS +
                "], consumers [" + queueDeclare.getConsumerCount() + "], messages [" + queueDeclare.getMessageCount() + "]");

        // The no-argument declare makes a server-named, exclusive, auto-delete, non-durable queue
        // that lives only as long as this connection.
        queueDeclare = mqChannel.queueDeclare();
        mqQueueAnnounceFromHQ = queueDeclare.getQueue();
        logger.debug("Declared announce from HQ queue [" + mqQueueAnnounceFromHQ + "]");

        mqChannel.queueBind(mqQueueAnnounceFromHQ, EXCHANGE_ANNOUNCE_FROM_HQ, "#");
        logger.debug("Bound announce from HQ queue [" + mqQueueAnnounceFromHQ + "] to announce from HQ exchange " +
                "[" + EXCHANGE_ANNOUNCE_FROM_HQ + "]");

        // Switches the channel to publisher-confirm mode before anything is published on it.
        mqChannel.confirmSelect();
        // Consumers are registered with the two-argument basicConsume, which turns automatic acks
        // off, so each handler acks deliveries itself. They are in place before the join is
        // announced, so ACK_JOIN is handled while the loop below waits.
        Consumer consumer = new HQAnnounceConsumer(mqChannel);
        consumerTagAnnounceFromHQ = mqChannel.basicConsume(mqQueueAnnounceFromHQ, consumer);
        logger.debug("Registered consumer [" + consumerTagAnnounceFromHQ + "] to announce from HQ queue [" + mqQueueAnnounceFromHQ + "]");

        consumer = new WorkerConsumer(mqChannel);
        consumerTagWorkerReceive = mqChannel.basicConsume(mqQueueWorkerReceive, consumer);
        logger.debug("Registered consumer [" + consumerTagWorkerReceive + "] to worker receive queue [" + mqQueueWorkerReceive + "]");

        // Publishes the join; from here on, ACK_JOIN in onTask is what moves workerState from INIT
        // to IDLE.
        announceJoin();

        long time = DateTimeUtils.currentTimeMillis();
        logger.trace("Worker [" + workerId + "] waiting for join ack from HQ");
        // Waits in 100 ms slices and rechecks the state each time. An ack whose notifyAll fires
        // before wait() begins is still seen on the next check. Example: an ack at 2.3 s ends the
        // loop at once or within 100 ms; without one, the loop ends after 60 s.
        synchronized (startupLock) {
            while (workerState.equals(WorkerState.INIT) && DateTimeUtils.currentTimeMillis() - time < MAX_JOIN_ACK_WAIT_TIME) {
                try {
                    startupLock.wait(100);
                } catch (InterruptedException e) {
                    logger.warn("Interrupted while waiting on join ack");
                }
            }
        }
        if (workerState.equals(WorkerState.INIT)) {
            logger.error("Worker [" + workerId + "] did not receive a join ack in [" + MAX_JOIN_ACK_WAIT_TIME + "]");
            // Aborting drops the connection, which removes the exclusive announce queue and, with
            // its consumer gone, the auto-delete receive queue.
            mqChannel.getConnection().abort();
            throw new IOException("Unable to join HQ in [" + MAX_JOIN_ACK_WAIT_TIME + "]");
        }

        // The watchdog starts only after a successful join, so a failed start() leaves no thread
        // behind.
        if (watchdogThread != null) {
            watchdogThread.start();
        }

        logger.debug("Worker [" + workerId + "] started for [" + (DateTime.now(DateTimeZone.UTC).getMillis() - start) + "] milliseconds");
    }

    /**
     * Runs once: stops the watchdog, announces leave, waits a bounded time for the leave ack, then
     * cancels the consumers and closes channel and connection. Each close step is attempted even
     * if an earlier one failed.
     */
    public void stop() throws IOException {

        if (terminated) {
            logger.debug("Worker [" + workerId + "] is already stopped");
            return;
        }

        terminated = true;

        // The flag ends the watchdog loop. The interrupt cuts short its current sleep(), which
        // swallows the interruption, so the loop sees the flag at once instead of up to one second
        // later.
        if (watchdogThread != null) {
            watchdog.terminate();
            watchdogThread.interrupt();
        }

        // announceLeave sets SHUTTING_DOWN before publishing, so an ACK_LEAVE that arrives quickly
        // is already accepted by onTask.
        announceLeave();

        long time = DateTimeUtils.currentTimeMillis();
        logger.trace("Worker [" + workerId + "] announced worker leave, waiting for leave ack from HQ");
        synchronized (shutdownLock) {
            // Same timed wait as in start(), bounded by maxLeaveAckWaitTime. When the wait times
            // out, shutdown continues and only a warning is logged.
            while (!workerState.equals(WorkerState.SHUT_DOWN) && DateTimeUtils.currentTimeMillis() - time < maxLeaveAckWaitTime) {
                try {
                    shutdownLock.wait(100);
                } catch (InterruptedException e) {
                    logger.warn("Interrupted while waiting on shutdown ack");
                }
            }
        }
        if (!workerState.equals(WorkerState.SHUT_DOWN)) {
            logger.warn("Worker [" + workerId + "] did not receive a leave ack in [" + maxLeaveAckWaitTime + "], closing MQ and shutting down");
        } else {
            logger.trace("Worker [" + workerId + "] received leave ack from HQ, closing MQ and shutting down");
        }

        try {
            // Consumers are cancelled before the channel closes. A failure is only logged, so the
            // channel and connection are still closed.
            mqChannel.basicCancel(consumerTagAnnounceFromHQ);
        } catch (IOException e) {
            logger.warn("Unable to gracefully cancel MQ subscription, tag [" + consumerTagAnnounceFromHQ + "]", e);
        }

        try {
            mqChannel.basicCancel(consumerTagWorkerReceive);
        } catch (IOException e) {
            logger.warn("Unable to gracefully cancel MQ subscription, tag [" + consumerTagWorkerReceive + "]", e);
        }

        // The connection is taken while the channel is open: a closed channel answers nothing.
        Connection connection = mqChannel.getConnection();
        try {
            mqChannel.close();
        } catch (IOException e) {
            logger.warn("Unable to gracefully close MQ subscription", e);
        }

        try {
            connection.close();
        } catch (IOException e) {
            logger.warn("Unable to gracefully close MQ connection", e);
        }

    }

    /**
     * Lets the caller report a task outcome: TASK_ACCEPT sets WORKING, and reject, fail or
     * complete set IDLE. Any other reply throws before anything is published. The reply goes to
     * the task's own replyTo with its correlation ID, and data may be null.
     */
    public void sendTaskStatus(WorkerTask task, MQCommandReply commandReply, byte[] data) throws IOException {

        switch (commandReply) {
            case TASK_ACCEPT :
                workerState = WorkerState.WORKING;
                break;
            case TASK_REJECT :
            case TASK_FAIL :
            case TASK_COMPLETE :
                workerState = WorkerState.IDLE;
                break;
            default :
                throw new IllegalArgumentException("Command reply [" + commandReply + "] must be one of [" +
                        MQCommandReply.TASK_ACCEPT + "," + MQCommandReply.TASK_REJECT + ", " +
                        MQCommandReply.TASK_FAIL + ", " + MQCommandReply.TASK_COMPLETE + "]");
        }

        replyCommand(task.getReplyTo(), commandReply, task.getCorrelationId(), data);

        logger.debug("Worker [" + workerId + "] replied [" + commandReply + "] for task with correlation ID [" +
                task.getCorrelationId() + "], worker state [" + workerState + "]");
    }

    /**
     * Read only by stop(), so a change takes effect on the next call to stop().
     */
    public void setMaxLeaveAckWaitTime(int maxLeaveAckWaitTime) {
        this.maxLeaveAckWaitTime = maxLeaveAckWaitTime;
    }

    /**
     * Identity is the worker ID alone: two Worker objects with the same workerId are equal and
     * hash alike, whatever their state.
     */
    @Override
    public int hashCode() {
        return workerId.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Exact class comparison, so a subclass instance is never equal to a plain Worker with the
        // same ID.
        if (o == null || getClass() != o.getClass()) return false;

        Worker worker = (Worker)o;

        return workerId.equals(worker.workerId);
    }

    /**
     * Combines the current IP data with the listener's custom map into the JSON payload used by
     * the join and the report reply.
     */
    protected WorkerData getWorkerData(Map<String, String> customData) {
        return new WorkerData(getIpAddress(), customData);
    }

    /**
     * Overridable hook; by default returns the shared MyIpAddress instance.
     */
    protected MyIpAddress getIpAddress() {
        return MyIpAddress.getInstance();
    }

    /**
     * Builds a TLS connection factory from the stored credentials and wraps it with Lyra so the
     * connection always recovers. Retries back off from 1 second up to 5 minutes between tries and
     * stop after 10 minutes in total. Consumers, exchanges and queues are recovered too, so the
     * declarations and subscriptions from start() come back after a dropped connection.
     */
    protected Channel openChannel() throws IOException {

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(mqHostname);
        factory.setVirtualHost(mqVirtualHost);
        factory.setUsername(mqUsername);
        factory.setPassword(mqPassword);
        factory.useSslProtocol(MQUtils.getSSLContext(clientKeyPassword, keystorePassword));

        Config config = new Config().withRecoveryPolicy(RecoveryPolicies.recoverAlways())
                .withRetryPolicy(new RetryPolicy()
                        .withBackoff(Duration.seconds(1), Duration.minutes(5))
                                .withMaxDuration(Duration.minutes(10)))
                .withConsumerRecovery(true);
        config.withExchangeRecovery(true);
        config.withQueueRecovery(true);
        Connection connection = Connections.create(factory, config);

        return connection.createChannel();
    }

    /**
     * Publishes a persistent (delivery mode 2) join announcement. It carries the worker ID,
     * protocol version and JOIN type as headers and the worker data as a UTF-8 JSON body. A JSON
     * failure is rethrown as IOException, so start() fails before it waits for the ack.
     */
    private void announceJoin() throws IOException {

        String correlationId = MQUtils.generateCorrelationId();

        Map<String, Object> headers = new HashMap<>();
        headers.put(HEADER_WORKER_ID, workerId);
        headers.put(HEADER_WORKER_VERSION, String.valueOf(PROTOCOL_VERSION));
        headers.put(HEADER_WORKER_ANNOUNCEMENT_TYPE, MQAnnouncement.JOIN.getType());
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .deliveryMode(2)
                .headers(headers)
                .correlationId(correlationId)
                .build();

        String data;
        try {
            // getCustomData(false) here, while the report reply asks for getCustomData(true).
            data = getWorkerData(workerListener.getCustomData(false)).toJson().toString();
        } catch (JSONException e) {
            throw new IOException("Unable to create join data", e);
        }
        mqChannel.basicPublish(EXCHANGE_ANNOUNCE_FROM_WORKERS, QUEUE_ANNOUNCE_FROM_WORKERS, properties, data.getBytes(Charset.forName("UTF-8")));

        logger.trace("Worker [" + workerId + "] announced join");
    }

    /**
     * Moves to SHUTTING_DOWN even while a task is running; a WORKING state only adds a warning. It
     * then publishes a persistent LEAVE announcement with headers and no body. In SHUTTING_DOWN,
     * ping and shutdown commands are ignored and the watchdog stops checking.
     */
    private void announceLeave() throws IOException {

        if (workerState.equals(WorkerState.WORKING)) {
            logger.warn("Announcing leave when worker [" + workerId + "] is in state [" + workerState + "]");
        }
        workerState = WorkerState.SHUTTING_DOWN;

        String correlationId = MQUtils.generateCorrelationId();

        Map<String, Object> headers = new HashMap<>();
        headers.put(HEADER_WORKER_ID, workerId);
        headers.put(HEADER_WORKER_ANNOUNCEMENT_TYPE, MQAnnouncement.LEAVE.getType());
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .deliveryMode(2)
                .headers(headers)
                .correlationId(correlationId)
                .build();

        mqChannel.basicPublish(EXCHANGE_ANNOUNCE_FROM_WORKERS, QUEUE_ANNOUNCE_FROM_WORKERS, properties, null);

        logger.trace("Worker [" + workerId + "] announced leave");
    }

    /**
     * Handles a fanout announcement that the consumer has already acked. Missing headers or an
     * unknown type are logged and dropped. Only REPORT gets an answer, sent to the announcement's
     * replyTo with the same correlation ID.
     */
    private void onHQAnnounce(byte[] body, AMQP.BasicProperties properties) throws IOException {

        Map<String, Object> headers = properties.getHeaders();
        if (headers == null) {
            logger.error("Worker [" + workerId + "] received unexpected announce message format, missing headers");
            return;
        }
        String action = MQUtils.getHeaderAsString(headers, HEADER_WORKER_ANNOUNCEMENT_TYPE);

        String correlationId = properties.getCorrelationId();
        String replyToQueue = properties.getReplyTo();

        MQAnnouncement mqAnnouncement;
        try {
            // fromType signals an unknown type with IllegalArgumentException, which is turned into
            // a log entry here.
            mqAnnouncement = MQAnnouncement.fromType(action);
        } catch (IllegalArgumentException e) {
            logger.error("Unexpected announce message format - unknown type [" + action + "]. Ignoring command reply");
            return;
        }

        switch (mqAnnouncement) {

            case REPORT :

                logger.debug("Worker [" + workerId + "] was requested [" + mqAnnouncement + "] with correlation ID [" +
                        correlationId + "] from HQ");
                replyEnumerate(replyToQueue, correlationId);

                break;

            default :
                logger.error("Worker [" + workerId + "] received an unsupported HQ announce message [" + mqAnnouncement + "]");
                break;
        }
    }

    /**
     * Processes one command from the worker receive queue while holding the single permit. An
     * interrupt during acquire is retried, unless stop() has set terminated, in which case the
     * command is dropped. The early return before the try matters: the finally would otherwise
     * release a permit that was never taken and let two commands run together.
     */
    private void onTask(byte[] body, AMQP.BasicProperties properties) throws IOException {

        boolean ok;
        for (;;) {
            try {
                semaphoreOnTask.acquire();
                ok = true;
            } catch (InterruptedException e) {
                ok = false;
            }
            if (ok || terminated) {
                break;
            }
        }

        if (!ok) {
            return;
        }
        try {

            String correlationId = properties.getCorrelationId();
            Map<String, Object> headers = properties.getHeaders();

            String commandType = MQUtils.getHeaderAsString(headers, HEADER_HQ_COMMAND_TYPE);
            if (commandType == null) {
                logger.error("Unexpected command message format, missing command type");
                return;
            }

            MQCommand mqCommand;
            try {
                mqCommand = MQCommand.fromType(commandType);
            } catch (IllegalArgumentException e) {
                logger.error("Unexpected command message format - unknown type [" + commandType + "]. Ignoring command");
                return;
            }

            switch (mqCommand) {

                // Only INIT moves to IDLE. Setting lastPingTime here starts the watchdog's clock
                // from the join, and notifyAll under startupLock wakes start() before its next 100
                // ms check.
                case ACK_JOIN:

                    if (workerState.equals(WorkerState.INIT)) {

                        workerState = WorkerState.IDLE;
                        logger.debug("Received a join ack with correlation ID [" + correlationId + "] from HQ, setting worker [" +
                                workerId + "] to state [" + workerState + "]");

                        lastPingTime = DateTimeUtils.currentTimeMillis();

                        synchronized (startupLock) {
                            startupLock.notifyAll();
                        }

                    } else if (workerState.equals(WorkerState.IDLE)) {

                        logger.debug("Received a join ack with correlation ID [" + correlationId + "] from HQ, worker [" + workerId +
                                "] is in state [" + workerState + "]");

                    } else {

                        logger.debug("Worker [" + workerId + "] received an unsupported command [" + mqCommand + "] with correlation ID [" +
                                correlationId + "] from HQ in worker state [" + workerState + "], ignoring");
                    }

                    break;

                // Accepted only after announceLeave set SHUTTING_DOWN; notifyAll wakes the wait in
                // stop().
                case ACK_LEAVE :

                    if (workerState.equals(WorkerState.SHUTTING_DOWN)) {

                        workerState = WorkerState.SHUT_DOWN;
                        logger.debug("Received a leave ack with correlation ID [" + correlationId + "] from HQ, setting worker to state [" + workerState + "]");

                        synchronized (shutdownLock) {
                            shutdownLock.notifyAll();
                        }

                    } else {

                        logger.debug("Worker [" + workerId + "] received an unsupported command [" + mqCommand + "] with correlation ID [" +
                                correlationId + "] from HQ in worker state [" + workerState + "], ignoring");
                    }

                    break;

                // A task without a task-type header is dropped without a reply. The listener
                // decides whether to take the task. If it does, TASK_ACCEPT is published before
                // executeTask runs on this delivery thread, with the permit still held. If not,
                // TASK_FAIL is sent with a short text body and the state goes back to IDLE.
                case NEW_TASK:

                    String taskType = MQUtils.getHeaderAsString(headers, HEADER_HQ_COMMAND_TASK_TYPE);

                    if (taskType == null) {
                        logger.error("Unexpected command message format, missing task type");
                        return;
                    }
                    logger.debug("Worker [" + workerId + "] received a task [" + taskType + "] with correlation ID [" +
                            correlationId + "] from HQ");

                    WorkerTask task = new WorkerTask(taskType, properties.getReplyTo(), correlationId, body);
                    boolean accepted = workerListener.acceptTask(task);

                    if (accepted) {

                        workerState = WorkerState.WORKING;
                        replyCommand(task.getReplyTo(), MQCommandReply.TASK_ACCEPT, correlationId, null);

                        logger.debug("Worker [" + workerId + "] replied [" + MQCommandReply.TASK_ACCEPT + "] for task with correlation ID [" + correlationId + "]");

                        workerListener.executeTask(task);

                    } else {

                        workerState = WorkerState.IDLE;
                        // getBytes() without a charset uses the platform default.
                        replyCommand(task.getReplyTo(), MQCommandReply.TASK_FAIL, correlationId, "Task rejected".getBytes());

                        logger.debug("Worker [" + workerId + "] replied [" + MQCommandReply.TASK_FAIL + "] for task with correlation ID [" + correlationId + "]");
                    }

                    break;

                // Only marks SHUTTING_DOWN and passes the message body to the listener. It does
                // not call stop() itself, and a repeated shutdown is ignored.
                case SHUTDOWN:

                    if (!workerState.equals(WorkerState.SHUTTING_DOWN) && !workerState.equals(WorkerState.SHUT_DOWN)) {

                        workerState = WorkerState.SHUTTING_DOWN;
                        logger.debug("Worker [" + workerId + "] received a shutdown command with correlation ID [" +
                                correlationId + "] from HQ, setting worker to state [" + workerState + "]");

                        workerListener.shutdown(body);

                    } else {

                        logger.debug("Worker [" + workerId + "] received an unsupported command [" + mqCommand + "] with correlation ID [" +
                                correlationId + "] from HQ in worker state [" + workerState + "], ignoring");
                    }

                    break;

                // Refreshes lastPingTime, which the watchdog reads, and answers PONG to the ping's
                // replyTo. Pings are ignored once shutting down.
                case PING:

                    if (!workerState.equals(WorkerState.SHUTTING_DOWN) && !workerState.equals(WorkerState.SHUT_DOWN)) {

                        logger.debug("Worker [" + workerId + "] received a [" + mqCommand + "] command with correlation ID [" +
                                correlationId + "] from HQ");

                        lastPingTime = DateTimeUtils.currentTimeMillis();

                        replyCommand(properties.getReplyTo(), MQCommandReply.PONG, correlationId, null);

                        logger.trace("Worker [" + workerId + "] replied [" + MQCommandReply.PONG + "] for command with correlation ID [" + correlationId + "]");

                    } else {

                        logger.debug("Worker [" + workerId + "] received an unsupported command [" + mqCommand + "] with correlation ID [" +
                                correlationId + "] from HQ in worker state [" + workerState + "], ignoring");
                    }

                    break;

                default :
                    logger.debug("Worker [" + workerId + "] received an unrecognized command [" + mqCommand + "] with correlation ID [" +
                            correlationId + "] from HQ in worker state [" + workerState + "], ignoring");
                    break;
            }
        } finally {
            semaphoreOnTask.release();
        }
    }

    /**
     * parseReplyTo splits the replyTo string into the exchange and routing key used for
     * publishing. The persistent reply carries the worker ID and reply type as headers and a
     * per-message expiration of MAX_TTL, after which the broker discards it unread.
     */
    private void replyCommand(String replyTo, MQCommandReply commandReply, String correlationId, byte[] data) throws IOException {

        MQUtils.ReplyToTuple replyToTuple = MQUtils.parseReplyTo(replyTo);

        Map<String, Object> headers = new HashMap<>();
        headers.put(HEADER_WORKER_ID, workerId);
        headers.put(HEADER_HQ_COMMAND_REPLY, commandReply.getType());
        AMQP.BasicProperties response = new AMQP.BasicProperties.Builder()
                .correlationId(correlationId)
                .deliveryMode(2)
                .headers(headers)
                .expiration(String.valueOf(MAX_TTL))
                .build();

        mqChannel.basicPublish(replyToTuple.getExchange(), replyToTuple.getQueue(), response, data);
    }

    /**
     * Answers a REPORT with the current workerState in a header and the worker data as JSON.
     * Unlike replyCommand, it sets no expiration, and the body uses the platform default charset
     * rather than UTF-8.
     */
    private void replyEnumerate(String replyTo, String correlationId) throws IOException {

        MQUtils.ReplyToTuple replyToTuple = MQUtils.parseReplyTo(replyTo);

        Map<String, Object> headers = new HashMap<>();
        headers.put(HEADER_WORKER_ID, workerId);
        headers.put(HEADER_WORKER_STATE, workerState.toString());
        headers.put(HEADER_WORKER_ANNOUNCEMENT_TYPE, MQAnnouncement.REPORT.getType());
        AMQP.BasicProperties response = new AMQP.BasicProperties.Builder()
                .correlationId(correlationId)
                .deliveryMode(2)
                .headers(headers)
                .build();

        String data;
        try {
            data = getWorkerData(workerListener.getCustomData(true)).toJson().toString();
        } catch (JSONException e) {
            throw new IOException("Unable to create join data", e);
        }
        mqChannel.basicPublish(replyToTuple.getExchange(), replyToTuple.getQueue(), response, data.getBytes());

        logger.trace("Worker [" + workerId + "] replied [" + MQAnnouncement.REPORT + "], correlation ID [" + correlationId + "]");
    }

    /**
     * Consumer for the worker receive queue. Each delivery is acked before onTask runs, so a
     * command whose handling fails is not redelivered. Every Throwable is caught, so one bad
     * message cannot take down the consumer.
     */
    private class WorkerConsumer extends DefaultConsumer {

        public WorkerConsumer(Channel channel) {
            super(channel);
        }

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

            logger.trace("Worker [" + workerId + "] received a message from HQ, routing key [" + envelope.getRoutingKey() + "]");

            try {
                try {
                    mqChannel.basicAck(envelope.getDeliveryTag(), false);
                } catch (IOException e) {
                    logger.error("Worker [" + workerId + "] unable to acknowledge HQ task message. May receive duplicate task messages", e);
                }

                onTask(body, properties);

            } catch (Throwable e) {
                logger.error("Worker [" + workerId + "] unable to process worker task. Will not send task reply", e);
            }
        }

        @Override
        public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {

            // Application-initiated means closed by this code, as in stop(); other closes are
            // logged as warnings with their cause.
            if (sig.isInitiatedByApplication()) {
                logger.trace("Channel for HQ messages queue was closed");
            } else {
                logger.warn("Channel for HQ messages consumer tag [" + consumerTag + "] was closed", sig);
            }
        }
    }

    /**
     * Consumer for the HQ announce queue. Like WorkerConsumer it acks first and then hands the
     * delivery to onHQAnnounce, catching every Throwable from it.
     */
    private class HQAnnounceConsumer extends DefaultConsumer {

        public HQAnnounceConsumer(Channel channel) {
            super(channel);
        }

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

            logger.trace("Worker [" + workerId + "] received an announcement from HQ, routing key [" + envelope.getRoutingKey() + "]");

            try {
                mqChannel.basicAck(envelope.getDeliveryTag(), false);
            } catch (IOException e) {
                logger.error("Worker [" + workerId + "] unable to acknowledge HQ announce. May receive duplicate announcements", e);
            }

            try {
                onHQAnnounce(body, properties);
            } catch (Throwable e) {
                logger.error("Worker [" + workerId + "] unable to process HQ announcement. Will still acknowledge message", e);
            }
        }

        @Override
        public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {

            if (sig.isInitiatedByApplication()) {
                logger.trace("Channel for HQ announce queue was closed");
            } else {
                logger.warn("Channel for HQ announce queue was unexpectedly closed", sig);
            }
        }
    }

    /**
     * Sleeps and ignores interruption; because the interrupt is swallowed, the watchdog relies on
     * its own terminated flag to stop.
     */
    private void sleep(long time) {

        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // do nothing, just catch
        }
    }

    /**
     * Once per second, outside SHUTTING_DOWN and SHUT_DOWN, checks the time since the last ping
     * and only logs. Example: with the last ping at t, each check after t + 120000 ms logs one
     * warning until the next ping resets lastPingTime.
     */
    private class Watchdog implements Runnable {

        /**
         * Separate from Worker.terminated and set only through terminate(), which stop() calls.
         */
        private boolean terminated;

        public void terminate() {
            terminated = true;
        }

        @Override
        public void run() {

            while(!terminated) {

                try {

                    long now = DateTimeUtils.currentTimeMillis();

                    if (!workerState.equals(WorkerState.SHUTTING_DOWN) && !workerState.equals(WorkerState.SHUT_DOWN)) {
                        if (lastPingTime > 0 && now - lastPingTime > MAX_TIME_BETWEEN_PINGS) {
                            logger.warn("Worker [" + workerId + "] received no [" + MQCommand.PING + "] from HQ in [" + MAX_TIME_BETWEEN_PINGS + "] milliseconds");
                        }
                    }

                    sleep(TIME_FOR_WATCHDOG);

                } catch (Throwable e) {
                    logger.error("Unexpected error in worker [" + workerId + "] watchdog" , e);
                }
            }

            logger.trace("Worker [" + workerId + "] watchdog finished");
        }
    }
}
