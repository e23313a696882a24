/*
 * Runs AccurateLabelScanner on one file inside a bound service and lets a caller wait for it. post
 * binds to the service, sends the path in a Message once connected, and blocks on a shared int
 * array until a reply code, a disconnect or a timeout, then unbinds. On the service side, onBind
 * starts a HandlerThread whose handler replies 11, runs the scan synchronously, then replies 100
 * to the Messenger in the message's replyTo. Because post is static and synchronized, at most one
 * request per process is in flight at a time.
 */
package com.dranoto.ma.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dranoto.ma.service.task.AccurateLabelScanner;
import com.dranoto.v2.ixritra.Log;

public class ScannerService extends Service {

    private static final String TAG = ScannerService.class.getName();
    public static final String FILE_PATH = "file.path";
    private Messenger messenger;
    private Handler handler;

    public ScannerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: " + this);
        HandlerThread handlerThread = new HandlerThread("ScannerService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The sender must set replyTo, as post does; both replies go to it.
                String filePath = msg.getData().getString(FILE_PATH);
                Log.d(TAG, "handleMessage: " + filePath);
                try {
                    Message message = Message.obtain();
                    message.what = 11;
                    msg.replyTo.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    // The scan runs on this handler thread, so further messages queue behind it;
                    // any Throwable is caught so that the 100 reply still goes out.
                    new AccurateLabelScanner(getApplicationContext(),filePath).run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "handleMessage: 000 ");
                try {
                    Message message = Message.obtain();
                    message.what = 100;
                    msg.replyTo.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        };
        messenger = new Messenger(handler);
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Each binding gets its own thread in onBind, which ends with the service.
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind: ");
        super.onRebind(intent);
    }

    /**
     * Connection callbacks, and the reply Handler created inside onServiceConnected, run on the
     * main thread, so post must be called from another thread; called on the main thread, the wait
     * below holds them back and post leaves only through the 5 s limit.
     */
    public static synchronized void post(Context context, final String filePath) {
        // lock[0]: 0 binding, 1 connected, 2 disconnected, 3 binding died, 11 scan started, 100 scan finished or failed
        final int[] lock = new int[]{0};
        // Unbound when post returns, so the service can stop once the scan is done.
        ServiceConnection connection = null;
        try {
            context.getApplicationContext().bindService(new Intent(context.getApplicationContext(), ScannerService.class), connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected: ");
                    synchronized (lock) {
                        lock[0] = 1;
                        lock.notifyAll();
                    }
                    Messenger messenger = new Messenger(service);
                    try {
                        final Message message = Message.obtain();
                        message.getData().putString(FILE_PATH, filePath);

                        // new Handler() binds to the looper of the thread running
                        // onServiceConnected, which is where the 11 and 100 replies are handled.
                        message.replyTo = new Messenger(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                Log.d(TAG, "handleMessage: 001 ");
                                synchronized (lock) {
                                    lock[0] = msg.what;
                                    lock.notifyAll();
                                }

                                super.handleMessage(msg);
                            }
                        });
                        messenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected: ");
                    synchronized (lock) {
                        lock[0] = 2;
                        lock.notifyAll();
                    }
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    Log.d(TAG, "onBindingDied: ");
                    synchronized (lock) {
                        lock[0] = 3;
                        lock.notifyAll();
                    }
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            e.printStackTrace();
            synchronized (lock) {
                // Reporting 100 makes the loop below return at once instead of waiting out the 5 s
                // limit for a bind that never started.
                lock[0] = 100;
                lock.notifyAll();
            }
        }
        // Both limits count from this moment, not from connection: if the service connects at 3 s
        // and nothing more arrives by 10 s, the loop breaks and unbinds.
        long startTime = System.currentTimeMillis();
        try {
            while (true) {
                synchronized (lock) {
                    Log.d(TAG, "post: " + lock[0] + " " + (System.currentTimeMillis() - startTime));
                    // State 0 also covers a bindService that returned false without throwing; such
                    // a call ends here after 5 s.
                    if (lock[0] == 0) {
                        if (System.currentTimeMillis() - startTime > 5000) {
                            break;
                        }
                    } else if (lock[0] == 1) {
                        if (System.currentTimeMillis() - startTime > 10000) {
                            break;
                        }
                    } else {
                        // Code 11 matches no case and has no time limit, so once the scan has
                        // started post waits for 100, a disconnect or a dead binding however long
                        // the scan takes.
                        switch (lock[0]) {
                            case 2:
                            case 3:
                            case 100:
                                return;
                        }
                    }
                    try {
                        // wait(500) wakes on each notifyAll and otherwise every half second, so
                        // the time limits are checked at that step.
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            try {
                context.getApplicationContext().unbindService(connection);
            } catch (Throwable e) {
                // A bindService that threw left nothing bound.
                e.printStackTrace();
            }
        }

    }
}
