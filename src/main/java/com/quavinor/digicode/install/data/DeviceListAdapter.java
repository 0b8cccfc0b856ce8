/*
 * Backs a ListView of boxes with a single list. Callers either replace that list through
 * setmLeDevices or grow it through the addDevice overloads. Each add skips a box whose reference
 * is already present and re-sorts the list, strongest signal first. getView shows name, reference,
 * RSSI and bond state for each row, and prefers a name saved by FileConnector for boxes that have
 * a reading.
 */
package com.quavinor.digicode.install.data;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavinor.digicode.install.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for holding devices found through scanning.
 */
public class DeviceListAdapter extends BaseAdapter {
    /**
     * The list the rows are drawn from. setmLeDevices keeps the caller's list object, so a change
     * on either side shows after notifyDataSetChanged.
     */
    private ArrayList<BoxDevice> mLeDevices;
    private LayoutInflater mInflator;

    public DeviceListAdapter(Activity activity) {
        super();
        mLeDevices = new ArrayList<BoxDevice>();
        mInflator = activity.getLayoutInflater();
    }

    public ArrayList<BoxDevice> getmLeDevices() {
        return mLeDevices;
    }

    public void setmLeDevices(ArrayList<BoxDevice> mLeDevices) {
        this.mLeDevices = mLeDevices;
    }

    public void addDevice(BoxDevice device) {

        // contains uses BoxDevice.equals, so a second box with the same reference is dropped even
        // when it carries a newer RSSI.
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device);
            // Stored boxes, which hold "--", sort after the scanned ones.
            Collections.sort(mLeDevices);
        }
    }

    public void addDevice(BluetoothDevice device) {
        BoxDevice mDevice = new BoxDevice(device);
        if (!mLeDevices.contains(mDevice)) {
            mLeDevices.add(mDevice);
            Collections.sort(mLeDevices);
        }
    }

    public void addDevice(BluetoothDevice device, int rssi) {
        BoxDevice mDevice = new BoxDevice(device);
        // The RSSI is stored as text, e.g. -62 becomes "-62", which compareTo parses back for
        // sorting.
        mDevice.setRssi("" + rssi);
        if (!mLeDevices.contains(mDevice)) {
            mLeDevices.add(mDevice);
            Collections.sort(mLeDevices);
        }
    }

    public int getNumberOfDevicesFound() {
        return mLeDevices.size();
    }

    public BoxDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    public void clear() {
        // Empties the list in place; the caller must call notifyDataSetChanged to redraw.
        mLeDevices.clear();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    public boolean removeItem(int position) {
        // An index outside the list throws IndexOutOfBoundsException, so true is returned only
        // after a removal.
        mLeDevices.remove(position);
        return true;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            // Each row is inflated once and its TextViews cached in a ViewHolder tag, which
            // recycled rows then reuse.
            view = mInflator.inflate(R.layout.listitem_device, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceAddress = (TextView) view.findViewById(R.id.tv_reference);
            viewHolder.deviceName = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.deviceRSSI = (TextView) view.findViewById(R.id.tv_rssi);
            viewHolder.deviceStatus = (TextView) view.findViewById(R.id.tvStatus);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BoxDevice device = mLeDevices.get(i);
        String deviceName = device.getName();

        FileConnector fileConnector = new FileConnector(viewGroup.getContext());
        if (device == null) return view;
        // Boxes whose rssi is "--" keep their own name; every other box shows the name
        // FileConnector has saved for its reference, if that name is non-empty.
        if (!"--".equals(device.getRssi()) && fileConnector.getConnectedBoxName(device.getReference()) != null && !fileConnector.getConnectedBoxName(device.getReference()).equals("")) {
            deviceName = fileConnector.getConnectedBoxName(device.getReference());
        }
        if (deviceName != null && deviceName.length() > 0)
            viewHolder.deviceName.setText(viewGroup.getResources().getString(R.string.name_invite) + " " + deviceName);
        else viewHolder.deviceName.setText("inconnu");
        viewHolder.deviceAddress.setText(viewGroup.getResources().getString(R.string.reference_invite) + " " + device.getReference());
        // A missing RSSI is shown as "--", the same as a stored box.
        if(device.getRssi() == null)
            viewHolder.deviceRSSI.setText(String.format(viewGroup.getResources().getString(R.string.rssi_invite), "--"));
        else
        viewHolder.deviceRSSI.setText(String.format(viewGroup.getResources().getString(R.string.rssi_invite), device.getRssi()));

        // Maps the three Bluetooth bond states to status text; any other value leaves the row's
        // status text as it was.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            viewHolder.deviceStatus.setText(viewGroup.getResources().getString(R.string.disconnected));
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
            viewHolder.deviceStatus.setText(viewGroup.getResources().getString(R.string.connecting));
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            viewHolder.deviceStatus.setText(viewGroup.getResources().getString(R.string.connected));
        }
        return view;
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRSSI;
        TextView deviceStatus;
    }
}
