/*
 * Shows a titled single-choice list of DialogItem entries in a dialog and reports the item picked.
 * The constructors store the list and a key to preselect. When the dialog is created, init checks
 * the matching item and puts a DialogRecyclerAdapter over the same list. A tap passes the item to
 * the OnItemSelectedListener and hides the dialog. Dialog, adapter and caller share the item
 * objects, so checked flags set here show in the caller's list.
 */
package com.mz.module_common.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import com.mz.module_common.R;
import com.mz.module_common.adapter.DialogRecyclerAdapter;
import com.mz.module_common.entry.DialogItem;

import java.util.List;

public class RadioDialog extends Dialog {

    public interface OnItemSelectedListener {
        void onItemSelectedListener(DialogItem item);
    }

    private Context mContext;
    private List<DialogItem> mDataSource;
    private String mTitle;
    private String mSelectedKey;
    private OnItemSelectedListener mListener;

    public RadioDialog(Context context, String title, List<DialogItem> dataSource) {
        // With no key given, the first item is preselected; a null or empty list yields a null
        // key.
        this(context, title, dataSource, dataSource == null || dataSource.size() == 0 ? null : dataSource.get(0).getKey());
    }

    public RadioDialog(Context context, String title, List<DialogItem> dataSource, String selectedKey) {

        super(context, R.style.Theme_AppCompat_Dialog_Alert);
        if (dataSource == null || dataSource.isEmpty()) {
            Toast.makeText(context, "param (data) can not be empty!", Toast.LENGTH_SHORT).show();
            // Construction still goes on and the fields are still set, so the overridden show is
            // what keeps an empty dialog closed.
            this.hide();
        }
        mContext = context;
        mTitle = title;
        mDataSource = dataSource;
        mSelectedKey = selectedKey;
    }

    private void init() {
        if (!TextUtils.isEmpty(mTitle)) {
            this.setTitle(mTitle);
        }
        this.setCanceledOnTouchOutside(true);

        // An empty key leaves every checked flag as the caller set it; key "b" over items a, b, c
        // checks only b.
        if (!TextUtils.isEmpty(mSelectedKey) && mDataSource != null && mDataSource.size() > 0) {
            for (DialogItem item : mDataSource) {
                item.setChecked(item.getKey().equals(mSelectedKey));
            }
        }

        RecyclerView recyclerView = this.findViewById(R.id.dialog_list);
        DialogRecyclerAdapter dialogRecyclerAdapter = new DialogRecyclerAdapter(mContext, mDataSource);
        dialogRecyclerAdapter.setOnItemClickListener(new DialogRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                // The adapter has already checked this item and cleared the rest, so the listener
                // sees isChecked() true.
                DialogItem item = mDataSource.get(position);
                if (mListener != null) {
                    mListener.onItemSelectedListener(item);
                }
                RadioDialog.this.hide();
            }
        });
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(dialogRecyclerAdapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init looks up the list inside this layout, so the layout must be set first.
        this.setContentView(R.layout.dialog_radio);
        init();
    }

    @Override
    public void show() {
        // With no data the constructor's toast has said so, and the dialog stays hidden.
        if (mDataSource == null || mDataSource.isEmpty()) {
            return;
        }
        super.show();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        mListener = l;
    }
}
