package com.mz.module_common.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mz.module_common.R;
import com.mz.module_common.entry.DialogItem;

import java.util.List;

/**
 * Binds DialogItem rows to a text and a check box. Tapping a row checks that item and clears every
 * other one in the given list, then reports the row's position.
 */
public class DialogRecyclerAdapter extends RecyclerView.Adapter<DialogRecyclerAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClickListener(int position);
    }

    private List<DialogItem> mList;
    private Context mContext;
    private OnItemClickListener mItemClickListener;

    public DialogRecyclerAdapter(Context context, List<DialogItem> list) {
        mList = list;
        this.mContext = context;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The position is read once at bind time and captured by the click listener below.
        // notifyItemChanged rebinds the row, which captures a fresh value.
        final int index = holder.getAdapterPosition();
        holder.textView.setText(mList.get(index).getText());
        holder.checkBox.setChecked(mList.get(index).isChecked());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogItem item = mList.get(index);
                // A single choice, set on the shared items themselves so the caller's list sees
                // it: the tapped item is checked and the others cleared, and all rows rebound.
                for (DialogItem each : mList) {
                    each.setChecked(each == item);
                }
                notifyDataSetChanged();
                // The listener is optional. Without one, a tap only toggles the check state.
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClickListener(index);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_list_item, parent, false);
        return new ViewHolder(view);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        private TextView textView;
        private CheckBox checkBox;

        private ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            textView = view.findViewById(R.id.text);
            checkBox = view.findViewById(R.id.check_box);
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }
}
