/*
 * Wraps the app's LocalBroadcastManager in a lazily created singleton, so broadcasts stay inside
 * this process. Callers register receivers for a set of actions and may chain the calls. Each
 * registered receiver is tracked so that one unregisterAll call can later detach them all.
 */
package com.priravo.preventfraud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.priravo.preventfraud.config.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BroadcastRegistry {

    private List<BroadcastReceiver> receivers;
    private LocalBroadcastManager localBroadcastManager;
    private static BroadcastRegistry instance;

    private BroadcastRegistry() {
        receivers = new ArrayList<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    }

    public static BroadcastRegistry getInstance(){
        if(instance == null){
            instance = new BroadcastRegistry();
        }
        return instance;
    }

    /**
     * Every action in the array goes into one filter. A non-null dataSchema also requires that
     * scheme, so intents without matching data are not delivered. The singleton is returned so
     * calls can be chained.
     */
    public BroadcastRegistry registerReceiver(BroadcastReceiver receiver, String[] actions,String dataSchema){
        IntentFilter intentFilter = new IntentFilter();
        for(int i = 0;i < actions.length;i++){
            intentFilter.addAction(actions[i]);
        }
        if(dataSchema != null){
            intentFilter.addDataScheme(dataSchema);
        }
        localBroadcastManager.registerReceiver(receiver, intentFilter);
        receivers.add(receiver);
        return instance;
    }

    public void unregisterAll(){
        // Removing through the iterator empties the tracking list as it walks, so a second call
        // finds nothing to unregister.
        for(Iterator<BroadcastReceiver> it = receivers.iterator();it.hasNext();){
            BroadcastReceiver receiver = it.next();
            localBroadcastManager.unregisterReceiver(receiver);
            it.remove();
        }
    }

    public void sendBroadcast(Intent intent){
        localBroadcastManager.sendBroadcast(intent);
    }

}
