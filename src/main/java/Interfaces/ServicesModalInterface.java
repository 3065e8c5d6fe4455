package Interfaces;

import Models.Service.Light;

import java.util.HashMap;

/**
 * Callbacks from the services modal dialogs to the screen that opened them.
 */
public interface ServicesModalInterface {
    void modalSave(String note, int sectionIndex, int itemIndex);

    void lightModalSave(HashMap<Integer, Light> lights, int parent, int child, int color);

    void mapModalSave(int parent, int child, int color);

    void onDismiss();
    void onCancel();
}
