package com.norbemex.batteryToast;

import java.io.Serializable;

/** One battery history entry; MainService puts the newest at the head of the list. */
public class DisplayData implements Serializable {
    public String desc;
    public String time;
    public String status;
    public int percent;
    public long seedtime;
}
