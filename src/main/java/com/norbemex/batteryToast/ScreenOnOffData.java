package com.norbemex.batteryToast;

import java.io.Serializable;

/** One screen on or off event. */
public class ScreenOnOffData implements Serializable {
    public boolean screenOn;
    public long seedtime;
}
