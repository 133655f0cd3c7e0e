package unnamed;

import java.util.Comparator;

/**
 * Orders chat messages by create time, oldest first.
 */
public class SortComparator implements Comparator<ChatMessage> {
    @Override
    public int compare(ChatMessage first, ChatMessage second) {
        return AppUtils.parseDateTime(first.getCreateTm()).compareTo(AppUtils.parseDateTime(second.getCreateTm()));
    }
}
