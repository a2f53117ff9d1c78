package ru.torritra.torritra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.torritra.torritra.BuildConfig;
import ru.torritra.torritra.auth.Route;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void authSignatureIsMd5OfUserIdAndPrivateKey() throws Exception {
        assertNull(AppPreferences.getAuthSignature(context));
        context.getSharedPreferences("ru.torritra.pref.USER_INFO", Context.MODE_PRIVATE).edit()
                .putString("user_id", "42").putString("private_key", "k3y").putString("service_id", "7").commit();
        assertEquals(md5("user_id=42k3y"), AppPreferences.getAuthSignature(context));
    }

    @Test
    public void routeWithoutMinVersionCodeForcesNoUpdate() {
        Route route = new Gson().fromJson("{\"endpoint_api\":\"https://api.test/\"}", Route.class);
        assertTrue(route.getMinVersionCode() <= BuildConfig.VERSION_CODE);
    }

    @Test
    public void savedEndpointsGetOneTrailingSlash() {
        Route route = new Route("", "", "", "", "https://api.test/v1", "https://widgets.test/", true, 18);
        AppPreferences.saveEndpoints(context, route);
        assertEquals("https://api.test/v1/", AppPreferences.getApiEndpoint(context));
        assertEquals("https://widgets.test/", AppPreferences.getWidgetEndpoint(context));
    }
}
