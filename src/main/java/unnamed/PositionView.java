package unnamed;

/**
 * The view the main presenter drives.
 */
public interface PositionView {
    void setLoadingVisible(boolean visible);
}
