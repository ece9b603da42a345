// Stand-in for the MoEngage SDK's data centres.
package com.moengage.core;

public enum DataCenter {
    DATA_CENTER_2
}
