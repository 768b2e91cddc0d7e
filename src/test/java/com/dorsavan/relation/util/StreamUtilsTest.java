package com.dorsavan.relation.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamUtilsTest {

    @After
    public void clearSetting() {
        System.clearProperty("relation.server.host");
    }

    @Test
    public void withoutSettingTheConstantsAddressesAreUsed() {
        assertEquals("http://203.0.113.10:60010/PersonalConnections/requestData", StreamUtils.getRequestUrl());
        assertEquals("http://content.example/Human/7/thumb_a.jpg", StreamUtils.getContentUrl("7", "a.jpg", true));
        assertEquals("http://content.example/apk/Relation_release.apk", StreamUtils.getDownloadApkUrl());
        assertEquals("http://203.0.113.10:60020/signalr/", StreamUtils.getHubUrl());
        assertEquals("https://play.google.com/store/apps/details?id=com.dorsavan.relation",
                StreamUtils.getMarketUrl("com.dorsavan.relation"));
    }

    @Test
    public void theSettingPointsEveryServerAtItsHost() {
        System.setProperty("relation.server.host", "127.0.0.1");
        assertEquals("http://127.0.0.1:60010/PersonalConnections/requestData", StreamUtils.getRequestUrl());
        assertEquals("http://127.0.0.1:60010/PersonalConnections/UploadGroupImage?mc=123&gs=7",
                StreamUtils.getGroupImageUploadUrl("123", "7"));
        assertEquals("http://127.0.0.1:60010/PersonalConnections/UploadProfile?mc=123",
                StreamUtils.getProfileImageUploadUrl("123"));
        assertEquals("http://127.0.0.1:60030/Human/123/a.jpg", StreamUtils.getContentUrl("123", "a.jpg", false));
        assertEquals("http://127.0.0.1:60030/apk/Relation_release.apk", StreamUtils.getDownloadApkUrl());
        assertEquals("http://127.0.0.1:60020/signalr/", StreamUtils.getHubUrl());
        assertEquals("http://127.0.0.1:60040/store/apps/details?id=com.dorsavan.relation",
                StreamUtils.getMarketUrl("com.dorsavan.relation"));
    }
}
