/*
 * Holds one app install's version, device type, OS version and screen and device sizes, and moves
 * them between a binary stream, a string map and a packed version number. Versions are kept as
 * longs made by encodeVersion, which packs up to four dotted parts one byte each, and read turns
 * them back into text with decodeVersion so setParameters can publish readable names. read and
 * write must keep the same field order, and check gives a number over the same fields that a
 * caller can store next to the written data.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.ObjectUtil;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppInstanceValues {
    private Long version;
    private String deviceType;
    private Long osVersion;
    private Integer screenWidth;
    private Integer screenHeight;
    private Integer deviceWidth;
    private Integer deviceHeight;

    // not serialized; rebuilt from the encoded versions when read
    private transient String versionName;
    private transient String osVersionName;

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Long getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(Long osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVersionName() {
        return osVersionName;
    }

    public void setOsVersionName(String osVersionName) {
        this.osVersionName = osVersionName;
    }

    public Integer getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    public Integer getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
    }

    public Integer getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(Integer deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public Integer getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(Integer deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    /**
     * Puts the decoded version names rather than the packed numbers, so versionName and
     * osVersionName must already be set by read or by the setters; the four size fields are
     * unboxed by Integer.toString and so must not be null.
     */
    public void setParameters(Map<String, ? super String> parameters) {
        parameters.put("version", versionName);
        parameters.put("deviceType", deviceType);
        parameters.put("osVersion", osVersionName);
        parameters.put("screenWidth", Integer.toString(screenWidth));
        parameters.put("screenHeight", Integer.toString(screenHeight));
        parameters.put("deviceWidth", Integer.toString(deviceWidth));
        parameters.put("deviceHeight", Integer.toString(deviceHeight));
    }

    @Override
    public boolean equals(Object obj) {
        // Only the seven serialized fields take part; the transient version names are not
        // compared.
        boolean retVal = false;
        if (obj instanceof AppInstanceValues) {
            AppInstanceValues otherValues = (AppInstanceValues) obj;
            retVal = ObjectUtil.isEqual(version, otherValues.version) && ObjectUtil.isEqual(deviceType, otherValues.deviceType)
                    && ObjectUtil.isEqual(osVersion, otherValues.osVersion) && ObjectUtil.isEqual(screenWidth, otherValues.screenWidth)
                    && ObjectUtil.isEqual(screenHeight, otherValues.screenHeight) && ObjectUtil.isEqual(deviceWidth, otherValues.deviceWidth)
                    && ObjectUtil.isEqual(deviceHeight, otherValues.deviceHeight);
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        // Adds up each field's hash, counting null as zero, over the same seven fields equals
        // compares, so the order of the fields does not change the result.
        int code = 0;
        code += version != null ? version.hashCode() : 0;
        code += deviceType != null ? deviceType.hashCode() : 0;
        code += osVersion != null ? osVersion.hashCode() : 0;
        code += screenWidth != null ? screenWidth.hashCode() : 0;
        code += screenHeight != null ? screenHeight.hashCode() : 0;
        code += deviceWidth != null ? deviceWidth.hashCode() : 0;
        code += deviceHeight != null ? deviceHeight.hashCode() : 0;
        return code;
    }

    /**
     * Reads in exactly the order write emits: version as an unsigned int, device type as UTF, OS
     * version, then four unsigned shorts, so changing either method alone breaks existing data.
     * Always returns null.
     */
    public Object read(ExtendedDataInputStream in) throws IOException {
        version = in.readUnsignedInt();
        versionName = decodeVersion(version);
        deviceType = in.readUTF();
        osVersion = in.readUnsignedInt();
        osVersionName = decodeVersion(osVersion);

        screenWidth = in.readUnsignedShort();
        screenHeight = in.readUnsignedShort();
        deviceWidth = in.readUnsignedShort();
        deviceHeight = in.readUnsignedShort();
        return null;
    }

    public Object write(ExtendedDataOutputStream os) throws IOException {
        os.writeUnsignedInt(version);
        os.writeUTF(deviceType);
        os.writeUnsignedInt(osVersion);

        // writeShort keeps the low 16 bits and read uses readUnsignedShort, so sizes round-trip
        // only within 0 to 65535.
        os.writeShort(screenWidth);
        os.writeShort(screenHeight);
        os.writeShort(deviceWidth);
        os.writeShort(deviceHeight);
        return null;
    }

    /**
     * The argument is not used; the result mixes each non-null field with its own divisor or
     * modulus, e.g. screenWidth 1080 adds 154 (1080 / 7) and deviceHeight 1920 adds 6 (1920 % 11).
     */
    public long check(Object writeCheckInfo) {
        long check = 0;
        check += version != null ? version / 2 : 0;
        check += deviceType != null ? deviceType.hashCode() : 0;
        check += osVersion != null ? osVersion % 17 : 0;

        check += screenWidth != null ? screenWidth / 7 : 0;
        check += screenHeight != null ? screenHeight / 5 : 0;
        check += deviceWidth != null ? deviceWidth / 3 : 0;
        check += deviceHeight != null ? deviceHeight % 11 : 0;
        return check;
    }

    /**
     * Returns 0 for null or for any text that fails to parse, and logs the failure. The first run
     * of dotted digits in the text is taken, and each part goes into one byte from the top down,
     * so "1.2.3" gives (1<<24)|(2<<16)|(3<<8) = 16909056.
     */
    public static long encodeVersion(String version) {
        long encodedVersion = 0;
        if (version == null) {
            return 0;
        }
        try {
            String cleanedVersion = null;
            // should be ints split by '.'s should only be at most 4 ints, but here I'm just checking for anything with digits and '.'.  After I find something that works then I'll
            // set cleaned version to it
            Pattern p = Pattern.compile("(([0-9])+\\.){0,3}([0-9])+");
            Matcher matcher = p.matcher(version);
            if (matcher.find()) {
                cleanedVersion = version.substring(matcher.start(), matcher.end());
            }
            if (cleanedVersion != null) {
                int versionCount = 0;
                int start = 0;
                int i;
                int j;
                // Each pass finds the next dot or the end, parses the digits before it and shifts
                // them into byte 3 - versionCount; the loop stops after four parts, and any text
                // left over then throws below.
                for (i = 0; versionCount < 4; i = j + 1, versionCount++) {
                    for (j = i; j < cleanedVersion.length(); j++) {
                        if (!Character.isDigit(cleanedVersion.charAt(j))) {
                            if (cleanedVersion.charAt(j) == '.') {
                                break;
                            }
                            throw new Exception("Invalid character");
                        }
                    }
                    // A part with no digits fails here.
                    if (start == j) {
                        throw new Exception("Bad dot formatting");
                    }
                    int ver = Integer.parseInt(cleanedVersion.substring(start, j));

                    encodedVersion |= ((long) ver) << (3 - versionCount) * 8;
                    start = j + 1;
                    // Stops once the last character is used, so a version with fewer than four
                    // parts leaves its lower bytes zero.
                    if (start >= cleanedVersion.length()) {
                        break;
                    }
                }
                if (start < cleanedVersion.length()) {
                    throw new Exception("Version too long");
                }
            }
        } catch (Exception e) {
            AnalyticsLog.w("Invalid version number " + version, e);
            encodedVersion = 0;
        }
        return encodedVersion;
    }

    /**
     * Walks the bytes from lowest to highest and prepends each one, skipping zero bytes until the
     * first non-zero one, so trailing zero parts vanish: 16909056 gives "1.2.3", and "1.2.0"
     * encodes and decodes back as "1.2". The top byte is always written, so 0 decodes as "0".
     */
    public static String decodeVersion(long version) {
        StringBuffer sb = new StringBuffer();
        boolean shouldAppend = false;
        for (int i = 0; i < 4; ++i) {
            long partialVersion = (version >>> (i * 8)) & 0xFF;
            if (partialVersion != 0 || i == 3 || shouldAppend) {
                // we don't insert a . the first time
                if (shouldAppend)
                    sb.insert(0, '.');
                sb.insert(0, partialVersion);
                shouldAppend = true;
            }
        }
        return sb.toString();
    }
}
