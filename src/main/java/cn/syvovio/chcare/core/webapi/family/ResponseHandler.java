/*
 * Receives API outcomes on a worker thread and replays them on the main looper as Messages whose
 * what codes are mostly string resource ids. onResponse and handleError record state and service,
 * then queue toast or dialog codes, a result message (R.string.ok_queren) or a local-data request,
 * and finally -10000 to release the database manager. On the main thread, a success result is
 * first offered to a subclass method named service.getMethodName() plus "Save", then parseResponse
 * sees it. On failure with locationOnly set, a subclass method named service.getMethodName() is
 * invoked with the setParams values to supply stored data.
 */
package cn.syvovio.chcare.core.webapi.family;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.BaseActivity;
import com.syvovio.CHApplication;
import com.syvovio.activity.util.DialogHelper;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.database.DbManager;
import com.syvovio.mhome.R;

import java.lang.reflect.Method;
import java.util.List;

public abstract class ResponseHandler<T> extends Handler{
	private DbManager dbManager;
	private boolean dbFromActivity;
	private int state;
	protected ApiRequest service;
	private boolean showErrorToast = true;
	protected Object[] params;
	protected boolean locationOnly = false;
	private boolean paramsSet = false;
	
	
	/**
	 * Bound to the main looper, so handleMessage and parseResponse run on the UI thread whichever
	 * thread calls onResponse or onError.
	 */
	public ResponseHandler(){
		super(Looper.getMainLooper());
	}
	public  void setParams(Object... params){
		this.paramsSet = true;
		this.params = params;
	}
	
	/**
	 * A null bean only logs: no result and no -10000 message are sent, so parseResponse is not
	 * called for this request.
	 */
	public  void onResponse(ResponseBean<?> respBean, ApiRequest service){
		if(respBean == null){
			Logger.logError(this, "接口信息错误！");
		}else{
			try {
				this.state = respBean.getState();
				this.service = service;
				// checkState may queue a toast or dialog code first, so that message is handled
				// before the result; e.g. state -15 queues login_other_alertinfo, then a result
				// with arg1 -1.
				sendResult(respBean, checkState(respBean.getState()) ? 0 : -1);
			} catch (Exception e) {
				Logger.logError(this, e.getMessage());
			}
			// Queued after the result so saving and parsing, which may open the DbManager, finish
			// before it is released.
			sendEmptyMessage(-10000);
		}
	}
	
	public  void onError(HttpRequestException e, ApiRequest service){
		this.handleError(e, service, null);
	}
	
	public void handleError(HttpRequestException e, ApiRequest service, ApiEndpoints.ApiEndpoint endpoint){
		this.service = service;
		this.state = e.getError().getCode();
		if(endpoint != null){
			Logger.logError(this, endpoint.getUrl());
		}
		if(this.showErrorToast){
			int tip = R.string.err_net_connected;// 网络连接失败
			switch(e.getError().getCode()){
			case  -500:
			case -100:
				tip = R.string.unable_get_data;
				break;
			}
			this.sendEmptyMessage(tip);
		}
		
		// locationOnly swaps the failure result for a local-data request, so parseResponse then
		// gets stored data marked as local instead of a bean built from the exception.
		if(this.locationOnly){
			this.sendEmptyMessage(R.string.get_location_data);
		}else{
			ResponseBean<?> respBean = new ResponseBean<Object>();
			respBean.setState(this.state);
			respBean.setDesc(e.getMessage());
			sendResult(respBean, -1);
		}
		sendEmptyMessage(-10000);
	}
	
	private void sendResult(ResponseBean<?> respBean, int result){
		Message msg = new Message();
	    msg.obj = respBean;
	    msg.arg1 = result;
	    msg.what = R.string.ok_queren;
	    sendMessage(msg);
	}
	
	public abstract T parseResponse(ResponseBean<?> respBean, ApiRequest service);
	
	@Override
	public void handleMessage(Message msg) {
		if(CHApplication.getInstance() == null){ //applcation是否在运行
			return;
		}
		try {
			switch(msg.what){
			case -10000:
				releaseDbManager();
				break;
			case  R.string.login_other_alertinfo:
				showDialog(msg.what);
				break;
			case R.string.ok_queren:
				ResponseBean<?> respBean = (ResponseBean<?>) msg.obj;
				if(msg.arg1 == 0){
					try{
						saveResult(respBean, service);
					}catch(Exception e){
						Logger.logError(this, e.getMessage());
					}
				}
				// service is read when the message is handled, not when it was sent, so it
				// reflects the latest onResponse or handleError call on this handler.
				parseResponse(respBean, this.service);
				break;
			case R.string.get_location_data: //使用本地数据
				ResponseBean<?> respBean2 = this.invokeLocalMethod(this.service, this.params);
				if(respBean2 == null){
					respBean2 = new ResponseBean<Object>();
				}
				respBean2.setLocData(true);
				respBean2.setState(state);
				parseResponse(respBean2, this.service);
				break;
			default:
				ToastUtil.show(msg.what);
				break;
			}
		} catch (Exception e) {
			Logger.logError(this, e);
			try{
				ResponseBean<?> respBean = new ResponseBean<Object>();
				respBean.setState(state);
				parseResponse(respBean, this.service);
			}catch(Exception e2){
				Logger.logError(this, e2);
			}
			
		}
	}
	
