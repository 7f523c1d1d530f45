/*
 * Adds trust-manager recovery to ClassAwarePlatform. For factories of the supplied class, it
 * reflectively reads the factory's sslParameters field, then the trust manager held inside that
 * object.
 */
package tls.platform;

import java.util.Objects;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import reflect.Reflection;

/**
 * A platform that reads the trust manager using runtime reflection.
 */
public final class ReflectivePlatform extends ClassAwarePlatform {

    public final Class<?> sslParametersClass;


    public final Class<?> sslSocketFactoryClass;

    public ReflectivePlatform(Class sslSocketClass, Class sslSocketFactoryClass, Class sslParametersClass) {
        super(sslSocketClass);
        this.sslSocketFactoryClass = sslSocketFactoryClass;
        this.sslParametersClass = sslParametersClass;
    }

    @Override // tls.platform.Platform
    public javax.net.ssl.X509TrustManager trustManager(javax.net.ssl.SSLSocketFactory sslSocketFactory) throws IllegalAccessException {
        Object sslParameters = Reflection.readField(sslSocketFactory, sslParametersClass, "sslParameters");
        // A missing parameters object stops here with a NullPointerException instead of being
        // passed to the next reflective read.
        Objects.requireNonNull(sslParameters);
        X509TrustManager trustManager = (X509TrustManager) Reflection.readField(sslParameters, X509TrustManager.class, "x509TrustManager");
        if (trustManager == null) {
            // This fallback runs only when the x509TrustManager read yields null, and the result
            // may still be null.
            trustManager = (X509TrustManager) Reflection.readField(sslParameters, X509TrustManager.class, "trustManager");
        }
        return trustManager;
    }

    @Override // tls.platform.Platform
    public boolean matchesSocketFactory(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
        // A true result means the factory has the class whose fields trustManager reads.
        return this.sslSocketFactoryClass.isInstance(sslSocketFactory);
    }
}
