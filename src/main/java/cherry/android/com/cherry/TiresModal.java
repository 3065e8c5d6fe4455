/*
 * Shows a dialog with one tab per tire position where tread depth and inflation readings are
 * edited, and fills those readings from a Bluetooth tool when one connects. The host hands in the
 * tire list and vehicle through setComplexArgs and a dismiss listener through setInterface before
 * showing the dialog. onCreateView builds the pages and registers broadcast receivers, and onStart
 * asks for Bluetooth and location access. From there, setup, discovery and the receiver find a
 * device, pair with it or connect to it, and the handler buffers a file transfer and parses it
 * into the pages. On Save, the page values are merged back into the shared tireMeasurements list
 * by position. The bluetoothOver flag, set on teardown, stops every later Bluetooth step.
 */
package cherry.android.com.cherry;

import Adapters.ProcedureServicesAdapter;

import Interfaces.ServicesModalInterface;

import Models.Service.ServiceAux;
import Models.Vehicle;

import Service.BluetoothConnector;
import Service.MyBluetoothService;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class TiresModal extends DialogFragment implements View.OnClickListener {
    /**
     * Index, within the lines that follow the TAPFILE header, of the line holding the tire count;
     * parseFile gives up if the transfer has no line at this index.
     */
    private static final int NUM_TIRES_INDEX = 2;
    /**
     * Index of the first tire row; rows run from here for as many lines as the count says, capped
     * at the lines actually received.
     */
    private static final int START_TIRES_INDEX = 3;
    AppCompatActivity activity;
    MyBluetoothService mBluetoothServce;
    ServicesModalInterface iTire;
    ServicesDelegateActivity delegate;
    Button bSave;
    Button bCancel;
    /**
     * Shared with the caller through setComplexArgs. Pages are built from its entries, and
     * saveTires and onActivityResult replace entries by position or append new ones, so it must be
     * non-null for any tire not already in it.
     */
    List<ServiceAux.TireMeasurement> tireMeasurements;
    private Vehicle mVehicle;
    View mView;
    /**
     * True while a file transfer is being collected into toolFile; the handler appends each read
     * to the buffer until it sees the closing marker.
     */
    private boolean readingFile;
    private String toolFile;
    /**
     * Set once by tryEndBluetooth and never cleared; setupBluetooth, setup, doDiscovery and the
     * handler all return early once it is true.
     */
    private boolean bluetoothOver = false;
    private ArrayAdapter<String> mConversationArrayAdapter;

    public void setInterface(ProcedureServicesAdapter.ServiceSurfaceView iTire) {
        this.iTire = iTire;
    }

    public void setComplexArgs(ArrayList<ServiceAux.TireMeasurement> tires, Vehicle vehicle) {
        tireMeasurements = tires;
        mVehicle = vehicle;
    }

    private void initViews(View v) {
        bSave = v.findViewById(R.id.bSave);
        bCancel = v.findViewById(R.id.bCancel);

        TabLayout tabs = v.findViewById(R.id.tabLayout);
        viewPager = v.findViewById(R.id.viewPager);
        setupViewPager(viewPager);
        tabs.setupWithViewPager(viewPager);

    }

    /**
     * Builds five pages in a fixed order: the two front tires, the two rear positions (each with
     * outer and inner tires), then the spare. A position missing from tireMeasurements gets a new
     * empty measurement, so every page has a primary tire.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        startTire(getTireByTirePosition(ServiceAux.DRIVER_FRONT), null, adapter);
        startTire(getTireByTirePosition(ServiceAux.PASSENGER_FRONT), null, adapter);
        startTire(getTireByTirePosition(ServiceAux.DRIVER_REAR_OUT), getTireByTirePosition(ServiceAux.DRIVER_REAR_IN), adapter);
        startTire(getTireByTirePosition(ServiceAux.PASSENGER_REAR_OUT), getTireByTirePosition(ServiceAux.PASSENGER_REAR_IN), adapter);
        startTire(getTireByTirePosition(ServiceAux.SPARE), null, adapter);

        viewPager.setAdapter(adapter);
    }

    private void startTire(ServiceAux.TireMeasurement myTire, ServiceAux.TireMeasurement myTire2, ViewPagerAdapter adapter) {
        adapter.addFragment(TireFragment.createInstance(myTire, myTire2, mVehicle));
    }

    /**
     * Holds the TireFragment pages in insertion order; mFragmentList is read directly for saving,
     * tool parsing and lookups, so its order is the tab order.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        public final List<TireFragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(TireFragment tireFragment) {
            mFragmentList.add(tireFragment);
        }

        /**
         * Tab titles come from each page's primary tire, so a rear tab is named after its outer
         * tire.
         */
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentList.get(position).getmTire().getTireName();
        }
    }

    /**
     * Expects setComplexArgs to have run and arguments holding both keys; getArguments() returning
     * null would throw here. Receivers are registered last, after the pages exist, because tool
     * data is written into those pages.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        delegate = (ServicesDelegateActivity) activity;
        mView = inflater.inflate(R.layout.fragment_tires_modal, null, false);
        initViews(mView);
        selectedPosition = getArguments().getInt(ProcedureServicesAdapter.SELECTED_SERVICE_POSITION);
        res_id = getArguments().getInt(ProcedureServicesAdapter.ITEM_TYPE);

        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ServiceAux.TireMeasurement> tires = new ArrayList<>();
                // A page contributes only when saveValues() accepts its input. Only the rear outer
                // pages carry a second tire, which is added right after the first when present.
                for (TireFragment tf : ((ViewPagerAdapter) viewPager.getAdapter()).mFragmentList) {
                    if (tf.saveValues()) {
                        ServiceAux.TireMeasurement tire = tf.getmTire();
                        tires.add(tire);
                        if (tire.getPosition() == ServiceAux.DRIVER_REAR_OUT || tire.getPosition() == ServiceAux.PASSENGER_REAR_OUT) {
                            tire = tf.getmTire2();
                            if (tire != null) {
                                tires.add(tire);
                            }
                        }
                    }
                }
                // Merge first, then dismiss, because dismissing leads to onDetach, which notifies
                // iTire through onDismiss.
                saveTires(tires);
                dismiss();
            }
        });
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setupBluetooth();
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (AppCompatActivity) context;
    }

    /**
     * Bluetooth is torn down before the listener is told, and iTire must have been set through
     * setInterface or this call throws.
     */
    @Override
    public void onDetach() {
        tryEndBluetooth();
        iTire.onDismiss();
        super.onDetach();
    }

    /**
     * Runs the teardown again after onDetach; the second pass finds the connector and service
     * already cleared.
     */
    @Override
    public void onDestroy() {
        tryEndBluetooth();
        super.onDestroy();
    }

    /**
     * The flag is set before anything else so that handler messages and broadcasts arriving during
     * teardown are ignored. Any exception is printed and ends the block, so steps after a failing
     * one are skipped.
     */
    private void tryEndBluetooth() {
        bluetoothOver = true;
        try {
            activity.unregisterReceiver(mReceiver);
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
            }
            if (mBluetoothServce != null) {
                mBluetoothServce.stop();
                mBluetoothServce = null;
            }
            if (mConnector != null) {
                mConnector.stop();
                mConnector = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in initViews and read by the save handler, media results and the tool parser to reach
     * the adapter's pages.
     */
    ViewPager viewPager;
    int selectedPosition, res_id;

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Bluetooth and location codes each set their own flag and call setup only when the
        // other flag is already set, so setup waits for both grants in either order.
        if (requestCode == REQUEST_ENABLE_BT) {
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled
                btEnabled = true;
                if (locationEnabled) {
                    setup();
                }
            }
        } else if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                locationEnabled = true;
                if (btEnabled) {
                    setup();
                }
            }
        } else {
            // Any other request code is treated as a media result for one tire: data must be
            // non-null, and a missing "position" extra falls back to position 0.
            int pos = data.getIntExtra("position", 0);
            ServiceAux.TireMeasurement mTire = getTireByTirePosition(pos);
            mTire.mediaServiceResult(requestCode, resultCode, data, getActivity());
            // The result replaces the list entry with the same position, or is appended when none
            // exists yet.
            int index = getTireIndexByTirePosition(mTire.getPosition());
            if (index >= 0) {
                tireMeasurements.set(index, mTire);
            } else {
                tireMeasurements.add(mTire);
            }
            // The page shown at this moment is refreshed; inner rear positions update that page's
            // second tire and all others its first.
            TireFragment tf = (TireFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
            if (mTire.getPosition() == ServiceAux.DRIVER_REAR_IN || mTire.getPosition() == ServiceAux.PASSENGER_REAR_IN) {
                tf.updatemTire2ForMedia(mTire);
            } else {
                tf.updatemTireForMedia(mTire);
            }
        }
    }

    // Bluetooth Tool stuff
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Request codes checked in onActivityResult to tell the enable and permission results apart
     * from media results.
     */
    public static final int REQUEST_ENABLE_BT = 901;
    public static final int REQUEST_ACCESS_COARSE_LOCATION = 902;
    private BluetoothConnector mConnector = null;
    private boolean btEnabled = false;
    private boolean locationEnabled = false;
    private BluetoothDevice mConnectedDevice = null;
    private Set<BluetoothDevice> pairedDevices;

    /**
     * Five actions share the one receiver; onReceive tells them apart by the intent action. A
     * device without Bluetooth returns before registering, and teardown then meets an unregistered
     * receiver.
     */
    private void setupBluetooth() {
        if (bluetoothOver) {
            return;
        }
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // If the adapter is null, then Bluetooth is not supported
            if (mBluetoothAdapter == null) {
                return;
            }
            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            activity.registerReceiver(mReceiver, filter);

            // Register for broadcasts when a device is disconnected
            filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            activity.registerReceiver(mReceiver, filter);

            // Register for broadcasts when discovery has finished
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            activity.registerReceiver(mReceiver, filter);

            // Register for pairing requests
            filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            activity.registerReceiver(mReceiver, filter);

            // Register for the UUIDs fetched from a device
            filter = new IntentFilter("android.bluetooth.device.action.UUID");
            activity.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the adapter is off, enabling and location are requested and setup waits for
     * onActivityResult. Otherwise, with no connector yet, Bluetooth counts as enabled. The
     * permission check below can also start setup and discovery once both flags are set.
     */
    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        // setup() will then be called during onActivityResult
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            if (mConnector == null) {
                btEnabled = true;
                if (locationEnabled) {
                    setup();
                }
            }
        }
        // A denied permission is requested again and onStart returns; with the grant present,
        // location is marked enabled and setup runs only if Bluetooth is already enabled.
        if (Build.VERSION.SDK_INT >= 23) {
            int response = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            switch (response) {
                case PackageManager.PERMISSION_DENIED:
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
                    return;
                case PackageManager.PERMISSION_GRANTED:
                    if (mConnector == null) {
                        locationEnabled = true;
                        if (btEnabled) {
                            setup();
                            doDiscovery();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tries each bonded device first, and testDevice connects to a matching one; discovery starts
     * only if that left no device or connector.
     */
    private void setup() {
        if (bluetoothOver) {
            return;
        }
        try {
            pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                testDevice(device);
            }
            if (mConnectedDevice == null && mConnector == null) {
                doDiscovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mWrapper doubles as the connected marker: it is set on the connected message and cleared on
     * disconnect, so nothing is written before a link exists. Bytes use the platform default
     * charset.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mWrapper != null) {
            byte[] send = message.getBytes();
            mBluetoothServce.write(send);
        }
    }

    BluetoothConnector.BluetoothSocketWrapper mWrapper;

    /**
     * The connector reports back through mHandler with code 2 on success or 3 on failure, which
     * drives the next step.
     */
    private void connectDevice(BluetoothDevice device) {
        mConnector = new BluetoothConnector(device, true, mBluetoothAdapter, mHandler);
        mConnector.connect();
    }

    /**
     * With a connector already in place this does nothing. Otherwise a running scan is cancelled
     * before a new one starts, and since discovery-finished restarts it, scanning repeats until a
     * connector exists. Exceptions are ignored.
     */
    private void doDiscovery() {
        if (bluetoothOver) {
            return;
        }
        try {
            if (mConnector == null) {
                // If we're already discovering, stop it
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                // Request discover from BluetoothAdapter
                mBluetoothAdapter.startDiscovery();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only devices whose name starts with "300" are used. Discovery is stopped first so it does
     * not compete with connecting. A device already in the bonded set is connected directly; any
     * other, including every device when pairedDevices is still null, goes through pairing. The
     * UUID lookup answers later through the UUID broadcast, which is only logged.
     */
    private void testDevice(BluetoothDevice device) {
        device.getName();
        if (device.getName() != null) {
            if (device.getName().startsWith("300")) {
                device.fetchUuidsWithSdp();
                mBluetoothAdapter.cancelDiscovery();
                if (pairedDevices != null && pairedDevices.contains(device)) {
                    connectDevice(device);
                } else {
                    pairDevice(device);
                }
            }
        }
    }

    /**
     * createBond only starts bonding; the toast and the connection attempt follow straight away.
     * An exception shows a failure toast and goes back to discovery.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            device.createBond();
            Toast.makeText(activity, "Bluetooth Tool Paired", Toast.LENGTH_SHORT).show();
            connectDevice(device);
        } catch (Exception e) {
            Toast.makeText(activity, "Failed to pair with Bluetooth Tool", Toast.LENGTH_SHORT).show();
            doDiscovery();
        }
    }

    private static final double mmToInches = 0.0393701;

    /**
     * The transfer must hold both markers, and a line break must follow "TAPFILE" before the end
     * marker. For example, with a count of 5 and 10 lines, rows 3 to 7 are read; with a count of
     * 9, min(9, 7) limits rows to 3 through 9; a negative count reads none.
     */
    private void parseFile() {
        int start = toolFile.indexOf("TAPFILE");
        int end = toolFile.indexOf("END TAPFILE");
        if (start < 0 || end < 0) {
            return;
        }
        int tapStart = toolFile.indexOf("\r\n", start) + 1;
        if (tapStart <= 0 || tapStart > end) {
            return;
        }
        List<String> fileLines = Arrays.asList(toolFile.substring(tapStart, end).split("\r\n"));
        if (fileLines.size() <= NUM_TIRES_INDEX) {
            return;
        }
        int numTires;
        try {
            numTires = Integer.parseInt(fileLines.get(NUM_TIRES_INDEX).trim());
        } catch (NumberFormatException e) {
            return;
        }
        List<List<String>> tapFileLines = new ArrayList<List<String>>();
        int tireLines = START_TIRES_INDEX + Math.min(Math.max(numTires, 0), fileLines.size() - START_TIRES_INDEX);
        for (int i = START_TIRES_INDEX; i < tireLines; i++) {
            List<String> line = Arrays.asList(fileLines.get(i).split(","));
            tapFileLines.add(line);
        }
        setTiresFromTapFile(tapFileLines);
    }

    /**
     * Treats the field as millimetres and returns 32nds of an inch: "7.94" gives 7.94 / 25.4 * 32
     * ≈ 10.003, which the caller truncates to 10. Negative results become 0, and non-numeric text
     * throws NumberFormatException, which the caller uses to skip the row.
     */
    double convertValue(String value) {
        double dVal = Double.parseDouble(value);
        dVal = dVal / 25.4 * 32;
        if (dVal < 0) {
            return 0;
        }
        return dVal;
    }

    /**
     * Each comma-separated row needs at least 12 fields: field 0 is the tool's tire number, 7, 9
     * and 11 are outer, middle and inner depths, and 3 is inflation, where "0" becomes null. Short
     * or unparsable rows are skipped.
     */
    private void setTiresFromTapFile(List<List<String>> fileLines) {
        for (List<String> line : fileLines) {
            if (line.size() < 12) {
                continue;
            }
            int tire;
            double outerTire;
            double treadDepth;
            double innerTire;
            try {
                tire = Integer.parseInt(line.get(0).trim());
                outerTire = convertValue(line.get(7));
                treadDepth = convertValue(line.get(9));
                innerTire = convertValue(line.get(11));
            } catch (NumberFormatException e) {
                continue;
            }
            boolean hasInflation = !line.get(3).equals("0");
            String inflation = hasInflation ? line.get(3) : null;

            TireFragment fragment = null;
            // Maps the tool's tire numbers to page positions: 0 to 0, 1 to 1, 2 and 6 to 3, 3 and
            // 5 to 2, and 4 to 6. Any other number leaves fragment null and the row is dropped.
            switch (tire) {
                case 0:
                    fragment = getFragmentByTire(0);
                    break;
                case 1:
                    fragment = getFragmentByTire(1);
                    break;
                case 2:
                case 6:
                    fragment = getFragmentByTire(3);
                    break;
                case 5:
                case 3:
                    fragment = getFragmentByTire(2);
                    break;
                case 4:
                    fragment = getFragmentByTire(6);
                    break;
            }
            if (fragment == null) {
                continue;
            }
            ServiceAux.TireMeasurement mTire = fragment.getmTire();
            // Tool tires 5 and 6 are the second tires of the dual rear positions
            ServiceAux.TireMeasurement measured = mTire;
            // Tool tires 5 and 6 write into the page's second tire; a page without one skips the
            // row.
            if (tire == 5 || tire == 6) {
                measured = fragment.getmTire2();
            }
            if (measured == null) {
                continue;
            }

            measured.setTreadDepthOuter(String.valueOf((int) outerTire));
            measured.setTreadDepth(String.valueOf((int) treadDepth));
            measured.setTreadDepthInner(String.valueOf((int) innerTire));
            measured.setInflation(inflation);
            // The page's primary tire is set back even when the second tire was the one changed;
            // updateFields then redraws the page from its tire objects.
            fragment.setmTire(mTire);
            fragment.updateFields();
        }
    }

    /**
     * Matches only each page's primary tire position, so inner rear positions are never found
     * here.
     */
    private TireFragment getFragmentByTire(int tirePosition) {
        for (TireFragment fragment : ((ViewPagerAdapter) viewPager.getAdapter()).mFragmentList) {
            if (fragment.getmTire().getPosition() == tirePosition) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Returns the first entry with that position, or a new measurement that is not added to the
     * list; callers that need it stored must add it themselves.
     */
    private ServiceAux.TireMeasurement getTireByTirePosition(int tirePosition) {
        if (tireMeasurements != null) {
            for (ServiceAux.TireMeasurement tm : tireMeasurements) {
                if (tm.getPosition() == tirePosition) {
                    return tm;
                }
            }
        }
        return new ServiceAux.TireMeasurement(tirePosition);
    }

    /**
     * Index of the first entry with that position, or -1 when the list is null or has no such
     * entry.
     */
    private int getTireIndexByTirePosition(int tirePosition) {
        if (tireMeasurements != null) {
            for (ServiceAux.TireMeasurement tm : tireMeasurements) {
                if (tm.getPosition() == tirePosition) {
                    return tireMeasurements.indexOf(tm);
                }
            }
        }
        return -1;
    }


    /**
     * Tires whose worthSaving() is false are dropped; each of the others replaces the entry with
     * its position or is appended.
     */
    private void saveTires(List<ServiceAux.TireMeasurement> tires) {
        for (ServiceAux.TireMeasurement mTire : tires) {
            if (mTire.worthSaving()) {
                int index = getTireIndexByTirePosition(mTire.getPosition());
                if (index >= 0) {
                    tireMeasurements.set(index, mTire);
                } else {
                    tireMeasurements.add(mTire);
                }
            }
        }
    }

    // Message codes: 0 read, 1 write, 2 connected, 3 connection failed
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // After teardown every message is consumed without effect.
            if (bluetoothOver) {
                return true;
            }
            // Null once the fragment is detached; the connected and failed branches check it
            // before showing toasts.
            FragmentActivity activity = getActivity();
            switch (msg.what) {
                case 1:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    break;
                case 0:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // The check runs on the whole buffer after each append, so a buffer that does
                    // not begin with "FILETRANSFER" ends file mode. The file is parsed only when
                    // the buffer ends with the closing marker and the fragment is still attached.
                    if (readingFile) {
                        toolFile += readMessage;
                        if (!toolFile.startsWith("FILETRANSFER")) {
                            readingFile = false;
                        }
                        if (toolFile.endsWith("END FILETRANSFER")) {
                            readingFile = false;
                            if (isAdded()) {
                                parseFile();
                            }
                        }
                    } else {
                        // Outside file mode, ACK and NACK replies are ignored, and a read starting
                        // with "F" opens a new empty buffer.
                        if (readMessage.equals("ACK\r\n") || readMessage.equals("NACK\r\n")) {
                        } else {
                            if (readMessage.startsWith("F")) {
                                toolFile = "";
                                readingFile = true;
                                // the same read again, as part of the file: it may hold all of it
                                handleMessage(msg);
                            }
                        }
                    }
                    break;
                case 2:
                    // A connected message without a connector restarts discovery instead.
                    if (mConnector != null) {
                        mWrapper = mConnector.bluetoothSocket;
                        if (mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        // The service is created here on the same handler, so its reads come back
                        // as code 0. The vehicle of the selected inspection is then sent as one
                        // line: a make of " ab cd " becomes "make=AB_CD". Model is added only
                        // after a make, and year only after a model and when positive.
                        if (activity != null) {
                            Toast.makeText(activity, "Bluetooth Tool connected", Toast.LENGTH_SHORT).show();
                            mConnectedDevice = mConnector.device;
                            mBluetoothServce = new MyBluetoothService(activity, mHandler);
                            mBluetoothServce.connected(mWrapper, mConnectedDevice);
                            Vehicle vehicle = AppController.getSelectedInspection().getVehicle();
                            if (vehicle != null) {
                                if (vehicle.getMake() != null) {
                                    String vehicleDetails = "set_vehicle";
                                    vehicleDetails += String.format(" make=%s", vehicle.getMake().trim().replace(" ", "_").toUpperCase());
                                    if (vehicle.getModel() != null) {
                                        vehicleDetails += String.format(" model=%s", vehicle.getModel().trim().replace(" ", "_").toUpperCase());
                                        if (vehicle.getYear() > 0) {
                                            vehicleDetails += String.format(" year=%d", vehicle.getYear());
                                        }
                                    }
                                    vehicleDetails += "\r\n";
                                    sendMessage(vehicleDetails);
                                }
                            }
                        }

                    } else {
                        doDiscovery();
                    }
                    break;
                // On a failed connect the connector is dropped so doDiscovery will scan again;
                // with no activity the failure is left as is.
                case 3:
                    if (activity != null) {
                        if (mConnector != null) {
                            mConnector.stop();
                            mConnector = null;
                        }
                        Toast.makeText(activity, "Failed to connect with Bluetooth Tool", Toast.LENGTH_SHORT).show();
                        doDiscovery();
                    }
                    break;
            }
            return true;
        }
    });

    // The BroadcastReceiver that listens for discovered devices, pairing
    // requests, disconnections and the end of discovery
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                testDevice(device);
                // When discovery is finished, start it again
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                doDiscovery();
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                try {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_PRIVILEGED) == PackageManager.PERMISSION_GRANTED) {
                        BluetoothDevice bdDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 1235);
                        String pin = pairingKey + "";
                        byte[] pinBytes = pin.getBytes("UTF-8");
                        bdDevice.setPin(pinBytes);
                        bdDevice.setPairingConfirmation(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Only the tool's own link counts; its reader and socket end with it
                BluetoothDevice gone = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Disconnects of other devices are ignored. For the tool, the service and
                // connector are stopped and cleared and discovery restarts, so the tool can
                // reconnect while the dialog stays open.
                if (mConnector == null || !mConnector.device.equals(gone)) {
                    return;
                }
                Toast.makeText(activity, "Bluetooth Tool disconnected", Toast.LENGTH_SHORT).show();
                mConnectedDevice = null;
                mWrapper = null;
                if (mBluetoothServce != null) {
                    mBluetoothServce.stop();
                    mBluetoothServce = null;
                }
                mConnector.stop();
                mConnector = null;
                doDiscovery();
            } else if (action.equals("android.bluetooth.device.action.UUID")) {
                // This is when we can be assured that fetchUUIDsWithSdp has completed.
                BluetoothDevice bdDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The UUID result is only logged; connecting does not depend on it.
                Parcelable[] uuidExtra = intent.getParcelableArrayExtra("android.bluetooth.device.extra.UUID");
                if (uuidExtra == null) {
                    Log.e("UUID", "UUID = null");
                }
                if (bdDevice != null && uuidExtra != null) {
                    Log.d("UUID", bdDevice.getName() + ": " + uuidExtra.toString());
                }
            }

        }

    };

}
