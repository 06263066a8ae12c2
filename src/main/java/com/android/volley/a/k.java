package com.android.volley.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.File;

public class k {
    
    /**
     * 上传回调接口
     */
    private static a_2 a;
    
    
    /**
     * Creates a default instance of the worker pool and calls {@link com.android.volley.h#a()} on it.
     * 
     * @param context A {@link Context} used to build the user agent.
     * @param stack A {@link g} to use for the network, or null for default.
     * @return A started {@link com.android.volley.h} instance.
     */
    public static com.android.volley.h a(Context context, g stack, File cacheFile) {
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
                stack = new h();
            } else {
                // Below API level 9 the Apache HTTP client is used.
                stack = new e(AndroidHttpClient.newInstance(userAgent));
            }
        }

        com.android.volley.a.a_2 network = new com.android.volley.a.a_2(stack);
        com.android.volley.h queue = new com.android.volley.h(new c(cacheFile), network);
        queue.a(a);
        // The queue is started last, after the callback has been passed to it.
        queue.a();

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
