package Handlers;

import android.os.Handler;

import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.ref.WeakReference;

/**
 * Handles auto focus in a {@link BarcodeView}
 */
public class FocusHandler implements Runnable
{
	private final Handler handler;
	private boolean flag = false;
	/**
	 * Weak so a pending post does not keep the view alive after its screen is gone.
	 */
	private final WeakReference<BarcodeView> scannerView;
	private boolean state = false;
	
	/**
	 * Constructor
	 * @param handler the main handler for the activity so it will be run on the UI thread
	 * @param scannerView the scanner view on which this handler will act
	 */
	public FocusHandler(Handler handler, BarcodeView scannerView)
	{
		this.handler = handler;
		this.flag = false;
		this.scannerView = new WeakReference<BarcodeView> (scannerView);
	}
	
	/**
	 * Starts the focus Handler
	 */
	public void start()
	{
		state = true;
		handler.post(this);
	}

    /**
     * Stops focus Handler
     */
	public void stop()
	{
		state = false;
		// Removing the posted run ends the cycle, so a later start does not run two of them.
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		// Rescheduling stops once stopped or once the view is gone.
		if(state && scannerView.get() != null)
		{
			scannerView.get().pause();
			scannerView.get().getCameraSettings().setAutoFocusEnabled(flag);
			// Alternates 6000 ms with autofocus on and 1000 ms with it off.
			int delay = (flag)?6000:1000;
			scannerView.get().resume();
			flag = !flag;
			handler.postDelayed(this, delay);
		}
	}

}
