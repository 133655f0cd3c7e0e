/*
 * Adds to EventProducer a way to get its set of EventRecord values.
 */
package unnamed;

import java.util.Set;

public interface EventSource extends EventProducer {
   Set<EventRecord> getEvents();
}
