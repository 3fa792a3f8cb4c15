/*
 * Serves an S3 API in process. Unlike Amazon S3, it checks no request signatures and keeps objects
 * only in memory.
 */
package com.obvetra.miniatlas.standin;

import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Stand-in for the content update's S3 server: S3Proxy, in process, on the app's endpoint
 * setting (a loopback address), over an in-memory blob store, with no authentication.
 */
public final class S3StandIn {
    private final S3Proxy mProxy;
    private final BlobStoreContext mContext;

    private S3StandIn(S3Proxy proxy, BlobStoreContext context) {
        mProxy = proxy;
        mContext = context;
    }

    /** Starts the server on the endpoint, e.g. "http://127.0.0.1:18080". */
    public static S3StandIn start(String endpoint) throws Exception {
        BlobStoreContext context = ContextBuilder.newBuilder("transient-nio2")
                .credentials("identity", "credential").build(BlobStoreContext.class);
        S3Proxy proxy = S3Proxy.builder().blobStore(context.getBlobStore())
                .endpoint(URI.create(endpoint))
                .awsAuthentication(AuthenticationType.NONE, null, null).build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        return new S3StandIn(proxy, context);
    }

    /** The server's content, for a test or the start to put objects in. */
    public BlobStore getBlobStore() {
        return mContext.getBlobStore();
    }

    public void stop() throws Exception {
        mProxy.stop();
        mContext.close();
    }
}
