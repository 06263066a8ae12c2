/*
 * Lists the user's ticket owners, lets one be picked and returned to the caller, and offers add,
 * edit and delete. onLoadData fetches the list, caches it in MemoryCache and calls setupPage,
 * which builds one inflated TickOwnerHolder row per owner in container. The preselected owner
 * comes from the "select_owner" param and otherwise falls back to the default owner; tapping
 * another row selects it, and back() returns it as check_owner along with the row count. A long
 * press opens a manage dialog that leads to EditTicketOwnerActivity or a delete request, and an
 * "edit_ticket_owner" broadcast or a successful delete reloads the list.
 */
package com.syvovio.mall.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiEndpoints;

import com.syvovio.common.ViewInjector;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.bean.MallTicketOwner;
import com.syvovio.mall.bean.TickOwnerHolder;
import com.syvovio.mall.view.HintDialog;
import com.syvovio.mall.view.OwnerManageDialog;
import com.syvovio.mall.view.TitleLayout;
import com.syvovio.mhome.R;

import org.common.cache.MemoryCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择取票人
 */
@Page(pageId = R.layout.mall_activity_select_ticket_owner)
public class SelectTicketOwnerActivity extends TitleActivity {

    @ViewInject(id = R.id.title_bar)
    private TitleLayout titleLayout;

    @ViewInject(id = R.id.container)
    private LinearLayout container;
    /**
     * Owner passed in by the caller; when set, rows are matched to it by id instead of by the
     * default flag.
     */
    private MallTicketOwner selectedOwner;
    private AppManagerApi webApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance()
            .getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
    private List<MallTicketOwner> owners;
    /**
     * Holders of the rows now in container, rebuilt by setupPage; row click handlers walk this
     * list to clear the other selections.
     */
    private List<TickOwnerHolder> ownerHolders = new ArrayList<>();
    /**
     * Row whose owner back() returns; stays null when no row is ticked.
     */
    private TickOwnerHolder checkedHolder;
    /**
     * Query params for the delete request, reused and cleared before each request.
     */
    private Map<String, Object> requestParams = new LinkedHashMap<>();
    private OwnerManageDialog ownerDialog;
    private HintDialog deleteConfirmDialog;

    @Override
    protected void onSetupViews() {
        super.onSetupViews();
        titleLayout.setTitleResource(R.string.ticket_user_info, "ticket_user_info");
        setTitleLayout(titleLayout);
        titleLayout.setLeftBackground(R.drawable.mall_back, "market_back");
        titleLayout.setRightBackground(R.drawable.mall_add_icon, "add_icon");
        // Registered here and unregistered in onDestroy.
        registerReceiver(editOwnerReceiver, new IntentFilter("edit_ticket_owner"));
        if (getSerializableParam("select_owner") != null) {
            selectedOwner = (MallTicketOwner) getSerializableParam("select_owner");
        }
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        Intent intent = new Intent(context, EditTicketOwnerActivity.class);
        intent.putExtra("add", true);
        startActivityWithAnim(activity, intent);
    }

    @Override
    protected void onLoadData() {

        webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.QUERY_TICKET_OWNERS, null, null, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest apiRequest) {
                return saveResult(responseBean, apiRequest);

            }

            public String saveResult(ResponseBean<?> responseBean, ApiRequest apiRequest) {
                // Only non-null data replaces owners and rebuilds the rows; null data leaves the
                // previous rows in place.
                if (responseBean.getData() != null) {
                    owners = (List<MallTicketOwner>) responseBean.getData();
                    // 管理取票人页从这里取列表
                    MemoryCache.put("ticketOwners", owners);
                    setupPage();
                }

                return null;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on resume only while none exist; later changes arrive through the
        // broadcast or a delete.
        if (container.getChildCount() == 0) {
            onLoadData();
        }
    }

