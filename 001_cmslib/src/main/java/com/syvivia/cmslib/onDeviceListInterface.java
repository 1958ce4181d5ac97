/*
 * Callback taking a status code and the array of reported devices.
 */
package com.syvivia.cmslib;

public interface onDeviceListInterface {
    void onDeviceList(int status, MTDeviceInformation[] devices);
}
