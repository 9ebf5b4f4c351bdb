/*
 * Stand-in for the Nokia UI API's DeviceControl. The lights are device output, so this plain
 * stand-in only lets the game's calls run.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }
}
