package unnamed;

/**
 * A task that TargetRunnable hands over to runTask.
 */
public interface TaskHandler {
    void handleTask();

    static void runTask(TaskHandler task) {
        task.handleTask();
    }
}
