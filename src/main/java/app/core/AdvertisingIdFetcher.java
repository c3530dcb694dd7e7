/*
 * Reads the device advertising ID and its limit-ad-tracking flag from the Google Play services
 * advertising ID service on a background thread, then hands the result to a callback on the main
 * thread. fetch creates a fresh instance per request. start stores the handler and callback, then
 * spawns a worker. The worker binds the service, blocks in ServiceConnectionWaiter until the
 * binder arrives, and calls the service through AdvertisingIdProxy with raw Parcel transactions.
 * Successes and caught exceptions are posted through the main-looper handler, so the callbacks run
 * on the UI thread rather than on the worker.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdFetcher
{
    /**
     * Each call builds its own fetcher, so concurrent requests share no listener or handler; the
     * lock covers only construction and thread start, not the lookup itself.
     */
    public static synchronized void fetch(Context context, Callback callback)
    {
        new AdvertisingIdFetcher().start(context, callback);
    }

    // Binds to the Play services advertising ID service and reads the ID through its binder interface.
    private void queryAdvertisingId(Context context)
    {
        try
        {
            // Throws NameNotFoundException when that package is absent, which skips binding
            // entirely and is reported by the outer catch.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            ServiceConnectionWaiter serviceConnectionWaiter = new ServiceConnectionWaiter();

            try
            {
                // BIND_AUTO_CREATE starts the service if needed; the call returns before the
                // connection exists, so the binder has to be awaited below.
                if (context.bindService(intent, serviceConnectionWaiter, Context.BIND_AUTO_CREATE))
                {
                    // Blocks this worker thread until onServiceConnected delivers the binder; that
                    // callback arrives on the main thread, which is why the lookup cannot run
                    // there.
                    AdvertisingIdProxy advertisingIdProxy = new AdvertisingIdProxy(serviceConnectionWaiter.takeBinder());
                    String advertisingId = advertisingIdProxy.getAdvertisingId();

                    // A null or empty ID counts as a failure and is never passed to onSuccess.
                    if (TextUtils.isEmpty(advertisingId))
                    {
                        notifyError(new Exception("1"));
                    }
                    else
                    {
                        // Asks the service for the flag, passing true as the call's single int
                        // argument.
                        boolean isLimitedAdvertisingId = advertisingIdProxy.queryLimitAdTracking(true);
                        notifySuccess(new AdvertisingIdResult(advertisingId, isLimitedAdvertisingId));
                    }
                }
            }
            catch (Exception exception)
            {
                notifyError(exception);
            }
            finally
            {
                // Runs after both the success and the failure path, so the connection is released
                // once the binder calls are done.
                context.unbindService(serviceConnectionWaiter);
            }

        }
        catch (Exception exception)
        {
            notifyError(exception);
        }
    }


    /**
     * Posting to the main looper makes onError run on the UI thread; the listener is read when the
     * runnable runs, not when it is posted.
     */
    protected void notifyError(final Exception exception)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                  listener.onError(exception);
                }
            }
        });
    }

    protected void notifySuccess(final AdvertisingIdResult result)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onSuccess(result);
                }
            }
        });
    }

    /**
     * handler and listener are assigned before the worker starts, and Thread.start makes those
     * writes visible to the worker.
     */
    protected void start(final Context context, Callback callback)
    {
        handler = new Handler(Looper.getMainLooper());
        listener = callback;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                queryAdvertisingId(context);
            }
        }).start();
    }



    protected Callback listener;
    protected Handler handler;
    protected class ServiceConnectionWaiter implements ServiceConnection
    {
        /**
         * Capacity one holds the single binder handed from the main-thread callback to the waiting
         * worker.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue(1);
        boolean connected = false;

        /**
         * A second call throws IllegalStateException; the first call blocks in take until a binder
         * has been queued.
         */
        public IBinder takeBinder() throws InterruptedException
        {
            if (connected)
            {
                throw new IllegalStateException();
            }
            else
            {
                connected = true;
                return binderQueue.take();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            try
            {
                binderQueue.put(binder);
            }
            catch (InterruptedException interruptedException)
            {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    }

    protected class AdvertisingIdProxy implements IInterface
    {
        private IBinder binder;
        public AdvertisingIdProxy(IBinder binder)
        {
            this.binder = binder;
        }

        @Override
        public IBinder asBinder()
        {
            return binder;
        }

        /**
         * Sends FIRST_CALL_TRANSACTION with only the interface token; readException rethrows any
         * exception the service wrote into the reply before the string is read. Both parcels are
         * recycled in finally, even if the call throws.
         */
        public String getAdvertisingId() throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try
            {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();

                return reply.readString();
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }

        public boolean queryLimitAdTracking(boolean limitAdTracking) throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try
            {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(limitAdTracking ? 1 : 0);
                // Uses the transaction code after the one getAdvertisingId uses; any nonzero int
                // in the reply reads as true.
                binder.transact(IBinder.FIRST_CALL_TRANSACTION+1, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            }
            finally
            {
                reply.recycle();
                data.recycle();
            }
        }
    }

    public interface Callback
    {
        void onSuccess(AdvertisingIdResult result);
        void onError(Exception e);
    }

    public class AdvertisingIdResult
    {
        private final String advertisingId;
        private final boolean limitAdTracking;

        AdvertisingIdResult(String advertisingId, boolean limitAdTracking)
        {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        public String getAdvertisingId()
        {
            return advertisingId;
        }
    }
}
