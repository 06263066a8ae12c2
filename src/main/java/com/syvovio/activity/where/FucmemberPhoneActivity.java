/*
 * Shows three fixed care-number slots for one device, each a tap-to-add label paired with a
 * FuncMemberadapter row. funcFamNumList is the local copy of the server entries, keyed by seq 1 to
 * 3. onDataUpdate supplies devId and loads the list, and showMembers lays it into the slots.
 * Tapping a label opens FucmemberEditActivity for a new entry at that seq; touching a row opens it
 * for the existing entry. onActivityResult tells the two apart by request code and updates both
 * the row and the list. Deleting asks for confirmation, calls the server, then restores the label
 * and drops the entry; every lookup goes by seq, so list order does not matter.
 */
package com.syvovio.activity.where;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FPhoneApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.fphone.bean.FuncFamNumView;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.mvc.event.EventArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * 电话卡的设置
 *
 */
public class FucmemberPhoneActivity extends DataLoadingActivity implements View.OnClickListener,
        FuncMemberadapter.MemberActionListener {
    /**
     * Request codes passed to launchForResult and matched in onActivityResult; ATTACH marks a new
     * entry, EDIT an existing one.
     */
    private static final int REQUEST_CODE_MEMBER_ATTACH = 10840;
    private static final int REQUEST_CODE_MEMBER_EDIT = 10841;

    @ViewInject(id=R.id.back_func)
    private ImageView btnBack;
    @ViewInject(id=R.id.touch_one_number)
    private TextView text_one;
    @ViewInject(id=R.id.touch_two_number)
    private TextView text_two;
    @ViewInject(id=R.id.touch_three_number)
    private TextView text_three;
    @ViewInject(id=R.id.func_number_one)
    private FuncMemberadapter number_one;
    @ViewInject(id=R.id.func_number_two)
    private FuncMemberadapter number_two;
    @ViewInject(id=R.id.func_number_three)
    private FuncMemberadapter number_three;
    
    private FPhoneApi funcPhoneService = (FPhoneApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
            ApiServerProvider.ServerType.CHCARE_FUNCPHONE_SERVER);
    /**
     * Set from the event bundle in onDataUpdate and copied into each new entry by openEditMember.
     */
    private Long devId;
    
    /**
     * Mirrors the server entries. onMemberTouch and onMemberDelete search it by seq, so a row
     * whose entry is not in this list does nothing when touched or deleted.
     */
    List<FuncFamNumView> funcFamNumList = new ArrayList<FuncFamNumView>();
    
    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        initListeners();
    }

    @Override
    public void onDataUpdate(EventArgs update) {
        Bundle bundle = (Bundle) update.getData();
        devId = bundle.getLong("devId");
        showLoadingDialog();
        // The callback closes the loading dialog on every branch.
        funcPhoneService.getBindFPhoneAllPhoneNumAsync(devId, new ResponseHandler<Void>() {
            @Override
            public Void parseResponse(ResponseBean<?> response, ApiRequest request) {
                if (response.getState() >= 0) {
                    try
                    {
                        // If the payload is not a List the cast throws, the error is logged, and
                        // the list held before is shown instead.
                        funcFamNumList = (List<FuncFamNumView>)response.getData();
                    }
                    catch(Exception ex)
                    {
                        Logger.logError("FucmemberPhoneActivity", ex.getMessage());
                    }
                    showMembers(funcFamNumList);
                } else if(response != null) {
                    ToastUtil.show(R.string.err_server_param);
                }
                dismissLoadingDialog();
                return null;
            }
        });
    }

    /**
     * 监听 各个控件
     */
    private void initListeners() {
        btnBack.setOnClickListener(this); // 点击返回
        //点击手机号码 
        text_one.setOnClickListener(this); 
        text_two.setOnClickListener(this); 
        text_three.setOnClickListener(this);
       
        number_two.setMemNumberOnclickListener(this); 
        number_three.setMemNumberOnclickListener(this); 
        number_one.setMemNumberOnclickListener(this); 
    }
  
    /**
     * 设置关怀号码的界面
     * @param allFamNumsRtn
     */
    private void showMembers(List<FuncFamNumView> allFamNumsRtn)
    {
        try
        {
            // A null or empty list leaves every slot as it is. Each entry switches its slot from
            // label to row. Seq values other than 1, 2 or 3 are skipped, and slots with no entry
            // keep their current visibility.
            if(allFamNumsRtn != null && !allFamNumsRtn.isEmpty())
            {
            	for(FuncFamNumView itemMember:allFamNumsRtn)
        		{
            		switch(itemMember.getSeq())
            		{
            			case 1:
            				text_one.setVisibility(View.GONE);
            				number_one.setVisibility(View.VISIBLE);
            				number_one.setFuncFamNumView(itemMember);
            				break;
            			case 2:
            				text_two.setVisibility(View.GONE);
            				number_two.setVisibility(View.VISIBLE);
            				number_two.setFuncFamNumView(itemMember);
            				break;
            			case 3:
            				text_three.setVisibility(View.GONE);
            				number_three.setVisibility(View.VISIBLE);
            				number_three.setFuncFamNumView(itemMember);
            				break;
            			default:
            				break;
            		}
        		}
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Logger.logError("FucmemberPhoneActivity", ex.getMessage());
        }
        
    }
    /**
     * Label clicks always go through openEditMember, which uses the attach request code; row
     * touches arrive through onMemberTouch instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_func:
                finish();
                break;
              
            case R.id.touch_one_number:
                openEditMember(1); //添加号码
                break;
            case R.id.touch_two_number:
                openEditMember(2); //添加号码
                break;
            case R.id.touch_three_number:
                openEditMember(3); //添加号码
                break;
            default:
                break;
        }
    }
      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
          super.onActivityResult(requestCode, resultCode, data);
          try
          {
            // Cancelled edits return another result code and change nothing.
            if(resultCode == RESULT_OK)
            {
                //获取data
                FuncFamNumView te = (FuncFamNumView) data.getSerializableExtra("funcFam");
                // An edit keeps the slot visible, so only the row's contents are replaced.
                if(REQUEST_CODE_MEMBER_EDIT == requestCode)//更新
                {
                	//获取序号
                	int seq = te.getSeq();
                    switch (seq) {
					case 1:
						number_one.setFuncFamNumView(te);
						break;
					case 2:
						number_two.setFuncFamNumView(te);
						break;
					case 3:
						number_three.setFuncFamNumView(te);
					default :
						break;
					}
                  //将更新的实体内容 写入到列表中
                    for(int i=0; i<funcFamNumList.size(); i++)
                    {
                        // The old entry with the same seq is removed and the returned one is
                        // appended, so order changes but seq lookups still work. If no entry
                        // matches, the list is left unchanged.
                        if(funcFamNumList.get(i).getSeq() == seq)
                        {
                            funcFamNumList.remove(i);
                            funcFamNumList.add(te);
                            break;
                        }
                    }
                }
                else if(REQUEST_CODE_MEMBER_ATTACH == requestCode)//新增
                {
                  //除了更新UI外，还要将新增的实体添加到集合中，否则再点击的时候 集合是空的
                	switch (te.getSeq()) {
					case 1:
						number_one.setFuncFamNumView(te);
						number_one.setVisibility(View.VISIBLE);
						text_one.setVisibility(View.GONE);
						break;
					case 2:
						number_two.setFuncFamNumView(te);
						number_two.setVisibility(View.VISIBLE);
						text_two.setVisibility(View.GONE);
						break;
					case 3:
						number_three.setFuncFamNumView(te);
						number_three.setVisibility(View.VISIBLE);
						text_three.setVisibility(View.GONE);
					default :
						break;   
					}
                	funcFamNumList.add(te);
                }
            }
          }
          catch(Exception ex)
          {
              ex.printStackTrace();
              Logger.logError("FucmemberPhoneActivity", ex.getMessage());
          }
      }
      
      /**
       * 跳入关怀号码编辑界面
       * @param seq
       */
      private void openEditMember(int seq)
      {
          // A fresh entry carrying only devId and seq. Its missing phone keeps the edit screen in
          // add mode.
          FuncFamNumView tmp = new FuncFamNumView();
          tmp.setDevId(devId);
          tmp.setSeq(seq);
          Intent i = new Intent(this, FucmemberEditActivity.class);
          i.putExtra("funcFam", tmp);
          super.launchForResult(i, REQUEST_CODE_MEMBER_ATTACH);
      }
      
      /**
       * The request uses the entry's own devId and seq, while the screen and list changes use the
       * seq argument. Within this class both come from the same entry found by that seq.
       */
      public void deleteMember(final FuncFamNumView familyMembers, final int seq)
      {
    	  //初始化请求
  		showLoadingDialog();
    	  funcPhoneService.deleteBindFPhoneAsync(familyMembers.getDevId(),familyMembers.getSeq(), new ResponseHandler<Void>() {
    		  //重载分析请求结果方法
  			@Override
  			public Void parseResponse(ResponseBean<?> response, ApiRequest request) {
  				// 判断结果
  				if (response.getState() >= 0) {
  					// Only on success. The slot goes back to its add label (for example, seq 2
  					// shows text_two and hides number_two), and the first list entry with that seq
  					// is removed.
  					switch(seq){
  					case 1:
  						text_one.setVisibility(View.VISIBLE);
  						number_one.setVisibility(View.GONE);
  						break;
  					case 2:
  						text_two.setVisibility(View.VISIBLE);
  						number_two.setVisibility(View.GONE);
  						break;
  					case 3:
  						text_three.setVisibility(View.VISIBLE);
  						number_three.setVisibility(View.GONE);
  					}
  					for(int i=0; i<funcFamNumList.size(); i++)
                    {
                        if(funcFamNumList.get(i).getSeq() == seq)
                        {
                            funcFamNumList.remove(i);
                            break;
                        }
                    }
  				}else if(response != null) {
  					ToastUtil.show(R.string.err_server_param);
  				}
  				dismissLoadingDialog();
  				return null;
  			}
  		});
      }

	/**
	 * Opens the first list entry whose seq matches, under the edit request code. If none matches,
	 * nothing happens.
	 */
	@Override
	public void onMemberTouch(int seq) {
        FuncFamNumView tmp  = null;
		for(int i=0; i<funcFamNumList.size(); i++)
        {
			 tmp = funcFamNumList.get(i);
            if(tmp.getSeq() == seq)
            {
            	Intent i1 = new Intent(this, FucmemberEditActivity.class);
                i1.putExtra("funcFam", tmp);
                super.launchForResult(i1, REQUEST_CODE_MEMBER_EDIT);
                break;
            }
        }
	}

	/**
	 * The confirm dialog is built only when an entry with this seq exists. deleteMember runs only
	 * from its positive button, which also dismisses the dialog.
	 */
	@Override
	public void onMemberDelete(final int seq) {
		for(int i=0; i<funcFamNumList.size(); i++)
		{
			final FuncFamNumView tmp = funcFamNumList.get(i);
			if(tmp.getSeq() == seq)
			{
				final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
				dialog.setTitleRes(R.string.delete)
						.setMessage(R.string.del_family_number)
						.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteMember(tmp,seq);
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel_quxiao).show();
				break;
			}
		}
	}
}
