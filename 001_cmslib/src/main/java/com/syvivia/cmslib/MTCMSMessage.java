/*
 * Parses and builds the TLV messages described below. The byte constructor keeps the array it is
 * given and walks only the top-level entries from util.parseTLVData. It reads C0 to C3 as the
 * unsigned first byte of their value, and takes the value of the first other top-level tag as the
 * data. The parts constructor writes one-byte header TLVs and one data TLV in hex, then passes the
 * bytes to the byte constructor, so both paths share one parser.
 */
package com.syvivia.cmslib;

import java.util.HashMap;

/**
 * A message is a TLV list: C0 message type (1 request, 2 response, 3 notification), C1
 * application id, C2 command id, C3 result code (in responses), then one data TLV.
 */
public class MTCMSMessage {

    private int messageType;
    private int applicationID;
    private int commandID;
    private int resultCode;
    /**
     * Empty rather than null when no data TLV is present.
     */
    private byte[] data = new byte[0];
    private byte[] messageBytes;

    public MTCMSMessage(String hex) {
        this(util.getByteArrayFromHexString(hex));
    }

    public MTCMSMessage(byte[] bytes) {
        messageBytes = bytes;
        boolean hasData = false;
        for (HashMap<String, String> tlv : util.parseTLVData(bytes, false, "")) {
            // Nested entries are skipped so that tags inside the data value never overwrite the
            // header fields.
            if (!tlv.get("parent").isEmpty()) {
                continue;
            }
            byte[] value = util.getByteArrayFromHexString(tlv.get("value"));
            // Unsigned first byte: 0x96 reads as 150, and an empty value reads as 0.
            int number = value.length > 0 ? value[0] & 0xFF : 0;
            switch (tlv.get("tag")) {
                case "C0":
                    messageType = number;
                    break;
                case "C1":
                    applicationID = number;
                    break;
                case "C2":
                    commandID = number;
                    break;
                case "C3":
                    resultCode = number;
                    break;
                default:
                    //  the data TLV's tag is kept by the message bytes
                    if (!hasData) {
                        data = value;
                        hasData = true;
                    }
            }
        }
    }

    public MTCMSMessage(int messageType, int applicationID, int commandID, int dataTag, byte[] data) {
        this(util.getByteArrayFromHexString(String.format("C001%02XC101%02XC201%02X", messageType, applicationID, commandID)
                + util.makeTLV(String.format("%02X", dataTag), util.getHexString(data))));
    }

    public int getMessageType() {
        return messageType;
    }

    public int getApplicationID() {
        return applicationID;
    }

    public int getCommandID() {
        return commandID;
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getMessageBytes() {
        return messageBytes;
    }
}
