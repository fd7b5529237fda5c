package com.torlaVio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torlaVio.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one in use (SET_DOWNLOADED): the
 * item KEY becomes DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME, the registered one or
 * else the one in the file, and the file is saved. Answers SAVED or ERROR with the request's
 * extras, on a worker thread.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !"com.torlaVio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))  return;
        String filename = request.getStringExtra("com.torlaVio.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.torlaVio.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPath(key, request.getStringExtra("com.torlaVio.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.torlaVio.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
