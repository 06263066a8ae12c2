/*
 * Lets the user pick a mall delivery address from a list loaded from the server, and returns the
 * chosen address id to the caller as the activity result. The caller may pass a preselected id,
 * and the adapter turns it into a highlighted row. Tapping a row, deleting one, or adding and
 * editing through MallCreateAddrActivity all change the shared addressList, selectedPosition and
 * selectedAddrId fields. Every close through finish() first runs buildResult, so the result is set
 * however the page is left, and a RESULT_OK reply from add or edit fetches the list again.
 */
package com.syvovio.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints.ApiEndpoint;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallReceiveAddress;
import com.syvovio.mall.view.HintDialog;
import com.syvovio.mall.view.OwnerManageDialog;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Page(pageId = R.layout.mall_select_receive_addr_activity)
public class MallSelectReceiveAddrActivity extends DataLoadingActivity implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout mTitleLayout;
    @ViewInject(id = R.id.receive_addr_list)
    private ListView mListView;
    /**
     * Rows shown by the adapter. Each fetch replaces the whole list, and the adapter reads this
     * field on every call rather than keeping its own reference, so notifyDataSetChanged is enough
     * to show the new data.
     */
    private List<MallReceiveAddress> addressList = new ArrayList<MallReceiveAddress>();
    private AddressAdapter adapter;
    /**
     * Index of the highlighted row, or -1 when there is none. A tap sets it, getView sets it when
     * a row's id equals selectedAddrId, and a delete shifts it. buildResult prefers it over
     * selectedAddrId.
     */
    private int selectedPosition = -1;
    /**
     * Sent as the "type" extra to MallCreateAddrActivity: 1 from the header add button, 2 from the
     * long-press edit action.
     */
    private final int TYPE_ADD = 1;// 添加
    private final int TYPE_EDIT = 2;// 编辑
    /**
     * Add and edit both use this request code, so onActivityResult cannot tell them apart and
     * fetches the list again after either one.
     */
    private final int REQUEST_CODE_EDIT = 211;
    /**
     * onInit overwrites this with the caller's extra, which is null when the caller sent none;
     * that is why getView and buildResult check for null.
     */
    private String selectedAddrId = ""; // 外部传进的地址id，若有点击list中的item则以点击为准进行填充
    
    /**
     * One client serves both the list query and the delete request.
     */
    protected AppManagerApi hpApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance()
            .getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        selectedAddrId = getIntent().getStringExtra("selected_addr_id");
        
        initTitleBar();
        initList();
    }
    
    private void initTitleBar() {
        mTitleLayout.getmTitleView().setText(R.string.mall_select_receive_addr);
        mTitleLayout.getmBtnRt().setVisibility(View.VISIBLE);
        mTitleLayout.getmBtnRt().setBackgroundResource(R.drawable.btn_add_selector);
        mTitleLayout.getmBtnRt().setOnClickListener(this);
        mTitleLayout.getmBtnBack().setOnClickListener(this);
        
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    private void initList() {
        try {
            // The fetch is asynchronous, and the adapter is attached just after the request is
            // issued, over the initially empty list. The response callback then refreshes the
            // adapter through notifyDataSetChanged.
            fetchAddressList();
            if (addressList != null) {
                adapter = new AddressAdapter();
                mListView.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchAddressList() {
    	hpApi.doMallHttpRequestAsync(ApiEndpoint.QUERY_RECEIVE_ADDRESS_LIST, null,
				null, new ResponseHandler() {
					@Override
					public Object parseResponse(ResponseBean result,
							ApiRequest request) {
						return saveResult(result, request);
					}

					public String saveResult(ResponseBean<?> result,
							ApiRequest request) {
						
						// A null response or a negative state leaves the current list and rows as
						// they are; otherwise the response data is cast to a list of addresses.
						if (result != null && result.getState() >= 0) {
							addressList = (List<MallReceiveAddress>) result
									.getData();
							adapter.notifyDataSetChanged();
						}
						return null;
					}
				});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            try {
                // Stores both the index and the id so that buildResult returns this row; finish()
                // then closes the page with that result.
                selectedPosition = position;
                selectedAddrId = addressList.get(selectedPosition).getAddressId();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
        // Action 1 asks for confirmation and then deletes. Any other action opens the edit page
        // with this row's address id and its default flag.
        OwnerManageDialog ownerDialog = new OwnerManageDialog(this, new OwnerManageDialog.OwnerManageListener() {
            
            @Override
            public void onActionSelected(int action) {
                if (action == 1) { // 删除
                    confirmDelete(position);
                } else {// 编辑
                	boolean isDefault=addressList.get(position).isDefault();//获取是否为默认地址             
                	Intent intent = new Intent(MallSelectReceiveAddrActivity.this, MallCreateAddrActivity.class);
                    intent.putExtra("mod_receive_addr_id", addressList.get(position).getAddressId());
                    intent.putExtra("type", TYPE_EDIT);
                	intent.putExtra("is_default", isDefault);
                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                }
            }
        });
        Window dialogWindow = ownerDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.alpha = 0.9f; // 透明度
        dialogWindow.setAttributes(lp);    
        ownerDialog.show();
		// Returning true consumes the long press, so the item click listener does not also fire
		// and close the page.
		return true;
	}
    
    private void confirmDelete(final int position) {
        // Created once per dialog and cleared before each use, so the request carries only the
        // current row's "id".
        final Map<String, Object> params = new LinkedHashMap<String, Object>();
    	HintDialog mOfflineDialog = new HintDialog(this, new HintDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(int action) {
				// Only action 1 sends the delete request; the dialog's other buttons send nothing.
				if (action == 1) {
					
					params.clear();					
					params.put("id", addressList.get(position).getAddressId());	
					hpApi.doMallHttpRequestAsync(ApiEndpoint.DELETE_RECEIVE_ADDRESS, null,
							params, new ResponseHandler() {
								@Override
								public Object parseResponse(ResponseBean result,
										ApiRequest request) {
									return saveResult(result, request);
								}

								public String saveResult(ResponseBean<?> result,
										ApiRequest request) {
									
									if (result.getState() >= 0) {									
										ToastUtil.show("删除成功");
										// The selection is adjusted before the row is removed,
										// because the arithmetic uses the old positions. Example:
										// selected 2, delete 2 gives selection 1 with row 1's id;
										// selected 3, delete 1 gives 2, the same address after the
										// shift; deleting a row after the selection leaves it
										// unchanged.
										if (selectedPosition == position) {
		                                    selectedPosition = position - 1;
		                                    // 删除的是第一条时没有上一条可选，清空选择
		                                    selectedAddrId = selectedPosition >= 0
		                                            ? addressList.get(selectedPosition).getAddressId() : "";
		                                } else if (selectedPosition > position) {
		                                    selectedPosition--;
		                                }
										// The index removed is the position captured when the row
										// was long-pressed.
										addressList.remove(position);
										adapter.notifyDataSetChanged();									
									} 
									return null;
								}
							});
				}
			}
		});
    	mOfflineDialog.setContent("确定要删除此条收货地址吗?");    	
    	mOfflineDialog.show();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btnback:
			this.finish();
			break;
		case R.id.header_btnrt: {
			boolean is_default;
			if (addressList.size() <= 0)
				is_default = true;// 若当前为列表为空，则第一个新增地址自动设置为默认地址
			else
				is_default = false;

			Intent intent = new Intent(this, MallCreateAddrActivity.class);
			intent.putExtra("type", TYPE_ADD);
			intent.putExtra("is_default", is_default);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		}
			break;

		default:
			break;
		}
	}
	
	@Override
    public void finish() {
        // buildResult runs before super.finish, so the result is already attached when the caller
        // receives it. The back button and a row tap both close the page through this method.
        buildResult();
        super.finish();
    }
	
	private void buildResult() {
        Intent intent = new Intent();
        // An empty or null list returns an empty id.
        if (addressList == null || addressList.isEmpty()) {
            intent.putExtra("selected_addr_id", ""); // 返回空字符串
        } else {
            if (this.selectedPosition != -1) { // 优先判断以用户在本页的选择为准
                intent.putExtra("selected_addr_id", addressList.get(selectedPosition).getAddressId());
            } else {
                // Falls back to the caller's id only if it still matches an address in the list;
                // an id not found there is ignored.
                boolean existsInlist = false;
                if (this.selectedAddrId != null && !this.selectedAddrId.isEmpty()) {
                    for (MallReceiveAddress address : addressList) {
                        if (address.getAddressId().equals(this.selectedAddrId)) {
                            existsInlist = true;
                            break;
                        }
                    }
                    if (existsInlist) {//若在已选地址在地址列表中，则返回此地址ID
                        intent.putExtra("selected_addr_id", this.selectedAddrId);
                    }
                }
                if(!existsInlist)//否则，若外部未传入地址ID或此地址未在地址列表中找到，则默认以地址列表中的默认地址为准
                {
                    // Picks the first address flagged as default. If none is flagged, no
                    // selected_addr_id extra is added at all.
                    for (MallReceiveAddress address : addressList) {
                        if (address.isDefault()) {
                            intent.putExtra("selected_addr_id", address.getAddressId());
                            break;
                        }
                    }
                }
                
            }
        }
        // The result code is RESULT_OK on every path, even when nothing was chosen, so the caller
        // has to tell the cases apart by the extra.
        setResult(RESULT_OK, intent);
    }
	
    /**
     * Caches the row's child views. It is stored as the row view's tag, so a recycled row skips
     * the findViewById lookups.
     */
    private class AddressViewHolder {
        TextView nameView;
        TextView phoneView;
        TextView addrView;
        TextView defaultView;
        ImageButton choiceView;
    }

    private class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addressList.size();
        }

        @Override
        public Object getItem(int position) {
            return addressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null ;
            AddressViewHolder holder = null;
            try {
                if (convertView == null) {
                    view = LayoutInflater.from(MallSelectReceiveAddrActivity.this).inflate(
                            R.layout.mall_select_receive_addr_item, null);
                    holder = new AddressViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.contact_name);
                    holder.phoneView = (TextView) view.findViewById(R.id.contact_phone);
                    holder.addrView = (TextView) view.findViewById(R.id.receive_addr);
                    holder.defaultView = (TextView) view.findViewById(R.id.default_icon);
                    holder.choiceView = (ImageButton) view.findViewById(R.id.imgBtn_choiced);
                    view.setTag(holder);
                } else {
                	view = convertView;
                    holder = (AddressViewHolder) view.getTag();
                }
                
                // Guards against a position past the current list size; no view is returned in
                // that case.
                if(position >= addressList.size()) {
                	return null;
                }

                MallReceiveAddress address = addressList.get(position);
                holder.nameView.setText(address.getContactName());
                holder.phoneView.setText(address.getContactPhone());
                holder.addrView.setText(address.getFullAddress());
                
                // Rendering a row whose id equals selectedAddrId marks that row as selected. This
                // is how the caller's preselected id becomes a highlighted row and an index that
                // buildResult can use. The field is never reset here, so an earlier index stays
                // when no row matches.
                if(selectedAddrId != null && selectedAddrId.equals(address.getAddressId())) {
                	selectedPosition = position;
                }
				if (address.isDefault())
					holder.defaultView.setVisibility(View.VISIBLE);
				else
					holder.defaultView.setVisibility(View.GONE);
                
                // Only the row at selectedPosition shows the check mark. Both visibility states
                // are set explicitly, so a recycled view does not keep a stale mark.
                if (selectedPosition == position) {
                    holder.choiceView.setVisibility(View.VISIBLE);
                } else {
                    holder.choiceView.setVisibility(View.GONE);
                }
				
            } catch (Exception e) {
                e.printStackTrace();
                view = null;
            }
            return view;
        }

    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The new fetch replaces addressList and refreshes the adapter, so added or edited
		// addresses appear without rebuilding the list.
		if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {// 添加或编辑地址成功的返回
			try {				
				fetchAddressList();				
			} catch (Exception e) {
				e.printStackTrace();
			}		
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
 
}
