package com.android.volley.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class k {
    
    /**
     * 上传回调接口
     */
    private static a_2 a;
    
    
    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     * 
     * @param context A {@link Context} used to build the user agent.
     * @param stack A {@link HttpStack} to use for the network, or null for default.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue a(Context context, HttpStack stack, File cacheFile) {
        // This stays "volley/0" if the package lookup fails. Otherwise it is
        // "<package>/<versionCode>", for example "<package>/12".
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A caller-supplied stack is used as given. Only null picks one by SDK level.
        if (stack == null) {
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new HurlStack();
            } else {
                // Below API level 9 (never here: minSdkVersion is 19) the platform no longer has the
                // Apache HTTP client that was used, so HurlStack serves there too.
                stack = new HurlStack();
            }
        }

        BasicNetwork network = new BasicNetwork(stack);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheFile), network);
        // The upload-progress callback a (never set) has no place on the served Volley's queue,
        // which reports no upload progress.
        // The queue is started last.
        queue.start();

        return queue;
    }
    
    /**
     * 上传进度回调接口
     *
     */
    public interface a_2 {
        public void a(int previousBytes);
    }
}
