/*
 * Callbacks through which a services modal returns saved values, each with a list position, or
 * reports a dismiss or cancel.
 */
package Interfaces;

import Models.Service.Light;

import java.util.HashMap;

public interface ServicesModalInterface {
    void modalSave(String result, int position, int type);

    void lightModalSave(HashMap<Integer, Light> lights, int position, int type, int viewId);

    void mapModalSave(int mapValue, int position, int viewId);

    void onDismiss();
    void onCancel();
}
