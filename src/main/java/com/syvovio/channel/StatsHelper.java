package com.syvovio.channel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.UpdateManager;
import com.syvovio.chat.ChatInitializer;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.exception.CatchedException;
import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TCAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

public class StatsHelper {
    /**
     * Set either by the mismatch branch of init or at the end of logWelcome.
     */
    private static boolean initialized = false;

	/**
	 * The outer checks run without a lock. The synchronized re-check makes sure only one thread
	 * runs logWelcome, which sets the flag before the lock is released.
	 */
	public static void init(final Context context) {
		if (!initialized) {
		    if (!checkSignature(context)) {
		        Toast.makeText(context, "您使用的是非官方版本, 程序将于5秒后退出", Toast.LENGTH_LONG).show();
		        // 签名不符: 让接口地址失效, 5秒后退出
		        ApiConstants ac = new ApiConstants() {
		        };
		        try {
                    ac.setServerUrl(new URL("http://0.0.0.0/"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
		        // The wait runs on a background thread so the toast can show. An interrupt cuts
		        // the wait short but still exits.
		        new Thread(new Runnable() {
		            @Override
		            public void run() {
		                try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
		                UpdateManager.getInstance().exit(context, false);
		            }
		        }).start();
		        // Setting the flag here keeps a second init from showing the toast again or
		        // starting another exit thread.
		        initialized = true;
		    } else if (!initialized) {
		        synchronized (StatsHelper.class) {
    	            if (!initialized) {
    		            Context ctx = context.getApplicationContext();
    		            // The install channel is read first. If it has to fall back to getChannel,
    		            // that call also fills the cache the next line reads.
    		            String installChannel = ChannelUtil.getInstallChannel(ctx, "common");
    		            String channel = ChannelUtil.getChannel(ctx, "common");
    		            logWelcome(ctx, ChatInitializer.isMainProcess(ctx), installChannel, channel, "common");
    	            }
		        }
            }
		}
	}
	
	/**
	 * Crash reporting starts in every process, TalkingData only in the main one. The version name
	 * is the fixed string plus any VER_MISC meta-data, then " (common/release)". For example,
	 * VER_MISC "-b" gives "2.2.18.8422-b (common/release)". The welcome line goes to the log and
	 * to the crash report as user data.
	 */
	private static void logWelcome(Context context, boolean mainProcess, String installChannel, String channel, String codeChannel) {
		initCrash(context, codeChannel);
		if (mainProcess) {
			initTalkingData(context, channel, installChannel);
		}
		
		String buildTime = null;
        String versionName = "2.2.18.8422";
        String VER_MISC = null;
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            VER_MISC = bundle.getString("VER_MISC");
            buildTime = bundle.getString("BUILD_TIME");
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the package is not found, both values stay null, and buildTime prints as "null" in
        // the message.
        if (VER_MISC != null) {
            versionName += VER_MISC;
        }
        versionName += " (common/release)";
		String welcome = String.format("Welcome to %s(%s),installChannel=%s,curChannel=%s,codeChannel=%s,buildTime=%s.", "com.syvovio.mhome", versionName, installChannel, channel, codeChannel, buildTime);
        Logger.logInfo("StatsUtil", welcome);
        CrashReport.putUserData(context, "welcome", welcome);
        initialized = true;
	}

	private static void initCrash(Context context, String codeChannel) {
	    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
	    strategy.setAppChannel(codeChannel);
	    strategy.setAppVersion("2.2.18");
	    strategy.setAppPackageName("com.syvovio.mhome");
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
	}
	
    /**
     * The app id comes from the TD_APP_ID meta-data, and TalkingData is given the current channel.
     * Any exception there, such as absent meta-data, is logged instead of thrown.
     */
    private static void initTalkingData(Context context, String channel, String installChannel) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo ai = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            TCAgent.LOG_ON = false;// terminal log
            TCAgent.init(context, ai.metaData.getString("TD_APP_ID"), channel);
            TCAgent.setReportUncaughtExceptions(true);
        } catch (Exception e) {
            Logger.logError("StatsUtil", e);
        }

        // 安装信息(使用安装时的channel)
        trackEventWithValue(context, "installChannel", installChannel);
    }
    
    public static void onStart(Activity activity) {
        if (!initialized) {
            return;
        }
    }
    
    public static void onStop(Activity activity) {
        if (!initialized) {
            return;
        }
    }

	/**
	 * 当Activity弹出时调用onPause
	 */
	public static void onPause(Activity activity) {
		if (!initialized) {
			return;
		}
		TCAgent.onPause(activity);
	}

	/**
	 * 当Activity开始时调用onResume
	 */
	public static void onResume(Activity activity) {
		if (!initialized) {
			return;
		}
		TCAgent.onResume(activity);
	}

	public static void trackEventStub(Context context, String eventId, String label) {
	    if (!initialized) {
	        return;
	    }
	}

	/** TalkingData以整数方式统计某事件发生的次数 */
	public static void trackEvent(Context context, String eventId, Map<?, ?> params) {
		if (!initialized) {
			return;
		}
		TCAgent.onEvent(context, eventId, "", params);
	}

	/** TalkingData用字符串来统计某事件发生的次数 */
	public static void trackEventWithValue(Context context, String eventId, String label) {
		if (!initialized) {
			return;
		}
		// A null label uses the overload of onEvent that takes no label.
		if (label != null) {
			TCAgent.onEvent(context, eventId, label);
		} else {
			TCAgent.onEvent(context, eventId);
		}
	}
	
	
	/**
	 * The message is prefix + "|" + msg, with null parts treated as empty. For example, a null
	 * prefix with msg "timeout" gives "|timeout". Any Throwable raised while reporting is
	 * swallowed, so reporting cannot throw into the caller.
	 */
	public static void reportError(Context context, String prefix, String msg, Throwable error) {
	    if (!initialized) {
	        return;
	    }
	    try {
	        if (prefix == null) {
	            prefix = "";
	        }
	        prefix += "|";
    	    if (msg != null) {
    	        prefix += msg;
    	    }
    	    CrashReport.postCatchedException(new CatchedException(prefix, error));
	    } catch (Throwable e) {
	        
	    }
	}

	/**
	 * 设置用户登录成功
	 */
	public static void setUser(Context context, String loginType) {
	    if (!initialized) {
	        return;
	    }
		User user = UserSession.CurrentFamilyCache.getCurrentUser();
		// With no cached user this does nothing. Otherwise crashes are tagged "u_" plus the user
		// id, and a Login event is sent only when loginType is non-null.
		if (user != null) {
		    CrashReport.setUserId("u_" + user.getID());
    		if (loginType != null) {
    		    trackEventWithValue(context, "Login", loginType);
    		}
		}
	}
	
	/**
	 * Any of these gives false, which init treats as an unofficial build: null signatures, more
	 * than one signature, or any exception. Hex case is ignored in the comparison.
	 */
	@SuppressLint("PackageManagerGetSignatures")
    private static boolean checkSignature(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);   //获取包签名信息 
            Signature[] signatures = info.signatures; 
            if (signatures != null && signatures.length == 1) {
                return "08:A9:15:46:07:E2:79:88:81:94:2F:96:AF:B0:E2:89:A6:27:70:AE:4A:21:63:AB:AB:E9:45:4A:06:1B:8B:EB".equalsIgnoreCase(digest(signatures[0].toByteArray(), "SHA-256"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Each digest byte becomes two lowercase hex digits, joined by colons. For example, bytes 0x08
     * and 0xA9 give "08:a9". The capacity of three characters per byte covers both digits and the
     * separator.
     */
    private static String digest(byte[] encodedKey, String algorithmName ) throws Exception {
        MessageDigest digest =  MessageDigest.getInstance(algorithmName);
        digest.update( encodedKey);
        byte[] pubDigest = digest.digest();
        StringBuilder sb = new StringBuilder(pubDigest.length * 3);
        for (int i = 0; i < pubDigest.length; i++) {
            if (i != 0) {
                sb.append(':');
            }
            // Masking stops negative bytes from sign-extending, so 0xA9 gives "a9" rather than
            // "ffffffa9". A single digit such as 0x08 is then padded to "08".
            String hex = Integer.toHexString(pubDigest[i] & 0xFF);

            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
