/*
 * Fills a list with one row per banned user: the nick, an avatar loaded through the activity, and
 * an unlock button. A click passes the user's id and row position to the fragment, which builds
 * the request, and queues that request through RequestManager. removeItem changes the shared list
 * but does not call notifyDataSetChanged itself.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.dravonix.android.R;
import pl.dravonix.android.ui.main.MainActivity;

/**
 * Rows of the banned-users dialog. The unlock button queues the fragment's unlock request, and the
 * fragment removes the row once the server agrees.
 */
public class BannedUserAdapter extends BaseAdapter {
    public List<BannedUser> users;
    public MainActivity activity;
    public SettingsFragment fragment;

    public BannedUserAdapter(List<BannedUser> users, MainActivity activity, SettingsFragment fragment) {
        this.users = users;
        this.activity = activity;
        this.fragment = fragment;
    }

    public void removeItem(int position) {
        // Later rows shift down by one position, and the list shows the change only after
        // notifyDataSetChanged.
        this.users.remove(position);
    }

    @Override
    public int getCount() {
        return this.users.size();
    }

    @Override
    public BannedUser getItem(int position) {
        return this.users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The server-side ban id doubles as the row id.
        return this.users.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // A row is inflated only when no recycled view is offered; a recycled row is refilled
            // by the code below.
            rowView = LayoutInflater.from(this.activity).inflate(R.layout.row_banned_user, parent, false);
        }
        ImageView avatar = rowView.findViewById(R.id.banned_user_avatar);
        TextView nick = rowView.findViewById(R.id.banned_user_nick);
        Button unlock = rowView.findViewById(R.id.banned_user_unlock);

        BannedUser user = this.users.get(position);
        nick.setText(user.getNick());
        this.activity.displayImage(avatar, user.getAvatarUrl());
        // Each bind replaces the previous listener, so a recycled row's button acts on the user it
        // now shows.
        unlock.setOnClickListener(v -> {
            AppLog.debug("BannedUserAdapter->", "unlock id=" + user.getId() + " position=" + position);
            RequestManager.getInstance(this.activity).addToRequestQueue(this.fragment.getUnlockUserRequest(user.getId(), position));
        });
        return rowView;
    }
}
