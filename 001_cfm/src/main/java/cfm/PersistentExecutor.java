package cfm;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper class around an ExecutorService which can cancel all of its tasks
 * and then keep accepting new ones by replacing the underlying service.
 * <p>
 * All tasks submitted should check for interrupts, since cancelling is done
 * by interrupting the running threads.
 * <p>
 * The class intentionally does not provide visibility to its encapsulated
 * {@link ExecutorService}.
 */
public class PersistentExecutor implements Executor {

    /**
     * The queue is shared by every service this object creates, so newService clears it before
     * reuse. With capacity 10, an eleventh pending task is rejected once all threads are busy.
     */
    private final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);
    private final int coreThreadCount;
    private final int maxThreadCount;
    private final int threadTimeout;
    private final ThreadFactory threadFactory;
    private ExecutorService executor;

    public PersistentExecutor(){
        this(new NamedThreadFactory("Executor", true));
    }

    /**
     * @param tf factory used to create the pool threads
     */
    public PersistentExecutor(final ThreadFactory tf){
        // No core threads, one worker at most, and idle threads end after 5 seconds.
        this(0, 1, 5, tf);
    }

    /**
     * @param coreThreadCount See {@link ThreadPoolExecutor}
     * @param maxThreadCount See {@link ThreadPoolExecutor}
     * @param threadTimeout See {@link ThreadPoolExecutor}
     * @param threadFactory See {@link ThreadPoolExecutor}
     */
    public PersistentExecutor(final int coreThreadCount, final int maxThreadCount, final int threadTimeout, final ThreadFactory threadFactory) {
        this.coreThreadCount = coreThreadCount;
        this.maxThreadCount = maxThreadCount;
        this.threadTimeout = threadTimeout;
        this.threadFactory = threadFactory;

        executor = newService();
    }

    private ExecutorService newService() {

        // shutdownNow has already drained this queue into the returned list; clearing makes sure
        // the new pool starts empty.
        workQueue.clear();

        return new ThreadPoolExecutor(coreThreadCount, maxThreadCount,
                threadTimeout, TimeUnit.SECONDS, workQueue, threadFactory);
    }

    @Override
    public void execute(final Runnable task) {

        executor.execute(task);
    }

    /**
     * Cancels any currently executing or queued tasks.
     *
     * @return List of tasks that never executed because this method was called.
     */
    public List<Runnable> cancelAll() {
        // Only terminate shuts the service down, so this guards against using a terminated
        // executor.
        if (executor.isShutdown()) {
            throw new IllegalStateException("cancelAll was called PersistentExecutor that was already shut down:");
        }

        // Running tasks are only interrupted, so one that ignores interrupts may run alongside
        // tasks from the new service.
        List<Runnable> result = executor.shutdownNow();
        executor = newService();
        return result;
    }

    /**
     * Shuts the executor down for good.
     */
    public void terminate() {
        // After this, execute is rejected by the shut-down service and cancelAll throws.
        executor.shutdownNow();
    }

    @Override
    public String toString() {

        return executor.toString();
    }
}
