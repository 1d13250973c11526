/*
 * Shows scanned control boxes in a RecyclerView, one two-line row per BleDevice with its Bluetooth
 * name and address. Row taps go to an optional listener with the tapped row's current position.
 * The adapter keeps the caller's list itself, so entries added through getList appear once
 * refreshList is called.
 */
package com.lordetor.rmcontrol.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 扫描到的控制盒列表
 */
public class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.Holder> {

    public static class BleDevice {
        public BluetoothDevice device;
        // Mesh 组, 空串表示不在组内
        public String device_group;

        public BleDevice(BluetoothDevice device, String device_group) {
            this.device = device;
            this.device_group = device_group;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
            address = itemView.findViewById(android.R.id.text2);
        }
    }

    private final List<BleDevice> mList;
    private OnItemClickListener mOnItemClickListener;

    public ListViewAdapter(List<BleDevice> list) {
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public List<BleDevice> getList() {
        return mList;
    }

    /**
     * 0: 清空列表
     */
    public void refreshList(int type) {
        // Type 0 empties the list before redrawing; any other type only redraws, for example after
        // entries were appended to getList().
        if (type == 0) {
            mList.clear();
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the platform two-line item layout, whose text1 and text2 views the Holder looks up.
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        BleDevice bleDevice = mList.get(position);
        holder.name.setText(bleDevice.device.getName());
        holder.address.setText(bleDevice.device.getAddress());
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                // The position is read at tap time rather than bind time, so it follows rows that
                // moved after binding.
                mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
