/*
 * Two checks without a screen. The auth signature exists only after StartTesting.logIn.
 * LoginViewModel.handleLoginUri saves the user id, private key and service id from the redirect
 * query, while a URI without them leaves no user data.
 */
package ru.torritra.torritra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.torritra.torritra.auth.LoginViewModel;
import ru.torritra.torritra.utils.AppPreferences;

/** The rules the login and signed requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signatureIsMd5OfUserIdAndPrivateKeyOnlyWhenLoggedIn() {
        assertNull(AppPreferences.getAuthSignature(app));
        StartTesting.logIn(app);
        // A fixed expected value for the user id and private key that logIn stores.
        assertEquals("9e9fa4a76f2f49374b6fefe649a54107", AppPreferences.getAuthSignature(app));
    }

    @Test
    public void loginRedirectQueryIsSavedAndAnyOtherUriGivesNoUser() {
        StartTesting.setUp();
        LoginViewModel model = new LoginViewModel(app);
        model.handleLoginUri("https://service.example/mobile/oauth?user_id=42&private_key=p%2Fk&service_id=9");
        assertEquals("42", AppPreferences.getUserId(app));
        // The key is URL-decoded, so p%2Fk is stored as p/k.
        assertEquals("p/k", AppPreferences.getPrivateKey(app));
        assertEquals("9", AppPreferences.getServiceId(app));
        model.cancelLogIn();

        // Placeholder user data is set first, so the null afterwards shows that handling the bare
        // URI cleared it.
        model.getUserDataSource().setValue(new ru.torritra.torritra.auth.UserData(null, "x", null, null, null));
        model.handleLoginUri("https://service.example/mobile/oauth");
        assertNull(model.getUserData().getValue());
    }
}
