package Service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Opens an RFCOMM serial port (SPP) connection to a device on its own thread. The handler gets
 * message 2 once bluetoothSocket is connected, or 3 when the connection failed.
 */
public class BluetoothConnector {
    private static final String TAG = "BluetoothConnector";
    // Well-known UUID of the serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int MESSAGE_CONNECTED = 2;
    private static final int MESSAGE_CONNECTION_FAILED = 3;

    public BluetoothSocketWrapper bluetoothSocket;
    public BluetoothDevice device;
    private final boolean secure;
    private final BluetoothAdapter adapter;
    private final Handler handler;
    private BluetoothSocket socket;
    private volatile boolean stopped = false;

    public BluetoothConnector(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, Handler handler) {
        this.device = device;
        this.secure = secure;
        this.adapter = adapter;
        this.handler = handler;
    }

    /**
     * Returns at once; the connection is made on a new thread.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectSocket();
            }
        }, TAG).start();
    }

    private void connectSocket() {
        BluetoothSocket tmpSocket = null;
        try {
            // Discovery slows the connection down
            adapter.cancelDiscovery();
            tmpSocket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                if (stopped) {
                    tmpSocket.close();
                    return;
                }
                socket = tmpSocket;
            }
            // Blocks until connected or failed
            tmpSocket.connect();
            bluetoothSocket = new BluetoothSocketWrapper(tmpSocket);
            handler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Connection failed", e);
            closeQuietly(tmpSocket);
            // A stopped connector reports nothing
            if (!stopped) {
                handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
            }
        }
    }

    /**
     * Closes the socket, which also ends a connection still in progress.
     */
    public synchronized void stop() {
        stopped = true;
        closeQuietly(socket);
        socket = null;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close the socket", e);
            }
        }
    }

    /**
     * The connected socket, as handed to MyBluetoothService.
     */
    public static class BluetoothSocketWrapper {
        private final BluetoothSocket socket;

        public BluetoothSocketWrapper(BluetoothSocket socket) {
            this.socket = socket;
        }

        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
