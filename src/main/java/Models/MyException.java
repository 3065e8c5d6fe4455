/*
 * Exception carrying a user-facing message that defaults to a no-connection notice. The
 * no-argument constructor also hides the shared loading panel when its dialog is showing.
 */
package Models;

import Utils.LoadingPanel;

public class MyException extends Exception{
    String message;
    public MyException(String message, Throwable e) {
        super(message, e);

        if(message.equals(""))
            this.message = "Internet connection not detected, please try again";
        else
            this.message = message;
    }

    public MyException() {
        super("Internet connection not detected, please try again");

        if(LoadingPanel.dialog.isShowing()){ // Hide loading if stands active
            LoadingPanel.HideLoad();
        }
    }
}
