// Stand-in for Zebra's EMDK profile manager (no vendor SDK here). With PROFILE_FLAG.SET it keeps a
// named profile whose extra data is well-formed XML (the host has no device settings to apply it
// to) and refuses an unnamed or malformed one.
package com.symbol.emdk;

import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ProfileManager {

    public enum PROFILE_FLAG {
        SET
    }

    /** Profiles set so far, by name (process-wide, as on a device). */
    private static final Map<String, String> PROFILES = new ConcurrentHashMap<>();

    ProfileManager() {
    }

    public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, String[] extraData) {
        if (profileName == null || profileName.isEmpty() || flag != PROFILE_FLAG.SET) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, EMDKResults.EXTENDED_STATUS_CODE.BAD_ARGUMENT,
                    "a profile name and the SET flag are needed");
        }
        String xml = extraData == null || extraData.length == 0 ? null : extraData[0];
        try {
            DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            parser.setErrorHandler(new DefaultHandler()); // throws on malformed XML, prints nothing
            parser.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, EMDKResults.EXTENDED_STATUS_CODE.INVALID_PROFILE,
                    "profile " + profileName + " is not well-formed XML: " + e.getMessage());
        }
        PROFILES.put(profileName, xml);
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, EMDKResults.EXTENDED_STATUS_CODE.NONE,
                "profile " + profileName + " set");
    }
}