    private void setupPage() {

        // Starts from an empty state so no reference to the previous rows survives the rebuild.
        checkedHolder = null;
        container.removeAllViews();
        ownerHolders.clear();
        MallTicketOwner defaultOwner = null;
        // Only the first default owner found moves to the top, and the others keep server order,
        // e.g. [A, B(default), C] becomes [B, A, C].
        for (MallTicketOwner owner : owners) {
            if (owner.isDefault()) {
                defaultOwner = owner;
                break;
            }
        }
        if (defaultOwner != null) {
            owners.remove(defaultOwner);
            owners.add(0, defaultOwner);
        }
        for (final MallTicketOwner owner : owners) {
            final TickOwnerHolder ownerHolder = new TickOwnerHolder();
            container.addView(ViewInjector.getInstance().inflateView(ownerHolder, context, false));
            ownerHolder.name.setText(owner.getName());
            ownerHolder.phone.setText(owner.getPhone());
            ownerHolder.defaultFlag.setVisibility(owner.isDefault() ? View.VISIBLE : View.INVISIBLE);
            ownerHolder.check = owner.isDefault();
            // A passed-in selection overrides the default flag: only the owner with the same id is
            // ticked and remembered.
            if (selectedOwner != null) {
                if (selectedOwner.getId().equals(owner.getId())) {
                    ownerHolder.choice.setVisibility(View.VISIBLE);
                    checkedHolder = ownerHolder;
                    ownerHolder.check = true;
                } else {
                    ownerHolder.choice.setVisibility(View.INVISIBLE);
                    ownerHolder.check = false;
                }
            } else {
                // Without a passed-in selection, the default owner starts ticked.
                ownerHolder.choice.setVisibility(owner.isDefault() ? View.VISIBLE : View.INVISIBLE);
                if (owner.isDefault()) {
                    checkedHolder = ownerHolder;
                }
            }
            ownerHolder.owner = owner;
            ownerHolders.add(ownerHolder);
            ownerHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the row already ticked does nothing; tapping another row ticks it,
                    // clears every other holder and returns at once through back().
                    if (!ownerHolder.check) {
                        ownerHolder.check = !ownerHolder.check;
                        ownerHolder.choice.setVisibility(ownerHolder.check ? View.VISIBLE : View.INVISIBLE);
                        for (TickOwnerHolder ownerHolder1 : ownerHolders) {
                            if (ownerHolder1 != ownerHolder) {
                                ownerHolder1.check = false;
                                ownerHolder1.choice.setVisibility(View.INVISIBLE);
                            }
                        }
                        checkedHolder = ownerHolder;
                        back();
                    }
                }
            });
            ownerHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    ownerDialog = new OwnerManageDialog(activity, new OwnerManageDialog.OwnerManageListener() {
                        @Override
                        public void onActionSelected(int actionType) {
                            // Action 1 asks for delete confirmation; any other action opens the
                            // editor with this owner.
                            if (actionType == 1) {
                                showDeleteConfirm(owner);
                            } else {
                                Intent intent = new Intent(context, EditTicketOwnerActivity.class);
                                intent.putExtra("owner", owner);
                                startActivityWithAnim(activity, intent);
                            }
                        }
                    });
                    Window window = ownerDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // The dialog window is drawn at 0.9 alpha; returning true consumes the long
                    // press so the row's click does not also fire.
                    lp.alpha = 0.9f;
                    window.setAttributes(lp);
                    ownerDialog.show();
                    return true;
                }
            });


        }
    }

    private void showDeleteConfirm(final MallTicketOwner owner) {
        deleteConfirmDialog = new HintDialog(activity, new HintDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(int keyCode) {
                // Only button code 1 sends the delete; any other code just lets the dialog close.
                if (keyCode == 1) {
                    requestParams.clear();
                    requestParams.put("id", owner.getId());
                    webApi.doMallHttpRequestAsync(ApiEndpoints.ApiEndpoint.DELETE_TICKET_OWNER, null, requestParams, new ResponseHandler() {
                        @Override
                        public Object parseResponse(ResponseBean responseBean, ApiRequest apiRequest) {
                            return saveResult(responseBean, apiRequest);
                        }

                        public String saveResult(ResponseBean<?> responseBean, ApiRequest apiRequest) {
                            // On a non-negative state the list is fetched again, which rebuilds
                            // the rows without the deleted owner.
                            if (responseBean.getState() >= 0) {
                                showToast("删除成功");
                                onLoadData();
                            }
                            return null;
                        }
                    });
                }
            }
        });

        deleteConfirmDialog.setContent("确定要删除取票人" + owner.getName() + "吗?");
        deleteConfirmDialog.show();
    }

    @Override
    protected void back() {
        Intent intent = new Intent();
        if (checkedHolder != null) {
            intent.putExtra("check_owner", checkedHolder.owner);
        }
        // number is the count of rows shown, so the caller learns how many owners remain even when
        // none is ticked.
        intent.putExtra("number", container.getChildCount());
        setResult(RESULT_OK, intent);
        super.back();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(editOwnerReceiver);
        ownerHolders.clear();
        super.onDestroy();
    }

    private BroadcastReceiver editOwnerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The editor's broadcast triggers a full reload so added or edited owners appear.
            if (intent.getAction().equals("edit_ticket_owner")) {
                onLoadData();
            }
        }
    };

}
