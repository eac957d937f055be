/*
 * Draws each CodeMessage row of the reader list as an icon plus a title: the message becomes the
 * text and the code is used as a drawable resource id. Recycled rows reuse a ViewHolder kept in
 * the view's tag, which saves repeated view lookups.
 */
package rd.nalib;

import static rd.nalib.NativeLib.*;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import valrebex.CodeMessage;

public class ReaderListAdapter extends ArrayAdapter<CodeMessage> {
    /**
     * Shared across calls and overwritten by every getView, so it only refers to the row bound
     * last.
     */
    public ReaderListAdapter.ViewHolder holder;
    public final ScanDialogTask task;

    public ReaderListAdapter(ScanDialogTask task, Context context, int resourceId, List list) {
        super(context, resourceId, list);
        this.task = task;
    }
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
    }
    @NonNull
    @SuppressLint("InflateParams")
    public View getView(int position, View itemview, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getActivity(task.lib).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CodeMessage codeItem = getItem(position);
        if (itemview == null) {
            if (inflater != null) {
                // Inflated without a parent; the list attaches the returned view itself.
                itemview = inflater.inflate(R.layout.list_item, null);
            }
            holder = new ReaderListAdapter.ViewHolder();
            if (itemview != null) {
                holder.icon = itemview.findViewById(R.id.icon);
                holder.title = itemview.findViewById(R.id.title);
                itemview.setTag(holder);
            }
        } else
            holder = (ReaderListAdapter.ViewHolder) itemview.getTag();
        // A null item leaves whatever a recycled row showed before.
        if (codeItem != null) {
            holder.title.setText(codeItem.getMessage());
            holder.icon.setImageResource(codeItem.getCode());
        }
        return itemview;
    }
}
