/*
 * Wraps the app-local LocalBroadcastManager in a lazily created singleton and keeps its own list
 * of the receivers registered through it. registerReceiver builds a filter, registers the receiver
 * and records it. unregisterReceiver and unregisterAll act only on receivers found in that list,
 * so one unregisterAll call undoes every registration made through this class. The register and
 * unregister methods return the singleton so calls can be chained.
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

public class BroadCastManager {
    private static BroadCastManager instance;
    /**
     * Receivers registered through this class; unregisterReceiver checks this list first, so a
     * receiver not registered here is skipped.
     */
    private List<BroadcastReceiver> receivers;
    private LocalBroadcastManager localBroadcastManager;

    private BroadCastManager(){
        receivers = new ArrayList<>();
        // Uses the application instance as context, which lives as long as the singleton.
        localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    }

    public static BroadCastManager getInstance() {
        if (instance == null) {
            instance = new BroadCastManager();
        }
        return instance;
    }

    public BroadCastManager registerReceiver(BroadcastReceiver receiver,String[] action,String dataScheme){
        IntentFilter intentFilter = new IntentFilter();
        // Every action goes into one filter, so the receiver fires for any of them.
        for (int i=0;i<action.length;i++){
            intentFilter.addAction(action[i]);
        }
        if(dataScheme!=null){
            intentFilter.addDataScheme(dataScheme);
        }
        localBroadcastManager.registerReceiver(receiver,intentFilter);
        receivers.add(receiver);
        return instance;
    }

    public BroadCastManager unregisterReceiver(BroadcastReceiver receiver){
        if(receivers.contains(receiver)) {
            localBroadcastManager.unregisterReceiver(receiver);
            receivers.remove(receiver);
        }
        return instance;
    }

    public void unregisterAll(){
        Iterator<BroadcastReceiver> iterator = receivers.iterator();
        while(iterator.hasNext()){
            localBroadcastManager.unregisterReceiver(iterator.next());
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is emptied.
            iterator.remove();
        }
    }

    public void sendBroadcast(Intent intent){
        localBroadcastManager.sendBroadcast(intent);
    }
}