	public void setShowErrorToast(boolean showErrorToast){
		this.showErrorToast = showErrorToast;
	}
	
	
	protected boolean checkState(int state) {
		boolean isOk = false;
		
		Logger.logError(this, "state="+ state);
		// Any non-negative state counts as success; of the negatives only -1, -7, -12 and -15
		// queue a message, e.g. -3 fails without one.
		if(state >= 0) {
			isOk = true;
		}else{
			int tip = -1;
			switch(state){
			case -1://参数错误
				tip = R.string.err_server_param;
				break;
			case  -12:
			case -7:
				tip = R.string.err_opt_noright;
				break;
			case -15:
				tip = R.string.login_other_alertinfo; //用户在其他地方登录
				break;
			}
			if(tip != -1){
				this.sendEmptyMessage(tip);
			}
			
		}
		
		return isOk;
	}
	private void showDialog(final int msg){
		try{
			BaseActivity activity = CHApplication.getInstance().getCurrentActivity();
			if (activity != null && !activity.isFinishing()){
				activity.dismissLoadingDialog();
				Dialog dialog = DialogHelper.createOtherLoginDialog(activity, msg);
				activity.prepareDialog(dialog, false);
				dialog.show();
			}
		}catch(Exception e){
			Logger.logError(this, e.getMessage());
		}
		
		
	}

	
	private ResponseBean<?> invokeLocalMethod(ApiRequest service, Object[] params){
		ResponseBean<?> respBean = null;
		try{
			if(this.paramsSet && this.getDbManager() != null){
				// getMethods lists public methods only; the first whose name matches is invoked
				// with params, and a count or type mismatch throws, is logged, and leaves the
				// result null.
				Method[] methods = this.getClass().getMethods();
				String name = service.getMethodName();
				for(Method method : methods){
					if(method.getName().equals(name)){
						Class<?> extendClass = ResponseBean.class;
						Object obj = method.invoke(this, params);
						if(extendClass.isInstance(obj)){
							respBean = (ResponseBean<?>)obj;
							respBean.setLocData(true);
						}
						break;
					}
				}
			}
		}catch(Exception e){
			Logger.logError(this, e.getMessage());
		}
		return respBean;
	}
	
	private void saveResult(ResponseBean<?> respBean,  ApiRequest service){
		try{
			Method[] methods = this.getClass().getMethods();
			// Only a public method named after the tag plus Save, taking the bean, is used; if
			// none exists the success result is not saved.
			String name = service.getMethodName() + "Save";
			for(Method method : methods){
				if(method.getName().equals(name)){
					method.invoke(this, respBean);
					break;
				}
			}
		}catch(Exception e){
			Logger.logError(this, e.getMessage());
		}
		
	}
	
	/**
	 * Lazily takes the current activity's DbManager, which this handler does not close, or opens
	 * its own and records that with dbFromActivity false.
	 */
	protected DbManager getDbManager(){
		try{
			if(this.dbManager == null){
				BaseActivity activity = CHApplication.getInstance().getCurrentActivity();
				if(activity != null){
					this.dbManager = activity.getDbManager();
					this.dbFromActivity = true;
				}else{
					this.dbManager = CHApplication.getInstance().getDatabase().openDbManager();
					this.dbFromActivity = false;
					Logger.logError(this, "NO activity found.");
				}
			}
		}catch(Exception e){
			Logger.logError(this, e);
		}
		return this.dbManager;
	}
	
	protected void saveOrUpdate(Object t,  String id){
		 saveWithMode(t, id, true);
	}
	
	/**
	 * No matching row: save. More than one: delete them all, then save. Exactly one: update when
	 * use is true, otherwise keep the stored copy, as saveNoReplace asks.
	 */
	protected void saveWithMode(Object t,  String id, boolean use){
		if(t != null){
			try{
				List<?> list = this.getDbManager().query(t.getClass(), true, id, null, null, null, "1");
				if(list == null || list.isEmpty()){
					this.getDbManager().save(t);
				}else if(list != null  && list.size() > 1){
					for(Object obj : list){
						this.getDbManager().delete(obj);
					}
					this.getDbManager().save(t);
				}else if(use){
					this.getDbManager().update(t);
				}
			}catch(Exception e){
				Logger.logError(this, e.getMessage());
			}
			
		}
	}
	
	protected void saveNoReplace(Object t,  String id){
		saveWithMode(t, id, false);
	}
	
	protected void deleteByKey(Class<?> stype, String valStr){
		try{
			this.getDbManager().delete(stype, valStr);
		}catch(Exception e){
			Logger.logError(this, e.getMessage());
		}
		
	}
	
	private void releaseDbManager() {
		try{
			// Only a manager this handler opened is closed; resetting dbFromActivity to true makes
			// later releases do nothing until getDbManager opens another.
			if(!this.dbFromActivity){
				if(this.dbManager != null && CHApplication.getInstance().getDatabase() != null){
					CHApplication.getInstance().getDatabase().closeDbManager(this.dbManager);
				}
				this.dbManager = null;
				this.dbFromActivity = true;
			}
		}catch(Exception e){
			Logger.logError(this, e.getMessage());
		}
		
	}
	
}
