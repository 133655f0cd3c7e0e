/*
 * Fills list rows with the people in a set of conversation threads. Each row shows the person's
 * nick, their age label, their avatar and the thread's unread count. The thread list is held by
 * reference and read on every adapter call. The avatar is fetched through the shared Universal
 * Image Loader instance with the given display options. Rows are recycled, so every view is set
 * again each time a row is bound.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import pl.dravonix.android.R;
import pl.dravonix.android.model.Person;
import pl.dravonix.android.model.ThreadConversation;

/**
 * The watchers who answered one of my locas: avatar, nick, sex and age, and the unread count.
 */
public class ThreadListAdapter extends BaseAdapter {
    /**
     * The caller's list, read directly by getCount, getItem and getView.
     */
    public List<ThreadConversation> threads;
    public Context context;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    public ThreadListAdapter(List<ThreadConversation> threads, Context context, ImageLoader imageLoader, DisplayImageOptions displayOptions) {
        this.threads = threads;
        this.context = context;
        this.imageLoader = imageLoader;
        this.displayOptions = displayOptions;
    }

    @Override
    public int getCount() {
        return this.threads.size();
    }

    @Override
    public ThreadConversation getItem(int position) {
        return this.threads.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row id is the thread's id.
        return this.threads.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A fresh row is inflated only when there is no row to recycle; every field is set below,
        // so a reused row shows only the current thread.
        if (rowView == null) {
            rowView = LayoutInflater.from(this.context).inflate(R.layout.row_thread, parent, false);
        }
        ImageView avatar = rowView.findViewById(R.id.thread_avatar);
        TextView nick = rowView.findViewById(R.id.thread_nick);
        TextView info = rowView.findViewById(R.id.thread_info);
        TextView unread = rowView.findViewById(R.id.thread_unread);

        ThreadConversation thread = this.threads.get(position);
        Person person = thread.getPerson();
        nick.setText(person.getNick());
        // The age label is built by Person from the adapter's context.
        info.setText(person.getAgeLabel(this.context));
        // The image loader puts the avatar into this row's ImageView using the shared display
        // options.
        this.imageLoader.displayImage(person.getAvatarUrl(), avatar, this.displayOptions);
        // The badge is shown only while there is something unread.
        if (thread.getUnread() > 0) {
            unread.setText(String.valueOf(thread.getUnread()));
            unread.setVisibility(View.VISIBLE);
        } else {
            unread.setVisibility(View.GONE);
        }
        return rowView;
    }
}
