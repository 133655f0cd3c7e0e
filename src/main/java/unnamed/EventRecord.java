package unnamed;

/**
 * Marker for one event that an EventSource lists.
 */
public interface EventRecord {
}
