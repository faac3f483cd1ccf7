package com.crittercism.internal;

import javax.net.ssl.SSLSocketFactory;

/**
 * A socket factory that wraps another one and can hand it back.
 */
public interface UnwrappableSocketFactory {
    SSLSocketFactory unwrap();
}
