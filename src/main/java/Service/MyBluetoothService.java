package Service;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Talks to a connected Bluetooth device. Every read is handed to the handler as message 0 (arg1 the
 * byte count, obj a copy of the bytes), every write as message 1 (arg1 the length, obj the bytes).
 */
public class MyBluetoothService {
    private static final String TAG = "MyBluetoothService";
    private static final int MESSAGE_READ = 0;
    private static final int MESSAGE_WRITE = 1;

    private final Handler handler;
    private BluetoothConnector.BluetoothSocketWrapper socket;
    private ReadThread readThread;

    /**
     * The activity is not kept: the handler's owner checks its own state.
     */
    public MyBluetoothService(FragmentActivity activity, Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts reading from the socket of the device just connected.
     */
    public synchronized void connected(BluetoothConnector.BluetoothSocketWrapper socket, BluetoothDevice device) {
        stop();
        this.socket = socket;
        Log.d(TAG, "Connected to " + device.getAddress());
        try {
            readThread = new ReadThread(socket.getInputStream());
            readThread.start();
        } catch (IOException e) {
            Log.e(TAG, "Could not open the input stream", e);
        }
    }

    public synchronized void write(byte[] bytes) {
        if (socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            handler.obtainMessage(MESSAGE_WRITE, bytes.length, -1, bytes).sendToTarget();
        } catch (IOException e) {
            Log.e(TAG, "Could not send data", e);
        }
    }

    /**
     * Ends the reader and closes the socket.
     */
    public synchronized void stop() {
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close the socket", e);
            }
            socket = null;
        }
    }

    private class ReadThread extends Thread {
        private final InputStream in;
        private volatile boolean cancelled = false;

        ReadThread(InputStream in) {
            super(TAG);
            this.in = in;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (!cancelled) {
                try {
                    int bytes = in.read(buffer);
                    if (bytes < 0) {
                        break;
                    }
                    handler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                } catch (IOException e) {
                    // The socket was closed or the device went away
                    if (!cancelled) {
                        Log.d(TAG, "Connection lost", e);
                    }
                    break;
                }
            }
        }

        void cancel() {
            cancelled = true;
            interrupt();
        }
    }
}
