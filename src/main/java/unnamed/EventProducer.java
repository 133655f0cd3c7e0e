package unnamed;

/**
 * Marker for a source of events; EventSource adds the listing.
 */
public interface EventProducer {
}
