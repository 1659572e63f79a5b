/*
 * Defines a Binder contract with two calls, one that registers a callback and one that unregisters
 * it, together with the Stub and Proxy that carry those calls across processes. A caller turns an
 * IBinder into this interface with Stub.asInterface. That returns the local object when the binder
 * lives in the caller's process, and otherwise wraps the binder in a Proxy. The Proxy writes
 * DESCRIPTOR and the callback's binder into a Parcel and transacts with one of two codes. On the
 * receiving side, Stub.onTransact checks the token, rebuilds the callback and calls the concrete
 * service's method, so both sides must agree on DESCRIPTOR and on both codes.
 */
package com.dorvetix;

import android.os.IBinder;

/**
 * Binder interface through which clients register for the service's progress callbacks.
 */
public interface IRemoteService extends android.os.IInterface
{
public static abstract class Stub extends android.os.Binder implements com.dorvetix.IRemoteService
{
private static final java.lang.String DESCRIPTOR = "com.dorvetix.IRemoteService";
/** Construct the stub and attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.dorvetix.IRemoteService interface,
 * generating a proxy if needed.
 */
public static com.dorvetix.IRemoteService asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// queryLocalInterface finds an object only when attachInterface ran on this binder in this
// process, so a caller in the same process gets the service itself and skips parceling.
android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.dorvetix.IRemoteService))) {
return ((com.dorvetix.IRemoteService)iin);
}
return new com.dorvetix.IRemoteService.Stub.Proxy(obj);
}
public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_registerCallback:
{
// enforceInterface rejects a parcel whose leading token is not DESCRIPTOR, which the Proxy always
// writes first.
data.enforceInterface(DESCRIPTOR);
com.dorvetix.IRemoteServiceCallback _arg0;
_arg0 = com.dorvetix.IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
this.registerCallback(_arg0);
reply.writeNoException();
return true;
}
case TRANSACTION_unregisterCallback:
{
data.enforceInterface(DESCRIPTOR);
com.dorvetix.IRemoteServiceCallback _arg0;
_arg0 = com.dorvetix.IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
this.unregisterCallback(_arg0);
reply.writeNoException();
return true;
}
}
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.dorvetix.IRemoteService
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
public void registerCallback(com.dorvetix.IRemoteServiceCallback cb) throws android.os.RemoteException
{
transact(Stub.TRANSACTION_registerCallback, cb);
}
public void unregisterCallback(com.dorvetix.IRemoteServiceCallback cb) throws android.os.RemoteException
{
transact(Stub.TRANSACTION_unregisterCallback, cb);
}
private void transact(int code, com.dorvetix.IRemoteServiceCallback cb) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
// A null callback crosses as a null binder, and asInterface on the receiving side turns it back
// into null.
_data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
mRemote.transact(code, _data, _reply, 0);
// readException rethrows here any exception that the remote method reported through
// writeNoException's counterpart in the reply.
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
}
public void registerCallback(com.dorvetix.IRemoteServiceCallback cb) throws android.os.RemoteException;
public void unregisterCallback(com.dorvetix.IRemoteServiceCallback cb) throws android.os.RemoteException;
}
