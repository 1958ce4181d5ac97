/*
 * Checks that a built message parses back to its parts, and that data over 127 bytes gets a
 * long-form length. Also checks that util's parser lists nested TLVs after their parent and finds
 * tags regardless of case.
 */
package com.syvivia.cmslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class MTCMSMessageTest {

    @Test
    public void buildsFromItsPartsAndParsesBack() {
        byte[] c4 = new byte[19];
        c4[0] = 100;
        c4[8] = (byte) -103;
        MTCMSMessage msg = new MTCMSMessage(1, 7, 0, 196, c4);
        // 19 bytes give length 13 hex, and data tag 196 prints as C4.
        assertEquals("C00101C10107C20100C413" + util.getHexString(c4), util.getHexString(msg.getMessageBytes()));

        MTCMSMessage parsed = new MTCMSMessage(util.getHexString(msg.getMessageBytes()));
        assertEquals(1, parsed.getMessageType());
        assertEquals(7, parsed.getApplicationID());
        assertEquals(0, parsed.getCommandID());
        // A request has no C3, so the result code stays 0.
        assertEquals(0, parsed.getResultCode());
        assertArrayEquals(c4, parsed.getData());
    }

    @Test
    public void parsesAResponseWithALongData() {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0x5A);
        // 300 is over 0xFF, so the length is 82012C.
        MTCMSMessage msg = new MTCMSMessage(util.getByteArrayFromHexString(
                "C00102C10104C20112C30105" + util.makeTLV("C4", util.getHexString(data))));
        assertEquals(2, msg.getMessageType());
        assertEquals(0x12, msg.getCommandID());
        assertEquals(5, msg.getResultCode());
        assertArrayEquals(data, msg.getData());
        // 129 is at least 0x80, so the length takes the 81 form.
        assertEquals("C48181", util.makeTLV("C4", util.getHexString(new byte[129])).substring(0, 6));
    }

    @Test
    public void findsNestedTagsIgnoringCase() {
        String inner = util.makeTLV("DFDF4F", "01") + util.makeTLV("70", util.makeTLV("8A", "3030"));
        String hex = util.makeTLV("DF45", "02") + util.makeTLV("F9", inner);
        assertEquals("DF450102", hex.substring(0, 8));

        List<HashMap<String, String>> tlvs = util.parseTLVData(util.getByteArrayFromHexString(hex), false, "");
        // DF45, F9, then F9's DFDF4F and 70, then 70's 8A; F9 and 70 have bit 0x20 set, so they
        // are opened.
        assertEquals(5, tlvs.size());
        assertEquals("F9", tlvs.get(1).get("tag"));
        assertEquals("F9", tlvs.get(2).get("parent"));
        // The lower-case f still matches DFDF4F.
        assertEquals("01", util.getTagValue(tlvs, "DFDF4f"));
        assertEquals("3030", util.getTagValue(tlvs, "8A"));
        assertEquals("", util.getTagValue(tlvs, "DFDF59"));
    }
}
