package example;

import com.belsarex.web.cloudwork.common.MQCommandReply;
import com.belsarex.web.cloudwork.worker.Worker;
import com.belsarex.web.cloudwork.worker.WorkerListener;
import com.belsarex.web.cloudwork.worker.WorkerTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A worker that accepts tasks of type "upper" and completes each with its text in upper case, and
 * leaves HQ when HQ tells it to shut down.
 * Usage: UpperWorker HOST WORKER_ID CLIENT_KEY_PASSWORD KEYSTORE_PASSWORD (user guest, vhost /)
 */
public class UpperWorker implements WorkerListener {

  private final CountDownLatch shutdown = new CountDownLatch(1);
  private Worker worker;

  public static void main(String[] args) throws IOException, InterruptedException {

    UpperWorker listener = new UpperWorker();
    listener.worker = new Worker(args[1], args[0], "/", "guest", "guest", args[2], args[3], listener);
    listener.worker.start();
    System.out.println("Worker [" + args[1] + "] joined HQ");

    // shutdown() runs on the consumer thread, which must stay free to receive the leave ack, so
    // the worker is stopped from here.
    listener.shutdown.await();
    listener.worker.stop();
    System.out.println("Worker [" + args[1] + "] left HQ");
  }

  @Override
  public Map<String, String> getCustomData(boolean init) {

    return Collections.singletonMap("example", "upper-case worker");
  }

  @Override
  public boolean acceptTask(WorkerTask task) {

    return task.getTaskType().equals("upper");
  }

  @Override
  public void executeTask(WorkerTask task) {

    String text = new String(task.getData(), StandardCharsets.UTF_8);
    System.out.println("Task [" + text + "]");
    try {
      worker.sendTaskStatus(task, MQCommandReply.TASK_COMPLETE, text.toUpperCase().getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void shutdown(byte[] data) {

    System.out.println("HQ asked to shut down [" + new String(data, StandardCharsets.UTF_8) + "]");
    shutdown.countDown();
  }
}
