/*
 * Supplies the factory that Kotlin's lazy calls once to build the login view model's user-data
 * MutableLiveData.
 */
package ru.torritra.torritra.auth;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Creates the user data holder on first access.
final class LiveDataInitializer extends Lambda<MutableLiveData<UserData>> implements Function0<MutableLiveData<UserData>> {

    public static final LiveDataInitializer INSTANCE = new LiveDataInitializer();

    @Override
    public final MutableLiveData<UserData> invoke() {
        return new MutableLiveData<>();
    }

    LiveDataInitializer() {
        // Arity 0 tells the Kotlin Lambda base that this function takes no arguments.
        super(0);
    }
}
