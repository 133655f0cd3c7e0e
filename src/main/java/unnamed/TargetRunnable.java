/*
 * Wraps a TaskHandler as a Runnable whose run hands it to the static TaskHandler.runTask.
 */
package unnamed;

public final class TargetRunnable implements Runnable {
   public final TaskHandler task;

   public TargetRunnable(TaskHandler task) {
      this.task = task;
   }

   public static Runnable create(TaskHandler task) {
      return new TargetRunnable(task);
   }

   @Override
   public void run() {
      TaskHandler.runTask(this.task);
   }
}
