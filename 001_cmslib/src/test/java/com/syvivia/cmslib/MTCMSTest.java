/*
 * Drives MTCMS through one session: lists IP readers, connects to the reported address, sends a
 * subscribe request and checks the replies, then closes. Every callback appends to one shared
 * events list, so assertions read events by position.
 */
package com.syvivia.cmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Runs over the stand-in of stubs/, which answers from stubs/device.txt.
 */
public class MTCMSTest {

    @Test
    public void listsConnectsSendsAndReceives() {
        MTCMS cms = new MTCMS();
        List<Object> events = new ArrayList<>();
        cms.onDeviceList = (status, devices) -> events.add(devices);
        cms.onDeviceConnectionStateChanged = state -> events.add(state);
        cms.onDeviceDataString = data -> events.add(data);
        cms.onDeviceDataBytes = data -> events.add(data);
        cms.onDeviceResponseMessage = msg -> events.add("response " + msg.getCommandID());
        cms.onDeviceNotificationMessage = msg -> events.add("notification " + msg.getCommandID());

        cms.requestDeviceList(MTCMS.CONNECTION_TYPE_IP);
        MTDeviceInformation dev = ((MTDeviceInformation[]) events.get(0))[0];
        assertEquals(1, ((MTDeviceInformation[]) events.get(0)).length);
        assertEquals("2 Reader IP 127.0.0.1 2002", dev.Id + " " + dev.Name + " " + dev.Address + " " + dev.ProductId);

        cms.setAddress(dev.Address);
        cms.openDevice();
        // Index 0 holds the device array, so the state 3 from openDevice lands at index 1.
        assertEquals(3, events.get(1));
        assertTrue(cms.isDeviceConnected());

        events.clear();
        MTCMSMessage subscribe = new MTCMSMessage(1, 1, 0x50, 0xC4, new byte[] { 1, 0 });
        assertEquals(0, cms.sendMTCMSMessage(subscribe));
        // The reply reaches the string callback and the bytes callback before its parsed form
        // arrives.
        assertEquals("C00102C10101C20150C30100", events.get(0));
        assertEquals("C00102C10101C20150C30100", util.getHexString((byte[]) events.get(1)));
        // 80 is the request's 0x50 command, echoed in the response.
        assertEquals("response 80", events.get(2));
        assertEquals("notification 64", events.get(5));
        assertEquals("notification 17", events.get(8));

        events.clear();
        cms.closeDevice();
        // Closing raises only state 0, with no data events.
        assertEquals(List.of(0), events);
        assertFalse(cms.isDeviceConnected());
        // -1 once the device is closed.
        assertEquals(-1, cms.sendDataString("C00101C10101C20150C4020100"));
    }
}
