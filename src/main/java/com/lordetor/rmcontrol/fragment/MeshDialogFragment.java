package com.lordetor.rmcontrol.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Mesh 设备列表: the listed boxes that have a device_group; a tap connects it like a tap in the main list.
 */
public class MeshDialogFragment extends DialogFragment {
    private ListViewAdapter mAdapter;

    public void setAdapter(ListViewAdapter adapter) {
        mAdapter = adapter;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // positions are the rows in the adapter, as getServices expects
        List<Integer> positions = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<?> list = mAdapter.getList();
        for (int i = 0; i < list.size(); i++) {
            ListViewAdapter.BleDevice bleDevice = (ListViewAdapter.BleDevice) list.get(i);
            if (!bleDevice.device_group.equals("")) {
                positions.add(i);
                names.add(bleDevice.device.getName() + " (" + bleDevice.device_group + ")");
            }
        }
        // setItems dismisses the dialog after the tap
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.more_mesh))
                .setItems(names.toArray(new String[0]),
                        (dialog, which) -> ((BaseActivity) requireActivity()).getServices(positions.get(which)))
                .create();
    }
}
