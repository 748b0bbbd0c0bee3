package com.applovin.mediation.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays MAX's part for the tests and the example: creates the adapter by its class name, hands it
 * parameters, and records each listener call that it receives; and the user's part on an ad.
 */
final class Max implements InvocationHandler {
    final List<String> calls = new ArrayList<>();
    private final Map<String, Object> firstArguments = new HashMap<>();
    private final boolean print;

    Max(boolean print) {
        this.print = print;
    }

    static MonetrixAdsMediationCustomAdapter newAdapter() throws ReflectiveOperationException {
        AppLovinSdk sdk = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication());
        sdk.getSettings().setVerboseLogging(true);
        return (MonetrixAdsMediationCustomAdapter) Class
                .forName("com.applovin.mediation.adapters.MonetrixAdsMediationCustomAdapter")
                .getConstructor(AppLovinSdk.class)
                .newInstance(sdk);
    }

    /** MAX's parameters: each getter named in the pairs answers its value, the others null. */
    static <T> T parameters(Class<T> type, Object... getterValuePairs) {
        Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < getterValuePairs.length; i += 2) {
            answers.put((String) getterValuePairs[i], getterValuePairs[i + 1]);
        }
        return proxy(type, (proxy, method, args) -> answers.getOrDefault(method.getName(),
                method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    static Bundle serverParameters(String... keyValuePairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            bundle.putString(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return bundle;
    }

    /** A MAX listener of the given type whose calls are recorded. */
    <T> T listener(Class<T> type) {
        return proxy(type, this);
    }

    /** The first argument of the latest call of that name. */
    Object argument(String call) {
        return firstArguments.get(call);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        calls.add(method.getName());
        firstArguments.put(method.getName(), args == null ? null : args[0]);
        if (print) {
            System.out.println("MAX <- " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
        }
        return null;
    }

    static void userClicksAndCloses() {
        Dialog ad = ShadowDialog.getLatestDialog();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ad.onBackPressed();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
