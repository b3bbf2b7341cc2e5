/*
 * Checks the two binder interfaces end to end. Calls go through asInterface on a forwarding
 * binder, so a proxy marshals them into a Parcel and the stub's answers come back through it. Each
 * test also checks the no-op default class, and checks that an implementation set with
 * setDefaultImpl answers calls made on a binder that handles none of the interface's transactions.
 */
package cn.renrador.pen.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.pen.IRemoteRobotInterceptCallback;
import logpush.ILogPushServer;

@RunWith(RobolectricTestRunner.class)
public class BinderInterfacesTest {

    /** A binder that is not local: every transaction is passed on to the stub behind it. */
    private static IBinder remote(final Binder stub) {
        // This binder is not the stub itself, so it offers no local interface and asInterface must
        // wrap it in a proxy. Each transaction is forwarded unchanged to the stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void interceptCallbackWritesThroughProxyAndStub() throws RemoteException {
        // A one-slot array, because the anonymous stub cannot assign to a local variable.
        final byte[][] received = new byte[1][];
        IRemoteRobotInterceptCallback.Stub stub = new IRemoteRobotInterceptCallback.Stub() {
            @Override
            public boolean write(byte[] data) {
                received[0] = data;
                // Answers true only for more than one byte, so the two writes below expect true
                // and then false.
                return data.length > 1;
            }
        };
        IRemoteRobotInterceptCallback proxy = IRemoteRobotInterceptCallback.Stub.asInterface(remote(stub));
        assertTrue(proxy.write(new byte[]{1, 2}));
        assertEquals(2, received[0][1]);
        assertFalse(proxy.write(new byte[]{3}));
        // The default implementation keeps nothing and answers false.
        assertFalse(new IRemoteRobotInterceptCallback.Default().write(new byte[]{1, 2}));

        // a remote that doesn't know the call falls back on the default implementation
        IRemoteRobotInterceptCallback.Stub.setDefaultImpl(stub);
        // setDefaultImpl is set on the class, so it stays in effect for later calls; here the
        // bytes reach the stub even though the binder itself handles nothing.
        assertTrue(IRemoteRobotInterceptCallback.Stub.asInterface(new Binder()).write(new byte[]{7, 8}));
        assertEquals(7, received[0][0]);
    }

    @Test
    public void logPushServerPushesAndFetchesThroughProxyAndStub() throws RemoteException {
        ILogPushServer.LogPushStub stub = new ILogPushServer.LogPushStub() {
            private String last;

            @Override
            public void pushLog(String id) {
                last = id;
            }

            @Override
            public String fetchLog() {
                return "log of " + last;
            }
        };
        // Push and fetch travel as two separate transactions, and the stub keeps the id between
        // them.
        ILogPushServer proxy = ILogPushServer.LogPushStub.asInterface(remote(stub));
        proxy.pushLog("pen-7");
        assertEquals("log of pen-7", proxy.fetchLog());
        // The empty server answers null.
        assertNull(new ILogPushServer.EmptyLogPushServer().fetchLog());

        ILogPushServer.LogPushStub.setDefaultImpl(stub);
        // The default set just above serves both calls, so the id pushed through this binder comes
        // back from fetchLog.
        ILogPushServer unknown = ILogPushServer.LogPushStub.asInterface(new Binder());
        unknown.pushLog("pen-8");
        assertEquals("log of pen-8", unknown.fetchLog());
    }
}
