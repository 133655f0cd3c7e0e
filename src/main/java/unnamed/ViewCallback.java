package unnamed;

/**
 * Marker for the view callbacks; ViewAttachListener adds the attach and detach calls.
 */
public interface ViewCallback {
}
