/*
 * Replaces ServiceWorkerController.getInstance under Robolectric with an anonymous controller
 * built anew on each call, whose settings getter yields null and whose client setter drops its
 * argument, so nothing registered on it takes effect.
 */
package com.zalvoto.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider, so the bridge gets a controller that does nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    public static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }
}
