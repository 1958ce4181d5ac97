package com.syvivia.cmslib;

/**
 * One reader reported by requestDeviceList, filled from its "id,name,address,productId" entry.
 */
public class MTDeviceInformation {
    public String Id;
    public String Name;
    public String Address;
    public String ProductId;
}
