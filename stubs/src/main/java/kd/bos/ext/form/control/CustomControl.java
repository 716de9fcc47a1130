// Stand-in for the host platform's custom (client-drawn) control (kd.bos), written for this build: keeps the data sent to it.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Object> sentData = new ArrayList<>();

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        sentData.add(data);
    }

    public List<Object> getSentData() {
        return sentData;
    }
}
