/*
 * Carries one int value, such as a progress percentage, across processes through a Binder. A
 * receiver extends Stub, whose onTransact reads the int and calls valueChanged; a sender passes a
 * remote IBinder to asInterface and calls valueChanged on the returned Proxy, which parcels the
 * descriptor token and the int. Both sides must use the same DESCRIPTOR and transaction code.
 */
package com.dorvetix;

import android.os.IBinder;

public interface IRemoteServiceCallback extends android.os.IInterface
{
public static abstract class Stub extends android.os.Binder implements com.dorvetix.IRemoteServiceCallback
{
private static final java.lang.String DESCRIPTOR = "com.dorvetix.IRemoteServiceCallback";
/** Construct the stub and attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.dorvetix.IRemoteServiceCallback interface,
 * generating a proxy if needed.
 */
public static com.dorvetix.IRemoteServiceCallback asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// A binder in this same process yields the object itself, so calls skip parceling; otherwise a
// Proxy wraps the binder.
android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.dorvetix.IRemoteServiceCallback))) {
return ((com.dorvetix.IRemoteServiceCallback)iin);
}
return new com.dorvetix.IRemoteServiceCallback.Stub.Proxy(obj);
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
case TRANSACTION_valueChanged:
{
// Rejects a parcel whose token differs from DESCRIPTOR, the token the Proxy writes first.
data.enforceInterface(DESCRIPTOR);
int _arg0;
_arg0 = data.readInt();
this.valueChanged(_arg0);
return true;
}
}
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.dorvetix.IRemoteServiceCallback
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
public void valueChanged(int value) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(value);
// One-way with a null reply, so the caller does not wait and nothing is returned.
mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
// Runs even when transact throws, so the pooled parcel is always returned.
_data.recycle();
}
}
}
static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
public void valueChanged(int value) throws android.os.RemoteException;
}
