/*
 * Backs a chat list with a mutable list of ChatMessage. Each message's type is compared with
 * viewerMode: a match uses the other-party layout with the avatar and nick taken from person, and
 * anything else uses the own layout. addMessage, clearMessages and sortMessages change the list
 * without notifying the list view, while setPerson notifies by itself. Times are parsed from
 * create_tm and shown in short form through AppUtils.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

import pl.dravonix.android.R;
import pl.dravonix.android.model.Person;

/**
 * Chat bubbles. A message whose type equals viewerMode was written by the other party and shows
 * that person's avatar and nick; any other type is the viewer's own and sits on the right.
 */
public class MessageAdapter extends BaseAdapter {
    public List<ChatMessage> messages;
    public Person person;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    /**
     * The message type that marks the other party's messages; for example, with viewerMode 1,
     * messages of type 1 show an avatar and a nick.
     */
    public int viewerMode;

    public MessageAdapter(List<ChatMessage> messages, Person person, ImageLoader imageLoader, DisplayImageOptions displayOptions, int viewerMode) {
        this.messages = messages;
        this.person = person;
        this.imageLoader = imageLoader;
        this.displayOptions = displayOptions;
        this.viewerMode = viewerMode;
    }

    public void setPerson(Person person) {
        this.person = person;
        notifyDataSetChanged();
    }

    public void addMessage(ChatMessage message) {
        this.messages.add(message);
    }

    public void clearMessages() {
        this.messages.clear();
    }

    public void sortMessages() {
        // Sorts the list in place with SortComparator; the list view shows the new order only
        // after a notify.
        Collections.sort(this.messages, new SortComparator());
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the list is sorted or cleared.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns 1 for the other party and 0 for the viewer, which keeps it
        // within the 0..1 range that a count of 2 allows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isFromOtherParty(this.messages.get(position)) ? 1 : 0;
    }

    private boolean isFromOtherParty(ChatMessage message) {
        return message.getType() == this.viewerMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = this.messages.get(position);
        boolean fromOther = isFromOtherParty(message);
        View rowView = convertView;
        // The view type keeps recycled rows on the same layout.
        if (rowView == null) {
            // The layout is chosen only when a row is inflated; a recycled row already has the
            // layout for its view type.
            rowView = LayoutInflater.from(parent.getContext()).inflate(fromOther ? R.layout.row_message_other : R.layout.row_message_mine, parent, false);
        }
        TextView text = rowView.findViewById(R.id.message_text);
        TextView time = rowView.findViewById(R.id.message_time);
        text.setText(message.getText());
        time.setText(AppUtils.formatDateTimeShort(AppUtils.parseDateTime(message.getCreateTm())));
        if (fromOther) {
            // Only the other-party layout is searched for avatar and nick views.
            ImageView avatar = rowView.findViewById(R.id.message_avatar);
            TextView nick = rowView.findViewById(R.id.message_nick);
            // The watcher's screen starts with an empty person, and a loca may have none at all.
            if (this.person != null) {
                nick.setText(this.person.getNick());
                this.imageLoader.displayImage(this.person.getAvatarUrl(), avatar, this.displayOptions);
            } else {
                // Clearing the nick and loading a null avatar overwrite whatever a recycled row
                // showed before.
                nick.setText("");
                this.imageLoader.displayImage(null, avatar, this.displayOptions);
            }
        }
        return rowView;
    }
}
