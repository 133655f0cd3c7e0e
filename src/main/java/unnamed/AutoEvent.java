/*
 * An immutable Event holding an optional integer code, a non-null payload and a non-null priority,
 * with value-based equals, hashCode and toString.
 */
package unnamed;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;

public final class AutoEvent<T> extends Event<T> {
    public final Integer code;
    public final T payload;
    public final Priority priority;

    /**
     * The code may be null, but a null payload or priority throws NullPointerException naming the
     * field, with payload checked first.
     */
    public AutoEvent(Integer code, T payload, Priority priority) {
        this.code = code;
        if (payload != null) {
            this.payload = payload;
            if (priority != null) {
                this.priority = priority;
                return;
            }
            throw new NullPointerException("Null priority");
        }
        throw new NullPointerException("Null payload");
    }

    @Override
    public Integer getCode() {
        return this.code;
    }

    @Override
    public T getPayload() {
        return this.payload;
    }

    @Override
    public Priority getPriority() {
        return this.priority;
    }

    /**
     * Compares through the Event getters, so any implementation holding equal code,
     * payload and priority is equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Event) {
            Event other = (Event) obj;
            // A null code matches only a null code; payload and priority are compared with their
            // own equals.
            if (this.code == null ? other.getCode() == null : this.code.equals(other.getCode())) {
                if (!this.payload.equals(other.getPayload()) || !this.priority.equals(other.getPriority())) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Folds the code, payload and priority hashes together with XOR and multiplication by
        // 1000003; a null code contributes 0.
        return (((((this.code == null ? 0 : this.code.hashCode()) ^ 1000003) * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode();
    }

    public String toString() {
        return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + "}";
    }
}
