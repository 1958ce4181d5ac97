package com.syvivia.cmslib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class util {

    public static String getHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static byte[] getByteArrayFromHexString(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * Tag, BER length and value, all in hex: makeTLV("DF45", "02") gives "DF450102".
     */
    public static String makeTLV(String tag, String hexValue) {
        int len = hexValue.length() / 2;
        String lenHex;
        if (len < 0x80) {
            lenHex = String.format("%02X", len);
        } else if (len < 0x100) {
            lenHex = String.format("81%02X", len);
        } else {
            lenHex = String.format("82%04X", len);
        }
        return tag + lenHex + hexValue;
    }

    /**
     * One map per TLV in order, with "tag", "len" (decimal), "value" (hex) and "parent". The
     * inner TLVs of a constructed tag follow it, with that tag as their parent.
     */
    public static List<HashMap<String, String>> parseTLVData(byte[] data, boolean hasSizeHeader, String parentTag) {
        List<HashMap<String, String>> tlvs = new ArrayList<>();
        int i = hasSizeHeader ? 2 : 0;
        while (i < data.length) {
            //  tag: more bytes follow a first byte of xx11111, then each byte with bit 8 set
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            if (i >= data.length) {
                break;
            }
            String tag = getHexString(Arrays.copyOfRange(data, start, i));
            boolean constructed = (data[start] & 0x20) != 0;

            //  length: one byte below 0x80, else 0x8n and n bytes
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    len = (len << 8) + (data[i++] & 0xFF);
                }
            }
            if (i + len > data.length) {
                break;
            }
            byte[] value = Arrays.copyOfRange(data, i, i + len);
            i += len;

            HashMap<String, String> tlv = new HashMap<>();
            tlv.put("tag", tag);
            tlv.put("len", Integer.toString(len));
            tlv.put("value", getHexString(value));
            tlv.put("parent", parentTag);
            tlvs.add(tlv);
            if (constructed) {
                tlvs.addAll(parseTLVData(value, false, tag));
            }
        }
        return tlvs;
    }

    /**
     * The value of the first TLV with this tag, ignoring case; "" when there is none.
     */
    public static String getTagValue(List<HashMap<String, String>> tlvs, String tag) {
        for (HashMap<String, String> tlv : tlvs) {
            if (tlv.get("tag").equalsIgnoreCase(tag)) {
                return tlv.get("value");
            }
        }
        return "";
    }
}
