package com.norbemex.batteryToast;

import java.io.Serializable;

/** One plug session: from seedtime at start_percent until changeTime at current_percent. */
public class PlugedStatusData implements Serializable {
    public String pluged;
    public String sPassedTime;
    public String sUsedPercent;
    public int start_percent;
    public int current_percent;
    public long seedtime;
    public long changeTime;
}
